package com.calrerio.smart_analysis.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.regions.Regions;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.ComposerExperiment;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.DatabaseHelper;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.SyncDbBackupWithMicroserviceService2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.hbb20.CCPCountry;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Constants, shared state and helpers used all over the app. Everything is static: the class is
 * never instantiated. Fields that other classes assign are plain static fields and hold the state
 * of the running app (battery, temperatures, current session, diagnostics flags, ...).
 */
public final class ConstantsAndUtils {

    private static final String TAG = "ConstantsAndUtils";

    private ConstantsAndUtils() {
    }

    // ---------------------------------------------------------------------------------------------
    // Settings. Read once from the Java system properties smartanalysis.<NAME>; on a device they
    // are unset, so the production values hold.
    // ---------------------------------------------------------------------------------------------

    /** Routes the device commands to the demo stub dispatcher instead of a real BLE device. */
    public static boolean NO_DEVICE_MODE = Boolean.getBoolean("smartanalysis.NO_DEVICE_MODE");
    /** Demo mode: fixed demo user and data, stub device, no cloud. */
    public static boolean IS_DEMO = Boolean.getBoolean("smartanalysis.IS_DEMO");
    /** Debug mode: debug tools (source monitor, spectrum analyzer, LEDs fingerprint) and log files. */
    public static boolean DEBUG_MODE = Boolean.getBoolean("smartanalysis.DEBUG_MODE");
    /** Host and port the connectivity probe of InternetConnectionMonitorService connects to. */
    public static String CONNECTIVITY_PROBE_HOST = System.getProperty("smartanalysis.CONNECTIVITY_PROBE_HOST", "8.8.8.8");
    public static int CONNECTIVITY_PROBE_PORT = Integer.getInteger("smartanalysis.CONNECTIVITY_PROBE_PORT", 53);
    /** Address of the board on its Wi-Fi network; unset, the DHCP gateway of the network is taken. */
    public static String BOARD_SERVER_HOST = System.getProperty("smartanalysis.BOARD_SERVER_HOST", "");

    // ---------------------------------------------------------------------------------------------
    // Feature flags (production values)
    // ---------------------------------------------------------------------------------------------

    /** Older demo switch: hides the debug-only UI even when DEBUG_MODE is on. */
    public static final boolean DEMO_MODE = false;
    /** Detaches the app from every cloud service (local login only). */
    public static final boolean DETACH_CLOUD = false;
    /** Skips the device diagnostics after the connection. */
    public static final boolean SKIP_DIAGNOSTICS = false;
    /** The demo running inside a browser page. */
    public static final boolean RUNNING_DEMO_IN_BROWSER = false;
    public static boolean ALREADY_DISPLAYED_OVERLAY_WHEN_RUNNING_DEMO_IN_BROWSER = false;
    public static final boolean IN_DEMO_ENABLE_SCAN_QR_AND_DISPLAY_BUTTON_FOR_KIT_LIST = true;
    /** After each backup sync, checks which uploaded sessions were edited on the backup service. */
    public static final boolean CHECK_UPDATED_SESSIONS_ON_BACKUP_DB = true;
    /** Default of the colour-only app mode preference. */
    public static final boolean COLOR_ONLY_APP_MODE = false;
    public static final boolean DISPLAY_SMART_RING_TEST_BUTTON = true;
    /** Ethanol kits can be analysed with the dilution flow, which adds a page to step 5. */
    public static final boolean DOUBLE_ETHANOL_FLOW = true;
    public static final boolean drawGridLines = false;
    /** Default of the auto upload to cloud preference. */
    public static final boolean ENABLE_AUTO_UPLOAD_TO_CLOUD = true;
    /** Colour kinetics; switched on only for ENABLE_COLOR_KINETICS_USERNAME. */
    public static boolean ENABLE_COLOR_KINETICS = false;
    public static boolean ENABLE_HOME_ACTIVITY_TO_UPDATE_LOCATION = false;
    /** The Excel export to SFTP, offered only to the accounts in mionettoAccountForSFTPExport. */
    public static final boolean ENABLE_MIONETTO_SFTP_UPLOAD = true;
    /** Default of the parallel analysis preference. */
    public static final boolean ENABLE_PARALLEL_ANALYSIS = true;
    /** Asks the backend whether a LEDs fingerprint test must run during the diagnostics. */
    public static final boolean ENABLE_PERFORM_LEDS_FINGERPRINT_TEST = true;
    /** Sends the session, event and info reports to the diagnostic server (v. 2). */
    public static final boolean ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 = true;
    /** Writes the default reading mode and correction constant when the board has none. */
    public static final boolean FORCE_WRITING_CORRECTION_FACTOR_IF_NOT_EXISTS_ON_BOARD = false;
    /** Always writes the default reading mode and correction constant on the board. */
    public static final boolean OVERWRITE_CORRECTION_FACTOR = false;
    /** Default of the "new dark for every analysis" preference. */
    public static final boolean GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA = true;
    public static boolean GET_SINGLE_LEDS_FINGERPRINT = false;
    public static final boolean GET_SPECTRA_DURING_WARMUP = false;
    /** Writes the battery readings in a log file (testing only). */
    public static final boolean LOG_BATTERY = false;
    public static final boolean NEW_COLOR_ANALYSIS = true;
    public static final boolean NEW_COLOR_ANALYSIS_2 = false;
    public static final boolean NEW_COLOR_ANALYSIS_3D_SCATTER_VISIBLE = false;
    public static final boolean NEW_SKIP_WARMUP_ENABLED = true;
    /** Sends the battery, temperature, error and logout reports to the diagnostic server. */
    public static final boolean SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = true;
    /** Backup sync of the records of SPOOFED_UUID instead of the signed-in user (support only). */
    public static final boolean SPOOF_USER_MODE = false;
    public static final String SPOOFED_UUID = "";
    /** The D-lactic acid kit is not released yet. */
    public static final boolean TEST_D_LACTIC = false;
    /** Stops the diagnostics after the parameters read, to test the firmware update server. */
    public static final boolean TEST_OTA_SERVER = false;
    /** The LEDs are turned off at the end of the general, calibration and monitoring analyses. */
    public static final boolean TURN_LEDS_OFF = true;
    /** Spectra are shown between lowerBound and upperBound only. */
    public static final boolean cutSpectrum = true;
    /** Default of the thermostatation preference. */
    public static final boolean thermostatation = true;

    // ---------------------------------------------------------------------------------------------
    // Cloud, hosts and accounts
    // ---------------------------------------------------------------------------------------------

    public static final Regions awsRegion = Regions.EU_CENTRAL_1;
    public static final String poolID = "eu-central-1_EXAMPLE";
    public static final String clientID = "exampleclientid0000000000";
    public static final String clientSecret = "exampleclientsecret000000000000000000000000000000000";
    /** Key set that signs the Cognito ID tokens. */
    public static final String COGNITO_JWKS_URL = "https://cognito-idp.example:1443/" + poolID + "/.well-known/jwks.json";

    /** FTP server of the downloadable documents. */
    public static final String FTP_SERVER_URL = "ftp.example";
    public static final int FTP_SERVER_PORT = 2121;
    public static final String FTP_SERVER_USERNAME = "<FTP_USERNAME>";
    public static final String FTP_SERVER_PASSWORD = "<FTP_PASSWORD>";

    /** SFTP export of the Excel files; every value can be overridden in the preferences. */
    public static final String mionettoSFTPHost = "sftp.example";
    public static final int mionettoSFTPPort = 2222;
    public static final String mionettoSFTPUsername = "<SFTP_USERNAME>";
    public static final String mionettoSFTPPassword = "<SFTP_PASSWORD>";
    public static final String mionettoSFTPRemoteDir = "/upload";
    public static final List<String> mionettoAccountForSFTPExport = Arrays.asList("sftp_export_user_a", "sftp_export_user_b");

    /** The only user for whom the colour kinetics are enabled. */
    public static final String ENABLE_COLOR_KINETICS_USERNAME = "color_kinetics_user";

    public static final String sharingLinkIta = "https://share.example/smartanalysis/it";
    public static final String sharingLinkEng = "https://share.example/smartanalysis/en";
    /** Page shown by the video tutorials screen. */
    public static final String youTubeVideotutorialsPlaylist = "<html><body style=\"margin:0;padding:0\">"
            + "<iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/videoseries?list=PLEXAMPLEVIDEOTUTORIALS\" "
            + "frameborder=\"0\" allowfullscreen></iframe></body></html>";

    /** Basic authorization of the diagnostics and microservice calls made from this class. */
    private static final String API_CREDENTIALS = "API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER";
    private static final String DIAGNOSTICS_SERVER_URL = "https://diagnostics.example:1443/";
    private static final String MICROSERVICE_URL = "https://microservice.example:1443/";
    private static final String BACKUP_SERVICE_URL = "https://backup-service.example:1345/";

    // ---------------------------------------------------------------------------------------------
    // Terms and conditions, user
    // ---------------------------------------------------------------------------------------------

    /** Version of the terms and conditions the user must have accepted. */
    public static final int currentTermsAndConditionVersion = 3;
    /** Items of the "notes" array of the accepted conditions JSON (array content, as it is). */
    public static final String acceptedConditionsAndTermsNotes = "\"terms_and_conditions\", \"privacy_policy\"";
    public static final String DEFAULT_USER_TYPE = "client";
    /** The offline dialog is shown again after this many days without a connection. */
    public static final long pleaseConnectDialogDisplayPeriodInDays = 7;
    /** Profile pictures must be smaller than this many bytes. */
    public static final int profilePictureMaxSize = 2 * 1024 * 1024;
    /** Version name of the app, as in the manifest. */
    public static final String appVersion = "1.8.23";

    // ---------------------------------------------------------------------------------------------
    // Kits (method ids, as in field 1 of the kit QR)
    // ---------------------------------------------------------------------------------------------

    public static final String ACETIC_ACID_PARAM = "ACETIC_ACID";
    public static final String ANTHOCYANINS_PARAM = "ANTHOCYANINS";
    public static final String D_GLUCOSE_D_FRUCTOSE_PARAM = "D_GLUCOSE_D_FRUCTOSE";
    public static final String D_LACTIC_ACID_PARAM = "D_LACTIC_ACID";
    public static final String ETHANOL_PARAM = "ETHANOL";
    public static final String ETHANOL_LOW_PARAM = "ETHANOL_LOW";
    public static final String GLUCOSE_FRUCTOSE_SUCROSE_PARAM = "GLUCOSE_FRUCTOSE_SUCROSE";
    public static final String IPT_PARAM = "IPT";
    public static final String PH_PARAM = "PH";
    public static final String TOTAL_ACIDITY_PARAM = "TOTAL_ACIDITY";
    public static final String WAT_PARAM = "WAT";

    /** Field 0 of every kit and Smart Ring test QR. */
    public static final String QR_CODE_IDENTIFIER = "CalreRioSmartAnalysis";
    /** A kit QR has eight '|'-separated fields, the last being the analysis JSON. */
    public static final int QR_CODE_TO_START_ANALYSIS_LENGTH = 8;
    /** A Smart Ring test QR has four fields: identifier, test id, best before, JSON array. */
    public static final int QR_CODE_TO_START_SMART_RING_TEST_LENGTH = 4;
    public static String SMART_RING_TEST_QR_CONTENT = "";
    public static boolean isSmartRingQR = false;
    public static boolean smartRingTestSelected = false;
    public static boolean RESTART_SMART_RING_TEST_WITH_SAME_QR = false;
    public static boolean IS_LESAFFRE_QR = false;
    public static String currentParameterToBeAnalyzed = "";
    public static String currentAnalysis = "";
    /** Predefined experiment methods of the kit analyses ("color" is the colour analysis). */
    public static final String PREDEFINED_ANALYSIS_TYPES = "color:false|cielab:false|absorbance:true|transmittance:false|numerical:true";

    // Ethanol
    /** "normal" or "extendedRange", chosen by the user at the start of an ethanol analysis. */
    public static String ETHANOL_MODE = "normal";
    public static final float ethanolRangeLowerThreshold = 1.5f;
    public static final float ethanolExtendedRangeLowerThreshold = 1.5f;
    public static final float ethanolExtendedRangeUpperThreshold = 30f;
    public static final float ethanolExtendedRangeConstant = 2f;
    public static final float ethanolLowRangeLowerThreshold = 0.01f;
    public static final float ethanolLowRangeUpperThreshold = 0.18f;
    public static final float ethanolLowExtendedRangeLowerThreshold = 0.01f;
    public static final float ethanolLowExtendedRangeUpperThreshold = 1.44f;
    public static final float ethanolLowExtendedRangeConstant = 8f;
    public static final float ethanolLeSaffreNotExtendedRangeLowerThreshold = 1.5f;
    public static final float ethanolLeSaffreNotExtendedRangeUpperThreshold = 15f;
    public static final float ethanolLeSaffreNotExtendedRangeConstant = 1f;
    public static final float ethanolLeSaffreExtendedRangeLowerThreshold = 1.5f;
    public static final float ethanolLeSaffreExtendedRangeUpperThreshold = 30f;
    public static final float ethanolLeSaffreExtendedRangeConstant = 2f;
    public static final String ethanolLeSaffreNotExtendedRangeText = "1.5 - 15 % vol";
    public static final String ethanolLeSaffreExtendedRangeText = "1.5 - 30 % vol";

    // Dilutions and kit constants
    /** IPT results are multiplied by the dilution of the wine colour. */
    public static final float RED_DILUTION_FACTOR = 100f;
    public static final float ROSE_DILUTION_FACTOR = 50f;
    public static final float WHITE_DILUTION_FACTOR = 10f;
    /** Dilution of the D-glucose + D-fructose sample taken with the capillary. */
    public static final float CAPILLARY_DILUTION_FACTOR = 40.0f;
    /** mg/l of malvidin-3-glucoside per absorbance unit. */
    public static final float ANTHOCYANINS_CONSTANT = 500f;
    /** Tartaric acid to sulphuric acid (g/l). */
    public static final float TOT_AC_H2SO4_CORRECTION_FACTOR = 1.53f;
    /** Second wavelength of the pH kit. */
    public static final float PH_LAMBDA2 = 590f;
    /** Default grade of the calibration equation (1 line, 2 quadratic). */
    public static final int CALIBRATION_EQUATION_GRADE = 1;

    // ---------------------------------------------------------------------------------------------
    // Products catalogue and documents metadata (JSON keys and product ids)
    // ---------------------------------------------------------------------------------------------

    public static final String PRODUCTS_METADATA_FILE_NAME = "metadata_products_v4.json";
    public static final String PRODUCTS_METADATA_LICENSES = "licenses";
    public static final String PRODUCTS_METADATA_KITS = "kits";
    public static final String PRODUCTS_METADATA_ACCESSORIES = "accessories";
    public static final String PRODUCTS_METADATA_CONSUMABLES = "consumables";
    public static final String PRODUCTS_METADATA_SERVICES = "services";
    public static final String PRODUCTS_METADATA_ID = "product_id";
    public static final String PRODUCTS_METADATA_NAME = "name";
    public static final String PRODUCTS_METADATA_PRICE = "price";
    public static final String PRODUCTS_METADATA_CURRENCY = "currency";
    public static final String PRODUCTS_METADATA_VAT = "vat";
    public static final String PRODUCTS_METADATA_DISTRIBUTOR_ID = "distributor_id";
    public static final String PRODUCTS_METADATA_SHELF_LIFE = "shelf_life";
    public static final String METADATA_PRODUCT_ID = "product_id";
    public static final String METADATA_PRIORITY = "priority";
    public static final String METADATA_DISPLAY_AS = "display_as";
    public static final String METADATA_DISPLAY_AS_CHECKBOX = "checkbox";
    public static final String METADATA_IS_IN_GOLD_PACKAGE = "is_in_gold_package";
    public static final String METADATA_DESCRIPTION = "description";
    public static final String METADATA_LANGUAGE = "language";
    public static final String METADATA_PRODUCT_TYPE = "product_type";
    public static final String METADATA_PRODUCT_TYPE_WINE = "wine";
    public static final String METADATA_PRODUCT_TYPE_ALL = "all";
    public static final String METADATA_HANDBOOK_FILE_TYPE = "handbook";
    public static final String METADATA_GUIDELINES_FILE_TYPE = "guidelines";
    public static final String METADATA_TIPS_FILE_TYPE = "tips";
    public static final String METADATA_OTHER_FILE_TYPE = "other";
    public static final String DOCUMENTS_FTP_FOLDER_ELEMENT = "documents";
    public static final String DOCUMENTS_METADATA_FILE_NAME = "documents_metadata.json";
    // Also the root of the downloaded-documents list DocDownloadsFragment keeps in preferences,
    // which it writes literally as {"files":[...]}.
    public static final String DOCUMENTS_METADATA_ROOT_ELEMENT = "files";
    public static final String DOCUMENTS_METADATA_NAME = "file_name";
    public static final String DOCUMENTS_METADATA_DOC_TYPE = "doc_type";
    public static final String DOCUMENTS_METADATA_COUNTRY = "country";
    public static final String DOCUMENTS_METADATA_VERSION = "version";

    public static final String STANDARD_PACKAGE = "STANDARD_PACKAGE";
    public static final String GOLD_PACKAGE = "GOLD_PACKAGE";
    public static final String STANDARD_SINGLE_PARAMETER = "STANDARD_SINGLE_PARAMETER";
    public static final String STANDARD_MULTIPLE_PARAMETER = "STANDARD_MULTIPLE_PARAMETER";
    public static final String SRT_SERVICE = "SRT_SERVICE";
    public static final String BACKUP_SERVICE = "BACKUP_SERVICE";
    public static final String PREMIUM_GUARANTEE = "PREMIUM_GUARANTEE";
    public static final String VIDEO_CALL_ASSISTANCE_ID = "VIDEO_CALL_ASSISTANCE";
    public static final String SONICATOR = "SONICATOR";
    public static final String CENTRIFUGE = "CENTRIFUGE";
    public static final String THERMOBLOCK = "THERMOBLOCK";
    public static final String MICROPROVETTE = "MICROPROVETTE";
    public static final String PIPETTE_10 = "PIPETTE_10";
    public static final String PIPETTE_100 = "PIPETTE_100";
    public static final String PIPETTE_250 = "PIPETTE_250";
    public static final String PIPETTE_P1000 = "PIPETTE_P1000";
    public static final String CUVETTES_1CM_OPTICAL_PATH = "CUVETTES_1CM_OPTICAL_PATH";
    public static final String CUVETTES_01CM_OPTICAL_PATH = "CUVETTES_01CM_OPTICAL_PATH";

    // Orders being composed
    public static final int FREE_SHIPPING_MIN_KITS_IN_ORDER = 5;
    public static int kitsInOrder = 0;
    public static String orderContentString = "";
    public static String tempOrderFarm = "";
    public static String tempOrderReferent = "";
    public static String tempOrderNotes = "";
    public static String tempOrderEmail = "";

    // ---------------------------------------------------------------------------------------------
    // Notifications, broadcasts and intent keys
    // ---------------------------------------------------------------------------------------------

    public static final String TYPE = "type";
    public static final String DNAP_NOTIF_TYPE = "dnap";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String TEXT = "text";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_CONTENT = "content";
    public static final String NOTIFICATION_ID_IN_DB = "notification_id_in_db";
    public static final String NOTIFICATION_UUID = "uuid";
    public static final String MESSAGE_RECEIVED = "MESSAGE_RECEIVED";
    public static String notificationReceivedText = "";
    public static final String USER_PRESSED_EDIT_SAMPLE_NAME_BUTTON = "USER_PRESSED_EDIT_SAMPLE_NAME_BUTTON";
    public static final String USER_PRESSED_EDIT_SAMPLE_ID_BUTTON = "USER_PRESSED_EDIT_SAMPLE_ID_BUTTON";
    public static final String USER_PRESSED_EDIT_DILUTION_FACTOR_BUTTON = "USER_PRESSED_EDIT_DILUTION_FACTOR_BUTTON";
    public static final String USER_PRESSED_EDIT_IPT_WINE_COLOR_BUTTON = "USER_PRESSED_EDIT_IPT_WINE_COLOR_BUTTON";
    public static final String USER_PRESSED_NUMERICAL_ANALYSIS_EDIT_DATASET_BUTTON = "USER_PRESSED_NUMERICAL_ANALYSIS_EDIT_DATASET_BUTTON";
    public static final String DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_OK = "SYNC_MESSAGE_TYPE_OK";
    public static final String DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR = "SYNC_MESSAGE_TYPE_ERROR";
    public static final String DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_WARNING = "SYNC_MESSAGE_TYPE_WARNING";
    public static final String DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_CHECKING_EDITED_SESSION = "SYNC_MESSAGE_TYPE_CHECKING_EDITED_SESSION";
    public static final int REQUEST_ENABLE_BT = 1001;

    // ---------------------------------------------------------------------------------------------
    // Diagnostics reports (types stored with the not uploaded reports)
    // ---------------------------------------------------------------------------------------------

    public static final String BATTERY = "BATTERY";
    public static final String TEMPERATURE1 = "TEMPERATURE1";
    public static final String TEMPERATURE2 = "TEMPERATURE2";
    public static final String DARK = "dark";
    public static final String REF = "ref";
    public static final String GENERAL_INFO = "GENERAL_INFO";
    public static final String LOGOUT = "LOGOUT";
    public static final String ERROR = "ERROR";
    public static final String DIAGNOSTICS_REPORT = "DIAGNOSTICS_REPORT";
    public static final String BLE_DISCONNECTION_EVENT = "BLE_DISCONNECTION";
    /** Types of the spectra read during the LEDs fingerprint test. */
    public static final String SPECTRUM = "spectrum";
    public static final String FINAL_SPECTRUM = "final_spectrum";
    public static final String READING_280 = "reading_280";
    public static final String FINAL_READING_280 = "final_reading_280";
    public static final String SINGLE_LED_FINGERPRINT_SPECTRUM = "single_led_fingerprint_spectrum";

    public static boolean PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = false;
    /** Set while one report is being uploaded; the upload functions clear it when they end. */
    public static volatile boolean waitingForADiagnosticReportUpload = false;
    public static final float minBatteryPercentageToUploadToDiagnosticsServer = 5f;
    public static final float minTemperatureDifferenceToUploadToDiagnosticsServer = 1f;
    public static String lastBatteryValueUploadedToDiagnosticsServer = "0";
    public static String lastTemperature1ValueUploadedToDiagnosticsServer = "0";
    public static String lastTemperature2ValueUploadedToDiagnosticsServer = "0";
    public static long diagnosticsId = -1;
    public static String currentSessionId = "";
    public static long alreadyDisplayedAlertInThisSession = -1;
    public static boolean alreadyNotifiedThePresenceOfPartialAnalysis = false;
    public static boolean communicationErrorAlertDialogIsDisplayed = false;

    // ---------------------------------------------------------------------------------------------
    // Device state
    // ---------------------------------------------------------------------------------------------

    /** Part of the name of every Smart device found by the BLE scan. */
    public static final String BLE_DEVICES_NAME = "Smart";
    /** LED channels driven by the app (LED 12 is the 280 nm one of the -280- devices). */
    public static int LEDS_NUMBER = 12;
    public static boolean IS_SMART_V3 = false;
    public static boolean CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = false;
    public static boolean CUVETTE_IS_PRESENT = false;
    public static boolean CUVETTE_WAS_PRESENT_WHEN_DARK_READ = false;
    public static boolean DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY = false;
    public static boolean DIAGNOSTIC_PROCESS_IS_OVER = false;
    public static boolean diagnosticsOnGoing = false;
    public static boolean initialCheckingNotYetPerformed = false;
    public static boolean LEDS_FINGERPRINT_TEST_ONGOING = false;
    public static boolean PERFORMING_LEDS_FINGERPRINT_TEST = false;
    public static boolean ANALYSIS_ONGOING = false;
    public static boolean USER_SELECTED_KINETIC_READING_MODE = false;
    public static boolean IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
    public static boolean updatedComposedSession = false;
    public static String hostFirmwareVersion = "";
    public static String wifiFirmwareVersion = "";
    public static String bleFirmwareVersion = "";
    /** Keep-alive interval of the board, in hexadecimal as the board stores it (0x3C = 60 s). */
    public static final String internalPingInterval = "3C";
    public static final String HAMAMATSU_IN_USE = "C12666MA";
    /** Serial lot whose devices read colours without the cuvette sensor. */
    public static final String SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS = "-NC-";

    public static String currentBattery = "";
    public static String previousBattery = "";
    public static String currentBatteryVolt = "";
    public static int currentCharge = 0;
    public static int previousCharge = 0;
    public static boolean isCharging = false;
    public static int previousBatteryImageViewDrawable = R.drawable.ic_battery_100;
    public static String currentTemperatureSensor1 = "";
    public static String currentTemperatureSensor2 = "";
    public static Location location = null;

    // Thermostatation and warm-up
    public static int thermostatationTemperature = 37;
    public static int thermostatationThreshold = 1;
    public static final float THRESHOLD_TEMPERATURE_FOR_SHORTER_WARMUP = 30f;
    /** A new ref is needed when T2 moved by more than this since the ref was read. */
    public static final float TEMPERATURE_THRESHOLD_FOR_REF_UPDATE = 2f;
    public static final long SPECTRA_ACQUISITION_DURING_WARMUP_PERIOD = 30;
    public static final float monitorSourcesDuringWarmupAverageThreshold = 1000f;
    public static final int maxRetrialsDuringDiagnostic = 3;
    public static final long WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM = 1000;
    public static final long timeIntervalInMilliseconds = 60000;
    public static final int sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds = 5;

    // Dark and ref
    public static String darkValues = "";
    /** Dark spectrum used when the diagnostics are skipped (demo, no device). */
    public static final String defaultDarkValues = defaultDarkSpectrum();
    public static String initialDiagnosticRefValues = "";
    public static long darkAcquisitionTimestamp = -1;
    public static String darkAcquisitionTemperature1 = "";
    public static String darkAcquisitionTemperature2 = "";
    public static String darkAcquisitionBattery = "";

    // LEDs and correction of the absorbance
    public static boolean TURN_ONLY_SPECIFICS_LEDS_ON = false;
    public static final boolean DEFAULT_TURN_ONLY_SPECIFICS_LEDS_ON = true;
    /** Reading mode written on the board: a number above 0 turns on only the needed LEDs. */
    public static final String DEFAULT_READING_MODE = "1";
    /**
     * Correction constant K: characters 0-3 are the factor, 4-6 the wavelength it applies to and
     * 7-9 are padding. "1.00425000" multiplies the 425 nm absorbances by 1.
     */
    public static final String DEFAULT_CORRECTION_FACTOR = "1.00425000";
    /**
     * Correction sets read from the board. Each value has ten characters: 0-2 are the wavelength
     * the set applies to and 3-9 the coefficient. Sets 1, 2 and 4 are quadratic (a, b, c), set 3
     * (the 425 nm constants) is linear (a, b).
     */
    public static String CORRECTION_FACTOR = "";
    public static String CORRECTION_FACTOR_A = "";
    public static String CORRECTION_FACTOR_B = "";
    public static String CORRECTION_FACTOR_C = "";
    public static String CORRECTION_FACTOR_A_2 = "";
    public static String CORRECTION_FACTOR_B_2 = "";
    public static String CORRECTION_FACTOR_C_2 = "";
    public static String CORRECTION_FACTOR_A_3 = "";
    public static String CORRECTION_FACTOR_B_3 = "";
    public static String CORRECTION_FACTOR_C_3 = "";
    public static String CORRECTION_FACTOR_A_4 = "";
    public static String CORRECTION_FACTOR_B_4 = "";
    public static String CORRECTION_FACTOR_C_4 = "";
    public static int led1CurrentValue = 0;
    public static int led2CurrentValue = 0;
    public static int led3CurrentValue = 0;
    public static int led4CurrentValue = 0;
    public static int led5CurrentValue = 0;
    public static int led6CurrentValue = 0;
    public static int led7CurrentValue = 0;
    public static int led8CurrentValue = 0;
    public static int led9CurrentValue = 0;
    public static int led10CurrentValue = 0;
    public static int led11CurrentValue = 0;
    public static int led12CurrentValue = 0;

    // Wavelengths
    /**
     * Default coefficients of the sensor wavelengths, lambda(p) = a1 + b1 p + b2 p^2 + b3 p^3 +
     * b4 p^4 + b5 p^5 for the pixels p = 1..256.
     */
    public static final double[] defaultConstantsForLambdas = {338.0, 2.02, -1.0E-4, 0.0, 0.0, 0.0};
    /** Shown range of the spectra (nm) when cutSpectrum is set. */
    public static final float lowerBound = 380f;
    public static final float upperBound = 780f;

    // ---------------------------------------------------------------------------------------------
    // Colour analysis
    // ---------------------------------------------------------------------------------------------

    /** Optical path (cm) proposed for a new colour analysis. */
    public static final float defaultOpticalPath = 0.1f;
    public static final int MAX_SAMPLE_NUMBER_PER_COLOR_SESSION = 50;
    public static final int MAX_SAMPLE_NUMBER_PER_SESSION = 12;
    /** Alpha appended to the "#RRGGBB" colours of the CIELab chart. */
    public static final String COLOR_CHART_TRANSPARENCY = "CC";
    /** Colour (RRGGBB) of the negative absorbances in the result tables. */
    public static final String colorForNegativeAbsorbance = "FF0000";
    public static final int brightnessWidth = 20;
    public static final float circleInnerPadding = 10f;
    public static int colorComposerContainerLLWidth = -1;
    public static ArrayList<ColorComposerSelectedSample> colorComposerSelectedSamples = new ArrayList<>();
    public static ArrayList<String> sampleNamesPreviouslyProvided = new ArrayList<>();
    public static String providedKineticSampleName = "";
    public static long experimentResultRecordIdInDatabase = -1;

    // Charts and formats
    public static final String[] graphColors = {"#D32F2F", "#1976D2", "#388E3C", "#F57C00", "#7B1FA2", "#0097A7",
            "#C2185B", "#5D4037", "#455A64", "#FBC02D", "#512DA8", "#689F38"};
    public static final float GRAPH_LINE_WIDTH = 2f;
    public static final int numberOfDigits = 3;
    public static final String integerFormat = "###,###,##0";
    public static final String stringOneDecimalFormatter = "%.1f";
    public static final String stringFourDecimalFormatter = "%.4f";
    /** Colours (ARGB) of the pressed buttons and menu items. */
    public static final int HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER = 0x55000000;
    public static final int HIGHLIGHT_CLICKED_MENU_COLOR_FILTER = 0x33000000;
    /** Header lines of the csv files of the general analysis. */
    public static final int headerSize = 1;

    // Composer
    public static final String FLOW_IS_FINE = "FLOW_IS_FINE";
    public static final String ERROR_SOME_BLOCKS_ARE_NOT_CONNECTED = "ERROR_SOME_BLOCKS_ARE_NOT_CONNECTED";
    public static final String ERROR_MINIMUM_FLOW_NOT_RESPECTED = "ERROR_MINIMUM_FLOW_NOT_RESPECTED";

    // ---------------------------------------------------------------------------------------------
    // Files and folders (paths under externalStorageDirectory start with "/")
    // ---------------------------------------------------------------------------------------------

    public static final String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String externalStorageDirectoryForDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    public static final String FILES_PATH = "/SmartAnalysis/files/";
    public static final String EXPORTED_FILES_PATH = "/SmartAnalysis/exported/";
    public static final String LEDS_FINGERPRINTS_PATH = "/SmartAnalysis/leds_fingerprints/";
    public static final String DATABASE_DUMP_PATH = "/SmartAnalysis/db_dump/";
    public static final String PDF_DOCUMENTS_PATH = externalStorageDirectory + "/SmartAnalysis/pdf";
    /** Relative to FILES_PATH. */
    public static final String MONITORING_FILES_PATH = "monitoring/";
    /** Relative to externalStorageDirectoryForDownloads. */
    public static final String DOWNLOADED_FILES_PATH = "SmartAnalysis";
    public static final String directoryForCielabPngSavedFiles = "SmartAnalysis/cielab";
    public static final String directoryForTemperatureFiles = "temperatures";
    public static String directoryForLogFiles = "";
    public static String directoryForGenericLogFiles = "";
    public static String temperatureFileName = "";
    public static String LOG_BATTERY_FILE_NAME = "";
    public static final String PDF_FILE_TITLE = "report.pdf";

    public static String darkFileName = "dark";
    public static final String darkFileNamePreWarmup = "darkPreWarmup";
    public static String refFileName = "ref";
    public static String blankFileName = "blank";
    public static String intensityFileName = "intensity";
    public static String absorbanceFileName = "absorbance";
    public static final String absorbanceBlankFileName = "absorbanceBlank";
    public static String filteredAbsorbanceSampleFileName = "filteredAbsorbance";
    public static final String filteredAbsorbanceBlankFileName = "filteredAbsorbanceBlank";
    public static final String lambdasFileName = "lambdas";
    public static final String interpolatedLambdasFileName = "interpolatedLambdas";
    public static final String interpolatedDarkFileName = "interpolatedDark";
    public static final String interpolatedDarkFileNamePreWarmup = "interpolatedDarkPreWarmup";
    public static final String interpolatedRefFileName = "interpolatedRef";
    public static final String interpolatedBlankFileName = "interpolatedBlank";
    public static String interpolatedIntensityFileName = "interpolatedIntensity";
    public static String interpolatedAbsorbanceFileName = "interpolatedAbsorbance";
    public static final String interpolatedAbsorbanceBlankFileName = "interpolatedAbsorbanceBlank";
    public static String interpolatedFilteredAbsorbanceSampleFileName = "interpolatedFilteredAbsorbance";
    public static final String interpolatedFilteredAbsorbanceBlankFileName = "interpolatedFilteredAbsorbanceBlank";
    public static final String csvInternsityFileName = "csvIntensity";
    public static final String csvAbsorbanceFileName = "csvAbsorbance";
    public static final String csvInterpolatedInternsityFileName = "csvInterpolatedIntensity";
    public static final String csvInterpolatedAbsorbanceFileName = "csvInterpolatedAbsorbance";
    public static final String temporalReadingResultsFileName = "temporalReadingResults";

    // ---------------------------------------------------------------------------------------------
    // Demo data
    // ---------------------------------------------------------------------------------------------

    /** Demo colours read with the 1 cm path (rosé wines): chroma, hue (rad), L, a, b, A420/520/620. */
    public static final float[] chromaDemo = {18.3f, 22.1f, 15.6f, 20.4f, 24.8f};
    public static final float[] hueDemo = {0.62f, 0.55f, 0.71f, 0.49f, 0.58f};
    public static final float[] lDemo = {78.4f, 74.0f, 81.2f, 76.5f, 71.9f};
    public static final float[] aDemo = {14.89f, 18.84f, 11.83f, 18.0f, 20.74f};
    public static final float[] bDemo = {10.63f, 11.55f, 10.17f, 9.6f, 13.59f};
    public static final float[] a420Demo = {0.121f, 0.14f, 0.105f, 0.133f, 0.155f};
    public static final float[] a520Demo = {0.152f, 0.18f, 0.131f, 0.166f, 0.201f};
    public static final float[] a620Demo = {0.031f, 0.038f, 0.026f, 0.035f, 0.043f};
    /** Demo colours read with the 0.1 cm path (red wines). */
    public static final float[] chromaDemo01 = {46.2f, 52.7f, 40.9f, 49.5f, 44.0f};
    public static final float[] hueDemo01 = {0.45f, 0.38f, 0.52f, 0.3f, 0.41f};
    public static final float[] lDemo01 = {38.1f, 33.5f, 42.0f, 36.4f, 39.8f};
    public static final float[] aDemo01 = {41.6f, 48.94f, 35.49f, 47.29f, 40.35f};
    public static final float[] bDemo01 = {20.1f, 19.55f, 20.32f, 14.63f, 17.54f};
    public static final float[] a420Demo01 = {0.562f, 0.498f, 0.64f, 0.52f, 0.59f};
    public static final float[] a520Demo01 = {0.812f, 0.69f, 0.905f, 0.744f, 0.85f};
    public static final float[] a620Demo01 = {0.171f, 0.142f, 0.199f, 0.16f, 0.181f};

    /** Fixed delta E references of the demo (red: 0.1 cm path, rosé: 1 cm path). */
    public static RefForDeltaE refForDeltaEDemoRed = new RefForDeltaE(-1L, -1L, "Demo", "2024-01-01 12:00:00", "Red reference",
            "0.55", "0.8", "0.17", "1.52", "0.69", 47.0f, 0.43f, 37.0f, 42.7f, 19.6f, "Demo red wine reference", "");
    public static RefForDeltaE refForDeltaEDemoRose = new RefForDeltaE(-1L, -1L, "Demo", "2024-01-01 12:00:00", "Rosé reference",
            "0.13", "0.16", "0.034", "0.324", "0.81", 20.0f, 0.6f, 77.0f, 16.5f, 11.3f, "Demo rosé wine reference", "");

    /** Demo results of the kits, one per sample row (12 rows at most). */
    public static final String[] randomResultsTotSO2 = {"98", "112", "87", "135", "104", "121", "76", "143", "95", "118", "101", "129"};
    public static final String[] randomResultsFreeSO2 = {"24", "31", "18", "27", "35", "22", "29", "16", "33", "25", "20", "28"};
    public static final String[] randomResultsGFS = {"2.15", "4.80", "1.32", "12.40", "3.05", "0.95", "7.60", "2.48", "5.12", "1.87", "9.30", "3.66"};
    public static final String[] randomResultsGlucFrutt = {"1.85", "0.62", "2.40", "0.35", "4.10", "1.12", "0.88", "3.25", "1.46", "0.54", "2.92", "0.77"};
    public static final String[] randomResultsTotAcidity = {"5.60", "6.25", "4.95", "5.80", "6.70", "5.15", "6.05", "5.45", "4.80", "6.40", "5.90", "5.25"};
    public static final String[] randomResultsEthanol = {"12.50", "13.20", "11.80", "14.05", "12.95", "13.60", "11.40", "12.15", "13.85", "12.70", "14.30", "11.95"};
    public static final String[] randomResultsLowAlcohol = {"0.05", "0.12", "0.08", "0.15", "0.03", "0.10", "0.07", "0.14", "0.06", "0.11", "0.09", "0.04"};
    public static final String[] randomResultsPh = {"3.35", "3.52", "3.18", "3.60", "3.41", "3.27", "3.55", "3.22", "3.48", "3.31", "3.66", "3.39"};
    public static final String[] randomResultsAcetaldehyde = {"45", "62", "38", "71", "54", "49", "83", "41", "58", "66", "35", "52"};
    public static final String[] randomResultsIpt = {"48", "62", "35", "55", "70", "42", "58", "39", "66", "51", "45", "60"};
    public static final String[] randomResultsAnthocyanins = {"420", "515", "380", "610", "465", "530", "355", "590", "440", "505", "395", "560"};
    public static final String[] randomResultsAPAOrganic = {"120", "145", "98", "176", "132", "110", "160", "87", "150", "125", "104", "138"};
    public static final String[] randomResultsAPAInorganic = {"65", "82", "48", "95", "71", "58", "88", "43", "77", "69", "52", "90"};
    public static final String[] randomResultsMalic = {"1.85", "2.40", "0.95", "3.10", "1.42", "2.05", "0.68", "2.76", "1.55", "1.98", "0.82", "2.31"};
    public static final String[] randomResultsLactic = {"0.45", "1.20", "0.82", "1.65", "0.30", "0.95", "1.48", "0.62", "1.10", "0.75", "1.32", "0.54"};
    public static final String[] randomResultsAcetic = {"0.32", "0.45", "0.28", "0.51", "0.38", "0.42", "0.25", "0.56", "0.35", "0.48", "0.30", "0.40"};
    public static final String[] randomResultsTartaric = {"2.10", "2.65", "1.85", "3.05", "2.40", "1.95", "2.80", "2.25", "3.20", "2.05", "2.55", "1.75"};
    public static final String[] randomResultsWAT = {"420", "615", "380", "750", "510", "465", "690", "355", "580", "440", "640", "395"};
    /** Demo sample spectra (raw intensities of the 256 pixels, like the device sends them). */
    public static final String[] randomResultsColorAnalysis = {
            demoSpectrum(0.35, 520.0), demoSpectrum(0.55, 525.0), demoSpectrum(0.80, 530.0), demoSpectrum(0.20, 440.0)};

    // ---------------------------------------------------------------------------------------------
    // Generic helpers
    // ---------------------------------------------------------------------------------------------

    /**
     * Current local date and time as "yyyy-MM-dd HH:mm:ss", the format used for every date stored
     * in the database.
     */
    public static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(new Date());
    }

    public static float roundFloatNumberToNoDecimals(float number) {
        return Math.round(number);
    }

    public static float roundFloatNumberToOneDecimal(float number) {
        return Math.round(number * 10f) / 10f;
    }

    public static float roundFloatNumberToTwoDecimals(float number) {
        return Math.round(number * 100f) / 100f;
    }

    public static float roundFloatNumberToThreeDecimals(float number) {
        return Math.round(number * 1000f) / 1000f;
    }

    public static double roundDoubleNumberToTwoDecimals(double number) {
        return Math.round(number * 100d) / 100d;
    }

    public static float radiansToDegrees(float radians) {
        return (float) Math.toDegrees(radians);
    }

    public static int convertDpsToPixels(Context context, int dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }

    /**
     * Title of a timer page, e.g. "3 min 20 s" for 200000 ms.
     */
    public static String getMinutesAndSecondsForTimer(FragmentActivity activity, int timerDurationInMilliseconds) {
        int totalSeconds = timerDurationInMilliseconds / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return activity.getString(R.string.timer_minutes_and_seconds, minutes, seconds);
    }

    /** True on Android 11 (R) and later, where the app has scoped storage. */
    public static boolean checkIsROrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Filter for the text fields whose content ends up inside hand-built JSON: double quotes,
     * backslashes and control characters are dropped while typing.
     */
    public static InputFilter createInputFilter() {
        return (source, start, end, dest, dstart, dend) -> {
            boolean changed = false;
            StringBuilder filtered = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c == '"' || c == '\\' || Character.isISOControl(c)) {
                    changed = true;
                } else {
                    filtered.append(c);
                }
            }
            // null keeps the typed text as it is
            return changed ? filtered.toString() : null;
        };
    }

    /**
     * Cleans the text of a JSON array stored as a string, so that it parses: control characters
     * (new lines, tabs, ...) that older versions left inside the values become spaces.
     */
    public static String checkForForbiddenJsonChars(String json) {
        if (json == null) return "";
        StringBuilder cleaned = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            cleaned.append(Character.isISOControl(c) ? ' ' : c);
        }
        return cleaned.toString();
    }

    /**
     * Escapes a value passed to a JavaScript function between single quotes.
     */
    public static String escapeJavaScriptFunctionParameter(String parameter) {
        if (parameter == null) return "";
        return parameter.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("</", "<\\/");
    }

    /**
     * Identifier of the user in the push notifications: a random UUID.
     */
    public static String generateUserIdForMessages() {
        return UUID.randomUUID().toString();
    }

    /**
     * Blinking animation of the current step in the left section.
     */
    public static Animation createFlashAnimation() {
        Animation animation = new AlphaAnimation(1f, 0.2f);
        animation.setDuration(500);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * Deletes the file, or the folder and everything in it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        if (!fileOrDirectory.delete()) {
            SmartLog.e(TAG, "Could not delete " + fileOrDirectory.getAbsolutePath());
        }
    }

    /**
     * True when a service of the given class of this app is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text of a file in the assets, "" when it can't be read.
     */
    public static String readJSONFileFromAssets(Context context, String fileName) {
        StringBuilder content = new StringBuilder();
        try (InputStream inputStream = context.getAssets().open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG, "Could not read the asset " + fileName);
            return "";
        }
        return content.toString();
    }

    /**
     * Draws the CIELab chart container into a bitmap of its size.
     */
    public static Bitmap getBitmapFromCielabView(RelativeLayout view) {
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Appends a line to the battery log when LOG_BATTERY is set; the line is always logged.
     */
    public static void logBatteryForTesting(String message) {
        SmartLog.d("BATTERY_LOG", message);
        if (LOG_BATTERY && !"".equals(LOG_BATTERY_FILE_NAME)) {
            File directory = new File(externalStorageDirectory + FILES_PATH + "battery_logs/");
            if (!directory.exists()) directory.mkdirs();
            try (FileWriter writer = new FileWriter(new File(directory, LOG_BATTERY_FILE_NAME), true)) {
                writer.write("[" + getDateTime() + "] " + message + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends a temperature reading (sensor "T1" or "T2") to the temperature log of this run.
     */
    public static void logTemperatureInFile(String sensor, String temperature) {
        File directory = new File(externalStorageDirectory + FILES_PATH + directoryForTemperatureFiles + "/");
        if (!directory.exists()) directory.mkdirs();
        if ("".equals(temperatureFileName)) {
            temperatureFileName = getDateTime().replace(":", "-");
        }
        try (FileWriter writer = new FileWriter(directory + "/" + temperatureFileName + ".txt", true)) {
            writer.write("[" + getDateTime().split(" ")[1] + "] " + sensor + ": " + temperature + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Last known position, or 0 when none is available. */
    public static double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public static double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Wavelengths, spectra and absorbance corrections
    // ---------------------------------------------------------------------------------------------

    /** Pixels of the spectral sensor. */
    private static final int SENSOR_PIXELS = 256;
    /** Grid of the interpolated spectra: 256 wavelengths from 340 nm to 850 nm, 2 nm apart. */
    private static final float INTERPOLATION_FIRST_LAMBDA = 340f;
    private static final float INTERPOLATION_STEP = 2f;
    /** Preferences of the wavelength coefficients a1, b1..b5, in the order of defaultConstantsForLambdas. */
    private static final int[] LAMBDA_COEFFICIENT_PREFERENCES = {R.string.a1_shared_pref, R.string.b1_shared_pref,
            R.string.b2_shared_pref, R.string.b3_shared_pref, R.string.b4_shared_pref, R.string.b5_shared_pref};

    /**
     * Wavelengths (Float) of the sensor pixels p = 1..256 from its calibration coefficients:
     * lambda(p) = a1 + b1 p + b2 p^2 + b3 p^3 + b4 p^4 + b5 p^5. The list is raw because some
     * callers keep it in a list of Double to print it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList computeLambdasBasedOnCoefficient(double a1, double b1, double b2, double b3, double b4, double b5) {
        ArrayList<Float> lambdas = new ArrayList<>();
        for (int p = 1; p <= SENSOR_PIXELS; p++) {
            double lambda = a1 + b1 * p + b2 * Math.pow(p, 2) + b3 * Math.pow(p, 3) + b4 * Math.pow(p, 4) + b5 * Math.pow(p, 5);
            lambdas.add((float) lambda);
        }
        return lambdas;
    }

    /**
     * Wavelengths of the sensor pixels of the connected device, from the coefficients read from the
     * board (defaultConstantsForLambdas when none were read).
     */
    public static ArrayList<Float> getLambdas(Context context) {
        double[] constants = defaultConstantsForLambdas.clone();
        try {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            for (int i = 0; i < LAMBDA_COEFFICIENT_PREFERENCES.length; i++) {
                constants[i] = Double.parseDouble(preferences.getString(context.getString(LAMBDA_COEFFICIENT_PREFERENCES[i]), defaultConstantsForLambdas[i] + ""));
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "Wrong lambda coefficients in the preferences, using the default ones");
            constants = defaultConstantsForLambdas.clone();
        }
        @SuppressWarnings("unchecked")
        ArrayList<Float> lambdas = computeLambdasBasedOnCoefficient(constants[0], constants[1], constants[2], constants[3], constants[4], constants[5]);
        return lambdas;
    }

    /**
     * The fixed wavelength grid every spectrum is interpolated onto.
     */
    public static ArrayList<Float> getInterpolationLambdas() {
        ArrayList<Float> lambdas = new ArrayList<>();
        for (int i = 0; i < SENSOR_PIXELS; i++) {
            lambdas.add(INTERPOLATION_FIRST_LAMBDA + i * INTERPOLATION_STEP);
        }
        return lambdas;
    }

    /**
     * Wavelengths of the interpolated spectra (the interpolation grid).
     */
    public static ArrayList<Float> getInterpolatedLambdas() {
        return getInterpolationLambdas();
    }

    /**
     * Interpolates the values read at the given wavelengths onto the interpolation grid, linearly
     * between the two nearest wavelengths; outside the read range the nearest value is kept.
     * Returns {grid wavelengths, interpolated values}.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Float>[] getInterpolatedValues(ArrayList<Float> lambdas, ArrayList<Float> values) {
        ArrayList<Float> grid = getInterpolationLambdas();
        ArrayList<Float> interpolated = new ArrayList<>();
        int size = Math.min(lambdas.size(), values.size());
        if (size == 0) {
            return new ArrayList[]{grid, interpolated};
        }
        int j = 0;
        for (float lambda : grid) {
            if (lambda <= lambdas.get(0)) {
                interpolated.add(values.get(0));
            } else if (lambda >= lambdas.get(size - 1)) {
                interpolated.add(values.get(size - 1));
            } else {
                while (j < size - 2 && lambdas.get(j + 1) < lambda) j++;
                float x0 = lambdas.get(j);
                float x1 = lambdas.get(j + 1);
                float y0 = values.get(j);
                float y1 = values.get(j + 1);
                float value = x1 == x0 ? y0 : y0 + (y1 - y0) * (lambda - x0) / (x1 - x0);
                interpolated.add(value);
            }
        }
        return new ArrayList[]{grid, interpolated};
    }

    /**
     * Index of the interpolation grid wavelength nearest to lambda.
     */
    public static int getIndexOfNearestInterpolatedLambda(float lambda) {
        return getIndexOfNearest(getInterpolatedLambdas(), lambda);
    }

    /**
     * Index of the sensor wavelength nearest to lambda.
     */
    public static int getIndexOfNearestLambda(Context context, float lambda) {
        return getIndexOfNearest(getLambdas(context), lambda);
    }

    private static int getIndexOfNearest(List<Float> lambdas, float lambda) {
        int index = 0;
        float minDistance = Float.MAX_VALUE;
        for (int i = 0; i < lambdas.size(); i++) {
            float distance = Math.abs(lambdas.get(i) - lambda);
            if (distance < minDistance) {
                minDistance = distance;
                index = i;
            }
        }
        return index;
    }

    /**
     * Smooths an absorbance spectrum with a centred moving average over 5 points (fewer at the
     * ends). Infinite and NaN values are left out of the averages.
     */
    public static ArrayList<Float> filterAbsorbance(Context context, ArrayList<Float> absorbance) {
        final int halfWindow = 2;
        ArrayList<Float> filtered = new ArrayList<>();
        for (int i = 0; i < absorbance.size(); i++) {
            float sum = 0;
            int count = 0;
            for (int k = Math.max(0, i - halfWindow); k <= Math.min(absorbance.size() - 1, i + halfWindow); k++) {
                Float value = absorbance.get(k);
                if (value != null && !value.isNaN() && !value.isInfinite()) {
                    sum += value;
                    count++;
                }
            }
            filtered.add(count > 0 ? sum / count : absorbance.get(i));
        }
        return filtered;
    }

    /**
     * Corrects an absorbance read at lambda with the correction set of the board for that
     * wavelength: a A^2 + b A + c for sets 1, 2 and 4, a A + b for set 3, A K for the correction
     * constant K. The first set whose wavelength is lambda is used; without one the absorbance is
     * returned as it is.
     */
    public static float correctAbsorbance(float absorbance, float lambda) {
        try {
            if (isCorrectionSetFor(lambda, CORRECTION_FACTOR_A, CORRECTION_FACTOR_B, CORRECTION_FACTOR_C)) {
                return quadraticCorrection(absorbance, CORRECTION_FACTOR_A, CORRECTION_FACTOR_B, CORRECTION_FACTOR_C);
            } else if (isCorrectionSetFor(lambda, CORRECTION_FACTOR_A_2, CORRECTION_FACTOR_B_2, CORRECTION_FACTOR_C_2)) {
                return quadraticCorrection(absorbance, CORRECTION_FACTOR_A_2, CORRECTION_FACTOR_B_2, CORRECTION_FACTOR_C_2);
            } else if (isCorrectionSetFor(lambda, CORRECTION_FACTOR_A_3, CORRECTION_FACTOR_B_3, null)) {
                return correctAbsorbanceWith425Constants(absorbance);
            } else if (isCorrectionSetFor(lambda, CORRECTION_FACTOR_A_4, CORRECTION_FACTOR_B_4, CORRECTION_FACTOR_C_4)) {
                return quadraticCorrection(absorbance, CORRECTION_FACTOR_A_4, CORRECTION_FACTOR_B_4, CORRECTION_FACTOR_C_4);
            } else if (CORRECTION_FACTOR != null && CORRECTION_FACTOR.length() >= 7
                    && Float.compare(lambda, Float.parseFloat(CORRECTION_FACTOR.substring(4, 7))) == 0) {
                float k = Float.parseFloat(CORRECTION_FACTOR.substring(0, 4));
                return absorbance * k;
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "TEST_NEW_CALIBRATION : wrong correction constants, absorbance not corrected: " + e.getMessage());
        }
        return absorbance;
    }

    /**
     * Corrects an absorbance with the 425 nm constants (set 3): a A + b.
     */
    public static float correctAbsorbanceWith425Constants(float absorbance) {
        try {
            float a = correctionCoefficient(CORRECTION_FACTOR_A_3);
            float b = correctionCoefficient(CORRECTION_FACTOR_B_3);
            return a * absorbance + b;
        } catch (Exception e) {
            SmartLog.e(TAG, "TEST_NEW_CALIBRATION : wrong 425 constants, absorbance not corrected: " + e.getMessage());
            return absorbance;
        }
    }

    /** Stray light of the first devices (series A and B), as a fraction of the reference light. */
    private static final double OLD_DEVICES_STRAY_LIGHT = 0.002;

    /**
     * Correction of the first devices (serials starting with A or B), which have no correction
     * sets on the board: the stray light is taken out of the transmittance, so
     * A' = -log10((10^-A - s) / (1 - s)). pH readings, read as a ratio of two wavelengths, are not
     * corrected.
     */
    public static float correctAbsorbanceTheOldWay(float absorbance, String paramName) {
        if (PH_PARAM.equals(paramName)) return absorbance;
        double transmittance = Math.pow(10, -absorbance);
        double corrected = (transmittance - OLD_DEVICES_STRAY_LIGHT) / (1 - OLD_DEVICES_STRAY_LIGHT);
        if (corrected <= 0) return absorbance;
        return (float) -Math.log10(corrected);
    }

    private static boolean isCorrectionSetFor(float lambda, String a, String b, String c) {
        if (a == null || b == null || "".equals(a) || "".equals(b)) return false;
        if (c != null && "".equals(c)) return false;
        return Float.compare(lambda, Float.parseFloat(a.substring(0, 3))) == 0;
    }

    private static float quadraticCorrection(float absorbance, String a, String b, String c) {
        return correctionCoefficient(a) * absorbance * absorbance + correctionCoefficient(b) * absorbance + correctionCoefficient(c);
    }

    /** Characters 3-9 of a correction value. */
    private static float correctionCoefficient(String value) {
        return Float.parseFloat(value.substring(3, Math.min(10, value.length())).trim());
    }

    /**
     * Of the two roots of a quadratic calibration, the one nearest to zero is the concentration:
     * the calibrations are monotonic from zero up to the top of the kit range, and the other root
     * lies beyond the vertex of the parabola. A NaN root is ignored.
     */
    public static float chooseSolutionForQuadraticCalibrations(String kitType, float x1, float x2) {
        float chosen;
        if (Float.isNaN(x1)) chosen = x2;
        else if (Float.isNaN(x2)) chosen = x1;
        else chosen = Math.abs(x1) <= Math.abs(x2) ? x1 : x2;
        SmartLog.d(TAG, "CHECKING_X1_AND_X2 : kit " + kitType + " ; x1 = " + x1 + " ; x2 = " + x2 + " -> " + chosen);
        return chosen;
    }

    // ---------------------------------------------------------------------------------------------
    // Colour (CIELab, wine colour absorbances, delta E)
    // ---------------------------------------------------------------------------------------------

    /**
     * CIE 1931 2 degree colour matching functions, from the analytic multi-lobe approximation of
     * Wyman, Sloan and Shirley (2013).
     */
    private static double[] colorMatchingFunctions(double lambda) {
        double x = 1.056 * lobe(lambda, 599.8, 37.9, 31.0) + 0.362 * lobe(lambda, 442.0, 16.0, 26.7) - 0.065 * lobe(lambda, 501.1, 20.4, 26.2);
        double y = 0.821 * lobe(lambda, 568.8, 46.9, 40.5) + 0.286 * lobe(lambda, 530.9, 16.3, 31.1);
        double z = 1.217 * lobe(lambda, 437.0, 11.8, 36.0) + 0.681 * lobe(lambda, 459.0, 26.0, 13.8);
        return new double[]{x, y, z};
    }

    private static double lobe(double x, double mean, double sigmaLow, double sigmaHigh) {
        double t = (x - mean) / (x < mean ? sigmaLow : sigmaHigh);
        return Math.exp(-0.5 * t * t);
    }

    /**
     * Relative power of the D65 illuminant, approximated by a black body at 6504 K.
     */
    private static double illuminantD65(double lambda) {
        double l = lambda * 1e-9;
        double c2 = 1.4388e-2;
        return 1 / (Math.pow(l, 5) * (Math.exp(c2 / (l * 6504.0)) - 1));
    }

    private static double cielabF(double t) {
        double delta = 6.0 / 29.0;
        return t > delta * delta * delta ? Math.cbrt(t) : t / (3 * delta * delta) + 4.0 / 29.0;
    }

    /**
     * CIELab colour {L*, a*, b*} of a sample from its absorbance spectrum, read in a cuvette of
     * the given optical path (cm) and brought to 1 cm, under D65 and the 2 degree observer
     * (380-780 nm).
     */
    public static ArrayList<Float> computeCielabXYZForSingleSample(FragmentActivity activity, ArrayList<Float> absorbances, float opticalPath, ArrayList<Float> lambdas) {
        double x = 0, y = 0, z = 0;
        double xn = 0, yn = 0, zn = 0;
        float path = opticalPath > 0 ? opticalPath : 1f;
        int size = Math.min(absorbances.size(), lambdas.size());
        for (int i = 0; i < size; i++) {
            double lambda = lambdas.get(i);
            if (lambda < 380 || lambda > 780) continue;
            Float absorbance = absorbances.get(i);
            if (absorbance == null || absorbance.isNaN() || absorbance.isInfinite()) continue;
            double transmittance = Math.pow(10, -absorbance / path);
            double illuminant = illuminantD65(lambda);
            double[] cmf = colorMatchingFunctions(lambda);
            x += illuminant * transmittance * cmf[0];
            y += illuminant * transmittance * cmf[1];
            z += illuminant * transmittance * cmf[2];
            xn += illuminant * cmf[0];
            yn += illuminant * cmf[1];
            zn += illuminant * cmf[2];
        }
        ArrayList<Float> lab = new ArrayList<>();
        if (yn == 0) {
            lab.add(0f);
            lab.add(0f);
            lab.add(0f);
            return lab;
        }
        double fx = cielabF(x / xn);
        double fy = cielabF(y / yn);
        double fz = cielabF(z / zn);
        lab.add((float) (116 * fy - 16));
        lab.add((float) (500 * (fx - fy)));
        lab.add((float) (200 * (fy - fz)));
        return lab;
    }

    /**
     * CIELab colour of every sample spectrum of the list.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<ArrayList<Float>> computeCielabValues(FragmentActivity activity, ArrayList absorbancesOfTheSamples, float opticalPath, ArrayList<Float> lambdas) {
        ArrayList<ArrayList<Float>> results = new ArrayList<>();
        for (Object absorbances : absorbancesOfTheSamples) {
            results.add(computeCielabXYZForSingleSample(activity, (ArrayList<Float>) absorbances, opticalPath, lambdas));
        }
        return results;
    }

    /**
     * Appends to result the chroma, the hue (radians, 0 to 2 pi), the lightness and a*, b* of a
     * colour given as {L*, a*, b*}, and returns result.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Float> computeChromaHueAndBrightness(ArrayList lab, ArrayList result) {
        float lightness = ((Number) lab.get(0)).floatValue();
        float a = ((Number) lab.get(1)).floatValue();
        float b = ((Number) lab.get(2)).floatValue();
        float chroma = (float) Math.sqrt(a * a + b * b);
        double hue = Math.atan2(b, a);
        if (hue < 0) hue += 2 * Math.PI;
        result.add(chroma);
        result.add((float) hue);
        result.add(lightness);
        result.add(a);
        result.add(b);
        return result;
    }

    /**
     * Absorbances at 420, 520 and 620 nm brought to 1 cm, for colour intensity and tone.
     */
    public static float[] computeColorAbsorbancies(FragmentActivity activity, ArrayList<Float> absorbances, float opticalPath, ArrayList<Float> lambdas) {
        float path = opticalPath > 0 ? opticalPath : 1f;
        float[] result = new float[3];
        float[] wavelengths = {420f, 520f, 620f};
        ArrayList<Float> usedLambdas = lambdas;
        if (lambdas.size() > absorbances.size()) {
            usedLambdas = new ArrayList<>(lambdas.subList(0, absorbances.size()));
        }
        for (int i = 0; i < wavelengths.length; i++) {
            if (usedLambdas.isEmpty()) break;
            int index = getIndexOfNearest(usedLambdas, wavelengths[i]);
            result[i] = absorbances.get(index) / path;
        }
        return result;
    }

    /**
     * Differences of a sample from a reference: {dL, da, db, dChroma, dE (CIE76), dH}.
     */
    public static float[] calculateDeltaE(RefForDeltaE reference, RefForDeltaE sample) {
        float deltaL = sample.getL() - reference.getL();
        float deltaA = sample.getA() - reference.getA();
        float deltaB = sample.getB() - reference.getB();
        float deltaChroma = sample.getChroma() - reference.getChroma();
        float deltaE = (float) Math.sqrt(deltaL * deltaL + deltaA * deltaA + deltaB * deltaB);
        float deltaH = (float) Math.sqrt(Math.max(0, deltaE * deltaE - deltaL * deltaL - deltaChroma * deltaChroma));
        return new float[]{deltaL, deltaA, deltaB, deltaChroma, deltaE, deltaH};
    }

    /**
     * Point {x, y, colour} of a colour in the chroma and hue circle of the given size: the
     * distance from the centre is the chroma (120 at the outer grid circle), the angle the hue,
     * counterclockwise from 3 o'clock.
     */
    public static float[] drawColorPoint(int size, float chroma, float hue, int color) {
        float gridRadius = size / 2f - circleInnerPadding - 20f;
        float distance = chroma / 120f * gridRadius;
        float x = (float) (Math.cos(hue) * distance);
        float y = (float) (-Math.sin(hue) * distance);
        return new float[]{x, y, color};
    }

    /**
     * Point {height from the bottom, colour} of a lightness (0-100) in the brightness bar.
     */
    public static float[] drawBrightnessPoint(int height, float lightness, int color) {
        return new float[]{lightness / 100f * height, color};
    }

    /**
     * Dark spectrum (raw counts of the 256 pixels) used when the diagnostics are skipped.
     */
    private static String defaultDarkSpectrum() {
        StringBuilder dark = new StringBuilder();
        for (int i = 0; i < SENSOR_PIXELS; i++) {
            if (i > 0) dark.append(',');
            dark.append(980 + (i * 40) / SENSOR_PIXELS);
        }
        return dark.toString();
    }

    /**
     * Raw spectrum of the demo: a bell-shaped lamp emission, dimmed around absorptionPeak.
     */
    @SuppressWarnings("unchecked")
    private static String demoSpectrum(double absorbance, double absorptionPeak) {
        ArrayList<Float> lambdas = computeLambdasBasedOnCoefficient(defaultConstantsForLambdas[0], defaultConstantsForLambdas[1],
                defaultConstantsForLambdas[2], defaultConstantsForLambdas[3], defaultConstantsForLambdas[4], defaultConstantsForLambdas[5]);
        StringBuilder spectrum = new StringBuilder();
        for (int i = 0; i < lambdas.size(); i++) {
            double lambda = lambdas.get(i);
            double lamp = 7000 + 36000 * Math.exp(-0.5 * Math.pow((lambda - 560) / 120, 2));
            double sampleAbsorbance = absorbance * Math.exp(-0.5 * Math.pow((lambda - absorptionPeak) / 60, 2));
            long value = Math.round(lamp * Math.pow(10, -sampleAbsorbance));
            if (i > 0) spectrum.append(',');
            spectrum.append(value);
        }
        return spectrum.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Kit QR codes and numerical analysis flows
    // ---------------------------------------------------------------------------------------------

    /**
     * Builds the definition of a numerical analysis flow: the string resources of the titles (the
     * step titles get the sample number as %1$d), the analysis wavelength, the kit parameter
     * ("molecule") and the drawables of the materials (step 0), of the sample (step 2) and of the
     * reagent addition (step 5).
     */
    private static String numericalAnalysisFlow(String analysisTitle, String lambda, String molecule, String sampleImage) {
        JsonObject flow = new JsonObject();
        flow.addProperty("title", analysisTitle);
        flow.addProperty("analysis_title", analysisTitle);
        flow.addProperty("lambda", lambda);
        flow.addProperty("molecule", molecule);
        flow.addProperty("s2_title", "numerical_analysis_step2_title");
        flow.addProperty("s5_title", "numerical_analysis_step5_title");
        JsonArray materialsImages = new JsonArray();
        materialsImages.add("l_smart");
        materialsImages.add("ic_cuvetta_store");
        materialsImages.add("pipetta_calrerio");
        flow.add("s0_img", materialsImages);
        flow.add("s0_lab", new JsonArray());
        JsonArray step2Images = new JsonArray();
        step2Images.add(sampleImage);
        flow.add("s2_img", step2Images);
        JsonArray step5Images = new JsonArray();
        step5Images.add("l_40_pip_cuv");
        flow.add("s5_img", step5Images);
        flow.add("s5_lab", new JsonArray());
        return flow.toString();
    }

    /** Flows of the ethanol kits, chosen by ETHANOL_MODE (the extended range uses half the sample). */
    public static final String ETHANOL_1_FLOW_NEW = numericalAnalysisFlow("ethanol_analysis_title", "425", "ETHANOL", "l_wine_glass_20");
    public static final String ETHANOL_1_FLOW_NEW_EXTENDED_RANGE = numericalAnalysisFlow("ethanol_analysis_title", "425", "ETHANOL", "l_wine_glass_10");
    public static final String ETHANOL_LOW_1_FLOW_NEW = numericalAnalysisFlow("ethanol_low_analysis_title", "425", "ETHANOL_LOW", "l_wine_glass_20");
    public static final String ETHANOL_LOW_1_FLOW_NEW_EXTENDED_RANGE = numericalAnalysisFlow("ethanol_low_analysis_title", "425", "ETHANOL_LOW", "l_wine_glass_10");

    /** Numerical analysis flows by the flow_id of the kit QR. */
    private static final Map<String, String> NUMERICAL_ANALYSIS_FLOWS = new HashMap<>();

    /** Title string resource of each kit, by method id. */
    private static final Map<String, String> KIT_TITLES = new HashMap<>();

    static {
        NUMERICAL_ANALYSIS_FLOWS.put("d_gluc_d_fruct_1", numericalAnalysisFlow("l_d_glucose_d_fructose_analysis_title", "340", D_GLUCOSE_D_FRUCTOSE_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("total_so2_1", numericalAnalysisFlow("l_total_so2_analysis_title", "420", "TOTAL_SO2", "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("free_so2_1", numericalAnalysisFlow("l_free_so2_analysis_title", "420", "FREE_SO2", "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("l_malic_1", numericalAnalysisFlow("l_malic_analysis_title", "340", "L_MALIC_ACID", "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("acetic_1", numericalAnalysisFlow("l_acetic_analysis_title", "340", ACETIC_ACID_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("l_lactic_1", numericalAnalysisFlow("l_lactic_analysis_title", "340", "L_LACTIC_ACID", "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("d_lactic_1", numericalAnalysisFlow("d_lactic_analysis_title", "340", D_LACTIC_ACID_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("tartaric_1", numericalAnalysisFlow("l_tartaric_analysis_title", "520", "TARTARIC_ACID", "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("anthocyanins_1", numericalAnalysisFlow("anthocyanins_analysis_title", "520", ANTHOCYANINS_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("apa_organic_1", numericalAnalysisFlow("apa_organic_analysis_title", "340", "APA_ORGANIC", "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("apa_inorganic_1", numericalAnalysisFlow("apa_inorganic_analysis_title", "340", "APA_INORGANIC", "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("total_acidity_1", numericalAnalysisFlow("total_acidity_analysis_title", "620", TOTAL_ACIDITY_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("ph_1", numericalAnalysisFlow("ph_analysis_title", "430", PH_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("ethanol_1", ETHANOL_1_FLOW_NEW);
        NUMERICAL_ANALYSIS_FLOWS.put("ethanol_low_1", ETHANOL_LOW_1_FLOW_NEW);
        NUMERICAL_ANALYSIS_FLOWS.put("ipt_1", numericalAnalysisFlow("ipt_analysis_title", "280", IPT_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("gluc_fruct_sucrose_1", numericalAnalysisFlow("l_gluc_fruct_sucrose_analysis_title", "340", GLUCOSE_FRUCTOSE_SUCROSE_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("wat_1", numericalAnalysisFlow("wat_analysis_title", "520", WAT_PARAM, "l_wine_glass_40"));
        NUMERICAL_ANALYSIS_FLOWS.put("acetaldehyde_1", numericalAnalysisFlow("acetaldehyde_analysis_title", "340", "ACETALDEHYDE", "l_wine_glass_40"));

        for (String flow : NUMERICAL_ANALYSIS_FLOWS.values()) {
            JsonObject flowObject = new JsonParser().parse(flow).getAsJsonObject();
            KIT_TITLES.put(flowObject.get("molecule").getAsString(), flowObject.get("analysis_title").getAsString());
        }
    }

    /**
     * Definition (JSON) of the numerical analysis flow of the kit QR's flow_id, or "{}" when the
     * flow is unknown.
     */
    public static String getNumericalAnalysisFlowBasedOnQRCodeId(String flowId) {
        String flow = NUMERICAL_ANALYSIS_FLOWS.get(flowId);
        return flow != null ? flow : "{}";
    }

    /**
     * Checks the analysis JSON of a kit QR (its field 7): an object with the flow_id, the
     * timings tim1 and tim2 (seconds), the range low_th - up_th and the unit.
     */
    public static boolean isAValidQRCode(String analysisJson) {
        try {
            JsonObject analysis = new JsonParser().parse(analysisJson).getAsJsonObject();
            String flowId = analysis.getAsJsonPrimitive("flow_id").getAsString();
            Integer.parseInt(analysis.getAsJsonPrimitive("tim1").getAsString());
            Integer.parseInt(analysis.getAsJsonPrimitive("tim2").getAsString());
            float lowThreshold = Float.parseFloat(analysis.getAsJsonPrimitive("low_th").getAsString());
            float upThreshold = Float.parseFloat(analysis.getAsJsonPrimitive("up_th").getAsString());
            analysis.getAsJsonPrimitive("unit").getAsString();
            return !"".equals(flowId) && lowThreshold <= upThreshold;
        } catch (Exception e) {
            SmartLog.e(TAG, "The QR analysis JSON is not valid: " + analysisJson);
            return false;
        }
    }

    /**
     * Checks a Smart Ring test QR: four '|'-separated fields (identifier, test id starting with
     * "SRT", best before "yyyy-MM-dd HH:mm:ss", JSON array of the expected results), each result
     * holding the kit method id "std" and the values "o" {v, t1, t2}; at least one of the methods
     * must be available on this device.
     */
    public static boolean isAValidSmartRingTestQrCode(MainDbDataSource dbDataSource, String qrContent) {
        try {
            String[] fields = qrContent.split("\\|");
            if (fields.length != QR_CODE_TO_START_SMART_RING_TEST_LENGTH || !QR_CODE_IDENTIFIER.equals(fields[0])
                    || !fields[1].startsWith("SRT")) {
                return false;
            }
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(fields[2]);
            JsonArray expectedResults = new JsonParser().parse(fields[3]).getAsJsonArray();
            if (expectedResults.size() == 0) return false;
            boolean oneMethodAvailable = false;
            for (JsonElement element : expectedResults) {
                JsonObject expectedResult = element.getAsJsonObject();
                String method = expectedResult.get("std").getAsString();
                JsonObject values = expectedResult.getAsJsonObject("o");
                Float.parseFloat(values.get("v").getAsString());
                Float.parseFloat(values.get("t1").getAsString());
                Float.parseFloat(values.get("t2").getAsString());
                if (!oneMethodAvailable && dbDataSource.getComposerExperimentsFromDbByExperimentMethodId(method) != null) {
                    oneMethodAvailable = true;
                }
            }
            return oneMethodAvailable;
        } catch (Exception e) {
            SmartLog.e(TAG, "SMART_RING_TEST : the Smart Ring test QR is not valid: " + e.getMessage());
            return false;
        }
    }

    /**
     * Name of the kit in the user's language; the description written in the QR when the kit is
     * unknown.
     */
    public static String translateKitDescription(FragmentActivity activity, String experimentMethodId, String kitDescription) {
        String titleResource = KIT_TITLES.get(experimentMethodId);
        if (titleResource != null) {
            int id = activity.getResources().getIdentifier(titleResource, "string", activity.getPackageName());
            if (id != 0) return activity.getString(id);
        }
        return kitDescription;
    }

    /**
     * Name of a licence in the user's language (string resource "license_<id in lower case>"),
     * or the name sent by the licences service.
     */
    public static String resolveLicenseName(FragmentActivity activity, String licenseId, String licenseName) {
        if (licenseId != null) {
            int id = activity.getResources().getIdentifier("license_" + licenseId.toLowerCase(Locale.ROOT), "string", activity.getPackageName());
            if (id != 0) return activity.getString(id);
        }
        return licenseName;
    }

    // ---------------------------------------------------------------------------------------------
    // Composer experiments
    // ---------------------------------------------------------------------------------------------

    /**
     * Blocks of an experiment graph in execution order. The graph is
     * {"blocks": [{"id", "type", "params", "graphicalParams", "bgImageParams", "next"}, ...]},
     * where "next" is the id of the following block ("" for the last one); the execution starts
     * at the block no other block points to. Each entry maps the block id to {type (block class
     * in fragments.composer_blocks.photometer), params, graphicalParams, bgImageParams}. Returns
     * null when the graph can't be parsed.
     */
    public static LinkedHashMap<String, String[]> parseJsonExperimentBlocksList(String graphJson) {
        try {
            JsonObject graph = new JsonParser().parse(graphJson).getAsJsonObject();
            return chainBlocks(readBlocks(graph), readLinks(graph));
        } catch (Exception e) {
            SmartLog.e(TAG, "The experiment graph can't be parsed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks an experiment graph: FLOW_IS_FINE when all its blocks form one chain starting with
     * an InitializationFragment block followed by at least one more block,
     * ERROR_SOME_BLOCKS_ARE_NOT_CONNECTED when some block is out of the chain,
     * ERROR_MINIMUM_FLOW_NOT_RESPECTED otherwise (empty or unreadable graph included).
     */
    public static String parseJsonExperimentBlocksListToCheckIfThereAreUnconnectedBlocks(String graphJson) {
        try {
            JsonObject graph = new JsonParser().parse(graphJson).getAsJsonObject();
            LinkedHashMap<String, String[]> blocks = readBlocks(graph);
            Map<String, String> next = readLinks(graph);
            LinkedHashMap<String, String[]> chain = chainBlocks(blocks, next);
            if (blocks.size() < 2 || chain.isEmpty()) {
                return ERROR_MINIMUM_FLOW_NOT_RESPECTED;
            }
            if (chain.size() != blocks.size() || next.size() != blocks.size() - 1) {
                return ERROR_SOME_BLOCKS_ARE_NOT_CONNECTED;
            }
            String firstBlockType = chain.values().iterator().next()[0];
            if (!"InitializationFragment".equals(firstBlockType)) {
                return ERROR_MINIMUM_FLOW_NOT_RESPECTED;
            }
            return FLOW_IS_FINE;
        } catch (Exception e) {
            SmartLog.e(TAG, "The experiment graph can't be checked: " + e.getMessage());
            return ERROR_MINIMUM_FLOW_NOT_RESPECTED;
        }
    }

    /** The blocks in execution order, from the first block along the "next" links. */
    private static LinkedHashMap<String, String[]> chainBlocks(LinkedHashMap<String, String[]> blocks, Map<String, String> next) {
        LinkedHashMap<String, String[]> orderedBlocks = new LinkedHashMap<>();
        String current = findFirstBlock(blocks, next);
        while (current != null && blocks.containsKey(current) && !orderedBlocks.containsKey(current)) {
            orderedBlocks.put(current, blocks.get(current));
            current = next.get(current);
        }
        return orderedBlocks;
    }

    private static LinkedHashMap<String, String[]> readBlocks(JsonObject graph) {
        LinkedHashMap<String, String[]> blocks = new LinkedHashMap<>();
        for (JsonElement element : graph.getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            blocks.put(block.get("id").getAsString(), new String[]{
                    block.get("type").getAsString(),
                    jsonValueAsString(block, "params"),
                    jsonValueAsString(block, "graphicalParams"),
                    jsonValueAsString(block, "bgImageParams")});
        }
        return blocks;
    }

    /** Block id to the id of the following block, for the blocks that have one. */
    private static Map<String, String> readLinks(JsonObject graph) {
        Map<String, String> next = new HashMap<>();
        for (JsonElement element : graph.getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            if (block.has("next") && !block.get("next").isJsonNull() && !"".equals(block.get("next").getAsString())) {
                next.put(block.get("id").getAsString(), block.get("next").getAsString());
            }
        }
        return next;
    }

    private static String findFirstBlock(Map<String, String[]> blocks, Map<String, String> next) {
        for (String id : blocks.keySet()) {
            if (!next.containsValue(id)) return id;
        }
        return null;
    }

    /** A string member as it is, any other JSON value as its JSON text, a missing one as "{}". */
    private static String jsonValueAsString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) return "{}";
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Device: parameters, LEDs, battery, Bluetooth
    // ---------------------------------------------------------------------------------------------

    /** The parameters read from the board are fine. */
    private static final int BOARD_PARAMETERS_OK = 200;
    /** The wavelength coefficients read from the board are missing or not numbers. */
    private static final int BOARD_PARAMETERS_WRONG_LAMBDA_COEFFICIENTS = 501;
    /** The firmware of the board needs a newer version of the app. */
    private static final int BOARD_PARAMETERS_APP_VERSION_TOO_OLD = 502;

    /**
     * Stores the parameters read from the board (by board parameter id) in the preferences, with
     * the same keys the parameter writes read, and sets the correction constants and the reading
     * mode. Parameters that were not read keep their stored value. When a new product serial is
     * read, the device serials are sent again to the licences microservice. Returns 200, or a code
     * of 500 or more for parameters that don't allow using the device.
     */
    public static int manageParametersReadFromTheBoard(Context context, NavigableMap<Integer, String> boardParameters) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int returnCode = BOARD_PARAMETERS_OK;

        // LEDs PWM (hexadecimal): board ids 48-58 are LEDs 1-11, 63 is LED 12
        for (int led = 1; led <= LEDS_NUMBER; led++) {
            int boardId = led == 12 ? 63 : 47 + led;
            String value = boardParameters.get(boardId);
            if (value != null && !"".equals(value.trim())) {
                try {
                    editor.putInt("led" + led, Integer.parseInt(value.trim(), 16));
                } catch (NumberFormatException e) {
                    SmartLog.e(TAG, "Wrong PWM of LED " + led + ": " + value);
                }
            }
        }

        // Wavelength coefficients a1, b1..b5, each split over two parameters (ids 1-12)
        for (int i = 0; i < LAMBDA_COEFFICIENT_PREFERENCES.length; i++) {
            String firstPart = boardParameters.get(1 + 2 * i);
            String secondPart = boardParameters.get(2 + 2 * i);
            if (firstPart == null && secondPart == null) continue;
            String coefficient = (firstPart != null ? firstPart.trim() : "") + (secondPart != null ? secondPart.trim() : "");
            try {
                Double.parseDouble(coefficient);
                editor.putString(context.getString(LAMBDA_COEFFICIENT_PREFERENCES[i]), coefficient);
            } catch (NumberFormatException e) {
                SmartLog.e(TAG, "Wrong wavelength coefficient " + i + ": " + coefficient);
                returnCode = BOARD_PARAMETERS_WRONG_LAMBDA_COEFFICIENTS;
            }
        }

        // Exposition (hexadecimal, id 32)
        String exposition = boardParameters.get(32);
        if (exposition != null && !"".equals(exposition.trim())) {
            try {
                editor.putFloat(context.getString(R.string.exposition_shared_pref), Integer.parseInt(exposition.trim(), 16));
            } catch (NumberFormatException e) {
                SmartLog.e(TAG, "Wrong exposition: " + exposition);
            }
        }

        // Serial numbers and MAC addresses, each split over two parameters
        putJoinedParameter(editor, context.getString(R.string.sensor_sn_shared_pref), boardParameters, 15, 16);
        String oldProductSerial = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
        String productSerial = putJoinedParameter(editor, context.getString(R.string.product_sn_shared_pref), boardParameters, 17, 18);
        putJoinedParameter(editor, context.getString(R.string.ble_mac_shared_pref), boardParameters, 19, 20);
        putJoinedParameter(editor, context.getString(R.string.wifi_mac_shared_pref), boardParameters, 21, 22);

        putParameter(editor, context.getString(R.string.product_type_shared_pref), boardParameters, 23);
        putParameter(editor, context.getString(R.string.hw_version_shared_pref), boardParameters, 24);
        String minAppVersion = putParameter(editor, context.getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), boardParameters, 25);
        putParameter(editor, context.getString(R.string.current_installed_fw_version_shared_pref), boardParameters, 26);
        // The keep-alive interval is stored as the board gives it (hexadecimal)
        putParameter(editor, context.getString(R.string.internal_ping_interval_shared_pref), boardParameters, 60);

        // Reading mode and correction constants
        String readingMode = putParameter(editor, context.getString(R.string.reading_mode_shared_pref), boardParameters, 61);
        if (readingMode != null) {
            try {
                TURN_ONLY_SPECIFICS_LEDS_ON = Integer.parseInt(readingMode) > 0;
            } catch (NumberFormatException e) {
                TURN_ONLY_SPECIFICS_LEDS_ON = false;
            }
        }
        String value = putParameter(editor, context.getString(R.string.correction_constant_shared_pref), boardParameters, 62);
        if (value != null) CORRECTION_FACTOR = value;
        value = putParameter(editor, context.getString(R.string.a_correction_constant_shared_pref), boardParameters, 64);
        if (value != null) CORRECTION_FACTOR_A = value;
        value = putParameter(editor, context.getString(R.string.b_correction_constant_shared_pref), boardParameters, 65);
        if (value != null) CORRECTION_FACTOR_B = value;
        value = putParameter(editor, context.getString(R.string.c_correction_constant_shared_pref), boardParameters, 66);
        if (value != null) CORRECTION_FACTOR_C = value;
        value = putParameter(editor, context.getString(R.string.a_correction_constant_shared_pref_2), boardParameters, 67);
        if (value != null) CORRECTION_FACTOR_A_2 = value;
        value = putParameter(editor, context.getString(R.string.b_correction_constant_shared_pref_2), boardParameters, 68);
        if (value != null) CORRECTION_FACTOR_B_2 = value;
        value = putParameter(editor, context.getString(R.string.c_correction_constant_shared_pref_2), boardParameters, 69);
        if (value != null) CORRECTION_FACTOR_C_2 = value;
        value = putParameter(editor, context.getString(R.string.a_correction_constant_shared_pref_3), boardParameters, 70);
        if (value != null) CORRECTION_FACTOR_A_3 = value;
        value = putParameter(editor, context.getString(R.string.b_correction_constant_shared_pref_3), boardParameters, 71);
        if (value != null) CORRECTION_FACTOR_B_3 = value;
        value = putParameter(editor, context.getString(R.string.c_correction_constant_shared_pref_3), boardParameters, 72);
        if (value != null) CORRECTION_FACTOR_C_3 = value;
        value = putParameter(editor, context.getString(R.string.a_correction_constant_shared_pref_4), boardParameters, 73);
        if (value != null) CORRECTION_FACTOR_A_4 = value;
        value = putParameter(editor, context.getString(R.string.b_correction_constant_shared_pref_4), boardParameters, 74);
        if (value != null) CORRECTION_FACTOR_B_4 = value;
        value = putParameter(editor, context.getString(R.string.c_correction_constant_shared_pref_4), boardParameters, 75);
        if (value != null) CORRECTION_FACTOR_C_4 = value;

        editor.commit();

        if (returnCode == BOARD_PARAMETERS_OK && minAppVersion != null && compareVersions(minAppVersion, appVersion) > 0) {
            SmartLog.e(TAG, "The firmware needs app version " + minAppVersion + " or later (this is " + appVersion + ")");
            returnCode = BOARD_PARAMETERS_APP_VERSION_TOO_OLD;
        }

        if (productSerial != null && !"".equals(productSerial) && !productSerial.equals(oldProductSerial)) {
            Intent intent = new Intent("UPDATE_DEVICE_SERIAL_ON_MICROSERVICE");
            intent.putExtra("SERIAL", productSerial);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        SmartLog.d(TAG, "Parameters read from the board stored (result " + returnCode + ")");
        return returnCode;
    }

    /** Stores one parameter as it is; returns it, or null when it was not read. */
    private static String putParameter(SharedPreferences.Editor editor, String key, NavigableMap<Integer, String> parameters, int id) {
        String value = parameters.get(id);
        if (value == null) return null;
        value = value.trim();
        editor.putString(key, value);
        return value;
    }

    /** Stores a parameter split over two board parameters; returns it, or null when not read. */
    private static String putJoinedParameter(SharedPreferences.Editor editor, String key, NavigableMap<Integer, String> parameters, int firstId, int secondId) {
        String first = parameters.get(firstId);
        String second = parameters.get(secondId);
        if (first == null && second == null) return null;
        String value = (first != null ? first.trim() : "") + (second != null ? second.trim() : "");
        editor.putString(key, value);
        return value;
    }

    /** Compares two dotted versions ("1.8.23"); a part that is not a number counts as 0. */
    private static int compareVersions(String first, String second) {
        String[] firstParts = first.trim().split("\\.");
        String[] secondParts = second.trim().split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int a = i < firstParts.length ? parseIntOrZero(firstParts[i]) : 0;
            int b = i < secondParts.length ? parseIntOrZero(secondParts[i]) : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }

    private static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * PWM the LED (0-based id) is turned on with, "" for an id out of range.
     */
    public static String getLedValue(int ledId) {
        switch (ledId) {
            case 0: return "" + led1CurrentValue;
            case 1: return "" + led2CurrentValue;
            case 2: return "" + led3CurrentValue;
            case 3: return "" + led4CurrentValue;
            case 4: return "" + led5CurrentValue;
            case 5: return "" + led6CurrentValue;
            case 6: return "" + led7CurrentValue;
            case 7: return "" + led8CurrentValue;
            case 8: return "" + led9CurrentValue;
            case 9: return "" + led10CurrentValue;
            case 10: return "" + led11CurrentValue;
            case 11: return "" + led12CurrentValue;
            default: return "";
        }
    }

    /**
     * All the LEDs are turned on with the PWM stored for them.
     */
    public static void resetLedValues(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        setLedValues(preferences, true, true);
    }

    /**
     * Chooses the LEDs for the parameter being analysed. With TURN_ONLY_SPECIFICS_LEDS_ON, only
     * the 280 nm LED (12) is on for the IPT kit and only LEDs 1-11 for the other kits; otherwise
     * every LED is on. The parameter also becomes the current analysis.
     */
    public static void setLedValuesBasedOnParameterToBeAnalyzed(FragmentActivity activity) {
        currentAnalysis = currentParameterToBeAnalyzed;
        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        if (!TURN_ONLY_SPECIFICS_LEDS_ON) {
            setLedValues(preferences, true, true);
        } else if (IPT_PARAM.equals(currentAnalysis)) {
            setLedValues(preferences, false, true);
        } else {
            setLedValues(preferences, true, false);
        }
        SmartLog.d(TAG, "TESTING LED MANAGEMENT: LEDs set for " + currentAnalysis + " (only specific LEDs: " + TURN_ONLY_SPECIFICS_LEDS_ON + ")");
    }

    private static void setLedValues(SharedPreferences preferences, boolean visibleLeds, boolean led280) {
        led1CurrentValue = visibleLeds ? preferences.getInt("led1", 0) : 0;
        led2CurrentValue = visibleLeds ? preferences.getInt("led2", 0) : 0;
        led3CurrentValue = visibleLeds ? preferences.getInt("led3", 0) : 0;
        led4CurrentValue = visibleLeds ? preferences.getInt("led4", 0) : 0;
        led5CurrentValue = visibleLeds ? preferences.getInt("led5", 0) : 0;
        led6CurrentValue = visibleLeds ? preferences.getInt("led6", 0) : 0;
        led7CurrentValue = visibleLeds ? preferences.getInt("led7", 0) : 0;
        led8CurrentValue = visibleLeds ? preferences.getInt("led8", 0) : 0;
        led9CurrentValue = visibleLeds ? preferences.getInt("led9", 0) : 0;
        led10CurrentValue = visibleLeds ? preferences.getInt("led10", 0) : 0;
        led11CurrentValue = visibleLeds ? preferences.getInt("led11", 0) : 0;
        led12CurrentValue = led280 ? preferences.getInt("led12", 0) : 0;
    }

    /**
     * Battery percentage (as text) of a battery voltage: in mV on Smart V3 boards, in hundredths
     * of a volt on the older ones. 3.3 V is 0 %, 4.2 V is 100 %; a charging battery may read more.
     * The voltage is kept as the current one, for the battery reports.
     */
    public static String computeBatteryPercentage(String voltage) {
        currentBatteryVolt = voltage.trim();
        float volts = Float.parseFloat(voltage.trim()) / (IS_SMART_V3 ? 1000f : 100f);
        float percentage = (volts - 3.3f) / (4.2f - 3.3f) * 100f;
        if (percentage < 0) percentage = 0;
        return "" + Math.round(percentage);
    }

    /**
     * Charge counter of the battery (hexadecimal in the characteristic) as a number; the previous
     * and the current value are kept to tell whether the battery is charging.
     */
    public static int computeChargeValueDec(String value) {
        int charge = Integer.parseInt(value.trim(), 16);
        previousCharge = currentCharge;
        currentCharge = charge;
        return charge;
    }

    /**
     * -1 when the phone has no Bluetooth, 0 when it is off, 1 when it is on.
     */
    public static int checkIfBLEIsEnabled(HomeActivity activity) {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null) return -1;
        return adapter.isEnabled() ? 1 : 0;
    }

    /**
     * Asks the user to turn Bluetooth on; the answer comes back with REQUEST_ENABLE_BT.
     */
    @SuppressWarnings("deprecation")
    public static void enableBluetooth(AppCompatActivity activity) {
        try {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
        } catch (SecurityException e) {
            SmartLog.e(TAG, "Bluetooth permission missing: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Requests to the backend (plain JSON, encrypted by the caller)
    // ---------------------------------------------------------------------------------------------

    private static String usernameRequest(String username) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /** Licences of the user (/lb). */
    public static String createLicensesJsonRequest(String username) {
        return usernameRequest(username);
    }

    /** Backup service status of the user (/gb). */
    public static String createBackupServiceStatusJsonRequest(String username) {
        return usernameRequest(username);
    }

    /** Smart Ring test service status of the user (/gsr). */
    public static String createSmartRingStatusJsonRequest(String username) {
        return usernameRequest(username);
    }

    /** User data kept by the microservice (/gud). */
    public static String createGetUserDataJsonRequest(String username) {
        return usernameRequest(username);
    }

    /** Conditions the user accepted (/gc). */
    public static String createAcceptedConditionsJsonRequest(String username) {
        return usernameRequest(username);
    }

    /** Products catalogue for the user (/c4). */
    public static String createCatalogueJsonRequest(String username) {
        return usernameRequest(username);
    }

    /** New phone number of the user (/upn). */
    public static String createSendPhoneNumberJsonRequest(String username, String phoneNumber) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        request.addProperty("user_phone", phoneNumber);
        return request.toString();
    }

    /** Credentials of the user (/up). */
    public static String createSendPwdJsonRequest(String username, String password) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        request.addProperty("password", password);
        return request.toString();
    }

    /** Edited profile of the user (/uud). */
    public static String createUpdateExistingUserDataJsonRequest(String username, String name, String surname, String email, String institution, String phone, String country) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        request.addProperty("userFirstName", name);
        request.addProperty("userLastName", surname);
        request.addProperty("userEmail", email);
        request.addProperty("userInstitution", institution);
        request.addProperty("userPhone", phone);
        request.addProperty("userCountry", country);
        request.addProperty("kind", "WINE");
        return request.toString();
    }

    /** Invitation of a friend to the app (/r). */
    public static String createSharePlatformJsonRequest(String requestId, User user, String deviceSerialNumber, String language, String friendName, String friendEmail) {
        JsonObject request = new JsonObject();
        request.addProperty("id", requestId);
        request.addProperty("username", user.getmUsername());
        request.addProperty("userFirstName", user.getmFirstName());
        request.addProperty("userLastName", user.getmLastName());
        request.addProperty("userEmail", user.getmEmail());
        request.addProperty("serial", deviceSerialNumber);
        request.addProperty("language", language);
        request.addProperty("friendName", friendName);
        request.addProperty("friendEmail", friendEmail);
        request.addProperty("kind", "WINE");
        return request.toString();
    }

    /** Order of products (/o); orderContent is the JSON of the order. */
    public static String createOrderJsonRequest(String requestId, User user, String deviceSerialNumber, String language, String orderContent) {
        JsonObject request = new JsonObject();
        request.addProperty("id", requestId);
        request.addProperty("username", user.getmUsername());
        request.addProperty("userFirstName", user.getmFirstName());
        request.addProperty("userLastName", user.getmLastName());
        request.addProperty("userEmail", user.getmEmail());
        request.addProperty("userPhone", user.getPhoneNumber());
        request.addProperty("userInstitution", user.getmInstitution());
        request.addProperty("userCountry", user.getCountry());
        request.addProperty("serial", deviceSerialNumber);
        request.addProperty("language", language);
        request.addProperty("kind", "WINE");
        request.add("order", new JsonParser().parse(orderContent));
        return request.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Diagnostics reports
    // ---------------------------------------------------------------------------------------------

    /**
     * Common part of the reports of the diagnostic server (v. 1): type, device, user, time and app.
     */
    private static JsonObject createDiagnosticsReport(Context context, String reportType) {
        JsonObject report = new JsonObject();
        report.addProperty("report_type", reportType);
        String serial = "";
        String username = "";
        String uuid = "";
        try {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            serial = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
            User user = new MainDbDataSource(context).getSignedInUser();
            if (user != null) {
                username = user.getmUsername();
                uuid = user.getUuid();
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "DIAGNOSTICS: user or device not available for the report: " + e.getMessage());
        }
        report.addProperty("serial", serial);
        report.addProperty("username", username);
        report.addProperty("uuid", uuid);
        report.addProperty("date", getDateTime());
        report.addProperty("timestamp", System.currentTimeMillis());
        report.addProperty("kind", "WINE");
        report.addProperty("app_version", appVersion);
        report.addProperty("os_version", Build.VERSION.RELEASE);
        return report;
    }

    public static String createDiagnosticsBatteryJson(Context context, String battery) {
        JsonObject report = createDiagnosticsReport(context, BATTERY);
        report.addProperty("battery", battery);
        report.addProperty("battery_voltage", currentBatteryVolt);
        report.addProperty("charging", isCharging);
        return report.toString();
    }

    public static String createDiagnosticsTemperature1Json(Context context) {
        JsonObject report = createDiagnosticsReport(context, TEMPERATURE1);
        report.addProperty("sensor", 1);
        report.addProperty("temperature", currentTemperatureSensor1);
        return report.toString();
    }

    public static String createDiagnosticsTemperature2Json(Context context) {
        JsonObject report = createDiagnosticsReport(context, TEMPERATURE2);
        report.addProperty("sensor", 2);
        report.addProperty("temperature", currentTemperatureSensor2);
        return report.toString();
    }

    /** Dark spectrum of the diagnostics. */
    public static String createDiagnosticsDarkJson(FragmentActivity activity, String darkValues) {
        JsonObject report = createDiagnosticsReport(activity, DARK);
        report.addProperty("dark", darkValues);
        report.addProperty("acquisition_timestamp", darkAcquisitionTimestamp);
        report.addProperty("temperature1", darkAcquisitionTemperature1);
        report.addProperty("temperature2", darkAcquisitionTemperature2);
        report.addProperty("battery", darkAcquisitionBattery);
        return report.toString();
    }

    /** Reference spectrum of the diagnostics or of an analysis, with the kit data. */
    public static String createDiagnosticsRefJson(FragmentActivity activity, String refValues, String category, int calibrationGrade, String calibrationParameters,
                                                  float upperThreshold, float lowerThreshold, String kitType, String batch, String box, String ref,
                                                  String bestBefore, float lambda) {
        JsonObject report = createDiagnosticsReport(activity, REF);
        report.addProperty("ref", refValues);
        report.addProperty("category", category);
        report.addProperty("calibration_grade", calibrationGrade);
        report.addProperty("calibration_parameters", calibrationParameters);
        addNumber(report, "upper_threshold", upperThreshold);
        addNumber(report, "lower_threshold", lowerThreshold);
        report.addProperty("kit_type", kitType);
        report.addProperty("batch", batch);
        report.addProperty("box", box);
        report.addProperty("kit_ref", ref);
        report.addProperty("best_before", bestBefore);
        addNumber(report, "lambda", lambda);
        report.addProperty("temperature1", currentTemperatureSensor1);
        report.addProperty("temperature2", currentTemperatureSensor2);
        report.addProperty("battery", currentBattery);
        return report.toString();
    }

    /** Device data after the diagnostics: firmware, parameters and settings. */
    public static String createDiagnosticsGeneralInfoJson(FragmentActivity activity) {
        JsonObject report = createDiagnosticsReport(activity, GENERAL_INFO);
        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        report.addProperty("fw_host", hostFirmwareVersion);
        report.addProperty("fw_wifi", wifiFirmwareVersion);
        report.addProperty("fw_ble", bleFirmwareVersion);
        report.addProperty("sensor_serial", preferences.getString(activity.getString(R.string.sensor_sn_shared_pref), ""));
        report.addProperty("ble_mac", preferences.getString(activity.getString(R.string.ble_mac_shared_pref), ""));
        report.addProperty("wifi_mac", preferences.getString(activity.getString(R.string.wifi_mac_shared_pref), ""));
        report.addProperty("product_type", preferences.getString(activity.getString(R.string.product_type_shared_pref), ""));
        report.addProperty("hw_version", preferences.getString(activity.getString(R.string.hw_version_shared_pref), ""));
        JsonArray lambdaCoefficients = new JsonArray();
        for (int i = 0; i < LAMBDA_COEFFICIENT_PREFERENCES.length; i++) {
            lambdaCoefficients.add(preferences.getString(activity.getString(LAMBDA_COEFFICIENT_PREFERENCES[i]), defaultConstantsForLambdas[i] + ""));
        }
        report.add("lambdas_coefficients", lambdaCoefficients);
        JsonArray ledsPwm = new JsonArray();
        for (int led = 1; led <= LEDS_NUMBER; led++) {
            ledsPwm.add(preferences.getInt("led" + led, 0));
        }
        report.add("leds_pwm", ledsPwm);
        report.addProperty("exposition", preferences.getFloat(activity.getString(R.string.exposition_shared_pref), 250));
        report.addProperty("reading_mode", preferences.getString(activity.getString(R.string.reading_mode_shared_pref), ""));
        report.addProperty("correction_constant", CORRECTION_FACTOR);
        report.addProperty("thermostatation", preferences.getBoolean(activity.getString(R.string.thermostatation_toggle_shared_pref), thermostatation));
        report.addProperty("thermostatation_temperature", preferences.getInt(activity.getString(R.string.thermostatation_temperature_shared_pref), thermostatationTemperature));
        report.addProperty("thermostatation_threshold", preferences.getInt(activity.getString(R.string.thermostatation_threshold_shared_pref), thermostatationThreshold));
        report.addProperty("internal_ping_interval", preferences.getString(activity.getString(R.string.internal_ping_interval_shared_pref), internalPingInterval));
        return report.toString();
    }

    /** Error event of the device (e.g. BLE_DISCONNECTION_EVENT). */
    public static String createDiagnosticsErrorJson(Context context, String event) {
        JsonObject report = createDiagnosticsReport(context, ERROR);
        report.addProperty("error", event);
        report.addProperty("temperature1", currentTemperatureSensor1);
        report.addProperty("temperature2", currentTemperatureSensor2);
        report.addProperty("battery", currentBattery);
        return report.toString();
    }

    /** Logout of the user. */
    public static String createDiagnosticsLogoutNotificationJson(Context context) {
        JsonObject report = createDiagnosticsReport(context, LOGOUT);
        report.addProperty("event", LOGOUT);
        return report.toString();
    }

    /** Adds a number, or "n.a." when it is not finite (NaN, infinity). */
    private static void addNumber(JsonObject object, String key, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            object.addProperty(key, "n.a.");
        } else {
            object.addProperty(key, value);
        }
    }

    private static JsonObject sessionReport(String serial, String uuid, String sessionType, String tags) {
        JsonObject report = new JsonObject();
        report.addProperty("session_id", currentSessionId);
        report.addProperty("serial", serial);
        report.addProperty("uuid", uuid);
        report.addProperty("kind", "WINE");
        report.addProperty("session_type", sessionType);
        report.addProperty("tags", tags);
        return report;
    }

    /**
     * Context information (v. 2) of the device, such as battery or temperature ("info" report).
     */
    public static String createDiagnosticsContextInfoJson(String uuid, String serial, String contextName, String infoJson) {
        long timeUtc = System.currentTimeMillis();
        JsonObject report = new JsonObject();
        report.addProperty("session_id", currentSessionId);
        report.addProperty("serial", serial);
        report.addProperty("uuid", uuid);
        report.addProperty("time_utc", timeUtc);
        report.addProperty("time_local", timeUtc + TimeZone.getDefault().getOffset(timeUtc));
        report.addProperty("kind", "WINE");
        report.addProperty("context", contextName);
        report.add("data", new JsonParser().parse(infoJson));
        return report.toString();
    }

    /** Summary (v. 2) of an analysis or test session ("session" report). */
    public static String createDiagnosticsSessionJsonV2(String serial, String userType, String uuid, long sessionStartTimestamp, long sessionEndTimestamp,
                                                        String colExecution, int readingsNumber, String experimentMethodId, String bestBefore,
                                                        float minDarkValue, float maxDarkValue, float minAbsValue, float maxAbsValue, float lambda,
                                                        int calibrationGrade, String calibrationParameters, float upperThreshold, float lowerThreshold,
                                                        String batch, String box, String ref, String qrCodeContent, int interruptedAndResumed,
                                                        JsonArray samples, String sessionType, String tags, int qrCodeNumberOfUses) {
        JsonObject report = sessionReport(serial, uuid, sessionType, tags);
        report.addProperty("user_type", userType);
        report.addProperty("start_ts", sessionStartTimestamp);
        report.addProperty("end_ts", sessionEndTimestamp);
        report.addProperty("execution", colExecution);
        report.addProperty("readings_number", readingsNumber);
        report.addProperty("method_id", experimentMethodId);
        report.addProperty("best_before", bestBefore);
        addNumber(report, "dark_min", minDarkValue);
        addNumber(report, "dark_max", maxDarkValue);
        addNumber(report, "abs_min", minAbsValue);
        addNumber(report, "abs_max", maxAbsValue);
        addNumber(report, "lambda", lambda);
        report.addProperty("calibration_grade", calibrationGrade);
        report.addProperty("calibration_parameters", calibrationParameters);
        addNumber(report, "upper_threshold", upperThreshold);
        addNumber(report, "lower_threshold", lowerThreshold);
        report.addProperty("batch", batch);
        report.addProperty("box", box);
        report.addProperty("ref", ref);
        report.addProperty("qr_code", qrCodeContent);
        report.addProperty("qr_code_uses", qrCodeNumberOfUses);
        report.addProperty("interrupted_and_resumed", interruptedAndResumed);
        report.add("samples", samples);
        report.addProperty("app_version", appVersion);
        return report.toString();
    }

    /** Temperatures and battery (v. 2) during a session ("general_info" report). */
    public static String createDiagnosticsSessionGeneralInfoJson(String serial, String uuid, String temperature1AtStart, String temperature2AtStart,
                                                                 String batteryAtStart, String batteryAtEnd, String minTemperature1, String maxTemperature1,
                                                                 String minTemperature2, String maxTemperature2, String minBattery, String maxBattery,
                                                                 String sessionType, String tags) {
        JsonObject report = sessionReport(serial, uuid, sessionType, tags);
        report.addProperty("temperature1_start", temperature1AtStart);
        report.addProperty("temperature2_start", temperature2AtStart);
        report.addProperty("battery_start", batteryAtStart);
        report.addProperty("battery_end", batteryAtEnd);
        report.addProperty("temperature1_min", minTemperature1);
        report.addProperty("temperature1_max", maxTemperature1);
        report.addProperty("temperature2_min", minTemperature2);
        report.addProperty("temperature2_max", maxTemperature2);
        report.addProperty("battery_min", minBattery);
        report.addProperty("battery_max", maxBattery);
        return report.toString();
    }

    /** Settings of the device (v. 2) during a session ("smart_device" report). */
    public static String createDiagnosticsSessionSmartDataJson(String serial, String uuid, double a1, double b1, double b2, double b3, double b4, double b5,
                                                               int led1, int led2, int led3, int led4, int led5, int led6, int led7, int led8,
                                                               int led9, int led10, int led11, int led12, float exposition, String readingMode,
                                                               int average, String internalPingInterval, int filter, int gain, String sensorSerial,
                                                               String bleMac, String wifiMac, String productType, String hwVersion, String minAppVersion,
                                                               int thermostatationEnabled, int thermostatationTemperature, int thermostatationThreshold,
                                                               int autoUploadToCloud, String sessionType, String tags) {
        JsonObject report = sessionReport(serial, uuid, sessionType, tags);
        JsonArray lambdaCoefficients = new JsonArray();
        for (double coefficient : new double[]{a1, b1, b2, b3, b4, b5}) {
            lambdaCoefficients.add(coefficient);
        }
        report.add("lambdas_coefficients", lambdaCoefficients);
        JsonArray ledsPwm = new JsonArray();
        for (int pwm : new int[]{led1, led2, led3, led4, led5, led6, led7, led8, led9, led10, led11, led12}) {
            ledsPwm.add(pwm);
        }
        report.add("leds_pwm", ledsPwm);
        report.addProperty("exposition", exposition);
        report.addProperty("reading_mode", readingMode);
        report.addProperty("average", average);
        report.addProperty("internal_ping_interval", internalPingInterval);
        report.addProperty("filter", filter);
        report.addProperty("gain", gain);
        report.addProperty("sensor_serial", sensorSerial);
        report.addProperty("ble_mac", bleMac);
        report.addProperty("wifi_mac", wifiMac);
        report.addProperty("product_type", productType);
        report.addProperty("hw_version", hwVersion);
        report.addProperty("min_app_version", minAppVersion);
        report.addProperty("fw_host", hostFirmwareVersion);
        report.addProperty("fw_wifi", wifiFirmwareVersion);
        report.addProperty("fw_ble", bleFirmwareVersion);
        report.addProperty("thermostatation", thermostatationEnabled);
        report.addProperty("thermostatation_temperature", thermostatationTemperature);
        report.addProperty("thermostatation_threshold", thermostatationThreshold);
        report.addProperty("auto_upload_to_cloud", autoUploadToCloud);
        JsonObject correctionConstants = new JsonObject();
        correctionConstants.addProperty("k", CORRECTION_FACTOR);
        correctionConstants.addProperty("a", CORRECTION_FACTOR_A);
        correctionConstants.addProperty("b", CORRECTION_FACTOR_B);
        correctionConstants.addProperty("c", CORRECTION_FACTOR_C);
        correctionConstants.addProperty("a_2", CORRECTION_FACTOR_A_2);
        correctionConstants.addProperty("b_2", CORRECTION_FACTOR_B_2);
        correctionConstants.addProperty("c_2", CORRECTION_FACTOR_C_2);
        correctionConstants.addProperty("a_3", CORRECTION_FACTOR_A_3);
        correctionConstants.addProperty("b_3", CORRECTION_FACTOR_B_3);
        correctionConstants.addProperty("a_4", CORRECTION_FACTOR_A_4);
        correctionConstants.addProperty("b_4", CORRECTION_FACTOR_B_4);
        correctionConstants.addProperty("c_4", CORRECTION_FACTOR_C_4);
        report.add("correction_constants", correctionConstants);
        return report.toString();
    }

    /**
     * The user (v. 2) of a session ("user" report): type, services, licences, predefined methods
     * and how much the app is used.
     */
    public static String createDiagnosticsSessionUserInfoJson(String uuid, String userType, MainDbDataSource dbDataSource, String cloudStatus,
                                                              String backupStatus, String smartRingTestStatus, String goldStatus,
                                                              String predefinedExperimentsJson, ArrayList<String> licenses, String sessionType, String tags) {
        JsonObject report = new JsonObject();
        report.addProperty("session_id", currentSessionId);
        report.addProperty("uuid", uuid);
        report.addProperty("kind", "WINE");
        report.addProperty("user_type", userType);
        report.addProperty("session_type", sessionType);
        report.addProperty("tags", tags);
        report.addProperty("cloud_status", cloudStatus);
        report.addProperty("backup_status", backupStatus);
        report.addProperty("smart_ring_test_status", smartRingTestStatus);
        report.addProperty("gold_status", goldStatus);
        report.addProperty("app_version", appVersion);
        report.addProperty("language", Locale.getDefault().getLanguage());
        JsonArray licensesArray = new JsonArray();
        for (String license : licenses) {
            licensesArray.add(license);
        }
        report.add("licenses", licensesArray);
        JsonArray predefinedMethods = new JsonArray();
        try {
            JsonArray experiments = new JsonParser().parse(predefinedExperimentsJson).getAsJsonObject().getAsJsonArray("experiments");
            for (JsonElement experiment : experiments) {
                predefinedMethods.add(experiment.getAsJsonObject().get("id").getAsString());
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "TEST_NEW_SESSION_DATA: predefined experiments not readable");
        }
        report.add("predefined_methods", predefinedMethods);
        try {
            User user = dbDataSource.getSignedInUser();
            report.addProperty("country", user != null ? user.getCountry() : "");
            report.addProperty("analyses_number", dbDataSource.countAllAnalysis());
            report.addProperty("color_sessions_number", dbDataSource.getNumberOfColorSessions());
            report.addProperty("cloud_uploads_number", dbDataSource.getNumberOfCloudUploads());
        } catch (Exception e) {
            SmartLog.e(TAG, "TEST_NEW_SESSION_DATA: user statistics not available");
        }
        return report.toString();
    }

    /** Dark spectrum (v. 2) of a session ("dark" report). */
    public static String createDiagnosticsSessionDarkDataJson(String serial, String interpolatedValues, String rawValues, String lambdas,
                                                              String temperature1, String temperature2, String battery, long acquisitionTimestamp,
                                                              String uuid, String sessionType, String tags) {
        JsonObject report = sessionReport(serial, uuid, sessionType, tags);
        report.addProperty("dark", interpolatedValues);
        report.addProperty("dark_raw", rawValues);
        report.addProperty("lambdas", lambdas);
        report.addProperty("temperature1", temperature1);
        report.addProperty("temperature2", temperature2);
        report.addProperty("battery", battery);
        report.addProperty("acquisition_ts", acquisitionTimestamp);
        return report.toString();
    }

    /**
     * One reference spectrum (v. 2) of a session, an element of the "refs" report; "ref" holds
     * the interpolated values.
     */
    public static String createDiagnosticsRefJsonForSession(String serial, String experimentMethodId, String interpolatedValues, String rawValues,
                                                            String lambdas, String temperature1, String temperature2, String battery,
                                                            long acquisitionTimestamp, String uuid, String sessionType, String tags,
                                                            String sequenceNumber) {
        JsonObject report = sessionReport(serial, uuid, sessionType, tags);
        report.addProperty("method_id", experimentMethodId);
        report.addProperty("ref", interpolatedValues);
        report.addProperty("ref_raw", rawValues);
        report.addProperty("lambdas", lambdas);
        report.addProperty("temperature1", temperature1);
        report.addProperty("temperature2", temperature2);
        report.addProperty("battery", battery);
        report.addProperty("acquisition_ts", acquisitionTimestamp);
        report.addProperty("sequence_number", sequenceNumber);
        return report.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Backend calls
    // ---------------------------------------------------------------------------------------------

    /**
     * POSTs {key: encryptOtaRequest(plainBody)} to the URL like every backend call of the app.
     * Returns the response code and, on 200, the body (lines joined); throws on network errors.
     */
    private static String[] postEncryptedRequest(String urlString, String key, String plainBody, int connectTimeout, int readTimeout) throws Exception {
        JsonObject requestObject = new JsonObject();
        requestObject.addProperty(key, NetworkCommunicationUtils.encryptOtaRequest(plainBody));
        byte[] postData = requestObject.toString().getBytes(StandardCharsets.UTF_8);
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] encodedAuth = Base64.encodeBase64(API_CREDENTIALS.getBytes());
        connection.setRequestProperty("Authorization", "Basic " + new String(encodedAuth));
        try {
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(postData);
            }
            int responseCode = connection.getResponseCode();
            String responseBody = "";
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
                responseBody = response.toString();
            }
            return new String[]{"" + responseCode, responseBody};
        } finally {
            connection.disconnect();
        }
    }

    private static String[] postEncryptedRequest(String urlString, String key, String plainBody) throws Exception {
        return postEncryptedRequest(urlString, key, plainBody, NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT, NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
    }

    /**
     * Uploads one report to the diagnostic server on a worker thread and clears
     * waitingForADiagnosticReportUpload when done, whatever the outcome.
     */
    private static void uploadReportToDiagnosticsServer(final String path, final String report) {
        new Thread(() -> {
            try {
                String[] response = postEncryptedRequest(DIAGNOSTICS_SERVER_URL + path, path, report);
                if (Integer.parseInt(response[0]) == HttpURLConnection.HTTP_OK) {
                    SmartLog.d(TAG, "DIAGNOSTICS: report uploaded to /" + path);
                } else {
                    SmartLog.e(TAG, "DIAGNOSTICS: the upload to /" + path + " answered " + response[0]);
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "DIAGNOSTICS: error uploading the report to /" + path + ": " + e.getMessage());
            } finally {
                waitingForADiagnosticReportUpload = false;
            }
        }).start();
    }

    public static void uploadDiagnosticsErrorDataToBackend(Context context, String report) {
        uploadReportToDiagnosticsServer("de", report);
    }

    public static void uploadDiagnosticsBatteryDataToBackend(Context context, String report) {
        uploadReportToDiagnosticsServer("dba", report);
    }

    public static void uploadDiagnosticsTemperature1DataToBackend(Context context, String report) {
        uploadReportToDiagnosticsServer("dt1", report);
    }

    public static void uploadDiagnosticsTemperature2DataToBackend(Context context, String report) {
        uploadReportToDiagnosticsServer("dt2", report);
    }

    public static void uploadDiagnosticsDarkDataToBackend(Context context, String report) {
        uploadReportToDiagnosticsServer("ddk", report);
    }

    public static void uploadDiagnosticsRefDataToBackend(Context context, String report) {
        uploadReportToDiagnosticsServer("drf", report);
    }

    public static void uploadDiagnosticsGeneralInfoDataToBackend(Context context, String report) {
        uploadReportToDiagnosticsServer("dgi", report);
    }

    public static void uploadLogoutDataToBackend(Context context, String report) {
        uploadReportToDiagnosticsServer("dlo", report);
    }

    /** Report of the diagnostic server v. 2 (session, refs, event, info ...). */
    public static void uploadDiagnosticsReport(Context context, String report) {
        uploadReportToDiagnosticsServer("dr", report);
    }

    /**
     * Sends the push notifications token of the user to the microservice, on a worker thread.
     */
    public static void sendFcmTokenToServer(final String username, final String token) {
        if (IS_DEMO || DETACH_CLOUD) return;
        new Thread(() -> {
            try {
                JsonObject request = new JsonObject();
                request.addProperty("username", username);
                request.addProperty("token", token);
                request.addProperty("kind", "WINE");
                String[] response = postEncryptedRequest(MICROSERVICE_URL + "ft", "ft", request.toString());
                SmartLog.d(TAG, "FCM token sent to the microservice: " + response[0]);
            } catch (Exception e) {
                SmartLog.e(TAG, "Error sending the FCM token: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Country of the user kept by the microservice, "" on any failure. Call it from a worker
     * thread.
     */
    public static String retrieveCountryFromMicroservice(String username) {
        if (IS_DEMO || DETACH_CLOUD || !NetworkCommunicationUtils.isOnline) return "";
        try {
            String[] response = postEncryptedRequest(MICROSERVICE_URL + "guc", "guc", usernameRequest(username));
            if (Integer.parseInt(response[0]) == HttpURLConnection.HTTP_OK) {
                String reply = NetworkCommunicationUtils.decryptOtaRequest(response[1]);
                JsonObject country = new JsonParser().parse(reply).getAsJsonObject();
                if (country.has("userCountry") && !country.get("userCountry").isJsonNull()) {
                    return country.get("userCountry").getAsString();
                }
            } else {
                SmartLog.e(TAG, "Error retrieving the user country: " + response[0]);
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "Error retrieving the user country: " + e.getMessage());
        }
        return "";
    }

    /**
     * Sends the app, its version and the Android version of the user to the microservice (/ua).
     * Offline, or when the upload fails, the request is kept in the preferences
     * (app_updated_while_offline_shared_pref + "_" + username), which InternetConnectionMonitorService
     * sends once the phone is online.
     */
    public static void uploadAppVersionsToMicroservice(MainDbDataSource dbDataSource, SharedPreferences preferences, Context context) {
        if (IS_DEMO || DETACH_CLOUD) return;
        User user = dbDataSource.getSignedInUser();
        if (user == null) return;
        String username = user.getmUsername();
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        request.addProperty("kind", "WINE");
        request.addProperty("appVersion", appVersion);
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            SmartLog.e(TAG, "App version code not available");
        }
        request.addProperty("appVersionCode", versionCode);
        request.addProperty("os", "android");
        request.addProperty("osVersion", Build.VERSION.RELEASE);
        request.addProperty("date", System.currentTimeMillis());
        String pendingKey = context.getString(R.string.app_updated_while_offline_shared_pref) + "_" + username;
        sendOrKeepForLater(MICROSERVICE_URL + "ua", "ua", request.toString(), preferences, pendingKey);
    }

    /**
     * Sends the serials of the devices used on this phone (those in the diagnostics table) to the
     * microservice (/ud). Offline, or when the upload fails, the request is kept in the
     * preferences (serials_updated_while_offline_shared_pref + "_" + username) for
     * InternetConnectionMonitorService.
     */
    public static void uploadDevicesSerialsToMicroservice(MainDbDataSource dbDataSource, SharedPreferences preferences, Context context) {
        if (IS_DEMO || DETACH_CLOUD) return;
        User user = dbDataSource.getSignedInUser();
        if (user == null) return;
        String username = user.getmUsername();
        JsonArray serials = new JsonArray();
        try {
            SQLiteDatabase database = dbDataSource.getDbHelper().openDb();
            Cursor cursor = database.rawQuery("SELECT DISTINCT product_serial FROM diagnostics WHERE product_serial <> ?", new String[]{""});
            while (cursor.moveToNext()) {
                serials.add(cursor.getString(0));
            }
            cursor.close();
            dbDataSource.getDbHelper().closeDb(database);
        } catch (Exception e) {
            SmartLog.e(TAG, "TEST_SERIALS: serials not readable: " + e.getMessage());
        }
        String currentSerial = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
        if (!"".equals(currentSerial) && !serials.contains(new JsonPrimitive(currentSerial))) {
            serials.add(currentSerial);
        }
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        request.addProperty("kind", "WINE");
        request.add("serials", serials);
        request.addProperty("date", System.currentTimeMillis());
        String pendingKey = context.getString(R.string.serials_updated_while_offline_shared_pref) + "_" + username;
        sendOrKeepForLater(MICROSERVICE_URL + "ud", "ud", request.toString(), preferences, pendingKey);
    }

    /**
     * Posts the request on a worker thread when online; offline, or on failure, it is kept in the
     * preferences under pendingKey, and the key is emptied once the request is accepted.
     */
    private static void sendOrKeepForLater(final String url, final String key, final String request, final SharedPreferences preferences, final String pendingKey) {
        if (!NetworkCommunicationUtils.isOnline) {
            preferences.edit().putString(pendingKey, request).commit();
            SmartLog.d(TAG, "Offline: request for " + url + " kept for later");
            return;
        }
        new Thread(() -> {
            boolean sent = false;
            try {
                String[] response = postEncryptedRequest(url, key, request);
                sent = Integer.parseInt(response[0]) == HttpURLConnection.HTTP_OK;
                if (!sent) SmartLog.e(TAG, "Error sending to " + url + ": " + response[0]);
            } catch (Exception e) {
                SmartLog.e(TAG, "Error sending to " + url + ": " + e.getMessage());
            }
            preferences.edit().putString(pendingKey, sent ? "" : request).commit();
        }).start();
    }

    /**
     * Tells the backup service which backed up results the user deleted (the comma separated
     * record tokens in deleted_results_while_offline), on a worker thread. When the service
     * accepts them the list is emptied in the database and the backup sync may start.
     */
    public static void markDeletedResultsOnDbBackupMicroservice(final MainDbDataSource dbDataSource, final User user) {
        if (IS_DEMO || DETACH_CLOUD || user == null) return;
        final String deletedResults = user.getDeletedResultsWhileOffline();
        if (deletedResults == null || "".equals(deletedResults) || !NetworkCommunicationUtils.isOnline) return;
        new Thread(() -> {
            try {
                JsonObject request = new JsonObject();
                request.addProperty("uuid", user.getUuid());
                request.addProperty("kind", "WINE");
                request.addProperty("recordTokens", deletedResults);
                String[] response = postEncryptedRequest(BACKUP_SERVICE_URL + "del", "del", request.toString(),
                        NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT_APPS_DB_BACKUP, NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT_APPS_DB_BACKUP);
                if (Integer.parseInt(response[0]) == HttpURLConnection.HTTP_OK) {
                    dbDataSource.updateUserDeletedResultsInDb(user.getmId(), "");
                    SmartLog.d(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: deleted results marked on the backup service: " + deletedResults);
                } else {
                    SmartLog.e(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: error marking the deleted results: " + response[0]);
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: error marking the deleted results: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Starts the backup sync service when the user can use it: not in demo or detached mode,
     * online, terms accepted, backup service active (backup_enabled_shared_pref), no results
     * deleted while offline still to be sent (they are sent first) and the service not already
     * running.
     */
    public static void checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(User user, Context context) {
        if (IS_DEMO || DETACH_CLOUD || user == null || !NetworkCommunicationUtils.isOnline) return;
        String acceptedConditions = user.getAcceptedConditions();
        if (acceptedConditions == null || "".equals(acceptedConditions) || "{}".equals(acceptedConditions)) {
            SmartLog.d(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: conditions not accepted yet, no sync");
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        if (!preferences.getBoolean(context.getString(R.string.backup_enabled_shared_pref), false)) {
            SmartLog.d(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: backup service not active, no sync");
            return;
        }
        String deletedResults = user.getDeletedResultsWhileOffline();
        if (deletedResults != null && !"".equals(deletedResults)) {
            SmartLog.d(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: sending the deleted results before the sync");
            markDeletedResultsOnDbBackupMicroservice(new MainDbDataSource(context), user);
            return;
        }
        if (isServiceRunning(context, SyncDbBackupWithMicroserviceService2.class)) {
            SmartLog.d(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: sync already running");
            return;
        }
        try {
            context.startService(new Intent(context, SyncDbBackupWithMicroserviceService2.class));
        } catch (Exception e) {
            SmartLog.e(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: the sync service can't be started: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Database
    // ---------------------------------------------------------------------------------------------

    /**
     * Brings a database made by an older version of the app up to date: every table of
     * DatabaseHelper that is missing is created, every missing column is added (NOT NULL columns
     * get an empty default).
     */
    public static void checkIfItIsNecessaryToUpdateTheDatabase(MainDbDataSource dbDataSource) {
        String[][] tables = {
                {DatabaseHelper.TABLE_DIAGNOSTICS, DatabaseHelper.CREATE_TABLE_DIAGNOSTICS},
                {DatabaseHelper.TABLE_REPORTS_NOT_UPLOADED, DatabaseHelper.CREATE_TABLE_REPORTS_NOT_UPLOADED},
                {DatabaseHelper.TABLE_SESSION, DatabaseHelper.CREATE_TABLE_SESSION},
                {DatabaseHelper.TABLE_USERS, DatabaseHelper.CREATE_TABLE_USERS},
                {DatabaseHelper.TABLE_USER_LICENSES, DatabaseHelper.CREATE_TABLE_USER_LICENSES},
                {DatabaseHelper.TABLE_COMPOSER_EXPERIMENTS, DatabaseHelper.CREATE_TABLE_COMPOSER_EXPERIMENTS},
                {DatabaseHelper.TABLE_CALIBRATION, DatabaseHelper.CREATE_TABLE_CALIBRATION},
                {DatabaseHelper.TABLE_EXPERIMENTS_RESULTS, DatabaseHelper.CREATE_TABLE_EXPERIMENTS_RESULTS},
                {DatabaseHelper.TABLE_NOTIFICATIONS, DatabaseHelper.CREATE_TABLE_NOTIFICATIONS},
                {DatabaseHelper.TABLE_DELTA_E_REFERENCES, DatabaseHelper.CREATE_TABLE_DELTA_E_REFERENCES}};
        try {
            for (String[] table : tables) {
                if (!dbDataSource.tableExists(table[0])) {
                    SmartLog.d(TAG, "Table " + table[0] + " missing: creating it");
                    dbDataSource.addTableToDatabase(table[1]);
                    continue;
                }
                for (String[] column : columnsOfCreateStatement(table[1])) {
                    if (!dbDataSource.columnExists(table[0], column[0])) {
                        dbDataSource.addColumnToTable(table[0], column[0], column[1]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG, "The database could not be updated: " + e.getMessage());
        }
    }

    /**
     * {name, definition usable by ALTER TABLE ADD COLUMN} of the columns of a CREATE TABLE
     * statement (the primary key and the table constraints left out).
     */
    private static List<String[]> columnsOfCreateStatement(String createStatement) {
        List<String[]> columns = new ArrayList<>();
        String body = createStatement.substring(createStatement.indexOf('(') + 1, createStatement.lastIndexOf(')'));
        List<String> definitions = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : body.toCharArray()) {
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                definitions.add(current.toString().trim());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) definitions.add(current.toString().trim());
        for (String definition : definitions) {
            String upper = definition.toUpperCase(Locale.ROOT);
            if (upper.startsWith("FOREIGN KEY") || upper.startsWith("UNIQUE") || upper.startsWith("PRIMARY KEY")
                    || upper.startsWith("CHECK") || upper.startsWith("CONSTRAINT") || upper.contains("PRIMARY KEY")) {
                continue;
            }
            String[] parts = definition.split("\\s+");
            if (parts.length < 2) continue;
            String type = parts[1];
            String columnDefinition = type;
            if (upper.contains("NOT NULL")) {
                boolean numeric = type.toUpperCase(Locale.ROOT).contains("INT") || type.toUpperCase(Locale.ROOT).contains("REAL");
                columnDefinition += " NOT NULL DEFAULT " + (numeric ? "0" : "''");
            }
            columns.add(new String[]{parts[0], columnDefinition});
        }
        return columns;
    }

    /**
     * Replaces the predefined experiment methods of the signed-in user with those of the app's
     * PredefinedExperiments.json, so that an updated app brings its updated methods.
     */
    public static void resetPredefinedExperiments(MainDbDataSource dbDataSource) {
        try {
            int deleted = dbDataSource.deletePredefinedExperimentMethods();
            ArrayList<ComposerExperiment> loaded = dbDataSource.loadAllPredefinedExperiments();
            SmartLog.d(TAG, "Predefined experiments reset: " + deleted + " deleted, " + (loaded != null ? loaded.size() : 0) + " loaded");
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG, "The predefined experiments could not be reset: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Countries
    // ---------------------------------------------------------------------------------------------

    /**
     * Countries with a phone number plan: region code (ISO 3166) to "Country (+calling code)", in
     * the user's language.
     */
    public static Map<String, String> getCountryCodeMap() {
        Map<String, String> countries = new TreeMap<>();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            countries.put(region, countryEntry(phoneNumberUtil, region));
        }
        return countries;
    }

    /**
     * The entries of getCountryCodeMap to their region code.
     */
    public static Map<String, String> getCountryCodeToRegionCodeMap() {
        Map<String, String> regions = new HashMap<>();
        for (Map.Entry<String, String> country : getCountryCodeMap().entrySet()) {
            regions.put(country.getValue(), country.getKey());
        }
        return regions;
    }

    /**
     * Entry of getCountryCodeMap of the phone's country (Italy when the phone has none).
     */
    public static String getDefaultCountryCode() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String region = Locale.getDefault().getCountry();
        if (region == null || !phoneNumberUtil.getSupportedRegions().contains(region)) {
            region = "IT";
        }
        return countryEntry(phoneNumberUtil, region);
    }

    /** Position of the country entry in the list, -1 when it is not there. */
    public static int getDefaultCountryPosition(List<String> countries, String countryEntry) {
        return countries.indexOf(countryEntry);
    }

    private static String countryEntry(PhoneNumberUtil phoneNumberUtil, String region) {
        String name = new Locale("", region).getDisplayCountry();
        return name + " (+" + phoneNumberUtil.getCountryCodeForRegion(region) + ")";
    }

    /**
     * Flag drawable of a country (region code), from the country code picker library.
     */
    public static int getFlagMasterResID(String countryCode) {
        try {
            for (CCPCountry country : CCPCountry.getLibraryMasterCountriesEnglish()) {
                if (country.getNameCode().equalsIgnoreCase(countryCode)) {
                    Method flagMethod = CCPCountry.class.getDeclaredMethod("getFlagMasterResID", CCPCountry.class);
                    flagMethod.setAccessible(true);
                    return (Integer) flagMethod.invoke(null, country);
                }
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "No flag for the country " + countryCode + ": " + e.getMessage());
        }
        return android.R.color.transparent;
    }

    // ---------------------------------------------------------------------------------------------
    // Demo history
    // ---------------------------------------------------------------------------------------------

    /**
     * History records of the demo: kit analyses of the demo kits with their results, names in the
     * language of the locale.
     */
    public static ArrayList<AnalysisHistoryRecordDescriptor> createDummyDataset(Locale locale) {
        boolean italian = "it".equals(locale.getLanguage());
        ArrayList<AnalysisHistoryRecordDescriptor> records = new ArrayList<>();
        records.add(createDummyRecord(1, "2024-03-12 10:15:00", "TOTAL_SO2", italian ? "SO2 totale" : "Total SO2", "total_so2_1",
                "mg/l", 10f, 300f, 420f, randomResultsTotSO2, 3));
        records.add(createDummyRecord(2, "2024-03-14 16:40:00", "FREE_SO2", italian ? "SO2 libera" : "Free SO2", "free_so2_1",
                "mg/l", 5f, 50f, 420f, randomResultsFreeSO2, 4));
        records.add(createDummyRecord(3, "2024-03-20 09:05:00", D_GLUCOSE_D_FRUCTOSE_PARAM, italian ? "D-Glucosio + D-Fruttosio" : "D-Glucose + D-Fructose",
                "d_gluc_d_fruct_1", "g/l", 0.1f, 8f, 340f, randomResultsGlucFrutt, 2));
        records.add(createDummyRecord(4, "2024-04-02 11:30:00", "L_MALIC_ACID", italian ? "Acido L-Malico" : "L-Malic acid", "l_malic_1",
                "g/l", 0.1f, 4.5f, 340f, randomResultsMalic, 3));
        return records;
    }

    private static AnalysisHistoryRecordDescriptor createDummyRecord(long id, String createdAt, String methodId, String experimentName, String flowId,
                                                                     String unit, float lowerThreshold, float upperThreshold, float lambda,
                                                                     String[] results, int samples) {
        String numericalAnalysisJson = "{\"flow_id\":\"" + flowId + "\",\"tim1\":180,\"tim2\":420,\"low_th\":\"" + lowerThreshold
                + "\",\"up_th\":\"" + upperThreshold + "\",\"unit\":\"" + unit + "\",\"calib\":[\"1\",\"1\",\"1\",\"0\"]}";
        String qrCodeContent = QR_CODE_IDENTIFIER + "|" + methodId + "|" + experimentName + "|2099-12-31 23:59:59|DEMO" + id
                + "|DEMO-0000" + id + "|DEMOREF" + id + "|" + numericalAnalysisJson;

        ArrayList<ExperimentAnalysisData> stepResults = new ArrayList<>();
        JsonArray resultsArray = new JsonArray();
        long timestamp = 1710000000000L + id * 86400000L;
        for (int i = 0; i < samples; i++) {
            String sampleName = "Sample " + (i + 1);
            // two readings (before and after the reagent) for each sample
            for (int reading = 0; reading < 2; reading++) {
                stepResults.add(new ExperimentAnalysisData(NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE, "", sampleName, "3",
                        "NUMERICAL_ANALYSIS_BLOCK", "DEMO" + id, "", 1f, "", "", timestamp, timestamp + reading * 60000L,
                        "25.00", "25.00", "37.00", "37.00", timestamp, timestamp + 60000L, "100", "100"));
            }
            JsonObject result = new JsonObject();
            result.addProperty("name", sampleName);
            JsonObject numerical = new JsonObject();
            numerical.addProperty("value", results[i]);
            numerical.addProperty("unit", unit);
            numerical.addProperty("lambda", "" + lambda);
            result.add("numerical", numerical);
            result.add("tags", new JsonArray());
            result.addProperty("date", createdAt);
            resultsArray.add(result);
        }

        JsonObject finalResults = new JsonObject();
        finalResults.addProperty("name", experimentName);
        finalResults.addProperty("place", "");
        finalResults.addProperty("date", createdAt);
        finalResults.addProperty("operator", "demo@example.com");
        finalResults.addProperty("kind", "WINE");
        finalResults.addProperty("types", "\"numerical\"");
        finalResults.addProperty("location", "");
        finalResults.addProperty("kit", methodId);
        finalResults.addProperty("calibration", "type: \"line\", params: [1, 0]");
        finalResults.addProperty("thresholds", "upperThreshold: " + upperThreshold + ", lowerThreshold: " + lowerThreshold);
        finalResults.addProperty("results", resultsArray.toString());

        JsonObject composerExperiment = new JsonObject();
        composerExperiment.addProperty("creationDate", createdAt);
        composerExperiment.addProperty("executionDate", createdAt);
        composerExperiment.addProperty("graph", "{}");

        AnalysisHistoryRecordDescriptor record = new AnalysisHistoryRecordDescriptor(createdAt, -1L, 2, stepResults, experimentName,
                composerExperiment.toString(), -1L, PREDEFINED_ANALYSIS_TYPES, lambda, methodId, -1L, "", 0d, 0d, methodId,
                "DEMO-0000" + id, "DEMOREF" + id, "DEMO" + id, "2099-12-31 23:59:59", 1, "1_0", unit, lowerThreshold, upperThreshold, 1, "",
                "{\"state\":{\"currentStep\":0}}", experimentName, numericalAnalysisJson, qrCodeContent, "", finalResults.toString(), 0L, 0L,
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                1, new ArrayList<FreeSo2UsResult>(), "", 1, "");
        record.setId(id);
        return record;
    }

}
