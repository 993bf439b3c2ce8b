/*
 * Builds the JSON request bodies sent to the backend: login user info with device details, terms
 * version, app toggle, activation result, app list, head-unit checksum and profile sync. Each
 * public builder returns a string. Most catch their own exceptions and return either the exception
 * message or whatever part of the object was built so far. The app-list and checksum builders add
 * a Base64-encoded MD5 digest of the body, serialized just before the digest field is added.
 */
package com.valmelia.net;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.valmelia.application.model.AppInfo;
import com.valmelia.application.model.DeviceInfo;
import com.valmelia.application.manager.ApplicationSessionFactory;
import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.model.hu_info.HeadUnitInfo;
import com.fcagroup.connect.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRequests {

    /**
     * An empty userId leaves "userId" out of the body; a null userId throws and the caller gets the
     * exception message as the body.
     */
    public static String buildUserInfo(String userId) {
        String body;
        try {
            // The TelephonyManager supplies only the carrier name.
            TelephonyManager telephonyManager = (TelephonyManager) A.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String country = P.getCountryId();
            String android_id = Settings.Secure.getString(A.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // Concatenation turns a null ANDROID_ID into the text "null", so uniqueId is always
            // present.
            String deviceId = "" + android_id;

            DeviceInfo deviceInfo = new DeviceInfo(A.getContext());
            JSONObject jDeviceInfo = new JSONObject();
            jDeviceInfo.put("make", deviceInfo.manufacturer);
            jDeviceInfo.put("model", deviceInfo.model);
            jDeviceInfo.put("uniqueId", deviceId);
            jDeviceInfo.put("carrier", telephonyManager.getNetworkOperatorName());
            jDeviceInfo.put("osId", 1);
            jDeviceInfo.put("osVersion", deviceInfo.sdkVersion);
            jDeviceInfo.put("hapVersion", deviceInfo.platformVersion);
            jDeviceInfo.put("oemAppVersion", deviceInfo.appVersion);

            JSONObject json = new JSONObject();
            // A non-empty user id is sent.
            if (!userId.isEmpty()) {
                json.put("userId", userId);
            }
            // clientTypeId 3 and brandId 10 match the values hard-coded in the InitTask URLs.
            json.put("clientTypeId", 3);
            json.put("countryCode", country);
            json.put("languageCode", A.getContext().getString(R.string.backend_language_code));
            json.put("brandId", 10);
            json.put("hapDeviceInfo", jDeviceInfo);
            body = json.toString();
        } catch (Exception e) {
            // On any exception the body becomes the exception message, or "null" if there is none,
            // rather than JSON.
            body = "" + e.getMessage();
        }
        return body;
    }

    public static String buildTermsVersion() {
        String body;
        try {
            // Sends version 0 when no terms version is stored.
            int version = P.getI(P.KEY_TERMS_VER, 0);
            JSONObject json = new JSONObject();
            json.put("version", version);
            json.put("clientType", 3);
            body = json.toString();
        } catch (Exception e) {
            body = "" + e.getMessage();
        }
        return body;
    }

    public static String buildAppToggle(long appId, boolean appStatus) {
        String body;
        try {
            JSONObject json = new JSONObject();
            // appId is sent as a decimal string, so 42L gives "42", while isOn stays a JSON
            // boolean.
            json.put("appId", String.valueOf(appId));
            json.put("isOn", appStatus);
            body = json.toString();
        } catch (Exception e) {
            body = "" + e.getMessage();
        }
        return body;
    }

    public static String buildActivationResult(final String result) {
        JSONObject json = new JSONObject();
        // Android's JSONObject.put removes the key when the value is null, so a null result leaves
        // only the event field.
        try {
            json.put("event", "vehicleActivation");
            json.put("result", result);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Any JSONException from here stops the caller's build before hupInfo is added.
     */
    private static JSONObject buildHupInfo(HeadUnitInfo hupInfo) throws JSONException {
        JSONObject hup = new JSONObject();
        hup.put("huID", hupInfo.getHeadUnitSerialNumber());
        hup.put("vin", hupInfo.getVin());
        hup.put("huType", hupInfo.getHeadUnitType());
        hup.put("hupPlatformVersion", hupInfo.getHupPlatformVersion());
        hup.put("hupPlatformName", hupInfo.getHupPlatformName());
        hup.put("huPartNumber", hupInfo.getHuPartNumber());
        hup.put("huFirmwareVersion", hupInfo.getHuFirmwareVersion());
        return hup;
    }

    /**
     * installedApps must be a JSON object holding "extension", "cloud" and "aq_common" arrays; any
     * one missing stops the build at that point, and the request returns without appList or
     * checksum.
     */
    public static String buildAppListRequest(Context context, HeadUnitInfo hupInfo, String installedApps) {
        JSONObject request = new JSONObject();
        try {
            request.put("vin", hupInfo.getVin());
            request.put("handSetInfo", new DeviceInfo(context).toJson());
            request.put("hupInfo", buildHupInfo(hupInfo));
            JSONArray apps = new JSONArray();
            // Handset apps come first and carry mipVersion. The installed-app arrays that follow
            // carry appVersion and are tagged EXTENSION, CLOUD and AQ_COMMON, in that order.
            for (AppInfo info : ApplicationSessionFactory.scanInstalledApps()) {
                JSONObject app = new JSONObject();
                app.put("appName", info.name);
                app.put("mipVersion", info.mipVersion);
                app.put("type", "HANDSET");
                apps.put(app);
            }

            final JSONObject categories = new JSONObject(installedApps);
            final JSONArray jsonArrayExt = categories.getJSONArray("extension");
            for (int i = 0; i < jsonArrayExt.length(); ++i) {
                final JSONObject installedApp = jsonArrayExt.getJSONObject(i);
                final JSONObject app = new JSONObject();
                // getString throws when appName or appVersion is missing, which ends the build
                // just as a missing array does.
                app.put("appName", installedApp.getString("appName"));
                app.put("appVersion", installedApp.getString("appVersion"));
                app.put("type", "EXTENSION");
                apps.put(app);
            }

            final JSONArray jsonArrayCloud = categories.getJSONArray("cloud");
            for (int i = 0; i < jsonArrayCloud.length(); ++i) {
                final JSONObject installedApp = jsonArrayCloud.getJSONObject(i);
                final JSONObject app = new JSONObject();
                app.put("appName", installedApp.getString("appName"));
                app.put("appVersion", installedApp.getString("appVersion"));
                app.put("type", "CLOUD");
                apps.put(app);
            }

            final JSONArray jsonArrayAQCommon = categories.getJSONArray("aq_common");
            for (int i = 0; i < jsonArrayAQCommon.length(); ++i) {
                final JSONObject installedApp = jsonArrayAQCommon.getJSONObject(i);
                final JSONObject app = new JSONObject();
                app.put("appName", installedApp.getString("appName"));
                app.put("appVersion", installedApp.getString("appVersion"));
                app.put("type", "AQ_COMMON");
                apps.put(app);
            }

            request.put("appList", apps);
            // checksum covers the request as built so far, without the checksum field itself
            String json = request.toString();
            // MD5 yields 16 bytes. Base64.DEFAULT turns them into 24 characters plus a trailing
            // newline, and the newline stays in the checksum string.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(json.getBytes("utf-8"));
            byte[] digest = messageDigest.digest();
            String checksum = Base64.encodeToString(digest, Base64.DEFAULT);
            request.put("checksum", checksum);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    /**
     * Uses the same device and head-unit fields as the app-list request but no app list. Their
     * digest, computed the same way, is stored under huChecksum.
     */
    public static String buildChecksumRequest(Context context, HeadUnitInfo hupInfo) {
        JSONObject request = new JSONObject();
        try {
            request.put("vin", hupInfo.getVin());
            request.put("handSetInfo", new DeviceInfo(context).toJson());
            request.put("hupInfo", buildHupInfo(hupInfo));
            String json = request.toString();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(json.getBytes("utf-8"));
            byte[] digest = messageDigest.digest();
            String checksum = Base64.encodeToString(digest, Base64.DEFAULT);
            request.put("huChecksum", checksum);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    /**
     * Sends checksums computed elsewhere unchanged. A JSON error is ignored, and the fields added
     * so far are returned.
     */
    public static String buildProfileSyncRequest(HeadUnitInfo hupInfo, String profileChecksum, String huChecksum) {
        JSONObject request = new JSONObject();
        try {
            request.put("vin", hupInfo.getVin());
            request.put("huID", hupInfo.getHeadUnitSerialNumber());
            request.put("profileChecksum", profileChecksum);
            request.put("huChecksum", huChecksum);
        } catch (JSONException e) {
        }
        return request.toString();
    }
}
