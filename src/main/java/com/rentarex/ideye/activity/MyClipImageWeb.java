/*
 * Shows a clip image full screen with a web overlay. onCreate loads the clip record and image,
 * draws the bitmap in an ImageView, and loads the clip's action value as a URL into a transparent,
 * JavaScript-enabled WebView stacked above it. The header's right button flips bShowIdMark to show
 * or hide that overlay, logging a tracking event each time it is shown. Links tapped in the
 * overlay never navigate it. Except for links ending in "@@", each link has any "fullscreen:"
 * prefix removed and location data added through LocationBroker, then opens in WebBrowser. webView
 * and clipInfo are fields because toggleIDMarkDisplay uses them after onCreate returns.
 */
package com.rentarex.ideye.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.LocationBroker;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;

import java.lang.reflect.Field;

import plugin.utils.Logger;

/**
 * <div class="ja">
 * 識別画像モバイルWEB表示画面
 * </div>
 *
 * <div class="en">
 * Clip image fullscreen (web) screen.
 * </div>
 */
public class MyClipImageWeb extends Activity {
    private static final String TAG = MyClipImageWeb.class.getSimpleName();

    // 変更可能な状態変数
    private Boolean bShowIdMark;

    /** ズーム機能の有効・無効調整 */
    private static final boolean ENABLE_ZOOM = true;

    /**
     * <div class="ja">
     * <pre>クリップ ID
     *
     *      [必須]
     *</pre>
     * </div>
     *
     * <div class="en">
     * <pre>Clip ID
     *
     *      [Required]
     *</pre>
     * </div>
     */
    static final String EXTRA_CLIP_ID =
            "clip_id";

    /** WebView */
    private WebView webView;

    /** ClipInfo */
    private ClipInfo clipInfo;

    // 初期化
    {
        // The initializer runs before onCreate, so the first tap on the right button turns the
        // flag to true and shows the overlay.
        bShowIdMark = false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //----- 画面の表示準備 START -----//

        setContentView(R.layout.activity_myclip_image_web);

        //----- インテントの取得 START -----//

        Intent intent = getIntent();
        // 0 is the default for a missing extra; this check only logs it.
        long clipId = intent.getLongExtra(EXTRA_CLIP_ID, 0);
        Logger.v(TAG, "clipId=" + clipId);
        if (clipId == 0) {
            // TODO 例外処理どうするか... とりあえずログを出しておく
            Logger.e(TAG, "invalid clip id");
        }

        //----- インテントの取得 E N D -----//

        //----- クリップ情報の取得 START -----//

        ClipManager clipManager = new ClipManager(this);
        // Kept in a field because toggleIDMarkDisplay reads its collection and image ids for
        // tracking.
        clipInfo = clipManager.getClip(clipId);

        //----- クリップ情報の取得 E N D -----//

        //---------- header START ----------//

        TextView headerTitle = (TextView)findViewById(R.id.header_title_text);
        headerTitle.setText(clipInfo.getTitle());
        ImageButton leftButton = (ImageButton)findViewById(R.id.left_button);
        leftButton.setImageResource(R.drawable.cancel_button_stateful);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        leftButton.setVisibility(View.VISIBLE);
        // ID Overlayボタン
        ImageButton rightButton = (ImageButton)findViewById(R.id.right_button);
        rightButton.setImageResource(R.drawable.idmark_button_stateful);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleIDMarkDisplay();
            }
        });
        rightButton.setVisibility(View.VISIBLE);

        //---------- header E N D ----------//

        // クリップ画像を表示
        byte[] clipImage = clipManager.getImage(clipId);
        // The whole byte array is decoded at its own size; no target size is given here.
        Bitmap clipImageBmp = BitmapFactory.decodeByteArray(clipImage, 0, clipImage.length);
        ImageView clipImageView = (ImageView)findViewById(R.id.clip_image);
        clipImageView.setImageBitmap(clipImageBmp);

        String publication_id = clipInfo.getPublicationId();
        final String collection_id = clipInfo.getCollectionId();
        // These locals are captured by the link handler below and passed to LocationBroker with
        // each opened link.
        final String image_id = clipInfo.getImageId();

        webView = (WebView)findViewById(R.id.clip_image_web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 「@@」で終わるリンクは無視
                if( !url.endsWith("@@") ) {
                    // Example: a link written as "fullscreen:" followed by an address loses its
                    // first 11 characters, the length of that prefix, so only the address reaches
                    // LocationBroker.
                    if( url.startsWith("fullscreen:")) {
                        // 先頭の"fullscreen:"を除去
                        url = url.substring(11);
                    }

                    // 位置情報焼き付け
                    url = LocationBroker.appendLocation(url, publication_id, collection_id, image_id);

                    // ブラウザ画面へ遷移
                    Intent browser = new Intent(getBaseContext(), WebBrowser.class);
                    // Each accepted link opens a new WebBrowser screen; returning true afterwards
                    // keeps the overlay on its own page.
                    browser.setData(Uri.parse(url));
                    startActivity(browser);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                }
                // アクションによる画面遷移を抑止する。
                return true;
            }
            // Only delegates to the base class; this screen shows no progress indicator.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        //----- ボディの表示 E N D -----//
        webView.getSettings().setJavaScriptEnabled(true);  // JavaScript有効化

        // ズーム制御
        WebSettings settings = webView.getSettings();

        // ENABLE_ZOOM is a constant true, so this block always runs.
        if (ENABLE_ZOOM) {
            // 組み込みズーム機能を有効にする
            // （setSupportZoom（）メソッドにより「ズーム機能のサポート」を行いたい場合、
            //  一般的にsetBuiltInZoomControls（）メソッドを「true」にセットして、
            //  組み込みズームコントロールを有効にしてやる必要が有ります。）
            settings.setBuiltInZoomControls(true);

            // WebViewにおける「ズーム機能のサポート」を有効にする。
            settings.setSupportZoom(true);

            // ズーム操作のコントロールを非表示にする
            try {
                // A missing field throws, and the exception is caught and logged, leaving the zoom
                // settings above in place.
                Class<?> webSettingsClass = settings.getClass();
                Field field = webSettingsClass.getDeclaredField("mBuiltInZoomControls");
                field.setAccessible(true);
                field.set(settings, false);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
        }


        // Fully transparent, so the clip bitmap underneath shows through the overlay.
        webView.setBackgroundColor(Color.TRANSPARENT);  // 背景透明化
        // The page is loaded even while the overlay is hidden, so toggling it on shows content
        // without waiting for a load.
        webView.loadUrl(clipInfo.getActionVal());

        //----- 画面の表示準備 E N D -----//

        // トラッキング送信
        TrackerHelper.trackPageview("MyClipPreview");
    }

    /************************************************************************************************
     |  Method: toggleIDMarkDisplay
     ***********************************************************************************************/
    private void toggleIDMarkDisplay()
    {
        // The Boolean starts false, so taps alternate show, hide, show, with a tracking event only
        // on each show.
        bShowIdMark = !bShowIdMark;
        if (bShowIdMark) {
            webView.setVisibility(View.VISIBLE);
            // トラッキング送信
            TrackerHelper.trackEvent("clip", "view_show_content", String.format("%s_%s", clipInfo.getCollectionId(), clipInfo.getImageId()), 0);
        } else {
            // Hiding keeps the loaded page, so showing it again needs no reload.
            webView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down transition matches the slide-up that MyClipBase.moveFullscreen uses to
        // open this screen.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

}
