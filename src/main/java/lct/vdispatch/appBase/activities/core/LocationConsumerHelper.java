package lct.vdispatch.appBase.activities.core;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import lct.vdispatch.appBase.utils.LocationManagerUtils;

/**
 * Forwards host lifecycle events to a GoogleApiClient and reports fused location fixes to the
 * owner.
 */
public class LocationConsumerHelper implements LifeCircleEventSourceListener {

    private static final String TAG = "LocationConsumerHelper";

    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    private static final String LOCATION_KEY = "location-key";
    private static final String LAST_UPDATED_TIME_KEY = "last-updated-time-string-key";

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * With a 10000 ms interval, the fastest interval works out to 5000 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private final MyConnectionCallbacks mConnectionCallbacks = new MyConnectionCallbacks();
    private final MyOnConnectionFailedListener mConnectionFailedListener =
            new MyOnConnectionFailedListener();

    private final MyLocationListener mLocationListener = new MyLocationListener();

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest mLocationRequest;
    /**
     * Tracks whether location updates have been requested.
     */
    private Boolean mRequestingLocationUpdates;
    /**
     * Represents a geographical location.
     */
    private Location mCurrentLocation;
    /**
     * Time when the location was updated.
     */
    private Date mLastUpdateTime;

    private final LocationConsumerOwner mOwner;

    public LocationConsumerHelper(LocationConsumerOwner owner) {
        mOwner = owner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialising twice would build a second client and drop the first one's callbacks.
        if (mGoogleApiClient != null) {
            // Already initialised; onCreateView calls this again.
            return;
        }

        // The defaults are set before the bundle is read, so saved values override them.
        mRequestingLocationUpdates = false;
        mLastUpdateTime = null;

        // updateValuesFromBundle accepts a null bundle, as on first launch.
        updateValuesFromBundle(savedInstanceState);
        buildGoogleApiClient();
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // onCreateView calls onCreate, which the guard in onCreate makes a no-op when both run.
        onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // onDestroyView disconnects the client but leaves the instance in place, so onCreate will
        // not rebuild it later.
        onDestroy();
    }

    @Override
    public void onStart() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        // The client is resumed only if updates were requested; before the connection exists,
        // onConnected starts them instead.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        Log.i(TAG, "Updating values from bundle");
        if (savedInstanceState != null) {
            // Each key is read only if present, so a partial bundle keeps the defaults for missing
            // values.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_KEY)) {
                mLastUpdateTime = (Date) savedInstanceState.getSerializable(
                        LAST_UPDATED_TIME_KEY);
            }
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {

        try {

            Context context = getContext();
            // Without an owner context, no client is built and every later call that checks for
            // null does nothing.
            if (context == null) return;

            Log.i(TAG, "Building GoogleApiClient");
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .addApi(LocationServices.API)
                    .build();
            // The request is created only after the client is built, so mLocationRequest is null
            // whenever mGoogleApiClient is.
            createLocationRequest();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the location request with high accuracy priority and a fast update interval.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Marks location updates as requested and starts them.
     */
    public void startRequestUpdateLocation() {

        // The flag is set even when the client is not yet connected, so onConnected or onResume
        // can start updates later.
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }

    public void stopRequestUpdateLocation() {

        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            stopLocationUpdates();
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        try {

            // Updates need either fine or coarse permission; when both are missing, the call
            // returns without any request or notification.
            Context context = getContext();
            if (context == null) return;

            // The final argument to {@code requestLocationUpdates()} is a LocationListener
            if (ActivityCompat.checkSelfPermission(context,
                    ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context,
                            ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            } else if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, mLocationListener);
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        try {
            // This is called even when the client may not be connected, and any exception thrown
            // is logged rather than propagated.
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, mLocationListener);
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * The owner supplies the context and receives every fix, including a possibly null last known
     * location.
     */
    public interface LocationConsumerOwner {

        Context getContext(LocationConsumerHelper sender);

        void onLocationChanged(LocationConsumerHelper sender, Location location);

    }

    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            mCurrentLocation = location;
            // mLastUpdateTime records when the fix was received on the device, not the fix's own
            // timestamp.
            mLastUpdateTime = new Date();

            raiseOnLocationChanged(mCurrentLocation);
        }
    }

    class MyConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        /**
         * Runs when a GoogleApiClient object successfully connects.
         */
        @Override
        public void onConnected(Bundle connectionHint) {
            // Gets the best and most recent location currently available, which may be null
            // in rare cases when a location is not available.
            Log.i(TAG, "Connected to GoogleApiClient");

            Context context = LocationConsumerHelper.this.getContext();
            if (context == null) return;

            if (ActivityCompat.checkSelfPermission(context,
                    ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context,
                            ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }

            // The last known location is fetched only when there is no current fix, either one
            // restored from the bundle or one already received.
            if (mCurrentLocation == null) {

                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                        mGoogleApiClient);
                mLastUpdateTime = new Date();

                // The owner is notified even if getLastLocation returned null.
                raiseOnLocationChanged(mCurrentLocation);
            }

            if (mRequestingLocationUpdates) {
                startLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The connection to Google Play services was lost for some reason. We call connect() to
            // attempt to re-establish the connection.
            Log.i(TAG, "Connection suspended");
            // The client reconnects only while updates are wanted; otherwise it stays suspended
            // until the next onStart.
            if (mRequestingLocationUpdates) {
                mGoogleApiClient.connect();
            }
        }
    }

    private class MyOnConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
            // onConnectionFailed.
            Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        }
    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Unboxing assumes onCreate has run; if it has not, a null flag would throw here.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        // A null location or time is saved as null, and restoring it gives null again.
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putSerializable(LAST_UPDATED_TIME_KEY, mLastUpdateTime);
    }

    private Context getContext() {
        if (mOwner != null)
            return mOwner.getContext(this);
        return null;
    }

    private void raiseOnLocationChanged(Location location) {
        // Only non-null fixes go into the shared LocationManagerUtils cache, so a null never
        // overwrites the cached last location.
        if (location != null)
            LocationManagerUtils.getInstance().setLastLocation(location);

        if (mOwner != null)
            mOwner.onLocationChanged(this, location);
    }
}
