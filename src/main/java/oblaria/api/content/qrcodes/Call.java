package oblaria.api.content.qrcodes;

import android.content.Intent;
import android.net.Uri;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

/**
 * This class represents a call. This class extends  {@link Qrcode}
 */
@SuppressWarnings("javadoc")
public final class Call extends Qrcode {

	static {
		SystemControl.ensureInitialized();
	}
	/**
	 * Constructor (disallowed from outside)
	 */
	protected Call(){
		
	}
	/**
	 * Returns a view intent for the action field, or null if it's empty
	 */
	@Override
	public Intent getIntent() {
		Intent intent = null;
		// optString returns an empty string, not null, when "action" is missing, so the empty
		// check covers both the absent and the blank case.
		final String action = json.optString("action");
		if(action.isEmpty()){
			Logger.w("The action field is empty.");
		}else{
			// The action string is passed through as the URI, so its scheme alone decides which
			// app handles the view intent.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
		}
		return intent;
	}
	
	/**
	 * Returns the phone number
	 * @return String with the value or an empty string if it's missing
	 */
	public String getPhoneNumber(){
		return json.optString("value");
	}
}
