package com.rentarex.ideye.assistance;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Process-wide holder of a Context for network checks; every check reports false until init has
 * run.
 */
public final class ConnectionManager {

  private Context    context;
  static ConnectionManager instance;

  /**
   * Whether an active network is available and connected.
   * 
   * @return true when connected; false otherwise or when not initialized
   */
  public static final boolean isNetworkConnected() {

    if (instance == null || instance.context == null) {

      return false;
    }

    ConnectivityManager cm = (ConnectivityManager)instance.context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    // All three calls must agree: a network must exist, be available and be connected.
    return cm.getActiveNetworkInfo() != null
        && cm.getActiveNetworkInfo().isAvailable()
        && cm.getActiveNetworkInfo().isConnected();
  }
  
  public static final boolean checkNetwork(){
    boolean ret = false;

    // Repeats the null checks that isNetworkConnected already makes, so the result is the same.
    if( instance != null && 
    		instance.context != null &&
    		isNetworkConnected() )
    {
      ret = true;
    }
    
    return ret;
  }

  private ConnectionManager(Context context) {

    this.context = context;
  }
  
  public static final boolean isInitialized(){
    boolean ret = false;
    if( instance != null ){
      ret = true;
    }    
    return ret;
  }
  
  /**
   * Creates the single instance on first call.
   * 
   * @param context context used for system services
   * @return true when the instance exists
   */
  public static final boolean init(Context context){
    boolean ret = false;
    if( instance == null ){
      ConnectionManager.instance = new ConnectionManager(context);
    }
    if( instance != null ){
      ret = true;
    }
    return ret;
  }
  
}
