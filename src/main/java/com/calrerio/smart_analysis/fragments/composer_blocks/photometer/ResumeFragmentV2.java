package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.utils.AnalysisResultListAdapter;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.GraphData;
import com.calrerio.smart_analysis.utils.GraphsListAdapter;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Last page of a composed analysis, added by the ExecutorFragment when the last block ends. It
 * shows the name of the analysis, its results (the final results saved by the last block, or the
 * data of the analysis when no block saved any) and the absorbance spectrum of every sample
 * reading, and closes the analysis.
 */
public class ResumeFragmentV2 extends ExperimentBlockFragment {

    private final String TAG = "ResumeFragmentV2";

    //tag used for the commands sent to the device
    private String classId = "ResumeFragmentV2";

    private ExecutorActivity executorActivity;

    private TextView analysisNameTextView;
    private TextView additionalInfoTextView;
    private RecyclerView resultsList;
    private RecyclerView graphsList;
    private Button endButton;

    public ResumeFragmentV2() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        executorActivity = (ExecutorActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_block_resume_fragment_v2, container, false);

        analysisNameTextView = (TextView) view.findViewById(R.id.analysisNameTextView);
        additionalInfoTextView = (TextView) view.findViewById(R.id.additionalInfoTextView);
        resultsList = (RecyclerView) view.findViewById(R.id.resultsList);
        graphsList = (RecyclerView) view.findViewById(R.id.graphsList);
        endButton = (Button) view.findViewById(R.id.endButton);

        // An empty name given by the user falls back to the name of the experiment.
        String analysisName = executorActivity.getAnalysisNameProvidedByTheUser();
        if (analysisName == null || "".equals(analysisName)) {
            analysisName = executorActivity.getExperimentName();
        }
        analysisNameTextView.setText(analysisName);

        String dateTime = ConstantsAndUtils.getDateTime();
        if (!"".equals(executorActivity.getLocationDescription())) {
            additionalInfoTextView.setText(executorActivity.getLocationDescription() + " - " + dateTime);
        } else {
            additionalInfoTextView.setText(dateTime);
        }

        resultsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsList.setAdapter(new AnalysisResultListAdapter(getResults(), false));

        graphsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        graphsList.setAdapter(new GraphsListAdapter(getActivity(), getGraphsData(executorActivity.getStepResults())));

        // When no block saved the final record (a composed analysis), the record of the analysis
        // is stored once more, now as finished, so that it leaves the unfinished analyses.
        if (executorActivity.getExperimentResultRecord() == null) {
            executorActivity.deltaERefSet();
        }

        // Ends the analysis: the LEDs are turned off when required and the activity is closed.
        endButton.setOnClickListener(v -> {
            if (ConstantsAndUtils.TURN_LEDS_OFF) {
                for (int k = 0; k < ConstantsAndUtils.LEDS_NUMBER; k++) {
                    HashMap<String, String> commandParams = new HashMap<>();
                    commandParams.put("parameter_id", "" + k);
                    NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_off", commandParams, null, classId);
                }
            }
            Intent finishIntent = new Intent("finishActivityIntent");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(finishIntent);
        });

        return view;
    }

    /**
     * The final results saved by the last block (a JSON object of names and values) in their
     * order; without them, the main data of the analysis.
     */
    private LinkedHashMap<String, Object> getResults() {
        LinkedHashMap<String, Object> results = new LinkedHashMap<>();

        AnalysisHistoryRecordDescriptor record = executorActivity.getExperimentResultRecord();
        if (record != null && record.getFinalResults() != null && !"".equals(record.getFinalResults())) {
            try {
                JsonObject finalResults = new JsonParser().parse(record.getFinalResults()).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : finalResults.entrySet()) {
                    JsonElement value = entry.getValue();
                    results.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
                return results;
            } catch (Exception e) {
                SmartLog.e(TAG, "The final results could not be read: " + e.getMessage());
                results.clear();
            }
        }

        results.put(getString(R.string.resume_experiment_exec), executorActivity.getExperimentName());
        if (!"".equals(executorActivity.getKitType())) {
            results.put(getString(R.string.resume_kit_exec), executorActivity.getKitType() + " - " + executorActivity.getRef() + " - " + executorActivity.getBatch());
        }
        ArrayList<ExperimentAnalysisData> stepResults = executorActivity.getStepResults();
        results.put(getString(R.string.resume_readings_exec), stepResults == null ? 0 : stepResults.size());

        return results;
    }

    /**
     * One absorbance spectrum per sample reading: log10((ref - dark) / (sample - dark)) for every
     * pixel, 0 where a difference is not positive, smoothed like the other spectra. The reference
     * is the one stored with the sample, or else the last reference read before it.
     */
    private ArrayList<GraphData> getGraphsData(ArrayList<ExperimentAnalysisData> stepResults) {
        ArrayList<GraphData> graphsData = new ArrayList<>();
        if (stepResults == null) {
            return graphsData;
        }

        ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(getActivity());
        ArrayList<Float> darkValues = null;
        ArrayList<Float> lastRefValues = null;

        for (ExperimentAnalysisData data : stepResults) {
            try {
                if (NetworkCommunicationUtils.SPECTRUM_TYPE_DARK.equals(data.getX())) {
                    if (darkValues == null) {
                        darkValues = toFloats(data.getReadValues());
                    }
                } else if (NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(data.getX())) {
                    lastRefValues = toFloats(data.getReadValues());
                } else if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(data.getX())) {
                    ArrayList<Float> refValues = data.getRefValues() != null && !"".equals(data.getRefValues()) ? toFloats(data.getRefValues()) : lastRefValues;
                    ArrayList<Float> sampleValues = toFloats(data.getReadValues());

                    // Only full spectra, one value per sensor pixel, can be drawn against the lambdas.
                    if (darkValues == null || refValues == null || sampleValues.size() != lambdas.size()
                            || refValues.size() != lambdas.size() || darkValues.size() != lambdas.size()) {
                        continue;
                    }

                    ArrayList<Float> absorbances = new ArrayList<>();
                    for (int k = 0; k < sampleValues.size(); k++) {
                        float referenceValue = refValues.get(k) - darkValues.get(k);
                        float sampleValue = sampleValues.get(k) - darkValues.get(k);
                        if (referenceValue > 0 && sampleValue > 0) {
                            absorbances.add((float) Math.log10(referenceValue / sampleValue));
                        } else {
                            absorbances.add(0f);
                        }
                    }

                    graphsData.add(new GraphData(lambdas, ConstantsAndUtils.filterAbsorbance(getActivity(), absorbances), data.getSampleName() == null ? "" : data.getSampleName()));
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "A reading could not be drawn: " + e.getMessage());
            }
        }

        SmartLog.d(TAG, graphsData.size() + " spectra to draw");

        return graphsData;
    }

    private ArrayList<Float> toFloats(String values) {
        ArrayList<Float> floats = new ArrayList<>();
        for (String value : values.split(",")) {
            floats.add(Float.parseFloat(value));
        }
        return floats;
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
