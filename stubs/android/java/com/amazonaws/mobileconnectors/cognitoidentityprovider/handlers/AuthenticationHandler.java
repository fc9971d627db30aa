// Stand-in for the AWS Cognito SDK's AuthenticationHandler: callbacks of a session request.
// Written for this app from the handlers it implements. The stand-in calls them on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;

public interface AuthenticationHandler {

    /**
     * The user has a valid session. The stand-in tracks no devices, so device is null.
     */
    void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice);

    /**
     * No usable cached session: the handler must give the user id and password to the
     * continuation and continue it to sign in. userId is null for a user without id.
     */
    void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId);

    /**
     * Never called by the stand-in (it has no multi-factor authentication).
     */
    void getMFACode(MultiFactorAuthenticationContinuation continuation);

    /**
     * Never called by the stand-in (it has no sign-in challenges).
     */
    void authenticationChallenge(ChallengeContinuation continuation);

    void onFailure(Exception exception);
}
