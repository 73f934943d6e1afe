/*
 * Singleton that reacts to recognizer tracking events by driving either app-supplied OverlayDrawer
 * objects or the built-in overlay for the tracked Image. Drawers are registered per image id
 * through attach and detach. On tracking start the drawer gets onStart, on "lynx" tracking updates
 * onDraw, and on loss onStop; the built-in overlay runs when no drawer is attached or the drawer's
 * mode is Augment. When an image's downloadable resource is not ready yet, the manager subscribes
 * to it, shows the shared progress bar, and loads and links the built-in overlay in
 * onResourceStateChanged once the resource reports ready. Static callbacks forward overlay state,
 * URL loads and taps to subscribed OverlayManagerListener objects.
 */
package oblaria.api;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import oblaria.api.content.print.ActionType;
import oblaria.api.content.print.Image;
import oblaria.internal.api.Resource;
import oblaria.internal.api.ResourceStateListener;
import oblaria.internal.managers.SystemManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class controls overlay objects
 */
public final class OverlayManager extends Subscription<OverlayManagerListener> implements ResourceStateListener {
    /**
     * Created lazily by instance(); the static callbacks below read instance.listeners directly,
     * so instance() must have been called before them.
     */
    private static OverlayManager instance = null;
    /**
     * Shared by all callers; stays null until setProgressBar is called, and while it is null
     * showProgressBar does nothing.
     */
    private static ProgressBar progressBar = null;
    /**
     * Maps Image.getId() to the app drawer and its mode, one entry per id, so attaching again for
     * the same id replaces the earlier pair.
     */
    private Map<String, Pair<OverlayDrawer, OverlayDrawer.Mode>> overlays = new HashMap<String, Pair<OverlayDrawer, OverlayDrawer.Mode>>();
    private String iconPath = null;

    private OverlayManager() {
    }

    public static OverlayManager instance() {
        if (instance == null) {
            instance = new OverlayManager();
        }

        return instance;
    }

    /**
     * Returns true when the image has a non-empty action value and either its action type is not
     * downloadable or its resource is already ready. Otherwise, if a resource exists, it
     * subscribes this manager, stores the image on the resource, requests update(false) and
     * returns false; a missing resource also gives false. The subscribe runs even when the
     * resource is ready.
     */
    private boolean isReady(Image image) {
        if (image == null) {
            return false;
        } else {

            ActionType actionType = image.getActionType();
            String actionValue = image.getActionValue();

            if (actionValue == null || actionValue.isEmpty()) {
                return false;
            }

            if (actionType.isDownloadable()) {
                Resource resource = DataManager.instance().getImageResource(image);

                if (resource != null) {
                    resource.subscribe(this);
                    if (!resource.isReady()) {
                        resource.setObject(image);
                        resource.update(false);
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Unloads the built-in overlay when the recognizer reaches Ready or Invalid; other states
     * leave it as it is.
     */
    public void onStateChanged(Recognizer recognizer) {
        if (recognizer.getState() == Recognizer.State.Ready ||
            recognizer.getState() == Recognizer.State.Invalid) 
        {
            oblaria.internal.managers.Overlay.unload(true);
        }
    }

    public void onRecognize(Recognizer recognizer, RecognizerResult result) {
    }

    public void onTrackingStart(Recognizer recognizer, RecognizerResult result) {
        String type = result.getFirstItem().getType();
        String value = result.getFirstItem().getValue();
        Logger.i( type + ", " + value);

        Image image = null;
        // A "lynx" value is a label looked up with Image.getImage. An "image" value is JSON whose
        // first entry of data.payload.publication.collection.image is parsed. Any other type
        // leaves image null, so nothing further happens.
        if (type.equalsIgnoreCase("lynx")) {
            image = Image.getImage(value);
        }
        else if (type.equalsIgnoreCase("image")) {
            try {
            JSONObject json = new JSONObject(value);

            JSONObject imageJson = json.getJSONObject("data").getJSONObject("payload").getJSONObject("publication").getJSONObject("collection").getJSONArray("image").getJSONObject(0);
            image = Image.fromJson(imageJson);
            } catch (JSONException e) {
                Logger.e(e);
            }
        }

        if (image != null) {
            if (!image.getActionType().isAvailable()) {
                Logger.w("Action type is not supported.");
            } else {
                // Without a network connection neither the drawer nor the built-in overlay is
                // started.
                if (SystemManager.isNetworkConnected()) {
                    OverlayDrawer overlay = null;
                    // Overload is only the default for when no drawer is attached for this id; in
                    // that case overlay stays null and the built-in path below runs anyway.
                    OverlayDrawer.Mode mode = OverlayDrawer.Mode.Overload;
                    if (overlays != null && overlays.size() > 0) {
                        Pair<OverlayDrawer, OverlayDrawer.Mode> od = overlays.get(image.getId());
                        if (od != null) {
                            overlay = od.first;
                            mode = od.second;
                        }
                    }

                    if (overlay != null) {
                        overlay.onStart(image);
                    }
                    // The built-in overlay runs when no drawer exists or the drawer asked for
                    // Augment; with Overload the drawer replaces it. If the resource is not ready,
                    // isReady has already subscribed this manager, so loading and linking happen
                    // later in onResourceStateChanged while the progress bar shows.
                    if (overlay == null || (overlay != null && mode  == OverlayDrawer.Mode.Augment)) {
                        if (isReady(image)) {
                            oblaria.internal.managers.Overlay builtInOverlay = new oblaria.internal.managers.Overlay(image);
                            if (!builtInOverlay.isLoaded()) {
                                builtInOverlay.load();
                            } else {
                                Logger.e("Overlay is already loaded.");
                            }
                            if (!builtInOverlay.isLinked(image)) {
                                builtInOverlay.link(image);
                            } else {
                                Logger.e("Overlay is already linked.");
                            }
                        } else {
                            showProgressBar(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards each tracking update only to the attached drawer. Results other than "lynx", images
     * with no drawer, and the built-in overlay get nothing here.
     */
    public void onTracking(Recognizer recognizer, RecognizerResult result, TrackingInfo info) {
        if (overlays != null && overlays.size() > 0) {
            String type = result.getFirstItem().getType();
            String value = result.getFirstItem().getValue();

            if (type.equalsIgnoreCase("lynx")) {
                Image image = Image.getImage(value);
                Pair<OverlayDrawer, OverlayDrawer.Mode> od = image != null ? overlays.get(image.getId()) : null;
                OverlayDrawer overlay = od != null ? od.first : null;

                if (overlay != null) {
                    overlay.onDraw(image, info);
                }
            }
        }
    }

    public void onTrackingLost(Recognizer recognizer, RecognizerResult result) {
        String type = result.getFirstItem().getType();
        String value = result.getFirstItem().getValue();
        Logger.i(type + ", " + value);

        ActionType actionType;
        // As in onTrackingStart, an "image" value is the JSON of its result; any other value is
        // looked up as a label.
        Image image = null;
        if (type.equalsIgnoreCase("image")) {
            try {
                image = Image.fromJson(new JSONObject(value).getJSONObject("data").getJSONObject("payload").getJSONObject("publication").getJSONObject("collection").getJSONArray("image").getJSONObject(0));
            } catch (JSONException e) {
                Logger.e(e);
            }
        } else {
            image = Image.getImage(value);
        }

        if (image != null) {
            if (!image.getActionType().isAvailable()) {
                Logger.w("Action type is not supported.");
            } else {

                actionType = image.getActionType();

                OverlayDrawer overlay = null;
                OverlayDrawer.Mode mode = OverlayDrawer.Mode.Overload;
                if (overlays != null && overlays.size() > 0) {
                    Pair<OverlayDrawer, OverlayDrawer.Mode> od = overlays.get(image.getId());
                    if (od != null) {
                        overlay = od.first;
                        mode = od.second;
                    }
                }

                if (overlay != null) {
                    overlay.onStop(image);
                }

                // Tears down the built-in overlay under the same condition that started it in
                // onTrackingStart. Unsubscribing undoes the resource.subscribe(this) made in
                // isReady, and the overlay is then unlinked if it is still linked.
                if (overlay == null || (overlay != null && mode  == OverlayDrawer.Mode.Augment)) {
                    String actionValue = image.getActionValue();
                    if (!TextUtils.isEmpty(actionValue)) {
                        if (actionType.isDownloadable()) {
                            Resource resource = DataManager.instance().getImageResource(image);
                            if (resource != null) {
                                resource.unsubscribe(this);
                            }
                        }
                    }
                    oblaria.internal.managers.Overlay builtInOverlay = new oblaria.internal.managers.Overlay(image);
                    if (builtInOverlay.isLinked(image)) {
                        builtInOverlay.unlink(image);
                    }
                }

                // Hidden on every loss of an image with an available action type, whichever path
                // ran above.
                showProgressBar(false);
            }
        }
    }

    /**
     * Loading shows the progress bar and every other state hides it. Then each non-null listener
     * receives the state and type, in that argument order.
     */
    protected static void onOverlayStateChanged(Overlay.Type type, Overlay.State state) {
        Logger.d("State of %s is changed to %s.", type.toString(), state.toString());

        switch (state) {
            case Loading:
                OverlayManager.showProgressBar(true);
                break;
            default:
                OverlayManager.showProgressBar(false);
                break;
        }

        if (instance.listeners != null) {
            synchronized (instance.listeners) {
                for (OverlayManagerListener listener : instance.listeners) {
                    if (listener != null) {
                        listener.onOverlayStateChanged(state, type);
                    }
                }
            }
        }
    }

    protected static void setProgressBar(ProgressBar value) {
        progressBar = value;
    }

    /**
     * The only skipped case is show=true while the bar is already VISIBLE, so repeated show calls
     * do not raise and re-layout it again. Hiding always sets INVISIBLE, which keeps the bar's
     * layout space, unlike GONE.
     */
    protected static void showProgressBar(boolean show) {
        if (progressBar != null) {
            synchronized (progressBar) {
                if (!(progressBar.getVisibility() == View.VISIBLE && show)) {
                    if (show) {
                        progressBar.bringToFront();
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.bringToFront();
                        progressBar.requestLayout();
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onResourceStateChanged(Resource resource) {

        Image image = (Image) resource.getObject();
        if (image != null && resource.isReady()) {
            oblaria.internal.managers.Overlay overlay = new oblaria.internal.managers.Overlay(image);
            if (!overlay.isLoaded()) {
                overlay.load();
            } else {
                Logger.e("Overlay is already loaded.");
            }
            if (!overlay.isLinked(image)) {
                overlay.link(image);
            } else {
                Logger.e("Overlay is already linked.");
            }
        }
    }

    @SuppressWarnings("unused")
    protected static void onStateChanged(final int type, final int state) {
        onOverlayStateChanged(Overlay.Type.fromValue(type), Overlay.State.fromValue(state));
    }

    @SuppressWarnings("unused")
    protected static String onUrl(final String label, final String url) {
        // Group 1 is the last path segment up to the first '-' or ':'. For
        // ".../@@CLOSE_OVERLAY@@-x" or ".../@@CLOSE_OVERLAY@@:x" group 1 is "@@CLOSE_OVERLAY@@".
        Pattern p = Pattern.compile("/([^/:-]+)([-:])?([^/]+)?$");
        Matcher m = p.matcher(url);

        // For the close marker the built-in overlay is unloaded and listeners are still told about
        // the URL, but their result is dropped and null is returned. Any other URL returns
        // whatever notify yields.
        if (m.find() && m.group(1) != null && m.group(1).equalsIgnoreCase("@@CLOSE_OVERLAY@@")) {
            oblaria.internal.managers.Overlay.unload(false);
            notify(label, url);
            return null;
        } else {
            return notify(label, url);
        }
    }

    /**
     * Each listener gets the original url, not the previous listener's result. Because result is
     * overwritten on each call, the value from the last non-null listener wins; with no listeners
     * the url comes back unchanged.
     */
    private static String notify(final String label, final String url) {
        if (instance.listeners != null) {
            synchronized (instance.listeners) {
                Image image = Image.getImage(label);
                String result = url;
                for (OverlayManagerListener listener : instance.listeners) {
                    if (listener != null) {
                        result = listener.onUrlLoad(image, url);
                    }
                }
                return result;
            }
        }

        return url;
    }

    @SuppressWarnings("unused")
    protected static void onTap(final String label) {
        Image image = Image.getImage(label);

        if (image != null && instance.hasSubscribers()) {
            Intent intent = null;

            switch (image.getActionType()) {
                case Url:
                case Video: {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setData(Uri.parse(image.getActionValue()));
                }
                break;

                case Call: {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + image.getActionValue()));
                }
                break;

                case Sms:
                {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("sms:" + image.getActionValue()));
                }
                break;

                default:
                    intent = null;
            }

            if (instance.listeners != null) {
                synchronized (instance.listeners) {
                    for (OverlayManagerListener listener : instance.listeners) {
                        if (listener != null) {
                            listener.onTap(image, intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlinks the image first, then unloads only if the overlay no longer reports it linked.
     * Returns unload's result, or false when the image stayed linked.
     */
    public boolean close(Image image) {
        boolean result = false;

        oblaria.internal.managers.Overlay overlay = new oblaria.internal.managers.Overlay(image);
        if (overlay.isLinked(image)) {
            overlay.unlink(image);
        }

        if (!overlay.isLinked(image)) {
            result = overlay.unload();
        }

        return result;
    }

    public String evaluateJavaScript(Image image, String scriptText) {
        return oblaria.internal.managers.Overlay.evaluateJavaScript(image, scriptText);
    }

    /**
     * Stores the path only if the file exists; otherwise the previous path is kept and a warning
     * is logged.
     */
    public void setIconPath(String path) {
        File file = new File(path);
        if (file != null && file.exists()) {
            iconPath = path;
        } else {
            Logger.w("Ivalid file.");
        }
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * Visibility is looked up by the image's action value, not its id.
     */
    public boolean isVisible(Image image) {
        return oblaria.internal.managers.Overlay.isVisible(image.getActionValue());
    }

    /**
     * Returns false and stores nothing when the image or drawer is null; otherwise the pair
     * replaces any drawer already attached for that id.
     */
    public boolean attach(Image image, OverlayDrawer overlay, OverlayDrawer.Mode mode) {
        if (image != null && overlay != null) {
            if (overlays != null) {
                overlays.put(image.getId(), new Pair<OverlayDrawer, OverlayDrawer.Mode>(overlay, mode));
            }
        } else {
            Logger.w("Invalid image and/or overlay.");
            return false;
        }

        return true;
    }

    /**
     * Same as the three-argument attach with Mode.Overload, so the drawer replaces the built-in
     * overlay.
     */
    public boolean attach(Image image, OverlayDrawer overlay) {
        if (image != null && overlay != null) {
            if (overlays != null) {
                overlays.put(image.getId(), new Pair<OverlayDrawer, OverlayDrawer.Mode>(overlay, OverlayDrawer.Mode.Overload));
            }
        } else {
            Logger.w("Invalid image and/or overlay.");
            return false;
        }

        return true;
    }

    /**
     * Returns true for any non-null image, even when no drawer was attached for its id.
     */
    public boolean detach(Image image) {
        if (image == null) {
            Logger.w("Invalid image.");
            return false;
        }

        if (overlays != null) {
            overlays.remove(image.getId());
        }
        return true;
    }
}
