package lct.vdispatch.appBase.busServices.plexsuss;

import android.text.TextUtils;

import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;

/**
 * Image URLs: a full URL is kept, a file name is joined to the base URL from the settings.
 */
public class PlexussUtils {

    public static String getPassengerAvatarUrl(String avatar, SettingsResponse settings) {
        // settings must not be null; getSettings never returns null.
        return join(settings.psg_avatar_base_url, avatar);
    }

    public static String getVehicleThumbnailUrl(String thumbnail, SettingsResponse settings) {
        return join(settings.vehicle_thumbnail_base_url, thumbnail);
    }

    /**
     * An empty name gives null, as does a relative name with no base. "pics" and "a.png" give
     * "pics/a.png". "pics/" and "/a.png" give "pics//a.png".
     */
    private static String join(String baseUrl, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return name;
        }
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        return baseUrl.endsWith("/") || name.startsWith("/") ? baseUrl + name : baseUrl + "/" + name;
    }
}
