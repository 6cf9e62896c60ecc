package lct.vdispatch.appBase.activities.history;

import lct.vdispatch.appBase.activities.core.BaseActivity;

public class HistoryScreenActivity extends BaseActivity {
}
