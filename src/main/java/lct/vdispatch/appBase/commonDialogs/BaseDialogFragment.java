package lct.vdispatch.appBase.commonDialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment whose subclass builds its dialog; a retained one keeps its dialog across
 * recreation.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract Dialog createDialog(Bundle savedInstanceState);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Without this a retained fragment's dialog is dismissed when the activity is recreated.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
