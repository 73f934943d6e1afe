package oblaria.api.content;

import android.net.Uri;

import oblaria.internal.utils.SystemControl;

/**
 *
 * BackupInfo information. <br>
 * Have info about backup operation. <br>
 *
 */
public final class BackupInfo 
{
    static
    {
    	SystemControl.ensureInitialized();
    }

    /**
     * Null is a valid state; the URI is passed through from ContentManager.getBackupInfo without
     * validation.
     */
    private Uri uri = null;
    // --------------------------------------------------------------------------------------------
    BackupInfo(Uri uri)
    {
        // Construction is package-private so instances come only from ContentManager.
        this.uri = uri;
    }
    // --------------------------------------------------------------------------------------------
    /**
     * Returns URI.
     * @return URI given at creation, may be <code>null</code>.
     */
    public Uri getUri()
    {
        return uri;
    }
    // --------------------------------------------------------------------------------------------
}
