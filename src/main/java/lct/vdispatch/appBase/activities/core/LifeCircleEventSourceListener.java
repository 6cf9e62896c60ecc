package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;

/**
 * The lifecycle events that a screen or fragment forwards to a helper.
 */
public interface LifeCircleEventSourceListener {
    /**
     * Each method mirrors the like-named callback of the activity or fragment that forwards it.
     */
    void onCreate(Bundle savedInstanceState);

    void onCreateView(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroyView();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);
}
