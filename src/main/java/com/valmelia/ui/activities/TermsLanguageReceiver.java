/*
 * On a locale change, clears the tethering URL, the terms URL and the stored terms text, then
 * closes TermsActivity with result code 17.
 */
package com.valmelia.ui.activities;

import com.valmelia.application.manager.LanguageChangedReceiver;
import com.valmelia.hap.P;

final class TermsLanguageReceiver extends LanguageChangedReceiver {

    final TermsActivity termsActivity;

    TermsLanguageReceiver(TermsActivity activity) {
        super();
        termsActivity = activity;
    }

    @Override
    public final void onLanguageChanged() {
        P.setTetheringUrl("");
        P.setS(P.KEY_TERMS_URL, "");
        P.setS(P.KEY_TERMS_TXT, "", P.PREF_FILE_TERMS);
        termsActivity.setResult(17);
        termsActivity.finish();
    }
}// end of class
