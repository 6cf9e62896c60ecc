package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

/**
 * Keeps the signed-in user (with its access token) and the server's settings in private
 * preferences.
 */
public class UserService {
    private static final String PREF_NAME = "UserService";
    private static final String KEY_USER = "user";
    private static final String KEY_SETTINGS = "settings";
    /**
     * Set only by init; getInstance returns null before it runs.
     */
    private static UserService sInstance;

    private final SharedPreferences mPref;
    private final Gson mGson = GsonFactory.create();

    private UserService(Context context) {
        // The application context is kept, so this singleton never holds an Activity.
        mPref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        sInstance = new UserService(context);
    }

    public static UserService getInstance() {
        return sInstance;
    }

    public UserResponse getCurrentUser() {
        String json = mPref.getString(KEY_USER, null);
        // Each call parses a fresh copy; changes to it persist only through saveCurrentUser.
        return json != null ? mGson.fromJson(json, UserResponse.class) : null;
    }

    /**
     * Null signs out. A user without an access token keeps the stored one, as a profile update
     * answers without it.
     */
    public void saveCurrentUser(UserResponse user) {
        if (user == null) {
            // commit writes synchronously, so the next read already sees the change.
            mPref.edit().remove(KEY_USER).commit();
            return;
        }
        if (user.access_token == null) {
            UserResponse current = getCurrentUser();
            // The token is carried over only when the ids match, so another user's answer never
            // gets it.
            if (current != null && current.id == user.id) {
                user.access_token = current.access_token;
            }
        }
        mPref.edit().putString(KEY_USER, mGson.toJson(user)).commit();
    }

    public boolean isLoggedIn() {
        UserResponse user = getCurrentUser();
        // Signed in means a stored user that also has a token.
        return user != null && user.access_token != null;
    }

    /**
     * The stored settings, or defaults (all empty) before the server sent any; never null.
     */
    public SettingsResponse getSettings() {
        String json = mPref.getString(KEY_SETTINGS, null);
        return json != null ? mGson.fromJson(json, SettingsResponse.class) : new SettingsResponse();
    }

    public void saveSettings(SettingsResponse settings) {
        mPref.edit().putString(KEY_SETTINGS, mGson.toJson(settings)).commit();
    }

    /**
     * A null user gives an empty principal; its requests go without Authorization.
     */
    public Principal getPrincipal(Context context, UserResponse user) {
        Principal principal = new Principal();
        if (user != null) {
            principal.access_token = user.access_token;
        }
        return principal;
    }

    /**
     * Never null; its access_token is null when nobody is signed in.
     */
    public Principal getCurrentPrincipal(Context context) {
        return getPrincipal(context, getCurrentUser());
    }
}
