/*
 * Plain field holder for update details; Gson maps the JSON key force_update onto forceUpdate.
 */
package com.rentarex.ideye.appinfo;

import com.google.gson.annotations.SerializedName;

public class UpdateInfo {
    public int valid;
    public String title;
    public String url;
    public String comment;
    public String version;
    @SerializedName("force_update")
    public int forceUpdate;
}
