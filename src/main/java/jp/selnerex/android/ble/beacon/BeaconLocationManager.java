/*
 * Lets an app watch beacon regions for enter, exit and state events, and range the beacons near a
 * region, with all of its managers sharing one static Agent. Each public manager call clones its
 * region and hands it to the Agent. The Agent's synchronized methods update its pools of
 * monitored, ranged and requested-state entries, then post messages to an AgentHandler on its own
 * looper thread. The handler starts and stops ScanWorker scans, turns scan results and periodic
 * sweeps into state changes, and fans callbacks out to the listeners of registered managers.
 * Managers are held through weak references whose reference queues are drained when a manager is
 * finalized.
 */
package jp.selnerex.android.ble.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.selnerex.android.ble.beacon.BeaconRegion.RegionState;

/**
 * Public facade over the shared Agent. Monitored regions are global: every manager sees the same
 * set, and each one with a listener gets every monitoring callback. Ranged regions are kept apart
 * per manager, and results go only to the manager that asked for them.
 */
public final class BeaconLocationManager {
  private static final String sLOG_NAME = BeaconLocationManager.class.getSimpleName() + ".-.";
  private static final boolean DEBUG = false;
  private static final boolean VERBOSE = false;

  private static final String LOG_TAG = "BeaconSdk";
  private final String LOG_NAME;

  /**
   * Serves two roles: it is the starting expiry window of a new MonitorInfo, and it is the delay
   * before REQ_CHECK_STATE decides that a region with no beacon sighting is Outside.
   */
  private final static long REGION_REQUEST_STATE_TIMEOUT = 3000L; // [ms]
  /**
   * Each beacon sighting or sweep that still sees a beacon pushes a monitored region's expiry to
   * at least this many milliseconds after that moment. Once the expiry passes with no beacon, the
   * region turns Outside.
   */
  private final static long MONITORING_EXPIRATION_TIMEOUT = 10000L; // [ms]

  /**
   * Counter behind each manager's mId, used only to tell instances apart in log names.
   */
  private static int sId = 0;
  private final int mId;

  /**
   * Read on the handler thread whenever a callback goes out, so a listener swapped by setListener
   * takes effect from the next dispatch.
   */
  private BeaconLocationListener mListener;

  private final String mString;

  /**
   * The process-wide Agent from getAgent. finalize sets it to null after asking the Agent to
   * sweep.
   */
  private Agent mAgent;

  /**
   * The error class.
   */
  public static class Error {
    /**
     * Negative codes passed to the failedMonitoring and failedRanging callbacks. ScanWorker may
     * also report other nonzero codes, and these pass through Error unchanged.
     */
    public static final int ERROR_BLUETOOTH_OFF = -2;
    public static final int ERROR_TIMEOUT = -3;
    public static final int ERROR_OTHER = -1;

    private final int mCode;

    Error(int errorId) {
      mCode = errorId;
    }

    /**
     * Returns the error code.
     * @return The error code.
     */
    public int getErrorCode() {
      return mCode;
    }
  }

  public static class Config {
    Config() {
      // Do nothing.
    }

    /**
     * Switches the minimal logging in DebugUtils, which is process-wide, not per manager.
     */
    public static void setLogEnabled(boolean enabled) {
      DebugUtils.setEnabledMinimalLog(enabled);
    }
  }

  /**
   * The constructor.
   *
   * @param context the context.
   */
  public BeaconLocationManager(Context context) {
    // Pre-increments, so the first manager gets id 1.
    mId = ++sId;

    LOG_NAME = BeaconLocationManager.class.getSimpleName() + "." + mId + ".";
    mString = super.toString() + "[" + mId + "]";

    // Fails fast, so an Agent and its looper thread are never created on a device without the BLE
    // feature.
    if (!isBluetoothLeAvailable(context)) {
      throw new RuntimeException("Bluetooth LE not available");
    }

    // Only the context from the first manager ever reaches the Agent, because getAgent ignores its
    // argument once sAgent exists.
    Context appContext = context.getApplicationContext();
    mAgent = getAgent(appContext);
  }

  @Override
  public String toString() {
    return super.toString();
  }

  /**
   * Checks only that the system declares the FEATURE_BLUETOOTH_LE feature. It does not check
   * whether Bluetooth is switched on.
   */
  private static boolean isBluetoothLeAvailable(Context context) {
    return context.getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_BLUETOOTH_LE);
  }

  /**
   * Checks a device supports region monitoring.
   *
   * @param context The context.
   * @return true if the device supports region monitoring.
   */
  public static boolean isRegionMonitoringAvailable(Context context) {
    // Same check as ranging. Both kinds of feature rest only on BLE hardware being present.
    return isBluetoothLeAvailable(context);
  }

  /**
   * Checks a device supports region ranging.
   *
   * @param context The context.
   * @return true if the device supports region ranging.
   */
  public static boolean isRangingAvailable(Context context) {
    return isBluetoothLeAvailable(context);
  }

  /**
   * Sets the listener for the manager.
   *
   * @param listener The listener for the manager. If null, it will stop notifying the listener.
   */
  public void setListener(BeaconLocationListener listener) {
    // A non-null listener registers this manager for monitoring callbacks and null unregisters it,
    // by a message handled later on the Agent thread. Removing the last registered manager stops
    // monitoring of every region.
    mListener = listener;

    // Set listener value
    mAgent.setListeningManagers(this, listener != null);
  }

  /**
   * Registers a region to get enter and exit events.
   *
   * @param region The region to be monitored.
   */
  public void startMonitoringForRegion(BeaconRegion region) {
    // Clones so that later changes the caller makes to its region do not touch the copy the Agent
    // keeps and compares against.
    BeaconRegion r = (BeaconRegion) region.clone();
    mAgent.startMonitor(r);
  }

  /**
   * Unregisters a region to stop monitoring.
   *
   * @param region The region to stop being monitored.
   */
  public void stopMonitoringForRegion(BeaconRegion region) {
    // Not cloned: only the region's identifier is used to find and remove the stored entry.
    mAgent.stopMonitor(region);
  }

  /**
   * Starts to get distances from the region of near beacons.
   *
   * @param region The region to be ranged.
   */
  public void startRangingBeaconsInRegion(BeaconRegion region) {
    BeaconRegion r = (BeaconRegion) region.clone();
    // Passes this manager so the ranged entry is stored under it and its results reach only this
    // manager's listener.
    mAgent.startRange(this, r);
  }

  /**
   * Stops to get distances from the region of near beacons.
   *
   * @param region The region to stop being ranged.
   */
  public void stopRangingBeaconsInRegion(BeaconRegion region) {
    // Looks up this manager's entry by region identifier. A region that was never ranged, or was
    // already removed, is ignored.
    mAgent.stopRange(this, region);
  }

  /**
   * Requests a state for the region with notifyDeterminedStateForRegion callback.
   *
   * @param region The region to be requested its state.
   */
  public void requestStateForRegion(BeaconRegion region) {
    // The answer comes from notifyDeterminedRegionState, which goes to every registered manager,
    // not only this one. A request equal to one still pending is dropped without a callback of its
    // own.
    mAgent.requestState(this, (BeaconRegion) region.clone());
  }

  /**
   * Returns monitored regions.
   *
   * @return The monitored regions or an empty set.
   */
  public Set<BeaconRegion> getMonitoredRegions() {
    // The same set for every manager, because monitoring is shared across the Agent.
    return mAgent.getMonitoredRegions();
  }

  /**
   * Returns ranged regions.
   *
   * @return The ranged regions or an empty set.
   */
  public Set<BeaconRegion> getRangedRegions() {
    // Only the regions this manager is ranging, as clones, or an empty set.
    return mAgent.getRangedRegions(this);
  }

  /**
   * Reads the listener once into a local so a concurrent setListener(null) cannot null it between
   * the check and the call. Listener exceptions are logged and swallowed.
   */
  private void failedRanging(BeaconRegion region, Error err) {
    BeaconLocationListener lsn = mListener;
    if (lsn != null) {
      try {
        lsn.failedRangingBeaconsInRegion(this, region, err);
      } catch (Exception e) {
        if (DebugUtils.ERROR_LOG) {
          Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
        }
      }
    }
  }

  /**
   * Returns false when the listener threw, so an exception never escapes into the sweep loop of
   * the handler.
   */
  private boolean notifyRangeBeaconsInRegion(BeaconLocationListener lsn, ArrayList<Beacon> beacons,
      BeaconRegion region) {
    boolean result;
    try {
      lsn.notifyRangeBeaconsInRegion(this, beacons, region);
      result = true;
    } catch (Exception e) {
      if (DebugUtils.ERROR_LOG) {
        Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
      }
      result = false;
    }
    return result;
  }

  /**
   * Drops the listener and posts REQ_MGR_SWEEP. The handler then drains any weak references the
   * collector has queued, which stops their ranging and unregisters them from monitoring.
   */
  @Override
  protected void finalize() throws Throwable {
    mListener = null;
    if (mAgent != null) {
      mAgent.sweepManager();
      mAgent = null;
    }
    super.finalize();
  }

  //***********************************************************************************************
  // for Agent
  //***********************************************************************************************

  private static synchronized Agent getAgent(Context context) {
    // Lazily creates the single Agent. The static lock makes managers built at the same time on
    // different threads share one instance.
    if (sAgent == null) {
      sAgent = new Agent(context);
    }
    return sAgent;
  }

  // Shared agent, created in getAgent.
  private static Agent sAgent;

  /**
   * Owns all scanning state. Callers reach it through synchronized methods that edit the pools and
   * post messages, while scans and callbacks run in AgentHandler on its looper. Each pool also
   * locks itself, so the handler can read it without holding the Agent lock.
   */
  private static final class Agent {
    private static final String LOG_NAME = Agent.class.getSimpleName() + ".";

    /**
     * How long the constructor waits for the new LooperThread to publish its looper before falling
     * back to the main looper.
     */
    private static final long TIMEOUT_CREATE_HANDLER = 500L; // [msec]

    /**
     * Message codes dispatched by AgentHandler.handleMessage. REQ codes come from Agent methods
     * and the handler's own timers; RES codes come from scan callbacks and from sweeps that
     * reschedule themselves.
     */
    private static final int REQ_START_MON = 1;
    private static final int REQ_STOP_MON = 3;
    private static final int REQ_START_RNG = 4;
    private static final int REQ_STOP_RNG = 5;
    private static final int REQ_GET_STATE = 6;
    private static final int REQ_CHECK_STATE = 7;
    private static final int RES_UPDATE = 9;
    private static final int RES_SWEEP = 10;
    private static final int RES_ON_DISPLAY = 13;
    private static final int RES_ERROR = 14;

    /**
     * Manager registration codes. They are sent as messages so the list of listening managers is
     * changed only on the handler thread.
     */
    private static final int REQ_MGR_ADD = 15;
    private static final int REQ_MGR_REMOVE = 16;
    private static final int REQ_MGR_SWEEP = 17;

    /**
     * Managers whose listener is non-null. Every monitoring and state callback goes to each live
     * one, so monitoring is shared rather than owned by any manager.
     */
    private final ListeningManagerList mMonitoringMgrs = new ListeningManagerList(1);
    /**
     * Monitored regions keyed by region identifier, shared by all managers.
     */
    private final MonitorInfoPool mMonitorInfos = new MonitorInfoPool();
    /**
     * Pending requestStateForRegion queries. Each is removed once a beacon answers it or its check
     * times out.
     */
    private final ReqStateInfoPool mReqStateInfos = new ReqStateInfoPool();
    /**
     * Ranged regions keyed first by owning manager reference and then by region identifier.
     */
    private final RangeInfoPool mRangeInfos = new RangeInfoPool();

    private final AgentHandler mHandler;
    private final ScanWorker mWorker;

    Agent(Context context) {
      // Scans and callbacks run on a dedicated thread when it starts within 500 ms. Otherwise they
      // run on the main looper, which listeners then share with the UI.
      Looper looper = LooperThread.createLooper(TIMEOUT_CREATE_HANDLER);
      if (looper == null) {
        looper = Looper.getMainLooper();
      }
      mHandler = new AgentHandler(looper);
      mWorker = new ScanWorker(context, new BeaconScanCallback(), mHandler);
    }

    /**
     * Tells stopScan whether any monitored, pending-state or ranged entry still equals this
     * BeaconId under BeaconId equality. Each pool is checked under its own lock, and ranged
     * entries are searched across every manager's map.
     */
    private boolean isFilterConditionAlive(BeaconId beaconId) {
      synchronized (mMonitorInfos) {
        if(mMonitorInfos.containsValue(beaconId)) {
          return true;
        }
      }
      synchronized (mReqStateInfos) {
        if(mReqStateInfos.contains(beaconId)) {
          return true;
        }
      }
      synchronized (mRangeInfos) {
        for(RangeInfoPoolInternal map: mRangeInfos.values()) {
          if(map.containsValue(beaconId)) {
            return true;
          }
        }
      }
      return false;
    }

    // *********************************************************************************************
    // for Handler (BeaconScanner configuration)
    // *********************************************************************************************

    private class AgentHandler extends Handler {
      /**
       * Runs every request on the Agent's looper in the order posted, so start, stop and check
       * messages for one region are handled in sequence.
       */
      AgentHandler(Looper looper) {
        super(looper);
      }

      /**
       * Sends the error code as arg1 and the region as obj, which is the layout the RES_ERROR case
       * reads back.
       */
      void postResponse(int resId, BeaconRegion region, int errorId) {
        Message msg = obtainMessage(resId, errorId, 0, region);
        sendMessage(msg);
      }

      /**
       * Casts msg.obj according to msg.what, so each sender must pass the matching type, for
       * example a MonitorInfo for REQ_START_MON and a RangeInfo for REQ_START_RNG.
       */
      @Override public void handleMessage(Message msg) {
        switch (msg.what) {
        case REQ_START_MON:
          startMonitorOnHandler((MonitorInfo) msg.obj);
          break;

        case REQ_STOP_MON:
          stopScan((BeaconId) msg.obj);
          break;

        case REQ_START_RNG:
          startRangeOnHandler((RangeInfo) msg.obj);
          break;

        case REQ_STOP_RNG:
          stopScan((BeaconId) msg.obj);
          break;

        case REQ_GET_STATE:
          reqStateOnHandler((BeaconRegion) msg.obj);
          break;

        case REQ_CHECK_STATE:
          checkStateOnHandler((MonitorInfo) msg.obj);
          break;

        case RES_UPDATE:
          updateBeaconDataOnHandler((ParsedBeaconData) msg.obj);
          break;

        // Both a timed sweep and the display notification re-evaluate expiries and push ranging
        // results at once.
        case RES_SWEEP:
        case RES_ON_DISPLAY:
          sweepOnHandler();
          break;

        case RES_ERROR:
          BeaconRegion region = (BeaconRegion) msg.obj;
          int errorId = msg.arg1;
          notifyErrorOnHandler(region, errorId);
          break;

        case REQ_MGR_ADD: {
          BeaconLocationManager mgr = (BeaconLocationManager) msg.obj;
          addListeningManager(mgr);
        } break;

        case REQ_MGR_REMOVE: {
          BeaconLocationManager mgr = (BeaconLocationManager) msg.obj;
          removeListeningManager(mgr);
        } break;

        case REQ_MGR_SWEEP: {
          sweepManagerOnHandler();
        } break;

        default:
          break;
        }
      }

      /**
       * Ranging queue entries belong to RangeInfo references and monitoring queue entries belong
       * to ListeningManagerList references, so each queue is drained into its own cleanup. poll
       * returns null once the queue is empty, which ends each loop.
       */
      private void sweepManagerOnHandler() {
        for (ManagerRef mgrRef = (ManagerRef)mRangeInfos.mRemovedMgrsRan.poll();
            mgrRef != null;
            mgrRef = (ManagerRef)mRangeInfos.mRemovedMgrsRan.poll()) {
          stopRangingAll(mgrRef);
        }
        for (ManagerRef mgrRef = (ManagerRef)mMonitoringMgrs.mRemovedMgrsMon.poll();
            mgrRef != null;
            mgrRef = (ManagerRef)mMonitoringMgrs.mRemovedMgrsMon.poll()) {
          removeListeningManager(mgrRef);
        }
      }

      /**
       * The region argument is only logged. Any error stops and fails every monitored region and
       * every ranged region of every live manager, not just the one named.
       */
      private void notifyErrorOnHandler(BeaconRegion region, int errorId) {
        if (DebugUtils.MINIMAL_LOG) {
          Log.i(LOG_TAG, LOG_NAME + "AgentHandler.notifyErrorOnHandler("
              + region + ", " + errorId + ")");
        }
        Error err = new Error(errorId);
        // 1. Inform all monitoring locations
        {
          // Works on a copy because stopMonitor removes entries from mMonitorInfos while this loop
          // runs.
          ArrayList<MonitorInfo> list = new ArrayList<MonitorInfo>(
              mMonitorInfos.getMonitorInfoList());
          for (MonitorInfo info : list) {
            // 1.a Important: Remove immediately
            stopMonitor(info.mRegion);
            // 1.b Send actual callback
            failedMonitoring(info.mRegion, err);
          }
        }
        // 2. Inform all ranging regions
        {
          // Flattens every manager's ranged map into one copy before stopRange starts removing
          // entries. Ranges whose manager was already collected are skipped, since there is no
          // listener to tell.
          ArrayList<RangeInfo> list = new ArrayList<RangeInfo>();
          for (RangeInfoPoolInternal sub : mRangeInfos.getRangeInfoList()) {
            list.addAll(sub.values());
          }
          for(RangeInfo info : list) {
            if(info == null) {
              continue;
            }
            BeaconLocationManager mgr = info.mMgrRef.get();
            if(mgr == null) {
              continue;
            }
            // 2.a Important: Remove immediately
            stopRange(mgr, info.mRegion);
            // 2.b Send actual callback
            mgr.failedRanging(info.mRegion, err);
          }
        }
      }

      /**
       * Returns silently when stopMonitor removed the region before this message ran. On success
       * it announces the start and schedules a state check 3000 ms later.
       */
      private void startMonitorOnHandler(MonitorInfo info) {
        if ((info == null) || !mMonitorInfos.containsIdentifier(info.mRegion.getIdentifier())) {
          return;
        }
        int errId;
        try {
          // A nonzero code from startScan has already posted RES_ERROR, which will also fail every
          // other entry. An exception posts nothing and is reported here as ERROR_OTHER.
          errId = startScan(info);
          if (errId == 0) {
            notifyStartedMonitoring(info.mRegion);
            // To deliver REGION_INSIDE or REGION_OUTSIDE
            sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, info), REGION_REQUEST_STATE_TIMEOUT);
            return;
          }
        } catch (Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.1", e);
          }
          errId = Error.ERROR_OTHER;
        }
        // On failure the listeners are told first and the entry is then dropped, so the pool no
        // longer holds a region that never started scanning.
        try {
          failedMonitoring(info.mRegion, new Error(errId));
          mMonitorInfos.removeIdentifier(info.mRegion.getIdentifier());
        } catch (Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startMonitorOnHandler - failed.2", e);
          }
        }
      }

      /**
       * Skips entries that were stopped, replaced or orphaned by a collected manager before this
       * message ran.
       */
      private void startRangeOnHandler(RangeInfo info) {
        if ((info == null) || (info.mRegion == null) || !mRangeInfos.containsInfo(info)) {
          return;
        }
        int errId;
        try {
          // Success sends no callback here. Ranging results arrive later through sweepOnHandler.
          errId = startScan(info);
          if (errId == 0) {
            return;
          }
        } catch (Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startRangeOnHandler - failed.1", e);
          }
          errId = Error.ERROR_OTHER;
        }
        // The failure goes only to the owning manager, and only while it is still reachable.
        try {
          BeaconLocationManager mgr = info.mMgrRef.get();
          if (mgr != null) {
            mgr.failedRanging(info.mRegion, new Error(errId));
            mRangeInfos.removeRangedRegion(mgr, info.mRegion.getIdentifier());
          }
        } catch (Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME + "AgentHandler.startRangeOnHandler - failed.2", e);
          }
        }
      }

      /**
       * A null from addReqState means an equal request is already pending. Nothing is scanned or
       * reported for it, because the pending request's answer reaches every listener anyway.
       */
      private void reqStateOnHandler(BeaconRegion region) {
        MonitorInfo info = null;
        try {
          info = addReqState(region);
          if ((info != null) && (startScan(info) == 0)) {
            // To deliver REGION_INSIDE or REGION_OUTSIDE
            sendMessageDelayed(obtainMessage(REQ_CHECK_STATE, info),
                REGION_REQUEST_STATE_TIMEOUT);
            return;
          }
        } catch (Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME + "AgentHandler.reqStateOnHandler - failed.1", e);
          }
        }
        // When the scan cannot start, the request is answered Unknown at once instead of waiting
        // for the timeout. The scan is stopped only if this call was the one that removed the
        // request.
        if (info != null) {
          try {
            notifyDeterminedRegionState(region, RegionState.Unknown);
            if (mReqStateInfos.removeRequestingInfo(info)) {
              stopScan(info);
            }
          } catch (Exception e) {
            if (DebugUtils.ERROR_LOG) {
              Log.w(LOG_TAG, LOG_NAME + "AgentHandler.reqStateOnHandler - failed.2", e);
            }
          }
        }
      }

      /**
       * Runs 3000 ms after a monitor start or a state request. Reaching it while still Unknown
       * means no matching beacon was seen in that window, so the region is reported Outside.
       */
      private void checkStateOnHandler(MonitorInfo info) {
        try {
          if (info.mRegionState == RegionState.Unknown) {
            // A true return means the request was still pending, that is, no beacon answered it
            // first, so this is a state query rather than a monitored region.
            if (mReqStateInfos.removeRequestingInfo(info)) {
              notifyDeterminedRegionState(info.mRegion, RegionState.Outside);
              stopScan(info);
            } else {
              // Still monitored: no beacon seen before the timeout, so it is outside
              if (mMonitorInfos.containsIdentifier(info.mRegion.getIdentifier())) {
                // The region may have been restarted since the check was queued; the live entry then
                // has its own check queued by its start, and this one leaves it alone.
                MonitorInfo currentInfo = mMonitorInfos.getMonitorInfo(info.mRegion.getIdentifier());
                if(currentInfo != info) {
                  return;
                }
                info.mRegionState = RegionState.Outside;
                notifyDeterminedRegionState(info.mRegion, RegionState.Outside);
              }
            }
          }
        } catch (Exception e) {
            if (DebugUtils.ERROR_LOG) {
              Log.w(LOG_TAG, LOG_NAME + "AgentHandler.checkStateOnHandler - failed", e);
            }
        }
      }

      /**
       * Any nonzero worker code also posts RES_ERROR, so a single failed start leads to failure
       * callbacks for all monitored and ranged regions.
       */
      private int startScan(BeaconId beaconId) {
        int errId = mWorker.startScan(beaconId);
        if (errId != 0) {
          postResponse(RES_ERROR, null, errId);
        }
        return errId;
      }

      /**
       * Callers remove their entry from its pool before this runs. A worker scan therefore keeps
       * running while any other entry still needs the same BeaconId.
       */
      private void stopScan(BeaconId beaconId) {
        if (DebugUtils.MINIMAL_LOG) {
          Log.i(LOG_TAG, LOG_NAME + "AgentHandler.stopScan(" + beaconId + ")");
        }
        if(!isFilterConditionAlive(beaconId)) {
          mWorker.stopScan(beaconId);
        }
      }

      /**
       * Handles one scan result. MonitorInfo.update returns true only on a change into Inside, so
       * a region already Inside produces no repeat callbacks.
       */
      private void updateBeaconDataOnHandler(ParsedBeaconData beaconData) {
        ArrayList<MonitorInfo> updatedList = mMonitorInfos.updateMonitoredRegion(beaconData);
        if ((updatedList != null) && !updatedList.isEmpty()) {
          for (MonitorInfo info : updatedList) {
            // Only an entered or determined change is reported. The determined state follows the
            // enter event, and the reserved callback is then cleared so a later pass does not
            // repeat it.
            switch (info.mReservedCallback) {
            case MonitorInfo.CALLBACK_MON_ENTERED:
              notifyEntered(info.mRegion);
              break;
            case MonitorInfo.CALLBACK_MON_DETERMINED:
              break;
            default:
              continue;
            }
            notifyDeterminedRegionState(info.mRegion, info.mRegionState);
            info.resetReservedCallback();
          }
        }

        // Matched requests are removed from the pool inside pickupInfos, so each is answered
        // Inside exactly once. Because they are gone first, stopScan can stop a filter that
        // nothing else uses.
        updatedList = mReqStateInfos.pickupInfos(beaconData);
        if ((updatedList != null) && !updatedList.isEmpty()) {
          for (MonitorInfo info : updatedList) {
            stopScan(info);
            notifyDeterminedRegionState(info.mRegion, RegionState.Inside);
          }
        }
      }

      /**
       * Called from RES_SWEEP and RES_ON_DISPLAY messages, and directly from
       * BeaconScanCallback.sweep on the caller's thread. It refreshes monitor expiries and ranging
       * lists, then sends their callbacks.
       */
      void sweepOnHandler() {
        long currentTime = SdkConfig.elapsedRealtime();
        long delayTime = Long.MAX_VALUE;
        // Both refreshes return null when there was nothing to report, which is why each dispatch
        // block below is guarded.
        ArrayList<MonitorInfo> updatedList = mMonitorInfos.refresh(currentTime);
        ArrayList<RangeInfo> rangedList = mRangeInfos.refresh(currentTime);
        // The delay is the time until the earliest future expiry. For example, with the current
        // time at 5000 and the next expiry at 11000 it is 6000 ms; with no future expiry it stays
        // Long.MAX_VALUE and nothing is scheduled.
        if ((updatedList != null) || (rangedList != null)
            || (mMonitorInfos.mNextExpirationTime != Long.MAX_VALUE)) {
          if ((mMonitorInfos.mNextExpirationTime < Long.MAX_VALUE)) {
            long dt = mMonitorInfos.mNextExpirationTime - currentTime;
            if (0L < dt) {
              delayTime = dt;
            }
          }
        }

        // A timed sweep is scheduled only when the worker reports no beacon at all, so monitored
        // regions can still expire to Outside without a scan result arriving to drive a sweep.
        if (mWorker.hasBeacon(null) == false) {
          if (delayTime < Long.MAX_VALUE) {
            sendEmptyMessageDelayed(RES_SWEEP, delayTime);
          }
        }
        // Unlike the scan-update path, a sweep can also report exits, because only
        // MonitorInfo.refresh moves a region to Outside on expiry.
        if (updatedList != null) {
          if (DebugUtils.MINIMAL_LOG) {
            Log.i(LOG_TAG, LOG_NAME + "sweepOnHandler() - updated " + updatedList.size());
          }
          for (MonitorInfo info : updatedList) {
            switch (info.mReservedCallback) {
            case MonitorInfo.CALLBACK_MON_ENTERED:
              notifyEntered(info.mRegion);
              break;
            case MonitorInfo.CALLBACK_MON_EXITED:
              notifyExited(info.mRegion);
              break;
            case MonitorInfo.CALLBACK_MON_DETERMINED:
              break;
            default:
              continue;
            }
            notifyDeterminedRegionState(info.mRegion, info.mRegionState);
            info.resetReservedCallback();
          }
        }
        // Each ranged entry goes only to its owning manager, with its beacons already sorted by
        // accuracy in RangeInfoPool.refresh.
        if (rangedList != null) {
          if (DebugUtils.MINIMAL_LOG) {
            Log.i(LOG_TAG, LOG_NAME + "sweepOnHandler() - ranged " + rangedList.size());
          }
          for (RangeInfo info : rangedList) {
            BeaconLocationManager mgr = info.mMgrRef.get();
            if(mgr != null) {
              BeaconLocationListener lsn = mgr.mListener;
              if (lsn != null) {
                mgr.notifyRangeBeaconsInRegion(lsn, info.mBeacons, info.mRegion);
              }
            }
          }
        }
      }

      /**
       * Broadcast to each registered manager still reachable that has a listener. An exception
       * from one listener is logged so the rest still get the call; the four notify methods below
       * follow the same pattern.
       */
      private void notifyStartedMonitoring(BeaconRegion region) {
        for (ManagerRef mgrRef : mMonitoringMgrs) {
          BeaconLocationManager mgr = mgrRef.get();
          if(mgr != null) {
            BeaconLocationListener lsn = mgr.mListener;
            if (lsn != null) {
              try {
                lsn.notifyStartedMonitoringForRegion(mgr, region);
              } catch (Exception e) {
                if (DebugUtils.ERROR_LOG) {
                  Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                }
              }
            }
          }
        }
      }

      /**
       * Tells every registered listener that monitoring of this region failed, whichever manager
       * started it.
       */
      private void failedMonitoring(BeaconRegion region, Error err) {
        for (ManagerRef mgrRef : mMonitoringMgrs) {
          BeaconLocationManager mgr = mgrRef.get();
          if(mgr != null) {
            BeaconLocationListener lsn = mgr.mListener;
            if (lsn != null) {
              try {
                lsn.failedMonitoringForRegion(mgr, region, err);
              } catch (Exception e) {
                if (DebugUtils.ERROR_LOG) {
                  Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                }
              }
            }
          }
        }
      }

      /**
       * The state callback behind enter, exit, timeout and requestState answers alike, so every
       * listener sees all of them.
       */
      private void notifyDeterminedRegionState(BeaconRegion region, RegionState state) {
        for (ManagerRef mgrRef : mMonitoringMgrs) {
          BeaconLocationManager mgr = mgrRef.get();
          if(mgr != null) {
            BeaconLocationListener lsn = mgr.mListener;
            if (lsn != null) {
              try {
                lsn.notifyDeterminedStateForRegion(mgr, state, region);
              } catch (Exception e) {
                if (DebugUtils.ERROR_LOG) {
                  Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                }
              }
            }
          }
        }
      }

      /**
       * Sent only when a region goes from Outside to Inside and the region asks for entry
       * notifications.
       */
      private void notifyEntered(BeaconRegion region) {
        for (ManagerRef mgrRef : mMonitoringMgrs) {
          BeaconLocationManager mgr = mgrRef.get();
          if(mgr != null) {
            BeaconLocationListener lsn = mgr.mListener;
            if (lsn != null) {
              try {
                lsn.notifyEnterRegion(mgr, region);
              } catch (Exception e) {
                if (DebugUtils.ERROR_LOG) {
                  Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                }
              }
            }
          }
        }
      }

      /**
       * Sent only from a sweep, when an Inside region's expiry passes and the region asks for exit
       * notifications.
       */
      private void notifyExited(BeaconRegion region) {
        for (ManagerRef mgrRef :  mMonitoringMgrs) {
          BeaconLocationManager mgr = mgrRef.get();
          if(mgr != null) {
            BeaconLocationListener lsn = mgr.mListener;
            if (lsn != null) {
              try {
                lsn.notifyExitRegion(mgr, region);
              } catch (Exception e) {
                if (DebugUtils.ERROR_LOG) {
                  Log.e(LOG_TAG, LOG_NAME + "- caught " + e, e);
                }
              }
            }
          }
        }
      }
    }; // *** end of Handler

    // *********************************************************************************************
    // for BeaconScanner callback
    // *********************************************************************************************

    private class BeaconScanCallback implements IScanCallback {
      /**
       * Bridges ScanWorker back to the Agent. Updates and errors are posted to the handler thread,
       * while sweep runs sweepOnHandler directly on whatever thread calls it.
       */
      private final String LOG_NAME = BeaconScanCallback.class.getSimpleName() + ".";

      @Override
      public void update(ParsedBeaconData beaconData) {
        // Posting keeps all pool changes and listener callbacks for scan results on the Agent
        // looper.
        mHandler.sendMessage(mHandler.obtainMessage(RES_UPDATE, beaconData));
      }

      @Override
      public void sweep() {
        mHandler.sweepOnHandler();
      }

      @Override
      public void notifyError(BeaconRegion region, int errorId) {
        // The worker's error becomes a RES_ERROR message, which fails every monitored and ranged
        // region.
        mHandler.postResponse(RES_ERROR, region, errorId);
      }

      @Override
      public void notifyOnDisplay() {
        if (DebugUtils.MINIMAL_LOG) {
          Log.i(LOG_TAG, LOG_NAME + "notifyOnDisplay()");
        }
        // Only triggers a sweep when something is monitored, since only monitored regions have
        // expiries to re-evaluate.
        if(!mMonitorInfos.isEmpty()) {
          mHandler.sendEmptyMessage(RES_ON_DISPLAY);
        }
      }
    }

    // *********************************************************************************************
    // *********************************************************************************************

    private class ListeningManagerList extends ArrayList<ManagerRef> {
      /**
       * Each ManagerRef added here is registered on this queue, so sweepManagerOnHandler can find
       * and remove registrations whose manager was collected.
       */
      final ReferenceQueue<BeaconLocationManager> mRemovedMgrsMon;
      public ListeningManagerList(int minimumCapacity) {
        super(minimumCapacity);
        mRemovedMgrsMon = new ReferenceQueue<BeaconLocationManager>();
      }
      /**
       * Compares referents by identity. A cleared reference never matches a live manager.
       */
      private boolean containsManager(BeaconLocationManager mgr) {
        boolean ret = false;
        try {
          for (ManagerRef mgrRef : this) {
            if( (mgrRef != null) && (mgrRef.get() == mgr)) {
              ret = true;
              break;
            }
          }
        } catch(Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME
                + "ListeningManagerList.containsManager("
                + mgr + "): " + e);
          }
        }

        return ret;
      }
      /**
       * Returns false for null or an already registered manager, so registering the same manager
       * twice leaves only one entry.
       */
      boolean addManager(BeaconLocationManager mgr) {
        boolean result = false;
        if( (mgr != null) && !containsManager(mgr) ) {
          ManagerRef mgrRef = new ManagerRef(mgr, mRemovedMgrsMon);
          add(mgrRef);
          result = true;
        }
        return result;
      }
      /**
       * Matches on the referent, so it cannot find an entry whose manager was collected; the
       * ManagerRef overload handles that case.
       */
      boolean removeManager(BeaconLocationManager mgr) {
        boolean result = false;
        try {
          if(mgr != null) {
            for (Iterator<ManagerRef> ite = iterator(); ite.hasNext();) {
              ManagerRef mgrRef = ite.next();
              if(mgrRef != null) {
                BeaconLocationManager m = mgrRef.get();
                if(m == mgr) {
                  ite.remove();
                  result = true;
                  break;
                }
              }
            }
          }
        } catch(Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME
                + "ListeningManagerList.removeManager("
                + mgr + "): " + e);
          }
        }

        return result;
      }
      /**
       * Matches the reference object itself, for entries taken from the queue whose get() already
       * returns null.
       */
      boolean removeManager(ManagerRef ref) {
        boolean result = false;
        try {
          for (Iterator<ManagerRef> ite = iterator(); ite.hasNext();) {
            ManagerRef mgrRef = ite.next();
            if(mgrRef == ref) {
              ite.remove();
              result = true;
              break;
            }
          }
        } catch(Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME
                + "ListeningManagerList.removeManager("
                + ref + "): " + e);
          }
        }

        return result;
      }
    }

    // *********************************************************************************************
    // *********************************************************************************************

    synchronized void setListeningManagers(BeaconLocationManager mgr, boolean add) {
      // Registration runs later on the handler. Until then the message holds a strong reference to
      // the manager.
      if(mgr != null) {
        if(add) {
          mHandler.sendMessage(mHandler.obtainMessage(REQ_MGR_ADD, 0, 0, mgr));
        } else {
          mHandler.sendMessage(mHandler.obtainMessage(REQ_MGR_REMOVE, 0, 0, mgr));
        }
      }
    }

    /**
     * Only posts the drain request; references the collector has not queued yet are left for a
     * later sweep.
     */
    synchronized void sweepManager() {
      mHandler.sendEmptyMessage(REQ_MGR_SWEEP);
    }

    // *********************************************************************************************
    // *********************************************************************************************

    private static class ManagerRef extends WeakReference<BeaconLocationManager> {
      /**
       * Weak, so the Agent's lists never keep a manager alive. The queue passed in decides which
       * cleanup path handles it once it is collected.
       */
      public ManagerRef(BeaconLocationManager r, ReferenceQueue<BeaconLocationManager> queue) {
        super(r, queue);
      }
      @Override public String toString() {
        return super.toString();
      }
    }

    /**
     * Tracks one monitored region or pending state request. Its state starts Unknown, becomes
     * Inside on a matching beacon, and becomes Outside once its expiry passes with no beacon.
     */
    private static class MonitorInfo extends BeaconId {
      /**
       * Written on the handler thread by update, refresh and checkStateOnHandler.
       */
      RegionState mRegionState = RegionState.Unknown;
      /**
       * Elapsed-realtime millisecond deadline. For example, a region started at 0 expires at 3000;
       * a sighting at scan time 1000 moves it to max(3000, 11000) = 11000.
       */
      private long mExpirationTime;
      /**
       * Callback waiting to be sent for the latest state change, one of the CALLBACK_MON values.
       * Zero means nothing is pending, and the dispatch loops skip it.
       */
      int mReservedCallback = 0;
      final BeaconRegion mRegion;

      public MonitorInfo(BeaconRegion region) {
        super(region.getUuid(), region.getMajor(), region.getMinor());
        mRegion = region;
        mExpirationTime = SdkConfig.elapsedRealtime() + REGION_REQUEST_STATE_TIMEOUT;
      }

      @Override
      public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(super.toString());
        return result.toString();
      }

      /**
       * Ignores data while already Inside and data that does not cover this region. A first
       * sighting from Unknown is only a determined state, never an enter event.
       */
      boolean update(ParsedBeaconData beaconData) {
        boolean result = false;
        if ((mRegionState != RegionState.Inside) && covers(beaconData)) {
          if ((mRegionState == RegionState.Outside) && mRegion.getNotifyOnEntry()) {
            mReservedCallback = CALLBACK_MON_ENTERED;
          } else {
            // just update the state (before entering)
            mReservedCallback = CALLBACK_MON_DETERMINED;
          }
          mRegionState = RegionState.Inside;
          // Update
          mExpirationTime = Math.max(mExpirationTime,
              beaconData.getScanTime() + MONITORING_EXPIRATION_TIMEOUT);
          result = true;
        }
        return result;
      }

      /**
       * Sweep counterpart of update. When the worker still holds a beacon for this region, the
       * expiry is extended from now. Otherwise the region turns Outside once the expiry has
       * passed.
       */
      boolean refresh(long currentTime, boolean hasBeacon) {
        boolean result = false;
        if (hasBeacon) {
          // Timer update
          mExpirationTime = Math.max(mExpirationTime,
              currentTime + MONITORING_EXPIRATION_TIMEOUT);

          // State update
          if (mRegionState != RegionState.Inside) {
            if ((mRegionState == RegionState.Outside) && mRegion.getNotifyOnEntry()) {
              mReservedCallback = CALLBACK_MON_ENTERED;
            } else {
              // just update the state (before entering)
              mReservedCallback = CALLBACK_MON_DETERMINED;
            }
            mRegionState = RegionState.Inside;
            result = true;
          }
        } else {
          // Forced to judge outside by timer out
          if ((mExpirationTime <= currentTime) && (mRegionState != RegionState.Outside)) {
            // An exit event is reserved only when leaving Inside. An Unknown region that times out
            // is only reported as determined Outside.
            if ((mRegionState == RegionState.Inside) && mRegion.getNotifyOnExit()) {
              mReservedCallback = CALLBACK_MON_EXITED;
            } else {
              // just update the state
              mReservedCallback = CALLBACK_MON_DETERMINED;
            }
            mRegionState = RegionState.Outside;
            result = true;
          }
        }
        return result;
      }

      void resetReservedCallback() {
        mReservedCallback = 0;
      }

      /**
       * Values stored in mReservedCallback. Zero, the reset value, means no pending callback.
       */
      private static final int CALLBACK_MON_DETERMINED = 2;
      private static final int CALLBACK_MON_ENTERED = 3;
      private static final int CALLBACK_MON_EXITED = 4;
    }

    /**
     * Methods lock the pool itself, the same lock taken by the synchronized(mMonitorInfos) blocks
     * in the Agent, so pool access from callers and from the handler does not interleave.
     */
    private class MonitorInfoPool extends HashMap<String, MonitorInfo> {
      /**
       * Earliest expiry still in the future after the last update or refresh, or Long.MAX_VALUE
       * when there is none. sweepOnHandler uses it to time the next sweep.
       */
      private long mNextExpirationTime = Long.MAX_VALUE;

      /**
       * Replaces any entry with the same identifier. The old entry is returned second so
       * startMonitor can stop its scan.
       */
      synchronized MonitorInfo[] putMonitoredRegion(BeaconRegion region) {
        MonitorInfo info = new MonitorInfo(region);
        MonitorInfo old = mMonitorInfos.put(region.getIdentifier(), info);
        if (old == null) {
          return new MonitorInfo[] { info };
        } else {
          return new MonitorInfo[] { info, old };
        }
      }

      /**
       * Returns null when the pool is empty or no entry changed. Otherwise it returns only the
       * entries whose state changed, and it also recomputes the next expiry.
       */
      synchronized ArrayList<MonitorInfo> updateMonitoredRegion(ParsedBeaconData beaconData) {
        if (!isEmpty()) {
          long currentTime = SdkConfig.elapsedRealtime();
          long nextExpirationTime = Long.MAX_VALUE;
          ArrayList<MonitorInfo> list = null;
          for (MonitorInfo info : values()) {
            if (info.update(beaconData)) {
              if (list == null) {
                list = new ArrayList<MonitorInfo>();
              }
              list.add(info);
            }
            // Keeps the smallest expiry later than now. For example, with the time at 5000 and
            // expiries 4000, 11000 and 13000, the result is 11000.
            if ((currentTime < info.mExpirationTime)
                && (info.mExpirationTime < nextExpirationTime)) {
              nextExpirationTime = info.mExpirationTime;
            }
          }
          mNextExpirationTime = nextExpirationTime;
          return list;
        } else {
          return null;
        }
      }

      /**
       * Same shape as updateMonitoredRegion, but it asks the worker for each region's beacon
       * presence instead of using one scan result.
       */
      synchronized ArrayList<MonitorInfo> refresh(long currentTime) {
        if (!isEmpty()) {
          long nextExpirationTime = Long.MAX_VALUE;
          ArrayList<MonitorInfo> list = null;
          for(MonitorInfo info: values()) {
            boolean hasBeacon = mWorker.hasBeacon(info);
            if (info.refresh(currentTime, hasBeacon)) {
              if (list == null) {
                list = new ArrayList<MonitorInfo>();
              }
              list.add(info);
            }
            if ((currentTime < info.mExpirationTime)
                && (info.mExpirationTime < nextExpirationTime)) {
              nextExpirationTime = info.mExpirationTime;
            }
          }
          mNextExpirationTime = nextExpirationTime;
          return list;
        } else {
          return null;
        }
      }

      synchronized boolean containsIdentifier(String identifier) {
        return containsKey(identifier);
      }

      synchronized MonitorInfo removeIdentifier(String identifier) {
        return remove(identifier);
      }

      synchronized MonitorInfo getMonitorInfo(String identifier) {
        return get(identifier);
      }

      synchronized List<MonitorInfo> getMonitorInfoList() {
        return new ArrayList<MonitorInfo>(values());
      }
    }

    /**
     * One ranged region for one manager. It holds the beacons found in the last sweep that
     * reported it.
     */
    private static class RangeInfo extends BeaconId {
      final BeaconRegion mRegion;
      final ManagerRef mMgrRef;
      /**
       * Null until the first sweep that has something to report for this region.
       */
      ArrayList<Beacon> mBeacons;
      RangeInfo(ManagerRef mgrRef, BeaconRegion region) {
        super(region.getUuid(), region.getMajor(), region.getMinor());
        mRegion = region;
        mMgrRef = mgrRef;
      }
      @Override public String toString() {
        return super.toString();
      }
    }

    /**
     * Ranged regions of one manager, keyed by region identifier.
     */
    @SuppressWarnings("serial")
    private class RangeInfoPoolInternal extends HashMap<String, RangeInfo> {
    }

    /**
     * Keyed by ManagerRef. WeakReference keeps identity equality, so finding a manager's map needs
     * the linear scans below instead of a key lookup.
     */
    private class RangeInfoPool extends HashMap<ManagerRef, RangeInfoPoolInternal>{
      final ReferenceQueue<BeaconLocationManager> mRemovedMgrsRan;

      public RangeInfoPool() {
        mRemovedMgrsRan = new ReferenceQueue<BeaconLocationManager>();
      }

      /**
       * Returns the key whose referent is this manager, or null. A collected manager is never
       * found here.
       */
      synchronized ManagerRef getManagerRef(BeaconLocationManager mgr) {
        try {
          Set<ManagerRef> mgrRefs = keySet();
          for (ManagerRef mgrRef : mgrRefs) {
            if(mgrRef.get() == mgr) {
              return mgrRef;
            }
          }
        } catch(Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME
                + "RangeInfoPool.getManagerRef("
                + mgr + "): " + e);
          }
        }
        return null;
      }

      /**
       * Takes the reference itself, because the keys it is used for come from the reference queue
       * and their referent is already gone.
       */
      synchronized RangeInfoPoolInternal removeAllRangedRegion(ManagerRef ref) {
        if (ref == null) {
          return null;
        }
        try {
          Set<ManagerRef> mgrRefs = keySet();
          for (Iterator<ManagerRef> ite = mgrRefs.iterator(); ite.hasNext();) {
            ManagerRef mgrRef = ite.next();
            if(mgrRef == ref) {
              RangeInfoPoolInternal result = get(mgrRef);
              ite.remove();
              return result;
            }
          }
        } catch(Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME
                + "RangeInfoPool.removeAllRangedRegion("
                + ref + "): " + e);
          }
        }

        return null;
      }

      /**
       * Removes one region from one manager's map. The map stays in the pool even when it becomes
       * empty.
       */
      synchronized RangeInfo removeRangedRegion(BeaconLocationManager mgr, String identifier) {
        ManagerRef mgrRef = getManagerRef(mgr);
        if (mgrRef != null) {
          RangeInfoPoolInternal map = get(mgrRef);
          if (map != null) {
            return map.remove(identifier);
          }
        }
        return null;
      }

      synchronized RangeInfoPoolInternal getRangeInfos(BeaconLocationManager mgr) {
        try {
          Set<ManagerRef> mgrRefs = keySet();
          for (ManagerRef mgrRef : mgrRefs) {
            if(mgrRef.get() == mgr) {
              return get(mgrRef);
            }
          }
        } catch(Exception e) {
          if (DebugUtils.ERROR_LOG) {
            Log.w(LOG_TAG, LOG_NAME
                + "RangeInfoPool.getRangeInfos("
                + mgr + "): " + e);
          }
        }
        return null;
      }

      /**
       * Each new RangeInfo carries its own fresh ManagerRef on the ranging queue. Only the one
       * created when the manager has no map yet becomes the key of that map.
       */
      synchronized RangeInfo[] putRangedRegion(BeaconLocationManager mgr, BeaconRegion region) {
        RangeInfo newInfo = new RangeInfo(new ManagerRef(mgr, mRemovedMgrsRan), region);
        RangeInfoPoolInternal map =  getRangeInfos(mgr);
        RangeInfo oldInfo = null;
        if (map != null) {
          String identifier = region.getIdentifier();
          oldInfo = map.put(identifier, newInfo);
        } else {
          map = new RangeInfoPoolInternal();
          String identifier = region.getIdentifier();
          map.put(identifier, newInfo);
          put(newInfo.mMgrRef, map);
        }
        if (oldInfo == null) {
          return new RangeInfo[] { newInfo };
        } else {
          return new RangeInfo[] { newInfo, oldInfo };
        }
      }

      /**
       * Pulls each ranged region's current beacons from the worker. A region is reported while it
       * has beacons and once more after they vanish. For example, lists of 2, then 0, then 0
       * beacons give reports for the first two sweeps only.
       */
      synchronized ArrayList<RangeInfo> refresh(long currentTime) {
        if (!isEmpty()) {
          ArrayList<RangeInfo> list = null;
          for (RangeInfoPoolInternal sub : values()) {
            for (RangeInfo info : sub.values()) {
              ArrayList<Beacon> beacons = mWorker.getBeacons(info);
              ArrayList<Beacon> lastBeacons = info.mBeacons;
              // Tests the previous list, so the empty list that follows a non-empty one is still
              // delivered and listeners learn the beacons are gone.
              if (((lastBeacons != null) && !lastBeacons.isEmpty())
                  || !beacons.isEmpty()) {
                Beacon.sortByAccuracy(beacons);
                info.mBeacons = beacons;
                if (list == null) {
                  list = new ArrayList<RangeInfo>();
                }
                list.add(info);
              }
            }
          }
          return list;
        } else {
          return null;
        }
      }

      /**
       * False once the owning manager is collected, or when its map no longer holds this region's
       * identifier.
       */
      synchronized boolean containsInfo(RangeInfo info) {
        boolean result = false;
        if(info == null) {
          result = false;
        } else {
          if(info.mMgrRef.get() == null) {
            result = false;
          } else {
            RangeInfoPoolInternal map = getRangeInfos(info.mMgrRef.get());
            result = ((map != null) && map.containsKey(info.mRegion.getIdentifier()));
          }
        }
        return result;
      }

      /**
       * A snapshot, so callers can iterate while stopRange changes the pool.
       */
      synchronized List<RangeInfoPoolInternal> getRangeInfoList() {
        return new ArrayList<RangeInfoPoolInternal>(values());
      }
    }

    /**
     * Pending state requests in arrival order. Their identity as MonitorInfo lets
     * checkStateOnHandler tell a request still waiting from one already answered.
     */
    private class ReqStateInfoPool extends ArrayList<MonitorInfo> {
      /**
       * Every pending request that the data covers is returned and removed in one locked step, so
       * each is answered once.
       */
      synchronized ArrayList<MonitorInfo> pickupInfos(ParsedBeaconData beaconData) {
        if (!isEmpty()) {
          ArrayList<MonitorInfo> list = null;
          for (MonitorInfo info : this) {
            if (info.update(beaconData)) {
              if (list == null) {
                list = new ArrayList<MonitorInfo>();
              }
              list.add(info);
            }
          }
          if (list != null) {
            removeAll(list);
          }
          return list;
        } else {
          return null;
        }
      }

      synchronized boolean addRequestingInfo(MonitorInfo info) {
        return add(info);
      }

      /**
       * The return value tells the caller whether it was the one to retire the request, and so
       * whether it should answer it and stop its scan.
       */
      synchronized boolean removeRequestingInfo(MonitorInfo info) {
        return remove(info);
      }
    }

    // *********************************************************************************************

    boolean isOnHandler() {
      // True only on the Agent's looper thread, which is the main thread when LooperThread did not
      // start in time.
      return Thread.currentThread().equals(mHandler.getLooper().getThread());
    }

    // *********************************************************************************************
    // *********************************************************************************************

    private void addListeningManager(BeaconLocationManager mgr) {
      // Java assertions are off unless enabled, so this thread check normally does not run.
      assert isOnHandler();
      if(mMonitoringMgrs.addManager(mgr)) {
      }
    }

    /**
     * Monitoring has no owner of its own, so when the last registered manager leaves, every
     * monitored region is stopped.
     */
    private void removeListeningManager(BeaconLocationManager mgr) {
      assert isOnHandler();
      if(mMonitoringMgrs.removeManager(mgr)) {
        if(mMonitoringMgrs.size() <= 0) {
          stopMonitoringAll(); // Stop monitoring all associated regions
        }
      }
    }

    /**
     * Same as the manager overload, but for a reference already cleared by the collector and taken
     * from the monitoring queue.
     */
    private void removeListeningManager(ManagerRef mgrRef) {
      assert isOnHandler();
      if(mMonitoringMgrs.removeManager(mgrRef)) {
        if(mMonitoringMgrs.size() <= 0) {
          stopMonitoringAll(); // Stop monitoring all associated regions
        }
      }
    }

    // *********************************************************************************************
    // *********************************************************************************************

    private synchronized MonitorInfo addReqState(BeaconRegion region) {
      // A pending request with an equal region blocks a new one, so repeated requests share one
      // scan and one answer.
      for (MonitorInfo pending : mReqStateInfos) {
        if (region.equals(pending.mRegion)) {
          return null;
        }
      }
      MonitorInfo info = new MonitorInfo(region);
      mReqStateInfos.addRequestingInfo(info);
      return info;
    }

    /**
     * Stores the new entry at once, so getMonitoredRegions reflects it before the scan starts. The
     * old entry's scan is stopped only when it differs from the new one under BeaconId equality,
     * since an equal one shares the same scan.
     */
    synchronized void startMonitor(BeaconRegion region) {
      if (DebugUtils.MINIMAL_LOG) {
        Log.i(LOG_TAG, LOG_NAME + "startMonitor(" + region.getIdentifier() + ")");
      }

      MonitorInfo[] info = mMonitorInfos.putMonitoredRegion(region);
      MonitorInfo newInfo = info[0];
      if (1 < info.length) {
        MonitorInfo oldInfo = info[1];
        if(!newInfo.equals(oldInfo)) {
          mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, oldInfo));
        }
      }
      mHandler.sendMessage(mHandler.obtainMessage(REQ_START_MON, newInfo));
    }

    /**
     * The entry leaves the pool before REQ_STOP_MON is handled, so isFilterConditionAlive no
     * longer counts it, and a queued REQ_START_MON for it is ignored.
     */
    synchronized void stopMonitor(BeaconRegion region) {
      MonitorInfo info = mMonitorInfos.removeIdentifier(region.getIdentifier());

      if (DebugUtils.MINIMAL_LOG) {
        Log.i(LOG_TAG, LOG_NAME + "stopMonitor(" + region.getIdentifier() + "): " + info);
      }
      if (info != null) {
        mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, info));
      }
    }

    /**
     * Same replace-then-start order as startMonitor, but scoped to this manager's map of ranged
     * regions.
     */
    synchronized void startRange(BeaconLocationManager mgr, BeaconRegion region) {
      if (DebugUtils.MINIMAL_LOG) {
        Log.i(LOG_TAG, LOG_NAME + "startRange(" + mgr + "," + region.getIdentifier() + ")");
      }
      RangeInfo[] info = mRangeInfos.putRangedRegion(mgr, region);
      RangeInfo newInfo = info[0];
      if (1 < info.length) {
        RangeInfo oldInfo = info[1];
        if(!newInfo.equals(oldInfo)) {
          mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, oldInfo));
        }
      }
      mHandler.sendMessage(mHandler.obtainMessage(REQ_START_RNG, newInfo));
    }

    /**
     * Removing the entry first makes a REQ_START_RNG still in the queue fail containsInfo and do
     * nothing.
     */
    synchronized void stopRange(BeaconLocationManager mgr, BeaconRegion region) {
      RangeInfo info = mRangeInfos.removeRangedRegion(mgr, region.getIdentifier());
      if (DebugUtils.MINIMAL_LOG) {
        Log.i(LOG_TAG, LOG_NAME + "stopRange(" + mgr + "," + region.getIdentifier() + "): " + info);
      }
      if (info != null) {
        mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, info));
      }
    }

    /**
     * Drops the whole map of a collected manager and queues a scan stop for each of its regions.
     */
    synchronized void stopRangingAll(ManagerRef mgrRef) {
      RangeInfoPoolInternal list = mRangeInfos.removeAllRangedRegion(mgrRef);
      if (DebugUtils.MINIMAL_LOG) {
        Log.i(LOG_TAG, LOG_NAME + "stopRangingAll(" + mgrRef + "): " + list);
      }
      if (list != null) {
        for (RangeInfo info : list.values()) {
          mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_RNG, info));
        }
      }
    }

    /**
     * Empties the pool through its key iterator and queues a stop for each removed entry. The
     * entries are already gone when the stops run, so scans still needed by ranging or state
     * requests are kept.
     */
    synchronized void stopMonitoringAll() {
      if (DebugUtils.MINIMAL_LOG) {
        Log.i(LOG_TAG, LOG_NAME + "stopMonitoringAll()");
      }

      synchronized(mMonitorInfos) {
        if ((mMonitorInfos != null) && (mMonitorInfos.size() > 0)) {
          try {
            Set<String> identifiers = mMonitorInfos.keySet();
            for (Iterator<String> ite = identifiers.iterator(); ite.hasNext();) {
              String identifier = ite.next();
              if(identifier == null) {
                ite.remove();
              } else {
                MonitorInfo info = mMonitorInfos.get(identifier);
                // Removal comes after get, since the value is still needed for the stop message.
                ite.remove();
                if (info != null) {
                  mHandler.sendMessage(mHandler.obtainMessage(REQ_STOP_MON, info));
                }
              }
            }
          } catch(Exception e) {
            if(DebugUtils.ERROR_LOG) Log.w(LOG_TAG, LOG_NAME + "stopMonitoringAll(): " + e);
          }
        }
      }
    }

    /**
     * The manager is only logged, because the answer is broadcast to every listening manager.
     */
    synchronized void requestState(BeaconLocationManager mgr, BeaconRegion region) {
      if (DebugUtils.MINIMAL_LOG) {
        Log.i(LOG_TAG, LOG_NAME + "requestState(" + mgr + "," + region.getIdentifier() + ")");
      }
      mHandler.sendMessage(mHandler.obtainMessage(REQ_GET_STATE, region));
    }

    /**
     * Returns clones, not the stored instances, built under the pool lock so a concurrent
     * startMonitor cannot change the map mid-iteration.
     */
    synchronized HashSet<BeaconRegion> getMonitoredRegions() {
      HashSet<BeaconRegion> list = new HashSet<BeaconRegion>();
      synchronized(mMonitorInfos) {
        for(MonitorInfo info : mMonitorInfos.values()) {
          list.add((BeaconRegion) info.mRegion.clone());
        }
      }
      return list;
    }

    /**
     * Empty when this manager has never ranged or its map was dropped.
     */
    synchronized HashSet<BeaconRegion> getRangedRegions(BeaconLocationManager mgr) {
      HashSet<BeaconRegion> list = new HashSet<BeaconRegion>();
      synchronized(mRangeInfos) {
        RangeInfoPoolInternal ranges = mRangeInfos.getRangeInfos(mgr);
        if(ranges != null) {
          for(RangeInfo range : ranges.values()) {
            list.add((BeaconRegion) range.mRegion.clone());
          }
        }
      }
      return list;
    }

    }

    /**
     * Thread that runs a message loop for the Agent. createLooper hands its Looper back to the
     * creating thread.
     */
    private static final class LooperThread extends Thread {

    private static final String LOG_NAME = LooperThread.class.getSimpleName() + ".";

      private Looper looper;

      @Override
      public void run() {
        // The Looper must exist before it is published. Looper.loop blocks for the life of the
        // thread, so the notify has to come first.
        Looper.prepare();
        // Publishing and notifying under the same lock as waitLooper means a waiter either sees
        // the looper already set or is woken once it is.
        synchronized (this) {
          looper = Looper.myLooper();
          notifyAll();
        }
        Looper.loop();
      }

      /**
       * Waits at most the timeout and returns null if the looper is still missing then or the wait
       * is interrupted.
       */
      private synchronized Looper waitLooper(long timeout) {
        if (looper == null) {
          try {
            wait(timeout);
          } catch (InterruptedException e) {
            // Do nothing
          }
        }
        return looper;
      }

      static Looper createLooper(long timeout) {
        LooperThread th = new LooperThread();
        th.start();
        // Gives the new thread a chance to run before waitLooper begins, though waitLooper does
        // not rely on it.
        Thread.yield();
        return th.waitLooper(timeout);
      }
    };
}
