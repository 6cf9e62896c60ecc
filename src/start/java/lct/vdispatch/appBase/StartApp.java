/*
 * Runs the app once under Robolectric with native graphics. The splash screen starts, signs in if
 * its form appears, and hands the intent it started to the booking screen, which is then captured
 * twice. Every wait goes through AppTests.waitUntil, which idles the main looper between checks,
 * and print pairs a text dump with a drawn picture of each screen.
 */
package lct.vdispatch.appBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app as a user would, under Robolectric, against the dispatch-server
 * stand-in: the splash screen, sign-in with the phone number in -Dphone, then the booking screen,
 * whose texts it prints and whose pictures it writes to target/screens/booking-screen.png and
 * booking-screen-with-its-drawer-open.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("dispatch server stand-in at " + AppTests.server().baseUrl());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().visible().get();
        // Passes once either the sign-in form is showing or the splash is already finishing
        // without it.
        AppTests.waitUntil(() -> splash.findViewById(R.id.lySignIn).isShown() || splash.isFinishing());
        if (!splash.isFinishing()) {
            String phone = System.getProperty("phone", "2025550101");
            System.out.println("signing in with " + phone);
            ((EditText) splash.findViewById(R.id.etPhone)).setText(phone);
            splash.findViewById(R.id.btnSignIn).performClick();
            TextView error = splash.findViewById(R.id.tvError);
            // Waits for the splash to finish on success or for an error text to appear; if it is
            // still open, the failed screen is printed and the run ends there.
            AppTests.waitUntil(() -> splash.isFinishing() || error.getText().length() > 0);
            if (!splash.isFinishing()) {
                print("splash screen", splash);
                return;
            }
        }
        // The booking screen is built from the exact intent the splash started, so any extras the
        // splash put on it reach it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        BookCabActivity booking = Robolectric.buildActivity(BookCabActivity.class, next).setup().visible().get();
        // A condition that is already true idles the main looper once and then returns.
        AppTests.waitUntil(() -> true);
        print("booking screen", booking);
        ((androidx.drawerlayout.widget.DrawerLayout) booking.findViewById(R.id.drawer_layout))
                .openDrawer(androidx.core.view.GravityCompat.START, false);
        // The drawer was opened with animation off, so one idle before the second picture is
        // enough.
        AppTests.waitUntil(() -> true);
        print("booking screen with its drawer open", booking);
    }

    private static void print(String title, Activity activity) throws Exception {
        System.out.println("---- " + title + " ----");
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // Each side is raised to at least 1 pixel, because createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + title.replace(' ', '-') + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children; the texts of visible TextViews
        // print indented, depth first and in child order.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
