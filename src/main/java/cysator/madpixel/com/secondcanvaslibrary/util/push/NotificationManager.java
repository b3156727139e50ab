package cysator.madpixel.com.secondcanvaslibrary.util.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Registers this device for the project's push messages through Firebase Cloud Messaging: it gets
 * the device's token and subscribes it to the project's topic.
 */
public class NotificationManager {

    private static final String TAG = NotificationManager.class.getName();

    private final String mSenderId;
    private final String mProjectId;

    public NotificationManager(Context context, String senderId, String projectId) {
        mSenderId = senderId;
        mProjectId = projectId;
    }

    /**
     * Needs the app's FirebaseApp to be initialized; without it the error is only logged.
     */
    public void startRegistration() {
        try {
            Log.i(TAG, "startRegistration: sender " + mSenderId + ", proyecto " + mProjectId);
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.i(TAG, "startRegistration: token " + task.getResult());
                    messaging.subscribeToTopic(mProjectId);
                } else {
                    Log.e(TAG, "startRegistration: no token", task.getException());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        }
    }
}
