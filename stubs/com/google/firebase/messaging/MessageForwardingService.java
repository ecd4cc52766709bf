/*
 * Stand-in for Firebase's message forwarding service (Firebase is not part of this project):
 * enqueueWork hands the intent to the service, which takes the message and logs its id.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {
    public static void enqueueWork(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FIREBASE", "Message received: " + intent.getAction() + " "
                + intent.getStringExtra("google.message_id"));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
