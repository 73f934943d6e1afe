package oblaria.api.content.qrcodes;

import android.content.Context;
import android.content.Intent;

import oblaria.api.Engine;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the QR Code abstract class. Any other qr code type must be derived from this class
 */
@SuppressWarnings("javadoc")
public abstract class Qrcode {

	static {
		SystemControl.ensureInitialized();
	}
	/**
	 * The source JSON of the Qr Code
	 */
	protected JSONObject json = null;
	/**
	 * The content type of the Qr Code
	 */
	protected Content content = Content.Url;
	
	/**
	 * Returns the content type
	 * @return {@link Content}
	 */
	public Content getContentType(){
		return this.content;
	}
	
	/**
	 * Executes the action depending on the Qr Code
	 * @return true if success
	 */
	public boolean execute(){
		boolean executed = false;
		// Returns false without building the intent when the engine has no context.
		final Context context = Engine.instance().getContext();
		if(context != null){
			final Intent intent = getIntent();
			if(intent != null){
				// NEW_TASK is required because the context may not be an Activity, and
				// startActivity from a non-Activity context needs this flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// verify that the intent will resolve
				if(intent.resolveActivity(context.getPackageManager()) != null){
					context.startActivity(intent);
					executed = true;
				}
			}
		}
		return executed;
	}

	/**
	 * Returns the content type, depending on the value type prop
	 * @return {@link Content}
	 * 
	 * @hide
	 */
	public static Content getContent(JSONObject json) {
		JSONObject payload = null;
		try {
			payload = json.getJSONObject("payload");
		} catch (JSONException e) {
			// A missing "payload" is logged and falls through to Text, because fromString(null)
			// returns Text.
			Logger.e(e);
		}
		String stringContent = null;
		if(payload != null){
			stringContent = payload.optString("type");
		}
		return Content.fromString(stringContent);
	}
	
	/**
	 * This method creates a Qr Code instance depending on the type of the JSON object
	 * @param json the JSON source
	 * @return the Qr Code instance or null
	 */
	public static <T extends Qrcode> T fromJson(JSONObject json) {
		T qrcode = null;
		if(json != null){
			final Content _content = getContent(json);
			try {
				// newInstance requires the subclass's no-argument constructor to be accessible
				// from this package. Each protected constructor here satisfies that.
				qrcode = (T) _content.getType().newInstance();
				if(qrcode != null) {
					// The whole source JSON is stored, not only the payload, so each subclass
					// reads its own path from the root.
					qrcode.json = json;
					qrcode.content = _content;
				}
			} catch (InstantiationException e) {
				Logger.e(e);
			} catch (IllegalAccessException e) {
				Logger.e(e);
			}
		}
		return qrcode;
	}
	
	/**
	 * Returns the intent depending on the qr code type
	 *
	 * @return the Intent or null if it can't be built
	 * @hide
	 */
	public abstract Intent getIntent();
	
	/**
	 * This class represents all posible values that a Qr Code can have
	 */
	public static enum Content {
		/**
		 * This constant represents a contact
		 */
		Contact(oblaria.api.content.qrcodes.Contact.class, new String[]{"contact"}),
		/**
		 * This constant represents an event
		 */
		Event(oblaria.api.content.qrcodes.Event.class, new String[]{"calendarEvent"}),
		/**
		 * This constant represents an email
		 */
		Email(oblaria.api.content.qrcodes.Email.class, new String[]{"email"}),
		/**
		 * This constant represents a phone number
		 */
		Call(oblaria.api.content.qrcodes.Call.class, new String[]{"phone"}),
		/**
		 * This constant represents a latitude and longitude
		 */
		Location(oblaria.api.content.qrcodes.Location.class, new String[]{"location"}),
		/**
		 * This constant represents a SMS message
		 */
		Sms(oblaria.api.content.qrcodes.Sms.class, new String[]{"sms"}),
		/**
		 * This constant represents a simple WEB-TEXT
		 */
		Text(oblaria.api.content.qrcodes.Text.class, new String[]{"unknown:"}),
		/**
		 * This constant represents a SID and password about the WIFI settings
		 */
		Wifi(oblaria.api.content.qrcodes.Wifi.class, new String[]{"wifi"}),
		/**
		 * This constant represents a URL. The qr code type is "url" or "market:" or "vnd.youtube:"
		 */
		Url(oblaria.api.content.qrcodes.Url.class, new String[]{"url", "market:", "vnd.youtube:"});

		private Class<?> type = null;
		private String[] actions = null;
		
		Content(Class<?> type, String[] actions){
			this.type = type;
			this.actions = actions;
		}
		protected Class<?> getType(){
			return this.type;
		}
		
		private boolean hasAction(String action){
			boolean exists = false;
			if(actions != null){
				for(String s : actions){
					// The match is case-insensitive, so "URL" and "Phone" both match.
					if(s != null && s.equalsIgnoreCase(action)){
						exists = true;
						break;
					}
				}
			}
			return exists;
		}

		/**
		 * Returns the enum item depending on the parameter type. If the param type is text or any other than the others is not considered, this item is returned.
		 * @param action the type string
		 * @return the matching item, or Text if none matches
		 * 
		 * @hide
		 */
		protected static Content fromString(String action){
			if(action != null){
				// The search goes in declaration order and returns the first match. If two
				// constants shared an action string, the earlier one would win.
				for(Content content : Content.values()){
					if(content.hasAction(action)) return content;
				}
			}
			// Both an unmatched type and a null type give Text.
			return Text;
		}
	}
}
