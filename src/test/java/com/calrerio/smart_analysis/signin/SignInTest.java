/*
 * Tests sign-up, sign-in refusals, code confirmation, password reset and the ID token check, going
 * through the screens and the server's recorded users. Each test sets up the server's users or
 * clock, drives the screens with the base class helpers and waits with await for a toast, a dialog
 * or the next screen. Codes are read from the server's user and turned into wrong ones with wrong.
 * The last test calls JWTValidator directly through validate, which turns its callback into a
 * returned exception.
 */
package com.calrerio.smart_analysis.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CognitoSignInActivity;
import com.calrerio.smart_analysis.activities.CognitoSignUpActivity;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.cognito.JWTValidator;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 3: the sign-in screen the app opens when there is no session, sign-up with a confirmation
 * code, password reset, and the ID token check, through the sign-in stand-in.
 */
public class SignInTest extends SignInScreenTest {

    /**
     * Each array lists the six single-digit fields of a code form in digit order, as typeCode
     * expects.
     */
    private static final int[] SIGN_UP_CODE = {R.id.confirmCodeETSignUp1, R.id.confirmCodeETSignUp2,
            R.id.confirmCodeETSignUp3, R.id.confirmCodeETSignUp4, R.id.confirmCodeETSignUp5, R.id.confirmCodeETSignUp6};
    private static final int[] SIGN_IN_CODE = {R.id.confirmCodeETSignIn1, R.id.confirmCodeETSignIn2,
            R.id.confirmCodeETSignIn3, R.id.confirmCodeETSignIn4, R.id.confirmCodeETSignIn5, R.id.confirmCodeETSignIn6};
    private static final int[] RESET_CODE = {R.id.confirmCodeForgottenPwdET1, R.id.confirmCodeForgottenPwdET2,
            R.id.confirmCodeForgottenPwdET3, R.id.confirmCodeForgottenPwdET4, R.id.confirmCodeForgottenPwdET5,
            R.id.confirmCodeForgottenPwdET6};

    @Test
    public void aNewUserSignsUpConfirmsTheCodeAndEndsOnHome() throws Exception {
        // Counts login broadcasts so the test can require exactly one once home shows.
        AtomicInteger loginBroadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loginBroadcasts.incrementAndGet();
            }
        }, new IntentFilter("LOGIN_SUCCESSFUL_INTENT_FILTER"));

        Activity signUp = openSignUp(launchToSignIn());
        sendSignUpForm(signUp, "marta.b");
        // The positive button is pressed on the dialog that follows sending the form, before the
        // code form appears.
        pressDialogButton(android.R.id.button1);
        await("the code form", () -> visible(signUp, R.id.confirmContainerSignUp));
        standin.User onServer = server.user("marta.b");
        // The form typed 2015550123, so the server must hold the number with the +1 prefix and the
        // US country.
        assertEquals("+12015550123", onServer.attributes.get("phone_number"));
        assertEquals("US", onServer.attributes.get("custom:country"));
        // The right code is taken from the server's record of the user, not from any message.
        typeCode(signUp, SIGN_UP_CODE, onServer.signUpCode.value);
        click(signUp, R.id.btnVerifySignUp);

        // The sign-up screen hands the credentials back and the sign-in screen signs in with them
        await("the home screen after the sign-in", () -> driver.top() instanceof HomeActivity && loginBroadcasts.get() == 1);
        await("the welcome text", () -> "Marta Bianchi".equals(text(driver.top(), R.id.welcomeTextView)));
        User user = dataSource.getUserFromDbByUsername("marta.b");
        assertEquals("marta@example.com", user.getmEmail());
        assertEquals("Pw-12345", user.getmPassword());
        assertEquals("+12015550123", user.getPhoneNumber());
        assertEquals(onServer.sub, user.getmCloudUserId());
        assertEquals(user.getmId(), dataSource.getCurrentSessionFromDb().getmUserId());
        // The "color" experiment is stored under the new user's local id.
        assertEquals(user.getmId(), dataSource.getComposerExperimentsFromDbByExperimentMethodId("color").getmUserId());
        await("the push token on the backend", () -> onServer.fcmTokens.size() > 0);
    }

    @Test
    public void signUpRefusalsShowTheAppsMessages() throws Exception {
        // Puts "taken" on the server already, so the first sign-up is refused as a duplicate name.
        server.addUser("taken", "Pw-1");
        Activity signUp = openSignUp(launchToSignIn());
        sendSignUpForm(signUp, "taken");
        pressDialogButton(android.R.id.button1);
        await("the name refused", () -> toastShows(R.string.username_already_in_use));

        sendSignUpForm(signUp, "marta.b");
        pressDialogButton(android.R.id.button1);
        await("the code form", () -> visible(signUp, R.id.confirmContainerSignUp));
        String code = server.user("marta.b").signUpCode.value;
        // wrong(code) differs only in its first digit, so the refusal comes from the code and not
        // from its length.
        typeCode(signUp, SIGN_UP_CODE, wrong(code));
        click(signUp, R.id.btnVerifySignUp);
        await("the wrong code message", () -> dialogShows(string(R.string.confirmation_error_wong_code)));

        // An expired code makes the app ask for a new one
        server.user("marta.b").signUpCode.expire();
        // The code typed now is the right one but has expired, so the app must ask for a new one.
        typeCode(signUp, SIGN_UP_CODE, code);
        click(signUp, R.id.btnVerifySignUp);
        // The server's code value changes only when a new code is issued, which is how the request
        // for a new one is seen.
        await("a new code and its message", () -> !code.equals(server.user("marta.b").signUpCode.value) && toastShows(R.string.confirmation_error));
        assertTrue(driver.top() instanceof CognitoSignUpActivity);
        assertFalse(server.user("marta.b").confirmed);
    }

    @Test
    public void signInRefusalsShowTheAppsMessagesAndAnUnconfirmedUserConfirmsOnTheSignInScreen() throws Exception {
        server.addUser("anna", "Pw-1");
        Activity signIn = launchToSignIn();
        signIn(signIn, "anna", "wrong");
        await("the refusal", () -> toastShows(R.string.wrong_username_or_password));
        // Both refusals show the same text, so without the reset the second await would pass on
        // the first toast.
        ShadowToast.reset();
        signIn(signIn, "nobody", "Pw-1");
        await("the refusal", () -> toastShows(R.string.wrong_username_or_password));

        standin.User unconfirmed = server.addUser("sara", "Pw-2");
        unconfirmed.attributes.put("given_name", "Sara");
        unconfirmed.attributes.put("family_name", "Verdi");
        // An unconfirmed user with no code forces the resend step before any code can be typed.
        unconfirmed.confirmed = false;
        unconfirmed.signUpCode = null;
        signIn(signIn, "sara", "Pw-2");
        await("the unconfirmed account message", () -> toastShows(R.string.account_not_confirmed));
        assertTrue(visible(signIn, R.id.confirmContainerSignIn) && !visible(signIn, R.id.signInContainer));

        // No code was sent yet: the user asks for one, then types it wrong, then right
        click(signIn, R.id.btnReSendVerifySignUp);
        await("the code sent again", () -> dialogShows(string(R.string.resent_confirmation_code)));
        // The code is read only after the resend, since it was null until then.
        String code = unconfirmed.signUpCode.value;
        typeCode(signIn, SIGN_IN_CODE, wrong(code));
        click(signIn, R.id.btnVerifyLogin);
        await("the wrong code message", () -> dialogShows(string(R.string.confirmation_error_wong_code)));
        typeCode(signIn, SIGN_IN_CODE, code);
        click(signIn, R.id.btnVerifyLogin);
        await("the home screen", () -> driver.top() instanceof HomeActivity);
        assertTrue(unconfirmed.confirmed);
        assertEquals(dataSource.getUserFromDbByUsername("sara").getmId(), dataSource.getCurrentSessionFromDb().getmUserId());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        standin.User anna = server.addUser("anna", "Old-1");
        Activity signIn = launchToSignIn();
        click(signIn, R.id.forgottenPwdTV);
        type(signIn, R.id.forgottenPwdUsernameET, "nobody");
        click(signIn, R.id.forgottenPwdSendUsername);
        await("the refusal", () -> toastShows(R.string.reset_pwd_send_confim_code_error));

        type(signIn, R.id.forgottenPwdUsernameET, "anna");
        click(signIn, R.id.forgottenPwdSendUsername);
        await("the reset form", () -> visible(signIn, R.id.resetPwdWithCodeContainer));
        typeCode(signIn, RESET_CODE, wrong(anna.resetCode.value));
        type(signIn, R.id.newPwdET, "New-2");
        type(signIn, R.id.confirmNewPwdET, "New-2");
        click(signIn, R.id.forgottenPwdSendCodeAndPwd);
        await("the wrong code message", () -> toastShows(R.string.reset_pwd_wrong_confirm_code_error));
        // A wrong code leaves the password as it was on the server.
        assertEquals("Old-1", anna.password);

        // Only the code is typed again; the new password fields still hold "New-2" from before.
        typeCode(signIn, RESET_CODE, anna.resetCode.value);
        click(signIn, R.id.forgottenPwdSendCodeAndPwd);
        await("the reset done", () -> toastShows(R.string.reset_pwd_successful));
        assertEquals("New-2", anna.password);
        assertTrue(visible(signIn, R.id.signInContainer) && !visible(signIn, R.id.resetPwdWithCodeContainer));
    }

    @Test
    public void anIdTokenNotValidOnThePhonesClockIsRefused() throws Exception {
        server.addUser("anna", "Pw-1");
        Activity signIn = launchToSignIn();
        // The phone's clock is two hours behind the service: the token is not valid yet
        server.setSignInClockOffset(TimeUnit.HOURS.toMillis(2));
        signIn(signIn, "anna", "Pw-1");
        await("the clock message", () -> dialogShows(string(R.string.sign_in_failed_time)));
        // A refused token stores no session.
        assertTrue(dataSource.isSessionTableEmpty());
        // button2 is the dialog's negative button; after it the sign-in form is still shown.
        pressDialogButton(android.R.id.button2);
        assertTrue(visible(signIn, R.id.signInContainer));

        // Two hours ahead: the token has expired
        server.setSignInClockOffset(-TimeUnit.HOURS.toMillis(2));
        signIn(signIn, "anna", "Pw-1");
        // The message is the app's text followed by the library's own expiry message.
        await("the expired token message", () -> dialogShows(string(R.string.sign_in_failed) + " - The Token has expired"));
        assertTrue(dataSource.isSessionTableEmpty());
        assertTrue(driver.top() instanceof CognitoSignInActivity);
    }

    @Test
    public void anIdTokenTheKeySetDoesNotVerifyIsRefused() throws Exception {
        String keyId;
        // The key id is read from the first key of the live key set at COGNITO_JWKS_URL, so this
        // test needs network access.
        try (InputStreamReader in = new InputStreamReader(new URL(ConstantsAndUtils.COGNITO_JWKS_URL).openStream(),
                StandardCharsets.UTF_8)) {
            keyId = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("keys").get(0)
                    .getAsJsonObject().get("kid").getAsString();
        }
        // A fresh 2048-bit RSA pair, which the key set cannot hold, signs both tokens.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair otherKey = generator.generateKeyPair();
        Algorithm otherSigner = Algorithm.RSA256((RSAPublicKey) otherKey.getPublic(), (RSAPrivateKey) otherKey.getPrivate());
        Date now = new Date();
        // This token carries a real key id but a signature from the other key. It expires one hour
        // (3600_000 ms) after now, so only the signature can make it fail.
        String forged = JWT.create().withKeyId(keyId).withClaim("cognito:username", "anna")
                .withIssuedAt(now).withExpiresAt(new Date(now.getTime() + 3600_000L)).sign(otherSigner);
        assertTrue(validate(forged) instanceof SignatureVerificationException);
        // An id no key in the set has must also be refused; any error is accepted here.
        String unknownKey = JWT.create().withKeyId("another-key").withClaim("cognito:username", "anna")
                .withIssuedAt(now).withExpiresAt(new Date(now.getTime() + 3600_000L)).sign(otherSigner);
        assertNotNull(validate(unknownKey));
    }

    /** The error JWTValidator reports for the token, or null when it accepts it. */
    private static Exception validate(String token) throws Exception {
        // Whichever callback runs first completes the future: null on success, the exception on
        // error.
        CompletableFuture<Exception> outcome = new CompletableFuture<>();
        JWTValidator.validateToken(token, new JWTValidator.TokenValidationCallback() {
            @Override
            public void onSuccess(DecodedJWT decodedJWT) {
                outcome.complete(null);
            }

            @Override
            public void onError(Exception e) {
                outcome.complete(e);
            }
        });
        // Waits at most ten seconds; if neither callback runs, get throws a TimeoutException and
        // the test fails.
        return outcome.get(10, TimeUnit.SECONDS);
    }

    /** Opens the sign-up screen from the sign-in screen. */
    private Activity openSignUp(Activity signIn) {
        click(signIn, R.id.registerButton);
        assertTrue(driver.top() instanceof CognitoSignUpActivity);
        return driver.top();
    }

    /** Fills the sign-up form and sends it. */
    private void sendSignUpForm(Activity signUp, String username) {
        type(signUp, R.id.nameETSignUp, "Marta");
        type(signUp, R.id.surnameETSignUp, "Bianchi");
        type(signUp, R.id.usernameETSignUp, username);
        type(signUp, R.id.institutionETSignUp, "Cantina Uno");
        type(signUp, R.id.emailETSignUp, "marta@example.com");
        type(signUp, R.id.passETSignUp, "Pw-12345");
        type(signUp, R.id.repeatPassETSignUp, "Pw-12345");
        // The number is typed without a country prefix, which the first test checks the server
        // receives with +1 added.
        type(signUp, R.id.phoneNumberET, "2015550123");
        click(signUp, R.id.btnSignUp);
    }

    /** Another 6-digit code than code. */
    private static String wrong(String code) {
        // Changes only the first digit: "012345" gives "112345" and "482913" gives "082913", so
        // the length and the other digits stay the same.
        return code.startsWith("0") ? "1" + code.substring(1) : "0" + code.substring(1);
    }
}
