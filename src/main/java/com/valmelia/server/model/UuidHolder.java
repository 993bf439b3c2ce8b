/*
 * JSON body model for the certificate handlers: {"uuid": "..."} binds to uuid.
 */
package com.valmelia.server.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UuidHolder {
    @Expose
    @SerializedName("uuid")
    public String uuid;
}
