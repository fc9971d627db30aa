// Stand-in for the AWS Cognito SDK's ForgotPasswordHandler: callbacks of a password reset.
// Written for this app from the handler it implements; called on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;

public interface ForgotPasswordHandler {

    /**
     * The new password was set (after the continuation was continued).
     */
    void onSuccess();

    /**
     * A reset code was sent; the continuation takes the code and the new password.
     */
    void getResetCode(ForgotPasswordContinuation continuation);

    void onFailure(Exception exception);
}
