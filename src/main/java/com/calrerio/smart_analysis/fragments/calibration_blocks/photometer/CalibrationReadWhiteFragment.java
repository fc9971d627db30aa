/*
 * Runs the blank (white) reading step of a photometer calibration and turns the reading into an
 * analysis result. Pressing the next button starts a background task that shows a blocking
 * progress dialog and sends a spectrum command tagged with classId. The broadcast receiver is
 * registered while the page is visible and matches answers and errors by that tag. On an answer it
 * stores the returned values and moves on; on an error it resends or shows a dialog. When the
 * result is requested, the stored values are combined with the dark and reference readings held by
 * the host activity to compute per-point absorbances, which are written to text files only in
 * debug mode.
 */
package com.calrerio.smart_analysis.fragments.calibration_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CalibrationExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class CalibrationReadWhiteFragment extends ExperimentBlockFragment {

	/**
	 * Handles every MESSAGE_DELIVERED broadcast while registered, but acts only when the requester
	 * extra equals classId, so answers to commands sent by other screens are ignored. Three
	 * message types are told apart: a delivered spectrum, an error answer from the board, and a
	 * delivery failure.
	 */
	private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

			// Only a spectrum answer addressed to this fragment ends the wait; any other delivered
			// message type falls through the remaining branches and is ignored.
			if (messageType.equalsIgnoreCase("spectrum") &&
					intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
				// since we received an answer, we can send the next command
				Intent resetIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
				LocalBroadcastManager.getInstance(context).sendBroadcast(resetIntent);

				// Kept as the raw string; getOutputAnalysisData parses it later, and an empty
				// value there means no spectrum has arrived yet.
				readValues = intent.getStringExtra("READ_VALUES");
				SmartLog.d(TAG, "SPECTRUM command delivered correctly. Received WHITE read values: " + readValues);

				// Unregistering before goToNextStep stops a late duplicate answer from advancing
				// the flow a second time; setMenuVisibility registers the receiver again if this
				// page becomes visible again.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);

				if(progressDialog != null) {
					try {
						if(progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					catch (Exception e) {
						SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
					}
				}
				// Re-enabled here because SendShootMessageTask disabled it before sending.
				bt_next.setEnabled(true);
				goToNextStep(true);
			}
			else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
				if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR")
						.equalsIgnoreCase(classId)){
					// we received an error answer to a message that was sent by the current fragment
					String errorMessageReceived = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
					// A board error on the spectrum command is retried at once with the same
					// requester tag; each further error sends it again while the progress dialog
					// stays up.
					if (errorMessageReceived.equalsIgnoreCase("spectrum")) {
						SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
						// send the message
						NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
					}
					else {
						if(progressDialog != null) {
							try {
								if(progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							catch (Exception e) {
								SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
							}
						}
						// alert1 is created in onCreateView, so it is null if no view has been
						// built; the isShowing check keeps repeated errors from stacking the same
						// dialog.
						if (alert1 != null && !alert1.isShowing())
							alert1.show();

						// Lets the user press next again to repeat the request after an error.
						bt_next.setEnabled(true);
					}
				}

			}
			else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
				if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR")
						.equalsIgnoreCase(classId)){
					// the message could not be delivered: resend it or display a popup
					// saying that a communication error occurred
					String errorMessageReceived = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
					// A failed LED switch-on is repeated for every LED index from 0 to LEDS_NUMBER
					// - 1, each as its own command carrying the index in parameter_id; for
					// example, a value of 3 sends commands with ids 0, 1 and 2.
					if (errorMessageReceived.equalsIgnoreCase("led_management_on")){
						SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
						for(int i=0 ; i<ConstantsAndUtils.LEDS_NUMBER; i++) {
							// A new map per command, so each call gets its own parameter set.
							HashMap<String, String> parameters = new HashMap<>();
							parameters.put("parameter_id", ""+i);
							NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
						}
					}
					else if (errorMessageReceived.equalsIgnoreCase("spectrum")) {
						SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
						// send the message
						NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
					}
					else {
						if(progressDialog != null) {
							try {
								if(progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							catch (Exception e) {
								SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
							}
						}
						// This flag is shared by every screen, so only one communication-error
						// dialog is shown at a time. It is cleared by the OK button or when the
						// dialog is cancelled.
						if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
							ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
							// Built on executorActivity, captured in onAttach, rather than on the
							// context passed to onReceive.
							AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
							builder.setMessage(R.string.communication_error)
									.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}

						bt_next.setEnabled(true);
					}
				}
			}
		}

	};

	/**
	 * Host activity captured in onAttach; used for dialogs, the experiment name, the lambdas and
	 * the step results.
	 */
	private CalibrationExecutorActivity executorActivity;

	private Fragment fragment;

	private AnalysisAdditionalInfo analysisAdditionalInfo = null;

	private Button bt_next;
	private TextView   descriptionTextView;

	/**
	 * Block identifier from the constructor or setBlockId; copied into the result data and the log
	 * messages.
	 */
	private String id;

	/**
	 * Block configuration strings stored and returned unchanged through the getters and setters;
	 * of these, only params is read here, for logging.
	 */
	private String params;
	private String graphicalParams;
	private String bgImageParams;

	/**
	 * Tag placed in the result's first field; the step-result loop matches results against the
	 * dark and reference tags, so this blank tag keeps a blank result out of both lists.
	 */
	private String   spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK;
	/**
	 * Empty until a spectrum answer arrives; getOutputAnalysisData returns null while it is still
	 * empty.
	 */
	private String   readValues   = "";

	/**
	 * Sent as the requester of every command and compared against the requester extras of each
	 * broadcast, so two screens using the same value would react to each other's answers.
	 */
	private String classId = "CalibrationReadWhiteFragment";

	/**
	 * Created in SendShootMessageTask.onPreExecute and dismissed by the receiver; null until the
	 * first send.
	 */
	private ProgressDialog progressDialog;

	// used to make the dark working the same way as for the measure. I need to have a dark value also
	// for this analysis
	float darkAverageValue = -1;

	private final String TAG = "CalibrationReadWhiteFragment";

    /**
     * Request code matched in onRequestPermissionsResult; other codes are ignored there.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;

	/**
	 * Board-error dialog, rebuilt on each onCreateView and shown by the receiver for error answers
	 * to commands other than spectrum.
	 */
	private AlertDialog alert1;

	public CalibrationReadWhiteFragment() {
	}

	/**
	 * The no-argument constructor leaves the listener, configuration strings, id and additional
	 * info unset; this one fills them and passes the listener to the base class.
	 */
	@SuppressLint("ValidFragment")
	public CalibrationReadWhiteFragment(OnExperimentStepCompletedListener listener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
		super(listener);
		this.id = id;
		this.params = params;
		this.graphicalParams = graphicalParams;
		this.bgImageParams = bgImageParams;
		this.analysisAdditionalInfo = analysisAdditionalInfo;
	}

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
	public String getBgImageParams() {
		return bgImageParams;
	}

	@Override
	public String getBlockId() {
		return id;
	}

	@Override
	public void setBgImageParams(String bgImageParams) {
		this.bgImageParams = bgImageParams;
	}

	@Override
	public void setBlockId(String id) {
		this.id = id;
	}

	@Override
	public void setGraphicalParams(String graphicalParams) {
		this.graphicalParams = graphicalParams;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast means the fragment can only be attached to a CalibrationExecutorActivity; any
		// other host throws ClassCastException here.
		executorActivity = (CalibrationExecutorActivity) getActivity();
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.analysis_block_read_white_fragment, container, false);
		SmartLog.d(TAG, "I am CalibrationReadWhiteFragment and params = " + params);

		// The dialog builder needs executorActivity, which onAttach sets before onCreateView runs.
		AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
		builder.setMessage(R.string.board_error)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		alert1 = builder.create();


		fragment = this;
		descriptionTextView = (TextView) view.findViewById(R.id.tv_description);
		String descriptionString = getString(R.string.blank_description);

		descriptionTextView.setText(descriptionString);

		bt_next = (Button) view.findViewById(R.id.nextButton);
		// Each click starts a new task; the button is disabled in onPreExecute, so a second click
		// cannot send a second command until an answer or an error re-enables it.
		bt_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// send the shoot message from a background task
				new SendShootMessageTask().execute();
			}
		});

		// Passes the receiver to the base class; the actual registration happens in
		// setMenuVisibility.
		setBroadcastReceiver(mMessageSentToBroker);
		return view;
	}

	@Override
	public AnalysisData getOutputAnalysisData() {
		// Builds the result from readValues and, as side work, computes blank absorbances against
		// the dark and reference steps. Any exception, such as a non-numeric value in
		// Float.parseFloat or a reference or blank list shorter than the dark list, is caught
		// below and yields null, as does an empty readValues.
		SmartLog.d(TAG, "White analysis ended");

		try {

			if (!"".equals(readValues)) {
				// replace the , with . char to be sure of added numbers
				if(readValues.split(",").length == 2) {
					// When the string holds exactly one comma, e.g. "12,5", it becomes "12.5";
					// strings with more commas are left as they are, so a multi-value spectrum
					// stays comma-separated for the split below.
					readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
				}

				// The result is built before any file work, so the returned object is the same
				// whether or not DEBUG_MODE writes files; its inputs are the blank tag, the raw
				// values, the id and the current temperature and battery readings.
				ExperimentAnalysisData resultData = new ExperimentAnalysisData(spectrumType, readValues, null, id,
						"READ_WHITE_BLOCK", "", "", -1, "", "", -1,
						System.currentTimeMillis(), "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2,
						-1, -1, "", ConstantsAndUtils.currentBattery);

				SmartLog.d(TAG, "Creating ExperimentAnalysisData for read white block having id " + id);

				SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key),
						Context.MODE_PRIVATE);

				// use default values if the shared preferences cannot be read
				float exposition = sharedPref.getFloat(getActivity().getResources().getString
						(R.string.exposition_shared_pref), 250);
				int filter = sharedPref.getInt(getActivity().getResources().getString
						(R.string.filter_shared_pref), 1);
				int average = sharedPref.getInt(getActivity().getResources().getString
						(R.string.average_shared_pref), 25);
				boolean gain = sharedPref.getBoolean(getActivity().getResources().getString
						(R.string.gain_shared_pref), true);
				String ledValue1 = "" + sharedPref.getInt("led1", 0);
				String ledValue2 = "" + sharedPref.getInt("led2", 0);
				String ledValue3 = "" + sharedPref.getInt("led3", 0);
				String ledValue4 = "" + sharedPref.getInt("led4", 0);
				String ledValue5 = "" + sharedPref.getInt("led5", 0);
				String ledValue6 = "" + sharedPref.getInt("led6", 0);
				String ledValue7 = "" + sharedPref.getInt("led7", 0);
				String ledValue8 = "" + sharedPref.getInt("led8", 0);
				String ledValue9 = "" + sharedPref.getInt("led9", 0);
				String ledValue10 = "" + sharedPref.getInt("led10", 0);
				String ledValue11 = "" + sharedPref.getInt("led11", 0);
				String ledValue12 = "" + sharedPref.getInt("led12", 0);

				// One header, prepended unchanged to all six debug files, records the settings in
				// force when the blank was read.
				String fileHeader =
						"experiment name: " + executorActivity.getExperimentName() + "\n"
						+ "exposition: " + exposition + "\n"
						+ "filter: " + filter + "\n"
						+ "average: " + average + "\n"
						+ "gain: " + gain + "\n"
						+ "led1: " + ledValue1 + "\n"
						+ "led2: " + ledValue2 + "\n"
						+ "led3: " + ledValue3 + "\n"
						+ "led4: " + ledValue4 + "\n"
						+ "led5: " + ledValue5 + "\n"
						+ "led6: " + ledValue6 + "\n"
						+ "led7: " + ledValue7 + "\n"
						+ "led8: " + ledValue8 + "\n"
						+ "led9: " + ledValue9 + "\n"
						+ "led10: " + ledValue10 + "\n"
						+ "led11: " + ledValue11 + "\n"
						+ "led12: " + ledValue12 + "\n"
						+ "Name: " + "blank" + "\n";

				// create folder for raw and converted txt files
				File directoryPath = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
				File directoryForLogFiles = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");

				// Folders are created only in debug mode, matching the debug-only file writes
				// below.
				if(ConstantsAndUtils.DEBUG_MODE) {
					if (!directoryPath.exists()) {
						directoryPath.mkdirs();
					}

					if (!directoryForLogFiles.exists()) {
						directoryForLogFiles.mkdirs();
					}
				}

				// save blank data points in a text file
				String currentFileName = ConstantsAndUtils.blankFileName;
				ArrayList<Float> darkValuesArray = new ArrayList<>();
				ArrayList<Float> refValuesArray = new ArrayList<>();
				ArrayList<Float> blankValuesArray = new ArrayList<>();

				// Collects every dark and reference point from the activity's step results,
				// appending in order; two dark results would give a list twice as long.
				for(ExperimentAnalysisData currentStepResultData : ((CalibrationExecutorActivity) getActivity()).getStepResults()) {
					if(currentStepResultData.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
						String [] darkReadValues = currentStepResultData.getReadValues().split(",");
						for(String currentDarkReadValue : darkReadValues) {
							darkValuesArray.add(Float.parseFloat(currentDarkReadValue));
						}
					}
					else if(currentStepResultData.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
						String [] refReadValues = currentStepResultData.getReadValues().split(",");
						for(String currentRefReadValue : refReadValues) {
							refValuesArray.add(Float.parseFloat(currentRefReadValue));
						}
					}

				}

				// create the new average dark value
				float tempSum = 0;
				for(int i=0; i<darkValuesArray.size(); i++) {
					tempSum += darkValuesArray.get(i);
				}

				// Mean of all dark points, e.g. values 98 and 102 give 100. With no dark values
				// the list is empty, the absorbance loop below runs zero times, and this value is
				// not read.
				darkAverageValue = tempSum / darkValuesArray.size();

				// Parses the blank values carried by the result; a single value with a decimal
				// comma was already rewritten with a point above.
				String [] blankReadValues = resultData.getReadValues().split(",");
				for(String currentBlankReadValue : blankReadValues) {
					blankValuesArray.add(Float.parseFloat(currentBlankReadValue));
				}

				if (ConstantsAndUtils.DEBUG_MODE) {
					File file = new File(directoryForLogFiles, currentFileName + ".txt");
					File interpolatedFile = new File(directoryForLogFiles, ConstantsAndUtils.interpolatedBlankFileName + ".txt");
					try {
						// Deleting and then recreating gives each run fresh files, replacing those
						// of the previous blank.
						if (file.exists())
							file.delete();
						if (interpolatedFile.exists())
							interpolatedFile.delete();

						file = new File(directoryForLogFiles, currentFileName + ".txt");
						file.createNewFile();

						interpolatedFile = new File(directoryForLogFiles, ConstantsAndUtils.interpolatedBlankFileName + ".txt");
						interpolatedFile.createNewFile();

						FileOutputStream fOut = new FileOutputStream(file);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

						FileOutputStream fOutInterpolated = new FileOutputStream(interpolatedFile);
						OutputStreamWriter myOutWriterInterpolated = new OutputStreamWriter(fOutInterpolated);

						myOutWriter.append(fileHeader);
						myOutWriterInterpolated.append(fileHeader);

						for(int i=0; i<blankValuesArray.size(); i++) {
							myOutWriter.append(blankValuesArray.get(i) + "\n");
						}

						ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(executorActivity);
						// Only the element at index 1 of the returned array is written; the lambda
						// list comes from the host activity.
						ArrayList<Float> interpolatedValues = ConstantsAndUtils.getInterpolatedValues(lambdas, blankValuesArray)[1];
						for(int i=0; i<interpolatedValues.size(); i++) {
							myOutWriterInterpolated.append(interpolatedValues.get(i) + "\n");
						}

						myOutWriter.close();
						fOut.close();
						myOutWriterInterpolated.close();
						fOutInterpolated.close();

						SmartLog.d(TAG, "--- Created " + file.getAbsolutePath() + " and " + interpolatedFile.getAbsolutePath() + " files");
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				// compute the absorbances and save them in a text file
				ArrayList<Float> absorbanceValuesArray = new ArrayList<>();
				// The loop length is the dark list's size, so the reference and blank lists must
				// be at least as long; a shorter one throws IndexOutOfBoundsException, which the
				// outer handler catches, and the method returns null.
				for (int i=0; i<darkValuesArray.size(); i++) {
					float numerator = -1;
					float denominator = -1;
					// The preference selects point-by-point dark subtraction, falling back to the
					// ConstantsAndUtils constant when unset; the other branch subtracts the single
					// mean dark value from every point.
					if(sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
						numerator = refValuesArray.get(i) - darkValuesArray.get(i);
						denominator = blankValuesArray.get(i) - darkValuesArray.get(i);
					}
					else {
						numerator = refValuesArray.get(i) - darkAverageValue;
						denominator = blankValuesArray.get(i) - darkAverageValue;
					}
					float absorbance = 0F;
					// Absorbance is log10 of (reference - dark) / (blank - dark). Example:
					// reference 1100, blank 200 and dark 100 give 1000 / 100 = 10, so an
					// absorbance of 1. A non-positive numerator or denominator yields 0 instead of
					// a logarithm of zero or of a negative ratio.
					if (numerator > 0 && denominator > 0) {
						absorbance = (float) Math.log10(numerator / denominator);
					}
					absorbanceValuesArray.add(absorbance);
				}



				// Same pattern as the blank files: the raw absorbances and their interpolated
				// form, each headed by fileHeader.
				if (ConstantsAndUtils.DEBUG_MODE) {
					File absorbanceFile = new File(directoryForLogFiles, ConstantsAndUtils.absorbanceBlankFileName + ".txt");
					File interpolatedAbsorbanceFile = new File(directoryForLogFiles, ConstantsAndUtils.interpolatedAbsorbanceBlankFileName + ".txt");
					try {
						if (absorbanceFile.exists()) {
							absorbanceFile.delete();
						}
						if (interpolatedAbsorbanceFile.exists()) {
							interpolatedAbsorbanceFile.delete();
						}

						absorbanceFile = new File(directoryForLogFiles, ConstantsAndUtils.absorbanceBlankFileName + ".txt");
						absorbanceFile.createNewFile();

						interpolatedAbsorbanceFile = new File(directoryForLogFiles, ConstantsAndUtils.interpolatedAbsorbanceBlankFileName + ".txt");
						interpolatedAbsorbanceFile.createNewFile();

						FileOutputStream fOutAbsorbance = new FileOutputStream(absorbanceFile);
						OutputStreamWriter myOutWriterAbsorbance = new OutputStreamWriter(fOutAbsorbance);

						FileOutputStream fOutInterpolatedAbsorbance = new FileOutputStream(interpolatedAbsorbanceFile);
						OutputStreamWriter myOutWriterInterpolatedAbsorbance = new OutputStreamWriter(fOutInterpolatedAbsorbance);

						myOutWriterAbsorbance.append(fileHeader);
						myOutWriterInterpolatedAbsorbance.append(fileHeader);

						for(int i=0; i<absorbanceValuesArray.size(); i++) {
							myOutWriterAbsorbance.append(absorbanceValuesArray.get(i) + "\n");
						}

						ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(executorActivity);
						ArrayList<Float> interpolatedValues = ConstantsAndUtils.getInterpolatedValues(lambdas, absorbanceValuesArray)[1];
						for(int i=0; i<interpolatedValues.size(); i++) {
							myOutWriterInterpolatedAbsorbance.append(interpolatedValues.get(i) + "\n");
						}

						myOutWriterAbsorbance.close();
						fOutAbsorbance.close();
						myOutWriterInterpolatedAbsorbance.close();
						fOutInterpolatedAbsorbance.close();

						SmartLog.d(TAG, "--- Created " + absorbanceFile.getAbsolutePath() + " and " + interpolatedAbsorbanceFile.getAbsolutePath() + " files");
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				// filter absorbances and save them as txt
				ArrayList<Float> interpolatedAbsorbance = ConstantsAndUtils.filterAbsorbance(getActivity(), absorbanceValuesArray);

				if (ConstantsAndUtils.DEBUG_MODE) {
					File filteredAbsorbanceFile = new File(directoryForLogFiles, ConstantsAndUtils.filteredAbsorbanceBlankFileName + ".txt");
					File interpolatedFilteredAbsorbanceFile = new File(directoryForLogFiles, ConstantsAndUtils.interpolatedFilteredAbsorbanceBlankFileName + ".txt");
					try {
						if (filteredAbsorbanceFile.exists()) {
							filteredAbsorbanceFile.delete();
						}
						if (interpolatedFilteredAbsorbanceFile.exists()) {
							interpolatedFilteredAbsorbanceFile.delete();
						}

						filteredAbsorbanceFile = new File(directoryForLogFiles, ConstantsAndUtils.filteredAbsorbanceBlankFileName + ".txt");
						filteredAbsorbanceFile.createNewFile();
						interpolatedFilteredAbsorbanceFile = new File(directoryForLogFiles, ConstantsAndUtils.interpolatedFilteredAbsorbanceBlankFileName + ".txt");
						interpolatedFilteredAbsorbanceFile.createNewFile();

						FileOutputStream fOutFilteredAbsorbance = new FileOutputStream(filteredAbsorbanceFile);
						OutputStreamWriter myOutWriterFilteredAbsorbance = new OutputStreamWriter(fOutFilteredAbsorbance);

						FileOutputStream fOutInterpolatedFilteredAbsorbance = new FileOutputStream(interpolatedFilteredAbsorbanceFile);
						OutputStreamWriter myOutWriterInterpolatedFilteredAbsorbance = new OutputStreamWriter(fOutInterpolatedFilteredAbsorbance);

						myOutWriterFilteredAbsorbance.append(fileHeader);
						myOutWriterInterpolatedFilteredAbsorbance.append(fileHeader);

						for(int i=0; i<interpolatedAbsorbance.size(); i++) {
							myOutWriterFilteredAbsorbance.append(interpolatedAbsorbance.get(i) + "\n");
						}

						ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(executorActivity);
						ArrayList<Float> interpolatedValues = ConstantsAndUtils.getInterpolatedValues(lambdas, interpolatedAbsorbance)[1];
						for(int i=0; i<interpolatedValues.size(); i++) {
							myOutWriterInterpolatedFilteredAbsorbance.append(interpolatedValues.get(i) + "\n");
						}

						myOutWriterFilteredAbsorbance.close();
						fOutFilteredAbsorbance.close();
						myOutWriterInterpolatedFilteredAbsorbance.close();
						fOutInterpolatedFilteredAbsorbance.close();

						SmartLog.d(TAG, "--- Created " + filteredAbsorbanceFile.getAbsolutePath() + " and " + interpolatedFilteredAbsorbanceFile.getAbsolutePath() + " files");
					} catch (IOException e) {
						e.printStackTrace();
					}

				}




				// Returned whether or not the debug files were written.
				return resultData;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when readValues is empty or when any step above threw.
		return null;
	}

	private void sendShootMessage(){
		// Runs on the AsyncTask's background thread; the answer arrives later through
		// mMessageSentToBroker, not as a return value.
		NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
	}

	@Override
	public void setData(AnalysisData data) {
		//do nothing
	}

	@Override
	public ExperimentBlockFragment initData(AnalysisData data) {
		return null;
	}


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID:
                // if the storage permission is denied, warn the user and close the activity
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    // An empty result array, as when the request is interrupted, is handled the
                    // same way as a denial.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
	                                // OK closes the whole host activity, not only this page.
	                                getActivity().finish();
                                }
                            })
                            .create()
                            .show();
                }
                return;

            default:
                break;
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
		// Sent on every resume, carrying classId so the receiver of this action can tell which
		// screen is asking.
		Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
		intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	@Override
	public void onStop() {
		// LocalBroadcastManager ignores unregistering a receiver that is not registered, so this
		// is harmless after the unregister in onReceive.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
		super.onStop();
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if (getActivity() != null) {
			// Always unregisters first, so a repeated visible call never leaves the receiver
			// registered twice, which would deliver each broadcast to it twice.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
		}
		if (visible) {
			// The receiver is registered each time the page becomes visible and removed when the
			// page is hidden, in onStop or after a successful spectrum.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
					new IntentFilter("MESSAGE_DELIVERED"));
		}
	}

	/**
	 * AsyncTask used to send the spectrum (shoot) message to the board while a progress dialog is shown.
	 */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			sendShootMessage();
			return null;
		}

		/**
		 * Left empty: the dialog and the button are reset by the receiver when the answer arrives,
		 * not when sending finishes.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the button is disabled and the
			// dialog shown before the command leaves.
			bt_next.setEnabled(false);
			progressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
			progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			// Not cancelable: the dialog closes only when the receiver dismisses it after an
			// answer or an error that is not retried.
			progressDialog.setCancelable(false);
			// Showing a dialog on a finishing activity can throw, so the dialog is skipped in that
			// case.
			if(!executorActivity.isFinishing() && !progressDialog.isShowing())
				progressDialog.show();

		}

    }

}
