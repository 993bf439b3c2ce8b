package com.valmelia.model.ota;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A head unit software component offered by the OTA exchange; its checksum is the Base64 of the
 * file's MD5.
 */
public class HeadUnitComponent
{
    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("version")
    private String version;

    /**
     * Base64 of the MD5 digest, not hex; compare it to the downloaded file's digest encoded the
     * same way.
     */
    @Expose
    @SerializedName("checksum")
    private String checksum;

    @Expose
    @SerializedName("hupDownloadURI")
    private String hupDownloadURI;

    public String getType() {
        return this.type;
    }

    public String getVersion() {
        return this.version;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public String getHupDownloadURI() {
        return this.hupDownloadURI;
    }
}
