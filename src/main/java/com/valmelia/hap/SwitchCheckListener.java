package com.valmelia.hap;

import android.widget.CompoundButton;

/**
 * Hands the switch of an app row, which carries its MetaApp as tag, to the adapter's listener. Setting
 * a switch to the state the database holds (binding a row, undoing a refused switch) is no toggle.
 */
final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CursorAdapterApp adapter;

	SwitchCheckListener(CursorAdapterApp adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MetaApp app = (MetaApp) buttonView.getTag();
		// The tag must be set before the switch changes, or the cast gives null and app.id throws
		// NullPointerException.
		if (isChecked != A.getInstance().dbApps.getApp(app.id).isOn)
			adapter.mOnAppControlListener.onAppToggle(app, buttonView);
	}
}
