/*
 * Uploads diagnostic and error reports that the database holds as not yet uploaded, one at a time.
 * Each pass reads the pending list from MainDbDataSource. For every report it waits while the
 * shared PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND flag is set, then sets the shared
 * waitingForADiagnosticReportUpload flag and deletes the report's row. It then calls the upload
 * method chosen by the report type and polls until that flag is cleared. Passes repeat with a
 * fresh read until the list comes back empty or null, and any exception ends the run after its
 * stack trace is printed.
 */
package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.content.Intent;

import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NotUploadedReport;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.ArrayList;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.*;

public class UploadDiagnosticsAndErrorReportsToBackendService extends IntentService {

    private final String serviceTag = "UploadDiagnosticsAndErrorReportsToBackendService";
    private MainDbDataSource dataSource;

    public UploadDiagnosticsAndErrorReportsToBackendService() {
        super("UploadDiagnosticsAndErrorReportsToBackendService");
    }

    @Override
    public void onDestroy() {
        SmartLog.d(serviceTag, "DIAGNOSTICS: Destroying " + serviceTag);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A new data source is opened for each handled intent.
        dataSource = new MainDbDataSource(getApplicationContext());
        try {

            // The count is only logged; the loop below is driven by the list instead.
            int totalReports = dataSource.countNotUploadedReports();
            SmartLog.d(serviceTag, "DIAGNOSTICS: Total number of reports: " + totalReports);
            ArrayList<NotUploadedReport> listOfNotUploadedReports = dataSource.getListOfNotUploadedReports();

            // A null list means there is nothing to upload, and the method returns at once.
            if (listOfNotUploadedReports != null) {
                SmartLog.d(serviceTag, "DIAGNOSTICS: listOfNotUploadedReports contains " + listOfNotUploadedReports.size() + " elements");

                // Pass counter, used only in log lines.
                int iter = 1;
                // Each pass sends every report in the current list, then rereads the database; an
                // empty reread ends this loop and a null one leaves through the break.
                while (listOfNotUploadedReports.size() > 0) {
                    SmartLog.d(serviceTag, "DIAGNOSTICS: iteration " + iter);

                    for (NotUploadedReport nur : listOfNotUploadedReports) {

                        // Checked before each report and rechecked every 2 s, so setting the flag
                        // holds the run between two reports rather than in the middle of one.
                        while (PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                            SmartLog.d(serviceTag, "DIAGNOSTICS: " + serviceTag + " is paused ...");
                            Thread.sleep(2000);
                        }

                        // Set before the upload call so that the wait loop below blocks until the
                        // flag is cleared again.
                        waitingForADiagnosticReportUpload = true;

                        dataSource.deleteNotUploadedDiagnosticsOrErrorReportInDatabase(nur.getIdInDatabase());

                        // Types with no branch here reach the final else, as does
                        // DIAGNOSTICS_REPORT when V2 sending is disabled or DETACH_CLOUD is set.
                        // That else clears the flag so the wait loop does not block, but those
                        // reports' rows have already been deleted.
                        if (ConstantsAndUtils.ERROR.equals(nur.getType()))
                            uploadDiagnosticsErrorDataToBackend(getApplicationContext(), nur.getJson());
                        else if (BATTERY.equals(nur.getType()))
                            uploadDiagnosticsBatteryDataToBackend(getApplicationContext(), nur.getJson());
                        else if (TEMPERATURE1.equals(nur.getType()))
                            uploadDiagnosticsTemperature1DataToBackend(getApplicationContext(), nur.getJson());
                        else if (TEMPERATURE2.equals(nur.getType()))
                            uploadDiagnosticsTemperature2DataToBackend(getApplicationContext(), nur.getJson());
                        else if (LOGOUT.equals(nur.getType()))
                            uploadLogoutDataToBackend(getApplicationContext(), nur.getJson());
                        else if (DARK.equals(nur.getType()))
                            uploadDiagnosticsDarkDataToBackend(getApplicationContext(), nur.getJson());
                        else if (REF.equals(nur.getType()))
                            uploadDiagnosticsRefDataToBackend(getApplicationContext(), nur.getJson());
                        else if (GENERAL_INFO.equals(nur.getType()))
                            uploadDiagnosticsGeneralInfoDataToBackend(getApplicationContext(), nur.getJson());
                        else if (DIAGNOSTICS_REPORT.equals(nur.getType())
                                && ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2
                                && !ConstantsAndUtils.DETACH_CLOUD)
                            uploadDiagnosticsReport(getApplicationContext(), nur.getJson());
                        else
                            waitingForADiagnosticReportUpload = false;

                        // Polls every 300 ms, so a new upload starts only after the current one
                        // has cleared the flag.
                        while (waitingForADiagnosticReportUpload) {
                            SmartLog.d(serviceTag, "DIAGNOSTICS: " + serviceTag + " is waiting for current upload ...");
                            Thread.sleep(300);
                        }
                    }

                    listOfNotUploadedReports.clear();

                    listOfNotUploadedReports = dataSource.getListOfNotUploadedReports();

                    if (listOfNotUploadedReports != null) {
                        SmartLog.d(serviceTag, "DIAGNOSTICS: reloaded listOfNotUploadedReports contains " + listOfNotUploadedReports.size() + " elements");
                        iter++;
                    } else break;
                }
            } else {
                SmartLog.d(serviceTag, "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
                return;
            }

            SmartLog.d(serviceTag, "DIAGNOSTICS: listOfNotUploadedReports is empty - stopping the service");

        } catch (Exception e) {
            // An InterruptedException from either sleep also lands here and ends the whole run,
            // not just the current report.
            e.printStackTrace();
        }
    }
}
