/*
 * Rebuilds every row on each resume from the cash setting and the card store, so changes made in
 * the card editor show on return. The selection flag is read once from the intent; it decides what
 * a row tap does and is forwarded to the editor. Results travel as a serialized PaymentMethodInfo
 * in one extra, written by buildData and read by getPaymentMethod.
 */
package lct.vdispatch.appBase.activities.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.realm.Realm;

import lct.vdispatch.appBase.Const;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentDeleteCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.DialogUtils;

/**
 * Lists cash (unless the settings turn it off) and the signed-in user's stored cards. Started for
 * selection, a tap returns the chosen method (cash as none); otherwise a tap on a card opens its
 * editor. Cards are added through the editor and deleted at the server, then from the store.
 */
public class SelectPaymentMethodActivity extends BaseActivity {
    private static final String EXTRA_FOR_SELECTION = "for_selection";
    private static final String EXTRA_PAYMENT_METHOD = "payment_method";
    /**
     * Lets onActivityResult tell the editor's answer apart from any other result.
     */
    private static final int REQUEST_ADD_CARD = 1001;

    private LinearLayout mLyPaymentMethods;
    private boolean mIsSelectionMode;

    /**
     * Passing false gives a management list, where tapping a card opens its editor instead of
     * returning it.
     */
    public static Intent createIntent(Context context, boolean forSelection) {
        Intent intent = new Intent(context, SelectPaymentMethodActivity.class);
        intent.putExtra(EXTRA_FOR_SELECTION, forSelection);
        return intent;
    }

    public static boolean isActivityStartedForSelection(Activity activity) {
        // A missing intent and a missing extra both count as not started for selection.
        return activity.getIntent() != null && activity.getIntent().getBooleanExtra(EXTRA_FOR_SELECTION, false);
    }

    public static Intent buildData(PaymentMethodInfo paymentMethod) {
        Intent data = new Intent();
        data.putExtra(EXTRA_PAYMENT_METHOD, paymentMethod);
        return data;
    }

    public static PaymentMethodInfo getPaymentMethod(Intent data) {
        // Gives null both for missing data and for cash, which buildData stores as a null extra.
        // Only the result code distinguishes a cancelled screen from a choice of cash.
        return data != null ? (PaymentMethodInfo) data.getSerializableExtra(EXTRA_PAYMENT_METHOD) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_method);
        mLyPaymentMethods = (LinearLayout) findViewById(R.id.lyPaymentMethods);
        mIsSelectionMode = isActivityStartedForSelection(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The editor may have added or changed a card meanwhile
        loadPaymentMethods();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In selection mode the editor returns the added card as the chosen method
        if (requestCode == REQUEST_ADD_CARD && resultCode == RESULT_OK) {
            // The editor's data is passed on unchanged, so it has to hold the method under this
            // screen's payment-method extra for getPaymentMethod to find it.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void btnAddCard_Clicked(View view) {
        Intent intent = new Intent(this, CreditCardEditorActivity.class);
        intent.putExtra(EXTRA_FOR_SELECTION, mIsSelectionMode);
        startActivityForResult(intent, REQUEST_ADD_CARD);
    }

    private void loadPaymentMethods() {
        UserResponse user = UserService.getInstance().getCurrentUser();
        // With no signed-in user there are no cards to list, so the screen closes. Because this
        // runs on every resume, it also closes when the user comes back after signing out.
        if (user == null) {
            finish();
            return;
        }

        // Clearing first makes each reload replace the rows instead of appending them: two cards
        // reloaded three times stay two rows, or three with cash.
        mLyPaymentMethods.removeAllViews();
        if (!UserService.getInstance().getSettings().cash_disabled) {
            // Cash is always the first row when enabled, and it carries a null card. That null is
            // how both the rows and the returned result mark cash.
            addRow(getString(R.string.cash), null);
        }
        for (CreditCard card : getRealmForView().where(CreditCard.class).equalTo("userId", user.id).findAll()) {
            addRow(CreditCard.getCreditCardNumberDescription(card), card);
        }
    }

    /* Adds a row for the card, or for cash when card is null; only a card can be deleted. */
    private void addRow(String name, final CreditCard card) {
        // The container is passed for its layout params but the row is not attached. addView at
        // the end of this method attaches it after the listeners are set.
        View row = getLayoutInflater().inflate(R.layout.item_payment_method, mLyPaymentMethods, false);
        ((TextView) row.findViewById(R.id.tvPaymentMethodName)).setText(name);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentMethod_Clicked(card);
            }
        });

        View imgDelete = row.findViewById(R.id.imgDeleteCard);
        // For cash the delete icon's parent is hidden, not just the icon, so the whole delete area
        // collapses.
        if (card == null) {
            ((View) imgDelete.getParent()).setVisibility(View.GONE);
        }
        else {
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCard(card);
                }
            });
        }
        mLyPaymentMethods.addView(row);
    }

    private void paymentMethod_Clicked(CreditCard card) {
        // In selection mode, cash returns a result whose method is null. Outside selection mode,
        // tapping cash does nothing.
        if (mIsSelectionMode) {
            setResult(RESULT_OK, buildData(card != null ? PaymentMethodInfo.createCreditCard(card) : null));
            finish();
        }
        else if (card != null) {
            startActivity(CreditCardEditorActivity.createEditIntent(this, card));
        }
    }

    private void deleteCard(CreditCard card) {
        PaymentDeleteCustomerRequestModel request = new PaymentDeleteCustomerRequestModel();
        request.init(this);
        // The server deletes by the card's customer token. The local copy is found again
        // afterwards by its object id.
        request.customer_token = card.getCustomerToken();
        request.payment_method = Const.PAYMENT_METHOD_STRIPE;

        Principal principal = UserService.getInstance().getCurrentPrincipal(this);
        // The principal is taken on the main thread and passed with the request as untyped
        // arguments. doInBackground casts them back in the same order: principal first, request
        // second.
        new DeleteCardAsyncTask(card.getObjectId()).execute(principal, request);
    }

    private class DeleteCardAsyncTask extends AsyncTask<Object, Void, PaymentDeleteCustomerResponseModel> {
        /**
         * Only the object id is kept, not the card. The deleting transaction looks the card up
         * again by that id on the main thread.
         */
        private final long mCardId;

        DeleteCardAsyncTask(long cardId) {
            mCardId = cardId;
        }

        @Override
        protected PaymentDeleteCustomerResponseModel doInBackground(Object... args) {
            try {
                Principal principal = (Principal) args[0];
                PaymentDeleteCustomerRequestModel request = (PaymentDeleteCustomerRequestModel) args[1];
                return PlexsussServiceFactory.create(principal).paymentDeleteCustomer(request).execute().body();
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(PaymentDeleteCustomerResponseModel response) {
            if (response == null) {
                DialogUtils.showErrorInternet(SelectPaymentMethodActivity.this);
                return;
            }
            // A failure answer leaves the card both at the server side as reported and in the
            // store, and the list is not rebuilt.
            if (response.code != ResponseCodes.OK) {
                DialogUtils.showMessage(SelectPaymentMethodActivity.this, R.string.error_server);
                return;
            }

            // The server no longer knows the card, so it goes from the store too
            getRealmForView().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Deleting every match means a card already gone from the store is a no-op,
                    // because an empty result deletes nothing.
                    realm.where(CreditCard.class).equalTo("objectId", mCardId).findAll().deleteAllFromRealm();
                }
            });
            // Rebuilds the rows so the deleted card disappears and the remaining ones keep their
            // handlers.
            loadPaymentMethods();
        }
    }
}
