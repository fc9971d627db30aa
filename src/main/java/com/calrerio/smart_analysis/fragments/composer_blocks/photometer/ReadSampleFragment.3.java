package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.CurrentColorSessionsForChoosingDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.PreviouslySelectedDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Read-sample block of the composer. The dialog code lets the user pick a delta E reference from
 * earlier sessions, from the current session or from typed-in values. The list adapters receive
 * this fragment through readSampleFragment.
 */
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {

    private ReadSampleFragment readSampleFragment;

    private GestureDetector gestureDetector;
    private Handler handler;
    private ExecutorActivity executorActivity;

    private Dialog displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog;
    private Dialog selectDeltaERefDialogBuilder; // Choose Δ reference sample dialog
    private RecyclerView previouslyDefinedDeltaERefs; // inside choose Δ reference sample dialog

    private MainDbDataSource mDataSource;

    private String finalResults;

    private ArrayList<RefForDeltaE> currentSessionSamplesForDeltaRef; // Current sessions list for Δe ref
    /**
     * Filled on a worker thread and read by the list dialog once that work has finished.
     */
    private ArrayList<RefForDeltaE> previousSessionsSamples; // Previous sessions samples for Δe ref
    private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs;

    private ReadSampleRootFragment readSampleRootFragment;

    // Builds and shows the dialog where the user picks a delta E reference sample, with the handlers behind its buttons
    private void displaySelectDeltaERefDialog() {

        // A new dialog is built on every call and replaces the one held in the field. Its buttons
        // close it before moving on.
        selectDeltaERefDialogBuilder = new Dialog(getActivity());
        selectDeltaERefDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

        selectDeltaERefDialogBuilder.setContentView(R.layout.choose_ref_dialog);
        // Back and outside taps do not close the dialog. Only the close button or one of the three
        // choices leaves it.
        selectDeltaERefDialogBuilder.setCancelable(false);

        ImageButton closeButton = selectDeltaERefDialogBuilder.findViewById(R.id.closeButton);
        Button insertValuesButton = selectDeltaERefDialogBuilder.findViewById(R.id.insertValuesButton);
        Button choosePreviousButton = selectDeltaERefDialogBuilder.findViewById(R.id.choosePreviousAnalysisSampleButton);
        Button chooseCurrentButton = selectDeltaERefDialogBuilder.findViewById(R.id.chooseCurrentAnalysisSampleButton);

        previouslyDefinedDeltaERefs = selectDeltaERefDialogBuilder.findViewById(R.id.previouslyDefinedDeltaERefs);
        TextView noDeltaESampleText = selectDeltaERefDialogBuilder.findViewById(R.id.noDeltaESamplePreviouslyDefined);
        ScrollView containerScrollView = selectDeltaERefDialogBuilder.findViewById(R.id.containerSV);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        FrameLayout.LayoutParams lp = (
                FrameLayout.LayoutParams) containerScrollView.getLayoutParams();
        // The content is 70% of the screen width, so a 1080 px wide screen gives 756 px.
        lp.width = (int) (width * 0.7);
        containerScrollView.setLayoutParams(lp);

        final LinearLayoutManager firstSampleLinearLayout = new LinearLayoutManager(getActivity());
        firstSampleLinearLayout.setOrientation(RecyclerView.VERTICAL);
        firstSampleLinearLayout.scrollToPosition(0);
        previouslyDefinedDeltaERefs.setLayoutManager(firstSampleLinearLayout);

        // Outside demo mode an empty list is swapped for the "none defined" text. In demo mode the
        // list is always shown, even when empty.
        if (!ConstantsAndUtils.IS_DEMO) {
            // previouslySelectedDeltaERefs must be set before this dialog opens, since its size is
            // read here.
            if (previouslySelectedDeltaERefs.size() == 0) {
                previouslyDefinedDeltaERefs.setVisibility(View.GONE);
                noDeltaESampleText.setVisibility(View.VISIBLE);
            } else {
                PreviouslySelectedDeltaERefListAdapter practiceModePreviousStepListAdapter = new PreviouslySelectedDeltaERefListAdapter(readSampleFragment, executorActivity, previouslySelectedDeltaERefs);
                previouslyDefinedDeltaERefs.setAdapter(practiceModePreviousStepListAdapter);
                noDeltaESampleText.setVisibility(View.GONE);
                previouslyDefinedDeltaERefs.setVisibility(View.VISIBLE);
            }
        } else {
            PreviouslySelectedDeltaERefListAdapter practiceModePreviousStepListAdapter = new PreviouslySelectedDeltaERefListAdapter(readSampleFragment, executorActivity, previouslySelectedDeltaERefs);
            previouslyDefinedDeltaERefs.setAdapter(practiceModePreviousStepListAdapter);
            noDeltaESampleText.setVisibility(View.GONE);
            previouslyDefinedDeltaERefs.setVisibility(View.VISIBLE);
        }

        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageButton imgView = (ImageButton) v;
                        imgView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    // CANCEL clears the tint as well, so it does not stay on when the gesture is
                    // taken away from the button.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton imgView = (ImageButton) v;
                        imgView.getBackground().clearColorFilter();
                        imgView.invalidate();
                        break;
                    }
                }

                // The highlight above reacts to every raw event, but the action below runs only
                // when the gesture detector reports the event as handled.
                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                if (singleClickDetected) {
                    // dismiss can throw once the window is detached, for example while the
                    // activity is going away. The failure is logged instead of crashing the touch
                    // handler.
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }
                }

                // Returning true keeps the view receiving the rest of the gesture. Returning false
                // on ACTION_DOWN would stop the UP or CANCEL that clears the highlight.
                return true;
            }
        });

        insertValuesButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btnView = (Button) v;
                        btnView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btnView = (Button) v;
                        btnView.getBackground().clearColorFilter();
                        btnView.invalidate();
                        break;
                    }
                }

                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                if (singleClickDetected) {
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }

                    Dialog manuallyCreateNewDeltaERefAlert = new Dialog(getActivity());
                    manuallyCreateNewDeltaERefAlert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

                    // requestWindowFeature must come before setContentView, otherwise the
                    // framework throws.
                    manuallyCreateNewDeltaERefAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    manuallyCreateNewDeltaERefAlert.setContentView(R.layout.manually_create_new_delta_e_ref_description);
                    manuallyCreateNewDeltaERefAlert.setCancelable(false);

                    EditText deltaERefSampleName = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefSampleName);
                    EditText deltaERefL = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefL);
                    EditText deltaERefA = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefA);
                    EditText deltaERefB = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefB);
                    EditText deltaERefChroma = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefChroma);
                    EditText deltaERefHue = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefHue);
                    EditText deltaERefDescription = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefDescription);

                    if (ConstantsAndUtils.IS_DEMO) {
                        RefForDeltaE refForDeltaEDemo;
                        // Same optical-path rule as the demo branch of the previous-sessions list.
                        // Exactly 0.1 gives the red demo reference, anything else the rose one.
                        if (Float.compare(Float.parseFloat("0.1"), readSampleRootFragment.getOpticalPathValue()) == 0) {
                            refForDeltaEDemo = ConstantsAndUtils.refForDeltaEDemoRed;
                        } else {
                            refForDeltaEDemo = ConstantsAndUtils.refForDeltaEDemoRose;
                        }

                        deltaERefSampleName.setText(refForDeltaEDemo.getSampleName());
                        deltaERefL.setText("" + refForDeltaEDemo.getL());
                        deltaERefA.setText("" + refForDeltaEDemo.getA());
                        deltaERefB.setText("" + refForDeltaEDemo.getB());
                        deltaERefChroma.setText("" + refForDeltaEDemo.getChroma());
                        // The demo hue is converted with radiansToDegrees before it is shown.
                        deltaERefHue.setText("" + ConstantsAndUtils.radiansToDegrees(refForDeltaEDemo.getHue()));
                        deltaERefDescription.setText(refForDeltaEDemo.getDescription());

                        // In demo mode the fields show the fixed demo reference and accept no
                        // keyboard input. Touching them only shows the demo toast.
                        deltaERefSampleName.setInputType(InputType.TYPE_NULL);
                        deltaERefL.setInputType(InputType.TYPE_NULL);
                        deltaERefA.setInputType(InputType.TYPE_NULL);
                        deltaERefB.setInputType(InputType.TYPE_NULL);
                        deltaERefChroma.setInputType(InputType.TYPE_NULL);
                        deltaERefHue.setInputType(InputType.TYPE_NULL);
                        deltaERefDescription.setInputType(InputType.TYPE_NULL);

                        View.OnTouchListener notAvailableInDemoOnTouchListener = new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
                                // Returning false lets the field go on handling the touch after
                                // the toast.
                                return false;
                            }
                        };

                        deltaERefSampleName.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefL.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefA.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefB.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefChroma.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefHue.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefDescription.setOnTouchListener(notAvailableInDemoOnTouchListener);
                    }

                    // setFilters replaces any existing filters and applies in both demo and normal
                    // mode.
                    deltaERefSampleName.setFilters(new InputFilter[] {ConstantsAndUtils.createInputFilter()});
                    deltaERefDescription.setFilters(new InputFilter[] {ConstantsAndUtils.createInputFilter()});

                    Button okButton = manuallyCreateNewDeltaERefAlert.findViewById(R.id.okButton);
                    Button cancelButton = manuallyCreateNewDeltaERefAlert.findViewById(R.id.cancelButton);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            String sampleName = deltaERefSampleName.getText().toString();
                            String l = deltaERefL.getText().toString();
                            String a = deltaERefA.getText().toString();
                            String b = deltaERefB.getText().toString();
                            String chroma = deltaERefChroma.getText().toString();
                            String hue = deltaERefHue.getText().toString();
                            String description = "";

                            // Only name, L, a and b are required. Chroma and hue are derived when
                            // left blank, and the description may stay empty.
                            if ("".equals(sampleName) || "".equals(l) || "".equals(a) || "".equals(b)) {
                                Toast.makeText(getActivity(), getString(R.string.fulfill_all_fields), Toast.LENGTH_SHORT).show();
                            } else {
                                float lFloat = Float.parseFloat(l);
                                float aFloat = Float.parseFloat(a);
                                float bFloat = Float.parseFloat(b);
                                float chromaFloat;

                                if ("".equals(chroma)) {
                                    // Chroma from a and b when not typed in. Example: a 3 and b 4
                                    // give chroma 5.
                                    chromaFloat = (float) Math.sqrt(Math.pow(aFloat, 2) + Math.pow(bFloat, 2));
                                } else {
                                    chromaFloat = Float.parseFloat(chroma);
                                }

                                float hueFloat;

                                if ("".equals(hue)) {
                                    // Math.atan2 returns radians in the range -π to π. Example: a
                                    // 0 and b 1 give about 1.571.
                                    hueFloat = (float) Math.atan2(bFloat, aFloat);
                                } else {
                                    hueFloat = Float.parseFloat(hue);
                                }

                                String sampleId = "";

                                description = deltaERefDescription.getText().toString();

                                // A typed-in reference has no session. Both ids are -1, the
                                // session and color fields are empty and the sample id is empty.
                                RefForDeltaE refForDeltaE = new RefForDeltaE(-1, -1, "",
                                        ConstantsAndUtils.getDateTime(), sampleName, "",
                                        "", "", "", "",
                                        chromaFloat, hueFloat,
                                        lFloat, aFloat, bFloat, description, sampleId);

                                // The insert returns the new row id, and -1 signals that nothing
                                // was stored.
                                long refForDeltaEId = mDataSource.insertDeltaERefInDb(refForDeltaE);

                                // Replaces the -1 placeholder given to the constructor with the
                                // database row id.
                                refForDeltaE.setSampleIdInDb(refForDeltaEId);

                                // On a failed insert the dialog stays open with its values, so the
                                // user can try again. On success the keyboard is hidden before the
                                // dialog goes away.
                                if (refForDeltaEId != -1) {
                                    ExecutorActivity practiceModeActivity = (ExecutorActivity) getActivity();
                                    practiceModeActivity.hideSoftKeyboard(v);

                                    try {
                                        manuallyCreateNewDeltaERefAlert.dismiss();
                                    } catch (Exception anySysException) {
                                        anySysException.printStackTrace();
                                    }

                                    Toast.makeText(getActivity(), getString(R.string.manual_delta_e_ref_saved), Toast.LENGTH_SHORT).show();

                                    newRefForDeltaEChosenForAllSamples(refForDeltaE);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            ExecutorActivity practiceModeActivity = (ExecutorActivity) getActivity();
                            practiceModeActivity.hideSoftKeyboard(v);

                            manuallyCreateNewDeltaERefAlert.dismiss();
                        }
                    });

                    manuallyCreateNewDeltaERefAlert.show();

                    // The isShowing guard turns this into nothing when the earlier dismiss in this
                    // handler already closed the chooser.
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }
                }

                return true;
            }
        });

        choosePreviousButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btnView = (Button) v;
                        btnView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btnView = (Button) v;
                        btnView.getBackground().clearColorFilter();
                        btnView.invalidate();
                        break;
                    }
                }

                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                if (singleClickDetected) {
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }

                    // Database reading and JSON parsing run on this worker, while every UI change
                    // goes through the handler.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();

                    final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                    progressDialog.setMessage(getActivity().getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);

                    // The dialog is shown through the handler rather than directly. It is queued
                    // before the worker starts, so it comes before every percentage update and
                    // before the final dismiss posted by the same worker.
                    handler.post(() -> {
                        if (!progressDialog.isShowing()) {
                            try {
                                progressDialog.show();
                            } catch (Exception anySysException) {
                                anySysException.printStackTrace();
                            }
                        }
                    });

                    executorService.execute(() -> {
                        ArrayList<AnalysisHistoryRecordDescriptor> previousSessionsDescriptors;

                        if (!ConstantsAndUtils.IS_DEMO) {
                            previousSessionsDescriptors = mDataSource.getCompletedColorSessions();

                            // Cleared on every open so samples from an earlier open are not listed
                            // twice.
                            previousSessionsSamples.clear();

                            int i = 1;

                            for (AnalysisHistoryRecordDescriptor previousSessionDescriptor : previousSessionsDescriptors) {
                                // The lambda needs an effectively final copy of the counter,
                                // because i keeps changing after the post is queued.
                                int finalI = i;
                                handler.post(() -> {
                                    // Runs on the main handler once per session, in loop order.
                                    // With 3 sessions the messages read 33%, 66% and 100%. With no
                                    // sessions the loop body never runs, so this division is never
                                    // reached with a zero size.
                                    int percTemp = finalI * 100 / previousSessionsDescriptors.size();
                                    int perc = percTemp <= 100 ? percTemp : 100;

                                    progressDialog.setMessage(getActivity().getString(R.string.please_wait_perc, "(" + perc + "%)"));
                                });
                                i++;

                                long sessionId = previousSessionDescriptor.getId();
                                String sessionName = previousSessionDescriptor.getExperimentName();
                                String sessionCompletionDate = previousSessionDescriptor.getCreatedAt();

                                String finalResultsRaw = previousSessionDescriptor.getFinalResults();

                                // Sessions whose stored final results are empty contribute no
                                // samples.
                                if (!"".equals(finalResultsRaw)) {
                                    JsonObject finalResultsObject = new JsonParser().parse(finalResultsRaw).getAsJsonObject();
                                    // The "results" member is a JSON array stored as a string. It
                                    // is unwrapped here and then parsed a second time after
                                    // passing through checkForForbiddenJsonChars.
                                    JsonPrimitive resultsPrimitive = finalResultsObject.get("results").getAsJsonPrimitive();
                                    String results = resultsPrimitive.getAsString();
                                    String resultsWithoutForbiddenJSONChars = ConstantsAndUtils.checkForForbiddenJsonChars(results);

                                    JsonArray resultsArray = new JsonParser().parse(resultsWithoutForbiddenJSONChars).getAsJsonArray();

                                    for (JsonElement resultsElement : resultsArray) {
                                        JsonObject singleResultItem = resultsElement.getAsJsonObject();

                                        // Each result item must carry "name", a "color" object and
                                        // a "cielab" object. The CIELAB values are read as strings
                                        // and parsed to float.
                                        String sampleName = singleResultItem.get("name").getAsString();
                                        JsonObject colorObject = singleResultItem.get("color").getAsJsonObject();
                                        JsonObject cielabObject = singleResultItem.get("cielab").getAsJsonObject();

                                        String a420 = colorObject.get("A420").getAsString();
                                        String a520 = colorObject.get("A520").getAsString();
                                        String a620 = colorObject.get("A620").getAsString();
                                        String intensity = colorObject.get("intensity").getAsString();
                                        String tone = colorObject.get("tone").getAsString();

                                        float chromaFloat = Float.parseFloat(cielabObject.get("chroma").getAsString());
                                        float hueFloat = Float.parseFloat(cielabObject.get("hue").getAsString());
                                        float lFloat = Float.parseFloat(cielabObject.get("L").getAsString());
                                        float aFloat = Float.parseFloat(cielabObject.get("a").getAsString());
                                        float bFloat = Float.parseFloat(cielabObject.get("b").getAsString());

                                        SmartLog.d("ReadSampleFragment", "Session " + sessionId + " (" + sessionCompletionDate + ") : " + sampleName + " L = " + lFloat + " , a = " + aFloat + " , b = " + bFloat);

                                        // The first step result with this sample name decides the sample id
                                        String sampleId = "";
                                        for (ExperimentAnalysisData experimentAnalysisData : mDataSource.getSessionById(sessionId).getStepResults()) {
                                            if (experimentAnalysisData.getSampleName() != null && experimentAnalysisData.getSampleName().equals(sampleName)) {
                                                // Only the first step result with a matching name is
                                                // consulted. If its id is null or empty, the sample
                                                // id stays empty even when a later match has one.
                                                if (experimentAnalysisData.getSampleId() != null && !"".equals(experimentAnalysisData.getSampleId())) {
                                                    sampleId = experimentAnalysisData.getSampleId();
                                                }
                                                break;
                                            }
                                        }

                                        RefForDeltaE refForDeltaE = new RefForDeltaE(-1, sessionId, sessionName,
                                                sessionCompletionDate, sampleName,
                                                a420, a520, a620, intensity, tone,
                                                chromaFloat, hueFloat,
                                                lFloat, aFloat, bFloat, "", sampleId);

                                        // Samples that are already stored as delta E references
                                        // are left out, so the list offers only new candidates.
                                        boolean sampleHasAlreadyBeenSelectedAsDeltaRef = mDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERef(refForDeltaE);

                                        if (!sampleHasAlreadyBeenSelectedAsDeltaRef) {
                                            previousSessionsSamples.add(refForDeltaE);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Demo mode
                            if (Float.compare(Float.parseFloat("0.1"), readSampleRootFragment.getOpticalPathValue()) == 0) {
                                previousSessionsSamples.add(ConstantsAndUtils.refForDeltaEDemoRed);
                            } else {
                                previousSessionsSamples.add(ConstantsAndUtils.refForDeltaEDemoRose);
                            }
                        }

                        handler.post(() -> {
                            if (progressDialog.isShowing()) {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception anySysException) {
                                    anySysException.printStackTrace();
                                }
                            }
                            // Runs only after the worker has filled previousSessionsSamples,
                            // because it is posted at the end of that task.
                            displayPreviousColorAnalysisSamplesToSelectDeltaERef();
                        });
                    });

                    // shutdown lets the one queued task finish but accepts no more. Each tap
                    // creates its own executor.
                    executorService.shutdown();
                }

                return true;
            }
        });

        chooseCurrentButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btnView = (Button) v;
                        btnView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btnView = (Button) v;
                        btnView.getBackground().clearColorFilter();
                        btnView.invalidate();
                        break;
                    }
                }

                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                if (singleClickDetected) {
                    // With no samples in the current session, only a toast is shown and the
                    // chooser still closes below.
                    if (readSampleRootFragment.getSampleNamesList().size() > 0) {
                        currentSessionSamplesForDeltaRef = new ArrayList<>();
                        String sampleName, sampleId;
                        RefForDeltaE refForDeltaE;

                        for (int sampleNumber = 0; sampleNumber < readSampleRootFragment.getSampleNamesList().size(); sampleNumber++) {
                            sampleName = (String) readSampleRootFragment.getSampleNamesList().get(sampleNumber);

                            // Names and color results are matched by index. A name with no color
                            // result at that index gets a placeholder reference, with -1 for every
                            // number and empty strings for the text.
                            if (!(sampleNumber < readSampleRootFragment.getColorResultsList().size())) {
                                refForDeltaE = new RefForDeltaE(
                                        -1, -1, "",
                                        "", sampleName,
                                        "", "", "", "",
                                        "", -1,
                                        -1, -1, -1, -1,
                                        "", "");
                            } else {
                                // Each color result list is read by position. 0 to 4 hold A420,
                                // A520, A620, intensity and tone, and 5 to 7 hold L, a and b, so
                                // it needs at least 8 entries.
                                ArrayList<Float> sampleColorResults = (ArrayList<Float>) readSampleRootFragment.getColorResultsList().get(sampleNumber);

                                float A420 = ConstantsAndUtils.roundFloatNumberToTwoDecimals(sampleColorResults.get(0));
                                float A520 = ConstantsAndUtils.roundFloatNumberToTwoDecimals(sampleColorResults.get(1));
                                // A620 is rounded to one decimal while the other color values keep
                                // two.
                                float A620 = ConstantsAndUtils.roundFloatNumberToOneDecimal(sampleColorResults.get(2));
                                float intensity = ConstantsAndUtils.roundFloatNumberToTwoDecimals(sampleColorResults.get(3));
                                float tone = ConstantsAndUtils.roundFloatNumberToTwoDecimals(sampleColorResults.get(4));

                                float sL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sampleColorResults.get(5));
                                float sa = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sampleColorResults.get(6));
                                float sb = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sampleColorResults.get(7));

                                // Example: L 50.0, a 20.0 and b 10.0 give rsum 80.0 and rL 2.5,
                                // both rounded to three decimals.
                                float rsum = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sL + sa + sb);
                                float rL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sL / sa);

                                // A name typed by the user wins. The experiment name is used only
                                // when that is empty.
                                String sessionName = ((ExecutorActivity) getActivity()).getAnalysisNameProvidedByTheUser();

                                if ("".equals(sessionName)) {
                                    sessionName = ((ExecutorActivity) getActivity()).getExperimentName();
                                }

                                // The first step result with this sample name decides the sample id
                                sampleId = "";
                                for (ExperimentAnalysisData experimentAnalysisData : executorActivity.getStepResults()) {
                                    if (experimentAnalysisData.getSampleName() != null && experimentAnalysisData.getSampleName().equals(sampleName)) {
                                        if (experimentAnalysisData.getSampleId() != null && !"".equals(experimentAnalysisData.getSampleId())) {
                                            sampleId = experimentAnalysisData.getSampleId();
                                        }
                                        break;
                                    }
                                }

                                // The session id comes from
                                // ConstantsAndUtils.experimentResultRecordIdInDatabase and the
                                // date is taken at the moment of the tap.
                                refForDeltaE = new RefForDeltaE(-1, ConstantsAndUtils.experimentResultRecordIdInDatabase,
                                        sessionName, ConstantsAndUtils.getDateTime(),
                                        sampleName, "" + sL, "" + sa, "" + sb,
                                        "" + rsum, "" + rL, A420, A520, A620, intensity,
                                        tone, "", sampleId);

                            }
                            currentSessionSamplesForDeltaRef.add(refForDeltaE);
                        }

                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog = new Dialog(getActivity());
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.setContentView(R.layout.current_color_sessions_list_to_choose_deltae_ref_alert);

                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.setCancelable(false);

                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        int width = metrics.widthPixels;
                        int height = metrics.heightPixels;

                        // The dialog takes 80% of the screen in each direction, so 1080 x 1920
                        // gives 864 x 1536.
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setLayout((int)(width * 0.8), (int)(height * 0.8));

                        RecyclerView colorSessionsList = displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.colorSessions);

                        final LinearLayoutManager firstSampleLinearLayout = new LinearLayoutManager(getActivity());
                        firstSampleLinearLayout.setOrientation(RecyclerView.VERTICAL);
                        firstSampleLinearLayout.scrollToPosition(0);
                        colorSessionsList.setLayoutManager(firstSampleLinearLayout);

                        CurrentColorSessionsForChoosingDeltaERefListAdapter currentColorSessionsListAdapter = new CurrentColorSessionsForChoosingDeltaERefListAdapter(readSampleFragment, executorActivity, currentSessionSamplesForDeltaRef);
                        colorSessionsList.setAdapter(currentColorSessionsListAdapter);

                        ImageButton closeButton = displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.closeButton);

                        closeButton.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ImageButton imgView = (ImageButton) v;
                                        imgView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton imgView = (ImageButton) v;
                                        imgView.getBackground().clearColorFilter();
                                        imgView.invalidate();
                                        break;
                                    }
                                }

                                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                                if (singleClickDetected) {
                                    try {
                                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                                    } catch (Exception anySysException) {
                                        anySysException.printStackTrace();
                                        SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                                    }
                                }

                                return true;
                            }
                        });

                        // The new list dialog is shown before the chooser is dismissed below, so
                        // one of the two is always on screen.
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_sample_created_yet), Toast.LENGTH_SHORT).show();
                    }

                    // Runs for both outcomes above, so the chooser closes even when there were no
                    // samples to list.
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }
                }

                return true;
            }
        });

        // Shown only if not already on screen. A failure to show is logged, not rethrown.
        if (!selectDeltaERefDialogBuilder.isShowing()) {
            try {
                selectDeltaERefDialogBuilder.show();
            } catch (Exception anySysException) {
                anySysException.printStackTrace();
                SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
            }
        }

    }

}
