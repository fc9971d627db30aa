package com.calrerio.smart_analysis.fragments;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NavigableMap;

public class SettingsFragmentForSpectrumAnalyzer extends Fragment {
    private EditText lambda1Input;
    private EditText countInput;
    private EditText lambda3Input, lambda4Input, lambda5Input, lambda6Input;
    private EditText modeInput;
    private EditText heightInput;
    private EditText biasInput;
    private EditText limitInput;
    private EditText channelInput;
    private EditText expositionEditText;
    private EditText productTypeEditText;
    private EditText hwVersionEditText;
    private EditText minAppVersionEditText;
    private EditText currentFwVersionEditText;
    private EditText aCorrectionConstantInput;
    private EditText bCorrectionConstantInput;
    private EditText cCorrectionConstantInput;
    private EditText aCorrectionConstant2Input;
    private EditText bCorrectionConstant2Input;
    private EditText cCorrectionConstant2Input;
    private EditText aCorrectionConstant3Input;
    private EditText bCorrectionConstant3Input;
    private EditText cCorrectionConstant3Input;
    private EditText aCorrectionConstant4Input;
    private EditText bCorrectionConstant4Input;
    private EditText cCorrectionConstant4Input;
    private EditText bleMacEditText;
    private EditText internalPingIntervalInput;

    private ToggleButton parallelAnalysisToggleButton;
    private TextView led1Text;
    private TextView led2Text;
    private TextView led3Text;
    private TextView led5Text;
    private TextView led6Text;
    private TextView led9Text;
    private TextView led12Text;
    SharedPreferences preferences;
    private TextView frequencyLabel;
    private TextView bandwidthLabel;
    private TextView durationLabel;
    private TextView intervalLabel;
    private TextView gainLabel;

    private ProgressDialog progressDialog;

    /**
     * replyAction is the action that every command from this fragment gives for its replies.
     * parameterMap is emptied at the start of each full read, and expectedResponses holds the
     * number of replies the latest write sends out.
     */
    private String replyAction;
    private NavigableMap parameterMap;
    private int expectedResponses;

    private void setButtonStyle(Button button, String text, int id) {
        button.setText(text);
        button.setBackgroundResource(id);
    }




    private void populateFields() {
        // Several led keys feed labels with other names: led4 goes to gainLabel, led7 to
        // frequencyLabel, led8 to bandwidthLabel, led10 to durationLabel and led11 to
        // intervalLabel. Missing keys show as 0.
        led1Text.setText("" + preferences.getInt("led1", 0));
        led2Text.setText("" + preferences.getInt("led2", 0));
        led3Text.setText("" + preferences.getInt("led3", 0));
        gainLabel.setText("" + preferences.getInt("led4", 0));
        led5Text.setText("" + preferences.getInt("led5", 0));
        led6Text.setText("" + preferences.getInt("led6", 0));
        frequencyLabel.setText("" + preferences.getInt("led7", 0));
        bandwidthLabel.setText("" + preferences.getInt("led8", 0));
        led9Text.setText("" + preferences.getInt("led9", 0));
        durationLabel.setText("" + preferences.getInt("led10", 0));
        intervalLabel.setText("" + preferences.getInt("led11", 0));
        led12Text.setText("" + preferences.getInt("led12", 0));

        // The six lambda fields use keys a1, b1, b2 … b5 with defaults from
        // defaultConstantsForLambdas[0..5]. saveDiagnostics reads the same keys and defaults, so
        // both places must change together.
        lambda1Input.setText(preferences.getString(getString(R.string.a1_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[0]));
        countInput.setText(preferences.getString(getString(R.string.b1_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));

        lambda3Input.setText(preferences.getString(getString(R.string.b2_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));

        lambda4Input.setText(preferences.getString(getString(R.string.b3_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));

        lambda5Input.setText(preferences.getString(getString(R.string.b4_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));

        lambda6Input.setText(preferences.getString(getString(R.string.b5_shared_pref),
                "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));

        // The default exposition of 250 must match the default used in saveDiagnostics.
        expositionEditText.setText("" + preferences.getFloat(getString(R.string.exposition_shared_pref), 250));

        modeInput.setText(preferences.getString(getString(R.string.reading_mode_shared_pref), ""));

        biasInput.setText(preferences.getString(getString(R.string.correction_constant_shared_pref), ""));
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

        // Field names differ from their keys here: productTypeEditText shows the product serial
        // and channelInput shows the sensor serial.
        productTypeEditText.setText((preferences.getString(getString(R.string.product_sn_shared_pref), "")));
        channelInput.setText((preferences.getString(getString(R.string.sensor_sn_shared_pref), "")));
        bleMacEditText.setText(preferences.getString(getString(R.string.ble_mac_shared_pref), ""));
        // limitInput shows the stored WiFi MAC and heightInput shows the product type.
        limitInput.setText((preferences.getString(getString(R.string.wifi_mac_shared_pref), "")));
        heightInput.setText((preferences.getString(getString(R.string.product_type_shared_pref), "")));

        hwVersionEditText.setText(preferences.getString(getString(R.string.hw_version_shared_pref), ""));

        minAppVersionEditText.setText(preferences.getString(getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), ""));

        currentFwVersionEditText.setText(preferences.getString(getString(R.string.current_installed_fw_version_shared_pref), ""));

        // The stored interval is hexadecimal; it is shown in base 10
        int internalPingIntervalBase10 = Integer.parseInt(preferences.getString(
                getString(R.string.internal_ping_interval_shared_pref),
                ConstantsAndUtils.internalPingInterval), 16);
        // For example, a stored "3C" is shown as 60. A stored value that is not valid hexadecimal
        // makes parseInt throw NumberFormatException.
        internalPingIntervalInput.setText("" + internalPingIntervalBase10);
    }


    private void readAllParameters(Context context) {
        // ProgressDialog is shown through the main looper so this method can be called off the UI
        // thread. The isShowing check keeps overlapping requests from showing it twice.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        // Cleared first so the replies to this round fill an empty map rather than mixing with
        // earlier values.
        parameterMap.clear();
        // Sends one read per parameter id, from 0 to parametersNumber - 1. All replies arrive on
        // replyAction.
        for (int i = 0; i < BLEMessageDispatcherService.parametersNumber; i++) {
            HashMap wrapperMap = new HashMap();
            wrapperMap.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "read_parameters", wrapperMap, null, replyAction);
        }
    }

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

    private void turnOffAllLeds(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        // One command per LED, with parameter_id as the 0-based LED index from 0 to LEDS_NUMBER -
        // 1.
        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
            HashMap wrapperMap = new HashMap();
            wrapperMap.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(context, "led_management_off", wrapperMap, null, replyAction);
        }
    }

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

    private void sendThermostatControl() {
        // These keys and defaults are the same ones saveDiagnostics reads. Changing one without
        // the other makes the sent and saved values disagree.
        boolean thermostatationToggle = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation);
        int thermostatationTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature);
        int thermostatationThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold);

        HashMap wrapperMap = new HashMap();
        // The toggle is sent as "1" or "0". Target and threshold are sent as decimal strings.
        wrapperMap.put("enable", thermostatationToggle ? "1" : "0");
        wrapperMap.put("target", "" + thermostatationTemperature);
        wrapperMap.put("threshold", "" + thermostatationThreshold);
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
     * Collects the stored settings and writes them as diagnostics through MainDbDataSource. The
     * fragment must be attached, because getActivity() is used throughout. A stored lambda
     * constant that is not numeric makes Double.parseDouble throw NumberFormatException before
     * anything is written.
     */
    private void saveDiagnostics() {
        MainDbDataSource db = new MainDbDataSource(getActivity().getApplicationContext());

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
        // The six constants are joined with commas in the order a1, b1, b2, b3, b4, b5, for
        // example "1.0,0.5,0.0,0.0,0.0,0.0".
        String lambdas = a1 + "," + b1 + "," + b2 + "," + b3 + "," + b4 + "," + b5;

        int thermostatationToggle = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation) ? 1 : 0;
        int thermostatationTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature);
        int thermostatationThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold);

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
        // The twelve PWM values are joined in led1 to led12 order, for example
        // "0,0,0,0,0,0,0,0,0,0,0,0" when nothing is stored.
        String ledsPWMs = led1 + "," + led2 + "," + led3 + "," + led4 + "," + led5 + "," + led6 + "," + led7
                + "," + led8 + "," + led9 + "," + led10 + "," + led11 + "," + led12;


        // The comma is added only between elements, so there is no trailing comma, and an empty
        // list gives "".
        ArrayList lambdasList = ConstantsAndUtils.getLambdas(getActivity());
        String lambdasStr = "";
        for (int i = 0; i < lambdasList.size(); i++) {
            lambdasStr = lambdasStr + lambdasList.get(i);
            if (i < lambdasList.size() - 1)
                lambdasStr = lambdasStr + ",";
        }

        SmartLog.d("SettingFrgForSpectrumAn", "lambdas = " + lambdasStr);

        String hamamatsu = preferences.getString(getActivity().getResources().getString(R.string.hamamtsu_shared_pref), ConstantsAndUtils.HAMAMATSU_IN_USE);
        float exposition = preferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
        int filter = preferences.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
        int average = preferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
        // The stored gain flag is inverted when saved: true, which is also the default, becomes 0,
        // and false becomes 1.
        int gain = preferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true) ? 0 : 1;
        String productSn = preferences.getString(getActivity().getResources().getString(R.string.product_sn_shared_pref), "");
        String sensorSn = preferences.getString(getActivity().getResources().getString(R.string.sensor_sn_shared_pref), "");
        String bleMac = preferences.getString(getActivity().getResources().getString(R.string.ble_mac_shared_pref), "");
        String wifiMac = preferences.getString(getActivity().getResources().getString(R.string.wifi_mac_shared_pref), "");
        // Unlike populateFields, the ping interval is saved as the raw stored hexadecimal string,
        // not converted to base 10.
        String internalPingInterval = preferences.getString(
                getString(R.string.internal_ping_interval_shared_pref),
                ConstantsAndUtils.internalPingInterval);
        // Arguments are positional and must follow the order of updateDiagnosticsInDb's
        // parameters.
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

        Toast.makeText(getActivity(), getString(R.string.hamamatsu_toast), Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes only parameter 32. expectedResponses is set to 1 before the command goes out.
     */
    private void writeParameter32(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        expectedResponses = 1;
        HashMap<String, String> wrapperMap = new HashMap<>();
        wrapperMap.put("parameter_id", "32");
        NetworkCommunicationUtils.sendCommand(getActivity(), "write_parameters", wrapperMap, null, replyAction);

    }

    private void writeAllParameters(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        });
        // One write reply is expected for each parameter id sent in the loop below.
        expectedResponses = BLEMessageDispatcherService.parametersNumber;
        for (int i = 0; i < BLEMessageDispatcherService.parametersNumber; i++) {
            HashMap wrapperMap = new HashMap();
            wrapperMap.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "write_parameters", wrapperMap, null, replyAction);
        }
    }

    /**
     * preferences is loaded here from the private file named by preference_file_key. Every other
     * method reads it and needs onCreate to have run first.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

}
