package oblaria.api.content.qrcodes;

import android.content.Intent;
import android.net.Uri;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import org.json.JSONException;

/**
 * This class represents a SMS QR Code. This class extends  {@link Qrcode}
 * @hide
 */
@SuppressWarnings("javadoc")
public final class Sms extends Qrcode {
	
	static {
		SystemControl.ensureInitialized();
	}
	
	/**
	 * Constructor (disallowed from outside)
	 */
	protected Sms(){
		
	}
	
	/**
	 * Overrided method for Content Intent
	 */
	@Override
	public Intent getIntent(){
		final String phoneNumber = getPhoneNumber();
		final String message = getMessage();
		Intent intent = null;
		// Both the number and the body must be non-empty. A value with no ':' never yields an
		// intent.
		if(phoneNumber != null && !phoneNumber.isEmpty() && message != null && !message.isEmpty()){
			intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("sms:"+phoneNumber)).putExtra("sms_body",message);
		}else {
			Logger.w("Phone number and/or the message body are empty");
		}
		return intent;
	}

	/**
	 * Returns a phone number if it exists or null if it's empty
	 * @return String or null
	 */
	public String getPhoneNumber(){
		String number = null;
		try {
			String sms = getValue();
			// The split is at the first ':' only, so "123:hi:there" gives the number "123" and the
			// message "hi:there".
			int _pos = sms.indexOf(":");
			// With no ':' the whole value is treated as the number, untrimmed.
			if(_pos == -1) number = sms;
			else {
				number = sms.substring(0,_pos).trim();
			}
		} catch (JSONException e) {
			Logger.w("The value field is empty.");
		}
		return number;
	}

	/**
	 * Returns the getMessage body
	 * @return String or null
	 */
	public String getMessage(){
		String message = null;
		try {
			String sms = getValue();
			int _pos = sms.indexOf(":");
			if(_pos == -1) Logger.w("There is no message.");
			else {
				message = sms.substring(_pos+1, sms.length()).trim();
			}
		} catch (JSONException e) {
			Logger.w("The email field is empty.");
		}
		return message;
	}
	/**
	 * Returns the "payload"/"value" field
	 * @return String
	 * @throws JSONException
	 */
	private String getValue() throws JSONException {		
		return json.getJSONObject("payload").getString("value");
	}
}
