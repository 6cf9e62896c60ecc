/*
 * Tests phone sign-in on the splash screen. signInWith waits for the sign-in layout to appear,
 * types a number and clicks. Each test then waits for either the screen to finish or an error text
 * to show. Success must open booking with the user and settings stored; a refused number must
 * leave no user signed in.
 */
package lct.vdispatch.appBase.activities.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import lct.vdispatch.appBase.AppTests;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.busServices.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private SplashScreen signInWith(String phone) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The form becomes visible only after setup() has returned, so the test polls for it
        // before typing.
        AppTests.waitUntil(() -> splash.findViewById(R.id.lySignIn).getVisibility() == View.VISIBLE);
        ((EditText) splash.findViewById(R.id.etPhone)).setText(phone);
        splash.findViewById(R.id.btnSignIn).performClick();
        return splash;
    }

    @Test
    public void signsInByPhoneThenOpensBooking() {
        // Only starts the server; unlike the other screen tests, no user is signed in beforehand.
        AppTests.server();
        SplashScreen splash = signInWith("(202) 555-0101");
        AppTests.waitUntil(splash::isFinishing);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BookCabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ann Rider", UserService.getInstance().getCurrentUser().name);
        assertEquals("Sedan", UserService.getInstance().getSettings().vehicle_types.get(0).name);
    }

    @Test
    public void refusedPhoneShowsErrorAndStays() {
        AppTests.server();
        // Two digits are well below the 10 to 15 digits that the server's phone check accepts, so
        // this number cannot be taken as a phone.
        SplashScreen splash = signInWith("12");
        TextView error = splash.findViewById(R.id.tvError);
        AppTests.waitUntil(() -> error.getText().length() > 0);

        assertEquals(splash.getString(R.string.login_invalid_phone), error.getText().toString());
        assertFalse(splash.isFinishing());
        assertNull(UserService.getInstance().getCurrentUser());
    }
}
