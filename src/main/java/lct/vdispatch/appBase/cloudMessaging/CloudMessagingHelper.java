/*
 * Keeps the device's Firebase push token in a private preferences file and reports it to the
 * server through a profile update for the signed-in user. registerPushNotification switches to the
 * main thread, creates notification channels, and checks Play Services. It then either sends the
 * token already stored or fetches one on a background thread. Firebase's completion callback hands
 * the token to storeToken, which saves any change and triggers sendTokenToServer. Two fields drive
 * the logic: mIsSent, which records that the server confirmed the stored token, and
 * mSendingTokenToServerCall, the request in flight. Both are used from main-thread callbacks.
 */
package lct.vdispatch.appBase.cloudMessaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudMessagingHelper {
    private static final String TAG = "FcmHelper";
    private static final String TOKEN_KEY = "token";
    /**
     * A single eager instance, so every caller shares the same send state.
     */
    private static final CloudMessagingHelper sInstance = new CloudMessagingHelper();
    /**
     * This is true only after the server accepted the token that is still stored, and it is reset
     * whenever the token changes or a refresh is requested.
     */
    private boolean mIsSent = false;
    /**
     * While this is non-null a send is pending, and sendTokenToServer will not start another one.
     */
    private Call<ProfileUpdateResponseModel> mSendingTokenToServerCall;

    private CloudMessagingHelper() {
    }

    public static CloudMessagingHelper getInstance() {
        return sInstance;
    }

    private static boolean isGooglePlayServicesAvailable(Context ctx) {
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        return googlePlayServicesAvailable == ConnectionResult.SUCCESS;
    }

    private static SharedPreferences getPref(Context ctx) {
        if (ctx == null) {
            ctx = App.getAppContext();
        }
        return ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no token has been stored or after a refresh has cleared it.
     */
    public  String getToken(Context ctx) {
        return getPref(ctx).getString(TOKEN_KEY, null);
    }

    public void registerPushNotification(Context ctx) {
        registerPushNotification(ctx, false);
    }

    public void registerPushNotification(final Context ctx, final boolean refreshToken) {
        // Doing the work on the main thread keeps every change to mIsSent and the pending call on
        // one thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            registerPushNotificationImpl(ctx, refreshToken);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    registerPushNotificationImpl(ctx, refreshToken);
                }
            });
        }
    }

    public void registerPushNotificationImpl(Context ctx, final boolean refreshToken) {
        // Channels are set up before the Play Services check, so they exist even when no token can
        // be fetched.
        NotificationHelper.createNotificationChannels(ctx);

        try {
            final Context finalContext = ctx != null ? ctx : App.getAppContext();

            if (!isGooglePlayServicesAvailable(finalContext)) {
                //noinspection UnnecessaryReturnStatement
                return;
            }

            // A refresh cancels any pending send and erases the stored token. If a token was
            // stored, null is written and nothing is sent. If none was stored, sendTokenToServer
            // finds an empty token and returns.
            if (refreshToken) {
                markAsNotSentTokenToServer(finalContext);
                //Silently remove previous token
                storeToken(finalContext, null);
            } else {
                // With a token already stored, no fetch happens. The send does nothing when it is
                // already confirmed, already in flight, or no user is signed in.
                if (!TextUtils.isEmpty(getToken(finalContext))) {
                    //Token already exist.
                    sendTokenToServer(finalContext);
                    //noinspection UnnecessaryReturnStatement
                    return;
                }

                //Otherwise try to get token
            }

            // The Firebase calls run off the main thread because deleteInstanceId blocks.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (refreshToken) {
                            try {
                                // If deletion fails, the error is logged and a new id is still
                                // requested.
                                FirebaseInstanceId.getInstance().deleteInstanceId();
                            } catch (Throwable ex) {
                                Log.e(TAG, "FirebaseInstanceId.deleteInstanceId", ex);
                            }
                        }
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                    @Override
                                    public void onComplete(Task<InstanceIdResult> task) {
                                        // A failed task only logs, leaving the stored token empty
                                        // until the next registration.
                                        if (task.isSuccessful() && task.getResult() != null) {
                                            String token = task.getResult().getToken();
                                            CloudMessagingHelper.getInstance().storeToken(finalContext, token);
                                        } else {
                                            Log.e(TAG, "FirebaseInstanceId.getInstanceId", task.getException());
                                        }
                                    }
                                });
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "registerPushNotificationImpl", ex);
                    }
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling first clears the pending call, so its reply no longer matches the current call
     * and cannot set mIsSent back to true.
     */
    public void markAsNotSentTokenToServer(Context ctx) {
        cancelSendingToken();
        mIsSent = false;
    }

    /**
     * If the token is unchanged, it is sent again only when not yet confirmed. If it changed, it
     * is saved, the send state is reset, and it is sent unless empty. For example, when "A" is
     * stored and "B" arrives, "B" is written, any pending send of "A" is cancelled, and "B" goes
     * out.
     */
    void storeToken(Context ctx, String newToken) {

        SharedPreferences pref = getPref(ctx);
        String oldToken = pref.getString(TOKEN_KEY, null);

        if (TextUtils.equals(newToken, oldToken)) {
            if (!mIsSent) {
                sendTokenToServer(ctx);
            }
        } else {
            // commit writes synchronously, so the stored value is in place before the send below
            // reads it back through getToken.
            pref.edit().putString(TOKEN_KEY, newToken)
                    .commit();
            mIsSent = false;

            markAsNotSentTokenToServer(ctx);

            if (!TextUtils.isEmpty(newToken)) {
                sendTokenToServer(ctx);
            }
        }
    }

    /**
     * The checks run in this order: a send already pending, no signed-in user, token already
     * confirmed. Each one returns without a request.
     */
    private void sendTokenToServer(final Context ctx) {
        if (mSendingTokenToServerCall != null) {
            return;
        }

        UserResponse currentUser = UserService.getInstance().getCurrentUser();
        if (currentUser == null) {
            //noinspection UnnecessaryReturnStatement
            return;
        }

        if (mIsSent) {
            //noinspection UnnecessaryReturnStatement
            return;
        }

        cancelSendingToken();

        final ProfileUpdateRequestModel model = new ProfileUpdateRequestModel();
        // init reads the token back from preferences, so an empty stored token means nothing is
        // sent.
        model.init(ctx);
        if (TextUtils.isEmpty(model.device_push_token)) {
            return;
        }

        // The request is authenticated as the user who is signed in now.
        mSendingTokenToServerCall = PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(ctx, currentUser)).profileUpdate(model);
        mSendingTokenToServerCall.enqueue(new Callback<ProfileUpdateResponseModel>() {
            @Override
            public void onResponse(Call<ProfileUpdateResponseModel> call, Response<ProfileUpdateResponseModel> response) {
                try {
                    ProfileUpdateResponseModel body = response.body();
                    if (body != null && body.code == ResponseCodes.OK) {
                        UserResponse latestUser = UserService.getInstance().getCurrentUser();
                        // The returned user is saved only if the signed-in user still has the same
                        // id, so a reply that arrives after a sign-out or a user switch does not
                        // overwrite the current user.
                        if (latestUser != null && latestUser.id == response.body().user.id) {
                            //Sync current user if needed.
                            UserService.getInstance().saveCurrentUser(body.user);
                        }

                        // Both conditions are needed. For example, if "A" was sent and "B" was
                        // stored before the reply, the tokens differ, and mIsSent stays false so
                        // "B" is still sent later.
                        if (mSendingTokenToServerCall == call && TextUtils.equals(model.device_push_token, getToken(ctx))) {
                            mIsSent = true;
                        }
                    } else {
                        if (response.errorBody() != null) {
                            Log.e(TAG, response.errorBody().toString());
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "sendTokenToServer", ex);
                } finally {
                    // The field is cleared only for this call, so a newer request started
                    // meanwhile stays tracked.
                    if (mSendingTokenToServerCall == call) {
                        mSendingTokenToServerCall = null;
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileUpdateResponseModel> call, Throwable t) {
                // Failures, including cancellation, leave mIsSent false, so the next registration
                // or stored token tries again.
                if (mSendingTokenToServerCall == call) {
                    mSendingTokenToServerCall = null;
                }
            }
        });
    }

    private void cancelSendingToken() {
        if (mSendingTokenToServerCall != null) {
            mSendingTokenToServerCall.cancel();
            mSendingTokenToServerCall = null;
        }
    }
}
