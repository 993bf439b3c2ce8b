/*
 * Plain data holder for an upgrade notice: a version, an upgrade type and two string-to-string
 * maps, each tied to the JSON key of the same name through Gson annotations. Gson uses the
 * no-argument constructor to create instances. @Expose keeps each field in use when Gson is built
 * with excludeFieldsWithoutExposeAnnotation.
 */
package com.valmelia.hap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class OembaUpgradeNotification {
    
    @Expose
    @SerializedName("oembaVersion")
    private String oembaVersion;
    /**
     * Expected as a JSON object whose values are all strings, read into a map keyed by the
     * object's member names.
     */
    @Expose
    @SerializedName("localizedNotifications")
    private Map<String, String> localizedNotifications;
    @Expose
    @SerializedName("upgradeType")
    private String upgradeType;
    @Expose
    @SerializedName("storeCommandList")
    private Map<String, String> storeCommandList;

    /**
     * Fields stay null until a setter or deserialization fills them; no defaults are applied.
     */
    public OembaUpgradeNotification() {
    }

    public String getOembaVersion() {
        return oembaVersion;
    }

    public void setOembaVersion(String oembaVersion) {
        this.oembaVersion = oembaVersion;
    }

    /**
     * Returns the stored map itself, so changes made through it change this object.
     */
    public Map<String, String> getLocalizedNotifications() {
        return localizedNotifications;
    }

    public void setLocalizedNotifications(Map<String, String> localizedNotifications) {
        this.localizedNotifications = localizedNotifications;
    }

    public String getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    public Map<String, String> getStoreCommandList() {
        return storeCommandList;
    }

    public void setStoreCommandList(Map<String, String> storeCommandList) {
        this.storeCommandList = storeCommandList;
    }
}
