package oblaria.internal.utils;

import com.rentarex.siberia.Engine;

public final class SystemControl {

    /**
     * Conveniency method to load a native library.
     *
     * @param library Name of the library to load.
     * @return true if the library was successfully loaded
     */
    private static boolean load(final String library) {
        // Load failure is reported through the return value only; the error itself is swallowed.
        boolean loaded = false;
        try {
            System.loadLibrary(library);
            loaded = true;
        } catch (final UnsatisfiedLinkError e) {
        }
        return loaded;
    }

    /**
     * Loads the engine first, then the plugin libraries. The results of load() are ignored, so a
     * missing library does not stop this method.
     */
    public static void ensureInitialized() {
        Engine.ensureLoaded();
        load("iDRecoPluginGui");
        load("ffmpeg");
        load("core");
    }

}
