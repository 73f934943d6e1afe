/*
 * Stores and queries the service data delivered as JSON. init (network fetch) and setJson
 * (caller-supplied text) both go through write, which accepts the text only when its "rtn" status
 * matches JPCMSRestClient.STATUS_OK, records the service_menu_available flag in memory, and
 * overwrites a file in the app's files directory. Every method that reads service data reloads and
 * reparses that file on each call, builds ServiceInfo objects with nested SNS, clip, capture
 * finder, location, UUID and per-image settings, and answers list, lookup and permission queries
 * from them. Profile toggling and auto-activation run their work on new background threads.
 * Auto-activation deactivates content through ContentManager.
 */
package com.rentarex.ideye.service;

import android.util.Log;

import com.loopj.android.http.SyncHttpClient;
import com.rentarex.ideye.assistance.IdMediaApplication;

import oblaria.api.content.ContentManager;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Publication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.utils.Logger;

/**
 * <pre>
 * <b>Summary Description</b>
 * サービスマネージャクラス
 * </pre>
 */
public class ServiceManager
{
    private static final String TAG = ServiceManager.class.getSimpleName();

    /**
     * File in localFilePath holding the last accepted service JSON. write replaces it whole, and
     * getServiceList, getService, getGooglePlayUrl and getAutoActivatePublicationInfo reparse it
     * on every call, so nothing is cached between queries.
     */
    private static final String JP_CMS_INFO_FILENAME = "jp_cms_info.json";

    /** サービス提供情報保存ディレクトリ */
    private static String localFilePath = IdMediaApplication.getApplication().getFilesDir().getPath();

    /** サービスメニューの利用可否フラグ */
    private static boolean menuAvailable = false;

    /**
     * サービスマネージャーの初期処理を行う
     * 
     * <pre>
     * 提供サービス情報の取得処理およびローカルファイルへの保存処理を実施する
     * </pre>
     * 
     * @return boolean サービス提供情報取得結果
     * @throws なし
     */
    public static boolean init()
    {
        // Whatever text getServices returns goes through the same status check as setJson. Text
        // that is not JSON, or that carries a different rtn, yields false and leaves the saved
        // file as it was.
        return write( JPCMSRestClient.getServices() );
    }

    /**
     * サービスマネージャーに必要な設定情報をjsonより設定する
     * 
     * @param json
     * @return サービス提供情報取得結果
     * @throws なし
     */
    public static boolean setJson( String json )
    {
        // Same validation and storage as init without contacting the server, so callers holding
        // JSON from elsewhere can install it directly.
        return write( json );
    }

    /**
     * 提供サービス情報をローカルファイルに保存する
     * 
     * @param json 取得した提供サービス情報(JSON)
     * @return boolean 書き込み処理実行結果
     * @throws なし
     */
    private static boolean write( String json )
    {
        try
        {
            JSONObject jsonObj = new JSONObject( json );

            // getInt throws when "rtn" is missing or not numeric; the catch below turns that into
            // false.
            int statusCode = jsonObj.getInt( "rtn" );

            if ( statusCode == JPCMSRestClient.STATUS_OK )
            {
                // Evaluated before saving: if service_menu_available is present but not an int,
                // the exception skips the save. The file and the in-memory flag then stay
                // unchanged.
                menuAvailable = menuAvailable( jsonObj );

                // The raw string is saved rather than a parsed copy, so readers see exactly what
                // was accepted, including keys this class never reads.
                LocalFileManager.saveFile( localFilePath, JP_CMS_INFO_FILENAME, json );
                return true;
            }
        }
        catch ( Exception e )
        {
            // Any failure, including a failed save, lands here. The earlier file, if any, remains
            // the data source for readers.
            Logger.e( TAG, "failed to init. " + e.toString() );
        }

        return false;
    }

    /**
     * JPCMSのプロファイルを取得する
     * 
     * @return プロファイル
     * @throws なし
     */
    public static boolean isProduction()
    {
        return JPCMSRestClient.isProduction();
    }

    /**
     * JPCMSのプロファイルを設定する
     * 
     * @param flg プロファイル判定
     * @throws なし
     */
    public static void setProduction( boolean flg )
    {
        JPCMSRestClient.setProduction( flg );
    }

    /**
     * JPCMSのプロファイルを切り替える
     * 
     * @throws なし
     */
    public static void toggleProfile()
    {
        // Flips between the production and non-production profiles, then refreshes the stored data
        // from the newly selected server.
        JPCMSRestClient.setProduction( !JPCMSRestClient.isProduction() );

        // The refresh runs on its own thread, so this method returns before the new data is saved;
        // readers see the old file until init finishes.
        onConnectivityChanged();
    }

    /**
     * JPCMSのサーバ向きを取得する
     * 
     * @return サーバURL
     * @throws なし
     */
    public static String getUrl()
    {
        return JPCMSRestClient.getUrl();
    }

    /**
     * 提供サービス情報を取得する
     * 
     * @return ArrayList<ServiceInfo> 提供サービス
     * @throws なし
     */
    public static List<ServiceInfo> getServiceList()
    {
        // A null date turns off the expiry filter, so every parsable entry is returned.
        return getServiceList( null );
    }

    /**
     * 提供サービス情報を取得する
     * 
     * @param targetDate 期間判断用日付
     * @return ArrayList<ServiceInfo> 提供サービス
     * @throws なし
     */
    public static List<ServiceInfo> getServiceList( Date targetDate )
    {
        List<ServiceInfo> list = new ArrayList<ServiceInfo>();
        try
        {
            String json = LocalFileManager.loadTextFile( localFilePath, JP_CMS_INFO_FILENAME );
            JSONObject jsonObj = new JSONObject( json );

            // A missing service_info array or a missing or unreadable file throws into the catch,
            // and the method returns an empty list rather than null.
            JSONArray array = jsonObj.getJSONArray( "service_info" );
            for ( int i = 0; i < array.length(); i++ )
            {
                JSONObject serviceJson = array.optJSONObject( i );
                ServiceInfo serviceInfo = getService( serviceJson );

                // Entries whose end datetime lies before targetDate are dropped. Entries with
                // unparsable end dates are kept, because expired treats them as not expired.
                if ( !expired( serviceInfo, targetDate ) )
                {
                    list.add( serviceInfo );
                }
            }
        }
        catch ( Exception e )
        {
            // Entries added before the failing element stay in the list. They are still sorted and
            // returned, so one bad entry truncates the result instead of emptying it.
            Logger.e( TAG, "failed to getServiceList. " + e.toString() );
        }

        // Sorting happens after the try block, so a partial list is ordered as well.
        Collections.sort( list, new Comparator<ServiceInfo>()
            {
                @Override
                public int compare( ServiceInfo lhs, ServiceInfo rhs )
                {
                    Date lhsDate = getDate( lhs.getStartDatetime(), true );
                    Date rhsDate = getDate( rhs.getStartDatetime(), true );

                    // Negating compareTo sorts newest start first. For example, starts on day 5
                    // and day 2 come out as day 5, then day 2. Unparsable starts become epoch 0
                    // through getDate(..., true) and sink to the end instead of throwing.
                    return ( -lhsDate.compareTo( rhsDate ) );
                }
            } );

        return list;
    }

    /**
     * コレクションIDに一致する提供サービス情報を取得する
     * 
     * @param collectionId コレクションID
     * @return ServiceInfo 提供サービス
     * @throws なし
     */
    public static ServiceInfo getService( String collectionId )
    {
        try
        {
            String json = LocalFileManager.loadTextFile( localFilePath, JP_CMS_INFO_FILENAME );
            JSONObject jsonObj = new JSONObject( json );

            // The first entry whose collection_id equals collectionId wins. A null collectionId
            // never matches, so the method returns null.
            JSONArray array = jsonObj.getJSONArray( "service_info" );
            for ( int i = 0; i < array.length(); i++ )
            {
                JSONObject serviceJson = array.optJSONObject( i );
                ServiceInfo service = getService( serviceJson );

                if ( service != null )
                {
                    if ( service.getCollectionId().equals( collectionId ) )
                    {
                        return service;
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // A malformed entry anywhere before the match aborts the whole search, and the method
            // returns null even if a later entry would have matched.
            Logger.e( TAG, String.format( "failed to getService collectionId=%s. %s", collectionId, e.toString() ) );
        }

        return null;
    }

    public static String getGooglePlayUrl(){
        String urlstring = null;
        try
        {
            String json = LocalFileManager.loadTextFile( localFilePath, JP_CMS_INFO_FILENAME );
            JSONObject jsonObj = new JSONObject( json );
            // Only the first element of app_url is read. If the array or its key is missing, the
            // exception is caught and the method returns null.
            JSONObject appUrl = jsonObj.getJSONArray("app_url").optJSONObject(0);
            Log.d("SNSSHARE", appUrl.toString());
            urlstring = appUrl.getString("googleplay_url");
        }
        catch ( Exception e )
        {
            Log.e("SNSSHARE", "failed to getServiceList. " + e.toString() );
        }
        return urlstring;
    }
    
    /**
     * 提供サービス情報設定処理
     * 
     * JSONオブジェクトより提供サービスオブジェクトを生成する。
     * 
     * @param serviceJson サービス提供情報JSONオブジェクト
     * @return ServiceInfo 提供サービスオブジェクト
     * @throws JSONException
     */
    private static ServiceInfo getService( JSONObject serviceJson ) throws JSONException
    {
        // サービス情報設定
        String collectionId = serviceJson.getString( "collection_id" );
        // These getString and getInt calls make each key mandatory. A missing one throws
        // JSONException out of this method, and the caller's catch then handles the whole entry as
        // a failure.
        String publicationId = serviceJson.getString( "publication_id" );
        String name = serviceJson.getString( "service_name" );
        String thumbUrl = serviceJson.getString( "thumb_url" );
        String startDatetime = serviceJson.getString( "service_start_datetime" );
        String endDatetime = serviceJson.getString( "service_end_datetime" );
        int category = serviceJson.getInt( "service_category" );
        String topUrl = serviceJson.getString( "service_top_url" );

        ServiceInfo serviceInfo = new ServiceInfo( collectionId, publicationId, name, thumbUrl, startDatetime, endDatetime, category, topUrl );

        // optString yields an empty string when the key is absent, so these optional values are
        // never null.
        String comment = serviceJson.optString( "short_comment" );
        String location = serviceJson.optString( "service_location" );
        String activationUrl = serviceJson.optString( "service_activation_url" );

        // サービス詳細設定
        ServiceDetail detail = null;
        JSONArray detailArray = serviceJson.optJSONArray( "service_detail" );
        if ( detailArray != null )
        {
            // Each element replaces detail, so only the last element of service_detail survives.
            // An empty or absent array leaves detail null.
            for ( int j = 0; j < detailArray.length(); j++ )
            {
                JSONObject detailJson = detailArray.optJSONObject( j );

                detail = new ServiceDetail();
                // サービス詳細情報設定
                String serviceInfoUrl = detailJson.optString( "service_info_url" );
                String serviceStatusUrl = detailJson.optString( "service_status_url" );
                detail.setOptions( serviceInfoUrl, serviceStatusUrl );
            }
        }

        // SNS情報設定
        SNSInfo snsinfo = getSNSInfo( serviceJson );

        // クリップ情報設定
        ClipInfo clipInfo = getClipInfo( serviceJson );

        // UUID情報設定
        UUIDInfo uuidInfo = null;
        JSONArray uuidInfoArray = serviceJson.optJSONArray( "uuid_info" );
        if ( uuidInfoArray != null )
        {
            // As with service_detail, the last uuid_info element wins and an absent array gives
            // null. optBoolean defaults active to false.
            for ( int j = 0; j < uuidInfoArray.length(); j++ )
            {
                JSONObject uuidInfoJson = uuidInfoArray.optJSONObject( j );

                uuidInfo = new UUIDInfo();
                // uuid情報設定
                String uuid = uuidInfoJson.optString( "uuid" );
                boolean active = uuidInfoJson.optBoolean( "active" );
                uuidInfo.setOptions( uuid, active );
            }
        }

        serviceInfo.setOptions( comment, location, activationUrl, detail, snsinfo, clipInfo, uuidInfo );

        // キャプチャーファインダー情報設定
        CaptureFinderInfo captureFinderInfo = getCaptureFinderInfo( serviceJson );
        // Service-level capture finder and location settings are null when their arrays are
        // absent. The permission checks below test for null before using them.
        serviceInfo.setCaptureFinderInfo( captureFinderInfo );

        // LBS情報設定
        LocationInfo locationInfo = getLocationInfo( serviceJson );
        serviceInfo.setLocationInfo( locationInfo );

        // イメージ情報設定
        List<ImageInfo> imageInfoList = getImageInfoList( serviceJson );
        // Stays null, not empty, when image_info is absent. getImageInfo on ServiceInfo is what
        // the permission checks use to search it.
        serviceInfo.setImageInfoList( imageInfoList );

        return serviceInfo;
    }

    /**
     * イメージIDとシーン情報を基にクリップ可否を取得する
     * 
     * @param collectionId コレクションID
     * @param imageId イメージID
     * @param scene シーン
     * @return boolean クリップ可否判定
     * @throws なし
     */
    public static boolean clipable( String collectionId, String imageId, String scene )
    {
        boolean clipable = false;
        // Each call reloads the file through getService, so the answer follows the most recently
        // saved data.
        ServiceInfo info = getService( collectionId );

        if ( info != null )
        {
            // Only image-level clip settings are consulted. Service-level clip_info is not used as
            // a fallback here, unlike in sharable.
            ImageInfo imageInfo = info.getImageInfo( imageId );
            if ( imageInfo != null )
            {
                ClipInfo clipInfo = imageInfo.getClipInfo();
                if ( clipInfo != null && clipInfo.available() )
                {
                    String scenes = clipInfo.getScenes();
                    // An empty scene string means no scene is allowed, so the result stays false.
                    if ( !scenes.isEmpty() )
                    {
                        // Exact membership in the comma-separated list. For example, scenes
                        // "finder,share" with scene "finder" gives true.
                        clipable = contains( scenes, scene );
                    }
                }
            }
        }

        return clipable;
    }

    /**
     * シーン情報を基にクリップ可否を取得する
     * 
     * @param collectionId コレクションID
     * @param scene シーン
     * @return boolean クリップ可否判定
     * @throws なし
     */
    public static boolean clipable( String collectionId, String scene )
    {
        boolean clipable = false;
        ServiceInfo info = getService( collectionId );

        if ( info != null )
        {
            // Service-level clip settings only; image entries are ignored by this overload.
            ClipInfo clipInfo = info.getClipInfo();
            if ( clipInfo != null && clipInfo.available() )
            {
                String scenes = clipInfo.getScenes();
                if ( !scenes.isEmpty() )
                {
                    clipable = contains( scenes, scene );
                }
            }
        }

        return clipable;
    }

    /**
     * イメージIDを基にSNSシェア可否を取得する
     * 
     * @param collectionId コレクションID
     * @param imageId イメージID
     * @return boolean SNSシェア可否判定
     * @throws なし
     */
    public static boolean sharable( String collectionId, String imageId )
    {
        boolean sharable = false;
        ServiceInfo info = getService( collectionId );

        if ( info != null )
        {
            ImageInfo imageInfo = info.getImageInfo( imageId );
            if ( imageInfo != null )
            {
                // Image-level SNS settings take priority when the image has them: their available
                // flag is the answer, and the service-level flag is ignored.
                SNSInfo snsInfo = imageInfo.getSNSInfo();
                if ( snsInfo != null )
                {
                    return snsInfo.available();
                }
            }

            // Reached when the image id is unknown or the image has no sns_info. The service-level
            // flag then decides, and the answer is false when that is absent too.
            SNSInfo snsInfo = info.getSNSInfo();
            if ( snsInfo != null )
            {
                sharable = snsInfo.available();
            }
        }

        return sharable;
    }

    /**
     * イメージIDと種別を基にSNSシェア可否を取得する
     * 
     * @param collectionId コレクションID
     * @param imageId イメージID
     * @param kind 種別
     * @return boolean SNSシェア可否判定
     * @throws なし
     */
    public static boolean sharable( String collectionId, String imageId, String kind )
    {
        boolean sharable = false;
        ServiceInfo info = getService( collectionId );

        if ( info != null )
        {
            ImageInfo imageInfo = info.getImageInfo( imageId );
            if ( imageInfo != null )
            {
                SNSInfo snsInfo = imageInfo.getSNSInfo();
                if ( snsInfo != null )
                {
                    // Image-level settings decide first. available=false ends the check at once,
                    // whatever the service says.
                    sharable = snsInfo.available();

                    if ( !sharable )
                    {
                        return false;
                    }

                    String kinds = snsInfo.getKinds();
                    // With an empty kind list at image level, control falls through to the
                    // service-level check while sharable is already true. If the service then
                    // lacks SNS info, is unavailable, or has no kinds, the method still returns
                    // true.
                    if ( !kinds.isEmpty() )
                    {
                        // Image-level kinds are final when present. For example, kinds "line,mail"
                        // with kind "mail" gives true, and with kind "sms" gives false, without
                        // consulting the service.
                        sharable = contains( kinds, kind );

                        return sharable;
                    }
                }
            }

            // Service-level kinds apply only when the image had no SNS settings, or when it was
            // available with an empty kind list.
            SNSInfo snsInfo = info.getSNSInfo();
            if ( snsInfo != null && snsInfo.available() )
            {
                String kinds = snsInfo.getKinds();
                if ( !kinds.isEmpty() )
                {
                    sharable = contains( kinds, kind );
                }
            }
        }

        return sharable;
    }

    private static boolean contains( String string, String target )
    {
        if ( string == null )
        {
            return false;
        }

        // Split on bare commas with no trimming, so "a, b" holds " b" and will not match "b".
        String[] list = string.split( "," );

        // List.contains uses equals, so matching is exact and case-sensitive. A null target
        // matches nothing.
        return Arrays.asList( list ).contains( target );
    }

    /**
     * イメージIDを基にCaptureFinder可否を取得する
     * 
     * @param collectionId コレクションID
     * @param imageId イメージID
     * @return boolean CaptureFinder可否判定
     * @throws なし
     */
    public static boolean capturable( String collectionId, String imageId )
    {
        boolean capturable = false;
        // The finder scene is checked first: when clipping there is allowed, capture finder is
        // reported unavailable regardless of its own flag.
        boolean clipable = clipable( collectionId, imageId, ClipInfo.SCENE_FINDER );
        if ( !clipable )
        {
            // The service is loaded a second time after clipable's own load. Both reads go to the
            // file, so data saved in between could make them disagree.
            ServiceInfo info = getService( collectionId );

            if ( info != null )
            {
                // Image-level capture finder settings only. An unknown image id, or an image
                // without capture_finder_info, gives false.
                ImageInfo imageInfo = info.getImageInfo( imageId );
                if ( imageInfo != null )
                {
                    CaptureFinderInfo captureFinderInfo = imageInfo.getCaptureFinderInfo();
                    if ( captureFinderInfo != null )
                    {
                        capturable = captureFinderInfo.available();
                    }
                }
            }
        }

        return capturable;
    }

    /**
     * CaptureFinder可否を取得する
     * 
     * @param collectionId コレクションID
     * @return boolean CaptureFinder可否判定
     * @throws なし
     */
    public static boolean capturable( String collectionId )
    {
        boolean capturable = false;
        // Same rule as the image overload, at service level: clipping allowed in the finder scene
        // forces false.
        boolean clipable = clipable( collectionId, ClipInfo.SCENE_FINDER );
        if ( !clipable )
        {
            ServiceInfo info = getService( collectionId );

            if ( info != null )
            {
                CaptureFinderInfo captureFinderInfo = info.getCaptureFinderInfo();
                if ( captureFinderInfo != null )
                {
                    capturable = captureFinderInfo.available();
                }
            }
        }

        return capturable;
    }

    /**
     * 日付文字列より日付型に変更する
     * 
     * 解析に失敗した場合、returnNotNullがtrueならnew Date(0)、falseならnullを返す
     * 
     * @param date 日付文字列
     * @param returnNotNull 解析失敗時にnullを返さない場合true
     * @return 日付型
     * @throws なし
     */
    public static Date getDate( String date, boolean returnNotNull )
    {
        Date parsedDate;
        try
        {
            // Delegates to the throwing overload, so this method decides between the two failure
            // results.
            parsedDate = getDate( date );
        }
        catch ( ParseException e )
        {
            Logger.e( TAG, "failed to parse date '" + date + "'" );
            // Callers choose the failure value. The sort comparator asks for epoch 0 so compareTo
            // never sees null, while future and expired ask for null so an unparsable date never
            // counts as past or future.
            parsedDate = ( returnNotNull ) ? new Date( 0 ) : null;
        }
        return parsedDate;
    }

    private static void onConnectivityChanged()
    {
        // A new thread per call, so repeated toggles can run several init calls at once; whichever
        // write finishes last leaves its data in the file.
        new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    init();
                }
            } ).start();
    }

    /**
     * 日付文字列より日付型に変更する
     * 
     * @param date 日付文字列
     * @return 日付型
     * @throws ParseException
     */
    private static Date getDate( String date ) throws ParseException
    {
        // A new instance is built per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat( ServiceInfo.DATE_FORMAT, Locale.JAPAN );
        // The pattern comes from ServiceInfo.DATE_FORMAT. Text that does not fit it throws
        // ParseException, which the public overload handles.
        return sdf.parse( date );

    }

    /**
     * 未来判定
     * 
     * @param serviceInfo
     * @param targetDate
     * @return the boolean
     */
    public static boolean future( ServiceInfo serviceInfo, Date targetDate )
    {
        boolean future = false;

        // With no target date, nothing is in the future.
        if ( targetDate != null )
        {
            Date startDate = getDate( serviceInfo.getStartDatetime(), false );

            // Strictly after: a start equal to targetDate is not future. For example, start 10:00
            // against target 09:59 gives true, and against target 10:00 gives false.
            if ( startDate != null && startDate.after( targetDate ) )
            {
                future = true;
            }
        }

        return future;
    }

    /**
     * 期間切れ判定
     * 
     * @param serviceInfo
     * @param targetDate
     * @return the boolean
     */
    private static boolean expired( ServiceInfo serviceInfo, Date targetDate )
    {
        boolean expired = false;

        if ( targetDate != null )
        {
            Date endDate = getDate( serviceInfo.getEndDatetime(), false );

            // Strictly before: an end equal to targetDate is still current, so getServiceList
            // keeps it. An unparsable end gives null and is never expired.
            if ( endDate != null && endDate.before( targetDate ) )
            {
                expired = true;
            }
        }

        return expired;
    }

    /**
     * メニューサービスの状態を示すフラグを返す
     * 
     * @return the boolean
     */
    public static boolean menuAvailable()
    {
        // Reflects only the last successful write in this process. It starts false and is not
        // restored from the saved file, so it stays false until init or setJson succeeds.
        return menuAvailable;
    }

    /**
     * JSONのservice_menu_availableが1かどうかを判定する
     * 
     * @param jsonObj
     */
    private static boolean menuAvailable( JSONObject jsonObj ) throws JSONException
    {
        boolean menuAvailable = false;

        if ( jsonObj.has( "service_menu_available" ) )
        {
            // Only the exact value 1 enables the menu. For example, 0 or 2 gives false, and a
            // non-numeric value throws back to write.
            menuAvailable = jsonObj.getInt( "service_menu_available" ) == 1;
        }

        return menuAvailable;
    }

    private static SNSInfo getSNSInfo( JSONObject jsonObj )
    {
        SNSInfo snsInfo = null;
        JSONArray snsinfoArray = jsonObj.optJSONArray( "sns_info" );
        if ( snsinfoArray != null )
        {
            // Only the first element of sns_info is read, and later elements are ignored. An
            // absent array or a non-object first element gives null.
            JSONObject snsinfoJson = snsinfoArray.optJSONObject( 0 );
            if ( snsinfoJson != null )
            {
                snsInfo = new SNSInfo();
                // SNS情報設定
                boolean available = snsinfoJson.optBoolean( "available" );
                // A missing sns_kinds becomes "", which the sharable checks treat as no kind
                // restriction at this level.
                String kinds = snsinfoJson.optString( "sns_kinds" );
                snsInfo.setOptions( available, kinds );
            }
        }

        return snsInfo;
    }

    private static ClipInfo getClipInfo( JSONObject jsonObj )
    {
        ClipInfo clipInfo = null;
        JSONArray clipinfoArray = jsonObj.optJSONArray( "clip_info" );
        if ( clipinfoArray != null )
        {
            // As with SNS, only the first clip_info element counts. A missing clip_scene becomes
            // "", which the clipable checks treat as no scene allowed.
            JSONObject clipinfoJson = clipinfoArray.optJSONObject( 0 );
            if ( clipinfoJson != null )
            {
                clipInfo = new ClipInfo();
                // クリップ情報設定
                boolean available = clipinfoJson.optBoolean( "available" );
                String scenes = clipinfoJson.optString( "clip_scene" );
                clipInfo.setOptions( available, scenes );
            }
        }

        return clipInfo;
    }

    private static CaptureFinderInfo getCaptureFinderInfo( JSONObject jsonObj )
    {
        CaptureFinderInfo captureFinderInfo = null;
        JSONArray infoArray = jsonObj.optJSONArray( "capture_finder_info" );
        if ( infoArray != null )
        {
            // First element only. A missing available flag reads as false.
            JSONObject infoJson = infoArray.optJSONObject( 0 );
            if ( infoJson != null )
            {
                captureFinderInfo = new CaptureFinderInfo();
                // キャプチャーファインダー情報設定
                boolean available = infoJson.optBoolean( "available" );
                captureFinderInfo.setOptions( available );
            }
        }

        return captureFinderInfo;
    }

    private static LocationInfo getLocationInfo( JSONObject jsonObj )
    {
        LocationInfo locationInfo = null;
        JSONArray infoArray = jsonObj.optJSONArray( "lbs_info" );
        if ( infoArray != null )
        {
            // First element of lbs_info only, read the same way as capture_finder_info.
            JSONObject infoJson = infoArray.optJSONObject( 0 );
            if ( infoJson != null )
            {
                locationInfo = new LocationInfo();
                // 位置ゲー情報設定
                boolean available = infoJson.optBoolean( "available" );
                locationInfo.setOptions( available );
            }
        }

        return locationInfo;
    }

    private static List<ImageInfo> getImageInfoList( JSONObject jsonObj ) throws JSONException
    {
        List<ImageInfo> imageInfoList = null;
        JSONArray imageInfoArray = jsonObj.optJSONArray( "image_info" );
        if ( imageInfoArray != null )
        {
            // An empty image_info array yields an empty list, and an absent one yields null, so
            // callers must handle both.
            imageInfoList = new ArrayList<ImageInfo>();

            for ( int j = 0; j < imageInfoArray.length(); j++ )
            {
                JSONObject imageInfoJson = imageInfoArray.optJSONObject( j );

                // イメージID設定
                String imageId = imageInfoJson.getString( "image_id" );
                // image_id is mandatory through getString. One image without it fails the whole
                // service entry in getService.
                ImageInfo imageInfo = new ImageInfo( imageId );

                // SNS情報設定
                SNSInfo snsinfo = getSNSInfo( imageInfoJson );
                // クリップ情報設定
                ClipInfo clipInfo = getClipInfo( imageInfoJson );
                // キャプチャーファインダー情報設定
                CaptureFinderInfo captureFinderInfo = getCaptureFinderInfo( imageInfoJson );
                // 位置ゲー情報設定
                LocationInfo locationInfo = getLocationInfo( imageInfoJson );

                imageInfo.setOptions( snsinfo, clipInfo, captureFinderInfo, locationInfo );

                imageInfoList.add( imageInfo );
            }
        }

        return imageInfoList;
    }

    /**
     * Service情報に記載された自動有効化情報を取得
     * 
     * @return AutoActivatePublicationInfoの配列
     */
    public static List<AutoActivatePublicationInfo> getAutoActivatePublicationInfo()
    {
        List<AutoActivatePublicationInfo> autoActivatePublicationInfoList = null;
        try
        {
            // Returns null both when the file cannot be read and when auto_activate_info is
            // absent. An empty array instead gives an empty list.
            String json = LocalFileManager.loadTextFile( localFilePath, JP_CMS_INFO_FILENAME );
            JSONObject jsonObj = new JSONObject( json );
            autoActivatePublicationInfoList = createAutoActivatePublicationInfoList( jsonObj );
        }
        catch ( Exception e )
        {
            Logger.e( TAG, "failed to getAutoActivateInfo" );
        }

        return autoActivatePublicationInfoList;
    }

    private static List<AutoActivatePublicationInfo> createAutoActivatePublicationInfoList( JSONObject jsonObj )
            throws JSONException
    {
        List<AutoActivatePublicationInfo> autoActivatePublicationInfoList = null;

        // Optional section. Without it the method returns null rather than an empty list.
        JSONArray autoActivateInfo = jsonObj.optJSONArray( "auto_activate_info" );
        if ( autoActivateInfo != null )
        {
            autoActivatePublicationInfoList = new ArrayList<AutoActivatePublicationInfo>();
            for ( int i = 0; i < autoActivateInfo.length(); i++ )
            {
                JSONObject autoActivatePublicationInfo = autoActivateInfo.optJSONObject( i );
                String publicationId = autoActivatePublicationInfo.getString( "publication_id" );
                AutoActivatePublicationInfo autoActivatePublication;

                // actionが含まれている場合はその情報を読み出す
                if ( autoActivatePublicationInfo.has( "action" ) )
                {
                    // A publication-level action excludes collection_info. Even when both are
                    // present, the collection list is not read.
                    String action = autoActivatePublicationInfo.optString( "action" );
                    autoActivatePublication = new AutoActivatePublicationInfo( publicationId, action );
                }
                else
                {
                    // Without a publication-level action, the entry carries per-collection actions
                    // from collection_info instead.
                    autoActivatePublication = new AutoActivatePublicationInfo( publicationId );

                    // collectionIDリストの取得
                    JSONArray collectionInfo = autoActivatePublicationInfo.optJSONArray( "collection_info" );
                    if ( collectionInfo != null )
                    {
                        for ( int j = 0; j < collectionInfo.length(); j++ )
                        {
                            // A non-object element passes null to
                            // createAutoActivateCollectionInfo. The resulting exception ends the
                            // whole list build, and the public caller returns null.
                            AutoActivateCollectionInfo autoActivateCollectionInfo = createAutoActivateCollectionInfo( collectionInfo
                                    .optJSONObject( j ) );
                            autoActivatePublication.addCollection( autoActivateCollectionInfo );
                        }
                    }
                }
                autoActivatePublicationInfoList.add( autoActivatePublication );
            }
        }
        return autoActivatePublicationInfoList;
    }

    private static AutoActivateCollectionInfo createAutoActivateCollectionInfo( JSONObject collectionInfo )
            throws JSONException
    {
        // collection_id is mandatory; action defaults to "" when absent, which
        // activateOrDeleteCollection leaves without effect.
        String id = collectionInfo.getString( "collection_id" );
        String action = collectionInfo.optString( "action" );
        return new AutoActivateCollectionInfo( id, action );
    }

    /**
     * URL情報を取得する
     * 
     * @param api ローカルAPIタイプ
     * @return String URL情報
     * @throws なし
     */
    public static String getUrl( String api )
    {
        // Appends the API name and a trailing slash to the current profile's base URL. For
        // example, base "B" and api "services" give "Bservices/".
        return new StringBuilder( getUrl() ).append( api ).append( "/" ).toString();
    }

    /**
     * HTTPクライアントを生成する
     * 
     * @return SyncHttpClient HTTPクライアント
     * @throws なし
     */
    public static SyncHttpClient getSyncHttpClient()
    {
        SyncHttpClient client = new SyncHttpClient();
        // Sends the device's default locale in Locale.toString form, for example "ja_JP".
        client.addHeader( "Accept-language", Locale.getDefault().toString() );

        return client;
    }

    public static void autoActivateAsync()
    {
        Thread thread = new Thread( new Runnable()
            {

                @Override
                public void run()
                {
                    // Reads the saved file on the worker thread. A null result, from missing data
                    // or a failure, makes the thread finish without acting.
                    List<AutoActivatePublicationInfo> autoActivatePublicationInfoList = getAutoActivatePublicationInfo();
                    if ( autoActivatePublicationInfoList != null )
                    {
                        for ( AutoActivatePublicationInfo autoActivatePublicationInfo : autoActivatePublicationInfoList )
                        {
                            List<AutoActivateCollectionInfo> collections = autoActivatePublicationInfo
                                    .getCollections();
                            // A null collection list applies the publication's own action to its
                            // collections. Otherwise each listed collection is handled with its
                            // own action under this publication id.
                            if ( collections == null )
                            {
                                activateOrDeletePublication( autoActivatePublicationInfo.getAction(),
                                        autoActivatePublicationInfo.getId() );
                            }
                            else
                            {
                                for ( AutoActivateCollectionInfo autoActivateCollectionInfo : collections )
                                {
                                    activateOrDeleteCollection( autoActivateCollectionInfo.getAction(),
                                            autoActivatePublicationInfo.getId(), autoActivateCollectionInfo.getId() );
                                }
                            }
                        }
                    }
                }
            } );
        thread.start();
    }

    private static void activateOrDeletePublication( String action, String publicationID )
    {
        // Fetches the publication through ContentManager and walks every collection it reports.
        Publication publication = ContentManager.instance().getPublication( publicationID, true );

        for ( Collection collection : publication.getCollections() )
        {
            String collectionID = collection.getId();
            long endDate = collection.getEndDate();
            // Only collections whose end time, in epoch milliseconds, is still ahead of now are
            // handled; ended ones are left alone.
            if ( System.currentTimeMillis() < endDate )
            {
                activateOrDeleteCollection( action, publicationID, collectionID );
            }
        }
    }

    private static void activateOrDeleteCollection( String action, String publicationID, String collectionID )
    {
        // "delete" is the only action handled. Any other value, including "", does nothing.
        if ( action.equals( "delete" ) )
        {
            Collection collection = ContentManager.instance().getCollection( publicationID, collectionID, true );

            // Deactivation goes through ContentManager with the collection looked up for this
            // publication and collection id pair.
            ContentManager.instance().deactivate( collection, true );
        }
    }
}
