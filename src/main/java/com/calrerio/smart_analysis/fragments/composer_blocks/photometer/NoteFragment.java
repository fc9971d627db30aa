/*
 * Shows a configured note, with an optional image, as one experiment block and returns that note
 * as the block's output. The constructor only stores the JSON params string. onCreateView parses
 * it, fills the text view and the image, and wires the OK button. The button copies the shown text
 * back into note and calls goToNextStep(true) on the base class. getOutputAnalysisData wraps the
 * current note in an ExperimentNoteData, so it returns the params value once the view exists and
 * the shown text once OK is tapped. The other setters and getters only hold the id and parameter
 * strings for the block framework.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ExperimentNoteData;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * This block is employed for users to record a brief comment as an experiment is run.
 * To this aim, the user may write a text, shown together with an optional accompanying image.
 *
 */
public class NoteFragment extends ExperimentBlockFragment {

    private final String TAG = "NoteFragment";
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    private String id;
    /**
     * Key under which recoverPartialAnalysis looks for this block's saved state in the recovery
     * JSON.
     */
    private String classId = "NoteFragment";
    /**
     * JSON array read in onCreateView: element 0 is an object with a string "note" and element 1
     * an object with a string "image"; any other shape makes the Gson getters throw there.
     */
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    /**
     * Null until onCreateView runs; after that it holds the params note, then whatever text the
     * view shows when OK is tapped.
     */
    private String note;
    /**
     * Image file name from params, or "none" in any letter case for no image.
     */
    private String imageName;

    private TextView noteValue;
    private Button okButton;
    private ImageView noteImage;

    public NoteFragment() {
    }

    @Override
    public String getTitle() {
        // Returns null, so this block supplies no title of its own.
        return null;
    }


    @Override
    public ExperimentBlockFragment initData(final AnalysisData data) {
        // The block reads no input data: initData returns null and setData below ignores its
        // argument.
        return null;
    }


    @Override
    public void setData(final AnalysisData data) {
        return;
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        // Built fresh from the current note on each call, so a call before onCreateView wraps
        // null.
        AnalysisData analysisAdditionalInfo = new ExperimentNoteData(this.note);
        return analysisAdditionalInfo;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.analysis_block_note_fragment, container, false);
        SmartLog.d(TAG, "I am " + TAG + " and params = " + this.params);

        JsonParser parser = new JsonParser();
        // Parsed on every view creation, so a recreated view resets note to the params value and
        // drops any text confirmed earlier.
        JsonArray jsonArray = parser.parse(this.params).getAsJsonArray();

        this.note = jsonArray.get(0).getAsJsonObject().getAsJsonPrimitive("note").getAsString();
        this.imageName = jsonArray.get(1).getAsJsonObject().getAsJsonPrimitive("image").getAsString();

        this.noteValue = rootView.findViewById(R.id.noteValue);
        this.okButton = rootView.findViewById(R.id.noteOkButton);
        this.noteImage = rootView.findViewById(R.id.noteImage);

        if(!this.imageName.equalsIgnoreCase("none")) {
            // Only the part before the first dot names the drawable, e.g. "flask.png" looks up
            // drawable "flask"; getIdentifier returns 0 when no such resource exists.
            int imageResId = getResources().getIdentifier(this.imageName.split("\\.")[0], "drawable", getActivity().getPackageName());
            // Set as the background, so the drawable is stretched to the view's bounds.
            this.noteImage.setBackground(ContextCompat.getDrawable(getActivity(), imageResId));
        }
        else {
            // INVISIBLE rather than GONE, so the empty image still takes its space in the layout.
            this.noteImage.setVisibility(View.INVISIBLE);
        }

        this.noteValue.setText(this.note);

        this.okButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Reads the text back from the view instead of
                                                 // keeping the params value, so note matches what is
                                                 // on screen at the moment of the tap.
                                                 NoteFragment.this.note = noteValue.getText().toString();
                                                 NoteFragment.this.goToNextStep(true);
                                             }
                                         }
        );

        return rootView;
    }

    @Override
    public void recoverPartialAnalysis(final String jsonString) {
        // Delegates to the base class before doing its own lookup.
        super.recoverPartialAnalysis(jsonString);

        SmartLog.d(TAG, "------------ Recovering status...");

        final JsonParser parser = new JsonParser();
        // jsonString must hold a JSON object; any other shape makes getAsJsonObject throw.
        final JsonObject jsonObject = parser.parse(jsonString).getAsJsonObject();

        final JsonObject jsonBlockObj = jsonObject.getAsJsonObject(classId);
        // A missing entry is only logged, and the block keeps its params-based state.
        if (jsonBlockObj == null) {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
            return;
        }
    }



    @Override
    public void setBlockId(final String id) {
        this.id = id;
    }

    @Override
    public String getBlockId() {
        return this.id;
    }


    @Override
    public void setParams(final String params) {
        this.params = params;
    }

    @Override
    public String getParams() {
        return this.params;
    }

    @Override
    public void setGraphicalParams(final String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public String getGraphicalParams() {
        return this.graphicalParams;
    }

    @Override
    public void setBgImageParams(final String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public String getBgImageParams() {
        return this.bgImageParams;
    }



    @SuppressLint("ValidFragment")
    public NoteFragment(final OnExperimentStepCompletedListener listener, final String params,
                        final String graphicalParams, final String bgImageParams, final String id,
                        final AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(listener);

        // Only stores the strings; parsing waits until onCreateView, so malformed params fail at
        // view creation and not here.
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }
}
