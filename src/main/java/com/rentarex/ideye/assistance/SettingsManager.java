/*
 * Keeps the app's persistent settings in two private SharedPreferences files. One holds fixed
 * settings such as storage mode, first-start flag, update version, device ID, manifest checksum
 * and cookies; the other holds free-form string objects under caller-chosen IDs. Each setter opens
 * an editor, writes one or a few keys and commits at once. To batch object writes, callers take an
 * editor from startTransaction, pass it to the editor-taking putObject and removeObject overloads,
 * and then hand it to endTransaction, which is the step that writes the batch out. The last
 * publication and collection IDs are stored among the free-form objects.
 */
package com.rentarex.ideye.assistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.util.Map;
import java.util.Set;

import plugin.recognition.PluginControl;
import plugin.utils.Logger;

/*
 * Settings manager discribes mechanism of storage and retrieving setting parametes, e.g. update version,
 * shared preferences, etc.
 */
public final class SettingsManager
{
    /**
     * Seeded from the plugin's debug mode when the class loads; setDebugConfiguration can override
     * it later.
     */
    private static boolean isDebugConfiguration = PluginControl.isDebugMode();
    private static final String PREFERENCES = "mysettings";
    private static final String DATA = "DataManager";
    private static final String STORAGE_MODE_FIELD_NAME = "StorageMode";
    private static final String DISABLE_CAMERA_HINT = "DisableCameraHint";
    private static final String IS_FIRST_START_FIELD_NAME = "isFirstStart";
    private static final String UPDATE_VERSION_FIELD_NAME = "updateVersion";
    private static final String OPEN_UDID_FIELD_NAME = "openudid";
    private static final String OLD_MANIFEST_MD5_FIELD_NAME = "manifest_md5";
    private static final String COOKIE_NAME_PREFIX_FIELD_NAME = "cookie_";
    private static final String COOKIE_NAME_STORE_FIELD_NAME = "names";
    private static final String LAST_PUBLICATION_ID_FIELD_NAME = "lastPublicationId";
    private static final String LAST_COLLECTION_ID_FIELD_NAME = "lastCollectionId";

    public static final int UNDEFINED_STORAGE_MODE = 0;
    public static final int SD_CARD_STORAGE_MODE = 1;
    public static final int PHONE_STORAGE_MODE = 2;

    /**
     * Cached handle for the objects file, filled on the first getData call and reused afterwards.
     */
    private static SharedPreferences dataSharedPreferences = null;

    // Allows to turn on logging and debug options for release
    public static final boolean isDebugConfiguration()
    {
        return isDebugConfiguration;
    }

    // Allows to turn on logging and debug options for release
    public static final void setDebugConfiguration(boolean _isDebugConfiguration)
    {
        // Logging is switched together with the flag so the two stay in step.
        isDebugConfiguration = _isDebugConfiguration;
        Logger.enable(isDebugConfiguration);
    }

    /**
     * Looked up again on every call rather than cached, unlike getData.
     */
    private static final SharedPreferences getPreferences()
    {
        return IdMediaApplication.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static final SharedPreferences getData()
    {
        Context context = IdMediaApplication.getApplication();

        if (dataSharedPreferences == null) dataSharedPreferences = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);

        return dataSharedPreferences;
    }

    /**
     * Returns the stored value as is, since setStorageMode does not check it against the three
     * constants; UNDEFINED_STORAGE_MODE (0) when nothing was saved yet.
     */
    public static final int getStorageMode()
    {
        SharedPreferences preferences = getPreferences();
        return preferences.getInt(STORAGE_MODE_FIELD_NAME, UNDEFINED_STORAGE_MODE);
    }

    public static final void setStorageMode(int storageMode)
    {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(STORAGE_MODE_FIELD_NAME, storageMode);
        // commit writes synchronously, and its boolean result is ignored here and in the other
        // setters.
        editor.commit();
    }

    /**
     * Returns 0 when the hint state was never stored.
     */
    public static final int getCameraHintState()
    {
        SharedPreferences preferences = getPreferences();

        return preferences.getInt(DISABLE_CAMERA_HINT, 0);
    }

    public static final void setCameraHintState(int state)
    {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(DISABLE_CAMERA_HINT, state);
        editor.commit();
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only mount reports a different
     * state and counts as not mounted.
     */
    public static final boolean isSDCardMounted()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static final boolean isFirstStart()
    {
        SharedPreferences preferences = getPreferences();
        // Defaults to true when the flag was never stored
        return preferences.getBoolean(IS_FIRST_START_FIELD_NAME, true);
    }

    public static final void setFirstStartSetting(boolean isFirstStarted)
    {
        SharedPreferences.Editor editor = getPreferences().edit();

        editor.putBoolean(IS_FIRST_START_FIELD_NAME, isFirstStarted);
        editor.commit();
    }

    public static final int getUpdateVersion()
    {
        SharedPreferences preferences = getPreferences();

        return preferences.getInt(UPDATE_VERSION_FIELD_NAME, 0);
    }

    public static final void setUpdateVersion(int version)
    {
        SharedPreferences.Editor editor = getPreferences().edit();

        editor.putInt(UPDATE_VERSION_FIELD_NAME, version);
        editor.commit();
    }

    public static final void storeOpenUDID(String openUDID)
    {
        SharedPreferences preferences = getPreferences();
        Editor e = preferences.edit();
        e.putString(OPEN_UDID_FIELD_NAME, openUDID);
        e.commit();
    }

    /**
     * Returns null until storeOpenUDID has saved a value.
     */
    public static final String getOpenUDID()
    {
        return getPreferences().getString(OPEN_UDID_FIELD_NAME, null);
    }

    /**
     * Returns an empty string, not null, when no checksum was stored.
     */
    public static final String getOldManifestMD5()
    {
        return getPreferences().getString(OLD_MANIFEST_MD5_FIELD_NAME, "");
    }

    public static final void storeManifestMD5(String md5)
    {
        SharedPreferences preferences = getPreferences();
        Editor editor = preferences.edit();

        editor.putString(OLD_MANIFEST_MD5_FIELD_NAME, md5);
        editor.commit();
    }

    /**
     * The name store is a single string kept under "names"; its format is whatever callers pass to
     * storeCookie or setCookiesNameStore.
     */
    public static final String getStoredCookiesNames()
    {
        return getPreferences().getString(COOKIE_NAME_STORE_FIELD_NAME, null);
    }

    /**
     * Each cookie sits under "cookie_" plus its name, so the name "session" is read from the key
     * "cookie_session"; returns null if absent.
     */
    public static final String getEncodedCookie(String name)
    {
        return getPreferences().getString(COOKIE_NAME_PREFIX_FIELD_NAME + name, null);
    }

    /**
     * Writes the updated name store and one cookie in a single commit, so both change together.
     */
    public static final void storeCookie(String nameStore, String name, String cookie)
    {
        Editor prefsWriter = getPreferences().edit();
        prefsWriter.putString(COOKIE_NAME_STORE_FIELD_NAME, nameStore);
        prefsWriter.putString(COOKIE_NAME_PREFIX_FIELD_NAME + name, cookie);
        prefsWriter.commit();
    }

    public static final void clearCookies(Set<String> cookies)
    {
        Editor prefsWriter = getPreferences().edit();

        // Only names in the given set are removed; a cookie whose name is missing from the set
        // stays in the file.
        for (String name : cookies) prefsWriter.remove(COOKIE_NAME_PREFIX_FIELD_NAME + name);

        // The name store is removed too, so getStoredCookiesNames returns null afterwards.
        prefsWriter.remove(COOKIE_NAME_STORE_FIELD_NAME);
        prefsWriter.commit();
    }

    public static final void setCookiesNameStore(String nameStore)
    {
        Editor prefsWriter = getPreferences().edit();
        prefsWriter.putString(COOKIE_NAME_STORE_FIELD_NAME, nameStore);
        prefsWriter.commit();
    }

    /**
     * Leaves the name store unchanged; callers update it separately with setCookiesNameStore.
     */
    public static final void removeCookie(String name)
    {
        Editor prefsWriter = getPreferences().edit();
        prefsWriter.remove(COOKIE_NAME_PREFIX_FIELD_NAME + name);
        prefsWriter.commit();
    }

    /**
     * The returned editor targets the objects file; nothing is saved until it is passed to
     * endTransaction.
     */
    public static final Editor startTransaction()
    {
        return getData().edit();
    }

    public static final void endTransaction(Editor editor)
    {
        editor.commit();
    }

    /**
     * Only stages the write on the given editor; getObject does not see it until that editor is
     * committed.
     */
    public static final void putObject(String objectID, String data, Editor editor)
    {
        editor.putString(objectID, data);
    }

    /**
     * Commits immediately, independent of any open transaction editor.
     */
    public static final void putObject(String objectID, String data)
    {
        SharedPreferences prefs = getData();
        Editor editor = prefs.edit();

        editor.putString(objectID, data);
        editor.commit();
    }

    public static final void removeObject(String objectID, Editor editor)
    {
        editor.remove(objectID);
    }

    public static final void removeObject(String objectID)
    {
        SharedPreferences prefs = getData();
        Editor editor = prefs.edit();

        editor.remove(objectID);
        editor.commit();
    }

    /**
     * True for any stored key, including the last publication and collection IDs.
     */
    public static final boolean containsObject(String objectID)
    {
        return getData().contains(objectID);
    }

    public static final String getObject(String objectID)
    {
        return getData().getString(objectID, null);
    }

    /**
     * Wipes every key in the objects file, which also drops the last publication and collection
     * IDs.
     */
    public static final void clearDataObjects()
    {
        SharedPreferences prefs = getData();
        Editor editor = prefs.edit();

        editor.clear();
        editor.commit();
    }

    /**
     * Returns the map from getAll for the objects file, keyed by object ID.
     */
    public static final Map<String, ?> getAllObjects()
    {
        return getData().getAll();
    }

    /**
     * Read from the objects file, not the settings file, so it is null until set and is lost after
     * clearDataObjects.
     */
    public static final String getLastPublicationId()
    {
        return getObject(LAST_PUBLICATION_ID_FIELD_NAME);
    }

    public static final void setLastPublicationId(String publicationId)
    {
        putObject(LAST_PUBLICATION_ID_FIELD_NAME, publicationId);
    }

    public static final String getLastCollectionId()
    {
        return getObject(LAST_COLLECTION_ID_FIELD_NAME);
    }

    public static final void setLastCollectionId(String collectionId)
    {
        putObject(LAST_COLLECTION_ID_FIELD_NAME, collectionId);
    }
}
