/*
 * Runs the initialization block of a photometer experiment. It copies location, container and
 * content details into the host ExecutorActivity, then drives the board through LED-off, dark,
 * LED-on or REF spectrum commands before handing over to the next block. onCreateView either shows
 * the form or, for ethanol kits whose numerical JSON has "ls" equal to 1, skips the form and
 * starts acquisition at once. Commands go out on AsyncTasks through NetworkCommunicationUtils, and
 * the answers come back as "MESSAGE_DELIVERED" local broadcasts handled by mMessageSentToBroker.
 * The receiver and the touch handlers share the refObtained and alreadyGoneToNextStep flags, which
 * guard the calls to goToNextStep.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.text.Html;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * As an ExperimentBlockFragment, callers read this block's result through getOutputAnalysisData
 * and identify it through getBlockId. Almost all of the behaviour lives in onCreateView,
 * startClassicColorAnalysis and the broadcast receiver near the end.
 */
public class InitializationFragment extends ExperimentBlockFragment {
    /**
     * Used only as the log tag. classId, further down, is the tag that routes board answers back
     * to this block.
     */
    private final String TAG = "InitializationFragment";
    /**
     * Holds the last value passed to setUserVisibleHint. onCreateView installs the OK button's
     * listener only when this is already true, so the visible hint must arrive before the view is
     * created or the form cannot be confirmed.
     */
    private boolean isVisible = false;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private EditText locationDescriptionEditText;
    private EditText analysisNameProvidedByTheUserEditText;
    /**
     * Form fields whose text is copied into the matching setCol setters of ExecutorActivity. Each
     * of them except contentYearEditText gets the input filter from
     * ConstantsAndUtils.createInputFilter in onCreateView.
     */
    private EditText vineyardEditText, departmentEditText, farmEditText, warehouseEditText,
            containerNameEditText, containerKindEditText, containerVolumeEditText, containerMaterialEditText,
            containerFillingDateEditText, contentStateEditText, contentColorEditText, contentKindEditText,
            contentVarietyEditText, contentQuantityEditText, contentYearEditText;
    /**
     * This flag is set only just before wrongCuvetteAlert is shown. When the cuvette is removed it starts a
     * REF shot.
     */
    private boolean waitingToStartColorAnalysisForCuvetteChange = false;
    /**
     * This flag is set only just before wrongCuvetteAlert is shown. When the cuvette is removed it starts the
     * LEDs-off / dark sequence.
     */
    private boolean waitingForCuvetteChange = false;
    /**
     * Private preference file named by R.string.preference_file_key, opened in onCreateView. It
     * supplies the product serial, the dark-per-analysis setting, the saved kinetic readings and
     * interval and, in debug mode, the exposure, filter, average, gain and LED values.
     */
    private SharedPreferences sharedPref;
    /**
     * Built once in onCreateView. The receiver shows it when the board reports an error for a
     * command other than LED-on or spectrum, and its isShowing check keeps a single copy on
     * screen.
     */
    private AlertDialog boardErrorAlert;
    /**
     * emptyCuvetteHolderAlert is rebuilt on each color start. wrongCuvetteAlert is shared by the
     * dark and REF paths, and the two waiting flags above record which of those paths resumes when
     * the cuvette is removed.
     */
    private Dialog emptyCuvetteHolderAlert, wrongCuvetteAlert;
    /**
     * Starts as the REF type. getOutputAnalysisData writes its debug file under the REF file name
     * only while this still equals SPECTRUM_TYPE_REF.
     */
    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_REF;
    /**
     * Comma-separated spectrum from the last "spectrum" answer addressed to this block. The dark
     * path empties it after use, so getOutputAnalysisData returns data only when a REF was kept
     * here.
     */
    private String readValues = "";
    /**
     * Request code that onRequestPermissionsResult matches before acting on a storage permission
     * answer.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
    private Button goToNextAnalysisStepButton;
    private ArrayList<String> analysisTypesToBePerformed;
    private AutoCompleteTextView sampleNameEditText;
    private EditText readingsNumberEditText, timeIntervalEditText;
    private TextView maxKineticColorReadingsNumber;
    private Button classicAnalysisButton, kineticsAnalysisButton;
    private Fragment fragment = null;
    /**
     * Becomes true once a spectrum answer arrives, or at once when no dark is needed. The skip
     * button's handler refuses to advance while this is false.
     */
    private boolean refObtained = false;
    /**
     * Set just before each guarded goToNextStep call, so a second trigger, such as a tap after the
     * automatic advance or a late board answer, does not advance the experiment again.
     */
    private boolean alreadyGoneToNextStep = false;
    /**
     * True when color or cielab is among the analysis types. The block then advances by itself as
     * soon as the REF or LEDs-on answer arrives, instead of waiting for the skip button.
     */
    private boolean noReagentsToBeWarmedUp = false;
    /**
     * Raw analysis-type string from the activity, in the form "type:flag|type:flag", parsed in
     * onCreateView into analysisTypesToBePerformed.
     */
    private String currentAnalysisTypes;
    private RelativeLayout containerLL;
    private ScrollView initContent, contentSV;
    private ScrollView intermediateContent;
    private GestureDetector gestureDetector;
    private Button okButton;
    private TextView infoTV;
    /**
     * Mirrors whether mMessageSentToBroker is currently registered with LocalBroadcastManager.
     * setUserVisibleHint, onResume, onStop and the receiver itself check it so that each registers
     * or unregisters at most once per change.
     */
    private boolean broadcastReceiverIsregistered = false;
    /**
     * Non-cancellable spinners shown while waiting for the board. The receiver dismisses both
     * after a REF, after an LEDs-on answer, or after an error it does not retry.
     */
    private ProgressDialog progressDialogRef;
    private ProgressDialog progressDialogDark;
    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;
    /**
     * Sent as the requestor with every command. The receiver ignores spectrum, LED and error
     * answers whose requestor differs, and onResume uses it to ask for the last answer addressed
     * to this block.
     */
    private String classId = "InitializationFragment";
    /**
     * Host activity cached in onAttach. onCreateView reads it straight away and relies on the
     * fragment lifecycle running onAttach first.
     */
    private ExecutorActivity executorActivity;
    private Locale locale;

    /**
     * Builds the block with its listener, parameters and id. When the system recreates a fragment
     * it uses the no-argument constructor below, which leaves id, params, graphicalParams and
     * bgImageParams null.
     */
    @SuppressLint("ValidFragment")
    public InitializationFragment(OnExperimentStepCompletedListener listener, String params, String graphicalParams, String bgImageParams, String id,
                                  AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(listener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    public InitializationFragment() {
    }

    /**
     * Returns null and ignores its argument, so this block is not built from another block's
     * output.
     */
    @Override
    public ExperimentBlockFragment initData(AnalysisData outputAnalysisData) {
        return null;
    }

    /**
     * Ignores incoming data. The block starts from the form, or from the QR flag alone.
     */
    @Override
    public void setData(AnalysisData data) {

    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Inflates the form, builds the dialogs and parses the analysis types, then takes one of two
     * paths. The ethanol skip path copies the fields and either starts the dark acquisition or
     * advances at once. The form path waits for the OK tap. Both paths return the inflated view,
     * and every board answer is handled later by the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.analysis_block_initialization_fragment, container, false);
        fragment = this;
        sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Stays false unless the ethanol branch below finds "ls" equal to 1. The value is then
        // copied into a global that the receiver reads again.
        boolean isLesaffreQr = false;

        // Built with executorActivity, which onAttach has already set. The OK button only closes
        // the dialog.
        AlertDialog.Builder boardErrorAlertBuilder = new AlertDialog.Builder(executorActivity);
        boardErrorAlertBuilder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        boardErrorAlert = boardErrorAlertBuilder.create();

        // wrongCuvetteAlert cannot be cancelled and its OK button is hidden. It closes only from code, when
        // the receiver sees the cuvette removed.
        wrongCuvetteAlert = new Dialog(getActivity());
        wrongCuvetteAlert.setContentView(R.layout.wrong_cuvette_presence);
        wrongCuvetteAlert.setCancelable(false);

        Button wrongCuvetteOkButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
        wrongCuvetteOkButton.setVisibility(View.GONE);

        // Both progress dialogs are non-cancellable, so the user cannot close them. Only the
        // receiver's dismiss calls remove them.
        progressDialogRef = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialogRef.setMessage(getString(R.string.please_wait_ref));
        progressDialogRef.setIndeterminate(true);
        progressDialogRef.setCancelable(false);

        progressDialogDark = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialogDark.setMessage(getString(R.string.please_wait));
        progressDialogDark.setIndeterminate(true);
        progressDialogDark.setCancelable(false);

        // for ethanol kits the second field of the QR code and the "ls" flag decide whether the form is skipped
        String kitType;
        // For ethanol kits, kitType is the second '|'-separated field of the QR content; for
        // example "a|b|c" gives "b". The QR string must hold at least two fields, or the index
        // throws. For any other kit type it is empty, which rules out the skip path below.
        if (executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
            kitType = ((ExecutorActivity) getActivity()).getQrCodeContent().split("\\|")[1];
            String numericalAnalysisJson = ((ExecutorActivity) getActivity()).getNumericalAnalysisJson();
            // The numerical analysis JSON must parse as an object. The flag is set only when "ls"
            // is exactly 1, so 0, 2 or a missing key all keep the form.
            JsonObject jsonObject = new JsonParser().parse(numericalAnalysisJson).getAsJsonObject();
            if ( jsonObject.has("ls") ) {
                int ls = jsonObject.getAsJsonPrimitive("ls").getAsInt();
                if ( ls == 1 ) {
                    isLesaffreQr = true;
                }
            }
        } else {
            kitType = "";
        }
        locationDescriptionEditText = (EditText) view.findViewById(R.id.locationDescriptionEditText);
        // setFilters installs this one-filter array on the field. On both paths the location text
        // is trimmed before it is stored, while the analysis name and the other fields are stored
        // as typed.
        locationDescriptionEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        analysisNameProvidedByTheUserEditText = (EditText) view.findViewById(R.id.analysisNameProvidedByTheUserEditText);
        analysisNameProvidedByTheUserEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        vineyardEditText = (EditText) view.findViewById(R.id.vineyardEditText);
        departmentEditText = (EditText) view.findViewById(R.id.departmentEditText);
        farmEditText = (EditText) view.findViewById(R.id.farmEditText);
        warehouseEditText = (EditText) view.findViewById(R.id.warehouseEditText);
        containerNameEditText = (EditText) view.findViewById(R.id.containerNameEditText);
        containerKindEditText = (EditText) view.findViewById(R.id.containerKindEditText);
        containerVolumeEditText = (EditText) view.findViewById(R.id.containerVolumeEditText);
        containerMaterialEditText = (EditText) view.findViewById(R.id.containerMaterialEditText);
        containerFillingDateEditText = (EditText) view.findViewById(R.id.containerFillingDateEditText);
        contentStateEditText = (EditText) view.findViewById(R.id.contentStateEditText);
        contentColorEditText = (EditText) view.findViewById(R.id.contentColorEditText);
        contentKindEditText = (EditText) view.findViewById(R.id.contentKindEditText);
        contentVarietyEditText = (EditText) view.findViewById(R.id.contentVarietyEditText);
        contentQuantityEditText = (EditText) view.findViewById(R.id.contentQuantityEditText);
        contentYearEditText = (EditText) view.findViewById(R.id.contentYearEditText);

        // contentYearEditText is the only form field that gets no filter in this list.
        vineyardEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        departmentEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        farmEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        warehouseEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        containerNameEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        containerKindEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        containerVolumeEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        containerMaterialEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        containerFillingDateEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        contentStateEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        contentColorEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        contentKindEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        contentVarietyEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        contentQuantityEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        containerLL = (RelativeLayout) view.findViewById(R.id.containerLL);

        initContent = (ScrollView) view.findViewById(R.id.initContent);
        contentSV = (ScrollView) view.findViewById(R.id.content);
        intermediateContent = (ScrollView) view.findViewById(R.id.intermediateContent);
        infoTV = (TextView) view.findViewById(R.id.infoTV);

        // One detector serves every touch listener in this fragment. Its onTouchEvent result
        // decides when a touch counts as a tap.
        gestureDetector = new GestureDetector(this.getActivity(), new SingleTapConfirm());

        okButton = (Button) view.findViewById(R.id.okButton);

        // Written to a global so that the receiver's LEDs-on branch can repeat the skip-path test
        // after this method has returned.
        ConstantsAndUtils.IS_LESAFFRE_QR = isLesaffreQr;

        // we check the analysis types that we have to perform (both paths below use them)...
        currentAnalysisTypes = ((ExecutorActivity) getActivity()).getCurrentAnalysisTypes();
        // Keeps the names whose flag parses as true. For example, "color:true|cielab:false" yields
        // ["color"]. Boolean.parseBoolean treats anything other than a case-insensitive "true" as
        // false, and an entry without a colon throws ArrayIndexOutOfBoundsException.
        analysisTypesToBePerformed = new ArrayList<String>();
        for (int ii = 0; ii < currentAnalysisTypes.split("\\|").length; ii++) {
            if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[ii].split(":")[1])) {
                analysisTypesToBePerformed.add(currentAnalysisTypes.split("\\|")[ii].split(":")[0]);
            }
        }

        // Takes the skip path only when the QR second field is one of the ethanol codes and the
        // "ls" flag was set. Every other case shows the form.
        if ((ConstantsAndUtils.ETHANOL_PARAM.equals(kitType) || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(kitType)) && ConstantsAndUtils.IS_LESAFFRE_QR) {
            // the form is skipped: hide the keyboard and the init table
            InputMethodManager inputMethodManager = (InputMethodManager) executorActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus, and the keyboard is then left as it
            // is.
            if (executorActivity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(executorActivity.getCurrentFocus().getApplicationWindowToken(), 0);
            }

            initContent.setVisibility(View.GONE);

            okButton.setVisibility(View.GONE);

            // The fields are read right after inflation, so the activity receives whatever the
            // freshly inflated form holds. The activity's setters are still called on this path.
            String locationDescriptionText = locationDescriptionEditText.getText().toString().trim();
            ((ExecutorActivity) getActivity()).setLocationDescription(locationDescriptionText);

            String analysisNameProvidedByTheUser = analysisNameProvidedByTheUserEditText.getText().toString();
            ((ExecutorActivity) getActivity()).setAnalysisNameProvidedByTheUser(analysisNameProvidedByTheUser);

            String vineyard = vineyardEditText.getText().toString();
            String department = departmentEditText.getText().toString();
            String farm = farmEditText.getText().toString();
            String warehouse = warehouseEditText.getText().toString();
            String containerName = containerNameEditText.getText().toString();
            String containerKind = containerKindEditText.getText().toString();
            String containerVolume = containerVolumeEditText.getText().toString();
            String containerMaterial = containerMaterialEditText.getText().toString();
            String containerFillingDate = containerFillingDateEditText.getText().toString();
            String contentState = contentStateEditText.getText().toString();
            String contentColor = contentColorEditText.getText().toString();
            String contentKind = contentKindEditText.getText().toString();
            String contentVariety = contentVarietyEditText.getText().toString();
            String contentQuantity = contentQuantityEditText.getText().toString();
            String contentYear = contentYearEditText.getText().toString();

            ((ExecutorActivity) getActivity()).setColVineyard(vineyard);
            ((ExecutorActivity) getActivity()).setColDepartment(department);
            ((ExecutorActivity) getActivity()).setColFarm(farm);
            ((ExecutorActivity) getActivity()).setColWarehouse(warehouse);
            ((ExecutorActivity) getActivity()).setColContainerName(containerName);
            ((ExecutorActivity) getActivity()).setColContainerKind(containerKind);
            ((ExecutorActivity) getActivity()).setColContainerVolume(containerVolume);
            ((ExecutorActivity) getActivity()).setColContainerMaterial(containerMaterial);
            ((ExecutorActivity) getActivity()).setColContainerFillingDate(containerFillingDate);
            ((ExecutorActivity) getActivity()).setColContentState(contentState);
            ((ExecutorActivity) getActivity()).setColContentColor(contentColor);
            ((ExecutorActivity) getActivity()).setColContentKind(contentKind);
            ((ExecutorActivity) getActivity()).setColContentVariety(contentVariety);
            ((ExecutorActivity) getActivity()).setColContentQuantity(contentQuantity);
            ((ExecutorActivity) getActivity()).setColContentYear(contentYear);

            // The dark-per-analysis preference falls back to the ConstantsAndUtils constant when
            // it was never saved. When it is false, no board command is sent from here.
            boolean enableBlankMeasurementCuvetteNotInsertedLot = sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA);

            if (enableBlankMeasurementCuvetteNotInsertedLot) { //we have to proceed to the get dark preliminary task execution
                // Serial from preferences, or empty if it was never stored. Its upper-cased form
                // is searched for the lot marker, so the serial's letter case does not affect the
                // match.
                String localSn = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");

                // indexOf returns -1 when a name is absent, so color counts as involved if either
                // color or cielab is present.
                int foundAt = analysisTypesToBePerformed.indexOf("color"), foundAt2 = analysisTypesToBePerformed.indexOf("cielab");
                boolean colorAnalysisInvolved = foundAt == -1 && foundAt2 == -1 ? false : true;

                // For serials in that lot with color involved, the cuvette state is not checked
                // and the LEDs go off at once. The receiver then shoots the dark on the LEDs-off
                // answer.
                if (localSn.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS)) {
                    // workaround for a device lot whose cuvette presence detection is ignored in color analysis

                    if (colorAnalysisInvolved) {
                        // we get dark after turning leds off...
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Turning LEDs off to get the dark...");
                        // The dark spinner stays up until the receiver's LEDs-on branch dismisses
                        // it, after the dark has been stored.
                        progressDialogDark.show();
                        new SendTurnLedsOffMessageTask(getContext()).execute();
                    } else { //NO COLOR: considering the case of cuvette presence detected

                        // On a V3 board that reports a cuvette, the dark must wait. The alert
                        // stays up, and the receiver resumes when a cuvette_presence_switch value
                        // of "0" arrives.
                        if (ConstantsAndUtils.IS_SMART_V3 && ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                            // ask the user to remove the cuvette before getting the dark
                            TextView infoTV = (TextView) wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
                            infoTV.setText(R.string.remove_cuvette_as_requested);

                            waitingForCuvetteChange = true;
                            wrongCuvetteAlert.show();
                        } else {
                            SmartLog.d(TAG, "TESTING LED MANAGEMENT: Turning LEDs off to get the dark...");
                            progressDialogDark.show();
                            new SendTurnLedsOffMessageTask(getContext()).execute();
                        }
                    }
                } else {
                    // Outside that lot the cuvette check applies whatever the analysis type.
                    if (ConstantsAndUtils.IS_SMART_V3 && ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                        TextView infoTV = (TextView) wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
                        infoTV.setText(R.string.remove_cuvette_as_requested);

                        waitingForCuvetteChange = true;
                        wrongCuvetteAlert.show();

                    } else {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Turning LEDs off to get the dark...");
                        progressDialogDark.show();
                        new SendTurnLedsOffMessageTask(getContext()).execute();
                    }
                }

            } else { //no new dark is needed
                // With no dark required, the block counts as ready at once. It advances right away,
                // since this path has no form or buttons.
                refObtained = true;
                // The guard keeps a later board answer from advancing a second time.
                if (!alreadyGoneToNextStep) {
                    alreadyGoneToNextStep = true;
                    goToNextStep(true);
                }
            }

        } else {

            // On the form path the fields stay visible until the OK tap. Acquisition then starts
            // from startClassicColorAnalysis, or from the classic or kinetic chooser.
            TextView sampleNumberTextView = (TextView) view.findViewById(R.id.setSampleNumberTV3);

            goToNextAnalysisStepButton = (Button) view.findViewById(R.id.skipTimerButton);

            // For color or cielab, the skip button is hidden and the label reads please wait.
            // startClassicColorAnalysis shows the button again, and the receiver advances on the
            // REF.
            if (analysisTypesToBePerformed.indexOf("color") != -1 || analysisTypesToBePerformed.indexOf("cielab") != -1) {
                noReagentsToBeWarmedUp = true;
                sampleNumberTextView.setText(getString(R.string.please_wait));
                goToNextAnalysisStepButton.setVisibility(View.GONE);
            }

            // The kit notes are HTML strings, and only these two kit types show infoTV.
            if (ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM.equals(executorActivity.getKitType())) {
                infoTV.setVisibility(View.VISIBLE);
                infoTV.setText(Html.fromHtml(getString(R.string.d_glucose_d_fructose_info)));
            } else if (ConstantsAndUtils.TOTAL_ACIDITY_PARAM.equals(executorActivity.getKitType())) {
                infoTV.setVisibility(View.VISIBLE);
                infoTV.setText(Html.fromHtml(getString(R.string.total_acidity_info)));
            }

            timeIntervalEditText = (EditText) view.findViewById(R.id.timeIntervalEditText);
            maxKineticColorReadingsNumber = (TextView) view.findViewById(R.id.maxKineticColorReadingsNumber);
            readingsNumberEditText = (EditText) view.findViewById(R.id.readingsNumberEditText);
            sampleNameEditText = (AutoCompleteTextView) view.findViewById(R.id.sampleNameEditText);
            sampleNameEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

            maxKineticColorReadingsNumber.setText(getString(R.string.readings_number_hint, ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION));

            // The suggestions are a snapshot array taken now, so names added to the list later do
            // not appear until the view is built again.
            String[] sampleNames = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[0]);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.autocomplete_sample_names, sampleNames);
            sampleNameEditText.setAdapter(arrayAdapter);

            // -1 marks a value that was never saved, and the field then keeps its layout text.
            // Saved values come from an earlier confirmed kinetic choice.
            int timeIntervalInSecs = sharedPref.getInt(getString(R.string.time_interval_shared_pref), -1);
            int readingsNumber = sharedPref.getInt(getString(R.string.readings_number_shared_pref), -1);

            if (timeIntervalInSecs != -1) {
                timeIntervalEditText.setText("" + timeIntervalInSecs);
            }
            if (readingsNumber != -1) {
                readingsNumberEditText.setText("" + readingsNumber);
            }

            // These buttons sit in intermediateContent and get their listeners only after the OK
            // tap, when kinetics are enabled and color is involved.
            classicAnalysisButton = (Button) view.findViewById(R.id.classicAnalysisButton);
            kineticsAnalysisButton = (Button) view.findViewById(R.id.kineticsAnalysisButton);


            // The OK listener is installed only if the hint already said visible when the view was
            // created (see isVisible).
            if (isVisible) {
                okButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The color filter tints the button while pressed and is cleared on
                        // release or cancel. invalidate makes the view redraw with the new tint.
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                            /* Set your background color to the 'touched' color. */
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }


                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP: {
                            /* Set your background color to the 'not-touched' (normal) color. */
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                v.invalidate();
                                break;
                            }
                        }

                        /*
                         * The gesture detected only if there is at least one single Tap
                         * */
                        if (gestureDetector.onTouchEvent(event)) {
                            // Disabling the button stops Android from delivering further touches
                            // to this listener. A second tap therefore cannot copy the form and
                            // start acquisition again.
                            okButton.setEnabled(false);
                            InputMethodManager inputMethodManager = (InputMethodManager) executorActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (executorActivity.getCurrentFocus() != null) {
                                inputMethodManager.hideSoftInputFromWindow(executorActivity.getCurrentFocus().getApplicationWindowToken(), 0);
                            }

                            // Same copy as on the skip path, but now with what the user typed.
                            // Only the location text is trimmed.
                            String locationDescriptionText = locationDescriptionEditText.getText().toString().trim();
                            ((ExecutorActivity) getActivity()).setLocationDescription(locationDescriptionText);

                            String analysisNameProvidedByTheUser = analysisNameProvidedByTheUserEditText.getText().toString();
                            ((ExecutorActivity) getActivity()).setAnalysisNameProvidedByTheUser(analysisNameProvidedByTheUser);

                            String vineyard = vineyardEditText.getText().toString();
                            String department = departmentEditText.getText().toString();
                            String farm = farmEditText.getText().toString();
                            String warehouse = warehouseEditText.getText().toString();
                            String containerName = containerNameEditText.getText().toString();
                            String containerKind = containerKindEditText.getText().toString();
                            String containerVolume = containerVolumeEditText.getText().toString();
                            String containerMaterial = containerMaterialEditText.getText().toString();
                            String containerFillingDate = containerFillingDateEditText.getText().toString();
                            String contentState = contentStateEditText.getText().toString();
                            String contentColor = contentColorEditText.getText().toString();
                            String contentKind = contentKindEditText.getText().toString();
                            String contentVariety = contentVarietyEditText.getText().toString();
                            String contentQuantity = contentQuantityEditText.getText().toString();
                            String contentYear = contentYearEditText.getText().toString();

                            ((ExecutorActivity) getActivity()).setColVineyard(vineyard);
                            ((ExecutorActivity) getActivity()).setColDepartment(department);
                            ((ExecutorActivity) getActivity()).setColFarm(farm);
                            ((ExecutorActivity) getActivity()).setColWarehouse(warehouse);
                            ((ExecutorActivity) getActivity()).setColContainerName(containerName);
                            ((ExecutorActivity) getActivity()).setColContainerKind(containerKind);
                            ((ExecutorActivity) getActivity()).setColContainerVolume(containerVolume);
                            ((ExecutorActivity) getActivity()).setColContainerMaterial(containerMaterial);
                            ((ExecutorActivity) getActivity()).setColContainerFillingDate(containerFillingDate);
                            ((ExecutorActivity) getActivity()).setColContentState(contentState);
                            ((ExecutorActivity) getActivity()).setColContentColor(contentColor);
                            ((ExecutorActivity) getActivity()).setColContentKind(contentKind);
                            ((ExecutorActivity) getActivity()).setColContentVariety(contentVariety);
                            ((ExecutorActivity) getActivity()).setColContentQuantity(contentQuantity);
                            ((ExecutorActivity) getActivity()).setColContentYear(contentYear);

                            // Hiding the form and the OK button leaves either the chooser or the
                            // measurement content on screen.
                            initContent.setVisibility(View.GONE);
                            okButton.setVisibility(View.GONE);


                            // With color kinetics enabled and a color type present, the user first
                            // picks classic or kinetic reading. Otherwise acquisition starts
                            // straight away in the else branch.
                            if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && (analysisTypesToBePerformed.indexOf("color") != -1 || analysisTypesToBePerformed.indexOf("cielab") != -1)) {
                                intermediateContent.setVisibility(View.VISIBLE);

                                // the user chooses between a classic and a kinetic color analysis
                                classicAnalysisButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        int action = event.getAction();
                                        switch (action) {
                                            case MotionEvent.ACTION_DOWN: {
                            /* Set your background color to the 'touched' color. */
                                                Button b = (Button) v;
                                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                v.invalidate();
                                                break;
                                            }


                                            case MotionEvent.ACTION_CANCEL:
                                            case MotionEvent.ACTION_UP: {
                            /* Set your background color to the 'not-touched' (normal) color. */
                                                Button b = (Button) v;
                                                b.getBackground().clearColorFilter();
                                                v.invalidate();
                                                break;
                                            }
                                        }
                                        /*
                                         * The gesture detected only if there is at least one single Tap
                                         * */
                                        if (gestureDetector.onTouchEvent(event)) {
                                            // Confirming sets the global kinetic flag to false
                                            // before the shared start. Cancel only dismisses the
                                            // dialog, so the chooser stays on screen for another
                                            // pick.
                                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                                    .setMessage(getActivity().getResources().getString(R.string.confirm_classic_analysis))
                                                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE = false;
                                                            contentSV.setVisibility(View.VISIBLE);
                                                            intermediateContent.setVisibility(View.GONE);
                                                            startClassicColorAnalysis();
                                                        }
                                                    })
                                                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            //do nothing, your chosen option was "Cancel"
                                                            dialog.dismiss();

                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create();
                                            alertDialog.show();
                                        }
                                        // Returning true consumes every event, so the button's own
                                        // click handling never runs and a tap is recognised only
                                        // through the detector.
                                        return true;
                                    }
                                });


                                kineticsAnalysisButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        int action = event.getAction();
                                        switch (action) {
                                            case MotionEvent.ACTION_DOWN: {
                            /* Set your background color to the 'touched' color. */
                                                Button b = (Button) v;
                                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                v.invalidate();
                                                break;
                                            }

                                            case MotionEvent.ACTION_CANCEL:
                                            case MotionEvent.ACTION_UP: {
                            /* Set your background color to the 'not-touched' (normal) color. */
                                                Button b = (Button) v;
                                                b.getBackground().clearColorFilter();
                                                v.invalidate();
                                                break;
                                            }

                                        }
                                        /*
                                         * The gesture detected only if there is at least one single Tap
                                         * */
                                        if (gestureDetector.onTouchEvent(event)) {
                                            try {
                                                ((ExecutorActivity) getActivity()).hideSoftKeyboard(kineticsAnalysisButton);
                                                // Both fields must parse as ints. An empty or
                                                // non-numeric entry jumps to the
                                                // NumberFormatException catch, which shows a toast.
                                                // The sample name is stored globally before any
                                                // check runs.
                                                final int readingsNumber = Integer.parseInt(readingsNumberEditText.getText().toString());
                                                final int timeInterval = Integer.parseInt(timeIntervalEditText.getText().toString());
                                                ConstantsAndUtils.providedKineticSampleName = sampleNameEditText.getText().toString();

                                                // The checks run in order: at least one reading, no
                                                // more than MAX_SAMPLE_NUMBER_PER_COLOR_SESSION
                                                // readings, and an interval not below the minimum
                                                // acquisition interval. If the maximum were 10, an
                                                // entry of 0 would fail the first check and 11 the
                                                // second.
                                                if (readingsNumber < 1) {
                                                    Toast.makeText(getActivity(), getString(R.string.readings_must_be_more_than_zero), Toast.LENGTH_SHORT).show();
                                                } else if (readingsNumber > ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION) {
                                                    Toast.makeText(getActivity(), getString(R.string.exceeded_max_kinetic_color_samples_number, ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION), Toast.LENGTH_SHORT).show();
                                                } else if (timeInterval < ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds) {
                                                    Toast.makeText(getActivity(), getString(R.string.min_reading_interval, ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                                            .setMessage(getActivity().getResources().getString(R.string.confirm_kinetic_analysis))
                                                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE = true;
                                                                    contentSV.setVisibility(View.VISIBLE);
                                                                    intermediateContent.setVisibility(View.GONE);
                                                                    // The chosen values are saved with commit, which
                                                                    // writes them synchronously. The next time the form
                                                                    // is built it pre-fills them.
                                                                    SharedPreferences.Editor editor = sharedPref.edit();
                                                                    editor.putInt(getString(R.string.readings_number_shared_pref), readingsNumber);
                                                                    editor.putInt(getString(R.string.time_interval_shared_pref), timeInterval);
                                                                    editor.commit();
                                                                    startClassicColorAnalysis();
                                                                }
                                                            })
                                                            .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                    //do nothing, your chosen option was "Cancel"
                                                                    dialog.dismiss();

                                                                }
                                                            })
                                                            .setCancelable(false)
                                                            .create();
                                                    alertDialog.show();
                                                }

                                            } catch (NumberFormatException e) {
                                                Toast.makeText(getActivity(), getString(R.string.not_a_number_error), Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                        return true;
                                    }
                                });


                            } else {
                                //follow the usual procedure by getting the REF now...
                                contentSV.setVisibility(View.VISIBLE);
                                startClassicColorAnalysis();
                            }
                        }
                        return true;

                    }
                });
            }
        }

        return view;
    }

    /**
     * Starts acquisition once the form has been confirmed. Without color or cielab it follows the
     * same dark rules as the skip path. With them it asks for an empty holder and then shoots the
     * REF. It also arms the skip button and, in debug mode, rewrites the lambdas files. It needs
     * goToNextAnalysisStepButton, which only the form path assigns.
     */
    private void startClassicColorAnalysis() {
        // Shown again here even if onCreateView hid it for color. Its listener below advances only
        // after refObtained.
        goToNextAnalysisStepButton.setVisibility(View.VISIBLE);
        int foundAt = analysisTypesToBePerformed.indexOf("color");
        int foundAt2 = analysisTypesToBePerformed.indexOf("cielab");

        // True when neither color nor cielab is listed.
        if (!(foundAt != -1 || foundAt2 != -1)) {
            boolean enableBlankMeasurementCuvetteNotInsertedLot = sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA);
            if (enableBlankMeasurementCuvetteNotInsertedLot) { //we have to proceed to the get dark preliminary task execution
                String localSn = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");

                int foundAt3 = analysisTypesToBePerformed.indexOf("color"), foundAt4 = analysisTypesToBePerformed.indexOf("cielab");
                boolean colorAnalysisInvolved = foundAt3 == -1 && foundAt4 == -1 ? false : true;

                if (localSn.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS)) {
                    // workaround for a device lot whose cuvette presence detection is ignored in color analysis

                    if (colorAnalysisInvolved) {
                        // we get dark after turning leds off...
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Turning LEDs off to get the dark...");
                        progressDialogDark.show();
                        new SendTurnLedsOffMessageTask(getContext()).execute();
                    } else { //NO COLOR: considering the case of cuvette presence detected

                        if (ConstantsAndUtils.IS_SMART_V3 && ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                            // ask the user to remove the cuvette before getting the dark
                            TextView infoTV = (TextView) wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
                            infoTV.setText(R.string.remove_cuvette_as_requested);

                            waitingForCuvetteChange = true;
                            wrongCuvetteAlert.show();
                        } else {
                            SmartLog.d(TAG, "TESTING LED MANAGEMENT: Turning LEDs off to get the dark...");
                            progressDialogDark.show();
                            new SendTurnLedsOffMessageTask(getContext()).execute();
                        }
                    }
                } else {
                    if (ConstantsAndUtils.IS_SMART_V3 && ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                        TextView infoTV = (TextView) wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
                        infoTV.setText(R.string.remove_cuvette_as_requested);

                        waitingForCuvetteChange = true;
                        wrongCuvetteAlert.show();

                    } else {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Turning LEDs off to get the dark...");
                        progressDialogDark.show();
                        new SendTurnLedsOffMessageTask(getContext()).execute();
                    }
                }
            } else {
                // No dark is needed, so the block counts as ready. It advances on its own only if
                // noReagentsToBeWarmedUp was set; otherwise the user taps the skip button, whose
                // handler now passes the refObtained check.
                refObtained = true;
                if (noReagentsToBeWarmedUp && !alreadyGoneToNextStep) {
                    alreadyGoneToNextStep = true;
                    goToNextStep(true);
                }
            }
        } else {
            // color analysis: the cuvette holder must be empty before getting the REF
            AlertDialog.Builder emptyCuvetteHolderAlertBuilder = new AlertDialog.Builder(getActivity());
            emptyCuvetteHolderAlertBuilder.setMessage(R.string.check_cuvette_holder_is_empty)
                    .setTitle(R.string.alert)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // emptyCuvetteHolderAlert is assigned at creation below, before this click can happen,
                            // so it is never null here.
                            emptyCuvetteHolderAlert.dismiss();

                            String localSn = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");

                            int foundAt3 = analysisTypesToBePerformed.indexOf("color"), foundAt4 = analysisTypesToBePerformed.indexOf("cielab");
                            boolean colorAnalysisInvolved = foundAt3 == -1 && foundAt4 == -1 ? false : true;

                            // Same lot rule as the dark path: for serials in the lot, a color
                            // analysis shoots the REF without checking the cuvette. Elsewhere, a
                            // cuvette reported on a V3 board defers the shoot to the receiver's
                            // cuvette-removed branch.
                            if (localSn.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS)) {
                                if (colorAnalysisInvolved) {
                                    // directly get the reference value
                                    progressDialogRef.show();
                                    new SendShootMessageTask(getContext()).execute();
                                } else if (ConstantsAndUtils.IS_SMART_V3 && ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                                    waitingToStartColorAnalysisForCuvetteChange = true;
                                    wrongCuvetteAlert.show();
                                } else {
                                    progressDialogRef.show();
                                    new SendShootMessageTask(getContext()).execute();
                                }
                            } else if (ConstantsAndUtils.IS_SMART_V3 && ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                                // wait for the cuvette to be removed
                                waitingToStartColorAnalysisForCuvetteChange = true;
                                wrongCuvetteAlert.show();
                            } else {
                                progressDialogRef.show();
                                new SendShootMessageTask(getContext()).execute();
                            }
                        }
                    });
            emptyCuvetteHolderAlert = emptyCuvetteHolderAlertBuilder.create();
            emptyCuvetteHolderAlert.show();
        }

        // The listener is set on every call, replacing any earlier one. A tap is ignored until
        // refObtained is true, and again once the block has advanced.
        goToNextAnalysisStepButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                            /* Set your background color to the 'touched' color. */
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }


                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                            /* Set your background color to the 'not-touched' (normal) color. */
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    if (refObtained && !alreadyGoneToNextStep) {
                        alreadyGoneToNextStep = true;
                        goToNextStep(true);
                    }
                }
                return true;

            }
        });

        // Rewrites two files under the log directory, one value per line. Float.compare needs an
        // exact 280.0 match, so an analysis lambda of 280.5 writes the full lambda lists.
        if (ConstantsAndUtils.DEBUG_MODE) {
            //we create the lambdas file (and the interpolated one)
            //when the analysis lambda is 280 the files contain only that lambda
            ArrayList<Float> lambdas = new ArrayList<Float>();
            if (Float.compare(280.0F, executorActivity.getAnalysisLambda()) == 0) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT: inserting only 280 in lambdas.txt file");
                lambdas.add(280.0F);
            } else {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT: inserting 256 lambdas in lambdas.txt file");
                lambdas = ConstantsAndUtils.getLambdas(getActivity());
            }
            File dir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
            //the same goes for the interpolated lambdas
            ArrayList<Float> interpolatedLambdas = new ArrayList<Float>();
            if (Float.compare(280.0F, executorActivity.getAnalysisLambda()) == 0) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT: inserting only 280 in interpolatedLambdas.txt file");
                interpolatedLambdas.add(280.0F);
            } else {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT: inserting 256 lambdas in interpolatedLambdas.txt file");
                interpolatedLambdas = ConstantsAndUtils.getInterpolationLambdas();
            }

            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, ConstantsAndUtils.lambdasFileName + ".txt");
            File file2 = new File(dir, ConstantsAndUtils.interpolatedLambdasFileName + ".txt");

            try {
                // Existing files are deleted and recreated empty. Any IOException stops the
                // writing and is only printed, which can leave partly written files.
                if (file.exists()) {
                    file.delete();
                }
                if (file2.exists()) {
                    file2.delete();
                }

                file = new File(dir, ConstantsAndUtils.lambdasFileName + ".txt");
                file.createNewFile();
                file2 = new File(dir, ConstantsAndUtils.interpolatedLambdasFileName + ".txt");
                file2.createNewFile();


                FileOutputStream fOut = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                FileOutputStream fOut2 = new FileOutputStream(file2);
                OutputStreamWriter myOutWriter2 = new OutputStreamWriter(fOut2);


                for (int ii = 0; ii < lambdas.size(); ii++) {
                    myOutWriter.append(lambdas.get(ii) + "\n");
                }

                for (int ii = 0; ii < interpolatedLambdas.size(); ii++) {
                    myOutWriter2.append(interpolatedLambdas.get(ii) + "\n");
                }

                // Closing each writer flushes its buffered text into the file before the stream is
                // closed.
                myOutWriter.close();
                fOut.close();

                myOutWriter2.close();
                fOut2.close();

                SmartLog.d(TAG, "--- Created " + file.getAbsolutePath() + " and " + file2.getAbsolutePath() + " files");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Casts the host to ExecutorActivity, so the fragment must sit in that activity; any other
     * host throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        executorActivity = (ExecutorActivity) getActivity();


    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public void setBlockId(String blockId) {
        id = blockId;
    }


    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    /**
     * Registers the receiver when the block becomes visible and unregisters it when hidden. The
     * stored hint also decides, in onCreateView, whether the OK listener is installed. getActivity
     * must be non-null here, because LocalBroadcastManager.getInstance needs a context.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        SmartLog.d(TAG, "setUserVisibleHint: called.");
        isVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible) {
            SmartLog.d(TAG, "setUserVisibleHint: Registering broadcast receiver.");

            if (!broadcastReceiverIsregistered) {
                SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }
        } else {
            if (broadcastReceiverIsregistered) {
                SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }

    /**
     * Registers only if not already registered, and only in that case broadcasts
     * NOTIFY_LAST_ANSWER_TO_COMMAND with classId as the requestor, to ask for the last answer
     * addressed to this block.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!broadcastReceiverIsregistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN setUserVisibleHint()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;

            // ask for the last answer to a command addressed to this block
            SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            Intent localIntent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            localIntent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(localIntent);
        }
    }

    /**
     * Only the storage request code is handled. A denial, or the empty result of a cancelled
     * request, shows a dialog whose OK button finishes the host activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted: nothing to do

                } else {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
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
     * Unregisters before super.onStop. onResume registers the receiver again when the fragment
     * returns.
     */
    @Override
    public void onStop() {

        if (broadcastReceiverIsregistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);

            broadcastReceiverIsregistered = false;
        }
        super.onStop();
    }

    /**
     * Nothing is restored: the block only logs whether the saved JSON has an object under classId.
     * Gson's getAsJsonObject returns null when that key is absent.
     */
    @Override
    public void recoverPartialAnalysis(String jsonString) {
        super.recoverPartialAnalysis(jsonString);
        SmartLog.d(TAG, "------------ Recovering status...");

        JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
        JsonObject jsonObject2 = jsonObject.getAsJsonObject(classId);
        if (jsonObject2 != null) {
            SmartLog.d(TAG, "------------------ Nothing to do.");
        } else {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
        }

    }

    /**
     * Wraps the REF held in readValues in an ExperimentAnalysisData tagged "INITIALIZATION_BLOCK".
     * It returns null when no REF was kept, for example after a dark-only run, and also after any
     * exception, because the outer catch only prints it. Demo mode returns a fixed spectrum
     * instead.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {
        SmartLog.d(TAG, "Analysis of current step ended");
        try {

            if (!ConstantsAndUtils.DEMO_MODE) {
                if (!"".equals(readValues)) { // we have received the data to be stored

                    // For example, "12,5" splits into two parts and becomes "12.5".
                    if (readValues.split(",").length == 2) {//a single value may arrive with a comma as decimal separator
                        readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                    }

                    // Current and previous temperatures and battery are all taken from the same
                    // current globals, and the session start time is passed as both timestamps.
                    String temperature1 = ConstantsAndUtils.currentTemperatureSensor1;
                    String previousTemperature1 = ConstantsAndUtils.currentTemperatureSensor1;
                    String temperature2 = ConstantsAndUtils.currentTemperatureSensor2;
                    String previousTemperature2 = ConstantsAndUtils.currentTemperatureSensor2;
                    // -1 is passed for both base-unit assignment timestamps.
                    long baseUnitAssignationTimestamp = -1;
                    long analysisSessionStartTimestamp = System.currentTimeMillis();
                    String battery = ConstantsAndUtils.currentBattery;
                    String previousBattery = ConstantsAndUtils.currentBattery;

                    MainDbDataSource dataSource = new MainDbDataSource(executorActivity);

                    String sn = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                    // getSignedInUser must return a user. A null user throws here, and the outer
                    // catch makes the method return null.
                    final String userUuid = dataSource.getSignedInUser().getUuid();
                    // the session id is made of the product sn, the user uuid and the current time
                    ConstantsAndUtils.currentSessionId = sn + "_" + userUuid + "_" + analysisSessionStartTimestamp;

                    // For example, serial "SN1", uuid "u1" and time 1000 give the session id
                    // "SN1_u1_1000".
                    SmartLog.d(TAG, "SESSION_ID: it's a COLOR analysis. Setting session id when REF has been read to " + ConstantsAndUtils.currentSessionId);

                    ExperimentAnalysisData data = new ExperimentAnalysisData(spectrumType, readValues, null, id, "INITIALIZATION_BLOCK", "", "",
                            -1, "", "", analysisSessionStartTimestamp, analysisSessionStartTimestamp,
                            temperature1, previousTemperature1, temperature2, previousTemperature2, baseUnitAssignationTimestamp,
                            baseUnitAssignationTimestamp, battery, previousBattery);

                    SmartLog.d(TAG, "Creating ExperimentAnalysisData for initialization block having id " + id);
                    String visibleCompositeParameters = "";

                    // In debug mode the acquisition settings are written as a header. The raw
                    // values then go to one file and the interpolated intensities to another.
                    // Unset settings default to exposure 250, filter 1, average 25, gain on and 0
                    // for each LED.
                    if (ConstantsAndUtils.DEBUG_MODE) {
                        // in debug mode the read spectrum and its interpolation are written to text files
                        float exposure = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
                        int filterVal = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                        int averageVal = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                        boolean gainOn = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                        String led1 = sharedPref.getInt("led1", 0) + "";
                        String led2 = sharedPref.getInt("led2", 0) + "";
                        String led3 = sharedPref.getInt("led3", 0) + "";
                        String led4 = sharedPref.getInt("led4", 0) + "";
                        String led5 = sharedPref.getInt("led5", 0) + "";
                        String led6 = sharedPref.getInt("led6", 0) + "";
                        String led7 = sharedPref.getInt("led7", 0) + "";
                        String led8 = sharedPref.getInt("led8", 0) + "";
                        String led9 = sharedPref.getInt("led9", 0) + "";
                        String led10 = sharedPref.getInt("led10", 0) + "";
                        String led11 = sharedPref.getInt("led11", 0) + "";
                        String led12 = sharedPref.getInt("led12", 0) + "";

                        visibleCompositeParameters = "experiment name: " + executorActivity.getExperimentName() + "" + "\n" + "exposition: "
                                + exposure + "" + "\n" + "filter: " + filterVal + "" + "\n" + "average: " + averageVal + "" + "\n" + "gain: " + gainOn +
                                "" + "\n" + "led1: " + led1 + "" + "\n" + "led2: " + led2 + "" + "\n" + "led3: " + led3 + "" + "\n" + "led4: " +
                                led4 + "" + "\n" + "led5: " + led5 + "" + "\n" + "led6: " + led6 + "" + "\n" + "led7: " + led7 + "" + "\n" + "led8: " +
                                led8 + "" + "\n" + "led9: " + led9 + "" + "\n" + "led10: " + led10 + "" + "\n" + "led11: " + led11 + "" + "\n" + "led12: " + led12 + "" + "\n";

                        File dir2 = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                        if (!dir2.exists()) {
                            dir2.mkdirs();
                        }

                        File dir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        String fileName = "";
                        // Only a REF spectrum gets a file name. Any other type shows an error
                        // dialog whose OK button ends the analysis.
                        if (spectrumType.equalsIgnoreCase(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                            fileName = ConstantsAndUtils.refFileName;
                            visibleCompositeParameters += "Name: " + "ref" + "\n";
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.initialization_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            executorActivity.forceEndAnalysisWhenErrorOccurs();
                                        }
                                    });
                            builder.create().show();
                        }

                        String valuesString = data.getReadValues();
                        // Every part must parse as a float. A non-numeric part throws
                        // NumberFormatException, which the outer catch turns into a null result.
                        String[] splitted = valuesString.split(",");
                        ArrayList<Float> values = new ArrayList<Float>();
                        for (int ii = 0; ii < splitted.length; ii++) {
                            values.add(Float.parseFloat(splitted[ii]));
                        }

                        File file = new File(dir, fileName + ".txt");
                        File file2 = null;
                        // The interpolated file follows the raw one: dark pre-warmup and REF have
                        // fixed partner names, and any other name gets the "interpolated_" prefix,
                        // so "abc" pairs with "interpolated_abc.txt".
                        if (fileName.equals(ConstantsAndUtils.darkFileNamePreWarmup)) {
                            file2 = new File(dir, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                        } else if (fileName.equals(ConstantsAndUtils.refFileName)) {
                            file2 = new File(dir, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                        } else {
                            file2 = new File(dir, "interpolated_" + fileName + ".txt");
                        }


                        try {
                            if (file.exists()) {
                                file.delete();
                            }
                            if (file2.exists()) {
                                file2.delete();
                            }

                            file = new File(dir, fileName + ".txt");
                            file.createNewFile();

                            // The pair is chosen again after deleting, using the same rule as
                            // above.
                            if (fileName.equals(ConstantsAndUtils.darkFileNamePreWarmup)) {
                                file2 = new File(dir, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                            } else if (fileName.equals(ConstantsAndUtils.refFileName)) {
                                file2 = new File(dir, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                            } else {
                                file2 = new File(dir, "interpolated_" + fileName + ".txt");
                            }

                            file2.createNewFile();


                            FileOutputStream fOut = new FileOutputStream(file);
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                            FileOutputStream fOut2 = new FileOutputStream(file2);
                            OutputStreamWriter myOutWriter2 = new OutputStreamWriter(fOut2);

                            myOutWriter.append(visibleCompositeParameters);
                            myOutWriter2.append(visibleCompositeParameters);

                            for (int ii = 0; ii < values.size(); ii++) {
                                myOutWriter.append(values.get(ii) + "\n");
                            }
                            ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(executorActivity);
                            // getInterpolatedValues returns an array of lists. Index 1 holds the
                            // intensities written here, one per line.
                            ArrayList<Float>[] interpolatedValues = ConstantsAndUtils.getInterpolatedValues(lambdas, values);
                            ArrayList<Float> interpolatedIntensities = interpolatedValues[1];

                            for (int ii = 0; ii < interpolatedIntensities.size(); ii++) {
                                myOutWriter2.append(interpolatedIntensities.get(ii) + "\n");
                            }

                            myOutWriter.close();
                            fOut.close();

                            myOutWriter2.close();
                            fOut2.close();
                            SmartLog.d(TAG, "--- Created " + file.getAbsolutePath() + " and " + file2.getAbsolutePath() + " files");

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Returned even when the debug writing failed, because its IOException is
                    // caught inside.
                    return data;
                } else {
                    SmartLog.d(TAG, "No results received (it means that no sample has been read and, instead, the LEDs have been turned on)");
                    return null;
                }
            } else {
                // demo mode: a fixed spectrum is used


                readValues = "7454,7470,7529,7657,7950,8697,10622,15111,23412,34843,46299,53329,52860,46636,38440,32502,32115,36204,41685,45461,46209,44528,42285,41579,42846,44102,43169,39470,34041,28418,24779,24287,27465,34149,42729,50337,54951,55517,52422,47159,41219,35469,30668,27360,25926,26521,28977,33246,38864,44781,49832,53164,54651,55180,55444,56157,57456,58978,60307,61448,62164,62577,62432,61929,60972,59658,58055,56305,54636,53165,51991,51128,50650,50528,50718,51205,51835,52608,53327,53932,54383,54666,54798,54940,54855,54874,54904,55009,55191,55373,55841,56178,56554,57133,57752,58303,58352,57967,57126,56245,55592,55421,55406,55327,55149,54790,54283,53661,52999,52450,52000,51705,51501,51288,51029,50669,50215,49766,49311,49078,48972,49133,49483,49908,50421,50912,51283,51564,51708,51796,51919,52071,52300,52719,53189,53767,54315,54837,55213,55433,55415,55259,54905,54438,53987,53516,53212,53019,52945,52954,53000,52998,52918,52634,52208,51584,50731,49800,48697,47790,46979,46335,45962,45617,45240,44806,44305,43730,43186,42712,42376,42240,42307,42545,42975,43607,44330,45205,46226,47328,48557,49844,51088,52178,52980,53327,53163,52375,51084,49385,47424,45492,43705,42200,41142,40519,40402,40739,41455,42492,43777,45144,46521,47833,49079,50149,51046,51825,52438,52886,53129,53253,53277,53260,53149,53101,53059,53006,52842,52525,51967,51083,49861,48270,46354,44076,41443,38586,35538,32418,29279,26284,23511,21036,18896,17054,15517,14252,13204,12311,11576,10967,10446,9997,9603,9269,8990,8730,8510,8335,8176,8025,7925,7838,7764,7681";

                // The same fixed string is also stored in readValues. No session id is set on this
                // path.
                ExperimentAnalysisData data = new ExperimentAnalysisData(spectrumType, "7454,7470,7529,7657,7950,8697,10622,15111,23412,34843,46299,53329,52860,46636,38440,32502,32115,36204,41685,45461,46209,44528,42285,41579,42846,44102,43169,39470,34041,28418,24779,24287,27465,34149,42729,50337,54951,55517,52422,47159,41219,35469,30668,27360,25926,26521,28977,33246,38864,44781,49832,53164,54651,55180,55444,56157,57456,58978,60307,61448,62164,62577,62432,61929,60972,59658,58055,56305,54636,53165,51991,51128,50650,50528,50718,51205,51835,52608,53327,53932,54383,54666,54798,54940,54855,54874,54904,55009,55191,55373,55841,56178,56554,57133,57752,58303,58352,57967,57126,56245,55592,55421,55406,55327,55149,54790,54283,53661,52999,52450,52000,51705,51501,51288,51029,50669,50215,49766,49311,49078,48972,49133,49483,49908,50421,50912,51283,51564,51708,51796,51919,52071,52300,52719,53189,53767,54315,54837,55213,55433,55415,55259,54905,54438,53987,53516,53212,53019,52945,52954,53000,52998,52918,52634,52208,51584,50731,49800,48697,47790,46979,46335,45962,45617,45240,44806,44305,43730,43186,42712,42376,42240,42307,42545,42975,43607,44330,45205,46226,47328,48557,49844,51088,52178,52980,53327,53163,52375,51084,49385,47424,45492,43705,42200,41142,40519,40402,40739,41455,42492,43777,45144,46521,47833,49079,50149,51046,51825,52438,52886,53129,53253,53277,53260,53149,53101,53059,53006,52842,52525,51967,51083,49861,48270,46354,44076,41443,38586,35538,32418,29279,26284,23511,21036,18896,17054,15517,14252,13204,12311,11576,10967,10446,9997,9603,9269,8990,8730,8510,8335,8176,8025,7925,7838,7764,7681",
                        null, id, "INITIALIZATION_BLOCK", "", "",
                        -1, "", "", -1,
                        System.currentTimeMillis(), "",
                        ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2,
                        -1, -1, "",
                        ConstantsAndUtils.currentBattery);

                SmartLog.d(TAG, "Creating ExperimentAnalysisData for initialization block having id " + id);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above.
        return null;
    }


    /**
     * Sends one "spectrum" command off the main thread. The answer comes back through
     * mMessageSentToBroker, not through the empty onPostExecute.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public SendShootMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            sendShootMessage(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }


    /**
     * Sends the LEDs-on commands off the main thread after the receiver has stored a dark.
     */
    private class SendTurnLedsOnMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public SendTurnLedsOnMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            sendLedsOnMessage(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Sends the LEDs-off commands. The receiver's led_management_off branch then requests the dark
     * spectrum.
     */
    private class SendTurnLedsOffMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public SendTurnLedsOffMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            sendLedsOffMessage(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Sends one led_management_off command per LED index, from 0 to LEDS_NUMBER - 1, each with a
     * fresh parameter map. If LEDS_NUMBER were 3, the ids would be "0", "1" and "2". classId as
     * the requestor routes the answers back here.
     */
    private void sendLedsOffMessage(Context context) {
        for (int ii = 0; ii < ConstantsAndUtils.LEDS_NUMBER; ii++) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("parameter_id", ii + "");
            NetworkCommunicationUtils.sendCommand(context, "led_management_off", params, null, classId);
        }
    }

    /**
     * Mirrors sendLedsOffMessage, with the led_management_on command for the same indices.
     */
    private void sendLedsOnMessage(Context context) {
        for (int ii = 0; ii < ConstantsAndUtils.LEDS_NUMBER; ii++) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("parameter_id", ii + "");
            NetworkCommunicationUtils.sendCommand(context, "led_management_on", params, null, classId);
        }
    }

    /**
     * The "spectrum" command carries no parameters. The receiver decides from the kit type whether
     * the reply is a dark or a REF.
     */
    private void sendShootMessage(Context context) {
        NetworkCommunicationUtils.sendCommand(context, "spectrum", null, null, classId);
    }

    /**
     * Handles every "MESSAGE_DELIVERED" broadcast, choosing a branch by message type. Most
     * branches also require the requestor extra to equal classId, and a missing type or requestor
     * extra throws on the equalsIgnoreCase call.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + messageTypeDelivered);
            if (messageTypeDelivered.equalsIgnoreCase("spectrum")) {
                if (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                    //we reset the last answer to a command in order to have always only one answer in there

                    Intent localIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

                    readValues = intent.getStringExtra("READ_VALUES");
                    // An empty kit type marks this answer as the REF. Any other kit type means the
                    // spectrum is the dark taken with the LEDs off.
                    if ("".equals(executorActivity.getKitType())) {
                        SmartLog.d(TAG, "SPECTRUM command delivered correctly (unregistering broadcast receiver). Received REF read values: " + readValues);

                        if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                            // the interpolated REF is stored as a diagnostics report to be uploaded later
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected void onPreExecute() {

                                }

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try {
                                        MainDbDataSource dataSource = new MainDbDataSource(executorActivity);

                                        int selectedExperimentCategoryId = executorActivity.getExperimentResultsMetaData().getSelectedExperimentCategoryId();
                                        String category;
                                        // Category ids map to fixed labels: 0 CALIBRATION, 1
                                        // GENERAL, 2 WINE, 3 OIL, 4 BEER and 5 STRESSED COWS. Any
                                        // other id falls back to WINE.
                                        if (selectedExperimentCategoryId == 1) {
                                            category = "GENERAL";
                                        } else if (selectedExperimentCategoryId == 0) {
                                            category = "CALIBRATION";
                                        } else if (selectedExperimentCategoryId == 2) {
                                            category = "WINE";
                                        } else if (selectedExperimentCategoryId == 3) {
                                            category = "OIL";
                                        } else if (selectedExperimentCategoryId == 4) {
                                            category = "BEER";
                                        } else if (selectedExperimentCategoryId == 5) {
                                            category = "STRESSED COWS";
                                        } else {
                                            category = "WINE"; //default experiment
                                        }

                                        ArrayList<Float> ys = new ArrayList<Float>();
                                        // Parses the readValues field. The local variable declared
                                        // below shadows it, so the field keeps the raw REF for
                                        // getOutputAnalysisData.
                                        String[] splittedReadValues = readValues.split(",");
                                        for (int ii = 0; ii < splittedReadValues.length; ii++) {
                                            ys.add(Float.parseFloat(splittedReadValues[ii]));
                                        }

                                        ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(executorActivity);
                                        ArrayList<Float>[] interpolatedValues = ConstantsAndUtils.getInterpolatedValues(lambdas, ys);
                                        String readValues = "";
                                        for (Float value : interpolatedValues[1]) {
                                            readValues += value + ",";
                                        }
                                        // Drops the trailing comma: the values 1.0 and 2.0 build
                                        // "1.0,2.0," and end as "1.0,2.0". An empty list makes
                                        // substring throw, and the catch prints the exception.
                                        readValues = readValues.substring(0, readValues.length() - 1);
                                        String json = ConstantsAndUtils.createDiagnosticsRefJson(getActivity(), readValues, category,
                                                executorActivity.getCalibrationFunctionGrade(),
                                                executorActivity.getCalibrationFunctionParameters(),
                                                executorActivity.getAnalysisUpperThreshold(),
                                                executorActivity.getAnalysisLowerThreshold(),
                                                "COLOR",
                                                "",
                                                "",
                                                "",
                                                "",
                                                -1f);

                                        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(json, ConstantsAndUtils.REF);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                }
                            }.execute();
                        }


                        // the REF has just been read
                        try {
                            // Any exception while dismissing is logged, and the flow continues.
                            if (progressDialogRef.isShowing()) {
                                progressDialogRef.dismiss();
                            }
                            if (progressDialogDark.isShowing()) {
                                progressDialogDark.dismiss();
                            }
                        } catch (Exception ex) {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Unregistering broadcast receiver.");
                        // Unregistering after the REF stops further answers from reaching this
                        // block. onResume registers the receiver again.
                        if (broadcastReceiverIsregistered) {
                            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onReceive()");
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
                            broadcastReceiverIsregistered = false;
                        }

                        // With color involved the block advances at once. Otherwise the skip
                        // button does it, once refObtained has been set below.
                        if (noReagentsToBeWarmedUp && !alreadyGoneToNextStep) {
                            alreadyGoneToNextStep = true;
                            goToNextStep(true);
                        }
                    } else {//THE RECEIVED SPECTRUM IS THE DARK VALUE
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Received the dark");
                        if (readValues.split(",").length == 2) {//a single value may arrive with a comma as decimal separator
                            readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                        }
                        // The dark goes to the activity, and readValues is cleared so
                        // getOutputAnalysisData returns null for a dark-only run. The LEDs are
                        // then switched back on, and that answer moves the block on.
                        executorActivity.updateDark(readValues);
                        readValues = "";
                        //DARK OBTAINED, now turn the leds on
                        new SendTurnLedsOnMessageTask(getContext()).execute();
                    }

                    // Set for both REF and dark answers, which unlocks the skip button.
                    refObtained = true;

                }

            } else if (messageTypeDelivered.equalsIgnoreCase("led_management_on")) {
                if (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                    //hiding the progress dialogs upon LEDs activation
                    try {
                        if (progressDialogRef.isShowing()) {
                            progressDialogRef.dismiss();
                        }
                        if (progressDialogDark.isShowing()) {
                            progressDialogDark.dismiss();
                        }
                    } catch (Exception ex) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }


                    SmartLog.d(TAG, "TESTING LED MANAGEMENT: Unregistering broadcast receiver.");
                    if (broadcastReceiverIsregistered) {
                        SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onReceive()");
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
                        broadcastReceiverIsregistered = false;
                    }

                    // Repeats the skip-path test using the global flag from onCreateView, and the
                    // QR content again needs a second field. On the skip path the block advances
                    // here, since no button exists to press.
                    String qrCodeSecondField = ((ExecutorActivity) getActivity()).getQrCodeContent().split("\\|")[1];


                    if ((ConstantsAndUtils.ETHANOL_PARAM.equals(qrCodeSecondField) || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(qrCodeSecondField))
                            && ConstantsAndUtils.IS_LESAFFRE_QR) {
                        alreadyGoneToNextStep = true;
                        goToNextStep(true);
                    } else {
                        if (noReagentsToBeWarmedUp && !alreadyGoneToNextStep) {
                            alreadyGoneToNextStep = true;
                            goToNextStep(true);
                        }
                    }


                }
            } else if (messageTypeDelivered.equalsIgnoreCase("led_management_off")) {
                if (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                    // LEDs are off: get the dark spectrum
                    SmartLog.d(TAG, "TESTING LED MANAGEMENT: Getting the dark...");
                    // The dark is shot only after the board confirms an LEDs-off command. Its
                    // answer then reaches the dark case of the spectrum branch.
                    new SendShootMessageTask(getContext()).execute();

                }
            } else if (messageTypeDelivered.equalsIgnoreCase("cuvette_presence_switch_monitoring")) {

                // A cuvette_presence_switch value of "0" means the cuvette was removed, and other
                // values are ignored. This branch does not check the requestor.
                // waitingForCuvetteChange is tested first, and each flag is cleared before its
                // path resumes, so one removal resumes a single path.
                String switchVal = intent.getStringExtra("cuvette_presence_switch");
                if ("0".equals(switchVal)) { //the cuvette has been removed

                    if (waitingForCuvetteChange) {
                        waitingForCuvetteChange = false;
                        wrongCuvetteAlert.dismiss();
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: Turning LEDs off to get the dark...");
                        progressDialogDark.show();
                        new SendTurnLedsOffMessageTask(getContext()).execute();
                    } else if (waitingToStartColorAnalysisForCuvetteChange) {
                        waitingToStartColorAnalysisForCuvetteChange = false;
                        wrongCuvetteAlert.dismiss();
                        progressDialogRef.show();
                        new SendShootMessageTask(getContext()).execute();
                    }


                }
            } else if (messageTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // A failed LED-on command is resent for every LED, and a failed spectrum command
                // is resent once. Any other failed command closes the spinners and shows
                // boardErrorAlert.
                String command = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    if (command.equalsIgnoreCase("led_management_on")) {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        for (int ii = 0; ii < ConstantsAndUtils.LEDS_NUMBER; ii++) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("parameter_id", ii + "");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
                        }

                    } else if (command.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialogRef.isShowing()) {
                                progressDialogRef.dismiss();
                            }
                            if (progressDialogDark.isShowing()) {
                                progressDialogDark.dismiss();
                            }
                        } catch (Exception ex) {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }
                        if (boardErrorAlert != null && !boardErrorAlert.isShowing()) {
                            boardErrorAlert.show();
                        }

                    }
                }
            } else if (messageTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // Uses the same resend rule as board errors. For other commands it closes the
                // spinners and shows the communication error dialog.
                if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    String command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    if (command.equalsIgnoreCase("led_management_on")) {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        for (int ii = 0; ii < ConstantsAndUtils.LEDS_NUMBER; ii++) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("parameter_id", ii + "");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
                        }

                    } else if (command.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {

                        try {
                            if (progressDialogRef.isShowing()) {
                                progressDialogRef.dismiss();
                            }
                            if (progressDialogDark.isShowing()) {
                                progressDialogDark.dismiss();
                            }
                        } catch (Exception ex) {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }
                        // The global flag keeps a single communication error dialog on screen. The
                        // dialog's OK button clears the flag, so a later error can show it again.
                        if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(executorActivity);
                            alertBuilder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                        }
                                    });
                            alertBuilder.create().show();
                        }

                    }
                }
            }
        }
    };

}
