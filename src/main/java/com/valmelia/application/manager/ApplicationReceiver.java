/*
 * Handles package broadcasts only while A.getInstance().isBtHuConnected() is true. It turns the
 * broadcast's data URI into a package name and looks it up in A's knownMEHAs map, whose values are
 * package names, to find the name it is registered under.
 */
package com.valmelia.application.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valmelia.hap.A;

import java.util.Map;
import java.util.Set;

/**
 * Receives notifications about application install/remove events.
 */
public class ApplicationReceiver extends BroadcastReceiver {

    private static final String TAG = ApplicationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (A.getInstance().isBtHuConnected() && intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                final Uri data = intent.getData();
                if (data != null) {
                    final String scheme = data.getScheme();
                    // Drops the scheme and its colon to leave the package name; for
                    // "package:com.example.app" the scheme "package" has length 7, so the
                    // substring starts at index 8 and yields "com.example.app".
                    final String pkg = data.toString().substring(scheme.length()+1);
                    String appName = findKeyByValue(pkg);
                    if (appName != null && !Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        Intent.ACTION_PACKAGE_REMOVED.equals(action);
                    }
                }
            }
        }
    }


    /**
     * Linear scan matching values case-insensitively; returns the first key met in the map's
     * iteration order, or null if no entry matches.
     */
    private static String findKeyByValue(String value)
    {
        String key = null;
        Set<Map.Entry<String, String>> entries = A.getInstance().knownMEHAs.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            if (entry.getValue().equalsIgnoreCase(value)) {
                key = entry.getKey();
                break;
            }
        }
        return key;
    }
}
