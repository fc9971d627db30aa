/*
 * Shows a tapped notification's title and content from fragment arguments and reports back that
 * the notification was opened. onCreateView fills the views from the arguments and, when a
 * database id is present, updates that notification's row. When a UUID is present it hands the
 * UUID to a one-off background thread. That thread posts an encrypted OPENED outcome over HTTPS
 * and, on a 200 reply, records the send against the same database id. notificationIdInDb is the
 * state the two threads share: it is set before the background task starts.
 */
package com.calrerio.smart_analysis.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

/**
 * Full-screen notification view whose close button finishes the host activity rather than popping
 * the fragment.
 */
public class NotificationManagerFragment extends Fragment {

    private final String logTag = "NotificationManagerFragment";

    private LinearLayout container;
    private ImageButton closeButton;
    private TextView titleView;
    private TextView contentView;

    private MainDbDataSource dbDataSource;

    /**
     * -1 means the arguments carried no database id; sendOpenedOutcome skips the "sent" update in
     * that case.
     */
    private long notificationIdInDb = -1;

    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_notification_manager, container, false);
        // The close button's listener feeds every touch to this detector and closes only when it
        // reports a match.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());


        // Initialize db data source
        dbDataSource = new MainDbDataSource(getActivity());

        this.container = (LinearLayout) rootView.findViewById(R.id.containerLL);
        titleView = (TextView) rootView.findViewById(R.id.titleTV);
        contentView = (TextView) rootView.findViewById(R.id.contentTV);

        closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Tints the button's background while pressed and clears the tint on release or
                // cancel. Other actions, such as MOVE, leave the tint unchanged.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton btn = (ImageButton) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                }

                // Runs after the tint handling, so the highlight is cleared even when the activity
                // is being finished.
                if (gestureDetector.onTouchEvent(event)) {
                    SmartLog.d(logTag, "****************** INSIDE ******************");
                    // Navigate back
                    getActivity().finish();
                }
                // Returning true on ACTION_DOWN is what keeps the later UP and CANCEL events
                // coming to this listener. Returning false there would leave the tint stuck and
                // stop the detector from seeing the tap.
                return true; // consume the touch
            }
        });


        // Show raw notification data
        Bundle noteIntentExtras = getArguments();
        String notificationUuid;
        String title;
        String content;

        // Without arguments nothing is shown, the database is left alone and no outcome is sent.
        if (noteIntentExtras != null) {
            // Log available extras
            Set<String> keysSet = noteIntentExtras.keySet();
            SmartLog.d(logTag, "************** Logging extras...");
            // Values are fetched with the untyped get, so extras of any type are logged through
            // their toString.
            for (String key : keysSet) {
                Object value = noteIntentExtras.get(key);
                SmartLog.d(logTag, "***********************  key : " + key + " , value = " + value);
            }
            SmartLog.d(logTag, "************** End of extras logging");

            // Set title
            if (keysSet.contains(ConstantsAndUtils.TITLE)) {
                // Converted with toString, so a non-String extra is still displayed.
                title = noteIntentExtras.get(ConstantsAndUtils.TITLE).toString();
                titleView.setText(noteIntentExtras.get(ConstantsAndUtils.TITLE).toString());
                SmartLog.d(logTag, "************** Notification title: " + title);
            }
            else {
                SmartLog.e(logTag, "************** Notification title not available in extras");
            }

            // Set content
            if (keysSet.contains(ConstantsAndUtils.NOTIFICATION_CONTENT)) {
                content = noteIntentExtras.get(ConstantsAndUtils.NOTIFICATION_CONTENT).toString();
                contentView.setText(noteIntentExtras.get(ConstantsAndUtils.NOTIFICATION_CONTENT).toString());
                SmartLog.d(logTag, "************** Notification content: " + content);
            }
            else if (keysSet.contains(ConstantsAndUtils.CONTENT)) {
                content = noteIntentExtras.get(ConstantsAndUtils.CONTENT).toString();
                contentView.setText(noteIntentExtras.get(ConstantsAndUtils.CONTENT).toString());
                SmartLog.d(logTag, "************** Extras content: " + content);
            }
            else {
                SmartLog.e(logTag, "************** Notification content not available in extras");
            }

            // Update status in db
            if (keysSet.contains(ConstantsAndUtils.NOTIFICATION_ID_IN_DB)) {
                // Parsed from the value's string form, e.g. "42" becomes 42. A non-numeric value
                // throws NumberFormatException out of onCreateView. This must run before
                // sendOpenedOutcomeInBackground so the background thread sees the id.
                notificationIdInDb = Long.parseLong(noteIntentExtras.get(ConstantsAndUtils.NOTIFICATION_ID_IN_DB).toString());
                dbDataSource.updateNotificationInDatabase(notificationIdInDb, true);
            }

            // The OPENED outcome is sent only when a UUID is present, independent of whether a
            // database id was found.
            if (keysSet.contains(ConstantsAndUtils.NOTIFICATION_UUID)) {
                notificationUuid = noteIntentExtras.get(ConstantsAndUtils.NOTIFICATION_UUID).toString();
                SmartLog.d(logTag, "************** Notification UUID: " + notificationUuid);

                sendOpenedOutcomeInBackground(notificationUuid);
            }
            else {
                SmartLog.e(logTag, "************** Notification UUID not available in extras");
            }

        }
        else {
            SmartLog.d(logTag, "************** Extras is null");
        }




        return rootView;
    }

    private void sendOpenedOutcomeInBackground(final String notificationUuid) {
        // Checked once at call time: if offline, nothing is sent and nothing here queues a retry.
        if (NetworkCommunicationUtils.isOnline) {

            Runnable myRunnable = new Runnable() {
                public void run() {
                    sendOpenedOutcome(notificationUuid);
                }
            };

            // Run code in background thread
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(myRunnable);
            executor.shutdown();
        }
    }


    /**
     * Must run off the main thread, since Android rejects network calls on it; every failure is
     * caught and logged, never thrown.
     */
    private void sendOpenedOutcome(String notificationUuid) {
        // Send the OPENED outcome to microservice
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("notification_uuid", notificationUuid);
            jsonObject.addProperty("outcome", "OPENED");

            // For example, {"notification_uuid":"abc","outcome":"OPENED"} before encryption.
            String plainJson = jsonObject.toString();
            try {
                String encryptedJson = NetworkCommunicationUtils.encryptOtaRequest(plainJson);

                JsonObject jsonObjectEnvelope = new JsonObject();
                // The server receives only the encrypted string, wrapped under the single key
                // "unot".
                jsonObjectEnvelope.addProperty("unot", encryptedJson);

                byte[] postData = jsonObjectEnvelope.toString().getBytes(StandardCharsets.UTF_8);

                String URL = "https://ms.service.example:1443/unot";

                URL url = new URL(URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                // Both limits come from shared constants, so a slow connect or a slow reply ends
                // in SocketTimeoutException.
                connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //Send request
                connection.setRequestProperty("Content-Type", "application/json");

                // Basic auth joins user and password with a colon and Base64-encodes them; e.g.
                // "a:b" becomes "Basic YTpi". getBytes uses the platform default charset.
                String credentials = "YOUR_USERNAME" + ":" + "YOUR_PASSWORD";
                byte[] encodedAuth = Base64.encodeBase64(credentials.getBytes());
                String authHeaderValue = "Basic " + new String(encodedAuth);
                connection.setRequestProperty("Authorization", authHeaderValue);

                // try-with-resources closes the body stream before the response is read.
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(postData);
                }

                // Reading the response message makes the request complete and the reply arrive, so
                // both calls happen after the body is written.
                String responseMessage = connection.getResponseMessage();
                int responseCode = connection.getResponseCode();

                // Only exactly 200 counts as success; any other code, including other 2xx, is
                // logged as an error and the database is not updated.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    SmartLog.d(logTag, "TEST_LICENSES Sent a notification update (OPENED) to microservice - code = " + responseCode + "; message = " + responseMessage);
                    // Uses the id parsed on the UI thread; with -1 the send succeeds but no row is
                    // marked.
                    if (notificationIdInDb != -1) {
                        dbDataSource.updateNotificationInDatabaseSentOpenedToMicroservice(notificationIdInDb);
                    }
                } else {
                    SmartLog.e(logTag, "TEST_LICENSES ERROR sending FCM to notifications microservice = " + responseCode + " " + responseMessage);
                }
                } finally {
                    // Disconnects on success, error status or exception alike.
                    connection.disconnect();
                }
            } catch (SocketTimeoutException te) {
                te.printStackTrace();
                throw te;
            }
        } catch (SocketTimeoutException te) {
            te.printStackTrace();
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending notification update to microservice (server unresponsive): " + te.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending notification update to microservice (2): " + e.getMessage());
        }
    }

}
