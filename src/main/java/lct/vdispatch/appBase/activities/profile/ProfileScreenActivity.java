/*
 * Fills three fields from the stored user. On Save it builds a profileUpdate request from their
 * trimmed text and sends it on a background thread with the current principal. The answer is
 * sorted by code: the two phone codes get their own texts, other failures show the server's
 * message, and success stores the returned user and closes. Signing out clears the stored user and
 * restarts at the splash screen in a fresh task.
 */
package lct.vdispatch.appBase.activities.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.utils.DialogUtils;

/**
 * The signed-in user's name, email and phone: Save sends them with profileUpdate and stores the
 * answer; Sign out forgets the user and starts over at the splash screen.
 */
public class ProfileScreenActivity extends BaseActivity {

    private EditText mEtName, mEtEmail, mEtPhone;
    private TextView mTvError;
    private Button mBtnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mEtName = (EditText) findViewById(R.id.etName);
        mEtEmail = (EditText) findViewById(R.id.etEmail);
        mEtPhone = (EditText) findViewById(R.id.etPhone);
        mTvError = (TextView) findViewById(R.id.tvError);
        mBtnSave = (Button) findViewById(R.id.btnSave);

        UserResponse user = UserService.getInstance().getCurrentUser();
        // Without a stored user the fields start empty; Save still sends whatever is typed.
        if (user != null) {
            mEtName.setText(user.name);
            mEtEmail.setText(user.email);
            mEtPhone.setText(user.phone);
        }
    }

    public void btnSave_Clicked(View view) {
        ProfileUpdateRequestModel model = new ProfileUpdateRequestModel();
        model.init(this);
        model.name = mEtName.getText().toString().trim();
        model.email = mEtEmail.getText().toString().trim();
        model.phone = mEtPhone.getText().toString().trim();
        mTvError.setText(null);
        // Disabled while the request runs. Every branch of onPostExecute turns it back on,
        // including the one that closes the screen.
        mBtnSave.setEnabled(false);
        new UpdateProfileAsyncTask().execute(model);
    }

    public void btnSignOut_Clicked(View view) {
        // Saving null is how the stored user is cleared. The success path below also avoids saving
        // a null user, since that would sign the user out the same way.
        UserService.getInstance().saveCurrentUser(null);
        Intent intent = new Intent(this, SplashScreen.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the current task, so Back from the
        // splash screen cannot reach screens of the signed-out user.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private class UpdateProfileAsyncTask extends AsyncTask<ProfileUpdateRequestModel, Void, ProfileUpdateResponseModel> {

        @Override
        protected ProfileUpdateResponseModel doInBackground(ProfileUpdateRequestModel... params) {
            try {
                // Any exception becomes null, which onPostExecute shows as a connection error.
                return PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(ProfileScreenActivity.this))
                        .profileUpdate(params[0]).execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ProfileUpdateResponseModel response) {
            mBtnSave.setEnabled(true);
            if (response == null) {
                mTvError.setText(R.string.error_internet);
            } else if (response.code == ResponseCodes.PROFILE_UNIQUE_PHONE_NUMBER) {
                mTvError.setText(R.string.profile_phone_taken);
            } else if (response.code == ResponseCodes.PROFILE_INVALID_PHONE) {
                mTvError.setText(R.string.login_invalid_phone);
            } else if (response.code != ResponseCodes.OK || response.user == null) {
                mTvError.setText(DialogUtils.getServerMessage(ProfileScreenActivity.this, response));
            } else {
                // The returned user replaces the stored one, so screens that read the current user
                // afterwards see the new name, email and phone.
                UserService.getInstance().saveCurrentUser(response.user);
                Toast.makeText(ProfileScreenActivity.this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
