// Stand-in for the AWS Cognito SDK's ChallengeContinuation. Written for this app, which only
// names it as a handler parameter; the stand-in service sends no sign-in challenges.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ChallengeContinuation {
}
