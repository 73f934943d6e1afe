package oblaria.api.content.qrcodes;

import android.content.Intent;
import android.net.Uri;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a location. This class extends  {@link Qrcode}
 */
@SuppressWarnings("javadoc")
public final class Location extends Qrcode {
	
	static {
		SystemControl.ensureInitialized();
	}
	
	/**
	 * Constructor (disallowed from outside)
	 */
	protected Location(){
		
	}
	
	/**
	 * Overrided method for Content Intent
	 */
	@Override
	public Intent getIntent() {
		Intent intent = null;
		String action = json.optString("action");
		if(action.isEmpty()){
			Logger.w("The action field is empty.");
		}else{
			// Only the first two comma-separated parts are kept. "geo:1,2,3" becomes "geo:1,2",
			// while a string with two parts or fewer is left as it is.
			final String[] parts = action.split(",");
			if(parts.length > 2){
				action = new StringBuilder(parts[0]).append(",").append(parts[1]).toString();
			}
			// A default zoom of 12 is added only when there is no query part. An existing "?"
			// leaves the string unchanged.
			if(!action.contains("?")) action = new StringBuilder(action).append("?z=12").toString();
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
		}
		return intent;
	}
	
	/**
	 * Returns the latitude property of the location
	 * @return double value or zero
	 */
	public double getLatitude(){
		double latitude = 0;
		try {
			// Fractional degrees are kept, so 40.7 reads as 40.7. A missing value returns 0, which
			// looks the same as a real coordinate of zero.
			latitude = getValue().getDouble("latitude");
		} catch (JSONException e) {
			Logger.w("The latitude field is empty.");
		}
		return latitude;
	}
	
	/**
	 * Returns the longitude property of the location
	 * @return double value or zero
	 */
	public double getLongitude(){
		double longitude = 0;
		try {
			longitude = getValue().getDouble("longitude");
		} catch (JSONException e) {
			Logger.w("The longitude field is empty.");
		}
		return longitude;
	}
	
	/**
	 * Returns a JSONObject representing the value  of the location filed
	 * @return JSONObject
	 * @throws JSONException
	 */
	private JSONObject getValue() throws JSONException{
		return json.getJSONObject("payload").getJSONObject("value");
	}
}
