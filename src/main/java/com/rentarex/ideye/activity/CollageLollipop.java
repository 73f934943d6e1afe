package com.rentarex.ideye.activity;

/**
 * The collage camera that IPMain starts on API 21 and later (non-production builds). The app's
 * camera code (camera/CameraManager) covers only android.hardware.Camera, which still works
 * there, so this screen takes and saves its photo as Collage does.
 */
public class CollageLollipop extends Collage {
}
