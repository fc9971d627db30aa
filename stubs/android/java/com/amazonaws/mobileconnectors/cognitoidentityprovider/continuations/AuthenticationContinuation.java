// Stand-in for the AWS Cognito SDK's AuthenticationContinuation: handed to
// AuthenticationHandler.getAuthenticationDetails to finish a sign-in. Written for this app from its
// callers.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface AuthenticationContinuation {

    void setAuthenticationDetails(AuthenticationDetails authenticationDetails);

    /**
     * Signs in with the details set, in the background; the outcome goes to the handler's
     * onSuccess or onFailure on the main thread.
     */
    void continueTask();
}
