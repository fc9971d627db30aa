// Stand-in for the AWS Cognito SDK's LimitExceededException: raised by the stand-in sign-in client when the
// service answers with __type "LimitExceededException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * A limit of the sign-in service was reached. The message is the one the service sent.
 */
public class LimitExceededException extends RuntimeException {

    public LimitExceededException(String message) {
        super(message);
    }
}
