/*
 * Checks how RecognizerResult.create turns a recognizer's JSON reply, or an explicit type and
 * value, into a list of typed items. It also checks that an image result lands in DataManager's
 * stored content with its publication and collection. setUp gives the Engine an application
 * context and empties DataManager before each test, so image lookups see only what the test itself
 * parsed.
 */
package oblaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.model.DataManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecognizerResultTest {

	/**
	 * The favorite flag sits on the result's top level while the image entry has none; the first
	 * test expects the flag to be copied into the image entry of the stored JSON.
	 */
	static final String IMAGE = "{\"type\":\"image\",\"isFavorite\":\"true\",\"data\":{\"payload\":{\"publication\":{\"_id\":\"p1\","
			+ "\"collection\":{\"_id\":\"c1\",\"image\":[{\"_id\":\"i1\",\"title\":\"Cover\",\"actionType\":\"url\",\"actionVal\":\"http://127.0.0.1/a\"}]}}}}}";

	@Before
	public void setUp() {
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager.instance().reset();
	}

	@Test
	public void entriesAreKeptByTypeAndImagePayloadsAreStored() throws Exception {
		// Of the eight results, the test expects three items: the first image, the shoppingLens
		// entry reported as product with its payload as value, and the qrcode. The movie and
		// tvLens entries, the images without a collection and the one with empty data all drop
		// out, and the responses list adds nothing while results yields items.
		RecognizerResult result = RecognizerResult.create("{\"results\":[" + IMAGE + ",{\"type\":\"movie\"},{\"lens\":\"tvLens\"},"
				+ "{\"type\":\"image\",\"data\":{\"payload\":{\"publication\":{\"_id\":\"p2\"}}}},"
				+ "{\"type\":\"image\",\"isFavorite\":\"true\",\"data\":{\"payload\":{\"publication\":{\"_id\":\"p3\"}}}},"
				+ "{\"type\":\"image\",\"isFavorite\":\"true\",\"data\":{}},"
				+ "{\"lens\":\"shoppingLens\",\"payload\":{\"sku\":\"9\"}},{\"type\":\"qrcode\"}],\"responses\":[{\"type\":\"url\"}]}");

		assertEquals(3, result.getItemsCount());
		assertEquals("image", result.getItem(0).getType());
		assertEquals("true", new JSONObject(result.getItem(0).getValue()).getJSONObject("data").getJSONObject("payload")
				.getJSONObject("publication").getJSONObject("collection").getJSONArray("image").getJSONObject(0).getString("isFavorite"));
		assertEquals("product", result.getItem(1).getType());
		assertEquals("{\"sku\":\"9\"}", result.getItem(1).getValue());
		assertEquals("qrcode", result.getItem(2).getType());
		// the recognized image is stored with its parents
		Image image = Image.getImage("i1");
		assertEquals("Cover", image.getTitle());
		assertTrue(image.isFavorite());
		assertEquals("p1", Publication.getPublication(image).getId());
	}

	@Test
	public void responsesExplicitTypesAndBadData() {
		// With no results array, the responses entries become the items.
		assertEquals("url", RecognizerResult.create("{\"responses\":[{\"type\":\"url\"}]}").getFirstItem().getType());
		// An explicit type and value give one item whose value is the given string unchanged.
		RecognizerResult lynx = RecognizerResult.create("LYNX", "i1");
		assertEquals("i1", lynx.getFirstItem().getValue());
		// An album with an empty object yields no items at all.
		assertEquals(0, RecognizerResult.create("album", "{}").getItemsCount());
		// Unparseable or null input gives an empty result, so getFirstItem returns null rather
		// than throwing.
		assertNull(RecognizerResult.create("not json").getFirstItem());
		assertNull(RecognizerResult.create(null).getFirstItem());
	}
}
