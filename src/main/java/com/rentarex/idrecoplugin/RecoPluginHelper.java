/*
 * Holds one shared instance, created when the class loads, that builds and owns the OS, camera,
 * motion and location helpers. Construction initialises the native environment first. It then
 * picks CameraManagerExt above API level 15 and CameraManager otherwise. setContext passes the
 * same context to all four helpers, and application pause and resume are forwarded to the camera
 * manager only. Private utilities scan /proc/cpuinfo for a neon entry and download a URL into a
 * file.
 */
package com.rentarex.idrecoplugin;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RecoPluginHelper {

  private Context          m_context = null;
  private OsHelper         m_osHelper = null;
  private CameraManager    m_cameraManager = null;
  private MotionManager    m_motionManager = null;
  private LocationHelper   m_locationHelper = null;

  /**
   * Built eagerly when the class loads, so native setup and helper construction are done before
   * getRecoPluginHelper first returns.
   */
  private static RecoPluginHelper s_recoPluginHelper = new RecoPluginHelper();

  public static RecoPluginHelper getRecoPluginHelper() {
     return s_recoPluginHelper;
  }

  public RecoPluginHelper() {

    // Runs before any helper is built because the OsHelper and MotionManager constructors already
    // call native methods.
    nativeInitEnv();
    
    m_osHelper = new OsHelper();

    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
       m_cameraManager = new CameraManagerExt();
    }
    else {
       m_cameraManager = new CameraManager();
    }

    m_motionManager = new MotionManager();
    m_locationHelper = new LocationHelper();
  }

  public boolean init() {
    return true;
  }
  
  /**
   * Must be called before the helpers are used; OsHelper.setContext also runs any pending asset
   * copy on the calling thread.
   */
  public synchronized void setContext(Context context) {
    m_context = context;

    m_osHelper.setContext(m_context);
    m_cameraManager.setContext(m_context);
    m_motionManager.setContext(m_context);
    m_locationHelper.setContext(m_context);
  }

  public synchronized void onApplicationPause() {
    if(m_cameraManager != null) {
      m_cameraManager.onApplicationPause();
    }
  }

  public synchronized void onApplicationResume() {
    if(m_cameraManager != null) {
      m_cameraManager.onApplicationResume();
    }
  }

  private native void nativeInitEnv();

  /**
   * Stops reading at the first line containing neon in lower case or with a capital N; a file that
   * can't be read gives false.
   */
  private static boolean isNeonSupported() {
     boolean neonSupported = false;
     File cpuInfo = new File("/proc/cpuinfo");
     BufferedReader in = null;
     try {
        in = new BufferedReader(new FileReader(cpuInfo));
        String line;
        while (!neonSupported && (line = in.readLine()) != null) {  
           int pos1 = line.indexOf("neon");
           int pos2 = line.indexOf("Neon"); 
           if( pos1 >= 0 || pos2 >= 0) {
              neonSupported = true;
           }
        }
     }
     catch(IOException ioe) {

     }
     finally {
       try {
         if(in != null) {
            in.close();
         }
       } 
       catch (IOException e) {
       }
     }
     return neonSupported;
  }

  /**
   * Follows redirects, uses 30-second connect and read timeouts, and streams the body in 1 KB
   * chunks. It returns false if the URL, the connection, the response or the output file fails, or
   * if copying throws. An HTTP error status makes getInputStream throw, so it also counts as a
   * failure.
   */
  private boolean downloadFile(String url, String filePath) {
    boolean success = true;
    URL myFileUrl = null;
    try {
      myFileUrl = new URL(url);
    } catch (MalformedURLException e) {
      return false;
    }

    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) myFileUrl.openConnection();
    } catch (IOException e) {
      return false;
    }
    conn.setConnectTimeout(30000);
    conn.setReadTimeout(30000);
    conn.setInstanceFollowRedirects(true);
    InputStream is = null;
    try {
      is = conn.getInputStream();
    } catch (IOException e) {
      return false;
    }

    OutputStream os = null;
    try {
      os = new FileOutputStream(filePath);
    } catch (FileNotFoundException e) {
      conn.disconnect();
      return false;
    }
    try {
      byte[] bytes = new byte[1024];
      int count = 0;
      while ((count = is.read(bytes, 0, bytes.length)) != -1) {
        os.write(bytes, 0, count);
      }
    } catch (Exception e) {
      success = false;
    }
    try {
      os.close();
      is.close();
    } catch (IOException e) {

    }
    conn.disconnect();
    return success;
  }
}
