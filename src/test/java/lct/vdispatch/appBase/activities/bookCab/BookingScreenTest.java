/*
 * Drives the booking screen under Robolectric against the DispatchServer that AppTests provides,
 * with the device geocoder and the Play services check replaced by the shadows declared here. Each
 * test first calls open, which signs in user 1, lets the splash screen fetch the settings, applies
 * the test's edit and starts BookCabActivity from the splash's intent. The small helpers then read
 * texts, tap views and take started intents from mActivity. Places are chosen through PlacePicker
 * by pick, and map effects are observed through proxy delegates built by host, whose addMarker
 * calls land in mMarkers.
 */
package lct.vdispatch.appBase.activities.bookCab;

import static lct.vdispatch.appBase.AppTests.waitUntil;
import static lct.vdispatch.appBase.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.internal.*;
import com.google.android.gms.maps.model.*;
import com.google.android.material.navigation.NavigationView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import lct.vdispatch.appBase.*;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.locationNotFound.LocationNotFoundActivity;
import lct.vdispatch.appBase.activities.placePicker.PlacePicker;
import lct.vdispatch.appBase.activities.splash.SplashScreen;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.commonFragments.LocationConsumerFragment;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Both shadows replace Geocoder and GoogleApiAvailability for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BookingScreenTest.DeviceGeocoder.class, BookingScreenTest.PlayServices.class})
public class BookingScreenTest {
    // The address lines the geocoder shadow hands out; tests compare the from and to fields with
    // them.
    static final String WHITE_HOUSE = "The White House, 1600 Pennsylvania Ave NW, Washington";
    static final String CAPITOL = "United States Capitol, First St SE, Washington";
    // Sedan 3 + 1.5/km, Van 5 + 2/km, over the 2.525 km from the White House to the Capitol
    private static final String FARE = "Estimate fare", SEDAN = FARE + ": $6.79", NONE = FARE + ": not available for this vehicle";
    // Positions passed to addMarker on any proxied map, in call order; it fills only after
    // fragmentWithMap has set up the proxies.
    private final List<LatLng> mMarkers = new ArrayList<>();
    // The screen under test: set by open, and reassigned by a test that recreates it.
    private BookCabActivity mActivity;

    /** Plays the device's geocoder: two places, found by a part of their address or from a point. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * A count of zero makes await return at once. Because the field is static, a test that
         * swaps in a latch of one counts it down again, as the pickup-lookup test does.
         */
        static CountDownLatch held = new CountDownLatch(0); // a test's own latch holds lookups from a point

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // A lookup by name is a case-insensitive substring match, so "capitol" finds only the
            // Capitol entry; max is ignored.
            return find(name.toLowerCase(Locale.US), 0, 0);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws InterruptedException {
            // Blocks the calling thread until held reaches zero.
            held.await();
            return find(null, lat, lon);
        }

        /**
         * With a name, entries match by substring; with a null name, they match by the sum of
         * their latitude and longitude differences. For the fix at 38.8978, -77.0366, the White
         * House is 0.0001 + 0.0001 = 0.0002 away and matches, while the Capitol is 0.0079 + 0.0275
         * = 0.0354 away and does not.
         */
        private static List<Address> find(String name, double lat, double lon) {
            String[] names = {WHITE_HOUSE, CAPITOL};
            double[][] points = {{38.8977, -77.0365}, {38.8899, -77.0091}};
            List<Address> found = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                if (name != null ? names[i].toLowerCase(Locale.US).contains(name)
                        : Math.abs(points[i][0] - lat) + Math.abs(points[i][1] - lon) < 0.01) { // about 1 km
                    Address address = new Address(Locale.US);
                    address.setAddressLine(0, names[i]);
                    address.setLatitude(points[i][0]);
                    address.setLongitude(points[i][1]);
                    found.add(address);
                }
            }
            return found;
        }
    }

    /** Google Play services as present (no error dialog; push registration runs). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, so the app acts as if Play services were present.
            return 0;
        }
    }

    /** The splash screen fetches the settings (edited here) and starts the booking screen. */
    private ActivityController<BookCabActivity> open(Consumer<SettingsResponse> edit) {
        // AppTests.server() empties the store before user 1 is signed in, and the stored last
        // location is cleared so the screen starts without a fix.
        AppTests.signIn(AppTests.server(), 1);
        LocationManagerUtils.getInstance().setLastLocation(null);
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashScreen.class).setup().get());
        // Once the splash has launched the next screen, the settings it fetched are read back,
        // edited and saved. Only then is the booking screen built from that same intent.
        waitUntil(() -> splash.peekNextStartedActivity() != null);
        SettingsResponse settings = UserService.getInstance().getSettings();
        edit.accept(settings);
        UserService.getInstance().saveSettings(settings);
        ActivityController<BookCabActivity> controller = Robolectric.buildActivity(BookCabActivity.class, splash.getNextStartedActivity()).setup();
        mActivity = controller.get();
        // Drops the intents the booking screen started during setup, so next() and pick() see only
        // the ones the test causes.
        shadowOf(mActivity).clearNextStartedActivities();
        return controller;
    }

    // Marks card payments as disabled in the stored settings; the drawer test expects this to turn
    // Payment and Promotion into a not-available toast.
    private static void disableCards() {
        SettingsResponse settings = UserService.getInstance().getSettings();
        settings.cc_disabled = true;
        UserService.getInstance().saveSettings(settings);
    }

    // getDeclaredField searches only the given class, so type must be the class that declares the
    // field, as LocationConsumerFragment does for mLocationHelper.
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String toast() {
        // Returns the newest toast shown so far, so a test resets ShadowToast when an earlier
        // identical text could satisfy a check.
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        mActivity.findViewById(id).performClick();
    }

    private String next() {
        // Consumes the next started intent and fails with a NullPointerException if none was
        // started. For a component, the first 33 characters of the class name are dropped, so
        // lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity becomes
        // submitTrip.SubmitTripActivity; any other intent gives its data string.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName().substring(33) : intent.getDataString();
    }

    private void pick(int field, String typed) {
        tap(field);
        // Tapping the field starts PlacePicker for a result. The picker is built from that very
        // intent, so receiveResult below can match it as the request.
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class, intent).setup().get();
        ((EditText) picker.findViewById(etAddress)).setText(typed);
        picker.findViewById(btnSearch).performClick();
        ListView list = picker.findViewById(lvPlaces);
        // The search answers asynchronously, so the first row is clicked only after the list has
        // filled.
        waitUntil(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        // Hands the picker's result code and data back to the booking screen, as if the picker had
        // finished.
        shadowOf(mActivity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    // Sets the White House as pickup and the Capitol as drop-off, then waits for the given
    // estimate text, which is the bare FARE label when no estimate could be fetched.
    private void route(String fare) {
        pick(tvFromText, "white house");
        pick(tvToText, "capitol");
        waitUntil(() -> text(tvEstimateFare).equals(fare));
    }

    // Taps the laid-out row at that index of the vehicle list; in the first test, index 1 prices
    // as the Van.
    private void tapType(int position) {
        ((RecyclerView) mActivity.findViewById(vehicleTypesRecyclerView)).getChildAt(position).performClick();
    }

    /** The fragment, given a map whose host answers nothing and keeps the markers. */
    private BookCabFragment fragmentWithMap() {
        // Points the map library's static camera and bitmap factories at proxies, so the
        // fragment's map calls run without a real map, then hands the fragment a GoogleMap over a
        // proxy delegate.
        CameraUpdateFactory.zza(host(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(host(com.google.android.gms.internal.maps.zze.class));
        BookCabFragment fragment = (BookCabFragment) mActivity.getSupportFragmentManager().findFragmentById(content_frame);
        fragment.onMapReady(new GoogleMap(host(IGoogleMapDelegate.class)));
        return fragment;
    }

    /** A fix from the fused provider about 15 m from the White House. */
    private static Location nearWhiteHouse() {
        // Lies 0.0001 degrees north and west of the geocoder's White House point, well within its
        // match distance.
        Location location = new Location("fused");
        location.setLatitude(38.8978);
        location.setLongitude(-77.0366);
        return location;
    }

    @SuppressWarnings("unchecked")
    private <T> T host(Class<T> type) {
        // A method whose declared return type is an interface gets another proxy, so chained calls
        // such as the marker delegate returned by addMarker keep working. A primitive return gets
        // its zero value, read from a new one-element array (0, 0.0 or false); void and class
        // returns get null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) mMarkers.add(((MarkerOptions) args[0]).getPosition());
            Class<?> result = method.getReturnType();
            if (result.isInterface()) return host(result);
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        });
    }

    @Test
    public void typedPlacesArePricedPerTypeAndSubmitted() {
        // The Sedan is priced first and the Van second: 5 + 2 × 2.525 = 10.05, which must carry
        // through to the submitted session.
        open(s -> { });
        route(SEDAN);
        tapType(1);
        assertEquals(FARE + ": $10.05", text(tvEstimateFare));
        tap(imgSubmit);
        // The intent is peeked before next() consumes it, so its data extra can still be read.
        BookCabSessionData data = (BookCabSessionData) shadowOf(mActivity).peekNextStartedActivity().getSerializableExtra("data");
        assertEquals("submitTrip.SubmitTripActivity", next());
        assertEquals(WHITE_HOUSE + CAPITOL + "Van10.05",
                data.fromPlace.address + data.toPlace.address + data.vehicleType.name + data.estimatePrice);

        // Clearing both places empties both fields and leaves the estimate as the bare label,
        // since the three texts joined equal FARE alone.
        tap(imgClearTo);
        tap(imgClearFrom);
        assertEquals(FARE, text(tvFromText) + text(tvToText) + text(tvEstimateFare));
    }

    @Test
    public void submitChecksAndEstimateStates() {
        // Limo is listed here, but the stand-in has it disabled and gives it no price.
        open(s -> s.vehicle_types.get(2).disabled = false);
        // With no pickup chosen yet, submitting only shows a toast.
        tap(imgSubmit);
        assertEquals("Please select a pickup location", toast());

        String server = CompanyConfig.BASE_URL_COMPANY;
        // Points the app at loopback port 1, which the test expects to have no listener. The
        // estimate fails, the fare stays the bare label and the refresh controls show.
        CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:1/";
        route(FARE);
        assertEquals(View.VISIBLE, mActivity.findViewById(imgRefreshEstimatePrice).getVisibility());
        assertTrue(mActivity.findViewById(tvRefreshEstimatePrice).isShown());
        CompanyConfig.BASE_URL_COMPANY = server;
        // With the server URL restored, refresh prices the Sedan again and hides the refresh text.
        tap(imgRefreshEstimatePrice);
        waitUntil(() -> text(tvEstimateFare).equals(SEDAN));
        assertFalse(mActivity.findViewById(tvRefreshEstimatePrice).isShown());

        // Selecting the third listed type shows the no-price text, and submitting then asks for
        // another vehicle.
        tapType(2);
        assertEquals(NONE, text(tvEstimateFare));
        tap(imgSubmit);
        assertEquals(mActivity.getString(R.string.book_cab_please_select_other_vehicle), toast());

        // Reopened with only the type whose id is 3 enabled. Its route shows no price, and
        // submitting reports that no drivers are nearby.
        open(s -> s.vehicle_types.forEach(type -> type.disabled = type.id != 3));
        route(NONE);
        tap(imgSubmit);
        assertEquals("No drivers found nearby", toast());
    }

    @Test
    public void recreatedScreenKeepsPlacesAndPrice() {
        ActivityController<BookCabActivity> controller = open(s -> { });
        route(SEDAN);
        // recreate() returns a new activity instance, so mActivity is reassigned before the
        // restored texts are read.
        mActivity = controller.recreate().get();
        assertEquals(WHITE_HOUSE + CAPITOL + SEDAN, text(tvFromText) + text(tvToText) + text(tvEstimateFare));
        fragmentWithMap();
        assertTrue(mMarkers.contains(new LatLng(38.8899, -77.0091))); // the destination's, once the map is ready
    }

    @Test
    public void leavingWhileAnEstimateRunsIsQuiet() throws Exception {
        ActivityController<BookCabActivity> controller = open(s -> { });
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port. Each request blocks on answer and then
        // gets a 500 with no body (-1).
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        slow.start();
        // No restore is needed here, because each test's open calls AppTests.server(), which sets
        // BASE_URL_COMPANY again.
        CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        pick(tvFromText, "white house");
        pick(tvToText, "capitol");
        Object fragment = mActivity.getSupportFragmentManager().findFragmentById(content_frame);
        // The running estimate task is read from the fragment's private field, so its end can be
        // awaited after the screen is gone.
        AsyncTask<?, ?, ?> estimate = (AsyncTask<?, ?, ?>) field(fragment, BookCabFragment.class, "mLastEstimateAsyncTask");

        // The screen is destroyed while the request is still held, and only then may the server
        // answer with its error. The task's result is delivered on the main looper inside
        // waitUntil, so an exception there fails the test.
        controller.pause().stop().destroy();
        answer.countDown();
        waitUntil(() -> estimate.getStatus() == AsyncTask.Status.FINISHED);
        slow.stop(0);
    }

    @Test
    public void leavingWhileThePickupIsLookedUpIsQuiet() {
        ActivityController<BookCabActivity> controller = open(s -> { });
        // A last fix near the White House gives the resumed screen a point to look up, and the
        // held geocoder blocks that lookup.
        LocationManagerUtils.getInstance().setLastLocation(nearWhiteHouse());
        DeviceGeocoder.held = new CountDownLatch(1);
        controller.pause().resume(); // starts the automatic pickup lookup
        controller.pause().stop().destroy();
        // The screen is already destroyed when the blocked lookup is released.
        DeviceGeocoder.held.countDown();
        CountDownLatch after = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(after::countDown); // runs once the lookup has posted its place
        waitUntil(() -> after.getCount() == 0);
        // Runs whatever the lookup posted to the main thread, where a failure against the
        // destroyed screen would surface.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapTapSetsFromOrToOrCancels() {
        open(s -> { });
        BookCabFragment fragment = fragmentWithMap();
        // Three taps as latitude and longitude pairs: near the White House (set as pickup), near
        // the Capitol (set as drop-off), and near the White House again (cancelled).
        double[] taps = {38.8978, -77.0366, 38.8898, -77.0092, 38.8976, -77.0364};
        int[] buttons = {btnSetFromAddress, btnSetToAddress, btnCancelSetAddress};
        for (int i = 0; i < 3; i++) {
            fragment.onMapClick(new LatLng(taps[2 * i], taps[2 * i + 1]));
            View button = mActivity.findViewById(buttons[i]);
            // Waits until the button is visible before tapping it; after each button, the address
            // box must be hidden again.
            waitUntil(() -> button.getVisibility() == View.VISIBLE);
            button.performClick();
            assertEquals(View.INVISIBLE, mActivity.findViewById(lySetAddressBox).getVisibility());
        }
        // The cancelled third tap leaves the pickup as the first tap set it.
        assertEquals(WHITE_HOUSE + CAPITOL, text(tvFromText) + text(tvToText));
    }

    @Test
    public void locationFixAndAppUpdatePolling() throws Exception {
        open(s -> { });
        // Stores push-1 as the push token in the FcmHelper preferences; the end of the test waits
        // for it to be cleared.
        mActivity.getSharedPreferences("FcmHelper", 0).edit().putString("token", "push-1").commit();
        disableCards();

        // the fused provider's fix, to the listener that the fragment's helper registers
        Location location = nearWhiteHouse();
        // The listener is reached through two private fields, the fragment's helper and the
        // listener it registered, so the fix arrives as it would from the fused provider.
        Object helper = field(fragmentWithMap(), LocationConsumerFragment.class, "mLocationHelper");
        ((LocationListener) field(helper, helper.getClass(), "mLocationListener")).onLocationChanged(location);
        assertSame(location, LocationManagerUtils.getInstance().getLastLocation());
        waitUntil(() -> text(tvFromText).equals(WHITE_HOUSE));
        // the Sedans d1 and d3 are near
        waitUntil(() -> mMarkers.contains(new LatLng(38.9072, -77.0369)));
        assertTrue(mMarkers.contains(new LatLng(38.8977, -77.0365)));
        // cc_disabled is false again after the fix, so the value disableCards stored did not
        // survive.
        assertFalse(UserService.getInstance().getSettings().cc_disabled);

        AppTests.server().expirePushToken("push-1");
        // Moves the main looper's clock forward 30 s so delayed work posted to it runs; the wait
        // then holds until the app has dropped the expired token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        waitUntil(() -> CloudMessagingHelper.getInstance().getToken(mActivity) == null);
    }

    @Test
    public void drawerItemsHeaderAndBack() {
        open(s -> { });
        NavigationView drawerView = mActivity.findViewById(nav_view);
        Menu menu = drawerView.getMenu();
        // Each item is paired by index with the shortened class name or the URI it must open.
        int[] items = {History, Payment, Support, Rate};
        String[] opened = {"history.HistoryScreenActivity", "payments.SelectPaymentMethodActivity",
                "feedback.FeedbackActivity", "market://details?id=lct.vdispatch.PrimeTime"};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(opened[i], next());
        }
        menu.performIdentifierAction(Share, 0);
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A taxi app worth trying|Try PrimeTime: https://play.google.com/store/apps/details?id=lct.vdispatch.PrimeTime",
                share.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + share.getStringExtra(Intent.EXTRA_TEXT));

        disableCards();
        for (int item : new int[]{Payment, Promotion}) {
            // Reset on each pass so the second item's toast can't be satisfied by the first item's
            // identical text.
            ShadowToast.reset();
            menu.performIdentifierAction(item, 0);
            assertEquals("This feature is not available yet", toast());
        }

        drawerView.getHeaderView(0).performClick();
        assertEquals("profile.ProfileScreenActivity", next());

        DrawerLayout drawer = mActivity.findViewById(drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        mActivity.onBackPressed();
        // The drawer closes with an animation, so up to 50 frames of 20 ms (one second in all) are
        // run, stopping early once it is closed.
        for (int i = 0; i < 50 && drawer.isDrawerOpen(Gravity.START); i++) {
            drawer.computeScroll(); // the frames drawing it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // With the drawer closed, the first back press only warns and the second finishes the
        // screen.
        mActivity.onBackPressed();
        assertEquals("Press back again to exit", toast());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void refusedPermissionOrNoLocationOpensLocationNotFound() {
        ActivityController<BookCabActivity> controller = open(s -> { });
        // Request code 1001 with a denied fine-location grant is answered by opening
        // LocationNotFoundActivity.
        mActivity.onRequestPermissionsResult(1001, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("locationNotFound.LocationNotFoundActivity", next());
        // With location turned off, resuming the screen alone opens the same screen again.
        shadowOf(mActivity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        controller.pause().resume();
        assertEquals("locationNotFound.LocationNotFoundActivity", next());
        LocationNotFoundActivity screen = Robolectric.buildActivity(LocationNotFoundActivity.class).setup().get();
        // Its button must open the system location source settings.
        screen.findViewById(btnOpenSettings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
