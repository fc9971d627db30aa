// Stand-in for the app's backend: one user account as the stand-in server holds it (the sign-in
// service's user and the microservices' data about that user). Tests read and set these fields.
package standin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fields are public so that tests can read and set them; collections are thread-safe and scalar
 * fields volatile, because the server's threads read and write them too.
 */
public class User {

    /**
     * A service the user may hold (backup, gold, smart ring): whether it is active and the date
     * (epoch ms) it was bought or renewed.
     */
    public static final class Service {
        public final boolean active;
        public final long date;

        public Service(boolean active, long date) {
            this.active = active;
            this.date = date;
        }
    }

    /**
     * A confirmation code the sign-in service sent, valid until expiresAt (epoch ms).
     */
    public static final class Code {
        public final String value;
        public volatile long expiresAt;

        Code(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        /**
         * Makes the code expired, so that using it gives ExpiredCodeException.
         */
        public void expire() {
            expiresAt = 0;
        }

        boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    // Sign-in service

    public final String username;
    /**
     * The password the sign-in service checks. null: the backend holds no password for this user,
     * so its endpoints answer 401 until the app sends one with /up.
     */
    public volatile String password;
    public volatile boolean confirmed;
    /**
     * Attributes as the sign-in service keeps them (email, given_name, family_name,
     * custom:country, phone_number, custom:userInstitution, custom:kind, ...).
     */
    public final Map<String, String> attributes = new ConcurrentHashMap<>();
    public final String sub = UUID.randomUUID().toString();
    /** Code of the last sign-up confirmation sent, or null. */
    public volatile Code signUpCode;
    /** Code of the last password reset sent, or null. */
    public volatile Code resetCode;
    /** Code of the last attribute verification sent, by attribute name (e.g. "email"). */
    public final Map<String, Code> attributeCodes = new ConcurrentHashMap<>();

    // Microservices

    /** The user's id on the results backup service (answered by /gt). */
    public volatile String uuid = UUID.randomUUID().toString();
    public volatile String firstName = "";
    public volatile String lastName = "";
    public volatile String email = "";
    public volatile String institution = "";
    public volatile String phone = "";
    public volatile String country = "";
    /** Ids of the licences the user holds (see Licences for names and kinds). */
    public final Set<String> licences = ConcurrentHashMap.newKeySet();
    /** Backup service (kind WINE), or null when the user never had it. */
    public volatile Service backup;
    /** Gold package (kind GOLD), or null when the user never had it. */
    public volatile Service gold;
    /** Smart ring test service (kind WINE), or null when the user never had it. */
    public volatile Service smartRing;
    /** Accepted-conditions JSON texts received with /utc, oldest first. */
    public final List<String> acceptedConditions = new CopyOnWriteArrayList<>();
    /** App-version JSON texts received with /ua. */
    public final List<String> appVersions = new CopyOnWriteArrayList<>();
    /** Push-notification tokens received. */
    public final List<String> fcmTokens = new CopyOnWriteArrayList<>();

    public User(String username) {
        this.username = username;
    }

    /**
     * Fills the microservices' profile from the sign-in attributes (as at sign-up).
     */
    void copyProfileFromAttributes() {
        firstName = attributes.getOrDefault("given_name", "");
        lastName = attributes.getOrDefault("family_name", "");
        email = attributes.getOrDefault("email", "");
        institution = attributes.getOrDefault("custom:userInstitution", "");
        phone = attributes.getOrDefault("phone_number", "");
        country = attributes.getOrDefault("custom:country", "");
    }
}
