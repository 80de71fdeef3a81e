/*
 * Only prints the intent's action and data, then stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase Unity SDK's forwarding service (not served by any registry): it takes
 * the intent that the activity forwards, where the real one hands the message to the game's
 * Firebase Messaging scripts, and stops.
 */
public class MessageForwardingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("MessageForwardingService: " + intent.getAction() + " " + intent.getData());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
