/*
 * Asks Firebase Messaging for the registration token and answers the callback once. It gives
 * either the token with null error fields, or, through fail, a SYSTEM_ERROR with the code
 * GOOGLE_PUSH_TOKEN_ERROR. The answer usually comes later from the task listener, but when getting
 * the instance throws it is given before the method returns.
 */
package com.obtarel.lcx.android.nativeplugin.google;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obtarel.lcx.android.nativeplugin.core.PushProvider.PushProviderCallback;
import com.obtarel.lcx.android.nativeplugin.core.error.ErrorType;
import com.obtarel.lcx.android.nativeplugin.core.model.Result;
import com.obtarel.lcx.android.nativeplugin.google.error.ErrorCode;

/**
 * The FCM registration token for core.PushProvider, which finds this class by name. Firebase
 * must have been set up (CustomApplication does it from NOTIFICATION_CONFIG).
 */
public class PushProvider {

    public void getNotificationDeviceToken(Activity activity, final PushProviderCallback callback) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        callback.onGetNotificationDeviceToken(task.getResult(), null, null, null);
                    } else {
                        fail(task.getException(), callback);
                    }
                }
            });
        } catch (IllegalStateException e) {
            // No default FirebaseApp.
            fail(e, callback);
        }
    }

    private static void fail(Exception e, PushProviderCallback callback) {
        // The message is "getNotificationDeviceToken: " followed by the exception's message, or
        // its class name when it has none.
        callback.onGetNotificationDeviceToken(null, Result.getErrorMessage(e, "getNotificationDeviceToken"),
                ErrorType.SYSTEM_ERROR.name(), ErrorCode.GOOGLE_PUSH_TOKEN_ERROR.name());
    }
}
