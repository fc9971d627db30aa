// Stand-in for the AWS Cognito SDK's CodeMismatchException: raised by the stand-in sign-in client when the
// service answers with __type "CodeMismatchException". Written for this app, which tells failures apart with instanceof.
package com.amazonaws.services.cognitoidentityprovider.model;

/**
 * The confirmation code is wrong. The message is the one the service sent.
 */
public class CodeMismatchException extends RuntimeException {

    public CodeMismatchException(String message) {
        super(message);
    }
}
