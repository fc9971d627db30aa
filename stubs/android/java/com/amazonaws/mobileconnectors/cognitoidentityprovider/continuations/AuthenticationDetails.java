// Stand-in for the AWS Cognito SDK's AuthenticationDetails: the user id and password a sign-in
// uses. Written for this app from its callers.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.Map;

/**
 * validationData is accepted and dropped; the stand-in service takes none.
 */
public class AuthenticationDetails {
    private final String userId;
    private final String password;

    public AuthenticationDetails(String userId, String password, Map<String, String> validationData) {
        this.userId = userId;
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
