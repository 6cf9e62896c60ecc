/*
 * Shares one process-wide last location fix, which any thread may set and read.
 */
package lct.vdispatch.appBase.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Keeps the device's last location fix for the whole app.
 */
public class LocationManagerUtils {
    private static final LocationManagerUtils sInstance = new LocationManagerUtils();
    /**
     * volatile so a fix set on one thread is seen by readers on others.
     */
    private volatile Location mLastLocation;

    public static LocationManagerUtils getInstance() {
        return sInstance;
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    public void setLastLocation(Location location) {
        mLastLocation = location;
    }

    public LatLng getLastLatLng() {
        // Copied once so the null check and the reads use the same fix even if another thread
        // replaces it meanwhile.
        Location location = mLastLocation;
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }
}
