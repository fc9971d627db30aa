// Stand-in for the AWS Cognito SDK's CognitoIdToken: a user's ID token (a JWT). Written for this
// app from its callers. The payload is read without checking the signature; the app verifies
// the token itself.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class CognitoIdToken {
    private final String jwtToken;

    public CognitoIdToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public String getJWTToken() {
        return jwtToken;
    }

    /**
     * The iat claim (seconds since the epoch) as a Date.
     */
    public Date getIssuedAt() {
        return new Date(claimSeconds("iat") * 1000L);
    }

    /**
     * The exp claim (seconds since the epoch) as a Date.
     */
    public Date getExpiration() {
        return new Date(claimSeconds("exp") * 1000L);
    }

    private long claimSeconds(String claim) {
        try {
            String[] parts = jwtToken.split("\\.");
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8)).getLong(claim);
        } catch (JSONException | RuntimeException e) {
            throw new IllegalArgumentException("Not a JWT with a " + claim + " claim", e);
        }
    }
}
