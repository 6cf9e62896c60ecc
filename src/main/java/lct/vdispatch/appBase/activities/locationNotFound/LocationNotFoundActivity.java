package lct.vdispatch.appBase.activities.locationNotFound;

import lct.vdispatch.appBase.activities.core.BaseActivity;

public class LocationNotFoundActivity extends BaseActivity {
}
