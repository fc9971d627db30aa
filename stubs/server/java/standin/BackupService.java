// Stand-in for the app's backend: the results backup service on 1345 (/gbn, /gb pages, /pb, /eb,
// /ch, /rr, /del). Records are kept as the app sends them; the md5 and token rules are the ones the
// app's SyncDbBackupWithMicroserviceService2 checks.
package standin;

import static org.apache.commons.codec.digest.DigestUtils.md5Hex;
import static standin.Backend.object;
import static standin.Backend.string;
import static standin.StandInServer.PORT_BACKUP;
import static standin.StandInServer.ok;
import static standin.StandInServer.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests name the user by backup uuid. Downloads (/gbn, /gb, /rr, /ch) need an active backup
 * service; uploads (/pb, /eb) are refused when the user's uploads are disabled. Record tokens are
 * numbers given in upload order; a download page holds the next PAGE_SIZE records after
 * lastOwnedId. Refusals are 422.
 */
final class BackupService {

    static final int PAGE_SIZE = 10;

    private BackupService() {
    }

    static void addRoutes(StandInServer s) {
        int p = PORT_BACKUP;
        s.route(p, "/gbn", "r", plain -> {
            JsonObject request = object(plain);
            User user = backupUser(s, request);
            if (user == null) {
                return status(422);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("number", after(s, user, Long.parseLong(string(request, "lastOwnedId"))).size());
            return ok(reply);
        });
        s.route(p, "/gb", "r", plain -> {
            JsonObject request = object(plain);
            User user = backupUser(s, request);
            if (user == null) {
                return status(422);
            }
            List<BackupRecord> records = after(s, user, Long.parseLong(string(request, "lastOwnedId")));
            JsonObject page = page(records.subList(0, Math.min(PAGE_SIZE, records.size())));
            if (s.wrongMd5Pages > 0) {
                s.wrongMd5Pages--;
                page.addProperty("md5", md5Hex("wrong"));
            }
            return ok(page);
        });
        s.route(p, "/rr", "rr", plain -> {
            JsonObject request = object(plain);
            User user = backupUser(s, request);
            BackupRecord record = user == null ? null : owned(s, user, string(request, "recordToken"));
            if (record == null) {
                return status(422);
            }
            return ok(page(List.of(record)));
        });
        s.route(p, "/ch", "ch", plain -> {
            JsonObject request = object(plain);
            User user = backupUser(s, request);
            if (user == null) {
                return status(422);
            }
            // hashes is JSON text: [{idInDatabaseBackupMicroservice, finalResultsHash}]
            List<String> changed = new ArrayList<>();
            for (var element : JsonParser.parseString(string(request, "hashes")).getAsJsonArray()) {
                JsonObject hash = element.getAsJsonObject();
                String token = string(hash, "idInDatabaseBackupMicroservice");
                BackupRecord record = owned(s, user, token);
                if (record != null && !md5Hex(record.finalResults()).equalsIgnoreCase(string(hash, "finalResultsHash"))) {
                    changed.add(token);
                }
            }
            return ok(String.join(",", changed));
        });
        s.route(p, "/pb", "r", plain -> {
            JsonObject request = object(plain);
            User user = s.userByUuid(string(request, "uuid"));
            String data = string(request, "backup");
            if (user == null || data.isEmpty()
                    || !md5Hex(data).equalsIgnoreCase(string(request, "md5"))) {
                return status(422);
            }
            BackupRecord record = new BackupRecord(s.nextRecordToken.getAndIncrement(), user.uuid,
                    string(request, "kind"), string(request, "sessionIdentifier"), string(request, "appVersion"),
                    string(request, "userRole"), data);
            s.backups.add(record);
            JsonObject reply = new JsonObject();
            reply.addProperty("uuid", Long.toString(record.token));
            return ok(reply);
        });
        s.route(p, "/eb", "eb", plain -> {
            JsonObject request = object(plain);
            User user = s.userByUuid(string(request, "uuid"));
            BackupRecord record = user == null ? null : owned(s, user, string(request, "recordToken"));
            String data = string(request, "backup");
            if (record == null || data.isEmpty()
                    || !md5Hex(data).equalsIgnoreCase(string(request, "md5"))) {
                return status(422);
            }
            record.data = data;
            JsonObject reply = new JsonObject();
            reply.addProperty("uuid", Long.toString(record.token));
            return ok(reply);
        });
        s.route(p, "/del", "del", plain -> {
            JsonObject request = object(plain);
            User user = s.userByUuid(string(request, "uuid"));
            if (user == null) {
                return status(422);
            }
            // Tokens the user doesn't own, or that are gone already, are passed over
            for (String token : string(request, "recordTokens").split(",")) {
                BackupRecord record = owned(s, user, token.trim());
                if (record != null) {
                    record.deleted = true;
                }
            }
            return ok("{}");
        });
    }

    /**
     * The user of the request's uuid when their backup service is active, else null.
     */
    private static User backupUser(StandInServer s, JsonObject request) {
        User user = s.userByUuid(string(request, "uuid"));
        return user != null && user.backup != null && user.backup.active ? user : null;
    }

    /**
     * The user's records not deleted, with a token above lastOwnedId, in token order.
     */
    private static List<BackupRecord> after(StandInServer s, User user, long lastOwnedId) {
        List<BackupRecord> list = new ArrayList<>();
        for (BackupRecord record : s.backups) {
            if (record.ownerUuid.equals(user.uuid) && !record.deleted && record.token > lastOwnedId) {
                list.add(record);
            }
        }
        list.sort((a, b) -> Long.compare(a.token, b.token));
        return list;
    }

    /**
     * The user's record (not deleted) with that token, or null.
     */
    private static BackupRecord owned(StandInServer s, User user, String token) {
        try {
            BackupRecord record = s.backup(Long.parseLong(token));
            return record != null && !record.deleted && record.ownerUuid.equals(user.uuid) ? record : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * {"md5": md5 of the compact JSON text of the backup array, "backup": [{record_token, data}]}.
     */
    private static JsonObject page(List<BackupRecord> records) {
        JsonArray backup = new JsonArray();
        for (BackupRecord record : records) {
            JsonObject entry = new JsonObject();
            entry.addProperty("record_token", Long.toString(record.token));
            entry.addProperty("data", record.data);
            backup.add(entry);
        }
        JsonObject page = new JsonObject();
        page.addProperty("md5", md5Hex(backup.toString()));
        page.add("backup", backup);
        return page;
    }
}
