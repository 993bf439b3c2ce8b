/*
 * Bundles the login, device, installed MEHA apps and backend URL of a session and writes them as
 * one nested JSON object, leaving the device and each app to their own toJson.
 */
package com.valmelia.application.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handset profile: login, device, installed MEHA apps and backend of the session.
 */
public final class SessionInfo {
    public final AuthCredentials session;
    public final DeviceInfo device;
    public final List<AppInfo> apps;
    public final ApplicationMetadata server;

    public SessionInfo(AuthCredentials session, DeviceInfo device, List<AppInfo> apps, ApplicationMetadata server) {
        this.session = session;
        this.device = device;
        this.apps = apps;
        this.server = server;
    }

    /**
     * Returns null if any part cannot be written, as DeviceInfo.toJson does.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // The login goes into a nested "session" object holding mipId and authToken, not at
            // the top level.
            JSONObject sessionJson = new JSONObject();
            sessionJson.put("mipId", session.mipId);
            sessionJson.put("authToken", session.authToken);
            json.put("session", sessionJson);
            json.put("handSetInfo", device.toJson());
            // Apps keep their list order, and an empty list still gives an empty "apps" array
            // instead of no key.
            JSONArray appsJson = new JSONArray();
            for (AppInfo app : apps) {
                appsJson.put(app.toJson());
            }
            json.put("apps", appsJson);
            json.put("url", server.url);
            return json;
        }
        catch (JSONException e) {
            return null;
        }
    }
}
