package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The finder's camera: on a device the engine's native camera glue opens the
 * plug-in's CameraManagerExt through RecoPluginHelper and drives torch and focus; here the natives
 * answer nothing, so the test drives it as that glue does, on Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

	/** A camera facing the given way with the lens data that opening reads; flash as given. */
	private static CameraManager openCamera(int facing, boolean flash) {
		// Robolectric's camera 0 is given the requested facing before anything opens it.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Camera.Parameters params = camera.getParameters();
		params.set("focal-length", "4.0");
		params.set("horizontal-view-angle", "60.0");
		// Removing both flash keys makes the camera look as if it has no flash.
		if (!flash) {
			params.remove("flash-mode");
			params.remove("flash-mode-values");
		}
		// The test camera is released so that the manager can open it itself.
		camera.release();

		CameraManager manager = new CameraManagerExt();
		manager.setContext(RuntimeEnvironment.getApplication());
		// openCam takes 1 for the front camera and 0 for the back one.
		assertTrue(manager.openCam(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0, 640, 480));
		return manager;
	}

	private static Camera cameraOf(CameraManager manager) {
		// The open Camera is read by reflection so the test can reach its shadow.
		return ReflectionHelpers.getField(manager, "m_camera");
	}

	@Test
	public void theTorchModeOfAFrontCameraWithoutFlashIsUndefined() {
		CameraManager manager = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, false);

		// A front camera with no flash parameters reports -1.
		assertEquals(-1, manager.getTorchMode());
	}

	@Test
	public void aPointOfInterestInTriggerAutoContinuousModeStartsAFreshFocusPass() {
		CameraManager manager = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, true);
		Camera camera = cameraOf(manager);
		ShadowCamera shadow = shadowOf(camera);

		// Setting this mode starts a focus pass at once.
		assertTrue(manager.setCameraFocusMode(5));
		assertTrue(shadow.hasRequestedAutoFocus());

		// A tap in the finder sets the point: the pass under way is cancelled and a fresh one starts,
		// whose callback goes on re-arming the loop
		manager.setPointOfInterest(320, 240);
		assertTrue(shadow.hasRequestedAutoFocus());
		// Completing the pass must leave the mode unchanged, since the callback re-arms the loop.
		shadow.invokeAutoFocusCallback(true, camera);
		assertEquals(5, manager.getCameraFocusMode());
	}
}
