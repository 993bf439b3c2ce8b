/*
 * Captures device and host-app facts when constructed. Build constants fill the hardware and OS
 * fields; C supplies the platform name and version, the package manager the app version, and P the
 * country. toJson writes them under fixed keys.
 */
package com.valmelia.application.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valmelia.hap.C;
import com.valmelia.hap.P;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

    public final String manufacturer = Build.MANUFACTURER;
    public final String model = Build.MODEL;
    public final String osVersion = Build.VERSION.RELEASE;
    /**
     * The SDK level is stored as a string, e.g. API 23 becomes "23".
     */
    public final String sdkVersion = "" + Build.VERSION.SDK_INT;
    public final String platformVersion;
    public final String platformName;
    public final String appVersion;
    public final int brand;
    public final String country;

    public DeviceInfo(Context context) {
        platformVersion = C.HAP_PLATFORM_VERSION;
        platformName = C.HAP_PLATFORM_NAME;
        appVersion = readVersionName(context);
        brand = 10;
        country = P.getCountryId();
    }

    /**
     * Reads this app's own versionName; any lookup failure yields "UNKNOWN" instead of an
     * exception.
     */
    private static String readVersionName(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            version = "UNKNOWN";
        }
        catch (RuntimeException e) {
            version = "UNKNOWN";
        }
        return version;
    }

    /**
     * osName carries the release string and osVersion the SDK level. org.json drops a key whose
     * value is null, so a null field is left out; a JSONException makes the method return null.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("make", manufacturer);
            json.put("model", model);
            json.put("osName", osVersion);
            json.put("osVersion", sdkVersion);
            json.put("hapPlatformVersion", platformVersion);
            json.put("hapPlatformName", platformName);
            json.put("oemAppVerison", appVersion);
            json.put("oemAppBrand", brand);
            json.put("oemAppCountry", country);
            return json;
        }
        catch (JSONException e) {
            return null;
        }
    }
}
