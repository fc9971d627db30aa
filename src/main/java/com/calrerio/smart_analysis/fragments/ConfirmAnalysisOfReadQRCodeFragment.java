/*
 * Shows the details of a scanned kit QR code, checks it, and then launches the analysis executor.
 * onCreateView splits the pipe-separated QR text into fields, reads the analysis title from the
 * matching flow, and counts earlier uses of the same QR. It then checks the user's license and the
 * best-before date, fills the detail views and draws QR and Code 128 images of the kit data.
 * nextButtonClicked loads the experiment for the parsed method id, validates its block flow and
 * starts ExecutorActivity with a bundle of those fields, so the parsing in onCreateView must run
 * first. Ethanol kits flagged with "ls" skip every check and call nextButtonClicked straight from
 * onCreateView.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.smart_analysis.model.ComposerExperiment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ConfirmAnalysisOfReadQRCodeFragment extends Fragment {

    /**
     * Tag passed to every SmartLog call in this fragment.
     */
    private String logTag = "ConfirmAnalysisOfReadQRCodeFrg";

    /**
     * Properties
     */
    public static int stepIndex = 3;
    /**
     * Bound in onCreateView; on the flagged ethanol path they are bound but never given listeners.
     */
    private ImageButton nextButton;
    private ImageButton rescanQrButton;
    /**
     * Created in onPreExecute of the launch task and dismissed by onStop and setUserVisibleHint;
     * until an analysis is launched it is unset, which is why both dismiss calls sit inside catch
     * blocks.
     */
    private ProgressDialog progressDialog;

    /**
     * Hidden when a flagged ethanol kit launches at once, so the user never sees the kit details.
     */
    private ScrollView contentScroll;

    /**
     * Segment 1 of the QR text; it is the DB key for the experiment, the license id looked up in
     * the license list, and the switch for ethanol handling and range text.
     */
    private String experimentMethodId = "";
    /**
     * Segment 2 of the QR text, used only to build the translated kit description.
     */
    private String kitType = "";
    /**
     * Segment 3 of the QR text, expected as yyyy-MM-dd HH:mm:ss; it can be replaced by an extended
     * date before it is shown and passed to the executor.
     */
    private String bestBefore = "";
    /**
     * Segment 4 of the QR text; it is the lot shown on screen, the key into the extended-date map
     * and the content of the Code 128 barcode.
     */
    private String batch = "";
    private String box = "";
    private String ref = "";
    /**
     * Segment 7 of the QR text: a JSON object that must hold flow_id, low_th, up_th and unit, and
     * may hold ls.
     */
    private String numericalAnalysisJson = "";
    /**
     * Filled from the string resource named by the flow's analysis_title; stays empty when no flow
     * exists or the lookup fails.
     */
    private String analysisTitle = "";

    /**
     * Full raw QR text; it keys the use count, is passed to the executor and is re-encoded into
     * the large QR image.
     */
    private String qrContent = "";
    /**
     * Taken from the fragment arguments and passed through unchanged to the executor as
     * smartRingTestQR.
     */
    private String smartRingTestQr = "";
    /**
     * Number of earlier uses of this exact QR text, read once in onCreateView.
     */
    private int usedCount;

    // Database and preferences objects
    private MainDbDataSource dbDataSource;
    /**
     * Source of the stored license JSON and of the instrument serial number used for extended
     * best-before dates.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Bound and filled only on the normal path, after all checks have queued their dialogs.
     */
    private TextView kitDescriptionText;
    private TextView refText;
    private TextView lotText;
    private TextView rangeText;
    private TextView bestBeforeText;
    private TextView usedCountText;

    /**
     * Targets of the bitmaps produced by generateQrCodeBitmap and generateCode128Bitmap.
     */
    private ImageView qrKitImage;
    private ImageView qrRefLotBoxImage;
    private ImageView barcodeLotImage;

    /**
     * Functions
     */
    private void nextButtonClicked() {

        // Fetch the experiment from the DB
        final ComposerExperiment experiment = dbDataSource.getComposerExperimentsFromDbByExperimentMethodId(experimentMethodId);

        // Check that all the blocks of the experiment flow are connected
        String flowCheckResult = ConstantsAndUtils.parseJsonExperimentBlocksListToCheckIfThereAreUnconnectedBlocks(experiment.getmComposerExperiment());

        // The flow check returns one of several status constants; only FLOW_IS_FINE goes on to the
        // launch, and every other status shows an error dialog instead.
        if(flowCheckResult.equals(ConstantsAndUtils.FLOW_IS_FINE)){

            // A LinkedHashMap keeps the blocks in parse order, and Gson later serializes them in
            // that same order as orderedBlocksAndParams.
            final LinkedHashMap blocks = ConstantsAndUtils.parseJsonExperimentBlocksList(experiment.getmComposerExperiment());

            // A null map means the experiment JSON could not be parsed, which is a different case
            // from a valid but empty graph.
            if(blocks == null){
                Toast.makeText(getActivity(), getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
            } else if (blocks.size() > 0) {

                // onPreExecute shows a non-cancelable wait dialog on the UI thread, doInBackground
                // builds the bundle and starts the executor, and onPostExecute finishes the host
                // activity so Back does not return to this screen.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        try {
                            // A failure here is only logged, so the launch still goes ahead
                            // without the wait dialog.
                            progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                            progressDialog.setMessage(getString(R.string.please_wait));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } catch (Exception e) {
                            SmartLog.e(logTag, "An error occurred in displaying the dialog: " + e.getMessage());
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        String dateNow = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(new java.util.Date());

                        // Get username of current user
                        String username = dbDataSource.getSignedInUser().getmUsername();

                        // The ordered block map is turned into JSON so it fits in the bundle as a
                        // string.
                        String experimentBlocksAndParamsJson = new Gson().toJson(blocks);

                        Bundle bundle = new Bundle();
                        // The user id comes from the current session row rather than from the
                        // signed-in user object read above.
                        bundle.putLong("userId", dbDataSource.getCurrentSessionFromDb().getmUserId());
                        bundle.putDouble("lat", 44.21212);
                        bundle.putDouble("lgt", 10.321321);
                        bundle.putString("subCategoryName", "TEST");
                        bundle.putString("orderedBlocksAndParams", experimentBlocksAndParamsJson);
                        bundle.putString("experimentJson", experiment.getmComposerExperiment());
                        // The experiment type id is narrowed from long to int for categoryId.
                        bundle.putInt("categoryId", (int) experiment.getmExperimentTypeId());
                        bundle.putString("experimentName", experiment.getExperimentName());
                        bundle.putLong("composerExperimentId", experiment.getmId());
                        bundle.putString("currentAnalysisTypes", experiment.getCurrentAnalysisTypes());
                        bundle.putString("experimentMethodId",experiment.getExperimentMethodId());

                        // These values come from the QR parse in onCreateView; bestBefore may
                        // already hold the extended date instead of the printed one.
                        bundle.putString("qrCodeContent",qrContent);
                        bundle.putString("bestBefore",bestBefore);
                        bundle.putString("batch",batch);
                        bundle.putString("ref",ref);
                        bundle.putString("box",box);
                        bundle.putString("numericalAnalysisJson",numericalAnalysisJson);
                        bundle.putString("analysisTitle",analysisTitle);
                        // False marks this as a fresh run rather than the resumption of an earlier
                        // one.
                        bundle.putBoolean("isRecovering",false);
                        bundle.putString("smartRingTestQR",smartRingTestQr);

                        // The intent is created with the hosting activity as context, so the
                        // fragment must still be attached when doInBackground runs.
                        Intent intent = new Intent(getActivity(), ExecutorActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        return null;
                    }

                    // Finishing the host removes the QR selection screen from the back stack once
                    // the executor is on its way.
                    @Override
                    protected void onPostExecute(Void result) {
                        // Close the hosting activity
                        getActivity().finish();
                    }
                }.execute();
            } else {
                // A graph that parsed but has no blocks has nothing to execute.
                Toast.makeText(getActivity(), getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
            }

        } else {
            // Stays empty for a status other than the two handled below, and the dialog then shows
            // only its title.
            String errorMsg = "";

            if(flowCheckResult.equals(ConstantsAndUtils.ERROR_SOME_BLOCKS_ARE_NOT_CONNECTED)) {
                errorMsg = getResources().getString(R.string.some_experiment_method_blocks_are_not_connected);
            } else if(flowCheckResult.equals(ConstantsAndUtils.ERROR_MINIMUM_FLOW_NOT_RESPECTED)){
                errorMsg = getResources().getString(R.string.experiment_method_minimum_flow_error);
            }

            // Alert user
            AlertDialog.Builder alertFlowCheckDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(errorMsg);

            // OK finishes the host activity, so an experiment with a broken flow cannot be started
            // from this screen.
            alertFlowCheckDialog.setNegativeButton(
                    getActivity().getResources().getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getActivity().finish();
                        }
                    }
            );

            // This dialog has no positive button, so OK is the only button that leaves the screen.
            alertFlowCheckDialog.create().show();
        }

    }

    /**
     * Encodes content as a Code 128 barcode with ZXing and paints each module of the resulting
     * BitMatrix black or white into an ARGB_8888 bitmap; any exception is printed and null is
     * returned, so callers must check for null.
     */
    private Bitmap generateCode128Bitmap(String content, int width, int height) {

        try {
            // The returned matrix can be larger than the requested size, so the real width and
            // height are read back from it below.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height, null);

            int bitMatrixWidht = bitMatrix.getWidth();
            int bitMatrixHeight = bitMatrix.getHeight();

            int[] pixels = new int[bitMatrixWidht * bitMatrixHeight];

            for (int y = 0; y < bitMatrixHeight; y++) {
                // Pixels are row-major: for a 400-wide matrix, the module at x=5 and y=2 lands at
                // index 2*400+5 = 805.
                int offset = y * bitMatrixWidht;
                for (int x = 0; x < bitMatrixWidht; x++) {
                    // Set modules map to the near-black color resource and unset ones to the
                    // near-white one; the two colors are looked up again for every pixel.
                    pixels[offset + x] = bitMatrix.get(x, y) ? getResources().getColor(R.color.grey_black_1000) : getResources().getColor(R.color.grey_white_1000);
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidht, bitMatrixHeight, Bitmap.Config.ARGB_8888);

            // The stride equals the matrix width because each row was written as one contiguous
            // run of the array.
            bitmap.setPixels(pixels, 0, bitMatrixWidht, 0, 0, bitMatrixWidht, bitMatrixHeight);
            return bitmap;
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return null;
    }

    /**
     * Same conversion as generateCode128Bitmap but with a QR code, whose matrix includes its quiet
     * zone; it returns null when encoding throws.
     */
    private Bitmap generateQrCodeBitmap(String qrContent, int width, int height) {

        BitMatrix result;

        try {
            result = new MultiFormatWriter().encode(qrContent, BarcodeFormat.QR_CODE,  width, height, null);

            int w = result.getWidth();
            int h = result.getHeight();
            // One int per module, so a 200x200 request gives at least 40000 entries.
            int[] pixels = new int[w * h];

            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = result.get(x, y) ? getResources().getColor(R.color.grey_black_1000) : getResources().getColor(R.color.grey_white_1000);
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Runs the whole confirmation flow at view creation: it parses the arguments, runs the checks
     * that may open dialogs, and either auto-launches the analysis or binds the detail views and
     * buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.confirm_analysis_of_read_qr_code_layout_fragment, container, false);

        // This preferences file holds the license JSON and the instrument serial number read
        // further down.
        sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
        rescanQrButton = (ImageButton) rootView.findViewById(R.id.rescanQRButton);

        contentScroll = (ScrollView) rootView.findViewById(R.id.content);

        // Get data passed to the fragment about what analysis is being carried out
        Bundle bundle = this.getArguments();
        // The arguments must carry qrContent with at least eight pipe-separated segments; segment
        // 0 is never read. For "a|m|k|b|l|r|x|{...}", the method id is "m", kitType "k",
        // bestBefore "b", batch "l", ref "r" and box "x".
        qrContent = bundle.getString("qrContent");
        smartRingTestQr = bundle.getString("smartRingTestQR");

        // split takes a regex, so the pipe must be escaped; an unescaped "|" would split between
        // every character.
        experimentMethodId = qrContent.split("\\|")[1];
        kitType = qrContent.split("\\|")[2];
        bestBefore = qrContent.split("\\|")[3];
        batch = qrContent.split("\\|")[4];
        ref = qrContent.split("\\|")[5];
        box = qrContent.split("\\|")[6];

        // Everything after the seventh pipe up to the next one is taken, so the JSON segment
        // cannot itself contain a pipe.
        numericalAnalysisJson = qrContent.split("\\|")[7];

        dbDataSource = new MainDbDataSource(getActivity());


        /*
         *  GET STRIP READER FLOW
         */
        JsonParser numericalAnalysisJsonParser = new JsonParser();
        // The segment must parse as a JSON object; a missing flow_id, low_th, up_th or unit throws
        // before any dialog or view is set up.
        JsonObject jo = numericalAnalysisJsonParser.parse(numericalAnalysisJson).getAsJsonObject();

        // The lookup returns "{}" when no strip-reader flow exists for the flow id, and the check
        // below relies on that value.
        String stripReaderFlowJson = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(jo.getAsJsonPrimitive("flow_id").getAsString());

        // Thresholds are stored as strings and parsed to floats; they feed only the range text of
        // non-ethanol kits.
        float lowThreshold = Float.parseFloat(jo.getAsJsonPrimitive("low_th").getAsString());
        float highThreshold = Float.parseFloat(jo.getAsJsonPrimitive("up_th").getAsString());
        String unit = jo.getAsJsonPrimitive("unit").getAsString();

        // With no flow, analysisTitle stays empty and is still passed on to the executor.
        if(!"{}".equals(stripReaderFlowJson)){

            try {
                JsonParser checkRetestJsonParser = new JsonParser();
                JsonObject flowObject = checkRetestJsonParser.parse(stripReaderFlowJson).getAsJsonObject();
                String analysisTitleKey = flowObject.getAsJsonPrimitive("analysis_title").getAsString();

                // Get the string resource named by the key
                analysisTitle = getString(getResources().getIdentifier(analysisTitleKey, "string", getActivity().getPackageName()));


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /*
         * Check the number of times that a kit has been used and show a dialog if it has been used 10 times or more
         */
        usedCount = dbDataSource.getNumberOfTimesAKitHasBeenUsed(qrContent);
        // Logged at error level even though it is only informational.
        SmartLog.e(logTag, "You read the QR " + usedCount + " times");

        /*
            Ethanol QR codes flagged with "ls"
         */
        boolean isLsQr = false;
        // The ls flag is read only for the two ethanol method ids; every other kit leaves isLsQr
        // false.
        if(experimentMethodId.equals(ConstantsAndUtils.ETHANOL_PARAM) || experimentMethodId.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)){
            numericalAnalysisJson = qrContent.split("\\|")[7];
            JsonParser numericalJsonParser = new JsonParser();
            JsonObject numericalJSON = numericalJsonParser.parse(numericalAnalysisJson).getAsJsonObject();

            // The flag counts only when the key is present and its integer value is exactly 1.
            if(numericalJSON.has("ls") && numericalJSON.getAsJsonPrimitive("ls").getAsInt() == 1){
                isLsQr = true;
            }
        }
        // This static flag is shared with other code through ConstantsAndUtils and is reassigned
        // on every scan, so a value left over from an earlier kit cannot carry over.
        ConstantsAndUtils.IS_LESAFFRE_QR = isLsQr;

        // Flagged ethanol kits skip the checks and go straight to the analysis
        if( ((experimentMethodId.equals(ConstantsAndUtils.ETHANOL_PARAM) || experimentMethodId.equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))
                && ConstantsAndUtils.IS_LESAFFRE_QR)){
            // This path skips the use-count, license and expiry checks and binds none of the
            // detail views or buttons before launching.
            contentScroll.setVisibility(View.GONE);
            nextButtonClicked();
        } else {
            AlertDialog checkIfKitUsedMaxTimesDialog = null;

            // Ten or more earlier uses only warns: the OK button does nothing, and the user can
            // still press next.
            if(usedCount >= 10){
                try {
                    // Alert kit should not be used
                    checkIfKitUsedMaxTimesDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.attention))
                            .setMessage(getActivity().getResources().getString(R.string.kit_used_max_times))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();

                    // The dialog is kept in a variable so the license check can dismiss it and
                    // show its own prompt instead.
                    checkIfKitUsedMaxTimesDialog.show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            /*
             * Check if the user owns the license for the requested analysis
             */
            if (!ConstantsAndUtils.DETACH_CLOUD && !ConstantsAndUtils.IS_DEMO) {

                // D-lactic acid QRs are excluded from this check
                if(!experimentMethodId.equals(ConstantsAndUtils.D_LACTIC_ACID_PARAM)) {
                    // The stored value is a JSON object with last_check and a comma-separated
                    // licenses string; an empty default means no licenses were ever fetched.
                    String availableUserLicensesJSON = sharedPreferences.getString(getString(R.string.available_user_licenses_shared_pref), "");

                    // With no stored licenses, the user-count warning is dismissed and a prompt to
                    // connect is shown, whose OK finishes the host activity.
                    if ("".equals(availableUserLicensesJSON)) {
                        // No licenses retrieved from cloud => must ask the user to connect
                        try {
                            if (checkIfKitUsedMaxTimesDialog != null) { checkIfKitUsedMaxTimesDialog.dismiss(); }

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                            alertDialogBuilder.setMessage(getString(R.string.connect_to_get_licenses))
                                    .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Leave the analysis
                                            getActivity().finish();
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        JsonParser availableUserLicensesJsonParser = new JsonParser();
                        // The stored string must be a JSON object holding last_check and licenses,
                        // or parsing throws here.
                        JsonObject availableUserLicensesJO = availableUserLicensesJsonParser.parse(availableUserLicensesJSON).getAsJsonObject();

                        String lastCheck = availableUserLicensesJO.get("last_check").getAsString();
                        String licenses = availableUserLicensesJO.get("licenses").getAsString();
                        // Matching is exact per comma-separated item: "A,B" contains "B", but "A,
                        // B" yields " B" and does not.
                        List<String> licensesArray = Arrays.asList(licenses.split(","));

                        // When the license is missing, a non-cancelable dialog forces the user out
                        // through OK, which finishes the host activity; otherwise nothing is
                        // shown.
                        if (!licensesArray.contains(experimentMethodId)) {
                            // The user does not own the requested license

                            SmartLog.d(logTag, "The user misses the " + experimentMethodId + " license");

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                            alertDialogBuilder.setMessage(getString(R.string.missing_license_to_upload))
                                    .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Leave the analysis
                                            getActivity().finish();
                                        }
                                    })
                                    .setCancelable(false);

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        } else {
                            // The user owns the requested license
                            SmartLog.d(logTag,"The user owns the requested " + experimentMethodId + " license");
                        }
                    }
                }
            }

            /*
                * Get current Date
             */
            try {

                // The same pattern is used to parse bestBefore, so QR dates must use it too, or
                // the ParseException below skips every expiry check.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getResources().getConfiguration().locale);

                // Formatting and then re-parsing the current time drops its milliseconds, so it
                // compares at the same one-second precision as the parsed dates.
                java.util.Date nowDate = sdf.parse(sdf.format(new java.util.Date()));

                // Lots for which the best before dates have been extended
                HashMap<String, String> extendedBestBeforeDateLots = new HashMap<String, String>();
                extendedBestBeforeDateLots.put("19P190016800000", "2020-12-26 23:59:59");
                extendedBestBeforeDateLots.put("19P190017550000", "2020-12-28 23:59:59");
                extendedBestBeforeDateLots.put("19P190016750000", "2020-12-30 23:59:59");
                extendedBestBeforeDateLots.put("AACE014", "2020-11-05 23:59:59");

                // Instruments allowed to use the extended best before dates
                ArrayList<String> smartReadersAllowedToScanNewBestBeforeDates = new ArrayList<String>();
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-141");
                smartReadersAllowedToScanNewBestBeforeDates.add("B1646B-071");
                smartReadersAllowedToScanNewBestBeforeDates.add("D2719B-280-025");
                smartReadersAllowedToScanNewBestBeforeDates.add("D2519A-280-009");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-199");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-238");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-215");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-237");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-234");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-222");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-210");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-219");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-205");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-120");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-139");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-168");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-190");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-239");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-218");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-230");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-240");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-136");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-233");
                smartReadersAllowedToScanNewBestBeforeDates.add("B1646B-103");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-144");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-242");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-225");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-198");
                smartReadersAllowedToScanNewBestBeforeDates.add("A1646A-025");
                smartReadersAllowedToScanNewBestBeforeDates.add("A1646A-051");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-104");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-145");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-231");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-259");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-257");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-241");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-253");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-246");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-214");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-260");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-252");
                smartReadersAllowedToScanNewBestBeforeDates.add("B1646C-103");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-213");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-223");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-161");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-232");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-229");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-211");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-212");
                smartReadersAllowedToScanNewBestBeforeDates.add("C1646C-160");

                // An empty serial never matches the list, so an instrument without a stored serial
                // always uses the printed date.
                String productSn = sharedPreferences.getString(getActivity().getString(R.string.product_sn_shared_pref), "");

                // Check if the lot is in the extended best before list
                if(extendedBestBeforeDateLots.containsKey(batch) && (smartReadersAllowedToScanNewBestBeforeDates.contains(productSn))){

                    java.util.Date bestBeforeDate = sdf.parse(extendedBestBeforeDateLots.get(batch));

                    // Save the original best before date in order to check if this is not expired and warn the user
                    java.util.Date originalBestBeforeData = sdf.parse(bestBefore);
                    // The new best before date has priority!
                    bestBefore = extendedBestBeforeDateLots.get(batch);

                    // Three cases: the extended date has passed (expired alert), only the printed
                    // date has passed (extension notice), or neither has passed (log only).
                    if (nowDate.after(bestBeforeDate)) { // The new best before is expired

                        SmartLog.d(logTag,"The new best before date expired : " +
                                "originalBestBeforeData = " + originalBestBeforeData +
                                " ; bestBeforeDate = " + bestBeforeDate +
                                " ; nowDate = " + nowDate);

                        // Alert kit is expired
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.attention))
                                .setMessage(getActivity().getResources().getString(R.string.kit_expired))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create().show();

                    }  else if(nowDate.after(originalBestBeforeData)) { // The new best before is not expired but the original one is

                        // The notice shows only the date part of the extended value, the text
                        // before its first space.
                        SmartLog.d(logTag,"The new best before date has not expired, but the original one has : " +
                                "originalBestBeforeData = " + originalBestBeforeData +
                                " ; bestBeforeDate = " + bestBeforeDate +
                                " ; nowDate = " + nowDate);

                        // Warn that the original best before date has been extended
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.attention))
                                .setMessage(getActivity().getResources().getString(R.string.kit_best_before_extended, extendedBestBeforeDateLots.get(batch).split(" ")[0]))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create().show();

                    } else { // Let the user use the kit if the original one is not expired
                        // Neither date has passed, so no dialog is shown.
                        SmartLog.d(logTag,"The original best before date has not expired : " +
                                "originalBestBeforeData = " + originalBestBeforeData +
                                " ; bestBeforeDate = " + bestBeforeDate +
                                " ; nowDate = " + nowDate);
                    }

                } else {
                    // Normal path: the printed date is compared with the current time, and an
                    // expired kit gets an alert that does not block the analysis.
                    java.util.Date bestBeforeDate = sdf.parse(bestBefore);

                    SmartLog.d(logTag, "bestBeforeDate = " + bestBeforeDate + " ; nowDate = " + nowDate);

                    if (nowDate.after(bestBeforeDate)) {
                        // Alert kit is expired
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.attention))
                                .setMessage(getActivity().getResources().getString(R.string.kit_expired))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create().show();
                    }
                }

            } catch (ParseException e) {
                // A malformed date ends the check silently, with no dialog shown.
                e.printStackTrace();
            }

            /*
             * Show the kit details
             */
            kitDescriptionText = (TextView) rootView.findViewById(R.id.kitDescription);
            // The views are bound here, after the checks, so the flagged ethanol path never
            // touches them.
            refText = (TextView) rootView.findViewById(R.id.ref);
            lotText = (TextView) rootView.findViewById(R.id.lot);
            rangeText = (TextView) rootView.findViewById(R.id.range);
            bestBeforeText = (TextView) rootView.findViewById(R.id.bestBefore);
            usedCountText = (TextView) rootView.findViewById(R.id.numberOfTimesAKitHasBeenUsedTextView);

            qrKitImage = (ImageView) rootView.findViewById(R.id.qrKit);
            qrRefLotBoxImage = (ImageView) rootView.findViewById(R.id.qrRefLotBox);
            barcodeLotImage = (ImageView)rootView.findViewById(R.id.barcodeLot);

            /** Kit Description **/
            String translatedKitDescription = ConstantsAndUtils.translateKitDescription(getActivity(), experimentMethodId, kitType);
            // The description is built from both the method id and the kit type segment.
            kitDescriptionText.setText(translatedKitDescription);

            /** Kit Lot **/
            lotText.setText(batch);

            /** Kit Ref **/
            refText.setText(ref);

            /** Kit Range **/
            if(ConstantsAndUtils.ETHANOL_PARAM.equals(experimentMethodId)){
                // Ethanol kits show a range from fixed constants rather than from the thresholds
                // in the QR JSON.
                rangeText.setText(
                        ConstantsAndUtils.ethanolRangeLowerThreshold + " - " + ConstantsAndUtils.ethanolExtendedRangeUpperThreshold + " " + unit);
            } else if(ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(experimentMethodId)){
                rangeText.setText(
                        ConstantsAndUtils.ethanolLowRangeLowerThreshold + "-" + ConstantsAndUtils.ethanolLowExtendedRangeUpperThreshold + " " + unit);
            } else {
                // Float concatenation prints one decimal at least: low_th "0.5" and up_th "10"
                // show as "0.5-10.0" followed by the unit.
                rangeText.setText(
                        lowThreshold + "-" + highThreshold + " " + unit);
            }

            /** Kit Best Before **/
            String day = bestBefore.split(" ")[0].split("-")[2];
            // Assumes bestBefore is "yyyy-MM-dd HH:mm:ss" and reorders its date part into
            // dd/MM/yyyy; a value without dashes throws here.
            String month = bestBefore.split(" ")[0].split("-")[1];
            String year = bestBefore.split(" ")[0].split("-")[0];
            bestBeforeText.setText(getString(R.string.best_before, day + "/" + month + "/" + year));

            /** Number of times a kit has been used**/
            if(usedCount == 0) { // Kit never used
                // A count of zero gets its own message instead of "used 0 times".
                usedCountText.setText(getString(R.string.kit_never_used));
            } else { // Kit used one or multiple times
                usedCountText.setText(getString(R.string.times_the_kit_has_been_used, usedCount));
            }

            // Pressing next reruns the DB lookup and flow check each time it is pressed.
            nextButton.setOnClickListener(v -> nextButtonClicked());

            // The cast requires the host activity to be SelectAnalysisBetweenListOrQRActivity; any
            // other host throws when the button is pressed.
            rescanQrButton.setOnClickListener(v -> ((SelectAnalysisBetweenListOrQRActivity) getActivity()).rescanQR());

            // Generate qr Kit
            Bitmap qrBitmapKit = this.generateQrCodeBitmap(qrContent, 200, 200);

            if (qrBitmapKit != null) {
                qrKitImage.setImageBitmap(qrBitmapKit);
            }

            // Generate qr Ref_Lot_Box
            Bitmap qrBitmapRefLotBox = this.generateQrCodeBitmap(ref + "_" + batch + "_" + box, 100, 100);

            if (qrBitmapRefLotBox != null) {
                qrRefLotBoxImage.setImageBitmap(qrBitmapRefLotBox);
            }

            // Generate barcode lot
            Bitmap barcodeBitmapLot = this.generateCode128Bitmap(batch, 400, 50);

            if (barcodeBitmapLot != null) {
                barcodeLotImage.setImageBitmap(barcodeBitmapLot);
            }
        }

        // The same root view is returned on both paths; on the flagged path its content is already
        // hidden.
        return rootView;
    }

    /**
     * Closes the wait dialog when the fragment stops so it does not outlive the screen; any
     * failure, including the dialog not existing yet, is only logged.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            SmartLog.e(logTag, "An error occurred dismissing the dialog");
        }
    }

    /**
     * Closes the wait dialog whenever the visibility hint changes, whether the fragment is being
     * shown or hidden, with the same logged-only failure handling.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            SmartLog.e(logTag, "An error occurred dismissing the dialog");
        }
    }
}
