package lct.vdispatch.appBase.activities.placePicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.models.PlaceInfo;

public class PlacePicker extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, PlacePicker.class);
    }

    public static void afterStartIntent(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    public static PlaceInfo getPlace(Intent data) {
        return data != null ? (PlaceInfo) data.getSerializableExtra("place") : null;
    }
}
