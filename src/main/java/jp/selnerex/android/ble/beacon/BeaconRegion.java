/*
 * Describes a beacon region by UUID and optional major and minor, where -1 (DEFAULT) acts as a
 * wildcard, plus three notification flags. The public constructors validate the ranges, and
 * regionMatch tests a Beacon against the region. Equality and hashing cover UUID, major, minor and
 * identifier, but not the flags. Parcelable support writes and reads the fields in one fixed
 * order.
 */
package jp.selnerex.android.ble.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class BeaconRegion implements Cloneable, Parcelable {

    private static final boolean DEBUG = DebugUtils.DEBUG;
    private static final String LOG_TAG = DebugUtils.LOG_TAG;
    private static final String LOG_NAME = BeaconRegion.class.getSimpleName() + ".";
    private static final boolean VERBOSE = false || DEBUG;

    public static final int VALID_MIN = 0;
    public static final int VALID_MAX = 0xFFFF;
    /**
     * -1 lies outside the 0 to 65535 range, so it can mark a wildcard without clashing with a real
     * value.
     */
    public static final int DEFAULT = -1;

    public enum RegionState {
        Unknown,    /** not init */
        Inside,     /** entry beacon region*/
        Outside,    /** exit beacon region */
    }

    private final UUID mUuid;
    private final int mMajor;
    private final int mMinor;
    private final String mIdentifier;

    /**
     * By default, entry and exit notifications are on and display notification is off.
     */
    private boolean mNotifyOnEntry = true;
    private boolean mNotifyOnExit = true;
    private boolean mNotifyOnDisplay = false;

    /**
     * Reads in writeToParcel order, with each flag stored as one byte that is non-zero for true.
     * This path skips the range checks of the public constructor.
     */
    protected BeaconRegion(Parcel in) {
        this.mUuid = (UUID) in.readSerializable();
        this.mMajor = in.readInt();
        this.mMinor = in.readInt();
        this.mIdentifier = in.readString();
        this.mNotifyOnEntry = in.readByte() != 0;
        this.mNotifyOnExit = in.readByte() != 0;
        this.mNotifyOnDisplay = in.readByte() != 0;
    }

    /**
     * Each value must be DEFAULT or within 0 to 65535. A specific minor requires a specific major,
     * so (uuid, -1, 5, id) throws while (uuid, 5, -1, id) is accepted.
     */
    public BeaconRegion(UUID uuid, int major, int minor, String identifier) throws NullPointerException, IllegalArgumentException {
        if (uuid == null || identifier == null) {
            throw new NullPointerException();
        }
        if (major != DEFAULT) {
            // major valid
            if (major < VALID_MIN || VALID_MAX < major) {
                throw new IllegalArgumentException("invalid major value");
            }
            if (minor != DEFAULT) {
                if (minor < VALID_MIN || VALID_MAX < minor) {
                    throw new IllegalArgumentException("invalid minor value");
                }
            }
        } else if (minor != DEFAULT) {
            // undefined action
            throw new IllegalArgumentException("invalid minor for implicit major");
        }

        this.mUuid = uuid;
        this.mMajor = major;
        this.mMinor = minor;
        this.mIdentifier = identifier;
    }

    public BeaconRegion(UUID uuid, String identifier) throws NullPointerException, IllegalArgumentException {
        this(uuid, DEFAULT, DEFAULT, identifier);
    }

    public BeaconRegion(UUID uuid, int major, String identifier) throws NullPointerException, IllegalArgumentException {
        this(uuid, major, DEFAULT, identifier);
    }

    public String getIdentifier() {
        return mIdentifier;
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

    public void setNotifyOnEntry(boolean val) {
        mNotifyOnEntry = val;
    }

    public boolean getNotifyOnEntry() {
        return mNotifyOnEntry;
    }

    public void setNotifyOnExit(boolean val) {
        mNotifyOnExit = val;
    }

    public boolean getNotifyOnExit() {
        return mNotifyOnExit;
    }

    public void setNotifyEntryStateOnDisplay(boolean val) {
        mNotifyOnDisplay = val;
    }

    public boolean getNotifyEntryStateOnDisplay() {
        return mNotifyOnDisplay;
    }

    @Override
    public String toString() {
        // A wildcard -1 prints as -0001 under %05d. Flags print as 1 or 0 in the order entry,
        // exit, display.
        return String.format("Region[%s:%05d:%05d]%d,%d,%d:%s", getUuid(), getMajor(), getMinor(),
                getNotifyOnEntry() ? 1 : 0,
                getNotifyOnExit() ? 1 : 0,
                getNotifyEntryStateOnDisplay() ? 1 : 0,
                getIdentifier());
    }


    /**
     * A DEFAULT major or minor matches any beacon value. For example, a region with major 3 and
     * minor -1 matches every beacon with that UUID and major 3.
     */
    boolean regionMatch(Beacon beacon) {
        return this.mUuid.equals(beacon.getUuid())
                && (this.mMajor == DEFAULT || this.mMajor == beacon.getMajor())
                && (this.mMinor == DEFAULT || this.mMinor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object != null) {
            if (this == object) {
                sameSame = true;
            } else if (object instanceof BeaconRegion) {
                BeaconRegion that = (BeaconRegion)object;
                // The notification flags are left out, so two regions differing only in flags
                // compare equal. hashCode excludes the flags in the same way.
                sameSame = this.mMajor == that.mMajor &&
                        this.mMinor == that.mMinor &&
                        (this.mIdentifier != null ? this.mIdentifier.equals(that.mIdentifier) : that.mIdentifier == null) &&
                        (this.mUuid != null ? this.mUuid.equals(that.mUuid) : that.mUuid == null);
            }
        }

        return sameSame;
    }

    @Override
    public int hashCode() {
        int result = (mUuid != null) ? mUuid.hashCode() : 0;
        result = 31 * result + mMajor;
        result = 31 * result + mMinor;
        return 31 * result + ((mIdentifier != null) ? mIdentifier.hashCode() : 0);
    }

    /**
     * Object.clone copies the fields one to one. Because this class implements Cloneable, the
     * catch cannot run, so it is wrapped as AssertionError.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeSerializable(this.mUuid);
        dest.writeInt(this.mMajor);
        dest.writeInt(this.mMinor);
        dest.writeString(this.mIdentifier);
        dest.writeByte((byte) (this.mNotifyOnEntry ? 1 : 0));
        dest.writeByte((byte) (this.mNotifyOnExit ? 1 : 0));
        dest.writeByte((byte) (this.mNotifyOnDisplay ? 1 : 0));
    }

    public static final Creator<BeaconRegion> CREATOR = new Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel source) {
            return new BeaconRegion(source);
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };
}
