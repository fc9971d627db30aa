/*
 * Shows one button that opens the ZXing barcode scanner for this fragment, and handles the scan
 * result in onActivityResult. A cancelled result makes the activity go back as if Back were
 * pressed. A scanned value is checked by SmartAnalysisDevicesSerials. If it is valid, the host
 * HomeActivity replaces this fragment with its home fragment; if not, an alert reports an invalid
 * bar code. The host activity must be a HomeActivity, because the result handler casts to it.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.utils.SmartAnalysisDevicesSerials;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ScanBarCodeHomeFragment extends Fragment {

    /**
     * Holds this fragment so the click lambda can pass it to IntentIntegrator.forSupportFragment;
     * it is set in onCreateView.
     */
    private ScanBarCodeHomeFragment hostFragment;
    private Button scanBarCodeButton;
    private final String tag = "ScanBarCodeHomeFragment";

    public ScanBarCodeHomeFragment(){}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any cancelled result goes back as if Back were pressed, before the result is parsed at
        // all.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().onBackPressed();
        }
        else {
            // parseActivityResult returns null when the request code is not the scanner's, so
            // results from other requests are ignored.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                if (result.getContents() == null) {
                    // no content scanned: nothing to do
                }
                else {
                    if(resultCode == Activity.RESULT_OK) {
                        String contents = result.getContents();
                        SmartLog.d(tag, "Bar code content: " + contents);

                        // Only a string accepted by checkIfSerialIsValid moves on; the dialog
                        // branch leaves this fragment in place so the button can be tapped again.
                        if(new SmartAnalysisDevicesSerials().checkIfSerialIsValid(contents)) {

                            ((HomeActivity)(getActivity())).replaceScanBarCodeWithHomeFragment();

                        }else{

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.invalid_bar_code)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        // The OK button only dismisses the dialog.
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }else if(resultCode == Activity.RESULT_CANCELED){

                        getActivity().finish();
                    }
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /* inflate the layout for this fragment */
        View rootView = inflater.inflate(R.layout.scan_bar_code_homepage_fragment, container, false);

        /* set fragment */
        hostFragment = this;

        /* get all components */
        scanBarCodeButton = rootView.findViewById(R.id.scanBarCodeButton);

        /* set scan bar code button event */
        scanBarCodeButton.setOnClickListener(view -> {

            // forSupportFragment routes the scan result to this fragment's onActivityResult rather
            // than to the activity's.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(hostFragment);
            integrator.setPrompt(getResources().getString(R.string.scan_barcode));
            integrator.initiateScan();
        });

        return rootView;
    }
}
