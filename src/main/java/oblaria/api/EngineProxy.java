/*
 * Supplies the Android Context that Engine uses for settings, storage and license reads.
 */
package oblaria.api;

import android.content.Context;

public interface EngineProxy {
    public abstract Context getContext();
}
