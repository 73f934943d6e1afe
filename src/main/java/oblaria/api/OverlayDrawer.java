package oblaria.api;

import oblaria.api.content.print.Image;

/**
 * Abstract class used to draw user defined overlay
 */
public abstract class OverlayDrawer {
    /**
     * Augment runs the built-in overlay alongside this drawer; Overload lets the drawer replace
     * it.
     */
    public enum Mode {
        Augment,
        Overload,
    }

    /**
     * Callback called when tracking of object associated with image starts
     * @param image image entity object, to which this drawer is linked.
     */
    public abstract void onStart(Image image);

    /**
     * Callback called during object tracking when verticals are changed
     * @param image image entity object, to which this drawer is linked.
     * @param info tracking information that contains object verticals
     */
    public abstract void onDraw(Image image, TrackingInfo info);

    /**
     * Callback called when tracking is lost
     * @param image image entity object, to which this drawer is linked.
     */
    public abstract void onStop(Image image);


}
