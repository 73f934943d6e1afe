package oblaria.api;

import android.text.TextUtils;

import oblaria.api.content.print.Image;
import oblaria.internal.model.PrintContentParser;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for working with search engine response data.
 */
public final class RecognizerResult {
	
	static {
        SystemControl.ensureInitialized();
    }
	
	public String data = null;
	private String type = null;
	private JSONObject jsonData = null;
	private boolean isParsed = false;
	private List<RecognizedItem> items = new ArrayList<RecognizedItem>();
	
	/**
	 * Returns an instance of RecognizerResult class to work with the recognized item info.  
	 * @param data Server response string.
	 * @return An instance of RecognizerResult class.
	 */
	public static RecognizerResult create(String data)
	{
		return new RecognizerResult(data);
	}
	
	/**
	 * This function is a duplicate of {@link #create(String data)}, but also provides the type of recognized item if it is supported.
     * @param type Supported types of recognized item. At the moment, only lynx is supported, for other types of item use {@link #create(String data)}.
	 * @param data Server response string.
	 * @return An instance of RecognizerResult class.
	 */
	public static RecognizerResult create(String type, String data)
	{
		return new RecognizerResult(type, data);
	}
	
	/**
	 * Returns parsed response data as a JSONObject.
	 * @return JSONObject with response data.
	 */
	public JSONObject toJson()
	{
		try {
			// Re-parses the raw string on every call, so the returned object is always a fresh
			// copy of the whole response. After the first parse of a typed result, this may
			// replace the object parseData built.
			jsonData = new JSONObject(data);
			// parseData runs at most once per instance. Later calls here only rebuild jsonData and
			// leave the item list unchanged.
			parseData();
		} catch (JSONException e) {
			Logger.e(e);
		}
		
		return jsonData;
	}
	
	/**
	 * Returns a number of recognized entries in response.
	 * @return Number of recocnized entries.
	 */
	public int getItemsCount() 
	{
		parseData();
		return items.size();
	}
	
	/**
	 * Returns recognized entry for a given position.
	 * @param index Position of recognized item.
	 * @return RecognizedItem type object with recognized item info.
	 */
	public RecognizedItem getItem(int index) 
	{
		parseData();
		return items.get(index);
	}
	
	/**
	 * Returns first recognized item.
	 * @return Type of recognized item. Null if no items was recognized.
	 */
	public RecognizedItem getFirstItem() 
	{
		parseData();
		return items.size() == 0 ? null : items.get(0);
	}

	private RecognizerResult(String data)
	{
		this.data = data;
	}

	private RecognizerResult(String type, String data)
	{
		this.data = data;
		this.type = type;
	}
	
	private void addItem(String type, String value)
	{
		items.add(new RecognizedItem(type, value));
	}
	
	private void parseData()
	{
		if (isParsed) {
			return;
		}
		
		// The flag is set before any input checks, so null data, malformed JSON or an empty array
		// are never retried. Each of these leaves the item list empty for good.
		isParsed = true;
		
		if (data == null) {
			Logger.e("The data is null.");
			return;
		}
		
		// An explicit type skips JSON parsing entirely. Only "lynx", compared case-insensitively,
		// yields an item, whose value is the raw string. Any other explicit type yields no items.
		if (type != null) {
			if (type.equalsIgnoreCase("lynx")) {
				addItem(type, data);
			}
		} else {
			try {
				jsonData = new JSONObject(data);
			} catch (JSONException e) {
				Logger.e(e);
				return;
			}
			
			// The "results" key takes priority. The "responses" key is only consulted when
			// "results" is absent or is not an array.
			JSONArray resultsArray = jsonData.optJSONArray("results");
			if(resultsArray == null) {
				resultsArray = jsonData.optJSONArray("responses");
			}
				
			if(resultsArray == null || resultsArray.length() == 0) {
				return;
			}
			
			for (int i = 0; i < resultsArray.length(); i++) {
				JSONObject result = resultsArray.optJSONObject(i);
				String isFavorite = result.optString("isFavorite");
				// This local shadows the type field. From here on, type refers to the entry's own
				// type.
				String type = result.optString("type");
				
				if (TextUtils.isEmpty(type)) {
					String lens = result.optString("lens");
					
					// An entry with no type but with lens "shoppingLens" is reported as "product".
					// Its value is only the "payload" object, not the whole entry.
					if (!TextUtils.isEmpty(lens) && lens.equals("shoppingLens")) {
						type = "product";
						addItem(type, result.optJSONObject("payload").toString());
						continue;
					}
				}
				
				if (TextUtils.isEmpty(type)) {
					Logger.e("The json wasn't parsed properly: field 'type' missed.");
					continue;
				}
				
				// Only these eight types are accepted. Entries of any other type are logged and
				// dropped, while later entries are still processed.
				if (!type.equals("image") && !type.equals("album") && !type.equals("product") && !type.equals("track") && !type.equals("hpr") && !type.equals("caption") && !type.equals("url") && !type.equals("qrcode")) {
					Logger.e("The json wasn't parsed properly: unknown type.");
					continue;
				}
				
				if (type.equals("image")) {
					JSONObject data = result.optJSONObject("data");
					if (data != null) {
						JSONObject payload = data.optJSONObject("payload");
						// A non-empty isFavorite is copied into the first image of
						// payload.publication.collection.image, so it appears in the stored entry
						// string. A missing payload, publication, collection or image array is
						// tolerated silently.
						if (!TextUtils.isEmpty(isFavorite) && payload != null) {
							try{
								JSONObject publication = payload.getJSONObject("publication");
								JSONObject collection = publication.getJSONObject("collection");
								JSONArray images = collection.getJSONArray("image");
								JSONObject image = images.getJSONObject(0);
								if (null != image) {
									image.put("isFavorite", isFavorite);
								}
							} catch (JSONException e) {
								// no publication, collection or image object in the payload
							}
						}

						// The payload is parsed here only to validate it. An image entry is
						// dropped if parsing fails or yields no images, and the parsed list itself
						// is discarded.
						PrintContentParser parser = PrintContentParser.create();
						PrintContentParser.ParsingResult parserResult = parser.parse(payload, PrintContentParser.ParsingContent.RecognizedImage);
									
						if (!parserResult.isSuccessful()) 
						{
							Logger.e("The json wasn't parsed properly.");
							continue;
						}
									
						List<Image> images = parserResult.getImageList();
									
						if (images.size() == 0) 
						{
							Logger.e("Image info not found.");
							continue;
						}
					}
				}
				
				// The stored value is the whole entry object, including any isFavorite added
				// above. An image entry without a "data" object is still added unchecked.
				addItem(type, result.toString()); 
			}
		}
	}
	
	/**
	 * Class that represents direct recognized item info.
	 */
	public final class RecognizedItem {
		private String type = null;
		private String value = null;

		private RecognizedItem(String type, String value)
		{
			this.type = type;
			this.value = value;
		}

		/**
		 * @return Type of recognized item: image, album, product, etc.
		 */
		public String getType() 
		{
			return type;
		}
		
		/**
		 * @return Json string for the recognized item.
		 */
		public String getValue()
		{
			return value;
		}
	}
}
