package lct.vdispatch.appBase.activities.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

public class SelectPaymentMethodActivity extends BaseActivity {
    private static final String EXTRA_FOR_SELECTION = "for_selection";
    private static final String EXTRA_PAYMENT_METHOD = "payment_method";

    public static Intent createIntent(Context context, boolean forSelection) {
        Intent intent = new Intent(context, SelectPaymentMethodActivity.class);
        intent.putExtra(EXTRA_FOR_SELECTION, forSelection);
        return intent;
    }

    public static boolean isActivityStartedForSelection(Activity activity) {
        return activity.getIntent() != null && activity.getIntent().getBooleanExtra(EXTRA_FOR_SELECTION, false);
    }

    public static Intent buildData(PaymentMethodInfo paymentMethod) {
        Intent data = new Intent();
        data.putExtra(EXTRA_PAYMENT_METHOD, paymentMethod);
        return data;
    }

    public static PaymentMethodInfo getPaymentMethod(Intent data) {
        return data != null ? (PaymentMethodInfo) data.getSerializableExtra(EXTRA_PAYMENT_METHOD) : null;
    }
}
