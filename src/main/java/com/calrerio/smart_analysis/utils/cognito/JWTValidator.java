/*
 * Checks a JWT's signature against the public key that the JWKS lists under the kid in the token
 * header. The header is decoded first, without verification, to get the kid; the key fetch then
 * starts, and verification waits for the key on this class's own thread. The callback reports the
 * result.
 */
package com.calrerio.smart_analysis.utils.cognito;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class JWTValidator {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface TokenValidationCallback {
        void onSuccess(DecodedJWT decodedJWT);
        void onError(Exception e);
    }

    public static void validateToken(String token, TokenValidationCallback callback)  {
        // A malformed token throws here, on the caller's thread, rather than reaching the
        // callback.
        DecodedJWT jwt = JWT.decode(token);
        String kid = jwt.getKeyId();

        Future<RSAPublicKey> publicKeyFuture = com.calrerio.smart_analysis.utils.cognito.JWTHelper.getPublicKey(kid);
        // The blocking wait for the key runs on this executor, so the calling thread returns at
        // once.
        executor.submit(() -> verifyToken(publicKeyFuture, token, callback));
    }

    private static void verifyToken(Future<RSAPublicKey> publicKeyFuture, String token, TokenValidationCallback callback) {
        try {
            RSAPublicKey publicKey = publicKeyFuture.get();
            // Null private key, because this key is used only to verify.
            Algorithm algorithm = Algorithm.RSA256(publicKey, null);
            JWTVerifier verifier = JWT.require(algorithm).build();
            // Checks the RS256 signature and, by the library's default, time claims such as exp;
            // no issuer or audience is required.
            DecodedJWT jwt = verifier.verify(token);

            // Runs on the executor thread, so the callback must move any UI work to the main
            // thread itself.
            callback.onSuccess(jwt);
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
