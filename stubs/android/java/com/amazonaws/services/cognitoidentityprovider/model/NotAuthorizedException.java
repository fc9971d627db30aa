// Stand-in for the AWS Cognito SDK's NotAuthorizedException: raised by the stand-in sign-in client when the
// service answers with __type "NotAuthorizedException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * The user name or password is wrong, or a token is not valid. The message is the one the service sent.
 */
public class NotAuthorizedException extends RuntimeException {

    public NotAuthorizedException(String message) {
        super(message);
    }
}
