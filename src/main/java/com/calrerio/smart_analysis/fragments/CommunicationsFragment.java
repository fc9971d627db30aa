package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.DocDownloadsActivity;
import com.calrerio.smart_analysis.activities.VideoTutorialsActivity;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

/**
 * This class implements the Communications module.
 */
public class CommunicationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    //Shared preferences used to store values like the services' status
    private SharedPreferences preferences;

    //Used to interact with our SQLite database
    private MainDbDataSource dbDataSource;

    //GSON object used to parse JSON strings
    private Gson gson = new Gson();


    ///////////////////////////////////
    // UI widgets
    /////////////////////////////////
    RelativeLayout communicationsContainer;
    LinearLayout offlineContainer;
    private RelativeLayout userContainer;

    //User assistance widgets
    private LinearLayout userAssistanceContainer;
    private Button videoTutorialButton;
    private Button docsButton;
    private TextView userAssistanceTitle;

    private TextView contactUsTitle;
    private TextView suggestionsTitle;
    TextView contactUsSubtitle;
    private Button contactUsButton;
    private Button suggestionsButton;
    private Button sendFeedbackButton;
    EditText feedbackEditText;
    TextView availableServicesText;
    private LinearLayout contactFormContainer;
    private LinearLayout feedbackFormContainer;
    private EditText emailEditText;
    private Spinner countryCodeSpinner;
    private EditText phoneNumberEditText;
    EditText messageEditText;
    private Button contactUsOkButton;

    //Used to show bought service (packages)
    LinearLayout boughtServicesContainer;

    //Used to include the entire content of the fragment within a scrollable layout
    private ScrollView initContentScroll;


    /////////////////////////
    // Other fragment members
    /////////////////////////
    private User signedInUser;
    private Typeface robotoLightTypeface;

    //Screen width minus a fixed margin
    private int contentWidth;

    //Handler used to make operations on the main UI thread
    Handler mainHandler = new Handler(Looper.getMainLooper());

    //Progress dialog
    ProgressDialog progressDialog;

    //Used to monitor the internet connection
    private boolean monitoringInternet = true;
    /**
     * Holds "online" or "offline". The monitor compares against it so that it reacts only to a
     * change. It stays null in demo mode, where the monitor is never started.
     */
    String connectionState;

    //Used to track whether the status of the user's services (Standard and Gold) has been retrieved
    public boolean checkedStandard = false;
    /**
     * Each status request sets its own flag and updates the label only if the other flag is
     * already set.
     */
    public boolean checkedGold = false;

    //Used to store the user Gold status (if he's got a valid Gold membership)
    public boolean isGold = false;

    //Used to store the user Standard status (if he's got a valid Standard membership)
    public boolean isStandard = false;


    /**
     * Initializes the widgets, retrieves the UI widgets' references and starts the internet monitoring.
     * Returns the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_communications, container, false);

        //Initialize the database object to interact with our SQLite database
        dbDataSource = new MainDbDataSource(getActivity().getApplicationContext());

        //Get the application's shared preferences
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        //Get the user that's currently logged in our app (the signed in user)
        signedInUser = dbDataSource.getSignedInUser();

        //Initialize the progress dialog
        progressDialog = new ProgressDialog(getActivity(),R.style.Theme_CustomProgressDialog);


        ////////////////////
        // Get UI elements
        ///////////////////

        //These two container allow the app to show the proper user interface (i.e. UI containing the offline message
        //or the available options) depending on the device's connection status
        communicationsContainer = view.findViewById(R.id.communicationsContainerRL);
        offlineContainer = view.findViewById(R.id.offlineTVContainer);

        userContainer = view.findViewById(R.id.CalreRioUserContainerRL);

        //User assistance objects
        userAssistanceContainer = view.findViewById(R.id.userDNPhoneContainer);
        videoTutorialButton = view.findViewById(R.id.videoTutorialButton);
        docsButton = view.findViewById(R.id.docsButton);
        userAssistanceTitle = view.findViewById(R.id.userDNPhoneTitle);

        contactUsTitle = view.findViewById(R.id.contactUsTitle);
        suggestionsTitle = view.findViewById(R.id.suggestionsTitle);
        contactUsSubtitle = view.findViewById(R.id.contactUsSubtitle);
        contactUsButton = view.findViewById(R.id.contactUsButton);
        suggestionsButton = view.findViewById(R.id.suggestionsButton);
        sendFeedbackButton = view.findViewById(R.id.sendFeedbackOkButton);
        feedbackEditText = view.findViewById(R.id.feedbackET);

        availableServicesText = view.findViewById(R.id.availableServices);

        contactFormContainer = view.findViewById(R.id.formContainer);
        feedbackFormContainer = view.findViewById(R.id.feedbackFormContainer);
        emailEditText = view.findViewById(R.id.emailET);
        countryCodeSpinner = view.findViewById(R.id.spinnerCountryCode);
        phoneNumberEditText = view.findViewById(R.id.phoneNumberET);
        messageEditText = view.findViewById(R.id.messageET);
        contactUsOkButton = view.findViewById(R.id.contactUsOkButton);
        boughtServicesContainer = view.findViewById(R.id.boughtServicesContainer);

        //Used to include the entire content within a scrollable layout
        initContentScroll = view.findViewById(R.id.initContent);



        ////////////////////////////////
        // Add dynamic layout features
        ///////////////////////////////

        //Set the content as 80% of the screen's width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        double contentRatio = 0.8;
        double elementContentWidth = screenWidth * contentRatio;
        // The cast requires initContent to sit inside a LinearLayout. The params are changed in
        // place before the view is attached, so the first layout pass uses the new width. For
        // example, a 1080 px wide screen gives 864 px.
        LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) initContentScroll.getLayoutParams();
        parms.width = (int) elementContentWidth;


        //Get the map whose values are the selectable countries
        final Map<String, String> codeCountriesMap = ConstantsAndUtils.getCountryCodeMap();

        //Select all the values inside the map (that containing the countries)
        List<String> countriesList = new ArrayList<>(codeCountriesMap.values());

        //Sort the countries list alphabetically
        Collections.sort(countriesList);


        //Use this adapter to add the map's country values to the country code spinner.
        final ArrayAdapter<String> spinnerArrayAdapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countriesList);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryCodeSpinner.setAdapter(spinnerArrayAdapter);


        /////////////////////////////////
        // Set listeners to UI elements
        ////////////////////////////////
        suggestionsButton.setOnClickListener(view1 -> {

            //Post to the main UI thread
            mainHandler.post(new Runnable() {
                // Clicks already run on the main thread. The post only defers the toggle until
                // this click has been handled.
                @Override
                public void run() {

                    //Show or hide the form depending on whether it is already visible or not respectively
                    toggleFeedbackForm();
                }
            });

        });


        //Sends the feedback to the microservice
        sendFeedbackButton.setOnClickListener(view1 -> {

            //Don't let the user send any feedback if the app's version is DEMO
            if (!ConstantsAndUtils.IS_DEMO) {

                //Reset the form errors
                feedbackEditText.setError(null);

                //Store the user edited form fields' values
                String feedback = feedbackEditText.getText().toString();

                //Check for null or empty fields
                if (TextUtils.isEmpty(feedback)) {

                    //Display an error message on the form's fields and stop the app from going on
                    feedbackEditText.setError(getString(R.string.error_field_required));
                    // Only a completely empty field is rejected. Feedback made only of whitespace
                    // is sent.
                    Toast.makeText(getActivity(), getString(R.string.fulfill_form), Toast.LENGTH_LONG).show();

                } else {

                    //Send the feedback by HTTP request
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    service.execute(() -> sendFeedback(feedback));
                    // shutdown only refuses new tasks; the queued send still runs on the worker.
                    service.shutdown();

                }

            } else {
                Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
            }

        });

        //Show or hide the assistance request form on button click
        contactUsButton.setOnClickListener(view1 -> {

            //Post to the main UI thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    //Show or hide the form depending on whether it is already visible or not respectively
                    toggleContactForm();

                }
            });
        });

        //Sends the assistance request message to the microservice
        contactUsOkButton.setOnClickListener(view1 -> {

            onContactUsSubmit(view1);

        });

        /////////////////////////////
        // Load required fonts
        ////////////////////////////
        robotoLightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");


        /////////////////////////////
        // Fill fields with user values
        ////////////////////////////

        //Change fonts
        userAssistanceTitle.setTypeface(robotoLightTypeface, Typeface.BOLD);
        contactUsTitle.setTypeface(robotoLightTypeface, Typeface.BOLD);
        suggestionsTitle.setTypeface(robotoLightTypeface, Typeface.BOLD);

        // This prefills the contact email with the registered address. The user may replace it
        // before sending.
        emailEditText.setText(signedInUser.getmEmail());

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        // An empty stored number skips parsing and selects the default country instead. Any
        // exception below leaves both the spinner and the phone field untouched by this code.
        if (!"".equals(signedInUser.getPhoneNumber())) {

            try {

                // With a null region, libphonenumber accepts only numbers in international form,
                // starting with "+". A national number without that prefix throws and lands in the
                // catch.
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(signedInUser.getPhoneNumber(), null);

                //Get the phone number's country code
                int countryCode = phoneNumber.getCountryCode();
                //Get the phone number national number (without the country code)
                long nationalNumberWithoutCountryCode = phoneNumber.getNationalNumber();
                String phoneNumberCleaned = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                //Check if the phone number's country code is the same as the user's registered country code. If it is, select the user's registered country
                //inside the spinner
                if (countryCode == phoneNumberUtil.getCountryCodeForRegion(signedInUser.getCountry())) {

                    //Retrieve the full name of the user's registered country, then select that country inside the spinner
                    String selectedCountryFullName = codeCountriesMap.get(signedInUser.getCountry());
                    if (selectedCountryFullName != null) {

                        // getPosition returns -1 when the name is not among the adapter items.
                        int selectedCountryPos = spinnerArrayAdapter.getPosition(selectedCountryFullName);

                        //Select the country only if it's inside the adapter
                        if (selectedCountryPos >= 0)
                            countryCodeSpinner.setSelection(selectedCountryPos);

                    }

                } else {

                    //Otherwise cycle through the whole countries list until we find the item whose "(+code)"
                    //matches the phone number's country code
                    for (int i = 0; i < countriesList.size(); i++) {

                        String selectedCountryCodeString = countriesList.get(i);

                        int openPar = selectedCountryCodeString.indexOf("(+");
                        // Searching from openPar stops an earlier ")" from being matched. The
                        // check below discards labels that have no "(+".
                        int closedPar = selectedCountryCodeString.indexOf(")", openPar);

                        // A label whose brackets hold something other than digits throws in
                        // parseInt. The outer catch then skips filling the phone field.
                        if (openPar != -1 && closedPar != -1) {

                            // This skips the two characters "(+". For a label like "Name (+39)",
                            // the digits run from openPar + 2 up to ")" and parse to 39.
                            int startPos = openPar + 2;

                            //When we find the matching item, we select it and break out of the loop
                            int currentCountryCode = Integer.parseInt(selectedCountryCodeString.substring(startPos, closedPar));
                            // The first label that carries the code wins. Because the list is
                            // sorted, a code shared by several countries selects the
                            // alphabetically first of them.
                            if (currentCountryCode == countryCode) {
                                countryCodeSpinner.setSelection(i);
                                break;
                            }

                        }
                    }
                }

                // Only spaces are removed from the national form: "06 1234 5678" becomes
                // "0612345678". This line is skipped if anything above throws.
                phoneNumberEditText.setText(phoneNumberCleaned.replace(" ", ""));

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            // This branch is used only when no number is stored. -1 means the default country is
            // not in the list, and the spinner stays on its first item.
            int defaultSelectedCountryPos = ConstantsAndUtils.getDefaultCountryPosition(countriesList, ConstantsAndUtils.getDefaultCountryCode());
            if (defaultSelectedCountryPos != -1)
                countryCodeSpinner.setSelection(defaultSelectedCountryPos);

        }

        //Add onclick listeners
        videoTutorialButton.setOnClickListener(view1 -> onVideoTutorialsClick(view1));

        docsButton.setOnClickListener(view1 -> onDocsClick(view1));


        //Get the screen width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth1 = displaymetrics.widthPixels;

        // A 1080 px wide screen gives 380. On screens narrower than 700 px the result is negative.
        contentWidth = screenWidth1 - 700;


        //////////////////////////////
        // Detect the actual internet connection availability according to which the app must respond
        /////////////////////////////
        if (!ConstantsAndUtils.IS_DEMO) {

            //Check if the device is online or not and send info to log
            if (NetworkCommunicationUtils.isOnline) {
                SmartLog.e("CommunicationsFragment", "The device is connected to the internet");
                connectionState = "online";

                //Show the communications container that contains the various options and make the "offline" window disappear
                offlineContainer.setVisibility(View.GONE);
                communicationsContainer.setVisibility(View.VISIBLE);
                boughtServicesContainer.setVisibility(View.VISIBLE);


            } else {
                SmartLog.e("CommunicationsFragment", "The device is not connected to the internet");
                connectionState = "offline";

                // These changes are posted rather than run inline, so they and the toast run after
                // onCreateView has returned the view.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Hide the communications container that contains the various options
                        communicationsContainer.setVisibility(View.GONE);

                        //Show the "offline" window
                        offlineContainer.setVisibility(View.VISIBLE);

                        //Hide the bought services (or packages) widgets
                        boughtServicesContainer.setVisibility(View.GONE);

                        //Post a message to notify the user that the device is not online
                        Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
                    }
                });
            }

            if (NetworkCommunicationUtils.isOnline) {
                SmartLog.e("CommunicationsFragment", "The device is connected to the internet");

                //If the device is online, request the status of the user's services (backup and Gold) from the microservice
                checkedStandard = false;
                checkedGold = false;

                startServiceStatusRequests();

            }

            //Start monitoring the internet connection availability
            monitoringInternet = true;
            // monitoringInternet must be true before the worker starts, because the polling loop
            // exits as soon as it reads false.
            startInternetMonitoring();

        } else {
            // In demo mode no status request and no monitoring starts, and connectionState stays
            // null.
            offlineContainer.setVisibility(View.GONE);
            communicationsContainer.setVisibility(View.VISIBLE);
            boughtServicesContainer.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * This is called from the main thread, where network calls are not allowed, so the request
     * gets its own single-thread executor. shutdown after execute lets that one task finish and
     * then releases the thread.
     */
    private void runGoldStatusRequest() {

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> requestIsGoldStatus());
        service.shutdown();

    }

    /**
     * Confirms if the user inserted email address is valid.
     * @param email
     * @return True if the email address if valid.
     */
    private boolean isEmailValid(String email) {

        // Empty input never reaches this check, because onContactUsSubmit rejects it first.
        boolean isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        return isValid;
    }


    /**
     * This only sets the text. It must run on the main thread, hence the post in
     * startServiceStatusRequests.
     */
    private void showRetrievingServicesMessage() {
        progressDialog.setMessage(getString(R.string.please_wait_retrieving_services));
    }

    /**
     * Starts the HTTP requests to microservice to get the user Cloud backups and
     * Gold status. It assumes the connection to the internet is already there.
     */
    final void startServiceStatusRequests() {

        // This is called from onCreateView and from the monitor on reconnect, both on the main
        // thread. The backup request therefore runs on a worker. The Gold request is started by
        // requestBackupStatus when it ends, not here.
        ExecutorService service = Executors.newSingleThreadExecutor();

        //Post to the main UI thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showRetrievingServicesMessage();
            }
        });

        //Backup status request (the Gold status request is chained after it)
        service.execute(() -> requestBackupStatus());

        service.shutdown();

    }

    private void chainGoldStatusRequest() {
        runGoldStatusRequest();
    }

    /**
     * Makes an HTTP request to the microservice to get the updated user backup
     * status (active or inactive = Cloud backups turned on or off on the microservice
     * respectively), then chains the Gold status request.
     */
    private void requestBackupStatus() {

        //Create the JSON string to pass to the backend. It contains the username
        JsonObject jsonObject = new JsonObject();
        // Both status requests send the same body: this username JSON, encrypted and wrapped as
        // {"u": ...}. Feedback uses "fb" as the wrapper key and the assistance request uses "ra".
        jsonObject.addProperty("username", signedInUser.getmUsername());
        String requestString = jsonObject.toString();

        HttpURLConnection conn = null;

        try {

            //Encrypt the JSON string
            String encryptedUser = NetworkCommunicationUtils.encryptOtaRequest(requestString);

            //Add the encrypted JSON string to key-value JSON object ("u": <encrypted_string>)
            JsonObject jsonObject1 = new JsonObject();
            jsonObject1.addProperty("u", encryptedUser);
            //Send the encrypted request as bytes array
            byte[] postData= jsonObject1.toString().getBytes( StandardCharsets.UTF_8 );

            URL url = new URL("https://ms.service.example:1443/gb");
            conn = (HttpURLConnection) url.openConnection();

            //Set the connection timeout
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            //Set the answer connection timeout
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);

            //Open the HTTP connection
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Add the Basic authorization header
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("API_USER:API_PASSWORD".getBytes());
            String authStringEnc = new String(encoding);
            conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

            //Send the POST request to the external service
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }

            //Read the reply message
            String responseMessage = conn.getResponseMessage();
            // The response-code and message calls wait for the reply. A slow server surfaces here
            // as a SocketTimeoutException once the read timeout has passed.
            final int responseCode = conn.getResponseCode();

            //If the HTTP response code is 200 -> "The microservice replied successfully"
            if (responseCode == HttpURLConnection.HTTP_OK) {

                //Read the reply
                StringBuffer sb=new StringBuffer();
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String inputLine = "";
                    // readLine drops line breaks, so a multi-line reply is joined into one string
                    // before it is decrypted.
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine);
                    }
                }

                String deciphered = NetworkCommunicationUtils.decryptOtaRequest(sb.toString());
                SmartLog.d("CommunicationsFragment", "TEST_DB_BACKUP_STATUS Backup status = " + deciphered);

                //Create a JSON array with the service reply
                boolean isCloudBackupEnabled = false;
                JsonElement jsonElement = new JsonParser().parse(deciphered);
                JsonArray rootArray = jsonElement.getAsJsonArray();
                JsonElement jsonElement1 = rootArray.get(0);
                JsonObject rootJsonObject = jsonElement1.getAsJsonObject();
                // The "backup_status" value is JSON text held inside a string, so it is parsed a
                // second time below. The reply must be a non-empty array whose first element is an
                // object. An empty array or a missing key throws and ends in the ERROR 1 dialog.
                String backupStatusJsonString = rootJsonObject.get("backup_status").getAsString();

                //Convert the JSON string inside the "backup_status" field to JSON object
                JsonObject jsonObject2 = gson.fromJson(backupStatusJsonString, JsonObject.class);

                //Get the JSON array inside the "backup" field
                JsonArray backupArray = jsonObject2.get("backup").getAsJsonArray();

                //Var used to store the name of the desired service (whose information is contained inside the "kind" JSON key)
                String desiredService = "WINE";

                //Cycle through the JSON array to check if there is an entry which is describing the desired service
                for (int i = 0; i < backupArray.size(); i++) {

                    JsonObject currentArrayObject = backupArray.get(i).getAsJsonObject();
                    // The kind is compared case-insensitively, so "wine" and "Wine" select the
                    // same entry.
                    String kind = currentArrayObject.getAsJsonPrimitive("kind").getAsString();
                    // "active" is read as text, so a JSON boolean or a string both work. Only text
                    // equal to "true", in any case, counts as active; "1", "yes" or an empty value
                    // all count as inactive.
                    String isBackupServiceActive = currentArrayObject.getAsJsonPrimitive("active").getAsString();
                    // Every entry up to the match must carry a numeric "date". A missing or
                    // non-numeric value throws before the kind is compared and ends in the ERROR 1
                    // dialog.
                    long date = currentArrayObject.getAsJsonPrimitive("date").getAsLong();

                    SmartLog.d("CommunicationsFragment", "TEST_DB_BACKUP_STATUS kind = " + kind + " ; active = " + isBackupServiceActive + " ; date = " + date);
                    SmartLog.d("CommunicationsFragment", "TEST_CLOUD_AND_BACKUP_DATES: Backup service: kind = " + kind + " ; active = " + isBackupServiceActive + " ; date = " + date);

                    //If the current service is the one we're looking for, read its values in order to see if it's active
                    if (kind.equalsIgnoreCase(desiredService)) {
                        //The value is a boolean true/false value inside a string. We have to use Boolean.parseBoolean to get its boolean equivalent
                        isCloudBackupEnabled = Boolean.parseBoolean(isBackupServiceActive);
                        // The first entry whose kind matches decides, and later entries of the
                        // same kind are ignored. With no match, the status stays false.
                        break;
                    }

                }


                //Store the Standard service status
                isStandard = isCloudBackupEnabled;
                // This flag is set only after a 200 reply has been parsed. On every error path it
                // stays false, so the Gold result alone does not refresh the label in this round.
                checkedStandard = true;

                //Update the available services label once both statuses are known
                if (checkedGold) {
                    // Whichever of the two requests finishes second refreshes the label. The label
                    // update posts itself to the main thread, so calling it from this worker is
                    // fine.
                    updateAvailableServicesLabel();
                }

                SmartLog.d("CommunicationsFragment", "TEST_DB_BACKUP_ON_MICROSERVICE user db backup status. Backup service enabled (user bought the service -> it's a Standard user): " + isStandard);

                //Broadcast the backup service status
                Intent backupActivationIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                backupActivationIntent.putExtra("BACKUP_IS_ACTIVE", isCloudBackupEnabled);
                // Receivers get the status from the extra. The preference is written after this
                // broadcast, so a receiver that reads the preference instead may still see the
                // previous value.
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(backupActivationIntent);

                //Store the backup service status into a shared preferences file
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.backup_enabled_shared_pref), isCloudBackupEnabled);
                // commit writes synchronously, which suits this worker thread. The write completes
                // before the background sync check below is called.
                editor.commit();


                //After getting the Cloud backup service status update, let's check if the user db can now be
                //synchronized in the background with the cloud
                ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(
                        signedInUser, getActivity().getApplicationContext());


            //If the HTTP response code is different from 200 -> "The microservice replied with an error"
            } else {

                //Post to the main UI thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = responseMessage;
                        // HTTP 422 logs a generic error text instead of the server's reason
                        // phrase. The dialog is the same for every non-200 code.
                        if (responseCode == 422) {
                            errorMessage = getString(R.string.error);
                        }
                        SmartLog.e("CommunicationsFragment", "TEST_LICENSES ERROR retrieving the user db backup status: " + responseCode + " : " + errorMessage);

                        //Dismiss the progress dialog
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        //Display an error alert and allow the user to exit the app
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        // The bracketed codes tell the failures apart: 1 is a backup exception, 2
                        // a backup non-200 reply, 3 a Gold non-200 reply and 4 a Gold exception. A
                        // timeout in either request shows the timeout text instead.
                        alertDialog.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.generic_connection_to_microservice_error) + " [ERROR 2]")
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), (dialog, which) -> {
                                    dialog.dismiss();
                                    // Closing the dialog finishes the host activity, so a failed
                                    // status check ends the whole screen.
                                    getActivity().finish();
                                })
                                .create().show();
                    }
                });

            }

        } catch (SocketTimeoutException ex) {

            // Java requires this catch to come before the general Exception catch below. Timeouts
            // therefore get their own message instead of ERROR 1.
            ex.printStackTrace();
            SmartLog.e("CommunicationsFragment", "TEST_LICENSES ERROR Socket timeout: " + ex.getMessage());

            //Dismiss the loading dialog
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    //Dismiss the progress dialog
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //Display an error alert and allow the user to exit the app
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getString(R.string.connection_timeout))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), (dialog, which) -> {
                                dialog.dismiss();
                                getActivity().finish();
                            })
                            .create().show();

                }
            });

        } catch (Exception ex) {

            ex.printStackTrace();
            SmartLog.e("CommunicationsFragment", "TEST_LICENSES ERROR retrieving the user db backup status: " + ex.getMessage());

            //Dismiss the loading dialog
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //Dismiss the progress dialog
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (getActivity() == null) {
                        return;
                    }

                    //Display an error alert and allow the user to exit the app
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getString(R.string.generic_connection_to_microservice_error) + " [ERROR 1]")
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), (dialog, which) -> {
                                dialog.dismiss();
                                getActivity().finish();
                            })
                            .create().show();
                }
            });

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }


        //Then run the "is Gold" request
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

         // This runs on the main thread once the backup request has ended on any path: success,
         // HTTP error, timeout or other exception. So the Gold request always follows the backup
         // request and never runs alongside it. runGoldStatusRequest then moves the network call
         // off the main thread.
         chainGoldStatusRequest();
            }
        });

    }

    /**
     * Makes an HTTP request to the microservice to get the updated user "Gold" service
     * status (active or inactive).
     */
    private void requestIsGoldStatus() {

        //Create the JSON string to pass to the microservice. It contains the username
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", signedInUser.getmUsername());
        String requestString = jsonObject.toString();

        HttpURLConnection conn = null;

        try {

            //Encrypt the JSON string
            String encryptedUser = NetworkCommunicationUtils.encryptOtaRequest(requestString);

            //Add the encrypted JSON string to key-value JSON object ("u": <encrypted_string>)
            JsonObject jsonObject1 = new JsonObject();
            jsonObject1.addProperty("u", encryptedUser);
            //Send the encrypted request as bytes array
            byte[] postData = jsonObject1.toString().getBytes(StandardCharsets.UTF_8);

                URL url = new URL("https://ms.service.example:1443/gvs");
                conn = (HttpURLConnection) url.openConnection();

                //Set the connection timeout
                conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                //Set the answer connection timeout
                conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);

                //Open the HTTP connection
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                //Add the Basic authorization header
                conn.setRequestProperty("Content-Type", "application/json");
                byte[] encoding = Base64.encodeBase64("API_USER:API_PASSWORD".getBytes());
                String authStringEnc = new String(encoding);
                conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

                //Send the POST request to the external service
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData);
                }

                //Read the reply message
                final String responseMessage = conn.getResponseMessage();
                final int responseCode = conn.getResponseCode();

                //If the HTTP response code is 200 -> "The microservice replied successfully"
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    //Read the reply
                    StringBuffer sb = new StringBuffer();
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()))) {
                        String inputLine = "";
                        while ((inputLine = in.readLine()) != null) {
                            sb.append(inputLine);
                        }
                    }

                    String deciphered = NetworkCommunicationUtils.decryptOtaRequest(sb.toString());
                    SmartLog.d("CommunicationsFragment", "TEST_IS_GOLD Is Gold status = " + deciphered);


                    //Create a JSON array with the microservice replies
                    boolean isGoldServiceEnabled = false;
                    JsonElement jsonElement = new JsonParser().parse(deciphered);
                    JsonArray rootArray = jsonElement.getAsJsonArray();
                    JsonElement jsonElement1 = rootArray.get(0);
                    JsonObject rootJsonObject = jsonElement1.getAsJsonObject();
                    // Like "backup_status", this value is JSON text inside a string and is parsed
                    // a second time. The entry searched for has the kind "GOLD".
                    String vipStatusJsonString = rootJsonObject.get("vip_status").getAsString();

                    //Convert the JSON string inside the "vip_status" field to JSON object
                    JsonObject jsonObject2 = gson.fromJson(vipStatusJsonString, JsonObject.class);

                    //Get the JSON array inside the "vip" field
                    JsonArray backupArray = jsonObject2.get("vip").getAsJsonArray();

                    //Var used to store the name of the desired service (whose information is contained inside the "kind" JSON key)
                    String desiredService = "GOLD";

                    //Cycle through the JSON array to check if there is an entry which is describing the desired service
                    for (int i = 0; i < backupArray.size(); i++) {

                        JsonObject currentArrayObject = backupArray.get(i).getAsJsonObject();
                        String kind = currentArrayObject.getAsJsonPrimitive("kind").getAsString();
                        String isBackupServiceActive = currentArrayObject.getAsJsonPrimitive("active").getAsString();
                        long date = currentArrayObject.getAsJsonPrimitive("date").getAsLong();

                        SmartLog.d("CommunicationsFragment", "TEST_IS_GOLD kind = " + kind + " ; active = " + isBackupServiceActive + " ; date = " + date);

                        //If the current service is the one that matches the one we're looking for (i.e. the Gold service), read its values in order to see if it's active
                        if (kind.equalsIgnoreCase(desiredService)) {
                            //The value is a boolean true/false value inside a string. We have to use Boolean.parseBoolean to get its boolean equivalent
                            isGoldServiceEnabled = Boolean.parseBoolean(isBackupServiceActive);
                            // The first "GOLD" entry decides. Every earlier entry must still carry
                            // "kind", "active" and a numeric "date", or the ERROR 4 dialog
                            // follows.
                            break;
                        }

                    }

                    //Store the Gold service status
                    isGold = isGoldServiceEnabled;
                    // This flag is set only after a 200 reply has been parsed, so a failed Gold
                    // request never lets the backup result alone refresh the label.
                    checkedGold = true;

                    //Update the available services label once both statuses are known
                    if (checkedStandard) {
                        updateAvailableServicesLabel();
                    }

                    SmartLog.d("CommunicationsFragment", "TEST_IS_GOLD Is Gold status: " + isGoldServiceEnabled);

                    //Broadcast the "Is Gold" status
                    Intent isGoldActivationIntent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                    isGoldActivationIntent.putExtra("IS_GOLD_IS_ACTIVE", isGoldServiceEnabled);
                    // Receivers get the status from the extra. The preference below is written
                    // only after this broadcast.
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(isGoldActivationIntent);


                    //Store the Gold service status into a shared preferences file
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), isGoldServiceEnabled);
                    editor.commit();


                    //If the HTTP response code is different from 200 -> "The microservice replied with an error"
                } else {

                    //Post to the main UI thread
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            String errorMessage = responseMessage;
                            // HTTP 422 replaces the reason phrase in the log only. The dialog
                            // shows ERROR 3 for any non-200 code.
                            if (responseCode == 422) {
                                errorMessage = getString(R.string.error);
                            }
                            SmartLog.e("CommunicationsFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + responseCode + " : " + errorMessage);

                            //Display an error alert and allow the user to exit the app
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getString(R.string.generic_connection_to_microservice_error) + " [ERROR 3]")
                                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), (dialog, which) -> {
                                        dialog.dismiss();
                                        // Closing the dialog finishes the host activity.
                                        getActivity().finish();
                                    })
                                    .create().show();
                        }
                    });
                }

        } catch (SocketTimeoutException ex) {

            ex.printStackTrace();
            SmartLog.e("CommunicationsFragment", "TEST_IS_GOLD ERROR Socket timeout: " + ex.getMessage());

            //Display an error alert on the main UI thread and allow the user to exit the app
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getString(R.string.connection_timeout))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), (dialog, which) -> {
                                dialog.dismiss();
                                getActivity().finish();
                            })
                            .create().show();
                }
            });

        } catch (Exception ex) {

            ex.printStackTrace();
            SmartLog.e("CommunicationsFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + ex.getMessage());

            //Display an error alert on the main UI thread and allow the user to exit the app
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getString(R.string.generic_connection_to_microservice_error) + " [ERROR 4]")
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), (dialog, which) -> {
                                dialog.dismiss();
                                getActivity().finish();
                            })
                            .create().show();
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Logs the status of the internet connection monitoring
     */
    private static void logMonitoringEnded() {
        SmartLog.d("CommunicationsFragment", "Internet monitoring ended");
    }

    /**
     * It is responsible for monitoring the internet connection
     * and change the module layout appropriately
     */
    private void monitorInternetConnection() {

        // The loop polls once a second until monitoringInternet is false. UI work is posted
        // because this loop runs on a worker thread. An interrupted sleep is only logged, and the
        // loop keeps going.
        while (monitoringInternet) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mainHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Visibility is reapplied on every tick, even when the state has not changed.
                    if (NetworkCommunicationUtils.isOnline) {

                        //Show the communications container that contains the various options and make the "offline" window disappear
                        offlineContainer.setVisibility(View.GONE);
                        communicationsContainer.setVisibility(View.VISIBLE);
                        boughtServicesContainer.setVisibility(View.VISIBLE);

                        // Only the transition into online resets the statuses and starts new
                        // requests; staying online does nothing more. If onCreateView already saw
                        // the device online, the state is "online", so the first tick does not
                        // repeat those requests.
                        if (!connectionState.equals("online")) {

                            connectionState = "online";

                            //Change the status of the user services as false
                            isStandard = false;
                            isGold = false;
                            // availableServicesText is filled again by
                            // updateAvailableServicesLabel once both new results have arrived.
                            availableServicesText.setText(getString(R.string.empty_string));
                            contactUsSubtitle.setText(getString(R.string.empty_string));

                            //Reset the backup and Gold service status "check" values to be able to request the status again
                            checkedStandard = false;
                            checkedGold = false;

                            //Start the backup and Gold service status requests again
                            startServiceStatusRequests();

                        }

                    } else {

                        //Hide the communications container that contains the various options
                        communicationsContainer.setVisibility(View.GONE);

                        //Show the "offline" window
                        offlineContainer.setVisibility(View.VISIBLE);

                        //Hide the bought services (or packages) widgets
                        boughtServicesContainer.setVisibility(View.GONE);

                        // Going offline keeps isStandard and isGold as they are. They are reset
                        // only when the device comes back online.
                        if (!connectionState.equals("offline")) {

                            connectionState = "offline";

                        }

                    }

                }
            });
        }

        //Log the "monitoring ended" message
        mainHandler.post(new Runnable() {
        @Override
        public void run() {
        logMonitoringEnded();
        }
        });

    }

    /**
     * Sends the content of the feedback form to the microservice
     */
    private void sendFeedback(String feedbackText) {

        HttpURLConnection conn = null;

        // Anything thrown below, including a failed encryption or connection, ends in the feedback
        // error toast.
        try {

            //Get the product's serial number
            String serialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");

            //Replace carriage return character with <br/> to avoid character losses
            feedbackText = feedbackText.replace("\n", "<br/>");

            //Create the JSON string to pass to the microservice.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("userFirstName", signedInUser.getmFirstName());
            jsonObject.addProperty("userLastName", signedInUser.getmLastName());
            jsonObject.addProperty("institution", signedInUser.getmInstitution());
            jsonObject.addProperty("username", signedInUser.getmUsername());
            jsonObject.addProperty("email", signedInUser.getmEmail());
            jsonObject.addProperty("phone", signedInUser.getPhoneNumber());
            jsonObject.addProperty("language", Locale.getDefault().getLanguage());
            // The text already has each "\n" turned into "<br/>", so "a\nb" is sent as "a<br/>b".
            // A "\r" is not replaced.
            jsonObject.addProperty("feedback", feedbackText);
            // This is the same kind string that the backup status lookup matches.
            jsonObject.addProperty("kind", "WINE");
            // This is an empty string when no serial number is stored in preferences.
            jsonObject.addProperty("serial", serialNumber);
            jsonObject.addProperty("userCountry", signedInUser.getCountry());
            String requestString = jsonObject.toString();

            //Encrypt the JSON string
            String encryptedUser = NetworkCommunicationUtils.encryptOtaRequest(requestString);

            //Add the encrypted JSON string to key-value JSON object ("fb": <encrypted_string>)
            JsonObject jsonObject1 = new JsonObject();
            jsonObject1.addProperty("fb", encryptedUser);
            //Send the encrypted request as bytes array
            byte[] postData = jsonObject1.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.service.example:1443/fb");
            conn = (HttpURLConnection) url.openConnection();

            //Set the connection timeout
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            //Set the answer connection timeout
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);

            //Open the HTTP connection
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Add the Basic authorization header
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("API_USER:API_PASSWORD".getBytes());
            String authStringEnc = new String(encoding);
            conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

            //Send the POST request to the external service
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }

            //Read the reply message
            conn.getResponseMessage();

            //If the HTTP response code is 200 -> "The microservice replied successfully"
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                //Post to the main UI thread to show a result (success) dialog to the user
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        //Make the feedback form disappear
                        toggleFeedbackForm();

                        //Clear the feedback form message field
                        feedbackEditText.setText("");

                        //Show a dialog to let the user know the feedback has been sent
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        // Set the dialog title
                        builder.setTitle(R.string.feedback_sent)
                                .setMessage(Html.fromHtml(getString(R.string.feedback_sent_text)))
                                .setPositiveButton(R.string.dialog_ok, (dialog, id) -> {});

                        // Create the AlertDialog
                        AlertDialog dialog2 = builder.create();
                        dialog2.show();
                    }
                });

                //If the HTTP response code is different from 200 -> "The microservice replied with an error"
            } else {

                //Post to the main UI thread for a toast notification
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        //Show a toast message
                        Toast.makeText(getActivity(), getString(R.string.feedback_error), Toast.LENGTH_LONG).show();

                    }
                });
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            SmartLog.e("CommunicationsFragment", "TEST_LICENSES ERROR sending feedback: " + ex.getMessage());

            //Post to the main UI thread to show an error toast to the user
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    //Post to the main UI thread for a toast notification
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            //Show a toast message
                            Toast.makeText(getActivity(), getString(R.string.feedback_error), Toast.LENGTH_LONG).show();

                        }
                    });

                }
            });

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Sends the content of the assistance request form to the microservice
     */
    private void sendAssistanceRequest(String messageString, String emailAddress, String phoneNumber) {

        HttpURLConnection conn = null;

        // On any exception here, as on a non-200 reply, the form is hidden, the message cleared
        // and the error dialog shown. toggleContactForm flips visibility, so the form
        // closes only if it is still open when the result arrives.
        try {

            //Get the product's serial number
            String serialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");

            //Replace carriage return character with <br/> to avoid character losses
            messageString = messageString.replace("\n", "<br/>");

            //Create the JSON string to pass to the microservice
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("username", signedInUser.getmUsername());
            // The contact email and phone are the values typed into the form, already validated.
            // The registered ones are not sent.
            jsonObject.addProperty("contact_email", emailAddress);
            jsonObject.addProperty("contact_phone", phoneNumber);
            jsonObject.addProperty("language", Locale.getDefault().getLanguage());
            jsonObject.addProperty("message", messageString);
            jsonObject.addProperty("kind", "WINE");
            jsonObject.addProperty("serial", serialNumber);
            String requestString = jsonObject.toString();

            //Encrypt the JSON string
            String encryptedUser = NetworkCommunicationUtils.encryptOtaRequest(requestString);

            //Add the encrypted JSON string to key-value JSON object ("ra": <encrypted_string>)
            JsonObject jsonObject1 = new JsonObject();
            jsonObject1.addProperty("ra", encryptedUser);
            //Send the encrypted request as bytes array
            byte[] postData = jsonObject1.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.service.example:1443/ra");
            conn = (HttpURLConnection) url.openConnection();

            //Set the connection timeout
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            //Set the answer connection timeout
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);

            //Open the HTTP connection
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Add the Basic authorization header
            conn.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("API_USER:API_PASSWORD".getBytes());
            String authStringEnc = new String(encoding);
            conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

            //Send the POST request to the assistance request microservice
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }

            //Read the reply message
            final String responseMessage = conn.getResponseMessage();
            final int responseCode = conn.getResponseCode();

            //If the HTTP response code is 200 -> "The microservice replied successfully"
            if (responseCode == HttpURLConnection.HTTP_OK) {

                //Read the reply
                StringBuffer sb=new StringBuffer();
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String inputLine = "";
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine);
                    }
                }

                //Post to the main UI thread to show a result (success) dialog to the user
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        //Make the contact us form disappear
                        toggleContactForm();

                        //Clear the contact us form message field
                        messageEditText.setText("");

                        //Show a dialog to let the user know the assistance request has been sent
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        // Set the dialog title
                        builder.setTitle(R.string.assistance_request_sent_title)
                                .setMessage(Html.fromHtml(getString(R.string.assistance_request_sent, emailAddress)))
                                .setPositiveButton(R.string.dialog_ok, (dialog, id) -> {});

                        // Create the AlertDialog
                        AlertDialog dialog2 = builder.create();
                        dialog2.show();
                    }
                });

                // The reply body is only logged. Any 200 reply counts as sent.
                SmartLog.d("CommunicationsFragment", "TEST_LICENSES Assistance request sent = " + sb.toString());

                //If the HTTP response code is different from 200 -> "The microservice replied with an error"
            } else {

                SmartLog.e("CommunicationsFragment", "TEST_LICENSES ERROR sending assistance request = " + responseCode + " " + responseMessage);

                //Post to the main UI thread to show an error dialog
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        //Make the contact us form disappear
                        toggleContactForm();

                        //Clear the contact us form message field
                        messageEditText.setText("");

                        //Show an error dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.assistance_request_sending_error)
                                .setPositiveButton(R.string.dialog_ok, (dialog, id) -> {});

                        // Create the AlertDialog
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    }
                });

            }

        } catch (Exception ex) {

            ex.printStackTrace();
            SmartLog.e("CommunicationsFragment", "TEST_LICENSES ERROR sending assistance request: " + ex.getMessage());

            //Post to the main UI thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    //Make the contact us form disappear
                    toggleContactForm();

                    //Clear the contact us form message field
                    messageEditText.setText("");

                    //Show an error dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.assistance_request_sending_error)
                            .setPositiveButton(R.string.dialog_ok, (dialog, id) -> {});
                    builder.create().show();

                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }


    /**
     * All three fields are validated before returning, so every empty or invalid field shows its
     * error at once. Only then is the phone number checked against the selected country. The send
     * itself runs on a worker thread.
     */
    private void onContactUsSubmit(View view1) {

        //Don't let the user send any assistance request if the app's version is DEMO
        if (!ConstantsAndUtils.IS_DEMO) {

            //Reset the form errors
            emailEditText.setError(null);
            messageEditText.setError(null);
            phoneNumberEditText.setError(null);

            //Store the user edited form fields' values
            String emailAddress = emailEditText.getText().toString();
            // The selected label doubles as the key into the region map, so the spinner labels and
            // the map keys must match exactly.
            String selectedCountry = countryCodeSpinner.getSelectedItem().toString();
            String phoneNumberString = phoneNumberEditText.getText().toString();
            String messageString = messageEditText.getText().toString();

            //Used to track form errors
            boolean cancel = false;


            // Check for a valid email address.
            if (TextUtils.isEmpty(emailAddress)) {
                emailEditText.setError(getString(R.string.error_field_required));
                cancel = true;
            } else if (!isEmailValid(emailAddress)) {
                emailEditText.setError(getString(R.string.error_invalid_email));
                cancel = true;
            }

            //Check if the phone number field is not empty
            if (TextUtils.isEmpty(phoneNumberString)) {
                phoneNumberEditText.setError(getString(R.string.error_field_required));
                if (!cancel) {
                    cancel = true;
                }
            }

            //Check if the message field is not empty
            if (TextUtils.isEmpty(messageString)) {
                messageEditText.setError(getString(R.string.error_field_required));
                if (!cancel) {
                    cancel = true;
                }
            }


            //Display an error message on the form's fields and stop the app from going on
            if (cancel) {
                Toast.makeText(getActivity(), getString(R.string.fulfill_all_fields), Toast.LENGTH_LONG).show();
            }
            else {

                // This stays false on a parse error, on a missing region or on a number that fails
                // isValidNumber. All three cases show the same invalid number toast.
                boolean validPhoneNumberInserted = false;
                Phonenumber.PhoneNumber phoneNumber = null;

                //Retrieve ISO region code from selected country (ISO_3166-1_alpha-2 format)
                String regionISOCode = ConstantsAndUtils.getCountryCodeToRegionCodeMap().get(selectedCountry);
                // A label with no region entry skips parsing entirely.
                if (regionISOCode != null) {

                    // Get an instance of PhoneNumberUtil
                    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

                    try {

                        // Parse the inserted number for the given region
                        phoneNumber = phoneNumberUtil.parse(phoneNumberString, regionISOCode);

                        //Check if the inserted number is a valid number
                        validPhoneNumberInserted = phoneNumberUtil.isValidNumber(phoneNumber);

                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }

                }

                //Send the message only if the user inserted a valid phone number
                if (validPhoneNumberInserted && phoneNumber != null) {

                    //Format the parsed phone number in international form
                    String phoneNumberFormatted = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                    String serviceAdvice;
                    // Gold outranks Standard when both are active, matching the label shown by
                    // updateAvailableServicesLabel.
                    if (isGold) {
                        serviceAdvice = getString(R.string.gold);
                    } else if (isStandard) {
                        serviceAdvice = getString(R.string.standard);
                    } else {
                        serviceAdvice = getString(R.string.none);
                    }

                    SmartLog.d("CommunicationsFragment", "Sending contact us message:\n" +
                            "Username: " + signedInUser.getmUsername() + "\n" +
                            "Name: " + signedInUser.getmFirstName() + "\n" +
                            "Surname: " + signedInUser.getmLastName() + "\n" +
                            "Company: " + signedInUser.getmInstitution() + "\n" +
                            "Contact e-mail: " + emailAddress + "\n" +
                            "Registered e-mail: " + signedInUser.getmEmail() + "\n" +
                            "Contact phone number: " + phoneNumberFormatted + "\n" +
                            "Registered phone number: " + signedInUser.getPhoneNumber() + "\n" +
                            "Country: " + signedInUser.getCountry() + "\n" +
                            "Language: " + Locale.getDefault().getLanguage() + "\n" +
                            "Bought services: " + serviceAdvice + "\n" +
                            "Kind: " + serviceAdvice + "\n" +
                            "Message: " + messageString + "\n"
                    );

                    ExecutorService service = Executors.newSingleThreadExecutor();
                    // The request runs on its own worker thread. The form stays open until the
                    // result is posted back.
                    service.execute(() -> sendAssistanceRequest(messageString, emailAddress, phoneNumberFormatted));
                    service.shutdown();


                } else {
                    Toast.makeText(getActivity(), getString(R.string.invalid_phone_number), Toast.LENGTH_LONG).show();
                }
            }



        }
        else {
            Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
        }

    }

    private void onVideoTutorialsClick(View view) {

            //If the device is not online, the alert is shown
            if (NetworkCommunicationUtils.isOnline) {

                //Go to the video tutorial activity
                Intent intent = new Intent(getContext(), VideoTutorialsActivity.class);
                // CLEAR_TOP closes any activities above an existing tutorials instance instead of
                // stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else {

                //Show an error alert to notify the user that the device is not connected to the internet
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.error)
                        .setMessage(R.string.device_not_online)
                        .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {});
                AlertDialog alert = builder.create();
                alert.show();

            }

    }

    private void onDocsClick(View view) {
        Intent intent = new Intent(getActivity(), DocDownloadsActivity.class);
        startActivity(intent);
    }

    /**
     * The monitor loop holds its thread for as long as monitoringInternet stays true, so it gets a
     * dedicated executor. shutdown only refuses new tasks; it does not stop the running loop.
     */
    private void startInternetMonitoring() {

        //Start the internet connection monitoring in a background thread
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> monitorInternetConnection());
        service.shutdown();

    }

    /**
     * This is called from worker threads, hence the post. Gold takes precedence when both services
     * are active. With neither, the label reads "none" with a black border.
     */
    private void updateAvailableServicesLabel() {

        //Post to the main UI thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                //Change the label's text and background
                if (!isGold && !isStandard) {

                    availableServicesText.setText(R.string.none);
                    availableServicesText.setTextColor(Color.BLACK);
                    availableServicesText.setBackgroundResource(R.drawable.rounded_corners_button_transparent_bg_black_border);

                } else if (isGold) {

                    availableServicesText.setText(R.string.gold);
                    availableServicesText.setTextColor(Color.BLACK);
                    availableServicesText.setBackgroundResource(R.drawable.border_rectangle_gold);

                } else {

                    availableServicesText.setText(R.string.standard);
                    availableServicesText.setTextColor(Color.BLACK);
                    availableServicesText.setBackgroundResource(R.drawable.border_rectangle_silver);

                }

            }
        });

    }


    /**
     * Shows or hides the feedback form.
     */
    final void toggleFeedbackForm() {

        //If the feedback form is visible
        if (feedbackFormContainer.getVisibility() == View.VISIBLE) {

            //Change the button's text back to its default
            suggestionsButton.setText(getString(R.string.write_to_us));

            //Hide the feedback form
            feedbackFormContainer.setVisibility(View.GONE);

        } else {

            //Change the button's text to "CLOSE"
            suggestionsButton.setText(getString(R.string.write_to_us_close));

            //Show the feedback form
            feedbackFormContainer.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Shows or hides the contact us form.
     */
    final void toggleContactForm() {

        //If the contact us form is visible
        if (contactFormContainer.getVisibility() == View.VISIBLE) {

            //Change the button's text to "CONTACT US"
            contactUsButton.setText(getString(R.string.contact_us));

            //Hide the contact us form
            contactFormContainer.setVisibility(View.GONE);

        } else {

            //Change the button's text to "CLOSE"
            contactUsButton.setText(getString(R.string.contact_us_close));

            //Show the contact us form
            contactFormContainer.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onRefresh() {

    }


    @Override
    public void onStart() {
        super.onStart();

        //Restart the internet monitoring stopped in onStop
        if (!ConstantsAndUtils.IS_DEMO && !monitoringInternet) {
            monitoringInternet = true;
            startInternetMonitoring();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        monitoringInternet = false;

    }
}
