/*
 * Queues one report for each of nine types, plus four more battery reports, then starts the upload
 * service. It waits until the server holds all 13 reports and the service has stopped, then maps
 * each single-type report's content to the path it reached. Each report's content names its type,
 * so one map comparison checks every type-to-path pairing.
 */
package com.calrerio.smart_analysis.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

import java.util.Map;
import java.util.TreeMap;

import standin.StandInServer;

/**
 * The diagnostics and error report upload (job 29): the service drains the queued reports, one
 * at a time, each to the diagnostic server's path for its type.
 */
public class ReportUploadTest extends AppTest {

    @Test
    public void queuedReportsAreUploadedToThePathOfTheirTypeAndRemoved() throws Exception {
        signIn("reports@example.com", "secret");
        // Nine types; the content {"of":type} lets each upload be matched to its type.
        String[] types = {ConstantsAndUtils.ERROR, ConstantsAndUtils.BATTERY, ConstantsAndUtils.TEMPERATURE1,
                ConstantsAndUtils.TEMPERATURE2, ConstantsAndUtils.LOGOUT, ConstantsAndUtils.DARK, ConstantsAndUtils.REF,
                ConstantsAndUtils.GENERAL_INFO, ConstantsAndUtils.DIAGNOSTICS_REPORT};
        MainDbDataSource dataSource = new MainDbDataSource(context);
        for (String type : types) {
            dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase("{\"of\":\"" + type + "\"}", type);
        }
        // More than the 12 rows one pass reads
        for (int i = 0; i < 4; i++) {
            dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase("{\"of\":\"BATTERY\",\"n\":" + i + "}", ConstantsAndUtils.BATTERY);
        }

        context.startService(new Intent(context, UploadDiagnosticsAndErrorReportsToBackendService.class));
        driver.settle();

        // The service is looked up as gone, meaning it stopped itself after draining the queue.
        await("the reports uploaded", () -> server.reports().size() == 13
                && driver.service(UploadDiagnosticsAndErrorReportsToBackendService.class) == null);
        Map<String, String> uploaded = new TreeMap<>();
        for (StandInServer.Report report : server.reports()) {
            // The four extras, marked by their "n" field, share the battery path and are left out
            // so that each content maps to one path.
            if (!report.content.contains("\"n\"")) {
                uploaded.put(report.content, report.path);
            }
        }
        assertEquals(Map.of("{\"of\":\"ERROR\"}", "/de", "{\"of\":\"BATTERY\"}", "/dba", "{\"of\":\"TEMPERATURE1\"}", "/dt1",
                "{\"of\":\"TEMPERATURE2\"}", "/dt2", "{\"of\":\"LOGOUT\"}", "/dlo", "{\"of\":\"dark\"}", "/ddk",
                "{\"of\":\"ref\"}", "/drf", "{\"of\":\"GENERAL_INFO\"}", "/dgi", "{\"of\":\"DIAGNOSTICS_REPORT\"}", "/dr"), uploaded);
        // A null list means every uploaded report was removed from the queue.
        assertNull(dataSource.getListOfNotUploadedReports());
    }
}
