// Stand-in for the AWS Cognito SDK's CognitoDevice. Written for this app, which only names it as a
// handler parameter; the stand-in tracks no devices and passes null.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoDevice {
}
