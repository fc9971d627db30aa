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

/**
 * This experiment block fragment keeps its wizard state in plain instance fields: the pager, the
 * per-step fragments, dialogs, timers and receivers. Android can destroy and recreate a fragment,
 * and these declarations on their own do not carry any of this state across that.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private static final String TAG = "NumericalAnalysisRootFragment";

    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    /**
     * The number of pages (wizard steps).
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
     */
    private Boolean serialExecution = null;

    private TextView ethanolHighTV;
    private TextView ethanolLowTV;

    private TextView ethanolRangeSuggestion;

    private ProgressBar progressBar;
    private LinearLayout topBar;

    private boolean isVisibleToUser = false;

    private boolean waitingForCuvetteChange = false;
    private boolean a2RefAcquiringNow = false;
    private AlertDialog alert1;
    private AlertDialog alert2;
    private AlertDialog alert3;
    private Dialog alert4;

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

    private boolean displayIPTContainer;

    private ExecutorActivity executorActivity;
    private MainDbDataSource datasource;
    private SharedPreferences sharedPref;
    private GestureDetector gestureDetector;

    private CountDownTimer countDownTimer;
    private ObjectAnimator timerBarAnimation;
    private long millisecondsUntilTimerFinished;
    private long timestampOfLastSave;

    private int currentTimerValue;
    private int firstTimerDuration;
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

    private int calibrationGrade = 0;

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

    private boolean recoverFromPastAnalysis = false;
    private boolean samplesNumberSet = false;

    private ArrayList <CalibrationSample> calibrationSamples = new ArrayList<>();

    /**
     * This starts null, so code that reads it before a sample has been assigned must handle null.
     */
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private String iptLeftColumnText = "";
    String newColor = "";

    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private ArrayList <SampleTag> selectedSampleTags = new ArrayList<>();
    private ArrayList <String> equations = new ArrayList<>();
    private ArrayList <String> currentCalibrationSampleNames = new ArrayList<>();

    private String measureUnit;

    // handling method for the ethanolic content
    private String ethanolHandlingMethod = "dilution"; //default

    private String classId;

    int thirdTimerDuration = 20000;

    private BroadcastReceiver userPressedEditDatasetButton;
    private BroadcastReceiver mMessageSentToBroker;
    private BroadcastReceiver editSampleId;
    private BroadcastReceiver editDilutionFactor;
    private BroadcastReceiver editIptWineColor;
    private BroadcastReceiver editSampleName;

    private boolean countDownTimerIsRunning = false;

    private boolean timersAlreadyStopped = false;

    private int currentPosition = 0;
    private int samplesNumber = 0;
    private int analyzedSamples = 0;
    private boolean computingA2Values = false;

    /**
     * Both lists start null rather than empty, so any read before they are assigned must check for
     * null first.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    float darkAverageValue = -1.0F;
    private String readValues = "";
    private String currentSampleRefValues = "";

    private boolean broadcastReceiverIsRegistered = false;

    /**
     * This is a blank final field, so every constructor of this class must assign it exactly once
     * or the class will not compile.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID;

    private Fragment fragment;
    private String spectrumType;
    int indexForCurrentFile;
    private AnalysisAdditionalInfo analysisAdditionalInfo;
    private int reReadingSampleIndex;
    private boolean requestingRef;
    private Handler handler;

    private String temperatureT1WhenRefWasTaken;
    private String temperatureT2WhenRefWasTaken;
    private long timestampWhenRefWasTaken;
    private long sampleStartingTimestamp;
    private String batteryWhenRefWasTaken;
    private boolean updatingRefDueToTemperature;

    private String minTemperature1;
    private String maxTemperature1;
    private String minTemperature2;
    private String maxTemperature2;
    private String minBattery;
    private String maxBattery;

    private int interruptedAndResumed;

    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;
}
