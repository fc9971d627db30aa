package com.calrerio.smart_analysis.signin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CognitoSignInActivity;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the sign-in tests: the app started with no session, so that home opens the sign-in
 * screen, and what a user does on the screens.
 */
public abstract class SignInScreenTest extends AppTest {

    protected MainDbDataSource dataSource;

    @Before
    public void goOnline() {
        online(true);
        dataSource = new MainDbDataSource(context);
    }

    /** Starts the app as the launcher does; with no session it ends on the sign-in screen. */
    protected Activity launchToSignIn() {
        driver.launch();
        driver.run(Duration.ofSeconds(3));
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

    protected void typeCode(Activity activity, int[] fields, String code) {
        for (int i = 0; i < fields.length; i++) {
            type(activity, fields[i], code.substring(i, i + 1));
        }
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        driver.settle();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog showing. */
    protected void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        driver.settle();
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    protected String string(int id) {
        return context.getString(id);
    }

    protected boolean toastShows(int id) {
        return string(id).equals(ShadowToast.getTextOfLatestToast());
    }

    protected static boolean dialogShows(String messageStart) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return false;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && message.getText().toString().startsWith(messageStart);
    }

    /** Lets the app run, its background threads in real time, until the condition holds (10 s at most). */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Not reached in 10 s; the screen shows " + driver.visibleTexts() + ", toast "
                        + ShadowToast.getTextOfLatestToast());
            }
            driver.run(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
