/*
 * Runs an LED fingerprint diagnostic on a board that returns spectra, and records the results
 * locally and as upload reports. The IntentService worker registers local broadcast receivers,
 * asks for firmware info, then holds its thread in a loop until dispatchingOver turns true. Every
 * later step happens in messageReceiver: each answer tagged with classId sends the command for the
 * next step. In order, the steps are: read and possibly write parameters, turn LEDs off, set
 * thermostatation, take a DARK spectrum, turn LEDs on, run a timed warm-up with periodic spectra,
 * check a final spectrum, take optional 280 readings, then light one LED at a time. All readings
 * collect in spectrumReadings, and sendDiagnosticsSession turns them into JSON reports before
 * ending the service. Progress is published through the static diagnosticStatus and the
 * STATUS_UPDATE_INTENT_FILTER broadcast.
 */
package com.calrerio.smart_analysis.services;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DARK;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DEFAULT_USER_TYPE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DETACH_CLOUD;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ENABLE_AUTO_UPLOAD_TO_CLOUD;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.FINAL_READING_280;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.FINAL_SPECTRUM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.FORCE_WRITING_CORRECTION_FACTOR_IF_NOT_EXISTS_ON_BOARD;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.GET_SPECTRA_DURING_WARMUP;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.HAMAMATSU_IN_USE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.LEDS_NUMBER;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.OVERWRITE_CORRECTION_FACTOR;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.READING_280;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.SINGLE_LED_FINGERPRINT_SPECTRUM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.SPECTRUM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.currentBattery;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.currentTemperatureSensor1;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.currentTemperatureSensor2;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.defaultConstantsForLambdas;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.maxRetrialsDuringDiagnostic;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.monitorSourcesDuringWarmupAverageThreshold;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.previousBattery;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.thermostatation;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.thermostatationTemperature;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.thermostatationThreshold;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.TreeMap;

public class BLEDiagnosticsServiceLedsFingerprint extends IntentService {

    /**
     * Requestor tag sent with every command from this service and compared with the requestor
     * extra of incoming answers. Most messageReceiver branches act only when the two match, so
     * replies meant for other services on the same MESSAGE_DELIVERED broadcast are ignored. The
     * device_monitor, thermo_monitor and SOCKET_ERROR branches and the fallback branch do not
     * check it, so they react to messages from any requestor.
     */
    public static String classId = "BLEDiagnosticsService";
    /**
     * statuses are:
     * -6 -> single LED acquisition started
     * -4 -> wrong, too low average spectrum
     * -3 -> socket creation error
     * -2 -> communication with the board is going bad
     * -1 -> the test is not running
     * 0 -> waiting for information from the board (requesting firmware versions)
     * 1 -> turning the LEDs off
     * 2 -> LEDs turned off, activating the thermostatation before taking the DARK spectrum
     * 5 -> thermostatation set, requesting the DARK spectrum
     * 7 -> DARK spectrum received
     * 8 -> warm-up started, waiting for it to end
     * 9 -> warm-up ended; requesting the final spectrum
     * 10 -> final spectrum ok; diagnostics stored to the local sqlite database
     */
    public static int diagnosticStatus = -1;
    /**
     * Status recorded when the final spectrum is checked, either 10 or -4. It is kept apart from
     * diagnosticStatus because the single LED phase later moves the live status to -6.
     * completeFingerprintTest copies this value back into diagnosticStatus at the end, so
     * listeners finish on the verdict of the final spectrum rather than on the single LED phase
     * marker.
     */
    public static int finalDiagnosticStatus = -1;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * service. It runs the delayed thermostatation command and the one-minute spectrum polling.
     * onDestroy removes all of its pending callbacks, so no posted runnable fires after the
     * service is gone.
     */
    private final Handler handler;
    private MainDbDataSource dbDataSource;
    private User signedInUser;
    private long sessionStartTime;
    private String userUuid;
    private boolean warmUpOver;
    private boolean warmUpRunning;
    /**
     * Current warm-up countdown; null until startWarmUpTimer runs. The skip and disconnect
     * receivers and onDestroy test it for null before touching it, so they do nothing when no
     * warm-up has started.
     */
    private CountDownTimer warmUpTimer;
    /**
     * Milliseconds left in the warm-up as last reported by onTick. It stays -1 until the first
     * tick and is forced to 0 once the final spectrum is checked. The one-minute polling runnable
     * compares it with its limit to decide whether to schedule another spectrum request.
     */
    private long warmUpTimeLeft = -1;
    private boolean receiversRegistered;
    /**
     * Counts read_parameters answers in the current read cycle; processing starts when it equals
     * BLEMessageDispatcherService.parametersNumber. It is reset to zero after the parameter writes
     * and on OTA resume, so a later read cycle counts from zero again.
     */
    private int parametersReadCount = 0;
    private int parametersWrittenCount = 0;
    /**
     * Number of write_parameters answers expected before moving on, matching the two writes
     * (parameter ids 33 and 34) sent by writeParameters. If writeParameters sent a different
     * number of commands, this count would have to change with it, or the LEDs-off step would
     * start too early or never.
     */
    private int parametersToWriteCount = 2;
    private SharedPreferences sharedPreferences;
    /**
     * Parameter id mapped to the value string returned by the board, kept sorted by id in a
     * TreeMap. It is cleared before each read cycle and handed whole to
     * manageParametersReadFromTheBoard when the last answer arrives.
     */
    private NavigableMap boardParameters = new TreeMap();
    private int retrialsCount = 0;
    private int warmUpDurationInSeconds;
    private String wifiFirmwareVersion;
    private String bleFirmwareVersion;
    private String hostFirmwareVersion;
    private boolean ledsOffPhase = false;
    /**
     * Every reading taken during the session, in arrival order. startTestSession replaces it with
     * an empty list after the parameter read and before the DARK spectrum, so the session holds
     * DARK, warm-up, final, 280 and single LED readings. sendDiagnosticsSession walks it once to
     * build the upload.
     */
    private ArrayList spectrumReadings;
    private String productSerialNumber;
    private String sessionBeginningTemperature1;
    private String sessionBeginningTemperature2;
    private String sessionBeginningBattery;
    private String batteryLevel;
    /**
     * Decides how a spectrum that arrives outside the warm-up and outside the LED check is read.
     * While false, it is the DARK; once true, it is taken as the end-of-warm-up reading, the final
     * 280 reading, or nothing, depending on the pending flags.
     */
    private boolean darkAlreadyObtained = false;
    /**
     * Min and max trackers hold numbers as text. Each minimum starts at the text of
     * Float.MAX_VALUE and each maximum at the text of Float.MIN_VALUE, the smallest positive
     * float, so the first positive reading parsed replaces both. sendDiagnosticsSession compares
     * the sensor-2 values with these constants to tell that no reading updated them.
     */
    private String minTemperatureSensor1 = "3.4028235E38";
    private String maxTemperatureSensor1 = "1.4E-45";
    private String minTemperatureSensor2 = "3.4028235E38";
    private String maxTemperatureSensor2 = "1.4E-45";
    private String minBattery = "3.4028235E38";
    private String maxBattery = "1.4E-45";
    /**
     * Flags that route spectrum and switch answers after the warm-up. finalSpectrumPending marks
     * the spectrum requested by warmUpEnded and final280Pending the photodiode reading after it.
     * initial280Taken tells whether the opening 280 reading exists or is skipped.
     * hamamatsuRestored records that the last switch back was sent, which sends the next switch
     * answer to the single LED phase.
     */
    private boolean finalSpectrumPending;
    private boolean final280Pending;
    private boolean initial280Taken;
    private boolean hamamatsuRestored;
    /**
     * Set to true in no shown code path. The spectrum branch that reads it clears it again before
     * restarting the DARK acquisition.
     */
    private boolean checkingLedsStatus = false;
    /**
     * Sequence number tagged on readings. requestSpectrum and each single LED spectrum answer
     * raise it by one, while the DARK always uses 0. The sequence tags in the uploaded refs
     * therefore follow the order in which spectra were requested.
     */
    private int spectrumSequence = 0;
    /**
     * Comma-joined wavelength grid kept from the first successful interpolation. Later calls leave
     * it unchanged, so every full and single LED spectrum in the upload shares this grid. The 280
     * readings pass their own "280" text instead.
     */
    private String wavelengths = "";
    /**
     * When ledsFoundAlreadyOn is true, startWarmUpTimer shortens the warm-up by
     * ledsAlreadyOnSeconds. Otherwise the full duration is used.
     */
    private boolean ledsFoundAlreadyOn = false;
    private int ledsAlreadyOnSeconds = -1;
    private int unusedCounter = -1;
    /**
     * Switches messageReceiver into the last phase. Once it is set, LED-on answers request a
     * spectrum instead of starting the warm-up, and spectrum answers are stored one LED at a time.
     */
    private boolean singleLedAcquisition = false;
    /**
     * LED being fingerprinted, counted from 1 in the way setSingleLedPwm expects. The value 0
     * makes setSingleLedPwm take its all-LEDs default case.
     */
    private int currentLedIndex;
    /**
     * Set by the default case of setSingleLedPwm. While it is true, spectrum answers in the single
     * LED phase no longer advance currentLedIndex.
     */
    boolean allLedsOn;

    /**
     * Names the worker thread and starts every session flag from a clean state. logTag is final,
     * so it must be assigned here before any receiver logs. The Handler built here serves all
     * delayed posts for the service's lifetime.
     */
    public BLEDiagnosticsServiceLedsFingerprint() {
        super("BLEDiagnosticsService");
        logTag = "BLEDiagnosticsServiceLedsFingerprint";
        dispatchingOver = false;
        handler = new Handler();
        hostFirmwareVersion = "";
        wifiFirmwareVersion = "";
        bleFirmwareVersion = "";
        darkAlreadyObtained = false;
        spectrumReadings = new ArrayList();
        finalSpectrumPending = false;
        final280Pending = false;
        initial280Taken = false;
        hamamatsuRestored = false;
        warmUpOver = false;
        warmUpRunning = false;
        ledsFoundAlreadyOn = false;
        ledsAlreadyOnSeconds = -1;
        singleLedAcquisition = false;
        allLedsOn = false;
        currentLedIndex = 0;
    }

    /**
     * Turns each wrapped report object into a JSON string before it is stored as a not-uploaded
     * report row.
     */
    Gson gson = new Gson();

    private final String logTag;
    /**
     * Volatile because receivers and sendDiagnosticsSession write it on other threads while
     * onHandleIntent spins on it in the worker thread. Without volatile, the worker loop would not
     * be guaranteed to see the change and could keep running.
     */
    private volatile boolean dispatchingOver;

    /**
     * Runs after onHandleIntent returns. Receivers are unregistered only when the flag says they
     * were registered. It then resets the shared status and session id and cancels the countdown.
     * Clearing the handler drops the thermostatation and polling runnables so none fires against a
     * destroyed service. DIAGNOSTIC_PROCESS_IS_OVER is set last for other components that watch
     * it.
     */
    @Override
    public void onDestroy() {
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(skipWarmUpReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bleDisconnectReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(restartWarmUpReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(continueAfterOtaErrorReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopDiagnosticsReceiver);
            receiversRegistered = false;
        }
        diagnosticStatus = -1;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
        ConstantsAndUtils.currentSessionId = "";
        finalSpectrumPending = false;
        if (warmUpTimer != null) {
            warmUpTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        SmartLog.d(logTag, "LEDS_FINGERPRINT: SESSION_ID: reset session id to \"\" when LEDs fingerprint test ended");
        SmartLog.d(logTag, "LEDS_FINGERPRINT: Destroying BLEDiagnosticsService");
        ConstantsAndUtils.DIAGNOSTIC_PROCESS_IS_OVER = true;
        super.onDestroy();
    }

    /**
     * Ends the session early. Setting dispatchingOver lets onHandleIntent return, after which
     * IntentService stops the service and onDestroy cleans up. Nothing is sent to the board here,
     * so LEDs and thermostatation stay as the last command left them.
     */
    private BroadcastReceiver stopDiagnosticsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            SmartLog.d(logTag, "Received a request to stop the diagnostics");
            dispatchingOver = true;
        }
    };
    /**
     * Cancels the countdown, then calls onFinish by hand, because CountDownTimer.cancel does not
     * invoke onFinish. That marks the warm-up over and requests the final spectrum at once through
     * warmUpEnded. Nothing happens when no timer has been started.
     */
    private BroadcastReceiver skipWarmUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            SmartLog.d(logTag, "Received a request to stop the warm-up");
            if (warmUpTimer != null) {
                warmUpTimer.cancel();
                warmUpTimer.onFinish();
            }
        }
    };
    /**
     * Only BLE_INTENT_FILTER broadcasts whose action extra names a disconnection matter here. The
     * timer is cancelled without calling onFinish, so warmUpEnded is not reached and no final
     * spectrum is requested by this path.
     */
    private BroadcastReceiver bleDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER".equals(intent.getStringExtra("BLE_INTENT_FILTER_ACTION"))) {
                if (warmUpTimer != null) {
                    SmartLog.d(logTag, "Stopping the warm-up because a disconnection occurred");
                    warmUpTimer.cancel();
                }
            }
        }
    };
    /**
     * Lets the flow go on after a blocked OTA check, going straight to turning the LEDs off for
     * the DARK.
     */
    private BroadcastReceiver continueAfterOtaErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            resumeAfterOtaError(context);
        }
    };
    /**
     * Restarts from the firmware info request, which leads again through parameter reading and LED
     * management. Only the status is reset by that call; the other session flags keep their
     * current values.
     */
    private BroadcastReceiver restartWarmUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            SmartLog.d(logTag, "Received a request to restart the warm-up");
            requestFirmwareInfo();
        }
    };
    /**
     * Single dispatcher for all MESSAGE_DELIVERED broadcasts, picked by the MESSAGE_TYPE_DELIVERED
     * extra. Each answer to one step sends the command for the next, so the order of steps comes
     * from which answer arrives. Several branches clear retrialsCount, because a good answer
     * closes the retry window of the step it answers. A missing type or requestor extra makes
     * equalsIgnoreCase throw.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            String parameterValue;
            int parameterId;
            // One answer per parameter id requested by the info branch. Each value is stored under
            // its id before the count is checked, so the last answer finds the map complete.
            if (messageType.equalsIgnoreCase("read_parameters") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: param read");
                parametersReadCount++;
                parameterValue = intent.getStringExtra("parameter_value");
                parameterId = intent.getIntExtra("parameter_id", -1);
                SmartLog.d(logTag, "-------- parameterId is " + parameterId + " ; parameterValue is " + parameterValue);
                boardParameters.put(parameterId, parameterValue);
                // Waits for the last answer of the cycle. For example, with parametersNumber at 40
                // the first 39 answers only fill the map, and the fortieth runs the code below
                // once.
                if (parametersReadCount == BLEMessageDispatcherService.parametersNumber) {
                    // all the parameters have been read
                    int otaCheck = ConstantsAndUtils.manageParametersReadFromTheBoard(context, boardParameters);
                    SmartLog.d(logTag, "LEDS_FINGERPRINT: connected to Smart with serial read from "
                            + "shared pref "
                            + sharedPreferences.getString(context
                            .getString(R.string.product_sn_shared_pref), ""));
                    // The session is opened as soon as the parameters are in, even when the OTA
                    // check blocks the next step. The session id, the fresh readings list and the
                    // starting battery and temperatures therefore reflect this moment.
                    startTestSession();
                    if (otaCheck == 200) {
                        // When overwriting is enabled, the default reading mode and correction
                        // factor replace both the stored preferences and the live static values.
                        // The board is then written with them. The write answers, counted in the
                        // write_parameters branch, start the LEDs-off step.
                        if (OVERWRITE_CORRECTION_FACTOR) {
                            SmartLog.d(logTag, "Writing the default reading mode (" +
                                    ConstantsAndUtils.DEFAULT_READING_MODE + ") and the default " +
                                    "correction constant (" + ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR
                                    + ")"
                            );
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(getString(R.string.reading_mode_shared_pref),
                                    ConstantsAndUtils.DEFAULT_READING_MODE);
                            editor.putString(getString(R.string.correction_constant_shared_pref),
                                    ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR);
                            editor.apply();
                            // Only-specific-LEDs mode is switched on whenever the default reading
                            // mode is non-empty text, and off when it is empty.
                            ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON =
                                    !"".equals(ConstantsAndUtils.DEFAULT_READING_MODE);
                            ConstantsAndUtils.CORRECTION_FACTOR =
                                    ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR;
                            SmartLog.d(logTag, "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " +
                                    ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);
                            SmartLog.d(logTag, "Now TURN_ONLY_SPECIFICS_LEDS_ON is "
                                    + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);
                            SmartLog.d(logTag, "Now CORRECTION_FACTOR is "
                                    + ConstantsAndUtils.CORRECTION_FACTOR);
                            // The writes go through an AsyncTask instead of running in this
                            // receiver. Their answers come back as write_parameters messages, and
                            // the second one moves the flow on.
                            new WriteParamsOnTheBoardMessageTask(context).execute();
                            // writing new parameter values on the board;
                        } else if ("".equals(ConstantsAndUtils.CORRECTION_FACTOR) &&
                                FORCE_WRITING_CORRECTION_FACTOR_IF_NOT_EXISTS_ON_BOARD) {
                            SmartLog.d(logTag, "Writing the default reading mode (" +
                                    ConstantsAndUtils.DEFAULT_READING_MODE + ") and the default " +
                                    "correction constant (" + ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR
                                    + ")"
                            );
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(getString(R.string.reading_mode_shared_pref),
                                    ConstantsAndUtils.DEFAULT_READING_MODE);
                            editor.putString(getString(R.string.correction_constant_shared_pref),
                                    ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR);
                            editor.apply();
                            ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON =
                                    !"".equals(ConstantsAndUtils.DEFAULT_READING_MODE);
                            ConstantsAndUtils.CORRECTION_FACTOR =
                                    ConstantsAndUtils.DEFAULT_CORRECTION_FACTOR;
                            SmartLog.d(logTag, "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " +
                                    ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);
                            SmartLog.d(logTag, "Now TURN_ONLY_SPECIFICS_LEDS_ON is "
                                    + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);
                            SmartLog.d(logTag, "Now CORRECTION_FACTOR is "
                                    + ConstantsAndUtils.CORRECTION_FACTOR);
                            new WriteParamsOnTheBoardMessageTask(context).execute();
                            // writing new parameter values on the board;
                        } else {
                            // Here the parameter writes are skipped. Without TEST_OTA_SERVER the
                            // flow goes straight to turning LEDs off. With it set, nothing is
                            // sent, and the flow can go on through the
                            // CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR broadcast, which calls the same
                            // resumeAfterOtaError.
                            if (!ConstantsAndUtils.TEST_OTA_SERVER) {
                                resumeAfterOtaError(context);
                            }
                        }
                    } else {
                        // The OTA code itself becomes the published status, so listeners see the
                        // value manageParametersReadFromTheBoard returned, not one of the listed
                        // step codes.
                        diagnosticStatus = otaCheck;
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                        broadcastStatus();
                    }
                }
            } else if (messageType.equalsIgnoreCase("write_parameters") && intent.getStringExtra
                    ("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: param written");
                // Each write answer adds one. For example, the first answer gives 1, which only
                // logs; the second gives 2, which equals parametersToWriteCount and starts turning
                // the LEDs off.
                parametersWrittenCount++;
                if (parametersWrittenCount == parametersToWriteCount) {
                    // LED values are reset before the off commands. parametersReadCount is cleared
                    // so a later read cycle, such as one started by the restart request, counts
                    // from zero.
                    ConstantsAndUtils.resetLedValues(context);
                    parametersReadCount = 0;
                    SmartLog.d(logTag, "Correction factor and reading mode written. Turning leds off...");
                    ledsOffPhase = true;
                    retrialsCount = 0;
                    diagnosticStatus = 1;
                    SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                    broadcastStatus();
                    // One led_management_off command per LED, with ids from 0 to LEDS_NUMBER - 1.
                    // Each command's answer comes back through the led_management_off branch
                    // below.
                    for (int ledNumber = 0; ledNumber < ConstantsAndUtils.LEDS_NUMBER; ledNumber++) {
                        HashMap<String, String> params = new HashMap();
                        params.put("parameter_id", ""+ledNumber);
                        NetworkCommunicationUtils.sendCommand(context, "led_management_off",
                                params, null, classId);
                    }
                } else {
                    SmartLog.d(logTag, "Reading mode written. Now writing the correction factor...");
                }
            } else if (messageType.equalsIgnoreCase("led_management_off") && intent.getStringExtra
                    ("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs turned off");
                SmartLog.d(logTag, "Leds turned off. Getting the dark...");
                retrialsCount = 0;
                diagnosticStatus = 2;
                SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                broadcastStatus();
                // The thermostatation settings are read from preferences, with the
                // ConstantsAndUtils defaults, when the runnable runs, so a change made during the
                // wait is used. enable is sent as "1" or "0", and target and threshold as decimal
                // text.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: Activating thermostatation");
                        boolean readingThermostatationStatus = sharedPreferences
                                .getBoolean(getString(R.string.thermostatation_toggle_shared_pref),
                                        thermostatation);
                        int readingTemperature = sharedPreferences
                                .getInt(getString(R.string.thermostatation_temperature_shared_pref),
                                        thermostatationTemperature);
                        int readingThreshold = sharedPreferences
                                .getInt(getString(R.string.thermostatation_threshold_shared_pref),
                                        thermostatationThreshold);
                        HashMap<String, String> parameters = new HashMap();
                        parameters.put("enable",
                                readingThermostatationStatus == true ? "1" : "0");
                        parameters.put("target", "" + readingTemperature);
                        parameters.put("threshold", "" + readingThreshold);
                        NetworkCommunicationUtils.sendCommand(context, "thermo_control", parameters, null, classId);
                    }
                };
                SmartLog.d(logTag, "TESTING LED MANAGEMENT: waiting " +
                        WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM + " ms " +
                        "before requesting the DARK spectrum...");
                // The wait gives the board time after LED management before the DARK step.
                // thermo_control is sent only after it, and its answer is what requests the DARK
                // spectrum.
                handler.postDelayed(r, WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);
            } else if (messageType.equalsIgnoreCase("led_management_on") && intent.getStringExtra
                    ("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Before the single LED phase, an LED-on answer means the sources are lit after
                // the DARK, so the status moves to 8 and the warm-up countdown starts.
                if (!singleLedAcquisition) {
                    SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs turned on. Starting warm-up");
                    SmartLog.d(logTag, "Sources turned on. Starting the warm-up...");
                    retrialsCount = 0;
                    diagnosticStatus = 8;
                    SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                    broadcastStatus();
                    startWarmUpTimer();
                } else {
                    // In the single LED phase, an LED-on answer requests the spectrum directly,
                    // without raising spectrumSequence. The counter is raised when the spectrum
                    // answer arrives instead.
                    SmartLog.d(logTag, "LEDS_FINGERPRINT: LED n. " + currentLedIndex + " turned on. Getting spectrum - 2...");
                    NetworkCommunicationUtils.sendCommand(context, "spectrum", null, null, classId);
                }
            } else if (messageType.equalsIgnoreCase("thermo_control") && intent.getStringExtra
                    ("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Thermostatation answer: status 5 and the DARK request. The LEDs are off and
                // darkAlreadyObtained is still false at this point, so the next spectrum answer
                // falls into the DARK branch.
                SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: thermostation set");
                retrialsCount = 0;
                diagnosticStatus = 5;
                SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                broadcastStatus();
                SmartLog.d(logTag, "LEDS_FINGERPRINT: DIAGNOSTICS - SKIP WARM-UP: requesting DARK spectrum (1) - 3");
                NetworkCommunicationUtils.sendCommand(context, "spectrum", null, null, classId);
            } else if (messageType.equalsIgnoreCase("spectrum") && intent.getStringExtra
                    ("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Spectrum answers are routed by phase flags in this order: single LED phase,
                // running warm-up, LED status check, missing DARK, and otherwise the end of
                // warm-up. In that last case finalSpectrumPending and final280Pending tell which
                // post-warm-up reading has arrived. Changing the order of these tests changes how
                // a reading is labelled.
                retrialsCount = 0;
                SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: checkingLedsStatus = " + checkingLedsStatus);
                if (!singleLedAcquisition) {
                    if (warmUpRunning) {
                        // During the warm-up a spectrum is stored only once the DARK exists and
                        // before the final spectrum is requested. Answers arriving at any other
                        // time in the warm-up are dropped without being stored.
                        if (darkAlreadyObtained && !finalSpectrumPending) {
                            String readValues = intent.getStringExtra("READ_VALUES");
                            // A split into exactly two parts is treated as one number with a
                            // decimal comma; for example "12,5" becomes "12.5". Lists of three or
                            // more values keep their commas as separators.
                            if (readValues.split(",").length == 2) {
                                readValues = readValues.replace(",", ".");
                            }
                            // On a 280 board, the first warm-up spectrum is the photodiode reading
                            // asked for by startWarmUpTimer. On other boards initial280Taken is
                            // already true there, so every warm-up spectrum is stored as SPECTRUM.
                            if (!initial280Taken) {
                                // storing the initial 280 reading
                                SpectrumReading spectrum = new SpectrumReading(interpolateSpectrum
                                        (readValues), readValues, READING_280, spectrumSequence);
                                spectrumReadings.add(spectrum);
                                initial280Taken = true;
                                SmartLog.d(logTag, "LEDS_FINGERPRINT: received 280 reading " +
                                        "(sequence n. " + spectrumSequence + ")");
                                // Switching back to the Hamamatsu source with id 0. The switch
                                // answer then starts the periodic full spectra, because
                                // initial280Taken is now true and no final reading is pending.
                                HashMap<String, String> params = new HashMap();
                                params.put("parameter_id", "0");
                                NetworkCommunicationUtils.sendCommand(context, "switch_between_hamamatsu_and_280",
                                        params, null, classId);
                            } else {
                                SpectrumReading spectrum = new SpectrumReading(interpolateSpectrum
                                        (readValues), readValues, SPECTRUM, spectrumSequence);
                                spectrumReadings.add(spectrum);
                            }
                            SmartLog.d(logTag, "LEDS_FINGERPRINT: received spectrum (sequence n. " + spectrumSequence + ")");
                        }
                    } else if (checkingLedsStatus) {
                        // Reached only while checkingLedsStatus is set. The flag is cleared first
                        // so the next spectrum is not taken as another check, then DARK
                        // acquisition restarts from turning the LEDs off.
                        checkingLedsStatus = false;
                        SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: Received a spectrum to check LEDs " +
                                "status: " +
                                intent.getStringExtra("READ_VALUES"));
                        SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn has been set to " +
                                ledsFoundAlreadyOn);
                        startDarkAcquisition(context);
                    } else if (!darkAlreadyObtained) {
                        SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: received DARK spectrum: "
                                + intent.getStringExtra("READ_VALUES"));
                        SmartLog.d(logTag, "Received dark values");
                        diagnosticStatus = 7;
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                        broadcastStatus();
                        ConstantsAndUtils.darkValues = intent.getStringExtra("READ_VALUES");
                        ConstantsAndUtils.CUVETTE_WAS_PRESENT_WHEN_DARK_READ = ConstantsAndUtils.CUVETTE_IS_PRESENT;
                        SmartLog.d(logTag, "*-*-*-*-*-*-* Set CUVETTE_WAS_PRESENT_WHEN_DARK_READ to "
                                + ConstantsAndUtils.CUVETTE_WAS_PRESENT_WHEN_DARK_READ);
                        darkAlreadyObtained = true;
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: received DARK spectrum. Setting darkAlreadyObtained to " +
                                darkAlreadyObtained);
                        String readValues = intent.getStringExtra("READ_VALUES");
                        if (readValues.split(",").length == 2) {
                            readValues = readValues.replace(",", ".");
                        }
                        SpectrumReading spectrum = new SpectrumReading(interpolateSpectrum
                                (readValues), readValues, DARK, 0);
                        spectrumReadings.add(spectrum);
                        // The led_management_on answers reach the non-single branch above, which
                        // publishes status 8 and starts the warm-up timer.
                        for (int ledNumber = 0; ledNumber < LEDS_NUMBER; ledNumber++) {
                            HashMap<String, String> params = new HashMap();
                            params.put("parameter_id", "" + ledNumber);
                            NetworkCommunicationUtils.sendCommand(context, "led_management_on",
                                    params, null, classId);
                        }
                    } else {
                        // The DARK exists and the warm-up is not running, which happens after
                        // onFinish has cleared warmUpRunning. The pending flags below decide what
                        // the reading is.
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: End of warm-up - received a spectrum. " +
                                "Checking what it is...");
                        SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: received REF spectrum: "
                                + intent.getStringExtra("READ_VALUES"));
                        String readValues = intent.getStringExtra("READ_VALUES");
                        // strings keeps the raw split, which the average below uses, while
                        // readValues gets the decimal-comma rewrite for the stored reading.
                        String[] strings = readValues.split(",");
                        if (strings.length == 2) {
                            readValues = strings[0] + "." + strings[1];
                        }
                        // Answer to the request sent by warmUpEnded. The reading is stored as
                        // FINAL_SPECTRUM before its average is judged, so it is uploaded whatever
                        // the verdict.
                        if (finalSpectrumPending) {
                            String finalReadValues = intent.getStringExtra("READ_VALUES");
                            if (finalReadValues.split(",").length == 2) {
                                finalReadValues = finalReadValues.replace(",", ".");
                            }
                            SpectrumReading spectrum = new SpectrumReading(interpolateSpectrum
                                    (finalReadValues), finalReadValues, FINAL_SPECTRUM, spectrumSequence);
                            spectrumReadings.add(spectrum);
                            SmartLog.d(logTag, "LEDS_FINGERPRINT: received final spectrum " +
                                    "(n. " + spectrumSequence + "): " + spectrum.interpolatedValues);
                            SmartLog.d(logTag, "LEDS_FINGERPRINT: Checking if final spectrum is ok");
                            ConstantsAndUtils.initialDiagnosticRefValues = readValues;
                            boolean okSpectrum = true;
                            float totalValue = 0;
                            // Average of the raw values against the threshold. For "40,60,80" the
                            // sum is 180 and the size 3, giving 60: with a threshold of 50 the
                            // spectrum is ok, with 70 it is not. An average equal to the threshold
                            // passes, since only a lower value fails.
                            final int size = strings.length;
                            for (int i = 0; i < strings.length; i++) {
                                totalValue += Float.parseFloat(strings[i]);
                            }
                            totalValue = totalValue / size;
                            okSpectrum = ! (totalValue < monitorSourcesDuringWarmupAverageThreshold);
                            SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: The average " +
                                    "spectrum value is " + totalValue + " " + (okSpectrum ?
                                        " SPECTRUM IS OK" : "SPECTRUM IS NOT OK"));
                            // Shared flags are updated so other parts of the app see the
                            // diagnostics as finished. The time left is forced to zero for the
                            // broadcast that follows.
                            ConstantsAndUtils.initialCheckingNotYetPerformed = true;
                            ConstantsAndUtils.diagnosticsOnGoing = false;
                            warmUpTimeLeft = 0;
                            // broadcasting the reset timer value
                            Intent warmUpUpdateIntent = new Intent("WARMUP_TIMER_UPDATE_INTENT_FILTER");
                            warmUpUpdateIntent.putExtra("WARMUP_TIMER_UPDATE_VALUE", warmUpTimeLeft);
                            LocalBroadcastManager.getInstance(BLEDiagnosticsServiceLedsFingerprint.this).sendBroadcast(warmUpUpdateIntent);
                            // Each coefficient goes through Double.parseDouble and back to text,
                            // so a stored "1" is saved as "1.0". The defaults come from
                            // defaultConstantsForLambdas in the order a1, then b1 to b5, and the
                            // six values are joined with commas.
                            String a1Value = "" + Double.parseDouble(sharedPreferences.getString(context
                                    .getString(R.string.a1_shared_pref), "" + defaultConstantsForLambdas[0]));
                            String b1Value = "" + Double.parseDouble(sharedPreferences.getString(context
                                    .getString(R.string.b1_shared_pref), "" + defaultConstantsForLambdas[1]));
                            String b2Value = "" + Double.parseDouble(sharedPreferences.getString(context
                                    .getString(R.string.b2_shared_pref), "" + defaultConstantsForLambdas[2]));
                            String b3Value = "" + Double.parseDouble(sharedPreferences.getString(context
                                    .getString(R.string.b3_shared_pref), "" + defaultConstantsForLambdas[3]));
                            String b4Value = "" + Double.parseDouble(sharedPreferences.getString(context
                                    .getString(R.string.b4_shared_pref), "" + defaultConstantsForLambdas[4]));
                            String b5Value = "" + Double.parseDouble(sharedPreferences.getString(context
                                    .getString(R.string.b5_shared_pref), "" + defaultConstantsForLambdas[5]));
                            String lambdasCoefficients = a1Value + "," + b1Value + "," + b2Value +
                                    "," + b3Value + "," + b4Value + "," + b5Value;
                            boolean readingThermostatationStatus = sharedPreferences
                                    .getBoolean(getString(R.string.thermostatation_toggle_shared_pref),
                                            thermostatation);
                            int readingTemperature = sharedPreferences
                                    .getInt(getString(R.string.thermostatation_temperature_shared_pref),
                                            thermostatationTemperature);
                            int readingThreshold = sharedPreferences
                                    .getInt(getString(R.string.thermostatation_threshold_shared_pref),
                                            thermostatationThreshold);
                            // PWM values for LEDs 1 to 12 from preferences, 0 when a key is
                            // missing, joined in order into one comma list. For example, twelve
                            // values of 5 give "5,5,5,5,5,5,5,5,5,5,5,5".
                            int readLedNumber1 = sharedPreferences.getInt("led1", 0);
                            int readLedNumber2 = sharedPreferences.getInt("led2", 0);
                            int readLedNumber3 = sharedPreferences.getInt("led3", 0);
                            int readLedNumber4 = sharedPreferences.getInt("led4", 0);
                            int readLedNumber5 = sharedPreferences.getInt("led5", 0);
                            int readLedNumber6 = sharedPreferences.getInt("led6", 0);
                            int readLedNumber7 = sharedPreferences.getInt("led7", 0);
                            int readLedNumber8 = sharedPreferences.getInt("led8", 0);
                            int readLedNumber9 = sharedPreferences.getInt("led9", 0);
                            int readLedNumber10 = sharedPreferences.getInt("led10", 0);
                            int readLedNumber11 = sharedPreferences.getInt("led11", 0);

                            String led1Value = "" + readLedNumber1;
                            String led2Value = "" + readLedNumber2;
                            String led3Value = "" + readLedNumber3;
                            String led4Value = "" + readLedNumber4;
                            String led5Value = "" + readLedNumber5;
                            String led6Value = "" + readLedNumber6;
                            String led7Value = "" + readLedNumber7;
                            String led8Value = "" + readLedNumber8;
                            String led9Value = "" + readLedNumber9;
                            String led10Value = "" + readLedNumber10;
                            String led11Value = "" + readLedNumber11;
                            int readLedNumber12 = sharedPreferences.getInt("led12", 0);
                            String led12Value = "" + readLedNumber12;
                            String ledsValues =  led1Value + "," + led2Value + "," + led3Value
                                    + "," + led4Value + "," + led5Value + "," + led6Value + "," +
                                    led7Value + "," + led8Value + "," + led9Value + "," + led10Value +
                                    "," + led11Value + "," + led12Value;
                            // The current wavelength list is joined with commas and no trailing
                            // comma; for example, two entries 400.0 and 410.0 give "400.0,410.0".
                            ArrayList lambdas = ConstantsAndUtils.getLambdas(context);
                            String lambdasString = "";
                            for (int i = 0; i < lambdas.size(); i++) {
                                lambdasString += lambdas.get(i);
                                if (i < lambdas.size() -1) {
                                    lambdasString += ",";
                                }
                            }
                            SmartLog.d(logTag, "lambdas = " + lambdasString);
                            String hamamtsuSharedPref = sharedPreferences
                                    .getString(context.getResources().getString(R.string.hamamtsu_shared_pref),
                                            HAMAMATSU_IN_USE);
                            float time = sharedPreferences
                                    .getFloat(context.getResources().getString(R.string.exposition_shared_pref),
                                            250);
                            int filterSharedPref = sharedPreferences
                                    .getInt(context.getResources().getString(R.string.filter_shared_pref), 1);
                            int averageSharedPref = sharedPreferences
                                    .getInt(context.getResources().getString(R.string.average_shared_pref), 25);
                            // The stored gain flag is negated here, so the default true is written
                            // to the database as 0 and a stored false as 1.
                            boolean gainSharedPref = !sharedPreferences
                                    .getBoolean(context.getResources().getString(R.string.gain_shared_pref),
                                            true);
                            // A missing fw_ble extra leaves bleFirmwareVersion null, so it is
                            // turned into empty text before being stored and logged.
                            if (bleFirmwareVersion == null) {
                                bleFirmwareVersion = "";
                            }
                            String productSN = sharedPreferences.getString(context.getResources()
                                    .getString(R.string.product_sn_shared_pref), "");
                            String sensorSN = sharedPreferences.getString(context.getResources()
                                    .getString(R.string.sensor_sn_shared_pref), "");
                            String BLEmac = sharedPreferences.getString(context.getResources()
                                    .getString(R.string.ble_mac_shared_pref), "");
                            String Wifimac = sharedPreferences.getString(context.getResources()
                                    .getString(R.string.wifi_mac_shared_pref), "");
                            String internalPinginterval = sharedPreferences.getString(getString
                                    (R.string.internal_ping_interval_shared_pref), ConstantsAndUtils
                                    .internalPingInterval);
                            // Local database record of the settings and firmware in use at the end
                            // of the warm-up. It is written before the spectrum verdict sets the
                            // status, so it is kept whether the spectrum passes or not.
                            dbDataSource.storeDiagnosticsInDatabase(lambdasCoefficients,
                                    readingThermostatationStatus == true ? 1 : 0, "" + readingTemperature,
                                    "" + readingThreshold,
                                    wifiFirmwareVersion,
                                    hostFirmwareVersion,
                                    bleFirmwareVersion,
                                    ConstantsAndUtils.darkValues,
                                    ledsValues,
                                    hamamtsuSharedPref,
                                    lambdasString, time,
                                    filterSharedPref, averageSharedPref,
                                    gainSharedPref == true ? 1 : 0, productSN,
                                    sensorSN,
                                    BLEmac,
                                    Wifimac,
                                    internalPinginterval);
                            SmartLog.d(logTag, "------------ Inserting diagnostics:" +
                                    "\n------------ lambdasCoefficients = " + lambdasCoefficients +
                                    "\n------------ thermostationStatus = " + (readingThermostatationStatus == true ? 1 : 0) +
                                    "\n------------ thermostatationTemperature = " + readingTemperature +
                                    "\n------------ thermostatationThreshold = " + readingThreshold +
                                    "\n------------ wifiFirmwareVersion = " + wifiFirmwareVersion +
                                    "\n------------ hostFirmwareVersion = " + hostFirmwareVersion +
                                    "\n------------ bleFirmwareVersion = " + bleFirmwareVersion +
                                    "\n------------ dark = " + ConstantsAndUtils.darkValues +
                                    "\n------------ ledsPWMs = " + ledsValues +
                                    "\n------------ product serial number = " + productSN +
                                    "\n------------ sensor serial number = " + sensorSN +
                                    "\n------------ BLE MAC = " + BLEmac +
                                    "\n------------ Wi-Fi MAC = " + Wifimac +
                                    "\n------------ Internal ping interval = " + internalPinginterval
                            );
                            // spectrum checking
                            if (okSpectrum) {
                                // A passing average finishes the main check with status 10; a
                                // failing one records -4. Either way the flow goes on to the 280
                                // or single LED steps.
                                diagnosticStatus = 10;
                            } else {
                                SmartLog.e(logTag, "The spectrum is not ok.");
                                diagnosticStatus = -4;
                            }
                            // Copied here because the single LED phase will overwrite
                            // diagnosticStatus with -6. completeFingerprintTest puts this verdict
                            // back at the end.
                            finalDiagnosticStatus = diagnosticStatus;
                            SmartLog.d(logTag, "LEDS_FINGERPRINT: set finalDiagnosticStatus to " + finalDiagnosticStatus);
                            // Cleared before switching, so the next spectrum answer reaches the
                            // final-280 branch or, on boards without 280, the flow has already
                            // moved to the single LED phase.
                            finalSpectrumPending = false;
                            // Boards with 12 LEDs and "-280-" in the serial take a final
                            // photodiode reading. The switch with id 1 is answered in the switch
                            // branch, which requests the spectrum because final280Pending is set.
                            if (LEDS_NUMBER == 12 && productSerialNumber.contains("-280-")) {
                                final280Pending = true;
                                HashMap<String, String> params = new HashMap();
                                params.put("parameter_id", "1");
                                NetworkCommunicationUtils.sendCommand(context, "switch_between_hamamatsu_and_280",
                                        params, null, classId);
                                SmartLog.d(logTag, "LEDS_FINGERPRINT: switching to photodiode to get final 280 spectrum...");
                            } else {
                                SmartLog.d(logTag, "LEDS_FINGERPRINT: the board has 11 LEDs, so not switching to " +
                                        "photodiode to get final 280 spectrum.");
                                startSingleLedAcquisition();
                            }
                        } else if (final280Pending) {
                            // Final photodiode reading, stored with the sequence of its request as
                            // FINAL_READING_280.
                            readValues = intent.getStringExtra("READ_VALUES");
                            if (readValues.split(",").length == 2) {
                                readValues = readValues.replace(",", ".");
                            }
                            SpectrumReading spectrum = new SpectrumReading(interpolateSpectrum
                                    (readValues), readValues, FINAL_READING_280, spectrumSequence);
                            spectrumReadings.add(spectrum);
                            SmartLog.d(logTag, "LEDS_FINGERPRINT: received final 280 spectrum " +
                                    "(n. " + spectrumSequence + ")");
                            SmartLog.d(logTag, "LEDS_FINGERPRINT: switching to Hamamatsu...");
                            // hamamatsuRestored makes the coming switch answer start the single
                            // LED phase instead of requesting another spectrum.
                            final280Pending = false;
                            hamamatsuRestored = true;
                            HashMap<String, String> params = new HashMap();
                            params.put("parameter_id", "0");
                            NetworkCommunicationUtils.sendCommand(context, "switch_between_hamamatsu_and_280",
                                    params, null, classId);
                        }
                    }
                } else {
                    // single LED acquisition
                    String readValues = intent.getStringExtra("READ_VALUES");
                    // Same decimal-comma rule as for the other readings: exactly two parts mean
                    // one number.
                    if (readValues.split(",").length == 2) {
                        readValues = readValues.replace(",", ".");
                    }
                    // The counter rises on each single LED spectrum, so these readings are
                    // numbered after the last warm-up request. The reading is tagged with the LED
                    // index that was lit when the answer arrived.
                    spectrumSequence++;
                    SpectrumReading spectrum = new SpectrumReading(interpolateSpectrum
                            (readValues), readValues, SINGLE_LED_FINGERPRINT_SPECTRUM,
                            spectrumSequence, "" + currentLedIndex);
                    spectrumReadings.add(spectrum);
                    SmartLog.d(logTag, "LEDS_FINGERPRINT: Spectrum received (interp.): " + spectrum.interpolatedValues);
                    // LEDs 1 to 11 are each captured once. After the spectrum for LED 10 the index
                    // becomes 11; after the one for LED 11 it is reset to 0, the session is sent
                    // and the test is completed. The setSingleLedPwm call below then receives 0,
                    // takes its default case, lights every LED and sets allLedsOn, so later
                    // spectra no longer advance the index.
                    if (!allLedsOn) {
                        if (currentLedIndex < 11) {
                            currentLedIndex++;
                            SmartLog.d(logTag, "LEDS_FINGERPRINT - Set current LED to " + currentLedIndex);
                        } else {
                            currentLedIndex = 0;
                            SmartLog.d(logTag, "LEDS_FINGERPRINT: All single LED fingerprints acquired. " +
                                    "Sending data to diagnostic server v. 2.");
                            allLedsOn = false;
                            sendDiagnosticsSession();
                            completeFingerprintTest();
                        }
                    }
                    setSingleLedPwm(currentLedIndex);
                }
            } else if (messageType.equalsIgnoreCase("switch_between_hamamatsu_and_280") && intent.getStringExtra
                    ("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Routing of switch answers. Before the final switch back, a switch after the
                // initial 280 reading, with nothing pending, starts the periodic spectra. A switch
                // to the photodiode, at the start or after the final spectrum, requests a
                // spectrum. Once hamamatsuRestored is set, the single LED phase begins.
                SmartLog.d(logTag, "LEDS_FINGERPRINT: Received a SWITCH_BETWEEN_HAMAMATSU_AND_280 answer");
                if (!hamamatsuRestored) {
                    if (initial280Taken && !final280Pending) {
                        startFullSpectraAcquisition();
                    } else {
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: switched to photodiode. Now " +
                                "getting 280 reading...");
                        requestSpectrum();
                    }
                } else {
                    startSingleLedAcquisition();
                }
            } else if (messageType.equalsIgnoreCase("info") && intent.getStringExtra
                    ("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Answer to requestFirmwareInfo. It stores the three firmware versions, empties
                // boardParameters and sends one read_parameters command per id from 0 to
                // parametersNumber - 1. The answers are counted in the read_parameters branch.
                SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: read firmware versions");
                SmartLog.d(logTag, "Received FIRMWARE_VERSION answer");
                retrialsCount = 0;
                intent.getStringExtra("content");
                hostFirmwareVersion = intent.getStringExtra("fw_host");
                wifiFirmwareVersion = intent.getStringExtra("fw_wifi");
                bleFirmwareVersion = intent.getStringExtra("fw_ble");
                SmartLog.d(logTag, "SOCKET - The host is " + hostFirmwareVersion + ", the wifi is " + wifiFirmwareVersion + " and the BLE is " + bleFirmwareVersion);
                SmartLog.d(logTag, "No old diagnostics available in the database. Starting " +
                        "the whole diagnostics process...");
                SmartLog.d(logTag, "SOCKET - Reading board's parameters...");
                boardParameters.clear();
                for (int i = 0; i < BLEMessageDispatcherService.parametersNumber; i++) {
                    HashMap<String, String> params = new HashMap();
                    params.put("parameter_id", "" + i);
                    NetworkCommunicationUtils.sendCommand(context, "read_parameters",
                            params, null, classId);
                }
            } else if (messageType.equalsIgnoreCase("device_monitor")) {
                intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");
                if (battery != null) {
                    if (!"".equals(battery)) {
                        previousBattery = currentBattery;
                        currentBattery = battery;
                        // Comparison example: with minBattery at the MAX_VALUE text and a reading
                        // "3.9", Float.compare is positive, so "3.9" becomes the minimum. With
                        // maxBattery at the MIN_VALUE text, the same reading becomes the maximum.
                        if (Float.compare(Float.parseFloat(minBattery), Float.parseFloat(battery)) > 0) {
                            minBattery = battery;
                        }
                        if (Float.compare(Float.parseFloat(maxBattery), Float.parseFloat(battery)) < 0) {
                            maxBattery = battery;
                        }
                        if ("".equals(sessionBeginningBattery)) {
                            sessionBeginningBattery = currentBattery;
                        }
                    }
                } else {
                    // A missing battery extra moves the old value to previousBattery and sets the
                    // current battery to the not-available text from resources.
                    previousBattery = currentBattery;
                    currentBattery = getString(R.string.temperature_not_available);
                }
            } else if (messageType.equalsIgnoreCase("thermo_monitor")) {
                intent.getStringExtra("content");
                String temp1 = intent.getStringExtra("temperature1");
                String temp2 = intent.getStringExtra("temperature2");
                // Temperatures that are empty or equal to the not-available text are skipped by
                // the empty statement after the if. Any other value updates the current, min and
                // max values and, if it is still unset, the session start value, in the same way
                // as the battery.
                if ("".equals(temp1) || (getString(R.string.temperature_not_available).equals(temp1))) ;
                else {
                    currentTemperatureSensor1 = temp1;
                    if (Float.compare(Float.parseFloat(minTemperatureSensor1), Float.parseFloat(temp1)) > 0) {
                        minTemperatureSensor1 = temp1;
                    }
                    if (Float.compare(Float.parseFloat(maxTemperatureSensor1), Float.parseFloat(temp1)) < 0) {
                        maxTemperatureSensor1 = temp1;
                    }
                    if ("".equals(sessionBeginningTemperature1) ||
                            getString(R.string.temperature_not_available).
                                    equals(sessionBeginningTemperature1)) {
                        sessionBeginningTemperature1 = currentTemperatureSensor1;
                    }
                }
                if ("".equals(temp2) || (getString(R.string.temperature_not_available).equals(temp2))) ;
                else {
                    currentTemperatureSensor2 = temp2;
                    if (Float.compare(Float.parseFloat(minTemperatureSensor2), Float.parseFloat(temp2)) > 0) {
                        minTemperatureSensor2 = temp2;
                    }
                    if (Float.compare(Float.parseFloat(maxTemperatureSensor2), Float.parseFloat(temp2)) < 0) {
                        maxTemperatureSensor2 = temp2;
                    }
                    if ("".equals(sessionBeginningTemperature2) ||
                            getString(R.string.temperature_not_available).
                                    equals(sessionBeginningTemperature2)) {
                        sessionBeginningTemperature2 = currentTemperatureSensor2;
                    }
                }
            } else if (messageType.equalsIgnoreCase("SOCKET_ERROR")) {
                // Socket creation failure is published as status -3. No retry is made and no
                // further command is sent from this branch.
                SmartLog.e(logTag, "Socket creation error.");
                diagnosticStatus = -3;
                SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                broadcastStatus();
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                String messageTypeError = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String requestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                if (requestor.equalsIgnoreCase(classId)) {
                    // retrialsCount is reset to 0 on every good answer, so the limit applies per
                    // step. Commands queued for this service are dropped through EMPTY_QUEUE, then
                    // the failed command is sent again with its parameters.
                    if (retrialsCount < maxRetrialsDuringDiagnostic) {
                        Intent emptyQueueIntent = new Intent("EMPTY_QUEUE");
                        emptyQueueIntent.putExtra("EMPTY_QUEUE_REQUESTOR", classId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(emptyQueueIntent);
                        NetworkCommunicationUtils.sendCommand(context, messageTypeError, (HashMap<String, String>) intent.getSerializableExtra("MESSAGE_TYPE_ERROR_COMMAND_PARAMS"), null, classId);
                        retrialsCount++;
                    } else {
                        SmartLog.e(logTag, "Message type error received.");
                        retrialsCount = 0;
                        diagnosticStatus = -2;
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                        broadcastStatus();
                    }
                }
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra
                    ("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                String command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                if (retrialsCount < maxRetrialsDuringDiagnostic) {
                    NetworkCommunicationUtils.sendCommand(context, command, (HashMap<String, String>) intent.getSerializableExtra("COMMUNICATION_ERROR_COMMAND_PARAMS"), null, classId);
                    retrialsCount++;
                } else {
                    SmartLog.e(logTag, "Communication error answer received.");
                    retrialsCount = 0;
                    diagnosticStatus = -2;
                    SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
                    broadcastStatus();
                }
            } else {
                // Any other message type is only logged. This includes the answers for steps whose
                // requestor does not match, because each matching branch tests the requestor
                // together with the type.
                SmartLog.d(logTag, "Received an intent of a not managed type: " + messageType);
            }
        }
    };

    /**
     * Publishes diagnosticStatus under the status extra on STATUS_UPDATE_INTENT_FILTER. Callers
     * set the static field first, so a listener that reads the field and one that reads the
     * broadcast see the same value.
     */
    private void broadcastStatus() {
        Intent diagnosticStatusUpdateIntent =
                new Intent("STATUS_UPDATE_INTENT_FILTER");
        diagnosticStatusUpdateIntent.putExtra("status", diagnosticStatus);
        LocalBroadcastManager.getInstance(BLEDiagnosticsServiceLedsFingerprint.this)
                .sendBroadcast(diagnosticStatusUpdateIntent);
    }
    /**
     * Runs writeParameters on an AsyncTask background thread instead of the thread that delivered
     * the broadcast. The pre and post hooks are empty, so completion is tracked only through the
     * write answers.
     */
    private class WriteParamsOnTheBoardMessageTask extends AsyncTask<Void, Void, Void> {

        Context context;
        public WriteParamsOnTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Void v) {
        }

        @Override
        protected Void doInBackground(final Void... params) {
            writeParameters(context);
            return null;
        }

    }

    /**
     * Same LEDs-off start as after the parameter writes: resets the LED values, publishes status 1
     * and sends one off command per LED. The answers lead to thermostatation and the DARK
     * spectrum. Used by the LED status check and by resumeAfterOtaError.
     */
    private void startDarkAcquisition(Context context) {
        ConstantsAndUtils.resetLedValues(context);
        SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: LEDs status checked, now " +
                "getting the DARK. Turning leds off...");
        ledsOffPhase = true;
        retrialsCount = 0;
        diagnosticStatus = 1;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
        broadcastStatus();
        for (int ledNumber = 0; ledNumber < LEDS_NUMBER; ledNumber++) {
            HashMap<String, String> params = new HashMap();
            params.put("parameter_id", "" + ledNumber);
            NetworkCommunicationUtils.sendCommand(context, "led_management_off",
                    params, null, classId);
        }
    }

    /**
     * Ends the single LED phase. It clears the ongoing-test flag, restores the verdict saved in
     * finalDiagnosticStatus and broadcasts it. It then stores the current time in
     * perform_leds_fingerprint_test_shared_pref_3, the same key startTestSession sets on ASUS
     * devices.
     */
    private void completeFingerprintTest() {
        ConstantsAndUtils.LEDS_FINGERPRINT_TEST_ONGOING = false;
            diagnosticStatus = finalDiagnosticStatus;
            SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to finalDiagnosticStatus: "
                    + diagnosticStatus);
            broadcastStatus();
            SmartLog.d(logTag, "LEDS_FINGERPRINT: Single LEDs fingerprint acquisition is over. " +
                    "Broadcasting status update set to " + diagnosticStatus + " when the final " +
                    "spectrum was checked.");
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(getString(R.string.perform_leds_fingerprint_test_shared_pref_3),
                    System.currentTimeMillis());
            editor.apply();
            SmartLog.d(logTag, "LEDS_FINGERPRINT: set perform_leds_fingerprint_test_shared_pref_3 " +
                    "because the test is over");
    }

    /**
     * Raises spectrumSequence before sending, so the reading is stored under the number of its
     * request. For example, sequence 3 becomes 4, and the answer that arrives is tagged 4 unless
     * another request has been sent before it.
     */
    private void requestSpectrum() {
        spectrumSequence++;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: Requesting spectrum (sequence n. " + spectrumSequence + ") - 5...");
        NetworkCommunicationUtils.sendCommand(BLEDiagnosticsServiceLedsFingerprint.this, "spectrum",
                null, null, classId);

    }

    /**
     * Sets status -6 and starts at LED 1. setSingleLedPwm sends the on commands, whose answers
     * request a spectrum instead of starting a warm-up now that singleLedAcquisition is true.
     */
    private void startSingleLedAcquisition() {
        diagnosticStatus = -6;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
        broadcastStatus();
        singleLedAcquisition = true;
        //getting single LED fingerprints
        currentLedIndex = 1;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: Starting single LED acquisition. Turning on LED " +
                "n. " + currentLedIndex);
        setSingleLedPwm(currentLedIndex);
    }

    /**
     * Parses raw comma text into floats and passes them, with the current lambdas, to
     * getInterpolatedValues. Its result holds wavelengths at index 0 and values at index 1. The
     * values come back as comma text. A non-numeric token, including an empty string, makes
     * Float.parseFloat throw NumberFormatException.
     */
    private String interpolateSpectrum(final String valuesToInterpolate) {
        String[] rawSplitValues = valuesToInterpolate.split(",");
        ArrayList<Float> recomposedPastValues = new ArrayList<>();
        for (String rawSplitValue : rawSplitValues) {
            recomposedPastValues.add(Float.parseFloat(rawSplitValue));
        }
        ArrayList[] interpolated = ConstantsAndUtils
                .getInterpolatedValues(ConstantsAndUtils.getLambdas(BLEDiagnosticsServiceLedsFingerprint.this), recomposedPastValues);
        ArrayList<Float> interpolatedValues = interpolated[1];
        ArrayList<Float> interpolatedWavelengths = interpolated[0];

        Iterator iterator = interpolatedValues.iterator();
        String valuesString = "";
        while (iterator.hasNext()) {
            valuesString = valuesString + (Float)  iterator.next() + ",";
        }
        // Drops the trailing comma added by the loop, so "1.0,2.5," becomes "1.0,2.5". An empty
        // list would give substring(0, -1), which throws.
        valuesString = valuesString.substring(0, valuesString.length() - 1);
        iterator = interpolatedWavelengths.iterator();
        String wavelengthsString = "";
        while (iterator.hasNext()) {
            wavelengthsString = wavelengthsString + (Float)  iterator.next() + ",";
        }
        wavelengthsString = wavelengthsString.substring(0, wavelengthsString.length() - 1);
        // Only the first interpolation sets the shared grid; later ones compute their wavelengths
        // and then discard them.
        if ("".equals(wavelengths)) {
            wavelengths = wavelengthsString;
        }
        return valuesString; // the actual interpolated values
    }

    /**
     * Clears the read counter so a later parameter read counts from zero, then goes straight to
     * turning the LEDs off, skipping the parameter writes.
     */
    private void resumeAfterOtaError(Context context) {
        parametersReadCount = 0;
        startDarkAcquisition(context);
    }

    /**
     * Runs on the IntentService worker thread. Preferences and the database source are set before
     * the first command because the receivers use both. The receivers are registered once per
     * instance, guarded by receiversRegistered.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        sharedPreferences = getSharedPreferences(
                getString(R.string.preference_file_key), MODE_PRIVATE);
        dbDataSource = new MainDbDataSource(getApplicationContext());
        ConstantsAndUtils.DIAGNOSTIC_PROCESS_IS_OVER = false;
        if (!receiversRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(skipWarmUpReceiver, new IntentFilter("SKIP_WARMUP"));
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(restartWarmUpReceiver, new IntentFilter("RESTART_WARMUP"));
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(bleDisconnectReceiver, new IntentFilter("BLE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(continueAfterOtaErrorReceiver, new
                            IntentFilter("CONTINUE_DIAGNOSTICS_AFTER_OTA_ERROR"));
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(stopDiagnosticsReceiver, new IntentFilter("STOP_DIAGNOSTICS"));
            receiversRegistered = true;

        }
        // The first command of the session; its info answer starts the parameter read.
        requestFirmwareInfo();
        // IntentService stops the service once this method returns, so this loop holds the worker
        // thread until dispatchingOver becomes true. That happens after the session is sent or on
        // a STOP_DIAGNOSTICS request.
        while (!dispatchingOver) {
        }
    }

    /**
     * Returns START_STICKY, asking the system to recreate the service if its process is killed
     * while it is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        return START_STICKY;
    }

    /**
     * Starts the warm-up. It optionally launches the warm-up spectra service, computes the
     * duration in milliseconds and starts a one-second countdown. It then either switches to the
     * photodiode for the opening 280 reading or, on other boards, starts the periodic full spectra
     * at once.
     */
    public void startWarmUpTimer() {
        if (GET_SPECTRA_DURING_WARMUP) {
            if (!ConstantsAndUtils.isServiceRunning(this, GetSpectraDuringWarmUpService.class)) {
                startService(new Intent(this, GetSpectraDuringWarmUpService.class));
                SmartLog.d(logTag, "TEST_MONITOR_SPECTRA_WARMUP: " +
                        "GetSpectraDuringWarmUpService service started");
            } else {
                SmartLog.d(logTag, "TEST_MONITOR_SPECTRA_WARMUP: " +
                        "GetSpectraDuringWarmUpService service already started");
            }
        }
        int warmupDurationInSeconds = sharedPreferences
                .getInt(getResources().getString(R.string.warmup_shared_pref), 900);
        warmupDurationInSeconds = 1200;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: Set warmupDurationInSeconds to " + warmupDurationInSeconds);
        if (ledsFoundAlreadyOn) {
            warmupDurationInSeconds = warmupDurationInSeconds - ledsAlreadyOnSeconds;
            SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn = " + ledsFoundAlreadyOn +
                    " ; since LEDs were already on for " + ledsAlreadyOnSeconds + " seconds, " +
                    "the warm-up duration passes from " + sharedPreferences
                    .getInt(getResources()
                            .getString(R.string.warmup_shared_pref), 900)
                    + " to " + warmupDurationInSeconds);
        } else {
            SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: ledsFoundAlreadyOn = " + ledsFoundAlreadyOn +
                    " ; the warm-up duration is full (LEDs were off or managed by another App)");
        }
        warmUpDurationInSeconds = warmupDurationInSeconds;
        // Worked example: if ledsAlreadyOnSeconds were 1199, then 1200 - 1199 gives 1 second,
        // which is raised to 2, so the timer runs 2000 ms. The full 1200 seconds become 1,200,000
        // ms.
        if (warmUpDurationInSeconds < 2) {
            warmUpDurationInSeconds = 2;
        }
        warmUpDurationInSeconds = warmUpDurationInSeconds * 1000;
        // Any previous countdown is cancelled first so two timers never tick at once when the
        // warm-up starts again.
        if (warmUpTimer != null) {
            warmUpTimer.cancel();
        }
        // Ticks every 1000 ms; each tick stores the remaining time and broadcasts it for display.
        // onFinish clears warmUpRunning before calling warmUpEnded, so the final spectrum answer
        // skips the warm-up branch in messageReceiver and reaches the end-of-warm-up branch.
        warmUpTimer = new CountDownTimer(warmUpDurationInSeconds, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                warmUpTimeLeft = millisUntilFinished;
                Intent warmUpUpdateIntent =
                        new Intent("WARMUP_TIMER_UPDATE_INTENT_FILTER");
                warmUpUpdateIntent.putExtra("WARMUP_TIMER_UPDATE_VALUE", warmUpTimeLeft);
                LocalBroadcastManager.getInstance(BLEDiagnosticsServiceLedsFingerprint.this).sendBroadcast(warmUpUpdateIntent);
            }

            @Override
            public void onFinish() {
                SmartLog.d(logTag, "Warm-up ended");
                warmUpOver = true;
                warmUpRunning = false;
                warmUpEnded();
            }
        }.start();
        // Set after the timer starts, so spectrum answers from here on are treated as warm-up
        // readings.
        warmUpRunning = true;
        if (LEDS_NUMBER == 12 &&
                productSerialNumber.contains("-280-")) {
            // at the beginning, getting a reading with the photodiode,
            // then switching to Hamamatsu
            initial280Taken = false;
            HashMap<String, String> params = new HashMap();
            params.put("parameter_id", "1");
            NetworkCommunicationUtils.sendCommand(BLEDiagnosticsServiceLedsFingerprint.this,
                    "switch_between_hamamatsu_and_280",
                    params, null, classId);
        } else {
            SmartLog.d(logTag, "LEDS_FINGERPRINT: the board has 11 LEDs, so no initial 280 " +
                    "reading is taken");
            initial280Taken = true; // no initial 280 nm reading on this board
            startFullSpectraAcquisition();
        }
    }

    /**
     * Requests one spectrum now, then posts a runnable that repeats every 60 s while the warm-up
     * is not over. Every answer is stored as a SPECTRUM reading. The try block covers only the
     * scheduling call.
     */
    private void startFullSpectraAcquisition() {
        SmartLog.d(logTag, "LEDS_FINGERPRINT: starting full spectra acquisition. Calling " +
                "getLEDsFingerprintSpectrum the 1st time.");
        requestSpectrum();
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!warmUpOver) {
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: starting full spectra acquisition. " +
                                "Calling getLEDsFingerprintSpectrum from the handler");
                        requestSpectrum();
                    }
                    // The runnable reschedules itself only while more than the larger of 60000 ms
                    // and the BLE spectrum answer timeout remains. Example: with a 30000 ms
                    // timeout the limit is 60000, so 90000 ms left reschedules and 50000 ms left
                    // stops.
                    if (!warmUpOver && warmUpTimeLeft > Math.max(60000,
                            BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration)) {
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: starting full spectra acquisition. " +
                                "Scheduling getLEDsFingerprintSpectrum (timerIsOver = "
                                + warmUpOver + " and " + warmUpTimeLeft + " >? " + Math.max(60000,
                                BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration) + ")");
                        handler.postDelayed(this, 60000);
                    } else {
                        SmartLog.d(logTag, "LEDS_FINGERPRINT: not scheduling " +
                                "getLEDsFingerprintSpectrum (timerIsOver = " + warmUpOver + " and " +
                                warmUpTimeLeft + " >? " + Math.max(60000,
                                BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration) + ")");
                    }
                }
            }, 60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the session record. On ASUS devices it also sets
     * perform_leds_fingerprint_test_shared_pref_3 with the current time. It then resets the
     * readings list, reads the signed-in user and product serial, builds the session id and
     * captures the starting battery and temperatures.
     */
    private void startTestSession() {
        if ("asus".equalsIgnoreCase(Build.MANUFACTURER)) {
            // Setting the preference
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(getString(R.string.perform_leds_fingerprint_test_shared_pref_3),
                    System.currentTimeMillis());
            editor.apply();
            SmartLog.d(logTag, "LEDS_FINGERPRINT: set perform_leds_fingerprint_test_shared_pref_3 " +
                    "because it's an ASUS tablet");
        }
        // A fresh list for the session; the DARK and all later readings are added after this
        // point.
        spectrumReadings = new ArrayList<>();
        // getting signed in user to insert him into the diagnostics
        signedInUser = dbDataSource.getSignedInUser();
        userUuid = signedInUser.getUuid();
        productSerialNumber = sharedPreferences
                .getString(getString(R.string.product_sn_shared_pref), "");
        SmartLog.d(logTag, "LEDS_FINGERPRINT: starting test for Smart with serial read from " +
                "shared pref " + productSerialNumber);
        sessionStartTime = System.currentTimeMillis(); // saving session start times to insert it
        // The session id joins serial, user uuid and start time with underscores. For example,
        // serial "SN1", uuid "u1" and start time 5000 give "SN1_u1_5000".
        ConstantsAndUtils.currentSessionId = productSerialNumber + "_" + userUuid + "_" + sessionStartTime;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: SESSION_ID: set session id when leds fingerprint test starts to "
                + ConstantsAndUtils.currentSessionId);
        sessionBeginningBattery = currentBattery;
        sessionBeginningTemperature1 = currentTemperatureSensor1;
        sessionBeginningTemperature2 = currentTemperatureSensor2;
    }

    /**
     * Called from the countdown's onFinish, including when the skip receiver calls it by hand. It
     * publishes status 9, marks the final spectrum as pending and requests it.
     */
    public void warmUpEnded() {
        diagnosticStatus = 9;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
        broadcastStatus();
        SmartLog.d(logTag, "DIAGNOSTICS - SKIP WARM-UP: requesting ref spectrum after warm-up");
        finalSpectrumPending = true;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: requesting spectrum (in warmupEnded - 6) " + diagnosticStatus);
        NetworkCommunicationUtils.sendCommand(this, "spectrum", null, null, classId);
    }


    /**
     * Writes the PWM for the chosen LED, counted from 1, from preferences led1 to led12 into the
     * shared current-value fields, and zero into all the others. It then sends led_management_on
     * for every LED id from 0 to LEDS_NUMBER - 1. Any index outside 1 to 12, such as 0, takes the
     * default case: every LED gets its stored value and allLedsOn becomes true.
     */
    private void setSingleLedPwm(int ledIndex) {
        SmartLog.d(logTag, "LEDS_FINGERPRINT: Setting single LED PWM for n. " + ledIndex + "...");
        switch (ledIndex) {
            case 1:
                ConstantsAndUtils.led1CurrentValue = sharedPreferences.getInt("led1", 0);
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
                ConstantsAndUtils.led2CurrentValue = sharedPreferences.getInt("led2", 0);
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
                ConstantsAndUtils.led3CurrentValue = sharedPreferences.getInt("led3", 0);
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
                ConstantsAndUtils.led4CurrentValue = sharedPreferences.getInt("led4", 0);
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
                ConstantsAndUtils.led5CurrentValue = sharedPreferences.getInt("led5", 0);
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
                ConstantsAndUtils.led6CurrentValue = sharedPreferences.getInt("led6", 0);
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
                ConstantsAndUtils.led7CurrentValue = sharedPreferences.getInt("led7", 0);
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
                ConstantsAndUtils.led8CurrentValue = sharedPreferences.getInt("led8", 0);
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
                ConstantsAndUtils.led9CurrentValue = sharedPreferences.getInt("led9", 0);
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
                ConstantsAndUtils.led10CurrentValue = sharedPreferences.getInt("led10", 0);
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
                ConstantsAndUtils.led11CurrentValue = sharedPreferences.getInt("led11", 0);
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
                ConstantsAndUtils.led12CurrentValue = sharedPreferences.getInt("led12", 0);
                break;
            default:
                ConstantsAndUtils.led1CurrentValue = sharedPreferences.getInt("led1", 0);
                ConstantsAndUtils.led2CurrentValue = sharedPreferences.getInt("led2", 0);
                ConstantsAndUtils.led3CurrentValue = sharedPreferences.getInt("led3", 0);
                ConstantsAndUtils.led4CurrentValue = sharedPreferences.getInt("led4", 0);
                ConstantsAndUtils.led5CurrentValue = sharedPreferences.getInt("led5", 0);
                ConstantsAndUtils.led6CurrentValue = sharedPreferences.getInt("led6", 0);
                ConstantsAndUtils.led7CurrentValue = sharedPreferences.getInt("led7", 0);
                ConstantsAndUtils.led8CurrentValue = sharedPreferences.getInt("led8", 0);
                ConstantsAndUtils.led9CurrentValue = sharedPreferences.getInt("led9", 0);
                ConstantsAndUtils.led10CurrentValue = sharedPreferences.getInt("led10", 0);
                ConstantsAndUtils.led11CurrentValue = sharedPreferences.getInt("led11", 0);
                ConstantsAndUtils.led12CurrentValue = sharedPreferences.getInt("led12", 0);
                allLedsOn = true;
                break;
        }
        // The commands carry only the LED id counted from 0. The PWM levels chosen above live in
        // the ConstantsAndUtils fields, not in these params.
        for (int ledNumber = 0; ledNumber < LEDS_NUMBER; ledNumber++) {
            HashMap<String, String> params = new HashMap();
            params.put("parameter_id", "" + ledNumber);
            NetworkCommunicationUtils.sendCommand(getApplicationContext(),
                    "led_management_on",
                    params, null, classId);
        }
    }

    /**
     * The counter is reset before the two writes so the answer branch counts up to
     * parametersToWriteCount from zero. The params hold only the parameter ids 33 and 34.
     */
    private void writeParameters(Context context) {
        // writing the reading mode parameter
        parametersWrittenCount = 0;
        HashMap<String, String> params = new HashMap();
        params.put("parameter_id", "33");
        NetworkCommunicationUtils.sendCommand(context, "write_parameters",
                params, null, classId);
        // writing the correction factor parameter
        HashMap<String, String> params2 = new HashMap();
        params2.put("parameter_id", "34");
        NetworkCommunicationUtils.sendCommand(context, "write_parameters",
                params2, null, classId);
    }

    /**
     * Builds the upload. It creates one JSON string per reading, plus session, general info, smart
     * device and user info JSON. It then wraps each in its own key, stores the results as
     * not-uploaded reports when the flags allow, and finally sets dispatchingOver so the worker
     * thread ends the service.
     */
    private void sendDiagnosticsSession() {
        productSerialNumber = sharedPreferences
                .getString(getString(R.string.product_sn_shared_pref), "");
        // "C2T" is always appended to the stored tags. For example, "" becomes "C2T" and "lab"
        // becomes "lab,C2T". Each reading adds its own tags after these.
        String sessionTags = sharedPreferences
                .getString(getString(R.string.tags_shared_pref), "");
        if (!"".equals(sessionTags)) {
            sessionTags += "," + "C2T";
        } else {
            sessionTags = "C2T";
        }
        JsonParser jsonParser = new JsonParser();
        String userIdentifier = sharedPreferences.getString(getString(
                R.string.user_type_shared_pref), DEFAULT_USER_TYPE);
        ArrayList<JsonObject> spectra = new ArrayList<>();
        // Two min/max pairs: the first for the DARK values only, the second for every other
        // reading. The minimums start at Float.MAX_VALUE so any value lowers them. The maximums
        // start at Float.MIN_VALUE, the smallest positive float.
        float spectrumMinimumToConsider = Float.MAX_VALUE;
        float spectrumMaximumToConsider = Float.MIN_VALUE;
        float avgSpectrumMinimumToConsider = Float.MAX_VALUE;
        float avgSpectrumMaximumToConsider = Float.MIN_VALUE;
        String refDateTime = "";
        batteryLevel = currentBattery;
        // Stays -1 unless a FINAL_SPECTRUM reading exists, whose timestamp then becomes the
        // session end time.
        long endSessionTime = -1;
        // Each reading type has its own branch. Every branch replaces the not-available
        // temperature text with "n.a.", builds a JSON string through ConstantsAndUtils and widens
        // one min/max pair. The DARK becomes refDateTime; every other type is parsed back and
        // added to spectra with times_used set to 1.
        for (Object obj : spectrumReadings) {
            SpectrumReading readings = (SpectrumReading) obj;
            if (DARK.equals(readings.readingType)) {
                SmartLog.d(logTag, "LEDS_FINGERPRINT: processing DARK - t1 = " + readings.temperature1 + " ; t2 = " + readings.temperature2);
                if (getString(R.string.temperature_not_available).equals(readings.temperature1)) {
                    readings.temperature1 = "n.a.";
                }
                if (getString(R.string.temperature_not_available).equals(readings.temperature2)) {
                    readings.temperature2 = "n.a.";
                }
                // refDateTime ends up holding the dark JSON text, which is later parsed under the
                // dark key. With more than one DARK reading, the last one processed wins.
                refDateTime = ConstantsAndUtils.createDiagnosticsSessionDarkDataJson(
                        productSerialNumber, readings.interpolatedValues, readings.rawValues,
                        wavelengths, readings.temperature1, readings.temperature2,
                        readings.battery, readings.timestamp,
                        userUuid, "leds_fingerprint", sessionTags + ",dark");
                // Values that fail to parse are logged and skipped, so one bad token does not stop
                // the min/max scan.
                String[] spectrumStrings = readings.interpolatedValues.split(",");
                for (String value : spectrumStrings) {
                    try {
                        float mFloat = Float.parseFloat(value);
                        if (Float.compare(spectrumMinimumToConsider, mFloat) > 0) {
                            spectrumMinimumToConsider = mFloat;
                        }
                        if (Float.compare(spectrumMaximumToConsider, mFloat) < 0) {
                            spectrumMaximumToConsider = mFloat;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SmartLog.d(logTag, "LEDS_FINGERPRINT: process is over. DARK = " + refDateTime);
            } else if (SPECTRUM.equals(readings.readingType)) {
                SmartLog.d(logTag, "LEDS_FINGERPRINT: processing spectrum - t1 = " + readings.temperature1
                        + " ; t2 = " + readings.temperature2);
                if (getString(R.string.temperature_not_available).equals(readings.temperature1)) {
                    readings.temperature1 = "n.a.";
                }
                if (getString(R.string.temperature_not_available).equals(readings.temperature2)) {
                    readings.temperature2 = "n.a.";
                }
                // Full warm-up spectra are tagged full_spectrum plus their sequence and use the
                // shared wavelength grid.
                String REFString = ConstantsAndUtils.createDiagnosticsRefJsonForSession(
                        productSerialNumber,
                        "", readings.interpolatedValues, readings.rawValues,
                        wavelengths, readings.temperature1,
                        readings.temperature2, readings.battery,
                        readings.timestamp,
                        userUuid, "leds_fingerprint",
                        sessionTags + ",full_spectrum,sequence_" + readings.sequence, "");
                SmartLog.d(logTag, "LEDS_FINGERPRINT: process is over. Full spectrum (sequence n. " + readings.sequence + ") : " + REFString);
                String[] spectrumStrings = readings.interpolatedValues.split(",");
                for (String value : spectrumStrings) {
                    try {
                        float mFloat = Float.parseFloat(value);
                        if (Float.compare(avgSpectrumMinimumToConsider, mFloat) > 0) {
                            avgSpectrumMinimumToConsider = mFloat;
                        }
                        if (Float.compare(avgSpectrumMaximumToConsider, mFloat) < 0) {
                            avgSpectrumMaximumToConsider = mFloat;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JsonElement refDateTimeElement = jsonParser.parse(REFString.toString());
                JsonObject refDateTimeObject = refDateTimeElement.getAsJsonObject();
                refDateTimeObject.addProperty("times_used", 1);
                spectra.add(refDateTimeObject);
            } else if (READING_280.equals(readings.readingType)) {
                SmartLog.d(logTag, "LEDS_FINGERPRINT: processing 280 spectrum - t1 = " + readings.temperature1
                        + " ; t2 = " + readings.temperature2);
                if (getString(R.string.temperature_not_available).equals(readings.temperature1)) {
                    readings.temperature1 = "n.a.";
                }
                if (getString(R.string.temperature_not_available).equals(readings.temperature2)) {
                    readings.temperature2 = "n.a.";
                }

                // 280 readings pass "280" as their wavelength text instead of the shared grid, and
                // are tagged 280_reading with their sequence.
                String REFString = ConstantsAndUtils.createDiagnosticsRefJsonForSession(
                        productSerialNumber,
                        "", readings.interpolatedValues, readings.rawValues,
                        "280", readings.temperature1,
                        readings.temperature2, readings.battery,
                        readings.timestamp,
                        userUuid, "leds_fingerprint",
                        sessionTags + ",280_reading,sequence_" + readings.sequence, "");
                SmartLog.d(logTag, "LEDS_FINGERPRINT: process is over. 280 reading (sequence n. " + readings.sequence + ") : " + REFString);
                String[] spectrumStrings = readings.interpolatedValues.split(",");
                for (String value : spectrumStrings) {
                    try {
                        float mFloat = Float.parseFloat(value);
                        if (Float.compare(avgSpectrumMinimumToConsider, mFloat) > 0) {
                            avgSpectrumMinimumToConsider = mFloat;
                        }
                        if (Float.compare(avgSpectrumMaximumToConsider, mFloat) < 0) {
                            avgSpectrumMaximumToConsider = mFloat;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JsonElement refDateTimeElement = jsonParser.parse(REFString.toString());
                JsonObject refDateTimeObject = refDateTimeElement.getAsJsonObject();
                refDateTimeObject.addProperty("times_used", 1);
                spectra.add(refDateTimeObject);
            } else if (FINAL_SPECTRUM.equals(readings.readingType)) {
                SmartLog.d(logTag, "LEDS_FINGERPRINT: processing final spectrum - t1 = " + readings.temperature1
                        + " ; t2 = " + readings.temperature2);
                if (getString(R.string.temperature_not_available).equals(readings.temperature1)) {
                    readings.temperature1 = "n.a.";
                }
                if (getString(R.string.temperature_not_available).equals(readings.temperature2)) {
                    readings.temperature2 = "n.a.";
                }
                String REFString = ConstantsAndUtils.createDiagnosticsRefJsonForSession(
                        productSerialNumber,
                        "", readings.interpolatedValues, readings.rawValues,
                        wavelengths, readings.temperature1,
                        readings.temperature2, readings.battery,
                        readings.timestamp,
                        userUuid, "leds_fingerprint",
                        sessionTags + ",full_spectrum,final,sequence_" + readings.sequence, "");
                SmartLog.d(logTag, "LEDS_FINGERPRINT: process is over. Final spectrum (sequence n. " + readings.sequence + ") : " + REFString);
                String[] spectrumStrings = readings.interpolatedValues.split(",");
                for (String value : spectrumStrings) {
                    try {
                        float mFloat = Float.parseFloat(value);
                        if (Float.compare(avgSpectrumMinimumToConsider, mFloat) > 0) {
                            avgSpectrumMinimumToConsider = mFloat;
                        }
                        if (Float.compare(avgSpectrumMaximumToConsider, mFloat) < 0) {
                            avgSpectrumMaximumToConsider = mFloat;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The final spectrum's timestamp marks the end of the session in the session JSON.
                endSessionTime = readings.timestamp;
                JsonElement refDateTimeElement = jsonParser.parse(REFString.toString());
                JsonObject refDateTimeObject = refDateTimeElement.getAsJsonObject();
                refDateTimeObject.addProperty("times_used", 1);
                spectra.add(refDateTimeObject);
            } else if (FINAL_READING_280.equals(readings.readingType)) {
                SmartLog.d(logTag, "LEDS_FINGERPRINT: processing final 280 reading - t1 = " + readings.temperature1
                        + " ; t2 = " + readings.temperature2);
                if (getString(R.string.temperature_not_available).equals(readings.temperature1)) {
                    readings.temperature1 = "n.a.";
                }
                if (getString(R.string.temperature_not_available).equals(readings.temperature2)) {
                    readings.temperature2 = "n.a.";
                }
                String REFString = ConstantsAndUtils.createDiagnosticsRefJsonForSession(
                        productSerialNumber,
                        "", readings.interpolatedValues, readings.rawValues,
                        "280", readings.temperature1,
                        readings.temperature2, readings.battery,
                        readings.timestamp,
                        userUuid, "leds_fingerprint",
                        sessionTags + ",280_reading,final,sequence_" + readings.sequence, "");
                SmartLog.d(logTag, "LEDS_FINGERPRINT: process is over. 280 reading (sequence n. " + readings.sequence + ") : " + REFString);
                String[] spectrumStrings = readings.interpolatedValues.split(",");
                for (String value : spectrumStrings) {
                    try {
                        float mFloat = Float.parseFloat(value);
                        if (Float.compare(avgSpectrumMinimumToConsider, mFloat) > 0) {
                            avgSpectrumMinimumToConsider = mFloat;
                        }
                        if (Float.compare(avgSpectrumMaximumToConsider, mFloat) < 0) {
                            avgSpectrumMaximumToConsider = mFloat;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JsonElement refDateTimeElement = jsonParser.parse(REFString.toString());
                JsonObject refDateTimeObject = refDateTimeElement.getAsJsonObject();
                refDateTimeObject.addProperty("times_used", 1);
                spectra.add(refDateTimeObject);
            } else if (SINGLE_LED_FINGERPRINT_SPECTRUM.equals(readings.readingType)) {
                SmartLog.d(logTag, "LEDS_FINGERPRINT: processing spectrum - t1 = " + readings.temperature1
                        + " ; t2 = " + readings.temperature2);
                if (getString(R.string.temperature_not_available).equals(readings.temperature1)) {
                    readings.temperature1 = "n.a.";
                }
                if (getString(R.string.temperature_not_available).equals(readings.temperature2)) {
                    readings.temperature2 = "n.a.";
                }
                // The LED index is sent as empty text when the reading has none; the single LED
                // readings are built with it set.
                String ledIndex = "";
                if (readings.ledIndex != null) {
                    ledIndex = readings.ledIndex;
                }
                String REFString = ConstantsAndUtils.createDiagnosticsRefJsonForSession(
                        productSerialNumber,
                        "", readings.interpolatedValues, readings.rawValues,
                        wavelengths, readings.temperature1,
                        readings.temperature2, readings.battery,
                        readings.timestamp,
                        userUuid, "leds_fingerprint",
                        sessionTags + ",single_led_spectrum,sequence_" + readings.sequence,
                        ledIndex);
                SmartLog.d(logTag, "LEDS_FINGERPRINT: Single LED spectrum (sequence n. " + readings.sequence + ", "
                        + "leds n. = " + currentLedIndex + ") : " + REFString);
                String[] spectrumStrings = readings.interpolatedValues.split(",");
                for (String value : spectrumStrings) {
                    try {
                        float mFloat = Float.parseFloat(value);
                        if (Float.compare(avgSpectrumMinimumToConsider, mFloat) > 0) {
                            avgSpectrumMinimumToConsider = mFloat;
                        }
                        if (Float.compare(avgSpectrumMaximumToConsider, mFloat) < 0) {
                            avgSpectrumMaximumToConsider = mFloat;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JsonElement refDateTimeElement = jsonParser.parse(REFString.toString());
                JsonObject refDateTimeObject = refDateTimeElement.getAsJsonObject();
                refDateTimeObject.addProperty("times_used", 1);
                spectra.add(refDateTimeObject);
            }
        }

        // Session-level JSON. It uses the start time from startTestSession, the end time from the
        // final spectrum and both min/max pairs; the remaining fields are passed as fixed empty,
        // zero or -1 values.
        String sessionDateTime = ConstantsAndUtils
                .createDiagnosticsSessionJsonV2(productSerialNumber,
                        userIdentifier, userUuid,
                        sessionStartTime,
                        endSessionTime,
                        "",
                        0, "", "",
                        spectrumMinimumToConsider,
                        spectrumMaximumToConsider, avgSpectrumMinimumToConsider,
                        avgSpectrumMaximumToConsider, -1.0F,
                        -1,
                        "", -1.0F,
                        -1.0F, "", "", "",
                        "", 0, new JsonArray(),
                        "leds_fingerprint",
                        sessionTags, 0);
        // Start values and extremes that are empty or equal to the not-available text become
        // "n.a." before the general info is built. Sensor-2 extremes still at their
        // Float.MAX_VALUE and Float.MIN_VALUE starting values, meaning no reading updated them,
        // also become "n.a.".
        if ("".equals(sessionBeginningTemperature1)) {
            sessionBeginningTemperature1 = "n.a.";
        }
        if ("".equals(minTemperatureSensor1)) {
            minTemperatureSensor1 = "n.a.";
        }
        if (Float.compare(Float.MAX_VALUE, Float.parseFloat(minTemperatureSensor2)) == 0) {
            minTemperatureSensor2 = "n.a.";
        }
        if (Float.compare(Float.MIN_VALUE, Float.parseFloat(maxTemperatureSensor2)) == 0) {
            maxTemperatureSensor2 = "n.a.";
        }
        if ("".equals(sessionBeginningTemperature2)) {
            sessionBeginningTemperature2 = "n.a.";
        }
        if (getString(R.string.temperature_not_available).equals(minTemperatureSensor1)) {
            minTemperatureSensor1 = "n.a.";
        }
        if (getString(R.string.temperature_not_available).equals(maxTemperatureSensor1)) {
            maxTemperatureSensor1 = "n.a.";
        }
        if (getString(R.string.temperature_not_available).equals(minTemperatureSensor2)) {
            minTemperatureSensor2 = "n.a.";
        }
        if (getString(R.string.temperature_not_available).equals(maxTemperatureSensor2)) {
            maxTemperatureSensor2 = "n.a.";
        }
        if (getString(R.string.temperature_not_available).equals(sessionBeginningTemperature1)) {
            sessionBeginningTemperature1 = "n.a.";
        }
        if (getString(R.string.temperature_not_available).equals(sessionBeginningTemperature2)) {
            sessionBeginningTemperature2 = "n.a.";
        }
        // now sending the general info
        SmartLog.d(logTag, "LEDS_FINGERPRINT: processing general info - sessionBeginningTemperature1 = " + sessionBeginningTemperature1
                + " ; sessionBeginningTemperature2 = " + sessionBeginningTemperature2);
        // General info JSON: start, current, min and max battery and temperatures for the session,
        // after the "n.a." substitutions above.
        String info_session_general_infoJson =
                ConstantsAndUtils.createDiagnosticsSessionGeneralInfoJson(productSerialNumber,
                userUuid, sessionBeginningTemperature1,
                sessionBeginningTemperature2, sessionBeginningBattery,
                batteryLevel, minTemperatureSensor1, maxTemperatureSensor1,
                minTemperatureSensor2, maxTemperatureSensor2,
                minBattery, maxBattery, "leds_fingerprint", sessionTags);

        // Device settings for the smart device JSON are read fresh from preferences, with the same
        // defaults as elsewhere in this service.
        double a1Double = Double.parseDouble(sharedPreferences.getString(getString(R.string.a1_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[0]));
        double b1Double = Double.parseDouble(sharedPreferences.getString(getString(R.string.b1_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));
        double b2Double = Double.parseDouble(sharedPreferences.getString(getString(R.string.b2_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));
        double b3Double = Double.parseDouble(sharedPreferences.getString(getString(R.string.b3_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));
        double b4Double = Double.parseDouble(sharedPreferences.getString(getString(R.string.b4_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));
        double b5Double = Double.parseDouble(sharedPreferences.getString(getString(R.string.b5_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));
        int readLedNumber1 = sharedPreferences.getInt("led1", 0);
        int readLedNumber2 = sharedPreferences.getInt("led2", 0);
        int readLedNumber3 = sharedPreferences.getInt("led3", 0);
        int readLedNumber4 = sharedPreferences.getInt("led4", 0);
        int readLedNumber5 = sharedPreferences.getInt("led5", 0);
        int readLedNumber6 = sharedPreferences.getInt("led6", 0);
        int readLedNumber7 = sharedPreferences.getInt("led7", 0);
        int readLedNumber8 = sharedPreferences.getInt("led8", 0);
        int readLedNumber9 = sharedPreferences.getInt("led9", 0);
        int readLedNumber10 = sharedPreferences.getInt("led10", 0);
        int readLedNumber11 = sharedPreferences.getInt("led11", 0);
        int readLedNumber12 = sharedPreferences.getInt("led12", 0);
        float time = sharedPreferences
                .getFloat(getString(R.string.exposition_shared_pref), 250);
        String readingMode = sharedPreferences
                .getString(getString(R.string.reading_mode_shared_pref), "");
        int averageLength = sharedPreferences
                .getInt(getString(R.string.average_shared_pref), 25);
        String internalPinginterval = sharedPreferences.getString(getString(R.string
                .internal_ping_interval_shared_pref), ConstantsAndUtils.internalPingInterval);
        int filter = sharedPreferences
                .getInt(getString(R.string.filter_shared_pref), 1);
        // Here a stored true gain becomes 1, the opposite mapping from the one used for the local
        // database record at the end of the warm-up.
        int gain = sharedPreferences
                .getBoolean(getString(R.string.gain_shared_pref), true) == true ? 1 : 0;
        String sensorSN = sharedPreferences.getString(getString(R.string.sensor_sn_shared_pref), "");
        String BLEmac = sharedPreferences.getString(getString(R.string.ble_mac_shared_pref), "");
        String Wifimac = sharedPreferences.getString(getString(R.string.wifi_mac_shared_pref), "");
        String productType = sharedPreferences.getString(getString(R.string.product_type_shared_pref), "");
        String HardwareVersion = sharedPreferences.getString(getString(R.string.hw_version_shared_pref), "");
        String minimumExpectedFirmwareUpgrade = sharedPreferences.getString(getString(R.string
                .min_app_version_to_interact_with_the_firmware_shared_pref), "");
        boolean readingThermostatationStatus = sharedPreferences
                .getBoolean(getString(R.string.thermostatation_toggle_shared_pref),
                        thermostatation);
        int readingTemperature = sharedPreferences
                .getInt(getString(R.string.thermostatation_temperature_shared_pref),
                        thermostatationTemperature);
        int readingThreshold = sharedPreferences
                .getInt(getString(R.string.thermostatation_threshold_shared_pref),
                        thermostatationThreshold);
        int enableAutoUploadToCloud = sharedPreferences
                .getBoolean(getString(R.string.enable_auto_upload_to_cloud_shared_pref),
                        ENABLE_AUTO_UPLOAD_TO_CLOUD) == true ? 1 : 0;
        String info_session_smart_dataJson = ConstantsAndUtils.createDiagnosticsSessionSmartDataJson
                (productSerialNumber,
                        userUuid, a1Double, b1Double, b2Double, b3Double, b4Double, b5Double,
                        readLedNumber1,
                        readLedNumber2,
                        readLedNumber3,
                        readLedNumber4,
                        readLedNumber5,
                        readLedNumber6,
                        readLedNumber7,
                        readLedNumber8,
                        readLedNumber9,
                        readLedNumber10,
                        readLedNumber11,
                        readLedNumber12,
                        time,
                        readingMode,
                        averageLength,
                        internalPinginterval,
                        filter,
                        gain,
                        sensorSN,
                        BLEmac,
                        Wifimac,
                        productType,
                        HardwareVersion,
                        minimumExpectedFirmwareUpgrade,
                        readingThermostatationStatus == true ? 1 : 0,
                        readingTemperature,
                        readingThreshold,
                        enableAutoUploadToCloud,
                        "leds_fingerprint", sessionTags);
        // now preparing users info
        String diagnosticsProfilesJson = ConstantsAndUtils.readJSONFileFromAssets(BLEDiagnosticsServiceLedsFingerprint.this, "PredefinedExperiments.json");
        // The licenses preference holds a JSON object whose licenses member is comma text. It is
        // split into a list, so "a,b" gives two entries.
        String userLicenses = sharedPreferences
                .getString(getString(R.string.available_user_licenses_shared_pref), "");
        JsonObject json = jsonParser.parse(userLicenses).getAsJsonObject();
        userLicenses = json.get("licenses").getAsString();
        String[] array = userLicenses.split(",");
        ArrayList<String> licensesList = new ArrayList<>(Arrays.asList(array));
        String backupLicenseStatus, smartRingLicenseStatus, GoldLicenseStatus;
        // A license status is "n.d." when its preference key is absent; otherwise it is "active"
        // or "inactive" from the stored boolean.
        boolean backupLicenseStatusBoolean = sharedPreferences.contains(getString(R.string
                .backup_enabled_shared_pref));
        if (!backupLicenseStatusBoolean) {
            backupLicenseStatus= "n.d.";
        } else {
            boolean booleanBackupLicenseStatus = sharedPreferences
                    .getBoolean(getString(R.string.backup_enabled_shared_pref), false);
            backupLicenseStatus = booleanBackupLicenseStatus == true ? "active" : "inactive";
        }
        smartRingLicenseStatus = !sharedPreferences.contains(getString(R.string
                .smart_ring_enabled_shared_pref)) ? "n.d." :
                sharedPreferences.getBoolean(getString(R.string.smart_ring_enabled_shared_pref), false)
                        == true ? "active" : "inactive";
        GoldLicenseStatus = !sharedPreferences.contains(getString(R.string
                .is_gold_enabled_shared_pref)) ? "n.d." :
                sharedPreferences.getBoolean(getString(R.string.is_gold_enabled_shared_pref), false)
                        == true ? "active" : "inactive";
        String info_user_infoJson = ConstantsAndUtils.createDiagnosticsSessionUserInfoJson(userUuid
                , userIdentifier,
                dbDataSource, backupLicenseStatus, backupLicenseStatus, smartRingLicenseStatus,
                GoldLicenseStatus,
                diagnosticsProfilesJson, licensesList, "leds_fingerprint", sessionTags);
        // now case TEST_NEW_SESSION_DATA
        SmartLog.d(logTag, "LEDS_FINGERPRINT: " +
                "TEST_NEW_SESSION_DATA: Session JSON = " + sessionDateTime);
        SmartLog.d(logTag, "LEDS_FINGERPRINT: " +
                "TEST_NEW_SESSION_DATA: General info JSON = " + info_session_general_infoJson);
        SmartLog.d(logTag, "LEDS_FINGERPRINT: " +
                "TEST_NEW_SESSION_DATA: User info JSON = " + info_user_infoJson);
        SmartLog.d(logTag, "LEDS_FINGERPRINT: " +
                "TEST_NEW_SESSION_DATA: Smart data JSON = " + info_session_smart_dataJson);
        SmartLog.d(logTag, "LEDS_FINGERPRINT: " +
                "TEST_NEW_SESSION_DATA: Dark JSON = " + refDateTime);
        // The ref objects are copied into a JsonArray in reading order, so the refs report keeps
        // the arrival order of spectrumReadings.
        JsonArray newSpectra = new JsonArray();
        for (JsonObject spectrum : spectra) {
            newSpectra.add(spectrum);
            SmartLog.d(logTag, "LEDS_FINGERPRINT: " +
                    "TEST_NEW_SESSION_DATA: REF JSON = " + spectrum.toString());
        }
        // Each piece is parsed back into a JsonElement and wrapped under its own key (session,
        // general_info, user, smart_device, dark, refs), giving six separate reports.
        JsonElement sessionElement = jsonParser.parse(sessionDateTime);
        JsonElement sessionGeneralInfoElement = jsonParser.parse(info_session_general_infoJson);
        JsonElement userInfoElement = jsonParser.parse(info_user_infoJson);
        JsonElement smartDataElement = jsonParser.parse(info_session_smart_dataJson);
        JsonElement darkElement = jsonParser.parse(refDateTime);
        JsonObject sessionElementObj = new JsonObject();
        sessionElementObj.add("session", sessionElement);
        JsonObject sessionGeneralElementObj = new JsonObject();
        sessionGeneralElementObj.add("general_info", sessionGeneralInfoElement);
        JsonObject userElementObj = new JsonObject();
        userElementObj.add("user", userInfoElement);
        JsonObject smartDataElementObj = new JsonObject();
        smartDataElementObj.add("smart_device", smartDataElement);
        JsonObject darkElementObj = new JsonObject();
        darkElementObj.add("dark", darkElement);
        JsonObject refsObj = new JsonObject();
        refsObj.add("refs", newSpectra);
        // Reports are queued only when the v2 flag is on and the cloud is not detached. Each of
        // the six is stored as a not-uploaded DIAGNOSTICS_REPORT row. The upload service is then
        // started if a pending report list exists and it is not already running; an
        // IllegalStateException from startService is caught and printed.
        if (ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !DETACH_CLOUD) {
            String sessionJson = gson.toJson(sessionElementObj);
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(sessionJson, ConstantsAndUtils
                    .DIAGNOSTICS_REPORT);
            String sessionGeneralJson = gson.toJson(sessionGeneralElementObj);
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(sessionGeneralJson, ConstantsAndUtils
                    .DIAGNOSTICS_REPORT);
            String userJson = gson.toJson(userElementObj);
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(userJson, ConstantsAndUtils
                    .DIAGNOSTICS_REPORT);
            String smartDataJson = gson.toJson(smartDataElementObj);
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(smartDataJson, ConstantsAndUtils
                    .DIAGNOSTICS_REPORT);
            String darkJson = gson.toJson(darkElementObj);
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(darkJson, ConstantsAndUtils
                    .DIAGNOSTICS_REPORT);
            String refsJson = gson.toJson(refsObj);
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(refsJson,
                    ConstantsAndUtils
                            .DIAGNOSTICS_REPORT);
            if (dbDataSource.getListOfNotUploadedReports() != null) {
                if (!ConstantsAndUtils.isServiceRunning(BLEDiagnosticsServiceLedsFingerprint.this,
                        UploadDiagnosticsAndErrorReportsToBackendService.class)) {
                    try {
                        startService(new Intent(BLEDiagnosticsServiceLedsFingerprint.this,
                                UploadDiagnosticsAndErrorReportsToBackendService.class));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                SmartLog.d(logTag, "DIAGNOSTICS: There are no old reports or errors to be uploaded to the " +
                        "diagnostics server");
            }
        } else {
            if (!ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2) {
                SmartLog.d(logTag, ("LEDS_FINGERPRINT: Not sending because " +
                        "ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 flag is false"));
            }
            if (DETACH_CLOUD) {
                SmartLog.d(logTag, ("LEDS_FINGERPRINT: Not sending because DETACH_CLOUD flag is true"));
            }
        }
        // ended case TEST_NEW_SESSION_DATA
        dispatchingOver = true;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: Set dispatchingOver to " + dispatchingOver);
    }

    /**
     * Start or restart point of the flow: status 0 is published and the info command is sent. Its
     * answer triggers the parameter read.
     */
    private void requestFirmwareInfo() {
        diagnosticStatus = 0;
        SmartLog.d(logTag, "LEDS_FINGERPRINT: set diagnosticStatus to " + diagnosticStatus);
        broadcastStatus();
        NetworkCommunicationUtils.sendCommand(BLEDiagnosticsServiceLedsFingerprint.this,
                "info", null, null, classId);
    }

    /**
     * A snapshot of one reading. The timestamp is taken at construction, and the temperatures and
     * battery are copied from the shared current values at that moment, so later monitor updates
     * do not change it. sendDiagnosticsSession may replace the temperatures with "n.a.".
     */
    private class SpectrumReading {
        private long timestamp = System.currentTimeMillis();
        private String interpolatedValues;
        private String rawValues;
        private String temperature1;
        private String temperature2;
        private String battery;
        private String readingType;
        private int sequence;
        private String ledIndex;

        public SpectrumReading(String interpolatedValues, String rawValues, String readingType,
                               int sequence) {
            this.interpolatedValues = interpolatedValues;
            this.rawValues = rawValues;
            this.temperature1 = currentTemperatureSensor1;
            this.temperature2 = currentTemperatureSensor2;
            this.battery = currentBattery;
            this.readingType = readingType;
            this.sequence = sequence;
        }

        /**
         * Variant used in the single LED phase, which also stores the LED index as text for the
         * upload.
         */
        public SpectrumReading(String interpolatedValues, String rawValues, String readingType,
                               int sequence, String ledIndex) {
            this.interpolatedValues = interpolatedValues;
            this.rawValues = rawValues;
            this.temperature1 = currentTemperatureSensor1;
            this.temperature2 = currentTemperatureSensor2;
            this.battery = currentBattery;
            this.readingType = readingType;
            this.sequence = sequence;
            this.ledIndex = ledIndex;
        }

    }

}
