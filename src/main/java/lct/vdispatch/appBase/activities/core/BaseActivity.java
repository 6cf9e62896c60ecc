package lct.vdispatch.appBase.activities.core;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;

/**
 * Base of the app's screens; holds one Realm for the views while the screen lives.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Opened on first use and closed in onDestroy.
     */
    private Realm mRealm;

    public Realm getRealmForView() {
        if (mRealm == null) {
            mRealm = Realm.getDefaultInstance();
        }
        return mRealm;
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy; a later getRealmForView would open a fresh instance.
        if (mRealm != null) {
            mRealm.close();
            mRealm = null;
        }
        super.onDestroy();
    }
}
