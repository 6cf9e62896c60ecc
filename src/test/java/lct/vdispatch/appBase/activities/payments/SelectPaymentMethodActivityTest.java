/*
 * Tests the payment method picker end to end. One test adds a card from the trip submit screen and
 * later deletes it; the other edits a stored card in place while cash is disabled. Screens are
 * chained by hand: each started intent is taken from the launching screen's shadow and built into
 * the next activity, and results travel back through returnResult. Cards live in the default
 * Realm, which AppTests.server() empties at the start of each test.
 */
package lct.vdispatch.appBase.activities.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;

import java.util.Calendar;

import lct.vdispatch.appBase.AppTests;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivityTest;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.BookCabSessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectPaymentMethodActivityTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Fills the editor with a Visa test number, month 12, the given year choice and CVC 123, then
     * saves and waits for the editor to finish. Year choice 3 is read back later as the current
     * year plus 2.
     */
    private static CreditCardEditorActivity save(Intent intent, int year) {
        CreditCardEditorActivity editor = open(CreditCardEditorActivity.class, intent);
        CreditCardEditorActivityTest.fill(editor, "4242424242424242", 12, year, "123");
        editor.findViewById(R.id.btnSave).performClick();
        AppTests.waitUntil(editor::isFinishing);
        return editor;
    }

    private static void returnResult(Activity from, Activity to) {
        // Delivers from's result to to, using the intent that from was started with as the request
        // it answers.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * An unsaved card owned by userId, ending 4444 and expiring 1/2030; the second test inserts
     * these into Realm directly.
     */
    private static CreditCard card(long id, long userId) {
        CreditCard card = new CreditCard();
        card.setObjectId(id);
        card.setUserId(userId);
        card.setLast4("4444");
        card.setExpMonth(1);
        card.setExpYear(2030);
        return card;
    }

    @Test
    public void cardAddedFromSubmitScreenIsSelectedUntilDeleted() {
        AppTests.signIn(AppTests.server(), 1);
        BookCabSessionData data = AppTests.bookingSession(true);
        SubmitTripActivity submit = Robolectric.buildActivity(SubmitTripActivity.class,
                SubmitTripActivity.createIntent(RuntimeEnvironment.getApplication(), data)).setup().get();
        TextView method = submit.findViewById(R.id.tvPaymentMethodValue);

        submit.findViewById(R.id.lyPaymentMethod).performClick();
        SelectPaymentMethodActivity picker = open(SelectPaymentMethodActivity.class, shadowOf(submit).getNextStartedActivity());
        picker.findViewById(R.id.btnAddCard).performClick();
        // The editor is opened from the intent the add button started. Its saved result goes to
        // the picker, and the picker's result goes to the submit screen.
        returnResult(save(shadowOf(picker).getNextStartedActivity(), 1), picker);
        returnResult(picker, submit);

        // The method text ends with a space, and choosing a card shows the booking fee row.
        assertEquals("visa •••• 4242 ", method.getText().toString());
        assertEquals(View.VISIBLE, submit.findViewById(R.id.lyFee).getVisibility());
        assertTrue(((TextView) submit.findViewById(R.id.tvFeeValue)).getText().toString().startsWith("+3.5% booking fee"));

        submit.findViewById(R.id.lyPaymentMethod).performClick();
        SelectPaymentMethodActivity second = open(SelectPaymentMethodActivity.class, shadowOf(submit).getNextStartedActivity());
        ViewGroup rows = second.findViewById(R.id.lyPaymentMethods);
        // Row 1 is the added card; the deletion is complete once a single row remains.
        rows.getChildAt(1).findViewById(R.id.imgDeleteCard).performClick();
        AppTests.waitUntil(() -> rows.getChildCount() == 1);
        second.onBackPressed();
        returnResult(second, submit);

        // Deleting removes the card from the store, and the submit screen falls back to Cash with
        // the fee row gone.
        assertEquals(0, Realm.getDefaultInstance().where(CreditCard.class).count());
        assertEquals("Cash", method.getText().toString());
        assertEquals(View.GONE, submit.findViewById(R.id.lyFee).getVisibility());
    }

    @Test
    public void withoutSelectionTappedCardIsEditedInPlace() {
        AppTests.signIn(AppTests.server(), 1);
        SettingsResponse settings = AppTests.saveSettings();
        settings.cash_disabled = true;
        UserService.getInstance().saveSettings(settings);
        // Inserts two cards for user 1 and one for user 2. Only the signed-in user's two cards
        // appear, with no cash row because cash is disabled.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.insert(card(1, 1));
            realm.insert(card(2, 1));
            realm.insert(card(3, 2));
        });
        SelectPaymentMethodActivity picker = open(SelectPaymentMethodActivity.class,
                SelectPaymentMethodActivity.createIntent(RuntimeEnvironment.getApplication(), false));
        ViewGroup rows = picker.findViewById(R.id.lyPaymentMethods);
        assertEquals(2, rows.getChildCount());

        // Tapping a card opens the editor for it instead of returning a choice, so the picker
        // stays open.
        rows.getChildAt(1).performClick();
        save(shadowOf(picker).getNextStartedActivity(), 3);

        assertFalse(picker.isFinishing());
        // Saving updates card 2 in place: the count stays 3, the new last four and expiry are
        // stored, and no CVC is kept.
        assertEquals(3, Realm.getDefaultInstance().where(CreditCard.class).count());
        CreditCard edited = Realm.getDefaultInstance().where(CreditCard.class).equalTo("objectId", 2L).findFirst();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 2, edited.getExpYear());
        assertEquals("4242", edited.getLast4());
        assertNull(edited.getCvc());
        rows.getChildAt(1).performClick();
        CreditCardEditorActivity reopened = open(CreditCardEditorActivity.class, shadowOf(picker).getNextStartedActivity());
        // Reopening the edited card shows an empty CVC field.
        assertEquals("", ((TextView) reopened.findViewById(R.id.etCvcNumber)).getText().toString());
    }
}
