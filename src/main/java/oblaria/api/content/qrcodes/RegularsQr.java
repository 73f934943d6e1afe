package oblaria.api.content.qrcodes;

import oblaria.internal.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Regular" QR Codes objects: simple QR Code structures holding a value and a type.
 */
@SuppressWarnings("deprecation")
public class RegularsQr {
	/**
	 * Value obtained from the QR object image 
	 */
	String value;
	
	/**
	 * Type of QR object detected from the QR image
	 */
	String type;

	/**
	 * Constructor for the regulars QRcode object
	 * 
	 * @param value String
	 * @param type String
	 */
	public RegularsQr(String value, String type) {
		this.value = value;
		this.type = type;
	}
	
	/**
	 * Looks for "SMS" substring in this parameter
	 * @param s String
	 * @return boolean
	 */
	public static boolean containsSMS(String s){
		// This is case-sensitive, so "sms" does not match. A null argument throws a
		// NullPointerException.
		return s.matches(".*SMS.*");
	}
	
	/**
	 * Looks for "tel" substring in this parameter
	 * @param s String
	 * @return boolean
	 */
	public static boolean containsTel(String s){
		// This also matches "tel" anywhere, including inside words such as "hotel".
		return s.matches(".*tel.*");
	}
	
	/**
	 * Looks for "http:" or "https:" text in this parameter
	 * @param s String
	 * @return boolean
	 */
	public static boolean cotainsUrl(String s){
		// This is case-sensitive, so "HTTP:" is not detected.
		return s.matches(".*(http:|https:).*");
	}


	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}


	/**
	 * Transforms the object to a JSON object
	 * @return JSON object transformed
	 */
	public String toJSON() {

		JSONObject json = new JSONObject();
		JSONArray responses = new JSONArray();

		try {

			JSONObject payload = new JSONObject();
			JSONObject data = new JSONObject();
			JSONObject response = new JSONObject();

			// A null type or value is removed from the payload by JSONObject.put, not stored as
			// null.
			payload.put("type", this.getType());
			payload.put("value", this.getValue());
			data.put("payload", payload);
			response.put("data", data);
			response.put("type", "qrcode");
			responses.put(response);
			// The output has the shape
			// {"responses":[{"data":{"payload":{"type","value"}},"type":"qrcode"}]}.
			json.put("responses", responses);
		}catch (JSONException e) {
			// On failure the partly built object is still serialized, so the output may be "{}".
			Logger.e(e);
		}

		return json.toString();
	} 
}
