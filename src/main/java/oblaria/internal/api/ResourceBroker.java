/*
 * Keeps one Resource per URL, caching instances in memory and mirroring each resource's JSON into
 * one object saved through SettingsManager. A lookup checks memory, then the saved JSON, and only
 * then creates a resource and starts its download, so persisted resources are reused across
 * restarts.
 */
package oblaria.internal.api;

import android.text.TextUtils;

import oblaria.internal.managers.SettingsManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResourceBroker {

	private static ResourceBroker instance = null;

	public static ResourceBroker instance() {
		if (null == instance) {
			instance = new ResourceBroker();
		}
		return instance;
	}

	private ResourceBroker() {
	}

	static {
		// Creates the shared instance as soon as the class loads.
		instance();
	}

	private final HashMap<String, Resource> resources = new HashMap<String, Resource>();
	private JSONObject resourcesJson;

	public Resource getResource(String url) {
		Resource res = resources.get(url);
		if (null == res) {// resources are not in memory
			// Saved entries are keyed by URL, the same key as the in-memory map.
			final JSONObject json = this.getJson().optJSONObject(url);
			if (null != json) {
				// resource is already exist
				res = new Resource(json);
				resources.put(url, res);
			} else {
				res = this.addResource(url);
			}
		}
		return res;
	}
	
	public Resource hasResource(String url){
		return resources.get(url);
	}

	private Resource addResource(String url) {
		Resource res = new Resource(url);
		res.update(false);
		resources.put(url, res);
		try {
			// Stores the resource's own JSON object, so the path built in its constructor is saved
			// with it.
			this.getJson().put(url, res.getJson());
		} catch (JSONException e) {

		}
		this.save();
		return res;
	}

	public void deleteResource(String url) {
		Resource res = this.getResource(url);
		if (null != res) {
			res.erase();
			resources.remove(url);
			this.getJson().remove(url);
			this.save();
		}
	}

	private void save() {
		SettingsManager.setResourceBrokerData(this.getJson().toString());
	}

	private JSONObject getJson() {
		// Loaded from settings once; empty or unparseable stored data is replaced by an empty
		// object.
		if (null == this.resourcesJson) {
			final String strJson = SettingsManager.getResourceBrokerData();
			if (!TextUtils.isEmpty(strJson)) {
				try {
					this.resourcesJson = new JSONObject(strJson);
					return this.resourcesJson;
				} catch (JSONException e) {

				}
			}
			this.resourcesJson = new JSONObject();
		}
		return this.resourcesJson;
	}
}
