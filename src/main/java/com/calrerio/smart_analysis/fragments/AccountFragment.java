/*
 * Builds and runs the account screen. It fills the user's profile, country flag and picture from
 * the local database, shows session and sample counts per kit, and lists services, warranty and
 * licenses fetched from a remote licenses service. onCreateView starts two background jobs:
 * notifyStatsLoading, which counts sessions and then calls onNetworkStatusChanged, and a
 * once-per-second connection monitor that calls onNetworkStatusChanged again whenever the device
 * comes back online. When online, the remote fetches run as a chain (backup status, smart ring,
 * licenses, then the isGold status), each on its own single-thread executor, with results posted
 * back through mainHandler. Profile, country, picture and delete-all-data changes go out as
 * encrypted POSTs, and profile changes are also sent through the Cognito wrapper, whose callbacks
 * this class receives.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.OrdersActivity;
import com.calrerio.smart_analysis.interfaces.CognitoSignInInterface;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.calrerio.smart_analysis.utils.cognito.Cognito;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CognitoSignInInterface so that the Cognito instance created during a profile update
 * can report back to this fragment. Only the profile-update, email-confirmation and code-resend
 * callbacks do any work.
 */
public class AccountFragment extends Fragment implements CognitoSignInInterface{

    /**
     * Profile text views, filled from the signed-in user in onCreateView. After a successful
     * upload, uploadUpdatedUserData refreshes only name, surname, institution and phone; username
     * and email keep the text set at creation.
     */
    TextView nameTextView;
    TextView surnameTextView;
    TextView usernameTextView;
    TextView emailTextView;
    TextView phoneNumberTextView;
    TextView institutionTextView;
    /**
     * Flag shown beside the personal data, and only when the user record holds a non-empty country
     * code. It is separate from countryImageView, which also acts as the tap target for changing
     * the country.
     */
    ImageView countryFlagImageView;
    private RoundedImageView profilePicture;
    /**
     * toggleDetailsVisibility flips these statistics views together. Each view is toggled from its
     * own current state, so they stay in step only if the layout starts them all in the same
     * state.
     */
    TextView sessionsNumberTextView;
    TextView analyzedSamplesNumberTextView;
    TextView uploadsNumberTextView;
    /**
     * Receives the per-kit session list built by refreshSessionCounts, one list_item line for each
     * kit with at least one session. eachSampleSessionNumberContainer receives the matching sample
     * counts.
     */
    private TextView eachKitSessionNumberContainer;
    private TextView eachSampleSessionNumberContainer;
    /**
     * Shown when onNetworkStatusChanged finds the device offline. It is hidden again as soon as
     * either license table gets its header.
     */
    TextView licensesNotRetrievedTextView;
    private TextView termsAndConditionsTextView;
    /**
     * Made visible at the end of showLicenseLists and hidden when onNetworkStatusChanged sees the
     * device offline, so the delete request is offered only after a successful license fetch.
     */
    TextView requestDeleteAllData;
    private TextView toggleDetailsTextView;
    private TextView editPersonalInfoTextView;
    private TextView reviewAppTextView;
    private TextView reviewCompanyTextView;
    private RelativeLayout googleReviewContainer;
    private TouchyWebView googleReviewWebView;
    private ImageButton googleReviewCloseButton;
    /**
     * Parses the status strings that the service nests inside its JSON replies as plain string
     * values. Each status fetch needs this second parse step.
     */
    private Gson gson = new Gson();
    private TextView countryTextView;
    private ImageButton setCountryButton;
    ImageView countryImageView;
    /**
     * The connection monitor sets this every second to match NetworkCommunicationUtils.isOnline:
     * visible while offline, gone while online.
     */
    LinearLayout offlineContainer;
    private int cellWidth;
    /**
     * showLicenseLists fills both tables. Only onNetworkStatusChanged empties them, and it also
     * resets the header flags, so every fetch chain starts from empty tables.
     */
    TableLayout licensesTable;
    TableLayout missingLicensesTable;
    /**
     * App-private preference file. The status and license fetches write their results here for
     * other parts of the app, and updateCountry stores country changes made while offline here.
     */
    SharedPreferences preferences;
    /**
     * The signed-in user record. The edit dialog reloads it from the current session, and
     * uploadUpdatedUserData and updateCountry change it in place before writing it back to the
     * database.
     */
    User user;
    MainDbDataSource dbDataSource;
    /**
     * waitDialog blocks the screen during user-started uploads. retrievingDialog covers the first
     * retrieval of statistics and licenses.
     */
    ProgressDialog waitDialog;
    ProgressDialog retrievingDialog;
    /**
     * Null until the first connection check. Until then the monitor treats the state as not
     * online, so its first online tick triggers a refresh unless onNetworkStatusChanged has
     * already set the marker.
     */
    String cachedCountry;
    /**
     * Country code chosen for the edit dialog. It is set when the dialog opens with a stored
     * country, or by applySelectedCountry, and uploadUpdatedUserData sends it. Opening the dialog
     * with an empty stored country does not clear it, so it keeps its previous value then.
     */
    String selectedCountry;
    /**
     * Points at the flag view of the most recently opened edit dialog, so applySelectedCountry
     * updates that dialog's flag.
     */
    private ImageView dialogCountryImageView;
    /**
     * Light font loaded from assets in onCreateView. Every header and row built in code uses it,
     * so it must be loaded before notifyStatsLoading builds any section.
     */
    private Typeface typeface;
    /**
     * Visible only while the smart ring service is active. Socket timeouts in the status or
     * license fetches hide it. backupEnabledLayout follows backupActive in the same way.
     */
    LinearLayout cloudExpirationLayout;
    LinearLayout backupEnabledLayout;
    /**
     * buildWarrantySection and buildServicesSection rebuild these containers from scratch. Each
     * removes all children first, so repeated builds do not stack rows.
     */
    private LinearLayout warrantyLayout;
    private LinearLayout boughtServicesLayout;
    /**
     * Shown after a socket timeout in the backup, smart ring or license fetch. The next successful
     * response from any of those three hides it.
     */
    TextView connectionErrorTextView;
    /**
     * Created in uploadUpdatedUserData only after the server accepts a profile update.
     * verifyConfirmationCode calls it, so the email-code dialog must only be opened after such an
     * update.
     */
    private Cognito cognito;
    /**
     * Created by onUserDataUpdated when the new email needs a code. onUserConfirmed dismisses it,
     * so it must exist before a confirmation result arrives.
     */
    private Dialog confirmEmailDialog;

    /**
     * fetchBackupStatus sets checkedStandard and fetchGoldStatus sets checkedGold once each has
     * parsed a reply. Whichever of the two finishes second posts buildServicesSection.
     * onNetworkStatusChanged clears both before every chain.
     */
    public boolean checkedStandard = false;
    public boolean checkedGold = false;
    /**
     * Results of those fetches. isStandard mirrors the backup service state and isGold the GOLD
     * entry. buildServicesSection chooses its rows from these two flags.
     */
    public boolean isGold = false;
    public boolean isStandard = false;


    /**
     * Set by showLicenseLists from the missing-licenses map alone: true when that map is empty,
     * false otherwise.
     */
    private boolean noAvailableLicenses = false;

    /**
     * Loop condition of monitorInternetConnection. onCreateView sets it to true before starting
     * the monitor and onStop sets it to false; the loop then ends after at most one more
     * one-second sleep.
     */
    private boolean keepPolling = true;

    /**
     * Request code that onActivityResult compares against to recognise the image picker's result.
     */
    private int pictureRequestCode = 1;

    /**
     * Bound to the main looper. Workers post their view changes through it, and so do the
     * hand-offs between links of the fetch chain.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set to true once the license lists and the statistics pass have run. Neither flag is ever
     * reset.
     */
    boolean licensesLoaded = false;

    boolean secondDataLoaded = false;
    boolean optionalFlag = false;

    /**
     * Service state and expiry strings. The fetches write expiry strings as dd-MM-yyyy; demo mode
     * writes day-month-year without zero padding.
     */
    private boolean backupActive = false;
    private String backupExpiration = "";
    private String goldExpiration = "";
    private boolean smartRingActive = false;
    private boolean warrantyActive = false;
    private String smartRingExpiration = "";
    private String warrantyExpiration = "";
    private String additionalExpiration = "";
    /**
     * The "experiments" array from PredefinedExperiments.json. It stays null if the asset cannot
     * be parsed; method names then fall back to IDs and no per-kit counts are built.
     */
    private JSONArray experiments = null;

    private boolean pendingUpdate = false;

    /**
     * Make sure each table's header is added only once per fetch chain. onNetworkStatusChanged
     * clears both flags when it empties the tables.
     */
    private boolean availableLicensesAdded = false;
    private boolean missingLicensesAdded = false;

    /**
     * Number of columns. It divides the screen width into cellWidth and sets the span of the
     * header in both license tables.
     */
    private int columnSpan = 2;

    String dateFormatPattern = "dd MMM yyyy";

    /**
     * Builds the view and starts the background work, and the order of the steps matters. Views,
     * dialogs and the typeface are set up before notifyStatsLoading is queued, because the posted
     * work builds rows with them. retrievingDialog is shown before that work so the chain can
     * dismiss it. Outside demo mode the connection monitor starts last, with keepPolling set to
     * true again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account, container, false);

        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The signed-in user is cached in the user field here. The demo and session branches below
        // re-read it from the database for display instead of using this copy.
        dbDataSource = new MainDbDataSource(getActivity().getApplicationContext());
        user = dbDataSource.getSignedInUser();

        // Read predefined experiments to get method names
        String jsonFile = ConstantsAndUtils.readJSONFileFromAssets(getActivity(), "PredefinedExperiments.json");
        try {
            JSONObject experimentsJSONObject = new JSONObject(jsonFile);
            // Each element must carry "id" and "methodName", which getMethodNameForExperiment and
            // refreshSessionCounts read.
            experiments = experimentsJSONObject.getJSONArray("experiments");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Non-cancellable, so a back press cannot close them. Every path that shows one of these
        // dialogs must end in a dismiss call.
        waitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        waitDialog.setMessage(getString(R.string.please_wait));
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);

        retrievingDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        retrievingDialog.setMessage(getString(R.string.please_wait));
        retrievingDialog.setIndeterminate(true);
        retrievingDialog.setCancelable(false);

        nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        surnameTextView = (TextView) view.findViewById(R.id.surnameTextView);
        usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
        emailTextView = (TextView) view.findViewById(R.id.emailTextView);
        phoneNumberTextView = (TextView) view.findViewById(R.id.phoneNumberTextView);
        institutionTextView = (TextView) view.findViewById(R.id.institutionTextView);
        countryFlagImageView = (ImageView) view.findViewById(R.id.userCountryImageViewFlag);

        profilePicture = (RoundedImageView) view.findViewById(R.id.profilePicture);

        sessionsNumberTextView = (TextView) view.findViewById(R.id.sessionsNumberTextView);
        analyzedSamplesNumberTextView = (TextView) view.findViewById(R.id.analyzedSamplesNumberTextView);
        uploadsNumberTextView = (TextView) view.findViewById(R.id.uploadsNumberTextView);

        eachKitSessionNumberContainer = (TextView) view.findViewById(R.id.eachKitSessionNumberContainer);
        eachSampleSessionNumberContainer = (TextView) view.findViewById(R.id.eachSampleSessionNumberContainer);

        licensesNotRetrievedTextView = (TextView) view.findViewById(R.id.licensesNotRetrieved);
        countryTextView = (TextView) view.findViewById(R.id.countryTV);

        termsAndConditionsTextView = (TextView) view.findViewById(R.id.termsAndConditionsTextView);

        requestDeleteAllData = (TextView) view.findViewById(R.id.requestDeleteAllData);
        toggleDetailsTextView = (TextView) view.findViewById(R.id.toggleDetailsTextView);
        editPersonalInfoTextView = (TextView) view.findViewById(R.id.editPersonalInfoTextView);

        reviewAppTextView = (TextView) view.findViewById(R.id.reviewApp);

        offlineContainer = (LinearLayout) view.findViewById(R.id.offlineTVContainer);
        countryImageView = (ImageView) view.findViewById(R.id.userCountryImageView);
        setCountryButton = (ImageButton) view.findViewById(R.id.setCountryButton);

        cloudExpirationLayout = (LinearLayout) view.findViewById(R.id.cloudExpirationLL);
        backupEnabledLayout = (LinearLayout) view.findViewById(R.id.backupEnabledLL);

        connectionErrorTextView = (TextView) view.findViewById(R.id.connectionToMicroserviceErrorTextView);

        warrantyLayout = (LinearLayout) view.findViewById(R.id.warrantyLL);
        boughtServicesLayout = (LinearLayout) view.findViewById(R.id.boughtServicesLL);

        // Google review views
        reviewCompanyTextView = (TextView) view.findViewById(R.id.reviewCalrerio);
        googleReviewContainer = (RelativeLayout) view.findViewById(R.id.googleReviewContainer);
        googleReviewWebView = (TouchyWebView) view.findViewById(R.id.googleReviewWV);
        googleReviewCloseButton = (ImageButton) view.findViewById(R.id.googleReviewCloseButton);

        googleReviewWebView.getSettings().setJavaScriptEnabled(true);

        googleReviewCloseButton.setOnClickListener(v -> googleReviewContainer.setVisibility(View.GONE));

        // Opens the review page in a Custom Tab with the title and share item hidden. The browser
        // package is fixed only when isPackageInstalled finds it; otherwise the system picks a
        // handler.
        reviewCompanyTextView.setOnClickListener(v -> {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(false);
            builder.setUrlBarHidingEnabled(true);
            builder.setDefaultShareMenuItemEnabled(false);
            builder.setToolbarColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_dark));
            CustomTabsIntent preferredCustomTabsIntent = builder.build();
            if (isPackageInstalled("com.android.chrome")) {
                preferredCustomTabsIntent.intent.setPackage("com.android.chrome");
            }
            preferredCustomTabsIntent.launchUrl(getActivity(),
                    Uri.parse("https://review.example/r/business-review"));
        });

        reviewAppTextView.setOnClickListener(v -> requestAppReview(v));

        termsAndConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsAndConditionsDialog();
            }
        });

        requestDeleteAllData.setOnClickListener(v -> showDeleteAllDataDialog(v));

        // In demo mode the profile fields are filled even when no session exists. The non-demo
        // branch further down fills them only when the session table is not empty.
        if(ConstantsAndUtils.IS_DEMO)
        {
            profilePicture.setImageResource(R.drawable.logo_demo_mode);

            nameTextView.setText(dbDataSource.getSignedInUser().getmFirstName());
            surnameTextView.setText(dbDataSource.getSignedInUser().getmLastName());
            usernameTextView.setText(dbDataSource.getSignedInUser().getmUsername());
            String email = dbDataSource.getSignedInUser().getmEmail();
            emailTextView.setText(email);
            phoneNumberTextView.setText(dbDataSource.getSignedInUser().getPhoneNumber());
            institutionTextView.setText(dbDataSource.getSignedInUser().getmInstitution());

            // An empty country hides the flag. If the flag lookup throws, the exception is logged
            // and the flag view keeps whatever it showed before.
            String userCountry = dbDataSource.getSignedInUser().getCountry();
            if (!"".equals(userCountry)) {
                try {
                    countryFlagImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(userCountry));
                    countryFlagImageView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                countryFlagImageView.setVisibility(View.GONE);
            }
        }

        editPersonalInfoTextView.setOnClickListener(v -> showEditPersonalDataDialog(v));

        toggleDetailsTextView.setOnClickListener(v -> toggleDetailsVisibility(v));

        // Both the flag and the set-country button open the account-level picker. It is preloaded
        // with the country of the current session's user, read fresh from the database on every
        // tap.
        countryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session currentSession = dbDataSource.getCurrentSessionFromDb();
                String userCountry = dbDataSource.getUserFromDb(currentSession.getmUserId()).getCountry();
                pickCountry(userCountry);
            }
        });

        setCountryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session currentSession = dbDataSource.getCurrentSessionFromDb();
                String userCountry = dbDataSource.getUserFromDb(currentSession.getmUserId()).getCountry();
                pickCountry(userCountry);
            }
        });

        // Shows either the flag, which then acts as the change button, or the set-country button
        // when no country is stored yet. confirmSelectedCountry swaps them once a country is
        // chosen.
        Session currentSession = dbDataSource.getCurrentSessionFromDb();
        String userCountry = dbDataSource.getUserFromDb(currentSession.getmUserId()).getCountry();
        if (!"".equals(userCountry)) {
            setCountryButton.setVisibility(View.GONE);
            countryImageView.setVisibility(View.VISIBLE);

            try {
                countryImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(userCountry));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setCountryButton.setVisibility(View.VISIBLE);
            countryImageView.setVisibility(View.GONE);
        }

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

        // Outside demo mode, an empty session table means no profile to show: the default icon is
        // set and the picture menu is turned off.
        if(!ConstantsAndUtils.IS_DEMO) {
            if (dbDataSource.isSessionTableEmpty()) {
                profilePicture.setImageResource(R.drawable.ic_account_circle);
                profilePicture.setOnClickListener(null);
            } else {
                nameTextView.setText(dbDataSource.getSignedInUser().getmFirstName());
                surnameTextView.setText(dbDataSource.getSignedInUser().getmLastName());
                usernameTextView.setText(dbDataSource.getSignedInUser().getmUsername());
                String email = dbDataSource.getSignedInUser().getmEmail();
                emailTextView.setText(email);
                phoneNumberTextView.setText(dbDataSource.getSignedInUser().getPhoneNumber());
                institutionTextView.setText(dbDataSource.getSignedInUser().getmInstitution());

                String userCountry2 = dbDataSource.getSignedInUser().getCountry();
                if (!"".equals(userCountry2)) {
                    try {
                        countryFlagImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(userCountry2));
                        countryFlagImageView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    countryFlagImageView.setVisibility(View.GONE);
                }

                // An empty path means no picture. Any other value is a content URI string; it is
                // decoded on a worker so loading the bitmap does not hold up view creation.
                String picturePath = dbDataSource.getProfilePicturePath();
                if (!"".equals(picturePath)) {

                    // Calling shutdown right after submitting still lets the queued task finish;
                    // it only refuses new tasks. The same pattern is used by every executor in
                    // this class.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> loadProfilePictureFromUri(picturePath));
                    executor.shutdown();

                } else {
                    profilePicture.setImageResource(R.drawable.ic_account_circle);
                }

                // The picture menu is attached only when a session exists, which is why the
                // empty-session branch removes the listener.
                profilePicture.setOnClickListener(profilePictureClickListener);
            }

        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: a 1080-pixel-wide screen gives contentWidth 1040 and, with columnSpan 2,
        // cellWidth 520.
        int contentWidth = displayMetrics.widthPixels - 40;
        cellWidth = contentWidth / columnSpan;

        licensesTable = (TableLayout) view.findViewById(R.id.licensesTL);
        missingLicensesTable = (TableLayout) view.findViewById(R.id.missingLicensesTL);

        // Shown before any work is queued. In demo mode notifyStatsLoading dismisses it. Otherwise
        // it closes when showLicenseLists finishes, when the license fetch fails, or when the
        // monitor sees the device offline.
        if (!retrievingDialog.isShowing()) {
            try {
                retrievingDialog.setMessage(getString(R.string.please_wait_retrieving_stats));
                retrievingDialog.show();
            } catch (Exception e) {e.printStackTrace();}
        }

        // notifyStatsLoading itself only posts to the main thread. The counting work it starts
        // then runs on yet another worker.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> notifyStatsLoading());
        executor.shutdown();

        // Start monitoring internet connection
        if(!ConstantsAndUtils.IS_DEMO) {
            // Set again here because onStop sets it to false, and a new view for this fragment
            // would otherwise start a monitor that exits at once.
            keepPolling = true;
            startInternetMonitoring();
        }

        return view;
    }

    /**
     * The label follows analyzedSamplesNumberTextView only. The other four views are each flipped
     * from their own current visibility.
     */
    private void toggleDetailsVisibility(View v) {
        if (analyzedSamplesNumberTextView.getVisibility() == View.VISIBLE) {
            toggleDetailsTextView.setText(R.string.show_details);
            analyzedSamplesNumberTextView.setVisibility(View.GONE);
        } else {
            toggleDetailsTextView.setText(R.string.hide_details);
            analyzedSamplesNumberTextView.setVisibility(View.VISIBLE);
        }

        if (eachSampleSessionNumberContainer.getVisibility() == View.VISIBLE) {
            eachSampleSessionNumberContainer.setVisibility(View.GONE);
        } else {
            eachSampleSessionNumberContainer.setVisibility(View.VISIBLE);
        }

        if (sessionsNumberTextView.getVisibility() == View.VISIBLE) {
            sessionsNumberTextView.setVisibility(View.GONE);
        } else {
            sessionsNumberTextView.setVisibility(View.VISIBLE);
        }

        if (eachKitSessionNumberContainer.getVisibility() == View.VISIBLE) {
            eachKitSessionNumberContainer.setVisibility(View.GONE);
        } else {
            eachKitSessionNumberContainer.setVisibility(View.VISIBLE);
        }

        if (uploadsNumberTextView.getVisibility() == View.VISIBLE) {
            uploadsNumberTextView.setVisibility(View.GONE);
        } else {
            uploadsNumberTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the edit form prefilled from the database user. The phone prefix spinner lists the
     * labels of the country-code map in alphabetical order, and the stored E.164 number is split
     * back into a prefix selection and a national number. The form's country lives in
     * selectedCountry and is changed through showCountryPickerDialog, so nothing is saved until OK
     * passes validation.
     */
    private void showEditPersonalDataDialog(View v) {
        if (!ConstantsAndUtils.IS_DEMO) {
            Session currentSession = dbDataSource.getCurrentSessionFromDb();
            // Reloaded so that the form shows what the database holds, not whatever the field held
            // before.
            user = dbDataSource.getUserFromDb(currentSession.getmUserId());

            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.edit_personal_data_dialog);
            dialog.setCancelable(false);
            EditText nameET = (EditText) dialog.findViewById(R.id.nameET);
            EditText surnameET = (EditText) dialog.findViewById(R.id.surnameET);

            Spinner spinnerCountryCode = dialog.findViewById(R.id.spinnerCountryCode);
            EditText phoneNumberET = dialog.findViewById(R.id.phoneNumberET);

            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            Button okButton = (Button) dialog.findViewById(R.id.okButton);

            dialogCountryImageView = dialog.findViewById(R.id.userCountryImageView);
            ImageButton setCountryButton = (ImageButton) dialog.findViewById(R.id.setCountryButton);
            EditText institutionET = (EditText) dialog.findViewById(R.id.institutionET);
            EditText emailET = (EditText) dialog.findViewById(R.id.emailET);

            // The map is keyed by the stored country code, as the get further down shows, and its
            // values are the labels shown in the spinner.
            Map<String, String> countryCodeMap = ConstantsAndUtils.getCountryCodeMap();

            // The sorted list is the adapter's backing list, so positions found here and by
            // getPosition refer to the same order.
            List<String> countryEntries = new ArrayList<>(countryCodeMap.values());
            Collections.sort(countryEntries);

            ArrayAdapter<String> countryCodeAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, countryEntries);
            countryCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCountryCode.setAdapter(countryCodeAdapter);

            nameET.setText(user.getmFirstName());
            surnameET.setText(user.getmLastName());
            institutionET.setText(user.getmInstitution());
            emailET.setText(user.getmEmail());

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            // With a null region, PhoneNumberUtil.parse accepts only numbers in international form
            // with a leading '+', which is the form validateAndSubmitPersonalData stores. Any
            // other value throws; the phone field then stays empty and the spinner stays on its
            // first entry.
            if (!"".equals(user.getPhoneNumber())) {
                try {
                    Phonenumber.PhoneNumber userPhoneNumber = phoneUtil.parse(user.getPhoneNumber(), null);
                    int countryCode = userPhoneNumber.getCountryCode();
                    long nationalNumber = userPhoneNumber.getNationalNumber();

                    // NATIONAL format groups the digits with spaces, and the replace below removes
                    // them. Example: "+393331234567" formats as "333 123 4567" and is shown as
                    // "3331234567".
                    String formatted = phoneUtil.format(userPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                    // If the number's calling code matches the user's own country, that country's
                    // label is picked directly. This keeps the right entry when several countries
                    // share one calling code.
                    if (countryCode == phoneUtil.getCountryCodeForRegion(user.getCountry())) {
                        String countryEntry = countryCodeMap.get(user.getCountry());
                        if (countryEntry != null) {
                            int position = countryCodeAdapter.getPosition(countryEntry);
                            if (position >= 0) {
                                spinnerCountryCode.setSelection(position);
                            }
                        }
                    } else {
                        // Otherwise the first label whose "(+digits)" part equals the calling code
                        // is picked. Example: calling code 39 matches a label containing "(+39)",
                        // whose digits are "39". Labels without that pattern are skipped. Digits
                        // that Integer.parseInt rejects throw into the outer catch, which also
                        // skips filling the phone field.
                        for (int i = 0; i < countryEntries.size(); i++) {
                            String countryEntry = countryEntries.get(i);

                            int countryCodeIndex1 = countryEntry.indexOf("(+");
                            int countryCodeIndex2 = countryEntry.indexOf(")", countryCodeIndex1);

                            if (countryCodeIndex1 != -1 && countryCodeIndex2 != -1) {
                                String digits = countryEntry.substring(countryCodeIndex1 + 2, countryCodeIndex2);

                                int parsedCountryCode = Integer.parseInt(digits);

                                if (parsedCountryCode == countryCode) {
                                    spinnerCountryCode.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }

                    // Runs only if every step above succeeded, because any exception jumps
                    // straight to the catch.
                    phoneNumberET.setText(formatted.replace(" ", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no stored number, the spinner starts on the default country's entry if
                // getDefaultCountryPosition finds one; -1 leaves the adapter's first entry
                // selected.
                int position = ConstantsAndUtils.getDefaultCountryPosition(countryEntries, ConstantsAndUtils.getDefaultCountryCode());
                if (position != -1) {
                    spinnerCountryCode.setSelection(position);
                }
            }

            // Both views open the form's picker seeded with selectedCountry. Picking there changes
            // only the form; the stored user changes on OK.
            dialogCountryImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCountryPickerDialog(selectedCountry);
                }
            });

            setCountryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCountryPickerDialog(selectedCountry);
                }
            });

            // Seeds selectedCountry from the stored country, so an untouched form resubmits the
            // same country.
            String country = user.getCountry();
            if (!"".equals(country)) {
                setCountryButton.setVisibility(View.GONE);
                dialogCountryImageView.setVisibility(View.VISIBLE);
                selectedCountry = country;
                try {
                    dialogCountryImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(country));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setCountryButton.setVisibility(View.VISIBLE);
                dialogCountryImageView.setVisibility(View.GONE);
            }

            // Cancel just closes the dialog, and the typed values are discarded with it.
            cancelButton.setOnClickListener(v1 -> dismissEditProfileDialog(dialog, v1));

            okButton.setOnClickListener(v12 -> validateAndSubmitPersonalData(nameET, surnameET, phoneNumberET,
                    institutionET, emailET, spinnerCountryCode, phoneUtil, dialog, v12));

            dialog.show();
        } else {
            Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears old errors, then marks every empty field in one pass instead of stopping at the first
     * one. The phone check runs only when all fields pass: the spinner label is mapped to a region
     * code, and the number must parse and be valid for that region. On success the form closes,
     * waitDialog is posted and the upload runs on a worker. An invalid number leaves the form open
     * and shows a toast.
     */
    private void validateAndSubmitPersonalData(EditText nameET, EditText surnameET, EditText phoneNumberET,
                                               EditText institutionET, EditText emailET,
                                               Spinner spinnerCountryCode, PhoneNumberUtil phoneUtil,
                                               Dialog dialog, View v12) {

        boolean hasError = false;

        // Old errors are cleared first so that a field corrected since the last attempt stops
        // showing its error.
        nameET.setError(null);
        surnameET.setError(null);
        phoneNumberET.setError(null);
        institutionET.setError(null);
        emailET.setError(null);

        String name = nameET.getText().toString();
        String surname = surnameET.getText().toString();
        String selectedCountryCode = spinnerCountryCode.getSelectedItem().toString();
        String phone = phoneNumberET.getText().toString();
        String institution = institutionET.getText().toString();
        String email = emailET.getText().toString();

        if (TextUtils.isEmpty(name)) {
            nameET.setError(getString(R.string.error_field_required));
            hasError = true;
        }

        if (TextUtils.isEmpty(surname)) {
            surnameET.setError(getString(R.string.error_field_required));
            hasError = true;
        }

        if (TextUtils.isEmpty(phone)) {
            phoneNumberET.setError(getString(R.string.error_field_required));
            hasError = true;
        }

        if (TextUtils.isEmpty(institution)) {
            institutionET.setError(getString(R.string.error_field_required));
            hasError = true;
        }

        if (TextUtils.isEmpty(email)) {
            emailET.setError(getString(R.string.error_field_required));
            hasError = true;
        } else if (!isValidEmail(email)) {
            emailET.setError(getString(R.string.error_invalid_email));
            hasError = true;
        }

        if (!hasError) {
            // A label with no entry in the region map gives null, and the check below then treats
            // the phone as invalid.
            String regionCode = ConstantsAndUtils.getCountryCodeToRegionCodeMap().get(selectedCountryCode);

            Phonenumber.PhoneNumber phoneNumber = null;
            boolean isPhoneNumberValid = false;
            if (regionCode != null) {
                try {
                    // The region lets a number typed without '+' be read as a national number of
                    // that region. A number typed with '+' keeps its own calling code whatever the
                    // spinner shows.
                    phoneNumber = phoneUtil.parse(phone, regionCode);
                    isPhoneNumberValid = phoneUtil.isValidNumber(phoneNumber);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }

            if (isPhoneNumberValid && phoneNumber != null) {

                // The stored number is the parsed number in E.164 form. Example: code 39 and input
                // "333 123 4567" give "+393331234567".
                String finalPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                // The form is closed before the upload starts. If the upload fails, the user gets
                // a toast but not the form back.
                dialog.dismiss();

                SmartLog.d("AccountFragment", "Updating:\n\tname = " + name + "\n\tsurname = " + surname
                + "\n\temail = " + email + "\n\tinstitution = " + institution + "\n\tphone = " + finalPhoneNumber
                + "\n\tcountry = " + selectedCountry);

                // The wait dialog goes through the main handler while the upload runs on a worker;
                // both dismiss paths in uploadUpdatedUserData are posted too.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                mainHandler.post(() -> showWaitDialog());
                executor.execute(() -> uploadUpdatedUserData(name, surname, email, institution, finalPhoneNumber));
                executor.shutdown();
            } else {
                Toast.makeText(getActivity(), getString(R.string.invalid_phone_number), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks the format only, using the platform's Patterns.EMAIL_ADDRESS.
     */
    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Moves focus to editText2 whenever a change leaves editText1 holding exactly one character.
     * It chains the six code boxes; the sixth box gets no listener, so focus stays there.
     */
    private void moveFocusOnInput(EditText editText1, EditText editText2) {
        editText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    editText2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Exceptions from show are logged and ignored, so a post that arrives after the activity's
     * window is gone does not crash the app.
     */
    private void showWaitDialog() {
        try {
            waitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }

    private static void dismissEditProfileDialog(Dialog dialog, View v1) {
        dialog.dismiss();
    }

    /**
     * Runs on a worker. The changed fields and selectedCountry are packed by
     * createUpdateExistingUserDataJsonRequest, encrypted and sent as the "uud" member of a JSON
     * body. Only a 200 reply updates the local user and database and starts the Cognito attribute
     * update. Any other code, or any exception, dismisses the wait dialog and shows a toast,
     * leaving local data unchanged.
     */
    private void uploadUpdatedUserData(String name, String surname, String email, String institution, String phone) {
        try {
            String deviceUser = dbDataSource.getSignedInUser().getmUsername();

            // The encrypted request travels as a string inside an outer JSON object. The other
            // requests here use the same wrapping with other member names.
            String encryptedLicensesRequest = NetworkCommunicationUtils.encryptOtaRequest(ConstantsAndUtils.createUpdateExistingUserDataJsonRequest(deviceUser, name, surname, email, institution, phone, selectedCountry));
            JsonObject licensesParams = new JsonObject();
            licensesParams.addProperty("uud", encryptedLicensesRequest);
            byte[] postDataBytes = licensesParams.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.licenses.example:1443/uud");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // POST with output enabled and caching off. Timeouts come from
            // NetworkCommunicationUtils; a timeout raises SocketTimeoutException, which the
            // generic catch below handles.
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // HTTP Basic form: the credential pair is Base64-encoded and prefixed with "Basic ".
            String authorization = "API_USERNAME:API_PASSWORD";
            byte[] encodedAuthorization = Base64.encodeBase64(authorization.getBytes());
            String authorizationHeaderValue = "Basic " + new String(encodedAuthorization);
            conn.setRequestProperty("Authorization", authorizationHeaderValue);

            // Writing the body and then reading the response message and code is what sends the
            // request and waits for the server's answer.
            conn.getOutputStream().write(postDataBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Kept in the field so verifyConfirmationCode can use this instance later. Passing
                // this fragment routes the instance's callbacks here.
                cognito = new Cognito(getActivity(), AccountFragment.this);

                user.setmFirstName(name);
                user.setmLastName(surname);
                user.setmInstitution(institution);
                user.setmEmail(email);
                user.setPhoneNumber(phone);
                user.setCountry(selectedCountry);

                // The local record changes only after the server accepted the update, so a
                // rejected update leaves the database as it was.
                dbDataSource.updateUserInDb(user, user.getmId());

                if (!"".equals(selectedCountry)) {
                    try {
                        countryFlagImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(selectedCountry));
                        countryFlagImageView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    countryFlagImageView.setVisibility(View.GONE);
                }

                // The result comes back through onUserDataUpdated or onUserDataUpdateFailed. Both
                // dismiss the wait dialog again, and the first may open the email-code dialog.
                cognito.updateUserAttributes(user.getmUsername(), phone, name,
                        surname, email, institution, selectedCountry);

                // Posted because views and toasts must be touched on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            waitDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("AccountFragment", "Error dismissing Dialog");
                        }
                        nameTextView.setText(name);
                        surnameTextView.setText(surname);
                        institutionTextView.setText(institution);
                        phoneNumberTextView.setText(phone);
                        Toast.makeText(getActivity(), getString(R.string.personal_data_updated), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            waitDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("AccountFragment", "Error dismissing Dialog");
                        }
                        Toast.makeText(getActivity(), getString(R.string.error_updating_existing_user_data), Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "ERROR updating existing user data.");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        waitDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SmartLog.e("AccountFragment", "Error dismissing Dialog");
                    }
                    Toast.makeText(getActivity(), getString(R.string.error_updating_existing_user_data), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Scans experiments in order for an entry whose "id" matches. Returns the ID itself when
     * experiments is null, when nothing matches, or when an entry lacks one of the two keys,
     * because the JSONException ends the scan. Example: "K1" with an entry
     * {"id":"K1","methodName":"M"} gives "M"; an unknown "K9" gives "K9".
     */
    private String getMethodNameForExperiment(String experimentID) {
        String methodName = experimentID;

        try {
            if (experiments != null) {
                for (int i=0; i<experiments.length(); i++) {
                    JSONObject experiment = experiments.getJSONObject(i);
                    String experimentName = experiment.getString("methodName");
                    String experimentIdFromJson = experiment.getString("id");

                    if (experimentID.equals(experimentIdFromJson)) {
                        methodName = experimentName;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return methodName;
    }

    /**
     * Popup menu on the profile picture with edit and remove items. With no stored path the remove
     * item is hidden and the edit item is renamed to the select text. Edit opens the system
     * document picker, whose result arrives in onActivityResult. Remove asks for confirmation
     * first.
     */
    private View.OnClickListener profilePictureClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            Context wrapper = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
            PopupMenu popupMenu = new PopupMenu(wrapper, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.edit:

                            // ACTION_OPEN_DOCUMENT with the persistable-permission flag, so the
                            // returned URI can be kept and reopened later. Multiple selection is
                            // allowed, but onActivityResult reads only the single data URI.
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            i.setType("image/*");
                            String title = getString(R.string.select_profile_picture);
                            startActivityForResult(Intent.createChooser(i, title), pictureRequestCode);

                            return true;
                        case R.id.remove:

                            // Yes stores an empty path, which every loader in this class treats as
                            // no picture, and shows the default icon. No does nothing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                            builder.setMessage(R.string.confirm_remove_profile_picture).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dbDataSource.updateProfilePicturePath("");
                                    profilePicture.setImageResource(R.drawable.ic_account_circle);
                                }
                            }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog removeProfilePictureDialog = builder.create();
                            removeProfilePictureDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            removeProfilePictureDialog.show();

                            return true;
                        default:
                            return true;
                    }
                }
            });
            popupMenu.inflate(R.menu.profile_picture_popup_menu);

            // Both items are looked up after inflating, because their visibility and title depend
            // on whether a picture is stored at the moment the menu opens.
            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.remove);
            MenuItem menuItem2 = popupMenu.getMenu().findItem(R.id.edit);

            if (dbDataSource.getProfilePicturePath().equals("")) {
                menuItem.setVisible(false);
                menuItem2.setTitle(getString(R.string.select_profile_picture));
            } else {
                menuItem.setVisible(true);
                menuItem2.setTitle(getString(R.string.edit));
            }

            popupMenu.show();
        }
    };

    /**
     * Decodes the stored URI and re-encodes it as JPEG at quality 100 only to measure its size;
     * the bitmap shown is the decoded one. If the encoded size reaches profilePictureMaxSize, the
     * default icon is shown with a toast. Any failure, such as a URI whose read grant was lost,
     * falls back to the default icon.
     */
    private void loadProfilePictureFromUri(String picturePath) {
        Uri uri = Uri.parse(picturePath);
        try {
            Bitmap selectedImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

            byte[] byteArray = byteArrayOutputStream.toByteArray();

            // Strict limit: an encoded size equal to profilePictureMaxSize is rejected too.
            if(byteArray.length < ConstantsAndUtils.profilePictureMaxSize) {
                profilePicture.setImageBitmap(selectedImageBitmap);
            } else {
                profilePicture.setImageResource(R.drawable.ic_account_circle);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            profilePicture.setImageResource(R.drawable.ic_account_circle);
        }
    }

    /**
     * Acts only on the picture request with RESULT_OK and a data URI; every other result is
     * ignored. The persistable read grant is taken before the path is stored, so the URI can still
     * be opened after a restart. A picture that fails the size check is not stored, and the
     * previous path stays in the database.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == pictureRequestCode) && (resultCode == Activity.RESULT_OK)) {
            if (data != null && data.getData() != null) {
                Uri imageUri = data.getData();
                try {
                    // Keeps only the read bit of the result's flags, so
                    // takePersistableUriPermission is asked for just the read access that was
                    // granted.
                    int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getActivity().getContentResolver().takePersistableUriPermission(imageUri, takeFlags);

                    Bitmap selectedImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    if(byteArray.length < ConstantsAndUtils.profilePictureMaxSize) {
                        profilePicture.setImageBitmap(selectedImageBitmap);

                        // The URI is stored as its string form; loadProfilePictureFromUri and
                        // setProfilePictureListener parse it back with Uri.parse.
                        String selectedImageUriString = imageUri.toString();

                        dbDataSource.updateProfilePicturePath(selectedImageUriString);
                    } else {
                        profilePicture.setImageResource(R.drawable.ic_account_circle);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Read-only viewer for the bundled terms. One web view switches between the general conditions
     * and two annexes, picked by device language. Sizes come from the screen: the panel gets 90%
     * of the width, the web view 88% of the width and 70% of the height. Example: 1080 by 1920
     * pixels gives a 972-pixel panel and a 950 by 1344 web view.
     */
    private void showTermsAndConditionsDialog() {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.terms_and_conditions_dialog_2);
        dialog.setCancelable(false);

        LinearLayout termsAndConditionsRL = (LinearLayout) dialog.findViewById(R.id.termsAndConditionsRL);

        // The cast requires the panel's parent to give it FrameLayout params. The params object is
        // changed in place and set again to apply it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) termsAndConditionsRL.getLayoutParams();
        params.width = (int) (screenWidth * 0.9);
        params.setMargins(6, 12, 6, 6);
        termsAndConditionsRL.setLayoutParams(params);

        WebView termsAndConditionsWV1 = (WebView) dialog.findViewById(R.id.termsAndConditionsWV1);

        WebSettings webSettings = termsAndConditionsWV1.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Returning true blocks navigation started inside the pages, such as tapped links, and
        // swallows key events. The buttons' own loadUrl calls do not pass through this hook and
        // still load.
        termsAndConditionsWV1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return true;
            }
        });

        // Only an Italian default locale gets the Italian files; every other language gets the
        // English ones.
        String lang = Locale.getDefault().getLanguage();
        String termsAndConditionsPath;
        String annexAPath;
        String annexBPath;

        if ("it".equals(lang)) {
            termsAndConditionsPath = "file:///android_asset/terms_and_conditions/Condizioni_generali_Smart_Analysis_IT.html";
            annexAPath = "file:///android_asset/terms_and_conditions/Allegato_A_IT.html";
            annexBPath = "file:///android_asset/terms_and_conditions/Allegato_B_IT.html";
        } else {
            termsAndConditionsPath = "file:///android_asset/terms_and_conditions/General_Conditions_Smart_Analysis_EN.html";
            annexAPath = "file:///android_asset/terms_and_conditions/Annex_A_EN.html";
            annexBPath = "file:///android_asset/terms_and_conditions/Annex_B_EN.html";
        }

        termsAndConditionsWV1.loadUrl(termsAndConditionsPath);

        // Set after loadUrl; the layout applies the new size on its next pass.
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) termsAndConditionsWV1.getLayoutParams();
        params2.width = (int) (screenWidth * 0.88);
        params2.height = (int) (screenHeight * 0.7);
        termsAndConditionsWV1.setLayoutParams(params2);

        LinearLayout termsAndConditionsCheckboxesContainer = (LinearLayout) dialog.findViewById(R.id.termsAndConditionsCheckboxesContainer);
        // The shared layout also serves the acceptance flow. Here its checkboxes and refuse button
        // are hidden, leaving a single OK button.
        termsAndConditionsCheckboxesContainer.setVisibility(View.GONE);

        Button button1 = (Button) dialog.findViewById(R.id.button1);
        Button button2 = (Button) dialog.findViewById(R.id.button2);
        Button button3 = (Button) dialog.findViewById(R.id.button3);
        button1.setText(getString(R.string.general_conditions));
        button2.setText(getString(R.string.attachment) + " A");
        button3.setText(getString(R.string.attachment) + " B");

        // Each tab button loads its page, turns itself green and resets the other two.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAndConditionsWV1.loadUrl(termsAndConditionsPath);
                button1.setBackgroundResource(R.drawable.round_border_button_green_thin);
                button2.setBackgroundResource(R.drawable.round_border_button_thin);
                button3.setBackgroundResource(R.drawable.round_border_button_thin);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAndConditionsWV1.loadUrl(annexAPath);
                button1.setBackgroundResource(R.drawable.round_border_button_thin);
                button2.setBackgroundResource(R.drawable.round_border_button_green_thin);
                button3.setBackgroundResource(R.drawable.round_border_button_thin);
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAndConditionsWV1.loadUrl(annexBPath);
                button1.setBackgroundResource(R.drawable.round_border_button_thin);
                button2.setBackgroundResource(R.drawable.round_border_button_thin);
                button3.setBackgroundResource(R.drawable.round_border_button_green_thin);
            }
        });

        Button acceptButton = (Button) dialog.findViewById(R.id.acceptButton);
        Button refuseButton = (Button) dialog.findViewById(R.id.refuseButton);

        acceptButton.setText(R.string.dialog_ok);

        refuseButton.setVisibility(View.GONE);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens only outside demo mode and while NetworkCommunicationUtils.isOnline is true; otherwise
     * a toast says why nothing opens.
     */
    private void showDeleteAllDataDialog(View v) {
        if (!ConstantsAndUtils.IS_DEMO) {
            if(NetworkCommunicationUtils.isOnline) {
                Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                dialog.setContentView(R.layout.confirm_request_delete_all_data_dialog);
                dialog.setCancelable(false);
                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
                okButton.setOnClickListener(v1 -> confirmDeleteAllData(dialog, v1));
                cancelButton.setOnClickListener(v12 -> dismissConfirmDeleteDialog(dialog, v12));
                dialog.show();
            } else {
                Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dismissal and wait dialog are posted to the main thread, while the request runs on a
     * worker.
     */
    private void confirmDeleteAllData(Dialog dialog, View v) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        mainHandler.post(() -> dismissAndShowWaitDialog(dialog));
        executor.execute(() -> sendDeleteAllDataRequest());
        executor.shutdown();
    }

    /**
     * The confirmation closes first, so the wait dialog is the only one left on screen while the
     * request runs.
     */
    private void dismissAndShowWaitDialog(Dialog dialog) {
        try {
            dialog.dismiss();
            waitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }

    /**
     * Sends the user's identity, app version, language, the fixed kind "WINE" and the stored board
     * serial, encrypted under the "dd" member. A 200 reply is read fully and logged, then a
     * non-cancellable acknowledgement dialog is posted. Any other code or exception dismisses the
     * wait dialog and shows a toast. Nothing is deleted locally by this method.
     */
    private void sendDeleteAllDataRequest() {
        String userLanguage = Locale.getDefault().getLanguage();

        JsonObject licensesParams = new JsonObject();
        licensesParams.addProperty("username", user.getmUsername());
        licensesParams.addProperty("userFirstName", user.getmFirstName());
        licensesParams.addProperty("userLastName", user.getmLastName());
        licensesParams.addProperty("userEmail", user.getmEmail());
        licensesParams.addProperty("userCountry", user.getCountry());
        licensesParams.addProperty("kind", "WINE");
        licensesParams.addProperty("appVersion", ConstantsAndUtils.appVersion);
        licensesParams.addProperty("userLanguage", userLanguage);
        // Falls back to an empty string when no serial has been saved in preferences.
        String dnaboardSN = preferences.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
        licensesParams.addProperty("boardSerial", dnaboardSN);
        String licensesUserDataStr = licensesParams.toString();

        try {
            String encryptedLicensesRequest = NetworkCommunicationUtils.encryptOtaRequest(licensesUserDataStr);

            JsonObject licensesParams2 = new JsonObject();
            // Only the encrypted inner object reaches the wire, wrapped as {"dd": ...}.
            licensesParams2.addProperty("dd", encryptedLicensesRequest);

            byte[] postDataBytes = licensesParams2.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.licenses.example:1443/dd");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            String authorization = "API_USERNAME:API_PASSWORD";
            byte[] encodedAuthorization = Base64.encodeBase64(authorization.getBytes());
            String authorizationHeaderValue = "Basic " + new String(encodedAuthorization);
            conn.setRequestProperty("Authorization", authorizationHeaderValue);

            conn.getOutputStream().write(postDataBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();
            SmartLog.d("AccountFragment", "responseCode = "+responseCode);
            // The reply body is read to the end only to log it; no field of it is parsed.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.e("AccountFragment", "Error dismissing Dialog");
                }

                // The acknowledgement dialog is non-cancellable, so only its OK button closes it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Dialog deleteDialog = new Dialog(getActivity());
                        deleteDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        deleteDialog.setContentView(R.layout.delete_all_data_confirmed_dialog);
                        deleteDialog.setCancelable(false);
                        Button okButton = (Button) deleteDialog.findViewById(R.id.okButton);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDialog.dismiss();
                            }
                        });
                        deleteDialog.show();
                    }
                });

                SmartLog.d("AccountFragment", "Sent request to delete all data to the licenses microservice (response = "+response.toString()+")");
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            waitDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("AccountFragment", "Error dismissing Dialog");
                        }
                        Toast.makeText(getActivity(), getString(R.string.problem_deleting_all_data), Toast.LENGTH_LONG).show();
                        SmartLog.e("AccountFragment", "ERROR sending request to delete all data to the licenses microservice ("+responseCode+" => "+responseMessage+")");
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "ERROR sending request to delete all data to the user on the licenses microservice: "+e.getMessage());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        waitDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SmartLog.e("AccountFragment", "Error dismissing Dialog");
                    }
                    Toast.makeText(getActivity(), getString(R.string.problem_deleting_all_data), Toast.LENGTH_LONG).show();
                }
            });
            SmartLog.e("AccountFragment", "ERROR sending request to delete all data to the licenses microservice");
        }
    }

    /**
     * Closes the confirmation without sending anything.
     */
    private static void dismissConfirmDeleteDialog(Dialog dialog, View v1) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }

    // Cognito callback methods
    @Override
    public void userAlreadyLoggedIn(){}

    /**
     * Like userAlreadyLoggedIn above, the sign-up, sign-in, sign-out, token, password-reset and
     * phone-update callbacks are left empty; this screen uses the wrapper only for profile updates
     * and email confirmation.
     */
    @Override
    public void onSignUpSuccess(boolean previousNotConfirmed) {}

    @Override
    public void onSignUpFailure(Exception e) {}

    @Override
    public void onSignInSuccess(CognitoUserSession cognitoUserSession) {}

    @Override
    public void onSignInFailure(Exception e) {}

    /**
     * Result of cognito.confirmChangedEmailAddress. It hides the wait dialog through the main
     * thread and closes the code dialog, which must have been created by onUserDataUpdated.
     */
    @Override
    public void onUserConfirmed() {
        setWaitDialogVisibility(View.GONE);
        confirmEmailDialog.dismiss();
        Toast.makeText(getContext(), R.string.update_user_on_cloud, Toast.LENGTH_SHORT).show();
    }

    /**
     * A wrong code shows a warning over the code dialog, which stays open so the user can type the
     * code again. Any other failure only shows a toast.
     */
    @Override
    public void onUserConfirmFailure(Exception e) {
        setWaitDialogVisibility(View.GONE);
        if(e instanceof CodeMismatchException) {
            AlertDialog.Builder wrongVerificationCodeDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.confirmation_error_wong_code))
                    .setNegativeButton(getResources().getString(R.string.dialog_ok), (di, i) -> dismissWrongCodeAlert(di, i));
            wrongVerificationCodeDialog.create().show();
        } else {
            Toast.makeText(getContext(), R.string.confirmation_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * AlertDialog closes itself after a button click, so this handler has nothing left to do.
     */
    private static void dismissWrongCodeAlert(DialogInterface di, int i) {

    }

    /**
     * Can be called from any thread because the change is posted to the main looper. View.VISIBLE
     * shows the dialog unless it is already showing; any other value dismisses it if it is shown.
     */
    private void setWaitDialogVisibility(int visibility) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visibility == View.VISIBLE) {
                    if (!waitDialog.isShowing()) {
                        waitDialog.show();
                    }
                } else if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onSignOut() {}

    @Override
    public void onTokenRefreshed(CognitoUserSession userSession) {}

    @Override
    public void onRefreshingTokensStart() {

    }

    @Override
    public void onTokenRefreshedFailed(Exception e) {}

    @Override
    public void onTokenRefreshedFailedNeedsToSignInAgain() {}

    @Override
    public void onPwdResetSentConfirmationCode() {

    }

    @Override
    public void onPwdResetSentConfirmationCodeFailure(Exception e) {

    }

    @Override
    public void onPwdResetSuccess() {

    }

    @Override
    public void onUserPhoneNumberUpdated() {

    }

    /**
     * Called by the Cognito wrapper after the attribute update. If the email change needs
     * confirmation, it opens a non-cancellable dialog with six single-character boxes that are
     * read together as one code; otherwise it confirms the update with a toast.
     */
    @Override
    public void onUserDataUpdated(boolean needsEmailConfirmation, String newEmailAddress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.e("AccountFragment", "Error dismissing Dialog");
                }

                // The flag and the new address come from the wrapper; the address is inserted into
                // the dialog text below.
                if(needsEmailConfirmation) {
                    confirmEmailDialog = new Dialog(getActivity());
                    confirmEmailDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    confirmEmailDialog.setContentView(R.layout.confirm_new_email_dialog);
                    confirmEmailDialog.setCancelable(false);
                    TextView accountConfirmNewEmailTV = (TextView)confirmEmailDialog.findViewById(R.id.accountConfirmNewEmailTV);
                    Button btnVerifyCode = (Button) confirmEmailDialog.findViewById(R.id.btnVerifyCode);
                    final EditText etConfCode1 = (EditText) confirmEmailDialog.findViewById(R.id.etConfCode1);
                    final EditText etConfCode2 = (EditText) confirmEmailDialog.findViewById(R.id.etConfCode2);
                    final EditText etConfCode3 = (EditText) confirmEmailDialog.findViewById(R.id.etConfCode3);
                    final EditText etConfCode4 = (EditText) confirmEmailDialog.findViewById(R.id.etConfCode4);
                    final EditText etConfCode5 = (EditText) confirmEmailDialog.findViewById(R.id.etConfCode5);
                    final EditText etConfCode6 = (EditText) confirmEmailDialog.findViewById(R.id.etConfCode6);
                    // Focus moves from each box to the next as soon as it holds one character, so
                    // the code can be typed straight through.
                    moveFocusOnInput(etConfCode1, etConfCode2);
                    moveFocusOnInput(etConfCode2, etConfCode3);
                    moveFocusOnInput(etConfCode3, etConfCode4);
                    moveFocusOnInput(etConfCode4, etConfCode5);
                    moveFocusOnInput(etConfCode5, etConfCode6);
                    accountConfirmNewEmailTV.setText(getString(R.string.account_confirm_new_email_text, newEmailAddress));
                    btnVerifyCode.setOnClickListener(v2 -> verifyConfirmationCode(etConfCode1, etConfCode2, etConfCode3, etConfCode4, etConfCode5, etConfCode6, v2));
                    confirmEmailDialog.show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.update_user_on_cloud), Toast.LENGTH_LONG).show();
                }
            }

            // Flags every empty box, then joins the six boxes in order. Example: boxes 4, 8, 1, 5,
            // 9 and 2 give "481592". The code goes to cognito.confirmChangedEmailAddress with the
            // wait dialog shown, and the answer arrives in onUserConfirmed or
            // onUserConfirmFailure.
            private void verifyConfirmationCode(EditText etConfCode1, EditText etConfCode2, EditText etConfCode3, EditText etConfCode4, EditText etConfCode5, EditText etConfCode6, View v2) {
                etConfCode1.setError(null);
                etConfCode2.setError(null);
                etConfCode3.setError(null);
                etConfCode4.setError(null);
                etConfCode5.setError(null);
                etConfCode6.setError(null);

                boolean hasError = false;

                if (TextUtils.isEmpty(etConfCode1.getText().toString())) {
                    etConfCode1.setError(getString(R.string.error_field_required));
                    hasError = true;
                }
                if (TextUtils.isEmpty(etConfCode2.getText().toString())) {
                    etConfCode2.setError(getString(R.string.error_field_required));
                    hasError = true;
                }
                if (TextUtils.isEmpty(etConfCode3.getText().toString())) {
                    etConfCode3.setError(getString(R.string.error_field_required));
                    hasError = true;
                }
                if (TextUtils.isEmpty(etConfCode4.getText().toString())) {
                    etConfCode4.setError(getString(R.string.error_field_required));
                    hasError = true;
                }
                if (TextUtils.isEmpty(etConfCode5.getText().toString())) {
                    etConfCode5.setError(getString(R.string.error_field_required));
                    hasError = true;
                }
                if (TextUtils.isEmpty(etConfCode6.getText().toString())) {
                    etConfCode6.setError(getString(R.string.error_field_required));
                    hasError = true;
                }

                if (hasError) {
                    Toast.makeText(getActivity(), getString(R.string.fulfill_all_fields), Toast.LENGTH_LONG).show();
                } else {
                    // Each box may hold more than one character if the layout allows it; the code
                    // is the plain concatenation of the six texts.
                    String confirmationCode = etConfCode1.getText().toString()+
                            etConfCode2.getText().toString()+
                            etConfCode3.getText().toString()+
                            etConfCode4.getText().toString()+
                            etConfCode5.getText().toString()+
                            etConfCode6.getText().toString();

                    if (!confirmationCode.isEmpty()) {
                        // The wait dialog is shown before the call, and both result callbacks hide
                        // it again.
                        setWaitDialogVisibility(View.VISIBLE);
                        cognito.confirmChangedEmailAddress(user.getmUsername(), confirmationCode);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.empty_verify_code), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Dismisses the wait dialog and shows the generic update error. The local user was already
     * updated in uploadUpdatedUserData before this Cognito step failed.
     */
    @Override
    public void onUserDataUpdateFailed(Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.e("AccountFragment", "Error dismissing Dialog");
                }
                Toast.makeText(getActivity(), getString(R.string.error_updating_existing_user_data), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onUserPhoneNumberUpdateFailed(Exception e) {

    }

    /**
     * Hides the wait dialog and tells the user a new code was sent. The alert's only button closes
     * it.
     */
    @Override
    public void onUserResentConfirmationCode() {
        setWaitDialogVisibility(View.GONE);
        AlertDialog.Builder resendCodeDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.resent_confirmation_code))
                .setNegativeButton(getResources().getString(R.string.dialog_ok), (di, i) -> dismissResendCodeAlert(di, i));
        resendCodeDialog.create().show();
    }

    /**
     * Empty for the same reason as dismissWrongCodeAlert.
     */
    private static void dismissResendCodeAlert(DialogInterface di, int i) {

    }

    /**
     * Hides the wait dialog and reports that the code could not be resent.
     */
    @Override
    public void onUserResentConfirmationCodeFailure(Exception e) {
        setWaitDialogVisibility(View.GONE);
        AlertDialog.Builder resendCodeDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.resent_confirmation_code_error))
                .setNegativeButton(getResources().getString(R.string.dialog_close), (di, i) -> dismissResendErrorAlert(di, i));
        resendCodeDialog.create().show();
    }

    private static void dismissResendErrorAlert(DialogInterface di, int i) {

    }

    /**
     * Ends the connection monitor. onCreateView starts it again when a new view is created.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Stop monitoring internet connection
        keepPolling = false;
    }

    /**
     * Runs monitorInternetConnection on its own worker. The posted start hook is empty.
     */
    private void startInternetMonitoring() {

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        mainHandler.post(() -> onInternetMonitoringStarted());
        executor.execute(() -> monitorInternetConnection());
        executor.shutdown();
    }

    private static void onInternetMonitoringStarted() {
    }

    /**
     * Every second, posts a check of NetworkCommunicationUtils.isOnline to the main thread.
     * Online: hides the offline banner and, unless cachedCountry is already "online", rebuilds
     * through onNetworkStatusChanged. Offline: shows the banner, closes retrievingDialog and marks
     * "offline", so the next online tick refreshes again. The loop stops only when keepPolling
     * turns false.
     */
    private void monitorInternetConnection() {

        while (keepPolling) {
            try {
                // An interrupt is only logged and the loop goes on; keepPolling is the only way
                // out.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Each tick posts a new runnable. The check therefore always runs on the main thread,
            // where onNetworkStatusChanged is allowed to rebuild views.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (NetworkCommunicationUtils.isOnline) {
                        offlineContainer.setVisibility(View.GONE);
                        // The marker compare turns a steady online state into a single refresh,
                        // not a refresh every second.
                        if (!"online".equals(cachedCountry)) {
                            onNetworkStatusChanged();
                        }
                    } else {
                        offlineContainer.setVisibility(View.VISIBLE);
                        if (retrievingDialog.isShowing()) {
                            try {
                                retrievingDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        cachedCountry = "offline";
                    }
                }
            });
        }

        // Logged once the loop has ended.
        mainHandler.post(() -> logInternetMonitoringEnded());
    }

    private static void logInternetMonitoringEnded() {
        SmartLog.d("AccountFragment", "Internet monitoring ended");
    }

    /**
     * Called on a worker, but its work runs in a main-thread post. It starts refreshSessionCounts
     * on another worker, builds the services and warranty sections from their current state, and
     * calls onNetworkStatusChanged to start the fetch chain or show the offline state. In demo
     * mode nothing else dismisses retrievingDialog, so it is closed here.
     */
    private void notifyStatsLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> refreshSessionCounts());
                executor.shutdown();

                // Set before the sections are built. Nothing else in this class reads it except
                // the check in showLicenseLists.
                secondDataLoaded = true;

                buildServicesSection();
                buildWarrantySection();
                onNetworkStatusChanged();

                if (ConstantsAndUtils.IS_DEMO && retrievingDialog.isShowing()) {
                    try {
                        retrievingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs on a worker. For each predefined experiment with at least one session, it adds one
     * list_item line to the session text and one to the sample text, in asset order; kits with
     * zero sessions are left out of both, even if they count samples. Color analysis lines follow
     * the kits. Example: kit A with 3 sessions and 7 samples and kit B with none give one line
     * each, from "A: 3" and "A: 7".
     */
    final void refreshSessionCounts() {
        String kitSessions = "";
        String sampleSessions = "";

        try {
            if (experiments != null) {
                for (int j = 0; j < experiments.length(); j++) {
                    JSONObject experiment = experiments.getJSONObject(j);
                    String experimentId = experiment.getString("id");
                    // Two database counts per experiment, read on this worker so the main thread
                    // is not blocked.
                    int sessionsCount = dbDataSource.getNumberOfSessionsForKit(experimentId);
                    int samplesCount = dbDataSource.countNumberOfSamplesForCurrentKit(experimentId);
                    if (sessionsCount > 0) {
                        String methodName = getMethodNameForExperiment(experimentId);
                        // The "\n" separator goes only between entries, so the text has no leading
                        // or trailing break.
                        if (!"".equals(kitSessions)) {
                            kitSessions += "\n";
                        }
                        kitSessions += getString(R.string.list_item, methodName + ": " + sessionsCount);

                        if (!"".equals(sampleSessions)) {
                            sampleSessions += "\n";
                        }
                        sampleSessions += getString(R.string.list_item, methodName + ": " + samplesCount);
                    }
                    SmartLog.d("AccountFragment", "Number of Sessions for kit " + experimentId + " = " + sessionsCount);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Color counts are checked on their own, so a color line can appear even when no kit has
        // sessions.
        int colorSessionsCount = dbDataSource.getNumberOfColorSessions();
        if (colorSessionsCount > 0) {
            if (!"".equals(kitSessions)) {
                kitSessions += "\n";
            }
            kitSessions += getString(R.string.list_item, getString(R.string.color_analysis_name) + ": " + colorSessionsCount);
        }

        int colorSamplesCount = dbDataSource.countAnalyzedColorSamples();
        if (colorSamplesCount > 0) {
            if (!"".equals(sampleSessions)) {
                sampleSessions += "\n";
            }
            sampleSessions += getString(R.string.list_item, getString(R.string.color_analysis_name) + ": " + colorSamplesCount);
        }

        // A text view is updated only when there is something to show; otherwise it keeps its
        // layout text.
        if (!"".equals(kitSessions)) {
            String finalKitSessions = kitSessions;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    eachKitSessionNumberContainer.setText(finalKitSessions);
                }
            });
        }

        if (!"".equals(sampleSessions)) {
            String finalSampleSessions = sampleSessions;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    eachSampleSessionNumberContainer.setText(finalSampleSessions);
                }
            });
        }
    }

    /**
     * In-app review flow from the Play review library: request a ReviewInfo, then launch the flow
     * with it in handleReviewRequest. The completion listener says only that the flow ended, not
     * whether a review was left.
     */
    private void requestAppReview(View v) {
        // Create ReviewManager
        ReviewManager manager = ReviewManagerFactory.create(getContext());

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> handleReviewRequest(manager, task));
    }

    /**
     * On failure the flow is not launched and nothing is shown to the user.
     */
    private void handleReviewRequest(ReviewManager manager, Task<ReviewInfo> request) {
        if (request.isSuccessful()) {
            // Obtain ReviewInfo object
            ReviewInfo reviewInfo = request.getResult();

            Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
            flow.addOnCompleteListener(task -> logReviewFlowComplete(task));
        } else {
            ReviewException reviewException = (ReviewException)request.getException();
            reviewException.getErrorCode();
        }
    }

    private static void logReviewFlowComplete(Task<Void> task) {
        SmartLog.d("AccountFragment", "Review flow complete");
    }

    /**
     * Always removes the picture's click listener. With an empty session table it also resets the
     * picture to the default icon.
     */
    public void removeProfilePictureOnClickListener() {
        if (dbDataSource.isSessionTableEmpty()) {
            profilePicture.setImageResource(R.drawable.ic_account_circle);
            profilePicture.setOnClickListener(null);
        }

        profilePicture.setOnClickListener(null);
    }

    /**
     * Synchronous version of the profile-picture step in onCreateView. It reloads the picture from
     * the stored path on the calling thread, with the same size check, then attaches the menu
     * listener again. With no session it resets the icon and removes the listener instead.
     */
    public void setProfilePictureListener() {

        try {
            if (dbDataSource.isSessionTableEmpty()) {
                profilePicture.setImageResource(R.drawable.ic_account_circle);
                profilePicture.setOnClickListener(null);
            } else {
                String picturePath = dbDataSource.getProfilePicturePath();
                if (!"".equals(picturePath)) {
                    Uri uri = Uri.parse(picturePath);
                    try {
                        Bitmap selectedImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        // Same strict size limit as loadProfilePictureFromUri: an encoded size
                        // equal to the maximum is rejected.
                        if (byteArray.length < ConstantsAndUtils.profilePictureMaxSize) {
                            profilePicture.setImageBitmap(selectedImageBitmap);
                        } else {
                            profilePicture.setImageResource(R.drawable.ic_account_circle);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        profilePicture.setImageResource(R.drawable.ic_account_circle);
                    }
                } else {
                    profilePicture.setImageResource(R.drawable.ic_account_circle);
                }

                profilePicture.setOnClickListener(profilePictureClickListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Country picker for the account screen itself. The parameter shadows the selectedCountry
     * field and only seeds the picker. OK leads to confirmSelectedCountry, which saves the choice.
     * Does nothing in demo mode.
     */
    public void pickCountry(String selectedCountry) {
        if(!ConstantsAndUtils.IS_DEMO) {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.country_selector_dialog);
            dialog.setCancelable(false);

            final CountryCodePicker ccp = dialog.findViewById(R.id.ccp);

            // setDefaultCountryUsingNameCode followed by resetToDefaultCountry makes the stored
            // country the current selection. An empty code leaves the picker on its own default.
            if (!"".equals(selectedCountry)) {
                ccp.setDefaultCountryUsingNameCode(selectedCountry);
                ccp.resetToDefaultCountry();
            }

            // The change listener only logs; the choice is read from ccp when OK is pressed.
            ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                @Override
                public void onCountrySelected() {
                    SmartLog.d("AccountFragment", "selectedCountryNameCode = "+ccp.getSelectedCountryNameCode()+" ; selectedCountryName = "+ccp.getSelectedCountryName()+" ; selectedCountryFlag = "+ccp.getSelectedCountryFlagResourceId());
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            Button okButton = (Button) dialog.findViewById(R.id.okButton);

            cancelButton.setOnClickListener(v -> dismissPickCountryDialog(dialog, v));

            okButton.setOnClickListener(v1 -> confirmSelectedCountry(ccp, dialog, v1));

            dialog.show();
        }
    }

    /**
     * Same picker for the edit form, but OK leads to applySelectedCountry, which updates only
     * selectedCountry and the form's flag. Nothing is stored until the form is submitted.
     */
    final void showCountryPickerDialog(String selectedCountry) {
        if (!ConstantsAndUtils.IS_DEMO) {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.country_selector_dialog);
            dialog.setCancelable(false);

            final CountryCodePicker ccp = dialog.findViewById(R.id.ccp);

            if (!"".equals(selectedCountry)) {
                ccp.setDefaultCountryUsingNameCode(selectedCountry);
                ccp.resetToDefaultCountry();
            }

            ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                @Override
                public void onCountrySelected() {
                    SmartLog.d("AccountFragment", "selectedCountryNameCode = " + ccp.getSelectedCountryNameCode() +
                            " ; selectedCountryName = " + ccp.getSelectedCountryName() + " ; selectedCountryFlag = " + ccp.getSelectedCountryFlagResourceId());
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            Button okButton = (Button) dialog.findViewById(R.id.okButton);

            cancelButton.setOnClickListener(v -> dismissCountrySelectorDialog(dialog, v));

            okButton.setOnClickListener(v12 -> applySelectedCountry(ccp, dialog, v12));

            dialog.show();
        }
    }

    /**
     * Closes the picker without changing selectedCountry.
     */
    private static void dismissCountrySelectorDialog(Dialog dialog, View v1) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }

    /**
     * Copies the picker's code into the selectedCountry field and shows its flag in the open edit
     * form, then closes the picker. The flag update is attempted before the dismiss, and a failed
     * lookup does not stop the dismiss.
     */
    private void applySelectedCountry(CountryCodePicker ccp, Dialog dialog, View v1) {
        selectedCountry = ccp.getSelectedCountryNameCode();

        try {
            dialogCountryImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(selectedCountry));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }

    /**
     * Asks a yes/no question naming the chosen country. Yes closes the picker, swaps the
     * set-country button for the flag and calls updateCountry. No closes only the question and
     * leaves the picker open for another choice.
     */
    private void confirmSelectedCountry(CountryCodePicker ccp, Dialog dialog, View v1) {
        AlertDialog.Builder confirmCountryDialog = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(getString(R.string.confirm_country, ccp.getSelectedCountryName()))
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog2, int id) {
                        String countryCode = ccp.getSelectedCountryNameCode();

                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("AccountFragment", "Error dismissing Dialog");
                        }

                        setCountryButton.setVisibility(View.GONE);
                        countryImageView.setVisibility(View.VISIBLE);
                        try {
                            countryImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(countryCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        updateCountry(countryCode);
                    }
                }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_no), null);
        confirmCountryDialog.create().show();
    }

    /**
     * The country is first stored in the local user record. When online, the change is sent from
     * a worker. When offline, it is kept as a JSON string with "username" and "userCountry" under
     * the offline-country preference, and each new offline change overwrites the previous one.
     */
    final void updateCountry(String newCountry) {
        user.setCountry(newCountry);
        dbDataSource.updateUserCountryInDb(user, user.getmId());
        // The online flag is read once, when the choice is confirmed, and decides between sending
        // now and storing the change for later.
        if(NetworkCommunicationUtils.isOnline) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> updateUserCountry(newCountry));
            executor.shutdown();
        } else {
            String userName = user.getmUsername();

            JsonObject licensesParams = new JsonObject();
            licensesParams.addProperty("username", userName);
            licensesParams.addProperty("userCountry", newCountry);
            String countryStr = licensesParams.toString();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.country_updated_while_offline_shared_pref), countryStr);
            // commit writes synchronously, so the stored change is on disk before this method
            // returns.
            editor.commit();
        }
    }

    /**
     * Runs on a worker and sends {"username","userCountry"} encrypted under the "uc" member. A
     * non-200 reply is only logged. Timeouts and other exceptions also show the generic
     * update-error toast.
     */
    private void updateUserCountry(String newCountry) {
        JsonObject licensesParams = new JsonObject();
        licensesParams.addProperty("username", user.getmUsername());
        licensesParams.addProperty("userCountry", newCountry);
        String countryStr = licensesParams.toString();

        try {
            String encryptedCountryRequest = NetworkCommunicationUtils.encryptOtaRequest(countryStr);

            JsonObject licensesParams2 = new JsonObject();
            licensesParams2.addProperty("uc", encryptedCountryRequest);

            byte[] postDataBytes = licensesParams2.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.licenses.example:1443/uc");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            String authorization = "API_USERNAME:API_PASSWORD";
            byte[] encodedAuthorization = Base64.encodeBase64(authorization.getBytes());
            String authorizationHeaderValue = "Basic " + new String(encodedAuthorization);
            conn.setRequestProperty("Authorization", authorizationHeaderValue);

            conn.getOutputStream().write(postDataBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();
            // The reply body is read only for the log; nothing in it is parsed.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                SmartLog.d("AccountFragment", "TEST_LICENSES User country updated = " + response.toString());
            } else {
                SmartLog.e("AccountFragment", "TEST_LICENSES ERROR updating user country = " + responseCode + " " + responseMessage);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_LICENSES ERROR Socket timeout: "+e.getMessage());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString(R.string.error_updating_existing_user_data), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: "+e.getMessage());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString(R.string.error_updating_existing_user_data), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private static void dismissPickCountryDialog(Dialog dialog, View v1) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }

    /**
     * Closes the prompt before opening OrdersActivity, so returning from the orders screen does
     * not show it again.
     */
    private void openOrdersFromStandardDialog(Dialog dialog, View v1) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
        Intent intent = new Intent(getActivity(), OrdersActivity.class);
        startActivity(intent);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, and that is read
     * as not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the orders screen from the warranty row when the warranty is not active.
     */
    private void openOrdersFromWarranty(View view) {
        Intent intent = new Intent(getActivity(), OrdersActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the services card from isGold and isStandard. Neither active: title, isGold row and
     * standard row, each with its buy button. Only standard active: the same rows, with the
     * standard button hidden. isGold active: only the title and the isGold row, its button hidden
     * and its background switched to the rounded style because it is now the last row. The info
     * icons open descriptions.
     */
    final void buildServicesSection() {
        // Demo mode writes expiry strings one year ahead as day-month-year without padding; day 5
        // with month index 2 gives "5-3-" and then next year. It sets backupActive but not isGold
        // or isStandard, so the first layout branch below is used unless another class has set
        // those public flags.
        if (ConstantsAndUtils.IS_DEMO) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            year += 1;
            backupExpiration = day + "-" + (month + 1) + "-" + year;
            smartRingExpiration = day + "-" + (month + 1) + "-" + year;
            goldExpiration = day + "-" + (month + 1) + "-" + year;
            backupActive = true;
        }

        // Remove all views
        boughtServicesLayout.removeAllViews();

        // A new header is made on every build because removeAllViews dropped the previous one.
        TextView titleRow = new TextView(getActivity());
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setCompoundDrawablePadding(10);
        titleRow.setTextColor(Color.parseColor("#6e8285"));
        titleRow.setTextSize(32);
        titleRow.setText(getString(R.string.services));
        titleRow.setPadding(12, 0, 10, 0);
        titleRow.setTypeface(typeface, Typeface.BOLD);
        titleRow.setHeight(90);
        titleRow.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);

        View goldRow = getActivity().getLayoutInflater().inflate(
                R.layout.services_table_element, null);
        // Flat bottom because the standard row normally follows and carries the rounded bottom;
        // the isGold-only branch below swaps it.
        goldRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        goldRow.setLayoutParams(rowParams);
        TextView titleTextView = (TextView) goldRow.findViewById(R.id.titleTextView);
        // The info icon is a right-hand compound drawable, but the click listener covers the whole
        // title text.
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getDrawable(R.drawable.ic_action_info_lite), null);
        titleTextView.setCompoundDrawablePadding(10);
        titleTextView.setTypeface(typeface);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder goldMembershipDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.gold) + " " +
                                getString(R.string.annual))
                        .setMessage(Html.fromHtml(
                                getString(R.string.gold_description)))
                        .setPositiveButton(
                                getActivity().getResources()
                                        .getString(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                    }
                                });
                goldMembershipDialog.create().show();
            }
        });
        TextView subTitleTextView = (TextView)goldRow.findViewById(R.id.subTitleTextView);
        subTitleTextView.setTypeface(typeface);
        Button goldButton = (Button) goldRow.findViewById(R.id.serviceSwitch);
        // The same button either explains an active service or offers to open the orders screen;
        // showGoldServiceDialog decides which.
        goldButton.setOnClickListener(v -> showGoldServiceDialog(v));

        // goldExpiration is the anniversary-adjusted date from fetchGoldStatus, or the demo
        // string.
        if (isGold) {
            subTitleTextView.setText(getString(R.string.service_validity, goldExpiration));
            subTitleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(Html.fromHtml(getString(R.string.gold_yellow)));
        } else {
            subTitleTextView.setVisibility(View.GONE);
            titleTextView.setText(Html.fromHtml(getString(R.string.gold_yellow_not_active)));
        }

        View standardRow = getActivity().getLayoutInflater().inflate(
                R.layout.services_table_element, null);
        // Rounded bottom because this row is last whenever it is added.
        standardRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
        standardRow.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        TextView standardTitleTextView = (TextView) standardRow.findViewById(R.id.titleTextView);
        standardTitleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getDrawable(R.drawable.ic_action_info_lite), null);
        standardTitleTextView.setCompoundDrawablePadding(10);
        standardTitleTextView.setTypeface(typeface);

        standardTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder standardMembershipDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.standard) + " " +
                                getString(R.string.annual))
                        .setMessage(Html.fromHtml(
                                getString(R.string.standard_description)))
                        .setPositiveButton(getActivity().getResources()
                                        .getString(R.string.dialog_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                    }
                                });
                standardMembershipDialog.create().show();
            }
        });
        TextView standardSubTitleTextView = (TextView) standardRow.findViewById(R.id.subTitleTextView);
        standardSubTitleTextView.setTypeface(typeface);
        Button standardButton = (Button) standardRow.findViewById(R.id.serviceSwitch);
        standardButton.setOnClickListener(v -> showStandardServiceDialog(v));

        // isStandard mirrors the backup service, so its validity line shows backupExpiration. When
        // isGold is true the standard row reads as not active, and the final branch leaves it out
        // anyway.
        if(!ConstantsAndUtils.IS_DEMO) {
            if (isStandard && !isGold) {
                standardSubTitleTextView.setText(getString(R.string.service_validity, backupExpiration));
                standardSubTitleTextView.setVisibility(View.VISIBLE);
                standardTitleTextView.setText(Html.fromHtml(getString(R.string.standard)));
            } else {
                standardSubTitleTextView.setVisibility(View.GONE);
                standardTitleTextView.setText(Html.fromHtml(getString(R.string.standard_not_active)));
            }
        } else {
            standardSubTitleTextView.setText(getString(R.string.service_validity, backupExpiration));
            standardSubTitleTextView.setVisibility(View.VISIBLE);
            standardTitleTextView.setText(getString(R.string.standard));
        }

        // Every branch adds the title; they differ only in which rows follow and which buttons are
        // hidden.
        if (!isStandard && !isGold) {
            boughtServicesLayout.addView(titleRow);
            boughtServicesLayout.addView(goldRow);
            boughtServicesLayout.addView(standardRow);
            boughtServicesLayout.setVisibility(View.VISIBLE);
        } else if (!isGold) {
            standardButton.setVisibility(View.GONE);
            boughtServicesLayout.addView(titleRow);
            boughtServicesLayout.addView(goldRow);
            boughtServicesLayout.addView(standardRow);
            boughtServicesLayout.setVisibility(View.VISIBLE);
        } else {
            // The isGold row is now the last row, so it takes the rounded background in place of
            // the flat one.
            goldButton.setVisibility(View.GONE);
            goldRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
            boughtServicesLayout.addView(titleRow);
            boughtServicesLayout.addView(goldRow);
            boughtServicesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An active standard service gets an information alert whose OK does nothing else. Otherwise a
     * prompt offers to open OrdersActivity.
     */
    private void showStandardServiceDialog(View v) {
        if (isStandard && !isGold) {
            AlertDialog.Builder cancelServiceDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title))
                    .setMessage(getString(R.string.try_to_cancel_service))
                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            cancelServiceDialog.create().show();
        } else {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.go_to_section_dialog);

            TextView goToSectionTitleTV = (TextView) dialog.findViewById(R.id.goToSectionTitleTV);
            goToSectionTitleTV.setText(getString(R.string.buy_services));
            TextView goToSectionTV = (TextView) dialog.findViewById(R.id.goToSectionTV);
            goToSectionTV.setText(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)));
            Button goToSectionOkButton = (Button) dialog.findViewById(R.id.goToSectionOkButton);
            Button goToSectionCancelButton = (Button) dialog.findViewById(R.id.goToSectionCancelButton);
            goToSectionOkButton.setOnClickListener(v1 -> openOrdersFromStandardDialog(dialog, v1));
            goToSectionCancelButton.setOnClickListener(v12 -> dismissStandardDialog(dialog, v12));
            dialog.show();
        }
    }

    /**
     * Closes the purchase prompt without opening the orders screen.
     */
    private static void dismissStandardDialog(Dialog dialog, View v1) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }

    /**
     * Closes the prompt before opening OrdersActivity.
     */
    private void openOrdersFromGoldDialog(Dialog dialog, View v1) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
        Intent intent = new Intent(getActivity(), OrdersActivity.class);
        startActivity(intent);
    }

    /**
     * Same choice as showStandardServiceDialog, keyed on isGold alone.
     */
    private void showGoldServiceDialog(View v) {
        if (isGold) {
            AlertDialog.Builder cancelServiceDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(getResources().getString(R.string.analysis_back_title))
                    .setMessage(getString(R.string.try_to_cancel_service))
                    .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            cancelServiceDialog.create().show();
        } else {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.go_to_section_dialog);

            TextView goToSectionTitleTV = (TextView) dialog.findViewById(R.id.goToSectionTitleTV);
            goToSectionTitleTV.setText(getString(R.string.buy_services));
            TextView goToSectionTV = (TextView) dialog.findViewById(R.id.goToSectionTV);
            goToSectionTV.setText(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)));
            Button goToSectionOkButton = (Button) dialog.findViewById(R.id.goToSectionOkButton);
            Button goToSectionCancelButton = (Button) dialog.findViewById(R.id.goToSectionCancelButton);
            goToSectionOkButton.setOnClickListener(v1 -> openOrdersFromGoldDialog(dialog, v1));
            goToSectionCancelButton.setOnClickListener(v12 -> dismissGoldDialog(dialog, v12));
            dialog.show();
        }
    }

    /**
     * Closes the purchase prompt without opening the orders screen.
     */
    private static void dismissGoldDialog(Dialog dialog, View v1) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }

    /**
     * Last link of the chain. fetchUserLicenses starts it only after a successful license fetch.
     */
    private void launchGoldStatusFetch() {

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // Check if the Gold service is enabled
        executor.execute(() -> fetchGoldStatus());
        executor.shutdown();
    }

    /**
     * Sends the username under "u". The decrypted reply is an array whose first object holds
     * "vip_status", a JSON string with a "vip" array of {kind, active, date}. The first entry of
     * kind GOLD, compared case-insensitively, decides the state. The result is broadcast, stored
     * in preferences and copied to the field; once the standard status is also known, the services
     * section is rebuilt.
     */
    private void fetchGoldStatus() {
        JsonObject licensesParams = new JsonObject();
        licensesParams.addProperty("username", user.getmUsername());
        String licensesUserDataStr = licensesParams.toString();

        try {
            String encryptedLicensesRequest = NetworkCommunicationUtils.encryptOtaRequest(licensesUserDataStr);

            JsonObject licensesParams2 = new JsonObject();
            licensesParams2.addProperty("u", encryptedLicensesRequest);

            byte[] postDataBytes = licensesParams2.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.licenses.example:1443/gvs");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            String authorization = "API_USERNAME:API_PASSWORD";
            byte[] encodedAuthorization = Base64.encodeBase64(authorization.getBytes());
            String authorizationHeaderValue = "Basic " + new String(encodedAuthorization);
            conn.setRequestProperty("Authorization", authorizationHeaderValue);

            conn.getOutputStream().write(postDataBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String encryptedUserGoldData = response.toString();
                String decryptedUserLicenses = NetworkCommunicationUtils.decryptOtaRequest(encryptedUserGoldData);

                SmartLog.d("AccountFragment", "TEST_IS_GOLD Is Gold status = " + decryptedUserLicenses);

                JsonParser parser = new JsonParser();
                // Only element 0 of the array is read; any other elements are ignored.
                JsonArray arrayResponse = parser.parse(decryptedUserLicenses).getAsJsonArray();

                // The status arrives as a string holding JSON, hence the second parse through gson
                // just below.
                String vipStatus = arrayResponse.get(0).getAsJsonObject().get("vip_status").getAsString();

                boolean isGold = false;

                JsonObject statusObjj = gson.fromJson(vipStatus, JsonObject.class);
                JsonArray arrayStatus = statusObjj.get("vip").getAsJsonArray();

                for (int i=0; i<arrayStatus.size(); i++) {

                    JsonObject arrayObject = arrayStatus.get(i).getAsJsonObject();

                    String kind = arrayObject.getAsJsonPrimitive("kind").getAsString();
                    String active = arrayObject.getAsJsonPrimitive("active").getAsString();
                    long expiration = arrayObject.getAsJsonPrimitive("date").getAsLong();

                    SmartLog.d("AccountFragment", "TEST_IS_GOLD kind = " + kind + " ; active = " + active + " ; date = " + expiration);

                    if (kind.equalsIgnoreCase("GOLD")) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other value counts as inactive.
                        isGold = Boolean.parseBoolean(active);

                        if (isGold) {
                            if (isGold) {
                                // Formatting and then re-parsing dd-MM-yyyy drops the time of day,
                                // so an expiry whose day and month are today counts as past and
                                // moves on a year. Example: stored year Y-2 with current year Y
                                // gives yearsDiff 2; if that day of year Y has already passed, one
                                // more year is added.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                String dateString = sdf.format(expiration);

                                // Move the expiration date to the next anniversary after today
                                Calendar expirationCalendarDate = Calendar.getInstance();
                                Date nowDate = new Date();
                                expirationCalendarDate.setTime(nowDate);
                                int currentYear = expirationCalendarDate.get(Calendar.YEAR);

                                expirationCalendarDate.setTime(sdf.parse(dateString));
                                int yearsDiff = currentYear - expirationCalendarDate.get(Calendar.YEAR);

                                expirationCalendarDate.add(Calendar.YEAR, yearsDiff);

                                if (expirationCalendarDate.getTime().compareTo(nowDate) < 0) {
                                    expirationCalendarDate.add(Calendar.YEAR, 1);
                                }

                                goldExpiration = sdf.format(expirationCalendarDate.getTime());
                            }
                        }
                        // Only the first GOLD entry counts; the loop stops there whether or not it
                        // is active. With no such entry isGold stays false.
                        break;
                    }
                }

                SmartLog.d("AccountFragment", "TEST_IS_GOLD Is Gold status: " + isGold);

                // Local broadcast with action IS_GOLD_IS_ACTIVE_STATUS and the boolean extra
                // IS_GOLD_IS_ACTIVE, for listeners elsewhere in the app.
                Intent isGoldIsActiveStatusIntent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                isGoldIsActiveStatusIntent.putExtra("IS_GOLD_IS_ACTIVE", isGold);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(isGoldIsActiveStatusIntent);

                // commit writes synchronously, here on the worker thread.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), isGold);
                editor.commit();

                // The local isGold shadows the field, hence the qualified assignment.
                AccountFragment.this.isGold = isGold;
                checkedGold = true;

                // fetchBackupStatus sets checkedStandard earlier in the chain, but only when its
                // fetch succeeded. Only then does this post rebuild the section.
                if(checkedStandard) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            buildServicesSection();
                        }
                    });
                }
            } else {
                // A non-200 reply only shows a toast; isGold, checkedGold and the services section
                // stay as they were.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                getString(R.string.problem_fetching_account_info),
                                Toast.LENGTH_LONG).show();
                        SmartLog.d("AccountFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + responseCode + " => " + responseMessage);
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            // A timeout is only logged; the services section keeps its last rendering.
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_IS_GOLD ERROR Socket timeout: "+e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: "+e.getMessage());
        }
    }

    /**
     * Only changes the message; showing the dialog is left to onCreateView.
     */
    private void showRetrievingServicesMessage() {
        retrievingDialog.setMessage(getString(R.string.please_wait_retrieving_services));
    }

    /**
     * First link of the fetch chain: changes the retrieving message and runs fetchBackupStatus on
     * a worker.
     */
    final void refreshBackupStatus() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        mainHandler.post(() -> showRetrievingServicesMessage());
        executor.execute(() -> fetchBackupStatus());
        executor.shutdown();
    }

    /**
     * Hands the chain on to the smart ring fetch. It runs on the main thread because
     * fetchBackupStatus posts it.
     */
    private void continueAfterBackupStatus() {
        launchSmartRingStatusFetch();
    }

    /**
     * Same request shape as the other status calls. The answer holds "backup_status" with a
     * "backup" array, and the WINE entry sets both backupActive and isStandard. On success it
     * broadcasts BACKUP_IS_ACTIVE_STATUS, stores the flag and asks ConstantsAndUtils whether the
     * database backup sync can start. Whatever happens, the last step posts
     * continueAfterBackupStatus, so the smart ring fetch always follows.
     */
    private void fetchBackupStatus() {
        JsonObject licensesParams = new JsonObject();
        licensesParams.addProperty("username", user.getmUsername());
        String licensesUserDataStr = licensesParams.toString();

        try {
            String encryptedLicensesRequest = NetworkCommunicationUtils.encryptOtaRequest(licensesUserDataStr);

            JsonObject licensesParams2 = new JsonObject();
            licensesParams2.addProperty("u", encryptedLicensesRequest);

            byte[] postDataBytes = licensesParams2.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.licenses.example:1443/gb");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            String authorization = "API_USERNAME:API_PASSWORD";
            byte[] encodedAuthorization = Base64.encodeBase64(authorization.getBytes());
            String authorizationHeaderValue = "Basic " + new String(encodedAuthorization);
            conn.setRequestProperty("Authorization", authorizationHeaderValue);

            conn.getOutputStream().write(postDataBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();
            // A successful reply clears any connection error left over from an earlier timeout.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionErrorTextView.setVisibility(View.GONE);
                    }
                });

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String encryptedUserDbBackupData = response.toString();
                String decryptedUserLicenses = NetworkCommunicationUtils.decryptOtaRequest(encryptedUserDbBackupData);

                SmartLog.d("AccountFragment", "TEST_DB_BACKUP_STATUS Backup status = " + decryptedUserLicenses);

                JsonParser parser = new JsonParser();
                JsonArray arrayResponse = parser.parse(decryptedUserLicenses).getAsJsonArray();

                // Only element 0 of the array is read, and its status is itself a JSON string.
                String backupStatus = arrayResponse.get(0).getAsJsonObject().get("backup_status").getAsString();

                boolean isBackupEnabled = false;

                JsonObject statusObjj = gson.fromJson(backupStatus, JsonObject.class);
                JsonArray arrayStatus = statusObjj.get("backup").getAsJsonArray();

                for (int i=0; i<arrayStatus.size(); i++) {

                    JsonObject arrayObject = arrayStatus.get(i).getAsJsonObject();

                    String kind = arrayObject.getAsJsonPrimitive("kind").getAsString();
                    String active = arrayObject.getAsJsonPrimitive("active").getAsString();
                    long expiration = arrayObject.getAsJsonPrimitive("date").getAsLong();

                    SmartLog.d("AccountFragment", "TEST_DB_BACKUP_STATUS kind = " + kind + " ; active = " + active + " ; date = " + expiration);
                    SmartLog.d("AccountFragment", "TEST_CLOUD_AND_BACKUP_DATES: Backup service: kind = " + kind + " ; active = " + active + " ; date = " + expiration);

                    // Only the first WINE entry counts, and break stops there whether or not it is
                    // active. With no WINE entry isBackupEnabled stays false.
                    if (kind.equalsIgnoreCase("WINE")) {
                        isBackupEnabled = Boolean.parseBoolean(active);

                        if (isBackupEnabled) {

                            if (isBackupEnabled) {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                String dateString = sdf.format(expiration);

                                // Move the expiration date to the next anniversary after today
                                Calendar expirationCalendarDate = Calendar.getInstance();
                                Date nowDate = new Date();
                                expirationCalendarDate.setTime(nowDate);
                                int currentYear = expirationCalendarDate.get(Calendar.YEAR);

                                expirationCalendarDate.setTime(sdf.parse(dateString));
                                int yearsDiff = currentYear - expirationCalendarDate.get(Calendar.YEAR);

                                expirationCalendarDate.add(Calendar.YEAR, yearsDiff);

                                if (expirationCalendarDate.getTime().compareTo(nowDate) < 0) {
                                    expirationCalendarDate.add(Calendar.YEAR, 1);
                                }

                                backupExpiration = sdf.format(expirationCalendarDate.getTime());
                            } else {
                                backupExpiration = "";
                            }

                            String backupServiceExpiration = backupExpiration;
                            SmartLog.d("AccountFragment", "TEST_CLOUD_AND_BACKUP_DATES: backupServiceExpiration = " + backupServiceExpiration);
                            SmartLog.d("AccountFragment", "TEST_CLOUD_AND_BACKUP_DATES: isBackupEnabled = " + isBackupEnabled);
                        }
                        break;
                    }
                }

                // Written on the worker and read by the runnable posted just below.
                backupActive = isBackupEnabled;
                AccountFragment.this.isStandard = isBackupEnabled;
                checkedStandard = true;

                // Rebuilds here only if the isGold status is already known. In the usual chain
                // order it is fetched later, so fetchGoldStatus does the rebuild.
                if(checkedGold) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            buildServicesSection();
                        }
                    });
                }

                SmartLog.d("AccountFragment", "TEST_DB_BACKUP_ON_MICROSERVICE user db backup status. Backup service enabled (user bought the service): " + backupActive);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The banner reflects backupActive as it stands when the post runs.
                        backupEnabledLayout.setVisibility(backupActive ? View.VISIBLE : View.GONE);
                    }
                });

                // Notify listeners about the backup service status
                Intent backupIsActiveStatusIntent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                // Local broadcast carrying the same flag that is stored in preferences just below.
                backupIsActiveStatusIntent.putExtra("BACKUP_IS_ACTIVE", isBackupEnabled);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(backupIsActiveStatusIntent);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.backup_enabled_shared_pref), isBackupEnabled);
                editor.commit();

                // Runs after the flag is committed to preferences, so that check sees the new
                // value if it reads it from there.
                ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(user, getActivity().getApplicationContext());

            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.problem_fetching_backup), Toast.LENGTH_LONG).show();
                        SmartLog.e("AccountFragment", "TEST_DB_BACKUP_STATUS ERROR retrieving the user db backup status (" + responseCode + ") => " + responseMessage);
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            // A timeout shows the connection error and hides the cloud expiry row; other failures
            // only show a toast.
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_LICENSES ERROR Socket timeout: "+e.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionErrorTextView.setVisibility(View.VISIBLE);
                    cloudExpirationLayout.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_LICENSES ERROR retrieving the user db backup status: "+e.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),
                            getString(R.string.problem_fetching_backup),
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        // Posted after the try, so the chain moves on to the smart ring fetch after success and
        // failure alike.
        mainHandler.post(() -> continueAfterBackupStatus());
    }


    /**
     * Second link of the chain, reached through continueAfterBackupStatus.
     */
    private void launchSmartRingStatusFetch() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        // Check the status of the smart ring service
        executor.execute(() -> fetchSmartRingStatus());
        executor.shutdown();
    }

    /**
     * Hands the chain on to the license fetch, from the main thread.
     */
    private void continueAfterSmartRingStatus() {
        launchLicensesFetch();
    }

    /**
     * Same shape again: a "smart_ring_status" string with a "smart_ring" array, where the WINE
     * entry sets smartRingActive. That flag drives cloudExpirationLayout, the
     * SMART_RING_IS_ACTIVE_STATUS broadcast and the stored preference. As with the backup fetch,
     * continueAfterSmartRingStatus is posted at the end whatever the outcome, so the license fetch
     * always runs next.
     */
    private void fetchSmartRingStatus() {
        JsonObject licensesParams = new JsonObject();
        licensesParams.addProperty("username", user.getmUsername());
        String licensesUserDataStr = licensesParams.toString();

        try {
            String encryptedLicensesRequest = NetworkCommunicationUtils.encryptOtaRequest(licensesUserDataStr);

            JsonObject licensesParams2 = new JsonObject();
            licensesParams2.addProperty("u", encryptedLicensesRequest);

            byte[] postDataBytes = licensesParams2.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.licenses.example:1443/gsr");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            String authorization = "API_USERNAME:API_PASSWORD";
            byte[] encodedAuthorization = Base64.encodeBase64(authorization.getBytes());
            String authorizationHeaderValue = "Basic " + new String(encodedAuthorization);
            conn.setRequestProperty("Authorization", authorizationHeaderValue);

            conn.getOutputStream().write(postDataBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionErrorTextView.setVisibility(View.GONE);
                    }
                });

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String encryptedUserDataRingData = response.toString();
                String decryptedUserLicenses = NetworkCommunicationUtils.decryptOtaRequest(encryptedUserDataRingData);

                SmartLog.d("AccountFragment", "TEST_SMART_RING Smart ring service status = " + decryptedUserLicenses);

                JsonParser parser = new JsonParser();
                JsonArray arrayResponse = parser.parse(decryptedUserLicenses).getAsJsonArray();

                // Only element 0 is read, and its status is a nested JSON string.
                String smartRingStatus = arrayResponse.get(0).getAsJsonObject().get("smart_ring_status").getAsString();

                boolean isSmartRingEnabled = false;

                JsonObject statusObjj = gson.fromJson(smartRingStatus, JsonObject.class);
                JsonArray arrayStatus = statusObjj.get("smart_ring").getAsJsonArray();

                for (int i=0; i<arrayStatus.size(); i++) {

                    JsonObject arrayObject = arrayStatus.get(i).getAsJsonObject();

                    String kind = arrayObject.getAsJsonPrimitive("kind").getAsString();
                    String active = arrayObject.getAsJsonPrimitive("active").getAsString();
                    long expiration = arrayObject.getAsJsonPrimitive("date").getAsLong();

                    SmartLog.d("AccountFragment", "TEST_SMART_RING kind = " + kind + " ; active = " + active + " ; date = " + expiration);

                    // First WINE entry only; with none, isSmartRingEnabled stays false.
                    if (kind.equalsIgnoreCase("WINE")) {
                        isSmartRingEnabled = Boolean.parseBoolean(active);

                        if (isSmartRingEnabled) {

                            if (isSmartRingEnabled) {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                // Same anniversary shift as in fetchGoldStatus.
                                String dateString = sdf.format(expiration);

                                // Move the expiration date to the next anniversary after today
                                Calendar expirationCalendarDate = Calendar.getInstance();
                                Date nowDate = new Date();
                                expirationCalendarDate.setTime(nowDate);
                                int currentYear = expirationCalendarDate.get(Calendar.YEAR);

                                expirationCalendarDate.setTime(sdf.parse(dateString));
                                int yearsDiff = currentYear - expirationCalendarDate.get(Calendar.YEAR);

                                expirationCalendarDate.add(Calendar.YEAR, yearsDiff);

                                if (expirationCalendarDate.getTime().compareTo(nowDate) < 0) {
                                    expirationCalendarDate.add(Calendar.YEAR, 1);
                                }

                                smartRingExpiration = sdf.format(expirationCalendarDate.getTime());
                            } else {
                                smartRingExpiration = "";
                            }
                        }
                        break;
                    }
                }

                // Written on the worker and read by the posted runnable below.
                smartRingActive = isSmartRingEnabled;
                SmartLog.d("AccountFragment", "TEST_SMART_RING user smart ring test status. Smart ring service enabled (user bought the service): " + smartRingActive);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cloud expiry row follows the smart ring service, not the backup
                        // service.
                        cloudExpirationLayout.setVisibility(smartRingActive ? View.VISIBLE : View.GONE);
                    }
                });

                // Notify listeners about the smart ring service status
                Intent smartRingIsActiveStatusIntent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                // Local broadcast of the smart ring state for listeners elsewhere in the app.
                smartRingIsActiveStatusIntent.putExtra("SMART_RING_IS_ACTIVE", isSmartRingEnabled);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(smartRingIsActiveStatusIntent);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), isSmartRingEnabled);
                editor.commit();

            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.problem_fetching_smart_ring), Toast.LENGTH_LONG).show();
                        SmartLog.e("AccountFragment", "TEST_SMART_RING ERROR retrieving the user smart ring service status (" + responseCode + ") => " + responseMessage);
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_SMART_RING ERROR Socket timeout: "+e.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionErrorTextView.setVisibility(View.VISIBLE);
                    cloudExpirationLayout.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_SMART_RING ERROR retrieving the user smart ring service status: "+e.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),
                            getString(R.string.problem_fetching_smart_ring),
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        // Posted after the try, so the license fetch runs after success and failure alike.
        mainHandler.post(() -> continueAfterSmartRingStatus());
    }

    /**
     * Third link of the chain, reached through continueAfterSmartRingStatus.
     */
    private void launchLicensesFetch() {

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // Retrieve the user licenses
        executor.execute(() -> fetchUserLicenses());
        executor.shutdown();
    }

    /**
     * Fetches the license lists, with the request body from createLicensesJsonRequest sent as "l".
     * The decrypted reply is an object with "availableLicenses" and "missingLicenses" arrays of
     * {license_id, license_name, license_kind}; only kinds "all" and "wine", in any letter case,
     * are kept. Both ID lists are saved with a timestamp, the tables are filled and the isGold
     * fetch starts. Any failure dismisses retrievingDialog and ends the chain here.
     */
    private void fetchUserLicenses() {
        String userUsername = user.getmUsername();
        // The request body comes fully built from ConstantsAndUtils and is only encrypted here.
        String licensesUserDataStr = ConstantsAndUtils.createLicensesJsonRequest(userUsername);

        try {
            String encryptedLicensesRequest = NetworkCommunicationUtils.encryptOtaRequest(licensesUserDataStr);

            JsonObject licensesParams2 = new JsonObject();
            licensesParams2.addProperty("l", encryptedLicensesRequest);

            byte[] postDataBytes = licensesParams2.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.licenses.example:1443/lb");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            String authorization = "API_USERNAME:API_PASSWORD";
            byte[] encodedAuthorization = Base64.encodeBase64(authorization.getBytes());
            String authorizationHeaderValue = "Basic " + new String(encodedAuthorization);
            conn.setRequestProperty("Authorization", authorizationHeaderValue);

            conn.getOutputStream().write(postDataBytes);

            String responseMessage = conn.getResponseMessage();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionErrorTextView.setVisibility(View.GONE);
                    }
                });

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String encryptedUserLicenses = response.toString();
                String decryptedUserLicenses = NetworkCommunicationUtils.decryptOtaRequest(encryptedUserLicenses);

                SmartLog.d("AccountFragment", "TEST_LICENSES User licenses = " + decryptedUserLicenses);

                JsonParser parser = new JsonParser();
                // Unlike the status replies, this one is a plain object with no nested JSON
                // string.
                JsonObject userLicenses = parser.parse(decryptedUserLicenses).getAsJsonObject();

                JsonArray availableLicenses = userLicenses.get("availableLicenses").getAsJsonArray();
                JsonArray missingLicenses = userLicenses.get("missingLicenses").getAsJsonArray();

                HashMap<String, String> licensesMap = new HashMap<>();
                HashMap<String, String> missingLicensesMap = new HashMap<>();

                String userLicensesStr = "";
                // A repeated ID appears twice in the comma list but only once in the map, with the
                // last name seen.
                for (int i=0; i<availableLicenses.size(); i++) {
                    JsonObject licenseObject = availableLicenses.get(i).getAsJsonObject();

                    String licenseId = licenseObject.getAsJsonPrimitive("license_id").getAsString();
                    String licenseName = licenseObject.getAsJsonPrimitive("license_name").getAsString();
                    String licenseKind = licenseObject.getAsJsonPrimitive("license_kind").getAsString();

                    // Entries of any other kind are left out of both the stored list and the
                    // table.
                    if (("all".equalsIgnoreCase(licenseKind)) || ("wine".equalsIgnoreCase(licenseKind))) {
                        userLicensesStr += licenseId + ",";
                        licensesMap.put(licenseId, licenseName);
                    }
                }

                String missingUserLicensesStr = "";
                for (int i=0; i<missingLicenses.size(); i++) {
                    JsonObject licenseObject = missingLicenses.get(i).getAsJsonObject();

                    String licenseId = licenseObject.getAsJsonPrimitive("license_id").getAsString();
                    String licenseName = licenseObject.getAsJsonPrimitive("license_name").getAsString();
                    String licenseKind = licenseObject.getAsJsonPrimitive("license_kind").getAsString();

                    if (("all".equalsIgnoreCase(licenseKind)) || ("wine".equalsIgnoreCase(licenseKind))) {
                        missingUserLicensesStr += licenseId + ",";
                        missingLicensesMap.put(licenseId, licenseName);
                    }
                }

                // Drops the trailing comma: IDs "A" and "B" build "A,B," and end as "A,B". An
                // empty list stays empty.
                if (!"".equals(userLicensesStr)) {
                    userLicensesStr = userLicensesStr.substring(0, userLicensesStr.length()-1);
                }
                if (!"".equals(missingUserLicensesStr)) {
                    missingUserLicensesStr = missingUserLicensesStr.substring(0, missingUserLicensesStr.length()-1);
                }

                SmartLog.d("AccountFragment", "TEST_LICENSES User has licenses "+userLicensesStr);
                SmartLog.d("AccountFragment", "TEST_LICENSES User misses licenses "+missingUserLicensesStr);

                SharedPreferences.Editor editor = preferences.edit();
                // A JSON-shaped string built by hand, with last_check in epoch milliseconds and
                // the comma-separated IDs as one string value.
                editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + userLicensesStr + "\"}");
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingUserLicensesStr + "\"}");
                editor.commit();

                // showLicenseLists posts its table work to the main thread, so it can be called
                // from this worker.
                showLicenseLists(licensesMap, missingLicensesMap);

                // Started only after a successful license fetch; the failure paths below do not
                // reach it.
                launchGoldStatusFetch();

            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (retrievingDialog.isShowing()) {
                            try {
                                retrievingDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Toast.makeText(getActivity(), getString(R.string.problem_fetching_licenses), Toast.LENGTH_LONG).show();
                        SmartLog.e("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + responseCode + " => " + responseMessage);
                    }
                });
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_LICENSES ERROR Socket timeout: "+e.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (retrievingDialog.isShowing()) {
                        try {
                            retrievingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    connectionErrorTextView.setVisibility(View.VISIBLE);
                    cloudExpirationLayout.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "TEST_LICENSES ERROR retrieving the user licenses: "+e.getMessage());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (retrievingDialog.isShowing()) {
                        try {
                            retrievingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(getActivity(),
                            getString(R.string.problem_fetching_licenses),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Appends rows for both maps on the main thread. It does not clear the tables, so
     * onNetworkStatusChanged must have emptied them first. Rows follow HashMap iteration order,
     * not the server's order. The last row of each table gets the rounded background. Finally it
     * closes retrievingDialog and shows the delete-data option.
     */
    final void showLicenseLists(HashMap<String, String> licenses, HashMap<String, String> missingLicenses) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                int i = 0;
                int length = missingLicenses.size();

                // An empty map gets no header and no rows, so that table stays as
                // onNetworkStatusChanged left it.
                if (length > 0) {
                    noAvailableLicenses = false;

                    if (!missingLicensesAdded) {
                        addMissingLicensesHeader();
                        missingLicensesAdded = true;
                    }

                    for (Map.Entry<String, String> entry : missingLicenses.entrySet()) {
                        String licenseId = entry.getKey();
                        String licenseName = entry.getValue();

                        String displayedLicenseName = ConstantsAndUtils.resolveLicenseName(getActivity(), licenseId, licenseName);

                        // Only the last row gets the rounded background: with three entries, rows
                        // 0 and 1 are flat and row 2 is rounded.
                        if (i < length - 1) {
                            addMissingLicenseRow(displayedLicenseName, false);
                        } else {
                            addMissingLicenseRow(displayedLicenseName, true);
                        }
                        i++;
                    }
                } else {
                    noAvailableLicenses = true;
                }

                i = 0;
                length = licenses.size();

                // The available-licenses table follows the same rules: a header only when the map
                // is not empty, and a rounded last row.
                if (length > 0) {
                    if (!availableLicensesAdded) {
                        addAvailableLicensesHeader();
                        availableLicensesAdded = true;
                    }

                    for (Map.Entry<String, String> entry : licenses.entrySet()) {
                        String licenseId = entry.getKey();
                        String licenseName = entry.getValue();

                        String displayedLicenseName = ConstantsAndUtils.resolveLicenseName(getActivity(), licenseId, licenseName);

                        if (i < length - 1) {
                            addAvailableLicenseRow(displayedLicenseName, false);
                        } else {
                            addAvailableLicenseRow(displayedLicenseName, true);
                        }
                        i++;
                    }
                }


                licensesLoaded = true;
                if (licensesLoaded && secondDataLoaded) {
                    boolean enabled = optionalFlag;
                }

                if (retrievingDialog.isShowing()) {
                    try {
                        retrievingDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The delete option appears only once a license fetch has succeeded.
                requestDeleteAllData.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * One-cell row. The name is ellipsized in the middle and also set as a tooltip, and a
     * left-hand buy icon is added. A tap that ends on that icon opens OrdersActivity.
     */
    private void addMissingLicenseRow(String name, boolean hasBackground) {

        TableRow row = new TableRow(getActivity());
        int background = hasBackground ? R.drawable.border_rectangle_doc_full_row_rounded_corners : R.drawable.border_rectangle_doc_full_row;
        float density = getResources().getDisplayMetrics().density;
        TextView name_tv = new TextView(getActivity());
        // Width is 480 dp converted through density, so density 2 gives 960 px. The height of 70
        // is in raw pixels.
        name_tv.setWidth((int) (density * 480));
        name_tv.setHeight(70);
        name_tv.setGravity(Gravity.CENTER_VERTICAL);
        name_tv.setTextColor(Color.parseColor("#6e8285"));
        name_tv.setTextSize(20);
        name_tv.setText(name);
        name_tv.setBackgroundResource(background);
        name_tv.setMaxLines(1);
        name_tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        name_tv.setPadding(10, 0, 10, 0);
        TooltipCompat.setTooltipText(name_tv, name);
        name_tv.setTypeface(typeface);
        name_tv.setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_buy_grey), null, null, null);
        name_tv.setCompoundDrawablePadding(10);
        // The listener returns true for every event, so the text view never handles the touches
        // itself.
        name_tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Check left drawable click
                        int[] loc = new int[2];
                        name_tv.getLocationOnScreen(loc);

                        // On ACTION_UP, a raw x at or left of the view's screen x plus its total
                        // left padding counts as a tap on the icon, because that padding includes
                        // the drawable and its gap.
                        if (event.getRawX() <= (loc[0] + name_tv.getTotalPaddingLeft())) {
                            Intent intent = new Intent(getActivity(), OrdersActivity.class);
                            startActivity(intent);
                            return true;
                        }
                }

                return true;
        }
    });

        row.addView(name_tv);
        missingLicensesTable.addView(row);
    }

    /**
     * Adds a header row spanning columnSpan columns and an empty spacer row, shows the table and
     * hides the not-retrieved text. showLicenseLists calls it at most once per chain.
     */
    private void addMissingLicensesHeader() {
        licensesNotRetrievedTextView.setVisibility(View.GONE);

        TableRow headerRow = new TableRow(getActivity());

        LinearLayout headerLL = new LinearLayout(getActivity());
        // The header is 90 pixels high, and the span lets it stretch across both columns.
        TableRow.LayoutParams paramsLL = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 90);
        paramsLL.gravity = Gravity.CENTER_VERTICAL;
        paramsLL.span = columnSpan;
        headerLL.setPadding(0, 6, 0, 6);
        headerLL.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        headerLL.setLayoutParams(paramsLL);


        TextView titleRow = new TextView(getActivity());
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setCompoundDrawablePadding(10);
        titleRow.setTextColor(Color.parseColor("#6e8285"));
        titleRow.setTextSize(32);
        titleRow.setText(getString(R.string.missing_licenses));
        titleRow.setPadding(12, 0, 10, 0);
        titleRow.setTypeface(typeface, Typeface.BOLD);
        titleRow.setHeight(90);

        headerLL.addView(titleRow);
        headerRow.addView(headerLL);

        // The empty row acts as a spacer between the header and the first license.
        TableRow spaceRow = new TableRow(getActivity());

        missingLicensesTable.addView(headerRow);
        missingLicensesTable.addView(spaceRow);
        missingLicensesTable.setVisibility(View.VISIBLE);
    }

    /**
     * Same as addMissingLicenseRow, without the buy icon or the touch handling.
     */
    private void addAvailableLicenseRow(String name, boolean hasBackground) {

        TableRow row = new TableRow(getActivity());
        int background = hasBackground ? R.drawable.border_rectangle_doc_full_row_rounded_corners : R.drawable.border_rectangle_doc_full_row;
        float density = getResources().getDisplayMetrics().density;
        TextView name_tv = new TextView(getActivity());
        name_tv.setWidth((int) (density * 480));
        name_tv.setHeight(70);
        name_tv.setGravity(Gravity.CENTER_VERTICAL);
        name_tv.setTextColor(Color.parseColor("#6e8285"));
        name_tv.setTextSize(20);
        name_tv.setText(name);
        name_tv.setBackgroundResource(background);
        name_tv.setMaxLines(1);
        name_tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        name_tv.setPadding(10, 0, 10, 0);
        TooltipCompat.setTooltipText(name_tv, name);
        name_tv.setTypeface(typeface);

        row.addView(name_tv);
        licensesTable.addView(row);
    }

    /**
     * Same layout as addMissingLicensesHeader, with the your-licenses title.
     */
    private void addAvailableLicensesHeader() {
        licensesNotRetrievedTextView.setVisibility(View.GONE);

        TableRow headerRow = new TableRow(getActivity());

        LinearLayout headerLL = new LinearLayout(getActivity());
        TableRow.LayoutParams paramsLL = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 90);
        paramsLL.gravity = Gravity.CENTER_VERTICAL;
        paramsLL.span = columnSpan;
        headerLL.setPadding(0, 6, 0, 6);
        headerLL.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        headerLL.setLayoutParams(paramsLL);


        TextView titleRow = new TextView(getActivity());
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setCompoundDrawablePadding(10);
        titleRow.setTextColor(Color.parseColor("#6e8285"));
        titleRow.setTextSize(32);
        titleRow.setText(getString(R.string.your_licenses));
        titleRow.setPadding(12, 0, 10, 0);
        titleRow.setTypeface(typeface, Typeface.BOLD);
        titleRow.setHeight(90);

        headerLL.addView(titleRow);
        headerRow.addView(headerLL);

        TableRow spaceRow = new TableRow(getActivity());

        licensesTable.addView(headerRow);
        licensesTable.addView(spaceRow);
        licensesTable.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the warranty card: a title and one row. Active: an expiry line and a done icon. Not
     * active: no expiry line, a buy icon, and a tap opening OrdersActivity. Demo mode shows the
     * active texts without icons.
     */
    final void buildWarrantySection() {
        // Demo mode writes an expiry one year ahead, in the same unpadded day-month-year form as
        // buildServicesSection.
        if (ConstantsAndUtils.IS_DEMO) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            year += 1;
            warrantyExpiration = day + "-" + (month + 1) + "-" + year;
            warrantyActive = true;
        }

        // Remove all views
        warrantyLayout.removeAllViews();

        TextView titleRow = new TextView(getActivity());
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setCompoundDrawablePadding(10);
        titleRow.setTextColor(Color.parseColor("#6e8285"));
        titleRow.setTextSize(32);
        titleRow.setText(getString(R.string.warranty));
        titleRow.setPadding(12, 0, 10, 0);
        titleRow.setTypeface(typeface, Typeface.BOLD);
        titleRow.setHeight(90);
        titleRow.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);

        View warrantyRow = getActivity().getLayoutInflater().inflate(
                R.layout.warranty_table_element, null);
        // Rounded bottom because this is the card's only row.
        warrantyRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        warrantyRow.setLayoutParams(rowParams);
        TextView titleTextView = (TextView) warrantyRow.findViewById(R.id.titleTextView);
        titleTextView.setTypeface(typeface);
        TextView subTitleTextView = (TextView)warrantyRow.findViewById(R.id.subTitleTextView);
        subTitleTextView.setTypeface(typeface);

        if(!ConstantsAndUtils.IS_DEMO) {
            // warrantyActive and warrantyExpiration are read as they stand; the status fetches in
            // this class do not set them.
            if (warrantyActive) {
                subTitleTextView.setText(getString(R.string.warranty_expiration, warrantyExpiration));
                subTitleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(getString(R.string.warranty_active));
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_action_done), null, null, null);
                titleTextView.setCompoundDrawablePadding(10);
            } else {
                subTitleTextView.setVisibility(View.GONE);
                titleTextView.setText(getString(R.string.warranty_not_active));
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_buy_grey), null, null, null);
                titleTextView.setCompoundDrawablePadding(10);
                // Only the inactive state gets a click handler, so an active warranty row does
                // nothing when tapped.
                titleTextView.setOnClickListener(view -> openOrdersFromWarranty(view));
            }
        } else {
            subTitleTextView.setText(getString(R.string.warranty_expiration, warrantyExpiration));
            subTitleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(getString(R.string.warranty_active));
        }

        warrantyLayout.addView(titleRow);
        warrantyLayout.addView(warrantyRow);
        warrantyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing in demo mode. Online: empties both license tables, resets their header flags
     * and both checked flags, then starts the chain at refreshBackupStatus. Offline: hides
     * everything that depends on the service and shows the not-retrieved message.
     */
    final void onNetworkStatusChanged() {
        if(!ConstantsAndUtils.IS_DEMO) {
            if (NetworkCommunicationUtils.isOnline) {
                // cachedCountry holds only the marker "offline" or "online": the connection state
                // the sections were last built for, which the internet monitor compares against.
                cachedCountry = "online";
                // Cleared before the fetch so that a repeated chain does not add a second set of
                // rows.
                licensesTable.removeAllViews();
                availableLicensesAdded = false;
                missingLicensesTable.removeAllViews();
                missingLicensesAdded = false;
                checkedStandard = false;
                checkedGold = false;
                // Start fetching
                refreshBackupStatus();
            } else {
                cachedCountry = "offline";
                // The offline branch hides the license tables and service banners but leaves the
                // services and warranty cards as they were.
                requestDeleteAllData.setVisibility(View.GONE);
                licensesTable.setVisibility(View.GONE);
                missingLicensesTable.setVisibility(View.GONE);
                cloudExpirationLayout.setVisibility(View.GONE);
                backupEnabledLayout.setVisibility(View.GONE);
                licensesNotRetrievedTextView.setVisibility(View.VISIBLE);
            }
        }
    }

}
