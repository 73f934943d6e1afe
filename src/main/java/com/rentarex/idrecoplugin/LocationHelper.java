package com.rentarex.idrecoplugin;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Feeds position, postal code and country code to native code on each location update.
 */
public class LocationHelper implements LocationListener {
    // Minimal time in milliseconds between 
    // two location updates.
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 600000;
    // Minimal distance in meters between 
    // two location updates.
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1000;

    /**
     * Non-null only while started; stop clears it.
     */
    private LocationManager m_locationManager = null;
    private Context m_context = null;
    private Geocoder m_gcoder = null;

    private boolean m_running = false;

    private boolean m_hasListener = false;
    
    /**
     * Constructor
     */
    public LocationHelper() {
        // Init native data
        initLocationHelperObj();
    }
    
    public synchronized void setContext(Context a_context) {
        m_context = a_context;
    }

    public synchronized boolean start() {
        boolean ret = false;

        // Calling start again while running returns true and does not register a second listener.
        if (m_running == true) {
            ret = true;
        } else {
            m_running = true;
            if (m_context == null) {
                m_running = false;
            } else {
                // Init location manager
                m_locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
                if (m_locationManager == null) {
                    m_running = false;
                } else {
                    // Get best provider
                    Criteria criteria = new Criteria();
                    // Only enabled providers are considered; with none enabled, start fails and
                    // returns false.
                    String provider = m_locationManager.getBestProvider(criteria, true);
                    if (provider == null) {
                        m_running = false;
                        m_locationManager = null;
                    } else {
                        // English locale, so address fields come back in English where they are
                        // localized.
                        m_gcoder = new Geocoder(m_context, Locale.ENGLISH);
                        // Init location updates; without location permission this throws, and start
                        // fails as with no provider.
                        try {
                            m_locationManager.requestLocationUpdates(provider, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, this);
                            m_hasListener = true;
                            ret = true;
                        } catch (SecurityException e) {
                            m_running = false;
                            m_locationManager = null;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public synchronized boolean stop() {
        if (m_running == true) {
            if (m_locationManager != null) {
                if (m_hasListener == true) {
                    m_locationManager.removeUpdates(this);
                    m_hasListener = false;
                }
            }

            m_running = false;
        }

        // Cleared even when not running, so stop always returns to the initial state and always
        // returns true.
        m_locationManager = null;
        m_gcoder = null;

        // Ret value
        return true;
    }

    public synchronized boolean isRunning() {
        return m_running;
    }

    /*
     * Location Listener Implementation
     */
    @Override
    public void onLocationChanged(Location a_location) {
        // Location got
        float lat = (float)a_location.getLatitude();
        float lon = (float)a_location.getLongitude();
        float alt = (float)a_location.getAltitude();
        // Stay null when geocoding is unavailable, fails or finds nothing; native code then
        // receives nulls.
        String zip = null;
        String country = null;
        // Got location from geocoder
        if (m_gcoder != null) {
            try {
                // Reverse geocoding uses float-rounded coordinates and may need the network. An
                // IOException leaves zip and country null.
                List<Address> addresses = m_gcoder.getFromLocation(lat, lon, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    zip = addresses.get(0).getPostalCode();
                    country = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                // Something must have happen with the net,
                // it's okay
            }
        }

        // Update state
        nativeUpdateData(lat, lon, alt, zip, country);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // DO NOTHING
    }

    @Override
    public void onProviderEnabled(String provider) {
        // DO NOTHING
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // DO NOTHING
    }

    /***********************************************************************************
     ** NATIVE BRIDGES
     ***********************************************************************************/
    /**
     * Init location helper object in
     * native code.
     */
    public native void initLocationHelperObj();

    /**
     * Update location helper state in
     * native code.
     * @param a_state the new state to set.
     */
    public native void nativeUpdateState(boolean a_state);

    /**
     * Update location data in
     * native code.
     * @param a_lat latitude.
     * @param a_lon longitude
     * @param a_alt altitude.
     * @param a_zip zip code.
     * @param a_country country.
     */
    private static native void nativeUpdateData(final float a_lat, final float a_lon, final float a_alt, final String a_zip, 
                                                final String a_country);
}
