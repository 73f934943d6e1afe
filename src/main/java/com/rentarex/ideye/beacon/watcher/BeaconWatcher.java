/*
 * Wraps a BeaconLocationManager that reports back to this object as its listener; callers build
 * regions with the static helpers and start or stop them, and only the enter and exit callbacks
 * act. Each broadcast carries the region's UUID string, major and minor under the EXTRA_ keys, and
 * getBeaconRegion(Intent) reads them back, so the sending and reading sides must use the same
 * keys. isAvailable is a static check callers can make first; the constructor does not call it.
 */
package com.rentarex.ideye.beacon.watcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import jp.selnerex.android.ble.beacon.Beacon;
import jp.selnerex.android.ble.beacon.BeaconLocationListener;
import jp.selnerex.android.ble.beacon.BeaconLocationManager;
import jp.selnerex.android.ble.beacon.BeaconRegion;

import plugin.utils.Logger;

/**
 * Turns enter and exit events from the beacon library into broadcasts, split by whether this app is
 * in front.
 */
public class BeaconWatcher implements BeaconLocationListener {

    private static final String TAG = "[iDeye] BeaconWatcher";

    /**
     * One action per event and app state; receivers choose which of the four they handle.
     */
    public static final String ACTION_FOREGROUND_ENTER = "com.rentarex.ideye.beacon.watcher.foreground.enter";
    public static final String ACTION_FOREGROUND_EXIT = "com.rentarex.ideye.beacon.watcher.foreground.exit";
    public static final String ACTION_BACKGROUND_ENTER = "com.rentarex.ideye.beacon.watcher.background.enter";
    public static final String ACTION_BACKGROUND_EXIT = "com.rentarex.ideye.beacon.watcher.background.exit";

    /**
     * Keys shared by the enter and exit broadcasts and by getBeaconRegion(Intent).
     */
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_MAJOR = "major";
    public static final String EXTRA_MINOR = "minor";

    private BeaconLocationManager manager;
    private Context context;

    public static boolean isAvailable(final Context context) {
        // Requires API 18 (JELLY_BEAN_MR2) or later, the BLE system feature and the library's own
        // region monitoring check; && stops at the first check that fails.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BeaconLocationManager.isRegionMonitoringAvailable(context);
    }

    public static BeaconRegion getBeaconRegion(String uuid, int major, int minor) {
        // UUID.fromString throws on a malformed or null string; the identifier uses the raw
        // string, so its case is kept, whereas BeaconInfoManager formats UUID.toString().
        return new BeaconRegion(UUID.fromString(uuid), major, minor,
                String.format(Locale.getDefault(), "%s major:%d minor:%d", uuid, major, minor));
    }

    public static BeaconRegion getBeaconRegion(final Intent intent) {
        BeaconRegion region;
        try {
            String uuid = intent.getStringExtra(EXTRA_UUID);
            // A missing major or minor reads as -1 and is passed on unchanged; a missing uuid
            // makes fromString throw, and the catch returns null.
            int major = intent.getIntExtra(EXTRA_MAJOR, -1);
            int minor = intent.getIntExtra(EXTRA_MINOR, -1);
            region = getBeaconRegion(uuid, major, minor);
        }
        catch (Exception e) {
            Log.e(TAG, "Can't create BeaconRegion.");
            region = null;
        }
        return region;
    }

    public BeaconWatcher(final Context context) {
        this.context = context;
        BeaconLocationManager.Config.setLogEnabled(false);
        this.manager = new BeaconLocationManager(context);
        // Registering this object routes every library callback to the methods below.
        this.manager.setListener(this);
    }

    public void startMonitoring(final String uuid, final int major, final int minor) {
        // Builds the region with the static helper, so a malformed uuid throws here before the
        // manager is called.
        this.startMonitoring(getBeaconRegion(uuid, major, minor));
    }

    public void startMonitoring(final BeaconRegion region) {
        Log.d(TAG, "startMonitoring : " + region.toString());
        // A null region throws at this log line before the manager is reached.
        this.manager.startMonitoringForRegion(region);
    }

    public void stopMonitoring(final BeaconRegion region) {
        Log.d(TAG, "stopMonitoring : " + region.toString());
        this.manager.stopMonitoringForRegion(region);
    }

    /**
     * implement BeaconLocationListener
     */
    @Override
    public void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error) {
    }

    @Override
    public void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region, BeaconLocationManager.Error error) {
    }

    @Override
    public void notifyDeterminedStateForRegion(BeaconLocationManager manager, BeaconRegion.RegionState state, BeaconRegion region) {
    }

    @Override
    public void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region) {
        Logger.d(TAG, "notifyEnterRegion");
        // Foreground or background is decided when the event arrives, not when monitoring started;
        // e.g. entering with the app in front sends ACTION_FOREGROUND_ENTER.
        Intent intent = new Intent(isAppActive()
                                    ?ACTION_FOREGROUND_ENTER
                                    :ACTION_BACKGROUND_ENTER);
        // The UUID goes out as UUID.toString(), which is lower case, under the keys
        // getBeaconRegion(Intent) reads.
        intent.putExtra(EXTRA_UUID, region.getUuid().toString());
        intent.putExtra(EXTRA_MAJOR, region.getMajor());
        intent.putExtra(EXTRA_MINOR, region.getMinor());
        // The intent names only an action, no component or package, so delivery depends on which
        // receivers are registered for that action.
        context.sendBroadcast(intent);
    }

    @Override
    public void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region) {
        Logger.d(TAG, "notifyExitRegion");
        // Mirrors notifyEnterRegion, with the exit actions and the same extras.
        Intent intent = new Intent(isAppActive()
                                    ?ACTION_FOREGROUND_EXIT
                                    :ACTION_BACKGROUND_EXIT);
        intent.putExtra(EXTRA_UUID, region.getUuid().toString());
        intent.putExtra(EXTRA_MAJOR, region.getMajor());
        intent.putExtra(EXTRA_MINOR, region.getMinor());
        context.sendBroadcast(intent);
    }

    @Override
    public void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons, BeaconRegion region) {
    }

    @Override
    public void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region) {
    }

    /**
     * Check app is active (foreground).
     */
    private boolean isAppActive() {
        // The importance of this app's process, which also runs the monitoring service: the
        // running tasks can't tell, as newer Android versions report only this app's own tasks,
        // or none, whichever app is in front.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed object with the state of the calling process.
        ActivityManager.getMyMemoryState(processInfo);
        // Only IMPORTANCE_FOREGROUND counts; a process that is merely visible or running a
        // foreground service reports another importance and takes the background actions.
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

}
