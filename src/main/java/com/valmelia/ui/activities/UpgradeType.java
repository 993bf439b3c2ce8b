/*
 * Upgrade kinds, used through their name() strings: THIRD_PARTY for the app-install dialog and
 * MANDATORY to match the server's upgrade type.
 */
package com.valmelia.ui.activities;

public enum UpgradeType {
   THIRD_PARTY,
   MANDATORY,
   OPTIONAL
}
