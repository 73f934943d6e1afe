package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;

/**
 * Stands in for the BluetoothAdapter when DebugUtils has one set.
 */
interface IMockBluetoothAdapter {

  boolean isEnabled();

  /**
   * The same signatures as BluetoothAdapter's LE scan methods, so either one can be called alike.
   */
  boolean startLeScan(BluetoothAdapter.LeScanCallback callback);

  void stopLeScan(BluetoothAdapter.LeScanCallback callback);
}
