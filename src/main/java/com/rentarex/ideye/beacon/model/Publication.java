/*
 * Gson-mapped top-level entry: uuid is shared by every region built from it, and publication_id
 * selects it when regions are built.
 */
package com.rentarex.ideye.beacon.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Publication {

    @SerializedName("publication_id")
    public String objId;
    public String uuid;
    @SerializedName("beacon_available")
    public int available;
    @SerializedName("url_info")
    public UrlInfo urlInfo;
    @SerializedName("text_info")
    public TextInfo textInfo;
    public List<Major> majors;
    public List<Collection> collections;

}
