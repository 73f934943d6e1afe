package oblaria.api.content.qrcodes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an event. This class extends  {@link Qrcode}
 */
@SuppressWarnings("javadoc")
public final class Event extends Qrcode {
	
	static {
		SystemControl.ensureInitialized();
	}
	
	/**
	 * Constructor (disallowed from outside)
	 */
	protected Event(){
		
	}
	
	/**
	 * 	Overrided method for Content Intent
	 */
	@Override
	public Intent getIntent() {
		Uri newEventUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			newEventUri = Uri.parse("content://com.android.calendar/events");
		} else {
			newEventUri = Uri.parse("content://calendar/events");
		}
		Intent intent = new Intent(Intent.ACTION_INSERT, newEventUri);
		// A getter returns null when "value" or the date key is missing or unparsable, and that
		// time is then left out, for the calendar to choose.
		final Calendar start = this.getStartDateTime();
		final Calendar end = this.getEndDateTime();
		if (start != null) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTimeInMillis());
		if (end != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis());
		// Null title, description or organizer are put as null extras.
		intent.putExtra(Events.TITLE, this.getSummary());
		intent.putExtra(Events.DESCRIPTION, this.getDescription());
		intent.putExtra(Events.ORGANIZER, this.getOrganizer());
		return intent;
	}

	/**
	 * Returns the summary property
	 * @return String or null if it's empty
	 */
	public String getSummary() {
		String summary = null;
		try {
			summary = getValue().getString("summary");
		} catch (JSONException e) {
			Logger.w("The summary field is empty.");
		}
		return summary;
	}
	
	/**
	 * Returns the status property.
	 * @return String or null if it's empty
	 */
	public String getStatus() {
		String status = null;
		try {
			status = getValue().getString("status");
		} catch (JSONException e) {
			Logger.w("The status field is empty.");
		}
		return status;
	}

	/**
	 * Returns the categories property
	 * @return String or null if it's empty
	 */
	public String getCategories() {
		String categories = null;
		try {
			categories = getValue().getString("categories");
		} catch (JSONException e) {
			Logger.w("The categories field is empty.");
		}
		return categories;
	}

	/**
	 * Returns the organizer property
	 * @return String or null if it's empty
	 */
	public String getOrganizer() {
		String organizer = null;
		try {
			organizer = getValue().getString("organizer");
		} catch (JSONException e) {
			Logger.w("The organizer field is empty.");
		}
		return organizer;
	}

	/**
	 * Returns the description property
	 * @return String or null if it's empty
	 */
	public String getDescription() {
		String description = null;
		try {
			description = getValue().getString("description");
		} catch (JSONException e) {
			Logger.w("The description field is empty.");
		}
		return description;
	}

	/**
	 * Returns the start date property of the value. An empty value gives the current time
	 * @return Calendar object or null if it fails
	 */
	@SuppressLint("SimpleDateFormat")
	public Calendar getStartDateTime() {
		Calendar startDate = null;
		try {
			final JSONObject jvalue = getValue();
			startDate = Calendar.getInstance();
	        // The date is parsed in the device's default time zone and locale, so "2024-01-02
	        // 10:00:00" gives a different millisecond value on devices in different zones.
	        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        // A present but empty "start" leaves the time at now. A missing key throws and gives
	        // null.
	        final String start = jvalue.getString("start");
	        if(!start.isEmpty()){
	        	try {
	        		final Date date = format.parse(start);
	        		startDate.setTime(date);
				} catch (ParseException e) {
					// Bad formatting gives null here, not the current time.
					startDate = null;
		        	Logger.w("The start date format is wrong.");
				}
	        }
		} catch (JSONException e) {
			Logger.w("The start date field is empty.");
			startDate = null;
		}
		return startDate;
	}

	/**
	 * Returns the end date property of the value. An empty value gives the current time
	 * @return Calendar object or null if it fails
	 */
	@SuppressLint("SimpleDateFormat")
	public Calendar getEndDateTime() {
		Calendar endDate = null;
		try {
			final JSONObject jvalue = getValue();
			endDate = Calendar.getInstance();
	        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        // This follows the same rules as "start": empty means now, missing or unparsable means
	        // null.
	        final String end = jvalue.getString("end");
	        if(!end.isEmpty()){
	        	try {
	        		final Date date = format.parse(end);
	        		endDate.setTime(date);
				} catch (ParseException e) {
					endDate = null;
		        	Logger.w("The end date format is wrong.");
				}
	        }
		} catch (JSONException e) {
			Logger.w("The end date field is empty.");
			endDate = null;
		}
		return endDate;
	}

	/**
	 * Returns a JSONObject of "payload"/"value" field
	 * @return JSONObject
	 * @throws JSONException
	 */
	private JSONObject getValue() throws JSONException {
		return json.getJSONObject("payload").getJSONObject("value");
	}
}
