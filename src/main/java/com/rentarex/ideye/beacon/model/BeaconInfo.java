/*
 * Gson root of the stored beacon JSON, holding the publications BeaconInfoManager searches.
 */
package com.rentarex.ideye.beacon.model;

import java.util.List;

public class BeaconInfo {

    public int rtn;
    public List<Publication> publications;

}
