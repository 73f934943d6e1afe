/*
 * Gson target for one collection; a missing beacon_available leaves available at 0, which the text
 * lookup treats as switched off.
 */
package com.rentarex.ideye.beacon.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Collection {

    @SerializedName("collection_id")
    public String objId;
    @SerializedName("beacon_available")
    public int available;
    public List<Major> majors;
    @SerializedName("url_info")
    public UrlInfo urlInfo;
    @SerializedName("text_info")
    public TextInfo textInfo;

}
