// Stand-in for the AWS Cognito SDK's TooManyFailedAttemptsException: raised by the stand-in sign-in client when the
// service answers with __type "TooManyFailedAttemptsException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * The user failed too many times. The message is the one the service sent.
 */
public class TooManyFailedAttemptsException extends RuntimeException {

    public TooManyFailedAttemptsException(String message) {
        super(message);
    }
}
