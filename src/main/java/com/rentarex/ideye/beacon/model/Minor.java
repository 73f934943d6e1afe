/*
 * Gson-mapped minor entry, the innermost level, whose URL or text wins when matched.
 */
package com.rentarex.ideye.beacon.model;

import com.google.gson.annotations.SerializedName;

public class Minor {

    @SerializedName("minor")
    public int number;
    @SerializedName("url_info")
    public UrlInfo urlInfo;
    @SerializedName("text_info")
    public TextInfo textInfo;

}
