package oblaria.api.content.music;

import oblaria.internal.utils.SystemControl;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/*
 * Music Artist class representation
 */

public class Artist
{
    /**
     * Holds the Music API JSON as given; toJson returns this same object rather than a copy.
     */
    private JSONObject json = null;    // JSON representation
    
    static
    {
    	// Runs once when the class is first loaded, before any artist is built.
    	SystemControl.ensureInitialized();
    }
    
    /**
     * Artist constructor
     */
    protected Artist(JSONObject json)
    {
    	this.json = json;
    }
    
    /**
     * Instantiate artist from JSON representation
     *
     * This method can be use to instantiate a new artist given its JSON representation,
     * previously obtained with a call to toJson().
     *
     * @param json the JSON representation of the Music API data
     * @return the instantiated artist
     */
    public static Artist fromJson( JSONObject json )
    {
        return new Artist( json );
    }
    
    /**
     * Returns the JSON object containing all this object data and metadata in Music API JSON format
     * @return the JSON representation of this object
     */
    public JSONObject toJson()
    {
        return this.json;
    }

    public String getName()
    {
        // optString yields an empty string, not null, when "name" is missing.
        return this.json.optString( "name" );
    }

    public String getCountry()
    {
        return null;
    }

    public Calendar getOriginDate()
    {
        return null;
    }

    public String getOriginCountry()
    {
        return null;
    }

    public String getBiography()
    {
        return null;
    }

    public List<Album> getDiscography()
    {
        return null;
    }

    public List<String> getGenres()
    {
        return null;
    }

    public List<URI> getImages()
    {
        return null;
    }

}
