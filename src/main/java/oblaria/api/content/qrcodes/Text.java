package oblaria.api.content.qrcodes;

import android.app.SearchManager;
import android.content.Intent;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import org.json.JSONException;

public final class Text extends Qrcode {
	
	static {
		SystemControl.ensureInitialized();
	}
	
	/**
	 * Constructor (disallowed from outside)
	 */
	protected Text(){
		
	}
	
	/**
	 * Overrided method for Content Intent
	 */
	@Override
	public Intent getIntent(){
		final String text = getText();
		return (text != null)? 
				new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text)
				:
				null;
	}

	/**
	 * Returns the text
	 * @return String or null
	 */
	public String getText() {
		String text = null;
		try {
			// This reads "payload"/"value", as Sms and Url do. An empty string still produces a
			// search intent.
			text = json.getJSONObject("payload").getString("value");
		} catch (JSONException e) {
			Logger.w("The value field is empty.");
		}
		return text;
	}
}
