/*
 * Bound service that owns one BeaconWatcher and the list of regions that clients asked to monitor,
 * exposed through the IBeaconMonitoringService binder. onCreate runs before any bind is served, so
 * the stub methods can use both fields directly. Regions are only appended, never removed:
 * stopMonitoringAll stops each one but keeps the list, so restartMonitoringAll can start the same
 * set again.
 */
package com.rentarex.ideye.beacon.watcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.selnerex.android.ble.beacon.BeaconRegion;

import plugin.utils.Logger;

public class BeaconMonitoringService extends Service {

    private static final String TAG = "[iDeye] BeaconMonitoringService";

    private BeaconWatcher mWatcher;
    private List<BeaconRegion> mRegions;

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    private IBeaconMonitoringService.Stub mStub = new IBeaconMonitoringService.Stub() {

        @Override
        public void startMonitoringRegion(String uuid, int major, int minor) throws RemoteException {
            BeaconRegion region = BeaconWatcher.getBeaconRegion(uuid, major, minor);
            // A repeated request is appended again, so the list can hold the same region twice.
            mRegions.add(region);
            mWatcher.startMonitoring(region);
        }

        @Override
        public void stopMonitoringAll() throws RemoteException {
            for (BeaconRegion region : mRegions) {
                mWatcher.stopMonitoring(region);
            }
        }

        @Override
        public void restartMonitoringAll() throws RemoteException {
            for (BeaconRegion region : mRegions) {
                mWatcher.startMonitoring(region);
            }
        }
    };

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        super.onCreate();
        mWatcher = new BeaconWatcher(this);
        mRegions = new ArrayList<BeaconRegion>();
    }

}
