/*
 * Receives beacon event broadcasts and posts a notification with the URL or text that the stored
 * beacon JSON assigns to the event's region. Nothing is posted when no JSON has been saved, when
 * the intent's region can't be built, or when the lookup finds no text. onReceive does not check
 * the action, so enter and exit events are handled alike.
 */
package com.rentarex.ideye.beacon.watcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.rentarex.ideye.activity.Splash;
import com.rentarex.ideye.R;
import com.rentarex.ideye.beacon.model.BeaconInfoManager;

import jp.selnerex.android.ble.beacon.BeaconRegion;

import plugin.utils.Logger;

public class WatchBeaconReceiver extends BroadcastReceiver {

    private static final String TAG = "[iDeye] NotificationReceiver";

    public static final String EXTRA_NOTIFICATION_URL = "notification_url";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.d(TAG, "onReceive");
        String json = BeaconInfoManager.load(context);
        if (json != null) {
            // A null region from bad extras is passed on; getText catches the resulting exception
            // and returns null, so no notification is posted.
            BeaconRegion beacon = BeaconWatcher.getBeaconRegion(intent);
            BeaconInfoManager manager = new BeaconInfoManager(json);
            String text = manager.getText(beacon);
            if (text != null) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent i = new Intent(context, Splash.class);
                // Only http and https text is passed to Splash as a URL; other text is only
                // displayed.
                if (text.startsWith("http://") || text.startsWith("https://")) {
                    i.putExtra(EXTRA_NOTIFICATION_URL, text);
                }
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so the latest URL wins.
                PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentIntent(pi);
                builder.setTicker("iDeye");
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setContentTitle("iDeye");
                builder.setContentText(text);
                builder.setLargeIcon(bm);
                builder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND);
                builder.setAutoCancel(true);
                // The same id 0 every time, so a new event replaces the previous notification
                // instead of adding another.
                nm.notify(0, builder.build());
            }
        }
    }

}
