package jp.selnerex.android.ble.beacon;

/**
 * What ScanWorker reports from its scans.
 */
interface IScanCallback {

  void update(ParsedBeaconData beaconData);

  void sweep();

  /**
   * errorId is a plain int here, not BeaconLocationManager.Error.
   */
  void notifyError(BeaconRegion region, int errorId);

  void notifyOnDisplay();
}
