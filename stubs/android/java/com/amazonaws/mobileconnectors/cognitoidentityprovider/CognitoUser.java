// Stand-in for the AWS Cognito SDK's CognitoUser: one user of the pool and the requests made for
// it (session, confirmation, password reset, attributes, sign-out). Written for this app from its
// callers; it talks to the backend stand-in server through CognitoUserPool.post.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every *InBackground method sends its request on a background thread and calls the handler on
 * the main thread. Requests that need the user to be signed in (attribute update and
 * verification) use the cached access token, refreshing it first if it has expired.
 */
public class CognitoUser {

    /**
     * Cached tokens are used while the ID token has more than this left before it expires;
     * after that they are refreshed.
     */
    private static final long EXPIRY_MARGIN_MILLIS = 60 * 1000L;

    private final CognitoUserPool pool;
    private volatile String userId;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
    }

    /**
     * Cached, unexpired tokens give onSuccess at once. Expired ones are refreshed (RefreshAuth
     * {refreshToken} -> {idToken, accessToken, expiresIn}). With no tokens, or a refresh token the
     * service refuses, the handler's getAuthenticationDetails is called; continuing its
     * continuation signs in (InitiateAuth {username, password} -> {idToken, accessToken,
     * refreshToken, expiresIn}) and caches the tokens under the signed-in user id.
     */
    public void getSessionInBackground(final AuthenticationHandler callback) {
        pool.runInBackground(() -> {
            try {
                final CognitoUserSession session = cachedOrRefreshedSession();
                if (session != null) {
                    pool.runOnMain(() -> callback.onSuccess(session, null));
                } else {
                    final String id = userId;
                    pool.runOnMain(() -> callback.getAuthenticationDetails(new SignInContinuation(callback), id));
                }
            } catch (Exception e) {
                pool.runOnMain(() -> callback.onFailure(e));
            }
        });
    }

    /**
     * ConfirmSignUp {username, code} -> {}. forcedAliasCreation is not sent.
     */
    public void confirmSignUpInBackground(final String confirmationCode, final boolean forcedAliasCreation,
                                          final GenericHandler callback) {
        pool.runInBackground(() -> {
            try {
                pool.post("ConfirmSignUp", new JSONObject()
                        .put("username", userId)
                        .put("code", confirmationCode));
                pool.runOnMain(callback::onSuccess);
            } catch (Exception e) {
                pool.runOnMain(() -> callback.onFailure(e));
            }
        });
    }

    /**
     * ResendConfirmationCode {username} -> {codeDeliveryDetails}.
     */
    public void resendConfirmationCodeInBackground(final VerificationHandler callback) {
        pool.runInBackground(() -> {
            try {
                JSONObject reply = pool.post("ResendConfirmationCode", new JSONObject().put("username", userId));
                final CognitoUserCodeDeliveryDetails details =
                        CognitoUserPool.deliveryDetails(reply.optJSONObject("codeDeliveryDetails"));
                pool.runOnMain(() -> callback.onSuccess(details));
            } catch (Exception e) {
                pool.runOnMain(() -> callback.onFailure(e));
            }
        });
    }

    /**
     * ForgotPassword {username} -> {codeDeliveryDetails}, then getResetCode; continuing the
     * continuation sends ConfirmForgotPassword {username, code, password} -> {} and ends in
     * onSuccess or onFailure.
     */
    public void forgotPasswordInBackground(final ForgotPasswordHandler callback) {
        pool.runInBackground(() -> {
            try {
                pool.post("ForgotPassword", new JSONObject().put("username", userId));
                pool.runOnMain(() -> callback.getResetCode(new ResetContinuation(callback)));
            } catch (Exception e) {
                pool.runOnMain(() -> callback.onFailure(e));
            }
        });
    }

    /**
     * VerifyUserAttribute {accessToken, attributeName, code} -> {}. Fails with
     * NotAuthorizedException when the user has no usable session on this device.
     */
    public void verifyAttributeInBackground(final String attributeName, final String verificationCode,
                                            final GenericHandler callback) {
        pool.runInBackground(() -> {
            try {
                pool.post("VerifyUserAttribute", new JSONObject()
                        .put("accessToken", validAccessToken())
                        .put("attributeName", attributeName)
                        .put("code", verificationCode));
                pool.runOnMain(callback::onSuccess);
            } catch (Exception e) {
                pool.runOnMain(() -> callback.onFailure(e));
            }
        });
    }

    /**
     * UpdateUserAttributes {accessToken, attributes:{name:value}} -> {codeDeliveryDetailsList:[...]}
     * (one entry per attribute that needs a code, e.g. a changed email). Fails with
     * NotAuthorizedException when the user has no usable session on this device.
     */
    public void updateAttributesInBackground(final CognitoUserAttributes attributes,
                                             final UpdateAttributesHandler callback) {
        pool.runInBackground(() -> {
            try {
                JSONObject reply = pool.post("UpdateUserAttributes", new JSONObject()
                        .put("accessToken", validAccessToken())
                        .put("attributes", new JSONObject(attributes.getAttributes())));
                final List<CognitoUserCodeDeliveryDetails> list = new ArrayList<>();
                JSONArray array = reply.optJSONArray("codeDeliveryDetailsList");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        list.add(CognitoUserPool.deliveryDetails(array.getJSONObject(i)));
                    }
                }
                pool.runOnMain(() -> callback.onSuccess(list));
            } catch (Exception e) {
                pool.runOnMain(() -> callback.onFailure(e));
            }
        });
    }

    /**
     * Forgets this user's cached tokens and the current user on this device (no request is sent).
     */
    public void signOut() {
        pool.clearCache(userId);
    }

    /**
     * The cached session if still valid, else a refreshed one, else null (no tokens, or the
     * refresh token was refused, in which case the tokens are forgotten).
     */
    private CognitoUserSession cachedOrRefreshedSession() throws IOException, JSONException {
        String id = userId;
        if (id == null) {
            return null;
        }
        String idToken = pool.getCachedToken(id, "id_token");
        String accessToken = pool.getCachedToken(id, "access_token");
        if (idToken != null && accessToken != null && !expiresSoon(idToken)) {
            return new CognitoUserSession(new CognitoIdToken(idToken));
        }
        String refreshToken = pool.getCachedToken(id, "refresh_token");
        if (refreshToken == null) {
            return null;
        }
        JSONObject reply;
        try {
            reply = pool.post("RefreshAuth", new JSONObject().put("refreshToken", refreshToken));
        } catch (NotAuthorizedException e) {
            pool.clearTokens(id);
            return null;
        }
        pool.cacheTokens(id, reply.getString("idToken"), reply.getString("accessToken"), null);
        return new CognitoUserSession(new CognitoIdToken(reply.getString("idToken")));
    }

    private String validAccessToken() throws IOException, JSONException {
        if (cachedOrRefreshedSession() == null) {
            throw new NotAuthorizedException("User is not authenticated");
        }
        return pool.getCachedToken(userId, "access_token");
    }

    private static boolean expiresSoon(String idToken) {
        try {
            long expiration = new CognitoIdToken(idToken).getExpiration().getTime();
            return expiration - EXPIRY_MARGIN_MILLIS <= System.currentTimeMillis();
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    /**
     * Signs in with the details the handler set and caches the tokens.
     */
    private class SignInContinuation implements AuthenticationContinuation {
        private final AuthenticationHandler callback;
        private AuthenticationDetails details;

        SignInContinuation(AuthenticationHandler callback) {
            this.callback = callback;
        }

        @Override
        public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
            details = authenticationDetails;
        }

        @Override
        public void continueTask() {
            pool.runInBackground(() -> {
                try {
                    String username = details.getUserId() != null ? details.getUserId() : userId;
                    JSONObject reply = pool.post("InitiateAuth", new JSONObject()
                            .put("username", username)
                            .put("password", details.getPassword()));
                    userId = username;
                    pool.cacheTokens(username, reply.getString("idToken"), reply.getString("accessToken"),
                            reply.optString("refreshToken", null));
                    final CognitoUserSession session = new CognitoUserSession(new CognitoIdToken(reply.getString("idToken")));
                    pool.runOnMain(() -> callback.onSuccess(session, null));
                } catch (Exception e) {
                    pool.runOnMain(() -> callback.onFailure(e));
                }
            });
        }
    }

    /**
     * Sends the reset code and the new password the handler set.
     */
    private class ResetContinuation implements ForgotPasswordContinuation {
        private final ForgotPasswordHandler callback;
        private String verificationCode;
        private String password;

        ResetContinuation(ForgotPasswordHandler callback) {
            this.callback = callback;
        }

        @Override
        public void setVerificationCode(String verificationCode) {
            this.verificationCode = verificationCode;
        }

        @Override
        public void setPassword(String newPassword) {
            this.password = newPassword;
        }

        @Override
        public void continueTask() {
            pool.runInBackground(() -> {
                try {
                    pool.post("ConfirmForgotPassword", new JSONObject()
                            .put("username", userId)
                            .put("code", verificationCode)
                            .put("password", password));
                    pool.runOnMain(callback::onSuccess);
                } catch (Exception e) {
                    pool.runOnMain(() -> callback.onFailure(e));
                }
            });
        }
    }
}
