package com.valmelia.model.ota;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The head unit event telling that the components of the OTA exchange are stored on the phone.
 */
public class OtaUpdatedNotification
{
    /**
     * Fixed event name with no setter, so it is the same for every notification.
     */
    @Expose
    @SerializedName("event")
    private String event = "otaUpdated";

    @Expose
    @SerializedName("data")
    private OtaUpdateHolder data;

    public void setData(OtaUpdateHolder data) {
        this.data = data;
    }
}
