/*
 * Wraps a product JSON object and reads its fields when asked. fromJson stores the given object
 * and toJson hands the same reference back. Each string getter returns null only when no object
 * was given; otherwise it returns optString's empty string for a missing key. Category and offers
 * come back null.
 */
package oblaria.api.content.shopping;

import oblaria.internal.utils.SystemControl;

import java.util.List;

import org.json.JSONObject;

public class Product {

    private JSONObject json = null;

    static {
        SystemControl.ensureInitialized();
    }

    protected Product(JSONObject json) {
        this.json = json;
    }

    public static Product fromJson(JSONObject json) {
        return new Product(json);
    }

    public JSONObject toJson() {
        return json;
    }

    public String getTitle() {
        // The title is read from the "name" key, not from a "title" key.
        return null != json ? json.optString("name") : null;
    }

    public String getDescription() {
        return null != json ? json.optString("description") : null;
    }

    public String getImageUrl() {
        return null != json ? json.optString("imageUrl") : null;
    }

    public String getCategory() {
        return null;
    }

    public String getManufacturer() {
        return null != json ? json.optString("manufacturer") : null;
    }

    public String getLowestPrice() {
        return null != json ? json.optString("lowestPrice") : null;
    }

    public String Upc() {
        return null != json ? json.optString("upc") : null;
    }

    public List<Offer> getOffers() {
        return null;
    }
}
