package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photometer read step: sends shoot commands, tracks how many samples are read against how many
 * are planned, and handles the deltaE reference shared by every sample of the session.
 */
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {
    private Handler handler;
    private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs;
    private int processedSamples;
    private int samplesToProcess;
    private String readValues;
    private int timerDuration;
    private int currentTimerValue;
    private boolean isDeltaEModeActive;
    private RefForDeltaE refToBeUsedForAllSamplesInCurrentSession;
    private boolean undefinedSamplesNumber;
    private String classId;
    private Fragment fragment;
    private ReadSampleRootFragment readSampleRootFragment;
    private ExecutorActivity executorActivity;
    private TextView tvStepDescription;
    private ReadSampleSampleListFragment readSampleSampleListFragment;
    private MainDbDataSource mDataSource;
    private SharedPreferences sharedPref;
    private CountDownTimer countDownTimer;
    private Dialog alert4;
    private ProgressDialog getPreviousColorSessionProgressDialog;
    private Dialog selectDeltaERefDialogBuilder;
    private Button btEnd;
    private Button btNext;
    private BroadcastReceiver mMessageSentToBroker;
    private BroadcastReceiver deltaEButtonPressed;
    private BroadcastReceiver deltaEActivated;
    private BroadcastReceiver deltaEDeactivated;


    /**
     * Applies one deltaE reference to every sample, then recomputes deltaE off the UI thread while
     * a wait dialog is shown.
     */
    private void newRefForDeltaEChosenForAllSamples(RefForDeltaE refForDeltaE) {
        if (selectDeltaERefDialogBuilder.isShowing()) {
            try {
                selectDeltaERefDialogBuilder.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The wait dialog is shown before the background work starts; it is dismissed only through
        // the handler post at the end of the task.
        displayPleaseWaitDuringDeltaEComputation();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // These writes happen on the executor thread, so the sample list, the root fragment
            // state and the step results are all updated away from the UI thread.
            refToBeUsedForAllSamplesInCurrentSession = refForDeltaE;
            readSampleSampleListFragment.setDeltaRefInSamplesList(refForDeltaE);
            readSampleRootFragment.setRefForDeltaEForAllSamples(refForDeltaE);
            readSampleRootFragment.saveState();
            long refForDeltaEId = refForDeltaE.getSampleIdInDb();
            // Results without a sample name are skipped so that only real samples get the new
            // reference id.
            for (ExperimentAnalysisData data : executorActivity.getStepResults()) {
                if (data.getSampleName() == null) //case where there is no sample in the results
                    continue;
                data.setRefForDeltaEId(refForDeltaEId);
                executorActivity.deltaERefSet();
                // compute all the deltaE for the current samples with refForDeltaE
                recomputeAllDeltaE(readSampleSampleListFragment.getSamplesName());
            }
            // UI work must go back through the handler because this lambda runs on the executor
            // thread.
            handler.post(() -> dismissPleaseWaitDuringDeltaEComputation(refForDeltaE));
        });
        // shutdown() does not cancel the submitted task; it only stops new ones, so the thread
        // ends once the recomputation finishes.
        executor.shutdown();
    }

    /**
     * Shooting is refused when the sample count is open-ended and every planned sample is already
     * read; otherwise a spectrum is requested, possibly after the cuvette warning.
     */
    private void onShootButtonClicked(View view) {
        if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
            // Kinetic mode only shows a warning here; adding a sample is offered only in the other
            // branch.
            if (undefinedSamplesNumber && samplesToProcess == processedSamples) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                LinearLayout layout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(parms);
                layout.setGravity(Gravity.CLIP_VERTICAL);
                layout.setPadding(2, 2, 2, 2);

                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.all_samples_have_been_read_kinetic_warning));
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(15);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));

                layout.addView(tv);
                dialog.setNegativeButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                dialog.setView(layout);
                dialog.setCancelable(false);
                dialog.show();

            } else {
                // Next is disabled and the countdown hidden so a second shot cannot be started
                // while this one is pending.
                btNext.setEnabled(false);
                executorActivity.setTimerContainerVisibility(View.GONE);
                String lotNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                // The cuvette warning applies only to V3 hardware with no cuvette detected, a lot
                // number not on the ignore list, and an optical path of exactly 1.0. The lot
                // number is upper-cased before the substring test.
                if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT
                        && !lotNumber.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS)
                        && Float.compare(readSampleRootFragment.getOpticalPathValue(), 1.0F) == 0) {
                    // The shot is deferred until OK is pressed, so closing alert4 any other way
                    // sends nothing.
                    Button okButton = (Button) alert4.findViewById(R.id.okButton);
                    okButton.setOnClickListener(view1 -> {
                        alert4.dismiss();
                        new SendShootMessageTask();
                    });
                    alert4.show();
                } else {
                    new SendShootMessageTask();
                }
            }
        } else {
            if (undefinedSamplesNumber && samplesToProcess == processedSamples) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                LinearLayout layout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(parms);
                layout.setGravity(Gravity.CLIP_VERTICAL);
                layout.setPadding(2, 2, 2, 2);

                TextView tv = new TextView(getActivity());
                // Once MAX_SAMPLE_NUMBER_PER_COLOR_SESSION is reached, the dialog only informs and
                // offers no way to add a sample.
                if (samplesToProcess < ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION)
                    tv.setText(getResources().getString(R.string.all_samples_have_been_read_warning));
                else
                    tv.setText(getResources().getString(R.string.all_samples_have_been_read_warning_max_number_reached));
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(15);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));

                layout.addView(tv);

                dialog.setView(layout);
                dialog.setCancelable(false);
                if (samplesToProcess < ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION) {
                    dialog.setPositiveButton(getResources().getString(R.string.add_sample_no_params), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ReadSampleSampleListFragment readSampleSampleListFragment = readSampleRootFragment.getReadSampleSampleListFragment();
                            if (readSampleSampleListFragment != null) {
                                readSampleSampleListFragment.addSample(1, 0);
                            }
                        }
                    });

                    dialog.setNeutralButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                } else {
                    dialog.setNeutralButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                }

                AlertDialog alertDialog = dialog.create();
                // A failure to show the dialog is only logged, and the click has no other effect.
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.d("ReadSampleFragment", "Error showing AlertDialog.");
                }

            } else {
                SmartLog.d("ReadSampleFragment", "onClick: Sending shoot message....");
                String lotNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT
                        && !lotNumber.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS)
                        && Float.compare(readSampleRootFragment.getOpticalPathValue(), 1.0F) == 0) {
                    Button okButton = (Button) alert4.findViewById(R.id.okButton);
                    okButton.setOnClickListener(view12 -> {
                        alert4.dismiss();
                        new SendShootMessageTask();
                    });
                    alert4.show();
                } else {
                    new SendShootMessageTask();
                }
            }
        }
    }

    /**
     * The confirmation text depends on the number of unread samples: 5 planned and 3 read gives
     * "2" in the interruption message, and 0 gives the plain end message.
     */
    private void showBackConfirmation(View v) {
        String alertText;
        if (samplesToProcess - processedSamples == 0)
            alertText = this.getActivity().getResources().getString(R.string.end_experiment_confirm);
        else {
            String param = "" + (samplesToProcess - processedSamples);
            alertText = this.getActivity().getResources().getString(R.string.interruption_end_experiment_confirm, param);
        }
        (new AlertDialog.Builder(this.getActivity())).setTitle(this.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(alertText).setPositiveButton(this.getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Receivers are unregistered first so that no broker or deltaE broadcast reaches
                // this fragment while it saves and leaves the step.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);

                if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
                    executorActivity.cancelTimerBarAnimation();
                }
                executorActivity.disableDeltaESwitchAndButton();

                readValues = "";
                // Each sample's id is pushed to the activity before saveData(), so the saved
                // results carry the ids.
                for (int i = 0; i < readSampleSampleListFragment.getSamplesName().size(); i++) {
                    String sampleName = (String) readSampleSampleListFragment.getSamplesName().get(i);
                    String sampleId = (String) readSampleRootFragment.getSamplesIds().get(sampleName);
                    ((ExecutorActivity) getActivity()).updateColorSampleId(sampleName, sampleId);
                }
                saveData();
                goToNextStep(true);
            }
        }).setNegativeButton(this.getActivity().getResources().getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null).create().show();
    }

    /**
     * Loads the deltaE references from earlier sessions on a background thread, then opens the
     * selection dialog on the handler's thread.
     */
    private void setDeltaEReferenceFromPastSessionButtonPressed() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The progress dialog is posted before the task is submitted. Both runnables go through
        // the same handler, so the show always runs before the dismiss posted at the end of the
        // task.
        handler.post(() -> {
            getPreviousColorSessionProgressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
            getPreviousColorSessionProgressDialog.setMessage(executorActivity.getString(R.string.please_wait));
            getPreviousColorSessionProgressDialog.setIndeterminate(true);
            getPreviousColorSessionProgressDialog.setCancelable(false);
            if (!getPreviousColorSessionProgressDialog.isShowing()) {
                try {
                    getPreviousColorSessionProgressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.execute(() -> {
            // Outside demo mode the cleared list is then replaced by the database result. In demo
            // mode it holds a single built-in reference: red for a 0.1 optical path, rose
            // otherwise.
            previouslySelectedDeltaERefs.clear();
            if (!ConstantsAndUtils.IS_DEMO)
                previouslySelectedDeltaERefs = mDataSource.getDeltaERefSamples();
            else if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                previouslySelectedDeltaERefs.add(ConstantsAndUtils.refForDeltaEDemoRed);
            } else
                previouslySelectedDeltaERefs.add(ConstantsAndUtils.refForDeltaEDemoRose);
            handler.post(() -> {
                if (getPreviousColorSessionProgressDialog.isShowing()) {
                    try {
                        getPreviousColorSessionProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                displaySelectDeltaERefDialog();
            });
        });
        executor.shutdown();
    }

    /**
     * Safe to call from any thread, because all UI changes are posted to the main looper.
     */
    private void prepareForNextAnalysis(final Context context) {
        // This code will always run on the UI thread, therefore is safe to modify UI elements.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();

                btNext.setEnabled(true);
                btEnd.setEnabled(true);

                btNext.setText(R.string.analysis_read_step_button);
                btEnd.setText(R.string.end_chart_button);

                // The description string is picked by reading mode and by whether the optical path
                // is 0.1 (the 1 mm variants). All variants take the button label, the read count
                // and the planned count.
                String description = "";
                if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
                    if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                        description = context.getString(R.string.read_sample_description_kinetics_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    } else {
                        description = getString(R.string.read_sample_description_kinetics, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    }
                } else {
                    if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                        description = getString(R.string.read_sample_description_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    } else {
                        description = getString(R.string.read_sample_description, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    }
                }
                tvStepDescription.setText((Html.fromHtml(description)));
            }
        });
    }

    /**
     * recompute the deltaE values with new sample or new deltaE reference
     *
     * @param sampleNames names of the samples whose deltaE is recomputed
     */
    private void recomputeAllDeltaE(final ArrayList<String> sampleNames) {
        ArrayList<ExperimentAnalysisData> listOfSampleExperimentResults = ((ExecutorActivity) getActivity()).getStepResults();
        for (String name : sampleNames) {
            for (ExperimentAnalysisData data : listOfSampleExperimentResults) {
                if (data.getSampleName() == null) //case where there is no sample in the results
                    continue;
                if (name.equals(data.getSampleName())) { //we find the deltaE value to be computed
                    long refForDeltaEId = data.getRefForDeltaEId();
                    // A reference id of 0 or below means no deltaE reference is attached to that
                    // sample.
                    if (refForDeltaEId > 0) {
                        RefForDeltaE refForDeltaE;
                        if (!ConstantsAndUtils.IS_DEMO)
                            refForDeltaE = mDataSource.getRefForDeltaEForId(refForDeltaEId);
                        else
                            refForDeltaE = Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0 ? ConstantsAndUtils.refForDeltaEDemoRed : ConstantsAndUtils.refForDeltaEDemoRose;
                        ArrayList<Float> currentSampleColorValues = computeColor(data.getReadValues());
                        // The color list from computeColor is expected to have at least 8 entries:
                        // indices 5 to 7 are passed as strings and 0 to 4 as floats.
                        RefForDeltaE currentSample = new RefForDeltaE(-1L, -1L, "", "", "", "" + currentSampleColorValues.get(5), "" + currentSampleColorValues.get(6), "" + currentSampleColorValues.get(7), "", "", currentSampleColorValues.get(0), currentSampleColorValues.get(1), currentSampleColorValues.get(2), currentSampleColorValues.get(3), currentSampleColorValues.get(4), "", "");
                        float[] result = ConstantsAndUtils.calculateDeltaE(refForDeltaE, currentSample);
                        SmartLog.d("ReadSampleFragment", "In recomputeAllDeltaE: computing DeltaE for sample " + name + " : ΔL = " + result[0] + " ; Δa = " + result[1] + " ; Δb = " + result[2] + " ; ΔChroma = " + result[3] + " ; ΔE = " + result[4] + " ; ΔH = " + result[5]);
                        break;
                    } else {
                        SmartLog.d("ReadSampleFragment", "In recomputeAllDeltaE: no DeltaE ref set for sample " + name);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Restores the deltaE mode and the session-wide reference from the root fragment's saved
     * state, and syncs the activity switch to it.
     */
    private void recoverDeltaE() {
        isDeltaEModeActive = readSampleRootFragment.getDeltaEMode();
        refToBeUsedForAllSamplesInCurrentSession = readSampleRootFragment.getRefForDeltaEForAllSamples();
        if (!isDeltaEModeActive) {
            executorActivity.hideDeltaERefData();
            executorActivity.setDeltaESwitchStatus(false);
        } else {
            setRefToBeUsedForAllSamplesInCurrentSession(refToBeUsedForAllSamplesInCurrentSession, readSampleRootFragment.getSampleNamesList());
            executorActivity.setDeltaESwitchStatus(true);
        }
    }

    private void sendShootMessage() {
        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
    }

    private void startTimer() {
        executorActivity.setTimerContainerVisibility(View.VISIBLE);
        // The preference is in seconds and converted here to milliseconds, so a 30 s interval
        // gives 30000.
        timerDuration = sharedPref.getInt(getString(R.string.time_interval_shared_pref), ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds) * 1000;
        // Reset to 0 so each countdown runs for the full interval.
        currentTimerValue = 0;
        countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {
            public void onTick(long millisUntilFinished) {
                long elapsedTime = timerDuration - millisUntilFinished;
                // periodically save the elapsed time so the timer can be restored
                if (elapsedTime % NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval <= 1100) {
                    currentTimerValue = (int) (elapsedTime);
                    SmartLog.d("ReadSampleFragment", "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                    readSampleRootFragment.saveState();
                }
            }

            public void onFinish() {
                // When the countdown ends, the next shot is sent without a button press.
                new SendShootMessageTask();
                executorActivity.setTimerContainerVisibility(View.GONE);
            }
        }.start();
        // The activity's timer bar is started with the same millisecond duration as the countdown.
        executorActivity.startTimer(timerDuration);
    }
}
