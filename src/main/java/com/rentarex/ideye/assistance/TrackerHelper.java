/*
 * Sends screen views and events to Google Analytics through one static tracker shared by all
 * methods. init creates the tracker with a key chosen by whether the service runs in production.
 * Before init, and after stop, every tracking call only logs an error. Each hit carries the Parse
 * installation ID as custom dimension 1 and is dispatched at once. Events in some categories get
 * the current location appended to their label.
 */
package com.rentarex.ideye.assistance;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rentarex.ideye.service.ServiceManager;
import com.parse.ParseInstallation;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import plugin.utils.Logger;

public final class TrackerHelper
{
    // Tracking constants
    public static final String CAPTURE_CATEGORY = "capture";
    public static final String CLIP_CATEGORY = "clip";
    public static final String COLLAGE_CATEGORY = "collage";

    public static final String FINDER_CAPTURE_ACTION = "finder";
    /**
     * Same string as FINDER_CAPTURE_ACTION; only the category tells the two apart.
     */
    public static final String FINDER_CLIP_ACTION = "finder";
    public static final String FINDER_OVERLAY_CLIP_ACTION = "finder_overlay";
    public static final String WEB_CLIP_ACTION = "web";
    public static final String OVERLAY_COLLAGE_ACTION = "overlay";
    public static final String ANIM3D_COLLAGE_ACTION = "3danim";

    private static final int DISPATCH_PERIOD_SEC = 10;
    private static final String LOG_TAG = "GoogleAnalytics";
    private static Tracker gaTracker = null;
    private static Context _context = null;

    // Initialize Google Analytic's manager
    public static final void init(Context context)
    {
        // Calling init while a tracker exists stops it instead of creating a new one, which leaves
        // tracking off until init is called again.
        if (gaTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            String gaKey = ServiceManager.isProduction() ? "UA-XXXXXXXX-1" : "UA-XXXXXXXX-2";

            gaTracker = analytics.newTracker(gaKey);
            // Kept so that stop and the track methods reach the same GoogleAnalytics instance.
            _context = context;
        } else {
            stop();
        }

        if (gaTracker != null) {
            gaTracker.enableExceptionReporting(false);
        } else {
            Logger.e(LOG_TAG, "Instance is empty");
        }
    }

    // Stop Google Analytic's manager
    public static final void stop()
    {
        if (gaTracker != null) {
            // Flushes queued hits before the tracker is dropped.
            GoogleAnalytics.getInstance(_context).dispatchLocalHits();

            gaTracker = null;
        } else {
            Logger.e(LOG_TAG, "Instance is empty");
        }
    }

    // Tracking screen on which event happens
    public static final void trackPageview(String pageURL)
    {
        if (gaTracker != null) {
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

            // The screen name is set on the tracker itself, so it also applies to later hits sent
            // through it.
            gaTracker.setScreenName(pageURL);
            gaTracker.send(builder.setCustomDimension(1, installation.getInstallationId()).build());

            GoogleAnalytics.getInstance(_context).dispatchLocalHits();
        } else {
            Logger.e(LOG_TAG, "Instance is empty");
        }
    }

    // Tracking an event in application
    public static final void trackEvent(String category, String action, String label, int value)
    {
        if (gaTracker != null) {
            // Of the category constants above, only CLIP_CATEGORY is in this list.
            String []locationCategories = { "recognition", "clip", "service" };
            List<String> locationCategoryList = Arrays.asList(locationCategories);

            // Add current latitude and longitude to tracking string if category is recognition, clipping, or service
            if (locationCategoryList.contains(category)) {
                Location location = LocationBroker.getLocation();

                // For example, the label "tap" at latitude 52.5 and longitude 13.4 becomes
                // "tap_52.500000_13.400000". A null or "None" label, or an unknown location, is
                // left unchanged. The default locale is used, so the decimal separator can differ.
                if (location != null && label != null && !label.equals("None"))
                    label = String.format(Locale.getDefault(), "%s_%f_%f", label, location.getLatitude(), location.getLongitude());
            }

            // Assign new label or default value if it is empty
            label = (label == null) ? "None" : label;

            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

            gaTracker.send(builder.setCategory(category).setAction(action).setLabel(label).setValue(value).setCustomDimension(1, installation.getInstallationId()).build());
            // Dispatching after each event sends it at once instead of waiting for a periodic
            // dispatch.
            GoogleAnalytics.getInstance(_context).dispatchLocalHits();
        } else {
            Logger.e(LOG_TAG, "Instance is empty");
        }
    }
}
