/*
 * Exercises ContentManager over content stored the way PrintContentParser stores image replies. It
 * covers lookups, deactivation of an image, a collection, a publication and everything at once,
 * activation and update attempts, removal, and zip backup and restore. setUp starts a CmsServer on
 * port 0 with files under stubs/cms, resets DataManager and stores publication p1 with collection
 * c1 (images i1, i2) and c2 (image i3); tearDown stops the server. Operations finish in the
 * background, so done() waits for each to reach Done before its result is read.
 */
package oblaria.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.rentarex.ideye.stubs.CmsServer;

import oblaria.api.Engine;
import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.model.PrintContentParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Content is stored as the SDK stores a server's image replies (PrintContentParser). Activation
 * past the licence is what ActivateOperation does for each image (DataManager.activateImage), its
 * scan image served by the CMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {

	private final ContentManager cm = ContentManager.instance();
	private final DataManager dm = DataManager.instance();
	private CmsServer cms;

	@Before
	public void setUp() throws Exception {
		// The server must be running before store(), because every imageURL embeds cms.baseUrl().
		cms = CmsServer.start(0, new File("stubs/cms"));
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		dm.reset();
		store("c1", "i1", "i2");
		store("c2", "i3");
	}

	@After
	public void tearDown() {
		cms.stop();
	}

	/**
	 * Builds one image reply for publication p1 with the given collection id, titles "Part
	 * <collection>" and "Page <image>", and each imageURL pointing at a thumbnail on the server.
	 * Calls with different collection ids add to the same publication, which is why p1 ends up
	 * with two collections.
	 */
	private void store(String collection, String... images) {
		StringBuilder json = new StringBuilder("{\"publication\":{\"_id\":\"p1\",\"title\":\"Book\",\"collection\":{\"_id\":\"")
				.append(collection).append("\",\"title\":\"Part ").append(collection).append("\",\"image\":[");
		for (String id : images) {
			// Only the first id goes without a leading comma; callers pass distinct ids.
			json.append(id.equals(images[0]) ? "" : ",").append("{\"_id\":\"").append(id).append("\",\"title\":\"Page ").append(id)
					.append("\",\"imageURL\":\"").append(cms.baseUrl()).append("prod/thumbs/service.png\"}");
		}
		// Fails the test at once if the parser reports the reply as unsuccessful.
		assertTrue(PrintContentParser.create().parse(json.append("]}}}").toString(), PrintContentParser.ParsingContent.ImageInfo).isSuccessful());
	}

	/**
	 * All activations share one transaction, ended once after the loop, and each activateImage
	 * must return true.
	 */
	private void activate(String... ids) {
		SettingsManager.DataTransaction dt = dm.startTransaction();
		for (String id : ids) {
			assertTrue(dm.activateImage(Image.getImage(id), dt));
		}
		dm.endTransaction(dt);
	}

	/**
	 * Polls up to 100 times with 50 ms pauses, about five seconds, then asserts Done, so a stuck
	 * operation fails here and not in a later assertion; returns the same operation so calls can
	 * chain.
	 */
	private static <T extends Operation> T done(T operation) throws InterruptedException {
		for (int i = 0; i < 100 && operation.getStatus() != Operation.Status.Done; i++) {
			Thread.sleep(50);
		}
		assertEquals(Operation.Status.Done, operation.getStatus());
		return operation;
	}

	@Test
	public void storedContentIsListedAndLookedUp() throws Exception {
		List<Publication> publications = cm.getPublications();
		assertEquals(1, publications.size());
		assertEquals("Book", publications.get(0).getTitle());
		assertEquals(2, cm.getPublication("p1", false).getCollections().size());
		Collection collection = cm.getCollection("p1", "c1", false);
		assertEquals("Part c1", collection.getTitle());
		assertEquals(2, collection.getImages().size());
		Image image = cm.getImage("p1", "c1", "i2", false);
		assertEquals("Page i2", image.getTitle());
		assertEquals("p1", cm.getFullJson(image).getJSONObject("publication").getString("_id"));
		// The full JSON is the chain from publication down with only this image in the
		// collection's array: index 0 is i2, although i1 comes first in c1.
		assertEquals("i2", cm.getFullJson(image).getJSONObject("publication").getJSONObject("collection").getJSONArray("image").getJSONObject(0).getString("_id"));
		assertEquals(ActivationStatus.None, collection.getActivatedStatus());
	}

	@Test
	public void deactivateImageCollectionAndPublicationThroughTheQueue() throws Exception {
		activate("i1", "i2", "i3");
		Publication publication = cm.getPublication("p1", false);
		assertEquals(ActivationStatus.Full, publication.getActivationStatus());
		final List<Operation.Status> states = new ArrayList<Operation.Status>();
		// Passing false and starting the operation through restartOperation after subscribing lets
		// the listener record its states from the first one.
		Deactivation image = cm.deactivate(Image.getImage("i1"), false);
		image.subscribe(new OperationStateListener() {
			@Override public void onOperationStateChanged(Operation operation) {
				states.add(operation.getStatus());
			}

			@Override public void onProgressChanged(Operation operation) {
			}
		});
		cm.restartOperation(image);
		assertFalse(done(image).hasError());
		assertEquals("[Prepairing, Done]", states.toString());
		assertFalse(Image.getImage("i1").isActivated());
		// With i1 off and i2 still on, c1 is only Partly activated.
		assertEquals(ActivationStatus.Partly, Collection.getCollection("c1").getActivatedStatus());

		assertFalse(done(cm.deactivate(Collection.getCollection("c1"), true)).hasError());
		assertEquals(ActivationStatus.None, Collection.getCollection("c1").getActivatedStatus());
		// i3 in c2 is still active, so the publication stays Partly activated.
		assertEquals(ActivationStatus.Partly, publication.getActivationStatus());
		assertFalse(done(cm.deactivate(publication, true)).hasError());
		assertEquals(ActivationStatus.None, publication.getActivationStatus());

		// nothing left to deactivate
		assertEquals(Operation.Error.AlreadyDeactivated, done(cm.deactivate(publication, true)).getError());
		// c2 went off with the publication, so it too reports AlreadyDeactivated.
		assertEquals(Operation.Error.AlreadyDeactivated, done(cm.deactivate(Collection.getCollection("c2"), true)).getError());
	}

	@Test
	public void deactivateAllRefusesOnlyWhenNothingIsActive() throws Exception {
		// One active image in each collection; deactivating everything succeeds once, and a second
		// call finds nothing active.
		activate("i1", "i3");
		assertEquals(Operation.Error.None, done(cm.deactivate(true)).getError());
		assertEquals(ActivationStatus.None, cm.getPublication("p1", false).getActivationStatus());
		assertEquals(Operation.Error.AlreadyDeactivated, done(cm.deactivate(true)).getError());
	}

	@Test
	public void activateAndUpdateRefuseAtTheLicence() throws Exception {
		Collection collection = Collection.getCollection("c2");
		// These three calls need the server connection and end with NotConnectedToServer, leaving
		// i3 inactive. Once i3 is activated locally, activate answers AlreadyActivated without
		// needing the connection.
		assertEquals(Operation.Error.NotConnectedToServer, done(cm.activate(collection, true)).getError());
		assertEquals(Operation.Error.NotConnectedToServer, done(cm.update(collection, Update.EDepth.image, true)).getError());
		assertEquals(Operation.Error.NotConnectedToServer, done(cm.update(Update.EDepth.publication, true)).getError());
		assertFalse(Image.getImage("i3").isActivated());
		activate("i3");
		assertEquals(Operation.Error.AlreadyActivated, done(cm.activate(collection, true)).getError());
	}

	@Test
	public void removedContentLeavesNoStoredChildrenOrLocalData() throws Exception {
		activate("i1");
		// as an update does when the server no longer lists the publication
		SettingsManager.DataTransaction dt = dm.startTransaction();
		// Removing the publication also drops its collections and images from every lookup.
		dm.removePublication(dt, Publication.getPublication("p1"));
		dm.endTransaction(dt);
		assertEquals(0, cm.getPublications().size());
		assertNull(Collection.getCollection("c1"));
		assertNull(Image.getImage("i1"));

		// listed again later, it comes back new: not activated
		store("c1", "i1");
		// The re-stored i1 is inactive, and p1 has only c1 because c2 was not stored again.
		assertFalse(Image.getImage("i1").isActivated());
		assertEquals(1, cm.getPublication("p1", false).getCollections().size());
	}

	@Test
	public void backupToAZipAndRestoreFromIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// An empty .mdl file beside p1's resources, which the backup is expected to pick up as
		// p1.mdl.
		File mdl = new File(StorageManager.instance().getPathForItemResource("p1") + ".mdl");
		new FileOutputStream(mdl).close();
		File zip = new File(context.getCacheDir(), "backup.zip");
		BackupInfo info = cm.getBackupInfo(Uri.fromFile(zip));
		assertFalse(done(cm.backup(info, true)).hasError());
		List<String> entries = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			entries.add(entry.getName());
		}
		in.close();
		// The zip holds p1's JSON followed by the .mdl file, and nothing else.
		assertEquals("[p1.json, p1.mdl]", entries.toString());

		// as an update does when the server no longer lists the collection
		SettingsManager.DataTransaction dt = dm.startTransaction();
		dm.removeCollection(dt, Collection.getCollection("c2"));
		dm.endTransaction(dt);
		assertNull(Collection.getCollection("c2"));

		// The restore brings c2 and its image i3 back from p1.json.
		assertFalse(done(cm.restore(info, true)).hasError());
		assertEquals("Page i3", cm.getCollection("p1", "c2", false).getImages().get(0).getTitle());
		assertEquals(2, cm.getPublication("p1", false).getCollections().size());
	}

	@Test
	public void restoreWritesResourcesInItsFolderOnlyAndRefusesBadJson() throws Exception {
		File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// One entry's name climbs out of resources/ with "..", the other stays inside it. The
		// restore must write kept.png into the item resource folder and must not create
		// escaped.png in the cache path.
		out.putNextEntry(new ZipEntry("resources/../../escaped.png"));
		out.write(1);
		out.putNextEntry(new ZipEntry("resources/kept.png"));
		out.write(1);
		out.putNextEntry(new ZipEntry("p1.json"));
		// "{" is not valid JSON, so the restore ends with Internal. The resources entries come
		// first in the zip, and kept.png is still written.
		out.write("{".getBytes());
		out.close();
		Restore restore = done(cm.restore(cm.getBackupInfo(Uri.fromFile(zip)), true));
		assertEquals(Operation.Error.Internal, restore.getError());
		assertTrue(new File(StorageManager.instance().getPathForItemResource("kept.png")).exists());
		assertFalse(new File(StorageManager.instance().getCachePath(), "escaped.png").exists());
		// Backing up to a content URI that no provider serves fails with Internal.
		assertEquals(Operation.Error.Internal, done(cm.backup(cm.getBackupInfo(Uri.parse("content://none/backup.zip")), true)).getError());
	}
}
