package oblaria.api.content.print;

import oblaria.internal.model.Content;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class for the content Publication
 *
 */
public final class Publication {
	private static final String TITLE_FIELD            = "title";
	private static final String THUMB_URL_FIELD        = "thumbURL";
	private static final String ICON_URL_FIELD         = "logo";
	private static final String DESCRIPTION_FIELD      = "descr";
	private static final String COLLECTION_FIELD       = "collection";
	private static final String COLLECTIONS_FIELD      = "collections";
	private static final String ADDITIONAL_IMAGE_FIELD = "additionalImage";
	private static final String CUSTOM_OVERLAY_URL_FIELD = "customOverlayUrl";
	private static final String IS_FEATURED_FIELD = "isFeatured";
	private static final String CREATED_FIELD = "created";

    /**
     * Only these keys are copied into stored content; "collections" and "collection" are handled
     * separately as IDs.
     */
    private static final String [] ALL_FIELDS = {
    	"_id", "tStamp", TITLE_FIELD, DESCRIPTION_FIELD, ICON_URL_FIELD, THUMB_URL_FIELD, 
    	ADDITIONAL_IMAGE_FIELD, CUSTOM_OVERLAY_URL_FIELD, IS_FEATURED_FIELD, CREATED_FIELD
    };
	
    static
    {
    	SystemControl.ensureInitialized();
    }
    
    private Content content = null;
    
    private Publication(Content content) {
        this.content = content;
    }
    
    //Returns the publication JSON data without API natural fields
    public JSONObject toJson() {
        // Returns a filtered copy, so edits to it do not change the stored content.
        return Utils.cloneJSON(this.content.getServerDataJSON(), ALL_FIELDS);
    }
    
    /**
     * Returns the Publication object created
     * @param json The publication JSON data
     * @return The newly created Publication
     */
    public static Publication getPublication(JSONObject json) {
    	// The filtered copy drops the collection keys, so they are read from the original json
    	// below.
    	final JSONObject clonePublicationJSON = Utils.cloneJSON(json, ALL_FIELDS);

    	//TODO add code in here that determines if the JSON is a WL response or just sync data
    	final Content content = DataManager.instance().getContent( Content.ContentType.Publication, clonePublicationJSON, true );
    		
    	//return the newly created Publication
    	if( content != null) {
            //add Collections linked to the Publication
            final Publication publication = new Publication(content);
            // Uses the full input JSON, since the filtered copy no longer has the collection keys.
            publication.updateCollectionsList(json);
            return publication;
        }
        
        return null;
    }
    
    //Returns the corresponding Publication object of the content
    public static Publication getPublication(Content content) {
        return new Publication(content);
    }
    
    //return the corresponding Publication object of the image
    public static Publication getPublication(Image image) {
        // Each step up the chain can end in null: image, then collection, then publication.
        if (image == null)
            return null;
        
        //Get the corresponding Collection for the image
        Collection collection = Collection.getCollection(image);
        if (collection == null)
            return null;
        
        //Get the corresponding Publication for the Collection
        return Publication.getPublication(collection);
    }
    
    //return the corresponding Publication object of the collection
    public static Publication getPublication ( Collection collection ){
        if (collection == null)
            return null;
        
        //Returns the corresponding Publication object
        return Publication.getPublication ( collection.getParentId() );
    }
    
    //Comparisons
    public boolean equal ( Publication publication ){
        // A null argument gives false, unlike Collection.equal and Image.equal, which throw.
        if (publication == null)
            return false;
        
        if ( this.getId().equalsIgnoreCase( publication.getId( ) )  ) 
            return true;
        
        return false;
    }
    
    //Returns the activation status of the Publication.
    public ActivationStatus getActivationStatus(){
        List<Collection> collList = getCollections();
        // No collections that resolve gives Unavailable.
        if (collList.size() == 0)
            return ActivationStatus.Unavailable;
        boolean wasActivated = false;
        boolean wasDeactivated = false;
        for(Collection coll : collList){
            ActivationStatus asColl = coll.getActivatedStatus();
            // Collections that are Unavailable change neither flag, so they are ignored.
            if(asColl == ActivationStatus.Full){
                wasActivated = true;
            }else if(asColl == ActivationStatus.Partly){
                wasActivated = true;
                wasDeactivated = true;
            }else if(asColl == ActivationStatus.None){
                wasDeactivated = true;
            }
        }
        
        // A mix gives Partly, only Full collections give Full, only None give None; if every
        // collection is Unavailable the result is Unavailable.
        return (wasActivated && wasDeactivated) ? ActivationStatus.Partly : 
               ((wasActivated && !wasDeactivated) ? ActivationStatus.Full : 
                (!wasActivated && wasDeactivated)? ActivationStatus.None : ActivationStatus.Unavailable
               );
    }
    
	public String getId()
	{
		return content.getObjId();
	}
    
    //Get the title of the Publication. May return null.
    public String getTitle()
    {
        return content.getServerDataJSON().optString( TITLE_FIELD );
    }
	
	// Returns the creation date of the Publication if it is given, else returns 0 for the creation date.
	public long getCreationDate() {
		return content.getServerDataJSON().optLong( CREATED_FIELD );
	}

	// Returns the modification date of the Publication.
	public long getModificationDate() {
		return content.getTimeStamp();
	}

    
    //Get the description of the Publication. May return null.
    public String getDescription()
    {
        return content.getServerDataJSON().optString( DESCRIPTION_FIELD );
    }
    
    //Get the Collection list of the Publication.
    public List<Collection> getCollections()
    {
    	final DataManager dataManager = DataManager.instance();
    	final List<Collection> collectionList = new ArrayList<Collection>();
    	
        JSONArray collectionIDs = dataManager.getPublicationCollectionIDs( this );
        if(collectionIDs != null)
        {
            for(int collIndex=0; collIndex < collectionIDs.length(); collIndex++)
            {
                String currCollID = collectionIDs.optString(collIndex);
                // optString never returns null, so this check never skips an entry.
                if(currCollID != null)
                {
                	// IDs with no stored collection are skipped, so the list may be shorter than
                	// the ID array.
                	final Collection currCollection = dataManager.getCollectionByID( currCollID );
                	if( currCollection != null )
                		collectionList.add( currCollection );
                }
            }
            
            return collectionList;
        }

        return collectionList;
    }
    
    // Gets the icon url of the Publication. May return null.
    public String getIconUrl()
    {
        return content.getServerDataJSON().optString( ICON_URL_FIELD );
    }
    
    // Gets the thumbnail url of the Publication. May return null.
    public String getThumbnailUrl()
    {
        return content.getServerDataJSON().optString( THUMB_URL_FIELD );
    }
    
    // Gets the additional logo url of the Publication. May return null.
    public String getAdditionalImage()
    {
        return content.getServerDataJSON().optString( ADDITIONAL_IMAGE_FIELD );
    }
    
    // Gets the custom overlay url of the Publication. May return null.
    public String getCustomOverlayUrl()
    {
        return content.getServerDataJSON().optString( CUSTOM_OVERLAY_URL_FIELD );
    }
    
    // Gets if the publication is featured
    public boolean isFeatured()
    {
    	return content.getServerDataJSON().optBoolean( IS_FEATURED_FIELD );
    }
    
    public Content getContent() {
    	return content;
    }
	
	public void update(JSONObject json) {
		JSONObject internalJson = getContent().getServerDataJSON();

		for (String field : ALL_FIELDS) {
			try {
				// Only keys present in json are overwritten; missing keys keep their stored value.
				if( json.has(field) ) {
					internalJson.put(field, json.opt(field));
				}
			} catch (JSONException e) {
			}
		}
	    
	    // Merges collection IDs; IDs already listed are never removed.
	    this.updateCollectionsList(json);
	}
	
	private void updateCollectionsList(JSONObject json)
	{
	    JSONArray collectionsJSONArray;
		
		JSONArray collectionsArray = DataManager.instance().getPublicationCollectionIDs(this);
	    if(collectionsArray == null) {
	    	collectionsArray = new JSONArray();
	    }
	    
    	// "collections" takes priority; the single "collection" object is read only when that
    	// array is missing.
    	collectionsJSONArray = json.optJSONArray(COLLECTIONS_FIELD);
	    if(collectionsJSONArray != null)
	    {
	        for(int collIndex = 0; collIndex < collectionsJSONArray.length(); collIndex++) {
	            JSONObject currCollectionJSON = collectionsJSONArray.optJSONObject(collIndex);
	            if(currCollectionJSON != null) {
	                this.updateCollectionsList(collectionsArray, Content.getObjId(currCollectionJSON));
	            }
	        }
	    }
	    else
	    {
	        JSONObject currCollectionJSON = json.optJSONObject(COLLECTION_FIELD);
	        if(currCollectionJSON != null) {
	            this.updateCollectionsList(collectionsArray, Content.getObjId(currCollectionJSON));
	        }
	    }
	    
		// Saves the merged list even when nothing was added.
		DataManager.instance().setPublicationCollectionIDs(this, collectionsArray);
	}
	
	private void updateCollectionsList(JSONArray collectionsArray, String collectionID) {
    	//TODO this may end up being an expensive operation as it will always require a complete iteration over all the collectionsArray
    	
        for(int collIndex = 0; collIndex < collectionsArray.length(); collIndex++) {
        	// Exact, case-sensitive match, unlike the ID check in equal.
        	if(collectionsArray.optString(collIndex).equals(collectionID)) {
        		return;
        	}
        }
        
		collectionsArray.put(collectionID);
	}
	
	//Returns the corresponding Publication object associated with the content ID.
	public static Publication getPublication ( String pubId ){
    	
		final Content content = DataManager.instance().getContent( pubId, Content.ContentType.Publication);
    	if( content != null )
    		return new Publication( content );

		return null;
	}
}
