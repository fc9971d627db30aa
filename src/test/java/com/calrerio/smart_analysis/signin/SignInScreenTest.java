/*
 * Shared base for the sign-in tests, giving a helper for each user action on the screens. Before
 * each test it goes online and opens a fresh MainDbDataSource on the test context. launchToSignIn
 * starts the app and asserts it reached the sign-in screen. Every click settles the driver, so
 * what the click set off has run before the next check.
 */
package com.calrerio.smart_analysis.signin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CognitoSignInActivity;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the sign-in tests: the app started with no session, so that home opens the sign-in
 * screen, and what a user does on the screens.
 */
public abstract class SignInScreenTest extends AppTest {

    /**
     * Set again in goOnline before each test, so it is never shared between tests.
     */
    protected MainDbDataSource dataSource;

    @Before
    public void goOnline() {
        // Going online comes first, so launches and requests in the test reach the server.
        online(true);
        dataSource = new MainDbDataSource(context);
    }

    /** Starts the app as the launcher does; with no session it ends on the sign-in screen. */
    protected Activity launchToSignIn() {
        launch();
        // On failure, the message lists the texts then on screen, which shows where the launch
        // actually ended.
        assertTrue(driver.visibleTexts().toString(), driver.top() instanceof CognitoSignInActivity);
        return driver.top();
    }

    protected void signIn(Activity signIn, String username, String password) {
        type(signIn, R.id.usernameETSignIn, username);
        type(signIn, R.id.passwordETSignIn, password);
        click(signIn, R.id.loginButton);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Puts one character of code into each field in order, e.g. "482913" gives "4" to fields[0]
     * through "3" to fields[5]. A code shorter than fields makes substring throw, and characters
     * past fields.length are ignored.
     */
    protected void typeCode(Activity activity, int[] fields, String code) {
        for (int i = 0; i < fields.length; i++) {
            type(activity, fields[i], code.substring(i, i + 1));
        }
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Settling after each click lets work posted by the click run, so callers can check the
        // result right away.
        driver.settle();
    }

    protected static boolean visible(Activity activity, int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both give false. An id missing from the layout
        // throws a NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String string(int id) {
        return context.getString(id);
    }

    protected boolean toastShows(int id) {
        // Only the latest toast is compared, so a toast that is still the latest from an earlier
        // step also matches.
        return string(id).equals(ShadowToast.getTextOfLatestToast());
    }

    protected static boolean dialogShows(String messageStart) {
        String message = dialogMessage();
        // A null message gives false, and the message only has to start with messageStart, so
        // suffixes such as an error detail still match.
        return dialog() instanceof AlertDialog && message != null && message.startsWith(messageStart);
    }
}
