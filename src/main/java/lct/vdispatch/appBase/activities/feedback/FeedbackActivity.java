/*
 * Builds a feedbackCreate request from the trimmed message and the trip id carried in the starting
 * intent, then sends it on a background thread with the current principal. The Send button stays
 * disabled while the request runs. The answer either fills the error line or confirms with a toast
 * and closes the screen.
 */
package lct.vdispatch.appBase.activities.feedback;

import android.content.Context;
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
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DialogUtils;

/**
 * Support: sends the user's message with feedbackCreate, about the given trip when there is one.
 */
public class FeedbackActivity extends BaseActivity {

    private EditText mEtMessage;
    private TextView mTvError;
    private Button mBtnSend;

    public static Intent createIntent(Context context, Trip trip) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        // Without a trip the extra is never set, so reading it back when sending gives null and
        // the request carries no trip id.
        if (trip != null) {
            intent.putExtra("trip_id", trip.getId());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mEtMessage = (EditText) findViewById(R.id.etMessage);
        mTvError = (TextView) findViewById(R.id.tvError);
        mBtnSend = (Button) findViewById(R.id.btnSend);
    }

    public void btnSend_Clicked(View view) {
        FeedbackCreateRequestModel model = new FeedbackCreateRequestModel();
        model.init(this);
        model.message = mEtMessage.getText().toString().trim();
        model.trip_id = getIntent().getStringExtra("trip_id");
        mTvError.setText(null);
        // Disabled until onPostExecute turns it back on, so a second tap cannot send the same
        // message again while the first is in flight.
        mBtnSend.setEnabled(false);
        new SendFeedbackAsyncTask().execute(model);
    }

    private class SendFeedbackAsyncTask extends AsyncTask<FeedbackCreateRequestModel, Void, FeedbackCreateResponseModel> {

        @Override
        protected FeedbackCreateResponseModel doInBackground(FeedbackCreateRequestModel... params) {
            // Any exception becomes null, from building the client to a network failure. An HTTP
            // error without a body also gives null here. onPostExecute shows both as a connection
            // error.
            try {
                return PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(FeedbackActivity.this))
                        .feedbackCreate(params[0]).execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(FeedbackCreateResponseModel response) {
            mBtnSend.setEnabled(true);
            // Three outcomes. Null means no usable answer. A code other than OK shows the server's
            // own message. OK shows the toast and closes the screen.
            if (response == null) {
                mTvError.setText(R.string.error_internet);
            } else if (response.code != ResponseCodes.OK) {
                mTvError.setText(DialogUtils.getServerMessage(FeedbackActivity.this, response));
            } else {
                Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
