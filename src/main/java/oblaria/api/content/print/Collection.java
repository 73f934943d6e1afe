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

public final class Collection {
	
    static
    {
    	SystemControl.ensureInitialized();
    }
    
    private static final String TITLE_FIELD                        = "title";
    private static final String THUMB_URL_FIELD                    = "thumbURL";
    private static final String ICON_URL_FIELD                     = "icon";
    private static final String DESCRIPTION_FIELD                  = "description";
    private static final String IMAGE_FIELD                        = "image";
    private static final String SINGLE_IMAGE_ACTIVATION_MODE_FIELD = "singleImageActivationMode";
    private static final String CREATED_FIELD                      = "created";
    private static final String START_DATE_FIELD                   = "startDate";
    private static final String END_DATE_FIELD                     = "endDate";
    
    /**
     * Only these keys are copied into stored content and written back by update; any other key is
     * dropped.
     */
    private static final String [] ALL_FIELDS = {
    	"_id", "tStamp", TITLE_FIELD, DESCRIPTION_FIELD, ICON_URL_FIELD, THUMB_URL_FIELD, SINGLE_IMAGE_ACTIVATION_MODE_FIELD, 
			    		CREATED_FIELD, START_DATE_FIELD, END_DATE_FIELD
	};
    
    private Content content = null;

    private Collection(Content content) {
        this.content = content;
    }
    
    //Returns the collection JSON data without API natural fields
    public JSONObject toJson() {
        // Returns a fresh copy filtered to ALL_FIELDS, so edits to it do not reach the stored
        // content.
        return Utils.cloneJSON(this.content.getServerDataJSON(), ALL_FIELDS);
    }
    
    //Returns the corresponding Collection object
    public static Collection getCollection(JSONObject json, boolean hasAllImages) {
    	// The "image" array is dropped by this copy and kept only as image IDs through
    	// updateImagesList.
    	final JSONObject cloneCollectionJSON = Utils.cloneJSON(json, ALL_FIELDS);

    	final Content content = DataManager.instance().getContent(Content.ContentType.Collection, cloneCollectionJSON, true);
    	
    	//return the newly created Collection
    	if(content != null) {
            Collection collection = new Collection(content);
            // Reads "image" from the full input JSON, since the filtered copy no longer has it.
            collection.updateImagesList(json);
            return collection;
        }
        
        return null;
    }
    
    //Returns the corresponding Collection object
    public static Collection getCollection(Content content) {
        return new Collection(content);
    }
    
    //return the corresponding Collection object of the image
    public static Collection getCollection(Image image) {
        if(image == null) {
            return null;
        }
        
        return Collection.getCollection(image.getParentId());
    }
    
    //Comparisons
    public boolean equal ( Collection coll ){
        // Case-insensitive ID match; a null coll throws NullPointerException.
        if ( this.getId().equalsIgnoreCase( coll.getId( ) ) )
            return true;
        
        return false;
    }
    
    //Returns the activation status of the Collection.
    public ActivationStatus getActivatedStatus()
    {
        List<Image> imageList = this.getImages();
        // No images that resolve gives Unavailable.
        if (imageList.size() == 0)
            return ActivationStatus.Unavailable;
        boolean wasActivated = false;
        boolean wasDeactivated = false;
        for(Image img : imageList)
        {
            if(img.isActivated())
            {
                wasActivated = true;
            }
            else
            {
                wasDeactivated = true;
            }
        }
        
        // A mix gives Partly, all active gives Full, none active gives None; e.g. 2 active and 1
        // not gives Partly.
        return (wasActivated && wasDeactivated) ? ActivationStatus.Partly : 
               ((wasActivated && !wasDeactivated) ? ActivationStatus.Full : 
                (!wasActivated && wasDeactivated)? ActivationStatus.None : ActivationStatus.Unavailable
               );
    }
    
    public String getId() {
    	return this.content.getObjId();
    }
    
    //Get the title of the Collection. May return null.
    public String getTitle() {
        return this.content.getServerDataJSON().optString(TITLE_FIELD);
    }
    
    //Get the description of the Collection. May return null.
    public String getDescription() {
        return this.content.getServerDataJSON().optString(DESCRIPTION_FIELD);
    }
    
    //Get the images of the Collection
    public List<Image> getImages() {
    	final DataManager dataManager = DataManager.instance();
    	final List<Image> imagesList = new ArrayList<Image>();
    	
    	JSONArray imagesIDsArray = dataManager.getCollectionImageIDs(this);
        if(imagesIDsArray != null) {
            for(int imageIndex=0; imageIndex < imagesIDsArray.length(); imageIndex++)
            {
                // optString gives an empty string, never null, for a missing entry, so the null
                // check never skips one.
                String currImageID = imagesIDsArray.optString(imageIndex);
                if(currImageID != null){
                	// IDs with no stored image are skipped, so the list may be shorter than the ID
                	// array.
                	final Image currImage = dataManager.getImageByID(currImageID );
                	if(currImage != null)
                		imagesList.add(currImage);
                }
            }

            return imagesList;
        }

        return imagesList;
    }
    
    //Gets the parent Publication ID of the Collection, return null if the Collection have none.    
    public String getParentId() {
        return DataManager.instance().getParentObjectId(this.content);
    }
    
    //Get the URL of the Collection icon. May return null.
    public String getIconUrl() {
        return this.content.getServerDataJSON().optString(ICON_URL_FIELD);
    }
    
    //Get the URL of the Collection thumbnail. May return null.
    public String getThumbnailUrl() {
        return this.content.getServerDataJSON().optString(THUMB_URL_FIELD);
    }

    //Check if single activation mode for the Collection is set or not.
    public boolean isSingleActivation() {
        return this.content.getServerDataJSON().optBoolean(SINGLE_IMAGE_ACTIVATION_MODE_FIELD);
    }
    
    //Get the creation date of the Collection if it is given, else returns 0 for the creation date.
    public long getCreationDate() {
        return this.content.getServerDataJSON().optLong(CREATED_FIELD);
    }
    
    //Returns the timestamp(in milliseconds used by the System.currentTimeMillis() and new Date().getTime() methods) when the Collection becomes active.
    public long getStartDate() {
    	// The stored value is in seconds; e.g. 1000 becomes 1000000 ms.
    	return this.content.getServerDataJSON().optLong(START_DATE_FIELD) * 1000L;
    }
    
    //Returns the timestamp when the Collection turns inactive.
    public long getEndDate() {
        // The stored value is in seconds, as for getStartDate.
        return this.content.getServerDataJSON().optLong(END_DATE_FIELD) * 1000L;
    }
    
    //Returns the modification date of the Collection.
    public long getModificationDate() {
        return this.content.getTimeStamp();
    }
    
    public Content getContent() {
    	return this.content;
    }
    
    public void update(JSONObject json)
    {
    	JSONObject internalJson = this.getContent().getServerDataJSON();
    	
    	// Only keys present in json are overwritten; missing keys keep their stored value.
    	for(String field : ALL_FIELDS) {
			try {
				if( json.has(field) ) {
					internalJson.put(field, json.opt(field));
				}
			} catch(JSONException e) {
			}
    	}
    	
		// Merges new image IDs into the stored list; IDs already listed are never removed.
		this.updateImagesList(json);
    }
    
    private void updateImagesList(JSONObject json)
    {
        JSONArray imagesArray = DataManager.instance().getCollectionImageIDs(this);
        // A collection with no stored list starts with an empty one.
        if(imagesArray == null) {
        	imagesArray = new JSONArray();
        }
        
        JSONArray imageJSONArray = json.optJSONArray(IMAGE_FIELD);
        if(imageJSONArray != null) {
            for(int imageIndex = 0; imageIndex < imageJSONArray.length(); imageIndex++) {
                JSONObject imageJSON = imageJSONArray.optJSONObject(imageIndex);
                if(imageJSON != null) {
                	this.updateImagesList(imagesArray, Content.getObjId(imageJSON));
                }
            }
        }
        
        // Saves the merged list even when nothing was added.
        DataManager.instance().setCollectionImageIDs(this, imagesArray);
    }
    
    private void updateImagesList(JSONArray imagesArray, String imageID)
    {
    	//TODO this may end up being an expensive operation as it will always require a complete iteration over all the imagesArray
    	
        for(int imageIndex = 0; imageIndex < imagesArray.length(); imageIndex++) {
        	// Exact, case-sensitive match, unlike the ID check in equal.
        	if(imagesArray.optString(imageIndex).equals(imageID)) {
        		return;
        	}
        }
        
        imagesArray.put(imageID);
    }
    
    //Returns the corresponding Collection object 
    public static Collection getCollection ( String collectionID ){
    	
    	final Content content = DataManager.instance().getContent(collectionID, Content.ContentType.Collection);
    	
    	if(content != null) {
    		return new Collection(content);
    	}

        return null;
    }
}
