/*
 * Edits the spectrum analyzer's stored settings and exchanges parameters with the board. onCreate
 * opens the preferences file. onCreateView then seeds each control from that file and attaches a
 * listener that writes the same key back, and saveDiagnostics rebuilds the whole diagnostics
 * record from those preferences and passes it to MainDbDataSource. Commands go out through
 * NetworkCommunicationUtils.sendCommand tagged with replyAction, as one message per parameter or
 * LED index for batch commands. messageReceiver matches replies by that tag and counts batch
 * replies in receivedResponses; after a full read it hands parameterMap to ConstantsAndUtils and
 * reloads the inputs through populateFields.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;
import android.os.Bundle;
import android.widget.Toast;
import androidx.annotation.Nullable;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import java.util.ArrayList;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import com.calrerio.smart_analysis.activities.SpectrumAnalyzerActivity;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import android.content.IntentFilter;

/**
 * Settings screen for the spectrum analyzer. Board replies arrive as local broadcasts, and each
 * kind of reply re-enables its own buttons and closes the progress dialog.
 *
 * Settings panel shown inside SpectrumAnalyzerActivity. Most fields are written to
 * SharedPreferences when the keyboard's Done or Enter fires, many then call saveDiagnostics, and
 * LED PWM values go through commit rather than apply. Buttons with touch listeners consume their
 * events and act on a GestureDetector single tap instead of performClick, which is why the
 * accessibility lint is suppressed.
 *
 * Settings screen that runs board commands on AsyncTasks and listens for "MESSAGE_DELIVERED"
 * broadcasts only while the fragment is started.
 */
@SuppressLint("ClickableViewAccessibility")
public class SettingsFragmentForSpectrumAnalyzer extends Fragment {

    /**
     * Tag for the SmartLog calls in the receiver. saveDiagnostics and the reading-mode and
     * ping-interval editors pass the same text as a string literal, so renaming the tag means
     * changing those literals too, or the log lines will split across two tags.
     */
    private final String logTag = "SettingFrgForSpectrumAn";

    /**
     * Root of the inflated settings layout, set at the start of onCreateView. Every findViewById
     * in that method goes through it, and the method returns it to the fragment manager as the
     * fragment's view.
     */
    private View fragmentView;

    /**
     * Inputs bound in onCreateView. After a completed parameter read, populateFields writes the
     * stored values back into most of them, so each bound input must be assigned before any reply
     * can arrive.
     */
    private EditText intervalInput, thresholdInput, filterEditText, bleMacEditText,
                     aCorrectionConstantInput, bCorrectionConstantInput, cCorrectionConstantInput, currentFwVersionEditText,
                     aCorrectionConstant2Input, bCorrectionConstant2Input, cCorrectionConstant2Input, bandwidthInput,
                     aCorrectionConstant3Input, bCorrectionConstant3Input, cCorrectionConstant3Input, startInput,
                     aCorrectionConstant4Input, bCorrectionConstant4Input, cCorrectionConstant4Input, lambda2Input, lambda4Input, lambda5Input,
                     internalPingIntervalInput, productTypeEditText, expositionEditText, requestUpdateFrequencyEditText;

    /**
     * led4, led5, led7, led8 and led11 SavedValue are slots used by the advanced dialog's off
     * toggles. They follow the rule described at led1SavedValue.
     */
    private String offsetText, led8SavedValue, led11SavedValue, led7SavedValue,  led4SavedValue, led5SavedValue;

    /**
     * Text views showing each LED's stored PWM. The update button parses them back with
     * Integer.parseInt, so they must hold plain decimal integers, as every setText here writes
     * them.
     */
    private TextView led1Text, led2Text,  led3Text, led5Text, led6Text, led9Text, led12Text;

    /**
     * Remembered off-toggle texts for LEDs 2, 3, 6, 9 and 10, with the same null-means-nothing
     * rule as led1SavedValue.
     */
    private String led2SavedValue, led3SavedValue, led6SavedValue, led9SavedValue, led10SavedValue;

    /**
     * ledsOn, ledsOff, updateLedValues, readParams and writeParams form one group. A LED or
     * parameter command disables part or all of the group before it starts, and the receiver turns
     * all five back on together when the command finishes.
     */
    private Button exportButton, importButton,
                    led8Button, led1Button,led2Button, led3Button, led5Button, led6Button, led9Button,
                    updateLedValuesButton, readParamsButton, ledsManageButton, advancedLedsManagementButton, sendThermostationParametersButton,
                    requestThermostationMonitoringButton, firmwareVersionButton, ledsOnButton, ledsOffButton;

    /**
     * Anchor view for every Snackbar shown here. Each Snackbar call checks it for null first, so a
     * reply arriving without a layout shows nothing rather than failing.
     */
    private RelativeLayout containerLayout;

    private ImageButton imageButton;

    /**
     * One indeterminate, non-cancelable "please wait" dialog shared by all commands. Each command
     * helper posts a show when it is not already showing, so overlapping commands share one
     * visible dialog. The receiver dismisses it inside try/catch when the matching reply or error
     * arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Single detector built around SingleTapConfirm and shared by every touch listener in the
     * panel and in the advanced dialog. Each listener feeds it every event and acts only when
     * onTouchEvent returns true.
     */
    private GestureDetector gestureDetector;

    /**
     * Toggles whose checked state is stored as a boolean preference on every click. Only the gain
     * and thermostat toggles also refresh the diagnostics record.
     */
    private ToggleButton gainToggleButton, thermostatationToggleButton, colorOnlyModeToggleButton, parallelAnalysisToggleButton, newDarkForEveryAnalysisToggleButton;

    /**
     * Set only by writeAllParameters and writeParameter32 just before they send. The read path
     * compares its count against BLEMessageDispatcherService.parametersNumber instead.
     */
    private int expectedResponses = 0; // the number of responses we expect to get for a batch of messages delivered to the board.
    /**
     * Shared by the read and write paths. Each matching reply adds one, and the completion check
     * puts it back to 0. Example: writeParameter32 sets expectedResponses to 1, so the first
     * write_parameters reply makes 1 == 1 and completes the batch.
     */
    private int receivedResponses = 0; // how many responses for the sending of a batch of messages we get from the board. If it equals the expected responses, we are good to go. It is reset to zero.

    /**
     * Raw TreeMap from integer parameter id to the reported value string, so its keys iterate in
     * ascending id order. readAllParameters clears it before each batch. A repeated id replaces
     * the earlier value, and a reply without parameter_id lands under key -1.
     */
    private NavigableMap parameterMap = new TreeMap();

    /**
     * The PWM bounds span the full unsigned 16-bit range, 0 to 65535.
     *
     * minPwm and maxPwm bound every LED value inclusively and appear in the range toasts.
     *
     * Divisor for the PWM value count, so it must be non-zero.
     */
    int maxPwm = 65535, minPwm = 0, defaultStep = 1;

    /**
     * Sent as the requestor with every command here. Each receiver branch compares the reply's
     * requestor text with it, ignoring case, so replies meant for other screens fall through
     * without touching this panel.
     */
    private String replyAction = "SettingsFragmentForSpectrumAnalyzer"; // fragments can send messages asking for a reply and having a recognizable action in the reply
    /**
     * Dispatches on the MESSAGE_TYPE_DELIVERED extra. LocalBroadcastManager calls onReceive on the
     * main thread, which is why the branches can change buttons, dialogs and fields directly
     * without posting.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every comparison below uses equalsIgnoreCase, so "INFO" and "info" select the same
            // branch.
            String messageDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            String parameterValue;
            int parameterId;
            SmartLog.d(logTag, "---- RECEIVED MESSAGE : " + messageDelivered);

            // Thermostat-control acknowledgement. It re-enables only the send button that
            // SendThermostatationParametersToTheBoardMessageTask disabled in onPreExecute.
            if (messageDelivered.equalsIgnoreCase("thermo_control") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(replyAction)) {

                // Sends a RESET_LAST_ANSWER_TO_COMMAND local broadcast before updating the UI.
                // Only this branch sends it.
                Intent intentReset = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentReset);

                intent.getStringExtra("content");
                sendThermostationParametersButton.setEnabled(true);
                try {
                    // isShowing is checked so that dismiss is called only on a visible dialog. The
                    // catch keeps any exception from dismiss inside onReceive, and the buttons
                    // above are re-enabled before this step in either case.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                }
                if (containerLayout != null) {
                    // The Snackbar's message view is found by the material library's snackbar_text
                    // id and its text is forced to white. The same three-step pattern repeats in
                    // every branch that shows a Snackbar.
                    Snackbar snackbar = Snackbar.make(containerLayout, R.string.thermostatation_parameters_received_by_the_board, Snackbar.LENGTH_LONG);
                    // Set the Snackbars text color to white
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
            else if(messageDelivered.equalsIgnoreCase("thermo_monitor") && replyAction.equalsIgnoreCase(intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR"))){
                // The answer to this screen's monitoring request ends its wait, as the other
                // answers do (the temperatures themselves go to the toolbar); the board's own
                // temperature reports carry no requestor and pass by
                requestThermostationMonitoringButton.setEnabled(true);
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                }
            }
            else if(messageDelivered.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(replyAction)){
                // LED-on replies come one per LED but are not counted here. The first reply that
                // matches replyAction re-enables the whole group and dismisses the dialog.
                ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);writeParamsButton.setEnabled(true);
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                }
                if(containerLayout != null) {
                    Snackbar snackbar = Snackbar.make(containerLayout, getString(R.string.leds_updated), Snackbar.LENGTH_LONG);
                    // Set the Snackbars text color to white
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
            else if(messageDelivered.equalsIgnoreCase("write_parameters") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(replyAction)){
                // Write replies are counted. After writeAllParameters the group stays disabled
                // until parametersNumber replies have arrived; after writeParameter32 one reply is
                // enough. The counter then returns to 0 for the next batch.
                receivedResponses++;
                // The equality test relies on receivedResponses starting each batch at 0. Any
                // extra replies past the target would push the count beyond it, and the counter is
                // not reset in that case.
                if(receivedResponses == expectedResponses) {
                    receivedResponses = 0;
                    ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);writeParamsButton.setEnabled(true);
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                    }
                    if(containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, context.getString(R.string.parameters_written_on_the_board), Snackbar.LENGTH_LONG);
                        // Set the Snackbars text color to white
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            }
            else if(messageDelivered.equalsIgnoreCase("read_parameters") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(replyAction)){
                receivedResponses++;
                // Each read reply carries one parameter: the value as a string and the id as an
                // int, with -1 when the id is missing.
                parameterValue = intent.getStringExtra("parameter_value");
                parameterId = intent.getIntExtra("parameter_id", -1);
                SmartLog.d(logTag, "-------- parameterId is " + parameterId  + " ; parameterValue is " + parameterValue );
                // The value is stored under its id, so a batch filled out of order still iterates
                // in id order.
                parameterMap.put(parameterId, parameterValue);
                // Completion uses parametersNumber directly, matching the length of the loop in
                // readAllParameters. Example: with 40 ids, the 40th matching reply triggers the
                // hand-off.
                if(receivedResponses == BLEMessageDispatcherService.parametersNumber) {
                    // The full map goes to ConstantsAndUtils before populateFields runs, so the
                    // refreshed fields show whatever the preferences hold once that call returns.
                    ConstantsAndUtils.manageParametersReadFromTheBoard(context, parameterMap);
                    receivedResponses = 0;
                    ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);writeParamsButton.setEnabled(true);
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                    }
                    // Reloads the LED texts and the other inputs from the preferences, in the same
                    // way the panel was first filled.
                    populateFields();
                    if(containerLayout != null) {
                        Snackbar snackbar = Snackbar.make(containerLayout, context.getString(R.string.parameters_read_on_the_board), Snackbar.LENGTH_LONG);
                        // Set the Snackbars text color to white
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            }
            else if(messageDelivered.equalsIgnoreCase("info") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(replyAction)){
                intent.getStringExtra("content");
                // Firmware info reply. The three version strings are read from their own extras
                // and joined into one Snackbar, shaped like "Host: X ; wifi : Y ; BLE : Z". A
                // missing extra prints as "null".
                String fw_host = intent.getStringExtra("fw_host"),
                        fw_wifi = intent.getStringExtra("fw_wifi"), fw_ble = intent.getStringExtra("fw_ble");

                firmwareVersionButton.setEnabled(true);
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                }
                if(containerLayout != null) {
                    Snackbar snackbar = Snackbar.make(containerLayout, "Host: " + fw_host + " ; wifi : " + fw_wifi + " ; BLE : " + fw_ble, Snackbar.LENGTH_LONG);
                    // Set the Snackbars text color to white
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
            else if(messageDelivered.equalsIgnoreCase("led_management_off") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(replyAction)){
                // The same five buttons are re-enabled here as in the led_management_on branch.
                ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);writeParamsButton.setEnabled(true);
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                }
                if(containerLayout != null) {
                    Snackbar snackbar = Snackbar.make(containerLayout, context.getString(R.string.turned_leds_off), Snackbar.LENGTH_LONG);
                    // Set the Snackbars text color to white
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
            else if(messageDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // Errors name the failed command and its requestor under their own keys. Only
                // errors for this screen's requests are handled here.
                String errorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(replyAction)) {
                    // A failed LED-on is retried by resending the full batch, one message per LED
                    // index from 0 to LEDS_NUMBER-1. The dialog stays up and the buttons stay
                    // disabled while the receiver waits for the retried replies.
                    if (errorCommand.equalsIgnoreCase("led_management_on")) {
                        SmartLog.e(logTag, "The board could not turn the LEDs on. Sending the message again.");
                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap ledManagementOnMessage = new HashMap();
                            ledManagementOnMessage.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", ledManagementOnMessage, null, replyAction);
                        }
                    } else {
                        // Any other failed command ends the wait: the dialog is dismissed and both
                        // thermostat buttons come back. The LED/parameter group is not re-enabled
                        // in this step.
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                        }
                        sendThermostationParametersButton.setEnabled(true);
                        requestThermostationMonitoringButton.setEnabled(true);
                        // A failed write also shows an alert. The LED/parameter group is
                        // re-enabled only when the user closes that alert.
                        if(errorCommand.equalsIgnoreCase("write_parameters")){
                            // Posted to the main looper's queue, so the alert is built on the UI
                            // thread after onReceive returns.
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.parameters_not_written_on_the_board))
                                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // The button callback is the only place in this path
                                                            // that turns the group back on. A user who never
                                                            // closes the alert leaves the group disabled.
                                                            ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);writeParamsButton.setEnabled(true);
                                                        }
                                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        }
                    }
                }
            }
            else if(messageDelivered.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(replyAction)){
                String missedMessageCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                // LED-on is retried here the same way as in the error branch, with the whole batch
                // sent again under the same requestor tag.
                if(missedMessageCommand.equalsIgnoreCase("led_management_on")) {
                    SmartLog.e(logTag, "The board could not turn the LEDs on. Sending the message again.");
                    for(int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap ledManagementOnMessage = new HashMap();
                        ledManagementOnMessage.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", ledManagementOnMessage, null, replyAction);
                    }
                }
                else if(missedMessageCommand.equalsIgnoreCase("spectrum")) {
                    // A missed spectrum request is resent once, with no parameters. Further
                    // failures come back through this same branch.
                    SmartLog.e(logTag, "The board could not get a spectrum. Sending the message again.");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, replyAction);
                }
                else {
                    // Any other missed command ends the wait like the error branch above, but
                    // without the write alert.
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                    }
                    sendThermostationParametersButton.setEnabled(true);
                    requestThermostationMonitoringButton.setEnabled(true);
                }
            }
        }
    };
    private EditText hwVersionEditText;
    private EditText minAppVersionEditText;

    /**
     * Close button. A confirmed tap asks SpectrumAnalyzerActivity to hide this panel, so the
     * hosting activity must be that class.
     */
    private ImageButton backButton;

    /**
     * Its integer value decides ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON each time the field
     * is saved.
     */
    private EditText readingModeInput;

    /**
     * Free text of exactly 10 characters, or empty. When saved it is copied to
     * ConstantsAndUtils.CORRECTION_FACTOR, and its content is not parsed.
     */
    private EditText correctionConstantInput;

    private EditText productSnInput;

    private EditText sensorSnInput;

    /**
     * Integer target stored under thermostatation_temperature_shared_pref. sendThermostatControl
     * later sends it as "target".
     */
    private EditText thermostatationTemperatureInput;

    /**
     * Integer threshold stored under thermostatation_threshold_shared_pref and sent as
     * "threshold".
     */
    private EditText thermostatationThresholdInput;

    /**
     * Float bound stored under its own preference. Saving it does not refresh the diagnostics
     * record.
     */
    private EditText lowerBoundInput;

    private EditText upperBoundInput;

    private EditText userTypeInput;

    private EditText tagsInput;

    /**
     * Stored under average_shared_pref, the key saveDiagnostics reads as the average count, with
     * 25 as the default.
     */
    private EditText scansInput;

    /**
     * Shows and stores the a1 coefficient. lambda3 through lambda7 hold b1 through b5, so the
     * field names do not follow the key names.
     */
    private EditText lambda1Input;

    private EditText lambda3Input;

    private EditText lambda6Input;

    private EditText lambda7Input;

    /**
     * Warm-up value, with 900 as the default. Only non-negative integers are stored, and saving
     * does not refresh diagnostics.
     */
    private EditText warmupInput;

    private EditText wifiMacInput;

    /**
     * Stored as typed, even when empty, unlike the serial and MAC fields, which skip empty text.
     */
    private EditText hwVersionInput;

    private EditText minAppVersionInput;

    private Button saveUserTypeButton;

    private Button saveTagsButton;

    /**
     * Starts a write of all parameters. The receiver re-enables it with the rest of the group
     * after the counted replies.
     */
    private Button writeParamsButton;

    private Button led10Button;

    private Button led11Button;

    private Button led12Button;

    private TextView led4Text;

    private Button led4Button;

    private TextView led7Text;

    private Button led7Button;

    private TextView led8Text;

    private TextView led10Text;

    private TextView led11Text;

    /**
     * Remembered texts for the advanced dialog's off toggles, one per LED. null means nothing is
     * remembered, and restoring then yields "0". Each ledNSavedValue holds LED N.
     */
    private String led1SavedValue;

    private String led12SavedValue;

    /**
     * Opened in onCreate from preference_file_key in private mode. Every read and write in this
     * class goes through this one object, and onCreateView depends on it already being set.
     */
    SharedPreferences preferences;

    /**
     * Sets the label and the background together so an off toggle's text and colour stay paired.
     * The dialog uses "ON" with circle_button and "OFF" with circle_button_red.
     */
    private void setButtonStyle(Button button, String text, int id) {
        button.setText(text);
        button.setBackgroundResource(id);
    }

    /**
     * Reloads the inputs from the preferences after a completed parameter read, with the same keys
     * and defaults that onCreateView uses. It leaves scans, filter, warm-up, the bounds, the
     * thermostat values, the toggles, user type, tags and the update interval unchanged.
     */
    private void populateFields() {
        // Each "ledN" key feeds ledNText. Missing keys show as 0.
        led1Text.setText("" + preferences.getInt("led1", 0));
        led2Text.setText("" + preferences.getInt("led2", 0));
        led3Text.setText("" + preferences.getInt("led3", 0));
        led4Text.setText("" + preferences.getInt("led4", 0));
        led5Text.setText("" + preferences.getInt("led5", 0));
        led6Text.setText("" + preferences.getInt("led6", 0));
        led7Text.setText("" + preferences.getInt("led7", 0));
        led8Text.setText("" + preferences.getInt("led8", 0));
        led9Text.setText("" + preferences.getInt("led9", 0));
        led10Text.setText("" + preferences.getInt("led10", 0));
        led11Text.setText("" + preferences.getInt("led11", 0));
        led12Text.setText("" + preferences.getInt("led12", 0));

        // The lambda fields are string preferences defaulting to defaultConstantsForLambdas[0]
        // through [5], in the a1, b1 to b5 order that saveDiagnostics also follows.
        lambda1Input.setText(preferences.getString(getString(R.string.a1_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[0]));
        lambda3Input.setText(preferences.getString(getString(R.string.b1_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));

        lambda4Input.setText(preferences.getString(getString(R.string.b2_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));

        lambda5Input.setText(preferences.getString(getString(R.string.b3_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));

        lambda6Input.setText(preferences.getString(getString(R.string.b4_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));

        lambda7Input.setText(preferences.getString(getString(R.string.b5_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));

        // Exposition is a float preference, so the default 250 displays as "250.0".
        expositionEditText.setText("" + preferences.getFloat(getString(R.string.exposition_shared_pref), 250));

        readingModeInput.setText(preferences.getString(getString(R.string.reading_mode_shared_pref), ""));

        correctionConstantInput.setText(preferences.getString(getString(R.string.correction_constant_shared_pref), ""));
        aCorrectionConstantInput.setText(preferences.getString(getString(R.string.a_correction_constant_shared_pref), ""));
        bCorrectionConstantInput.setText(preferences.getString(getString(R.string.b_correction_constant_shared_pref), ""));
        cCorrectionConstantInput.setText(preferences.getString(getString(R.string.c_correction_constant_shared_pref), ""));
        aCorrectionConstant2Input.setText(preferences.getString(getString(R.string.a_correction_constant_shared_pref_2), ""));
        bCorrectionConstant2Input.setText(preferences.getString(getString(R.string.b_correction_constant_shared_pref_2), ""));
        cCorrectionConstant2Input.setText(preferences.getString(getString(R.string.c_correction_constant_shared_pref_2), ""));
        aCorrectionConstant3Input.setText(preferences.getString(getString(R.string.a_correction_constant_shared_pref_3), ""));
        bCorrectionConstant3Input.setText(preferences.getString(getString(R.string.b_correction_constant_shared_pref_3), ""));
        cCorrectionConstant3Input.setText(preferences.getString(getString(R.string.c_correction_constant_shared_pref_3), ""));
        aCorrectionConstant4Input.setText(preferences.getString(getString(R.string.a_correction_constant_shared_pref_4), ""));
        bCorrectionConstant4Input.setText(preferences.getString(getString(R.string.b_correction_constant_shared_pref_4), ""));
        cCorrectionConstant4Input.setText(preferences.getString(getString(R.string.c_correction_constant_shared_pref_4), ""));

        productSnInput.setText((preferences.getString(getString(R.string.product_sn_shared_pref), "")));
        sensorSnInput.setText((preferences.getString(getString(R.string.sensor_sn_shared_pref), "")));
        bleMacEditText.setText(preferences.getString(getString(R.string.ble_mac_shared_pref), ""));
        wifiMacInput.setText((preferences.getString(getString(R.string.wifi_mac_shared_pref), "")));
        productTypeEditText.setText((preferences.getString(getString(R.string.product_type_shared_pref), "")));

        hwVersionInput.setText(preferences.getString(getString(R.string.hw_version_shared_pref), ""));

        minAppVersionInput.setText(preferences.getString(getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), ""));

        currentFwVersionEditText.setText(preferences.getString(getString(R.string.current_installed_fw_version_shared_pref), ""));

        // The stored interval is hexadecimal; it is shown in base 10
        int internalPingIntervalBase10 = Integer.parseInt(preferences.getString(
                getString(R.string.internal_ping_interval_shared_pref),
                ConstantsAndUtils.internalPingInterval), 16);
        // Example: a stored "3c" parses as 60 and the field shows "60". A stored text that is not
        // valid hexadecimal makes parseInt throw.
        internalPingIntervalInput.setText("" + internalPingIntervalBase10);
    }

    /**
     * Runs inside ReadParamsOnTheBoardMessageTask.doInBackground, off the UI thread. For that
     * reason the dialog show is posted to the main looper instead of being called directly.
     */
    private void readAllParameters(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        // Cleared before the batch so that the receiver's map holds only this run's replies when
        // the count completes.
        parameterMap.clear();
        // Sends one read_parameters command per id from 0 to parametersNumber-1, each with its id
        // as a string under parameter_id and each tagged with replyAction.
        for (int i = 0; i < BLEMessageDispatcherService.parametersNumber; i++) {
            HashMap wrapperMap = new HashMap();
            wrapperMap.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "read_parameters", wrapperMap, null, replyAction);
        }
    }

    /**
     * Asks the board for its firmware info. The "info" reply branch re-enables
     * firmwareVersionButton, which RequestFirmwareVersionToTheBoardMessageTask disabled in
     * onPreExecute.
     */
    private void requestInfo(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        NetworkCommunicationUtils.sendCommand(getActivity(), "info", null, null, replyAction);
    }

    /**
     * Sends thermo_monitor with no payload. Its tagged reply re-enables
     * requestThermostationMonitoringButton and dismisses the dialog.
     */
    private void requestThermoMonitor() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        NetworkCommunicationUtils.sendCommand(getActivity(), "thermo_monitor", null, null, replyAction);

    }

    /**
     * Sends led_management_off once per LED index, 0 to LEDS_NUMBER-1, all tagged with
     * replyAction. It passes the task's context to sendCommand, where most helpers pass
     * getActivity().
     */
    private void turnOffAllLeds(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        // Each message carries only its LED index, written as a decimal string, for example "0" to
        // "11" if LEDS_NUMBER is 12.
        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
            HashMap wrapperMap = new HashMap();
            wrapperMap.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(context, "led_management_off", wrapperMap, null, replyAction);
        }
    }

    /**
     * Counterpart of turnOffAllLeds for led_management_on. This is the batch that the error and
     * communication-error branches resend.
     */
    private void turnOnAllLeds(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
            HashMap wrapperMap = new HashMap();
            wrapperMap.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(context, "led_management_on", wrapperMap, null, replyAction);
        }
    }

    /**
     * Builds the thermo_control payload from the stored toggle, target and threshold, each as a
     * string. Example: toggle on, temperature 37 and threshold 2 give enable "1", target "37" and
     * threshold "2".
     */
    private void sendThermostatControl() {
        boolean thermostatationToggle = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation);
        int thermostatationTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature);
        int thermostatationThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold);

        HashMap wrapperMap = new HashMap();
        // The boolean toggle is sent as "1" or "0". The defaults come from ConstantsAndUtils when
        // a key has never been saved.
        wrapperMap.put("enable", thermostatationToggle ? "1" : "0");
        wrapperMap.put("target", "" + thermostatationTemperature);
        wrapperMap.put("threshold", "" + thermostatationThreshold);
        // The show is posted because this method runs in doInBackground. The command is sent right
        // after, without waiting for the dialog to appear.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        NetworkCommunicationUtils.sendCommand(getActivity(), "thermo_control", wrapperMap, null, replyAction);
    }

    /**
     * Rebuilds the whole diagnostics record from the preferences, not from the fields on screen.
     * Callers therefore store their value first. apply() updates the in-memory preferences at
     * once, so the reads below already see the new value.
     */
    private void saveDiagnostics() {
        // A new MainDbDataSource is created on each call from the application context, so the call
        // does not hold on to the activity.
        MainDbDataSource db = new MainDbDataSource(getActivity().getApplicationContext());

        // The six coefficients are parsed as doubles. A stored text that does not parse makes
        // parseDouble throw before the record is written.
        double a1 = Double.parseDouble(preferences.getString(getActivity().getString(R.string.a1_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[0]));
        double b1 = Double.parseDouble(preferences.getString(getActivity().getString(R.string.b1_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));
        double b2 = Double.parseDouble(preferences.getString(getActivity().getString(R.string.b2_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));
        double b3 = Double.parseDouble(preferences.getString(getActivity().getString(R.string.b3_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));
        double b4 = Double.parseDouble(preferences.getString(getActivity().getString(R.string.b4_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));
        double b5 = Double.parseDouble(preferences.getString(getActivity().getString(R.string.b5_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));
        // The doubles are printed back in Java's format and joined with commas. Example: stored
        // "1" and "0.5" appear as "1.0,0.5,...".
        String lambdas = a1 + "," + b1 + "," + b2 + "," + b3 + "," + b4 + "," + b5;

        // The toggle is stored in the record as 1 or 0.
        int thermostatationToggle = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation) ? 1 : 0;
        int thermostatationTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature);
        int thermostatationThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold);

        // The twelve LED PWMs are read from their integer keys, with 0 for a missing key.
        String led1 = "" + preferences.getInt("led1", 0);
        String led2 = "" + preferences.getInt("led2", 0);
        String led3 = "" + preferences.getInt("led3", 0);
        String led4 = "" + preferences.getInt("led4", 0);
        String led5 = "" + preferences.getInt("led5", 0);
        String led6 = "" + preferences.getInt("led6", 0);
        String led7 = "" + preferences.getInt("led7", 0);
        String led8 = "" + preferences.getInt("led8", 0);
        String led9 = "" + preferences.getInt("led9", 0);
        String led10 = "" + preferences.getInt("led10", 0);
        String led11 = "" + preferences.getInt("led11", 0);
        String led12 = "" + preferences.getInt("led12", 0);
        // Joined in LED order with commas. Example: LED1 100 and the rest 0 give
        // "100,0,0,0,0,0,0,0,0,0,0,0".
        String ledsPWMs = led1 + "," + led2 + "," + led3 + "," + led4 + "," + led5 + "," + led6 + "," + led7
                + "," + led8 + "," + led9 + "," + led10 + "," + led11 + "," + led12;


        // The list from ConstantsAndUtils.getLambdas is joined with commas and no trailing comma.
        // An empty list gives an empty string.
        ArrayList lambdasList = ConstantsAndUtils.getLambdas(getActivity());
        String lambdasStr = "";
        for (int i = 0; i < lambdasList.size(); i++) {
            lambdasStr = lambdasStr + lambdasList.get(i);
            if (i < lambdasList.size() - 1)
                lambdasStr = lambdasStr + ",";
        }

        SmartLog.d("SettingFrgForSpectrumAn", "lambdas = " + lambdasStr);

        // Read with ConstantsAndUtils.HAMAMATSU_IN_USE as the default.
        String hamamatsu = preferences.getString(getActivity().getResources().getString(R.string.hamamtsu_shared_pref), ConstantsAndUtils.HAMAMATSU_IN_USE);
        // These defaults match the editors: exposition 250, filter 1 and average 25.
        float exposition = preferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
        int filter = preferences.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
        int average = preferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
        // Gain is inverted for the record. Checked (true, also the default) becomes 0, and
        // unchecked becomes 1.
        int gain = preferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true) ? 0 : 1;
        String productSn = preferences.getString(getActivity().getResources().getString(R.string.product_sn_shared_pref), "");
        String sensorSn = preferences.getString(getActivity().getResources().getString(R.string.sensor_sn_shared_pref), "");
        String bleMac = preferences.getString(getActivity().getResources().getString(R.string.ble_mac_shared_pref), "");
        String wifiMac = preferences.getString(getActivity().getResources().getString(R.string.wifi_mac_shared_pref), "");
        // Kept in the hexadecimal text form that the ping-interval editor writes, not converted to
        // base 10.
        String internalPingInterval = preferences.getString(
                getString(R.string.internal_ping_interval_shared_pref),
                ConstantsAndUtils.internalPingInterval);
        // darkValues is taken directly from ConstantsAndUtils, not from the preferences, so the
        // record reflects its current in-memory value.
        db.updateDiagnosticsInDb(lambdas, thermostatationToggle, "" + thermostatationTemperature,
                "" + thermostatationThreshold, ConstantsAndUtils.darkValues, ledsPWMs, hamamatsu,
                lambdasStr, exposition, filter, average, gain, productSn, sensorSn, bleMac, wifiMac,
                internalPingInterval);

        SmartLog.d("SettingFrgForSpectrumAn", "------------ Updating diagnostics:\n------------ lambdasCoefficients = " + lambdas +
                "\n------------ thermostationStatus = " + thermostatationToggle +
                "\n------------ thermostatationTemperature = " + thermostatationTemperature +
                "\n------------ thermostatationThreshold = " + thermostatationThreshold +
                "\n------------ dark = " + ConstantsAndUtils.darkValues +
                "\n------------ ledsPWMs = " + ledsPWMs + "\n------------ Internal ping interval = " + internalPingInterval);

        // Ends every successful save with the hamamatsu_toast message, so editors that call this
        // show two toasts.
        Toast.makeText(getActivity(), getString(R.string.hamamatsu_toast), Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes only parameter 32. The ping-interval editor calls it after storing the new interval.
     */
    private void writeParameter32(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        // Set before the send so the receiver compares the write replies against this batch's size
        // of one.
        expectedResponses = 1;
        HashMap<String, String> wrapperMap = new HashMap<>();
        wrapperMap.put("parameter_id", "32");
        NetworkCommunicationUtils.sendCommand(getActivity(), "write_parameters", wrapperMap, null, replyAction);

    }

    /**
     * Sets expectedResponses to parametersNumber, then sends one write_parameters command per id,
     * 0 to parametersNumber-1, all tagged with replyAction.
     */
    private void writeAllParameters(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        // The target equals the number of messages sent, so each id must be answered once for the
        // batch to complete.
        expectedResponses = BLEMessageDispatcherService.parametersNumber;
        for (int i = 0; i < BLEMessageDispatcherService.parametersNumber; i++) {
            HashMap wrapperMap = new HashMap();
            wrapperMap.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "write_parameters", wrapperMap, null, replyAction);
        }
    }

    /**
     * Opening the preferences here ensures they exist before onCreateView seeds the controls from
     * them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Inflates the panel and wires every control. Each control gets its first text from the
     * preferences, and its listener writes back to the same key.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        fragmentView = inflater.inflate(R.layout.fragment_settings_for_spectrum_analyzer_details, container, false);

        // The detector is created before any touch listener that uses it is attached.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        containerLayout = fragmentView.findViewById(R.id.containerLL);

        backButton = fragmentView.findViewById(R.id.closeButton);

        // Highlights the button on press and clears the highlight on release or cancel. Every
        // event is also passed to the shared detector.
        backButton.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    ImageButton btn = (ImageButton) v;
                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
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

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                ((SpectrumAnalyzerActivity) getActivity()).hideSettings();
            }

            // Returns true for every event, including ACTION_DOWN, so the rest of the gesture
            // keeps reaching this listener and the detector can confirm the tap.
            return true;
        });

        // Built once for each view creation. Not being cancelable means back presses do not close
        // it, so only the receiver's dismiss calls do.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);

        progressDialog.setMessage(getActivity().getString(R.string.please_wait));

        progressDialog.setIndeterminate(true);

        progressDialog.setCancelable(false);

        updateLedValuesButton = fragmentView.findViewById(R.id.updateLedValues);

        // Reads the twelve LED texts, stores them if all of them are within 0 to 65535, and then
        // starts an LED-on batch. Any text that is not an integer throws inside the try, and
        // pwm_not_integer_error is shown instead.
        updateLedValuesButton.setOnClickListener(v -> {

            try {

                // Empty text or a value beyond the int range also throws here, and it lands in the
                // same catch.
                int l1Value = Integer.parseInt(led1Text.getText().toString());
                int l2Value = Integer.parseInt(led2Text.getText().toString());
                int l3Value = Integer.parseInt(led3Text.getText().toString());
                int l4Value = Integer.parseInt(led4Text.getText().toString());
                int l5Value = Integer.parseInt(led5Text.getText().toString());
                int l6Value = Integer.parseInt(led6Text.getText().toString());
                int l7Value = Integer.parseInt(led7Text.getText().toString());
                int l8Value = Integer.parseInt(led8Text.getText().toString());
                int l9Value = Integer.parseInt(led9Text.getText().toString());
                int l10Value = Integer.parseInt(led10Text.getText().toString());
                int l11Value = Integer.parseInt(led11Text.getText().toString());
                int l12Value = Integer.parseInt(led12Text.getText().toString());

                // All twelve values must lie in [minPwm, maxPwm]. One out-of-range value, for
                // example 70000 on LED3, skips the save and shows the range toast.
                if (l1Value >= minPwm && l1Value <= maxPwm && l2Value >= minPwm && l2Value <= maxPwm && l3Value >= minPwm && l3Value <= maxPwm
                        && l4Value >= minPwm && l4Value <= maxPwm && l5Value >= minPwm && l5Value <= maxPwm && l6Value >= minPwm && l6Value <= maxPwm
                        && l7Value >= minPwm && l7Value <= maxPwm && l8Value >= minPwm && l8Value <= maxPwm && l9Value >= minPwm && l9Value <= maxPwm
                        && l10Value >= minPwm && l10Value <= maxPwm && l11Value >= minPwm && l11Value <= maxPwm && l12Value >= minPwm && l12Value <= maxPwm
                ) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putInt("led1", l1Value);

                    editor.putInt("led2", l2Value);

                    editor.putInt("led3", l3Value);

                    editor.putInt("led4", l4Value);

                    editor.putInt("led5", l5Value);

                    editor.putInt("led6", l6Value);

                    editor.putInt("led7", l7Value);

                    editor.putInt("led8", l8Value);

                    editor.putInt("led9", l9Value);

                    editor.putInt("led10", l10Value);

                    editor.putInt("led11", l11Value);

                    editor.putInt("led12", l12Value);

                    // commit() returns only after the write completes, so the new values are
                    // stored before ConstantsAndUtils.resetLedValues runs.
                    editor.commit();

                    // resetLedValues and saveDiagnostics run only in the in-range branch, after
                    // the commit.
                    ConstantsAndUtils.resetLedValues(getActivity());

                    saveDiagnostics();

                } else {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

                // Disabling the group and sending the LED-on batch follow both outcomes of the
                // range check. The first led_management_on reply re-enables the group.
                updateLedValuesButton.setEnabled(false);

                ledsOnButton.setEnabled(false);

                ledsOffButton.setEnabled(false);

                writeParamsButton.setEnabled(false);

                readParamsButton.setEnabled(false);

                // getContext() is handed to the task, which passes it to turnOnAllLeds for
                // sendCommand.
                new SendLedOnMessageTask(getContext()).execute();

            } catch (Exception pwmExc) {

                // Catches any exception from the parsing or the steps above and reports it as a
                // non-integer PWM.
                Toast.makeText(getActivity(), getString(R.string.pwm_not_integer_error), Toast.LENGTH_SHORT).show();
            }
        });

        writeParamsButton = fragmentView.findViewById(R.id.writeParamsOnTheBoard);

        // Works only with a BLE connection. Otherwise a white-text Snackbar reports that the board
        // is not connected.
        writeParamsButton.setOnClickListener(v -> {

            // The flag is read from ConstantsAndUtils at click time, so a connection that drops
            // later is not detected by this check.
            if (ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE) {

                writeParamsButton.setEnabled(false);

                updateLedValuesButton.setEnabled(false);

                new WriteParamsOnTheBoardMessageTask(getContext()).execute();

            } else {

                if (containerLayout != null) {

                    Snackbar snack = Snackbar.make(containerLayout, R.string.not_connected_to_smart, Snackbar.LENGTH_LONG);
                    View view = snack.getView();
                    TextView tv = view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snack.show();
                }
            }
        });

        readParamsButton = fragmentView.findViewById(R.id.readParamsOnTheBoard);

        // Disables write, read and update until the receiver has counted parametersNumber read
        // replies.
        readParamsButton.setOnClickListener(v -> {

            if (ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE) {

                writeParamsButton.setEnabled(false);

                readParamsButton.setEnabled(false);

                updateLedValuesButton.setEnabled(false);

                new ReadParamsOnTheBoardMessageTask(getContext()).execute();

            } else {

                if (containerLayout != null) {

                    Snackbar snack = Snackbar.make(containerLayout, R.string.not_connected_to_smart, Snackbar.LENGTH_LONG);
                    View view = snack.getView();
                    TextView tv = view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snack.show();
                }
            }
        });

        expositionEditText = fragmentView.findViewById(R.id.expositionEditText);

        expositionEditText.setTextColor(Color.BLACK);

        // Seeded from a float preference, so the text looks like "250.0".
        expositionEditText.setText(preferences.getFloat(getString(R.string.exposition_shared_pref), 250) + "");

        expositionEditText.setOnEditorActionListener((v, actionId, event) -> {

            // Fires on a hardware Enter key or the IME Done action. Because && binds tighter than
            // ||, the test reads as (event non-null and Enter) or Done.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String exposition = expositionEditText.getText().toString();

                // Empty text is ignored with no toast, leaving the stored value unchanged.
                if (!"".equals(exposition)) {

                    // Accepts 100 to 2000 inclusive. "100" and "2000" pass, while "99.9" and
                    // "2000.5" show exposition_limits_wrong.
                    if (Float.parseFloat(exposition) >= 100f && Float.parseFloat(exposition) <= 2000f) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putFloat(getString(R.string.exposition_shared_pref), Float.parseFloat(exposition));

                        editor.apply();

                        // The diagnostics update runs only after the new value has been applied,
                        // so it reads the new exposition.
                        saveDiagnostics();

                        Toast.makeText(getActivity(), getString(R.string.exposition_toast), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.exposition_limits_wrong, 100f, 2000f), Toast.LENGTH_SHORT).show();
                    }
                }

            }

            // Returning false means the action is not consumed, so the editor's default handling
            // for it also runs.
            return false;
        });

        readingModeInput = fragmentView.findViewById(R.id.readingModeEditText);

        readingModeInput.setTextColor(Color.BLACK);

        readingModeInput.setText(preferences.getString(getString(R.string.reading_mode_shared_pref), ""));
        // Reading mode is stored exactly as typed, even when it is not a number.
        readingModeInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                // The text is applied before it is parsed, so a non-numeric value stays stored
                // while the flag below falls back to false.
                String input = readingModeInput.getText().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.reading_mode_shared_pref), input);
                editor.apply();

                saveDiagnostics();

                // Example: "2" sets the flag to true, "0" or "-1" sets it to false, and "x" throws
                // NumberFormatException, which the catch turns into false.
                try {

                    // a positive reading mode turns on only the specific LEDs
                    ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON = ((Integer.parseInt(input)) > 0);

                    SmartLog.d("SettingFrgForSpectrumAn", "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);

                } catch (Exception wrongInput) {

                    wrongInput.printStackTrace();

                    // The flag is reset so that invalid text never leaves an earlier true value in
                    // place.
                    ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON = false;

                    SmartLog.d("SettingFrgForSpectrumAn", "TESTING LED MANAGEMENT TURN_ONLY_SPECIFICS_LEDS_ON = " + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);
                }

                SmartLog.d("SettingFrgForSpectrumAn", "The reading mode is '" + input + "' so TURN_ONLY_SPECIFICS_LEDS_ON is " + ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON);

                Toast.makeText(getActivity(), getString(R.string.reading_mode_toast), Toast.LENGTH_SHORT).show();
            }

            return false;
        });

        correctionConstantInput = fragmentView.findViewById(R.id.correctionConstantEditText);

        correctionConstantInput.setTextColor(Color.BLACK);

        correctionConstantInput.setText(preferences.getString(getString(R.string.correction_constant_shared_pref), ""));
        // Editor for the plain correction constant. Its length rule is the same as for the A, B
        // and C fields, but its content is not parsed.
        correctionConstantInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = correctionConstantInput.getText().toString();

                // Only empty text or exactly 10 characters are accepted. Example: "123456789" with
                // 9 characters shows wrong_correction_constant.
                if ("".equals(input) || input.length() == 10) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.correction_constant_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();

                    // The global CORRECTION_FACTOR is updated after the store, so code reading it
                    // sees the new text without reading the preferences again.
                    ConstantsAndUtils.CORRECTION_FACTOR = input;

                    Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        aCorrectionConstantInput = fragmentView.findViewById(R.id.correctionConstantEditTextA);

        aCorrectionConstantInput.setTextColor(Color.BLACK);

        aCorrectionConstantInput.setText(preferences.getString(getString(R.string.a_correction_constant_shared_pref), ""));

        // A-constant editor. Beyond the length rule it checks the text's numeric shape before
        // storing anything.
        aCorrectionConstantInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = aCorrectionConstantInput.getText().toString();

                // The text must be empty or exactly 10 characters. The first three characters and
                // the remaining seven must each parse as a float.
                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            // Example: "1.23456789" splits into "1.2" and "3456789" and passes.
                            // "abc4567890" fails on "abc" and shows
                            // wrong_correction_constant_format, with nothing stored.
                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.a_correction_constant_shared_pref), input);

                        editor.apply();

                        saveDiagnostics();

                        // The global copy is updated only after a successful store, so a rejected
                        // format leaves it unchanged.
                        ConstantsAndUtils.CORRECTION_FACTOR_A = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        // Any parse failure lands here before the editor is touched, so the
                        // preference keeps its previous value.
                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        bCorrectionConstantInput = fragmentView.findViewById(R.id.correctionConstantEditTextB);

        bCorrectionConstantInput.setTextColor(Color.BLACK);

        bCorrectionConstantInput.setText(preferences.getString(getString(R.string.b_correction_constant_shared_pref), ""));

        // Same 3+7 split check as the A field, stored under b_correction_constant_shared_pref and
        // copied to CORRECTION_FACTOR_B.
        bCorrectionConstantInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = bCorrectionConstantInput.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.b_correction_constant_shared_pref), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_B = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        cCorrectionConstantInput = fragmentView.findViewById(R.id.correctionConstantEditTextC);

        cCorrectionConstantInput.setTextColor(Color.BLACK);

        cCorrectionConstantInput.setText(preferences.getString(getString(R.string.c_correction_constant_shared_pref), ""));

        // Same 3+7 split check, stored under c_correction_constant_shared_pref and copied to
        // CORRECTION_FACTOR_C.
        cCorrectionConstantInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = cCorrectionConstantInput.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.c_correction_constant_shared_pref), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_C = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        aCorrectionConstant2Input = fragmentView.findViewById(R.id.correctionConstantEditTextA_2);

        aCorrectionConstant2Input.setTextColor(Color.BLACK);

        aCorrectionConstant2Input.setText(preferences.getString(getString(R.string.a_correction_constant_shared_pref_2), ""));

        // Same 3+7 split check for the second A constant, under
        // a_correction_constant_shared_pref_2 and CORRECTION_FACTOR_A_2.
        aCorrectionConstant2Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = aCorrectionConstant2Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.a_correction_constant_shared_pref_2), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_A_2 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        bCorrectionConstant2Input = fragmentView.findViewById(R.id.correctionConstantEditTextB_2);

        bCorrectionConstant2Input.setTextColor(Color.BLACK);

        bCorrectionConstant2Input.setText(preferences.getString(getString(R.string.b_correction_constant_shared_pref_2), ""));

        // Same 3+7 split check for the second B constant, under
        // b_correction_constant_shared_pref_2 and CORRECTION_FACTOR_B_2.
        bCorrectionConstant2Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = bCorrectionConstant2Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.b_correction_constant_shared_pref_2), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_B_2 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        cCorrectionConstant2Input = fragmentView.findViewById(R.id.correctionConstantEditTextC_2);

        cCorrectionConstant2Input.setTextColor(Color.BLACK);

        cCorrectionConstant2Input.setText(preferences.getString(getString(R.string.c_correction_constant_shared_pref_2), ""));

        // Same 3+7 split check for the second C constant, under
        // c_correction_constant_shared_pref_2 and CORRECTION_FACTOR_C_2.
        cCorrectionConstant2Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = cCorrectionConstant2Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.c_correction_constant_shared_pref_2), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_C_2 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        aCorrectionConstant3Input = fragmentView.findViewById(R.id.correctionConstantEditTextA_3);

        aCorrectionConstant3Input.setTextColor(Color.BLACK);

        aCorrectionConstant3Input.setText(preferences.getString(getString(R.string.a_correction_constant_shared_pref_3), ""));

        // Same 3+7 split check for the third A constant, under a_correction_constant_shared_pref_3
        // and CORRECTION_FACTOR_A_3.
        aCorrectionConstant3Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = aCorrectionConstant3Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.a_correction_constant_shared_pref_3), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_A_3 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        bCorrectionConstant3Input = fragmentView.findViewById(R.id.correctionConstantEditTextB_3);

        bCorrectionConstant3Input.setTextColor(Color.BLACK);

        bCorrectionConstant3Input.setText(preferences.getString(getString(R.string.b_correction_constant_shared_pref_3), ""));

        // Same 3+7 split check for the third B constant, under b_correction_constant_shared_pref_3
        // and CORRECTION_FACTOR_B_3.
        bCorrectionConstant3Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = bCorrectionConstant3Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.b_correction_constant_shared_pref_3), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_B_3 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        cCorrectionConstant3Input = fragmentView.findViewById(R.id.correctionConstantEditTextC_3);

        cCorrectionConstant3Input.setTextColor(Color.BLACK);

        cCorrectionConstant3Input.setText(preferences.getString(getString(R.string.c_correction_constant_shared_pref_3), ""));

        // Same 3+7 split check for the third C constant, under c_correction_constant_shared_pref_3
        // and CORRECTION_FACTOR_C_3.
        cCorrectionConstant3Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = cCorrectionConstant3Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.c_correction_constant_shared_pref_3), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_C_3 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        aCorrectionConstant4Input = fragmentView.findViewById(R.id.correctionConstantEditTextA_4);

        aCorrectionConstant4Input.setTextColor(Color.BLACK);

        aCorrectionConstant4Input.setText(preferences.getString(getString(R.string.a_correction_constant_shared_pref_4), ""));

        // Same 3+7 split check for the fourth A constant, under
        // a_correction_constant_shared_pref_4 and CORRECTION_FACTOR_A_4.
        aCorrectionConstant4Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = aCorrectionConstant4Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.a_correction_constant_shared_pref_4), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_A_4 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        bCorrectionConstant4Input = fragmentView.findViewById(R.id.correctionConstantEditTextB_4);

        bCorrectionConstant4Input.setTextColor(Color.BLACK);

        bCorrectionConstant4Input.setText(preferences.getString(getString(R.string.b_correction_constant_shared_pref_4), ""));

        // Same 3+7 split check for the fourth B constant, under
        // b_correction_constant_shared_pref_4 and CORRECTION_FACTOR_B_4.
        bCorrectionConstant4Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = bCorrectionConstant4Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.b_correction_constant_shared_pref_4), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_B_4 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        cCorrectionConstant4Input = fragmentView.findViewById(R.id.correctionConstantEditTextC_4);

        cCorrectionConstant4Input.setTextColor(Color.BLACK);

        cCorrectionConstant4Input.setText(preferences.getString(getString(R.string.c_correction_constant_shared_pref_4), ""));

        // Same 3+7 split check for the fourth C constant, under
        // c_correction_constant_shared_pref_4 and CORRECTION_FACTOR_C_4.
        cCorrectionConstant4Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = cCorrectionConstant4Input.getText().toString();

                if ("".equals(input) || input.length() == 10) {

                    try {

                        if (!"".equals(input)) {

                            Float.parseFloat(input.substring(0, 3));

                            Float.parseFloat(input.substring(3, 10));
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.c_correction_constant_shared_pref_4), input);

                        editor.apply();

                        saveDiagnostics();

                        ConstantsAndUtils.CORRECTION_FACTOR_C_4 = input;

                        Toast.makeText(getActivity(), getString(R.string.correction_constant_toast), Toast.LENGTH_SHORT).show();

                    } catch (Exception wrongFormatException) {

                        Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant_format), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.wrong_correction_constant), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        userTypeInput = fragmentView.findViewById(R.id.userTypeEditText);

        userTypeInput.setTextColor(Color.BLACK);

        // Defaults to ConstantsAndUtils.DEFAULT_USER_TYPE when nothing has been saved yet.
        userTypeInput.setText(preferences.getString(getString(R.string.user_type_shared_pref), ConstantsAndUtils.DEFAULT_USER_TYPE));

        saveUserTypeButton = fragmentView.findViewById(R.id.saveUserType);

        // Saved by a button rather than an editor action. Empty text is ignored, so the stored
        // type cannot be cleared from here, and no diagnostics update follows.
        saveUserTypeButton.setOnClickListener(v -> {

            String userType = userTypeInput.getText().toString();

            // Save the inserted user type in the shared preferences
            if (!"".equals(userType)) {

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString(getString(R.string.user_type_shared_pref), userType);

                editor.apply();

                Toast.makeText(getActivity(), getString(R.string.user_type_toast), Toast.LENGTH_SHORT).show();
            }
        });

        tagsInput = fragmentView.findViewById(R.id.tagsEditText);

        tagsInput.setTextColor(Color.BLACK);

        tagsInput.setText(preferences.getString(getString(R.string.tags_shared_pref), ""));

        saveTagsButton = fragmentView.findViewById(R.id.saveTags);

        // Saved by a button like the user type. Empty text is ignored and no diagnostics update
        // follows.
        saveTagsButton.setOnClickListener(v -> {

            String tags = tagsInput.getText().toString();

            // Save the inserted tags in the shared preferences
            if (!"".equals(tags)) {

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString(getString(R.string.tags_shared_pref), tags);

                editor.apply();

                Toast.makeText(getActivity(), getString(R.string.tags_toast), Toast.LENGTH_SHORT).show();
            }
        });

        scansInput = fragmentView.findViewById(R.id.scansEditText);

        scansInput.setTextColor(Color.BLACK);

        // The scans count lives under average_shared_pref, with 25 as the default.
        scansInput.setText(preferences.getInt(getString(R.string.average_shared_pref), 25) + "");

        scansInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String scans = scansInput.getText().toString();

                if (!"".equals(scans)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    // Stored with no range check, so any value that parses as an int is kept.
                    editor.putInt(getString(R.string.average_shared_pref), Integer.parseInt(scans));

                    editor.apply();

                    saveDiagnostics();

                    Toast.makeText(getActivity(), getString(R.string.scans_toast), Toast.LENGTH_SHORT).show();
                }

            }

            return false;
        });

        internalPingIntervalInput = fragmentView.findViewById(R.id.pingIntervalEditText);

        internalPingIntervalInput.setTextColor(Color.BLACK);

        // The stored hexadecimal text is parsed as a long and narrowed to int for display.
        // Example: "78" becomes 120.
        int pingIntervalIntValue = (int) Long.parseLong(preferences.getString(getString(R.string.internal_ping_interval_shared_pref), ConstantsAndUtils.internalPingInterval), 16);

        internalPingIntervalInput.setText(pingIntervalIntValue + "");

        internalPingIntervalInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String pingInterval = internalPingIntervalInput.getText().toString();

                if (!"".equals(pingInterval)) {

                    // Accepts 5 to 120. "4" and "121" show wrong_internal_ping_interval_toast.
                    int pingIntervalIntValue1 = Integer.parseInt(pingInterval);

                    if (pingIntervalIntValue1 > 4 && pingIntervalIntValue1 < 121) {

                        // Stored in hexadecimal without a prefix. Example: "30" is stored as "1e",
                        // and the field shows 30 again on the next load.
                        String pingIntervalHexStringValue = Integer.toHexString(pingIntervalIntValue1);

                        SmartLog.d("SettingFrgForSpectrumAn", "pingIntervalIntValue = " + pingIntervalIntValue1 +
                                " ; pingIntervalHexStringValue = " + pingIntervalHexStringValue);

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString(getString(R.string.internal_ping_interval_shared_pref), pingIntervalHexStringValue);

                        editor.apply();

                        saveDiagnostics();

                        // After saving, parameter 32 is written to the board through
                        // WriteInternalPingParamOnTheBoardMessageTask. Its single reply re-enables
                        // the LED/parameter group.
                        new WriteInternalPingParamOnTheBoardMessageTask(getContext()).execute();

                        Toast.makeText(getActivity(), getString(R.string.internal_ping_interval_toast), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.wrong_internal_ping_interval_toast), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            return false;
        });

        filterEditText = fragmentView.findViewById(R.id.filterEditText);

        filterEditText.setTextColor(Color.BLACK);

        filterEditText.setText(preferences.getInt(getString(R.string.filter_shared_pref), 1) + "");

        filterEditText.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String filter = filterEditText.getText().toString();

                // Example: "5" is stored and "4" shows filter_odd_toast. For "-3", -3 % 2 is -1,
                // which is non-zero, so it is accepted.
                if (!"".equals(filter)) {

                    // only odd values are accepted
                    if (Integer.parseInt(filter) % 2 != 0) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt(getString(R.string.filter_shared_pref), Integer.parseInt(filter));

                        editor.apply();

                        saveDiagnostics();

                        Toast.makeText(getActivity(), getString(R.string.filter_toast), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.filter_odd_toast), Toast.LENGTH_SHORT).show();
                    }

                }

            }

            return false;
        });

        gainToggleButton = fragmentView.findViewById(R.id.toggleButtonGain);

        gainToggleButton.setChecked(preferences.getBoolean(getString(R.string.gain_shared_pref), true));

        // The click fires after the toggle flips, so isChecked already holds the new state that
        // gets stored.
        gainToggleButton.setOnClickListener(v -> {

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(getString(R.string.gain_shared_pref), gainToggleButton.isChecked());

            editor.apply();

            saveDiagnostics();

            Toast.makeText(getActivity(), getString(R.string.gain_toast), Toast.LENGTH_SHORT).show();
        });

        // selectable PWM values from min to max
        int numOfPwmValues = ((maxPwm - minPwm) / defaultStep) + 1;

        // With 0 to 65535 and a step of 1, this gives 65536 strings.
        String[] values = new String[numOfPwmValues];

        // The index i / defaultStep relies on minPwm being 0, which maps value 0 to slot 0 and
        // 65535 to the last slot.
        for (int i = minPwm; i <= maxPwm; i += defaultStep) {

            values[i / defaultStep] = String.valueOf(i);
        }


        // Each LED text starts from its integer preference "ledN", and shows 0 when the key is
        // missing.
        int valueLed1 = preferences.getInt("led1", 0);

        led1Text = fragmentView.findViewById(R.id.tVLed1);

        led1Text.setText(valueLed1 + "");

        led1Button = fragmentView.findViewById(R.id.led1);

        // Opens a new pwm_editor dialog on each click. OK stores the typed PWM if it is within 0
        // to 65535, refreshes led1Text from the stored value and closes. Bad or out-of-range input
        // keeps the dialog open with the range toast.
        led1Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            // requestWindowFeature must come before setContentView, and the order here keeps to
            // that.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            // The OK handler closes over inputEditText and mDialog from this click, so each new
            // dialog has its own handler.
            ok.setOnClickListener(v1 -> {

                try {

                    // Empty text or a number beyond the int range throws NumberFormatException,
                    // which is answered with the same range toast as an out-of-range value.
                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led1", inputEditTextValue);

                        // commit() finishes the write before resetLedValues and saveDiagnostics
                        // run and before led1Text is refreshed from the preferences.
                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        // The text is refreshed from the stored value rather than the typed text.
                        // Example: "0042" displays as "42".
                        led1Text.setText(preferences.getInt("led1", 0) + "");

                        // The dialog is dismissed only on success, so the user can correct a
                        // rejected value in place.
                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    // Parse failures reuse the range message rather than pwm_not_integer_error,
                    // which the bulk editors use.
                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed2 = preferences.getInt("led2", 0);

        led2Text = fragmentView.findViewById(R.id.tVLed2);

        led2Text.setText(valueLed2 + "");

        led2Button = fragmentView.findViewById(R.id.led2);

        // Same editor as LED1, storing "led2" and showing the result in led2Text.
        led2Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led2", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led2Text.setText(preferences.getInt("led2", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed3 = preferences.getInt("led3", 0);

        led3Text = fragmentView.findViewById(R.id.tVLed3);

        led3Text.setText(valueLed3 + "");

        led3Button = fragmentView.findViewById(R.id.led3);

        // Same editor as LED1, storing "led3" and showing the result in led3Text.
        led3Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led3", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led3Text.setText(preferences.getInt("led3", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed4 = preferences.getInt("led4", 0);

        led4Text = fragmentView.findViewById(R.id.tVLed4);

        led4Text.setText(valueLed4 + "");

        led4Button = fragmentView.findViewById(R.id.led4);

        // Same editor as LED1, storing "led4"; the result shows in led4Text.
        led4Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led4", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led4Text.setText(preferences.getInt("led4", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed5 = preferences.getInt("led5", 0);

        led5Text = fragmentView.findViewById(R.id.tVLed5);

        led5Text.setText(valueLed5 + "");

        led5Button = fragmentView.findViewById(R.id.led5);

        // Same editor as LED1, storing "led5" and showing the result in led5Text.
        led5Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led5", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led5Text.setText(preferences.getInt("led5", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed6 = preferences.getInt("led6", 0);

        led6Text = fragmentView.findViewById(R.id.tVLed6);

        led6Text.setText(valueLed6 + "");

        led6Button = fragmentView.findViewById(R.id.led6);

        // Same editor as LED1, storing "led6" and showing the result in led6Text.
        led6Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led6", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led6Text.setText(preferences.getInt("led6", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed7 = preferences.getInt("led7", 0);

        led7Text = fragmentView.findViewById(R.id.tVLed7);

        led7Text.setText(valueLed7 + "");

        led7Button = fragmentView.findViewById(R.id.led7);

        // Same editor as LED1, storing "led7"; the result shows in led7Text.
        led7Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led7", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led7Text.setText(preferences.getInt("led7", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed8 = preferences.getInt("led8", 0);

        led8Text = fragmentView.findViewById(R.id.tVLed8);

        led8Text.setText(valueLed8 + "");

        led8Button = fragmentView.findViewById(R.id.led8);

        // Same editor as LED1, storing "led8"; the result shows in led8Text.
        led8Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led8", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led8Text.setText(preferences.getInt("led8", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed9 = preferences.getInt("led9", 0);

        led9Text = fragmentView.findViewById(R.id.tVLed9);

        led9Text.setText(valueLed9 + "");

        led9Button = fragmentView.findViewById(R.id.led9);

        // Same editor as LED1, storing "led9" and showing the result in led9Text.
        led9Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led9", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led9Text.setText(preferences.getInt("led9", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed10 = preferences.getInt("led10", 0);

        led10Text = fragmentView.findViewById(R.id.tVLed10);

        led10Text.setText(valueLed10 + "");

        led10Button = fragmentView.findViewById(R.id.led10);

        // Same editor as LED1, storing "led10"; the result shows in led10Text.
        led10Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led10", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led10Text.setText(preferences.getInt("led10", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed11 = preferences.getInt("led11", 0);

        led11Text = fragmentView.findViewById(R.id.tVLed11);

        led11Text.setText(valueLed11 + "");

        led11Button = fragmentView.findViewById(R.id.led11);

        // Same editor as LED1, storing "led11"; the result shows in led11Text.
        led11Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led11", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led11Text.setText(preferences.getInt("led11", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });


        int valueLed12 = preferences.getInt("led12", 0);

        led12Text = fragmentView.findViewById(R.id.tVLed12);

        led12Text.setText(valueLed12 + "");

        led12Button = fragmentView.findViewById(R.id.led12);

        // Same editor as LED1, storing "led12" and showing the result in led12Text.
        led12Button.setOnClickListener(v -> {

            final Dialog mDialog = new Dialog(getActivity());

            mDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setContentView(R.layout.pwm_editor);

            final EditText inputEditText = mDialog.findViewById(R.id.ledPWMEditText);

            Button ok = mDialog.findViewById(R.id.okButton);

            ok.setOnClickListener(v1 -> {

                try {

                    int inputEditTextValue = Integer.parseInt(inputEditText.getText().toString());

                    if (inputEditTextValue >= minPwm && inputEditTextValue <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led12", inputEditTextValue);

                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        led12Text.setText(preferences.getInt("led12", 0) + "");

                        mDialog.dismiss();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (NumberFormatException nfe) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                }

            });

            mDialog.show();

        });

        productSnInput = fragmentView.findViewById(R.id.productSNEditText);

        // The serial-number and MAC editors keep the layout's text colour, since no setTextColor
        // call is made for them.
        productSnInput.setText(preferences.getString(getActivity().getString(R.string.product_sn_shared_pref), ""));

        productSnInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = productSnInput.getText().toString();

                // Stored only when non-empty, then saveDiagnostics refreshes the record that
                // includes the product serial.
                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.product_sn_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        sensorSnInput = fragmentView.findViewById(R.id.sensorSNEditText);

        sensorSnInput.setText(preferences.getString(getActivity().getString(R.string.sensor_sn_shared_pref), ""));

        // Sensor serial, with the same rule: non-empty text is stored and the diagnostics record
        // is refreshed.
        sensorSnInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = sensorSnInput.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.sensor_sn_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        bleMacEditText = fragmentView.findViewById(R.id.bleMacEditText);

        bleMacEditText.setText(preferences.getString(getActivity().getString(R.string.ble_mac_shared_pref), ""));

        // BLE MAC, stored as typed when non-empty. Its format is not checked before it goes into
        // the diagnostics record.
        bleMacEditText.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = bleMacEditText.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.ble_mac_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        wifiMacInput = fragmentView.findViewById(R.id.wifiMacEditText);

        wifiMacInput.setText(preferences.getString(getActivity().getString(R.string.wifi_mac_shared_pref), ""));

        // Wi-Fi MAC, with the same non-empty rule and an unchecked format.
        wifiMacInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = wifiMacInput.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.wifi_mac_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        productTypeEditText = fragmentView.findViewById(R.id.productTypeEditText);

        productTypeEditText.setText(preferences.getString(getActivity().getString(R.string.product_type_shared_pref), ""));

        // Stored even when empty. saveDiagnostics runs afterwards, although product type is not
        // one of the values it reads.
        productTypeEditText.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                    actionId == EditorInfo.IME_ACTION_DONE) {

                String productType = productTypeEditText.getText().toString();

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString(getString(R.string.product_type_shared_pref), productType);

                editor.apply();

                saveDiagnostics();

            }

            return false;
        });

        hwVersionInput = fragmentView.findViewById(R.id.hwVersionEditText);

        hwVersionInput.setText(preferences.getString(getActivity().getString(R.string.hw_version_shared_pref), ""));

        // Hardware version, stored even when empty. It is not part of the diagnostics record
        // either.
        hwVersionInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = hwVersionInput.getText().toString();

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString(getString(R.string.hw_version_shared_pref), input);

                editor.apply();

                saveDiagnostics();

            }

            return false;
        });

        minAppVersionInput = fragmentView.findViewById(R.id.minAppVersionToInteractWithTheFirmwareEditText);

        minAppVersionInput.setText(preferences.getString(getActivity().getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), ""));

        // Minimum app version for the firmware, stored as typed, including empty text.
        minAppVersionInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = minAppVersionInput.getText().toString();

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString(getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), input);

                editor.apply();

                saveDiagnostics();

            }

            return false;
        });

        currentFwVersionEditText = fragmentView.findViewById(R.id.currentInstalledFwVersionEditText);

        currentFwVersionEditText.setText(preferences.getString(getActivity().getString(R.string.current_installed_fw_version_shared_pref), ""));

        // Installed firmware version, stored as typed, including empty text.
        currentFwVersionEditText.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = currentFwVersionEditText.getText().toString();

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString(getString(R.string.current_installed_fw_version_shared_pref), input);

                editor.apply();

                saveDiagnostics();

            }

            return false;
        });

        // Advanced LEDs management dialog
        final Dialog mDialog = new Dialog(getActivity());

        // The dialog is built once for each onCreateView and reused for every show. Edits and
        // off-toggle states therefore persist between showings until Reset reloads the fields.
        mDialog.setContentView(R.layout.advanced_leds_management);

        final Button cancel = mDialog.findViewById(R.id.cancelButton);

        final Button reset = mDialog.findViewById(R.id.resetButton);

        final Button manage = mDialog.findViewById(R.id.manageLeds);

        final EditText l1EditText = mDialog.findViewById(R.id.led1PwmStateA);

        final EditText l2EditText = mDialog.findViewById(R.id.led2PwmStateA);

        final EditText l3EditText = mDialog.findViewById(R.id.led3PwmStateA);

        final EditText l4EditText = mDialog.findViewById(R.id.led4PwmStateA);

        final EditText l5EditText = mDialog.findViewById(R.id.led5PwmStateA);

        final EditText l6EditText = mDialog.findViewById(R.id.led6PwmStateA);

        final EditText l7EditText = mDialog.findViewById(R.id.led7PwmStateA);

        final EditText l8EditText = mDialog.findViewById(R.id.led8PwmStateA);

        final EditText l9EditText = mDialog.findViewById(R.id.led9PwmStateA);

        final EditText l10EditText = mDialog.findViewById(R.id.led10PwmStateA);

        final EditText l11EditText = mDialog.findViewById(R.id.led11PwmStateA);

        final EditText l12EditText = mDialog.findViewById(R.id.led12PwmStateA);



        // Filled once here from the stored PWMs. Later changes through the single-LED editors or
        // the update button do not reach these fields until Reset.
        l1EditText.setText(preferences.getInt("led1", 0) + "");

        l2EditText.setText(preferences.getInt("led2", 0) + "");

        l3EditText.setText(preferences.getInt("led3", 0) + "");

        l4EditText.setText(preferences.getInt("led4", 0) + "");

        l5EditText.setText(preferences.getInt("led5", 0) + "");

        l6EditText.setText(preferences.getInt("led6", 0) + "");

        l7EditText.setText(preferences.getInt("led7", 0) + "");

        l8EditText.setText(preferences.getInt("led8", 0) + "");

        l9EditText.setText(preferences.getInt("led9", 0) + "");

        l10EditText.setText(preferences.getInt("led10", 0) + "");

        l11EditText.setText(preferences.getInt("led11", 0) + "");

        l12EditText.setText(preferences.getInt("led12", 0) + "");



        // The off toggles start with the layout's own text and background. Only a confirmed tap or
        // Reset sets their label through setButtonStyle.
        final Button led1OffButton = mDialog.findViewById(R.id.led1StateAOffButton);

        final Button led2OffButton = mDialog.findViewById(R.id.led2StateAOffButton);

        final Button led3OffButton = mDialog.findViewById(R.id.led3StateAOffButton);

        final Button led4OffButton = mDialog.findViewById(R.id.led4StateAOffButton);

        final Button led5OffButton = mDialog.findViewById(R.id.led5StateAOffButton);

        final Button led6OffButton = mDialog.findViewById(R.id.led6StateAOffButton);

        final Button led7OffButton = mDialog.findViewById(R.id.led7StateAOffButton);

        final Button led8OffButton = mDialog.findViewById(R.id.led8StateAOffButton);

        final Button led9OffButton = mDialog.findViewById(R.id.led9StateAOffButton);

        final Button led10OffButton = mDialog.findViewById(R.id.led10StateAOffButton);

        final Button led11OffButton = mDialog.findViewById(R.id.led11StateAOffButton);

        final Button led12OffButton = mDialog.findViewById(R.id.led12StateAOffButton);



        // On a confirmed tap this toggles LED1's field between its value and "0". A non-zero field
        // is remembered in led1SavedValue and replaced by "0", and the button then reads "ON". A field
        // of "0" or empty gets the remembered text back, or "0" if none, and the button reads
        // "OFF". Example: "120" -> "0" (ON) -> "120" (OFF). Nothing is stored until Manage.
        led1OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l1EditText.getText().toString().equals("0") || "".equals(l1EditText.getText().toString())) {

                    if (led1SavedValue == null) {

                        led1SavedValue = "0";
                    }

                    l1EditText.setText(led1SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led1SavedValue = l1EditText.getText().toString();

                    l1EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            // Returning true consumes the whole gesture, so the detector's result is the only
            // trigger for the toggle.
            return true;
        });

        // Same toggle for LED2, remembered in led2SavedValue.
        led2OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l2EditText.getText().toString().equals("0") || "".equals(l2EditText.getText().toString())) {

                    if (led2SavedValue == null) {

                        led2SavedValue = "0";
                    }

                    l2EditText.setText(led2SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led2SavedValue = l2EditText.getText().toString();

                    l2EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED3, remembered in led3SavedValue.
        led3OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l3EditText.getText().toString().equals("0") || "".equals(l3EditText.getText().toString())) {

                    if (led3SavedValue == null) {

                        led3SavedValue = "0";
                    }

                    l3EditText.setText(led3SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led3SavedValue = l3EditText.getText().toString();

                    l3EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED4, remembered in led4SavedValue.
        led4OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l4EditText.getText().toString().equals("0") || "".equals(l4EditText.getText().toString())) {

                    if (led4SavedValue == null) {

                        led4SavedValue = "0";
                    }

                    l4EditText.setText(led4SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led4SavedValue = l4EditText.getText().toString();

                    l4EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED5, remembered in led5SavedValue.
        led5OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l5EditText.getText().toString().equals("0") || "".equals(l5EditText.getText().toString())) {

                    if (led5SavedValue == null) {

                        led5SavedValue = "0";
                    }

                    l5EditText.setText(led5SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led5SavedValue = l5EditText.getText().toString();

                    l5EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED6, remembered in led6SavedValue.
        led6OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l6EditText.getText().toString().equals("0") || "".equals(l6EditText.getText().toString())) {

                    if (led6SavedValue == null) {

                        led6SavedValue = "0";
                    }

                    l6EditText.setText(led6SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led6SavedValue = l6EditText.getText().toString();

                    l6EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED7, remembered in led7SavedValue.
        led7OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l7EditText.getText().toString().equals("0") || "".equals(l7EditText.getText().toString())) {

                    if (led7SavedValue == null) {

                        led7SavedValue = "0";
                    }

                    l7EditText.setText(led7SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led7SavedValue = l7EditText.getText().toString();

                    l7EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED8, remembered in led8SavedValue.
        led8OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l8EditText.getText().toString().equals("0") || "".equals(l8EditText.getText().toString())) {

                    if (led8SavedValue == null) {

                        led8SavedValue = "0";
                    }

                    l8EditText.setText(led8SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led8SavedValue = l8EditText.getText().toString();

                    l8EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED9, remembered in led9SavedValue.
        led9OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l9EditText.getText().toString().equals("0") || "".equals(l9EditText.getText().toString())) {

                    if (led9SavedValue == null) {

                        led9SavedValue = "0";
                    }

                    l9EditText.setText(led9SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led9SavedValue = l9EditText.getText().toString();

                    l9EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED10, remembered in led10SavedValue.
        led10OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l10EditText.getText().toString().equals("0") || "".equals(l10EditText.getText().toString())) {

                    if (led10SavedValue == null) {

                        led10SavedValue = "0";
                    }

                    l10EditText.setText(led10SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led10SavedValue = l10EditText.getText().toString();

                    l10EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED11, remembered in led11SavedValue.
        led11OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l11EditText.getText().toString().equals("0") || "".equals(l11EditText.getText().toString())) {

                    if (led11SavedValue == null) {

                        led11SavedValue = "0";
                    }

                    l11EditText.setText(led11SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led11SavedValue = l11EditText.getText().toString();

                    l11EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });

        // Same toggle for LED12, remembered in led12SavedValue.
        led12OffButton.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                if (l12EditText.getText().toString().equals("0") || "".equals(l12EditText.getText().toString())) {

                    if (led12SavedValue == null) {

                        led12SavedValue = "0";
                    }

                    l12EditText.setText(led12SavedValue);

                    setButtonStyle((Button) v, "OFF", R.drawable.circle_button_red);

                } else {

                    led12SavedValue = l12EditText.getText().toString();

                    l12EditText.setText("0");

                    setButtonStyle((Button) v, "ON", R.drawable.circle_button);

                }
            }

            return true;
        });


        // Reset
        reset.setOnTouchListener((v, event) -> {

            // Reset uses the same press highlight and detector confirmation as the toggles.
            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                // Reloads all twelve fields from the stored PWMs, clears the remembered texts and
                // sets every toggle to "OFF". Nothing is written to the preferences.
                l1EditText.setText(preferences.getInt("led1", 0) + "");

                l2EditText.setText(preferences.getInt("led2", 0) + "");

                l3EditText.setText(preferences.getInt("led3", 0) + "");

                l4EditText.setText(preferences.getInt("led4", 0) + "");

                l5EditText.setText(preferences.getInt("led5", 0) + "");

                l6EditText.setText(preferences.getInt("led6", 0) + "");

                l7EditText.setText(preferences.getInt("led7", 0) + "");

                l8EditText.setText(preferences.getInt("led8", 0) + "");

                l9EditText.setText(preferences.getInt("led9", 0) + "");

                l10EditText.setText(preferences.getInt("led10", 0) + "");

                l11EditText.setText(preferences.getInt("led11", 0) + "");

                l12EditText.setText(preferences.getInt("led12", 0) + "");

                // Clearing to null means a later restore on an empty or "0" field writes "0", not
                // an older remembered value.
                led1SavedValue = null;

                led2SavedValue = null;

                led3SavedValue = null;

                led4SavedValue = null;

                led5SavedValue = null;

                led6SavedValue = null;

                led7SavedValue = null;

                led8SavedValue = null;

                led9SavedValue = null;

                led10SavedValue = null;

                led11SavedValue = null;

                led12SavedValue = null;

                // All labels go back to "OFF", matching the fields, which now show their stored
                // values.
                setButtonStyle(led1OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led2OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led3OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led4OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led5OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led6OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led7OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led8OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led9OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led10OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led11OffButton, "OFF", R.drawable.circle_button_red);

                setButtonStyle(led12OffButton, "OFF", R.drawable.circle_button_red);

                Toast.makeText(getActivity(), getString(R.string.reset_leds_values), Toast.LENGTH_LONG).show();
            }

            return true;
        });


        // Cancel
        cancel.setOnTouchListener((v, event) -> {

            // Cancel uses the same highlight and tap confirmation.
            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                // Re-enables the group that the advanced button disabled. Without this step the
                // five buttons would stay off, because no command was sent.
                ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);writeParamsButton.setEnabled(true);

                // Only hides the dialog. Field edits and toggle states remain for the next
                // showing.
                mDialog.dismiss();
            }

            return true;
        });


        // Manage
        manage.setOnTouchListener((v, event) -> {

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    Button btn = (Button) v;

                    btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);

                    v.invalidate();

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    Button btn = (Button) v;

                    btn.getBackground().clearColorFilter();

                    btn.invalidate();

                    break;
                }
            }

            // if the single tap is confirmed
            if (gestureDetector.onTouchEvent(event)) {

                // Same parse and range rules as the update button. On success the values are
                // committed, the panel texts refreshed from the preferences, an LED-on batch
                // started and the dialog dismissed. A failure leaves the dialog open with a toast.
                try {

                    // Fields toggled off hold "0", so they parse and pass the range check like any
                    // other value.
                    int l1Value = Integer.parseInt(l1EditText.getText().toString());

                    int l2Value = Integer.parseInt(l2EditText.getText().toString());

                    int l3Value = Integer.parseInt(l3EditText.getText().toString());

                    int l4Value = Integer.parseInt(l4EditText.getText().toString());

                    int l5Value = Integer.parseInt(l5EditText.getText().toString());

                    int l6Value = Integer.parseInt(l6EditText.getText().toString());

                    int l7Value = Integer.parseInt(l7EditText.getText().toString());

                    int l8Value = Integer.parseInt(l8EditText.getText().toString());

                    int l9Value = Integer.parseInt(l9EditText.getText().toString());

                    int l10Value = Integer.parseInt(l10EditText.getText().toString());

                    int l11Value = Integer.parseInt(l11EditText.getText().toString());

                    int l12Value = Integer.parseInt(l12EditText.getText().toString());

                    // All twelve values must lie within 0 to 65535 before any of them is stored,
                    // so the save is all or nothing.
                    if (l1Value >= minPwm && l1Value <= maxPwm && l2Value >= minPwm && l2Value <= maxPwm && l3Value >= minPwm && l3Value <= maxPwm && l4Value >= minPwm && l4Value <= maxPwm
                            && l5Value >= minPwm && l5Value <= maxPwm && l6Value >= minPwm && l6Value <= maxPwm && l7Value >= minPwm && l7Value <= maxPwm
                            && l8Value >= minPwm && l8Value <= maxPwm && l9Value >= minPwm && l9Value <= maxPwm && l10Value >= minPwm && l10Value <= maxPwm && l11Value >= minPwm && l11Value <= maxPwm && l12Value >= minPwm && l12Value <= maxPwm) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("led1", l1Value);

                        editor.putInt("led2", l2Value);

                        editor.putInt("led3", l3Value);

                        editor.putInt("led4", l4Value);

                        editor.putInt("led5", l5Value);

                        editor.putInt("led6", l6Value);

                        editor.putInt("led7", l7Value);

                        editor.putInt("led8", l8Value);

                        editor.putInt("led9", l9Value);

                        editor.putInt("led10", l10Value);

                        editor.putInt("led11", l11Value);

                        editor.putInt("led12", l12Value);

                        // The synchronous commit makes the values readable by resetLedValues and
                        // by the text refresh below.
                        editor.commit();

                        ConstantsAndUtils.resetLedValues(getActivity());

                        saveDiagnostics();

                        // The panel's LED texts are refreshed from the preferences so they match
                        // what was committed.
                        led1Text.setText(preferences.getInt("led1", 0) + "");

                        led2Text.setText(preferences.getInt("led2", 0) + "");

                        led3Text.setText(preferences.getInt("led3", 0) + "");

                        led4Text.setText(preferences.getInt("led4", 0) + "");

                        led5Text.setText(preferences.getInt("led5", 0) + "");

                        led6Text.setText(preferences.getInt("led6", 0) + "");

                        led7Text.setText(preferences.getInt("led7", 0) + "");

                        led8Text.setText(preferences.getInt("led8", 0) + "");

                        led9Text.setText(preferences.getInt("led9", 0) + "");

                        led10Text.setText(preferences.getInt("led10", 0) + "");

                        led11Text.setText(preferences.getInt("led11", 0) + "");

                        led12Text.setText(preferences.getInt("led12", 0) + "");

                        // The group, disabled by the advanced button, stays off until the
                        // led_management_on reply re-enables it.
                        new SendLedOnMessageTask(getContext()).execute();

                        mDialog.dismiss();

                    } else {

                        // An out-of-range value keeps the dialog open and stores nothing, so the
                        // user can correct the field.
                        Toast.makeText(getActivity(), getString(R.string.pwm_out_of_range, minPwm, maxPwm), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception wrongPwm) {

                    Toast.makeText(getActivity(), getString(R.string.pwm_not_integer_error), Toast.LENGTH_SHORT).show();
                }

            } // end gesture detector

            return true;
        });

        advancedLedsManagementButton = fragmentView.findViewById(R.id.advancedLedsManagement);

        // Requires a BLE connection. The whole group is disabled before the dialog shows, and
        // Cancel or the LED-on reply after Manage turns it back on.
        advancedLedsManagementButton.setOnClickListener(v -> {

            if (ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE) {

                writeParamsButton.setEnabled(false);

                readParamsButton.setEnabled(false);

                ledsOnButton.setEnabled(false);

                ledsOffButton.setEnabled(false);

                updateLedValuesButton.setEnabled(false);

                // Shows the dialog built above, which keeps any text left from its last showing.
                mDialog.show();
            } else {

                if (containerLayout != null) {

                    Snackbar snack = Snackbar.make(containerLayout, R.string.not_connected_to_smart, Snackbar.LENGTH_LONG);
                    View view = snack.getView();
                    TextView tv = view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snack.show();
                }
            }
        });

        lowerBoundInput = fragmentView.findViewById(R.id.lowerSpectrumBoundsEditText);

        upperBoundInput = fragmentView.findViewById(R.id.upperSpectrumBoundsEditText);

        // Defaults to ConstantsAndUtils.lowerBound and is shown as a float, for example "400.0".
        lowerBoundInput.setText(preferences.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound) + "");

        lowerBoundInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = lowerBoundInput.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    // Stored as a float with no diagnostics update.
                    editor.putFloat(getString(R.string.lower_bound_shared_pref), Float.parseFloat(input));

                    editor.apply();

                    Toast.makeText(getActivity(), getString(R.string.lower_bound_set), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        // Defaults to ConstantsAndUtils.upperBound, with the same save rules as the lower bound.
        upperBoundInput.setText(preferences.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound) + "");

        upperBoundInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = upperBoundInput.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putFloat(getString(R.string.upper_bound_shared_pref), Float.parseFloat(input));

                    editor.apply();

                    Toast.makeText(getActivity(), getString(R.string.upper_bound_set), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        thermostatationToggleButton = fragmentView.findViewById(R.id.thermostatationButton);

        thermostatationToggleButton.setChecked(preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation));

        // Stores the toggle and refreshes diagnostics, but sends nothing. The send button pushes
        // it to the board through sendThermostatControl.
        thermostatationToggleButton.setOnClickListener(v -> {

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(getString(R.string.thermostatation_toggle_shared_pref), thermostatationToggleButton.isChecked());

            editor.apply();

            // The diagnostics record carries this toggle as 1 or 0.
            saveDiagnostics();

            Toast.makeText(getActivity(), getString(R.string.thermostatation_toast), Toast.LENGTH_SHORT).show();
        });

        colorOnlyModeToggleButton = fragmentView.findViewById(R.id.colorOnlyModeButton);

        colorOnlyModeToggleButton.setChecked(preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE));

        // Only the preference changes, with no diagnostics update.
        colorOnlyModeToggleButton.setOnClickListener(v -> {

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(getString(R.string.color_mode_only_toggle_shared_pref), colorOnlyModeToggleButton.isChecked());

            editor.apply();

            Toast.makeText(getActivity(), getString(R.string.color_mode_only_toast), Toast.LENGTH_SHORT).show();
        });

        parallelAnalysisToggleButton = fragmentView.findViewById(R.id.toggleButtonParallelAnalysis);

        parallelAnalysisToggleButton.setChecked(preferences.getBoolean(getString(R.string.enable_parallel_analysis_shared_pref), ConstantsAndUtils.ENABLE_PARALLEL_ANALYSIS));

        // Stores the parallel-analysis flag, which defaults to
        // ConstantsAndUtils.ENABLE_PARALLEL_ANALYSIS. There is no diagnostics update.
        parallelAnalysisToggleButton.setOnClickListener(v -> {

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(getString(R.string.enable_parallel_analysis_shared_pref), parallelAnalysisToggleButton.isChecked());

            editor.apply();

            Toast.makeText(getActivity(), getString(R.string.enable_parallel_analysis_toast), Toast.LENGTH_SHORT).show();
        });

        newDarkForEveryAnalysisToggleButton = fragmentView.findViewById(R.id.getANewDarkForEveryAnalysis);

        newDarkForEveryAnalysisToggleButton.setChecked(preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA));

        // Stores the new-dark-per-analysis flag with the ConstantsAndUtils default. There is no
        // diagnostics update.
        newDarkForEveryAnalysisToggleButton.setOnClickListener(v -> {

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), newDarkForEveryAnalysisToggleButton.isChecked());

            editor.apply();

            Toast.makeText(getActivity(), getString(R.string.enable_get_new_dark_for_every_analysis_toast), Toast.LENGTH_SHORT).show();
        });

        thermostatationTemperatureInput = fragmentView.findViewById(R.id.thermostatationTemperatureValueEditText);

        thermostatationTemperatureInput.setTextColor(Color.BLACK);

        // Integer preference with the ConstantsAndUtils default, shown without decimals.
        thermostatationTemperatureInput.setText(preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature) + "");

        thermostatationTemperatureInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String temperature = thermostatationTemperatureInput.getText().toString();

                if (!"".equals(temperature)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    // Parsed as an int and stored, then added to the diagnostics record.
                    editor.putInt(getString(R.string.thermostatation_temperature_shared_pref), Integer.parseInt(temperature));

                    editor.apply();

                    saveDiagnostics();

                    Toast.makeText(getActivity(), getString(R.string.thermostatation_temperature_toast), Toast.LENGTH_SHORT).show();
                }

            }

            return false;
        });

        thermostatationThresholdInput = fragmentView.findViewById(R.id.thermostatationTemperatureThresholdEditText);

        thermostatationThresholdInput.setTextColor(Color.BLACK);

        // Integer threshold with the ConstantsAndUtils default.
        thermostatationThresholdInput.setText(preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold) + "");

        thermostatationThresholdInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String threshold = thermostatationThresholdInput.getText().toString();

                if (!"".equals(threshold)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    // Parsed as an int and stored, then added to the diagnostics record.
                    editor.putInt(getString(R.string.thermostatation_threshold_shared_pref), Integer.parseInt(threshold));

                    editor.apply();

                    saveDiagnostics();

                    Toast.makeText(getActivity(), getString(R.string.thermostatation_threshold_toast), Toast.LENGTH_SHORT).show();
                }

            }

            return false;
        });

        sendThermostationParametersButton = fragmentView.findViewById(R.id.sendThermostationParametersToTheBoard);

        // Each of these three buttons disables itself in its task's onPreExecute, on the UI
        // thread, and is re-enabled by its reply. The two thermostat buttons are also re-enabled
        // by the error branches.
        sendThermostationParametersButton.setOnClickListener(v -> new SendThermostatationParametersToTheBoardMessageTask(getContext()).execute());

        requestThermostationMonitoringButton = fragmentView.findViewById(R.id.requestThermostationMonitoringToTheBoard);

        // Monitoring request. Its button comes back on the thermo_monitor reply or on any error
        // other than LED-on.
        requestThermostationMonitoringButton.setOnClickListener(v -> new RequestThermostatationMonitoringToTheBoardMessageTask(getContext()).execute());

        firmwareVersionButton = fragmentView.findViewById(R.id.firmwareVersionButton);

        // Firmware request. Its button comes back only on the "info" reply.
        firmwareVersionButton.setOnClickListener(v -> new RequestFirmwareVersionToTheBoardMessageTask(getContext()).execute());

        ledsOnButton = fragmentView.findViewById(R.id.turnLedsOn);

        // Disables the whole group, then sends the LED-on batch. The first led_management_on reply
        // re-enables the group.
        ledsOnButton.setOnClickListener(v -> {

            ledsOnButton.setEnabled(false);

            ledsOffButton.setEnabled(false);

            writeParamsButton.setEnabled(false);

            readParamsButton.setEnabled(false);

            updateLedValuesButton.setEnabled(false);

            // The LED values are not read here. What the board turns on depends on the board's own
            // parameters.
            new SendLedOnMessageTask(getContext()).execute();
        });

        ledsOffButton = fragmentView.findViewById(R.id.turnLedsOff);

        // Disables the group, then sends the LED-off batch. The first led_management_off reply
        // re-enables the group.
        ledsOffButton.setOnClickListener(v -> {

            ledsOnButton.setEnabled(false);

            ledsOffButton.setEnabled(false);

            writeParamsButton.setEnabled(false);

            readParamsButton.setEnabled(false);

            updateLedValuesButton.setEnabled(false);

            // The batch runs in the task's background thread, and the dialog show is posted from
            // there.
            new SendLedOffMessageTask(getContext()).execute();
        });

        warmupInput = fragmentView.findViewById(R.id.warmUpEditText);

        warmupInput.setTextColor(Color.BLACK);

        // Integer preference with 900 as the default.
        warmupInput.setText(preferences.getInt(getString(R.string.warmup_shared_pref), 900) + "");

        warmupInput.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String warmupStr = warmupInput.getText().toString();

                if (!"".equals(warmupStr)) {

                    // only non-negative values are accepted
                    if (Integer.parseInt(warmupStr) >= 0) {

                        SharedPreferences.Editor editor = preferences.edit();

                        // Parsed again for the store. The check above has already guaranteed it is
                        // 0 or more.
                        editor.putInt(getString(R.string.warmup_shared_pref), Integer.parseInt(warmupStr));

                        editor.apply();

                        Toast.makeText(getActivity(), getString(R.string.warmup_toast), Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(getActivity(), getString(R.string.warmup_wrong), Toast.LENGTH_SHORT).show();
                    }

                }

            }

            return false;
        });

        lambda1Input = fragmentView.findViewById(R.id.A1);

        lambda3Input = fragmentView.findViewById(R.id.B1);

        lambda4Input = fragmentView.findViewById(R.id.B2);

        lambda5Input = fragmentView.findViewById(R.id.B3);

        lambda6Input = fragmentView.findViewById(R.id.B4);

        lambda7Input = fragmentView.findViewById(R.id.B5);

        // Stored as typed text under a1_shared_pref. saveDiagnostics then parses it as a double.
        lambda1Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = lambda1Input.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    // No numeric check happens before this store, so the text must parse in
                    // saveDiagnostics.
                    editor.putString(getString(R.string.a1_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        // b1 coefficient, stored as text under b1_shared_pref and parsed later by saveDiagnostics.
        lambda3Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = lambda3Input.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.b1_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        // b2 coefficient, stored under b2_shared_pref.
        lambda4Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = lambda4Input.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.b2_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        // b3 coefficient, stored under b3_shared_pref.
        lambda5Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = lambda5Input.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.b3_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        // b4 coefficient, stored under b4_shared_pref.
        lambda6Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = lambda6Input.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.b4_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        // b5 coefficient, stored under b5_shared_pref.
        lambda7Input.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = lambda7Input.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString(getString(R.string.b5_shared_pref), input);

                    editor.apply();

                    saveDiagnostics();
                }

            }

            return false;
        });

        lambda1Input.setTextColor(Color.BLACK);

        lambda3Input.setTextColor(Color.BLACK);

        lambda4Input.setTextColor(Color.BLACK);

        lambda5Input.setTextColor(Color.BLACK);

        lambda6Input.setTextColor(Color.BLACK);

        lambda7Input.setTextColor(Color.BLACK);

        // The texts are set after the listeners are attached. setText does not fire editor
        // actions, so no save happens here.
        lambda1Input.setText(preferences.getString(getString(R.string.a1_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[0] + ""));

        lambda3Input.setText(preferences.getString(getString(R.string.b1_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[1] + ""));

        lambda4Input.setText(preferences.getString(getString(R.string.b2_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[2] + ""));

        lambda5Input.setText(preferences.getString(getString(R.string.b3_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[3] + ""));

        lambda6Input.setText(preferences.getString(getString(R.string.b4_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[4] + ""));

        lambda7Input.setText(preferences.getString(getString(R.string.b5_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[5] + ""));

        requestUpdateFrequencyEditText = fragmentView.findViewById(R.id.requestUpdateFrequencyEditText);

        // Math.floor and the cast give whole milliseconds as a long for the default.
        long defaultInterval = (long) Math.floor(ConstantsAndUtils.timeIntervalInMilliseconds);

        // The field shows seconds. Integer division drops the remainder, so a stored 45500 ms
        // displays as 45.
        long interval = preferences.getLong(getString(R.string.request_update_interval), defaultInterval) / 1000;

        requestUpdateFrequencyEditText.setTextColor(Color.BLACK);

        requestUpdateFrequencyEditText.setText(interval + "");

        requestUpdateFrequencyEditText.setOnEditorActionListener((v, actionId, event) -> {

            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {

                String input = requestUpdateFrequencyEditText.getText().toString();

                if (!"".equals(input)) {

                    SharedPreferences.Editor editor = preferences.edit();

                    // Seconds are stored as milliseconds. Example: "30" becomes 30000.
                    editor.putLong(getString(R.string.request_update_interval), (Long.parseLong(input) * 1000));

                    editor.apply();

                    Toast.makeText(getActivity(), getString(R.string.requests_interval_for_update_set), Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        });

        // Returns the fully wired view. The fragment manager attaches it, since inflate was told
        // not to.
        return fragmentView;
    }

    //region AUX CLASS DECLARATION

    private class WriteParamsOnTheBoardMessageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Context handed to writeAllParameters. The helper sends through getActivity() rather than
         * through this field.
         */
        Context context;

        public WriteParamsOnTheBoardMessageTask(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            // Nothing happens before the write; the caller has already disabled the buttons.
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // doInBackground runs on a worker thread, which is why the helper posts the dialog
            // show to the main looper.
            writeAllParameters(context);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private class ReadParamsOnTheBoardMessageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Context handed to readAllParameters. The reads complete through the receiver, not
         * through this task.
         */
        Context context;

        public ReadParamsOnTheBoardMessageTask(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Sends the whole read batch from the worker thread. The task finishes as soon as the
            // messages are handed off.
            readAllParameters(context);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private class SendLedOnMessageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Context that turnOnAllLeds passes to sendCommand.
         */
        Context context;

        public SendLedOnMessageTask(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends one LED-on message per LED from the worker thread.
            turnOnAllLeds(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private class SendLedOffMessageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Context that turnOffAllLeds passes to sendCommand.
         */
        Context context;

        public SendLedOffMessageTask(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Sends one LED-off message per LED from the worker thread.
            turnOffAllLeds(context);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private class WriteInternalPingParamOnTheBoardMessageTask extends AsyncTask<Void, Void, Void> {

        /**
         * Context for writeParameter32.
         */
        Context context;

        public WriteInternalPingParamOnTheBoardMessageTask(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Writes only parameter 32, the ping interval just stored by the editor.
            writeParameter32(context);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private class RequestFirmwareVersionToTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Context for requestInfo.
         */
        Context context;

        public RequestFirmwareVersionToTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the button is off
            // before the request leaves.
            firmwareVersionButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the info request. The reply broadcast carries the version strings.
            requestInfo(context);
            return null;
        }

        /**
         * Empty because completion is signalled by the reply broadcast, not by the end of the
         * task.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class RequestThermostatationMonitoringToTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Context for the monitoring request.
         */
        Context context;

        public RequestThermostatationMonitoringToTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Disabled on the UI thread before the request is sent.
            requestThermostationMonitoringButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestThermoMonitor();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class SendThermostatationParametersToTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Context for the thermostat-control send.
         */
        Context context;

        public SendThermostatationParametersToTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Disabled on the UI thread before the payload is built and sent.
            sendThermostationParametersButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            sendThermostatControl();
            return null;
        }

        /**
         * Empty. The thermo_control reply re-enables the button.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    //endregion

    @Override
    public void onStart() {
        // Registers only while the fragment is started. Replies broadcast while it is stopped do
        // not reach messageReceiver.
        super.onStart();
        // The filter accepts only MESSAGE_DELIVERED. Errors are delivered under that same action
        // and are told apart by the MESSAGE_TYPE_DELIVERED extra.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the same receiver instance that onStart registered, keeping the two calls
        // paired across repeated start and stop cycles.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }

}
