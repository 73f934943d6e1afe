/*
 * Runs a Bluetooth LE beacon scan for a set of requested beacon IDs, parses each advertisement and
 * keeps matching beacons in a pool keyed by proximity UUID, reporting each match through the
 * callback. startScan adds an ID to the filter and starts the LE scan on first use; stopScan
 * removes it and, once the filter is empty, stops the scan, drops the pool and unregisters the
 * broadcast receiver. A one-second timer task and the Bluetooth-state and screen broadcasts post
 * message codes to one Handler on the caller's looper, where sweeping, auto-stop, error reporting
 * and scan restarts run, while parsing runs on the LE scan callback thread. After a beacon
 * carrying a service UUID is seen, and unless SdkConfig disables recovery, the scan is stopped and
 * restarted whenever matching callbacks stop for a configured timeout. The scan also ends itself
 * with a timeout error once the auto-stop deadline, pushed forward by every startScan, has passed.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

final class ScanWorker
{
	private static final boolean VERBOSE = false;
	private static final boolean DEBUG = false;
	/** Log output for tag. */
	private static final String LOG_TAG = "BeaconSdk";
	/**
	 * <p>Number of scan callbacks between checks of the auto-stop time (LESCAN_AUTOSTOP_TIMEOUT).</p>
	 */
	private static final int AUTOSTOP_CHECK_INTERVAL_COUNT = 64;
	/**
	 * Period in milliseconds of the timer that posts MSG_SWEEP; the first sweep also waits one
	 * full period after the timer starts.
	 */
	private static final long BEACON_SWEEP_INTERVAL = 1000L;
	
	/**
	 * <p>Timeout to stop the Bluetooth LE scan automatically.</p>
	 */
	private static final long LESCAN_AUTOSTOP_TIMEOUT = 30L * 60L * 1000L;

	/** Log output for method name. */
	private static final String LOG_NAME = ScanWorker.class.getSimpleName() + ".";

	// Handler message codes
	private static final int MSG_SWEEP = 1002;
	private static final int MSG_BLUETOOTH_DISABLED = 1004;
	private static final int MSG_SCREEN_ON = 1003;
	private static final int MSG_AUTOSTOP = 1005;
	/**
	 * Acted on only when the recovery branch in handleMessage is not taken.
	 */
	private static final int MSG_BLUETOOTH_ENABLED = 1006;

	
	/** <p> Determine whether to use re-start strategy for LeScan API. </p> */
	private static final boolean NOT_LESCAN_RECOVERY = SdkConfig.NOT_LESCAN_RECOVERY;
	/** <p> Whether a beacon carrying the service UUID has been found.</p> */
	private static boolean sServiceUuidFound = false;

	/** Message code (LeScan callback timeout) */
	private static final int MSG_LESCAN_RESTART = 1010;
	/** Message code (restart requested from sweep) */
	private static final int MSG_LESCAN_RESTART_IN_SWEEP = 1011;
	/** <p> Process during delay period after stopping the LeScan.</p> */
	private volatile boolean mInRestartDelay = false;
	

	private final Context mContext;
	private final BluetoothAdapterWrapper mWrapper;
	private final PowerManager mPowerManager;
	private final IScanCallback mCallback;
	/**
	 * Created on the given handler's looper; every MSG_ code and every delayed restart runnable
	 * runs there, so sweeps, auto-stop and broadcast handling are serialized on that one thread.
	 */
	private final Handler mHandler;

	/**
	 * Set only after startLeScan succeeds in startScanInternal and cleared in stopScanInternal;
	 * the scan callback checks it before parsing.
	 */
	private boolean mScanning;
	/**
	 * Non-null while the sweep timer runs; switchTimer creates it when the pool gains data and
	 * drops it when the pool empties, and stopScanInternal drops it too.
	 */
	private BeaconExpireTask mExpireTask;

	/**
	 * Parsed data is kept only if it matches one of these IDs, and scanning stops once the set
	 * becomes empty.
	 */
	private final ScanFilter mFilter = new ScanFilter();
	private final BeaconPool mBeaconPool = new BeaconPool();

	/**
	 * Registered only around an active scan, from startScanInternal until stopScanInternal or a
	 * failed start.
	 */
	private HandsetEventReceiver mHandsetEventReceiver;

	/**
	 * <p> Constructor ScanWorker class.</p>
	 * @param context		Context of application.
	 * @param callback		Interface instance to return the result of scanning.
	 * @param handler		Handler whose looper processes the scanner messages.
	 */
	ScanWorker(Context context, IScanCallback callback, Handler handler) {
		assert (context != null);
		mContext = context;
		// The wrapper constructor throws RuntimeException when the Bluetooth system service is
		// missing.
		mWrapper = new BluetoothAdapterWrapper(context);
		if (mWrapper == null) {
			throw new RuntimeException("BluetoothAdapter not available.");
		}
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mCallback = callback;
		// Only the looper of the passed handler is used; messages go to a new BeaconHandler on it.
		mHandler = new BeaconHandler(handler.getLooper());
	}

    private long mAutoStopTimeout = LESCAN_AUTOSTOP_TIMEOUT;
	/**
	 * Absolute deadline on the SdkConfig.elapsedRealtime clock, set by each startScan and checked
	 * by onLeScan and autostop().
	 */
	private long mAutoStopTime;
    /**
     * Countdown so the clock is read only once every AUTOSTOP_CHECK_INTERVAL_COUNT callbacks.
     */
    private int mCount = AUTOSTOP_CHECK_INTERVAL_COUNT;
    
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        	// Pre-decrement from 64 makes the 64th callback reach zero and check the deadline; if
        	// the deadline is still ahead the count is reset to 64.
        	if (0 >= --mCount) {
                if (mAutoStopTime < SdkConfig.elapsedRealtime()) {
                    if (DebugUtils.MINIMAL_LOG) {
                        Log.w(LOG_TAG, "Automatically stops LeScan for timeout.");
                    }
                	// The stop runs on the handler thread, not here; this callback skips parsing
                	// and mCount stays at zero or below, so every later callback repeats the check
                	// until the scan stops.
                	mHandler.sendEmptyMessage(MSG_AUTOSTOP);
                	return;
                }
        	    mCount = AUTOSTOP_CHECK_INTERVAL_COUNT;
        	}
            if (mScanning) {
                if(null != scanRecord){
                	// noCopy is true, so the platform's scanRecord array is used directly.
                	ScannedRecordInfo info = new ScannedRecordInfo(device, rssi, scanRecord, true);
                	parseScannedRecord(info);
                }
            }
        }
	};

	/**
	 * <p> Start listening to scan Beacon.</p>
	 * Starts scanning, if not already running, and adds the beacon ID to the filter.
	 * @param discoveryKey	Unique key representing target beacon data to collect.
	 * @return 
	 * <ul>
	 * <li><code><i>0</i>: </code>Success</li>
	 * <li><code><i>-1</i>: </code>Failed to start scanning</li>
	 * <li><code><i>-2</i>: </code>BT adapter not enabled</li>
	 * </ul>
	 */
	int startScan(BeaconId discoveryKey) {
        // Every call pushes the deadline out by the full timeout, so with the default 30 minutes
        // the scan ends 30 minutes after the latest startScan unless stopped earlier.
        mAutoStopTime = SdkConfig.elapsedRealtime() + mAutoStopTimeout;
        
		if (!mScanning) {
			if (!startScanInternal()) {
				// After a failed start the adapter state is read again to choose between the
				// Bluetooth-off and the generic error code.
				return (!mWrapper.isEnabled()) ? BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF : BeaconLocationManager.Error.ERROR_OTHER;
			}
		} else if (!NOT_LESCAN_RECOVERY && sServiceUuidFound) {
			// Already scanning in recovery mode: a new request triggers one stop and restart of
			// the LE scan, skipped if such a restart is already queued.
			if (!mHandler.hasMessages(MSG_LESCAN_RESTART_IN_SWEEP)) {
				mHandler.sendEmptyMessage(MSG_LESCAN_RESTART_IN_SWEEP);
			}
		}

		
		// Reached only when scanning is running; on a failed start the ID is never added.
		mFilter.add(discoveryKey);
		return 0;
	}

	/**
	 * <p>Removes the beacon ID from the filter and ends scanning when the filter becomes empty.</p>
	 * All cached beacon data is discarded when scanning ends.
	 * @param discoveryKey	The ID to specify the beacon data
	 * @return true - If scanning is still running<BR>false - If scanning has stopped
	 */
	boolean stopScan(BeaconId discoveryKey) {
		mFilter.remove(discoveryKey);
		
		if (mFilter.isEmpty()) {
			stopScanInternal();
		}
		// Stays true while other IDs remain in the filter.
		return mScanning;
	}

	/**
	 * Synchronized with stopScanInternal and leScanRestart so the scanning flag and the LE scan
	 * change together. The receiver is registered before the scan starts; if starting fails or
	 * throws, mScanning stays false and the finally block unregisters the receiver again.
	 */
	private synchronized boolean startScanInternal() {
		if (!mScanning) {
			if (!mWrapper.isEnabled()) {
				if(DebugUtils.ERROR_LOG){Log.w(LOG_TAG, "startLeScan - BT device not enabled.");}
				return false;
			}
			try {
				startHandsetEventReceiver();

				// Replaces any pending auto-stop with one after the full timeout; autostop() then
				// compares against mAutoStopTime and reschedules for the remainder if startScan
				// has moved the deadline.
				mHandler.removeMessages(MSG_AUTOSTOP);
				mHandler.sendEmptyMessageDelayed(MSG_AUTOSTOP, mAutoStopTimeout);
                if (!mWrapper.startLeScan(mLeScanCallback)) {
                    if(DebugUtils.ERROR_LOG){Log.w(LOG_TAG, "startScanInternal - failed.");}
                    return false;
                }
				mScanning = true;
				
				// A start during a recovery restart delay cancels that delay; the pending runnable
				// then sees mInRestartDelay false and does nothing.
				if (!NOT_LESCAN_RECOVERY && sServiceUuidFound) {
					if (mInRestartDelay) {
						mInRestartDelay = false;
						mHandler.removeMessages(MSG_LESCAN_RESTART);
					}
				}
				
			} catch (Exception e) {
				if(DebugUtils.ERROR_LOG){Log.e(LOG_TAG, "startScanInternal - caught " + e, e);}
			} finally {
				if (!mScanning) {
					stopHandsetEventReceiver();
				}
			}
		}
		return mScanning;
	}

	private synchronized void stopScanInternal() {
		if (mScanning) {
			try {
                mWrapper.stopLeScan(mLeScanCallback);
				mScanning = false;
				// A stopped scan has no deadline left, so no queued auto-stop may report a timeout.
				mHandler.removeMessages(MSG_AUTOSTOP);
				// sServiceUuidFound is static, so clearing it here resets recovery mode for every
				// instance.
				sServiceUuidFound = false;

		        // Stopping the timer and clearing the pool means the next scan begins with no
		        // cached beacons.
		        if (mExpireTask != null) {
		            mExpireTask.stop();
		            mExpireTask = null;
		        }
		        mBeaconPool.clear();
			} catch (Exception e) {
				if(DebugUtils.ERROR_LOG){Log.e(LOG_TAG, "stopScanInternal - caught " + e, e);}
			} finally {
				// Runs even if stopping the LE scan threw, so the receiver never outlives this
				// call.
				stopHandsetEventReceiver();
			}
		}
	}

	private void startHandsetEventReceiver() {
		// Unregisters any earlier receiver first so at most one instance is registered at a time.
		if (mHandsetEventReceiver != null) {
			stopHandsetEventReceiver();
		}
		try {
			mHandsetEventReceiver = new HandsetEventReceiver();
			// Use application context
			mContext.getApplicationContext().registerReceiver(mHandsetEventReceiver, mHandsetEventReceiver.getIntentFilter());
		} catch (Exception e) {
			if(DebugUtils.ERROR_LOG){Log.e(LOG_TAG, "startHandsetEventReceiver(): " + e, e);}
		}
	}

	private void stopHandsetEventReceiver() {
		if (mHandsetEventReceiver != null) {
			try {
				mContext.getApplicationContext().unregisterReceiver(mHandsetEventReceiver);
			} catch (Exception e) {
				if(DebugUtils.ERROR_LOG){Log.e(LOG_TAG, LOG_NAME + "stopHandsetEventReceiver(): " + e, e);}
			} finally {
				// Cleared even when unregistering throws, so a failed unregister is not retried.
				mHandsetEventReceiver = null;
			}
		}
	}

	/**
	 * Runs on the LE scan callback thread, so the pool and the handler are its only links to the
	 * handler thread.
	 */
	private void parseScannedRecord(ScannedRecordInfo info) {
		if (mScanning) {
			final BluetoothDevice device = info.device;
			final int rssi = info.rssi;
			final byte[] scanRecord = info.scanRecord;
	
			ParsedBeaconData data = ParsedBeaconData.parse(device, rssi, scanRecord);
			// Records that fail to parse, or match no requested ID, are dropped without touching
			// the pool, the watchdog or the timer.
			if (data != null && mFilter.matches(data)) {
				// Check service UUID
				if (data.hasServiceUuid()) {
					// Once set it stays true until stopScanInternal, switching every instance into
					// recovery mode.
					sServiceUuidFound = true;
				}
				
				if (!NOT_LESCAN_RECOVERY && sServiceUuidFound) {
					// Each matching callback pushes the watchdog forward, so MSG_LESCAN_RESTART
					// fires only after a full callback timeout with no matching beacon.
					mHandler.removeMessages(MSG_LESCAN_RESTART);
					mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART, SdkConfig.getLeScanCallbackTimeout(sServiceUuidFound));
				}
				
				mBeaconPool.add(data);
				if (mCallback != null) {
					mCallback.update(data);
				}
				// Starts the sweep timer when the first beacon enters the pool.
				switchTimer();
			}
		}
	}
	
	
	/**
	 * Does nothing unless scanning and not already in a restart delay. Stops the LE scan, then
	 * starts it again after SdkConfig's restart delay, or at once when that delay is negative, and
	 * re-arms MSG_LESCAN_RESTART so continued silence keeps triggering restarts; mInRestartDelay
	 * blocks overlapping restarts while the delayed start is pending.
	 */
	private void leScanRestart() {
		long scanTimeout;
		synchronized (ScanWorker.this) {
			if (mScanning && mWrapper != null) {
				if (!mInRestartDelay) {
					mInRestartDelay = true;
					mHandler.removeMessages(MSG_LESCAN_RESTART);
					mWrapper.stopLeScan(mLeScanCallback);
					scanTimeout = SdkConfig.getLeScanCallbackTimeout(sServiceUuidFound);
					final long restartDelay = SdkConfig.getLeScanRestartDelay(sServiceUuidFound);
					// A delay of zero still goes through postDelayed, so the restart runs on a
					// later handler pass; only negative values restart inline.
					if (0 <= restartDelay) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								synchronized (ScanWorker.this) {
									// Checked again because startScanInternal may have cleared the
									// flag, and stopScanInternal cleared mScanning, during the
									// delay.
									if (mInRestartDelay) {
										// Re-start LeScan
										mInRestartDelay = false;
										if (mScanning && mWrapper != null) {
											mWrapper.startLeScan(mLeScanCallback);
											// scanTimeout was taken when leScanRestart ran, not
											// when this runnable runs.
											mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART, scanTimeout);
										}
									}
								}
							}
						}, restartDelay);
					} else {
						// Re-start LeScan
						mInRestartDelay = false;
						mWrapper.startLeScan(mLeScanCallback);
						mHandler.sendEmptyMessageDelayed(MSG_LESCAN_RESTART, scanTimeout);
					}
				}
			}
		}
	}
	
	private void switchTimer() {
		if (!mBeaconPool.isEmpty()) {
			if (mExpireTask == null) {
				mExpireTask = new BeaconExpireTask();
				mExpireTask.start();
			}
		} else {
			if (mExpireTask != null) {
				mExpireTask.stop();
				mExpireTask = null;
			}
		}
	}

	boolean hasBeacon(BeaconId discoveryKey) {
		return mBeaconPool.hasBeacon(discoveryKey);
	}

	ArrayList<Beacon> getBeacons(BeaconId discoveryKey) {
		return mBeaconPool.getBeacons(discoveryKey);
	}

	/**
	 * Maps proximity UUID to the beacons seen with it; methods synchronize on the pool because add
	 * runs on the scan callback thread while sweep runs on the handler thread.
	 */
	private class BeaconPool extends HashMap<UUID, ArrayList<ParsedBeaconData>> {
		synchronized void add(ParsedBeaconData data) {
			final UUID key = data.mProximityUuid;
			ArrayList<ParsedBeaconData> pool = get(key);
			if (pool == null) {
				pool = new ArrayList<ParsedBeaconData>();
				pool.add(data);
				put(key, pool);
			} else {
				// indexOf uses ParsedBeaconData.equals, so an equal entry is updated in place
				// instead of being added twice.
				int idx = pool.indexOf(data);
				if (idx < 0) {
					pool.add(data); // Add data
				} else {
					ParsedBeaconData existing = pool.get(idx);
					existing.update(data); // update existing entry
				}
			}
		}

		/**
		 * Drops beacons unseen for longer than the expiry time, clears proximity history for those
		 * older than the proximity timeout, and removes UUIDs left empty. In recovery mode it also
		 * requests at most one scan restart when the scan has run at least timeoutInSweep and some
		 * beacon is older than that.
		 */
		synchronized void sweep(long time) {
			ArrayList<UUID> removeKeys = null;
			boolean serviceRestartCalled = false;
			long timeoutInSweep;
			if (!NOT_LESCAN_RECOVERY && sServiceUuidFound && mScanning && mWrapper != null) {
				timeoutInSweep = SdkConfig.getLeScanCallbackTimeoutInSweep(sServiceUuidFound);
				// -1 turns the check off; with a sweep timeout of 5000 ms and a scan started 3000
				// ms ago, 5000 > 3000 and nothing is requested yet. A scan never started reports
				// -1, which also turns it off.
				if (timeoutInSweep > mWrapper.getElapsedFromLastLeScan()) {
					timeoutInSweep = -1L;
				}
			} else {
				timeoutInSweep = -1L;
			}
			Set<UUID> keys = keySet();
			for (UUID key : keys) {
				ArrayList<ParsedBeaconData> pool = get(key);
				if (pool != null) {
					for (Iterator<ParsedBeaconData> iterator = pool.iterator(); iterator.hasNext();) {
						ParsedBeaconData beacon = iterator.next();
						long elapsed = time - beacon.getScanTime();
						// Expiry is tested first; with an expiry of 10000 ms and a proximity
						// timeout of 3000 ms, a beacon aged 4000 ms has its history cleared and
						// one aged 11000 ms is removed.
						if (SdkConfig.BEACON_EXPIRED_TIME(sServiceUuidFound) < elapsed) {
							iterator.remove(); // Remove beacon
						} else if (SdkConfig.BEACON_PROXIMITY_TIMEOUT(sServiceUuidFound) < elapsed) {
							beacon.clearHistory(); // Clear history for proximity estimation
						}
						// Request a LeScan restart when no callback arrived within the sweep timeout
						if (!NOT_LESCAN_RECOVERY && sServiceUuidFound) {
							// serviceRestartCalled limits the request to one per sweep.
							if (!serviceRestartCalled && 0 <= timeoutInSweep && timeoutInSweep < elapsed) {
								if (!mHandler.hasMessages(MSG_LESCAN_RESTART_IN_SWEEP)) {
									serviceRestartCalled = true;
									mHandler.sendEmptyMessage(MSG_LESCAN_RESTART_IN_SWEEP);
								}
							}
						}
					}
					// Empty keys are collected and removed after the loop, since removing from the
					// map while iterating its key set throws ConcurrentModificationException.
					if (pool.isEmpty()) { // If sweep out all data.
						if (removeKeys == null) {
							removeKeys = new ArrayList<UUID>();
						}
						removeKeys.add(key);
					}
				}
			}
			if (removeKeys != null) {
				for (UUID key : removeKeys) {
					remove(key); // Remove empty beacon pool
				}
			}
		}

		synchronized boolean hasBeacon(BeaconId discoveryKey) {
			boolean result = false;
			// A null key asks whether any beacon at all is pooled.
			if (discoveryKey == null) {
				// Which means simple discover.
				result = !isEmpty();
			} else {
				ArrayList<ParsedBeaconData> pool = get(discoveryKey.mProximityUuid);
				if (pool != null) {
					for (ParsedBeaconData beaconData : pool) {
						if (discoveryKey.covers(beaconData)) {
							result = true;
							break;
						}
					}
				}
			}
			return result;
		}

		/**
		 * Returns new Beacon objects for covered entries; unlike hasBeacon, a null key gives an
		 * empty list.
		 */
		synchronized ArrayList<Beacon> getBeacons(BeaconId discoveryKey) {
			ArrayList<Beacon> ret = new ArrayList<Beacon>();
			if (null != discoveryKey) {
				ArrayList<ParsedBeaconData> pool = get(discoveryKey.mProximityUuid);
				if (pool != null) {
					for (ParsedBeaconData data : pool) {
						if (discoveryKey.covers(data)) {
							ret.add(new Beacon(data));
						}
					}
				}
			}
			return ret;
		}
	}

	private class BeaconHandler extends Handler {
		/**
		 * <p> Constructor BeaconHandler class.</p>
		 * <p> Runs on the given looper.</p>
		 */
		public BeaconHandler(Looper looper) {
			super(looper);
		}

		/*
		 * Dispatch message reception
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == MSG_SWEEP) {
					sweepBeacons();
				} else if (msg.what == MSG_BLUETOOTH_DISABLED) {
					bluetoothDisabled();
				} else if (msg.what == MSG_SCREEN_ON) {
					screenTurnedOn();
				} else if (msg.what == MSG_AUTOSTOP) {
					autostop();
				} else if(!NOT_LESCAN_RECOVERY && sServiceUuidFound){
					switch (msg.what) {
						case MSG_LESCAN_RESTART_IN_SWEEP:
							removeMessages(MSG_LESCAN_RESTART);
							// Falls through
						case MSG_LESCAN_RESTART:
							leScanRestart();
							break;
						default:
							break;
					}
				} else if(msg.what == MSG_BLUETOOTH_ENABLED){
				    leScanRestart();
				}
			} catch (Exception e) {
				if(DebugUtils.ERROR_LOG){Log.e(LOG_TAG, "handler caught " + e, e);}
			}
		}

		/**
		 * Re-checks the deadline because startScan may have moved it; with 120000 ms still left,
		 * MSG_AUTOSTOP is simply rescheduled 120000 ms ahead.
		 */
		private void autostop() {
			long dt = mAutoStopTime - SdkConfig.elapsedRealtime();
			if (dt <= 0L) {
                if(DebugUtils.ERROR_LOG){
                    Log.w(LOG_TAG, "Automatically stops LeScan for timeout.");
                }
				if (mCallback != null) {
					mCallback.notifyError(null, BeaconLocationManager.Error.ERROR_TIMEOUT);
				}
				stopScanInternal();
			} else {
				sendEmptyMessageDelayed(MSG_AUTOSTOP, dt);
			}
		}

		/**
		 * Runs on the handler thread once per timer tick; the callback's sweep is notified after
		 * expired beacons have been removed.
		 */
		private void sweepBeacons() {
			final long currentTime = SdkConfig.elapsedRealtime();
			mBeaconPool.sweep(currentTime);
			if (mCallback != null) {
				mCallback.sweep();
			}

			// Terminate sweep timer if no beacon left in pool.
			if (mBeaconPool.isEmpty()) {
				// Stops the timer once the sweep has emptied the pool; the next matching beacon
				// starts a new one.
				switchTimer();
			}
		}

		private void bluetoothDisabled() {
			// Ignored when not scanning, so a disabled adapter is reported only once per scan.
			if (mScanning) {
				if (mCallback != null) {
					mCallback.notifyError(null, BeaconLocationManager.Error.ERROR_BLUETOOTH_OFF);
				}
				stopScanInternal();
			}
		}

		private void screenTurnedOn() {
			// Rechecks the screen when the message is handled, since it may have turned off after
			// the broadcast was queued.
			if (mPowerManager.isScreenOn()
					&& mScanning
					&& mCallback != null) {
				mCallback.notifyOnDisplay();
			}
		}
	}

	private class HandsetEventReceiver extends BroadcastReceiver {
		public IntentFilter getIntentFilter() {
			IntentFilter ret = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			ret.addAction(Intent.ACTION_SCREEN_ON);
			ret.addAction(Intent.ACTION_SCREEN_OFF);
			return ret;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// The ERROR default means an intent lacking the extra matches neither branch.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_ON) {
			        mHandler.sendEmptyMessage(MSG_BLUETOOTH_ENABLED);
				} else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
					// TURNING_OFF also counts, so scanning stops before the adapter has finished
					// turning off.
					mHandler.sendEmptyMessage(MSG_BLUETOOTH_DISABLED);
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mHandler.sendEmptyMessage(MSG_SCREEN_ON);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			}
		}
	}

	/**
	 * Owns its own Timer; the daemon timer thread only posts MSG_SWEEP, so the sweep itself runs
	 * on the handler thread.
	 */
	private class BeaconExpireTask extends TimerTask {
		private Timer mTimer;

		public void start() {
			mTimer = new Timer("BeaconExpiredTimer" + hashCode(), true);
			mTimer.scheduleAtFixedRate(this, BEACON_SWEEP_INTERVAL, BEACON_SWEEP_INTERVAL);
		}
		
		public void stop() {
			if (mTimer != null) {
				// A cancelled TimerTask cannot be scheduled again, which is why switchTimer
				// creates a new task each time.
				mTimer.cancel();
			}
			mTimer = null;
		}

		@Override
		public void run() {
			mHandler.sendEmptyMessage(MSG_SWEEP);
		}
	}

	/*
	 * Data holder for a scanned record.
	 */
	private class ScannedRecordInfo {
		BluetoothDevice device;
		int rssi;
		byte[] scanRecord;

		/**
		 * With noCopy false the record is copied into a new array of the same length.
		 */
		ScannedRecordInfo(BluetoothDevice device, int rssi, byte[] scanRecord, 
				boolean noCopy) {
			this.device = device;
			this.rssi = rssi;
			if (noCopy) {
				this.scanRecord = scanRecord;
			} else {
				this.scanRecord = new byte[scanRecord.length];
				System.arraycopy(scanRecord, 0, this.scanRecord, 0, scanRecord.length);
			}
		}
	}

	private class BluetoothAdapterWrapper {
	    /**
	     * When true and a mock adapter is available, every adapter call goes to the mock instead.
	     */
	    private final boolean mUseMock = DebugUtils.isUseMock();
		private final BluetoothAdapter mAdapter;

		/**
		 * Stays -1 until the first startLeScan, which getElapsedFromLastLeScan reports as -1.
		 */
		private volatile long mLastStartLeScanTime = -1;

		BluetoothAdapterWrapper(Context context) {
		    if (mUseMock &&  DebugUtils.MINIMAL_LOG) {
	            Log.i(LOG_TAG, LOG_NAME + "::::: USE_MOCK :::::");
		    }
			BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager == null) {
				throw new RuntimeException("Bluetooth not available.");
			}
            mAdapter = manager.getAdapter();
		}

		public boolean isEnabled() {
            if(mUseMock){
                IMockBluetoothAdapter mockAdapter = DebugUtils.getMockBluetoothAdapter();
                if(null != mockAdapter){
                    return mockAdapter.isEnabled();
                }
            }
			return mAdapter.isEnabled();
		}

		public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
		    // Recorded before the start call, so a failed start still counts as the latest start.
		    mLastStartLeScanTime = SdkConfig.elapsedRealtime();
            if(mUseMock){
                IMockBluetoothAdapter mockAdapter = DebugUtils.getMockBluetoothAdapter();
                if(null != mockAdapter){
                    return mockAdapter.startLeScan(callback);
                }
            }
			return mAdapter.startLeScan(callback);
		}

		public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
            if(mUseMock){
                IMockBluetoothAdapter mockAdapter = DebugUtils.getMockBluetoothAdapter();
                if(null != mockAdapter){
                    mockAdapter.stopLeScan(callback);
                    return;
                }
            }
			mAdapter.stopLeScan(callback);
			
		}
		
		public long getElapsedFromLastLeScan() {
		    if(mLastStartLeScanTime < 0){
		        return -1;
		    }
            return SdkConfig.elapsedRealtime() - mLastStartLeScanTime;
		}
	}
}
