/*
 * Runs a timed photometer reading. The user enters a wavelength, a sampling interval and a total
 * duration, and the code then sends one "spectrum" command to the board every interval and turns
 * each delivered spectrum into an absorbance value at that wavelength. A Handler-posted Runnable
 * drives the sends. A LocalBroadcastManager receiver registered for "MESSAGE_DELIVERED" counts the
 * replies, updates the progress overlay and asks the root fragment to save state, so the two share
 * acquiredSpectra, monitoringOver and stoppedMonitoring. getOutputAnalysisData converts the latest
 * reply into dark- and reference-corrected absorbance, subtracts a blank when one exists, filters
 * and interpolates it, and broadcasts the value at lambdaIndex as "RECEIVED_NEW_READ_VALUE". An
 * interrupted run can be resumed: restartPartialAnalysis restores counters and settings, and
 * onCreateView then offers to continue when the root fragment reports it is recovering.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Its work is split between a UI-side timer, a broadcast receiver and a result builder.
 * onCreateView, the receiver and getOutputAnalysisData all call temporalReadingRootFragment
 * directly, so it must be non-null by the time the view is created.
 */
public class TemporalReadingFragment extends ExperimentBlockFragment {

    private final String TAG = "TemporalReadingFragment";
	/**
	 * These block configuration strings are held only to be returned by their getters; apart from
	 * one debug log line, the fragment's own logic never reads them.
	 */
	private String params;
	private String id;
	private String graphicalParams;
	private String bgImageParams;
	private Button okButtonTemporalReading;
	private Button endButtonTemporalReading;
	private Button endButtonTemporalReadingInProgress;
	private EditText totalDurationEditText;
	private EditText timeIntervalEditText;
	private EditText lambdaEditText;
	/**
	 * Seconds between two spectrum requests. getSpectrum multiplies it by 1000 for
	 * Handler.postDelayed, so a value of 10 waits 10000 ms between sends.
	 */
	private long timeInterval;
	/**
	 * Total run length in seconds as typed by the user; in the recovery path it is instead rebuilt
	 * as totalNumberOfSamples * timeInterval.
	 */
	private long totalDuration;
	private View rootView;
	/**
	 * Number of spectra the run should collect: floor(totalDuration / timeInterval) + 1, so the
	 * reading at time zero is counted too.
	 */
	private long totalNumberOfSamples;
    /**
     * Parent that handles chart scaling, state saving and the recovery flag; it comes from the
     * second constructor or, failing that, from getParentFragment in onCreateView.
     */
    private TemporalReadingRootFragment temporalReadingRootFragment;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment; the sampling Runnable reposts itself here.
	 */
	final Handler handler = new Handler();
	/**
	 * Replies received in the current run. It is reset to 0 when OK starts a run and compared with
	 * totalNumberOfSamples both to stop rescheduling and to draw progress.
	 */
	private int acquiredSpectra = 0;
    /**
     * Replies received over the fragment's life; starting a new run does not reset it.
     * getOutputAnalysisData uses it as the sample name, so names keep increasing across runs (1,
     * 2, 3, ...).
     */
    private int totalAcquiredSpectra = 0;
	/**
	 * Set when no further request will be scheduled, either by the Runnable after its last send or
	 * by the in-progress end button. The receiver checks it to tear down the run UI when the next
	 * spectrum arrives.
	 */
	private boolean monitoringOver = false;
	/**
	 * Set by the in-progress end button and by onStop. The Runnable reads it only after sending,
	 * so a Runnable already posted still fires once, sends its request and then stops reposting.
	 */
	private boolean stoppedMonitoring = false;
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	private TextView progressTitle;
	private LinearLayout progressBarOverlay;
	private Locale locale;
	private String dirName = "";
	private File temporalReadingFile;
	private AlertDialog alertRecoverAnalysis = null;
	private boolean alreadyCheckedExistence = false;
	private String temporalReadingFileName = "";
	private ExecutorActivity executorActivity = null;
	private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
	private Fragment fragment = null;
	private File dir;
	private GestureDetector gestureDetector;

	/**
	 * Comma-separated values from the latest delivered spectrum. An empty string makes
	 * getOutputAnalysisData skip all processing and return null, which the plain end button relies
	 * on by clearing it.
	 */
	private String readValues = "";
	/**
	 * Passed to every ExperimentAnalysisData built here; nothing in this class reassigns it, so it
	 * stays the sample type throughout.
	 */
	private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;
    /**
     * Dark, reference and blank-derived series are loaded from the activity's step results on the
     * first getOutputAnalysisData call and reused for every later sample; all three being null is
     * the cue to load them.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    private ArrayList<Float> blankAbsorbancies = null;
    /**
     * Mean of darkIntensities, -1 until first computed. It is subtracted in place of the per-index
     * dark values when the per-analysis dark preference is off.
     */
    float darkAverageValue = -1F;
	/**
	 * Guards the LocalBroadcastManager register and unregister calls, so the receiver is added at
	 * most once and removed at most once, whether by the receiver itself or by onStop.
	 */
	private boolean receiverIsRegistered = false;

	/**
	 * Analysis wavelength parsed from the lambda field or restored by restartPartialAnalysis; it
	 * is -1 until one of those happens.
	 */
	private float lambda = -1;
	/**
	 * Index into the interpolated series nearest to lambda, from
	 * ConstantsAndUtils.getIndexOfNearestInterpolatedLambda. The single value per sample that is
	 * broadcast and appended to the reading file is read at this index.
	 */
	private int lambdaIndex = 0;
    /**
     * Requestor tag passed to NetworkCommunicationUtils.sendCommand. It is compared, ignoring
     * case, with the requestor extras of incoming broadcasts, so replies tagged for other
     * requestors are ignored.
     */
    private String classId = "TemporalReadingFragment";

	/**
	 * Moves the network send off the UI thread: getSpectrum starts one of these per sample, and
	 * doInBackground only forwards to sendShootMessage with the stored context.
	 */
	private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;
    	public SendShootMessageTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(Void result) {}

		@Override
		protected Void doInBackground(Void... params) {
			sendShootMessage(context);

    		return null;
		}

	}
	
	/**
	 * Starts the sampling loop. It posts a Runnable that, on each run, updates the dialog message,
	 * fires one spectrum request and reposts itself timeInterval seconds later until enough
	 * requests have gone out. Both callers create progressDialog before calling this, which the
	 * first try block needs.
	 */
	private void getSpectrum(){	  
		Runnable r = new Runnable() { 
		    @Override
		    public void run() { 
		     try {
                // Passes acquiredSpectra + 1 and the total to the format string, so after two
                // replies out of seven it reports spectrum 3 of 7.
                int toPrint = acquiredSpectra + 1;
                progressDialog.setMessage(executorActivity.getString(R.string.waiting_for_monitoring_spectra,toPrint, totalNumberOfSamples));
		     }
		     catch(Exception e){
		    	 SmartLog.e("TemporalReadingFragment", "Error in changing message");
		    	 e.printStackTrace();	 
		     }
		     
		     try {
		      // Each send gets a fresh AsyncTask, because an AsyncTask instance can execute only
		      // once.
		      new SendShootMessageTask(executorActivity).execute();
                SmartLog.d("TemporalReadingFragment", "Checking if acquiredSpectra = " + acquiredSpectra + " < totalNumberOfSamples - 1 = " + (totalNumberOfSamples - 1));
		      // The test uses replies received so far, not requests sent. With 7 samples it keeps
		      // reposting while fewer than 6 replies are back, so if the board answers within each
		      // interval the 7th run sends the last request and takes the else branch.
		      if (acquiredSpectra < totalNumberOfSamples - 1 && !stoppedMonitoring) {
		    	  handler.postDelayed(this, timeInterval*1000);
		      }
		      else {
                  // No more requests will follow, so the reply to the request just sent is the one
                  // that makes the receiver close the run.
                  monitoringOver = true;
              }
		     }
		     catch(Exception e){
		    	 // If starting the task or the check throws, the loop still reposts itself, so one
		    	 // failed send does not end the run.
		    	 handler.postDelayed(this, timeInterval*1000);
		     }         
		    }
		};

		// With zero delay the first request goes out on the next pass of the handler's queue, not
		// after one interval.
		handler.postDelayed(r, 0);
	}
	
	/**
	 * Sends the bare "spectrum" command with no parameters, tagged with classId so the delivery
	 * broadcast can be matched back to this fragment.
	 */
	private void sendShootMessage(Context applicationContext) {
        NetworkCommunicationUtils.sendCommand(applicationContext, "spectrum", null, null, classId);
	}

	/**
	 * Used when the block is created from experiment parameters. It leaves
	 * temporalReadingRootFragment null, so onCreateView must then find a
	 * TemporalReadingRootFragment as the parent.
	 */
	@SuppressLint("ValidFragment")
	public TemporalReadingFragment(
			OnExperimentStepCompletedListener onExperimentStepCompletedListener,
			String params, String graphicalParams, String bgImageParams,
			String blockId, AnalysisAdditionalInfo analysisAdditionalInfo) {
		super(onExperimentStepCompletedListener);
		this.params = params;
		this.graphicalParams = graphicalParams;
		this.bgImageParams = bgImageParams;
		this.id = blockId;
		this.analysisAdditionalInfo = analysisAdditionalInfo;
	}

    /**
     * This is the only constructor that sets the root fragment, which is needed for the state
     * saving, chart and recovery calls. After recreation onCreateView takes it from the parent
     * fragment.
     */
    @SuppressLint("ValidFragment")
    public TemporalReadingFragment(
            OnExperimentStepCompletedListener onExperimentStepCompletedListener, TemporalReadingRootFragment temporalReadingRootFragment) {
        super(onExperimentStepCompletedListener);
        this.temporalReadingRootFragment = temporalReadingRootFragment;
    }

	// Empty constructor required for fragment subclasses
	public TemporalReadingFragment() {

	}

	/**
	 * Caches the host as ExecutorActivity for dialogs and activity calls; the cast throws
	 * ClassCastException if the fragment is attached to any other activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		executorActivity = (ExecutorActivity) getActivity();
	}

	/**
	 * This block returns null here and from initData, and setData ignores its argument; its data
	 * flows through getOutputAnalysisData instead.
	 */
	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public ExperimentBlockFragment initData(AnalysisData data) {
		return null;
	}

	@Override
	public void setData(AnalysisData data) {}

	@Override
	public String getParams() {
		return params;
	}

	@Override
	public void setParams(String params) {
		this.params = params;
	}

	@Override
	public String getGraphicalParams() {
		return graphicalParams;
	}

	@Override
	public void setGraphicalParams(String graphicalParams) {
		this.graphicalParams = graphicalParams;
	}

	@Override
	public String getBgImageParams() {
		return bgImageParams;
	}

	@Override
	public void setBgImageParams(String bgImageParams) {
		this.bgImageParams = bgImageParams;
	}

	@Override
	public String getBlockId() {
		return id;
	}

	@Override
	public void setBlockId(String blockId) {
		this.id = blockId;
	}

	/**
	 * Inflates the form, wires the three buttons, checks storage permission and prepares the debug
	 * reading file. When the root fragment is recovering, it also rebuilds the running-state UI
	 * and asks whether to resume.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.analysis_block_temporal_read_sample_fragment,
                container, false);

		SmartLog.d(TAG, "I am " + TAG + " and params = " + params);
        // Kept so the permission dialog's listener can call requestPermissions on this fragment.
        fragment = this;

        // After recreation the no-argument constructor leaves the root unset, so it is taken from
        // the parent here. Every later root call in this method assumes one of the two sources
        // succeeded.
        if (temporalReadingRootFragment == null && getParentFragment() instanceof TemporalReadingRootFragment) {
            temporalReadingRootFragment = (TemporalReadingRootFragment) getParentFragment();
        }

        // Each touch listener below feeds its events to this detector and acts only when
        // onTouchEvent returns true; the down and up cases just tint and clear the button.
        gestureDetector =
                new GestureDetector(getActivity(), new SingleTapConfirm());

        ExperimentResultsMetaData experimentResultsMetaData = ((ExecutorActivity) getActivity()).getExperimentResultsMetaData();

        locale = getResources().getConfiguration().locale;

		okButtonTemporalReading = (Button) rootView
				.findViewById(R.id.okButtonTemporalReading);
		endButtonTemporalReading = (Button) rootView.findViewById(R.id.endButtonTemporalReading);
		timeIntervalEditText = (EditText) rootView
				.findViewById(R.id.timeIntervalEditText);
		totalDurationEditText = (EditText) rootView
				.findViewById(R.id.totalDurationET);
        lambdaEditText = (EditText) rootView
                .findViewById(R.id.lambdaEditText);
		progressBarOverlay = (LinearLayout) rootView.findViewById(R.id.progressBarOverlay);
        progressTitle = (TextView) rootView.findViewById(R.id.progressTitle);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
			endButtonTemporalReadingInProgress = (Button) rootView.findViewById(R.id.endButtonTemporalReadingInProgress);

        // Prefills the wavelength field from the activity's ExperimentResultsMetaData, so the user
        // normally only confirms it.
        lambdaEditText.setText(experimentResultsMetaData.getLambda()+"");

		// Ends the block without measuring: on confirmation it empties readValues and calls
		// goToNextStep(true). The listener returns true, so it consumes every touch event on the
		// button.
		endButtonTemporalReading.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button pressedButton = (Button) v;
                        pressedButton.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button pressedButton = (Button) v;
                        pressedButton.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // A true result from onTouchEvent marks a completed tap; only then is the
                // confirmation dialog built.
                if (gestureDetector.onTouchEvent(event)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.end_experiment_confirm)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing this makes any later getOutputAnalysisData call
                                    // skip all processing and return null.
                                    readValues = "";
                                    goToNextStep(true);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();}
                return true;
            }
        });

		// Stops a run already in progress. Unlike the plain end button, it does not leave the
		// block; it only flags the loop to stop.
		endButtonTemporalReadingInProgress.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button pressedButton = (Button) v;
                        pressedButton.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button pressedButton = (Button) v;
                        pressedButton.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.end_experiment_confirm)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The dialog stays up until the receiver next handles a
                                    // delivered spectrum; with monitoringOver now true, that call
                                    // dismisses it and re-enables the form.
                                    if (!progressDialog.isShowing())
                                        progressDialog.show();
                                    monitoringOver = true;
                                    stoppedMonitoring = true;
                                    progressBarOverlay.setVisibility(View.GONE);
                                }
                            })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();}
                return true;
            }
		});

		dirName = ConstantsAndUtils.getDateTime();
        
		// Starts a run: it validates the three fields, derives the sample count, registers the
		// receiver, saves state through the root fragment, locks the form behind the progress
		// overlay and calls getSpectrum.
		okButtonTemporalReading.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button pressedButton = (Button) v;
                        pressedButton.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button pressedButton = (Button) v;
                        pressedButton.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    monitoringOver = false;
                    stoppedMonitoring = false;
                    // A new run always counts from zero, while totalAcquiredSpectra is left as it
                    // is, so sample names continue from earlier runs.
                    acquiredSpectra = 0;
                    String timeIntervalField = timeIntervalEditText.getText().toString();
                    String totalDurationField = totalDurationEditText.getText().toString();
                    String lambdaField = lambdaEditText.getText().toString();

                    // Lambda is checked first. An empty field shows wrong_lambda through the final
                    // else branch; an unparsable one shows the same message and returns before the
                    // other fields are parsed.
                    if (!"".equals(lambdaField)) {
                        try {
                            lambda = Float.parseFloat(lambdaField);
                        } catch (NumberFormatException e) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.wrong_lambda)
                                    .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            builder.create().show();
                            return true;
                        }
                        // The lambda is pushed to the activity before the interval and duration
                        // are validated, so a rejected interval still leaves the new lambda set
                        // there.
                        lambdaIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
                        ((ExecutorActivity) getActivity()).setAnalysisLambda(lambda);
                        SmartLog.d("TemporalReadingFragment", "IN TEMPORALREADINGFRAGMENT lambda = " + lambda + " ; lambdaIndex = " + lambdaIndex);

                        // Appends a header line holding the interpolation grid's wavelength at
                        // lambdaIndex, which can differ slightly from the typed lambda. Each
                        // accepted lambda adds another such line, and an IOException is only
                        // printed.
                        try {
                            FileWriter fileWriter = new FileWriter(dir + "/" + temporalReadingFileName + ".txt", true);
                            fileWriter.write("Lambda = " + ConstantsAndUtils.getInterpolationLambdas().get(lambdaIndex) + "\n");
                            fileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // A blank interval becomes 0, and a non-numeric one becomes 0 after an
                        // error dialog; either way it then has to pass the range check below.
                        // totalDuration follows the same rule.
                        if (!"".equals(timeIntervalField)) {
                            try {
                                timeInterval = Long.parseLong(timeIntervalField);
                            } catch (NumberFormatException e) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.dialog_error_number_temporal_analysis)
                                        .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.create().show();
                                timeInterval = 0;
                            }
                        } else {
                            timeInterval = 0;
                        }

                        if (!"".equals(totalDurationField)) {
                            try {
                                totalDuration = Long.parseLong(totalDurationField);
                            } catch (NumberFormatException e) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.dialog_error_number_temporal_analysis)
                                        .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.create().show();
                                totalDuration = 0;
                            }
                        } else {
                            totalDuration = 0;
                        }


                        // Accepts the values only when the interval and the duration are both at
                        // least sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds and
                        // the interval is no longer than the duration. Anything else shows
                        // dialog_error_number with that minimum.
                        if (totalDuration >= ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds
                                && timeInterval >= ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds
                                && timeInterval <= totalDuration) {
                            // Long division happens before Math.floor. For example, a duration of
                            // 65 s and an interval of 10 s give 65 / 10 = 6, plus 1 for the
                            // reading at t = 0, so 7 samples.
                            totalNumberOfSamples = (int) Math.floor(totalDuration / timeInterval) + 1;
                            // The chart's x range is interval times samples: 10 * 7 = 70 s in that
                            // example, one interval past the last sample at 60 s. The activity
                            // then receives the interval and the typed duration.
                            temporalReadingRootFragment.setChartXAxisMaxValue(timeInterval * totalNumberOfSamples);

                            ((ExecutorActivity) getActivity()).setKineticsAnalysisTimeInterval(timeInterval);
                            ((ExecutorActivity) getActivity()).setKineticsAnalysisTotalDuration(totalDuration);

                            SmartLog.d(TAG, "Reading one sample each " + timeInterval + " s for " + totalDuration + " s = " + totalNumberOfSamples);
                            if (acquiredSpectra < totalNumberOfSamples) {
                                // Registering only when the flag is clear keeps a repeated OK
                                // press from adding the same receiver twice.
                                if (!receiverIsRegistered) {
                                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                                    receiverIsRegistered = true;
                                }

                                // saveState is called here and again right before getSpectrum,
                                // both times after the new interval, sample count and reset
                                // counter are in place.
                                temporalReadingRootFragment.saveState();

                                SmartLog.d(TAG, "Starting monitoring. Getting a spectrum each " + timeInterval + " [s] for a total time of " + totalNumberOfSamples + " [s]");
                                progressTitle.setText(getString(R.string.analysis_in_progress) + " (" + (acquiredSpectra + 1) + " / " + totalNumberOfSamples + ")");

                                // The dialog is created but not shown here. getSpectrum only
                                // updates its message, and it appears only when the in-progress
                                // end button is confirmed.
                                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                                progressDialog.setMessage(getActivity().getString(R.string.please_wait));
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                // The overlay replaces the form while the run lasts; the fields
                                // and buttons stay disabled until the receiver sees
                                // monitoringOver.
                                try {
                                    progressBar.setProgress(0);
                                    progressBarOverlay.setVisibility(View.VISIBLE);
                                    okButtonTemporalReading.setEnabled(false);
                                    endButtonTemporalReading.setEnabled(false);
                                    timeIntervalEditText.setEnabled(false);
                                    totalDurationEditText.setEnabled(false);
                                    lambdaEditText.setEnabled(false);
                                } catch (Exception e) {
                                    SmartLog.e(TAG, "An error occurred in displaying the progress dialog");
                                }

                                temporalReadingRootFragment.saveState();
                                getSpectrum();
                            } else {
                                Toast.makeText(getActivity(), R.string.sampleAnalysisAlreadyFinished, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.dialog_error_number, ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds))
                                    .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            builder.create().show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.wrong_lambda)
                                .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.create().show();
                    }
                }
                return true;
            }
		});

		// Storage permission is requested only when ConstantsAndUtils.checkIsROrNewer() is false
		// and read or write access is missing. The request carries
		// ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID and is started from the dialog's OK
		// button.
		if (!ConstantsAndUtils.checkIsROrNewer()) {
			// Check if we have read/write permission
			if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.storage_permission)
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									fragment.requestPermissions(new String[]{
											Manifest.permission.READ_EXTERNAL_STORAGE,
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
											ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
								}
							});
					builder.create().show();
				}
		}

		// In DEBUG_MODE the per-run reading file lives in the log-files directory. A fresh run
		// creates a new numbered file, while a recovering run reopens the name held in
		// temporalReadingFileName, which restartPartialAnalysis sets.
		if (ConstantsAndUtils.DEBUG_MODE) {
            dir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
            if (!temporalReadingRootFragment.isRecoveringAnalysis()) {
                try {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // Pick the first "<name>_<n>.txt" file name that does not exist yet
                    int count = 1;
                    temporalReadingFileName = ConstantsAndUtils.temporalReadingResultsFileName + "_" + count;
                    temporalReadingFile = new File(dir, temporalReadingFileName + ".txt");
                    // For example, if _1 and _2 already exist, the first check sees _1 and count
                    // moves to 2; the loop then finds _2 taken and settles on _3.
                    if (temporalReadingFile.exists()) {
                        alreadyCheckedExistence = true;
                        count++;
                        boolean foundNewName = false;
                        while (!foundNewName) {
                            temporalReadingFileName = ConstantsAndUtils.temporalReadingResultsFileName + "_" + count;
                            temporalReadingFile = new File(dir, temporalReadingFileName + ".txt");
                            if (!temporalReadingFile.exists()) {
                                foundNewName = true;
                            } else {
                                count++;
                            }
                        }
                    }

                    // createNewFile leaves an existing file untouched, and an IOException is only
                    // printed. Later writes use FileWriter in append mode, which creates the file
                    // if it is still missing.
                    temporalReadingFile = new File(dir, temporalReadingFileName + ".txt");
                    temporalReadingFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                temporalReadingFile = new File(dir, temporalReadingFileName + ".txt");
            }
        }

		// Recovery path: the fields were restored before the view was built, so the run UI is
		// rebuilt from them and the user is asked before sampling resumes.
		if (temporalReadingRootFragment.isRecoveringAnalysis()) {
			// Only the sample count and the interval are restored, so the duration is recomputed
			// from them. For example, 7 samples every 10 s give 70 s, not the 65 s typed in the
			// earlier example.
			totalDuration = (int) Math.floor(totalNumberOfSamples * timeInterval);

			SmartLog.d(TAG, "Reading one sample each " + timeInterval + " s for " + totalDuration + " s = " + totalNumberOfSamples);
            if (acquiredSpectra < totalNumberOfSamples) {
				if (!receiverIsRegistered) {
					LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
					receiverIsRegistered = true;
				}

				temporalReadingRootFragment.saveState();

				SmartLog.d(TAG, "Starting monitoring. Getting a spectrum each " + timeInterval + " [s] for a total time of " + totalNumberOfSamples + " [s]");
				// Appends to the title the layout already shows, unlike the OK path, which sets
				// analysis_in_progress explicitly.
				progressTitle.setText(progressTitle.getText() + " (" + (acquiredSpectra + 1) + " / " + totalNumberOfSamples + ")");

				progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
				progressDialog.setMessage(getActivity().getString(R.string.please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				try {
					// Progress resumes from the restored count; for example, 3 of 7 gives
					// floor(42.86) = 42 percent.
					progressBar.setProgress((int) Math.floor(acquiredSpectra * 100.0 / totalNumberOfSamples));
					progressBarOverlay.setVisibility(View.VISIBLE);
					okButtonTemporalReading.setEnabled(false);
					endButtonTemporalReading.setEnabled(false);
					timeIntervalEditText.setEnabled(false);
					totalDurationEditText.setEnabled(false);
					lambdaEditText.setEnabled(false);
				} catch (Exception e) {
					SmartLog.e(TAG, "An error occurred in displaying the progress dialog");
				}

				// Start calls getSpectrum with the restored counters. Cancel asks whether to end
				// the experiment: yes finishes the activity, and no shows this same recovery
				// dialog again.
				AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
				builder.setMessage(getString(R.string.confirm_restart_temporal_analysis, getString(R.string.dialog_start)))
						.setPositiveButton(R.string.dialog_start, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSpectrum();
							}
						})
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
								builder.setMessage(R.string.end_experiment_confirm)
										.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												getActivity().finish();
											}
										})
										.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												alertRecoverAnalysis.show();
											}
										});
								builder.create().show();
							}
						});

				// Kept in a field so the nested No handler can show it again.
				alertRecoverAnalysis = builder.create();
				alertRecoverAnalysis.show();
			} else {
				Toast.makeText(getActivity(), R.string.sampleAnalysisAlreadyFinished, Toast.LENGTH_SHORT).show();
			}
		}

		return rootView;
	}
	

	/**
	 * Handles every "MESSAGE_DELIVERED" broadcast while registered and ignores those not tagged
	 * with classId. It covers three message kinds: a delivered spectrum, a board error and a
	 * communication error, and resends the spectrum command when the failure concerns it.
	 */
	private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String messageSent = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
			SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + messageSent);

            // Both the message type and the requestor tag must match before the reply is counted.
            if (messageSent.equalsIgnoreCase("spectrum")
                    && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                Intent i = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				// Overwritten on every reply, so only the latest spectrum is kept for
				// getOutputAnalysisData.
				readValues = intent.getStringExtra("READ_VALUES");
				
				// Both counters move together, and the title then shows the next sample's number:
				// after the 3rd reply of 7 it reads (4 / 7).
				acquiredSpectra++;
                totalAcquiredSpectra++;
                progressTitle.setText(getString(R.string.analysis_in_progress)
                        + " (" + (acquiredSpectra + 1) + " / " + totalNumberOfSamples + ")");
				SmartLog.d(TAG, "Acquired spectrum n. " + acquiredSpectra + ". Received values: " + readValues);
				
				// Percent done from replies; for example, 3 of 7 gives 42.
				progressBar.setProgress((int) Math.floor(acquiredSpectra * 100.0 / totalNumberOfSamples));

                // State is saved after every reply, so a later recovery starts from the updated
                // acquiredSpectra.
                temporalReadingRootFragment.saveState();

				// Reached on the reply after the Runnable's last send or after the in-progress end
				// button. The dialog is dismissed, the form re-enabled and the receiver
				// unregistered, so later deliveries are no longer seen.
				if (monitoringOver) {
					try {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
					}
					
					progressBarOverlay.setVisibility(View.GONE);
					progressBar.setProgress(0);
					okButtonTemporalReading.setEnabled(true);
                    endButtonTemporalReading.setEnabled(true);
					timeIntervalEditText.setEnabled(true);
					totalDurationEditText.setEnabled(true);
                    lambdaEditText.setEnabled(true);

					if (receiverIsRegistered) {
						LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
						receiverIsRegistered = false;
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
					builder.setMessage(R.string.dialog_end_monitoring)
						.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
					builder.create().show();					
				}
				
				// Runs once for each counted reply, after the run UI has been torn down if this
				// was the last one.
				goToNextStep(false);
			} else if (messageSent.equalsIgnoreCase("MESSAGE_TYPE_ERROR")
					&& intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                // A MESSAGE_TYPE_ERROR for the spectrum command is retried at once. The resend
                // leaves the counters alone, so the Runnable's schedule continues independently.
                if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND").equalsIgnoreCase("spectrum")) {
                    SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                    builder.setMessage(R.string.board_error)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.create().show();
                }
			} else if (messageSent.equalsIgnoreCase("COMMUNICATION_ERROR")
					&& intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                // Holds the command that failed, and it decides which command is resent.
                String commandRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                if (commandRequestor.equalsIgnoreCase("led_management_on")) {
                    SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    HashMap<String, String> parameters;
                    // Retries the LED command once per index, sending parameter_id values from 0
                    // to LEDS_NUMBER - 1.
                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        parameters = new HashMap<>();
                        parameters.put("parameter_id", i + "");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
                    }
                }
				else if (commandRequestor.equalsIgnoreCase("spectrum")) {
                    SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                }
                else if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                    ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                    builder.setMessage(R.string.communication_error)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                }
                            });
                    builder.create().show();
                }
			}
		}
	};
	
	/**
	 * Leaving the screen unregisters the receiver and sets stoppedMonitoring. The Runnable already
	 * posted then sends at most one more request and stops, and replies arriving after this are
	 * not counted.
	 */
	@Override
	public void onStop() {
		if (receiverIsRegistered) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
			receiverIsRegistered = false;
		}
		stoppedMonitoring = true;
		super.onStop();
	}

	/**
	 * Restores a saved run before the view is created, since onCreateView's recovery branch reads
	 * these fields. lambdaIndex is not passed in; it is recomputed from lambda.
	 */
	public void restartPartialAnalysis(long timeInterval, long totalNumberOfSamples, float lambda, int acquiredSpectra, int totalAcquiredSpectra, String temporalReadingFileName, Context context) {
        this.timeInterval = timeInterval;
        this.totalNumberOfSamples = totalNumberOfSamples;
        this.lambda = lambda;
        this.acquiredSpectra = acquiredSpectra;
        this.totalAcquiredSpectra = totalAcquiredSpectra;
        this.temporalReadingFileName = temporalReadingFileName;
        this.lambdaIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
    }

	public long getTimeInterval() {
        return timeInterval;
    }

    /**
     * After a recovery this returns the value recomputed in onCreateView, not the one typed in the
     * field.
     */
    public long getTotalDuration() {
        return totalDuration;
    }

	public float getLambda() {
		return lambda;
	}

    public long getTotalNumberOfSamples() {
        return totalNumberOfSamples;
    }

    public int getAcquiredSpectra() {
        return acquiredSpectra;
    }

    public int getTotalAcquiredSpectra() {
        return totalAcquiredSpectra;
    }

	public String getTemporalReadingFileName() {
		return temporalReadingFileName;
	}

	/**
	 * Builds the result record for the latest spectrum. As side effects it writes debug files,
	 * appends to the reading file and broadcasts the absorbance at lambdaIndex. It returns null
	 * when readValues is empty or when any step throws, because the outer catch takes every
	 * Exception.
	 */
	@Override
	public AnalysisData getOutputAnalysisData() {
		SmartLog.d(TAG, "Analysis of current sample ended");

        try {
            if (!"".equals(readValues)) {
                // A reply of exactly two comma-separated parts is treated as one number with a
                // decimal comma, so "0,75" becomes "0.75"; longer replies stay a comma-separated
                // series.
                if (readValues.split(",").length == 2) {
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                }
                // Named from totalAcquiredSpectra, so the fifth spectrum of the fragment's life is
                // named "5" and its debug files end in _5.
                String sampleName = "" + totalAcquiredSpectra;

                // The block id comes from the root fragment, not this one. The record also
                // receives spectrumType, the possibly converted readValues, the name,
                // System.currentTimeMillis() and ConstantsAndUtils.currentTemperatureSensor1,
                // currentTemperatureSensor2 and currentBattery.
                ExperimentAnalysisData ead = new ExperimentAnalysisData(spectrumType, readValues, sampleName,
                        temporalReadingRootFragment.getBlockId(),
                        "READ_SAMPLE_BLOCK", "", "", -1, "", "", -1, System.currentTimeMillis(), "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2, -1, -1, "", ConstantsAndUtils.currentBattery);

                SmartLog.d(TAG, "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id " + getBlockId());

                String path = ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH;
                File dirSmart = new File(path);
                String pathLogFiles = ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/";
                File dirLogFiles = new File(pathLogFiles);

                // Preference values with defaults 250.0, 1, 25, true and 0 for each of the twelve
                // led keys. They only feed the metadata header written at the top of every debug
                // file.
                SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                float esposizione_micro_secondi = settings.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
                int filtro = settings.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = settings.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gainEnabled = settings.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String led1 = settings.getInt("led1", 0) + "";
                String led2 = settings.getInt("led2", 0) + "";
                String led3 = settings.getInt("led3", 0) + "";
                String led4 = settings.getInt("led4", 0) + "";
                String led5 = settings.getInt("led5", 0) + "";
                String led6 = settings.getInt("led6", 0) + "";
                String led7 = settings.getInt("led7", 0) + "";
                String led8 = settings.getInt("led8", 0) + "";
                String led9 = settings.getInt("led9", 0) + "";
                String led10 = settings.getInt("led10", 0) + "";
                String led11 = settings.getInt("led11", 0) + "";
                String led12 = settings.getInt("led12", 0) + "";

                String metadata = "experiment name: " + executorActivity.getExperimentName() +
                        "\nexposition: " + esposizione_micro_secondi +
                        "\nfilter: " + filtro +
                        "\naverage: " + average +
                        "\ngain: " + gainEnabled +
                        "\nled1: " + led1 +
                        "\nled2: " + led2 +
                        "\nled3: " + led3 +
                        "\nled4: " + led4 +
                        "\nled5: " + led5 +
                        "\nled6: " + led6 +
                        "\nled7: " + led7 +
                        "\nled8: " + led8 +
                        "\nled9: " + led9 +
                        "\nled10: " + led10 +
                        "\nled11: " + led11 +
                        "\nled12: " + led12 +
                        "\nName: " + sampleName + "\n";

                //----- Create the log directories if running in DEBUG_MODE
                if (ConstantsAndUtils.DEBUG_MODE) {
                    if (!dirSmart.exists()) {
                        dirSmart.mkdirs();
                    }

                    if (!dirLogFiles.exists()) {
                        dirLogFiles.mkdirs();
                    }
                }

                String absorbanceFileName = ConstantsAndUtils.intensityFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedAbsorbanceFileName = ConstantsAndUtils.interpolatedIntensityFileName + "_" + sampleName.replace(" ", "_");
                // Float.parseFloat throws on any non-numeric part, and the outer catch then makes
                // the method return null.
                String[] splitValues = ead.getReadValues().split(",");
                ArrayList<Float> currentSampleIntensities = new ArrayList<>();
                for (String value : splitValues) {
                    currentSampleIntensities.add(Float.parseFloat(value));
                }

                //----- Log intensity and interpolated intensity values if running in DEBUG_MODE
                if (ConstantsAndUtils.DEBUG_MODE) {
                    String fileNameTxt = absorbanceFileName + ".txt";
                    File absorbanceFile = new File(dirLogFiles, fileNameTxt);
                    String interpolatedFileNameTxt = interpolatedAbsorbanceFileName + ".txt";
                    File interpolatedAbsorbanceFile = new File(dirLogFiles, interpolatedFileNameTxt);

                    try {
                        String fileNameTxtToCreate = absorbanceFileName + ".txt";
                        File absorbanceFileToCreate = new File(dirLogFiles, fileNameTxtToCreate);
                        absorbanceFileToCreate.createNewFile();

                        String interpolatedFileNameTxtToCreate = interpolatedAbsorbanceFileName + ".txt";
                        File interpolatedAbsorbanceFileToCreate = new File(dirLogFiles, interpolatedFileNameTxtToCreate);
                        interpolatedAbsorbanceFileToCreate.createNewFile();

                        FileOutputStream fOut = new FileOutputStream(absorbanceFileToCreate);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        FileOutputStream fOut2 = new FileOutputStream(interpolatedAbsorbanceFileToCreate);
                        OutputStreamWriter myOutWriter2 = new OutputStreamWriter(fOut2);

                        myOutWriter.append(metadata);

                        myOutWriter2.append(metadata);

                        String stringToWrite = "";

                        int i = 0;
                        while (i < currentSampleIntensities.size()) {
                            stringToWrite = "" + currentSampleIntensities.get(i) + "\n";
                            myOutWriter.append(stringToWrite);
                            i++;
                        }

                        // Interpolates onto the wavelength list from ConstantsAndUtils.getLambdas;
                        // element [1] of the returned array is the series that gets written.
                        ArrayList<Float> interpolatedAbsorbanceList = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), currentSampleIntensities)[1];
                        int j = 0;
                        while (j < interpolatedAbsorbanceList.size()) {
                            stringToWrite = "" + interpolatedAbsorbanceList.get(j) + "\n";
                            myOutWriter2.append(stringToWrite);
                            j++;
                        }

                        myOutWriter.close();
                        fOut.close();
                        myOutWriter2.close();
                        fOut2.close();
                        SmartLog.d(TAG, "--- Created " + absorbanceFileToCreate.getAbsolutePath() + " and " + interpolatedAbsorbanceFileToCreate.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs once per fragment. Values from dark, reference and blank step results are
                // collected into lists, and if several steps share a type their values are
                // appended one after another. Later samples reuse the cached lists.
                if (darkIntensities == null && refIntensities == null && blankAbsorbancies == null) {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    blankAbsorbancies = new ArrayList<>();
                    ArrayList<Float> blankIntensities = new ArrayList<>();

                    ArrayList<ExperimentAnalysisData> stepResults = ((ExecutorActivity) getActivity()).getStepResults();
                    for (ExperimentAnalysisData stepResult : stepResults) {
                        if (stepResult.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                            String valString = stepResult.getReadValues();
                            String[] values = valString.split(",");
                            for (String value : values) {
                                darkIntensities.add(Float.parseFloat(value));
                            }
                        } else if (stepResult.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                            String valString = stepResult.getReadValues();
                            String[] values = valString.split(",");
                            for (String value : values) {
                                refIntensities.add(Float.parseFloat(value));
                            }
                        } else if (stepResult.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                            String valString = stepResult.getReadValues();
                            String[] values = valString.split(",");
                            for (String value : values) {
                                blankIntensities.add(Float.parseFloat(value));
                            }
                        }
                    }

                    // Mean over all dark values; with no dark step the list is empty, and 0 / 0
                    // yields NaN in float arithmetic.
                    float darkAverage = 0;
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        darkAverage = darkAverage + darkIntensities.get(i);
                    }
                    darkAverageValue = darkAverage / darkIntensities.size();

                    // The blank correction is built only if a blank step exists. Each index gets
                    // log10((ref - dark) / (blank - dark)), or 0 when either difference is not
                    // positive.
                    if (blankIntensities.size() > 0) {
                        for (int i = 0; i < darkIntensities.size(); i++) {
                            float refSignal;
                            float blankSignal;

                            // With the per-analysis dark preference on (its default comes from
                            // ConstantsAndUtils), each index subtracts its own dark value;
                            // otherwise the dark mean is subtracted everywhere.
                            if (settings.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                                refSignal = refIntensities.get(i) - darkIntensities.get(i);
                                blankSignal = blankIntensities.get(i) - darkIntensities.get(i);
                            }
                            else {
                                refSignal = refIntensities.get(i) - darkAverageValue;
                                blankSignal = blankIntensities.get(i) - darkAverageValue;
                            }

                            float blankAbsorbance = 0;

                            if (refSignal > 0 && blankSignal > 0) {
                                blankAbsorbance = (float) Math.log10(refSignal / blankSignal);
                            }

                            blankAbsorbancies.add(blankAbsorbance);
                        }
                    }
                }

                //----- Log compensated absorbance and interpolated compensated absorbance values if running in DEBUG_MODE
                String compensatedAbsorbanceFileName = ConstantsAndUtils.absorbanceFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedCompensatedAbsorbanceFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + sampleName.replace(" ", "_");

                // Absorbance is computed for as many indices as there are dark values. The
                // reference, sample and any blank lists therefore need at least that many entries,
                // or get throws and the method returns null.
                ArrayList<Float> absorbanceList = new ArrayList<>();
                for (int i = 0; i < darkIntensities.size(); i++) {
                    float refSignal;
                    float sampleSignal;

                    if (settings.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        refSignal = refIntensities.get(i) - darkIntensities.get(i);
                        sampleSignal = currentSampleIntensities.get(i) - darkIntensities.get(i);
                    }
                    else {
                        refSignal = refIntensities.get(i) - darkAverageValue;
                        sampleSignal = currentSampleIntensities.get(i) - darkAverageValue;
                    }

                    float absorbance = 0;
                    // For example, ref 1000, sample 190 and dark 100 give log10(900 / 90) = 1.0;
                    // with a blank absorbance of 0.1 at that index, the stored value is 0.9.
                    // Non-positive signals store 0.
                    if (refSignal > 0 && sampleSignal > 0) {
                        absorbance = (blankAbsorbancies.size() > 0) ? (float) Math.log10(refSignal / sampleSignal) - blankAbsorbancies.get(i) : (float) Math.log10(refSignal / sampleSignal);
                    }

                    absorbanceList.add(absorbance);
                }

                if (ConstantsAndUtils.DEBUG_MODE) {
                    String fileNameTxt = compensatedAbsorbanceFileName + ".txt";
                    File absorbanceFile = new File(dirLogFiles, fileNameTxt);
                    fileNameTxt = interpolatedCompensatedAbsorbanceFileName + ".txt";
                    File interpolatedAbsorbanceFile = new File(dirLogFiles, fileNameTxt);

                    try {
                        String fileNameTxtToCreate = compensatedAbsorbanceFileName + ".txt";
                        File absorbanceFileToCreate = new File(dirLogFiles, fileNameTxtToCreate);
                        absorbanceFileToCreate.createNewFile();

                        String interpolatedFileNameTxtToCreate = interpolatedCompensatedAbsorbanceFileName + ".txt";
                        File interpolatedAbsorbanceFileToCreate = new File(dirLogFiles, interpolatedFileNameTxtToCreate);
                        interpolatedAbsorbanceFileToCreate.createNewFile();

                        FileOutputStream fOut = new FileOutputStream(absorbanceFileToCreate);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        FileOutputStream fOut2 = new FileOutputStream(interpolatedAbsorbanceFileToCreate);
                        OutputStreamWriter myOutWriter2 = new OutputStreamWriter(fOut2);

                        myOutWriter.append(metadata);

                        myOutWriter2.append(metadata);

                        String stringToWrite = "";
                        int i = 0;
                        while (i < absorbanceList.size()) {
                            stringToWrite = "" + absorbanceList.get(i) + "\n";
                            myOutWriter.append(stringToWrite);
                            i++;
                        }

                        ArrayList<Float> interpolatedAbsorbanceList = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), absorbanceList)[1];
                        int j = 0;
                        while (j < interpolatedAbsorbanceList.size()) {
                            stringToWrite = "" + interpolatedAbsorbanceList.get(j) + "\n";
                            myOutWriter2.append(stringToWrite);
                            j++;
                        }

                        myOutWriter.close();
                        fOut.close();
                        myOutWriter2.close();
                        fOut2.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //----- Log filtered absorbance and interpolated filtered absorbance values
                String filteredAbsorbanceFileName = ConstantsAndUtils.filteredAbsorbanceSampleFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedFilteredAbsorbanceFileName = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + "_" + sampleName.replace(" ", "_");

                // Filtering is done on the uncorrected-grid series before interpolation, and the
                // interpolated filtered series is what the rest of the method reports.
                ArrayList<Float> filteredAbsorbanceList = ConstantsAndUtils.filterAbsorbance(getActivity(), absorbanceList);
                try {
                    // This try also covers the debug file writes below. An IOException there skips
                    // the broadcast, but the toast and the returned record still follow.
                    ArrayList<Float> filteredInterpolatedAbsorbanceList = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), filteredAbsorbanceList)[1];

                    //----- Log filtered absorbance and interpolated filtered absorbance values if running in DEBUG_MODE
                    if (ConstantsAndUtils.DEBUG_MODE) {
                        String filteredFileName = filteredAbsorbanceFileName + ".txt";
                        File filteredFile = new File(dirLogFiles, filteredFileName);
                        String interpolatedFilteredFileName = interpolatedFilteredAbsorbanceFileName + ".txt";
                        File interpolatedFilteredFile = new File(dirLogFiles, interpolatedFilteredFileName);

                        String fileName = filteredAbsorbanceFileName + ".txt";
                        File filteredFileToCreate = new File(dirLogFiles, fileName);
                        filteredFileToCreate.createNewFile();

                        fileName = interpolatedFilteredAbsorbanceFileName + ".txt";
                        File interpolatedAbsorbanceFileToCreate = new File(dirLogFiles, fileName);
                        interpolatedAbsorbanceFileToCreate.createNewFile();

                        FileOutputStream fOut = new FileOutputStream(filteredFileToCreate);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        FileOutputStream fOut2 = new FileOutputStream(interpolatedAbsorbanceFileToCreate);
                        OutputStreamWriter myOutWriter2 = new OutputStreamWriter(fOut2);

                        myOutWriter.append(metadata);

                        myOutWriter2.append(metadata);

                        String stringToWrite = "";
                        int i = 0;
                        while (i < filteredAbsorbanceList.size()) {
                            stringToWrite = filteredAbsorbanceList.get(i) + "\n";
                            myOutWriter.append(stringToWrite);
                            i++;
                        }

                        //----- Save the interpolated filtered absorbance series and append the value at the analysis lambda to the temporal reading file
                        if (ConstantsAndUtils.DEBUG_MODE) {
                            int j = 0;
                            while (j < filteredInterpolatedAbsorbanceList.size()) {
                                stringToWrite = filteredInterpolatedAbsorbanceList.get(j) + "\n";
                                myOutWriter2.append(stringToWrite);
                                j++;
                            }

                            myOutWriter.close();
                            fOut.close();
                            myOutWriter2.close();
                            fOut2.close();
                            SmartLog.d(TAG, "--- Created " + filteredFile.getAbsolutePath() + " and " + interpolatedFilteredFile.getAbsolutePath() + " file");
                            // Appends one line per sample, the filtered interpolated absorbance at
                            // lambdaIndex, below the Lambda header written when the run started;
                            // this happens only in DEBUG_MODE.
                            FileWriter fileWriter = new FileWriter(dir + "/" + temporalReadingFileName + ".txt", true);
                            fileWriter.write(filteredInterpolatedAbsorbanceList.get(lambdaIndex) + "\n");
                            fileWriter.close();
                        }
                    }

                    // Only the value at lambdaIndex is broadcast, as the float extra "readValue",
                    // so listeners of RECEIVED_NEW_READ_VALUE get one number per spectrum.
                    if (filteredInterpolatedAbsorbanceList.size() > lambdaIndex) {
                        Intent i = new Intent("RECEIVED_NEW_READ_VALUE");
                        i.putExtra("readValue", filteredInterpolatedAbsorbanceList.get(lambdaIndex));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

                        SmartLog.d(TAG, "----- filteredInterpolatedCurrentSampleAbsorbancies: " + filteredInterpolatedAbsorbanceList.get(lambdaIndex) + " ; filteredAbsorbanceSample = "
                                + filteredAbsorbanceList.get(lambdaIndex) + " ; refIntensities.get(lambdaIndex) = " + refIntensities.get(lambdaIndex) + " ; darkAverageValue = " + darkAverageValue + " ; currentSampleIntensities.get(lambdaIndex) = " + currentSampleIntensities.get(lambdaIndex)
                                + " ; lambda = " + lambda + " ; lambdaIndex = " + lambdaIndex);
                    }
                    else {
                        SmartLog.e(TAG, "filteredInterpolatedCurrentSampleAbsorbancies is too short!");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Shown once for each reply that reaches this point with non-empty values.
                Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();

                return ead;
            }
        }
        catch (Exception e) {
            // Any runtime failure, such as a bad number or a list too short for an index, ends
            // here, and the method falls through to return null.
            e.printStackTrace();
        }

		return null;
	}
}
