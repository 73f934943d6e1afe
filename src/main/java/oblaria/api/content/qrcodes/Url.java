package oblaria.api.content.qrcodes;

import android.content.Intent;
import android.net.Uri;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import org.json.JSONException;

/**
 * This class represents a URL. This class extends  {@link Qrcode}
 */
@SuppressWarnings("javadoc")
public final class Url extends Qrcode {
	
	static {
		SystemControl.ensureInitialized();
	}
	/**
	 * Construstor (disallowed from outside)
	 */
	protected Url(){
		
	}
	
	/**
	 * Overrided method for Content Intent
	 */
	@Override
	public Intent getIntent(){
		final String url = getUrl();
		Intent intent = null;
		if(url != null && !url.isEmpty()){
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}else{
			Logger.w("The url is empty.");
		}
		return intent;
	}
	
	/**
	 * Returns the URL contained in the QRcode
	 * @return String
	 */
	public String getUrl(){
		String value = null;
		try {
			// optJSONObject returns null when "payload" is missing, and getString then throws a
			// NullPointerException, which this catch does not handle.
			value = json.optJSONObject("payload").getString("value");
		} catch (JSONException e) {
			Logger.w("The value field is empty.");
		}
		return value;
	}
}
