/*
 * Checks BeaconInfoManager against one inline BeaconInfo document, covering the regions it builds
 * for a publication and collection, the text or URL it picks for a beacon, and a save and load
 * round trip through the app's storage. The document has a publication with collections, one
 * publication switched off with beacon_available 0, and one publication whose majors and minors
 * lists are left out.
 */
package com.rentarex.ideye.beacon.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.selnerex.android.ble.beacon.BeaconRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconInfoManagerTest {

	static final String U1 = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
	static final String U2 = "74278bda-b644-4520-8f0c-720eaf059935";
	static final String U3 = "d9b9ec1f-3925-43d0-80a9-1e39d4cea95c";

	/**
	 * Written with single quotes and turned into JSON by replacing each one with a double quote,
	 * which works because no value holds an apostrophe. U1 goes in upper-cased while lookups and
	 * identifiers use lower case, and it still matches.
	 */
	static final BeaconInfoManager MANAGER = new BeaconInfoManager(("{'rtn':0,'publications':["
			+ "{'publication_id':'p1','uuid':'" + U1.toUpperCase() + "','beacon_available':1,"
			+ " 'text_info':{'text_available':1,'text':'pub text'},"
			+ " 'majors':[{'major':1,'text_info':{'text_available':1,'text':'major 1 text'},'minors':["
			+ "  {'minor':1,'text_info':{'text_available':1,'text':'1/1 text'},'url_info':{'url_available':1,'url':'http://cms.example/1'}},"
			+ "  {'minor':2,'text_info':{'text_available':0,'text':'hidden'}}]}],"
			+ " 'collections':["
			+ "  {'collection_id':'c0','beacon_available':0,'text_info':{'text_available':1,'text':'off'},'majors':[]},"
			+ "  {'collection_id':'c1','beacon_available':1,'majors':[{'major':7,'minors':[{'minor':8,'text_info':{'text_available':1,'text':'7/8 text'}}]}]}]},"
			+ "{'publication_id':'p2','uuid':'" + U2 + "','beacon_available':0,'text_info':{'text_available':1,'text':'off'},'majors':[],'collections':[]},"
			+ "{'publication_id':'p3','uuid':'" + U3 + "','beacon_available':1,'text_info':{'text_available':1,'text':'pub 3 text'},'collections':["
			+ "  {'collection_id':'c4','beacon_available':1},"
			+ "  {'collection_id':'c3','beacon_available':1,'majors':[{'major':3,'text_info':{'text_available':1,'text':'major 3 text'}}]}]}"
			+ "]}").replace('\'', '"'));

	private static String text(String uuid, int major, int minor) {
		// A major or minor of -1 asks for a region without that level, as the cases below use it.
		return MANAGER.getText(new BeaconRegion(UUID.fromString(uuid), major, minor, "r"));
	}

	private static List<String> identifiers(List<BeaconRegion> regions) {
		List<String> result = new ArrayList<String>();
		for (BeaconRegion region : regions) {
			result.add(region.getIdentifier());
		}
		return result;
	}

	@Test
	public void regionsAreTheUuidThenTheCollectionsThenThePublicationsMajorsAndMinors() {
		// For p1 and c1 the UUID-wide region comes first, then c1's major 7 and its minor 8, then
		// the publication's own major 1 with minors 1 and 2. A minor whose text is switched off
		// still gets a region.
		assertEquals(Arrays.asList(U1 + " major:- minor:-", U1 + " major:7 minor:-", U1 + " major:7 minor:8",
				U1 + " major:1 minor:-", U1 + " major:1 minor:1", U1 + " major:1 minor:2"),
				identifiers(MANAGER.getBeaconRegions("p1", "c1")));
		// With no collection only the publication's regions are built. An unknown publication
		// gives null rather than an empty list.
		assertEquals(Arrays.asList(U1 + " major:- minor:-", U1 + " major:1 minor:-", U1 + " major:1 minor:1", U1 + " major:1 minor:2"),
				identifiers(MANAGER.getBeaconRegions("p1", null)));
		assertNull(MANAGER.getBeaconRegions("unknown", "c1"));
	}

	@Test
	public void textIsTheNarrowestAvailableOneWithUrlBeforeText() {
		// Minor 1 of major 1 has both a URL and a text, and the URL wins.
		assertEquals("http://cms.example/1", text(U1, 1, 1));
		// Minor 2's text is switched off, so the lookup falls back to its major's text. An unknown
		// major such as 9 falls back further to the publication's text.
		assertEquals("major 1 text", text(U1, 1, 2));
		assertEquals("major 1 text", text(U1, 1, -1));
		// A collection's beacon is found without naming the collection, because getText takes only
		// the region.
		assertEquals("7/8 text", text(U1, 7, 8));
		assertEquals("pub text", text(U1, 9, 9));
		assertEquals("pub text", text(U1, -1, -1));
		// p2 has beacons switched off, so even its publication text is not given.
		assertNull(text(U2, 1, 1));
		assertNull(text("00000000-0000-0000-0000-000000000001", 1, 1));
		// Lists left out, as region building takes them: no majors, a major without minors.
		assertEquals("major 3 text", text(U3, 3, 1));
		assertEquals("pub 3 text", text(U3, 4, 1));
	}

	@Test
	public void savedInfoLoadsBackAsSaved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String json = new String(Files.readAllBytes(new File("stubs/cms/BeaconInfo/index.json").toPath()), "UTF-8");
		assertTrue(BeaconInfoManager.save(context, json));
		// The loaded string must equal the saved one character for character.
		assertEquals(json, BeaconInfoManager.load(context));
	}
}
