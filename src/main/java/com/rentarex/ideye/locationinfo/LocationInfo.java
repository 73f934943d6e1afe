/*
 * Top-level Gson model of the LocationInfo API response and its publications.
 */
package com.rentarex.ideye.locationinfo;

import java.util.List;

public class LocationInfo {
	
	public int rtn;
	
	public List<Publication> publications;

}
