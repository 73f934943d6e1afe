/*
 * Receives camera events that Camera hands to each non-null registered listener, after turning
 * native integer codes into Camera enums.
 */
package oblaria.api;

public interface CameraListener {

    /**
     * Unknown format codes arrive as Raw, because FrameFormat.fromValue falls back to it.
     */
    public void onSnapshot(byte[] frame, int width, int height, int length, Camera.FrameFormat format);
    public void onFrameReceived(byte[] frame, int width, int height, int length, Camera.FrameFormat format);
    public void onFocus(Camera.FocusState state);
    public void onError();
    public void onCameraChanged(Camera.Facing facing);
    public void onDisconnected();

}
