package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Activity;
import android.content.Context;

public class TrackingTripNavigator {
    private static final TrackingTripNavigator sInstance = new TrackingTripNavigator();

    public static TrackingTripNavigator getInstance() {
        return sInstance;
    }

    public boolean isResumePreviousTripNeeded(Context context) {
        return false;
    }

    public void resumePreviousTrip(Activity activity) {
    }
}
