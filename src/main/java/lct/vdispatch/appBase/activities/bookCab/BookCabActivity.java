/*
 * Main booking screen that hosts the booking fragment under a toolbar and a navigation drawer
 * whose header shows the current user's name, email and avatar. onCreate builds the views, adds
 * the fragment only when the frame is empty, resumes any previous trip, and asks for fine location
 * and push registration. onResume sends the app back to the splash screen when no user is stored,
 * otherwise it refreshes the header. Without a location fix or location access, the
 * location-not-found screen opens. Drawer items open history, payments, feedback, sharing or store
 * rating. Back presses close the drawer, pop fragments, or need a second press within two seconds
 * to exit.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.FontsOverride;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.history.HistoryScreenActivity;
import lct.vdispatch.appBase.activities.locationNotFound.LocationNotFoundActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

public class BookCabActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout mDrawerLayout;
    private TextView mTvName, mTvEmail, mTvToolbarTitle;
    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by the first back press at the root, where a second press while it is true finishes the
     * activity; a delayed task clears it after 2000 ms.
     */
    private boolean mWillFinishOnBackPress;

    private ProgressBar mPgbAvatarImage;
    private CircleImageView mImgAvatar;

    private static final int REQUEST_PLAY_SERVICES_RESOLUTION_REQUEST = 10002;
    /**
     * Request code passed to the Play Services check so that the result of its resolution dialog
     * can be told apart.
     */
    private final static int REQUEST_PLAY_SERVICES_RESOLUTION = 9000;
    /**
     * Request code for the fine-location prompt; onRequestPermissionsResult checks results by
     * permission name, not by this code.
     */
    private static final int REQUEST_PERMISSION_FIND_LOCATION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_cab);

        // Typefaces are loaded from bundled assets each time the activity is created, and
        // createFromAsset throws if an asset file is missing.
        Typeface typeRegular = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Regular_0.ttf");
        Typeface typeLight = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Light_0.ttf");
        Typeface typeBold = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Bold_2.ttf");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/OpenSans-Regular_0.ttf");

        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        // The header is inflated in code, so its name, email and avatar views are looked up on the
        // returned header view rather than on the activity.
        View header = navView.inflateHeaderView(R.layout.book_cab_header_navigation_drawer);

        mPgbAvatarImage = (ProgressBar) findViewById(R.id.progressBarAvatarImage);
        mTvToolbarTitle = (TextView) findViewById(R.id.title_txt);
        mTvName = (TextView) header.findViewById(R.id.name_edt_txt);
        mTvEmail = (TextView) header.findViewById(R.id.email_edt_txt);
        mImgAvatar = (CircleImageView) header.findViewById(R.id.avatar_image);
        mTvName.setTypeface(typeBold);
        mTvEmail.setTypeface(typeLight);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The overridden callbacks only call super. The toggle is registered as a drawer listener,
        // but its indicator is turned off, so the toolbar navigation icon set below is what opens
        // the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Final local copy so that the anonymous click listeners can capture the drawer.
        final DrawerLayout drawer = mDrawerLayout;

        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.menu_icon);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.START);
            }
        });
        mTvToolbarTitle.setTypeface(typeRegular);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the trip navigator reports that a previous trip must be resumed, the tap
                // stops here: no profile opens and the drawer stays open.
                if (TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(BookCabActivity.this))    {
                    return;
                }
                Intent i = new Intent(getApplicationContext(), ProfileScreenActivity.class);
                startActivity(i);
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        navView.setNavigationItemSelectedListener(this);

        // Fills the header now; if no user is stored it returns early, and onResume then redirects
        // to the splash screen.
        updateUserInfoToViews();

        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.content_frame);
        // After recreation the fragment manager restores the existing fragment, so a new
        // BookCabFragment is added only when the frame is empty, which avoids stacking a
        // duplicate.
        if (fragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            fragment = new BookCabFragment();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        TrackingTripNavigator.getInstance().resumePreviousTrip(this);

        // The result is kept so that push registration below is tried only when Play Services are
        // available.
        boolean playServicesAvailable = Utils.checkPlayServicesWithUi(this, REQUEST_PLAY_SERVICES_RESOLUTION);

        // The permission is requested without waiting for the answer; a denial is handled in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)    {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_FIND_LOCATION);
        }

        if (playServicesAvailable)    {
            CloudMessagingHelper messagingHelper = CloudMessagingHelper.getInstance();
            messagingHelper.registerPushNotification(this);
        }
    }

    /**
     * Copies the stored user's name, email and avatar into the drawer header. Calls made before
     * the header views are bound, or with no stored user, do nothing.
     */
    private void updateUserInfoToViews()   {
        if (mTvName == null)
            return;

        UserResponse currentUser = UserService.getInstance().getCurrentUser();
        if (currentUser == null)  {
            return;
        }

        mTvName.setText(currentUser.name);
        mTvEmail.setText(currentUser.email);

        // The URL is built from the avatar field and the user's settings; an empty or null result
        // falls back to the app icon.
        String avatarUrl = PlexussUtils.getPassengerAvatarUrl(currentUser.avatar, UserService.getInstance().getSettings());
        if (!TextUtils.isEmpty(avatarUrl))  {
            Glide.with(this)
                    .load(avatarUrl)
                    .into(mImgAvatar);
        }
        else    {
            // Clearing cancels any pending Glide load on the view first, so a late response cannot
            // overwrite the default icon set next.
            Glide.with(this).clear(mImgAvatar);
            mImgAvatar.setImageResource(R.drawable.icon);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Prompts again on each start, but only when no last location is known and permission is
        // not granted, so a device with a cached fix is not asked.
        if (LocationManagerUtils.getInstance().getLastLocation() == null &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)    {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_FIND_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration repeats on every resume and, unlike onCreate, does not depend on the Play
        // Services check.
        CloudMessagingHelper.getInstance().registerPushNotification(this);

        // With no stored user this screen finishes and the splash screen starts; the return skips
        // the location check below.
        if (UserService.getInstance().getCurrentUser() == null) {
            finish();
            startActivity(new Intent(this, SplashScreen.class));
            return;
        } else {
            updateUserInfoToViews();
        }

        // Both conditions must hold: if there is a last known location or location services are
        // on, this screen stays in front.
        if (LocationManagerUtils.getInstance().getLastLocation() == null && !Utils.isLocationServiceEnabled(this))  {
            startActivity(new Intent(this, LocationNotFoundActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Walks the permissions and results arrays in step. Each denied fine-location entry opens
        // the location-not-found screen, and other denials are ignored. Empty arrays, as when the
        // prompt is cancelled, do nothing.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            if (grantResult != PackageManager.PERMISSION_GRANTED)   {
                switch (permission) {
                    case Manifest.permission.ACCESS_FINE_LOCATION: {
                        startActivity(new Intent(this, LocationNotFoundActivity.class));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open drawer closes first, then back stack entries beyond the first are
        // popped, and the double-press exit applies only at the root.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START))   {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else if(getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (mWillFinishOnBackPress) {
                finish();
            } else {
                mWillFinishOnBackPress = true;
                Toast.makeText(this, R.string.double_back_to_exit, Toast.LENGTH_SHORT).show();
                // The Handler uses the current thread's looper. After 2000 ms the flag resets, so
                // two presses 3 seconds apart each show only the toast, while two presses 1 second
                // apart exit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWillFinishOnBackPress = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Dispatches drawer picks by item id to a screen or a toast. The drawer closes afterwards
        // except for Share, and returning true marks the item as handled.
        int id = item.getItemId();
        boolean shouldCloseDrawer = true;

        if (id == R.id.History) {
            Intent i = new Intent(this, HistoryScreenActivity.class);
            startActivity(i);
        } else if (id == R.id.Payment) {
            // Payment is blocked with a toast when the user's settings disable cards; otherwise
            // the payment method picker opens.
            if (UserService.getInstance().getSettings().cc_disabled)    {
                Toast.makeText(getApplicationContext(), R.string.not_available, Toast.LENGTH_SHORT).show();
            }
            else    {
                Intent i = SelectPaymentMethodActivity.createIntent(this, false);
                startActivity(i);
            }
        } else if (id == R.id.Promotion) {
            // Promotion has no screen and only ever shows the not-available toast.
            Toast.makeText(getApplicationContext(), R.string.not_available, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.Support) {
            Intent i = FeedbackActivity.createIntent(this, null);
            startActivity(i);
        }else if (id == R.id.Share) {
            String subject = this.getString(R.string.share_subject);
            String body = this.getString(R.string.share_body);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            if (!TextUtils.isEmpty(subject))
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (!TextUtils.isEmpty(body)){
                String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
                // The body string is a format pattern that takes the app name and a store link
                // built from this package name. Extra arguments are ignored if the body has fewer
                // placeholders, and an empty body leaves out the text extra.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(body, getString(R.string.app_Name), link));
            }
            startActivity(Intent.createChooser(sharingIntent, null));
            shouldCloseDrawer = false;

        } else if (id == R.id.Rate) {
            final String appPackageName = getPackageName();
            try {
                // Tries the market: scheme first; if no app handles it, startActivity throws
                // ActivityNotFoundException and the same page opens through the web URL instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

        if (shouldCloseDrawer)  {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        return true;
    }
}
