/*
 * Gson-mapped record pairing a numeric code with update and information blocks.
 */
package com.rentarex.ideye.appinfo;

import com.google.gson.annotations.SerializedName;

public class AppInfo {
    public int rtn;
    @SerializedName("update_info")
    public UpdateInfo updateInfo;
    public Information information;
}
