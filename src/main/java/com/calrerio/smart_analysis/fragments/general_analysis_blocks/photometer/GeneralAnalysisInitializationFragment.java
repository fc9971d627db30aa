/*
 * Runs the first step of a photometer analysis: it collects a location description and an optional
 * analysis name, then requests a reference spectrum from the board and hands it on as the step's
 * output. Tapping OK stores the text on GeneralAnalysisExecutorActivity and, unless the activity
 * reuses a previous dark and ref, shows a blocking progress dialog and sends the "spectrum"
 * command on a background task. The reply arrives as a "MESSAGE_DELIVERED" local broadcast, which
 * mMessageSentToBroker receives while registered, that is while the fragment is visible, and it
 * acts only on requests tagged with classId. On a valid reply it stores the values in readValues,
 * closes the dialog and advances once through goToNextStep. getOutputAnalysisData later turns
 * readValues into an ExperimentAnalysisData and, in debug mode, writes the raw and interpolated
 * ref files beside the lambda files written at tap time, while failed LED or spectrum commands are
 * resent and other failures show error dialogs.
 */
package com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.GeneralAnalysisExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The initialization fragment is the first one the user interacts with when beginning a photometer generic analysis.
 * It collects the location description and the analysis name, asks the board for the ref spectrum
 * and, in debug mode, writes the related log files.
 */
public class GeneralAnalysisInitializationFragment extends ExperimentBlockFragment {

    /**
     * Log tag used by every SmartLog call in this fragment.
     */
    private final String TAG = "GeneralAnalysisInitFrg";

    ///////****************START: relative to the CLASS
    //background image params
    private String bgImageParams;

    //graphical params
    private String graphicalParams;

    //params
    private String params;

    //id of the block
    private String id;
    ///////****************END: relative to the CLASS

    private boolean isVisible=false;

    private ProgressBar progressBar;
    private TextView timerValue;
    private RelativeLayout containerRL;
    private Handler handler;

    private ProgressDialog progressDialogRef; // A dialog displayed during the execution of the REF analysis

    private GestureDetector gestureDetector;

    private ScrollView initContent;
    private ScrollView contentSV;
    private EditText locationDescriptionEditText;
    private EditText analysisNameProvidedByTheUserEditText;

    private Button okButton;

    /**
     * Loaded from the app's preference file in the OK tap handler, just before the spectrum
     * command is sent; getOutputAnalysisData reads exposition, filter, average, gain and the
     * twelve LED values from it, so it must be assigned by then.
     */
    private SharedPreferences sharedPref;

    /**
     * Set in onAttach by casting the host activity, so the host must be a
     * GeneralAnalysisExecutorActivity; it is used to build the dialogs, to read the analysis name
     * and to get the lambdas.
     */
    private GeneralAnalysisExecutorActivity executorActivity;

    private AnalysisAdditionalInfo analysisAdditionalInfo=null;

    /**
     * getOutputAnalysisData picks the ref file name and header from this value and shows an
     * initialization error for any other type.
     */
    private String spectrumType=NetworkCommunicationUtils.SPECTRUM_TYPE_REF; //this fragment only takes the ref

    /**
     * Raw values of the last delivered ref, taken from the READ_VALUES extra; the empty string
     * means no ref has arrived, and getOutputAnalysisData then returns null.
     */
    private String readValues="";

    /**
     * Handles the messages delivered by the broker for the commands sent by this fragment
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        // Every MESSAGE_DELIVERED broadcast lands here while the receiver is registered; the
        // MESSAGE_TYPE_DELIVERED extra selects a successful spectrum reply, a board error report
        // or a communication error. Each branch acts only when its requestor extra equals classId,
        // so replies meant for other blocks are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageDeliveredType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + messageDeliveredType);

            // The requestor check means a spectrum taken by another block through the same broker
            // is not treated as this fragment's ref.
            if(messageDeliveredType.equalsIgnoreCase("spectrum") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId))
            {
                //reset answer to command received
                Intent intentToSend = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                // Counterpart of the NOTIFY_LAST_ANSWER_TO_COMMAND broadcast sent from onResume:
                // once this reply has been consumed, the stored last answer is reset.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentToSend);

                readValues = intent.getStringExtra("READ_VALUES");
                SmartLog.d(TAG, "SPECTRUM command delivered correctly (unregistering broadcast receiver). "
                        +"Received REF read values: "+readValues);

                // Stops listening after the first valid ref; setUserVisibleHint or onAttach
                // register the receiver again the next time the fragment becomes visible.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);

                // progressDialogRef is created in onCreateView; any failure while closing it,
                // including a reply that arrives before the view exists, is logged and ignored so
                // the ref is still stored and the step still advances.
                try{
                    if(progressDialogRef.isShowing())
                    {
                        progressDialogRef.dismiss();
                    }
                }catch(Exception ex)
                {
                    SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                }

                refObtained=true;
                // alreadyGoneToNextStep makes goToNextStep(true) run at most once per instance,
                // even if further spectrum replies for this classId arrive after the receiver is
                // registered again.
                if(! alreadyGoneToNextStep)
                {
                    alreadyGoneToNextStep=true;

                    goToNextStep(true);
                }
            }
            else if(messageDeliveredType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // Board error branch: the failing command name comes in
                // MESSAGE_TYPE_ERROR_COMMAND, and only errors for commands sent under classId are
                // handled.
                String command = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                if((intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR")).equalsIgnoreCase(classId))
                {
                    if(command.equalsIgnoreCase("led_management_on"))
                    {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        // Resends led_management_on once per LED, with parameter_id running from
                        // "0" to LEDS_NUMBER - 1 as a string; if LEDS_NUMBER were 3, ids "0", "1"
                        // and "2" would be sent. No retry count is kept, so each new error report
                        // triggers another full round.
                        for(int i=0;i<ConstantsAndUtils.LEDS_NUMBER;i++) {
                            HashMap<String, String> pairs = new HashMap<String, String>();
                            pairs.put("parameter_id", i+"");//led id
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", pairs, null,classId);                        }
                    }
                    else if(command.equalsIgnoreCase("spectrum"))
                    {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        // The spectrum command carries no parameters, so a null map is passed, as
                        // in sendShootMessage; the progress dialog stays up while the retry runs.
                        HashMap<String, String> pairs=null;
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", pairs, null, classId);
                    }
                    else
                    {
                        // Any other failed command ends the wait: the dialog is closed and the
                        // board error dialog built in onCreateView is shown, unless it is null or
                        // already on screen.
                        try{
                            if(progressDialogRef.isShowing())
                            {
                                progressDialogRef.dismiss();
                            }
                        }catch(Exception ex)
                        {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        //display the board error dialog
                        if(alert2!=null && !alert2.isShowing())
                        {
                            alert2.show();
                        }
                    }
                }
            }
            else if(messageDeliveredType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // Communication errors carry their command and requestor in separate
                // COMMUNICATION_ERROR_* extras but are handled the same way: LED and spectrum
                // commands are resent, and anything else closes the wait dialog.
                String command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                String commandRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");

                if(commandRequestor.equalsIgnoreCase(classId))
                {
                    if(command.equalsIgnoreCase("led_management_on"))
                    {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        for(int i=0;i<ConstantsAndUtils.LEDS_NUMBER;i++) {
                            HashMap<String, String> pairs = new HashMap<String, String>();
                            pairs.put("parameter_id", i+"");//led id
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", pairs, null, classId);                        }
                    }
                    else if(command.equalsIgnoreCase("spectrum"))
                    {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        HashMap<String, String> pairs=null;
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", pairs, null, classId);
                    }
                    else//communication error
                    {
                        try{
                            if(progressDialogRef.isShowing())
                            {
                                progressDialogRef.dismiss();
                            }
                        }catch(Exception ex)
                        {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        //display the communication error dialog only once at a time
                        if(!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed)
                        {
                            // The flag is a static field of ConstantsAndUtils, so it is shared
                            // with every other screen that checks it; setting it before the dialog
                            // is shown keeps a second communication error from stacking another
                            // dialog.
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed=true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);

                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed=false;
                                        }
                                    });

                            AlertDialog alertDialog = builder.create();
                            // Clearing the flag on dismiss as well as on OK covers every way the
                            // dialog can close; if it stayed true, no later communication error
                            // dialog would appear anywhere that checks it.
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed=false;
                                }
                            });

                            alertDialog.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Sends the spectrum command
     */
    private void sendShootMessage(Context context) {

        // No parameters go with the spectrum command; the reply comes back later through
        // mMessageSentToBroker, not as a result of this call.
        HashMap<String, String> pairs=null;
        NetworkCommunicationUtils.sendCommand(context, "spectrum", pairs, null, classId);
    }

    /**
     * Runs sendShootMessage on AsyncTask's background thread so the send does not block the touch
     * handler; the pre and post hooks do nothing, and completion is signalled only by the
     * broadcast.
     */
    private class SendShootMessageTask extends AsyncTask<Void,Void,Void> {

        Context context;

        public SendShootMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            sendShootMessage(context);

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    /**
     * Builds this step's output from the ref held in readValues and returns null when none has
     * arrived or when any exception is thrown inside. In debug mode it also writes the ref and its
     * interpolated form to the log directory before returning; IOExceptions there are only printed
     * and the data is still returned.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {

        SmartLog.d(TAG, "Analysis of current step ended");

        try {
            if(!"".equals(readValues)) //a ref has been received
            {
                // Exactly two comma-separated parts are read as one number with a comma decimal
                // separator: "12,5" becomes "12.5" and later parses to the single value 12.5. Any
                // other count, such as "1.0,2.0,3.0", is left unchanged and split into separate
                // values below.
                if (readValues.split(",").length == 2) {
                    //this step is necessary if the sensor is sending the decimal part of a float value separated by a ','
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                }

                /*prepare data*/
                ExperimentAnalysisData data = new ExperimentAnalysisData(spectrumType, readValues,
                        null, id, "INITIALIZATION_BLOCK",
                        "", "",  -1.0F, "",
                        "", -1L, System.currentTimeMillis(),
                        "", ConstantsAndUtils.currentTemperatureSensor1, "",
                        ConstantsAndUtils.currentTemperatureSensor2, -1L,
                        -1L,
                        "", ConstantsAndUtils.currentBattery);

                // The data object above stores the ref under id with the INITIALIZATION_BLOCK
                // label, the current time, and the sensor temperatures and battery level held in
                // ConstantsAndUtils; its remaining arguments are passed as -1 or empty strings.
                SmartLog.d(TAG, "Creating ExperimentAnalysisData for initialization block having id " + id);

                String filename = "";

                // rootFrom is the files directory and parent is its log subdirectory; both are
                // created only in debug mode, the only case in which anything is written to them.
                File rootFrom = new File(ConstantsAndUtils.externalStorageDirectory+ConstantsAndUtils.FILES_PATH);
                File parent = new File(ConstantsAndUtils.externalStorageDirectory+ConstantsAndUtils.FILES_PATH+ConstantsAndUtils.directoryForLogFiles+"/");

                //get all params
                float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
                // Defaults used when a key is absent: exposition 250.0, filter 1, average 25 and
                // gain true; each LED value defaults to 0.
                int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

                // The LED keys are the literal strings led1 to led12, unlike the other settings,
                // whose keys come from string resources.
                String led1 = ""+sharedPref.getInt("led1", 0);
                String led2 = ""+sharedPref.getInt("led2", 0);
                String led3 = ""+sharedPref.getInt("led3", 0);
                String led4 = ""+sharedPref.getInt("led4", 0);
                String led5 = ""+sharedPref.getInt("led5", 0);
                String led6 = ""+sharedPref.getInt("led6", 0);
                String led7 = ""+sharedPref.getInt("led7", 0);
                String led8 = ""+sharedPref.getInt("led8", 0);
                String led9 = ""+sharedPref.getInt("led9", 0);
                String led10 = ""+sharedPref.getInt("led10", 0);
                String led11 = ""+sharedPref.getInt("led11", 0);
                String led12 = ""+sharedPref.getInt("led12", 0);

                // The header starts both log files and records the analysis name and the
                // acquisition settings in effect, one "key: value" pair per line.
                String header = "" +
                        "experiment name: "+executorActivity.getAnalysisName()+"\n" +
                        "exposition: "+exposition+"\n" +
                        "filter: "+filter+"\n" +
                        "average: "+average+"\n" +
                        "gain: "+gain+"\n" +
                        "led1: "+led1+"\n" +
                        "led2: "+led2+"\n" +
                        "led3: "+led3+"\n" +
                        "led4: "+led4+"\n" +
                        "led5: "+led5+"\n" +
                        "led6: "+led6+"\n" +
                        "led7: "+led7+"\n" +
                        "led8: "+led8+"\n" +
                        "led9: "+led9+"\n" +
                        "led10: "+led10+"\n" +
                        "led11: "+led11+"\n" +
                        "led12: "+led12+"\n";

                if(ConstantsAndUtils.DEBUG_MODE) {
                    if (!rootFrom.exists()) {
                        rootFrom.mkdirs();
                    }

                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }

                // Only the ref type is expected here; it selects refFileName and tags the header.
                // Any other type leaves filename empty and shows a dialog whose OK forces the
                // analysis to end, while the method still goes on to build and return data.
                if(spectrumType.equalsIgnoreCase(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                    filename = ConstantsAndUtils.refFileName;

                    header+="Name: ref\n";
                }
                else//something went wrong
                {
                    //if it happens then close the analysis
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(R.string.initialization_error)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    executorActivity.forceEndAnalysisWhenErrorOccurs();
                                }
                            });

                    AlertDialog alertDialog = builder.create();

                    alertDialog.show();
                }

                //preparing ref matrix
                String[] refElements = data.getReadValues().split(",");
                // Splits the possibly corrected readValues into floats; a non-numeric element
                // throws NumberFormatException, which the outer catch turns into a null result.
                ArrayList<Float> refMatrix = new ArrayList<Float>();
                for (int i = 0; i < refElements.length; i++) {
                    refMatrix.add(Float.parseFloat(refElements[i]));
                }

                if(ConstantsAndUtils.DEBUG_MODE) {
                    /*Writing on log files*/
                    File logFile = new File(parent, filename + ".txt");

                    //the interpolated values are written to a separate file whose name marks them as interpolated
                    File logFileInterpolated=null;
                    // The interpolated file name follows the raw one: the dark pre-warmup and ref
                    // names have dedicated constants, and any other name gets the interpolated_
                    // prefix. Because spectrumType is only ever assigned the ref type, the ref
                    // pair is the one written.
                    if(filename.equals(ConstantsAndUtils.darkFileNamePreWarmup))
                    {
                        logFileInterpolated = new File(parent, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                    }
                    else if(filename.equals(ConstantsAndUtils.refFileName))
                    {
                        logFileInterpolated = new File(parent, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                    }
                    else
                    {
                        logFileInterpolated = new File(parent, "interpolated_"+filename + ".txt");
                    }

                    // Existing files are deleted and created again, so every run replaces the
                    // previous log instead of appending to it; the interpolated name is chosen
                    // again by the same rules.
                    try {
                        if (logFile.exists()) {
                            logFile.delete();
                        }
                        if (logFileInterpolated.exists()) {
                            logFileInterpolated.delete();
                        }
                        logFile = new File(parent, filename + ".txt");
                        logFile.createNewFile();
                        if(filename.equals(ConstantsAndUtils.darkFileNamePreWarmup))
                        {
                            logFileInterpolated = new File(parent, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                        }
                        else if(filename.equals(ConstantsAndUtils.refFileName))
                        {
                            logFileInterpolated = new File(parent, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                        }
                        else
                        {
                            logFileInterpolated = new File(parent, "interpolated_"+filename + ".txt");
                        }
                        logFileInterpolated.createNewFile();

                        FileOutputStream fOut = new FileOutputStream(logFile);
                        OutputStreamWriter myOutWriter =
                                new OutputStreamWriter(fOut);

                        FileOutputStream fOutInterpolated = new FileOutputStream(logFileInterpolated);
                        OutputStreamWriter myOutWriterInterpolated =
                                new OutputStreamWriter(fOutInterpolated);

                        //write log file header
                        myOutWriter.append(header);

                        //write log file header
                        myOutWriterInterpolated.append(header);

                        //write values
                        for (int i = 0; i < refMatrix.size(); i++) {
                            myOutWriter.append((refMatrix.get(i)) + "\n");
                        }

                        //writing values obtained by means of interpolation
                        ArrayList<Float>[] interpolationCorrectedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), refMatrix);

                        // getInterpolatedValues takes this activity's lambdas and the raw ref and
                        // returns an array of lists; only the list at index 1 is written, one
                        // value per line, while the raw file receives every refMatrix value.
                        for (int i = 0; i < interpolationCorrectedValues[1].size(); i++) {
                            myOutWriterInterpolated.append((interpolationCorrectedValues[1].get(i)) + "\n");
                        }

                        // Each writer is closed before the stream under it, which flushes its
                        // buffered text to the file.
                        myOutWriter.close();
                        fOut.close();
                        myOutWriterInterpolated.close();
                        fOutInterpolated.close();

                        SmartLog.d(TAG, "--- Created " + logFile.getAbsolutePath() + " and " + logFileInterpolated.getAbsolutePath() + " files");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return data;
            }
            else {
                // Empty readValues means no spectrum reply was stored, for instance when the
                // activity reuses a previous dark and ref and no command was sent; null is then
                // returned as the step's output.
                SmartLog.d(TAG, "No results received (it means that no sample has been read and, instead, the LEDs have been turned on or the user is performing a new anaysis using previously generated dark and ref)");
                return null;
            }

        }catch(Exception ex)
        {
            // Any exception from parsing, preferences or dialogs ends here and yields null instead
            // of propagating to the caller.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The framework recreates fragments through this public no-argument constructor; an instance
     * made this way has no params or id until the setters are called.
     */
    public GeneralAnalysisInitializationFragment() {
    }

    /**
     * Values are kept in plain fields rather than in an arguments Bundle, which is why lint's
     * ValidFragment check is suppressed; the listener is passed on to ExperimentBlockFragment.
     */
    @SuppressLint("ValidFragment")
    public GeneralAnalysisInitializationFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);

        this.id=id;
        this.params=params;
        this.graphicalParams=graphicalParams;
        this.bgImageParams=bgImageParams;

        this.analysisAdditionalInfo=analysisAdditionalInfo;
    }

    private boolean refObtained=false;
    private boolean alreadyGoneToNextStep=false;//used for condition to switch to the next fragment after retrieving ref

    /**
     * Visibility drives the receiver: it is registered when the fragment is shown and unregistered
     * when it is hidden, so spectrum replies are handled only by the block on screen. isVisible is
     * recorded first because onAttach and onCreateView read it later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        SmartLog.d(TAG, "setUserVisibleHint: called.");
        isVisible=isVisibleToUser;

        super.setUserVisibleHint(isVisibleToUser);

        // Not attached yet: onAttach registers the receiver if the fragment is visible.
        if(getActivity()==null)
        {
            return;
        }

        if(isVisibleToUser)
        {
            SmartLog.d(TAG, "setUserVisibleHint: Registering broadcast receiver.");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));
        }
        else
        {
            SmartLog.d(TAG, "setUserVisibleHint: Unregistering broadcast receiver.");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String blockId) {
        id = blockId;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    private AlertDialog alert1;//this is used to notify the user
    /**
     * Board error dialog built in onCreateView and shown by the receiver when a command other than
     * the LED or spectrum commands fails.
     */
    private AlertDialog alert2;//this is used to notify the user

    private Fragment fragment=null;
    /**
     * Requestor tag passed with every command sent and with NOTIFY_LAST_ANSWER_TO_COMMAND; the
     * receiver compares incoming requestor extras to it case-insensitively, and
     * recoverPartialAnalysis uses it as the JSON key.
     */
    private String classId="GeneralAnalysisInitializationFragment";

    /**
     * Returns null: this block builds nothing from incoming AnalysisData.
     */
    @Override
    public ExperimentBlockFragment initData(AnalysisData analysisData) {
        return null;//nothing to produce here
    }

    @Override
    public String getTitle() {
        return null;//nothing to produce here
    }

    /**
     * Request code that onRequestPermissionsResult reacts to; results carrying other codes are
     * ignored.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID=1;

    /**
     * Inflates the layout and builds everything the OK button and the receiver rely on: the two
     * alert dialogs, the non-cancelable ref progress dialog and the view references. The OK
     * listener is attached only if the fragment is already visible when the view is created,
     * because isVisible is read once here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View initializationFragmentView = inflater.inflate(R.layout.general_analysis_block_initialization_fragment, container, false);

        gestureDetector = new GestureDetector(getActivity(),new SingleTapConfirm());

        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);

        builder.setMessage(R.string.leds_appear_to_be_off_during_warmup)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        alert1 = builder.create();

        AlertDialog.Builder builder2 = new AlertDialog.Builder(executorActivity);

        builder2.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        alert2 = builder2.create();

        fragment=this;

        handler = new Handler(Looper.getMainLooper());
        progressBar = (ProgressBar) initializationFragmentView.findViewById(R.id.progressBar);
        containerRL = (RelativeLayout) initializationFragmentView.findViewById(R.id.containerLL);
        timerValue = (TextView) initializationFragmentView.findViewById(R.id.timerValue);

        // Indeterminate and not cancelable, so back presses and outside taps cannot close it; it
        // closes only through the receiver's dismiss calls.
        progressDialogRef = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialogRef.setMessage(getString(R.string.please_wait_ref)); // Setting Message
        progressDialogRef.setIndeterminate(true);
        progressDialogRef.setCancelable(false);

        initContent = (ScrollView) initializationFragmentView.findViewById(R.id.initContent);
        contentSV = (ScrollView) initializationFragmentView.findViewById(R.id.content);
        locationDescriptionEditText = (EditText) initializationFragmentView.findViewById(R.id.locationDescriptionEditText);
        analysisNameProvidedByTheUserEditText = (EditText) initializationFragmentView.findViewById(R.id.analysisNameProvidedByTheUserEditText);

        okButton = (Button) initializationFragmentView.findViewById(R.id.okButton);
        if(isVisible) {
            okButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //highlight the button while it is pressed
                    switch (event.getAction()) {
                        // UP and CANCEL remove the colour filter that DOWN adds; other actions
                        // leave the highlight as it is.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        }

                        case MotionEvent.ACTION_DOWN: {
                            Button view = (Button) v;
                            view.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            view.invalidate();
                            break;
                        }
                    }

                    // Every event is also fed to the gesture detector built with SingleTapConfirm,
                    // and the OK logic below runs only when the detector returns true.
                    if (gestureDetector.onTouchEvent(event)) {
                        // single tap UP

                        InputMethodManager imm = (InputMethodManager) executorActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        //hide keyboard
                        if(executorActivity.getCurrentFocus()!=null) {
                            imm.hideSoftInputFromWindow(executorActivity.getCurrentFocus().getApplicationWindowToken(), 0);
                        }


                        //saving the data entered by the user
                        String locationDescription=locationDescriptionEditText.getText().toString();
                        ((GeneralAnalysisExecutorActivity)getActivity()).setLocationDescription(locationDescription);

                        //saving the data entered by the user
                        String analysisName=analysisNameProvidedByTheUserEditText.getText().toString();
                        // An empty name is not stored, so the activity keeps the name it already
                        // had; the location description is stored even when it is empty.
                        if(!"".equals(analysisName)) {
                            ((GeneralAnalysisExecutorActivity) getActivity()).setAnalysisNameProvidedByTheUser(analysisName);
                        }

                        // Swaps the input form for the content view; this happens on every
                        // accepted tap, whether or not a new ref is requested.
                        contentSV.setVisibility(View.VISIBLE);
                        initContent.setVisibility(View.GONE);

                        //a new ref is taken only when the previously generated dark and ref are not used
                        if(!((GeneralAnalysisExecutorActivity)getActivity()).usePreviousDarkAndRef())
                        {
                            //proceed with analysis
                            sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                            // Shown before the command is sent, so it is already on screen even if
                            // the reply arrives quickly.
                            progressDialogRef.show();
                            //dismissed in the broadcast receiver when the ref is obtained

                            SendShootMessageTask sendEventToServerTask = new SendShootMessageTask(getContext());
                            // execute() runs the send on a background thread; this handler returns
                            // at once and the ref arrives later in mMessageSentToBroker.
                            sendEventToServerTask.execute();

                            //write lambdas files if enabled
                            ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(getActivity());
                            ArrayList<Float> interpolationLambdas = ConstantsAndUtils.getInterpolationLambdas();

                            // In debug mode both lambda lists are written as well, getLambdas to
                            // the lambdas file and getInterpolationLambdas to the interpolated
                            // lambdas file, one value per line, each replacing any earlier file.
                            if(ConstantsAndUtils.DEBUG_MODE) {
                                File parent = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
                                if (!parent.exists()) {
                                    parent.mkdirs();
                                }

                                File lambdasFile = new File(parent, ConstantsAndUtils.lambdasFileName + ".txt");
                                File interpolationLambdasFile = new File(parent, ConstantsAndUtils.interpolatedLambdasFileName + ".txt");

                                try {
                                    if (lambdasFile.exists()) {
                                        lambdasFile.delete();
                                    }
                                    if (interpolationLambdasFile.exists()) {
                                        interpolationLambdasFile.delete();
                                    }
                                    lambdasFile = new File(parent, ConstantsAndUtils.lambdasFileName + ".txt");
                                    lambdasFile.createNewFile();
                                    interpolationLambdasFile = new File(parent, ConstantsAndUtils.interpolatedLambdasFileName + ".txt");
                                    interpolationLambdasFile.createNewFile();

                                    FileOutputStream fOut = new FileOutputStream(lambdasFile);
                                    OutputStreamWriter myOutWriter =
                                            new OutputStreamWriter(fOut);

                                    FileOutputStream fOutInterpolatedLambdas = new FileOutputStream(interpolationLambdasFile);
                                    OutputStreamWriter myOutWriterInterpolatedLambdas =
                                            new OutputStreamWriter(fOutInterpolatedLambdas);

                                    for (int i = 0; i < lambdas.size(); i++) {
                                        myOutWriter.append((lambdas.get(i)) + "\n");
                                    }

                                    for (int i = 0; i < interpolationLambdas.size(); i++) {
                                        myOutWriterInterpolatedLambdas.append((interpolationLambdas.get(i)) + "\n");
                                    }

                                    myOutWriter.close();
                                    fOut.close();

                                    myOutWriterInterpolatedLambdas.close();
                                    fOutInterpolatedLambdas.close();

                                    SmartLog.d(TAG, "--- Created " + lambdasFile.getAbsolutePath() + " and " + interpolationLambdasFile.getAbsolutePath() + " files");

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Returning true for every event, DOWN included, keeps the following MOVE and
                    // UP events coming to this listener and to the gesture detector.
                    return true;
                }
            });
        }

        return initializationFragmentView;
    }

    /**
     * executorActivity is set here, before onCreateView builds the dialogs with it. If the
     * fragment was marked visible before attaching, setUserVisibleHint returned early, so the
     * receiver is registered here instead.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        executorActivity = (GeneralAnalysisExecutorActivity) getActivity();

        if(isVisible)
        {
            LocalBroadcastManager.getInstance(context).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));
        }
    }

    /**
     * Handles only ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: a grant needs no action, and a
     * denial shows a dialog whose OK finishes the host activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted: nothing to do

                } else {

                    // permission denied: the activity is closed

                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            getActivity().finish();
                                        }
                                    })
                            .create()
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Each time the fragment resumes, it broadcasts NOTIFY_LAST_ANSWER_TO_COMMAND with classId as
     * the requestor; the RESET_LAST_ANSWER_TO_COMMAND broadcast that the receiver sends after a
     * delivered spectrum is its counterpart.
     */
    @Override
    public void onResume() {
        super.onResume();

        SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
        Intent intentToSend = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
        intentToSend.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentToSend);
    }

    /**
     * Unregisters the receiver on destroy whatever the visibility state, so no further delivery
     * reaches this fragment.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        super.onDestroy();
    }

    @Override
    public void setData(AnalysisData analysisData) {
        //nothing to perform here
    }

    /**
     * The superclass restores its part first; this block only checks whether the saved JSON object
     * has an entry under classId and logs the result, restoring no fields either way. A string
     * that is not a JSON object makes the parse throw out of this method.
     */
    @Override
    public void recoverPartialAnalysis(String superStateAsString) {
        super.recoverPartialAnalysis(superStateAsString);

        SmartLog.d(TAG, "------------ Recovering status...");

        JsonParser parser = new JsonParser();

        //there is nothing to restore for this block
        if(parser.parse(superStateAsString).getAsJsonObject().getAsJsonObject(classId)!=null)
        {
            SmartLog.d(TAG, "------------------ Nothing to do.");
        }
        else
        {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
        }
    }
}
