// Stand-in for the AWS Cognito SDK's PasswordResetRequiredException: raised by the stand-in sign-in client when the
// service answers with __type "PasswordResetRequiredException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * The user must reset the password. The message is the one the service sent.
 */
public class PasswordResetRequiredException extends RuntimeException {

    public PasswordResetRequiredException(String message) {
        super(message);
    }
}
