/*
 * Keys a beacon by UUID, with major and minor packed into one long: major in the high 32 bits,
 * minor in the low 32. Wildcards are encoded in that long. Low bits all ones means any minor, and
 * -1 means any major and minor. covers tests a concrete ID against a possibly wildcard one, and
 * isOneOf asks the same question from the concrete side.
 */
package jp.selnerex.android.ble.beacon;

import java.util.UUID;

class BeaconId {

    private static final boolean DEBUG = DebugUtils.DEBUG;
    private static final String LOG_TAG = DebugUtils.LOG_TAG;
    private static final String LOG_NAME = BeaconId.class.getSimpleName() + ".";

    private static final boolean VERBOSE = false || DEBUG;

    static final long ALL_MINOR_MASK = 0xFFFFFFFFL;
    static final long ALL_MAJORMINOR = -1;

    protected final UUID mProximityUuid;
    protected final int mMajor;
    protected final int mMinor;
    protected final long mMajorMinor;

    BeaconId(UUID proximityUuid, int major, int minor) {
        this.mProximityUuid = proximityUuid;
        // Masking the minor stops sign extension from overwriting the major bits. Major 1 and
        // minor 2 give 0x0000000100000002.
        this.mMajorMinor = ((long) major << 32) | (minor & 0xFFFFFFFFL);
        this.mMajor = major;
        this.mMinor = minor;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == this) {
            result = true;
        } else if (o != null && o instanceof BeaconId) {
            final BeaconId that = (BeaconId)o;
            if (this.mProximityUuid.equals(that.mProximityUuid)
                    && this.mMajorMinor == that.mMajorMinor) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return 31 * mProximityUuid.hashCode() + (int) (mMajorMinor ^ (mMajorMinor >>> 32));
    }

    int getMajor() {
        return mMajor;
    }

    int getMinor() {
        return mMinor;
    }

    UUID getUuid() {
        return mProximityUuid;
    }

    /**
     * Treats this as the pattern. joinMajorMinor(1, -1) gives 0x00000001FFFFFFFF, which covers an
     * ID with major 1 and minor 2 because OR-ing the mask into 0x0000000100000002 yields that same
     * value.
     */
    boolean covers(BeaconId id) {
        return id != null
                && mProximityUuid.equals(id.mProximityUuid)
                && (mMajorMinor == id.mMajorMinor
                    || mMajorMinor == (id.mMajorMinor | ALL_MINOR_MASK)
                    || mMajorMinor == ALL_MAJORMINOR);
    }

    boolean isOneOf(BeaconId otherId) {
        return (otherId != null) ? otherId.covers(this) : false;
    }

    /**
     * MinorがワイルドカードとなったMajorに対する疑似的なID構成
     */
    static long joinMajorMinor(int major, int minor) {
        // A major of -1 gives the all-match value whatever the minor is. A minor of -1 fills the
        // low 32 bits with ones to mean any minor of that major.
        return (major == -1) ? -1 : ((minor == -1) ? ((long) major << 32) | ALL_MINOR_MASK : ((long) major << 32) | (minor & 0xFFFFFFFFL));
    }

    /**
     * Also true for -1, since its low 32 bits are all ones.
     */
    static boolean isMajorGroup(long majorMinor) {
        return (majorMinor & ALL_MINOR_MASK) == ALL_MINOR_MASK;
    }

}
