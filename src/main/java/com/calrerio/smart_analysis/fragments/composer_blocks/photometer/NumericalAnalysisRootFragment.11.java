package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ACETIC_ACID_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ENABLE_PARALLEL_ANALYSIS;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_LOW_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IPT_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IS_LESAFFRE_QR;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.LEDS_NUMBER;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.PH_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.TOTAL_ACIDITY_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.WAT_PARAM;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationDescriptor;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.NonSwipeableViewPager;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Root fragment of a numerical analysis block. It builds the dialogs used for taking a reference
 * reading and wires the step buttons and timers. It resolves the calibration function from the kit
 * batch, the box bulk code, the QR JSON and the local database, then pushes lambda, unit,
 * thresholds and calibration to ExecutorActivity. On a recovered analysis it rebuilds the screen
 * for the saved pager position instead of reparsing everything.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    int screenWidth;
    int screenHeight;

    private SharedPreferences sharedPref;

    private GestureDetector gestureDetector;

    private ExecutorActivity executorActivity;

    private Dialog alert4;

    private float lambda;

    private NonSwipeableViewPager mPager;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    private TextView timerTitleTV;
    private ImageView material6;
    private TextView material6TV;

    private RelativeLayout rootContainer;
    private ImageView bottomBg;

    private ProgressDialog progressDialog;

    private RelativeLayout serialOrParallelContainer;
    private ScrollView serialOrParallelContainerSV;
    private LinearLayout serialButton;
    private LinearLayout parallelButton;
    private ImageView parallelButtonIV;
    private TextView requiredOvenTV;

    /**
     * Three states: null means the user has not chosen yet and the serial/parallel chooser is
     * shown; true means serial; false means parallel. The pager adapter is attached only once this
     * value is non-null, or when parallel analysis is disabled.
     */
    private Boolean serialExecution = null;

    private RelativeLayout glucFructSucroseContainer;
    private ProgressBar progressBar;
    private TextView timerValue;
    private ObjectAnimator timerBarAnimation;
    private CountDownTimer countDownTimer;
    private ImageButton skipTimerButton;
    private RelativeLayout containerRL;
    private RelativeLayout circleBackground;

    private RelativeLayout glucFructSucroseInstructions1Container;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage2;
    private RelativeLayout glucFructSucroseInstructions2Container;
    private FrameLayout glucFructSucroseTimerContainer;
    private Button displayTimerButton;
    private Button displayScreen2;
    private Button displayTimerButton2;

    /**
     * Becomes true only when alert4 opens instead of starting the reference reading.
     */
    private boolean waitingForCuvetteChange = false;

    /**
     * Timer durations in milliseconds, derived from the seconds given in the QR or in params.
     */
    private int firstTimerDuration;
    private int secondTimerDuration;

    private Button editButton;
    private LinearLayout topBar;

    /**
     * Grade 0 means no calibration was resolved. Grade 1 uses two "_"-separated coefficients and
     * grade 2 uses three. Version -1 from the QR means the database copy is never consulted.
     */
    private int calibrationGrade = 0;
    private String calibrationEquationParameters = "";
    private int calibrationVersion = 0;
    private String stringResourceTitle;
    private String molecule = "";
    private ArrayList<String> materialsLabelsResources = new ArrayList<>();
    private ArrayList<String> materialImagesResources = new ArrayList<>();
    private ArrayList<String> step2ImagesResources = new ArrayList<>();
    private String step5Title = "";
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private ArrayList<String> step5LabelsResources = new ArrayList<>();
    private String step2Title = "";
    /**
     * Taken from the QR root object, or from params when there is no QR JSON. phConstant is set
     * only for pH kits.
     */
    private float lowerThreshold, upperThreshold, phConstant;
    private String measureUnit;

    private LinearLayout containerLL;
    private ImageView material1;
    private ImageView material2;
    private ImageView material3;
    private ImageView arrow1;
    private ImageView material7;
    private ImageView material8;
    private ImageView arrow2;
    private TextView material1TV;
    private TextView material2TV;
    private TextView material5TV;
    private LinearLayout ethanolFlow2Container;
    private LinearLayout normalEthanolButton;
    private LinearLayout extendedRangeEthanolButton;
    private TextView ethanolLowTV;
    private TextView ethanolHighTV;
    private TextView ethanolRangeSuggestion;

    private AlertDialog alert1;
    private AlertDialog alert2;
    private AlertDialog alert3;
    private PagerAdapter mPagerAdapter;

    private MainDbDataSource datasource;

    /**
     * Decides whether onCreateView parses a fresh QR or restores the saved position and sample
     * state.
     */
    private boolean recoverFromPastAnalysis = false;

    private boolean displayIPTContainer = false;
    private boolean samplesNumberSet = false;

    private Fragment fragment;

    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private String iptLeftColumnText = "";
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    /**
     * Once the user confirms stopping the timers this stays true, and later taps only show a
     * snackbar.
     */
    private boolean timersAlreadyStopped = false;

    /**
     * currentPosition is the pager index restored on recovery. analyzedSamples is the 0-based
     * index of the current sample within samplesNumber.
     */
    private int currentPosition = 0;
    private int samplesNumber = 0;
    private int analyzedSamples = 0;

    private boolean requestingRef;
    private String currentSampleRefValues = "";

    /**
     * An empty temperatureT2WhenRefWasTaken, combined with the skip-warmup flag, triggers
     * updateRef on recovery.
     */
    private boolean updatingRefDueToTemperature;
    private String temperatureT2WhenRefWasTaken;

    private String classId;
    private String id;
    /**
     * params is parsed as a positional JSON array when the QR carries no numerical JSON.
     */
    private String params;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.numerical_analysis_root_fragment, container, false);

        datasource = new MainDbDataSource(getActivity());

        SmartLog.d("NumericalAnalysisRootFragment", "I am NumericalAnalysisRootFragment and params = " + params);
        fragment = this;
        numericalAnalysisRootFragment = this;

        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean enableParallelAnalysis = sharedPref.getBoolean(getString(R.string.enable_parallel_analysis_shared_pref), ENABLE_PARALLEL_ANALYSIS);
        // executorActivity must already be set when the view is created, because it is
        // dereferenced here. displayIPTContainer is true only when the kit type is IPT.
        displayIPTContainer = executorActivity.getKitType().equals(ConstantsAndUtils.IPT_PARAM);

        // With parallel analysis disabled, serial mode is forced, so serialExecution is non-null
        // and the chooser is never shown.
        if (!enableParallelAnalysis) {
            serialExecution = true;
            executorActivity.setColExecution("S");
        }

        // The touch handlers below act only when this detector reports the event as handled.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // The progress dialog is indeterminate and not cancelable, so the user cannot dismiss it
        // while a reading is pending.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());
        // OK has no action of its own; the dialog only closes.
        alertDialogBuilder1.setMessage(R.string.board_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alert1 = alertDialogBuilder1.create();

        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(getActivity());
        // alert2 asks for an empty cuvette holder before taking the reference. On a V3 board that
        // still detects a cuvette, it opens alert4 instead of reading. Otherwise it shows the
        // progress dialog, sets requestingRef and sends the reading command.
        alertDialogBuilder2.setMessage(R.string.check_cuvette_holder_is_empty)
                .setTitle(R.string.alert)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (ConstantsAndUtils.IS_SMART_V3 && ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                            alert2.dismiss();
                            waitingForCuvetteChange = true;
                            alert4.show();
                        } else {
                            alert2.dismiss();

                            // The progress dialog may already be open from an earlier request, so
                            // it is shown only when it is not already visible.
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }

                            // requestingRef is set before the commands go out.
                            requestingRef = true;

                            // Ethanol kits, or builds with TURN_ONLY_SPECIFICS_LEDS_ON set,
                            // configure the LED values first and then switch on each LED from 0 to
                            // LEDS_NUMBER-1 one command at a time. All other kits send a single
                            // "spectrum" command. Inside this loop, the local params map shadows
                            // the params field.
                            if (TURN_ONLY_SPECIFICS_LEDS_ON || executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) || executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                                ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                                for (int x = 0; x < LEDS_NUMBER; x++) {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("parameter_id", "" + x);
                                    NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
                                }
                            } else {
                                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                            }
                        }
                    }
                });
        alert2 = alertDialogBuilder2.create();

        // alert4 is not cancelable and its OK button is hidden, so the user cannot close it from
        // this screen. waitingForCuvetteChange is set true when it opens.
        alert4 = new Dialog(getActivity());
        alert4.setContentView(R.layout.wrong_cuvette_presence);
        alert4.setCancelable(false);
        TextView alert4text = (TextView) alert4.findViewById(R.id.wrong_cuvette_presence_text);
        alert4text.setText(R.string.remove_cuvette_as_requested);
        Button alrt4button = (Button) alert4.findViewById(R.id.okButton);
        alrt4button.setVisibility(View.GONE);


        AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(getActivity());
        alertDialogBuilder3.setMessage(R.string.if_there_was_a_cuvette_put_it_back_in)
                .setTitle(R.string.alert)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    // Dismissing alert3 clears updatingRefDueToTemperature.
                    public void onClick(DialogInterface dialog, int id) {
                        alert3.dismiss();
                        updatingRefDueToTemperature = false;
                    }
                });
        alert3 = alertDialogBuilder3.create();

        mPager = rootView.findViewById(R.id.pager);
        bottomBg = rootView.findViewById(R.id.bottomBg);
        containerRL = rootView.findViewById(R.id.containerRL);
        rootContainer = rootView.findViewById(R.id.rootContainer);

        serialOrParallelContainer = rootView.findViewById(R.id.serialOrParallelContainer);
        serialOrParallelContainerSV = rootView.findViewById(R.id.serialOrParallelContainerSV);
        serialButton = rootView.findViewById(R.id.serialButton);
        parallelButton = rootView.findViewById(R.id.parallelButton);
        parallelButtonIV = rootView.findViewById(R.id.parallelButtonIV);
        requiredOvenTV = rootView.findViewById(R.id.requiredOvenTV);

        glucFructSucroseContainer = rootView.findViewById(R.id.glucFructSucroseContainer);

        progressBar = rootView.findViewById(R.id.progressBar);
        timerValue = rootView.findViewById(R.id.timerValue);
        skipTimerButton = rootView.findViewById(R.id.skipTimerButton);

        glucFructSucroseInstructions1Container = rootView.findViewById(R.id.glucFructSucroseInstructions1Container);
        glucFructSucroseInstructions1ContainerPage2 = rootView.findViewById(R.id.glucFructSucroseInstructions1ContainerPage2);

        glucFructSucroseInstructions2Container = rootView.findViewById(R.id.glucFructSucroseInstructions2Container);
        glucFructSucroseTimerContainer = rootView.findViewById(R.id.glucFructSucroseTimerContainer);
        displayTimerButton = rootView.findViewById(R.id.displayTimerButton);

        displayScreen2 = rootView.findViewById(R.id.displayScreen2);
        displayTimerButton2 = rootView.findViewById(R.id.displayTimerButton2);

        circleBackground = rootView.findViewById(R.id.circleBackground);
        timerTitleTV = (TextView) rootView.findViewById(R.id.timerTitleTV);

        material1 = rootView.findViewById(R.id.material1);
        material2 = rootView.findViewById(R.id.material2);
        material3 = rootView.findViewById(R.id.material3);
        arrow1 = rootView.findViewById(R.id.arrow1);
        material7 = rootView.findViewById(R.id.material7);
        material8 = rootView.findViewById(R.id.material8);
        arrow2 = rootView.findViewById(R.id.arrow2);
        material1TV = rootView.findViewById(R.id.material1TV);
        material2TV = rootView.findViewById(R.id.material2TV);
        material5TV = rootView.findViewById(R.id.material5TV);
        material6 = rootView.findViewById(R.id.material6);
        material6TV = rootView.findViewById(R.id.material6TV);

        containerLL = rootView.findViewById(R.id.containerLL);
        ethanolFlow2Container = rootView.findViewById(R.id.ethanolFlow2Container);
        normalEthanolButton = rootView.findViewById(R.id.normalEthanolButton);
        extendedRangeEthanolButton = rootView.findViewById(R.id.extendedRangeEthanolButton);
        ethanolLowTV = rootView.findViewById(R.id.ethanolLowTV);
        ethanolHighTV = rootView.findViewById(R.id.ethanolHighTV);
        ethanolRangeSuggestion = rootView.findViewById(R.id.ethanolRangeSuggestion);

        // WAT kits run the parallel mode with cuvettes and need no oven, so the oven requirement
        // text is hidden. Other kits show the parallel oven image and an underlined requirement
        // hint.
        if (WAT_PARAM.equals(getKitType())) {
            parallelButtonIV.setImageResource(R.drawable.parallel_cuvettes);
            requiredOvenTV.setVisibility(View.GONE);
        } else {
            parallelButtonIV.setImageResource(R.drawable.parallel_oven);
            requiredOvenTV.setText(Html.fromHtml(getString(R.string.numerical_analysis_parallel_requirements)));
            requiredOvenTV.setPaintFlags(requiredOvenTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            requiredOvenTV.setVisibility(View.VISIBLE);
        }

        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {

                        ImageButton view = (ImageButton) v;
                        view.getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();


                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        ImageButton view = (ImageButton) v;
                        //clear the overlay
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }

                // The highlight switch above runs for every event. The action runs only when
                // gestureDetector reports the event as handled.
                if (gestureDetector.onTouchEvent(event)) {

                    if (!timersAlreadyStopped) {

                        // The button is disabled while the confirmation dialog is open, so
                        // repeated taps cannot stack dialogs. Only "Cancel" enables it again.
                        skipTimerButton.setEnabled(false);

                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (timerBarAnimation != null) {
                                            timerBarAnimation.cancel();
                                        }

                                        // cancel() alone does not call onFinish(), so it is
                                        // invoked by hand to run the end-of-timer logic at once.
                                        // timersAlreadyStopped is set afterwards and
                                        // skipTimerButton stays disabled, so the skip can happen
                                        // only once.
                                        if (countDownTimer != null) {
                                            countDownTimer.cancel();
                                            countDownTimer.onFinish();
                                        }

                                        timersAlreadyStopped = true;

                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        skipTimerButton.setEnabled(true);
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();

                    } else {

                        Snackbar snackbar = Snackbar.make(containerRL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                        snackbarTextView.setTextColor(Color.WHITE);
                        snackbar.show();

                    }

                }

                // The touch is always consumed, so the view receives the full DOWN/UP sequence and
                // the highlight is cleared. The view's own click handling never runs for this
                // button.
                return true;
            }
        });

        displayTimerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {

                        Button view = (Button) v;
                        view.getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();


                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        Button view = (Button) v;
                        //clear the overlay
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {

                    // A parallel run first goes through the second instructions screen. Serial
                    // runs, and runs where nothing has been chosen yet, go straight to the timer
                    // screen.
                    if (serialExecution == null) {
                        displayHydrolizationTimerScreen();
                    } else {
                        if (!serialExecution) {
                            displayHydrolizationInstructions2Screen();
                        } else {
                            displayHydrolizationTimerScreen();
                        }
                    }

                }

                return true;
            }
        });

        displayScreen2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {

                        Button view = (Button) v;
                        view.getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();


                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        Button view = (Button) v;
                        //clear the overlay
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }

                // Moves from instructions page 1 to page 2. The image and text depend on
                // isSerial().
                if (gestureDetector.onTouchEvent(event)) {

                    if (isSerial()) {
                        material6.setImageResource(R.drawable.l_smart);
                        material6TV.setText(R.string.instruction_transfer_sample_gluc_fruct_sucrose_5);
                    } else {
                        material6.setImageResource(R.drawable.parallel_oven);
                        material6TV.setText(R.string.instruction_transfer_sample_gluc_fruct_sucrose_5_parallel);
                    }

                    glucFructSucroseInstructions1ContainerPage2.setVisibility(View.VISIBLE);
                    glucFructSucroseInstructions1Container.setVisibility(View.GONE);

                }

                return true;
            }
        });

        displayTimerButton2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {

                        Button view = (Button) v;
                        view.getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();


                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        Button view = (Button) v;
                        //clear the overlay
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }

                // Unlike displayTimerButton, this button always opens the timer screen, whatever
                // the execution mode.
                if (gestureDetector.onTouchEvent(event)) {
                    displayHydrolizationTimerScreen();
                }

                return true;
            }
        });

        serialButton.setOnClickListener(view -> onSerialButtonClick(view));

        parallelButton.setOnClickListener(view -> onParallelButtonClick(view));

        extendedRangeEthanolButton.setOnClickListener(view -> onExtendedRangeEthanolButtonClick(view));

        normalEthanolButton.setOnClickListener(view -> onNormalEthanolButtonClick(view));

        // IPT analyses always run in parallel, without asking the user
        if (serialExecution == null && displayIPTContainer) {
            serialExecution = false;
            serialOrParallelContainerSV.setVisibility(View.GONE);
            bottomBg.setVisibility(View.GONE);
            rootContainer.setVisibility(View.VISIBLE);

            if (!((ExecutorActivity) getActivity()).getKitType().equals(IPT_PARAM)) {
                executorActivity.setOvenSlotsContainer(0);
            }

            ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
            mPagerAdapter = pagerAdapter;
            mPager.setAdapter(mPagerAdapter);
            mPager.setOffscreenPageLimit(1);

            if (mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
            }

            executorActivity.setColExecution("P");
            saveState();
        }

        // "{}" means the QR carries no numerical JSON, and the values then come from the params
        // field.
        String qrCodeParams = ((ExecutorActivity) getActivity()).getNumericalAnalysisJson();

        if (serialExecution == null) {
            serialOrParallelContainerSV.setVisibility(View.VISIBLE);
        } else {
            serialOrParallelContainerSV.setVisibility(View.GONE);
            bottomBg.setVisibility(View.GONE);
            rootContainer.setVisibility(View.VISIBLE);

            ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
            mPagerAdapter = pagerAdapter;
            mPager.setAdapter(mPagerAdapter);
            mPager.setOffscreenPageLimit(1);
        }

        // A fresh analysis parses everything and then saves state. A recovered analysis keeps the
        // values it already holds and rebuilds the UI for currentPosition.
        if (!recoverFromPastAnalysis) {

            if (!"{}".equals(qrCodeParams)) {

                // The QR content must contain at least one "|". Element [1] is the parameter code
                // compared with the *_PARAM constants below. This line is outside the try, so a
                // missing separator throws out of onCreateView rather than showing the error
                // dialog.
                String qrCodeParam = ((ExecutorActivity) getActivity()).getQrCodeContent().split("\\|")[1];
                JsonObject testRootObject = new JsonParser().parse(qrCodeParams).getAsJsonObject();

                String idFlow = testRootObject.getAsJsonPrimitive("flow_id").getAsString();
                // The flow definition is looked up by flow_id. A result of "{}" skips the whole
                // setup block, which leaves title, lambda, thresholds, timers and calibration at
                // their defaults without showing any error.
                String numericalAnalysisFlowBasedOnQRCodeId = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(idFlow);

                // The imported QR flag is reassigned on every parse. It is true only for ethanol
                // or ethanol-low codes whose JSON has "ls" equal to 1, so any other QR clears it.
                // The short-circuit && keeps getAsInt from being called when "ls" is absent.
                IS_LESAFFRE_QR = (qrCodeParam.equals(ETHANOL_PARAM) || qrCodeParam.equals(ETHANOL_LOW_PARAM)) && testRootObject.has("ls") && testRootObject.getAsJsonPrimitive("ls").getAsInt() == 1;

                if (!"{}".equals(numericalAnalysisFlowBasedOnQRCodeId)) {

                    // Any parse error or missing key in the block below ends in a non-cancelable
                    // dialog that deletes the history record and finishes the activity. Fields
                    // assigned before the failing line stay set.
                    try {

                        JsonObject testObject = new JsonParser().parse(numericalAnalysisFlowBasedOnQRCodeId).getAsJsonObject();

                        stringResourceTitle = testObject.getAsJsonPrimitive("title").getAsString();

                        lambda = Float.parseFloat(testObject.getAsJsonPrimitive("lambda").getAsString());

                        step5Title = testObject.getAsJsonPrimitive("s5_title").getAsString();

                        step2Title = testObject.getAsJsonPrimitive("s2_title").getAsString();

                        molecule = testObject.getAsJsonPrimitive("molecule").getAsString();

                        // Thresholds, timers and unit come from the QR root object. Title, lambda,
                        // step titles and molecule come from the flow definition, so the two
                        // sources must be kept apart when adding keys.
                        lowerThreshold = Float.parseFloat(testRootObject.getAsJsonPrimitive("low_th").getAsString());

                        upperThreshold = Float.parseFloat(testRootObject.getAsJsonPrimitive("up_th").getAsString());

                        // The JSON carries seconds and the timers work in milliseconds. For
                        // example, "90" gives 90000. A value above 2147483 seconds overflows int
                        // after the multiplication.
                        firstTimerDuration = Integer.parseInt(testRootObject.getAsJsonPrimitive("tim1").getAsString()) * 1000;
                        secondTimerDuration = Integer.parseInt(testRootObject.getAsJsonPrimitive("tim2").getAsString()) * 1000;

                        measureUnit = testRootObject.getAsJsonPrimitive("unit").getAsString();

                        // The "const" key is read only for pH kits. Other kits leave phConstant at
                        // its previous value. A pH QR without "const" throws into the catch and
                        // shows the error dialog.
                        if (qrCodeParam.equals(PH_PARAM)) {
                            phConstant = Float.parseFloat(testRootObject.getAsJsonPrimitive("const").getAsString());
                            SmartLog.d("NumericalAnalysisRootFragment", "PH_TEST: setting phConstant to " + phConstant);
                        }

                        String kitType = ((ExecutorActivity) getActivity()).getKitType();
                        String box = ((ExecutorActivity) getActivity()).getBox();
                        String batch = ((ExecutorActivity) getActivity()).getBatch();
                        // The bulk code is the two characters just before the last two of the box
                        // string. For example, box "ABC0312" has length 7, so substring(3, 5)
                        // gives "03". A box shorter than 4 characters throws
                        // StringIndexOutOfBoundsException, which the surrounding catch turns into
                        // the QR error dialog.
                        String bulk = box.substring(box.length() - 4, box.length() - 2);

                        // For ethanol kits, this branch is taken only when both
                        // CORRECTION_FACTOR_A_3 and CORRECTION_FACTOR_B_3 are non-empty. The batch
                        // table here then wins over the QR, and the QR array is read only for
                        // batches not listed. Without those constants, the else branch uses a
                        // second batch table whose coefficients differ for the same batch names,
                        // so one batch can resolve to different functions depending on those two
                        // constants.
                        if ((kitType.equals(ETHANOL_PARAM) || kitType.equals(ETHANOL_LOW_PARAM)) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_3) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_B_3)) {

                            SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : The kit is Ethanol and the Smart contains the 425 constants : " + ConstantsAndUtils.CORRECTION_FACTOR_A_3 + " and " + ConstantsAndUtils.CORRECTION_FACTOR_B_3);

                            // First match wins. Each string must hold exactly as many
                            // "_"-separated numbers as the grade needs: two for grade 1 and three
                            // for grade 2. A batch missing from this chain falls through to the QR
                            // calibration array.
                            if (batch.equals("GRAL013")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0653_-0.0318";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL013 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL014")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0653_-0.0318";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL014 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL015")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL015 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL016")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL016 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL017")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0008_-0.0719_-0.0308";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL017 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL018")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0653_-0.0318";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL018 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL019")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0014_-0.0719_-0.0607";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL019 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL020")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0009_-0.0704_-0.0376";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL020 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL021")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0016_-0.0743_-0.0459";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL021 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL023")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL023 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL024")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0004_-0.0663_-0.0228";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL024 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL025")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL025 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL026")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0008_-0.0703_-0.0237";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL026 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL027")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0012_-0.0745_-0.0239";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL027 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL028")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL028 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL029")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0553_-0.0581";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL029 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL030")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0581_-0.044";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL030 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL031")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0688_-0.0335";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL031 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL032")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0605_-0.0419";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL032 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL033")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0605_-0.0419";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL033 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL036")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0003_-0.07_-0.0245";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL036 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL037")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0688_-0.0335";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL037 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL038")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL038 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL039")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0009_-0.0733_-0.028";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL039 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL040")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0018_-0.0905_0.0162";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL040 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL041")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0638_-0.0335";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL041 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0041")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0638_-0.0335";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0041 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0042")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0638_-0.0335";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0042 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0043")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0019_-0.0768_-0.0395";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0043 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0044")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0638_-0.0335";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0044 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0045")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0045" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0046")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0688_-0.0335";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0046" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0047")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0013_-0.0743_-0.0457";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0047" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0048")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0013_-0.0743_-0.0457";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0048" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0049")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0049" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0050")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0013_-0.0743_-0.0457";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0050" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0051")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0638_-0.0335";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0051" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0052")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0014_-0.063_-0.0595";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0052" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0053")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0053" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0054")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0447";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0054" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0055")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0447";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0055" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0056")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0447";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0056" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0057")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0605_-0.0602";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0057" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0058")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0593_-0.0579";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0058" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0059")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0593_-0.0579";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0059" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0060")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0565_-0.0687";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0060" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0061")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0648_-0.0424";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0061" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0062")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0648_-0.0424";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0062" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0063")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0447";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0063" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0064")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0447";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0064" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0065")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0447";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0065" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0066")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0619_-0.0418";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0066" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0067")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0571_-0.0667";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0067" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0068")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0619_-0.0418";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0068" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0069")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0612_-0.045";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0069" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0070")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0605_-0.0602";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0070" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0071")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0612_-0.045";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0071" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0072")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0634_-0.0196";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0072" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0074")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0608_-0.0223";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0074" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0075")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0608_-0.0223";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0075" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0077")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0571_-0.0667";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0077" + calibrationEquationParameters);
                            } else if (batch.equals("ALLO0001")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-4.8671_-0.0223";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ALLO0001" + calibrationEquationParameters);
                            } else if (batch.equals("ALLO0003")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-4.5674_-0.0667";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ALLO0003" + calibrationEquationParameters);
                            } else {

                                JsonArray calibrationParams;

                                // new_eth_calib takes precedence over calib. The suffix is added
                                // only to the local qrCodeParam, so it changes the database key
                                // and the logs but not the kit type. For example, "X" is stored as
                                // "X_new_eth_calib", which keeps this calibration apart from the
                                // plain calib entry of the same kit. Gson returns null when
                                // neither key exists, and the NullPointerException that follows
                                // lands in the catch below.
                                if (testRootObject.has("new_eth_calib")) { // the calibration JSON tag is new_eth_calib
                                    calibrationParams = testRootObject.getAsJsonArray("new_eth_calib");
                                    qrCodeParam = qrCodeParam + "_new_eth_calib";
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : The kit is new because it includes the new calibration");
                                } else { // the calibration JSON tag is calib
                                    calibrationParams = testRootObject.getAsJsonArray("calib");
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : The kit is old because it does NOT include the new calibration");
                                }

                                // The array is positional: [version, grade, c0, c1] for grade 1
                                // and [version, grade, c0, c1, c2] for grade 2. An empty first
                                // element means the QR carries no calibration, and grade and
                                // parameters keep their earlier values (grade 0 and "" unless set
                                // above). A grade other than 1 or 2 leaves the parameter string
                                // unchanged.
                                if (!"".equals(calibrationParams.get(0).getAsString())) {

                                    calibrationVersion = Integer.parseInt(calibrationParams.get(0).getAsString());
                                    SmartLog.d("NumericalAnalysisRootFragment", "The QR contains the version " + calibrationVersion + " of " + qrCodeParam + " calibration line"); // the first JSON value for calibration params is the version
                                    calibrationGrade = Integer.parseInt(calibrationParams.get(1).getAsString()); // the second JSON value for calibration params is the grade

                                    if (calibrationGrade == 1) {
                                        // Each coefficient goes through Float.parseFloat before
                                        // being joined with "_", which normalises its text form.
                                        // For example, ["3","1","-0.0634","-0.01960"] gives
                                        // version 3, grade 1 and "-0.0634_-0.0196". A non-numeric
                                        // coefficient throws into the catch below.
                                        calibrationEquationParameters = Float.parseFloat(calibrationParams.get(2).getAsString()) + "_" + Float.parseFloat(calibrationParams.get(3).getAsString());
                                    } else if (calibrationGrade == 2) {
                                        calibrationEquationParameters = Float.parseFloat(calibrationParams.get(2).getAsString()) + "_" + Float.parseFloat(calibrationParams.get(3).getAsString()) + "_" + Float.parseFloat(calibrationParams.get(4).getAsString());
                                    }

                                    // A version of -1 means use the QR coefficients for this run
                                    // only. The database is neither read nor written.
                                    if (calibrationVersion != -1) {

                                        // Reconcile the QR calibration with the copy stored under
                                        // qrCodeParam. If nothing is stored, the QR values are
                                        // inserted. If the stored version is lower, the QR values
                                        // overwrite it. If the stored version is equal or higher,
                                        // the stored grade, parameters and version replace the QR
                                        // values, so a QR carrying an older version never
                                        // downgrades the function used.
                                        CalibrationDescriptor calibrationFunctionInDb = datasource.checkIfCalibrationFunctionForACertainParamIsAlreadyInDb(qrCodeParam);

                                        if (calibrationFunctionInDb == null) {
                                            CalibrationDescriptor descriptor = new CalibrationDescriptor(qrCodeParam, calibrationVersion, calibrationEquationParameters, calibrationGrade);
                                            datasource.insertCalibrationFunctionForACertainParamInDb(descriptor);

                                        } else {

                                            if (calibrationFunctionInDb.getVersion() < calibrationVersion) {
                                                CalibrationDescriptor descriptor = new CalibrationDescriptor(qrCodeParam, calibrationVersion, calibrationEquationParameters, calibrationGrade);
                                                datasource.updateCalibrationFunctionForACertainParamInDb(descriptor);

                                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : overwritten the calibration in shared preferences");

                                            } else {
                                                String calibrationEquationParametersOnSharedPreferences = calibrationFunctionInDb.getFunctionGrade() + "_" + calibrationFunctionInDb.getFunctionParameters();
                                                calibrationGrade = calibrationFunctionInDb.getFunctionGrade();
                                                calibrationEquationParameters = calibrationFunctionInDb.getFunctionParameters();
                                                calibrationVersion = calibrationFunctionInDb.getVersion();
                                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : NOT overwritten the calibration in shared preferences");
                                            }

                                        }

                                    }

                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : used the values in the QR " + calibrationEquationParameters);

                                }

                            }

                        } else {

                            SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : the condition 'kit is Ethanol AND the 425 constants exist is false'");

                            if (kitType.equals(ACETIC_ACID_PARAM) && (bulk.equals("09") || bulk.equals("10"))) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "0.647_0.2419";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION: acetic 09 or 10 using " + calibrationEquationParameters);
                            } else if (kitType.equals(PH_PARAM) && (bulk.equals("03") || bulk.equals("04") || bulk.equals("07"))) {

                                if (bulk.equals("03")) {
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.8166_3.4972";
                                    phConstant = 0.4457F;
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION: ph 03 " + calibrationEquationParameters);
                                } else if (bulk.equals("04")) {
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.7839_3.4604";
                                    phConstant = 0.4124F;
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION: ph 04 " + calibrationEquationParameters);
                                } else if (bulk.equals("07")) {
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.7573_3.3248";
                                    phConstant = 0.3905F;
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION: ph 07 " + calibrationEquationParameters);
                                }

                                SmartLog.d("NumericalAnalysisRootFragment", "PH_TEST: after the checks phConstant is " + phConstant + " (box = " + box + ", bulk = " + bulk + ")");

                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && (bulk.equals("04") || bulk.equals("05") || bulk.equals("06"))) {

                                if (bulk.equals("04")) {
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.1345_-0.0239";
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION: tot. acidity 04 " + calibrationEquationParameters);
                                } else if (bulk.equals("05")) {
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.1236_-0.0273";
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION: tot. acidity 05 " + calibrationEquationParameters);
                                } else {
                                    // bulk is 06
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.1287_-0.0235";
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION: tot. acidity 06 " + calibrationEquationParameters);
                                }

                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT027")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1336_-0.0419";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT027 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT028")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0043_-0.1629_-0.0106";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT028 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT029")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1336_-0.0419";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT029 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT031")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1333_-0.1203";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT031 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT032")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1228_-0.034";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT032 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT033")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1336_-0.0419";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT033 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT034")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1333_-0.1203";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT034 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT036")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0031_-0.1604_-0.0121";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT036 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT037")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0035_-0.1627_-0.0107";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT037 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT038")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0035_-0.1627_-0.0107";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT038 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT039")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0041_-0.1622_-0.0025";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT039 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT040")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0041_-0.1622_-0.0025";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT040 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT041")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0041_-0.1622_-0.0025";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT041 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT042")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0041_-0.1622_-0.0025";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT042 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT043")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0041_-0.1622_-0.0025";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT043 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT044")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0035_-0.1627_-0.0107";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT044 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT045")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0036_-0.1508_-0.0143";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT045 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT046")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0036_-0.1508_-0.0143";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT046 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT047")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0034_-0.1553_0.0027";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT047 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT048")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0036_-0.1508_-0.0143";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT048 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT049")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0036_-0.1508_-0.0143";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT049 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTOT050")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0030_-0.1371_-0.0041";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTOT050 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTO0051")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0036_-0.1508_-0.0143";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTO0051 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTO0058")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1343_-0.0487";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTO0058 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTO0064")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1277_-0.0359";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTO0064 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTO0065")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1277_-0.0359";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTO0065 " + calibrationEquationParameters);
                            } else if (kitType.equals(TOTAL_ACIDITY_PARAM) && batch.equals("ACTO0079")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.1307_-0.042";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ACTO0079 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL011")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0618_-0.0172";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL011 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL012")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0672_-0.0302";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL012 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL013")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0658_-0.0231";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL013 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL014")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0658_-0.0231";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL014 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL015")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL015 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL016")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL016 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL017")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0009_-0.0720_-0.0280";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL017 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL018")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0006_-0.0658_-0.0231";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL018 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL019")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0017_-0.0759_-0.04";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL019 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL020")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0009_-0.0687_-0.0376";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL020 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL021")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0014_-0.0691_-0.0517";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL021 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL023")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL023 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL024")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0688_-0.0207";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL024 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL025")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL025 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL026")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0008_-0.0677_-0.0277";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL026 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL027")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0012_-0.0723_-0.0211";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL027 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL028")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL028 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL029")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0556_-0.0338";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL029 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL030")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0573_-0.0414";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL030 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL031")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0672_-0.0311";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL031 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL032")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.059_-0.0409";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL032 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL033")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.059_-0.0409";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL033 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL036")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0003_-0.0652_-0.0239";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL036 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL037")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0672_-0.0311";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL037 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL038")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL038 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL039")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0008_-0.0715_-0.0273";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL039 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL040")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0017_-0.0883_0.0158";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL040 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL041")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0628_-0.0234";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL041 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0041")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0628_-0.0234";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0041 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0042")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0628_-0.0234";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0042 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0043")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0019_-0.0749_-0.0386";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0043 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0044")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0628_-0.0234";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0044 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0045")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0045 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0046")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0007_-0.0672_-0.0311";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0046 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0047")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0013_-0.0725_-0.0446";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0047 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0048")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0013_-0.0725_-0.0446";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0048 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0049")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0049 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0050")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0013_-0.0725_-0.0446";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0050 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0051")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0628_-0.0234";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0051 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0052")) {
                                calibrationGrade = 2;
                                calibrationEquationParameters = "0.0014_-0.0615_-0.0581";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0052" + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0053")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0053 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0054")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0618_-0.0436";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0054 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0055")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0618_-0.0436";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0055 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0056")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0618_-0.0436";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0056 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0057")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0591_-0.0587";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0057 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0058")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0595_-0.0364";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0058 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0059")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0595_-0.0364";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0059 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0060")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0551_-0.0671";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0060 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0061")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0632_-0.0414";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0061 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0062")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0632_-0.0414";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0062 " + calibrationEquationParameters);
                            } else if ((kitType.equals(ConstantsAndUtils.ETHANOL_PARAM) || kitType.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && batch.equals("GRAL0063")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0618_-0.0436";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0063 " + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0064")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0618_-0.0436";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0064" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0065")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0618_-0.0436";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0065" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0066")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0604_-0.0408";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0066" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0067")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0557_-0.065";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0067" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0068")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0604_-0.0408";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0068" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0069")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0598_-0.0439";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0069" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0070")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0591_-0.0587";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0070" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0071")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0598_-0.0439";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0071" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0072")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0626_-0.0096";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0072" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0074")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0605_-0.0136";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0074" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0075")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0605_-0.0136";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0075" + calibrationEquationParameters);
                            } else if (batch.equals("GRAL0077")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0557_-0.065";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : GRAL0077" + calibrationEquationParameters);
                            } else if (batch.equals("ALLO0001")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-0.0557_-0.065";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ALLO0001" + calibrationEquationParameters);
                            } else if (batch.equals("ALLO0003")) {
                                calibrationGrade = 1;
                                calibrationEquationParameters = "-4.4564_-0.0651";
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : ALLO0003" + calibrationEquationParameters);
                            } else {

                                JsonArray calibrationParams = testRootObject.getAsJsonArray("calib");

                                if (!"".equals(calibrationParams.get(0).getAsString())) {

                                    calibrationVersion = Integer.parseInt(calibrationParams.get(0).getAsString());
                                    SmartLog.d("NumericalAnalysisRootFragment", "The QR contains the version " + calibrationVersion + " of " + qrCodeParam + " calibration line"); // the first JSON value for calibration params is the version
                                    calibrationGrade = Integer.parseInt(calibrationParams.get(1).getAsString()); // the second JSON value for calibration params is the grade

                                    if (calibrationGrade == 1) {
                                        calibrationEquationParameters = Float.parseFloat(calibrationParams.get(2).getAsString()) + "_" + Float.parseFloat(calibrationParams.get(3).getAsString());
                                    } else if (calibrationGrade == 2) {
                                        calibrationEquationParameters = Float.parseFloat(calibrationParams.get(2).getAsString()) + "_" + Float.parseFloat(calibrationParams.get(3).getAsString()) + "_" + Float.parseFloat(calibrationParams.get(4).getAsString());
                                    }

                                    if (calibrationVersion != -1) {

                                        CalibrationDescriptor calibrationFunctionInDb = datasource.checkIfCalibrationFunctionForACertainParamIsAlreadyInDb(qrCodeParam);

                                        if (calibrationFunctionInDb == null) {
                                            CalibrationDescriptor descriptor = new CalibrationDescriptor(qrCodeParam, calibrationVersion, calibrationEquationParameters, calibrationGrade);
                                            datasource.insertCalibrationFunctionForACertainParamInDb(descriptor);

                                        } else {

                                            if (calibrationFunctionInDb.getVersion() < calibrationVersion) {
                                                CalibrationDescriptor descriptor = new CalibrationDescriptor(qrCodeParam, calibrationVersion, calibrationEquationParameters, calibrationGrade);
                                                datasource.updateCalibrationFunctionForACertainParamInDb(descriptor);

                                            } else {
                                                String calibrationEquationParametersOnSharedPreferences = calibrationFunctionInDb.getFunctionGrade() + "_" + calibrationFunctionInDb.getFunctionParameters();
                                                calibrationGrade = calibrationFunctionInDb.getFunctionGrade();
                                                calibrationEquationParameters = calibrationFunctionInDb.getFunctionParameters();
                                                calibrationVersion = calibrationFunctionInDb.getVersion();
                                            }

                                        }

                                    }

                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : used the values in the QR " + calibrationEquationParameters);

                                }

                            }

                        }

                        // Entries are appended to the field lists, and nothing here clears them
                        // first. Every key read below must be present in the flow definition, or
                        // the catch shows the error dialog.
                        JsonArray testSelectionImagesArray = testObject.getAsJsonArray("s0_img");

                        for (int i = 0; i < testSelectionImagesArray.size(); i++) {
                            materialImagesResources.add(testSelectionImagesArray.get(i).getAsString());
                        }

                        JsonArray materialsLabelsArray = testObject.getAsJsonArray("s0_lab");

                        for (int i = 0; i < materialsLabelsArray.size(); i++) {
                            materialsLabelsResources.add(materialsLabelsArray.get(i).getAsString());
                        }

                        JsonArray imagesArray2 = testObject.getAsJsonArray("s2_img");

                        // When the smart ring test is selected, the two wine glass images are
                        // replaced by their amber variants. Every other name is passed through
                        // unchanged. The same mapping is applied to the step 5 images below.
                        for (int i = 0; i < imagesArray2.size(); i++) {
                            if (ConstantsAndUtils.smartRingTestSelected) {
                                if ("l_wine_glass_20".equals(imagesArray2.get(i).getAsString())) {
                                    step2ImagesResources.add("amber_20_pink");
                                } else if ("l_wine_glass_40".equals(imagesArray2.get(i).getAsString())) {
                                    step2ImagesResources.add("amber_40_green");
                                } else {
                                    step2ImagesResources.add(imagesArray2.get(i).getAsString());
                                }
                            } else {
                                step2ImagesResources.add(imagesArray2.get(i).getAsString());
                            }
                        }

                        JsonArray imagesArray5 = testObject.getAsJsonArray("s5_img");

                        for (int i = 0; i < imagesArray5.size(); i++) {
                            if (ConstantsAndUtils.smartRingTestSelected) {
                                if ("l_wine_glass_20".equals(imagesArray5.get(i).getAsString())) {
                                    step5ImagesResources.add("amber_20_pink");
                                } else if ("l_wine_glass_40".equals(imagesArray5.get(i).getAsString())) {
                                    step5ImagesResources.add("amber_40_green");
                                } else {
                                    step5ImagesResources.add(imagesArray5.get(i).getAsString());
                                }
                            } else {
                                step5ImagesResources.add(imagesArray5.get(i).getAsString());
                            }
                        }

                        JsonArray labelsArray5 = testObject.getAsJsonArray("s5_lab");

                        for (int i = 0; i < labelsArray5.size(); i++) {
                            step5LabelsResources.add(labelsArray5.get(i).getAsString());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        AlertDialog.Builder alertDialogBuilder5 = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder5.setMessage(R.string.numerical_analysis_qr_code_error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                                    // The dialog is not cancelable, so this button is the only
                                    // exit. It deletes the analysis history record before
                                    // finishing the activity.
                                    public void onClick(DialogInterface dialog, int id) {
                                        ((ExecutorActivity) getActivity()).deleteAnalysisHistoryRecordOnError();
                                        getActivity().finish();
                                    }
                                });

                        AlertDialog alert5 = alertDialogBuilder5.create();
                        alert5.show();
                    }

                }

            } else {

                // Used when the QR carries no numerical JSON. The params array is read by
                // position: 0 lambda, 1 timer1, 2 timer2, 3 measureUnit, 4 threshold1, 5
                // threshold2. Reordering it shifts every field. There is no try here, so a
                // malformed or short array throws out of onCreateView.
                JsonArray testRootArray = new JsonParser().parse(params).getAsJsonArray();

                JsonObject analysisRunObject = testRootArray.get(0).getAsJsonObject();
                JsonObject timer1Object = testRootArray.get(1).getAsJsonObject();
                JsonObject timer2Object = testRootArray.get(2).getAsJsonObject();
                JsonObject measureUnitObject = testRootArray.get(3).getAsJsonObject();
                JsonObject threshold1Object = testRootArray.get(4).getAsJsonObject();
                JsonObject threshold2Object = testRootArray.get(5).getAsJsonObject();

                lambda = Float.parseFloat(analysisRunObject.getAsJsonPrimitive("lambda").getAsString());

                firstTimerDuration = Integer.parseInt(timer1Object.getAsJsonPrimitive("timer1").getAsString()) * 1000;
                secondTimerDuration = Integer.parseInt(timer2Object.getAsJsonPrimitive("timer2").getAsString()) * 1000;

                measureUnit = measureUnitObject.getAsJsonPrimitive("measureUnit").getAsString();

                lowerThreshold = Float.parseFloat(threshold1Object.getAsJsonPrimitive("threshold1").getAsString());
                upperThreshold = Float.parseFloat(threshold2Object.getAsJsonPrimitive("threshold2").getAsString());

            }

            ((ExecutorActivity) getActivity()).setAnalysisLambda(lambda);
        } else {

            // On recovery, only the pH constant and its bulk overrides are recomputed from the QR.
            // Title, thresholds, timers and the calibration function are not read again here, so
            // they keep the values the fragment already holds.
            if (!"{}".equals(qrCodeParams)) {

                String qrCodeParam = ((ExecutorActivity) getActivity()).getQrCodeContent().split("\\|")[1];
                JsonObject testRootObject = new JsonParser().parse(qrCodeParams).getAsJsonObject();

                String idFlow = testRootObject.getAsJsonPrimitive("flow_id").getAsString();
                String numericalAnalysisFlowBasedOnQRCodeId = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(idFlow);

                IS_LESAFFRE_QR = (qrCodeParam.equals(ETHANOL_PARAM) || qrCodeParam.equals(ETHANOL_LOW_PARAM)) && testRootObject.has("ls") && testRootObject.getAsJsonPrimitive("ls").getAsInt() == 1;

                if (!"{}".equals(numericalAnalysisFlowBasedOnQRCodeId)) {

                    try {

                        if (qrCodeParam.equals(PH_PARAM)) {
                            phConstant = Float.parseFloat(testRootObject.getAsJsonPrimitive("const").getAsString());
                            SmartLog.d("NumericalAnalysisRootFragment", "PH_TEST: setting phConstant to " + phConstant);

                            String box = ((ExecutorActivity) getActivity()).getBox();
                            String bulk = box.substring(box.length() - 4, box.length() - 2);

                            if (bulk.equals("03") || bulk.equals("04") || bulk.equals("07")) {
                                if (bulk.equals("03")) {
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.8166_3.4972";
                                    phConstant = 0.4457F;
                                } else if (bulk.equals("04")) {
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.7839_3.4604";
                                    phConstant = 0.4124F;
                                } else if (bulk.equals("07")) {
                                    calibrationGrade = 1;
                                    calibrationEquationParameters = "-0.7573_3.3248";
                                    phConstant = 0.3905F;
                                }
                            }

                            SmartLog.d("NumericalAnalysisRootFragment", "PH_TEST: after the checks phConstant is " + phConstant + " (box = " + box + ", bulk = " + bulk + ")");

                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        AlertDialog.Builder alertDialogBuilder5 = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder5.setMessage(R.string.numerical_analysis_qr_code_error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ((ExecutorActivity) getActivity()).deleteAnalysisHistoryRecordOnError();
                                        getActivity().finish();
                                    }
                                });

                        AlertDialog alert5 = alertDialogBuilder5.create();
                        alert5.show();
                    }

                }

            }

            // With skip-warmup enabled, a recovered analysis refreshes the reference when no T2
            // temperature was stored for it, in either of two cases: in serial mode only when the
            // A1 and A2 lists of the current sample have the same size, and in parallel mode
            // always. currentCalibrationSample is dereferenced here, so it must be non-null on
            // this path. A null temperature string does not match "", so in that case no refresh
            // happens.
            if (NEW_SKIP_WARMUP_ENABLED && (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size() || !isSerial())
                    && "".equals(temperatureT2WhenRefWasTaken)) {
                updateRef();
            }

        }

        // Shared preferences are written only when a calibration was resolved, so a run with grade
        // 0 leaves the previously stored function untouched. The activity still receives grade 0
        // and the empty parameter string just below.
        if (calibrationGrade > 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(getString(R.string.calibration_equation_grade_shared_pref), calibrationGrade);
            editor.putString(getString(R.string.calibration_equation_params_shared_pref), calibrationEquationParameters);
            editor.apply();
        }

        ((ExecutorActivity) getActivity()).setCalibrationFunctionGrade(calibrationGrade);
        ((ExecutorActivity) getActivity()).setCalibrationFunctionParameters(calibrationEquationParameters);
        ((ExecutorActivity) getActivity()).setCalibrationFunctionVersion(calibrationVersion);

        // -1 is the sentinel for a missing lambda. On a fresh run the activity value was just set
        // from lambda. On recovery it is set again afterwards, in the recovery block.
        if (((ExecutorActivity) getActivity()).getAnalysisLambda() == -1) {
            noLambdaProvided();
        }

        ((ExecutorActivity) getActivity()).setAnalysisMeasureUnit(measureUnit);
        ((ExecutorActivity) getActivity()).setAnalysisThresholds(lowerThreshold, upperThreshold);

        // The top bar and edit button start hidden. On recovery the top bar is shown again from
        // position 2 onward.
        topBar = rootView.findViewById(R.id.topBar);
        topBar.setVisibility(View.GONE);

        editButton = rootView.findViewById(R.id.editButton);
        editButton.setVisibility(View.GONE);

        // When parallel analysis is disabled, the pager adapter is set here as well.
        if (!enableParallelAnalysis) {

            ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
            mPagerAdapter = pagerAdapter;
            mPager.setAdapter(mPagerAdapter);
            mPager.setOffscreenPageLimit(1);

        }

        // Lambda is set again on recovery, and the preparation subtitle is added before the step
        // label is replaced below.
        if (recoverFromPastAnalysis) {

            ((ExecutorActivity) getActivity()).setAnalysisLambda(lambda);
            ((ExecutorActivity) getActivity()).addSubtitleLabelToLeftExecutor(getString(R.string.preparation_title));

            // The IPT wine colour is restored from currentSampleBatch. RED, ROSE and WHITE set the
            // left column text. Any other non-empty value keeps the previous text but still
            // updates the sample batch. An empty value opens the colour dialog.
            if (displayIPTContainer) {

                if (!"".equals(currentSampleBatch)) {
                    switch (currentSampleBatch) {
                        case "RED":
                            iptLeftColumnText = getString(R.string.red_wine);
                            break;
                        case "ROSE":
                            iptLeftColumnText = getString(R.string.rose_wine);
                            break;
                        case "WHITE":
                            iptLeftColumnText = getString(R.string.white_wine);
                            break;
                        default:
                            break;
                    }

                    executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                    executorActivity.updateNumericalAnalysisSampleDataBatch(currentCalibrationSample.getSampleName(), currentSampleBatch);
                } else {

                    // ask for IPT sample wine type
                    Dialog alertDialogBuilder5 = new Dialog(getActivity());

                    Window window = alertDialogBuilder5.getWindow();
                    window.setBackgroundDrawableResource(R.color.grey_white_1000);

                    alertDialogBuilder5.setContentView(R.layout.set_ipt_wine_color);
                    alertDialogBuilder5.setCancelable(false);

                    SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 2");

                    TextView headerTV5 = (TextView) alertDialogBuilder5.findViewById(R.id.titleTextView);
                    RadioButton redRadioButton5 = (RadioButton) alertDialogBuilder5.findViewById(R.id.radioRed);
                    RadioButton roseRadioButton5 = (RadioButton) alertDialogBuilder5.findViewById(R.id.radioRose);
                    RadioButton whiteRadioButton5 = (RadioButton) alertDialogBuilder5.findViewById(R.id.radioWhite);
                    Button okButton5 = (Button) alertDialogBuilder5.findViewById(R.id.okButton);

                    // The header uses a 1-based sample number, so analyzedSamples 0 shows sample
                    // 1.
                    headerTV5.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));

                    redRadioButton5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (((RadioButton) view).isChecked()) {
                                currentSampleBatch = "RED";
                                iptLeftColumnText = getString(R.string.red_wine);
                            }
                        }
                    });

                    roseRadioButton5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (((RadioButton) view).isChecked()) {
                                currentSampleBatch = "ROSE";
                                iptLeftColumnText = getString(R.string.rose_wine);
                            }
                        }
                    });

                    whiteRadioButton5.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (((RadioButton) view).isChecked()) {
                                currentSampleBatch = "WHITE";
                                iptLeftColumnText = getString(R.string.white_wine);
                            }
                        }
                    });

                    if (currentSampleBatch.equals("RED")) {
                        redRadioButton5.setChecked(true);
                        roseRadioButton5.setChecked(false);
                        whiteRadioButton5.setChecked(false);
                    } else if (currentSampleBatch.equals("ROSE")) {
                        redRadioButton5.setChecked(false);
                        roseRadioButton5.setChecked(true);
                        whiteRadioButton5.setChecked(false);
                    } else if (currentSampleBatch.equals("WHITE")) {
                        redRadioButton5.setChecked(false);
                        roseRadioButton5.setChecked(false);
                        whiteRadioButton5.setChecked(true);
                    }

                    // When nothing has been chosen, RED is assumed, so the OK button always has a
                    // batch and a label to save.
                    if ("".equals(currentSampleBatch)) {
                        // by default, red will be selected
                        currentSampleBatch = "RED";
                        iptLeftColumnText = getString(R.string.red_wine);
                    }

                    okButton5.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {

                                case MotionEvent.ACTION_DOWN: {

                                    Button view = (Button) v;
                                    view.getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();


                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {

                                    Button view = (Button) v;
                                    //clear the overlay
                                    view.getBackground().clearColorFilter();
                                    view.invalidate();
                                    break;
                                }
                            }

                            if (gestureDetector.onTouchEvent(event)) {

                                // The chosen colour reaches the activity and the saved state only
                                // on OK. The radio listeners above change only the fields.
                                executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                saveState();

                                // A failure to dismiss is logged instead of crashing the touch
                                // handler.
                                try {
                                    alertDialogBuilder5.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                }
                            }

                            return true;
                        }
                    });

                    // A failure to show the dialog is logged and the flow continues with the
                    // default RED batch.
                    try {
                        alertDialogBuilder5.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                    }

                }

            }

            // A run recovered on pager position 2 without stored reference values asks again for
            // an empty holder. Confirming alert2 then takes the reference.
            if (currentPosition == 2 && "".equals(currentSampleRefValues)) {

                SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 1");

                alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                alert2.show();

            }

            // serialExecution is unboxed here, so it must be non-null on recovery. Serial mode
            // passes 8 oven slots and "S". Parallel mode passes 0 except for IPT, and "P".
            if (serialExecution) {
                executorActivity.setOvenSlotsContainer(8);
                executorActivity.setColExecution("S");
            } else {

                if (!((ExecutorActivity) getActivity()).getKitType().equals(IPT_PARAM)) {
                    executorActivity.setOvenSlotsContainer(0);
                }

                executorActivity.setColExecution("P");
            }

            // Step results are indexed by analyzedSamples, and the size check keeps the index in
            // range when no result exists yet for the current sample. IPT runs do not display a
            // dilution factor.
            if (executorActivity.getStepResults().size() > analyzedSamples) {
                String dilutionFactor = ((ExperimentAnalysisData) executorActivity.getStepResults().get(analyzedSamples)).getDilutionFactor();
                if (!displayIPTContainer) {
                    executorActivity.specifySampleDilutionFactor(dilutionFactor);
                }
                String sampleId = ((ExperimentAnalysisData) executorActivity.getStepResults().get(analyzedSamples)).getSampleId();
                executorActivity.specifySampleId(sampleId);
            }

            // The sample counter is 1-based and clamped to the total. For example, analyzedSamples
            // 1 of 4 shows "2/4", and analyzedSamples 4 of 4 shows "4/4" instead of "5/4".
            if (samplesNumberSet) {

                ((ExecutorActivity) getActivity()).toggleDatasetDetailButtonVisibility(View.VISIBLE);
                ((ExecutorActivity) getActivity()).specifySamplesNumber(((analyzedSamples + 1) <= samplesNumber ? ((analyzedSamples + 1)) : samplesNumber) + "/" + samplesNumber);
                if (!displayIPTContainer) {
                    executorActivity.specifySampleDilutionFactor(currentCalibrationSample.getDilutionFactor());
                }
                executorActivity.specifySampleId(currentCalibrationSample.getSampleId());

                if (!serialExecution) {
                    // Pager positions above 6 restore the oven at the A2 stage, and positions up
                    // to 6 restore it at A1. writeXOnUnusedSlots runs after the reset so it marks
                    // slots on the restored layout.
                    if (currentPosition > 6) {
                        executorActivity.resetOvenWhenRecoveringAnalysis(analyzedSamples, "A2", samplesNumber);
                    } else {
                        executorActivity.resetOvenWhenRecoveringAnalysis(analyzedSamples, "A1", samplesNumber);
                    }
                    writeXOnUnusedSlots();
                }
            }

            // The name list is indexed the same way. An empty name leaves the current label
            // unchanged.
            if (currentCalibrationSampleNames.size() > analyzedSamples) {

                String sampleName = currentCalibrationSampleNames.get(analyzedSamples);

                if (!"".equals(sampleName)) {
                    ((ExecutorActivity) getActivity()).specifyCurrentSamplesName(sampleName);
                }
                if (!serialExecution) {
                    // The slot label follows the same position split as the oven reset above: "A1"
                    // after position 6 and "" before it.
                    if (currentPosition > 6) {
                        ((ExecutorActivity) getActivity()).highlightOvenSlot(analyzedSamples, "A1");
                    } else {
                        ((ExecutorActivity) getActivity()).highlightOvenSlot(analyzedSamples, "");
                    }
                    ((ExecutorActivity) getActivity()).animateSlot(analyzedSamples);
                }

            }

            // These checks run in ascending order on purpose. Each one overwrites the last left
            // label, so the label that remains belongs to the highest step reached. Position p
            // from 2 to 8 ends as step (p-1)/7; for example, position 5 passes the first four
            // checks and finishes on step_4_7. Reordering them, or turning them into an else-if
            // chain, would leave a lower step showing.
            if (currentPosition >= 2) {
                topBar.setVisibility(View.VISIBLE);
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_1_7));
            }

            if (currentPosition >= 3) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_2_7));
            }

            if (currentPosition >= 4) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_3_7));
            }

            if (currentPosition >= 5) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_4_7));
            }

            if (currentPosition >= 6) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_5_7));
            }

            if (currentPosition >= 7) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_6_7));
            }

            if (currentPosition >= 8) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_7_7));
            }

            // Moving the pager comes after the labels and the oven state have been restored.
            mPager.setCurrentItem(currentPosition);

        } else {
            // A fresh run saves state at once, so a restart can recover it through the recovery
            // branch.
            saveState();
        }

        return rootView;
    }

}
