/*
 * Gson model of a publication; LocationInfoManager tries each collection's regions first, then
 * these regions.
 */
package com.rentarex.ideye.locationinfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Publication {

	@SerializedName("location_available")
	public int available;
	
	@SerializedName("publication_id")
	public String objId;
	
	public List<Region> regions;
	
	public List<Collection> collections;
	
}
