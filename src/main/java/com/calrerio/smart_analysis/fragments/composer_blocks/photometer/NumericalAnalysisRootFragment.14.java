package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;

/**
 * Root fragment of a numerical analysis. It keeps the current calibration sample and the sample
 * counters, and it listens for local broadcasts only while it is visible to the user.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    /**
     * Fragment used as destination for managing permissions requests.
     */
    private Fragment fragment;
    /**
     * Guards the register and unregister calls so that repeated visibility changes never register
     * the receivers twice or unregister receivers that were never registered.
     */
    private boolean broadcastReceiverIsRegistered = false;
    private CalibrationSample currentCalibrationSample = null;
    private ExecutorActivity executorActivity;
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private int samplesNumber = 0;
    /**
     * Zero-based index of the sample being worked on. It also indexes
     * currentCalibrationSampleNames.
     */
    private int analyzedSamples = 0;
    private boolean isVisibleToUser = false;
    /**
     * While true, updateRef only logs and does not start another REF acquisition.
     */
    private boolean updatingRefDueToTemperature;
    /**
     * While true, updateRef leaves the REF untouched.
     */
    private boolean a2RefAcquiringNow = false;
    private boolean samplesNumberSet = false;
    private boolean displayIPTContainer;
    private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;
    private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;
    private BroadcastReceiver userPressedEditDatasetButton;
    private BroadcastReceiver mMessageSentToBroker;
    private BroadcastReceiver editSampleId;
    private BroadcastReceiver editDilutionFactor;
    private BroadcastReceiver editIptWineColor;
    private BroadcastReceiver editSampleName;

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

}
