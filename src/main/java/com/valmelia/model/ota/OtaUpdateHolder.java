package com.valmelia.model.ota;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The answer of the HU OTA exchange: the components the head unit should have.
 */
public class OtaUpdateHolder
{
    /**
     * Null when the answer has no headUnitComponent key; no default list is set here.
     */
    @Expose
    @SerializedName("headUnitComponent")
    private List<HeadUnitComponent> headUnitComponent;

    public List<HeadUnitComponent> getHeadUnitComponent() {
        return this.headUnitComponent;
    }
}
