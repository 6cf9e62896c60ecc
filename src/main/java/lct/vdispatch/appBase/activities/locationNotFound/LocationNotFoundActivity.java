/*
 * Shows the location-unavailable layout. Its button opens the system location source settings on
 * top of this screen, so Back returns here.
 */
package lct.vdispatch.appBase.activities.locationNotFound;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;

/**
 * Says that the device's location is not available and opens the location settings.
 */
public class LocationNotFoundActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_not_found);
    }

    public void btnOpenSettings_Clicked(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
