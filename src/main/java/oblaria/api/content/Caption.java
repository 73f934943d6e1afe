/*
 * Wraps one image-search JSON object by reference: fromJson stores it and toJson returns that same
 * object.
 */
package oblaria.api.content;

import oblaria.internal.utils.SystemControl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caption has results of image search.
 *
 */
public class Caption 
{
    static
    {
    	SystemControl.ensureInitialized();
    }
    
    private JSONObject json = null;
    
    protected Caption(JSONObject json)
    {
		this.json = json;	
    }
    
    public static Caption fromJson(JSONObject json)
    {
    	return new Caption(json);
    }
    
    public JSONObject toJson()
    {
    	return json;
    }
    
    public JSONArray getProductsJson()
    {
        // optJSONArray yields null instead of throwing when results is missing or not an array.
        return json.optJSONArray("results");
    }
    
    public String getText()
    {
        return json.optString("name");
    }
}
