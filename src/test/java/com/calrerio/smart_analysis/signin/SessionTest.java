/*
 * Tests how home handles the stored session: silent sign-in, sign-up of a user the service lacks,
 * and logout plus sign-in again from the drawer. Each test prepares the local database through
 * dataSource, launches the app through driver, and then waits with await for requests or reports
 * on the server. The two-argument signIn gives a stored User that the later launch signs in with.
 * received and reported read back what the server recorded so the tests can check requests and
 * reports.
 */
package com.calrerio.smart_analysis.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CognitoSignInActivity;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

import java.time.Duration;

import standin.StandInServer;

/**
 * Jobs 3 and 4 from home: the silent sign-in with the stored credentials (and the sign-up of a
 * stored user the sign-in service doesn't know), logout from the drawer and sign-in again from it.
 */
public class SessionTest extends SignInScreenTest {

    @Test
    public void homeSignsTheStoredUserInSilently() throws Exception {
        signIn("luca", "Pw-1");
        driver.launch();
        // received needs an exact body and status, so this holds only once the app has sent the
        // stored username and password and the service accepted them.
        await("the silent sign-in", () -> received("/cognito/InitiateAuth", "{\"username\":\"luca\",\"password\":\"Pw-1\"}", 200));
        // Letting the app run one more second gives any wrongful sign-up time to show up before
        // the next assertion checks for it.
        driver.run(Duration.ofSeconds(1));
        assertTrue(server.requests("/cognito/SignUp").isEmpty());
    }

    @Test
    public void aStoredUserKeepsItsRoleApartFromItsCloudId() throws Exception {
        User user = signIn("luca", "Pw-1");
        assertEquals("cloud-luca", user.getmCloudUserId());
        // The cloud id is filled while the role stays the empty string, so one field must not be
        // copied into the other.
        assertEquals("", user.getRole());
    }

    @Test
    public void homeSignsUpAStoredUserTheSignInServiceDoesNotKnow() throws Exception {
        // The user row is written directly, with no sign-in, so the sign-in service has never
        // heard of "pia" when home starts.
        dataSource.insertUserInDb(new User(0, "Pia", "Neri", "pia", "Cantina Due", "pia@example.com", "Pw-3",
                ConstantsAndUtils.getDateTime(), ConstantsAndUtils.generateUserIdForMessages(), "", "", "", "{}", "IT",
                "{}", "", "", "+390000000001"));
        // The session points at the id the database gave the inserted row, which is why the user
        // is read back by username first.
        dataSource.insertSessionInDb(new Session(dataSource.getUserFromDbByUsername("pia").getmId(),
                ConstantsAndUtils.getDateTime(), "", -1, "", "", ""));
        driver.launch();
        // The user appears on the server only through a sign-up, so this wait shows home fell back
        // to signing up.
        await("the sign-up on the sign-in service", () -> server.user("pia") != null);
        standin.User pia = server.user("pia");
        assertEquals("Pw-3", pia.password);
        assertEquals("pia@example.com", pia.attributes.get("email"));
        assertEquals("Pia", pia.attributes.get("given_name"));
        assertEquals("Neri", pia.attributes.get("family_name"));
        assertEquals("IT", pia.attributes.get("custom:country"));
        assertEquals("Cantina Due", pia.attributes.get("custom:userInstitution"));
        // The sign-up leaves the account unconfirmed on the service.
        assertFalse(pia.confirmed);
    }

    @Test
    public void logoutFromTheDrawerEmptiesTheSessionAndTheUserSignsInAgainFromIt() throws Exception {
        signIn("luca", "Pw-1");
        // Emptying the session table makes the next launch open the sign-in screen, which
        // launchToSignIn asserts.
        dataSource.emptySessionTable();
        signIn(launchToSignIn(), "luca", "Pw-1");
        await("the home screen", () -> driver.top() instanceof HomeActivity);
        Activity home = driver.top();
        await("the signed-in drawer", () -> visible(home, R.id.menuLogoutLayout));
        long userId = dataSource.getUserFromDbByUsername("luca").getmId();
        assertEquals(userId, dataSource.getCurrentSessionFromDb().getmUserId());

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        click(home, R.id.menuLogoutLayout);
        // button1 is the dialog's positive button, which confirms the logout.
        pressDialogButton(android.R.id.button1);
        assertTrue(toastShows(R.string.correct_logout));
        assertTrue(dataSource.isSessionTableEmpty());
        assertTrue(visible(home, R.id.menuSignUpSignInLayout) && !visible(home, R.id.menuLogoutLayout));
        assertEquals(string(R.string.not_logged_in), text(home, R.id.welcomeTextView));
        // The report to /dlo names the user who logged out
        await("the logout reports", () -> reported("/dr", "\"event_type\":\"LOGOUT\"")
                && reported("/dlo", "\"report_type\":\"LOGOUT\"") && reported("/dlo", "\"username\":\"luca\""));

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        click(home, R.id.menuSignUpSignInLayout);
        assertTrue(driver.top() instanceof CognitoSignInActivity);
        signIn(driver.top(), "luca", "Pw-1");
        // driver.top() == home checks that the same home instance is back on top after the sign-in
        // screen closes, not a new one.
        await("the home screen signed in again", () -> driver.top() == home && !dataSource.isSessionTableEmpty());
        assertEquals(userId, dataSource.getCurrentSessionFromDb().getmUserId());
        await("the signed-in drawer", () -> visible(home, R.id.menuLogoutLayout));
    }

    /**
     * True when any request recorded for path has exactly this plain body and this status; with no
     * request on that path it returns false.
     */
    private boolean received(String path, String body, int status) {
        for (StandInServer.Received request : server.requests(path)) {
            if (request.plain.equals(body) && request.status == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on an exact path and a substring of the content, so several await conditions can
     * each look for one field of the same report.
     */
    private boolean reported(String path, String content) {
        for (StandInServer.Report report : server.reports()) {
            if (report.path.equals(path) && report.content.contains(content)) {
                return true;
            }
        }
        return false;
    }
}
