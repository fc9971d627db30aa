/*
 * Callback contract for a sign-in flow built on the AWS Cognito SDK. An implementer gets one
 * success or failure notification for each operation: token refresh, sign-in, sign-up,
 * confirmation, sign-out, password reset, resend of a confirmation code and profile updates.
 */
package com.calrerio.smart_analysis.interfaces;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;

public interface CognitoSignInInterface {

    //quando inizia l'aggiornamento dei token
    void onRefreshingTokensStart();

    //quando il token è stato aggiornato con successo
    void onTokenRefreshed(CognitoUserSession userSession);

    //quando il token NON è stato aggiornato con successo
    void onTokenRefreshedFailed(Exception exception);

    void onTokenRefreshedFailedNeedsToSignInAgain();

    void onSignInSuccess(CognitoUserSession cognitoUserSession);

    void onSignInFailure(Exception e);

    void userAlreadyLoggedIn();

    void onSignUpSuccess(boolean confirmCodeRequired);

    void onSignUpFailure(Exception e);

    void onUserConfirmFailure(Exception e);

    void onUserConfirmed();

    void onSignOut();

    void onPwdResetSentConfirmationCode();

    void onPwdResetSentConfirmationCodeFailure(Exception e);

    void onPwdResetSuccess();

    void onUserResentConfirmationCode();

    void onUserResentConfirmationCodeFailure(Exception e);

    /**
     * Gets two values: a flag telling whether a confirmation code is required, and a destination
     * string.
     */
    void onUserDataUpdated(boolean confirmCodeRequired, String destination);

    void onUserDataUpdateFailed(Exception e);

    void onUserPhoneNumberUpdated();

    void onUserPhoneNumberUpdateFailed(Exception e);
}
