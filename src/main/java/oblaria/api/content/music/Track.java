package oblaria.api.content.music;

import oblaria.api.content.shopping.Offer;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Music Track class representation
 */
public class Track
{
    private JSONObject json = null;    // JSON representation
    private JSONObject data = null;    // inner "data" object of the JSON representation

    // This class needs the SDK to be initialized.
    static
    {
    	SystemControl.ensureInitialized();
    }
    
    /**
     * Track constructor
     */
    protected Track(JSONObject json)
    {
        this.json = json;
        // Null when "data" is missing or not an object; getArtists, getTitle and getImageUrl then
        // throw NullPointerException.
        this.data = this.json.optJSONObject( "data" );
    }

    /**
     * Instantiate track from JSON representation
     *
     * This method can be use to instantiate a new track given its JSON representation,
     * previously obtained with a call to toJson().
     *
     * @param json the JSON representation of the Music API data
     * @return the instantiated track
     */
    public static Track fromJson( JSONObject json )
    {
        return new Track( json );
    }
    
    /**
     * Returns the JSON object containing all this object data and metadata in Music API JSON format
     * @return the JSON representation of this object
     */
    public JSONObject toJson()
    {
        return this.json;
    }
    
    /**
     * Returns the inner object containing all track data
     * @return the JSON representation of this object
     */
    public JSONObject toJsonData()
    {
        return this.data;
    }

    /**
     * Gets the artists of this track
     *
     * @return the artists informed for this track, may be null
     */
    public Artist[] getArtists()
    {
        Artist[] artists = null;
        // Null when "artists" is missing or not an array.
        final JSONArray artistsJSON = this.data.optJSONArray( "artists" );
        
        // An empty array returns null, not a zero-length array.
        if ( ( artistsJSON != null ) && ( artistsJSON.length() > 0 ) )
        {
        	artists = new Artist[ artistsJSON.length() ];
            for (int n = 0; n < artistsJSON.length(); n++)
            {
            	try
            	{
            		// Entries that are not objects are logged and left null, so the array can hold
            		// nulls, e.g. length 3 with one null slot.
            		artists[n] = Artist.fromJson( artistsJSON.getJSONObject( n ) );
				}
				catch (JSONException e)
				{
					Logger.e(e);
				}
            }
        }
        
        return artists;
    }
    

    /**
     * Get the recognition key, the index to identify this track
     *
     * @return the identification key
     */
    public String getRecognitionKey()
    {
        // Read from the outer JSON, not from "data", unlike the other fields.
        return this.json.optString( "recognitionKey" );
    }

    /**
     * Gets the track title
     *
     * @return the track title
     */
    public String getTitle()
    {
        return this.data.optString( "title" );
    }

    public String getLyrics()
    {
        return null;
    }

    public String getImageUrl()
    {
        return this.data.optString( "imageUrl" );
    }

    public List<Offer> getOffers()
    {
        return null;
    }

}
