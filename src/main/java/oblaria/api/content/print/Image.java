package oblaria.api.content.print;

import android.text.TextUtils;

import oblaria.internal.model.Content;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Image
{
    private static final String TITLE_FIELD                       = "title";
    private static final String THUMB_URL_FIELD                   = "thumbURL";
    private static final String DESCRIPTION_FIELD                 = "description";
    private static final String ACTION_TYPE_FIELD                 = "actionType";
    private static final String ACTION_VAL_FIELD                  = "actionVal";
    private static final String SCAN_IMAGE_URL_FIELD              = "imageURL";
    private static final String HIRES_IMAGE_URL_FIELD             = "hiResImage";
    private static final String CREATED_FIELD                     = "created";
    private static final String START_DATE_FIELD                  = "startDate";
    private static final String END_DATE_FIELD                    = "endDate";
    private static final String OBJECT_3D_FIELD                   = "3d_object";
    private static final String RECOGNITION_KEY_FIELD             = "recognitionKey";
    private static final String FAVORITE_ID_FIELD                 = "favoritesId";
    private static final String IS_FAVORITE                       = "isFavorite";
    private static final String TEMPLATE_URL_FIELD                = "templateUrl";
    
    static
    {
    	SystemControl.ensureInitialized();
    }

    /**
     * Only these keys are copied into stored content and written back by update.
     */
    private static final String [] ALL_FIELDS = {
    		"_id", "tStamp", TITLE_FIELD, DESCRIPTION_FIELD, ACTION_TYPE_FIELD, ACTION_VAL_FIELD, 
    		TEMPLATE_URL_FIELD, CREATED_FIELD, START_DATE_FIELD, END_DATE_FIELD, SCAN_IMAGE_URL_FIELD, OBJECT_3D_FIELD, 
    		HIRES_IMAGE_URL_FIELD, THUMB_URL_FIELD, RECOGNITION_KEY_FIELD, FAVORITE_ID_FIELD, IS_FAVORITE
    };

    // Content information
    private Content content = null;
    
    /**
     * Private constructor, will only be instantiated through the static factory methods.
     */
    private Image( Content content )
    {
    	this.content = content;
    }
    
	public JSONObject toJson()
    {
        // Returns a filtered copy, so edits to it do not change the stored content.
        return Utils.cloneJSON( content.getServerDataJSON(), ALL_FIELDS );
    }

    public static Image fromJson( JSONObject json )
    {
    	final JSONObject contentjson = Utils.cloneJSON( json, ALL_FIELDS );
    	// Returns null when no content comes back, and then so does fromJson.
    	final Content content = DataManager.instance().getContent( Content.ContentType.Image, contentjson, true );
    	if( content != null )
    		return new Image( content );
    	
    	return null; 
    }
    
    /**
     * Return the Image object associated to the given content
     * @param content The content
     * @return The Image built with the content
     */
    public static Image getImage( Content content )
    {
    	return new Image( content );
    }
    
    /**
     * Equal operator
     * @param image Another Image object to match
     * @return True if this image has the same ID, false otherwise
     */
    public boolean equal(Image image) {
        // Case-insensitive ID match; a null image throws NullPointerException.
        if ( this.getId().equalsIgnoreCase( image.getId() ) )
            return true;
        
        return false;
    }

    // Queries the image activation status
    public boolean isActivated()
    {
    	// Activation is looked up in DataManager each call, not stored on the image.
    	return DataManager.instance().isImageAddedToMDL(this);
    }

    public String getId()
    {
    	return content.getObjId();
    }

    /**
     * Gets the image title
     * @return The image title
     */
    public String getTitle()
    {
        return content.getServerDataJSON().optString( TITLE_FIELD );
    }

    /**
     * Gets the image description
     * @return The image description
     */
    public String getDescription()
    {
        return content.getServerDataJSON().optString( DESCRIPTION_FIELD );
    }

    //Get the parent Collection ID of the Image.
    public String getParentId()
    {
    	return DataManager.instance().getParentObjectId( content );
    }
    
    public ActionType getActionType()
    {
    	final String actionTypeStr = content.getServerDataJSON().optString( ACTION_TYPE_FIELD );
        // A missing field gives an empty string, which matches no alias and so yields Unknown.
        return ActionType.fromString( actionTypeStr );
    }

    //Get the action string associated with the getActionType().
    public String getActionValue()
    {
        return content.getServerDataJSON().optString( ACTION_VAL_FIELD );
    }

    // Gets the image thumbnail URL
    public String getThumbnailUrl()
    {
        return content.getServerDataJSON().optString( THUMB_URL_FIELD );
    }
    
    // Gets the image template URL
    public String getTemplateUrl()
    {
        return content.getServerDataJSON().optString( TEMPLATE_URL_FIELD );
    }

    //  Get the creation date of the Image if it is given, else returns 0 for the creation date.
    public long getCreationDate()
    {
    	return content.getServerDataJSON().optLong( CREATED_FIELD );
    }

    // Returns the modification date of the Image.
    public long getModificationDate()
    {
    	return content.getTimeStamp();
    }

    // Returns the timestamp(in milliseconds used by the System.currentTimeMillis() and new Date().getTime() methods) when the Image becomes active.
    public long getStartDate()
    {
        // The stored value is in seconds; e.g. 1000 becomes 1000000 ms.
        return content.getServerDataJSON().optLong( START_DATE_FIELD ) * 1000L;
    }

    //Returns the timestamp (in milliseconds) when the Image turns inactive.
    public long getEndDate()
    {
        // The stored value is in seconds; 0 when missing stays 0.
        return content.getServerDataJSON().optLong( END_DATE_FIELD ) * 1000L;
    }

    // Gets the scan image URL of the image.
    public String getImageUrl()
    {
        return content.getServerDataJSON().optString( SCAN_IMAGE_URL_FIELD );
    }

    //Queries if this image has a 3D object.
    public boolean has3DMarker()
    {
        // True whenever the key exists, even when its value is empty.
        return content.getServerDataJSON().has( OBJECT_3D_FIELD );
    }

    //Returns the model URL for Image's 3D Marker.
    public String get3DObjectUrl()
    {
        return content.getServerDataJSON().optString( OBJECT_3D_FIELD );
    }

    public String getHeroImageUrl()
    {
        return content.getServerDataJSON().optString( HIRES_IMAGE_URL_FIELD );
    }

    public String getRecognitionKey()
    {
        return content.getServerDataJSON().optString( RECOGNITION_KEY_FIELD );
    }

    public String getFavoritesId()
    {
        return content.getServerDataJSON().optString( FAVORITE_ID_FIELD );
    }

    public boolean isFavorite()
    {
        // Favorite when a favorites ID is set or isFavorite is true; either one is enough.
        return !TextUtils.isEmpty( getFavoritesId() ) || content.getServerDataJSON().optBoolean( IS_FAVORITE );
    }
    
    public Content getContent()
    {
    	return content;
    }
    
	public void update(JSONObject json)
	{
		JSONObject internalJson = getContent().getServerDataJSON();
    	
    	for(String field : ALL_FIELDS)
		{
			try
			{
				// Only keys present in json are overwritten; the image has no child list to merge.
				if( json.has(field) )
				{
					internalJson.put(field, json.opt(field));
				}
			}
			catch(JSONException e){	}
    	}
	}
	
    /**
     * Return the Image object that uses an ID
     * @param imageID The image id
     * @return The Image associated or null
     */
    static public Image getImage( String imageID )
    {
    	final Content content = DataManager.instance().getContent( imageID, Content.ContentType.Image );
    	if( content != null )
    		return new Image( content );
    		
        return null;
    }
}
