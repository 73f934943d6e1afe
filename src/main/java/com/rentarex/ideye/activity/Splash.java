/*
 * Runs the startup chain behind the splash screen and then picks the first real screen. With a
 * network, it initializes the engine and waits in onStateChanged for the Ready state. It then runs
 * Initializer, fetches app info, beacon info on a new thread, and location info, with each step
 * started from the previous one's response callbacks. App info may halt the chain with an update
 * or news dialog, and location info may open SimpleWeb for the current location. Otherwise
 * nextScreen opens Tutorial on a first start, or IPMain.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.rentarex.ideye.R;
import com.rentarex.ideye.appinfo.AppInfo;
import com.rentarex.ideye.assistance.ActivationLogger;
import com.rentarex.ideye.assistance.ConnectionManager;
import com.rentarex.ideye.assistance.DevelopingMessenger;
import com.rentarex.ideye.assistance.InitializationStateListener;
import com.rentarex.ideye.assistance.Initializer;
import com.rentarex.ideye.assistance.LocationBroker;
import com.rentarex.ideye.assistance.SettingsManager;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.beacon.model.BeaconInfoManager;
import com.rentarex.ideye.fragment.NewsDialogFragment;
import com.rentarex.ideye.locationinfo.LocationDetailInfo;
import com.rentarex.ideye.locationinfo.LocationInfoManager;
import com.rentarex.ideye.service.ServiceManager;

import oblaria.api.Engine;
import oblaria.api.EngineListener;
import oblaria.api.EngineProxy;
import oblaria.api.OverlayManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

import plugin.utils.Logger;

public class Splash extends Activity implements EngineListener {
	private static final String LOG_TAG = "Splash";

	/**
	 * Taken from the launching intent and forwarded by nextScreen, so a notification's URL reaches
	 * the next screen.
	 */
	private String notificationUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		TrackerHelper.trackPageview("Initialize");

		// Get the job done behind this splash screen
		if (!ConnectionManager.isInitialized()) {
			ConnectionManager.init(this);
		}

		// With no network the engine is never initialized and the chain never starts; the notice
		// dialog is all that appears.
		if (!ConnectionManager.isNetworkConnected()) {
			NewsDialogFragment newsDialogFragment = 			
					NewsDialogFragment.newInstance(6, null, getString(R.string.no_internet), null);
			newsDialogFragment.show(getFragmentManager(), "news");			
		} else {
			notificationUrl = getIntent().getStringExtra("notification_url");
			initializeEngine();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Engine engine = Engine.instance();
		// An engine left in error is deinitialized, while the listener is dropped in every case.
		if (engine.hasError()) {
			engine.deinitialize();
		}
		engine.unsubscribe(this);
	}

	private void checkAppInfo() {
        // The app info endpoint is the service base URL followed by AppInfo/android/.
        String url = new StringBuilder(ServiceManager.getUrl()).append("AppInfo/android/").toString();
		
		SyncHttpClient httpClient = ServiceManager.getSyncHttpClient();

		httpClient.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e("AppInfo", "failed to check appinfo.");
				// Activation logs are sent whether or not app info arrives, and a failed fetch
				// still moves on to beacons.
				ActivationLogger.sendAllActivatedCollections();
				checkBeaconInfo();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonobject) {
				Logger.d("AppInfo", jsonobject.toString());
				
				ActivationLogger.sendAllActivatedCollections();
				
				// A true result means a dialog took over, so the beacon step is not started here.
				if (!showAlert(jsonobject.toString())) {
					checkBeaconInfo();
				}
			}
		});
	}

	/**
	 * Parses the response as AppInfo and shows at most one dialog, returning true only when it
	 * did; update info is checked before news info. Any exception, including a failed version
	 * lookup, is printed and yields false, so startup continues.
	 */
	private boolean showAlert(String response) {
		try {
			Gson gson = new Gson();
			AppInfo appinfo = gson.fromJson(response, AppInfo.class);

			// アップデート情報
			if (appinfo.updateInfo.valid == 1) 
			{
				//バージョンチェック
				String version = Splash.getVersionName(this); 

				// Any difference between the version strings counts, not only an older install: an
				// installed 1.3 against a server 1.2 also shows the update dialog.
				if (!version.equals(appinfo.updateInfo.version)) 
				{
					// Dialog type 1 is used for forced updates and type 2 for optional ones.
					int type = (appinfo.updateInfo.forceUpdate == 1) ? 1 : 2;
			        NewsDialogFragment.newInstance(
							type, 
							appinfo.updateInfo.title, 
							appinfo.updateInfo.comment, 
                            appinfo.updateInfo.url)         	
							.show(getFragmentManager(), "news");   
			        
					return true;
				}
			} 			
			
			// お知らせ情報
			
			if(appinfo.information.valid == 1)
			{
				String url = appinfo.information.url;
				// News with a link uses dialog type 3; news with a null or empty URL uses type 4
				// and passes no URL.
				if (null != url && (url.isEmpty() == false)) {
					NewsDialogFragment.newInstance(
							3, 
							appinfo.information.title, 
							appinfo.information.comment, 
							url)         	
							.show(getFragmentManager(), "news");   
				}
				else {
					NewsDialogFragment.newInstance(
							4, 
							appinfo.information.title, 
							appinfo.information.comment, 
							null)         	
							.show(getFragmentManager(), "news");   
				}
				return true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void initializeEngine() {
		// Points at the raw resource named license in this package, which initialize receives.
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + 
				"license");

		Engine engine = Engine.instance();
		// Subscribing before reset and initialize means this activity gets every state change that
		// follows.
		engine.subscribe(this);
		engine.reset();
		engine.initialize(new EngineProxy() {
			@Override
			public Context getContext() {
				return getApplicationContext();
			}
		}, uri);

		// Setup ball Icon for Overlay.
		OverlayManager.instance().setIconPath(extract("ball.png"));
	}

	public void openUri(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		startActivity(intent);
		finish();
	}

	@Override
	public void onStateChanged(Engine engine) {
		// Each state is shown through DevelopingMessenger before it is handled.
		DevelopingMessenger.showMessage(this, "Engine", engine.getState().name());

		Engine.State state = engine.getState();
		// Ready continues startup whether or not the engine reports an error; only the message
		// differs.
		if (state == Engine.State.Ready) {
			if (engine.hasError()) {
				DevelopingMessenger.showMessage(this, "Engine", engine.getError().name(), true);
			}
			else {
				DevelopingMessenger.showMessage(this, "Engine", "Engine Ready!", true);
			}

			// The listener is set before doInitialization so the result is not missed; anything
			// but initialized ends the splash.
			Initializer.setListener(new InitializationStateListener() {
				@Override
				public void onInitializationStateChanged(Initializer.EInitResponse response) {
					if (response == Initializer.EInitResponse.initialized) {	
						checkAppInfo();
					}
					else {
						finish();
					}
				}
			});

			Initializer.doInitialization();
		}
		else if (state == Engine.State.Invalid) {
			DevelopingMessenger.showMessage(this, "Engine", "Engine wasn't properly initialized and is in invalid state: " + engine.getError().toString(), true);
			finish();
		}
		else if (state == Engine.State.Initializing) {
			DevelopingMessenger.showMessage(this, "Engine", "Engine initializing... " + engine.getError().toString() + " state = " + state.name(), true);
		}
		else {
			// Any other state is treated like Invalid and closes the splash.
			DevelopingMessenger.showMessage(this, "Engine", "Engine wasn't properly initialized and is in invalid state: error = " + engine.getError().toString() + " state = " + state.name(), true);
			finish();
		}
	}

	private void nextScreen() {
		Intent intent = new Intent();
		if (SettingsManager.isFirstStart()) {
			intent.setClass(this, Tutorial.class);
		}
		else {
			intent.setClass(this, IPMain.class);
		}

		// setFlags replaces any existing flags, then single-top and clear-top are added, so an
		// existing target instance is reused and the activities above it are cleared.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (notificationUrl != null) {
			intent.putExtra("notification_url", notificationUrl);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Copies an asset into the cache directory in 1024-byte chunks and returns the copy's path,
	 * e.g. ball.png becomes cacheDir/ball.png. Errors are printed rather than thrown.
	 */
	private String extract(String assetFilename) {
		AssetManager assetManager = getAssets();
		String filename = "";
		try {
			InputStream is = assetManager.open(assetFilename);
			filename = getCacheDir() + "/" + assetFilename;

			OutputStream os = new FileOutputStream(filename);
			byte[] buffer = new byte[1024];
			int len = 0; 
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}  // write data
			is.close();
			os.flush();
			os.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return filename;
	}

	/**
	 * Throws if this package's info cannot be read; showAlert catches it.
	 */
	private static String getVersionName(Context context) throws PackageManager.NameNotFoundException
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
		return pInfo.versionName; 
	}
	
	private void checkLocationInfo()
	{
		Logger.i(LOG_TAG, "checkLocationInfo ");

		SyncHttpClient httpClient = ServiceManager.getSyncHttpClient();

		httpClient.get(LocationInfoManager.getUrl(), new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e("Location", "can't connect to LocationInfo. ");	
				nextScreen();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonobject) {
				// Parse Json, then execute action
				if(LocationInfoManager.save(getBaseContext(), jsonobject.toString()))
				{
					Location location = LocationBroker.getLocation();
					if(location != null)
					{
						String info = LocationInfoManager.load(getBaseContext());
						if(info != null)
						{
							LocationInfoManager lim = new LocationInfoManager(info);
							LocationDetailInfo locationInfo = lim.getLaunchInfo(location);
							if(locationInfo != null)
							{
								// On a first start the tutorial comes first; Tutorial runs the
								// same location check when it exits.
								if(SettingsManager.isFirstStart() == false)
								{
									// 指定ベースURLを開く(WebViewで開く）
									Intent intent = new Intent(getBaseContext(), SimpleWeb.class);
									intent.putExtra(SimpleWeb.EXTRAS_PUBLICATION_ID, locationInfo.getPublicationId());
									intent.putExtra(SimpleWeb.EXTRAS_COLLECTION_ID, locationInfo.getCollectionId());
									intent.setData(Uri.parse(locationInfo.getUrl()));
									startActivity(intent);
									finish();
									return;
								}
							}
						}
					}
				}
				nextScreen();
			}
		});

	}
	
	public void checkBeaconInfo()
	{
		// The beacon request runs on a new thread, and the location request is made from its
		// callbacks.
		new Thread(new Runnable() {
			public void run() {
				SyncHttpClient httpClient = ServiceManager.getSyncHttpClient();
				httpClient.get(BeaconInfoManager.getUrl(), new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Logger.e("Beacon", "can't connect to BeaconInfo. ");	
						checkLocationInfo();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject jsonobject) {
						// Beacon data is saved and then location info is fetched; a failed request
						// skips saving but still continues.
						BeaconInfoManager.save(getBaseContext(), jsonobject.toString());
						checkLocationInfo();
					}
				});

			}
		}).start();

	}	
}
