package lct.vdispatch.appBase.activities.submitTrip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.models.BookCabSessionData;

public class SubmitTripDialogFragment extends BaseDialogFragment {

    public static SubmitTripDialogFragment create(UserResponse user, BookCabSessionData data) {
        return new SubmitTripDialogFragment();
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, getString(R.string.busy_loading));
    }
}
