/*
 * Downloads the JSON Web Key Set from the configured URL on a background thread, finds the key
 * whose kid matches, and builds an RSA public key from its modulus n and exponent e. The caller
 * receives a Future, and a network, parse or lookup error comes out of Future.get as an
 * ExecutionException.
 */
package com.calrerio.smart_analysis.utils.cognito;

import android.util.Base64;

import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class JWTHelper {
    /**
     * A single thread, so key fetches run one at a time in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static Future<RSAPublicKey> getPublicKey(String kid) {
        return executor.submit(new Callable<RSAPublicKey>() {
            @Override
            public RSAPublicKey call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(ConstantsAndUtils.COGNITO_JWKS_URL).openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                InputStream responseStream = connection.getInputStream();
                ObjectMapper mapper = new ObjectMapper();
                // Takes the "keys" array from the JWKS response.
                JsonNode keysNode = mapper.readTree(responseStream).get("keys");

                // Each call downloads and scans the whole set again, with no caching between
                // calls.
                for (JsonNode key : keysNode) {
                    if (key.get("kid").asText().equals(kid)) {
                        String modulus = key.get("n").asText();
                        String exponent = key.get("e").asText();

                        // JWK values are base64url without padding or line breaks, which is why
                        // these flags are used.
                        byte[] modulusBytes = Base64.decode(modulus, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        byte[] exponentBytes = Base64.decode(exponent, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                        // Signum 1 reads the bytes as an unsigned big-endian number, so a modulus
                        // whose first byte has its high bit set does not turn negative.
                        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes));
                        return (RSAPublicKey) keyFactory.generatePublic(spec);
                    }
                }
                // Reached when no key carries the requested kid.
                throw new Exception("Public key not found for kid: " + kid);
            }
        });
    }

}
