/*
 * Tests the push message service by building messages with RemoteMessage.Builder and passing them
 * straight to onMessageReceived. Effects are read from the default Realm, Robolectric's
 * notification manager and the dispatch server's user records. JD1 pushes carry trip details as
 * JSON and are merged into the stored trip only when newer and consistent. Plain messages and MSG
 * pushes become notifications. New tokens are stored locally and sent to the server for a
 * signed-in user.
 */
package lct.vdispatch.appBase.cloudMessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;

import java.io.IOException;

import lct.vdispatch.appBase.AppTests;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;
import lct.vdispatch.dispatchserver.DispatchServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets a freshly created
     * service.
     */
    private final MyFirebaseMessagingService mService = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /**
     * The arguments are key and value pairs: push("T", "JD1", "D", json) sets T to JD1 and D to
     * json.
     */
    private void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        mService.onMessageReceived(message.build());
    }

    /** The stand-in's raw answer, as Ann's app would get it. */
    private static JsonObject post(DispatchServer server, String endpoint, String json) throws IOException {
        // The URL is baseUrl + api/v2/psg/ + endpoint, the prefix the server handles, authorized
        // with the access token read from user 1's record on the server.
        Request request = new Request.Builder().url(server.baseUrl() + "api/v2/psg/" + endpoint)
                .header("Authorization", "Bearer " + server.user(1).get("access_token").getAsString())
                .post(RequestBody.create(MediaType.get("application/json"), json)).build();
        // The OkHttp call is synchronous, so it blocks until the server answers; the body is
        // parsed as one JSON object.
        return JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
    }

    @Test
    public void jd1MergesNewerTripDetailsIntoStoredTrip() throws IOException {
        // trip/create with only a pickup point gives a pending trip, and the stored trip below
        // must carry the server's id for the pushes to find it.
        DispatchServer server = AppTests.server();
        String id = post(server, "trip/create", "{\"from\":{\"lat\":38.8977,\"lon\":-77.0365}}")
                .getAsJsonObject("trip").get("id").getAsString();
        // The local copy is made by hand as PENDING with the server id, as if the app had booked
        // the trip.
        long key = PrimaryKeyFactory.getInstance().nextKey(Trip.class);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Trip trip = r.createObject(Trip.class);
            trip.setObjectId(key);
            trip.setId(id);
            trip.setStatus(TripStatus.PENDING);
        });
        // Fetched once as a managed object; the later checks read it again after each push instead
        // of querying again.
        Trip trip = realm.where(Trip.class).equalTo("id", id).findFirst();

        // The details call gives the pending trip its nearest driver, so the pushed JSON holds
        // ASSIGNED, one driver and the current server time.
        JsonObject details = post(server, "trip/details", "{\"trip_id\":\"" + id + "\"}");
        push("T", "JD1", "D", details.toString());
        assertEquals(TripStatus.ASSIGNED, trip.getStatus());
        Driver driver = trip.getCurrentDriver();
        assertEquals("Carl Driver", driver.getName());
        assertEquals("Capital Cabs", driver.getCompanyName());
        assertEquals("DC-B101", driver.getCompanyBaseLic());

        JsonObject tripJson = details.getAsJsonObject("trip");
        tripJson.addProperty("status", TripStatus.CANCELED);
        // The same details under an older server_time are ignored, so the cancel status is not
        // applied.
        details.addProperty("server_time", "2001-01-01T00:00:00Z");
        push("T", "JD1", "D", details.toString());
        assertEquals(TripStatus.ASSIGNED, trip.getStatus());

        // newer, but an assigned-like status without drivers is not saved
        details.addProperty("server_time", "2101-01-01T00:00:00Z");
        details.add("drivers", new JsonArray());
        tripJson.addProperty("status", TripStatus.ARRIVED);
        push("T", "JD1", "D", details.toString());
        assertEquals(TripStatus.ASSIGNED, trip.getStatus());

        // Under the same later time, a cancel with an empty drivers list is saved, and the driver
        // from the first push stays on the trip as the same object.
        tripJson.addProperty("status", TripStatus.CANCELED);
        push("T", "JD1", "D", details.toString());
        assertEquals(TripStatus.CANCELED, trip.getStatus());
        assertSame(driver, trip.getCurrentDriver());
    }

    /**
     * Reads the text of the notification with id 0, so each new notice is expected to replace the
     * last one at that id.
     */
    private String shownText() {
        NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        return String.valueOf(shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void plainPushNotifiesAndMsgOnlyWithoutForegroundScreen() {
        AppTests.server();
        // A message with no T key is shown as a notification of its message value.
        push("message", "Your driver is near");
        assertEquals("Your driver is near", shownText());

        // While a screen is resumed, a MSG push posts nothing, so the earlier text stays.
        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
        push("T", "MSG", "D", "Hello from Carl");
        assertEquals("Your driver is near", shownText());
        // After pause and stop no screen is in front, so the same MSG becomes a notification.
        screen.pause().stop();
        push("T", "MSG", "D", "Hello from Carl");
        assertEquals("Hello from Carl", shownText());
    }

    @Test
    public void newTokenIsStoredAndSentOnceForSignedInUser() {
        DispatchServer server = AppTests.server();
        // Before sign-in the token is only kept locally; user 1's record on the server stays
        // without it.
        mService.onNewToken("tok-7a");
        assertEquals("tok-7a", CloudMessagingHelper.getInstance().getToken(null));
        assertFalse(server.user(1).toString().contains("tok-7a"));

        UserResponse user = AppTests.signIn(server, 1);
        // A wrong email stored locally lets the test see when the user from the server's answer
        // has been saved.
        user.email = "old@example.com";
        UserService.getInstance().saveCurrentUser(user);
        mService.onNewToken("tok-7a");
        // the answer's user is stored once the send is done
        AppTests.waitUntil(() -> "ann@example.com".equals(UserService.getInstance().getCurrentUser().email));
        // The server copies a request's device_push_token onto the user as push_token.
        assertEquals("tok-7a", server.user(1).get("push_token").getAsString());

        // A different token is put on the server record. Calling again with the unchanged token
        // must send nothing, so the server keeps the other device's token.
        server.user(1).addProperty("push_token", "tok-other-device");
        mService.onNewToken("tok-7a");
        assertEquals("tok-other-device", server.user(1).get("push_token").getAsString());
    }
}
