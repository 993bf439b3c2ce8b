/*
 * Holds the name, version and MIP version of one installed MEHA app and writes them as a single
 * JSON object, the form SessionInfo puts into its apps array.
 */
package com.valmelia.application.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A known MEHA app found installed on the phone.
 */
public final class AppInfo {
    public final String name;
    public final String version;
    public final String mipVersion;

    public AppInfo(String name, String version, String mipVersion) {
        this.name = name;
        this.version = version;
        this.mipVersion = mipVersion;
    }

    /**
     * A null field leaves its key out, since JSONObject.put with a null value removes the key.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appName", name);
        json.put("appVersion", version);
        json.put("mipVersion", mipVersion);
        return json;
    }
}
