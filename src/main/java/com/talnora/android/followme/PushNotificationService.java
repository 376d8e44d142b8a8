/*
 * Handles Firebase Cloud Messaging for the app, both incoming pushes and token refreshes. When
 * Play Services is usable, a push that has a notification payload is displayed according to its
 * "type" data field. A push whose data has "content-available" is handed to PushNotificationWorker
 * through WorkManager. A new token is saved in private shared preferences and then starts either a
 * client sync or a stats sync, depending on SyncEngine state. Static helpers let other code read
 * the saved token, check Play Services and manage topic subscriptions. Both WorkManager jobs here
 * use the same tag and the same network and battery constraints.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Utils.Device;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService {

    private static final String TAG = "PushNotificationService";

    // FCM registration key
    private static final String PREFERENCES = "FCM_FOLLOWME_PREFERENCES";
    /**
     * Key for the token inside the PREFERENCES file; setRegistrationId writes it and
     * getRegistrationId reads it.
     */
    private static final String TOKEN_KEY = "FCM_TOKEN";

    // Sets the FCM device token to the application preferences.
    public static void setRegistrationId(Context context, String token) {
        SharedPreferences preferences = getFcmPreferences(context);
        // apply() writes to disk asynchronously, but the in-memory value is visible to
        // getRegistrationId at once.
        preferences.edit()
            .putString(TOKEN_KEY, token)
            .apply();
    }

    // Returns the FCM device token from the application preferences
    public static String getRegistrationId(Context applicationContext, String defaultToken) {
        final SharedPreferences preferences = getFcmPreferences(applicationContext);
        // Returns defaultToken when no token has been stored yet, for example before onNewToken
        // has run.
        return preferences.getString(TOKEN_KEY, defaultToken);
    }

    public static boolean hasGooglePlayServices(Context ctx) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int availability = api.isGooglePlayServicesAvailable(ctx);
        // A service that is updating or needs a version update still counts as available, so such
        // devices keep handling pushes; any other status returns false.
        return availability == ConnectionResult.SUCCESS ||
            availability == ConnectionResult.SERVICE_UPDATING ||
            availability == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    public static void subscribe(String topic) {
        // Exceptions raised while requesting the subscription are printed and swallowed, so
        // callers never see them; unsubscribe does the same.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unsubscribe(String topic) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Every push is gated on Play Services; without it the message is only logged and
            // dropped.
            if (hasGooglePlayServices(this)) {
                Log.d(TAG, "Notification message received");
                Map<String, String> msgData = message.getData();
                if (msgData != null) {
                    // A notification is shown only when the push carries a notification payload;
                    // data-only pushes can still request a sync below.
                    if (message.getNotification() != null) {
                        sendNotification(message.getNotification().getBody(), msgData);
                    }
                    // Only the presence of the key matters, not its value; the whole data map goes
                    // to the worker, which checks the same key.
                    if (msgData.containsKey("content-available")) {
                        triggerSync(msgData);
                    }
                } else {
                    Log.d(TAG, "No message data");
                }
            } else {
                Log.d(TAG, "No Google Play Services.");
            }
        } catch (Exception e) {
            // Any failure while handling the push, including one from building the worker input,
            // is printed here and does not escape the service.
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "New token received");
        // The token is stored before any sync starts. An open show takes precedence; isMSA is
        // checked only when no show is open, and with neither the token is only stored.
        setRegistrationId(this, s);
        Context ctx = getApplicationContext();
        if (SyncEngine.hasOpenShow(ctx)){
            ClientSyncManager.sync(ctx);
        } else if (SyncEngine.isMSA(ctx)){
            ShellUtils.syncStats(ctx,null);
        }

    }

    /*-------------------------------------------------------------------------------------------*\
        Private
    \*-------------------------------------------------------------------------------------------*/

    private static SharedPreferences getFcmPreferences(Context context) {
        // The private preferences file shared by setRegistrationId and getRegistrationId.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void sendNotification(String message, Map<String, String> data) {
        Log.d(TAG, "Attempting to display notification.");

        String type = data.get("type");
        String slug = data.get("slug");
        String target = data.get("target");
        // True only for a non-null, non-empty slug: "abc" gives true, while "" or a missing slug
        // gives false. Message-type notifications always pass false instead.
        boolean triggerSideEffect = (slug != null && slug.length() > 0);
        /* we check if type is null and if that's the case, it will display a notification by default */
        if (type != null) {
            // A "message" body is prefixed with the localized "Message received" plus ": ", and
            // the delegate worker is scheduled. A type other than "message" or "alert" shows
            // nothing.
            if ( type.equals("message") ) {
                Log.d(TAG, "Message Notification.");
                message = SyncEngine.localizeString(getApplicationContext(), "Message received") + ": " + message;
                Device.pushNotification(getApplicationContext(), message, target, true, false);
                notifyMessageDelegate();
            } else if ( type.equals("alert") ) {
                Log.d(TAG, "Alert Notification.");
                Device.pushNotification(getApplicationContext(), message, target, true, triggerSideEffect);
            }
        } else {
            Log.d(TAG, "No type, defaulting to Alert Notification.");
            // A missing type is handled exactly like "alert".
            Device.pushNotification(getApplicationContext(), message, target, true, triggerSideEffect);
        }
    }

    private void triggerSync(Map<String, String> msgData) {
        Log.d(TAG, "Background sync requested");
        Data.Builder builder = new Data.Builder();
        // Every data entry is copied as a string into the worker input; WorkManager's Data.build()
        // throws if the total is over its size limit.
        for(String key : msgData.keySet()) {
            builder.putString(key, msgData.get(key));
        }
        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(PushNotificationWorker.class);
        workRequestBuilder.setInputData(builder.build());
        workRequestBuilder.addTag(TAG);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // The job waits until the device is connected and the battery is not low, so the sync can
        // be delayed well after the push.
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        constraintsBuilder.setRequiresBatteryNotLow(true);
        workRequestBuilder.setConstraints(constraintsBuilder.build());
        OneTimeWorkRequest workRequest = workRequestBuilder.build();
        WorkManager.getInstance().enqueue(workRequest);
    }

    private void notifyMessageDelegate() {
        Data.Builder builder = new Data.Builder();
        // The worker gets only this flag and no "content-available", so this job only calls the
        // delegate; it still waits for the same network and battery constraints.
        builder.putBoolean("trigger-delegate", true);
        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(PushNotificationWorker.class);
        workRequestBuilder.setInputData(builder.build());
        workRequestBuilder.addTag(TAG);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        constraintsBuilder.setRequiresBatteryNotLow(true);
        workRequestBuilder.setConstraints(constraintsBuilder.build());
        OneTimeWorkRequest workRequest = workRequestBuilder.build();
        WorkManager.getInstance().enqueue(workRequest);
    }
}
