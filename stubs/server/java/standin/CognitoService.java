// Stand-in for the app's backend: the sign-in service (an AWS Cognito user pool) that the Cognito
// SDK stand-in in stubs/android calls at https://cognito-idp.example:1443/cognito/<Action>, and the
// pool's key set (JWKS) at https://cognito-idp.example:1443/<poolID>/.well-known/jwks.json.
package standin;

import static standin.Backend.object;
import static standin.Backend.string;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain JSON both ways: 200 with the result, or 400 with {"__type": "<exception name>",
 * "message"}. Users live in the server's user store; confirmation codes are random 6-digit
 * strings kept on the User (signUpCode, resetCode, attributeCodes). ID tokens are RS256 JWTs
 * signed with a key pair made when the server starts.
 */
final class CognitoService {

    static final String KEY_ID = "stand-in-key";
    static final long TOKEN_LIFETIME_MILLIS = 3600_000L;
    static final long SIGN_UP_CODE_LIFETIME_MILLIS = 24 * 3600_000L;
    static final long RESET_CODE_LIFETIME_MILLIS = 3600_000L;

    /** Who an access token belongs to and until when it is valid. */
    private static final class Session {
        final String username;
        final long expiresAt;

        Session(String username, long expiresAt) {
            this.username = username;
            this.expiresAt = expiresAt;
        }
    }

    /** A refusal of the service, sent as 400 {"__type", "message"}. */
    private static final class Refusal extends Exception {
        final String type;

        Refusal(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final RSAPublicKey publicKey;
    private final Algorithm algorithm;
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** How far the service's clock runs ahead of this machine's (negative: behind). */
    volatile long clockOffsetMillis;

    CognitoService(StandInServer server) {
        this.server = server;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            publicKey = (RSAPublicKey) keyPair.getPublic();
            algorithm = Algorithm.RSA256(publicKey, (RSAPrivateKey) keyPair.getPrivate());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {"keys": [{kty, kid, use, alg, n, e}]}: the public key of the ID tokens.
     */
    StandInServer.Reply jwks() {
        JsonObject key = new JsonObject();
        key.addProperty("kty", "RSA");
        key.addProperty("kid", KEY_ID);
        key.addProperty("use", "sig");
        key.addProperty("alg", "RS256");
        key.addProperty("n", base64Url(publicKey.getModulus()));
        key.addProperty("e", base64Url(publicKey.getPublicExponent()));
        JsonArray keys = new JsonArray();
        keys.add(key);
        JsonObject reply = new JsonObject();
        reply.add("keys", keys);
        return StandInServer.json(200, reply);
    }

    StandInServer.Reply handle(String action, String body) {
        try {
            JsonObject request = object(body);
            JsonObject reply;
            switch (action) {
                case "SignUp":
                    reply = signUp(request);
                    break;
                case "ConfirmSignUp":
                    reply = confirmSignUp(request);
                    break;
                case "ResendConfirmationCode":
                    reply = resendConfirmationCode(request);
                    break;
                case "InitiateAuth":
                    reply = initiateAuth(request);
                    break;
                case "RefreshAuth":
                    reply = refreshAuth(request);
                    break;
                case "ForgotPassword":
                    reply = forgotPassword(request);
                    break;
                case "ConfirmForgotPassword":
                    reply = confirmForgotPassword(request);
                    break;
                case "UpdateUserAttributes":
                    reply = updateUserAttributes(request);
                    break;
                case "VerifyUserAttribute":
                    reply = verifyUserAttribute(request);
                    break;
                case "GlobalSignOut":
                    reply = globalSignOut(request);
                    break;
                default:
                    throw new Refusal("InvalidParameterException", "Unknown action " + action);
            }
            return StandInServer.json(200, reply);
        } catch (Refusal refusal) {
            return refusal(refusal.type, refusal.getMessage());
        } catch (RuntimeException e) {
            return refusal("InvalidParameterException", "Malformed request: " + e.getMessage());
        }
    }

    private static StandInServer.Reply refusal(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        return StandInServer.json(400, error);
    }

    private JsonObject signUp(JsonObject request) throws Refusal {
        String username = string(request, "username");
        String password = string(request, "password");
        if (username.isEmpty() || password.isEmpty()) {
            throw new Refusal("InvalidParameterException", "Username and password are required");
        }
        User user = new User(username);
        user.password = password;
        if (request.has("attributes")) {
            for (Map.Entry<String, com.google.gson.JsonElement> attribute : request.getAsJsonObject("attributes").entrySet()) {
                user.attributes.put(attribute.getKey(), attribute.getValue().getAsString());
            }
        }
        if (user.attributes.getOrDefault("email", "").isEmpty()) {
            throw new Refusal("InvalidParameterException", "Attribute email is required");
        }
        user.copyProfileFromAttributes();
        user.signUpCode = newCode(SIGN_UP_CODE_LIFETIME_MILLIS);
        if (server.users.putIfAbsent(username, user) != null) {
            throw new Refusal("UsernameExistsException", "User already exists");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("userConfirmed", false);
        reply.add("codeDeliveryDetails", delivery("email", user.attributes.get("email")));
        return reply;
    }

    private JsonObject confirmSignUp(JsonObject request) throws Refusal {
        User user = existing(string(request, "username"));
        if (user.confirmed) {
            throw new Refusal("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED");
        }
        check(user.signUpCode, string(request, "code"));
        user.confirmed = true;
        user.signUpCode = null;
        return new JsonObject();
    }

    private JsonObject resendConfirmationCode(JsonObject request) throws Refusal {
        User user = existing(string(request, "username"));
        if (user.confirmed) {
            throw new Refusal("InvalidParameterException", "User is already confirmed.");
        }
        user.signUpCode = newCode(SIGN_UP_CODE_LIFETIME_MILLIS);
        JsonObject reply = new JsonObject();
        reply.add("codeDeliveryDetails", delivery("email", user.attributes.get("email")));
        return reply;
    }

    private JsonObject initiateAuth(JsonObject request) throws Refusal {
        // As in a pool that prevents user existence errors (the default), an unknown user is
        // refused like a wrong password; HomeActivity signs up a stored user on that refusal
        User user = server.user(string(request, "username"));
        if (user == null || user.password == null || !user.password.equals(string(request, "password"))) {
            throw new Refusal("NotAuthorizedException", "Incorrect username or password.");
        }
        if (!user.confirmed) {
            throw new Refusal("UserNotConfirmedException", "User is not confirmed.");
        }
        JsonObject reply = tokens(user);
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, user.username);
        reply.addProperty("refreshToken", refreshToken);
        return reply;
    }

    private JsonObject refreshAuth(JsonObject request) throws Refusal {
        String username = refreshTokens.get(string(request, "refreshToken"));
        User user = server.user(username);
        if (user == null) {
            throw new Refusal("NotAuthorizedException", "Invalid Refresh Token");
        }
        return tokens(user);
    }

    private JsonObject forgotPassword(JsonObject request) throws Refusal {
        User user = existing(string(request, "username"));
        if (!user.confirmed) {
            throw new Refusal("InvalidParameterException",
                    "Cannot reset password for the user as there is no registered/verified email");
        }
        user.resetCode = newCode(RESET_CODE_LIFETIME_MILLIS);
        JsonObject reply = new JsonObject();
        reply.add("codeDeliveryDetails", delivery("email", user.attributes.get("email")));
        return reply;
    }

    private JsonObject confirmForgotPassword(JsonObject request) throws Refusal {
        User user = existing(string(request, "username"));
        String password = string(request, "password");
        if (password.isEmpty()) {
            throw new Refusal("InvalidParameterException", "Password is required");
        }
        check(user.resetCode, string(request, "code"));
        user.password = password;
        user.resetCode = null;
        return new JsonObject();
    }

    private JsonObject updateUserAttributes(JsonObject request) throws Refusal {
        User user = signedIn(string(request, "accessToken"));
        JsonArray deliveries = new JsonArray();
        for (Map.Entry<String, com.google.gson.JsonElement> attribute : request.getAsJsonObject("attributes").entrySet()) {
            String name = attribute.getKey();
            String value = attribute.getValue().getAsString();
            boolean changed = !value.equals(user.attributes.get(name));
            user.attributes.put(name, value);
            // A new email must be verified with a code sent to it
            if ("email".equals(name) && changed) {
                user.attributeCodes.put("email", newCode(SIGN_UP_CODE_LIFETIME_MILLIS));
                deliveries.add(delivery("email", value));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("codeDeliveryDetailsList", deliveries);
        return reply;
    }

    private JsonObject verifyUserAttribute(JsonObject request) throws Refusal {
        User user = signedIn(string(request, "accessToken"));
        String name = string(request, "attributeName");
        check(user.attributeCodes.get(name), string(request, "code"));
        user.attributeCodes.remove(name);
        return new JsonObject();
    }

    private JsonObject globalSignOut(JsonObject request) throws Refusal {
        User user = signedIn(string(request, "accessToken"));
        accessTokens.values().removeIf(session -> session.username.equals(user.username));
        refreshTokens.values().removeIf(username -> username.equals(user.username));
        return new JsonObject();
    }

    private User existing(String username) throws Refusal {
        User user = server.user(username);
        if (user == null) {
            throw new Refusal("UserNotFoundException", "User does not exist.");
        }
        return user;
    }

    private User signedIn(String accessToken) throws Refusal {
        Session session = accessTokens.get(accessToken);
        if (session == null) {
            throw new Refusal("NotAuthorizedException", "Invalid Access Token");
        }
        if (session.expiresAt < System.currentTimeMillis()) {
            throw new Refusal("NotAuthorizedException", "Access Token has expired");
        }
        return existing(session.username);
    }

    private static void check(User.Code code, String value) throws Refusal {
        if (code == null || !code.value.equals(value)) {
            throw new Refusal("CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        if (code.expired()) {
            throw new Refusal("ExpiredCodeException", "Invalid code provided, please request a code again.");
        }
    }

    private User.Code newCode(long lifetimeMillis) {
        return new User.Code(String.format("%06d", random.nextInt(1_000_000)), System.currentTimeMillis() + lifetimeMillis);
    }

    /**
     * {idToken, accessToken, expiresIn}: a new ID token with the user's current attributes and a
     * new access token, both valid for an hour.
     */
    private JsonObject tokens(User user) {
        long now = System.currentTimeMillis();
        // The ID token's times are read on the phone, whose clock may differ from the service's
        long issued = (now + clockOffsetMillis) / 1000 * 1000;
        com.auth0.jwt.JWTCreator.Builder idToken = JWT.create()
                .withKeyId(KEY_ID)
                .withClaim("cognito:username", user.username)
                .withSubject(user.sub)
                .withIssuedAt(new Date(issued))
                .withExpiresAt(new Date(issued + TOKEN_LIFETIME_MILLIS));
        // Attributes the user doesn't have are left out, as Cognito does
        for (String name : new String[]{"email", "given_name", "family_name", "custom:country", "phone_number",
                "custom:userInstitution"}) {
            if (user.attributes.containsKey(name)) {
                idToken.withClaim(name, user.attributes.get(name));
            }
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, new Session(user.username, now + TOKEN_LIFETIME_MILLIS));
        JsonObject reply = new JsonObject();
        reply.addProperty("idToken", idToken.sign(algorithm));
        reply.addProperty("accessToken", accessToken);
        reply.addProperty("expiresIn", TOKEN_LIFETIME_MILLIS / 1000);
        return reply;
    }

    /**
     * {attributeName, destination (masked, e.g. j***@e***.com), deliveryMedium: "EMAIL"}.
     */
    private static JsonObject delivery(String attributeName, String email) {
        String destination = email == null ? "" : email;
        int at = destination.indexOf('@');
        if (at > 0) {
            String domain = destination.substring(at + 1);
            int dot = domain.lastIndexOf('.');
            destination = destination.charAt(0) + "***@" + (domain.isEmpty() ? "" : domain.charAt(0) + "***")
                    + (dot > 0 ? domain.substring(dot) : "");
        }
        JsonObject details = new JsonObject();
        details.addProperty("attributeName", attributeName);
        details.addProperty("destination", destination);
        details.addProperty("deliveryMedium", "EMAIL");
        return details;
    }

    /** Unsigned big-endian bytes of the number, Base64url without padding. */
    private static String base64Url(BigInteger number) {
        byte[] bytes = number.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            bytes = java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
