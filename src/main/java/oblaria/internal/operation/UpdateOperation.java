/*
 * Pulls the publication, collection and image tree from the print server and brings the local
 * model in line with it, inside one data transaction. startOperation checks the network and
 * connection, then picks a starting level from which of publication, collection and image the
 * operation names. Each list level pages through the server in blocks of MAX_REQUESTED_ITEMS,
 * recurses one level down, and removes local items the server no longer lists. The depth taken
 * from the Update limits how far down the recursion goes. Per-item change flags are cleared only
 * when everything below an item succeeded.
 */
package oblaria.internal.operation;

import com.rentarex.siberia.Callbacks.Callback;
import com.rentarex.siberia.Callbacks.EResponseResult;
import com.rentarex.siberia.Callbacks.ResponseHandler;
import com.rentarex.siberia.Callbacks.TimeoutException;
import com.rentarex.siberia.Print;

import oblaria.api.Engine;
import oblaria.api.content.ContentManager;
import oblaria.api.content.Operation;
import oblaria.api.content.Update;
import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.ModelDatabaseProxy;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.managers.SystemManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.model.PrintContentParser;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.analytics.AnalyticsManager;

import java.util.List;

public final class UpdateOperation extends BaseOperation {
    /**
     * Page size for every list request, and the paging loops' stop test: a page shorter than this
     * ends the loop.
     */
    private static final int MAX_REQUESTED_ITEMS = 100;
    /**
     * Server modification time read at the start of a full update; it is stored as the last update
     * time only if every publication succeeded.
     */
    private long lastServerModificationTimestamp = 0;
    /**
     * Fixed at construction; it decides whether collection and image lists are fetched under a
     * publication.
     */
    private Update.EDepth depth;
    
    public UpdateOperation(Update operation) {
        super(operation);
         // Reads the depth from the stored operation, which the constructor's Update-typed
         // parameter ensures can be cast to Update.
         depth = ((Update)contentOperation).getDepth();
    }
    
    @Override
    protected void setStatus(int status) {
        // The base status is set first, then mirrored to the content manager; statuses other than
        // started, cancelled and completed are passed to the base only.
        super.setStatus(status);
        
        ContentManager cm = ContentManager.instance();

        if(status == Status_Started) {
            cm.setStatus(contentOperation, Operation.Status.Prepairing);
        } else if(status == Status_Cancelled) {
            cm.setStatus(contentOperation, Operation.Status.Interrupted);
        } else if(status == Status_Completed) {
            cm.setStatus(contentOperation, Operation.Status.Done);
        }
    }
    
    
    @Override
    protected void startOperation()
            throws BaseOperation.CancelException {
        // Cancellation is checked once before any network work; later checks happen per list item
        // inside the paging loops.
        DataManager dm = DataManager.instance();
        checkCanceled();
        ContentManager cm = ContentManager.instance();
        // The network is tested before connecting, so an offline device reports
        // NetworkIsNotAvailable rather than a connection failure.
        if(!SystemManager.isNetworkConnected()) {
            cm.setError(contentOperation, Operation.Error.NetworkIsNotAvailable);
        } else if(!Engine.instance().connect()) {
            cm.setError(contentOperation, Operation.Error.NotConnectedToServer);
        } else {
            // Every change made by the update methods below goes through this one transaction.
            SettingsManager.DataTransaction transaction = dm.startTransaction();
            try {
                // The first null among publication, collection and image picks the level: no
                // publication means a full refresh, and an image given with its collection and
                // publication updates that image alone.
                if(contentOperation.getPublication() == null)
                    updateAllPublications(transaction);
                else if(contentOperation.getCollection() == null)
                    updatePublication(transaction, contentOperation.getPublication());
                else if(contentOperation.getImage() == null)
                    updateCollection(transaction, contentOperation.getPublication(), contentOperation.getCollection());
                else
                    updateImage(transaction, contentOperation.getPublication(), 
                            contentOperation.getCollection(), contentOperation.getImage());
                dm.checkConsistency();
            } finally {
                // Runs also when checkCanceled throws CancelException, so the transaction is
                // always ended once it is started.
                dm.endTransaction(transaction);
            }
        }
    }

    /**
     * Pages through all server publications and recurses into each one's collections, removing
     * from the local store any publication the server no longer returns. The removal and the
     * stored timestamp happen only if every page is fetched and parsed; any timeout or bad
     * response returns early without them.
     */
    private void updateAllPublications(SettingsManager.DataTransaction transaction) throws BaseOperation.CancelException {
        ContentManager cm = ContentManager.instance();
        DataManager dm = DataManager.instance();
        // The callback only logs; the method reads the outcome from the handler after
        // waitComplete, not from the callback.
        ResponseHandler handler = new ResponseHandler(new Callback() {
            public void onSuccess(String resultJSON) {
                Logger.d("Getting publications: Success");
            }

            public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
                Logger.e(errorMsg);
            }
        });
        
        int min = 0;
        int size = MAX_REQUESTED_ITEMS;
        // Starts as every local publication; each id seen on the server is taken out, so what is
        // left after the last page is stale.
        List<Publication> publicationsToRemove = dm.getAllPublications();
        int passedSize = 0;
        boolean isSuccessful = true;
        // Asked before the list, so a server change made during this update still shows as one.
        lastServerModificationTimestamp = dm.getLastServerModificationTimestamp();
        
        // For example, 250 server publications give pages of 100, 100 and 50 at offsets 0, 100 and
        // 200, and the short page ends the loop; exactly 200 give a third, empty page that ends
        // it.
        while (size == MAX_REQUESTED_ITEMS) {
            Print.getPublicationsList(MAX_REQUESTED_ITEMS, min, false, handler);
            try {
                // Blocks this thread until the request completes or the timeout passes; the same
                // handler is reused for each page.
                handler.waitComplete(SystemManager.getTimeoutMS(6.0F));
            } catch(TimeoutException e) {
                cm.setError(contentOperation, Operation.Error.NetworkTimeOut);
                return;
            }

            // A failed request ends the whole refresh, so publications already updated keep their
            // changes, but no stale publications are removed.
            if(handler.getLastResult() != EResponseResult.Success) {
                cm.setError(contentOperation, Operation.Error.ServerResponse);
                Logger.e("Getting publications: Server dosen't respond!");
                return;
            } else {
                String serverResponse = handler.getLastResultJSON();
                PrintContentParser.ParsingResult parsingResult = PrintContentParser.create().parse(serverResponse, PrintContentParser.ParsingContent.PublicationsList);
                if(!parsingResult.isSuccessful()) {
                    Logger.e("Getting publications: Server response parsing error!");
                    cm.setError(contentOperation, Operation.Error.ServerResponse);
                    return;
                } else {
                    List<Publication> publicationsList = parsingResult.getPublicationList();
                    size = publicationsList.size();
                    // The total comes from each parsed page, so the progress count is refreshed
                    // page by page.
                    cm.setProgressCounts(contentOperation, parsingResult.getPublicationsTotal(), -1, -1);
                    for(int i = 0; i < size; ++i) {
                        checkCanceled();
                        // passedSize plus i gives the running index across pages, e.g. 103 for the
                        // fourth item of the second page.
                        cm.setProgressIndexes(contentOperation, passedSize + i, -1, -1);
                        Publication publication = publicationsList.get(i);
                            
                        // The break right after remove is needed: removing and then continuing the
                        // for-each over the same list would throw ConcurrentModificationException.
                        for(Publication p: publicationsToRemove) {
                            if(p.getId().equals(publication.getId())) {
                                publicationsToRemove.remove(p);
                                break;
                            }
                        }
                        // The &= does not short-circuit, so every publication is still processed
                        // after one fails; the flag only records that something failed.
                        isSuccessful &= updatePublicationCollections(transaction, publication);
                    }
                    
                    passedSize += size;
                    cm.setProgressIndexes(contentOperation, passedSize, -2, -2);
                    // The offset grows by the page size, not by the items received; this matters
                    // only for the last page, where the loop stops anyway.
                    min += MAX_REQUESTED_ITEMS;
                }
            }
        }
        
        for(Publication p: publicationsToRemove)
            dm.removePublication(transaction, p);
        // When depth is publication, updatePublicationCollections returns false for every
        // publication, so the timestamp is not stored at that depth; it is also not stored when
        // the server returns no publications.
        if(isSuccessful)
                SettingsManager.storeLastUpdateTimeStamp(lastServerModificationTimestamp);
    }
    
    /**
     * Fetches one publication's info and then its collections, with that publication's model
     * database open for the call.
     */
    private void updatePublication(SettingsManager.DataTransaction transaction, Publication publication) 
            throws BaseOperation.CancelException {
        ContentManager cm = ContentManager.instance();
        DataManager dm = DataManager.instance();
        ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        boolean closeRequired = false;
        // Opens the database only if nothing has opened it, and closeRequired records that this
        // call must close it again, so a database opened by a caller stays open.
        if(!mdp.isOpen()) {
            if(!mdp.open(publication)) {
                Logger.d("Can't open database");
                cm.setError(contentOperation, Operation.Error.Internal);
                return;
            }
            closeRequired = true;
        }
        try {
            ResponseHandler handler = new ResponseHandler(new Callback() {
                public void onSuccess(String resultJSON) {
                    Logger.d("Getting publications: Success");
                }

                public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
                    Logger.e(errorMsg);
                }
            });
                

            // The response is only parsed for validity here; the update itself is done by
            // updatePublicationCollections, whose result is ignored.
            Print.getPublicationInfo(publication.getId(), handler);
            try {
                handler.waitComplete(SystemManager.getTimeoutMS(6.0F));
            } catch(TimeoutException e) {
                cm.setError(contentOperation, Operation.Error.NetworkTimeOut);
                return;
            }

            if(handler.getLastResult() != EResponseResult.Success) {
                cm.setError(contentOperation, Operation.Error.ServerResponse);
                Logger.e("Getting publications: Server dosen't respond!");
                return;
            } else {
                String serverResponse = handler.getLastResultJSON();
                PrintContentParser.ParsingResult parsingResult = PrintContentParser.create().parse(serverResponse, PrintContentParser.ParsingContent.PublicationInfo);

                if(!parsingResult.isSuccessful()) {
                    Logger.e("Getting publications: Server response parsing error!");
                    cm.setError(contentOperation, Operation.Error.ServerResponse);
                    return;
                } else
                    updatePublicationCollections(transaction, publication);
            }
        } finally {
            // Runs on every early return inside the try, so the publication is saved even after a
            // timeout or a parse error.
            mdp.save(publication);
            if(closeRequired)
                mdp.close();
        }
        // Reached only when no return in the try was taken; startOperation runs its own
        // consistency check afterwards as well.
        dm.checkConsistency();
    }
    
    /**
     * Returns whether the publication's collections, and the images below them, all updated. At
     * depth publication it returns false without any request; if the publication's content is not
     * marked changed it returns true without any request.
     */
    private boolean updatePublicationCollections(SettingsManager.DataTransaction transaction, Publication publication) 
            throws BaseOperation.CancelException {
        ContentManager cm = ContentManager.instance();
        DataManager dm = DataManager.instance();
        if(depth == Update.EDepth.publication) 
            return false;
        // The changed flag is cleared at the end only on full success, so a failed publication is
        // fetched again on the next update.
        if(!dm.isTimestampChanged(publication.getContent()))
            return true;
        
        ResponseHandler handler;
        handler = new ResponseHandler(new Callback() {
            public void onSuccess(String resultJSON) {
                Logger.d("Getting collections: Success");
            }

            public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
                Logger.e(errorMsg);
            }
        });

        int min = 0;
        int size = MAX_REQUESTED_ITEMS;
        // Same removal scheme as for publications: local collections the server still lists are
        // taken out as they appear, and the rest are removed after the last page.
        List<Collection> collectionsToRemove = publication.getCollections();
        int passedSize = 0;
        boolean isSuccessful = true;

        while(size == MAX_REQUESTED_ITEMS) {
            Print.getColsByPubId(publication.getId(), MAX_REQUESTED_ITEMS, min, handler);
            try {
                handler.waitComplete(SystemManager.getTimeoutMS(6.0F));
            } catch(TimeoutException e) {
                cm.setError(contentOperation, Operation.Error.NetworkTimeOut);
                return false;
            }

            if(handler.getLastResult() != EResponseResult.Success) {
                Logger.e("Getting collections: Server dosen't respond!");
                cm.setError(contentOperation, Operation.Error.ServerResponse);
                return false;
            } else {
                String serverResponse = handler.getLastResultJSON();
                PrintContentParser parser = PrintContentParser.create();
                // Parsing collections needs the owning publication set on the parser first; image
                // list parsing below does not set it.
                parser.setCurrentPublication(publication);
                PrintContentParser.ParsingResult parsingResult = parser.parse(serverResponse, PrintContentParser.ParsingContent.CollectionsList);

                if(!parsingResult.isSuccessful()) {
                    Logger.e("Getting collections: Server response parsing error!");
                    cm.setError(contentOperation, Operation.Error.ServerResponse);
                    return false;
                } else {
                    List<Collection> collections = parsingResult.getCollectionList();
                    size = collections.size();

                    // Only the collection slot of the progress counts is given a value from the
                    // server here.
                    cm.setProgressCounts(contentOperation, -2, parsingResult.getCollectionsTotal(), -1);
                    for (int i = 0; i < size; ++i) {
                        checkCanceled();
                        cm.setProgressIndexes(contentOperation, -2, passedSize + i, -1);
                        Collection collection = collections.get(i);
                        
                        for(Collection c: collectionsToRemove) {
                            if(c.getId().equals(collection.getId())) {
                                collectionsToRemove.remove(c);
                                break;
                            }
                        }
                        // Unless depth is image, updateCollectionImages returns false, so at
                        // collection depth the publication's changed flag stays set.
                        isSuccessful &= updateCollectionImages(transaction, publication, collection);
                    }
                }
                
                passedSize += size;
                cm.setProgressIndexes(contentOperation, -2, passedSize, -2);
                min += MAX_REQUESTED_ITEMS;
            }
        }
        
        // Skipped when a page fails, because the method has already returned false.
        for(Collection c: collectionsToRemove)
            dm.removeCollection(transaction, c);
        if(isSuccessful) {
            dm.setTimestampChanged(publication.getContent(), false);

            // Logged only on full success, with the publication id as the label.
            AnalyticsManager.instance().logEvent("MDL Management", "Update Publication", publication.getId());
        }
        // Saved whether or not everything succeeded, so removals and partial collection updates
        // persist in the transaction.
        dm.savePublication(publication, transaction);
        return isSuccessful;
    }
    
    /**
     * Fetches one collection's info and then its images, opening and closing the publication's
     * database the same way updatePublication does.
     */
    private void updateCollection(SettingsManager.DataTransaction transaction, Publication publication, Collection collection) 
            throws BaseOperation.CancelException {
        ContentManager cm = ContentManager.instance();
        ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        boolean closeRequired = false;
        if(!mdp.isOpen()) {
            if(!mdp.open(publication)) {
                Logger.d("Can't open database");
                cm.setError(contentOperation, Operation.Error.Internal);
                return;
            }
            closeRequired = true;
        }
        try {
            ResponseHandler handler = new ResponseHandler(new Callback() {
                public void onSuccess(String resultJSON) {
                    Logger.d("Getting collections: Success");
                }

                public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
                    Logger.e(errorMsg);
                }
            });
                
            Print.getCollectionInfo(publication.getId(), collection.getId(), handler);
            try {
                handler.waitComplete(SystemManager.getTimeoutMS(6.0F));
            } catch(TimeoutException e) {
                cm.setError(contentOperation, Operation.Error.NetworkTimeOut);
                return;
            }
            
            if(handler.getLastResult() != EResponseResult.Success) {
                Logger.e("Getting collections: Server dosen't respond!");
                cm.setError(contentOperation, Operation.Error.ServerResponse);
                return;
            } else {
                String serverResponse = handler.getLastResultJSON();
                PrintContentParser parser = PrintContentParser.create();
                // The owning publication is set on the parser before parsing collection info, as
                // in the collection list.
                parser.setCurrentPublication(publication);
                PrintContentParser.ParsingResult parsingResult = parser.parse(serverResponse, PrintContentParser.ParsingContent.CollectionInfo);

                if(!parsingResult.isSuccessful()) {
                    Logger.e("Getting collections: Server response parsing error!");
                    cm.setError(contentOperation, Operation.Error.ServerResponse);
                    return;
                }
                // The boolean result is dropped, so this path cannot report a partial image
                // failure.
                updateCollectionImages(transaction, publication, collection);
            }
        } finally {
            // Also runs on the early returns above, saving the publication after a failed request.
            mdp.save(publication);
            if(closeRequired)
                mdp.close();
        }
    }
    
    /**
     * Returns whether every image of the collection updated. It returns false below image depth,
     * and true without a request when the collection is not marked changed or is
     * single-activation.
     */
    private boolean updateCollectionImages(SettingsManager.DataTransaction transaction, Publication publication, Collection collection) 
            throws BaseOperation.CancelException {
        ContentManager cm = ContentManager.instance();
        DataManager dm = DataManager.instance();
        if(depth != Update.EDepth.image)
            return false;
        if(!dm.isTimestampChanged(collection.getContent()))
            return true;
        // Single-activation collections never have their image list paged here, so their local
        // images are not removed or refreshed by this method.
        if(collection.isSingleActivation())
            return true;
        
        ResponseHandler handler;
        handler = new ResponseHandler(new Callback() {
            public void onSuccess(String resultJSON) {
                Logger.d("Getting collection's images: Success");
            }

            public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
                Logger.e(errorMsg);
            }
        });

        int min = 0;
        int size = MAX_REQUESTED_ITEMS;
        // Images still on the server are struck from this list as they appear; the remainder is
        // removed after paging ends.
        List<Image> imagesToRemove = collection.getImages();
        int passedSize = 0;
        boolean isSuccessful = true;

        while(size == MAX_REQUESTED_ITEMS) {
            Print.getImagesList(publication.getId(), collection.getId(), MAX_REQUESTED_ITEMS, min, handler);
            try {
                handler.waitComplete(SystemManager.getTimeoutMS(6.0F));
            } catch(TimeoutException e) {
                cm.setError(contentOperation, Operation.Error.NetworkTimeOut);
                return false;
            }          

            if(handler.getLastResult() != EResponseResult.Success) {
                Logger.e("Getting collection's images: Server dosen't respond!");
                cm.setError(contentOperation, Operation.Error.ServerResponse);
                return false;
            } else {
                String serverResponse = handler.getLastResultJSON();
                PrintContentParser.ParsingResult parsingResult = PrintContentParser.create().parse(serverResponse, PrintContentParser.ParsingContent.ImagesList);

                if(!parsingResult.isSuccessful()) {
                    Logger.e("Getting collection's images: Server response parsing error!");
                    cm.setError(contentOperation, Operation.Error.ServerResponse);
                    return false;
                } else {
                    size = parsingResult.getImageList().size();
                    cm.setProgressCounts(contentOperation, -2, -2, parsingResult.getImagesTotal());
                    for(int i = 0; i < size; ++i) {
                        checkCanceled();
                        // The parsed image list is looked up from the result each time rather than
                        // kept in a local, as the collection and publication loops do.
                        Image image = parsingResult.getImageList().get(i);
                        cm.setProgressIndexes(contentOperation, -2, -2, passedSize + i);
                        
                        // As in the other loops, break after remove keeps the for-each from
                        // failing on the changed list.
                        for(Image img: imagesToRemove) {
                            if(img.getId().equals(image.getId())) {
                                imagesToRemove.remove(img);
                                break;
                            }
                        }
                        isSuccessful &= updateImageResources(transaction, publication, collection, image);
                    }
                }
                
                passedSize += size;
                cm.setProgressIndexes(contentOperation, -2, -2, passedSize);
                min += MAX_REQUESTED_ITEMS;
            }
        }
        
        // The loop variable i here is an Image, not an index.
        for(Image i: imagesToRemove) 
            dm.removeImage(transaction, i);
        if(isSuccessful) {
            // Cleared only when every image succeeded; otherwise the collection stays marked and
            // is listed again next time.
            dm.setTimestampChanged(collection.getContent(), false);

            // The analytics label joins the publication and collection ids with an underscore.
            AnalyticsManager.instance().logEvent("MDL Management", "Update Collection", 
                    publication.getId() + "_" + collection.getId());
        }
        // Saved regardless of success, so removed and updated images persist in the transaction.
        dm.saveCollection(collection, transaction);
        return isSuccessful;
    }
    
    /**
     * Fetches one image's info and then refreshes its resources; it neither throws CancelException
     * nor checks for cancellation, since it handles a single image.
     */
    private void updateImage(SettingsManager.DataTransaction transaction, Publication publication, Collection collection, Image image) {
        ContentManager cm = ContentManager.instance();
        ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        boolean closeRequired = false;
        // Same open rule as the other single-item updates: only a database opened here is closed
        // here.
        if(!mdp.isOpen()) {
            if(!mdp.open(publication)) {
                Logger.d("Can't open database");
                cm.setError(contentOperation, Operation.Error.Internal);
                return;
            }
            closeRequired = true;
        }
        try {
            ResponseHandler handler = new ResponseHandler(new Callback() {
                public void onSuccess(String resultJSON) {
                    Logger.d("Getting image info: Success");
                }

                public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
                    Logger.e(errorMsg);
                }
            });
            
            Print.getImageInfo(publication.getId(), collection.getId(), image.getId(), handler);
            try {
                handler.waitComplete(SystemManager.getTimeoutMS(6.0F));
            } catch(TimeoutException e) {
                cm.setError(contentOperation, Operation.Error.NetworkTimeOut);
                return;
            }

            if(handler.getLastResult() != EResponseResult.Success) {
                Logger.e("Getting image info: Server dosen't respond!");
                cm.setError(contentOperation, Operation.Error.ServerResponse);
                return;
            } else {
                String serverResponse = handler.getLastResultJSON();
                PrintContentParser.ParsingResult parsingResult = PrintContentParser.create().parse(serverResponse, PrintContentParser.ParsingContent.ImageInfo);

                if(!parsingResult.isSuccessful()) {
                    Logger.e("Getting image info: Server response parsing error!");
                    cm.setError(contentOperation, Operation.Error.ServerResponse);
                    return;
                } else 
                    updateImageResources(transaction, publication, collection, image);
            }
        } finally {
            // Runs on every exit from the try, saving the publication even after a failure.
            mdp.save(publication);
            if(closeRequired)
                mdp.close();
        }
    }
    
    /**
     * Refreshes one image's stored resources when its content is marked changed; an unchanged
     * image is left alone and counts as success.
     */
    private boolean updateImageResources(SettingsManager.DataTransaction transaction, Publication publication, Collection collection, Image image) {
        boolean isSuccessful = true;
        DataManager dm = DataManager.instance();
        ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        if(dm.isTimestampChanged(image.getContent())) {
            // Resources are rebuilt when the image itself is activated, or when a collection that
            // is not single-activation has any activation status other than None; otherwise only
            // the flag handling and the save below run.
            if(image.isActivated() || (!collection.isSingleActivation() && collection.getActivatedStatus() != ActivationStatus.None)) {
                // An image already in the model database is taken out of it before its resources
                // are deleted and activated again.
                if(dm.isImageAddedToMDL(image))
                    mdp.remove(image.getId());
                dm.deleteImageResource(image);
                // The activation result becomes the method's result, which the image list loop
                // folds into the collection's success flag.
                isSuccessful = dm.activateImage(image, transaction);
            }
            // The changed flag survives a failed activation, so the image is retried on the next
            // update.
            if(isSuccessful)
                dm.setTimestampChanged(image.getContent(), false);
            // Saved even after a failed activation, so the deleted resource state persists in the
            // transaction.
            dm.saveImage(image, transaction);
        }
        return isSuccessful;
    }
}
