// Stand-in for the AWS Cognito SDK's TooManyRequestsException: raised by the stand-in sign-in client when the
// service answers with __type "TooManyRequestsException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * Too many requests were made. The message is the one the service sent.
 */
public class TooManyRequestsException extends RuntimeException {

    public TooManyRequestsException(String message) {
        super(message);
    }
}
