package lct.vdispatch.appBase.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import android.text.TextUtils;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseModel;

public class DialogUtils {

    public static void showMessage(Context context, int messageResId) {
        // Needs a context that can show a dialog; the single OK button closes it.
        new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showErrorInternet(Context context) {
        showMessage(context, R.string.error_internet);
    }

    /**
     * The server's own message of a refused request, or a generic one when it sent none.
     */
    public static String getServerMessage(Context context, ResponseModel response) {
        // An empty message counts as none.
        return TextUtils.isEmpty(response.message) ? context.getString(R.string.error_server) : response.message;
    }

    /**
     * Shows the internet error and returns true when the device has no connection.
     */
    public static boolean showErrorIfInternetNotAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as no connection, so the error is shown.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info != null && info.isConnected()) {
            return false;
        }
        showErrorInternet(context);
        return true;
    }
}
