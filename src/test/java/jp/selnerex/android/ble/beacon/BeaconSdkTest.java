/*
 * Tests the BLE beacon SDK over BeaconAir, a stub radio that builds advertisement records,
 * advances time and settles posted work. The first tests check parsing of advertisement records,
 * ScanFilter matching and its locking, and that beacons, regions and ids stay equal after a round
 * trip through a Parcel. The rest start region monitoring on BeaconLocationManager, let time pass,
 * advertise beacons, and compare the enter, exit and failed events that the listener set up before
 * each test records as strings. The scan worker test checks that the 30-minute automatic stop
 * reports a single timeout.
 */
package jp.selnerex.android.ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.rentarex.ideye.stubs.BeaconAir;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BeaconSdkTest {

	static final String UUID1 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
	static final String UUID2 = "74278bda-b644-4520-8f0c-720eaf059935";

	/**
	 * Collects strings such as "enter 1/1" in the order the listener receives them; failures are
	 * recorded too, so an unexpected one shows up in the comparisons.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	BeaconLocationManager manager;

	@Before
	public void setUp() {
		BeaconAir.bluetoothOn(RuntimeEnvironment.getApplication());
		manager = new BeaconLocationManager(RuntimeEnvironment.getApplication());
		manager.setListener(new BeaconLocationListener() {
			public void failedMonitoringForRegion(BeaconLocationManager m, BeaconRegion r, BeaconLocationManager.Error e) { events.add("failed " + r.getIdentifier()); }
			public void failedRangingBeaconsInRegion(BeaconLocationManager m, BeaconRegion r, BeaconLocationManager.Error e) { }
			public void notifyDeterminedStateForRegion(BeaconLocationManager m, BeaconRegion.RegionState s, BeaconRegion r) { }
			public void notifyEnterRegion(BeaconLocationManager m, BeaconRegion r) { events.add("enter " + r.getIdentifier()); }
			public void notifyExitRegion(BeaconLocationManager m, BeaconRegion r) { events.add("exit " + r.getIdentifier()); }
			public void notifyRangeBeaconsInRegion(BeaconLocationManager m, ArrayList<Beacon> b, BeaconRegion r) { }
			public void notifyStartedMonitoringForRegion(BeaconLocationManager m, BeaconRegion r) { }
		});
	}

	/**
	 * A major or minor of -1 leaves that part open, as the filter test shows for BeaconId.
	 */
	private void monitor(String uuid, int major, int minor, String name) {
		manager.startMonitoringForRegion(new BeaconRegion(UUID.fromString(uuid), major, minor, name));
		BeaconAir.settle();
	}

	@Test
	public void parsesIBeaconAdvertisementsOnly() {
		// The record is for UUID1, major 513 and minor 65535, the largest value a 16-bit minor can
		// hold. Measured power comes from the record (-59), not from the rssi of -60 passed in.
		ParsedBeaconData data = ParsedBeaconData.parse(null, -60, BeaconAir.record(UUID1, 513, 65535));
		assertEquals(UUID.fromString(UUID1), data.getUuid());
		assertEquals(513, data.getMajor());
		assertEquals(65535, data.getMinor());
		assertEquals(-59, data.getMeasuredPower());

		byte[] other = BeaconAir.record(UUID1, 1, 1);
		// Changing this byte makes the record another maker's, and parse returns null for it.
		other[5] = 0x59; // another maker's company id
		assertNull(ParsedBeaconData.parse(null, -60, other));
		byte[] shortData = BeaconAir.record(UUID1, 1, 1);
		// Bytes 3 and 8 are both changed, so the record declares one byte fewer than the fields
		// need, and parse returns null.
		shortData[3] = 25; // one byte less than UUID, major, minor and power
		shortData[8] = 0x14;
		assertNull(ParsedBeaconData.parse(null, -60, shortData));
	}

	@Test
	public void filterPassesExactMajorAndUuidEntries() {
		ScanFilter filter = new ScanFilter();
		filter.add(new BeaconId(UUID.fromString(UUID1), 1, 1));
		// With minor -1, any minor of major 2 matches, so (2, 7) passes below.
		filter.add(new BeaconId(UUID.fromString(UUID1), 2, -1));
		// With both -1, any beacon with UUID2 matches.
		filter.add(new BeaconId(UUID.fromString(UUID2), -1, -1));
		assertTrue(filter.matches(new BeaconId(UUID.fromString(UUID1), 1, 1)));
		// (1, 2) fails because entry (1, 1) is exact and entry (2, -1) is for another major.
		assertFalse(filter.matches(new BeaconId(UUID.fromString(UUID1), 1, 2)));
		assertTrue(filter.matches(new BeaconId(UUID.fromString(UUID1), 2, 7)));
		assertTrue(filter.matches(new BeaconId(UUID.fromString(UUID2), 9, 9)));
		assertFalse(filter.matches(new BeaconId(UUID.fromString("00000000-0000-0000-0000-000000000001"), 1, 1)));
	}

	@Test
	public void removingAFilterWaitsForAMatchInProgress() throws Exception {
		final ScanFilter filter = new ScanFilter();
		final BeaconId id = new BeaconId(UUID.fromString(UUID1), 1, 1);
		filter.add(id);
		Thread remover = new Thread(new Runnable() {
			public void run() { filter.remove(id); }
		});
		// matches() holds the filter's lock while it walks the entries
		synchronized (filter) {
			// The remover starts while this thread holds the filter's monitor. join(500) gives it
			// half a second, and it must still be blocked there, so the id still matches.
			remover.start();
			remover.join(500);
			assertTrue(filter.matches(id));
		}
		// Once the monitor is released, remove completes and the id no longer matches.
		remover.join();
		assertFalse(filter.matches(id));
	}

	@Test
	public void equalBeaconsRegionsAndIdsAreOneHashKeyAlsoBackFromAParcel() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		Beacon beacon = new Beacon(ParsedBeaconData.parse(device, -60, BeaconAir.record(UUID1, 1, 2)));
		// The same beacon heard at another rssi. The set comparison below needs it, and the
		// parcelled copy, to equal the first beacon with the same hash.
		Beacon nextScan = new Beacon(ParsedBeaconData.parse(device, -70, BeaconAir.record(UUID1, 1, 2)));
		Beacon restored = throughParcel(beacon, Beacon.CREATOR);
		assertEquals(beacon.getProximity(), restored.getProximity());
		assertEquals(new HashSet<>(Arrays.asList(beacon)), new HashSet<>(Arrays.asList(nextScan, restored)));

		// A region for UUID1 and major 1 only, with an identifier.
		BeaconRegion region = new BeaconRegion(UUID.fromString(UUID1), 1, "major 1");
		assertTrue(new HashSet<>(Arrays.asList(region)).contains(throughParcel(region, BeaconRegion.CREATOR)));

		assertTrue(new HashSet<>(Arrays.asList(new BeaconId(UUID.fromString(UUID1), 1, -1)))
				.contains(new BeaconId(UUID.fromString(UUID1), 1, -1)));
	}

	/**
	 * Writes, rewinds to position 0 so the creator reads from the start, and reads back. The
	 * finally block recycles the parcel even if reading throws.
	 */
	private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			value.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	@Test
	public void beaconEntersEveryRegionThatCoversIt() {
		monitor(UUID1, -1, -1, "uuid");
		monitor(UUID1, 1, -1, "major 1");
		monitor(UUID1, 1, 1, "1/1");
		monitor(UUID1, 1, 2, "1/2");
		monitor(UUID2, -1, -1, "other uuid");
		// Four quiet seconds first, past the three seconds outside that an enter needs (see the
		// timing test below).
		BeaconAir.pass(Duration.ofSeconds(4));

		BeaconAir.advertise(UUID1, 1, 1);
		// (2, 2) matches only the UUID-wide region, which the first advertisement has already
		// entered, so it adds no event.
		BeaconAir.advertise(UUID1, 2, 2);
		// Compared as sorted sets, because the order of notices across regions is not part of the
		// check.
		assertEquals(new TreeSet<>(Arrays.asList("enter uuid", "enter major 1", "enter 1/1")), new TreeSet<>(events));
	}

	@Test
	public void beaconAlreadyThereAtStartGivesNoEnter() {
		// Heard in the first second of monitoring, the beacon counts as already there, so neither
		// advertisement gives an enter.
		monitor(UUID1, 1, 1, "1/1");
		BeaconAir.pass(Duration.ofSeconds(1));
		BeaconAir.advertise(UUID1, 1, 1);
		BeaconAir.pass(Duration.ofSeconds(3));
		BeaconAir.advertise(UUID1, 1, 1);
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void regionRestartedAndSeenIsNotForcedOutsideByTheEarlierStartsCheck() {
		monitor(UUID1, 1, 1, "1/1");
		BeaconAir.pass(Duration.ofSeconds(1));
		// Starting the same region again after 1 s, then advertising at once and again 3 s later,
		// must still give no events: the first start's three-second check must not mark the region
		// as outside.
		monitor(UUID1, 1, 1, "1/1");
		BeaconAir.advertise(UUID1, 1, 1);
		BeaconAir.pass(Duration.ofSeconds(3));
		BeaconAir.advertise(UUID1, 1, 1);
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void scanAutoStopReportsOneTimeoutAndNoneOnceTheScanHasStopped() {
		final List<Integer> errors = new ArrayList<Integer>();
		IScanCallback callback = new IScanCallback() {
			public void update(ParsedBeaconData data) { }
			public void sweep() { }
			public void notifyError(BeaconRegion region, int errorId) { errors.add(errorId); }
			public void notifyOnDisplay() { }
		};
		// Errors are posted through a handler on the main looper, so they are delivered when
		// BeaconAir settles or passes time.
		ScanWorker worker = new ScanWorker(RuntimeEnvironment.getApplication(), callback, new Handler(Looper.getMainLooper()));
		BeaconId id = new BeaconId(UUID.fromString(UUID1), 1, 1);
		worker.startScan(id);
		// Stopped at once, so the 30-minute automatic stop must report nothing 31 minutes later.
		worker.stopScan(id);
		BeaconAir.pass(Duration.ofMinutes(31));
		assertEquals(Collections.emptyList(), errors);

		// Advertisements keep coming after the 30 minutes ran out, before the scan is stopped.
		worker.startScan(id);
		// Only the clock moves here, so the scan is still registered when the advertisements below
		// arrive after its time has run out.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The callback list is copied, so the loop does not depend on callbacks being unregistered
		// while it runs.
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			for (int i = 0; i < 100; i++) {
				scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, BeaconAir.record(UUID1, 1, 1));
			}
		}
		BeaconAir.settle();
		// A hundred late advertisements still give exactly one error, -3, and no scan callback is
		// left registered.
		assertEquals(Arrays.asList(-3), errors);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void entersAfterThreeSecondsOutsideAndExitsTwentySecondsAfterTheLastAdvertisement() throws Exception {
		monitor(UUID1, 1, 1, "1/1");
		BeaconAir.pass(Duration.ofSeconds(4));
		BeaconAir.advertise(UUID1, 1, 1);
		// Three seconds outside have passed, so the first advertisement enters at once.
		assertEquals(Arrays.asList("enter 1/1"), events);

		// The SDK's sweep, each second, keeps a beacon heard in the last 10 s, and while it is kept
		// the region stays inside until 10 s after that sweep.
		BeaconAir.pass(Duration.ofSeconds(10));
		sweep();
		BeaconAir.pass(Duration.ofSeconds(1));
		sweep();
		// Simulated time since the advertisement is now 10 + 1 + 8 = 19 s, and the region is still
		// inside.
		BeaconAir.pass(Duration.ofSeconds(8));
		assertEquals(Arrays.asList("enter 1/1"), events);
		// One more second reaches 20 s after the last advertisement, and the exit arrives.
		BeaconAir.pass(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("enter 1/1", "exit 1/1"), events);
	}

	/**
	 * Waits on the wall clock rather than simulated time, so the SDK's sweep gets a chance to run
	 * before BeaconAir.settle.
	 */
	private static void sweep() throws InterruptedException {
		Thread.sleep(2000);
		BeaconAir.settle();
	}
}
