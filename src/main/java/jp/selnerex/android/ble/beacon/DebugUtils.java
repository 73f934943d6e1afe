/*
 * Holds the shared debug and log switches that the beacon classes copy into their own constants,
 * plus mock-adapter hooks whose shown bodies do nothing. isUseMock returns false and
 * getMockBluetoothAdapter returns null regardless of the setters.
 */
package jp.selnerex.android.ble.beacon;

class DebugUtils {
    static final boolean UNIT_TEST = false;

    // ログレベル
    static final String LOG_TAG = "BeaconSdk";
    static final boolean DEBUG = false; // デバッグ出力のON/OFF
    static boolean MINIMAL_LOG = true;
    /**
     * This is set from MINIMAL_LOG only once, at class initialization, so later changes must go
     * through setEnabledMinimalLog.
     */
    static boolean ERROR_LOG = DebugUtils.MINIMAL_LOG;
    static final boolean DEBUG_STACKTRACE = false;
    static final boolean VERBOSE_ADVDUMP = false || DebugUtils.DEBUG;
    static final boolean VERBOSE_ADVDUMP_RAW = false;
    static final boolean VERBOSE_ADVDUMP_BLD = false;

    /**
     * Updates both flags together so ERROR_LOG keeps tracking MINIMAL_LOG.
     */
    static void setEnabledMinimalLog(boolean enabled) {
        MINIMAL_LOG = enabled;
        ERROR_LOG = MINIMAL_LOG;
    }

    static void dumpStackTrace(String msg) {
    }

    static void setMockBluetoothAdapter(IMockBluetoothAdapter mockBluetoothAdapter) {
    }

    static void setUseMock(boolean useMock) {
    }

    static boolean isUseMock() {
        return false;
    }

    static IMockBluetoothAdapter getMockBluetoothAdapter() {
        return null;
    }

    private static boolean sUseMock = false;
    private static IMockBluetoothAdapter sMockBluetoothAdapter = null;


}
