/*
 * Plain stand-in for the Google Analytics library's hit builders (com.google.android.gms.analytics).
 * No network, no real service: builders only fill a map of hit parameters.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder<T>> {

		private final Map<String, String> params = new LinkedHashMap<String, String>();

		HitBuilder(String hitType) {
			// Keys are plain names such as hitType, category or dimension1, unlike the Google
			// Analytics library, which uses keys such as &t, &ec and &cd1.
			params.put("hitType", hitType);
		}

		@SuppressWarnings("unchecked")
		protected final T set(String key, String value) {
			params.put(key, value);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("dimension" + index, dimension);
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(params);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("appview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}

		public EventBuilder setValue(long value) {
			return set("value", Long.toString(value));
		}
	}
}
