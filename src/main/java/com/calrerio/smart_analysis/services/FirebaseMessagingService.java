/*
 * Handles incoming push messages and ignores every one whose data map has no TYPE entry equal to
 * DNAP_NOTIF_TYPE. For a matching message, the notification title and body and every data entry
 * are copied into a Bundle. The data map is serialized to JSON with Gson and stored with the title
 * and body through MainDbDataSource, and the new row id is added to the bundle. The bundle is then
 * passed to NotificationManagerActivity, unless ConstantsAndUtils.ANALYSIS_ONGOING is set, in
 * which case the message is only saved. A new token is logged and passed to storeToken.
 */
package com.calrerio.smart_analysis.services;

import android.content.Intent;
import android.os.Bundle;

import com.calrerio.smart_analysis.activities.NotificationManagerActivity;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SmartLog.d("FirebaseMessagingService", "************** Received message from: " + remoteMessage.getFrom());

        // The TYPE key must be present before its value is compared, so messages without it are
        // dropped silently, as are messages of any other type.
        if(remoteMessage.getData().keySet().contains(ConstantsAndUtils.TYPE) && ConstantsAndUtils.DNAP_NOTIF_TYPE.equals(remoteMessage.getData().get(ConstantsAndUtils.TYPE))){


            Map<String, String> remoteMessageData = null;

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                SmartLog.d("FirebaseMessagingService", "************** Received a data message whose payload is: " + remoteMessage.getData());
                // The type check above needs the TYPE key, so the data map is non-empty for every
                // message that gets here; TYPE itself is therefore copied into the bundle as well.
                remoteMessageData = remoteMessage.getData();
            } else {
                SmartLog.d("FirebaseMessagingService", "************** Message does not contain any data body");
            }

            // Title and body default to "" so the checks below leave them out of the bundle when
            // there is no notification payload; the empty strings are still written to the
            // database.
            String title = "";
            String body = "";
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();
                body = remoteMessage.getNotification().getBody();
                SmartLog.d("FirebaseMessagingService",
                        "************** Received a notification message whose title is: \"" + title + "\" and body is: \"" + body +"\"");
            } else {
                SmartLog.d("FirebaseMessagingService", "************** Message does not contain any notification body");
            }

            Bundle bundle = new Bundle();

            if(!"".equals(title)){
                bundle.putString(ConstantsAndUtils.NOTIFICATION_TITLE, title);
            }
            if(!"".equals(body)){
                bundle.putString(ConstantsAndUtils.NOTIFICATION_CONTENT, body);
            }
            String messageDataString = "";
            if(remoteMessageData != null){
                // The whole data map is stored as one JSON string; it stays "" when there is no
                // data.
                messageDataString = new Gson().toJson(remoteMessageData);
                SmartLog.d("FirebaseMessagingService", "messageDataString = " + messageDataString);
                for (String key : remoteMessageData.keySet()) {
                    // Data entries are added after title and content, so a data key equal to one
                    // of those bundle keys would replace the notification value.
                    bundle.putString(key, remoteMessageData.get(key));
                }
            }

            long insertedRowID = new MainDbDataSource(getApplicationContext()).insertNotificationInDb(title, body, messageDataString, false);

            // The row id travels with the bundle, so the opened activity can refer to the stored
            // copy of this notification.
            bundle.putLong(ConstantsAndUtils.NOTIFICATION_ID_IN_DB, insertedRowID);

            // The static flag is read when the message arrives; a message received during an
            // analysis is not shown later by this method.
            if(!ConstantsAndUtils.ANALYSIS_ONGOING){
                SmartLog.d("FirebaseMessagingService", "************** Received a notification and an analysis is not ongoing, so it gets displayed now. It has also been saved in the database.");
                // Create new intent
                Intent launchServiceActivityIntent = new Intent(this, NotificationManagerActivity.class);
                // NEW_TASK is required to start an activity from a service context; CLEAR_TOP
                // makes an existing NotificationManagerActivity in the task come to the front with
                // the activities above it removed.
                launchServiceActivityIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchServiceActivityIntent.putExtras(bundle);

                startActivity(launchServiceActivityIntent);
            }else{
                SmartLog.d("FirebaseMessagingService", "************** Received a notification but an analysis is ongoing, so not displaying it now. It has been saved in the database.");
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        SmartLog.d("FirebaseMessagingService", "Refreshed token: " + token);

        storeToken(token);
    }
    private void storeToken(String token) {

        // The token is not stored anywhere.
    }
}
