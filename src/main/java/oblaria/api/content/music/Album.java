package oblaria.api.content.music;

import oblaria.api.content.shopping.Offer;
import oblaria.internal.utils.SystemControl;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/*
 * Music Album class representation
 */
public class Album
{
    /**
     * Holds the Music API JSON as given; toJson returns this same object, so changes made through
     * it show up in the album.
     */
    private JSONObject json = null;    // JSON representation
    
    // This class needs the SDK to be initialized.
    static
    {
    	// Runs once when the class is first loaded, before any album is built.
    	SystemControl.ensureInitialized();
    }
    
    /**
     * Album constructor
     */
    protected Album( JSONObject json )
    {
        this.json = json;
    }
    
    /**
     * Instantiate album from JSON representation
     *
     * This method can be use to instantiate a new album given its JSON representation,
     * previously obtained with a call to toJson().
     *
     * @param json the JSON representation of the Music API data
     * @return the instantiated album
     */
    public static Album fromJson( JSONObject json )
    {
        return new Album( json );
    }
    
    /**
     * Returns the JSON object containing all this object data and metadata in Music API JSON format
     * @return the JSON representation of this object
     */
    public JSONObject toJson()
    {
        return this.json;
    }

    public String getTitle()
    {
        // optString yields an empty string, not null, when "title" is missing.
        return this.json.optString( "title" );
    }

    public String getLabel()
    {
        return null;
    }

    public Calendar getReleaseDate()
    {
        return null;
    }

    public Artist getArtist()
    {
        return null;
    }

    public List<Track> getPlayList()
    {
        return null;
    }

    public List<Offer> getOffers()
    {
        return null;
    }

}
