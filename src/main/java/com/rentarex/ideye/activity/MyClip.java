/*
 * Shows one saved clip in detail. onCreate reads the clip id extra and loads the clip record and
 * image bytes into the fields inherited from MyClipBase. It then builds the header, the shared
 * body through setCommonLayout, and the enlarged image. Opening the screen marks the clip read and
 * stores that at once; flag and memo edits stay in clipInfo until updateClip runs when the user
 * leaves by either back path. The delete button opens a confirmation whose OK action deletes the
 * clip and closes the screen only when the deletion succeeds.
 */
package com.rentarex.ideye.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ThumbnailManager;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.clip.ClipManager;
import com.rentarex.ideye.service.ServiceManager;

import plugin.utils.Logger;

public class MyClip extends MyClipBase {
    private static final String TAG = MyClip.class.getSimpleName();

    /**
     * <pre>クリップ ID
     *
     *      [必須]
     *</pre>
     */
    static final String EXTRA_CLIP_ID =
            "clip_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // 0 is the default when the extra is absent; the check below only logs it, and loading
        // goes on with that value.
        long clipId = intent.getLongExtra(EXTRA_CLIP_ID, 0);
        Logger.v(TAG, "clipId=" + clipId);
        if (clipId == 0) {
            // TODO 例外処理どうするか... とりあえずログを出しておく
            Logger.e(TAG, "invalid clip id");
        }

        ClipManager clipManager = new ClipManager(this);
        // Both fields must be set before the share check, setCommonLayout and ThumbnailManager
        // run, since each of them reads clipInfo or clipImage.
        clipInfo = clipManager.getClip(clipId);
        clipImage = clipManager.getImage(clipId);

        //----- 画面の表示準備 START -----//

        setContentView(R.layout.activity_myclip);

        //---------- header START ----------//

        TextView headerTitle = (TextView)findViewById(R.id.header_title_text);
        headerTitle.setText(R.string.myclip);
        final ImageButton leftButton = (ImageButton)findViewById(R.id.left_button);
        leftButton.setImageResource(R.drawable.back_button_stateful);
        // Stores pending flag and memo changes before closing, so edits made on this screen reach
        // storage.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateClip();
                finish();
            }
        });
        // The right button is set up only when ServiceManager reports the clip's collection and
        // image as sharable; otherwise it keeps the visibility given by the layout.
        leftButton.setVisibility(View.VISIBLE);
        // SNS シェアが可能な場合「共有」ボタンを表示
        if (ServiceManager.sharable(clipInfo.getCollectionId(), clipInfo.getImageId())) {
            ImageButton rightButton = (ImageButton)findViewById(R.id.right_button);
            rightButton.setImageResource(R.drawable.share_btn);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSNSShare();
                }
            });
            rightButton.setVisibility(View.VISIBLE);
        }

        //---------- header E N D ----------//

        //----- ボディの表示 START -----//

        setCommonLayout();

        // The bitmap is built for getDstSize, which is 60% of the bg_keep drawable's width.
        Bitmap clipImageBmp = ThumbnailManager.createImage(clipImage, getDstSize());
        ImageView clipImageView = (ImageView)findViewById(R.id.clip_image);
        clipImageView.setImageBitmap(clipImageBmp);
        // The image and the fullscreen button both lead to moveFullscreen, which picks the target
        // screen by whether the clip has a URL.
        clipImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveFullscreen();
            }
        });
        findViewById(R.id.fullscreen_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveFullscreen();
            }
        });

        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onCreateDialog builds the same delete confirmation for any id, so 0 only names
                // it; Activity's managed dialogs create it once and reuse it afterwards.
                showDialog(0, null);
            }
        });

        // read only clears the unread flag in memory, so updateClip follows at once to store it as
        // soon as the screen opens, not just when it is left by a back button.
        read();
        updateClip();

        //----- ボディの表示 E N D -----//

        // メモ [テキスト] のイベントハンドラ設定.
        findViewById(R.id.memo_text_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMemo();
            }
        });

        //----- 画面の表示準備 E N D -----//
    }

    @Override
    protected void onResume() {
        super.onResume();

        // トラッキング送信
        TrackerHelper.trackPageview("MyClipView");
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-right transition pairs with the slide-left that MyClipList uses to open this
        // screen; it also plays when finish follows a deletion.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        // As the header's back button does, pending changes are saved before leaving.
        updateClip();
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Every id gets this dialog; the cancel button has no listener and only dismisses it.
        return new AlertDialog.Builder(this)
            .setMessage(R.string.delete_clip_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On failure the dialog still closes, since its buttons dismiss it, but the
                    // screen stays open with the clip shown.
                    if (deleteClip() == false) {
                        Logger.e(TAG, "failed to delete clip!");
                        return;
                    }
                    // 削除したのでこのアクティビティーを終了.
                    finish();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
}
