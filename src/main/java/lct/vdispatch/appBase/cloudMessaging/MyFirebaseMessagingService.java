/*
 * Receives Firebase pushes and token updates for the app. Data messages are dispatched on their
 * "T" key. "JD1" carries trip details that are saved through AppDataHelper. "MSG" shows a
 * notification only when the app has no foreground activity. A message without a type becomes a
 * notification from its "message" field. New tokens are passed to CloudMessagingHelper on the main
 * thread, which saves them and reports them to the server.
 */
package lct.vdispatch.appBase.cloudMessaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFCMService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> data = message.getData();
            String t = data.get("T");
            // Messages without a type still get a notification, built from the "message" field.
            if (t == null || TextUtils.isEmpty(t)) {
                sendNotification(data.get("message"));
                return;
            }

            // Types other than the two below are ignored.
            switch (t) {
                case "JD1": {
                    String json = data.get("D");
                    // Gson returns null for a null or empty payload, which the next check catches.
                    TripDetailsResponseModel model = GsonFactory.create().fromJson(json, TripDetailsResponseModel.class);
                    if (model != null && model.trip != null) {
                        int status = model.trip.status;
                        // Assigned, arrived or on-board trips are only saved when drivers are attached
                        if (!TripStatus.isAssigned(status)
                                || (model.drivers != null && model.drivers.size() != 0)) {
                            AppDataHelper.saveTripDetailsRequestModel(model);
                        }
                    }
                    break;
                }
                case "MSG":
                    // While an activity is in the foreground, no notification is shown for this
                    // message.
                    if (!App.getAppContext().hasForegroundActivities()) {
                        sendNotification(data.get("D"));
                    }
                    break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.e(TAG, "onMessageReceived", ex);
        }
    }

    @Override
    public void onNewToken(final String token) {
        // Saving the new token also sends it when a user is signed in. It runs on the main thread,
        // where the helper keeps its send state.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CloudMessagingHelper.getInstance().storeToken(App.getAppContext(), token);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CloudMessagingHelper.getInstance().storeToken(App.getAppContext(), token);
                }
            });
        }
    }

    /**
     * Builds a high-priority notification that opens the booking screen. Empty text shows nothing.
     */
    private void sendNotification(String messageBody) {
        if (TextUtils.isEmpty(messageBody)) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "NOTIFICATION_SERVICE not available");
            return;
        }

        Intent intent = new Intent(this, BookCabActivity.class);
        // With CLEAR_TOP, an existing booking screen is brought forward and the activities above
        // it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 0 with FLAG_ONE_SHOT, so each pending intent can be
        // used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This must match the channel id that NotificationHelper registers. On API 26 and later, a
        // notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID_DEFAULT)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_Name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // The fixed id 0 means each new notification replaces the one shown before it.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
