/*
 * Turns server JSON responses into Publication, Collection and Image objects, saves each through
 * DataManager inside one transaction, and collects them into a ParsingResult. internalParse
 * chooses an entry point by ParsingContent. Processing then descends from a publication to its
 * collections and from each collection to its images, and the mode decides how deep each level
 * goes. currentPublication and currentCollection carry the parent id down the tree, so the order
 * of the calls matters. The parser keeps per-call state in fields, so a single instance handles
 * one parse at a time.
 */
package oblaria.internal.model;

import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrintContentParser {
	private static final String TOTAL_FIELD = "total";
	private static final String PUBLICATIONS_FIELD = "publications";
	private static final String COLLECTIONS_FIELD = "collections";
	private static final String IMAGE_FIELD = "image";
	private static final String PUBLICATION_FIELD = "publication";
	private static final String COLLECTION_FIELD = "collection";

	public static enum ParsingContent {
		PublicationsList, PublicationInfo, CollectionsList, CollectionInfo, ImagesList, ImageInfo, RecognizedImage, Restore
	}

	/**
	 * A null entry at any level sets isSuccessful to false but does not stop the rest of the
	 * parse. The totals come from the server's "total" fields, not from list sizes.
	 */
	public static final class ParsingResult {
		private int publicationsTotal = 0;
		private int collectionsTotal = 0;
		private int imagesTotal = 0;
		private final ArrayList<Publication> publicationArray = new ArrayList<Publication>();
		private final ArrayList<Collection> collectionArray = new ArrayList<Collection>();
		private final ArrayList<Image> imageArray = new ArrayList<Image>();
		private boolean isSuccessful = true;

		ParsingResult(boolean isSuccessful) {
			this.isSuccessful = isSuccessful;
		}
		
		public int getPublicationsTotal() {
			return publicationsTotal;
		}

		public int getCollectionsTotal() {
			return collectionsTotal;
		}

		public int getImagesTotal() {
			return imagesTotal;
		}

		public List<Publication> getPublicationList() {
			return publicationArray;
		}
		
		public List<Collection> getCollectionList() {
			return collectionArray;
		}
		
		public List<Image> getImageList() {
			return imageArray;
		}
		
		public Publication getFirstPublication() {
			return publicationArray.size() == 0 ? null : publicationArray.get(0);
		}
		
		public Collection getFirstCollection() {
			return collectionArray.size() == 0 ? null : collectionArray.get(0);
		}
		
		public Image getFirstImage() {
			return imageArray.size() == 0 ? null : imageArray.get(0);
		}

		public boolean isSuccessful() {
			return isSuccessful;
		}

		void addPublication(Publication publication) {
			publicationArray.add(publication);
		}

		void addCollection(Collection collection) {
			collectionArray.add(collection);
		}

		void addImage(Image image) {
			imageArray.add(image);
		}

		/**
		 * Returns this so that a failing branch can set the flag and return the result in one
		 * statement.
		 */
		ParsingResult setCompleteSuccessful(boolean isSuccessful) {
			this.isSuccessful = isSuccessful;
			return this;
		}
	}

	/**
	 * parsingContent and result are replaced on each parse. currentPublication is kept between
	 * calls, and CollectionsList mode depends on it.
	 */
	private ParsingContent parsingContent;
	private ParsingResult result;
	private Collection currentCollection;
	private Publication currentPublication;

	public void setCurrentPublication(Publication currentPublication) {
		this.currentPublication = currentPublication;
	}

	/**
	 * Invalid JSON text is logged and yields an empty, unsuccessful result, and no transaction is
	 * opened.
	 */
	public ParsingResult parse(String resultString, ParsingContent parsingContent) {
		try {
			JSONObject jsonResult = new JSONObject(resultString);
			return parse(jsonResult, parsingContent);
		} catch (JSONException e) {
			Logger.e(e);
		}

		return new ParsingResult(false);
	}

	public ParsingResult parse(JSONObject resultJson, ParsingContent parsingContent) {
		return internalParse(resultJson, parsingContent);
	}

	/**
	 * internalParse.
	 *
	 * @param resultJson
	 *            JSONObject object to parse
	 * @param parsingContent
	 *            Content type (enum)
	 * @return Parsing result
	 */
	private ParsingResult internalParse(JSONObject resultJson, ParsingContent parsingContent) {
		this.parsingContent = parsingContent;
		this.result = new ParsingResult(true);

		DataManager dataManager = DataManager.instance();
		// Ended in finally, so the transaction also closes on the early return for a missing
		// publications array and when an exception is thrown.
		SettingsManager.DataTransaction transaction = dataManager.startTransaction();
		try {
			if (parsingContent == ParsingContent.PublicationsList) {
				// Missing "total" gives 0; the value can differ from the array length.
				result.publicationsTotal = resultJson.optInt(TOTAL_FIELD);
				JSONArray jsonPublicationArray = resultJson.optJSONArray(PUBLICATIONS_FIELD);
				if (jsonPublicationArray == null) {
					Logger.e("Incorrect JSON: has no 'publications' field");
					return result.setCompleteSuccessful(false);
				}

				// A non-object array element comes back from optJSONObject as null and is recorded
				// as a failure by processPublication.
				for (int p = 0; p < jsonPublicationArray.length(); p++) {
					JSONObject jsonObject = jsonPublicationArray.optJSONObject(p);
					processPublication(jsonObject, transaction);
				}
			} else if ((parsingContent == ParsingContent.ImagesList)
				|| (parsingContent == ParsingContent.RecognizedImage) || (parsingContent == ParsingContent.ImageInfo)
				|| (parsingContent == ParsingContent.PublicationInfo)) {
				// The publication is read from the "publication" key. If that key is missing,
				// processPublication receives null and marks the result unsuccessful.
				if (resultJson != null) {
					JSONObject publicationJson = resultJson.optJSONObject(PUBLICATION_FIELD);
					processPublication(publicationJson, transaction);
				}
			} else if (parsingContent == ParsingContent.CollectionInfo) {
				JSONObject jsonCollection = resultJson.optJSONObject(COLLECTION_FIELD);
				processCollection(jsonCollection, transaction);
			} else if (parsingContent == ParsingContent.CollectionsList) {
				// Here the response root holds the collections. currentPublication must already be
				// set by setCurrentPublication or a previous parse, because the collections take
				// its id as their parent. The publication is then updated from the same JSON and
				// saved again.
				result.collectionsTotal = resultJson.optInt(TOTAL_FIELD);
				processCollections(resultJson, transaction);
				currentPublication.update(resultJson);
				DataManager.instance().savePublication(currentPublication, transaction);
			} else if (parsingContent == ParsingContent.Restore) {
				processPublication(resultJson, transaction);
			}
		} finally {
			dataManager.endTransaction(transaction);
		}

		return result;
	}

	private void processPublication(JSONObject jsonPublication, SettingsManager.DataTransaction transaction) {
		if (jsonPublication == null) {
			Logger.e("Incorrect JSON for publication.");
			result.setCompleteSuccessful(false);
			return;
		}

		// Passing false only looks up existing content. A cached or stored entry is already
		// refreshed with this JSON inside getContent.
		Content content = Content.getContent(Content.ContentType.Publication, jsonPublication, false);
		Publication publication;
		if (content == null) {
			// In Restore mode, publications not already known are skipped together with their
			// collections and images.
			if (parsingContent == ParsingContent.Restore) {
				return;
			}
			publication = Publication.getPublication(jsonPublication);
			// Newly built objects start as not referred. Every object that is processed, new or
			// existing, has its removal mark cleared.
			publication.getContent().setReferred(false);
		} else {
			publication = Publication.getPublication(content);
			publication.update(jsonPublication);
		}
		publication.getContent().setToBeRemoved(false);

		DataManager.instance().savePublication(publication, transaction);

		result.addPublication(publication);
		// Set before the collections are processed so that they take this publication as their
		// parent.
		currentPublication = publication;

		processCollections(jsonPublication, transaction);
	}

	private void processCollections(JSONObject jsonPublication, SettingsManager.DataTransaction transaction) {
		// CollectionsList and Restore read a "collections" array, while the image modes read a
		// single "collection" object. PublicationsList and PublicationInfo process no collections.
		if ((parsingContent == ParsingContent.CollectionsList) || (parsingContent == ParsingContent.Restore)) {
			JSONArray jsonCollectionsArray = jsonPublication.optJSONArray(COLLECTIONS_FIELD);
			if (jsonCollectionsArray == null) {
				return;
			}

			for (int i = 0; i < jsonCollectionsArray.length(); i++) {
				JSONObject jsonCollection = jsonCollectionsArray.optJSONObject(i);
				processCollection(jsonCollection, transaction);
			}
		} else if ((parsingContent == ParsingContent.RecognizedImage) || (parsingContent == ParsingContent.ImagesList)
				|| (parsingContent == ParsingContent.ImageInfo)) {
			JSONObject jsonCollection = jsonPublication.optJSONObject(COLLECTION_FIELD);
			if (jsonCollection != null) {
				processCollection(jsonCollection, transaction);
			}
		}
	}

	private void processCollection(JSONObject jsonCollection, SettingsManager.DataTransaction transaction) {
		if (jsonCollection == null) {
			Logger.e("Incorrect JSON for collection.");
			result.setCompleteSuccessful(false);
			return;
		}

		// Only in ImagesList mode is the image total read, and it comes from the collection rather
		// than the response root.
		if (parsingContent == ParsingContent.ImagesList) {
			result.imagesTotal = jsonCollection.optInt(TOTAL_FIELD);
		}

		Content content = Content.getContent(Content.ContentType.Collection, jsonCollection, false);
		Collection collection;
		if (content == null) {
			collection = Collection.getCollection(jsonCollection, parsingContent == ParsingContent.ImagesList);
			collection.getContent().setReferred(false);
		} else {
			collection = Collection.getCollection(content);
			collection.update(jsonCollection);
		}
		collection.getContent().setToBeRemoved(false);
		// The parent is the publication processed or set most recently.
		collection.getContent().setParentId(currentPublication.getId());

		DataManager.instance().saveCollection(collection, transaction);

		result.addCollection(collection);
		currentCollection = collection;

		processImages(jsonCollection, transaction);
	}

	private void processImages(JSONObject jsonCollection, SettingsManager.DataTransaction transaction) {
		// CollectionInfo is not listed, so that mode saves the collection without its images.
		if ((parsingContent == ParsingContent.ImagesList) || (parsingContent == ParsingContent.RecognizedImage)
				|| (parsingContent == ParsingContent.CollectionsList) || (parsingContent == ParsingContent.Restore)
				|| (parsingContent == ParsingContent.ImageInfo)) {
			JSONArray imageArray = jsonCollection.optJSONArray(IMAGE_FIELD);
			if (imageArray == null) return;

			for (int i = 0; i < imageArray.length(); i++) {
				JSONObject jsonImage = imageArray.optJSONObject(i);
				processImage(jsonImage, transaction);
			}
		}
	}

	private void processImage(JSONObject jsonImage, SettingsManager.DataTransaction transaction) {
		if (jsonImage == null) {
			Logger.e("Incorrect JSON for image.");
			result.setCompleteSuccessful(false);
			return;
		}

		Content content = Content.getContent(Content.ContentType.Image, jsonImage, false);
		Image image;
		if (content == null) {
			image = Image.fromJson(jsonImage);
			image.getContent().setReferred(false);
		} else {
			image = Image.getImage(content);
			image.update(jsonImage);
		}
		image.getContent().setToBeRemoved(false);
		// Images take the collection whose processImages loop is running as their parent.
		image.getContent().setParentId(currentCollection.getId());

		DataManager.instance().saveImage(image, transaction);

		result.addImage(image);
	}

	public final static PrintContentParser create() {
		return Utils.protect(new PrintContentParser(), Utils.Access.FromEverywhere);
	}
}
