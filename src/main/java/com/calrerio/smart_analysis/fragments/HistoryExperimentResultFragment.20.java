package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Fragment that shows the stored results of a past experiment, either by drawing graphs with a
 * legend or by rebuilding the final results from the selected analysis types.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs{
    SharedPreferences preferences;
    Context context;

    static String logTag = "HistoryExperimentResFrg";

    /********************************************************
     * UI ELEMENTS & dependents
     ********************************************************/
    TextView analysisNameTextView;
    GestureDetector gestureDetector;
    private RelativeLayout graphContainer;
    private LinearLayout actionsLayout;
    private TextView dialogTitle;
    private Button actionButton2;
    private LinearLayout bottomLayout2;
    private ScrollView scrollView;
    private ProgressDialog exportDialog;
    private Typeface boldTypeface;
    private int screenHeight;
    /********************************************************
     * END UI ELEMENTS
     ********************************************************/
    private String resultsJson;
    private String analysisFlag = "false";
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private long sessionId;
    float deltaERefValue = -1;
    String categoryName = "";
    private String statusText = "";
    String colorLabel = "";
    String finalResults = "";

    private ArrayList categories = new ArrayList();
    ArrayList sampleNames = new ArrayList();
    private ArrayList graphColors = new ArrayList();
    private Random colorRandom = new Random();
    ArrayList selectedAnalysisTypes;
    private ArrayList cachedRecords;
    private ArrayList currentSessionDeltaERefs;

    /********************************************************
     * ASYNCTASKS
     ********************************************************/
    private class CheckIfGeneralAnalysisAndIfSoPrepareGraphDataAndDrawGraphsTask extends AsyncTask<Void, Void, Void>{

        ProgressDialog dialog;

        /**
         * Runs on the main thread, so the parsing of colorLabel below finishes before
         * doInBackground reads selectedAnalysisTypes.
         */
        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
            dialog.setTitle(context.getString(R.string.processing_results));
            dialog.setMessage(context.getString(R.string.please_wait));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            // entries of colorLabel look like "type:true|type:false"
            selectedAnalysisTypes = new ArrayList<>();
            // An empty colorLabel leaves selectedAnalysisTypes empty, which selects the
            // draw-all-graphs path. Every non-empty entry must contain a colon, or split(":")[1]
            // throws.
            if(!"".equals(colorLabel)){
                for(int ii = 0;ii<colorLabel.split("\\|").length;ii++){
                    if(Boolean.parseBoolean(colorLabel.split("\\|")[ii].split(":")[1])){
                        selectedAnalysisTypes.add(colorLabel.split("\\|")[ii].split(":")[0]);
                    }
                }
            }

            // The progress dialog is only needed for the draw-all path. Showing a dialog on a
            // finishing activity fails, hence the isFinishing guard.
            if(selectedAnalysisTypes.size() == 0 && !getActivity().isFinishing()){ //we should create all the graphs
                if(!dialog.isShowing()){
                    dialog.show();
                }
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {

            // The heavy computation runs off the main thread and only when every graph is drawn.
            // The recompute path does its work in onPostExecute instead.
            if(selectedAnalysisTypes.size() == 0){ //we should create all the graphs
                computeAbsorbanceAndGraphs();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ArrayList<Integer> tempUsedColors = new ArrayList<>();
            ArrayList<String> tempUsedColorsStrings = new ArrayList<>();
            if(selectedAnalysisTypes.size() == 0){ //we should create all the graphs
                if("".equals(categoryName)){
                    analysisNameTextView.setText(getString(R.string.experiment_general_category_name));
                }
                // Each category gets one color appended to graphColors. The first preset color not
                // already in graphColors is taken. For example, if graphColors holds the first two
                // presets, the third preset is used.
                for(int j = 0;j < categories.size();j++){
                    int myColor = 0;
                    boolean colorContains = false;

                    for (String color : ConstantsAndUtils.graphColors) {
                        if(!colorContains){
                            int col = Color.parseColor(color);
                            if(graphColors.size() != 0){
                                for (int i = 0; i < graphColors.size(); i++) {
                                    if (graphColors.get(i).equals(col)) {
                                        break;
                                    }

                                    // The match check runs before this test, so the color is only
                                    // taken after every entry has been compared without a match.
                                    if (i == graphColors.size() - 1) {
                                        //this color has not been assigned yet.
                                        myColor = Color.parseColor(color);
                                        colorContains = true;
                                        break;
                                    }
                                }
                            }
                            else{
                                //this color has not been assigned yet.
                                myColor = Color.parseColor(color);
                                colorContains = true;
                                break;
                            }

                        }
                        else{
                            break;
                        }
                    }

                    // All preset colors are taken, so a random color is used. nextInt(255) gives 0
                    // to 254 per channel.
                    if(!colorContains){
                        myColor = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255), colorRandom.nextInt(255));
                        while (Collections.singletonList(graphColors).contains(myColor)) {
                            myColor = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255), colorRandom.nextInt(255));
                        }
                    }

                    graphColors.add(myColor);
                }

                // The legend starts hidden (GONE) and is shown only through the title toggle
                // below.
                final LinearLayout legendContainer = new LinearLayout(getActivity());
                ViewGroup.MarginLayoutParams legendContainerParams = (ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                legendContainerParams.setMargins(0, 0, 0, 20);
                legendContainer.setLayoutParams(legendContainerParams);
                legendContainer.setOrientation(LinearLayout.VERTICAL);
                legendContainer.setVisibility(View.GONE);

                if(sampleNames.size() > 0){
                    //================ LEGEND
                    final LinearLayout legendTitleContainer = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams legendTitleContainerLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    legendTitleContainer.setLayoutParams(legendTitleContainerLayoutParams);
                    legendTitleContainer.setOrientation(LinearLayout.HORIZONTAL);

                    legendTitleContainer.setBackgroundResource(R.drawable.main_menu_row_background);
                    legendTitleContainer.setGravity(Gravity.CENTER_VERTICAL);

                    final ImageView expandLegendIcon = new ImageView(getActivity());
                    expandLegendIcon.setBackgroundResource(R.drawable.ic_arrow_drop_right);
                    LinearLayout.LayoutParams expandLegendIconParams = new LinearLayout.LayoutParams(30, 30);
                    expandLegendIconParams.setMarginEnd(6);
                    expandLegendIcon.setLayoutParams(expandLegendIconParams);

                    TextView legendExperimentTitle = new TextView(getActivity());
                    legendExperimentTitle.setTextColor(Color.parseColor("#6e8285"));
                    legendExperimentTitle.setTextSize(22);
                    legendExperimentTitle.setMaxLines(1);
                    legendExperimentTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    legendExperimentTitle.setText(getString(R.string.legend));

                    legendTitleContainer.addView(expandLegendIcon);
                    legendTitleContainer.addView(legendExperimentTitle);

                    // tapping the title toggles the legend
                    legendTitleContainer.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    LinearLayout layout = (LinearLayout) v;
                                    layout.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    LinearLayout layout = (LinearLayout) v;
                                    layout.getBackground().clearColorFilter();
                                    v.invalidate();
                                    break;
                                }
                            }
                            // The gesture detector decides whether the event completes a tap.
                            // Returning true consumes every event, which keeps ACTION_UP and
                            // ACTION_CANCEL arriving so the highlight filter is always cleared.
                            if(gestureDetector.onTouchEvent(event)){
                                if(legendContainer.getVisibility() == View.VISIBLE){
                                    legendContainer.setVisibility(View.GONE);
                                    expandLegendIcon.setBackgroundResource(R.drawable.ic_arrow_drop_right);
                                }
                                else{
                                    legendContainer.setVisibility(View.VISIBLE);
                                    expandLegendIcon.setBackgroundResource(R.drawable.ic_arrow_drop_down);
                                    // The scroll is posted so that it runs after the newly visible
                                    // legend has been laid out. Otherwise FOCUS_DOWN would scroll
                                    // to the old bottom.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                        }
                                    });
                                }
                            }
                            return true;
                        }
                    });
                    LinearLayout.LayoutParams legendExperimentTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    legendExperimentTitleParams.setMargins(0, 10, 0, 10);
                    legendExperimentTitle.setLayoutParams(legendExperimentTitleParams);

                    for (int j = 0; j < sampleNames.size(); j++) {
                        final int myColor;
                        final String myName = ((String) sampleNames.get(j));
                        // Colors are matched to samples by index only when both lists have the
                        // same size. Otherwise each sample gets a new random color, which is also
                        // appended to graphColors.
                        if(graphColors.size() == sampleNames.size()){
                            myColor = (int)graphColors.get(j);
                        }
                        else{
                            myColor = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255), colorRandom.nextInt(255));
                            graphColors.add(myColor);
                        }

                        // This is called from onPostExecute on the main thread, so runOnUiThread
                        // runs the row builder at once.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout ll = new LinearLayout(getActivity());
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                                ll.setLayoutParams(llParams);

                                RelativeLayout colorHolder = new RelativeLayout(getActivity());
                                LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                holderParams.setMargins(0, 4, 10, 0);
                                colorHolder.setLayoutParams(holderParams);

                                ImageView redBorder = new ImageView(getActivity());
                                redBorder.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                // The grey 20x20 square behind the 18x18 color square with 1px
                                // margins gives a 1px frame, since 1 + 18 + 1 = 20.
                                LinearLayout.LayoutParams redBorderParams = new LinearLayout.LayoutParams(20, 20);
                                redBorder.setLayoutParams(redBorderParams);

                                ImageView colorImage = new ImageView(getActivity());
                                colorImage.setBackgroundColor(myColor);
                                RelativeLayout.LayoutParams colorImageParams = new RelativeLayout.LayoutParams(18, 18);
                                colorImageParams.setMargins(1, 1, 1, 1);
                                colorImage.setLayoutParams(colorImageParams);

                                colorHolder.addView(redBorder);
                                colorHolder.addView(colorImage);

                                TextView name = new TextView(getActivity());
                                name.setTextColor(Color.BLACK);
                                name.setTextSize(18);
                                name.setMaxLines(1);
                                name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                name.setText(myName);
                                name.setTypeface(boldTypeface);

                                ll.addView(colorHolder);
                                ll.addView(name);

                                legendContainer.addView(ll);
                            }
                        });
                    }
                }

                drawGraphs(categories, sampleNames);

                // The graph area takes 70% of the screen height. For example, 1920 gives 1344.
                graphContainer.getLayoutParams().height = (int)(screenHeight * 0.7);
                graphContainer.setVisibility(View.VISIBLE);
            }
            else{ //we should re-compute everything - the json containing the results needs to be created first
                SmartLog.d(logTag, "Need to recompute all");
                // Recomputing requires a stored product serial number. Without one the user is
                // told to connect and the activity is closed.
                if(!"".equals(preferences.getString(context.getString(R.string.product_sn_shared_pref), ""))){
                    // "numerical" takes precedence. createFinalResults3 runs only when neither
                    // "numerical" nor "color" is selected. With "color" alone, finalResults keeps
                    // its previous value, which is "" unless it was set earlier.
                    if(selectedAnalysisTypes.indexOf("numerical") != -1){
                        finalResults = createFinalResults2();
                    }
                    else if(selectedAnalysisTypes.indexOf("color") == -1){
                        finalResults = createFinalResults3();
                    }
                    if(!"".equals(finalResults)){
                        new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected void onPreExecute() {

                            }

                            @Override
                            protected Void doInBackground(Void... voids) {
                                try{
                                    // parseFinalResults is posted to the main looper, so it runs
                                    // on the main thread. This try only covers the posting, not
                                    // exceptions thrown inside parseFinalResults.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            parseFinalResults();
                                        }
                                    });
                                }
                                catch (Exception e){
                                    SmartLog.e(logTag, "An error occurred while parsing final results. So everything is re-computed. ERROR: "+e.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Runs on the main thread after the background work returns.
                                dialogTitle.setVisibility(View.GONE);
                            }
                        }.execute();
                    }
                    else{
                        // An empty finalResults means nothing can be shown, so confirming the
                        // dialog closes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.error_creating_json_to_be_uploaded);
                        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                //go back to the caller
                                getActivity().finish();
                            }
                        });
                        builder.show();
                    }
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.error_results_please_connect_to_smart_device);
                    builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //go back to the caller
                            getActivity().finish();
                        }
                    });
                    builder.show();
                }
            }
            // Reached on every path. In the recompute path the dialog was never shown, so
            // isShowing is false. The try keeps a dismiss on a window that is already gone from
            // crashing onPostExecute.
            try{
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            catch (Exception ex){
                SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
            }

        }
    }
}
