// Stand-in for the AWS Cognito SDK's CognitoUserPool: the app's entry to the sign-in service.
// Written for this app from its callers. It talks to the backend stand-in server with plain JSON
// over HTTPS (POST <BASE_URL><Action>, reply 200 + JSON or 400 + {"__type","message"}) and caches
// the signed-in user's tokens in SharedPreferences.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException;
import com.amazonaws.services.cognitoidentityprovider.model.TooManyFailedAttemptsException;
import com.amazonaws.services.cognitoidentityprovider.model.TooManyRequestsException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requests run on a new background thread each; handler callbacks are posted to the main looper.
 * The token cache is the SharedPreferences file CACHE_PREFS, with keys prefixed by the client id.
 */
public class CognitoUserPool {

    /**
     * Every action is POSTed to this URL followed by the action name, e.g. ".../cognito/SignUp".
     */
    static final String BASE_URL = "https://cognito-idp.example:1443/cognito/";

    /**
     * SharedPreferences file of the token cache.
     */
    static final String CACHE_PREFS = "cognito_user_pool_cache";

    private static final int TIMEOUT_MILLIS = 15000;

    private final String clientId;
    private final SharedPreferences cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The pool id, client secret and region are not used: the stand-in service has a single pool.
     * The client id prefixes the cache keys.
     */
    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        this.clientId = clientId;
        this.cache = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The user who signed in last on this device and has not signed out, or a user with a null id.
     */
    public CognitoUser getCurrentUser() {
        return new CognitoUser(this, cache.getString(lastAuthUserKey(), null));
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    /**
     * Action SignUp {username, password, attributes:{name:value}, clientMetadata:{name:value}} ->
     * {userConfirmed, codeDeliveryDetails:{attributeName, destination, deliveryMedium}}.
     */
    public void signUpInBackground(final String userId, final String password, final CognitoUserAttributes userAttributes,
                                   final Map<String, String> validationData, final SignUpHandler callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("username", userId);
                    body.put("password", password);
                    body.put("attributes", new JSONObject(userAttributes.getAttributes()));
                    body.put("clientMetadata", validationData == null ? new JSONObject() : new JSONObject(validationData));
                    JSONObject reply = post("SignUp", body);
                    final boolean userConfirmed = reply.optBoolean("userConfirmed", false);
                    final CognitoUserCodeDeliveryDetails details = deliveryDetails(reply.optJSONObject("codeDeliveryDetails"));
                    final CognitoUser user = getUser(userId);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(user, userConfirmed, details);
                        }
                    });
                } catch (final Exception e) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    void runInBackground(Runnable task) {
        new Thread(task, "cognito-standin").start();
    }

    void runOnMain(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * POSTs body as JSON to BASE_URL + action. Returns the reply object of a 200; a 400 becomes
     * the model exception named by the reply's __type (a RuntimeException of that name), any other
     * code an IOException.
     */
    JSONObject post(String action, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + action).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String text = read(connection.getInputStream());
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                JSONObject error = new JSONObject(read(connection.getErrorStream()));
                throw serviceException(error.optString("__type"), error.optString("message"));
            }
            throw new IOException("Sign-in service answered " + code + " to " + action);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static RuntimeException serviceException(String type, String message) {
        switch (type) {
            case "NotAuthorizedException":
                return new NotAuthorizedException(message);
            case "UserNotFoundException":
                return new UserNotFoundException(message);
            case "UserNotConfirmedException":
                return new UserNotConfirmedException(message);
            case "UsernameExistsException":
                return new UsernameExistsException(message);
            case "CodeMismatchException":
                return new CodeMismatchException(message);
            case "ExpiredCodeException":
                return new ExpiredCodeException(message);
            case "InvalidParameterException":
                return new InvalidParameterException(message);
            case "PasswordResetRequiredException":
                return new PasswordResetRequiredException(message);
            case "TooManyFailedAttemptsException":
                return new TooManyFailedAttemptsException(message);
            case "TooManyRequestsException":
                return new TooManyRequestsException(message);
            case "LimitExceededException":
                return new LimitExceededException(message);
            default:
                return new RuntimeException(type + ": " + message);
        }
    }

    /**
     * Turns a codeDeliveryDetails object into details; null gives null.
     */
    static CognitoUserCodeDeliveryDetails deliveryDetails(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new CognitoUserCodeDeliveryDetails(json.optString("destination", null), json.optString("attributeName", null));
    }

    // Token cache

    private String lastAuthUserKey() {
        return clientId + ".last_auth_user";
    }

    private String tokenKey(String userId, String token) {
        return clientId + "." + userId + "." + token;
    }

    String getCachedToken(String userId, String token) {
        return cache.getString(tokenKey(userId, token), null);
    }

    /**
     * Stores the tokens of userId and makes it the current user. A null refreshToken keeps the
     * cached one.
     */
    void cacheTokens(String userId, String idToken, String accessToken, String refreshToken) {
        SharedPreferences.Editor editor = cache.edit()
                .putString(tokenKey(userId, "id_token"), idToken)
                .putString(tokenKey(userId, "access_token"), accessToken)
                .putString(lastAuthUserKey(), userId);
        if (refreshToken != null) {
            editor.putString(tokenKey(userId, "refresh_token"), refreshToken);
        }
        editor.apply();
    }

    /**
     * Forgets the tokens of userId (when not null) and the current user.
     */
    void clearCache(String userId) {
        SharedPreferences.Editor editor = cache.edit().remove(lastAuthUserKey());
        if (userId != null) {
            editor.remove(tokenKey(userId, "id_token"))
                    .remove(tokenKey(userId, "access_token"))
                    .remove(tokenKey(userId, "refresh_token"));
        }
        editor.apply();
    }

    /**
     * Forgets only the tokens of userId, keeping the current user.
     */
    void clearTokens(String userId) {
        cache.edit().remove(tokenKey(userId, "id_token"))
                .remove(tokenKey(userId, "access_token"))
                .remove(tokenKey(userId, "refresh_token"))
                .apply();
    }
}
