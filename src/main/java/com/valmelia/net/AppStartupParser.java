/*
 * Parses the app start-up JSON into A's shared map from app name to start command, replacing its
 * contents, and seeds each app's stored version. A missing list throws JSONException before the
 * map is cleared, so the old map is left intact.
 */
package com.valmelia.net;

import com.valmelia.hap.A;
import com.valmelia.hap.P;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStartupParser {

    public static void loadAppStartupInfo(String json) throws JSONException {
        JSONObject response = new JSONObject(json);
        JSONArray apps = response.getJSONArray("appStartUpInfoList");
        A.getInstance().knownMEHAs.clear();
        A.getInstance().knownMEHAs.put("com.valmelia.hap.test.Marco", "com.valmelia.hap.test");
        for (int i = 0; i < apps.length(); ++i) {
            final JSONObject appInfo = apps.getJSONObject(i);
            // optString gives "" for a missing key, so an entry without appName is stored under
            // the empty key.
            String appName = appInfo.optString("appName");
            String startCmd = appInfo.optString("startUpCommand");
            String mipVer = appInfo.optString("mipVersion");
            A.getInstance().knownMEHAs.put(appName, startCmd);
            String oldMipVersion = P.getS(appName, P.PREF_FILE_MIP_VERSION);
            // Only an empty stored version is written, so this method never overwrites a version
            // that is already stored.
            if (oldMipVersion.length() == 0) {
                P.setS(appName, mipVer, P.PREF_FILE_MIP_VERSION);
            }
        }
    }
}
