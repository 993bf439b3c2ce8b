package com.valmelia.model.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One app of the enhanced profile: what to do with it (ADD, UPDATE, DOWNGRADE, DELETE, HARDDELETE),
 * and for a download, the package's URI and CRC32.
 */
public class App
{
    @Expose
    @SerializedName("appName")
    private String appName;

    @Expose
    @SerializedName("appVersion")
    private String appVersion;

    /**
     * One of ADD, UPDATE, DOWNGRADE, DELETE, HARDDELETE, kept as the raw string.
     */
    @Expose
    @SerializedName("action")
    private String action;

    @Expose
    @SerializedName("applicationDownloadURI")
    private String applicationDownloadURI;

    /**
     * A long because CRC32 values reach 2^32 − 1, past the int range; 0 when the key is absent.
     */
    @Expose
    @SerializedName("crc")
    private long crc;

    public String getAppName() {
        return this.appName;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getAction() {
        return this.action;
    }

    public String getApplicationDownloadURI() {
        return this.applicationDownloadURI;
    }

    public long getCrc() {
        return this.crc;
    }
}
