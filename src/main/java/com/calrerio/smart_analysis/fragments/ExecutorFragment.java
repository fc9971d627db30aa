package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.GraphFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.InitializationFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.MathRootFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.NoteFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.NumericalAnalysisRootFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.ReadSampleRootFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.ReadWhiteFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.ResumeFragmentV2;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.TemporalReadingRootFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.TimerFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.AnalysisSectionsPagerAdapter;
import com.calrerio.smart_analysis.utils.ComposerAnalysisFactory;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentDescriptor;
import com.calrerio.smart_analysis.utils.ExperimentNoteData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ExecutorFragment extends Fragment implements OnExperimentStepCompletedListener {

    /**
     * Log tag for every SmartLog call in the class. It is public and not final, so any code can
     * read it or assign it.
     */
    public static String TAG = "ExecutorFragment";

    /**
     * Built in onCreateView from the ExperimentDescriptor. It is the only route to the page
     * fragments: getItem(i) returns a block and getTargetAnalysis() returns the descriptor. It
     * stays null when the factory returns no descriptor, and the methods that call getCount() or
     * getItem() on it assume it has been set.
     */
    private AnalysisSectionsPagerAdapter mAnalysisSectionsPagerAdapter = null;
    /**
     * The current page index is the step counter. onCurrentStepCompleted reads getCurrentItem() to
     * pick the next block and stores currentItem + 1 as currentStep, and recovery moves the pager
     * back to that saved value.
     */
    private ViewPager mViewPager = null;

    /**
     * On recovery this holds the record parsed from the fragment arguments; on a new run it stays
     * null until saveData creates one. saveData and updateHistoryRecord each replace it with a
     * freshly built descriptor rather than editing it. Both skip that work in demo mode, so there
     * it keeps whatever it held before.
     */
    private AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor;
    private String experimentName;
    private long composerExperimentId;
    /**
     * Pipe-separated name:flag pairs, where only names whose flag parses as true count. For
     * example "color:true|cielab:false" yields the list [color], which makes the run a color read
     * both in session-id recovery and in sendSessionDiagnostics.
     */
    private String currentAnalysisTypes;
    /**
     * Written only by setAnalysisLambda, which also republishes the metadata, so it is 0 until
     * then. It is copied into the metadata and into every history record. sendSessionDiagnostics
     * uses it to pick the interpolated wavelength index at which it reports dark and sample
     * values.
     */
    private float analysisLambda;
    private String experimentMethodId;
    /**
     * The composer graph as a JSON string. It is stored under "graph" in analysisInfoJson and
     * passed into each ExperimentResultsMetaData, and on recovery it is parsed again to rebuild
     * the ordered block list.
     */
    private String graphJson;
    /**
     * Holds creationDate, executionDate and graph, and is stored as a string in every history
     * record. Recovery copies the stored dates back in, so rewriting the record keeps the original
     * dates instead of the current time.
     */
    private JsonObject analysisInfoJson;
    /**
     * Progress snapshot saved with every record as {"state":{"currentStep":n}}, plus any keys a
     * block adds when it replaces the whole object through setAnalysisStepsStateForBackup. On
     * recovery the step number selects the page to reopen, and the full string is handed to that
     * block's recoverPartialAnalysis.
     */
    private JsonObject analysisStepsState;
    /**
     * The descriptor's block list, in page order. Titles are read from it, and
     * onCurrentStepCompleted treats the run as over when the current page is its last entry.
     */
    private ArrayList<ExperimentBlockFragment> analysisFragmentList;
    /**
     * Ordered results of the run. onCurrentStepCompleted inserts each new entry right after the
     * last entry with the same block id, so a block's entries sit next to each other. The index +
     * position arithmetic of the lookup, move, rename and delete methods depends on this. It is
     * null until onCreateView builds a flow.
     */
    private ArrayList<ExperimentAnalysisData> stepResults = null;
    /**
     * Set through setAnalysisThresholds, including from updateEthanolThresholdsRange, and read
     * back only through the getters. The history record takes its thresholds from the activity
     * instead.
     */
    private float currentAnalysisUpperThreshold;
    private float currentAnalysisLowerThreshold;
    /**
     * Read by updateEthanolThresholdsRange when it refreshes the kit info. It is null unless
     * setAnalysisMeasureUnit has been called.
     */
    private String analysisMeasureUnit;
    /**
     * Set once the last block completes, or when the user confirms the missing-results dialog.
     * updateHistoryRecord stores it as 1 or 0, while saveData always writes 0 for the first
     * insert.
     */
    private boolean analysisTerminated = false;
    /**
     * Folder name for this run's files: a colon-free date time on a new run, or the stored folder
     * on recovery. It is returned by getAnalysisFilesFolder, while the records themselves take the
     * folder from the activity.
     */
    private String analysisFilesFolder;
    private String allFilter = "ALL";
    private String sortOrder = "ASC";
    /**
     * Stays -1 until onCreateView fills it from the record or the arguments. The values 2 to 5
     * select a section title and, in some cases, a background image. The value is also passed to
     * the flow factory, the metadata and every record.
     */
    private int categoryId = -1;

    /**
     * Created in onCreateView together with the preferences and the database source below. Any
     * call made before the view exists finds these fields null.
     */
    private Gson gson;
    private SharedPreferences sharedPreferences;
    private MainDbDataSource mainDbDataSource;

    /**
     * Both are non-cancelable spinners. disconnectedDialog is shown and hidden only by
     * displayDisconnectedFromBLEDialog and dismissDisconnectedFromBLEDialog. pleaseWaitDialog
     * stays up from the LED switch command until the receiver gets the answer or an error for
     * requestorTag.
     */
    private ProgressDialog disconnectedDialog;
    private ProgressDialog pleaseWaitDialog;
    /**
     * Created once in onCreateView and shown by the receiver whenever a command sent with
     * requestorTag reports a board error.
     */
    private AlertDialog boardErrorDialog;

    /**
     * Passed into every history record and into the session JSON. Unlike the other col fields, it
     * is not copied back from the record during recovery, so it starts empty each time the view is
     * created.
     */
    private String colExecution = "";

    /**
     * Form values of the initialization block. Each setter stores its value and rewrites the
     * record at once, and recovery copies the values back from the record.
     */
    private String colContainerName = "";
    private String colContainerKind = "";
    private String colContainerVolume = "";
    private String colContainerMaterial = "";
    private String colContainerFillingDate = "";

    /**
     * Content fields of the same form; they follow the same store-and-write rule as the container
     * fields above.
     */
    private String colContentState = "";
    private String colContentColor = "";
    private String colContentKind = "";
    private String colContentVariety = "";
    private String colContentQuantity = "";
    private String colContentYear = "";

    /**
     * Origin fields of the form. Like the rest, they default to the empty string and are written
     * with every record.
     */
    private String colVineyard = "";
    private String colDepartment = "";
    private String colFarm = "";

    private String colWarehouse = "";

    /**
     * Passed into every history record. getFreeSo2UsResults returns this same list, so anything
     * callers add to it goes into the next record write.
     */
    private ArrayList<FreeSo2UsResult> freeSo2UsResults = new ArrayList<>();
    private String pendingNote = "";
    long lastSessionTimestamp = -1;

    /**
     * Null until the run ends. At that point onCurrentStepCompleted creates the resume page and
     * keeps it here for getResumeFragment.
     */
    private ResumeFragmentV2 resumeFragment = null;

    /**
     * Sent with each device command and compared, ignoring case, with the requestor extra of
     * incoming broadcasts. This way the receiver reacts only to answers and errors for commands
     * from this fragment.
     */
    private String requestorTag = "ExecutorFragment";

    /**
     * Read from the arguments on a new run. bestBefore and batch are shown in the left column when
     * they are non-empty, while the record takes batch, box and best-before from the activity.
     */
    private String batch;
    private String bestBefore;
    private String box;
    /**
     * Raw map from block id to calibration function text. Insertion order is kept, a second put
     * for the same id replaces the earlier value, and a missing id reads back as null.
     */
    private LinkedHashMap calibrationFunctionsByBlockId = new LinkedHashMap();

    /**
     * Keeps register and unregister paired, so onResume registers only once and onStop unregisters
     * only what was registered.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the pager and the dialogs, sends the LED switch command when needed, and then takes
     * one of two paths. With a stored record in the arguments, it restores fields, activity state
     * and stepResults and reopens the saved step. Otherwise it builds a new flow from the
     * arguments, inserts the first record and completes the dark step. Both paths end by
     * publishing the method id as the current parameter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain a ViewPager with id pager; nothing else is looked up in it here.
        View rootView = inflater.inflate(R.layout.fragment_executor, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);

        // Opened by a name taken from a string resource, so it is the same preference file that
        // other code using that key reads, including the device settings and the serial number.
        sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);

        // The data source is given the application context rather than the activity.
        mainDbDataSource = new MainDbDataSource(getActivity().getApplicationContext());

        gson = new Gson();

        // Indeterminate and not cancelable, so neither the back key nor a tap outside hides it;
        // only dismissDisconnectedFromBLEDialog does.
        disconnectedDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        disconnectedDialog.setMessage(getString(R.string.disconnection_event_occurred));
        disconnectedDialog.setIndeterminate(true);
        disconnectedDialog.setCancelable(false);

        pleaseWaitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        pleaseWaitDialog.setMessage(getString(R.string.please_wait));
        pleaseWaitDialog.setIndeterminate(true);
        pleaseWaitDialog.setCancelable(false);

        // The OK listener is empty, so the button only closes the dialog. The dialog is created
        // once and reused each time the receiver shows it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        boardErrorDialog = builder.create();

        // Read once; the recovery test and every value of a new run come from these arguments.
        Bundle arguments = getArguments();

        // "{}" means no numerical analysis came from a scanned QR code. Any other value is a JSON
        // object carrying flow_id and, depending on the kit branch below, low_th, up_th and unit.
        String numericalAnalysisJson = ((ExecutorActivity)getActivity()).getNumericalAnalysisJson();

        if ("{}".equals(numericalAnalysisJson)) {
            // Without a QR flow, a 12-LED device is still sent the switch command with
            // parameter_id "0", the same value used below for every lambda other than 280. The
            // wait dialog blocks the screen until the receiver sees the reply.
            if (ConstantsAndUtils.LEDS_NUMBER == 12) {
                //switch to Hamamatsu
                SmartLog.d(TAG, "TESTING LED MANAGEMENT: Switching to Hamamatsu...");
                HashMap parameters = new HashMap();
                parameters.put("parameter_id", "0");
                NetworkCommunicationUtils.sendCommand(getActivity(), "switch_between_hamamatsu_and_280", parameters, null, requestorTag);
                //show please wait dialog until the setting is confirmed by the receiver below
                try {
                    // show() is wrapped because it can throw when the window is no longer usable.
                    // A failure is only printed, and the command has already been sent.
                    if (!pleaseWaitDialog.isShowing()) {
                        pleaseWaitDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When the new color analysis flag is on, runs without a QR flow hide the kit data
            // panel.
            if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                ((ExecutorActivity) getActivity()).hideKitData();
            }
        } else {
            //read the lambda from the analysis flow of the scanned qr code
            String partialNumericalAnalysisJson = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId((new JsonParser().parse(numericalAnalysisJson)).getAsJsonObject().getAsJsonPrimitive("flow_id").getAsString());
            float lambda = Float.parseFloat(((new JsonParser().parse(partialNumericalAnalysisJson)).getAsJsonObject().getAsJsonPrimitive("lambda")).getAsString());

            SmartLog.d(TAG, "TESTING LED MANAGEMENT: qrCodeLambda = " + lambda + " ; LEDS_NUMBER = " + ConstantsAndUtils.LEDS_NUMBER);

            //if the read qr code contains a lambda 280 but the smart device has only 11 leds, show error
            if (!ConstantsAndUtils.IS_DEMO && Float.compare(280.0F, lambda) == 0 && ConstantsAndUtils.LEDS_NUMBER == 11) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT: qrCodeLambda is 280 and LEDS_NUMBER is 11. Finishing activity.");

                AlertDialog.Builder noTwelveLedsBuilder = new AlertDialog.Builder(getActivity());
                noTwelveLedsBuilder.setMessage(R.string.smart_does_not_have_12_leds)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finish();
                            }
                        });

                noTwelveLedsBuilder.create().show();
            } else {
                // The wait dialog is shown first and closed by the receiver when the reply for
                // requestorTag arrives. Float.compare is used as exact equality, so only 280.0
                // exactly selects parameter_id "1"; 279.9 or 280.5 sends "0".
                if (ConstantsAndUtils.LEDS_NUMBER == 12) {
                    //show please wait dialog until the setting is confirmed by the receiver below
                    try {
                        if (!pleaseWaitDialog.isShowing()) {
                            pleaseWaitDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (Float.compare(280.0F, lambda) == 0) {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Switching to 280...");
                        HashMap parameters = new HashMap();
                        parameters.put("parameter_id", "1");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "switch_between_hamamatsu_and_280", parameters, null, requestorTag);
                    } else {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Switching to Hamamatsu...");
                        HashMap parameters = new HashMap();
                        parameters.put("parameter_id", "0");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "switch_between_hamamatsu_and_280", parameters, null, requestorTag);
                    }
                } else {
                    // Reached by devices without 12 LEDs that passed the check above, including
                    // demo mode with lambda 280. No command is sent and no dialog is shown.
                    SmartLog.d(TAG, "TESTING LED MANAGEMENT: qrCodeLambda is not 280 and the Smart Analysis device does not have 12 LEDs. Setting the analysis up...");
                }
            }
        }

        // This argument decides the path: a JSON record means an earlier run is being recovered,
        // and null means a new run.
        String analysisHistoryRecordDescriptorJson = arguments.getString("AnalysisHistoryRecordDescriptor");

        //if an analysis record is not null, an existing experiment is being recovered
        if (analysisHistoryRecordDescriptorJson != null) {
            SmartLog.d(TAG, "--------- Starting the recovery process...");

            Type analysisHistoryRecordDescriptorType = new TypeToken<AnalysisHistoryRecordDescriptor>() {
            }.getType();
            // Gson fills the descriptor from the JSON, so stepResults and the other members come
            // back as they were stored.
            analysisHistoryRecordDescriptor = gson.fromJson(analysisHistoryRecordDescriptorJson, analysisHistoryRecordDescriptorType);

            // The user id, latitude and longitude from the record go into the
            // AnalysisAdditionalInfo given to the flow factory.
            long analysisHistoryRecordDescriptorUserId = analysisHistoryRecordDescriptor.getUserId();

            double lat = analysisHistoryRecordDescriptor.getLocationLat();
            double lgt = analysisHistoryRecordDescriptor.getLocationLon();
            this.categoryId = analysisHistoryRecordDescriptor.getAnalysisType();
            String composerExperimentJson = analysisHistoryRecordDescriptor.getComposerExperimentJson();

            // The stored composer experiment must hold creationDate, executionDate and graph as
            // string primitives. getAsJsonPrimitive returns null for a missing key, so getAsString
            // then throws.
            JsonObject composerExperimentJsonObject = (new JsonParser()).parse(composerExperimentJson).getAsJsonObject();
            String creationDate = composerExperimentJsonObject.getAsJsonPrimitive("creationDate").getAsString();
            String executionDate = composerExperimentJsonObject.getAsJsonPrimitive("executionDate").getAsString();
            graphJson = composerExperimentJsonObject.getAsJsonPrimitive("graph").getAsString();

            // Fields are restored here, and the calls that follow restore the activity's state.
            // This matters because saveData and updateHistoryRecord rebuild the record from the
            // activity getters, so anything the activity does not get back here is written with
            // whatever value it already holds.
            experimentName = analysisHistoryRecordDescriptor.getExperimentName();
            composerExperimentId = analysisHistoryRecordDescriptor.getComposerExperimentId();
            currentAnalysisTypes = analysisHistoryRecordDescriptor.getCurrentAnalysisTypes();
            experimentMethodId = analysisHistoryRecordDescriptor.getExperimentMethodId();

            // A new JsonObject is built rather than reusing the stored one, and it carries only
            // these three properties.
            analysisInfoJson = new JsonObject();
            analysisInfoJson.addProperty("creationDate", creationDate);
            analysisInfoJson.addProperty("executionDate", executionDate);
            analysisInfoJson.addProperty("graph", graphJson);

            ((ExecutorActivity) getActivity()).addMethodTitle(analysisHistoryRecordDescriptor.getExperimentName());
            ((ExecutorActivity) getActivity()).setQrCodeContent(analysisHistoryRecordDescriptor.getQrCodeContent());
            ((ExecutorActivity) getActivity()).setNumericalAnalysisJson(analysisHistoryRecordDescriptor.getNumericalAnalysisJson());
            ((ExecutorActivity) getActivity()).setAnalysisNameProvidedByTheUser(analysisHistoryRecordDescriptor.getAnalysisNameProvidedByTheUser());
            ((ExecutorActivity) getActivity()).setLocationDescription(analysisHistoryRecordDescriptor.getLocationDescription());
            ((ExecutorActivity) getActivity()).setBox(analysisHistoryRecordDescriptor.getBox());
            ((ExecutorActivity) getActivity()).setRef(analysisHistoryRecordDescriptor.getRef());

            ((ExecutorActivity) getActivity()).setAnalysisMeasureUnit(analysisHistoryRecordDescriptor.getMeasureUnit());
            ((ExecutorActivity) getActivity()).setAnalysisThresholds(analysisHistoryRecordDescriptor.getLowerThreshold(), analysisHistoryRecordDescriptor.getUpperThreshold());
            ((ExecutorActivity) getActivity()).setCalibrationFunctionGrade(analysisHistoryRecordDescriptor.getCalibrationFunctionGrade());
            ((ExecutorActivity) getActivity()).setCalibrationFunctionParameters(analysisHistoryRecordDescriptor.getCalibrationFunctionParameters());
            ((ExecutorActivity) getActivity()).setAnalysisLambda(analysisHistoryRecordDescriptor.getLambda());
            ((ExecutorActivity) getActivity()).setCalibrationFunctionVersion(analysisHistoryRecordDescriptor.getCalibrationFunctionVersion());

            //setting Smart Ring Test data
            ((ExecutorActivity) getActivity()).setSmartRingTestQrCodeContent(analysisHistoryRecordDescriptor.getSmartRingTestQR());

            // Any value other than the empty string, including null, sets smartRingTestSelected
            // and copies the value into SMART_RING_TEST_QR_CONTENT. Only "" clears both globals.
            String recoveredSmartRingTestQuestionnaireQr = analysisHistoryRecordDescriptor.getSmartRingTestQR();

            if (! "".equals(recoveredSmartRingTestQuestionnaireQr)) {
                //a Smart Ring Test qr code has been recovered
                ConstantsAndUtils.smartRingTestSelected = true;
                ConstantsAndUtils.SMART_RING_TEST_QR_CONTENT = recoveredSmartRingTestQuestionnaireQr;
            } else {
                ConstantsAndUtils.smartRingTestSelected = false;
                ConstantsAndUtils.SMART_RING_TEST_QR_CONTENT = "";
            }

            //reset the flag to restart the Smart Ring Test with the same qr code
            ConstantsAndUtils.RESTART_SMART_RING_TEST_WITH_SAME_QR = false;

            // A value is pushed to the activity and its left column only when it is neither empty
            // nor null. The empty check comes first and returns false for null, and the null check
            // then keeps null out.
            if (! "".equals(analysisHistoryRecordDescriptor.getBestBefore()) && analysisHistoryRecordDescriptor.getBestBefore() != null ) {
                ((ExecutorActivity) getActivity()).setBestBefore(analysisHistoryRecordDescriptor.getBestBefore());
                ((ExecutorActivity) getActivity()).setBestBeforeLeftColumnText(analysisHistoryRecordDescriptor.getBestBefore());
            }
            if (!"".equals(analysisHistoryRecordDescriptor.getBatch()) && analysisHistoryRecordDescriptor.getBatch() != null) {
                ((ExecutorActivity) getActivity()).setBatch(analysisHistoryRecordDescriptor.getBatch());
                ((ExecutorActivity) getActivity()).setBatchLeftColumnText(analysisHistoryRecordDescriptor.getBatch());
            }

            // The form of the initialization block comes back too, so the updated record keeps it.
            colContainerName = analysisHistoryRecordDescriptor.getColContainerName();
            colContainerKind = analysisHistoryRecordDescriptor.getColContainerKind();
            colContainerVolume = analysisHistoryRecordDescriptor.getColContainerVolume();
            colContainerMaterial = analysisHistoryRecordDescriptor.getColContainerMaterial();
            colContainerFillingDate = analysisHistoryRecordDescriptor.getColContainerFillingDate();
            colContentState = analysisHistoryRecordDescriptor.getColContentState();
            colContentColor = analysisHistoryRecordDescriptor.getColContentColor();
            colContentKind = analysisHistoryRecordDescriptor.getColContentKind();
            colContentVariety = analysisHistoryRecordDescriptor.getColContentVariety();
            colContentQuantity = analysisHistoryRecordDescriptor.getColContentQuantity();
            colContentYear = analysisHistoryRecordDescriptor.getColContentYear();
            colVineyard = analysisHistoryRecordDescriptor.getColVineyard();
            colDepartment = analysisHistoryRecordDescriptor.getColDepartment();
            colFarm = analysisHistoryRecordDescriptor.getColFarm();
            colWarehouse = analysisHistoryRecordDescriptor.getColWarehouse();

            //update kit data if the analysis comes from a qr code
            if (!"{}".equals(numericalAnalysisJson)) {
                ((ExecutorActivity) getActivity()).getQrCodeContent();
                // Rebuilds the kit info from the QR JSON. Ethanol in "normal" mode uses the QR's
                // low_th and up_th, and in any other mode the extended-range constants. Low-range
                // ethanol picks the low-range or low extended-range constants by the same mode,
                // and every other kit uses the QR values. The unit always comes from the QR and
                // the ref from the record.
                JsonObject numericalAnalysisJsonObject = (new JsonParser()).parse(numericalAnalysisJson).getAsJsonObject();
                if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                    if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                        ((ExecutorActivity) getActivity()).addKitInfo(Float.parseFloat(numericalAnalysisJsonObject.getAsJsonPrimitive("low_th").getAsString()),
                                Float.parseFloat(numericalAnalysisJsonObject.getAsJsonPrimitive("up_th").getAsString()),
                                numericalAnalysisJsonObject.getAsJsonPrimitive("unit").getAsString(), analysisHistoryRecordDescriptor.getRef());
                    } else {
                        ((ExecutorActivity) getActivity()).addKitInfo(ConstantsAndUtils.ethanolExtendedRangeLowerThreshold,
                                ConstantsAndUtils.ethanolExtendedRangeUpperThreshold,
                                numericalAnalysisJsonObject.getAsJsonPrimitive("unit").getAsString(), analysisHistoryRecordDescriptor.getRef());
                    }
                } else if (ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                    if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                        ((ExecutorActivity) getActivity()).addKitInfo(ConstantsAndUtils.ethanolLowRangeLowerThreshold,
                                ConstantsAndUtils.ethanolLowRangeUpperThreshold,
                                numericalAnalysisJsonObject.getAsJsonPrimitive("unit").getAsString(), analysisHistoryRecordDescriptor.getRef());
                    } else {
                        ((ExecutorActivity) getActivity()).addKitInfo(ConstantsAndUtils.ethanolLowExtendedRangeLowerThreshold,
                                ConstantsAndUtils.ethanolLowExtendedRangeUpperThreshold,
                                numericalAnalysisJsonObject.getAsJsonPrimitive("unit").getAsString(), analysisHistoryRecordDescriptor.getRef());
                    }
                } else {
                    ((ExecutorActivity) getActivity()).addKitInfo(Float.parseFloat(numericalAnalysisJsonObject.getAsJsonPrimitive("low_th").getAsString()),
                            Float.parseFloat(numericalAnalysisJsonObject.getAsJsonPrimitive("up_th").getAsString()),
                            numericalAnalysisJsonObject.getAsJsonPrimitive("unit").getAsString(), analysisHistoryRecordDescriptor.getRef());
                }
            }

            // Category 2 sets the wine title and the grapes background. Categories 3, 4 and 5
            // clear the title and set their own backgrounds, and any other id changes neither.
            switch (categoryId) {
                case 2:
                    ((ExecutorActivity) getActivity()).addSectionTitle(getString(R.string.experiment_wine_category_name));
                    ((ExecutorActivity) getActivity()).setSectionImageBackground(R.drawable.grapes);
                    break;
                case 3:
                    ((ExecutorActivity) getActivity()).addSectionTitle("");

                    ((ExecutorActivity) getActivity()).setSectionImageBackground(R.drawable.olio_store_detail);

                    break;
                case 4:
                    ((ExecutorActivity) getActivity()).addSectionTitle("");

                    ((ExecutorActivity) getActivity()).setSectionImageBackground(R.drawable.birra_store_detail);

                    break;
                case 5:
                    ((ExecutorActivity) getActivity()).addSectionTitle("");

                    ((ExecutorActivity) getActivity()).setSectionImageBackground(R.drawable.cow_pattern);

                    break;
            }

            // Here the block order comes from the stored graph, not from an argument as it does on
            // a new run.
            LinkedHashMap<String, String[]> orderedBlocks = ConstantsAndUtils.parseJsonExperimentBlocksList(graphJson);

            SmartLog.d(TAG, "experimentName = " + experimentName);
            SmartLog.d(TAG, "experimentMethodId = " + experimentMethodId);
            // The additional info carries the current date time, not the stored one, while the
            // user id and position come from the record. This fragment is passed in as the
            // listener for step completion.
            ExperimentDescriptor experimentDescriptor = ComposerAnalysisFactory.createAnalysisFlow(orderedBlocks, new AnalysisAdditionalInfo(categoryId, ConstantsAndUtils.getDateTime(), analysisHistoryRecordDescriptorUserId, lat, lgt, experimentName), this, getActivity(), categoryId);

            // When the factory returns no descriptor, nothing below runs: the pager gets no
            // adapter and stepResults stays null.
            if (experimentDescriptor != null) {
                analysisFragmentList = experimentDescriptor.getAnalysisFragmentList();
                // Both global log directories point at the stored folder, so debug files written
                // after recovery land next to the earlier ones.
                ConstantsAndUtils.directoryForLogFiles = analysisHistoryRecordDescriptor.getFilesFolder();
                ConstantsAndUtils.directoryForGenericLogFiles = analysisHistoryRecordDescriptor.getFilesFolder();
                analysisFilesFolder = ConstantsAndUtils.directoryForLogFiles;

                // The stored state string must be a JSON object; its state.currentStep is read
                // further down.
                analysisStepsState = (new JsonParser()).parse(analysisHistoryRecordDescriptor.getAnalysisStepsStateForBackup()).getAsJsonObject();
                stepResults = analysisHistoryRecordDescriptor.getStepResults();

                //recover the session ID when the analysis restarts
                if ("".equals(ConstantsAndUtils.currentSessionId)) {
                    // The session id is rebuilt only while the global is empty. Each pipe segment
                    // must contain a colon, since element [1] of the colon split is read. For
                    // "color:true|cielab:false" the list is [color], so the color branch is taken.
                    boolean colorReadTypeFound = false;
                    ArrayList currentAnalysisTypesList = new ArrayList<String>();
                    for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {
                        if (Boolean.parseBoolean((currentAnalysisTypes.split("\\|")[i].split(":"))[1])) {
                            currentAnalysisTypesList.add((currentAnalysisTypes.split("\\|")[i].split(":"))[0]);
                        }
                    }
                    //if color read is set
                    if (currentAnalysisTypesList.indexOf("color") != -1 || currentAnalysisTypesList.indexOf("cielab") != -1) {
                        colorReadTypeFound = true;
                    }

                    // The first matching entry anchors the session. Non-color runs use the first
                    // entry whose getX() equals SPECTRUM_TYPE_SAMPLE, and color runs the first one
                    // equal to SPECTRUM_TYPE_REF. With no match the id stays empty.
                    ExperimentAnalysisData refAnalysisData = null;
                    if (!colorReadTypeFound) {
                        //first sample reading
                        for (ExperimentAnalysisData analysisData : stepResults) {
                            if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(analysisData.getX())) {
                                refAnalysisData = analysisData;
                                break;
                            }
                        }
                    } else {
                        //first ref reading
                        for (ExperimentAnalysisData analysisData : stepResults) {
                            if (NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(analysisData.getX())) {
                                refAnalysisData = analysisData;
                                break;
                            }
                        }
                    }
                    // The id is the serial, the user uuid and a timestamp joined by underscores,
                    // e.g. "S1_u1_5000". Color runs use the ref acquisition timestamp unless it is
                    // -1, in which case they fall back to the acquisition timestamp. Other runs
                    // take the ref timestamp as it is, so a -1 there stops the session upload when
                    // the run ends.
                    if (refAnalysisData != null) {
                        String loggedInUserUuid = mainDbDataSource.getSignedInUser().getUuid();
                        String serialNumber = sharedPreferences.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                        if (colorReadTypeFound) {
                            //color analysis
                            long refAcquisitionTimestamp = refAnalysisData.getRefAcquisitionTimestamp();
                            ConstantsAndUtils.currentSessionId = serialNumber + "_" + loggedInUserUuid + "_" + (refAcquisitionTimestamp == -1 ? refAnalysisData.getAcquisitionTimestamp() : refAcquisitionTimestamp);
                            SmartLog.d(TAG, "SESSION_ID: reset session id when recovering COLOR analysis to " + ConstantsAndUtils.currentSessionId);
                        } else {
                            ConstantsAndUtils.currentSessionId = serialNumber + "_" + loggedInUserUuid + "_" + refAnalysisData.getRefAcquisitionTimestamp();
                            SmartLog.d(TAG, "SESSION_ID: reset session id when recovering analysis to " + ConstantsAndUtils.currentSessionId);
                        }
                    }
                }

                // The adapter is given the activity's support fragment manager, not this
                // fragment's child manager.
                mAnalysisSectionsPagerAdapter = new AnalysisSectionsPagerAdapter(getActivity().getSupportFragmentManager(), experimentDescriptor);

                // Keeps one page alive on each side of the current one.
                mViewPager.setOffscreenPageLimit(1);

                mViewPager.setAdapter(mAnalysisSectionsPagerAdapter);
                // Pages are changed in this class only through setCurrentItem; the listener below
                // only logs the selected page.
                mViewPager.setEnabled(false);
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        SmartLog.d(TAG, "ViewPager Page Selected: " + position);

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                });
                // currentStep was added as a number. getAsString returns its text, e.g. "3", which
                // parseInt turns back into 3. That page must exist in analysisFragmentList, or
                // get() throws.
                int lastBlockIndex = Integer.parseInt(analysisStepsState.getAsJsonObject("state").get("currentStep").getAsString());

                // Titles of the finished blocks are added first and in order, then the title of
                // the current one, so the left section lists the steps as they ran. For
                // currentStep 2 that means blocks 0 and 1, then block 2.
                for (int i = 0; i < lastBlockIndex; i++) {
                    setBlockTitle(analysisFragmentList.get(i));
                }
                // The pager is moved before the current title is set and before recovery runs. The
                // block asked to recover is fetched through the adapter at the same index.
                mViewPager.setCurrentItem(lastBlockIndex);
                setBlockTitle(analysisFragmentList.get(lastBlockIndex));

                ((ExperimentBlockFragment) mAnalysisSectionsPagerAdapter.getItem(lastBlockIndex)).recoverPartialAnalysis(analysisHistoryRecordDescriptor.getAnalysisStepsStateForBackup());

                // Publishing the restored stepResults right away gives the activity the recovered
                // metadata before any block reports.
                publishResultsMetaData();
            }
        } else {

            //the analysis is a new analysis

            SmartLog.d(TAG, "--------- Starting a new analysis...");

            // Every value of a new run comes from the fragment arguments. Absent keys read back as
            // 0, 0.0 or null.
            long userId = arguments.getLong("userId");
            double lat = arguments.getDouble("lat");
            double lgt = arguments.getDouble("lgt");
            arguments.getString("subCategoryName");
            String orderedBlocksJson = arguments.getString("orderedBlocksAndParams");
            categoryId = arguments.getInt("categoryId");
            graphJson = arguments.getString("experimentJson");
            experimentName = arguments.getString("experimentName");
            composerExperimentId = arguments.getLong("composerExperimentId");
            currentAnalysisTypes = arguments.getString("currentAnalysisTypes");
            experimentMethodId = arguments.getString("experimentMethodId");
            bestBefore = arguments.getString("bestBefore");
            batch = arguments.getString("batch");
            box = arguments.getString("box");

            // Unlike on the recovery path, categories 3 to 5 get literal titles and no background
            // image.
            switch (categoryId) {
                case 2:
                    ((ExecutorActivity) getActivity()).addSectionTitle(getString(R.string.experiment_wine_category_name));
                    ((ExecutorActivity) getActivity()).setSectionImageBackground(R.drawable.grapes);
                    break;
                case 3:
                    ((ExecutorActivity) getActivity()).addSectionTitle("Olio");
                    break;
                case 4:
                    ((ExecutorActivity) getActivity()).addSectionTitle("Birra");
                    break;
                case 5:
                    ((ExecutorActivity) getActivity()).addSectionTitle("Mucche stressate");
                    break;
            }

            // On a new run only the left column text is set here; the activity's batch and
            // best-before values are not touched.
            if (! "".equals(bestBefore) && bestBefore != null ) {
                ((ExecutorActivity) getActivity()).setBestBeforeLeftColumnText(bestBefore);
            }
            if (!"".equals(batch) && batch != null) {
                ((ExecutorActivity) getActivity()).setBatchLeftColumnText(batch);
            }

            //update kit data if the analysis comes from a qr code
            if (!"{}".equals(numericalAnalysisJson)) {
                ((ExecutorActivity) getActivity()).getQrCodeContent();
                // On a new run the ethanol kits ignore ETHANOL_MODE. Ethanol takes
                // ethanolRangeLowerThreshold with the extended upper bound, and low-range ethanol
                // takes the low lower bound with the low extended upper bound. Other kits use the
                // QR's low_th and up_th, and the ref comes from the arguments.
                JsonObject numericalAnalysisJsonObject = (new JsonParser()).parse(numericalAnalysisJson).getAsJsonObject();
                if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                    ((ExecutorActivity) getActivity()).addKitInfo(ConstantsAndUtils.ethanolRangeLowerThreshold,
                            ConstantsAndUtils.ethanolExtendedRangeUpperThreshold,
                            numericalAnalysisJsonObject.getAsJsonPrimitive("unit").getAsString(), arguments.getString("ref"));
                } else if (ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                    ((ExecutorActivity) getActivity()).addKitInfo(ConstantsAndUtils.ethanolLowRangeLowerThreshold,
                            ConstantsAndUtils.ethanolLowExtendedRangeUpperThreshold,
                            numericalAnalysisJsonObject.getAsJsonPrimitive("unit").getAsString(), arguments.getString("ref"));
                } else {
                    ((ExecutorActivity) getActivity()).addKitInfo(Float.parseFloat(numericalAnalysisJsonObject.getAsJsonPrimitive("low_th").getAsString()),
                            Float.parseFloat(numericalAnalysisJsonObject.getAsJsonPrimitive("up_th").getAsString()),
                            numericalAnalysisJsonObject.getAsJsonPrimitive("unit").getAsString(), arguments.getString("ref"));
                }
            }

            // The TypeToken keeps the generic type, so Gson builds a LinkedHashMap that preserves
            // the block order of the JSON.
            Type type = new TypeToken<LinkedHashMap<String, String[]>>() {
            }.getType();
            LinkedHashMap<String, String[]> orderedBlocks = gson.fromJson(orderedBlocksJson, type);
            SmartLog.d(TAG, "experimentName = " + experimentName);
            SmartLog.d(TAG, "experimentMethodId = " + experimentMethodId);
            ExperimentDescriptor experimentDescriptor = ComposerAnalysisFactory.createAnalysisFlow(orderedBlocks, new AnalysisAdditionalInfo(categoryId, ConstantsAndUtils.getDateTime(), userId, lat, lgt, experimentName), this, getActivity(), categoryId);

            // Creation and execution dates are both set to now. Recovery later copies these stored
            // values back.
            analysisInfoJson = new JsonObject();
            analysisInfoJson.addProperty("creationDate", ConstantsAndUtils.getDateTime());
            analysisInfoJson.addProperty("executionDate", ConstantsAndUtils.getDateTime());
            analysisInfoJson.addProperty("graph", graphJson);

            if (experimentDescriptor != null) {
                analysisFragmentList = experimentDescriptor.getAnalysisFragmentList();
                // The date time with its colons removed names the run folder. It is assigned to
                // the field and the global log directory in one chained statement, and that global
                // is where the debug code below writes.
                analysisFilesFolder = ConstantsAndUtils.directoryForLogFiles = ConstantsAndUtils.getDateTime().replace(":", "");

                // A new run starts at step 0, stored as {"state":{"currentStep":0}}.
                analysisStepsState = new JsonObject();
                JsonObject stateJson = new JsonObject();
                stateJson.addProperty("currentStep", 0);
                analysisStepsState.add("state", stateJson);
                // The result list starts empty, and the dark entry built below becomes its first
                // element.
                stepResults = new ArrayList<ExperimentAnalysisData>();

                mAnalysisSectionsPagerAdapter = new AnalysisSectionsPagerAdapter(getActivity().getSupportFragmentManager(), experimentDescriptor);

                // Only the first block gets a title now; later titles are added as
                // onCurrentStepCompleted moves on.
                setBlockTitle(analysisFragmentList.get(0));

                mViewPager.setOffscreenPageLimit(1);

                mViewPager.setAdapter(mAnalysisSectionsPagerAdapter);
                mViewPager.setEnabled(false);
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        SmartLog.d(TAG, "ViewPager Page Selected: " + position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                });

                SmartLog.d(TAG, "TESTING LED MANAGEMENT: Saving DARK read values: " + ConstantsAndUtils.darkValues + "\nStarting thermostatation...");

                // In demo mode a fixed comma-separated reading replaces
                // ConstantsAndUtils.darkValues, the dark values saved before this point.
                String readValues = ConstantsAndUtils.IS_DEMO ? "6649,6647,6641,6643,6647,6643,6642,6643,6651,6643,6639,6642,6645,6655,6649,6641,6647,6642,6646,6654,6653,6655,6649,6649,6654,6647,6651,6649,6652,6645,6648,6651,6652,6649,6645,6652,6655,6649,6641,6648,6649,6650,6651,6640,6647,6646,6645,6649,6654,6653,6650,6651,6648,6647,6646,6656,6656,6642,6646,6658,6651,6645,6648,6643,6646,6649,6648,6651,6647,6648,6647,6649,6655,6647,6647,6644,6648,6651,6654,6641,6651,6654,6655,6648,6651,6653,6655,6642,6637,6642,6648,6645,6650,6651,6646,6648,6650,6655,6654,6644,6655,6648,6649,6652,6650,6650,6653,6654,6648,6650,6657,6653,6653,6648,6650,6657,6647,6644,6651,6654,6646,6650,6646,6651,6644,6648,6653,6651,6650,6651,6643,6652,6652,6648,6653,6646,6653,6664,6647,6649,6648,6650,6643,6641,6649,6649,6644,6644,6645,6653,6640,6642,6654,6652,6652,6646,6646,6652,6644,6653,6654,6647,6652,6652,6642,6653,6651,6650,6648,6648,6647,6649,6654,6650,6651,6651,6656,6661,6650,6648,6656,6647,6646,6649,6652,6651,6645,6655,6648,6645,6659,6646,6654,6650,6646,6644,6652,6643,6647,6649,6654,6656,6650,6658,6648,6651,6649,6654,6654,6646,6652,6644,6648,6653,6643,6655,6645,6654,6652,6649,6656,6656,6655,6655,6652,6644,6655,6647,6652,6645,6649,6657,6650,6659,6651,6650,6654,6653,6654,6647,6647,6646,6656,6648,6641,6641,6645,6649,6656,6656,6653,6650,6657,6654,6650,6659" : ConstantsAndUtils.darkValues;

                // The first block's id is fetched only for the log line below.
                String uuid = ((ExperimentBlockFragment) (mAnalysisSectionsPagerAdapter.getItem(0))).getBlockId();
                // The dark result is built with the SPECTRUM_TYPE_DARK type, the current
                // temperatures and battery level, and System.currentTimeMillis(). It becomes the
                // first element of stepResults.
                ExperimentAnalysisData experimentAnalysisData = new ExperimentAnalysisData(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK, readValues, null, "-1", requestorTag, "", "", -1, "", "", -1, System.currentTimeMillis(), "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2, -1, -1, "", ConstantsAndUtils.currentBattery);

                // Records whether a cuvette was present when the dark values were read. When
                // IS_SMART_V3 is set, onCurrentStepCompleted overwrites this flag with the
                // presence state at completion time.
                experimentAnalysisData.setCuvetteWasInHolderDuringReading(ConstantsAndUtils.CUVETTE_WAS_PRESENT_WHEN_DARK_READ);
                SmartLog.d(TAG, "Creating ExperimentAnalysisData for initialization block having id " + uuid);

                //write the dark values to debug log files
                if (ConstantsAndUtils.DEBUG_MODE) {
                    // Debug mode only. The header repeats the reading settings from preferences,
                    // with the same defaults used elsewhere: exposition 250, filter 1, average 25,
                    // gain true and 0 for each LED.
                    float exposition = sharedPreferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);

                    int filter = sharedPreferences.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);

                    int average = sharedPreferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);

                    boolean gain = sharedPreferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

                    String led1 = sharedPreferences.getInt("led1", 0) + "";
                    String led2 = sharedPreferences.getInt("led2", 0) + "";
                    String led3 = sharedPreferences.getInt("led3", 0) + "";
                    String led4 = sharedPreferences.getInt("led4", 0) + "";
                    String led5 = sharedPreferences.getInt("led5", 0) + "";
                    String led6 = sharedPreferences.getInt("led6", 0) + "";
                    String led7 = sharedPreferences.getInt("led7", 0) + "";
                    String led8 = sharedPreferences.getInt("led8", 0) + "";
                    String led9 = sharedPreferences.getInt("led9", 0) + "";
                    String led10 = sharedPreferences.getInt("led10", 0) + "";
                    String led11 = sharedPreferences.getInt("led11", 0) + "";
                    String led12 = sharedPreferences.getInt("led12", 0) + "";

                    String currentInfo = "experiment name: " + experimentName
                            + "\nexposition: " + exposition
                            + "\nfilter: " + filter
                            + "\naverage: " + average
                            + "\ngain: " + gain
                            + "\nled1: " + led1
                            + "\nled2: " + led2
                            + "\nled3: " + led3
                            + "\nled4: " + led4
                            + "\nled5: " + led5
                            + "\nled6: " + led6
                            + "\nled7: " + led7
                            + "\nled8: " + led8
                            + "\nled9: " + led9
                            + "\nled10: " + led10
                            + "\nled11: " + led11
                            + "\nled12: " + led12
                            + "\n";

                    // The base files directory is created first, then the run folder inside it.
                    // The mkdirs results are not checked, so a failure only shows up when the
                    // files are created.
                    File mDirectoryForLogFiles = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                    if (!mDirectoryForLogFiles.exists()) {
                        mDirectoryForLogFiles.mkdirs();
                    }

                    // The run folder is the one named just above from the colon-free date time.
                    mDirectoryForLogFiles = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
                    if (!mDirectoryForLogFiles.exists()) {
                        mDirectoryForLogFiles.mkdirs();
                    }

                    // The name is fixed to the pre-warmup dark name, so the first branch of each
                    // name choice below is the one taken.
                    String darkFileName = ConstantsAndUtils.darkFileNamePreWarmup;
                    String fileContentHeader = currentInfo + "Name: dark" + "\n";

                    // Raw average over all values; for example, "10,20,30" gives 20.0. The string
                    // must be a non-empty comma list, because Float.parseFloat throws on an empty
                    // piece.
                    String fileContentReadValues = experimentAnalysisData.getReadValues();
                    ArrayList<Float> darkValuesArrayList = new ArrayList<>();
                    //create the array of floats from the experiment analysis data string
                    String[] numbersAsStringList = fileContentReadValues.split(",");
                    for (String ithNumberAsString : numbersAsStringList) {
                        darkValuesArrayList.add(Float.parseFloat(ithNumberAsString));
                    }

                    float darkAverageValue = 0;
                    for (int i = 0; i < darkValuesArrayList.size(); i++) {
                        darkAverageValue += darkValuesArrayList.get(i);
                    }
                    darkAverageValue = darkAverageValue / darkValuesArrayList.size();
                    SmartLog.d(TAG, "TESTING LED MANAGEMENT: pre warmup not interpolated darkAverageValue = " + darkAverageValue);

                    //two files store the dark values: one with the raw values and one with the interpolated values
                    String darkValuesString = experimentAnalysisData.getReadValues();
                    ArrayList<Float> interpolatedDarkValuesArrayList = new ArrayList<>();
                    //create the array of floats from the experiment analysis data string
                    String[] darkValuesFloats = darkValuesString.split(",");
                    for (String ithNumberAsString : darkValuesFloats) {
                        interpolatedDarkValuesArrayList.add(Float.parseFloat(ithNumberAsString));
                    }
                    // The raw file always uses the pre-warmup dark name.
                    File darkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.darkFileNamePreWarmup + ".txt");
                    File interpolatedDarkFile;
                    if (darkFileName.equals(ConstantsAndUtils.darkFileNamePreWarmup)) {
                        interpolatedDarkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                    } else if (darkFileName.equals(ConstantsAndUtils.refFileName)) {
                        interpolatedDarkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                    } else {
                        interpolatedDarkFile = new File(mDirectoryForLogFiles, "interpolated_" + darkFileName + ".txt");
                    }

                    try {

                        // Existing files are deleted and recreated, so each write starts both
                        // files empty.
                        if (darkFile.exists()) {
                            darkFile.delete();
                        }
                        if (interpolatedDarkFile.exists()) {
                            interpolatedDarkFile.delete();
                        }

                        // The File objects are rebuilt with the same names as before.
                        darkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.darkFileNamePreWarmup + ".txt");
                        if (darkFileName.equals(ConstantsAndUtils.darkFileNamePreWarmup)) {
                            interpolatedDarkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                        } else if (darkFileName.equals(ConstantsAndUtils.refFileName)) {
                            interpolatedDarkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                        } else {
                            interpolatedDarkFile = new File(mDirectoryForLogFiles, "interpolated_" + darkFileName + ".txt");
                        }

                        darkFile.createNewFile();
                        interpolatedDarkFile.createNewFile();

                        // The writers use the platform default charset.
                        FileOutputStream darkMeasuresFile = new FileOutputStream(darkFile);
                        OutputStreamWriter darkMeasuresFileWriter = new OutputStreamWriter(darkMeasuresFile);
                        FileOutputStream interpolatedDarkMeasuresFile = new FileOutputStream(interpolatedDarkFile);
                        OutputStreamWriter interpolatedDarkMeasuresFileWriter = new OutputStreamWriter(interpolatedDarkMeasuresFile);

                        // Each file holds the header, an "Average value:" line, and then one value
                        // per line.
                        darkMeasuresFileWriter.append(fileContentHeader);
                        darkMeasuresFileWriter.append("Average value: " + darkAverageValue + "\n");
                        //populate file with measures (not interpolated)
                        for (int i = 0; i < interpolatedDarkValuesArrayList.size(); i++) {
                            darkMeasuresFileWriter.append(interpolatedDarkValuesArrayList.get(i) + "\n");
                        }
                        // Element [1] of the result holds the interpolated values and element [0]
                        // the matching wavelengths, the same way sendSessionDiagnostics uses them.
                        ArrayList<Float> interpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), interpolatedDarkValuesArrayList)[1];

                        darkAverageValue = 0;
                        for (int i = 0; i < interpolatedValues.size(); i++) {
                            darkAverageValue += interpolatedValues.get(i);
                        }
                        // Same division as for the raw average; an empty interpolation result
                        // would give 0/0, which is NaN.
                        darkAverageValue = darkAverageValue / interpolatedValues.size();
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: pre warmup interpolated darkAverageValue = " + darkAverageValue);

                        interpolatedDarkMeasuresFileWriter.append(fileContentHeader);
                        interpolatedDarkMeasuresFileWriter.append("Average value: " + darkAverageValue + "\n");
                        //populate file with measures (interpolated)
                        for (int i = 0; i < interpolatedValues.size(); i++) {
                            interpolatedDarkMeasuresFileWriter.append(interpolatedValues.get(i) + "\n");
                        }

                        // Each writer is closed before its stream so that buffered text is
                        // flushed. An IOException anywhere in the block is only printed.
                        darkMeasuresFileWriter.close();
                        darkMeasuresFile.close();
                        interpolatedDarkMeasuresFileWriter.close();
                        interpolatedDarkMeasuresFile.close();
                        SmartLog.d(TAG, "--- Created " + darkFile.getAbsolutePath() + " and " + interpolatedDarkFile.getAbsolutePath() + " files");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The record is inserted before the dark step completes, so the
                // updateHistoryRecord inside onCurrentStepCompleted has a row to update.
                saveData();
                // isLast is false, so this only stores and publishes the dark result; the pager
                // stays on the first block.
                onCurrentStepCompleted(experimentAnalysisData, false);
            } else {
                // With no descriptor, nothing is stored and no record is created for the new run.
                SmartLog.e(TAG, "Error creating the experiment list");
            }
        }

        // Set on both paths, including when the flow could not be built.
        ConstantsAndUtils.currentParameterToBeAnalyzed = experimentMethodId;

        return rootView;
    }

    /**
     * The first matching instanceof wins, and a block of none of these types gets no title. Each
     * title is added to the activity's left section.
     */
    private void setBlockTitle(ExperimentBlockFragment fragment) {
        if (fragment instanceof InitializationFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.initialization_block_description));
        } else if (fragment instanceof ReadWhiteFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.blank_block_description));
        } else if (fragment instanceof GraphFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.graph_block_description));
        } else if (fragment instanceof MathRootFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.math_block_description));
        } else if (fragment instanceof NoteFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.note_block_description));
        } else if (fragment instanceof ReadSampleRootFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.read_sample_block_description));
        } else if (fragment instanceof ResumeFragmentV2) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.resume_block_description));
        } else if (fragment instanceof TemporalReadingRootFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.temporal_reading_block_description));
        } else if (fragment instanceof NumericalAnalysisRootFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.advanced_temporal_reading_block_description));
        } else if (fragment instanceof TimerFragment) {
            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.timer_block_description));
        }
    }

    /**
     * Replaces any function already stored for the same block id.
     */
    public void addNewCalibrationFunction(String blockId, String calibrationFunction) {
            calibrationFunctionsByBlockId.put(blockId, calibrationFunction);
    }

    /**
     * Returns null for a block id that was never stored.
     */
    public String getCalibrationFunctionForBlockId(String blockId) {
        return (String) calibrationFunctionsByBlockId.get(blockId);
    }

    public String getAnalysisFilesFolder() {
        return analysisFilesFolder;
    }

    /**
     * Both getters return the same live list.
     */
    public ArrayList<ExperimentBlockFragment> getAnalysisFragmentList() {
        return analysisFragmentList;
    }

    public ArrayList<ExperimentBlockFragment> getAnalysisFragmentsList() {
        return analysisFragmentList;
    }

    public AnalysisHistoryRecordDescriptor getAnalysisHistoryRecordDescriptor() {
        return analysisHistoryRecordDescriptor;
    }

    public float getAnalysisLambda() {
        return analysisLambda;
    }

    public String getAnalysisMeasureUnit() {
        return analysisMeasureUnit;
    }

    /**
     * Returns the live object, so callers that change it alter what the next record write stores.
     */
    public JsonObject getAnalysisStepsStateForBackup() {
        return analysisStepsState;
    }

    public boolean getAnalysisTerminated() {
        return analysisTerminated;
    }

    /**
     * Throws when no adapter was built, because the field is then null.
     */
    public int getAppSectionsPagerAdapterCount() {
        return mAnalysisSectionsPagerAdapter.getCount();
    }

    /**
     * Getters for the form fields. They return the values restored on recovery or set through the
     * matching setters, and "" otherwise.
     */
    public String getColContainerFillingDate() {
        return colContainerFillingDate;
    }

    public String getColContainerKind() {
        return colContainerKind;
    }

    public String getColContainerMaterial() {
        return colContainerMaterial;
    }

    public String getColContainerName() {
        return colContainerName;
    }

    public String getColContainerVolume() {
        return colContainerVolume;
    }

    public String getColContentColor() {
        return colContentColor;
    }

    public String getColContentKind() {
        return colContentKind;
    }

    public String getColContentQuantity() {
        return colContentQuantity;
    }

    public String getColContentState() {
        return colContentState;
    }

    public String getColContentVariety() {
        return colContentVariety;
    }

    public String getColContentYear() {
        return colContentYear;
    }

    public String getColDepartment() {
        return colDepartment;
    }

    public String getColExecution() {
        return colExecution;
    }

    public String getColFarm() {
        return colFarm;
    }

    public String getColVineyard() {
        return colVineyard;
    }

    public String getColWarehouse() { return colWarehouse; }

    public float getCurrentAnalysisLowerThreshold() {
        return currentAnalysisLowerThreshold;
    }

    public String getCurrentAnalysisTypes() {
        return currentAnalysisTypes;
    }

    public float getCurrentAnalysisUpperThreshold() {
        return currentAnalysisUpperThreshold;
    }

    /**
     * Returns the block at the pager's current item.
     */
    public ExperimentBlockFragment getCurrentExecutingBlock() {
        // The index is the pager's current item, applied to the descriptor held by the adapter.
        return mAnalysisSectionsPagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(mViewPager.getCurrentItem());
    }

    /**
     * Finds the first entry of the block, then steps position entries forward. If the block starts
     * at index 2 and position is 3, it returns element 5 when the list has at least 6 entries, and
     * null otherwise. It also returns null when the block id is absent.
     */
    public ExperimentAnalysisData getExperimentAnalysisDataBasedOnBlockIdAndPosition(int position, String colorSampleBlockId) {
        int index = -1;

        //find colorSampleBlockId position in stepResults
        for (int i = 0; i < stepResults.size(); i++) {
            if (stepResults.get(i).getBlockId().equals(colorSampleBlockId)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            if (stepResults.size() > index + position) {
                return stepResults.get(index + position);
            }
        }

        return null;
    }

    /**
     * Returns the first entry that matches both the block id and the sample name, or null.
     */
    public ExperimentAnalysisData getExperimentAnalysisDataBasedOnBlockIdAndSampleName(String sampleName, String colorSampleBlockId) {
        int index = -1;

        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getBlockId().equals(colorSampleBlockId) && data.getSampleName().equals(sampleName)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            if (stepResults.size() > index) {
                return stepResults.get(index);
            }
        }

        return null;
    }

    public String getExperimentMethodId() {
        return experimentMethodId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    /**
     * Serializes stepResults again on each call, so the returned object reflects the list at that
     * moment.
     */
    public ExperimentResultsMetaData getExperimentResultsMetaData() {
        String stepResultsAsString = gson.toJson(stepResults);
        return new ExperimentResultsMetaData(stepResultsAsString, graphJson, experimentName, "", "", "", composerExperimentId, categoryId, currentAnalysisTypes, analysisLambda, experimentMethodId);
    }

    public ArrayList<FreeSo2UsResult> getFreeSo2UsResults() {
        return freeSo2UsResults;
    }

    /**
     * Returns the batch of the first entry with that sample name, or "" when no entry has that
     * name.
     */
    public String getIptColor(String sampleName) {
        String iptColor = "";

        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {
                int colorIPTIndex = i;

                if (colorIPTIndex < stepResults.size()) {
                    return data.getBatch();
                } else {
                    SmartLog.e(TAG, "ERROR retrieving IPT color");
                }
            }
        }

        return iptColor;
    }

    /**
     * Null until the final block has completed.
     */
    public ResumeFragmentV2 getResumeFragment() {
        return resumeFragment;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public ArrayList<ExperimentAnalysisData> getStepResults() {
        return stepResults;
    }

    /**
     * For degustation each sample has two entries, so the stride is 2. With the block starting at
     * 4 and position 3, it returns element 10; the plain case returns element 7. An out-of-range
     * index or an unknown block returns null.
     */
    public ArrayList<SampleTag> getTagsForSample(int position, String colorSampleBlockId, boolean isDegustation) {
        int index = -1;

        //find colorSampleBlockId position in stepResults
        for (int i = 0; i < stepResults.size(); i++) {
            if (stepResults.get(i).getBlockId().equals(colorSampleBlockId)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            if (isDegustation) {
                if (stepResults.size() > index + position * 2) {
                    return stepResults.get(index + position * 2).getTags();
                }

            } else {
                if (stepResults.size() > index + position) {
                    return stepResults.get(index + position).getTags();
                }

            }
        }

        return null;
    }

    /**
     * Debug listing of named entries. The argument only marks which caller produced the listing.
     */
    public void logStepResults(int callingSectionIndex) {
        SmartLog.d(TAG, "-------- TESTINGEDITS Log stepResults from " + callingSectionIndex + "--------");
        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getSampleName() != null) {
                String tagsString = "";
                for (SampleTag tag : data.getTags()) {
                    if (! "".equals(tagsString)) {
                        tagsString += " ; ";
                    }
                    tagsString += tag.getName();
                }
                SmartLog.d(TAG, i + ". TESTINGEDITS\n Name: " + data.getSampleName() + "\n Id: " + data.getSampleId() + "\n Batch: " + data.getBatch() + "\n Dil. factor: " + data.getDilutionFactor() + "\n Tags: " + tagsString);
            }
        }
        SmartLog.d(TAG, "-------- TESTINGEDITS End of stepResults log --------");
    }

    /**
     * Positions are relative to the block's first entry, and toPosition applies after the removal.
     * With the block at 2, from 1 and to 3, element 3 is removed and reinserted at 5 of the
     * shortened list. add throws when index + toPosition exceeds the new size.
     */
    public void moveStepResultFromTo(String colorSampleBlockId, int fromPosition, int toPosition) {
        int index = -1;

        //find colorSampleBlockId position in stepResults
        for (int i = 0; i < stepResults.size(); i++) {
            if (stepResults.get(i).getBlockId().equals(colorSampleBlockId)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            if (stepResults.size() > index + fromPosition) {
                ExperimentAnalysisData analysisData = stepResults.get(index + fromPosition);
                stepResults.remove(index + fromPosition);
                stepResults.add(index + toPosition, analysisData);

                publishResultsMetaData();
                updateHistoryRecord();
            } else {
                SmartLog.e(TAG, "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE: ERROR moving elements in  stepResults. Index = " + index + " ; from = " + fromPosition + " . Index + from = " + (index + fromPosition));
            }
        } else {
            SmartLog.d(TAG, "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: Eor index is -1");
        }
    }

    /**
     * Removes the single entry at block start + position, then publishes and writes the record. An
     * unknown block or an out-of-range position changes nothing.
     */
    public void deleteSample(int position, String colorSampleBlockId) {
        int index = -1;

        //find colorSampleBlockId position in stepResults
        for (int i = 0; i < stepResults.size(); i++) {
            if (stepResults.get(i).getBlockId().equals(colorSampleBlockId)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            if (stepResults.size() > index + position) {
                SmartLog.d(TAG, "***************************************");
                SmartLog.d(TAG, "Before removing element, current stepResults content:");
                for (ExperimentAnalysisData analysisData : stepResults) {
                    SmartLog.d(TAG, analysisData.getBlockId());
                }
                stepResults.remove(index + position);
                SmartLog.d(TAG, "***************************************");
                SmartLog.d(TAG, "After removing element, current stepResults content:");
                for (ExperimentAnalysisData analysisData : stepResults) {
                    SmartLog.d(TAG, analysisData.getBlockId());
                }

                publishResultsMetaData();
                updateHistoryRecord();
            }
        }
    }

    /**
     * Called by each block when it finishes. An ExperimentAnalysisData result is inserted into
     * stepResults and persisted, while notes and empty results are only logged. When isLast is
     * set, the pager then moves on; after the final block, the session diagnostics are handled and
     * the resume page is added.
     */
    @Override
    public void onCurrentStepCompleted(final AnalysisData data, boolean isLast) {

        if ((data != null) && (data instanceof ExperimentAnalysisData)) {
            SmartLog.d(TAG, "***************************************");
            SmartLog.d(TAG, "Current stepResults content:");
            for (ExperimentAnalysisData analysisData : stepResults) {
                SmartLog.d(TAG, analysisData.getBlockId());
            }

            ExperimentAnalysisData experimentAnalysisData = (ExperimentAnalysisData) data;

            SmartLog.d(TAG, "-------- new result block id = " + experimentAnalysisData.getBlockId());

            // Finds the last entry of the first run of entries with the new block id. For ids [D,
            // A, A, B] and a new A, the index is 2, so the entry is inserted at 3. An id not
            // present is appended. For [A, B, A] the scan stops at B, so a new A lands at 1.
            boolean alreadyFound = false;
            int lastBlockIndexWithSameId = -1;
            for (int i = 0; i < stepResults.size(); i++) {
                if (stepResults.get(i).getBlockId().equals(experimentAnalysisData.getBlockId())) {
                    alreadyFound = true;
                    lastBlockIndexWithSameId = i;
                } else {
                    if (alreadyFound) {
                        break;
                    }
                }
            }

            // With no match the new entry goes at the end of the list.
            int index = lastBlockIndexWithSameId == -1 ? stepResults.size() : lastBlockIndexWithSameId + 1;

            // When IS_SMART_V3 is set, the cuvette flag is overwritten with the presence state at
            // completion time.
            if (ConstantsAndUtils.IS_SMART_V3) {
                experimentAnalysisData.setCuvetteWasInHolderDuringReading(ConstantsAndUtils.CUVETTE_IS_PRESENT);
            }

            SmartLog.d(TAG, "TEST_SKIP_WARMUP: adding to stepResults " + experimentAnalysisData.getBlockType() + (experimentAnalysisData.getSampleName() == null ? "" : "\n-----sample name: " + experimentAnalysisData.getSampleName()) + "\n-----REF: " + experimentAnalysisData.getRefValues() + "\n-----values: " + experimentAnalysisData.getReadValues());

            SmartLog.d(TAG, "index = " + index);

            SmartLog.d(TAG, "***************************************");

            // Inserting at this index rather than appending keeps entries with the same block id
            // next to each other.
            stepResults.add(index, experimentAnalysisData);

            //in a color analysis the session id is set when the first REF reading is added
            if ("".equals(ConstantsAndUtils.currentSessionId) && NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(experimentAnalysisData.getX())) {
                String loggedInUserUuid = mainDbDataSource.getSignedInUser().getUuid();
                String serialNumber = sharedPreferences.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                ConstantsAndUtils.currentSessionId = serialNumber + "_" + loggedInUserUuid + "_" + experimentAnalysisData.getRefAcquisitionTimestamp();
                SmartLog.d(TAG, "SESSION_ID: it's a color analysis. Setting session id when 1st reading got added to stepResults to " + ConstantsAndUtils.currentSessionId);
            }

            // The record is written before the metadata is published.
            updateHistoryRecord();

            SmartLog.d(TAG, "***************************************");
            SmartLog.d(TAG, "AFTER ADDITION current stepResults content:");
            for (ExperimentAnalysisData analysisData : stepResults) {
                SmartLog.d(TAG, "Block id: " + analysisData.getBlockId() + " ; " + analysisData.getBlockType() + (analysisData.getSampleName() == null ? "" : " ; sample name: " + analysisData.getSampleName()));
            }
            SmartLog.d(TAG, "***************************************");
            publishResultsMetaData();
            SmartLog.d(TAG, "onCurrentStepCompleted: currentAnalysisTypes = " + currentAnalysisTypes);

            SmartLog.d(TAG, "Step completed - step results list size is " + stepResults.size());

        } else if ((data != null) && (data instanceof ExperimentNoteData)) {
            // Notes are not added to stepResults.
            SmartLog.d(TAG, "Step completed for a new note)");
        } else {
            SmartLog.d(TAG, "Step completed, but no result has been received (a block like the timer has been executed)");
        }

        // isLast on the last page of analysisFragmentList ends the run, and isLast on an earlier
        // page moves on. Without isLast the pager stays where it is.
        int currentItem = mViewPager.getCurrentItem();
        if (isLast && currentItem + 1 == analysisFragmentList.size()) {
            SmartLog.d(TAG, "Analysis is over");

            analysisTerminated = true;

            try {
                // With diagnostics on and the cloud not detached, demo runs and runs without the
                // new skip warm-up clear the id. Otherwise the id must split into exactly three
                // parts, with a third part other than -1. "S1_u1_-1" is cleared and "S1_u1_5000"
                // leads to sendSessionDiagnostics. A uuid containing "_" gives more than three
                // parts and is cleared too.
                if (ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD) {
                    if (ConstantsAndUtils.IS_DEMO || !ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED) {
                        ConstantsAndUtils.currentSessionId = "";
                        SmartLog.d(TAG, "SESSION_ID: reset session id to \"\" when analysis ended and is demo o new skip warm-up is not enabled");
                    } else {
                        String[] sessionIdParts = ConstantsAndUtils.currentSessionId.split("_");
                        if (sessionIdParts.length != 3 || "-1".equals(sessionIdParts[2])) {
                            ConstantsAndUtils.currentSessionId = "";
                            SmartLog.d(TAG, "SESSION_ID: the session id 3rd element (the REF acquisition timestamp is -1, so session data does not get sent to the diagnostic server.)");
                        } else {
                            sendSessionDiagnostics();
                        }
                    }
                } else {
                    ConstantsAndUtils.currentSessionId = "";
                    SmartLog.d(TAG, "SESSION_ID: reset session id to \"\" when analysis ended and sending messages to diagnostic server v2 is not enabled");
                }
            } catch (Exception e) {
                // Any exception from the diagnostics build is printed and the id is cleared, so
                // the run still ends and the resume page is still added.
                e.printStackTrace();
                ConstantsAndUtils.currentSessionId = "";
                SmartLog.e(TAG, "SESSION_ID: reset session id to \"\" when analysis ended and an exception occurred");
            }

            // The resume page is appended to the adapter and shown as the last page.
            resumeFragment = new ResumeFragmentV2();

            mAnalysisSectionsPagerAdapter.addBlockToList(resumeFragment);
            // notifyDataSetChanged makes the pager pick up the new page count before
            // setCurrentItem moves to it.
            mAnalysisSectionsPagerAdapter.notifyDataSetChanged();

            mViewPager.setCurrentItem(mAnalysisSectionsPagerAdapter.getCount() - 1);

            ((ExecutorActivity) getActivity()).addTitleLabelToLeftSection(getString(R.string.resume_block_description));

            // The global log directory is cleared once the run is over.
            ConstantsAndUtils.directoryForLogFiles = "";

        } else if (isLast) {
            // The logged count is the number of blocks left after the current page.
            SmartLog.d(TAG, (analysisFragmentList.size() - currentItem - 1) + " blocks more");

            // When the adapter's descriptor list already ends at this page, there is no next block
            // to start. The dialog's OK marks the run terminated and sends the local
            // finishActivityIntent broadcast, without writing the record.
            if (mAnalysisSectionsPagerAdapter.getTargetAnalysis().getAnalysisFragmentList().size() == currentItem + 1) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.dialog_missing_results_computer)
                        .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                analysisTerminated = true;

                                Intent intent = new Intent("finishActivityIntent");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                            }
                        });
                builder.create().show();

            } else {
                // The next block gets its title and the just-finished data through setData before
                // the pager shows it. Then currentStep is set to the new page and the record is
                // written, so a recovery reopens this next block.
                SmartLog.d(TAG, "Starting next block...");
                setBlockTitle(mAnalysisSectionsPagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(currentItem + 1));
                mAnalysisSectionsPagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(currentItem + 1).setData(data);
                mViewPager.setCurrentItem(currentItem + 1);

                JsonObject newState = new JsonObject();
                newState.addProperty("currentStep", currentItem + 1);
                // add replaces the existing "state" member and leaves the other members of
                // analysisStepsState in place.
                analysisStepsState.add("state", newState);

                updateHistoryRecord();
            }
        }
    }

    /**
     * Registers for MESSAGE_DELIVERED and then broadcasts NOTIFY_LAST_ANSWER_TO_COMMAND with
     * requestorTag. Because registering comes first, any reply sent in response finds the receiver
     * in place.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!receiverRegistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN onResume()");

            // LocalBroadcastManager delivers only within this app's process.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            receiverRegistered = true;

            SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");

            Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", requestorTag);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Handles three kinds of MESSAGE_DELIVERED broadcasts: the switch confirmation, a board error
     * and a communication error. Each is acted on only when its requestor extra matches
     * requestorTag, ignoring case.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageToBeDisplayed = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            SmartLog.d(TAG, "BLETEST ---- RECEIVED MESSAGE : " + messageToBeDisplayed);

            // The confirmation only closes the wait dialog, because the analysis setup already ran
            // in onCreateView.
            if (messageToBeDisplayed.equalsIgnoreCase("switch_between_hamamatsu_and_280") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestorTag)) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT: Switched. Setting the analysis up...");

                //hide please wait dialog after switching
                try {
                    if (pleaseWaitDialog.isShowing()) {
                        pleaseWaitDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (messageToBeDisplayed.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                // A board error for one of this fragment's commands closes the wait dialog and
                // shows the shared error dialog, unless it is already showing.
                String commandRequestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                if (commandRequestor.equalsIgnoreCase(requestorTag)) {
                    try {
                        if (pleaseWaitDialog.isShowing()) {
                            pleaseWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }
                    if (boardErrorDialog != null && !boardErrorDialog.isShowing()) {
                        boardErrorDialog.show();
                    }
                }
            } else if (messageToBeDisplayed.equalsIgnoreCase("COMMUNICATION_ERROR") && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestorTag)) {
                // The global flag stops several communication error dialogs from piling up,
                // including across screens that read the same flag. Pressing OK clears it.
                intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                String commandRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");
                if (commandRequestor.equalsIgnoreCase(requestorTag)) {
                    try {
                        if (pleaseWaitDialog.isShowing()) {
                            pleaseWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }
                    if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                        ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                    }
                                });
                        AlertDialog communicationErrorAlertDialog = builder.create();
                        communicationErrorAlertDialog.show();
                    }
                }
            }
        }
    };

    /**
     * Unregistering in onStop pairs with registering in onResume, and the flag makes both calls
     * idempotent.
     */
    @Override
    public void onStop() {
        if (receiverRegistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
            receiverRegistered = false;
        }

        super.onStop();
    }

    /**
     * Serializes the full stepResults list on every call and hands the activity a new metadata
     * object.
     */
    private void publishResultsMetaData() {

        String stepResultsAsString = gson.toJson(stepResults);
        ((ExecutorActivity) getActivity()).setExperimentResultsMetaData(new ExperimentResultsMetaData(stepResultsAsString, graphJson, experimentName, "", "", "", composerExperimentId, categoryId, currentAnalysisTypes, analysisLambda, experimentMethodId));
    }

    /**
     * Builds the end-of-run diagnostics: the session, general info, user, device, dark and ref
     * JSONs. It draws on stepResults, the reading blocks, preferences and the activity, and queues
     * each JSON in the database for upload. It needs both a dark entry and a reference entry in
     * stepResults; without either it only logs and leaves the session id as it is.
     */
    private void sendSessionDiagnostics() {

        String tags = sharedPreferences.getString(getActivity().getString(R.string.tags_shared_pref), "");

        final ExecutorActivity executorActivity = ((ExecutorActivity) getActivity());
        String loggedInUserUuid = mainDbDataSource.getSignedInUser().getUuid();
        String serialNumber = sharedPreferences.getString(getActivity().getString(R.string.product_sn_shared_pref), "");

        ExperimentAnalysisData newExperimentAnalysisData = null;
        ExperimentAnalysisData refExperimentAnalysisData = null;

        boolean colorReadTypeFound = false;
        //check if currentAnalysisTypes contains color or cielab
        ArrayList currentAnalysisTypesList = new ArrayList<String>();
        // The empty check lets runs without analysis types skip parsing; the color test itself is
        // the same one used during recovery.
        if (! "".equals(currentAnalysisTypes)) {
            for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {
                if (Boolean.parseBoolean((currentAnalysisTypes.split("\\|")[i].split(":"))[1])) {
                    currentAnalysisTypesList.add((currentAnalysisTypes.split("\\|")[i].split(":"))[0]);
                }
            }
        }
        if (currentAnalysisTypesList.indexOf("color") != -1 || currentAnalysisTypesList.indexOf("cielab") != -1) {
            colorReadTypeFound = true;
        }

        // The first DARK entry supplies the dark values. The reference is the first SAMPLE entry
        // for non-color runs, or the first REF entry for color runs.
        for (ExperimentAnalysisData analysisData : stepResults) {
            if (NetworkCommunicationUtils.SPECTRUM_TYPE_DARK.equals(analysisData.getX())) {
                newExperimentAnalysisData = analysisData;
                break;
            }
        }
        if (!colorReadTypeFound) {
            //first sample reading
            for (ExperimentAnalysisData analysisData : stepResults) {
                if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(analysisData.getX())) {
                    refExperimentAnalysisData = analysisData;
                    break;
                }
            }
        } else {
            //first ref reading
            for (ExperimentAnalysisData analysisData : stepResults) {
                if (NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(analysisData.getX())) {
                    refExperimentAnalysisData = analysisData;
                    break;
                }
            }
        }

        if (newExperimentAnalysisData == null || refExperimentAnalysisData == null) {
            SmartLog.e(TAG, "TEST_NEW_SESSION_DATA: darkExperimentAnalysisData is null");
        } else {

            JsonParser parser = new JsonParser();

            // Interpolation maps the raw dark readings onto the interpolated wavelengths: element
            // [0] holds the wavelengths and element [1] the values.
            String[] numbersAsStringList = newExperimentAnalysisData.getReadValues().split(",");
            ArrayList<Float> newDarkValuesArrayList = new ArrayList<>();
            for (String numberAsString : numbersAsStringList) {
                newDarkValuesArrayList.add(Float.parseFloat(numberAsString));
            }

            ArrayList<Float>[] interpolationPair = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), newDarkValuesArrayList);

            ArrayList<Float> interpolatedValues = interpolationPair[1];
            ArrayList<Float> interpolatedLambdas = interpolationPair[0];

            //create new DARK JSON
            String newDarkRawValues = newExperimentAnalysisData.getReadValues();
            // The values are joined with a trailing comma, which is then cut: [1.0, 2.0] becomes
            // "1.0,2.0," and then "1.0,2.0". An empty list would make substring(0, -1) throw.
            String newDarkInterpolatedValues = "";
            for (float value : interpolatedValues) {
                newDarkInterpolatedValues += value + ",";
            }
            newDarkInterpolatedValues = newDarkInterpolatedValues.substring(0, newDarkInterpolatedValues.length() - 1);
            String interpolatedLambdasAsString = "";
            for (float value : interpolatedLambdas) {
                interpolatedLambdasAsString = interpolatedLambdasAsString + value + ",";
            }
            interpolatedLambdasAsString = interpolatedLambdasAsString.substring(0, interpolatedLambdasAsString.length() - 1);

            // The dark JSON takes its timestamp, temperatures and battery from the reference
            // entry's ref acquisition fields, while its values come from the dark entry.
            long newDarkAcquisitionTimestamp = refExperimentAnalysisData.getRefAcquisitionTimestamp();
            String newDarkTemperature1 = refExperimentAnalysisData.getRefAcquisitionTemperature1();
            String newDarkTemperature2 = refExperimentAnalysisData.getRefAcquisitionTemperature2();
            String newDarkBattery = refExperimentAnalysisData.getRefAcquisitionBattery();

            //create new REF / SAMPLE JSONs
            String newDarkAcquisitionBatteryWhenSessionCompleted = stepResults.get(stepResults.size() - 1).getAcquisitionBattery();

            // In non-color runs, two consecutive sample readings form a pair. The 1st reading is
            // sample 1 "A1", the 2nd sample 1 "A2", the 3rd sample 2 "A1" and the 4th sample 2
            // "A2".
            int sampleNumber = 1;
            JsonArray samplesArray = new JsonArray();
            boolean addEvenABs = true;

            //set session id in case it has not been set yet
            if ("".equals(ConstantsAndUtils.currentSessionId)) {
                // If the id is still empty, it is set here from the reference entry's ref
                // timestamp.
                ConstantsAndUtils.currentSessionId = serialNumber + "_" + loggedInUserUuid + "_" + refExperimentAnalysisData.getRefAcquisitionTimestamp();
                SmartLog.d(TAG, "SESSION_ID: set session id (when analysis ended) to " + ConstantsAndUtils.currentSessionId);
            }

            // One ref JSON is kept per distinct interpolated ref string, and a repeat only raises
            // its times_used. Two samples read against the same ref give one entry with times_used
            // 2.
            ArrayList refJsons = new ArrayList<JsonObject>();
            for (ExperimentAnalysisData experimentAnalysisData : stepResults) {
                if (!colorReadTypeFound && NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(experimentAnalysisData.getX())) {
                    ArrayList<Float> sampleValues = new ArrayList<>();

                    //the sample number is increased every A1 / A2 pair
                    if (samplesArray.size() != 0) {
                        if (samplesArray.size() % 2 == 0) {
                            sampleNumber++;
                            addEvenABs = true;
                        } else {
                            addEvenABs = false;
                        }
                    }

                    JsonObject sampleJson = new JsonObject();
                    sampleJson.addProperty("sample_number", sampleNumber);
                    sampleJson.addProperty("reading", addEvenABs ? "A1" : "A2");
                    sampleJson.addProperty("ref_acquisition_ts", experimentAnalysisData.getRefAcquisitionTimestamp() + "");
                    sampleJson.addProperty("sample_acquisition_ts", experimentAnalysisData.getAcquisitionTimestamp() + "");

                    // Each sample JSON is added before its ref is processed, so
                    // samplesArray.size() at the next sample already counts this one.
                    samplesArray.add(sampleJson);

                    //create new REF JSON
                    String newRefBattery = experimentAnalysisData.getRefAcquisitionBattery();
                    // Each sample entry carries its own ref reading, which is interpolated the
                    // same way as the dark values.
                    String[] refCurrentNumbersAsStringList = experimentAnalysisData.getRefValues().split(",");
                    String newRefTemperature1 = experimentAnalysisData.getRefAcquisitionTemperature1();
                    String newRefTemperature2 = experimentAnalysisData.getRefAcquisitionTemperature2();
                    long newRefAcquisitionTimestamp = experimentAnalysisData.getRefAcquisitionTimestamp();

                    if (refCurrentNumbersAsStringList != null) {
                        for (String numberAsString : refCurrentNumbersAsStringList) {
                            sampleValues.add(Float.parseFloat(numberAsString));
                        }

                        interpolationPair = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), sampleValues);

                        sampleValues = interpolationPair[1];
                        interpolatedLambdas = interpolationPair[0];

                        String newRefRawValues = experimentAnalysisData.getRefValues();
                        String newRefInterpolatedValues = "";
                        for (float value : sampleValues) {
                            newRefInterpolatedValues += value + ",";
                        }
                        newRefInterpolatedValues = newRefInterpolatedValues.substring(0, newRefInterpolatedValues.length() - 1);
                        String refInterpolatedLambdasAsString = "";
                        for (float value : interpolatedLambdas) {
                            refInterpolatedLambdasAsString = refInterpolatedLambdasAsString + value + ",";
                        }
                        refInterpolatedLambdasAsString = refInterpolatedLambdasAsString.substring(0, refInterpolatedLambdasAsString.length() - 1);

                        // The comparison uses the full interpolated string, so refs that differ in
                        // any digit get separate JSONs.
                        boolean alreadyFound = false;
                        for (Object jsonRef : refJsons) {
                            if (((JsonObject) jsonRef).get("ref").getAsString().equals(newRefInterpolatedValues)) {
                                alreadyFound = true;
                                int timesUsed = ((JsonObject) jsonRef).get("times_used").getAsInt();
                                ((JsonObject) jsonRef).addProperty("times_used", timesUsed + 1);
                                break;
                            }
                        }

                        if (!alreadyFound) {
                            SmartLog.d(TAG, "TEST_NEW_REF_AND_SESSION_JSONS: executorFrag interpolatedRefAsString = " + newRefInterpolatedValues);

                            // The "temperature not available" text becomes "n.a.", and for the
                            // second temperature "" also becomes "n.a.".
                            String newRefRawTemperature1Cleaned = getString(R.string.temperature_not_available).equals(newRefTemperature1) ? "n.a." : newRefTemperature1;
                            String newRefRawTemperature2Cleaned = getString(R.string.temperature_not_available).equals(newRefTemperature2) ? "n.a." : newRefTemperature2;

                            // The ref JSON is tagged "analysis" with the preference tags, like the
                            // other session parts.
                            String newRefJsonAsString = ConstantsAndUtils.createDiagnosticsRefJsonForSession(serialNumber, experimentMethodId, newRefInterpolatedValues, newRefRawValues, refInterpolatedLambdasAsString, newRefRawTemperature1Cleaned, "".equals(newRefRawTemperature2Cleaned) ? "n.a." : newRefRawTemperature2Cleaned, newRefBattery, newRefAcquisitionTimestamp, loggedInUserUuid, "analysis", tags, "");
                            JsonObject newRefJson = parser.parse(newRefJsonAsString).getAsJsonObject();
                            newRefJson.addProperty("times_used", 1);
                            refJsons.add(newRefJson);
                        }
                    }

                } else if (colorReadTypeFound && NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(experimentAnalysisData.getX())) {
                    // Color samples are numbered one by one. All of them point at the single
                    // reference entry's ref timestamp, and their reading label is "COLOR".
                    JsonObject sampleJson = new JsonObject();
                    sampleJson.addProperty("sample_number", sampleNumber);
                    sampleJson.addProperty("reading", "COLOR");
                    sampleJson.addProperty("ref_acquisition_ts", refExperimentAnalysisData.getRefAcquisitionTimestamp() + "");
                    sampleJson.addProperty("sample_acquisition_ts", experimentAnalysisData.getAcquisitionTimestamp() + "");

                    samplesArray.add(sampleJson);

                    //in color analysis the sample number is increased at each sample
                    sampleNumber++;
                }
            }

            // The session end is the latest sample acquisition timestamp; with no samples it stays
            // Long.MIN_VALUE.
            long sessionCompletedTimestamp = Long.MIN_VALUE;
            for (ExperimentAnalysisData experimentAnalysisData : stepResults) {
                if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(experimentAnalysisData.getX()) && experimentAnalysisData.getAcquisitionTimestamp() > sessionCompletedTimestamp) {
                    sessionCompletedTimestamp = experimentAnalysisData.getAcquisitionTimestamp();
                }
            }

            String postDarkTemperature1 = newExperimentAnalysisData.getAcquisitionTemperature1();
            String postDarkTemperature2 = newExperimentAnalysisData.getAcquisitionTemperature2();

            // Picks the interpolated wavelength index nearest to analysisLambda; every min and max
            // below is taken at that index.
            int indexOfNearestInterpolatedLambda = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(analysisLambda);

            float minDarkValue = Float.MAX_VALUE;
            float maxDarkValue = Float.MIN_VALUE;
            float minAbsValue = Float.MAX_VALUE;
            float maxAbsValue = Float.MIN_VALUE;

            int sampleReadingsNumber = 0;

            // Counts the sample entries. Dark entries contribute the already interpolated dark
            // value at the chosen index. Non-color runs use each sample entry's interpolated read
            // values and color runs each REF entry's, and all other entries are skipped.
            for (ExperimentAnalysisData experimentAnalysisData : stepResults) {

                if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(experimentAnalysisData.getX())) {
                    sampleReadingsNumber++;
                }
                if (NetworkCommunicationUtils.SPECTRUM_TYPE_DARK.equals(experimentAnalysisData.getX())) {
                    //get dark value at nearest lambda
                    float tempDarkValue = interpolatedValues.get(indexOfNearestInterpolatedLambda);
                    // Float.compare above 0 means the current minimum is larger, so the new value
                    // replaces it; the max test mirrors this.
                    if (Float.compare(minDarkValue, tempDarkValue) > 0) {
                        minDarkValue = tempDarkValue;
                    }
                    if (Float.compare(maxDarkValue, tempDarkValue) < 0) {
                        maxDarkValue = tempDarkValue;
                    }
                } else {
                    float tempAbsValue;
                    if (!colorReadTypeFound) {
                        //consider only sample values
                        if (!NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(experimentAnalysisData.getX())) {
                            continue;
                        }

                        String[] sampleCurrentNumbersAsStringList = experimentAnalysisData.getReadValues().split(",");
                        ArrayList<Float> sampleValues = new ArrayList<>();
                        for (String numberAsString : sampleCurrentNumbersAsStringList) {
                            sampleValues.add(Float.parseFloat(numberAsString));
                        }
                        interpolationPair = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), sampleValues);

                        sampleValues = interpolationPair[1];
                        interpolatedLambdas = interpolationPair[0];

                        // Every entry is interpolated again and read at the chosen index.
                        tempAbsValue = sampleValues.get(indexOfNearestInterpolatedLambda);
                        if (Float.compare(minAbsValue, tempAbsValue) > 0) {
                            minAbsValue = tempAbsValue;
                        }
                        if (Float.compare(maxAbsValue, tempAbsValue) < 0) {
                            maxAbsValue = tempAbsValue;
                        }
                    } else {
                        //consider only ref values
                        if (!NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(experimentAnalysisData.getX())) {
                            continue;
                        }

                        String[] sampleCurrentNumbersAsStringList = experimentAnalysisData.getReadValues().split(",");
                        ArrayList<Float> sampleValues = new ArrayList<>();
                        for (String numberAsString : sampleCurrentNumbersAsStringList) {
                            sampleValues.add(Float.parseFloat(numberAsString));
                        }
                        interpolationPair = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), sampleValues);

                        sampleValues = interpolationPair[1];
                        interpolatedLambdas = interpolationPair[0];

                        tempAbsValue = sampleValues.get(indexOfNearestInterpolatedLambda);
                        if (Float.compare(minAbsValue, tempAbsValue) > 0) {
                            minAbsValue = tempAbsValue;
                        }
                        if (Float.compare(maxAbsValue, tempAbsValue) < 0) {
                            maxAbsValue = tempAbsValue;
                        }
                    }
                }
            }

            // Non-color readings come in A1/A2 pairs, so the count is halved with integer
            // division: 6 readings give 3 and 5 give 2.
            if (!colorReadTypeFound) {
                sampleReadingsNumber = sampleReadingsNumber / 2;
            }

            //add color refs
            if (colorReadTypeFound) {

                // Color runs add one ref JSON built from the reference entry's own read values,
                // temperatures and acquisition timestamp, with times_used set to the number of
                // samples.
                ArrayList<Float> sampleValues = new ArrayList<>();

                //create new RAW ref JSON
                String newRefBattery = refExperimentAnalysisData.getRefAcquisitionBattery();
                String[] refCurrentNumbersAsStringList = refExperimentAnalysisData.getReadValues().split(",");
                String newRefTemperature1 = refExperimentAnalysisData.getAcquisitionTemperature1();
                String newRefTemperature2 = refExperimentAnalysisData.getAcquisitionTemperature2();
                long newRefAcquisitionTimestamp = refExperimentAnalysisData.getAcquisitionTimestamp();

                if (refCurrentNumbersAsStringList != null) {
                    for (String numberAsString : refCurrentNumbersAsStringList) {
                        sampleValues.add(Float.parseFloat(numberAsString));
                    }

                    interpolationPair = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), sampleValues);

                    sampleValues = interpolationPair[1];
                    interpolatedLambdas = interpolationPair[0];

                    String newRefRawValues = refExperimentAnalysisData.getReadValues();
                    String newRefInterpolatedValues = "";
                    for (float value : sampleValues) {
                        newRefInterpolatedValues += value + ",";
                    }
                    newRefInterpolatedValues = newRefInterpolatedValues.substring(0, newRefInterpolatedValues.length() - 1);
                    String refInterpolatedLambdasAsString = "";
                    for (float value : interpolatedLambdas) {
                        refInterpolatedLambdasAsString = refInterpolatedLambdasAsString + value + ",";
                    }
                    refInterpolatedLambdasAsString = refInterpolatedLambdasAsString.substring(0, refInterpolatedLambdasAsString.length() - 1);

                    String newRefRawTemperature1Cleaned = getString(R.string.temperature_not_available).equals(newRefTemperature1) ? "n.a." : newRefTemperature1;
                    // For the second temperature, both the not-available text and "" map to
                    // "n.a.".
                    if (getString(R.string.temperature_not_available).equals(newRefTemperature2)) {
                        newRefTemperature2 = "n.a.";
                    }
                    String newRefRawTemperature2Cleaned = "".equals(newRefTemperature2) ? "n.a." : newRefTemperature2;

                    String newRefJsonAsString = ConstantsAndUtils.createDiagnosticsRefJsonForSession(serialNumber, experimentMethodId, newRefInterpolatedValues, newRefRawValues, refInterpolatedLambdasAsString, newRefRawTemperature1Cleaned, newRefRawTemperature2Cleaned, newRefBattery, newRefAcquisitionTimestamp, loggedInUserUuid, "analysis", tags, "");
                    JsonObject newRefJson = parser.parse(newRefJsonAsString).getAsJsonObject();
                    // In color runs this count is the plain sample count, because halving applies
                    // only to non-color runs.
                    newRefJson.addProperty("times_used", sampleReadingsNumber);
                    refJsons.add(newRefJson);
                }
            }

            //read temperature and battery ranges from the reading block
            String minTemperature1 = "n.a.";
            String maxTemperature1 = "n.a.";
            String minTemperature2 = "n.a.";
            String maxTemperature2 = "n.a.";
            String minBattery =  "n.a.";
            String maxBattery =  "n.a.";
            int interruptedAndResumed =  0;

            // The temperature and battery ranges and the interrupted count come from the first
            // NumericalAnalysisRootFragment in non-color runs, or the first ReadSampleRootFragment
            // in color runs. Without such a page they stay "n.a." and 0.
            if (! colorReadTypeFound) {
                for (int i = 0; i < mAnalysisSectionsPagerAdapter.getCount(); i++) {
                    ExperimentBlockFragment analysisFragment = (ExperimentBlockFragment)mAnalysisSectionsPagerAdapter.getItem(i);
                    if (analysisFragment instanceof NumericalAnalysisRootFragment) {
                        minTemperature1 = ((NumericalAnalysisRootFragment) analysisFragment).getMinTemperature1();
                        maxTemperature1 = ((NumericalAnalysisRootFragment) analysisFragment).getMaxTemperature1();
                        minTemperature2 = ((NumericalAnalysisRootFragment) analysisFragment).getMinTemperature2();
                        maxTemperature2 = ((NumericalAnalysisRootFragment) analysisFragment).getMaxTemperature2();
                        minBattery = ((NumericalAnalysisRootFragment) analysisFragment).getMinBattery();
                        maxBattery = ((NumericalAnalysisRootFragment) analysisFragment).getMaxBattery();
                        interruptedAndResumed = ((NumericalAnalysisRootFragment) analysisFragment).getInterruptedAndResumed();
                        break;
                    }
                }
            } else {
                for (int i = 0; i < mAnalysisSectionsPagerAdapter.getCount(); i++) {
                    ExperimentBlockFragment analysisFragment = (ExperimentBlockFragment) mAnalysisSectionsPagerAdapter.getItem(i);
                    if (analysisFragment instanceof ReadSampleRootFragment) {
                        minTemperature1 = ((ReadSampleRootFragment) analysisFragment).getMinTemperature1();
                        maxTemperature1 = ((ReadSampleRootFragment) analysisFragment).getMaxTemperature1();
                        minTemperature2 = ((ReadSampleRootFragment) analysisFragment).getMinTemperature2();
                        maxTemperature2 = ((ReadSampleRootFragment) analysisFragment).getMaxTemperature2();
                        minBattery = ((ReadSampleRootFragment) analysisFragment).getMinBattery();
                        maxBattery = ((ReadSampleRootFragment) analysisFragment).getMaxBattery();
                        interruptedAndResumed = ((ReadSampleRootFragment) analysisFragment).getInterruptedAndResumed();
                        break;
                    }
                }
            }

            // -1 marks a run without a kit QR; otherwise the data source is asked for that kit's
            // use count.
            int qrCodeNumOfUses = -1;
            if (! "".equals(executorActivity.getQrCodeContent())) {
                qrCodeNumOfUses = mainDbDataSource.getNumberOfTimesAKitHasBeenUsed(executorActivity.getQrCodeContent());
            }

            // The session JSON gathers the run data: start and end timestamps, sample count, dark
            // and sample min and max values, calibration and threshold values from the activity,
            // and samplesArray.
            String sessionJsonAsString = ConstantsAndUtils.createDiagnosticsSessionJsonV2(serialNumber, sharedPreferences.getString(executorActivity.getString(R.string.user_type_shared_pref), ConstantsAndUtils.DEFAULT_USER_TYPE), loggedInUserUuid, newDarkAcquisitionTimestamp, sessionCompletedTimestamp, colExecution, sampleReadingsNumber, experimentMethodId, ((ExecutorActivity) getActivity()).getBestBefore(), minDarkValue, maxDarkValue, minAbsValue, maxAbsValue, analysisLambda, executorActivity.getCalibrationFunctionGrade(), executorActivity.getCalibrationFunctionParameters(), executorActivity.getAnalysisUpperThreshold(), executorActivity.getAnalysisLowerThreshold(), executorActivity.getBatch(), executorActivity.getBox(), executorActivity.getRef(), executorActivity.getQrCodeContent(), interruptedAndResumed, samplesArray, "analysis", tags, qrCodeNumOfUses);

            String generalInfoJsonAsString = ConstantsAndUtils.createDiagnosticsSessionGeneralInfoJson(serialNumber, loggedInUserUuid, "".equals(postDarkTemperature1) ? "n.a." : (getString(R.string.temperature_not_available).equals(postDarkTemperature1) ? "n.a." : postDarkTemperature1), "".equals(postDarkTemperature2) ? "n.a." : (getString(R.string.temperature_not_available).equals(postDarkTemperature2) ? "n.a." : postDarkTemperature2), newDarkBattery, newDarkAcquisitionBatteryWhenSessionCompleted, minTemperature1, maxTemperature1, minTemperature2, maxTemperature2, minBattery, maxBattery, "analysis", tags);

            // The device JSON reads the stored settings. The six calibration constants are kept as
            // strings and default to defaultConstantsForLambdas, and boolean settings are sent as
            // 1 or 0.
            String smartDataJsonAsString = ConstantsAndUtils.createDiagnosticsSessionSmartDataJson(    serialNumber, loggedInUserUuid,
                    Double.parseDouble(sharedPreferences.getString(executorActivity.getString(R.string.a1_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[0] + "")),
                    Double.parseDouble(sharedPreferences.getString(executorActivity.getString(R.string.b1_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[1] + "")),
                    Double.parseDouble(sharedPreferences.getString(executorActivity.getString(R.string.b2_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[2] + "")),
                    Double.parseDouble(sharedPreferences.getString(executorActivity.getString(R.string.b3_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[3] + "")),
                    Double.parseDouble(sharedPreferences.getString(executorActivity.getString(R.string.b4_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[4] + "")),
                    Double.parseDouble(sharedPreferences.getString(executorActivity.getString(R.string.b5_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[5] + "")),
                    sharedPreferences.getInt("led1", 0), sharedPreferences.getInt("led2", 0), sharedPreferences.getInt("led3", 0), sharedPreferences.getInt("led4", 0), sharedPreferences.getInt("led5", 0), sharedPreferences.getInt("led6", 0), sharedPreferences.getInt("led7", 0), sharedPreferences.getInt("led8", 0), sharedPreferences.getInt("led9", 0), sharedPreferences.getInt("led10", 0), sharedPreferences.getInt("led11", 0), sharedPreferences.getInt("led12", 0),
                    sharedPreferences.getFloat(executorActivity.getString(R.string.exposition_shared_pref), 250), sharedPreferences.getString(executorActivity.getString(R.string.reading_mode_shared_pref), ""), sharedPreferences.getInt(executorActivity.getString(R.string.average_shared_pref), 25), sharedPreferences.getString(executorActivity.getString(R.string.internal_ping_interval_shared_pref), ConstantsAndUtils.internalPingInterval), sharedPreferences.getInt(executorActivity.getString(R.string.filter_shared_pref), 1), sharedPreferences.getBoolean(executorActivity.getString(R.string.gain_shared_pref), true) ? 1 : 0, sharedPreferences.getString(executorActivity.getString(R.string.sensor_sn_shared_pref), ""), sharedPreferences.getString(executorActivity.getString(R.string.ble_mac_shared_pref), ""), sharedPreferences.getString(executorActivity.getString(R.string.wifi_mac_shared_pref), ""), sharedPreferences.getString(executorActivity.getString(R.string.product_type_shared_pref), ""), sharedPreferences.getString(executorActivity.getString(R.string.hw_version_shared_pref), ""), sharedPreferences.getString(executorActivity.getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), ""),
                    sharedPreferences.getBoolean(executorActivity.getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation) ? 1 : 0, sharedPreferences.getInt(executorActivity.getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature) , sharedPreferences.getInt(executorActivity.getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold), sharedPreferences.getBoolean(executorActivity.getString(R.string.enable_auto_upload_to_cloud_shared_pref), ConstantsAndUtils.ENABLE_AUTO_UPLOAD_TO_CLOUD) ? 1 : 0, "analysis", tags);

            String predefinedExperimentsAsString = ConstantsAndUtils.readJSONFileFromAssets(executorActivity, "PredefinedExperiments.json");

            // The licenses preference must hold a JSON object whose "licenses" value is a
            // comma-separated string, e.g. {"licenses":"a,b"} gives [a, b]. Any exception here
            // reaches the catch in onCurrentStepCompleted, which clears the session id.
            String licensesString = parser.parse(sharedPreferences.getString(getString(R.string.available_user_licenses_shared_pref), "")).getAsJsonObject().get("licenses").getAsString();
            String[] licensesStringArray = licensesString.split(",");
            ArrayList<String> licensesArrayList = new ArrayList<String>(Arrays.asList(licensesStringArray));
            // Each status is "n.d." when its key was never stored, and otherwise "active" or
            // "inactive".
            String backupStatus = "n.d.";
            if (sharedPreferences.contains(executorActivity.getString(R.string.backup_enabled_shared_pref))) {
                backupStatus = sharedPreferences.getBoolean(executorActivity.getString(R.string.backup_enabled_shared_pref), false) ? "active" : "inactive";
            }
            String smartRingTestStatus = "n.d.";
            if (sharedPreferences.contains(executorActivity.getString(R.string.smart_ring_enabled_shared_pref))) {
                smartRingTestStatus = sharedPreferences.getBoolean(executorActivity.getString(R.string.smart_ring_enabled_shared_pref), false) ? "active" : "inactive";
            }
            String goldModuleStatus = "n.d.";
            if (sharedPreferences.contains(executorActivity.getString(R.string.is_gold_enabled_shared_pref))) {
                goldModuleStatus = sharedPreferences.getBoolean(executorActivity.getString(R.string.is_gold_enabled_shared_pref), false) ? "active" : "inactive";
            }

            String userInfoJsonAsString = ConstantsAndUtils.createDiagnosticsSessionUserInfoJson(loggedInUserUuid, sharedPreferences.getString(executorActivity.getString(R.string.user_type_shared_pref), ConstantsAndUtils.DEFAULT_USER_TYPE), mainDbDataSource, backupStatus, backupStatus, smartRingTestStatus, goldModuleStatus, predefinedExperimentsAsString, licensesArrayList, "analysis", tags);

            String darkJsonAsString = ConstantsAndUtils.createDiagnosticsSessionDarkDataJson(serialNumber, newDarkInterpolatedValues, newDarkRawValues, interpolatedLambdasAsString, "".equals(newDarkTemperature1) ? "n.a." : (getString(R.string.temperature_not_available).equals(newDarkTemperature1) ? "n.a." : newDarkTemperature1), "".equals(newDarkTemperature2) ? "n.a." : (getString(R.string.temperature_not_available).equals(newDarkTemperature2) ? "n.a." : newDarkTemperature2), newDarkBattery, newDarkAcquisitionTimestamp, loggedInUserUuid, "analysis", tags);

            // Each part is parsed and wrapped under its own key (session, general_info, user,
            // smart_device or dark), so every stored row names what it holds.
            JsonElement sessionJson = parser.parse(sessionJsonAsString);
            JsonElement generalInfoJson = parser.parse(generalInfoJsonAsString);
            JsonElement userInfoJson = parser.parse(userInfoJsonAsString);
            JsonElement smartDataJson = parser.parse(smartDataJsonAsString);
            JsonElement darkJson = parser.parse(darkJsonAsString);

            JsonObject sessionJsonObject = new JsonObject();
            sessionJsonObject.add("session", sessionJson);

            JsonObject generalInfoJsonObject = new JsonObject();
            generalInfoJsonObject.add("general_info", generalInfoJson);

            JsonObject userInfoJsonObject = new JsonObject();
            userInfoJsonObject.add("user", userInfoJson);

            JsonObject smartDataJsonObject = new JsonObject();
            smartDataJsonObject.add("smart_device", smartDataJson);

            JsonObject darkJsonObject = new JsonObject();
            darkJsonObject.add("dark", darkJson);

            SmartLog.d(TAG, "TEST_NEW_SESSION_DATA: Session JSON = " + sessionJsonAsString);
            SmartLog.d(TAG, "TEST_NEW_SESSION_DATA: General info JSON = " + generalInfoJsonAsString);
            SmartLog.d(TAG, "TEST_NEW_SESSION_DATA: User info JSON = " + userInfoJsonAsString);
            SmartLog.d(TAG, "TEST_NEW_SESSION_DATA: Smart data JSON = " + smartDataJsonAsString);
            SmartLog.d(TAG, "TEST_NEW_SESSION_DATA: Dark JSON = " + darkJsonAsString);

            // All ref JSONs go into one array under "refs" and are stored as a single row.
            JsonArray refJsonsArray = new JsonArray();

            for (Object refJsonObject : refJsons) {
                JsonObject refJson = (JsonObject) refJsonObject;
                refJsonsArray.add(refJson);
                String refJsonAsString =  refJson.toString();
                SmartLog.d(TAG, "TEST_NEW_SESSION_DATA: REF JSON = " + refJsonAsString);
            }

            JsonObject refJsonsArrayObject = new JsonObject();
            refJsonsArrayObject.add("refs", refJsonsArray);

            //store the session data to be uploaded to the diagnostic server
            String sessionJsonObjectAsString = gson.toJson(sessionJsonObject);
            // Six rows are queued as DIAGNOSTICS_REPORT, in this order: session, general info,
            // user, device, dark and refs.
            mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(sessionJsonObjectAsString, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            String generalInfoJsonAsString2 = gson.toJson(generalInfoJsonObject);
            mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(generalInfoJsonAsString2, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            String userInfoJsonAsString2 = gson.toJson(userInfoJsonObject);
            mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(userInfoJsonAsString2, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            String smartDataJsonAsString2 = gson.toJson(smartDataJsonObject);
            mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(smartDataJsonAsString2, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            String darkJsonAsString2 = gson.toJson(darkJsonObject);
            mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(darkJsonAsString2, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            String refJsonsArrayObjectAsString = gson.toJson(refJsonsArrayObject);
            mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(refJsonsArrayObjectAsString, ConstantsAndUtils.DIAGNOSTICS_REPORT);

            // The id is cleared only after all rows have been stored.
            ConstantsAndUtils.currentSessionId = "";
            SmartLog.d(TAG, "SESSION_ID: reset session id to \"\" when analysis ended");
        }
    }

    /**
     * Outside demo mode, inserts the first history record of a new run with the terminated flag
     * set to 0. The descriptor is built from fields and activity getters, and the position comes
     * from ConstantsAndUtils.
     */
    private void saveData() {

        if (!ConstantsAndUtils.IS_DEMO) {

            // The current session row supplies the user id stored in the record.
            Session session = mainDbDataSource.getCurrentSessionFromDb();
            final ExecutorActivity executorActivity = ((ExecutorActivity) getActivity());
            analysisHistoryRecordDescriptor = new AnalysisHistoryRecordDescriptor(ConstantsAndUtils.getDateTime(), session.getmUserId(), categoryId, stepResults, experimentName, analysisInfoJson.toString(), composerExperimentId, currentAnalysisTypes, analysisLambda, experimentMethodId, ConstantsAndUtils.diagnosticsId, executorActivity.getLocationDescription(), ConstantsAndUtils.getLatitude(), ConstantsAndUtils.getLongitude(), executorActivity.getKitType(), executorActivity.getBatch(), executorActivity.getRef(), executorActivity.getBox(), executorActivity.getBestBefore(), executorActivity.getCalibrationFunctionGrade(), executorActivity.getCalibrationFunctionParameters(), executorActivity.getAnalysisMeasureUnit(), executorActivity.getAnalysisLowerThreshold(), executorActivity.getAnalysisUpperThreshold(), 0, executorActivity.getAnalysisFilesFolder(), analysisStepsState.toString(), executorActivity.getAnalysisNameProvidedByTheUser(), executorActivity.getNumericalAnalysisJson(), executorActivity.getQrCodeContent(), "", "", executorActivity.getKineticsAnalysisTimeInterval(), executorActivity.getKineticsAnalysisTotalDuration(), colExecution, executorActivity.getColFormat(), colContainerName, colContainerKind, colContainerVolume, colContainerMaterial, colContainerFillingDate, colContentState, colContentColor, colContentKind, colContentVariety, colContentQuantity, colContentYear, colVineyard, colDepartment, colFarm, colWarehouse, executorActivity.getCalibrationFunctionVersion(), freeSo2UsResults, "", 0, executorActivity.getSmartRingTestQR());

            SmartLog.d(TAG, "LOCATION_UPDATED: location retrieved in saveData(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
            SmartLog.d(TAG, "SMART_RING_TEST : Saving new exp. res. " +
                    "; kit QR = " + analysisHistoryRecordDescriptor.getQrCodeContent() +
                    " ; Smart Ring Test QR = " + analysisHistoryRecordDescriptor.getSmartRingTestQR());
            // addAnalysisHistoryRecord returns whether the insert worked.
            boolean analysisRecordInsertedCorrectly = new AnalysisHistoryManager(getActivity()).addAnalysisHistoryRecord(analysisHistoryRecordDescriptor);

            // Both outcomes are only logged, on the main looper, so a failed insert does not stop
            // the run.
            if (analysisRecordInsertedCorrectly) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.d(TAG, "Partial analysis record created");
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.e(TAG, "An error occurred while creating the partial analysis record");
                    }
                });
            }
        }
    }

    /**
     * Outside demo mode, rebuilds the whole descriptor from the current state, with the current
     * date time and analysisTerminated as 1 or 0. It then asks AnalysisHistoryManager to update
     * the stored record. Every setter and edit method in the class ends up here.
     */
    private void updateHistoryRecord() {

        if (!ConstantsAndUtils.IS_DEMO) {

            Session session = mainDbDataSource.getCurrentSessionFromDb();
            final ExecutorActivity executorActivity = ((ExecutorActivity) getActivity());
            analysisHistoryRecordDescriptor = new AnalysisHistoryRecordDescriptor(ConstantsAndUtils.getDateTime(), session.getmUserId(), categoryId, stepResults, experimentName, analysisInfoJson.toString(), composerExperimentId, currentAnalysisTypes, analysisLambda, experimentMethodId, ConstantsAndUtils.diagnosticsId, executorActivity.getLocationDescription(), ConstantsAndUtils.getLatitude(), ConstantsAndUtils.getLongitude(), executorActivity.getKitType(), executorActivity.getBatch(), executorActivity.getRef(), executorActivity.getBox(), executorActivity.getBestBefore(), executorActivity.getCalibrationFunctionGrade(), executorActivity.getCalibrationFunctionParameters(), executorActivity.getAnalysisMeasureUnit(), executorActivity.getAnalysisLowerThreshold(), executorActivity.getAnalysisUpperThreshold(), analysisTerminated ? 1 : 0, executorActivity.getAnalysisFilesFolder(), analysisStepsState.toString(), executorActivity.getAnalysisNameProvidedByTheUser(), executorActivity.getNumericalAnalysisJson(), executorActivity.getQrCodeContent(), "", "", executorActivity.getKineticsAnalysisTimeInterval(), executorActivity.getKineticsAnalysisTotalDuration(), colExecution, executorActivity.getColFormat(), colContainerName, colContainerKind, colContainerVolume, colContainerMaterial, colContainerFillingDate, colContentState, colContentColor, colContentKind, colContentVariety, colContentQuantity, colContentYear, colVineyard, colDepartment, colFarm, colWarehouse, executorActivity.getCalibrationFunctionVersion(), freeSo2UsResults, "", 0, executorActivity.getSmartRingTestQR());

            SmartLog.d(TAG, "LOCATION_UPDATED: location retrieved in updateData(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
            SmartLog.d(TAG, "SMART_RING_TEST : Updating current exp. res. " +
                    "; kit QR = " + analysisHistoryRecordDescriptor.getQrCodeContent() +
                    " ; Smart Ring Test QR = " + analysisHistoryRecordDescriptor.getSmartRingTestQR());
            // The update result is only logged, like the insert result in saveData.
            boolean analysisRecordUpdatedCorrectly = new AnalysisHistoryManager(getActivity()).updateAnalysisHistoryRecord(analysisHistoryRecordDescriptor);

            if (analysisRecordUpdatedCorrectly) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.d(TAG, "Record updated");
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.e(TAG, "An error occurred while updating the record");
                    }
                });
            }
        }
    }

    /**
     * Only rewrites the history record.
     */
    public void deltaERefSet() {

        updateHistoryRecord();
    }

    /**
     * Replaces the read values of the entry at block start + position; get throws when that index
     * is past the end. The record is rewritten even when the block id is not found.
     */
    public void reReadColorSampleUpdate(int position, ExperimentAnalysisData newExperimentAnalysisData, String colorSampleBlockId) {
        int index = -1;

        //find colorSampleBlockId position in stepResults
        for (int i = 0; i < stepResults.size(); i++) {
            if (stepResults.get(i).getBlockId().equals(colorSampleBlockId)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            SmartLog.d(TAG, "Updating sample at position " + (index + position));
            // Only the read values change; the name, tags and other fields of the entry stay as
            // they were.
            stepResults.get(index + position).setReadValues(newExperimentAnalysisData.getReadValues());
            publishResultsMetaData();
        }

        publishResultsMetaData();
        updateHistoryRecord();
    }

    /**
     * Removes the first two entries with that name, one per pass, so two entries sharing a name
     * are both removed. Each removal is followed by break, so the iterator is not used after the
     * list changes. Only a hit in the first pass triggers publishing and saving, and any exception
     * is printed.
     */
    public void removeDatasetSample(String sampleName) {

        try {
            boolean sampleFound = false;

            Iterator<ExperimentAnalysisData> i = stepResults.iterator();
            while (i.hasNext()) {
                ExperimentAnalysisData data = i.next();
                if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {
                    stepResults.remove(data);
                    sampleFound = true;
                    break;
                }
            }

            i = stepResults.iterator();
            while (i.hasNext()) {
                ExperimentAnalysisData data = i.next();
                if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {
                    stepResults.remove(data);
                    break;
                }
            }

            if (sampleFound) {
                publishResultsMetaData();
                updateHistoryRecord();
            }

            logStepResults(11);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames at most two entries with the old name, one per pass, and writes the record only when
     * the first pass found one.
     */
    public void renameDatasetSample(String oldName, String newName) {

        try {
            boolean sampleFound = false;

            Iterator<ExperimentAnalysisData> i = stepResults.iterator();
            while (i.hasNext()) {
                ExperimentAnalysisData data = i.next();
                if (data.getSampleName() != null && data.getSampleName().equals(oldName)) {
                    data.setSampleName(newName);
                    sampleFound = true;
                    break;
                }
            }

            i = stepResults.iterator();
            while (i.hasNext()) {
                ExperimentAnalysisData data = i.next();
                if (data.getSampleName() != null && data.getSampleName().equals(oldName)) {
                    data.setSampleName(newName);
                    break;
                }
            }

            if (sampleFound) {
                publishResultsMetaData();

                updateHistoryRecord();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the entry at block start + position when it exists; otherwise nothing changes.
     */
    public void renameSample(int position, String newName, String colorSampleBlockId) {

        int index = -1;

        //find colorSampleBlockId position in stepResults
        for (int i = 0; i < stepResults.size(); i++) {
            if (stepResults.get(i).getBlockId().equals(colorSampleBlockId)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            if (stepResults.size() > index + position) {
                stepResults.get(index + position).setSampleName(newName);
                publishResultsMetaData();

                updateHistoryRecord();
            }
        }
    }

    public void setAnalysisFilesFolder(String analysisFilesFolder) {
        this.analysisFilesFolder = analysisFilesFolder;
    }

    /**
     * Republishes right away so the metadata carries the new lambda; the record gets it on the
     * next write.
     */
    public void setAnalysisLambda(float analysisLambda) {
        this.analysisLambda = analysisLambda;
        publishResultsMetaData();
    }

    public void setAnalysisMeasureUnit(String analysisMeasureUnit) {
        this.analysisMeasureUnit = analysisMeasureUnit;
    }

    /**
     * Replaces the whole snapshot, including state.currentStep, and then writes the record.
     */
    public void setAnalysisStepsStateForBackup(JsonObject newState) {

        analysisStepsState = newState;

        updateHistoryRecord();
    }

    /**
     * The values are only stored; they are neither published nor written to the record.
     */
    public void setAnalysisThresholds(float lowerThreshold, float upperThreshold) {

        currentAnalysisLowerThreshold = lowerThreshold;
        currentAnalysisUpperThreshold = upperThreshold;
    }

    /**
     * Like every col setter below, stores the value and rewrites the whole record at once, so
     * outside demo mode each field change costs one database update.
     */
    public void setColContainerFillingDate(String colContainerFillingDate) {
        this.colContainerFillingDate = colContainerFillingDate;

        updateHistoryRecord();
    }

    public void setColContainerKind(String colContainerKind) {
        this.colContainerKind = colContainerKind;

        updateHistoryRecord();
    }

    public void setColContainerMaterial(String colContainerMaterial) {
        this.colContainerMaterial = colContainerMaterial;

        updateHistoryRecord();
    }

    public void setColContainerName(String colContainerName) {
        this.colContainerName = colContainerName;

        updateHistoryRecord();
    }

    public void setColContainerVolume(String colContainerVolume) {
        this.colContainerVolume = colContainerVolume;

        updateHistoryRecord();
    }

    public void setColContentColor(String colContentColor) {
        this.colContentColor = colContentColor;

        updateHistoryRecord();
    }

    public void setColContentKind(String colContentKind) {
        this.colContentKind = colContentKind;

        updateHistoryRecord();
    }

    public void setColContentQuantity(String colContentQuantity) {
        this.colContentQuantity = colContentQuantity;

        updateHistoryRecord();
    }

    public void setColContentState(String colContentState) {
        this.colContentState = colContentState;

        updateHistoryRecord();
    }

    public void setColContentVariety(String colContentVariety) {
        this.colContentVariety = colContentVariety;

        updateHistoryRecord();
    }

    public void setColContentYear(String colContentYear) {
        this.colContentYear = colContentYear;

        updateHistoryRecord();
    }

    public void setColDepartment(String colDepartment) {
        this.colDepartment = colDepartment;

        updateHistoryRecord();
    }

    public void setColExecution(String colExecution) {
        this.colExecution = colExecution;

        updateHistoryRecord();

    }

    public void setColFarm(String colFarm) {
        this.colFarm = colFarm;

        updateHistoryRecord();

    }

    public void setColVineyard(String colVineyard) {
        this.colVineyard = colVineyard;

        updateHistoryRecord();
    }

    public void setColWarehouse(String colWarehouse) {
        this.colWarehouse = colWarehouse;

        updateHistoryRecord();
    }

    //update the DARK reading
    public void updateDark(String value) {
        // Finds the first DARK entry; without one the index stays -1 and get(-1) throws. The new
        // values replace that entry's read values, a DARK diagnostics row is queued, debug files
        // are written under the post-warmup names, and the record is rewritten.
        int index = -1;

        for (int i = 0; i < stepResults.size(); i++) {
            if (stepResults.get(i).getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                index = i;
                break;
            }
        }

        stepResults.get(index).setReadValues(value);
        publishResultsMetaData();

        // The DARK diagnostics JSON is built from the new values and queued for upload.
        String darkJsonObjectAsString = ConstantsAndUtils.createDiagnosticsDarkJson(getActivity(), value);
        mainDbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(darkJsonObjectAsString, ConstantsAndUtils.DARK);

        //write the dark values to debug log files
        if (ConstantsAndUtils.DEBUG_MODE) {
            float exposition = sharedPreferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);

            int filter = sharedPreferences.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);

            int average = sharedPreferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);

            boolean gain = sharedPreferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

            String led1 = sharedPreferences.getInt("led1", 0) + "";
            String led2 = sharedPreferences.getInt("led2", 0) + "";
            String led3 = sharedPreferences.getInt("led3", 0) + "";
            String led4 = sharedPreferences.getInt("led4", 0) + "";
            String led5 = sharedPreferences.getInt("led5", 0) + "";
            String led6 = sharedPreferences.getInt("led6", 0) + "";
            String led7 = sharedPreferences.getInt("led7", 0) + "";
            String led8 = sharedPreferences.getInt("led8", 0) + "";
            String led9 = sharedPreferences.getInt("led9", 0) + "";
            String led10 = sharedPreferences.getInt("led10", 0) + "";
            String led11 = sharedPreferences.getInt("led11", 0) + "";
            String led12 = sharedPreferences.getInt("led12", 0) + "";

            String currentInfo = "experiment name: " + experimentName
                    + "\nexposition: " + exposition
                    + "\nfilter: " + filter
                    + "\naverage: " + average
                    + "\ngain: " + gain
                    + "\nled1: " + led1
                    + "\nled2: " + led2
                    + "\nled3: " + led3
                    + "\nled4: " + led4
                    + "\nled5: " + led5
                    + "\nled6: " + led6
                    + "\nled7: " + led7
                    + "\nled8: " + led8
                    + "\nled9: " + led9
                    + "\nled10: " + led10
                    + "\nled11: " + led11
                    + "\nled12: " + led12
                    + "\n";

            // Same two-step directory creation as on the new-run path, into the current global log
            // folder.
            File mDirectoryForLogFiles = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
            if (!mDirectoryForLogFiles.exists()) {
                mDirectoryForLogFiles.mkdirs();
            }

            mDirectoryForLogFiles = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
            if (!mDirectoryForLogFiles.exists()) {
                mDirectoryForLogFiles.mkdirs();
            }

            // Fixed to darkFileName, so the first branch of each name choice below is the one
            // taken.
            String darkFileName = ConstantsAndUtils.darkFileName;
            String fileContentHeader = currentInfo + "Name: dark" + "\n";

            ArrayList<Float> darkValuesArrayList = new ArrayList<>();
            //create the array of floats from the experiment analysis data string
            String[] numbersAsStringList = value.split(",");
            for (String ithNumberAsString : numbersAsStringList) {
                darkValuesArrayList.add(Float.parseFloat(ithNumberAsString));
            }

            float darkAverageValue = 0;
            for (int i = 0; i < darkValuesArrayList.size(); i++) {
                darkAverageValue += darkValuesArrayList.get(i);
            }
            darkAverageValue = darkAverageValue / darkValuesArrayList.size();
            SmartLog.d(TAG, "TESTING LED MANAGEMENT: post warmup not interpolated darkAverageValue = " + darkAverageValue);

            ArrayList<Float> interpolatedDarkValuesArrayList = new ArrayList<>();
            //create the array of floats from the experiment analysis data string
            String[] darkValuesFloats = value.split(",");
            for (String ithNumberAsString : darkValuesFloats) {
                interpolatedDarkValuesArrayList.add(Float.parseFloat(ithNumberAsString));
            }
            File darkFile = new File(mDirectoryForLogFiles, darkFileName + ".txt");
            File interpolatedDarkFile;
            if (darkFileName.equals(ConstantsAndUtils.darkFileName)) {
                interpolatedDarkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.interpolatedDarkFileName + ".txt");
            } else if (darkFileName.equals(ConstantsAndUtils.refFileName)) {
                interpolatedDarkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.interpolatedRefFileName + ".txt");
            } else {
                interpolatedDarkFile = new File(mDirectoryForLogFiles, "interpolated_" + darkFileName + ".txt");
            }

            try {

                if (darkFile.exists()) {
                    darkFile.delete();
                }
                if (interpolatedDarkFile.exists()) {
                    interpolatedDarkFile.delete();
                }

                darkFile = new File(mDirectoryForLogFiles, darkFileName + ".txt");
                if (darkFileName.equals(ConstantsAndUtils.darkFileName)) {
                    interpolatedDarkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.interpolatedDarkFileName + ".txt");
                } else if (darkFileName.equals(ConstantsAndUtils.refFileName)) {
                    interpolatedDarkFile = new File(mDirectoryForLogFiles, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                } else {
                    interpolatedDarkFile = new File(mDirectoryForLogFiles, "interpolated_" + darkFileName + ".txt");
                }

                darkFile.createNewFile();
                interpolatedDarkFile.createNewFile();

                FileOutputStream darkMeasuresFile = new FileOutputStream(darkFile);
                OutputStreamWriter darkMeasuresFileWriter = new OutputStreamWriter(darkMeasuresFile);
                FileOutputStream interpolatedDarkMeasuresFile = new FileOutputStream(interpolatedDarkFile);
                OutputStreamWriter interpolatedDarkMeasuresFileWriter = new OutputStreamWriter(interpolatedDarkMeasuresFile);

                darkMeasuresFileWriter.append(fileContentHeader);
                darkMeasuresFileWriter.append("Average value: " + darkAverageValue + "\n");
                //populate file with measures (not interpolated)
                for (int i = 0; i < interpolatedDarkValuesArrayList.size(); i++) {
                    darkMeasuresFileWriter.append(interpolatedDarkValuesArrayList.get(i) + "\n");
                }
                // Here the list is replaced by its interpolated values, so the second file and its
                // average use them.
                interpolatedDarkValuesArrayList = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), interpolatedDarkValuesArrayList)[1];

                darkAverageValue = 0;
                for (int i = 0; i < interpolatedDarkValuesArrayList.size(); i++) {
                    darkAverageValue += interpolatedDarkValuesArrayList.get(i);
                }
                darkAverageValue = darkAverageValue / interpolatedDarkValuesArrayList.size();
                SmartLog.d(TAG, "TESTING LED MANAGEMENT: post warmup interpolated darkAverageValue = " + darkAverageValue);

                interpolatedDarkMeasuresFileWriter.append(fileContentHeader);
                interpolatedDarkMeasuresFileWriter.append("Average value: " + darkAverageValue + "\n");
                //populate file with measures (interpolated)
                for (int i = 0; i < interpolatedDarkValuesArrayList.size(); i++) {
                    interpolatedDarkMeasuresFileWriter.append(interpolatedDarkValuesArrayList.get(i) + "\n");
                }

                darkMeasuresFileWriter.close();
                darkMeasuresFile.close();
                interpolatedDarkMeasuresFileWriter.close();
                interpolatedDarkMeasuresFile.close();
                SmartLog.d(TAG, "--- Created " + darkFile.getAbsolutePath() + " and " + interpolatedDarkFile.getAbsolutePath() + " files");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateHistoryRecord();
    }

    /**
     * Updates every entry with that name, publishing and writing the record once per match, so two
     * matching entries mean two writes.
     */
    public void updateDilutionFactor(String sampleName, String dilutionFactor) {

        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {
                //because there could be several samples having the same name
                int colorDilutionFactorIndex = i;

                if (colorDilutionFactorIndex < stepResults.size()) {
                    data.setDilutionFactor(dilutionFactor);
                    publishResultsMetaData();
                    updateHistoryRecord();
                } else {
                    SmartLog.e(TAG, "ERROR updating dilution factor");
                }
            }
        }
    }


    /**
     * Stores the new range and refreshes the kit info with analysisMeasureUnit and the activity's
     * ref. It then passes the range to the first NumericalAnalysisRootFragment. The record written
     * last takes its thresholds from the activity, not from these fields.
     */
    public void updateEthanolThresholdsRange(float lowerThreshold, float upperThreshold) {
        setAnalysisThresholds(lowerThreshold, upperThreshold);
        ((ExecutorActivity) getActivity()).addKitInfo(lowerThreshold, upperThreshold, getAnalysisMeasureUnit(), ((ExecutorActivity) getActivity()).getRef());

        //pass the new range to the numerical analysis block
        for (int i = 0; i < mAnalysisSectionsPagerAdapter.getCount(); i++) {
            ExperimentBlockFragment analysisFragment = (ExperimentBlockFragment)mAnalysisSectionsPagerAdapter.getItem(i);
            if (analysisFragment instanceof NumericalAnalysisRootFragment) {
                ((NumericalAnalysisRootFragment) analysisFragment).setEthanolUpperRange(lowerThreshold, upperThreshold);
                // Only the first numerical analysis page receives the range.
                break;
            }
        }
        updateHistoryRecord();
    }

    /**
     * Every entry with the old name is renamed, gets the new batch, and has its tags replaced by
     * the trimmed strings with empty descriptions; for example [" red", "dry "] gives red and dry.
     * Each match is written separately.
     */
    public void updateNumericalAnalysisSampleData(String newSampleName, String sampleName, String newBatch, String[] newTags) {

        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {
                int colorDilutionFactorIndex = i;

                if (colorDilutionFactorIndex < stepResults.size()) {
                    data.setSampleName(newSampleName);
                    data.setBatch(newBatch);
                    data.clearTags();
                    // clearTags runs first, so the new tags replace the old ones entirely.
                    for (String newTag : newTags) {
                        data.addTag(new SampleTag(newTag.trim(), ""));
                    }
                    String newTagsString = "";
                    for (SampleTag tag : data.getTags()) {
                        newTagsString += tag.getName() + " ; ";
                    }
                    SmartLog.d(TAG, "************* TESTINGEDITS Updating tags of sample " + i + " ; sampleName = " + sampleName + " ; experimentAnalysisData updated name = " + data.getSampleName() + " ; updated batch = " + data.getBatch() + " ; updated tags = " + newTagsString);
                    publishResultsMetaData();
                    updateHistoryRecord();
                } else {
                    SmartLog.e(TAG, "ERROR updating dilution factor");
                }
            }
        }
    }

    /**
     * Sets the batch on every entry with that name, with one record write per match.
     */
    public void updateNumericalAnalysisSampleDataBatch(String sampleName, String batch) {

        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {
                int colorDilutionFactorIndex = i;

                if (colorDilutionFactorIndex < stepResults.size()) {
                    data.setBatch(batch);
                    publishResultsMetaData();
                    updateHistoryRecord();
                } else {
                    SmartLog.e(TAG, "ERROR updating batch");
                }
            }
        }
    }

    /**
     * Replaces the tags on every match with trimmed SampleTag objects, writes once per match, and
     * then logs the list.
     */
    public void updateNumericalAnalysisSampleTags(String[] tags, String sampleName) {

        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {
                //because there could be several samples having the same name
                int colorDilutionFactorIndex = i;

                if (colorDilutionFactorIndex < stepResults.size()) {
                    data.clearTags();
                    for (String newTag : tags) {
                        data.addTag(new SampleTag(newTag.trim(), ""));
                    }
                    SmartLog.d(TAG, "TESTINGEDITS Updating tags of sample " + i + " (sampleName = " + sampleName + " ; experimentAnalysisData name = " + data.getSampleName() + ")");
                    publishResultsMetaData();
                    updateHistoryRecord();
                } else {
                    SmartLog.e(TAG, "ERROR updating dilution factor");
                }
            }
        }
        logStepResults(10);
    }

    /**
     * Sets the id on every entry with that name, with one write per match.
     */
    public void updateSampleId(String sampleName, String sampleId) {

        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {

                if (i < stepResults.size()) {
                    data.setSampleId(sampleId);
                    publishResultsMetaData();
                    updateHistoryRecord();
                } else {
                    SmartLog.e(TAG, "ERROR updating sample id");
                }
            }
        }
    }

    /**
     * Uses the entry at position + 3 in stepResults, and get throws when that is past the end.
     * Only the metadata is published; the record is not written.
     */
    public void updateTagsInStepResultsForColorAnalysis(int position, ArrayList<SampleTag> newTags) {
        ExperimentAnalysisData data = stepResults.get(position + 3);
        data.clearTags();

        for (SampleTag tag : newTags) {
            data.addTag(tag);
        }

        publishResultsMetaData();
    }

    /**
     * Same as the string version, except that the given SampleTag objects themselves are added, so
     * the entries share them with the caller.
     */
    public void updateNumericalAnalysisSampleTags(ArrayList<SampleTag> tags, String sampleName) {

        for (int i = 0; i < stepResults.size(); i++) {
            ExperimentAnalysisData data = stepResults.get(i);
            if (data.getSampleName() != null && data.getSampleName().equals(sampleName)) {
                //because there could be several samples having the same name
                int colorDilutionFactorIndex = i;

                if (colorDilutionFactorIndex < stepResults.size()) {
                    data.clearTags();
                    for (SampleTag newTag : tags) {
                        data.addTag(newTag);
                    }
                    SmartLog.d(TAG, "TESTINGEDITS Updating tags of sample " + i + " (sampleName = " + sampleName + " ; experimentAnalysisData name = " + data.getSampleName() + ")");
                    publishResultsMetaData();
                    updateHistoryRecord();
                } else {
                    SmartLog.e(TAG, "ERROR updating dilution factor");
                }
            }
        }
        logStepResults(10);
    }

    /**
     * Failures while showing the dialog are logged and do not reach the caller.
     */
    public void displayDisconnectedFromBLEDialog() {
        try {
            if (!disconnectedDialog.isShowing()) {
                disconnectedDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG, "An error occurred in showing the dialog.");
        }
    }

    public void dismissDisconnectedFromBLEDialog() {
        try {
            if (disconnectedDialog.isShowing()) {
                disconnectedDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG, "An error occurred in showing the dialog.");
        }
    }

    /**
     * Deletes the result row whose id is in ConstantsAndUtils.experimentResultRecordIdInDatabase,
     * and returns true only when at least one row was removed.
     */
    public boolean deleteAnalysisHistoryRecordOnError() {

        boolean result = false;

        long deletedRows = mainDbDataSource.deleteExperimentResult(ConstantsAndUtils.experimentResultRecordIdInDatabase);

        if (deletedRows > 0) {
            SmartLog.d(TAG, "Record removed from the db");
            result = true;
        }

        return result;
    }
}
