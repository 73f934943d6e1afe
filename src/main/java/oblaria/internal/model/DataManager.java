/*
 * Serves as a facade over the content model: publications, collections and images are each backed
 * by a Content object whose local JSON holds flags and ID lists, and these methods read and write
 * those values, persist content through SettingsManager transactions and remove stored entries.
 * Image activation downloads scan data through a shared HTTP client and registers it in
 * ModelDatabaseProxy, while deactivation and removal undo that registration and delete resources
 * held by ResourceBroker. Background work goes through one static OperationsProcessor, where each
 * add method reuses a queued operation equal to the request instead of creating a new one. A
 * DataTransaction obtained from startTransaction must be passed to endTransaction, as
 * setPublicationReferred does in a finally block.
 */
package oblaria.internal.model;

import android.text.TextUtils;

import com.rentarex.siberia.Callbacks.Callback;
import com.rentarex.siberia.Callbacks.EResponseResult;
import com.rentarex.siberia.Callbacks.ResponseHandler;
import com.rentarex.siberia.Callbacks.TimeoutException;
import com.rentarex.siberia.Print;

import oblaria.api.content.Activation;
import oblaria.api.content.Backup;
import oblaria.api.content.Deactivation;
import oblaria.api.content.Operation;
import oblaria.api.content.Restore;
import oblaria.api.content.Update;
import oblaria.api.content.print.ActionType;
import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.api.Resource;
import oblaria.internal.api.ResourceBroker;
import oblaria.internal.managers.ModelDatabaseProxy;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.managers.SettingsManager.DataTransaction;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.managers.SystemManager;
import oblaria.internal.model.Content.ContentType;
import oblaria.internal.operation.ActivateOperation;
import oblaria.internal.operation.BackupOperation;
import oblaria.internal.operation.BaseOperation;
import oblaria.internal.operation.DeactivateOperation;
import oblaria.internal.operation.OperationsProcessor;
import oblaria.internal.operation.RestoreOperation;
import oblaria.internal.operation.UpdateOperation;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataManager {
	
	/**
	 * Keys inside each content's local-data JSON. When a key is absent, the getters fall back to
	 * org.json defaults: false for booleans, 0 for longs and null for arrays.
	 */
	private static final String PUBLICATION_IS_SUBSCRIBED = "PublicationIsSubscribed";
	private static final String PUBLICATION_COLLECTION_IDS_FIELD = "PublicationCollectionIDs";
	private static final String COLLECTION_LAST_SEEN_TIME_STAMP_FIELD = "CollectionLastSeenTimestamp";
	private static final String COLLECTION_IMAGE_IDS_FIELD = "CollectionImageIDs";
	private static final String IMAGE_ADDED_TO_MDL_FIELD = "ImageAddedToMDL";

	private static DataManager instance = null;

	/**
	 * The instance is created lazily on the first call and then reused; every call returns the
	 * stored instance after passing it through Utils.protect.
	 */
	public static final DataManager instance() {
		if (instance == null)
			instance = new DataManager();
		return Utils.protect(instance, Utils.Access.FromEverywhere);
	}

	/**
	 * One client serves every download in this class, and getHttpClient also hands it out while
	 * the network is connected.
	 */
	private static HttpClient httpClient = new DefaultHttpClient();
	/**
	 * Static queue shared by all add, cancel and reset calls; the add methods scan its current
	 * operations so that an equal request is not queued twice.
	 */
	private static final OperationsProcessor operationsProcessor = new OperationsProcessor(true);

	public String getParentObjectId(Content content) {
		return content.getParentId();
	}

	public Content getContent(Content.ContentType objectType, JSONObject json, boolean createIfNotFound) {
		return Content.getContent(objectType, json, createIfNotFound);
	}

	public Content getContent(String id, Content.ContentType objectType) {
		return Content.getContent(id, objectType);
	}

	public boolean isPublicationSubscribed(Publication publication) {
		
		Content content = publication.getContent();
		// optBoolean yields false when the flag was never stored, so a publication counts as
		// unsubscribed until setPublicationSubscribed is called with true.
		return content.getLocalDataJSON().optBoolean(PUBLICATION_IS_SUBSCRIBED);
	}

	public void setPublicationSubscribed(Publication publication, boolean isSubscribed) {
		Content content = publication.getContent();

		// Only the JSON is changed and the content marked as needing a save; nothing is written
		// until that content is saved. A JSONException is logged and swallowed, and the same
		// pattern holds for the other local-data setters.
		try {
			content.getLocalDataJSON().put(PUBLICATION_IS_SUBSCRIBED, isSubscribed);
			content.setLocalDataSaveRequired(true);
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	public boolean isPublicationReferred(Publication publication) {
		Content content = publication.getContent();
		return content.isReferred();
	}

	/**
	 * Unlike the other setters here, this one persists at once: it opens its own transaction,
	 * saves the publication and ends the transaction in finally, so the transaction closes even if
	 * the save throws.
	 */
	public void setPublicationReferred(Publication publication, boolean referred) {
		Content content = publication.getContent();
		content.setReferred(referred);
		DataTransaction dt = startTransaction();
		try {
			savePublication(publication, dt);
		} finally {
			endTransaction(dt);
		}
	}

	public JSONArray getPublicationCollectionIDs(Publication publication) {
		Content content = publication.getContent();
		// Returns null when no ID array has been stored for the publication.
		return content.getLocalDataJSON().optJSONArray(PUBLICATION_COLLECTION_IDS_FIELD);
	}

	public void setPublicationCollectionIDs(Publication publication, JSONArray collectionIDs) {
		Content content = publication.getContent();
		try {
			content.getLocalDataJSON().put(PUBLICATION_COLLECTION_IDS_FIELD, collectionIDs);
			content.setLocalDataSaveRequired(true);
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	public Date getCollectionLastSeenTimestamp(Collection collection) {
		Content content = collection.getContent();
		// A missing timestamp reads as 0, so a collection that was never seen yields new Date(0),
		// the epoch, rather than null.
		return new Date(content.getLocalDataJSON().optLong(COLLECTION_LAST_SEEN_TIME_STAMP_FIELD));
	}

	public void setCollectionLastSeenTimestamp(Collection collection) {

		// Always stamps the current time in milliseconds; callers cannot supply their own value.
		Date nowDate = new Date();
		Content content = collection.getContent();
		try {
			content.getLocalDataJSON().put(COLLECTION_LAST_SEEN_TIME_STAMP_FIELD, nowDate.getTime());
			content.setLocalDataSaveRequired(true);
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	public JSONArray getCollectionImageIDs(Collection collection) {
		Content content = collection.getContent();
		return content.getLocalDataJSON().optJSONArray(COLLECTION_IMAGE_IDS_FIELD);
	}

	public void setCollectionImageIDs(Collection collection, JSONArray imageIDs) {
		Content content = collection.getContent();
		try {
			content.getLocalDataJSON().put(COLLECTION_IMAGE_IDS_FIELD, imageIDs);
			content.setLocalDataSaveRequired(true);
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/**
	 * A null image reads as not added instead of failing.
	 */
	public boolean isImageAddedToMDL(Image image) {
		if (image == null)
			return false;
		Content content = image.getContent();
		return content.getLocalDataJSON().optBoolean(IMAGE_ADDED_TO_MDL_FIELD);
	}

	public void setImageAddedToMDL(Image image, boolean addedToMDL) {
		Content content = image.getContent();
		try {
			content.getLocalDataJSON().put(IMAGE_ADDED_TO_MDL_FIELD, addedToMDL);
			content.setLocalDataSaveRequired(true);
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	public Resource getImageResource(Image image) {
		// The action value serves as the ResourceBroker key; an empty or null value means there is
		// nothing to look up, and null is returned.
		final String itemUrl = image.getActionValue();
		if (TextUtils.isEmpty(itemUrl))
			return null;
		return ResourceBroker.instance().getResource(itemUrl);
	}

	public void deleteImageResource(Image image) {
		// Uses the same key as getImageResource; when the action value is empty, nothing is
		// deleted.
		final String itemUrl = image.getActionValue();
		if (!TextUtils.isEmpty(itemUrl))
			ResourceBroker.instance().deleteResource(itemUrl);
	}

	// common

	public void setContentToBeRemoved(Content content, boolean shouldBeRemoved) {
		content.setToBeRemoved(shouldBeRemoved);
	}

	public boolean isContentToRemove(Content content) {
		return content.toRemove();
	}

	public void setContentReferred(Content content, boolean referred) {
		content.setReferred(referred);
	}

	public boolean isContentReferred(Content content) {
		return content.isReferred();
	}

	public void setTimestampChanged(Content content, boolean isChanged) {
		content.setTimestampChanged(isChanged);
	}

	public boolean isTimestampChanged(Content content) {
		return content.isTimestampChanged();
	}

	// background operations
	public OperationsProcessor getOperationsProcessor() {
		return operationsProcessor;
	}

	public void addActivateOperation(Activation activation) {
		// An equal Activation already in the queue is resubmitted and the method returns without
		// building a new operation. Only ActivateOperation entries are compared, so an equal
		// request wrapped in another operation type does not count.
		for (BaseOperation operation : operationsProcessor.getAllOperations()) {
			if (!(operation instanceof ActivateOperation))
				continue;
			ActivateOperation activateOperation = (ActivateOperation) operation;
			if (activateOperation.getContentOperation().isEqual(activation)) {
				Logger.d("CollectionBuildOperation request is already in queue");
				operationsProcessor.submit(activateOperation);
				return;
			}
		}

		ActivateOperation operation = new ActivateOperation(activation);
		operationsProcessor.submit(operation);
	}

	public void addUpdateOperation(Update update) {
		// Follows the reuse rule of addActivateOperation, limited to UpdateOperation entries. An
		// existing match is resubmitted with the plain submit; only a newly created operation gets
		// the low priority below.
		for (BaseOperation operation : operationsProcessor.getAllOperations()) {
			if (!(operation instanceof UpdateOperation))
				continue;
			UpdateOperation updateOperation = (UpdateOperation) operation;
			if (updateOperation.getContentOperation().isEqual(update)) {
				Logger.d("CollectionUpdateOperation request is already in queue");
				operationsProcessor.submit(updateOperation);
				return;
			}
		}

		UpdateOperation operation = new UpdateOperation(update);
		// Update, backup and restore are submitted with Priority_Low, while activate and deactivate
		// use the plain submit; keep this difference when adding a new operation type.
		operationsProcessor.submit(operation, BaseOperation.Priority_Low);

	}

	public void addDeactivateOperation(Deactivation deactivation) {
		// Follows the same reuse rule. When the operations list is null, the scan is skipped and a
		// new DeactivateOperation is queued.
		List<BaseOperation> operations = operationsProcessor.getAllOperations();
		if (operations != null) {
			for (BaseOperation operation : operations) {
				if (operation instanceof DeactivateOperation) {
					DeactivateOperation deactivateOperation = (DeactivateOperation) operation;
					if (deactivateOperation.getContentOperation().isEqual(deactivation)) {
						Logger.d("CollectionDeactivateOperation request is already in queue");
						operationsProcessor.submit(deactivateOperation);
						return;
					}
				}
			}
		}
		DeactivateOperation operation = new DeactivateOperation(deactivation);
		operationsProcessor.submit(operation);

	}

	public void addBackupOperation(Backup backup) {
		// Matches only queued BackupOperation entries; a match is resubmitted with the plain
		// submit, and a new operation is queued with low priority.
		for (BaseOperation operation : operationsProcessor.getAllOperations()) {
			if (!(operation instanceof BackupOperation))
				continue;
			BackupOperation backupOperation = (BackupOperation) operation;
			if (backupOperation.getContentOperation().isEqual(backup)) {
				Logger.d("BackupOperation request is already in queue");
				operationsProcessor.submit(backupOperation);
				return;
			}
		}

		BackupOperation operation = new BackupOperation(backup);
		operationsProcessor.submit(operation, BaseOperation.Priority_Low);
	}

	public void addRestoreOperation(Restore restore) {
		// Same pattern as addBackupOperation, applied to RestoreOperation entries.
		for (BaseOperation operation : operationsProcessor.getAllOperations()) {
			if (!(operation instanceof RestoreOperation))
				continue;
			RestoreOperation restoreOperation = (RestoreOperation) operation;
			if (restoreOperation.getContentOperation().isEqual(restore)) {
				Logger.d("RestoreOperation request is already in queue");
				operationsProcessor.submit(restoreOperation);
				return;
			}
		}

		RestoreOperation operation = new RestoreOperation(restore);
		operationsProcessor.submit(operation, BaseOperation.Priority_Low);
	}

	public void cancelOperation(Operation contentOperation) {
		// Flags only the first queued operation whose content operation equals the argument, and
		// skips entries with no content operation. Nothing is taken off the queue here; the
		// operation is only marked as canceled.
		for (BaseOperation operation : operationsProcessor.getAllOperations()) {
			if (operation != null && operation.getContentOperation() != null && operation.getContentOperation().isEqual(contentOperation)) {
				operation.setCanceled();
				break;
			}
		}
	}

	public void cancelAllOperations() {
		// Marks every non-null queued operation as canceled; a null list is only logged.
		List<BaseOperation> operations = operationsProcessor.getAllOperations();
		if (operations != null) {
			for (BaseOperation operation : operations)
				if (operation != null)
					operation.setCanceled();
		} else {
			Logger.e("Operations are invalid");
		}
	}

	// publication operations
	public void savePublication(Publication publication, DataTransaction dt) {
		// Saves the content inside the caller's transaction; the caller still has to end it.
		Content content = publication.getContent();
		content.save(dt);
	}

	/**
	 * Images and collections are removed before the publication itself, each under its own content
	 * type.
	 */
	public void removePublication(DataTransaction dt, Publication publication) {
		// remove from mdl
		ModelDatabaseProxy.instance().remove(publication);
		// remove collections & images from cache
		List<Collection> collections = publication.getCollections();
		// Only collections and images reachable through getCollections are removed, each through
		// removeObject in the shared transaction.
		for (Collection collection : collections) {
			List<Image> images = collection.getImages();
			for (Image image : images) {
				removeObject(image.getId(), ContentType.Image, dt);
			}
			removeObject(collection.getId(), ContentType.Collection, dt);
		}
		// remove publication from cache
		removeObject(publication.getId(), ContentType.Publication, dt);
		Logger.d("Publication " + publication.getTitle() + " deleted");
	}

	/**
	 * Rebuilds the publication's ID array without the collection's ID and drops every occurrence;
	 * for example, removing "b" from ["a","b","b"] leaves ["a"]. The new array is only marked for
	 * saving, so callers save the publication afterwards, as removeCollection does.
	 */
	private void removeCollectionFromPublication(Publication publication, Collection collection) {
		String collectionId = collection.getId();
		String id;
		JSONArray newCollectionIDs = new JSONArray();
		JSONArray collectionIDs = getPublicationCollectionIDs(publication);
		for (int i = 0; i < collectionIDs.length(); i++) {
			id = collectionIDs.optString(i);
			if (!collectionId.equals(id))
				newCollectionIDs.put(id);
		}
		setPublicationCollectionIDs(publication, newCollectionIDs);
	}

	// collection operations
	public void saveCollection(Collection collection, DataTransaction dt) {
		Content content = collection.getContent();
		content.save(dt);
	}

	public void removeCollection(DataTransaction dt, Collection collection) {
		// Teardown runs in this order: each image leaves the model database, loses its downloaded
		// resource and has its stored entries removed. Then the collection ID is dropped from the
		// parent publication, which is saved in the same transaction. Last, the collection's own
		// entries are removed.
		List<Image> images = collection.getImages();
		String imageID;
		for (Image image : images) {
			imageID = image.getId();
			// remove image from mdl
			ModelDatabaseProxy.instance().remove(imageID);
			deleteImageResource(image);
			// remove image from cache
			removeObject(imageID, ContentType.Image, dt);
		}

		String collectionID = collection.getId();
		Publication publication = Publication.getPublication(collection);
		if (publication != null) {
			removeCollectionFromPublication(publication, collection);
			savePublication(publication, dt);
		}
		removeObject(collectionID, ContentType.Collection, dt);
		Logger.d("Collection " + collection.getTitle() + " deleted");
	}

	/**
	 * Same rebuild as removeCollectionFromPublication, applied to the collection's image ID array.
	 */
	private void removeImageFromCollection(Collection collection, Image image) {
		String imageId = image.getId();
		String id;
		JSONArray newImageIDs = new JSONArray();
		JSONArray imageIDs = getCollectionImageIDs(collection);
		for (int i = 0; i < imageIDs.length(); i++) {
			id = imageIDs.optString(i);
			if (!imageId.equals(id))
				newImageIDs.put(id);
		}
		setCollectionImageIDs(collection, newImageIDs);
	}

	/**
	 * An empty publication list counts as all active. Otherwise every publication must have status
	 * Full, and the loop stops at the first one that does not.
	 */
	public boolean isAllPublicationsActive() {
		boolean result = true;
		List<Publication> publicationArray = getAllPublications();
		if (publicationArray.size() == 0) {
			result = true;
		} else {
			for (Publication publication : publicationArray) {
				if (publication.getActivationStatus() != ActivationStatus.Full) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Mirrors isAllPublicationsActive with status None. A mix of statuses makes both checks return
	 * false.
	 */
	public boolean isAllPublicationsInactive() {
		boolean result = true;
		List<Publication> publicationArray = getAllPublications();
		if (publicationArray.size() == 0) {
			result = true;
		} else {
			for (Publication publication : publicationArray) {
				if (publication.getActivationStatus() != ActivationStatus.None) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	// Image operations

	public void saveImage(Image image, DataTransaction dt) {
		Content content = image.getContent();
		content.save(dt);
	}

	/**
	 * Returns false only when a needed download can't happen. If the model database already holds
	 * the ID, no file work is done. Otherwise the 3D object URL is preferred over the image URL;
	 * when both are empty, the method returns true without setting the flag or saving.
	 */
	public boolean activateImage(Image image, DataTransaction dt) {
		final ModelDatabaseProxy mdbp = ModelDatabaseProxy.instance();
		final String imageID = image.getId();
		final boolean isImageExists = mdbp.contains(imageID);
		if (!isImageExists) {
			// get dataUrl
			String dataUrl = image.get3DObjectUrl();
			if (TextUtils.isEmpty(dataUrl)) {
				dataUrl = image.getImageUrl();
				if (TextUtils.isEmpty(dataUrl))
					return true;
			}
			// A file already at the local scan path is reused without checking the network; only a
			// missing file needs a connection and a successful download before registration.
			String imageLocalPath = StorageManager.instance().getPathForScanImage(dataUrl);
			File file = new File(imageLocalPath);
			if (file.exists()) {
				Logger.d("Skipping: file exist " + imageLocalPath);
			} else {
				Logger.d("Downloading " + dataUrl);
				if (!SystemManager.isNetworkConnected()) {
					return false;
				}
				if (!StorageManager.downloadFile(dataUrl, file, httpClient)) {
					return false;
				}
			}
			// register image in mdl
			mdbp.add(imageLocalPath, imageID);
		}

		// From here on the image counts as registered: the flag is set, a downloadable action's
		// resource is requested from ResourceBroker, and the content is saved in the caller's
		// transaction.
		setImageAddedToMDL(image, true);
		if (image.getActionType().isDownloadable()) {
			final String itemUrl = image.getActionValue();
			if (!TextUtils.isEmpty(itemUrl)) {
				ResourceBroker.instance().getResource(itemUrl);
			}
		}
		image.getContent().save(dt);
		return true;
	}

	/**
	 * Always returns true. The flag is cleared and a downloadable resource is deleted before the
	 * save. The model database entry is removed only when clearMDL is true; with false the
	 * registration stays while the flag reads not added.
	 */
	public boolean deactivateImage(Image image, DataTransaction dt, boolean clearMDL) {
		setImageAddedToMDL(image, false);
		if (image.getActionType().isDownloadable()) {
			final String itemUrl = image.getActionValue();
			if (!TextUtils.isEmpty(itemUrl)) {
				ResourceBroker.instance().deleteResource(itemUrl);
			}
		}
		image.getContent().save(dt);
		if (clearMDL)
			ModelDatabaseProxy.instance().remove(image.getId());
		return true;
	}

	public String getIconUrl(Collection collection) {
		// When the collection's own icon URL is empty, this falls back to the first image's URL,
		// and it returns null when there are no images.
		String iconUrl = collection.getIconUrl();
		if (iconUrl.isEmpty()) {
			List<Image> images = collection.getImages();
			if (images.size() > 0) {
				Image collectionImage = collection.getImages().iterator().next();
				iconUrl = collectionImage != null ? collectionImage.getImageUrl() : null;
			} else {
				iconUrl = null;
			}
		}
		return iconUrl;
	}

	public boolean downloadImage(Collection collection) {
		// Returns false when offline, when the collection is null or when no icon URL is found.
		// The icon is stored under the collection ID plus ".jpg"; a file already there counts as
		// success without a download.
		boolean result = false;
		if (SystemManager.isNetworkConnected() && collection != null) {
			String iconUrl = getIconUrl(collection);
			if (iconUrl != null) {
				String localPath = StorageManager.instance().getPathForItemResource(collection.getId() + ".jpg");
				File file = new File(localPath);
				if (!file.exists()) {
					Logger.d("Downloading " + iconUrl);
					result = StorageManager.downloadFile(iconUrl, file, httpClient);
				} else {
					Logger.d("Skipping: file exist " + localPath);
					result = true;
				}
			}
		}
		return result;
	}

	public void removeImage(DataTransaction dt, Image image) {
		// The parent is updated first: the image ID is dropped from its collection's array and the
		// collection is saved. Then the image leaves the model database, its resource is deleted
		// and its stored entries are removed.
		Collection collection = Collection.getCollection(image);
		if (collection != null) {
			removeImageFromCollection(collection, image);
			saveCollection(collection, dt);
		}
		String imageID = image.getId();
		// remove image from mdl
		ModelDatabaseProxy.instance().remove(imageID);
		deleteImageResource(image);
		// remove image from cache
		removeObject(imageID, ContentType.Image, dt);
		if (collection != null)
			Logger.d("Collection " + collection.getTitle() + " deleted");
	}

	public boolean removeImageResources(Publication publication, final Image image) {
		// check if this image is present in another collection
		boolean shouldBeRemoved = true;
		final Collection removingCollection = Collection.getCollection(image);
		final List<Collection> collections = getAllCollections();
		for (Collection collection : collections) {
			// The identity comparison skips only the collection the image currently belongs to.
			if (collection == removingCollection)
				continue;
			final List<Image> images = collection.getImages();
			for (Image im : images) {
				if (im.getId().equals(image.getId())) {
					image.getContent().setParentId(collection.getId());
					shouldBeRemoved = false;
					break;
				}
			}
			if (shouldBeRemoved == false)
				break;
		}

		if (shouldBeRemoved == false) {
			image.getContent().setToBeRemoved(false);
			setImageAddedToMDL(image, true);
			return false;
		} else {
			boolean removed = false;
			if (isImageAddedToMDL(image)) {
				final String imageID = image.getId();
				if (ModelDatabaseProxy.instance().contains(imageID)) {
					removed = true;
					ModelDatabaseProxy.instance().remove(imageID);
				}
			}
			setImageAddedToMDL(image, false);
			return removed;
		}
	}

	public void processImageClick(Image image, int x, int y) {
		// A null image is ignored, and a null or empty action value is logged and returns before
		// the action type is read.
		if (image != null) {
			String actionVal = image.getActionValue();
			if (actionVal == null || actionVal.isEmpty()) {
				Logger.e("Wrong action value");
				return;
			}
			ActionType mediaType = image.getActionType();
			switch (mediaType) {
			case Url:
			case Video:
				Logger.unimplemented();
				break;
			case Sms:
				Logger.unimplemented();
				break;
			case Call:
				Logger.unimplemented();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Removes both stored entries for an ID, the "_local" one passed with true and the bare one
	 * passed with false; ID "42" removes "42_local" and "42". The in-memory content is dropped
	 * last.
	 */
	private void removeObject(String id, Content.ContentType objectType, DataTransaction dt) {
		SettingsManager.removeObject(true, id + "_local", objectType, dt);
		SettingsManager.removeObject(false, id, objectType, dt);
		Content.remove(id);
	}

	/**
	 * Returns an empty string for action types other than Model3D, ChromaLoop and ChromaOnce. It
	 * also returns one when the action value is not a valid URL, its path is empty, or the path
	 * has no dot or ends in one. Otherwise the last extension is appended with "_data." or
	 * "_video."; a path "/files/model.obj" gives basicPath + "_data.obj".
	 */
	public String buildItemResourceLocalPath(Image image) {
		String basicPath = StorageManager.instance().getPathForItemResource(image.getId());
		ActionType mediaType = image.getActionType();
		if (mediaType == ActionType.Model3D) {

			String extension = "";
			URL url;
			try {
				url = new URL(image.getActionValue());
			} catch (MalformedURLException e) {
				return extension;
			}
			String path = url.getPath();
			if (path == null || path.isEmpty())
				return extension;

			// A search starting from the final index still covers the whole path, so pos is the
			// last dot; the check pos + 1 >= length rejects a trailing dot such as
			// "/files/model.".
			int pos = path.lastIndexOf(".", path.length() - 1);
			if (pos == -1 || pos + 1 >= path.length())
				return extension;

			extension = path.substring(pos + 1);
			extension = basicPath + "_data." + extension;
			return extension;

		} else if (mediaType == ActionType.ChromaLoop || mediaType == ActionType.ChromaOnce) {
			String extension = "";
			URL url;
			try {
				url = new URL(image.getActionValue());
			} catch (MalformedURLException e) {
				return extension;
			}
			String path = url.getPath();
			if (path == null || path.isEmpty())
				return extension;

			int pos = path.lastIndexOf(".", path.length() - 1);
			if (pos == -1 || pos + 1 >= path.length())
				return extension;

			extension = path.substring(pos + 1);
			extension = basicPath + "_video." + extension;
			return extension;

		} else {
			return "";
		}
	}

	public void reset() {
		// Queued operations are canceled before content and storage are wiped, and storage is
		// initialised again right after clearing, so it is set up before any later use.
		cancelAllOperations();

		Content.reset();

		StorageManager.instance().clearData();
		StorageManager.instance().initStorage();

		SettingsManager.clearDataObjects();
		SettingsManager.setPublicationsHash("");
	}

	public HttpClient getHttpClient() {
		// Returns null while offline, so callers must check for null before using the client.
		return SystemManager.isNetworkConnected() ? httpClient : null;
	}

	public long getLastServerModificationTimestamp() {
		// Blocks the calling thread until the response arrives or the timeout from SystemManager
		// passes. The callback only logs, and the result is read from the handler afterwards.
		// Returns 0 on timeout, on a non-success result, on unparseable JSON or when "timestamp"
		// is missing.
		long lastTimestamp = 0;
		ResponseHandler handler = new ResponseHandler(new Callback() {
			@Override
			public void onSuccess(String resultJSON) {
				Logger.d("Getting last update timestamp: Success");
			}

			@Override
			public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
				Logger.e(errorMsg);
			}
		});
		Print.getLastModificationTimestamp(handler);
		try {
			handler.waitComplete(SystemManager.getTimeoutMS(6));
		} catch (TimeoutException e) {
			Logger.e(e);
			return lastTimestamp;
		}

		if (handler.getLastResult() != EResponseResult.Success) {
			Logger.d("Getting last update timestamp: Server dosen't respond!");
		} else {
			String serverResponse = handler.getLastResultJSON();
			try {
				JSONObject obj = new JSONObject(serverResponse);
				lastTimestamp = obj.optLong("timestamp", 0);
			} catch (JSONException e) {
				Logger.e("Getting last update timestamp: Wrong server responce!");
			}
		}
		return lastTimestamp;
	}

	public Publication getPublicationByID(final String objectID) {
		// Returns null when no publication content exists for the ID; the collection and image
		// lookups below follow the same rule.
		Content content = Content.getContent(objectID, ContentType.Publication);
		return content != null ? Publication.getPublication(content) : null;
	}

	public Collection getCollectionByID(final String objectID) {
		Content content = Content.getContent(objectID, ContentType.Collection);
		return content != null ? Collection.getCollection(content) : null;
	}

	public Image getImageByID(final String objectID) {
		Content content = Content.getContent(objectID, ContentType.Image);
		return content != null ? Image.getImage(content) : null;
	}

	public Image findFirstImage(List<Content> contentArray) {
		// Returns the first entry of type Image, or null when the list holds none.
		Image image = null;
		for (Content content : contentArray) {
			ContentType type = content.getObjectType();
			if (type == ContentType.Image) {
				image = Image.getImage(content);
				break;
			}
		}
		return image;
	}

	public void preloadAllPublications() {

		// The stored IDs are read before Content.reset discards the in-memory content. Each ID is
		// then loaded again as a publication, and the results are not kept here.
		Map<String, ?> allKeys = SettingsManager.getAllObjectIDs(ContentType.Publication);
		Content.reset();

		for (String key : allKeys.keySet())
			Content.getContent(key, ContentType.Publication);
	}

	public List<Publication> getAllPublications() {
		// Builds the list from IDs stored in SettingsManager rather than from memory and skips IDs
		// whose content can't be obtained; the two methods below do the same for collections and
		// images.
		ArrayList<Publication> publicationArray = new ArrayList<Publication>();

		Map<String, ?> allKeys = SettingsManager.getAllObjectIDs(ContentType.Publication);
		for (String key : allKeys.keySet()) {
			Content content = Content.getContent(key, ContentType.Publication);
			if (content != null)
				publicationArray.add(Publication.getPublication(content));
		}
		return publicationArray;
	}

	public List<Collection> getAllCollections() {
		ArrayList<Collection> collectionArray = new ArrayList<Collection>();

		Map<String, ?> allKeys = SettingsManager.getAllObjectIDs(ContentType.Collection);
		for (String key : allKeys.keySet()) {
			Content content = Content.getContent(key, ContentType.Collection);
			if (content != null)
				collectionArray.add(Collection.getCollection(content));
		}
		return collectionArray;
	}

	public List<Image> getAllImages() {
		ArrayList<Image> imageArray = new ArrayList<Image>();

		Map<String, ?> allKeys = SettingsManager.getAllObjectIDs(ContentType.Image);
		for (String key : allKeys.keySet()) {
			Content content = Content.getContent(key, ContentType.Image);
			if (content != null)
				imageArray.add(Image.getImage(content));
		}
		return imageArray;
	}

	public DataTransaction startTransaction() {
		return SettingsManager.startTransaction();
	}

	public void endTransaction(DataTransaction dt) {
		SettingsManager.endTransaction(dt);
	}

	public void checkConsistency() {
		// find invalid contents and remove them
		ArrayList<Content> deadContentArray = new ArrayList<Content>();
		Map<String, Content> map = Content.getContentArray();
		for (Content content : map.values())
			if (TextUtils.isEmpty(content.getObjId()))
				deadContentArray.add(content);
		for (Content content : deadContentArray) {
			Content.remove(content.getObjId());
		}

		final ModelDatabaseProxy mdbp = ModelDatabaseProxy.instance();
		// For each stored publication, each image's added flag is compared with its presence in
		// the model database, and the publication is saved through the proxy when any image
		// disagrees in either direction.
		final List<Publication> publications = getAllPublications();
		for (Publication publication : publications) {
			boolean closeRequired = false;
			// The database is opened for this publication only if it is not already open, and
			// closeRequired makes sure only a database opened here gets closed. A publication
			// whose database can't be opened is skipped.
			if (!mdbp.isOpen()) {
				if (!ModelDatabaseProxy.instance().open(publication)) {
					Logger.d("Can't open database");
					continue;
				}
				closeRequired = true;
			}

			boolean isSaveRequired = false;
			try {
				for (Collection collection : publication.getCollections()) {
					for (Image image : collection.getImages()) {
						String imageID = image.getId();
						if (isImageAddedToMDL(image)) {
							if (!mdbp.contains(imageID)) {
								Logger.d("Image added but not exist in MDL");
								isSaveRequired = true;
							}
						} else if (mdbp.contains(imageID)) {
							Logger.d("Image not added but exist in MDL");
							isSaveRequired = true;
						}
					}
				}
			} finally {
				// The finally block runs the save and the close even if walking the collections
				// throws.
				if (isSaveRequired)
					ModelDatabaseProxy.instance().save(publication);
				if (closeRequired)
					ModelDatabaseProxy.instance().close();
			}
		}
	}

}
