// Stand-in for the AWS Cognito SDK's CognitoUserAttributes: name/value pairs sent with a sign-up or
// an attribute update. Written for this app from its callers.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.LinkedHashMap;
import java.util.Map;

public class CognitoUserAttributes {
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CognitoUserAttributes() {
    }

    /**
     * Adds an attribute, replacing an earlier value of the same name.
     */
    public void addAttribute(String attributeName, String attributeValue) {
        attributes.put(attributeName, attributeValue);
    }

    Map<String, String> getAttributes() {
        return attributes;
    }
}
