/*
 * Starts the ZXing scanner, using CustomScannerActivity, as soon as the view is created, and
 * passes the scanned QR text to the host SelectAnalysisBetweenListOrQRActivity through readQRCode.
 * The text has one malformed field removed and is then split on '|'. The field count it must have
 * depends on the global ConstantsAndUtils.isSmartRingQR flag: one count for kit codes, another for
 * Smart Ring test codes. A payload with the right count and identifier is passed on whole; any
 * other is passed as an empty string. A cancelled scan goes back as if Back were pressed.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CustomScannerActivity;
import com.calrerio.smart_analysis.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SelectAnalysisQRCodeScannerFragment extends Fragment {

    private String tag = "SelectAnalysisQRCodeScannerFragment";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancel goes back without parsing, so neither branch of readQRCode is reached.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().onBackPressed();
        } else {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                if (result.getContents() == null) {
                    // no content scanned: nothing to do
                }
                else {
                    if(resultCode == Activity.RESULT_OK) {
                        String contents = result.getContents();
                        SmartLog.d(tag, "QRCODE_CONTENT: " + contents);

                        // strip a malformed empty field from the QR payload
                        if(contents.contains("\"tim3\":,")){
                            contents = contents.replace("\"tim3\":,","");
                        }
                        SmartLog.d(tag, "QRCODE_CONTENT: Removed error; now content is: " + contents );

                        // split takes a regex, so the pipe is escaped. Example: "A|B|C" gives
                        // three fields, while "A|B|" gives two, because String.split drops
                        // trailing empty fields, and that changes the count compared below.
                        String[] qRCodesAfterSplit = contents.split("\\|");

                        SmartLog.d(tag, "SMART_RING_TEST : 13. Read QR. Content = " + contents);

                        if(!ConstantsAndUtils.isSmartRingQR) {

                            SmartLog.d(tag, "SMART_RING_TEST : 14. Read a kit QR containing " + qRCodesAfterSplit.length +" elements and the 1st element is " + qRCodesAfterSplit[0]);

                            // Both the field count and the first field must match; readQRCode
                            // receives the cleaned contents string, not the split array.
                            if ((qRCodesAfterSplit.length == ConstantsAndUtils.QR_CODE_TO_START_ANALYSIS_LENGTH) && (qRCodesAfterSplit[0].equals(ConstantsAndUtils.QR_CODE_IDENTIFIER))) {

                                ((SelectAnalysisBetweenListOrQRActivity) getActivity()).readQRCode(contents);

                            } else {

                                ((SelectAnalysisBetweenListOrQRActivity) getActivity()).readQRCode("");
                            }
                        }else{

                            SmartLog.d(tag, "SMART_RING_TEST : 15. Read a Smart Ring Test QR containing " + qRCodesAfterSplit.length +" elements and the 1st element is " + qRCodesAfterSplit[0]);

                            // Same rule as the kit branch but with the Smart Ring length; a code
                            // that does not match still reaches the host, as an empty string.
                            if ((qRCodesAfterSplit.length == ConstantsAndUtils.QR_CODE_TO_START_SMART_RING_TEST_LENGTH) && (qRCodesAfterSplit[0].equals(ConstantsAndUtils.QR_CODE_IDENTIFIER))) {

                                ((SelectAnalysisBetweenListOrQRActivity) getActivity()).readQRCode(contents);

                            } else{

                                ((SelectAnalysisBetweenListOrQRActivity) getActivity()).readQRCode("");
                            }

                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /* inflate the layout for this fragment */
        View rootView = inflater.inflate(
                R.layout.qr_code_reader_fragment_layout, container, false);

        // The scan is launched from onCreateView, so each time the view is created a new scan
        // starts; its result returns to onActivityResult here.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        // An empty prompt leaves no message on the scanner screen.
        integrator.setPrompt("");
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.initiateScan();

        return rootView;
    }
}
