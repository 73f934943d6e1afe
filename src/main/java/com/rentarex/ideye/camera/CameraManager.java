/*
 * Static helpers for the legacy android.hardware.Camera API: find and open a camera by facing
 * direction, optionally rotate its preview for portrait, and change flash mode or preview and
 * picture sizes. Each setter reads the current Camera.Parameters, changes one value and writes
 * them back, so other settings are kept. Callers look a size up with getPreviewSize or
 * getPictureSize and pass a non-null result to the matching setter.
 */
package com.rentarex.ideye.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CameraManager {
	
	/**
	 * True only when the device reports two or more cameras.
	 */
	public static boolean enableMultiCamera() {
		boolean ret = false;
		if (Camera.getNumberOfCameras() > 1) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Returns the index of the first camera whose facing equals the given Camera.CameraInfo facing
	 * constant, or -1 when none matches.
	 */
	private static int getCameraId(int facing) {
		int cameraId = -1;
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				cameraId = i;
				break;
			}
		}
		
		return cameraId;
	}
	
	public static Camera getCameraInstance(int facing) {
		Camera c = null;
		
        // When no camera matches, -1 is passed to open; any exception from open is swallowed, so
        // callers get null rather than an error.
        try {
            c = Camera.open(getCameraId(facing));
        }
        catch (Exception e) {
        }
        
        return c;
	}
	
	public static Camera getPortraitCameraInstance(int facing) {
		Camera c = getCameraInstance(facing);
		
		if (c != null) {
			// Rotates the preview by 90 degrees so it shows upright in a portrait layout; a null
			// camera is returned unchanged.
			c.setDisplayOrientation(90);
		}

		return c;
	}
	
	public static void setFlashMode(Camera camera, String mode) {
		Camera.Parameters cameraParams = camera.getParameters();
		
		cameraParams.setFlashMode(mode);
		
		camera.setParameters(cameraParams);
	}
	
	public static Camera.Size getPreviewSize(Camera camera, int width, int height) {
		Camera.Parameters cameraParams = camera.getParameters();

		List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
		Camera.Size ret = null;
		
    	// Only an exact width and height match counts, giving null when none fits; each size
    	// checked is logged until the match.
    	for (Camera.Size previewSize : previewSizes) {
    		Log.d("preview", "w=" + previewSize.width + ", h=" + previewSize.height);
    		if ((previewSize.width == width) && (previewSize.height == height)) {
    			ret = previewSize;
    			break;
    		}
    	}
		
		return ret;
	}
	
	public static Camera.Size getPictureSize(Camera camera, int width, int height) {
		Camera.Parameters cameraParams = camera.getParameters();
	
		List<Camera.Size> pictureSizes = cameraParams.getSupportedPictureSizes();
		Camera.Size ret = null;

    	for (Camera.Size pictureSize : pictureSizes) {
    		Log.d("picture", "w=" + pictureSize.width + ", h=" + pictureSize.height);
    		if ((pictureSize.width == width) && (pictureSize.height == height)) {
    			ret = pictureSize;
    			break;
    		}
    	}
    	
    	return ret;
	}

	public static void setPreviewSize(Camera camera, Camera.Size size) {
		Camera.Parameters cameraParams = camera.getParameters();
		// size must be non-null, so a null lookup result has to be handled before calling this.
		cameraParams.setPreviewSize(size.width, size.height);
		camera.setParameters(cameraParams);
	}
	
	public static void setPictureSize(Camera camera, Camera.Size size) {
		Camera.Parameters cameraParams = camera.getParameters();
		cameraParams.setPictureSize(size.width, size.height);
		camera.setParameters(cameraParams);
	}
}
