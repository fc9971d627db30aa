// Stand-in for the AWS SDK's Regions enum: the region a Cognito user pool lives in. Written for
// this app, which only names EU_CENTRAL_1 (the stand-in sign-in service ignores the region).
package com.amazonaws.regions;

public enum Regions {
    EU_CENTRAL_1
}
