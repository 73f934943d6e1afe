/*
 * Holds an application Context set by init and uses it to resolve a private working folder, read
 * the Android ID, and read and write SharedPreferences groups. init must run first: before it, the
 * preference methods fall back to fixed results, and getUDID dereferences the context directly.
 */
package com.rentarex.siberia;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {
    private static Context context = null;
    /**
     * Stays empty until init runs, so getWorkingFolder returns an empty string before then.
     */
    private static String nativeDataFolder = "";

    public static void init(Context c){
        context = c;
        // The directory is created or resolved under the app's private storage.
        nativeDataFolder = context.getDir("NativeData", Context.MODE_PRIVATE).getAbsolutePath();
    }

    // gets a folder internal path
    public static String getWorkingFolder(){
        return nativeDataFolder;
    }

    // grab UDID of android device and returns is to callee
    public static String getUDID(){
        // Requires init first, because a null context throws NullPointerException here.
        String UDID = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // if nothing is present we check for known wrong ones
        if (UDID == null || UDID.equals("9774d56d682e549c") || UDID.length() < 15)
        {
            // Null, short and listed values are all normalised to an empty string, so callers see
            // one form for an unusable ID.
            UDID = "";
        }
        return UDID;
    }

    // stores a string value in the given settings group
    public static boolean putString(String settingsGroup, String key, String value){
        if (!isInitialized()){
            return false;
        }
        SharedPreferences.Editor editor = getData(settingsGroup).edit();
        editor.putString(key, value);
        // commit writes synchronously, but its result is not returned, so true only means init had
        // run.
        editor.commit();
        return true;
    }
    public static boolean putInt(String settingsGroup, String key, int value){
        if (!isInitialized()) return false;
        SharedPreferences.Editor editor = getData(settingsGroup).edit();
        editor.putInt(key, value);
        editor.commit();
        return true;
    }
    public static String getString(String settingsGroup, String key, String defValue){
        if (!isInitialized()){
            // Returns null rather than defValue when init has not run.
            return null;
        }
        SharedPreferences pref = getData(settingsGroup);
        return pref.getString(key, defValue);
    }
    public static int getInt(String settingsGroup, String key, int defValue){
        if (!isInitialized()){
            // Returns 0 rather than defValue when init has not run.
            return 0;
        }
        return getData(settingsGroup).getInt(key, defValue);
    }
    public static boolean removeKey(String settingsGroup, String key){
        if (!isInitialized()){
            return false;
        }
        SharedPreferences.Editor editor = getData(settingsGroup).edit();
        editor.remove(key);
        editor.commit();
        return true;
    }

    private static SharedPreferences getData(String settingsGroup){
        // Each group name maps to its own private preferences file.
        return context.getSharedPreferences(settingsGroup, Context.MODE_PRIVATE);
    }

    private static boolean isInitialized(){
        return context != null;
    }
}
