/*
 * Lists apps from a database cursor, one row each, showing a name, an icon loaded over the network
 * and an on/off switch. newView inflates a row and attaches one shared SwitchCheckListener to its
 * switch. bindView then fills the row from the app record found by the cursor row's id, and stores
 * that app in the switch's tag.
 */
package com.valmelia.hap;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.valmelia.db.AppStore;
import com.valmelia.ui.activities.AppsActionCallback;
import com.android.volley.toolbox.NetworkImageView;
import com.fcagroup.connect.R;

public class CursorAdapterApp extends CursorAdapter {
	private final Context context;
	AppsActionCallback mOnAppControlListener;
	private final LayoutInflater mInflater;
	private CompoundButton.OnCheckedChangeListener mOnSwClickListener = new SwitchCheckListener(this);

	public CursorAdapterApp(Context context, Cursor cursor, AppsActionCallback listener) {
		// Passing true asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, cursor, true);
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
		this.mOnAppControlListener = listener;
	}

	@Override
	public MetaApp getItem(int position) {
		Cursor cursor = getCursor();
		// This moves the adapter's own cursor, so its position afterwards is the requested row.
		cursor.moveToPosition(position);
		return AppStore.appFromCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The row shows the stored record fetched by id from dbApps, not the cursor's copy.
		MetaApp app = A.getInstance().dbApps.getApp(AppStore.appFromCursor(cursor).id);
		TextView name = (TextView) view.findViewById(R.id.line1);
		NetworkImageView icon = (NetworkImageView) view.findViewById(R.id.icon);
		Switch mySwitch = (Switch) view.findViewById(R.id.sw);
		name.setText(app.nameDisp);
		// The listener attached in newView is already active, so setChecked fires it when the
		// state differs; the tag is set first so the listener sees this row's app.
		mySwitch.setTag(app);
		mySwitch.setChecked(app.isOn);
		if (null != app.urlDownIcon) {
			icon.setImageUrl(app.urlDownIcon, A.imageLoader);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.list_item_app, parent, false);
		Switch mySwitch = (Switch) view.findViewById(R.id.sw);
		mySwitch.setTag(AppStore.appFromCursor(cursor));
		mySwitch.setOnCheckedChangeListener(mOnSwClickListener);
		return view;
	}
}
