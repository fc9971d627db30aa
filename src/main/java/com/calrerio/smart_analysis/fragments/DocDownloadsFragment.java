/*
 * Shows the downloadable documents grouped into four tables by document type, and keeps a local
 * copy of each PDF that has been fetched. When the device is online at creation, it lists the
 * server folder over FTP and reads the JSON metadata file there. It then filters the entries by
 * system language and product type, fills the tables, and downloads any missing or outdated file.
 * When offline, it builds the tables from the download records kept in shared preferences. Table
 * headers and rows are always created in runnables posted to mainHandler, and every change to the
 * records is written back by persistDownloadedFiles. A one-second monitor asks the host activity
 * to refresh when the device comes back online.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.DocDownloadsActivity;
import com.calrerio.smart_analysis.activities.PdfRenderActivityForDownloadedDocs;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOCUMENTS_FTP_FOLDER_ELEMENT;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOCUMENTS_METADATA_COUNTRY;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOCUMENTS_METADATA_DOC_TYPE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOCUMENTS_METADATA_FILE_NAME;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOCUMENTS_METADATA_NAME;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOCUMENTS_METADATA_ROOT_ELEMENT;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOCUMENTS_METADATA_VERSION;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_DESCRIPTION;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_GUIDELINES_FILE_TYPE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_HANDBOOK_FILE_TYPE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_LANGUAGE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_OTHER_FILE_TYPE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_PRIORITY;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_PRODUCT_TYPE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_PRODUCT_TYPE_ALL;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_PRODUCT_TYPE_WINE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.METADATA_TIPS_FILE_TYPE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.PRODUCTS_METADATA_FILE_NAME;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.checkIsROrNewer;

/**
 * Serves as the swipe-to-refresh listener. A refresh is handed to the host activity instead of
 * being reloaded inside this fragment.
 */
public class DocDownloadsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = "DocDownloadsFragment";
    private RelativeLayout.LayoutParams wrapParams1;
    private RelativeLayout.LayoutParams wrapParams2;
    private RelativeLayout.LayoutParams wrapParams3;
    private RelativeLayout.LayoutParams wrapParams4;
    Typeface robotoLightFont;
    /**
     * Posts work to the main looper in order, so a table's header, its rows and the corner
     * rounding are applied in the order they were posted.
     */
    Handler mainHandler;
    /**
     * Shared by all four AsyncTasks. Each task's onPreExecute assigns a new dialog here, and its
     * onPostExecute dismisses whatever dialog the field holds at that moment.
     */
    ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private View rootView;
    private RelativeLayout documentsContainer;
    private TableLayout docTable;
    private TableLayout guidelinesTable;
    private TableLayout tipsTable;
    private TableLayout othersTable;
    private LinearLayout offlineContainer;
    private LinearLayout selectorsContainer;
    private CheckBox handbookCheckbox;
    private CheckBox guidelinesCheckbox;
    private CheckBox tipsCheckbox;
    private CheckBox othersCheckbox;
    private TextView noFilesTextView;
    /**
     * Set once the matching table has its header. The checkbox listeners ignore ticks until then,
     * and roundLastRowCorners only touches tables whose flag is set. Nothing in this class sets
     * these back to false, so each header is added at most once per fragment instance.
     */
    private boolean handbookAdded = false;
    private boolean guidelinesAdded = false;
    private boolean tipsAdded = false;
    private boolean othersAdded = false;
    /**
     * Shared-preferences key under which the download records are stored, as a JSON object that
     * wraps the record array.
     */
    private String downloadedFilesKey = "downloaded_files_data";
    private Gson gson;
    /**
     * In-memory download records, one JSON object per file, holding name, priority, version, doc
     * type, country, language, product type and description. It is loaded once in onCreateView and
     * saved after every change.
     */
    private JsonArray downloadedFiles;
    File downloadsDir;
    /**
     * Null until a server metadata file parses. After applyServerMetadata it holds only the
     * entries for the working language and the accepted product types. queueOutdatedDownloads and
     * DocStatusUpdater read it in that filtered form.
     */
    JsonArray serverDocuments = null;
    /**
     * Collects each document row's TextView as it is created. Rows later removed from the tables
     * stay in this list.
     */
    ArrayList docViews = new ArrayList();
    private ArrayList cachedNames = new ArrayList();
    /**
     * Loop condition of the connection monitor. Clearing it ends the running loop after its
     * current one-second sleep and one more UI post. onStart starts a new loop only when the flag
     * is false.
     */
    private boolean monitoringActive = true;
    /**
     * Holds either "online" or "offline". It is set in onCreateView before the monitor starts,
     * because the monitor compares it with equals and needs it to be non-null.
     */
    private String connectionState;

    /**
     * Sizes cells together with columnWidth: headers span columnCount columns, and rows span
     * columnCount + 1 columns plus 150 px.
     */
    private int columnCount = 2;
    int columnWidth;

    /**
     * Builds the view, restores the download records and wires the four category checkboxes. It
     * then picks the starting path from NetworkCommunicationUtils.isOnline: server metadata when
     * online, local records when offline. The monitor starts last, so connectionState and the
     * views it touches are already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_doc_downloads, container, false);

        mainHandler = new Handler(Looper.getMainLooper());
        // Both the preferences and the font need an attached activity, so this method must run
        // while the fragment is attached.
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        robotoLightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        gson = new Gson();

        // Creates the downloads folder up front. The download tasks repeat this check before each
        // write.
        downloadsDir = new File(ConstantsAndUtils.externalStorageDirectoryForDownloads+ File.separator + ConstantsAndUtils.DOWNLOADED_FILES_PATH);
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }

        // With nothing saved, the default text holds an empty array, so the first launch starts
        // with no records. A saved string that is not a JSON object makes the parse or
        // getAsJsonObject throw here.
        String dataString = prefs.getString(downloadedFilesKey, "{\"files\":[]}");
        downloadedFiles = new JsonParser().parse(dataString).getAsJsonObject().getAsJsonArray(ConstantsAndUtils.DOCUMENTS_METADATA_ROOT_ELEMENT);

        documentsContainer = (RelativeLayout) rootView.findViewById(R.id.documentsContainerRL);
        docTable = (TableLayout) rootView.findViewById(R.id.docTL);
        guidelinesTable = (TableLayout) rootView.findViewById(R.id.guidelinesTL);
        tipsTable = (TableLayout) rootView.findViewById(R.id.tipsTL);
        othersTable = (TableLayout) rootView.findViewById(R.id.othersTL);
        offlineContainer = (LinearLayout) rootView.findViewById(R.id.offlineTVContainer);
        selectorsContainer = (LinearLayout) rootView.findViewById(R.id.selectorsContainer);
        handbookCheckbox = (CheckBox) rootView.findViewById(R.id.handbookCheckbox);
        guidelinesCheckbox = (CheckBox) rootView.findViewById(R.id.guidelinesCheckbox);
        tipsCheckbox = (CheckBox) rootView.findViewById(R.id.tipsCheckbox);
        othersCheckbox = (CheckBox) rootView.findViewById(R.id.othersCheckbox);
        noFilesTextView = (TextView) rootView.findViewById(R.id.noFilesAvailableTextView);

        wrapParams1 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        wrapParams2 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        wrapParams3 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        wrapParams4 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

        // Each checkbox shows or hides its table only after that table's header exists; before
        // then a tick change does nothing. applyServerMetadata and populateTables tick the box
        // themselves when they add the header.
        handbookCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (handbookAdded) {
                    if (isChecked) {
                        docTable.setVisibility(View.VISIBLE);
                    } else {
                        docTable.setVisibility(View.GONE);
                    }
                }
            }
        });
        guidelinesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (guidelinesAdded) {
                    if (isChecked) {
                        guidelinesTable.setVisibility(View.VISIBLE);
                    } else {
                        guidelinesTable.setVisibility(View.GONE);
                    }
                }
            }
        });
        tipsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (tipsAdded) {
                    if (isChecked) {
                        tipsTable.setVisibility(View.VISIBLE);
                    } else {
                        tipsTable.setVisibility(View.GONE);
                    }
                }
            }
        });
        othersCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (othersAdded) {
                    if (isChecked) {
                        othersTable.setVisibility(View.VISIBLE);
                    } else {
                        othersTable.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Example: a 1080 px wide display gives (1080 * 0.38 - 40) / 2 = 185.2, truncated to 185
        // px per column. Headers are then 370 px wide and document rows 705 px wide.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        columnWidth = (int) ((metrics.widthPixels * 0.38 - 40)/columnCount);

        // Only the flag at creation decides the first load. Later changes in connectivity are
        // picked up by the monitor.
        if(NetworkCommunicationUtils.isOnline) {
            SmartLog.e(TAG, "The device is connected to the internet");
            connectionState = "online";
            offlineContainer.setVisibility(View.GONE);
            // Runs asynchronously; the tables stay empty behind the progress dialog until the
            // metadata arrives.
            fetchServerMetadata();
        } else {
            SmartLog.e(TAG, "The device is not connected to the internet");
            connectionState = "offline";
            offlineContainer.setVisibility(View.VISIBLE);
            // Shows only the files recorded as downloaded that still exist on disk.
            loadLocalDocuments();
        }

        // Set before starting so that the loop runs, and so that the onStart call after creation
        // sees true and does not start a second monitor.
        monitoringActive = true;
        startConnectionMonitor();

        return rootView;
    }

    /**
     * Swipe-to-refresh is delegated to the host activity, which also stops the current monitor
     * loop.
     */
    @Override
    public void onRefresh() {
        refreshFromActivity();
    }

    /**
     * Starts a new monitor only after onStop or refreshFromActivity has cleared the flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!monitoringActive) {
            monitoringActive = true;
            startConnectionMonitor();
        }
    }

    /**
     * Only clears the flag. The monitor thread finishes its current sleep, posts one more UI
     * update, and then leaves its loop.
     */
    @Override
    public void onStop() {
        super.onStop();
        monitoringActive = false;
    }

    /**
     * Shows a non-cancelable dialog saying storage may not be used. Its only button closes the
     * dialog and finishes the host activity. The dialog is posted to the main looper, so this
     * method can be called from any thread.
     */
    public void permissionNotAllowed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getString(R.string.storage_use_not_allowed))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                getActivity().finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Rebuilds the tables from the saved download records alone, with no network. Records whose
     * file is gone from downloadsDir are dropped and the records are saved again. The remaining
     * records become descriptors that carry the file's size on disk; they are sorted by priority
     * and handed to populateTables on the main thread.
     */
    final void loadLocalDocuments() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Any exception from show() is printed, and the task continues without a visible
                // dialog.
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                try {
                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    SmartLog.d(TAG, "Showing dialog 1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Missing entries are collected first and removed after the loop. Removing from
                // downloadedFiles while indexing through it would skip the element that follows
                // each removal.
                ArrayList documentDescriptors = new ArrayList();
                ArrayList entriesToRemove = new ArrayList();

                for (int i = 0; i < downloadedFiles.size(); i++) {
                    JsonObject fileObject = downloadedFiles.get(i).getAsJsonObject();

                    // Every field read below must be present in the record. A missing one makes
                    // get return null, and the getAsString call then throws and ends the task.
                    File file = new File(downloadsDir + File.separator + fileObject.get(DOCUMENTS_METADATA_NAME).getAsString());
                    if (file.exists()) {
                        FileDescriptor fileDescriptor = new FileDescriptor();
                        fileDescriptor.fileName = fileObject.get(DOCUMENTS_METADATA_NAME).getAsString();
                        fileDescriptor.docType = fileObject.get(DOCUMENTS_METADATA_DOC_TYPE).getAsString();
                        fileDescriptor.country = fileObject.get(DOCUMENTS_METADATA_COUNTRY).getAsString();
                        fileDescriptor.language = fileObject.get(METADATA_LANGUAGE).getAsString();
                        fileDescriptor.productType = fileObject.get(METADATA_PRODUCT_TYPE).getAsString();
                        fileDescriptor.priority = fileObject.get(METADATA_PRIORITY).getAsString();
                        fileDescriptor.version = fileObject.get(DOCUMENTS_METADATA_VERSION).getAsString();
                        fileDescriptor.description = fileObject.get(METADATA_DESCRIPTION).getAsString();
                        fileDescriptor.fileSize = file.length();

                        documentDescriptors.add(fileDescriptor);
                    } else {
                        entriesToRemove.add(fileObject);
                    }
                }

                if (entriesToRemove.size() > 0) {
                    for (Iterator iterator = entriesToRemove.iterator(); iterator.hasNext();) {
                        JsonObject obj = (JsonObject) iterator.next();
                        SmartLog.d(TAG, "File " + obj.get(ConstantsAndUtils.DOCUMENTS_METADATA_NAME).getAsString() + "should be available but could not be found");
                        // JsonArray.remove(JsonElement) removes the first element equal to obj,
                        // which here is the same record taken from this array.
                        downloadedFiles.remove(obj);
                    }

                    // Saved once, after all removals, instead of once per entry.
                    persistDownloadedFiles();
                }


                if (documentDescriptors.size() > 0) {
                    // FileDescriptor.compareTo puts higher numeric priority first and empty
                    // priority last.
                    Collections.sort(documentDescriptors);

                    // Table changes must run on the UI thread, so the sorted list is posted to
                    // mainHandler instead of being applied here.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            populateTables(documentDescriptors);
                        }
                    });
                } else {
                    // The empty-state message appears only when no table has any child yet. An
                    // empty result therefore leaves rows already on screen alone.
                    if (docTable.getChildCount() == 0 && guidelinesTable.getChildCount() == 0 && tipsTable.getChildCount() == 0 && othersTable.getChildCount() == 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                noFilesTextView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Dismisses whichever dialog the shared field holds now, which may belong to a
                // task started later.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    SmartLog.d(TAG, "Showing dialog 1 dismissed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picks from serverDocuments the files that need fetching and downloads them in one batch. A
     * file is skipped only when it exists in downloadsDir and its record's version is at least the
     * server version. It is queued when the file is missing, when it has no record, or when the
     * record is older. serverDocuments must be non-null, so this is called after
     * applyServerMetadata has filtered it.
     */
    final void queueOutdatedDownloads() {
        if (NetworkCommunicationUtils.isOnline) {
            final ArrayList filesToDownload = new ArrayList();

            // The label lets the inner record search jump straight to the next server document
            // once a current local copy is found.
            nextDocument: for (int i = 0; i < serverDocuments.size(); i++) {
                JsonObject fileObject = serverDocuments.get(i).getAsJsonObject();

                File file = new File(downloadsDir + File.separator + fileObject.get(DOCUMENTS_METADATA_NAME).getAsString());
                if (file.exists()) {
                    for (int j = 0; j < downloadedFiles.size(); j++) {
                        JsonObject downloadedFileObject = downloadedFiles.get(j).getAsJsonObject();
                        String downloadedFileName = downloadedFileObject.get(DOCUMENTS_METADATA_NAME).getAsString();

                        if (fileObject.get(DOCUMENTS_METADATA_NAME).getAsString().equals(downloadedFileName)) {
                            String downloadedVersion = downloadedFileObject.get(DOCUMENTS_METADATA_VERSION).getAsString();
                            String availableVersion = fileObject.get(DOCUMENTS_METADATA_VERSION).getAsString();
                            // Versions are compared as integers, so "10" counts as newer than "9",
                            // and a non-numeric version throws NumberFormatException. Example:
                            // record "3" against server "5" breaks out and queues the file, while
                            // "5" against "5" continues with the next document.
                            if (Integer.parseInt(downloadedVersion) < Integer.parseInt(availableVersion)) {
                                SmartLog.d(TAG, "File " + fileObject.get(DOCUMENTS_METADATA_NAME).getAsString() + " is outdated (downloaded v. is " + downloadedVersion + " available v. is " + availableVersion + ")");
                                break;
                            } else {
                                SmartLog.d(TAG, "File " + fileObject.get(DOCUMENTS_METADATA_NAME).getAsString() + " has already been downloaded and is is up to date");
                                continue nextDocument;
                            }
                        }
                    }
                }

                // Only the metadata fields are filled in; fileSize stays 0, and downloadDocuments
                // does not read it.
                FileDescriptor fileDescriptor = new FileDescriptor();
                fileDescriptor.fileName = fileObject.get(DOCUMENTS_METADATA_NAME).getAsString();
                fileDescriptor.docType = fileObject.get(DOCUMENTS_METADATA_DOC_TYPE).getAsString();
                fileDescriptor.country = fileObject.get(DOCUMENTS_METADATA_COUNTRY).getAsString();
                fileDescriptor.language = fileObject.get(METADATA_LANGUAGE).getAsString();
                fileDescriptor.productType = fileObject.get(METADATA_PRODUCT_TYPE).getAsString();
                fileDescriptor.priority = fileObject.get(METADATA_PRIORITY).getAsString();
                fileDescriptor.version = fileObject.get(DOCUMENTS_METADATA_VERSION).getAsString();
                fileDescriptor.description = fileObject.get(METADATA_DESCRIPTION).getAsString();

                // The language is normalised before it is stored, so the record written after this
                // download holds "en" instead of "en_us".
                if ("en_us".equals(fileDescriptor.language)) {
                    fileDescriptor.language = "en";
                }

                filesToDownload.add(fileDescriptor);
            }

            // An empty list starts no task and shows no dialog.
            if (filesToDownload.size() > 0) downloadDocuments(filesToDownload);
        }
    }

    /**
     * Fetches one document over FTP into downloadsDir, replaces its download record, and then
     * opens or shares it as the flags ask; openDocument takes precedence when both flags are set.
     * When offline it only shows a toast. Document rows and openOrDownload call it.
     */
    final void downloadSingleFile(final FileDescriptor fileObject, final boolean openDocument, final boolean shareDocument) {
        if(NetworkCommunicationUtils.isOnline) {
            SmartLog.d(TAG, "The file has not been downloaded yet. Retrieving it from server...");

            new AsyncTask<Void, Void, Void>() {
                // Set only by an IOException in the worker. A refused login or a non-positive
                // reply ends the work quietly and leaves this false, so no error dialog appears.
                boolean downloadFailed = false;

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    try {
                        if(!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        SmartLog.d(TAG, "Showing dialog 4");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    FTPClient client = null;
                    FileOutputStream fos = null;
                        try {
                            client = new FTPClient();
                            client.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                            client.setDataTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                            // Name resolution and connecting both happen on the worker thread,
                            // inside the try, so a lookup or timeout failure becomes an
                            // IOException.
                            client.connect(InetAddress.getByName(ConstantsAndUtils.FTP_SERVER_URL), ConstantsAndUtils.FTP_SERVER_PORT);

                            boolean result = client.login(ConstantsAndUtils.FTP_SERVER_USERNAME, ConstantsAndUtils.FTP_SERVER_PASSWORD);
                            client.changeWorkingDirectory(DOCUMENTS_FTP_FOLDER_ELEMENT + File.separator);

                            // getReplyCode returns the reply to the last command sent, which is
                            // the directory change. The transfer therefore runs only when both the
                            // login and the change of directory succeeded.
                            if (result && FTPReply.isPositiveCompletion(client.getReplyCode())) {
                                if (!downloadsDir.exists()) {
                                    downloadsDir.mkdirs();
                                }

                                // Binary mode keeps the PDF bytes unchanged, and local passive
                                // mode has the client open the data connection. Both settings are
                                // applied before retrieveFile.
                                client.setFileType(FTP.BINARY_FILE_TYPE);
                                client.enterLocalPassiveMode();
                                File downloadedFile = new File(downloadsDir + File.separator + fileObject.fileName);
                                // Canonical-path test: a name such as "../x.pdf" resolves outside
                                // downloadsDir and is refused with an IOException before any local
                                // file is opened.
                                if (!isInsideDownloadsDir(downloadedFile)) {
                                    throw new IOException("Invalid file name: " + fileObject.fileName);
                                }
                                fos = new FileOutputStream(downloadedFile);

                                // The remote path is relative to the directory entered above.
                                boolean retrieved = client.retrieveFile("./" + fileObject.fileName, fos);
                                // Closed before the result is checked so that a partial file can
                                // be deleted. The later closeTransfer call closing it again has no
                                // effect.
                                fos.close();
                                if (!retrieved) {
                                    downloadedFile.delete();
                                    throw new IOException("Could not retrieve file: " + fileObject.fileName);
                                }

                                client.logout();
                                client.disconnect();

                                // Marks this same descriptor object as current, so the next tap on
                                // its row opens the local copy.
                                fileObject.upToDate = true;

                                JsonObject fileData = new JsonObject();
                                fileData.addProperty(DOCUMENTS_METADATA_NAME, fileObject.fileName);
                                fileData.addProperty(METADATA_PRIORITY, fileObject.priority);
                                fileData.addProperty(DOCUMENTS_METADATA_VERSION, fileObject.version);
                                fileData.addProperty(DOCUMENTS_METADATA_DOC_TYPE, fileObject.docType);
                                fileData.addProperty(DOCUMENTS_METADATA_COUNTRY, fileObject.country);
                                fileData.addProperty(METADATA_LANGUAGE, fileObject.language);
                                fileData.addProperty(METADATA_PRODUCT_TYPE, fileObject.productType);
                                fileData.addProperty(METADATA_DESCRIPTION, fileObject.description);

                                // Any earlier record with the same name is removed before the new
                                // one is added, so a re-download does not leave two records for
                                // one file.
                                for (int i = 0; i < downloadedFiles.size(); i++) {
                                    JsonObject downloadedFileObject = downloadedFiles.get(i).getAsJsonObject();
                                    String documentName = downloadedFileObject.get(DOCUMENTS_METADATA_NAME).getAsString();

                                    if (fileObject.fileName.equals(documentName)) {
                                        downloadedFiles.remove(downloadedFileObject);
                                        persistDownloadedFiles();
                                        break;
                                    }
                                }

                                downloadedFiles.add(fileData);
                                persistDownloadedFiles();

                                SmartLog.d(TAG, "File downloaded");

                                // openPdf and shareFile are called from this worker thread, after
                                // the records are saved and before onPostExecute dismisses the
                                // dialog.
                                if (openDocument) {
                                    openPdf(fileObject.fileName);

                                } else {
                                    if (shareDocument) {
                                        shareFile(downloadedFile);
                                    }
                                }
                            }

                        } catch (IOException e) {
                            downloadFailed = true;
                            e.printStackTrace();
                        } finally {
                            // Runs on success and on failure; it closes the stream and disconnects
                            // the client if it is still connected.
                            closeTransfer(fos, client);
                        }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        SmartLog.d(TAG, "Showing dialog 4 dismissed");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only I/O failures reach this dialog. Its OK button just closes it.
                    if (downloadFailed) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(getString(R.string.doc_error))
                                        .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the given descriptors one after another, each over its own FTP connection, and
     * saves a record for each finished file. A failure on one file is logged and the loop moves on
     * to the next. After the batch, any failure shows a toast and rebuilds the tables from local
     * records.
     */
    private void downloadDocuments(final ArrayList documents) {
        SmartLog.d(TAG, "Retrieving files from server...");

        new AsyncTask<Void, Void, Void>() {
            boolean downloadFailed = false;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                try {
                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    SmartLog.d(TAG, "Showing dialog 3");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                int progressIncrement = 1;

                for (Iterator iterator = documents.iterator(); iterator.hasNext();) {
                    // Progress counter, starting at 1 and posted before each file begins. Example:
                    // with three files, the message is built from (1, 3), then (2, 3), then (3,
                    // 3).
                    final int current = progressIncrement++;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage(getString(R.string.please_wait_downloading, current, documents.size()));
                        }
                    });

                    final FileDescriptor fileDescriptor = (FileDescriptor) iterator.next();

                    FTPClient client = null;
                    FileOutputStream fos = null;
                    try {
                        client = new FTPClient();
                        client.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                        client.setDataTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                        client.connect(InetAddress.getByName(ConstantsAndUtils.FTP_SERVER_URL), ConstantsAndUtils.FTP_SERVER_PORT);

                        boolean result = client.login(ConstantsAndUtils.FTP_SERVER_USERNAME, ConstantsAndUtils.FTP_SERVER_PASSWORD);
                        client.changeWorkingDirectory(DOCUMENTS_FTP_FOLDER_ELEMENT + File.separator);

                        if (result && FTPReply.isPositiveCompletion(client.getReplyCode())) {
                            if (!downloadsDir.exists()) {
                                downloadsDir.mkdirs();
                            }

                            client.setFileType(FTP.BINARY_FILE_TYPE);
                            client.enterLocalPassiveMode();
                            File downloadedFile = new File(downloadsDir + File.separator + fileDescriptor.fileName);
                            // Same canonical-path test as in the single download. A rejected name
                            // counts as a failure for this file only.
                            if (!isInsideDownloadsDir(downloadedFile)) {
                                throw new IOException("Invalid file name: " + fileDescriptor.fileName);
                            }
                            fos = new FileOutputStream(downloadedFile);

                            boolean retrieved = client.retrieveFile("./" + fileDescriptor.fileName, fos);
                            fos.close();
                            if (!retrieved) {
                                downloadedFile.delete();
                                throw new IOException("Could not retrieve file: " + fileDescriptor.fileName);
                            }

                            client.logout();
                            client.disconnect();

                            fileDescriptor.upToDate = true;

                            JsonObject fileData = new JsonObject();
                            fileData.addProperty(DOCUMENTS_METADATA_NAME, fileDescriptor.fileName);
                            fileData.addProperty(METADATA_PRIORITY, fileDescriptor.priority);
                            fileData.addProperty(DOCUMENTS_METADATA_VERSION, fileDescriptor.version);
                            fileData.addProperty(DOCUMENTS_METADATA_DOC_TYPE, fileDescriptor.docType);
                            fileData.addProperty(DOCUMENTS_METADATA_COUNTRY, fileDescriptor.country);
                            fileData.addProperty(METADATA_LANGUAGE, fileDescriptor.language);
                            fileData.addProperty(METADATA_PRODUCT_TYPE, fileDescriptor.productType);
                            fileData.addProperty(METADATA_DESCRIPTION, fileDescriptor.description);

                            // Keeps a single record per file name, as in downloadSingleFile.
                            for (int i = 0; i < downloadedFiles.size(); i++) {
                                JsonObject fileObject = downloadedFiles.get(i).getAsJsonObject();
                                String documentName = fileObject.get(DOCUMENTS_METADATA_NAME).getAsString();

                                if (fileDescriptor.fileName.equals(documentName)) {
                                    downloadedFiles.remove(fileObject);
                                    persistDownloadedFiles();
                                    break;
                                }
                            }

                            downloadedFiles.add(fileData);
                            persistDownloadedFiles();

                            SmartLog.d(TAG, "File " + fileDescriptor.fileName + " downloaded");
                        }

                    } catch (IOException e) {
                        // The catch sits inside the loop, so the following documents are still
                        // tried.
                        downloadFailed = true;
                        e.printStackTrace();
                        SmartLog.e(TAG, "Error downloading file " + fileDescriptor.fileName);
                    } finally {
                        closeTransfer(fos, client);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    SmartLog.d(TAG, "Showing dialog 3 dismissed");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When every file succeeds, nothing is redrawn here, and the rows keep the state
                // that applyServerMetadata gave them.
                if (downloadFailed) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
                            loadLocalDocuments();
                        }
                    });
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On a worker thread, lists the server's document folder, keeps the names and sizes of the
     * document files, and reads the documents metadata file into one string. The outcome chooses
     * the next step. Success goes to applyServerMetadata and, the first time only, to
     * queueOutdatedDownloads. A missing metadata file or an I/O error shows a toast and falls back
     * to loadLocalDocuments.
     */
    private void fetchServerMetadata() {
        new AsyncTask<Void, Void, Void>() {
            // Parallel lists: index i of foundSizes is the size of the file at index i of
            // foundNames.
            ArrayList foundNames = new ArrayList();
            ArrayList foundSizes = new ArrayList();
            // Stays empty unless the metadata file was read; applyServerMetadata skips parsing
            // when it is empty.
            String metadataText = "";
            boolean connectionFailed = false;
            boolean metadataMissing = false;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);

                try {
                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    SmartLog.d(TAG, "Showing dialog 2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                FTPClient client = new FTPClient();
                try{
                    client.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
                    client.setDataTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
                    client.connect(InetAddress.getByName(ConstantsAndUtils.FTP_SERVER_URL), ConstantsAndUtils.FTP_SERVER_PORT);

                    boolean result = client.login(ConstantsAndUtils.FTP_SERVER_USERNAME, ConstantsAndUtils.FTP_SERVER_PASSWORD);
                    client.changeWorkingDirectory(DOCUMENTS_FTP_FOLDER_ELEMENT + File.separator);

                    // If the login or the directory change is refused, nothing is listed and
                    // neither flag is set. applyServerMetadata then receives empty lists and empty
                    // text, and if no metadata was parsed before, it falls back to local
                    // documents.
                    if (result && FTPReply.isPositiveCompletion(client.getReplyCode())) {
                        client.setFileType(FTP.BINARY_FILE_TYPE);
                        client.enterLocalPassiveMode();
                        FTPFile[] documentsMetadata = client.listFiles();

                        for (int i = 0; i < documentsMetadata.length; i++) {
                            foundNames.add(documentsMetadata[i].getName());
                            foundSizes.add(documentsMetadata[i].getSize());
                        }

                        // indexOf returns an int, so remove(int) removes by position and keeps the
                        // two lists aligned. The products metadata file is dropped from both lists
                        // so it never becomes a row.
                        int prodConfigIndex = foundNames.indexOf(PRODUCTS_METADATA_FILE_NAME);
                        if(prodConfigIndex > -1) {
                            foundNames.remove(prodConfigIndex);
                            foundSizes.remove(prodConfigIndex);
                        }

                        //Separate the metadata file from the actual names list
                        int index = foundNames.indexOf(DOCUMENTS_METADATA_FILE_NAME);
                        if(index > -1) {
                            foundNames.remove(index);
                            foundSizes.remove(index);

                            String temp = "";
                            // retrieveFileStream opens a data transfer that must be finished with
                            // completePendingCommand before the next command, logout, is sent. The
                            // lines are joined without separators into metadataText.
                            InputStream in = client.retrieveFileStream(DOCUMENTS_METADATA_FILE_NAME);
                            Scanner s = new Scanner(in);
                            while (s.hasNextLine()){
                                temp += s.nextLine();
                            }
                            s.close();
                            in.close();
                            client.completePendingCommand();

                            metadataText = temp;
                        } else {
                            SmartLog.e(TAG, "Metadata file does not exist on the FTP server");
                            metadataMissing = true;
                        }
                    }

                    client.logout();
                    client.disconnect();

                } catch (IOException e) {
                    connectionFailed = true;
                    e.printStackTrace();
                } finally {
                    // Passing null skips the stream, so only the client is disconnected, and only
                    // if it is still connected.
                    closeTransfer(null, client);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    SmartLog.d(TAG, "Showing dialog 2 dismissed");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SmartLog.d(TAG, "exceptionOccurred = " + connectionFailed);
                // The success path is posted to mainHandler even though onPostExecute already runs
                // on the UI thread, so it runs after this message completes.
                if(!connectionFailed && !metadataMissing) {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            applyServerMetadata(foundNames, foundSizes, metadataText);

                            if (serverDocuments !=null) {
                                // initialDownloadDone limits the automatic batch download to once
                                // per fragment instance, however often metadata is fetched.
                                if (!initialDownloadDone) {
                                    initialDownloadDone = true;
                                    SmartLog.d(TAG, "Performing initial download...");
                                    queueOutdatedDownloads();
                                } else {
                                    SmartLog.d(TAG, "Initial download already performed");
                                }
                            }
                        }
                    });

                } else {
                    // A missing metadata file is reported with the generic error toast, and the
                    // local records are shown instead.
                    if(metadataMissing){
                        Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
                        loadLocalDocuments();
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionFailed) {
                                    Toast.makeText(getActivity(), R.string.doc_connection_error, Toast.LENGTH_LONG).show();
                                    loadLocalDocuments();
                                } else {
                                    getActivity().finish();
                                    Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Guards the automatic download in fetchServerMetadata. Nothing in this class resets it.
     */
    boolean initialDownloadDone = false;

    /**
     * Turns the server listing and the metadata text into table rows on the UI thread. It parses
     * the metadata and picks a working language. It removes, and deletes locally, files for other
     * languages or product types, and narrows serverDocuments to the kept entries. Each remaining
     * listed name gets a descriptor whose upToDate compares the local record's version with the
     * server's. Listed files with no metadata entry keep empty fields, so they land in the others
     * table and sort last. When no metadata has ever parsed, it falls back to loadLocalDocuments.
     */
    final void applyServerMetadata(ArrayList names, ArrayList sizes, String metadataText) {
        // Keeps the first two children of the handbook and others tables and removes the rows
        // after them. The guidelines and tips tables are not cleared here.
        if(docTable.getChildCount()>2){
            docTable.removeViews(2, docTable.getChildCount()-2);
        }
        if(othersTable.getChildCount()>2){
            othersTable.removeViews(2, othersTable.getChildCount()-2);
        }

        // A parse failure shows a toast and leaves serverDocuments unchanged, which is null on the
        // first fetch.
        if(!"".equals(metadataText)) {
            try {
                serverDocuments = new JsonParser().parse(metadataText).getAsJsonObject().getAsJsonArray(DOCUMENTS_METADATA_ROOT_ELEMENT);
            } catch(Exception e) {
                Toast.makeText(getActivity(), R.string.generic_connection_to_microservice_error, Toast.LENGTH_LONG).show();
            }
        }

        if(serverDocuments != null) {

            // Only the language part of the system locale is used, for example "fr" for any French
            // locale.
            String currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            SmartLog.d(TAG, "************************* currentLanguage " + currentLanguage);
            JsonArray localDocs = new JsonArray();
            boolean isCurrentLanguageSupported = false;

            // First pass: the system language is used only if at least one server entry has it,
            // with "en_us" counted as "en". Example: system "de" with entries only in "en_us" and
            // "it" gives the working language "en".
            for(int i=0; i < serverDocuments.size(); i++) {
                JsonObject file = serverDocuments.get(i).getAsJsonObject();
                String supportedLanguage = file.get(METADATA_LANGUAGE).getAsString();
                if ("en_us".equals(supportedLanguage)) {supportedLanguage = "en";}
                if(supportedLanguage.equals(currentLanguage)) {
                    isCurrentLanguageSupported = true;
                    break ;
                }
            }

            // Fall back to English when no document matches the system language
            String workingLanguage = "en";
            if(isCurrentLanguageSupported) {workingLanguage = currentLanguage;}

            for(int i=0; i < serverDocuments.size(); i++) {
                JsonObject file = serverDocuments.get(i).getAsJsonObject();
                String fileName = file.get(DOCUMENTS_METADATA_NAME).getAsString();
                String supportedLanguage = file.get(METADATA_LANGUAGE).getAsString();
                String supportedProductType = file.get(METADATA_PRODUCT_TYPE).getAsString();

                if ("en_us".equals(supportedLanguage)) {supportedLanguage = "en";}

                // The kept case is the empty branch. Only entries in another language or with an
                // unaccepted product type reach the removal below.
                if (supportedLanguage.equals(workingLanguage) && (supportedProductType.equals(METADATA_PRODUCT_TYPE_WINE) || supportedProductType.equals(METADATA_PRODUCT_TYPE_ALL))) {

                } else {
                    // Removes the first listed name equal to the entry's file name, together with
                    // the size at the same index, and deletes the local copy if it lies inside
                    // downloadsDir. The download record stays in downloadedFiles.
                    for (int j = 0; j < names.size(); j++) {
                        if (((String) names.get(j)).equals(fileName)) {
                            names.remove(j);
                            sizes.remove(j);
                            SmartLog.d(TAG, "************************* Ignoring " + fileName + " file");

                            File localFile = new File(downloadsDir + File.separator + fileName);
                            if (localFile.exists() && isInsideDownloadsDir(localFile)) {
                                SmartLog.d(TAG, "************************* Also deleting " + fileName + " file because it exists on the sd card");
                                localFile.delete();
                            }

                            break;
                        }
                    }
                }
            }

            // The second pass applies the same test to build the filtered array, so afterwards
            // serverDocuments holds only entries that passed it.
            for (JsonElement file : serverDocuments) {
                JsonObject doc = file.getAsJsonObject();
                String language = doc.get(METADATA_LANGUAGE).getAsString();
                String supportedProductType = doc.get(METADATA_PRODUCT_TYPE).getAsString();

                if ("en_us".equals(language)) {language = "en";}

                if (language.equals(workingLanguage) && (supportedProductType.equals(METADATA_PRODUCT_TYPE_WINE) || supportedProductType.equals(METADATA_PRODUCT_TYPE_ALL))) {
                    localDocs.add(doc);
                }
            }

            serverDocuments = localDocs;


            // names now holds what is left of the FTP listing after both metadata files and the
            // rejected entries were removed.
            if(names.size()>0) {
                ArrayList documentDescriptors = new ArrayList();

                for (int i = 0; i < names.size(); i++) {
                    FileDescriptor fileDescriptor = new FileDescriptor();
                    fileDescriptor.fileName = (String) names.get(i);
                    // The size list holds boxed Long values from FTPFile.getSize, and this cast
                    // unboxes them.
                    fileDescriptor.fileSize = (long) sizes.get(i);

                    if(serverDocuments != null) {
                        for (int j = 0; j < serverDocuments.size(); j++) {
                            JsonObject fileObject = serverDocuments.get(j).getAsJsonObject();
                            String documentName = fileObject.get(DOCUMENTS_METADATA_NAME).getAsString();

                            if (fileDescriptor.fileName.equals(documentName)) {
                                fileDescriptor.docType = fileObject.get(DOCUMENTS_METADATA_DOC_TYPE).getAsString();
                                fileDescriptor.country = fileObject.get(DOCUMENTS_METADATA_COUNTRY).getAsString();
                                fileDescriptor.language = fileObject.get(METADATA_LANGUAGE).getAsString();
                                fileDescriptor.productType = fileObject.get(METADATA_PRODUCT_TYPE).getAsString();
                                fileDescriptor.priority = fileObject.get(METADATA_PRIORITY).getAsString();
                                fileDescriptor.version = fileObject.get(DOCUMENTS_METADATA_VERSION).getAsString();
                                fileDescriptor.description = fileObject.get(METADATA_DESCRIPTION).getAsString();

                                if ("en_us".equals(fileDescriptor.language)) {fileDescriptor.language = "en";}

                                File file = new File(downloadsDir + File.separator + fileDescriptor.fileName);
                                // When the file is present, a matching record decides upToDate and
                                // localVersion. With no record, upToDate stays null, which
                                // openOrDownload handles the same way as an outdated file.
                                if (file.exists()) {
                                    for (int k = 0; k < downloadedFiles.size(); k++) {
                                        JsonObject downloadedFileObject = downloadedFiles.get(k).getAsJsonObject();
                                        String downloadedFileName = downloadedFileObject.get(DOCUMENTS_METADATA_NAME).getAsString();

                                        if (fileDescriptor.fileName.equals(downloadedFileName)) {
                                            String downloadedVersion = downloadedFileObject.get(DOCUMENTS_METADATA_VERSION).getAsString();

                                            // Example: record "2" against server "4" gives
                                            // upToDate false and localVersion "2", while record
                                            // "4" gives true and localVersion "4".
                                            if (Integer.parseInt(downloadedVersion) < Integer.parseInt(fileDescriptor.version)) {
                                                SmartLog.d(TAG, "File " + fileDescriptor.fileName + " is outdated (downloaded v. is " + downloadedVersion + " available v. is " + fileDescriptor.version + ")");
                                                fileDescriptor.upToDate = false;
                                                fileDescriptor.localVersion = downloadedVersion;
                                            } else {
                                                SmartLog.d(TAG, "File " + fileDescriptor.fileName + " has already been downloaded and is is up to date");
                                                fileDescriptor.upToDate = true;
                                                fileDescriptor.localVersion = fileDescriptor.version;
                                            }

                                            break;
                                        }
                                    }
                                } else {
                                    // The file is gone, so any stale record for it is dropped and
                                    // the records are saved; upToDate stays null.
                                    for (int k = 0; k < downloadedFiles.size(); k++) {
                                        JsonObject downloadedFileObject = downloadedFiles.get(k).getAsJsonObject();
                                        String downloadedFileName = downloadedFileObject.get(DOCUMENTS_METADATA_NAME).getAsString();

                                        if (fileDescriptor.fileName.equals(downloadedFileName)) {
                                            downloadedFiles.remove(downloadedFileObject);
                                            persistDownloadedFiles();
                                            break;
                                        }
                                    }

                                    SmartLog.d(TAG, "File " + fileDescriptor.fileName + " has not been downloaded yet");
                                }
                            }
                        }
                    }

                    documentDescriptors.add(fileDescriptor);
                }

                Collections.sort(documentDescriptors);

                for (int i = 0; i < documentDescriptors.size(); i++) {
                    FileDescriptor fileDescriptor = (FileDescriptor) documentDescriptors.get(i);

                    TableLayout tableToFill;
                    // Routes by docType. Any value other than the three known types, including an
                    // empty one, goes to the others table, whose header is tagged with
                    // METADATA_OTHER_FILE_TYPE.
                    if (METADATA_HANDBOOK_FILE_TYPE.equals(fileDescriptor.docType)) {
                        tableToFill = docTable;
                        if (!handbookAdded) {
                            addTableHeader(tableToFill, fileDescriptor.docType, getString(R.string.handbook_table_name));
                            handbookAdded = true;
                            handbookCheckbox.setChecked(true);
                            handbookCheckbox.setVisibility(View.VISIBLE);
                        }
                    } else if (METADATA_GUIDELINES_FILE_TYPE.equals(fileDescriptor.docType)) {
                        tableToFill = guidelinesTable;
                        if (!guidelinesAdded) {
                            addTableHeader(tableToFill, fileDescriptor.docType, getString(R.string.guidelines_table_name));
                            guidelinesAdded = true;
                            guidelinesCheckbox.setChecked(true);
                            guidelinesCheckbox.setVisibility(View.VISIBLE);
                        }
                    } else if (METADATA_TIPS_FILE_TYPE.equals(fileDescriptor.docType)) {
                        tableToFill = tipsTable;
                        if (!tipsAdded) {
                            addTableHeader(tableToFill, fileDescriptor.docType, getString(R.string.tips_table_name));
                            tipsAdded = true;
                            tipsCheckbox.setChecked(true);
                            tipsCheckbox.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tableToFill = othersTable;
                        if (!othersAdded) {
                            addTableHeader(tableToFill, METADATA_OTHER_FILE_TYPE, getString(R.string.others_table_name));
                            othersAdded = true;
                            othersCheckbox.setChecked(true);
                            othersCheckbox.setVisibility(View.VISIBLE);
                        }
                    }

                    // The header and the rows are posted, so they are added in this order after
                    // the current UI message ends.
                    addDocumentRow(tableToFill, fileDescriptor);
                }

                // Posted after every row, so when it runs each table's last child is its final
                // document row.
                roundLastRowCorners();

                selectorsContainer.setVisibility(View.VISIBLE);

            }else{
                // With no documents left, only the empty-state message is shown, and the checkbox
                // bar keeps its current visibility.
                noFilesTextView.setVisibility(View.VISIBLE);
            }

        } else {
            loadLocalDocuments();
        }
    }

    /**
     * Polls NetworkCommunicationUtils.isOnline once a second on a pool thread and applies the
     * result on the UI thread. It shows or hides the offline banner. When the state changes from
     * offline to online, it calls refreshFromActivity, which also clears monitoringActive and so
     * ends this loop. Going offline only records the new state.
     */
    private void startConnectionMonitor() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {}

            @Override
            protected Void doInBackground(Void... params) {
                while(monitoringActive) {
                    try {
                        // An interrupt only cuts the sleep short; the loop still checks
                        // monitoringActive before going on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The banner update and the refresh decision run on the main thread, one
                    // posted runnable per iteration.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (NetworkCommunicationUtils.isOnline) {
                                offlineContainer.setVisibility(View.GONE);
                                if (!connectionState.equals("online")) {
                                    connectionState = "online";
                                    refreshFromActivity();
                                }
                            } else {
                                offlineContainer.setVisibility(View.VISIBLE);
                                if (!connectionState.equals("offline")) {
                                    connectionState = "offline";
                                }
                            }
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                SmartLog.d(TAG, "Internet monitoring ended");
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes only the bare file name in the "fileName" extra, not a path or a URI.
     */
    private void openPdf(String fileName) {
        Intent pdfRenderIntent = new Intent(getActivity(), PdfRenderActivityForDownloadedDocs.class);
        pdfRenderIntent.putExtra("fileName", fileName);
        startActivity(pdfRenderIntent);
    }

    /**
     * Rebuilds all four tables from descriptors that are already sorted. It removes every row
     * after each table's first two children, then routes each descriptor by docType and adds a
     * table's header the first time it is needed. Headers that were added earlier are kept and not
     * added again.
     */
    private void populateTables(ArrayList documentDescriptors) {
        if(docTable.getChildCount() > 2) {
            docTable.removeViews(2, docTable.getChildCount()-2);
        }
        if(guidelinesTable.getChildCount()>2){
            guidelinesTable.removeViews(2, guidelinesTable.getChildCount()-2);
        }
        if(tipsTable.getChildCount()>2){
            tipsTable.removeViews(2, tipsTable.getChildCount()-2);
        }
        if(othersTable.getChildCount()>2){
            othersTable.removeViews(2, othersTable.getChildCount()-2);
        }

        if(documentDescriptors.size()>0) {

            for (int i = 0; i < documentDescriptors.size(); i++) {
                FileDescriptor fileDescriptor = (FileDescriptor) documentDescriptors.get(i);

                TableLayout tableToFill;
                if (METADATA_HANDBOOK_FILE_TYPE.equals(fileDescriptor.docType)) {
                    tableToFill = docTable;
                    if (!handbookAdded) {
                        addTableHeader(tableToFill, fileDescriptor.docType, getString(R.string.handbook_table_name));
                        handbookAdded = true;
                        handbookCheckbox.setChecked(true);
                        handbookCheckbox.setVisibility(View.VISIBLE);
                    }
                } else if (METADATA_GUIDELINES_FILE_TYPE.equals(fileDescriptor.docType)) {
                    tableToFill = guidelinesTable;
                    if (!guidelinesAdded) {
                        addTableHeader(tableToFill, fileDescriptor.docType, getString(R.string.guidelines_table_name));
                        guidelinesAdded = true;
                        guidelinesCheckbox.setChecked(true);
                        guidelinesCheckbox.setVisibility(View.VISIBLE);
                    }
                } else if (METADATA_TIPS_FILE_TYPE.equals(fileDescriptor.docType)) {
                    tableToFill = tipsTable;
                    if (!tipsAdded) {
                        addTableHeader(tableToFill, fileDescriptor.docType, getString(R.string.tips_table_name));
                        tipsAdded = true;
                        tipsCheckbox.setChecked(true);
                        tipsCheckbox.setVisibility(View.VISIBLE);
                    }
                } else {
                    tableToFill = othersTable;
                    if (!othersAdded) {
                        addTableHeader(tableToFill, METADATA_OTHER_FILE_TYPE, getString(R.string.others_table_name));
                        othersAdded = true;
                        othersCheckbox.setChecked(true);
                        othersCheckbox.setVisibility(View.VISIBLE);
                    }
                }

                addDocumentRow(tableToFill, fileDescriptor);
            }

            roundLastRowCorners();

            selectorsContainer.setVisibility(View.VISIBLE);

        }else{
            noFilesTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a title row whose right-hand icon reorders the tables in documentsContainer. The tables
     * are stacked by RelativeLayout BELOW rules, and a tap on the icon swaps the table with its
     * neighbour above or below by rewriting up to three of those rules. Every child of
     * documentsContainer is cast to TableLayout, so the container must hold only tables.
     */
    private void addTableHeader(TableLayout table, String docType, String text) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SmartLog.d(TAG, "Initializing table " + docType + ", columnWidth = " + columnWidth + ", columnCount = " + columnCount);

                TableRow tr = new TableRow(getActivity());

                final TextView label = new TextView(getActivity());
                // Width and height are raw pixels, while text size 32 is in scaled pixels; the
                // header spans columnCount columns.
                label.setWidth(columnWidth * columnCount);
                label.setHeight(90);
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setCompoundDrawablePadding(10);
                label.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                label.setTextColor(Color.parseColor("#6e8285"));
                label.setTextSize(32);
                label.setText(text);
                label.setTypeface(robotoLightFont, Typeface.BOLD);
                label.setPadding(12, 0, 10, 0);
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getResources().getDrawable(R.drawable.ic_up_down), null);

                label.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            int[] drawableInfo = new int[2];
                            label.getLocationOnScreen(drawableInfo);
                            // Taps on the left padding zone are consumed and do nothing.
                            if (event.getRawX() <= drawableInfo[0] + label.getTotalPaddingLeft()) {
                                return true;
                            } else {
                                if (event.getRawX() >= drawableInfo[0] + label.getWidth() - label.getTotalPaddingRight() * 0.5) {
                                    // Right half of the icon moves the table up
                                    SmartLog.d(TAG, "Up pressed");

                                    RelativeLayout.LayoutParams clickedTableParams = (RelativeLayout.LayoutParams) table.getLayoutParams();
                                    // A BELOW rule of 0 means no table sits above this one, so it
                                    // cannot move up.
                                    if(clickedTableParams.getRules()[RelativeLayout.BELOW] != 0) {
                                        int clickedTableId = table.getId();
                                        String clickedTableXmlId = getResources().getResourceEntryName(table.getId());
                                        int topTableId = clickedTableParams.getRules()[RelativeLayout.BELOW];

                                        String topTableXmlId = getResources().getResourceEntryName(topTableId);

                                        SmartLog.d(TAG, "Clicked table R.id = " + clickedTableId + " , its xml Id = " + clickedTableXmlId + " and is below R.id = " + topTableId + " , xml id " + topTableXmlId);

                                        TableLayout topperTable = (TableLayout) rootView.findViewById(topTableId);
                                        RelativeLayout.LayoutParams topperTableParams = (RelativeLayout.LayoutParams) topperTable.getLayoutParams();
                                        // This is 0 when the table above is the top one, and the
                                        // clicked table then takes over the top place.
                                        int highPriorityTableId = topperTableParams.getRules()[RelativeLayout.BELOW];

                                        TableLayout highPriorityTable = null;
                                        RelativeLayout.LayoutParams highPriorityTableParams = null;
                                        // The table below the clicked one is found before any rule
                                        // changes; after the swap, the table above would itself be
                                        // below the clicked table and would be found instead. This
                                        // loop's table variable shadows the header's table only
                                        // inside the loop.
                                        for (int i = 0; i < documentsContainer.getChildCount(); i++) {
                                            TableLayout table = (TableLayout) documentsContainer.getChildAt(i);
                                            RelativeLayout.LayoutParams tableParams = (RelativeLayout.LayoutParams) table.getLayoutParams();

                                            if (tableParams.getRules()[RelativeLayout.BELOW] == clickedTableId) {
                                                highPriorityTable = table;
                                                highPriorityTableParams = tableParams;
                                                break;
                                            }
                                        }

                                        // Swap with the table above. Example: with A, B, C, D
                                        // stacked in that order and C tapped, B goes below C, C
                                        // below A, and D below B, giving A, C, B, D.
                                        topperTableParams.addRule(RelativeLayout.BELOW, table.getId());
                                        topperTable.setLayoutParams(topperTableParams);
                                        clickedTableParams.addRule(RelativeLayout.BELOW, highPriorityTableId);
                                        table.setLayoutParams(clickedTableParams);

                                        if (highPriorityTable != null && highPriorityTableParams != null) {
                                            highPriorityTableParams.addRule(RelativeLayout.BELOW, topTableId);
                                            highPriorityTable.setLayoutParams(highPriorityTableParams);
                                        }

                                        SmartLog.d(TAG, "Setting " + topTableXmlId + " below " + clickedTableXmlId + " (" + clickedTableId + ") and " + clickedTableXmlId + " below " + topTableXmlId + " (" + highPriorityTableId + ")");
                                    } else {
                                        int clickedTableId = table.getId();
                                        String clickedTableXmlId = getResources().getResourceEntryName(table.getId());

                                        SmartLog.d(TAG, "Clicked table R.id = " + clickedTableId + " , its xml Id = " + clickedTableXmlId + " is the top element");
                                    }
                                } else if (event.getRawX() >= drawableInfo[0] + label.getWidth() - label.getTotalPaddingRight()) {
                                    // Left half of the icon moves the table down
                                    SmartLog.d(TAG, "Down pressed");

                                    int clickedTableId = table.getId();
                                    getResources().getResourceEntryName(table.getId());
                                    RelativeLayout.LayoutParams clickedTableParams = (RelativeLayout.LayoutParams) table.getLayoutParams();
                                    // The id the clicked table sits below, or 0 when it is on top.
                                    // The table that moves up takes over this id.
                                    int lowPriorityTableId = clickedTableParams.getRules()[RelativeLayout.BELOW];

                                    TableLayout lowPriorityTable = null;
                                    RelativeLayout.LayoutParams lowPriorityTableParams = null;
                                    // Both neighbours below are looked up before any rule is
                                    // changed, for the same reason as in the upward move.
                                    for (int i = 0; i < documentsContainer.getChildCount(); i++) {
                                        TableLayout candidate = (TableLayout) documentsContainer.getChildAt(i);
                                        RelativeLayout.LayoutParams candidateParams = (RelativeLayout.LayoutParams) candidate.getLayoutParams();

                                        if (candidateParams.getRules()[RelativeLayout.BELOW] == clickedTableId) {
                                            lowPriorityTable = candidate;
                                            lowPriorityTableParams = candidateParams;
                                            break;
                                        }
                                    }

                                    TableLayout bottomTable = null;
                                    RelativeLayout.LayoutParams bottomTableParams = null;
                                    if (lowPriorityTable != null) {
                                        for (int i = 0; i < documentsContainer.getChildCount(); i++) {
                                            TableLayout candidate = (TableLayout) documentsContainer.getChildAt(i);
                                            RelativeLayout.LayoutParams candidateParams = (RelativeLayout.LayoutParams) candidate.getLayoutParams();

                                            if (candidateParams.getRules()[RelativeLayout.BELOW] == lowPriorityTable.getId()) {
                                                bottomTable = candidate;
                                                bottomTableParams = candidateParams;
                                                break;
                                            }
                                        }
                                    } else {
                                        SmartLog.d(TAG, "Second table is null 1");
                                    }

                                    // Swap with the table below. Example: with A, B, C, D and B
                                    // tapped, B goes below C, C below A, and D below B, giving A,
                                    // C, B, D. For the bottom table no neighbour is found and
                                    // nothing moves.
                                    if (lowPriorityTable != null) {
                                        clickedTableParams.addRule(RelativeLayout.BELOW, lowPriorityTable.getId());
                                        table.setLayoutParams(clickedTableParams);
                                    } else {
                                        SmartLog.d(TAG, "Second table is null 2");
                                    }

                                    if (lowPriorityTable != null && lowPriorityTableParams != null) {
                                        lowPriorityTableParams.addRule(RelativeLayout.BELOW, lowPriorityTableId);
                                        lowPriorityTable.setLayoutParams(lowPriorityTableParams);
                                    } else {
                                        SmartLog.d(TAG, "Second table is null 3");
                                    }

                                    if (bottomTable != null && bottomTableParams != null) {
                                        bottomTableParams.addRule(RelativeLayout.BELOW, clickedTableId);
                                        bottomTable.setLayoutParams(bottomTableParams);
                                    } else {
                                        SmartLog.d(TAG, "Third table is null");
                                    }
                                }
                            }
                        }

                        // Every event is consumed, including ACTION_DOWN, so the label receives
                        // the rest of each gesture.
                        return true;
                    }
                });

                tr.addView(label);
                table.addView(tr);
                // The table becomes visible as soon as its header is added, whatever its checkbox
                // shows.
                table.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Appends one document row, posted to the UI thread. Its touch handler splits the row by
     * x-position: the left padding zone does nothing, the right half of the right padding zone
     * shares the file, and any other point opens or downloads it through openOrDownload.
     */
    private void addDocumentRow(TableLayout table, FileDescriptor fileDescriptor) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TableRow tr = new TableRow(getActivity());
                tr.setClickable(true);

                final TextView tv = new TextView(getActivity());
                // Rows are one column plus 150 px wider than headers. A long name is shortened in
                // the middle and shown in full as a tooltip.
                tv.setWidth(columnWidth * (columnCount+1) + 150);
                tv.setHeight(90);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setCompoundDrawablePadding(10);
                tv.setTextColor(Color.parseColor("#6e8285"));
                tv.setTextSize(20);
                tv.setText(fileDescriptor.fileName);
                tv.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
                tv.setMaxLines(1);
                tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                TooltipCompat.setTooltipText(tv, fileDescriptor.fileName);
                tv.setPadding(10, 0, 10, 0);
                tv.setTypeface(robotoLightFont);
                docViews.add(tv);

                // The share icon sits in the right padding, and half of that padding's width
                // defines the share zone below.
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getResources().getDrawable(R.drawable.ic_share), null);

                tv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction()==MotionEvent.ACTION_UP) {
                            int[] drawableInfo = new int[2];
                            tv.getLocationOnScreen(drawableInfo);
                            // Offline, every up event anywhere on the row opens or downloads,
                            // because the share zone is only checked when online.
                            if(NetworkCommunicationUtils.isOnline) {
                                if (event.getRawX() <= drawableInfo[0] + tv.getTotalPaddingLeft()) {
                                    //Status icon
                                    return true;
                                } else {
                                    // Example: for a row at x = 0 that is 705 px wide with 80 px
                                    // right padding, taps at x >= 665 share, and taps from the
                                    // left padding edge up to 665 open.
                                    if (event.getRawX() >= drawableInfo[0] + tv.getWidth() - tv.getTotalPaddingRight() *0.5) {
                                        //Share icon
                                        File file = new File(downloadsDir + File.separator + fileDescriptor.fileName);

                                        // A file already on disk is shared directly. Otherwise it
                                        // is downloaded first, with share set and open cleared.
                                        if (file.exists()) {
                                            if(NetworkCommunicationUtils.isOnline) {
                                                shareFile(file);
                                            } else {
                                                Toast.makeText(getActivity(), R.string.device_not_online, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            if(NetworkCommunicationUtils.isOnline) {
                                                downloadSingleFile(fileDescriptor, false, true);
                                            } else {
                                                Toast.makeText(getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        return true;
                                    } else {
                                        DocDownloadsFragment.this.openOrDownload(fileDescriptor, true);
                                    }
                                }
                            } else {
                                DocDownloadsFragment.this.openOrDownload(fileDescriptor, true);
                            }
                        }
                        return true;
                    }
                });

                tr.addView(tv);
                table.addView(tr);
            }
        });
    }

    /**
     * Chooses between opening the local copy and fetching the file. When upToDate is true, it
     * opens the file; if the file has vanished, it drops the record and downloads it again when
     * online. When upToDate is null or false, it downloads when online, even over an older local
     * copy. Offline, any local copy is opened whatever its version.
     */
    final void openOrDownload(final FileDescriptor fileDescriptor, final boolean openAfter) {
        if(fileDescriptor.upToDate!=null && fileDescriptor.upToDate) {
            if (fileDescriptor.upToDate) {
                File file = new File(downloadsDir + File.separator + fileDescriptor.fileName);

                if (file.exists()) {
                    SmartLog.d(TAG, "The file has already been downloaded. Opening the existing version...");
                    openPdf(fileDescriptor.fileName);
                } else {
                    SmartLog.d(TAG, "The file should exist but has not been found. Downloading it...");
                    if(NetworkCommunicationUtils.isOnline) {
                        Toast.makeText(getActivity(), R.string.file_not_found_downloading_it, Toast.LENGTH_LONG).show();

                        //Clean the entry from saved data
                        for (int i = 0; i < downloadedFiles.size(); i++) {
                            JsonObject fileObject = downloadedFiles.get(i).getAsJsonObject();
                            String documentName = fileObject.get(DOCUMENTS_METADATA_NAME).getAsString();

                            if (fileDescriptor.fileName.equals(documentName)) {
                                downloadedFiles.remove(fileObject);
                                persistDownloadedFiles();
                                break;
                            }
                        }

                        downloadSingleFile(fileDescriptor, openAfter, false);
                    } else {
                        Toast.makeText(getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            if(NetworkCommunicationUtils.isOnline) {
                downloadSingleFile(fileDescriptor, openAfter, false);
            } else {
                File file = new File(downloadsDir + File.separator + fileDescriptor.fileName);
                if (file.exists()) {
                    SmartLog.d(TAG, "The file has already been downloaded. Opening the existing version...");
                    openPdf(fileDescriptor.fileName);
                } else {
                    SmartLog.d(TAG, "The file should exist but has not been found.");
                    Toast.makeText(getActivity(), R.string.file_not_found_but_offline, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Stops the monitor loop and asks the host activity to refresh everything. A host that is not
     * a DocDownloadsActivity, or a null activity, raises an exception that is only printed.
     */
    private void refreshFromActivity() {
        monitoringActive = false;
        try {
            ((DocDownloadsActivity) getActivity()).refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the last row of each table that has a header the rounded bottom background. Because it
     * is posted after the rows, the last child it reads is the final row.
     */
    private void roundLastRowCorners() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(handbookAdded) {
                    TableRow row = (TableRow) docTable.getChildAt(docTable.getChildCount() - 1);
                    View tv = row.getChildAt(0);
                    tv.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }

                if(guidelinesAdded) {
                    TableRow row = (TableRow) guidelinesTable.getChildAt(guidelinesTable.getChildCount() - 1);
                    View tv = row.getChildAt(0);
                    tv.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }

                if(tipsAdded) {
                    TableRow row = (TableRow) tipsTable.getChildAt(tipsTable.getChildCount() - 1);
                    View tv = row.getChildAt(0);
                    tv.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }

                if(othersAdded) {
                    TableRow row = (TableRow) othersTable.getChildAt(othersTable.getChildCount() - 1);
                    View tv = row.getChildAt(0);
                    tv.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            }
        });
    }

    /**
     * Shares a PDF through a chooser, using a FileProvider content URI under the authority string
     * given here; that string has to match the app's declared provider, or getUriForFile throws.
     * When checkIsROrNewer() returns true, it also grants read and write URI permission to each
     * package that resolves the chooser intent.
     */
    final void shareFile(File file) {
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.calrerio.smart_analysis.provider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_pdf));

        if(checkIsROrNewer()) {
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        try {
            // Any exception from starting the chooser shows a short toast instead.
            startActivity(chooser);
        } catch(Exception e) {
            Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cleanup for finally blocks, and either argument may be null. Closing an already closed
     * FileOutputStream has no effect, and a client that has already disconnected is skipped, so
     * calling this after the normal close and disconnect is harmless. Errors are printed, not
     * thrown.
     */
    private void closeTransfer(FileOutputStream fos, FTPClient client) {
        if (fos != null) {
            try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        if (client != null && client.isConnected()) {
            try { client.disconnect(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." parts and links, and compares prefixes
     * with a trailing separator so that "/data/docs2/a.pdf" does not count as inside "/data/docs".
     * Any IOException while resolving counts as outside.
     */
    private boolean isInsideDownloadsDir(File file) {
        try {
            String basePath = downloadsDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the whole record array back under downloadedFilesKey, wrapped in an object with the
     * literal key "files". onCreateView reads it through DOCUMENTS_METADATA_ROOT_ELEMENT, so both
     * must name the same key. apply() updates the in-memory preferences at once and saves to disk
     * in the background.
     */
    private void persistDownloadedFiles() {
        String documentsNamesString = "{\"files\":" + gson.toJson(downloadedFiles) + "}";
        SharedPreferences.Editor sharedPrefEditor = prefs.edit();
        sharedPrefEditor.putString(downloadedFilesKey, documentsNamesString);
        sharedPrefEditor.apply();

        SmartLog.d(TAG, "Updated downloaded files in shared pref: " + prefs.getString(downloadedFilesKey, "{\"files\":[]}"));
    }

    /**
     * Describes one document row or download job. The string fields default to empty, so compareTo
     * and the table routing also work for listed files with no metadata entry. upToDate has three
     * states: null when no local record matched, true when the local version is current, and false
     * when it is older.
     */
    class FileDescriptor implements Comparable {
        String fileName;
        long fileSize;
        String docType = "";
        String country = "";
        String language = "";
        String productType = "";
        String priority = "";
        String version = "";
        String localVersion = "";
        String description = "";
        Boolean upToDate;

        @Override
        public int compareTo(Object obj) {
            FileDescriptor descriptor = (FileDescriptor) obj;
            // Non-empty priorities sort in descending numeric order, and empty ones go last.
            // Example: "3" against "1" gives 1 - 3 = -2, so "3" comes first; "" against "2" gives
            // Boolean.compare(true, false) = 1, so the empty one goes after. A non-numeric
            // priority throws NumberFormatException during the sort.
            if (this.priority.isEmpty() || descriptor.priority.isEmpty()) {
                return Boolean.compare(this.priority.isEmpty(), descriptor.priority.isEmpty());
            }
            return Integer.parseInt(descriptor.priority) - Integer.parseInt(this.priority);
        }
    }
}
