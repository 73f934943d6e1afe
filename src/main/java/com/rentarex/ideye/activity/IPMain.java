/*
 * Runs a camera-based image finder: it activates a content collection, runs a local recognizer on
 * that collection's publication, and reacts as images are tracked or lost. A tap runs one remote
 * recognition. A matching collection is then downloaded, activated, and handed to the local
 * recognizer; beacon monitoring starts for it. Location fixes arrive as broadcasts and can show a
 * web overlay when no image is tracked. recognizedImage is the shared state: it is set on tracking
 * start and cleared on tracking lost, and button, overlay and browser handlers all read it. Resume
 * registers the receivers, recognizers and location requests, and pause releases them.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ConnectionManager;
import com.rentarex.ideye.assistance.DevelopingMessenger;
import com.rentarex.ideye.assistance.LocationBroker;
import com.rentarex.ideye.assistance.SettingsManager;
import com.rentarex.ideye.assistance.ToastAccessor;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.assistance.UserAgentManager;
import com.rentarex.ideye.beacon.model.BeaconInfoManager;
import com.rentarex.ideye.beacon.watcher.BeaconMonitoringService;
import com.rentarex.ideye.beacon.watcher.BeaconWatcher;
import com.rentarex.ideye.beacon.watcher.IBeaconMonitoringService;
import com.rentarex.ideye.collage.CollageManager;
import com.rentarex.ideye.fragment.NewsDialogFragment;
import com.rentarex.ideye.locationinfo.LocationDetailInfo;
import com.rentarex.ideye.locationinfo.LocationInfoManager;
import com.rentarex.ideye.service.ClipInfo;
import com.rentarex.ideye.service.ServiceManager;

import oblaria.api.Camera;
import oblaria.api.CameraListener;
import oblaria.api.Engine;
import oblaria.api.Overlay;
import oblaria.api.OverlayManager;
import oblaria.api.OverlayManagerListener;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerResult;
import oblaria.api.TrackingListener;
import oblaria.api.content.ContentManager;
import oblaria.api.content.Operation;
import oblaria.api.content.OperationStateListener;
import oblaria.api.content.Update;
import oblaria.api.content.print.ActionType;
import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.api.video.LocalImageRecognizer;
import oblaria.api.video.RemoteImageRecognizer;

import java.util.List;
import java.util.Locale;

import jp.selnerex.android.ble.beacon.BeaconRegion;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.utils.Logger;

/**
 * Implements TrackingListener so both recognizers report tracking, state changes and remote
 * results to this activity. Recognizer callbacks change views only through runOnUiThread.
 */
@SuppressWarnings("deprecation")
public class IPMain extends Activity implements TrackingListener {
	/**
	 * Set in onCreate; getInstance returns whichever instance last ran onCreate, or null before
	 * any has.
	 */
	private static IPMain ipMain;
	private Recognizer currentRecognizer;
	/**
	 * Visibility the clip button had when the hint was last shown, so hiding the hint can restore
	 * it. It starts at 0, which equals View.VISIBLE.
	 */
	private int clipButtonVisibility;
	/**
	 * True only until the first onResume of this instance, so autoActivateAsync runs once per
	 * instance rather than on every resume.
	 */
	private boolean launched = true;
	/* broadcast receiver for location update */
	private BroadcastReceiver locationChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The fix sits under KEY_LOCATION_CHANGED because the broadcast comes from the
			// PendingIntent given to LocationBroker.requestLocationUpdates.
			Location currentLocation = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);

			// A provider switched on or off is reported with no location.
			if (currentLocation != null) {
				Logger.d("Location", currentLocation.toString());
				// The return value is ignored here; a true result only means the location overlay
				// was posted.
				checkLocationInfo(currentLocation);
			}
		}
	};
	/**
	 * Built once in onCreate and reused both to request updates and to remove them in
	 * cancelLocationUpdates. Removal needs an equal PendingIntent.
	 */
	private PendingIntent locationListenerPendingIntent;
	private Criteria criteria;
	private static final String LOCATION_UPDATE_ACTION = "com.rentarex.ideye.LOCATION_UPDATE_ACTION";
	/**
	 * Image currently tracked, or null. Read by the clip and capture buttons, overlay callbacks,
	 * openUrl and checkLocationInfo, which does nothing while it is non-null.
	 */
	private Image recognizedImage;
	/**
	 * Binder for the beacon service, non-null only between onServiceConnected and
	 * onServiceDisconnected; startBeacon calls it.
	 */
	private IBeaconMonitoringService mService;
	/**
	 * Shown only for non-silent activations; its back key also finishes the activity.
	 */
	private CancelableProgressDialog operationProgressDialog;

	public static IPMain getInstance() {
		return ipMain;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, so the title bar is removed here
		// for production builds only.
		if (ServiceManager.isProduction()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// setup location pending intent to provide deep dive intelligence
		initializeDeepDiveIntoLocation(this);

		// Horizontal style so setOperationProgress can show the image index against the image
		// count. Touches outside do not close it, leaving back as the only way out.
		operationProgressDialog = new CancelableProgressDialog(this);
		operationProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		operationProgressDialog.setCanceledOnTouchOutside(false);

		setContentView(R.layout.activity_ipmain);

		ipMain = this;

		// While the help hint is visible, a tap only hides it; otherwise the tap starts a one-shot
		// remote recognition.
		findViewById(R.id.touch_view).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (visibleHint()) {
						showHint(false);
					} else {
						snapShot();
					}
				}
			}
		);

		findViewById(R.id.mypage_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (visibleHint()) {
						showHint(false);
					} else {
						showMyPage();
					}
				}
			}
		);

		findViewById(R.id.help_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleHint();
				}
			}
		);

		// Reached only while the clip button is visible, which onTrackingStart allows only after
		// setting recognizedImage. The event label is the collection's parent id, the image's
		// collection id and the image id, joined with underscores.
		findViewById(R.id.clip_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (visibleHint()) {
						showHint(false);
					} else {
						TrackerHelper.trackEvent("clip", "finder", String.format("%s_%s_%s",
							Collection.getCollection(recognizedImage.getParentId()).getParentId(),
							recognizedImage.getParentId(),
							recognizedImage.getId()
						), 0);

						IPMain.this.clip(recognizedImage);
					}
				}
			}
		);

		// Unlike the other buttons, this one does not check the hint first. It snapshots the
		// camera for the currently tracked image.
		findViewById(R.id.capture_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TrackerHelper.trackEvent("collage", "finder", String.format("%s_%s_%s",
						Collection.getCollection(recognizedImage.getParentId()).getParentId(),
						recognizedImage.getParentId(),
						recognizedImage.getId()
					), 0);

					IPMain.this.capture(recognizedImage);
				}
			}
		);

		// Handles a collection or notification passed in the launch intent.
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to this existing instance is handled exactly like the launch intent.
		readIntent(intent);
	}

	/**
	 * A publication_id extra triggers a non-silent update and activation, so the progress dialog
	 * and toasts appear. collection_id is passed as found, even when absent. A notification_url
	 * extra opens in the in-app browser. Both extras may act on one intent.
	 */
	private void readIntent(Intent intent) {
		String publicationId = intent.getStringExtra("publication_id");
		if (publicationId != null) {
			String collectionId = intent.getStringExtra("collection_id");
			Collection collection = ContentManager.instance().getCollection(publicationId, collectionId, true);
			if (collection != null) {
				IPMain.this.updateCollection(collection, false);
			}
		}

		String notification_url = intent.getStringExtra("notification_url");
		if (notification_url != null) {
			openUrl(notification_url);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The engine starts on every onStart and stops in onStop, so it runs only while the
		// activity is visible.
		Engine.instance().start();

		// Any package name containing "qa" turns on engine debugging.
		if (getPackageName().contains("qa")) {
			Engine.instance().enableDebug(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The clear-first order guarantees autoActivateAsync is not repeated when the activity
		// resumes again.
		if (launched) {
			launched = false;
			ServiceManager.autoActivateAsync();
		}

		// initialize views
		initializeViews();

		// subscribe OverlayManager for listening actions
		if (!OverlayManager.instance().hasSubscribers()) {
			OverlayManager.instance().subscribe(new OverlayManagerListener() {
				@Override public void onOverlayStateChanged(Overlay.State state,	Overlay.Type type) {
					Logger.d("GOTO", "onOverlayStateChanged : " + state.name() + ", type : " + type.name());
				}

				// Returns null for every control marker it handles itself. For any other link it
				// returns the tracked image's URL with location added by LocationBroker; that URL
				// is built from the image, not from the url argument.
				@Override public String onUrlLoad(Image image, String url) {
					String targetUrl = null;
					Image targetImage;

					Logger.d("GOTO", String.format("Loading %s ... [ %s ]", url, image.toJson()));
					// The tracked image is preferred over the callback's image, so event labels
					// and actions follow what the finder tracks.
					if (IPMain.this.recognizedImage != null) {
						targetImage = IPMain.this.recognizedImage;
					} else {
						Logger.d("GOTO", "onUrlLoad: recognizedImage is NULL!!");
						targetImage = image;
					}
					// substring(11) drops the 11-character "fullscreen:" prefix. For example,
					// "fullscreen:page.html" opens "page.html" in the in-app browser.
					if (url.startsWith("fullscreen:")) {
						openUrl(url.substring(11));
						TrackerHelper.trackEvent("overlay", "overlay_fullbrowser", String.format("%s_%s_%s",
							Collection.getCollection(targetImage.getParentId()).getParentId(),
							targetImage.getParentId(),
							targetImage.getId()
						), 0);
					} else if (url.endsWith("@@CLOSE_OVERLAY@@")) {
						TrackerHelper.trackEvent("overlay", "overlay_close", String.format("%s_%s_%s",
							Collection.getCollection(targetImage.getParentId()).getParentId(),
							targetImage.getParentId(),
							targetImage.getId()
						), 0);
						OverlayManager.instance().close(targetImage);

						// After the overlay closes, a location overlay is tried first. If none is
						// posted, or there is no fix, the finder views are reset.
						Location currentLocation = LocationBroker.getLocation();
						if (currentLocation != null) {
							if (!checkLocationInfo(currentLocation)) {
								initializeViews();
							}
						} else {
							initializeViews();
						}
					} else if (url.endsWith("@@COLLAGE@@")) {
						TrackerHelper.trackEvent("collage", "overlay", String.format("%s_%s_%s",
							Collection.getCollection(targetImage.getParentId()).getParentId(),
							targetImage.getParentId(),
							targetImage.getId()
						), 0);

						// The image's action value serves as the collage URL.
						IPMain.this.collage(targetImage.getActionValue(), targetImage);
					} else if (url.endsWith("@@SAVECLIP@@")) {
						TrackerHelper.trackEvent("clip", "finder_overlay", String.format("%s_%s_%s",
							Collection.getCollection(targetImage.getParentId()).getParentId(),
							targetImage.getParentId(),
							targetImage.getId()
						), 0);

						IPMain.this.clip(targetImage);
					} else if (url.endsWith("@@CAPTURE@@")) {
						TrackerHelper.trackEvent("collage", "finder", String.format("%s_%s_%s",
							Collection.getCollection(targetImage.getParentId()).getParentId(),
							targetImage.getParentId(),
							targetImage.getId()
						), 0);

						IPMain.this.capture(targetImage);
					} else if (url.endsWith("@@MENU@@")) {
						showMyPage();
					} else if (url.endsWith("@@FLASH_ON@@")) {
						Camera.instance().turnLight(true);
					} else if (url.endsWith("@@FLASH_OFF@@")) {
						Camera.instance().turnLight(false);
					} else {
						// Ordinary links stay in the overlay, rewritten with location data.
						targetUrl = LocationBroker.getUrlAddLocation(targetImage);

						TrackerHelper.trackEvent("overlay", "overlay_link", String.format("%s_%s_%s",
							Collection.getCollection(targetImage.getParentId()).getParentId(),
							targetImage.getParentId(),
							targetImage.getId()
						), 0);
					}
					return targetUrl;
				}

				// Chooses the action from the image's action type and value.
				@Override public void onTap(Image image, Intent intent) {
					String url;
					ActionType actionType;
					if (image != null) {
						Logger.d("GOTO", String.format("onTap: [ %s ]", image.toJson()));
						url = image.getActionValue();
						actionType = image.getActionType();
					} else {
						// A null image falls back to the tracked image, which must then be
						// non-null.
						image = IPMain.this.recognizedImage;
						url = image.getActionValue();
						actionType = image.getActionType();
					}

					switch (actionType) {
						case Url:
							TrackerHelper.trackEvent("overlay", "overlay_fullbrowser", String.format("%s_%s_%s",
								Collection.getCollection(image.getParentId()).getParentId(),
								image.getParentId(),
								image.getId()
							), 0);

							openUrl(url);
							break;

						// Call actions rely on the intent supplied by the overlay manager; a null
						// intent does nothing.
						case Call:
							if (intent != null) {
								startActivity(intent);
							}
							break;

						case Video:
							// contains, not endsWith, so "clip.mp4?t=1" also plays. URLs without
							// one of the three extensions are ignored.
							if (url.contains(".mp4") || url.contains(".m4v") || url.contains(".mov")) {
								Intent videoIntent = new Intent(getBaseContext(), VideoPlayer.class);
								videoIntent.setData(Uri.parse(url));
								startActivity(videoIntent);
							}
							break;
							
						// These types leave the finder only when their URL has a page query
						// parameter. For example, "...?page=next.html" opens "next.html" in the
						// browser.
						case ChromaOnce:
						case ChromaLoop:
						case Model3D:
						case VideoEmbedded:
							Uri uri = Uri.parse(url);
							String nextPage = uri.getQueryParameter("page");
							if (nextPage != null) {
								TrackerHelper.trackEvent("overlay", "overlay_link", String.format("%s_%s_%s",
									Collection.getCollection(image.getParentId()).getParentId(),
									image.getParentId(),
									image.getId()
								), 0);
								openUrl(nextPage);
							}
							break;
						    
						default:
							break;
					}
				}
			});
		}
		
		// try updating the collection for non-activated collections
		if (ConnectionManager.isNetworkConnected()) {
			// The last collection the local recognizer started with is fetched and activated
			// silently. This refreshes it without a dialog whenever a network is present.
			String lastPublicationId = SettingsManager.getLastPublicationId();
			String lastCollectionId = SettingsManager.getLastCollectionId();
			if (lastPublicationId != null && lastCollectionId != null) {
				Collection collection = ContentManager.instance().getCollection(lastPublicationId, lastCollectionId, true);
				if (collection != null) {
					updateCollection(collection, true);
				}
			}
		}

		// deep dive into location intelligence
		requestLocationUpdates();

		// The beacon receiver is registered under the same availability check that cancelBeacon
		// uses to unregister it. This keeps the register and unregister calls paired.
		if (BeaconWatcher.isAvailable(this)) {
			registerReceiver(mWatchBeaconReceiver, new IntentFilter("com.rentarex.ideye.beacon.watcher.foreground.enter"));
			checkBeaconInfo();
		}
		
		// One "Finder" pageview is recorded per resume.
		TrackerHelper.trackPageview("Finder");
	}

	@Override protected void onPause() {
		super.onPause();

		// Closed first so no overlay outlives the pause. The recognizers and camera are released
		// next, then location and beacons.
		OverlayManager.instance().close(recognizedImage);

		RemoteImageRecognizer remoteImageRecognizer = RemoteImageRecognizer.instance();
		// Only a started remote recognizer is stopped; snapShot subscribes it again on the next
		// tap.
		if (remoteImageRecognizer != null && remoteImageRecognizer.isStarted()) {
			remoteImageRecognizer.stop();
			remoteImageRecognizer.unsubscribe(this);
		}

		stopLocalImageRecognizer();

		// Stop precedes close. startLocalImageRecognizer reopens and restarts the camera when a
		// collection is next activated.
		Camera.instance().stop();
		Camera.instance().close();

		cancelLocationUpdates();

		cancelBeacon();	
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		Engine.instance().stop();
	}

	@Override
	protected void onDestroy() {
		// The engine is torn down before the framework's own destroy steps.
		Engine.instance().deinitialize();

		super.onDestroy();
	}

	/**
	 * Subscribes before starting so the result and state callbacks reach this activity.
	 * onStateChanged unsubscribes it again once it returns to Ready.
	 */
	private void snapShot() {
		RemoteImageRecognizer remoteImageRecognizer = RemoteImageRecognizer.instance();
		if (remoteImageRecognizer != null) {
			remoteImageRecognizer.subscribe(this);
			remoteImageRecognizer.start();
			// The touch view is hidden so repeat taps cannot restart recognition; onStateChanged
			// shows it again with the progress bar hidden.
			findViewById(R.id.touch_view).setVisibility(View.GONE);
			ToastAccessor.showText(this, getString(R.string.identifying));
			findViewById(R.id.server_scan_progress_bar).setVisibility(View.VISIBLE);

			// No ids are known yet, so each label field is the literal NULL.
			TrackerHelper.trackEvent("recognition", "activate_image", "NULL_NULL_NULL", 0);
		}
	}

	@Override
	public void onTrackingStart(Recognizer recognizer, RecognizerResult recognizerResult) {
		// Only the first item counts, and only when its type is "lynx". recognizedImage is
		// assigned even when Image.getImage returns null, which clears the previous image.
		RecognizerResult.RecognizedItem item = recognizerResult.getFirstItem();
		if (item != null) {
			String type = item.getType();
			String value = item.getValue();
			if (type.equalsIgnoreCase("lynx")) {
				final Image image = Image.getImage(value);
				recognizedImage = image;
				if (image != null) {
					final String collectionId = image.getParentId();
					final String imageId = image.getId();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.focus_lt_image).setVisibility(View.INVISIBLE);
							findViewById(R.id.focus_rt_image).setVisibility(View.INVISIBLE);
							findViewById(R.id.focus_lb_image).setVisibility(View.INVISIBLE);
							findViewById(R.id.focus_rb_image).setVisibility(View.INVISIBLE);
							findViewById(R.id.tap_guide_image).setVisibility(View.INVISIBLE);

							// At most one button appears, in this order: image-level clip,
							// image-level capture, collection-level clip, collection-level
							// capture.
							if (ServiceManager.clipable(collectionId, imageId, ClipInfo.SCENE_FINDER)) {
								findViewById(R.id.clip_button).setVisibility(View.VISIBLE);
							} 
							else if (ServiceManager.capturable(collectionId, imageId)) {
								findViewById(R.id.capture_button).setVisibility(View.VISIBLE);
							}
							else if (ServiceManager.clipable(collectionId, ClipInfo.SCENE_FINDER)) {
								findViewById(R.id.clip_button).setVisibility(View.VISIBLE);
							}
							else if (ServiceManager.capturable(collectionId)) {
								findViewById(R.id.capture_button).setVisibility(View.VISIBLE);
							}

							// HTML overlays hide the my-page and help buttons while they show.
							if (image.getActionType() == ActionType.HtmlHide
									|| image.getActionType() == ActionType.HtmlStay) {
								findViewById(R.id.mypage_button).setVisibility(View.INVISIBLE);
								findViewById(R.id.help_button).setVisibility(View.INVISIBLE);
							}

							findViewById(R.id.touch_view).setVisibility(View.GONE);
							findViewById(R.id.location_overlay).setVisibility(View.GONE);
						}
					});
				}
			}
		}
	}

	@Override
	public void onTrackingLost(Recognizer recognizer, RecognizerResult recognizerResult) { 
		// if 'Stay' overlay is visible, maintain recognized image
		if (!isStayOverlay()) {
			recognizedImage = null;
			
			// update location ui on tracking lost
			Location currentLocation = LocationBroker.getLocation();
			if (currentLocation != null) {
				if (!checkLocationInfo(currentLocation)) {
					initializeViews();
				}
			} else {
				initializeViews();
			}
		}
	}

	@Override
	public void onStateChanged(Recognizer recognizer) {
		// Stored on every state change.
		currentRecognizer = recognizer;
		// Only the Ready state is handled. Of its errors, only NotRecognized and NetworkTimeout
		// produce a toast; others pass silently.
		if (recognizer.getState() == Recognizer.State.Ready) {
			if (recognizer.hasError()) {
				if (recognizer.getError() == Recognizer.Error.NotRecognized) {
					ToastAccessor.showText(this, getString(R.string.nothing_identified));
				} else if (recognizer.getError() == Recognizer.Error.NetworkTimeout) {
					ToastAccessor.showText(this, getString(R.string.reco_server_cant_connect));
				}
			}

			// Only the remote recognizer is unsubscribed, making each snapShot a single request;
			// the local recognizer stays subscribed.
			if (recognizer == RemoteImageRecognizer.instance()) {
				Logger.d("GOTO", "onStateChanged: call recognizer.unsubscribe(this)");
				recognizer.unsubscribe(this);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.server_scan_progress_bar).setVisibility(View.INVISIBLE);
					findViewById(R.id.touch_view).setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void onRecognize(Recognizer recognizer, RecognizerResult recognizerResult) {
		// An empty result is still recorded with the label "None".
		if (recognizerResult.getItemsCount() == 0) {
			TrackerHelper.trackEvent("recognition", "server_image", "None", 0);
		} else {
			String type = recognizerResult.getItem(0).getType();
			String value = recognizerResult.getItem(0).getValue();

			if (type != null && value != null
					&& type.equalsIgnoreCase("image")) {
				try {
					// The collection and its first image are read from
					// data.payload.publication.collection; a missing key or empty image array
					// throws JSONException, which is only printed.
					JSONObject collectionJson = new JSONObject(value).getJSONObject("data").getJSONObject("payload").getJSONObject("publication").getJSONObject("collection");
					JSONObject imageJson = new JSONObject(value).getJSONObject("data").getJSONObject("payload").getJSONObject("publication").getJSONObject("collection").getJSONArray("image").getJSONObject(0);
					Image image = Image.fromJson(imageJson);

					final Collection collection = Collection.getCollection(collectionJson, true);
					if (collection != null) {
						// The local recognizer is stopped before the new collection is updated;
						// activateCollection restarts it with that collection's publication.
						stopLocalImageRecognizer();
						updateCollection(collection, false);

						TrackerHelper.trackEvent("recognition", "server_image", String.format("%s_%s_%s",
							collection.getParentId(),
							collection.getId(),
							image.getId()
						), 0);
					}
				} catch (JSONException exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * Downloads the collection down to image depth and activates it once the update reaches Done.
	 * Any other status is ignored, so a failed update never activates.
	 */
	private void updateCollection(final Collection collection, final boolean silent) {
		Update update = ContentManager.instance().update(collection, Update.EDepth.image, false);
		// The listener is subscribed before restartOperation so the Done transition is not missed.
		update.subscribe(new OperationStateListener() {
			@Override public void onProgressChanged(Operation operation) { }
			@Override public void onOperationStateChanged(Operation operation) {
				if (operation.getStatus() == Operation.Status.Done) {
					activateCollection(collection, silent);
				}
			}
		});
		ContentManager.instance().restartOperation(update);
	}

	private void activateCollection(final Collection collection, final boolean silent) {
		// An immediate error is reported only through DevelopingMessenger, and nothing further
		// runs: no progress dialog and no recognizer start.
		Operation operation = ContentManager.instance().activate(collection, false);
		if (operation.hasError()) {
			DevelopingMessenger.showMessage(this, Operation.class.getSimpleName(), operation.getError().name());
		} else {
			operation.subscribe(new OperationStateListener() {
				@Override public void onProgressChanged(Operation operation) {
					IPMain.this.setOperationProgress(operation.getProgress());
				}

				@Override
				public void onOperationStateChanged(Operation operation) {
					DevelopingMessenger.showMessage(IPMain.this, Operation.class.getSimpleName(), operation.getStatus().name());

					if (operation.hasError()) {
						// The dialog is dismissed only when not silent, matching the condition
						// under which showOperationProgress opened it.
						if (!silent) {
							IPMain.this.dismissOperationProgress();
						}

						DevelopingMessenger.showMessage(IPMain.this, Operation.class.getSimpleName(), operation.getError().name());

						// AlreadyActivated falls through to the completion check below. Any other
						// error still starts the local recognizer on the collection and returns.
						if (operation.getError() != Operation.Error.AlreadyActivated) {
							startLocalImageRecognizer(collection);
							return;
						}
					}

					if (operation.isCompleted()) {
						Publication publication = Publication.getPublication(collection);
						if (silent == false) {
							IPMain.this.dismissOperationProgress();
							final String publicationTitle = publication.getTitle();
							final StringBuilder title = new StringBuilder();
							// In non-production builds ", " and the collection title are always
							// appended. For example, publication "Spring" and collection "Week 1"
							// give "Spring, Week 1"; an empty publication title gives ", Week 1".
							if (publicationTitle != null && !publicationTitle.isEmpty()) {
								title.append(publicationTitle);
							}
							if (!ServiceManager.isProduction()) {
								String collectionTitle = collection.getTitle();
								title.append(", ");
								title.append(collectionTitle);
							}
							final String message = String.format(Locale.getDefault(), getString(R.string.collection_activated_hud_title), title.toString());
							ToastAccessor.showText(IPMain.this, message);
						}

						// start to monitoring beacons relate this publication
						startBeacon(publication, collection);
						startLocalImageRecognizer(collection);
					}
				}
			});
			// The dialog is shown before the operation restarts so early progress callbacks update
			// a visible dialog.
			if (silent == false) {
				showOperationProgress();
			}
			ContentManager.instance().restartOperation(operation);
			if (silent == false) {
				ToastAccessor.showText(this, getString(R.string.activation_progress_hud_message));
			}
		}
	}

	/**
	 * Reopens and restarts the camera when needed, since onPause closes it. A running recognizer
	 * is stopped and unsubscribed first, so a restart leaves one subscription. The publication is
	 * the collection's parent.
	 */
	private void startLocalImageRecognizer(Collection collection) {
		LocalImageRecognizer localImageRecognizer = LocalImageRecognizer.instance();
		if (localImageRecognizer != null) {
			if (!Camera.instance().isOpen()) {
				Camera.instance().open();
			}
			if (!Camera.instance().isStarted()) {
				Camera.instance().start();
			}

			if (localImageRecognizer.isStarted()) {
				localImageRecognizer.unsubscribe(this);
				localImageRecognizer.stop();
			}

			localImageRecognizer.subscribe(this);
			Publication publication = ContentManager.instance().getPublication(collection.getParentId(), false);
			if (publication != null) {
				// Only Ok counts as success. Then the ids are saved for the silent refresh in
				// onResume, and a location overlay is tried with the current fix.
				Recognizer.Error error = localImageRecognizer.start(publication, true, true, 1);
				if (error == Recognizer.Error.Ok) {
					SettingsManager.setLastPublicationId(publication.getId());
					SettingsManager.setLastCollectionId(collection.getId());
					DevelopingMessenger.showMessage(this, localImageRecognizer.getClass().getSimpleName(), "start local image recognizer " + publication.getTitle());

					Location currentLocation = LocationBroker.getLocation();
					if (currentLocation != null) {
						checkLocationInfo(currentLocation);
					}

				} else {
					DevelopingMessenger.showMessage(this, localImageRecognizer.getClass().getSimpleName(), "failed to start local image recognizer " + publication.getTitle() + " with reason " + error.name());
				}
			}
		}
	}

	private void stopLocalImageRecognizer() {
		LocalImageRecognizer localImageRecognizer = LocalImageRecognizer.instance();
		// Stopped only when started, so calling this repeatedly is harmless.
		if (localImageRecognizer != null && localImageRecognizer.isStarted()) {
			localImageRecognizer.stop();
			localImageRecognizer.unsubscribe(this);
		}
	}

	/**
	 * True only when the tracked image is an HtmlStay overlay that is still visible;
	 * onTrackingLost then keeps recognizedImage.
	 */
	private boolean isStayOverlay() {
		return recognizedImage != null
		&& recognizedImage.getActionType() == ActionType.HtmlStay
		&& OverlayManager.instance().isVisible(recognizedImage);
	}

	private void showMyPage() {
		startActivity(new Intent(this, MyPage.class));
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * The help background's visibility alone decides whether the hint counts as shown.
	 */
	private boolean visibleHint() {
		return findViewById(R.id.help_background).getVisibility() == View.VISIBLE;
	}

	private void toggleHint() {
		boolean show = !visibleHint();
		if (show) {
			// Saved only when showing, because showHint(true) forces the clip button visible and
			// hiding restores the saved value.
			clipButtonVisibility = findViewById(R.id.clip_button).getVisibility();
		}
		showHint(show);
	}

	private void showHint(final boolean show) {
		// Recorded on every call, including the hides done by initializeViews.
		TrackerHelper.trackPageview("HowToView");
		final int visibility = show ? View.VISIBLE : View.INVISIBLE;
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.help_background).setVisibility(visibility);
				// When hiding, the clip button gets the saved visibility, which starts at 0
				// (VISIBLE). initializeViews posts its own runnable afterwards, setting the button
				// INVISIBLE, so that later write wins.
				findViewById(R.id.clip_button).setVisibility((visibility == View.INVISIBLE) ? clipButtonVisibility : visibility);
				findViewById(R.id.clip_hint_image).setVisibility(visibility);
				findViewById(R.id.clip_arrow_image).setVisibility(visibility);
				
				findViewById(R.id.mypage_hint_image).setVisibility(visibility);
				findViewById(R.id.mypage_arrow_image).setVisibility(visibility);
				
				findViewById(R.id.help_hint_image).setVisibility(visibility);
				findViewById(R.id.help_arrow_image).setVisibility(visibility);
				
				findViewById(R.id.clip_button_highlight).setVisibility(visibility);
				findViewById(R.id.mypage_button_highlight).setVisibility(visibility);
				findViewById(R.id.help_button_highlight).setVisibility(visibility);			}
		});
	}

	private void clip(Image image) {
		// now start clipping
		Intent intent = new Intent(this, SaveClip.class);
		// Expects the local recognizer to be running with a publication.
		String publicationId = LocalImageRecognizer.instance().getPublication().getId();
		String collectionId = image.getParentId();
		String imageId = image.getId();
		intent.putExtra("publicationId", publicationId);
		intent.putExtra("collectionId", collectionId);
		intent.putExtra("imageId", imageId);
		startActivity(intent);
	}

	private void capture(final Image target) {
		final Camera camera = Camera.instance();
		// The listener removes itself after the first snapshot, so each capture call produces
		// exactly one collage photo for the target's collection and image.
		camera.subscribe(new CameraListener() {
			@Override public void onError() { }
			@Override public void onFocus(Camera.FocusState focusState) { }
			@Override public void onFrameReceived(byte[] bytes, int size, int width, int height, Camera.FrameFormat frameFormat) { }
			@Override public void onDisconnected() { }
			@Override public void onCameraChanged(Camera.Facing facing) { }
			@Override public void onSnapshot(byte[] image, int width, int height, int length, Camera.FrameFormat frameFormat) {
				CollageManager.collagePhoto(getBaseContext(), image, width, height, target.getParentId(), target.getId());
				camera.unsubscribe(this);
			}
		});
		camera.snapshot(Camera.FrameFormat.Raw);
		
		TrackerHelper.trackEvent("collage", "finder", String.format("%s_%s_%s",
			Collection.getCollection(target.getParentId()).getParentId(),
			target.getParentId(),
			target.getId()
		), 0);
	}

	private void openUrl(String urlSource) {
		Intent intent = new Intent(this, WebBrowser.class);
		
		// Location and ids are added only when the recognizer has a publication and an image is
		// tracked. Otherwise the URL opens as given, without ids.
		Publication publication = LocalImageRecognizer.instance().getPublication();
		String url = urlSource;
		if (publication != null && recognizedImage !=null){
			String collectionId = recognizedImage.getParentId();
			String imageId = recognizedImage.getId();
			intent.putExtra("collection_id", collectionId);
	        intent.putExtra("image_id", imageId);
	        url = LocationBroker.appendLocation(urlSource, publication.getId(), collectionId, imageId);
		}
		
		intent.setData(Uri.parse(url));
		// The browser receives this activity's component name.
		intent.putExtra("component_name", getComponentName());
		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	private void collage(String url, Image image) {
		// Below Jelly Bean, and on Lollipop or later in production, only the alert is shown.
		// Non-production Lollipop builds use CollageLollipop; Jelly Bean up to Lollipop uses
		// Collage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Intent intent = new Intent();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (ServiceManager.isProduction()) {
					showAlertCollage();
					return;
				} else {
					intent.setClass(this, CollageLollipop.class);
				}
			} else {
				intent.setClass(this, Collage.class);
			}
			intent.putExtra("url", url);
			intent.putExtra("collection_id", image.getParentId());
			intent.putExtra("image_id", image.getId());
			startActivity(intent);
		} else {
			showAlertCollage();
		}
	}

	private void showAlertCollage() {
		NewsDialogFragment newsDialogFragment = NewsDialogFragment.newInstance(5, null, getString(R.string.cannot_collage_message), null);
		FragmentManager fm = getFragmentManager();
		newsDialogFragment.show(fm, "news");
	}

	/**
	 * Returns the screen to its scanning state: the hint, location overlay and action buttons are
	 * hidden, and the focus corners, tap guide, menu buttons and touch view are shown.
	 */
	private void initializeViews() {
		showHint(false);
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.location_overlay).setVisibility(View.INVISIBLE);
				findViewById(R.id.clip_button).setVisibility(View.INVISIBLE);
				findViewById(R.id.capture_button).setVisibility(View.INVISIBLE);
				findViewById(R.id.focus_lt_image).setVisibility(View.VISIBLE);
				findViewById(R.id.focus_rt_image).setVisibility(View.VISIBLE);
				findViewById(R.id.focus_lb_image).setVisibility(View.VISIBLE);
				findViewById(R.id.focus_rb_image).setVisibility(View.VISIBLE);
				findViewById(R.id.tap_guide_image).setVisibility(View.VISIBLE);
				findViewById(R.id.mypage_button).setVisibility(View.VISIBLE);
				findViewById(R.id.help_button).setVisibility(View.VISIBLE);
				findViewById(R.id.touch_view).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * registers Criteria and pending intent for requestLocationUpdates 
	 */
	private void initializeDeepDiveIntoLocation(Context parent) {

		criteria = new Criteria();
		// Fine accuracy is requested from whatever provider LocationBroker chooses with these
		// criteria.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		Intent startUpdateLocation = new Intent(LOCATION_UPDATE_ACTION);
		// The broadcast targets LOCATION_UPDATE_ACTION, which requestLocationUpdates' receiver
		// listens for. FLAG_UPDATE_CURRENT reuses any matching PendingIntent with request code 0
		// and replaces its extras.
		locationListenerPendingIntent = PendingIntent.getBroadcast(parent, 0, startUpdateLocation, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * register receiver that actually handle the location updates,
	 * also request location service with pending intent set above
	 */
	private void requestLocationUpdates() {
		/* register receiver for listening location change */
		IntentFilter intentFilter = new IntentFilter(LOCATION_UPDATE_ACTION);
		// The receiver is registered before updates are requested, so the first fix has a
		// listener.
		registerReceiver(locationChangeReceiver, intentFilter);

		LocationBroker.requestLocationUpdates(criteria, locationListenerPendingIntent);
	}

	private void cancelLocationUpdates() {
		// Undoes requestLocationUpdates in reverse order. Removal uses the same PendingIntent
		// through LocationManager.
		unregisterReceiver(locationChangeReceiver);
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListenerPendingIntent);
	}

	/**
	 * Posts the location web overlay and returns true only when all of these hold: no image is
	 * tracked; stored location info has an entry for this location; that collection is fully
	 * activated; the local recognizer's publication matches, ignoring case; and the overlay is not
	 * already visible. Otherwise it returns false.
	 */
	public boolean checkLocationInfo(Location location) {
		boolean result = false;
		if (recognizedImage == null) {
			String locationInfoJson = LocationInfoManager.load(this.getBaseContext());
			if (locationInfoJson != null) {	
				LocationInfoManager locationInfoManager = new LocationInfoManager(locationInfoJson);
				final LocationDetailInfo finder = locationInfoManager.getFinderInfo(location);
				if (finder != null) {
					Collection collection = ContentManager.instance().getCollection(finder.getPublicationId(), finder.getCollectionId(), false);
					if (collection != null && collection.getActivatedStatus() == ActivationStatus.Full) {
						Publication publication = LocalImageRecognizer.instance().getPublication();
						if (publication != null && publication.getId().equalsIgnoreCase(finder.getPublicationId())) {
							Logger.d("Location", "Location Overlay!");
							// If the overlay is already visible the result stays false, so callers
							// that reset views on false end up hiding it.
							if (findViewById(R.id.location_overlay).getVisibility() != View.VISIBLE) {
								runOnUiThread(new Runnable() {
									public void run() {
										WebView webView = (WebView) findViewById(R.id.location_overlay);
										webView.setWebViewClient(new WebViewClient() {
											@Override
											public boolean shouldOverrideUrlLoading(WebView view, String url) {
												boolean result = true;
												if (url.startsWith("fullscreen:")) {
													openUrl(url.substring(11));
												}
												else if (url.endsWith("@@CLOSE_OVERLAY@@")) {
													// At this point the overlay is visible, so
													// checkLocationInfo returns false and
													// initializeViews hides it. Without a fix,
													// initializeViews runs directly.
													Location currentLocation = LocationBroker.getLocation();
													if (currentLocation != null) {
														if (!checkLocationInfo(currentLocation)) {
															initializeViews();
														}
													} else {
														initializeViews();
													}
												}
												else if (url.endsWith("@@MENU@@")) {
													showMyPage();
												}
												else {
													result = super.shouldOverrideUrlLoading(view, url);
												}

												return result;
											}
										});

										WebSettings settings = webView.getSettings();
										// JavaScript is enabled for the overlay page.
										settings.setJavaScriptEnabled(true);

										String defaultUserAgent = settings.getUserAgentString();
										// The app's name and version are appended to the default
										// user agent.
										String userAgent = UserAgentManager.appendAppNameAndVersionNameToUserAgent(IPMain.this.getBaseContext(), defaultUserAgent, ServiceManager.isProduction());
										settings.setUserAgentString(userAgent);

										// Fully transparent, so the camera preview shows through the
										// overlay.
										webView.setBackgroundColor(Color.TRANSPARENT);
										webView.setVisibility(View.VISIBLE);
										webView.loadUrl(finder.getUrl());

										// This already runs on the UI thread, so runOnUiThread
										// executes at once and hides the finder controls behind
										// the overlay.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												findViewById(R.id.mypage_button).setVisibility(View.INVISIBLE);
												findViewById(R.id.help_button).setVisibility(View.INVISIBLE);
												findViewById(R.id.clip_button).setVisibility(View.INVISIBLE);
												findViewById(R.id.capture_button).setVisibility(View.INVISIBLE);
												findViewById(R.id.focus_lt_image).setVisibility(View.INVISIBLE);
												findViewById(R.id.focus_rt_image).setVisibility(View.INVISIBLE);
												findViewById(R.id.focus_lb_image).setVisibility(View.INVISIBLE);
												findViewById(R.id.focus_rb_image).setVisibility(View.INVISIBLE);
												findViewById(R.id.tap_guide_image).setVisibility(View.INVISIBLE);
											}
										});
									}
								});
								// Set as soon as the overlay is posted, before the page loads.
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps mService in step with the bound beacon service.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d("Beacon", "onServiceDisconnected");
			
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d("Beacon", "onServiceConnected");

			mService = IBeaconMonitoringService.Stub.asInterface(service);	
		}
	};
	
	/**
	 * On a beacon enter broadcast, looks up the text for that region. An http or https value opens
	 * in the browser; any other value shows in a dialog. Nothing happens when there is no stored
	 * beacon info or no text.
	 */
	private BroadcastReceiver mWatchBeaconReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String beaconInfoJson = BeaconInfoManager.load(context);
			if (beaconInfoJson != null) {
				BeaconInfoManager beaconInfoManager = new BeaconInfoManager(beaconInfoJson);
				BeaconRegion nearbyRegion = BeaconWatcher.getBeaconRegion(intent);
				String text = beaconInfoManager.getText(nearbyRegion);
				if (text != null) {
					if (text.startsWith("http://") || text.startsWith("https://")) {
						openUrl(text);
					} else {
						NewsDialogFragment newsDialogFragment = NewsDialogFragment.newInstance(5, null, text, null);
						FragmentManager fragmentManager = getFragmentManager();
						newsDialogFragment.show(fragmentManager, "news");
					}
				}
			}
		}
	};
	
	private void checkBeaconInfo() {
		Intent serviceIntent = new Intent(getApplicationContext(), BeaconMonitoringService.class);
		// Started as well as bound, so the service keeps running after onPause unbinds.
		startService(serviceIntent);
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	/**
	 * Monitors each region stored for this publication and collection. Any exception from a region
	 * is logged and the loop moves on, including one from a null mService before the connection
	 * arrives.
	 */
	private void startBeacon(Publication publication, Collection collection) {
		String beaconInfoJson = BeaconInfoManager.load(getBaseContext());
		if (beaconInfoJson != null) {
			BeaconInfoManager beaconInfoManager = new BeaconInfoManager(beaconInfoJson);
			List<BeaconRegion> regions = beaconInfoManager.getBeaconRegions(publication.getId(), collection.getId());
			if (regions != null) {
				for (BeaconRegion region : regions) {
					try {
						mService.startMonitoringRegion(region.getUuid().toString(), region.getMajor(), region.getMinor());
					} catch(Exception e) {
						Logger.d("Beacon", "Can't start monitoring region : " + region.toString());
					}
				}
			}
		}
	}
	
	private void startBeacon(Publication publication) {
		String beaconInfoJson = BeaconInfoManager.load(getBaseContext());
		if (beaconInfoJson != null) {
			BeaconInfoManager beaconInfoManager = new BeaconInfoManager(beaconInfoJson);
			// A null collection id is passed, with only the publication id to select regions;
			// failures are logged at error level.
			List<BeaconRegion> regions = beaconInfoManager.getBeaconRegions(publication.getId(), null);
			if (regions != null) {
				for (BeaconRegion region : regions) {
					try {
						mService.startMonitoringRegion(region.getUuid().toString(), region.getMajor(), region.getMinor());
					} catch(Exception e) {
						Logger.e("Beacon", "Can't start monitoring region : " + region.toString());
					}
				}
			}
		}
	}
	
	private void cancelBeacon() {
		// Uses the same check that guarded registration in onResume. The service is unbound only
		// while a connection is held.
		if (BeaconWatcher.isAvailable(this)) {
			unregisterReceiver(mWatchBeaconReceiver);
		}
		
		if (mService != null) {
			unbindService(mServiceConnection);
		}
	}

	private void showOperationProgress() {
		IPMain.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reset to determinate at 0 on each show; calling while already showing only
				// resets it.
				IPMain.this.operationProgressDialog.setMessage(getString(R.string.activation_progress_hud_message));
				IPMain.this.operationProgressDialog.setIndeterminate(false);
				IPMain.this.operationProgressDialog.setProgress(0);
				if (!IPMain.this.operationProgressDialog.isShowing()) {
					IPMain.this.operationProgressDialog.show();
				}
			}
		});
	}

	private void setOperationProgress(final Operation.Progress operationProgress) {
		IPMain.this.runOnUiThread(new Runnable() {
			@Override public void run() {
				// Max is the image count and progress is the image index; for example, index 3 of
				// 12 shows 3/12.
				IPMain.this.operationProgressDialog.setMax(operationProgress.getImageCount());
				IPMain.this.operationProgressDialog.setProgress(operationProgress.getImageIndex());
				IPMain.this.operationProgressDialog.setMessage(getString(R.string.activation_progress_hud_message));
			}
		});
	}
	
	private void dismissOperationProgress() {
		IPMain.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IPMain.this.operationProgressDialog.dismiss();
			}
		});
	}

	public void showLoader() {
	}
	public void hideLoader() {
	}

	/**
	 * Back closes the dialog and also finishes IPMain.
	 */
	private class CancelableProgressDialog extends ProgressDialog {
		public CancelableProgressDialog(Context context) {
			super(context);
		}

		@Override public void onBackPressed() {
			dismiss();
			finish();
		}
	}
}
