/*
 * Loads publication p1, with collection c1 and images i1 and i2, through PrintContentParser. It
 * then removes c1 inside a DataManager transaction. After the transaction ends, the collection,
 * both images, DataManager's image list and p1's link to the collection must all be gone.
 */
package oblaria.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import oblaria.api.Engine;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	@Test
	public void removedCollectionLeavesNoStoredImages() {
		// Gives the engine Robolectric's application as its context source before DataManager is
		// used.
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager dm = DataManager.instance();
		// Clears data that earlier tests in the same process left in the shared DataManager
		// instance.
		dm.reset();
		assertTrue(PrintContentParser.create().parse("{\"publication\":{\"_id\":\"p1\",\"title\":\"Book\",\"collection\":{\"_id\":\"c1\","
				+ "\"title\":\"Part\",\"image\":[{\"_id\":\"i1\",\"title\":\"Page\"},{\"_id\":\"i2\",\"title\":\"Page\"}]}}}",
				PrintContentParser.ParsingContent.ImageInfo).isSuccessful());

		// as an update does when the server no longer lists the collection
		SettingsManager.DataTransaction dt = dm.startTransaction();
		dm.removeCollection(dt, Collection.getCollection("c1"));
		dm.endTransaction(dt);
		assertNull(Collection.getCollection("c1"));
		assertNull(Image.getImage("i1"));
		assertNull(Image.getImage("i2"));
		assertEquals(0, dm.getAllImages().size());
		// p1 itself stays; only its list of collections is empty.
		assertEquals(0, Publication.getPublication("p1").getCollections().size());
	}
}
