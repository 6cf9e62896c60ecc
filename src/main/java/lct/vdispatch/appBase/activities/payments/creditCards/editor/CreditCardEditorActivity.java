package lct.vdispatch.appBase.activities.payments.creditCards.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.model.Card;

import java.util.Calendar;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.FourDigitCardFormatWatcher;
import lct.vdispatch.appBase.utils.KeyboardUtils;

/**
 * Edits the card whose objectId arrives as an extra, or adds a new card when there is none. It
 * finishes with RESULT_CANCELED when no user is logged in or the id matches no stored card. In
 * selection mode it returns the saved card as payment data.
 */
public class CreditCardEditorActivity extends BaseActivity implements SaveCreditCardDialogFragment.Listener {

    /*
     * STATIC
     * ----------------------------------------------------------------------------------------------------
     */

    /* Create an intent which opens this activity for editing (updating) data of the given credit card. */
    public static Intent createEditIntent(Context context, CreditCard creditCard)
    {
        Intent intent = new Intent(context, CreditCardEditorActivity.class);
        // The objectId is the only extra. onCreate treats -1 as "absent", so any negative id opens
        // the screen in add mode.
        intent.putExtra("objectId", creditCard.getObjectId());
        return intent;
    }

    /*
     * PRIVATE
     * ----------------------------------------------------------------------------------------------------
     */

    /* Views */
    private TextView mTvScreenTitle;
    private TextView mTvCountry;
    private ImageView mImgCountryFlag;
    private LinearLayout mLyCard;
    private EditText mEdCreditCardNumber;
    private Spinner mSpinnerExpMonth;
    private Spinner mSpinnerExpYear;
    private EditText mEtCvcNumber;
    private Button mBtnSave;

    /* Instance variables */
    private boolean mIsSelectionMode;
    private CreditCard mEditingCreditCard;

    /*
     * OVERRIDES
     * ----------------------------------------------------------------------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //<editor-fold desc="Check state, data, and user">
        //First, get current user. If nil, it means we are no longer logged-in, so finish.
        UserResponse currentUser = UserService.getInstance().getCurrentUser();
        if (currentUser == null)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        //Make sure system doesn't take a screenshot of this page, for security purposes
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        //</editor-fold>

        //<editor-fold desc="Show appropriate content">
        long editingObjectId = -1;
        //If we already have a saved instance state, get objectId from it
        if (savedInstanceState != null)
            editingObjectId = savedInstanceState.getLong("objectId", -1);

        //If we don't have objectId, and if an Intent was received, try to get from it
        if (editingObjectId < 0 && getIntent() != null)
            editingObjectId = getIntent().getLongExtra("objectId", -1);

        //If we now have an objectId, try to get the credit card object for editing
        if (editingObjectId >= 0)
        {
            mEditingCreditCard = getRealmForView().where(CreditCard.class)
                    .equalTo("objectId", editingObjectId).findFirst();

            //If card object required was not found, it means we have an invalid object ID. To prevent
            // problems, don't continue. Instead, set RESULT_CANCELED and finish
            if (mEditingCreditCard == null)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
        }

        //At this point, a valid content is available to display. Proceed to render it.
        setContentView(R.layout.activity_credit_card_editor);

        //The activity could be started for user to select payment method
        mIsSelectionMode = SelectPaymentMethodActivity.isActivityStartedForSelection(this);
        //</editor-fold>

        //<editor-fold desc="Layout UI, populate, etc">
        //Setup additional UI features like fonts, etc
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");

        //Get references to views and set corresponding fonts
        mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);
        mTvCountry = (TextView) findViewById(R.id.et_country);
        mImgCountryFlag = (ImageView) findViewById(R.id.image);
        mLyCard = (LinearLayout) findViewById(R.id.lyPaymentMethod);
        mEdCreditCardNumber = (EditText) findViewById(R.id.edCardNumber);
        mSpinnerExpMonth = (Spinner) findViewById(R.id.spinner_exp_month);
        mSpinnerExpYear = (Spinner) findViewById(R.id.spinner_exp_year);
        mEtCvcNumber = (EditText) findViewById(R.id.etCvcNumber);
        mBtnSave = (Button) findViewById(R.id.btnSave);

        mTvScreenTitle.setTypeface(typeface);

        mEdCreditCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());

        // Index 0 is a placeholder label, so each month's position equals its number (position 3
        // holds "3"). btnSave_Clicked rejects any position below 1.
        String[] months = new String[]{getString(R.string.month), "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};

        // Position 0 is a placeholder, followed by 20 years from the current one. If the current
        // year is Y, positions 1 to 20 hold Y to Y+19.
        int startYear = Calendar.getInstance().get(Calendar.YEAR), numYears = 20;
        String[] years = new String[numYears + 1];
        years[0] = getString(R.string.year);
        for (int i = 0; i < numYears; i++)
            years[i + 1] = String.valueOf(i + startYear);

        ArrayAdapter<String> adapterMonths = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, months);
        ArrayAdapter<String> adapterYears = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, years);

        mSpinnerExpMonth.setAdapter(adapterMonths);
        mSpinnerExpYear.setAdapter(adapterYears);

        //If in edit mode, populate the views with card data
        if (mEditingCreditCard != null)
        {
            mTvScreenTitle.setText(R.string.card_editor_edit);

            // getPosition matches by string. A stored month outside "1" to "12", or a year outside
            // the 20-year window, gives -1 and leaves the placeholder selected, so the user must
            // pick again.
            int index = adapterMonths.getPosition(String.valueOf(mEditingCreditCard.getExpMonth()));
            if (index >= 0)
                mSpinnerExpMonth.setSelection(index);

            int index2 = adapterYears.getPosition(String.valueOf(mEditingCreditCard.getExpYear()));
            if (index2 >= 0)
                mSpinnerExpYear.setSelection(index2);

            // Cards saved by SaveCreditCardDialogFragment always have a null CVC, so this field is
            // normally empty and the user re-enters the code.
            mEtCvcNumber.setText(mEditingCreditCard.getCvc());

            // The number itself is never prefilled, only described in the hint. The full number
            // must be typed again because tokenizing needs it.
            mEdCreditCardNumber.setHint(getString(R.string.card_number) + " " + CreditCard.getCreditCardNumberDescription(mEditingCreditCard));
        }
        //Else, we're adding a new card. Make sure the screen title is set accordinly
        else
            mTvScreenTitle.setText(R.string.card_editor_add);
        //</editor-fold>
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Storing the id lets onCreate restore edit mode after recreation. In add mode nothing is
        // stored, so -1 is read back.
        if (mEditingCreditCard != null)
            outState.putLong("objectId", mEditingCreditCard.getObjectId());
    }

    /*
     * EVENTS
     * ----------------------------------------------------------------------------------------------------
     */

    public void btnSave_Clicked(View v)
    {
        //Check if network available
        KeyboardUtils.hideKeyboard(this);

        // The network check comes first, so nothing is validated while offline.
        if (DialogUtils.showErrorIfInternetNotAvailable(this))
            return;


        //<editor-fold desc="Validate user input">
        int month, year;

        //Get month
        {
            // A value below 1 covers both the placeholder and no selection at all (-1).
            if (mSpinnerExpMonth.getSelectedItemPosition() < 1)
            {
                Toast.makeText(this, R.string.card_month_empty_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        //Get year
        {
            if (mSpinnerExpYear.getSelectedItemPosition() < 1)
            {
                Toast.makeText(this, R.string.card_year_empty_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The parses cannot fail once positions are at least 1, but any exception here, including
        // one from the Stripe builder, maps to the generic details error.
        try
        {
            month = Integer.parseInt(mSpinnerExpMonth.getSelectedItem().toString());
            year = Integer.parseInt(mSpinnerExpYear.getSelectedItem().toString());

            //Remove any spaces or dashes from card number
            String cardNumber = mEdCreditCardNumber.getText().toString();
            cardNumber = cardNumber.replace(" ", "");
            cardNumber = cardNumber.replace("-", "");
            cardNumber = cardNumber.trim();

            String cvc = mEtCvcNumber.getText().toString();

            //Use the Stripe class to construct and validate the card object
            Card card = new Card.Builder(cardNumber, month, year, cvc).build();

            // Only the first failing check is reported. validateCard runs last as a catch-all for
            // combinations the single checks allow.
            if (!card.validateNumber())
                Toast.makeText(this, R.string.card_number_wrong, Toast.LENGTH_SHORT).show();
            else if (!card.validateExpMonth())
                Toast.makeText(this, R.string.card_month_wrong, Toast.LENGTH_SHORT).show();
            else if (!card.validateExpiryDate())
                Toast.makeText(this, R.string.card_year_wrong, Toast.LENGTH_SHORT).show();
            else if (!card.validateCVC())
                Toast.makeText(this, R.string.card_cvc_wrong, Toast.LENGTH_SHORT).show();
            else if (!card.validateCard())
                Toast.makeText(this, R.string.card_details_wrong, Toast.LENGTH_SHORT).show();
            else
                createCard(card);
        }
        catch (Exception ex)
        {
            Toast.makeText(this, R.string.card_details_wrong, Toast.LENGTH_SHORT).show();
        }
        //</editor-fold>

    }

    /*
     * PRIVATE
     * ----------------------------------------------------------------------------------------------------
     */

    private void createCard(Card card)
    {
        try
        {
            UserResponse currentUser = UserService.getInstance().getCurrentUser();
            // The session may have ended while the screen was open. finish() without setResult
            // leaves the default RESULT_CANCELED.
            if (currentUser == null)
            {
                finish();
                return;
            }

            // The dialog does the tokenizing and saving and reports back through
            // onSaveCreditCardSuccess. That is why this activity implements its Listener.
            SaveCreditCardDialogFragment.createAndShow(this, "save-card-dialog",
                    mEditingCreditCard, card);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
     * INTERFACES
     * ----------------------------------------------------------------------------------------------------
     */

    @Override
    public void onSaveCreditCardSuccess(SaveCreditCardDialogFragment fragment, CreditCard savedCard)
    {
        //If we are in selection mode, return the saved card as the selected payment method
        // to SelectPaymentMethodActivity, then finish
        if (mIsSelectionMode)
        {
            // The saved card becomes the selected payment method handed back to the caller.
            Intent data = SelectPaymentMethodActivity.buildData(PaymentMethodInfo.createCreditCard(savedCard));
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        //Else, simply finish current activity.
        else
        {
            finish();
        }
    }

}
