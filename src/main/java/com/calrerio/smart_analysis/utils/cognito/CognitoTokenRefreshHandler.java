/*
 * Relays the outcome of a session refresh to the listener of a Cognito instance, in three ways: a
 * new session, a request to sign in again, or a failure. The MFA and challenge callbacks do
 * nothing.
 */
package com.calrerio.smart_analysis.utils.cognito;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

class CognitoTokenRefreshHandler implements AuthenticationHandler {
    /**
     * Every callback reads cognito.listener, so this must be assigned before the handler is passed
     * to the SDK.
     */
    Cognito cognito;

    @Override
    public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
    }

    @Override
    public void authenticationChallenge(ChallengeContinuation continuation) {
    }

    @Override
    public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
        cognito.listener.onTokenRefreshed(cognitoUserSession);
    }

    // Being asked for credentials means the stored session could not be refreshed
    @Override
    public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
        cognito.listener.onTokenRefreshedFailedNeedsToSignInAgain();
    }


    @Override
    public void onFailure(Exception exception) {
        cognito.listener.onTokenRefreshedFailed(exception);
    }
}
