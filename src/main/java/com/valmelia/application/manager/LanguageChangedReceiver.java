package com.valmelia.application.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives locale changes (registered for {@link Intent#ACTION_LOCALE_CHANGED}) and tells the screen.
 */
public abstract class LanguageChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, so registering this receiver for more actions never triggers
        // onLanguageChanged.
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            onLanguageChanged();
        }
    }

    /** The screen's own handling; the base has none (AppsLanguageReceiver calls it first). */
    public void onLanguageChanged() {
    }
}
