/*
 * Fetches the app settings with no principal at start, then opens the booking screen or shows the
 * sign-in form. Sign-in sends the phone number through profileLogin, adding the default country's
 * dial code when the number lacks a leading "+". A good answer stores the user, registers for push
 * notifications and opens booking. Both requests run as AsyncTasks that turn any exception into
 * null, shown as a connection error.
 */
package lct.vdispatch.appBase.activities.splash;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginResponseModel;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.utils.DialogUtils;

/**
 * Launcher: fetches the server's settings, then opens the booking screen for a stored user, or
 * signs in by phone number first.
 */
public class SplashScreen extends BaseActivity {

    private View mPgbLoading;
    private View mLySignIn;
    private EditText mEtPhone;
    private TextView mTvError;
    private Button mBtnSignIn;
    /**
     * Read once from the company's default country. It is shown beside the phone field and
     * prepended to numbers typed without "+".
     */
    private String mDialCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mPgbLoading = findViewById(R.id.pgbLoading);
        mLySignIn = findViewById(R.id.lySignIn);
        mEtPhone = (EditText) findViewById(R.id.etPhone);
        mTvError = (TextView) findViewById(R.id.tvError);
        mBtnSignIn = (Button) findViewById(R.id.btnSignIn);
        mDialCode = CompanyConfig.getDefaultCountry().getDialCode();
        ((TextView) findViewById(R.id.tvDialCode)).setText(mDialCode);

        // Starts right away. The sign-in form stays hidden until the answer arrives and no stored
        // user is found.
        new AppStartAsyncTask().execute();
    }

    public void btnSignIn_Clicked(View view) {
        String digits = mEtPhone.getText().toString().trim();
        if (TextUtils.isEmpty(digits)) {
            mTvError.setText(R.string.login_invalid_phone);
            return;
        }
        mTvError.setText(null);
        mBtnSignIn.setEnabled(false);
        // For example, with dial code +44, typing 7700900123 sends +447700900123, while
        // +33612345678 is sent as typed. Only leading and trailing spaces are removed first.
        new LoginAsyncTask().execute(digits.startsWith("+") ? digits : mDialCode + digits);
    }

    private void openBookCab() {
        startActivity(new Intent(this, BookCabActivity.class));
        // Finishing the splash screen means Back from the booking screen does not return here.
        finish();
    }

    /**
     * The settings are saved when the server answers; the stored ones serve when it does not.
     */
    private class AppStartAsyncTask extends AsyncTask<Void, Void, AppStartResponseModel> {

        @Override
        protected AppStartResponseModel doInBackground(Void... params) {
            try {
                AppStartRequestModel model = new AppStartRequestModel();
                model.init(SplashScreen.this);
                // Uses a null principal; this request is made whether or not a user is stored.
                return PlexsussServiceFactory.create(null).appStart(model).execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AppStartResponseModel response) {
            // A non-OK answer or one without settings saves nothing. Unlike a null answer, it also
            // shows no error.
            if (response != null && response.code == ResponseCodes.OK && response.settings != null) {
                UserService.getInstance().saveSettings(response.settings);
            }
            // A stored user goes to booking even when the request failed, working with whatever
            // settings were saved earlier.
            if (UserService.getInstance().isLoggedIn()) {
                openBookCab();
                return;
            }
            mPgbLoading.setVisibility(View.GONE);
            mLySignIn.setVisibility(View.VISIBLE);
            if (response == null) {
                mTvError.setText(R.string.error_internet);
            }
        }
    }

    private class LoginAsyncTask extends AsyncTask<String, Void, ProfileLoginResponseModel> {

        @Override
        protected ProfileLoginResponseModel doInBackground(String... params) {
            try {
                ProfileLoginRequestModel model = new ProfileLoginRequestModel();
                model.init(SplashScreen.this);
                model.phone = params[0];
                return PlexsussServiceFactory.create(null).profileLogin(model).execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ProfileLoginResponseModel response) {
            mBtnSignIn.setEnabled(true);
            if (response == null) {
                mTvError.setText(R.string.error_internet);
            } else if (response.code == ResponseCodes.PROFILE_INVALID_PHONE) {
                mTvError.setText(R.string.login_invalid_phone);
            } else if (response.code != ResponseCodes.OK || response.user == null) {
                mTvError.setText(DialogUtils.getServerMessage(SplashScreen.this, response));
            } else {
                UserService.getInstance().saveCurrentUser(response.user);
                // Runs only after a successful sign-in here. A stored user who skips the form does
                // not register in this screen.
                CloudMessagingHelper.getInstance().registerPushNotification(SplashScreen.this);
                openBookCab();
            }
        }
    }
}
