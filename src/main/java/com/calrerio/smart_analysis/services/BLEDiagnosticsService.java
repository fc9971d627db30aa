/*
 * Runs the device start-up diagnostics as a chain of commands sent through
 * NetworkCommunicationUtils. messageReceiver starts each next step when the reply to the previous
 * one arrives: firmware info, reading every board parameter, optional writes of reading mode and
 * correction factor, LEDs off, thermostat setup, a dark spectrum, LEDs on, a timed warm-up and a
 * final reference spectrum. onHandleIntent registers the receivers, sends the first command and
 * then spins on stopRequested on its worker thread, while receivers, the Handler runnable and
 * timer callbacks run on the main thread and share the instance fields. Progress goes out as the
 * static diagnosticStatus code through a local broadcast. The reference spectrum's reply stores
 * the results in the local database and sets stopRequested, which lets the service end. During
 * warm-up it can also capture one spectrum per single LED and queue them for the diagnostics
 * server.
 */
package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.TreeMap;

public class BLEDiagnosticsService extends IntentService {

    private final String logTag = "BLEDiagnosticsService";

    /**
     * Passed as the requestor of every command this service sends; each messageReceiver branch
     * compares it with the reply's requestor extra, so replies to other components' commands fall
     * through to the unhandled-type log.
     */
    public static String classId = "BLEDiagnosticsService";

    private SharedPreferences preferences;
    // Read by the busy-wait loop in onHandleIntent and set from the receivers
    private volatile boolean stopRequested = false;

    /**
     * Built in the field initializer, which runs when the system constructs the service on the
     * main thread, so the no-argument Handler binds to the main looper and the delayed thermostat
     * runnable runs there, not on the onHandleIntent worker.
     */
    final Handler handler = new Handler();
    /**
     * Only one warm-up countdown exists at a time: startWarmUpTimer cancels any previous one
     * before replacing it, and the skip and disconnect receivers act on whichever is current.
     */
    private CountDownTimer warmUpTimer;

    /**
     * Static progress code sent with every status broadcast: 0 info requested, 1 turning LEDs off,
     * 2 LEDs off, 5 thermostat set, 7 dark read, 8 warm-up running, 9 reference requested, 10
     * reference OK, -4 reference below threshold, -2 retries exhausted, -3 socket error, and any
     * non-200 code from the parameter check; onDestroy puts it back to -1.
     */
    public static int diagnosticStatus = -1;
    /**
     * True while the single-LED capture runs; it makes led_management_on replies request a
     * spectrum instead of starting warm-up, and spectrum replies go to the fingerprint branch
     * instead of the dark and reference handling.
     */
    private boolean singleLedFingerprintInProgress = false;
    /**
     * Set by the default case of turnOnSingleLed, when every LED is back at its stored value; it
     * marks the last led_management_on replies of the capture so they end it instead of requesting
     * another spectrum.
     */
    boolean allSingleLedsOn = false;
    /**
     * Current LED in the single-LED capture: starts at 1, goes up after each stored spectrum and
     * becomes 0 after the reading taken with 11, and turnOnSingleLed treats 0 as all LEDs on.
     */
    private int ledIndex = 0;
    /**
     * Holds SpectrumReading objects from the single-LED capture; recreated empty at the start of
     * onHandleIntent and read by sendLedsFingerprintToServer.
     */
    private ArrayList spectrumReadings = new ArrayList<SpectrumReading>();

    /**
     * Comma-joined wavelengths from the first interpolated spectrum; an empty string means no
     * spectrum has been interpolated yet in this instance.
     */
    private String lambdaValues = "";

    /**
     * Milliseconds left in the warm-up, broadcast on every tick and forced to 0 when the reference
     * spectrum arrives so listeners see the countdown end.
     */
    private long warmUpRemainingMillis = -1;

    /**
     * Number of read_parameters replies received; the parameter check runs only when it equals
     * BLEMessageDispatcherService.parametersNumber, so it must be 0 before a new read cycle
     * counts.
     */
    private int paramsReadCount = 0;
    private int paramsWrittenCount = 0;
    /**
     * How many write_parameters replies finish the current write: 2 for reading mode plus
     * correction factor, 1 for the single PWM write in checkIfNeedsToUpdateLedsPWMs.
     */
    private int paramsWriteExpected = 2;
    /**
     * Maps integer parameter id to the string value read from the board; as a TreeMap it iterates
     * in ascending id order, and a repeated id keeps only its last value.
     */
    private NavigableMap boardParameters = new TreeMap();
    /**
     * One counter for all commands: any successful reply resets it to 0, and each error reply that
     * triggers a resend adds 1 until maxRetrialsDuringDiagnostic is reached.
     */
    private int retryCount = 0;

    /**
     * The three firmware versions come from the "info" reply extras and are stored with the
     * diagnostics when the reference spectrum arrives.
     */
    private String hostFirmwareVersion = "";
    private String wifiFirmwareVersion = "";
    private String bleFirmwareVersion = "";

    private MainDbDataSource database;

    /**
     * Set only when the single-LED capture starts; it is part of currentSessionId and is passed as
     * the session start to the fingerprint session JSON.
     */
    private long sessionStartMillis;
    private User signedInUser;
    private String userUuid;
    private String productSerial;

    private boolean ledsTurnedOff = false;
    /**
     * False until the dark spectrum is stored; after that, the next spectrum reply outside the
     * single-LED capture is handled as the reference read at the end of warm-up.
     */
    private boolean refSpectrumRequested = false;

    /**
     * Guards against registering or unregistering the six local receivers twice; set in
     * onHandleIntent and cleared in onDestroy.
     */
    private boolean receiversRegistered = false;

    /**
     * When true, the next spectrum reply is taken as an LED status check: the flag is cleared and
     * the LEDs are turned off for the dark.
     */
    private boolean checkingLedsStatus = false;
    /**
     * When true, startWarmUpTimer shortens the warm-up by ledsOnSeconds; otherwise the full
     * duration is used.
     */
    private boolean ledsFoundAlreadyOn = false;
    private int ledsOnSeconds = -1;

    private int lastLedsOnValue = -1;

    /**
     * True between starting the single LED PWM write and the first led_management_on reply that
     * follows it; while set, write replies turn LEDs on instead of off, and that LED reply only
     * clears the flag instead of starting warm-up.
     */
    private boolean newPwmWriteInProgress = false;

    /**
     * The string given to IntentService names its worker thread; onHandleIntent runs on that
     * thread, one start intent at a time.
     */
    public BLEDiagnosticsService() {
        super("BLEDiagnosticsService");
    }

    /**
     * Reads the static diagnosticStatus at call time, so callers set the code first and then call
     * this; the broadcast goes only through LocalBroadcastManager, inside this app process.
     */
    private void sendDiagnosticStatus() {
        Intent intent = new Intent("STATUS_UPDATE_INTENT_FILTER");
        intent.putExtra("status", diagnosticStatus);
        LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).sendBroadcast(intent);
    }

    /**
     * For one exact product serial, makes sure LED 7's stored PWM is 65000; for any other serial,
     * or when the value already matches, it only logs the stored values. When a write is needed it
     * stores the value, resets the shared LED values and sends a write for parameter 6.
     * messageReceiver then re-enables the LEDs when that single write is acknowledged.
     */
    private void checkIfNeedsToUpdateLedsPWMs() {
        // Missing keys read as 0, and the values become strings so they can be logged and compared
        // as text below.
        String led1Current = "" + preferences.getInt("led1", 0);
        String led2Current = "" + preferences.getInt("led2", 0);
        String led3Current = "" + preferences.getInt("led3", 0);
        String led4Current = "" + preferences.getInt("led4", 0);
        String led5Current = "" + preferences.getInt("led5", 0);
        String led6Current = "" + preferences.getInt("led6", 0);
        String led7Current = "" + preferences.getInt("led7", 0);
        String led8Current = "" + preferences.getInt("led8", 0);
        String led9Current = "" + preferences.getInt("led9", 0);
        String led10Current = "" + preferences.getInt("led10", 0);
        String led11Current = "" + preferences.getInt("led11", 0);
        String led12Current = "" + preferences.getInt("led12", 0);

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - +++++++++++++ In startDiagnostics, in checkIfNeedsToUpdateLedsPWMs - productSN = " + productSerial +
                "\n     LED 1: " + led1Current +
                "\n     LED 2: " + led2Current +
                "\n     LED 3: " + led3Current +
                "\n     LED 4: " + led4Current +
                "\n     LED 5: " + led5Current +
                "\n     LED 6: " + led6Current +
                "\n     LED 7: " + led7Current +
                "\n     LED 8: " + led8Current +
                "\n     LED 9: " + led9Current +
                "\n     LED 10: " + led10Current +
                "\n     LED 11: " + led11Current +
                "\n     LED 12: " + led12Current);

        // Exact, case-sensitive match on the serial read from preferences in startWarmUpTimer; an
        // empty serial never matches.
        if ("C1646C-179".equals(productSerial)) {
            // Compares text, so the stored int 65000 gives "65000" and matches; any other stored
            // value, including a missing key read as 0, triggers the write.
            if (!(65000 + "").equals(led7Current)) {
                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - +++++++++++++ In startDiagnostics, needs to update LED");

                newPwmWriteInProgress = true;

                // Expecting one reply makes the write_parameters branch act on the first
                // acknowledgement, and newPwmWriteInProgress routes it to turning LEDs on.
                paramsWrittenCount = 0;
                paramsWriteExpected = 1;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("led7", 65000);
                // commit writes synchronously, so the new value is saved before resetLedValues and
                // the write command run.
                editor.commit();

                ConstantsAndUtils.resetLedValues(getApplicationContext());

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - +++++++++++++ In startDiagnostics, writing param with new pwm = " + 65000);

                HashMap<String, String> params = new HashMap<>();
                params.put("parameter_id", "6");
                NetworkCommunicationUtils.sendCommand(getApplicationContext(), "write_parameters", params, null, classId);
            }
        }
    }

    /**
     * Starts the dark phase: it resets the shared LED values, publishes status 1 and sends
     * led_management_off for every LED index from 0 to LEDS_NUMBER - 1. The off replies then lead
     * to thermostat setup and the dark spectrum.
     */
    private void turnLedsOffForDark(Context context) {

        ConstantsAndUtils.resetLedValues(context);

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: LEDs status checked, now getting the DARK. Turning leds off...");
        ledsTurnedOff = true;
        // Clearing the retry counter gives the off commands the full number of retries.
        retryCount = 0;

        diagnosticStatus = 1;
        sendDiagnosticStatus();

        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(context, "led_management_off", params, null, classId);
        }
    }

    /**
     * Capture starts at 1 because turnOnSingleLed treats 0 (and any other unlisted value) as all
     * LEDs on.
     */
    private void startSingleLedFingerprint() {
        singleLedFingerprintInProgress = true;
        ledIndex = 1;
        turnOnSingleLed(ledIndex);
    }

    /**
     * Turns a comma-separated raw spectrum into comma-separated interpolated intensities.
     * getInterpolatedValues returns wavelengths at index 0 and intensities at index 1. Example:
     * intensities [1.0, 2.5] give "1.0,2.5," and the trailing comma is cut, returning "1.0,2.5". A
     * token that is not a float throws NumberFormatException here, uncaught, and with no
     * intensities the trim to length - 1 throws.
     */
    private String interpolateSpectrum(String rawSpectrum) {

        String[] rawSpArray = rawSpectrum.split(",");

        ArrayList<Float> rawSpList = new ArrayList<>();
        for (int z = 0; z < rawSpArray.length; z++) {
            rawSpList.add(Float.parseFloat(rawSpArray[z]));
        }

        // Wavelengths for the interpolation come from getLambdas for this service's context.
        ArrayList<Float>[] interpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(this), rawSpList);
        ArrayList<Float> intensities = interpolatedValues[1];
        ArrayList<Float> arrayOfLambdas = interpolatedValues[0];

        String intensOutput = "";

        for (Float item : intensities) {
            intensOutput += item + ",";
        }

        intensOutput = intensOutput.substring(0, intensOutput.length() - 1);

        String intensOutputWithLambdas = "";

        for (Float item : arrayOfLambdas) {
            intensOutputWithLambdas += item + ",";
        }

        intensOutputWithLambdas = intensOutputWithLambdas.substring(0, intensOutputWithLambdas.length() - 1);

        // Get lambdas from first reading
        if ("".equals(lambdaValues)) {
            lambdaValues = intensOutputWithLambdas;
        }

        return intensOutput;
    }

    /**
     * Only sets stopRequested, which ends the spin in onHandleIntent; commands already sent and
     * the warm-up timer are left as they are until onDestroy.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Received a request to stop the diagnostics");
            stopRequested = true;
        }
    };

    /**
     * Skipping warm-up goes through onFinish, so a skipped warm-up leads to the same warmUpEnded
     * step as a finished one.
     */
    private BroadcastReceiver skipWarmUpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Received a request to stop the warm-up");

            // Cancelling and then calling onFinish directly requests the ref spectrum at once.
            // Before startWarmUpTimer has run warmUpTimer is null, and nothing is done.
            if (warmUpTimer != null) {
                warmUpTimer.cancel();
                warmUpTimer.onFinish();
            }
        }
    };

    /**
     * Filters on the BLE_INTENT_FILTER_ACTION extra; only a disconnection stops the countdown, and
     * since onFinish is not called no reference spectrum is requested until warm-up is skipped,
     * restarted or the service is stopped.
     */
    private BroadcastReceiver bleDisconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentFilterAction = intent.getStringExtra("BLE_INTENT_FILTER_ACTION");
            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(intentFilterAction)) {
                if (warmUpTimer != null) {
                    SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Stopping the warm-up because a disconnection occurred");
                    warmUpTimer.cancel();
                }
            }
        }
    };

    /**
     * Resumes the sequence at the dark phase, skipping the firmware info and parameter reads.
     */
    private BroadcastReceiver otaErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            resetAndTurnLedsOff(context);
        }
    };

    /**
     * Clears the read counter so a later parameter read cycle counts from zero, then starts the
     * dark phase.
     */
    private void resetAndTurnLedsOff(Context context) {
        paramsReadCount = 0;
        turnLedsOffForDark(context);
    }

    /**
     * Packs the single-LED captures into one session plus one list of references, each stored as a
     * report in the local database. Readings whose type is not SINGLE_LED_FINGERPRINT_SPECTRUM are
     * skipped. The session gets the lowest and highest interpolated intensity across all kept
     * readings. The flag and preference reset at the end run even when sending to the server is
     * disabled.
     */
    private void sendLedsFingerprintToServer() {

        // Re-read here so the tags and JSON use the serial currently stored, not the field value
        // set earlier.
        productSerial = preferences.getString(getString(R.string.product_sn_shared_pref), "");

        String tags = preferences.getString(getString(R.string.tags_shared_pref), "");
        String tagForLedsFingerprint = "C2T,missing_from_previous_acquisition";

        if (!"".equals(tags)) {
            tags += ",";
        }

        // Example: stored tags "x" become "x,C2T,missing_from_previous_acquisition"; empty stored
        // tags become just the fixed pair with no leading comma.
        tags += tagForLedsFingerprint;

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: productSN = " + productSerial);
        // A serial without the "-280-" segment, including an empty one, adds one more tag.
        if (!productSerial.contains("-280-")) {
            tags += ",re_taken_for_non_280";
            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: adding re_taken_for_non_280 tag");
        }

        JsonParser jsonParser = new JsonParser();
        String user_type = preferences.getString(getString(R.string.user_type_shared_pref), ConstantsAndUtils.DEFAULT_USER_TYPE);

        ArrayList<JsonObject> refs = new ArrayList<>();
        float minIntens = Float.MAX_VALUE;
        float maxIntens = Float.MIN_VALUE;

        for (Object item : spectrumReadings) {
            SpectrumReading spectrumReading = (SpectrumReading) item;
            if (ConstantsAndUtils.SINGLE_LED_FINGERPRINT_SPECTRUM.equals(spectrumReading.fingerprintType)) {
                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: processing spectrum - t1 = " + spectrumReading.temperature1 + " ; t2 = " + spectrumReading.temperature2);
                // A temperature equal to the app's "not available" text is stored as "n.a." in the
                // reading before it goes into the JSON.
                if (getString(R.string.temperature_not_available).equals(spectrumReading.temperature1)) {
                    spectrumReading.temperature1 = "n.a.";
                }
                if (getString(R.string.temperature_not_available).equals(spectrumReading.temperature2)) {
                    spectrumReading.temperature2 = "n.a.";
                }
                // Each reference carries the session tags plus ",single_led_spectrum" and uses the
                // reading's LED number as its sequence.
                String refJson = ConstantsAndUtils.createDiagnosticsRefJsonForSession(productSerial, "", spectrumReading.values, spectrumReading.rawValues, lambdaValues, spectrumReading.temperature1, spectrumReading.temperature2, spectrumReading.battery, spectrumReading.timestamp, userUuid, "leds_fingerprint", tags + ",single_led_spectrum", spectrumReading.sequenceNumber + "");
                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: Single LED spectrum (sequence n. " + spectrumReading.sequenceNumber + ", leds n. = " + ledIndex + ") : " + refJson);
                String[] intensitiesArray = spectrumReading.values.split(",");
                // Tokens that fail to parse are logged and left out of the min and max; the other
                // tokens still count.
                for (String intensityStr : intensitiesArray) {
                    try {
                        float intensity = Float.parseFloat(intensityStr);
                        if (Float.compare(minIntens, intensity) > 0) {
                            minIntens = intensity;
                        }
                        if (Float.compare(maxIntens, intensity) < 0) {
                            maxIntens = intensity;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JsonObject refJsonObj = jsonParser.parse(refJson).getAsJsonObject();
                // Each reference object gets a times_used count of 1 before it is added to the
                // list.
                refJsonObj.addProperty("times_used", 1);
                refs.add(refJsonObj);
            }
        }

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: sessionTag = " + tags);
        String sessionJson = ConstantsAndUtils.createDiagnosticsSessionJsonV2(productSerial, user_type, userUuid, sessionStartMillis, -1L, "", 0, "", "", Float.MAX_VALUE, Float.MIN_VALUE, minIntens, maxIntens, -1.0F, -1, "", -1.0F, -1.0F, "", "", "", "", 0, new JsonArray(), "leds_fingerprint", tags, 0);

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: TEST_NEW_SESSION_DATA: Session JSON = " + sessionJson);

        JsonArray refArray = new JsonArray();
        Iterator it = refs.iterator();
        while (it.hasNext()) {
            JsonObject ref = (JsonObject) it.next();
            refArray.add(ref);
            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: TEST_NEW_SESSION_DATA: REF JSON = " + ref.toString());
        }

        JsonElement sessionJsonElem = jsonParser.parse(sessionJson);

        // The session goes out wrapped as {"session": ...} and the references as {"refs": [...]},
        // as two separate database reports.
        JsonObject sessionObj = new JsonObject();
        sessionObj.add("session", sessionJsonElem);

        JsonObject sessionRefs = new JsonObject();
        sessionRefs.add("refs", refArray);

        // Nothing is stored or uploaded unless the server v2 flag is on and the cloud is not
        // detached; the flag and preference updates below happen either way.
        if (ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD) {

            Gson gson = new Gson();
            String json = gson.toJson(sessionObj);

            // Store the JSON in the local db in order to be sent to the diagnostics server
            database.storeNotUploadedDiagnosticsOrErrorReportInDatabase(json, ConstantsAndUtils.DIAGNOSTICS_REPORT);

            json = gson.toJson(sessionRefs);

            // Store the JSON in the local db in order to be sent to the diagnostics server
            database.storeNotUploadedDiagnosticsOrErrorReportInDatabase(json, ConstantsAndUtils.DIAGNOSTICS_REPORT);

            // The upload service is started only when the pending list is non-null and the service
            // is not already running.
            if (database.getListOfNotUploadedReports() != null) {
                if (!ConstantsAndUtils.isServiceRunning(BLEDiagnosticsService.this, UploadDiagnosticsAndErrorReportsToBackendService.class)) {
                    try {
                        Intent uploadIntent = new Intent(BLEDiagnosticsService.this, UploadDiagnosticsAndErrorReportsToBackendService.class);
                        // startService throws IllegalStateException when the platform does not
                        // allow the app to start a background service; it is caught and logged,
                        // and the stored reports stay in the database.
                        startService(uploadIntent);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
            }
        }

        // Clearing the static flag and stamping the third preference with the current time mark
        // the capture as done; with flag 3 different from flag 2, the next startWarmUpTimer does
        // not turn the capture back on.
        ConstantsAndUtils.GET_SINGLE_LEDS_FINGERPRINT = false;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(getString(R.string.perform_leds_fingerprint_test_shared_pref_3), System.currentTimeMillis());

        editor.apply();

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: set perform_leds_fingerprint_test_shared_pref_3 because the test is over");
    }

    /**
     * Restarts from the firmware info request and so runs the whole sequence again, not only the
     * countdown.
     */
    private BroadcastReceiver restartWarmUpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Received a request to restart the warm-up");
            requestFirmwareInfo();
        }
    };

    // Our handler for received Intents.
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if ((messageType.equalsIgnoreCase("read_parameters")) &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId))) {

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: param read");

                // The count goes up before the value is stored; a repeated reply for the same id
                // still counts, while the map keeps one value per id.
                paramsReadCount++;

                String parameterValue = intent.getStringExtra("parameter_value");
                int parameterId = intent.getIntExtra("parameter_id", -1);

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - -------- parameterId is " + parameterId + " ; parameterValue is " + parameterValue);

                boardParameters.put(parameterId, parameterValue);

                // Acts only when the count exactly equals the number of parameters requested in
                // the info branch.
                if (paramsReadCount == BLEMessageDispatcherService.parametersNumber) {

                    // 200 means the parameters were accepted; any other return code becomes the
                    // status and the sequence stops here.
                    int returnCode = ConstantsAndUtils.manageParametersReadFromTheBoard(context, boardParameters);

                    if (returnCode == 200) {

                        // With OVERWRITE_CORRECTION_FACTOR set, the defaults are always saved and
                        // written to the board before the LEDs are turned off.
                        if (ConstantsAndUtils.OVERWRITE_CORRECTION_FACTOR) {

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Writing the default reading mode (" + ConstantsAndUtils.DEFAULT_READING_MODE +
                                    ") and the default correction constant (" + ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR + ")");

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(getString(R.string.reading_mode_shared_pref),
                                    ConstantsAndUtils.DEFAULT_READING_MODE);
                            editor.putString(getString(R.string.correction_constant_shared_pref),
                                    ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR);

                            editor.apply();

                            // Specific-LED mode turns on exactly when the default reading mode is
                            // non-empty.
                            ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON = !"".equals(ConstantsAndUtils.DEFAULT_READING_MODE);
                            ConstantsAndUtils.CORRECTION_FACTOR = ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR;

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Now TURN_ONLY_SPECIFICS_LEDS_ON is " + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);
                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Now CORRECTION_FACTOR is " + ConstantsAndUtils.CORRECTION_FACTOR);

                            // The two writes are sent from the AsyncTask's background thread;
                            // their replies come back through this receiver, and the second one
                            // turns the LEDs off.
                            WriteParamsOnTheBoardMessageTask task = new WriteParamsOnTheBoardMessageTask(context);
                            task.execute();
                        } else {
                            // Without the overwrite flag, defaults are written only when the board
                            // gave no correction factor and the force flag is set.
                            if (("").equals(ConstantsAndUtils.CORRECTION_FACTOR) && ConstantsAndUtils.FORCE_WRITING_CORRECTION_FACTOR_IF_NOT_EXISTS_ON_BOARD) {

                                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Writing the default reading mode (" + ConstantsAndUtils.DEFAULT_READING_MODE +
                                        ") and the default correction constant (" + ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR + ")");

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(getString(R.string.reading_mode_shared_pref),
                                        ConstantsAndUtils.DEFAULT_READING_MODE);
                                editor.putString(getString(R.string.correction_constant_shared_pref),
                                        ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR);

                                editor.apply();

                                ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON = !"".equals(ConstantsAndUtils.DEFAULT_READING_MODE);
                                ConstantsAndUtils.CORRECTION_FACTOR = ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR;

                                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);

                                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Now TURN_ONLY_SPECIFICS_LEDS_ON is " + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);
                                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Now CORRECTION_FACTOR is " + ConstantsAndUtils.CORRECTION_FACTOR);

                                WriteParamsOnTheBoardMessageTask task = new WriteParamsOnTheBoardMessageTask(context);
                                task.execute();
                            } else {
                                // With TEST_OTA_SERVER set, the LEDs are not turned off here; the
                                // chain goes on only when otaErrorReceiver or a restart broadcast
                                // resumes it.
                                if (!ConstantsAndUtils.TEST_OTA_SERVER) {

                                    resetAndTurnLedsOff(context);
                                }
                            }
                        }
                    } else {

                        diagnosticStatus = returnCode;
                        sendDiagnosticStatus();
                    }
                }
            } else if ((messageType.equalsIgnoreCase("led_management_off")) &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId))) {

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: LEDs turned off");

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Leds turned off. Getting the dark...");

                // Each led_management_off reply resets retries, publishes status 2 and schedules
                // the thermostat command after the wait.
                retryCount = 0;

                diagnosticStatus = 2;
                sendDiagnosticStatus();

                // Thermostat settings come from preferences, with ConstantsAndUtils defaults; the
                // toggle is sent as "1" or "0" and the numbers as decimal strings.
                Runnable r = new Runnable() {
                    public void run() {

                        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: Activating thermostatation");

                        boolean checked = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation);
                        int temperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature);
                        int threshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold);

                        HashMap<String, String> params = new HashMap<>();
                        params.put("enable", (checked ? "1" : "0"));
                        params.put("target", temperature + "");
                        params.put("threshold", threshold + "");
                        NetworkCommunicationUtils.sendCommand(context, "thermo_control", params, null, classId);
                    }
                };

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - TESTING LED MANAGEMENT: waiting " + ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM + " ms before requesting the DARK spectrum...");

                // The runnable runs on the main looper after
                // WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM ms; onDestroy
                // removes it if it is still pending.
                handler.postDelayed(r, ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);

            } else if ((messageType.equalsIgnoreCase("led_management_on")) &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId))) {

                // Three cases: the acknowledgement of the PWM rewrite only clears its flag;
                // outside the capture the warm-up starts; inside the capture a spectrum is
                // requested or, once all LEDs are back on, the capture ends.
                if (!newPwmWriteInProgress) {
                    SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: LEDs turned on. Starting warm-up");

                    SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Sources turned on. Starting the warm-up...");

                    retryCount = 0;

                    if (!singleLedFingerprintInProgress) {
                        diagnosticStatus = 8;
                        sendDiagnosticStatus();

                        // Status 8 is published before the countdown starts, so listeners see
                        // warm-up begin before the first tick.
                        startWarmUpTimer();
                    } else {
                        //If single leds fingerprint acquisition is in progress
                        if (!allSingleLedsOn) {
                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: single LED turned on. Getting its spectrum");

                            NetworkCommunicationUtils.sendCommand(context, "spectrum", null, null, classId);
                        } else {
                            //All leds on after the single fingerprint acquisition
                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: all LEDs turned on after acquiring all single LEDs fingerprint");

                            // Clearing this flag sends the next spectrum reply back to the dark
                            // and reference handling.
                            singleLedFingerprintInProgress = false;
                        }
                    }
                } else {
                    SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - +++++++++++++ In startDiagnostics, LED turned on with new PWM");
                    newPwmWriteInProgress = false;
                }

            } else if (messageType.equalsIgnoreCase("spectrum") &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId))) {

                retryCount = 0;

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: checkingLedsStatus = " + checkingLedsStatus);

                if (!singleLedFingerprintInProgress) {

                    // A status-check spectrum is not stored; it only leads to turning the LEDs off
                    // for the dark.
                    if (checkingLedsStatus) {
                        checkingLedsStatus = false;
                        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: Received a spectrum to check LEDs status: " + intent.getStringExtra("READ_VALUES"));

                        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn has been set to " + ledsFoundAlreadyOn);

                        turnLedsOffForDark(context);
                    } else {

                        if (!refSpectrumRequested) {

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: received DARK");
                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: received DARK spectrum: " + intent.getStringExtra("READ_VALUES"));

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Received dark values");

                            diagnosticStatus = 7;
                            sendDiagnosticStatus();

                            // The dark is kept in a static field and is later saved with the
                            // diagnostics when the reference arrives.
                            ConstantsAndUtils.darkValues = intent.getStringExtra("READ_VALUES");

                            // Remember whether the cuvette was present when the dark was read
                            ConstantsAndUtils.CUVETTE_WAS_PRESENT_WHEN_DARK_READ = ConstantsAndUtils.CUVETTE_IS_PRESENT;
                            SmartLog.d(logTag, "*-*-*-*-*-*-* Set CUVETTE_WAS_PRESENT_WHEN_DARK_READ to " + ConstantsAndUtils.CUVETTE_WAS_PRESENT_WHEN_DARK_READ);
                            // Must be set before the LEDs come back on, so the spectrum requested
                            // after warm-up is handled as the reference and not as a second dark.
                            refSpectrumRequested = true;

                            // Turn the LEDs on again to start the warm-up
                            for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("parameter_id", "" + i);
                                NetworkCommunicationUtils.sendCommand(context, "led_management_on", params, null, classId);
                            }
                        } else {
                            // The dark was already read, so this is the REF spectrum after the warm-up
                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: received REF");
                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: received REF spectrum: " + intent.getStringExtra("READ_VALUES"));

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: Warm-up ended. Checking if the leds reached the right intensity...");

                            String refSpectrumString = intent.getStringExtra("READ_VALUES");
                            String[] refValuesArray = refSpectrumString.split(",");

                            // A two-token reply such as "12,5" is also stored as "12.5"; any other
                            // reply is stored unchanged.
                            if (refValuesArray.length == 2) {
                                ConstantsAndUtils.initialDiagnosticRefValues = refValuesArray[0] + "." + refValuesArray[1];
                            } else {
                                ConstantsAndUtils.initialDiagnosticRefValues = refSpectrumString;
                            }

                            // The average is over the split tokens, so "12,5" averages 12 and 5 to
                            // 8.5; a non-numeric token throws NumberFormatException here,
                            // uncaught.
                            float valuesSum = 0;
                            int valuesNumber = refValuesArray.length;

                            for (int i = 0; i < refValuesArray.length; i++) {
                                valuesSum += Float.parseFloat(refValuesArray[i]);
                            }

                            float valuesAverage = valuesSum / valuesNumber;
                            boolean spectrumOk = true;
                            // An average below monitorSourcesDuringWarmupAverageThreshold gives
                            // status -4 at the end of this branch; the diagnostics are stored
                            // either way.
                            if (valuesAverage < ConstantsAndUtils.monitorSourcesDuringWarmupAverageThreshold) {
                                spectrumOk = false;
                            }

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: The average spectrum value is " + valuesAverage + " " + (spectrumOk ? " SPECTRUM IS OK" : "SPECTRUM IS NOT OK"));

                            ConstantsAndUtils.initialCheckingNotYetPerformed = true;

                            ConstantsAndUtils.diagnosticsOnGoing = false;

                            warmUpRemainingMillis = 0;
                            Intent timerIntent = new Intent("WARMUP_TIMER_UPDATE_INTENT_FILTER");
                            timerIntent.putExtra("WARMUP_TIMER_UPDATE_VALUE", warmUpRemainingMillis);
                            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).sendBroadcast(timerIntent);

                            // This ends the spin in onHandleIntent. This receiver and onDestroy
                            // both run on the main thread, so the rest of this branch, including
                            // the database write and the final status broadcast, finishes before
                            // onDestroy unregisters receivers and resets the status to -1.
                            stopRequested = true;

                            String senddarkValues = ConstantsAndUtils.darkValues;

                            // Read constants from shared preferences
                            double a1 = Double.parseDouble(preferences.getString(context.getString(R.string.a1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[0]));
                            double b1 = Double.parseDouble(preferences.getString(context.getString(R.string.b1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));
                            double b2 = Double.parseDouble(preferences.getString(context.getString(R.string.b2_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));
                            double b3 = Double.parseDouble(preferences.getString(context.getString(R.string.b3_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));
                            double b4 = Double.parseDouble(preferences.getString(context.getString(R.string.b4_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));
                            double b5 = Double.parseDouble(preferences.getString(context.getString(R.string.b5_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));

                            String sendlambdasCoefficients = a1 + "," + b1 + "," + b2 + "," + b3 + "," + b4 + "," + b5;

                            // The thermostat toggle is stored as 1 or 0; the temperature and
                            // threshold are passed as strings.
                            int thermostatationStatus = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation) ? 1 : 0;
                            int thermostatationTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature);
                            int thermostatationThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold);

                            // Missing PWM keys count as 0; the twelve values are joined in LED
                            // order, so with all keys missing the result is twelve zeros separated
                            // by commas.
                            String pwmLed1 = preferences.getInt("led1", 0) + "";
                            String pwmLed2 = preferences.getInt("led2", 0) + "";
                            String pwmLed3 = preferences.getInt("led3", 0) + "";
                            String pwmLed4 = preferences.getInt("led4", 0) + "";
                            String pwmLed5 = preferences.getInt("led5", 0) + "";
                            String pwmLed6 = preferences.getInt("led6", 0) + "";
                            String pwmLed7 = preferences.getInt("led7", 0) + "";
                            String pwmLed8 = preferences.getInt("led8", 0) + "";
                            String pwmLed9 = preferences.getInt("led9", 0) + "";
                            String pwmLed10 = preferences.getInt("led10", 0) + "";
                            String pwmLed11 = preferences.getInt("led11", 0) + "";
                            String pwmLed12 = preferences.getInt("led12", 0) + "";

                            String ledsPWMs = pwmLed1 + "," + pwmLed2 + "," + pwmLed3 + "," + pwmLed4 + "," + pwmLed5 + "," + pwmLed6 + "," + pwmLed7 + "," + pwmLed8 + "," + pwmLed9 + "," + pwmLed10 + "," + pwmLed11 + "," + pwmLed12;

                            ArrayList wavelengths = ConstantsAndUtils.getLambdas(context);
                            String sendlambdaValues = "";
                            // Joins the wavelengths without a trailing comma; [400.0, 401.5] gives
                            // "400.0,401.5".
                            for (int i = 0; i < wavelengths.size(); i++) {
                                sendlambdaValues += wavelengths.get(i);
                                if (i < wavelengths.size() - 1) {
                                    sendlambdaValues += ",";
                                }
                            }

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - lambdas = " + sendlambdaValues);

                            String hamamatsuModel = preferences.getString(context.getResources().getString(R.string.hamamtsu_shared_pref), ConstantsAndUtils.HAMAMATSU_IN_USE);
                            // The defaults here are exposure 250, filter 1 and 25 scans; a stored
                            // gain of true becomes 0 and false becomes 1.
                            float expoSetting = preferences.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250);
                            int filterSetting = preferences.getInt(context.getResources().getString(R.string.filter_shared_pref), 1);
                            int scans = preferences.getInt(context.getResources().getString(R.string.average_shared_pref), 25);
                            int gain = preferences.getBoolean(context.getResources().getString(R.string.gain_shared_pref), true) ? 0 : 1;

                            // Only the BLE version is changed from null to an empty string before
                            // storing; a missing extra in the info reply leaves the other two as
                            // null.
                            if (bleFirmwareVersion == null) {
                                bleFirmwareVersion = "";
                            }

                            String productSerialNumber = preferences.getString(context.getResources().getString(R.string.product_sn_shared_pref), "");
                            String sensorSerialNumber = preferences.getString(context.getResources().getString(R.string.sensor_sn_shared_pref), "");
                            String bleMac = preferences.getString(context.getResources().getString(R.string.ble_mac_shared_pref), "");
                            String wifiMac = preferences.getString(context.getResources().getString(R.string.wifi_mac_shared_pref), "");
                            String internalPingInt = preferences.getString(getString(R.string.internal_ping_interval_shared_pref), ConstantsAndUtils.internalPingInterval);

                            // Stores one diagnostics record: the dark, PWMs and device settings
                            // collected above, together with the serials, MAC addresses and ping
                            // interval read from preferences.
                            database.storeDiagnosticsInDatabase(sendlambdasCoefficients, thermostatationStatus, thermostatationTemperature + "", thermostatationThreshold + "", wifiFirmwareVersion, hostFirmwareVersion, bleFirmwareVersion, senddarkValues, ledsPWMs, hamamatsuModel, sendlambdaValues, expoSetting, filterSetting, scans, gain, productSerialNumber, sensorSerialNumber, bleMac, wifiMac, internalPingInt);

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - ------------ Inserting diagnostics:" +
                                    "\n------------ lambdasCoefficients = " + sendlambdasCoefficients +
                                    "\n------------ thermostationStatus = " + thermostatationStatus +
                                    "\n------------ thermostatationTemperature = " + thermostatationTemperature +
                                    "\n------------ thermostatationThreshold = " + thermostatationThreshold +
                                    "\n------------ wifiFirmwareVersion = " + wifiFirmwareVersion +
                                    "\n------------ hostFirmwareVersion = " + hostFirmwareVersion +
                                    "\n------------ bleFirmwareVersion = " + bleFirmwareVersion +
                                    "\n------------ dark = " + senddarkValues +
                                    "\n------------ ledsPWMs = " + ledsPWMs +
                                    "\n------------ product serial number = " + productSerialNumber +
                                    "\n------------ sensor serial number = " + sensorSerialNumber +
                                    "\n------------ BLE MAC = " + bleMac +
                                    "\n------------ Wi-Fi MAC = " + wifiMac +
                                    "\n------------ Internal ping interval = " + internalPingInt);

                            if (spectrumOk) {

                                diagnosticStatus = 10;
                                sendDiagnosticStatus();
                            } else {
                                SmartLog.e(logTag, "The spectrum is not ok.");

                                diagnosticStatus = -4;
                                sendDiagnosticStatus();
                            }
                        }
                    }
                } else {

                    // Inside the single-LED capture each spectrum is interpolated and stored with
                    // the current LED number, then the next LED is turned on.
                    String rawSpectrumString = intent.getStringExtra("READ_VALUES");
                    String[] rawValuesArray = rawSpectrumString.split(",");

                    String clearRawSpectrum = rawSpectrumString;

                    // A two-token reply such as "12,5" becomes "12.5" before interpolation; longer
                    // lists keep their commas.
                    if (rawValuesArray.length == 2) {
                        clearRawSpectrum = clearRawSpectrum.replace(",", ".");
                    }

                    String interpolatedValues = interpolateSpectrum(clearRawSpectrum);

                    SpectrumReading spectrumReading = new SpectrumReading(interpolatedValues, clearRawSpectrum, ConstantsAndUtils.SINGLE_LED_FINGERPRINT_SPECTRUM, ledIndex);
                    spectrumReadings.add(spectrumReading);

                    // Tracing the capture: readings are stored with numbers 1 to 11; after the
                    // reading with 11, ledIndex becomes 0, the captured readings are sent and
                    // turnOnSingleLed(0) switches every LED back on.
                    if (!allSingleLedsOn) {
                        if (ledIndex < 11) {
                            ledIndex++;
                        } else {
                            ledIndex = 0;

                            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: All single LED fingerprints acquired. Sending data to diagnostic server v. 2.");

                            // sendLedsFingerprintToServer runs before the LEDs are switched back
                            // on, so the upload does not wait for the final led_management_on
                            // replies.
                            allSingleLedsOn = false;

                            sendLedsFingerprintToServer();
                        }
                    }

                    // Turn the next single LED on (0 turns all LEDs on)
                    turnOnSingleLed(ledIndex);
                }

            } else if ((messageType.equalsIgnoreCase("thermo_control")) &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId))) {

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: thermostation set");

                // A thermostat acknowledgement publishes status 5 and asks for the spectrum that
                // is stored as the dark, because refSpectrumRequested is still false.
                retryCount = 0;

                diagnosticStatus = 5;
                sendDiagnosticStatus();

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: requesting DARK spectrum (1)");
                NetworkCommunicationUtils.sendCommand(context, "spectrum", null, null, classId);

            } else if ((messageType.equalsIgnoreCase("info")) &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId))) {

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: read firmware versions");

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Received FIRMWARE_VERSION answer");
                retryCount = 0;

                intent.getStringExtra("content");
                // A missing extra leaves the version null; only the BLE version is changed to an
                // empty string later.
                hostFirmwareVersion = intent.getStringExtra("fw_host");
                wifiFirmwareVersion = intent.getStringExtra("fw_wifi");
                bleFirmwareVersion = intent.getStringExtra("fw_ble");

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - SOCKET - The host is " + hostFirmwareVersion + ", the wifi is " + wifiFirmwareVersion + " and the BLE is " + bleFirmwareVersion);

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - No old diagnostics available in the database. Starting the whole diagnostics process...");

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - SOCKET - Reading board's parameters...");

                // Clearing the map before the reads keeps values from an earlier run out of the
                // parameter check.
                boardParameters.clear();

                // Reading board's parameters
                for (int i = 0; i < BLEMessageDispatcherService.parametersNumber; i++) {

                    HashMap<String, String> params = new HashMap<>();
                    params.put("parameter_id", "" + i);
                    NetworkCommunicationUtils.sendCommand(context, "read_parameters", params, null, classId);
                }

            } else if ((messageType.equalsIgnoreCase("write_parameters")) &&
                    (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId))) {

                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: param written");

                // Counts acknowledgements of the current write; writeModeAndCorrectionParams or
                // checkIfNeedsToUpdateLedsPWMs set it to 0 first, and acting only at the expected
                // count means a first reply out of two just logs.
                paramsWrittenCount++;

                if (paramsWrittenCount == paramsWriteExpected) {

                    // After the mode and correction writes, this does the same as
                    // resetAndTurnLedsOff: clear the read counter, publish status 1 and turn every
                    // LED off for the dark.
                    if (!newPwmWriteInProgress) {

                        ConstantsAndUtils.resetLedValues(context);

                        paramsReadCount = 0;

                        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Correction factor and reading mode written. Turning leds off...");

                        ledsTurnedOff = true;

                        retryCount = 0;

                        diagnosticStatus = 1;
                        sendDiagnosticStatus();

                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(context, "led_management_off", params, null, classId);
                        }
                    } else {
                        // After the PWM write the LEDs are turned back on; the first
                        // led_management_on reply then only clears newPwmWriteInProgress.
                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getApplicationContext(), "led_management_on", params, null, classId);
                        }
                    }

                } else {
                    SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Reading mode written. Now writing the correction factor...");
                }

            } else if (messageType.equalsIgnoreCase("SOCKET_ERROR")) {
                SmartLog.e(logTag, "Socket creation error.");

                diagnosticStatus = -3;
                sendDiagnosticStatus();
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                String command = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                // The failed command is resent with its original parameters after broadcasting an
                // EMPTY_QUEUE request with this requestor. With maxRetrialsDuringDiagnostic set to
                // 3, three failures in a row without a successful reply lead to three resends; the
                // fourth gives status -2.
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId)) {
                    if (retryCount < ConstantsAndUtils.maxRetrialsDuringDiagnostic) {
                        Intent emptyQueueIntent = new Intent("EMPTY_QUEUE");
                        emptyQueueIntent.putExtra("EMPTY_QUEUE_REQUESTOR", classId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(emptyQueueIntent);

                        NetworkCommunicationUtils.sendCommand(context, command, (HashMap<String, String>) intent.getSerializableExtra("MESSAGE_TYPE_ERROR_COMMAND_PARAMS"), null, classId);
                        retryCount++;
                    } else {
                        SmartLog.e(logTag, "Message type error received.");

                        retryCount = 0;

                        diagnosticStatus = -2;
                        sendDiagnosticStatus();
                    }
                }
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(BLEDiagnosticsService.classId)) {

                String command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                if (retryCount < ConstantsAndUtils.maxRetrialsDuringDiagnostic) {
                    NetworkCommunicationUtils.sendCommand(context, command, (HashMap<String, String>) intent.getSerializableExtra("COMMUNICATION_ERROR_COMMAND_PARAMS"), null, classId);
                    retryCount++;
                } else {
                    SmartLog.e(logTag, "Communication error answer received.");

                    retryCount = 0;

                    diagnosticStatus = -2;
                    sendDiagnosticStatus();
                }
            } else {
                SmartLog.d(logTag, "Received an intent of a not managed type: " + messageType);
            }
        }
    };

    /**
     * First step of the chain, used both by onHandleIntent and by the restart receiver; the info
     * reply starts the parameter reads.
     */
    private void requestFirmwareInfo() {
        diagnosticStatus = 0;
        sendDiagnosticStatus();

        NetworkCommunicationUtils.sendCommand(BLEDiagnosticsService.this, "info", null, null, classId);

    }

    /**
     * Sets the twelve shared led*CurrentValue fields so that only LED param keeps its stored PWM
     * and the other eleven are 0; values 1 to 12 select one LED. Any other value restores every
     * stored PWM and sets allSingleLedsOn. The switch only changes those shared fields; the same
     * led_management_on command is then sent for every index from 0 to LEDS_NUMBER - 1.
     */
    private void turnOnSingleLed(int param) {

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: Getting single LED fingerprint for n. " + param);

        switch (param) {
            // The twelve numbered cases follow one pattern: the LED with that number reads its
            // stored value, or 0 when the key is missing, and every other LED is set to 0.
            case 1:
                ConstantsAndUtils.led1CurrentValue = preferences.getInt("led1", 0);
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 2:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = preferences.getInt("led2", 0);
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 3:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = preferences.getInt("led3", 0);
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 4:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = preferences.getInt("led4", 0);
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 5:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = preferences.getInt("led5", 0);
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 6:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = preferences.getInt("led6", 0);
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 7:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = preferences.getInt("led7", 0);
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 8:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = preferences.getInt("led8", 0);
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 9:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = preferences.getInt("led9", 0);
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 10:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = preferences.getInt("led10", 0);
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = 0;
                break;
            case 11:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = preferences.getInt("led11", 0);
                ConstantsAndUtils.led12CurrentValue = 0;
                break;

            case 12:
                ConstantsAndUtils.led1CurrentValue = 0;
                ConstantsAndUtils.led2CurrentValue = 0;
                ConstantsAndUtils.led3CurrentValue = 0;
                ConstantsAndUtils.led4CurrentValue = 0;
                ConstantsAndUtils.led5CurrentValue = 0;
                ConstantsAndUtils.led6CurrentValue = 0;
                ConstantsAndUtils.led7CurrentValue = 0;
                ConstantsAndUtils.led8CurrentValue = 0;
                ConstantsAndUtils.led9CurrentValue = 0;
                ConstantsAndUtils.led10CurrentValue = 0;
                ConstantsAndUtils.led11CurrentValue = 0;
                ConstantsAndUtils.led12CurrentValue = preferences.getInt("led12", 0);
                break;

            // Reached with 0 at the end of the capture: every LED gets its stored value back, and
            // allSingleLedsOn makes the next led_management_on replies end the capture.
            default:
                ConstantsAndUtils.led1CurrentValue = preferences.getInt("led1", 0);
                ConstantsAndUtils.led2CurrentValue = preferences.getInt("led2", 0);
                ConstantsAndUtils.led3CurrentValue = preferences.getInt("led3", 0);
                ConstantsAndUtils.led4CurrentValue = preferences.getInt("led4", 0);
                ConstantsAndUtils.led5CurrentValue = preferences.getInt("led5", 0);
                ConstantsAndUtils.led6CurrentValue = preferences.getInt("led6", 0);
                ConstantsAndUtils.led7CurrentValue = preferences.getInt("led7", 0);
                ConstantsAndUtils.led8CurrentValue = preferences.getInt("led8", 0);
                ConstantsAndUtils.led9CurrentValue = preferences.getInt("led9", 0);
                ConstantsAndUtils.led10CurrentValue = preferences.getInt("led10", 0);
                ConstantsAndUtils.led11CurrentValue = preferences.getInt("led11", 0);
                ConstantsAndUtils.led12CurrentValue = preferences.getInt("led12", 0);
                allSingleLedsOn = true;
                break;
        }

        // Uses the application context, so the commands do not depend on the caller's context.
        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getApplicationContext(), "led_management_on", params, null, classId);
        }
    }

    /**
     * Clears the write counter and expects two acknowledgements, one for parameter 33 and one for
     * 34; the write branch turns the LEDs off only when both have arrived.
     */
    private void writeModeAndCorrectionParams(Context context) {
        paramsWrittenCount = 0;
        paramsWriteExpected = 2;

        // This code sends two write commands in same time
        HashMap<String, String> params = new HashMap<>();
        params.put("parameter_id", "33");
        NetworkCommunicationUtils.sendCommand(context, "write_parameters", params, null, classId);

        HashMap<String, String> params2 = new HashMap<>();
        params2.put("parameter_id", "34");
        NetworkCommunicationUtils.sendCommand(context, "write_parameters", params2, null, classId);
    }

    /**
     * Runs on the main thread after onHandleIntent returns or the service is stopped. It
     * unregisters the six receivers once, cancels the countdown and drops pending Handler
     * runnables, so no timer callback or thermostat command runs afterwards. It then puts the
     * status back to -1 and marks the diagnostics as over.
     */
    @Override
    public void onDestroy() {

        if (receiversRegistered) {

            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).unregisterReceiver(skipWarmUpReceiver);
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).unregisterReceiver(bleDisconnectReceiver);
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).unregisterReceiver(restartWarmUpReceiver);
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).unregisterReceiver(otaErrorReceiver);
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).unregisterReceiver(stopReceiver);

            receiversRegistered = false;
        }

        if (warmUpTimer != null) {
            warmUpTimer.cancel();
        }
        // Passing null removes every pending callback and message on this Handler, including the
        // delayed thermostat runnable.
        handler.removeCallbacksAndMessages(null);

        diagnosticStatus = -1;

        ConstantsAndUtils.DIAGNOSTIC_PROCESS_IS_OVER = true;

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. It opens the preferences and database, registers the receivers
     * and asks for the signed-in user, then starts the chain and blocks until stopRequested is set
     * by the reference-spectrum branch or stopReceiver. When it returns, the IntentService stops
     * itself and onDestroy follows.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        database = new MainDbDataSource(getApplicationContext());

        // Cleared at start and set again in onDestroy, so the static flag is false while this
        // service is running the diagnostics.
        ConstantsAndUtils.DIAGNOSTIC_PROCESS_IS_OVER = false;

        if (!receiversRegistered) {

            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).registerReceiver(skipWarmUpReceiver, new IntentFilter("SKIP_WARMUP"));
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).registerReceiver(restartWarmUpReceiver, new IntentFilter("RESTART_WARMUP"));
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).registerReceiver(bleDisconnectReceiver, new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).registerReceiver(otaErrorReceiver, new IntentFilter("CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR"));
            LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).registerReceiver(stopReceiver, new IntentFilter("STOP_DIAGNOSTICS"));

            receiversRegistered = true;
        }

        // A fresh list per run keeps single-LED readings from an earlier intent out of the new
        // capture.
        spectrumReadings = new ArrayList<SpectrumReading>();

        // Expects a signed-in user in the database; a null result makes getUuid throw before any
        // command is sent.
        signedInUser = database.getSignedInUser();
        userUuid = signedInUser.getUuid();

        requestFirmwareInfo();

        // Keep the service alive until the diagnostics end or a stop is requested
        while (!stopRequested) {

        }
    }

    /**
     * START_STICKY asks the system to recreate the service if its process is killed while it is
     * started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        return Service.START_STICKY;
    }

    /**
     * Works out the warm-up length in seconds, starts a countdown that broadcasts the remaining
     * time every second, and on finish calls warmUpEnded. It then checks the one-serial PWM
     * rewrite. It also decides from two stored timestamps and the serial whether to capture
     * single-LED spectra while the countdown runs.
     */
    public void startWarmUpTimer() {

        // Start GetSpectraDuringWarmUpService in order to monitor spectra during warm-up
        if (ConstantsAndUtils.GET_SPECTRA_DURING_WARMUP) {
            if (!ConstantsAndUtils.isServiceRunning(BLEDiagnosticsService.this, GetSpectraDuringWarmUpService.class)) {
                startService(new Intent(BLEDiagnosticsService.this, GetSpectraDuringWarmUpService.class));
                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - TEST_MONITOR_SPECTRA_WARMUP: GetSpectraDuringWarmUpService service started");
            } else {
                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - TEST_MONITOR_SPECTRA_WARMUP: GetSpectraDuringWarmUpService service already started");
            }
        }

        // The stored value is used when present; 900 seconds applies only when no warm-up value is
        // stored.
        int warmupTime = preferences.getInt(getResources().getString(R.string.warmup_shared_pref), 900);

        try {
            if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED) {

                // The temperature text must be non-empty and different from the "not available"
                // text before it is parsed; a parse failure is caught below and keeps the previous
                // duration.
                if (!"".equals(ConstantsAndUtils.currentTemperatureSensor2) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2)) {
                    if (Float.compare(Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2), ConstantsAndUtils.THRESHOLD_TEMPERATURE_FOR_SHORTER_WARMUP) > 0) {
                        // Above the threshold the preference is read again with 240 as default, so
                        // the shorter time applies only when no warm-up value is stored; a stored
                        // value stays the same.
                        warmupTime = preferences.getInt(getResources().getString(R.string.warmup_shared_pref), 240);
                    }

                    SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - TEST_SKIP_WARMUP: temperature T2 is " + ConstantsAndUtils.currentTemperatureSensor2
                            + " ; theshold is " + ConstantsAndUtils.THRESHOLD_TEMPERATURE_FOR_SHORTER_WARMUP + " so warm-up duration set to " +
                            warmupTime + " sec");
                } else {
                    SmartLog.e(logTag, "TEST_SKIP_WARMUP: temperature T2 is not set, so warm-up duration set to default " + warmupTime + " sec");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(logTag, "TEST_SKIP_WARMUP: an error occurred reading temperature T2, so warm-up duration set to default " + warmupTime + " sec");
        }

        // Example: 900 seconds with LEDs already on for 300 gives 600; 900 with 1000 gives -100,
        // which the floor below raises to 2.
        if (ledsFoundAlreadyOn) {
            warmupTime = warmupTime - ledsOnSeconds;
            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn = " + ledsFoundAlreadyOn +
                    " ; since LEDs were already on for " + ledsOnSeconds + " seconds, the warm-up duration passes from " +
                    (preferences.getInt(getResources().getString(R.string.warmup_shared_pref), 900)) +
                    " to " + warmupTime);
        } else {
            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn = " + ledsFoundAlreadyOn +
                    " ; the warm-up duration is full (LEDs were off or managed by another App)");
        }

        // The floor keeps the countdown at least 2 seconds, 2000 ms, so it cannot start with zero
        // or negative time.
        if (warmupTime < 2) {
            warmupTime = 2;
        }

        int warmUpDuration = 1000 * warmupTime;

        // Cancelling the old countdown first means a restarted warm-up never leaves two timers
        // calling warmUpEnded.
        if (warmUpTimer != null) {
            warmUpTimer.cancel();
        }

        warmUpTimer = new CountDownTimer(warmUpDuration, 1000) {
            @Override
            public void onFinish() {
                SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - Warm-up ended");
                warmUpEnded();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                warmUpRemainingMillis = millisUntilFinished;
                Intent timerIntent = new Intent("WARMUP_TIMER_UPDATE_INTENT_FILTER");
                timerIntent.putExtra("WARMUP_TIMER_UPDATE_VALUE", warmUpRemainingMillis);
                LocalBroadcastManager.getInstance(BLEDiagnosticsService.this).sendBroadcast(timerIntent);
            }
        };
        warmUpTimer.start();

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: started countdown timer...");

        // Re-reading the serial here gives checkIfNeedsToUpdateLedsPWMs and the capture decision
        // the value currently stored.
        productSerial = preferences.getString(getString(R.string.product_sn_shared_pref), "");

        checkIfNeedsToUpdateLedsPWMs();

        preferences.getLong(getString(R.string.perform_leds_fingerprint_test_shared_pref), -1);
        long perform_leds_fingerprint_test_2 = preferences.getLong(getString(R.string.perform_leds_fingerprint_test_shared_pref_2), -1);
        long perform_leds_fingerprint_test_3 = preferences.getLong(getString(R.string.perform_leds_fingerprint_test_shared_pref_3), -1);

        // Example: flag 2 = 5000, flag 3 = -1 and a serial containing "-280-": the capture is
        // switched off and flag 3 becomes 5000. The two checks need opposite serial results, so at
        // most one of them acts on a call.
        if (perform_leds_fingerprint_test_3 == -1 && perform_leds_fingerprint_test_2 != -1 && productSerial.contains("-280-")) {
            ConstantsAndUtils.GET_SINGLE_LEDS_FINGERPRINT = false;

            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: ***** Correction after reading the actual product SN ***** flag 3 is -1 and flag 2 != -1. The serial is " + productSerial + " so nothing to do. Setting flag 3 equal to flag 2.");

            SharedPreferences.Editor editor = preferences.edit();

            editor.putLong(getString(R.string.perform_leds_fingerprint_test_shared_pref_3), perform_leds_fingerprint_test_2);

            editor.apply();
        }

        // Example: flag 2 = flag 3 = 5000 and a serial without "-280-" turns the capture on;
        // sendLedsFingerprintToServer later sets flag 3 to the current time, so the two differ
        // afterwards.
        if (perform_leds_fingerprint_test_2 != -1 && perform_leds_fingerprint_test_3 == perform_leds_fingerprint_test_2 && !productSerial.contains("-280-")) {
            ConstantsAndUtils.GET_SINGLE_LEDS_FINGERPRINT = true;

            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: ***** Correction after reading the actual product SN ***** flag 3 is -1 and flag 2 != -1. The serial is " + productSerial + " so not 280. Only get single LEDs fingerprints.");
        }

        if (ConstantsAndUtils.GET_SINGLE_LEDS_FINGERPRINT) {
            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: getting single LEDs fingerprint to manage missing it in App versions 1.6.12 and 1.6.12.1 for Smart with serial read from shared pref " + productSerial);

            // New session id for the LEDs fingerprint test
            sessionStartMillis = System.currentTimeMillis();
            // The session id is serial, user uuid and start time joined by underscores, for
            // example "SN_uuid_1000" for serial "SN", uuid "uuid" and start 1000.
            ConstantsAndUtils.currentSessionId = productSerial + "_" + userUuid + "_" + sessionStartMillis;

            SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - LEDS_FINGERPRINT: SESSION_ID: set session id when leds fingerprint test starts to " + ConstantsAndUtils.currentSessionId);

            // The capture runs while the countdown is already running, using led_management_on and
            // spectrum replies through messageReceiver.
            startSingleLedFingerprint();
        }
    }

    /**
     * Status 9 is published before the spectrum request; because refSpectrumRequested is already
     * true, the reply is handled as the reference and ends the diagnostics.
     */
    public void warmUpEnded() {
        diagnosticStatus = 9;
        sendDiagnosticStatus();

        SmartLog.d(logTag, "INITIAL_DIAGNOSTIC - DIAGNOSTICS - SKIP WARM-UP: requesting ref spectrum after warm-up");
        NetworkCommunicationUtils.sendCommand(BLEDiagnosticsService.this, "spectrum", null, null, classId);
    }

    /**
     * Sends the mode and correction writes from AsyncTask's background thread instead of the main
     * thread, where the receiver that starts it runs; its pre- and post-execute steps do nothing.
     */
    private class WriteParamsOnTheBoardMessageTask extends AsyncTask<Void, Void, Void> {

        /**
         * The context passed by the receiver, which is used for the write commands.
         */
        Context context;

        @Override
        protected void onPreExecute() {
        }

        public WriteParamsOnTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            writeModeAndCorrectionParams(context);

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    /**
     * One single-LED capture: interpolated and raw values, the LED number as sequence, and a
     * timestamp. The temperatures and battery are taken from ConstantsAndUtils when the reading is
     * created, and sendLedsFingerprintToServer may later replace a "not available" temperature
     * with "n.a.".
     */
    private class SpectrumReading {
        private String values;
        private String rawValues;
        private long timestamp;
        private String temperature1;
        private String temperature2;
        private String battery;
        private String fingerprintType;
        private int sequenceNumber;

        public SpectrumReading(String values, String rawValues, String fingerprintType, int sequenceNumber) {
            timestamp = System.currentTimeMillis();
            this.values = values;
            this.rawValues = rawValues;
            temperature1 = ConstantsAndUtils.currentTemperatureSensor1;
            temperature2 = ConstantsAndUtils.currentTemperatureSensor2;
            battery = ConstantsAndUtils.currentBattery;
            this.fingerprintType = fingerprintType;
            this.sequenceNumber = sequenceNumber;
        }
    }
}
