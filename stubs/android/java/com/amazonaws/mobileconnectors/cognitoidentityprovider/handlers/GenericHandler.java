// Stand-in for the AWS Cognito SDK's GenericHandler: callbacks of a request with no result
// (confirm sign-up, verify attribute). Written for this app; called on the main thread.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {

    void onSuccess();

    void onFailure(Exception exception);
}
