// Stand-in for the app's backend: the microservices on 1443 (licences, service status, user data,
// terms, notifications, feedback, diagnostics reports), the orders service on 1442 and the share
// platform on 1441. One endpoint per path; every name of the app on a port reaches the same one.
package standin;

import static standin.StandInServer.PORT_MICROSERVICES;
import static standin.StandInServer.PORT_ORDERS;
import static standin.StandInServer.PORT_SHARE;
import static standin.StandInServer.ok;
import static standin.StandInServer.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Requests name the user with "username"; an unknown user, or one whose password the backend
 * doesn't hold, gets 401 (the app then sends the password with /up). Endpoints whose reply the
 * app doesn't read answer an encrypted "{}".
 */
final class Backend {

    /**
     * Licences the platform sells: id, name, kind. /lb lists the user's held ones as available and
     * the others as missing.
     */
    static final String[][] LICENCES = {
            {"D_GLUCOSE_D_FRUCTOSE", "Analisi D-Glucosio + D-Fruttosio", "wine"},
            {"TOTAL_SO2", "Analisi SO2 Totale", "wine"},
            {"L_MALIC_ACID", "Analisi Acido L-Malico", "wine"},
            {"L_LACTIC_ACID", "Analisi Acido L-Lattico", "wine"},
            {"ACETIC_ACID", "Analisi Acido Acetico", "wine"},
            {"FREE_SO2", "Analisi SO2 Libera", "wine"},
            {"TARTARIC_ACID", "Analisi Acido Tartarico", "wine"},
            {"ANTHOCYANINS", "Analisi Antociani", "wine"},
            {"APA_ORGANIC", "Analisi APA: Azoto Alfa-Amminico", "wine"},
            {"APA_INORGANIC", "Analisi APA: Azoto Ammoniacale", "wine"},
            {"PH", "Analisi pH", "wine"},
            {"TOTAL_ACIDITY", "Analisi Acidit\u00e0 Totale", "wine"},
            {"ETHANOL", "Analisi Etanolo", "wine"},
            {"IPT", "Analisi IPT (Polifenoli)", "wine"},
            {"GLUCOSE_FRUCTOSE_SUCROSE", "Analisi D-Glucosio + D-Fruttosio + Saccarosio", "wine"},
            {"WAT", "Analisi WAT", "wine"},
            {"ACETALDEHYDE", "Analisi Acetaldeide", "wine"},
            {"color", "Analisi colore", "all"},
            {"cielab", "Analisi CIELab", "all"},
            {"TOTAL_SO2_BEER", "Analisi SO2 Totale Birra", "beer"},
            {"ETHANOL_BEER", "Analisi Etanolo Birra", "beer"},
            {"TOTAL_ACIDITY_OIL", "Analisi Acidit\u00e0 Totale", "oil"},
            {"D_GLUCOSE_D_FRUCTOSE_TOMATO", "Analisi D-Glucosio + D-Fruttosio", "tomato"},
            {"COD_L_WWAT", "Analisi COD Low", "wwat"},
    };

    /** Paths of the diagnostic server's reports (the envelope key is the path's name). */
    static final String[] REPORT_PATHS = {"de", "dba", "dt1", "dt2", "ddk", "drf", "dgi", "dlo", "dr"};

    private Backend() {
    }

    static void addRoutes(StandInServer s) {
        int p = PORT_MICROSERVICES;
        s.route(p, "/up", "up", plain -> {
            JsonObject request = object(plain);
            User user = s.user(string(request, "username"));
            String password = string(request, "password");
            if (user == null || password.isEmpty()) {
                return status(401);
            }
            if (user.password == null) {
                user.password = password;
            }
            return user.password.equals(password) ? ok("{}") : status(401);
        });
        s.route(p, "/gb", "u", plain -> {
            User user = known(s, plain);
            if (user == null) {
                return status(401);
            }
            JsonArray reply = new JsonArray();
            reply.add(statusObject("backup_status", "backup", "WINE", user.backup));
            JsonObject upload = new JsonObject();
            upload.addProperty("upload_disabled", false);
            reply.add(upload);
            return ok(reply);
        });
        s.route(p, "/gvs", "u", plain -> {
            User user = known(s, plain);
            if (user == null) {
                return status(401);
            }
            JsonArray reply = new JsonArray();
            reply.add(statusObject("vip_status", "vip", "GOLD", user.gold));
            return ok(reply);
        });
        s.route(p, "/gsr", "u", plain -> {
            User user = known(s, plain);
            if (user == null) {
                return status(401);
            }
            JsonArray reply = new JsonArray();
            reply.add(statusObject("smart_ring_status", "smart_ring", "WINE", user.smartRing));
            return ok(reply);
        });
        s.route(p, "/lb", "l", plain -> {
            User user = known(s, plain);
            if (user == null) {
                return status(401);
            }
            JsonArray available = new JsonArray();
            JsonArray missing = new JsonArray();
            for (String[] licence : LICENCES) {
                (user.licences.contains(licence[0]) ? available : missing).add(licence(licence));
            }
            for (String id : user.licences) {
                if (!isListed(id)) {
                    available.add(licence(new String[]{id, id, "wine"}));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("availableLicenses", available);
            reply.add("missingLicenses", missing);
            return ok(reply);
        });
        s.route(p, "/uc", "uc", plain -> {
            JsonObject request = object(plain);
            User user = known(s, request);
            if (user == null) {
                return status(401);
            }
            user.country = string(request, "userCountry");
            return ok("{}");
        });
        s.route(p, "/guc", "guc", plain -> {
            User user = known(s, plain);
            if (user == null) {
                return status(401);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("userCountry", user.country);
            return ok(reply);
        });
        s.route(p, "/uud", "uud", plain -> {
            JsonObject request = object(plain);
            User user = known(s, request);
            if (user == null) {
                return status(401);
            }
            user.firstName = string(request, "userFirstName");
            user.lastName = string(request, "userLastName");
            user.email = string(request, "userEmail");
            user.institution = string(request, "userInstitution");
            user.phone = string(request, "userPhone");
            user.country = string(request, "userCountry");
            return ok("{}");
        });
        // "All your data will be deleted": the user's backed-up results go with the request
        s.route(p, "/dd", "dd", plain -> {
            User user = known(s, plain);
            if (user != null) {
                s.backups.removeIf(record -> record.ownerUuid.equals(user.uuid));
            }
            return stored(s, plain, s.deleteRequests);
        });
        s.route(p, "/gud", "un", plain -> {
            User user = known(s, plain);
            if (user == null) {
                return status(401);
            }
            JsonObject data = new JsonObject();
            data.addProperty("username", user.username);
            data.addProperty("user_phone", user.phone);
            JsonArray reply = new JsonArray();
            reply.add(data);
            return ok(reply);
        });
        s.route(p, "/upn", "upn", plain -> {
            JsonObject request = object(plain);
            User user = known(s, request);
            if (user == null) {
                return status(401);
            }
            user.phone = string(request, "user_phone");
            return ok("{}");
        });
        s.route(p, "/gc", "e", plain -> {
            User user = known(s, plain);
            if (user == null) {
                return status(401);
            }
            // One entry per kind: the version of the last conditions accepted for it
            JsonObject byKind = new JsonObject();
            for (String accepted : user.acceptedConditions) {
                JsonObject conditions = object(accepted);
                byKind.addProperty(string(conditions, "kind"), string(conditions, "version"));
            }
            JsonArray list = new JsonArray();
            for (String kind : byKind.keySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("kind", kind);
                entry.addProperty("version", byKind.get(kind).getAsString());
                list.add(entry);
            }
            JsonObject reply = new JsonObject();
            reply.add("accepted_conditions", list);
            return ok(reply);
        });
        s.route(p, "/utc", "utc", plain -> {
            JsonObject request = object(plain);
            User user = known(s, request);
            if (user == null) {
                return status(401);
            }
            if (string(request, "kind").isEmpty() || string(request, "version").isEmpty()) {
                return status(422);
            }
            user.acceptedConditions.add(plain);
            return ok("{}");
        });
        s.route(p, "/ua", "ua", plain -> {
            User user = known(s, plain);
            if (user == null) {
                return status(401);
            }
            user.appVersions.add(plain);
            return ok("{}");
        });
        s.route(p, "/ud", "ud", plain -> known(s, plain) == null ? status(401) : ok("{}"));
        s.route(p, "/ft", "ft", plain -> {
            JsonObject request = object(plain);
            User user = known(s, request);
            if (user == null) {
                return status(401);
            }
            user.fcmTokens.add(string(request, "token"));
            return ok("{}");
        });
        s.route(p, "/gt", "e", plain -> {
            User user = s.userByEmail(string(object(plain), "email"));
            if (user == null || user.password == null) {
                return status(401);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("uuid", user.uuid);
            return ok(reply);
        });
        s.route(p, "/unot", "unot", plain -> {
            JsonObject request = object(plain);
            String uuid = string(request, "notification_uuid");
            if (uuid.isEmpty()) {
                return status(422);
            }
            s.openedNotifications.put(uuid, string(request, "outcome"));
            return ok("{}");
        });
        s.route(p, "/fb", "fb", plain -> stored(s, plain, s.feedback));
        s.route(p, "/ra", "ra", plain -> stored(s, plain, s.assistanceRequests));
        // The app posts a plain {} and reads the decrypted flag
        s.route(p, "/lfp", null, plain -> ok(s.ledsFingerprintTest));
        for (String path : REPORT_PATHS) {
            s.route(p, "/" + path, path, plain -> {
                s.reports.add(new StandInServer.Report("/" + path, plain));
                return ok("{}");
            });
        }

        s.route(PORT_ORDERS, "/c4", "c", plain -> known(s, plain) == null ? status(401) : ok(s.catalogue));
        s.route(PORT_ORDERS, "/o", "r", plain -> stored(s, plain, s.orders));
        s.route(PORT_SHARE, "/r", "r", plain -> stored(s, plain, s.invitations));
    }

    /**
     * The catalogue the app ships for demo mode (src/main/assets/metadata_products_v4.json, or the
     * file named by -Dstandin.catalogue=), compacted to one line; "{}" when there is none.
     */
    static String loadCatalogue() throws IOException {
        File file = new File(System.getProperty("standin.catalogue", "src/main/assets/metadata_products_v4.json"));
        if (!file.isFile()) {
            return "{}";
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).toString();
    }

    /**
     * Keeps the request of a known user in list.
     */
    private static StandInServer.Reply stored(StandInServer s, String plain, java.util.List<JsonObject> list) {
        JsonObject request = object(plain);
        if (known(s, request) == null) {
            return status(401);
        }
        list.add(request);
        return ok("{}");
    }

    /**
     * The user named by the request's "username" when the backend holds a password for them,
     * else null.
     */
    static User known(StandInServer s, String plain) {
        return known(s, object(plain));
    }

    static User known(StandInServer s, JsonObject request) {
        User user = s.user(string(request, "username"));
        return user == null || user.password == null ? null : user;
    }

    /**
     * {name: "{\"list\":[{kind, active, date}]}"}: the status JSON as text, with one entry when
     * the user holds the service and none when not.
     */
    private static JsonObject statusObject(String name, String list, String kind, User.Service service) {
        JsonArray entries = new JsonArray();
        if (service != null) {
            JsonObject entry = new JsonObject();
            entry.addProperty("kind", kind);
            entry.addProperty("active", Boolean.toString(service.active));
            entry.addProperty("date", service.date);
            entries.add(entry);
        }
        JsonObject status = new JsonObject();
        status.add(list, entries);
        JsonObject object = new JsonObject();
        object.addProperty(name, status.toString());
        return object;
    }

    private static JsonObject licence(String[] licence) {
        JsonObject object = new JsonObject();
        object.addProperty("license_id", licence[0]);
        object.addProperty("license_name", licence[1]);
        object.addProperty("license_kind", licence[2]);
        return object;
    }

    private static boolean isListed(String id) {
        for (String[] licence : LICENCES) {
            if (licence[0].equals(id)) {
                return true;
            }
        }
        return false;
    }

    static JsonObject object(String plain) {
        return JsonParser.parseString(plain).getAsJsonObject();
    }

    /** The string value of name in object, "" when absent or null. */
    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
