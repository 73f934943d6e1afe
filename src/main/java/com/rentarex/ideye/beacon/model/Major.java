/*
 * Gson-mapped major entry: its minors narrow a match, and its own URL or text is the fallback.
 */
package com.rentarex.ideye.beacon.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Major {

    @SerializedName("major")
    public int number;
    public List<Minor> minors;
    @SerializedName("url_info")
    public UrlInfo urlInfo;
    @SerializedName("text_info")
    public TextInfo textInfo;

}
