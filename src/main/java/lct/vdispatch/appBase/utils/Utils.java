/*
 * Collects small checks and conversions: Play services and location availability, dp to pixels,
 * and whether a payment method is the card one.
 */
package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.util.TypedValue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import lct.vdispatch.appBase.Const;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

public class Utils {

    /**
     * True when Play services can be used; otherwise shows Google's dialog to fix it where it can.
     */
    public static boolean checkPlayServicesWithUi(Activity activity, int requestCode) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        // Only errors the user can resolve get Google's dialog; others return false without any
        // UI.
        if (api.isUserResolvableError(result)) {
            // The outcome comes back to the activity under requestCode.
            api.showErrorDialogFragment(activity, result, requestCode);
        }
        return false;
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough, so network-only location still counts as enabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static float dp2Px(float dp, Context context) {
        // Scales by screen density, e.g. 16 dp at density 2.0 is 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isCreditCardPaymentMethod(String paymentMethod) {
        return Const.PAYMENT_METHOD_STRIPE.equals(paymentMethod);
    }

    public static boolean isCreditCardPaymentMethod(PaymentMethodInfo paymentMethod) {
        // A null info is not a card payment.
        return paymentMethod != null && isCreditCardPaymentMethod(paymentMethod.name);
    }
}
