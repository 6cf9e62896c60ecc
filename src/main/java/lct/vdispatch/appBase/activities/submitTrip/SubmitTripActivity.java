/*
 * Drives the screen where a rider confirms a cab booking: pickup and drop-off, day and time,
 * payment method, vehicle type, estimated price and card fee. All of these live in one
 * BookCabSessionData, which is read from saved state or the launching intent and written back in
 * onSaveInstanceState. Choosing a new address clears the price and starts EstimateAsyncTask, which
 * fetches a quote off the main thread and then updates the price and fee views. The date and time
 * pickers report to onDateSet and onTimeSet, which keep a minimum lead time for later bookings.
 * Submitting runs a chain of checks and then hands the user and booking to
 * SubmitTripDialogFragment.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Executor;

import lct.vdispatch.appBase.Const;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.placePicker.PlacePicker;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import retrofit2.Call;
import retrofit2.Response;

public class SubmitTripActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the three
     * values must stay distinct.
     */
    private static final int REQUEST_CHOOSE_FROM_ADDRESS = 1001;
    private static final int REQUEST_CHOOSE_TO_ADDRESS = 1002;
    private static final int REQUEST_CHOOSE_PAYMENT_METHOD = 1003;

    /**
     * Runs each estimate task on a new thread of its own instead of AsyncTask's default executor;
     * a null runnable is ignored.
     */
    private Executor mLongRunningExecutor = new Executor() {
        public void execute(Runnable r) {
            if (r != null) {
                new Thread(r).start();
            }
        }
    };

    // region Variables

    private View mLyRoot;
    private TextView mEtFrom;
    private TextView mEtTo;
    private TextView mEtNotes;
    private TextView mTvScreenTitle;
    private RelativeLayout mLyDay;
    private TextView mTvDayValue;
    private RelativeLayout mLyTime;
    private TextView mTvTimeValue;
    private RelativeLayout mLyFee;
    private TextView mTvFeeValue;
    private View mLyPaymentMethod;
    private TextView mTvPaymentMethodTitle;
    private TextView mTvPaymentMethodValue;
    private TextView mTvVehicleTypeValue;
    private ProgressBar mPgbPrice;
    private TextView mTvPriceValue;
    private ImageView mImgPriceRefresh;
    private TextView mTvPriceRefresh;
    private Button mBtnSubmit;

    /**
     * The booking in progress; pickers, the estimate task and submit all read and write this one
     * object.
     */
    private BookCabSessionData mData;

    /**
     * Set only in onCreate from the server settings; when true the day and time rows ignore taps,
     * so the booking stays for now.
     */
    private boolean mBookLaterDisabled;

    /**
     * Whether the last trip cost estimate failed.
     */
    private boolean mIsEstimateError;

    /**
     * Shared by the price text and the fee amount so both use the same currency format.
     */
    private final NumberFormat mCurrencyFormat = AppNumberFormats.getCurrencyFormat();
    // endregion

    // region Constructor & static

    public static Intent createIntent(Context context, BookCabSessionData data) {
        // The booking travels as a Serializable extra under "data", the same key onCreate reads
        // and onSaveInstanceState writes.
        Intent intent = new Intent(context, SubmitTripActivity.class);
        intent.putExtra("data", data);
        return intent;
    }

    // endregion

    // region Activity Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent extra, so edits made on this screen survive
        // recreation.
        if (savedInstanceState != null) {
            mData = (BookCabSessionData) savedInstanceState.getSerializable("data");
        }

        if (mData == null && getIntent() != null) {
            mData = (BookCabSessionData) getIntent().getSerializableExtra("data");
        }
        // Without booking data there is nothing to show, so the screen closes before inflating its
        // layout.
        if (mData == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_submit_trip);

        mLyRoot = findViewById(R.id.lyRoot);
        mEtFrom = (TextView) findViewById(R.id.etFrom);
        mEtTo = (TextView) findViewById(R.id.etTo);
        mEtNotes = (TextView) findViewById(R.id.etNotes);
        mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);

        mLyDay = (RelativeLayout) findViewById(R.id.lyDay);
        mTvDayValue = (TextView) findViewById(R.id.tvDayValue);

        mLyTime = (RelativeLayout) findViewById(R.id.lyTime);
        mTvTimeValue = (TextView) findViewById(R.id.tvTimeValue);

        mLyFee = (RelativeLayout) findViewById(R.id.lyFee);
        mTvFeeValue = (TextView) findViewById(R.id.tvFeeValue);

        mLyPaymentMethod = findViewById(R.id.lyPaymentMethod);
        mTvPaymentMethodTitle = (TextView) findViewById(R.id.tvPaymentMethodTitle);
        mTvPaymentMethodValue = (TextView) findViewById(R.id.tvPaymentMethodValue);

        mTvVehicleTypeValue = (TextView) findViewById(R.id.tvVehicleTypeValue);

        mPgbPrice = (ProgressBar) findViewById(R.id.pgbEstimatePrice);
        mTvPriceValue = (TextView) findViewById(R.id.tvEstimatePriceValue);
        mImgPriceRefresh = (ImageView) findViewById(R.id.imgRefreshEstimatePrice);
        mTvPriceRefresh = (TextView) findViewById(R.id.tvRefreshEstimatePrice);

        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);

        final Typeface fontOpenSans = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");

        if (mData.vehicleType != null) {
            mTvVehicleTypeValue.setText(mData.vehicleType.name);
        }

        mTvScreenTitle.setTypeface(fontOpenSans);

        KeyboardUtils.makeHideKeyboardOnTouch(mLyRoot);

        if (mData.fromPlace != null) {
            mEtFrom.setText(mData.fromPlace.address);
        }

        if (mData.toPlace != null) {
            mEtTo.setText(mData.toPlace.address);
        }

        updateDateTimeToViews();
        updatePaymentMethodToViews();

        // A quote is requested only when both ends are known and no price is cached; otherwise the
        // estimate widgets are hidden and any cached price is shown directly.
        if (mData.estimatePrice == null && mData.fromPlace != null && mData.toPlace != null) {
            startEstimateAsyncTask();
        }
        else {
            mTvPriceValue.setVisibility(View.INVISIBLE);
            mPgbPrice.setVisibility(View.INVISIBLE);
            mImgPriceRefresh.setVisibility(View.INVISIBLE);
            mTvPriceRefresh.setVisibility(View.INVISIBLE);
            if (mData.estimatePrice != null) {
                mTvPriceValue.setVisibility(View.VISIBLE);
                mTvPriceValue.setText(mCurrencyFormat.format(mData.estimatePrice));
            }
        }

        UserService userService = UserService.getInstance();
        SettingsResponse settings = userService.getSettings();
        // The flag is a nullable Boolean; null counts as false.
        Boolean book_later_disabled = settings.book_later_disabled;
        if (book_later_disabled != null && book_later_disabled) {
            mBookLaterDisabled = true;
        }

        configFeeViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen cannot book without a signed-in user, so it closes whenever it resumes with
        // none.
        if (UserService.getInstance().getCurrentUser() == null) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled payment picker still gets a check: the selected card is looked up in Realm
        // by its id, and if it is gone the selection is cleared.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_PAYMENT_METHOD) {
                if (Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
                    // The card id is read from the payment method's data map under "object_ID";
                    // without it no check is made.
                    final Long creditCardId = (Long) mData.paymentMethod.data.get("object_ID");
                    if (creditCardId == null) {
                        return;
                    }

                    // Drop the selected card if it no longer exists locally
                    if (getRealmForView().where(CreditCard.class).equalTo("objectId", creditCardId).count() == 0) {
                        mData.paymentMethod = null;
                        updatePaymentMethodToViews();
                    }
                }
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_CHOOSE_FROM_ADDRESS: {
                final PlaceInfo place = PlacePicker.getPlace(data);
                if (place != null) {
                    mData.fromPlace = place;
                    // Clearing the price first is required, because startEstimateAsyncTask does
                    // not request a new quote while a price is set.
                    mData.estimatePrice = null;
                    // The address text is only updated when the views exist.
                    if (mTvPriceValue != null) {
                        mTvPriceValue.setText(null);
                        mEtFrom.setText(place.address);
                    }
                    startEstimateAsyncTask();
                }
                break;
            }
            case REQUEST_CHOOSE_TO_ADDRESS: {
                final PlaceInfo place = PlacePicker.getPlace(data);
                if (place != null) {
                    mData.toPlace = place;
                    mData.estimatePrice = null;
                    if (mTvPriceValue != null) {
                        mTvPriceValue.setText(null);
                        mEtTo.setText(place.address);
                    }
                    startEstimateAsyncTask();
                }
                break;
            }
            case REQUEST_CHOOSE_PAYMENT_METHOD: {
                // Stored as returned and redrawn; updatePaymentMethodToViews also refreshes the
                // fee row.
                mData.paymentMethod = SelectPaymentMethodActivity.getPaymentMethod(data);
                updatePaymentMethodToViews();
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mData != null) {
            outState.putSerializable("data", mData);
        }
    }
    // endregion

    // region Events

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Only year, month and day are set, so the current time of day stays; picking today
        // therefore compares equal to or before now and is stored as no date, while tomorrow or
        // later is kept.
        final Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(year, month, day);

        final Calendar toDate = Calendar.getInstance();
        if (selectedDate.equals(toDate) || selectedDate.before(toDate)) {
            // Today or earlier: clear the date and re-validate the selected time
            mData.date = null;
            // A time that was fine for a future day may be too soon for today, so it is run
            // through onTimeSet again; the dialog argument is unused there, so null is passed.
            if (mData.time != null) {
                LocalTime time = mData.time;
                onTimeSet(null, time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute());
            }
        }
        else {
            mData.date = LocalDate.fromCalendarFields(selectedDate);
        }

        updateDateTimeToViews();
    }

    @Override
    public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {
        // The picked time is placed on today's date; it never rolls over to tomorrow.
        final Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, second);

        Calendar fifteenMinutesLater = Calendar.getInstance();
        fifteenMinutesLater.add(Calendar.MINUTE, Const.MIN_MINUTES_BOOK_LATER);
        if (mData.date == null) {
            // For today a time earlier than now plus the lead is dropped, which means now; with a
            // 15-minute lead at 14:00, 14:10 is dropped and 14:20 kept, and 09:00 is dropped too.
            if (time.before(fifteenMinutesLater)) {
                mData.time = null;
            }
            else {
                mData.time = LocalTime.fromCalendarFields(time);
            }
        }
        else {
            // On a future day any time is stored here; the full lead check runs again in
            // btnSubmit_Clicked.
            mData.time = LocalTime.fromCalendarFields(time);
        }

        updateDateTimeToViews();
    }

    public void lyPaymentMethod_Clicked(View view) {
        final UserService userService = UserService.getInstance();
        final SettingsResponse settings = userService.getSettings();

        // When card payments are turned off the picker is not opened; the payment resets to its
        // default and a toast explains that only cash is accepted.
        if (settings.cc_disabled) {
            if (mData != null) {
                mData.paymentMethod = null;
                updatePaymentMethodToViews();
            }
            Toast.makeText(this, R.string.only_accept_cash, Toast.LENGTH_SHORT).show();
        }
        else {
            startActivityForResult(SelectPaymentMethodActivity.createIntent(this, true), REQUEST_CHOOSE_PAYMENT_METHOD);
        }
        return;
    }

    public void etFrom_Clicked(View view) {
        final Intent intent = new Intent(this, PlacePicker.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The result comes back in onActivityResult under REQUEST_CHOOSE_FROM_ADDRESS and replaces
        // the pickup.
        startActivityForResult(intent, REQUEST_CHOOSE_FROM_ADDRESS);
    }

    public void etTo_Clicked(View view) {
        final Intent intent = new Intent(this, PlacePicker.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REQUEST_CHOOSE_TO_ADDRESS);
        // Zero animation resources turn off the transition for the place picker.
        overridePendingTransition(0, 0);
    }

    public void lyDay_Clicked(View view) {
        // Book later is turned off in settings, so the day cannot change.
        if (mBookLaterDisabled) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Past days cannot be chosen; picking today is still stored as no date by onDateSet.
        datePickerDialog.setMinDate(calendar);
        datePickerDialog.vibrate(true);
        datePickerDialog.dismissOnPause(true);
        datePickerDialog.show(getSupportFragmentManager(), "DatePickerDialog");
    }

    public void lyTime_Clicked(View view) {
        if (mBookLaterDisabled) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Opens at the current hour and minute in 24-hour mode.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);
        timePickerDialog.setThemeDark(false);
        timePickerDialog.vibrate(true);
        timePickerDialog.dismissOnPause(true);
        timePickerDialog.enableMinutes(true);
        timePickerDialog.show(getSupportFragmentManager(), "TimePickerDialog");
    }

    public void btnSubmit_Clicked(View view) {
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }

        if (mEtNotes != null) {
            // Notes are copied into the booking before the checks, so they are kept even when
            // submitting is refused.
            mData.notes = mEtNotes.getText().toString();
        }

        // Checks run in order, and the first failure shows its message and stops.
        if (mData.fromPlace == null) {
            Toast.makeText(this, R.string.submit_trip_from_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The drop-off is optional, but once it is set the quote must have arrived; a failed quote
        // blocks submitting until a refresh succeeds.
        if (mData.toPlace != null && mData.estimatePrice == null) {
            DialogUtils.showMessage(this, R.string.submit_trip_wait_for_estimate_price);
            return;
        }

        // Notes longer than 200 characters are refused.
        if (mData.notes != null && mData.notes.length() > 200) {
            Toast.makeText(this, R.string.submit_trip_notes_so_long, Toast.LENGTH_SHORT).show();
            return;
        }

        // A future day without a time, shown as "?", cannot be submitted.
        if (mData.date != null && mData.time == null) {
            Toast.makeText(this, R.string.submit_trip_time_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        // Time passes while the screen is open, so a scheduled time is checked again; with a
        // 15-minute lead, a booking for 14:20 is refused once the clock passes 14:05.
        DateTime dateTime = mData.getDateTime();
        if (dateTime != null && DateTime.now().plusMinutes(Const.MIN_MINUTES_BOOK_LATER).isAfter(dateTime)) {
            Toast.makeText(this, R.string.submit_trip_date_time_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        UserService userService = UserService.getInstance();
        SettingsResponse settings = userService.getSettings();
        // When cash is disabled and no card is chosen, a dialog offers to open the payment picker,
        // and this call returns without submitting either way.
        if (settings.cash_disabled && !Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
            final Intent intent = SelectPaymentMethodActivity.createIntent(this, true);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.please_select_payment_method)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(intent, REQUEST_CHOOSE_PAYMENT_METHOD);
                        }
                    })
                    .show();
            return;
        }

        // Every check passed; the dialog receives the current user and the booking.
        final SubmitTripDialogFragment dialogFragment = SubmitTripDialogFragment.create(user, mData);
        dialogFragment.show(getSupportFragmentManager(), "submit-dialog");
    }
    // endregion

    // region Trip

    private void updateDateTimeToViews() {
        // May run before the views exist, so it returns quietly in that case.
        if (mData == null || mTvDayValue == null) {
            return;
        }

        if (mData.date != null) {
            mTvDayValue.setText(DateTimeHelper.getDateFormatterForDisplay().print(mData.date));
        }
        else {
            mTvDayValue.setText(R.string.today);
        }

        // Time shows "?" when a day is set without a time, the formatted time when one is set, and
        // "now" otherwise.
        if (mData.date != null && mData.time == null) {
            mTvTimeValue.setText("?");
        }
        else if (mData.time != null) {
            mTvTimeValue.setText(DateTimeHelper.getTimeFormatterForDisplay().print(mData.time));
        }
        else {
            mTvTimeValue.setText(R.string.now);
        }
    }

    private void updatePaymentMethodToViews() {
        // Returns quietly when the booking or views are missing.
        if (mData == null || mLyPaymentMethod == null) {
            return;
        }

        if (Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
            // A card shows its description followed by a space.
            mTvPaymentMethodValue.setText(mData.paymentMethod.description + " ");
        }
        else {
            UserService userService = UserService.getInstance();
            SettingsResponse settings = userService.getSettings();
            // With cash disabled and no card, the value is left blank instead of claiming cash.
            if (settings.cash_disabled) {
                mTvPaymentMethodValue.setText(null);
            }
            else {
                mTvPaymentMethodValue.setText(R.string.cash);
            }
            mLyFee.setVisibility(View.GONE);
        }

        // The fee row depends on the payment method, so it is rebuilt after every change here.
        configFeeViews();
    }

    /**
     * Shows the fee row only for card payments with a positive fee percent, and hides it in every
     * other case.
     */
    private void configFeeViews() {
        if (mData == null || mLyFee == null) {
            return;
        }

        if (!Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
            mLyFee.setVisibility(View.GONE);
            return;
        }

        UserService userService = UserService.getInstance();
        SettingsResponse settings = userService.getSettings();
        if (settings.cc_fee_percent != null && settings.cc_fee_percent > 0) {
            mLyFee.setVisibility(View.VISIBLE);

            // The "0.#" pattern prints at most one decimal, so 2.0 shows as "2" and 2.5 as "2.5".
            String percent = new DecimalFormat("0.#").format(settings.cc_fee_percent);
            String feeName = getString(R.string.booking_fee);

            // With a positive price, the fee is that percent of the price rounded to two places
            // and shown after the percent; otherwise only the percent and the fee name are shown.
            if (mData.estimatePrice != null && mData.estimatePrice > 0) {
                double fee = NumberUtils.round(settings.cc_fee_percent / 100 * mData.estimatePrice, 2);
                String feeAmount = mCurrencyFormat.format(fee);
                mTvFeeValue.setText(String.format("+%s%% %s: %s", percent, feeName, feeAmount));
            }
            else {
                mTvFeeValue.setText(String.format("+%s%% %s", percent, feeName));
            }
        }
        else {
            mLyFee.setVisibility(View.GONE);
        }
    }

    public void imgRefreshEstimatePrice_Clicked(View view) {
        // Refresh only acts when no request is running and no price is known, so taps during a
        // request or after a success do nothing.
        if (mLastEstimateAsyncTask == null && mData.estimatePrice == null) {
            startEstimateAsyncTask();
        }
    }

    /**
     * The most recent estimate task; it is non-null while a request is running and is cleared by
     * that task's own onPostExecute.
     */
    private EstimateAsyncTask mLastEstimateAsyncTask;

    private void startEstimateAsyncTask() {
        if (mLastEstimateAsyncTask != null) {
            // Cancelling with interrupt stops the old request, and a cancelled AsyncTask skips
            // onPostExecute, so an old quote cannot overwrite a newer one.
            mLastEstimateAsyncTask.cancel(true);
            mLastEstimateAsyncTask = null;
        }

        // When the booking is missing, incomplete or already priced, no request is made; the price
        // is cleared and the price text is left visible but empty.
        if (mData == null || mData.estimatePrice != null || mData.fromPlace == null || mData.toPlace == null) {
            if (mData != null) {
                mData.estimatePrice = null;
                if (mTvPriceValue != null) {
                    mTvPriceValue.setText(null);
                    mTvPriceValue.setVisibility(View.VISIBLE);
                    mPgbPrice.setVisibility(View.INVISIBLE);
                    mImgPriceRefresh.setVisibility(View.INVISIBLE);
                    mTvPriceRefresh.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }

        final UserService userService = UserService.getInstance();

        // The principal is read on the main thread and passed to the task with the request.
        Principal p = userService.getCurrentPrincipal(this);

        final PlaceInfo fromPlace = mData.fromPlace;
        final PlaceInfo toPlace = mData.toPlace;
        final TripEstimateRequestModel request = new TripEstimateRequestModel();
        request.init(this);
        request.from_address = fromPlace.address;
        request.from_lat = fromPlace.lat;
        request.from_lon = fromPlace.lon;
        request.to_address = toPlace.address;
        request.to_lat = toPlace.lat;
        request.to_lon = toPlace.lon;
        // The quote is asked only for the booking's vehicle type, so vehicleType must be set by
        // now.
        request.vehicle_type_ids = Collections.singletonList(mData.vehicleType.id);

        mLastEstimateAsyncTask = new EstimateAsyncTask();
        // The argument order, principal then request, must match the casts in doInBackground.
        mLastEstimateAsyncTask.executeOnExecutor(mLongRunningExecutor, p, request);
    }
    // endregion

    // region Class EstimateAsyncTask

    private class EstimateAsyncTask extends AsyncTask<Object, Void, TripEstimateResponseModel> {
        /**
         * Runs on the main thread before the request: clears the price and error flag, shows the
         * spinner, and rebuilds the fee text without an amount.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mData.estimatePrice = null;
            mIsEstimateError = false;

            mPgbPrice.setVisibility(View.VISIBLE);
            mTvPriceValue.setVisibility(View.INVISIBLE);
            mImgPriceRefresh.setVisibility(View.INVISIBLE);
            mTvPriceRefresh.setVisibility(View.INVISIBLE);

            configFeeViews();
        }

        @Override
        protected TripEstimateResponseModel doInBackground(Object... args) {
            // Too few arguments yields null, which onPostExecute treats as an error.
            if (args == null || args.length < 2) {
                return null;
            }

            try {
                Principal p = (Principal) args[0];
                TripEstimateRequestModel request = (TripEstimateRequestModel) args[1];

                // The Retrofit call runs synchronously on this background thread; any exception,
                // including an interrupt from cancel(true), is logged and yields null.
                Call<TripEstimateResponseModel> call = PlexsussServiceFactory.create(p).tripEstimate(request);
                Response<TripEstimateResponseModel> response = call.execute();
                if (response != null) {
                    return response.body();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(TripEstimateResponseModel response) {
            // Runs on the main thread once the request finishes.
            if (mPgbPrice != null) {
                mPgbPrice.setVisibility(View.INVISIBLE);
            }

            // A missing body, a network failure and a server code other than OK are all treated
            // alike as an error, which shows the refresh icon instead of a price.
            if (response == null || response.code != ResponseCodes.OK) {
                mIsEstimateError = true;
            }

            mData.estimatePrice = null;
            // Takes the price of the result matching the booking's vehicle type; if several match,
            // the last one wins, and if none match the price stays null.
            if (!mIsEstimateError && response.results != null) {
                for (TripEstimateResponseModel.EstimateResult result : response.results) {
                    if (result.vehicle_type_id == mData.vehicleType.id) {
                        mData.estimatePrice = result.price;
                    }
                }
            }

            // Three outcomes: an error shows the refresh icon and text, no matching price shows
            // the "so far" text, and a price shows the formatted amount.
            if (mIsEstimateError) {
                mTvPriceValue.setVisibility(View.INVISIBLE);
                mPgbPrice.setVisibility(View.INVISIBLE);
                mImgPriceRefresh.setVisibility(View.VISIBLE);
                mTvPriceRefresh.setVisibility(View.VISIBLE);
            }
            else if (mData.estimatePrice == null) {
                mTvPriceValue.setVisibility(View.VISIBLE);
                mPgbPrice.setVisibility(View.INVISIBLE);
                mImgPriceRefresh.setVisibility(View.INVISIBLE);
                mTvPriceRefresh.setVisibility(View.INVISIBLE);
                mTvPriceValue.setText(R.string.so_far);
            }
            else {
                mTvPriceValue.setVisibility(View.VISIBLE);
                mPgbPrice.setVisibility(View.INVISIBLE);
                mImgPriceRefresh.setVisibility(View.INVISIBLE);
                mTvPriceRefresh.setVisibility(View.INVISIBLE);
                mTvPriceValue.setText(mCurrencyFormat.format(mData.estimatePrice));
            }

            // Clears the field only when it still points to this task, so a newer task started
            // meanwhile stays tracked.
            if (mLastEstimateAsyncTask == this) {
                mLastEstimateAsyncTask = null;
            }

            // The fee row is rebuilt so its amount reflects the new price.
            configFeeViews();
        }
    }
    // endregion
}
