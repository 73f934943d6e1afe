/*
 * Supplies the device's best recent location and appends it as lat/lon query parameters to an
 * image's action URL when that image's service settings allow it. enable must be true before init.
 * init fetches the LocationManager, creates the single instance and builds the finder; without it
 * getLocation returns null and URLs pass through unchanged. getUrlAddLocation and the public
 * appendLocation ask enableLocationService whether the image's LocationInfo, or else its
 * collection's, is available. If it is, the private appendLocation adds the fix that getLocation
 * picks from every provider's last known location.
 */
package com.rentarex.ideye.assistance;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.rentarex.ideye.service.ImageInfo;
import com.rentarex.ideye.service.LocationInfo;
import com.rentarex.ideye.service.ServiceInfo;
import com.rentarex.ideye.service.ServiceManager;

import oblaria.api.content.ContentManager;
import oblaria.api.content.print.Image;

import java.util.List;
import java.util.Locale;

import plugin.utils.Logger;

/**
 * <pre>
 * 基本的なスタンスは下記の通り
 *  ・{@link LocationBroker#enable} で位置情報サービスに対応するか否かを指定
 *  ・{@link LocationBroker#getLocation()} は位置が特定されていない場合もある
 * </pre>
 */
public final class LocationBroker {

    private static final String LOG_TAG = "LocationBroker";

    /**
     * Set only by init when enable is true; getLocation and requestLocationUpdates do nothing
     * while it is null.
     */
    private static LocationManager lm;
    private static LocationBroker instance;
    /**
     * Rebuilt with the given context on every init call, while instance is created only once.
     */
    private static DeepDiveIntoLocationFinder locationFinder;
    private static boolean enable; // 位置情報サービスの対応可否

    /**
     * A non-static inner class, so init creates it through instance.new; it reads the outer static
     * lm directly.
     */
    class DeepDiveIntoLocationFinder {

        /**
         * getLastBestLocation never reads these; getLocation passes MAX_DISTANCE and MAX_TIME, and
         * DEFAULT_RADIUS is not used.
         */
        private static final int DEFAULT_RADIUS = 150;
        static final int         MAX_DISTANCE = 75;
        /**
         * 15 minutes in milliseconds: 1000 * 60 * 15 = 900000.
         */
        static final long        MAX_TIME = 1000 * 60 * 15;

        private Context context;
        private Criteria criteria;
        private LocationListener locationListener;
        private static final String SINGLE_LOCATION_UPDATE_ACTION = "com.rentarex.ideye.assistant.SINGLE_LOCATION_UPDATE_ACTION";
        private PendingIntent singleUpdatePI;

        DeepDiveIntoLocationFinder(Context c) {
            context = c;
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
            // With request code 0 and FLAG_UPDATE_CURRENT, every finder gets the same broadcast
            // PendingIntent for this action.
            singleUpdatePI = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * One-shot receiver: on its first broadcast it unregisters itself, passes any location in
         * the extras to locationListener, and removes the updates tied to singleUpdatePI.
         */
        private BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(singleUpdateReceiver);

                if (locationListener != null) {
                    Location l = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                    if (l != null) {
                        locationListener.onLocationChanged(l);
                    }
                }
                lm.removeUpdates(singleUpdatePI);
            }

        };
        
        /**
         * 各プロバイダの最終既知位置から最適なものを選ぶ
         * @param distance メートル<br>この精度を超える場合は更新を待つ
         * @param time ミリ秒<br>この時刻より新しい位置を優先する
         * @return {@link Location}, null
         */
        Location getLastBestLocation(int distance, long time) {
            // These start values let any fix win at first, because no time is below MIN_VALUE and
            // every accuracy beats MAX_VALUE.
            long biggestTime = Long.MIN_VALUE;

            float biggestAccurate = Float.MAX_VALUE;

            Location bestResult = null;

            List<String> providers = lm.getAllProviders();
            for (String provider: providers) {
                Location l = lm.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }

                float accurate = l.getAccuracy();
                long  fixTime = l.getTime();

                // A fix newer than the cutoff replaces the best one when its accuracy radius is
                // smaller. An older fix is taken only while no newer fix has been found, and only
                // if it is the newest so far. A fix exactly at the cutoff matches neither branch.
                // Example with cutoff T: fixes at T-10 min (20 m) and T+5 min (50 m) yield the T+5
                // fix in either order.
                if (fixTime > time && accurate < biggestAccurate) {
                    biggestAccurate = accurate;
                    biggestTime = fixTime;

                    bestResult = l;
                } else if (fixTime < time && biggestAccurate == Float.MAX_VALUE && fixTime > biggestTime) {

                    biggestTime = fixTime;

                    bestResult = l;
                }
            }

            if (locationListener != null) {
                // When a listener is set and the chosen fix is older than the cutoff, or none was
                // found, or its radius exceeds distance metres, the receiver is registered to wait
                // for a better fix. The current result is still returned at once.
                if (biggestTime < time || biggestAccurate > distance) {
                    IntentFilter intentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
                    context.registerReceiver(singleUpdateReceiver, intentFilter);
                }
            }

            Logger.i(LOG_TAG, "getLastBestLocation: return " + bestResult);

            return bestResult;
        }

        void setChangedLocationListener(LocationListener l) {
            locationListener = l;
        }
    }

    public static final Location getLocation() {

        Logger.i(LOG_TAG, "getLocation()");

        Location location = null;
        // init sets both fields, so the result is null when init was skipped or never called. The
        // time argument is an absolute cutoff, now minus 15 minutes, not a duration.
        if (lm != null && instance != null) {
            // 15 分, 75メータ
            location = locationFinder.getLastBestLocation(DeepDiveIntoLocationFinder.MAX_DISTANCE, System.currentTimeMillis() - DeepDiveIntoLocationFinder.MAX_TIME);
        }
        return location;
    }

    public final static void init(Context context) {

        Logger.i(LOG_TAG, "init(****)");
        if (!enable) {
            Logger.v(LOG_TAG, "init: enable == false return");
            return;
        }

        Logger.v(LOG_TAG, "init: call context.getSystemService");

        // Calling init again refreshes lm and the finder but keeps the existing instance.
        lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if (instance == null) {
            Logger.v(LOG_TAG, "init: instance == null call new LocationBroker");
            instance = new LocationBroker();
        }

        locationFinder = instance.new DeepDiveIntoLocationFinder(context);

        Logger.v(LOG_TAG, "init: return");
    }

    /**
     * 位置情報サービスを利用するかどうかを設定
     */
    public static void enable(boolean flg)
    {
        // Only init reads this flag, so changing it later neither starts nor undoes
        // initialization.
        enable = flg;
    }

    /**
     * 渡された URL に LOCATION 情報を付加して返す
     */
    public static String appendLocation( String actionVal, String publicationId, String collectionId, String imageId ){

        // A null imageId, or an image the content manager cannot find, returns the URL unchanged.
        if( imageId != null ){
            Image image = ContentManager.instance().getImage( publicationId, collectionId, imageId, true );
            if( image != null ){
                //
                // 位置情報を付け加えるか？
                //
                if( enableLocationService(image.getParentId(), image.getId()) ){
                    actionVal = appendLocation(actionVal);
                }
            }
        }

        return actionVal;
    }

    /**
     * 位置情報を付け加えた URL を取得
     *
     * @param image {@link Image}
     * @return String<br> URL
     */
    public static String getUrlAddLocation( final Image image ){

        String actionValue = null;
        // A null image yields null, not an empty string.
        if( image == null ){
            return actionValue;
        }
        
        actionValue = image.getActionValue();

        //
        // 位置情報を付け加えるか？
        //
        if( enableLocationService(image.getParentId(), image.getId()) ){
            actionValue = appendLocation(actionValue);
        }

        return actionValue;
    }

    /**
     * 渡された URL に位置情報を付加する
     */
  private static String appendLocation(String value) {

      String query = value;
      Location location = getLocation();
      // Without a location fix the value is returned as is.
      if (location != null) {

          String paramSign = "";

          // Picks the separator: "?" when there is no query yet, "&" when there is one not already
          // ending in "&", and none otherwise. For example "page?b=1" becomes
          // "page?b=1&lat=1.500000&lon=2.500000", because %f prints six decimals.
          if( value.contains("?") ){
              if(!value.endsWith("&") ){
                paramSign = "&";
              }
          }else{
              paramSign = "?";
          }
      
          // Locale.US, so that %f writes a dot as the decimal separator whatever the device's locale.
          query = String.format( Locale.US, "%s%slat=%f&lon=%f", value, paramSign, location.getLatitude(), location.getLongitude());
      }

      return query;
  }
    
    /**
     * 「コレクションID」「イメージID」から位置情報を付け加えるか否か判定<br>
     * ※ サービス情報を取得している想定
     * 
     * @param cId
     *          「コレクションID」
     * @param iId
     *          「イメージID」
     * @return boolean 処理結果<br>- true: 位置情報を付け加える/ false: 付け加えない
     */
    private static boolean enableLocationService( String cId, String iId ){

        boolean ret = true;

        // サービス情報取得 
        ServiceInfo serviceInfo = ServiceManager.getService(cId);

        // Every path decides by a LocationInfo, so the initial true is always replaced.
        if( serviceInfo == null ){
            // サービス情報なし
            return false;
        }else{

            // Image用のサービス情報取得
            ImageInfo imageInfo = serviceInfo.getImageInfo( iId );

            LocationInfo locInfo;
            // An image entry wins even when its LocationInfo is null, which counts as unavailable;
            // the collection's setting is not consulted then.
            if( imageInfo != null ){
                // Image用のサービス情報が存在する場合
                // それの位置情報フラグを取得
                locInfo = imageInfo.getLocationInfo();
                ret = LocationBroker.availableLocation( locInfo );
            }else{
                // Image用のサービス情報が存在しない場合
                // Coolection情報の値で判定
                locInfo = serviceInfo.getLocationInfo();
                ret = LocationBroker.availableLocation( locInfo );
            }
        }

        return ret;
    }

    /**
     * 問い合わせ対象の「ロケーションフラグ」がONかOFFかを確認
     * 
     * @param info {@link LocationInfo}
     * @return boolean true: 位置情報使用可 / false: 位置情報使用不可
     */
    private static boolean availableLocation( LocationInfo info ){
        return ( info != null && info.available() ) ? true : false;  
    }
  
    /**
     * 任意の間隔において現在位置を探索したいとき用
     * @param criteria
     * @param intent
     */
    public static void requestLocationUpdates(Criteria criteria, PendingIntent intent) {
        // Does nothing until init sets lm. Updates go to the caller's PendingIntent, not to
        // singleUpdateReceiver.
        if (lm != null) {
            final long minTimeMS = 1000 * 60 * 15;     // 更新間隔：15 分
            final float minDistanceM = 75.0f;     // 移動距離：75 メータ
            lm.requestLocationUpdates(minTimeMS, minDistanceM, criteria, intent);  // 取得間隔と移動距離を指定する
        }
    }
}
