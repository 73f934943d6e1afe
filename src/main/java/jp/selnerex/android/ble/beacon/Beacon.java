/*
 * Holds one detected beacon: its fixed identity (device, UUID, major, minor) plus the proximity,
 * accuracy, averaged RSSI, measured power and scan time copied from a ParsedBeaconData. equals and
 * hashCode use only the identity fields and the device. sortByAccuracy orders lists with a shared
 * comparator. Parcelable support writes and reads the fields in one fixed order, so both sides
 * must change together.
 */
package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class Beacon implements Parcelable {
    private static final boolean DEBUG = DebugUtils.DEBUG;
    private static final String LOG_TAG = DebugUtils.LOG_TAG;
    private static final String LOG_NAME = Beacon.class.getSimpleName() + ".";
    private static final boolean VERBOSE = false || DEBUG;

    /**
     * The comparator holds no state, so one shared instance serves every sort.
     */
    private static BeaconAccuracyComparator sComparator = new BeaconAccuracyComparator();

    public enum Proximity {
        Unknown,
        Immediate,
        Near,
        Far,
    }

    private final BluetoothDevice mDevice;
    private final UUID mUuid;
    private final int mMajor;
    private final int mMinor;
    private Proximity mProximity;
    /**
     * A negative value means accuracy is unknown, and the comparator sorts such beacons last.
     */
    private double mAccuracy = -1;
    private int mRssiAverage;

    private int mMeasuredPower;
    private long mScanTime;

    /**
     * Caches toString output. The fields it formats are final, so the cached text always matches
     * the current values.
     */
    private String mStr = null;

    private Beacon(BluetoothDevice device, UUID uuid, int major, int minor) {
        this.mDevice = device;
        this.mUuid = uuid;
        this.mMajor = major;
        this.mMinor = minor;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one method must
     * be mirrored in the other.
     */
    protected Beacon(Parcel in) {
        this.mDevice = in.readParcelable(Beacon.class.getClassLoader());
        this.mUuid = (UUID) in.readSerializable();
        this.mMajor = in.readInt();
        this.mMinor = in.readInt();
        this.mAccuracy = in.readDouble();
        this.mProximity = (Proximity) in.readValue(Beacon.class.getClassLoader());
        this.mMeasuredPower = in.readInt();
        this.mScanTime = in.readLong();
        this.mRssiAverage = in.readInt();
    }

    Beacon(ParsedBeaconData data) {
        this(data.getDevice(), data.getUuid(), data.getMajor(), data.getMinor());
        this.mRssiAverage = data.getMeanRssi();
        this.mProximity = data.getProximity();
        this.mAccuracy = data.getAccuracy();
        this.mScanTime = data.getScanTime();
        this.mMeasuredPower = data.getMeasuredPower();
    }

    public UUID getUuid() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public Proximity getProximity() {
        return mProximity;
    }

    public double getAccuracy() {
        return mAccuracy;
    }

    public int getRssi() {
        return mRssiAverage;
    }

    int getPeripheralMeasuredPower() {
        return mMeasuredPower;
    }

    long getScanTime() {
        return mScanTime;
    }

    BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    @Override
    public String toString() {
        if (mStr == null) {
            // %05d pads major and minor to five digits, so major 1 prints as 00001.
            mStr = String.format("Beacon[%s:%05d:%05d]%s", getUuid(), getMajor(), getMinor(), mDevice);
        }
        return mStr;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && o instanceof Beacon) {
            final Beacon that = (Beacon)o;

            /* 同じDeviceか調べる */
            final BluetoothDevice otherDevice = that.getBluetoothDevice();
            // Devices match when both are null or when both are non-null and equal. If exactly one
            // side is null, the beacons are unequal even when UUID, major and minor agree.
            if ((otherDevice != null || this.mDevice == null) && (otherDevice == null || otherDevice.equals(this.mDevice))) {
                if (this.mUuid.equals(that.getUuid())
                        && this.mMajor == that.getMajor()
                        && this.mMinor == that.getMinor()) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, so equal beacons get equal hashes.
        int result = mUuid.hashCode();
        result = 31 * result + mMajor;
        result = 31 * result + mMinor;
        return 31 * result + ((mDevice != null) ? mDevice.hashCode() : 0);
    }

    public static void sortByAccuracy(List<Beacon> beaconList) {
        Collections.sort(beaconList, sComparator);
    }

    private static class BeaconAccuracyComparator implements Comparator<Beacon> {

        @Override
        public int compare(Beacon lhs, Beacon rhs) {
            // Unknown (negative) accuracy is mapped to the largest double. Accuracies 0.5, -1 and
            // 2.0 therefore sort as 0.5, 2.0, -1.
            final double lv = (lhs.mAccuracy < 0.0) ? Double.MAX_VALUE : lhs.mAccuracy;
            final double rv = (rhs.mAccuracy < 0.0) ? Double.MAX_VALUE : rhs.mAccuracy;
            final double d = lv - rv;
            // Returns only the sign of the difference, because casting a double difference to int
            // would turn small gaps like 0.3 into 0.
            return (d < 0.0) ? -1 : ((d == 0.0) ? 0 : 1);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field by field.
        dest.writeParcelable(this.mDevice, 0);
        dest.writeSerializable(this.mUuid);
        dest.writeInt(this.mMajor);
        dest.writeInt(this.mMinor);
        dest.writeDouble(this.mAccuracy);
        dest.writeValue(this.mProximity);
        dest.writeInt(this.mMeasuredPower);
        dest.writeLong(this.mScanTime);
        dest.writeInt(this.mRssiAverage);
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel source) {
            return new Beacon(source);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
