package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.NonSwipeableViewPager;
import com.calrerio.smart_analysis.utils.SampleTag;
import java.util.ArrayList;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.HashMap;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CUVETTE_IS_PRESENT;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOUBLE_ETHANOL_FLOW;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_LOW_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_MODE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IS_LESAFFRE_QR;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IS_SMART_V3;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.calrerio.smart_analysis.utils.NumericalAnalysisDataSetListAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.concurrent.TimeUnit;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.*;
import com.google.gson.JsonArray;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ACETIC_ACID_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ENABLE_PARALLEL_ANALYSIS;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IPT_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.LEDS_NUMBER;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.PH_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.TOTAL_ACIDITY_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.WAT_PARAM;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Window;
import com.calrerio.smart_analysis.utils.CalibrationDescriptor;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.google.android.material.snackbar.Snackbar;
import android.content.IntentFilter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Date;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import android.annotation.SuppressLint;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * This experiment block fragment keeps its wizard state in plain instance fields: the pager, the
 * per-step fragments, dialogs, timers and receivers. Android can destroy and recreate a fragment,
 * and these declarations on their own do not carry any of this state across that.
 *
 * Root fragment of the numerical analysis block. The user first chooses serial or parallel
 * execution, plus an ethanol range where that applies. The fragment then hosts a non-swipeable
 * pager of steps, a hydrolysis countdown whose progress is saved periodically, reference
 * re-acquisition and the sample dataset dialog.
 *
 * Root block of the photometer numerical analysis. It loads the ethanol flow, opens the serial or
 * parallel start dialogs, and collects the sample names for the current session before moving to
 * the next page.
 *
 * Root fragment of the numerical analysis flow. Among others it holds the
 * dialogs for adding a sample to the dataset, for entering the analysis lambda,
 * for asking the sample tags and for deleting dataset samples.
 *
 * Fragment that hosts the numerical analysis pages (NUM_PAGES = 9, so the last page has index 8)
 * and keeps the names, tags and batch of the calibration sample being worked on.
 *
 * Root fragment of a photometer numerical analysis block. It holds the block parameters and
 * progress shared by the step pages in mPager, and it edits per-sample tags.
 *
 * Block that turns one photometer reading into an ExperimentAnalysisData, derives absorbance
 * against the stored dark and reference spectra, feeds the calibration sample and, in debug mode,
 * writes text files of each stage.
 *
 * Drives a paged sample analysis in one of two modes. In serial mode each sample runs through
 * pages 2 to 8 before the next sample starts. In parallel mode page 4 repeats to take the A1
 * reading of every sample, and then page 7 repeats to take the A2 reading of every sample.
 *
 * Root fragment of the numerical photometer block. It tracks analysed samples and calibration
 * data, writes a results file in debug mode, and saves the data before moving to the next step.
 *
 * Root fragment of a numerical analysis block. It builds the dialogs used for taking a reference
 * reading and wires the step buttons and timers. It resolves the calibration function from the kit
 * batch, the box bulk code, the QR JSON and the local database, then pushes lambda, unit,
 * thresholds and calibration to ExecutorActivity. On a recovered analysis it rebuilds the screen
 * for the saved pager position instead of reparsing everything.
 *
 * Collects readings from the Smart device for a numerical analysis block. It moves the experiment
 * forward or asks for a new ref, and writes kinetics absorbance files. Its receivers listen
 * through LocalBroadcastManager only between onResume and onStop.
 *
 * Root fragment of a numerical analysis. It keeps the current calibration sample and the sample
 * counters, and it listens for local broadcasts only while it is visible to the user.
 *
 * This fragment drives a photometer numeric analysis. It takes refs and spectra through device
 * broadcasts tagged with classId and tracks temperature and battery ranges. It also hosts the
 * dialogs that edit the current sample.
 *
 * Root block of the numerical analysis. It shows nine pages whose fragments depend on whether the
 * run is serial or parallel.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private static final String TAG = "NumericalAnalysisRootFragment";

    private String id;
    private String graphicalParams;
    private String bgImageParams;

    /**
     * The number of pages (wizard steps).
     *
     * Pages run from 0 to NUM_PAGES - 1. With 9 pages, NUM_PAGES - 1 is page 8 and NUM_PAGES - 2
     * is page 7, both used as fixed positions below.
     *
     * Page count of the pager. The last page, index 8, is the step 8 fragment.
     *
     * Page indexes are derived from this count. With 9 pages, NUM_PAGES - 3 is 6, NUM_PAGES - 2 is
     * 7 and NUM_PAGES - 1 is 8.
     *
     * Both the serial and parallel sets have nine pages, so getCount does not depend on the mode.
     */
    private static int NUM_PAGES = 9;

    /**
     * The pager widget that holds the wizard steps.
     */
    private NonSwipeableViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    /**
     * This field has the same name as its type. Inside this class, that simple name means the
     * field wherever Java could read it either way, so reaching static members of the type from
     * here needs the fully qualified name.
     */
    private NumericalAnalysisStep5FragmentParallel2 NumericalAnalysisStep5FragmentParallel2;

    private NumericalAnalysisStep0Fragment numericalAnalysisStep0Fragment;
    private NumericalAnalysisStep1Fragment numericalAnalysisStep1Fragment;
    private NumericalAnalysisStep2Fragment numericalAnalysisStep2Fragment;
    private NumericalAnalysisStep2FragmentParallel numericalAnalysisStep2FragmentParallel;
    private NumericalAnalysisStep3Fragment numericalAnalysisStep3Fragment;
    private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;
    private NumericalAnalysisStep4FragmentParallel numericalAnalysisStep4FragmentParallel;
    private NumericalAnalysisStep5Fragment numericalAnalysisStep5Fragment;
    private NumericalAnalysisStep5FragmentParallel numericalAnalysisStep5FragmentParallel;
    private NumericalAnalysisStep6Fragment numericalAnalysisStep6Fragment;
    private NumericalAnalysisStep6FragmentParallel numericalAnalysisStep6FragmentParallel;
    private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;
    private NumericalAnalysisStep7FragmentParallel numericalAnalysisStep7FragmentParallel;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    private RelativeLayout serialOrParallelContainer;
    private ScrollView serialOrParallelContainerSV;
    private LinearLayout containerLL;
    private RelativeLayout containerRL;
    private RelativeLayout rootContainer;
    private LinearLayout serialButton;
    private LinearLayout parallelButton;

    private ImageView parallelButtonIV;

    private RelativeLayout circleBackground;
    private TextView timerValue;
    private Button displayTimerButton;
    private Button displayTimerButton2;
    private ImageButton skipTimerButton;

    private TextView timerTitleTV;
    private ImageView bottomBg;

    private LinearLayout normalEthanolButton;
    private LinearLayout extendedRangeEthanolButton;

    private ImageView arrow1;
    private ImageView arrow2;

    /**
     * It is boxed so it can hold a third state. It starts null, and unboxing it into a boolean
     * while it is still null throws NullPointerException.
     *
     * serialExecution stays null until it is set, and it is unboxed in editIptWineColor.
     *
     * This stays null until the user confirms serial or parallel execution, and holds the choice
     * after that.
     *
     * Null until set. It is passed as is when tags are fetched.
     */
    // serialExecution = true - user chose serial execution
    // serialExecution = false - user chose parallel execution
    /**
     * Three states: null means the user has not chosen yet and the serial/parallel chooser is
     * shown; true means serial; false means parallel. The pager adapter is attached only once this
     * value is non-null, or when parallel analysis is disabled.
     *
     * Stays null until set elsewhere. Code that unboxes it must run only after that.
     *
     * Null until a mode is chosen. True selects the serial page set and false selects the parallel
     * one.
     */
    private Boolean serialExecution = null;

    private TextView ethanolHighTV;
    private TextView ethanolLowTV;

    private TextView ethanolRangeSuggestion;

    private ProgressBar progressBar;
    private LinearLayout topBar;

    private boolean isVisibleToUser = false;
    private AlertDialog alert1;
    private AlertDialog alert2;
    private AlertDialog alert3;
    private Dialog wrongCuvetteAlert;

    private Dialog serialDialog;
    private Dialog parallelAnalysisDialog;

    private Dialog datasetDialog;
    private ProgressDialog progressDialog;

    private TextView material1TV;
    private ImageView material1;
    private TextView material2TV;
    private ImageView material2;
    private ImageView material3;
    private TextView material5TV;
    private ImageView material6;
    private ImageView material7;
    private ImageView material8;
    private TextView material6TV;

    private TextView requiredOvenTV;

    private Button displayScreen2;
    private FrameLayout glucFructSucroseTimerContainer;
    private RelativeLayout glucFructSucroseInstructions1Container;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage2;
    private RelativeLayout glucFructSucroseInstructions2Container;
    private RelativeLayout glucFructSucroseContainer;

    private LinearLayout ethanolFlow2Container;
    private Button editButton;

    private ExecutorActivity executorActivity;
    private MainDbDataSource datasource;
    private SharedPreferences sharedPref;
    private GestureDetector gestureDetector;

    private CountDownTimer countDownTimer;
    private ObjectAnimator timerBarAnimation;
    private long millisecondsUntilTimerFinished;
    private long timestampOfLastSave;

    private int currentTimerValue;
    private int secondTimerDuration;

    /**
     * These fields, and the others declared without an access modifier, can be reached by any
     * class in this package, unlike the private fields around them.
     */
    int screenHeight;
    int screenWidth;

    private float lambda;
    private float lambda2;
    private float phConstant;

    private float lowerThreshold;
    private float upperThreshold;

    private String stringResourceTitle;

    /**
     * These start as empty strings and zero rather than being left null, unlike id, params and the
     * other String fields with no initial value.
     */
    private String calibrationEquationParameters = "";
    private int calibrationVersion = 0;
    private String molecule = "";

    private int currentFirstTimerValue = 0;
    private int currentSecondTimerValue = 0;

    /**
     * These lists are created along with the fragment and start empty. They are never null unless
     * a later assignment sets them so.
     */
    private ArrayList<String> materialsLabelsResources = new ArrayList<>();
    private ArrayList<String> materialImagesResources = new ArrayList<>();

    private ArrayList<String> step2ImagesResources = new ArrayList<>();

    private String step5Title = "";
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private ArrayList<String> step5LabelsResources = new ArrayList<>();

    private String step2Title = "";
    private boolean samplesNumberSet = false;

    /**
     * This starts null, so code that reads it before a sample has been assigned must handle null.
     *
     * Built from the first collected name once every position has a name.
     */
    private CalibrationSample currentCalibrationSample = null;
    private String iptLeftColumnText = "";
    String newColor = "";

    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private ArrayList <SampleTag> selectedSampleTags = new ArrayList<>();
    private ArrayList <String> equations = new ArrayList<>();

    private String measureUnit;

    // handling method for the ethanolic content
    private String ethanolHandlingMethod = "dilution"; //default

    private boolean countDownTimerIsRunning = false;
    private boolean computingA2Values = false;

    /**
     * Both lists start null rather than empty, so any read before they are assigned must check for
     * null first.
     *
     * Null means not yet loaded; both lists are filled once from the activity's step results and
     * then reused for later samples.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;

    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;

    /**
     * This is a blank final field, so every constructor of this class must assign it exactly once
     * or the class will not compile.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID =1;
    /**
     * Fragment used as destination for managing permissions requests.
     */
    private Fragment fragment = null;

    /**
     * The spectrum type starts as the sample type.
     */
    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;

    int indexForCurrentFile = 0;

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    /**
     * This is set while the screen waits for the cuvette switch to report "0" before taking a
     * reference.
     *
     * Becomes true only when wrongCuvetteAlert opens instead of starting the reference reading.
     *
     * Set while the user is expected to swap the cuvette. Only then does a "0" presence-switch
     * reading start the next acquisition.
     */
    private boolean waitingForCuvetteChange = false;
    /**
     * -1 means no sample is being read again.
     */
    private int reReadingSampleIndex = -1;

    /**
     * An empty string, or a timestamp of -1, means no reference has been taken yet.
     *
     * "" means no ref snapshot yet. The LED branch fills these only while T1 is still "".
     */
    private String temperatureT1WhenRefWasTaken = "";
    private String temperatureT2WhenRefWasTaken = "";

    /**
     * Set at the start of each sample step and persisted through saveState.
     */
    private long sampleStartingTimestamp = -1;

    /**
     * This starts true so that the first LED reply leads to a reference spectrum.
     *
     * Starts true so the first LED reply in a run is treated as the ref phase.
     */
    private boolean requestingRef = true;
    private Handler handler = new Handler();

    private String batteryWhenRefWasTaken = "";
    /**
     * An empty temperatureT2WhenRefWasTaken, combined with the skip-warmup flag, triggers
     * updateRef on recovery.
     *
     * While true, updateRef only logs and does not start another REF acquisition.
     */
    private boolean updatingRefDueToTemperature = false;

    /**
     * An empty string means no valid reading has been received yet.
     *
     * "" means no valid reading yet; otherwise each holds the float text of the extreme value seen
     * so far.
     */
    private String minTemperature1 = "";
    private String maxTemperature1 = "";
    private String minTemperature2 = "";
    private String maxTemperature2 = "";

    private String minBattery = "";
    private String maxBattery = "";

    private int interruptedAndResumed = 0;

    /**
     * Sample names are indexed by analyzedSamples when the current sample is created.
     */
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    /**
     * Every command is sent with this tag, and replies and errors are matched against it.
     *
     * This tag is sent with every command as the requestor. Replies and errors are matched against
     * it to ignore traffic meant for other classes.
     */
    private String classId = "NumericalAnalysisRootFragment";

    /**
     * Every broadcast handled here must carry MESSAGE_TYPE_DELIVERED, since the comparisons call
     * methods on it directly. Command replies and errors are handled only when their requestor
     * equals classId, so replies to other screens' commands are ignored.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            SmartLog.d("NumericalAnalysisRootFragment", "BLETEST ---- RECEIVED MESSAGE : " + messageTypeDelivered);

            // A cuvette switch value of "0" starts the reference acquisition, but only while
            // waitingForCuvetteChange is set. The flag is cleared first, so a repeated "0" does
            // not start a second acquisition.
            if(messageTypeDelivered.equalsIgnoreCase("cuvette_presence_switch_monitoring")){
                if("0".equals(intent.getStringExtra("cuvette_presence_switch"))){
                    if(waitingForCuvetteChange){
                        waitingForCuvetteChange = false;
                        wrongCuvetteAlert.dismiss();
                        if(! progressDialog.isShowing()) progressDialog.show();
                        // requestingRef must be set before the LED commands go out, so that their
                        // replies schedule a spectrum.
                        requestingRef = true;

                        if(ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON){
                            ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                            // One led_management_on command is sent for each LED index from 0 to
                            // LEDS_NUMBER - 1, and each reply comes back through this receiver.
                            for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                                HashMap<String, String> args = new HashMap<>();
                                args.put("parameter_id", i + "");
                                NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                            }

                        } else {
                            if(executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                               executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)){

                                ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                                for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                                    HashMap<String, String> args = new HashMap<>();
                                    args.put("parameter_id", i + "");
                                    NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                                }

                            } else {
                                // Kits without LED management skip the LED step and request the
                                // reference spectrum directly.
                                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                            }
                        }
                    }
                }
            } else if(messageTypeDelivered.equalsIgnoreCase("thermo_monitor")){

                // Readings equal to temperature_not_available, or empty, are skipped; any other
                // reading must be numeric text, or parseFloat throws. An empty min or max means no
                // reading yet, so the first valid reading seeds both.
                if(ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED){
                    intent.getStringExtra("content");
                    String temperature1 = intent.getStringExtra("temperature1");
                    String temperature2 = intent.getStringExtra("temperature2");

                    //Thermo monitor.
                    if(! getString(R.string.temperature_not_available).equals(temperature1) && ! "".equals(temperature1)){
                        if ("".equals(maxTemperature1)) {
                            maxTemperature1 = temperature1;
                        } else if (Float.compare(Float.parseFloat(maxTemperature1), Float.parseFloat(temperature1)) < 0){
                            maxTemperature1 = temperature1;
                        }
                    }

                    if(! getString(R.string.temperature_not_available).equals(temperature1) && ! "".equals(temperature1)){
                        if ("".equals(minTemperature1)) {
                            minTemperature1 = temperature1;
                        } else if (Float.compare(Float.parseFloat(minTemperature1), Float.parseFloat(temperature1)) > 0){
                            minTemperature1 = temperature1;
                        }
                    }

                    if(! getString(R.string.temperature_not_available).equals(temperature2) && ! "".equals(temperature2)){
                        if ("".equals(maxTemperature2)) {
                            maxTemperature2 = temperature2;
                        } else if (Float.compare(Float.parseFloat(maxTemperature2), Float.parseFloat(temperature2)) < 0){
                            maxTemperature2 = temperature2;
                        }
                    }

                    if(! getString(R.string.temperature_not_available).equals(temperature2) && ! "".equals(temperature2)){
                        if ("".equals(minTemperature2)) {
                            minTemperature2 = temperature2;
                        } else if (Float.compare(Float.parseFloat(minTemperature2), Float.parseFloat(temperature2)) > 0){
                            minTemperature2 = temperature2;
                        }
                    }

                    // The drift check runs only when both the reference T2 and the new T2 are real
                    // readings. With a reference of 25.0 and a current reading of 26.5, the
                    // difference is 1.5. That updates the reference only if
                    // TEMPERATURE_THRESHOLD_FOR_REF_UPDATE is below 1.5.
                    if((! "".equals(temperatureT2WhenRefWasTaken)) &&
                            (! getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken)) &&
                            (! "".equals(temperature2)) &&
                            (! getString(R.string.temperature_not_available).equals(temperature2))){

                        float diffTemperatureT2 = Math.abs(Float.parseFloat(temperatureT2WhenRefWasTaken) - Float.parseFloat(temperature2));
                        // The comparison is strictly greater, so a difference exactly equal to the
                        // threshold does not trigger updateRef.
                        if(Float.compare(diffTemperatureT2, ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE) > 0){
                            SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received temperature T2: " + temperature2 +
                                    " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + diffTemperatureT2 +
                                    " and is bigger than the threshold " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE +
                                    " so the ref has to be updated");
                            updateRef();
                        }
                    } else if("".equals(temperature2)){
                        SmartLog.e("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: temperature T2 just received is empty string");
                    }
                }

            } else if(messageTypeDelivered.equalsIgnoreCase("device_monitor")){

                intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                // A missing or empty battery extra is skipped. Any other must be numeric text once
                // a min or max is stored, since it is then compared as a float.
                if (battery != null && !"".equals(battery)) {
                    if ("".equals(maxBattery)) {
                        maxBattery = battery;
                    } else if (Float.compare(Float.parseFloat(maxBattery), Float.parseFloat(battery)) < 0) {
                        maxBattery = battery;
                    }

                    if ("".equals(minBattery)) {
                        minBattery = battery;
                    } else if (Float.compare(Float.parseFloat(minBattery), Float.parseFloat(battery)) > 0) {
                        minBattery = battery;
                    }
                }

            } else if(messageTypeDelivered.equalsIgnoreCase("spectrum")){

                String originalSender = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                // Only spectra requested with classId are handled here.
                if(originalSender.equalsIgnoreCase(classId)){

                    //Send broadcast message to tell no more error messages will arrive about the last received message
                    Intent intentToBroker = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentToBroker);

                    // These values are the baseline for the T2 drift check and are overwritten at
                    // every reference spectrum.
                    temperatureT1WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor1;
                    temperatureT2WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor2;
                    timestampWhenRefWasTaken = System.currentTimeMillis();
                    batteryWhenRefWasTaken = ConstantsAndUtils.currentBattery;
                    SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);

                    // The session id is created once, at the first reference of a session, as
                    // "<serial>_<user uuid>_<millis of reference>"; later references leave the id
                    // unchanged.
                    if("".equals(ConstantsAndUtils.currentSessionId)){
                        String signedInUserUUID = datasource.getSignedInUser().getUuid();
                        String phoneSerialNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                        ConstantsAndUtils.currentSessionId = phoneSerialNumber + "_" + signedInUserUUID + "_" + timestampWhenRefWasTaken;
                        SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + ConstantsAndUtils.currentSessionId);
                    } else {
                        SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + ConstantsAndUtils.currentSessionId);
                    }

                    currentSampleRefValues = intent.getStringExtra("READ_VALUES");

                    String[] readValues = currentSampleRefValues.split(",");
                    // Two comma-separated parts are read as one number with a decimal comma, so
                    // "0,512" becomes "0.512". Any other count of parts is kept as a
                    // comma-separated list.
                    if(readValues.length == 2){
                        //Replace comma with dot if needed
                        currentSampleRefValues = currentSampleRefValues.replace(",", ".");
                    }
                    // The saved state keeps the session id and the reference, so that a resumed
                    // run reads the current sample against it.
                    saveState();

                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received ref for current sample (with T2 = " + temperatureT2WhenRefWasTaken + "): " + currentSampleRefValues);

                    // No diagnostics report is stored in demo mode or when reports are disabled.
                    // The report is built off the UI thread.
                    if(!ConstantsAndUtils.IS_DEMO && ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND){
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPreExecute() { }

                            @Override
                            protected Void doInBackground(Void... voids) {

                                try{
                                    String currentExperimentCategory = "";
                                    // Category ids 1 to 5 and 0 map to fixed labels, and any other
                                    // id is reported as WINE. Any exception in building or storing
                                    // the report is only printed, so the measurement flow never
                                    // depends on it.
                                    int expId = executorActivity.getExperimentResultsMetaData().getSelectedExperimentCategoryId();
                                    if(expId == 1){
                                        currentExperimentCategory = "GENERAL";
                                    } else if(expId == 2){
                                        currentExperimentCategory = "WINE";
                                    } else if(expId == 3){
                                        currentExperimentCategory = "OIL";
                                    } else if(expId == 4){
                                        currentExperimentCategory = "BEER";
                                    } else if(expId == 5){
                                        currentExperimentCategory = "STRESSED COWS";
                                    } else if(expId == 0){
                                        currentExperimentCategory = "CALIBRATION";
                                    } else {
                                        currentExperimentCategory = "WINE";
                                    }

                                    ArrayList<Float> refValueList = new ArrayList<>();
                                    // Each comma-separated reference value must parse as a float.
                                    // The interpolated values in arrayList[1] are joined with
                                    // commas and the trailing comma is cut, so "1.0,2.0," becomes
                                    // "1.0,2.0". An empty result makes substring throw, and the
                                    // catch below absorbs that.
                                    String[] refValueStrings = currentSampleRefValues.split(",");
                                    for (String s : refValueStrings) { refValueList.add(Float.parseFloat(s)); }
                                    ArrayList<Float>[] arrayList = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), refValueList);
                                    String interpolatedRefAsString = "";
                                    for (float f : arrayList[1]) { interpolatedRefAsString = interpolatedRefAsString + f + ","; }
                                    interpolatedRefAsString = interpolatedRefAsString.substring(0, interpolatedRefAsString.length()-1);
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_REF_AND_SESSION_JSONS: rootFrag interpolatedRefAsString = " + interpolatedRefAsString);

                                    String newRefDiagnosticJson = ConstantsAndUtils.createDiagnosticsRefJson(getActivity(),
                                            interpolatedRefAsString,
                                            currentExperimentCategory,
                                            executorActivity.getCalibrationFunctionGrade(),
                                            executorActivity.getCalibrationFunctionParameters(),
                                            executorActivity.getAnalysisUpperThreshold(),
                                            executorActivity.getAnalysisLowerThreshold(),
                                            executorActivity.getKitType(),
                                            executorActivity.getBatch(),
                                            executorActivity.getBox(),
                                            executorActivity.getRef(),
                                            executorActivity.getBestBefore(),
                                            executorActivity.getAnalysisLambda());

                                    datasource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(newRefDiagnosticJson, ConstantsAndUtils.REF);

                                } catch(Exception e){
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void nothing) { }
                        }.execute();
                    }

                    //Reset LED values.
                    SmartLog.d("NumericalAnalysisRootFragment", "Received current sample ref values. Resetting LEDs...");

                    // After a reference spectrum the LEDs are reset. Kits that manage LEDs turn
                    // them all back on, and the step is finished in the led_management_on branch,
                    // because requestingRef is false by then. Other kits finish right here.
                    ConstantsAndUtils.resetLedValues(executorActivity);

                    if(ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON){
                        //Turn on all LEDs
                        for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                            HashMap<String, String> args = new HashMap<>();
                            args.put("parameter_id", i + "");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                        }
                    } else {
                        if(executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                           executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)){
                            //Turn on all LEDs
                            for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                                HashMap<String, String> args = new HashMap<>();
                                args.put("parameter_id", i + "");
                                NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                            }
                        } else {
                            try{
                                if(progressDialog.isShowing()) progressDialog.dismiss();
                            } catch(Exception e){
                                SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                            }

                            if (updatingRefDueToTemperature) alert3.show();

                            // Only serial runs advance from here. The sample is created lazily
                            // from the name at index analyzedSamples, which must be below the list
                            // size.
                            if(isSerial()){
                                if(currentCalibrationSample == null){
                                    currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                                }

                                // The sample advances only while its A1 and A2 lists differ in
                                // size. When the counts match, the reference is stored and the
                                // page stays where it is.
                                if (currentCalibrationSample.getA1().size() != currentCalibrationSample.getA2().size()) {
                                    a2RefAcquiringNow = false;

                                    if(!isSerial()) incrementAnalyzedSamplesNumber();

                                    goToNextStep(false);
                                    goToNextPage();
                                }
                            }
                        }
                    }
                }
            } else if(messageTypeDelivered.equalsIgnoreCase("led_management_on")){
                String originalSender = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if(originalSender.equalsIgnoreCase(classId)){
                    //Send broadcast message to tell no more error messages will arrive about the last received message
                    Intent intentToBroker = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentToBroker);

                    SmartLog.d("NumericalAnalysisRootFragment", "LEDs reset");

                    // requestingRef is true only during a reference acquisition. The LED reply
                    // then schedules the spectrum request instead of finishing the step. The
                    // runnable clears the flag, so LED replies after it has run take the else
                    // branch.
                    if (requestingRef) {
                        // An empty T1 means no baseline yet; a baseline that is already set is
                        // kept here. The spectrum branch, by contrast, overwrites all four
                        // baseline values every time a reference spectrum arrives.
                        if ("".equals(temperatureT1WhenRefWasTaken)) {
                            temperatureT1WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor1;
                            temperatureT2WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor2;
                            timestampWhenRefWasTaken = System.currentTimeMillis();
                            batteryWhenRefWasTaken = ConstantsAndUtils.currentBattery;
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);

                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set temperatureT1WhenRefWasTake it already has a value " + temperatureT1WhenRefWasTaken);
                        }

                        if("".equals(ConstantsAndUtils.currentSessionId)){
                            String signedInUserUUID = datasource.getSignedInUser().getUuid();
                            String phoneSerialNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                            ConstantsAndUtils.currentSessionId = phoneSerialNumber + "_" + signedInUserUUID + "_" + timestampWhenRefWasTaken;
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + ConstantsAndUtils.currentSessionId);

                            saveState();
                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + ConstantsAndUtils.currentSessionId);
                        }

                        // The runnable runs on handler's thread after the delay. It sends the
                        // request before clearing requestingRef.
                        Runnable r = new Runnable() {
                            public void run() {
                                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                                requestingRef = false;
                            }
                        };

                        SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: waiting " + ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM + " ms before requesting the spectrum...");
                        // The spectrum is requested only after
                        // WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM ms from the
                        // LED reply. The reply to that request comes back through the "spectrum"
                        // branch of this receiver.
                        handler.postDelayed(r, ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);

                    } else{
                        try{
                            // The LED reply that ends an acquisition closes the progress dialog
                            // and moves a serial run on, just as the spectrum branch does for kits
                            // without LED management.
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                        }catch(Exception ex){
                            SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        if (updatingRefDueToTemperature) alert3.show();

                        if(isSerial()){
                            if(currentCalibrationSample == null){
                                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                            }

                            if (currentCalibrationSample.getA1().size() != currentCalibrationSample.getA2().size()) {
                                a2RefAcquiringNow = false;

                                if(!isSerial()) incrementAnalyzedSamplesNumber();

                                goToNextStep(false);
                                goToNextPage();
                            }
                        }
                    }
                }
            }  else if(messageTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){
                String errorCommand = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String originalSender = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                if(originalSender.equalsIgnoreCase(classId)){
                    // A failed spectrum is resent at once each time it fails; no retry count is
                    // kept here. Any other failed command ends the wait and shows alert1, unless
                    // it is already showing.
                    if(errorCommand.equalsIgnoreCase("spectrum")){
                        SmartLog.e("NumericalAnalysisRootFragment", "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try{
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                        }catch(Exception ex){
                            SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        if (alert1 != null && !alert1.isShowing()) alert1.show();
                    }
                }
            } else if(messageTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")){
                String originalSender = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");
                if(originalSender.equalsIgnoreCase(classId)){
                    String errorCommand = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    // An LED failure resends led_management_on to every LED index, not only to the
                    // one that failed.
                    if(errorCommand.equalsIgnoreCase("led_management_on")){
                        SmartLog.e("NumericalAnalysisRootFragment", "The board could not turn the LEDs on. Sending the message again.");

                        for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                            HashMap<String, String> args = new HashMap<>();
                            args.put("parameter_id", i + "");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                        }

                    } else if(errorCommand.equalsIgnoreCase("spectrum")){
                        SmartLog.e("NumericalAnalysisRootFragment", "The board could get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                    } else {
                        try{
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                        }catch(Exception ex){
                            SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        // communicationErrorAlertDialogIsDisplayed is a shared flag, so only one
                        // communication-error dialog shows at a time. Only that dialog's OK button
                        // clears the flag.
                        if(! ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                        }
                                    });
                            AlertDialog communicationErrorDialog = builder.create();
                            communicationErrorDialog.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Opens the sample id dialog for currentCalibrationSample, which must be non-null. Any
     * exception while building the dialog is only printed and no dialog appears.
     */
    private BroadcastReceiver editSampleId = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.set_sample_id_dialog);
                alertDialogBuilder.setCancelable(false);

                final EditText sampleIdEditText = (EditText) alertDialogBuilder.findViewById(R.id.sampleIdEditText);
                sampleIdEditText.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
                sampleIdEditText.setText(currentCalibrationSample.getSampleId());

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                removeButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        // Each button follows the same pattern: the highlight follows press and
                        // release, and the action runs only on an event that
                        // gestureDetector.onTouchEvent reports as handled. Returning true consumes
                        // every touch, so the button's own click handling never runs.
                        if (gestureDetector.onTouchEvent(event)) {
                            // Removal asks for confirmation only when an id exists; otherwise only
                            // a toast is shown.
                            if(! "".equals(currentCalibrationSample.getSampleId())){

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                        .setMessage(getActivity().getResources().getString(R.string.delete_sample_id))
                                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                currentCalibrationSample.setSampleId("");
                                                executorActivity.updateSampleId(currentCalibrationSample.getSampleName(), "");
                                                executorActivity.updateSampleIdLeftSection("");
                                                try{
                                                    if(numericalAnalysisStep8Fragment != null){
                                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 1");
                                                        numericalAnalysisStep8Fragment.updateView();
                                                    } else {
                                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 1 because it is null");
                                                    }
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                                SmartLog.d("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getSampleId());
                                                executorActivity.hideSoftKeyboard(cancelButton);
                                                if(alertDialogBuilder.isShowing()){
                                                    try{
                                                        alertDialogBuilder.dismiss();
                                                    }catch(Exception e){
                                                        e.printStackTrace();
                                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null);

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();

                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_id), Toast.LENGTH_SHORT).show();
                            }

                            // logStepResults(1) runs on every detected tap, before the
                            // confirmation is answered and even when there is no id to remove.
                            executorActivity.logStepResults(1);
                        }
                        return true;
                    }
                });

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)){
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if(alertDialogBuilder.isShowing()){
                                try{
                                    alertDialogBuilder.dismiss();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)){

                            // A double quote is rejected first and an empty id second. Only a
                            // non-empty id without quotes is stored in the sample, the activity
                            // dataset and the left section.
                            if(sampleIdEditText.getText().toString().contains("\"")){
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                            } else if(!sampleIdEditText.getText().toString().equals("")){

                                currentCalibrationSample.setSampleId(sampleIdEditText.getText().toString());
                                executorActivity.updateSampleId(currentCalibrationSample.getSampleName(), sampleIdEditText.getText().toString());
                                executorActivity.updateSampleIdLeftSection(sampleIdEditText.getText().toString());
                                try{
                                    if(numericalAnalysisStep8Fragment != null){
                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 2");
                                        numericalAnalysisStep8Fragment.updateView();
                                    } else {
                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 2 because it is null");
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                SmartLog.d("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getSampleId());
                                executorActivity.hideSoftKeyboard(okButton);
                                if(alertDialogBuilder.isShowing()){
                                    try{
                                        alertDialogBuilder.dismiss();
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                    }
                                }

                            } else{
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_sample_id), Toast.LENGTH_SHORT).show();
                            }

                            // logStepResults(2) runs on every detected tap on OK, including
                            // rejected input.
                            executorActivity.logStepResults(2);

                        }
                        return true;
                    }
                });
                alertDialogBuilder.show();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the dilution factor dialog. Only the D_GLUCOSE_D_FRUCTOSE kit offers the
     * capillary/free choice; every other kit gets a plain free-value field.
     */
    private BroadcastReceiver editDilutionFactor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.set_dilution_factor_dialog);
                alertDialogBuilder.setCancelable(false);

                // The kit type is read once, when the dialog opens, and both the layout and the OK
                // logic follow that value.
                boolean d_fructose_d_glucose_kit = executorActivity.getKitType().equals(ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM);

                final EditText dilutionFactorEditText = (EditText)alertDialogBuilder.findViewById(R.id.dilutionFactorEditText);

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
                final RadioGroup radioGroup = (RadioGroup) alertDialogBuilder.findViewById(R.id.radioGroup);
                final RadioButton radioCapillary = (RadioButton)alertDialogBuilder.findViewById(R.id.radioCapillary);
                final RadioButton radioFree = (RadioButton)alertDialogBuilder.findViewById(R.id.radioFree);
                final LinearLayout capillaryContainer = (LinearLayout) alertDialogBuilder.findViewById(R.id.capillaryTextViewContainer);
                final TextView dilutionFactorFreeTitle = (TextView)alertDialogBuilder.findViewById(R.id.dilutionFactorFreeTitle);

                removeButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // Removing stores an empty factor in the sample, the activity dataset
                            // and the left section, with no confirmation asked.
                            currentCalibrationSample.setDilutionFactor("");
                            executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), "");
                            executorActivity.updateDilutionFactorLeftSection("");
                            try{
                                if(numericalAnalysisStep8Fragment != null){
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 3");
                                    numericalAnalysisStep8Fragment.updateView();
                                } else {
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 3 because it is null");
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if(alertDialogBuilder.isShowing()){
                                try{
                                    alertDialogBuilder.dismiss();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                            executorActivity.logStepResults(3);
                        }
                        return true;
                    }
                });

                // The text field is editable only in free mode, and each radio sets that state
                // when it is clicked.
                radioCapillary.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if(((RadioButton) view).isChecked()){
                            dilutionFactorEditText.setEnabled(false);
                        } else {
                            dilutionFactorEditText.setEnabled(true);
                        }
                        SmartLog.d("NumericalAnalysisRootFragment", "dilutionFactorEditText.isEnabled() = " + dilutionFactorEditText.isEnabled());
                    }
                });

                radioFree.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if(((RadioButton) view).isChecked()){
                            dilutionFactorEditText.setEnabled(true);
                        } else {
                            dilutionFactorEditText.setEnabled(false);
                        }
                        SmartLog.d("NumericalAnalysisRootFragment", "dilutionFactorEditText.isEnabled() = " + dilutionFactorEditText.isEnabled());
                    }
                });

                // Without the capillary choice the radios and their titles are hidden and the
                // stored factor is shown for editing.
                if(!d_fructose_d_glucose_kit){
                    //Hide the radio group, the capillary container and the free value title
                    radioGroup.setVisibility(View.GONE);
                    capillaryContainer.setVisibility(View.GONE);
                    dilutionFactorFreeTitle.setVisibility(View.GONE);
                    dilutionFactorEditText.setEnabled(true);
                    dilutionFactorEditText.setText(currentCalibrationSample.getDilutionFactor());
                } else {
                    // The capillary choice is recognised only by the stored text being exactly
                    // "40.0". On OK it is stored as CAPILLARY_DILUTION_FACTOR + "", so that float
                    // must print as "40.0" or the dialog reopens in free mode.
                    if(currentCalibrationSample.getDilutionFactor().equals("40.0")){
                        //Value in capillary
                        radioCapillary.setChecked(true);
                        dilutionFactorEditText.setEnabled(false);
                        dilutionFactorEditText.setText("");

                    } else {
                        radioFree.setChecked(true);
                        dilutionFactorEditText.setEnabled(true);
                        dilutionFactorEditText.setText(currentCalibrationSample.getDilutionFactor());
                    }
                }

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)){
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if(alertDialogBuilder.isShowing()){
                                try{
                                    alertDialogBuilder.dismiss();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)){

                            if(d_fructose_d_glucose_kit){

                                // Capillary mode ignores the text field and stores
                                // CAPILLARY_DILUTION_FACTOR.
                                if(radioCapillary.isChecked()){

                                    float capillaryDilutionFactor = ConstantsAndUtils.CAPILLARY_DILUTION_FACTOR;
                                    currentCalibrationSample.setDilutionFactor(capillaryDilutionFactor + "");
                                    executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), capillaryDilutionFactor + "");
                                    executorActivity.updateDilutionFactorLeftSection(capillaryDilutionFactor + "");
                                    try{
                                        if(numericalAnalysisStep8Fragment != null){
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 4");
                                            numericalAnalysisStep8Fragment.updateView();
                                        } else {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 4 because it is null");
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());
                                    executorActivity.hideSoftKeyboard(okButton);
                                    if(alertDialogBuilder.isShowing()){
                                        try{
                                            alertDialogBuilder.dismiss();
                                        }catch(Exception e){
                                            e.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }
                                    }

                                } else {

                                    if(!dilutionFactorEditText.getText().toString().equals("")){

                                        try {
                                            // This parse is only a check and its result is
                                            // discarded. Any text Float.parseFloat accepts, such
                                            // as " 2 ", "1e1" or "NaN", passes and is stored and
                                            // propagated exactly as typed.
                                            Float.parseFloat(dilutionFactorEditText.getText().toString()); // just to check if the value can be parsed as a float
                                            currentCalibrationSample.setDilutionFactor(dilutionFactorEditText.getText().toString());

                                            executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), dilutionFactorEditText.getText().toString());
                                            executorActivity.updateDilutionFactorLeftSection(dilutionFactorEditText.getText().toString());
                                            try{
                                                if(numericalAnalysisStep8Fragment != null){
                                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 5");
                                                    numericalAnalysisStep8Fragment.updateView();
                                                } else {
                                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 5 because it is null");
                                                }
                                            }catch(Exception e){
                                                e.printStackTrace();
                                            }
                                            SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());
                                            executorActivity.hideSoftKeyboard(okButton);
                                            if(alertDialogBuilder.isShowing()){
                                                try{
                                                    alertDialogBuilder.dismiss();
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                }
                                            }
                                        } catch(Exception e){
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                        }

                                    } else{
                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else {
                                if(!dilutionFactorEditText.getText().toString().equals("")){

                                    try {
                                        Float.parseFloat(dilutionFactorEditText.getText().toString()); // just to check if the value can be parsed as a float
                                        currentCalibrationSample.setDilutionFactor(dilutionFactorEditText.getText().toString());
                                        executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), dilutionFactorEditText.getText().toString());
                                        executorActivity.updateDilutionFactorLeftSection(dilutionFactorEditText.getText().toString());
                                        try{
                                            if(numericalAnalysisStep8Fragment != null){
                                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 6");
                                                numericalAnalysisStep8Fragment.updateView();
                                            } else {
                                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 6 because it is null");
                                            }
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());
                                        executorActivity.hideSoftKeyboard(okButton);
                                        if(alertDialogBuilder.isShowing()){
                                            try{
                                                alertDialogBuilder.dismiss();
                                            }catch(Exception e){
                                                e.printStackTrace();
                                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                            }
                                        }
                                    } catch(Exception e){
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                    }

                                } else{
                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // logStepResults(4) runs on every detected tap on OK, whether or not
                            // the value was accepted.
                            executorActivity.logStepResults(4);
                        }
                        return true;
                    }
                });
                alertDialogBuilder.show();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver editIptWineColor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A color change is refused for a non-serial run once currentPosition is past 4.
            // serialExecution must be set before this receiver fires, because it is unboxed here.
            if((! serialExecution) && (serialExecution || currentPosition > 4)){
                Toast.makeText(getActivity(), getResources().getString(R.string.cannot_change_colors_at_this_point), Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog starts from the current batch and defaults to RED when none is set. If
            // the batch is anything other than RED, ROSE or WHITE, no radio is checked and OK
            // sends that value unchanged.
            newColor = currentSampleBatch;

            if("".equals(newColor)) newColor = "RED"; //Default is RED

            SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 1");

            final Dialog alertDialogBuilder = new Dialog(getActivity());
            alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
            alertDialogBuilder.setCancelable(false);

            TextView textViewTitle = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
            // The title counts from one, so with 0 analyzed samples it shows sample 1.
            textViewTitle.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));

            RadioButton radioRed = (RadioButton) alertDialogBuilder.findViewById(R.id.radioRed);
            RadioButton radioRose = (RadioButton) alertDialogBuilder.findViewById(R.id.radioRose);
            RadioButton radioWhite = (RadioButton) alertDialogBuilder.findViewById(R.id.radioWhite);

            final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
            final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

            cancelButton.setVisibility(View.VISIBLE);

            radioRed.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(((RadioButton) view).isChecked()){
                        newColor = "RED";
                    }
                }
            });

            radioRose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(((RadioButton) view).isChecked()){
                        newColor = "ROSE";
                    }
                }
            });

            radioWhite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(((RadioButton) view).isChecked()){
                        newColor = "WHITE";
                    }
                }
            });

            // Only one of the three radios is checked, matching newColor.
            if(newColor.equals("RED")){
                radioRed.setChecked(true);
                radioRose.setChecked(false);
                radioWhite.setChecked(false);

            } else if(newColor.equals("ROSE")){
                radioRed.setChecked(false);
                radioRose.setChecked(true);
                radioWhite.setChecked(false);

            } else if(newColor.equals("WHITE")){
                radioRed.setChecked(false);
                radioRose.setChecked(false);
                radioWhite.setChecked(true);
            }

            cancelButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN: {
                            Button b = (Button) v;
                            b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button b = (Button) v;
                            b.getBackground().clearColorFilter();
                            b.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)){
                        // Cancel only clears the pending choice. currentSampleBatch and the left
                        // column keep their previous values.
                        newColor = "";
                        try {
                            alertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                        }
                    }
                    return true;
                }
            });

            okButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN: {
                            Button b = (Button) v;
                            b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button b = (Button) v;
                            b.getBackground().clearColorFilter();
                            b.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)){

                        // There is no default case, so a value outside the three colors leaves
                        // iptLeftColumnText as it was while the batch is still updated.
                        switch (newColor){
                            case "RED":
                                iptLeftColumnText = getString(R.string.red_wine);
                                break;

                            case "ROSE":
                                iptLeftColumnText = getString(R.string.rose_wine);
                                break;

                            case "WHITE":
                                iptLeftColumnText = getString(R.string.white_wine);
                                break;
                        }

                        executorActivity.updateNumericalAnalysisSampleDataBatch(currentCalibrationSample.getSampleName(), newColor);
                        currentSampleBatch = newColor;
                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                        try{
                            if(numericalAnalysisStep8Fragment != null){
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 18");
                                numericalAnalysisStep8Fragment.updateView();
                            } else {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 18 because it is null");
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // State is saved only after the batch and left column have both been
                        // updated, so the saved state always holds the confirmed color.
                        saveState();

                        try {
                            alertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                        }
                    }
                    return true;
                }
            });
            try{
                alertDialogBuilder.show();
            }catch(Exception e){
                e.printStackTrace();
                SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
            }
        }
    };

    /**
     * Opens the rename dialog for currentCalibrationSample, suggesting names given earlier. The
     * "OK for all" button is hidden, so the rename applies to this sample only.
     */
    private BroadcastReceiver editSampleName = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // This dialog is built on executorActivity rather than on getActivity().
                final Dialog alertDialogBuilder = new Dialog(executorActivity);
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
                alertDialogBuilder.setCancelable(false);

                TextView textViewTitle = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
                textViewTitle.setText(executorActivity.getResources().getString(R.string.sample_name));

                final AutoCompleteTextView etSampleName = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
                etSampleName.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
                String[] sampleNames = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[0]);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(executorActivity, R.layout.autocomplete_sample_names, sampleNames);
                etSampleName.setAdapter(arrayAdapter);
                etSampleName.setText(currentCalibrationSample.getSampleName());

                alertDialogBuilder.setCancelable(false);

                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
                final Button okAllButton = (Button) alertDialogBuilder.findViewById(R.id.okAllButton);
                okAllButton.setVisibility(View.GONE);

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        // Cancel acts only while the dialog is still showing, so a late second tap
                        // does nothing.
                        if (gestureDetector.onTouchEvent(event) && alertDialogBuilder.isShowing()){
                            executorActivity.hideSoftKeyboard(cancelButton);

                            try{
                                alertDialogBuilder.dismiss();
                            }catch(Exception e){
                                e.printStackTrace();
                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                            }

                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            if(etSampleName.getText().toString().contains("\"")){

                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();

                            } else if(!etSampleName.getText().toString().equals("") && getCurrentCalibrationSampleNames().indexOf(etSampleName.getText().toString()) == -1){
                                executorActivity.hideSoftKeyboard(okButton);

                                // The rename uses the old sample name as its key, so it must run
                                // before anything else changes currentCalibrationSample's name.
                                renameDatasetItem(currentCalibrationSample.getSampleName(), etSampleName.getText().toString());
                                if(alertDialogBuilder.isShowing()){
                                    try{
                                        alertDialogBuilder.dismiss();
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                    }
                                }

                            } else {
                                if(etSampleName.getText().toString().equals("")){
                                    Toast.makeText(executorActivity, getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                                } else{
                                    Toast.makeText(executorActivity, getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        return true;
                    }
                });

                try{
                    alertDialogBuilder.show();
                }catch(Exception e){
                    e.printStackTrace();
                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                }

            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Default in milliseconds. It is overwritten from the QR "tim3" value when the timer screen
     * opens.
     */
    int thirdTimerDuration = 20000;
    /**
     * Stays -1 until the dark list is loaded, then holds the mean of all dark intensities.
     */
    float darkAverageValue = -1.0F;

    // output data
    private String readValues = "";
    /**
     * Comma-separated reference intensities for the current sample; in serial mode they are
     * cleared after the second absorbance of a sample.
     */
    private String currentSampleRefValues = "";
    /**
     * This is filled only by the parallel A1 pass in this method. Serial mode saves each sample
     * through saveCalibrationSample instead.
     */
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    /**
     * Holds "", "RED", "ROSE" or "WHITE". An empty string means no color is chosen yet.
     */
    private String currentSampleBatch = "";

    /**
     * Every page change in goToNextPage writes this field and the pager together.
     *
     * currentPosition is the pager index restored on recovery. analyzedSamples is the 0-based
     * index of the current sample within samplesNumber.
     */
    private int currentPosition = 0;
    /**
     * Zero means the number of samples is not defined yet. It blocks progress past page 1.
     */
    private int samplesNumber = 0;
    /**
     * In serial mode this counts finished samples. In parallel mode it is reset to 0 at the start
     * of the A2 pass and then serves as the index into calibrationSamples.
     *
     * Zero-based index of the sample being worked on. It also indexes
     * currentCalibrationSampleNames.
     *
     * Index into currentCalibrationSampleNames for the sample being read. The IPT colour dialog
     * title shows it plus one.
     */
    private int analyzedSamples = 0;

    /**
     * Timer durations in milliseconds, derived from the seconds given in the QR or in params.
     */
    private int firstTimerDuration;

    /**
     * Grade 0 means no calibration was resolved. Grade 1 uses two "_"-separated coefficients and
     * grade 2 uses three. Version -1 from the QR means the database copy is never consulted.
     */
    private int calibrationGrade = 0;

    /**
     * Decides whether onCreateView parses a fresh QR or restores the saved position and sample
     * state.
     */
    private boolean recoverFromPastAnalysis = false;

    private boolean displayIPTContainer = false;

    /**
     * Once the user confirms stopping the timers this stays true, and later taps only show a
     * snackbar.
     */
    private boolean timersAlreadyStopped = false;
    /**
     * params is parsed as a positional JSON array when the QR carries no numerical JSON.
     */
    private String params;
    /**
     * Guards the register and unregister calls so that repeated visibility changes never register
     * the receivers twice or unregister receivers that were never registered.
     */
    private boolean broadcastReceiverIsRegistered = false;
    /**
     * While true, updateRef leaves the REF untouched.
     */
    private boolean a2RefAcquiringNow = false;

    // Broadcast Receivers
    private BroadcastReceiver userPressedEditDatasetButton = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayDataSet();
        }
    };
    /**
     * -1 means no ref has been taken yet. It is set from System.currentTimeMillis() when a ref
     * arrives.
     *
     * Set to -1 together with the other reference fields when they are cleared.
     */
    private long timestampWhenRefWasTaken = -1;

    private void continueParallelExecution() {
        serialOrParallelContainerSV.setVisibility(View.GONE);
        bottomBg.setVisibility(View.GONE);
        rootContainer.setVisibility(View.VISIBLE);
        // 0 is View.VISIBLE, so oven slots are shown in parallel mode for every kit except IPT.
        // Serial mode hides them instead.
        if (!((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.IPT_PARAM)) {
            executorActivity.setOvenSlotsContainer(0);
        }
        // A new adapter is built on each choice, so the pager always starts from the first page
        // under the chosen mode.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOffscreenPageLimit(1);
        if (mPagerAdapter != null)
            mPagerAdapter.notifyDataSetChanged();
        // The chosen mode is persisted before the dialog is dismissed.
        saveState();
        parallelAnalysisDialog.dismiss();
    }

    private void continueSerialExecution() {
        serialOrParallelContainerSV.setVisibility(View.GONE);
        bottomBg.setVisibility(View.GONE);
        rootContainer.setVisibility(View.VISIBLE);
        executorActivity.setOvenSlotsContainer(View.GONE);
        // Same steps as the parallel path, except the oven slots are always hidden.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOffscreenPageLimit(1);
        if (mPagerAdapter != null)
            mPagerAdapter.notifyDataSetChanged();

        saveState();

        parallelAnalysisDialog.dismiss();
    }
    private void displayDataSet() {
        // Only one dataset dialog is built at a time. Nothing is shown while the sample name list
        // is empty.
        if ((datasetDialog == null) || !datasetDialog.isShowing()) {
            if (currentCalibrationSampleNames.size() > 0) {
                NumericalAnalysisDataSetListAdapter calibrationDataSetListAdapter = new NumericalAnalysisDataSetListAdapter(getActivity(), this.currentCalibrationSampleNames, this.calibrationSamples, this);
                datasetDialog = new Dialog(getActivity());
                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                datasetDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                datasetDialog.setContentView(R.layout.numerical_analysis_dataset_details_alert);
                datasetDialog.setCancelable(false);

                // The dialog takes 70% of the screen in both directions
                DisplayMetrics metrics = new DisplayMetrics();
                datasetDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // For example, a 1080x1920 display gives a 756x1344 container.
                int suggestedAlertHeight = (int) (0.70 * metrics.heightPixels);
                int suggestedAlertWidth = (int) (0.70 * metrics.widthPixels);

                RelativeLayout containerLL = datasetDialog.findViewById(R.id.containerLL);
                ViewGroup.LayoutParams layoutParams = containerLL.getLayoutParams();
                layoutParams.height = suggestedAlertHeight;
                layoutParams.width = suggestedAlertWidth;
                RecyclerView samplesList = datasetDialog.findViewById(R.id.samplesList);

                LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                manager.setOrientation(RecyclerView.VERTICAL);
                manager.scrollToPosition(0);
                samplesList.setLayoutManager(manager);
                samplesList.setAdapter(calibrationDataSetListAdapter);

                FloatingActionButton addSampleButton = datasetDialog.findViewById(R.id.addSampleButton);

                addSampleButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case (MotionEvent.ACTION_DOWN):
                                ((ImageView) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            case (MotionEvent.ACTION_UP):
                                ((ImageView) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            case (MotionEvent.ACTION_CANCEL):
                                ((ImageView) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            default:
                                break;
                        }
                        // Every touch event goes to the gesture detector, and the listener always
                        // returns true so it sees the whole down/up sequence. Only a recognised
                        // gesture adds a sample. The highlight is set on down and cleared on up or
                        // cancel.
                        if (gestureDetector.onTouchEvent(event)) {
                            // In serial mode up to 10 samples may be added. In parallel mode
                            // samples may be added only while currentPosition is 4 or less, and
                            // again at most 10.
                            if (serialExecution) {
                                if (samplesNumber < 10) {
                                    addSampleToDataset();
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.max_samples_number_created), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (currentPosition <= 4) {
                                    if (samplesNumber < 10) {
                                        addSampleToDataset();
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.max_samples_number_created), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.cannot_create_samples_at_this_point), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        return true;
                    }
                });

                ImageButton closeButton = datasetDialog.findViewById(R.id.closeButton);
                closeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case (MotionEvent.ACTION_DOWN):
                                ((ImageButton) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            case (MotionEvent.ACTION_UP):
                                ((ImageButton) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            case (MotionEvent.ACTION_CANCEL):
                                ((ImageButton) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            default:
                                break;
                        }
                        if (gestureDetector.onTouchEvent(event)) {
                            if (datasetDialog != null && datasetDialog.isShowing()) {
                                try {
                                    datasetDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return true;
                    }
                });
                datasetDialog.show();
            }
        }
    }
    private void displayHydrolizationInstructions2Screen() {
        glucFructSucroseInstructions2Container.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1ContainerPage2.setVisibility(View.GONE);
    }

    private void displayHydrolizationTimerScreen() {
        glucFructSucroseTimerContainer.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1ContainerPage2.setVisibility(View.GONE);
        glucFructSucroseInstructions2Container.setVisibility(View.GONE);
        JsonParser parser = new JsonParser();
        String numericalAnalysisQR = executorActivity.getNumericalAnalysisJson();
        try {
            JsonObject jsonObject = parser.parse(numericalAnalysisQR).getAsJsonObject();
            JsonPrimitive thirdTimer = jsonObject.getAsJsonPrimitive("tim3");
            // The QR stores the duration in seconds
            thirdTimerDuration = Integer.parseInt(thirdTimer.getAsString()) * 1000;
            // A duration of zero or less hides the circle, bar, value and skip button and shows
            // only a wait message. The countdown below then finishes at once.
            if (thirdTimerDuration > 0) {
                timerTitleTV.setText(ConstantsAndUtils.getMinutesAndSecondsForTimer(getActivity(), thirdTimerDuration));
            } else {
                circleBackground.setVisibility(View.GONE);
                timerTitleTV.setText(getString(R.string.please_wait));
                progressBar.setVisibility(View.GONE);
                timerValue.setVisibility(View.GONE);
                skipTimerButton.setVisibility(View.GONE);
            }
            // The skip button appears only in debug mode and only for a positive duration.
            if (ConstantsAndUtils.DEBUG_MODE) {
                if (thirdTimerDuration > 0) {
                    skipTimerButton.setVisibility(View.VISIBLE);
                }
            }
            // The progress bar animation runs from 0 to 100 over the same duration, separately
            // from the countdown. Stopping one does not stop the other.
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(thirdTimerDuration);
            timerBarAnimation.start();
            // Ticks are requested every second. Each tick records the remaining time and refreshes
            // the label.
            countDownTimer = new CountDownTimer(thirdTimerDuration, 1000) {
                // On finish the stored timer value is reset to 0 and saved, then the pager
                // replaces the timer and the hydrolysis containers.
                public void onFinish() {
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;
                    mPager.setVisibility(View.VISIBLE);
                    glucFructSucroseTimerContainer.setVisibility(View.GONE);
                    glucFructSucroseContainer.setVisibility(View.GONE);
                    SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to VISIBLE");
                }

                public void onTick(long millisUntilFinished) {
                    // Persist the elapsed time at regular intervals
                    if (((thirdTimerDuration - millisUntilFinished) % NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval) <= 1100) {
                        currentTimerValue = (int) (thirdTimerDuration - millisUntilFinished);
                        SmartLog.d("NumericalAnalysisRootFragment", "SAVINGTIMER set currentTimerValue to " + currentTimerValue);

                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    // Shows mm:ss of the time left, with minutes taken modulo one hour. For
                    // example, 125000 ms shows "02:05", and 3725000 ms also shows "02:05" because
                    // the hour is dropped.
                    timerValue.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }
            }.start();
            // Both flags are set only after the timer has started, so a failure above leaves them
            // unchanged.
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert2 = new AlertDialog.Builder(getActivity());
            alert2.setMessage(R.string.numerical_analysis_qr_code_error).setCancelable(false)
                    .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            ((ExecutorActivity) getActivity()).deleteAnalysisHistoryRecordOnError();
                            getActivity().finish();
                        }
                    });
            alert2.create().show();
        }
    }

    private void onSerialAnalysisClicked(final View v) {
        startSerialAnalysis();
    }
    private void onParallelAnalysisClicked(final View v) {
        startParallelAnalysis();
    }

    private void onExtendedEthanolClicked(final View v) {
        // ETHANOL_MODE is shared state and must be set before loadEthanolFlow runs.
        ETHANOL_MODE = "extendedRange";
        loadEthanolFlow();
    }

    private void onNormalEthanolClicked(final View v) {
        ETHANOL_MODE = "normal";
        loadEthanolFlow();
    }
    private void onReAcquireRefClicked(final Dialog alert3, final View v) {
        // A cuvette in place must be removed before the reference can be acquired again
        if(IS_SMART_V3 && CUVETTE_IS_PRESENT) {
            try {
                alert3.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e("NumericalAnalysisRootFragment", "Error dismissing Dialog");
            }
            // The flag is set before wrongCuvetteAlert is shown, so it is already true while that dialog is
            // up.
            waitingForCuvetteChange = true;
            wrongCuvetteAlert.show();
        } else {
            // This guard keeps the progress dialog from being shown a second time on repeated
            // taps.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            requestingRef = true;
            // A full spectrum request is sent unless only specific LEDs are to be used or the kit
            // is one of the two ethanol kits. In that case the LED values are set first, then one
            // "led_management_on" command is sent per LED index, from 0 to LEDS_NUMBER - 1.
            if (!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !executorActivity.getKitType().equals(ETHANOL_PARAM) && !executorActivity.getKitType().equals(ETHANOL_LOW_PARAM)) {
                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, this.classId);
            } else {
                ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());
                for (int ledCounter = 0; ledCounter < ConstantsAndUtils.LEDS_NUMBER; ledCounter++) {
                    HashMap<String, String> entry = new HashMap<String, String>();
                    entry.put("parameter_id", ledCounter + "");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", entry, null, this.classId);
                }
            }
            try {
                alert3.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e("NumericalAnalysisRootFragment", "Error dismissing Dialog");
            }
        }
    }

    private void onParallelConfirmClicked(final View v) {
        // The mode is stored both here and on the activity before branching, so it holds whether
        // the flow goes straight on or through the ethanol range screen.
        serialExecution = false;
        executorActivity.setColExecution("P");
        // When DOUBLE_ETHANOL_FLOW is set and the kit is one of the two ethanol kits, the user
        // picks a range before the pager is built. Only the low ethanol kit or the QR-specific
        // flag relabel the range buttons and hide the suggestion. Otherwise the layout's own
        // labels stay.
        if ((((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_PARAM) || ((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_LOW_PARAM)) && DOUBLE_ETHANOL_FLOW) {
            if (((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_LOW_PARAM)) {
                ethanolLowTV.setText(R.string.ethanol_low_low_range_button_text);
                ethanolHighTV.setText(R.string.ethanol_low_high_range_button_text);
                ethanolRangeSuggestion.setVisibility(View.GONE);
            }
            else if (IS_LESAFFRE_QR){
                ethanolLowTV.setText(R.string.lesaffre_low_range_button_text);
                ethanolHighTV.setText(R.string.lesaffre_high_range_button_text);
                ethanolRangeSuggestion.setVisibility(View.GONE);
            }
            containerLL.setVisibility(View.GONE);
            ethanolFlow2Container.setVisibility(View.VISIBLE);
            parallelAnalysisDialog.dismiss();
        } else {
            continueParallelExecution();
        }
    }

    private void onParallelCancelClicked(final View v) {
        parallelAnalysisDialog.dismiss();
    }

    private void onSerialConfirmClicked(final View v) {
        // Same flow as the parallel confirm, with serial mode and "S" recorded.
        serialExecution = true;
        executorActivity.setColExecution("S");
        if ((((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_PARAM) || ((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_LOW_PARAM)) && DOUBLE_ETHANOL_FLOW) {
            if (((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_LOW_PARAM)) {
                ethanolLowTV.setText(R.string.ethanol_low_low_range_button_text);
                ethanolHighTV.setText(R.string.ethanol_low_high_range_button_text);
                ethanolRangeSuggestion.setVisibility(View.GONE);
            }
            else if (IS_LESAFFRE_QR){
                ethanolLowTV.setText(R.string.lesaffre_low_range_button_text);
                ethanolHighTV.setText(R.string.lesaffre_high_range_button_text);
                ethanolRangeSuggestion.setVisibility(View.GONE);
            }
            containerLL.setVisibility(View.GONE);
            ethanolFlow2Container.setVisibility(View.VISIBLE);
            parallelAnalysisDialog.dismiss();
        } else {
            continueSerialExecution();
        }
    }

    private void onSerialCancelClicked(final View v) {
        parallelAnalysisDialog.dismiss();
    }

    /**
     * Chooses the flow and threshold range from the kit type and ETHANOL_MODE, then fills the
     * title, lambda and step resource lists from that flow.
     */
    private void loadEthanolFlow() {
        // load flow

        SmartLog.d(TAG, "Set ETHANOL_MODE to " + ConstantsAndUtils.ETHANOL_MODE);
        if(IS_LESAFFRE_QR) executorActivity.displayLeSaffreEthanolFullAnalysisButton();
        String fileToReadName = "";
        // A threshold range is set only in the branches that call updateEthanolThresholdsRange;
        // the other branches keep the range already held by the activity.
        if (executorActivity.getKitType().equals(ETHANOL_PARAM)) {
            if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                fileToReadName = ETHANOL_1_FLOW_NEW;
                if(IS_LESAFFRE_QR) executorActivity.updateEthanolThresholdsRange(ethanolLeSaffreNotExtendedRangeLowerThreshold, ethanolLeSaffreNotExtendedRangeUpperThreshold);
            } else {
                fileToReadName = ETHANOL_1_FLOW_NEW_EXTENDED_RANGE;
                if(IS_LESAFFRE_QR) executorActivity.updateEthanolThresholdsRange(ethanolLeSaffreExtendedRangeLowerThreshold, ethanolLeSaffreExtendedRangeUpperThreshold);
                else executorActivity.updateEthanolThresholdsRange(ethanolExtendedRangeLowerThreshold, ethanolExtendedRangeUpperThreshold);
            }
        } else if (executorActivity.getKitType().equals(ETHANOL_LOW_PARAM)) {
            if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                fileToReadName = ETHANOL_LOW_1_FLOW_NEW;
                if(IS_LESAFFRE_QR) executorActivity.updateEthanolThresholdsRange(ethanolLeSaffreNotExtendedRangeLowerThreshold, ethanolLeSaffreNotExtendedRangeUpperThreshold);
                else executorActivity.updateEthanolThresholdsRange(ethanolLowRangeLowerThreshold, ethanolLowRangeUpperThreshold);
            } else {
                fileToReadName = ETHANOL_LOW_1_FLOW_NEW_EXTENDED_RANGE;
                if(IS_LESAFFRE_QR) executorActivity.updateEthanolThresholdsRange(ethanolLeSaffreExtendedRangeLowerThreshold, ethanolLeSaffreExtendedRangeUpperThreshold);
                else executorActivity.updateEthanolThresholdsRange(ethanolLowExtendedRangeLowerThreshold, ethanolLowExtendedRangeUpperThreshold);
            }
        }

        JsonObject thisInput;

        JsonArray thisJsonArray;

        // Any parse error is printed and swallowed. Fields assigned before the failure keep their
        // new values, and execution still continues below.
        try {
            // The flow constant is parsed as JSON text itself, not read as a file path.
            thisInput = new JsonParser().parse(fileToReadName).getAsJsonObject();
            stringResourceTitle = thisInput.getAsJsonPrimitive("title").getAsString();
            // The flow holds lambda as a string, so it is converted to float here.
            lambda = Float.parseFloat(thisInput.getAsJsonPrimitive("lambda").getAsString());
            step5Title = thisInput.getAsJsonPrimitive("s5_title").getAsString();
            step2Title = thisInput.getAsJsonPrimitive("s2_title").getAsString();
            molecule = thisInput.getAsJsonPrimitive("molecule").getAsString();

            // Cleared before refilling so that loading the flow again does not append duplicate
            // entries.
            materialImagesResources.clear();
            materialsLabelsResources.clear();
            step2ImagesResources.clear();
            step5ImagesResources.clear();
            step5LabelsResources.clear();

            thisJsonArray = thisInput.getAsJsonArray("s0_img");
            for (int i = 0; i < thisJsonArray.size(); i++) materialImagesResources.add(thisJsonArray.get(i).getAsString());
            thisJsonArray = thisInput.getAsJsonArray("s0_lab");
            for (int i = 0; i < thisJsonArray.size(); i++) materialsLabelsResources.add(thisJsonArray.get(i).getAsString());
            thisJsonArray = thisInput.getAsJsonArray("s2_img");
            for (int i = 0; i < thisJsonArray.size(); i++) {
                // With the ring test selected, the two wine-glass images are swapped for the amber
                // variants. Every other image name passes through unchanged.
                if (smartRingTestSelected) {
                    if ("l_wine_glass_20".equals(thisJsonArray.get(i).getAsString()))
                        step2ImagesResources.add("amber_20_pink");
                    else if ("l_wine_glass_40".equals(thisJsonArray.get(i).getAsString()))
                        step2ImagesResources.add("amber_40_green");
                    else step2ImagesResources.add(thisJsonArray.get(i).getAsString());
                } else step2ImagesResources.add(thisJsonArray.get(i).getAsString());
            }
            thisJsonArray = thisInput.getAsJsonArray("s5_img");
            for (int i = 0; i < thisJsonArray.size(); i++) {
                if (smartRingTestSelected) {
                    if ("l_wine_glass_20".equals(thisJsonArray.get(i).getAsString()))
                        step5ImagesResources.add("amber_20_pink");
                    else if ("l_wine_glass_40".equals(thisJsonArray.get(i).getAsString()))
                        step5ImagesResources.add("amber_40_green");
                    else step5ImagesResources.add(thisJsonArray.get(i).getAsString());
                } else step5ImagesResources.add(thisJsonArray.get(i).getAsString());
            }
            thisJsonArray = thisInput.getAsJsonArray("s5_lab");
            for (int i = 0; i < thisJsonArray.size(); i++) step5LabelsResources.add(thisJsonArray.get(i).getAsString());
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

        // The flow must be fully loaded before either mode continues, because both read the fields
        // set above.
        if (isSerial()) continueSerialExecution();
        else continueParallelExecution();
    }

    private void reAcquireRef() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.re_read_ref_dialog);
        // Not cancelable: the dialog can only be closed through the OK button.
        dialog.setCancelable(false);
        ((Button) dialog.findViewById(R.id.okButton)).setOnClickListener((View v) -> onReAcquireRefClicked(dialog, v));
        dialog.show();
    }

    private void startParallelAnalysis() {
        // Blocks a second start dialog while one is already on screen.
        if (parallelAnalysisDialog != null && parallelAnalysisDialog.isShowing()) return;
        parallelAnalysisDialog = new Dialog(getActivity());
        parallelAnalysisDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        parallelAnalysisDialog.setContentView(R.layout.start_parallel_analysis_alert);
        parallelAnalysisDialog.setCancelable(false);
        LinearLayout parallel37DegreesLL = parallelAnalysisDialog.findViewById(R.id.parallel37DegreesLL);
        // Water kits hide the 37-degree row.
        if (ConstantsAndUtils.WAT_PARAM.equals(getKitType())) parallel37DegreesLL.setVisibility(View.GONE);
        ((Button) parallelAnalysisDialog.findViewById(R.id.okButton)).setOnClickListener((View v) -> onParallelConfirmClicked(v));

        ((Button) parallelAnalysisDialog.findViewById(R.id.cancelButton)).setOnClickListener((View view) -> onParallelCancelClicked(view));
        parallelAnalysisDialog.show();
    }

    private void startSerialAnalysis() {
        // The serial prompt is also stored in parallelAnalysisDialog, so either start prompt
        // showing blocks both methods from opening another.
        if ((serialDialog != null && serialDialog.isShowing()) || (parallelAnalysisDialog != null && parallelAnalysisDialog.isShowing()))
            return;

        parallelAnalysisDialog = new Dialog(getActivity());
        parallelAnalysisDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        parallelAnalysisDialog.setContentView(R.layout.start_serial_analysis_alert);
        parallelAnalysisDialog.setCancelable(false);

        ((Button) parallelAnalysisDialog.findViewById(R.id.okButton)).setOnClickListener((View v) -> onSerialConfirmClicked(v));

        ((Button) parallelAnalysisDialog.findViewById(R.id.cancelButton)).setOnClickListener((View view) -> onSerialCancelClicked(view));
        parallelAnalysisDialog.show();
    }

    private void updateDatasetDialogAfterAddingOrRemovingASample() {
        try {
            if (datasetDialog != null && datasetDialog.isShowing()) {
                // A new adapter is built on every change, so the list always reflects the current
                // names and samples.
                NumericalAnalysisDataSetListAdapter calibrationSamplesListAdapter = new NumericalAnalysisDataSetListAdapter(getActivity(), currentCalibrationSampleNames, calibrationSamples, this);
                RecyclerView samplesList = datasetDialog.findViewById(R.id.samplesList);
                samplesList.setAdapter(calibrationSamplesListAdapter);
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

        // The step-2 parallel page is refreshed only in parallel mode while it is the current page
        // (position 2).
        if (!isSerial() && currentPosition == 2 && numericalAnalysisStep2FragmentParallel != null)
            numericalAnalysisStep2FragmentParallel.updateUIAfterSampleHasBeenAdded();
    }

    private void writeXOnUnusedSlots() {
        if (executorActivity != null) {
            executorActivity.writeXOnUnusedSlots(samplesNumber);
        }
    }

    /**
     * Shows the naming dialog for one position (0-based) out of maxPositions. OK chains to the
     * next position, OK-all fills in the rest, and cancel discards the names collected so far.
     */
    public void addSample(final int maxPositions, final int position) {
        Dialog setSampleNamesAlertDialogBuilder = new Dialog(getActivity());

        setSampleNamesAlertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        setSampleNamesAlertDialogBuilder.setContentView(R.layout.add_sample_dialog);
        ((TextView)setSampleNamesAlertDialogBuilder.findViewById(R.id.titleTextView)).setText(getResources().getString(R.string.add_sample, position + 1, maxPositions));
        final AutoCompleteTextView etSampleName = setSampleNamesAlertDialogBuilder.findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
        // Autocomplete offers the names entered in earlier sessions.
        String[] sampleNamesArray = sampleNamesPreviouslyProvided.toArray(new String[0]);
        etSampleName.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.autocomplete_sample_names, sampleNamesArray));

        setSampleNamesAlertDialogBuilder.setCancelable(false);

        // The proposed name counts the names already collected, not the position.
        etSampleName.setText(getActivity().getResources().getString(R.string.sample) + " " + (currentCalibrationSampleNames.size() + 1));

        final Button cancelButton = setSampleNamesAlertDialogBuilder.findViewById(R.id.cancelButton);
        final Button okButton = setSampleNamesAlertDialogBuilder.findViewById(R.id.okButton);
        final Button okAllButton = setSampleNamesAlertDialogBuilder.findViewById(R.id.okAllButton);

        // Filling in all remaining names makes sense only when there are at least two positions.
        if (maxPositions < 2) okAllButton.setVisibility(View.GONE);


        // The highlight follows every touch event. The action runs only when gestureDetector
        // reports a completed gesture.
        cancelButton.setOnTouchListener((View view, MotionEvent event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((Button) view).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ((Button) view).getBackground().clearColorFilter();
                    view.invalidate();
                    break;
                }
            }

            boolean result = gestureDetector.onTouchEvent(event);

            if (result) {
                executorActivity.hideSoftKeyboard(okAllButton);
                // Cancel resets the sample count and marks every slot as unused, so naming starts
                // over from nothing.
                samplesNumberSet = false;
                samplesNumber = 0;
                writeXOnUnusedSlots();
                currentCalibrationSampleNames.clear();

                try {
                    if (setSampleNamesAlertDialogBuilder.isShowing()) {
                        setSampleNamesAlertDialogBuilder.dismiss();
                    }
                } catch (java.lang.Exception exception) {
                    exception.printStackTrace();
                    SmartLog.e(TAG, "Error showing Dialog");
                }
            }
            // Returning true consumes every event, so this listener alone handles the button.
            return true;
        });

        okButton.setOnTouchListener((View view, MotionEvent event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((Button) view).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ((Button) view).getBackground().clearColorFilter();
                    view.invalidate();
                    break;
                }
            }

            boolean result = gestureDetector.onTouchEvent(event);

            if (result) {
                // A name containing a double quote is rejected with a toast, and the dialog stays
                // open.
                if (etSampleName.getText().toString().contains("\"")) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.invalid_char_in_sample_name),
                            Toast.LENGTH_SHORT).show();
                } else if (!etSampleName.getText().toString().equals("") && currentCalibrationSampleNames.indexOf(etSampleName.getText().toString()) != -1) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.sample_name_already_used),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (etSampleName.getText().toString().equals("")) {
                        // An empty name gets the default built from the 1-based position, and that
                        // default is remembered for autocomplete.
                        currentCalibrationSampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + (position + 1));
                        if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(getActivity().getResources().getString(R.string.sample) + " " + (position + 1))) {
                            ConstantsAndUtils.sampleNamesPreviouslyProvided.add(getActivity().getResources().getString(R.string.sample) + " " + (position + 1));
                        }
                    } else {
                        currentCalibrationSampleNames.add(etSampleName.getText().toString());
                    }

                    // The next dialog is opened before this one is dismissed below, so one naming
                    // dialog is always on screen until the last position.
                    if (position + 1 < maxPositions) {
                        addSample(maxPositions, position + 1);
                    } else {
                        executorActivity.hideSoftKeyboard(okAllButton);

                        // State is saved only after the last position has been named.
                        currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(0), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                        saveState();
                        // A lambda of -1f routes to noLambdaProvided instead of the next page.
                        if (((ExecutorActivity) getActivity()).getAnalysisLambda() == -1f) {
                            noLambdaProvided();
                        } else {
                            goToNextPage();
                        }
                    }

                    try {
                        if (setSampleNamesAlertDialogBuilder.isShowing()) {
                            setSampleNamesAlertDialogBuilder.dismiss();
                        }
                    } catch (java.lang.Exception exception) {
                        exception.printStackTrace();
                        SmartLog.e(TAG, "Error showing Dialog");
                    }
                }
            }

            return true;
        });

        okAllButton.setOnTouchListener((View view, MotionEvent event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((Button) view).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ((Button) view).getBackground().clearColorFilter();
                    view.invalidate();
                    break;
                }
            }

            boolean result = gestureDetector.onTouchEvent(event);

            if (result) {
                executorActivity.hideSoftKeyboard(okAllButton);

                // give all remaining samples default names
                for (int i = position + 1; i <= maxPositions; i++) {

                    currentCalibrationSampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + i);
                    if (!sampleNamesPreviouslyProvided.contains(etSampleName.getText().toString())) {
                        sampleNamesPreviouslyProvided.add(etSampleName.getText().toString());
                    }
                }

                // The sample is created before the dialog is dismissed and the state saved,
                // mirroring the last-position path of the OK button.
                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(0), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());

                try {
                    if (setSampleNamesAlertDialogBuilder.isShowing()) {
                        setSampleNamesAlertDialogBuilder.dismiss();
                    }
                } catch (java.lang.Exception exception) {
                    exception.printStackTrace();
                    SmartLog.e(TAG, "Error showing Dialog");
                }
                saveState();
                if (((ExecutorActivity) getActivity()).getAnalysisLambda() == -1f) {
                    noLambdaProvided();
                } else {
                    goToNextPage();
                }
            }

            return true;
        });

        // A failure to show the dialog is only logged, which leaves the naming sequence at this
        // position.
        try {
            setSampleNamesAlertDialogBuilder.show();
        } catch (java.lang.Exception exception) {
            exception.printStackTrace();
            SmartLog.e(TAG, "Error showing AlertDialog.");
        }

    }
    public void addSampleToDataset() {
        // ask for the name of the new sample to be added
        final Dialog alertDialogBuilder = new Dialog(getActivity());
        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
        TextView titleEditText = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
        titleEditText.setText(getResources().getString(R.string.add_sample_no_params));
        AutoCompleteTextView etSampleName = alertDialogBuilder.findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
        // This is a snapshot of the shared name list taken when the dialog opens. Names added
        // later appear only in dialogs opened afterwards.
        String[] sampleNames = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.autocomplete_sample_names, sampleNames);
        etSampleName.setAdapter(adapter);
        alertDialogBuilder.setCancelable(false);
        // The default name numbers from the current count. With 3 names already entered, the
        // suffix is 4.
        etSampleName.setText(getActivity().getResources().getString(R.string.sample) + " " + (currentCalibrationSampleNames.size()+1));
        final Button cancelButton = alertDialogBuilder.findViewById(R.id.cancelButton);
        final Button okButton = alertDialogBuilder.findViewById(R.id.okButton);
        final Button okAllButton = alertDialogBuilder.findViewById(R.id.okAllButton);
        // The "OK all" button is hidden but still passed to hideSoftKeyboard as the view that owns
        // the window.
        okAllButton.setVisibility(View.GONE);
        cancelButton.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(final View v, final MotionEvent event){
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                // Only a gesture that the detector recognises acts as a press. The listener
                // returns true for every event, so the highlight on down and clear on up or cancel
                // is all the button gets. No click listener would ever fire.
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(okAllButton);
                    if (alertDialogBuilder.isShowing()){
                        try{
                            alertDialogBuilder.dismiss();
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                        }
                    }

                }
                return true;
            }
        });
        okButton.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(final View v, final MotionEvent event){
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Names must be unique in currentCalibrationSampleNames. deleteDatasetItem
                    // looks samples up by name, so a repeated name would make removal ambiguous.
                    if (etSampleName.getText().toString().equals("") == false && currentCalibrationSampleNames.indexOf(etSampleName.getText().toString())!=-1){
                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        if (etSampleName.getText().toString().equals("")){
                            Toast.makeText(getActivity(), getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            currentCalibrationSampleNames.add(etSampleName.getText().toString());
                            samplesNumber++;

                            if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(etSampleName.getText().toString())){
                                ConstantsAndUtils.sampleNamesPreviouslyProvided.add(etSampleName.getText().toString());
                            }
                            // mark the unused dataset slots with X
                            writeXOnUnusedSlots();
                            // The counter shows the sample being read out of the total. For
                            // example, 2 analyzed of 5 gives "3/5".
                            if (currentPosition > 2){
                                ((ExecutorActivity)getActivity()).specifySamplesNumber((analyzedSamples + 1) + "/" + samplesNumber);
                            }

                            // serialExecution is a Boolean that starts as null and is unboxed here
                            // and in deleteDatasetItem, so it must be set before a sample is added
                            // or deleted. In parallel mode the new sample is pushed to the
                            // activity only past page 2, in serial mode already past page 1.
                            if (!serialExecution){
                                if (currentPosition > 2){
                                    ((ExecutorActivity)getActivity()).addDatasetSample(samplesNumber);
                                }
                            }
                            else{
                                if (currentPosition > 1){
                                    ((ExecutorActivity)getActivity()).addDatasetSample(samplesNumber);
                                }
                            }

                            // A failure while refreshing the last page is swallowed so the dataset
                            // dialog is still updated and the state saved.
                            try{
                                if (numericalAnalysisStep8Fragment != null){
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 9");
                                    numericalAnalysisStep8Fragment.updateView();
                                }
                                else{
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 9 because it is null");
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            updateDatasetDialogAfterAddingOrRemovingASample();

                        }
                        // This runs for an empty name as well. The toast shows, nothing is added,
                        // and the dialog still closes and state is saved.
                        executorActivity.hideSoftKeyboard(okAllButton);
                        saveState();
                        ((ExecutorActivity)getActivity()).removeXFromOvenSlot(samplesNumber-1);
                        if (alertDialogBuilder.isShowing()){
                            try{
                                alertDialogBuilder.dismiss();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                            }
                        }
                    }
                }
                return true;
            }
        });
        try{
            alertDialogBuilder.show();
        }
        catch(Exception e){
            e.printStackTrace();
            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
        }
    }

    public void askForLambda(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.calibration_new_sample_dialog);
        dialog.setCancelable(false);
        // only the lambda field is needed here
        TextView fixedCalibrationTextView = (TextView) dialog.findViewById(R.id.textView2);
        fixedCalibrationTextView.setVisibility(View.GONE);
        EditText passwordEditText = (EditText) dialog.findViewById(R.id.pwdEditText);
        passwordEditText.setVisibility(View.GONE);
        final EditText lambdaEditText = (EditText) dialog.findViewById(R.id.lambdaEditText);
        // The field starts empty each time, so no earlier lambda is offered.
        lambdaEditText.setText("");
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                String text = lambdaEditText.getText().toString();
                // Empty input gets the same range message as an out-of-range value, with both
                // bounds rounded to two decimals.
                if (!"".equals(text)){
                    try{
                        float lambda = Float.parseFloat(text);
                        // Both bounds are inclusive. On any rejected input the dialog stays open.
                        if (lambda >= ConstantsAndUtils.lowerBound && lambda <= ConstantsAndUtils.upperBound){
                            ((ExecutorActivity)getActivity()).setAnalysisLambda(lambda);
                            dialog.dismiss();
                        }
                        else{
                            Toast.makeText(getActivity(), getResources().getString(R.string.lambda_empty,
                                    ""+ ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.lowerBound),
                                    ""+ ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.upperBound)),Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (NumberFormatException e){
                        // Unparseable text is reported with the samples-number message string.
                        Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number),Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.lambda_empty,
                            ""+ ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.lowerBound),
                            ""+ ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.upperBound)),Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    public void askForTags(int i){
        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS Asking for tags of sample n. "+i+" while analyszed ones are "+analyzedSamples);
        // Indexes up to and including analyzedSamples are accepted. With 2 analyzed, i = 0, 1 and
        // 2 open the tag editor and i = 3 gets the toast. i must also be below the number of
        // names, or get throws.
        if (i<=analyzedSamples){
            editSampleTags(currentCalibrationSampleNames.get(i));
        }
        else{
            Toast.makeText(getActivity(), R.string.samples_not_yet_read,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * There is no floor at zero, so callers decide when a decrement is due.
     */
    public void decrementAnalyzedSamplesNumber(){
        analyzedSamples = analyzedSamples - 1;
        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS RootFragment decremented analyzedSamples, now it is "+analyzedSamples);
    }

    public void deleteDatasetItem(final String sampleName){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete_dataset_sample,sampleName))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        boolean analyzedSampleRemoved = false;
                        // check if the sample is the only one and inform the user if that is the case
                        if (samplesNumber == 1){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.confirm_delete_analysis_last_sample))
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ((ExecutorActivity)getActivity()).deleteAnalysisHistoryRecordOnError();
                                            getActivity().finish();
                                        }})
                                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // do nothing
                                        }
                                    });
                            builder.create().show();
                        }
                        else{
                            // sampleName must be in currentCalibrationSampleNames. indexOf returns
                            // -1 otherwise, and remove(-1) throws.
                            int sampleIndex = currentCalibrationSampleNames.indexOf(sampleName);
                            currentCalibrationSampleNames.remove(sampleIndex);
                            SmartLog.d("NumericalAnalysisRootFragment", "Trying to remove "+sampleName+" calibrationSamples...");
                            // The add dialog rejects duplicate names, so at most one entry
                            // matches. Removing inside this forward loop therefore never skips a
                            // second match.
                            for (int i = 0; i<calibrationSamples.size(); i++){
                                CalibrationSample calibrationSample = calibrationSamples.get(i);
                                if (calibrationSample.getSampleName() != null && sampleName.equals(calibrationSample.getSampleName())){
                                    // In serial mode a matching sample always counts as analyzed.
                                    // In parallel mode it counts only on page 4 with exactly one
                                    // A1 reading, or on page NUM_PAGES - 2 with exactly one A2
                                    // reading.
                                    if (isSerial()){

                                        analyzedSampleRemoved = true;
                                    }
                                    else{
                                        if ((currentPosition == 4 && calibrationSample.getA1().size() == 1) ||
                                                (currentPosition == NUM_PAGES - 2 && calibrationSample.getA2().size() == 1)){

                                            analyzedSampleRemoved = true;
                                        }
                                    }
                                    calibrationSamples.remove(i);
                                    SmartLog.d("NumericalAnalysisRootFragment", "Removed");
                                }
                            }
                            samplesNumber--;
                            if (analyzedSampleRemoved){
                                decrementAnalyzedSamplesNumber();
                            }
                            // The shown index is capped at the total. For example, 4 analyzed of 4
                            // gives "4/4" rather than "5/4", and 1 analyzed of 4 gives "2/4".
                            String actualDatasetSampleNumber = analyzedSamples + 1 > samplesNumber ? samplesNumber + "": (analyzedSamples + 1) + "";
                            ((ExecutorActivity)getActivity()).removeDatasetSample(sampleName, actualDatasetSampleNumber + "/" + samplesNumber, samplesNumber, currentPosition, serialExecution);
                            updateDatasetDialogAfterAddingOrRemovingASample();
                            // When the deleted sample is the one in progress, its batch and tags
                            // are cleared with it, so nothing of it is carried to the next sample.
                            if (currentCalibrationSample != null && currentCalibrationSample.getSampleName().equals(sampleName)){
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS samplePosition = analyzedSamples so the current sample is set to null");
                                currentCalibrationSample = null;
                                currentSampleBatch = "";
                                currentCalibrationSampleTags.clear();
                                // In serial mode the running timers of steps 4 and 7 are cancelled
                                // and editing is disabled, since there is no current sample left
                                // to time or edit.
                                if (serialExecution){

                                    executorActivity.disableOrEnableEditButtons(false);
                                    editButton.setEnabled(false);
                                    try{
                                        if (numericalAnalysisStep4Fragment != null){
                                            numericalAnalysisStep4Fragment.cancelTimer();
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    try{
                                        if (numericalAnalysisStep7Fragment != null){
                                            numericalAnalysisStep7Fragment.cancelTimer();
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    // currentPosition is set before goToNextPage so the move
                                    // starts from that page. These decrements come on top of any
                                    // done above, so analyzedSamples can drop twice in one
                                    // deletion.
                                    if (analyzedSamples != samplesNumber && currentPosition != NUM_PAGES - 1){

                                        currentPosition = NUM_PAGES - 1;
                                        decrementAnalyzedSamplesNumber();
                                        goToNextPage();
                                    }
                                    else{
                                        if (analyzedSamples == samplesNumber){

                                            currentPosition = NUM_PAGES - 2;
                                            decrementAnalyzedSamplesNumber();
                                            goToNextPage();
                                        }
                                    }
                                }
                                else{
                                    // In parallel mode pages 3, 6 and 8 do not advance after
                                    // deleting the current sample.
                                    if (currentPosition != 3 && currentPosition != 6 && currentPosition != 8){
                                        goToNextPage();
                                        // This check runs after the page change, so it tests the
                                        // page reached, not the one left.
                                        if(currentPosition == 4 && numericalAnalysisStep5FragmentParallel != null){
                                            numericalAnalysisStep5FragmentParallel.removeContainerRL();
                                        }
                                    }
                                    specifySamplesNumber();
                                }
                            }
                            try{
                                // The last page's view is refreshed only when it is the page
                                // shown.
                                if (currentPosition == NUM_PAGES - 1){
                                    if (numericalAnalysisStep8Fragment != null){
                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 13");
                                        numericalAnalysisStep8Fragment.updateView();
                                    }
                                    else{
                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 13 because it is null");
                                    }
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }

                            saveState();
                            // The dataset dialog is closed after a deletion because its content is
                            // stale.
                            if (datasetDialog != null && datasetDialog.isShowing()){
                                try{
                                    datasetDialog.dismiss();
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                            // log sample removal from dataset step
                            executorActivity.logStepResults(12);
                        }

                    }})
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        builder.create().show();
    }

    /**
     * Sizes are given in dp and converted for the current display. The views must already be
     * bound, since every field here is dereferenced directly.
     */
    public void displayHydrolizationScreen(){
        // The timer can be skipped on this screen.
        skipTimerButton.setEnabled(true);
        /*
        Show the glucose, fructose and sucrose instructions and resize the materials for this screen.
         */
        glucFructSucroseContainer.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1Container.setVisibility(View.VISIBLE);

        // These materials are hidden because this screen shows only the first three materials and
        // the first arrow.
        material7.setVisibility(View.GONE);
        material8.setVisibility(View.GONE);
        arrow2.setVisibility(View.GONE);
        material5TV.setVisibility(View.GONE);
        material1.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 320);
        material1.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 160);
        material2.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 330);
        material2.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 260);
        material3.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 330);
        material3.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 260);
        arrow1.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 120);
        material1TV.getLayoutParams().width =  ConstantsAndUtils.convertDpsToPixels(getContext(), 220);
        material2TV.getLayoutParams().width =  ConstantsAndUtils.convertDpsToPixels(getContext(), 460);
    }

    /**
     * Opens a dialog to edit one sample, looked up by its current name: its name, id, tags, and
     * either its dilution factor or its wine colour. Fields start from the analysis data saved for
     * this block, else from the current calibration sample when the names match, else empty.
     */
    public void editSampleData(String name) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.numerical_analysis_edit_dataset_dialog);
        // The dialog cannot be cancelled with back or an outside tap, so only the two buttons
        // below close it.
        dialog.setCancelable(false);

        final AutoCompleteTextView editSampleName = dialog.findViewById(R.id.sampleNameEditText);
        editSampleName.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        final TextView notAvailableInstructions = dialog.findViewById(R.id.notAvailableInstructions);
        final EditText sampleId = dialog.findViewById(R.id.idEditText);
        final EditText dilutionFactorEditText = dialog.findViewById(R.id.dilutionFactorEditText);
        final LinearLayout dilutionFactorContainer = dialog.findViewById(R.id.dilutionFactorContainer);

        final EditText sampleTagsEditText = dialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        final RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
        final RadioButton radioCapillary = dialog.findViewById(R.id.radioCapillary);
        final RadioButton radioFree = dialog.findViewById(R.id.radioFree);
        final LinearLayout capillaryTextViewContainer = dialog.findViewById(R.id.capillaryTextViewContainer);
        final TextView dilutionFactorFreeTitle = dialog.findViewById(R.id.dilutionFactorFreeTitle);
        final LinearLayout optionsContainer = dialog.findViewById(R.id.optionsContainer);

        final RelativeLayout IPTContainer = dialog.findViewById(R.id.IPTContainerRL);
        final RelativeLayout IPTContainerColorTextOnly = dialog.findViewById(R.id.IPTContainerColorTextOnlyRL);
        final TextView iptWineColor = dialog.findViewById(R.id.iptWineColor);
        final RadioButton radioRed = dialog.findViewById(R.id.radioRed);
        final RadioButton radioRose = dialog.findViewById(R.id.radioRose);
        final RadioButton radioWhite = dialog.findViewById(R.id.radioWhite);


        String currentDilutionFactor = "";
        String currentSampleId = "";
        String currentBatch = "";
        String currentTags = "";

        ExperimentAnalysisData sampleData = executorActivity.getExperimentAnalysisDataBasedOnBlockIdAndSampleName(name, getBlockId());
        ArrayList<SampleTag> currentTagsList;

        if (sampleData != null) {
            currentTagsList = sampleData.getTags();
            currentSampleId = sampleData.getSampleId();
            currentDilutionFactor = sampleData.getDilutionFactor();
            currentBatch = sampleData.getBatch();
            if (currentTagsList != null) {
                // Tags are joined with ", ", e.g. tags A and B give "A, B". The OK handler splits
                // on commas and trims, which turns this text back into the same tags.
                for (int k = 0; k < currentTagsList.size(); k++) {
                    currentTags += currentTagsList.get(k).getName();
                    if (k < currentTagsList.size() - 1)
                        currentTags += ", ";
                }
            }
        } else {
            // Data that is not saved yet exists only for the current calibration sample, so other
            // unsaved names leave every field empty.
            if (currentCalibrationSample != null && name.equals(currentCalibrationSample.getSampleName())){
                currentSampleId = currentCalibrationSample.getSampleId();
                currentDilutionFactor = currentCalibrationSample.getDilutionFactor();
                currentBatch = currentSampleBatch;
                if (currentCalibrationSampleTags != null) {
                    for (int k = 0; k < currentCalibrationSampleTags.size(); k++) {
                        currentTags += currentCalibrationSampleTags.get(k).getName();
                        if (k < currentCalibrationSampleTags.size() - 1)
                            currentTags += ", ";
                    }
                }
            }
        }

        // The wine colour replaces the dilution factor here. serialExecution is unboxed, so it
        // must be set before the dialog opens. The colour can be changed in serial execution or up
        // to position 4; later positions only show it as text.
        if (displayIPTContainer) {
            dilutionFactorContainer.setVisibility(View.GONE);
            if (serialExecution || currentPosition <= 4) {
                IPTContainer.setVisibility(View.VISIBLE);
                // Only "RED", "ROSE" and "WHITE" are recognised. Any other batch, including "",
                // leaves every radio unchecked or the text as it is.
                if (currentBatch.equals("RED")) {
                    radioRed.setChecked(true);
                    radioRose.setChecked(false);
                    radioWhite.setChecked(false);
                } else if (currentBatch.equals("ROSE")) {
                    radioRed.setChecked(false);
                    radioRose.setChecked(true);
                    radioWhite.setChecked(false);
                } else if (currentBatch.equals("WHITE")) {
                    radioRed.setChecked(false);
                    radioRose.setChecked(false);
                    radioWhite.setChecked(true);
                }
            } else {
                if (currentBatch.equals("RED")) {
                    iptWineColor.setText(getString(R.string.red_wine));
                } else if (currentBatch.equals("ROSE")) {
                    iptWineColor.setText(getString(R.string.rose_wine));
                } else if (currentBatch.equals("WHITE")) {
                    iptWineColor.setText(getString(R.string.white_wine));
                }
                IPTContainerColorTextOnly.setVisibility(View.VISIBLE);
            }
        } else {
            dilutionFactorContainer.setVisibility(View.VISIBLE);
            IPTContainer.setVisibility(View.GONE);
        }

        SmartLog.d("NumericalAnalysisRootFragment", "TESTTESTTEST sampleName = " + name + " ; IPT color (selectedSampleBatch) = " + currentBatch + " ; currentTagsList = " + currentTags + " ; position " + currentCalibrationSampleNames.indexOf(name) + " <= analyzedSamples " + analyzedSamples + " is " + (currentCalibrationSampleNames.indexOf(name) <= analyzedSamples));

        // Suggestions come from the shared static list of names entered earlier. The OK handler
        // adds new names to it.
        String[] sampleNames = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.autocomplete_sample_names, sampleNames);
        editSampleName.setAdapter(adapter);

        editSampleName.setText(name);
        sampleId.setText(currentSampleId);

        // The capillary or free choice is shown only for the kit type equal to
        // ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM.
        boolean displayCapillaryOptions = executorActivity.getKitType().equals(ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM);

        // The capillary factor is fixed, so the free text field is disabled while capillary is
        // checked.
        radioCapillary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    dilutionFactorEditText.setEnabled(false);
                } else {
                    dilutionFactorEditText.setEnabled(true);
                }
            }
        });

        radioFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    dilutionFactorEditText.setEnabled(true);
                } else {
                    dilutionFactorEditText.setEnabled(false);
                }
            }
        });

        if (!displayIPTContainer) {
            if (!displayCapillaryOptions) {
                radioGroup.setVisibility(View.GONE);
                capillaryTextViewContainer.setVisibility(View.GONE);
                dilutionFactorFreeTitle.setVisibility(View.GONE);
                dilutionFactorEditText.setEnabled(true);
                dilutionFactorEditText.setText(currentDilutionFactor);
                // The cast requires optionsContainer to sit in a RelativeLayout. The start margin
                // is dropped because the radio group is hidden.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) optionsContainer.getLayoutParams();
                layoutParams.setMarginStart(0);
                optionsContainer.setLayoutParams(layoutParams);
            } else {
                // A stored "40.0" is taken as the capillary preset. Any other value, including "",
                // selects free entry with that value.
                if (currentDilutionFactor.equals("40.0")) {
                    radioCapillary.setChecked(true);
                    dilutionFactorEditText.setEnabled(false);
                    dilutionFactorEditText.setText("");
                } else {
                    radioFree.setChecked(true);
                    dilutionFactorEditText.setEnabled(true);
                    dilutionFactorEditText.setText(currentDilutionFactor);
                }
            }
        }

        sampleTagsEditText.setText(currentTags);

        // Samples listed after position analyzedSamples have not been measured yet, so only their
        // name can be edited. With analyzedSamples = 2, index 3 hides the fields and index 2 keeps
        // them. A name missing from the list gives -1 and stays editable.
        if (currentCalibrationSampleNames.indexOf(name) > analyzedSamples) {
            sampleTagsEditText.setVisibility(View.GONE);
            sampleId.setVisibility(View.GONE);
            dilutionFactorContainer.setVisibility(View.GONE);
            if(displayIPTContainer) {
                IPTContainer.setVisibility(View.GONE);
                IPTContainerColorTextOnly.setVisibility(View.GONE);
            }
            notAvailableInstructions.setVisibility(View.VISIBLE);
        } else {
            notAvailableInstructions.setVisibility(View.GONE);
        }

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);

        // Highlights on press and clears on release or cancel. The gesture detector decides
        // whether the touch was a tap. Returning true consumes every event, so no click listener
        // would fire.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(cancelButton);
                    dialog.dismiss();
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // Double quotes are refused in the tags, the name and the id. The dilution
                    // factor is not checked for them.
                    if (sampleTagsEditText.getText().toString().contains("\"") || editSampleName.getText().toString().contains("\"") || sampleId.getText().toString().contains("\"")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                    } else {
                        String sampleNameText = editSampleName.getText().toString();
                        String lambda0Text = sampleId.getText().toString();
                        String sampleTagsText = sampleTagsEditText.getText().toString();
                        String selectedDilutionFactor = "";
                        String selectedBatchString = "";
                        String selectedSampleBatch = "";

                        if (!displayIPTContainer) {
                            if(displayCapillaryOptions) {
                                if (radioCapillary.isChecked()) {
                                    // With capillary checked, the constant factor is used whatever
                                    // the text field holds.
                                    selectedDilutionFactor = String.valueOf(ConstantsAndUtils.CAPILLARY_DILUTION_FACTOR);
                                } else {
                                    // An empty or unparseable factor leaves selectedDilutionFactor
                                    // as "". The toast only warns, and the save below still goes
                                    // ahead with that empty factor.
                                    if (!dilutionFactorEditText.getText().toString().equals("")) {
                                        try {
                                            Float.parseFloat(dilutionFactorEditText.getText().toString());
                                            selectedDilutionFactor = dilutionFactorEditText.getText().toString();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } else {
                                if (!dilutionFactorEditText.getText().toString().equals("")) {
                                    try {
                                        Float.parseFloat(dilutionFactorEditText.getText().toString());
                                        selectedDilutionFactor = dilutionFactorEditText.getText().toString();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            // If no colour is checked, both batch strings stay "".
                            if (radioRed.isChecked()) {
                                selectedBatchString = getString(R.string.red_wine);
                                selectedSampleBatch = "RED";
                            } else if (radioRose.isChecked()) {
                                selectedBatchString = getString(R.string.rose_wine);
                                selectedSampleBatch = "ROSE";
                            } else if (radioWhite.isChecked()) {
                                selectedBatchString = getString(R.string.white_wine);
                                selectedSampleBatch = "WHITE";
                            }
                        }

                        // Empty tag text gives one element "", so one tag with an empty name is
                        // stored. "a, b" gives "a" and " b", trimmed later.
                        String[] tags = sampleTagsText.split(",");

                        if (!"".equals(sampleNameText)) {
                            boolean unique = true;
                            // Uniqueness is checked only when the name changes. The check is exact
                            // and case-sensitive, against the names in this fragment only.
                            if (!sampleNameText.equals(name)) {
                                for (String tmp : currentCalibrationSampleNames) {
                                    if (tmp.equals(sampleNameText)) {
                                        unique = false;
                                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                }
                            }

                            if (unique) {
                                try {
                                    // The old name has to be in currentCalibrationSampleNames,
                                    // otherwise set() is given index -1 and throws.
                                    int index = currentCalibrationSampleNames.indexOf(name);
                                    currentCalibrationSampleNames.set(index, sampleNameText);
                                    ArrayList<SampleTag> tagsList = new ArrayList<>();

                                    for (String tag : tags) {
                                        tagsList.add(new SampleTag(tag.trim(), ""));
                                    }

                                    // currentCalibrationSample must be non-null here. Only the
                                    // current sample's in-memory copy and tags are replaced.
                                    if (name.equals(currentCalibrationSample.getSampleName())) {
                                        currentCalibrationSample.setSampleName(sampleNameText);
                                        currentSampleBatch = selectedSampleBatch;
                                        currentCalibrationSample.setDilutionFactor(selectedDilutionFactor);
                                        currentCalibrationSample.setSampleId(lambda0Text);
                                        currentCalibrationSampleTags.clear();
                                        for (String tag : tags) {
                                            currentCalibrationSampleTags.add(new SampleTag(tag.trim(), ""));
                                        }
                                        ((ExecutorActivity) getActivity()).specifyCurrentSamplesName(sampleNameText);   //on renomme le samplename
                                    }

                                    if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(sampleNameText)) {
                                        ConstantsAndUtils.sampleNamesPreviouslyProvided.add(sampleNameText);
                                    }

                                    // These updates are keyed by the old name. The name update
                                    // receives both the new and the old name.
                                    executorActivity.updateSampleId(name, lambda0Text);
                                    executorActivity.updateDilutionFactor(name, selectedDilutionFactor);
                                    executorActivity.updateNumericalAnalysisSampleData(sampleNameText, name, selectedSampleBatch, tags);
                                    // This check runs after currentCalibrationSample was renamed
                                    // above, so it matches only when the name was kept. After a
                                    // rename the left section is not refreshed here.
                                    if (name.equals(currentCalibrationSample.getSampleName())) {
                                        if (!displayIPTContainer) {
                                            executorActivity.updateDilutionFactorLeftSection(selectedDilutionFactor);
                                        } else {
                                            executorActivity.updateIptWineColorLeftSection(selectedBatchString);
                                        }
                                        executorActivity.updateSampleIdLeftSection(lambda0Text);
                                    }

                                    // Every calibration sample still carrying the old name gets
                                    // the new values.
                                    for (CalibrationSample calibrationSample : calibrationSamples) {
                                        if (name.equals(calibrationSample.getSampleName())) {
                                            calibrationSample.setSampleName(sampleNameText);
                                            calibrationSample.setDilutionFactor(selectedDilutionFactor);
                                            calibrationSample.setSampleId(lambda0Text);
                                        }
                                    }

                                    updateDatasetDialogAfterAddingOrRemovingASample();

                                    // The step 8 view is refreshed on every edit in serial mode.
                                    // Otherwise it is refreshed only when the last page (index
                                    // NUM_PAGES - 1) is showing.
                                    if (serialExecution) {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 12");
                                            numericalAnalysisStep8Fragment.updateView();
                                        } else {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 12 because it is null");
                                        }
                                    } else if (currentPosition == NUM_PAGES - 1) {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 15");
                                            numericalAnalysisStep8Fragment.updateView();
                                        } else {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 15 because it is null");
                                        }
                                    }

                                    // Saved after all in-memory updates so that the stored state
                                    // includes them.
                                    saveState();

                                    executorActivity.hideSoftKeyboard(okButton);
                                    dialog.dismiss();
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.name_or_lambda_empty), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Runs on every OK tap, whether the edit was saved or rejected.
                    executorActivity.logStepResults(15);
                }
                return true;
            }
        });
        dialog.show();
    }

    public void editSampleTags(final String selectedSampleName){
        // Gives -1 when the name is not in currentCalibrationSampleNames, and that index is passed
        // on unchanged.
        final int selectedSampleIndex = this.currentCalibrationSampleNames.indexOf(selectedSampleName);

        //the following methods takes care about retrieving the sample tags
        ArrayList<SampleTag> tmpSampleTagsList = ((ExecutorActivity) getActivity()).getTagsForSample(selectedSampleIndex, this.getBlockId(), this.serialExecution);

        // The list is refilled in place with the activity's current tags for this sample before
        // the dialog is built.
        this.selectedSampleTags.clear();
        this.selectedSampleTags.addAll(tmpSampleTagsList);

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.numerical_analysis_set_tags_dialog);
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false);

        // Tags are joined with ", " to match the comma split used when saving.
        String listString = "";

        if (this.selectedSampleTags != null) {
            /* concatenate the list into a string */
            for (int i = 0; i < this.selectedSampleTags.size(); i++) {
                listString += this.selectedSampleTags.get(i).getName();

                if (i < this.selectedSampleTags.size() - 1) {
                    listString += ", ";
                }
            }

        }

        final EditText sampleTagsEditText = dialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setText(listString);
        sampleTagsEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Highlight the button
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Reset to default
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // The listener returns true for every event, so the gesture detector alone decides
                // whether the gesture counts as a tap. The highlight above is reset on UP and
                // CANCEL so the button does not stay tinted.
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(sampleTagsEditText);
                    dialog.dismiss();
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Highlight the button
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Reset to default
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Same tap detection as the cancel button.
                if (gestureDetector.onTouchEvent(event)) {
                    try {
                        // A double quote blocks the save. The dialog stays open and the tags stay
                        // as they were.
                        if(sampleTagsEditText.getText().toString().contains("\"")){
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                        }else{

                            executorActivity.hideSoftKeyboard(sampleTagsEditText);

                            String updatedTagsString = sampleTagsEditText.getText().toString();

                            // The dialog text is split back on commas, so tags joined as "a, b"
                            // come back as "a" and "b" after trimming. An empty field yields one
                            // tag with an empty name, and "a,,b" yields an empty middle tag.
                            String[] listElements = updatedTagsString.split(",");

                            //update the selectedSampleTags list
                            NumericalAnalysisRootFragment.this.selectedSampleTags.clear();
                            for (String element : listElements) {
                                NumericalAnalysisRootFragment.this.selectedSampleTags.add(new SampleTag(element.trim(), ""));
                            }

                            //save changes
                            ((ExecutorActivity) getActivity()).updateNumericalAnalysisSampleTags(listElements, selectedSampleName);

                            dialog.dismiss();

                            // NUM_PAGES - 1 is 8, the last page index. The step 8 view is
                            // refreshed only while the pager shows that page.
                            if (mPager.getCurrentItem() == NUM_PAGES - 1) {
                                //calling also the update on fragment 8 aka NumericalAnalysisStep8Fragment
                                if (numericalAnalysisStep8Fragment != null) {
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 8");
                                    numericalAnalysisStep8Fragment.updateView();
                                }else{
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 8 because it is null");
                                }
                            }
                        }

                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                    }

                    // Runs after every recognised tap on OK, including when the input was rejected
                    // or the update threw.
                    executorActivity.logStepResults(8);
                }
                return true;
            }
        });

        dialog.show();
    }

    /**
     * Ends the analysis, first asking the user when more samples remain.
     */
    public void endBeforeTheAnalysis() {
        // Asks for confirmation only when more than one sample is still left. With samplesNumber
        // 5, analyzedSamples 3 gives 4 < 5 and the dialog shows; analyzedSamples 4 gives 5 < 5, so
        // the analysis ends without asking.
        if (this.analyzedSamples +1 < this.samplesNumber) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.numerical_analysis_end_before)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            noMoreSamples();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        } else
            noMoreSamples();

    }

    public int getCurrentFirstTimerValue() {
        return currentFirstTimerValue;
    }

    public int getCurrentSecondTimerValue() {
        return currentSecondTimerValue;
    }

    public String getCurrentSampleBatch() {
        return currentSampleBatch;
    }

    public String getEthanolHandlingMethod() {
        return ethanolHandlingMethod;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    public String getMolecule() {
        return this.molecule;
    }

    /**
     * Returns the field itself, not a copy, so changes made by callers show up here.
     */
    public ArrayList<String> getMaterialsLabelsResources() {
        return this.materialsLabelsResources;
    }

    public ArrayList<String> getMaterialImagesResources() {
        return this.materialImagesResources;
    }

      public ArrayList<String> getCurrentCalibrationSampleNames() {
        return this.currentCalibrationSampleNames;
    }

    public ArrayList<CalibrationSample> getCalibrationSamples() {
        return this.calibrationSamples;
    }

    public int getAnalyzedSamples() {
        return this.analyzedSamples;
    }

    public int getFirstTimerDuration() {
        return firstTimerDuration;
    }

    public String getMaxTemperature2() {
        return this.maxTemperature2;
    }

    public String getMinTemperature2() {
        return this.minTemperature2;
    }

    public String getMaxTemperature1() {
        return this.maxTemperature1;
    }

    public String getMinTemperature1() {
        return this.minTemperature1;
    }

    public String getMaxBattery() {
        return this.maxBattery;
    }

    public String getMinBattery() {
        return this.minBattery;
    }

    public String getMeasureUnit() {
        return this.measureUnit;
    }

    public int getInterruptedAndResumed() {
        return interruptedAndResumed;
    }

    public String getKitType() {
        return executorActivity.getKitType();
    }

    public int getSamplesNumber() {
        return samplesNumber;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        SmartLog.d("NumericalAnalysisRootFragment", "Analysis of current sample ended");
        // Any exception in the steps below, such as an unparsable number or a list shorter than
        // the dark list, ends up in the outer catch, which returns null.
        try {

            // An empty reading returns null with no files written and no state saved.
            if (!"".equals(readValues)) {

                // Only a string with exactly one comma is rewritten, so "0,53" becomes "0.53"; one
                // with more commas stays a comma-separated list.
                if (readValues.split(",").length == 2) {
                    // turn a decimal comma into a decimal point
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                }

                String sampleName = currentCalibrationSample.getSampleName();

                // Taken once so the logged ending time and the one stored in the data are the same
                // value.
                long ts = System.currentTimeMillis();

                SmartLog.d("NumericalAnalysisRootFragment", "sampleStartingTimestamp: setting sampleEndingTimestamp = " + ts );

                SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment getOutputAnalysisData: timestampWhenRefWasTaken is " + timestampWhenRefWasTaken);
                ExperimentAnalysisData analysisData = new ExperimentAnalysisData(
                        spectrumType,
                        readValues,
                        sampleName,
                        getBlockId(),
                        "READ_SAMPLE_BLOCK",
                        currentSampleBatch,
                        "",
                        -1,
                        currentCalibrationSample.getDilutionFactor(),
                        currentCalibrationSample.getSampleId(),
                        timestampWhenRefWasTaken,
                        System.currentTimeMillis(),
                        temperatureT1WhenRefWasTaken,
                        ConstantsAndUtils.currentTemperatureSensor1,
                        temperatureT2WhenRefWasTaken,
                        ConstantsAndUtils.currentTemperatureSensor2,
                        sampleStartingTimestamp,
                        ts,
                        batteryWhenRefWasTaken,
                        ConstantsAndUtils.currentBattery
                        );

                analysisData.setRefValues(currentSampleRefValues);
                // Every tag of the current calibration sample is copied onto the output.
                for (SampleTag tag : currentCalibrationSampleTags) {
                    analysisData.addTag(tag);
                }
                SmartLog.d("NumericalAnalysisRootFragment", "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id " + getBlockId());
                // generate file with measures
                File filesDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                File logsDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");

                // ---------------------------------------------------------------------------------
                // save intensity values
                SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // These settings only feed the header text of the debug files; the defaults apply
                // when a key has never been saved.
                float exp = prefs.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
                int filter = prefs.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int avg = prefs.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = prefs.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String l1 = prefs.getInt("led1",0) + "";
                String l2 = prefs.getInt("led2",0) + "";
                String l3 = prefs.getInt("led3",0) + "";
                String l4 = prefs.getInt("led4",0) + "";
                String l5 = prefs.getInt("led5",0) + "";
                String l6 = prefs.getInt("led6",0) + "";
                String l7 = prefs.getInt("led7",0) + "";
                String l8 = prefs.getInt("led8",0) + "";
                String l9 = prefs.getInt("led9",0) + "";
                String l10 = prefs.getInt("led10",0) + "";
                String l11 = prefs.getInt("led11",0) + "";
                String l12 = prefs.getInt("led12",0) + "";

                // The same header is written at the top of every debug file so each file records
                // the acquisition settings.
                String paramsString = "experiment name: " + executorActivity.getExperimentName() + "\nexposition: " + exp + "\nfilter: " + filter + "\naverage: " + avg + "\ngain: " + gain +
                        "\nled1: " + l1 + "\nled2: " + l2 + "\nled3: " + l3 + "\nled4: " + l4 + "\nled5: " + l5 + "\nled6: " + l6 +
                        "\nled7: " + l7 + "\nled8: " + l8 + "\nled9: " + l9 + "\nled10: " + l10 + "\nled11: " + l11 + "\nled12: " + l12 +
                        "\nName: " + sampleName + "\n";

                // Directories are created only in debug mode, which is also the only mode that
                // writes files into them.
                if (ConstantsAndUtils.DEBUG_MODE) {

                    if (!filesDirectory.exists()) filesDirectory.mkdirs();
                    if (!logsDirectory.exists()) logsDirectory.mkdirs();
                }

                indexForCurrentFile++;

                // Spaces become underscores, so "Sample 1" gives "_Sample_1"; a later sample with
                // the same name overwrites these files because the streams are not opened in
                // append mode.
                String intensityFileName = ConstantsAndUtils.intensityFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedFileName = ConstantsAndUtils.interpolatedIntensityFileName + "_" + sampleName.replace(" ", "_");

                String[] readValuesCharStrings = analysisData.getReadValues().split(",");


                // Shadows the readValues field and is parsed from the data object, so it sees the
                // decimal-comma fix made above.
                ArrayList<Float> readValues = new ArrayList<>();
                for (String s : readValuesCharStrings) readValues.add(Float.parseFloat(s));

                if (ConstantsAndUtils.DEBUG_MODE) {

                    FileOutputStream fOut, fOut1;
                    File logFile, intensityLogFile;
                    OutputStreamWriter out, out1;

                    logFile = new File(logsDirectory, intensityFileName + ".txt");
                    intensityLogFile = new File(logsDirectory, interpolatedFileName + ".txt");

                    try {

                        logFile.createNewFile();
                        intensityLogFile.createNewFile();

                        fOut = new FileOutputStream(logFile);
                        out = new OutputStreamWriter(fOut);
                        fOut1 = new FileOutputStream(intensityLogFile);
                        out1 = new OutputStreamWriter(fOut1);

                        out.append(paramsString);
                        out1.append(paramsString);

                        for(int i = 0; i < readValues.size(); i++)    out.append(readValues.get(i) + "\n");

                        // Element 1 of the returned array is taken as the value list.
                        ArrayList<Float> interpolatedIntensityValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), readValues)[1];

                        for(int i = 0; i < interpolatedIntensityValues.size(); i++)    out1.append(interpolatedIntensityValues.get(i) + "\n");

                        // Each writer is closed before its stream so buffered text is flushed.
                        out.close();
                        fOut.close();
                        out1.close();
                        fOut1.close();

                        SmartLog.d("NumericalAnalysisRootFragment","--- Created " + logFile.getAbsolutePath() + " and " + intensityLogFile.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //end save intensity values
                // ---------------------------------------------------------------------------------




                // end generate file with measures
                // ---------------------------------------------------------------------------------
                // generate file with absorbance values
                if (darkIntensities == null && refIntensities == null){
                    // try get intensity values of dark and ref if not already done here
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();

                    // Every DARK and REF step is appended, so several such steps give lists longer
                    // than one spectrum.
                    ArrayList<Float> interferenceIntensities = new ArrayList<>();
                    for (ExperimentAnalysisData element : ((ExecutorActivity)getActivity()).getStepResults()) {

                        if(element.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)){
                            String[] interferenceValues = element.getReadValues().split(",");
                            for (String s : interferenceValues) darkIntensities.add(Float.parseFloat(s));
                        }else if(element.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)){
                            String[] interferenceValues = element.getReadValues().split(",");
                            for (String s : interferenceValues) refIntensities.add(Float.parseFloat(s));
                        } else if(element.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)){
                            String[] blankValues = element.getReadValues().split(",");
                            for (String s : blankValues) interferenceIntensities.add(Float.parseFloat(s));
                        }

                    }

                    // compute average value
                    float sum = 0;
                    for(int i = 0; i < darkIntensities.size(); i++){
                        sum += darkIntensities.get(i);
                    }
                    // For darks 10, 20 and 30 the mean is 20. An empty dark list gives 0/0, which
                    // is NaN.
                    darkAverageValue = sum / darkIntensities.size();
                }



                String absorbanceFileName = ConstantsAndUtils.absorbanceFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedAbsorbanceFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + sampleName.replace(" ", "_");


                ArrayList<Float> absorbanceValues = new ArrayList<>();


                ArrayList<Float> refArrayList = new ArrayList<>();

                    // The reference string must be a non-empty comma list; an empty one makes
                    // Float.parseFloat fail and the method returns null.
                    String [] refStringThing = currentSampleRefValues.split(",");
                    for (String refStr: refStringThing) {
                        refArrayList.add(Float.parseFloat(refStr));
                    }

                // The loop length follows the dark list, so the reference and the reading need at
                // least as many values.
                for(int j = 0; j < darkIntensities.size(); j++) {

                    // subtract dark from ref and from current intensity values
                    float refSubDark;
                    float currSubDark;
                    // The setting picks a dark value at the same index or the single mean of all
                    // darks.
                    if (prefs.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)){
                        // per-wave-length dark
                        refSubDark = refArrayList.get(j) - darkIntensities.get(j);
                        currSubDark = readValues.get(j) - darkIntensities.get(j);
                    }else{
                        // get average value of measured darks and subtract it from intensity values at every lambdas
                        refSubDark = refArrayList.get(j) - darkAverageValue;
                        currSubDark = readValues.get(j) - darkAverageValue;
                    }

                    float current;
                    // Absorbance is log10 of the dark-corrected reference over the dark-corrected
                    // reading; with ref 1100, reading 200 and dark 100 it is log10(1000 / 100) =
                    // 1. Non-positive differences store 0 rather than an infinite or NaN result.
                    if (refSubDark > 0 && currSubDark > 0){
                        // compute absorbance
                        current   = (float) Math.log10(refSubDark / currSubDark);
                    }else {
                        current   = 0;
                    }

                    absorbanceValues.add(current);
                }

                // from now on use interpolated values
                ArrayList<Float> interpolatedAbsorbanceValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), absorbanceValues)[1];

                // Only the debug file writing can throw IOException here; the calibration update
                // below is skipped when it does.
                try {

                    // --- write absorbance stuff csv files ---
                    if (ConstantsAndUtils.DEBUG_MODE) {

                        FileOutputStream fOut, fOut1;
                        File absorbanceLogFile, interpolatedAbsorbanceLogFile;

                        absorbanceFileName += ".txt";
                        absorbanceLogFile = new File(logsDirectory, absorbanceFileName);
                        interpolatedAbsorbanceFileName += ".txt";
                        interpolatedAbsorbanceLogFile = new File(logsDirectory, interpolatedAbsorbanceFileName);
                        OutputStreamWriter out, out1;

                        absorbanceLogFile.createNewFile();
                        interpolatedAbsorbanceLogFile.createNewFile();

                        fOut = new FileOutputStream(absorbanceLogFile);
                        out = new OutputStreamWriter(fOut);
                        fOut1 = new FileOutputStream(interpolatedAbsorbanceLogFile);
                        out1 = new OutputStreamWriter(fOut1);

                        out.append(paramsString);
                        out1.append(paramsString);

                        for(int j = 0; j < absorbanceValues.size(); j++)    out.append(absorbanceValues.get(j) + "\n");


                        for(int j = 0; j < interpolatedAbsorbanceValues.size(); j++)    out1.append(interpolatedAbsorbanceValues.get(j) + "\n");


                        out.close();
                        fOut.close();

                        out1.close();
                        fOut1.close();
                    }

                        // pH kits keep their absorbances in separate lists and use their own
                        // methods.
                        if (!ConstantsAndUtils.PH_PARAM.equals(executorActivity.getKitType())) {

                            // Calls alternate: equal list sizes mean the next value goes to A1,
                            // otherwise the A1 just added is paired with an A2.
                            if (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size()) {
                                SmartLog.d("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A1");
                                // fill A1 values
                                currentCalibrationSample.computedAbsorbances1(interpolatedAbsorbanceValues, molecule,executorActivity);
                            } else {
                                SmartLog.d("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A2");
                                // fill A2 values
                                currentCalibrationSample.computedAbsorbances2(interpolatedAbsorbanceValues, molecule,executorActivity);

                                // In serial mode the reference data is cleared once a sample has
                                // both absorbances, so the next sample needs a new reference
                                // before it is read.
                                if (isSerial()){
                                    currentSampleRefValues = "";
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Resetting T2 temp of REF acquisition");
                                    temperatureT1WhenRefWasTaken = "";
                                    temperatureT2WhenRefWasTaken = "";
                                    timestampWhenRefWasTaken = -1L;
                                    batteryWhenRefWasTaken = "";
                                }
                            }
                        } else {
                            if (currentCalibrationSample.getPhA1_1().size() == currentCalibrationSample.getPhA2_1().size()
                                    && currentCalibrationSample.getPhA1_1().size() == currentCalibrationSample.getPhA2_1().size()) {

                                SmartLog.d("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A1");
                                // fill A1 values for pH kit
                                currentCalibrationSample.computedAbsorbances1Ph(interpolatedAbsorbanceValues, molecule);
                            } else {

                                SmartLog.d("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A2");
                                // fill A2 values for pH kit
                                currentCalibrationSample.computedAbsorbances2Ph(interpolatedAbsorbanceValues, molecule);

                                if (isSerial()){
                                    currentSampleRefValues = "";
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Resetting T2 temp of REF acquisition");
                                    temperatureT1WhenRefWasTaken = "";
                                    temperatureT2WhenRefWasTaken = "";
                                    timestampWhenRefWasTaken = -1L;
                                    batteryWhenRefWasTaken = "";
                                }

                            }
                        }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // end generate file with absorbance values
                // ---------------------------------------------------------------------------------


                // ---------------------------------------------------------------------------------
                // generate files with filtered absorbance values

                String filteredAbsorbanceSampleName = ConstantsAndUtils.filteredAbsorbanceSampleFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedFilteredAbsorbanceSampleFileName = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + "_" + sampleName.replace(" ", "_");
                String refFileName = ConstantsAndUtils.refFileName + "_" + sampleName.replace(" ", "_");
                // Filtering works on the raw absorbances, not the interpolated ones, and runs even
                // when no file is written.
                ArrayList<Float> filteredAbsorbanceSample = ConstantsAndUtils.filterAbsorbance(getActivity(), absorbanceValues);

                if (ConstantsAndUtils.DEBUG_MODE) {
                    File logFile = new File(logsDirectory, filteredAbsorbanceSampleName + ".txt");
                    File intensityLogFile = new File(logsDirectory, interpolatedFilteredAbsorbanceSampleFileName + ".txt");
                    File refLogFile = new File(logsDirectory, refFileName + ".txt");


                    try {

                        logFile.createNewFile();
                        intensityLogFile.createNewFile();
                        refLogFile.createNewFile();

                        FileOutputStream fOut = new FileOutputStream(logFile);
                        OutputStreamWriter out = new OutputStreamWriter(fOut);
                        FileOutputStream fOut1 = new FileOutputStream(intensityLogFile);
                        OutputStreamWriter out1 = new OutputStreamWriter(fOut1);
                        FileOutputStream fOut2 = new FileOutputStream(refLogFile);
                        OutputStreamWriter out2 = new OutputStreamWriter(fOut2);

                        out.append(paramsString);
                        out1.append(paramsString);
                        out2.append(paramsString);

                        for (int j = 0; j < filteredAbsorbanceSample.size(); j++)   out.append(filteredAbsorbanceSample.get(j) + "\n");

                        ArrayList<Float> interpolatedFilteredAbsorbanceSample = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), filteredAbsorbanceSample)[1];

                        for (int j = 0; j < interpolatedFilteredAbsorbanceSample.size(); j++)   out1.append(interpolatedFilteredAbsorbanceSample.get(j) + "\n");
                        // The reference file lists the parsed reference intensities, before any
                        // dark subtraction.
                        for (int j = 0; j < refArrayList.size(); j++)   out2.append(refArrayList.get(j) + "\n");

                        out.close();
                        fOut.close();

                        out1.close();
                        fOut1.close();

                        out2.close();
                        fOut2.close();

                        SmartLog.d("NumericalAnalysisRootFragment", "--- Created " + logFile.getAbsolutePath() + ", " + intensityLogFile.getAbsolutePath() + " and " + refLogFile.getAbsolutePath() + " file");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // end generate files with filtered absorbance values
                // ---------------------------------------------------------------------------------

                Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();
                // State is saved only on the successful path, right before the data is returned.
                saveState();
                return analysisData;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getSecondTimerDuration() {
        return secondTimerDuration;
    }

    public ArrayList<String> getStep2ImagesResources() {
        return step2ImagesResources;
    }

    public String getStep2Title() {
        return step2Title;
    }

    public ArrayList<String> getStep5ImagesResources() {
        return step5ImagesResources;
    }

    public ArrayList<String> getStep5LabelsResources() {
        return step5LabelsResources;
    }

    public String getStep5Title() {
        return step5Title;
    }

    public String getStringResourceTitle() {
        return stringResourceTitle;
    }

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    /**
     * Precondition: serialExecution must be set before this is called. It starts as null, and the
     * unboxing in the test below throws NullPointerException while it is still null.
     */
    public void goToNextPage()
    {
        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : In goToNextPage serialExecution = " + serialExecution + " , currentPosition = " + currentPosition);
        if(serialExecution)
        {

            SmartLog.d("NumericalAnalysisRootFragment", "In goToNextPage serial execution and currentPosition = " + currentPosition);

            if (currentPosition == 0) {
                mPager.setCurrentItem(++currentPosition);
            } else if (samplesNumber == 0) {
                // With no samples number defined, the run cannot pass page 1, and the user is told
                // why.
                Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
            } else {
                topBar.setVisibility(View.VISIBLE);

                ((ExecutorActivity) getActivity()).toggleDatasetDetailButtonVisibility(View.VISIBLE);
                if (currentPosition == 1) {

                    // The start time of the first serial sample is taken here and saved right
                    // away, before any dialog, so it is persisted even if the dialog is never
                    // confirmed.
                    sampleStartingTimestamp = System.currentTimeMillis();
                    SmartLog.d("NumericalAnalysisRootFragment", "Setting sampleStartingTimestamp = " + sampleStartingTimestamp + " (serial and currentPosition = " + currentPosition + ")");
                    saveState();

                    if(ConstantsAndUtils.GLUCOSE_FRUCTOSE_SUCROSE_PARAM.equals(executorActivity.getKitType())) {

                        // For the glucose/fructose/sucrose kit the pager is hidden and the
                        // hydrolization screen is shown in its place. The pager is still advanced
                        // below while hidden.
                        mPager.setVisibility(View.GONE);

                        displayHydrolizationScreen();

                        SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to GONE");

                    }


                    // This must be true before the page NUM_PAGES - 2 branch updates the "n/total"
                    // sample label.
                    samplesNumberSet = true;

                    if (displayIPTContainer) {
                        // The left section is cleared and the batch is reset at the start of the
                        // run. This way the first sample shows no color until the dialog is
                        // confirmed, and it defaults to RED.
                        iptLeftColumnText = "";
                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                        currentSampleBatch = "";
                        SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 3");
                        // getActivity() must be non-null here, since the dialog is built on it.
                        final Dialog alertDialogBuilder = new Dialog(getActivity());
                        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                        // The dialog cannot be cancelled, so a color is always confirmed before
                        // the reference prompt that follows.
                        alertDialogBuilder.setCancelable(false);
                        RadioButton radioRed = alertDialogBuilder.findViewById(R.id.radioRed);
                        RadioButton radioRose = alertDialogBuilder.findViewById(R.id.radioRose);
                        RadioButton radioWhite = alertDialogBuilder.findViewById(R.id.radioWhite);
                        Button confirmButton = alertDialogBuilder.findViewById(R.id.okButton);
                        TextView titleTextView = alertDialogBuilder.findViewById(R.id.titleTextView);
                        // The dialog title numbers samples from 1. For example, analyzedSamples 0
                        // shows sample 1.
                        titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));
                        radioRed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "RED";
                                    iptLeftColumnText = getString(R.string.red_wine);
                                }
                            }
                        });
                        radioRose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "ROSE";
                                    iptLeftColumnText = getString(R.string.rose_wine);
                                }
                            }
                        });
                        radioWhite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "WHITE";
                                    iptLeftColumnText = getString(R.string.white_wine);
                                }
                            }
                        });
                        // This preselects the radio for the batch already chosen. When the batch
                        // is empty, no radio is checked, yet the default below records RED if the
                        // user confirms without choosing.
                        if (currentSampleBatch.equals("RED")) {
                            radioRed.setChecked(true);
                            radioRose.setChecked(false);
                            radioWhite.setChecked(false);
                        } else if (currentSampleBatch.equals("ROSE")) {
                            radioRed.setChecked(false);
                            radioRose.setChecked(true);
                            radioWhite.setChecked(false);
                        } else {
                            if (currentSampleBatch.equals("WHITE")) {
                                radioRed.setChecked(false);
                                radioRose.setChecked(false);
                                radioWhite.setChecked(true);
                            }
                        }
                        // This default applies only when no batch is known. It happens on the
                        // first sample in serial mode and on every sample in parallel mode, since
                        // the batch is cleared before each dialog there.
                        if ("".equals(currentSampleBatch)) {
                            currentSampleBatch = "RED";
                            iptLeftColumnText = getString(R.string.red_wine);
                        }
                        // Returning true consumes every touch, so the button's own click handling
                        // never runs. That is why the pressed look is drawn by hand with a color
                        // filter.
                        confirmButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int action = event.getAction();
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        ((Button) v).invalidate();
                                }

                                // The dialog is confirmed only when gestureDetector reports the
                                // event as handled, not on every ACTION_UP.
                                if (gestureDetector.onTouchEvent(event)) {
                                    executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                    saveState();
                                    // Dismissing is wrapped so that a failure is logged and the
                                    // reference prompt still follows.
                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                    }
                                    SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 2");
                                    // alert2 is a single shared dialog. Its message is set again
                                    // before each show, because other steps may reuse it.
                                    alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                                    alert2.show();
                                }
                                return true;
                            }
                        });

                        //show dialog
                        try {
                            alertDialogBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                        }

                    } else {
                        SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 3");
                        alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                        alert2.show();
                    }

                }

                // Page NUM_PAGES - 2 (7 with 9 pages) ends a serial sample. The sample is saved,
                // and the activity labels are prepared for the next one.
                if (currentPosition == NUM_PAGES - 2) {
                    if (currentCalibrationSample != null) {
                        saveCalibrationSample(currentCalibrationSample);
                        if (numericalAnalysisStep8Fragment != null) {
                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 10");
                            numericalAnalysisStep8Fragment.updateView();
                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 10 because it is null");
                        }
                    }
                    if (samplesNumberSet && analyzedSamples < samplesNumber) {
                        ((ExecutorActivity) getActivity()).specifySamplesNumber((analyzedSamples + 1) + "/" + samplesNumber);
                        if (currentCalibrationSample != null) {
                            // The dilution factor is shown only outside the IPT color flow.
                            if(!displayIPTContainer) {
                                executorActivity.specifySampleDilutionFactor(currentCalibrationSample.getDilutionFactor());
                            }
                            executorActivity.specifySampleId(currentCalibrationSample.getSampleId());
                        }
                    }
                }

                // Page NUM_PAGES - 1 (8 with 9 pages) closes a serial sample and either loops back
                // for the next one or finishes the run.
                if (currentPosition == NUM_PAGES - 1) {

                    // Both timers restart from zero for each sample.
                    currentFirstTimerValue = 0;
                    currentSecondTimerValue = 0;

                    incrementAnalyzedSamplesNumber();
                    // The index is clamped at 0 in case the counter is negative. It is taken
                    // before the upper clamp below, which only matters when no further sample is
                    // started.
                    int index = analyzedSamples < 0 ? 0 : analyzedSamples;

                    // The counter never exceeds samplesNumber. At equality, noMoreSamples() ends
                    // the run.
                    if (analyzedSamples > samplesNumber) {
                        analyzedSamples = samplesNumber;
                    }

                    if (analyzedSamples < samplesNumber) {
                        sampleStartingTimestamp = System.currentTimeMillis();
                        SmartLog.d("NumericalAnalysisRootFragment", "Setting sampleStartingTimestamp = " + sampleStartingTimestamp + " (serial and currentPosition = " + currentPosition + ")");
                        saveState();
                        // index is the count of finished samples taken after the increment, so it
                        // is the 0-based position of the next sample. For example, with
                        // samplesNumber 3, finishing the first sample makes analyzedSamples 1, and
                        // the name at index 1 (the second sample) is used.
                        // currentCalibrationSampleNames must hold at least samplesNumber entries,
                        // or get() throws IndexOutOfBoundsException.
                        currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(index), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                        currentCalibrationSampleTags.clear();

                        executorActivity.disableOrEnableEditButtons(true);
                        editButton.setEnabled(true);
                        if(ConstantsAndUtils.GLUCOSE_FRUCTOSE_SUCROSE_PARAM.equals(executorActivity.getKitType())) {
                            mPager.setVisibility(View.GONE);

                            displayHydrolizationScreen();

                            SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to GONE");

                        }
                        // restart the step sequence for the next sample
                        mPager.setCurrentItem(currentPosition = 2);
                        ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_1_7));

                        if (displayIPTContainer) {
                            // The left section is cleared until confirmation, but the label text
                            // is rebuilt from the previous sample's batch. Confirming without a
                            // change therefore keeps that color.
                            iptLeftColumnText = "";
                            executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                            // There is no default case. A batch outside RED, ROSE and WHITE leaves
                            // iptLeftColumnText empty.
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
                            }
                            SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 4");
                            final Dialog alertDialogBuilder = new Dialog(getActivity());
                            alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                            alertDialogBuilder.setCancelable(false);
                            RadioButton radioRed = alertDialogBuilder.findViewById(R.id.radioRed);
                            RadioButton radioRose = alertDialogBuilder.findViewById(R.id.radioRose);
                            RadioButton radioWhite = alertDialogBuilder.findViewById(R.id.radioWhite);
                            Button confirmButton = alertDialogBuilder.findViewById(R.id.okButton);
                            TextView titleTextView = alertDialogBuilder.findViewById(R.id.titleTextView);
                            // Here analyzedSamples has already been incremented, so the title
                            // shows the number of the sample about to start. For example, after
                            // the first sample it shows 2.
                            titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));
                            radioRed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "RED";
                                        iptLeftColumnText = getString(R.string.red_wine);
                                    }
                                }
                            });
                            radioRose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "ROSE";
                                        iptLeftColumnText = getString(R.string.rose_wine);
                                    }
                                }
                            });
                            radioWhite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "WHITE";
                                        iptLeftColumnText = getString(R.string.white_wine);
                                    }
                                }
                            });
                            if (currentSampleBatch.equals("RED")) {
                                radioRed.setChecked(true);
                                radioRose.setChecked(false);
                                radioWhite.setChecked(false);
                            } else if (currentSampleBatch.equals("ROSE")) {
                                radioRed.setChecked(false);
                                radioRose.setChecked(true);
                                radioWhite.setChecked(false);
                            } else {
                                if (currentSampleBatch.equals("WHITE")) {
                                    radioRed.setChecked(false);
                                    radioRose.setChecked(false);
                                    radioWhite.setChecked(true);
                                }
                            }
                            if ("".equals(currentSampleBatch)) {
                                currentSampleBatch = "RED";
                                iptLeftColumnText = getString(R.string.red_wine);
                            }
                            confirmButton.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    int action = event.getAction();
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            break;

                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                            ((Button) v).getBackground().clearColorFilter();
                                            ((Button) v).invalidate();
                                    }

                                    if (gestureDetector.onTouchEvent(event)) {
                                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                        saveState();
                                        try {
                                            alertDialogBuilder.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                        }
                                        SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 6");
                                        alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                                        alert2.show();
                                    }
                                    return true;
                                }
                            });

                            //show dialog
                            try {
                                alertDialogBuilder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                            }

                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 4 (ref for A1 reading)");
                            alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                            alert2.show();
                        }

                    } else {
                        noMoreSamples();
                    }

                } else {
                    // Pages 1 to 7 advance by one here. This includes page 1 after its prompt and
                    // page NUM_PAGES - 2 after saving the sample.
                    mPager.setCurrentItem(++currentPosition);
                }

                // After the counter moves, analyzedSamples indexes the name of the sample now in
                // progress. An empty name is not pushed to the activity.
                if (currentCalibrationSampleNames.size() > analyzedSamples) {
                    String nextSampleName = currentCalibrationSampleNames.get(analyzedSamples);
                    if(!"".equals(nextSampleName)) {
                        ((ExecutorActivity) getActivity()).specifyCurrentSamplesName(nextSampleName);
                    }
                }

                // Persists the new position and counters after every step.
                saveState();
            }
        } else {
            // PARALLEL EXECUTION

            SmartLog.d("NumericalAnalysisRootFragment", "In goToNextPage parallel execution and currentPosition = " + currentPosition);

            if (currentPosition == 0) {
                mPager.setCurrentItem(++currentPosition);
            } else if (samplesNumber == 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
            } else {
                topBar.setVisibility(View.VISIBLE);
                // Parallel mode asks for the empty-holder reference once, at page 1, before any
                // sample. The color dialogs below therefore do not show alert2 again.
                if (currentPosition == 1) {

                    samplesNumberSet = true;
                    SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 5");
                    alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                    alert2.show();

                }

                // Page 3 starts the A1 pass. It takes the first sample's start time and asks its
                // color, and then the final else below advances to page 4.
                if (currentPosition == 3) {
                    sampleStartingTimestamp = System.currentTimeMillis();
                    SmartLog.d("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for 1st sample A1 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                    saveState();
                    ((ExecutorActivity) getActivity()).toggleDatasetDetailButtonVisibility(View.VISIBLE);
                    if (displayIPTContainer) {
                        currentSampleBatch = "";
                        iptLeftColumnText = "";
                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                        SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 5");
                        final Dialog alertDialogBuilder = new Dialog(getActivity());
                        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                        alertDialogBuilder.setCancelable(false);
                        RadioButton radioRed = alertDialogBuilder.findViewById(R.id.radioRed);
                        RadioButton radioRose = alertDialogBuilder.findViewById(R.id.radioRose);
                        RadioButton radioWhite = alertDialogBuilder.findViewById(R.id.radioWhite);
                        Button confirmButton = alertDialogBuilder.findViewById(R.id.okButton);
                        TextView titleTextView = alertDialogBuilder.findViewById(R.id.titleTextView);
                        titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));
                        radioRed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "RED";
                                    iptLeftColumnText = getString(R.string.red_wine);
                                }
                            }
                        });
                        radioRose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "ROSE";
                                    iptLeftColumnText = getString(R.string.rose_wine);
                                }
                            }
                        });
                        radioWhite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "WHITE";
                                    iptLeftColumnText = getString(R.string.white_wine);
                                }
                            }
                        });
                        if (currentSampleBatch.equals("RED")) {
                            radioRed.setChecked(true);
                            radioRose.setChecked(false);
                            radioWhite.setChecked(false);
                        } else if (currentSampleBatch.equals("ROSE")) {
                            radioRed.setChecked(false);
                            radioRose.setChecked(true);
                            radioWhite.setChecked(false);
                        } else {
                            if (currentSampleBatch.equals("WHITE")) {
                                radioRed.setChecked(false);
                                radioRose.setChecked(false);
                                radioWhite.setChecked(true);
                            }
                        }
                        if ("".equals(currentSampleBatch)) {
                            currentSampleBatch = "RED";
                            iptLeftColumnText = getString(R.string.red_wine);
                        }
                        confirmButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int action = event.getAction();
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        ((Button) v).invalidate();
                                }

                                // Unlike serial mode, confirming here does not prompt for the
                                // reference, which was already asked at page 1.
                                if (gestureDetector.onTouchEvent(event)) {
                                    executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                    saveState();
                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                    }
                                }
                                return true;
                            }
                        });

                        //show dialog
                        try {
                            alertDialogBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                        }

                    }

                }

                if (currentPosition == 4) {

                    // The pager is not advanced while samples remain, so page 4 repeats once per
                    // sample for its A1 reading. Only after the last sample does the else branch
                    // move on to page 5.
                    if (analyzedSamples < samplesNumber) {

                        // The start time is refreshed for each sample's A1 reading.
                        sampleStartingTimestamp = System.currentTimeMillis();
                        SmartLog.d("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for A1 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                        saveState();
                    }

                    if (analyzedSamples < samplesNumber) {

                        int index = analyzedSamples < 0 ? 0 : analyzedSamples;

                        // The previous sample is appended before it is replaced. On the first pass
                        // currentCalibrationSample may still be null, and then nothing is added.
                        if (currentCalibrationSample != null)
                            calibrationSamples.add(currentCalibrationSample);

                        // The names list must cover index, or get() throws
                        // IndexOutOfBoundsException.
                        currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(index), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());

                        if (displayIPTContainer) {
                            // In parallel mode each sample's color is asked afresh, with no
                            // preselection carried over from the previous sample.
                            currentSampleBatch = "";
                            iptLeftColumnText = "";
                            executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                            SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 6");
                            final Dialog alertDialogBuilder = new Dialog(getActivity());
                            alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                            alertDialogBuilder.setCancelable(false);
                            RadioButton radioRed = alertDialogBuilder.findViewById(R.id.radioRed);
                            RadioButton radioRose = alertDialogBuilder.findViewById(R.id.radioRose);
                            RadioButton radioWhite = alertDialogBuilder.findViewById(R.id.radioWhite);
                            Button confirmButton = alertDialogBuilder.findViewById(R.id.okButton);
                            TextView titleTextView = alertDialogBuilder.findViewById(R.id.titleTextView);
                            titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));
                            radioRed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "RED";
                                        iptLeftColumnText = getString(R.string.red_wine);
                                    }
                                }
                            });
                            radioRose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "ROSE";
                                        iptLeftColumnText = getString(R.string.rose_wine);
                                    }
                                }
                            });
                            radioWhite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "WHITE";
                                        iptLeftColumnText = getString(R.string.white_wine);
                                    }
                                }
                            });
                            if (currentSampleBatch.equals("RED")) {
                                radioRed.setChecked(true);
                                radioRose.setChecked(false);
                                radioWhite.setChecked(false);
                            } else if (currentSampleBatch.equals("ROSE")) {
                                radioRed.setChecked(false);
                                radioRose.setChecked(true);
                                radioWhite.setChecked(false);
                            } else {
                                if (currentSampleBatch.equals("WHITE")) {
                                    radioRed.setChecked(false);
                                    radioRose.setChecked(false);
                                    radioWhite.setChecked(true);
                                }
                            }
                            if ("".equals(currentSampleBatch)) {
                                currentSampleBatch = "RED";
                                iptLeftColumnText = getString(R.string.red_wine);
                            }
                            confirmButton.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    int action = event.getAction();
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            break;

                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                            ((Button) v).getBackground().clearColorFilter();
                                            ((Button) v).invalidate();
                                    }

                                    if (gestureDetector.onTouchEvent(event)) {
                                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                        saveState();
                                        try {
                                            alertDialogBuilder.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                        }
                                    }
                                    return true;
                                }
                            });

                            //show dialog
                            try {
                                alertDialogBuilder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                            }

                        }
						// Tags are cleared so the new sample does not inherit the previous
						// sample's tags.
						currentCalibrationSampleTags.clear();

                    } else {
						// This local variable shadows the field of the same name within this
						// block.
						ExecutorActivity executorActivity = (ExecutorActivity) getActivity();
						// This is called once, when the A1 pass has finished for all samples.
						executorActivity.animateSlot(-1);

                        // analyzedSamples >= samplesNumber
                        if (currentCalibrationSample != null)
                            calibrationSamples.add(currentCalibrationSample);

                        mPager.setCurrentItem(++currentPosition);
                    }
                } else {
                    // Page NUM_PAGES - 3 (6 with 9 pages) starts the A2 pass on the first sample.
                    if (currentPosition == NUM_PAGES - 3) {

                        sampleStartingTimestamp = System.currentTimeMillis();
                        SmartLog.d("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for 1st sample A2 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                        saveState();
                        // analyzedSamples is reused as the index into calibrationSamples for the
                        // A2 pass. computingA2Values marks that the current sample's batch and
                        // tags must come from stored data rather than a new dialog.
                        analyzedSamples = 0;
                        computingA2Values = true;
                        // The A2 pass starts again from the first stored sample. It needs at least
                        // one sample added to calibrationSamples during the A1 pass at page 4; an
                        // empty list throws IndexOutOfBoundsException here.
                        currentCalibrationSample = calibrationSamples.get(0);

                        if(!serialExecution) {
                            if (computingA2Values) {
                                // PARALLEL EXECUTION AND A2 values computing is in progress
                                if(!ConstantsAndUtils.IS_DEMO) {
                                    // The batch and tags recorded during the A1 pass are reloaded,
                                    // so the sample's color is restored instead of asked again. In
                                    // demo mode the lookup is skipped and the last values set stay
                                    // in place. The returned data is dereferenced with no null
                                    // check.
                                    ExperimentAnalysisData experimentAnalysisData = executorActivity.getExperimentAnalysisDataBasedOnBlockIdAndSampleName(currentCalibrationSample.getSampleName(), getBlockId());
                                    currentSampleBatch = experimentAnalysisData.getBatch();
                                    currentCalibrationSampleTags = experimentAnalysisData.getTags();
                                }
                                if (displayIPTContainer) {
                                    // A switch on a String throws NullPointerException on null, so
                                    // the batch must be non-null here. An unmatched value leaves
                                    // iptLeftColumnText as it was.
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
                                    }
                                    executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                }
                                // The step-7 page may not exist yet, so it is refreshed only when
                                // present.
                                if(numericalAnalysisStep7FragmentParallel!=null) {
                                    numericalAnalysisStep7FragmentParallel.updateIptTitleAndImages();
                                }

                            }
                        }


                        mPager.setCurrentItem(++currentPosition);

                    } else if(currentPosition == NUM_PAGES - 2) {

                        // The start time is refreshed on every A2 step, including the last one.
                        sampleStartingTimestamp = System.currentTimeMillis();
                        SmartLog.d("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for A2 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                        saveState();
                        // The pager is not advanced while samples remain, so page NUM_PAGES - 2
                        // repeats once per sample for its A2 reading. The last sample's means are
                        // computed in the else branch before moving to page NUM_PAGES - 1.
                        if (analyzedSamples < samplesNumber) {
                            if(currentCalibrationSample!=null) {
                                if (!ConstantsAndUtils.PH_PARAM.equals(executorActivity.getKitType())) {
                                    // The outgoing sample's means are computed before
                                    // currentCalibrationSample is replaced by the entry at
                                    // analyzedSamples. Swapping these two steps would compute
                                    // means on the wrong sample. pH kits use phConstant instead of
                                    // the two plain means.
                                    currentCalibrationSample.computeAMean();
                                    currentCalibrationSample.computeAMean_370();
                                } else {
                                    currentCalibrationSample.computeAMeanPh(phConstant);
                                }
                            }

                            // calibrationSamples is indexed by analyzedSamples, which the A2 pass
                            // reset to 0 at page NUM_PAGES - 3. The list must have an entry at
                            // every index below samplesNumber.
                            currentCalibrationSample = calibrationSamples.get(analyzedSamples);

                            if(!serialExecution) {
                                if (computingA2Values) {
                                    // PARALLEL EXECUTION AND A2 values computing is in progress
                                    if(!ConstantsAndUtils.IS_DEMO) {
                                        ExperimentAnalysisData experimentAnalysisData = executorActivity.getExperimentAnalysisDataBasedOnBlockIdAndSampleName(currentCalibrationSample.getSampleName(), getBlockId());
                                        currentSampleBatch = experimentAnalysisData.getBatch();
                                        currentCalibrationSampleTags = experimentAnalysisData.getTags();
                                    }
                                    if (displayIPTContainer) {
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
                                        }
                                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                    }

                                }
                            }

                        } else {
                            if(currentCalibrationSample!=null) {

                                if(!ConstantsAndUtils.PH_PARAM.equals(executorActivity.getKitType())) {
                                    currentCalibrationSample.computeAMean();
                                    currentCalibrationSample.computeAMean_370();
                                } else {
                                    currentCalibrationSample.computeAMeanPh(phConstant);
                                }
                            }

                            // The step-8 page shows results, so it is refreshed only after the
                            // last sample's means are computed. It may not exist yet.
                            if (numericalAnalysisStep8Fragment != null) {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 14");
                                numericalAnalysisStep8Fragment.updateView();
                            } else {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 14 because it is null");
                            }
                            mPager.setCurrentItem(++currentPosition);
                        }

                    } else {

                        // The remaining pages (1, 2, 3 and 5) simply advance by one.
                        mPager.setCurrentItem(++currentPosition);
                    }

                }

                // Persists the new position and counters after every step.
                saveState();
            }
        }
    }

    public void hideViewPager() {
        mPager.setVisibility(View.GONE);
    }

    /**
     * The count set here drives the step-result reordering in noMoreSamples, so it must equal the
     * number of samples analysed in this run.
     */
    public void incrementAnalyzedSamplesNumber() {
        analyzedSamples++;
        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS RootFragment incremented analyzedSamples, now it is " + analyzedSamples);
    }

    public boolean isRecoveringAnalysis() {
        return recoverFromPastAnalysis;
    }

    /**
     * serialExecution starts as null, so it must be set before this is called. Unboxing a null
     * Boolean throws NullPointerException.
     */
    public boolean isSerial() {
        return serialExecution;
    }

    public boolean isUpdatingRefDueToTemperature() {
        // True while any of the three dialogs is showing or the flag is set. alert2,
        // progressDialog and alert3 must already be created, or this throws. The AsyncTask in
        // noMoreSamples uses its own dialog, which is not checked here.
        return alert2.isShowing() || progressDialog.isShowing() || alert3.isShowing() || updatingRefDueToTemperature;
    }

    /**
     * Runs the action once the reference spectrum is no longer being updated due to temperature,
     * checking again every 200 ms without blocking the thread.
     */
    public void runWhenRefNotUpdatingDueToTemperature(final Runnable action) {
        if (isUpdatingRefDueToTemperature()) {
            SmartLog.d(TAG, "TEST_SKIP_WARMUP: the step is paused ...");
            handler.postDelayed(() -> runWhenRefNotUpdatingDueToTemperature(action), 200L);
        } else {
            action.run();
        }
    }

    public void noLambdaProvided() {
        // The dialog cannot be cancelled, so the only way out is OK, which asks for lambda again.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.no_lambda_specified_for_the_composed_experiment)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        askForLambda();
                    }
                });
        builder.create().show();
    }

    public void noMoreSamples() {
        // Same null precondition on serialExecution as in isSerial.
        if (!serialExecution) {
            //now samples are executed in a parallel way; the stepResults have to be re-arranged
            SmartLog.d("NumericalAnalysisRootFragment", "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: analyzedSamples = " + analyzedSamples);
            // Moves the result at index analyzedSamples + i to the odd index 2i + 1. For
            // analyzedSamples = 3 the moves are 3→1, 4→3 and 5→5.
            int targetIndex = -1;
            for (int i = 0; i < analyzedSamples; i++) {
                targetIndex += 2;
                SmartLog.d("NumericalAnalysisRootFragment", "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: Moving stepResult " + (analyzedSamples + i) + " to " + targetIndex);
                ((ExecutorActivity) getActivity()).moveStepResultFromTo(getBlockId(), analyzedSamples + i, targetIndex);
            }
        }

        // The results file is written only in debug mode. The save task below runs in both modes.
        if (ConstantsAndUtils.DEBUG_MODE) {
            (new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH)).mkdirs();
            File rawDataDir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
            if (!rawDataDir.exists()) {
                rawDataDir.mkdirs();
            }

            File dataFile = new File(rawDataDir, "results.txt");
            // The old file is deleted, so results.txt only ever holds the current run.
            if (dataFile.exists()) {
                dataFile.delete();
            }

            try {
                dataFile.createNewFile();
                if (dataFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(dataFile);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                    // This branch is entered only when correction set 1 or set 2 has all of A, B
                    // and C non-empty. Otherwise only CORRECTION_FACTOR is checked, and sets 3 and
                    // 4 are never read.
                    if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_B) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_C)
                            || !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_2) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_B_2) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_C_2)) {
                        // A parse or substring failure is caught here. The rest of the file is
                        // still written, with no correction line.
                        try {
                            // In each numbered factor, chars 0–2 are compared with lambda and
                            // chars 3–9 are parsed as the coefficient. Each string must therefore
                            // be at least 10 chars long. The first set that matches wins.
                            if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A) && Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_B.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_C.substring(3, 10)) + "\n");
                            } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_2) && Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_2.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_2.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_B_2.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_C_2.substring(3, 10)) + "\n");
                            } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_3) && Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_3.substring(0, 3))) == 0) {
                                // Set 3 writes only A and B. Its C factor is never used.
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_3.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_B_3.substring(3, 10)) + "\n");
                            } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_4) && Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_4.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_4.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_B_4.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_C_4.substring(3, 10)) + "\n");
                            } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR)) {
                                // The single CORRECTION_FACTOR has a different layout. Chars 4–6
                                // are compared with lambda, and the whole string is written when
                                // they match.
                                if (lambda == Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR.substring(4, 7))) {
                                    myOutWriter.append("Correction parameters: " + ConstantsAndUtils.CORRECTION_FACTOR + "\n");
                                } else {
                                    myOutWriter.append("No correction\n");
                                }
                            } else {
                                myOutWriter.append("No correction\n");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR)) {
                        try {
                            if (Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR.substring(4, 7))) == 0) {
                                myOutWriter.append("Correction parameters: " + ConstantsAndUtils.CORRECTION_FACTOR + "\n");
                            } else {
                                myOutWriter.append("No correction\n");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Parameters are stored joined by underscores and are written joined by ", ".
                    myOutWriter.append("\nCalibration eq. grade:" + calibrationGrade + " ; parameters: " + calibrationEquationParameters.replace("_", ", ") + "\n\n");
                    for (int k = 0; k < calibrationSamples.size(); k++) {
                        CalibrationSample cs = calibrationSamples.get(k);
                        String stringToWrite = "";
                        String result = "";
                        // Sample k is paired with equations[k]. If the list is shorter, the Result
                        // field is left empty.
                        if (equations.size() > k) {
                            result = equations.get(k);
                        }
                        // The A1 size sets the number of readings. A1_corrected, A2 and
                        // A2_corrected must have at least as many entries.
                        for (int j = 0; j < cs.getA1().size(); j++) {
                            if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: " + cs.getSampleName() + " (" + (j + 1) + "); A1 = " + String.valueOf(cs.getA1().get(j)) +
                                        "; A1_corrected = " + String.valueOf(cs.getA1_corrected().get(j)) + "; A2 = " + String.valueOf(cs.getA2().get(j)) +
                                        "; A2_corrected = " + String.valueOf(cs.getA2_corrected().get(j)) + "; A1 - A2 = " + cs.getAMean() + "\nlambda = " + cs.getLambda() + "\nA mean = " + cs.getAMean() + "\nResult: " + result);
                            } else {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: " + cs.getSampleName() + " (" + (j + 1) + "); A1 = " + String.valueOf(cs.getA1().get(j)) +
                                        "; A1_corrected = " + String.valueOf(cs.getA1_corrected().get(j)) + "; A2 = " + String.valueOf(cs.getA2().get(j)) +
                                        "; A2_corrected = " + String.valueOf(cs.getA2_corrected().get(j)) + "; A2 - A1 = " + cs.getAMean() + "\nlambda = " + cs.getLambda() + "\nA mean = " + cs.getAMean() + "\nResult: " + result);
                            }
                            stringToWrite = cs.getSampleName() + " (" + (j + 1) + "); A1 = " + String.valueOf(cs.getA1().get(j)) +
                                    "; A1_corrected = " + String.valueOf(cs.getA1_corrected().get(j)) + "; A2 = " + String.valueOf(cs.getA2().get(j)) +
                                    "; A2_corrected = " + String.valueOf(cs.getA2_corrected().get(j));
                            // Without the IPT container, only the mean difference is written. The
                            // WAT kit changes only the label.
                            if (!displayIPTContainer) {
                                if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                    stringToWrite = stringToWrite + "; A1 - A2 = " + cs.getAMean() + "\n";
                                } else {
                                    stringToWrite = stringToWrite + "; A2 - A1 = " + cs.getAMean() + "\n";
                                }
                            } else {
                                float a = cs.getA2().get(j) - cs.getA1().get(j);
                                if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                    stringToWrite = stringToWrite + "; A1 - A2 = " + a;
                                } else {
                                    stringToWrite = stringToWrite + "; A2 - A1 = " + a;
                                }
                                a = cs.getAMean();
                                if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                    stringToWrite = stringToWrite + "; A1 - A2 corrected = " + a;
                                } else {
                                    stringToWrite = stringToWrite + "; A2 - A1 corrected = " + a;
                                }
                                String cValue = "";
                                // getIptColor must not return null here. An unknown colour leaves
                                // a unchanged and the factor text empty.
                                String sampleColor = ((ExecutorActivity) getActivity()).getIptColor(cs.getSampleName());
                                if (sampleColor.equals("RED")) {
                                    cValue = "" + ConstantsAndUtils.RED_DILUTION_FACTOR;
                                    a *= ConstantsAndUtils.RED_DILUTION_FACTOR;
                                } else if (sampleColor.equals("ROSE")) {
                                    cValue = "" + ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                                    a *= ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                                } else if (sampleColor.equals("WHITE")) {
                                    cValue = "" + ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                                    a *= ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                                }
                                if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                    stringToWrite = stringToWrite + "; the color of the sample is " + sampleColor + " -> (A1 - A2) * " + cValue + " = " + a + "\n";
                                } else {
                                    stringToWrite = stringToWrite + "; the color of the sample is " + sampleColor + " -> (A2 - A1) * " + cValue + " = " + a + "\n";
                                }
                            }
                            // Lambda and result are written once per sample, after its last
                            // reading. The extra newline is skipped for the last sample. A sample
                            // with no readings writes only the blank line below.
                            if (j == cs.getA1().size() - 1) {
                                stringToWrite = stringToWrite + "lambda = " + cs.getLambda() + "\nResult: " + result;
                                if (k < calibrationSamples.size() - 1) {
                                    stringToWrite = stringToWrite + "\n";
                                }
                            }
                            myOutWriter.append(stringToWrite);
                        }
                        myOutWriter.append("\n");
                    }
                    myOutWriter.close();
                    fos.close();
                } else {
                    SmartLog.e("NumericalAnalysisRootFragment", "Cannot create results file!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e("NumericalAnalysisRootFragment", "ERROR " + e.getMessage());
            }
        }

        AsyncTask<Void, Void, Void> saveData_task = new AsyncTask<Void, Void, Void>() {
            // This dialog is separate from the progressDialog field.
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
                progressDialog.setTitle(executorActivity.getString(R.string.processing_results) + ", " + executorActivity.getString(R.string.saving_data));
                progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                // Nothing is shown while the activity is finishing, because a dialog needs a live
                // window. The try still guards the show against failing.
                if (!executorActivity.isFinishing()) {
                    try {
                        progressDialog.show();
                    } catch (Exception e) {
                        SmartLog.e("NumericalAnalysisRootFragment", "Error displaying the dialog");
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Saving runs off the UI thread, so saveData must not touch views.
                numericalAnalysisStep8Fragment.saveData();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This runs on the UI thread only after saveData has returned, so the step
                // advances only once the data is saved. readValues is cleared first, so the next
                // step starts with no leftover readings.
                readValues = "";
                goToNextStep(true);
                SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep from AsyncTask");

                // The dialog may never have been shown, or its window may be gone by now. Either
                // case ends up in the log rather than crashing.
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                }

            }
        };
        saveData_task.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be an ExecutorActivity, or this cast throws ClassCastException.
        executorActivity = (ExecutorActivity) getActivity();
    }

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
        // still detects a cuvette, it opens wrongCuvetteAlert instead of reading. Otherwise it shows the
        // progress dialog, sets requestingRef and sends the reading command.
        alertDialogBuilder2.setMessage(R.string.check_cuvette_holder_is_empty)
                .setTitle(R.string.alert)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (ConstantsAndUtils.IS_SMART_V3 && ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                            alert2.dismiss();
                            waitingForCuvetteChange = true;
                            wrongCuvetteAlert.show();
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

        // wrongCuvetteAlert is not cancelable and its OK button is hidden, so the user cannot close it from
        // this screen. waitingForCuvetteChange is set true when it opens.
        wrongCuvetteAlert = new Dialog(getActivity());
        wrongCuvetteAlert.setContentView(R.layout.wrong_cuvette_presence);
        wrongCuvetteAlert.setCancelable(false);
        TextView wrongCuvetteAlertText = (TextView) wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
        wrongCuvetteAlertText.setText(R.string.remove_cuvette_as_requested);
        Button wrongCuvetteOkButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
        wrongCuvetteOkButton.setVisibility(View.GONE);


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

        serialButton.setOnClickListener(view -> onSerialAnalysisClicked(view));

        parallelButton.setOnClickListener(view -> onParallelAnalysisClicked(view));

        extendedRangeEthanolButton.setOnClickListener(view -> onExtendedEthanolClicked(view));

        normalEthanolButton.setOnClickListener(view -> onNormalEthanolClicked(view));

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
                String dilutionFactor = executorActivity.getStepResults().get(analyzedSamples).getDilutionFactor();
                if (!displayIPTContainer) {
                    executorActivity.specifySampleDilutionFactor(dilutionFactor);
                }
                String sampleId = executorActivity.getStepResults().get(analyzedSamples).getSampleId();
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

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run many times, so the flag keeps each receiver from being registered
        // twice. onStop clears it so the next resume registers again.
        if (!broadcastReceiverIsRegistered) {
            SmartLog.d("NumericalAnalysisRootFragment", "SOCKET - mMessageSentToBroker: REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userPressedEditDatasetButton,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_NUMERICAL_ANALYSIS_EDIT_DATASET_BUTTON));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editDilutionFactor,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_DILUTION_FACTOR_BUTTON));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editIptWineColor,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_IPT_WINE_COLOR_BUTTON));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleId,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_SAMPLE_ID_BUTTON));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleName,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_SAMPLE_NAME_BUTTON));

            broadcastReceiverIsRegistered = true;
            SmartLog.d("NumericalAnalysisRootFragment", "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            // Sent only after the receivers above are registered, so a reply to this request can
            // reach them. classId names this fragment as the requestor.
            Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(executorActivity).sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {
        SmartLog.d("NumericalAnalysisRootFragment", "TESTING: In onStop");
        // Receivers are unregistered only if registered, and the flag is cleared to match.
        if (broadcastReceiverIsRegistered) {
            SmartLog.d("NumericalAnalysisRootFragment", "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(  getActivity()).unregisterReceiver(mMessageSentToBroker);

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userPressedEditDatasetButton);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editDilutionFactor);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editIptWineColor);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleId);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleName);
            broadcastReceiverIsRegistered = false;
        }
        super.onStop();
    }

    // Receives new read values from the Smart device
    public void receivedReadValues(String values) {
        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : in receivedReadValues (Received new values from the Smart device)");

        readValues = values;

        if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED) {

            // Unequal A1 and A2 sizes mean an A1 result is already stored and this reading is the
            // A2 one. currentCalibrationSample must be set before this is called whenever
            // NEW_SKIP_WARMUP_ENABLED is on.
            if ((currentCalibrationSample.getA1().size() != currentCalibrationSample.getA2().size()) && (isSerial())) {

                SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received A2 values. Checking if the REF has to be re-acquired (currentSampleRefValues = " + currentSampleRefValues + ")");


                // The temperature comparison runs only when both the stored and the current T2 are
                // non-empty and not the "not available" text. Past these checks both must parse as
                // floats. parseFloat throws on any other text, including null, and nothing here
                // catches it.
                if ((!"".equals(temperatureT2WhenRefWasTaken)) && (!getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken)) && (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) && (!getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2))) {
                    // For example, a ref taken at 25.0 and a current T2 of 26.5 give a difference
                    // of 1.5.
                    float tTemperatureT2Diff = Math.abs(Float.parseFloat(temperatureT2WhenRefWasTaken) - Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2));
                    // The difference must be strictly greater than the threshold, so a difference
                    // equal to it keeps the old ref. Float.compare ranks NaN above every number,
                    // so a NaN difference also forces a new ref.
                    if (Float.compare(tTemperatureT2Diff, ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE) > 0) {

                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Current temperature T2: " + ConstantsAndUtils.currentTemperatureSensor2 + " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + tTemperatureT2Diff + " and is bigger than the threshold " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE + " so the ref has to be updated");

                        // The flag is set before reAcquireRef so the incoming ref is taken as the
                        // one for A2. This branch does not advance the step or the page; that is
                        // left to whoever handles the new ref.
                        a2RefAcquiringNow = true;
                        SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 7 (ref for A2 reading)");
                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Calling reAcquireRef (2)");
                        reAcquireRef();
                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A2");
                    } else {
                        // No need to re-acquire the ref

                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Temperature T2 did not change much, no need to re-acquire : the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + tTemperatureT2Diff + " and is not bigger than the threshold " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE);

                        // This branch is only reached when isSerial() is true, so this increment
                        // never runs here. The same holds for the one in the next else branch.
                        if(!isSerial()) {
                            incrementAnalyzedSamplesNumber();
                        }
                        goToNextStep(false);
                        goToNextPage();
                    }
                } else if ("".equals(currentSampleRefValues)) {
                    // Temperatures not available: the ref is re-acquired only if there is none yet

                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: currentSampleRefValues is empty string, re-acquiring REF");

                    a2RefAcquiringNow = true;
                    SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 7 (ref for A2 reading)");
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Calling reAcquireRef (2)");
                    reAcquireRef();
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A2");

                } else {
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : No need to re-aquire REF for A1, using the one of A1 beacuse temp T2 did not change much");

                    if(!isSerial()) {
                        incrementAnalyzedSamplesNumber();
                    }
                    goToNextStep(false);
                    goToNextPage();
                }
            } else {

                // Reached for A1 readings and for every non-serial reading. Only the non-serial
                // case counts an analyzed sample.
                SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A1, calling gotoNextPage");

                if(!isSerial()) {
                    incrementAnalyzedSamplesNumber();
                }
                goToNextStep(false);
                goToNextPage();
            }

        } else {

            // With skip-warmup disabled, every reading advances the step and the page.
            if(!isSerial()) {
                incrementAnalyzedSamplesNumber();
            }
            goToNextStep(false);
            goToNextPage();
        }
    }

    /**
     * Handles one timed kinetics reading of comma-separated intensities. It computes the
     * absorbance per point against the stored dark and the current sample ref. Any exception is
     * only printed.
     */
    public void receivedReadValuesForKinetics(String values, long secondsPassed) {
        try {
            if (!"".equals(values)) {
                // Exactly one comma is read as a decimal comma, so "0,53" becomes "0.53". Any
                // two-element comma list is merged into one number the same way, while longer
                // lists pass through unchanged.
                if (values.split(",").length == 2) {
                    values = values.split(",")[0] + "." + values.split(",")[1];
                }

                String currentSampleName = currentCalibrationSample.getSampleName();

                ExperimentAnalysisData experimentAnalysisData =
                        new ExperimentAnalysisData(
                                spectrumType, // X
                                values,
                                currentSampleName,
                                getBlockId(),
                                "READ_SAMPLE_BLOCK",
                                currentSampleBatch,
                                "",
                                -1.0F,
                                currentCalibrationSample.getDilutionFactor(),
                                currentCalibrationSample.getSampleId(),
                                -1L,
                                System.currentTimeMillis(),
                                "",
                                ConstantsAndUtils.currentTemperatureSensor1,
                                "",
                                ConstantsAndUtils.currentTemperatureSensor2,
                                -1L,
                                -1L,
                                "",
                                ConstantsAndUtils.currentBattery);

                for (SampleTag c : currentCalibrationSampleTags) {
                    experimentAnalysisData.addTag(c);
                }

                SmartLog.d("NumericalAnalysisRootFragment", "Creating ExperimentAnalysisData for sample named " + currentSampleName + " of block having id " + getBlockId());

                File FLASK_FILES_DIR_READ = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                File FLASK_LOG_FILES_DIR = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");

                // Writing the log file :
                // --------------------------------------------------------------------------------------

                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Defaults apply when a setting was never saved: exposition 250, filter 1, average
                // 25, gain on and LEDs 0.
                float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
                int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String led1 = "" + sharedPref.getInt("led1", 0);
                String led2 = "" + sharedPref.getInt("led2", 0);
                String led3 = "" + sharedPref.getInt("led3", 0);
                String led4 = "" + sharedPref.getInt("led4", 0);
                String led5 = "" + sharedPref.getInt("led5", 0);
                String led6 = "" + sharedPref.getInt("led6", 0);
                String led7 = "" + sharedPref.getInt("led7", 0);
                String led8 = "" + sharedPref.getInt("led8", 0);
                String led9 = "" + sharedPref.getInt("led9", 0);
                String led10 = "" + sharedPref.getInt("led10", 0);
                String led11 = "" + sharedPref.getInt("led11", 0);
                String led12 = "" + sharedPref.getInt("led12", 0);

                String logFileDebugMsg =
                        "experiment name: " + executorActivity.getExperimentName() + "\n" +
                                "exposition: " + exposition + "\n" +
                                "filter: " + filter + "\n" +
                                "average: " + average + "\n" +
                                "gain: " + gain + "\n" +
                                "led1: " + led1 + "\n" +
                                "led2: " + led2 + "\n" +
                                "led3: " + led3 + "\n" +
                                "led4: " + led4 + "\n" +
                                "led5: " + led5 + "\n" +
                                "led6: " + led6 + "\n" +
                                "led7: " + led7 + "\n" +
                                "led8: " + led8 + "\n" +
                                "led9: " + led9 + "\n" +
                                "led10: " + led10 + "\n" +
                                "led11: " + led11 + "\n" +
                                "led12: " + led12 + "\n" +
                                "Name: " + currentSampleName +
                                " (seconds passed since the timer started: " + secondsPassed + ")" + "\n" ;

                // Directories are created only in debug mode, which is also the only case where
                // files are written into them.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    if (!FLASK_FILES_DIR_READ.exists()) {
                        FLASK_FILES_DIR_READ.mkdirs();
                    }

                    if (!FLASK_LOG_FILES_DIR.exists()) {
                        FLASK_LOG_FILES_DIR.mkdirs();
                    }
                }

                indexForCurrentFile++;

                String[] valuesStr = experimentAnalysisData.getReadValues().split(",");
                ArrayList<Float> valuesFloat = new ArrayList<Float>();
                File singlePointKineticFile;

                for (String value : valuesStr) {
                    valuesFloat.add(Float.parseFloat(value));
                }

                // The dark and ref lists are built on the first call only and reused for every
                // later kinetics reading. All DARK results are concatenated into one list.
                if (darkIntensities == null && refIntensities == null) {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    ArrayList<ExperimentAnalysisData> sampleResults = new ArrayList<>();

                    sampleResults = ((ExecutorActivity) getActivity()).getStepResults();
                    float darkAverage = 0;

                    // Get the list of read values for dark and ref from the step results
                    for (ExperimentAnalysisData sample : sampleResults) {
                        if (sample.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                            for (String value : sample.getReadValues().split(",")) {
                                darkIntensities.add(Float.parseFloat(value));
                            }
                        } else if (sample.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                            for (String value : sample.getReadValues().split(",")) {
                                refIntensities.add(Float.parseFloat(value));
                            }
                        }
                    }

                    for (int i = 0; i < darkIntensities.size(); i++) {
                        darkAverage += darkIntensities.get(i);
                    }
                    // With no DARK step results this is 0 / 0, which gives NaN for floats rather
                    // than an exception. The loop below then makes every sign NaN, and every
                    // absorbance becomes 0.
                    darkAverage = darkAverage / darkIntensities.size();
                    darkAverageValue = darkAverage;
                }

                String initialFileName = "";
                String metaDataFile;
                File logPath;

                // Check if I'm writing A1 or A2 file
                if (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size()) {
                    initialFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_kinetics_A1_" + currentSampleName.replace(" ", "_");
                    metaDataFile = "results_kinetics_A1_" + currentSampleName.replace(" ", "_");
                    logPath = FLASK_LOG_FILES_DIR;
                } else {
                    initialFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_kinetics_A2_" + currentSampleName.replace(" ", "_");
                    metaDataFile = "results_kinetics_A2_" + currentSampleName.replace(" ", "_");
                    logPath = FLASK_LOG_FILES_DIR;
                }

                String fileName = initialFileName;
                singlePointKineticFile = new File(logPath, fileName + "_1" + ".txt");

                int nearestLambdaIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);

                // Header of the file collecting the absorbance at the monitored lambda over time
                String kineticsFileHeader =
                        "experiment name: " + executorActivity.getExperimentName() + "\n" +
                                "exposition: " + exposition + "\n" +
                                "filter: " + filter + "\n" +
                                "average: " + average + "\n" +
                                "gain: " + gain + "\n" +
                                "led1: " + led1 + "\n" +
                                "led2: " + led2 + "\n" +
                                "led3: " + led3 + "\n" +
                                "led4: " + led4 + "\n" +
                                "led5: " + led5 + "\n" +
                                "led6: " + led6 + "\n" +
                                "led7: " + led7 + "\n" +
                                "led8: " + led8 + "\n" +
                                "led9: " + led9 + "\n" +
                                "led10: " + led10 + "\n" +
                                "led11: " + led11 + "\n" +
                                "led12: " + led12 + "\n" +
                                "sample name: " + currentSampleName + "\n" +
                                "lambda: " + String.valueOf(ConstantsAndUtils.getInterpolatedLambdas().get(nearestLambdaIndex)) + "\n" +
                                "-------------------------\n" +
                                "SECONDS, ABSORBANCE" + "\n" +
                                "-------------------------\n";

                ArrayList<Float> interpolatedValues = new ArrayList<>();
                ArrayList<Float> chosenRefValues = new ArrayList<Float>();

                // An empty currentSampleRefValues makes parseFloat("") throw
                // NumberFormatException. The outer catch takes it, so no files are written for
                // this reading.
                for (String value : currentSampleRefValues.split(",")) {
                    chosenRefValues.add(Float.parseFloat(value));
                }

                // The dark list sets the length. The ref values and the read values need at least
                // as many entries, otherwise get() throws and the outer catch ends the call.
                for (int i = 0; i < darkIntensities.size(); i++) {
                    float sign;
                    float x;
                    float y;

                    boolean updateDarkForEachTest = sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA);

                    // When enabled, each wavelength uses its own dark value. Otherwise the single
                    // averaged dark is subtracted everywhere.
                    if (updateDarkForEachTest) {
                        sign = chosenRefValues.get(i) - darkIntensities.get(i);
                        x = valuesFloat.get(i);
                        y = darkIntensities.get(i);
                    } else {
                        sign = chosenRefValues.get(i) - darkAverageValue;
                        x = valuesFloat.get(i);
                        y = darkAverageValue;
                    }

                    x -= y;
                    float absorbance;
                    // Absorbance is log10((ref - dark) / (sample - dark)). For example, ref 1000,
                    // dark 100 and sample 190 give 900 / 90 = 10, so the absorbance is 1.0. A
                    // non-positive numerator or denominator yields 0 instead of a log of a
                    // non-positive number or a division by zero.
                    if (sign > 0 && x > 0) {
                        absorbance = (float) Math.log10(sign / x);
                    } else {
                        absorbance = 0;
                    }

                    interpolatedValues.add(absorbance);

                }

                // The absorbance is computed on every call, but the results and single-point files
                // are written only in debug mode.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    File debugStorage = new File(logPath, metaDataFile + ".txt");
                    boolean newFile = false;
                    FileOutputStream streamDebug;
                    OutputStreamWriter writerDebug;

                    // The header is written only when the file is created. Later calls append data
                    // lines below it, since the stream opens in append mode.
                    if (!debugStorage.exists()) {
                        debugStorage.createNewFile();
                        newFile = true;
                    }
                    streamDebug = new FileOutputStream(debugStorage, true);
                    writerDebug = new OutputStreamWriter(streamDebug);
                    if (newFile)
                        writerDebug.append(kineticsFileHeader);

                    boolean isLastFile = false;

                    int newIndex = 2;

                    // Find the first free index for the single point file
                    if (singlePointKineticFile.exists()) {
                        while (!isLastFile) {
                            if (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size()) {
                                fileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_kinetics_A1_" + currentSampleName.replace(" ", "_") + "_" + newIndex;
                            } else {
                                fileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_kinetics_A2_" + currentSampleName.replace(" ", "_") + "_" + newIndex;
                            }
                            File f = new File(logPath, fileName + ".txt");
                            if (f.exists()) {
                                newIndex++;
                            } else {
                                isLastFile = true;
                            }
                        }
                    } else {
                        fileName = initialFileName + "_1";
                    }
                    singlePointKineticFile = new File(logPath, fileName + ".txt");

                    try {
                        singlePointKineticFile.createNewFile();
                        SmartLog.d("NumericalAnalysisRootFragment", "oooooooooooooooooo KINETICS: " + singlePointKineticFile.getName() + " ; seconds passed since the timer started: " + secondsPassed);
                        FileOutputStream streamSinglePoint = new FileOutputStream(singlePointKineticFile);
                        OutputStreamWriter writerSinglePoint = new OutputStreamWriter(streamSinglePoint);
                        writerSinglePoint.append(logFileDebugMsg);
                        // Element 1 of the result is indexed with nearestLambdaIndex, which was
                        // computed against getInterpolatedLambdas(). The two lists must therefore
                        // line up.
                        ArrayList<Float> interpolatedAbs = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), interpolatedValues)[1];
                        for (int i=0; i<interpolatedAbs.size();i++) {
                            writerSinglePoint.append(interpolatedAbs.get(i)+"\n");
                        }
                        float valueAtMonitoredLambda = interpolatedAbs.get(nearestLambdaIndex);
                        SmartLog.d("NumericalAnalysisRootFragment", "oooooooooooooooooooooooooooooo KINETICS: Appending to " + debugStorage.getName() + " : " + secondsPassed + "," + valueAtMonitoredLambda + " (lambda = " + lambda + " ; nearestLambdaIndex = " + nearestLambdaIndex + " ; valueAtMonitoredLambda = " + valueAtMonitoredLambda + ")");
                        // One "seconds,absorbance" line per call, matching the header's column
                        // order.
                        writerDebug.append(secondsPassed + "," + valueAtMonitoredLambda  + "\n");
                        writerDebug.close();
                        streamDebug.close();
                        writerSinglePoint.close();
                        streamSinglePoint.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void recoverPartialAnalysis(String backup) {
        super.recoverPartialAnalysis(backup);
        SmartLog.d("NumericalAnalysisRootFragment", "------------ Recovering status...");
        // The backup is keyed by classId. Without "state" or without this block's entry, stateJson
        // is null or the call throws, and nothing is restored.
        JsonObject stateJson = new JsonParser().parse(backup).getAsJsonObject().getAsJsonObject("state")
                .getAsJsonObject(classId);
        if (stateJson != null) {
            // These keys are required, because get returns null for a missing key and the call on
            // it throws. saveState writes numbers as JSON numbers; getAsString turns them into
            // text for parseInt.
            samplesNumber = Integer.parseInt(stateJson.get("samplesNumber").getAsString());
            analyzedSamples = Integer.parseInt(stateJson.get("analyzedSamples").getAsString());
            currentPosition = Integer.parseInt(stateJson.get("currentPosition").getAsString());
            samplesNumberSet = stateJson.get("samplesNumberSet").getAsString().equals("true");
            lambda = Float.parseFloat(stateJson.get("lambda").getAsString());
            firstTimerDuration = Integer.parseInt(stateJson.get("firstTimerDuration").getAsString());
            secondTimerDuration = Integer.parseInt(stateJson.get("secondTimerDuration").getAsString());
            measureUnit = stateJson.get("measureUnit").getAsString();
            lowerThreshold = Float.parseFloat(stateJson.get("lowerThreshold").getAsString());
            upperThreshold = Float.parseFloat(stateJson.get("upperThreshold").getAsString());
            stringResourceTitle = stateJson.get("stringResourceTitle").getAsString();
            calibrationGrade = Integer.parseInt(stateJson.get("calibrationGrade").getAsString());
            calibrationEquationParameters = stateJson.get("calibrationEquationParameters").getAsString();
            calibrationVersion = Integer.parseInt(stateJson.get("calibrationVersion").getAsString());
            step5Title = stateJson.get("step5Title").getAsString();
            step2Title = stateJson.get("step2Title").getAsString();
            molecule = stateJson.get("molecule").getAsString();
            currentSampleRefValues = stateJson.get("currentSampleRefValues").getAsString();
            // These keys are optional. When a backup lacks them, the current field values stay as
            // they are.
            if (stateJson.has("minTemperature1")) {
                minTemperature1 = stateJson.get("minTemperature1").getAsString();
            }
            if (stateJson.has("maxTemperature1")) {
                maxTemperature1 = stateJson.get("maxTemperature1").getAsString();
            }
            if (stateJson.has("minTemperature2")) {
                minTemperature2 = stateJson.get("minTemperature2").getAsString();
            }
            if (stateJson.has("maxTemperature2")) {
                maxTemperature2 = stateJson.get("maxTemperature2").getAsString();
            }
            if (stateJson.has("minBattery")) {
                minBattery = stateJson.get("minBattery").getAsString();
            }
            if (stateJson.has("maxBattery")) {
                maxBattery = stateJson.get("maxBattery").getAsString();
            }
            if (stateJson.has("interruptedAndResumed")) {
                interruptedAndResumed = stateJson.get("interruptedAndResumed").getAsInt();
            }
            if (stateJson.has("timestampWhenRefWasTaken")) {
                timestampWhenRefWasTaken = stateJson.get("timestampWhenRefWasTaken").getAsLong();
            }
            // An empty session id in the backup never overwrites the global one.
            if (stateJson.has("currentSessionId") && !"".equals(stateJson.get("currentSessionId").getAsString())) {
                ConstantsAndUtils.currentSessionId = stateJson.get("currentSessionId").getAsString();
                SmartLog.d("NumericalAnalysisRootFragment",
                        "SESSION_ID: set session id (when analysis recovered in NumericalAnalysisRootFragment) to "
                        + ConstantsAndUtils.currentSessionId);
            }
            if (stateJson.has("ethanolHandlingMethod")) {
                ethanolHandlingMethod = stateJson.get("ethanolHandlingMethod").getAsString();
            }
            if (stateJson.get("currentSampleBatch") != null) {
                currentSampleBatch = stateJson.get("currentSampleBatch").getAsString();
            }
            // A single comma means a decimal separator, not a list of ref values
            if (currentSampleRefValues.split(",").length == 2) {
                // For example, "0,75" splits into two parts and becomes "0.75". "0,75,1" has three
                // parts and is left unchanged.
                currentSampleRefValues = currentSampleRefValues.replace(",", ".");
            }
            // Only ethanol methods save this key, so recovering other methods leaves the global
            // mode untouched.
            if (stateJson.has("ethanolMode")) {
                ConstantsAndUtils.ETHANOL_MODE = stateJson.get("ethanolMode").getAsString();
                SmartLog.d("NumericalAnalysisRootFragment",
                        "Recovering state - ethanolMode = " + ConstantsAndUtils.ETHANOL_MODE);
            }
            Type sampleListType = new TypeToken<ArrayList<CalibrationSample>>() {}.getType();
            Type sampleType = new TypeToken<CalibrationSample>() {}.getType();
            Type stringListType = new TypeToken<ArrayList<String>>() {}.getType();
            Gson gson = new Gson();
            calibrationSamples = (ArrayList) gson.fromJson(stateJson.get("calibrationSamples").getAsString(),
                    sampleListType);
            this.currentCalibrationSample = (CalibrationSample) gson.fromJson(stateJson.get("currentCalibrationSample")
                    .getAsString(), sampleType);
            equations = (ArrayList) gson.fromJson(stateJson.get("equations").getAsString(), stringListType);
            currentCalibrationSampleNames = (ArrayList) gson.fromJson(stateJson.get("currentCalibrationSampleNames")
                    .getAsString(), stringListType);
            materialsLabelsResources = (ArrayList) gson.fromJson(stateJson.get("materialsLabelsResources")
                    .getAsString(), stringListType);
            materialImagesResources = (ArrayList) gson.fromJson(stateJson.get("materialImagesResources")
                    .getAsString(), stringListType);
            step2ImagesResources = (ArrayList) gson.fromJson(stateJson.get("step2ImagesResources").getAsString(),
                    stringListType);
            step5ImagesResources = (ArrayList) gson.fromJson(stateJson.get("step5ImagesResources").getAsString(),
                    stringListType);
            step5LabelsResources = (ArrayList) gson.fromJson(stateJson.get("step5LabelsResources").getAsString(),
                    stringListType);
            computingA2Values = stateJson.get("computingA2Values").getAsBoolean();
            // Gson builds the current sample and the list as separate objects. The first list
            // entry with the same name is swapped for the current sample, so later edits to the
            // current sample also show in the list. Only the first match is replaced.
            if (this.currentCalibrationSample != null && this.currentCalibrationSample.getSampleName() != null) {
                for (int i = 0; i < calibrationSamples.size(); i++) {
                    if (calibrationSamples.get(i).getSampleName().equals(this.currentCalibrationSample.getSampleName())) {
                        calibrationSamples.set(i, this.currentCalibrationSample);
                        break;
                    }
                }
            }
            if (stateJson.get("serialExecution").isJsonNull()) {
                serialExecution = null;
            } else {
                serialExecution = stateJson.get("serialExecution").getAsBoolean();
            }
            // saveState always writes a number here, so -1 is only used when the stored value is
            // JSON null.
            if (stateJson.get("sampleStartingTimestamp").isJsonNull()) {
                sampleStartingTimestamp = -1L;
            } else {
                sampleStartingTimestamp = stateJson.get("sampleStartingTimestamp").getAsLong();
            }
            // The lists above have just been replaced, so the pager is refreshed to rebuild its
            // pages from them.
            if (mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
            }
            currentFirstTimerValue = Integer.parseInt(stateJson.get("currentFirstTimerValue").getAsString());
            currentSecondTimerValue = Integer.parseInt(stateJson.get("currentSecondTimerValue").getAsString());
            // This is the save time that saveState writes, not a measurement timestamp.
            timestampOfLastSave = Long.parseLong(stateJson.get("timestamp").getAsString());
            recoverFromPastAnalysis = true;
            // After any recovery this is forced to 1, so the value restored from the backup a few
            // lines above is always overwritten.
            interruptedAndResumed = 1;
        } else {
            SmartLog.d("NumericalAnalysisRootFragment", "------------------ Status info not found for " + classId);
        }
    }

    public void removeSampleFromResultsStep(int position) {
        // position indexes currentCalibrationSampleNames, so it must be in range for that list.
        deleteDatasetItem(currentCalibrationSampleNames.get(position));
    }

    /**
     * Nothing changes until the user confirms. Cancel does nothing.
     */
    public void renameDatasetItem(String oldName, String newName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_rename_dataset_sample, oldName, newName))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // oldName must be in currentCalibrationSampleNames. If it is not, indexOf gives -1
                // and set throws.
                int indexOf = NumericalAnalysisRootFragment.this.currentCalibrationSampleNames.indexOf(oldName);
                NumericalAnalysisRootFragment.this.currentCalibrationSampleNames.set(indexOf, newName);
                // Every sample with the old name is renamed, so duplicate names are all renamed
                // together.
                for (CalibrationSample sample : NumericalAnalysisRootFragment.this.calibrationSamples) {
                    if (sample.getSampleName().equals(oldName)) {
                        sample.setSampleName(newName);
                    }
                }
                // Renaming the sample in progress also updates the activity's header. The new name
                // is added to the shared list of previously provided names only once.
                if (NumericalAnalysisRootFragment.this.currentCalibrationSample != null
                        && NumericalAnalysisRootFragment.this.currentCalibrationSample.getSampleName().equals(oldName)) {
                    NumericalAnalysisRootFragment.this.currentCalibrationSample.setSampleName(newName);
                    ((ExecutorActivity) NumericalAnalysisRootFragment.this.getActivity())
                            .specifyCurrentSamplesName(newName);
                    if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(newName)) {
                        ConstantsAndUtils.sampleNamesPreviouslyProvided.add(newName);
                    }
                }
                ((ExecutorActivity) NumericalAnalysisRootFragment.this.getActivity())
                        .renameDatasetSample(oldName, newName);
                // A failure while refreshing the results page is caught so that the rename is
                // still saved and the dialog still closes.
                try {
                    if (NumericalAnalysisRootFragment.this.numericalAnalysisStep8Fragment != null) {
                        SmartLog.d("NumericalAnalysisRootFragment",
                                "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 11");
                        NumericalAnalysisRootFragment.this.numericalAnalysisStep8Fragment.updateView();
                    } else {
                        SmartLog.d("NumericalAnalysisRootFragment",
                                "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 11 because it is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Saving comes after all renames so the backup holds the new names.
                NumericalAnalysisRootFragment.this.saveState();
                if (NumericalAnalysisRootFragment.this.datasetDialog != null
                        && NumericalAnalysisRootFragment.this.datasetDialog.isShowing()) {
                    try {
                        NumericalAnalysisRootFragment.this.datasetDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                NumericalAnalysisRootFragment.this.executorActivity.logStepResults(9);
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.create().show();
    }

    /**
     * After this is cleared, later steps run as a fresh analysis and not as a recovered one.
     */
    public void resetRecoverFromPastAnalysis() {
        recoverFromPastAnalysis = false;
    }

    public void saveCalibrationSample(CalibrationSample sample) {
        // pH kits compute their mean with phConstant. All other kits compute both means. The state
        // is not saved here, so the caller must call saveState for the sample to survive recovery.
        if (!ConstantsAndUtils.PH_PARAM.equals(executorActivity.getKitType())) {
            sample.computeAMean();
            sample.computeAMean_370();
        } else {
            sample.computeAMeanPh(phConstant);
        }
        calibrationSamples.add(sample);
    }

    public void saveEquation(String equation) {
        // Unlike saveCalibrationSample, an equation is persisted straight away.
        equations.add(equation);
        saveState();
    }

    public void saveState() {
        try {
            // This is stored as "timestamp" and restored as timestampOfLastSave.
            long time = new Date().getTime();
            // The header is only updated in serial mode while samples remain. For example, with
            // analyzedSamples 2 and samplesNumber 5 it shows "3/5". In that case
            // currentCalibrationSample must be non-null. Otherwise the exception is caught below
            // and no state is written at all.
            if (Boolean.TRUE.equals(serialExecution) && samplesNumberSet && analyzedSamples < samplesNumber) {
                ((ExecutorActivity) getActivity()).specifySamplesNumber(analyzedSamples + 1 + "/" + samplesNumber);
                if (!displayIPTContainer) {
                    executorActivity.specifySampleDilutionFactor(currentCalibrationSample.getDilutionFactor());
                }
                executorActivity.specifySampleId(currentCalibrationSample.getSampleId());
            }
            JsonObject analysisStepsStateForBackup = ((ExecutorActivity) getActivity()).getAnalysisStepsStateForBackup();
            JsonObject stateJson = analysisStepsStateForBackup.get("state").getAsJsonObject();
            Gson gson = new Gson();
            String calibrationSamplesJson = gson.toJson(calibrationSamples);
            String currentCalibrationSampleJson = gson.toJson(currentCalibrationSample);
            String equationsJson = gson.toJson(equations);
            String currentCalibrationSampleNamesJson = gson.toJson(currentCalibrationSampleNames);
            String materialsLabelsResourcesJson = gson.toJson(materialsLabelsResources);
            String materialImagesResourcesJson = gson.toJson(materialImagesResources);
            String step2ImagesResourcesJson = gson.toJson(step2ImagesResources);
            String step5ImagesResourcesJson = gson.toJson(step5ImagesResources);
            String step5LabelsResourcesJson = gson.toJson(step5LabelsResources);
            JsonObject object = new JsonObject();
            object.addProperty("timestamp", Long.valueOf(time));
            object.addProperty("samplesNumber", Integer.valueOf(samplesNumber));
            object.addProperty("analyzedSamples", Integer.valueOf(analyzedSamples));
            object.addProperty("currentPosition", Integer.valueOf(currentPosition));
            object.addProperty("samplesNumberSet", samplesNumberSet ? "true" : "false");
            // Lists and samples are stored as JSON strings nested inside the state object, not as
            // JSON arrays. This is why recovery reads them with getAsString and then parses them a
            // second time with Gson.
            object.addProperty("calibrationSamples", calibrationSamplesJson);
            object.addProperty("currentCalibrationSample", currentCalibrationSampleJson);
            object.addProperty("equations", equationsJson);
            object.addProperty("currentCalibrationSampleNames", currentCalibrationSampleNamesJson);
            object.addProperty("lambda", Float.valueOf(lambda));
            object.addProperty("firstTimerDuration", Integer.valueOf(firstTimerDuration));
            object.addProperty("secondTimerDuration", Integer.valueOf(secondTimerDuration));
            object.addProperty("measureUnit", measureUnit);
            object.addProperty("lowerThreshold", Float.valueOf(lowerThreshold));
            object.addProperty("upperThreshold", Float.valueOf(upperThreshold));
            object.addProperty("stringResourceTitle", stringResourceTitle);
            object.addProperty("calibrationGrade", Integer.valueOf(calibrationGrade));
            object.addProperty("calibrationEquationParameters", calibrationEquationParameters);
            object.addProperty("materialsLabelsResources", materialsLabelsResourcesJson);
            object.addProperty("materialImagesResources", materialImagesResourcesJson);
            object.addProperty("step2ImagesResources", step2ImagesResourcesJson);
            object.addProperty("step5Title", step5Title);
            object.addProperty("step2Title", step2Title);
            object.addProperty("step5LabelsResources", step5LabelsResourcesJson);
            object.addProperty("step5ImagesResources", step5ImagesResourcesJson);
            // A null Boolean is written as JSON null. Recovery maps that back to null, so the
            // unset state of serialExecution survives a save and restore.
            object.addProperty("serialExecution", serialExecution);
            object.addProperty("computingA2Values", Boolean.valueOf(computingA2Values));
            object.addProperty("molecule", molecule);
            object.addProperty("currentSampleRefValues", currentSampleRefValues);
            object.addProperty("currentFirstTimerValue", Integer.valueOf(currentFirstTimerValue));
            object.addProperty("currentSecondTimerValue", Integer.valueOf(currentSecondTimerValue));
            object.addProperty("calibrationVersion", Integer.valueOf(calibrationVersion));
            object.addProperty("currentSampleBatch", currentSampleBatch);
            object.addProperty("sampleStartingTimestamp", Long.valueOf(sampleStartingTimestamp));
            object.addProperty("minTemperature1", minTemperature1);
            object.addProperty("maxTemperature1", maxTemperature1);
            object.addProperty("minTemperature2", minTemperature2);
            object.addProperty("maxTemperature2", maxTemperature2);
            object.addProperty("minBattery", minBattery);
            object.addProperty("maxBattery", maxBattery);
            object.addProperty("interruptedAndResumed", Integer.valueOf(interruptedAndResumed));
            object.addProperty("currentSessionId", ConstantsAndUtils.currentSessionId);
            object.addProperty("timestampWhenRefWasTaken", Long.valueOf(timestampWhenRefWasTaken));
            object.addProperty("ethanolHandlingMethod", ethanolHandlingMethod);
            // ethanolMode is only saved for the two ethanol methods, which matches the has-check
            // on recovery.
            if (ConstantsAndUtils.ETHANOL_PARAM.equals(executorActivity.getExperimentMethodId())
                    || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(executorActivity.getExperimentMethodId())) {
                object.addProperty("ethanolMode", ConstantsAndUtils.ETHANOL_MODE);
                SmartLog.d("NumericalAnalysisRootFragment",
                        "Saving state - ethanolMode = " + ConstantsAndUtils.ETHANOL_MODE);
            }
            // This replaces any earlier entry for this block. The other blocks' entries in the
            // shared backup are kept.
            stateJson.add(classId, object);
            ((ExecutorActivity) getActivity()).setAnalysisStepsStateForBackup(analysisStepsStateForBackup);
        } catch (Exception e) {
            SmartLog.e("NumericalAnalysisRootFragment", "ERROR: Could not save state: " + e.getMessage());
        }
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    public void setCurrentFirstTimerValue(int currentFirstTimerValue) {
        this.currentFirstTimerValue = currentFirstTimerValue;
    }

    public void setCurrentSecondTimerValue(int currentSecondTimerValue) {
        this.currentSecondTimerValue = currentSecondTimerValue;
    }

    public void setEthanolUpperRange(float lowerThreshold, float upperThreshold) {
        // Both thresholds are saved at once so a recovery restores the pair together.
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        saveState();
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Changes are ignored unless the page is visible and the count is still unset.
     */
    public void setSampleNumber(int samplesNumber) {
        // This only takes effect while the page is visible and before a sample count has been set.
        // Later calls are ignored.
        if (isVisibleToUser && !samplesNumberSet) {
            this.samplesNumber = samplesNumber;
            writeXOnUnusedSlots();
            // The names are cleared before addSample so the list is rebuilt from empty and not
            // appended to the old one.
            currentCalibrationSampleNames.clear();
            SmartLog.d("NumericalAnalysisRootFragment", "Setting samples number to " + samplesNumber);
            addSample(this.samplesNumber, 0);
            // The new count is persisted at once so a recovery does not ask for it again.
            saveState();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        FragmentActivity activity = getActivity();

        if (isVisibleToUser) {
            if (!broadcastReceiverIsRegistered) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                        new IntentFilter("MESSAGE_DELIVERED"));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userPressedEditDatasetButton,
                        new IntentFilter(ConstantsAndUtils.USER_PRESSED_NUMERICAL_ANALYSIS_EDIT_DATASET_BUTTON));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editDilutionFactor,
                        new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_DILUTION_FACTOR_BUTTON));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editIptWineColor,
                        new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_IPT_WINE_COLOR_BUTTON));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleId,
                        new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_SAMPLE_ID_BUTTON));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleName,
                        new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_SAMPLE_NAME_BUTTON));
                broadcastReceiverIsRegistered = true;
            }
        } else {
            if (broadcastReceiverIsRegistered) {
                SmartLog.d("NumericalAnalysisRootFragment", "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userPressedEditDatasetButton);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editDilutionFactor);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editIptWineColor);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleId);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleName);
                broadcastReceiverIsRegistered = false;
            }
            // A hidden fragment returns here, so the permission dialog never appears for a page
            // the user cannot see.
            return;
        }

        // Storage permissions are checked only when checkIsROrNewer() is false. The dialog appears
        // if either the read or the write permission is missing.
        if (activity != null && !ConstantsAndUtils.checkIsROrNewer()) {
            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.storage_permission)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both permissions are requested together with request code 1. The
                                // result is delivered to the fragment held in the fragment field,
                                // not necessarily to this one.
                                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Shows progress as "next/total". For example, analyzedSamples 2 with samplesNumber 5 shows
     * "3/5". Once every sample is analyzed, nothing is shown.
     */
    public void specifySamplesNumber() {
        if (samplesNumberSet && analyzedSamples < samplesNumber) {
            ((ExecutorActivity) getActivity()).specifySamplesNumber((analyzedSamples + 1) + "/" + samplesNumber);
            // The dilution factor is pushed only when the IPT container is not displayed.
            if (!displayIPTContainer){
                executorActivity.specifySampleDilutionFactor(currentCalibrationSample.getDilutionFactor());
            }
            executorActivity.specifySampleId(currentCalibrationSample.getSampleId());
        }

        // Bounds check, because the names list may be shorter than the number of analyzed samples.
        if (analyzedSamples < currentCalibrationSampleNames.size()){
            String sampleName = currentCalibrationSampleNames.get(analyzedSamples);
            // A blank name leaves the displayed name unchanged.
            if (!("").equals(sampleName)){
                ((ExecutorActivity) getActivity()).specifyCurrentSamplesName(sampleName);
            }
        }
    }

    /**
     * Waits about one second off the main thread, then decides on the main thread whether the REF
     * is acquired again after a temperature change.
     */
    public void updateRef() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                try {
                    // An interrupt only cuts the wait short. The decision still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(Void result) {

                // While the A2 REF is being acquired, the REF is not updated
                if (a2RefAcquiringNow) {
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE + " degrees but acquiring now A2 REF");
                }
                else if (isSerial() && (currentCalibrationSample.getA1().size() != 0 || currentCalibrationSample.getA2().size() != 0)){
                    if (!isSerial()){
                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE + " but analyis is paallel, so REF is not updated");
                    }else {
                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE + " degrees but A1 already read, so REF is not updated since fo A2 it's updated after its reading.");
                    }
                }
                // If it's step 4 or step 7 of a numerical analysis and the App is
                // acquiring something, do not do anything
                else if ((numericalAnalysisStep4Fragment != null && numericalAnalysisStep4Fragment.isProgressDialogShowing()) || (numericalAnalysisStep7Fragment != null && numericalAnalysisStep7Fragment.isProgressDialogShowing())){
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE + " degrees but the App is reading a sample, so REF is not updated");
                }else {
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: The temperature changed of more than " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE + " degrees. Updating the REF...");
                    if (!isUpdatingRefDueToTemperature()) {
                        SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 8");
                        // Set before reAcquireRef so a second trigger arriving meanwhile only
                        // logs.
                        updatingRefDueToTemperature = true;
                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Calling reAcquireRef (1)");
                        reAcquireRef();
                    } else {
                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: the alert to ask the ref is already visible");
                    }
                }
            }
        }.execute();
    }

    /**
     * Arguments are kept in fields, not in a Bundle. The SuppressLint only silences the lint check
     * for a fragment with a non-default constructor.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisRootFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;

    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData data) {
        return null;
    }

    @Override
    public void setData(AnalysisData data) {
    }

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Serial execution is the default when no mode was chosen yet
            if(serialExecution == null){
                serialExecution = true;
                // Records the defaulted serial mode with the activity, so both agree on the mode
                // once paging starts.
                executorActivity.setColExecution("S");
            }
            if(serialExecution) {
                if (position == 0) {
                    if (numericalAnalysisStep0Fragment == null) {
                        // Every step gets the numericalAnalysisRootFragment field as its owner,
                        // not this.
                        numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep0Fragment;
                } else if (position == 1) {
                    if (numericalAnalysisStep1Fragment == null) {
                        numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep1Fragment;
                } else if (position == 2) {
                    if (numericalAnalysisStep2Fragment == null) {
                        numericalAnalysisStep2Fragment = new NumericalAnalysisStep2Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep2Fragment;
                } else if (position == 3) {
                    if (numericalAnalysisStep3Fragment == null) {
                        numericalAnalysisStep3Fragment = new NumericalAnalysisStep3Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep3Fragment;
                } else if (position == 4) {
                    if (numericalAnalysisStep4Fragment == null) {
                        numericalAnalysisStep4Fragment = new NumericalAnalysisStep4Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep4Fragment;
                } else if (position == 5) {
                    if (numericalAnalysisStep5Fragment == null) {
                        numericalAnalysisStep5Fragment = new NumericalAnalysisStep5Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep5Fragment;
                } else if (position == 6) {
                    if (numericalAnalysisStep6Fragment == null) {
                        numericalAnalysisStep6Fragment = new NumericalAnalysisStep6Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep6Fragment;
                } else if (position == 7) {
                    if (numericalAnalysisStep7Fragment == null) {
                        numericalAnalysisStep7Fragment = new NumericalAnalysisStep7Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep7Fragment;
                } else if (position == 8) {
                    if (numericalAnalysisStep8Fragment == null) {
                        numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep8Fragment;
                } else {
                    // Only reached for positions outside 0 to 8, which getCount keeps the pager
                    // from asking for.
                    return null;
                }
            }else{
                // Parallel pages. Positions 0, 1 and 8 reuse the same cached fragments as the
                // serial set.
                if (position == 0) {
                    if (numericalAnalysisStep0Fragment == null) {
                        numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep0Fragment;
                } else if (position == 1) {
                    if (numericalAnalysisStep1Fragment == null) {
                        numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep1Fragment;
                } else if (position == 2) {
                    if (numericalAnalysisStep2FragmentParallel == null) {
                        numericalAnalysisStep2FragmentParallel = new NumericalAnalysisStep2FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep2FragmentParallel;
                } else if (position == 3) {
                    // Step 3 has no parallel form, so position 3 already shows step 4.
                    if (numericalAnalysisStep4FragmentParallel == null) {
                        numericalAnalysisStep4FragmentParallel = new NumericalAnalysisStep4FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep4FragmentParallel;
                } else if (position == 4) {
                    if (numericalAnalysisStep5FragmentParallel == null) {
                        numericalAnalysisStep5FragmentParallel = new NumericalAnalysisStep5FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep5FragmentParallel;
                } else if (position == 5) {
                    // Positions 4 and 5 are both step-5 variants, so the parallel set still has
                    // nine pages.
                    if (NumericalAnalysisStep5FragmentParallel2 == null) {
                        // The field has the same name as its class. After new the name is read as
                        // the type, and elsewhere it is read as the field.
                        NumericalAnalysisStep5FragmentParallel2 = new NumericalAnalysisStep5FragmentParallel2(numericalAnalysisRootFragment);
                    }
                    return NumericalAnalysisStep5FragmentParallel2;
                } else if (position == 6) {
                    if (numericalAnalysisStep6FragmentParallel == null) {
                        numericalAnalysisStep6FragmentParallel = new NumericalAnalysisStep6FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep6FragmentParallel;
                } else if (position == 7) {
                    if (numericalAnalysisStep7FragmentParallel == null) {
                        numericalAnalysisStep7FragmentParallel = new NumericalAnalysisStep7FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep7FragmentParallel;
                } else if (position == 8) {
                    if (numericalAnalysisStep8Fragment == null) {
                        numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep8Fragment;
                } else {
                    return null;
                }

            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the first three pages have a tab title. Any other position gets null.
            if (position == 0)
                return getString(R.string.sample_list);
            else if (position == 1) {
                return getString(R.string.read_a_sample);
            } else if (position == 2) {
                return getString(R.string.plot);
            }else {
                return null;
            }
        }


    }
}
