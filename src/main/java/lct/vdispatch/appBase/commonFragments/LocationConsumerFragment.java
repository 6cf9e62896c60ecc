/*
 * Forwards each lifecycle callback of a fragment with no view to its own LocationConsumerHelper,
 * and answers that helper's owner callbacks, so a subclass only overrides
 * onLocationChanged(Location) and reads getCurrentLocation. Updates are requested in onCreate
 * right after the helper has restored its state. On the way up the helper runs after super and on
 * the way down before super, so it starts after the fragment and stops before it.
 */
package lct.vdispatch.appBase.commonFragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import lct.vdispatch.appBase.activities.core.LocationConsumerHelper;

/**
 * A fragment that receives the device's location through a LocationConsumerHelper while it lives.
 */
public class LocationConsumerFragment extends Fragment implements LocationConsumerHelper.LocationConsumerOwner {
    /**
     * Created with the fragment itself as owner, so the helper calls back through getContext and
     * onLocationChanged below.
     */
    private final LocationConsumerHelper mLocationHelper = new LocationConsumerHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationHelper.onCreate(savedInstanceState);
        mLocationHelper.startRequestUpdateLocation();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLocationHelper.onCreateView(savedInstanceState);
        // No layout: the fragment exists only to receive locations.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationHelper.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocationHelper.onResume();
    }

    @Override
    public void onPause() {
        mLocationHelper.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mLocationHelper.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mLocationHelper.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mLocationHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mLocationHelper.onSaveInstanceState(outState);
    }

    protected Location getCurrentLocation() {
        return mLocationHelper.getCurrentLocation();
    }

    protected void onLocationChanged(Location location) {
    }

    @Override
    public Context getContext(LocationConsumerHelper sender) {
        // Null while the fragment is not attached to an activity.
        return getActivity();
    }

    @Override
    public void onLocationChanged(LocationConsumerHelper sender, Location location) {
        // Funnels the helper's callback to the overridable one-argument hook, which does nothing
        // by default.
        onLocationChanged(location);
    }
}
