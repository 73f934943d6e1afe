/*
 * Callbacks for a BeaconLocationManager's region monitoring and beacon ranging. Every method
 * receives the reporting manager first, so one listener can serve several managers. Failures
 * arrive with the manager's Error value, and ranging results arrive as a list of Beacon objects
 * for the region.
 */
package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;

/**
 * Receives what a BeaconLocationManager reports about its monitored and ranged regions.
 */
public interface BeaconLocationListener {

  void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

  void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error);

  /**
   * Carries the region's current RegionState, which is reported separately from the enter and exit
   * events.
   */
  void notifyDeterminedStateForRegion(BeaconLocationManager manager, BeaconRegion.RegionState state, BeaconRegion region);

  void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region);

  void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region);

  void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons, BeaconRegion region);

  void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region);
}
