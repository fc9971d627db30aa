// Stand-in for the AWS Cognito SDK's UsernameExistsException: raised by the stand-in sign-in client when the
// service answers with __type "UsernameExistsException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * A user with this user name already exists. The message is the one the service sent.
 */
public class UsernameExistsException extends RuntimeException {

    public UsernameExistsException(String message) {
        super(message);
    }
}
