// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that receives push
// messages. Written for this app, whose services/FirebaseMessagingService overrides the callbacks.
// Nothing calls them on its own: whoever plays the push service calls them on the created service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * A push message arrived.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Messages waiting for this device were dropped by the push service.
     */
    public void onDeletedMessages() {
    }

    /**
     * The device got a new push token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
