/*
 * Stores settings in Android SharedPreferences, where each root names a separate private
 * preferences file and each key an entry in it. Every read and write first checks that a context
 * was supplied; without one, writes return false and reads return null or 0 instead of the
 * caller's default. It also exposes a private directory for native data, a device identifier and
 * the device model.
 */
package oblaria.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.rentarex.siberia.Callbacks.Interface.ISettingsProvider;

import java.io.File;

/**
 * Provides persistent storage support for <code>Settings</code>.
 */
public final class SettingsProvider implements ISettingsProvider {

    // fields
    private Context context = null;
    /**
     * Remains empty when the constructor receives a null context.
     */
    private String nativeDataFolder = "";

    public SettingsProvider(Context context){
        if( null!= context ){
            this.context = context;
            // getDir creates the directory if it is absent, so the path is usable once
            // construction finishes.
            final File dir = this.context.getDir("NativeData", Context.MODE_PRIVATE);
            this.nativeDataFolder = dir.getAbsolutePath();
        }
    }

    @Override
    public boolean setStringSetting(String root, String key, String value) {
        boolean result = false;
        if(this.isInitialized() && !TextUtils.isEmpty(key)) {
            final SharedPreferences.Editor editor = this.getData(root).edit();
            // commit writes synchronously and reports whether the write succeeded, which becomes
            // the result.
            result = editor.putString(key, value).commit();
        }
        return result;
    }

    @Override
    public boolean setIntegerSetting(String root, String key, int value){
        boolean result = false;
        if( this.isInitialized() && !TextUtils.isEmpty(key)) {
            final SharedPreferences.Editor editor = this.getData(root).edit();
            result = editor.putInt(key, value).commit();
        }
        return result;
    }

    @Override
    public String getStringSetting(String root, String key, String defaultValue) {
        if( !this.isInitialized() ){
            // Without a context the caller's default is discarded and null is returned.
            defaultValue = null;
        }else if( !TextUtils.isEmpty(key) ){
            final SharedPreferences pref = this.getData(root);
            defaultValue = pref.getString(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public int getIntegerSetting(String root, String key, int defaultValue) {
        if( !this.isInitialized() ){
            // Same rules as the string getter: 0 without a context, the given default for an empty
            // key.
            defaultValue = 0;
        }else if( !TextUtils.isEmpty(key) ){
            final SharedPreferences pref = this.getData(root);
            defaultValue = pref.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public boolean removeSetting(String root, String key) {
        boolean result = false;
        if( this.isInitialized() && !TextUtils.isEmpty(key)){
            final SharedPreferences.Editor editor = this.getData(root).edit();
            result = editor.remove(key).commit();
        }
        return result;
    }

    @Override
    public String getWorkingFolder() {
        return nativeDataFolder;
    }

    @Override
    public String getUDID() {
        // Reads the ANDROID_ID secure setting; a null or rejected value is returned as an empty
        // string, never null.
        String id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            if (id.equals("9774d56d682e549c") || id.length() < 15) {
                // known shared placeholder id or too short to be a real one
                id = "";
            }
        } else {
            id = "";
        }
        return id;
    }

    @Override
    public String getHardwareDescription() {
        return  Build.MODEL;
    }

    // helpers
    private SharedPreferences getData(String root) {
        // Yields null without a context; the public methods call it only after isInitialized
        // passes.
        return (null == context) ? null : context.getSharedPreferences(root, Context.MODE_PRIVATE);
    }

    private boolean isInitialized() {
        return null!=this.context;
    }
}
