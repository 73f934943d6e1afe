/*
 * Shopping offer whose getters hold no state: retailers and URL come back null, and the price
 * comes back 0.
 */
package oblaria.api.content.shopping;

import oblaria.internal.utils.SystemControl;

import java.net.URI;

public class Offer {

    static {
        SystemControl.ensureInitialized();
    }

    public String getRetailers() {
        return null;
    }

    public float getPrice() {
        return 0.0f;
    }

    public URI getUrl() {
        return null;
    }
}
