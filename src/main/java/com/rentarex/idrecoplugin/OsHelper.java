/*
 * Gives native code access to Android platform services. These are app paths and the device ID at
 * setup, private string settings, a compact Android version code, root checks, rendering text
 * lines to a JPEG, and running dialogs or native callbacks on the main thread. The constructor
 * initialises the native side with blank values because no context exists yet. setContext then
 * passes the real files folder, native library folder, package name and Android ID. It also copies
 * the bundled asset tree into the files folder whenever the package file's modification time
 * differs from the one saved after the last complete copy. The settings methods return false or an
 * empty string when no context is set.
 */
package com.rentarex.idrecoplugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class OsHelper {
  
  private Context m_context = null;
  /**
   * True on API level 14 or later; set once in the constructor.
   */
  private boolean m_iceCreamSandwich = false;

  /**
   * Compact version codes 0 to 10 returned by getAndroidVersion in place of raw API levels,
   * numbered in release order.
   */
  private static final int ANDROID_VERSION_GINGERBREAD = 0;
  private static final int ANDROID_VERSION_GINGERBREAD_MR1 = 1;
  private static final int ANDROID_VERSION_HONEYCOMB = 2;
  private static final int ANDROID_VERSION_HONEYCOMB_MR1 = 3;
  private static final int ANDROID_VERSION_HONEYCOMB_MR2 = 4;
  private static final int ANDROID_VERSION_ICE_CREAM_SANDWICH = 5;
  private static final int ANDROID_VERSION_ICE_CREAM_SANDWICH_MR1 = 6;
  private static final int ANDROID_VERSION_JELLY_BEAN = 7;
  private static final int ANDROID_VERSION_JELLY_BEAN_MR1 = 8;
  private static final int ANDROID_VERSION_JELLY_BEAN_MR2 = 9;
  private static final int ANDROID_VERSION_UPPER_JELLY_BEAN_MR2 = 10;

  
  /**
   * Settings key for the package file's modification time, in milliseconds as decimal text,
   * recorded after the last complete asset copy.
   */
  private static final String INSTALLED_KEY = "InstalledTime";
  /**
   * Every setting of this class lives in one private preferences file with this name.
   */
  private static final String PREFS_NAME = "iDRecoPlugin_Settings";
  
  /**
   * Executes UNIX command.
   */
  public static class ExecShell {

    private final String LOG_TAG = ExecShell.class.getName();

    /**
     * Each constant holds a fixed argument array that is run directly as a process, not through a
     * shell, so no quoting or wildcard expansion takes place.
     */
    public enum SHELL_CMD {
        check_su_binary(new String[] { "/system/xbin/which", "su" });

        String[] command;

        SHELL_CMD(String[] command) {
            this.command = command;
        }
    }

    /**
     * Returns the process's standard output as one entry per line, or null if the process can't be
     * started. A read error ends the list early, keeping the lines read so far. Standard error is
     * not read and the exit code is not checked.
     */
    private ArrayList<String> executeCommand(SHELL_CMD shellCmd) {
        String line;
        ArrayList<String> fullResponse = new ArrayList<String>();
        Process localProcess;
        
        try {
            localProcess = Runtime.getRuntime().exec(shellCmd.command);
        } catch (Exception e) {
            return null;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(
              localProcess.getInputStream()));

        try {
            while ((line = in.readLine()) != null) {
                fullResponse.add(line);
            }
        } catch (Exception e) {
        }
        return fullResponse;
    }
    
  }

  /**
   * Create an instance of the OsHelper class for Android system.
   */
  public OsHelper() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      m_iceCreamSandwich = true;
    }
    
    // No context exists yet at this point, so native code receives blank values here and the real
    // ones in setContext.
    initOsHelperObj();
  }

  public synchronized void setContext(Context context) {
    m_context = context;

    // Repeats native initialisation with real paths and the device ID, then checks whether the
    // assets need copying; context must be non-null.
    nativeInitOsHelperObj(m_context.getFilesDir().getAbsolutePath(), 
                          m_context.getApplicationInfo().nativeLibraryDir, 
                          m_context.getApplicationContext().getPackageName(),
                          Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID));
    updatePluginData();
  }

  public synchronized void initOsHelperObj() {
    if(m_context != null) {
      nativeInitOsHelperObj(m_context.getFilesDir().getAbsolutePath(), 
                            m_context.getApplicationInfo().nativeLibraryDir, 
                            m_context.getApplicationContext().getPackageName(),
                            Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
    else {
      nativeInitOsHelperObj("", "", "", "");
    }
  }
  
  /**
   * Returns true if the Android device is rooted, false otherwise.
   *        
   * @return true if the Android device is rooted, false otherwise.
   */
  public synchronized boolean isDeviceRooted() {
    boolean ret;
    // The checks short-circuit, so the su lookup, which starts a process, runs only when the two
    // file and tag checks both fail.
    ret = (checkRootMethod1() || checkRootMethod2() || checkRootMethod3());
    return ret;
  }
  
  /**
   * commit writes synchronously but its result is not checked, so true only means that a context
   * was set.
   */
  public synchronized boolean saveAppString(String key, String value) {
    boolean ret = false;
    
    if(m_context != null) {
      SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(key, value);
      editor.commit();
      
      ret = true;
    }

    return ret;
  }
  
  public synchronized String getAppString(String key) {
    String ret = "";
    
    if(m_context != null) {
      SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      // A missing key and a missing context both give an empty string, so callers can't tell them
      // apart from a stored empty value.
      ret = settings.getString(key, "");
    }
    
    return ret;
  }
  
  public int getAndroidVersion() {
    int androidVersion = -1;
    // Example: API level 16 maps to 7, any level above 18 maps to 10, and a level below 9 matches
    // no case and stays -1.
    switch(Build.VERSION.SDK_INT) {
      case Build.VERSION_CODES.GINGERBREAD:
        androidVersion = ANDROID_VERSION_GINGERBREAD;
        break;
    
      case Build.VERSION_CODES.GINGERBREAD_MR1:
        androidVersion = ANDROID_VERSION_GINGERBREAD_MR1;
        break;
    
      case Build.VERSION_CODES.HONEYCOMB:
        androidVersion = ANDROID_VERSION_HONEYCOMB;
        break;
    
      case Build.VERSION_CODES.HONEYCOMB_MR1:
        androidVersion = ANDROID_VERSION_HONEYCOMB_MR1;
        break;
    
      case Build.VERSION_CODES.HONEYCOMB_MR2:
        androidVersion = ANDROID_VERSION_HONEYCOMB_MR2;
        break;
    
      case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
        androidVersion = ANDROID_VERSION_ICE_CREAM_SANDWICH;
        break;
        
      case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
        androidVersion = ANDROID_VERSION_ICE_CREAM_SANDWICH_MR1;
        break;
        
      case Build.VERSION_CODES.JELLY_BEAN:
        androidVersion = ANDROID_VERSION_JELLY_BEAN;
        break;
        
      case Build.VERSION_CODES.JELLY_BEAN_MR1:
        androidVersion = ANDROID_VERSION_JELLY_BEAN_MR1;
        break;
        
      case Build.VERSION_CODES.JELLY_BEAN_MR2:
        androidVersion = ANDROID_VERSION_JELLY_BEAN_MR2;
        break;
        
      default:
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
          androidVersion = ANDROID_VERSION_UPPER_JELLY_BEAN_MR2;
        }
    }
    return androidVersion;
  }
  
  /**
   * Draws the first line at text size 24 at y=30, and each later line at size 16 another 30 pixels
   * lower, on a light grey image 400 pixels wide. It then saves the image as JPEG at quality 90.
   * Example: three lines give a height of 20 + 90 = 110, with baselines at 30, 60 and 90. lines
   * must hold at least one entry. A file that can't be opened means nothing is written and no
   * error is reported.
   */
  public void createTimeBombImage(String fileName, String[] lines) {
    
    final int IMG_WIDTH = 400;
    final int IMG_HEIGHT = 20 + 30 * lines.length;
    final int BRAND_NAME_TEXT_SIZE = 24;
    final int TEXT_SIZE = 16;
    
    Bitmap bgimg = Bitmap.createBitmap(IMG_WIDTH, IMG_HEIGHT, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bgimg);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.LTGRAY);
    paint.setStyle(Paint.Style.FILL);
    cv.drawRect(0, 0, IMG_WIDTH, IMG_HEIGHT, paint);

    paint.setTextAlign(Paint.Align.LEFT);
    paint.setColor(Color.BLACK);
    paint.setTextSize(BRAND_NAME_TEXT_SIZE);
    cv.drawText(lines[0], 10, 30, paint);

    paint.setTextSize(TEXT_SIZE);
    
    for(int i = 1; i < lines.length; i++) {
      cv.drawText(lines[i], 10, 30 * (i + 1) , paint);
    }

    FileOutputStream fOut;
    try {
      fOut = new FileOutputStream(new File(fileName));
      bgimg.compress(Bitmap.CompressFormat.JPEG, 90, fOut);

      try {
        fOut.flush();
        fOut.close();
      } catch (IOException e) {
        // Nothing to do.
      }
    } catch (FileNotFoundException e) {
        // Nothing to do.
    }
    
  }

  private native void nativeInitOsHelperObj(String filesDir, 
                                            String libPath, 
                                            String packageName,
                                            String androidID);

  /**
   * Builds the dialog on the main thread: it runs at once when already there, and otherwise is
   * posted, so this returns before the dialog appears.
   */
  public void showMessage(final String titleString, final String messageString) {
    final Runnable showMessageRunnable = new Runnable() {
       @Override
       public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
          builder.setMessage(messageString).setTitle(titleString).setCancelable(true)
                 .setPositiveButton("Ok", null).show();
       }
    };
    if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
       showMessageRunnable.run();
    } 
    else {
       Handler mainHandler = new Handler(Looper.getMainLooper());
       mainHandler.post(showMessageRunnable);
    }
  }
  
  /**
   * The manufacturer is matched ignoring case, but the model prefix is matched case-sensitively.
   */
  public boolean isRunningOnGlass() {
     String manufacturer = Build.MANUFACTURER;
     if("Google".equalsIgnoreCase(manufacturer) && Build.MODEL.startsWith("Glass")) {
        return true;
     }
     return false;
  }
  
  /**
   * Same main-thread rule as showMessage: the native call runs directly on the main thread, or is
   * posted from any other thread and this returns at once.
   */
  private void switchToGUIThread() {
     Handler mainHandler = new Handler(Looper.getMainLooper());
     if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
        nativeSwitchToGUIThread();
     }
     else {
        mainHandler.post(new Runnable() {
           public void run() {
              nativeSwitchToGUIThread();
           }
        });
     }
  }
  
  private native void nativeSwitchToGUIThread();
  
  /**
   * Returns true if the Android device is rooted, false otherwise.
   *        
   * @return true if the Android device is rooted, false otherwise.
   */
  private boolean checkRootMethod1() {
    boolean ret = false;

    // Builds signed with test keys carry this marker in their tags; a null tag string counts as
    // not rooted.
    String buildTags = android.os.Build.TAGS;
    
    if (buildTags != null && buildTags.contains("test-keys")) {
      ret = true;
    }

    return ret;
  }
  
  /**
   * Returns true if the Android device is rooted, false otherwise.
   *        
   * @return true if the Android device is rooted, false otherwise.
   */
  private boolean checkRootMethod2() {
    boolean ret = false;

    try {
      // Checks this one fixed path only; an exception while checking counts as not rooted.
      File file = new File("/system/app/Superuser.apk");
      if (file.exists()) {
        ret = true;
      }
    } catch (Exception e) {
      // Can't tell if the device is rooted.
    }

    return ret;    
  }
  
  /**
   * Returns true if the Android device is rooted, false otherwise.
   *        
   * @return true if the Android device is rooted, false otherwise.
   */
  private boolean checkRootMethod3() {
    boolean ret;
    // True only when which prints a path: a lookup that can't start (null) or finds no su (no
    // lines) is not rooted.
    ArrayList<String> response = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
    ret = response != null && !response.isEmpty();
    return ret;
  }
  
  /**
   * Compares the package file's modification time with the value saved after the last complete
   * copy, so assets are copied on first run and after each update, and skipped otherwise. A saved
   * value that fails to parse becomes 0, which forces a copy.
   */
  private void updatePluginData() {
    PackageManager pm = m_context.getPackageManager();
    ApplicationInfo ai = null;
    
    try {
      ai = pm.getApplicationInfo(m_context.getApplicationContext().getPackageName(), 0);
    } catch (final PackageManager.NameNotFoundException e) {
    }
    String sourceDir = ai.sourceDir;
    long lastModified = new File(sourceDir).lastModified();
    String strLastInstalledTime = getAppString(INSTALLED_KEY);
    long lastInstalledTime = 0;

    if (strLastInstalledTime.length() > 0) {
      try {
        lastInstalledTime = Long.parseLong(strLastInstalledTime);
      } catch (NumberFormatException nfe) {
        // The lastInstalledTime = 0 if can't parse this value.
      }
    }

    // The stored time is written only after a complete copy, so if the copy fails or is cut short
    // it is retried on the next start.
    if (lastModified != lastInstalledTime) { // plugin is update.
      // Create the asset folder and copy the plugin assets into it.
      File folder = new File(m_context.getFilesDir().getAbsolutePath() + "/asset");
      // The asset root must exist first because createFolder uses mkdir, which creates only one
      // level.
      if (!folder.exists()) {
        folder.mkdir();
      }

      // The asset tree under this name is mirrored beneath files/asset, keeping its relative
      // layout.
      if (copyFileOrDir("iD_Plugin")) {
        saveAppString(INSTALLED_KEY, Long.toString(lastModified));
      }
    }
  }
  
  /**
   * An asset path that lists no entries is treated as a file, so an empty asset folder is copied
   * as a file, which fails. Returns false if any listing, folder or file failed.
   */
  private boolean copyFileOrDir(String path) {
    AssetManager assetManager = m_context.getAssets();
    String assets[] = null;
    boolean success = true;
    try {
      assets = assetManager.list(path);
      if (assets.length == 0) {
        success = copyFile(path);
      } else {
        // If a folder can't be made none of its children could be written, so this branch stops at
        // once.
        if(!createFolder(path)) {
          return false;
        }
        for (int i = 0; i < assets.length; ++i) {
          // Using &= keeps copying the remaining entries after a failure while still reporting
          // that failure to the caller.
          success &= copyFileOrDir(path + "/" + assets[i]);
        }
      }
    } catch (IOException ex) {
      success = false;
    }
    return success;
  }

  private boolean createFolder(String path) {
    boolean success = true;
    // Works only if the parent already exists, which the depth-first walk in copyFileOrDir ensures
    // by making each folder before its children.
    String fullpath = m_context.getFilesDir().getAbsolutePath() + "/asset/" + path;
    File folder = new File(fullpath);
    if (!folder.exists()) {
      success = folder.mkdir();
    }
    return success;
  }

  private boolean copyFile(String filename) {
    boolean success = false;
    AssetManager assetManager = m_context.getAssets();

    String newFileName = m_context.getFilesDir().getAbsolutePath() + "/asset/" + filename;

    File file = new File(newFileName);
    if (file.exists()) {
      // Removing any earlier copy first means an updated asset replaces the old one.
      file.delete();
    }

    InputStream in = null;
    OutputStream out = null;
    try {
      in = assetManager.open(filename);
      out = new FileOutputStream(newFileName);

      byte[] buffer = new byte[1024];
      int read;
      // Copies in 1 KB chunks until read returns -1 at the end of the stream.
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      in = null;
      out.flush();
      out.close();
      out = null;
      // Reached only after the whole asset is written and both streams are closed; any exception
      // before this leaves the result false.
      success = true;
    } catch (Exception e) {
      // do nothing
    }

    return success;
  }

}
