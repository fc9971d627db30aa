/*
 * Runs the sign-in screen. It switches between four stacked containers: the sign-in form, the
 * forgotten-password username form, the reset-with-code form and the sign-up confirmation form.
 * Each user action goes to a Cognito client built with this activity as its
 * CognitoSignInInterface, and that client's callbacks below move the screen forward. On a
 * successful remote sign-in, JWTValidator checks the ID token. A returning user then gets a new
 * local session, while a new user is first inserted into the local database, and both successful
 * paths end by broadcasting LOGIN_SUCCESSFUL_INTENT_FILTER and finishing. When
 * ConstantsAndUtils.DETACH_CLOUD is set, sign-in instead compares the typed password with the
 * local database. Background work runs on single-thread executors and reports back through
 * mainHandler.
 */
package com.calrerio.smart_analysis.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException;
import com.amazonaws.services.cognitoidentityprovider.model.TooManyFailedAttemptsException;
import com.amazonaws.services.cognitoidentityprovider.model.TooManyRequestsException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.auth0.jwt.exceptions.IncorrectClaimException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.CognitoSignInInterface;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.cognito.Cognito;
import com.calrerio.smart_analysis.utils.cognito.JWTValidator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Implements CognitoSignInInterface so that the Cognito client created in bindViews can report
 * sign-in, confirmation, password-reset, token-refresh and sign-out events back here. Callbacks
 * that have no role on this screen are left empty.
 */
public class CognitoSignInActivity extends AppCompatActivity implements CognitoSignInInterface{
    /**
     * Set to this activity in onCreate. The code later casts it back to Activity and to
     * CognitoSignInActivity to hide the keyboard and finish, so it must stay this activity.
     */
    Context context;
    /**
     * Opened in onCreate from the app's preference file. UserSignUpTask clears the saved login
     * country in it, and it is passed along when app versions are uploaded.
     */
    SharedPreferences preferences;
    private final String tag = "CognitoSignInActivity";
    /**
     * Copy of the password sent with the latest Cognito login. onSignInSuccess puts it into the
     * User it builds for an account that is not yet in the local database, because the ID token
     * carries no password.
     */
    String pendingPassword = "";
    /**
     * Shared between the token-success callback, which fills it from the token claim and then from
     * the country microservice, and UserSignUpTask, which clears the saved login-country
     * preference only when this is non-empty.
     */
    String userCountry = "";
    private ProgressDialog progressDialog;
    private EditText usernameField;
    private EditText passwordField;
    private Button registerButton;
    private Button loginButton;
    private Button verifyLoginButton;
    private Button resendSignUpCodeButton;
    private TextView forgottenPwdLink;
    private Button sendUsernameButton;
    private Button forgottenPwdCancelButton;
    private Button sendCodeAndPwdButton;
    private Button sendCodeAndPwdCancelButton;
    private EditText signInCodeField1;
    private EditText signInCodeField2;
    private EditText signInCodeField3;
    private EditText signInCodeField4;
    private EditText signInCodeField5;
    private EditText signInCodeField6;
    private EditText forgottenUsernameField;
    private EditText resetCodeField1;
    private EditText resetCodeField2;
    private EditText resetCodeField3;
    private EditText resetCodeField4;
    private EditText resetCodeField5;
    private EditText resetCodeField6;
    private EditText newPwdField;
    private EditText confirmNewPwdField;
    private LinearLayout signInContainer;
    private LinearLayout forgottenPwdContainer;
    private LinearLayout confirmContainer;
    private LinearLayout resetPwdContainer;
    /**
     * Created in bindViews with this activity as the callback target. All remote sign-in,
     * confirmation, reset and sign-out requests go through it.
     */
    private Cognito cognitoClient;
    /**
     * Set by signIn or by the sign-up result. verifySignUpCode, resendSignUpCode and
     * onUserConfirmed reuse it instead of reading the text field, so until one of those has run
     * they send an empty username.
     */
    private String username = "";
    private String password = "";
    /**
     * Bound to the main looper so that executor threads and SDK callbacks can post toasts, dialogs
     * and progress changes to the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate with the application context and used for every local user, session and
     * experiment read or write on this screen.
     */
    MainDbDataSource dataSource;
    private CognitoUserSession cognitoSession;
    /**
     * Registered in onCreate; its results go to onSignUpActivityResult.
     */
    private ActivityResultLauncher<Intent> signUpLauncher;



    /**
     * onCreate enables edge-to-edge drawing, so the root view is padded by the system-bar insets
     * to keep content from being drawn under the status or navigation bar. The insets are returned
     * as received rather than consumed.
     */
    private static WindowInsetsCompat applyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    /**
     * Posts the toast to the main looper, so it can be called from worker threads such as the one
     * in UserLocalLoginTask as well as from the UI thread.
     */
    private void showMessage(String message) {
        mainHandler.post(() -> showToast(message));
    }

    /**
     * Must run after setContentView because it looks up views in the inflated layout. It also
     * creates the Cognito client. Its last step asks that client whether a user is already signed
     * in, and this comes after every view and listener exists because callbacks such as
     * userAlreadyLoggedIn change signInContainer.
     */
    private void bindViews(){
        //setting up the progress dialog
        progressDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true); // Set progress indeterminate
        progressDialog.setCancelable(false); // Prevent user from canceling the dialog
        //bind views
        registerButton = findViewById(R.id.registerButton);
        forgottenPwdLink = findViewById(R.id.forgottenPwdTV);
        loginButton = findViewById(R.id.loginButton);
        usernameField = findViewById(R.id.usernameETSignIn);
        passwordField = findViewById(R.id.passwordETSignIn);
        forgottenUsernameField = findViewById(R.id.forgottenPwdUsernameET);
        forgottenPwdCancelButton = findViewById(R.id.forgottenPwdCancel);
        sendCodeAndPwdButton = findViewById(R.id.forgottenPwdSendCodeAndPwd);
        sendCodeAndPwdCancelButton = findViewById(R.id.forgottenPwdSendCodeAndPwdCancel);
        sendUsernameButton = findViewById(R.id.forgottenPwdSendUsername);
        signInContainer = findViewById(R.id.signInContainer);
        forgottenPwdContainer = findViewById(R.id.forgottenPwdContainer);
        confirmContainer = findViewById(R.id.confirmContainerSignIn);
        verifyLoginButton = findViewById(R.id.btnVerifyLogin);
        resendSignUpCodeButton = findViewById(R.id.btnReSendVerifySignUp);
        resetPwdContainer = findViewById(R.id.resetPwdWithCodeContainer);
        resetCodeField1 = findViewById(R.id.confirmCodeForgottenPwdET1);
        resetCodeField2 = findViewById(R.id.confirmCodeForgottenPwdET2);
        resetCodeField3 = findViewById(R.id.confirmCodeForgottenPwdET3);
        resetCodeField4 = findViewById(R.id.confirmCodeForgottenPwdET4);
        resetCodeField5 = findViewById(R.id.confirmCodeForgottenPwdET5);
        resetCodeField6 = findViewById(R.id.confirmCodeForgottenPwdET6);

        // The resend button uses the username saved by the last signIn or sign-up result, not
        // whatever is in the username field now.
        resendSignUpCodeButton.setOnClickListener(this::resendSignUpCode);




        //set forgot password fields behaviour
        resetCodeField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The watcher acts on whichever view has focus rather than on resetCodeField1
                // itself. While the user types into a box, that box is the focused one, so typing
                // a single digit such as 7 into the first box moves the cursor onward.
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    // focusSearch(FOCUS_RIGHT) picks the nearest focusable view to the right in
                    // the laid-out screen, so the on-screen order of the boxes, not their names,
                    // decides where focus goes. When it returns null, focus stays where it is.
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Same auto-advance watcher as the first reset box. Each of the six reset boxes gets its
        // own copy.
        resetCodeField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Third reset box, same advance-on-input behaviour as the others.
        resetCodeField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0 ) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        resetCodeField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        resetCodeField5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // On the last reset box the rightward search may find no box at all, in which case the
        // null check leaves focus on it.
        resetCodeField6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        newPwdField = findViewById(R.id.newPwdET);
        confirmNewPwdField = findViewById(R.id.confirmNewPwdET);


        //get the confirmation code edit texts
        signInCodeField1 = findViewById(R.id.confirmCodeETSignIn1);
        signInCodeField2 = findViewById(R.id.confirmCodeETSignIn2);
        signInCodeField3 = findViewById(R.id.confirmCodeETSignIn3);
        signInCodeField4 = findViewById(R.id.confirmCodeETSignIn4);
        signInCodeField5 = findViewById(R.id.confirmCodeETSignIn5);
        signInCodeField6 = findViewById(R.id.confirmCodeETSignIn6);

        // The six sign-up confirmation boxes use the same auto-advance watcher as the reset boxes,
        // so entering one digit per box walks the cursor from the first box to the sixth.
        signInCodeField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }



            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        signInCodeField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        signInCodeField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0 ) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        signInCodeField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        signInCodeField5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Last confirmation box. If no focusable view lies to its right, focus stays here after
        // the final digit.
        signInCodeField6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView view = (TextView) getCurrentFocus();
                //If the focused field has text, move the focus to the next field
                if (view != null && view.length() > 0) {
                    View nextView = view.focusSearch(View.FOCUS_RIGHT);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });



        // Passing this as the second argument makes the activity the receiver of the
        // CognitoSignInInterface callbacks overridden below. The application context is passed as
        // the first argument.
        cognitoClient = new Cognito(getApplicationContext(),this);

        //add listeners
        forgottenPwdLink.setOnClickListener((this::showForgottenPasswordForm));
        forgottenPwdCancelButton.setOnClickListener((this::showSignInForm));
        sendUsernameButton.setOnClickListener((this::sendPasswordResetCode));
        sendCodeAndPwdCancelButton.setOnClickListener((this::returnToForgottenPasswordForm));
        sendCodeAndPwdButton.setOnClickListener((this::resetPasswordWithCode));
        registerButton.setOnClickListener((this::openRegistration));
        loginButton.setOnClickListener((this::signIn));
        verifyLoginButton.setOnClickListener((this::verifySignUpCode));

        //check whether a Cognito user is already logged in
        cognitoClient.checkIfAlreadyLoggedIn();
    }



    /**
     * Must run on the main thread, and callers off the UI thread go through showMessage instead.
     * It relies on onCreate having set the context field.
     */
    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Checks all six confirmation boxes and marks every empty one with an error instead of
     * stopping at the first. It then joins them in box order, so boxes holding 1, 2, 3, 4, 5, 6
     * give the code "123456". The outcome arrives in onUserConfirmed or onUserConfirmFailure.
     */
    private void verifySignUpCode(View view) {
        //get the code
        signInCodeField1.setError(null);
        signInCodeField2.setError(null);
        signInCodeField3.setError(null);
        signInCodeField4.setError(null);
        signInCodeField5.setError(null);
        signInCodeField6.setError(null);
        boolean cancel = false;
        if (TextUtils.isEmpty(signInCodeField1.getText().toString())) {
            signInCodeField1.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(signInCodeField2.getText().toString())) {
            signInCodeField2.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(signInCodeField3.getText().toString())) {
            signInCodeField3.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(signInCodeField4.getText().toString())) {
            signInCodeField4.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(signInCodeField5.getText().toString())) {
            signInCodeField5.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(signInCodeField6.getText().toString())) {
            signInCodeField6.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        // cancel is true if at least one box was empty, and then nothing is sent.
        if (cancel) {
           showMessage(getString(R.string.fulfill_all_fields));

        }
        else {
            String code = signInCodeField1.getText().toString() + signInCodeField2.getText().toString()
                    + signInCodeField3.getText().toString() + signInCodeField4.getText().toString()
                    + signInCodeField5.getText().toString() + signInCodeField6.getText().toString();
            if (!code.isEmpty()) {
                // The progress dialog stays up until onUserConfirmed or onUserConfirmFailure hides
                // it.
                showProgress(View.VISIBLE);
                // Uses the username saved by signIn or the sign-up result, which is how the
                // confirmation form knows which account it is confirming.
                cognitoClient.confirmUser(username,code);
            }
            else {
                showMessage(getString(R.string.empty_verify_code));
            }
        }
    }

    /**
     * createUser is called with the saved username before resendConfirmCode, which itself takes no
     * username. The result arrives in onUserResentConfirmationCode or
     * onUserResentConfirmationCodeFailure.
     */
    private void resendSignUpCode(View view) {
        //create a new user object and resend the confirmation code
        cognitoClient.createUser(username);
        cognitoClient.resendConfirmCode();
    }

    /**
     * Only the sign-in and forgotten-password containers are switched; the reset and confirmation
     * containers keep their current visibility.
     */
    private void showForgottenPasswordForm(View view) {
        signInContainer.setVisibility(View.GONE);
        forgottenPwdContainer.setVisibility(View.VISIBLE);
    }
    private void showSignInForm(View view) {
        signInContainer.setVisibility(View.VISIBLE);
        forgottenPwdContainer.setVisibility(View.GONE);
    }

    /**
     * Removes every space, not only those at the ends, so " jo hn " becomes "john". An empty
     * result shows a toast and sends nothing. If the request succeeds,
     * onPwdResetSentConfirmationCode switches to the code-and-password form.
     */
    private void sendPasswordResetCode(View view) {
        String forgottenUsername = forgottenUsernameField.getText().toString().replace(" ","").trim();
        if (!forgottenUsername.isEmpty()) {
            showProgress(View.VISIBLE);
            cognitoClient.initiateForgotPassword(forgottenUsername);
        }
        else {
            showMessage(getString(R.string.empty_username));

        }
    }

    /**
     * Cancel on the code form goes back to the username form, so the user can send a reset code
     * for another username.
     */
    private void returnToForgottenPasswordForm(View view) {
        resetPwdContainer.setVisibility(View.GONE);
        forgottenPwdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Checks all six code boxes and both password fields in one pass so every empty field gets
     * marked. The joined code and the new password are sent only when everything is filled and the
     * two passwords match.
     */
    private void resetPasswordWithCode(View view) {
        String resetCode, newPassword, confirmPassword;
        //get all fields for resetting password
        //get the code
        resetCodeField1.setError(null);
        resetCodeField2.setError(null);
        resetCodeField3.setError(null);
        resetCodeField4.setError(null);
        resetCodeField5.setError(null);
        resetCodeField6.setError(null);
        boolean cancel = false;
        if (TextUtils.isEmpty(resetCodeField1.getText().toString())) {
            resetCodeField1.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(resetCodeField2.getText().toString())) {
            resetCodeField2.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(resetCodeField3.getText().toString())) {
            resetCodeField3.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(resetCodeField4.getText().toString())) {
            resetCodeField4.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(resetCodeField5.getText().toString())) {
            resetCodeField5.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(resetCodeField6.getText().toString())) {
            resetCodeField6.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        // The password fields are neither trimmed nor stripped, so leading or trailing spaces
        // count as part of the new password and must match in both fields.
        newPwdField.setError(null);
        confirmNewPwdField.setError(null);
        newPassword = newPwdField.getText().toString();
        confirmPassword = confirmNewPwdField.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            newPwdField.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            confirmNewPwdField.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (cancel) {
            showMessage(getString(R.string.fulfill_all_fields));

        }
        else {
            resetCode = resetCodeField1.getText().toString() + resetCodeField2.getText().toString()
                    + resetCodeField3.getText().toString() + resetCodeField4.getText().toString()
                    + resetCodeField5.getText().toString() + resetCodeField6.getText().toString();

            // Exact, case-sensitive comparison: "Secret1" and "secret1" count as different, and
            // only a toast is shown.
            if (newPassword.equals(confirmPassword)) {
                //reset the password
                cognitoClient.verifyCodeAndSetNewPassword(resetCode,newPassword);

            }
            else
                //passwords differ
                showMessage(getString(R.string.passwords_differ));
        }

    }
    /**
     * Launched through signUpLauncher so that the new account's credentials come back to
     * onSignUpActivityResult for an automatic sign-in.
     */
    private void openRegistration(View view) {
        Intent intent = new Intent(this, CognitoSignUpActivity.class);
        signUpLauncher.launch(intent);
    }

    /**
     * Reads the credentials into the activity's username and password fields, which the later
     * confirmation and re-login steps reuse. Spaces are removed anywhere in the username, so " ann
     * smith" becomes "annsmith", while the password is taken exactly as typed.
     */
    private void signIn(View view) {
        // Read the fields and reset errors.
        username = usernameField.getText().toString().replace(" ","");
        username = username.trim();
        password = passwordField.getText().toString();
        usernameField.setError(null);
        passwordField.setError(null);

        // Both fields are checked before giving up, so each empty one shows its own error.
        boolean cancel = false;

        // Check that both username and password were entered.
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login.
            showMessage(getString(R.string.fulfill_all_fields));

        } else {
            // Show a progress spinner

            if (!ConstantsAndUtils.DETACH_CLOUD) {
                // pendingPassword is set before userLogin because onSignInSuccess may read it to
                // build a new local User. The result arrives in onSignInSuccess or
                // onSignInFailure.
                showProgress(View.VISIBLE);
                pendingPassword = password;
                cognitoClient.userLogin(username,password);
            }
            else {
                // With the cloud detached, the credentials are checked against the local database
                // instead. Constructing the task starts that check at once, and the reference is
                // not needed afterwards.
                UserLocalLoginTask userTask = new UserLocalLoginTask(username,password);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing is turned on before the layout is set, and the insets listener
        // below pads the root view to make up for it.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_sign_in);
        // context and preferences must be set before bindViews and before any callback, since
        // showToast, dialogs and the task classes read them.
        context = this;
        preferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        dataSource = new MainDbDataSource(getApplicationContext());
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> applyWindowInsets(v, insets));
        //register launchers
        signUpLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onSignUpActivityResult);

        // Runs last because it needs the inflated layout, the context, the data source and the
        // sign-up launcher. The launcher has to be registered here during onCreate, because
        // activity-result launchers must be registered before the activity is started.
        bindViews();
    }
    /**
     * Only an OK result that carries both username and password extras leads to an automatic
     * sign-in, by the same cloud or local path that signIn uses. A cancelled result or missing
     * extras leaves the screen as it was.
     */
    private void onSignUpActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.hasExtra("username") && data.hasExtra("password")) {
                // Process the received username and password
                String signUpUsername = data.getStringExtra("username");
                String signUpPassword = data.getStringExtra("password");
                // Stored in the activity fields so that a confirmation needed afterwards, and the
                // login in onUserConfirmed, can use these credentials.
                username = signUpUsername;
                password = signUpPassword;
                if (!ConstantsAndUtils.DETACH_CLOUD) {
                    showProgress(View.VISIBLE);
                    pendingPassword = password;
                    cognitoClient.userLogin(username,password);
                }
                else {
                    UserLocalLoginTask userTask = new UserLocalLoginTask(signUpUsername,signUpPassword);
                }
            }
        }
    }


    /**
     * Used for sign-in failures that match none of the listed Cognito exception types. It builds a
     * dialog, so it must run on the main thread, which is why onSignInFailure posts it.
     */
    private void showSignInErrorDialog(String error) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(getString(R.string.sign_in_failed) + " - " + error)
                .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .create()
                .show();
    }
    /**
     * Positive-button handler of the wrong-code dialog. It calls resendConfirmCode without calling
     * createUser first, unlike resendSignUpCode.
     */
    private void onResendCodeConfirmed(DialogInterface dialog, int which) {
        cognitoClient.resendConfirmCode();
}
    /**
     * No-op button handlers; the alert dialog closes itself when a button is pressed.
     */
    private static void ignoreDialogOk(DialogInterface dialog, int which) {
        //do nothing
    }

    private static void ignoreDialogResent(DialogInterface dialog, int which) {
        //do nothing
    }
    private static void ignoreDialogClose(DialogInterface dialog, int which) {
        //do nothing
    }

    /**
     * Requests a new FCM token and sends it to the server for the given user.
     * @param username
     */
    final void requestFcmToken(String username) {
        // The token request runs asynchronously, and the listener is called when Firebase finishes
        // it. On success the token is logged and sent to the server under the given username.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch is logged and nothing is sent to the server.
                        if (!task.isSuccessful()) {
                            SmartLog.e("CognitoSignInActivity", "************** Fetching FCM registration token failed: " + task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        SmartLog.d("CognitoSignInActivity", "************** Generated new FCM Token for user " + username + ": " + token);
                        ConstantsAndUtils.sendFcmTokenToServer(username, token);

                    }
                });
    }

    /**
     * Any value other than View.VISIBLE hides the dialog. Posting through mainHandler lets worker
     * threads call this, and the isShowing checks make repeated show or hide requests do nothing.
     */
    final void showProgress(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == View.VISIBLE) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Loose test that UserLocalLoginTask uses to choose between lookup by email and lookup by
     * username. Text containing both a dot and an at sign counts, so "a.b@c" is true and "ann" is
     * false.
     */
    public boolean isEmail(String input) {
        return input.contains(".") && input.contains("@");
    }

    /**
     * Hides the sign-in form, keeps the session, and validates the raw ID token with JWTValidator
     * before anything touches the local database. Only the validator's onSuccess path creates a
     * session or a user.
     */
    @Override
    public void onSignInSuccess(CognitoUserSession cognitoUserSession) {
        //hide the login box
        signInContainer.setVisibility(View.GONE);
        cognitoSession = cognitoUserSession;
        // Obtain token details
        CognitoIdToken idToken = cognitoUserSession.getIdToken();
        String tokenString = idToken.getJWTToken();
        Date issuedAt = idToken.getIssuedAt();
        Date expiresAt = idToken.getExpiration();

        // The callback object carries its own dialog helpers. Whether the validator calls onError
        // or onSuccess decides how the sign-in ends.
        JWTValidator.validateToken(tokenString, new JWTValidator.TokenValidationCallback() {
            // Shown when a time claim check fails. Both buttons call userAlreadyLoggedIn, which
            // signs the Cognito user out, and the settings button also opens the device date
            // settings so the clock can be corrected before the next attempt.
            private void showTimeErrorDialog() {
                new AlertDialog.Builder(context)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.sign_in_failed_time))
                        .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Open Device Date and Time Settings
                                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                                context.startActivity(intent);
                                userAlreadyLoggedIn();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                userAlreadyLoggedIn();
                            }
                        })
                        .create()
                        .show();

            }
            // Generic failure dialog that appends the exception message after the sign-in-failed
            // text.
            private void showErrorDialog(String error) {
                new AlertDialog.Builder(context)
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(getString(R.string.sign_in_failed) + " - " + error)
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                        })
                        .create()
                        .show();
            }
            @Override
            public void onError(Exception e) {
                // Progress is hidden first. The dialogs are then posted through mainHandler so
                // they are built on the main thread, whatever thread delivers this callback.
                showProgress(View.GONE);
                e.printStackTrace();
                // Check for time claim verification error
                if (e instanceof IncorrectClaimException) {
                    // Token time validation failed
                    // Show error dialog to the user
                    try {
                        mainHandler.post(() -> showTimeErrorDialog());
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                } else {
                    try {
                        String err_msg = e.getMessage();
                        mainHandler.post(() -> showErrorDialog(err_msg));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                }
            }

            @Override
            public void onSuccess(DecodedJWT jwt) {
                // Claims are read by their token names, and a missing claim gives null from
                // asString. Only phone number and institution are turned into empty strings, so
                // name, surname, email and country may stay null.
                String subject = jwt.getSubject();
                String cognitoUsername = jwt.getClaim("cognito:username").asString();
                String email = jwt.getClaim("email").asString();
                String name = jwt.getClaim("given_name").asString();
                String surname = jwt.getClaim("family_name").asString();
                userCountry = jwt.getClaim("custom:country").asString();
                String phoneNumber = jwt.getClaim("phone_number").asString();
                String institution = jwt.getClaim("custom:userInstitution").asString();
                phoneNumber = phoneNumber == null ? "" : phoneNumber;
                institution = institution == null ? "" : institution;
                String userCognitoId = jwt.getClaim("sub").asString();
                // Looking up the Cognito username decides the branch. An existing local row means
                // a returning user who only needs a session, and no row means the account is first
                // created locally.
                User userFromDb = dataSource.getUserFromDbByUsername(cognitoUsername);
                if (userFromDb != null) {
                    //user is registered so we just have to sign in
                    Session session = new Session(userFromDb.getmId(),
                            ConstantsAndUtils.getDateTime(),
                            "", -1,"","","");
                    // Writes a new session row for the returning user, stamped with the current
                    // date and time.
                    dataSource.insertSessionInDb(session);
                    //User found in DB
                    //Retrieve country from Microservice
                    userCountry = ConstantsAndUtils.retrieveCountryFromMicroservice(cognitoUsername);
                    if (!"".equals(userCountry) && !userFromDb.getCountry().equals(userCountry)) {
                        //Country retrieved successfully and is different than what we have in DB
                        //Update the value in the DB
                        userFromDb.setCountry(userCountry);
                        dataSource.updateUserCountryInDb(userFromDb,session.getmUserId());
                    }

                    // Uploads app version data for this user using the data source, preferences
                    // and context.
                    ConstantsAndUtils.uploadAppVersionsToMicroservice(dataSource, preferences, context);

                    // The progress hide is posted, while the keyboard hiding, broadcast and finish
                    // below run directly on the current thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(View.GONE);

                        }
                    });
                    // Check if we have current focus
                    View currentFocus = ((Activity) context).getCurrentFocus();
                    if (currentFocus != null) {
                        // If we have current focus then get window token from it and use it to hide keyboard
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    // The login is announced to other components through a local broadcast, after
                    // which this activity closes itself.
                    Intent loginSuccessIntent = new Intent("LOGIN_SUCCESSFUL_INTENT_FILTER");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(loginSuccessIntent);
                    ((CognitoSignInActivity)context).finish();

                } else {
                    //We sign up the user as no user found in the database
                    String userIdForMessages = ConstantsAndUtils.generateUserIdForMessages();
                    //Retrieve country from Microservice
                    userCountry = ConstantsAndUtils.retrieveCountryFromMicroservice(cognitoUsername);
                    // The id 0 is not kept, because UserSignUpTask reads the row back after
                    // inserting it and so picks up the id the database assigned.
                    User user = new User(0,
                            name,
                            surname,
                            cognitoUsername,
                            institution,
                            email,
                            pendingPassword,
                            ConstantsAndUtils.getDateTime(),
                            userIdForMessages,
                            "", userCognitoId, "",
                            "{}",
                            userCountry, "{}", "",
                            "",
                            phoneNumber);
                    // Constructing the task starts the insert at once, and the progress dialog
                    // stays visible until the chain ends.
                    UserSignUpTask userTask = new UserSignUpTask(user);

                }

                // Delete existing token and then request a new one
                FirebaseMessaging.getInstance().deleteToken()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // This runs after either branch. The old FCM token is deleted
                                // first so that a fresh one is issued and sent under the Cognito
                                // username, and if the delete fails only an error is logged and no
                                // new token is requested.
                                if (task.isSuccessful()) {
                                    SmartLog.d("CognitoSignInActivity", "************** FCM token deleted successfully. Requesting a new token.");
                                    // Request a new token
                                    requestFcmToken(cognitoUsername);
                                } else {
                                    SmartLog.e("CognitoSignInActivity", "************** Failed to delete FCM token: " + task.getException());
                                }
                            }
                        });
            }
        });


    }

    /**
     * This screen never asks the client to sign a user up, so the sign-up callbacks need no
     * action.
     */
    @Override
    public void onSignUpSuccess(boolean confirmCodeRequired) {
        //Do nothing
    }

    @Override
    public void onSignUpFailure(Exception e) {
        //Do nothing

    }

    /**
     * An expired code triggers an automatic resend. Because that check is a separate if, an
     * expired code then also reaches the else below and shows the generic confirmation error. A
     * mismatched code instead gets a dialog whose positive button resends the code.
     */
    @Override
    public void onUserConfirmFailure(Exception e) {
        showProgress(View.GONE);
        if (e instanceof ExpiredCodeException) {
            //Code is expired so we resend the confirm code
            cognitoClient.resendConfirmCode();
        }
        if (e instanceof CodeMismatchException) {
            new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.confirmation_error_wong_code))
                    .setPositiveButton(getResources().getString(R.string.resend_confirmation_code), (dialog, which) -> onResendCodeConfirmed(dialog,which))
                    .setNegativeButton(getResources().getString(R.string.dialog_ok),(dialog, which) -> ignoreDialogOk(dialog,which))
                    .create()
                    .show();
        }
        else
            showMessage(getString(R.string.confirmation_error));

    }

    /**
     * After confirmation, the saved username and password are used to log in right away, by the
     * same cloud or local path as signIn, so the user does not have to type them again.
     */
    @Override
    public void onUserConfirmed() {
        showProgress(View.GONE);
        showMessage(getString(R.string.user_confirmed));

        //proceed with the login
        confirmContainer.setVisibility(View.GONE);
        signInContainer.setVisibility(View.VISIBLE);
        // The confirmation form is swapped back for the sign-in form before the automatic login
        // starts.
        if (!ConstantsAndUtils.DETACH_CLOUD) {
            showProgress(View.VISIBLE);
            pendingPassword = password;
            cognitoClient.userLogin(username, password);
        }
        else {
            UserLocalLoginTask userTask = new UserLocalLoginTask(username,password);
        }
    }

    /**
     * Hides progress and tells the user that a new confirmation code was sent.
     */
    @Override
    public void onUserResentConfirmationCode() {
        showProgress(View.GONE);
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.resent_confirmation_code))
                .setNegativeButton(getResources().getString(R.string.dialog_ok),(dialog, which) -> ignoreDialogResent(dialog,which))
                .create()
                .show();
    }

    /**
     * Hides progress and tells the user that the resend failed. The confirmation form stays open
     * so the user can try again.
     */
    @Override
    public void onUserResentConfirmationCodeFailure(Exception e) {
        showProgress(View.GONE);
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.resent_confirmation_code_error))
                .setNegativeButton(getResources().getString(R.string.dialog_close),(dialog, which) -> ignoreDialogClose(dialog,which))
                .create()
                .show();
    }

    /**
     * Maps each listed Cognito exception to its own toast after hiding progress. Any other
     * exception shows a dialog containing its message.
     */
    @Override
    public void onSignInFailure(Exception exception) {
        showProgress(View.GONE);
        if (exception instanceof NotAuthorizedException) {
            //Username and/or password incorrect
            showMessage(getString(R.string.wrong_username_or_password));
        }
        else if (exception instanceof UserNotConfirmedException) {
            //User is not confirmed
            showMessage(getString(R.string.account_not_confirmed));
            // An unconfirmed account switches to the confirmation-code form. Its verify button
            // then confirms the username that was just tried, and onUserConfirmed logs in with the
            // saved password.
            signInContainer.setVisibility(View.GONE);
            confirmContainer.setVisibility(View.VISIBLE);

        }
        else if (exception instanceof UserNotFoundException) {
            //User not found
            showMessage(getString(R.string.cognito_user_not_found));

        }
        else if (exception instanceof PasswordResetRequiredException) {
            // Password reset required
            showMessage(getString(R.string.cognito_password_reset_required));

        }
        else if (exception instanceof TooManyFailedAttemptsException) {
            // Too many failed login attempts
            showMessage(getString(R.string.cognito_too_many_failed_attempts));

        } else if (exception instanceof TooManyRequestsException) {
            // Too many requests made
            showMessage(getString(R.string.cognito_too_many_requests));

        }
        else if (exception instanceof InvalidParameterException) {
            // Invalid parameters
            showMessage(getString(R.string.cognito_invalid_parameters));

        }
        else if (exception instanceof LimitExceededException) {
            // Limit exceeded exception
            showMessage(getString(R.string.cognito_limit_exceeded));

        }
        else {
            // Handle other exceptions
            String errMsg = exception.getMessage();
            // Posted because the dialog must be built on the main thread.
            try {
                mainHandler.post(() -> showSignInErrorDialog(errMsg));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Restores the sign-in form, which onSignInSuccess and userAlreadyLoggedIn both hide.
     */
    @Override
    public void onSignOut() {
        //show the login box
        signInContainer.setVisibility(View.VISIBLE);
    }

    /**
     * An existing Cognito login is not resumed: the form is hidden and the user is signed out, so
     * a fresh sign-in is required. The time-error dialog reuses this to drop the session it just
     * obtained.
     */
    @Override
    public void userAlreadyLoggedIn() {
        //hide the login box
        signInContainer.setVisibility(View.GONE);
        cognitoClient.signOut();

    }

    /**
     * Profile and phone-number update callbacks have no role on this screen and are left empty.
     */
    @Override
    public void onUserDataUpdated(boolean confirmCodeRequired, String destination) {
        //Do nothing
    }

    @Override
    public void onUserDataUpdateFailed(Exception e) {
        //Do nothing
    }

    @Override
    public void onUserPhoneNumberUpdated() {
        //Do nothing
    }

    @Override
    public void onUserPhoneNumberUpdateFailed(Exception e) {
        //Do nothing
    }

    /**
     * The reset code was sent, so the screen moves from the username form to the form for the code
     * and the new password.
     */
    @Override
    public void onPwdResetSentConfirmationCode() {
        showProgress(View.GONE);
        forgottenPwdContainer.setVisibility(View.GONE);
        resetPwdContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPwdResetSentConfirmationCodeFailure(Exception e) {
        showProgress(View.GONE);
        // A code mismatch gets its own message, and any other failure is reported as an error
        // sending the code.
        if (e instanceof CodeMismatchException) {
            //Wrong confirmation code
            showMessage(getString(R.string.reset_pwd_wrong_confirm_code_error));

        }
        else {
            //Mainly an error occurred
            showMessage(getString(R.string.reset_pwd_send_confim_code_error));

        }
    }

    /**
     * Returns to the sign-in form and clears the six code boxes and the new-password field so that
     * a later reset starts empty.
     */
    @Override
    public void onPwdResetSuccess() {
        showProgress(View.GONE);
        //pwd reset successful
        showMessage(getString(R.string.reset_pwd_successful));

        //return to sign in form
        resetPwdContainer.setVisibility(View.GONE);
        signInContainer.setVisibility(View.VISIBLE);
        //reset fields and variables
        resetCodeField1.setText("");
        resetCodeField2.setText("");
        resetCodeField3.setText("");
        resetCodeField4.setText("");
        resetCodeField5.setText("");
        resetCodeField6.setText("");
        newPwdField.setText("");

    }


    /**
     * Keeps the refreshed session and hides the progress dialog that onRefreshingTokensStart
     * showed.
     */
    @Override
    public void onTokenRefreshed(CognitoUserSession cognitoUserSession) {
        //update the session
        showProgress(View.GONE);
        cognitoSession = cognitoUserSession;
    }

    @Override
    public void onTokenRefreshedFailed(Exception exception) {
        showProgress(View.GONE);
        //the token can't be refreshed
    }

    /**
     * A refresh token that can no longer be used ends the Cognito login, so the user has to sign
     * in again.
     */
    @Override
    public void onTokenRefreshedFailedNeedsToSignInAgain() {
        //cognito has an expired refresh token so we sign out
        cognitoClient.signOut();
    }

    @Override
    public void onRefreshingTokensStart() {
        showProgress(View.VISIBLE);
    }

    /**
     * Inserts the new user into the local database on a single-thread executor as soon as it is
     * constructed, then continues on the main thread. On success it opens a session and hands over
     * to LoadPredefinedExperimentsTask, which finishes the login; on failure it shows an error
     * dialog.
     */
    public class UserSignUpTask {
        private final String tag = "UserSignUpTask";

        /**
         * Written on the executor thread and read in onRegistrationDone after the post to
         * mainHandler.
         */
        private boolean registered;
        User user;
        public UserSignUpTask(User user) {
            this.user = user;
            // shutdown lets the one queued job finish but accepts no more, so the executor's
            // thread ends once registration is done.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> registerUser());
            executor.shutdown();
        }

        private void registerUser() {
            SmartLog.d(tag,"Registering user in the db...");
            // A return value of -1 is treated as a failed insert, and any other value as success.
            long userId = dataSource.insertUserInDb(user);
            if (userId != -1L) {
                SmartLog.d(tag,"User registered successfully.");
                // The row is read back so that user carries its database id, which the session in
                // onRegistrationDone needs; the User built in onSignInSuccess had id 0.
                user = dataSource.getUserFromDbByUsername(user.getmUsername());
                registered = true;
            }
            else {
                SmartLog.e(tag,"An error occurred while registering user in db!");
                registered = false;
            }
            // Posted so that the toast, the dialog and the preference change run on the main
            // thread.
            mainHandler.post(() -> onRegistrationDone());
        }

        private void onRegistrationDone() {
            if (registered) {
                Toast.makeText(context,
                        getString(R.string.registration_successful),Toast.LENGTH_SHORT).show();
                //clear the stored login country in shared preferences
                if (!"".equals(userCountry)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.user_country_for_login_shared_pref), "");
                    // commit writes the preference change synchronously before the session row is
                    // inserted.
                    editor.commit();
                }
                // The session uses the id read back from the database, not the id 0 that the User
                // started with.
                Session session = new Session(user.getmId(),
                        ConstantsAndUtils.getDateTime(),
                        "", -1,"","","");
                dataSource.insertSessionInDb(session);
                // The progress dialog stays visible, and onExperimentsReady hides it after
                // loading.
                LoadPredefinedExperimentsTask loadPredefinedExperimentsTask =
                        new LoadPredefinedExperimentsTask();
            }
            else {
                //remove the progress dialog
                showProgress(View.GONE);
                //the case of failure
                new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.analysis_back_title))
                        .setMessage(context.getResources().getString(R.string.registration_error))
                        .setPositiveButton(context.getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        }
                                })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Starts loading as soon as it is constructed. Both callers create it only after a session row
     * exists, and when loading completes it broadcasts the login and finishes the activity.
     */
    public class LoadPredefinedExperimentsTask {
        public LoadPredefinedExperimentsTask() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> loadPredefinedExperiments());
            executor.shutdown();
        }

        private void loadPredefinedExperiments() {
            // Re-creates the data source from the activity context if the field is null.
            if (dataSource == null) {
                dataSource = new MainDbDataSource(context);
            }

            //load the predefined experiments
            try {
                // The four loads run in this order, and a JSONException from one skips the ones
                // after it. For example, a failure at 3 leaves 4 and 5 unloaded, yet the code
                // still goes on to onExperimentsReady.
                dataSource.loadPredefinedExperiments(2);
                dataSource.loadPredefinedExperiments(3);
                dataSource.loadPredefinedExperiments(4);
                dataSource.loadPredefinedExperiments(5);

            } catch (JSONException e) {
                e.printStackTrace();
                SmartLog.e("CognitoSignInActivity", "JSON exception occurred while loading predefined experiments");
            }

            // Posted so that the dialog dismissal, keyboard hiding and finish run on the main
            // thread.
            mainHandler.post(() -> onExperimentsReady());
        }

        /**
         * Same exit as the returning-user branch of onSignInSuccess: hide progress, hide the
         * keyboard, broadcast the login and finish the activity.
         */
        private void onExperimentsReady() {

            //remove the progress dialog
            showProgress(View.GONE);
            // Check if we have current focus
            View currentFocus = ((Activity)context).getCurrentFocus();
            if (currentFocus != null) {
                // If we have current focus then get window token from it and use it to hide keyboard
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            Intent loginSuccessIntent = new Intent("LOGIN_SUCCESSFUL_INTENT_FILTER");
            LocalBroadcastManager.getInstance(context).sendBroadcast(loginSuccessIntent);
            ((CognitoSignInActivity)context).finish();
        }
    }

    /**
     * Offline sign-in used when DETACH_CLOUD is set. It looks the user up locally on an executor
     * thread and compares the typed password with the stored one; on a match it opens a session
     * and starts LoadPredefinedExperimentsTask.
     */
    public class UserLocalLoginTask {
        private final String tag = "UserLoginTask";

        /**
         * These fields shadow the activity's username and password fields, so inside this class
         * the names refer to the values given to the constructor.
         */
        private String username;
        private String password;
        private User user;

        public UserLocalLoginTask(String username, String password) {
            this.username = username;
            this.password = password;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> signInLocally());
            executor.shutdown();
        }

        /**
         * This constructor starts no lookup and leaves the fields unset.
         */
        public UserLocalLoginTask() {
        }

        private void signInLocally() {
            SmartLog.d(tag,"Trying to sign in the user...");
            // Input that isEmail accepts is looked up by email and anything else by username. For
            // example, "a.b@c" goes to getUserFromDb while "ann" goes to getUserFromDbByUsername.
            if (isEmail(username)) {
                user = dataSource.getUserFromDb(username);
            }
            else {
                user = dataSource.getUserFromDbByUsername(username);
            }

            if (user != null) {
                SmartLog.d(tag,"User email from DB: " + user.getmEmail());
                // Exact string comparison with the stored password. For accounts created through
                // onSignInSuccess, that stored value is the pendingPassword used at that sign-in.
                if (password.equals(user.getmPassword())) {
                    SmartLog.d(tag,"Correct Password");
                    //the case of success
                    //start sign in processes
                    Session session = new Session(user.getmId(),
                            ConstantsAndUtils.getDateTime(),
                            "",-1,"","","");
                    dataSource.insertSessionInDb(session);
                    // showProgress posts to the main thread, so it can be called from this worker
                    // thread. The dialog then stays until onExperimentsReady hides it.
                    showProgress(View.VISIBLE);
                    LoadPredefinedExperimentsTask loadPredefinedExperimentsTask =
                            new LoadPredefinedExperimentsTask();
                }
                else {
                    //an error occured
                    SmartLog.e(tag,"Incorrect password");
                    // An unknown user and a wrong password produce the same message.
                    showMessage(getString(R.string.wrong_username_or_password));
                }
            }
            else {
                SmartLog.e(tag,"User is null");
                showMessage(getString(R.string.wrong_username_or_password));
            }
        }
    }

}
