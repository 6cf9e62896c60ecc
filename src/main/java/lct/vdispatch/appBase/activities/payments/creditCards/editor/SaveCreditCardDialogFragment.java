package lct.vdispatch.appBase.activities.payments.creditCards.editor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.stripe.android.Stripe;
import com.stripe.android.exception.APIConnectionException;
import com.stripe.android.exception.CardException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Const;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.BackgroundWorker;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

/**
 * A non-cancelable progress dialog that tokenizes a card with Stripe, registers a customer on the
 * server and stores the card in Realm. The host activity must implement Listener, because the
 * result is delivered by casting getActivity().
 */
public class SaveCreditCardDialogFragment extends BaseDialogFragment {

    /*
     * STATIC
     * ----------------------------------------------------------------------------------------------------
     */

    interface Listener {
        void onSaveCreditCardSuccess(SaveCreditCardDialogFragment df, CreditCard savedCard);
    }

    /**
     * Failures are only printed. The caller gets no result and no message.
     */
    public static void createAndShow(FragmentActivity parent, String tag, CreditCard editingCreditCard, Card newCard)
    {
        try
        {
            SaveCreditCardDialogFragment df = new SaveCreditCardDialogFragment();
            df.showAndExecute(parent, tag, editingCreditCard, newCard);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /*
     * PRIVATE
     * ----------------------------------------------------------------------------------------------------
     */

    /* Background workers */
    private CreateCustomerBackgroundWorker mBackgroundWorker;

    /* Instance variables */
    private Long mCreditCardId;
    /**
     * mCreditCardId is null when adding. After a successful save it holds the stored card's id, so
     * a second pass finds that card instead of inserting another.
     */
    private boolean mIsEditing;

    /*
     * OVERRIDES
     * ----------------------------------------------------------------------------------------------------
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The retained instance keeps mBackgroundWorker and the ids across activity recreation. A
        // result that arrives while paused is handled later in onResume.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Both the dialog and the fragment are made non-cancelable, so the user cannot leave while
        // the request runs.
        getDialog().setCancelable(false);
        setCancelable(false);
        return v;
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState)
    {
        return ProgressDialog.show(getActivity(), null, getString(R.string.busy_verifying));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //The background worker is cleared once its result has been processed. If it is null,
        // there is nothing left to do, so dismiss the dialog.
        if (mBackgroundWorker == null)
            dismiss();

        //If completed, we can now invoke the pending onPostExecute functionality.
        else if (mBackgroundWorker.isCompleted())
            mBackgroundWorker.onPostExecute();
    }

    /*
     * PRIVATE
     * ----------------------------------------------------------------------------------------------------
     */

    private void showAndExecute(FragmentActivity parent, String tag, CreditCard editingCreditCard, Card newCard)
    {
        if (editingCreditCard != null)
        {
            mCreditCardId = editingCreditCard.getObjectId();
            mIsEditing = true;
        }

        UserResponse currentUser = UserService.getInstance().getCurrentUser();
        Principal principal = UserService.getInstance().getPrincipal(parent, currentUser);

        mBackgroundWorker = new CreateCustomerBackgroundWorker();
        mBackgroundWorker.mCard = newCard;
        mBackgroundWorker.mPrincipal = principal;
        mBackgroundWorker.mCurrentUser = currentUser;

        // The fragment is shown before the worker starts. If the worker finishes before the
        // fragment is resumed, onPostExecute returns early and onResume calls it again.
        show(parent.getSupportFragmentManager(), tag);
        mBackgroundWorker.execute(principal, newCard);
    }

    /*
     * INNER CLASSES
     * ----------------------------------------------------------------------------------------------------
     */

    private class CreateCustomerBackgroundWorker extends BackgroundWorker<Object, Void, PaymentCreateCustomerResponseModel>
    {
        private boolean mIsProcessed = false;
        /**
         * Set only after the Realm transaction commits.
         */
        private boolean mSavedToDb;
        private Card mCard;
        private Principal mPrincipal;
        private UserResponse mCurrentUser;

        /**
         * Exceptions thrown here surface when getResult() is called in onPostExecute, which has
         * handlers for the Stripe and network failures.
         */
        @Override
        protected PaymentCreateCustomerResponseModel doInBackground(Object... params)
                throws Throwable
        {
            //<editor-fold desc="Create card and update to Stripe">
            //The activity may no longer be available, but we still need a context to create the
            // request model. Therefore we try to use the activity, and fall back to the app context
            ContextWrapper context = getActivity();
            if (context == null)
                context = App.getAppContext();

            //Before anything, create a stripe token. If unable, abort with error
            Stripe s = new Stripe(App.getAppContext(), UserService.getInstance().getSettings().stripe_publishable_key);
            // This is a blocking network call, acceptable only because it runs on the worker
            // thread.
            Token token = s.createCardTokenSynchronous(mCard);

            //Prepare the request model
            PaymentCreateCustomerRequestModel requestModel = new PaymentCreateCustomerRequestModel();
            requestModel.init(context);
            // Only the token id goes to the server, never the raw card number.
            requestModel.card_token = token.getId();
            requestModel.payment_method = Const.PAYMENT_METHOD_STRIPE;

            //Create the customer at the server, and return the resulting response model.
            // This method can throw an exception in case of failure
            return PlexsussServiceFactory.create(mPrincipal)
                    .paymentCreateCustomer(requestModel)
                    .execute()
                    .body();
            //</editor-fold>
        }

        @Override
        protected void onPostExecute()
        {
            //Process the result only once, and only while the fragment is resumed and attached
            FragmentActivity activity = getActivity();
            // mIsProcessed stops a second handling. When the fragment is not resumed, the work is
            // left for onResume.
            if (mIsProcessed || !isResumed() || activity == null || !isCompleted())
                return;

            // Closed in the finally block on every path.
            Realm realm = Realm.getDefaultInstance();

            try
            {
                // Dismissed first, so that any error dialog below is not covered by the progress
                // dialog.
                dismiss();

                try
                {
                    // A null body makes response.code throw, which the Throwable handler reports
                    // as a generic server error.
                    PaymentCreateCustomerResponseModel response = getResult();

                    //<editor-fold desc="Handle response">
                    switch (response.code)
                    {
                        //If code is OK, server considers this to be a success.
                        case ResponseCodes.OK:
                            //Look up the card being edited, if any
                            CreditCard card = (mCreditCardId != null)
                                    ? realm.where(CreditCard.class).equalTo("objectId", mCreditCardId).findFirst()
                                    : null;

                            //If card has already been saved, do not do a second save. Just notify the listener
                            if (mSavedToDb && card != null)
                            {
                                if (mIsEditing)
                                    Toast.makeText(activity, R.string.card_editor_edit_success, Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(activity, R.string.card_editor_add_success, Toast.LENGTH_SHORT).show();
                                ((Listener) activity).onSaveCreditCardSuccess(SaveCreditCardDialogFragment.this, card);
                            }
                            //Else, it means we need to save. Do so and notify the listener if success, otherwise show an error
                            else
                            {
                                try
                                {
                                    String cardNumber = mCard.getNumber();
                                    // validateNumber has already passed, so the number has at
                                    // least four digits. A 16-digit number ending in 1234 gives
                                    // "1234".
                                    String last4 = cardNumber.substring(cardNumber.length() - 4);
                                    long utcNow = DateTimeHelper.millisUtcNow();
                                    //Need to know if this will be inserted or updated before transaction is executed
                                    boolean willInsertCreditCard = (card == null);

                                    //If card was null, we're adding a new card object. Create it
                                    if (card == null)
                                    {
                                        card = new CreditCard();
                                        //Do not forget to set createdAt
                                        card.setCreatedAt(utcNow);
                                    }

                                    //This variable is needed to pass the credit card to the transaction block below
                                    CreditCard finalCard = card;
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            //Assign a new primary key to a new card; an edited card keeps its own
                                            if (willInsertCreditCard)
                                                finalCard.setObjectId(PrimaryKeyFactory.getInstance().nextKey(CreditCard.class));
                                            finalCard.setLast4(last4);
                                            finalCard.setCvc(null); //The security code is never kept once the card is tokenized
                                            finalCard.setExpYear(NumberUtils.valueOf(mCard.getExpYear(), 0));
                                            finalCard.setExpMonth(NumberUtils.valueOf(mCard.getExpMonth(), 0));
                                            finalCard.setCustomerToken(response.customer_token);
                                            finalCard.setPaymentMethod(Const.PAYMENT_METHOD_STRIPE);
                                            finalCard.setBrand(mCard.getBrand().getCode());
                                            finalCard.setUpdatedAt(utcNow);
                                            finalCard.setUserId(mCurrentUser.id);

                                            // insert is used only for a freshly keyed object. An
                                            // existing card is written with insertOrUpdate,
                                            // because it keeps its primary key.
                                            if (willInsertCreditCard)
                                                realm.insert(finalCard);
                                            else
                                                realm.insertOrUpdate(finalCard);
                                        }
                                    });

                                    // Remembered so that a repeated pass looks up this card rather
                                    // than inserting a duplicate.
                                    mCreditCardId = card.getObjectId();

                                    //SUCCESS, saved and updated!
                                    mSavedToDb = true;

                                    if (mIsEditing)
                                        Toast.makeText(activity, R.string.card_editor_edit_success, Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(activity, R.string.card_editor_add_success, Toast.LENGTH_SHORT).show();
                                    ((Listener) activity).onSaveCreditCardSuccess(SaveCreditCardDialogFragment.this, card);

                                }
                                //Saving the card locally failed. Show a generic error
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                    DialogUtils.showErrorInternet(activity);
                                }
                            }
                            break;

                        //If the card was not accepted, server sends PAYMENT_ERROR_UNACCEPTED. Therefore, we show an appropriate
                        // error message
                        case ResponseCodes.PAYMENT_ERROR_UNACCEPTED:
                            DialogUtils.showMessage(getContext(), R.string.card_details_wrong);
                            break;

                        //Oops some other error occured. Just show a generic 'server error' notice
                        default:
                            DialogUtils.showErrorInternet(activity);
                            break;
                    }
                    //</editor-fold>
                } catch (APIConnectionException ace) {
                    //If a network error occured, server probably didn't receive
                    // our data.
                    DialogUtils.showErrorInternet(activity);
                } catch (CardException ce) {
                    //Card exception is thrown when Stripe rejects the card details
                    DialogUtils.showMessage(activity, R.string.card_details_wrong);
                } catch (Throwable t) {
                    //Other exceptions happen. Just display a 'server error'
                    DialogUtils.showErrorInternet(activity);
                }

                //Finished processing request
                mIsProcessed = true;
                // With the worker cleared, later calls to onResume only dismiss the dialog.
                mBackgroundWorker = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (realm != null)
                    realm.close();
            }
        }
    }
}
