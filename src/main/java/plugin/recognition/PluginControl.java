package plugin.recognition;

/**
 * Build-time switches of the recognition plug-in.
 */
public final class PluginControl {

	/**
	 * Fixed at false; changing it takes a rebuild.
	 */
	private static final boolean DEBUG_MODE = false;

	public static boolean isDebugMode() {
		return DEBUG_MODE;
	}
}
