/*
 * Drives the credit-card editor screen under Robolectric. Each test signs a user in, builds the
 * activity, types the card fields and clicks save. It then reads the outcome from the latest toast
 * or dialog and checks that no CreditCard row reached the default Realm. The helpers chain
 * filling, clicking and reading, so each assertion looks only at the message left by the last
 * save.
 */
package lct.vdispatch.appBase.activities.payments.creditCards.editor;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import lct.vdispatch.appBase.AppTests;
import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.CreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreditCardEditorActivityTest {

    /** Types the card as the user would; positions are the spinners' (0 is the empty choice). */
    public static void fill(CreditCardEditorActivity editor, String number, int month, int year, String cvc) {
        ((EditText) editor.findViewById(R.id.edCardNumber)).setText(number);
        ((Spinner) editor.findViewById(R.id.spinner_exp_month)).setSelection(month);
        ((Spinner) editor.findViewById(R.id.spinner_exp_year)).setSelection(year);
        ((EditText) editor.findViewById(R.id.etCvcNumber)).setText(cvc);
    }

    /**
     * Returns the same editor so calls can be chained. The first test reads the toast right after
     * the click, so the input checks run within it; answers from a server are awaited with
     * waitUntil instead.
     */
    private static CreditCardEditorActivity save(CreditCardEditorActivity editor, String number, int month, int year, String cvc) {
        fill(editor, number, month, year, cvc);
        editor.findViewById(R.id.btnSave).performClick();
        return editor;
    }

    /**
     * Reads android.R.id.message from the latest dialog. It gives null when no dialog has been
     * shown or the dialog has no such view, so waitUntil conditions that compare with equals stay
     * false instead of throwing.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }

    /**
     * Sign-in and settings must be in place before the activity is built, because setup() runs the
     * whole lifecycle through resume at once.
     */
    private static CreditCardEditorActivity newEditor() {
        AppTests.signIn(AppTests.server(), 1);
        AppTests.saveSettings();
        return Robolectric.buildActivity(CreditCardEditorActivity.class).setup().get();
    }

    @Test
    public void checksInputInOrderBeforeSaving() {
        CreditCardEditorActivity editor = newEditor();

        // Month position 0 is the empty choice, so the month check fires even though the number is
        // also wrong. The asserts below show the order of checks: month, then year, then number,
        // then CVC.
        save(editor, "4242424242424241", 0, 1, "");
        assertEquals(editor.getString(R.string.card_month_empty_error), ShadowToast.getTextOfLatestToast());
        // The number is read back grouped in fours with spaces, so the editor reformats what was
        // typed.
        assertEquals("4242 4242 4242 4241", ((EditText) editor.findViewById(R.id.edCardNumber)).getText().toString());
        save(editor, "4242424242424241", 12, 0, "");
        assertEquals(editor.getString(R.string.card_year_empty_error), ShadowToast.getTextOfLatestToast());
        save(editor, "4242424242424241", 12, 1, "");
        assertEquals(editor.getString(R.string.card_number_wrong), ShadowToast.getTextOfLatestToast());
        // The number ending in 2 now passes, so a two-digit CVC is the first thing refused.
        save(editor, "4242424242424242", 12, 1, "12");
        assertEquals(editor.getString(R.string.card_cvc_wrong), ShadowToast.getTextOfLatestToast());
        // None of the refused saves may have stored a card.
        assertEquals(0, Realm.getDefaultInstance().where(CreditCard.class).count());
    }

    @Test
    public void refusedCardAndNetworkFailureShowTheirMessages() throws Exception {
        CreditCardEditorActivity editor = newEditor();
        // Port 0 takes a free loopback port. The server answers every path with HTTP 200 and code
        // 2001 in the JSON, so the refusal is carried in the body, not in the status.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"code\":2001,\"message\":\"The card was not accepted.\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // BASE_URL_COMPANY is static, so every later request in the process goes to this server
        // until the field is changed again.
        CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";

        save(editor, "4242424242424242", 12, 1, "123");
        // The answer arrives asynchronously, so the test polls until the dialog shows the
        // card-details message.
        AppTests.waitUntil(() -> editor.getString(R.string.card_details_wrong).equals(dialogMessage()));
        // Once the server is stopped nothing listens on that port, so the second save fails at
        // connection and must show the internet error instead.
        refusing.stop(0);
        save(editor, "4242424242424242", 12, 1, "123");
        AppTests.waitUntil(() -> editor.getString(R.string.error_internet).equals(dialogMessage()));
        assertEquals(0, Realm.getDefaultInstance().where(CreditCard.class).count());
    }
}
