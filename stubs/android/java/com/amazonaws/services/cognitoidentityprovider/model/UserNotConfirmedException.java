// Stand-in for the AWS Cognito SDK's UserNotConfirmedException: raised by the stand-in sign-in client when the
// service answers with __type "UserNotConfirmedException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * The user has not confirmed the sign-up yet. The message is the one the service sent.
 */
public class UserNotConfirmedException extends RuntimeException {

    public UserNotConfirmedException(String message) {
        super(message);
    }
}
