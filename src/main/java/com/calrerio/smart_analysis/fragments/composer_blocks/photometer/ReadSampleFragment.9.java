package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {
	
	private final String TAG = "ReadSampleFragment";
	
	private ExecutorActivity executorActivity;

	private TextView tvStepDescription;
	private Button btNext;
	private Button btEnd;

	private ReadSamplePlotFragment readSamplePlotFragment;

	private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs = new ArrayList<>();
	private ArrayList<RefForDeltaE> previousSessionsSamples = new ArrayList<>();
	private ArrayList<RefForDeltaE> currentSessionSamplesForDeltaRef = new ArrayList<>();
	private RefForDeltaE refToBeUsedForAllSamplesInCurrentSession = null;
	private boolean isDeltaEModeActive = false;

	private int processedSamples = 0;
	private AnalysisAdditionalInfo analysisAdditionalInfo = null;
	private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;
	private String readValues = "";
	private ProgressDialog progressDialog;
	private AlertDialog alert1;
	

	private int samplesToProcess = 0;
	private boolean undefinedSamplesNumber = false;

	private ArrayList<Float> darkIntensities = null;
	private ArrayList<Float> refIntensities = null;
	private ArrayList<Float> blankAbsorbancies = null;
	float darkAverageValue = -1.0F;

	private ReadSampleSampleListFragment readSampleSampleListFragment = null;
	
	private Handler handler = new Handler(Looper.getMainLooper());

	private ReadSamplePlotFragment mRelativeReadSamplePlotFragment = null;

	private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
	
	private Fragment fragment = null;
	int indexForCurrentFile = 0;
	private ReadSampleRootFragment readSampleRootFragment = null;

	private ExperimentAnalysisData dark = null;
	private ExperimentAnalysisData ref = null;
	private ExperimentAnalysisData blank = null;

	private int demoColorIndex = -1;

	private String classId = "ReadSampleFragment";
	
	/**
	 * Handles broker replies for this fragment. It reacts only when the requestor extra equals
	 * classId, so replies to other screens' commands are ignored.
	 */
	private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String messageDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
			
			// Only a delivered "spectrum" reply counts as a sample read. Other delivered message
			// types fall through to the error branches or are ignored.
			if (messageDelivered.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
				Intent i = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
				LocalBroadcastManager.getInstance(context).sendBroadcast(i);

				SmartLog.d(TAG, "readSampleRootFragment.getReReadingSampleIndex() = "+readSampleRootFragment.getReReadingSampleIndex());
				
				//count the processed sample
				processedSamples++;
				readSampleRootFragment.saveState();
				
				String text = null;
				if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
					// This needs an exact float match with 0.1 to pick the 1 mm string. Any other
					// optical path value uses the default wording.
					if (0 == Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue())) {
						text = context.getString(R.string.read_sample_description_kinetics_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
					}
					else {
						text = context.getString(R.string.read_sample_description_kinetics, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
					}
				}
				else {
					if (0 == Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue())) {
						text = getString(R.string.read_sample_description_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
					}
					else {
						text = context.getString(R.string.read_sample_description, context.getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
					}
				}
				tvStepDescription.setText(Html.fromHtml(text));
				
				if (!ConstantsAndUtils.IS_DEMO) {
					readValues = intent.getStringExtra("READ_VALUES");
				}
				else {
					// In demo mode the reading is a random entry from the canned results.
					// nextInt(length) gives an index from 0 to length-1.
					Random generator = new Random();
					int resultIndex = generator.nextInt(ConstantsAndUtils.randomResultsColorAnalysis.length);
					readValues = ConstantsAndUtils.randomResultsColorAnalysis[resultIndex];
				}
				SmartLog.d(TAG, "SPECTRUM command delivered correctly. Received current sample read values: "+readValues);

				readSamplePlotFragment = readSampleRootFragment.getReadSamplePlotFragment();
				if (readSamplePlotFragment != null) {
					readSamplePlotFragment.setCurrentSpectrumValues(context, readValues);
				}

				ArrayList<Float> computedResults = computeColor(readValues);

				// The result list is indexed as logged below: chroma, hue, L, a, b, then the
				// absorbances at 420, 520 and 620. It needs at least eight entries.
				if (computedResults != null) {
					SmartLog.i(TAG, "TEST_COLOR: (1) Chroma = " + computedResults.get(0));
					SmartLog.i(TAG, "TEST_COLOR: (1) Hue = " + computedResults.get(1));
					SmartLog.i(TAG, "TEST_COLOR: (1) L = " + computedResults.get(2));
					SmartLog.i(TAG, "TEST_COLOR: (1) a = " + computedResults.get(3));
					SmartLog.i(TAG, "TEST_COLOR: (1) b = " + computedResults.get(4));
					SmartLog.i(TAG, "TEST_COLOR: (1) A420 = " + computedResults.get(5));
					SmartLog.i(TAG, "TEST_COLOR: (1) A520 = " + computedResults.get(6));
					SmartLog.i(TAG, "TEST_COLOR: (1) A620 = " + computedResults.get(7));

					// A warning appears if any absorbance is below -0.1. For example, -0.05
					// passes, -0.2 warns, and exactly -0.1 does not warn.
					if (Float.compare(computedResults.get(5), -0.1F) < 0 || Float.compare(computedResults.get(6), -0.1F) < 0 || Float.compare(computedResults.get(7), -0.1F) < 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
						builder.setMessage(R.string.error_negative_absorbance)
								.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										//OK button pressed
									}
								});
						AlertDialog dialog = builder.create();

						dialog.show();

						readSampleRootFragment.toggleInfoButton(true);
					}
					else {
						readSampleRootFragment.toggleInfoButton(false);
					}

					readSampleRootFragment.updateRGBColor(computedResults);
				}

				//check whether last sample has been read, in this case jump to the next step
				if (processedSamples == samplesToProcess) {
					// Kinetic mode and an undefined sample count both stay on this step after the
					// last read. Only a fixed count finishes the step.
					if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
						//prepare for analysis end
						prepareForNextAnalysis(context);

						goToNextStep(false);
					}
					else {
						if (undefinedSamplesNumber) {
							//prepare for analysis end
							prepareForNextAnalysis(context);

							goToNextStep(false);
						}
						else {
							//un-register the broadcast receivers
							LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
							LocalBroadcastManager.getInstance(context).unregisterReceiver(deltaEButtonPressed);
							LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
							LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
							
							goToNextStep(true);
						}
					}
				}
				else {
					if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
						//start timer according to the selected delay time
						executorActivity.setTimerContainerVisibility(View.VISIBLE);
						startTimer();

						goToNextStep(false);
					}
					else {
						//prepare for next sample to be read
						prepareForNextAnalysis(context);

						goToNextStep(false);
					}
				}
				
				// The dialog is dismissed after the UI and state updates. progressDialog is only
				// created by SendShootMessageTask, so the catch also covers a null dialog.
				try {
					//hide progress dialog
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				catch (Exception e) {SmartLog.e(TAG, "An error occurred displaying the progress dialog");};
			}
			else if (messageDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
				// A failed spectrum is resent. Any other failed command hands control back to the
				// user with alert1 and re-enabled buttons.
				if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
					String commandName = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
					if (commandName.equalsIgnoreCase("spectrum")) {
						SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
						
						// There is no retry counter, so a resend happens for every spectrum error
						// that arrives.
						NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
					}
					else {
						try {
							//hide progress dialog
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
						catch (Exception e) {SmartLog.e(TAG, "An error occurred displaying the progress dialog");};
						
						//display error to the user
						if (alert1 != null && !alert1.isShowing()) {
							alert1.show();
						}
			        	
			        	btNext.setEnabled(true);
			        	btEnd.setEnabled(true);
					}
				}
			}
			else if (messageDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {

				if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
					String commandName = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
					if (commandName.equalsIgnoreCase("led_management_on")) {
						SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
						
						// A failure to turn the LEDs on resends the on command for every LED index
						// from 0 to LEDS_NUMBER-1, not just one.
						for (int counter = 0; counter < ConstantsAndUtils.LEDS_NUMBER; ++counter) {
							HashMap<String, String> parameters = new HashMap<String, String>();
							parameters.put("parameter_id", counter+"");
							NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
						}
					}
					else if (commandName.equalsIgnoreCase("spectrum")) {
						SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
						
						NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
					}
					else {
						try {
							//hide progress dialog
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
						catch (Exception e) {SmartLog.e(TAG, "An error occurred displaying the progress dialog");};
						
						// This static flag allows only one communication-error dialog at a time
						// across screens. Only the OK button clears it.
						if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
							//alert the user about this error
							ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

							//display error to the user
							AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
							builder.setMessage(R.string.communication_error)
									.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											//ok button pressed
											ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
										}
									});
							AlertDialog dialog = builder.create();

							dialog.show();
						}
			        	
			        	// The buttons were disabled when the read started, so they are re-enabled
			        	// here to let the user retry or end.
			        	btNext.setEnabled(true);
			        	btEnd.setEnabled(true);
					}
				}
			}
		}
	};

	private BroadcastReceiver deltaEButtonPressed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setDeltaEReferenceFromPastSessionButtonPressed();
		}
	};

	private BroadcastReceiver deltaEActivated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setDeltaEMode(true);
		}
	};

	private BroadcastReceiver deltaEDeactivated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setDeltaEMode(false);
		}
	};

	private Gson gson = new Gson();

	
	@SuppressWarnings("deprecation")
	@SuppressLint("ValidFragment")
	public ReadSampleFragment(OnExperimentStepCompletedListener listener, int samplesToProcess, boolean undefinedSamplesNumber, ReadSampleRootFragment readSampleRootFragment) {
        super(listener);
        this.samplesToProcess = samplesToProcess;
        this.undefinedSamplesNumber = undefinedSamplesNumber;
        
        this.readSampleRootFragment = readSampleRootFragment;
	}

	@Override
	public ExperimentBlockFragment initData(AnalysisData analysisData) {
		return null;
	}

	@Override
	public void setData(AnalysisData analysisData) {
	}

	//------------------------------EXTENDS FRAGMENT--------------------------------------------
	

	@Override
	public String getTitle() {
		return null;
	}
	
	//------------------------------ASYNC TASKS-------------------------------------------------
	
	private class SendShootMessageTask {
		
		public SendShootMessageTask() {
            ExecutorService executor = Executors.newSingleThreadExecutor();

		    // handler.post runs later on the main thread, so this setup and sendShootMessage may
		    // run in either order.
		    handler.post(() -> {
			    // OnPreExecute:
				//disable next button to avoid the user to go to the next step while we are reading the current sample
				btNext.setEnabled(false);
				btEnd.setEnabled(false);

				progressDialog = new ProgressDialog(ReadSampleFragment.this.executorActivity, R.style.Theme_CustomProgressDialog);
				progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);

				// Showing a dialog on a finishing activity can fail, so the show is skipped in
				// that case.
				if (!executorActivity.isFinishing() && !progressDialog.isShowing()) {
					progressDialog.show();
				}
		    });

		    executor.execute(() -> {
			    sendShootMessage();
		    });

		    // shutdown lets the queued sendShootMessage finish and then lets the thread end. No
		    // further tasks are accepted.
		    executor.shutdown();
		}
	}
}
