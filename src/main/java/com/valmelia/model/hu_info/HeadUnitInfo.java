/*
 * Holds twelve string properties describing a head unit and its vehicle, each exposed to Gson
 * under the JSON key named in its SerializedName annotation, so a Gson instance set to require
 * Expose still reads and writes all of them. Values arrive either through Gson filling the private
 * fields or through the plain setters, and the getters return them unchanged. Two instances are
 * equal when all twelve fields match, with null matching only null.
 */
package com.valmelia.model.hu_info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class HeadUnitInfo
{
    /**
     * Every field carries Expose and a SerializedName, so its JSON key stays fixed even if the
     * Java field is renamed.
     */
    @Expose
    @SerializedName("headUnitType")
    private String headUnitType;

    @Expose
    @SerializedName("headUnitSerialNumber")
    private String headUnitSerialNumber;


    @Expose
    @SerializedName("vehicleMake")
    private String vehicleMake;

    @Expose
    @SerializedName("vin")
    private String vin;

    @Expose
    @SerializedName("hupPlatformVersion")
    private String hupPlatformVersion;

    @Expose
    @SerializedName("hupPlatformName")
    private String hupPlatformName;

    @Expose
    @SerializedName("huPartNumber")
    private String huPartNumber;

    @Expose
    @SerializedName("huFirmwareVersion")
    private String huFirmwareVersion;

    /**
     * This key is spelled headunitLanguage with a lowercase u, unlike headUnitType and
     * headUnitSerialNumber, and incoming JSON must use exactly this spelling to fill the field.
     */
    @Expose
    @SerializedName("headunitLanguage")
    private String headunitLanguage;

    @Expose
    @SerializedName("huVehicleBrand")
    private String huVehicleBrand;

    @Expose
    @SerializedName("huVehicleLine")
    private String huVehicleLine;

    @Expose
    @SerializedName("huModelYear")
    private String huModelYear;

    /**
     * Compares the twelve fields with Objects.equals, which counts two nulls as equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        // By De Morgan's law this is true for the same reference, and otherwise only when obj
        // passes instanceof, which also rejects null, and no field differs. For example, two
        // objects that differ only in vin, one null and one set, are unequal, while both null
        // compare equal.
        return obj == this ||
            !((obj == null || !(obj instanceof HeadUnitInfo)) || !Objects.equals(headUnitType, ((HeadUnitInfo) obj).headUnitType) || !Objects.equals(headUnitSerialNumber, ((HeadUnitInfo) obj).headUnitSerialNumber) || !Objects.equals(vehicleMake, ((HeadUnitInfo) obj).vehicleMake) || !Objects.equals(vin, ((HeadUnitInfo) obj).vin) || !Objects.equals(hupPlatformVersion, ((HeadUnitInfo) obj).hupPlatformVersion) || !Objects.equals(hupPlatformName, ((HeadUnitInfo) obj).hupPlatformName) || !Objects.equals(huPartNumber, ((HeadUnitInfo) obj).huPartNumber) || !Objects.equals(huFirmwareVersion, ((HeadUnitInfo) obj).huFirmwareVersion) || !Objects.equals(headunitLanguage, ((HeadUnitInfo) obj).headunitLanguage) || !Objects.equals(huVehicleBrand, ((HeadUnitInfo) obj).huVehicleBrand) || !Objects.equals(huVehicleLine, ((HeadUnitInfo) obj).huVehicleLine) || !Objects.equals(huModelYear, ((HeadUnitInfo) obj).huModelYear));
    }

    public String getHeadUnitType() {
        return this.headUnitType;
    }

    /**
     * Setters store the given reference as is, null included, with no checks.
     */
    public void setHeadUnitType(String headUnitType) {
        this.headUnitType = headUnitType;
    }

    public String getHeadUnitSerialNumber() {
        return this.headUnitSerialNumber;
    }

    public void setHeadUnitSerialNumber(String headUnitSerialNumber) {
        this.headUnitSerialNumber = headUnitSerialNumber;
    }

    public String getVehicleMake() {
        return this.vehicleMake;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public String getVin() {
        return this.vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getHupPlatformVersion() {
        return this.hupPlatformVersion;
    }

    public void setHupPlatformVersion(String hupPlatformVersion) {
        this.hupPlatformVersion = hupPlatformVersion;
    }

    public String getHupPlatformName() {
        return this.hupPlatformName;
    }

    public void setHupPlatformName(String hupPlatformName) {
        this.hupPlatformName = hupPlatformName;
    }

    public String getHuPartNumber() {
        return this.huPartNumber;
    }

    public void setHuPartNumber(String huPartNumber) {
        this.huPartNumber = huPartNumber;
    }

    public String getHuFirmwareVersion() {
        return this.huFirmwareVersion;
    }

    public void setHuFirmwareVersion(String huFirmwareVersion) {
        this.huFirmwareVersion = huFirmwareVersion;
    }

    public String getHeadunitLanguage() {
        return this.headunitLanguage;
    }

    public void setHeadunitLanguage(String headunitLanguage) {
        this.headunitLanguage = headunitLanguage;
    }

    public String getHuVehicleBrand() {
        return this.huVehicleBrand;
    }

    public void setHuVehicleBrand(String huVehicleBrand) {
        this.huVehicleBrand = huVehicleBrand;
    }

    public String getHuVehicleLine() {
        return this.huVehicleLine;
    }

    public void setHuVehicleLine(String huVehicleLine) {
        this.huVehicleLine = huVehicleLine;
    }

    public String getHuModelYear() {
        return this.huModelYear;
    }

    public void setHuModelYear(String huModelYear) {
        this.huModelYear = huModelYear;
    }
}
