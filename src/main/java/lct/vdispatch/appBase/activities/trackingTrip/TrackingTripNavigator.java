/*
 * Finds the signed-in user's unfinished trip in Realm and opens TrackingTripActivity for it. The
 * check and the resume each run the query again, so they can disagree if the stored trips change
 * in between. startTracking is also called directly after a trip is booked.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Activity;
import android.content.Context;

import io.realm.Realm;
import io.realm.Sort;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * Sends the signed-in user to the tracking screen while one of their stored trips is unfinished.
 */
public class TrackingTripNavigator {
    /**
     * Created eagerly. The instance holds no state, so every call reads Realm afresh.
     */
    private static final TrackingTripNavigator sInstance = new TrackingTripNavigator();

    public static TrackingTripNavigator getInstance() {
        return sInstance;
    }

    /**
     * The objectId of the signed-in user's newest unfinished trip, or null when there is none.
     */
    private Long findUnfinishedTripObjectId() {
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            // Walks the user's trips from the highest objectId down and returns the first one that
            // is not finished. The id is a primitive copy, so it is still valid after the Realm
            // closes.
            for (Trip trip : realm.where(Trip.class).equalTo("userId", user.id).sort("objectId", Sort.DESCENDING).findAll()) {
                if (!TripStatus.isFinished(trip.getStatus())) {
                    return trip.getObjectId();
                }
            }
            return null;
        } finally {
            realm.close();
        }
    }

    public boolean isResumePreviousTripNeeded(Context context) {
        return findUnfinishedTripObjectId() != null;
    }

    public void resumePreviousTrip(Activity activity) {
        // Re-queries rather than trusting an earlier isResumePreviousTripNeeded result; when
        // nothing is found, it does nothing.
        Long tripObjectId = findUnfinishedTripObjectId();
        if (tripObjectId != null) {
            startTracking(activity, tripObjectId);
        }
    }

    public void startTracking(Activity activity, long tripObjectId) {
        activity.startActivity(TrackingTripActivity.createIntent(activity, tripObjectId));
    }
}
