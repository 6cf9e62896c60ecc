/*
 * Shows one stored trip, found by the local objectId in the intent, and keeps it current by
 * polling trip/details. mPollRunnable starts a TripDetailsAsyncTask only when none is running.
 * Each answer is merged into Realm through AppDataHelper, and then the next poll is scheduled.
 * onResume starts the loop and onPause stops it. Both the poll and cancel paths redraw through
 * updateTripToViews, which reads the row again and closes the screen once the trip is gone or
 * finished.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.NumberFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.NumberUtils;

/**
 * Plain tracking screen of one stored trip: status, driver, vehicle and price, refreshed from
 * trip/details every track_trip_timer_millis while shown. Cancel is offered while the trip is
 * cancelable; the screen closes when the trip ends, which brings the booking screen back.
 */
public class TrackingTripActivity extends BaseActivity {

    private static final String EXTRA_TRIP_OBJECT_ID = "trip_object_id";
    /**
     * Fallback poll interval in milliseconds, passed to NumberUtils.valueOf with the
     * track_trip_timer_millis setting.
     */
    private static final int DEFAULT_TRACK_TRIP_TIMER_MILLIS = 10000;

    private long mTripObjectId;
    private TextView mTvStatus;
    private TextView mTvDriverName;
    private TextView mTvVehicle;
    private TextView mTvPrice;
    private Button mBtnCancel;

    private final Handler mHandler = new Handler();
    /**
     * Non-null while a details request is running. It keeps polls from overlapping and is cleared
     * in onPostExecute or onPause.
     */
    private TripDetailsAsyncTask mDetailsAsyncTask;
    private final NumberFormat mCurrencyFormat = AppNumberFormats.getCurrencyFormat();

    /**
     * Skips when a poll is already running. trip_id comes from the stored row and is null if the
     * row no longer exists.
     */
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDetailsAsyncTask == null) {
                TripDetailsRequestModel request = new TripDetailsRequestModel();
                request.init(TrackingTripActivity.this);
                request.trip_id = getTripId();
                mDetailsAsyncTask = new TripDetailsAsyncTask();
                mDetailsAsyncTask.execute(UserService.getInstance().getCurrentPrincipal(TrackingTripActivity.this), request);
            }
        }
    };

    public static Intent createIntent(Context context, long tripObjectId) {
        Intent intent = new Intent(context, TrackingTripActivity.class);
        intent.putExtra(EXTRA_TRIP_OBJECT_ID, tripObjectId);
        return intent;
    }

    /**
     * The status as the user reads it; an unknown status shows as the array's first entry.
     */
    public static String getStatusText(Context context, int status) {
        String[] statuses = context.getResources().getStringArray(R.array.trip_statuses);
        // Index 0 is the fallback entry, so it is never chosen for a known status. With five
        // entries, status 3 shows entry 3, while status 0, a negative status or status 7 all show
        // entry 0.
        return status > 0 && status < statuses.length ? statuses[status] : statuses[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_trip);

        mTvStatus = (TextView) findViewById(R.id.tvStatus);
        mTvDriverName = (TextView) findViewById(R.id.tvDriverName);
        mTvVehicle = (TextView) findViewById(R.id.tvVehicle);
        mTvPrice = (TextView) findViewById(R.id.tvPrice);
        mBtnCancel = (Button) findViewById(R.id.btnCancel);

        // A missing extra gives 0. updateTripToViews then finishes unless a row with objectId 0
        // exists.
        mTripObjectId = getIntent().getLongExtra(EXTRA_TRIP_OBJECT_ID, 0);
        updateTripToViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes any queued run first, so repeated resumes never leave two polls scheduled.
        mHandler.removeCallbacks(mPollRunnable);
        mHandler.post(mPollRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mPollRunnable);
        if (mDetailsAsyncTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a cancelled poll cannot
            // schedule another one while the screen is hidden.
            mDetailsAsyncTask.cancel(true);
            mDetailsAsyncTask = null;
        }
    }

    /**
     * The trip is under way, so back leaves the app instead of returning to the booking screen.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    public void btnCancel_Clicked(View view) {
        // Blocks repeat taps until the cancel answer comes back.
        mBtnCancel.setEnabled(false);
        TripCancelRequestModel request = new TripCancelRequestModel();
        request.init(this);
        request.trip_id = getTripId();
        new CancelTripAsyncTask().execute(UserService.getInstance().getCurrentPrincipal(this), request);
    }

    private Trip getTrip() {
        // Queried on every call, so each read reflects what the last merge wrote.
        return getRealmForView().where(Trip.class).equalTo("objectId", mTripObjectId).findFirst();
    }

    private String getTripId() {
        Trip trip = getTrip();
        return trip != null ? trip.getId() : null;
    }

    private void updateTripToViews() {
        Trip trip = getTrip();
        // A missing row or a finished status closes the screen. A finished trip first shows its
        // final status as a toast.
        if (trip == null || TripStatus.isFinished(trip.getStatus())) {
            if (trip != null) {
                Toast.makeText(this, getStatusText(this, trip.getStatus()), Toast.LENGTH_SHORT).show();
            }
            finish();
            return;
        }

        mTvStatus.setText(getStatusText(this, trip.getStatus()));
        // A driver is shown only while the status counts as assigned, even if the row still holds
        // one.
        Driver driver = TripStatus.isAssigned(trip.getStatus()) ? trip.getCurrentDriver() : null;
        mTvDriverName.setText(driver != null ? driver.getName() : getString(R.string.tracking_no_driver));
        mTvVehicle.setText(driver != null ? driver.getVehicleName() + " · " + driver.getVehiclePlate() : null);
        // The final price is preferred over the estimate. For example, price null and estimate
        // 20.0 shows 20.0 in the currency format, and if both are null the field is blank.
        Double price = trip.getPrice() != null ? trip.getPrice() : trip.getEstimatePrice();
        mTvPrice.setText(price != null ? mCurrencyFormat.format(price) : null);
        // A null cancelable hides the button, the same as false.
        mBtnCancel.setVisibility(Boolean.TRUE.equals(trip.getCancelable()) ? View.VISIBLE : View.GONE);
    }

    private class TripDetailsAsyncTask extends AsyncTask<Object, Void, TripDetailsResponseModel> {
        @Override
        protected TripDetailsResponseModel doInBackground(Object... args) {
            try {
                return PlexsussServiceFactory.create((Principal) args[0])
                        .tripDetails((TripDetailsRequestModel) args[1]).execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(TripDetailsResponseModel response) {
            // Cleared first, so the next run of mPollRunnable can start a new request.
            mDetailsAsyncTask = null;
            // A failed poll keeps what is shown; the next one tries again.
            if (response != null && response.code == ResponseCodes.OK) {
                AppDataHelper.saveTripDetailsRequestModel(response);
                updateTripToViews();
            }
            // Does not reschedule once finishing, for example when updateTripToViews has just
            // closed a finished trip.
            if (!isFinishing()) {
                int timer = NumberUtils.valueOf(UserService.getInstance().getSettings().track_trip_timer_millis,
                        DEFAULT_TRACK_TRIP_TIMER_MILLIS);
                mHandler.postDelayed(mPollRunnable, timer);
            }
        }
    }

    private class CancelTripAsyncTask extends AsyncTask<Object, Void, TripCancelResponseModel> {
        @Override
        protected TripCancelResponseModel doInBackground(Object... args) {
            try {
                return PlexsussServiceFactory.create((Principal) args[0])
                        .tripCancel((TripCancelRequestModel) args[1]).execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(TripCancelResponseModel response) {
            // Re-enabled in every case. After a successful cancel, updateTripToViews hides the
            // button or closes the screen.
            mBtnCancel.setEnabled(true);
            if (response == null) {
                DialogUtils.showErrorInternet(TrackingTripActivity.this);
            } else if (response.code != ResponseCodes.OK || response.trip == null) {
                new AlertDialog.Builder(TrackingTripActivity.this)
                        .setMessage(DialogUtils.getServerMessage(TrackingTripActivity.this, response))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                // The cancel answer carries the trip, merged as a details answer would be.
                TripDetailsResponseModel details = new TripDetailsResponseModel();
                details.trip = response.trip;
                AppDataHelper.saveTripDetailsRequestModel(details);
                updateTripToViews();
            }
        }
    }
}
