/*
 * Wraps an Amazon Cognito user pool for sign-up, sign-up and email confirmation, login, session
 * checks, password reset, attribute updates and sign-out, and reports each outcome to a
 * CognitoSignInInterface listener. Network work runs through the SDK's background calls, and their
 * handlers call back into the listener. Most public methods first point currentUser at a pool user
 * by ID, and resendConfirmCode then acts on whichever user was set last. Attributes gathered with
 * addAttribute are sent by signUpInBackground. initiateForgotPassword stores a continuation that
 * verifyCodeAndSetNewPassword later completes.
 */
package com.calrerio.smart_analysis.utils.cognito;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.calrerio.smart_analysis.interfaces.CognitoSignInInterface;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cognito {
    /**
     * Used only by the sign-up success log line; the other log calls pass the literal "Cognito".
     */
    private String tag = "Cognito";

    /**
     * Package-private so CognitoTokenRefreshHandler can reach it through cognito.listener.
     */
    CognitoSignInInterface listener;

    private CognitoUserPool userPool;
    /**
     * Overwritten by nearly every operation, so it always refers to the user of the most recent
     * call.
     */
    private CognitoUser currentUser;
    /**
     * Null until the reset-code step of initiateForgotPassword has been reached.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;
    /**
     * Sign-up attributes, built up across addAttribute calls until resetUserAttributes replaces
     * the set.
     */
    private CognitoUserAttributes userAttributes;

    public Cognito(Context context, CognitoSignInInterface signInInterface) {
        listener = signInInterface;
        userPool = new CognitoUserPool(context,
                ConstantsAndUtils.poolID, ConstantsAndUtils.clientID, ConstantsAndUtils.clientSecret,
                ConstantsAndUtils.awsRegion);
        // Starts with an empty set so addAttribute works without an earlier reset call.
        resetUserAttributes();
    }

    /**
     * Adds to the set that the next signUpInBackground sends; values stay for later sign-ups
     * unless resetUserAttributes is called.
     */
    public void addAttribute(String attributeName, String value) {
        userAttributes.addAttribute(attributeName, value);
    }

    /**
     * getCurrentUser gives the user last signed in on this device. Only the success path notifies
     * the listener, so an expired session, a credentials request or a failure produce no callback
     * at all.
     */
    public void checkIfAlreadyLoggedIn() {
        currentUser = userPool.getCurrentUser();
        if (currentUser != null) {
            currentUser.getSessionInBackground(new AuthenticationHandler() {
                @Override
                public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
                    listener.userAlreadyLoggedIn();
                }

                @Override
                public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String UserId) {
                }

                @Override
                public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
                }


                @Override
                public void authenticationChallenge(ChallengeContinuation continuation) {
                }


                @Override
                public void onFailure(Exception exception) {
                }
            });
        }
    }

    /**
     * Checks the code sent to a changed email address, as reported by updateUserAttributes. It
     * shares confirmHandler, so the result arrives as onUserConfirmed or onUserConfirmFailure, the
     * same as a sign-up confirmation.
     */
    public void confirmChangedEmailAddress(String userID, String verificationCode) {
        currentUser = userPool.getUser(userID);
        currentUser.verifyAttributeInBackground("email", verificationCode, confirmHandler);
    }

    public void confirmUser(String userID, String confirmationCode) {
        currentUser = userPool.getUser(userID);
        // The false argument turns off forced alias creation for this confirmation.
        currentUser.confirmSignUpInBackground(confirmationCode, false, confirmHandler);
    }

    /**
     * Only selects the pool user locally without any network call, for example so
     * resendConfirmCode has a user to act on.
     */
    public void createUser(String userID) {
        currentUser = userPool.getUser(userID);
    }

    public void initiateForgotPassword(String userID) {
        currentUser = userPool.getUser(userID);
        // The same handler serves both steps: getResetCode fires once the code is sent, and
        // onSuccess or onFailure fires after verifyCodeAndSetNewPassword resumes the continuation.
        currentUser.forgotPasswordInBackground(new ForgotPasswordHandler() {
            @Override
            public void onSuccess() {
                listener.onPwdResetSuccess();
            }

            @Override
            public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation) {
                // Kept so verifyCodeAndSetNewPassword can finish the reset later
                Cognito.this.forgotPasswordContinuation = forgotPasswordContinuation;
                listener.onPwdResetSentConfirmationCode();
            }


            @Override
            public void onFailure(Exception e) {
                // This also receives failures from the second step, such as a wrong code or a
                // rejected new password.
                listener.onPwdResetSentConfirmationCodeFailure(e);
            }
        });
    }

    /**
     * Precondition: currentUser must already be set by createUser, confirmUser or another per-user
     * call.
     */
    public void resendConfirmCode() {
        currentUser.resendConfirmationCodeInBackground(new VerificationHandler() {
            @Override
            public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
                listener.onUserResentConfirmationCode();
            }

            @Override
            public void onFailure(Exception e) {
                listener.onUserResentConfirmationCodeFailure(e);
            }
        });
    }

    /**
     * Call this between sign-ups so attributes from an earlier attempt are not sent again.
     */
    public void resetUserAttributes() {
        userAttributes = new CognitoUserAttributes();
    }

    public void signOut() {
        currentUser = userPool.getCurrentUser();
        // Clears the cached tokens for the device's current user; the listener is then told
        // synchronously, on the calling thread.
        currentUser.signOut();
        listener.onSignOut();
    }

    /**
     * Shared by every sign-up; kept as a field so the same handler serves all calls.
     */
    SignUpHandler signUpHandler = new SignUpHandler() {
        @Override
        public void onSuccess(CognitoUser cognitoUser, boolean userConfirmed, CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
            Log.d(tag, "Sign-up successful. userConfirmed = " + userConfirmed);
            // The flag is inverted, so the listener gets true when the user still needs to
            // confirm.
            listener.onSignUpSuccess(!userConfirmed);
        }

        @Override
        public void onFailure(Exception exception) {
            listener.onSignUpFailure(exception);
        }
    };

    public void signUpInBackground(String userID, String password, boolean isFdUser) {
        Map<String, String> clientMetaData = new HashMap<>();
        // The flag goes into a separate map beside the attributes, not into userAttributes; when
        // false, an empty map is sent.
        if (isFdUser) {
            clientMetaData.put("custom:isFdUser", "true");
        }

        userPool.signUpInBackground(userID, password, userAttributes, clientMetaData, signUpHandler);
    }

    /**
     * Shared by confirmUser and confirmChangedEmailAddress, so the listener cannot tell which of
     * them finished.
     */
    GenericHandler confirmHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            listener.onUserConfirmed();
        }

        @Override
        public void onFailure(Exception exception) {
            listener.onUserConfirmFailure(exception);
        }
    };

    public void updateUserAttributes(String userId, final String phoneNumber, String firstName, String lastName, final String email, String userInstitution, String country) {

        // currentUser is replaced here, which changes the target of a later resendConfirmCode.
        currentUser = userPool.getUser(userId);

        // A local set that hides the field, so the sign-up attributes are left untouched by this
        // update.
        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        userAttributes.addAttribute("email", email);
        userAttributes.addAttribute("phone_number", phoneNumber);
        userAttributes.addAttribute("given_name", firstName);
        userAttributes.addAttribute("family_name", lastName);
        userAttributes.addAttribute("custom:userInstitution", userInstitution);
        userAttributes.addAttribute("custom:country", country);

        currentUser.updateAttributesInBackground(userAttributes, new UpdateAttributesHandler() {
            @Override
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
                SmartLog.d("Cognito", "User attributes updated");
                String emailInfo = "";
                boolean isChanged = false;
                // A delivery entry for "email" means a verification code was sent to the new address
                for (CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails : attributesVerificationList) {
                    if ("email".equals(cognitoUserCodeDeliveryDetails.getAttributeName())) {
                        emailInfo = cognitoUserCodeDeliveryDetails.getDestination();
                        isChanged = true;
                    }
                }

               // For example, a list holding a phone entry and an email entry gives (true, the
               // email entry's destination); a list with no email entry gives (false, "").
               listener.onUserDataUpdated(isChanged,emailInfo);
            }

            @Override
            public void onFailure(Exception exception) {
                SmartLog.e("Cognito", "Failed to update attributes");
                listener.onUserDataUpdateFailed(exception);
            }
        });


    }

    /**
     * The verification list is not read, so this always reports (false, "") on success.
     */
    public void updateUserPhoneNumber(String userId, final String phoneNumber) {

        currentUser = userPool.getUser(userId);

        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        userAttributes.addAttribute("phone_number", phoneNumber);

        currentUser.updateAttributesInBackground(userAttributes, new UpdateAttributesHandler() {
            @Override
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
                SmartLog.d("Cognito", "User phone number updated");
                listener.onUserDataUpdated(false,"");
            }

            @Override
            public void onFailure(Exception exception) {
                SmartLog.e("Cognito", "Failed to update attributes");
                listener.onUserDataUpdateFailed(exception);
            }
        });


    }

    public void userLogin(String userID, String password) {
        currentUser = userPool.getUser(userID);
        // The password is captured by the handler and supplied only when the SDK asks for
        // credentials.
        currentUser.getSessionInBackground(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
                listener.onSignInSuccess(cognitoUserSession);
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String UserId) {
                // Uses the user ID passed in by the SDK, with no validation data.
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(UserId, password, null);
                authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                // Resumes sign-in, and the outcome arrives in onSuccess or onFailure.
                authenticationContinuation.continueTask();
            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            @Override
            public void onFailure(Exception exception) {
                listener.onSignInFailure(exception);
            }
        });

    }

    /**
     * Does nothing unless initiateForgotPassword has reached getResetCode; the outcome is reported
     * by that call's handler.
     */
    public void verifyCodeAndSetNewPassword(String verificationCode, String password) {
        if (forgotPasswordContinuation != null) {
            forgotPasswordContinuation.setVerificationCode(verificationCode);
            forgotPasswordContinuation.setPassword(password);
            forgotPasswordContinuation.continueTask();
        }
    }
}
