/*
 * Registers the app's single notification channel once per process on API 26 and later, under the
 * app's name with high importance. CloudMessagingHelper calls it before registering for pushes.
 */
package lct.vdispatch.appBase.cloudMessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Collections;

import lct.vdispatch.appBase.R;

public class NotificationHelper {

    public static final String CHANNEL_ID_DEFAULT = "channel_01";

    /**
     * On older API levels this stays false, so each call repeats the lookup and returns without
     * creating a channel.
     */
    private static boolean sChannelsCreated = false;

    public static void createNotificationChannels(Context context) {
        if (sChannelsCreated) {
            return;
        }

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_DEFAULT,
                        context.getString(R.string.app_Name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannels(Collections.singletonList(notificationChannel));
                // The flag is set only after creation succeeds, so a call that throws is tried
                // again next time.
                sChannelsCreated = true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
