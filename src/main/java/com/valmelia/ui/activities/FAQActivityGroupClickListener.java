/*
 * Returns true for every group click, consuming it so ExpandableListView never toggles the group;
 * the held activity is not read.
 */
package com.valmelia.ui.activities;

import android.view.View;
import android.widget.ExpandableListView;

/** Suppress collapse of various FAQ groups */
final class FAQActivityGroupClickListener implements ExpandableListView.OnGroupClickListener {
	final FAQActivity activity;
	
	FAQActivityGroupClickListener(FAQActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onGroupClick(ExpandableListView parent, View v,
		      int groupPosition, long id) {
		return true;
	}

}
