/*
 * Decodes a BLE advertising record into a beacon sighting (proximity UUID, major, minor and
 * measured power) tied to the device that sent it, and collects signal strength over repeated
 * sightings. `parse` feeds a copy of the record to `AdvertisingDataParser` and builds the object
 * from the Apple manufacturer-specific data. `update` then merges later sightings of the same
 * beacon. The inner `Statistics` ring buffer stores RSSI samples and raises the shared `mNeedCalc`
 * flag. The mean-RSSI, accuracy and proximity getters recompute lazily from that buffer, writing
 * this object's cached fields. Equality needs both the `BeaconId` identity and the same device.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.UUID;

import jp.selnerex.android.ble.AdvertisingDataParser;
import jp.selnerex.android.ble.proximity.ProximityDeterminer;

class ParsedBeaconData extends BeaconId {
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_DUMP = false;
    private static final boolean VERBOSE_DUMP_RAW = false;
    private static final boolean VERBOSE_DUMP_BLD = false;
    private static final String LOG_TAG = "BeaconSdk";
    private static final String LOG_NAME = new StringBuilder()
            .append(ParsedBeaconData.class.getSimpleName()).append(".").toString();

    /**
     * Manufacturer data is decoded as a beacon only under this Bluetooth company identifier.
     */
    private static final int CAMPANY_ID_APPLE = 0x00_4C;

    private final BluetoothDevice mDevice;
    private int mMeasuredPower;
    private int mScanRssi;
    private long mScanTime;
    private final Statistics mStatistics = new Statistics();

    /**
     * These three results are written only by `Statistics`; -1.0 accuracy and `Unknown` proximity
     * mean nothing has been computed yet.
     */
    private int mMeanRssi = 0;
    private double mAccuracy = -1.0;
    private Beacon.Proximity mProximity = Beacon.Proximity.Unknown;
    private boolean mNeedCalc = false;
    private boolean mHasServiceUuid = false;

    private String mStr = null;

    private ParsedBeaconData(BluetoothDevice device, UUID proximityUuid, int major, int minor,
            int measuredPower, int rssi, long scanTime) {
        super(proximityUuid, major, minor);
        mDevice = device;
        mMeasuredPower = measuredPower;
        mScanRssi = rssi;
        mScanTime = scanTime;

        // The first sighting counts as a sample, so the getters can compute at once, unless the
        // RSSI was 0, which `addRssi` ignores.
        mStatistics.addRssi(rssi);
    }

    BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * A missing device on both sides counts as a match, while a null device on the other side
     * against a real one here does not.
     */
    boolean isSameDevice(Object obj) {
        boolean matched = false;
        BluetoothDevice oppDev = null;
        if (obj instanceof ParsedBeaconData) {
            oppDev = ((ParsedBeaconData) obj).getDevice();

            if (oppDev == null && mDevice == null) {
                matched = true;
            } else if (oppDev != null) {
                matched = oppDev.equals(mDevice);
            }
        }
        return matched;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && isSameDevice(obj);
    }

    @Override
    public String toString() {
        // Built once and cached for all later calls.
        if (mStr == null) {
            mStr = String.format("PBeacon[%s:%05d:%05d]%s", mProximityUuid.toString(),
                    getMajor(), getMinor(), mDevice);
        }
        return mStr;
    }

    void update(ParsedBeaconData newData) {
        if (this.mMeasuredPower != newData.mMeasuredPower) {
            if (DebugUtils.ERROR_LOG) {
                Log.w(LOG_TAG,
                        new StringBuilder()
                                .append(LOG_NAME).append("update - different measured-power: for ")
                                .append(this.toString()).append("\n")
                                .append("  old{mpw:").append(this.mMeasuredPower)
                                .append(", rssi:").append(this.mScanRssi)
                                .append(", dev:").append(this.mDevice).append("}\n")
                                .append("  new{mpw:").append(newData.mMeasuredPower)
                                .append(", rssi:").append(newData.mScanRssi)
                                .append(", dev:").append(newData.mDevice).append("}")
                                .toString());
            }
            // Samples taken against the old measured power would skew accuracy and proximity, so
            // the history is reset first. The incoming sample then becomes the first of the new
            // window.
            clearHistory();

            this.mMeasuredPower = newData.mMeasuredPower;
        }
        this.mScanRssi = newData.mScanRssi;
        this.mScanTime = newData.mScanTime;
        this.mStatistics.addRssi(newData.mScanRssi);
    }

    void clearHistory() {
        mStatistics.clearHistory();
    }

    long getScanTime() {
        return mScanTime;
    }

    int getMeasuredPower() {
        return mMeasuredPower;
    }

    /**
     * Gives the short average of samples added since the last calculation, not the
     * outlier-filtered average that drives proximity and accuracy.
     */
    int getMeanRssi() {
        if (mNeedCalc) {
            mStatistics.calculate();
        }
        return mMeanRssi;
    }

    double getAccuracy() {
        if (mNeedCalc) {
            mStatistics.calculate();
        }
        return mAccuracy;
    }

    boolean hasServiceUuid() {
        return mHasServiceUuid;
    }

    Beacon.Proximity getProximity() {
        if (mNeedCalc) {
            mStatistics.calculate();
        }
        return mProximity;
    }

    static ParsedBeaconData parse(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // The parser works on a private copy, so the caller's array is left untouched.
        byte[] copy = new byte[scanRecord.length];
        System.arraycopy(scanRecord, 0, copy, 0, scanRecord.length);

        // A one-element array lets the anonymous listener hand its result back out.
        final ParsedBeaconData[] result = { null };

        AdvertisingDataParser parser = new AdvertisingDataParser();
        try {
            parser.parse(copy, new AdvertisingDataParser.ParserListener() {
                @Override
                public void setManufacturerSpecificData(int campanyId, byte[] data) {
                    if (campanyId == CAMPANY_ID_APPLE) {
                        // If the record holds several Apple entries, the last one wins, even when
                        // it decodes to null.
                        result[0] = fromManufacturerSpecificData(device, data, rssi);
                    }
                }

                @Override
                public void setTxPowerLevel(byte dbm) {
                    ProximityDeterminer.reportTxPowerLevel(device, dbm);
                }

                @Override
                public void setServiceUUID(byte[] uuid) {
                    // The flag is set only when the beacon entry came before the service UUID in
                    // the record.
                    if (result[0] != null) {
                        result[0].mHasServiceUuid = true;
                    }
                }
            });
        } catch (Exception e) {
            // Any parser failure is reported like a record with no beacon.
            return null;
        }

        return result[0];
    }

    private static ParsedBeaconData fromManufacturerSpecificData(BluetoothDevice device,
            byte[] data, int rssi) {
        int type = data[0] & 0xff;
        int size = data[1] & 0xff;

        // The declared length in `data[1]` must cover all the bytes after the two-byte header; a
        // shorter claim rejects the entry.
        if (size < data.length - 2) {

            return null;
        }

        int index = 2;
        // 21 bytes are needed for the fixed layout: 16 for the UUID, 2 for major, 2 for minor and
        // 1 for power. The type byte is not checked.
        if (size >= 21) {
            // 16-byte proximity UUID, big-endian
            long msBits = 0;
            for (; index < (2 + 8); index++) {
                msBits <<= 8;
                msBits |= (long) (data[index] & 0xff);
            }
            long lsBits = 0;
            for (; index < (2 + 8 + 8); index++) {
                lsBits <<= 8;
                lsBits |= (long) (data[index] & 0xff);
            }
            UUID proximityUuid = new UUID(msBits, lsBits);

            // Major and minor are big-endian; bytes 0x01 0x02 give 258.
            int major = (data[index++] & 0xff) << 8;
            major |= data[index++] & 0xff;

            int minor = (data[index++] & 0xff) << 8;
            minor |= data[index++] & 0xff;

            // signed byte: measured power at 1m in dBm
            int measuredPower = data[index++];

            long scanTime = SdkConfig.elapsedRealtime();

            return new ParsedBeaconData(device, proximityUuid,
                    major, minor, measuredPower, rssi, scanTime);
        } else {
            return null;
        }
    }

    /**
     * Keeps the latest 64 RSSI samples in a ring and computes the derived values into the outer
     * fields under its own lock.
     */
    private class Statistics {
        private static final int RSSI_BUFSIZE = 64;
        private static final int RSSI_IDXMASK = RSSI_BUFSIZE - 1;
        private static final int RSSI_SHORTWINDOW = 16;

        private int mCurrIndex = 0;
        private int mLastIndex = 0;
        private final int[] mRssi = new int[RSSI_BUFSIZE];

        synchronized void addRssi(int rssi) {
            if (rssi == 0) {
                return;
            }

            // The mask works because the buffer size is a power of two; `mCurrIndex` keeps
            // counting, so sample number 65 (index 64) overwrites slot 0.
            int bufIdx = mCurrIndex & RSSI_IDXMASK;
            mRssi[bufIdx] = rssi;

            mCurrIndex++;
            mNeedCalc = true;
        }

        @SuppressWarnings("boxing")
        synchronized void calculate() {
            long rssiSum = 0;
            long rssiSquareSum = 0;
            int total = Math.min(mCurrIndex, RSSI_BUFSIZE);
            // For example, with `mCurrIndex` 70 and `mLastIndex` 60, `total` is 64 and `window` is
            // 10, and the walk starts at slot 69 & 63 = 5.
            int window = Math.min((mCurrIndex - mLastIndex), RSSI_SHORTWINDOW);
            // The "short" average covers the samples added since the last calculation, at most 16.
            window = Math.min(window, total);

            // With no new samples, the earlier results stay in place.
            if (window == 0) {
                return;
            }

            int index = mCurrIndex - 1;

            int rs = 0;
            for (rs = 0; rs < window; rs++) {
                int bufIdx = index & RSSI_IDXMASK;
                final int val = mRssi[bufIdx];

                rssiSum += val;
                rssiSquareSum += val * val;
                index--;
            }
            int rssiShortAve = (int) (rssiSum / window);

            for (; rs < total; rs++) {
                int bufIdx = index & RSSI_IDXMASK;
                final int val = mRssi[bufIdx];

                rssiSum += val;
                rssiSquareSum += val * val;
                index--;
            }

            double rssiAve = (double) rssiSum / total;
            // Population variance as mean of squares minus the squared mean. For samples -60, -60,
            // -70 and -70, the mean is -65, the variance is 4250 - 4225 = 25 and the deviation is
            // 5.
            double rssiVar = ((double) rssiSquareSum) / total - rssiAve * rssiAve;
            double rssiSdev = Math.sqrt(rssiVar);

            double startR = rssiAve - rssiSdev;
            double endR = rssiAve + rssiSdev;

            // drop samples outside one standard deviation and re-average
            index = mCurrIndex - 1;
            long rssiSum1r = rssiSum;
            int valNum1r = total;
            for (int i = 0; i < total; i++) {
                int bufIdx = index & RSSI_IDXMASK;
                final int val = mRssi[bufIdx];
                index--;
                // The bounds are inclusive, so in the example above the range [-70, -60] drops
                // nothing.
                if (val < startR || endR < val) {
                    rssiSum1r -= val;
                    valNum1r--;
                }
            }

            // If every sample was dropped, the unfiltered average is kept.
            if (valNum1r > 0) {
                rssiAve = (double) rssiSum1r / valNum1r;
            }

            mMeanRssi = rssiShortAve;

            mProximity = ProximityDeterminer.determine(mDevice, (int) rssiAve, mMeasuredPower);

            // log-distance path loss model with exponent 2
            double txRssi = rssiAve
                    - mMeasuredPower;
            // The distance is 10^(-(avg - power)/20). With an average of -79 and a power of -59,
            // txRssi is -20 and the accuracy is 10.
            mAccuracy = Math.pow(10d, -(0d + txRssi / (10d * 2d)));

            // Marks these samples as seen, so the next short window counts only newer ones.
            mLastIndex = mCurrIndex;
            mNeedCalc = false;
        }

        /**
         * Slots are not zeroed; resetting `mCurrIndex` makes `total` ignore them until they are
         * overwritten.
         */
        synchronized void clearHistory() {
            mLastIndex = 0;
            mCurrIndex = 0;
            mAccuracy = -1.0;
            mMeanRssi = 0;
            mProximity = Beacon.Proximity.Unknown;
            mNeedCalc = false;
        }
    }
}
