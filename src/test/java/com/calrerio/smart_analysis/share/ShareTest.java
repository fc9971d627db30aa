/*
 * Each test starts on the home screen, signed in and online. The share tile opens a dialog: its
 * link button starts the system chooser, which Robolectric records as the next started activity,
 * and "invite a friend" opens a form, filled by invitationDialog, whose OK sends the name and
 * email to the server. One test checks the chooser's wrapped intent and the fields the server
 * received; the other checks that an invalid email is refused on the device with a toast and a
 * field error, and that no request is sent.
 */
package com.calrerio.smart_analysis.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calrerio.smart_analysis.FormScreenTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

/**
 * The share tile of the home screen (job 25): the link to the app through the share chooser, or
 * an invitation sent to the share platform.
 */
public class ShareTest extends FormScreenTest {

    /**
     * The home window's decor view, kept by homeScreen so tests can find the share tile.
     */
    private View home;

    @Before
    public void homeScreen() throws Exception {
        signIn(USERNAME, PASSWORD);
        online(true);
        home = launch().getWindow().getDecorView();
    }

    @Test
    public void linkGoesToTheShareChooserAndAnInvitationReachesTheSharePlatform() throws Exception {
        home.findViewById(R.id.shareContainer).performClick();
        driver.settle();
        dialog().findViewById(R.id.shareLinkButton).performClick();
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(driver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The check uses contains because the shared text may carry more than the link.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains(ConstantsAndUtils.sharingLinkEng));

        Dialog invitation = invitationDialog("Marco Bianchi", "marco@example.com");
        invitation.findViewById(R.id.okButton).performClick();
        // Sending is asynchronous, and the success toast shows that the server answered.
        await("the invitation sent", () -> context.getString(R.string.sharing_success).equals(toast()));
        // The first invitation the server received; its username is the signed-in account.
        JsonObject sent = server.invitations().get(0);
        assertEquals(USERNAME, sent.get("username").getAsString());
        assertEquals("Marco Bianchi", sent.get("friendName").getAsString());
        assertEquals("marco@example.com", sent.get("friendEmail").getAsString());
    }

    @Test
    public void invitationWithAnInvalidEmailIsRefusedWithItsMessage() throws Exception {
        // "marco@" has no domain, so it fails email validation.
        Dialog invitation = invitationDialog("Marco Bianchi", "marco@");
        invitation.findViewById(R.id.okButton).performClick();
        await("the refusal", () -> context.getString(R.string.sharing_invalid_data).equals(toast()));

        assertEquals(context.getString(R.string.sharing_invalid_data), toast());
        assertEquals(context.getString(R.string.error_invalid_email),
                ((EditText) invitation.findViewById(R.id.emailEditText)).getError().toString());
        // The dialog stays open for correction, and the server's "/r" path received nothing.
        assertTrue(invitation.isShowing());
        assertTrue(server.requests("/r").isEmpty());
    }

    /** The share tile, then "invite a friend", filled in. */
    private Dialog invitationDialog(String name, String email) {
        home.findViewById(R.id.shareContainer).performClick();
        driver.settle();
        // The invite button sits in the share dialog; after pressing it, dialog() returns the
        // invitation form.
        pressDialogButton(R.id.inviteAFriendButton);
        Dialog invitation = dialog();
        ((EditText) invitation.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) invitation.findViewById(R.id.emailEditText)).setText(email);
        return invitation;
    }
}
