/*
 * Builds a photometer block screen where the user picks samples on a left and a right list and
 * combines their absorbance spectra point by point. With result metadata, a background task turns
 * the stored dark, reference, blank and sample readings into absorbance lists, then fills both
 * lists with one checkbox per sample, grouped into collapsible series by block id. Checking a box
 * puts that sample in the left or right operand map. The compute button pairs the maps one to one,
 * or each left with every right, scales each value by a constant and hands each result to the
 * parent math fragment.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state runs in one order: the constructor stores the operation, parent and metadata.
 * onCreateView wires the views and starts TaskRunner. TaskRunner fills sampleNames, absorbances,
 * blockIds and blockTypes. createLists turns those into checkboxes whose listeners fill
 * leftOperands and rightOperands. computeOperation reads both maps together with operation,
 * operandsCombination and multiplyingConstant.
 */
public class MathFragment extends ExperimentBlockFragment {

    /**
     * Used both as the log tag and, through classId, as the key looked up in recovered status
     * JSON.
     */
    private final String TAG = "MathFragment";

    private MathRootFragment mathRootFragment;
    private TextView operationTV;
    private TextView operandsCombinationTV;
    private TextView multiplyConstantTV;
    private LinearLayout leftOperandsList;
    private LinearLayout rightOperandsList;
    private RelativeLayout containerRL;
    /**
     * Both operand maps are keyed by the sample's position in the absorbance list. Being
     * LinkedHashMaps, they iterate in the order boxes were checked, not in key order, and
     * computeOperation pairs entries by that iteration order.
     */
    private LinkedHashMap<Integer, Operand> leftOperands;
    private LinkedHashMap<Integer, Operand> rightOperands;
    /**
     * Holds every right-side checkbox in creation order, so the one-to-many choice in the settings
     * dialog can check them all at once.
     */
    private ArrayList<CheckBox> rightCheckBoxes;
    private Button mathComputeButton;
    private Button mathExitButton;
    private String operation;
    /**
     * Either "ONE_TO_ONE" or "ONE_TO_MANY". It is changed only by the settings dialog, and the
     * switches in onCreateView and computeOperation match on these exact strings.
     */
    private String operandsCombination = "ONE_TO_ONE";
    /**
     * Multiplies every computed value. The default of 1 leaves results unchanged until the user
     * enters another number in the settings dialog.
     */
    private float multiplyingConstant = 1;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    private ArrayList<ExperimentAnalysisData> mStepResults;
    private ArrayList<String> sampleNames;
    /**
     * Starts empty and is replaced by TaskRunner with one filtered absorbance list per sample
     * step. Index i here matches index i of sampleNames, blockIds and blockTypes, which
     * createLists relies on.
     */
    private ArrayList<ArrayList<Float>> absorbances = new ArrayList<>();
    /**
     * Block id of each sample step. A change of id between neighbouring samples starts a new
     * series in createLists.
     */
    private List<String> blockIds = new ArrayList<>();
    private List<String> blockTypes = new ArrayList<>();
    private ExperimentResultsMetaData experimentResultsMetaData;

    private SharedPreferences sharedPref;
    /**
     * Color resource ids, not color values. They are resolved with ContextCompat.getColor each
     * time a button in the settings dialog is highlighted or dimmed.
     */
    private int selectedOperationColor = R.color.grey_white_1000;
    private int unSelectedOperationColor = R.color.grey_600;

    /**
     * Name of the member of the status JSON object that recoverPartialAnalysis looks for.
     */
    private String classId = TAG;

    private String selectedLed;

    public MathFragment() {
    }

    /**
     * Android recreates fragments through the no-argument constructor. After such a recreation
     * operation, mathRootFragment and experimentResultsMetaData are all null, and onCreateView
     * then shows the no-data dialog instead of loading results.
     */
    @SuppressLint("ValidFragment")
    public MathFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String operation,
                        MathRootFragment mathRootFragment, ExperimentResultsMetaData experimentResultsMetaData) {
        super(onExperimentStepCompletedListener);
        this.operation = operation;
        this.mathRootFragment = mathRootFragment;
        this.experimentResultsMetaData = experimentResultsMetaData;
    }

    /**
     * This block exposes no output data, title or init behaviour of its own. These overrides
     * return null or do nothing, and the results leave only through mathRootFragment.addResult.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData analysisData) {
        return null;
    }

    @Override
    public void setData(AnalysisData outputData) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, then sets the labels for the current operation, combination and
        // constant. It wires the compute, exit and settings buttons, and either starts loading the
        // results or tells the user there is no data. The operand lists stay empty until
        // TaskRunner finishes and calls createLists.
        View view = inflater.inflate(R.layout.analysis_block_math_fragment, container, false);
        SmartLog.d(TAG, "The predefined operation is: " + operation);

        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        containerRL = (RelativeLayout) view.findViewById(R.id.containerRL);

        // Fresh maps and checkbox list on every view creation, so selections from an earlier view
        // are dropped along with its checkboxes.
        leftOperands = new LinkedHashMap<>();
        rightOperands = new LinkedHashMap<>();
        rightCheckBoxes = new ArrayList<>();

        operationTV = (TextView) view.findViewById(R.id.operationTV);
        // Starts from the add label and overrides it for the three other known operations. Any
        // other operation string, such as "sum", keeps the add label.
        operationTV.setText(Html.fromHtml(getString(R.string.compute_button_add)));
        if ("subtract".equals(operation)) {
            operationTV.setText("-");
        } else if ("multiply".equals(operation)) {
            operationTV.setText("*");
        } else if ("divide".equals(operation)) {
            operationTV.setText("/");
        }

        operandsCombinationTV = (TextView) view.findViewById(R.id.operandsCombinationTV);
        // The label always starts at one-to-one, matching the default value of
        // operandsCombination.
        operandsCombinationTV.setText(R.string.one_to_one);

        multiplyConstantTV = (TextView) view.findViewById(R.id.multiplyConstantTV);
        multiplyConstantTV.setText(multiplyingConstant + "");

        leftOperandsList = (LinearLayout) view.findViewById(R.id.leftOperandsList);
        rightOperandsList = (LinearLayout) view.findViewById(R.id.rightOperandsList);

        mathComputeButton = (Button) view.findViewById(R.id.mathComputeButton);
        // All computation happens synchronously on the main thread when the button is pressed.
        mathComputeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                computeOperation();
            }
        });

        mathExitButton = (Button) view.findViewById(R.id.mathExitButton);
        mathExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves this block through the same goToNextStep(true) call used by the no-data
                // dialog, so both exits behave alike.
                goToNextStep(true);
            }
        });

        // Loading needs the metadata's step results. Without them no lists are built, and the only
        // way forward is the dialog's OK, which leaves the block.
        if (experimentResultsMetaData != null) {
            new TaskRunner(getActivity()).execute();
        } else {
            SmartLog.e(TAG, "experimentResultsMetaData is null");
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.math_error_no_data))
                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            goToNextStep(true);
                        }
                    })
                    .create().show();
        }

        // Opens a non-cancelable dialog where the operation, the pairing mode and the multiplying
        // constant can be changed. The operation buttons write to the fields at once, so Cancel
        // has to restore the values captured here.
        view.findViewById(R.id.operationsInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Snapshots taken before any dialog button can change the fields. Cancel writes
                // them back. The constant needs no snapshot because it is changed only when OK is
                // pressed.
                final String operationOldValue = operation;
                final String operandsCombinationOldValue = operandsCombination;
                final AlertDialog selectOperationsDialog = new AlertDialog.Builder(getActivity()).show();
                selectOperationsDialog.setCancelable(false);
                // The builder's show() creates the dialog window first, and setContentView then
                // replaces its content with the custom layout. The buttons below can only be found
                // after this call.
                selectOperationsDialog.setContentView(R.layout.select_operations);
                final Button addButton = (Button) selectOperationsDialog.findViewById(R.id.addButton);
                final Button subtractButton = (Button) selectOperationsDialog.findViewById(R.id.subtractButton);
                final Button multiplyButton = (Button) selectOperationsDialog.findViewById(R.id.multiplyButton);
                final Button divideButton = (Button) selectOperationsDialog.findViewById(R.id.divideButton);

                final Button oneToOneButton = (Button) selectOperationsDialog.findViewById(R.id.oneToOneButton);
                final Button oneToManyButton = (Button) selectOperationsDialog.findViewById(R.id.oneToManyButton);
                final Button okButton = (Button) selectOperationsDialog.findViewById(R.id.okButton);
                final Button cancelButton = (Button) selectOperationsDialog.findViewById(R.id.cancelButton);
                // Listeners are attached only when all eight buttons exist in the layout.
                // Otherwise the dialog shows with no working buttons, and because it is
                // non-cancelable it cannot be closed.
                if (addButton != null && subtractButton != null && multiplyButton != null && divideButton != null && oneToOneButton != null
                        && oneToManyButton != null && okButton != null && cancelButton != null) {
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each operation button sets the field immediately and recolours the
                            // four buttons so that only the chosen one shows the selected color.
                            operation = "sum";
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                        }
                    });
                    subtractButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            operation = "subtract";
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                        }
                    });
                    multiplyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            operation = "multiply";
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                        }
                    });
                    divideButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            operation = "divide";
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                        }
                    });
                    oneToOneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The pairing buttons work like the operation buttons but toggle only
                            // between the two combination buttons.
                            operandsCombination = "ONE_TO_ONE";
                            oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                        }
                    });
                    oneToManyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            operandsCombination = "ONE_TO_MANY";
                            oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                        }
                    });

                    // Pre-filled with the current constant, shown as Java's float text, for
                    // example "1.0" for the default.
                    final EditText multiplyConstantET = (EditText) selectOperationsDialog.findViewById(R.id.multiplyConstantET);
                    multiplyConstantET.setText(multiplyingConstant + "");

                    // Highlights the button matching the current operation when the dialog opens.
                    // An unknown string falls to the default case and highlights add.
                    switch (operation) {
                        case "sum":
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            break;
                        case "subtract":
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            break;
                        case "multiply":
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            break;
                        case "divide":
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            break;
                        default:
                            addButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            subtractButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            multiplyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            divideButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            break;
                    }

                    // Same highlighting for the pairing mode. Any value other than ONE_TO_MANY
                    // shows one-to-one as selected.
                    switch (operandsCombination) {
                        case "ONE_TO_MANY":
                            oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            break;
                        case "ONE_TO_ONE":
                            oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            break;
                        default:
                            oneToOneButton.setTextColor(ContextCompat.getColor(getActivity(), selectedOperationColor));
                            oneToManyButton.setTextColor(ContextCompat.getColor(getActivity(), unSelectedOperationColor));
                            break;
                    }

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // A valid number such as "2.5" replaces the constant and its
                                // label. Text that does not parse, including an empty field,
                                // throws NumberFormatException, and the previous constant stays.
                                multiplyingConstant = Float.parseFloat(multiplyConstantET.getText().toString());
                                multiplyConstantTV.setText(multiplyingConstant + "");
                            } catch (NumberFormatException e) {
                                SmartLog.e(TAG, "Wrong constant");
                            }
                            selectOperationsDialog.dismiss();
                            // Refreshes the main label from the chosen operation. Here "sum" maps
                            // to "+", and an unmatched string leaves the label as it was.
                            switch (operation) {
                                case "sum":
                                    operationTV.setText("+");
                                    break;
                                case "subtract":
                                    operationTV.setText("-");
                                    break;
                                case "multiply":
                                    operationTV.setText("*");
                                    break;
                                case "divide":
                                    operationTV.setText("/");
                                    break;
                            }
                            switch (operandsCombination) {
                                case "ONE_TO_ONE":
                                    operandsCombinationTV.setText(R.string.one_to_one);
                                    break;
                                case "ONE_TO_MANY":
                                    operandsCombinationTV.setText(R.string.one_to_many);
                                    // One-to-many selects every right-side sample. Because one
                                    // right checkbox is made per sample index, counter equals that
                                    // box's position key. setChecked(true) fires its listener only
                                    // when the state changes, and that listener writes the same
                                    // key again, so each sample ends up in the map once.
                                    int counter = 0;
                                    for (CheckBox rightCheckBox : rightCheckBoxes) {
                                        rightOperands.put(counter, (Operand) rightCheckBox.getTag());
                                        rightCheckBox.setChecked(true);
                                        counter++;
                                    }
                                    break;
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOperationsDialog.dismiss();
                            // Restores the operation and pairing mode changed live by the dialog
                            // buttons. The constant and the labels were never touched, so they
                            // need no undo.
                            operation = operationOldValue;
                            operandsCombination = operandsCombinationOldValue;
                        }
                    });
                }
            }
        });
        return view;
    }

    @Override
    public void recoverPartialAnalysis(String statusInfo) {
        super.recoverPartialAnalysis(statusInfo);
        SmartLog.d(TAG, "------------ Recovering status...");
        // Parses the saved status as JSON and looks for this block's entry. Malformed JSON or a
        // root that is not an object makes Gson throw. A missing entry only produces a log line,
        // and nothing is restored either way.
        JsonParser jp = new JsonParser();
        JsonElement root = jp.parse(statusInfo);
        JsonObject jbase = root.getAsJsonObject();
        JsonObject feedInfoContainer = jbase.getAsJsonObject(classId);
        if (feedInfoContainer == null) {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    /**
     * Applies the chosen operation element by element to the selected operands, multiplies each
     * value by multiplyingConstant, and sends every result spectrum to mathRootFragment.addResult
     * with both sample names and the operation string. The snackbar at the end shows whenever the
     * method does not return early, even if no result was produced.
     */
    private void computeOperation() {

        // A null operation throws here, since Java's string switch dereferences its selector. An
        // unknown string matches no case, adds nothing, and still shows the snackbar.
        switch (operation) {
            case "sum":
                switch (operandsCombination) {
                    case "ONE_TO_ONE":

                        // One-to-one needs equal counts on both sides. With zero on both sides the
                        // loop runs zero times and only the snackbar appears.
                        if (leftOperands.size() == rightOperands.size()) {
                            for (int i = 0; i < leftOperands.size(); i++) {
                                // The i-th checked left sample pairs with the i-th checked right
                                // sample, in the order the boxes were checked. For example,
                                // checking left A then B and right D then C gives the pairs A-D
                                // and B-C.
                                Operand leftOperand = getElementAt(leftOperands, i);
                                Operand rightOperand = getElementAt(rightOperands, i);
                                ArrayList<Float> resultValues = new ArrayList<>();
                                // Spectra of different lengths cannot be combined point by point.
                                // Such a pair is logged and skipped while the other pairs still go
                                // ahead.
                                if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                                    for (int j = 0; j < leftOperand.getYValues().size(); j++) {
                                        // For example, left 0.5, right 0.2 and constant 2 give
                                        // (0.5 + 0.2) * 2 = 1.4 at that wavelength index.
                                        resultValues.add((leftOperand.getYValues().get(j) + rightOperand.getYValues().get(j)) * multiplyingConstant);
                                    }
                                    // The result carries an empty sample name and the wavelength
                                    // list from ConstantsAndUtils.getLambdas as its x values, and
                                    // the source names travel as separate arguments.
                                    mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation, new Operand("",
                                            ConstantsAndUtils.getLambdas(getActivity()), resultValues));
                                } else {
                                    SmartLog.e(TAG, "The 2 operands have a different number of elements");
                                }
                            }
                        } else {
                            // The dialog's OK does nothing beyond closing it. The early return
                            // skips the success snackbar, so the user does not see a result
                            // message after a count mismatch.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getResources().getString(R.string.wrong_number_of_operands))
                                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .create().show();
                            return;
                        }
                        break;

                    case "ONE_TO_MANY":

                        // Every left sample combines with every right sample, left-major. For
                        // example, 2 left and 3 right give 6 results, ordered L1-R1, L1-R2, L1-R3,
                        // L2-R1 and so on. An empty side yields no results.
                        for (int i = 0; i < leftOperands.size(); i++) {
                            Operand leftOperand = getElementAt(leftOperands, i);
                            for (int j = 0; j < rightOperands.size(); j++) {
                                Operand rightOperand = getElementAt(rightOperands, j);
                                ArrayList<Float> resultValues = new ArrayList<>();
                                if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                                    for (int k = 0; k < leftOperand.getYValues().size(); k++) {
                                        resultValues.add((leftOperand.getYValues().get(k) + rightOperand.getYValues().get(k)) * multiplyingConstant);
                                    }
                                    mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation, new Operand("",
                                            ConstantsAndUtils.getLambdas(getActivity()), resultValues));
                                } else {
                                    SmartLog.e(TAG, "The 2 operands have a different number of elements");
                                }
                            }

                        }

                        break;
                }
                break;

            case "subtract":
                switch (operandsCombination) {
                    case "ONE_TO_ONE":

                        if (leftOperands.size() == rightOperands.size()) {
                            for (int i = 0; i < leftOperands.size(); i++) {
                                Operand leftOperand = getElementAt(leftOperands, i);
                                Operand rightOperand = getElementAt(rightOperands, i);
                                ArrayList<Float> resultValues = new ArrayList<>();
                                if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                                    for (int j = 0; j < leftOperand.getYValues().size(); j++) {
                                        // For example, left 0.9, right 0.4 and constant 1 give
                                        // 0.5. Order matters here: left minus right.
                                        resultValues.add((leftOperand.getYValues().get(j) - rightOperand.getYValues().get(j)) * multiplyingConstant);
                                    }
                                    mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation, new Operand("",
                                            ConstantsAndUtils.getLambdas(getActivity()), resultValues));
                                } else {
                                    SmartLog.e(TAG, "The 2 operands have a different number of elements");
                                }

                            }
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getResources().getString(R.string.wrong_number_of_operands))
                                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .create().show();
                            return;
                        }
                        break;

                    case "ONE_TO_MANY":

                        for (int i = 0; i < leftOperands.size(); i++) {
                            Operand leftOperand = getElementAt(leftOperands, i);
                            for (int j = 0; j < rightOperands.size(); j++) {
                                Operand rightOperand = getElementAt(rightOperands, j);
                                ArrayList<Float> resultValues = new ArrayList<>();
                                if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                                    for (int k = 0; k < leftOperand.getYValues().size(); k++) {
                                        resultValues.add((leftOperand.getYValues().get(k) - rightOperand.getYValues().get(k)) * multiplyingConstant);
                                    }
                                    mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation, new Operand("",
                                            ConstantsAndUtils.getLambdas(getActivity()), resultValues));
                                } else {
                                    SmartLog.e(TAG, "The 2 operands have a different number of elements");
                                }
                            }

                        }

                        break;
                }
                break;
            case "multiply":
                switch (operandsCombination) {
                    case "ONE_TO_ONE":

                        if (leftOperands.size() == rightOperands.size()) {
                            for (int i = 0; i < leftOperands.size(); i++) {
                                Operand leftOperand = getElementAt(leftOperands, i);
                                Operand rightOperand = getElementAt(rightOperands, i);
                                ArrayList<Float> resultValues = new ArrayList<>();
                                if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                                    for (int j = 0; j < leftOperand.getYValues().size(); j++) {
                                        // For example, left 0.5, right 0.4 and constant 1 give
                                        // 0.2, and the constant scales the product once.
                                        resultValues.add((leftOperand.getYValues().get(j) * rightOperand.getYValues().get(j)) * multiplyingConstant);
                                    }
                                    mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation, new Operand("",
                                            ConstantsAndUtils.getLambdas(getActivity()), resultValues));
                                } else {
                                    SmartLog.e(TAG, "The 2 operands have a different number of elements");
                                }

                            }
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getResources().getString(R.string.wrong_number_of_operands))
                                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .create().show();
                            return;
                        }
                        break;

                    case "ONE_TO_MANY":

                        for (int i = 0; i < leftOperands.size(); i++) {
                            Operand leftOperand = getElementAt(leftOperands, i);
                            for (int j = 0; j < rightOperands.size(); j++) {
                                Operand rightOperand = getElementAt(rightOperands, j);
                                ArrayList<Float> resultValues = new ArrayList<>();
                                if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                                    for (int k = 0; k < leftOperand.getYValues().size(); k++) {
                                        resultValues.add((leftOperand.getYValues().get(k) * rightOperand.getYValues().get(k)) * multiplyingConstant);
                                    }
                                    mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation, new Operand("",
                                            ConstantsAndUtils.getLambdas(getActivity()), resultValues));
                                } else {
                                    SmartLog.e(TAG, "The 2 operands have a different number of elements");
                                }
                            }

                        }

                        break;
                }
                break;
            case "divide":
                switch (operandsCombination) {
                    case "ONE_TO_ONE":

                        if (leftOperands.size() == rightOperands.size()) {
                            for (int i = 0; i < leftOperands.size(); i++) {
                                Operand leftOperand = getElementAt(leftOperands, i);
                                Operand rightOperand = getElementAt(rightOperands, i);
                                ArrayList<Float> resultValues = new ArrayList<>();
                                if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                                    for (int j = 0; j < leftOperand.getYValues().size(); j++) {
                                        // Float division does not throw: a zero right value gives
                                        // Infinity, or NaN when the left value is also zero, and
                                        // that value is stored in the result. For example, 0.8 /
                                        // 0.4 * 1 = 2.0.
                                        resultValues.add((leftOperand.getYValues().get(j) / rightOperand.getYValues().get(j)) * multiplyingConstant);
                                    }
                                    mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation, new Operand("",
                                            ConstantsAndUtils.getLambdas(getActivity()), resultValues));
                                } else {
                                    SmartLog.e(TAG, "The 2 operands have a different number of elements");
                                }

                            }
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getResources().getString(R.string.wrong_number_of_operands))
                                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .create().show();
                            return;
                        }
                        break;

                    case "ONE_TO_MANY":

                        for (int i = 0; i < leftOperands.size(); i++) {
                            Operand leftOperand = getElementAt(leftOperands, i);
                            for (int j = 0; j < rightOperands.size(); j++) {
                                Operand rightOperand = getElementAt(rightOperands, j);
                                ArrayList<Float> resultValues = new ArrayList<>();
                                if (leftOperand.getYValues().size() == rightOperand.getYValues().size()) {
                                    for (int k = 0; k < leftOperand.getYValues().size(); k++) {
                                        resultValues.add((leftOperand.getYValues().get(k) / rightOperand.getYValues().get(k)) * multiplyingConstant);
                                    }
                                    mathRootFragment.addResult(leftOperand.getSampleName(), rightOperand.getSampleName(), operation, new Operand("",
                                            ConstantsAndUtils.getLambdas(getActivity()), resultValues));
                                } else {
                                    SmartLog.e(TAG, "The 2 operands have a different number of elements");
                                }
                            }

                        }

                        break;
                }
                break;
        }
        // Sets the message text to white by finding the snackbar's own text view inside its
        // layout.
        Snackbar snackbar = Snackbar
                .make(containerRL, R.string.result_computed, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Builds both operand lists from the fields filled by TaskRunner, one left row and one right
     * row per sample, each with a checkbox. Consecutive samples with the same block id share one
     * collapsible series per side. It expects sampleNames, blockIds and blockTypes to have at
     * least as many entries as absorbances.
     */
    private void createLists() {

        String oldBlockId = "";
        int counter = 0;
        int blockCounter = 0;
        int i = 0;
        LinearLayout currentSeriesLeftLL = null;
        LinearLayout currentSeriesRightLL = null;
        for (i = 0; i < absorbances.size(); i++) {
            // blockCounter advances once per iteration, so it always equals i and reads the block
            // data for the same sample.
            String blockType = blockTypes.get(blockCounter);
            String blockId = blockIds.get(blockCounter);
                // a new block id starts a new collapsible series on both sides
                if ("".equals(oldBlockId) || !oldBlockId.equals(blockId)) {
                    // Series are numbered from 1 in order of appearance. For example, block ids
                    // b1, b1, b2 give Series 1 with two samples and Series 2 with one.
                    counter++;
                    View rowSeries = getActivity().getLayoutInflater().inflate(R.layout.math_block_series_row, null);
                    ((TextView) rowSeries.findViewById(R.id.seriesName)).setText(getString(R.string.series, counter));

                    final ImageView arrowImageViewLeft = (ImageView) rowSeries.findViewById(R.id.arrow);
                    final LinearLayout finalCurrentSeriesLeftLL = (LinearLayout) rowSeries.findViewById(R.id.elementsContainer);
                    (rowSeries.findViewById(R.id.titleContainer)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //GONE
                            if (finalCurrentSeriesLeftLL.isShown()) {
                                // Collapsing plays the slide-up animation while the list is still
                                // visible and hides it only in onAnimationEnd, so the animation
                                // can be seen.
                                arrowImageViewLeft.setImageResource(R.drawable.ic_arrow_down);
                                Animation animBounce = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                                if (animBounce != null) {
                                    animBounce.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            finalCurrentSeriesLeftLL.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    animBounce.reset();
                                    if (finalCurrentSeriesLeftLL != null) {
                                        finalCurrentSeriesLeftLL.clearAnimation();
                                        finalCurrentSeriesLeftLL.startAnimation(animBounce);
                                    }
                                }

                                //VISIBLE
                            } else {
                                // Expanding makes the list visible before the slide-down starts,
                                // because an animation on a GONE view would not show.
                                finalCurrentSeriesLeftLL.setVisibility(View.VISIBLE);
                                arrowImageViewLeft.setImageResource(R.drawable.ic_arrow_up);
                                Animation animBounce = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                                if (animBounce != null) {
                                    animBounce.reset();
                                    if (finalCurrentSeriesLeftLL != null) {
                                        finalCurrentSeriesLeftLL.clearAnimation();
                                        finalCurrentSeriesLeftLL.startAnimation(animBounce);
                                    }
                                }

                            }

                        }
                    });

                    // The right column gets its own series header and container with the same
                    // collapse behaviour, so each side can be expanded independently.
                    View rowSeriesRight = getActivity().getLayoutInflater().inflate(R.layout.math_block_series_row, null);
                    ((TextView) rowSeriesRight.findViewById(R.id.seriesName)).setText(getString(R.string.series, counter));
                    final ImageView arrowImageViewRight = (ImageView) rowSeriesRight.findViewById(R.id.arrow);
                    final LinearLayout finalCurrentSeriesRightLL = (LinearLayout) rowSeriesRight.findViewById(R.id.elementsContainer);
                    (rowSeriesRight.findViewById(R.id.titleContainer)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //GONE
                            if (finalCurrentSeriesRightLL.isShown()) {
                                arrowImageViewRight.setImageResource(R.drawable.ic_arrow_down);
                                Animation animBounce = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                                if (animBounce != null) {
                                    animBounce.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            finalCurrentSeriesRightLL.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    animBounce.reset();
                                    if (finalCurrentSeriesRightLL != null) {
                                        finalCurrentSeriesRightLL.clearAnimation();
                                        finalCurrentSeriesRightLL.startAnimation(animBounce);
                                    }
                                }

                                //VISIBLE
                            } else {
                                finalCurrentSeriesRightLL.setVisibility(View.VISIBLE);
                                arrowImageViewRight.setImageResource(R.drawable.ic_arrow_up);
                                Animation animBounce = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                                if (animBounce != null) {
                                    animBounce.reset();
                                    if (finalCurrentSeriesRightLL != null) {
                                        finalCurrentSeriesRightLL.clearAnimation();
                                        finalCurrentSeriesRightLL.startAnimation(animBounce);
                                    }
                                }

                            }

                        }
                    });
                    // The new containers become the targets for this and following samples until
                    // the block id changes. The first iteration always opens a series, so they are
                    // set before first use.
                    leftOperandsList.addView(rowSeries);
                    rightOperandsList.addView(rowSeriesRight);
                    oldBlockId = blockId;
                    currentSeriesLeftLL = finalCurrentSeriesLeftLL;
                    currentSeriesRightLL = finalCurrentSeriesRightLL;
                }

                // Left row: a vertical container holding a checkbox-and-name line and a dotted
                // separator beneath it.
                LinearLayout leftValueContainer = new LinearLayout(getActivity());
                LinearLayout.LayoutParams leftValueContainerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                leftValueContainerParams.setMargins(0, 0, 20, 20);
                leftValueContainer.setOrientation(LinearLayout.VERTICAL);
                leftValueContainer.setLayoutParams(leftValueContainerParams);
                leftValueContainer.setGravity(Gravity.CENTER);

                LinearLayout left_sampleContainerLL = new LinearLayout(getActivity());
                LinearLayout.LayoutParams leftSampleContainerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                left_sampleContainerLL.setOrientation(LinearLayout.HORIZONTAL);
                left_sampleContainerLL.setLayoutParams(leftSampleContainerParams);
                left_sampleContainerLL.setGravity(Gravity.CENTER);
                left_sampleContainerLL.setPadding(10, 10, 10, 10);

                LinearLayout left_sampleLL = new LinearLayout(getActivity());
                LinearLayout.LayoutParams leftSampleLLParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                left_sampleLL.setOrientation(LinearLayout.VERTICAL);
                left_sampleLL.setLayoutParams(leftSampleLLParams);
                left_sampleLL.setGravity(Gravity.CENTER);

                TextView left_sampleName = new TextView(getActivity());
                // The name is limited by a 20-character length filter, kept on one line and
                // ellipsized in the middle if it still does not fit.
                left_sampleName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                left_sampleName.setSingleLine(true);
                left_sampleName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                left_sampleName.setTextSize(20);
                left_sampleName.setText(sampleNames.get(i));
                left_sampleName.setGravity(Gravity.LEFT);
                left_sampleName.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams leftSampleNameParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                leftSampleNameParams.setMargins(20, 0, 20, 0);
                left_sampleName.setLayoutParams(leftSampleNameParams);

                CheckBox left_checkbox_selected = new CheckBox(getActivity());
                // The tag carries the sample as an Operand: wavelengths as x values and this
                // sample's absorbance list as y values. The listeners read it back on check.
                left_checkbox_selected.setTag(new Operand(sampleNames.get(i),
                        ConstantsAndUtils.getLambdas(getActivity()), absorbances.get(i)));

                // The loop index, captured for the listeners, serves as the key in both operand
                // maps, so the same sample has the same key on the left and on the right.
                final int indexFinal = i;
                left_checkbox_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Operand operand;
                        if (isChecked) {
                            operand = new Operand(((Operand) buttonView.getTag()).getSampleName(),
                                    ((Operand) buttonView.getTag()).getXValues(),
                                    ((Operand) buttonView.getTag()).getYValues());
                            // A new Operand wraps the same name and lists held by the tag. A
                            // repeated check of a box already in the map overwrites its value but
                            // keeps its place in the iteration order.
                            leftOperands.put(indexFinal, operand);
                        } else {
                            // Unchecking removes the entry. Checking it again re-inserts it at the
                            // end, which moves that sample to the end of the one-to-one pairing
                            // order.
                            leftOperands.remove(indexFinal);
                        }
                        SmartLog.d(TAG, "\nleftOperands now includes:");
                        for (Map.Entry<Integer, Operand> entry : leftOperands.entrySet()) {
                            SmartLog.d(TAG, "---" + entry.getKey() + " name: " + entry.getValue().getSampleName());
                        }
                    }
                });

                ImageView left_sep_line_proto_data = new ImageView(getActivity());
                LinearLayout.LayoutParams leftSepLineProtoDataParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 5);
                leftSepLineProtoDataParams.setMargins(0, 10, 0, 0);
                left_sep_line_proto_data.setLayoutParams(leftSepLineProtoDataParams);
                left_sep_line_proto_data.setImageResource(R.drawable.dotted_line);
                // Software layer rendering is set for the dotted-line drawable.
                left_sep_line_proto_data.setLayerType(LinearLayout.LAYER_TYPE_SOFTWARE, new Paint());

                left_sampleLL.addView(left_sampleName);
                left_sampleContainerLL.addView(left_checkbox_selected);
                left_sampleContainerLL.addView(left_sampleLL);


                leftValueContainer.addView(left_sampleContainerLL);
                leftValueContainer.addView(left_sep_line_proto_data);
                SmartLog.d(TAG, "------ Adding sample " + sampleNames.get(i) + " to left operands list");
                    // Every row goes into the series container opened most recently, which holds
                    // the run of samples sharing this block id.
                    currentSeriesLeftLL.addView(leftValueContainer);

                LinearLayout rightValueContainer = new LinearLayout(getActivity());
                LinearLayout.LayoutParams rightValueContainerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rightValueContainerParams.setMargins(20, 0, 0, 20);
                rightValueContainer.setOrientation(LinearLayout.VERTICAL);
                rightValueContainer.setLayoutParams(rightValueContainerParams);
                rightValueContainer.setGravity(Gravity.CENTER);

                LinearLayout right_sampleContainerLL = new LinearLayout(getActivity());
                LinearLayout.LayoutParams rightSampleContainerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                right_sampleContainerLL.setOrientation(LinearLayout.HORIZONTAL);
                right_sampleContainerLL.setLayoutParams(rightSampleContainerParams);

                LinearLayout right_sampleLL = new LinearLayout(getActivity());
                LinearLayout.LayoutParams rightSampleLLParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                right_sampleLL.setOrientation(LinearLayout.VERTICAL);
                right_sampleLL.setLayoutParams(rightSampleLLParams);
                right_sampleLL.setGravity(Gravity.CENTER);

                right_sampleContainerLL.setGravity(Gravity.CENTER);
                right_sampleContainerLL.setPadding(10, 10, 10, 10);

                TextView right_sampleName = new TextView(getActivity());
                right_sampleName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                right_sampleName.setSingleLine(true);
                right_sampleName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                right_sampleName.setTextSize(20);
                right_sampleName.setText(sampleNames.get(i));
                right_sampleName.setGravity(Gravity.LEFT);
                right_sampleName.setTextColor(Color.BLACK);
                LinearLayout.LayoutParams rightSampleNameParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rightSampleNameParams.setMargins(20, 0, 20, 0);
                right_sampleName.setLayoutParams(rightSampleNameParams);

                CheckBox right_checkbox_selected = new CheckBox(getActivity());
                right_checkbox_selected.setTag(new Operand(sampleNames.get(i),
                        ConstantsAndUtils.getLambdas(getActivity()), absorbances.get(i)));
                // Only right checkboxes are collected, since one-to-many auto-selects the right
                // side only.
                rightCheckBoxes.add(right_checkbox_selected);

                right_checkbox_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Operand operand;
                        if (isChecked) {
                            operand = new Operand(((Operand) buttonView.getTag()).getSampleName(),
                                    ((Operand) buttonView.getTag()).getXValues(),
                                    ((Operand) buttonView.getTag()).getYValues());
                            // Keyed like the left map, so a sample checked on both sides has the
                            // same key in both maps.
                            rightOperands.put(indexFinal, operand);
                        } else {
                            rightOperands.remove(indexFinal);
                        }
                        SmartLog.d(TAG, "\nrightOperands now includes:");
                        for (Map.Entry<Integer, Operand> entry : rightOperands.entrySet()) {
                            SmartLog.d(TAG, "---" + entry.getKey() + " name: " + entry.getValue().getSampleName());
                        }
                    }
                });

                ImageView right_sep_line_proto_data = new ImageView(getActivity());
                LinearLayout.LayoutParams rightSepLineProtoDataParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 5);
                rightSepLineProtoDataParams.setMargins(0, 10, 0, 0);
                right_sep_line_proto_data.setLayoutParams(rightSepLineProtoDataParams);
                right_sep_line_proto_data.setImageResource(R.drawable.dotted_line);
                right_sep_line_proto_data.setLayerType(LinearLayout.LAYER_TYPE_SOFTWARE, new Paint());

                right_sampleContainerLL.addView(right_checkbox_selected);
                right_sampleLL.addView(right_sampleName);
                right_sampleContainerLL.addView(right_sampleLL);

                rightValueContainer.addView(right_sampleContainerLL);
                rightValueContainer.addView(right_sep_line_proto_data);
                SmartLog.d(TAG, "------ Adding sample " + sampleNames.get(i) + " to right operands list");
                    currentSeriesRightLL.addView(rightValueContainer);

            // Kept in step with i. A sample whose block id matches the previous one reuses the
            // open series.
            blockCounter ++;

        }

    }

    /**
     * Copies the map's values into a list on each call and returns the entry at that iteration
     * position, which is insertion order for a LinkedHashMap. An index at or beyond the map's size
     * throws IndexOutOfBoundsException.
     */
    private Operand getElementAt(LinkedHashMap map, int index) {
        return (Operand) new ArrayList<>(map.values()).get(index);
    }

    /**
     * Loads and converts the stored results off the main thread while a blocking progress dialog
     * is shown, then builds the operand lists on the main thread.
     */
    private class TaskRunner extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog progressDialog;

        public TaskRunner(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable and indeterminate, so the user cannot interact with the block until
            // loading ends and onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(getActivity().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            String stepResultsString = experimentResultsMetaData.getStepResultsToJsonString();

            Type listType = new TypeToken<ArrayList<ExperimentAnalysisData>>() {}.getType();
            Gson gson = new Gson();
            // The TypeToken keeps the element type, so Gson builds ExperimentAnalysisData objects
            // instead of generic maps.
            mStepResults = gson.fromJson(stepResultsString, listType);

            ExperimentAnalysisData dark_data = null;
            ExperimentAnalysisData ref_data = null;
            ExperimentAnalysisData blank_data = null;

            ArrayList<ExperimentAnalysisData> sample_data = new ArrayList<>();

            // Sorts the steps by their type string into dark, reference, blank and sample steps.
            // If a type appears twice the later step wins, and every step that is not one of the
            // three special types counts as a sample.
            for (int i = 0; i < mStepResults.size(); i++) {
                ExperimentAnalysisData stepData = mStepResults.get(i);
                String stepType = stepData.getX();
                String readValuesString = stepData.getReadValues();
                if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                    SmartLog.d(TAG, "**************************************\nSpectrum DARK: (" +  stepType + ") values: " +
                            readValuesString + "\n**************************************");
                    dark_data = stepData;
                } else if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                    SmartLog.d(TAG, "**************************************\nSpectrum REF: (" +  stepType + ") values: " +
                            readValuesString + "\n**************************************");
                    ref_data = stepData;
                } else if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                    SmartLog.d(TAG, "**************************************\nSpectrum BLANK: (" +  stepType + ") values: " +
                            readValuesString + "\n**************************************");
                    blank_data = stepData;
                } else {
                    // The logged sample number assumes the three special steps come first, so the
                    // first sample logs as 0.
                    SmartLog.d(TAG, "**************************************\nSpectrum sample " + (i - 3) + ": (" +  stepType + ") values: " +
                            readValuesString + "\n**************************************");
                    sample_data.add(stepData);
                }
            }

            // The list needs a dark, a reference and a blank step, since each one is dereferenced
            // here. Readings are comma-separated floats, and text that does not parse throws
            // NumberFormatException on this background thread.
            String[] values_dark = dark_data.getReadValues().split(",");
            ArrayList<Float> dark = new ArrayList<>();
            // The running maximum starts at 0, so a reading with only negative values leaves it at
            // 0.
            float maxInDark = 0;
            for (String value : values_dark) {
                dark.add(Float.parseFloat(value));
                if (Float.parseFloat(value) > maxInDark) {
                    maxInDark = Float.parseFloat(value);
                }
            }

            float sum = 0;
            for (int i = 0; i < dark.size(); i++) {
                sum += dark.get(i);
            }

            // For example, dark values 100, 110 and 90 sum to 300 and average to 100. An empty
            // dark list would give 0 / 0, which is NaN in float arithmetic.
            float darkAverage = sum / dark.size();

            String[] values_ref = ref_data.getReadValues().split(",");
            ArrayList<Float> ref = new ArrayList<>();
            float maxInRef = 0;
            for (String value : values_ref) {
                ref.add(Float.parseFloat(value));
                if (Float.parseFloat(value) > maxInRef) {
                    maxInRef = Float.parseFloat(value);
                }
            }

            String[] values_blank = blank_data.getReadValues().split(",");
            ArrayList<Float> blank = new ArrayList<>();
            float maxInBlank = 0;
            for (String value : values_blank) {
                blank.add(Float.parseFloat(value));
                if (Float.parseFloat(value) > maxInBlank) {
                    maxInBlank = Float.parseFloat(value);
                }
            }

            //DETERMINE LOG RATIO VALUES (FOR REF)
            ArrayList<Float> logRatioValuesRef = new ArrayList<>();
            // Computes, for each index, the log10 ratio of the dark-corrected reference to the
            // dark-corrected blank. The loop runs over the dark length, so the reference and blank
            // lists need at least that many values.
            for (int i = 0; i < dark.size(); i++) {
                float darkSubtractedRefValue;
                float darkSubtractedBlankValue;
                // The preference read here, with a default from ConstantsAndUtils, chooses between
                // subtracting the dark value at the same index and subtracting the dark average
                // from every point.
                if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                        ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                    darkSubtractedRefValue = ref.get(i) - dark.get(i);
                    darkSubtractedBlankValue = blank.get(i) - dark.get(i);
                } else {
                    darkSubtractedRefValue = ref.get(i) - darkAverage;
                    darkSubtractedBlankValue = blank.get(i) - darkAverage;
                }
                // For example, reference 1000, blank 500 and dark 100 give log10(900 / 400) =
                // log10(2.25), about 0.352. If either corrected value is zero or negative the
                // ratio is set to 0 and no log is taken.
                float logRatio = darkSubtractedRefValue > 0 && darkSubtractedBlankValue > 0
                        ? (float) Math.log10(darkSubtractedRefValue / darkSubtractedBlankValue)
                        : 0;
                logRatioValuesRef.add(logRatio);
            }

            //PARSE SAMPLE VALUES
            ArrayList<ArrayList<Float>> logRatioValuesSample = new ArrayList<>();
            // Despite the list's name, these are the raw parsed readings of each sample step, with
            // no correction applied yet.
            for (int i = 0; i < sample_data.size(); i++) {
                ExperimentAnalysisData stepData = sample_data.get(i);
                String readValuesString = stepData.getReadValues();

                String[] values_sample = readValuesString.split(",");
                ArrayList<Float> sample = new ArrayList<>();
                for (String value : values_sample) {
                    sample.add(Float.parseFloat(value));
                }

                logRatioValuesSample.add(sample);

            }

            ArrayList<ArrayList<Float>> samplesAbsorbance = new ArrayList<>();
            // Absorbance at each index is log10(ref / sample) minus the reference log ratio, which
            // equals log10(blank / sample) when all corrected values are positive. The loop runs
            // over the sample length, so the reference, dark and reference-ratio lists must be at
            // least that long.
            for (int i = 0; i < logRatioValuesSample.size(); i++) {
                ArrayList<Float> currentSample = logRatioValuesSample.get(i);
                ArrayList<Float> sampleAbsorbance = new ArrayList<>();
                float maxSampleLogValue = 0;
                float minSampleLogValue = 0;
                for (int j = 0; j < currentSample.size(); j++) {
                    float darkSubtractedRefValue;
                    float darkSubtractedSampleValue;
                    if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        darkSubtractedRefValue = ref.get(j) - dark.get(j);
                        darkSubtractedSampleValue = currentSample.get(j) - dark.get(j);
                    } else {
                        darkSubtractedRefValue = ref.get(j) - darkAverage;
                        darkSubtractedSampleValue = currentSample.get(j) - darkAverage;
                    }
                    // For example, with reference 1000, blank 500, sample 250 and dark 100:
                    // log10(900 / 150), about 0.778, minus 0.352 gives about 0.426, the same as
                    // log10(400 / 150). A non-positive corrected value gives 0.
                    float absorbanceValue = darkSubtractedRefValue > 0 && darkSubtractedSampleValue > 0
                            ? (float) Math.log10(darkSubtractedRefValue / darkSubtractedSampleValue) - logRatioValuesRef.get(j)
                            : 0;
                    // Running maximum and minimum of the finite values so far, both starting at 0.
                    // An infinite value is replaced by the extreme seen up to that index, so
                    // +Infinity becomes the largest finite value so far, or 0 if none was above 0.
                    if ((absorbanceValue > maxSampleLogValue) && (absorbanceValue != Double.POSITIVE_INFINITY)
                            && (absorbanceValue != Double.NEGATIVE_INFINITY)) {
                        maxSampleLogValue = absorbanceValue;
                    }
                    if ((absorbanceValue < minSampleLogValue) && (absorbanceValue != Double.POSITIVE_INFINITY)
                            && (absorbanceValue != Double.NEGATIVE_INFINITY)) {
                        minSampleLogValue = absorbanceValue;
                    }
                    if (absorbanceValue == Double.POSITIVE_INFINITY) {
                        absorbanceValue = maxSampleLogValue;
                    }
                    if (absorbanceValue == Double.NEGATIVE_INFINITY) {
                        absorbanceValue = minSampleLogValue;
                    }
                    sampleAbsorbance.add(absorbanceValue);

                }
                samplesAbsorbance.add(sampleAbsorbance);

            }

            // Fresh lists rather than cleared ones, assigned before createLists runs in
            // onPostExecute.
            absorbances = new ArrayList<>();
            blockIds = new ArrayList<>();
            blockTypes = new ArrayList<>();
            for (int i = 0; i < samplesAbsorbance.size(); i++) {
                // Each sample's absorbance goes through ConstantsAndUtils.filterAbsorbance, and
                // the filtered list is what the operands carry.
                ArrayList<Float> filteredAbsorbance = ConstantsAndUtils.filterAbsorbance(context, samplesAbsorbance.get(i));
                absorbances.add(filteredAbsorbance);
            }

            sampleNames = new ArrayList<>();
            // Names, block ids and types are read from index 3 on, so they line up with the sample
            // absorbances only when dark, reference and blank are the first three steps.
            for (int i = 3; i < mStepResults.size(); i++) {
                sampleNames.add(mStepResults.get(i).getSampleName());
                blockIds.add(mStepResults.get(i).getBlockId());
                blockTypes.add(mStepResults.get(i).getBlockType());
                SmartLog.d(TAG, "-------- Adding block id " + mStepResults.get(i).getBlockId() + " to blockIds " +
                        "(type is " + mStepResults.get(i).getBlockType() + ")");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread after doInBackground returns, so the fields filled there are
            // available to createLists.
            super.onPostExecute(result);

            // Dismissal is wrapped because the dialog's window may no longer be attached. A
            // failure is only logged, and the lists are still built.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
            }

            // Builds the lists only now, after the data is ready. Selections and computation
            // depend on the checkboxes created here.
            createLists();

        }

    }

    /**
     * A spectrum to combine: a sample name, x values (wavelengths from
     * ConstantsAndUtils.getLambdas) and y values (absorbances or a computed result).
     * computeOperation reads only the y values and the name.
     */
    public class Operand {

        private String sampleName;
        private ArrayList<Float> xValues;
        private ArrayList<Float> yValues;

        /**
         * Stores the given lists by reference. Operands built from the same checkbox tag therefore
         * share one y-value list with the absorbances field.
         */
        public Operand(String sampleName, ArrayList<Float> xValues, ArrayList<Float> yValues) {
            this.sampleName = sampleName;
            this.xValues = xValues;
            this.yValues = yValues;
        }

        public String getSampleName() {
            return sampleName;
        }

        public ArrayList<Float> getXValues() {
            return xValues;
        }

        public ArrayList<Float> getYValues() {
            return yValues;
        }
    }
}
