/*
 * Classifies a beacon's distance as Immediate, Near, Far or Unknown from received signal strength.
 * Transmit power levels passed to reportTxPowerLevel are kept in a static concurrent map. When
 * determine finds a level for the device, it compares path loss against per-model thresholds
 * parsed from an embedded JSON table, shifted by the gap between the beacon's measured power and a
 * default for that level. Without a reported level, it falls back to the plain difference between
 * RSSI and measured power, so a level must be reported before the path-loss branch can apply.
 */
package jp.selnerex.android.ble.proximity;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.selnerex.android.ble.beacon.Beacon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProximityDeterminer {
    /**
     * Fallback thresholds in dB for Immediate, Near and Far, used when the running model has no
     * row in PATHLOSS_TABLE.
     */
    private static final String STANDARD_PATHLOSS_TABLE = "{\"pathloss\":{\"I\":53,\"N\":73,\"F\":99}}";
    /**
     * Built once at class load from createTable rows; each row keys its thresholds by model name
     * prefixed with "a:".
     */
    private static final String PATHLOSS_TABLE = "{"
            + "\"Table\":["
            + createTable("302HW",           48,  68, 94)
            + createTable("304SH",           47,  67, 93)
            + createTable("305SH",           57,  77, 103)
            + createTable("401SO",           59,  74, 100)
            + createTable("402SH",           50,  77, 103)
            + createTable("6050F",           64,  83, 109)
            + createTable("AST21",           54,  74, 100)
            + createTable("CP-F50ak",        70,  90, 116)
            + createTable("F-02G",           60,  77, 103)
            + createTable("F-03G",           60,  75, 101)
            + createTable("F-05F",           52,  72, 98)
            + createTable("F-06F",           54,  74, 100)
            + createTable("FT142D",          53,  73, 99)
            + createTable("GT-I9505G",       50,  70, 96)
            + createTable("HTL23",           51,  71, 97)
            + createTable("HUAWEI G6-L22",   63,  83, 109)
            + createTable("HUAWEI P7-L10",   54,  74, 100)
            + createTable("K00Y",            57,  78, 104)
            + createTable("K010",            49,  69, 95)
            + createTable("K011",            45,  65, 91)
            + createTable("K014",            50,  70, 96)
            + createTable("KYY23",           52,  72, 98)
            + createTable("KYY24",           53,  73, 99)
            + createTable("Lenovo B8080-F",  56,  76, 101)
            + createTable("LG-D620",         54,  74, 100)
            + createTable("LGL24",           53,  73, 99)
            + createTable("Nexus 9",         48,  69, 95)
            + createTable("SC-01F",          58,  78, 104)
            + createTable("SC-01G",          58,  76, 102)
            + createTable("SC-02F",          45,  65, 91)
            + createTable("SC-02G",          63,  84, 110)
            + createTable("SC-03G",          50,  73, 99)
            + createTable("SC-04E",          51,  71, 97)
            + createTable("SC-04F",          61,  81, 107)
            + createTable("SCL22",           54,  74, 100)
            + createTable("SCL23",           60,  80, 106)
            + createTable("SCL24",           54,  74, 100)
            + createTable("SCT21",           60,  84, 110)
            + createTable("SH-01G",          65,  77, 103)
            + createTable("SH-02G",          66,  76, 102)
            + createTable("SH-04F",          48,  68, 94)
            + createTable("SH-06F",          55,  75, 101)
            + createTable("SHIELD Tablet",   47,  72, 98)
            + createTable("SHL25",           53,  73, 99)
            + createTable("SM-T700",         63,  83, 109)
            + createTable("SM-T800",         51,  71, 97)
            + createTable("SO-01G",          51,  67, 93)
            + createTable("SO-03F",          58,  78, 104)
            + createTable("SO-04F",          58,  78, 104)
            + createTable("SO-05F",          54,  74, 100)
            + createTable("SOL25",           57,  77, 103)
            + createTable("SOL26",           58,  72, 98)
            + createTable("SOT21",           52,  72, 98)
            + createTable("Venue 8 3840",    49,  69, 95)
            + createTable("ZTE Blade Vec 4G", 59, 77, 103)
            + "]}";

    /**
     * Keyed by upper-case address; this class only adds or overwrites entries, so a later report
     * for the same address replaces the earlier level.
     */
    private static Map<String, Byte> sTxPowerLevelMap = new ConcurrentHashMap<String, Byte>();

    public static void reportTxPowerLevel(BluetoothDevice device, byte txPowerLevel) {
        String peripheral = device.getAddress().toUpperCase();
        // Derives a second address by OR-ing 0xC0 into the first octet, e.g. 12:34:56:78:9A:BC
        // becomes D2:34:56:78:9A:BC; the octet is then always at least C0, so toHexString yields
        // two digits and the address width is kept.
        String broadcaster = peripheral.replaceFirst("[0-9A-F]{2}",
                Integer.toHexString((byte) (Integer.parseInt(peripheral.split(":")[0], 16) | 0xc0) & 0xff)).toUpperCase();

        // Storing the level under both addresses lets determine find it whichever of the two the
        // scan reports.
        sTxPowerLevelMap.put(peripheral, txPowerLevel);
        sTxPowerLevelMap.put(broadcaster, txPowerLevel);
    }

    public static Beacon.Proximity determine(BluetoothDevice device, int rssi, int measuredPower) {
        Beacon.Proximity ret = Beacon.Proximity.Unknown;

        // Uses the same upper-casing as reportTxPowerLevel, so mixed-case addresses still match.
        Byte txPowerLevel = sTxPowerLevelMap.get(device.getAddress().toUpperCase());
        if (txPowerLevel == null) {
            int diff = rssi - measuredPower;
            // Example: rssi -50 with measuredPower -62 gives diff 12, Immediate; rssi -60 with -59
            // gives -1, Near; any diff below -10 is Far.
            ret = (10 <= diff) ? Beacon.Proximity.Immediate : (-10 <= diff) ? Beacon.Proximity.Near : Beacon.Proximity.Far;
        } else {
            // Path loss in dB, e.g. level -6 and rssi -80 give 74.
            int pathloss = txPowerLevel - rssi;
            // Shifts every threshold by how far the beacon's measuredPower departs from the
            // default for its level.
            int diff = getMeasuredPowerDifference(txPowerLevel, measuredPower);

            int[] table = getPathlossTable(getLocalPathlossTable());
            if (table != null) {
                // Worked case: level -6 with measuredPower -72 gives diff 3, so the fallback
                // bounds become 56, 76 and 102, and a pathloss of 74 is Near. A loss above the Far
                // bound, or a null table, leaves the result Unknown.
                if (pathloss <= (table[0] + diff)) {
                    ret = Beacon.Proximity.Immediate;
                } else if (pathloss <= (table[1] + diff)) {
                    ret = Beacon.Proximity.Near;
                } else if (pathloss <= (table[2] + diff)) {
                    ret = Beacon.Proximity.Far;
                }
            }
        }

        return ret;
    }

    private static int getMeasuredPowerDifference(byte txPowerLevel, int measuredPower) {
        // default measured power for each advertised txPowerLevel //
        int[][] defaultMeasuredPower = {{-18, -77}, {-14, -75}, {-10, -74}, {-6, -69}, {-2,-65}, {2, -63}};

        int ret = 0;

        for (int i = 0; i < defaultMeasuredPower.length; i++) {
            // Example: level -6 fails -18, -14 and -10, then matches -6, giving -69 -
            // measuredPower; levels above 2 match no row and return 0, leaving the thresholds
            // unshifted.
            if (txPowerLevel <= defaultMeasuredPower[i][0]) {
                ret = defaultMeasuredPower[i][1] - measuredPower;
                break;
            }
        }

        return ret;
    }

    private static int[] getPathlossTable(JSONObject jsonObject) {
        int[] table = null;

        if (jsonObject != null) {
            // Only the first three slots are filled from JSON; the fourth keeps its -128 start
            // value.
            table = new int[4];
            table[0] = table[1] = table[2] = table[3] = -128;

            try {
                table[0] = jsonObject.getInt("I");
                table[1] = jsonObject.getInt("N");
                table[2] = jsonObject.getInt("F");
            } catch (JSONException e) {
                // Any missing or non-numeric key discards the whole table, so determine then
                // reports Unknown.
                table = null;
            }
        }

        return table;
    }

    private static JSONObject getLocalPathlossTable() {
        // Rows are stored as "a:" plus the model name, so the same prefix is added here before the
        // case-insensitive comparison.
        String myModel = String.format("a:%s", Build.MODEL);
        JSONObject jsonObject = null;

        try {
            // Parses the full embedded table on every call, and the first row whose key matches
            // wins.
            JSONArray jsonArray = (new JSONObject(PATHLOSS_TABLE)).getJSONArray("Table");
            for (int i = 0, n = jsonArray.length(); i < n; i++) {
                JSONObject data = jsonArray.getJSONObject(i);
                String term = data.getString("central");
                if (myModel.equalsIgnoreCase(term)) {
                    jsonObject = data.getJSONObject("pathloss");
                    break;
                }
            }
        } catch (JSONException e) {
        }

        // Null here means no row matched or parsing failed part-way, so the standard thresholds
        // apply.
        if (jsonObject == null) {
            try {
                jsonObject = (new JSONObject(STANDARD_PATHLOSS_TABLE)).getJSONObject("pathloss");
            } catch (JSONException e) {
            }
        }

        return jsonObject;
    }

    private static String createTable(String buildModel, int immediate, int near, int far) {
        // Each row ends with a comma so rows can be concatenated directly inside the array
        // literal.
        return String.format("{\"central\":\"a:%s\",\"pathloss\":{\"I\":%d,\"N\":%d,\"F\":%d}},", buildModel, immediate, near, far);
    }
}
