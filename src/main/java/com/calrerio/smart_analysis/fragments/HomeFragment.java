/*
 * Drives the home screen. It sizes the tiles from the screen dimensions, lists discovered
 * Bluetooth devices through an adapter, and opens other activities only when a session exists and
 * the warm-up state allows it. Local broadcast receivers, registered in onStart and removed in
 * onStop, feed diagnostics status codes, warm-up countdown ticks, delivered BLE messages,
 * notifications and connectivity changes into the fragment, which turns them into progress-dialog
 * messages and calls on the hosting HomeActivity. The field warmUpMillisRemaining acts as the
 * readiness gate: -1 means no device, a positive value means warm-up is running, and 0 means
 * ready. Account checks run on single-use background executors that post JSON passed through
 * encryptOtaRequest over HTTPS, then chain on the main thread: backup status leads to gold status,
 * and licenses lead to smart ring status, with their results kept in SharedPreferences and
 * announced by local broadcasts.
 */
package com.calrerio.smart_analysis.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.AccountActivity;
import com.calrerio.smart_analysis.activities.CommunicationsActivity;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.activities.HistoryActivity;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.activities.LedsFingerprintActivity;
import com.calrerio.smart_analysis.activities.NotificationManagerActivity;
import com.calrerio.smart_analysis.activities.OrdersActivity;
import com.calrerio.smart_analysis.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.smart_analysis.activities.SourceMonitorActivity;
import com.calrerio.smart_analysis.activities.SpectrumAnalyzerActivity;
import com.calrerio.smart_analysis.activities.UnfinishedAnalysisListActivity;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.ComposerExperiment;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.BLEDiagnosticsService;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.services.SyncDbBackupWithMicroserviceService2;
import com.calrerio.smart_analysis.services.UploadDiagnosticsAndErrorReportsToBackendService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.ble.BluetoothDiscoveredDevicesListAdapter;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

public class HomeFragment extends Fragment {
    /**
     * Public static log tag, also passed to NetworkCommunicationUtils.sendCommand as the sender id
     * of every debug command issued from this screen.
     */
    public static String classId = "HomeFragment";

    // GUI elements
    private ProgressDialog calibrationProgressDialog;
    /**
     * Progress dialog for the color-only analysis start. showPleaseWaitDialog replaces it with a
     * new instance on every call, and dismissCloudProgressDialog closes whichever instance is
     * stored at that moment. That call needs showPleaseWaitDialog to have run first, because it
     * calls dismiss without a null check.
     */
    private ProgressDialog cloudProgressDialog;
    /**
     * Progress dialog shown while a share request is in flight. showProgressDialog creates it and
     * dismissProgressDialog closes it, with the dismiss wrapped so that a missing instance only
     * gets logged.
     */
    private ProgressDialog progressDialog;
    private LinearLayout mainSection, storeContainer, shareContainer, communicationsContainer, archiveContainer, accountContainer;
    private RelativeLayout homePageContainer, welcomeContainer, rightButtonsRow1, rightButtonsRow2, leftPartContainer;
    private TextView smartStatusTextView, deviceListTitleTextView, pressToConnectTextView;
    private ImageButton closeBleDebugButton, bleDebugToggleButton, turnOffButton, skipWarmUpButton, dumpDbButton;
    private Button searchForBluetoothDevicesButton, ledsOnButton, ledsOffButton, allLedsOnButton, allLedsOffButton, spectrumButton, thermoButton, writeParamsButton, readParamsButton, switchToHamamatsuButton, switchTo280Button, readCuvettePresenceSwitchButton, readBatteryButton, readFwVersionButton, otaTestButton, switchSmartWifiOffButton, switchSmartWifiOnSoftApButton, switchSmartWifiOnStationButton, connectSmartToWifiButton;
    private TextView messagesTextView, goldStatusLabel;
    private RecyclerView bleDevicesRecyclerView;
    private RelativeLayout bleDebugContainer;
    private FrameLayout bleDevicesListContainer;
    private ScrollView bleScrollView;
    private TextView warmUpTimeTitleTextView, warmUpTimeTextView, welcomeTitleTextView, welcomeTextView;
    private RoundedImageView profilePictureView;

    // Additional object instances
    private BluetoothDiscoveredDevicesListAdapter bleDevicesAdapter;
    /**
     * Points at the preference file named by R.string.preference_file_key. It is assigned in
     * onCreateView and assigned again to the same file inside setWelcomeText. The background
     * request methods read and commit through it, so it must be set before any status check
     * starts.
     */
    private SharedPreferences preferences;
    /**
     * Database access created in onCreateView. Nearly every click handler asks its
     * isSessionTableEmpty first and treats an empty session table as "not logged in".
     */
    MainDbDataSource dbDataSource;
    /**
     * Signed-in user. It is loaded in onCreateView, reloaded in onResume, and cleared by
     * resetLoggedInUser; setWelcomeText and updateUserCountry reload it from the database when it
     * is null. The background requests dereference it without a check, so they must only start
     * while it is set.
     */
    private User loggedInUser;
    /**
     * Speech engine built in onCreateView and shut down in onDestroyView. It is only used to
     * announce the end of warm-up, and its language is applied asynchronously in onInit.
     */
    private TextToSpeech textToSpeech;
    private Locale locale;

    private final String fragmentTag = "HomeFragment";
    /**
     * generalInfoSent makes uploadDiagnosticsOnce store the diagnostics records once, until
     * resetAlreadySentGeneralInfoToDiagnosticsServer clears it. receiversRegistered stops onStart
     * from registering the six receivers twice and stops onStop from unregistering ones that were
     * never registered.
     */
    private boolean generalInfoSent = false, receiversRegistered = false;
    /**
     * Main-looper handler that background executor threads use to get UI work back onto the main
     * thread, and that delays work such as showing the turn-off button.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * checkedStandard and checkedGold record which of the two chained status checks has finished,
     * so updateUserStatusLabel runs once both answers are in. isStandard and isGold hold those
     * answers; gold takes precedence when the label is drawn.
     */
    public boolean checkedStandard = false, checkedGold = false, isGold = false, isStandard = false;
    /**
     * Makes the LEDs fingerprint warning dialog appear only on the first warm-up tick received by
     * this fragment instance while the fingerprint test flag is on.
     */
    private boolean ledsFingerprintStarted = false;
    /**
     * stopWarmUpDialog is built lazily and reused across taps. bluetoothConnectedDialog is rebuilt
     * on every tap on the already connected device, and its neutral button dismisses whichever
     * instance is stored.
     */
    private AlertDialog stopWarmUpDialog, bluetoothConnectedDialog = null;
    /**
     * Display size in pixels, captured in onCreateView. Every tile size is a fraction of these, as
     * is the width of the fingerprint warning dialog.
     */
    private int screenWidth, screenHeight;
    /**
     * Readiness state. -1 means no connected device; it starts here, and
     * resetMillisUntilWarmUpFinished and userDisconnectedFromDevice put it back. A positive value
     * is the remaining warm-up time from the timer broadcast. 0 means ready, set by deviceIsReady,
     * parametersOnBoardHaveProblems, spectrumHasProblems and the reconnection reset.
     */
    private long warmUpMillisRemaining = -1;
    private Gson gson;
    /**
     * Set by status codes of 500 and above, and cleared by any lower code. While it is true, a
     * ready device still refuses to open the analysis screen from the main tile and shows
     * parametersErrorCode instead.
     */
    public boolean parametersErrorOccurred = false;
    private int parametersErrorCode = -1;
    /**
     * Request code that links the profile picture picker started from the popup menu to the branch
     * in onActivityResult.
     */
    private int profilePictureRequestCode = 1;

    /**
     * Shows the text of a notification broadcast at once. It also clears the pending-text static,
     * so onStart does not show the same notification a second time.
     */
    private BroadcastReceiver
            notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra(ConstantsAndUtils.TEXT);
            displayAlert(text, true);
            ConstantsAndUtils.notificationReceivedText = "";
        }
    },
            internetStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra counts as offline, so only an explicit true starts the
                    // database backup sync.
                    boolean isOnline = intent.getBooleanExtra("online", false);
                    SmartLog.d(classId, "TEST_DB_BACKUP_ON_MICROSERVICE: online is " + isOnline);
                    if (isOnline) {
                        syncDbWithService();
                    }
                }
            },
            warmUpTimerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The fingerprint warning is tied to the first warm-up tick, not to a status
                    // code. A test that starts while ticks are arriving therefore shows the dialog
                    // one time only.
                    if (ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST && !ledsFingerprintStarted) {
                        showLedsFingerprintWarningDialog();
                        ledsFingerprintStarted = true;
                    }
                    // A missing extra reads as 0, which takes the "warm-up over" branch below and
                    // speaks the end announcement.
                    warmUpMillisRemaining = intent.getLongExtra("WARMUP_TIMER_UPDATE_VALUE", 0);
                    // Splits the remaining time. For 3,725,000 ms: hours = 1, minutes = 62 - 60 =
                    // 2, seconds = 3725 - 62*60 = 5. The text below shows only minutes and
                    // seconds, so this reads "02:05".
                    long warmUpHoursRemaining = TimeUnit.MILLISECONDS.toHours(warmUpMillisRemaining);
                    long warmUpMinutesRemaining = TimeUnit.MILLISECONDS.toMinutes(warmUpMillisRemaining) - TimeUnit.HOURS.toMinutes(warmUpHoursRemaining);
                    long warmUpSecondsRemaining = TimeUnit.MILLISECONDS.toSeconds(warmUpMillisRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(warmUpMillisRemaining));
                    // While time remains, the countdown views are shown, and the skip button also
                    // appears in debug mode. The zero branch announces the end but leaves the
                    // views for deviceIsReady to hide.
                    if (warmUpMillisRemaining > 0) {
                        warmUpTimeTitleTextView.setVisibility(View.VISIBLE);
                        warmUpTimeTitleTextView.setText(getString(R.string.warm_up_time));
                        warmUpTimeTextView.setVisibility(View.VISIBLE);
                        if (ConstantsAndUtils.DEBUG_MODE) {
                            skipWarmUpButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ConstantsAndUtils.DEBUG_MODE) {
                            skipWarmUpButton.setVisibility(View.GONE);
                        }
                        // speak can fail before the engine has finished initialising or after it
                        // has been shut down. The exception is only printed, so the countdown
                        // update still runs.
                        try {
                            textToSpeech.speak(getString(R.string.warm_up_over), TextToSpeech.QUEUE_FLUSH, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    warmUpTimeTextView.setText(String.format("%02d:%02d", warmUpMinutesRemaining, warmUpSecondsRemaining));
                }
            },
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing status arrives as -1. No case below handles -1, but it still goes
                    // through the below-500 branch and clears any parameters error.
                    int status = intent.getIntExtra("status", -1);
                    onDiagnosticsStatusUpdate(status);
                }
            },
            userLoggedOutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On logout the discovered-device list is emptied and the RecyclerView is
                    // redrawn, so devices found for the previous user are not offered.
                    bleDevicesAdapter.clearList();
                    bleDevicesAdapter.notifyDataSetChanged();
                }
            },
            messageDeliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentStringContent = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
                    SmartLog.d(classId, "*-*-*-*-* In receivedBLENotification - intentStringContent = " + intentStringContent);
                    // No characteristic or payload travel with this broadcast. The debug log line
                    // is therefore built from the delivered message type alone.
                    String characteristic = "", payload = "";
                    receivedNewBLEData(intentStringContent, characteristic, payload);
                }
            }
    ;

    // UI event handlers
    private void onSmartWifiOnStationClicked(View v) {
        if (ConstantsAndUtils.IS_SMART_V3) {
            NetworkCommunicationUtils.sendCommand(getActivity(), "turn_smart_wifi_on_station", null, null, classId);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Non stai usando uno Smart V3", Toast.LENGTH_LONG).show();
        }
    }

    private void onDumpDbClicked(View v) {
        this.dumpDatabase();
    }

    /**
     * With the cloud detached, the tap does nothing. Otherwise a logged-in user gets the host's
     * please-wait dialog before AccountActivity starts, and the host is expected to dismiss it.
     */
    private void onAccountClicked(View v) {
        if (ConstantsAndUtils.DETACH_CLOUD) {
            return;
        }
        if (dbDataSource.isSessionTableEmpty()) {
            Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
        } else {
            ((HomeActivity) getActivity()).displayPleaseWaitDialog();
            startActivity(new Intent(getActivity(), AccountActivity.class));
        }
    }

    /**
     * Hides the soft keyboard through the host before closing. The dismiss is wrapped because the
     * dialog's window may already be gone.
     */
    private void onShareDialogCloseClicked(Button closeButton, Dialog dialog, View view) {
        ((HomeActivity) (getActivity())).hideSoftKeyboard(closeButton);
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            SmartLog.e(fragmentTag, "An error occurred in dismissing the dialog");
        }
    }

    /**
     * Closes the share menu, then builds a chooser for the sharing text, with a link that depends
     * on the language. When one resolved package name contains the fixed substring, its intent
     * becomes the chooser's main target and all other resolved apps go into EXTRA_INITIAL_INTENTS.
     * For example, three matching apps with one hit give one main target plus two extra entries.
     * With no hit, the generic intent, which also carries the subject, is used instead.
     */
    private void onShareLinkClicked(Button closeButton, Dialog dialog, View view) {
        ((HomeActivity) (getActivity())).hideSoftKeyboard(closeButton);
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            SmartLog.e(fragmentTag, "An error occurred in dismissing the dialog");
        }
        PackageManager packageManager = getActivity().getPackageManager();
        String locale = Locale.getDefault().getLanguage(), message = "";
        // Only the language code "it" selects the Italian link; every other language, including a
        // missing one, falls to the English link.
        switch (locale) {
            case "it":
                message = getString(R.string.sharing_message_with_link, ConstantsAndUtils.sharingLinkIta);
                break;
            default:
                message = getString(R.string.sharing_message_with_link, ConstantsAndUtils.sharingLinkEng);
                break;
        }

        List<Intent> otherShareIntents = new ArrayList<>();
        Intent openinApp = null;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_email_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // Lists every activity that accepts a plain-text SEND, so each can get its own intent
        // pinned to its package with setPackage.
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setPackage(packageName);
            if (packageName.contains("whatsapp")) {
                openinApp = intent;
            }
            else {
                otherShareIntents.add(intent);
            }
        }
        Intent target;
        if (openinApp != null) {
            target = Intent.createChooser(openinApp, getString(R.string.share_link));
            target.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherShareIntents.toArray(new Parcelable[]{}));
        }
        else {
            target = Intent.createChooser(shareIntent, getString(R.string.share_link));
        }

        // The chooser can fail to launch when nothing can handle it. In that case a short failure
        // toast is shown instead of crashing.
        try{
            startActivity(target);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.share_link_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void onInviteFriendClicked(Button closeButton, Dialog dialog, View view) {
        ((HomeActivity) (getActivity())).hideSoftKeyboard(closeButton);
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            SmartLog.e(fragmentTag, "An error occurred in dismissing the dialog");
        }
        showShareDialog();
    }

    /**
     * Shows the share menu only while NetworkCommunicationUtils reports online. The menu is not
     * cancelable, so one of its three buttons must close it. Each button is given the close button
     * so that the keyboard can be hidden through it.
     */
    private void onShareClicked(View v) {
        if (NetworkCommunicationUtils.isOnline) {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.share_smart_analysis_dialog_main);
            dialog.setCancelable(false);
            Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
            Button shareLinkButton = (Button) dialog.findViewById(R.id.shareLinkButton);
            Button inviteAFriendButton = (Button) dialog.findViewById(R.id.inviteAFriendButton);
            closeButton.setOnClickListener(v1 -> onShareDialogCloseClicked(closeButton, dialog, v1));
            shareLinkButton.setOnClickListener(v1 -> onShareLinkClicked(closeButton, dialog, v1));
            inviteAFriendButton.setOnClickListener(v1 -> onInviteFriendClicked(closeButton, dialog, v1));
            dialog.show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_online, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same gate as the account tile, without the cloud check: no session shows a toast, otherwise
     * the please-wait dialog is shown and CommunicationsActivity starts.
     */
    private void onCommunicationsClicked(View v) {
        if (dbDataSource.isSessionTableEmpty()) {
            Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
        } else {
            ((HomeActivity) getActivity()).displayPleaseWaitDialog();
            startActivity(new Intent(getActivity(), CommunicationsActivity.class));
        }
    }

    private void onConnectionDialogOkClicked(Dialog dialog, View v) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e(fragmentTag, "Error showing Dialog");
            }
        }
    }

    /**
     * Reads the single notification Bundle stored in the database and, if there is one, opens
     * NotificationManagerActivity with it. NEW_TASK and CLEAR_TOP reuse an existing instance of
     * that activity. It is reached after the country check, both directly and after the country is
     * confirmed.
     */
    final void showStoredNotification() {
        Bundle notification = dbDataSource.retrieveNotificationFromDatabase();
        if (notification != null) {
            Intent intent = new Intent(getActivity(), NotificationManagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(notification);
            startActivity(intent);
        }
    }

    // Network operations
    private void showPleaseWaitDialog() {
        // Each call makes a new indeterminate, non-cancelable dialog and overwrites the field, so
        // only the newest one can be closed through dismissCloudProgressDialog.
        cloudProgressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        cloudProgressDialog.setMessage(getString(R.string.please_wait));
        cloudProgressDialog.setIndeterminate(true);
        cloudProgressDialog.setCancelable(false);
        if (!cloudProgressDialog.isShowing()) {
            cloudProgressDialog.show();
        }
    }

    // Miscellaneous
    private void onDiagnosticsFinished() {
        // Runs at status 10, and from onStart when the diagnostics process has already ended. It
        // restores the connected status text and hands the progress dialog back to the host,
        // passing any unfinished analyses so the host can offer them. It ends in deviceIsReady.
        if (ConstantsAndUtils.DEBUG_MODE) {
            skipWarmUpButton.setVisibility(View.GONE);
        }
        editSmartStatusText(getResources().getString(R.string.connected_to_smart));
        // The turn-off button is shown one second later, and only if a device had connected (the
        // value is not -1). deviceIsReady, called below, sets the value to 0 without waiting for
        // this post.
        if (warmUpMillisRemaining != -1) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String smartLastConnectedId = preferences.getString(getString(R.string.last_connected_board_answer_shared_pref), "");
                    setTurnOffVisibility(true);
                }
            }, 1000);
        }
        try {
            // When the partial-analysis query throws, the plain dismiss is used, so the progress
            // dialog never stays open after diagnostics.
            ArrayList<AnalysisHistoryRecordDescriptor> archivedAnalysisRecords = dbDataSource.getAllPartialAnalysisHistoryRecord();
            if (archivedAnalysisRecords.size() == 0) {
                SmartLog.d(classId, "No partial experiments have been found in the database");
                ((HomeActivity) getActivity()).dismissProgressDialog();
            }
            else {
                SmartLog.d(classId, "A partial experiment has been found in the database");
                ((HomeActivity) getActivity()).dismissProgressDialogWithAPartialExperimentFound(archivedAnalysisRecords);
            }
        } catch(Exception e) {
            ((HomeActivity) getActivity()).dismissProgressDialog();
        }
        deviceIsReady();
    }

    private void dismissCloudProgressDialog() {
        SmartLog.d(classId, "DISMISSING THE CALIBRATION UPDATE CLOUD PROGRESS DIALOG 10");
        cloudProgressDialog.dismiss();
    }

    /**
     * Builds the warning through mainHandler so the dialog is created on the main looper. The
     * scroll view is given 60 % of the screen width; for example, 1920 px gives 1152 px. Its
     * params object is changed in place before show.
     */
    private void showLedsFingerprintWarningDialog() {
        mainHandler.post(new Runnable() {
            private void onLedsFingerprintWarningOkClicked(Dialog dialog, View v) {
                try{
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.e(fragmentTag, "Error dismissing Dialog");
                }
            }
            @Override
            public void run() {
                Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                dialog.setContentView(R.layout.leds_fingerprint_warning_dialog);
                dialog.setCancelable(false);
                ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.dialogSV);
                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(v -> onLedsFingerprintWarningOkClicked(dialog, v));
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
                int cardviewWidth = (int)(screenWidth*0.6);
                layoutParams.width = cardviewWidth;
                layoutParams.setMargins(6, 12, 6, 6);
                dialog.show();
            }
        });
    }

    /**
     * Runs on an executor thread. The blocks map is serialised with Gson in its insertion order,
     * and the Bundle is filled with the experiment's own fields and empty QR-related fields,
     * because this path starts without a QR code. ExecutorActivity is then launched, and the
     * please-wait dialog is closed through the main handler.
     */
    private void startColorExperiment(LinkedHashMap blocksAndParamsMap, ComposerExperiment composerExperiment) {
        String orderedBlocksAndParams = new Gson().toJson(blocksAndParamsMap);

        Bundle bundle = new Bundle();
        bundle.putLong("userId", dbDataSource.getCurrentSessionFromDb().getmUserId());

        double lat = 44.21212, lgt = 10.321321;
        String subCategoryName = "TEST";
        bundle.putDouble("lat", lat);
        bundle.putDouble("lgt", lgt);
        bundle.putString("subCategoryName", subCategoryName);
        bundle.putString("orderedBlocksAndParams", orderedBlocksAndParams);

        // These six values come from the ComposerExperiment record loaded with method id "color"
        // by startColorAnalysis. The category id is narrowed from long to int.
        bundle.putString("experimentJson", composerExperiment.getmComposerExperiment());
        bundle.putInt("categoryId", (int) composerExperiment.getmExperimentTypeId());
        bundle.putString("experimentName", composerExperiment.getExperimentName());
        bundle.putLong("composerExperimentId", composerExperiment.getmId());
        bundle.putString("currentAnalysisTypes", composerExperiment.getCurrentAnalysisTypes());
        bundle.putString("experimentMethodId", composerExperiment.getExperimentMethodId());
        bundle.putString("qrCodeContent", "");
        bundle.putString("bestBefore", "");
        bundle.putString("batch", "");
        bundle.putString("ref", "");
        bundle.putString("box", "");
        bundle.putString("numericalAnalysisJson", "{}");
        String analysisName = getString(R.string.color_analysis_name);
        bundle.putString("analysisTitle", analysisName);
        // false marks a new run rather than the resumption of a stored partial analysis.
        bundle.putBoolean("isRecovering", false);

        bundle.putString("smartRingTestQR", "");

        Intent intent = new Intent(getActivity(), ExecutorActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        mainHandler.post(() -> dismissCloudProgressDialog());
    }

    /**
     * Copies the app's main database file to the dump directory under external storage, first
     * deleting any earlier copy. It reports the outcome in an OK-only dialog. Any exception, such
     * as a missing file or no write access, becomes "error: message" in that dialog. It runs on
     * the main thread.
     */
    private void dumpDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("OK", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        String messageString;

        try {
            File directory = new File(ConstantsAndUtils.externalStorageDirectory+ConstantsAndUtils.DATABASE_DUMP_PATH);
            // mkdirs creates any missing parent directories as well. If creation fails, the copy
            // below throws and the error message is shown.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File sd = Environment.getDataDirectory();
            // The path is relative to the data directory. The doubled separators collapse when
            // File normalises the path, so it resolves to
            // data/<package>/databases/main_database.db.
            String currentDBPath = "//data//" + getActivity().getApplicationContext().getPackageName() + "//databases//main_database.db";
            File currentDB = new File(sd, currentDBPath);
            File backupDB = new File(directory, "/db_log.db");
            if (backupDB.exists()) {
                backupDB.delete();
                SmartLog.d(classId, "DB_BACKUP: deleted existing db dump");
            }
            // try-with-resources closes both channels even if the transfer throws, so the source
            // file is not held open after a failed dump.
            try (FileChannel src = new FileInputStream(currentDB).getChannel();
                 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            messageString = getString(R.string.file_saved);
            SmartLog.d(classId, "DB_BACKUP: currentDB backed up");
        } catch (Exception e) {
            e.printStackTrace();
            messageString = getString(R.string.error) +": "+ e.getMessage();
        }

        builder.setMessage(messageString);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs on an executor started by uploadDiagnosticsOnce. It stores three records in the
     * database as not yet uploaded, in this order: general info, dark values, then the initial REF
     * values. It waits one second between them. Any exception stops the remaining records; an
     * interruption during a sleep is printed and the next record is still written.
     */
    private void uploadDiagnosticsInfo() {
        try {
            String json = ConstantsAndUtils.createDiagnosticsGeneralInfoJson(getActivity());
            // First, store the diagnostics information locally, in the Database
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(json, ConstantsAndUtils.GENERAL_INFO);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            json = ConstantsAndUtils.createDiagnosticsDarkJson(getActivity(),ConstantsAndUtils.darkValues);
            // Second, store the diagnostics information locally, in the Database
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(json, ConstantsAndUtils.DARK);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SmartLog.d(classId, "LEDS_FINGERPRINT: sending to diagnostic server v. 1 the non-interpolated initial REF: " + ConstantsAndUtils.initialDiagnosticRefValues);
            // The REF record uses kind WINE, and -1, -1.0F or empty values for all the other
            // fields.
            json = ConstantsAndUtils.createDiagnosticsRefJson(getActivity(),ConstantsAndUtils.initialDiagnosticRefValues,
                    "WINE", -1, "", -1.0F, -1.0F, "", "", "", "", "", -1.0F);
            // Third, store the diagnostics information locally, in the Database
            dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(json, ConstantsAndUtils.REF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Remote REST server requests
    private void startBackupStatusCheck() {
        // A single-use executor: shutdown lets the submitted task finish and then lets the thread
        // end, so each call costs one short-lived thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> requestBackupStatus());
        executorService.shutdown();
    }

    /**
     * Posts the user's username and password JSON, passed through encryptOtaRequest, under the key
     * "up". It only logs the response code and reads no body. It is started from onResume and from
     * any 401 answer of the status checks. The connection is closed in the finally block whatever
     * happens.
     */
    private void sendPasswordRequest() {
        try {
            String request = ConstantsAndUtils.createSendPwdJsonRequest(loggedInUser.getmUsername(),loggedInUser.getmPassword());
            request = NetworkCommunicationUtils.encryptOtaRequest(request);
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("up", request);
            byte[] byteRequest = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://services.example:1443/up");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("LICENSES_PLATFORM_USER:LICENSES_PLATFORM_PASSWORD".getBytes());
            String encodedPassword = new String(encoding);
            httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedPassword);
            try {
                try (OutputStream os = httpURLConnection.getOutputStream()) {
                    os.write(byteRequest);
                }
                // Asking for the response message completes the exchange; the status code comes
                // from the same response.
                String responseMessage = httpURLConnection.getResponseMessage();
                int responseCode = httpURLConnection.getResponseCode();
                SmartLog.d(classId, "/up responseCode = " + responseCode);
            } finally {
                httpURLConnection.disconnect();
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            SmartLog.e(classId, "TEST_LICENSES ERROR Socket timeout: " + ste.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            SmartLog.e(classId, "TEST_LICENSES ERROR retrieving the user country: " + e.getMessage());
        }
    }

    private void startGoldStatusCheck() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> requestGoldStatus());
        executorService.shutdown();
    }

    /**
     * Called on completion of the FCM token task. A failed task logs and stops. Otherwise the
     * token is sent together with the current username, so loggedInUser must be set when the task
     * completes.
     */
    private void onFcmTokenFetched(Task<String> task) {
        if (!task.isSuccessful()) {
            SmartLog.e(fragmentTag, "************** Fetching FCM registration token failed: " + task.getException().getMessage());
            return;
        }

        // Get new FCM registration token
        String token = task.getResult();
        SmartLog.d(fragmentTag, "************** FCM Token retrieved for user " + loggedInUser.getmUsername());
        ConstantsAndUtils.sendFcmTokenToServer(loggedInUser.getmUsername(), token);
    }

    /**
     * Entry point of the licenses chain: requestLicenses runs off the main thread and then posts
     * onLicensesChecked, which starts the smart ring check.
     */
    private void startLicensesCheck(String username) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> requestLicenses(username));
        executorService.shutdown();
    }

    /**
     * Sends the username and new country code under the key "uc", on an executor thread started by
     * updateUserCountry. The body is read and logged only on HTTP 200; any other code logs the
     * code and message, and exceptions are logged.
     */
    private void sendUserCountryUpdate(String country) {
        String unencryptedRequest = "";
        JsonObject json = new JsonObject();
        json.addProperty("username", loggedInUser.getmUsername());
        json.addProperty("userCountry", country);
        unencryptedRequest = json.toString();
        try {
            String request = NetworkCommunicationUtils.encryptOtaRequest(unencryptedRequest);
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("uc", request);
            byte[] byteRequest = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://services.example:1443/uc");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("LICENSES_PLATFORM_USER:LICENSES_PLATFORM_PASSWORD".getBytes());
            String encodedPassword = new String(encoding);
            httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedPassword);
            OutputStream os = httpURLConnection.getOutputStream();
            os.write(byteRequest);
            String responseMessage = httpURLConnection.getResponseMessage();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpURLConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String resp = response.toString();
                SmartLog.d(classId, "TEST_LICENSES User country updated = " + resp);
            } else {
                SmartLog.e(classId, "TEST_LICENSES ERROR updating user country = " + responseCode + " " + responseMessage);
            }
        } catch(Exception e) {
            e.printStackTrace();
            SmartLog.e(classId, "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
        }
    }

    private void startSmartRingStatusCheck() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> requestSmartRingStatus());
        executorService.shutdown();
    }

    // Shared between more than 1 view/activity
    private void openAnalysisSelection() {
        if (dbDataSource.isSessionTableEmpty()) {
            Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
        } else {
            ((HomeActivity) getActivity()).displayPleaseWaitDialog();
            getActivity().startActivity(new Intent(getActivity(), SelectAnalysisBetweenListOrQRActivity.class));
        }
    }

    /**
     * Second share step: a non-cancelable form for a name and an email. Both fields get the filter
     * from ConstantsAndUtils.createInputFilter. OK passes the fields and the dialog to
     * onShareSubmitClicked, which validates them off the main thread.
     */
    private void showShareDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.share_smart_analysis_dialog);
        dialog.setCancelable(false);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        EditText name = (EditText) dialog.findViewById(R.id.nameEditText);
        EditText email = (EditText) dialog.findViewById(R.id.emailEditText);
        name.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
        email.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
        okButton.setOnClickListener(v -> onShareSubmitClicked(okButton, name, email, dialog, v));
        cancelButton.setOnClickListener(v -> onShareCancelClicked(cancelButton, dialog, v));
        dialog.show();
    }

    /**
     * Maps a diagnostics status code to UI changes and host calls. Codes from 500 up set the
     * parameters-error state. Every lower code clears it before the switch, so a later normal code
     * removes an earlier error. onStart calls this with BLEDiagnosticsService.diagnosticStatus to
     * catch up on changes broadcast while the receivers were off.
     */
    private void onDiagnosticsStatusUpdate(int intentStatusContent) {
        SmartLog.d(classId, "Received a diagnostics update: " + intentStatusContent);
        if (intentStatusContent >= 500) {
            // An error occurred with the parameters
            parametersErrorOccurred = true;
            parametersErrorCode = intentStatusContent;
            ((HomeActivity) getActivity()).dismissProgressDialog();
            // Sets readiness to 0 with the error text, then has the host show its parameters
            // dialog with the same code. Because parametersErrorOccurred is true, the main tile
            // still shows that code instead of opening analyses.
            parametersOnBoardHaveProblems(intentStatusContent);
            ((HomeActivity) getActivity()).displayParametersAreNotOkDialog(intentStatusContent);
        } else {
            parametersErrorOccurred = false;
            parametersErrorCode = -1;
            switch (intentStatusContent) {
                // Only updates the progress message; the dialog the host already shows stays open.
                case -6:
                    ((HomeActivity) getActivity()).changeProgressDialogMessage(getString(R.string.getting_single_leds_fingerprint));
                    break;
                // Clears the session id when the fingerprint test was running. It then closes
                // progress, lets the host show the spectrum dialog, and marks the device ready
                // with problems, which also stores diagnostics once.
                case -4:
                    if (ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST) {
                        ConstantsAndUtils.currentSessionId = "";
                        SmartLog.d(classId, "SESSION_ID: reset session id to \"\" in HomeFragment when the LEDs fingerprint test is over.");
                    }
                    ((HomeActivity) getActivity()).dismissProgressDialog();
                    ((HomeActivity) getActivity()).displaySpectrumIsNotOkDialog();
                    spectrumHasProblems();
                    break;
                // Reverts the status text to not connected and lets the host report that the
                // socket could not be created. The readiness value is left as it is.
                case -3:
                    editSmartStatusText(getResources().getString(R.string.not_connected_to_smart));
                    ((HomeActivity) getActivity()).dismissProgressDialog();
                    ((HomeActivity) getActivity()).displaySocketCannotBeCreatedDialog();
                    break;
                case -2:
                    ((HomeActivity) getActivity()).dismissProgressDialog();
                    break;
                // Status 0 opens the host's progress dialog, and statuses 1 to 7 only change its
                // message, so the host must have opened it for those messages to be seen.
                case 0:
                    ((HomeActivity) getActivity()).initialDisplayProgressDialog();
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    ((HomeActivity) getActivity()).changeProgressDialogMessage(getString(R.string.device_check_up_connected));
                    editSmartStatusText(getResources().getString(R.string.connected_to_smart));
                    break;
                case 5:
                    ((HomeActivity) getActivity()).changeProgressDialogMessage(getString(R.string.device_check_up_firmware_version));
                    editSmartStatusText(getResources().getString(R.string.connected_to_smart));
                    break;
                case 6:
                    ((HomeActivity) getActivity()).changeProgressDialogMessage(getString(R.string.device_check_up_dark));
                    editSmartStatusText(getResources().getString(R.string.connected_to_smart));
                    break;
                case 7:
                    ((HomeActivity) getActivity()).changeProgressDialogMessage(getString(R.string.device_check_up_turning_leds_on));
                    editSmartStatusText(getResources().getString(R.string.connected_to_smart));
                    break;
                case 8: {
                    // Warm-up is starting
                    ((HomeActivity) getActivity()).dismissProgressDialog();
                    editSmartStatusText(getResources().getString(R.string.connected_to_smart));
                    // The duration argument is a custom value in milliseconds, so this message
                    // stays for ten seconds instead of one of the preset lengths.
                    Snackbar snackbar = Snackbar.make(homePageContainer, R.string.device_check_up_starting_warmup, 10000);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                    // Loading earlier sample names from the database is done on a plain thread so
                    // the warm-up start does not wait on it. A failure leaves the previous static
                    // list untouched.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SmartLog.d(classId, "Retrieving previous sample names");
                            try {
                                ConstantsAndUtils.sampleNamesPreviouslyProvided = dbDataSource.getSignedInUserSampleNameFromDb();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            SmartLog.d(classId, "End of previous sample names retrieval");
                        }
                    }).start();
                    break;
                }
                // Closes the skip button in debug mode and reopens progress for the sources check,
                // which follows warm-up.
                case 9:
                    if (ConstantsAndUtils.DEBUG_MODE) {
                        skipWarmUpButton.setVisibility(View.GONE);
                    }
                    ((HomeActivity) getActivity()).initialDisplayProgressDialog();
                    ((HomeActivity) getActivity()).changeProgressDialogMessage(getString(R.string.device_check_up_checking_sources));
                    editSmartStatusText(getResources().getString(R.string.connected_to_smart));
                    break;
                case 10:
                    if (ConstantsAndUtils.PERFORMING_LEDS_FINGERPRINT_TEST) {
                        ConstantsAndUtils.currentSessionId = "";
                        SmartLog.d(classId, "SESSION_ID: reset session id to \"\" in HomeFragment when the LEDs fingerprint test is over.");
                    }
                    onDiagnosticsFinished();
                    break;
                // Order matters: close the current dialog, stop the running service, reopen
                // progress, and only then start a fresh diagnostics run with true.
                case 11:
                    // Restart the diagnostics from scratch
                    ((HomeActivity) getActivity()).dismissProgressDialog();
                    ((HomeActivity) getActivity()).stopDiagnosticsService();
                    ((HomeActivity) getActivity()).initialDisplayProgressDialog();
                    ((HomeActivity) getActivity()).runBLEDiagnostics(true);
                    break;
                case 12:
                    ((HomeActivity) getActivity()).dismissProgressDialog();
                    editSmartStatusText(getResources().getString(R.string.connected_to_smart));
                    break;
                // Unlisted codes, including the -1 produced by a missing extra, change nothing
                // beyond clearing the parameters error above.
                default:
                    break;
            }
        }
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Color-only path from the main tile. It loads the experiment with method id "color" and
     * continues only when the flow check returns FLOW_IS_FINE; any other answer returns with no
     * feedback. A null block map gives a JSON error toast and an empty map gives an empty-graph
     * toast. Otherwise the please-wait dialog is posted and startColorExperiment runs on its own
     * executor.
     */
    private void startColorAnalysis() {
        ComposerExperiment composerExperiment = dbDataSource.getComposerExperimentsFromDbByExperimentMethodId("color");
        String json = composerExperiment.getmComposerExperiment();
        if (ConstantsAndUtils.parseJsonExperimentBlocksListToCheckIfThereAreUnconnectedBlocks(json).equals(ConstantsAndUtils.FLOW_IS_FINE)) {
            LinkedHashMap blocksAndParamsMap = ConstantsAndUtils.parseJsonExperimentBlocksList(json);
            if (null == blocksAndParamsMap) {
                Toast.makeText(getActivity(), getString(R.string.experiment_json_error), Toast.LENGTH_SHORT).show();
            } else {
                if (blocksAndParamsMap.size() > 0) {
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    mainHandler.post(() -> showPleaseWaitDialog());
                    executorService.execute(() -> startColorExperiment(blocksAndParamsMap, composerExperiment));
                    executorService.shutdown();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.empty_graph), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // ADDITIONAL click handlers
    private void onCountryConfirmClicked(CountryCodePicker ccp, User user, Session session, Dialog dialog, View v) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(getString(R.string.confirm_country, ccp.getSelectedCountryName()))
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface confirmDialog, int which) {
                        String countryCode = ccp.getSelectedCountryNameCode().toLowerCase();
                        user.setCountry(countryCode);
                        dbDataSource.updateUserCountryInDb(user, session.getmUserId());
                        updateUserCountry(countryCode);
                        dialog.dismiss();
                        showStoredNotification();
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface confirmDialog, int which) {

                    }
                })
                .create().show();
    }

    // Network callbacks
    private void uploadDiagnosticsOnce() {
        if (!generalInfoSent) {
            generalInfoSent = true;
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> uploadDiagnosticsInfo());
            executorService.shutdown();
        }
    }

    /**
     * Posted by requestBackupStatus in every outcome, including timeouts and exceptions. The gold
     * check therefore always follows, and a failed backup check counts as "standard: no".
     */
    private void onBackupStatusChecked() {
        // The backup check has ended, so the gold answer alone decides when the label is drawn.
        checkedStandard = true;
        // Chains the gold status check
        startGoldStatusCheck();
    }

    private void startPasswordRequest() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> sendPasswordRequest());
        executorService.shutdown();
    }

    /**
     * Sends the username under key "u" and expects an encrypted array whose first object holds
     * "backup_status". That field is a JSON string with a "backup" array of {kind, active, date}.
     * The first entry whose kind is WINE, ignoring case, decides the result. Example:
     * [{kind:"OTHER",active:"true"},{kind:"wine",active:"false"}] gives false. The result goes to
     * isStandard, a local broadcast, and preferences.
     */
    private void requestBackupStatus() {
        String unencryptedRequest = "";
        JsonObject json = new JsonObject();
        json.addProperty("username", loggedInUser.getmUsername());
        unencryptedRequest = json.toString();
        try {
            String request = NetworkCommunicationUtils.encryptOtaRequest(unencryptedRequest);
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("u", request);
            byte[] byteRequest = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://services.example:1443/gb");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("LICENSES_PLATFORM_USER:LICENSES_PLATFORM_PASSWORD".getBytes());
            String encodedPassword = new String(encoding);
            httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedPassword);
            OutputStream os = httpURLConnection.getOutputStream();
            os.write(byteRequest);
            String responseMessage = httpURLConnection.getResponseMessage();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpURLConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String resp = response.toString();
                resp = NetworkCommunicationUtils.decryptOtaRequest(resp);
                SmartLog.d(classId, "TEST_DB_BACKUP_STATUS Backup status = " + resp);
                JsonParser parser = new JsonParser();
                JsonElement e = parser.parse(resp);
                JsonArray arr = e.getAsJsonArray();
                JsonObject licensePartOjb = arr.get(0).getAsJsonObject();
                String vipStatusStr = licensePartOjb.get("backup_status").getAsString();
                JsonObject vipStatusJson = gson.fromJson(vipStatusStr, JsonObject.class);
                JsonArray vipStatusArr =  vipStatusJson.get("backup").getAsJsonArray();
                String kind = "", active = "";
                long date = 0;
                boolean backupServiceIsActive = false;
                // Entries before the WINE one are only logged. If none matches, the result stays
                // false and the database backup sync check below still runs with it.
                for (int i=0;i<vipStatusArr.size();i++) {
                    JsonObject o = vipStatusArr.get(i).getAsJsonObject();
                    kind = o.getAsJsonPrimitive("kind").getAsString();
                    active = o.getAsJsonPrimitive("active").getAsString();
                    date = o.getAsJsonPrimitive("date").getAsLong();

                    SmartLog.d(classId, "TEST_DB_BACKUP_STATUS kind = " + kind + " ; active = " + active + " ; date = " + date);
                    SmartLog.d(classId, "TEST_CLOUD_AND_BACKUP_DATES: Backup service: kind = " + kind + " ; active = " + active + " ; date = " + date);
                    if (kind.equalsIgnoreCase("WINE")) {
                        // parseBoolean returns true only for "true" in any letter case, so values
                        // such as "1" or "yes" count as inactive.
                        backupServiceIsActive = Boolean.parseBoolean(active);
                        break;
                    }
                }
                isStandard = backupServiceIsActive;
                checkedStandard = true;
                // Within the chain the gold check has not finished yet, so normally the gold
                // answer draws the label. This branch draws it only if a gold answer from an
                // earlier refresh was still marked as checked.
                if (checkedGold) {
                    updateUserStatusLabel();
                }
                SmartLog.d(classId, "TEST_DB_BACKUP_ON_MICROSERVICE user db backup status. Backup service enabled (user bought the service -> it's a Standard user): " + isStandard);
                Intent intent = new Intent("BACKUP_IS_ACTIVE_STATUS");
                intent.putExtra("BACKUP_IS_ACTIVE", backupServiceIsActive);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                // commit writes synchronously, which is acceptable here because the method already
                // runs on a background thread.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.backup_enabled_shared_pref), backupServiceIsActive);
                editor.commit();
                ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(loggedInUser, getActivity().getApplicationContext());
            } else {
                final int rc = responseCode;
                final String rm = responseMessage;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUserStatusLabel();
                        if (rc == 401) {
                            startPasswordRequest();
                        }
                    }
                });
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            SmartLog.e(classId, "TEST_LICENSES ERROR Socket timeout: " + ste.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            SmartLog.e(classId, "TEST_LICENSES ERROR retrieving the user db backup status: " + e.getMessage());
        }
        mainHandler.post(() -> onBackupStatusChecked());
    }

    /**
     * Draws the account label on the main thread from isGold and isStandard, with gold winning
     * when both are true. Only the third state, neither, makes the label clickable, opening a
     * dialog that leads to OrdersActivity. The other two states remove any earlier click listener.
     */
    private void updateUserStatusLabel() {
        mainHandler.post(new Runnable() {
            // OK closes the dialog and opens OrdersActivity. A failed dismiss is logged and does
            // not stop the navigation.
            private void onGoToSectionClicked(Dialog dialog, View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.e(fragmentTag, "Error dismissing Dialog");
                }
                Intent intent = new Intent(getActivity(), OrdersActivity.class);
                startActivity(intent);
            }

            private void onGoToSectionCancelClicked(Dialog dialog, View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.e(fragmentTag, "Error dismissing Dialog");
                }
            }

            // Uses the shared go-to-section layout, with its title and message filled in for
            // buying services; the message names the orders section.
            private void openBuyServicesDialog(View v) {
                Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.go_to_section_dialog);
                TextView dialogTitle = (TextView) dialog.findViewById(R.id.goToSectionTitleTV);
                dialogTitle.setText(getString(R.string.buy_services));
                TextView dialogMessage = (TextView) dialog.findViewById(R.id.goToSectionTV);
                dialogMessage.setText(getString(R.string.try_to_buy_service, getString(R.string.orders_section_title)));
                Button okButton = (Button) dialog.findViewById(R.id.goToSectionOkButton);
                Button cancelButton = (Button) dialog.findViewById(R.id.goToSectionCancelButton);
                okButton.setOnClickListener(v1 -> onGoToSectionClicked(dialog, v1));
                cancelButton.setOnClickListener(v2 -> onGoToSectionCancelClicked(dialog, v2));
                dialog.show();
            }
            @Override
            public void run() {
                if (isGold) {
                    goldStatusLabel.setBackgroundResource(R.drawable.border_rectangle_gold);
                    goldStatusLabel.setTextColor(Color.BLACK);
                    goldStatusLabel.setText(R.string.gold_user);
                    goldStatusLabel.setOnClickListener(null);
                } else if (isStandard) {
                    goldStatusLabel.setBackgroundResource(R.drawable.border_rectangle_silver);
                    goldStatusLabel.setTextColor(Color.BLACK);
                    goldStatusLabel.setText(R.string.standard_user);
                    goldStatusLabel.setOnClickListener(null);
                } else {
                    goldStatusLabel.setBackgroundResource(R.drawable.rounded_corners_button_transparent_bg);
                    goldStatusLabel.setTextColor(Color.WHITE);
                    goldStatusLabel.setText(R.string.buy_services);
                    goldStatusLabel.setOnClickListener(v -> openBuyServicesDialog(v));
                }
                goldStatusLabel.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same request and response shape as the backup check, but it reads "vip_status" and its "vip"
     * array and uses the first GOLD entry, ignoring case. The result is stored, broadcast, and
     * written to isGold before checkedGold is set. Afterwards, in the same try block, the country
     * held by the microservice overwrites the local one when it is non-empty and different.
     */
    private void requestGoldStatus() {
        String unencryptedRequest = "";
        JsonObject json = new JsonObject();
        json.addProperty("username", loggedInUser.getmUsername());
        unencryptedRequest = json.toString();
        try {
            String request = NetworkCommunicationUtils.encryptOtaRequest(unencryptedRequest);
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("u", request);
            byte[] byteRequest = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://services.example:1443/gvs");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("LICENSES_PLATFORM_USER:LICENSES_PLATFORM_PASSWORD".getBytes());
            String encodedPassword = new String(encoding);
            httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedPassword);
            OutputStream os = httpURLConnection.getOutputStream();
            os.write(byteRequest);
            String responseMessage = httpURLConnection.getResponseMessage();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpURLConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String resp = response.toString();
                resp = NetworkCommunicationUtils.decryptOtaRequest(resp);
                SmartLog.d(classId, "TEST_IS_GOLD Is Gold status = " + resp);
                JsonParser parser = new JsonParser();
                JsonElement e = parser.parse(resp);
                JsonArray arr = e.getAsJsonArray();
                JsonObject licensePartOjb = arr.get(0).getAsJsonObject();
                String vipStatusStr = licensePartOjb.get("vip_status").getAsString();
                JsonObject vipStatusJson = gson.fromJson(vipStatusStr, JsonObject.class);
                JsonArray vipStatusArr =  vipStatusJson.get("vip").getAsJsonArray();
                String kind = "", active = "";
                long date = 0;
                boolean result = false;
                for (int i=0;i<vipStatusArr.size();i++) {
                    JsonObject o = vipStatusArr.get(i).getAsJsonObject();
                    kind = o.getAsJsonPrimitive("kind").getAsString();
                    active = o.getAsJsonPrimitive("active").getAsString();
                    date = o.getAsJsonPrimitive("date").getAsLong();
                    SmartLog.d(classId, "TEST_IS_GOLD kind = " + kind + " ; active = " + active + " ; date = " + date);
                    if (!kind.equalsIgnoreCase("GOLD")) {
                        continue;
                    }
                    result = Boolean.parseBoolean(active);
                    // For an active entry, the next yearly renewal date is derived from the stored
                    // date. Example: a date in March three years ago, checked in June, is shifted
                    // by three years to March of this year. That is already past, so one more year
                    // is added, giving March of next year.
                    if (result && result) {
                        // Compute the next yearly renewal date of the service
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        // Formatting the millis to day precision and parsing the text back drops
                        // the time of day, so the comparison below works on midnight of the stored
                        // day.
                        String dateStr = sdf.format(date);
                        Calendar calendarNow = Calendar.getInstance();
                        Date now = new Date();
                        calendarNow.setTime(now);
                        int currentYear = calendarNow.get(Calendar.YEAR);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(sdf.parse(dateStr));
                        int expiredLicenseYear = calendar.get(Calendar.YEAR);
                        int difference = currentYear - expiredLicenseYear;
                        calendar.add(Calendar.YEAR, difference);
                        if (calendar.getTime().compareTo(now) < 0) {
                            calendar.add(Calendar.YEAR, 1);
                        }
                        String expiringDate = sdf.format(calendar.getTime());
                    }
                    break;
                }

                SmartLog.d(classId, "TEST_IS_GOLD Is Gold status: " + result);
                Intent intent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                intent.putExtra("IS_GOLD_IS_ACTIVE", result);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), result);
                editor.commit();
                isGold = result;
                checkedGold = true;
                // The backup check has already set checkedStandard before chaining here, so the
                // normal chain draws the label at this point, after isGold is set.
                if (checkedStandard) {
                    updateUserStatusLabel();
                }
            } else {
                final int rc = responseCode;
                final String rm = responseMessage;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateUserStatusLabel();
                        if (rc == 401) {
                            startPasswordRequest();
                        }
                    }
                });
            }
            // retrieveCountryFromMicroservice is called here for both the 200 and the non-200
            // answers. An empty answer means no update, and a different non-empty code is written
            // to the user object and to the current session's user row.
            String userCountry = ConstantsAndUtils.retrieveCountryFromMicroservice(loggedInUser.getmUsername());
            if (!"".equals(userCountry) && !loggedInUser.getCountry().equals(userCountry)) {
               loggedInUser.setCountry(userCountry);
               dbDataSource.updateUserCountryInDb(loggedInUser, dbDataSource.getCurrentSessionFromDb().getmUserId());
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            SmartLog.e(classId, "TEST_IS_GOLD ERROR Socket timeout: " + ste.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            SmartLog.e(classId, "TEST_IS_GOLD ERROR retrieving the user is gold status: " + e.getMessage());
        }
    }

    /**
     * Built on first use and then reused. Yes broadcasts SKIP_WARMUP for whichever component runs
     * the timer to act on, and Cancel only closes the dialog. isShowing prevents a second show of
     * the same instance.
     */
    private void showStopWarmUpDialog() {
        if (stopWarmUpDialog == null) {
            stopWarmUpDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getActivity().getResources().getString(R.string.confirm_stop_warmup_timer))
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("SKIP_WARMUP");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
        if (!stopWarmUpDialog.isShowing()) {
            stopWarmUpDialog.show();
        }
    }

    /**
     * Posted after the licenses request in every outcome, so the smart ring check always follows
     * it.
     */
    private void onLicensesChecked() {
        // Chains the smart ring status check
        startSmartRingStatusCheck();
    }

    private void setTurnOffButtonEnabled(boolean enabled) {
        turnOffButton.setEnabled(enabled);
    }

    /**
     * Sends the licenses request built from the username under key "l". It expects an object with
     * "availableLicenses" and "missingLicenses" arrays and keeps only entries whose kind is "all"
     * or "wine", ignoring case. The kept ids are joined with commas and stored in two preference
     * strings, each with a last_check timestamp.
     */
    private void requestLicenses(String username) {
        String unencryptedRequest = ConstantsAndUtils.createLicensesJsonRequest(username);
        try {
            String request = NetworkCommunicationUtils.encryptOtaRequest(unencryptedRequest);
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("l", request);
            byte[] byteRequest = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://services.example:1443/lb");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("LICENSES_PLATFORM_USER:LICENSES_PLATFORM_PASSWORD".getBytes());
            String encodedPassword = new String(encoding);
            httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedPassword);
            OutputStream os = httpURLConnection.getOutputStream();
            os.write(byteRequest);
            String responseMessage = httpURLConnection.getResponseMessage();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpURLConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String resp = response.toString();
                resp = NetworkCommunicationUtils.decryptOtaRequest(resp);
                SmartLog.d(classId, "TEST_LICENSES User licenses = " + resp);
                JsonParser parser = new JsonParser();
                JsonElement e = parser.parse(resp);
                JsonObject licenseJsonObj = e.getAsJsonObject();
                JsonArray availableLicensesArr = licenseJsonObj.get("availableLicenses").getAsJsonArray();
                JsonArray missingLicensesArr = licenseJsonObj.get("missingLicenses").getAsJsonArray();
                Map<String, String> availableLicenses = new HashMap<>(), missingLicenses = new HashMap<>();
                String licenseId = "", licenseName = "", licenseKind = "";
                String availableLicenseIds = "";
                for (int i=0;i<availableLicensesArr.size();i++) {
                    JsonObject o = availableLicensesArr.get(i).getAsJsonObject();
                    licenseId = o.getAsJsonPrimitive("license_id").getAsString();
                    licenseName = o.getAsJsonPrimitive("license_name").getAsString();
                    licenseKind = o.getAsJsonPrimitive("license_kind").getAsString();
                    // We're interested only in WINE licenses, or those for ALL kind of peripherals/machines
                    if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                        availableLicenseIds += licenseId + ",";
                        availableLicenses.put(licenseId, licenseName);
                    }
                }
                String missingLicenseIds = "";
                for (int i=0;i<missingLicensesArr.size();i++) {
                    JsonObject o = missingLicensesArr.get(i).getAsJsonObject();
                    licenseId = o.getAsJsonPrimitive("license_id").getAsString();
                    licenseName = o.getAsJsonPrimitive("license_name").getAsString();
                    licenseKind = o.getAsJsonPrimitive("license_kind").getAsString();
                    // We're interested only in WINE licenses, or those for ALL kind of peripherals/machines
                    if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                        missingLicenseIds += licenseId + ",";
                        missingLicenses.put(licenseId, licenseName);
                    }
                }
                // Drops the trailing comma from the joined ids. For example, ids A and B build
                // "A,B," and end as "A,B"; with no kept entries the string stays empty.
                if(!"".equals(availableLicenseIds)) {
                    availableLicenseIds = availableLicenseIds.substring(0, availableLicenseIds.length()-1);
                }
                if(!"".equals(missingLicenseIds)) {
                    missingLicenseIds = missingLicenseIds.substring(0, missingLicenseIds.length()-1);
                }

                SmartLog.d(classId, "TEST_LICENSES User has licenses " + availableLicenseIds);
                SmartLog.d(classId, "TEST_LICENSES User misses licenses " + missingLicenseIds);

                // Store the available and missing licenses in the shared preferences
                SharedPreferences.Editor editor = preferences.edit();
                // Stored value, built by hand, e.g. {"last_check":"<millis>", "licenses":"A,B"}.
                // The ids are inserted unescaped, so an id containing a quote would make the text
                // invalid JSON.
                editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\""+System.currentTimeMillis()+"\", \"licenses\":\"" + availableLicenseIds + "\"}");
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\""+System.currentTimeMillis()+"\", \"licenses\":\"" + missingLicenseIds + "\"}");
                editor.commit();
            } else {
                final int rc = responseCode;
                final String rm = responseMessage;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (rc == 401) {
                            startPasswordRequest();
                        }
                    }
                });
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            SmartLog.e(classId, "TEST_LICENSES ERROR Socket timeout: " + ste.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            SmartLog.e(classId, "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());
        }
        mainHandler.post(() -> onLicensesChecked());
    }

    /**
     * Online, it sends the new country from an executor thread. Offline, it stores the same
     * username/country JSON under the country-updated-while-offline preference instead. A null
     * user is reloaded first, because both branches need the username.
     */
    final void updateUserCountry(String country) {
        if (loggedInUser == null) {
            loggedInUser = dbDataSource.getSignedInUser();
        }
        if (NetworkCommunicationUtils.isOnline) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> sendUserCountryUpdate(country));
            executorService.shutdown();
        } else {
            String unencryptedRequest = "";
            JsonObject json = new JsonObject();
            json.addProperty("username", loggedInUser.getmUsername());
            json.addProperty("userCountry", country);
            unencryptedRequest = json.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.country_updated_while_offline_shared_pref), unencryptedRequest);
            editor.commit();
        }
    }

    /**
     * Last link of the licenses chain. It reads "smart_ring_status" and its "smart_ring" array,
     * takes the first WINE entry ignoring case, and publishes the result by local broadcast and
     * preference. No label depends on it. A 401 starts the password request, like the other
     * checks.
     */
    private void requestSmartRingStatus() {
        String unencryptedRequest = "";
        JsonObject json = new JsonObject();
        json.addProperty("username", loggedInUser.getmUsername());
        unencryptedRequest = json.toString();
        try {
            String request = NetworkCommunicationUtils.encryptOtaRequest(unencryptedRequest);
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("u", request);
            byte[] byteRequest = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://services.example:1443/gsr");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            byte[] encoding = Base64.encodeBase64("LICENSES_PLATFORM_USER:LICENSES_PLATFORM_PASSWORD".getBytes());
            String encodedPassword = new String(encoding);
            httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedPassword);
            OutputStream os = httpURLConnection.getOutputStream();
            os.write(byteRequest);
            String responseMessage = httpURLConnection.getResponseMessage();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpURLConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String resp = response.toString();
                resp = NetworkCommunicationUtils.decryptOtaRequest(resp);
                SmartLog.d(classId, "TEST_SMART_RING Smart ring service status = " + resp);
                JsonParser parser = new JsonParser();
                JsonElement e = parser.parse(resp);
                JsonArray arr = e.getAsJsonArray();
                JsonObject licensePartOjb = arr.get(0).getAsJsonObject();
                String smartRingStatusStr = licensePartOjb.get("smart_ring_status").getAsString();
                JsonObject smartRingStatusJson = gson.fromJson(smartRingStatusStr, JsonObject.class);
                JsonArray smartRingArr =  smartRingStatusJson.get("smart_ring").getAsJsonArray();
                String kind = "", active = "";
                long date = 0;
                boolean result = false;
                for (int i=0;i<smartRingArr.size();i++) {
                    JsonObject o = smartRingArr.get(i).getAsJsonObject();
                    kind = o.getAsJsonPrimitive("kind").getAsString();
                    active = o.getAsJsonPrimitive("active").getAsString();
                    date = o.getAsJsonPrimitive("date").getAsLong();

                    SmartLog.d(classId, "TEST_SMART_RING kind = " + kind + " ; active = " + active + " ; date = " + date);
                    // We're interested only in WINE kind licenses
                    if (!kind.equalsIgnoreCase("WINE")) {
                        continue;
                    }
                    result = Boolean.parseBoolean(active);
                    if (result && result) {
                        // Compute the next yearly renewal date of the service
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        String dateStr = sdf.format(date);
                        Calendar calendarNow = Calendar.getInstance();
                        Date now = new Date();
                        calendarNow.setTime(now);
                        int currentYear = calendarNow.get(Calendar.YEAR);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(sdf.parse(dateStr));
                        int expiredLicenseYear = calendar.get(Calendar.YEAR);
                        int difference = currentYear - expiredLicenseYear;
                        calendar.add(Calendar.YEAR, difference);
                        if (calendar.getTime().compareTo(now) < 0) {
                            calendar.add(Calendar.YEAR, 1);
                        }
                        String expiringDate = sdf.format(calendar.getTime());
                    }
                    break;
                }

                SmartLog.d(classId, "TEST_SMART_RING user smart ring test status. Smart ring service enabled (user bought the service): " + result);
                Intent intent = new Intent("SMART_RING_IS_ACTIVE_STATUS");
                intent.putExtra("SMART_RING_IS_ACTIVE", result);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.smart_ring_enabled_shared_pref), result);
                editor.commit();
            } else { //failure
                final int rc = responseCode;
                final String rm = responseMessage;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (rc == 401) {
                            startPasswordRequest();
                        }
                    }
                });
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            SmartLog.e(classId, "TEST_SMART_RING ERROR Socket timeout: " + ste.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            SmartLog.e(classId, "TEST_SMART_RING ERROR retrieving the user smart ring status: " + e.getMessage());
        }
    }

    /**
     * Creates a new dialog on every call and replaces the field; show is wrapped so that a
     * detached activity window only prints the exception.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        try {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            SmartLog.d(classId, "Showing dialog 1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The try covers both a field never assigned, which throws NullPointerException, and a dialog
     * whose window is already gone.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            SmartLog.d(classId, "Showing dialog 1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on an executor thread. It validates the name and email, then posts the share request
     * under key "r" to a separate service port. Field errors and toasts are posted to the main
     * handler. On HTTP 200 the form dialog is closed, so on any failure it stays open for another
     * try. The progress dialog is closed at the end in every path.
     */
    private void sendShareRequest(EditText name, EditText email, Dialog dialog) {
        User loggedInUser = dbDataSource.getSignedInUser();
        // The request id is the current time in milliseconds as text, so two submissions in the
        // same millisecond would carry the same id.
        String slpId = "" + System.currentTimeMillis();
        String name2 = name.getText().toString();
        String email2 = email.getText().toString();
        // The fields belong to the dialog's views, so their errors are set on the main thread too.
        mainHandler.post(() -> { name.setError(null); email.setError(null); });
        boolean hasErrors = false;
        // Check for a valid email address.
        if (TextUtils.isEmpty(email2)) {
            mainHandler.post(() -> email.setError(getString(R.string.error_field_required)));
            hasErrors = true;
        } else if (!isValidEmail(email2)) {
            mainHandler.post(() -> email.setError(getString(R.string.error_invalid_email)));
            hasErrors = true;
        }
        if(TextUtils.isEmpty(name2)) {
            mainHandler.post(() -> name.setError(getString(R.string.error_field_required)));
            hasErrors = true;
        }
        String locale = Locale.getDefault().getLanguage();
        // Invalid input sends nothing; only the toast and the field errors appear, and the
        // progress dialog is still closed below.
        if (hasErrors) {
            mainHandler.post(() -> Toast.makeText(getActivity(), getString(R.string.sharing_invalid_data), Toast.LENGTH_LONG).show());
        } else {
            // The serial number of the last connected device, or empty if none was ever stored.
            String deviceSerialNumber = preferences.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
            String unencryptedRequest = ConstantsAndUtils.createSharePlatformJsonRequest(slpId, loggedInUser, deviceSerialNumber, locale, name2, email2);
            try {
                String request = NetworkCommunicationUtils.encryptOtaRequest(unencryptedRequest);
                JsonObject jsonRequest = new JsonObject();
                jsonRequest.addProperty("r", request);
                byte[] byteRequest = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
                URL url = new URL("https://services.example:1441/r");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                httpURLConnection.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                byte[] encoding = Base64.encodeBase64("SHARE_PLATFORM_USER:SHARE_PLATFORM_PASSWORD".getBytes());
                String encodedPassword = new String(encoding);
                httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedPassword);
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(byteRequest);
                String responseMessage = httpURLConnection.getResponseMessage();
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    String resp = response.toString();
                    SmartLog.d(classId, "response = " + resp);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.sharing_success, Toast.LENGTH_LONG).show();
                        }
                    });
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(fragmentTag, "An error occurred in dismissing the dialog");
                    }
                } else {
                    // Non-200 answers: 401 shows the generic sharing error. Any other code shows a
                    // message built from the code, the response message and the endpoint name. The
                    // snackbar is a second notice, with a toast as a fallback if it cannot be
                    // made.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                Toast.makeText(getActivity(), R.string.sharing_error, Toast.LENGTH_LONG).show();
                                try {
                                    Snackbar snackbar = Snackbar.make(homePageContainer, getString(R.string.sharing_error), Snackbar.LENGTH_SHORT);
                                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                    textView.setTextColor(Color.RED);
                                    snackbar.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.sharing_error, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String message = getString(R.string.server_command_fail, "" + responseCode, responseMessage, "/r");
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                try {
                                    Snackbar snackbar = Snackbar.make(homePageContainer, message, Snackbar.LENGTH_SHORT);
                                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                    textView.setTextColor(Color.RED);
                                    snackbar.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e(classId, "ERROR - " + e.getMessage());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.sharing_error, Toast.LENGTH_LONG).show();
                        try {
                            Snackbar snackbar = Snackbar.make(homePageContainer, getString(R.string.sharing_error), Snackbar.LENGTH_SHORT);
                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.RED);
                            snackbar.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.sharing_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
        mainHandler.post(() -> dismissProgressDialog());
    }

    /**
     * In demo mode it only shows a toast. Offline, it opens an OK-only error dialog and keeps the
     * form open. Online, it hides the keyboard, posts the progress dialog and starts
     * sendShareRequest on its own executor.
     */
    private void onShareSubmitClicked(Button okButton, EditText name, EditText email, Dialog dialog, View v) {
        if (!ConstantsAndUtils.IS_DEMO) {
            if (NetworkCommunicationUtils.isOnline) {
                ((HomeActivity) (getActivity())).hideSoftKeyboard(okButton);
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                mainHandler.post(() -> showProgressDialog());
                executorService.execute(() -> sendShareRequest(name, email, dialog));
                executorService.shutdown();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.error)
                        .setMessage(R.string.device_not_online)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
        }
    }

    private void onShareCancelClicked(Button cancelButton, Dialog dialog, View v) {
        ((HomeActivity) (getActivity())).hideSoftKeyboard(cancelButton);
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            SmartLog.e(fragmentTag, "An error occurred in dismissing the dialog");
        }
    }

    /**
     * Requires a session. It resets the list, keeping only the connected device when there is one,
     * so that device stays visible during the new scan, and then broadcasts the scan request for
     * the component that performs it.
     */
    private void onSearchBluetoothClicked(View v) {
        if (dbDataSource.isSessionTableEmpty()) {
            Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
        } else {
            deviceListTitleTextView.setText(getString(R.string.list_of_bluetooth_devices));
            BluetoothDevice connectedDevice = ((HomeActivity) getActivity()).getConnectedBluetoothDevice();
            if (connectedDevice == null) {
                bleDevicesAdapter.clearList();
            } else {
                bleDevicesAdapter.clearListExceptLeavingOnlyTheConnectedDevice(connectedDevice);
            }
            bleDevicesAdapter.notifyDataSetChanged();
            Intent intent = new Intent("BLE_SCAN_FOR_DEVICES_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    private void onSkipWarmUpClicked(View v) {
        showStopWarmUpDialog();
    }

    private void onShowBleDebugClicked(View v) {
        bleDebugContainer.setVisibility(View.VISIBLE);
    }

    private void onHideBleDebugClicked(View v) {
        bleDebugContainer.setVisibility(View.GONE);
    }

    /**
     * Sends one LED-on command per index from 0 to LEDS_NUMBER - 1. For example, with four LEDs it
     * sends four commands, with parameter_id "0" to "3".
     */
    private void onLedsOnClicked(View v) {
        for (int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
        }
    }

    private void onLedsOffClicked(View v) {
        for (int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_off", params, null, classId);
        }
    }

    private void onAllLedsOnClicked(View v) {
        NetworkCommunicationUtils.sendCommand(getActivity(), "all_led_management_on", null, null, classId);
    }

    private void onAllLedsOffClicked(View v) {
        NetworkCommunicationUtils.sendCommand(getActivity(), "all_led_management_off", null, null, classId);
    }

    private void onSpectrumClicked(View v) {
        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
    }

    /**
     * Values saved in preferences override the ConstantsAndUtils defaults. The toggle is sent as
     * "1" or "0", and temperature and threshold as decimal text.
     */
    private void onThermoClicked(View v) {
        boolean thermostatationToggle = preferences.getBoolean(getString(R.string.thermostatation_toggle_shared_pref), ConstantsAndUtils.thermostatation);
        int thermostatationTemperature = preferences.getInt(getString(R.string.thermostatation_temperature_shared_pref), ConstantsAndUtils.thermostatationTemperature);
        int thermostatationThreshold = preferences.getInt(getString(R.string.thermostatation_threshold_shared_pref), ConstantsAndUtils.thermostatationThreshold);
        String enable = thermostatationToggle ? "1" : "0";
        String target = "" + thermostatationTemperature;
        String threshold = "" + thermostatationThreshold;
        HashMap<String, String> params = new HashMap<>();
        params.put("enable", enable);
        params.put("target", target);
        params.put("threshold", threshold);
        NetworkCommunicationUtils.sendCommand(getActivity(), "thermo_control", params, null, classId);
    }

    /**
     * One command per parameter index up to BLEMessageDispatcherService.parametersNumber; reading
     * parameters below follows the same pattern.
     */
    private void onWriteParamsClicked(View v) {
        for (int i=0; i<BLEMessageDispatcherService.parametersNumber; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "write_parameters", params, null, classId);
        }
    }

    private void onReadParamsClicked(View v) {
        for (int i=0; i<BLEMessageDispatcherService.parametersNumber; i++) {
            HashMap<String, String> params = new HashMap<>();
            params.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "read_parameters", params, null, classId);
        }
    }

    /**
     * The shared switch command picks its target from parameter_id: "0" here and "1" in the
     * handler below.
     */
    private void onSwitchToHamamatsuClicked(View v) {
        HashMap<String, String> params = new HashMap<>();
        params.put("parameter_id", "0");
        NetworkCommunicationUtils.sendCommand(getActivity(), "switch_between_hamamatsu_and_280", params, null, classId);
    }

    private void onSwitchTo280Clicked(View v) {
        HashMap<String, String> params = new HashMap<>();
        params.put("parameter_id", "1");
        NetworkCommunicationUtils.sendCommand(getActivity(), "switch_between_hamamatsu_and_280", params, null, classId);
    }

    /**
     * Skipped when the cloud is detached, and when the sync service is already running. Otherwise
     * the decision to start it is left to checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted.
     */
    private void syncDbWithService() {
        if (ConstantsAndUtils.DETACH_CLOUD) {
            return;
        }
        boolean result = ConstantsAndUtils.isServiceRunning(getActivity(), SyncDbBackupWithMicroserviceService2.class);
        if (!result) {
            SmartLog.d(classId, "TEST_DB_BACKUP_ON_MICROSERVICE : HomeFragment is starting service SyncDbBackupWithMicroserviceService");
            SmartLog.d(classId, "TEST_DB_BACKUP_ON_MICROSERVICE : setting color 6");
            ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(loggedInUser, getActivity().getApplicationContext());
        }
    }

    private void onReadCuvettePresenceClicked(View v) {
        if (ConstantsAndUtils.IS_SMART_V3) {
            NetworkCommunicationUtils.sendCommand(getActivity(), "read_cuvette_presence_switch", null, null, classId);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Non stai usando uno Smart V3", Toast.LENGTH_LONG).show();
        }
    }

    private void onReadBatteryClicked(View v) {
        NetworkCommunicationUtils.sendCommand(getActivity(), "read_battery", null, null, classId);
    }

    private void onReadFwVersionClicked(View v) {
        NetworkCommunicationUtils.sendCommand(getActivity(), "info", null, null, classId);
    }

    /**
     * Broadcasts a request to start an OTA test with a fixed firmware file name, for whichever
     * component listens for START_OTA_TEST.
     */
    private void onOtaTestClicked(View v) {
        Intent intent = new Intent("START_OTA_TEST");
        intent.putExtra("FW_FILE_NAME", "FW_ota__de.b8.01_.bin");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void onSwitchSmartWifiOffClicked(View v) {
        if (ConstantsAndUtils.IS_SMART_V3) {
            NetworkCommunicationUtils.sendCommand(getActivity(), "turn_smart_wifi_off", null, null, classId);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Non stai usando uno Smart V3", Toast.LENGTH_LONG).show();
        }
    }

    private void onSwitchSmartWifiOnSoftApClicked(View v) {
        if (ConstantsAndUtils.IS_SMART_V3) {
            NetworkCommunicationUtils.sendCommand(getActivity(), "turn_smart_wifi_on_soft_ap", null, null, classId);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Non stai usando uno Smart V3", Toast.LENGTH_LONG).show();
        }
    }

    private void onConnectSmartToWifiClicked(View v) {
        if (ConstantsAndUtils.IS_SMART_V3) {
            NetworkCommunicationUtils.sendCommand(getActivity(), "connect_smart_to_wifi_network", null, null, classId);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Non stai usando uno Smart V3", Toast.LENGTH_LONG).show();
        }
    }

    // Public methods invoked from the hosting activity
    public void bluetoothDeviceClicked(BluetoothDiscoveredDevicesListAdapter.BluetoothDiscoveredDevicesViewHolder holder, BluetoothDevice bluetoothDevice) {
        BluetoothDevice currentConnected = ((HomeActivity) getActivity()).getConnectedBluetoothDevice();
        // When no device is connected, currentConnected is null and equals returns false, so the
        // connect path is taken.
        if (!bluetoothDevice.equals(currentConnected)) {
            pressToConnectTextView.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bleDevicesListContainer.getLayoutParams();
            layoutParams.setMargins(1, 10, 1, 0);
            bleDevicesListContainer.setLayoutParams(layoutParams);
            ((HomeActivity) getActivity()).connectToBluetoothDevice(holder, bluetoothDevice, false);
        } else {
            bluetoothConnectedDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setCancelable(false)
                    .setMessage(R.string.already_connected_to_ble_device)
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_perform_diagnostics_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((HomeActivity) getActivity()).runBLEDiagnostics(true);
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_disconnect), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                    .setCancelable(false)
                                    .setMessage(R.string.confirm_disconnect_from_ble_device)
                                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((HomeActivity) getActivity()).disconnectFromBLEDevice();
                                        }
                                    })
                                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .create().show();
                        }
                    })
                    .setNeutralButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            bluetoothConnectedDialog.dismiss();
                        }
                    })
                    .create();
            bluetoothConnectedDialog.show();
            // Clears every row's check before marking this one, so at most one row appears
            // selected.
            hideAllChecksFromDevicesList();
            holder.setCheckVisibility(true);
            if (ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
                setTurnOffVisibility(true);
            }
        }
    }

    /**
     * Same clear-then-mark order as above, applied to the row found by address.
     */
    public void checkConnectedDeviceRow(String deviceAddress) {
        bleDevicesAdapter.removeAllChecksFromRows();
        bleDevicesAdapter.checkTheRowOfTheConnectedDevice(deviceAddress);
    }

    /**
     * If the current user has no country, it opens a non-cancelable picker with the cancel button
     * hidden, so a country has to be confirmed. Both paths end in showStoredNotification, directly
     * or after confirmation. The session and user are read from the database each time.
     */
    public void checkCountryIsSet() {
        Session session = dbDataSource.getCurrentSessionFromDb();
        User user = dbDataSource.getUserFromDb(session.getmUserId());
        boolean dummyCountry = "".equals(user.getCountry());
        if (dummyCountry) {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.country_selector_dialog);
            dialog.setCancelable(false);
            CountryCodePicker ccp = (CountryCodePicker) dialog.findViewById(R.id.ccp);
            // The change listener only logs the pick; nothing is saved until OK is confirmed.
            ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                @Override
                public void onCountrySelected() {
                    String selectedCountryNameCode = ccp.getSelectedCountryNameCode();
                    String selectedCountryName = ccp.getSelectedCountryName();
                    int selectedCountryFlagResourceId = ccp.getSelectedCountryFlagResourceId();
                    SmartLog.d(classId, "selectedCountryNameCode = " + selectedCountryNameCode + " ; selectedCountryName = " + selectedCountryName + " ; selectedCountryFlag = " + selectedCountryFlagResourceId);
                }
            });
            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            cancelButton.setVisibility(View.GONE);
            Button okButton = (Button) dialog.findViewById(R.id.okButton);
            okButton.setOnClickListener(v -> onCountryConfirmClicked(ccp, user, session, dialog, v));
            dialog.show();
        } else {
            showStoredNotification();
        }
    }

    public void clearBLEMessagesList() {
        // Clears the BLE messages list
        messagesTextView.setText("");
    }

    /**
     * Marks the device ready after diagnostics. It tags crash reports with the stored serial
     * number, sets the success flag, sets readiness to 0 and hides the countdown views. When
     * reporting is enabled and the device is online, it starts the upload service if stored
     * reports exist. It then stores the diagnostics records once and checks the country.
     */
    public void deviceIsReady() {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String productSerialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");
            if (!"".equals(productSerialNumber)) {
                crashlytics.setCustomKey("smart_device", productSerialNumber);
            } else {
                crashlytics.setCustomKey("smart_device", "Never connected to a S.A. device");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is set before the check below, so within this method only
        // SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND decides whether reports are handled.
        ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY = true;
        warmUpMillisRemaining = 0;
        warmUpTimeTitleTextView.setVisibility(View.GONE);
        warmUpTimeTitleTextView.setText("");
        warmUpTimeTextView.setVisibility(View.GONE);
        if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND &&
                ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY) {
            if (NetworkCommunicationUtils.isOnline) {
                try {
                    // If we are here, it means that the diagnostics has been completed successfully
                    // Try to send old errors or reports, if any
                    if (null != dbDataSource.getListOfNotUploadedReports()) {
                        // Start service that uploads the diagnostics info to the platform
                        if (!ConstantsAndUtils.isServiceRunning(getActivity(), UploadDiagnosticsAndErrorReportsToBackendService.class)) {
                            try {
                                Intent intent = new Intent(getActivity(), UploadDiagnosticsAndErrorReportsToBackendService.class);
                                getActivity().startService(intent);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        SmartLog.d(fragmentTag, "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                SmartLog.e(fragmentTag, "DIAGNOSTICS: The device is not connected to the internet");
            }
            // Send the diagnostics info to the server, once
            uploadDiagnosticsOnce();
        }
        try {
            checkCountryIsSet();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void discoveredANewBluetoothDevice(BluetoothDevice bluetoothDevice) {
        bleDevicesAdapter.addBluetoothDiscoveredDevice(bluetoothDevice);
        bleDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Always posted to the main handler, so it is safe to call from receivers or worker threads.
     * The message prefix records whether the text came through the messaging-service broadcast or
     * the fragment arguments; both buttons only close the dialog.
     */
    public void displayAlert(String text, boolean messageReceivedByService) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage((messageReceivedByService?"[Notified by MyFirebaseMessagingService] ":"[Not notified by MyFirebaseMessagingService] ")+ text)
                        .setPositiveButton("OK", new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    public void displayBLEDebugContainerButton() {
        bleDebugToggleButton.setVisibility(View.VISIBLE);
    }

    public void editSmartStatusText(String statusString) {
        smartStatusTextView.setText(statusString);
    }

    /**
     * The "press to connect" hint appears only when at least one device was found and no
     * connection is in progress. Its presence switches the list's top margin between 0 and 10 px.
     */
    public void finishedSearchingDevices(boolean isDeviceConnectionOngoing) {
        SmartLog.d(classId, "bluetoothDiscoveredDevicesListAdapter.getItemCount() = " + bleDevicesAdapter.getItemCount());
        SmartLog.d(classId, "isConnecting = " + isDeviceConnectionOngoing);
        if (bleDevicesAdapter.getItemCount() > 0 && !isDeviceConnectionOngoing) {
            pressToConnectTextView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bleDevicesListContainer.getLayoutParams();
            layoutParams.setMargins(1, 0, 1, 0);
            bleDevicesListContainer.setLayoutParams(layoutParams);
        } else {
            pressToConnectTextView.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bleDevicesListContainer.getLayoutParams();
            layoutParams.setMargins(1, 10, 1, 0);
            bleDevicesListContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns the readiness value described at its field, so the host can tell "no device" (-1),
     * "warming up" (positive) and "ready" (0) apart.
     */
    public long getMillisUntilWarmUpFinished() {
        return warmUpMillisRemaining;
    }

    /**
     * Returns -1 before onCreateView has created the adapter, mirroring a not-found position.
     */
    public int getPositionInListBasedOnDeviceAddress(String deviceAddress) {
        if (null != bleDevicesAdapter) {
            return bleDevicesAdapter.getPositionInListBasedOnDeviceAddress(deviceAddress);
        } else {
            return -1;
        }
    }

    public int getPositionInTheViewHolderOfTheConnectedDevice() {
        return ((HomeActivity) getActivity()).getPositionInTheViewHolderOfTheConnectedDevice();
    }

    public void hideAllChecksFromDevicesList() {
        bleDevicesAdapter.removeAllChecksFromRows();
    }

    public void hideBLEDebugContainerButton() {
        bleDebugToggleButton.setVisibility(View.GONE);
    }

    public void hideGoldStatusLabel() {
        goldStatusLabel.setVisibility(View.GONE);
    }

    /**
     * Handles only the profile picture request with RESULT_OK and a URI. It persists the read
     * grant so the URI can be opened after restarts, then measures the image as JPEG at quality
     * 100. Under profilePictureMaxSize, the image is shown and its URI string saved; otherwise the
     * default icon and a too-big toast appear. setProfilePictureListener measures the same way
     * when reloading, so a saved picture keeps passing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == profilePictureRequestCode && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    // Only the read grant is kept from the result flags, because
                    // takePersistableUriPermission accepts only read and write grants that were
                    // actually offered.
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream .toByteArray();
                    if (byteArray.length < ConstantsAndUtils.profilePictureMaxSize) {
                        profilePictureView.setImageBitmap(bitmap);
                        String path = uri.toString();
                        dbDataSource.updateProfilePicturePath(path);
                    } else {
                        profilePictureView.setImageResource(R.drawable.ic_account_circle);
                        Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view. The database, the user and the preferences are set up before
        // setWelcomeText, which needs all three. Tiles are sized as fractions of the display,
        // click listeners are attached, and any notification text in the arguments is shown.
        View view = inflater.inflate(R.layout.homepage_fragment, container, false);

        // Initialize the DB data source
        dbDataSource = new MainDbDataSource(getContext());

        // Load logged-in user from database
        loggedInUser = dbDataSource.getSignedInUser();

        // Retrieve shared preferences
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        calibrationProgressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        calibrationProgressDialog.setMessage(getString(R.string.updating_calibrations));
        calibrationProgressDialog.setIndeterminate(true);
        calibrationProgressDialog.setCancelable(false);

        // The configuration locale is captured now and applied in onInit, which the engine calls
        // later on its own schedule.
        locale = getResources().getConfiguration().locale;
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        gson = new Gson();

        // Assign the GUI elements
        homePageContainer = (RelativeLayout) view.findViewById(R.id.homePageContainer);
        warmUpTimeTitleTextView = (TextView) view.findViewById(R.id.warmUpTimeTitle);
        warmUpTimeTextView = (TextView) view.findViewById(R.id.warmUpTime);
        warmUpTimeTextView.setVisibility(View.GONE);
        // Display size in pixels, which becomes the base for all the percentage sizes below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;
        int y = size.y;
        screenWidth = x;
        screenHeight = y;
        deviceListTitleTextView = (TextView) view.findViewById(R.id.deviceListTitleTextView);
        leftPartContainer = (RelativeLayout) view.findViewById(R.id.leftPartContainer);
        // The left panel gets 35 % of the width and 68 % of the height. For example, a 1920 x 1200
        // display gives 672 x 816 px, with fixed 6/12/6/6 px margins.
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) leftPartContainer.getLayoutParams();
        int leftPartContainerWidth = (int)(screenWidth*0.35);
        relativeLayoutParams.width = leftPartContainerWidth;
        int leftPartContainerHeight = (int)(screenHeight*0.68);
        relativeLayoutParams.height = leftPartContainerHeight;
        relativeLayoutParams.setMargins(6, 12, 6, 6);
        leftPartContainer.setLayoutParams(relativeLayoutParams);
        turnOffButton = (ImageButton) view.findViewById(R.id.turnOffButton);
        // The button is disabled before the dialog opens so repeated taps cannot stack dialogs.
        // Cancel in turnOffButtonClicked, or setTurnOffVisibility(true), enables it again.
        turnOffButton.setOnClickListener(v -> {
            this.setTurnOffButtonEnabled(false);
            this.turnOffButtonClicked(null, null);
        });
        mainSection = (LinearLayout) view.findViewById(R.id.mainSection);
        // Main tile. Demo mode opens the analysis choice directly. Otherwise the checks run in
        // this order: a session is required, then the readiness value. -1 says not connected, a
        // positive value says warm-up is ongoing, and only 0 continues, provided there is no
        // parameters error. The color-only preference then picks between the analysis choice and
        // the direct color analysis.
        mainSection.setOnClickListener(v -> {
            if (!ConstantsAndUtils.IS_DEMO) {
                if (dbDataSource.isSessionTableEmpty()) {
                    Snackbar snackbar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    if (warmUpMillisRemaining == -1) {
                        Snackbar snackbar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    } else if (warmUpMillisRemaining == 0) {
                        if (!parametersErrorOccurred) {
                            // The saved toggle wins; COLOR_ONLY_APP_MODE is used only when nothing
                            // was saved.
                            boolean colorOnlyModeToggle = preferences.getBoolean(getString(R.string.color_mode_only_toggle_shared_pref), ConstantsAndUtils.COLOR_ONLY_APP_MODE);
                            if (!colorOnlyModeToggle) {
                                openAnalysisSelection();
                            } else {
                                startColorAnalysis();
                            }
                        } else {
                            Snackbar snackbar = Snackbar.make(homePageContainer, getString(R.string.ready_with_problems_parameters, parametersErrorCode), Snackbar.LENGTH_LONG);
                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setTextColor(Color.WHITE);
                            snackbar.show();
                        }
                    } else {
                        Snackbar snackbar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            } else {
                openAnalysisSelection();
            }
        });
        // The main tile takes 35 % x 29 % of the display; the welcome box below reuses the same
        // width so the two line up.
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) mainSection.getLayoutParams();
        int mainSectionWidth = (int)(screenWidth*0.35);
        linearLayoutParams.width = mainSectionWidth;
        int mainSectionHeight = (int)(screenHeight*0.29);
        linearLayoutParams.height = mainSectionHeight;
        linearLayoutParams.setMargins(0, 0, 0, 0);
        // Without a session, the warm-up title area is used to ask the user to log in; diagnostics
        // updates later replace this text.
        if (dbDataSource.isSessionTableEmpty()) {
            warmUpTimeTitleTextView.setVisibility(View.VISIBLE);
            warmUpTimeTitleTextView.setText(getString(R.string.please_log_in));
        } else {
            warmUpTimeTitleTextView.setVisibility(View.GONE);
            warmUpTimeTitleTextView.setText("");
        }
        mainSection.setLayoutParams(linearLayoutParams);
        rightButtonsRow1 = (RelativeLayout) view.findViewById(R.id.rightButtonsRow1);
        // Both button rows get 35 % of the width and 20.8 % of the height, e.g. 672 x 249 px on a
        // 1920 x 1200 display.
        LinearLayout.LayoutParams linearLayoutParams1 = (LinearLayout.LayoutParams) rightButtonsRow1.getLayoutParams();
        int rightButtonsRow1Width = (int)(screenWidth*0.35);
        linearLayoutParams1.width = rightButtonsRow1Width;
        rightButtonsRow1.getLayoutParams().width = (int)(screenWidth*0.35);
        int rightButtonsRow1Height = (int)(screenHeight*0.208);
        rightButtonsRow1.getLayoutParams().height = rightButtonsRow1Height;
        linearLayoutParams1.setMargins(0, 0, 0, 0);
        rightButtonsRow1.setLayoutParams(linearLayoutParams1);
        rightButtonsRow2 = (RelativeLayout) view.findViewById(R.id.rightButtonsRow2);
        LinearLayout.LayoutParams linearLayoutParams2 = (LinearLayout.LayoutParams) rightButtonsRow1.getLayoutParams();
        int rightButtonsRow2Width = (int)(screenWidth*0.35);
        rightButtonsRow2.getLayoutParams().width = rightButtonsRow2Width;
        int rightButtonsRow2Height = (int)(screenHeight*0.208);
        rightButtonsRow2.getLayoutParams().height = rightButtonsRow2Height;
        linearLayoutParams2.setMargins(0, 0, 0, 0);
        rightButtonsRow2.setLayoutParams(linearLayoutParams2);
        archiveContainer = (LinearLayout) view.findViewById(R.id.archiveContainer);
        // Half-width tiles use 17.4 % of the width, e.g. 334 px at 1920 px, so two of them plus
        // the 0.3 % gap fit within a 35 % row.
        RelativeLayout.LayoutParams linearLayoutParams3 = (RelativeLayout.LayoutParams) archiveContainer.getLayoutParams();
        int archiveContainerWidth = (int)(screenWidth*0.174);
        linearLayoutParams3.width = archiveContainerWidth;
        int archiveContainerHeight = (int)(screenHeight*0.208);
        linearLayoutParams3.height = archiveContainerHeight;
        linearLayoutParams3.setMargins(0, 0, 0, 0);
        archiveContainer.setLayoutParams(linearLayoutParams3);
        // Outside demo mode the history opens only when the signed-in user has at least one stored
        // result; a count of 0 gives the empty-history toast instead.
        archiveContainer.setOnClickListener(v -> {
            if (!ConstantsAndUtils.IS_DEMO) {
                if (dbDataSource.isSessionTableEmpty()) {
                    Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                } else {
                    int count = dbDataSource.getCountSignedInUserExperimentsResultsFromDb();
                    if (count > 0) {
                        ((HomeActivity)getActivity()).displayPleaseWaitDialog();
                        getActivity().startActivity(new Intent(getActivity(), HistoryActivity.class));
                    }
                    else {
                        Toast.makeText(getContext(), R.string.history_empty, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                ((HomeActivity)getActivity()).displayPleaseWaitDialog();
                getActivity().startActivity(new Intent(getActivity(), HistoryActivity.class));
            }
        });
        storeContainer = (LinearLayout) view.findViewById(R.id.storeContainer);
        RelativeLayout.LayoutParams linearLayoutParams4  = (RelativeLayout.LayoutParams) storeContainer.getLayoutParams();
        int storeContainerWidth = (int)(screenWidth*0.174);
        linearLayoutParams4.width = storeContainerWidth;
        int storeContainerHeight = (int)(screenHeight*0.208);
        linearLayoutParams4.height = storeContainerHeight;
        // A left margin of 0.3 % of the width, e.g. 5 px at 1920 px, separates the two tiles in a
        // row.
        linearLayoutParams4.setMargins((int)(screenWidth*0.003), 0, 0, 0);
        storeContainer.setLayoutParams(linearLayoutParams4);
        storeContainer.setOnClickListener(v -> {
                if (dbDataSource.isSessionTableEmpty()) {
                    Toast.makeText(getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                } else {
                    ((HomeActivity)getActivity()).displayPleaseWaitDialog();
                    startActivity(new Intent(getActivity(), OrdersActivity.class));
                }
        });
        accountContainer = (LinearLayout) view.findViewById(R.id.accountContainer);
        RelativeLayout.LayoutParams linearLayoutParams5 = (RelativeLayout.LayoutParams) accountContainer.getLayoutParams();
        int accountContainerWidth = (int)(screenWidth*0.174);
        linearLayoutParams5.width = accountContainerWidth;
        // The account and share tiles use 10 % of the height, roughly half the 20.8 % of the full
        // tiles, so the two can share a row slot.
        int accountContainerHeight = (int)(screenHeight*0.1);
        linearLayoutParams5.height = accountContainerHeight;
        linearLayoutParams5.setMargins(0, 0, 0, 0);
        accountContainer.setLayoutParams(linearLayoutParams5);
        accountContainer.setOnClickListener(v -> { this.onAccountClicked(v); });
        shareContainer = (LinearLayout) view.findViewById(R.id.shareContainer);
        RelativeLayout.LayoutParams linearLayoutParams6 = (RelativeLayout.LayoutParams) shareContainer.getLayoutParams();
        int shareContainerWidth = (int)(screenWidth*0.174);
        linearLayoutParams6.width = shareContainerWidth;
        int shareContainerHeight = (int)(screenHeight*0.1);
        linearLayoutParams6.height = shareContainerHeight;
        linearLayoutParams6.setMargins(0, 0, 0, 0);
        shareContainer.setLayoutParams(linearLayoutParams6);
        shareContainer.setOnClickListener(v -> { this.onShareClicked(v); });
        communicationsContainer = (LinearLayout) view.findViewById(R.id.communicationsContainer);
        RelativeLayout.LayoutParams linearLayoutParams7 = (RelativeLayout.LayoutParams) communicationsContainer.getLayoutParams();
        int outgoingRequestsContainerWidth = (int)(screenWidth*0.174);
        linearLayoutParams7.width = outgoingRequestsContainerWidth;
        int outgoingRequestsContainerHeight = (int)(screenHeight*0.208);
        linearLayoutParams7.height = outgoingRequestsContainerHeight;
        linearLayoutParams7.setMargins((int)(screenWidth*0.003), 0, 0, 0);
        communicationsContainer.setLayoutParams(linearLayoutParams7);
        communicationsContainer.setOnClickListener(v -> { this.onCommunicationsClicked(v); });
        welcomeContainer = (RelativeLayout) view.findViewById(R.id.welcomeContainer);
        RelativeLayout.LayoutParams relativeLayoutParams1 = (RelativeLayout.LayoutParams) welcomeContainer.getLayoutParams();
        relativeLayoutParams1.topMargin = 0;
        relativeLayoutParams1.width = mainSectionWidth;
        welcomeContainer.setLayoutParams(relativeLayoutParams1);
        welcomeTitleTextView = (TextView) view.findViewById(R.id.welcomeTitleTextView);
        welcomeTextView = (TextView) view.findViewById(R.id.welcomeTextView);
        // Besides the text, this starts the licenses check and the FCM token fetch, and checks the
        // app version, so it must run after the database, the user and the preferences are set.
        setWelcomeText();

        smartStatusTextView = (TextView) view.findViewById(R.id.smartStatus);
        bleDevicesRecyclerView = (RecyclerView) view.findViewById(R.id.bleDiscoveredDevicesList);
        // In no-device or demo mode the real device list is swapped for a dummy element, although
        // the adapter below is still set up.
        if (ConstantsAndUtils.NO_DEVICE_MODE || ConstantsAndUtils.IS_DEMO) {
            bleDevicesRecyclerView.setVisibility(View.GONE);
            RelativeLayout noDeviceDummyElement = (RelativeLayout) view.findViewById(R.id.noDeviceDummyElement);
            noDeviceDummyElement.setVisibility(View.VISIBLE);
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mLayoutManager.scrollToPosition(0);
        bleDevicesRecyclerView.setLayoutManager(mLayoutManager);
        // Create the adapter only once
        if (null == bleDevicesAdapter) {
            bleDevicesAdapter = new BluetoothDiscoveredDevicesListAdapter(getActivity(), this, new ArrayList<BluetoothDevice>());
            bleDevicesRecyclerView.setAdapter(bleDevicesAdapter);
        }

        searchForBluetoothDevicesButton = (Button) view.findViewById(R.id.searchForBluetoothDevices);
        if (ConstantsAndUtils.IS_DEMO) {
            searchForBluetoothDevicesButton.setVisibility(View.GONE);
        }
        searchForBluetoothDevicesButton.setOnClickListener(v -> {
            this.onSearchBluetoothClicked(v);
        });
        skipWarmUpButton = (ImageButton) view.findViewById(R.id.skipWarmUpButton);
        skipWarmUpButton.setOnClickListener(v -> {
            this.onSkipWarmUpClicked(v);
        });
        profilePictureView = (RoundedImageView) view.findViewById(R.id.profilePicture);

        if (ConstantsAndUtils.IS_DEMO) {
            profilePictureView.setImageResource(R.drawable.logo_demo_mode);
        }

        // BLE debug
        bleDebugToggleButton = (ImageButton) view.findViewById(R.id.displayBLEDebugContainer);
        bleDebugContainer = (RelativeLayout) view.findViewById(R.id.bleDebugContainer);
        closeBleDebugButton = (ImageButton) view.findViewById(R.id.closeBLEDebugViewButton);
        ledsOnButton = (Button) view.findViewById(R.id.turnLedsOnButton);
        ledsOffButton = (Button) view.findViewById(R.id.turnLedsOffButton);
        allLedsOnButton = (Button) view.findViewById(R.id.turnAllLedsOnButton);
        allLedsOffButton = (Button) view.findViewById(R.id.turnAllLedsOffButton);
        spectrumButton = (Button) view.findViewById(R.id.getSpectrumOffButton);
        thermoButton = (Button) view.findViewById(R.id.startThermoButton);
        writeParamsButton = (Button) view.findViewById(R.id.writeLedsValuesButton);
        readParamsButton = (Button) view.findViewById(R.id.readParamsValuesButton);
        switchToHamamatsuButton = (Button) view.findViewById(R.id.switchToHamamatsuButton);
        switchTo280Button = (Button) view.findViewById(R.id.switchTo280Button);
        otaTestButton = (Button) view.findViewById(R.id.OTATest);
        switchSmartWifiOffButton = (Button) view.findViewById(R.id.switchSmartWifiOff);
        switchSmartWifiOnSoftApButton = (Button) view.findViewById(R.id.switchSmartWifiOnSoftAP);
        switchSmartWifiOnStationButton = (Button) view.findViewById(R.id.switchSmartWifiOnStation);
        connectSmartToWifiButton = (Button) view.findViewById(R.id.connectSmartToWifi);
        messagesTextView = (TextView) view.findViewById(R.id.messages);
        bleScrollView = (ScrollView) view.findViewById(R.id.bleScrollView);
        goldStatusLabel = (TextView) view.findViewById(R.id.goldStatusLabel);
        readCuvettePresenceSwitchButton = (Button) view.findViewById(R.id.readCuvettePresenceSwitchButton);
        readBatteryButton = (Button) view.findViewById(R.id.readBatterySwitchButton);
        readFwVersionButton = (Button) view.findViewById(R.id.readFwVersion);
        pressToConnectTextView = (TextView) view.findViewById(R.id.pressToConnect);
        bleDevicesListContainer = (FrameLayout) view.findViewById(R.id.bleDiscoveredDevicesListContainer);

        // These two debug buttons are hidden in every mode, even though listeners are attached to
        // them below.
        allLedsOnButton.setVisibility(View.GONE);
        allLedsOffButton.setVisibility(View.GONE);

        // In demo mode the label is drawn as gold here; onResume skips the account checks in demo
        // mode, so nothing redraws it.
        if (ConstantsAndUtils.IS_DEMO) {
            goldStatusLabel.setBackgroundResource(R.drawable.border_rectangle_gold);
            goldStatusLabel.setTextColor(Color.BLACK);
            goldStatusLabel.setText(R.string.gold);
            goldStatusLabel.setVisibility(View.VISIBLE);
        }

        bleDebugToggleButton.setOnClickListener(v -> { this.onShowBleDebugClicked(v); });
        closeBleDebugButton.setOnClickListener(v -> { this.onHideBleDebugClicked(v); });
        ledsOnButton.setOnClickListener(v -> { this.onLedsOnClicked(v); });
        ledsOffButton.setOnClickListener(v -> { this.onLedsOffClicked(v); });
        allLedsOnButton.setOnClickListener(v -> { this.onAllLedsOnClicked(v); });
        allLedsOffButton.setOnClickListener(v -> { this.onAllLedsOffClicked(v); });
        spectrumButton.setOnClickListener(v -> { this.onSpectrumClicked(v); });
        thermoButton.setOnClickListener(v -> { this.onThermoClicked(v); });
        writeParamsButton.setOnClickListener(v -> { this.onWriteParamsClicked(v); });
        readParamsButton.setOnClickListener(v -> { this.onReadParamsClicked(v); });
        switchToHamamatsuButton.setOnClickListener(v -> { this.onSwitchToHamamatsuClicked(v); });
        switchTo280Button.setOnClickListener(v -> { this.onSwitchTo280Clicked(v); });
        readCuvettePresenceSwitchButton.setOnClickListener(v -> { this.onReadCuvettePresenceClicked(v); });
        readBatteryButton.setOnClickListener(v -> { this.onReadBatteryClicked(v); });
        readFwVersionButton.setOnClickListener(v -> { this.onReadFwVersionClicked(v); });
        otaTestButton.setOnClickListener(v -> { this.onOtaTestClicked(v); });
        switchSmartWifiOffButton.setOnClickListener(v -> { this.onSwitchSmartWifiOffClicked(v); });
        switchSmartWifiOnSoftApButton.setOnClickListener(v -> { this.onSwitchSmartWifiOnSoftApClicked(v); });
        connectSmartToWifiButton.setOnClickListener(v -> { this.onConnectSmartToWifiClicked(v); });
        switchSmartWifiOnStationButton.setOnClickListener(v -> { this.onSmartWifiOnStationClicked(v); });

        // Log the fragment arguments and show the notification text they carry, if any
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            SmartLog.d(fragmentTag, "************** Logging extras...");
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                SmartLog.d(fragmentTag, "key : " + key +  " , value = " + value);
            }
            SmartLog.d(fragmentTag, "************** End of extras logging");
            if (bundle.keySet().contains(ConstantsAndUtils.TEXT)) {
                String text = bundle.getString(ConstantsAndUtils.TEXT);
                displayAlert(text, false);
            }
        }
        // The database dump button is found here, but whether it is visible is decided by the
        // username in onResume.
        dumpDbButton = (ImageButton) view.findViewById(R.id.dumpDb);
        dumpDbButton.setOnClickListener(v -> onDumpDbClicked(v));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only with a signed-in user: the user is reloaded, the database sync service is checked,
        // the dump button is shown for two fixed usernames only, and, with the cloud attached and
        // the device online, the status flags are reset before the backup/gold chain and the
        // password request start.
        if (loggedInUser != null) {
            // The account screen may have changed the user's name
            loggedInUser = dbDataSource.getSignedInUser();
            welcomeTextView.setText(loggedInUser.getmFirstName() + " " + loggedInUser.getmLastName());
            ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(loggedInUser, getActivity().getApplicationContext());
            String username = loggedInUser.getmUsername();
            if ("maintenance_user_a".equals(username) || "maintenance_user_b".equals(username)) {
                dumpDbButton.setVisibility(View.VISIBLE);
            } else {
                dumpDbButton.setVisibility(View.GONE);
            }
            if (!ConstantsAndUtils.DETACH_CLOUD && !ConstantsAndUtils.IS_DEMO) {
                if (NetworkCommunicationUtils.isOnline) {
                    // Refresh the user's backup and gold status
                    checkedStandard = false;
                    checkedGold = false;
                    startBackupStatusCheck();
                    startPasswordRequest();
                } else {
                    // Offline, the label is hidden, because its status cannot be refreshed.
                    goldStatusLabel.setVisibility(View.GONE);
                }
            }
        } else {
            SmartLog.d(classId, "TEST_DB_BACKUP_ON_MICROSERVICE : HomeFragment is not starting service SyncDbBackupWithMicroserviceService because logged in user is null");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Coming back to the home screen ends any current analysis context. The session id is kept
        // only while the LEDs fingerprint test is running.
        ConstantsAndUtils.currentAnalysis = "";
        SmartLog.d(classId, "TEST_NEW_CALIBRATION : Resetting ConstantsAndUtils.currentAnalysis");
        if (!ConstantsAndUtils.LEDS_FINGERPRINT_TEST_ONGOING) {
            ConstantsAndUtils.currentSessionId = "";
            SmartLog.d(classId, "SESSION_ID: reset session id to \"\" when " + fragmentTag + " becomes visible");
        } else {
            SmartLog.d(classId, "SESSION_ID: not resetting session id to \"\" when " + fragmentTag + " becomes visible because LEDs fingerprint test is ongoing.");
        }
        // The guard keeps each receiver registered once between onStart and onStop.
        if (!receiversRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(warmUpTimerReceiver, new IntentFilter("WARMUP_TIMER_UPDATE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, new IntentFilter("STATUS_UPDATE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userLoggedOutReceiver, new IntentFilter("BLE_USER_LOGGED_OUT_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageDeliveredReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, new IntentFilter(ConstantsAndUtils.MESSAGE_RECEIVED));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(internetStatusReceiver, new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));
            receiversRegistered = true;
        }
        // Replays the last status held by the diagnostics service, so the dialogs and status text
        // match progress that happened while the receivers were unregistered.
        onDiagnosticsStatusUpdate(BLEDiagnosticsService.diagnosticStatus);

        if (null != profilePictureView) {
            setProfilePictureListener();
        }

        // A notification text left by the receiver side while this screen was stopped is shown now
        // and cleared, so it appears once.
        if (!"".equals(ConstantsAndUtils.notificationReceivedText)) {
            SmartLog.d(classId, "A notification has been received while " + fragmentTag + " was not available. Displaying the alert...");
            String text = ConstantsAndUtils.notificationReceivedText;
            displayAlert(text, true);
            ConstantsAndUtils.notificationReceivedText = "";
        }
        // Offline reminder. The number of days since the stored last connection time is computed
        // with integer division. For example, 3 days and 20 hours give 3. With no stored time, the
        // "never connected" text is shown on every offline start. Otherwise the reminder appears
        // when the count exceeds pleaseConnectDialogDisplayPeriodInDays and no reminder was shown
        // in this process during the last 24 hours.
        if (!ConstantsAndUtils.IS_DEMO && !NetworkCommunicationUtils.isOnline) {
            // Calculate how many days the user has been offline
            long offlineDaysCount = -1;
            String lastConnectedDateTimeString = preferences.getString(getString(R.string.last_connected_date_time), "");
            if (!"".equals(lastConnectedDateTimeString)) {
                long lastConnectedDateTimeMillis = Long.parseLong(lastConnectedDateTimeString);
                long differenceInMillis = System.currentTimeMillis() - lastConnectedDateTimeMillis;
                offlineDaysCount = differenceInMillis / 1000 / 60 / 60 / 24;
            }
            String displayString = "";
            if (offlineDaysCount == -1) {
                // No last connection date has been stored
                displayString = getString(R.string.never_connected);
            } else if (offlineDaysCount > ConstantsAndUtils.pleaseConnectDialogDisplayPeriodInDays &&
                    (ConstantsAndUtils.alreadyDisplayedAlertInThisSession == -1 ||
                            (System.currentTimeMillis() - ConstantsAndUtils.alreadyDisplayedAlertInThisSession) > (1000 * 60 * 60 * 24))) {
                // A count of 0 is raised to 1, so the text never says "0 days".
                long countOfOfflineDays = offlineDaysCount == 0 ? 1 : offlineDaysCount;
                displayString = getString(R.string.period_offline, countOfOfflineDays);
            }

            if (!"".equals(displayString)) {
                Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                dialog.setContentView(R.layout.please_connect_dialog);
                dialog.setCancelable(false);
                TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                titleTextView.setText(displayString);
                dialog.setCancelable(false);
                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(v -> onConnectionDialogOkClicked(dialog, v));
                dialog.show();
                // The display time is kept in a static, for the 24-hour gap within this process,
                // and in preferences.
                ConstantsAndUtils.alreadyDisplayedAlertInThisSession = System.currentTimeMillis();
                String currentTimeMillis = "" + System.currentTimeMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.last_displayed_please_connect_request_dialog), currentTimeMillis);
                editor.commit();
            }
        }
        // If diagnostics ended while this screen was away, the completion steps run again so the
        // UI shows the ready state.
        if (ConstantsAndUtils.DIAGNOSTIC_PROCESS_IS_OVER) {
            onDiagnosticsFinished();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the same six receivers that onStart registered and clears the flag so the
        // next onStart registers them again.
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(warmUpTimerReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userLoggedOutReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageDeliveredReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(internetStatusReceiver);
            receiversRegistered = false;
        }
    }

    @Override
    public void onDestroyView() {
        // The speech engine is shut down with the view. A fragment whose view is created again
        // gets a new engine in onCreateView.
        textToSpeech.shutdown();
        super.onDestroyView();
    }

    /**
     * Same gate as the other tool screens: a session is required, -1 means not connected and a
     * positive value means warm-up. Any other value opens the activity after the host's
     * please-wait dialog. Unlike the main tile, it ignores the parameters-error flag.
     */
    public void openLedsFingerprintLayoutActivity() {
        if (dbDataSource.isSessionTableEmpty()) {
            Snackbar snackbar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            if (warmUpMillisRemaining == -1) {
                Snackbar snackbar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else if (warmUpMillisRemaining > 0) {
                Snackbar snackbar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else {
                ((HomeActivity) getActivity()).displayPleaseWaitDialog();
                Intent intent = new Intent(getActivity(), LedsFingerprintActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    public void openSourceMonitoringActivity() {
        if (dbDataSource.isSessionTableEmpty()) {
            Snackbar snackbar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            if (warmUpMillisRemaining == -1) {
                Snackbar snackbar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else if (warmUpMillisRemaining > 0) {
                Snackbar snackbar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else {
                ((HomeActivity) getActivity()).displayPleaseWaitDialog();
                Intent intent = new Intent(getActivity(), SourceMonitorActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    public void openSpectrumAnalyzerActivity() {
        if (dbDataSource.isSessionTableEmpty()) {
            Snackbar snackbar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            if (warmUpMillisRemaining == -1) {
                Snackbar snackbar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else if (warmUpMillisRemaining > 0) {
                Snackbar snackbar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else {
                ((HomeActivity) getActivity()).displayPleaseWaitDialog();
                Intent intent = new Intent(getActivity(), SpectrumAnalyzerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * After the usual gate, it also needs at least one partial analysis record; with none, a
     * snackbar says so and nothing opens.
     */
    public void openUnfinishedAnalysisActivity() {
        if (dbDataSource.isSessionTableEmpty()) {
            Snackbar snackbar = Snackbar.make(homePageContainer, R.string.please_log_in, Snackbar.LENGTH_SHORT);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            if (warmUpMillisRemaining == -1) {
                Snackbar snackbar = Snackbar.make(homePageContainer, R.string.not_connected_to_smart, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else if (warmUpMillisRemaining > 0) {
                Snackbar snackbar = Snackbar.make(homePageContainer, R.string.warm_up_ongoing, Snackbar.LENGTH_SHORT);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else {
                ArrayList<AnalysisHistoryRecordDescriptor> analysisHistoryRecordDescriptors = dbDataSource.getAllPartialAnalysisHistoryRecord();
                if (analysisHistoryRecordDescriptors.size() == 0) {
                    SmartLog.d(classId, "No partial experiments have been found in the database");
                    Snackbar snackbar = Snackbar.make(homePageContainer, R.string.no_partial_analysis, Snackbar.LENGTH_SHORT);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                } else {
                    ((HomeActivity) getActivity()).displayPleaseWaitDialog();
                    startActivity(new Intent(getActivity(), UnfinishedAnalysisListActivity.class));
                }
            }
        }
    }

    /**
     * Marks the device usable (0) but replaces the countdown with the parameters-problem text,
     * which includes the error code. The warm-up title stays visible until deviceIsReady or the
     * title reset clears it.
     */
    public void parametersOnBoardHaveProblems(int errorCode) {
        warmUpMillisRemaining = 0;
        warmUpTimeTitleTextView.setVisibility(View.VISIBLE);
        warmUpTimeTitleTextView.setText(getString(R.string.ready_with_problems_parameters, errorCode));
        warmUpTimeTextView.setVisibility(View.GONE);
    }

    public void putRowOnTopOfList(int position) {
        bleDevicesAdapter.putRowOnTopOfList(position);
    }

    /**
     * Appends one line to the BLE debug log. The characteristic is turned into a readable label,
     * and temperature payloads get a decimal point. For example, "2534" becomes "25.34", which
     * needs at least four characters. The line is prefixed with "Notif.", "Read" or "<type>
     * successful", and the view scrolls to the bottom 200 ms later, once the layout includes the
     * new text.
     */
    public void receivedNewBLEData(String intentStringContent, String characteristic, String bleData) {
        String bleDataString = "", subTypeString = "";
        if (characteristic.equals(BLEMessageDispatcherService.FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC)) {
            subTypeString = "FW host";
        } else if (characteristic.equals(BLEMessageDispatcherService.FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC)) {
            subTypeString = "FW BLE";
        } else if (characteristic.equals(BLEMessageDispatcherService.FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC)) {
            subTypeString = "FW WiFi";
        } else if (characteristic.equals(BLEMessageDispatcherService.FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC)) {
            subTypeString = "FW Host";
        } else if (characteristic.equals(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_BATTERY)) {
            subTypeString = "Battery";
        } else if (characteristic.equals(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL)) {
            subTypeString = "Temperature internal";
            bleData = bleData.substring(0, 2) + "." + bleData.substring(2, 4);
        } else if (characteristic.equals(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_HUMIDITY)) {
            subTypeString = "Humidity";
        } else if (characteristic.equals(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE)) {
            subTypeString = "Temperature core ";
            bleData = bleData.substring(0, 2) + "." + bleData.substring(2, 4);
        } else if (characteristic.equals(BLEMessageDispatcherService.SSP_SERVICE_DATA_OUT_CHARACTERISTIC)) {
            subTypeString = "Service data out";
        }
        switch(intentStringContent) {
            case "BLE_OPERATION_NOTIFY":
                bleDataString += "\nNotif. from char. " + characteristic + " (" + subTypeString + ") : ";
                break;
            case "BLE_OPERATION_READ":
                bleDataString+="\nRead char. " + characteristic + " (" + subTypeString + ") : ";
                break;
            default:
                bleDataString+="\n" + intentStringContent + " successful";
                break;
        }
        bleDataString +=  bleData + "\n";
        messagesTextView.append(bleDataString);
        bleScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 200);
    }

    /**
     * The click listener is removed in every case. The default icon is restored only when no
     * session is stored, so a logged-in user keeps the picture without the menu.
     */
    public void removeProfilePictureOnClickListener() {
        if (dbDataSource.isSessionTableEmpty()) {
            profilePictureView.setImageResource(R.drawable.ic_account_circle);
            profilePictureView.setOnClickListener(null);
        }
        profilePictureView.setOnClickListener(null);
    }

    /**
     * Lets the next uploadDiagnosticsOnce call store a new set of records, for example after
     * connecting to another device.
     */
    public void resetAlreadySentGeneralInfoToDiagnosticsServer() {
        generalInfoSent = false;
    }

    public void resetLoggedInUser() { this.loggedInUser = null; }

    public void resetMillisUntilWarmUpFinished() {
        warmUpMillisRemaining = -1;
    }

    /**
     * Used when reconnecting to a board whose diagnostics already finished: readiness goes
     * straight to 0 and the warm-up title is cleared without a new warm-up.
     */
    public void resetMillisUntilWarmUpFinishedAfterReconnectionWithPreviouslyCompletedDiagnostics() {
        warmUpMillisRemaining = 0;
        setWarmUpTitleToReady();
    }

    /**
     * Stores the connected row's position in the host, then scrolls the list back to its first row
     * after 200 ms, giving the adapter time to apply changes made just before this call.
     */
    public void setPositionInTheViewHolderOfTheConnectedDevice(int position) {
        ((HomeActivity) getActivity()).setPositionInTheViewHolderOfTheConnectedDevice(position);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                bleDevicesRecyclerView.getLayoutManager().scrollToPosition(0);
            }
        }, 200);
    }

    /**
     * Not used in demo mode. Without a session, the default icon is shown and no menu opens. With
     * a session, the saved URI is loaded and measured against profilePictureMaxSize in the same
     * way as onActivityResult. A load failure or an empty path falls back to the default icon, and
     * the popup-menu listener is attached in both cases.
     */
    public void setProfilePictureListener() {
        if (!ConstantsAndUtils.IS_DEMO) {
            try {
                if (dbDataSource.isSessionTableEmpty()) {
                    profilePictureView.setImageResource(R.drawable.ic_account_circle);
                    profilePictureView.setOnClickListener(null);
                } else {
                    String takenImageString = dbDataSource.getProfilePicturePath();
                    if (!"".equals(takenImageString)) {
                        Uri uri = Uri.parse(takenImageString);
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                            if (byteArray.length < ConstantsAndUtils.profilePictureMaxSize) {
                                profilePictureView.setImageBitmap(bitmap);
                            } else {
                                profilePictureView.setImageResource(R.drawable.ic_account_circle);
                                Toast.makeText(getContext(), R.string.profile_picture_too_big, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            profilePictureView.setImageResource(R.drawable.ic_account_circle);
                        }
                    } else {
                        profilePictureView.setImageResource(R.drawable.ic_account_circle);
                    }
                    profilePictureView.setOnClickListener(profilePictureClickListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Visibility and enabled state change together, so a shown turn-off button is always usable
     * and a hidden one cannot be triggered.
     */
    public void setTurnOffVisibility(boolean turnOffVisibility) {
        if (turnOffVisibility) {
            turnOffButton.setVisibility(View.VISIBLE);
            this.setTurnOffButtonEnabled(true);
        } else {
            turnOffButton.setVisibility(View.GONE);
            this.setTurnOffButtonEnabled(false);
        }
    }

    public void setWarmUpTitleToReady() {
        try {
            warmUpTimeTitleTextView.setVisibility(View.GONE);
            warmUpTimeTitleTextView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a session, it clears both license preferences and turns color kinetics off. With a
     * session, it may start the licenses check, sets kinetics only for the configured username,
     * fetches the FCM token, tags crash reports and resets the predefined experiments. When the
     * installed version code differs from the stored one, it stores the new code and uploads
     * serial numbers and app versions. Any failure only logs the error.
     */
    public void setWelcomeText() {
        try {
            if (dbDataSource.isSessionTableEmpty()) {
                welcomeTextView.setText(getResources().getString(R.string.not_logged_in));
                welcomeTitleTextView.setText("");
                ConstantsAndUtils.ENABLE_COLOR_KINETICS = false;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.available_user_licenses_shared_pref), "");
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), "");
                editor.commit();
            } else {
                if (null == loggedInUser) {
                    loggedInUser = dbDataSource.getSignedInUser();
                }
                if (!ConstantsAndUtils.DETACH_CLOUD) {
                    if (NetworkCommunicationUtils.isOnline) {
                        // The license check needs both an attached cloud and connectivity;
                        // otherwise the stored license preferences stay as they were.
                        startLicensesCheck(loggedInUser.getmUsername());
                    }
                }
                if (ConstantsAndUtils.ENABLE_COLOR_KINETICS_USERNAME.equals(loggedInUser.getmUsername())) {
                    ConstantsAndUtils.ENABLE_COLOR_KINETICS = true;
                } else {
                    ConstantsAndUtils.ENABLE_COLOR_KINETICS = false;
                }
                welcomeTextView.setText(loggedInUser.getmFirstName() + " " + loggedInUser.getmLastName());
                welcomeTitleTextView.setText(getString(R.string.welcome_user));
                if (!ConstantsAndUtils.IS_DEMO) {
                    try {
                        // Get device token
                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(task -> onFcmTokenFetched(task));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Update Crashlytics custom key
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    String productSerialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");
                    if (!"".equals(productSerialNumber)) {
                        crashlytics.setCustomKey("smart_device", productSerialNumber);
                    } else {
                        crashlytics.setCustomKey("smart_device", "Never connected to a S.A. device");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Retrieve app version. If it differs from the one stored in the shared preferences, the app has been updated:
                // in this case, upload the serial numbers and the app versions to the microservice and store the new app version in the shared preferences
                try {
                    SmartLog.d(classId, "Resetting predefined experiments...");
                    ConstantsAndUtils.resetPredefinedExperiments(dbDataSource);
                    String appName = getActivity().getPackageName();
                    PackageManager packageManager = getActivity().getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(appName, 0);
                    int versionCode = packageInfo.versionCode;
                    preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                    int currentAppVersionCodeInPreferences = preferences.getInt(getString(R.string.latest_app_version_code_shared_preferences_updated), 0);
                    // If the app versions match, do nothing
                    if (currentAppVersionCodeInPreferences == versionCode) {
                        return;
                    }
                    // Update shared preferences
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(R.string.latest_app_version_code_shared_preferences_updated), versionCode);
                    editor.commit();
                    try {
                        ConstantsAndUtils.uploadDevicesSerialsToMicroservice(dbDataSource, preferences, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ConstantsAndUtils.uploadAppVersionsToMicroservice(dbDataSource, preferences, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            SmartLog.e(classId, "An error occurred in setting the welcome message: " + e.getMessage());
        }
    }

    /**
     * Marks the device usable with the spectrum-problem text and stores the diagnostics records
     * once, including the records of this failed run.
     */
    public void spectrumHasProblems() {
        warmUpMillisRemaining = 0;
        warmUpTimeTitleTextView.setVisibility(View.VISIBLE);
        warmUpTimeTitleTextView.setText(getString(R.string.ready_with_problems));
        warmUpTimeTextView.setVisibility(View.GONE);
        uploadDiagnosticsOnce();
    }

    /**
     * Three entry points. A null device comes from the top turn-off button, and Cancel enables
     * that button again. The connected device's row comes from the list, and Cancel enables the
     * row's own button. Any other device only shows a not-connected toast. Yes asks the host to
     * turn the device off in both dialog cases.
     */
    public void turnOffButtonClicked(BluetoothDiscoveredDevicesListAdapter.BluetoothDiscoveredDevicesViewHolder holder, BluetoothDevice bluetoothDevice) {
        if (null == bluetoothDevice) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setCancelable(false)
                    .setMessage(R.string.confirm_turnoff_device)
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((HomeActivity) getActivity()).turnOffBLEDevice();
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setTurnOffButtonEnabled(true);
                        }
                    })
                    .create().show();
        } else if (bluetoothDevice.equals(((HomeActivity) getActivity()).getConnectedBluetoothDevice())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setCancelable(false)
                    .setMessage(R.string.confirm_turnoff_device)
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((HomeActivity) getActivity()).turnOffBLEDevice();
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            holder.toggleTurnOffButton(true);
                        }
                    })
                    .create().show();
        } else {
            Toast.makeText(getContext(), R.string.not_connected_to_smart, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts readiness back to -1 so every tile reports "not connected", and hides the countdown
     * views, plus the skip button in debug mode.
     */
    public void userDisconnectedFromDevice() {
        resetMillisUntilWarmUpFinished();
        warmUpTimeTitleTextView.setVisibility(View.GONE);
        warmUpTimeTextView.setVisibility(View.GONE);
        if (ConstantsAndUtils.DEBUG_MODE) {
            skipWarmUpButton.setVisibility(View.GONE);
        }
    }

    //OnClickListener for profile picture
    private View.OnClickListener profilePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
            PopupMenu popup = new PopupMenu(ctw, v);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.remove:
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                            alertDialog.setMessage(R.string.confirm_remove_profile_picture)
                                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dbDataSource.updateProfilePicturePath("");
                                            profilePictureView.setImageResource(R.drawable.ic_account_circle);
                                        }
                                    });

                            alertDialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            Dialog removeDialog = alertDialog.create();
                            removeDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            removeDialog.show();
                            return true;
                        case R.id.edit:
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            // FLAG_GRANT_PERSISTABLE_URI_PERMISSION lets the chosen URI's grant be
                            // made persistent, which onActivityResult needs for
                            // takePersistableUriPermission to succeed.
                            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_profile_picture)), profilePictureRequestCode);
                            return true;
                    }
                    return true;
                }
            });
            popup.inflate(R.menu.profile_picture_popup_menu);

            MenuItem removeProfilePicture=popup.getMenu().findItem(R.id.remove);
            MenuItem editProfilePicture=popup.getMenu().findItem(R.id.edit);

            if (dbDataSource.getProfilePicturePath().equals("")) {
                removeProfilePicture.setVisible(false);
                editProfilePicture.setTitle(getString(R.string.select_profile_picture));
            } else {
                removeProfilePicture.setVisible(true);
                editProfilePicture.setTitle(getString(R.string.edit));
            }
            popup.show();
        }
    };
}
