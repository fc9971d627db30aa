// Stand-in for the AWS Cognito SDK's MultiFactorAuthenticationContinuation. Written for this app,
// which only names it as a handler parameter; the stand-in service has no multi-factor step.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface MultiFactorAuthenticationContinuation {
}
