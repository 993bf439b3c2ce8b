/*
 * Reads an app manifest of "KEY: value" lines into public fields and renders them as JSON for
 * profile and version reports. Keys that are absent leave their fields null.
 */
package com.valmelia.i.manifest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppManifest {

    public String appName;

    public String displayName;

    public String version;

    public String rootPath;

    public String category;

    public String type;

    /**
     * Leaves every field null for callers that fill them directly.
     */
    public AppManifest() {

    }

    public AppManifest(File file) {
        BufferedReader br = null;
        try {
            Map<String, String> manifestData = new HashMap<String, String>();
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            // Each manifest line is "KEY: value"
            String line = "";
            while ((line = br.readLine()) != null) {
                // Splitting at the first colon only keeps colons inside values, so "HMI_APP_ROOT:
                // web:main" gives "web:main"; lines without a colon are skipped, and a repeated
                // key keeps its last value.
                String[] keyValue = line.split(":", 2);
                if (keyValue.length == 2) {
                    manifestData.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }

            // Fields are set only after the whole file is read, so a read error leaves all of them
            // null.
            appName = manifestData.get("HMI_APP_NAME");
            displayName = manifestData.get("HMI_APP_DISPLAY_NAME");
            version = manifestData.get("HMI_APP_VERSION");
            rootPath = manifestData.get("HMI_APP_ROOT");
            category = manifestData.get("APP_CATEGORY");
            type = manifestData.get("APP_TYPE");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In org.json, putting a null value removes the key, so fields missing from the manifest are
     * left out rather than written as null.
     */
    public final JSONObject toProfileJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("appName", appName);
        json.put("appDisplayName", displayName);
        json.put("appCategory", category);
        json.put("appPath", rootPath);
        return json;
    }

    public final JSONObject toVersionJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("appName", appName);
        json.put("appVersion", version);
        return json;
    }
}
