/*
 * Gson model of one collection; LocationInfoManager checks its regions before its parent
 * publication's regions.
 */
package com.rentarex.ideye.locationinfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Collection {

	@SerializedName("location_available")
	public int available;
	
	@SerializedName("collection_id")
	public String objId;
	
	public List<Region> regions;
	
}
