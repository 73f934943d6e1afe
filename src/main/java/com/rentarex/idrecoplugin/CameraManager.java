package com.rentarex.idrecoplugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class controls the camera and handles cam <-> video frame passing.
 */
public class CameraManager implements Camera.PreviewCallback, Camera.AutoFocusCallback {
    // Camera position
    private static final int CAMERA_POSITION_BACK =     0;
    /**
     * Position codes shared with the native side: 0 back, 1 front, 2 back with a fallback to front
     * when there is no back camera.
     */
    private static final int CAMERA_POSITION_FRONT =    1;
    private static final int CAMERA_POSITION_DEFAULT =  2;
    // Defaults
    private static final int PRIMARY_PREVIEW_WIDTH =    640;
    private static final int PRIMARY_PREVIEW_HEIGHT =   480;
    /**
     * Only one preview buffer is queued, so each frame must be handed back in onPreviewFrame or
     * the camera stops delivering frames.
     */
    private static final int FRAME_BUFFER_Q_SIZE =      1;
    // Video capture frame sizes
    private static final int VIDEO_CAPTURE_SIZE_UNKNOWN = 255;
    private static final int VIDEO_CAPTURE_SIZE_640x480 = 0;
    private static final int VIDEO_CAPTURE_SIZE_480x360 = 1;
    private static final int VIDEO_CAPTURE_SIZE_1280x720 = 2;
    private static final int VIDEO_CAPTURE_SIZE_1920x1080 = 3;
    private static final int VIDEO_CAPTURE_SIZE_DEFAULT = 11;
    // Torch mode
    private static final int FLASH_MODE_UNDEFINED = -1;
    private static final int FLASH_MODE_OFF = 1;
    private static final int FLASH_MODE_ON = 2;
    // Auto-focus move callback reporting
    private static final int FOCUS_STARTED_EVENT = 1;
    private static final int FOCUS_FINISHED_EVENT = 2;

    // Android camera object
    private Camera m_camera = null;
    // Actual frame width and height
    private int m_frameWidth = PRIMARY_PREVIEW_WIDTH;
    private int m_frameHeight = PRIMARY_PREVIEW_HEIGHT;
    // Frame width and height params for video capture size calculation
    private int m_frameWidthParam = -1;
    private int m_frameHeightParam = -1;
    // Received frame width and height before adjustments
    private int m_receivedFrameWidth = PRIMARY_PREVIEW_WIDTH;
    private int m_receivedFrameHeight = PRIMARY_PREVIEW_HEIGHT;
    // Is Capture running
    private boolean m_isCapturing = false;
    private boolean m_captureWasRunning = false;
    // Current camera position
    private int m_cameraPosition = CAMERA_POSITION_BACK;
    // Camera focal length & sensor width
    private float m_focalLength = 1.0f;
    private float m_sensorWidth = 1.0f;
    // Is camera focusing
    private boolean m_isFocusing = false;
    // Current active focus mode
    private String m_currentFocusMode = new String();

    // Camera callback buffer
    private byte[][] m_frameBuffer = null;

    // Camera capture params
    private int m_frameCount = 0;
    private double m_captureFps = 0.0;
    private long m_lastFrameMs = -1;
    private Time m_time = null;

    // Current zoom factor, in [0, 1] range
    private float m_zoomFactor = 0.0f;

    // We require a SurfaceTexture which we won't ever read from
    private SurfaceTexture m_surfaceTexture = null;

    // Application context
    private Context m_context = null;

    /**
     * Set only by focus mode 5; it makes onAutoFocus re-arm autofocus after every pass.
     */
    private boolean m_triggerAutoContinuos = false;

    /**
     * Ctor
     */
    public CameraManager() {
        // Initialize native part
        m_time = new Time();
        // The native object is created first, because later calls into updateFrame and initVideo
        // need it.
        initCameraObj();
    }

    /**
     * Set application context for this object. Needed to know if the device has a flash.
     * @param a_appCtx
     */
    public synchronized void setContext(Context a_appCtx) {
        m_context = a_appCtx;
    }

    /**
     * Open cam with given camera position.
     * @param a_camPos camera position to use. 0 - back, 1 - front.
     * @return true if successful, otherwise false.
     */
    public boolean openCam(int a_camPos, int a_videoCaptureSizeParam) {
        // Determine video capture frame size from param
        getVideoCaptureSize(a_videoCaptureSizeParam);
        // Try to open camera with given params
        return (m_frameWidthParam > 0 && m_frameHeightParam > 0) ? openCam(a_camPos, m_frameWidthParam, m_frameHeightParam) : false;
    }

    /**
     * Open cam with given camera position and given requested preview size.
     * @param a_camPos camera position to use. 0 - back, 1 - front.
     * @param a_minWidth requested preview width.
     * @param a_minHeight requested preview height.
     * @return true if successful, otherwise false.
     */
    public boolean openCam(int a_camPos, int a_minWidth, int a_minHeight) {
        // Position, requested size and zoom are stored only when opening succeeds, so a failed
        // open keeps the previous state.
        boolean ret = openCamera(a_camPos, a_minWidth, a_minHeight);
        if (ret == true) {
            // Camera set
            m_cameraPosition = a_camPos;
            // This is the requested size; the size the camera actually chose is in m_frameWidth
            // and m_frameHeight.
            m_receivedFrameWidth = a_minWidth;
            m_receivedFrameHeight = a_minHeight;
            m_zoomFactor = 0.0f;
            // Set camera specific data to Video
            initVideo(m_focalLength, m_sensorWidth, m_frameWidth, m_frameHeight, m_cameraPosition == CAMERA_POSITION_BACK);
        }
        return ret;
    }

    /**
     * Close camera.
     * @return true if successful, otherwise false.
     */
    public synchronized boolean closeCam() {
        boolean ret = false;

        if (m_camera == null) {
            ret = false;
        } else {
            stopCapture();

            // The callback is cleared before release so no frame arrives for a released camera.
            m_camera.setPreviewCallbackWithBuffer(null);
            m_camera.release();
            m_camera = null;
            m_surfaceTexture = null;

            ret = true;
        }

        return ret;
    }

    public boolean isCameraOpened() {
        return m_camera != null;
    }

    /**
     * Get current camera position.
     * @return 0 - back, 1 - front.
     */
    public int getCameraPosition() {
        return m_cameraPosition;
    }

    /**
     * Set camera position to a_pos value.
     * @param a_pos 0 - back, 1 - front.
     * @return true if successful, otherwise false.
     */
    public synchronized boolean setCameraPosition(int a_pos) {
        boolean ret = true;
        if (m_camera == null || a_pos != m_cameraPosition) {
            // Read before closeCam, because closeCam calls stopCapture and clears m_isCapturing.
            boolean didRun = m_isCapturing; // grab capturing flag
            closeCam();
            // The camera reopens with the actual current frame size as the request, so the new
            // camera again picks its nearest supported size.
            boolean reopened = openCam(a_pos, m_frameWidth, m_frameHeight);
            if (reopened == false) {
                ret = false;
            } else {
                m_cameraPosition = a_pos;
                if (didRun) {
                    startCapture();
                }
                // Returns false when capture was running before but could not be restarted.
                if ( didRun != m_isCapturing) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Set camera focus mode as defined in native plugin example.
     * @param a_mode focus mode to set.
     * @return true if successful, otherwise false.
     */
    public synchronized boolean setCameraFocusMode(int a_mode) {
        boolean ret = false;

        if (m_camera != null) {
            // Cleared on every call, so any mode other than 5 stops the autofocus loop.
            m_triggerAutoContinuos = false;
            final Camera.Parameters params = m_camera.getParameters();
            switch(a_mode) {
            case 0: // Fixed
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                break;
            case 1: // Auto
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                break;
            case 5: // Trigger Auto Continuous
                m_triggerAutoContinuos = true;
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                break;
            case 2:
            	// trigger has no effect in CONTINUOUS_PICTURE
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                break;
            case 3:
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                break;
            case 4:
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                break;
            default:
                return false;
            }
            
            try {
                m_camera.setParameters(params);
            } catch(RuntimeException e) {
                return false;
            }
            
            // The parameters are read back because the device may keep a mode other than the one
            // requested. Autofocus is started only when the mode really is AUTO.
            Camera.Parameters cameraParams = m_camera.getParameters();
            if (cameraParams.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                m_isFocusing = true;
                m_camera.autoFocus(this);
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Get camera focus mode as defined in native plugin example.
     * @return current camera focus mode.
     */
    public synchronized int getCameraFocusMode() {
        int ret = 0;

        if (m_camera != null) {
            Camera.Parameters params = m_camera.getParameters();
            String focusMode = params.getFocusMode();
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
                ret = 0;
            } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // Modes 1 and 5 both use FOCUS_MODE_AUTO, so only the flag tells them apart.
                ret =  (m_triggerAutoContinuos) ? (5) : (1);
            } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                ret = 2;
            } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                ret = 3;
            } else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                ret = 4;
            }
        }

        return ret;
    }

    /**
     * Set camera zoom factor.
     * @param a_zoomFactor zoom factor in [0, 1] range.
     * @return true if successful, otherwise false.
     */
    public synchronized boolean setCameraZoom(float a_zoomFactor) {
        boolean ret = false;

        if (m_camera != null) {
            Camera.Parameters params = m_camera.getParameters();
            if (params.isZoomSupported()) {
                // Maps the factor onto the device's zoom steps, truncating toward zero. For
                // example, max zoom 60 and factor 0.5 give level 30; 0.99 gives 59.
                final int curZoomLevel = (int)(params.getMaxZoom() * a_zoomFactor);
                params.setZoom(curZoomLevel);
                try {
                    m_camera.setParameters(params);
                } catch(RuntimeException e) {
                    return false;
                }
                // The factor is stored only after the camera accepts it, so getCameraZoom reports
                // the last accepted value.
                m_zoomFactor = a_zoomFactor;
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Get current zoom factor.
     * @return zoom factor in [0, 1] range.
     */
    public synchronized float getCameraZoom() {
        return m_zoomFactor;
    }

    /**
     * Get current camera frame width.
     * @return
     */
    public int getCameraFrameWidth() {
        // Returns 1 rather than 0 while closed, so callers that divide by the frame size never
        // divide by zero.
        return (m_camera == null) ? (1) : (m_frameWidth);
    }

    /**
     * Get current camera frame height.
     * @return
     */
    public int getCameraFrameHeight() {
        return (m_camera == null) ? (1) : (m_frameHeight);
    }

    /**
     * Start capture from camera.
     * @return true if successful, otherwise false.
     */
    public synchronized boolean startCapture() {
        boolean ret = false;

        if (m_camera != null) {
            m_camera.setPreviewCallbackWithBuffer(this);
            // Buffers are queued after the buffered callback is set and before preview starts.
            // m_frameBuffer is allocated by openCamera, so this needs an open camera.
            for (int i = 0; i < FRAME_BUFFER_Q_SIZE; i++) {
                m_camera.addCallbackBuffer(m_frameBuffer[i]);
            }
            m_camera.startPreview();
            // Counters are reset so FPS is measured from the start of this capture only.
            m_frameCount = 0;
            m_lastFrameMs = -1;
            m_isCapturing = true;
            ret = true;
        }

        return ret;
    }

    /**
     * Stop capture from camera.
     * @return true if successful, otherwise false.
     */
    public synchronized boolean stopCapture() {
        boolean ret = false;

        if (m_camera != null) {
            m_camera.setPreviewCallbackWithBuffer(null);
            m_camera.stopPreview();

            m_isCapturing = false;
            ret = true;
        }

        return ret;
    }

    /**
     * Returns whether you are capturing or not.
     * @return true if capture is running, otherwise false.
     */
    public boolean isCaptureRunning() {
        return m_isCapturing;
    }

    /**
     * Set video capture frame size, following parameter must be respected:
     * 640x480 = 0
     * 480x360 = 1
     * 1280x720 = 2
     * 1920x1080 = 3
     * @param a_videoCaptureSizeParam parameter to respect frame size.
     * @return
     */
    public synchronized boolean setVideoCaptureFrameSize(int a_videoCaptureSizeParam) {
        boolean reopened = false;
        // Determine video capture frame size from param
        getVideoCaptureSize(a_videoCaptureSizeParam);
        // Close & open the camera with desired capture size
        if ((m_frameWidthParam > 0 && m_frameHeightParam > 0)) {
            // Stop capture, but save its status to reenable it later, if necessary
            boolean preCloseCameraState = m_isCapturing;
            // Close prev camera
            closeCam();
            // Open camera with desired capture size
            reopened = openCam(m_cameraPosition, m_frameWidthParam, m_frameHeightParam);
            // Restore video capture, if necessary
            if (reopened == true) {
                // Capture restarts only if it was running before the close and the reopen
                // succeeded.
                if (preCloseCameraState == true) {
                    // Restore capture
                    
                    startCapture();
                }
            }
        }
        
        return reopened;
    }

    /**
     * To be called when application is paused (Activity.onPause()). Saves capture state.
     */
    public synchronized void onApplicationPause() {
        // Save capturing state
        m_captureWasRunning = m_isCapturing;
    }

    /**
     * To be called when application is resumed (Activity.onResume()). Checks state and starts camera again, if state was capturing.
     */
    public void onApplicationResume() {
        // Resume application with saved state
        if (m_captureWasRunning == true) {
            // Resume condition

            // Start camera
            openCam(m_cameraPosition, m_frameWidth, m_frameHeight);
            // Start capture
            startCapture();

            // The saved state is consumed, so a second resume without a pause does nothing.
            m_captureWasRunning = false;
        }
    }

    /**
     * Returns true if device has a torch.
     * @return true is yes, otherwise false.
     */
    public boolean hasDeviceFlash() {
        // Requires setContext to have been called first.
        return m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Set torch mode:
     * Off = 1;
     * Torch = 2.
     * @param a_mode
     * @return
     */
    public synchronized boolean setTorchMode(int a_mode) {
        boolean ret = false;
        if (m_camera != null) {

            Camera.Parameters camParams = m_camera.getParameters();
            switch (a_mode) {
            case FLASH_MODE_OFF:
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
            case FLASH_MODE_ON:
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                break;
            default:
                return false;
            }

            // Unlike the other setters, a rejected parameter here throws to the caller.
            m_camera.setParameters(camParams);
            ret = true;
        }

        return ret;
    }

    /**
     * Return torch mode, mode can either be:
     * Off = 1;
     * Torch = 2;
     * Undefined = -1 (i.e not supported)
     * @return
     */
    public synchronized int getTorchMode() {
        int ret = FLASH_MODE_UNDEFINED;

        if (m_camera != null) {
            Camera.Parameters camParams = m_camera.getParameters();
            // A camera without a flash unit has no flash mode (null), which stays undefined.
            String mode = camParams.getFlashMode();
            if (Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
                ret = FLASH_MODE_OFF;
            } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
                ret = FLASH_MODE_ON;
            }
        }

        return ret;
    }


    /************************************************************************************************************************
     * CAMERA CALLBACKS
     ***********************************************************************************************************************/
    /**
     * Implements android.hardware.Camera.PreviewCallback class, frames are processed here and passed natively.
     */
    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // Update frame in native code
        updateFrame(data, data.length);

        // Return processed frame data to camera
        try {
            // m_camera is null once the camera is closed. The exception is swallowed, so a late
            // frame after closeCam is dropped.
            m_camera.addCallbackBuffer(data);
        } catch(NullPointerException e) {
            // Do nothing here, it's okay.
        }

        // Calculate FPS
        m_time.setToNow();
        final long currMs = m_time.toMillis(true);
        // The first frame only records a timestamp. After that, FPS is computed once at least 1000
        // ms have passed. For example, 30 frames over 1000 ms give 30.0.
        if (m_lastFrameMs > 0) {
            m_frameCount++;
            final double delta = currMs - m_lastFrameMs;
            if (delta >= 1000.0) {
                // Update results
                m_captureFps = (m_frameCount * 1000.0) / delta;
                // Reset accumulator
                m_frameCount = 0;
                m_lastFrameMs = currMs;
            }
        } else {
            m_lastFrameMs = currMs;
        }
    }

    /**
     * Implements android.hardware.Camera.AutoFocusCallback class.
     */
    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        if (m_triggerAutoContinuos)
        {
            // In mode 5 each finished pass starts another, so focus keeps cycling until the mode
            // changes.
            m_camera.autoFocus(this);
        }
        else
        {
            // This callback is triggered only when camera.autoFocus is
            // being trigger. So when autofocus ends, we have to
            // reset m_isFocusing flag.
            m_isFocusing = false;
        }
    }

    /**
     * Get current capture FPS.
     * @return FPS.
     */
    public synchronized double getCaptureFps() {
        return (m_isCapturing == true) ? (m_captureFps) : (0.0);
    }

    /**
     * Set focus and metering areas around the specified point of interest.
     * @param a_x x coordinate of the point of interest, in frame pixels.
     * @param a_y y coordinate of the point of interest, in frame pixels.
     */
    public synchronized void setPointOfInterest(final int a_x, final int a_y)
    {
        // Abort if camera or device context not set
        if (m_context == null || m_camera == null) {
            return;
        }

        // Cancel ongoing auto focus
        m_camera.cancelAutoFocus();
        // Any ongoing autofocus is cancelled first so the new areas apply to a fresh focus pass.
        m_isFocusing = false;

        final int focusSize = 100;

        // Map frame coordinates to the camera's [-1000, 1000] area range
        Point rectCenter = new Point((a_x * 2000 / m_frameWidth) - 1000, (a_y * 2000 / m_frameHeight) - 1000);
        Camera.Parameters camParams = m_camera.getParameters();
        Rect newRect = new Rect(rectCenter.x - focusSize, rectCenter.y - focusSize, rectCenter.x + focusSize, rectCenter.y + focusSize);
        int meteringWeight = 1000;

        {
            final Camera.Area focusArea = new Camera.Area(newRect, meteringWeight);
            final List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
            focusAreas.add(focusArea);
            // Focus areas are set only when the device supports at least one.
            if (camParams.getMaxNumFocusAreas() > 0)
            {
                camParams.setFocusAreas(focusAreas);
            }
        }

        {
            final Camera.Area meteringArea = new Camera.Area(newRect, meteringWeight);
            final List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
            meteringAreas.add(meteringArea);
            // Metering areas are likewise set only when supported.
            if (camParams.getMaxNumMeteringAreas() > 0)
            {
                camParams.setMeteringAreas(meteringAreas);
            }
        }

        try
        {
            m_camera.setParameters(camParams);
        }
        catch (final RuntimeException e)
        {
            // Rejected parameters are ignored
        }

        // The cancelled pass never calls back, so in auto focus (modes 1 and 5) the fresh pass is
        // started here; in mode 5 its callback re-arms the loop again.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camParams.getFocusMode()))
        {
            m_isFocusing = true;
            m_camera.autoFocus(this);
        }
    }

    /************************************************************************************************************************
     * NATIVE METHODS
     ***********************************************************************************************************************/
    /**
     * Update given camera frame.
     * @param data frame data.
     * @param len frame data length.
     */
    private native void updateFrame(byte[] data, int len);

    /**
     * Init camera in native code.
     */
    private native void initCameraObj();

    /**
     * Send initial camera data to Video manager.
     * @param a_focalLength camera focal lenght.
     * @param a_sensorWidth camera sensor width.
     * @param a_frameWidth frame width.
     * @param a_frameHeight frame height.
     * @param a_isBackCamera is this representing back camera (if true) OR front camera (if false).
     */
    private native void initVideo(float a_focalLength, float a_sensorWidth, int a_frameWidth, int a_frameHeight, boolean a_isBackCamera);

    /**
     * To notify auto-focus events to the Video Manager.
     * @param a_event must be FOCUS_STARTED_EVENT (1) or FOCUS_FINISHED_EVENT (2).
     */
    private native void nativeOnAutofocus(int a_event);

    /************************************************************************************************************************
     * PRIVATE METHODS
     ***********************************************************************************************************************/
    @SuppressWarnings("deprecation")
    private boolean openCamera(int a_pos) {
        // "fast" interface call, open camera minimum preview size.
        return openCamera(a_pos, PRIMARY_PREVIEW_WIDTH, PRIMARY_PREVIEW_HEIGHT);
    }

    /**
     * Open camera.
     * @param a_pos given camera position, define as
     * (a_pos == 0) -> BACK;
     * (a_pos == 1) -> FRONT;
     * (a_pos == 2) -> BACK, or FRONT if there is no back camera.
     * @param a_minFrameWidth requested frame width.
     * @param a_minFrameHeight requested frame height.
     * @return true if successful, otherwise false.
     */
    private synchronized boolean openCamera(int a_pos, int a_minFrameWidth, int a_minFrameHeight) {
        boolean ret = true;
        if (m_camera == null) {
            // If several cameras face the same way, the one with the highest index wins.
            int cameraCount = Camera.getNumberOfCameras();
            int backCameraIndex = -1;
            int frontCameraIndex = -1;
            int cameraIndex = -1;

            // Initialize camera info
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                // Parse camera info
                Camera.getCameraInfo(i, info);
                switch (info.facing)
                {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    backCameraIndex = i;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    frontCameraIndex = i;
                    break;
                }
            }

            // Given camera position is set.
            switch (a_pos) {
            case CAMERA_POSITION_BACK:
                cameraIndex = (backCameraIndex >= 0) ? (backCameraIndex) : (-1);
                break;
            case CAMERA_POSITION_FRONT:
                cameraIndex = (frontCameraIndex >= 0) ? (frontCameraIndex) : (-1);
                break;
            case CAMERA_POSITION_DEFAULT:
                // Get back camera
                cameraIndex = (backCameraIndex >= 0) ? (backCameraIndex) : (-1);
                // If back camera is not present, set front camera, if present
                if (cameraIndex < 0) {
                    cameraIndex = (frontCameraIndex >= 0) ? (frontCameraIndex) : (-1);
                }
                break;

            }

            // An index stays -1 when the requested facing is missing or the position code is
            // unknown.
            if (cameraIndex >= 0 && cameraIndex < cameraCount)
            {
                try {
                    m_camera = Camera.open(cameraIndex);
                } catch (RuntimeException exception) {
                    m_camera = null;
                    // On a failed open, m_camera is left null so callers see the camera as closed.
                    return false;
                }

                // Get camera params
                Camera.Parameters camParams = m_camera.getParameters();

                // Find the correct FPS range to be the most near to 30 fps
                int fps_range_min = 30000, fps_range_max = 30000;
                // FPS values are in thousandths of a frame, and ranges are compared by the sum of
                // their bounds against 60000. For example, [15000,30000] has a difference of
                // 15000, and [30000,30000] stops the search.
                int closest_fps_difference = 200000;
                List<int[]> suportedFpsRanges = camParams.getSupportedPreviewFpsRange();
                int target_fps_range = fps_range_min + fps_range_max;
                for (int[] range : suportedFpsRanges) {
                    int value = range[0] + range[1];
                    int difference = (target_fps_range > value) ? (target_fps_range - value) : (value - target_fps_range);
                    if (closest_fps_difference > difference) {
                        fps_range_min = range[0];
                        fps_range_max = range[1];
                        closest_fps_difference = difference;
                    }

                    // Value is found, stop loop
                    if (closest_fps_difference == 0)
                        break;
                }
                // Set the correct fps range to camera parameters
                camParams.setPreviewFpsRange(fps_range_min, fps_range_max);

                // Calculate FOV
                m_focalLength = camParams.getFocalLength();
                // Derives the sensor width from the focal length and the horizontal view angle, in
                // the same unit as the focal length. For example, f=4 and 60 degrees give
                // 2*4*tan(30°), about 4.62.
                final float horAngle = (float) Math.toRadians(camParams.getHorizontalViewAngle() / 2.0f);
                m_sensorWidth = 2.0f * m_focalLength * (float)Math.tan(horAngle);

                // Set preview format to YUV, this is needed for image processing

                // No support for different format
                List<Integer> formats = camParams.getSupportedPreviewFormats();
                // Frames are passed to native code as NV21, so a camera without NV21 preview is
                // released and the open fails.
                if (formats == null || formats.contains(ImageFormat.NV21)==false)
                {
                    m_camera.release();
                    m_camera = null;
                    return false;
                }

                camParams.setPreviewFormat(ImageFormat.NV21);

                // Set correct focus mode
                List<String> modes = camParams.getSupportedFocusModes();
                // Continuous-picture focus is the initial mode when available; otherwise the
                // device default stays.
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                {
                    camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                // Check supported preview size
                List<Camera.Size> previewSizes = camParams.getSupportedPreviewSizes();
                int closest_dim_difference = 200000;
                // Sizes are compared by width plus height. For example, a 1280x720 request has a
                // target of 2000; 1280x960 (2240) differs by 240, so a size summing exactly 2000
                // is chosen first.
                int target_dim = a_minFrameWidth + a_minFrameHeight;
                for (Camera.Size size : previewSizes) {
                    int value = size.width + size.height;
                    int difference = (target_dim > value) ? (target_dim - value) : (value - target_dim);
                    if (closest_dim_difference > difference) {
                        m_frameWidth = size.width;
                        m_frameHeight = size.height;
                        closest_dim_difference = difference;
                    }

                    // Value is found, stop loop
                    if (closest_dim_difference == 0)
                        break;
                }

                // Set camera preview size
                camParams.setPreviewSize(m_frameWidth, m_frameHeight);
                
                // Check camera preview size - if it is allowed get values from camera, if have troubles set default values
                Camera.Size size = camParams.getPreviewSize();
                // Read back, because the parameters object may not hold the size that was set.
                m_frameWidth  = size.width;
                m_frameHeight = size.height;
                
                // Set parameters to camera
                try {
                    m_camera.setParameters(camParams);
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                    
                    // In this case set default values
                    m_frameWidth = PRIMARY_PREVIEW_WIDTH;
                    m_frameHeight = PRIMARY_PREVIEW_HEIGHT;
                    
                    // Set values to the camera parameters
                    camParams.setPreviewSize(m_frameWidth, m_frameHeight);
                    m_camera.setParameters(camParams);
                }

                // Get bytes per pixel
                PixelFormat pixelfmt = new PixelFormat();
                PixelFormat.getPixelFormatInfo(ImageFormat.NV21,pixelfmt);
                // Calculate size of frame for callback buffer
                final int previewBufSize = m_frameWidth * m_frameHeight * pixelfmt.bitsPerPixel / 8;
                // Init buffers
                m_frameBuffer = new byte[FRAME_BUFFER_Q_SIZE][];
                
                // Create and set surface texture as the preview target
                m_surfaceTexture = new SurfaceTexture(0); 
                try {
                    m_camera.setPreviewTexture(m_surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                    // closeCam releases the camera and clears the texture.
                    closeCam();
                    return false;
                }
                
                // Alloc and add callback buffers
                for (int i = 0; i < FRAME_BUFFER_Q_SIZE; i++)
                {
                    m_frameBuffer[i] = new byte[previewBufSize];
                }

                // Track focus state
                setAutofocusMoveCallback(m_camera);
                m_currentFocusMode = camParams.getFocusMode();

            } else {
                // Every branch fails.
                switch (a_pos) {
                case CAMERA_POSITION_BACK:
                    ret = false;
                    break;
                case CAMERA_POSITION_FRONT:
                    ret = false;
                    break;
                default:
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Sets video capture frame size from given param.
     */
    private void getVideoCaptureSize(int a_param) {
        // Each code maps to a requested size; unknown codes map to 640x480.
        switch(a_param) {
        case VIDEO_CAPTURE_SIZE_640x480:
            m_frameWidthParam = 640;
            m_frameHeightParam = 480;
            break;
        case VIDEO_CAPTURE_SIZE_480x360:
            m_frameWidthParam = 480;
            m_frameHeightParam = 360;
            break;
        case VIDEO_CAPTURE_SIZE_1280x720:
            m_frameWidthParam = 1280;
            m_frameHeightParam = 720;
            break;
        case VIDEO_CAPTURE_SIZE_1920x1080:
            m_frameWidthParam = 1920;
            m_frameHeightParam = 1080;
            break;
        default:
            m_frameWidthParam = 640;
            m_frameHeightParam = 480;
            break;
        }
    }
    
    /**
     * Overridden where focus-move callbacks are available.
     */
    protected void setAutofocusMoveCallback(Camera camera) {
        // Default implementation does not track focus movement
    }

}
