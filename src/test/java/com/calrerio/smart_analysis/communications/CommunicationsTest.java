/*
 * Tests the support screen: the services label, the feedback and assistance forms posted to the
 * server, the tutorials page, the connection monitor and battery messages. Each test signs in,
 * then calls openSupport, which goes online, opens CommunicationsActivity, keeps its view in
 * support and waits for the /gvs status request. Sent forms are read back from server.feedback()
 * and server.assistanceRequests(), and failures are read from the toast.
 */
package com.calrerio.smart_analysis.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.FormScreenTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CommunicationsActivity;
import com.calrerio.smart_analysis.activities.VideoTutorialsActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.User;

/**
 * The support screen (job 23): the services label, the feedback and assistance request forms and
 * the video tutorials.
 */
public class CommunicationsTest extends FormScreenTest {

    /**
     * Root view of the open support screen, replaced on each openSupport call; every view lookup
     * in the tests goes through it.
     */
    private View support;

    @Test
    public void feedbackReachesTheServiceAndTheTutorialsPlaylistOpens() throws Exception {
        signIn(USERNAME, PASSWORD);
        // Gold is made active on the server before the screen opens, so the status reply carries
        // it.
        server.user(USERNAME).gold = new User.Service(true, System.currentTimeMillis());
        openSupport();
        TextView services = support.findViewById(R.id.availableServices);
        // The label fills only after the status reply, so the test polls for it.
        await("the Gold label", () -> context.getString(R.string.gold).contentEquals(services.getText()));
        assertEquals(context.getString(R.string.gold), services.getText().toString());

        support.findViewById(R.id.suggestionsButton).performClick();
        driver.settle();
        ((EditText) support.findViewById(R.id.feedbackET)).setText("Clear results, thanks");
        support.findViewById(R.id.sendFeedbackOkButton).performClick();
        await("the feedback sent", () -> screen().contains(context.getString(R.string.feedback_sent)));
        JsonObject feedback = server.feedback().get(0);
        assertEquals(USERNAME, feedback.get("username").getAsString());
        assertEquals("Clear results, thanks", feedback.get("feedback").getAsString());

        support.findViewById(R.id.videoTutorialButton).performClick();
        driver.settle();
        assertTrue(driver.top() instanceof VideoTutorialsActivity);
        WebView playlist = driver.top().findViewById(R.id.videoTutorialsWebView);
        // The playlist is loaded into the WebView as data, so it is compared with the last loaded
        // data, not a URL.
        assertEquals(ConstantsAndUtils.youTubeVideotutorialsPlaylist, shadowOf(playlist).getLastLoadData().data);
    }

    @Test
    public void formMistakesAreRefusedWithTheirMessageAndAValidRequestIsSent() throws Exception {
        signIn(USERNAME, PASSWORD);
        openSupport();
        support.findViewById(R.id.suggestionsButton).performClick();
        driver.settle();
        // Sending the empty feedback form is refused with the fill-the-form toast.
        support.findViewById(R.id.sendFeedbackOkButton).performClick();
        assertEquals(context.getString(R.string.fulfill_form), toast());

        support.findViewById(R.id.contactUsButton).performClick();
        driver.settle();
        EditText phone = support.findViewById(R.id.phoneNumberET);
        ((EditText) support.findViewById(R.id.messageET)).setText("The device does not start");
        // A two-digit number is refused as an invalid phone number.
        phone.setText("12");
        support.findViewById(R.id.contactUsOkButton).performClick();
        assertEquals(context.getString(R.string.invalid_phone_number), toast());
        // Runs a second so that any send already started would reach the server before the checks
        // below.
        driver.run(Duration.ofSeconds(1));
        // Neither the feedback nor the assistance endpoint received anything from the refused
        // forms.
        assertTrue(server.requests("/fb").isEmpty());
        assertTrue(server.requests("/ra").isEmpty());

        phone.setText("3331234567");
        support.findViewById(R.id.contactUsOkButton).performClick();
        await("the assistance request sent", () -> screen().contains(context.getString(R.string.assistance_request_sent_title)));
        JsonObject request = server.assistanceRequests().get(0);
        // Ten digits, 3331234567, are sent as +393331234567.
        assertEquals("+393331234567", request.get("contact_phone").getAsString());
        // The signed-in username is sent as the contact email.
        assertEquals(USERNAME, request.get("contact_email").getAsString());
        assertEquals("The device does not start", request.get("message").getAsString());
    }

    @Test
    public void leavingTheScreenEndsItsConnectionMonitor() throws Exception {
        signIn(USERNAME, PASSWORD);
        openSupport();
        TextView services = support.findViewById(R.id.availableServices);
        // With no service active, the label reads none.
        await("the services label", () -> context.getString(R.string.none).contentEquals(services.getText()));
        driver.top().finish();
        driver.settle();
        // The connection drops and comes back after the screen is gone: a monitor still running
        // would refresh the views of a fragment no longer attached. Its last tick (it polls once
        // a second) sees the connection down, then it ends.
        online(false);
        // Polls the log until the monitor reports its end.
        await("the connection monitor to end", () -> ShadowLog.getLogsForTag("CommunicationsFragment").stream()
                .anyMatch(log -> "Internet monitoring ended".equals(log.msg)));
        online(true);
        // Runs a further second so that a monitor still running would tick after the reconnection.
        driver.run(Duration.ofSeconds(1));
    }

    private void openSupport() throws Exception {
        // Going online first lets the status request go out as the screen opens.
        online(true);
        support = open(CommunicationsActivity.class);
        // Waiting for /gvs means every test starts after the status request.
        await("the service status request", () -> !server.requests("/gvs").isEmpty());
    }

    @Test
    public void batteryMessagesWithoutAReadingKeepTheScreenRunningAndItOpensAgain() throws Exception {
        signIn(USERNAME, PASSWORD);
        openSupport();
        // The board's answer without its battery attribute, then a message without the extra
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MESSAGE_DELIVERED")
                .putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor").putExtra("battery", ""));
        // The first broadcast carries an empty battery extra, and the second carries no extra at
        // all.
        driver.settle();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MESSAGE_DELIVERED")
                .putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor"));
        driver.settle();
        // Both messages leave the battery label at the not-available text.
        assertEquals(context.getString(R.string.temperature_not_available), text(driver.top(), R.id.batteryTV));

        driver.top().finish();
        driver.settle();
        // Reopening must reach the screen and its status request again after the earlier one was
        // finished.
        openSupport();
        assertTrue(driver.top() instanceof CommunicationsActivity);
    }

    @Test
    public void aPhoneNumberTypedWithSpacesIsSentInInternationalForm() throws Exception {
        signIn(USERNAME, PASSWORD);
        openSupport();
        support.findViewById(R.id.contactUsButton).performClick();
        driver.settle();
        ((EditText) support.findViewById(R.id.messageET)).setText("The device does not start");
        ((EditText) support.findViewById(R.id.phoneNumberET)).setText("333 123 4567");
        support.findViewById(R.id.contactUsOkButton).performClick();
        await("the assistance request sent", () -> screen().contains(context.getString(R.string.assistance_request_sent_title)));
        // Spaces are dropped: 333 123 4567 is sent as +393331234567.
        assertEquals("+393331234567", server.assistanceRequests().get(0).get("contact_phone").getAsString());
    }
}
