/*
 * Reads samples one at a time for the general analysis and keeps their spectra in step. A name
 * dialog starts a spectrum command, the broadcast receiver takes the reply, and sampleRead stores
 * it in the activity's step results and in parallel lists (names, tags, raw values, list rows)
 * indexed by sample position. computeSpectra rebuilds absorbances and transmittances from the dark
 * and reference found in the step results, drawGraphs redraws the chart and rebuildDataTable
 * rewrites the root's data table. Rename, tags, blank, re-read and delete must keep those lists,
 * the hidden-curve positions and the blank position aligned, and each ends by asking the root to
 * save its state.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.GeneralAnalysisExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.GeneralActivityComposerReadSampleSampleListRowsManager;
import com.calrerio.smart_analysis.utils.GeneralAnalysisComposerReadSampleSampleListRowsElement;
import com.calrerio.smart_analysis.utils.GeneralAnalysisReadSampleSampleListAdapter;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sample reading part of the general analysis, shown beside the data table by the
 * GeneralAnalysisReadSampleRootFragment. Each sample is read with a spectrum command, stored in
 * the step results (after the dark and the reference) and drawn as an absorbance or transmittance
 * curve; the list below the chart renames, tags, re-reads, deletes the samples or uses one of them
 * as the blank. The end button moves the analysis to its resume.
 */
public class GeneralAnalysisAnalysisFragment extends ExperimentBlockFragment {

    private static final String TAG = "GenAnalAnalysisFrg";

    /**
     * Sent with each command and compared with the requestor of the replies, so this fragment
     * reacts only to its own commands.
     */
    private String classId = "GeneralAnalysisAnalysisFragment";

    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;
    private GeneralAnalysisReadSampleRootFragment generalAnalysisReadSampleRootFragment;
    /**
     * True when built to recover a past analysis; onCreateView clears it after telling the root
     * that the recovery is over, so the root's recovery dialog closes only once.
     */
    private boolean isRecoveringFromPastAnalysis = false;

    private LineChart lineChart;
    private TextView chartTitleTextView;
    private Button chartTypeButton;
    private Button showDataButton;
    private Button readSampleButton;
    private Button endButton;
    private RecyclerView samplesList;
    /**
     * Non-cancellable spinner shown from the moment the spectrum command is sent until its reply
     * or error arrives.
     */
    private ProgressDialog readingDialog;

    /**
     * Holds the rows the adapter shows; its positions must match samplesName, tags and
     * readSamplesValues, because getSampleColor and the list actions index all of them with the
     * same position.
     */
    private GeneralActivityComposerReadSampleSampleListRowsManager rowsManager = new GeneralActivityComposerReadSampleSampleListRowsManager();
    private GeneralAnalysisReadSampleSampleListAdapter adapter;

    /**
     * Position of the sample used as blank (its absorbance is subtracted from every sample), or -1.
     */
    private int blankIndex = -1;

    private String chartTitle = "";
    /**
     * Entry i of samplesName, tags, readSamplesValues and the two spectra lists all describe the
     * sample shown in row i.
     */
    private ArrayList<String> samplesName = new ArrayList<>();
    private ArrayList<ArrayList<SampleTag>> tags = new ArrayList<>();

    /**
     * Raw values of every sample, in list order, as read from the device.
     */
    private ArrayList<ArrayList<Float>> readSamplesValues = new ArrayList<>();

    /**
     * Absorbances (filtered and interpolated onto the interpolated lambdas) and transmittances (%
     * at the sensor lambdas) of every sample, in list order.
     */
    private ArrayList<ArrayList<Float>> listOfInterpolatedReadSamplesFilteredAbsorbancies = new ArrayList<>();
    private ArrayList<ArrayList<Float>> listOfReadSamplesTransmittancies = new ArrayList<>();

    /**
     * "ABSORBANCE" or "TRANSMITTANCE"
     */
    private String chartDataType = "ABSORBANCE";

    /**
     * Data sets of every sample, hidden ones included, rebuilt by each drawGraphs call; it is
     * empty exactly when the dummy curve is drawn.
     */
    private ArrayList<ILineDataSet> dataSets = new ArrayList<>();
    /**
     * Positions of the samples whose curves are hidden; deleteSample shifts them so they keep
     * pointing at the same samples.
     */
    private ArrayList<Integer> listOfHiddenGraphs = new ArrayList<>();

    /**
     * Point of the chart touched by the user; NEGATIVE_INFINITY while none is selected.
     */
    private float selectedXOnGraph = Float.NEGATIVE_INFINITY;
    private float selectedYOnGraph = Float.NEGATIVE_INFINITY;

    /**
     * Name of the sample being read, and the position of the sample being read again (-1 for a new
     * sample).
     */
    private String sampleBeingReadName = "";
    private int reReadingSampleIndex = -1;
    /**
     * Set while a spectrum command is pending; it blocks a second reading and lets the receiver
     * ignore a spectrum reply that arrives when no reading was asked for.
     */
    private boolean readingInProgress = false;

    /**
     * Guards against registering the receiver twice, or unregistering one that is not registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Block id stored with every sample record; recovery uses it to pick this block's samples out
     * of the step results.
     */
    private String readSampleBlockId = "";

    /**
     * Lint's ValidFragment check flags fragment constructors that take arguments, since the
     * platform re-creates fragments through the empty one; the warning is suppressed here.
     */
    @SuppressLint("ValidFragment")
    public GeneralAnalysisAnalysisFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, GeneralAnalysisReadSampleRootFragment generalAnalysisReadSampleRootFragment, boolean isRecoveringFromPastAnalysis) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.generalAnalysisReadSampleRootFragment = generalAnalysisReadSampleRootFragment;
        this.isRecoveringFromPastAnalysis = isRecoveringFromPastAnalysis;
    }

    /**
     * Used by the platform to re-create the fragment; it leaves the listener, the root and the
     * recovery flag unset.
     */
    public GeneralAnalysisAnalysisFragment() {
    }

    /**
     * Handles the replies to the spectrum commands sent by this fragment.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        // Each branch also checks the requestor against classId, so replies to other fragments'
        // commands fall through every branch and are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageDeliveredType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            if (messageDeliveredType.equalsIgnoreCase("spectrum")
                    && classId.equalsIgnoreCase(intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR"))) {

                //the answer has been consumed
                Intent intentToSend = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                // Marks the stored last answer as consumed; this is the counterpart of the
                // NOTIFY_LAST_ANSWER_TO_COMMAND request sent from onResume.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentToSend);

                dismissReadingDialog();

                // A spectrum reply becomes a sample only if a reading was started here. The flag
                // is cleared before storing, so a repeated reply is not stored twice.
                if (readingInProgress) {
                    readingInProgress = false;
                    sampleRead(intent.getStringExtra("READ_VALUES"));
                }

            } else if (messageDeliveredType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")
                    && classId.equalsIgnoreCase(intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR"))) {

                SmartLog.e(TAG, "The board could not get a spectrum");
                // The board answered with an error: the reading ends without a sample, and the
                // read button works again.
                readingInProgress = false;
                dismissReadingDialog();

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.board_error)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .create().show();

            } else if (messageDeliveredType.equalsIgnoreCase("COMMUNICATION_ERROR")
                    && classId.equalsIgnoreCase(intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR"))) {

                readingInProgress = false;
                dismissReadingDialog();

                //display the communication error dialog only once at a time
                if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                    // The flag lives in ConstantsAndUtils and is shared, so while one
                    // communication error dialog is open no other is shown; its OK button clears
                    // the flag.
                    ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.communication_error)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                }
                            })
                            .create().show();
                }
            }
        }
    };

    ////////////////* LIFECYCLE *////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.general_analysis_analysis_fragment, container, false);

        // Taken from the activity each time the view is created; every new sample is stored under
        // this id.
        readSampleBlockId = ((GeneralAnalysisExecutorActivity) getActivity()).getGeneralAnalysisReadSampleRootFragmentBlockId();

        lineChart = (LineChart) view.findViewById(R.id.lineChart);
        chartTitleTextView = (TextView) view.findViewById(R.id.chartTitleTextView);
        chartTypeButton = (Button) view.findViewById(R.id.chartTypeButton);
        showDataButton = (Button) view.findViewById(R.id.showDataButton);
        readSampleButton = (Button) view.findViewById(R.id.readSampleButton);
        endButton = (Button) view.findViewById(R.id.endButton);
        samplesList = (RecyclerView) view.findViewById(R.id.samplesList);

        // The dialog is built again with each new view, because it belongs to the activity of that
        // view.
        readingDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        readingDialog.setMessage(getString(R.string.please_wait));
        readingDialog.setIndeterminate(true);
        readingDialog.setCancelable(false);

        // A title already set by recovery or renameChart is kept; only an empty title takes the
        // analysis name from the activity.
        if ("".equals(chartTitle) && ((GeneralAnalysisExecutorActivity) getActivity()).getAnalysisName() != null) {
            chartTitle = ((GeneralAnalysisExecutorActivity) getActivity()).getAnalysisName();
        }
        chartTitleTextView.setText(chartTitle);

        // The touched point of the chart is the lambda whose values the sample rows show.
        lineChart.setMarker(new GraphMarkerFourDecimals(getActivity(), R.layout.graph_marker_pop_up, new ArrayList<String>()) {
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                super.refreshContent(e, highlight);
                // Only a newly touched point refreshes the rows, which show the values at
                // selectedXOnGraph. The refresh is posted to the list's queue rather than run
                // inside the marker callback.
                if (Float.compare(selectedXOnGraph, e.getX()) != 0 || Float.compare(selectedYOnGraph, e.getY()) != 0) {
                    selectedXOnGraph = e.getX();
                    selectedYOnGraph = e.getY();
                    samplesList.post(() -> adapter.notifyDataSetChanged());
                }
            }
        });
        lineChart.setDrawGridBackground(true);
        lineChart.setGridBackgroundColor(Color.WHITE);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getLegend().setEnabled(false);

        // This fragment is passed to the adapter; its public list-action methods below each take a
        // row position.
        adapter = new GeneralAnalysisReadSampleSampleListAdapter(getActivity(), rowsManager.getSampleList(), this);
        samplesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        samplesList.setAdapter(adapter);

        chartTitleTextView.setOnClickListener(v -> renameChart());

        // The button names the other chart type, the one a tap switches to.
        chartTypeButton.setText("ABSORBANCE".equals(chartDataType) ? R.string.show_transmittance_exec : R.string.show_absorbance_exec);
        chartTypeButton.setOnClickListener(v -> {
            chartDataType = "ABSORBANCE".equals(chartDataType) ? "TRANSMITTANCE" : "ABSORBANCE";
            chartTypeButton.setText("ABSORBANCE".equals(chartDataType) ? R.string.show_transmittance_exec : R.string.show_absorbance_exec);
            // The selected point is cleared because absorbances are plotted on the interpolated
            // lambdas and transmittances on the sensor lambdas, so the old x may not exist on the
            // new curves.
            selectedXOnGraph = Float.NEGATIVE_INFINITY;
            selectedYOnGraph = Float.NEGATIVE_INFINITY;
            drawGraphs();
            // The data table holds the values of the chart type shown, so it is rewritten with the
            // lambda column of the new type.
            rebuildDataTable();
            adapter.notifyDataSetChanged();
        });

        // Makes the root's data table frame visible beside the chart.
        showDataButton.setOnClickListener(v -> generalAnalysisReadSampleRootFragment.setFrameLayoutDataVisibility(View.VISIBLE));

        readSampleButton.setOnClickListener(v -> askSampleName());

        // The samples have already been stored one by one, so the block hands over no result.
        endButton.setOnClickListener(v -> goToNextStep(true));

        setBroadcastReceiver(mMessageSentToBroker);

        // Draws the samples already in the lists (from recovery or an earlier view), or the flat
        // dummy curve when there are none.
        drawGraphs();

        if (isRecoveringFromPastAnalysis) {
            // The recovered samples are in the lists; from now on new columns go straight to the
            // data table, and the recovery dialog of the root can close.
            isRecoveringFromPastAnalysis = false;
            generalAnalysisReadSampleRootFragment.resetRecoverFromPastAnalysis();
            try {
                generalAnalysisReadSampleRootFragment.dismissDialog();
            } catch (Exception e) {
                SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onStop unregisters the receiver, so each return to the screen registers it again and
        // asks for any reply that came while it was not listening.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            receiverRegistered = true;

            // an answer may have arrived while this fragment was not listening
            Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    public void notifyVisibility(boolean visibility) {
        super.notifyVisibility(visibility);
        SmartLog.d(TAG, "Visible: " + visibility);
    }

    ////////////////* READING *////////////////

    /**
     * Asks the name of the next sample (proposing "Sample N"), then reads it.
     */
    private void askSampleName() {
        // No new reading may start while one is pending, because sampleBeingReadName and
        // reReadingSampleIndex describe the reading under way.
        if (readingInProgress) {
            return;
        }

        final EditText nameEditText = new EditText(getActivity());
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The proposed name is numbered one past the samples already read, e.g. 4 after three
        // samples; select-all-on-focus lets typing replace it.
        nameEditText.setText(getString(R.string.sample_default_name_exec, samplesName.size() + 1));
        nameEditText.setSelectAllOnFocus(true);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sample_name_exec)
                .setView(nameEditText)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = nameEditText.getText().toString().trim();
                        // Position -1 means the name may match no existing sample. An invalid name
                        // only shows its toast and closes the dialog, and no reading starts.
                        if (!isValidNewSampleName(name, -1)) {
                            return;
                        }
                        // Marks a new sample, so sampleRead appends it instead of replacing one.
                        reReadingSampleIndex = -1;
                        sampleBeingReadName = name;
                        readSample();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create().show();
    }

    /**
     * Names must be non-empty, without double quotes and not used by another sample.
     */
    private boolean isValidNewSampleName(String name, int position) {
        if ("".equals(name)) {
            showToast(R.string.empty_sample_name_dataset);
            return false;
        }
        if (name.contains("\"")) {
            showToast(R.string.invalid_char_in_sample_name);
            return false;
        }
        // A name may match only the sample being renamed: renaming position 2 to its own name
        // finds index 2 and passes, while a new sample (position -1) matching any name fails.
        int index = samplesName.indexOf(name);
        if (index != -1 && index != position) {
            showToast(R.string.sample_name_already_used);
            return false;
        }
        return true;
    }

    private void showToast(int messageId) {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the spectrum command; the reply is handled by mMessageSentToBroker.
     */
    private void readSample() {
        // The flag is set before the command goes out, so a reply that arrives at once is still
        // accepted.
        readingInProgress = true;
        try {
            // If the dialog fails to show, the failure is only logged and the command is still
            // sent.
            if (!readingDialog.isShowing()) {
                readingDialog.show();
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "An error occurred in showing the dialog.");
        }

        final Context context = getActivity();
        // The command is sent from a background thread with no parameters (a null map); its reply
        // comes back through the broadcast receiver, which LocalBroadcastManager calls on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> pairs = null;
                NetworkCommunicationUtils.sendCommand(context, "spectrum", pairs, null, classId);
                return null;
            }
        }.execute();
    }

    private void dismissReadingDialog() {
        try {
            // readingDialog is null until the first view has been created.
            if (readingDialog != null && readingDialog.isShowing()) {
                readingDialog.dismiss();
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
        }
    }

    /**
     * Stores the spectrum just read: a new sample is added after the others, a re-read one replaces
     * its previous values.
     */
    private void sampleRead(String readValues) {
        SmartLog.d(TAG, "Spectrum of " + sampleBeingReadName + " received");

        // Sample record holding the spectrum type, the raw values, the name and this block's id;
        // the temperatures and the battery are the latest values held in ConstantsAndUtils, and
        // the remaining arguments are blank strings or -1.
        ExperimentAnalysisData data = new ExperimentAnalysisData(NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE, readValues,
                sampleBeingReadName, readSampleBlockId, "READ_SAMPLE_BLOCK",
                "", "", -1.0F, "",
                "", -1L, System.currentTimeMillis(),
                "", ConstantsAndUtils.currentTemperatureSensor1, "",
                ConstantsAndUtils.currentTemperatureSensor2, -1L,
                -1L,
                "", ConstantsAndUtils.currentBattery);

        // Parsed from the same string stored in the record, so readSamplesValues matches the step
        // results.
        ArrayList<Float> values = toFloats(readValues);

        // reReadingSampleIndex -1 means a new sample; any other value is the row being read again.
        if (reReadingSampleIndex == -1) {
            ArrayList<SampleTag> sampleTags = new ArrayList<>();
            // A new sample starts with an empty tag list.
            data.setTags(sampleTags);

            // The sample goes into the step results right after the previous ones.
            onExperimentStepCompletedListener.onCurrentStepCompleted(data, false);

            // The four parallel lists grow together, so position i keeps describing the same
            // sample.
            samplesName.add(sampleBeingReadName);
            tags.add(sampleTags);
            readSamplesValues.add(values);
            rowsManager.addSampleToBottom(new GeneralAnalysisComposerReadSampleSampleListRowsElement(sampleBeingReadName, ""));

            // computeSpectra rebuilds the spectra of every sample; the new sample's column, the
            // last one, is then sent to the data table for the current chart type.
            computeSpectra(getActivity(), ((GeneralAnalysisExecutorActivity) getActivity()).getStepResults());
            generalAnalysisReadSampleRootFragment.sendNewSampleDataToGeneralAnalysisDataFragment(sampleBeingReadName, getChartValues().get(samplesName.size() - 1));
        } else {
            // The replacing record keeps the sample's tags, and if the row is the blank its record
            // carries the blank spectrum type instead of the sample type.
            data.setTags(tags.get(reReadingSampleIndex));
            if (reReadingSampleIndex == blankIndex) {
                data.setX(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK);
            }
            ((GeneralAnalysisExecutorActivity) getActivity()).reReadSampleUpdate(reReadingSampleIndex, data);

            // Only the raw values change; the name and tags stay. The whole table is rebuilt
            // because a column changed, and re-reading the blank changes every sample's
            // absorbances.
            readSamplesValues.set(reReadingSampleIndex, values);
            reReadingSampleIndex = -1;

            computeSpectra(getActivity(), ((GeneralAnalysisExecutorActivity) getActivity()).getStepResults());
            rebuildDataTable();
        }

        // The redraw, list refresh and saved state follow both branches.
        drawGraphs();
        adapter.notifyDataSetChanged();
        generalAnalysisReadSampleRootFragment.saveState();
    }

    ////////////////* SPECTRA *////////////////

    /**
     * Recomputes absorbances and transmittances of all samples from the dark and the reference of
     * the analysis: A = log10((ref - dark) / (sample - dark)), minus the absorbance of the blank when
     * one is set, 0 where a difference is not positive; T = 100 (sample - dark) / (ref - dark). The
     * dark is taken pixel by pixel or as its mean, as the preference says.
     */
    private void computeSpectra(Context context, ArrayList<ExperimentAnalysisData> stepResults) {
        // The two result lists are replaced, not cleared; if the early return below is taken, they
        // stay empty and no curve is drawn.
        listOfInterpolatedReadSamplesFilteredAbsorbancies = new ArrayList<>();
        listOfReadSamplesTransmittancies = new ArrayList<>();

        ArrayList<Float> darkValues = null;
        ArrayList<Float> refValues = null;
        try {
            for (ExperimentAnalysisData data : stepResults) {
                // Only the first dark and the first reference found in the step results count;
                // later ones are ignored.
                if (darkValues == null && NetworkCommunicationUtils.SPECTRUM_TYPE_DARK.equals(data.getX())) {
                    darkValues = toFloats(data.getReadValues());
                } else if (refValues == null && NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(data.getX())) {
                    refValues = toFloats(data.getReadValues());
                }
            }
        } catch (NumberFormatException e) {
            // A dark or reference that does not parse stops the computation below, through the
            // missing-spectrum check.
            darkValues = null;
        }

        // Without both spectra no curve can be computed; the samples stay in the list.
        if (darkValues == null || refValues == null) {
            SmartLog.e(TAG, "The dark or the reference of the analysis is missing");
            return;
        }

        // The mean of all dark pixels stands in for each pixel's own dark when the preference is
        // off, e.g. darks 10, 12 and 14 give 12 for every pixel.
        float darkMean = 0;
        for (float value : darkValues) {
            darkMean += value;
        }
        darkMean = darkMean / darkValues.size();

        // The preference chooses between pixel-by-pixel dark and the mean; if it was never set,
        // the ConstantsAndUtils constant is the default.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean pixelByPixelDark = sharedPref.getBoolean(context.getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA);

        ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(context);

        ArrayList<ArrayList<Float>> absorbances = new ArrayList<>();
        for (ArrayList<Float> sampleValues : readSamplesValues) {
            ArrayList<Float> sampleAbsorbances = new ArrayList<>();
            ArrayList<Float> sampleTransmittances = new ArrayList<>();
            // Spectra of different lengths are cut to the shortest, so sample, reference and dark
            // line up pixel by pixel.
            int pixels = Math.min(sampleValues.size(), Math.min(refValues.size(), darkValues.size()));
            for (int k = 0; k < pixels; k++) {
                float dark = pixelByPixelDark ? darkValues.get(k) : darkMean;
                float referenceValue = refValues.get(k) - dark;
                float sampleValue = sampleValues.get(k) - dark;

                // Example: ref 1000, dark 100 and sample 190 give referenceValue 900 and
                // sampleValue 90, so A = log10(10) = 1 and T = 100 × 90 / 900 = 10 %.
                sampleAbsorbances.add(referenceValue > 0 && sampleValue > 0 ? (float) Math.log10(referenceValue / sampleValue) : 0f);
                sampleTransmittances.add(referenceValue > 0 ? 100f * sampleValue / referenceValue : 0f);
            }
            absorbances.add(sampleAbsorbances);
            listOfReadSamplesTransmittancies.add(sampleTransmittances);
        }

        // The blank is subtracted from the raw absorbances before filtering. Corrected lists go
        // only into a local variable, so the blank's own raw entry stays intact for later samples,
        // and the blank's curve becomes all zeros.
        for (int i = 0; i < absorbances.size(); i++) {
            ArrayList<Float> sampleAbsorbances = absorbances.get(i);
            // A blank position beyond the samples is ignored.
            if (blankIndex != -1 && blankIndex < absorbances.size()) {
                ArrayList<Float> blankAbsorbances = absorbances.get(blankIndex);
                ArrayList<Float> correctedAbsorbances = new ArrayList<>();
                for (int k = 0; k < sampleAbsorbances.size() && k < blankAbsorbances.size(); k++) {
                    correctedAbsorbances.add(sampleAbsorbances.get(k) - blankAbsorbances.get(k));
                }
                sampleAbsorbances = correctedAbsorbances;
            }

            ArrayList<Float> filteredAbsorbances = ConstantsAndUtils.filterAbsorbance(context, sampleAbsorbances);
            // Only the second array returned by the interpolation is stored; drawGraphs plots it
            // against ConstantsAndUtils.getInterpolatedLambdas().
            listOfInterpolatedReadSamplesFilteredAbsorbancies.add(ConstantsAndUtils.getInterpolatedValues(lambdas, filteredAbsorbances)[1]);
        }
    }

    /**
     * The values drawn and tabled for the current chart type.
     */
    private ArrayList<ArrayList<Float>> getChartValues() {
        // Returns the live list, not a copy; callers index it by sample position.
        return "ABSORBANCE".equals(chartDataType) ? listOfInterpolatedReadSamplesFilteredAbsorbancies : listOfReadSamplesTransmittancies;
    }

    /**
     * One curve per sample; hidden samples keep their data set but are not drawn. Without samples
     * a flat dummy curve keeps the axes on the screen.
     */
    private void drawGraphs() {
        // Can be reached before the view exists, for example from
        // resetForNewAnalysisUsingPreviousDarkAndRef; then there is nothing to draw.
        if (lineChart == null) {
            return;
        }

        // The x values must match how computeSpectra built each list: interpolated lambdas for
        // absorbances, sensor lambdas for transmittances.
        ArrayList<Float> xValues = "ABSORBANCE".equals(chartDataType) ? ConstantsAndUtils.getInterpolatedLambdas() : ConstantsAndUtils.getLambdas(getActivity());
        ArrayList<ArrayList<Float>> chartValues = getChartValues();

        dataSets = new ArrayList<>();
        ArrayList<ILineDataSet> visibleDataSets = new ArrayList<>();

        // Bounded by both lists, so samples with no computed spectra (dark or reference missing)
        // get no curve.
        for (int i = 0; i < chartValues.size() && i < samplesName.size(); i++) {
            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<Float> values = chartValues.get(i);
            // Points are paired by index and cut to the shorter of the values and the x values.
            for (int k = 0; k < values.size() && k < xValues.size(); k++) {
                entries.add(new Entry(xValues.get(k), values.get(k)));
            }
            LineDataSet dataSet = new LineDataSet(entries, samplesName.get(i));
            dataSet.setColor(getSampleColor(i));
            dataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(false);
            dataSets.add(dataSet);

            // A hidden curve still gets its place in dataSets, which keeps dataSets positions
            // equal to sample positions, but it is left out of the chart data.
            if (!listOfHiddenGraphs.contains(i)) {
                visibleDataSets.add(dataSet);
            }
        }

        // Only when there are no samples at all; if every sample is hidden, the chart is given no
        // data set.
        if (dataSets.isEmpty()) {
            ArrayList<Entry> entries = new ArrayList<>();
            for (float x : xValues) {
                entries.add(new Entry(x, 0f));
            }
            LineDataSet dummyDataSet = new LineDataSet(entries, "");
            dummyDataSet.setColor(Color.TRANSPARENT);
            dummyDataSet.setDrawCircles(false);
            dummyDataSet.setDrawValues(false);
            visibleDataSets.add(dummyDataSet);
        }

        lineChart.getDescription().setText("ABSORBANCE".equals(chartDataType) ? getString(R.string.absorbances_chart) : getString(R.string.transmittances_chart_exec));
        lineChart.setData(new LineData(visibleDataSets));
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();
    }

    /**
     * The colour of the sample's tag, or one of a fixed set of colours by position.
     */
    private int getSampleColor(int position) {
        // The colour tag lives on the list row. An empty or unknown tag falls back to the fixed
        // palette, e.g. position 8 takes colors[8 % 7], which is red.
        String colorTag = rowsManager.getSampleList().get(position).getSampleColorTag();
        if ("RED".equals(colorTag)) return ContextCompat.getColor(getActivity(), R.color.red_500);
        if ("GREEN".equals(colorTag)) return ContextCompat.getColor(getActivity(), R.color.green_500);
        if ("BLUE".equals(colorTag)) return ContextCompat.getColor(getActivity(), R.color.blue_500);
        if ("YELLOW".equals(colorTag)) return ContextCompat.getColor(getActivity(), R.color.yellow_500);
        if ("PURPLE".equals(colorTag)) return ContextCompat.getColor(getActivity(), R.color.purple_500);
        if ("ORANGE".equals(colorTag)) return ContextCompat.getColor(getActivity(), R.color.orange_700);
        if ("BROWN".equals(colorTag)) return ContextCompat.getColor(getActivity(), R.color.brown_700);
        if ("BLACK".equals(colorTag)) return ContextCompat.getColor(getActivity(), R.color.grey_black_1000);

        int[] colors = {Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.DKGRAY, Color.YELLOW};
        return colors[position % colors.length];
    }

    /**
     * Rewrites the data table: the lambda column for the chart type, then one column per sample.
     */
    private void rebuildDataTable() {
        // The lambda column is reset first because the two chart types use different lambdas; then
        // each sample's column is appended in list order.
        generalAnalysisReadSampleRootFragment.resetLambdasColumnInGeneralAnalysisDataFragment(chartDataType);
        ArrayList<ArrayList<Float>> chartValues = getChartValues();
        for (int i = 0; i < chartValues.size() && i < samplesName.size(); i++) {
            generalAnalysisReadSampleRootFragment.sendNewSampleDataToGeneralAnalysisDataFragment(samplesName.get(i), chartValues.get(i));
        }
    }

    /**
     * Parses a comma-separated list such as "1.5,2,3" into [1.5, 2.0, 3.0]; an empty or
     * non-numeric entry throws NumberFormatException.
     */
    private ArrayList<Float> toFloats(String values) {
        ArrayList<Float> floats = new ArrayList<>();
        for (String value : values.split(",")) {
            floats.add(Float.parseFloat(value));
        }
        return floats;
    }

    ////////////////* SAMPLE LIST ACTIONS *////////////////

    public void renameSample(final int position) {
        final EditText nameEditText = new EditText(getActivity());
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEditText.setText(samplesName.get(position));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rename_sample)
                .setView(nameEditText)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = nameEditText.getText().toString().trim();
                        // The sample's own position is passed, so it may keep its current name.
                        if (!isValidNewSampleName(name, position)) {
                            return;
                        }
                        samplesName.set(position, name);
                        rowsManager.getSampleList().get(position).setSampleName(name);

                        ArrayList<ExperimentAnalysisData> stepResults = ((GeneralAnalysisExecutorActivity) getActivity()).getStepResults();
                        // The + 2 skips the dark and the reference that come before the samples in
                        // the step results.
                        stepResults.get(position + 2).setSampleName(name);

                        // The curve label, the table column and the row all show the name, so all
                        // three are refreshed.
                        drawGraphs();
                        rebuildDataTable();
                        adapter.notifyDataSetChanged();
                        generalAnalysisReadSampleRootFragment.saveState();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create().show();
    }

    public void setColorTagForSample(final int position) {
        // The chosen item's index picks the tag, so this array must stay in the same order as the
        // sample_color_tags_exec items; the empty tag sends the sample back to its palette colour.
        final String[] colorTags = {"", "RED", "GREEN", "BLUE", "YELLOW", "PURPLE", "ORANGE", "BROWN", "BLACK"};

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sample_color_tag_exec)
                .setItems(R.array.sample_color_tags_exec, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        rowsManager.getSampleList().get(position).setSampleColorTag(colorTags[which]);
                        drawGraphs();
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create().show();
    }

    /**
     * Tags are typed separated by commas and replace the previous ones.
     */
    public void setTagsForSample(final int position) {
        final EditText tagsEditText = new EditText(getActivity());
        tagsEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        String currentTags = "";
        // The current tags are shown joined by ", " so they can be edited as one line.
        for (SampleTag tag : tags.get(position)) {
            currentTags += ("".equals(currentTags) ? "" : ", ") + tag.getName();
        }
        tagsEditText.setText(currentTags);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sample_tags_exec)
                .setView(tagsEditText)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<SampleTag> sampleTags = new ArrayList<>();
                        // Blank pieces are dropped, so "a, ,b," gives the two tags a and b; each
                        // new tag gets an empty second value.
                        for (String tag : tagsEditText.getText().toString().split(",")) {
                            if (!"".equals(tag.trim())) {
                                sampleTags.add(new SampleTag(tag.trim(), ""));
                            }
                        }
                        tags.set(position, sampleTags);
                        ((GeneralAnalysisExecutorActivity) getActivity()).updateTagsInStepResults(position, sampleTags);
                        generalAnalysisReadSampleRootFragment.saveState();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create().show();
    }

    /**
     * Uses the sample as the blank of the analysis; choosing the current blank again removes it.
     */
    public void newBlankSelected(int position) {
        // With the blank at 2, choosing 2 again gives -1 (no blank), and choosing 4 moves the
        // blank to 4.
        blankIndex = (blankIndex == position) ? -1 : position;

        ((GeneralAnalysisExecutorActivity) getActivity()).setBlankIndex(blankIndex);

        // Every absorbance depends on the blank, so all spectra, curves and table columns are
        // rebuilt.
        computeSpectra(getActivity(), ((GeneralAnalysisExecutorActivity) getActivity()).getStepResults());
        drawGraphs();
        rebuildDataTable();
        adapter.notifyDataSetChanged();
        generalAnalysisReadSampleRootFragment.saveState();
    }

    public void reReadSample(int position) {
        // Ignored while a reading is pending; otherwise the row keeps its name and sampleRead
        // replaces its values in place.
        if (readingInProgress) {
            return;
        }
        reReadingSampleIndex = position;
        sampleBeingReadName = samplesName.get(position);
        readSample();
    }

    public void deleteSample(int position) {
        ((GeneralAnalysisExecutorActivity) getActivity()).removeElementFromStepResults(position);
        generalAnalysisReadSampleRootFragment.deleteSampleFromGeneralAnalysisDataFragment(position);

        samplesName.remove(position);
        tags.remove(position);
        readSamplesValues.remove(position);
        rowsManager.removeSampleByPosition(position);

        // The positions after the deleted sample move up by one.
        ArrayList<Integer> hiddenGraphs = new ArrayList<>();
        // E.g. hidden [1, 3, 5] after deleting 3 becomes [1, 4]; the deleted position itself is
        // dropped.
        for (Integer hidden : listOfHiddenGraphs) {
            if (hidden < position) hiddenGraphs.add(hidden);
            else if (hidden > position) hiddenGraphs.add(hidden - 1);
        }
        listOfHiddenGraphs = hiddenGraphs;

        // A blank after the deleted sample moves up with it; deleting the blank itself leaves no
        // blank.
        boolean blankDeleted = blankIndex == position;
        if (blankDeleted) {
            blankIndex = -1;
            ((GeneralAnalysisExecutorActivity) getActivity()).setBlankIndex(blankIndex);
        } else if (blankIndex > position) {
            blankIndex--;
            ((GeneralAnalysisExecutorActivity) getActivity()).setBlankIndex(blankIndex);
        }

        computeSpectra(getActivity(), ((GeneralAnalysisExecutorActivity) getActivity()).getStepResults());
        drawGraphs();
        // Without its blank every other sample has new absorbances.
        if (blankDeleted) {
            // Otherwise the table only lost its column, already removed through the root above.
            rebuildDataTable();
        }
        adapter.notifyDataSetChanged();
        generalAnalysisReadSampleRootFragment.saveState();
    }

    /**
     * A tap on a row hides its curve, or shows it again.
     */
    public void rowPressed(int position) {
        // remove(Integer.valueOf(...)) removes that value; remove(int) would instead remove the
        // element at that index.
        if (listOfHiddenGraphs.contains(position)) {
            listOfHiddenGraphs.remove(Integer.valueOf(position));
        } else {
            listOfHiddenGraphs.add(position);
        }
        drawGraphs();
        adapter.notifyDataSetChanged();
    }

    /**
     * The title of the chart is the name of the analysis.
     */
    private void renameChart() {
        final EditText titleEditText = new EditText(getActivity());
        titleEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        titleEditText.setText(chartTitle);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.chart_title_exec)
                .setView(titleEditText)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String title = titleEditText.getText().toString().trim();
                        // An empty title is ignored and the previous one stays.
                        if (!"".equals(title)) {
                            chartTitle = title;
                            chartTitleTextView.setText(chartTitle);
                            ((GeneralAnalysisExecutorActivity) getActivity()).setAnalysisName(chartTitle);
                            generalAnalysisReadSampleRootFragment.saveState();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create().show();
    }

    ////////////////* RECOVERY AND RESTART *////////////////

    /**
     * Rebuilds the samples of a recovered analysis from its step results (those of the read sample
     * block, in order) before the view exists. The values are handed to the root for the data
     * table, which is built once it is shown.
     */
    public void recreateSamplesOnAnalysisRecovery(int samplesToProcess, int averageValue, ArrayList<String> sampleNamesList, int blankIndex, int processedSamples,
                                                  ArrayList<ExperimentAnalysisData> stepResults, String readSampleBlockId, ArrayList<Float> lambdas,
                                                  GeneralAnalysisExecutorActivity generalAnalysisExecutorActivity, String chartTitle, ArrayList<ArrayList<SampleTag>> tags) {
        // samplesToProcess, processedSamples and averageValue are only logged; the samples are
        // rebuilt from the step results.
        SmartLog.d(TAG, "Recovering " + processedSamples + " of " + samplesToProcess + " samples (" + averageValue + ")");

        this.readSampleBlockId = readSampleBlockId;
        this.blankIndex = blankIndex;
        this.chartTitle = chartTitle == null ? "" : chartTitle;

        // The lists are replaced, so a recovery never appends to samples already held.
        samplesName = new ArrayList<>();
        this.tags = new ArrayList<>();
        readSamplesValues = new ArrayList<>();
        rowsManager.removeAllSamples();

        for (ExperimentAnalysisData data : stepResults) {
            // Records with other block ids are skipped.
            if (readSampleBlockId.equals(data.getBlockId())) {
                int index = samplesName.size();
                String name = data.getSampleName();
                if (name == null) {
                    // A record without a name takes the saved name at the same sample index, or
                    // else an empty name.
                    name = sampleNamesList != null && index < sampleNamesList.size() ? sampleNamesList.get(index) : "";
                }
                samplesName.add(name);
                // Saved tags at the same index take priority over the record's own tags; with
                // neither, the sample has no tags.
                this.tags.add(tags != null && index < tags.size() && tags.get(index) != null ? tags.get(index) : (data.getTags() != null ? data.getTags() : new ArrayList<SampleTag>()));
                readSamplesValues.add(toFloats(data.getReadValues()));
                rowsManager.addSampleToBottom(new GeneralAnalysisComposerReadSampleSampleListRowsElement(name, ""));
            }
        }

        if (!"".equals(this.chartTitle)) {
            generalAnalysisExecutorActivity.setAnalysisName(this.chartTitle);
        }

        // The activity is passed as the context because this runs before the view is created.
        computeSpectra(generalAnalysisExecutorActivity, stepResults);

        // Absorbance columns are sent, bounded by both lists, so no column is sent when the
        // spectra could not be computed.
        for (int i = 0; i < samplesName.size() && i < listOfInterpolatedReadSamplesFilteredAbsorbancies.size(); i++) {
            generalAnalysisReadSampleRootFragment.sendNewSampleDataToGeneralAnalysisDataFragment(samplesName.get(i), listOfInterpolatedReadSamplesFilteredAbsorbancies.get(i));
        }
    }

    /**
     * A new analysis with the same dark and reference starts from an empty sample list.
     */
    public void resetForNewAnalysisUsingPreviousDarkAndRef() {
        // Only the samples and their display state are reset; chartTitle and readSampleBlockId are
        // kept.
        samplesName = new ArrayList<>();
        tags = new ArrayList<>();
        readSamplesValues = new ArrayList<>();
        listOfInterpolatedReadSamplesFilteredAbsorbancies = new ArrayList<>();
        listOfReadSamplesTransmittancies = new ArrayList<>();
        listOfHiddenGraphs = new ArrayList<>();
        rowsManager.removeAllSamples();
        blankIndex = -1;
        reReadingSampleIndex = -1;
        readingInProgress = false;
        chartDataType = "ABSORBANCE";
        selectedXOnGraph = Float.NEGATIVE_INFINITY;
        selectedYOnGraph = Float.NEGATIVE_INFINITY;

        // If the view does not exist yet, onCreateView sets the button text from chartDataType.
        if (chartTypeButton != null) {
            chartTypeButton.setText(R.string.show_transmittance_exec);
        }
        drawGraphs();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    ////////////////* GETTERS *////////////////

    /**
     * Samples shown in the list and samples already read: both are the samples in the list, as a
     * sample joins it only once it has been read.
     */
    public int getSamplesToProcess() {
        return samplesName.size();
    }

    public int getProcessedSamples() {
        return samplesName.size();
    }

    public int getBlankIndex() {
        return blankIndex;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public ArrayList<String> getSamplesName() {
        // Returns the live list; changes made by the caller show up here.
        return samplesName;
    }

    public ArrayList<ArrayList<SampleTag>> getTags() {
        return tags;
    }

    public String getChartDataType() {
        return chartDataType;
    }

    public float getSelectedXOnGraph() {
        return selectedXOnGraph;
    }

    public float getSelectedYOnGraph() {
        return selectedYOnGraph;
    }

    public ArrayList<ILineDataSet> getDataSets() {
        // Includes the data sets of hidden samples, one per sample position.
        return dataSets;
    }

    public ArrayList<Integer> getListOfHiddenGraphs() {
        return listOfHiddenGraphs;
    }

    /**
     * The dummy curve is drawn exactly when there is no sample data set.
     */
    public boolean isDummyGraphIsCurrentlyDrawn() {
        return dataSets.isEmpty();
    }

    public ArrayList<ArrayList<Float>> getListOfInterpolatedReadSamplesFilteredAbsorbancies() {
        return listOfInterpolatedReadSamplesFilteredAbsorbancies;
    }

    public ArrayList<ArrayList<Float>> getListOfReadSamplesTransmittancies() {
        return listOfReadSamplesTransmittancies;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData analysisData) {
        return null;
    }

    @Override
    public void setData(AnalysisData analysisData) {
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
