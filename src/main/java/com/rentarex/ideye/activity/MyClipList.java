/*
 * Lists all saved clips. Each onResume loads every clip through ClipManager and rebuilds the
 * screen from scratch, choosing an empty-state layout when there are none. For each clip it
 * inflates a row, styles it with the inherited background helpers, fills in the date, service,
 * title, memo, star and thumbnail, and wires two taps. Tapping the row opens MyClip for that clip
 * id; tapping the star flips the favorite flag, stores it at once through the shared ClipManager
 * and redraws the icon. Rebuilding on every resume lets changes made in MyClip, such as read
 * state, memo, flag or deletion, appear when the user returns.
 */
package com.rentarex.ideye.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;
import com.rentarex.ideye.widget.ThumbnailView;

import java.util.List;

/**
 * <div class="ja">
 * 「クリップ一覧」画面。
 * </div>
 *
 * <div class="en">
 * "Clip list" screen.
 * </div>
 */
public class MyClipList extends ListBase {

    /*
     *---------- 各種イベント START ----------
     */

    @Override
    protected void onResume() {
        super.onResume();
        // トラッキング送信
        TrackerHelper.trackPageview("MyClipList");

        //----- クリップ一覧を取得 START -----//

        final ClipManager clipManager = new ClipManager(this);
        // One ClipManager serves this whole pass; it is final so the star listeners can use it for
        // updates long after onResume returns.
        final List<ClipInfo> clips = clipManager.getAllClips();

        //----- クリップ一覧を取得 E N D -----//

        //----- 画面の表示準備 START -----//

        if (clips.size() == 0) {
            // setContentView replaces the previous view tree, so rows from an earlier resume never
            // pile up.
            setContentView(R.layout.activity_myclip_list_no_clip);
        } else {
            setContentView(R.layout.activity_myclip_list);
        }

        //---------- header START ----------//

        setHeader(R.string.mycliplist);

        //---------- header E N D ----------//

        //----- ボディの表示 START -----//

        LinearLayout list = (LinearLayout)findViewById(R.id.list_body_layout);

        // クリップリストを表示
        for (int i = 0; i < clips.size(); i++) {
            // The pattern depends on the list size and the row index; the same value drives the
            // row background, the content padding and the star padding below.
            BackgroundPattern pattern = getBackgroundPattern(clips.size(), i);

            // Final so each row's listeners capture their own clip.
            final ClipInfo clipInfo = clips.get(i);

            // ベースになるフレームを読み込み.
            LinearLayout item = (LinearLayout)getLayoutInflater().inflate(
                    R.layout.myclip_list_item, null);

            // 背景設定.
            setItemBackground(item, pattern);

            // (アイテムの) クリックリスナを設定.
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the clip id travels; MyClip reloads the record and image itself.
                    Intent intent = new Intent(getBaseContext(), MyClip.class);

                    // クリップ ID.
                    intent.putExtra(MyClip.EXTRA_CLIP_ID, clipInfo.getClipId());

                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);    // アニメーション効果

                    // トラッキング送信
                    TrackerHelper.trackEvent("clip", "view_from_list", String.format("%s_%s", clipInfo.getCollectionId(), clipInfo.getImageId()), 0);
                }
            });

            // コンテンツのパッドを調整.
            LinearLayout contentsLayout = (LinearLayout)item.findViewById(R.id.contents_layout);
            setContentsPadding(contentsLayout, pattern);

            // クリップ作成日表示.
            TextView createdText = (TextView)item.findViewById(R.id.created_text);
            createdText.setText(getDateString(clipInfo.getCreated()));

            // サービス名表示.
            TextView serviceNameText = (TextView)item.findViewById(R.id.service_name_text);
            serviceNameText.setText(clipInfo.getServiceName());

            // タイトル表示.
            TextView titleText = (TextView)item.findViewById(R.id.title_text);
            titleText.setText(clipInfo.getTitle());

            // メモ表示。
            TextView memoText = (TextView)item.findViewById(R.id.memo_text);
            memoText.setText(clipInfo.getMemo());

            // お気に入り表示.
            ImageButton starImageButton = (ImageButton)item.findViewById(R.id.star_button);

            // TODO 暫定パディング調整(左右は変更なし).
            {
                // Starts from the button's current padding; a TOP row replaces only the top value
                // and a BOTTOM row only the bottom value.
                int top = starImageButton.getPaddingTop();
                int bottom = starImageButton.getPaddingBottom();
                switch (pattern) {
                case TOP:
                    top = TOP_PADDING;
                    break;
                case BOTTOM:
                    bottom = BOTTOM_PADDING;
                    break;
                // Any other pattern keeps all four padding values as they are.
                default:
                    break;
                }
                int left = starImageButton.getPaddingLeft();
                int right = starImageButton.getPaddingRight();
                starImageButton.setPadding(left, top, right, bottom);
            }

            // 星アイコンクリック時の処理を設定.
            starImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //----- お気に入りを反転させてクリップの更新 START -----//

                    clipInfo.setFlg(!clipInfo.isFlg());
                    // The flag is written right away here, while MyClip stores its flag changes
                    // only when the screen is left; the icon below follows the in-memory flag.
                    if (clipManager.updateClip(clipInfo) == false) {
                        // TODO 更新失敗時の処理
                    }

                    //----- お気に入りを反転させてクリップの更新 E N D -----//

                    updateImageButton((ImageButton)v, clipInfo.isFlg());
                }
            });

            // 初期設定.
            updateImageButton(starImageButton, clipInfo.isFlg());

            // アイテムにデータを埋め込み...
            byte[] data = clipManager.getThumbnail(clipInfo.getClipId());
            // The unread mark reflects the stored state, which MyClip clears when it opens a clip,
            // so the mark is gone on the next resume.
            ThumbnailView imageView = (ThumbnailView)item.findViewById(R.id.thumbnail_image);
            imageView.setThumbnail(data);
            imageView.setUnread(clipInfo.isUnread());
            imageView.removePin();

            // アイテムをリストに追加.
            list.addView(item);
        }

        //----- ボディの表示 E N D -----//

        //----- 画面の表示準備 E N D -----//
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-right transition plays whenever the list closes.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);    // アニメーション効果
    }

    /*
     *---------- 各種イベント E N D ----------
     */

    /*
     *---------- 各種処理 START ----------
     */

    /**
     * [お気に入りボタンの表示を更新する]
     *
     * @param imageButton
     *  (更新対象の) ボタン.
     * @param flg
     *  ON／OFF 設定.
     */
    private void updateImageButton(final ImageButton imageButton, boolean flg) {
        // お気に入りアイコン表示.
        if (flg) {
            // Uses the same two star drawables as MyClipBase, so both screens show the favorite
            // flag the same way.
            imageButton.setImageResource(R.drawable.star_on);
        } else {
            imageButton.setImageResource(R.drawable.star);
        }
    }

    /*
     *---------- 各種処理 E N D ----------
     */

}
