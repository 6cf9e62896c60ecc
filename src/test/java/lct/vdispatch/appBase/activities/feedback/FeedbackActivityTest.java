/*
 * Sends feedback through FeedbackActivity as signed-in user 1 for a trip with id T42. The test
 * first checks that an empty message is refused and the screen stays open, then that a typed
 * message closes the screen with the sent toast and reaches the server along with that trip id.
 */
package lct.vdispatch.appBase.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import lct.vdispatch.appBase.AppTests;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.dispatchserver.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void emptyMessageIsRefusedThenMessageAboutTripIsSent() {
        DispatchServer server = AppTests.server();
        AppTests.signIn(server, 1);
        Trip trip = new Trip();
        trip.setId("T42");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent(RuntimeEnvironment.getApplication(), trip)).setup().get();
        TextView error = feedback.findViewById(R.id.tvError);
        feedback.findViewById(R.id.btnSend).performClick();
        // Waits for the error text rather than reading it right after the click.
        AppTests.waitUntil(() -> error.length() > 0);
        assertEquals("Please write a message.", error.getText().toString());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.etMessage)).setText("The driver was very kind");
        feedback.findViewById(R.id.btnSend).performClick();
        AppTests.waitUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        List<JsonObject> sent = server.feedbacks();
        // The newest entry is checked, because the shared server may already hold feedback from
        // earlier tests.
        JsonObject last = sent.get(sent.size() - 1);
        assertEquals("The driver was very kind", last.get("message").getAsString());
        assertEquals("T42", last.get("trip_id").getAsString());
    }
}
