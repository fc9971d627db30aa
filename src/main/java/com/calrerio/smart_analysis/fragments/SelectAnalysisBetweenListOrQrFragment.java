/*
 * Entry screen where the user picks how to start an analysis: by scanning a kit QR code, choosing
 * a kit from a dialog, starting a color analysis, or running a smart ring test that needs two
 * scans. Scans go through an embedded scanner fragment that hands its text back to readQRCode, and
 * the chosen content ends up in the host activity's qrReadContent. At creation, unless the cloud
 * is detached or in demo mode, chained background tasks fetch the user's licenses and then the
 * smart ring service status, storing both in SharedPreferences for later button clicks to read.
 * Static flags in ConstantsAndUtils (smartRingTestSelected, isSmartRingQR) decide how the next
 * scan result is read, and smartRingTestQrContent carries the first smart ring scan into the later
 * kit check. The color analysis path sends LED commands and then waits for messageReceiver,
 * registered only between onStart and onStop, to launch ExecutorActivity.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.AnalysisCategoryActivity;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.smart_analysis.model.ComposerExperiment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.QRsContent;
import com.calrerio.smart_analysis.utils.QrsListAdapter;
import com.calrerio.smart_analysis.utils.SmartAnalysisBeerCalibratedDevicesSerials;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class SelectAnalysisBetweenListOrQrFragment extends Fragment {

    /**
     * Created in onCreateView and used on both the main thread and background tasks to read the
     * signed-in user, the current session and composer experiments by method id.
     */
    MainDbDataSource dbDataSource;
    private ImageView backgroundImage;
    private RelativeLayout overlayInstructionsLayout;
    private RelativeLayout runningInBrowserNotesLayout;
    private Button closeOverlayButton;
    private Button displayOverlayButton;
    private RelativeLayout smartRingTestInstructionsLayout;
    private Button smartRingOkButton;
    private Button smartRingCancelButton;
    private Button displaySrtInstructionsButton;
    private TableLayout stringsContainerTable;

    /**
     * Kept so the kit list adapter built in showKitChooser can be handed this fragment instead of
     * the lambda's enclosing scope.
     */
    private SelectAnalysisBetweenListOrQrFragment thisFragment;

    private SharedPreferences preferences;
    /**
     * Indeterminate, non-cancelable dialog shown while licenses are checked; it is dismissed by
     * whichever of the chained tasks or error handlers finishes first, each guarded by isShowing.
     */
    private ProgressDialog progressDialog;
    /**
     * Created only in sendLedOnCommands, so it is null until the first color analysis; onStop and
     * setUserVisibleHint wrap their dismiss calls in try blocks that also absorb that null case.
     */
    private ProgressDialog pleaseWaitDialog;

    private LinearLayout mainSectionLayout=null;
    private LinearLayout startColorAnalysisLayout=null;
    private LinearLayout startSmartRingTestLayout=null;
    private LinearLayout openListLayout=null;
    /**
     * Filled in showKitChooser from QRsContent.getQrs; keys are kit names shown in the list and
     * values are the full QR content strings that kitChosen forwards, both cast to String when
     * read.
     */
    private HashMap qrContentsByKit;
    private Button chooseManuallyButton=null;
    /**
     * The kit chooser dialog; it is replaced on each showKitChooser call and dismissed either by
     * its cancel button or by kitChosen.
     */
    private Dialog kitDialog;

    /**
     * Bound to the main looper so UI work such as showing dialogs and snackbars can be posted from
     * any thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Gson gson;

    /**
     * Created lazily in startScanning and reused for every scan; removeQRReaderFragment removes
     * this same instance from the fragment manager.
     */
    private SelectAnalysisQRCodeScannerFragment qrScannerFragment = null;
    /**
     * Sent with every LED command and compared in messageReceiver so only deliveries requested by
     * this fragment start the color analysis.
     */
    private String requestorTag="SelectAnalysisBetweenListOrQrFragment";

    /**
     * Holds the smart ring test QR text: fields separated by "|", with field 3 a JSON array of
     * objects whose "std" is a method id. It is set by a valid scan or by the demo branch and read
     * in proceedWithQrContent.
     */
    private String smartRingTestQrContent = "";

    /**
     * Wires every view and click handler, sets visibility from the static mode flags, and, when
     * online outside demo and cloud-detached modes, starts the license check chain that later
     * fills SharedPreferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.select_analysis_between_list_or_qr_fragment, container, false);

        thisFragment = this;
        // The private preference file is the store shared with the background tasks: licenses,
        // smart ring status and product serial number are all read from or written here.
        preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        backgroundImage = view.findViewById(R.id.background);

        dbDataSource = new MainDbDataSource(getActivity());

        gson = new Gson();

        overlayInstructionsLayout = view.findViewById(R.id.overlayInstructions);
        runningInBrowserNotesLayout = view.findViewById(R.id.runningInBrowserNotes);
        closeOverlayButton = view.findViewById(R.id.closeOverlay);
        displayOverlayButton = view.findViewById(R.id.displayOverlay);
        chooseManuallyButton = view.findViewById(R.id.chooseManually);
        smartRingTestInstructionsLayout = view.findViewById(R.id.smartRingTestInstructionsRL);
        smartRingOkButton = view.findViewById(R.id.smartRingOkButton);
        smartRingCancelButton = view.findViewById(R.id.smartRingCancelButton);
        displaySrtInstructionsButton = view.findViewById(R.id.displaySRTInstructionsButton);
        stringsContainerTable = view.findViewById(R.id.stringsContainerTL);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The strings table is sized to 80% of the screen width, truncated to int; for example a
        // 1080 px wide display gives 864 px.
        int newWidth=(int)(displaymetrics.widthPixels*0.8);
        stringsContainerTable.getLayoutParams().width=newWidth;

        // Shows a transparent-background tap dialog whose OK button only dismisses it; the dialog
        // is cancelable, so tapping outside also closes it.
        displaySrtInstructionsButton.setOnClickListener(view1 -> {
            Dialog lDialog = new Dialog(getActivity());
            lDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            lDialog.setContentView(R.layout.smart_badge_tap_dialog);
            lDialog.setCancelable(true);
            Button okButton = (Button) lDialog.findViewById(R.id.smartRingBadgeOkButton);
            okButton.setOnClickListener(view2 -> {
                dismissDialog(lDialog, view2);
            });
            lDialog.show();
        });

        // Outside demo mode, both flags are raised so the next scan result is read as a smart ring
        // test QR, after which readQRCode restarts the scanner for the kit QR. Demo mode cannot
        // scan, so it loads fixed content and goes straight to the smart ring kit list.
        smartRingOkButton.setOnClickListener(view1 -> {
            if(!ConstantsAndUtils.IS_DEMO){
                ConstantsAndUtils.smartRingTestSelected=true;
                ConstantsAndUtils.isSmartRingQR=true;
                SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 16. ConstantsAndUtils.isSmartRingQR set to "+ConstantsAndUtils.isSmartRingQR);
                startScanning();
            } else {
                // Fixed demo content in the same "|"-separated layout as a scanned smart ring QR;
                // proceedWithQrContent only uses field 3, whose "std" entries are matched against
                // the method id of the kit chosen next, so a kit for FREE_SO2 matches here.
                smartRingTestQrContent =
                        "CalreRioSmartAnalysis|SRT_W|2024-09-30 23:59:59|"
                        +"[{\"std\": \"TOTAL_SO2\","
                            +"\"o\": {"
                                    +"\"v\": \"150.0\","
                                    +"\"t1\": \"10.0\","
                                    +"\"t2\": \"30.0\""
                                    +"}"
                            +"},"
                            +"{\"std\": \"FREE_SO2\","
                                +"\"o\": {"
                                    +"\"v\": \"25.0\","
                                    +"\"t1\": \"3.5\","
                                    +"\"t2\": \"8.0\""
                                    +"}"
                            +"},"
                            +"{\"std\": \"D_GLUCOSE_D_FRUCTOSE\","
                                +"\"o\": {"
                                    +"\"v\": \"5.4\","
                                    +"\"t1\": \"0.3\","
                                    +"\"t2\": \"1.0\""
                                    +"}"
                            +"},"
                            +"{\"std\": \"ACETIC_ACID\","
                                +"\"o\": {"
                                    +"\"v\": \"0.90\","
                                    +"\"t1\": \"0.06\","
                                    +"\"t2\": \"0.15\""
                                    +"}"
                            +"},"
                            +"{\"std\": \"L_MALIC_ACID\","
                                +"\"o\": {"
                                    +"\"v\": \"2.70\","
                                    +"\"t1\": \"0.25\","
                                    +"\"t2\": \"0.60\""
                                    +"}"
                            +"}]\n";
                ConstantsAndUtils.smartRingTestSelected=true;
                // Cleared because no smart ring scan follows in demo mode; the next content comes
                // from the kit list, and smartRingTestSelected alone keeps the method check
                // active.
                ConstantsAndUtils.isSmartRingQR=false;
                SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 20. ConstantsAndUtils.isSmartRingQR set to "+ConstantsAndUtils.isSmartRingQR);
                showKitChooser(true);
            }
        } );

        // Cancel only hides the instructions panel; the static flags stay as they were until
        // another button or onStart resets them.
        smartRingCancelButton.setOnClickListener(view1 -> smartRingTestInstructionsLayout.setVisibility(View.GONE) );

        // Closing the overlay also sets a static flag, so the overlay opens by itself only the
        // first time this screen appears in the browser demo for the life of the process.
        closeOverlayButton.setOnClickListener(view1 -> hideOverlay(view1));
        displayOverlayButton.setOnClickListener(view1 -> showOverlay(view1));

        // Demo mode shows the manual chooser and browser notes; the overlay and its reopen button
        // appear only when the demo also runs in a browser. Non-demo mode hides all four.
        if(ConstantsAndUtils.IS_DEMO){
            chooseManuallyButton.setVisibility(View.VISIBLE);
            runningInBrowserNotesLayout.setVisibility(View.VISIBLE);
            if(ConstantsAndUtils.RUNNING_DEMO_IN_BROWSER){
                if(!ConstantsAndUtils.ALREADY_DISPLAYED_OVERLAY_WHEN_RUNNING_DEMO_IN_BROWSER){
                    overlayInstructionsLayout.setVisibility(View.VISIBLE);
                }
                displayOverlayButton.setVisibility(View.VISIBLE);
            } else {
                overlayInstructionsLayout.setVisibility(View.GONE);
                displayOverlayButton.setVisibility(View.GONE);
            }
        } else {
            chooseManuallyButton.setVisibility(View.GONE);
            overlayInstructionsLayout.setVisibility(View.GONE);
            runningInBrowserNotesLayout.setVisibility(View.GONE);
            displayOverlayButton.setVisibility(View.GONE);
        }

        chooseManuallyButton.setOnClickListener(view1 -> onChooseManuallyClicked(view1));

        mainSectionLayout = view.findViewById(R.id.mainSection);
        mainSectionLayout.setOnClickListener(view1 -> onMainSectionClicked(view1));

        startColorAnalysisLayout = view.findViewById(R.id.startColorAnalysis);
        startColorAnalysisLayout.setOnClickListener(view1 -> onStartColorAnalysisClicked(view1));

        openListLayout = view.findViewById(R.id.openList);
        openListLayout.setOnClickListener(view1 -> openAnalysisList(view1));

        // The analysis list entry is shown only in debug builds that are not running in demo mode.
        if(ConstantsAndUtils.DEBUG_MODE && !ConstantsAndUtils.IS_DEMO)
            openListLayout.setVisibility(View.VISIBLE);
        else
            openListLayout.setVisibility(View.GONE);

        startSmartRingTestLayout = view.findViewById(R.id.startSmartRingTest);
        // The smart ring entry's visibility comes from a static switch, but its click handler is
        // attached either way.
        if(ConstantsAndUtils.DISPLAY_SMART_RING_TEST_BUTTON)
            startSmartRingTestLayout.setVisibility(View.VISIBLE);
        else
            startSmartRingTestLayout.setVisibility(View.GONE);
        startSmartRingTestLayout.setOnClickListener(view1 -> onSmartRingTestClicked(view1));

        // Built once here and reused by the license chain; it cannot be cancelled by the user, so
        // it stays up until one of the tasks dismisses it.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Do not check the user licenses when DETACH_CLOUD is true or in demo mode.
        if (!ConstantsAndUtils.DETACH_CLOUD && !ConstantsAndUtils.IS_DEMO) {
            // isOnline is read only once, at view creation. When offline nothing is fetched, and
            // later clicks rely on whatever licenses and smart ring status were stored earlier, or
            // on their empty or false defaults.
            if (NetworkCommunicationUtils.isOnline) {
                // checkUserLicenses only starts its own AsyncTask and returns, so this task's
                // background step ends almost at once. The real network work and the final dialog
                // dismissal happen in the inner chain of checkUserLicenses and then
                // checkSmartRingStatus.
                AsyncTask<Void, Void, Void> checkLicensesTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // Showing is posted to the main looper and skipped if already visible; any
                        // exception from show, such as a window that is no longer attached, is
                        // caught and printed.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!progressDialog.isShowing()){
                                    try{
                                        progressDialog.show();
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        checkUserLicenses();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (progressDialog.isShowing()) {
                            try{
                                progressDialog.dismiss();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                };
                // Runs on the parallel thread pool, while the inner tasks use execute() and
                // therefore run one after another on AsyncTask's serial executor.
                checkLicensesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                SmartLog.e("SelAnBetwListOrQrFrag", "The device is not connected to the internet");
            }
        }

        // Show a Snackbar indicating that the user has to disconnect the Wi-Fi
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the posted runnable executes, after onCreateView returns;
                // the snackbar is anchored to the container view, lasts 5000 ms and has its text
                // recolored white.
                if (NetworkCommunicationUtils.isOnline) {
                    Snackbar snackbar = Snackbar.make(container, getString(R.string.turn_wifi_off), 5000);
                    View snackbarView = snackbar.getView();
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        });

        return view;
    }

    /**
     * Show a Dialog used for the user to choose a QR content
     */
    private void showKitChooser(boolean isSrtTest) {

        // isSrtTest selects the smart ring kit set instead of the normal kits. The kit names are
        // copied out of keySet, so the list order follows the map's iteration order, not a sort.
        QRsContent qRsContent = new QRsContent(getActivity());
        qrContentsByKit = qRsContent.getQrs(isSrtTest);
        ArrayList<String> kitsList = new ArrayList<>();
        for (Object o : qrContentsByKit.keySet()) {
            String currentValue = (String) o;
            kitsList.add(currentValue);
        }

        // The adapter receives this fragment so a row selection can reach kitChosen, which looks
        // the name up in qrContentsByKit.
        RecyclerView.Adapter MsAdapter = new QrsListAdapter(getActivity(), kitsList, thisFragment);

        kitDialog = new Dialog(getActivity());
        kitDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        kitDialog.setContentView(R.layout.choose_kit_dialog);
        // Non-cancelable, so back presses and outside taps do not close it; only the cancel button
        // or a kit selection does.
        kitDialog.setCancelable(false);

        RecyclerView kitsList_ = (RecyclerView) kitDialog.findViewById(R.id.kits);
        RecyclerView.LayoutManager MsLayoutManager = new LinearLayoutManager(getActivity());

        ((LinearLayoutManager) MsLayoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager) MsLayoutManager).scrollToPosition(0);

        // A vertical LinearLayoutManager starting at position 0 gives a plain top-down list of kit
        // names.
        kitsList_.setLayoutManager(MsLayoutManager);
        kitsList_.setAdapter(MsAdapter);

        Button cancelButton = (Button) kitDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(view -> dismissKitChooser(view));

        kitDialog.show();
    }

    /**
     * First link of the network chain: it posts the encrypted username to the licenses service,
     * keeps license ids whose kind is "all" or "wine", and stores available and missing lists in
     * preferences. Its onPostExecute always starts checkSmartRingStatus, whether or not the
     * request succeeded.
     */
    private void checkUserLicenses(){
        AsyncTask<Void, Void, Void> checkLicenseTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The signed-in user is read inside doInBackground, so the database lookup and
                // request building stay off the main thread.
                String nonEncryptedOtaRequest = ConstantsAndUtils.createLicensesJsonRequest(dbDataSource.getSignedInUser().getmUsername());
                try {
                    // The plain request is encrypted by NetworkCommunicationUtils and wrapped as
                    // {"l": <ciphertext>} before being sent as UTF-8 bytes.
                    String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(nonEncryptedOtaRequest);
                    JsonObject jObjEncryptedRequest=new JsonObject();
                    jObjEncryptedRequest.addProperty("l",encryptedRequest);
                    String jsonStringEncryptedRequest = jObjEncryptedRequest.toString();
                    byte[] bytesOfmjsonStringEncryptedRequest = jsonStringEncryptedRequest.getBytes(StandardCharsets.UTF_8);

                    URL url = new URL("https://licenses.example:1443/lb");
                    HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

                    // Connect and read timeouts come from shared constants; a timeout surfaces as
                    // an exception caught by the general handler below.
                    httpCon.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                    httpCon.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                    httpCon.setRequestMethod("POST");
                    httpCon.setUseCaches(false);
                    httpCon.setDoInput(true);
                    httpCon.setDoOutput(true);
                    httpCon.setRequestProperty("Content-Type", "application/json");

                    // Authentication of the http connection (basic authentication)
                    String authUsername="<LICENSES_API_USER>";
                    String authPassword="<LICENSES_API_PASSWORD>";
                    // HTTP Basic authentication: the header value is "Basic " followed by the
                    // Base64 of "user:password".
                    byte[] authEncBytes = Base64.encodeBase64((authUsername+":"+authPassword).getBytes());
                    String authStringEnc = new String(authEncBytes);
                    httpCon.setRequestProperty("Authorization", "Basic " + authStringEnc);

                    // Writing the body before asking for the response matters: getResponseMessage
                    // and getResponseCode send the request and then block until the status line
                    // arrives.
                    OutputStream os = httpCon.getOutputStream();

                    os.write(bytesOfmjsonStringEncryptedRequest);

                    final String responseMessage = httpCon.getResponseMessage();
                    final int serverResponseCode = httpCon.getResponseCode();
                    // If server says everything is okay (200 response code)
                    if (serverResponseCode == 200) {
                        // Lines are concatenated without separators, so the encrypted answer is
                        // rebuilt as one string before decryption.
                        BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        String jsonAnswer = NetworkCommunicationUtils.decryptOtaRequest(response.toString());

                        SmartLog.d("SelAnBetwListOrQrFrag", "TEST_LICENSES User licenses = "+jsonAnswer);

                        JsonParser parser = new JsonParser();
                        // The decrypted answer must be an object with "availableLicenses" and
                        // "missingLicenses" arrays; a missing key fails on a null and falls into
                        // the catch below, leaving preferences unchanged.
                        JsonObject rootObject = parser.parse(jsonAnswer).getAsJsonObject();
                        JsonArray availableLicensesArray = rootObject.get("availableLicenses").getAsJsonArray();
                        JsonArray missedLicensesArray = rootObject.get("missingLicenses").getAsJsonArray();
                        String userLicensesListString = "";
                        // Each entry must carry license_id, license_name and license_kind. Only
                        // kinds "all" or "wine", in any case, are kept; for example color/all,
                        // x/beer and cielab/wine produce "color,cielab,".
                        for(int i=0; i<availableLicensesArray.size(); i++){
                            JsonObject currentLicenseObject = availableLicensesArray.get(i).getAsJsonObject();
                            String licenseId = currentLicenseObject.getAsJsonPrimitive("license_id").getAsString();
                            String licenseName = currentLicenseObject.getAsJsonPrimitive("license_name").getAsString();
                            String licenseKind = currentLicenseObject.getAsJsonPrimitive("license_kind").getAsString();
                            if("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind))
                                userLicensesListString+=licenseId+",";
                        }
                        String userMissedLicensesListString = "";
                        // Same filtering as above, applied to the licenses the user lacks.
                        for(int i=0; i<missedLicensesArray.size(); i++){
                            JsonObject currentLicenseObject = missedLicensesArray.get(i).getAsJsonObject();
                            String licenseId = currentLicenseObject.getAsJsonPrimitive("license_id").getAsString();
                            String licenseName = currentLicenseObject.getAsJsonPrimitive("license_name").getAsString();
                            String licenseKind = currentLicenseObject.getAsJsonPrimitive("license_kind").getAsString();
                            if("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind))
                                userMissedLicensesListString+=licenseId+",";
                        }

                        // Drops the trailing comma, turning "color,cielab," into "color,cielab";
                        // an empty list stays "" because no entry was added.
                        if(!"".equals(userLicensesListString)){
                            userLicensesListString=userLicensesListString.substring(0,userLicensesListString.length()-1);
                        }

                        if(!"".equals(userMissedLicensesListString)){
                            userMissedLicensesListString=userMissedLicensesListString.substring(0,userMissedLicensesListString.length()-1);
                        }

                        SmartLog.d("SelAnBetwListOrQrFrag", "TEST_LICENSES User has licenses "+userLicensesListString);

                        SmartLog.d("SelAnBetwListOrQrFrag", "TEST_LICENSES User misses licenses "+userMissedLicensesListString);

                        SharedPreferences.Editor editor = preferences.edit();
                        // Each list is stored as a small JSON string with the current epoch
                        // milliseconds and the comma-joined ids; onStartColorAnalysisClicked
                        // parses the "licenses" value back out of it.
                        editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\""+System.currentTimeMillis()+"\", \"licenses\":\""+userLicensesListString+"\"}");
                        editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\""+System.currentTimeMillis()+"\", \"licenses\":\""+userMissedLicensesListString+"\"}");
                        // commit writes synchronously, which is acceptable because this runs on a
                        // background thread.
                        editor.commit();
                    } else {
                        // Non-200 answers are handled on the main thread: a 422 is logged with the
                        // generic error string, any other code with the server's message, and the
                        // progress dialog is closed.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String errorMessage = responseMessage;
                                if(serverResponseCode==422){
                                    errorMessage=getString(R.string.error);
                                }
                                SmartLog.e("SelAnBetwListOrQrFrag", "TEST_LICENSES ERROR retrieving the user licenses: "+serverResponseCode+" : "+errorMessage);
                                if (progressDialog.isShowing()) {
                                    try{
                                        progressDialog.dismiss();
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.e("SelAnBetwListOrQrFrag", "TEST_LICENSES ERROR retrieving the user licenses: "+e.getMessage());
                }

                // Return a null object
                return null;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after the background work, success or not, so the smart
                // ring status is always checked after the license attempt.
                checkSmartRingStatus();
            }
        };
        checkLicenseTask.execute();
    }

    /**
     * Second link of the chain: it posts the encrypted username to the smart ring service, decides
     * whether the WINE smart ring service is active, and both broadcasts and stores that flag. Its
     * onPostExecute closes the progress dialog.
     */
    private void checkSmartRingStatus(){
        // Check the status of the Smart Ring in order to check if the Smart Ring testing service is enabled for the user.
        // Put json call into a separate asynctask
        AsyncTask<Void, Void, Void> getSmartRingStatusTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The request body is {"username": ...}, encrypted and wrapped as {"u":
                // <ciphertext>}, mirroring the license request.
                JsonObject jObjUsername=new JsonObject();
                jObjUsername.addProperty("username",dbDataSource.getSignedInUser().getmUsername());
                String jsonStringRequest = jObjUsername.toString();
                try {
                    String encryptedRequest = NetworkCommunicationUtils.encryptOtaRequest(jsonStringRequest);
                    JsonObject jObjEncryptedRequest=new JsonObject();
                    jObjEncryptedRequest.addProperty("u",encryptedRequest);
                    String jsonStringEncryptedRequest = jObjEncryptedRequest.toString();
                    byte[] bytesOfmjsonStringEncryptedRequest = jsonStringEncryptedRequest.getBytes(StandardCharsets.UTF_8);

                    URL url = new URL("https://licenses.example:1443/gsr");
                    HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

                    httpCon.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                    httpCon.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                    httpCon.setRequestMethod("POST");
                    httpCon.setUseCaches(false);
                    httpCon.setDoInput(true);
                    httpCon.setDoOutput(true);
                    httpCon.setRequestProperty("Content-Type", "application/json");

                    // Authentication of the http connection (basic authentication)
                    String authUsername="<LICENSES_API_USER>";
                    String authPassword="<LICENSES_API_PASSWORD>";
                    byte[] authEncBytes = Base64.encodeBase64((authUsername+":"+authPassword).getBytes());
                    String authStringEnc = new String(authEncBytes);
                    httpCon.setRequestProperty("Authorization", "Basic " + authStringEnc);

                    OutputStream os = httpCon.getOutputStream();

                    os.write(bytesOfmjsonStringEncryptedRequest);

                    final String responseMessage = httpCon.getResponseMessage();
                    final int serverResponseCode = httpCon.getResponseCode();
                    // If server says everything is okay (200 response code)
                    if(serverResponseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        String jsonAnswer = NetworkCommunicationUtils.decryptOtaRequest(response.toString());

                        SmartLog.d("SelAnBetwListOrQrFrag", "TEST_SMART_RING Smart ring service status = "+jsonAnswer);

                        JsonParser parser = new JsonParser();
                        // The answer is a JSON array; only its first element is read, and its
                        // "smart_ring_status" field is itself a JSON string that gson parses a
                        // second time.
                        JsonObject rootObject = parser.parse(jsonAnswer).getAsJsonArray().get(0).getAsJsonObject();
                        String smartRingStatusInJsonFormat = rootObject.get("smart_ring_status").getAsString();

                        JsonObject parsedSmartRingServices = gson.fromJson(smartRingStatusInJsonFormat, JsonObject.class);
                        // Each service entry needs "kind", "active" and "date" (epoch
                        // milliseconds). A missing field throws and falls into the generic catch.
                        JsonArray smartRingServices = parsedSmartRingServices.get("smart_ring").getAsJsonArray();
                        boolean smartRingTestServiceEnabled=false;
                        for(int i=0; i<smartRingServices.size(); i++){
                            JsonObject service = smartRingServices.get(i).getAsJsonObject();
                            String serviceName = service.getAsJsonPrimitive("kind").getAsString();
                            String serviceIsActive = service.getAsJsonPrimitive("active").getAsString();
                            long serviceExpirationDate = service.getAsJsonPrimitive("date").getAsLong();
                            SmartLog.d("SelAnBetwListOrQrFrag", "TEST_SMART_RING kind = "+serviceName+" ; active = "+serviceIsActive+" ; date = "+serviceExpirationDate);
                            // Only the first entry whose kind is WINE, in any case, decides the
                            // result, and the loop stops there; without such an entry the flag
                            // stays false.
                            if(serviceName.equalsIgnoreCase("WINE")){
                                // parseBoolean gives true only for "true" in any case; any other
                                // text, such as "1" or "yes", gives false.
                                smartRingTestServiceEnabled=Boolean.parseBoolean(serviceIsActive);
                                // Compute the next yearly renewal date
                                if(smartRingTestServiceEnabled){
                                    // Formatting to dd-MM-yyyy and parsing back drops the time of
                                    // day. The date is then moved into the current year and pushed
                                    // one more year if it is already past. Example: expiry
                                    // 15-03-2021 on 10-06-2024 becomes 15-03-2024, which is before
                                    // now, so the result is 15-03-2025. An expiry falling on today
                                    // lands at midnight and also moves to next year.
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                    String smartRingTestExpirationDate = sdf.format(serviceExpirationDate);
                                    // Get the current year
                                    Calendar cal = Calendar.getInstance();
                                    Date currentDate = new Date();
                                    cal.setTime(currentDate);
                                    int currentYear = cal.get(Calendar.YEAR);
                                    // Parse the smart ring expiration date
                                    Date parsedDate = sdf.parse(smartRingTestExpirationDate);
                                    cal.setTime(parsedDate);
                                    int expirationYear = cal.get(Calendar.YEAR);
                                    // Move the expiration date to the current year
                                    int yearsDifference = currentYear - expirationYear;
                                    cal.add(Calendar.YEAR, yearsDifference);
                                    Date finalRenderDate = cal.getTime();
                                    if(finalRenderDate.compareTo(currentDate)<0){
                                        // Add 1 year if the date is already past
                                        cal.add(Calendar.YEAR, 1);
                                        finalRenderDate = cal.getTime();
                                    }
                                    smartRingTestExpirationDate = sdf.format(finalRenderDate);
                                }
                                break;
                            }
                        }

                        SmartLog.d("SelAnBetwListOrQrFrag", "TEST_SMART_RING user smart ring test status. Smart ring service enabled (user bought the service): "+smartRingTestServiceEnabled);
                        // Broadcast the smart ring service status
                        Intent intent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                        intent.putExtra("SMART_RING_IS_ACTIVE", smartRingTestServiceEnabled);

                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                        SharedPreferences.Editor editor = preferences.edit();
                        // The stored flag is what onSmartRingTestClicked reads later; its default
                        // there is false, so a user whose status was never fetched is treated as
                        // not having the service.
                        editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), smartRingTestServiceEnabled);
                        editor.commit();
                    } else {
                        // Error responses are only logged, on the main thread, with 422 mapped to
                        // the generic error string; the stored flag keeps its previous value.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String errorMessage = responseMessage;
                                if(serverResponseCode==422){
                                    errorMessage=getString(R.string.error);
                                }
                                SmartLog.e("SelAnBetwListOrQrFrag", "TEST_SMART_RING ERROR retrieving the user licenses: "+serverResponseCode+" : "+errorMessage);
                            }
                        });
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    SmartLog.e("SelAnBetwListOrQrFrag", "TEST_SMART_RING ERROR Socket timeout: "+e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.e("SelAnBetwListOrQrFrag", "TEST_SMART_RING ERROR retrieving the user licenses: "+e.getMessage());
                }

                // Return a null object
                return null;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Dismiss the ProgressDialog
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            try{
                                progressDialog.dismiss();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };

        getSmartRingStatusTask.execute();
    }

    // When the user presses cancel button from the choose kit dialog
    private void dismissKitChooser(View view){
        try{
            kitDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
            SmartLog.e("SelAnBetwListOrQrFrag", "Error dismissing Dialog");
        }
    }

    // Used by the Smart Ring instructions dialog
    private static void dismissDialog(Dialog dialog, View view){
        dialog.dismiss();
    }

    // When the user pressed the Smart Ring test button
    private void onSmartRingTestClicked(View view) {
        if(!ConstantsAndUtils.IS_DEMO){
            boolean smartRingTestServiceEnabled = preferences.getBoolean(getActivity().getResources().getString(R.string.smart_ring_enabled_shared_pref), false);
            // Check if the user bought the smart ring test service
            if(smartRingTestServiceEnabled){
                // Display instructions
                smartRingTestInstructionsLayout.setVisibility(View.VISIBLE);
            } else {
                // Display a dialog advising that the user has to buy the smart ring test service
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String activateSmartRingServiceString = getString(R.string.missing_license_to_srt);
                builder.setMessage(activateSmartRingServiceString)
                        .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            smartRingTestInstructionsLayout.setVisibility(View.VISIBLE);
        }
    }

    // Hides the instructions overlay
    private void hideOverlay(View view){
        overlayInstructionsLayout.setVisibility(View.GONE);
        ConstantsAndUtils.ALREADY_DISPLAYED_OVERLAY_WHEN_RUNNING_DEMO_IN_BROWSER=true;
    }

    // Shows the instructions overlay
    private void showOverlay(View view){
        overlayInstructionsLayout.setVisibility(View.VISIBLE);
    }

    // When the user selects the analysis method manually
    private void onChooseManuallyClicked(View view){
        // Choose manually
        ConstantsAndUtils.smartRingTestSelected=false;
        showKitChooser(false);
    }

    // When the user selects the analysis method by scanning a QR code
    private void onMainSectionClicked(View view){
        if(ConstantsAndUtils.RUNNING_DEMO_IN_BROWSER && !ConstantsAndUtils.IN_DEMO_ENABLE_SCAN_QR_AND_DISPLAY_BUTTON_FOR_KIT_LIST){
            if(ConstantsAndUtils.IS_DEMO)
                Toast.makeText(getActivity(), R.string.scan_not_available_in_simulator_2, Toast.LENGTH_SHORT).show();
        } else {
            // Start scanning
            ConstantsAndUtils.smartRingTestSelected=false;
            ConstantsAndUtils.isSmartRingQR=false;
            SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 17. ConstantsAndUtils.isSmartRingQR set to "+ConstantsAndUtils.isSmartRingQR);
            startScanning();
        }
    }

    // When the user starts the color analysis by sending led on commands
    private void onStartColorAnalysisClicked(View view){

        if (!ConstantsAndUtils.DETACH_CLOUD) {
            // The default "" means checkUserLicenses has never stored a result, for example when
            // every earlier start was offline.
            String userLicensesJSonInStringFormat = preferences.getString(getString(R.string.available_user_licenses_shared_pref), "");
            if(ConstantsAndUtils.IS_DEMO){
                sendLedOnCommands();
            } else if("".equals(userLicensesJSonInStringFormat)){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String connectToGetUserLicensesString = getString(R.string.connect_to_get_licenses);
                builder.setMessage(connectToGetUserLicensesString)
                        .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                JsonParser parser = new JsonParser();
                JsonObject licensesObject = parser.parse(userLicensesJSonInStringFormat).getAsJsonObject();
                String lastLicensesCheck = licensesObject.get("last_check").getAsString();
                String licensesString = licensesObject.get("licenses").getAsString();
                // Exact-match check on the comma-split ids: "color,cielab" passes, while "color"
                // alone or "color,cielab_x" fails. An empty list splits to a single "" and also
                // fails.
                String[] licensesArray = licensesString.split(",");
                if (!Arrays.asList(licensesArray).contains("color")
                        || !Arrays.asList(licensesArray).contains("cielab")) {
                    SmartLog.d("SelAnBetwListOrQrFrag", "The user misses the requested license");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    String missingLicenseString = getString(R.string.missing_license_to_upload);
                    builder.setMessage(missingLicenseString)
                            .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            }).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    SmartLog.d("SelAnBetwListOrQrFrag", "The user owns the requested license");
                    sendLedOnCommands();
                }
            }
        } else {
            sendLedOnCommands();
        }
    }

    // When the user wants to open the list of analysis
    private void openAnalysisList(View view){
        Intent analysisCategoryIntent = new Intent(getActivity(), AnalysisCategoryActivity.class);
        getActivity().startActivity(analysisCategoryIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        ConstantsAndUtils.currentSessionId="";
        SmartLog.d("SelAnBetwListOrQrFrag", "SESSION_ID: reset session id to \"\" when SelectAnalysisBetweenListOrQrFragment becomes visible");
        ConstantsAndUtils.SMART_RING_TEST_QR_CONTENT="";
        ConstantsAndUtils.RESTART_SMART_RING_TEST_WITH_SAME_QR=false;
        SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 19. ConstantsAndUtils.isSmartRingQR set to "+ConstantsAndUtils.isSmartRingQR);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        try{
            if(pleaseWaitDialog.isShowing())
                pleaseWaitDialog.dismiss();
        }catch (Exception e){
            SmartLog.e("SelAnBetwListOrQrFrag", "An error occurred dismissing the dialog");
        }

    }

    /**
     * Callback with the scanned text; the scanner fragment is removed first in every case.
     * Non-empty text is read as a smart ring QR when isSmartRingQR is set and as a kit QR
     * otherwise; empty text shows an error chosen by smartRingTestSelected.
     */
    public void readQRCode(String result) {
        removeQRReaderFragment();

        SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 1. In readQRCode (content = "+result+")");

        if(!"".equals(result)) {
            SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 2. content != \"\"");
            if(!ConstantsAndUtils.isSmartRingQR){
                SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 3. read kit QR");
                // Kit QR content is "|"-separated and must have at least eight fields: field 1 is
                // the method id and field 7 the analysis-flow JSON that is validated here.
                boolean isAValidQrCode = ConstantsAndUtils.isAValidQRCode(result.split("\\|")[7]);
                // Checking if the QR code has the correct format
                if(isAValidQrCode) {
                    SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 4. kit QR is valid");

                    String methodID = result.split("\\|")[1];

                    ComposerExperiment composerExperiment = dbDataSource.getComposerExperimentsFromDbByExperimentMethodId(methodID);

                    String analysisFlowJson = result.split("\\|")[7];

                    JsonParser parser = new JsonParser();
                    JsonObject flowObject = parser.parse(analysisFlowJson).getAsJsonObject();

                    ///Retrieve Numerical Analysis flow from the QR code id
                    String numericalFlowJsonString = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(flowObject.getAsJsonPrimitive("flow_id").getAsString());
                    if("{}".equals(numericalFlowJsonString)){
                        SmartLog.e("SelAnBetwListOrQrFrag","SMART_RING_TEST : 5. parameter not available");
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getResources().getString(R.string.scanned_qr_method_not_available))
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
                        return;
                    }

                    // The dynamic flow containing the D Lactic Acid analysis should only be selected if the flag "ConstantsAndUtils.TEST_D_LACTIC" is "true"
                    if(!ConstantsAndUtils.TEST_D_LACTIC){
                        if(methodID.equals(ConstantsAndUtils.D_LACTIC_ACID_PARAM)) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getResources().getString(R.string.scanned_qr_method_not_available))
                                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
                            return;
                        }
                    }

                    try {

                        // The definition's "lambda" is stored as a string and parsed to int; a
                        // non-numeric value throws into the catch at the end, which only prints
                        // the trace.
                        int lambdaValue = Integer.parseInt(parser.parse(numericalFlowJsonString).getAsJsonObject().getAsJsonPrimitive("lambda").getAsString());

                        // Demo mode assumes the twelve-LED hardware; otherwise the stored product
                        // serial must contain "-280-", as in A3124-V3-280-639. An empty serial
                        // never matches.
                        boolean currentAppUserHasTwelveLeds=true;
                        if(!ConstantsAndUtils.IS_DEMO){
                            String productSerialNumber = preferences.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                            currentAppUserHasTwelveLeds=productSerialNumber.contains("-280-");
                        }

                        // Checking if the Smart has the LEDs needed for a 280 nm analysis
                        if (lambdaValue == 280 && !currentAppUserHasTwelveLeds) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getResources().getString(R.string.smart_does_not_have_12_leds))
                                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
                        } else {
                            if(lambdaValue == 280){
                                String serialScanned = preferences.getString(getString(R.string.product_sn_shared_pref), "");
                                SmartAnalysisBeerCalibratedDevicesSerials calibratedDevices = new SmartAnalysisBeerCalibratedDevicesSerials();

                                // The single special-case serial constant passes even though it
                                // belongs to the beer-calibrated set; it is tested before the list
                                // lookup so that lookup cannot block it.
                                if(serialScanned.equals(SmartAnalysisBeerCalibratedDevicesSerials.enologoJuanDevice)) {
                                    SmartLog.d("SelAnBetwListOrQrFrag", "CHECKING_SMART_CALIBRATION: Special sampleWinemaker case: device calibrated for beer, but can be used for both wine and beer. Going on with the analysis.");
                                    proceedWithQrContent(composerExperiment, result);
                                } else if(calibratedDevices.checkIfSerialIsInList(serialScanned)){
                                    SmartLog.e("SelAnBetwListOrQrFrag", "CHECKING_SMART_CALIBRATION: The Smart has been calibrated for beer. Blocking the analysis.");
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                            .setMessage(getResources().getString(R.string.smart_calibrated_for_beer))
                                            .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
                                } else {
                                    SmartLog.d("SelAnBetwListOrQrFrag", "CHECKING_SMART_CALIBRATION: The Smart has been calibrated for wine or has been calibrated for both wine and beer. Going on with the analysis.");

                                    // Devices calibrated for both beer and wine
                                    final List<String> devicesCalibratedForWineAndBeer = new ArrayList<String>();
                                    devicesCalibratedForWineAndBeer.add("A3124-V3-280-639");
                                    devicesCalibratedForWineAndBeer.add("B4024-V3-280-655");
                                    devicesCalibratedForWineAndBeer.add("B4024-V3-280-653");
                                    devicesCalibratedForWineAndBeer.add("A3124-V3-280-634");
                                    devicesCalibratedForWineAndBeer.add("A3124-V3-280-638");
                                    devicesCalibratedForWineAndBeer.add("A3124-V3-280-649");
                                    devicesCalibratedForWineAndBeer.add("A3124-V3-280-642");
                                    devicesCalibratedForWineAndBeer.add("A3124-V3-280-648");

                                    if(devicesCalibratedForWineAndBeer.contains(serialScanned)){
                                        // Ask the user to unplug the Smart
                                        Dialog unplugDialog = new Dialog(getActivity());
                                        unplugDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                        unplugDialog.setContentView(R.layout.unplug_smart);
                                        unplugDialog.setCancelable(false);
                                        Button okButton = (Button) unplugDialog.findViewById(R.id.okButton);
                                        // The OK button both closes the non-cancelable dialog and
                                        // continues with the same experiment and QR content.
                                        okButton.setOnClickListener(view -> dismissUnplugDialogAndProceed(unplugDialog, composerExperiment, result, view));
                                        unplugDialog.show();
                                    } else {
                                        proceedWithQrContent(composerExperiment, result);
                                    }
                                }
                            } else {
                                SmartLog.d("SelAnBetwListOrQrFrag", "CHECKING_SMART_CALIBRATION: The analysis is not at 280 nm");

                                proceedWithQrContent(composerExperiment, result);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    SmartLog.e("SelAnBetwListOrQrFrag","SMART_RING_TEST : 6. kit QR is NOT valid");
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getResources().getString(R.string.numerical_analysis_qr_code_error))
                            .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
                }
            } else {
                // Smart ring QR branch: after validation against the database, the content is kept
                // and isSmartRingQR is cleared so the next scan is read as the kit QR. The scanner
                // restarts whether or not the kit is expired.
                SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 7. SRT kit read (content = "+result+")");
                boolean isAValidSmartRingTestQrCode = ConstantsAndUtils.isAValidSmartRingTestQrCode(dbDataSource, result);
                if(isAValidSmartRingTestQrCode){
                    SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 8. SRT kit is valid");
                    smartRingTestQrContent=result;
                    ConstantsAndUtils.isSmartRingQR=false;
                    SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : 18. ConstantsAndUtils.isSmartRingQR set to "+ConstantsAndUtils.isSmartRingQR);

                    try{
                        // Formatting and reparsing the current time drops milliseconds so it
                        // compares at the same seconds precision as the best-before field.
                        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",getResources().getConfiguration().locale);
                        Date nowDate = sdf.parse(sdf.format(new Date()));
                        // Field 2 of the smart ring QR is the best-before time in yyyy-MM-dd
                        // HH:mm:ss; an expired kit only triggers a warning, and scanning continues
                        // after OK.
                        Date bestBeforeDate = sdf.parse(result.split("\\|")[2]);
                        SmartLog.d("SelAnBetwListOrQrFrag","SMART_RING_TEST : bestBeforeDate = "+bestBeforeDate+" ; nowDate = "+nowDate);
                        // if now date > best before date
                        if(nowDate.after(bestBeforeDate)){
                            // Warn the user that the kit is expired.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getActivity().getResources().getString(R.string.attention))
                                    .setMessage(getActivity().getResources().getString(R.string.kit_expired))
                                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reactivate scanner
                                            startScanning();
                                        }
                                    }).create().show();
                        } else {
                            // reactivate scanner
                            startScanning();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        // reactivate scanner
                        startScanning();
                    }
                } else {
                    SmartLog.e("SelAnBetwListOrQrFrag","SMART_RING_TEST : 9. SRT kit is NOT valid");
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getResources().getString(R.string.numerical_analysis_qr_code_error))
                            .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
                }
            }
        } else if(ConstantsAndUtils.smartRingTestSelected) {
            SmartLog.e("SelAnBetwListOrQrFrag","SMART_RING_TEST : 10a. QR content is \"\"");
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.smart_ring_test_qr_error))
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
        } else {
            SmartLog.e("SelAnBetwListOrQrFrag","SMART_RING_TEST : 10b. content is \"\" for kit QR");
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.wrong_qr_code))
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
        }
    }

    /**
     * Runs from the unplug dialog's OK; a failed dismiss is logged but does not stop the analysis
     * from proceeding.
     */
    private void dismissUnplugDialogAndProceed(Dialog unplugDialog, ComposerExperiment composerExperiment, String result, View view){
        try{
            unplugDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
            SmartLog.e("SelAnBetwListOrQrFrag", "Error dismissing Dialog");
        }

        proceedWithQrContent(composerExperiment, result);
    }

    /**
     * A null experiment means the scanned method id is not in the database. In a smart ring test,
     * the kit's method id (field 1) must equal a "std" entry in field 3 of the stored smart ring
     * content; for example FREE_SO2 matches the demo content. On a match, the smart ring content
     * is passed to the activity before the kit content, and the instructions panel is hidden.
     */
    private void proceedWithQrContent(ComposerExperiment composerExperiment, String result){
        if(composerExperiment!=null){
            if(ConstantsAndUtils.smartRingTestSelected){
                // Check if the *methods* in SRT QR and the one in the valid QR to be read are the same or not
                boolean methodsMatch=false;
                String[] smartringTestStringSplitted = smartRingTestQrContent.split("\\|");
                String srtMethod=result.split("\\|")[1];
                JsonArray smartringTestStringAnalysisFlow=new JsonParser().parse(smartringTestStringSplitted[3]).getAsJsonArray();
                for(int i=0; i<smartringTestStringAnalysisFlow.size(); i++){
                    JsonObject currentAnalysis = smartringTestStringAnalysisFlow.get(i).getAsJsonObject();
                    String currentMethod = currentAnalysis.get("std").getAsString();
                    if(currentMethod.equals(srtMethod)){
                        methodsMatch=true;
                        break;
                    }
                }

                if(methodsMatch){
                    // continue procedure
                    ((SelectAnalysisBetweenListOrQRActivity)getActivity()).setSmartRingTestQRContent(smartRingTestQrContent);
                    smartRingTestInstructionsLayout.setVisibility(View.GONE);
                    ((SelectAnalysisBetweenListOrQRActivity)getActivity()).qrReadContent(result);
                } else {
                    // Display a dialog warning the user that the methods in the two QR codes differ
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getResources().getString(R.string.smart_ring_test_method_and_kit_qr_method_differ))
                            .setNegativeButton(R.string.dialog_ok, null).create().show();
                }
            } else {
                ((SelectAnalysisBetweenListOrQRActivity)getActivity()).qrReadContent(result);
            }
        } else {
            SmartLog.e("SelAnBetwListOrQrFrag","SMART_RING_TEST : 12. composerExperiment is null");
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getResources().getString(R.string.scanned_qr_method_not_available))
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_ok), null).create().show();
        }
    }

    /**
     * Starts a color analysis: LED values are reset, a please-wait dialog is shown, and one
     * led_management_on command per LED index is sent in the background. The dialog is not closed
     * here; it stays until onStop or setUserVisibleHint, while messageReceiver reacts to the
     * deliveries.
     */
    private void sendLedOnCommands() {
        //Before sending led on commands, we have to reset all the initial leds values
        ConstantsAndUtils.resetLedValues(getActivity());
        AsyncTask<Void, Void, Void> sendLedOnCommandsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                pleaseWaitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                pleaseWaitDialog.setMessage(getString(R.string.please_wait));
                pleaseWaitDialog.setIndeterminate(true);
                pleaseWaitDialog.setCancelable(false);
                pleaseWaitDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Each command carries its LED index as a string parameter_id; for example, with
                // three LEDs the ids are "0", "1" and "2". Each is tagged with requestorTag.
                for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("parameter_id", i + "");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, requestorTag);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };

        sendLedOnCommandsTask.execute();
    }

    /**
     * Reacts to MESSAGE_DELIVERED broadcasts for led_management_on whose requestor is this
     * fragment. It resets the last answer, loads the "color" experiment, and starts
     * ExecutorActivity only when the experiment's blocks are all connected and parse to a
     * non-empty ordered map.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras are expected on every MESSAGE_DELIVERED broadcast; equalsIgnoreCase is
            // called on them directly.
            if (intent.getStringExtra("MESSAGE_TYPE_DELIVERED").equalsIgnoreCase("led_management_on")) {
                if (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestorTag)) {
                    Intent intentReset = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentReset);

                    ComposerExperiment composerExperiment = dbDataSource.getComposerExperimentsFromDbByExperimentMethodId("color");
                    // Any result other than FLOW_IS_FINE ends the handling silently, with no
                    // message to the user.
                    String message = ConstantsAndUtils.parseJsonExperimentBlocksListToCheckIfThereAreUnconnectedBlocks(composerExperiment.getmComposerExperiment());

                    if (message.equals(ConstantsAndUtils.FLOW_IS_FINE)) {
                        AbstractMap orderedMap = ConstantsAndUtils.parseJsonExperimentBlocksList(composerExperiment.getmComposerExperiment());
                        // A null map signals unparseable experiment JSON and gets an error toast;
                        // an empty map gets the empty-graph toast instead.
                        if (orderedMap == null) {
                            Toast.makeText(getActivity(), getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
                        } else if (orderedMap.size() > 0) {

                            SimpleDateFormat formatDateTime = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");

                            Date startDate = new Date();

                            String startDateFormatted = formatDateTime.format(startDate);

                            // Retrieving current signed in username
                            String user = dbDataSource.getSignedInUser().getmUsername();
                            // Creating a Gson object for retrieving the string version of the ordered blocks with their parameters
                            Gson gson = new Gson();

                            // The ordered blocks and their parameters travel to the executor as a
                            // single JSON string.
                            String obAndPVals = gson.toJson(orderedMap);

                            // Start the executor activity
                            Bundle extras = new Bundle();
                            // Pass the user id
                            extras.putLong("userId", dbDataSource.getCurrentSessionFromDb().getmUserId());
                            extras.putDouble("lat", 44.21212);
                            extras.putDouble("lgt", 10.321321);
                            extras.putString("subCategoryName", "TEST");
                            extras.putString("orderedBlocksAndParams", obAndPVals);
                            extras.putString("experimentJson", composerExperiment.getmComposerExperiment());
                            extras.putInt("categoryId", (int) composerExperiment.getmExperimentTypeId());
                            extras.putString("experimentName", getString(R.string.color_and_cielab_experiment_name));
                            extras.putLong("composerExperimentId", composerExperiment.getmId());
                            extras.putString("currentAnalysisTypes", composerExperiment.getCurrentAnalysisTypes());
                            extras.putString("experimentMethodId", composerExperiment.getExperimentMethodId());
                            // The QR-related extras are empty because this analysis is not started
                            // from a kit QR; numericalAnalysisJson "{}" is the same value that
                            // readQRCode treats as no numerical definition.
                            extras.putString("qrCodeContent", "");
                            extras.putString("bestBefore", "");
                            extras.putString("batch", "");
                            extras.putString("ref", "");
                            extras.putString("box", "");
                            extras.putString("numericalAnalysisJson", "{}");
                            extras.putString("analysisTitle", getString(R.string.color_analysis_name));
                            extras.putBoolean("isRecovering", false);
                            extras.putString("smartRingTestQR", "");

                            Intent toExecutor = new Intent(getActivity(), ExecutorActivity.class);
                            toExecutor.putExtras(extras);
                            startActivity(toExecutor);

                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        }
    };

    /***** Popup section *****/

    public void kitChosen(String kitName) {
        try{
            kitDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
            SmartLog.e("SelAnBetwListOrQrFrag", "Error dismissing Dialog");
        }
        // Get the QRContent of the chosen kit
        String qrContent = (String) qrContentsByKit.get(kitName);
        ((SelectAnalysisBetweenListOrQRActivity)getActivity()).qrReadContent(qrContent);
    }

    /**
     * Removes the scanner so the chooser screen is visible again; the instance stays in
     * qrScannerFragment for the next startScanning.
     */
    public void removeQRReaderFragment(){
        // Remove the QRCode scanner fragment
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(qrScannerFragment).commit();
    }

    /**
     * Any change of the visibility hint closes the please-wait dialog from sendLedOnCommands; the
     * catch also covers the dialog still being null.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        try{
            if(pleaseWaitDialog.isShowing())
                pleaseWaitDialog.dismiss();
        }catch (Exception e){
            SmartLog.e("SelAnBetwListOrQrFrag", "An error occurred dismissing the dialog");
        }
    }


    ////////////////////// Public Functions //////////////////////

    // Public functions:
    public void startScanning(){
        if (qrScannerFragment == null) {
            qrScannerFragment = new SelectAnalysisQRCodeScannerFragment();
        }
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.containerQRCodeReader, qrScannerFragment).commit();
    }
}
