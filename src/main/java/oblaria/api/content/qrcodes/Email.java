package oblaria.api.content.qrcodes;

import android.content.Intent;
import android.net.Uri;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an email. This class extends  {@link Qrcode}
 */
@SuppressWarnings("javadoc")
public final class Email extends Qrcode {
	
	static {
		SystemControl.ensureInitialized();
	}
	
	/**
	 * Constructor (disallowed from outside)
	 */
	protected Email(){
		
	}
	
	/**
	 * Returns the email intent(to open the default email app)
	 */
	@Override
	public Intent getIntent(){
		Intent intent = null;
		// A missing "action" gives an empty string here, not null, so no intent is built.
		final String action = json.optString("action");
		if(action.isEmpty()){
			Logger.w("The action field is empty.");
		}else{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));		
		}
		return intent;
	}

	/**
	 * Returns the address email
	 * @return String
	 */
	public String getAddress(){
		String email = null;
		try {
			// These getters read the top-level "value" object and return null when it or the key
			// is missing, whatever the intent path holds.
			email = getValue().getString("email");
		} catch (JSONException e) {
			Logger.w("The email field is empty.");
		}
		return email;
	}

	/**
	 * Returns the subject email
	 * @return String
	 */
	public String getSubject(){
		String subject = null;
		try {
			subject = getValue().getString("subject");
		} catch (JSONException e) {
			Logger.w("The subject field is empty.");
		}
		return subject;
	}

	/**
	 * Returns the body email(the content)
	 * @return String
	 */
	public String getBody(){
		String body = null;
		try {
			body = getValue().getString("body");
		} catch (JSONException e) {
			Logger.w("The body field is empty.");
		}
		return body;
	}

	/**
	 * Returns a JSONObject representing the value field
	 * @return JSONObject
	 * @throws JSONException
	 */
	private JSONObject getValue() throws JSONException {
		return json.getJSONObject("value");
	}
}
