/*
 * Callbacks for a tapped app item and for its switch changing, which also passes the button.
 */
package com.valmelia.ui.activities;

import android.widget.CompoundButton;

import com.valmelia.hap.MetaApp;

public interface AppsActionCallback {
	void onAppClick(MetaApp app);
	void onAppToggle(MetaApp app, CompoundButton buttonView);
}
