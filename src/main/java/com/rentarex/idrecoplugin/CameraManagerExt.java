package com.rentarex.idrecoplugin;

import android.annotation.SuppressLint;
import android.hardware.Camera;

/**
 * This class controls the camera and handles cam <-> video frame passing.
 */
@SuppressLint("NewApi")
public final class CameraManagerExt extends CameraManager implements Camera.AutoFocusMoveCallback
{
    // Auto-focus move callback reporting
    private static final int FOCUS_STARTED_EVENT = 1;
    private static final int FOCUS_FINISHED_EVENT = 2;

    /************************************************************************************************************************
     * NATIVE METHODS
     ***********************************************************************************************************************/
    /**
     * To notify auto-focus events to the Video Manager.
     */
    private native void nativeOnAutofocus(final int event);

    /**
     * Forwards continuous-focus motion to native code: 1 when motion starts, 2 when it stops.
     */
    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        nativeOnAutofocus( ( start == true ? FOCUS_STARTED_EVENT : FOCUS_FINISHED_EVENT ) );
    }

    /**
     * Registered by CameraManager.openCamera on each newly opened camera.
     */
    @Override
    @SuppressLint("NewApi")
    protected void setAutofocusMoveCallback(Camera camera) {
        camera.setAutoFocusMoveCallback(this);
    }
}
