/*
 * Keeps the app informed about real internet access and, each time access returns, refreshes
 * account data from the microservice and pushes changes saved while offline. onHandleIntent loads
 * the shared preferences and the database source, registers a ConnectivityManager callback for
 * internet-capable networks, starts a thread that rewrites the last-online timestamps every 10 s,
 * and then holds its worker thread until onDestroy sets destroyed. The callback confirms access
 * with a socket probe, updates the static flags in NetworkCommunicationUtils and
 * ConstantsAndUtils, and broadcasts the status locally. For a signed-in user, saveLastOnlineTime
 * starts a chain that alternates worker threads and the main looper: licenses, then smart ring
 * status, then backup status, then database sync, pending notification outcomes and
 * flushOfflineUpdates. Every HTTP request is an encrypted payload wrapped in a one-field JSON
 * object and POSTed with Basic authentication.
 */
package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.CognitoSignInInterface;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.cognito.Cognito;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

/**
 * This class monitors the internet connection, broadcasts its status and, once online,
 * syncs licenses, service status and updates made while offline with the microservice
 */
public class InternetConnectionMonitorService extends IntentService implements CognitoSignInInterface {

    /**
     * Stop flag for the loop in onHandleIntent and for pollConnectionStatus; set only in
     * onDestroy. Volatile, so that the loops, which run on other threads, see it.
     */
    private volatile boolean destroyed = false;
    /**
     * Opened in onHandleIntent and null until then, so the timestamp writers, the status fetchers
     * and the offline updates all rely on onHandleIntent having run first.
     */
    SharedPreferences preferences;
    /**
     * Created in onHandleIntent before the network callback is registered; the callback, the
     * status chain and the update methods all read the signed-in user through it.
     */
    private MainDbDataSource dbDataSource;
    /**
     * Shared Gson instance for the backup and smart ring answers, whose status fields carry JSON
     * text inside a JSON string and need a second parse.
     */
    private Gson gson = new Gson();

    /**
     * Last status passed to broadcastOnlineStatus. It starts true, is replaced by the
     * active-network check in registerConnectivityCallback, and later by onLost and onAvailable.
     */
    boolean online = true;
    /**
     * Set once the callback is registered, so onDestroy unregisters only a registered callback;
     * ConnectivityManager throws IllegalArgumentException when asked to unregister one it does not
     * know.
     */
    private boolean callbackRegistered = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        // START_STICKY asks the system to recreate the service after its process is killed;
        // onHandleIntent ignores its intent, so a restart with a null intent still starts
        // monitoring again.
        return START_STICKY;
    }

    /**
     * IntentService uses this name for its worker thread, the thread that onHandleIntent runs on.
     */
    public InternetConnectionMonitorService() {
        super("InternetConnectionMonitorService");
    }

    // handler for the main thread
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives events for networks that match the request built in registerConnectivityCallback.
     * Both methods set the instance flag online, the static NetworkCommunicationUtils.isOnline
     * read elsewhere, and the static pause flag for diagnostics uploads, and then broadcast the
     * result.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(Network network) {
            // Any lost matching network marks the device offline, without checking whether another
            // matching network is still up.
            online = false;
            SmartLog.d("InternetConnMonitorServ", "TESTSERVICE: INTERNET LOST");
            NetworkCommunicationUtils.isOnline = false;
            // This only pauses uploads: SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND is left as
            // it is, and onAvailable lifts the pause again once access is confirmed and no
            // analysis is running.
            ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = true;
            broadcastOnlineStatus(online);
        }

        @Override
        public void onAvailable(Network network) {
            // A network that declares internet capability can still have no route out, so the
            // socket probe decides. The probe can block for up to its 10000 ms timeout before any
            // flag or broadcast changes.
            NetworkCommunicationUtils.isOnline = isOnline();
            if(NetworkCommunicationUtils.isOnline) {
                SmartLog.d("InternetConnMonitorServ", "TESTSERVICE: INTERNET CONNECTED");
                online = true;

                // Runs only after a confirmed probe. For a signed-in user it also starts the
                // licenses, smart ring and backup chain.
                saveLastOnlineTime();

                // resume sending diagnostics data unless an analysis is ongoing
                if(!ConstantsAndUtils.ANALYSIS_ONGOING) ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = false;
                else SmartLog.d("InternetConnMonitorServ", "DIAGNOSTICS: Connected to internet but an analysis is ongoing, so PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND remains true");

                // check here if we have some old diagnostics files to upload to the diagnostics server
                if(ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                    try {
                        // A separate MainDbDataSource from the field, created only for this report
                        // lookup.
                        MainDbDataSource dbDataSource = new MainDbDataSource(getApplicationContext());
                        // Only a null result counts as nothing to upload; any list that is
                        // returned leads on to the upload check.
                        boolean areThereFilesToBeUploaded = dbDataSource.getListOfNotUploadedReports() != null;
                        if(areThereFilesToBeUploaded) {
                            // The upload service is started only when it is not already running.
                            // An IllegalStateException from startService, which Android raises
                            // when it refuses a start from the background, is only printed.
                            boolean serviceRunning = ConstantsAndUtils.isServiceRunning(getApplicationContext(), UploadDiagnosticsAndErrorReportsToBackendService.class);
                            if (!serviceRunning) {
                                try {
                                    Intent diagnosticsDataUploadServiceIntent = new Intent(getApplicationContext(), UploadDiagnosticsAndErrorReportsToBackendService.class);
                                    getApplicationContext().startService(diagnosticsDataUploadServiceIntent);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else {
                            SmartLog.d("InternetConnMonitorServ", "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    if(!ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) SmartLog.d("InternetConnMonitorServ", "DIAGNOSTICS: Smart device diagnostics not over yet");

                    if( ! ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) SmartLog.d("InternetConnMonitorServ", "DIAGNOSTICS: send reports disabled");
                }

                // Reads the field dbDataSource. The same start check is made again at the end of
                // the status chain, in syncAfterBackupCheck.
                User user = dbDataSource.getSignedInUser();
                if(user != null) {
                    SmartLog.d("InternetConnMonitorServ", "TEST_DB_BACKUP_ON_MICROSERVICE: InternetConnectionMonitorService is starting service SyncDbBackupWithMicroserviceService (1)");
                    ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(user, getApplicationContext());
                }
            }
            else {
                SmartLog.d("InternetConnMonitorServ", "TESTSERVICE: THE DEVICE IS CONNECT TO A WI-FI NETWORK WITH NO INTERNET AVAILABLE");
                // A network exists but the probe failed, for example a Wi-Fi network with no
                // internet behind it. This is handled as offline, and
                // NetworkCommunicationUtils.isOnline was already set to false from the probe
                // result.
                online = false;
                // pause error reports while the device has no internet access
                ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = true;
            }

            // Sent for both outcomes, so listeners receive the probe result and not just the
            // network event.
            broadcastOnlineStatus(online);
        }
    };

    /**
     * Seeds online from the currently active network, broadcasts it, and then registers for
     * internet-capable networks. It must run after preferences and dbDataSource are set, because
     * saveLastOnlineTime and the callback use them.
     */
    private void registerConnectivityCallback() {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline. isConnectedOrConnecting also accepts a network that is still coming up, and no
        // probe is made at this point.
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        boolean initialIsConn = activeNetworkInfo != null &&
                activeNetworkInfo.isConnectedOrConnecting();

        online = initialIsConn;

        broadcastOnlineStatus(initialIsConn);

        if (!initialIsConn) {
            SmartLog.e("InternetConnMonitorServ", "TESTSERVICE: INTERNET: NO NETWORK!");
            // Only the offline case sets the static flag here. When a network exists,
            // NetworkCommunicationUtils.isOnline keeps its previous value until onAvailable
            // probes.
            NetworkCommunicationUtils.isOnline = false;
        } else {
            SmartLog.d("InternetConnMonitorServ", "TESTSERVICE: INTERNET: Connected");
            // Saves the timestamps and, for a signed-in user, starts the licenses chain on the
            // strength of the active network alone.
            saveLastOnlineTime();
        }

        // Only networks that declare NET_CAPABILITY_INTERNET trigger the callback; isOnline checks
        // later whether they can actually reach the internet.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        cm.registerNetworkCallback(request, networkCallback);
        callbackRegistered = true;
    }

    private static void logMonitoringEnded() {
        SmartLog.d("InternetConnMonitorServ", "Internet monitoring ended");
    }

    /**
     * Broadcast internet connection status
     *
     * @param connected whether the device is online
     */
    private void broadcastOnlineStatus(boolean connected) {
        SmartLog.d("InternetConnMonitorServ", "TESTSERVICE: Broadcasting online = " + connected);
        // The broadcast is local: only receivers registered with LocalBroadcastManager in this
        // process get it, under this action with the boolean extra online.
        Intent localIntent = new Intent("INTERNET_CONNECTION_STATUS_UPDATE");
        localIntent.putExtra("online", connected);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
    }

    /**
     * Save the time when the network is connected
     */
    private void saveLastOnlineTime() {

        try {
            // With no signed-in user, neither the timestamps nor the licenses chain happen. Any
            // exception here is only printed.
            if(dbDataSource.getSignedInUser() != null) {
                // also check if the licenses have changed
                checkLicensesAsync();

                // Epoch milliseconds as a decimal string. Both keys below get the same value.
                String lastDateTime = System.currentTimeMillis() + "";
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.last_connected_date_time), lastDateTime);
                editor.putString(getString(R.string.last_displayed_please_connect_request_dialog), lastDateTime);
                // commit writes synchronously and blocks the calling thread until the preferences
                // file is written, unlike apply.
                editor.commit();
                SmartLog.d("InternetConnMonitorServ", "TESTSERVICE: INTERNET: updating shared preferences last seen online time to " + lastDateTime);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Internet connection test
     * @return true if the test finds internet access
     */
    public boolean isOnline() {
        // Probes real internet access by opening a TCP connection to port 53 of a public DNS
        // resolver and then closing it. An IP literal needs no name lookup. It blocks for up to
        // 10000 ms when the host is unreachable, so it must not run on the main thread. The settings
        // CONNECTIVITY_PROBE_HOST/PORT (8.8.8.8:53 on a device) may point it at another host.
        try {
            int timeoutMs = 10000;
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(ConstantsAndUtils.CONNECTIVITY_PROBE_HOST, ConstantsAndUtils.CONNECTIVITY_PROBE_PORT);

            // connect throws SocketTimeoutException after timeoutMs and ConnectException when the
            // connection is refused; both are IOExceptions, so both give false.
            sock.connect(sockaddr, timeoutMs);
            // Closed at once, because only a completed TCP handshake matters and no data is
            // exchanged.
            sock.close();

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on the IntentService worker thread. IntentService stops the service once onHandleIntent
     * returns with no intents left, so the final loop spins on destroyed to keep this call, and
     * the service, alive until onDestroy. Further start intents wait in the queue behind it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        SmartLog.d("InternetConnMonitorServ", "Starting InternetConnectionMonitorService...");

        // Both fields are set before the callback is registered, because onAvailable and
        // saveLastOnlineTime read them as soon as it fires.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        dbDataSource = new MainDbDataSource(getApplicationContext());

        this.registerConnectivityCallback();
        // Polling needs a thread of its own, because this thread stays in the loop below.
        this.startConnectionPolling();

        while(!destroyed);
    }

    /**
     * Single-thread executor for one long task. Calling shutdown right after execute does not
     * cancel the task; it lets the task run to its end and lets the thread exit afterwards. Each
     * queue and async helper below uses the same pattern.
     */
    private void startConnectionPolling() {
        ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
        checkExecutor.execute(this::pollConnectionStatus);
        checkExecutor.shutdown();
    }

    /**
     * Every 10000 ms, while NetworkCommunicationUtils.isOnline is true, refreshes both timestamps
     * on the main thread, so while online they are at most about 10 s old. destroyed is checked
     * before each sleep, so one more write can be posted up to 10 s after onDestroy.
     */
    private void pollConnectionStatus() {
        while(!destroyed) {
            try {
                // An interrupt only cuts this wait short; the loop carries on until destroyed is
                // set.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The flag is read when the runnable runs on the main thread, not when it is posted.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (NetworkCommunicationUtils.isOnline) {
                        String lastDateTime = System.currentTimeMillis() + "";
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.last_connected_date_time), lastDateTime);
                        editor.putString(getString(R.string.last_displayed_please_connect_request_dialog), lastDateTime);
                        editor.commit();
                    }
                }
            });
        }
        // Posted after the loop ends, so it runs after any timestamp write that was posted before
        // it on the main queue.
        mainHandler.post(InternetConnectionMonitorService::logMonitoringEnded);
    }

    @Override
    public void onDestroy() {
        SmartLog.d("InternetConnMonitorServ", "TESTSERVICE: In onDestroy()");
        if(callbackRegistered) {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Stops further network events. Setting destroyed next ends both the onHandleIntent
            // loop and the polling loop.
            cm.unregisterNetworkCallback(networkCallback);
            callbackRegistered = false;
        }
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Does nothing while NetworkCommunicationUtils.isOnline is false, which leaves the database
     * row unmarked.
     */
    private void sendNotificationHasBeenOpenedUpdateToServer(long notificationIdInDb, String notificationUuid) {
        if(NetworkCommunicationUtils.isOnline) {
            SmartLog.d("InternetConnMonitorServ", "*-*-*-* In sendNotificationHasBeenOpenedUpdateToServer - notificationIdInDb = " + notificationIdInDb  + " ; notificationUuid = " + notificationUuid);
            // call in a different queue
            ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
            checkExecutor.execute(() -> sendNotificationOpenedUpdate(notificationUuid, notificationIdInDb));
            checkExecutor.shutdown();
        }

    }

    /**
     * Reports one notification outcome, with a body such as
     * {"notification_uuid":"<uuid>","outcome":"OPENED"}, encrypted and sent as {"unot":"<cipher
     * text>"}. On HTTP 200 it marks the row, asks the database for the next opened row that has
     * not been sent, and starts a new send for it, so outstanding rows are drained one request at
     * a time.
     */
    private void sendNotificationOpenedUpdate(String notificationUuid, long notificationIdInDb) {
        try {
            JsonObject topLevelJsonObject = new JsonObject();
            topLevelJsonObject.addProperty("notification_uuid", notificationUuid);
            topLevelJsonObject.addProperty("outcome", "OPENED");
            String topLevelJsonString = topLevelJsonObject.toString();
            try {

                String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(topLevelJsonString);
                JsonObject encryptedRequestTopLevelObject = new JsonObject();
                encryptedRequestTopLevelObject.addProperty("unot", encryptedRequest);
                String requestData = encryptedRequestTopLevelObject.toString();
                byte[] postData = requestData.getBytes(StandardCharsets.UTF_8);
                URL url = new URL("https://microservice.example:1443/unot");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // HTTP Basic scheme: the fixed user:password string, Base64-encoded after "Basic
                // ". getBytes uses the platform default charset, which is UTF-8 on Android. Every
                // request in this class sends the same header.
                byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
                String authHeaderValue = "Basic " + new String(encodedAuth);
                connection.setRequestProperty("Authorization", authHeaderValue);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(postData);
                // Reading the response message or the code sends the request and waits for the
                // answer, bounded by the read timeout. The response body is not read here.
                String responseMessage = connection.getResponseMessage();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    SmartLog.d("InternetConnMonitorServ","TEST_LICENSES Sent a notification update (OPENED) to microservice - code = " + responseCode + "; message = " + responseMessage);

                    // check if we were successful in sending the notification flag OPENED to the server
                    if(notificationIdInDb != -1) dbDataSource.updateNotificationInDatabaseSentOpenedToMicroservice(notificationIdInDb);

                    // check if we have any other notifications marked as "OPENED" but not updated on the microservice yet

                    Pair<Long, String> newNotificationUpdateInfo = dbDataSource.retrieveOpenedNotificationNotSentToMsFromDatabase();
                    // The row just sent is marked before this lookup, so the lookup cannot return
                    // it again. A notificationIdInDb of -1 skips the marking.
                    long notificationIdToUpdateInDb = newNotificationUpdateInfo.first;
                    String notificationUuidToUpdateInMs = newNotificationUpdateInfo.second;
                    // An empty uuid or an id of -1 from the lookup is treated as nothing left to
                    // send, which ends the chain.
                    if(!"".equals(notificationUuidToUpdateInMs) && notificationIdToUpdateInDb != -1) {
                        sendNotificationHasBeenOpenedUpdateToServer(notificationIdToUpdateInDb, notificationUuidToUpdateInMs);
                    }
                } else {
                    // Any code other than 200 ends the chain and leaves the row unmarked.
                    SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR sending FCM to notifications microservice = " + responseCode + " " + responseMessage);
                }
            }
            catch (SocketTimeoutException timeoutException) {
                timeoutException.printStackTrace();
            }
        }
        catch (SocketTimeoutException timeoutException) {
            timeoutException.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending notification update to microservice (server unresponsive): " + timeoutException.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending notification update to microservice (2): " + e.getMessage());
        }
    }

    /**
     * One thread per call, so several queued updates run at the same time, with no ordering
     * between them.
     */
    private void queueAcceptedConditionsUpdate(String acceptedConditions) {
        // call in a different queue
        ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
        checkExecutor.execute(() -> updateAcceptedConditions(acceptedConditions));
        checkExecutor.shutdown();
    }

    /**
     * Expects the stored pending value to be a JSON object with a string field acceptedConditions;
     * only that field's value is encrypted and sent, under key utc. A missing field throws
     * NullPointerException, which is caught below, and the pending value stays for the next flush.
     */
    private void updateAcceptedConditions(String acceptedConditionsJson) {
        try {
            // extract it from the json string
            JsonParser gsonParser = new JsonParser();
            JsonObject topLevelJsonObject = gsonParser.parse(acceptedConditionsJson).getAsJsonObject();
            JsonPrimitive acceptedConditionsPrimitive = topLevelJsonObject.getAsJsonPrimitive("acceptedConditions");
            String acceptedConditionsString = acceptedConditionsPrimitive.getAsString();

            // make encrypted request
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(acceptedConditionsString);
            JsonObject encryptedRequestTopLevelObject = new JsonObject();
            encryptedRequestTopLevelObject.addProperty("utc", encryptedRequest);
            String requestData = encryptedRequestTopLevelObject.toString();
            byte[] postData = requestData.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://microservice.example:1443/utc");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            // The body is read only for the log; it is neither decrypted nor checked.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Request was successful: read the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // Clearing the pending key to "" is what stops flushOfflineUpdates from sending
                // the value again. The key is the resource string plus "_" plus the signed-in
                // username, matching the read in flushOfflineUpdates. This happens only on HTTP
                // 200, so a failure or an exception leaves the value for a retry.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref) + "_" + dbDataSource.getSignedInUser().getmUsername(), "");
                editor.commit();

                SmartLog.d("InternetConnMonitorServ","TEST_SERIALS User serial updated = " + response.toString());
            } else {
                SmartLog.e("InternetConnMonitorServ","TEST_SERIALS ERROR updating user app = " + responseCode + " " + responseMessage);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_SERIALS ERROR updating the user app: " + e.getMessage());
        }
    }

    private void queueAppUpdate(String currentApp) {
        // call in a different queue
        ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
        checkExecutor.execute(() -> updateUserApp(currentApp));
        checkExecutor.shutdown();
    }

    /**
     * Sends the stored pending value unchanged, encrypted under key ua. On HTTP 200 it clears the
     * per-user pending key; otherwise the value stays for the next flush.
     */
    private void updateUserApp(String currentApp) {
        try {
            // make encrypted request
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(currentApp);
            JsonObject encryptedRequestTopLevelObject = new JsonObject();
            encryptedRequestTopLevelObject.addProperty("ua", encryptedRequest);
            String requestData = encryptedRequestTopLevelObject.toString();
            byte[] postData = requestData.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://microservice.example:1443/ua");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Request was successful: read the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.app_updated_while_offline_shared_pref) + "_" + dbDataSource.getSignedInUser().getmUsername(), "");
                editor.commit();

                SmartLog.d("InternetConnMonitorServ","TEST_LICENSES User app updated = " + response.toString());
            } else {
                SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR updating user app = " + responseCode + " " + responseMessage);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR updating the user app: " + e.getMessage());
        }
    }

    private void queueCountryUpdate(String currentCountry) {
        // call in a different queue
        ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
        checkExecutor.execute(() -> updateUserCountry(currentCountry));
        checkExecutor.shutdown();
    }

    /**
     * Sends the stored country value, encrypted under key uc. Its pending key is the bare resource
     * string with no username suffix, both here and in flushOfflineUpdates, so one value is shared
     * by whichever user is signed in.
     */
    private void updateUserCountry(String currentCountry) {
        try {
            // make encrypted request
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(currentCountry);
            JsonObject encryptedRequestTopLevelObject = new JsonObject();
            encryptedRequestTopLevelObject.addProperty("uc", encryptedRequest);
            String requestData = encryptedRequestTopLevelObject.toString();
            byte[] postData = requestData.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://microservice.example:1443/uc");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Request was successful: read the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.country_updated_while_offline_shared_pref), "");
                editor.commit();

                SmartLog.d("InternetConnMonitorServ","TEST_LICENSES User country updated = " + response.toString());
            } else {
                SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR updating user country = " + responseCode + " " + responseMessage);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
        }
    }

    private void queueSerialsUpdate(String currentSerials) {
        // call in a different queue
        ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
        checkExecutor.execute(() -> updateUserSerials(currentSerials));
        checkExecutor.shutdown();
    }

    /**
     * Sends the stored serials value, encrypted under key ud. On HTTP 200 it clears the per-user
     * pending key, as the other updates do.
     */
    private void updateUserSerials(String currentSerials) {
        try {
            // make encrypted request
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(currentSerials);
            JsonObject encryptedRequestTopLevelObject = new JsonObject();
            encryptedRequestTopLevelObject.addProperty("ud", encryptedRequest);
            String requestData = encryptedRequestTopLevelObject.toString();
            byte[] postData = requestData.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://microservice.example:1443/ud");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData);

            String responseMessage = connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Request was successful: read the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.serials_updated_while_offline_shared_pref) + "_" + dbDataSource.getSignedInUser().getmUsername(), "");
                editor.commit();

                SmartLog.d("InternetConnMonitorServ","TEST_SERIALS User serial updated = " + response.toString());
            } else {
                SmartLog.e("InternetConnMonitorServ","TEST_SERIALS ERROR updating user app = " + responseCode + " " + responseMessage);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_SERIALS ERROR updating the user app: " + e.getMessage());
        }
    }

    private void queuePhoneNumberUpdate(String phoneNumberString) {
        // call in a different queue
        ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
        checkExecutor.execute(() -> updatePhoneNumber(phoneNumberString));
        checkExecutor.shutdown();
    }

    /**
     * Expects the pending value to hold a JSON field newPhoneNumber. ConstantsAndUtils builds the
     * request from the signed-in username and that number, and the request is then encrypted under
     * key upn.
     */
    private void updatePhoneNumber(String phoneNumberString) {
        try {
            // get phone number from json
            JsonParser gsonParser = new JsonParser();
            JsonObject topLevelJsonObject = gsonParser.parse(phoneNumberString).getAsJsonObject();
            JsonPrimitive newPhoneNumberPrimitive = topLevelJsonObject.getAsJsonPrimitive("newPhoneNumber");
            String newPhoneNumber = newPhoneNumberPrimitive.getAsString();

            // getSignedInUser is called again here and further down. A null user throws a
            // NullPointerException, which is caught below, and then the pending value is left in
            // place.
            String unencryptedRequest = ConstantsAndUtils.createSendPhoneNumberJsonRequest(dbDataSource.getSignedInUser().getmUsername(), newPhoneNumber);

            // make encrypted request
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(unencryptedRequest);
            JsonObject encryptedRequestTopLevelObject = new JsonObject();
            encryptedRequestTopLevelObject.addProperty("upn", encryptedRequest);
            String encryptedRequestString = encryptedRequestTopLevelObject.toString();
            byte[] postData = encryptedRequestString.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://microservice.example:1443/upn");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData);

            connection.getResponseMessage();
            int responseCode = connection.getResponseCode();
            SmartLog.d("InternetConnMonitorServ","/upn responseCode = " + responseCode);
            // Cognito is updated only after the server has accepted the change. Its result arrives
            // on this class's empty callbacks.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // if requesting the user phone number change on our server went fine,
                // then go ahead and do the same on Cognito
                Cognito cognito = new Cognito(getApplicationContext(), this);
                cognito.updateUserPhoneNumber(dbDataSource.getSignedInUser().getmUsername(), newPhoneNumber);
            }

            // Unlike the other updates, the pending key is cleared after any response that did not
            // throw, including codes other than 200, so flushOfflineUpdates does not retry the
            // change.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.phone_number_updated_while_offline_shared_pref) + "_" + dbDataSource.getSignedInUser().getmUsername(), "");
            editor.commit();
        }
        catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_SERIALS ERROR updating the user app: " + e.getMessage());
        }
    }

    /**
     * Called on the main thread at the end of syncAfterBackupCheck. Each non-empty pending value
     * starts its own sender thread, so the updates run in parallel and in no set order. Every
     * lookup after country calls getSignedInUser().getmUsername(). With no signed-in user, the
     * country update may already have been queued, but the NullPointerException lands in the catch
     * and all later steps are skipped, as they are for any other exception.
     */
    private void flushOfflineUpdates() {
        try {
            // check if there are any country updates we have to do (in case the update wasn't possible while offline)
            String countryMissingUpdate = preferences.getString(getString(R.string.country_updated_while_offline_shared_pref), "");
            // "" is the default and the value each sender writes back on success, so only a
            // non-empty value means an update is still due.
            if(!"".equals(countryMissingUpdate)) {
                // call in a different queue
                queueCountryUpdate(countryMissingUpdate);
            }
            // check if there are any app updates we have to do (in case the update wasn't possible while offline)
            String appMissingUpdate = preferences.getString(getString(R.string.app_updated_while_offline_shared_pref) + "_" + dbDataSource.getSignedInUser().getmUsername(), "");
            if(!"".equals(appMissingUpdate)) {
                queueAppUpdate(appMissingUpdate);
            }
            // check if there are any serial updates we have to do (in case the update wasn't possible while offline)
            String serialsMissingUpdate = preferences.getString(getString(R.string.serials_updated_while_offline_shared_pref) + "_" + dbDataSource.getSignedInUser().getmUsername(), "");
            if(!"".equals(serialsMissingUpdate)) {
                queueSerialsUpdate(serialsMissingUpdate);
            }
            // check if there are any accepted conditions updates we have to do (in case the update wasn't possible while offline)
            String acceptedConditionsMissingUpdate = preferences.getString(getString(R.string.accepted_conditions_updated_while_offline_shared_pref) + "_" + dbDataSource.getSignedInUser().getmUsername(), "");
            if(!"".equals(acceptedConditionsMissingUpdate)) {
                queueAcceptedConditionsUpdate(acceptedConditionsMissingUpdate);
            }

            String cellPhoneNumberMissingUpdate = preferences.getString(getString(R.string.phone_number_updated_while_offline_shared_pref) + "_" + dbDataSource.getSignedInUser().getmUsername(), "");
            if(!"".equals(cellPhoneNumberMissingUpdate)) {
                queuePhoneNumberUpdate(cellPhoneNumberMissingUpdate);
            }

            // check if there are any deleted results we have to do (in case the update wasn't possible while offline)
            User user = dbDataSource.getSignedInUser();
            // Deleted results are handled inline on the calling thread, not on a new one. Only an
            // empty string counts as none.
            String deletedResultsList = user.getDeletedResultsWhileOffline();
            if(!"".equals(deletedResultsList)) {
                ConstantsAndUtils.markDeletedResultsOnDbBackupMicroservice(dbDataSource, user);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks of CognitoSignInInterface. The only Cognito object created here is the one in
     * updatePhoneNumber, and this class ignores every outcome.
     */
    @Override
    public void onUserResentConfirmationCode() {

    }

    @Override
    public void onUserResentConfirmationCodeFailure(Exception e) {

    }

    @Override
    public void onUserConfirmed() {

    }

    @Override
    public void onUserConfirmFailure(Exception e) {

    }

    @Override
    public void onSignInSuccess(CognitoUserSession cognitoUserSession) {

    }

    @Override
    public void onSignInFailure(Exception e) {

    }

    @Override
    public void onTokenRefreshed(CognitoUserSession cognitoUserSession) {

    }

    @Override
    public void onTokenRefreshedFailed(Exception e) {

    }

    /**
     * Worker-thread launchers for the status chain; blocking requests must not run on the main
     * looper, which is where the chain's links are posted.
     */
    private void checkBackupStatusAsync() {
        ExecutorService checkExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        checkExecutor.execute(this::fetchBackupStatus);
        checkExecutor.shutdown();
    }

    /**
     * First link of the chain, started from saveLastOnlineTime.
     */
    private void checkLicensesAsync() {
        ExecutorService checkExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        checkExecutor.execute(this::fetchLicenses);
        checkExecutor.shutdown();
    }

    /**
     * Last link of the chain, posted to the main thread by fetchBackupStatus whether or not the
     * backup request succeeded. With a signed-in user it tries to start the backup sync and
     * restarts the draining of any notification outcomes not yet sent. flushOfflineUpdates runs
     * either way.
     */
    private void syncAfterBackupCheck() {
        User user = dbDataSource.getSignedInUser();
        if(user != null) {
            SmartLog.d("InternetConnMonitorServ", "TEST_DB_BACKUP_ON_MICROSERVICE: InternetConnectionMonitorService is starting service SyncDbBackupWithMicroserviceService (2)");
            ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(user, getApplicationContext());

            // check if we have any other notifications marked as "OPENED" but not updated on the microservice yet
            Pair<Long, String> newNotificationUpdateInfo = dbDataSource.retrieveOpenedNotificationNotSentToMsFromDatabase();
            // An id of -1 or an empty uuid is treated as nothing to send.
            long notificationIdInDb = newNotificationUpdateInfo.first;
            String notificationUuid = newNotificationUpdateInfo.second;
            if(!"".equals(notificationUuid) && notificationIdInDb != -1) {
                sendNotificationHasBeenOpenedUpdateToServer(notificationIdInDb, notificationUuid);
            }
        }

        // after the backup status has been fetched & db sync has been done (if needed)
        // we can finally flush out offline updates like serials, phone numbers, country etc
        flushOfflineUpdates();
    }

    /**
     * Called on the main thread by fetchSmartRingStatus; it only hands the work to a worker
     * thread, because the request blocks.
     */
    private void refreshBackupStatus() {
        checkBackupStatusAsync();
    }

    /**
     * Asks /gb for the signed-in user's backup service state, sent under key u. The decrypted
     * answer is a JSON array whose first object holds backup_status, itself JSON text such as
     * {"backup":[{"kind":"wine","active":"TRUE","date":"d"}]}, which yields true.
     */
    private void fetchBackupStatus() {
        try {
            // With no signed-in user this throws a NullPointerException, which is caught below,
            // and the chain still moves on to syncAfterBackupCheck.
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(ConstantsAndUtils.createBackupServiceStatusJsonRequest(dbDataSource.getSignedInUser().getmUsername()));
            JsonObject encryptedRequestTopLevelObject = new JsonObject();
            encryptedRequestTopLevelObject.addProperty("u", encryptedRequest);
            String requestData = encryptedRequestTopLevelObject.toString();
            byte[] postData = requestData.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://microservice.example:1443/gb");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData);

            int responseCode;
            String responseMessage = connection.getResponseMessage();
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Request was successful: read the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String decryptedResponse = NetworkCommunicationUtils.decryptOtaRequest(response.toString());
                SmartLog.d("InternetConnMonitorServ","TEST_DB_BACKUP_ON_MICROSERVICE : Retrieved backup status = " + decryptedResponse);

                JsonParser gsonParser = new JsonParser();

                // array.get(0) throws on an empty array; the catch logs it and the chain
                // continues.
                JsonArray array = gsonParser.parse(decryptedResponse).getAsJsonArray();
                JsonObject backupStatusTopLevelJsonObject = array.get(0).getAsJsonObject();
                JsonElement backupServiceStatusElement = backupStatusTopLevelJsonObject.get("backup_status");
                String backupStatusString = backupServiceStatusElement.getAsString();


                // backup_status holds JSON text, so Gson parses it a second time into an object
                // whose backup field must be an array.
                JsonObject localBackupStatusObject = gson.fromJson(backupStatusString, JsonObject.class);
                JsonArray allBackupStatusArray = localBackupStatusObject.get("backup").getAsJsonArray();
                boolean backupIsActive = false;
                // The search stops at the first kind equal to WINE, ignoring case.
                // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give
                // false, and a list with no WINE entry leaves false.
                for(int i = 0; i < allBackupStatusArray.size(); i++) {
                    JsonObject backupKindTopLevelJsonObject = allBackupStatusArray.get(i).getAsJsonObject();
                    JsonPrimitive backupKindPrimitive = backupKindTopLevelJsonObject.getAsJsonPrimitive("kind");
                    String backupKind = backupKindPrimitive.getAsString();

                    JsonPrimitive backupIsActivePrimitive = backupKindTopLevelJsonObject.getAsJsonPrimitive("active");
                    String backupKindIsActiveString = backupIsActivePrimitive.getAsString();

                    JsonPrimitive backupKindDatePrimitive = backupKindTopLevelJsonObject.getAsJsonPrimitive("date");
                    // Every entry up to the WINE one must carry kind, active and date; a missing
                    // field throws, which skips both the broadcast and the saved preference.
                    String backupKindDate = backupKindDatePrimitive.getAsString();
                    SmartLog.d("InternetConnMonitorServ","TEST_DB_BACKUP_STATUS kind = " + backupKind + " ; active = " + backupKindIsActiveString + " ; date = " + backupKindDate);

                    if(backupKind.equalsIgnoreCase("WINE")) {
                        backupIsActive = Boolean.parseBoolean(backupKindIsActiveString);
                        break;
                    }
                }

                // Listeners get the value now, and the preference keeps it for later reads.
                Intent localIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                localIntent.putExtra("BACKUP_IS_ACTIVE", backupIsActive);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

                // also save it in shared preferences
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.backup_enabled_shared_pref), backupIsActive);
                editor.commit();
            } else {
                // A code other than 200 only produces a log line, posted to the main thread; for
                // 422 the server's message is replaced by the app's generic error string.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = responseMessage;
                        if(responseCode == 422) errorMessage = getString(R.string.error);
                        SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR retrieving the user backup service status: " + responseCode + " : " + errorMessage);
                    }
                });
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR retrieving the user backup service status: " + e.getMessage());
        }

        // Always reached, after success, failure or an exception, so one failing request never
        // stops the chain.
        mainHandler.post(this::syncAfterBackupCheck);
    }

    /**
     * Asks /lb for the signed-in user's licenses under key l and keeps only those whose
     * license_kind is all or wine, ignoring case. For example, available entries with ids 7 (all),
     * 9 (another kind) and 12 (WINE) give "7,12". license_name is read and discarded, but if it is
     * missing the entry still throws. Whatever the outcome, refreshSmartRingStatus is then posted
     * to the main thread.
     */
    private void fetchLicenses() {
        try {
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(ConstantsAndUtils.createLicensesJsonRequest(dbDataSource.getSignedInUser().getmUsername()));
            JsonObject encryptedRequestTopLevelObject = new JsonObject();
            encryptedRequestTopLevelObject.addProperty("l", encryptedRequest);
            String requestData = encryptedRequestTopLevelObject.toString();
            byte[] postData = requestData.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://microservice.example:1443/lb");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData);

            int responseCode;
            String responseMessage = connection.getResponseMessage();
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Request was successful: read the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String decryptedResponse = NetworkCommunicationUtils.decryptOtaRequest(response.toString());
                SmartLog.d("InternetConnMonitorServ","TEST_LICENSES User licenses = " + decryptedResponse);

                JsonParser gsonParser = new JsonParser();

                // The decrypted answer must be a JSON object with the arrays availableLicenses and
                // missingLicenses; both are filtered in the same way below.
                JsonObject userLicensesJsonObject = gsonParser.parse(decryptedResponse).getAsJsonObject();
                JsonArray availableUserLicensesArray = userLicensesJsonObject.get("availableLicenses").getAsJsonArray();
                JsonArray missingUserLicensesArray = userLicensesJsonObject.get("missingLicenses").getAsJsonArray();
                String availableLicensesString = "";
                for(int i = 0; i < availableUserLicensesArray.size(); i++) {
                    JsonObject licenseTopLevelJsonObject = availableUserLicensesArray.get(i).getAsJsonObject();
                    JsonPrimitive licenseIdPrimitive = licenseTopLevelJsonObject.getAsJsonPrimitive("license_id");
                    String licenseId = licenseIdPrimitive.getAsString(); // code of the license

                    JsonPrimitive licenseNamePrimitive = licenseTopLevelJsonObject.getAsJsonPrimitive("license_name");
                    licenseNamePrimitive.getAsString();

                    JsonPrimitive licenseKindPrimitive = licenseTopLevelJsonObject.getAsJsonPrimitive("license_kind");
                    String licenseKind = licenseKindPrimitive.getAsString();

                    if("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) availableLicensesString += licenseId + ",";
                }

                String missingLicensesString = "";
                for(int i = 0; i < missingUserLicensesArray.size(); i++) {
                    JsonObject licenseTopLevelJsonObject = missingUserLicensesArray.get(i).getAsJsonObject();
                    JsonPrimitive licenseIdPrimitive = licenseTopLevelJsonObject.getAsJsonPrimitive("license_id");
                    String licenseId = licenseIdPrimitive.getAsString(); // code of the license

                    JsonPrimitive licenseNamePrimitive = licenseTopLevelJsonObject.getAsJsonPrimitive("license_name");
                    licenseNamePrimitive.getAsString();

                    JsonPrimitive licenseKindPrimitive = licenseTopLevelJsonObject.getAsJsonPrimitive("license_kind");
                    String licenseKind = licenseKindPrimitive.getAsString();

                    if("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) missingLicensesString += licenseId + ",";
                }

                // remove last comma
                if(!"".equals(availableLicensesString)) availableLicensesString = availableLicensesString.substring(0, availableLicensesString.length() - 1);
                // The trailing comma is trimmed only when something was added, so an empty result
                // stays "" instead of failing on substring(0, -1).
                if(!"".equals(missingLicensesString)) missingLicensesString = missingLicensesString.substring(0, missingLicensesString.length() - 1);
                SmartLog.d("InternetConnMonitorServ", "TEST_LICENSES User has licenses " + availableLicensesString);
                SmartLog.d("InternetConnMonitorServ", "TEST_LICENSES User misses licenses " + missingLicensesString);

                // save available licenses in the shared preferences as well
                SharedPreferences.Editor editor = preferences.edit();
                // Stored as hand-built JSON, for example {"last_check":"<millis>",
                // "licenses":"7,12"}. The ids are inserted as they are, and the two
                // currentTimeMillis calls may differ by a millisecond.
                String availableLicensesJson = "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicensesString + "\"}";
                String missingLicensesJson = "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicensesString + "\"}";
                editor.putString(getString(R.string.available_user_licenses_shared_pref), availableLicensesJson);
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), missingLicensesJson);
                editor.commit();

            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = responseMessage;
                        if(responseCode == 422) errorMessage = getString(R.string.error);
                        SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR retrieving the user licenses: " + responseCode + " : " + errorMessage);
                    }
                });
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
        }
        // check the smart ring status next
        mainHandler.post(this::refreshSmartRingStatus);
    }

    @Override
    public void onTokenRefreshedFailedNeedsToSignInAgain() {

    }

    @Override
    public void onUserPhoneNumberUpdated() {

    }

    @Override
    public void onSignUpSuccess(boolean confirmCodeRequired) {

    }

    @Override
    public void onSignUpFailure(Exception e) {

    }

    @Override
    public void onSignOut() {

    }

    @Override
    public void userAlreadyLoggedIn() {

    }

    @Override
    public void onPwdResetSentConfirmationCode() {

    }

    @Override
    public void onPwdResetSentConfirmationCodeFailure(Exception e) {

    }

    @Override
    public void onPwdResetSuccess() {

    }

    /**
     * A failed Cognito update is dropped. updatePhoneNumber clears the pending key right after
     * starting the Cognito call, so the change is not retried.
     */
    @Override
    public void onUserPhoneNumberUpdateFailed(Exception e) {

    }

    @Override
    public void onUserDataUpdated(boolean confirmCodeRequired, String destination) {

    }

    @Override
    public void onUserDataUpdateFailed(Exception e) {

    }

    @Override
    public void onRefreshingTokensStart() {

    }

    /**
     * Called on the main thread by fetchLicenses; it hands the request to a worker thread.
     */
    private void refreshSmartRingStatus() {
        checkSmartRingStatusAsync();
    }

    private void checkSmartRingStatusAsync() {
        ExecutorService checkExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        checkExecutor.execute(this::fetchSmartRingStatus);
        checkExecutor.shutdown();
    }

    /**
     * Same request and parsing as fetchBackupStatus, but against /gsr: smart_ring_status holds
     * JSON text whose smart_ring array is searched for the first WINE kind. The result is
     * broadcast as SMART_RING_IS_ACTIVE_STATUS and saved. Afterwards, whatever the outcome,
     * refreshBackupStatus is posted to the main thread as the next link.
     */
    private void fetchSmartRingStatus() {
        try {
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(ConstantsAndUtils.createSmartRingStatusJsonRequest(dbDataSource.getSignedInUser().getmUsername()));
            JsonObject encryptedRequestTopLevelObject = new JsonObject();
            encryptedRequestTopLevelObject.addProperty("u", encryptedRequest);
            String requestData = encryptedRequestTopLevelObject.toString();
            byte[] postData = requestData.getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://microservice.example:1443/gsr");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            connection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] encodedAuth = Base64.encodeBase64("API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER".getBytes());
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData);

            int responseCode;
            String responseMessage = connection.getResponseMessage();
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Request was successful: read the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String decryptedResponse = NetworkCommunicationUtils.decryptOtaRequest(response.toString());
                SmartLog.d("InternetConnMonitorServ","TEST_SMART_RING : Retrieved smart ring service status = " + decryptedResponse);

                JsonParser gsonParser = new JsonParser();

                // As in fetchBackupStatus, an empty array or a missing field throws, which skips
                // the broadcast and the saved preference, but the chain continues.
                JsonArray array = gsonParser.parse(decryptedResponse).getAsJsonArray();
                JsonObject statusObjectObject = array.get(0).getAsJsonObject();

                JsonElement topLevelObjectElement = statusObjectObject.get("smart_ring_status");
                String topLevelObjectString = topLevelObjectElement.getAsString();

                JsonObject localSmartRingStatusObject = gson.fromJson(topLevelObjectString, JsonObject.class);
                JsonArray allSmartRingStatusArray = localSmartRingStatusObject.get("smart_ring").getAsJsonArray();
                boolean smartRingIsActive = false;
                for(int i = 0; i < allSmartRingStatusArray.size(); i++) {
                    JsonObject smartRingKindTopLevelJsonObject = allSmartRingStatusArray.get(i).getAsJsonObject();
                    JsonPrimitive smartRingKindPrimitive = smartRingKindTopLevelJsonObject.getAsJsonPrimitive("kind");
                    String smartRingKind = smartRingKindPrimitive.getAsString();

                    JsonPrimitive smartRingIsActivePrimitive = smartRingKindTopLevelJsonObject.getAsJsonPrimitive("active");
                    String smartRingKindIsActiveString = smartRingIsActivePrimitive.getAsString();

                    JsonPrimitive smartRingKindDatePrimitive = smartRingKindTopLevelJsonObject.getAsJsonPrimitive("date");
                    String smartRingKindDate = smartRingKindDatePrimitive.getAsString();
                    SmartLog.d("InternetConnMonitorServ","TEST_SMART_RING kind = " + smartRingKind + " ; active = " + smartRingKindIsActiveString + " ; date = " + smartRingKindDate);

                    if(smartRingKind.equalsIgnoreCase("WINE")) {
                        smartRingIsActive = Boolean.parseBoolean(smartRingKindIsActiveString);
                        break;
                    }
                }

                Intent localIntent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                localIntent.putExtra("SMART_RING_IS_ACTIVE", smartRingIsActive);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

                // also save it in shared preferences
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), smartRingIsActive);
                editor.commit();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = responseMessage;
                        if(responseCode == 422) errorMessage = getString(R.string.error);
                        SmartLog.e("InternetConnMonitorServ","TEST_SMART_RING ERROR retrieving the user smart ring test service status: " + responseCode + " : " + errorMessage);
                    }
                });
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("InternetConnMonitorServ","TEST_SMART_RING ERROR retrieving the user backup smart ring test service status: " + e.getMessage());
        }
        // then refresh the backup service status
        mainHandler.post(this::refreshBackupStatus);
    }
}
