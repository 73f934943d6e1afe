package oblaria.api.content.qrcodes;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a contact. This class extends  {@link Qrcode}
 */
@SuppressWarnings("javadoc")
public final class Contact extends Qrcode {
	
	static {
		SystemControl.ensureInitialized();
	}
	
	/**
	 * Constructor (disallowed from outside)
	 */
	protected Contact(){

	}

	/**
	 * Overrided method for Content Intent
	 */
	@Override
	public Intent getIntent(){
		Intent intent = null;
		// optJSONObject("payload") returns null when "payload" is missing, and the chained call
		// then throws a NullPointerException instead of returning a null intent.
		final JSONObject contentJSON = json.optJSONObject("payload").optJSONObject("value");
		if(contentJSON != null){
			intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			//	name, company, email etc
			final String name = contentJSON.optString("name", "");
			final String email = contentJSON.optString("email", "");
			final String company = contentJSON.optString("company", "");
			final String job = contentJSON.optString("title", "");
			final String website = contentJSON.optString("website", "");
			String fullAddress = "";
			if(!name.isEmpty()) intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
			if(!email.isEmpty()) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
			if(!company.isEmpty()) intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
			if(!job.isEmpty()) intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, job);
			final JSONObject jaddress = contentJSON.optJSONObject("address");
			if(jaddress != null){
				fullAddress = jaddress.optString("text","");
			}
			// The address is assembled from its parts only when "text" is missing or empty. A
			// non-empty "text" always takes precedence over the separate fields.
			if(fullAddress.isEmpty() && jaddress != null){
				// This flag makes ", " go before every part but the first, so "Box 5", "Main St"
				// and "Paris" give "Box 5, Main St, Paris".
				boolean needComma = false;
				final String postOfficeBox = jaddress.optString("postOfficeBox", "");
				if(!postOfficeBox.isEmpty()){
					// Here the flag is always false, so nothing is added in front of the box
					// number.
					fullAddress = new StringBuilder(fullAddress).append((needComma)? ", " : "").append(postOfficeBox).toString();
					needComma = true;
				}
				final String extendedAddress = jaddress.optString("extendedAddress", "");
				if(!extendedAddress.isEmpty()){
					fullAddress = new StringBuilder(fullAddress).append((needComma)? ", " : "").append(extendedAddress).toString();
					needComma = true;
				}
				final String streetAddress = jaddress.optString("streetAddress", "");
				if(!streetAddress.isEmpty()){
					fullAddress = new StringBuilder(fullAddress).append((needComma)? ", " : "").append(streetAddress).toString();
					needComma = true;
				}
				final String locality = jaddress.optString("locality", "");
				if(!locality.isEmpty()){
					fullAddress = new StringBuilder(fullAddress).append((needComma)? ", " : "").append(locality).toString();
					needComma = true;
				}
				final String region = jaddress.optString("region", "");
				if(!region.isEmpty()){
					fullAddress = new StringBuilder(fullAddress).append((needComma)? ", " : "").append(region).toString();
					needComma = true;
				}
				final String postalCode = jaddress.optString("postalCode", "");
				if(!postalCode.isEmpty()){
					fullAddress = new StringBuilder(fullAddress).append((needComma)? ", " : "").append(postalCode).toString();
					needComma = true;
				}
				final String country = jaddress.optString("country", "");
				if(!country.isEmpty()){
					// This is the last part, so the flag isn't set afterwards.
					fullAddress = new StringBuilder(fullAddress).append((needComma)? ", " : "").append(country).toString();
				}
			}
			if(!fullAddress.isEmpty()){
				intent.putExtra(ContactsContract.Intents.Insert.POSTAL, fullAddress);
			}
			// additional data
			final ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			// phones
			final JSONArray jphones = contentJSON.optJSONArray("phones");
			if(jphones != null){
				for(int i = 0; i<jphones.length(); i++){
					final JSONObject jphone = jphones.optJSONObject(i);
					if(jphone != null){
						final String number = jphone.optString("number", "");
						String type = "";
						final JSONArray jtypes = jphone.optJSONArray("types");
						if(jtypes != null){
							if(jtypes.length() > 0){
								// The loop takes the first type that isn't "voice". With
								// ["voice","cell"] it gives "cell", and with only ["voice"] it
								// leaves type empty, which falls back to TYPE_HOME.
								for(int j=0; j<jtypes.length() && type.isEmpty(); j++){
									final String _type = jtypes.optString(j,"");
									if(!_type.equalsIgnoreCase("voice")) type = _type;
								}
							}
						}
						// Any type not matched below, including an empty one, is stored as a home
						// number.
						int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
						if(type.equalsIgnoreCase("cell") || type.equalsIgnoreCase("mobile"))  phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
						else if(type.equalsIgnoreCase("fax")) phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
						else if(type.equalsIgnoreCase("work")) phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
						//	create the actual phone entry:
						final ContentValues telRow = new ContentValues();
						telRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						// A phone entry with no "number" still gets a row, holding an empty
						// number.
						telRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
						telRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
						data.add(telRow);
					}
				}
			}
			// website
			if(!website.isEmpty()){
				final ContentValues websiteRow = new ContentValues();
				websiteRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				websiteRow.put(ContactsContract.CommonDataKinds.Website.URL, website);
				data.add(websiteRow);
			}
			// The data list is attached even when it is empty.
			intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
		}
		return intent;
	}

	/**
	 * Returns the name property.
	 * @return String or null if it's empty
	 */
	public String getName() {
		String name = null;
		try {
			// Like getIntent, this reads from "payload"/"value". Every getter returns null when any
			// step of its path is missing.
			name = getValue().getString("name");
		} catch (JSONException e) {
			Logger.w("The name field is empty.");
		}
		return name;
	}

	/**
	 * Returns the streetAddress property.
	 * @return String or null if it's empty
	 */
	public String getStreetAddress() {
		String streetAddress = null;
		try {
			streetAddress = getValue().getJSONObject("address").getString("streetAddress");
		} catch (JSONException e) {
			Logger.w("The streetAddress field is empty.");
		}
		return streetAddress;
	}
	
	/**
	 * Returns the locality property.
	 * @return String or null if it's empty
	 */
	public String getLocality() {
		String locality = null;
		try {
			locality = getValue().getJSONObject("address").getString("locality");
		} catch (JSONException e) {
			Logger.w("The locality field is empty.");
		}
		return locality;
	}
	
	/**
	 * Returns the region property.
	 * @return String or null if it's empty
	 */
	public String getRegion() {
		String region = null;
		try {
			region = getValue().getJSONObject("address").getString("region");
		} catch (JSONException e) {
			Logger.w("The region field is empty.");
		}
		return region;
	}
	
	/**
	 * Returns the postalCode property.
	 * @return String or null if it's empty
	 */
	public String getPostcode() {
		String postcode = null;
		try {
			postcode = getValue().getJSONObject("address").getString("postalCode");
		} catch (JSONException e) {
			Logger.w("The postalCode field is empty.");
		}
		return postcode;
	}
	
	/**
	 * Returns the postOfficeBox property.
	 * @return String or null if it's empty
	 */
	public String getPostOfficeBox() {
		String postcode = null;
		try {
			postcode = getValue().getJSONObject("address").getString("postOfficeBox");
		} catch (JSONException e) {
			Logger.w("The postOfficeBox field is empty.");
		}
		return postcode;
	}
	
	/**
	 * Returns the extendedAddress property.
	 * @return String or null if it's empty
	 */
	public String getExtendedAddress() {
		String extendedAddress = null;
		try {
			extendedAddress = getValue().getJSONObject("address").getString("extendedAddress");
		} catch (JSONException e) {
			Logger.w("The extendedAddress field is empty.");
		}
		return extendedAddress;
	}

	/**
	 * Returns the country property.
	 * @return String or null if it's empty
	 */
	public String getCountry() {
		String country = null;
		try {
			country = getValue().getJSONObject("address").getString("country");
		} catch (JSONException e) {
			Logger.w("The country field is empty.");
		}
		return country;
	}

	/**
	 * Returns a phone number if it exists or null if it's empty
	 * @return String or null
	 */
	public String getPhoneNumber(){
		String number = null;
		try {
			// Only the first entry of "phones" is read. An empty array throws, and the method then
			// returns null.
			number = getValue().getJSONArray("phones").getJSONObject(0).getString("number");
		} catch (JSONException e) {
			Logger.w("The number field is empty.");
		}
		return number;
	}

	/**
	 * Returns the email if it exists or null if it's empty
	 * @return String or null
	 */
	public String getEmail(){
		String email = null;
		try {
			email = getValue().getString("email");
		} catch (JSONException e) {
			Logger.w("The email field is empty.");
		}
		return email;
	}

	/**
	 * Returns a JSONObject of the "payload"/"value" field
	 * @return a JSONObject
	 * @throws JSONException
	 */
	private JSONObject getValue() throws JSONException{
		// This throws when "payload" or "value" is missing, and each caller turns that into a null
		// result.
		return json.getJSONObject("payload").getJSONObject("value");
	}
}
