package oblaria.api;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.Utils;

public final class Camera extends Subscription<CameraListener> {

    static {
        // Runs once when the class loads, so system setup is done before any Native method can be
        // called.
        SystemControl.ensureInitialized();
    }

    /*
     * The camera instance is created lazily by instance().
     */
    private Camera() { super(); }

    /**
     * Static event dispatchers read this field. Events that arrive before the first instance()
     * call find it null and are dropped.
     */
    private static Camera instance = null;

    /**
     * This call initiates the camera instance creation.
     * @return
     *      The camera instance.
     */
    public static synchronized Camera instance() {
        // Created on first use and reused afterwards; synchronized so that two first calls build
        // only one camera.
        if (instance == null) {
            instance = new Camera();
            Logger.v("Camera is instantiated: " + instance);
        }
        // Callers get whatever Utils.protect returns for the single instance, not the field
        // itself.
        return Utils.protect(instance, Utils.Access.FromEverywhere);
    }

    /**
     * This starts the camera session.
     *
     * @return
     *     True if the camera session has been opened successfully, false otherwise.
     */
    public synchronized boolean open() {
        Logger.e("opening..");
        boolean status = false;
        // Idempotent: a session that is already open reports true without calling into native code
        // again.
        if (isOpen()) {
            Logger.w("already open.");
            status = true;
        } else {
            // An UnsatisfiedLinkError means the native side is unavailable. It is logged and the
            // call returns false instead of propagating.
            try {
                status = Native.open();
            } catch (final UnsatisfiedLinkError e) {
                Logger.e(e);
            }
            Logger.e(String.valueOf(status));
        }
        return status;
    }

    /**
     * This shuts the camera session down.
     *
     * @return
     *     True if the camera session has been closed successfully, false otherwise.
     */
    public synchronized boolean close() {
        Logger.v("closing..");
        boolean status = false;
        // Closing a session that is not open counts as success, so repeated close() calls are
        // harmless.
        if (!isOpen()) {
            Logger.w("already closed.");
            status = true;
        } else {
            try {
                status = Native.close();
            } catch (final UnsatisfiedLinkError e) {
                Logger.e(e);
            }
            Logger.v(String.valueOf(status));
        }
        return status;
    }

    /**
     * This checks whether the camera session is already opened.
     *
     * @return
     *     True if the session is already opened, false otherwise.
     */
    public synchronized boolean isOpen() {
        boolean isOpen = false;
        // A link failure reads as "not open". Because open() and close() rely on this, they take
        // their native path in that case.
        try {
            isOpen = Native.isOpen();
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(isOpen));
        return isOpen;
    }

    /**
     * This starts the camera session preview.
     *
     * @return
     *     True if the camera session preview has been started successfully, false otherwise.
     */
    public synchronized boolean start() {
        Logger.v("starting..");
        boolean status = false;
        // Same short-circuit as open(): an already running preview reports true.
        if (isStarted()) {
            Logger.w("Already started.");
            status = true;
        } else {
            try {
                status = Native.start();
            } catch (final UnsatisfiedLinkError e) {
                Logger.e(e);
            }
            Logger.v(String.valueOf(status));
        }
        return status;
    }

    /**
     * This stops the camera session preview.
     *
     * @return
     *     True if the camera session preview has been stopped successfully, false otherwise.
     */
    public synchronized boolean stop() {
        Logger.d("stopping..");
        boolean status = false;
        // Stopping a preview that is not running counts as success.
        if (!isStarted()) {
            Logger.w("already stopped.");
            status = true;
        } else {
            try {
                status = Native.stop();
            } catch (final UnsatisfiedLinkError e) {
                Logger.e(e);
            }
            Logger.v(String.valueOf(status));
        }
        return status;
    }

    /**
     * This checks whether the camera session preview is started.
     *
     * @return
     *     True if the session has been started successfully, false otherwise.
     */
    public synchronized boolean isStarted() {
        boolean isStarted = false;
        try {
            isStarted = Native.isStarted();
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(isStarted));
        return isStarted;
    }

    /**
     * This gets the current zoom level.
     *
     * @return
     *     The current zoom level.
     */
    public float getZoom() {
        // 0 is returned when the native call cannot be linked, so 0 does not by itself mean a real
        // zoom level.
        float zoom = 0;
        try {
            zoom = Native.getZoom();
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(zoom));
        return zoom;
    }

    /**
     * This changes the current zoom level.
     *
     * @param zoom
     *     The zoom ratio.
     *
     * @return
     *     True if the zoom level has been changed successfully, false otherwise.
     */
    public boolean setZoom(final float zoom) {
        boolean status = false;
        try {
            status = Native.setZoom(zoom);
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(status));
        return status;
    }

    /**
     * This checks whether the device's camera has a light.
     *
     * @return
     *     True if the camera has light, false otherwise.
     */
    public boolean hasLight() {
        boolean hasLight = false;
        try {
            hasLight = Native.hasLight();
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(hasLight));
        return hasLight;
    }

    /**
     * This checks whether the camera light is on.
     *
     * @return
     *     True if the camera light is on, false otherwise.
     */
    public boolean isLightOn() {
        boolean isLightOn = false;
        try {
            // Light state is only queried when a light exists. A camera without one always reports
            // false here.
            boolean hasLight = Native.hasLight();
            Logger.v(String.valueOf(hasLight));
            if (hasLight) {
                isLightOn = Native.isLightOn();
            }
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(isLightOn));
        return isLightOn;
    }

    /**
     * This turns the camera light on/off.
     *
     * @param on
     *     True to turn the light on, false to turn the light off.
     *
     * @return
     *     True if the camera light has been changed successfully, false otherwise.
     */
    public boolean turnLight(final boolean on) {
        Logger.v("requested: " + String.valueOf(on));
        boolean status = false;
        try {
            status = Native.turnLight(on);
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(status));
        return status;
    }

    /**
     * This gets the camera frame for current session in specified format.
     *
     * @param format
     *     The format to store the frame.
     *
     * @return
     *     The frame buffer. Null on error.
     */
    public byte[] getFrame(FrameFormat format) {
        Logger.v("requested: " + format.name());
        byte[] result = null;
        // Frames are only read from a started preview; otherwise null is returned without a native
        // call. format must not be null, because name() is called on it first.
        if (!isStarted()) {
            Logger.w("camera is not started.");
        } else {
            try {
                result = Native.getFrame(format.value);
            } catch (final UnsatisfiedLinkError e) {
                Logger.e(e);
            }
        }
        return result;
    }

    /**
     * This sets the focus mode.
     *
     * @param focus
     *     The focus mode.
     *
     * @return
     *     True if the focus has been set successfully, false otherwise.
     */
    public boolean setFocus(final Focus focus) {
        Logger.v("requested: " + focus.name());
        boolean status = false;
        try {
            status = Native.setFocus(focus.value);
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(status));
        return status;
    }

    /**
     * This gets the focus mode.
     *
     * @return
     *     The focus mode.
     */
    public Focus getFocus() {
        // None is the fallback when the native call fails. Unknown native codes also map to None
        // in fromValue.
        Focus focus = Focus.None;
        try {
            focus = Focus.fromValue(Native.getFocus());
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(focus.name());
        return focus;
    }

    /**
     * This set the camera that will be used within next session.
     *
     * @param facing
     *         The camera identifier.
     *
     * @return
     *     True if the camera identifier has been set successfully, false otherwise.
     */
    public boolean setFacing(final Facing facing) {
        Logger.v("requested: " + facing.name());
        boolean status = false;
        try {
            status = Native.setFacing(facing.value);
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(status));
        return status;
    }

    /**
     * This gets the camera currently in use.
     *
     * @return
     *     The camera identifier.
     */
    public Facing getFacing() {
        // Back is the fallback both on link failure and for codes Facing.fromValue does not know.
        Facing facing = Facing.Back;
        try {
            facing = Facing.fromValue(Native.getFacing());
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(facing.name());
        return facing;
    }

    /**
     * This gets the duration of the current camera session.
     *
     * @return
     *     The session duration.
     */
    public double getSessionDuration() {
        double duration = 0.0;
        try {
            duration = Native.getSessionDuration();
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(duration));
        return duration;
    }

    /**
     * This gets the video frame rate of the current session.
     *
     * @return
     *     The frames per second.
     */
    public double getVideoFPS() {
        double fps = 0.0;
        try {
            fps = Native.getVideoFPS();
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(fps));
        return fps;
    }

    /**
     * This sets the focus point.
     *
     * @param x
     *     The X coordinate of focus point.
     * @param y
     *     The Y coordinate of focus point.
     *
     * @return
     *     True on success, false otherwise.
     */
    public boolean setPointOfInterest(final float x, final float y) {
        Logger.v("requested: (%f, %f)", x, y);
        boolean res = false;
        try {
            res = Native.setPointOfInterest(x, y);
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(res));
        return res;
    }

    /**
     * This enables camera frames playback.
     *
     * @param flag
     *     True to enable playback, false otherwise.
     */
    public void enablePlayback(final boolean flag) {
        Logger.v("requested: " + String.valueOf(flag));
        try {
            // Controls whether onFrameReceived events are produced for listeners.
            Native.setOnFrameReceivedEnabled(flag);
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
    }

    /**
     * This checks whether camera frames playback is enabled.
     *
     * @return
     *     True if the frame playback is enabled, false otherwise.
     */
    public boolean isPlaybackEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = Native.isOnFrameReceivedEnabled();
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.e(String.valueOf(isEnabled));
        return isEnabled;
    }

    /**
     * This requests to snap the current camera preview frame in the specified format.
     * <p>
     *     NOTE: Unlike getFrame() this call invokes onSnapshot() event upon successful completion.
     * </p>
     *
     * @param format
     *     The format to store the snapshot.
     *
     */
    public void snapshot(FrameFormat format) {
        Logger.v("requested: " + format.name());
        try {
            // No frame is returned here. The result arrives later through onSnapshot on the
            // registered listeners.
            Native.snapshot(format.value);
        } catch (final UnsatisfiedLinkError e) {
            Logger.e(e);
        }
    }

    /**
     * Each constant carries the integer code exchanged with native code, so the codes must stay in
     * step with that side.
     */
    public enum Facing {
        //@formatter:off
        /** Indicates that camera faces the back of the device. */ Back(0),
        /** Indicates that camera faces the front of the device. */ Front(1);
        //@formatter:on

        private int value = -1;

        Facing(int value) {
            this.value = value;
        }

        /**
         * An unknown code is logged and mapped to Back instead of failing.
         */
        protected static Facing fromValue(int value) {
            for (Facing fm: Facing.values()) {
                if (fm.value == value) {
                    Logger.v("%d -> %s", value, fm.name());
                    return fm;
                }
            }
            Logger.w("Facing for %d is not defined.", value);
            return Back;
        }
    }

    public enum Focus {
        //@formatter:off
        /** Turns off user-controlled focusing. */ None(0),
        /** Locks focus as soon as camera is ready. */ Auto(1),
        /** Continually adjust focus to keep it sharp. */ Continuos(2),
        /** Locks focus at hardware's infinity for much distant objects. */ Infinitive(3),
        /** Locks focus at hardware's macro position for very close objects. */ Macro(4),
        /** Triggers the camera to focus immediately and locks focus as soon as camera is ready. */ Trigger(5);
        //@formatter:on

        private int value = -1;

        Focus(int value) {
            this.value = value;
        }

        /**
         * An unknown code is logged and mapped to None.
         */
        protected static Focus fromValue(int value) {
            for (Focus fm: Focus.values()) {
                if (fm.value == value) {
                    Logger.v("%d -> %s", value, fm.name());
                    return fm;
                }
            }
            Logger.w("Focus mode for %d is not defined. Returning the default value: %s.", value, None.name());
            return None;
        }
    }

    public enum FrameFormat {
        Raw(0), Jpeg(1);

        private int value = 0;

        FrameFormat(int value) {
            this.value = value;
        }

        /**
         * An unknown code maps silently to Raw, with no log entry.
         */
        protected static FrameFormat fromValue(int value) {
            for (FrameFormat format: FrameFormat.values()) {
                if (format.value == value) {
                    return format;
                }
            }
            return Raw;
        }
    }

    public enum FocusState {
        Focused(0), Focusing(1);

        private int value = -1;

        private FocusState(int value) {
            this.value = value;
        }

        /**
         * An unknown code is logged and treated as Focusing, so an unrecognised state never reads
         * as focused.
         */
        protected static FocusState fromValue(int value) {
            for (FocusState state: FocusState.values()) {
                if (state.value == value) {
                    Logger.v("%d -> %s", value, state.name());
                    return state;
                }
            }
            Logger.w("Focus state for %d is not defined.", value);
            return Focusing;
        }
    }

    /**
     * Static entry points for native events. Each one does nothing until instance() has created
     * the camera.
     */
    protected static void onDisconnected() {
        Logger.v();
        if (instance != null && instance.listeners != null) {
            // Listeners are notified while the listeners monitor is held. A slow or blocking
            // listener delays the others and anything else that synchronizes on the list.
            synchronized (instance.listeners) {
                for (CameraListener listener: instance.listeners) {
                    // Null entries in the list are skipped.
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                }
            }
        }
    }

    protected static void onError() {
        Logger.v();
        if (instance != null && instance.listeners != null) {
            synchronized (instance.listeners) {
                for (CameraListener listener: instance.listeners) {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        }
    }

    protected static void onFocus(final int state) {
        Logger.v();
        if (instance != null && instance.listeners != null) {
            synchronized (instance.listeners) {
                for (CameraListener listener: instance.listeners) {
                    if (listener != null) {
                        // The raw state code is converted once per listener through
                        // FocusState.fromValue, with Focusing as the fallback.
                        listener.onFocus(FocusState.fromValue(state));
                    }
                }
            }
        }
    }

    protected static void onCameraChanged(int value) {
        Logger.v();
        if (instance != null && instance.listeners != null) {
            synchronized (instance.listeners) {
                for (CameraListener listener: instance.listeners) {
                    if (listener != null) {
                        // Unknown facing codes reach listeners as Back.
                        listener.onCameraChanged(Facing.fromValue(value));
                    }
                }
            }
        }
    }

    /**
     * Every listener receives the same frame array, so a change made by one listener is visible to
     * the ones after it.
     */
    protected static void onFrameReceived(byte[] frame, int width, int height, int length, int format) {
        Logger.v();
        if (instance != null && instance.listeners != null) {
            synchronized (instance.listeners) {
                for (CameraListener listener: instance.listeners) {
                    if (listener != null) {
                        // length is passed through unchanged beside the array, together with the
                        // width and height.
                        listener.onFrameReceived(frame, width, height, length, FrameFormat.fromValue(format));
                    }
                }
            }
        }
    }

    protected static void onSnapshot(byte[] frame, int width, int height, int length, int format) {
        Logger.v();
        if (instance != null && instance.listeners != null) {
            synchronized (instance.listeners) {
                for (CameraListener listener: instance.listeners) {
                    if (listener != null) {
                        // Same delivery rules as onFrameReceived; this is where results requested
                        // through snapshot() arrive.
                        listener.onSnapshot(frame, width, height, length, FrameFormat.fromValue(format));
                    }
                }
            }
        }
    }

    /**
     * The JNI symbols are derived from the package, class and method names, so renaming any of
     * them breaks native linkage and shows up as UnsatisfiedLinkError.
     */
    private static final class Native {
        static native boolean open();
        static native boolean close();
        static native boolean isOpen();

        static native boolean start();
        static native boolean stop();
        static native boolean isStarted();

        static native float getZoom();
        static native boolean setZoom(float zoom);

        static native boolean hasLight();
        static native boolean isLightOn();
        static native boolean turnLight(boolean on);

        static native byte[] getFrame(int format);
        static native boolean setPointOfInterest(float x, float y);
        static native void setOnFrameReceivedEnabled(boolean flag);
        static native boolean isOnFrameReceivedEnabled();

        static native void snapshot(int format);

        static native boolean setFocus(int focus);
        static native int getFocus();

        static native boolean setFacing(int facing);
        static native int getFacing();

        static native double getSessionDuration();
        static native double getVideoFPS();
    }
}
