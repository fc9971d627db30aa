package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Fragment that shows a stored experiment result and exports it as a PDF (rendered from webView),
 * a CSV file or an Excel file. After a CSV or dialog-path Excel export it queues an "exported"
 * diagnostic event in the database.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {
    static String logTag = "HistoryExperimentResFrg";

    Context context;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private String experimentLabel;
    String categoryName = "";
    private String date = "";
    private String experimentName;
    /**
     * Expected as '|'-separated "mode:boolean" pairs, for example "color:true|cielab:false". The
     * empty string means that no mode is active.
     */
    String colorLabel = "";
    private RecyclerView analysisList;
    ArrayList<ExperimentAnalysisData> analysisData = new ArrayList<>();
    private ArrayList selectedSamples = new ArrayList();
    private ProgressDialog analysisDialog;
    private RelativeLayout contentLayout3;
    private TouchyWebView webView;
    private LinearLayout bottomLayout2;
    private Button actionButton2;
    private TextView titleView;
    TextView footerText;
    LinearLayout buttonsLayout;
    SharedPreferences preferences;
    MainDbDataSource dbDataSource;
    Gson gson = new Gson();
    String notes;
    int displayMode;
    private String resultKey;
    private ArrayList csvEntries;
    /**
     * Prints the current webView content to a timestamp-named A4 PDF in PDF_DOCUMENTS_PATH.
     */
    private void createPdfFile() {

        // Every character other than a letter, digit, dot or hyphen becomes "_", so the name is
        // usable as a file name. For example "12:30 x" becomes "12_30_x.pdf".
        String filename = ConstantsAndUtils.getDateTime().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf";

        File path = new File(ConstantsAndUtils.PDF_DOCUMENTS_PATH);

        if(!path.exists()){
            SmartLog.d(logTag, "Creating the directory to store all documents");
            // mkdir creates only the last path element, so the parent directory must already
            // exist.
            path.mkdir();
        }

        // Colour output at 600 x 600 dpi with no margins, so the page uses the whole A4 sheet.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        String jobName = getString(R.string.app_name) + " Document";

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // The fragment is passed in its IPrintPdf role.
        PdfPrint pdfPrint = new PdfPrint(attributes, context, this);

        pdfPrint.print(printAdapter, path, filename);

    }


    private void onExportExcelClicked(View v) {
        this.createExcelFile(true);
    }


    /**
     * Performs blocking network I/O, so it must run off the main thread. It returns the UUID for
     * the user's email and stores it against the user's id. It returns "" on a non-200 status or
     * any exception.
     */
    private String retrieveUuid(User selectedUser) {

        String responseUuid = "";

        JsonObject uuidRequest = new JsonObject();
        uuidRequest.addProperty("email", selectedUser.getmEmail());

        String jsonUuidRequest = uuidRequest.toString();

        HttpURLConnection conn;
        BufferedReader reader;
        String response;
        try {
            // getting uuid
            String encodeJsonString = NetworkCommunicationUtils.encryptOtaRequest(jsonUuidRequest);
            // The body sent is {"e": <encrypted {"email": ...}>}, not the plain email JSON.
            JsonObject encryptedJson = new JsonObject();
            encryptedJson.addProperty("e", encodeJsonString);
            byte[] postData = encryptedJson.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.example:1443/gt");

            conn = (HttpURLConnection) url.openConnection();
            // Timeouts must be set before getOutputStream() opens the connection. Without them a
            // silent server could block this call indefinitely.
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Setting http headers
            conn.setRequestProperty("Content-Type", "application/json");

            // Basic authentication sends the Base64 of the "user:password" string in the header.
            byte[] encodedAuthorization = Base64.encodeBase64("API_USER:API_PASSWORD".getBytes());

            conn.setRequestProperty("Authorization", "Basic " + new String(encodedAuthorization));

            OutputStream outputPost = conn.getOutputStream();
            outputPost.write(postData);

            int status = conn.getResponseCode();
            String message = conn.getResponseMessage();

            if (status == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }

                reader.close();
                response = responseBuilder.toString();

                // The response body is encrypted as well and must be decrypted before it is
                // parsed. A missing "uuid" key ends in the generic catch and returns "".
                response = NetworkCommunicationUtils.decryptOtaRequest(response);

                String jsonResponse = new JsonParser().parse(response).getAsJsonObject().get("uuid").getAsString();

                responseUuid = jsonResponse;

                // store uuid
                dbDataSource.updateUserUuidInDb(responseUuid, selectedUser.getmId());

            } else {
                SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice: " + status + " : " + message);
            }
        } catch (SocketTimeoutException timeoutException) {

            timeoutException.printStackTrace();

            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + timeoutException.getMessage());

            return "";
        } catch (Exception e) {
            e.printStackTrace();

            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice: " + e.getMessage());

            return "";
        }

        return responseUuid;
    }

    /**
     * Closes the dialog, then offers the file through the system chooser using a FileProvider
     * content URI.
     */
    private void shareFile(Dialog dialog, File file, View view) {

        dialog.dismiss();

        // The authority string must match the provider declared for this app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis.provider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/txt");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_pdf));

        // On Android R or newer, read and write access to the URI is granted explicitly to every
        // package that resolves the chooser intent.
        if (ConstantsAndUtils.checkIsROrNewer()) {
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        try {
            startActivity(chooser);
        } catch (Exception e) {
            // A missing or failing target activity only shows a toast.
            Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the CSV text, shows the share/email dialog and, if enabled, queues an EXPORTED_CSV
     * diagnostic event. If an IOException occurs, neither the dialog nor the event is produced.
     */
    private void saveExportedCsvFile(File file, String contentToBeWritten) {
        FileOutputStream stream;
        OutputStreamWriter outputStreamWriter;

        try {
            // The stream opens in append mode, so an existing file keeps its old content and the
            // new text is added at the end.
            stream = new FileOutputStream(file, true);
            //default encoding UTF-8 should be used
            outputStreamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
            outputStreamWriter.append(contentToBeWritten);
            // The writer is closed first so its buffered characters are flushed into the stream.
            outputStreamWriter.close();
            stream.close();

            //show dialog
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);
            dialog.setCancelable(false);

            TextView titleTextView = dialog.findViewById(R.id.titleTextView);
            String fileName = getString(R.string.csv_created, ConstantsAndUtils.EXPORTED_FILES_PATH);
            titleTextView.setText(fileName);

            Button shareBtn = dialog.findViewById(R.id.shareButton);
            Button sendEmailBtn = dialog.findViewById(R.id.viewButton);
            //change text
            sendEmailBtn.setText(R.string.send_email);

            shareBtn.setOnClickListener(v -> shareFile(dialog, file, v));

            sendEmailBtn.setOnClickListener(v -> showSendEmailDialog(dialog, sendEmailBtn, file, v));

            Button closeBtn = dialog.findViewById(R.id.closeButton);
            closeBtn.setOnClickListener(v -> dismissDialog3(dialog, v));

            dialog.show();

            // Enqueue the report to the list of "not uploaded" ones
            if (ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 &&
                    !ConstantsAndUtils.DETACH_CLOUD) {

                String uuid = dbDataSource.getSignedInUser().getUuid();
                String serialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");

                // Collect the colour analysis modes that are active
                List<String> analysisModeActive = new ArrayList<>();
                // Each entry must contain ':'. parseBoolean gives true only for "true" in any
                // case, so "color:yes" counts as inactive.
                if (!"".equals(this.colorLabel)) {
                    String[] splittedColorLabel = this.colorLabel.split("\\|");
                    for (int i = 0; i < splittedColorLabel.length; i++) {
                        boolean state = Boolean.parseBoolean(this.colorLabel.split("\\|")[i].split(":")[1]);
                        if (state) {
                            analysisModeActive.add(this.colorLabel.split("\\|")[i].split(":")[0]);
                        }
                    }
                }
                // Colour modes take their timestamp from the first REF entry, other modes from the
                // first SAMPLE entry. The getX() value decides the match.
                boolean isColor = analysisModeActive.contains("color") || analysisModeActive.contains("cielab");

                // Find the analysis data holding the reference timestamp
                ExperimentAnalysisData refAnalysisData = null;
                for (ExperimentAnalysisData ead : this.analysisData) {
                    if (isColor) {
                        if (NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(ead.getX())) {
                            refAnalysisData = ead;
                            break;
                        }
                    } else {
                        if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(ead.getX())) {
                            refAnalysisData = ead;
                            break;
                        }
                    }
                }

                // -1 marks that no matching entry exists.
                long refConfirmTimestamp = -1;
                if (refAnalysisData != null) {
                    refConfirmTimestamp = refAnalysisData.getRefAcquisitionTimestamp();
                }


                String validatedSN = "".equals(serialNumber) ? "NOTAVAILABLE" : serialNumber;
                // For example, an empty serial, uuid "u1" and no matching entry give
                // "NOTAVAILABLE_u1_-1". The "serial" field below still carries the raw value.
                String sessionId = validatedSN + "_" + uuid + "_" + refConfirmTimestamp;

                Long timeUTC = System.currentTimeMillis();
                // The zone's DST amount is added whether or not DST is in effect now. With a raw
                // offset of 3,600,000 ms and DST of 3,600,000 ms, time_local is time_utc +
                // 7,200,000.
                Long timeLocal = timeUTC + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();

                JsonObject eventReport = new JsonObject();
                eventReport.addProperty("session_id", sessionId);
                eventReport.addProperty("serial", serialNumber);
                eventReport.addProperty("uuid", uuid);
                eventReport.addProperty("time_utc", timeUTC);
                eventReport.addProperty("time_local", timeLocal);
                eventReport.addProperty("kind", "WINE");
                eventReport.addProperty("event_type", "EXPORTED_CSV");
                eventReport.addProperty("event_data", "n.a.");

                JsonObject event = new JsonObject();
                event.add("event", eventReport);

                String bulkDiagnosticString = gson.toJson(event);

                dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(bulkDiagnosticString, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the workbook as an .xls file under the given directory. With isClick true it hands
     * the file to the SFTP export. Otherwise it shows the share/email dialog and may queue an
     * EXPORTED_EXCEL event.
     */
    private void saveExportedExcelFile(File file, Workbook mWorkbook, String withDelta, boolean isClick) {
        try {
            // For example, date "10:30", category "A+B", export label "S", 3 entries and withDelta
            // "-" give "10-30_A_B_S_3". A withDelta of "-" adds no suffix, and any other value is
            // appended after "_".
            String formatted = (this.date).replace(":", "-") + "_" +
                    this.categoryName.replace("+", "_") + "_" +
                    getString(R.string.samples_export) + "_" +
                    (this.csvEntries.size()) + ("-".equals(withDelta) ? "" : ("_" + withDelta));

            // After this step only letters, digits, dots and hyphens remain. Any other character
            // from the label or withDelta becomes "_".
            formatted = formatted.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

            File existingFile = new File(file + File.separator + formatted + ".xls");
            // Any older file of the same name is removed first, so the new workbook replaces it.
            if (existingFile.exists()) {
                existingFile.delete();
            }
            FileOutputStream outputStream = new FileOutputStream(file + File.separator + formatted + ".xls");
            mWorkbook.write(outputStream);
            // existingFile and xlsFile point to the same path.
            File xlsFile = new File(file + File.separator + formatted + ".xls");

            if (isClick) {
                // The click path shows no dialog and queues no diagnostic event.
                exportExcelAndSendToSFTPServer(existingFile);
            } else {

                //show dialog

                Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.pdf_created_dialog);
                dialog.setCancelable(false);

                TextView titleTextView = dialog.findViewById(R.id.titleTextView);
                String fileName = getString(R.string.csv_created, ConstantsAndUtils.EXPORTED_FILES_PATH);
                titleTextView.setText(fileName);

                Button shareBtn = dialog.findViewById(R.id.shareButton);
                Button sendEmailBtn = dialog.findViewById(R.id.viewButton);

                //change text
                sendEmailBtn.setText(R.string.send_email);

                shareBtn.setOnClickListener(v -> shareFileViaIntent(dialog, xlsFile, v));

                sendEmailBtn.setOnClickListener(v -> showEmailDialog(dialog, xlsFile, v));

                Button closeBtn = dialog.findViewById(R.id.closeButton);
                closeBtn.setOnClickListener(v -> dismissDialog(dialog, v));

                dialog.show();

                // Enqueue the report to the list of "not uploaded" ones
                if (ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 &&
                        !ConstantsAndUtils.DETACH_CLOUD) {

                    String uuid = dbDataSource.getSignedInUser().getUuid();
                    String serialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");

                    // Collect the colour analysis modes that are active
                    List<String> analysisModeActive = new ArrayList<>();
                    if (!"".equals(this.colorLabel)) {
                        String[] splittedColorLabel = this.colorLabel.split("\\|");
                        for (int i = 0; i < splittedColorLabel.length; i++) {
                            boolean state = Boolean.parseBoolean(this.colorLabel.split("\\|")[i].split(":")[1]);
                            if (state) {
                                analysisModeActive.add(this.colorLabel.split("\\|")[i].split(":")[0]);
                            }
                        }
                    }
                    boolean isColor = analysisModeActive.contains("color") || analysisModeActive.contains("cielab");

                    // Find the analysis data holding the reference timestamp
                    ExperimentAnalysisData refAnalysisData = null;
                    for (ExperimentAnalysisData ead : this.analysisData) {
                        if (isColor) {
                            if (NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(ead.getX())) {
                                refAnalysisData = ead;
                                break;
                            }
                        } else {
                            if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(ead.getX())) {
                                refAnalysisData = ead;
                                break;
                            }
                        }
                    }

                    long refConfirmTimestamp = -1;
                    if (refAnalysisData != null) {
                        refConfirmTimestamp = refAnalysisData.getRefAcquisitionTimestamp();
                    }

                    String validatedSN = "".equals(serialNumber) ? "NOTAVAILABLE" : serialNumber;
                    String sessionId = validatedSN + "_" + uuid + "_" + refConfirmTimestamp;

                    Long timeUTC = System.currentTimeMillis();
                    Long timeLocal = timeUTC + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();

                    JsonObject eventReport = new JsonObject();
                    eventReport.addProperty("session_id", sessionId);
                    eventReport.addProperty("serial", serialNumber);
                    eventReport.addProperty("uuid", uuid);
                    eventReport.addProperty("time_utc", timeUTC);
                    eventReport.addProperty("time_local", timeLocal);
                    eventReport.addProperty("kind", "WINE");
                    eventReport.addProperty("event_type", "EXPORTED_EXCEL");
                    eventReport.addProperty("event_data", "n.a.");

                    JsonObject event = new JsonObject();
                    event.add("event", eventReport);

                    String bulkDiagnosticString = gson.toJson(event);

                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(bulkDiagnosticString, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }



}
