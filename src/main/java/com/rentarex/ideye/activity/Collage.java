package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ToastAccessor;
import com.rentarex.ideye.camera.CameraManager;
import com.rentarex.ideye.camera.FlashManager;
import com.rentarex.ideye.collage.CollageManager;

import java.io.IOException;
import java.util.List;

import plugin.utils.Logger;

/**
 * Collage camera, started by IPMain with the collage page ("url"), "collection_id" and
 * "image_id". The page is shown in a transparent WebView over the camera preview; the shutter
 * takes a photo, and the page as it is drawn on screen is laid over it and saved by
 * CollageManager, which then opens SavedPhoto.
 */
@SuppressWarnings("deprecation")
public class Collage extends Activity implements TextureView.SurfaceTextureListener {

	private static final String TAG = Collage.class.getSimpleName();

	static final String EXTRA_URL = "url";
	static final String EXTRA_COLLECTION_ID = "collection_id";
	static final String EXTRA_IMAGE_ID = "image_id";

	/** Preview rotation that CameraManager.getPortraitCameraInstance sets. */
	private static final int PORTRAIT_ROTATION = 90;

	private Camera camera;
	/**
	 * Starts on the back camera; changeCamera switches between back and front and reopens the
	 * camera.
	 */
	private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private FlashManager flashManager;
	private TextureView preview;
	private WebView webView;
	private String collectionId;
	private String imageId;
	/** True from the shutter until the photo has been handed to CollageManager. */
	private boolean taking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collage);

		Intent intent = getIntent();
		String url = intent.getStringExtra(EXTRA_URL);
		collectionId = intent.getStringExtra(EXTRA_COLLECTION_ID);
		imageId = intent.getStringExtra(EXTRA_IMAGE_ID);
		Logger.d(TAG, "url=" + url + ", collectionId=" + collectionId + ", imageId=" + imageId);

		preview = (TextureView)findViewById(R.id.texture);
		// Whichever of this surface callback and openCamera comes second starts the preview.
		preview.setSurfaceTextureListener(this);

		webView = (WebView)findViewById(R.id.webView);
		// Transparent, so the preview shows through the collage page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		if (url != null) {
			webView.loadUrl(url);
		}

		findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		findViewById(R.id.flash_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFlashMode();
			}
		});
		View changeButton = findViewById(R.id.camera_change_button);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCamera();
			}
		});
		changeButton.setVisibility(CameraManager.enableMultiCamera() ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.camera_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopened on every resume, because onPause always releases the camera.
		openCamera();
	}

	@Override
	protected void onPause() {
		// Released before super.onPause, so this screen holds the camera only while it is in the
		// foreground.
		releaseCamera();
		super.onPause();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		startPreview();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (camera != null) {
			// Returning true lets the TextureView release the SurfaceTexture itself.
			camera.stopPreview();
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private void openCamera() {
		camera = CameraManager.getPortraitCameraInstance(facing);
		if (camera == null) {
			Logger.e(TAG, "can't open camera (facing=" + facing + ")");
			ToastAccessor.showText(this, getString(R.string.camera_connection_failed));
			// The return keeps setUpFlash from running on a null camera.
			finish();
			return;
		}
		// A freshly opened camera has no picture pending, so any earlier capture state is cleared.
		taking = false;
		setUpFlash();
		startPreview();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Starts the preview once both the camera and the preview surface are there; whichever comes
	 * second starts it.
	 */
	private void startPreview() {
		if (camera == null || !preview.isAvailable()) {
			return;
		}
		try {
			camera.setPreviewTexture(preview.getSurfaceTexture());
			camera.startPreview();
		} catch (IOException e) {
			Logger.e(TAG, e.toString());
		}
	}

	private void changeCamera() {
		// Blocked during a capture: releasing the camera now would drop the pending picture
		// callback.
		if (taking) {
			return;
		}
		releaseCamera();
		facing = (facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		openCamera();
	}

	/**
	 * Offers the flash modes that the open camera supports; the button is hidden when there is
	 * nothing to choose (e.g. a front camera without flash).
	 */
	private void setUpFlash() {
		flashManager = new FlashManager();
		List<String> supported = camera.getParameters().getSupportedFlashModes();
		// Null when the camera has no flash; the button is then hidden.
		if (supported != null) {
			String[] modes = { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
					Camera.Parameters.FLASH_MODE_AUTO };
			for (String mode : modes) {
				if (supported.contains(mode)) {
					flashManager.addMode(mode);
				}
			}
		}
		ImageButton flashButton = (ImageButton)findViewById(R.id.flash_button);
		if (flashManager.enableFlashMode()) {
			CameraManager.setFlashMode(camera, flashManager.getCurrentMode());
			updateFlashButton();
			flashButton.setVisibility(View.VISIBLE);
		} else {
			flashButton.setVisibility(View.INVISIBLE);
		}
	}

	private void changeFlashMode() {
		// camera is null after a failed open; flashManager then holds no modes.
		if (camera == null || !flashManager.enableFlashMode()) {
			return;
		}
		CameraManager.setFlashMode(camera, flashManager.nextMode());
		updateFlashButton();
	}

	private void updateFlashButton() {
		String mode = flashManager.getCurrentMode();
		int image = R.drawable.btn_flash_off;
		if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
			image = R.drawable.btn_flash_on;
		} else if (Camera.Parameters.FLASH_MODE_AUTO.equals(mode)) {
			image = R.drawable.btn_flash_auto;
		}
		((ImageButton)findViewById(R.id.flash_button)).setImageResource(image);
	}

	private void takePicture() {
		// Ignores further shutter presses until the current picture has come back.
		if (camera == null || taking) {
			return;
		}
		taking = true;
		// The overlay is taken as the user sees it when pressing the shutter.
		final Picture overlay = captureOverlay();
		// Taken before the capture; changeCamera is blocked meanwhile, so facing can't change.
		final int rotation = getRotation();
		try {
			camera.takePicture(new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
					playShutterSound();
				}
			}, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					// Empty data is only logged and nothing is saved, but the camera stays ready
					// for the next shot.
					if (data == null || data.length == 0) {
						Logger.e(TAG, "no picture data");
					} else {
						// The application context: SavedPhoto is started after the media scan,
						// when this screen may be gone.
						CollageManager.collagePhoto(getApplicationContext(), data, rotation, overlay,
								collectionId, imageId);
					}
					// Cleared on both paths, or the shutter would stay locked.
					taking = false;
					// The preview stops after a picture; go on for the next one.
					startPreview();
				}
			});
		} catch (RuntimeException e) {
			Logger.e(TAG, "takePicture failed: " + e.toString());
			taking = false;
		}
	}

	/**
	 * The collage page as drawn on screen; null before the view has a size.
	 */
	private Picture captureOverlay() {
		int width = webView.getWidth();
		int height = webView.getHeight();
		// Before layout the size is 0, and CollageManager then gets a null overlay.
		if (width == 0 || height == 0) {
			return null;
		}
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(width, height);
		webView.draw(canvas);
		picture.endRecording();
		return picture;
	}

	/**
	 * Rotation that turns the camera's JPEG upright in portrait: the sensor orientation of the
	 * open camera, or the fixed portrait rotation when the device doesn't report it.
	 */
	private int getRotation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The first camera with the current facing gives the orientation.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return info.orientation;
			}
		}
		// Reached when no camera reports this facing.
		return PORTRAIT_ROTATION;
	}

	private void playShutterSound() {
		MediaPlayer player = MediaPlayer.create(this, R.raw.shot);
		// MediaPlayer.create returns null when the sound can't be loaded; the picture is taken
		// silently.
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each shutter makes a new player, so each one is released when it finishes.
				mp.release();
			}
		});
		player.start();
	}
}
