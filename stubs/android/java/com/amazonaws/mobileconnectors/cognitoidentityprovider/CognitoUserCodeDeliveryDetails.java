// Stand-in for the AWS Cognito SDK's CognitoUserCodeDeliveryDetails: where a confirmation code was
// sent. Written for this app from its callers.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/**
 * Built from the service's codeDeliveryDetails object {attributeName, destination, deliveryMedium}.
 */
public class CognitoUserCodeDeliveryDetails {
    private final String destination;
    private final String attributeName;

    CognitoUserCodeDeliveryDetails(String destination, String attributeName) {
        this.destination = destination;
        this.attributeName = attributeName;
    }

    /**
     * The (masked) address the code went to.
     */
    public String getDestination() {
        return destination;
    }

    /**
     * The attribute the code confirms, e.g. "email".
     */
    public String getAttributeName() {
        return attributeName;
    }
}
