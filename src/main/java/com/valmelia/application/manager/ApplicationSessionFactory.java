/*
 * Builds a SessionInfo from four parts: auth values read from P, a fresh DeviceInfo, metadata
 * holding the base URL from UrlBuilder, and a list of installed apps. That list comes from A's
 * knownMEHAs map, whose keys are app names and whose values are package names. Each known package
 * is checked against the PackageManager. Only packages that are installed and have a non-empty mip
 * version become AppInfo entries.
 */
package com.valmelia.application.manager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valmelia.application.model.ApplicationMetadata;
import com.valmelia.application.model.AppInfo;
import com.valmelia.application.model.SessionInfo;
import com.valmelia.application.model.AuthCredentials;
import com.valmelia.application.model.DeviceInfo;
import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.net.UrlBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ApplicationSessionFactory {

    /**
     * Creates a populated SessionInfo object.
     * @param context  The application's Context object.
     * @return A SessionInfo object.
     */
    public static SessionInfo createSession(Context context) {
        AuthCredentials authCreds = new AuthCredentials(P.getAuthToken(), P.getMipId());
        DeviceInfo deviceInfo = new DeviceInfo(context);
        ApplicationMetadata appMetadata = new ApplicationMetadata(UrlBuilder.getBaseUrl());
        // The scan runs on every call, so each session reflects the packages installed at that
        // moment.
        List<AppInfo> installedApps = scanInstalledApps();
        return new SessionInfo(authCreds, deviceInfo, installedApps, appMetadata);
    }

    /**
     * Returns the apps from knownMEHAs that are installed and have a mip version; an empty list if
     * none qualify.
     */
    public static List<AppInfo> scanInstalledApps() {
        List<AppInfo> result = new ArrayList<AppInfo>();
        final Set<Map.Entry<String, String>> entries = A.getInstance().knownMEHAs.entrySet();
        final PackageManager pm = A.getContext().getPackageManager();

        for (Map.Entry<String, String> pair : entries) {
            String name = pair.getKey();
            String pkg = pair.getValue();
            String versionName;
            String mipVersion;

            PackageInfo packageInfo;
            try {
                // Flags 0 only confirm the package exists and give its versionName; a missing
                // package or any runtime failure skips the entry entirely.
                packageInfo = pm.getPackageInfo(pkg, 0);
                versionName = packageInfo.versionName;
                // Starts empty so the later length checks can tell whether any source supplied a
                // version.
                mipVersion = "";
            }
            catch (PackageManager.NameNotFoundException e) {
                continue; // not installed
            }
            catch (RuntimeException e) {
                continue;
            }

            try {
                // A second lookup asks for receivers with their meta-data; if it fails, mipVersion
                // stays empty and the preference fallback below is used.
                packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
                if (packageInfo.receivers != null) {
                    for (ActivityInfo info : packageInfo.receivers) {
                        Bundle metaData = info.metaData;
                        if (metaData != null) {
                            Object o = metaData.get("mip_version");
                            if (o != null) {
                                // The first receiver carrying "mip_version" wins. A value without
                                // a dot gets ".0" appended: an Integer 2 becomes "2.0", while
                                // "1.3" is kept as is.
                                mipVersion = String.valueOf(o);
                                if (!mipVersion.contains(".")) {
                                    mipVersion += ".0";
                                }
                                break;
                            }
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }

            if (mipVersion.length() == 0) {
                // Used only when no receiver declared a version; the stored value is looked up
                // under the app's name from the map key.
                mipVersion = P.getS(name, P.PREF_FILE_MIP_VERSION);
            }

            // Apps with no version from either source are left out of the result.
            if (mipVersion.length() > 0) {
                result.add(new AppInfo(name, versionName, mipVersion));
            }
        }
        return result;
    }

}
