// Stand-in for the AWS Cognito SDK's UpdateAttributesHandler: callbacks of an attribute update.
// Written for this app from the handlers it implements; called on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

import java.util.List;

public interface UpdateAttributesHandler {

    /**
     * The attributes were updated. The list has one entry per attribute (such as a changed email)
     * for which a verification code was sent; it may be empty.
     */
    void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList);

    void onFailure(Exception exception);
}
