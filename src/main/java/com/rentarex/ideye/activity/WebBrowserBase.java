/*
 * Base activity that shows a page in a WebView taken from the current layout. Subclasses set the
 * content view, then call setHeader, then setCommonLayout, which finds the web view and starts
 * loading; setZoom and captureWebView need that web view to exist first. The enableClip,
 * enableShare and enableController flags are read by the WebViewClient callbacks to toggle the
 * clip, share, navigation and progress views when each page starts and finishes. loadflag is
 * shared between those callbacks and the reload button, which either stops or reloads the page.
 */
package com.rentarex.ideye.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ConnectionManager;
import com.rentarex.ideye.assistance.UserAgentManager;
import com.rentarex.ideye.service.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import plugin.utils.Logger;

public class WebBrowserBase extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = WebBrowserBase.class.getSimpleName();

	protected String title;

	private WebView myWebView;
	/**
	 * True from onPageStarted until onPageFinished.
	 */
	private boolean loadflag = false;
	private boolean enableClip;
	private boolean enableController;
	private boolean enableShare;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks web history first; only when there is no history does the default
		// handling, which finishes the activity, run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView != null && myWebView.canGoBack()) {
			myWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected boolean isNetworkConnected() {
		return ConnectionManager.isNetworkConnected();
	}

	/**
	 * With a null title the header is left for onPageFinished to fill with the page title.
	 */
	protected void setHeader(String title) {

		this.title = title;
		if (title != null)
			setHeaderTitle(title);

		ImageButton btn_back = (ImageButton)findViewById(R.id.left_button);
		btn_back.setImageResource(R.drawable.back_button_stateful);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls finish so that subclass overrides, such as exit transitions, also run.
				WebBrowserBase.this.finish();
			}
		});
		btn_back.setVisibility(View.VISIBLE);
	}

	protected void setCommonLayout(Uri uri, boolean flg) {
		setCommonLayout(uri, flg, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setCommonLayout(Uri uri, boolean flg, String referer) {
		// When true, the layout must contain back_button, forward_button and reload_button,
		// because the callbacks use them without null checks.
		enableController = flg;

		myWebView = (WebView) findViewById(R.id.webView);
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("newtab:")) {
					url = url.substring(7);
					view.loadUrl(url);
					return true;
				}
				// Returning false lets the WebView load every other URL itself.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				loadflag = true;
				if (enableShare)
					findViewById(R.id.right_button).setVisibility(View.GONE);
				ProgressBar progressBar =(ProgressBar)findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);

				// During a load, navigation is disabled and reload shows a close icon, because a
				// tap now stops the load.
				if (enableController) {
					findViewById(R.id.back_button).setEnabled(false);
					findViewById(R.id.forward_button).setEnabled(false);
					((ImageButton)findViewById(R.id.reload_button)).setImageResource(R.drawable.ic_close);
				}

				if (enableClip) {
					View clip_button = findViewById(R.id.clip_button);
					// Clipping is offered only on the first page in history; on that page the
					// button is shown but disabled until loading finishes.
					if (myWebView.canGoBack())
						clip_button.setVisibility(View.GONE);
					else {
						clip_button.setEnabled(false);
						clip_button.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				loadflag = false;
				// Only when no fixed title was given through setHeader.
				if (title == null)
					setHeaderTitle(myWebView.getTitle());
				if (enableController) {
					((ImageButton)findViewById(R.id.reload_button)).setImageResource(R.drawable.ic_reload_f);
					findViewById(R.id.back_button).setEnabled(myWebView.canGoBack());
					findViewById(R.id.forward_button).setEnabled(myWebView.canGoForward());
				}
				if (enableClip) {
					View clip_button = findViewById(R.id.clip_button);
					if (myWebView.canGoBack())
						clip_button.setVisibility(View.GONE);
					else
						clip_button.setEnabled(true);
				}
				ProgressBar progressBar =(ProgressBar)findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);

				if (enableShare)
					findViewById(R.id.right_button).setVisibility(View.VISIBLE);
			}
		});

		WebSettings settings = myWebView.getSettings();

		settings.setJavaScriptEnabled(true);

		String userAgent = settings.getUserAgentString();

		// Adds the app name and version to the WebView's default user agent; whether the build is
		// production is passed along.
		final String newUserAgent = UserAgentManager.appendAppNameAndVersionNameToUserAgent(this, userAgent, ServiceManager.isProduction());
		settings.setUserAgentString(newUserAgent);

		if (referer != null) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			// The Referer goes only with this initial request; later navigations inside the view
			// do not get it.
			extraHeaders.put("Referer", referer);
			myWebView.loadUrl(uri.toString(), extraHeaders);
		} else
			myWebView.loadUrl(uri.toString());
		// Listeners are attached after loading starts; both arrows stay disabled until
		// onPageFinished enables them from the history.
		if (enableController) {
			setWebViewControl();
		}
	}

	/**
	 * Turns on pinch zoom, then sets the private field mBuiltInZoomControls to false by
	 * reflection; where the settings class has no such field, the exception is only logged.
	 */
	protected void setZoom() {
		// WebView setting
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);

		try {
			Field field = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
			field.setAccessible(true);
			field.set(webSettings, false);
		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	protected void removeProgressBar() {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	protected void enableClip(boolean flg) {
		enableClip = flg;
	}

	protected void enableShare(boolean flg) {
		enableShare = flg;
	}

	/**
	 * Draws the whole recorded page content into a bitmap and encodes it as JPEG at quality 90.
	 */
	protected byte[] captureWebView() {
		Bitmap bitmap = captureWebView(myWebView.capturePicture());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		return stream.toByteArray();
	}

	private Bitmap captureWebView(Picture picture) {

		int width = picture.getWidth();
		int height = picture.getHeight();
		boolean draw = true;
		// A zero-sized picture means nothing has been drawn yet, so a blank white bitmap the size
		// of the display is returned.
		if (width == 0 || height == 0) {
			draw = false;
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
		}

		// ARGB_8888 uses 4 bytes per pixel; a 1080x5000 page needs 1080*5000*4 = 21,600,000 bytes
		// before compression.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		if (draw)
			picture.draw(canvas);

		return bitmap;
	}

	@SuppressWarnings("unused")
	private Bitmap captureWebViewScaledDisplay(Picture picture) {

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		float scale = getScale(display, picture);

		Bitmap bitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(scale, scale);

		picture.draw(canvas);

		return Bitmap.createBitmap(bitmap, 0, 0, (int)(picture.getWidth() * scale), (int)(picture.getHeight() * scale));
	}

	/**
	 * Gives a shrink factor that never exceeds 1. For example, a 720x1280 display and a 1440x1000
	 * picture give wScale 0.5 and hScale 1.28, so the scale is 0.5 and the result is 720x500.
	 */
	private float getScale(Display display, Picture picture) {

		float scale = 1;
		Logger.d(TAG, String.format("[picture] width=%d, height=%d", picture.getWidth(), picture.getHeight()));
		if (display.getWidth() < picture.getWidth() || display.getHeight() < picture.getHeight()) {

			float wScale = ((float)display.getWidth()) / picture.getWidth();
			float hScale = ((float)display.getHeight()) / picture.getHeight();
			scale = Math.min(wScale, hScale);
			Logger.d(TAG, "scale=" + scale);
			Logger.d(TAG, String.format("[scaled] width=%d, height=%d", (int)(picture.getWidth() * scale), (int)(picture.getHeight() * scale)));
		}

		return scale;
	}

	private void setHeaderTitle(String title) {

		// The null check lets layouts without a header title view use this class.
		TextView tv = (TextView)findViewById(R.id.header_title_text);
		if (tv != null)
			tv.setText(title);
	}

	/**
	 * Each click handler checks the history again, since the button state is updated only when a
	 * page starts or finishes.
	 */
	private void setWebViewControl() {
		View back_button = findViewById(R.id.back_button);
		back_button.setEnabled(false);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (myWebView.canGoBack())
					myWebView.goBack();
			}
		});
		View forward_button = findViewById(R.id.forward_button);
		forward_button.setEnabled(false);
		forward_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (myWebView.canGoForward())
					myWebView.goForward();
			}
		});
		findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button stops a load in progress, and otherwise reloads the page.
				if (loadflag)
					myWebView.stopLoading();
				else
					myWebView.reload();
			}
		});
	}
}
