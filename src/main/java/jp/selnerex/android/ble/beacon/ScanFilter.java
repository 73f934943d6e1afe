/*
 * Holds scan targets as a map from proximity UUID to a list of packed major/minor values. `add`
 * orders each list with the match-all entry first, then major-group entries, then exact values.
 * `matches` accepts a beacon whose UUID has an exact, major-group or match-all entry. `remove`
 * deletes a UUID once its list empties, so a list that exists always has at least one element.
 */
package jp.selnerex.android.ble.beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

class ScanFilter extends HashMap<UUID, ArrayList<Long>> {
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final String LOG_TAG = "BeaconSdk";
    private static final String LOG_NAME = new StringBuilder()
            .append(ScanFilter.class.getSimpleName()).append(".").toString();

    ScanFilter() {
    }

    boolean add(BeaconId bi) {
        final UUID proximityUuid = bi.mProximityUuid;
        long majorMinor = bi.mMajorMinor;
        return add(proximityUuid, majorMinor);
    }

    synchronized boolean add(UUID proximityUuid, int major, int minor) {
        long majorMinor = BeaconId.joinMajorMinor(major, minor);
        return add(proximityUuid, majorMinor);
    }

    /**
     * Returns false only for a duplicate, leaving the list unchanged.
     */
    synchronized boolean add(UUID proximityUuid, long majorMinor) {
        boolean result = false;
        ArrayList<Long> majors = get(proximityUuid);
        if (majors == null) {
            majors = new ArrayList<Long>();
            majors.add(majorMinor);
            put(proximityUuid, majors);
            result = true;
        } else if (majors.contains(majorMinor)) {
        } else if (majorMinor == BeaconId.ALL_MAJORMINOR) {
            // -1 matches everything and is kept first
            majors.add(0, majorMinor);
            result = true;
        } else if (BeaconId.isMajorGroup(majorMinor)) {
            // The list is non-empty here, so reading index 0 is safe; a group entry goes straight
            // after a leading match-all entry.
            Long first = majors.get(0);
            if (first == BeaconId.ALL_MAJORMINOR) {
                majors.add(1, majorMinor);
            } else {
                majors.add(0, majorMinor);
            }
            result = true;
        } else {
            majors.add(majorMinor);
            result = true;
        }

        return result;
    }

    synchronized boolean remove(BeaconId bi) {
        final UUID proximityUuid = bi.mProximityUuid;

        boolean result = false;
        ArrayList<Long> majors = get(proximityUuid);
        // Boxing to `Long` makes this remove by value rather than by list position.
        if (majors != null && majors.remove(Long.valueOf(bi.mMajorMinor))) {
            if (majors.isEmpty()) {
                remove(proximityUuid);
            }
            result = true;
        }

        return result;
    }

    synchronized boolean contains(BeaconId bi) {
        ArrayList<Long> majors = get(bi.mProximityUuid);

        boolean result = false;
        if (majors != null) {
            long majorMinor = bi.mMajorMinor;
            // Tests exact membership only; a beacon covered by a group or match-all entry gives
            // false here, unlike `matches`.
            result = majors.contains(majorMinor);
        }

        return result;
    }

    synchronized boolean matches(BeaconId bi) {
        ArrayList<Long> majors = get(bi.mProximityUuid);

        boolean result = false;
        if (majors != null) {
            long majorMinor = bi.mMajorMinor;
            // Setting the minor bits through `ALL_MINOR_MASK` forms the major-group key that `add`
            // would store for this beacon's major.
            long major = majorMinor | BeaconId.ALL_MINOR_MASK;
            for (long val : majors) {
                if (val != majorMinor && val != major && val != BeaconId.ALL_MAJORMINOR) {
                    continue;
                }

                result = true;
                break;
            }
        }

        return result;
    }
}
