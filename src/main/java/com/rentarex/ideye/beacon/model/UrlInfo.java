/*
 * URL payload, used only when url_available is exactly 1, ahead of text.
 */
package com.rentarex.ideye.beacon.model;

import com.google.gson.annotations.SerializedName;

public class UrlInfo {

    @SerializedName("url_available")
    public int available;
    public String url;

}
