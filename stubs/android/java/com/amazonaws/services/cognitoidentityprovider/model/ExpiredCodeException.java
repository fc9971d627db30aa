// Stand-in for the AWS Cognito SDK's ExpiredCodeException: raised by the stand-in sign-in client when the
// service answers with __type "ExpiredCodeException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * The confirmation code has expired. The message is the one the service sent.
 */
public class ExpiredCodeException extends RuntimeException {

    public ExpiredCodeException(String message) {
        super(message);
    }
}
