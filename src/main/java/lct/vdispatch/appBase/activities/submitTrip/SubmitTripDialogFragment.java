/*
 * A retained dialog that books the trip held in the session data. create sets the user and session
 * data. onCreate builds the trip/create request and starts CreateTripAsyncTask. The task sends the
 * request off the main thread, then on the main thread it dismisses the dialog and branches on the
 * answer. On success, saveTrip writes a Realm row from the request, the response and the session
 * data. Its local objectId is then passed to the tracking screen.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import io.realm.Realm;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import org.joda.time.DateTime;

/**
 * Progress dialog that sends trip/create for the booking session; on success it stores the trip,
 * closes the submit screen and starts tracking, else it shows the error and the screen stays.
 * Retained, so a rotation does not send the request again.
 */
public class SubmitTripDialogFragment extends BaseDialogFragment {

    /**
     * Set only by create and not kept in fragment arguments. They survive a rotation only because
     * the instance is retained.
     */
    private UserResponse mUser;
    private BookCabSessionData mData;

    public static SubmitTripDialogFragment create(UserResponse user, BookCabSessionData data) {
        SubmitTripDialogFragment fragment = new SubmitTripDialogFragment();
        fragment.mUser = user;
        fragment.mData = data;
        fragment.setRetainInstance(true);
        // The user cannot dismiss the progress dialog while the request is in flight; only
        // onPostExecute closes it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TripCreateRequestModel request = new TripCreateRequestModel();
        request.init(getActivity());
        // The request is filled from the session data on the main thread, before the background
        // task ever sees it.
        request.populate(mData);
        // The principal comes from the user passed to create, not from the stored current user.
        Principal p = UserService.getInstance().getPrincipal(getActivity(), mUser);
        // Arguments are positional: doInBackground casts args[0] to Principal and args[1] to the
        // request.
        new CreateTripAsyncTask().execute(p, request);
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, getString(R.string.busy_loading));
    }

    /**
     * Builds the local Trip and returns its objectId, a key from PrimaryKeyFactory that is
     * separate from the server's trip id. mData.fromPlace is dereferenced unchecked, so it must be
     * set. toPlace, vehicleType and the session date time may each be null and are then stored as
     * null.
     */
    private long saveTrip(TripCreateRequestModel request, TripCreateResponseModel response) {
        final Trip trip = new Trip();
        trip.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
        trip.setId(response.trip.id);
        trip.setUserId(mUser.id);
        trip.setStatus(response.trip.status);
        trip.setCancelable(response.trip.cancelable);
        trip.setCreatedAt(DateTimeHelper.millisUtcNow());
        DateTime departure = mData.getDateTime();
        trip.setDepartureAt(departure != null ? DateTimeHelper.toMillisUtc(departure) : null);
        trip.setFromAddress(mData.fromPlace.address);
        trip.setToAddress(mData.toPlace != null ? mData.toPlace.address : null);
        trip.setVehicleTypeName(mData.vehicleType != null ? mData.vehicleType.name : null);
        trip.setNotes(mData.notes);
        trip.setPaymentMethod(request.payment_method);
        // The server's estimate wins and the session's estimate is the fallback. For example, a
        // null server estimate with a session estimate of 12.5 stores 12.5.
        trip.setEstimatePrice(response.trip.estimate_price != null ? response.trip.estimate_price : mData.estimatePrice);
        trip.setPrice(response.trip.price);

        // The default Realm is opened and closed here. The finally block closes it even when the
        // transaction throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // insert leaves trip unmanaged, so getObjectId below still reads its field
                    // after the Realm is closed.
                    realm.insert(trip);
                }
            });
        } finally {
            realm.close();
        }
        return trip.getObjectId();
    }

    private class CreateTripAsyncTask extends AsyncTask<Object, Void, TripCreateResponseModel> {
        private TripCreateRequestModel mRequest;

        @Override
        protected TripCreateResponseModel doInBackground(Object... args) {
            try {
                Principal p = (Principal) args[0];
                mRequest = (TripCreateRequestModel) args[1];
                // Runs synchronously on the worker thread. A thrown exception and an unsuccessful
                // HTTP response (body() is null) both end as null, which shows the internet error.
                return PlexsussServiceFactory.create(p).tripCreate(mRequest).execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(TripCreateResponseModel response) {
            // Read before dismissing, because every branch below needs the activity.
            Activity activity = getActivity();
            // Allows state loss because the answer can arrive after the activity has saved its
            // state.
            dismissAllowingStateLoss();
            if (response == null) {
                DialogUtils.showErrorInternet(activity);
            } else if (response.code != ResponseCodes.OK || response.trip == null) {
                new AlertDialog.Builder(activity)
                        .setMessage(DialogUtils.getServerMessage(activity, response))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                // Saves first, because the tracking screen loads this row by objectId as soon as
                // it is created.
                long tripObjectId = saveTrip(mRequest, response);
                activity.finish();
                TrackingTripNavigator.getInstance().startTracking(activity, tripObjectId);
            }
        }
    }
}
