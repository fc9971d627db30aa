/*
 * Shows and maintains the list of samples for a read-sample step, and re-reads one sample's
 * spectrum on request. Rows come from one of four sources: a fixed count, chained naming dialogs,
 * automatic kinetic naming, or names recovered from a past analysis. Each source keeps
 * samplesName, the rows manager, the root fragment's tag list and the sibling ReadSampleFragment's
 * count in step. reReadSample registers the broadcast receiver and sends a "spectrum" command from
 * a background task while a progress dialog is shown. The receiver acts only while the root
 * fragment reports a re-read index other than -1. It passes the reply to updateReReadSampleData,
 * which turns the dark, ref and blank step results into blank-corrected absorbances and a color,
 * then returns the new ExperimentAnalysisData to the root fragment. onStop empties the visible
 * rows and onStart rebuilds them from samplesName.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ComposerReadSampleSampleListRowsElement;
import com.calrerio.smart_analysis.utils.ComposerReadSampleSampleListRowsManager;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.ReadSampleSampleListAdapter;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Most members dereference readSampleRootFragment, which only the three-argument constructor sets.
 * Through it the fragment reads and writes tags, the re-reading index, step settings and sibling
 * fragments.
 */
public class ReadSampleSampleListFragment extends Fragment {
	
	/** Log tag. */
	private static final String TAG = "ReadSampleSampleListFrg";
	/** ID of the external storage permission request. */
	private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
	/** Database management object. */
	private MainDbDataSource datasource;
	/** Manages the objects which make up the list in the "SAMPLE LIST" section of the compose the analysis page. */
	private ComposerReadSampleSampleListRowsManager mComposerReadSampleSampleListRowsManager;
	/** Supports the "SAMPLE LIST" section of the compose the analysis page. */
	private ReadSampleSampleListAdapter mAdapter = null;
	/** This fragment. */
	private Fragment fragment = null;
	/** Root fragment of the read sample block. */
	private ReadSampleRootFragment readSampleRootFragment = null;
	/** Layout manager of the sample list. */
	private LinearLayoutManager mLayoutManager = null;
	/** How many samples to process. */
	private int samplesToProcess = 0;
	/** How many samples have been added by the user. */
	private int addedSamples = 0;
	/** Whether the number of samples for the analysis is not predefined. */
	private boolean undefinedSamplesNumber = false;
	/** Contains names of samples used for analysis. */
	private ArrayList<String> samplesName = new ArrayList<>();
	/** Number of samples specified in the add samples dialog. */
	private int specifiedSamplesNumber = 1;
	/** It provides pointers to the application's shared preferences store. */
	private SharedPreferences sharedPref;
	/** Alert shown when the board reports an error. */
	private AlertDialog boardErrorAlert;
	/**
	 * Created in SendShootMessageTask.onPreExecute, so it stays null until the first re-read. The
	 * receiver's success and error paths dismiss it, and so does the negative-absorbance alert's
	 * OK button.
	 */
	private ProgressDialog progressDialog;
	/** Detects single taps on the dialog buttons. */
	private GestureDetector gestureDetector;

	/**
	 * Passed as the requestor id with every command sent from here. The receiver compares it
	 * case-insensitively with the requestor extras, so it ignores replies and errors meant for
	 * other classes that listen on the same action.
	 */
	private String classId = "ReadSampleSampleListFragment";
	/** Receives the messages delivered by the broker. */
	private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An index of -1 means no re-read is in progress, and then every delivered message is
			// ignored.
			if (readSampleRootFragment.getReReadingSampleIndex() != -1) {
				// Get extra data included in the Intent
				String message_type_delivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
				
				// Only a spectrum reply tagged with this classId is consumed here; spectrum
				// replies addressed to other requestors fall through to the error checks and match
				// none of them.
				if(message_type_delivered.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
					Intent intent1 = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

                    SmartLog.d(TAG, "readSampleRootFragment.getReReadingSampleIndex() = " + readSampleRootFragment.getReReadingSampleIndex());
					SmartLog.d(TAG, "Re-read sample data received");
					String absorbanceSpectrumXY;
					
					// In demo mode the board's reply is replaced by a random entry of
					// randomResultsColorAnalysis, so the plot, absorbance and color code below all
					// run on that canned spectrum.
					if(!ConstantsAndUtils.IS_DEMO) {
						absorbanceSpectrumXY = intent.getStringExtra("READ_VALUES");
					} else {
						int randomNum = new Random().nextInt(ConstantsAndUtils.randomResultsColorAnalysis.length);
						absorbanceSpectrumXY = ConstantsAndUtils.randomResultsColorAnalysis[randomNum];
					}

					// The plot fragment is fetched from the root on each reply; when it is null,
					// only the plot update is skipped and processing continues.
					readSamplePlotFragment = readSampleRootFragment.getReadSamplePlotFragment();
					if(readSamplePlotFragment != null) readSamplePlotFragment.setCurrentSpectrumValues(context, absorbanceSpectrumXY);
					
					// A failure while dismissing is only logged, so the spectrum is still
					// processed.
					try {
						if(progressDialog.isShowing()) progressDialog.dismiss();
					} catch (Exception e) {
						SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
					}

					// updateReReadSampleData unregisters this receiver first, so one spectrum
					// reply ends the re-read.
					updateReReadSampleData(absorbanceSpectrumXY);
				} else if(message_type_delivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
					// A board error on the spectrum command re-sends it and keeps the progress
					// dialog up. A board error on any other command closes the dialog and shows
					// boardErrorAlert, unless it is already showing.
					if(intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
						if(intent.getStringExtra("COMMUNICATION_ERROR_COMMAND").equalsIgnoreCase("spectrum")) {
							SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
							NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
						} else {
							try {
								if(progressDialog.isShowing()) progressDialog.dismiss();
							} catch (Exception e) {
								SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
							}

							if(boardErrorAlert != null && !boardErrorAlert.isShowing()) boardErrorAlert.show();
						}
					}
				} else if(message_type_delivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {
					// A communication error on LED switching re-sends led_management_on once for
					// each index from 0 to LEDS_NUMBER - 1. An error on spectrum re-sends that
					// command. Any other command closes the progress dialog and reports the error.
					if(intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
						String error_command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
						if (error_command.equalsIgnoreCase("led_management_on")) {
							SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
							for (int l = 0; l < ConstantsAndUtils.LEDS_NUMBER; l++) {
								HashMap parameters = new HashMap<>();
								parameters.put("parameter_id", "" + l);
								NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
							}
						} else if(error_command.equalsIgnoreCase("spectrum")) {
							SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
							NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
						} else {
							try {
								if(progressDialog.isShowing()) progressDialog.dismiss();
							} catch (Exception e) {
								SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
							}

							// The static flag keeps a second communication-error dialog from
							// opening while one is showing; this dialog's OK button clears it
							// again.
							if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
								ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(R.string.communication_error)
										.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
											}
										}
										);
								// Create the AlertDialog object and show it
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Per-wavelength caches for the raw dark and ref intensities and the blank absorbances.
	 * updateReReadSampleData fills them the first time it runs, when all three are null, and
	 * reuses them for every later re-read.
	 */
	private ArrayList<Float> darkIntensities = null;
	private ArrayList<Float> refIntensities = null;
	private ArrayList<Float> blankAbsorbancies = null;
	/**
	 * Mean of darkIntensities. It stays -1 until the caches are built, and it is used in place of
	 * the per-wavelength dark when that option is off.
	 */
	float darkAverageValue = -1;
	/**
	 * Dark, ref and blank step results that computeColor locates on its first call, while dark is
	 * null. Later calls reuse them.
	 */
	ExperimentAnalysisData dark = null;
	ExperimentAnalysisData ref = null;
	ExperimentAnalysisData blank = null;

	/**
	 * Appends one row for each index from sampleIndex + 1 up to samplesToProcess. For example, (3,
	 * 0) with addedSamples at 0 adds "Sample - 1", "Sample - 2" and "Sample - 3". The base name is
	 * providedKineticSampleName, or R.string.sample when that is empty. The root state is saved
	 * once, after all the rows have been added.
	 */
	private void createKineticModeSamples(int samplesToProcess, final int sampleIndex) {
		int i = sampleIndex + 1;
		while(i <= samplesToProcess) {
			String sampleName = "";

			if ("".equals(ConstantsAndUtils.providedKineticSampleName)) {
				sampleName = getActivity().getResources().getString(R.string.sample);
			} else {
				sampleName = ConstantsAndUtils.providedKineticSampleName;
			}

			// samplesName and the row use the "name - n" form, while the autocomplete list below
			// receives the bare base name and the "name n" form without the dash.
			samplesName.add(sampleName + " - " + (addedSamples + 1));

			if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(sampleName)) {
				ConstantsAndUtils.sampleNamesPreviouslyProvided.add(sampleName);
			}
			mComposerReadSampleSampleListRowsManager.addSampleToBottom(new ComposerReadSampleSampleListRowsElement(sampleName + " - " + (addedSamples + 1)));

			if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(sampleName + " " + (addedSamples + 1))) {
				ConstantsAndUtils.sampleNamesPreviouslyProvided.add(sampleName + " " + (addedSamples + 1));
			}

			// The null tag entry keeps the root's tag list aligned by index with samplesName.
			// updateReReadSampleData looks up both lists with the same re-reading index.
			readSampleRootFragment.getTags().add(null);
			// Inserting at getItemCount() - 1 depends on the row just added to the manager being
			// counted by the adapter, which was built over the manager's sample list in
			// onCreateView.
			mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
			addedSamples++;

			ReadSampleFragment rsf = readSampleRootFragment.getReadSampleFragment();

			if(rsf != null) {
				// The sibling fragment receives the running total after each insertion, not the
				// final count.
				rsf.setSamplesToProcess(addedSamples);
				rsf.updateDescriptionTextView();
			} else {
				SmartLog.d(TAG, "Error updating number of samples to be processed.");
			}

			i++;
		}

		readSampleRootFragment.saveState();
	}

	/**
	 * The spectrum type stamped on each re-read result; nothing in this class reassigns it.
	 */
	private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;
	/** Request command used to receive a spectrum. */
	private void sendShootMessage() {
		// Runs on the background thread of SendShootMessageTask; the reply arrives later through
		// mMessageSentToBroker.
		NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
	}
	
	/**
	 *Main interface of the tab used in the "SAMPLE LIST" section of the Composer page.
	 */
	@SuppressLint("ValidFragment")
	public ReadSampleSampleListFragment(int samplesToProcess, boolean undefinedSamplesNumber, ReadSampleRootFragment readSampleRootFragment) {
		// undefinedSamplesNumber chooses, in onCreateView, between the add button with user
		// dialogs and a fixed list of samplesToProcess rows named "Sample 1" to "Sample N".
		this.samplesToProcess = samplesToProcess;
		this.undefinedSamplesNumber = undefinedSamplesNumber;
		this.readSampleRootFragment = readSampleRootFragment;
	}

	/**
	 * Android re-creates fragments through the no-argument constructor, and this one sets no
	 * fields, so readSampleRootFragment stays null and samplesToProcess stays 0.
	 */
	public ReadSampleSampleListFragment() {

	}
	
	/**
	 * Opens one naming dialog per sample and chains them. OK adds a single sample and opens the
	 * dialog for the next index while firstProcessedSampleIndex + 1 < samplesToCreateCount, so a
	 * count of 3 gives dialogs for 1, 2 and 3 of 3. OK-all adds every remaining sample under a
	 * default name. Cancel ends the chain with nothing further added. gestureDetector must already
	 * exist, which means onCreateView has run.
	 */
	public void addSample(final int samplesToCreateCount, final int firstProcessedSampleIndex) {
		final Dialog alertDialogBuilder = new Dialog(getActivity());
		alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
		alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
		TextView titleTextView = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
		// The title shows a 1-based position and the total, for example 2 and 4 for the second of
		// four dialogs.
		titleTextView.setText(getResources().getString(R.string.add_sample,firstProcessedSampleIndex + 1, samplesToCreateCount));
		final AutoCompleteTextView input = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
		input.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });

        // Suggestions are a snapshot of sampleNamesPreviouslyProvided taken when the dialog opens.
        // Names added later only appear in dialogs that open after them.
        String[] array = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[ConstantsAndUtils.sampleNamesPreviouslyProvided.size()]);
        input.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.autocomplete_sample_names, array));

		alertDialogBuilder.setCancelable(false);
		// The prefilled name is numbered from the current row count, so with 2 rows it reads
		// "Sample 3". An emptied field is instead numbered from addedSamples + 1.
		input.setText(getActivity().getResources().getString(R.string.sample) + " " + (mComposerReadSampleSampleListRowsManager.getSampleList(). size() + 1));
		final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
		Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
		Button okAllButton = (Button) alertDialogBuilder.findViewById(R.id.okAllButton);

		// With fewer than two samples to name there is nothing left to batch, so OK-all is hidden.
		if (samplesToCreateCount < 2) {
			okAllButton.setVisibility(View.GONE);
		}

		// Each button uses a touch listener so it can tint itself while pressed and clear the tint
		// on release or cancel. It acts only when gestureDetector.onTouchEvent returns true, and
		// it consumes every event by returning true.
		cancelButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					default:
						break;
				}

				// Cancel closes only the current dialog. No sample is added and no further dialog
				// in the chain opens.
				if (gestureDetector.onTouchEvent(event)) {
					((ExecutorActivity) getActivity()).hideSoftKeyboard(cancelButton);
					if (alertDialogBuilder.isShowing()) {
						try {
							alertDialogBuilder.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
							SmartLog.e(TAG, "Error showing Dialog");
						}
					}
				}

				return true;
			}
		});

		okButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					default:
						break;
				}

				if (gestureDetector.onTouchEvent(event)) {
					// A name containing a double quote is refused with a toast and the dialog
					// stays open. The input filter alone does not decide this.
					if (input.getText().toString().contains("\"")) {
						Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
					} else {
						// A non-empty name already in samplesName is rejected with a toast and the
						// dialog stays open.
						if (!input.getText().toString().equals("") && samplesName.indexOf(input.getText().toString()) != -1) {
							// The early return skips the dismissal below, so the user can edit the
							// duplicate name in the same dialog.
							Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
							return true;
						} else {
							// An empty field becomes "Sample n" with n = addedSamples + 1, and
							// that name also goes into the autocomplete list. A typed name is
							// added only to samplesName and the rows, not to the suggestions.
							if (input.getText().toString().equals("")) {
								mComposerReadSampleSampleListRowsManager.addSampleToBottom(new ComposerReadSampleSampleListRowsElement(getActivity().getResources().getString(R.string.sample) + " " + (addedSamples + 1)));
								samplesName.add(getActivity().getResources().getString(R.string.sample) + " " + (addedSamples + 1));

								if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(getActivity().getResources().getString(R.string.sample) + " " + (addedSamples + 1))) {
									ConstantsAndUtils.sampleNamesPreviouslyProvided.add(getActivity().getResources().getString(R.string.sample) + " " + (addedSamples + 1));
								}

								readSampleRootFragment.getTags().add(null);
							} else {
								String sampleName = input.getText().toString();
								mComposerReadSampleSampleListRowsManager.addSampleToBottom(new ComposerReadSampleSampleListRowsElement(sampleName));
								samplesName.add(sampleName);
								readSampleRootFragment.getTags().add(null);
							}

							// The order here is: notify the adapter, increment addedSamples, save
							// the root state, then push the new count to ReadSampleFragment. Every
							// add path in this class follows the same order.
							mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
							addedSamples++;

							readSampleRootFragment.saveState();

							ReadSampleFragment readSampleFragment = readSampleRootFragment.getReadSampleFragment();
							if (readSampleFragment != null) {
								readSampleFragment.setSamplesToProcess(addedSamples);
								readSampleFragment.updateDescriptionTextView();
							} else {
								SmartLog.d(TAG, "Error updating number of samples to be processed.");
							}

							// The next dialog is created and shown before this one is dismissed
							// below. The last dialog of the chain hides the keyboard instead.
							if (firstProcessedSampleIndex + 1 < samplesToCreateCount) {
								addSample(samplesToCreateCount, firstProcessedSampleIndex + 1);
							} else {
								((ExecutorActivity) getActivity()).hideSoftKeyboard(cancelButton);
							}
						}

						// Reached after an accepted name and after the double-quote toast; only
						// the duplicate case returns early. This dismissal is therefore also what
						// closes the dialog after the invalid-character toast.
						if (alertDialogBuilder.isShowing()) {
							try {
								alertDialogBuilder.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
								SmartLog.e(TAG, "Error showing Dialog");
							}
						}
					}
				}

				return true;
			}
		});

		okAllButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					default:
						break;
				}

				if (gestureDetector.onTouchEvent(event)) {
					((ExecutorActivity) getActivity()).hideSoftKeyboard(cancelButton);

					// Adds every sample from the current dialog's index to the end under default
					// names, ignoring the text typed in the field. At dialog index 1 of 4, for
					// example, it adds three samples numbered from addedSamples + 1.
					for (int k = firstProcessedSampleIndex; k < samplesToCreateCount; k++) {
						mComposerReadSampleSampleListRowsManager.addSampleToBottom(new ComposerReadSampleSampleListRowsElement(getActivity().getResources().getString(R.string.sample) + " " + (addedSamples + 1)));
						samplesName.add(getActivity().getResources().getString(R.string.sample) + " " + (addedSamples + 1));

						if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(getActivity().getResources().getString(R.string.sample) + " " + (addedSamples + 1))) {
							ConstantsAndUtils.sampleNamesPreviouslyProvided.add(getActivity().getResources().getString(R.string.sample) + " " + (addedSamples + 1));
						}

						readSampleRootFragment.getTags().add(null);
						mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);

						addedSamples++;
						ReadSampleFragment readSampleFragment = readSampleRootFragment.getReadSampleFragment();

						if (readSampleFragment != null) {
							readSampleFragment.setSamplesToProcess(addedSamples);
							readSampleFragment.updateDescriptionTextView();
						} else {
							SmartLog.d(TAG, "Error updating number of samples to be processed.");
						}
					}

					// The state is saved once for the whole batch rather than once per sample.
					readSampleRootFragment.saveState();

					if (alertDialogBuilder.isShowing()) {
						try {
							alertDialogBuilder.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
							SmartLog.e(TAG, "Error showing Dialog");
						}
					}
				}

				return true;
			}
		});

		// display alert
		try {
			// A failure to show the dialog is logged, and the click that opened it has no further
			// effect.
			alertDialogBuilder.show();
		} catch (Exception e) {
			e.printStackTrace();
			SmartLog.e(TAG, "Error showing AlertDialog.");
		}
	}
	
	/**
	 * Removes the name at sampleIndex and lowers samplesToProcess. addedSamples drops only when
	 * undefinedSamplesNumber is set. The visible row is removed separately by
	 * updateDataSetToDeleteSample, and the root's tag list is not touched here.
	 */
	public void deletedSample(int sampleIndex) {
		if (undefinedSamplesNumber) {
			addedSamples--;
		}

		samplesName.remove(sampleIndex);
		samplesToProcess--;
	}
	
	public ReadSampleSampleListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Adds rows for sampleNamesList positions averageValue to samplesToRecreate - 1. For example,
	 * (3, 0, names) adds names 0, 1 and 2 to the rows and to samplesName, raising addedSamples by
	 * one for each. This path adds no tags and sends no adapter notification.
	 */
	public void recreateSamplesOnAnalysisRecover(int samplesToRecreate, final int averageValue, ArrayList<String> sampleNamesList) {
		// The manager is created here when onCreateView has not yet made it; onCreateView then
		// reuses it.
		if (mComposerReadSampleSampleListRowsManager == null) {
			mComposerReadSampleSampleListRowsManager = new ComposerReadSampleSampleListRowsManager();
		}

		int i = averageValue + 1;

		while (i <= samplesToRecreate) {
			mComposerReadSampleSampleListRowsManager.addSampleToBottom(new ComposerReadSampleSampleListRowsElement(sampleNamesList.get(i - 1)));
			samplesName.add(sampleNamesList.get(i - 1));
			addedSamples++;

			ReadSampleFragment rsf = readSampleRootFragment.getReadSampleFragment();
			if (rsf != null) {
				rsf.setSamplesToProcess(addedSamples);
				rsf.updateDescriptionTextView();
			} else {
				SmartLog.d(TAG, "Error updating number of samples to be processed.");
			}
			i++;
		}

		// Reapplies the root's shared delta-E reference once the rows exist, and only when one is
		// set.
		RefForDeltaE refForDeltaE = readSampleRootFragment.getRefForDeltaEForAllSamples();
		if (refForDeltaE != null) {
			setDeltaRefInSamplesList(refForDeltaE);
		}
	}

	public ArrayList<String> getSamplesName() {
		return samplesName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.analysis_block_read_sample_sample_list_fragment, container, false);
		// The preferences read here back the dark-mode switch in updateReReadSampleData and
		// computeColor.
		datasource = new MainDbDataSource(getActivity());
		// retrieve sp file key and initialize sp
		sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key),	Context.MODE_PRIVATE);
		// addSample's touch listeners rely on this detector, so naming dialogs can only open after
		// this view has been created.
		gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
		// define this block alert
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Add the message and the button
		builder.setMessage(R.string.board_error)
		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
		// Create the AlertDialog object
		boardErrorAlert = builder.create();
		// Set the fragment
		fragment = this;
		//Create the object which will populate the "SAMPLE LIST" section of the compose page
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvReadSampleSampleList);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mLayoutManager.scrollToPosition(0);
		recyclerView.setLayoutManager(mLayoutManager);
		// Tell the component what is the list of items that will require to be show on the "SAMPLE LIST" section of the compose page. The list is defined by mComposerReadSampleSampleListRowsManager
		if (mComposerReadSampleSampleListRowsManager == null) {
			mComposerReadSampleSampleListRowsManager = new ComposerReadSampleSampleListRowsManager();
		}
		// The adapter is given the manager's sample list and the root fragment. Rename and delete
		// pass that same list back through setDataSet.
		mAdapter = new ReadSampleSampleListAdapter(getActivity(), mComposerReadSampleSampleListRowsManager.getSampleList(), readSampleRootFragment);
		recyclerView.setAdapter(mAdapter);
		// This listener does not intercept any touch event.
		recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			        @Override
					public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
				    }
					
					@Override
					public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
						return false;
					}
					
					@Override
					public void onTouchEvent(RecyclerView rv, MotionEvent e) {
					}
			    }
		);
		//update sampleName box colors.
		ArrayList<ArrayList<Float>> computedColorList = readSampleRootFragment.getColorResultsList();

		// Applies stored color results to the sample boxes by index. computeColor lays out a
		// result as Chroma, Hue, L, a, b, A420, A520 and A620, going by its log labels.
		for(int i = 0; i < computedColorList.size(); i++) {
			ArrayList<Float> computedColor = computedColorList.get(i);
			// Indexes 2, 3 and 4 are passed to LABToColor as L, a and b, which yields the ARGB
			// color of the box.
			updateRGBColor(i, ColorUtils.LABToColor(computedColor.get(2), computedColor.get(3), computedColor.get(4)));
			//Validate absorbance in A420, A520, A620 on loading. If negative values, the info button in the sample name box is created.

			if(Float.compare(computedColor.get(0), 0f) >= 0 && Float.compare(computedColor.get(2), 0f) >= 0 &&
				Float.compare(computedColor.get(5), 0f) >= 0 && Float.compare(computedColor.get(6), 0f) >= 0 &&
				Float.compare(computedColor.get(7), 0f) >= 0) {
				// The box hides its info button only when indexes 0, 2, 5, 6 and 7 are all at
				// least 0; an A520 of -0.02, for example, shows it. A re-read instead allows
				// values down to -0.1.
				toggleInfoButton(i, false);
			} else {
				toggleInfoButton(i, true);
			}
		}

		// Kinetic naming needs both the feature flag and the user's kinetic mode, and it takes
		// priority over the other modes. Recovery is not checked in this branch.
		if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {

			createKineticModeSamples(samplesToProcess, 0);

		} else {

			if(undefinedSamplesNumber) { // The number of samples is not known in advance.

				FloatingActionButton horizontalMenuPANDAUserButton = (FloatingActionButton) view.findViewById(R.id.addButton);
				horizontalMenuPANDAUserButton.show();
				//This listener will handle the add samples button click.
				horizontalMenuPANDAUserButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Once MAX_SAMPLE_NUMBER_PER_COLOR_SESSION samples exist, the add button
						// only shows a toast. The dialog title states how many slots are left.
						if (addedSamples < ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION) {
							final Dialog alertDialogBuilder = new Dialog(getActivity());
							alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
							alertDialogBuilder.setContentView(R.layout.add_samples_dialog);
							alertDialogBuilder.setCancelable(false);
							final TextView samplesNumberEditText = (TextView) alertDialogBuilder.findViewById(R.id.samplesNumberEditText);
							final TextView titleTextView = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);

							titleTextView.setText(getString(R.string.samples_number_limited, ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION - addedSamples));
							Button plusButton = (Button) alertDialogBuilder.findViewById(R.id.plusButton);
							Button minusButton = (Button) alertDialogBuilder.findViewById(R.id.minusButton);
							Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
							Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
							cancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									alertDialogBuilder.dismiss();
								}
							});
							minusButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// The count cannot go below 1.
									if (specifiedSamplesNumber > 1) {
										specifiedSamplesNumber--;
										samplesNumberEditText.setText("" + specifiedSamplesNumber);
									}
								}
							});
							plusButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// The count can rise only while the new total stays within the
									// session maximum. With a maximum of 10 and 7 samples already
									// added, plus stops at 3 and shows a toast.
									if (specifiedSamplesNumber + addedSamples < ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION) {
										specifiedSamplesNumber++;
										samplesNumberEditText.setText("" + specifiedSamplesNumber);
									} else {
										Toast.makeText(getActivity(), getResources().getString(R.string.more_than_max_number_of_samples_specified, ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION), Toast.LENGTH_SHORT).show();
									}
								}
							});
							okButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									((ExecutorActivity) getActivity()).hideSoftKeyboard(samplesNumberEditText);
									// Starts the naming chain at index 0 and resets the count to 1
									// for the next use of the dialog. Cancel leaves
									// specifiedSamplesNumber as it was.
									addSample(specifiedSamplesNumber, 0);
									specifiedSamplesNumber = 1;
									alertDialogBuilder.dismiss();
								}
							});
							alertDialogBuilder.show();
						} else {
							Toast.makeText(getActivity(), getResources().getString(R.string.more_than_max_number_of_samples_specified, ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION), Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				// Fixed mode only prepares names and null tags here; onStart adds the visible
				// rows.
				for (int i = 0; i < samplesToProcess; i++) {
					samplesName.add(getActivity().getResources().getString(R.string.sample) + " " + (i + 1));
					readSampleRootFragment.getTags().add(null);
				}
			}

			// Recovery runs once, because the root's flag is reset right after. It rebuilds rows
			// for the first samplesToProcess recovered names and reapplies the delta-E reference.
			if (readSampleRootFragment.isRecoverFromPastAnalysis()) {
				recreateSamplesOnAnalysisRecover(samplesToProcess, 0, readSampleRootFragment.getSampleNamesList());
				setDeltaRefInSamplesList(readSampleRootFragment.getRefForDeltaEForAllSamples());
				readSampleRootFragment.resetRecoverFromPastAnalysis();
			}
		}
		return view;
	}

	@Override
	public void onDestroy() {
		// Removes the receiver in case a re-read is still waiting for its reply when the fragment
		// is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
		super.onDestroy();
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Rebuilds the rows that onStop cleared. Fixed mode adds the first samplesToProcess names.
		// Undefined mode rebuilds all addedSamples names, but only when there are fewer rows than
		// that: after a stop with 4 added samples and 0 rows it adds 4, while on the first start
		// it adds none.
		if(!undefinedSamplesNumber) {
			for (int k = 0; k < samplesToProcess; k++) {
				mComposerReadSampleSampleListRowsManager.addSampleToBottom(new ComposerReadSampleSampleListRowsElement(samplesName.get(k)));
				mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
			}
		} else if(addedSamples > mComposerReadSampleSampleListRowsManager.getSampleList().size()) {
			for(int k=0; k < addedSamples; k++) {
				mComposerReadSampleSampleListRowsManager.addSampleToBottom(new ComposerReadSampleSampleListRowsElement(samplesName.get(k)));
				mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Rows are emptied on stop while samplesName and addedSamples are kept, so onStart can
		// rebuild the rows from them.
		mComposerReadSampleSampleListRowsManager.removeAllSamples();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * onPreExecute runs on the UI thread and shows a modal progress dialog, then doInBackground
	 * sends the command. onPostExecute does nothing, because the dialog is closed when the reply
	 * or error broadcast arrives.
	 */
	private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			sendShootMessage();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
			progressDialog.setMessage(getActivity().getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			// The dialog is not shown if the activity is already finishing.
			if (!getActivity().isFinishing() && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}

	private ReadSamplePlotFragment readSamplePlotFragment;

	/**
	 *Used to update the colore of a sample box.
	 */
	public void updateRGBColor(int position, int rgbColor) {
		// Delegates to the adapter; position is a row index in the adapter's list.
		mAdapter.updateRGBColor(position, rgbColor);
	}

	/**
	 *Used to update the visibility of the info button for a sample box.
	 */
	public void toggleInfoButton(int position, boolean visible) {
		mAdapter.toggleInfoButton(position, visible);
	}

	/**
	 *Used to update the box name of every sample box when it ID has been set.
	 */
	public void updateDataSetAfterSampleIdSet() {
		mAdapter.updateDataSet();
	}

	/**
	 *Used to update de sample name of a sample box when the user chooses rename on the composer.
	 */
	public void updateDataSetToRenameSample(int position, String sampleName) {
		// Updates the row's element in place and hands the same list back to the adapter.
		// samplesName is not changed here.
		mComposerReadSampleSampleListRowsManager.getSampleList().get(position).setSampleName(sampleName);
		mAdapter.setDataSet(mComposerReadSampleSampleListRowsManager.getSampleList());
	}

	/**
	 *Used to delete a sample box when the user chooses delete on the Composer.
	 */
	public void updateDataSetToDeleteSample(int position) {
		// Removes only the visible row; deletedSample keeps samplesName and the counters in step.
		mComposerReadSampleSampleListRowsManager.getSampleList().remove(position);
		mAdapter.setDataSet(mComposerReadSampleSampleListRowsManager.getSampleList());
	}
	
	/**
	 * The receiver is registered before the command is sent, so the reply cannot arrive before
	 * anyone listens. The root's re-reading index must already be set, or the receiver ignores the
	 * reply.
	 */
	public void reReadSample() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
				new IntentFilter("MESSAGE_DELIVERED"));	
		new SendShootMessageTask().execute();
	}
	
	public void updateReReadSampleData(String absorbanceXYSpectrum) {
		SmartLog.e(TAG, "UNREGISTERED receiver");
		// The receiver is unregistered first, so a duplicate reply cannot start a second run.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);

        SmartLog.d(TAG, "Analysis of re-read sample ended");

		// An empty spectrum is only logged, and the root fragment is not given a result.
		if (!"".equals(absorbanceXYSpectrum)) {
			ExperimentAnalysisData blockExperimentResult;
			// A string that splits into exactly two comma-separated parts is rejoined with a
			// point, so "0,5" becomes "0.5". A multi-value spectrum splits into more than two
			// parts and is left unchanged. The plot fragment has already received the unconverted
			// string.
			if(absorbanceXYSpectrum.split(",").length == 2) {
				absorbanceXYSpectrum = absorbanceXYSpectrum.split(",")[0] + "." + absorbanceXYSpectrum.split(",")[1];
			}
			
			String currentSamplePlotName = getSamplesName().get(readSampleRootFragment.getReReadingSampleIndex());
			SmartLog.d(TAG, "getOutputAnalysisData: sampleName = " + currentSamplePlotName);
			// The tags may be the null placeholder added with the row, in which case no tag is
			// attached.
			ArrayList<SampleTag> sampleTags = readSampleRootFragment.getTags().get(readSampleRootFragment.getReReadingSampleIndex());
			float opticalPathValue = readSampleRootFragment.getOpticalPathValue();

			// The result records the current timestamp, both temperature sensors, the battery
			// level and the root's block id and optical path.
			blockExperimentResult = new ExperimentAnalysisData(spectrumType, absorbanceXYSpectrum, currentSamplePlotName, readSampleRootFragment.getBlockId(), "READ_SAMPLE_BLOCK", "", "", opticalPathValue,
					"", "", -1, System.currentTimeMillis(), "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2, -1, -1, "", ConstantsAndUtils.currentBattery);

			if (sampleTags != null) {
				for (SampleTag tag : sampleTags) {
					blockExperimentResult.addTag(tag);
				}
			}

            SmartLog.d(TAG, "Creating ExperimentAnalysisData for sample named " + currentSamplePlotName + " of block having id " + readSampleRootFragment.getBlockId());

			String filesDirectory = ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH;
			File folder = new File(filesDirectory);
			String logFilesDirectory = ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/";
			File folder2 = new File(logFilesDirectory);
			SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
			// These preference values, with defaults of 250, 1, 25, true and 0 for each LED, serve
			// only to build the text header exp written at the top of every debug file.
			float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250f);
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
			String exp = "experiment name: " + ((ExecutorActivity) getActivity()).getExperimentName() + "\nexposition: " + exposition + "\nfilter: " + filter + "\naverage: " + average + "\ngain: " + gain + "\n" +
					"led1: " + led1 + "\nled2: " + led2 + "\nled3: " + led3 + "\nled4: " + led4 + "\nled5: " + led5 + "\nled6: " + led6 + "\nled7: " + led7 + "\nled8: " + led8 + "\nled9: " + led9
					+ "\nled10: " + led10 + "\nled11: " + led11 + "\nled12: " + led12 + "\nName: " + currentSamplePlotName + "\n";
			// Each comma-separated value must parse as a float, or NumberFormatException escapes
			// this method.
			String[] readValues = blockExperimentResult.getReadValues().split(",");
			ArrayList<Float> rawAbsorbances = new ArrayList<>();
			
			for(String item : readValues) {
				rawAbsorbances.add(Float.parseFloat(item));
			}
			
    		if (ConstantsAndUtils.DEBUG_MODE) {
				if (!folder.exists()) folder.mkdirs();
				if (!folder2.exists()) folder2.mkdirs();
				// Debug file names add the sample name with spaces turned into underscores, so
				// "Sample 2" gives prefix_Sample_2.txt. An existing file is deleted and written
				// again, so each sample keeps only its latest re-read.
				String intensityFileNameForSave = ConstantsAndUtils.intensityFileName + "_" + currentSamplePlotName.replace(" ", "_");
				String interpolatedIntensityFileNameForSave = ConstantsAndUtils.interpolatedIntensityFileName + "_" + currentSamplePlotName.replace(" ", "_");
				File intensityFile = new File(folder2, intensityFileNameForSave + ".txt");
				File interpolatedIntensityFile = new File(folder2, interpolatedIntensityFileNameForSave + ".txt");
				
				try {
					if (intensityFile.exists()) {
						SmartLog.d(TAG, "Deleting file " + intensityFile.getAbsolutePath() + "...");
						intensityFile.delete();
					}

					if (interpolatedIntensityFile.exists()) {
						SmartLog.d(TAG, "Deleting file " + interpolatedIntensityFile.getAbsolutePath() + "...");
						interpolatedIntensityFile.delete();
					}

					intensityFileNameForSave = intensityFileNameForSave + ".txt";
					File fileToSave = new File(folder2, intensityFileNameForSave);
					fileToSave.createNewFile();
					interpolatedIntensityFileNameForSave = interpolatedIntensityFileNameForSave + ".txt";
					File interpolatedFileToSave = new File(folder2, interpolatedIntensityFileNameForSave);
					interpolatedFileToSave.createNewFile();
					FileOutputStream fOut = new FileOutputStream(fileToSave);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					FileOutputStream fOut2 = new FileOutputStream(interpolatedFileToSave);
					OutputStreamWriter myOutWriter2 = new OutputStreamWriter(fOut2);
					myOutWriter.append(exp);
					myOutWriter2.append(exp);

					for (int iv = 0; iv < rawAbsorbances.size(); iv++) {
						myOutWriter.append(rawAbsorbances.get(iv) + "\n");
					}

					// getInterpolatedValues returns an array whose element 1 holds the values on
					// the interpolated grid; that element is what gets written.
					ArrayList<Float> interpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), rawAbsorbances)[1];
					for (int iv = 0; iv < interpolatedValues.size(); iv++) {
						myOutWriter2.append(interpolatedValues.get(iv) + "\n");
					}

					myOutWriter.close();
					fOut.close();
					myOutWriter2.close();
					fOut2.close();

                    SmartLog.d(TAG, "--- Created " + fileToSave.getAbsolutePath() + " and " + interpolatedFileToSave.getAbsolutePath() + " files");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The caches are built once. Later re-reads reuse these dark, ref and blank values
			// even if the activity's step results change.
			if(darkIntensities == null && refIntensities == null && blankAbsorbancies == null) {
				darkIntensities = new ArrayList<>();
				refIntensities = new ArrayList<>();
				blankAbsorbancies = new ArrayList<>();
				ArrayList<Float> blankIntensities = new ArrayList<>();

				// Step results are sorted by their getX() type. Several results of the same type
				// are appended one after another into the same list.
				for(ExperimentAnalysisData experimentAnalysisData : ((ExecutorActivity) getActivity()).getStepResults()) {
					String stepType = experimentAnalysisData.getX();

					if(stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
						String[] data = experimentAnalysisData.getReadValues().split(",");
						for(String item : data) {
							darkIntensities.add(Float.parseFloat(item));
						}
					} else if(stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
						String[] data = experimentAnalysisData.getReadValues().split(",");
						for(String item : data) {
							refIntensities.add(Float.parseFloat(item));
						}
					} else if(stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
						String[] data = experimentAnalysisData.getReadValues().split(",");
						for(String item : data) {
							blankIntensities.add(Float.parseFloat(item));
						}
					}
				}

				float averageDarkIntensities = 0;

				for(int i = 0; i < darkIntensities.size(); i++) {
					averageDarkIntensities = averageDarkIntensities + darkIntensities.get(i);
				}

				// With no dark step this computes 0/0, which is NaN; the loops below then run zero
				// times and every absorbance list stays empty.
				averageDarkIntensities = averageDarkIntensities / (float) darkIntensities.size();
				darkAverageValue = averageDarkIntensities;

				for(int k = 0; k < darkIntensities.size(); k++) {
					float current_micSens1;
					float current_micSens2;

					// The preference, which defaults to a constant, chooses between subtracting
					// the dark at each wavelength and subtracting the mean dark. refIntensities
					// must be at least as long as darkIntensities.
					if(sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
						// refIntensities, and blankIntensities unless it is empty, must have at
						// least as many entries as darkIntensities, or get(k) throws.
						current_micSens1 = refIntensities.get(k) - darkIntensities.get(k);
						current_micSens2 = blankIntensities.isEmpty() ? 0 : blankIntensities.get(k) - darkIntensities.get(k);
					} else {
						current_micSens1 = refIntensities.get(k) - averageDarkIntensities;
						current_micSens2 = blankIntensities.isEmpty() ? 0 : blankIntensities.get(k) - averageDarkIntensities;
					}

					float blankAbsorbance;

					// Blank absorbance is log10((ref - dark) / (blank - dark)); ref - dark = 1000
					// and blank - dark = 100 give 1.0. Without a blank the denominator is 0, so
					// the blank absorbance at every wavelength is 0.
					if(current_micSens1 > 0 && current_micSens2 > 0) {
						float base10 = current_micSens1 / current_micSens2;
						blankAbsorbance = (float) Math.log10(base10);
					} else {
						blankAbsorbance = 0;
					}

					blankAbsorbancies.add(blankAbsorbance);
				}
			}
			//current absorbance spectrum
			ArrayList<Float> absorbancies = new ArrayList<>();

			// The loop runs over the dark length, so the sample spectrum must have at least that
			// many values.
			for(int i = 0; i < darkIntensities.size(); i++) {
				float current_mic1;
				float current_mic2;

				if(sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
					current_mic1 = refIntensities.get(i) - darkIntensities.get(i);
					current_mic2 = rawAbsorbances.get(i) - darkIntensities.get(i);
				} else {
					current_mic1 = refIntensities.get(i) - darkAverageValue;
					current_mic2 = rawAbsorbances.get(i) - darkAverageValue;
				}

				float absorbance;

				// For example, ref - dark = 1000 and sample - dark = 10 give log10(100) = 2, and a
				// blank of 1.0 leaves 1.0. A non-positive difference gives 0.
				if(current_mic1 > 0 && current_mic2 > 0) {
					float base10 = current_mic1 / current_mic2;
					absorbance = (float) Math.log10(base10);
					//Corrección de blanco de primera absorbancia.
					absorbance = absorbance - blankAbsorbancies.get(i);
				} else {
					absorbance = 0;
				}

				absorbancies.add(absorbance);
			}

			if(ConstantsAndUtils.DEBUG_MODE) {
				try {
					String absorbanciesFileNameForSave = ConstantsAndUtils.absorbanceFileName + "_" + currentSamplePlotName.replace(" ", "_");
					String interpolatedAbsorbanciesFileNameForSave = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + currentSamplePlotName.replace(" ", "_");
					File absorbanciesFile = new File(folder2, absorbanciesFileNameForSave + ".txt");
					File interpolatedAbsorbanciesFile = new File(folder2, interpolatedAbsorbanciesFileNameForSave + ".txt");

					if (absorbanciesFile.exists()) {
						absorbanciesFile.delete();
					}

					if (interpolatedAbsorbanciesFile.exists()) {
						interpolatedAbsorbanciesFile.delete();
					}

					absorbanciesFileNameForSave = absorbanciesFileNameForSave + ".txt";
					File fileToSave = new File(folder2, absorbanciesFileNameForSave);
					fileToSave.createNewFile();
					interpolatedAbsorbanciesFileNameForSave = interpolatedAbsorbanciesFileNameForSave + ".txt";
					File interpolatedFileToSave = new File(folder2, interpolatedAbsorbanciesFileNameForSave);
					interpolatedFileToSave.createNewFile();
					FileOutputStream fOut = new FileOutputStream(fileToSave);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					FileOutputStream fOut2 = new FileOutputStream(interpolatedFileToSave);
					OutputStreamWriter myOutWriter2 = new OutputStreamWriter(fOut2);
					myOutWriter.append(exp);
					myOutWriter2.append(exp);

					for (int iv = 0; iv < absorbancies.size(); iv++) {
						myOutWriter.append(absorbancies.get(iv) + "\n");
					}

					ArrayList<Float> interpolatedValues2 = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), absorbancies)[1];
					for (int iv = 0; iv < interpolatedValues2.size(); iv++) {
						myOutWriter2.append(interpolatedValues2.get(iv) + "\n");
					}

					myOutWriter.close();
					fOut.close();
					myOutWriter2.close();
					fOut2.close();

                    SmartLog.d(TAG, "--- Created " + fileToSave.getAbsolutePath() + " and " + interpolatedFileToSave.getAbsolutePath() + " files");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// FILTERED ABSORBANCES
			ArrayList<Float> filteredAbsorbances = ConstantsAndUtils.filterAbsorbance(getActivity(), absorbancies);
			
			readSamplePlotFragment = readSampleRootFragment.getReadSamplePlotFragment();
			if(readSamplePlotFragment != null) readSamplePlotFragment.setCurrentSpectrumFilteredAbsorbances(filteredAbsorbances);

			if(ConstantsAndUtils.DEBUG_MODE) {
				try {
					String absorbanciesFileNameForSave = ConstantsAndUtils.filteredAbsorbanceSampleFileName + "_" + currentSamplePlotName.replace(" ", "_");
					String interpolatedAbsorbanciesFileNameForSave = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + "_" + currentSamplePlotName.replace(" ", "_");
					File absorbanciesFile = new File(folder2, absorbanciesFileNameForSave + ".txt");
					File interpolatedAbsorbanciesFile = new File(folder2, interpolatedAbsorbanciesFileNameForSave + ".txt");

					if (absorbanciesFile.exists()) {
						absorbanciesFile.delete();
					}

					absorbanciesFileNameForSave = absorbanciesFileNameForSave + ".txt";
					File fileToSave = new File(folder2, absorbanciesFileNameForSave);
					fileToSave.createNewFile();
					interpolatedAbsorbanciesFileNameForSave = interpolatedAbsorbanciesFileNameForSave + ".txt";
					File interpolatedFileToSave = new File(folder2, interpolatedAbsorbanciesFileNameForSave);
					interpolatedFileToSave.createNewFile();
					FileOutputStream fOut = new FileOutputStream(fileToSave);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					FileOutputStream fOut2 = new FileOutputStream(interpolatedFileToSave);
					OutputStreamWriter myOutWriter2 = new OutputStreamWriter(fOut2);
					myOutWriter.append(exp);
					myOutWriter2.append(exp);

					for (int iv = 0; iv < filteredAbsorbances.size(); iv++) {
						myOutWriter.append(filteredAbsorbances.get(iv) + "\n");
					}

					ArrayList<Float> interpolatedValues2 = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), filteredAbsorbances)[1];
					for (int iv = 0; iv < interpolatedValues2.size(); iv++) {
						myOutWriter2.append(interpolatedValues2.get(iv) + "\n");
					}

					myOutWriter.close();
					fOut.close();
					myOutWriter2.close();
					fOut2.close();

                    SmartLog.d(TAG, "--- Created " + fileToSave.getAbsolutePath() + "" + interpolatedFileToSave.getAbsolutePath() + " file");
				}  catch(IOException e) {
					e.printStackTrace();
				}
			}

			Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show(); //Show a message.
			// computeColor works from the converted spectrum string on the interpolated grid, not
			// from the lists above. It returns null when no blank step was found, and then the
			// color and info-button updates are skipped.
			ArrayList<Float> result = computeColor(absorbanceXYSpectrum);

			if(result != null){
                SmartLog.i(TAG, "TEST_COLOR: (2) Chroma = " + result.get(0));
                SmartLog.i(TAG, "TEST_COLOR: (2) Hue = " + result.get(1));
                SmartLog.i(TAG, "TEST_COLOR: (2) L = " + result.get(2));
                SmartLog.i(TAG, "TEST_COLOR: (2) a = " + result.get(3));
                SmartLog.i(TAG, "TEST_COLOR: (2) b = " + result.get(4));
                SmartLog.i(TAG, "TEST_COLOR: (2) A420 = " + result.get(5));
                SmartLog.i(TAG, "TEST_COLOR: (2) A520 = " + result.get(6));
                SmartLog.i(TAG, "TEST_COLOR: (2) A620 = " + result.get(7));

				// Each of A420, A520 and A620 must be at least -0.1: -0.05 passes, while -0.2
				// raises the alert and shows the info button. The alert's OK button also dismisses
				// progressDialog.
				if(Float.compare(result.get(5), -0.1f) >= 0 && Float.compare(result.get(6), -0.1f) >= 0 && Float.compare(result.get(7), -0.1f) >= 0) {
					readSampleRootFragment.toggleInfoButtonOnReReading(false);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.error_negative_absorbance)
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											progressDialog.dismiss();
										}
									}
							);

					AlertDialog dialog = builder.create();
					dialog.show();
					readSampleRootFragment.toggleInfoButtonOnReReading(true);
				}

				// The box color is updated whether or not the alert was raised.
				readSampleRootFragment.updateRGBColorOnReReading(result);
			}

			// The root receives the new result whether or not a color could be computed.
			readSampleRootFragment.reReadSampleDataReceived(blockExperimentResult);
		} else {
			SmartLog.e(TAG, "An error occurred during re-reading.");
		}
	}

	/**
	 * Computes the color values for a spectrum string: dark, ref, blank and sample are each
	 * interpolated onto the shared lambda grid, then blank-corrected absorbances are turned into
	 * CIELAB values and three band absorbances. The step results are scanned only while dark is
	 * null, and when a type occurs more than once the last one found is kept.
	 */
	private ArrayList<Float> computeColor(String absorbanceXYSpectrum) {
		// Find the dark, ref and blank spectra
		ArrayList<ExperimentAnalysisData> currentStepResults = ((ExecutorActivity) getActivity()).getStepResults();

		if(dark == null) {
			for(int s = 0; s < currentStepResults.size(); s++) {
				ExperimentAnalysisData experimentAnalysisData = currentStepResults.get(s);
				String stepType = experimentAnalysisData.getX();
				String readValues = experimentAnalysisData.getReadValues();

				if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
					SmartLog.d(TAG, "**************************************\n"
						+ "Spectrum DARK: (" + stepType + ") values: " + readValues +
						"\n**************************************");
					dark = experimentAnalysisData;
				} else if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
					SmartLog.d(TAG, "**************************************\n"
						+ "Spectrum REF: (" + stepType + ") values: " + readValues +
						"\n**************************************");
						ref = experimentAnalysisData;
				} else if(stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
					SmartLog.d(TAG, "**************************************\n"
						+ "Spectrum BLANK: (" + stepType + ") values: " + readValues +
						"\n**************************************");
						blank = experimentAnalysisData;
				}
			}
		}
		//Dark values
		String[] darkValuesTexts = dark.getReadValues().split(",");
		ArrayList<Float> darkValues = new ArrayList<>();
		float darkMax = 0;

		for(String item : darkValuesTexts) {
			darkValues.add(Float.parseFloat(item));

			if(Float.parseFloat(item) > darkMax) {
				darkMax = Float.parseFloat(item);
			}
		}

		ArrayList<Float> darkInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), darkValues)[1];
		float averageDarkIntensities = 0;

		for(int i = 0; i < darkInterpolatedValues.size(); i++) {
			averageDarkIntensities = averageDarkIntensities + darkInterpolatedValues.get(i);
		}

		// Mean of the interpolated dark, used when the per-wavelength dark option is off.
		averageDarkIntensities = averageDarkIntensities / (float) darkInterpolatedValues.size();
		//Ref values
		String[] refValuesTexts = ref.getReadValues().split(",");
		ArrayList<Float> refValues = new ArrayList<>();
		float refMax = 0;

		for(String item : refValuesTexts) {
			refValues.add(Float.parseFloat(item));

			if(Float.parseFloat(item) > refMax) {
				refMax = Float.parseFloat(item);
			}
		}

		ArrayList<Float> refInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), refValues)[1];
		//Blank values
		ArrayList<Float> blankValues = new ArrayList<>();
		ArrayList<Float> blankAbsorbances = new ArrayList<>();

		// Blank absorbances are only computed when a blank step exists; they follow the same log10
		// formula as updateReReadSampleData, applied on the interpolated grid.
		if(blank!=null) {
			String[] blankValuesTexts = blank.getReadValues().split(",");
			float blankMax = 0;

			for(String item : blankValuesTexts) {
				blankValues.add(Float.parseFloat(item));

				if(Float.parseFloat(item) > blankMax) {
					blankMax = Float.parseFloat(item);
				}
			}

			ArrayList<Float> blankInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), blankValues)[1];

			for(int k=0; k < darkInterpolatedValues.size(); k++) {
				float current_mic1;
				float current_mic2;

				if(sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
						ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
					current_mic1 = refInterpolatedValues.get(k) - darkInterpolatedValues.get(k);
					current_mic2 = blankInterpolatedValues.get(k) - darkInterpolatedValues.get(k);
				} else {
					current_mic1 = refInterpolatedValues.get(k) - averageDarkIntensities;
					current_mic2 = blankInterpolatedValues.get(k) - averageDarkIntensities;
				}

				float blankAbsorbance;

				if(current_mic1 > 0 && current_mic2 > 0) {
					float base10 = current_mic1 / current_mic2;
					blankAbsorbance = (float) Math.log10(base10);
				} else {
					blankAbsorbance = 0;
				}

				blankAbsorbances.add(blankAbsorbance);
			}
		}

		String[] data = absorbanceXYSpectrum.split(",");
		ArrayList<Float> xValues = new ArrayList<>();

		for(String item : data) {
			xValues.add(Float.parseFloat(item));
		}

		ArrayList<Float> interpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), xValues)[1];

		// Without a blank step the method returns null and computes no color.
		if(blank != null) {
			ArrayList<Float> sampleAbsorbancies = new ArrayList<>();
			float maxX = 0;
			float minX = 0;

			for (int i = 0; i < interpolatedValues.size(); i++) {
				float current_mic1;
				float current_mic2;

				if(sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
						ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
					current_mic1 = refInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
					current_mic2 = interpolatedValues.get(i) - darkInterpolatedValues.get(i);
				} else {
					current_mic1 = refInterpolatedValues.get(i) - averageDarkIntensities;
					current_mic2 = interpolatedValues.get(i) - averageDarkIntensities;
				}

				float absorbance;

				if (current_mic1 > 0 && current_mic2 > 0) {
					if(this.blank != null) {
						float base10 = current_mic1 / current_mic2;
						float base10logarithm = (float) Math.log10(base10);
						absorbance = base10logarithm - blankAbsorbances.get(i);
					} else {
						float base10 = current_mic1 / current_mic2;
						float base10logarithm = (float) Math.log10(base10);
						absorbance = base10logarithm;
					}
				} else {
					absorbance = 0;
				}

				// maxX and minX track the finite extremes seen so far, both starting at 0. An
				// infinite value is replaced by the extreme reached up to that wavelength: after
				// 0.3, a +infinity becomes 0.3, and a leading -infinity becomes 0.
				if(absorbance > maxX && absorbance != Double.POSITIVE_INFINITY && absorbance != Double.NEGATIVE_INFINITY) {
					maxX = absorbance;
				}

				if(absorbance < minX && absorbance != Double.POSITIVE_INFINITY && absorbance != Double.NEGATIVE_INFINITY) {
					minX = absorbance;
				}

				if(absorbance == Double.POSITIVE_INFINITY) {
					absorbance = maxX;
				}

				if(absorbance == Double.NEGATIVE_INFINITY) {
					absorbance = minX;
				}

				sampleAbsorbancies.add(absorbance);
			}

			// XYZ comes from the sample absorbances, the optical path and the interpolated
			// lambdas. It is turned into chroma, hue and L, a, b, and the three values from
			// computeColorAbsorbancies are appended last, where callers read them as A420, A520
			// and A620.
			ArrayList<Float> xyz = ConstantsAndUtils.computeCielabXYZForSingleSample(getActivity(), sampleAbsorbancies, readSampleRootFragment.getOpticalPathValue(), ConstantsAndUtils.getInterpolatedLambdas());
			ArrayList<Float> result;

			result = ConstantsAndUtils.computeChromaHueAndBrightness(xyz, new ArrayList<Float>());
			float[] absorbances = ConstantsAndUtils.computeColorAbsorbancies(getActivity(), sampleAbsorbancies, readSampleRootFragment.getOpticalPathValue(), ConstantsAndUtils.getInterpolatedLambdas());
			result.add(absorbances[0]);
			result.add(absorbances[1]);
			result.add(absorbances[2]);

			return result;
		}

		return null;
	}
	
	public void setDeltaRefInSamplesList(RefForDeltaE refForDeltaEForAllSamples) {
	}

}
