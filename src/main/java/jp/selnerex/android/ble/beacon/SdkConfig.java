/*
 * Holds device-dependent timing settings for restarting BLE scans started through
 * BluetoothAdapter#startLeScan. The device model is read once and matched by prefix against a
 * fixed list, and NOT_LESCAN_RECOVERY records whether any entry matched. When that flag is set and
 * the caller is not in service mode, the timeout getters return -1, and the expiry time is the
 * shorter one. The timeout and restart-delay getters cycle through small arrays using shared
 * static counters. Each call advances to the next value, and all callers share one rotation.
 */
package jp.selnerex.android.ble.beacon;

import android.os.Build;
import android.os.SystemClock;

class SdkConfig {

    private static final String LOG_TAG = "BeaconSdk";
    private static final String LOG_NAME = SdkConfig.class.getSimpleName() + ".";

    private static final boolean VERBOSE = false;
    private static final boolean DEBUG = false;

    /**
     * Upper-cased once at class load so every prefix check below compares against upper-case
     * literals, which makes the model match case-insensitive.
     */
    private static final String MODEL = Build.MODEL.toUpperCase();

    public static boolean isNexus4() {
        return MODEL.startsWith("NEXUS 4");
    }
    public static boolean isNexus7() {
        return MODEL.startsWith("NEXUS 7");

    }
    public static boolean is304SH() {
        return MODEL.startsWith("304SH");

    }
    public static boolean isNexus5() {
        return MODEL.startsWith("NEXUS 5");
    }
    public static boolean isGalaxyS4Grobal() {
        return MODEL.startsWith("GT-I9505G");
    }
    public static boolean isGalaxyS4Docomo() {
        return MODEL.startsWith("SC-04E");
    }
    public static boolean isGalaxyNote3Au() {
        return MODEL.startsWith("SCL22");
    }
    public static boolean isGalaxyNote3Docomo() {
        return MODEL.startsWith("SC-01F");
    }
    public static boolean isGalaxyJ() {
        return MODEL.startsWith("SC-02F");
    }
    public static boolean isGalaxyS5Docomo() {
        return MODEL.startsWith("SC-04F");
    }
    public static boolean isGalaxyS5Au() {
        return MODEL.startsWith("SCL23");
    }
    public static boolean isGalaxySTab8() {
        return MODEL.startsWith("SM-T700");
    }
    public static boolean isGalaxySTab10() {
        return MODEL.startsWith("SM-T800");
    }
    public static boolean isXperiaZ2docomo() {
        return MODEL.startsWith("SO-03F");
    }
    public static boolean isXperiaZ2Au() {
        return MODEL.startsWith("SOL25");
    }
    public static boolean isXperiaZ2TabletDocomo() {
        return MODEL.startsWith("SO-05F");
    }
    public static boolean isXperiaZ2TabletAu() {
        return MODEL.startsWith("SOT21");
    }
    public static boolean isAsusMemoPad7() {
        return MODEL.startsWith("K013");
    }
    public static boolean isAsusMemoPad8() {
        return MODEL.startsWith("K011");
    }
    public static boolean isAsusPadTF103C() {
        return MODEL.startsWith("K010");
    }
    public static boolean isAsusPadTF303CL() {
        return MODEL.startsWith("K014");
    }
    public static boolean isAsusMemoPad8AST() {
        return MODEL.startsWith("AST21");
    }
    public static boolean isStreamS302HW() {
        return MODEL.startsWith("302HW");
    }
    public static boolean isFLEAZF5() {
        return MODEL.startsWith("CP-F50AK");
    }
    public static boolean isVenue8() {
        return MODEL.startsWith("VENUE 8 3840");
    }
    /**
     * True when the model starts with any listed prefix; it is evaluated only once, through
     * NOT_LESCAN_RECOVERY, so the model checks run during class initialisation.
     */
    private static final boolean notLeScanRecovery() {
        return (isNexus5()             || // Nexus 5
                isGalaxyS4Grobal()     || // GalaxyS4 Grobal
                isGalaxyS4Docomo()     || // GalaxyS4 Docomo
                isGalaxyNote3Au()      || // GalaxyNote3 AU
                isGalaxyNote3Docomo()  || // GalaxyNote3 Docomo
                isGalaxyJ()            || // GalaxyJ
                isGalaxyS5Docomo()     || // GalaxyS5 Docomo
                isGalaxyS5Au()         || // GalaxyS5 AU
                isGalaxySTab8()        || // Galaxy S Tab8
                isGalaxySTab10()        || // Galaxy S Tab10
                isXperiaZ2docomo()     || // Xperia Z2 Docomo
                isXperiaZ2Au()         || // Xperia Z2 AU
                isXperiaZ2TabletDocomo() || // Xperia Z2 Tablet Docomo
                isXperiaZ2TabletAu()   || // Xperia Z2 Tablet AU
                isAsusMemoPad7()       || // ASUS MEMO Pad7
                isAsusMemoPad8()       || // ASUS MEMO Pad8
                isAsusPadTF103C()      || // ASUS PAD TF103C
                isAsusPadTF303CL()     || // ASUS PAD TF303CL
                isAsusMemoPad8AST()    || // ASUS MEMO Pad8 AU AST21
                isStreamS302HW()       || // STREAM S 302HW
                isFLEAZF5()            || // FLEAZ F5
                isVenue8()             ); // Dell Venue 8 3840
    }
    /**
     * Static initialisers run in text order, so this must stay below MODEL; placed above it, the
     * checks would call startsWith on a null model.
     */
    public static final boolean NOT_LESCAN_RECOVERY = notLeScanRecovery();


    /*
     * BluetoothAdapter#startLeScan の コールバック応答
     *  タイムアウト時間
     *  (再発行したくなる時間を決定) リストで循環して返す
     */
    private static final long LESCAN_CALLBACK_TIMEOUT_DEFAULT = 800;
    /**
     * Returned by getLeScanCallbackTimeout in the order 800, 1000, 700, 1200, 1100 ms, then back
     * to 800.
     */
    static final long[] LESCAN_CALLBACK_TIMEOUT = {
            LESCAN_CALLBACK_TIMEOUT_DEFAULT, // LESCAN_CALLBACK_TIMEOUT_DEFAULT | 予備値
            1000,
            LESCAN_CALLBACK_TIMEOUT_DEFAULT - 100, // LESCAN_CALLBACK_TIMEOUT_DEFAULT | 予備値 2
            1200,
            1100 };
    /**
     * Index of the value returned last; it starts at -1 so the first call yields index 0, and it
     * is shared by every caller.
     */
    private static volatile int sLeScanCallbackTimeoutCounter = -1;
    /*
     * BluetoothAdapter#startLeScan の 再発行に必要な 遅延時間
     * (再発行を決定) リストで循環して返す
     */
    private static final long LESCAN_RESTART_DELAY_DEFAULT = 200;
    /**
     * Returned as 200, 70, 130, 110 ms by getLeScanRestartDelay; getLeScanCallbackTimeoutInSweep
     * advances the same rotation.
     */
    static final long[] LESCAN_RESTART_DELAY = {
            LESCAN_RESTART_DELAY_DEFAULT, // LESCAN_RESTART_DELAY_DEFAULT | 予備値
            70,
            130,
            110
    };
    /**
     * Starts at -1 so the first delay handed out is the default at index 0.
     */
    private static volatile int sLeScanRestartDelayCounter = -1;

    private static final long TIMEUNIT_SEC = 1000;
    private static final long TIMEUNIT_MIN = 60 * TIMEUNIT_SEC;
    private static final long TIMEUNIT_HOUR = 60 * TIMEUNIT_MIN;

    /*
     * Beacon Sweep Interval
     */
    public static final long BEACON_SWEEP_INTERVAL = 1 * TIMEUNIT_SEC;

    /*
     * Timeout before monitoring state expires.
     */
    public static final long MONITORING_EXPIRATION_TIMEOUT = 10 * TIMEUNIT_SEC;

    /*
     * Timeout for requesting the region state.
     */
    public static final long REGION_REQUEST_STATE_TIMEOUT = 3 * TIMEUNIT_SEC;

    /*
     * Auto stop monitoring or ranging after a half an hour.
     */
    public static final long LESCAN_AUTOSTOP_TIMEOUT = 30 * TIMEUNIT_MIN;

    /*
     * BluetoothAdapter#startLeScan の エラー再発行などに必要な 最大値 (ミリ秒)
     * 継続監査時間
     */
    public static final long BEACON_EXPIRED_TIME(final boolean calledFromServiceMode) {
        // Example: in service mode on a model outside the list, (true && true) picks 20, giving
        // 20000 ms; every other combination gives 10000 ms.
        return ((!NOT_LESCAN_RECOVERY && calledFromServiceMode) ? 20 : 10) * TIMEUNIT_SEC;
    }
    /*
     * BluetoothAdapter#startLeScan の 一応の距離判定
     */
    public static final long BEACON_PROXIMITY_TIMEOUT(final boolean calledFromServiceMode) {
        // Nine seconds less than the expiry time: 20000 - 9000 = 11000 ms, or 10000 - 9000 = 1000
        // ms.
        return BEACON_EXPIRED_TIME(calledFromServiceMode) - ( 7 + 2 /* 予備2秒 */ ) * TIMEUNIT_SEC;
    }

    /*
     * BluetoothAdapter#startLeScan の コールバック応答
     * タイムアウト時間
     *  (再発行したくなる時間を決定)
     */
    public static final long getLeScanCallbackTimeout(final boolean calledFromServiceMode) {
        // Returns -1 instead of a time for listed models outside service mode, and the rotation
        // counter is left unchanged in that case.
        if ((calledFromServiceMode == false) && NOT_LESCAN_RECOVERY) {
            return -1;
        }
        // Advance and wrap: after index 4 (1100 ms) the next call goes back to index 0 (800 ms).
        sLeScanCallbackTimeoutCounter = (sLeScanCallbackTimeoutCounter + 1)  % LESCAN_CALLBACK_TIMEOUT.length;
        return (LESCAN_CALLBACK_TIMEOUT[sLeScanCallbackTimeoutCounter]);
    }

    /*
     * BluetoothAdapter#startLeScan の 再発行に必要な 遅延時間
     * (再発行を決定)
     */
    public static final long getLeScanRestartDelay(final boolean calledFromServiceMode) {
        if ((calledFromServiceMode == false) && NOT_LESCAN_RECOVERY) {
            return -1;
        }
        // Four calls return 200, 70, 130, 110, and the fifth returns 200 again.
        sLeScanRestartDelayCounter = (sLeScanRestartDelayCounter + 1)  % LESCAN_RESTART_DELAY.length;
        return (LESCAN_RESTART_DELAY[sLeScanRestartDelayCounter]);
    }
    /*
     * sweep におけるコールバック応答のタイムアウト時間
     */
    public static final long getLeScanCallbackTimeoutInSweep(final boolean calledFromServiceMode) {
        if ((calledFromServiceMode == false) && NOT_LESCAN_RECOVERY) {
            return -1;
        }
        // Adds the next restart delay, so this call also moves the shared restart-delay rotation;
        // e.g. the first call overall returns 900 + 200 = 1100 ms, and a following
        // getLeScanRestartDelay returns 70.
        return 900 + getLeScanRestartDelay(calledFromServiceMode);
    }

    /**
     * Milliseconds since boot, including deep sleep, so intervals measured with it keep counting
     * while the device sleeps and do not jump with wall-clock changes.
     */
    public static long  elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
