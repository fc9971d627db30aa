// Stand-in for the AWS Cognito SDK's SignUpHandler: callbacks of a sign-up request. Written for
// this app from the handler it implements; called on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface SignUpHandler {

    /**
     * The user was created. When signUpConfirmationState is false a confirmation code was sent,
     * as cognitoUserCodeDeliveryDetails tells.
     */
    void onSuccess(CognitoUser user, boolean signUpConfirmationState,
                   CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails);

    void onFailure(Exception exception);
}
