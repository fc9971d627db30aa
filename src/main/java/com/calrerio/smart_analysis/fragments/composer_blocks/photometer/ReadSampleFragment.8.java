package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import java.util.ArrayList;

/**
 * Experiment block for reading samples. It keeps the processed/to-process counters, the delta E
 * mode and the one delta E ref shared by all samples of the session.
 */
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs { 
    // activity containing this fragment
    private ExecutorActivity executorActivity;

    // number of samples processed so far and number of samples to process
    private int processedSamples;
	private int samplesToProcess;

	// this is the reference for Delta E computation that needs to be used for all samples to be analyzed in the current session. Null if no delta E ref has been selected
	private RefForDeltaE refToBeUsedForAllSamplesInCurrentSession;

	private boolean isDeltaEModeActive;

	private Dialog displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog;

	// these are the various fragments that together compose the whole UI of the ReadSample Experiment Block
	private TextView tvStepDescription;			
	private ReadSampleSampleListFragment readSampleSampleListFragment;
	private ReadSampleRootFragment readSampleRootFragment;
	private ReadSamplePlotFragment mRelativeReadSamplePlotFragment;

	private MainDbDataSource mDataSource;
	// these are the samples of past sessions that can be chosen as delta E ref
	private ArrayList<RefForDeltaE> previousSessionsSamples;

	// this is the list of samples saved in the DB for Delta E computations.
	private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs;

	@Override
	public void selectedDeltaERefFromPastSession(final int positionInList) {
		// asking whether the user wants to save this sample as a new delta E ref in the DB and use it in the current session
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
		builder.setMessage(R.string.confirm_save_new_delta_e_ref)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// continuing with the saving of the new delta E ref in the DB
						final Dialog descriptionDialog = new Dialog(getActivity());
						descriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
						// Android requires the feature request before setContentView below.
						descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						descriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);
						final EditText deltaERefDescription = descriptionDialog.findViewById(R.id.deltaERefDescription);
						deltaERefDescription.setFilters(new InputFilter[] {ConstantsAndUtils.createInputFilter()});			// filtering the characters the user may enter
						Button okButton = descriptionDialog.findViewById(R.id.okButton);
						Button cancelButton = descriptionDialog.findViewById(R.id.cancelButton);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// saving this delta E ref in DB
								String description = deltaERefDescription.getText().toString();
								// positionInList indexes previousSessionsSamples, so it must match
								// the list the user picked from. The description is set on that
								// same list element.
								RefForDeltaE refForDeltaE = previousSessionsSamples.get(positionInList);
								refForDeltaE.setDescription(description);
								// The id returned by the insert is stored on the ref before it
								// becomes the session ref, so later uses carry its DB id.
								long sampleIdInDb = mDataSource.insertDeltaERefInDb(refForDeltaE);
								refForDeltaE.setSampleIdInDb(sampleIdInDb);
								newRefForDeltaEChosenForAllSamples(refForDeltaE);

								// this sample will be used as ref for the delta E computations of all samples in the current session
								try {
									descriptionDialog.dismiss();
									displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
								} catch(Exception e) {
									e.printStackTrace();
								}
								((ExecutorActivity) getActivity()).hideSoftKeyboard(view);
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								((ExecutorActivity) getActivity()).hideSoftKeyboard(view);
								descriptionDialog.dismiss();
							}
						});
						descriptionDialog.show();
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		Dialog alert = builder.create();
		alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
		alert.show();
	}

	/**
	 * Confirming sets the chosen saved ref as the session ref; cancelling changes nothing.
	 */
	@Override
	public void selectedPreviouslySavedDeltaERef(final int positionInList) {
		// the user clicked on an item in the list of saved references for Delta E computations. So here I am asking for confirmation to use it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
				.setMessage(getActivity().getResources().getString(R.string.confirm_use_as_ref_for_delta_e))
				.setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Here positionInList indexes previouslySelectedDeltaERefs, not
						// previousSessionsSamples.
						RefForDeltaE refForDeltaE = previouslySelectedDeltaERefs.get(positionInList);
						newRefForDeltaEChosenForAllSamples(refForDeltaE);
					}
				})
				.setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void setDeltaEMode(boolean deltaEMode) {
		isDeltaEModeActive = deltaEMode;
		// The ref is nulled before it is handed to the list and root fragments, so both receive
		// null and no delta E ref stays shown once the mode is off.
		if (!deltaEMode) {
			// resetting the ref sample used for delta E computations to null
			refToBeUsedForAllSamplesInCurrentSession = null;
			executorActivity.hideDeltaERefData();
			readSampleSampleListFragment.setDeltaRefInSamplesList(refToBeUsedForAllSamplesInCurrentSession);
			readSampleRootFragment.setRefForDeltaEForAllSamples(refToBeUsedForAllSamplesInCurrentSession);
		}
		// saving the delta E mode and ref in the state of this ExperimentBlockFragment, but only if this analysis was not recovered from a past analysis
		if (!readSampleRootFragment.isRecoverFromPastAnalysis()) {
			readSampleRootFragment.setDeltaEMode(deltaEMode);
			// Only a non-null ref is written here; when the mode was just turned off, the null ref
			// was already pushed to the root fragment above.
			if (refToBeUsedForAllSamplesInCurrentSession != null)
				readSampleRootFragment.setRefForDeltaEForAllSamples(refToBeUsedForAllSamplesInCurrentSession);
			readSampleRootFragment.saveState();
		}
		// resetting the delta E ref of the named samples of the current session
		for (ExperimentAnalysisData analysisData : executorActivity.getStepResults()) {
			if (analysisData.getSampleName() != null) {
				analysisData.setRefForDeltaEId(-1L);
				executorActivity.deltaERefSet();
			}
		}

		// refreshing the sample list
		if (readSampleSampleListFragment != null)
			readSampleSampleListFragment.getAdapter().updateDataSet();
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
	}

	public void setProcessedSamples(int processedSamples) {
		// Unlike setSamplesToProcess, this does not pass the count to the root fragment before
		// saving.
		this.processedSamples = processedSamples;
		// saving the new number of processed samples so that it can be retrieved if this ExperimentBlockFragment is recreated during the ongoing analysis, but only if this analysis was not restored from a past analysis
		if (!readSampleRootFragment.isRecoverFromPastAnalysis())
			readSampleRootFragment.saveState();
	}

	public void setRefToBeUsedForAllSamplesInCurrentSession(final RefForDeltaE refToBeUsedForAllSamplesInCurrentSession,
															ArrayList<String> sampleNamesOfSamplesToManuallySelectForDeltaE) {
		this.refToBeUsedForAllSamplesInCurrentSession = refToBeUsedForAllSamplesInCurrentSession;
		// With a null ref the field is cleared, but the shown ref data and the existing delta E
		// values are left as they are.
		if (refToBeUsedForAllSamplesInCurrentSession != null) {
			executorActivity.displayDeltaERefData(refToBeUsedForAllSamplesInCurrentSession);
			recomputeAllDeltaE(sampleNamesOfSamplesToManuallySelectForDeltaE);
		}
	}

	public void setSamplesToProcess(int samplesToProcess) {
		this.samplesToProcess = samplesToProcess;
		// The root fragment gets the new count before saveState, so the saved state holds it.
		readSampleRootFragment.setSamplesToProcess(samplesToProcess);
		// saving the new number of samples to process so that it can be retrieved if this ExperimentBlockFragment is recreated during the ongoing analysis, but only if this analysis was not restored from a past analysis
		if (!readSampleRootFragment.isRecoverFromPastAnalysis())
			readSampleRootFragment.saveState();
	}

	public void setmRelativeReadSamplePlotFragment(ReadSamplePlotFragment mRelativeReadSamplePlotFragment) {
		this.mRelativeReadSamplePlotFragment = mRelativeReadSamplePlotFragment;
	}

	public void updateDescriptionTextView() {
        String descriptionText;
        // The kinetics wording is used only when kinetics is both enabled and selected by the
        // user; either flag being false gives the standard wording.
        if (!ConstantsAndUtils.ENABLE_COLOR_KINETICS
                || !ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
            // if "kinetics" is not enabled, I revert to the standard description
            if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0)
                descriptionText = getString(R.string.read_sample_description_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            else
                descriptionText = getString(R.string.read_sample_description, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
        }
        else {
            // when "kinetics" is enabled, the kinetics description is used
            if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0)
                descriptionText = getString(R.string.read_sample_description_kinetics_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            else
                descriptionText = getString(R.string.read_sample_description_kinetics, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
        }
		tvStepDescription.setText(Html.fromHtml(descriptionText));
	}

	public void updateListAdapter() {
		if (readSampleSampleListFragment != null)
			readSampleSampleListFragment.getAdapter().updateDataSet();
	}

	/**
	 * Sets the sample name of the ref used for Delta E in the current session
	 * @param sampleName	the new sample name
	 */
	public void updateRefToBeUsedForAllSamplesInCurrentSessionName(String sampleName) {
		// Requires a delta E ref to be set for the session; with none set this call throws a
		// NullPointerException.
		refToBeUsedForAllSamplesInCurrentSession.setSampleName(sampleName);
	}
}
