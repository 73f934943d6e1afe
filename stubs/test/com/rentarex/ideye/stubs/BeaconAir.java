/*
 * Stands in for iBeacon transmitters near the device. A device with Bluetooth LE (the feature,
 * the adapter on) hears an iBeacon as a scan record that its Bluetooth stack hands to each LE scan
 * callback; advertise() builds that record (flags, then Apple's manufacturer data 02 15, the
 * proximity UUID, major, minor and measured power, zero-padded to 62 bytes as the stack delivers
 * it) and hands it to the callbacks registered with Robolectric's Bluetooth adapter. settle() waits
 * until the app's background loopers (the beacon SDK's handler thread) and then the main looper
 * have handled what was posted to them; pass() lets time go by on the host's clock between two
 * settle()s.
 */
package com.rentarex.ideye.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import jp.selnerex.android.ble.beacon.BeaconLocationManager;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public final class BeaconAir {

	/**
	 * The device has Bluetooth LE and Bluetooth is on. Each test is a new app process: the beacon
	 * SDK's agent (one per process, kept in a static field) from an earlier test is forgotten.
	 */
	public static void bluetoothOn(Context context) {
		try {
			Field agent = BeaconLocationManager.class.getDeclaredField("sAgent");
			agent.setAccessible(true);
			agent.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	public static byte[] record(String uuid, int major, int minor) {
		UUID id = UUID.fromString(uuid);
		byte[] record = new byte[62];
		ByteBuffer.wrap(record).put(new byte[] { 2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 })
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) -59);
		return record;
	}

	/** One advertisement of the beacon, heard at -60 dBm, then settle(). */
	public static void advertise(String uuid, int major, int minor) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record(uuid, major, minor));
		}
		settle();
	}

	public static void settle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void pass(Duration time) {
		settle();
		ShadowSystemClock.advanceBy(time);
		settle();
	}
}
