/*
 * Application subclass that exposes itself through a static accessor, caches the package version
 * name and sets up Parse with local datastore and push. onCreate stores the instance first, then
 * reads the version name, falling back to "?". It then calls addParseSDK, which runs checkManifest
 * before Parse.initialize. checkManifest uses reflection to force Parse's internal
 * ManifestInfo.pushType to GCM. It does so when the com.google.android.gsf package is installed
 * and the C2D permission is declared but not granted to this package. onTerminate clears the
 * instance and sends an exit event before stopping the tracker.
 */
package com.rentarex.ideye.assistance;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rentarex.ideye.activity.Splash;
import com.parse.Parse;
import com.parse.PushService;

import java.lang.reflect.Field;

import plugin.utils.Logger;

public final class IdMediaApplication extends Application {

  /**
   * Null until onCreate runs and again after onTerminate, so callers of getApplication may receive
   * null.
   */
  private static IdMediaApplication   m_applicationInstance = null;
  /**
   * Empty until onCreate; it is set to "?" when the package info lookup fails.
   */
  private static String versionName = "";
  
  public static IdMediaApplication getApplication() {
    return m_applicationInstance;
  }

  public static String getVersionName() { return versionName; }

  @Override
  public void onCreate() {
    super.onCreate();
    m_applicationInstance = this;
    try
    {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = pInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Logger.e("IdMediaApplication", "Can't load version name");
      versionName = "?";
    }

    addParseSDK();
  }

  @Override
  public void onTerminate() {
    m_applicationInstance = null;
    super.onTerminate();
    // The exit event is queued before stop so the tracker is still running when it is recorded.
    TrackerHelper.trackEvent("system", "exit_app", null, 0);
    TrackerHelper.stop();
  }

  private void addParseSDK()
  {
      // Called before initialize, so any push type override is already in place when Parse starts.
      checkManifest();
      Parse.enableLocalDatastore(this);
      // A package name containing "qa" selects the QA credentials; Initializer uses the same test
      // to set ServiceManager's production flag.
      if (getPackageName().contains("qa"))
        Parse.initialize(this, "YOUR_QA_PARSE_APPLICATION_ID", "YOUR_QA_PARSE_CLIENT_KEY");
      else
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
      // Tapping a push notification opens the Splash activity.
      PushService.setDefaultPushCallback(this, Splash.class);
  }

  // Forces Parse to use GCM push when the C2D permission is declared but not granted
  private void checkManifest()
  {
      final String pushType    = "com.parse.PushType";
      final String manifestCls = "com.parse.ManifestInfo";
      final String pushTypeGCM    = "GCM";

      // For a package named p, this is "p.permission.C2D_MESSAGE".
      String pushPermission  = this.getPackageName() + ".permission.C2D_MESSAGE";

      // GCMが使えるならオーケー
      try
      {
        // Without this package GCM is not usable, so Parse's own push type is left alone.
        PackageInfo gsfPi = getPackageManager().getPackageInfo("com.google.android.gsf", 0);
        if( gsfPi == null ){
          Logger.e("PARSE", "gcm is not supported");
          return;
        }
      }
      catch (PackageManager.NameNotFoundException e)
      {
        Logger.e("PARSE", "gcm is not supported");
        return;
      }

      try
      {
          // Throws when no installed manifest defines the permission; then nothing is overridden.
          getPackageManager().getPermissionInfo(pushPermission, PackageManager.GET_PERMISSIONS);
      }
      catch (PackageManager.NameNotFoundException e)
      {
          Logger.e("PARSE", "permission not found c2d");
          return;
      }

      // A granted permission needs no override.
      if( PackageManager.PERMISSION_GRANTED == getPackageManager().checkPermission(pushPermission, this.getPackageName()) )
      {
          return;
      }

      // Reads the GCM constant from PushType and writes it into ManifestInfo's static pushType
      // field; setAccessible is required because that field is not public. Each reflection failure
      // only logs, which keeps Parse's own choice.
      try
      {
          Class<?> cPushType = Class.forName(pushType);

          Object pushTypeGCMConst = cPushType.getField(pushTypeGCM).get(null);

          Class<?> cManifestInfo = Class.forName(manifestCls);
          Field fldPushType = cManifestInfo.getDeclaredField("pushType");
          fldPushType.setAccessible(true);
          fldPushType.set(null, pushTypeGCMConst);
      }
      catch(ClassNotFoundException e)
      {
          Logger.e("PARSE", "reflaction fail ClassNotFoundException");
          return;
      }
      catch(IllegalArgumentException e)
      {
          Logger.e("PARSE", "reflaction fail IllegalArgumentException");
          return;
      }
      catch (IllegalAccessException e)
      {
          Logger.e("PARSE", "reflaction fail IllegalAccessException");
          return;
      }
      catch (NoSuchFieldException e)
      {
          Logger.e("PARSE", "reflaction fail NoSuchFieldException");
      }
  }
}
