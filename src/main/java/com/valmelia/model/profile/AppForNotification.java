package com.valmelia.model.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An app as the HMI's profile events list it: its name and the version being installed.
 */
public class AppForNotification
{
    @Expose
    @SerializedName("appName")
    private String appName;

    @Expose
    @SerializedName("appVersion")
    private String appVersion;

    /**
     * Copies only name and version; the download URI, action and CRC stay out of the event.
     */
    public AppForNotification(App app) {
        this.appName = app.getAppName();
        this.appVersion = app.getAppVersion();
    }
}
