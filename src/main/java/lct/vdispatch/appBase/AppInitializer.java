/*
 * Sets up app-wide services at startup: the user and data singletons first, then the Places client
 * with the map key string, and push registration only if a user is already logged in.
 */
package lct.vdispatch.appBase;

import android.content.Context;

import com.google.android.libraries.places.api.Places;

import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;

public class AppInitializer {

    public static void initialize(Context context, boolean withBasicData)
    {
        UserService.init(context);
        DataManager.init(context);
        Places.initialize(context, context.getString(R.string.google_maps_key));

        if(UserService.getInstance().isLoggedIn())
            CloudMessagingHelper.getInstance().registerPushNotification(context);
    }
}
