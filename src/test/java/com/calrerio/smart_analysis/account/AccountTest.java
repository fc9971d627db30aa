/*
 * Drives the account screen of a signed-in user against the test backend and checks what its
 * actions leave behind. Edited personal data must reach the local database, the backend and the
 * sign-in service's attributes, and a delete-all request must be sent only after confirmation. A
 * new country is sent while online or kept in preferences while offline. The tests also cover the
 * two review links and a profile picture that is stored and then removed. Each test reaches the
 * screen through openAccount, which signs in when needed, grants a licence, goes online, waits for
 * the loaded screen and stores its root in account for the helpers that look views up in it.
 */
package com.calrerio.smart_analysis.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.calrerio.smart_analysis.FormScreenTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.AccountActivity;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The account screen (job 22): the user's data, licences and services from the backend, the
 * edit of the personal data, the country, deleting all data and the two review links.
 */
public class AccountTest extends FormScreenTest {

    /**
     * Root view of the screen that openAccount last opened; pickCountry and profilePictureMenu
     * search it, so openAccount must run before them.
     */
    private View account;

    @Test
    public void editedPersonalDataReachesTheDatabaseTheBackendAndTheSignInService() throws Exception {
        signIn(USERNAME, PASSWORD);
        // One hundred days before now: 100L keeps the product of 8,640,000,000 ms in long
        // arithmetic, past the int range that plain int literals would overflow.
        long bought = System.currentTimeMillis() - 100L * 24 * 3600 * 1000;
        // All three services are marked active from that date before the screen opens, so its
        // first fetch already sees them.
        server.user(USERNAME).gold = new standin.User.Service(true, bought);
        server.user(USERNAME).backup = new standin.User.Service(true, bought);
        server.user(USERNAME).smartRing = new standin.User.Service(true, bought);
        online(true);
        // The home activity is kept so its welcome text can be read after the account screen is
        // finished.
        Activity home = launch();
        openAccount();
        assertTrue(screen().contains("Analisi Etanolo"));
        // The services arrive after the screen is shown, so the Gold line is awaited rather than
        // read at once.
        await("the Gold service", () -> screen().contains("Gold (active)"));
        assertTrue(screen().contains("Gold (active)"));
        assertTrue(account.findViewById(R.id.backupEnabledLL).isShown());
        assertTrue(account.findViewById(R.id.cloudExpirationLL).isShown());
        // A session with the sign-in service exists on this device before the edit; the given_name
        // and phone_number checks below read what the edit sent to that service.
        signInOnThisDevice();

        account.findViewById(R.id.editPersonalInfoTextView).performClick();
        driver.settle();
        // The tap opens the edit dialog, which is the dialog that dialog() returns here.
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.nameET)).setText("Annalisa");
        ((EditText) edit.findViewById(R.id.phoneNumberET)).setText("3331234567");
        edit.findViewById(R.id.okButton).performClick();
        // The end of the update is observed through the toast the screen shows once the backend
        // has answered; polling lets the background threads finish in real time.
        await("the update on the backend", () -> context.getString(R.string.update_user_on_cloud).equals(toast()));

        User stored = new MainDbDataSource(context).getSignedInUser();
        assertEquals("Annalisa", stored.getmFirstName());
        // The ten digits typed in come back with the +39 prefix in the database, on the backend
        // and among the sign-in attributes alike.
        assertEquals("+393331234567", stored.getPhoneNumber());
        assertEquals("Annalisa", server.user(USERNAME).firstName);
        assertEquals("+393331234567", server.user(USERNAME).phone);
        assertEquals("Annalisa", server.user(USERNAME).attributes.get("given_name"));
        assertEquals("+393331234567", server.user(USERNAME).attributes.get("phone_number"));
        // The screen and, back home, the welcome show the new data
        assertEquals("Annalisa", text(driver.top(), R.id.nameTextView));
        // driver.top() is still the account screen here, now showing the new values.
        assertEquals("+393331234567", text(driver.top(), R.id.phoneNumberTextView));
        driver.top().finish();
        driver.settle();
        // Finishing the account screen brings back the kept home activity, whose welcome joins the
        // new first name with the rest of the name.
        assertEquals("Annalisa User", text(home, R.id.welcomeTextView));
    }

    @Test
    public void deleteAllDataIsSentOnlyAfterConfirmation() throws Exception {
        openAccount();
        // A stored backup lets the last check show that the confirmed request also removed the
        // user's backups.
        server.addBackup(server.user(USERNAME).uuid, "session-1", "{}");

        account.findViewById(R.id.requestDeleteAllData).performClick();
        driver.settle();
        dialog().findViewById(R.id.cancelButton).performClick();
        // One second of real time would let a request reach the backend, had Cancel sent one.
        driver.run(Duration.ofSeconds(1));
        assertTrue(server.requests("/dd").isEmpty());

        account.findViewById(R.id.requestDeleteAllData).performClick();
        driver.settle();
        dialog().findViewById(R.id.okButton).performClick();
        // The request counts as done once the screen shows its confirmation message.
        await("the deletion request", () -> screen().contains("All your data will be deleted"));

        // The first delete request the backend received names the signed-in user.
        assertEquals(USERNAME, server.deleteRequests().get(0).get("username").getAsString());
        assertTrue(server.backups(server.user(USERNAME).uuid).isEmpty());
    }

    @Test
    public void newCountryIsSentOnlineAndKeptForLaterOffline() throws Exception {
        User user = signIn(USERNAME, PASSWORD);
        // An empty country makes the screen show setCountryButton in place of the flag, which
        // pickCountry then taps.
        user.setCountry("");
        new MainDbDataSource(context).updateUserCountryInDb(user, user.getmId());
        openAccount();
        pickCountry(null);
        // Confirming the picker untouched sends the country it opened on, which the backend
        // receives as US.
        await("the device's country on the backend", () -> "US".equals(server.user(USERNAME).country));

        pickCountry("FR");
        await("the new country on the backend", () -> "FR".equals(server.user(USERNAME).country));
        assertEquals("FR", server.user(USERNAME).country);
        // While online, the picked country reaches both the backend and the local database.
        assertEquals("FR", new MainDbDataSource(context).getSignedInUser().getCountry());

        online(false);
        pickCountry("DE");
        // While offline nothing is sent: the change waits in shared preferences as JSON holding
        // the username and the new country.
        assertEquals("{\"username\":\"" + USERNAME + "\",\"userCountry\":\"DE\"}",
                preferences().getString(context.getString(R.string.country_updated_while_offline_shared_pref), ""));
        driver.run(Duration.ofSeconds(1));
        // One more second later the backend still holds FR.
        assertEquals("FR", server.user(USERNAME).country);
    }

    @Test
    public void businessReviewOpensInACustomTabAndInAppReviewFailsQuietly() throws Exception {
        openAccount();
        Activity screen = driver.top();
        account.findViewById(R.id.reviewCalrerio).performClick();
        // getNextStartedActivity takes the intent off the app's queue of started activities.
        Intent tab = shadowOf(driver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://review.example/r/business-review", tab.getDataString());
        // The session extra marks the view intent as one for a Custom Tab rather than for a plain
        // browser.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // Without the Play Store the review request fails: nothing is opened, the screen stays
        account.findViewById(R.id.reviewApp).performClick();
        // Ten steps of 100 ms idle the main looper for a second in all, checking after each step
        // that nothing was started; peek leaves the queue unchanged.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertNull(shadowOf(driver.app()).peekNextStartedActivity());
        }
        assertSame(screen, driver.top());
    }

    @Test
    public void pickedProfilePictureIsStoredAndCanBeRemoved() throws Exception {
        openAccount();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 x 30 PNG kept in memory is what the resolver hands out for the picture's URI.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier builds a fresh stream on each open, so the screen can read the picture more
        // than once.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(picture,
                () -> new ByteArrayInputStream(png.toByteArray()));

        ListView menu = profilePictureMenu();
        // With no picture set, the menu offers a single item, the pick.
        assertEquals(1, menu.getCount());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        driver.settle();
        // The pick starts a chooser for a result, whose answer is then delivered by hand with the
        // picture's URI.
        ShadowActivity.IntentForResult picker = shadowOf(driver.top()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(driver.top()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        driver.settle();
        MainDbDataSource dataSource = new MainDbDataSource(context);
        // The stored path is the URI string itself.
        assertEquals(picture.toString(), dataSource.getProfilePicturePath());

        menu = profilePictureMenu();
        // Once a picture is set a second item appears; tapping it and confirming with the positive
        // button clears the stored path to the empty string.
        assertEquals(2, menu.getCount());
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        driver.settle();
        pressDialogButton(android.R.id.button1);
        assertEquals("", dataSource.getProfilePicturePath());
    }

    /** The list of the popup menu that a tap on the profile picture opens. */
    private ListView profilePictureMenu() {
        account.findViewById(R.id.profilePicture).performClick();
        driver.settle();
        // The popup has no activity window, so it is reached through WindowManagerGlobal, whose
        // mRoots list holds one root for each window attached to the process.
        Object windows = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<?> roots = ReflectionHelpers.getField(windows, "mRoots");
        // The last root is taken as the newest window, the popup just opened by the tap.
        View popup = ReflectionHelpers.callInstanceMethod(roots.get(roots.size() - 1), "getView");
        // Descends by first children until a ListView is met; the popup's chain of first children
        // has to contain one.
        while (!(popup instanceof ListView)) {
            popup = ((ViewGroup) popup).getChildAt(0);
        }
        return (ListView) popup;
    }

    /** Opens the account screen of a signed-in user holding one licence, once it is loaded. */
    private void openAccount() throws Exception {
        // Tests that signed in earlier keep their own user; the rest are signed in here.
        if (server.user(USERNAME) == null) {
            signIn(USERNAME, PASSWORD);
        }
        // One ETHANOL licence is added on each call, before the screen fetches the user's
        // licences.
        server.user(USERNAME).licences.add("ETHANOL");
        online(true);
        account = open(AccountActivity.class);
        // The screen counts as loaded when the delete row is shown and no dialog covers it.
        await("the account screen", () -> account.findViewById(R.id.requestDeleteAllData).isShown() && dialog() == null);
    }

    /**
     * The country picker of the screen's flag (its button while none is set), confirmed; null
     * keeps the country it opens on.
     */
    private void pickCountry(String code) {
        // The flag is hidden while the user has no country, so the set-country button opens the
        // picker instead.
        View flag = account.findViewById(R.id.userCountryImageView);
        (flag.isShown() ? flag : account.findViewById(R.id.setCountryButton)).performClick();
        driver.settle();
        Dialog picker = dialog();
        // A null code keeps the country the picker opens on.
        if (code != null) {
            ((CountryCodePicker) picker.findViewById(R.id.ccp)).setCountryForNameCode(code);
        }
        picker.findViewById(R.id.okButton).performClick();
        driver.settle();
        // The confirmation that follows the picker is accepted with its positive button.
        pressDialogButton(android.R.id.button1);
    }

    /** Signs in to the sign-in service on this device, as the sign-in screen does. */
    private void signInOnThisDevice() {
        // The handler may be called on a background thread, so completion is kept in an
        // AtomicBoolean that await polls.
        AtomicBoolean done = new AtomicBoolean();
        new CognitoUserPool(context, ConstantsAndUtils.poolID, ConstantsAndUtils.clientID, ConstantsAndUtils.clientSecret,
                ConstantsAndUtils.awsRegion).getUser(USERNAME).getSessionInBackground(new AuthenticationHandler() {
            public void onSuccess(CognitoUserSession session, CognitoDevice device) {
                done.set(true);
            }

            public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                // When asked for details, the user's password is supplied with no validation data,
                // and the flow goes on.
                continuation.setAuthenticationDetails(new AuthenticationDetails(userId, PASSWORD, null));
                continuation.continueTask();
            }

            // MFA and custom challenges are left unanswered; this sign-in is expected to need only
            // the password.
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            }

            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            public void onFailure(Exception exception) {
                // A failure is rethrown as an AssertionError on the thread that reports it.
                throw new AssertionError(exception);
            }
        });
        await("the sign-in", done::get);
    }
}
