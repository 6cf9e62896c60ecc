/*
 * Carries the device and app fields that every request to the server shares, and fills them in on
 * demand. Subclasses add their own payload and call init before the request is sent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import android.content.Context;
import android.location.Location;

import com.google.gson.annotations.SerializedName;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Const;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

public class RequestModel {
    @SerializedName("device_lat")
    public Double device_lat;
    @SerializedName("device_lon")
    public Double device_lon;
    @SerializedName("device_os")
    public String device_os;
    @SerializedName("device_os_version")
    public String device_os_version;
    @SerializedName("device_model")
    public String device_model;
    @SerializedName("device_size")
    public String device_size;
    @SerializedName("device_manufacturer")
    public String device_manufacturer;
    @SerializedName("device_push_token")//Firebase push notifications token
    public String device_push_token;
    @SerializedName("device_push_platform")//Firebase push notifications platform
    public String device_push_platform;
    @SerializedName("device_app_version")
    public int device_app_version;//app version code
    @SerializedName("app_packageBundle")
    public String app_packageBundle;

    /**
     * Sets the app version, push platform and token, OS name, package and last known position. It
     * leaves device_os_version, device_model, device_size and device_manufacturer as they are. The
     * context is used only to read the stored push token, and a null context falls back to the app
     * context.
     */
    public void init(Context context) {
        device_app_version = Const.APP_VERSION;
        device_push_platform = "FCM";
        // This is null until a token has been stored, and it is null again right after a forced
        // refresh.
        device_push_token = CloudMessagingHelper.getInstance().getToken(context);

        device_os = "Android";
        app_packageBundle = App.getAppContext().getPackageName();

        Location lastLocation = LocationManagerUtils.getInstance().getLastLocation();
        // With no known location, device_lat and device_lon keep their previous values, which are
        // null on a fresh model.
        if (lastLocation != null) {
            device_lat = lastLocation.getLatitude();
            device_lon = lastLocation.getLongitude();
        }
    }
}
