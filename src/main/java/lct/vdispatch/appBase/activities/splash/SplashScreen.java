package lct.vdispatch.appBase.activities.splash;

import lct.vdispatch.appBase.activities.core.BaseActivity;

public class SplashScreen extends BaseActivity {
}
