/*
 * Walks a first-time user through three full-screen images in a ViewPager, with a PageControl row
 * of dots kept in step with the pager. Swiping updates the dots and shows the exit button only on
 * the last page. Tapping a dot scrolls the pager one page toward it. Exiting clears the
 * first-start flag and, like Splash, opens SimpleWeb if stored location info matches the current
 * location, otherwise IPMain.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.LocationBroker;
import com.rentarex.ideye.assistance.SettingsManager;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.locationinfo.LocationDetailInfo;
import com.rentarex.ideye.locationinfo.LocationInfoManager;
import com.rentarex.ideye.widget.PageControl;

import java.util.ArrayList;
import java.util.List;

public class Tutorial extends Activity implements PageControl.OnTouchPageControlListener {
	/** viewPager */
	private ViewPager viewPager;

	/** pageControl */
	private PageControl pageControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tutorial);
		TrackerHelper.trackPageview("Tutorial");
		
		// 出現させるイメージを、PagerAdapterのクラスへとどんどん追加していきます。
		final TutorialPagerAdapter adapter = new TutorialPagerAdapter(this);
		adapter.add(R.drawable.tutorial_01_img);
		adapter.add(R.drawable.tutorial_02_img);
		adapter.add(R.drawable.tutorial_03_img);

		viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// The dots follow the pager here; the pager follows the dots through
				// onTouchPageControlListener.
				pageControl.updateCurrentPage(position);

				View v = findViewById(R.id.exit_button);
				// With three images, only position 2 shows the exit button.
				v.setVisibility((position == adapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE));
			}
		});

		findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before routing, so Splash sends later launches to IPMain instead of
				// here.
				SettingsManager.setFirstStartSetting(false);
				checkLocationInfo();
			}
		});

		//ページコントロールを生成
		LinearLayout pageControlLayout = (LinearLayout)findViewById(R.id.pagecontrol_layout);
		//ページコントロールに各種パラメータを渡す
		pageControl = new PageControl(this, adapter.getCount(), R.drawable.guide_off, R.drawable.guide_on, 16);
		//ページコントロールに表示
		pageControl.setOnTouchPageControlListener(this);
		pageControlLayout.addView(pageControl);
	}

	@Override
	public void onTouchPageControlListener(int which) {
		int currentPage = pageControl.getCurrentPage();

		if (which < currentPage){

			// アニメーション指定：左へスクロール
			viewPager.arrowScroll(View.FOCUS_LEFT);
		} else if (which > currentPage){
			//アニメーション指定：右へスクロール
			viewPager.arrowScroll(View.FOCUS_RIGHT);
		}
	}

	/**
	 * Backs the pager with a list of drawable IDs. Each page is a new ImageView that the pager
	 * adds to and removes from the container.
	 */
	private class TutorialPagerAdapter extends PagerAdapter{
		/** Context */
		private Context mContext;
		/** Data */
		private List<Integer> mList;
		/**
		 * TutorialPagerAdapterのコンストラクタ
		 */
		TutorialPagerAdapter(Context context){
			mContext = context;
			mList = new ArrayList<Integer>();
		}

		@Override
		public int getCount() {
			return (mList.size());
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are returned as their own views, so an identity check is enough.
			return (view == object);
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Integer resid = mList.get(position);
			ImageView imageView = new ImageView(mContext);
			// An ID of 0 leaves the page blank instead of loading a resource.
			if(0 != resid) {
				imageView.setImageResource(resid);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			//ViewPagerにImageViewを追加
			container.addView(imageView);
			return (imageView);
		}
		/**
		 * リストを追加する
		 *
		 * @param resid リソースID
		 */
		void add(Integer resid){
			mList.add(resid);
		}
	}

	/**
	 * Same location lookup as in Splash but without the first-start test, since this runs as the
	 * tutorial is left.
	 */
	private void checkLocationInfo()
	{
		Location location = LocationBroker.getLocation();
		if(location != null)
		{
			String info = LocationInfoManager.load(this);
			if(info != null)
			{
				LocationInfoManager lim = new LocationInfoManager(info);
				LocationDetailInfo locationInfo = lim.getLaunchInfo(location);
				if(locationInfo != null)
				{
					// 指定ベースURLを開く(WebViewで開く）
					Intent intent = new Intent(this, SimpleWeb.class);
					intent.putExtra(SimpleWeb.EXTRAS_PUBLICATION_ID, locationInfo.getPublicationId());
					intent.putExtra(SimpleWeb.EXTRAS_COLLECTION_ID, locationInfo.getCollectionId());
					intent.setData(Uri.parse(locationInfo.getUrl()));
					startActivity(intent);
					finish();
					return;
				}
			}
		}
		
		// Reuses this activity's own intent, retargeted to IPMain, so any extras it was started
		// with, such as a notification URL from Splash, go along.
		Intent intent = getIntent();
		intent.setClass(this, IPMain.class);
		startActivity(intent);
		finish();
	}
}
