/*
 * Consumes every group click by returning true, so tapping a header neither expands nor collapses
 * it.
 */
package com.valmelia.ui.activities;

import android.view.View;
import android.widget.ExpandableListView;

final class FAQGroupClickListener implements ExpandableListView.OnGroupClickListener {
	final FAQLoadCallback owner;
	
	FAQGroupClickListener(FAQLoadCallback owner_) {
		this.owner = owner_;
	}
	
	@Override
	public final boolean onGroupClick(ExpandableListView parent, View view,
		      int groupPosition, long id) {
		return true;
	}
}
