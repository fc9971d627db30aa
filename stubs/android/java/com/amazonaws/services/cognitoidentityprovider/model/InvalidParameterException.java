// Stand-in for the AWS Cognito SDK's InvalidParameterException: raised by the stand-in sign-in client when the
// service answers with __type "InvalidParameterException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * A request parameter is not valid. The message is the one the service sent.
 */
public class InvalidParameterException extends RuntimeException {

    public InvalidParameterException(String message) {
        super(message);
    }
}
