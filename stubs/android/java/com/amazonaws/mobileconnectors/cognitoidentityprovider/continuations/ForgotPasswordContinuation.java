// Stand-in for the AWS Cognito SDK's ForgotPasswordContinuation: handed to
// ForgotPasswordHandler.getResetCode to finish a password reset. Written for this app from its callers.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ForgotPasswordContinuation {

    void setVerificationCode(String verificationCode);

    void setPassword(String newPassword);

    /**
     * Sends the code and the new password in the background; the outcome goes to the handler's
     * onSuccess or onFailure on the main thread.
     */
    void continueTask();
}
