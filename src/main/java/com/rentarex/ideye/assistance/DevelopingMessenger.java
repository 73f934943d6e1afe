/*
 * Debug-log helpers. The four-argument overload also shows a toast reading "tag - msg", but only
 * when show is true.
 */
package com.rentarex.ideye.assistance;

import android.app.Activity;

import plugin.utils.Logger;

public class DevelopingMessenger {

  public static void showMessage( Activity activity, String tag, String msg ){

    Logger.d(tag, msg);
  }

  public static void showMessage( Activity activity, String tag, String msg, boolean show ){

    Logger.d(tag, msg);

    if( show ){
      String message = new StringBuilder(tag).append(" - ").append(msg).toString();
      ToastAccessor.showText(activity, message);
    }
  }
}
