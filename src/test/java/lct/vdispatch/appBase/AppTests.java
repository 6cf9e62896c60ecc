package lct.vdispatch.appBase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.realm.Realm;

import java.util.function.BooleanSupplier;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.dispatchserver.DispatchServer;

/**
 * What every test needs: the dispatch-server stand-in behind CompanyConfig, an empty store, and a
 * way to wait for the app's background work.
 */
public final class AppTests {

    /** Points the app at the stand-in and empties the store; call first in each test. */
    public static DispatchServer server() {
        try {
            DispatchServer server = DispatchServer.shared();
            // This must be set before any request is built, because the app reads its server
            // address from this static field.
            CompanyConfig.BASE_URL_COMPANY = server.baseUrl();
            // Each test starts with no stored user, settings or cards. Anything a previous test
            // saved is gone.
            Realm.deleteRealm(Realm.getDefaultConfiguration());
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the stand-in's user as signed in, as the splash screen does after login. */
    public static UserResponse signIn(DispatchServer server, long userId) {
        UserResponse user = new com.google.gson.Gson().fromJson(server.user(userId), UserResponse.class);
        UserService.getInstance().saveCurrentUser(user);
        return user;
    }

    /** Stores the stand-in's settings (its app/start answer), as the splash screen does. */
    public static SettingsResponse saveSettings() {
        try {
            SettingsResponse settings = PlexsussServiceFactory.create(null)
                    .appStart(new AppStartRequestModel()).execute().body().settings;
            UserService.getInstance().saveSettings(settings);
            return settings;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session from the White House (to the Lincoln Memorial) in a Sedan, with the stand-in's settings saved. */
    public static BookCabSessionData bookingSession(boolean withDestination) {
        SettingsResponse settings = saveSettings();
        BookCabSessionData data = new BookCabSessionData();
        data.fromPlace = place("1600 Pennsylvania Ave", 38.8977, -77.0365);
        data.toPlace = withDestination ? place("Lincoln Memorial", 38.8893, -77.0502) : null;
        data.vehicleType = settings.vehicle_types.get(0);
        return data;
    }

    private static PlaceInfo place(String address, double lat, double lon) {
        PlaceInfo place = new PlaceInfo();
        place.address = address;
        place.lat = lat;
        place.lon = lon;
        return place;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The looper is idled before each check, so even a condition that already holds costs one
        // idle pass. The 20 ms sleep gives background threads time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A condition still false after ten seconds fails the test, rather than letting it go on
        // with a screen that has not settled.
        fail("timed out waiting");
    }
}
