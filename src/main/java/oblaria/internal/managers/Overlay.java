/*
 * Drives native rendering of the overlay attached to one print Image. getResource picks the path,
 * URL or value that the native calls are keyed by, and each instance method recomputes it. As a
 * result, load, unload, isLoaded, link, unlink and isLinked address the same native entry as long
 * as the image's action and resource state stay unchanged. load chooses a native loader from the
 * action type, and the chroma types parse colour-key options from the action value. The static
 * methods control global display flags and unloading and catch UnsatisfiedLinkError, which the
 * instance methods do not.
 */
package oblaria.internal.managers;

import android.text.TextUtils;

import oblaria.api.OverlayManager;
import oblaria.api.content.print.ActionType;
import oblaria.api.content.print.Image;
import oblaria.internal.api.Resource;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class Overlay {

  /**
   * May be null; getResource then yields null and the instance methods return false.
   */
  private Image image = null;

  static {
    SystemControl.ensureInitialized();
  }

  public Overlay(Image image) {
    this.image = image;
  }

  /**
   * Icons share one path from OverlayManager, downloadable content uses the local resource path
   * once it is ready, and other actions use the action value itself. A downloadable resource that
   * is not ready triggers update(false) and yields null, so the calling method returns false for
   * now.
   */
  private String getResource(){
    String resource = null;

    if (image != null) {
      ActionType action = image.getActionType();

      if (action != null) {
        if (action.isIcon()) {
          resource = OverlayManager.instance().getIconPath();
        }
        else if (action.isDownloadable()) {
          Resource imageResource = DataManager.instance().getImageResource(image);

          if (imageResource != null) {
            if (imageResource.isReady())
              resource = imageResource.getPath();
            else
              imageResource.update(false);
          }
        } else {
          resource = image.getActionValue();
        }
      }
    }

    return resource;
  }

  /**
   * Video, Sms, Url and Call all load as an icon, and HtmlStay and HtmlHide both use loadHtml.
   * Action types not listed leave the result false.
   */
  public  boolean load() {
    boolean loaded = false;

    String resource = getResource();

    if (TextUtils.isEmpty(resource)) {
      Logger.e("invalid resource.");
    } else {
      Logger.d("load(%s): %s", image.getActionType().toString(), resource);

      switch (image.getActionType()) {
        case Video:
        case Sms:
        case Url:
        case Call:
          loaded = Native.loadIcon(resource, false);
          break;
        case Model3D:
          loaded = Native.load3D(resource);
          break;
        case VideoEmbedded:
          // Plain embedded video: no looping, billboard or chroma key, with zero colour and
          // threshold.
          loaded = Native.loadMedia(resource, false, false, false, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
          break;
        case HtmlEmbedded:
          loaded = Native.loadHtmlEmbedded(resource);
          break;
        case HtmlStay:
          loaded = Native.loadHtml(resource);
          break;
        case HtmlHide:
          loaded = Native.loadHtml(resource);
          break;
        case ChromaOnce:
          loaded = loadGreenScreenMedia(resource, image.getActionValue(), false);
          break;
        case ChromaLoop:
          loaded = loadGreenScreenMedia(resource, image.getActionValue(), true);
          break;
      }
    }

    return loaded;
  }

  public  boolean unload() {
    String resource = getResource();

    return TextUtils.isEmpty(resource) ? false : Native.unload(resource);
  }

  public  boolean isLoaded() {
    String resource = getResource();

    return TextUtils.isEmpty(resource) ? false : Native.isLoaded(resource);
  }

  /**
   * The overlay is linked under the given image's id, which may differ from the image this Overlay
   * was built for. needsTrigger is true only when that image's action is HtmlStay.
   */
  public  boolean link(Image image) {
    boolean linked = false;

    String resource = getResource();
    if (!TextUtils.isEmpty(resource)) {
      String name = image.getId();
      linked = Native.link(resource, name, image.getActionType() == ActionType.HtmlStay);
    }

    return linked;
  }

  public  boolean unlink(Image image) {
    String resource = getResource();

    return TextUtils.isEmpty(resource) ? false : Native.unlink(resource, image.getId());
  }

  public  boolean isLinked(Image image) {
    String resource = getResource();

    return TextUtils.isEmpty(resource) ? false : Native.isLinked(getResource(), image.getId());
  }

  /**
   * Sets a global display flag that is not tied to any instance; a missing native library is only
   * logged.
   */
  public  static void showFeatures(boolean showFeatures) {
    try {
      Native.showFeatures(showFeatures);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }
  }

  public  static boolean areFeaturesVisible() {
    boolean visible = false;

    try {
      visible = Native.areFeaturesVisible();
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return visible;
  }

  public static void showBoundingBox(boolean showBounds) {
    try {
      Native.showBoundingBox(showBounds);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }
  }

  public static boolean isBoundingBoxVisible() {
    boolean visible = false;

    try {
      visible = Native.isBoundingBoxVisible();
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return visible;
  }

  public static boolean isVisible(String ID) {
    boolean visible = false;

    try {
      visible = Native.isVisible(ID);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return visible;
  }

  /**
   * Unloads every overlay rather than one resource; returns false when the native call is
   * unavailable.
   */
  public static boolean unload(boolean force) {
    boolean unloaded = false;

    try {
      unloaded = Native.unloadAll(force);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return unloaded;
  }

  /**
   * Reads options from the query of actionValue: transparent as r,g,b,a in 0..255, plus billboard
   * and threshold. Each colour channel is divided by 255, so transparent=0,255,0 gives red 0,
   * green 1.0 and blue 0, and alpha stays 0 because there is no fourth value. Options that are
   * missing or empty keep their zero or false defaults, and all of them do when the URI fails to
   * parse.
   */
  private static boolean loadGreenScreenMedia(String resource, String actionValue, boolean loop) {
    boolean billboard = false;
    float tr = 0.0f;
    float tg = 0.0f;
    float tb = 0.0f;
    float ta = 0.0f;
    float threshold = 0.0f;

    List<NameValuePair> list = null;

    try {
      list = URLEncodedUtils.parse(new URI(actionValue), "UTF-8");
    } catch (URISyntaxException e) {
      Logger.e(e);
    }

    if (list != null)
    {
      for (NameValuePair pair : list) {
        if (pair != null) {
          String name = pair.getName().trim();
          String param = pair.getValue() != null ? pair.getValue().trim() : null;

          if (name != null && !name.isEmpty() && param != null && !param.isEmpty()) {

            if (name.equalsIgnoreCase("transparent")) {

              // A non-numeric colour or threshold makes Float.valueOf throw NumberFormatException
              // out of this method.
              String tc[] = param.split(",");

              if (tc != null) {
                if (tc.length > 0) {
                  tr = Float.valueOf(tc[0].trim()) / 255.0f;
                }

                if (tc.length > 1) {
                  tg = Float.valueOf(tc[1].trim()) / 255.0f;
                }

                if (tc.length > 2) {
                  tb = Float.valueOf(tc[2].trim()) / 255.0f;
                }

                if (tc.length > 3) {
                  ta = Float.valueOf(tc[3].trim()) / 255.0f;
                }
              }
            } else if (name.equalsIgnoreCase("billboard")) {
              // Boolean.valueOf yields true only for "true" in any letter case; any other text
              // disables billboarding.
              billboard = Boolean.valueOf(param);
            } else if (name.equalsIgnoreCase("threshold")) {
              threshold = Float.valueOf(param);
            }
          }
        }
      }
    }

    // greenscreen is always true here, which separates chroma media from the plain embedded video
    // loaded in load.
    return Native.loadMedia(resource, loop, billboard, true, tr, tg, tb, ta, threshold);
  }

  /**
   * Passes the image id and its action value as the native id and overlay arguments, and returns
   * an empty string when the native call is unavailable.
   */
  public static String evaluateJavaScript(Image image, String script) {
    String result = "";

    try {
      result = Native.evaluateJavaScript(image.getId(), image.getActionValue(), script);
    } catch (UnsatisfiedLinkError e) {
      Logger.e(e);
    }

    return result;
  }

  /**
   * Native entry points keyed by resource path and, for linking, by overlay id.
   */
  private static final class Native {

    static native boolean loadIcon(String filepath, boolean isMedia);
    static native boolean loadMedia(String videopath, boolean looping, boolean billboard, boolean greenscreen, float red, float green, float blue, float alpha, float threshold);
    static native boolean loadHtml(String url);
    static native boolean loadHtmlEmbedded(String base64);
    static native boolean load3D(String filepath);
    static native boolean link(String filepath, String overlay, boolean needsTrigger);
    static native boolean unlink(String filepath, String overlay);
    static native boolean isLinked(String filepath, String overlay);
    static native void showFeatures(boolean visible);
    static native boolean areFeaturesVisible();
    static native void showBoundingBox(boolean visible);
    static native boolean isBoundingBoxVisible();
    static native boolean isLoaded(String filepath);
    static native boolean unloadAll(boolean force);
    static native boolean unload(String filepath);
    static native boolean isVisible(String filepath);
    static native boolean load(String filepath);
    static native String evaluateJavaScript(String id, String overlay, String script);

  }

}
