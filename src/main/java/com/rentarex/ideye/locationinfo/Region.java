/*
 * Circle on the map: the device matches when within radius metres of latitude/longitude.
 */
package com.rentarex.ideye.locationinfo;

import com.google.gson.annotations.SerializedName;

public class Region {

	public double latitude;
	
	public double longitude;
	
	public double radius;
	
	@SerializedName("launch_info")
	public LaunchInfo launchInfo;
	
	@SerializedName("finder_info")
	public FinderInfo finderInfo;
	
}
