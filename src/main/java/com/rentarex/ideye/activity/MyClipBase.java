/*
 * Shared base for clip screens. It holds the loaded clip record and image bytes, fills the common
 * views (date, service name, title, memo, favorite star), and offers actions for subclasses: memo
 * editing, fullscreen navigation, SNS sharing, and saving, updating or deleting through
 * ClipManager. Subclasses must assign clipInfo, and clipImage where used, before calling any
 * method here that reads them. Flag and memo changes made here alter only clipInfo in memory until
 * a subclass calls updateClip or saveClip. Memo edits go through EditMemo and come back in
 * onActivityResult, which writes the text into clipInfo and refreshes the memo view.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ToastAccessor;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;
import com.rentarex.ideye.share.CacheManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import plugin.utils.Logger;

public class MyClipBase extends Activity {
    private static final String TAG = MyClipBase.class.getSimpleName();

    /*
     *---------- 各クラスの変数を保持 START ----------
     */
    /**
     * <pre>クリップ情報
     *</pre>
     */
    protected ClipInfo clipInfo;

    /**
     * クリップ画像データ.
     */
    protected byte[] clipImage;

    /*
     *---------- 各クラスの変数を保持 E N D ----------
     */

    /*
     *---------- 各クラスによらない共通処理 START ----------
     */

    /**
     * [表示設定]
     */
    protected void setCommonLayout() {
        // The block turns the stored creation time, kept in epoch milliseconds, into a Date for
        // the formatter below.
        Date created;
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(clipInfo.getCreated());
            created = calendar.getTime();
        }
        // The pattern prints a four-digit year, then a two-digit month and day, separated by dots.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);

        // クリップ作成日表示
        TextView createdText = (TextView)findViewById(R.id.created_text);
        createdText.setText(sdf.format(created));

        // サービス名表示
        TextView serviceNameText = (TextView)findViewById(R.id.service_name_text);
        serviceNameText.setText(clipInfo.getServiceName());

        // タイトル表示
        TextView titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(clipInfo.getTitle());

        // メモ表示
        updateViewMemo();

        // お気に入り表示
        ImageButton starImageButton = (ImageButton)findViewById(R.id.star_button);
        // A tap flips the flag in clipInfo and redraws the icon; nothing is stored until
        // updateClip runs.
        starImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlg();
                updateViewFlg();
            }
        });
        // Draws the icon once for the loaded state, since the listener redraws it only after a
        // tap.
        updateViewFlg();

        // 編集ボタンのイベントハンドラ設定.
        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editMemo();
            }
        });
       }

    /**
     * [既読にする]
     */
    protected void read() {
        // Changes only the in-memory record; callers store it with updateClip.
        clipInfo.setUnread(false);
    }

    /**
     * [お気に入りの ON／OFF 切り替え]
     */
    protected void toggleFlg() {
        clipInfo.setFlg(!clipInfo.isFlg());
    }

    /**
     * [お気に入りアイコンを更新]
     */
    private void updateViewFlg() {
        ImageButton starImageButton = (ImageButton)findViewById(R.id.star_button);
        if (clipInfo.isFlg()) {
            starImageButton.setImageResource(R.drawable.star_on);
        } else {
            starImageButton.setImageResource(R.drawable.star);
        }
    }

    //----- メモ編集 START -----//

    /**
     * [メモを編集する]
     */
    protected void editMemo() {
        Intent intent = new Intent(this, EditMemo.class);
        // The memo goes out under the "text" key, the same key onActivityResult reads back;
        // request code 0 is not checked on return.
        intent.putExtra("text", clipInfo.getMemo());
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);    // アニメーション効果
    }

    /**
     * Any RESULT_OK result is treated as a memo edit, since EditMemo is the only screen this class
     * starts for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 正常終了の場合.
        if (resultCode == RESULT_OK) {
            // [編集]がタップされ、メモを更新した場合.

            // インテントからテキストを取得.
            String text = data.getStringExtra("text");
            Logger.v(TAG, "text=" + text);

            // メモにテキストセット.
            clipInfo.setMemo(text);

            // 表示するメモを更新
            updateViewMemo();
        }
    }

    /**
     * [表示するメモを更新する]
     */
    private void updateViewMemo() {
        // 表示するメモを更新
        TextView memoText = (TextView)findViewById(R.id.memo_text);
        // Called from setCommonLayout and after each edit, so the view always mirrors clipInfo's
        // memo.
        memoText.setText(clipInfo.getMemo());
    }

    //======================================================================//

    /**
     * [クリップページ拡大表示画面に移動する]
     */
    protected void moveFullscreen() {
        // Both target screens declare EXTRA_CLIP_ID as "clip_id", so either one receives the same
        // id.
        Intent intent = new Intent();

        // クリップ URL 有・無で遷移先を振り分け.
        String url = clipInfo.getUrl();
        if (url == null) {
            // 無しの場合.

            // クリップページ拡大表示（WEB）画面.
            intent.setClass(this, MyClipImageWeb.class);

            // クリップ ID.
            intent.putExtra(MyClipImageWeb.EXTRA_CLIP_ID, clipInfo.getClipId());
        } else {
            // 有りの場合.

            // クリップページ拡大表示（非WEB） 画面.
            intent.setClass(this, MyClipImage.class);

            // クリップ ID.
            intent.putExtra(MyClipImage.EXTRA_CLIP_ID, clipInfo.getClipId());
        }

        // クリップページ拡大表示画面に移動
        startActivity(intent);

        // アニメーション効果指定.
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

        // トラッキング送信
        TrackerHelper.trackEvent("clip", "view_full_image", String.format("%s_%s", clipInfo.getCollectionId(), clipInfo.getImageId()), 0);
    }

    /*
     *---------- 各クラスによらない共通処理 E N D ----------
     */

    /*
     *---------- 各クラスの処理により呼び方が異なるもの START ----------
     */

    /**
     * [クリップを保存する]
     *
     * @return
     *  true..……保存に成功した.
     *  false……保存に失敗した.
     */
    protected boolean saveClip() {
        ClipManager clipManager = new ClipManager(this);
        // Writes the record together with the image bytes, unlike updateClip, which passes only
        // clipInfo.
        return clipManager.saveClip(clipInfo, clipImage);    // クリップを保存
    }

    /**
     * [クリップを更新する]
     *
     * @return
     *  true..……更新に成功した.
     *  false……更新に失敗した.
     */
    protected boolean updateClip() {
        ClipManager clipManager = new ClipManager(this);
        // Each of these helpers builds a fresh ClipManager on this context and returns its boolean
        // unchanged.
        return clipManager.updateClip(clipInfo);
    }

    /**
     * [クリップを削除する]
     *
     * @return
     *  true..……削除に成功した.
     *  false……削除に失敗した.
     */
    protected boolean deleteClip() {
        ClipManager clipManager = new ClipManager(this);
        // Deletion goes by clip id only; clipInfo and clipImage stay in memory afterwards.
        return clipManager.deleteClip(clipInfo.getClipId());
    }

    /**
     * [背景画像の幅からクリップ画像の拡縮先サイズを取得する]
     *
     * @return ........クリップ画像の拡縮先
     */
    protected int getDstSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource fills only the size fields of options and
        // allocates no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.bg_keep, options);
        // Example: a width of 500 gives (int)(500 * 0.6) = 300; the cast truncates, so a width of
        // 333 gives 199, not 200.
        return (int)(options.outWidth * 0.6);
    }

    /**
     * [SNSシェア画面を開始する]
     *
     * <pre>　遷移先の画面へパラメータを埋め込む.
     *</pre>
     */
    protected void startSNSShare() {
        try {
            // The bytes are written to a cache file first, because SNSShare receives a file path
            // rather than the image data.
            File saveFile = CacheManager.save(clipImage);

            // SNSシェア画面.
            Intent intent = new Intent(this, SNSShare.class);

            // コレクションID.
            intent.putExtra("collection_id", clipInfo.getCollectionId());

            // 画像ID.
            intent.putExtra("image_id", clipInfo.getImageId());

            // イメージキャッシュパス.
            intent.putExtra("image_path", saveFile.getAbsolutePath());

            // 投稿メッセージ.
            intent.putExtra("message", clipInfo.getMemo());

            startActivity(intent);
            // When saving throws IOException, no screen starts; the user sees the cache error
            // toast instead.
            overridePendingTransition(R.anim.push_up_in, R.anim.push_down_out);    // アニメーション効果
        } catch (IOException e) {
            Logger.e(TAG, "can't save clipImage");
            ToastAccessor.showText(this, getString(R.string.cach_error));
        }
    }

    /*
     *---------- 各クラスの処理により呼び方が異なるもの E N D ----------
     */
}
