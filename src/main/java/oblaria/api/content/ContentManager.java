package oblaria.api.content;

import android.net.Uri;

import com.rentarex.siberia.Callbacks.Callback;
import com.rentarex.siberia.Callbacks.EResponseResult;
import com.rentarex.siberia.Callbacks.ResponseHandler;
import com.rentarex.siberia.Callbacks.TimeoutException;
import com.rentarex.siberia.Print;

import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.managers.SystemManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.model.PrintContentParser;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContentManager is a singleton class with managing intetns to journal and shop sever content. <br>
 * Functions that start an internet operation do not return results immediatly. <br>
 * Every function that starts an internet operation returns an class {@link Operation} <br>
 * Information about intertet operations provided by {@link Operation} class. <br>
 */
public final class ContentManager
{
    static
    {
        SystemControl.ensureInitialized();
    }

    private static ContentManager instance = null;

    private ContentManager()
    {
    }
    // --------------------------------------------------------------------------------------------
    public static ContentManager instance()
    {
        // Lazy creation without locking; two threads calling this at once may each build an
        // instance.
        if ( instance == null )
        {
            instance = new ContentManager();
        }

        return Utils.protect(instance, Utils.Access.FromEverywhere);
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns list of all avalable publications in memory. <br>
     * @return List of ALL available publications on local device.
     */
    public List<Publication> getPublications()
    {
        return DataManager.instance().getAllPublications();
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns image data from the given data. <br>
     * This information cqojld be complitly or partly filled.<br>
     * The server is called when the image is not taken from memory. <br>
     * @param publicationId Publication Id of publication that contains image with the given info.
     * @param collectionId Publication Id of collection that contains image with the given info.
     * @param imageId Image Id of image that had the given info.
     * @param update <code>False</code> if information about the image shall be loaded from memory first. Otherwise, the server shall be called. When the server is called, memory will be updated.
     * @return Image info. <code>Null</code> when it could not be obtained.<br>
     */
    public Image getImage(String publicationId, String collectionId, String imageId, boolean update)
    {
        // With update true the cache is skipped and the server is always asked, and the parser
        // refreshes the cache as it parses.
        Image resultImage = null;
        
        if ( !update )
        {
            resultImage = Image.getImage(imageId);
        }
        
        // The handler is created even when the cached image is used, so its last result is then
        // not Success and the "doesn't respond" message below is logged anyway.
        ResponseHandler responseHandler = new ResponseHandler(null);

        if (resultImage == null)
        {
            try
            {
                Print.getImageInfo(publicationId, collectionId, imageId, responseHandler);
                // Blocks the calling thread for up to a 6 second budget, scaled by SystemManager;
                // avoid calling from the UI thread.
                responseHandler.waitComplete(SystemManager.getTimeoutMS(6.0F));
                String serverResponse = responseHandler.getLastResultJSON();
                PrintContentParser.ParsingResult parsingResult =
                    PrintContentParser.create().parse(serverResponse, PrintContentParser.ParsingContent.ImageInfo);
                
                if ( parsingResult.isSuccessful() )
                {
                    // The parser stores results in the shared cache, so the image is read back by
                    // id instead of being taken from the parse result.
                    resultImage = Image.getImage(imageId);
                }
                else
                {   
                	Logger.e("Getting image info: Server response parsing error!");
                }
            }
            catch (TimeoutException e)
            {
            	Logger.e(e);
            }
        }
        
        if ( responseHandler.getLastResult() != EResponseResult.Success )
        {
        	Logger.e("Getting image info: Server dosen't respond!");
        }
        
        return resultImage;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns {@link Collection} with the given id. <br>
     * This information cqojld be complitly or partly filled.<br>
     * The server is called when the collection is not taken from memory. <br>
     * @param publicationId Publication Id of the collection.
     * @param collectionId Collection Id of the collection.
     * @param update <code>False</code> if information about the collection shall be loaded from memory first. Otherwise, the server shall be called. When the server is called, memory will be updated.
     * @return Collection info. <code>Null</code> when it could not be obtained.<br>
     */
    public Collection getCollection(String publicationId, String collectionId, boolean update)
    {
        Collection collection = null, resultCollection = null;
        
        if ( !update )
        {
            resultCollection = Collection.getCollection(collectionId);
        }
        
        ResponseHandler responseHandler = new ResponseHandler(null);

        if ( resultCollection == null )
        {
            try
            {
                // If we call collection info the publication shall be set, if not, Collection will be not setted.
                Publication publication = getPublication(publicationId, false);

                if ( publication == null )
                {
                	Logger.e("Getting collection info: publication is doesn't found!");
                    // This returns the variable collection, which is never assigned and so is
                    // always null.
                    return collection;
                }

                Print.getCollectionInfo(publicationId, collectionId, responseHandler);
                responseHandler.waitComplete(SystemManager.getTimeoutMS(6.0F));
                String serverResponse = responseHandler.getLastResultJSON();
                PrintContentParser parser = PrintContentParser.create();
                // The publication must be set before parsing so parsed collections attach to it.
                parser.setCurrentPublication(publication);
                PrintContentParser.ParsingResult parsingResult =
                    parser.parse(serverResponse,PrintContentParser.ParsingContent.CollectionInfo);

                if ( parsingResult.isSuccessful() )
                {
                    resultCollection = Collection.getCollection(collectionId);
                }
                else
                {   
                	Logger.e("Getting collection info: Server response parsing error!");
                }
            }
            catch ( TimeoutException e )
            {
            	Logger.e(e);
            }
        }
        
        if ( responseHandler.getLastResult() != EResponseResult.Success )
        {
        	Logger.e("Getting collection info: Server dosen't respond!");
        }
        
        return resultCollection;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns {@link Publication} with the given id. <br>
     * This information cqojld be complitly or partly filled.<br>
     * The server is called when the publication is not taken from memory. <br>
     * @param publicationId Publication Id of the publication.
     * @param update <code>False</code> if information about the publication shall be loaded from memory first. Otherwise, the server shall be called. When the server is called, memory will be updated.
     * @return Publication info. <code>Null</code> when it could not be obtained.<br>
     */
    public Publication getPublication(String publicationId, boolean update)
    {
        Publication resultPublication = null;
        
        if ( !update )
        {
            resultPublication = Publication.getPublication(publicationId);
        }
        
        ResponseHandler responseHandler = new ResponseHandler(null);

        if ( resultPublication == null )
        {
            try
            {
                Print.getPublicationInfo(publicationId, responseHandler);
                responseHandler.waitComplete(SystemManager.getTimeoutMS(6.0F));
                String serverResponse = responseHandler.getLastResultJSON();
                PrintContentParser.ParsingResult parsingResult =
                    PrintContentParser.create().parse(serverResponse,PrintContentParser.ParsingContent.PublicationInfo);
    
                if ( parsingResult.isSuccessful() )
                {
                    resultPublication = Publication.getPublication(publicationId);
                }
                else
                {   
                	Logger.e("Getting publication info: Server response parsing error!");
                }
            }
            catch ( TimeoutException e )
            {
            	Logger.e(e);
            }
        }

        // Checked even on a cache hit, where nothing was sent, so the error is logged for cached
        // results too.
        if ( responseHandler.getLastResult() != EResponseResult.Success )
        {
        	Logger.e("Getting publication info: Server dosen't respond!");
        }
        
        return resultPublication;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns encapsulated JSON information about Publication, Collection, Image. That JSONObject has structure like JSON reply from server. <br>
     * This function can be useful for print card type or for print card validation. <br>
     * @param image Image object with full information (full child chain: Publication, Collection, Image).
     * @return This function can returns <code>null</code> in error situation.<br>
     * @see Publication
     * @see Collection
     * @see Image
     */

    public JSONObject getFullJson(Image image)
    {
        if ( image == null )
        {
        	Logger.e("Image is null");
            return null;
        }
        // Parents are found through the cache, so an image not linked into the cache yields null
        // here.
        Collection collection = Collection.getCollection(image);
        if ( collection == null )
        {
        	Logger.e("Collection not found");
            return null;
        }
        Publication publication = Publication.getPublication(collection);
        if ( publication == null )
        {
        	Logger.e("Collection not found");
            return null;
        }
        
        JSONObject result = new JSONObject();
        try
        {
            // The result nests as publication → collection → a one-element "image" array, the same
            // shape as a server reply. The parent objects' toJson results get keys added by these
            // put calls.
            result =
                result.put("publication",
                publication
                .toJson()
                .put("collection",
                collection
                .toJson()
                .put("image", new JSONArray().put(image.toJson()))));
        }
        catch (JSONException e)
        {
        	Logger.e("Publication not found");
        	return null;
        }
        return result;
    }
    // --------------------------------------------------------------------------------------------
    protected List<String>getSubscribedPublications()
    {
        ResponseHandler handler = new ResponseHandler(new Callback()
        {
            @Override
            public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg)
            {
            	Logger.e(errorMsg);
            }
        });
        
        // Asks for at most 100 subscriptions starting at offset 0, so any beyond the first 100 are
        // not returned.
        Print.getSubscriptionsList(100, 0, handler);
        
        try
        {
            // This call uses a 5 second budget, unlike the 6 seconds of the info lookups.
            handler.waitComplete(SystemManager.getTimeoutMS(5.0F));
        }
        catch (TimeoutException e)
        {
        	Logger.e(e);
            // Null, not an empty list, signals a timeout, a failed request or a malformed reply;
            // an empty list means the server returned no subscriptions.
            return null;
        }
        
        if( handler.getLastResult() == EResponseResult.Success )
        {
            ArrayList<String> list = new ArrayList<String>();
            
            try
            {
                JSONArray subscriptionIds = new JSONObject(handler.getLastResultJSON()).getJSONArray("subscriptions");
                
                for( int i = 0; i < subscriptionIds.length(); i++ )
                {
                    String id = subscriptionIds.getString(i);
                    list.add(id);
                }
                
                return list;
            }
            catch (JSONException e)
            {
            	Logger.e(e);
            }
        }
        return null;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Cancels an operation. <br>
     * @param operation Operation that must cancel it.
     * @see #getInProgressOperations()
     */
    public void cancel(Operation operation)
    {
        operation.cancel();
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns active operations. <br>
     * These are the operations, that are waiting for processing and those which operations have been started, but not finished.<br>
     * Information about operations is stored in the memory as a list.<br>
     * Completed operations cannot be got. <br>
     * @return List of waiting operations and operations in processing.
     * @see Operation
     * @see #getLasUpdateTimestamp()
     * @see #isUpdateAvailable()
     */
    public List<Operation> getInProgressOperations()
    {
        // Returns the live shared list, not a copy; entries vanish as operations reach Done, so
        // iterating while operations finish may fail.
        return Operation.operations;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Restarts the operation. <br>
     * @param operation Operation that must be restarted.
     * @see #getInProgressOperations()
     */
    public void restartOperation(Operation operation)
    {
        // Calls schedule again with no status check, so a running operation can be queued twice.
        operation.schedule();
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Waits all operation finish. <br>
     * This function does not change any operation state. <br>
     */
    public boolean waitForAllOperaionsDone(int timeoutMS)
    {
        // Polls every 100 ms; 250 ms gives 2 polls. Any timeout under 100 ms returns false at once
        // without checking.
        int counter = timeoutMS / 100;
        
        while ( counter > 0 )
        {
            if ( DataManager.instance().getOperationsProcessor().hasOperationInProgress() == false )
            {
                return true;
            }
            
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // The wait ends; the interrupt stays set for the caller.
                Thread.currentThread().interrupt();
                return false;
            }

            counter--;
        }

        return false;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Subscribes to all publications (IDs) in the shop. <br>
     * This operation processes background by using a java thread. <br>
     * Class {@link Operation} contains information about this operation. <br>
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Activation} instance.
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Activation activate(boolean autostart)
    {
        Logger.i("All");
        // All three nulls mean "every publication"; Activation.schedule checks the global flag in
        // this case.
        Activation activation = new Activation(null, null, null);
        
        if ( autostart == true )
        {
            activation.schedule();
        }
        
        return activation;
    }
    // --------------------------------------------------------------------------------------------
    public Activation activate(Publication publication, boolean autostart)
    {
        Logger.i(publication != null ? publication.getTitle() : null);

        Activation activation = null;

        // A null argument returns null rather than an operation, and the nulls are logged as the
        // title.
        if ( publication != null )
        {
            activation = new Activation(publication, null, null);

            if ( autostart == true )
            {
                activation.schedule();
            }
        }
        
        return activation;
    }
    // --------------------------------------------------------------------------------------------
    public Activation activate(Collection collection, boolean autostart)
    {
        Logger.i(collection != null ? collection.getTitle() : null);
        Activation activation = null;
        
        if ( collection != null )
        {
            // The parent publication comes from the cache; if it is not found the activation is
            // treated as a whole-library request.
            activation =
                new Activation(Publication.getPublication(collection),collection, null);
            
            if ( autostart == true )
            {
                activation.schedule();
            }
        }

        return activation;
    }
    // --------------------------------------------------------------------------------------------
    public Activation activate(Image image, boolean autostart)
    {
        Logger.i(image != null ? image.getTitle(): null);
        Activation activation = null;
        
        if ( image != null )
        {
            // Publication and collection come from the cache. If either is null, schedule takes
            // the broader branch for that level.
            activation =
                new Activation(
                    Publication.getPublication(image),
                    Collection.getCollection(image),
                    image);
            
            if ( autostart == true )
            {
                activation.schedule();
            }
        }

        return activation;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Cancels subscription. <br>
     * This operation processes background by using a java thread. <br>
     * Class {@link Operation} contains information about this operation. <br>
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Deactivation} instance.
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Deactivation deactivate(Publication publication, boolean autostart)
    {
        Logger.i(publication != null ? publication.getTitle() : null);
        
        Deactivation deactivation = null;
        
        if ( publication != null )
        {
            deactivation = new Deactivation(publication, null, null);

            if ( autostart == true )
            {
                deactivation.schedule();
            }
        }
        
        return deactivation;
    }
    // --------------------------------------------------------------------------------------------
    public Deactivation deactivate(Collection collection, boolean autostart)
    {
        Logger.i(collection != null ? collection.getTitle() : null);
        Deactivation deactivation = null;
        
        if ( collection != null )
        {
            deactivation =
                new Deactivation(Publication.getPublication(collection), collection, null);
            
            if ( autostart == true )
            {
                deactivation.schedule();
            }
        }

        return deactivation;
    }
    // --------------------------------------------------------------------------------------------
    public Deactivation deactivate(Image image, boolean autostart)
    {
        Logger.i(image != null ? image.getTitle() : null);
        
        Deactivation deactivation = null;
        
        if ( image != null )
        {
            deactivation =
                new Deactivation(
                    Publication.getPublication(image),
                    Collection.getCollection(image),
                    image);
            
            if ( autostart == true )
            {
                deactivation.schedule();
            }
        }

        return deactivation;
    }
    // --------------------------------------------------------------------------------------------
    public Deactivation deactivate(boolean autostart)
    {
        Logger.i("All");
        // With no target, Deactivation.schedule checks whether any publication is still active.
        Deactivation deactivation = new Deactivation(null, null, null);

        if ( autostart == true )
        {
            deactivation.schedule();
        }

        return deactivation;
    }
    // --------------------------------------------------------------------------------------------
    public long getLasUpdateTimestamp()
    {
        return SettingsManager.getLastUpdateTimeStamp();
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns flag of session uydating. <br>
     * @return Return <code>true</code> when the last local update is older than the last server modification.
     * @see #getLasUpdateTimestamp()
     * @see #isUpdateAvailable()
     */
    public boolean isUpdateAvailable()
    {
        // True only when the server time is strictly newer than the stored local update time.
        return
            (SettingsManager.getLastUpdateTimeStamp() < DataManager.instance().getLastServerModificationTimestamp());
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Updates publication info from server. <br>
     * This operation processes background by using a java thread. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * This function can use only when object of {@link Publication} was obtained by functions
     * {@link ContentManager#getPublications()} or {@link ContentManager#getPublication(String, boolean)}.
     * @param publication {@link Publication} object that must updated.
     * @param depth Depth of the update.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Update} instance.
     * @see oblaria.api.Subscription
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Update update(Publication publication, Update.EDepth depth, boolean autostart)
    {
        Logger.i(publication != null ? publication.getTitle() : null);
        Update update = null;
        
        if ( publication != null )
        {
            update = new Update(publication, null, null, depth);
            
            if ( autostart == true )
            {
                update.schedule();
            }
        }
        
        return update;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Updates collection info from server. <br>
     * This operation processes background by using a java thread. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * This function can use only when object of {@link Publication} was obtained by functions
     * {@link ContentManager#getPublications()} or {@link ContentManager#getPublication(String, boolean)}.
     * @param collection {@link Collection} object that must updated.
     * @param depth Depth of the update.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Update} instance.
     * @see oblaria.api.Subscription
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Update update(Collection collection, Update.EDepth depth, boolean autostart)
    {
        Logger.i(collection != null ? collection.getTitle() : null);
        
        Update update = null;
        
        if ( collection != null )
        {
            update = new Update(Publication.getPublication(collection), collection, null, depth);
            
            if ( autostart == true )
            {
                update.schedule();
            }
        }

        return update;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Updates image info from server. <br>
     * This operation processes background by using a java thread. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * This function can use only when object of {@link Publication} was obtained by functions
     * {@link ContentManager#getPublications()} or {@link ContentManager#getPublication(String, boolean)}.
     * @param image {@link Image} object that must updated.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Update} instance.
     * @see oblaria.api.Subscription
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Update update(Image image, boolean autostart)
    {
        Logger.i(image != null ? image.getTitle() : null);
        
        Update update = null;
        
        if ( image != null )
        {
            // Image updates always use image depth; no other depth can be given.
            update =
                new Update(
                    Publication.getPublication(image),
                    Collection.getCollection(image),
                    image,
                    Update.EDepth.image);
            
            if ( autostart == true )
            {
                update.schedule();
            }
        }

        return update;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Updates all memory with all types of information: publication list, collection list, image list, image data, JSON. <br>
     * This operation processes background by using a java thread. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * @param depth Depth of the update.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Update} instance.
     * @see oblaria.api.Subscription
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Update update(Update.EDepth depth, boolean autostart)
    {
        Logger.i("All");

        Update update = new Update(null, null, null, depth);

        if ( autostart == true )
        {
            update.schedule();
        }

        return update;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns BackupInfo instance as information about backup options. <br>
     * @param uri Backup location.
     * @return {@link BackupInfo} instance.
     * @see #backup(BackupInfo, boolean)
     * @see #restore(BackupInfo, boolean)
     */
    public BackupInfo getBackupInfo(Uri uri)
    {
        return new BackupInfo(uri);
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Backups publications with images. <br>
     * This operation processes background by using a java thread. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * @param backupInfo BackupInfo instance that will be used as information of backup process.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Backup} instance.
     * @see BackupInfo
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Backup backup(BackupInfo backupInfo, boolean autostart)
    {
	    Logger.i("All");
    	
        // Unlike activate and update, the backup builders do not null-check the target.
        Backup backup = new Backup(backupInfo, null, null, null);
        if (autostart == true)
        {
        	backup.schedule();
        }
        
        return backup;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Backups publications with images. <br>
     * This operation processes background by using a java thread. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * @param backupInfo BackupInfo instance that will be used as information of backup process.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Backup} instance.
     * @see BackupInfo
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Backup backup(Publication publication, BackupInfo backupInfo, boolean autostart)
    {
	Logger.i(publication != null ? publication.getTitle() : null);
    	
        Backup backup = new Backup(backupInfo, publication, null, null);
        if (autostart == true)
        {
        	backup.schedule();
        }
        
        return backup;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Backups publications with images. <br>
     * This operation processes background by using a java thread. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * @param backupInfo BackupInfo instance that will be used as information of backup process.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Backup} instance.
     * @see BackupInfo
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Backup backup(Collection collection, BackupInfo backupInfo, boolean autostart)
    {
    	Logger.i(collection != null ? collection.getTitle() : null);
    	
        // A null collection is passed to the parent lookup without a check here.
        Backup backup = new Backup(backupInfo, Publication.getPublication(collection), collection, null);
        if (autostart == true)
        {
        	backup.schedule();
        }
        
        return backup;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Backups publications with images. <br>
     * This operation processes background by using a java thread. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * @param backupInfo BackupInfo instance that will be used as information of backup process.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Backup} instance.
     * @see BackupInfo
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Backup backup(Image image, BackupInfo backupInfo, boolean autostart)
    {
    	Logger.i(image != null ? image.getTitle() : null);
    	
        Backup backup = new Backup(backupInfo, Publication.getPublication(image), Collection.getCollection(image), image);
        if (autostart == true)
        {
        	backup.schedule();
        }
        
        return backup;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Restores of files from a backuppoint to a device. <br>
     * After this class instance can be started by {@link Operation#schedule()} function. <br>
     * @param backupInfo BackupInfo instance that points to backup location.
     * @param autostart <code>True</code> is used for computing to start an operation (respectively, {@link Operation#schedule()} is called). Otherwise, operation remains inactive until {@link Operation#schedule()} is called.
     * @return {@link Restore} instance.
     * @see BackupInfo
     * @see {@link Operation#schedule()}
     * @see #waitForAllOperaionsDone(int)
     * @see #getInProgressOperations()
     */
    public Restore restore(BackupInfo backupInfo, boolean autostart)
    {
	    Logger.i("All");
    	
        // Restore has no target; it always covers the whole backup at backupInfo.
        Restore restore = new Restore(backupInfo);
        if (autostart == true)
        {
        	restore.schedule();
        }
        
        return restore;
    }

    // --------------------------------------------------------------------------------------------
    // Methods below are provided for child instances of class Operation.
    public void setStatus(Operation operation, Operation.Status status)
    {
        operation.setStatus(status);
    }
    public void setError(Operation operation, Operation.Error error)
    {
        operation.setError(error);
    }
    public void setProgressCounts(Operation operation, int publicationCount, int collectionCount, int imageCount)
    {
        operation.setProgressCounts(publicationCount, collectionCount, imageCount);
    }
    public void setProgressIndexes(Operation operation, int publicationIndex, int collectionIndex, int imageIndex)
    {
        operation.setProgressIndexes(publicationIndex, collectionIndex, imageIndex);
    }
    // --------------------------------------------------------------------------------------------
}
