/*
 * Collects a new user's account details, checks them in stages, and submits them through a Cognito
 * helper. It then collects a six-digit confirmation code and hands the credentials back to the
 * calling activity. onCreate builds the helper with this activity as its callback receiver, and
 * bindViews wires the views. A sign-up click goes through onSignUpClicked, an optional country
 * confirmation dialog and submitSignUp, which ends in signUpInBackground. Its outcome arrives in
 * onSignUpSuccess or onSignUpFailure, and success can swap the form for the code entry container.
 * verifyCode sends the code, and onUserConfirmed returns the result. Username and password are
 * stored by submitSignUp and reused by the resend, verify and confirm steps, so a successful
 * submit must come first.
 */
package com.calrerio.smart_analysis.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.CognitoSignInInterface;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.cognito.Cognito;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the whole callback interface, but only the sign-up, confirmation and resend callbacks
 * have bodies; the others are empty because this screen does not react to them.
 */
public class CognitoSignUpActivity extends AppCompatActivity implements CognitoSignInInterface {
    private final String logTag = "CognitoSignUpActivity";
    /**
     * Same object as this, assigned in onCreate; cancelSignUp finishes through it.
     */
    private AppCompatActivity activity;

    private EditText usernameField;
    private EditText nameField;
    private EditText surnameField;
    private EditText phoneNumberField;
    private EditText emailField;
    private EditText institutionField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private EditText confirmCodeField1;
    private EditText confirmCodeField2;
    private EditText confirmCodeField3;
    private EditText confirmCodeField4;
    private EditText confirmCodeField5;
    private EditText confirmCodeField6;

    private Button cancelButton;
    private Button signUpButton;
    private Button verifyButton;
    private Button resendButton;

    /**
     * Username and password are captured by submitSignUp and kept for verifyCode,
     * resendVerificationCode and the result intent built in onUserConfirmed.
     */
    private String username;
    private String email;
    private String password;

    private ProgressDialog progressDialog;
    /**
     * Assigned in onCreate and used as the AlertDialog builder context in onSignUpClicked.
     */
    private Context context;

    /**
     * The picker supplies the country sent as the custom:country attribute. The phone number is
     * parsed against the spinner selection below, so the two can disagree.
     */
    private CountryCodePicker countryCodePicker;
    private String selectedCountryCode;
    /**
     * An empty name code blocks sign-up in onSignUpClicked; an empty name makes the confirmation
     * message fall back to the code.
     */
    private String countryNameCode = "";
    private String countryName = "";
    /**
     * Becomes true only when the user changes the picker, which skips the confirmation dialog.
     */
    private boolean countryConfirmed = false;

    private Cognito cognito;
    private String givenName;
    private String familyName;
    private String institution;
    private String phoneNumber;
    /**
     * Its selected text is the key looked up in ConstantsAndUtils.getCountryCodeToRegionCodeMap()
     * to choose the region used when parsing the phone number.
     */
    private Spinner countrySpinner;

    private LinearLayout signUpContainer;
    private LinearLayout confirmContainer;

    /**
     * Bound to the main looper, so setProgressVisible can be called from any thread and still
     * touch the dialog on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Checks run in stages: both password fields must be filled, then they must match, then every
     * other field must be filled, then the username pattern, then the phone number. Only after all
     * of them pass are attributes built and sign-up started.
     */
    private void submitSignUp() {
        // Clears the errors left by a previous attempt, so only the current failures are marked.
        usernameField.setError(null);
        emailField.setError(null);
        nameField.setError(null);
        surnameField.setError(null);
        passwordField.setError(null);
        repeatPasswordField.setError(null);
        phoneNumberField.setError(null);
        institutionField.setError(null);

        String password = passwordField.getText().toString();
        String repeatPassword = repeatPasswordField.getText().toString();

        // The flag collects failures instead of returning early, so every empty field is marked in
        // one pass.
        boolean cancel = false;
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(repeatPassword)) {
            repeatPasswordField.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (cancel) {
            showToast(getString(R.string.fulfill_all_fields));
        } else {
            if (password.equals(repeatPassword)) {
                // The progress dialog is shown before the remaining checks, so each later failure
                // branch has to hide it again; the password mismatch branch never shows it.
                setProgressVisible(View.VISIBLE);
                // Spaces are removed only from the username, so "ana maria" becomes "anamaria"
                // before validation; the other fields are used as typed.
                username = usernameField.getText().toString().replace(" ", "");
                email = emailField.getText().toString();
                givenName = nameField.getText().toString();
                familyName = surnameField.getText().toString();
                this.password = password;
                selectedCountryCode = countrySpinner.getSelectedItem().toString();
                phoneNumber = phoneNumberField.getText().toString();
                institution = institutionField.getText().toString();

                if (TextUtils.isEmpty(username)) {
                    usernameField.setError(getString(R.string.error_field_required));
                    cancel = true;
                }
                if (TextUtils.isEmpty(email)) {
                    emailField.setError(getString(R.string.error_field_required));
                    cancel = true;
                } else if (!isValidEmail(email)) {
                    emailField.setError(getString(R.string.error_invalid_email));
                    cancel = true;
                }
                if (TextUtils.isEmpty(givenName)) {
                    nameField.setError(getString(R.string.error_field_required));
                    cancel = true;
                }
                if (TextUtils.isEmpty(familyName)) {
                    surnameField.setError(getString(R.string.error_field_required));
                    cancel = true;
                }
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneNumberField.setError(getString(R.string.error_field_required));
                    cancel = true;
                }
                if (TextUtils.isEmpty(institution)) {
                    institutionField.setError(getString(R.string.error_field_required));
                    cancel = true;
                }

                if (cancel) {
                    setProgressVisible(View.GONE);
                    showToast(getString(R.string.fulfill_all_fields));
                } else {
                    // The username pattern is checked only after the emptiness checks, so an
                    // invalid username gets the separate invalid_username toast.
                    if (isValidUsername(username)) {
                        // A spinner entry missing from the map gives a null region, which leaves
                        // isValid false and ends in the invalid phone number toast.
                        String selectedRegionCode = ConstantsAndUtils.getCountryCodeToRegionCodeMap().get(selectedCountryCode);
                        boolean isValid = false;
                        Phonenumber.PhoneNumber phoneNumberObject = null;
                        if (selectedRegionCode != null) {
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            // A parse failure is only printed; isValid stays false, so the same
                            // invalid phone toast is shown.
                            try {
                                phoneNumberObject = phoneUtil.parse(phoneNumber, selectedRegionCode);
                                isValid = phoneUtil.isValidNumber(phoneNumberObject);
                            } catch (NumberParseException e) {
                                e.printStackTrace();
                            }
                        }
                        if (isValid && phoneNumberObject != null) {
                            // The parsed number is formatted as E.164, so "+39" with "3331234567"
                            // gives "+393331234567"; spaces, national prefixes and a typed
                            // international prefix are normalised.
                            String fullPhoneNumber = PhoneNumberUtil.getInstance().format(phoneNumberObject, PhoneNumberUtil.PhoneNumberFormat.E164);

                            // The attribute set is rebuilt on every submission from the values
                            // checked above. The country comes from the picker's name code, and
                            // the phone number is the E.164 form.
                            cognito.resetUserAttributes();
                            cognito.addAttribute("email", email);
                            cognito.addAttribute("given_name", givenName);
                            cognito.addAttribute("family_name", familyName);
                            cognito.addAttribute("custom:country", countryNameCode);
                            cognito.addAttribute("custom:kind", "WINE");
                            cognito.addAttribute("custom:userInstitution", institution);
                            cognito.addAttribute("custom:appVersion", ConstantsAndUtils.appVersion);
                            cognito.addAttribute("custom:userLanguage", Locale.getDefault().getLanguage());
                            cognito.addAttribute("phone_number", fullPhoneNumber);
                            // No result is returned here; the outcome arrives later in
                            // onSignUpSuccess or onSignUpFailure, which hide the progress dialog.
                            cognito.signUpInBackground(username, password, false);

                        } else {
                            setProgressVisible(View.GONE);
                            showToast(getString(R.string.invalid_phone_number));
                        }
                    } else {
                        setProgressVisible(View.GONE);
                        showToast(getString(R.string.invalid_username));
                    }
                }
            } else {
                showToast(getString(R.string.passwords_differ));
            }
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Must run after setContentView, since every field lookup depends on the inflated layout.
     */
    private void bindViews() {
        // Not cancelable, so the user cannot dismiss it; only setProgressVisible closes it.
        progressDialog = new ProgressDialog(this, R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        nameField = findViewById(R.id.nameETSignUp);
        surnameField = findViewById(R.id.surnameETSignUp);
        usernameField = findViewById(R.id.usernameETSignUp);
        institutionField = findViewById(R.id.institutionETSignUp);
        emailField = findViewById(R.id.emailETSignUp);
        passwordField = findViewById(R.id.passETSignUp);
        signUpContainer = findViewById(R.id.signUpContainer);
        confirmContainer = findViewById(R.id.confirmContainerSignUp);
        repeatPasswordField = findViewById(R.id.repeatPassETSignUp);
        countrySpinner = findViewById(R.id.spinnerCountryCode);
        phoneNumberField = findViewById(R.id.phoneNumberET);
        confirmCodeField1 = findViewById(R.id.confirmCodeETSignUp1);
        confirmCodeField2 = findViewById(R.id.confirmCodeETSignUp2);
        confirmCodeField3 = findViewById(R.id.confirmCodeETSignUp3);
        confirmCodeField4 = findViewById(R.id.confirmCodeETSignUp4);
        confirmCodeField5 = findViewById(R.id.confirmCodeETSignUp5);
        confirmCodeField6 = findViewById(R.id.confirmCodeETSignUp6);
        // The spinner shows the map's values sorted alphabetically, and the default position is
        // looked up in that same sorted list so the index matches what is shown.
        Map<String, String> countryCodeMap = ConstantsAndUtils.getCountryCodeMap();
        ArrayList<String> uniqueCountries = new ArrayList<>(countryCodeMap.values());

        Collections.sort(uniqueCountries);

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, uniqueCountries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        String defaultCountryCode = ConstantsAndUtils.getDefaultCountryCode();

        int defaultPosition = ConstantsAndUtils.getDefaultCountryPosition(uniqueCountries, defaultCountryCode);

        // A result of -1 means the default country was not found in the list, and the spinner
        // keeps its initial first entry.
        if (defaultPosition != -1) {
            countrySpinner.setSelection(defaultPosition);
        }

        // Each code digit field moves the focus to the next one once it is filled
        confirmCodeField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Acts on whichever view has focus, not on the watched field itself. Typing into a
                // field that then has text moves focus to the view found to its right; deleting
                // never moves focus back.
                TextView textView = (TextView) getCurrentFocus();
                if (textView != null && textView.length() > 0) {
                    View tempView = textView.focusSearch(View.FOCUS_RIGHT);
                    if (tempView != null) {
                        tempView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmCodeField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView textView = (TextView) getCurrentFocus();
                if (textView != null && textView.length() > 0) {
                    View tempView = textView.focusSearch(View.FOCUS_RIGHT);
                    if (tempView != null) {
                        tempView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmCodeField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView textView = (TextView) getCurrentFocus();
                if (textView != null && textView.length() > 0) {
                    View tempView = textView.focusSearch(View.FOCUS_RIGHT);
                    if (tempView != null) {
                        tempView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmCodeField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView textView = (TextView) getCurrentFocus();
                if (textView != null && textView.length() > 0) {
                    View tempView = textView.focusSearch(View.FOCUS_RIGHT);
                    if (tempView != null) {
                        tempView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmCodeField5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView textView = (TextView) getCurrentFocus();
                if (textView != null && textView.length() > 0) {
                    View tempView = textView.focusSearch(View.FOCUS_RIGHT);
                    if (tempView != null) {
                        tempView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmCodeField6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On the last code field the search to the right may find another focusable view
                // or nothing; null is ignored.
                TextView textView = (TextView) getCurrentFocus();
                if (textView != null && textView.length() > 0) {
                    View tempView = textView.focusSearch(View.FOCUS_RIGHT);
                    if (tempView != null) {
                        tempView.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The picker starts at the device locale's country, and its code and name are read now so
        // onSignUpClicked has them even if the user never touches it. countryConfirmed stays
        // false, so the user is asked to confirm.
        countryCodePicker = findViewById(R.id.ccp);
        countryCodePicker.setCountryForNameCode(Locale.getDefault().getCountry());
        countryCodePicker.setOnCountryChangeListener(this::onCountryChange);
        countryNameCode = countryCodePicker.getSelectedCountryNameCode();
        countryName = countryCodePicker.getSelectedCountryName();

        cancelButton = findViewById(R.id.btnSignUpCancel);
        signUpButton = findViewById(R.id.btnSignUp);
        verifyButton = findViewById(R.id.btnVerifySignUp);
        resendButton = findViewById(R.id.btnReSendVerifySignUp);
        // Click handlers are attached last, after all the fields they read have been found.
        resendButton.setOnClickListener(this::resendVerificationCode);
        cancelButton.setOnClickListener(this::cancelSignUp);
        signUpButton.setOnClickListener(this::onSignUpClicked);
        verifyButton.setOnClickListener(this::verifyCode);
    }

    /**
     * Uses the platform's built-in email pattern.
     */
    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts 1 to 128 characters drawn only from ASCII letters, digits, dot, underscore and
     * hyphen; for example "ana.b_1" passes, while "ana@b" or a 129-character name fails.
     */
    private boolean isValidUsername(String username) {
        if (username.isEmpty() || username.length() > 128) {
            return false;
        }
        return username.matches("^[a-zA-Z0-9._-]+$");
    }

    /**
     * Choosing any country in the picker counts as confirmation, so later sign-up clicks skip the
     * dialog.
     */
    private void onCountryChange() {
        countryNameCode = countryCodePicker.getSelectedCountryNameCode();
        countryName = countryCodePicker.getSelectedCountryName();
        countryConfirmed = true;
    }

    /**
     * Uses the username stored by the last submitSignUp, which runs createUser first and then
     * requests a new code. The outcome arrives in onUserResentConfirmationCode or its failure
     * callback.
     */
    private void resendVerificationCode(View view) {
        cognito.createUser(username);
        cognito.resendConfirmCode();
    }

    /**
     * Finishes without calling setResult, so the caller receives the default canceled result.
     */
    private void cancelSignUp(View view) {
        activity.finish();
    }

    /**
     * Runs when the user accepts the country. countryConfirmed is not set here, so the dialog
     * appears again on the next click unless the picker is changed.
     */
    private void confirmAndSubmit(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        submitSignUp();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * With no country code the user is told to pick one. With a code that the user has not
     * confirmed, a dialog names the country, or the code when the name is empty, before
     * submitting. After a picker change, it submits directly.
     */
    private void onSignUpClicked(View view) {
        if (!"".equals(countryNameCode)) {
            if (!countryConfirmed) {
                String message = "".equals(countryName) ? getString(R.string.confirm_country, countryNameCode)
                        : getString(R.string.confirm_country, countryName);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message)
                       .setCancelable(false)
                       .setPositiveButton(getString(R.string.dialog_yes), (dialogInterface, i) -> confirmAndSubmit(dialogInterface, i))
                       .setNegativeButton(getString(R.string.dialog_cancel), (dialog, id) -> dismissDialog(dialog, id));
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                submitSignUp();
            }
        } else {
            showToast(getString(R.string.pick_country));
        }
    }

    /**
     * All six fields must be non-empty; their texts are joined in order, so
     * "4","8","1","0","2","7" becomes "481027". Field length is not checked here.
     */
    private void verifyCode(View view) {
        confirmCodeField1.setError(null);
        confirmCodeField2.setError(null);
        confirmCodeField3.setError(null);
        confirmCodeField4.setError(null);
        confirmCodeField5.setError(null);
        confirmCodeField6.setError(null);
        boolean cancel = false;

        if (TextUtils.isEmpty(confirmCodeField1.getText().toString())) {
            confirmCodeField1.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmCodeField2.getText().toString())) {
            confirmCodeField2.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmCodeField3.getText().toString())) {
            confirmCodeField3.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmCodeField4.getText().toString())) {
            confirmCodeField4.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmCodeField5.getText().toString())) {
            confirmCodeField5.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmCodeField6.getText().toString())) {
            confirmCodeField6.setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (cancel) {
            showToast(getString(R.string.fulfill_all_fields));
        } else {
            String verificationCode = confirmCodeField1.getText().toString();
            verificationCode = verificationCode + confirmCodeField2.getText().toString();
            verificationCode = verificationCode + confirmCodeField3.getText().toString();
            verificationCode = verificationCode + confirmCodeField4.getText().toString();
            verificationCode = verificationCode + confirmCodeField5.getText().toString();
            verificationCode = verificationCode + confirmCodeField6.getText().toString();
            if(!verificationCode.isEmpty()) {
                setProgressVisible(View.VISIBLE);
                // Sent with the username stored at sign-up; the outcome arrives in onUserConfirmed
                // or onUserConfirmFailure.
                cognito.confirmUser(username, verificationCode);
            } else {
                showToast(getString(R.string.empty_verify_code));
            }
        }
    }

    /**
     * Edge-to-edge drawing puts content behind the system bars, so the root view is padded by
     * their insets. The insets are returned unconsumed so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return windowInsets;
    }

    /**
     * Unlike resendVerificationCode, this requests a new code without calling createUser first.
     */
    private void resendCodeFromDialog(DialogInterface dialogInterface, int i) {
        cognito.resendConfirmCode();
    }

    /**
     * The empty handlers exist only to give the dialog buttons a listener; an AlertDialog button
     * closes its dialog on click without extra code.
     */
    private static void ignoreDialogOk(DialogInterface dialogInterface, int i) {
    }

    private static void acknowledgeDialog(DialogInterface dialogInterface, int i) {
    }

    private static void closeDialog(DialogInterface dialogInterface, int i) {
    }

    /**
     * Any value other than View.VISIBLE hides the dialog. The isShowing checks make repeated show
     * or hide calls do nothing.
     */
    private void setProgressVisible(int visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(visible == View.VISIBLE) {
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
     * Order matters: the layout is set before any findViewById, and the Cognito helper exists
     * before bindViews wires buttons that use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_sign_up);
        activity = this;
        context = this;

        // Receives this activity as both arguments; the activity acts as the receiver of the
        // interface callbacks.
        cognito = new Cognito(this, this);

        // The insets listener is attached to the root view with id main.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), CognitoSignUpActivity::applyWindowInsets);
        bindViews();
    }

    /**
     * When no confirmation code is needed, only the toast appears; the form stays visible and no
     * result is set.
     */
    @Override
    public void onSignUpSuccess(boolean confirmCodeRequired) {
        setProgressVisible(View.GONE);
        showToast(getString(R.string.sign_up_ok));
        if(confirmCodeRequired) {
            signUpContainer.setVisibility(View.GONE);
            confirmContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recognises a taken username either by exception type or by the message text, and shows the
     * specific toast in either case; every other failure gets the generic message.
     */
    @Override
    public void onSignUpFailure(Exception e) {
        setProgressVisible(View.GONE);
        if (e instanceof UsernameExistsException ||
                (e.getMessage() != null && e.getMessage().contains("This username already exists"))) {
            showToast(getString(R.string.username_already_in_use));
        } else {
            showToast(getString(R.string.sign_up_failed));
        }
    }

    /**
     * Returns the stored username and password to the caller in the "username" and "password"
     * extras with RESULT_OK, then closes.
     */
    @Override
    public void onUserConfirmed() {
        setProgressVisible(View.GONE);
        showToast(getString(R.string.user_confirmed));
        Intent resultIntent = new Intent();
        resultIntent.putExtra("username", username);
        resultIntent.putExtra("password", password);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Only informs the user; the progress dialog is not touched because the resend path never
     * shows it.
     */
    @Override
    public void onUserResentConfirmationCode() {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.resent_confirmation_code))
                .setNegativeButton(getResources().
                        getString(R.string.dialog_ok), (dialogInterface, i) -> acknowledgeDialog(dialogInterface, i)
                ).create();
        alert.show();
    }

    @Override
    public void onUserResentConfirmationCodeFailure(Exception e) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.resent_confirmation_code_error))
                .setNegativeButton(getResources().
                        getString(R.string.dialog_close), (dialogInterface, i) -> closeDialog(dialogInterface, i)
                ).create();
        alert.show();
    }

    /**
     * An expired code triggers an automatic resend, and because that exception is not a code
     * mismatch, the generic confirmation error toast is also shown. A wrong code instead opens a
     * dialog offering a resend.
     */
    @Override
    public void onUserConfirmFailure(Exception e) {
        setProgressVisible(View.GONE);
        if(e instanceof ExpiredCodeException) {
            cognito.resendConfirmCode();
        }
        if (e instanceof CodeMismatchException) {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.confirmation_error_wong_code))
                    .setPositiveButton(getResources().
                            getString(R.string.resend_confirmation_code), (dialogInterface, i) -> resendCodeFromDialog(dialogInterface, i)
                    )
                    .setNegativeButton(getResources().
                            getString(R.string.dialog_ok), (dialogInterface, i) -> ignoreDialogOk(dialogInterface, i)
                    ).create();
            alert.show();

        } else {
            showToast(getString(R.string.confirmation_error));
        }
    }

    /**
     * The callbacks from here on have empty bodies; password reset, sign-in, token and profile
     * updates are not handled on this screen.
     */
    @Override
    public void onPwdResetSuccess() {

    }

    @Override
    public void onPwdResetSentConfirmationCode() {

    }

    @Override
    public void onPwdResetSentConfirmationCodeFailure(Exception e) {

    }

    @Override
    public void onRefreshingTokensStart() {

    }

    @Override
    public void onUserDataUpdateFailed(Exception e) {

    }

    @Override
    public void onUserDataUpdated(boolean confirmCodeRequired, String confirmCodeDestination) {

    }

    @Override
    public void userAlreadyLoggedIn() {

    }

    @Override
    public void onSignInSuccess(CognitoUserSession cognitoUserSession) {

    }

    @Override
    public void onSignInFailure(Exception e) {

    }

    @Override
    public void onSignOut() {

    }

    @Override
    public void onTokenRefreshed(CognitoUserSession cognitoUserSession) {

    }

    @Override
    public void onTokenRefreshedFailed(Exception e) {

    }

    @Override
    public void onTokenRefreshedFailedNeedsToSignInAgain() {

    }

    @Override
    public void onUserPhoneNumberUpdated() {

    }

    @Override
    public void onUserPhoneNumberUpdateFailed(Exception e) {

    }
}
