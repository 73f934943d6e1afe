/*
 * Builds the home screen each time it comes to the foreground: up to three recent clips as
 * thumbnails (or a layout without thumbnails when there are none), a header whose right button
 * closes the screen, and menu rows that open the clip list, the service list, help and, when the
 * package name contains "qa", settings. Everything, including the content view, is rebuilt in
 * onResume, so clip changes made on other screens show on return. The display width is read before
 * the menu rows are laid out, because setIcon and setText size their left margins from it.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;
import com.rentarex.ideye.service.ServiceManager;
import com.rentarex.ideye.widget.ThumbnailView;

import java.util.List;

public class MyPage extends Activity {
	/**
	 * Screen width in pixels, set in onResume before setIcon and setText read it; it stays zero
	 * until then.
	 */
	private int displayWidth;

	@Override
	protected void onResume() {
		super.onResume();
		TrackerHelper.trackPageview("MyPage");

		// Clips are fetched afresh on each resume, so thumbnails and unread marks follow changes
		// made elsewhere; the limit of 3 lines up with the three view ids in rids, which are
		// indexed by clip position.
		final ClipManager clipManager = new ClipManager(this);
		final List<ClipInfo> clips = clipManager.getClips(3);
		// An empty list picks the layout without thumbnails; the header and menu lookups below run
		// for both layouts.
		if (clips.size() == 0) {
			setContentView(R.layout.activity_mypage_no_clip);
		} else {
			setContentView(R.layout.activity_mypage);

			final int[] rids = { R.id.thumbnail_image1, R.id.thumbnail_image2,
					R.id.thumbnail_image3 };
			for (int i = 0; i < clips.size(); i++) {
				final ClipInfo clipInfo = clips.get(i);
				// clipId and clipInfo are final locals, so each click listener keeps the clip of
				// its own slot rather than the loop's last one.
				final long clipId = clipInfo.getClipId();
				final byte[] data = clipManager.getThumbnail(clipId);
				ThumbnailView thumbnailView = (ThumbnailView) this
						.findViewById(rids[i]);
				thumbnailView.setThumbnail(data);
				thumbnailView.setUnread(clipInfo.isUnread());
				// Tapping a thumbnail opens that clip by id and logs an event labelled
				// collectionId_imageId; for example, collection "c1" with image "i2" gives
				// "c1_i2".
				thumbnailView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(),
								MyClip.class);
						intent.putExtra("clip_id", clipId);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						TrackerHelper.trackEvent("clip", "view_from_thumb",
								String.format("%s_%s",
										clipInfo.getCollectionId(),
										clipInfo.getImageId()), 0);
					}
				});
				// Each filled slot is made visible; slots with no clip are not touched here.
				thumbnailView.setVisibility(View.VISIBLE);
			}
		}

		TextView headerTitle = (TextView) findViewById(R.id.header_title_text);
		headerTitle.setText(R.string.mypage);

		final ImageButton rightButton = (ImageButton) findViewById(R.id.right_button);
		rightButton.setImageResource(R.drawable.ic_finder_h);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Multiplying each colour channel by 0xCC (about 80%) with nothing added darkens
				// the icon as press feedback before the screen closes.
				rightButton.setColorFilter(new LightingColorFilter(0xFFCCCCCC,
						0));
				finish();
			}
		});
		rightButton.setVisibility(View.VISIBLE);

		findViewById(R.id.menu_myclip).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getBaseContext(),
								MyClipList.class));
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				});

		// The service row gets a click handler only when ServiceManager allows the menu; otherwise
		// GONE removes it from the layout so it takes no space.
		if (ServiceManager.menuAvailable()) {
			findViewById(R.id.menu_service).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getBaseContext(),
									ServiceList.class));
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}
					});
		} else {
			findViewById(R.id.menu_service).setVisibility(View.GONE);
		}
		findViewById(R.id.menu_help).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getBaseContext(), Help.class));
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				});

		// Settings are reachable only when the package name contains "qa"; the same test guards
		// its icon and text layout below.
		if (getPackageName().contains("qa")) {
			findViewById(R.id.menu_settings).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getBaseContext(),
									Settings.class));
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}
					});
		} else {
			findViewById(R.id.menu_settings).setVisibility(View.GONE);
		}

		// The width must be known before the setIcon and setText calls that follow; reading it
		// later would leave their margins at zero on the first resume.
		WindowManager win = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = win.getDefaultDisplay();
		displayWidth = display.getWidth(); 

		setIcon(findViewById(R.id.myclip_icon));
		setText((TextView) findViewById(R.id.myclip_text));
		setIcon(findViewById(R.id.service_icon));
		setText((TextView) findViewById(R.id.service_text));
		setIcon(findViewById(R.id.help_icon));
		setText((TextView) findViewById(R.id.help_text));
		if (getPackageName().contains("qa")) {
			setIcon(findViewById(R.id.settings_icon));
			setText((TextView) findViewById(R.id.settings_text));
		}
	}

	@Override
	public void finish() {
		// Every way of closing this screen, including the header button, plays the push-left
		// animation.
		super.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Gives an icon wrap-content width, full parent height, centred layout gravity and a left
	 * margin of 3.5% of the screen width; on a 1080-pixel-wide display that is (int) 37.8 = 37
	 * pixels.
	 */
	private void setIcon(View v) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) (displayWidth * 0.035);
		params.gravity = Gravity.CENTER;
		v.setLayoutParams(params);
	}

	/**
	 * Like setIcon but with a 10% left margin, so a 1080-pixel display gives 108 pixels, and the
	 * text is centred inside its own bounds through setGravity rather than through layout gravity.
	 */
	private void setText(TextView v) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) (displayWidth * 0.1);
		v.setLayoutParams(params);
		v.setGravity(Gravity.CENTER);
	}
}
