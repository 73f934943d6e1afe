/*
 * Maps action-type strings to ActionType constants and exposes two flags per constant: whether it
 * has something to download and whether it is available. fromString scans the constants in
 * declaration order and returns the first whose alias list contains the string, ignoring case; if
 * none matches it returns Unknown.
 */
package oblaria.api.content.print;

import oblaria.internal.utils.SystemControl;

public enum ActionType {
	HtmlStay             (new String [] { "html_full_persist" }, false, true),
	
	HtmlHide             (new String [] { "html_full" }, false, true),
	HtmlEmbedded         (new String [] { "html_embed" }, false, true),
	/**
	 * Url accepts two aliases, so both "url/web" and "url" resolve to it.
	 */
	Url                  (new String [] { "url/web", "url" }, false, true),
	Video                (new String [] { "video_full" }, false, true),
	Call                 (new String [] { "call" }, false, true),
	Sms                  (new String [] { "sms" }, false, true),

	VideoEmbedded        (new String [] { "video_embed" }, true, true),
	Model3D              (new String [] { "3d" }, true, true),
	ChromaOnce           (new String [] { "CHROMA_ONCE" }, true, true),
	ChromaLoop           (new String [] { "CHROMA_LOOP" }, true, true),
	
	Custom               (new String [] { "CUSTOM" }, false, true),
	
	/**
	 * Unknown has no aliases, so hasAlias never matches it; it is reached only as the fallback of
	 * fromString.
	 */
	Unknown              (null, true, false);
	
	static
	{
    	SystemControl.ensureInitialized();
	}
	
	private String [] aliases = null;
	private boolean downloadable = false; //indicates that there is something to download
	private boolean available = false; // not all the WL services implement all the action types

	private ActionType(String [] aliases, boolean downloadable, boolean available) {
		this.aliases = aliases;
		this.downloadable = downloadable;
		this.available = available;
	}

	private boolean hasAlias(String type)
	{
		boolean hasAlias = false;
		
		if(aliases != null) {
			for(String alias : aliases) {
				// Case-insensitive match, so "SMS" and "sms" both resolve to Sms.
				if(alias != null && alias.compareToIgnoreCase(type) == 0) {
					hasAlias = true;
					break;
				}
			}
		}
		
		return hasAlias;
	}
	
	public static ActionType fromString(String type) {
		for(ActionType actionType : ActionType.values()) {
			if(actionType.hasAlias(type)) {
				return actionType;
			}
		}

		return Unknown;
	}

	/**
	 * Only these four constants count as icons; the HTML, embedded, Chroma, Custom and Unknown
	 * constants do not.
	 */
	public boolean isIcon() {
		return this == Url || this == Video || this == Call || this == Sms;
	}
	
	public boolean isDownloadable() {
		return this.downloadable;
	}
	
	public boolean isAvailable() {
		return this.available;
	}

}
