package lct.vdispatch.appBase.activities.profile;

import lct.vdispatch.appBase.activities.core.BaseActivity;

public class ProfileScreenActivity extends BaseActivity {
}
