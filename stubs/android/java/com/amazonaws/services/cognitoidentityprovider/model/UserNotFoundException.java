// Stand-in for the AWS Cognito SDK's UserNotFoundException: raised by the stand-in sign-in client when the
// service answers with __type "UserNotFoundException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * The user does not exist. The message is the one the service sent.
 */
public class UserNotFoundException extends RuntimeException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
