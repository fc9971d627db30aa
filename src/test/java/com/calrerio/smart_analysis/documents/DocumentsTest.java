/*
 * Covers the documents screen reached from the support screen, against documents served from the
 * test server's FTP folder. Each test starts with an empty downloads folder and a signed-in,
 * online user. The tests check that each English document is copied byte for byte, that only an
 * entry whose metadata version changed is fetched again, and that an unlisted served file does not
 * stop the list from showing. The shared helpers open the screen and wait for the full list, read
 * the stored download list from preferences, and read the served bytes.
 */
package com.calrerio.smart_analysis.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calrerio.smart_analysis.FormScreenTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CommunicationsActivity;
import com.calrerio.smart_analysis.activities.DocDownloadsActivity;
import com.calrerio.smart_analysis.activities.PdfRenderActivityForDownloadedDocs;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The documents (job 24): the FTP stand-in's documents in English for wine or all products
 * (handbook, guidelines, tips, other; version 1 each) are downloaded when missing or outdated,
 * listed in preferences and on the screen, opened in the PDF viewer and shared.
 */
public class DocumentsTest extends FormScreenTest {

    /**
     * These are the four English files every test expects to be downloaded and shown as rows;
     * other languages, such as handbook_it.pdf, must not be fetched.
     */
    private static final String[] ENGLISH = {"handbook_en.pdf", "guidelines_en.pdf", "tips_en.pdf", "other_en.pdf"};

    /**
     * Resolved from the app's constants when the test object is built, so it points at the same
     * folder the app writes to.
     */
    private final File downloads = new File(ConstantsAndUtils.externalStorageDirectoryForDownloads,
            ConstantsAndUtils.DOWNLOADED_FILES_PATH);

    @Before
    public void signedInWithNoDownloads() throws Exception {
        // The app keeps the downloads folder of the first test run in this JVM in a constant
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().getParentFile().toPath());
        // listFiles gives null while the folder does not exist yet, and then the loop is skipped;
        // only entries directly inside the folder are deleted, and a failed delete is ignored.
        File[] files = downloads.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        signIn(USERNAME, PASSWORD);
        online(true);
    }

    @Test
    public void documentsAreDownloadedListedOpenedAndShared() throws Exception {
        View documents = openDocuments();

        for (String name : ENGLISH) {
            // Comparing whole byte arrays with the served file proves a complete download, not
            // only that a file of that name exists.
            assertArrayEquals(name, served(name), Files.readAllBytes(new File(downloads, name).toPath()));
            assertNotNull(name, rowOf(documents, name));
        }
        assertFalse(new File(downloads, "handbook_it.pdf").exists());

        // Child 0 of the row is its name view. A tap two pixels from its right end starts the
        // share chooser, and a tap at its middle opens the viewer. For example, with an x position
        // of 0 and a width of 300, the share tap lands at x 298 and the viewer tap at x 150, both
        // at y 1.
        TextView handbook = (TextView) rowOf(documents, "handbook_en.pdf").getChildAt(0);
        int[] location = new int[2];
        handbook.getLocationOnScreen(location);
        tap(handbook, location[0] + handbook.getWidth() - 2, 1);
        // getNextStartedActivity removes the chooser from the started-activity queue, so the later
        // peek sees the viewer's intent and not this one.
        Intent chooser = shadowOf(driver.app()).getNextStartedActivity();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and its stream is a content
        // Uri under the app's provider authority whose path ends with the file name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calrerio.smart_analysis.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/handbook_en.pdf"));

        // The viewer is only started: under Robolectric (SDK 35) PdfRenderer has no engine
        driver.doNotRun(PdfRenderActivityForDownloadedDocs.class);
        tap(handbook, location[0] + handbook.getWidth() / 2f, 1);
        // Peeking leaves the intent in the queue, so the same intent can be read again for the
        // assertions that follow.
        await("the viewer", () -> shadowOf(driver.app()).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(driver.app()).peekNextStartedActivity();
        assertEquals(PdfRenderActivityForDownloadedDocs.class.getName(), viewer.getComponent().getClassName());
        assertEquals("handbook_en.pdf", viewer.getStringExtra("fileName"));
    }

    @Test
    public void onlyTheOutdatedDocumentIsDownloadedAgain() throws Exception {
        openDocuments();
        // The first screen is closed, and its connection monitor must log its end before the local
        // files are overwritten, so that no work from that screen runs on during the rest of the
        // test.
        driver.top().finish();
        driver.settle();
        await("the end of the screen's connection monitor", () -> ShadowLog.getLogsForTag("DocDownloadsFragment").stream()
                .anyMatch(line -> "Internet monitoring ended".equals(line.msg)));
        // With every local copy reduced to "kept", a file that is downloaded again shows the
        // served bytes instead, while a skipped file still reads "kept".
        for (String name : ENGLISH) {
            Files.write(new File(downloads, name).toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        }
        // Version 2 of the guidelines on the server
        File metadataFile = new File(server.ftpDocumentsDir(), ConstantsAndUtils.DOCUMENTS_METADATA_FILE_NAME);
        // Only the metadata entry named guidelines_en.pdf is raised to version "2", a string like
        // the other versions; the file is written back as compact JSON.
        JsonObject metadata = JsonParser.parseString(new String(Files.readAllBytes(metadataFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement document : metadata.getAsJsonArray(ConstantsAndUtils.DOCUMENTS_METADATA_ROOT_ELEMENT)) {
            if ("guidelines_en.pdf".equals(document.getAsJsonObject().get("file_name").getAsString())) {
                document.getAsJsonObject().addProperty("version", "2");
            }
        }
        Files.write(metadataFile.toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));

        openDocuments();

        assertArrayEquals(served("guidelines_en.pdf"), Files.readAllBytes(new File(downloads, "guidelines_en.pdf").toPath()));
        for (String name : new String[]{"handbook_en.pdf", "tips_en.pdf", "other_en.pdf"}) {
            assertEquals(name, "kept", new String(Files.readAllBytes(new File(downloads, name).toPath()), StandardCharsets.UTF_8));
        }
        // This match relies on the stored JSON listing file_name, priority and version in that
        // order with no spaces, and on the guidelines entry having priority "2".
        assertTrue(downloadedList().contains("\"file_name\":\"guidelines_en.pdf\",\"priority\":\"2\",\"version\":\"2\""));
    }

    /** The documents screen, reached from the support screen, once every download is listed. */
    private View openDocuments() throws Exception {
        // open() starts the support screen, and its documents button must lead straight to the
        // documents screen once the driver settles.
        open(CommunicationsActivity.class).findViewById(R.id.docsButton).performClick();
        driver.settle();
        assertTrue(driver.top() instanceof DocDownloadsActivity);
        View documents = driver.top().getWindow().getDecorView();
        // The last of the four rows, with no dialog showing, is taken as the sign that the
        // downloads have finished and the list is complete.
        await("the documents", () -> rowOf(documents, "other_en.pdf") != null && dialog() == null);
        return documents;
    }

    private String downloadedList() {
        // An empty string when nothing has been stored yet, so a contains check then fails instead
        // of throwing.
        return preferences().getString("downloaded_files_data", "");
    }

    private byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(server.ftpDocumentsDir(), name).toPath());
    }

    @Test
    public void aServedFileWithNoMetadataEntryLeavesTheListShown() throws Exception {
        // The new file has no entry in the metadata file; the test checks only that the four known
        // rows still appear, and asserts nothing about the new file itself.
        Files.write(new File(server.ftpDocumentsDir(), "notes_en.pdf").toPath(), "notes".getBytes(StandardCharsets.UTF_8));

        View documents = openDocuments();

        for (String name : ENGLISH) {
            assertNotNull(name, rowOf(documents, name));
        }
    }
}
