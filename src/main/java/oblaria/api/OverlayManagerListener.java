package oblaria.api;

import android.content.Intent;

import oblaria.api.content.print.Image;

/**
 * This is delegate class that provides methods to handle overlay events
 */
public interface OverlayManagerListener {
    /**
     * This method is called to notify user about state change.
     * @param state indicates overlay state.
     * @param type indicates overlay type.
     */
    void onOverlayStateChanged(Overlay.State state, Overlay.Type type);

    /**
     * This method is called before user navigate, so user can modify Url.
     * @param image image entity object for which url should be loaded.
     * @param url original Url of page.
     * @return returns new or original Url of page.
     */
    String onUrlLoad(Image image, String url);

    /**
     * This method is called when user click on linked image.
     * @param image image entity object, which was clicked.
     * @param intent activity intent that can be used to transite to new screen.
     */
    void onTap(Image image, Intent intent);
}
