package lct.vdispatch.appBase.activities.feedback;

import android.content.Context;
import android.content.Intent;

import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.dtos.Trip;

public class FeedbackActivity extends BaseActivity {

    public static Intent createIntent(Context context, Trip trip) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        if (trip != null) {
            intent.putExtra("trip_id", trip.getId());
        }
        return intent;
    }
}
