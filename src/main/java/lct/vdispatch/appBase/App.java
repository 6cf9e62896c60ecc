/*
 * Keeps a static reference to the running application, counts activities between their start and
 * stop callbacks, then runs AppInitializer. hasForegroundActivities reads that count, so only
 * activities started after onCreate registered the callbacks are counted.
 */
package lct.vdispatch.appBase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: sets up the services on create and counts the started activities.
 */
public class App extends Application {
    /**
     * Set in onCreate, so getAppContext returns null before the application has been created.
     */
    private static App sInstance;
    private int mStartedActivities;

    public static App getAppContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Paired with the decrement in onActivityStopped. When one screen opens another,
                // the new one starts before the old one stops, so the count goes from 1 to 2 and
                // back to 1 without reaching 0.
                mStartedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        AppInitializer.initialize(this, true);
    }

    /**
     * True while at least one activity of the app is started (visible).
     */
    public boolean hasForegroundActivities() {
        return mStartedActivities > 0;
    }
}
