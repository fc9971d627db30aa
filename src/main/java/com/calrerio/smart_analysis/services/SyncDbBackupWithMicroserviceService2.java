/*
 * Runs one two-way sync between the local analysis history database and a remote backup service,
 * on an IntentService worker thread. onHandleIntent finds the user's uuid and asks the license
 * platform whether backup is active and whether upload is allowed. It then either only uploads, or
 * downloads new pages through startDownload and the recursive downloadResults and then runs
 * uploadResults and, optionally, checkEditedSessions. Each request is a JSON object encrypted by
 * NetworkCommunicationUtils, wrapped in a one-key envelope and POSTed with Basic authentication,
 * and answers are decrypted the same way. Progress and status go out as local broadcasts, while
 * the static syncing flag and lastStatusIntent carry the current state between calls and to status
 * requests.
 */
package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SessionHashToCheckIfEditedOnBackupService;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * All sync steps run one after another on the single worker thread, so the instance fields below
 * carry state between the helper methods during one onHandleIntent call. The two receivers run on
 * the main thread and touch only backupEnabled and lastStatusIntent.
 */
public class SyncDbBackupWithMicroserviceService2 extends IntentService {

    private final String logTag = "SyncDbBackupWithMicroserviceService";
    private MainDbDataSource dataSource;
    private User user;
    private Gson gson;
    private SharedPreferences preferences;

    /**
     * One parser is shared by the download, hash-check and upload answers. fetchBackupStatus and
     * fetchUuid create their own.
     */
    private JsonParser jsonParser = new JsonParser();

    /**
     * Static and public, so the value outlives any one instance. It is set true when the download
     * or the upload starts reporting, and set false on the error paths and at the end.
     * broadcastSyncStatus copies it into the is_syncing extra.
     */
    public static boolean syncing = false;
    /**
     * Number of pending records counted at the start of uploadResults. Upload progress is measured
     * against it as the number of records that have left the pending set since then.
     */
    private int pendingUploadCount = 0;

    /**
     * Set when a downloaded record is inserted or updated locally, or when a record is uploaded
     * with a 200 answer. It is reset at the start of each run outside spoof mode and sent as
     * db_modified in the history-update broadcast.
     */
    private boolean dbUpdated = false;
    /**
     * Guards registration in onHandleIntent, so a second queued intent on the same instance does
     * not register the receivers again. It also lets onDestroy unregister them only when they were
     * registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Taken from upload_disabled in the license platform answer. When it is true, uploadResults
     * sends nothing even though records are pending.
     */
    private boolean uploadDisabled = false;
    /**
     * Read by onHandleIntent to choose between upload-only and download-plus-upload, and by
     * downloadResults before each recursive page request. It is written by fetchBackupStatus and
     * by backupActiveReceiver, so a broadcast can switch backup off in the middle of a download.
     */
    private boolean backupEnabled = false;
    /**
     * Last status intent sent by broadcastSyncStatus, kept so that statusRequestReceiver can
     * replay it. It is static, so it survives between service instances until onHandleIntent
     * clears it at the start of a run.
     */
    private static Intent lastStatusIntent = null;

    /**
     * True only while checkEditedSessions runs. broadcastDownloadProgress sends it as
     * isCheckingSessionsHashes, so listeners can tell the hash check from a normal download.
     */
    private boolean checkingSessionHashes = false;

    /**
     * Row offset of the current page of session hashes sent by checkEditedSessions. It starts at 0
     * on every call.
     */
    private int hashesPageOffset = 0;

    /** lastOwnedId of the last page whose md5 did not match, so that it is asked for once more only. */
    private String lastOwnedIdOfWrongMd5Page = null;

    /**
     * Record tokens that the backup service reported as changed. The list is filled page by page
     * during the hash check and drained one token at a time afterwards.
     */
    private ArrayList<String> recordTokensToUpdate = new ArrayList<>();

    /**
     * Keeps backupEnabled in step with BACKUP_IS_ACTIVE_STATUS broadcasts, including the one
     * fetchBackupStatus sends itself. A missing extra reads as false and so disables backup.
     */
    private BroadcastReceiver backupActiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            backupEnabled = intent.getBooleanExtra("BACKUP_IS_ACTIVE", false);
        }
    };

    /**
     * Answers GET_BACKUP_STATUS by sending the last status intent again, so a listener that
     * registers in the middle of a sync can learn the current state. Nothing is sent before the
     * first status of a run, because onHandleIntent clears the field.
     */
    private BroadcastReceiver statusRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Received a request to broadcast the backup process status: " + (lastStatusIntent == null ? "not doing it because the status is null" : "doing it!"));
            if (lastStatusIntent != null) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lastStatusIntent);
            }
        }
    };

    /**
     * Final phase after the upload. It sends the hashes of sessions already uploaded to /ch page
     * by page and collects the tokens the service reports as different. Then it fetches each of
     * those records from /rr and overwrites the matching local row. It updates only rows it finds
     * by token and never inserts. It ends the sync by sending the final status and, when something
     * changed during the run, the history update.
     */
    private void checkEditedSessions() {

        // Set before the progress broadcast below, so listeners see this phase flagged as a hash
        // check.
        checkingSessionHashes = true;
        boolean errorCheckingSessions = false;

        ArrayList<SessionHashToCheckIfEditedOnBackupService> hashesOfSessionsUploadedToBackupService;

        // Resets the listeners' progress to 0 of 0 for this phase.
        broadcastDownloadProgress(0, 0);

        hashesPageOffset = 0;

        broadcastSyncStatus(getApplicationContext().getString(R.string.data_consolidation),
                ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_CHECKING_EDITED_SESSION);

        // The page depends on uuid, username and offset. If the first call returns an empty list,
        // the paging loop is skipped and the update loop finds no tokens.
        hashesOfSessionsUploadedToBackupService = dataSource.getHashesOfSessionsUploadedToBackupService(user.getUuid(), user.getmUsername(), hashesPageOffset);

        // We keep doing until there are no more results to check
        while(hashesOfSessionsUploadedToBackupService.size() > 0) {
            // The list is serialized to JSON text and then added as a string property. The hashes
            // therefore travel as an escaped string inside the request object, not as a nested
            // array.
            String hashesOfSessionsUploadedJson = gson.toJson(hashesOfSessionsUploadedToBackupService);

            SmartLog.d(logTag, "SESSIONS_HASHES: " + hashesOfSessionsUploadedJson);

            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("uuid", user.getUuid());
            requestObject.addProperty("kind", "WINE");
            requestObject.addProperty("hashes", hashesOfSessionsUploadedJson);

            String request = requestObject.toString();
            try {
                // The plain request is encrypted and placed under the single key ch. Each endpoint
                // in this class expects its own envelope key: ch, rr, r, u, e or eb.
                String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);

                JsonObject encryptedEnvelopeObject = new JsonObject();
                encryptedEnvelopeObject.addProperty("ch", encryptedRequest);

                byte[] outbytes = encryptedEnvelopeObject.toString().getBytes(StandardCharsets.UTF_8);
                URL url = new URL("https://backup-service.example:1345/ch");

                // Each page opens its own connection. The settings are the same as for the other
                // backup-service calls and use the backup-specific timeouts.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
                urlConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                // Basic authentication: the fixed user:password text is Base64-encoded and sent in
                // the Authorization header of every request.
                String authString = "<BACKUP_SERVICE_USER>:<BACKUP_SERVICE_PASSWORD>";
                byte[] encodedBytes = Base64.encodeBase64(authString.getBytes());
                String authStringEnc = new String(encodedBytes);
                urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

                // Writing the body sends the request. getResponseMessage and getResponseCode below
                // then wait for the answer, within the read timeout.
                OutputStream os = urlConnection.getOutputStream();
                os.write(outbytes);

                String httpResponseMessage = urlConnection.getResponseMessage();
                int httpResponseCode = urlConnection.getResponseCode();
                // Only a 200 answer is read. Any other code ends the paging without setting
                // errorCheckingSessions, so the final OK status can still be sent at the end.
                if (httpResponseCode == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    // Lines are joined without their line breaks, and the joined text is decrypted
                    // as one string.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    String decryptedResponse = NetworkCommunicationUtils.decryptOtaRequest(response.toString());
                    SmartLog.d(logTag, "SESSIONS_HASHES: received list of records to be updated from backup service = " + decryptedResponse);

                    // The records to be updated are collected here and updated after all hashes have been checked
                    if(!"".equals(decryptedResponse)) {
                        for(String currentSessionToBeUpdated : decryptedResponse.split(",")) {
                            recordTokensToUpdate.add(currentSessionToBeUpdated);

                            SmartLog.e(logTag, "SESSIONS_HASHES: Added " + currentSessionToBeUpdated + " to " + recordTokensToUpdate);
                        }
                    }

                    // Moves to the next page. Offsets go 0, 10, 20 and so on, and the loop ends
                    // when the data source returns an empty list for the new offset.
                    hashesPageOffset = hashesPageOffset + 10;
                    hashesOfSessionsUploadedToBackupService = dataSource.getHashesOfSessionsUploadedToBackupService(user.getUuid(), user.getmUsername(), hashesPageOffset);
                } else {
                    SmartLog.e(logTag, "SESSIONS_HASHES: ERROR sending sessions hashes to backup service: " + httpResponseCode + " : " + httpResponseMessage);
                    // We stop the loop
                    hashesOfSessionsUploadedToBackupService.clear();
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                SmartLog.e(logTag, "SESSIONS_HASHES: ERROR sending db backup to microservice (server unresponsive): " + e.getMessage());
                // A timeout marks the phase as failed, so the final OK status is skipped. The
                // timeout message stays the last status sent.
                errorCheckingSessions = true;
                syncing = false;
                broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup),
                        ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
                SmartLog.d(logTag, "SESSIONS_HASHES: Broadcasting syncing 8 (false, connection_timeout_db_backup)");

                // We stop the loop
                hashesOfSessionsUploadedToBackupService.clear();
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e(logTag, "SESSIONS_HASHES: ERROR sending db backup to microservice: " + e.getMessage());
                errorCheckingSessions = true;
                syncing = false;
                broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                        ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
                SmartLog.d(logTag, "SESSIONS_HASHES: Broadcasting syncing 9 (false, sync_error)");

                // We stop the loop
                hashesOfSessionsUploadedToBackupService.clear();
            }
        }

        // Now we can update locally the records listed in the recordTokensToUpdate ArrayList
        SmartLog.d(logTag, "SESSIONS_HASHES: list of elements to be updated = " + Arrays.toString(recordTokensToUpdate.toArray()));
        // Drains the collected tokens in order. remove(0) runs before the request, so a token
        // whose request fails is dropped and the loop goes on with the next one.
        while(recordTokensToUpdate.size() > 0) {
            String currentRecordToken = recordTokensToUpdate.remove(0);

            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("uuid", user.getUuid());
            requestObject.addProperty("kind", "WINE");
            // Asks for the full stored record of this one token.
            requestObject.addProperty("recordToken", currentRecordToken);

            String request = requestObject.toString();
            try {
                String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);

                JsonObject encryptedEnvelopeObject = new JsonObject();
                encryptedEnvelopeObject.addProperty("rr", encryptedRequest);

                byte[] outbytes = encryptedEnvelopeObject.toString().getBytes(StandardCharsets.UTF_8);
                URL url = new URL("https://backup-service.example:1345/rr");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
                urlConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                String authString = "<BACKUP_SERVICE_USER>:<BACKUP_SERVICE_PASSWORD>";
                byte[] encodedBytes = Base64.encodeBase64(authString.getBytes());
                String authStringEnc = new String(encodedBytes);
                urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

                OutputStream os = urlConnection.getOutputStream();
                os.write(outbytes);

                urlConnection.getResponseMessage();
                int httpResponseCode = urlConnection.getResponseCode();
                // A non-200 answer for one token is skipped without any status or error flag, and
                // the loop moves on.
                if (httpResponseCode == 200) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    String decryptedResponse = NetworkCommunicationUtils.decryptOtaRequest(response.toString());
                    AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptorFromDbBackup;

                    SmartLog.d(logTag, "SESSIONS_HASHES: Received session: " + decryptedResponse);

                    String backupSession;
                    String md5OfRecord;
                    // The answer is an object with md5 and a backup array of sessions. Each
                    // session carries record_token and data.
                    JsonElement jsonElement = jsonParser.parse(decryptedResponse);
                    JsonObject jsonDbBackupObject = jsonElement.getAsJsonObject();

                    md5OfRecord = jsonDbBackupObject.get("md5").getAsString();
                    JsonArray backupArray = jsonDbBackupObject.get("backup").getAsJsonArray();

                    // The md5 is checked against the compact JSON text that Gson produces for the
                    // backup array, not against the raw answer text.
                    backupSession = backupArray.toString();

                    String md5 = "";

                    // Builds a lowercase hex MD5. Each byte is masked with 0xFF to get 0 to 255
                    // and padded to two digits, so byte 0x0A gives "0a" and byte -1 gives "ff".
                    // The 16 digest bytes give 32 characters.
                    try {
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        md.update(backupSession.getBytes());
                        byte[] digest = md.digest();
                        StringBuilder sb = new StringBuilder();
                        for (byte b : digest) {
                            String hex = Integer.toHexString(b & 0xFF);
                            while (hex.length() < 2) {
                                hex = "0" + hex;
                            }
                            sb.append(hex);
                        }
                        md5 = sb.toString();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }

                    // The comparison ignores case, so an uppercase hex digest from the service
                    // also matches. A mismatch drops the whole answer for this token without a
                    // retry.
                    if(!md5OfRecord.equalsIgnoreCase(md5)) {
                        SmartLog.e(logTag, "SESSIONS_HASHES: ERROR: wrong md5 for received backup data");
                    } else {
                        SmartLog.d(logTag, "SESSIONS_HASHES: md5 is ok");

                        for (int j = 0; j < backupArray.size(); j++) {
                            JsonObject currentSession = backupArray.get(j).getAsJsonObject();
                            String currentSessionToken = currentSession.get("record_token").getAsString();
                            String sessionData = currentSession.get("data").getAsString();

                            // Each session's data is Base64 text around an encrypted JSON record.
                            // It is decoded with the platform Base64 and then decrypted.
                            byte[] dataSerialized = android.util.Base64.decode(sessionData, android.util.Base64.NO_WRAP);
                            String jsonAnalysisHistoryRecordDescriptor = NetworkCommunicationUtils.decryptOtaRequest(new String(dataSerialized));
                            JsonArray refsForDeltaEJsonArray = null;

                            // Same splice undo as in downloadResults. Example: a record ending in
                            // ..., "refsForDeltaEList": ["r1","r2"]} gives the array text
                            // ["r1","r2"], and the rest parses as a plain descriptor. The marker
                            // must match the splice text in uploadRecord exactly, including the
                            // space after the colon.
                            if (jsonAnalysisHistoryRecordDescriptor.indexOf("\"refsForDeltaEList\": [") != -1) {
                                String refsForDeltaEAsJsonText = jsonAnalysisHistoryRecordDescriptor.substring(jsonAnalysisHistoryRecordDescriptor.indexOf("\"refsForDeltaEList\": [") + "\"refsForDeltaEList\": [".length(), jsonAnalysisHistoryRecordDescriptor.lastIndexOf("]"));
                                refsForDeltaEAsJsonText = "[" + refsForDeltaEAsJsonText + "]";

                                refsForDeltaEJsonArray = gson.fromJson(refsForDeltaEAsJsonText, JsonArray.class);

                                jsonAnalysisHistoryRecordDescriptor = jsonAnalysisHistoryRecordDescriptor.replace(", \"refsForDeltaEList\": " + refsForDeltaEAsJsonText, "");
                            }

                            analysisHistoryRecordDescriptorFromDbBackup = gson.fromJson(jsonAnalysisHistoryRecordDescriptor, AnalysisHistoryRecordDescriptor.class);

                            // Uploaded final results carry the uuid in place of the username. This
                            // swaps the signed-in user's name back in and ties the record to the
                            // local user id and to its backup token.
                            analysisHistoryRecordDescriptorFromDbBackup.setFinalResults(analysisHistoryRecordDescriptorFromDbBackup.getFinalResults().replace(user.getUuid(), user.getmUsername()));
                            analysisHistoryRecordDescriptorFromDbBackup.setUserId(user.getmId());
                            analysisHistoryRecordDescriptorFromDbBackup.setIdInDatabaseBackupMicroservice(currentSessionToken);

                            ArrayList<String> currentAnalysisTypesEnabledList = new ArrayList<String>();
                            // currentAnalysisTypes is a list of name:flag pairs separated by |,
                            // and only names with a true flag are kept. Example:
                            // "cielab:true|other:false" gives [cielab], and an empty string gives
                            // an empty list. An entry without a colon throws, which the catch
                            // below reports as a sync error.
                            String currentAnalysisTypesEnabled = analysisHistoryRecordDescriptorFromDbBackup.getCurrentAnalysisTypes();
                            if (!"".equals(currentAnalysisTypesEnabled)) {
                                for (int i = 0; i < currentAnalysisTypesEnabled.split("\\|").length; i++) {
                                    if (Boolean.parseBoolean(currentAnalysisTypesEnabled.split("\\|")[i].split(":")[1])) {
                                        currentAnalysisTypesEnabledList.add(currentAnalysisTypesEnabled.split("\\|")[i].split(":")[0]);
                                    }
                                }
                            }

                            // Delta E refs are handled only for records with cielab enabled. Other
                            // records keep the ref ids they arrived with.
                            if (currentAnalysisTypesEnabledList.indexOf("cielab") != -1) {
                                if (refsForDeltaEJsonArray != null) {
                                    for (int i = 0; i < refsForDeltaEJsonArray.size(); i++) {
                                        // Each array entry is itself a JSON string that holds one
                                        // serialized ref, as built in uploadRecord. That is why
                                        // the entry is read with getAsString before it is parsed.
                                        RefForDeltaE currentRefForDeltaE = gson.fromJson(refsForDeltaEJsonArray.get(i).getAsString(), RefForDeltaE.class);
                                        // Id of this ref in the sending device's database. The
                                        // record's step results still point at this id.
                                        long currentRefForDeltaESampleId = currentRefForDeltaE.getSampleIdInDb();

                                        // Local refs are loaded again for each incoming ref, so a
                                        // ref inserted for an earlier entry can be matched by a
                                        // later one.
                                        List<RefForDeltaE> refForDeltaES = dataSource.getDeltaERefSamples();
                                        boolean refAlreadyInDb = false;
                                        long refId = -1;
                                        for (RefForDeltaE currentRefForDeltaEInDb : refForDeltaES) {
                                            // A local ref counts as the same only when every
                                            // listed field matches. The floats are compared with
                                            // Float.compare, which treats two NaN values as equal
                                            // and 0.0 and -0.0 as different.
                                            if (currentRefForDeltaEInDb.getSampleName().equals(currentRefForDeltaE.getSampleName()) &&
                                                    currentRefForDeltaEInDb.getSessionName().equals(currentRefForDeltaE.getSessionName()) &&
                                                    currentRefForDeltaEInDb.getSessionDate().equals(currentRefForDeltaE.getSessionDate()) &&
                                                    currentRefForDeltaEInDb.getA420().equals(currentRefForDeltaE.getA420()) &&
                                                    currentRefForDeltaEInDb.getA520().equals(currentRefForDeltaE.getA520()) &&
                                                    currentRefForDeltaEInDb.getA620().equals(currentRefForDeltaE.getA620()) &&
                                                    currentRefForDeltaEInDb.getIntensity().equals(currentRefForDeltaE.getIntensity()) &&
                                                    currentRefForDeltaEInDb.getTone().equals(currentRefForDeltaE.getTone()) &&
                                                    Float.compare(currentRefForDeltaEInDb.getChroma(), currentRefForDeltaE.getChroma()) == 0 &&
                                                    Float.compare(currentRefForDeltaEInDb.getHue(), currentRefForDeltaE.getHue()) == 0 &&
                                                    Float.compare(currentRefForDeltaEInDb.getL(), currentRefForDeltaE.getL()) == 0 &&
                                                    Float.compare(currentRefForDeltaEInDb.getA(), currentRefForDeltaE.getA()) == 0 &&
                                                    Float.compare(currentRefForDeltaEInDb.getB(), currentRefForDeltaE.getB()) == 0 &&
                                                    currentRefForDeltaEInDb.getDescription().equals(currentRefForDeltaE.getDescription()) &&
                                                    currentRefForDeltaEInDb.getUserProvidedSampleId().equals(currentRefForDeltaE.getUserProvidedSampleId())) {
                                                SmartLog.d(logTag, "Ref already in db");

                                                refId = currentRefForDeltaEInDb.getSampleIdInDb();
                                                refAlreadyInDb = true;
                                                break;
                                            }
                                        }

                                        // Uses the matching local id, or otherwise the id returned
                                        // by the insert. A value of -1 skips the remapping below.
                                        long refIdInDb = refId;
                                        if (!refAlreadyInDb) {
                                            refIdInDb = dataSource.insertDeltaERefInDb(currentRefForDeltaE);
                                        }

                                        ArrayList<ExperimentAnalysisData> testedSamplesValueList = analysisHistoryRecordDescriptorFromDbBackup.getStepResults();
                                        if (refIdInDb != -1) {
                                            // Remaps step results from the sender's ref id to the
                                            // local one. Example: a ref stored as 7 on the sender
                                            // that matches local ref 3 turns every step result
                                            // with ref id 7 into 3.
                                            for (int j1 = 0; j1 < testedSamplesValueList.size(); j1++) {
                                                ExperimentAnalysisData currentTestedSamplesValue = testedSamplesValueList.get(j1);
                                                if (currentTestedSamplesValue.getRefForDeltaEId() == currentRefForDeltaESampleId) {
                                                    currentTestedSamplesValue.setRefForDeltaEId(refIdInDb);
                                                    testedSamplesValueList.set(j1, currentTestedSamplesValue);
                                                }
                                            }
                                        }
                                        analysisHistoryRecordDescriptorFromDbBackup.setStepResults(testedSamplesValueList);
                                        SmartLog.d(logTag, "currentRefRorDeltaE name = " + currentRefForDeltaE.getSampleName());
                                    }
                                }
                            }

                            // We have to get the id of the session with id idInDatabaseBackupMicroservice in the local db
                            long sessionIdInLocalDb = dataSource.getSessionIdByIdOnBackupService(currentSessionToken);
                            SmartLog.d(logTag, "SESSIONS_HASHES: The id in the local db of the received session is " + sessionIdInLocalDb);
                            // -1 means no local row holds this token, so the changed session is
                            // skipped, not inserted.
                            if(sessionIdInLocalDb != -1L) {
                                analysisHistoryRecordDescriptorFromDbBackup.setId(sessionIdInLocalDb);
                                // The local id is placed on the descriptor so that the update
                                // targets that row. A positive row count marks the db as changed
                                // for the history broadcast.
                                if (dataSource.updateExperimentResultInDatabase(analysisHistoryRecordDescriptorFromDbBackup, analysisHistoryRecordDescriptorFromDbBackup.getId()) > 0) {
                                    SmartLog.d(logTag, "SESSIONS_HASHES: Record updated correctly in db");
                                    dbUpdated = true;
                                } else {
                                    SmartLog.e(logTag, "SESSIONS_HASHES: Error updating record in db");
                                }
                            } else {
                                SmartLog.e(logTag, "SESSIONS_HASHES: sessionIdInLocalDb is -1 - session not found in local db");
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                SmartLog.e(logTag, "SESSIONS_HASHES : ERROR sending db backup to microservice (server unresponsive): " + e.getMessage());
                errorCheckingSessions = true;
                syncing = false;
                broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup),
                        ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
                SmartLog.d(logTag, "SESSIONS_HASHES : Broadcasting syncing 8 (false, connection_timeout_db_backup)");
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e(logTag, "SESSIONS_HASHES : ERROR sending db backup to microservice: " + e.getMessage());
                errorCheckingSessions = true;
                syncing = false;
                broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                        ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
                SmartLog.d(logTag, "SESSIONS_HASHES : Broadcasting syncing 9 (false, sync_error)");
            }
        }

        // All records have been updated
        checkingSessionHashes = false;

        // syncing ends false on both branches. Only an enabled backup gets the history update,
        // and the OK status only when no error occurred here.
        if (!backupEnabled) {
            // When backup is off, no status is sent here. onHandleIntent sends the warning or the
            // offline error after uploadResults returns.
            syncing = false;
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 3 (false, db_backup_not_available_for_user");
        } else {
            syncing = false;
            if (!errorCheckingSessions) {
                broadcastSyncStatus("", ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_OK);
            }
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");

            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);

            // The history update follows the final status and is sent only when a row was inserted
            // or updated during the run. That includes changes made by the earlier download and
            // upload, not only by this phase.
            if (dbUpdated) {
                // Notify that the local db has been updated
                broadcastHistoryUpdate();
            }
        }
    }

    /**
     * Fetches one page of records newer than lastOwnedId from /gb and saves them, then calls
     * itself with the new last owned id. It stops when a page is empty, the id stops moving, a
     * page fails the md5 check twice, or backup is switched off. It returns true only when an
     * exception was caught. downloaded carries the running count through the recursion for
     * progress messages.
     */
    private boolean downloadResults(String uuid, String lastOwnedId, int downloaded, int total) {
        // Blocks while the global pause flag is set, checking every 2 s. An interrupt is logged
        // and the wait goes on.
        while (ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: SyncDbBackupWithMicroserviceService is paused ...");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 3: downloading first result with lastOwnedId > " + lastOwnedId);

        String backupData = "";
        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("uuid", uuid);
        requestObject.addProperty("kind", "WINE");
        // lastOwnedId tells the service where the previous page ended. The first call uses the
        // value that was stored locally before the download started.
        requestObject.addProperty("lastOwnedId", lastOwnedId);

        String request = requestObject.toString();
        try {
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);

            JsonObject encryptedEnvelopeObject = new JsonObject();
            encryptedEnvelopeObject.addProperty("r", encryptedRequest);

            byte[] outbytes = encryptedEnvelopeObject.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://backup-service.example:1345/gb");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
            urlConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String authString = "<BACKUP_SERVICE_USER>:<BACKUP_SERVICE_PASSWORD>";
            byte[] encodedBytes = Base64.encodeBase64(authString.getBytes());
            String authStringEnc = new String(encodedBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            OutputStream os = urlConnection.getOutputStream();
            os.write(outbytes);

            String httpResponseMessage = urlConnection.getResponseMessage();
            int httpResponseCode = urlConnection.getResponseCode();
            List<String> contentLength = urlConnection.getHeaderFields().get("Content-Length");
            if (httpResponseCode == 200) {

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // Kept for the closing log line, which prints the whole decrypted answer.
                backupData = NetworkCommunicationUtils.decryptOtaRequest(response.toString());
                JsonElement jsonElement = jsonParser.parse(backupData);
                JsonObject jsonDbBackupObject = jsonElement.getAsJsonObject();

                String backupSession;
                String md5OfRecord;
                md5OfRecord = jsonDbBackupObject.get("md5").getAsString();
                JsonArray backupArray = jsonDbBackupObject.get("backup").getAsJsonArray();

                backupSession = backupArray.toString();

                String md5 = "";

                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    md.update(backupSession.getBytes());
                    byte[] digest = md.digest();
                    StringBuilder sb = new StringBuilder();
                    for (byte b : digest) {
                        String hex = Integer.toHexString(b & 0xFF);
                        while (hex.length() < 2) {
                            hex = "0" + hex;
                        }
                        sb.append(hex);
                    }
                    md5 = sb.toString();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                // Retry rule, traced: startDownload resets the field to null. On the first bad
                // page, previous is null and the id read back from the db is X, so the page is
                // requested again with X. If that page fails too, the id read back is still X,
                // equals the stored X, and the download stops.
                if(!md5OfRecord.equalsIgnoreCase(md5)) {
                    SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 9 ERROR: wrong md5 for received backup data");

                    // We re-try to download the page once; a second wrong md5 for it stops the download
                    String previousLastOwnedId = lastOwnedIdOfWrongMd5Page;
                    // The id is read again from the db rather than reused, so records saved on
                    // earlier pages count when the retry page is chosen.
                    lastOwnedId = dataSource.getLastOwnedIdOfRecordBackedUpOnTheMicroservice();
                    lastOwnedIdOfWrongMd5Page = lastOwnedId;
                    SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: updated ownedList = " + lastOwnedId);

                    if(TextUtils.equals(lastOwnedId, previousLastOwnedId)) {
                        SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : wrong md5 again for the same page, stopping download");
                    } else if(ConstantsAndUtils.SPOOF_USER_MODE) {
                        // The recursion returns the deeper call's result, so an exception on any
                        // later page still reaches startDownload as true.
                        return downloadResults(uuid, lastOwnedId, downloaded, total);
                    } else {
                        if (backupEnabled) {
                            return downloadResults(uuid, lastOwnedId, downloaded, total);
                        } else {
                            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : backup has been disabled");
                        }
                    }
                } else {
                    AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptorFromDbBackup;

                    // An empty page is the normal end of the download.
                    if (backupArray.size() <= 0) {
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : all results downloaded (updatedDB = " + dbUpdated + ")");
                    } else {
                        for (int j = 0; j < backupArray.size(); j++) {

                            JsonObject currentSession = backupArray.get(j).getAsJsonObject();
                            String currentSessionToken = currentSession.get("record_token").getAsString();
                            String sessionData = currentSession.get("data").getAsString();

                            byte[] dataSerialized = android.util.Base64.decode(sessionData, android.util.Base64.NO_WRAP);
                            String jsonAnalysisHistoryRecordDescriptor = NetworkCommunicationUtils.decryptOtaRequest(new String(dataSerialized));
                            JsonArray refsForDeltaEJsonArray = null;

                            // Undoes the splice made in uploadRecord. The text between the marker
                            // and the last ']' becomes the array body. It is wrapped in brackets
                            // again, parsed, and then removed together with its leading ", " so
                            // that the rest parses as a plain AnalysisHistoryRecordDescriptor.
                            // Without the marker, refsForDeltaEJsonArray stays null and the ref
                            // remapping below is skipped.
                            if (jsonAnalysisHistoryRecordDescriptor.indexOf("\"refsForDeltaEList\": [") != -1) {
                                String refsForDeltaEAsJsonText = jsonAnalysisHistoryRecordDescriptor.substring(jsonAnalysisHistoryRecordDescriptor.indexOf("\"refsForDeltaEList\": [") + "\"refsForDeltaEList\": [".length(), jsonAnalysisHistoryRecordDescriptor.lastIndexOf("]"));
                                refsForDeltaEAsJsonText = "[" + refsForDeltaEAsJsonText + "]";

                                refsForDeltaEJsonArray = gson.fromJson(refsForDeltaEAsJsonText, JsonArray.class);

                                jsonAnalysisHistoryRecordDescriptor = jsonAnalysisHistoryRecordDescriptor.replace(", \"refsForDeltaEList\": " + refsForDeltaEAsJsonText, "");
                            }

                            analysisHistoryRecordDescriptorFromDbBackup = gson.fromJson(jsonAnalysisHistoryRecordDescriptor, AnalysisHistoryRecordDescriptor.class);

                            // Unlike checkEditedSessions, this replaces the uuid passed in. In
                            // spoof mode that is the spoofed uuid, so those records show the
                            // signed-in username.
                            analysisHistoryRecordDescriptorFromDbBackup.setFinalResults(analysisHistoryRecordDescriptorFromDbBackup.getFinalResults().replace(uuid, user.getmUsername()));
                            analysisHistoryRecordDescriptorFromDbBackup.setUserId(user.getmId());
                            analysisHistoryRecordDescriptorFromDbBackup.setIdInDatabaseBackupMicroservice(currentSessionToken);

                            ArrayList<String> currentAnalysisTypesEnabledList = new ArrayList<String>();
                            String currentAnalysisTypesEnabled = analysisHistoryRecordDescriptorFromDbBackup.getCurrentAnalysisTypes();
                            if (!"".equals(currentAnalysisTypesEnabled)) {
                                for (int i = 0; i < currentAnalysisTypesEnabled.split("\\|").length; i++) {
                                    if (Boolean.parseBoolean(currentAnalysisTypesEnabled.split("\\|")[i].split(":")[1])) {
                                        currentAnalysisTypesEnabledList.add(currentAnalysisTypesEnabled.split("\\|")[i].split(":")[0]);
                                    }
                                }
                            }

                            // Same ref matching and remapping as in checkEditedSessions, so a ref
                            // already present locally is reused and never inserted twice.
                            if (currentAnalysisTypesEnabledList.indexOf("cielab") != -1) {
                                if (refsForDeltaEJsonArray != null) {
                                    for (int i = 0; i < refsForDeltaEJsonArray.size(); i++) {
                                        RefForDeltaE currentRefForDeltaE = gson.fromJson(refsForDeltaEJsonArray.get(i).getAsString(), RefForDeltaE.class);
                                        long currentRefForDeltaESampleId = currentRefForDeltaE.getSampleIdInDb();

                                        List<RefForDeltaE> refForDeltaES = dataSource.getDeltaERefSamples();
                                        boolean refAlreadyInDb = false;
                                        long refId = -1;
                                        for (RefForDeltaE currentRefForDeltaEInDb : refForDeltaES) {
                                            if (currentRefForDeltaEInDb.getSampleName().equals(currentRefForDeltaE.getSampleName()) &&
                                                    currentRefForDeltaEInDb.getSessionName().equals(currentRefForDeltaE.getSessionName()) &&
                                                    currentRefForDeltaEInDb.getSessionDate().equals(currentRefForDeltaE.getSessionDate()) &&
                                                    currentRefForDeltaEInDb.getA420().equals(currentRefForDeltaE.getA420()) &&
                                                    currentRefForDeltaEInDb.getA520().equals(currentRefForDeltaE.getA520()) &&
                                                    currentRefForDeltaEInDb.getA620().equals(currentRefForDeltaE.getA620()) &&
                                                    currentRefForDeltaEInDb.getIntensity().equals(currentRefForDeltaE.getIntensity()) &&
                                                    currentRefForDeltaEInDb.getTone().equals(currentRefForDeltaE.getTone()) &&
                                                    Float.compare(currentRefForDeltaEInDb.getChroma(), currentRefForDeltaE.getChroma()) == 0 &&
                                                    Float.compare(currentRefForDeltaEInDb.getHue(), currentRefForDeltaE.getHue()) == 0 &&
                                                    Float.compare(currentRefForDeltaEInDb.getL(), currentRefForDeltaE.getL()) == 0 &&
                                                    Float.compare(currentRefForDeltaEInDb.getA(), currentRefForDeltaE.getA()) == 0 &&
                                                    Float.compare(currentRefForDeltaEInDb.getB(), currentRefForDeltaE.getB()) == 0 &&
                                                    currentRefForDeltaEInDb.getDescription().equals(currentRefForDeltaE.getDescription()) &&
                                                    currentRefForDeltaEInDb.getUserProvidedSampleId().equals(currentRefForDeltaE.getUserProvidedSampleId())) {
                                                SmartLog.d(logTag, "Ref already in db");

                                                refId = currentRefForDeltaEInDb.getSampleIdInDb();
                                                refAlreadyInDb = true;
                                                break;
                                            }
                                        }

                                        long refIdInDb = refId;
                                        if (!refAlreadyInDb) {
                                            // When the insert returns -1, the step results keep
                                            // the sender's id, because the remapping below is
                                            // skipped.
                                            refIdInDb = dataSource.insertDeltaERefInDb(currentRefForDeltaE);
                                        }

                                        ArrayList<ExperimentAnalysisData> testedSamplesValueList = analysisHistoryRecordDescriptorFromDbBackup.getStepResults();
                                        if (refIdInDb != -1) {
                                            for (int j1 = 0; j1 < testedSamplesValueList.size(); j1++) {
                                                ExperimentAnalysisData currentTestedSamplesValue = testedSamplesValueList.get(j1);
                                                if (currentTestedSamplesValue.getRefForDeltaEId() == currentRefForDeltaESampleId) {
                                                    currentTestedSamplesValue.setRefForDeltaEId(refIdInDb);
                                                    testedSamplesValueList.set(j1, currentTestedSamplesValue);
                                                }
                                            }
                                        }
                                        analysisHistoryRecordDescriptorFromDbBackup.setStepResults(testedSamplesValueList);
                                        SmartLog.d(logTag, "currentRefRorDeltaE name = " + currentRefForDeltaE.getSampleName());
                                    }
                                }
                            }

                            // A failed save is only logged. The counter and the progress move for
                            // saved records only, and the page loop continues with the next
                            // session.
                            if (saveDownloadedRecord(analysisHistoryRecordDescriptorFromDbBackup)) {
                                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4e: Record saved");

                                dbUpdated = true;
                                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 5: Set updatedDB to " + dbUpdated);
                                // Example: 25 records in total and 10 saved on the first page give
                                // progress 10 of 25, and the next page starts counting from 10.
                                downloaded++;
                                broadcastDownloadProgress(downloaded, total);
                                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 6: Retrieved backup from microservice; id = " + analysisHistoryRecordDescriptorFromDbBackup.getId() + "; created at = " + analysisHistoryRecordDescriptorFromDbBackup.getCreatedAt() + " ; id in db backup microservice = " + analysisHistoryRecordDescriptorFromDbBackup.getIdInDatabaseBackupMicroservice());
                            } else {
                                SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 7 ERROR: An error occurred while saving the analysis record");
                            }
                        }

                        // After the page, the last owned id is read back from the db. If saving
                        // did not move it, asking again would return the same page, so the
                        // download stops instead of recursing forever.
                        String previousLastOwnedId = lastOwnedId;
                        lastOwnedId = dataSource.getLastOwnedIdOfRecordBackedUpOnTheMicroservice();
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 8: after saving, updated ownedList and lastOwnedId = " + lastOwnedId);

                        if(TextUtils.equals(lastOwnedId, previousLastOwnedId)) {
                            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : lastOwnedId did not advance, stopping download");
                        } else if(ConstantsAndUtils.SPOOF_USER_MODE) {
                            return downloadResults(uuid, lastOwnedId, downloaded, total);
                        } else {
                            if (backupEnabled) {
                                return downloadResults(uuid, lastOwnedId, downloaded, total);
                            } else {
                                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : backup has been disabled");
                            }
                        }
                    }
                }

                // Reached on every normal end without recursion: an empty page, a stopped retry,
                // an id that did not advance, or backup switched off.
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 10: Retrieved db backup from microservice (response = " + backupData + ")");
            } else {
                SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backup from microservice: " + httpResponseCode + " : " + httpResponseMessage);

                return false;
            }
        } catch (SocketTimeoutException e) {
            // Both catches already send the error status and clear syncing. Returning true makes
            // startDownload send a second error status and skip the upload.
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup),
                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 13 (false, connection_timeout_db_backup)");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backup from microservice: " + e.getMessage());
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 14 (false, sync_error)");
            return true;
        }

        return false;
    }

    /**
     * Asks the license platform at /gb, using the username, for the user's backup subscription and
     * upload permission. It publishes backupEnabled both as a local broadcast and in shared
     * preferences. On a non-200 answer nothing changes, so backupEnabled keeps its earlier value.
     * On an exception the error status is sent, but onHandleIntent still continues with whatever
     * backupEnabled holds.
     */
    private void fetchBackupStatus() {
        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("username", user.getmUsername());

        String request = requestObject.toString();
        try {
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);

            JsonObject encryptedEnvelopeObject = new JsonObject();
            encryptedEnvelopeObject.addProperty("u", encryptedRequest);

            byte[] outbytes = encryptedEnvelopeObject.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://license-platform.example:1443/gb");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The license-platform calls use the general timeouts, not the backup-service ones.
            urlConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String authString = "<LICENSE_PLATFORM_USER>:<LICENSE_PLATFORM_PASSWORD>";
            byte[] encodedBytes = Base64.encodeBase64(authString.getBytes());
            String authStringEnc = new String(encodedBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            OutputStream os = urlConnection.getOutputStream();
            os.write(outbytes);

            String httpResponseMessage = urlConnection.getResponseMessage();
            int httpResponseCode = urlConnection.getResponseCode();
            if (httpResponseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String decryptedResponse = NetworkCommunicationUtils.decryptOtaRequest(response.toString());
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE Backup status = " + decryptedResponse);

                JsonParser parser = new JsonParser();
                // The answer is an array of two elements: element 0 holds backup_status and
                // element 1 holds upload_disabled. A shorter array throws and ends up in the
                // generic catch.
                JsonArray backupStatusJsonArray = parser.parse(decryptedResponse).getAsJsonArray();
                JsonObject backupJson = backupStatusJsonArray.get(0).getAsJsonObject();
                JsonObject upload = backupStatusJsonArray.get(1).getAsJsonObject();
                uploadDisabled = upload.get("upload_disabled").getAsBoolean();
                String backupStatus = backupJson.get("backup_status").getAsString();
                // backup_status is itself JSON text inside a string, so it is parsed a second time
                // to reach its backup array of kind, active and date entries.
                JsonObject backupStatusJsonObject = gson.fromJson(backupStatus, JsonObject.class);

                JsonArray dbBackupStatus = backupStatusJsonObject.get("backup").getAsJsonArray();
                for (int i = 0; i < dbBackupStatus.size(); i++) {
                    JsonObject currentBackup = dbBackupStatus.get(i).getAsJsonObject();
                    JsonPrimitive currentKind = currentBackup.getAsJsonPrimitive("kind");
                    JsonPrimitive currentActive = currentBackup.getAsJsonPrimitive("active");

                    String currentKindString = currentKind.getAsString();
                    String currentActiveString = currentActive.getAsString();

                    // Every entry read must carry a date, because the date is read for this log
                    // line. A missing date throws before the kind is checked.
                    SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE kind = " + currentKindString + " ; active = " + currentActiveString + " ; date = " + currentBackup.getAsJsonPrimitive("date").getAsLong());

                    // Only the first WINE entry counts, matched without regard to case. With no
                    // such entry, backupEnabled keeps its previous value.
                    if(currentKindString.equalsIgnoreCase("WINE")) {
                        // parseBoolean gives true only for the text true, in any case. Any other
                        // text, such as 1, disables backup.
                        backupEnabled = Boolean.parseBoolean(currentActiveString);
                        break;
                    }
                }

                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE user db backup status. Backup service enabled (user bought the service): " + backupEnabled + " ; upload to service is disabled (username cannot upload results): " + uploadDisabled);

                // This broadcast also reaches backupActiveReceiver, which writes the same value
                // back into backupEnabled.
                Intent backupServiceStatusIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                backupServiceStatusIntent.putExtra("BACKUP_IS_ACTIVE",
                        backupEnabled);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(backupServiceStatusIntent);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.backup_enabled_shared_pref), backupEnabled);
                // commit writes synchronously, so the stored flag is saved before the sync goes
                // on.
                editor.commit();
            } else {
                SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE ERROR retrieving the user db backup status: " + httpResponseCode + " : " + httpResponseMessage);
            }
        }  catch (SocketTimeoutException e) {
            e.printStackTrace();
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + e.getMessage());
            broadcastSyncError();
        }  catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(logTag , "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (3): " + e.getMessage());
            broadcastSyncError();
        }

    }

    /**
     * Error status used for fetchBackupStatus failures. Unlike the other error paths, it leaves
     * syncing as it is.
     */
    private void broadcastSyncError() {
        broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 15 (false, sync_error)");
    }

    /**
     * Asks /gbn how many records lie after lastOwnedId and announces 0 of that total. It then runs
     * the page download, and afterwards either uploads in normal mode or finishes the sync itself
     * in spoof mode. Each failure handled here ends the sync with syncing false and an error
     * status.
     */
    private void startDownload(String uuid, String lastOwnedId) {
        JsonElement downloadElement;

        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("uuid", uuid);
        requestObject.addProperty("kind", "WINE");
        requestObject.addProperty("lastOwnedId", lastOwnedId);

        String request = requestObject.toString();
        try {
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);

            JsonObject encryptedEnvelopeObject = new JsonObject();
            encryptedEnvelopeObject.addProperty("r", encryptedRequest);

            byte[] outbytes = encryptedEnvelopeObject.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://backup-service.example:1345/gbn");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
            urlConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String authString = "<BACKUP_SERVICE_USER>:<BACKUP_SERVICE_PASSWORD>";
            byte[] encodedBytes = Base64.encodeBase64(authString.getBytes());
            String authStringEnc = new String(encodedBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            OutputStream os = urlConnection.getOutputStream();
            os.write(outbytes);

            String httpResponseMessage = urlConnection.getResponseMessage();
            int httpResponseCode = urlConnection.getResponseCode();
            if (httpResponseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String jsonNumberOfRecords = response.toString();

                jsonNumberOfRecords = NetworkCommunicationUtils.decryptOtaRequest(jsonNumberOfRecords);
                downloadElement = jsonParser.parse(jsonNumberOfRecords);
                JsonObject jsonObject = downloadElement.getAsJsonObject();
                // number is used only as the progress total. The download itself stops on an empty
                // page, not on this count.
                int dbNumber = jsonObject.get("number").getAsInt();
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 1: received number of results to be downloaded = " + dbNumber);
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 2: downloading 1st after the one with lastOwnedId = " + lastOwnedId);
                broadcastDownloadProgress(0, dbNumber);

                // Now we retrieve all the backups that belong to the uuid received,
                // after the backup identified by lastOwnedId
                lastOwnedIdOfWrongMd5Page = null;
                // Called only after lastOwnedIdOfWrongMd5Page has been cleared, so a bad page from
                // an earlier run does not count as this run's first failure. A true result means
                // an exception was caught.
                boolean errorDownloading = downloadResults(uuid, lastOwnedId, 0, dbNumber);

                if (!errorDownloading) {
                    syncing = false;
                    SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");

                    // Spoof mode never uploads, so the sync ends here with the OK status and, if
                    // records were saved, the history update.
                    if (ConstantsAndUtils.SPOOF_USER_MODE) {
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Not uploading because spoofing another user");
                        syncing = false;
                        broadcastSyncStatus("", ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_OK);
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");

                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);

                        if (dbUpdated) {
                            // Notify that the local db has been updated
                            broadcastHistoryUpdate();
                        }
                    } else {
                        // Normal mode goes on to the upload, which ends the sync itself through
                        // its own status messages.
                        uploadResults(uuid);
                    }
                } else {
                    syncing = false;
                    broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                            ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
                    SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 12 (false, sync_error)");
                }
            } else {
                // A non-200 answer ends the sync with an error status.
                SmartLog.e(logTag, "ERROR retrieving the number of backups stored on the microservice db: [" + httpResponseCode + "] " + httpResponseMessage);
                syncing = false;
                broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                        ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            }
        }   catch (SocketTimeoutException e) {
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup),
                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 11 (false, connection_timeout_db_backup)");
        }  catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving db backups number from microservice: " + e.getMessage());
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 12 (false, sync_error)");
        }
    }

    /**
     * Asks the license platform at /gt for the uuid that belongs to the user's email, and stores
     * it on the local user row. It returns an empty string on any failure, including a non-200
     * answer, and onHandleIntent treats an empty result as a sync error.
     */
    private String fetchUuid() {
        String uuid = "";

        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("email", user.getmEmail());

        String request = requestObject.toString();
        try {
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);

            JsonObject encryptedEnvelopeObject = new JsonObject();
            encryptedEnvelopeObject.addProperty("e", encryptedRequest);

            byte[] outbytes = encryptedEnvelopeObject.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://license-platform.example:1443/gt");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String authString = "<LICENSE_PLATFORM_USER>:<LICENSE_PLATFORM_PASSWORD>";
            byte[] encodedBytes = Base64.encodeBase64(authString.getBytes());
            String authStringEnc = new String(encodedBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            OutputStream os = urlConnection.getOutputStream();
            os.write(outbytes);

            String httpResponseMessage = urlConnection.getResponseMessage();
            int httpResponseCode = urlConnection.getResponseCode();
            if (httpResponseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String decryptedResponse = NetworkCommunicationUtils.decryptOtaRequest(response.toString());
                JsonParser parser = new JsonParser();
                JsonObject uuidjson = parser.parse(decryptedResponse).getAsJsonObject();
                uuid = uuidjson.get("uuid").getAsString();

                // Stored so that later runs find a uuid on the user and skip this request.
                // onHandleIntent reloads the user afterwards, so user.getUuid() sees the new
                // value.
                dataSource.updateUserUuidInDb(uuid, user.getmId());
            } else {
                SmartLog.e(logTag , "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (1): " + httpResponseCode + " : " + httpResponseMessage);
            }
        }   catch (SocketTimeoutException e) {
            e.printStackTrace();
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + e.getMessage());
            return "";
        }  catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(logTag , "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice (2): " + e.getMessage());
            return "";
        }

        return uuid;
    }

    /**
     * Inserts the record when no local row has its backup token, and otherwise overwrites that row
     * by its local id. It returns false only when the insert returns -1 or the update touches no
     * row. In demo mode nothing is written and true is returned, so the caller still counts the
     * record as saved.
     */
    private boolean saveDownloadedRecord(AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptorFromDbBackup)
    {
        boolean errorUpdatingOrInserting = false;

        if(!ConstantsAndUtils.IS_DEMO) {
            if (dataSource.checkIfSessionDownloadedFromBackupMicroserviceAlreadyExists(analysisHistoryRecordDescriptorFromDbBackup.getIdInDatabaseBackupMicroservice()) == -1) {
                // If the record is new, we insert it
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4a: Saving new retrieved session...");
                if (dataSource.saveExperimentResultInDatabase(analysisHistoryRecordDescriptorFromDbBackup) != -1) {
                    SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4b: Record inserted correctly in db");
                } else {
                    errorUpdatingOrInserting = true;
                }
            } else {
                // If there is already a record with the same id in the local device db
                // we update it
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4c: Updating existing retrieved session...");
                // The local id is looked up by token, so the update hits the existing row rather
                // than the id carried in the downloaded JSON.
                analysisHistoryRecordDescriptorFromDbBackup.setId(dataSource.getSessionIdByIdOnBackupService(analysisHistoryRecordDescriptorFromDbBackup.getIdInDatabaseBackupMicroservice()));
                if (dataSource.updateExperimentResultInDatabase(analysisHistoryRecordDescriptorFromDbBackup, analysisHistoryRecordDescriptorFromDbBackup.getId()) > 0) {
                    SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE DEBUG 4d: Record updated correctly in db");
                } else {
                    errorUpdatingOrInserting = true;
                }
            }
        }

        return !errorUpdatingOrInserting;
    }

    /**
     * The name given to super is used by IntentService to name its worker thread.
     */
    public SyncDbBackupWithMicroserviceService2() {
        super("SyncDbBackupWithMicroserviceService");
    }

    /**
     * Builds the SYNCING_DB_WITH_MICROSERVICE intent with the current syncing value, message and
     * type, keeps it for status requests and sends it. The calling thread then sleeps 2 s, so
     * every status message adds two seconds to the sync. An interrupt is logged and ignored.
     */
    private void broadcastSyncStatus(String errorMessage, String messageType){
        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 1 = " + syncing);
        lastStatusIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE");
        lastStatusIntent.putExtra("is_syncing",
                syncing);
        lastStatusIntent.putExtra("MESSAGE_TYPE_ERROR",
                errorMessage);
        lastStatusIntent.putExtra("MESSAGE_TYPE",
                messageType);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lastStatusIntent);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners receive downloaded, total and whether the hash check is running.
     * checkEditedSessions sends 0 of 0.
     */
    private void broadcastDownloadProgress(int downloaded, int total){
        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting downloaded = " + downloaded + " and total to download = " + total);
        Intent syncingWithMicroserviceStatusIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_DOWNLOAD");
        syncingWithMicroserviceStatusIntent.putExtra("downloaded", downloaded);
        syncingWithMicroserviceStatusIntent.putExtra("total", total);
        syncingWithMicroserviceStatusIntent.putExtra("isCheckingSessionsHashes", checkingSessionHashes);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncingWithMicroserviceStatusIntent);
    }

    /**
     * uploaded is the number of records that have left the pending set, as computed by
     * uploadResults. It is not a count of requests.
     */
    private void broadcastUploadProgress(int uploaded, int total){
        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting uploaded = " + uploaded + " and total = " + total);
        Intent syncingWithMicroserviceStatusIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD");
        syncingWithMicroserviceStatusIntent.putExtra("uploaded", uploaded);
        syncingWithMicroserviceStatusIntent.putExtra("total", total);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(syncingWithMicroserviceStatusIntent);
    }

    /**
     * Tells history screens that the local db changed. Every caller checks dbUpdated first, so
     * db_modified is always true when this is sent.
     */
    private void broadcastHistoryUpdate(){
        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting updatedDB = " + dbUpdated);
        Intent dbStatusIntent = new Intent("SYNCING_DB_WITH_MICROSERVICE_UPDATE_HISTORY");
        dbStatusIntent.putExtra("db_modified",
                dbUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dbStatusIntent);
    }

    /**
     * Sends every pending local record to the backup service, one at a time, through uploadRecord.
     * It then waits for offline deletions to clear and either runs checkEditedSessions or ends the
     * sync itself. The loop stops at the first record that uploadRecord reports as failed, and
     * nothing after the loop runs in that case, because uploadRecord has already sent the error
     * status.
     */
    private void uploadResults(String uuid) {
        AnalysisHistoryRecordDescriptor analysisHistoryRecordForDbBackupToMicroservice;

        boolean errorSendingDbBackup = false;

        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : starting upload process");

        try {
            // The count taken here is the denominator for all upload progress. Example: with 5
            // pending and 4 left after the first upload, progress is 1 of 5.
            pendingUploadCount = dataSource.countAnalysisHistoryRecordToBeSentToDbBackupToMicroservice();

            if (pendingUploadCount > 0) {
                analysisHistoryRecordForDbBackupToMicroservice = dataSource.getAnalysisHistoryRecordForDbBackupToMicroservice();

                // With upload disabled, pending records stay pending and the run goes on as if the
                // upload had succeeded, including the hash check.
                if (!uploadDisabled) {
                    while (analysisHistoryRecordForDbBackupToMicroservice != null && !errorSendingDbBackup) {

                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : record date " + analysisHistoryRecordForDbBackupToMicroservice.getCreatedAt() + " has microservice id = " + analysisHistoryRecordForDbBackupToMicroservice.getIdInDatabaseBackupMicroservice());

                        // The username in the final results is replaced with the uuid before uploading
                        analysisHistoryRecordForDbBackupToMicroservice.setFinalResults(analysisHistoryRecordForDbBackupToMicroservice.getFinalResults().replace(user.getmUsername(), uuid));
                        // The flag is zeroed on the object that is serialized, so the uploaded
                        // copy does not carry it as set. The local row changes only in
                        // uploadRecord after a 200 answer.
                        analysisHistoryRecordForDbBackupToMicroservice.setUpdateResultInDatabaseBackupMicroservice(0);

                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : syncing is " + syncing);

                        // Waits while the global pause flag is set. Unlike in downloadResults, an
                        // interrupt here escapes to the catch below and ends the sync with an
                        // error.
                        while(ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : SyncDbBackupWithMicroserviceService is paused ...");
                            Thread.sleep(2000);
                        }

                        // The first record uploaded switches the status to syncing, unless the
                        // download phase has already done so.
                        if(!syncing) {
                            syncing = true;
                            broadcastSyncStatus("", ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_OK);
                            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 5 (true, no error)");
                        }

                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Uploading record createdAt = " + analysisHistoryRecordForDbBackupToMicroservice.getCreatedAt());
                        errorSendingDbBackup = uploadRecord(uuid, analysisHistoryRecordForDbBackupToMicroservice);

                        if (!errorSendingDbBackup) {
                            // The next record is read from the db again. It differs from the last
                            // one only because uploadRecord stored a token or cleared the update
                            // flag for the record just sent.
                            analysisHistoryRecordForDbBackupToMicroservice = dataSource.getAnalysisHistoryRecordForDbBackupToMicroservice();
                            int currentPendingUploadCount = dataSource.countAnalysisHistoryRecordToBeSentToDbBackupToMicroservice();
                            broadcastUploadProgress(pendingUploadCount - currentPendingUploadCount, pendingUploadCount);
                        } else {
                            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : An error occurred");
                        }
                    }
                } else {
                    SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : NOT uploading sessions because the username is not enabled to upload (uploadToBackupServiceDisabled = " + uploadDisabled + ")");
                    broadcastSyncStatus("", ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_OK);

                    errorSendingDbBackup = false;
                }
            } else {
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: No results to be uploaded from local db to microservice");
                errorSendingDbBackup = false;
            }

            if (!errorSendingDbBackup) {
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: All results have been uploaded from local db to microservice");

                // Checks every 500 ms, reloading the user, until the list of results deleted while
                // offline is empty. The user object is replaced, so later reads use the fresh row.
                while (!"".equals(user.getDeletedResultsWhileOffline())) {
                    Thread.sleep(500);
                    user = dataSource.getSignedInUser();
                }

                // The hash check runs only when the global switch is on. Without it, the sync ends
                // here with the same final status rules as checkEditedSessions.
                if (ConstantsAndUtils.CHECK_UPDATED_SESSIONS_ON_BACKUP_DB) {
                    checkEditedSessions();
                } else {
                    syncing = false;
                    if (!backupEnabled) {
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 3 (false, db_backup_not_available_for_user");
                    } else {
                        syncing = false;

                        broadcastSyncStatus("", ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_OK);
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 10 (false, no error)");

                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);

                        if (dbUpdated) {
                            // Notify that the local db has been updated
                            broadcastHistoryUpdate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Database errors, an interrupted pause wait, or a parse failure in uploadRecord
            // before its own try all land here and end the sync with an error.
            e.printStackTrace();
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 7 (false, sync_error)");
        }
    }

    /**
     * Sends one record. A record without a backup token goes to /pb (create), otherwise to /eb
     * (edit). On a 200 answer the local row is updated by createdAt. uploadResults fetches the
     * next pending record after each call, so these updates are what let it move on. Returns true
     * when an exception was caught or the service refused the record.
     */
    private boolean uploadRecord (String uuid, AnalysisHistoryRecordDescriptor analysisHistoryRecordToBeSentToDbBackupToMicroservice) {
        // Counts as failed until a 200 answer has been handled.
        boolean errorSendingDbBackup = true;
        String jsonAnalysisHistoryRecordDescriptor = analysisHistoryRecordToBeSentToDbBackupToMicroservice.getComposerExperimentJson();
        // The experiment JSON is sent with its graph property set to the string {}. The change is
        // made on the record object, which is serialized below.
        JsonObject experimentAsJsonObject = gson.fromJson(jsonAnalysisHistoryRecordDescriptor, JsonObject.class);
        experimentAsJsonObject.addProperty("graph", "{}");
        analysisHistoryRecordToBeSentToDbBackupToMicroservice.setComposerExperimentJson(gson.toJson(experimentAsJsonObject));

        // Same name:flag parsing as on download. It decides whether Delta E refs are attached to
        // the record.
        String currentAnalysisTypesEnabled = analysisHistoryRecordToBeSentToDbBackupToMicroservice.getCurrentAnalysisTypes();
        ArrayList<String> currentAnalysisTypesEnabledList = new ArrayList<String>();
        if (!"".equals(currentAnalysisTypesEnabled)) {
            for (int i = 0; i < currentAnalysisTypesEnabled.split("\\|").length; i++) {
                if (Boolean.parseBoolean(currentAnalysisTypesEnabled.split("\\|")[i].split(":")[1])) {
                    currentAnalysisTypesEnabledList.add(currentAnalysisTypesEnabled.split("\\|")[i].split(":")[0]);
                }
            }
        }

        JsonArray refsForDeltaESerialized;
        ArrayList<String> refsForDeltaESerializedList = new ArrayList<String>();
        if (currentAnalysisTypesEnabledList.indexOf("cielab") != -1) {
            refsForDeltaESerialized = new JsonArray();

            // Collects each distinct ref used by a named step result with a positive ref id. Refs
            // are kept as their JSON text and duplicates are found by comparing that text, so a
            // ref shared by several samples is sent once.
            for (ExperimentAnalysisData currentTestedSamplesValue : analysisHistoryRecordToBeSentToDbBackupToMicroservice.getStepResults()) {
                if (currentTestedSamplesValue.getSampleName() != null) {
                    if (currentTestedSamplesValue.getRefForDeltaEId() > 0) {

                        long currentRefForDeltaEId = currentTestedSamplesValue.getRefForDeltaEId();

                        RefForDeltaE refSample = dataSource.getRefForDeltaEForId(currentRefForDeltaEId);

                        String currentRefForDeltaEJson = gson.toJson(refSample);

                        if (!refsForDeltaESerializedList.contains(currentRefForDeltaEJson)) {
                            refsForDeltaESerializedList.add(currentRefForDeltaEJson);
                            refsForDeltaESerialized.add(currentRefForDeltaEJson);
                        }
                    }
                }
            }
        } else {
            refsForDeltaESerialized = null;
        }

        String jsonBackup = gson.toJson(analysisHistoryRecordToBeSentToDbBackupToMicroservice);
        // The refs for delta E used by the record are appended to the serialized record

        if(refsForDeltaESerialized != null) {
            // An empty ref list adds nothing, so such a record is sent without the marker and the
            // download side skips ref handling.
            if (refsForDeltaESerialized.size() > 0) {
                String refsForDeltaESerializedJsonString = refsForDeltaESerialized.toString();
                // Inserts the refs just before the final closing brace. Example: {"a":1} becomes
                // {"a":1, "refsForDeltaEList": ["{...}"]}. The download side looks for this exact
                // marker text and removes it again.
                jsonBackup = jsonBackup.substring(0, jsonBackup.length() - 1) + ", \"refsForDeltaEList\": " + refsForDeltaESerializedJsonString + jsonBackup.substring(jsonBackup.length() - 1, jsonBackup.length());
            }
        }

        // The payload is encrypted and then Base64-encoded. The md5 below is taken over this
        // Base64 text.
        byte[] backupEncoded = Base64.encodeBase64(NetworkCommunicationUtils.encryptOtaRequest(jsonBackup).getBytes());
        String backupEncodedString = new String(backupEncoded);

        String md5 = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(backupEncodedString.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(b & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        JsonObject backupObject = new JsonObject();
        // An empty backup token means the record has never been uploaded. The create request
        // carries the uuid passed in, a session identifier of createdAt plus the user's analysis
        // name, the app version and a client role. The edit request carries the signed-in user's
        // stored uuid and the record token.
        if("".equals(analysisHistoryRecordToBeSentToDbBackupToMicroservice.getIdInDatabaseBackupMicroservice())) {
            backupObject.addProperty("uuid", uuid);
            backupObject.addProperty("backup", backupEncodedString);
            backupObject.addProperty("sessionIdentifier", analysisHistoryRecordToBeSentToDbBackupToMicroservice.getCreatedAt() + " " + analysisHistoryRecordToBeSentToDbBackupToMicroservice.getAnalysisNameProvidedByTheUser());
            backupObject.addProperty("kind", "WINE");
            backupObject.addProperty("appVersion", ConstantsAndUtils.appVersion);
            backupObject.addProperty("md5", md5);
            backupObject.addProperty("userRole", "client");
        } else {
            backupObject.addProperty("uuid", user.getUuid());
            backupObject.addProperty("backup", backupEncodedString);
            backupObject.addProperty("recordToken", analysisHistoryRecordToBeSentToDbBackupToMicroservice.getIdInDatabaseBackupMicroservice());
            backupObject.addProperty("kind", "WINE");
            backupObject.addProperty("md5", md5);
        }

        String request = backupObject.toString();
        try {
            String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(request);

            byte[] outbytes;
            URL url;
            JsonObject encryptedEnvelopeObject = new JsonObject();
            if("".equals(analysisHistoryRecordToBeSentToDbBackupToMicroservice.getIdInDatabaseBackupMicroservice())) {
                encryptedEnvelopeObject.addProperty("r", encryptedRequest);
                outbytes = encryptedEnvelopeObject.toString().getBytes(StandardCharsets.UTF_8);
                url = new URL("https://backup-service.example:1345/pb");
            } else {
                encryptedEnvelopeObject.addProperty("eb", encryptedRequest);
                outbytes = encryptedEnvelopeObject.toString().getBytes(StandardCharsets.UTF_8);
                url = new URL("https://backup-service.example:1345/eb");
            }

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
            urlConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String authString = "<BACKUP_SERVICE_USER>:<BACKUP_SERVICE_PASSWORD>";
            byte[] encodedBytes = Base64.encodeBase64(authString.getBytes());
            String authStringEnc = new String(encodedBytes);
            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

            OutputStream os = urlConnection.getOutputStream();
            os.write(outbytes);

            String httpResponseMessage = urlConnection.getResponseMessage();
            int httpResponseCode = urlConnection.getResponseCode();
            if (httpResponseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String resultUpdatedToBackupMicroservice;

                String decryptedResponse = NetworkCommunicationUtils.decryptOtaRequest(response.toString());

                // For a create, the service answers with the new record token under the key uuid.
                // The token is stored on the local row found by createdAt, and exactly one updated
                // row is logged as success.
                if("".equals(analysisHistoryRecordToBeSentToDbBackupToMicroservice.getIdInDatabaseBackupMicroservice())) {
                    String idAsString = "";
                    JsonElement jsonElement = jsonParser.parse(decryptedResponse);
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    idAsString = jsonObject.get("uuid").getAsString();

                    int rowsUpdated = dataSource.updateUuidForResultUpdatedToBackupMicroservice(idAsString, analysisHistoryRecordToBeSentToDbBackupToMicroservice.getCreatedAt());
                    if (rowsUpdated == 1) {
                        resultUpdatedToBackupMicroservice = decryptedResponse;
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Sent current db backup to microservice (response = " + resultUpdatedToBackupMicroservice + ")");
                    } else {
                        SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Error updating remote db id in local db");
                    }
                } else {
                    // For an edit, the local update flag is cleared on the row with the same
                    // createdAt, which takes the record out of the pending set.
                    int rowsUpdated = dataSource.resetUpdateResultInDatabaseBackupMicroservice(analysisHistoryRecordToBeSentToDbBackupToMicroservice.getCreatedAt());
                    if (rowsUpdated == 1) {
                        resultUpdatedToBackupMicroservice = decryptedResponse;
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Sent current db backup to microservice (response = " + resultUpdatedToBackupMicroservice + ")");
                    } else {
                        SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Error updating remote db id in local db");
                    }
                }

                // Success is set from the 200 answer alone. A row count other than 1 is only
                // logged.
                errorSendingDbBackup = false;

                dbUpdated = true;

                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Set updatedDB to " + dbUpdated);
            } else {
                SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice: " + httpResponseCode + " : " + httpResponseMessage);
                // A refused record stays pending and would be sent again at once, so the upload
                // stops here as on an exception
                syncing = false;
                broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                        ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            }
        }   catch (SocketTimeoutException e) {
            // A timeout sends its own message. Both catches leave errorSendingDbBackup true, so
            // uploadResults stops.
            e.printStackTrace();
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + e.getMessage());
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.connection_timeout_db_backup),
                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 8 (false, connection_timeout_db_backup)");
        }  catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice: " + e.getMessage());
            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 9 (false, sync_error)");
        }

        return errorSendingDbBackup;
    }

    @Override
    public void onDestroy() {
        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: Destroying SyncDbBackupWithMicroserviceService");

        if(receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(backupActiveReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusRequestReceiver);
            receiverRegistered = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String uuid = "";
        String lastOwnedId;

        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : starting SyncDbBackupWithMicroserviceService");

        // Preferences are loaded before anything can call fetchBackupStatus, which writes to them.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Cleared so that a status request before this run's first status gets no answer, not the
        // previous run's result.
        lastStatusIntent = null;

        // We register to know if the backup process has been activated or deactivated,
        // and to answer requests for the backup process status
        if(!receiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(backupActiveReceiver, new IntentFilter(
                    "BACKUP_IS_ACTIVE_STATUS"));

            LocalBroadcastManager.getInstance(this).registerReceiver(statusRequestReceiver, new IntentFilter(
                    "GET_BACKUP_STATUS"));

            receiverRegistered = true;
        }

        try {
            // gson and dataSource are created fresh for each intent.
            gson = new Gson();

            dataSource = new MainDbDataSource(getApplicationContext());
            user = dataSource.getSignedInUser();

            if(!ConstantsAndUtils.SPOOF_USER_MODE) {
                // Waits while results deleted offline are still listed on the user, checking every
                // 500 ms.
                while (!"".equals((user.getDeletedResultsWhileOffline()))) {
                    Thread.sleep(500);
                    user = dataSource.getSignedInUser();
                }

                uuid = user.getUuid();
                // An empty stored uuid triggers one request for it. The user is reloaded so that
                // the row updated by fetchUuid is used later.
                if("".equals(uuid)) {
                    uuid = fetchUuid();
                    user = dataSource.getSignedInUser();
                }

                // Reset before the first step that can set it, so history updates reflect only
                // this run.
                dbUpdated = false;
                SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Set updatedDB to " + dbUpdated);

                if("".equals(uuid)) {
                    syncing = false;
                    broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                            ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
                    SmartLog.d(logTag , "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 4 (false, sync_error");
                } else {
                    SmartLog.d(logTag , "TEST_DB_BACKUP_ON_MICROSERVICE : Retrieved user UUID = " + uuid);
                    fetchBackupStatus();

                    // Without active backup, local records are still uploaded unless upload is
                    // disabled. Afterwards a warning is sent when online and an offline error when
                    // not, and this status follows whatever uploadResults sent.
                    if(!backupEnabled) {
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Backup is not enabled, so skipping download and starting upload...");

                        uploadResults(uuid);

                        // NetworkCommunicationUtils.isOnline is read as it stands; this method
                        // does not refresh it.
                        if(NetworkCommunicationUtils.isOnline) {
                            broadcastSyncStatus(getApplicationContext().getString(R.string.db_backup_not_available_for_user),
                                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_WARNING);
                        } else {
                            broadcastSyncStatus(getApplicationContext().getString(R.string.cannot_sync_db_because_offline),
                                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);

                        }
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 3 (false, db_backup_not_available_for_user");
                    } else {
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Starting download process...");

                        // We broadcast that syncing has started, if it hasn't been yet
                        if (!syncing) {
                            syncing = true;
                            broadcastSyncStatus("", ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_OK);
                            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 6 (true, no error)");
                        }

                        // The last owned id stored locally marks where the previous download
                        // ended, and the service returns records after it.
                        lastOwnedId = dataSource.getLastOwnedIdOfRecordBackedUpOnTheMicroservice();
                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: lastOwnedId = " + lastOwnedId);

                        startDownload(uuid, lastOwnedId);

                        SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: syncing is " + syncing);
                    }
                }
            } else {
                // Spoof mode uses a fixed uuid from ConstantsAndUtils and needs it to be
                // non-empty. Without one, the run only logs and sends no status.
                if(!"".equals(ConstantsAndUtils.SPOOFED_UUID)) {
                    SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: Spoofing user " + ConstantsAndUtils.SPOOFED_UUID);
                    lastOwnedId = dataSource.getLastOwnedIdOfRecordBackedUpOnTheMicroservice();
                    // Skips fetchBackupStatus. downloadResults keeps paging in spoof mode
                    // regardless of backupEnabled.
                    startDownload(ConstantsAndUtils.SPOOFED_UUID, lastOwnedId);
                } else {
                    SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE: Spoofing mode is set, but no uuid provided in ConstantsAndUtils.SPOOFED_UUID");
                }
            }
        }  catch (Exception e) {
            // Anything thrown outside the helpers' own catches, such as a database failure or an
            // interrupted wait, ends the run with an error status.
            e.printStackTrace();

            syncing = false;
            broadcastSyncStatus(getApplicationContext().getString(R.string.sync_error),
                    ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR);
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Broadcasting syncing 7 (false, sync_error)");
        }
   }
}
