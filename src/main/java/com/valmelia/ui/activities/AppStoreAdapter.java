/*
 * Lists AppStoreItems in the list_item_app_store layout; the base getView fills a TextView with
 * each item's toString, and this override rewraps that text in a SpannableString.
 */
package com.valmelia.ui.activities;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fcagroup.connect.R;

import java.util.List;

final class AppStoreAdapter extends ArrayAdapter<AppStoreItem> {
	final AppStoreActivity activity;

	public AppStoreAdapter(AppStoreActivity activity,
	      Context context, List<AppStoreItem> objects) {
		super(context, R.layout.list_item_app_store, objects);

		this.activity = activity;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter built with only a layout id needs that layout's root to be a TextView,
		// which this cast relies on.
		TextView tvItem = (TextView)super.getView(position, convertView, parent);

		tvItem.setText(new SpannableString(tvItem.getText()));

		return tvItem;
	}
}
