/*
 * Shows a clip image full screen with pinch zoom. onCreate reads the clip id, loads the record and
 * image bytes through ClipManager, and renders the image in a WebView as an HTML page that embeds
 * the bytes as a base64 data URI. The header shows the clip title and a cancel button that closes
 * the screen. Only when the clip has a URL does it add a button that opens that URL in MyClipWeb.
 * The WebViewClient shows a progress bar while a page loads, and the settings enable zoom
 * gestures, fit the page to the screen at start and try to hide the on-screen zoom buttons.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;

import java.lang.reflect.Field;

import plugin.utils.Logger;

/**
 * <div class="ja">
 * クリップ画像拡大表示画面
 * </div>
 *
 * <div class="en">
 * Clip image fullscreen screen.
 * </div>
 */
public class MyClipImage extends Activity {
    private static final String TAG = MyClipImage.class.getSimpleName();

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

    /*
     *---------- 各種イベント START ----------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //----- 画面の表示準備 START -----//

        setContentView(R.layout.activity_myclip_image);

        //----- インテントの取得 START -----//

        Intent intent = getIntent();
        // A missing extra reads as 0 and is only logged; the lookups below still use that value.
        long clipId = intent.getLongExtra(EXTRA_CLIP_ID, 0);
        Logger.v(TAG, "clipId=" + clipId);
        if (clipId == 0) {
            // TODO 例外処理どうするか... とりあえずログを出しておく
            Logger.e(TAG, "invalid clip id");
        }

        //----- インテントの取得 E N D -----//

        //----- クリップ情報の取得 START -----//

        ClipManager clipManager = new ClipManager(this);
        // Final so the header button's listener can read the URL and ids when it is tapped later.
        final ClipInfo clipInfo = clipManager.getClip(clipId);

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
        // ウェブボタン
        if (clipInfo.getUrl() != null) {
            // 非WEBの場合は「ウェブ」ボタンを表示
            ImageButton rightButton = (ImageButton)findViewById(R.id.right_button);
            rightButton.setImageResource(R.drawable.ic_clip_webto_h);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), MyClipWeb.class);
                    // The stored URL becomes the intent data that MyClipWeb opens.
                    intent.setData(Uri.parse(clipInfo.getUrl()));
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    // トラッキング送信
                    TrackerHelper.trackEvent("clip", "view_show_url", String.format("%s_%s", clipInfo.getCollectionId(), clipInfo.getImageId()), 0);
                }
            });
            rightButton.setVisibility(View.VISIBLE);
        }
        //---------- header E N D ----------//

        //----- ボディの表示 START -----//

        byte[] data = clipManager.getImage(clipId);
        // 画像をData Uriとして扱う。imgのsrc属性にバイナリデータを渡すためにBase64に変換。
        String image64 = Base64.encodeToString(data, Base64.DEFAULT);
        // Base64 grows data by 4/3, so a 300,000-byte image becomes at least 400,000 characters
        // inside this page; the viewport meta ties the page width to the device width.
        String html = String.format("<html><head><meta content=\"width=device-width, initial-scale=1.0, min-scale=1.0\" name=\"viewport\" /></head><body><img src=\"data:image/jpg;base64,%s\"></body></html>", image64);
        WebView webView = (WebView)findViewById(R.id.clip_image);
        // The whole page travels as a string, so showing the image needs no network request.
        webView.loadData(html, "text/html", "utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebView 内で読み込む。
                return false;
            }

            // Together with onPageFinished below, this keeps the progress bar visible only while a
            // page is loading.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // プログレスバー表示
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // プログレスバー非表示
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
        // ズーム制御
        WebSettings settings = webView.getSettings();
        // 組み込みズーム機能を有効にする
        // （setSupportZoom（）メソッドにより「ズーム機能のサポート」を行いたい場合、
        //  一般的にsetBuiltInZoomControls（）メソッドを「true」にセットして、
        //  組み込みズームコントロールを有効にしてやる必要が有ります。）
        settings.setBuiltInZoomControls(true);

        // WebViewにおける「ズーム機能のサポート」を有効にする。
        settings.setSupportZoom(true);

        // ズーム操作のコントロールを非表示にする
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses; if
            // that class does not declare mBuiltInZoomControls, the exception is logged and the
            // zoom settings above stay as set.
            Class<?> webSettingsClass = settings.getClass();
            Field field = webSettingsClass.getDeclaredField("mBuiltInZoomControls");
            field.setAccessible(true);
            field.set(settings, false);
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        settings.setLoadWithOverviewMode(true);  // ズームを引いた場合最大まで引きすぎないようにする。
        // 画面サイズまでしかズームしないようにする。
        settings.setUseWideViewPort(true);
        // The argument is a percent, so 1 asks for the smallest starting scale; together with the
        // overview and wide-viewport settings, the page starts zoomed out to fit the screen.
        webView.setInitialScale(1);

        //----- ボディの表示 E N D -----//

        //----- 画面の表示準備 E N D -----//

        // トラッキング送信
        TrackerHelper.trackPageview("MyClipPreview");
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down transition matches the slide-up that MyClipBase.moveFullscreen uses to
        // open this screen.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    /*
     *---------- 各種イベント E N D ----------
     */

}
