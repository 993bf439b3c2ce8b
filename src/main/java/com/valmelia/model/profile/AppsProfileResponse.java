package com.valmelia.model.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The enhanced profile: the apps to add, update, downgrade or delete.
 */
public class AppsProfileResponse
{
    /**
     * Empty, not null, when the profile has no apps key.
     */
    @Expose
    @SerializedName("apps")
    private List<App> apps = new ArrayList<App>();

    public List<App> getApps() {
        return this.apps;
    }
}
