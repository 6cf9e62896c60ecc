/*
 * Hides the soft keyboard for an activity or view, and can wire a whole view tree so that touching
 * outside text fields hides it.
 */
package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // With nothing focused the decor view still supplies the window token the input manager
        // needs.
        if (view == null) view = activity.getWindow().getDecorView();
        hideKeyboard(view);
    }

    private static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A touch on any view in the tree but a text field hides the keyboard.
     */
    public static void makeHideKeyboardOnTouch(View view) {
        // Text fields are skipped so touching one can still bring up the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    // Returning false leaves the touch unconsumed, so the view still scrolls and
                    // clicks as before.
                    return false;
                }
            });
        }
        // Recurses into every child present now; views added afterwards get no listener.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                makeHideKeyboardOnTouch(group.getChildAt(i));
            }
        }
    }
}
