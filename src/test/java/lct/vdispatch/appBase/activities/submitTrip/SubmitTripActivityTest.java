/*
 * Drives the trip submission screen and the screens it leads to, against the dispatch server on
 * loopback. Helpers open the activity through createIntent from a BookCabSessionData, wait for the
 * estimate price, and submit by clicking and waiting for the activity to finish. The first test
 * covers a full flow: submit now, track, cancel, submit for later, the booking screen resuming the
 * trip, and history listing both trips. The other tests cover the day, time, fee and payment
 * rules, and the estimate and create failures. They make requests fail by switching
 * CompanyConfig.BASE_URL_COMPANY between the server and a dead address.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import java.util.Calendar;

import lct.vdispatch.appBase.AppTests;
import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.Const;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.history.HistoryScreenActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.dispatchserver.DispatchServer;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubmitTripActivityTest {

    /**
     * Port 1 on loopback normally has no listener, so requests sent there fail at connection and
     * take the app's network-error path.
     */
    private static final String DEAD_URL = "http://127.0.0.1:1/";

    private static SubmitTripActivity open(BookCabSessionData data) {
        // The intent is built exactly as the app builds it, so the activity reads the session data
        // from its extras.
        Intent intent = SubmitTripActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), data);
        return Robolectric.buildActivity(SubmitTripActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null ? (TextView) dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }

    /**
     * Calls the date callback directly, skipping the picker UI. Joda months run 1 to 12 while the
     * callback takes Calendar months 0 to 11, so March is passed as 2.
     */
    private static void pickDay(SubmitTripActivity activity, LocalDate day) {
        activity.onDateSet(null, day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
    }

    private static SubmitTripActivity openWithEstimate() throws Exception {
        // Waits for the estimate to show a dollar price before returning, since clicking submit
        // earlier gives the wait-for-estimate dialog, as the last test shows.
        SubmitTripActivity activity = open(AppTests.bookingSession(true));
        AppTests.waitUntil(() -> text(activity, R.id.tvEstimatePriceValue).startsWith("$"));
        return activity;
    }

    private static Intent submit(SubmitTripActivity activity) {
        activity.findViewById(R.id.btnSubmit).performClick();
        // Finishing is the sign that the trip was accepted. The intent the activity started on the
        // way out is returned for the caller to follow.
        AppTests.waitUntil(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void submitsNowAndLaterTripsThenTracksCancelsAndListsThem() throws Exception {
        DispatchServer server = AppTests.server();
        AppTests.signIn(server, 1);

        // With no day or time picked, the app asks for the trip at once and the server stores it
        // as pending. The driver shown below comes from the server's details answer, which gives a
        // pending trip the nearest driver of its vehicle type.
        Intent tracking = submit(openWithEstimate());
        assertEquals(TrackingTripActivity.class.getName(), tracking.getComponent().getClassName());
        TrackingTripActivity track = Robolectric.buildActivity(TrackingTripActivity.class, tracking).setup().get();
        AppTests.waitUntil(() -> text(track, R.id.tvDriverName).equals("Carl Driver"));
        assertEquals("Toyota Camry · DC-1001", text(track, R.id.tvVehicle));
        assertEquals("Driver on the way", text(track, R.id.tvStatus));
        track.findViewById(R.id.btnCancel).performClick();
        AppTests.waitUntil(track::isFinishing);
        // After the cancel, the navigator no longer treats the trip as one to resume.
        assertFalse(TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(track));

        SubmitTripActivity later = openWithEstimate();
        // Picking tomorrow without a time is refused locally with a toast before any request is
        // sent.
        pickDay(later, LocalDate.now().plusDays(1));
        later.findViewById(R.id.btnSubmit).performClick();
        assertEquals(later.getString(R.string.submit_trip_time_missing), ShadowToast.getTextOfLatestToast());
        // Picking 10:00 tomorrow gives the request a departure time, and the server then stores
        // the trip as scheduled, not pending.
        later.onTimeSet(null, 10, 0, 0);
        submit(later);

        // the scheduled trip takes over the booking screen, for its user only
        BookCabActivity book = Robolectric.buildActivity(BookCabActivity.class).setup().get();
        boolean tracked = false;
        // Drains every intent the booking screen started, since others may come before the
        // tracking one.
        for (Intent next; (next = shadowOf(book).getNextStartedActivity()) != null; ) {
            tracked |= new ComponentName(book, TrackingTripActivity.class).equals(next.getComponent());
        }
        assertTrue(tracked);
        HistoryScreenActivity history = Robolectric.buildActivity(HistoryScreenActivity.class).setup().get();
        ListView list = history.findViewById(R.id.lvTrips);
        ListAdapter adapter = list.getAdapter();
        // History lists the two trips newest first: the scheduled trip at position 0 and the
        // cancelled one at position 1.
        assertEquals(2, adapter.getCount());
        View newest = adapter.getView(0, null, list);
        View oldest = adapter.getView(1, null, list);
        assertEquals("Scheduled", ((TextView) newest.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.tvTime)).getText().toString().endsWith(" 10:00"));
        assertEquals("Cancelled", ((TextView) oldest.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("1600 Pennsylvania Ave → Lincoln Memorial", ((TextView) oldest.findViewById(R.id.tvPlaces)).getText().toString());
        assertTrue(((TextView) oldest.findViewById(R.id.tvPrice)).getText().toString().startsWith("$"));

        // Signing in as user 2 must hide user 1's trips, leaving nothing to resume and an empty
        // history.
        AppTests.signIn(server, 2);
        assertFalse(TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(book));
        history = Robolectric.buildActivity(HistoryScreenActivity.class).setup().get();
        assertEquals(0, ((ListView) history.findViewById(R.id.lvTrips)).getAdapter().getCount());
    }

    @Test
    public void timeRulesFeeAndChecks() throws Exception {
        AppTests.signIn(AppTests.server(), 1);
        BookCabSessionData data = AppTests.bookingSession(false);
        // Removes the pickup place while book-later is also disabled in the saved settings; with
        // both in place, clicking the time row opens no picker and submit asks for a pickup.
        data.fromPlace = null;
        SettingsResponse settings = UserService.getInstance().getSettings();
        settings.book_later_disabled = true;
        UserService.getInstance().saveSettings(settings);
        SubmitTripActivity noPickup = open(data);
        noPickup.findViewById(R.id.lyTime).performClick();
        // Runs the work posted to the main looper, so a picker shown by the click would already be
        // in the fragment manager when checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(noPickup.getSupportFragmentManager().findFragmentByTag("TimePickerDialog"));
        noPickup.findViewById(R.id.btnSubmit).performClick();
        assertEquals(noPickup.getString(R.string.submit_trip_from_empty), ShadowToast.getTextOfLatestToast());

        // a card adds its fee; a time picked for today that has drawn too close is refused
        data = AppTests.bookingSession(false);
        data.paymentMethod = new PaymentMethodInfo();
        data.paymentMethod.name = Const.PAYMENT_METHOD_STRIPE;
        data.estimatePrice = 20.0;
        data.time = LocalTime.now().plusMinutes(5);
        SubmitTripActivity activity = open(data);
        // The card method adds 3.5% of the 20.00 estimate: 20 × 0.035 = 0.70.
        assertEquals("+3.5% booking fee: $0.70", text(activity, R.id.tvFeeValue));
        ((TextView) activity.findViewById(R.id.etNotes)).setText(new String(new char[201]).replace('\0', 'a'));
        // Notes of 201 characters are refused before the time is looked at.
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.submit_trip_notes_so_long), ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.etNotes)).setText("");
        activity.findViewById(R.id.btnSubmit).performClick();
        // With the notes cleared, a pickup 5 minutes from now today is the next thing refused.
        assertEquals(activity.getString(R.string.submit_trip_date_time_wrong), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.lyTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This time the time row does open the picker, unlike on the first activity.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TimePickerDialog"));

        // the 15-minute rule holds for today only: back to today, 5 minutes ahead becomes "now"
        pickDay(activity, LocalDate.now().plusDays(1));
        LocalTime soon = LocalTime.now().plusMinutes(5);
        // With tomorrow as the day, a time 5 minutes ahead of now is kept as typed.
        activity.onTimeSet(null, soon.getHourOfDay(), soon.getMinuteOfHour(), 0);
        assertEquals(soon.toString("HH:mm"), text(activity, R.id.tvTimeValue));
        Calendar today = Calendar.getInstance();
        // Calendar months are already 0-based, so they go in unchanged here, unlike in pickDay.
        activity.onDateSet(null, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertEquals("Today", text(activity, R.id.tvDayValue));
        // Going back to today turns that near time into Now instead of keeping a time that would
        // be refused.
        assertEquals("Now", text(activity, R.id.tvTimeValue));

        // without cash a card must be chosen first, through the payment screen
        settings = UserService.getInstance().getSettings();
        // With cash disabled, submit needs a card chosen first.
        settings.cash_disabled = true;
        UserService.getInstance().saveSettings(settings);
        activity.findViewById(R.id.lyPaymentMethod).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the payment screen with no method chosen. The result clears the shown method and
        // hides the fee row.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, SelectPaymentMethodActivity.buildData(null));
        assertEquals("", text(activity, R.id.tvPaymentMethodValue));
        assertEquals(View.GONE, activity.findViewById(R.id.lyFee).getVisibility());
        activity.findViewById(R.id.btnSubmit).performClick();
        // Without cash and without a card, submit stops at a dialog, not a toast.
        assertEquals(activity.getString(R.string.please_select_payment_method), dialogMessage());
    }

    @Test
    public void estimateRefreshAndCreateErrors() throws Exception {
        DispatchServer server = AppTests.server();
        UserResponse user = AppTests.signIn(server, 1);
        BookCabSessionData data = AppTests.bookingSession(true);
        // The dead URL is set before open(), so the estimate request made for the opening screen
        // fails.
        CompanyConfig.BASE_URL_COMPANY = DEAD_URL;
        SubmitTripActivity activity = open(data);
        View refresh = activity.findViewById(R.id.imgRefreshEstimatePrice);
        // The refresh icon shows once the estimate has failed.
        AppTests.waitUntil(() -> refresh.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.submit_trip_wait_for_estimate_price), dialogMessage());

        View word = activity.findViewById(R.id.tvRefreshEstimatePrice);
        assertTrue(word.isShown());
        // Pointing back at the server before the click lets the refresh succeed, which hides the
        // refresh label again.
        CompanyConfig.BASE_URL_COMPANY = server.baseUrl();
        refresh.performClick();
        AppTests.waitUntil(() -> text(activity, R.id.tvEstimatePriceValue).startsWith("$"));
        assertFalse(word.isShown());

        CompanyConfig.BASE_URL_COMPANY = DEAD_URL;
        // With an estimate present, submit reaches the create request, which fails at the dead
        // URL.
        activity.findViewById(R.id.btnSubmit).performClick();
        AppTests.waitUntil(() -> activity.getString(R.string.error_internet).equals(dialogMessage()));

        CompanyConfig.BASE_URL_COMPANY = server.baseUrl();
        // The server finds no user for this token, so every authorized endpoint answers
        // UNAUTHORIZED with this message, which the app shows unchanged.
        user.access_token = "expired";
        UserService.getInstance().saveCurrentUser(user);
        activity.findViewById(R.id.btnSubmit).performClick();
        AppTests.waitUntil(() -> "Please sign in again.".equals(dialogMessage()));
        assertFalse(activity.isFinishing());
        // None of the failed submits stored a trip locally.
        assertEquals(0, Realm.getDefaultInstance().where(Trip.class).count());
    }
}
