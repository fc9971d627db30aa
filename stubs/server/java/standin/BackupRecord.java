// Stand-in for the app's backend: one analysis record as the stand-in results backup service
// keeps it (what /pb and /eb were sent).
package standin;

import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The record's data is kept as sent: Base64 of the encrypted record JSON.
 */
public class BackupRecord {

    /** Numeric record token, given by /pb; the app pages downloads by it. */
    public final long token;
    /** The owner's backup uuid (User.uuid). */
    public final String ownerUuid;
    public final String kind;
    public final String sessionIdentifier;
    public final String appVersion;
    public final String userRole;
    /** Base64(encrypted record JSON), as in the last /pb or /eb. */
    public volatile String data;
    /** Set when the app reports the record deleted; deleted records are no longer served. */
    public volatile boolean deleted;

    public BackupRecord(long token, String ownerUuid, String kind, String sessionIdentifier, String appVersion,
                        String userRole, String data) {
        this.token = token;
        this.ownerUuid = ownerUuid;
        this.kind = kind;
        this.sessionIdentifier = sessionIdentifier;
        this.appVersion = appVersion;
        this.userRole = userRole;
        this.data = data;
    }

    /**
     * The record JSON the app serialized (Base64-decoded, then decrypted), or "" when it can't be
     * read.
     */
    public String recordJson() {
        try {
            return NetworkCommunicationUtils.decryptOtaRequest(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * The record's finalResults text, or "" when there is none.
     */
    public String finalResults() {
        try {
            JsonObject record = JsonParser.parseString(recordJson()).getAsJsonObject();
            return record.has("finalResults") && !record.get("finalResults").isJsonNull()
                    ? record.get("finalResults").getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * A Base64 record payload as the app builds it (record JSON, encrypted, Base64-encoded), for
     * tests that put records on the server.
     */
    public static String encode(String recordJson) {
        String encrypted = NetworkCommunicationUtils.encryptOtaRequest(recordJson);
        return Base64.getEncoder().encodeToString(encrypted.getBytes(StandardCharsets.UTF_8));
    }
}
