/*
 * Exercises the profile screen against the in-process dispatch server. One test opens the screen
 * from the booking drawer header, saves a new name, and checks both the server record and the
 * header after the booking screen resumes. The other test tries a phone number that another
 * account already holds, then signs out. Server state is read and changed through server.user(id),
 * which returns the JsonObject the server keeps, so edits there are seen by later requests.
 */
package lct.vdispatch.appBase.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import lct.vdispatch.appBase.AppTests;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreenActivityTest {

    @Test
    public void editedNameIsSavedAndShownInDrawerHeader() {
        DispatchServer server = AppTests.server();
        AppTests.signIn(server, 1);
        ActivityController<BookCabActivity> book = Robolectric.buildActivity(BookCabActivity.class).setup();
        // Drops activities started while the booking screen came up, so the next started activity
        // is the one opened by the header click.
        shadowOf(book.get()).clearNextStartedActivities();
        ((NavigationView) book.get().findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // Robolectric only records the started intent; the test replays it to build the profile
        // screen with the same extras.
        Intent next = shadowOf(book.get()).getNextStartedActivity();
        ProfileScreenActivity profile = Robolectric.buildActivity(ProfileScreenActivity.class, next).setup().get();
        EditText name = profile.findViewById(R.id.etName);
        assertEquals("Ann Rider", name.getText().toString());
        assertEquals("ann@example.com", ((EditText) profile.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("+12025550101", ((EditText) profile.findViewById(R.id.etPhone)).getText().toString());

        name.setText("Ann Q. Rider");
        profile.findViewById(R.id.btnSave).performClick();
        AppTests.waitUntil(profile::isFinishing);
        // The server has stored the name the app sent.
        assertEquals("Ann Q. Rider", server.user(1).get("name").getAsString());
        // Puts the old name back on the server. The header must still show the new name after
        // pause and resume, so a pass shows that the header is refreshed from the app's own copy
        // and not from this server record.
        server.user(1).addProperty("name", "Ann Rider");
        book.pause().resume();
        assertEquals("Ann Q. Rider", ((TextView) book.get().findViewById(R.id.name_edt_txt)).getText().toString());
    }

    @Test
    public void phoneOfAnotherUserIsRefusedThenSignOutReturnsToSplash() {
        DispatchServer server = AppTests.server();
        AppTests.signIn(server, 1);
        ProfileScreenActivity profile = Robolectric.buildActivity(ProfileScreenActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.etPhone)).setText("+1 202 555 0102");
        // The spaced number is reduced to its digits by the server's phone normalizing, giving
        // +12025550102. That number must already belong to another user for the taken error to
        // appear.
        profile.findViewById(R.id.btnSave).performClick();
        TextView error = profile.findViewById(R.id.tvError);
        AppTests.waitUntil(() -> error.length() > 0);
        assertEquals(profile.getString(R.string.profile_phone_taken), error.getText().toString());
        // A refused update leaves the locally stored phone unchanged and keeps the screen open.
        assertEquals("+12025550101", UserService.getInstance().getCurrentUser().phone);
        assertFalse(profile.isFinishing());

        profile.findViewById(R.id.btnSignOut).performClick();
        assertNull(UserService.getInstance().getCurrentUser());
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the splash intent removes the signed-in screens from the
        // back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
