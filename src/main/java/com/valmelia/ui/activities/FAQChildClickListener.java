/*
 * Toggles a tapped FAQ answer: the item at the group and child position flips its expanded flag,
 * and FAQAdapter shows or hides the detail in the row's FAQViewHolder to match.
 */
package com.valmelia.ui.activities;

import android.view.View;
import android.widget.ExpandableListView;

import com.valmelia.model.faq.Item;
import com.valmelia.ui.adapter.FAQAdapter;
import com.valmelia.ui.adapter.FAQViewHolder;

final class FAQChildClickListener implements ExpandableListView.OnChildClickListener {
	final FAQLoadCallback owner;
	
	FAQChildClickListener(FAQLoadCallback owner_) {
		this.owner = owner_;
	}
	
	@Override
	public final boolean onChildClick(ExpandableListView parent, View view,
		int groupPosition, int childPosition, long id) {
		FAQAdapter adapter = owner.activity.adapter;
		// Rows without a tag are left as they are, and the click is still consumed by returning
		// true.
		if (view.getTag() != null) {
			FAQViewHolder holder = (FAQViewHolder)view.getTag();
			Item item = adapter.getItem(groupPosition, childPosition);
			item.setIsExpanded(!item.isExpanded());
			FAQAdapter.setDetailVisibility(holder, item.isExpanded());
		}

		return true;
	}
}
