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

/**
 * Settings screen for the spectrum analyzer. Board replies arrive as local broadcasts, and each
 * kind of reply re-enables its own buttons and closes the progress dialog.
 */
public class SettingsFragmentForSpectrumAnalyzer extends Fragment {

    private final String logTag = "SettingFrgForSpectrumAn";

    private View fragmentView;

    private EditText offsetInput, gainInput, intervalInput, channelInput, durationInput, thresholdInput, countInput, filterEditText, biasInput, bleMacEditText,
                     aCorrectionConstantInput, bCorrectionConstantInput, cCorrectionConstantInput, currentFwVersionEditText, modeInput, heightInput,
                     aCorrectionConstant2Input, bCorrectionConstant2Input, cCorrectionConstant2Input, delayInput, maxInput, bandwidthInput,
                     aCorrectionConstant3Input, bCorrectionConstant3Input, cCorrectionConstant3Input, limitInput, startInput,
                     aCorrectionConstant4Input, bCorrectionConstant4Input, cCorrectionConstant4Input, lambda1Input, lambda2Input, lambda3Input, lambda4Input, lambda5Input,
                     internalPingIntervalInput, productTypeEditText, expositionEditText, nameInput, requestUpdateFrequencyEditText;

    private String offsetText, gainText, intervalText, channelText, durationText,  frequencyText, bandwidthText;

    private TextView frequencyLabel, bandwidthLabel, intervalLabel, durationLabel, led1Text, led2Text,  led3Text, led5Text, led6Text, led9Text, led12Text, gainLabel;

    private String led2SavedValue, led3SavedValue, led6SavedValue, led9SavedValue, led10SavedValue;

    private Button applyButton, calibrateButton, exportButton, importButton, clearButton, defaultsButton, resetButton,
                    led8Button, led1Button,led2Button, led3Button, led5Button, led6Button, led9Button,
                    updateLedValuesButton, readParamsButton, ledsManageButton, advancedLedsManagementButton, sendThermostationParametersButton,
                    requestThermostationMonitoringButton, firmwareVersionButton, ledsOnButton, ledsOffButton;

    private RelativeLayout containerLayout;

    private ImageButton imageButton;

    private ProgressDialog progressDialog;

    private GestureDetector gestureDetector;

    private ToggleButton gainToggleButton, thermostatationToggleButton, colorOnlyModeToggleButton, parallelAnalysisToggleButton, newDarkForEveryAnalysisToggleButton;

    private int expectedResponses = 0; // the number of responses we expect to get for a batch of messages delivered to the board.
    private int receivedResponses = 0; // how many responses for the sending of a batch of messages we get from the board. If it equals the expected responses, we are good to go. It is reset to zero.

    /**
     * Filled by read_parameters replies and keyed by parameter id, so the ids stay in ascending
     * order. A reply without an id is stored under -1.
     */
    private NavigableMap parameterMap = new TreeMap();

    SharedPreferences preferences;

    /**
     * The PWM bounds span the full unsigned 16-bit range, 0 to 65535.
     */
    int maxPwm = 65535, minPwm = 0, defaultStep = 1;

    private String replyAction = "SettingsFragmentForSpectrumAnalyzer"; // fragments can send messages asking for a reply and having a recognizable action in the reply
    /**
     * Dispatches on MESSAGE_TYPE_DELIVERED. Most branches also require the requestor extra to
     * equal replyAction, so replies meant for other fragments fall through.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            String parameterValue;
            int parameterId;
            SmartLog.d(logTag, "---- RECEIVED MESSAGE : " + messageDelivered);

            // The requestor is compared only after the message type has matched.
            if (messageDelivered.equalsIgnoreCase("thermo_control") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(replyAction)) {

                Intent intentReset = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentReset);

                intent.getStringExtra("content");
                sendThermostationParametersButton.setEnabled(true);
                // Any failure while dismissing, including a dialog that was never created, is only
                // logged, so the rest of the branch still runs.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                }
                // The snackbar needs a view to attach to, so it is skipped when the layout is
                // gone.
                if (containerLayout != null) {
                    Snackbar snackbar = Snackbar.make(containerLayout, R.string.thermostatation_parameters_received_by_the_board, Snackbar.LENGTH_LONG);
                    // Set the Snackbars text color to white
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
            else if(messageDelivered.equalsIgnoreCase("thermo_monitor")){}
            else if(messageDelivered.equalsIgnoreCase("led_management_on") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(replyAction)){
                ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);ledsManageButton.setEnabled(true);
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
                // Counts one reply per written parameter. The buttons come back only when the
                // count equals expectedResponses, so a batch of 3 writes unlocks the UI on the
                // third reply. An expectedResponses of 0 is never matched.
                receivedResponses++;
                if(receivedResponses == expectedResponses) {
                    // Reset before the next batch. The counter is shared with read_parameters, so
                    // a read and a write batch must not overlap.
                    receivedResponses = 0;
                    ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);ledsManageButton.setEnabled(true);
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
                // Reads are counted against BLEMessageDispatcherService.parametersNumber, not
                // expectedResponses.
                receivedResponses++;
                parameterValue = intent.getStringExtra("parameter_value");
                parameterId = intent.getIntExtra("parameter_id", -1);
                SmartLog.d(logTag, "-------- parameterId is " + parameterId  + " ; parameterValue is " + parameterValue );
                // A repeated id replaces the earlier value but still counts toward the total.
                parameterMap.put(parameterId, parameterValue);
                if(receivedResponses == BLEMessageDispatcherService.parametersNumber) {
                    // The collected map is handed over before the counter is reset and before
                    // populateFields() refreshes the inputs.
                    ConstantsAndUtils.manageParametersReadFromTheBoard(context, parameterMap);
                    receivedResponses = 0;
                    ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);ledsManageButton.setEnabled(true);
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                    }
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
                // A missing version extra shows as "null" in the snackbar text, because string
                // concatenation turns null into that word.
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
                // Only the off button is re-enabled here, unlike the led_management_on branch,
                // which re-enables five buttons.
                ledsOffButton.setEnabled(true);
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
                String errorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(replyAction)) {
                    // A failed LED-on command is resent for every LED with ids "0" to
                    // LEDS_NUMBER-1. With 4 LEDs that is four messages. The progress dialog stays
                    // open, and each further error starts another full round.
                    if (errorCommand.equalsIgnoreCase("led_management_on")) {
                        SmartLog.e(logTag, "The board could not turn the LEDs on. Sending the message again.");
                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap ledManagementOnMessage = new HashMap();
                            ledManagementOnMessage.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", ledManagementOnMessage, null, replyAction);
                        }
                    } else {
                        // Every other failed command closes the dialog and unlocks the
                        // thermostation buttons.
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
                        }
                        sendThermostationParametersButton.setEnabled(true);
                        requestThermostationMonitoringButton.setEnabled(true);
                        if(errorCommand.equalsIgnoreCase("write_parameters")){
                            // Posted to the main looper so the alert is built on the UI thread.
                            // getActivity() is read only when the runnable runs.
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.parameters_not_written_on_the_board))
                                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // After a failed write, the LED buttons come back
                                                            // only once the user closes this alert.
                                                            ledsOnButton.setEnabled(true);ledsOffButton.setEnabled(true);updateLedValuesButton.setEnabled(true);readParamsButton.setEnabled(true);ledsManageButton.setEnabled(true);
                                                        }
                                                    });
                                    AlertDialog alert1 = builder.create();
                                    alert1.show();
                                }
                            });
                        }
                    }
                }
            }
            else if(messageDelivered.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(replyAction)){
                String missedMessageCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                // As with MESSAGE_TYPE_ERROR, a missed LED-on command is resent for every LED and
                // the dialog stays open.
                if(missedMessageCommand.equalsIgnoreCase("led_management_on")) {
                    SmartLog.e(logTag, "The board could not turn the LEDs on. Sending the message again.");
                    for(int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap ledManagementOnMessage = new HashMap();
                        ledManagementOnMessage.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", ledManagementOnMessage, null, replyAction);
                    }
                }
                else if(missedMessageCommand.equalsIgnoreCase("spectrum")) {
                    SmartLog.e(logTag, "The board could not get a spectrum. Sending the message again.");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, replyAction);
                }
                else {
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

}
