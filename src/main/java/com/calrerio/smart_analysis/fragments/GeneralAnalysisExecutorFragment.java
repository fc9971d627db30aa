package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.GeneralAnalysisExecutorActivity;
import com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer.GeneralAnalysisReadSampleRootFragment;
import com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer.GeneralAnalysisResumeFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.AnalysisSectionsPagerAdapter;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentDescriptor;
import com.calrerio.smart_analysis.utils.ExperimentNoteData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hosts one general photometer analysis. It builds the block fragments, pages through them, keeps
 * the step results with the dark and reference first, and mirrors progress into a history record
 * so an interrupted run can be resumed.
 */
public class GeneralAnalysisExecutorFragment extends Fragment implements OnExperimentStepCompletedListener
{
    public static String TAG = "GeneralAnalysisExecFrg";

    /**Some constants to map the analysis blocks*/
    private String initializationBlockId = "0df59c54-964a-4209-a853-3e820a9d7536";
    private String readSampleBlockId =  "0a9461fb-1abd-475b-b0a1-81c7fd53ee67";

    /**The paged adapter for the viewPager*/
    private AnalysisSectionsPagerAdapter pagerAdapter = null;

    /**The viewPager containing all analysis fragments*/
    private ViewPager viewPager = null;

    /** Info about the analysis*/
    private String analysisName;
    private int analysisType = 1;
    private String sampleFilter = "ALL";
    private String sortOrder = "ASC";
    /**
     * Holds {"state":{"currentStep":n}}, the pager page to reopen on recovery.
     */
    private JsonObject analysisStepsState;
    private String extraInfo = "";
    private JsonObject executionTimestamps;
    private String analysisFilesFolder;

    /**The GSON object and the fragments list*/
    private ArrayList analysisFragmentList;
    private Gson gson;

    /**The list which maintains all experiment results*/
    private ArrayList stepResults = null;

    /**A field in the class which allows to know if the last blocks of the analysis is done*/
    private boolean analysisTerminated = false;

    /**The timer which the user must wait before using the dark readDark and the ref*/
    private CountDownTimer warmupTimer;
    /**
     * This is -1 until the first tick, then the milliseconds left, and 0 once the warm-up is over.
     */
    private long millisUntilReagentsWarmUpFinished = -1;

    /**The resume fragment*/
    private GeneralAnalysisResumeFragment resumeFragment = null;

    /**The data source used to access the database*/
    private MainDbDataSource dbDataSource;
    private AnalysisHistoryRecordDescriptor analysisHistoryRecord;

    /**An object used to extract some data necessary for the creation of an AnalysisHistoryRecord object*/
    private SharedPreferences sharedPreferences;

    /**An index to keep trace of which is the blank to use*/
    private int blankIndex = -1;

    /**A ProgressDialog displayed in case of disconnection from the BLE device*/
    private ProgressDialog disconnectDialog;

    /**
     * This is the folder of the current run's log files; the restart reads the previous dark,
     * reference and lambda files from here.
     */
    private String logFilesFolder = "";

    /**Set to true when the analysis is restarted by using the previous dark and ref*/
    private boolean usePreviousDarkAndRef = false;

    /**The name of the fragment*/
    private String fragmentName = "GeneralAnalysisExecutorFragment";

    /**Empty mandatory constructor*/
    public GeneralAnalysisExecutorFragment()
    {
    }

    /**
     * Creates the whole flow of the analysis
     */
    private ExperimentDescriptor createExperimentDescriptor(AnalysisAdditionalInfo analysisAdditionalInfo)
    {
        /**The strucutre which holds the fragment added in the analysis*/
        ExperimentDescriptor experimentDescriptor = new ExperimentDescriptor(analysisAdditionalInfo);

        String fragmentSourceFolderString = "com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer";

        // LinkedHashMap keeps insertion order, so the initialization block is element 0 and the
        // read-sample block is element 1. restartGeneralAnalysisByUsingPreviousDarkAndRef relies
        // on that index 1.
        Map<String,String[]> analysisMap = new LinkedHashMap<String, String[]>();
        // The map key becomes the block id passed to the fragment constructor. The second array
        // element holds its JSON parameters; the last two are the data source and vendor id, both
        // empty here.
        analysisMap.put(initializationBlockId, new String[]{"GeneralAnalysisInitializationFragment", "[{\"stepId\":1473342254643}]", "", ""});
        analysisMap.put(readSampleBlockId,  new String[]{"GeneralAnalysisReadSampleRootFragment", "[{\"samplesNumber\":\"0\"},{\"undefinedSamplesNumber\":true},{\"stepId\":1473342257932}]", "", ""});

        /**Proceed with the creation of the analysis*/
        for (Map.Entry<String, String[]> analysisMapEntry : analysisMap.entrySet())
        {
            String key = analysisMapEntry.getKey();
            String[] actionData = analysisMapEntry.getValue();
            String actionName = actionData[0];
            String actionParameters = actionData[1];
            String actionDataSource = actionData[2];
            String actionVendorId = actionData[3];

            String fragmentName = fragmentSourceFolderString + "." + actionName;

            try
            {
                Class<?> fragmentForAnalysis = null;

                fragmentForAnalysis = getActivity().getClassLoader().loadClass(fragmentName);

                // Each block class must declare a public constructor with exactly these six
                // parameter types in this order; otherwise getConstructor throws and the block is
                // left out.
                Constructor<?> constructorForFragment = fragmentForAnalysis.getConstructor(new Class[]{OnExperimentStepCompletedListener.class, String.class, String.class, String.class, String.class, AnalysisAdditionalInfo.class});
                ExperimentBlockFragment experimentFragment = (ExperimentBlockFragment) constructorForFragment.newInstance(new Object[]{this, actionParameters, actionDataSource, actionVendorId, key, analysisAdditionalInfo});

                // A block whose class cannot be loaded or built is only printed by printStackTrace
                // and skipped, so the descriptor then holds fewer blocks than the map.
                experimentDescriptor.addAnalysisFragment(experimentFragment);
            }
            catch (Exception e)
            {
                /**It shouldn't happen*/
                e.printStackTrace();
            }
        }
        return experimentDescriptor;
    }

    /**Used by the executor to communicate with the activity*/
    private void publishExperimentResultsMetaData()
    {
        /**Convert the step results to json format*/
        String stepResultsJson = gson.toJson(stepResults);

        /**Now create the metaData object*/
        ExperimentResultsMetaData experimentResultsMetaData = new ExperimentResultsMetaData(stepResultsJson, "", analysisName, "", "", "", -1, analysisType, "", -1.0f, "");

        /**Publish the results*/
        GeneralAnalysisExecutorActivity gaea = (GeneralAnalysisExecutorActivity) getActivity();
        // The host activity must be a GeneralAnalysisExecutorActivity; the cast fails otherwise.
        gaea.setExperimentResultsMetaData(experimentResultsMetaData);
    }


    /**
     * The method that prepares and starts the timer for the reagents warm up
     */
    private void startWarmupCountdown()
    {
        /**Read the warm-up parameter from shared preferences*/
        int reagentsWarmUpTime = sharedPreferences.getInt(getResources().getString(R.string.warmup_shared_pref), 900);

        /**Put a minimum threshold for warmup (you never know, the value could be zero)*/
        if (reagentsWarmUpTime < 2)
        {
            // Values below 2 seconds, including zero and negatives, are raised to 2, so the
            // countdown always lasts at least 2000 ms.
            reagentsWarmUpTime = 2;
        }

        /**Convert to milliseconds*/
        reagentsWarmUpTime *= 1000;

        /**Start the warm up timer which keeps trace of the time to wait for reagents to warm up before you can dark the reference*/
        if (warmupTimer != null)
        {
            // Cancelling the previous timer keeps a single countdown writing
            // millisUntilReagentsWarmUpFinished when this runs again.
            warmupTimer.cancel();
        }
        // The warm-up field goes from -1 (not started) through the milliseconds left at each tick
        // to 0 when done. The default of 900 seconds gives a 900000 ms countdown ticking once a
        // second.
        warmupTimer = new CountDownTimer(reagentsWarmUpTime, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                millisUntilReagentsWarmUpFinished = millisUntilFinished;
            }

            public void onFinish()
            {
                millisUntilReagentsWarmUpFinished = 0;
            }

        }.start();
    }

    /**
     * This method is called when there is a result for an analysis step available and the host Activity has to publish its status
     */
    private void updateHistoryRecord()
    {
        /** Save the data related to the completed step to the database*/

        /** Get the current logged in user's id and also the other relevant info*/
        Session session = dbDataSource.getCurrentSessionFromDb();
        // A current session must exist in the database; the record's user id comes from it.
        long userID = session.getmUserId();

        ArrayList<FreeSo2UsResult> freeSo2UsResults = new ArrayList<>();

        /**Populate the history record*/
        analysisHistoryRecord = new AnalysisHistoryRecordDescriptor
        (
                ConstantsAndUtils.getDateTime(),
                userID,
                analysisType,
                stepResults,
                analysisName,
                executionTimestamps.toString(),
                -1,
                "",
                -1,
                "",
                ConstantsAndUtils.diagnosticsId,
                ((GeneralAnalysisExecutorActivity) getActivity()).getLocationDescription(),
                ((GeneralAnalysisExecutorActivity) getActivity()).getLatitude(),
                ((GeneralAnalysisExecutorActivity) getActivity()).getLongitude(),
                "",
                "",
                "",
                "",
                "",
                0,
                "0",
                "",
                -1.0f,
                -1.0f,
                0,
                ((GeneralAnalysisExecutorActivity) getActivity()).getAnalysisFilesFolder(),
                analysisStepsState.toString(),
                ((GeneralAnalysisExecutorActivity) getActivity()).getAnalysisNameProvidedByTheUser(),
                "",
                "",
                "",
                "",
                -1,
                -1,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                -1,
                freeSo2UsResults,
                "",
                0,
                ""
        );

        AnalysisHistoryManager analysisHistoryManager = new AnalysisHistoryManager(getActivity());
        // Every call rebuilds the whole record from the current fields and step state. The outcome
        // is only logged, posted to the main looper.
        if (analysisHistoryManager.updateAnalysisHistoryRecord(analysisHistoryRecord))
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    SmartLog.d(TAG,"Record updated");
                }
            });
        }
        else
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    SmartLog.e(TAG,"An error occurred while updating the record");
                }
            });
        }
    }

    /**
     * It adds a new history record holding the results obtained so far
     */
    private void saveData()
    {
        /**Get the current logged in user's id and also the other relevant info*/
        Session session = dbDataSource.getCurrentSessionFromDb();
        long userID = session.getmUserId();

        ArrayList<FreeSo2UsResult> freeSo2UsResults = new ArrayList<>();

        /**Populate the history record*/
        analysisHistoryRecord = new AnalysisHistoryRecordDescriptor(
                ConstantsAndUtils.getDateTime(),
                userID,
                analysisType,
                stepResults,
                analysisName,
                executionTimestamps.toString(),
                -1,
                "",
                -1,
                "",
                ConstantsAndUtils.diagnosticsId,
                ((GeneralAnalysisExecutorActivity) getActivity()).getLocationDescription(),
                ((GeneralAnalysisExecutorActivity) getActivity()).getLatitude(),
                ((GeneralAnalysisExecutorActivity) getActivity()).getLongitude(),
                "",
                "",
                "",
                "",
                "",
                0,
                "0",
                "",
                -1.0f,
                -1.0f,
                0,
                ((GeneralAnalysisExecutorActivity) getActivity()).getAnalysisFilesFolder(),
                analysisStepsState.toString(),
                ((GeneralAnalysisExecutorActivity) getActivity()).getAnalysisNameProvidedByTheUser(),
                "",
                "",
                "",
                "",
                -1,
                -1,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                -1,
                freeSo2UsResults,
                "",
                0,
                ""
        );

        AnalysisHistoryManager analysisHistoryManager = new AnalysisHistoryManager(getActivity());
        // saveData adds a new record instead of updating one, which is why a restart with the
        // previous dark and reference produces a separate history entry.
        if (analysisHistoryManager.addAnalysisHistoryRecord(analysisHistoryRecord))
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The toasts are posted to the main looper, so this method can report its
                    // outcome from any thread.
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.added_history), Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_history), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * It removes all elements from the step results list, except the dark and the ref
     */
    public void clearStepResults()
    {
        SmartLog.d(TAG,"Removing all elements but the dark and ref from stepResults");
        // Repeatedly removes index 2 until only the dark (0) and the reference (1) remain. A list
        // of two or fewer entries is left as is.
        while (stepResults.size() > 2)
        {
            stepResults.remove(2);
        }
    }


    /**
     * Used to dismiss a ProgressDialog that informs the user the BLE device is disconnected
     */
    public void dismissDisconnectedFromBLEDialog()
    {
        try
        {
            // disconnectDialog is only created in onCreateView. A call made before that fails
            // inside the try and is just logged.
            if (disconnectDialog.isShowing())
            {
                disconnectDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String message = "An error occurred in showing the dialog.";
            SmartLog.e(TAG, message);
        }
    }

    /**
     * Used to display a ProgressDialog that informs the user the BLE device is disconnected
     */
    public void displayDisconnectedFromBLEDialog()
    {
        try
        {
            if (!disconnectDialog.isShowing())
            {
                disconnectDialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String message = "An error occurred in showing the dialog.";
            SmartLog.e(TAG, message);
        }
    }

    /**
     * Getters and setters
     */

    public String getAnalysisFilesFolder()
    {
        return analysisFilesFolder;
    }

    public ArrayList<ExperimentBlockFragment> getAnalysisFragmentList()
    {
        return analysisFragmentList;
    }

    public AnalysisHistoryRecordDescriptor getAnalysisHistoryRecordDescriptor()
    {
        return analysisHistoryRecord;
    }

    public String getAnalysisName()
    {
        return analysisName;
    }

    public JsonObject getAnalysisStepsStateForBackup()
    {
        return analysisStepsState;
    }

    public boolean getAnalysisTerminated()
    {
        return analysisTerminated;
    }

    public int getBlankIndex()
    {
        return blankIndex;
    }

    public ExperimentBlockFragment getCurrentExecutingBlock()
    {
        /**
         * Consider that the viewPager which shows the fragments for the analysis being executed has the same indexes as the
         * list holding the fragments for the same analysis
         */
        ArrayList<ExperimentBlockFragment> fragments = pagerAdapter.getTargetAnalysis().getAnalysisFragmentList();

        // With the pager on page 0, this returns list element 0.
        ExperimentBlockFragment currentExecutingBlock = fragments.get(viewPager.getCurrentItem());

        return currentExecutingBlock;
    }

    public ExperimentResultsMetaData getExperimentResultsMetaData()
    {
        /**Convert the step results to json format*/
        String stepResultsJson = gson.toJson(stepResults);

        /**Now create the metaData object*/
        ExperimentResultsMetaData experimentResultsMetaData = new ExperimentResultsMetaData(stepResultsJson, "", analysisName, "", "", "", -1, analysisType, "", -1.0f, "");

        return experimentResultsMetaData;
    }

    public String getGeneralAnalysisInitializationFragmentBlockId()
    {
        return initializationBlockId;
    }

    public String getGeneralAnalysisReadSampleRootFragmentBlockId()
    {
        return readSampleBlockId;
    }

    public long getMillisUntilReagentsWarmUpFinished()
    {
        return millisUntilReagentsWarmUpFinished;
    }

    public GeneralAnalysisResumeFragment getResumeFragment()
    {
        return resumeFragment;
    }

    public ArrayList<ExperimentAnalysisData> getStepResults()
    {
        return stepResults;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        if (warmupTimer != null)
        {
            warmupTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_general_analysis_executor, container, false);

        // Preferences must be loaded before startWarmupCountdown, which reads the warm-up time
        // from them.
        sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        /**Create an instance of DatabaseSource to be able to use the DB*/
        dbDataSource = new MainDbDataSource(getActivity().getApplicationContext());

        /**Instantiate the Gson object*/
        gson = new Gson();

        /**Init the progress dialog*/
        disconnectDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        disconnectDialog.setMessage(getString(R.string.disconnection_event_occurred));
        disconnectDialog.setIndeterminate(true);
        // The back button does not close this dialog; it is closed through
        // dismissDisconnectedFromBLEDialog.
        disconnectDialog.setCancelable(false);

        /**Start the reagents warm up countdown*/
        startWarmupCountdown();

        // This default name is replaced by the stored name when a record is recovered.
        analysisName = getString(R.string.general_experiment_running);

        /**A serialized history record is passed when an interrupted analysis has to be recovered*/
        String analysisHistoryRecord = getArguments().getString("AnalysisHistoryRecordDescriptor");

        // A serialized AnalysisHistoryRecordDescriptor argument means an interrupted analysis is
        // resumed; without it a new one starts. The fragment arguments must be set in both cases.
        if (analysisHistoryRecord != null)
        {
            SmartLog.d(TAG,"--------- Starting the recovery process...");
            Type type = new TypeToken<AnalysisHistoryRecordDescriptor>() {}.getType();
            this.analysisHistoryRecord = gson.fromJson(analysisHistoryRecord, type);

            long userID = this.analysisHistoryRecord.getUserId();

            double locationLat = this.analysisHistoryRecord.getLocationLat();
            double locationLon = this.analysisHistoryRecord.getLocationLon();

            analysisType = this.analysisHistoryRecord.getAnalysisType();
            String composerJsonObject = this.analysisHistoryRecord.getComposerExperimentJson();
            // The composer JSON must contain creationDate and executionDate primitives. The
            // recovered analysis keeps those original dates rather than taking new ones.
            JsonObject composerObj = new JsonParser().parse(composerJsonObject).getAsJsonObject();
            String creationDate = composerObj.getAsJsonPrimitive("creationDate").getAsString();
            String executionDate = composerObj.getAsJsonPrimitive("executionDate").getAsString();

            analysisName = this.analysisHistoryRecord.getExperimentName();

            executionTimestamps = new JsonObject();
            executionTimestamps.addProperty("creationDate", creationDate);
            executionTimestamps.addProperty("executionDate", executionDate);

            /**Put the analysis name into the activity*/
            ((GeneralAnalysisExecutorActivity) getActivity()).setAnalysisName(this.analysisHistoryRecord.getExperimentName());
            ((GeneralAnalysisExecutorActivity) getActivity()).setLocationDescription(this.analysisHistoryRecord.getLocationDescription());
            ((GeneralAnalysisExecutorActivity) getActivity()).setAnalysisNameProvidedByTheUser(this.analysisHistoryRecord.getAnalysisNameProvidedByTheUser());

            /**Create a descriptor having the required info*/
            AnalysisAdditionalInfo analysisAdditionalInfo = new AnalysisAdditionalInfo(analysisType, ConstantsAndUtils.getDateTime(), userID, locationLat, locationLon, analysisName);
            ExperimentDescriptor experimentDescriptor = createExperimentDescriptor(analysisAdditionalInfo);

            if (experimentDescriptor != null)
            {
                analysisFragmentList = experimentDescriptor.getAnalysisFragmentList();

                analysisFilesFolder = this.analysisHistoryRecord.getFilesFolder();

                /**Set the main folder for the log files*/
                ConstantsAndUtils.directoryForLogFiles = analysisFilesFolder;
                ConstantsAndUtils.directoryForGenericLogFiles = analysisFilesFolder;
                logFilesFolder = analysisFilesFolder;

                analysisStepsState = new JsonParser().parse(this.analysisHistoryRecord.getAnalysisStepsStateForBackup()).getAsJsonObject();

                // The +2 sample offsets used elsewhere assume this recovered list again starts
                // with the dark and the reference.
                stepResults = this.analysisHistoryRecord.getStepResults();

                /**Create the adapter*/
                pagerAdapter = new AnalysisSectionsPagerAdapter(getActivity().getSupportFragmentManager(), experimentDescriptor);

                /**Attach the adapter to the pager*/
                viewPager = (ViewPager) rootView.findViewById(R.id.pager);
                viewPager.setOffscreenPageLimit(1);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setEnabled(false);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageSelected(int position)
                    {
                        SmartLog.d(TAG, "ViewPager Page Selected: " + position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state)
                    {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {
                    }
                });

                /**Manage the partial execution process*/
                int currentStep = Integer.parseInt(analysisStepsState.getAsJsonObject("state").get("currentStep").getAsString());
                // currentStep is read back as a string and parsed, so a number stored by this
                // class, such as 0, is accepted. The "state" object and its "currentStep" entry
                // must be present in the recovered JSON.
                viewPager.setCurrentItem(currentStep);

                /**Let the current block recover its partial state*/
                ((ExperimentBlockFragment) pagerAdapter.getItem(currentStep)).recoverPartialAnalysis(this.analysisHistoryRecord.getAnalysisStepsStateForBackup());

                /**Publish the results*/
                publishExperimentResultsMetaData();
            }

        }
        else
        {
            SmartLog.d(TAG,"--------- Starting a new analysis...");

            /**Get the current logged in user's id and also the other relevant info*/
            Session session = new MainDbDataSource(getActivity().getApplicationContext()).getCurrentSessionFromDb();
            long userID = session.getmUserId();

            AnalysisAdditionalInfo analysisAdditionalInfo = new AnalysisAdditionalInfo(analysisType, ConstantsAndUtils.getDateTime(), userID, 44.21212, 10.321321, analysisName);
            ExperimentDescriptor experimentDescriptor = createExperimentDescriptor(analysisAdditionalInfo);

            /**Add the creation and execution date*/
            executionTimestamps = new JsonObject();
            executionTimestamps.addProperty("creationDate", ConstantsAndUtils.getDateTime());
            executionTimestamps.addProperty("executionDate", ConstantsAndUtils.getDateTime());

            if (experimentDescriptor != null)
            {
                analysisFragmentList = experimentDescriptor.getAnalysisFragmentList();

                // The folder name is the current date-time with colons removed, so each new
                // analysis writes to its own folder.
                analysisFilesFolder = ConstantsAndUtils.getDateTime().replace(":", "");

                /**Set the main folder for the log files*/
                ConstantsAndUtils.directoryForLogFiles = analysisFilesFolder;
                logFilesFolder = analysisFilesFolder;

                /**Create the analysis state*/
                analysisStepsState = new JsonObject();
                JsonObject state = new JsonObject();
                state.addProperty("currentStep", 0);
                // The resulting state is {"state":{"currentStep":0}}, the shape read back on
                // recovery.
                analysisStepsState.add("state", state);

                /**Create the results list*/
                stepResults = new ArrayList<ExperimentAnalysisData>();

                /**Create the adapter*/
                pagerAdapter = new AnalysisSectionsPagerAdapter(getActivity().getSupportFragmentManager(), experimentDescriptor);

                /**Attach the adapter to the pager*/
                viewPager = (ViewPager) rootView.findViewById(R.id.pager);
                viewPager.setOffscreenPageLimit(1);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setEnabled(false);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageSelected(int position)
                    {
                        SmartLog.d(TAG, "ViewPager Page Selected: " + position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state)
                    {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {
                    }
                });

                /**Log the values of the dark that will be used for the analysis*/
                SmartLog.d(TAG, "Saving DARK read values: " + ConstantsAndUtils.darkValues + "\nStarting thermostatation...");

                /**Create the ExperimentAnalysisData object for the dark*/
                String darkValues = ConstantsAndUtils.darkValues;
                // The dark read before this fragment starts becomes the first step result, tagged
                // with the block id of page 0. With the reference expected next, samples start at
                // index 2, which the +2 offsets in this class assume.
                ExperimentAnalysisData resultValue = new ExperimentAnalysisData(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK, darkValues, null, ((ExperimentBlockFragment)pagerAdapter.getItem(0)).getBlockId(), "INITIALIZATION_BLOCK", "", "", -1, "", "", -1, java.lang.System.currentTimeMillis(), "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2, -1, -1, "", ConstantsAndUtils.currentBattery);
                resultValue.setCuvetteWasInHolderDuringReading(ConstantsAndUtils.CUVETTE_WAS_PRESENT_WHEN_DARK_READ);

                SmartLog.d(TAG,"Creating ExperimentAnalysisData for initialization block having id " + ((ExperimentBlockFragment)pagerAdapter.getItem(0)).getBlockId());

                // In debug mode the dark values also go to a raw file and an interpolated file
                // inside the analysis folder. The header records the acquisition preferences.
                if (ConstantsAndUtils.DEBUG_MODE)
                {
                    /**Get shared preferences values*/
                    float exposition = sharedPreferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0f);
                    int filter = sharedPreferences.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                    int average = sharedPreferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                    boolean gain = sharedPreferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

                    String led1 = "" + sharedPreferences.getInt("led1",0);
                    String led2 = "" + sharedPreferences.getInt("led2",0);
                    String led3 = "" + sharedPreferences.getInt("led3",0);
                    String led4 = "" + sharedPreferences.getInt("led4",0);
                    String led5 = "" + sharedPreferences.getInt("led5",0);
                    String led6 = "" + sharedPreferences.getInt("led6",0);
                    String led7 = "" + sharedPreferences.getInt("led7",0);
                    String led8 = "" + sharedPreferences.getInt("led8",0);
                    String led9 = "" + sharedPreferences.getInt("led9",0);
                    String led10 = "" + sharedPreferences.getInt("led10",0);
                    String led11 = "" + sharedPreferences.getInt("led11",0);
                    String led12 = "" + sharedPreferences.getInt("led12",0);

                    /**Generate the header for the file*/
                    String header =
                            "experiment name: " + analysisName + "\nexposition: " + exposition + "\nfilter: " + filter + "\naverage: " + average + "\ngain: " + gain +
                                    "\nled1: " + led1    +
                                    "\nled2: " + led2    +
                                    "\nled3: " + led3    +
                                    "\nled4: " + led4    +
                                    "\nled5: " + led5    +
                                    "\nled6: " + led6    +
                                    "\nled7: " + led7    +
                                    "\nled8: " + led8    +
                                    "\nled9: " + led9    +
                                    "\nled10: " + led10  +
                                    "\nled11: " + led11  +
                                    "\nled12: " + led12  + "\n";

                    /**Create the folder to log results of the experiments if necessary*/
                    File folderForFiles = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                    if (!folderForFiles.exists())
                    {
                        folderForFiles.mkdirs();
                    }
                    /**Create the specific folder within all experiments folder*/
                    folderForFiles = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
                    if (!folderForFiles.exists())
                    {
                        folderForFiles.mkdirs();
                    }

                    /**Prepare to create the files with raw data*/
                    String nameForRawFile = ConstantsAndUtils.darkFileNamePreWarmup;
                    String headerForRawFile = header + "Name: dark\n";

                    /**Create an arrayList of float with the values*/
                    String[] rawReadValuesStringArray = resultValue.getReadValues().split(",");
                    // readValues must be comma-separated numbers. A non-numeric entry throws
                    // NumberFormatException here, outside the IOException handler.
                    ArrayList<Float> singleReadValuesList= new ArrayList<Float>();
                    for (String value : rawReadValuesStringArray)
                    {
                        singleReadValuesList.add(Float.parseFloat(value));
                    }

                    /**Create the file stuff*/
                    File evaluatedFileForExperiment;
                    File fileForExperiment = new File(folderForFiles, nameForRawFile + ".txt");

                    // nameForRawFile is always darkFileNamePreWarmup here, so the first branch is
                    // the one taken.
                    if (nameForRawFile.equals(ConstantsAndUtils.darkFileNamePreWarmup))
                    {
                        evaluatedFileForExperiment = new File(folderForFiles, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                    }
                    else if (nameForRawFile.equals(ConstantsAndUtils.refFileName))
                    {
                        evaluatedFileForExperiment = new File(folderForFiles, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                    }
                    else
                    {
                        evaluatedFileForExperiment = new File(folderForFiles, "interpolated_" + nameForRawFile + ".txt");
                    }

                    try
                    {
                        // Existing files are deleted and recreated, so each run starts from empty
                        // files.
                        if (fileForExperiment.exists())
                        {
                            fileForExperiment.delete();
                        }
                        if (evaluatedFileForExperiment.exists())
                        {
                            evaluatedFileForExperiment.delete();
                        }

                        fileForExperiment = new File(folderForFiles, nameForRawFile + ".txt");
                        fileForExperiment.createNewFile();

                        if (nameForRawFile.equals(ConstantsAndUtils.darkFileNamePreWarmup))
                        {
                            evaluatedFileForExperiment = new File(folderForFiles, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                        }
                        else if (nameForRawFile.equals(ConstantsAndUtils.refFileName))
                        {
                            evaluatedFileForExperiment = new File(folderForFiles, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                        }
                        else
                        {
                            evaluatedFileForExperiment = new File(folderForFiles, "interpolated_" + nameForRawFile + ".txt");
                        }
                        evaluatedFileForExperiment.createNewFile();

                        /**Initialize the streams*/
                        FileOutputStream fileOutputStream = new FileOutputStream(fileForExperiment);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

                        FileOutputStream evaluatedFileOutputStream = new FileOutputStream(evaluatedFileForExperiment);
                        OutputStreamWriter evaluatedOutputStreamWriter = new OutputStreamWriter(evaluatedFileOutputStream);

                        /**Write the header*/
                        outputStreamWriter.append(headerForRawFile);
                        evaluatedOutputStreamWriter.append(headerForRawFile);

                        /**Write the values*/
                        for (int i = 0; i < singleReadValuesList.size(); i++)
                        {
                            outputStreamWriter.append(singleReadValuesList.get(i) + "\n");
                        }

                        /**Create and write the interpolated data*/
                        ArrayList interpolatedAbsorbances = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), singleReadValuesList)[1];
                        for (int i = 0; i < interpolatedAbsorbances.size(); i++)
                        {
                            evaluatedOutputStreamWriter.append(interpolatedAbsorbances.get(i) + "\n");
                        }

                        /**Close the files*/
                        outputStreamWriter.close();
                        fileOutputStream.close();
                        evaluatedOutputStreamWriter.close();
                        evaluatedFileOutputStream.close();

                        SmartLog.d(TAG,"--- Created " + fileForExperiment.getAbsolutePath() + " and " + evaluatedFileForExperiment.getAbsolutePath() + " files");

                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                /** Save the data related to the completed step to the database**/
                saveData();

                // This runs after saveData, so a record has been added before
                // onCurrentStepCompleted calls the update. Because isBlock is false, the dark is
                // stored as a result but the pager stays on the first page.
                onCurrentStepCompleted(resultValue, false);
            }
            else
            {
                String message = "Error creating the experiment list";
                SmartLog.e(TAG, message);
            }
        }

        return rootView;
    }

    /**
     * Called when current step completes (inner blocks for loops)
     * @param result
     */
    @Override
    public void onCurrentStepCompleted(AnalysisData result, boolean isBlock)
    {
        // Only ExperimentAnalysisData is stored and published; notes and null results are just
        // logged. The page still advances below when isBlock is true.
        if ((result != null) && (result instanceof ExperimentAnalysisData))
        {
            ExperimentAnalysisData analysisData = (ExperimentAnalysisData) result;

            /**If the same block produced more than one result, lets proper order them. Search the position in which the readValues are located*/
            boolean resultHasBeenFound = false;
            // The scan stops at the first entry with another block id after a match, so only the
            // first run of matching entries decides the position.
            int indexInStepResults = -1;
            /**Lets scan the stepResults list*/
            for (int i = 0; i < stepResults.size(); i++)
            {
                /**If found a result for the same analysis, remember its position*/
                if (((ExperimentAnalysisData) stepResults.get(i)).getBlockId().equals(analysisData.getBlockId()))
                {
                    resultHasBeenFound = true;
                    indexInStepResults = i;
                }
                else if (resultHasBeenFound == true)
                {
                    /**The results of the same block are over*/
                    break;
                }
            }

            // A new result goes right after the last contiguous result with the same block id, so
            // repeated readings of one block stay together in reading order. With block ids [A, B,
            // B, C], a new B lands at index 3. A block id not yet present is appended at the end.
            int positionToInsert = indexInStepResults == -1 ? stepResults.size() : indexInStepResults + 1;

            /**Add the info about the cuvette presence in the holder*/
            if (ConstantsAndUtils.IS_SMART_V3)
            {
                // When IS_SMART_V3 is set, the current CUVETTE_IS_PRESENT value replaces whatever
                // the block recorded.
                analysisData.setCuvetteWasInHolderDuringReading(ConstantsAndUtils.CUVETTE_IS_PRESENT);
            }

            stepResults.add(positionToInsert, analysisData);

            /**Update the history record*/
            updateHistoryRecord();

            /**Publish the modified values*/
            publishExperimentResultsMetaData();

            SmartLog.d(TAG,"Step completed - step results list size is " + stepResults.size());
        }
        else if((result != null) && (result instanceof ExperimentNoteData))
        {
            SmartLog.d(TAG,"Step completed for a new note)");
        }
        else
        {
            SmartLog.d(TAG,"Step completed, but no result has been received (a block like the timer has been executed)");
        }

        /**Get the current page*/
        int currentPage = viewPager.getCurrentItem();

        /**If the last block has been completed, show the resume fragment*/
        if (isBlock && ((currentPage + 1) == analysisFragmentList.size()))
        {
            SmartLog.d(TAG,"Analysis is over");

            // Reached only for a block completion on the last page of the block list. The resume
            // fragment is appended as an extra page and the saved currentStep points at it, so a
            // recovery reopens the summary.
            analysisTerminated = true;
            resumeFragment = new GeneralAnalysisResumeFragment();
            pagerAdapter.addBlockToList(resumeFragment);

            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);

            /**Save the current state of the analysis*/
            JsonObject state = new JsonObject();
            state.addProperty("currentStep", pagerAdapter.getCount() - 1);
            analysisStepsState.add("state", state);

            /**Update the analysis history record since you may need to restore the analysis*/
            updateHistoryRecord();

            /**When the activity will be started again, this directory won't be valid anymore*/
            ConstantsAndUtils.directoryForLogFiles = "";

        }
        else if(isBlock)
        {
            /**Move to the next page*/
            SmartLog.d(TAG,((analysisFragmentList.size() - currentPage) - 1) + " blocks more");

            // Reached when the adapter's block list ends at the current page. Confirming the
            // dialog marks the analysis terminated and broadcasts finishActivityIntent locally.
            if (pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().size() == (currentPage + 1))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_missing_results_computer).setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        /**End the activity*/
                        analysisTerminated = true;

                        Intent errorIntent = new Intent("finishActivityIntent");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(errorIntent);

                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                SmartLog.d(TAG,"Starting next block...");

                ExperimentBlockFragment fragment = pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(currentPage + 1);
                // The next block receives the result of the block just completed before it is
                // shown.
                fragment.setData(result);

                // Pending transactions are executed after the page change, so both fragments exist
                // before their visibility is switched.
                viewPager.setCurrentItem(currentPage + 1);

                /**Save the current state of the analysis*/
                JsonObject state = new JsonObject();
                // currentStep is saved before the record update, so a recovery reopens the block
                // just started.
                state.addProperty("currentStep", currentPage + 1);
                analysisStepsState.add("state", state);

                /**Update the analysis history record since you may need to restore the analysis*/
                updateHistoryRecord();

                /**Retrieve the next fragment from the pager and execute it*/
                getActivity().getSupportFragmentManager().executePendingTransactions();

                /**Notify the blocks about their visibility change*/
                pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(currentPage).notifyVisibility(false);
                pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(currentPage + 1).notifyVisibility(true);
            }
        }
    }

    /**
     * This method updates the results related to a re-read of a sample. Receives the position (relative to original sample data, hence indexed with 0) of the sample and the new value read
     * @param samplePosition
     * @param updatedData
     */
    public void reReadSampleUpdate(int samplePosition, ExperimentAnalysisData updatedData)
    {
        SmartLog.d(TAG,"Updating sample at position " + (samplePosition + 2) + "...\nBefore:");
        // Sample positions count only the samples, but stepResults starts with the dark and the
        // reference, so sample 0 is element 2 and sample 3 is element 5. A position past the last
        // sample throws IndexOutOfBoundsException.
        ExperimentAnalysisData tempData = (ExperimentAnalysisData)stepResults.get(samplePosition + 2);
        SmartLog.d(TAG,tempData.getSampleName() + " ; " + tempData.getReadValues() + "\n..........................................\n");
        stepResults.set(samplePosition + 2, updatedData);
        SmartLog.d(TAG,"Updating sample at position " + (samplePosition + 2) + "...\nAfter:");
        tempData = (ExperimentAnalysisData)stepResults.get(samplePosition + 2);
        SmartLog.d(TAG,tempData.getSampleName() + " ; " + tempData.getReadValues() + "\n..........................................\n");

        /**Publish the modified values*/
        publishExperimentResultsMetaData();
    }

    /**
     * The method which removes from the step result list a given sample data
     * @param positionInList
     */
    public void removeElementFromStepResults(int positionInList)
    {
        SmartLog.d(TAG,"Removing element " + (positionInList + 2) + " from stepResults");
        SmartLog.d(TAG,"Before, stepResults includes:\n");
        ExperimentAnalysisData analysisData;
        for (int i = 0; i < stepResults.size(); i++)
        {
            analysisData = (ExperimentAnalysisData)stepResults.get(i);

            SmartLog.d(TAG,"--- " + analysisData.getX() + " : " + analysisData.getSampleName());
        }

        // positionInList counts samples only, so 0 removes element 2.
        stepResults.remove(positionInList + 2);

        SmartLog.d(TAG,"\nAfter, stepResults includes:\n");
        for (int i = 0; i < stepResults.size(); i++)
        {
            analysisData = (ExperimentAnalysisData)stepResults.get(i);

            SmartLog.d(TAG,"--- " + analysisData.getX() + " : " + analysisData.getSampleName());
        }

        /**Publish the modified values*/
        publishExperimentResultsMetaData();
    }

    /**
     * Starts a new analysis that reuses the stored dark and reference. It keeps only elements 0
     * and 1 of stepResults, moves to block 1 and adds a new history record. stepResults must hold
     * at least two entries, otherwise subList throws.
     */
    public void restartGeneralAnalysisByUsingPreviousDarkAndRef()
    {
        /**Set the flag to true so the other fragments can know this aspect*/
        usePreviousDarkAndRef = true;

        /**Remove all data from step results except dark and ref*/
        stepResults.subList(2, stepResults.size()).clear();

        analysisName = getString(R.string.general_experiment_running);

        /**
         * Consider that logFilesFolder has been populated when the activity has been recreated after a resume
         * or if the experiment was started from scratch
         */
        if (ConstantsAndUtils.DEBUG_MODE)
        {
            /**Copy the files from the old directory to the new one*/
            File oldDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + logFilesFolder + "/");

            File oldLambdasFile = new File(oldDirectory, ConstantsAndUtils.lambdasFileName + ".txt");
            File oldInterpolatedLambdasFile = new File(oldDirectory, ConstantsAndUtils.interpolatedLambdasFileName + ".txt");
            File oldDarkFile = new File(oldDirectory, ConstantsAndUtils.darkFileNamePreWarmup + ".txt");
            File oldInterpolatedDarkFile = new File(oldDirectory, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
            File oldRefFile = new File(oldDirectory, ConstantsAndUtils.refFileName + ".txt");
            File oldInterpolatedRefFile = new File(oldDirectory, ConstantsAndUtils.interpolatedRefFileName + ".txt");

            // In debug mode the new run gets its own folder, named from the current date-time with
            // colons removed. The lambda, dark and reference files are copied into it from the
            // previous folder.
            analysisFilesFolder = ConstantsAndUtils.getDateTime().replace(":", "");

            /**The main folder to be used must be set before creating the other folders*/
            ConstantsAndUtils.directoryForLogFiles = analysisFilesFolder;

            // directoryForLogFiles was set just above, so this path already points at the new
            // folder.
            File newDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
            if (!newDirectory.exists())
            {
                newDirectory.mkdirs();
            }
            File newLambdasFile = new File(newDirectory, ConstantsAndUtils.lambdasFileName + ".txt");
            File newInterpolatedLambdasFile = new File(newDirectory, ConstantsAndUtils.interpolatedLambdasFileName + ".txt");
            File newDarkFile = new File(newDirectory, ConstantsAndUtils.darkFileNamePreWarmup + ".txt");
            File newInterpolatedDarkFile = new File(newDirectory, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
            File newRefFile = new File(newDirectory, ConstantsAndUtils.refFileName + ".txt");
            File newInterpolatedRefFile = new File(newDirectory, ConstantsAndUtils.interpolatedRefFileName + ".txt");

            try
            {
                /**Create files if they do not exist*/
                if (!newLambdasFile.exists())
                {
                    // Empty target files are created first, so each one exists even when its
                    // source cannot be copied.
                    newLambdasFile.createNewFile();
                }
                if (!newInterpolatedLambdasFile.exists())
                {
                    newInterpolatedLambdasFile.createNewFile();
                }
                if (!newDarkFile.exists())
                {
                    newDarkFile.createNewFile();
                }
                if (!newInterpolatedDarkFile.exists())
                {
                    newInterpolatedDarkFile.createNewFile();
                }
                if (!newRefFile.exists())
                {
                    newRefFile.createNewFile();
                }
                if (!newInterpolatedRefFile.exists())
                {
                    newInterpolatedRefFile.createNewFile();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                // A missing old file throws FileNotFoundException, which is only printed; the
                // matching new file then stays empty.
                FileInputStream in = new FileInputStream(oldLambdasFile);
                FileOutputStream out = new FileOutputStream(newLambdasFile);

                // Copies in 512-byte chunks until read returns -1 at end of file.
                byte[] buf = new byte[512];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                FileInputStream in = new FileInputStream(oldInterpolatedLambdasFile);
                FileOutputStream out = new FileOutputStream(newInterpolatedLambdasFile);

                byte[] buf = new byte[512];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                FileInputStream in = new FileInputStream(oldDarkFile);
                FileOutputStream out = new FileOutputStream(newDarkFile);

                byte[] buf = new byte[512];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                FileInputStream in = new FileInputStream(oldInterpolatedDarkFile);
                FileOutputStream out = new FileOutputStream(newInterpolatedDarkFile);

                byte[] buf = new byte[512];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                FileInputStream in = new FileInputStream(oldRefFile);
                FileOutputStream out = new FileOutputStream(newRefFile);

                byte[] buf = new byte[512];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                FileInputStream in = new FileInputStream(oldInterpolatedRefFile);
                FileOutputStream out = new FileOutputStream(newInterpolatedRefFile);

                byte[] buf = new byte[512];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**Change the state of the analysis to the state of the second block (GeneralAnalysisReadSampleRootFragment)*/
        analysisStepsState = new JsonObject();
        JsonObject state = new JsonObject();
        // Step 1 is the read-sample block, so a resumed record reopens sample reading rather than
        // initialization.
        state.addProperty("currentStep", 1);
        analysisStepsState.add("state", state);

        /**Add the new history record to the database*/
        saveData();

        viewPager.getAdapter().notifyDataSetChanged();
        // The pager moves to page 1 and pending fragment transactions run before the block is
        // notified, so it is attached when it is told it is visible.
        viewPager.setCurrentItem(1);

        /**Retrieve the next fragment from the pager and execute it*/
        getActivity().getSupportFragmentManager().executePendingTransactions();

        // The cast is guarded because index 1 depends on the block order built in
        // createExperimentDescriptor. If that slot holds another block, only an error is logged.
        if (pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(1) instanceof GeneralAnalysisReadSampleRootFragment)
        {
            SmartLog.d(TAG,"Moving the ViewPager to position 1 (GeneralAnalysisReadSampleRootFragment)");

            /**Let's activate the GeneralAnalysisReadSampleRootFragment*/
            GeneralAnalysisReadSampleRootFragment generalAnalysisReadSampleRootFragment = (GeneralAnalysisReadSampleRootFragment)pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(1);
            generalAnalysisReadSampleRootFragment.resetForNewAnalysisUsingPreviousDarkAndRef();
            pagerAdapter.getTargetAnalysis().getAnalysisFragmentList().get(1).notifyVisibility(true);
        }
        else
        {
            SmartLog.e(TAG,"Fragment having index 1 is not a GeneralAnalysisReadSampleRootFragment");
        }
    }

    public void setAnalysisFilesFolder(String analysisFilesFolder)
    {
        this.analysisFilesFolder = analysisFilesFolder;
    }

    /**
     * Modifies the name of the current analysis
     * @param analysisName
     */
    public void setAnalysisName(String analysisName)
    {
        // Republishing keeps the activity's metadata in step with the new name.
        this.analysisName = analysisName;

        /**Needed to make sure that the new analysis name is saved internally*/
        publishExperimentResultsMetaData();
    }

    public void setAnalysisStepsStateForBackup(JsonObject analysisStepsState)
    {
        // Every state change is persisted, so an interrupted analysis can be recovered at this
        // step.
        this.analysisStepsState = analysisStepsState;

        /**Update the analysis history record since you may need to restore the analysis*/
        updateHistoryRecord();
    }

    /**A set of methods to work with the blanks*/

    public void setBlankIndex(int blankIndex)
    {
        /**Reset to sample the blank previously set*/
        if (this.blankIndex != -1)
        {
            // The previous blank, stored as a stepResults index, is turned back into a sample
            // before a new one is marked.
            if (stepResults.size() > this.blankIndex)
            {
                ExperimentAnalysisData data = (ExperimentAnalysisData) stepResults.get(this.blankIndex);
                data.setX(NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE);
            }
        }

        // A value of -1 clears the blank, so the standard reference is used. Any other value is a
        // sample position counted from 0.
        if (blankIndex == -1)
        {
            /**The standard reference baseline should be used*/
            this.blankIndex = -1;
            SmartLog.d(TAG,"The blank index is " + this.blankIndex + " (no blank has to be used)");
        }
        else
        {
            /**Move the index in the stepResults list*/
            this.blankIndex = blankIndex + 2;
            // The incoming index counts samples only, so blank 3 becomes element 5. If the list is
            // still shorter, the index is stored but no entry is marked.
            if (stepResults.size() > this.blankIndex)
            {
                ExperimentAnalysisData data = (ExperimentAnalysisData) stepResults.get(this.blankIndex);
                data.setX(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK);
            }
            SmartLog.d(TAG,"The blank index is element " + this.blankIndex + " in stepResults");
        }

        /**Publish the modified values*/
        publishExperimentResultsMetaData();
    }

    /**
     * This method is used to update sample tags in stepResults
     * @param indexInStepResults
     * @param sampleTags
     */
    public void updateTagsInStepResults(int indexInStepResults, ArrayList<SampleTag> sampleTags)
    {
        // The same +2 offset applies: tags for sample 0 go to element 2. All existing tags are
        // replaced by the given list, and an empty list leaves none.
        ExperimentAnalysisData analysisData = (ExperimentAnalysisData) stepResults.get(indexInStepResults + 2);
        analysisData.clearTags();
        for (SampleTag sampleTag : sampleTags)
        {
            analysisData.addTag(sampleTag);
        }

        stepResults.set(indexInStepResults + 2, analysisData);

        /**Publish the modified values*/
        publishExperimentResultsMetaData();
    }

    /**
     * Tells whether or not to use a previous stored dark and ref
     */
    public boolean usePreviousDarkAndRef()
    {
        return usePreviousDarkAndRef;
    }
}
