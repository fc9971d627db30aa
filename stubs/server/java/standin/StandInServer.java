// Stand-in for the app's backend: the one small server that the app's literal
// https://<name>.example:<port>/<path> URLs reach when every name resolves to this machine
// (stubs/hosts). It serves the microservices (HTTPS on 1443, 1442, 1441, 1345), the sign-in
// service and its key set, the connectivity probe (TCP 1053), FTP documents (2121) and SFTP
// uploads (2222), on 127.0.0.1 only, keeping in memory what it is sent.
package standin;

import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start it with start(dataDir) (tests) or main (alone). Every POST of the microservices carries a
 * one-field JSON envelope {"key": encryptOtaRequest(plain)}; the reply of a 200 is
 * encryptOtaRequest(plain reply) on one line. A user the server doesn't know, or whose password it
 * doesn't hold, gets 401; a request it can't take (wrong envelope, bad JSON, md5 mismatch, unknown
 * record) gets 422. The sign-in service (/cognito/...) and the key set speak plain JSON.
 *
 * TLS: the key store stubs/server/stand-in.p12 (password "stand-in") holds a self-signed
 * certificate for every name in stubs/hosts, made once with
 *   keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 9000
 *     -dname "CN=stand-in" -ext "SAN=dns:...,dns:..." -storetype PKCS12
 *     -keystore stand-in.p12 -storepass stand-in -keypass stand-in
 * plus the same certificate as a trusted entry (alias stand-in-trusted), so that the file also
 * serves as the app JVM's trust store. Another key store can be named with -Dstandin.keystore=.
 */
public final class StandInServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT_MICROSERVICES = 1443;
    public static final int PORT_ORDERS = 1442;
    public static final int PORT_SHARE = 1441;
    public static final int PORT_BACKUP = 1345;
    public static final int PORT_PROBE = 1053;
    public static final int PORT_FTP = 2121;
    public static final int PORT_SFTP = 2222;

    static final String KEYSTORE_PASSWORD = "stand-in";

    /**
     * One request the server received: port, path, envelope key, decrypted content (the raw body
     * for the sign-in service and /lfp) and the status it answered.
     */
    public static final class Received {
        public final int port;
        public final String path;
        public final String key;
        public final String plain;
        public final int status;

        Received(int port, String path, String key, String plain, int status) {
            this.port = port;
            this.path = path;
            this.key = key;
            this.plain = plain;
            this.status = status;
        }

        @Override
        public String toString() {
            return status + " " + port + path + (key != null ? " [" + key + "] " : " ") + plain;
        }
    }

    /**
     * A diagnostics or error report the app uploaded: the path it was posted to and its content.
     */
    public static final class Report {
        public final String path;
        public final String content;

        Report(String path, String content) {
            this.path = path;
            this.content = content;
        }
    }

    /**
     * The answer of an endpoint: status and plain body, encrypted on the way out unless plain.
     */
    static final class Reply {
        final int status;
        final String body;
        final boolean encrypted;

        Reply(int status, String body, boolean encrypted) {
            this.status = status;
            this.body = body;
            this.encrypted = encrypted;
        }
    }

    static Reply ok(String plain) {
        return new Reply(200, plain, true);
    }

    static Reply ok(JsonElement plain) {
        return ok(plain.toString());
    }

    static Reply status(int code) {
        return new Reply(code, "", false);
    }

    static Reply json(int code, JsonElement body) {
        return new Reply(code, body.toString(), false);
    }

    /**
     * An endpoint: gets the decrypted request, gives the reply. An exception gives 422.
     */
    interface Endpoint {
        Reply handle(String plain) throws Exception;
    }

    private static final class Route {
        final String key;
        final Endpoint endpoint;

        Route(String key, Endpoint endpoint) {
            this.key = key;
            this.endpoint = endpoint;
        }
    }

    // Stored data

    final Map<String, User> users = new ConcurrentHashMap<>();
    final List<BackupRecord> backups = new CopyOnWriteArrayList<>();
    final AtomicLong nextRecordToken = new AtomicLong(1);
    final List<JsonObject> orders = new CopyOnWriteArrayList<>();
    final List<JsonObject> feedback = new CopyOnWriteArrayList<>();
    final List<JsonObject> assistanceRequests = new CopyOnWriteArrayList<>();
    final List<JsonObject> invitations = new CopyOnWriteArrayList<>();
    final List<JsonObject> deleteRequests = new CopyOnWriteArrayList<>();
    final Map<String, String> openedNotifications = new ConcurrentHashMap<>();
    final List<Report> reports = new CopyOnWriteArrayList<>();
    final List<Received> requests = new CopyOnWriteArrayList<>();
    volatile String ledsFingerprintTest = "0";
    volatile int wrongMd5Pages;
    volatile String catalogue = "{}";

    // Running parts

    private final File dataDir;
    private final Map<Integer, Map<String, Route>> routes = new HashMap<>();
    private final List<HttpsServer> httpsServers = new ArrayList<>();
    private ExecutorService executor;
    private final CognitoService cognito = new CognitoService(this);
    private final FileServers fileServers;
    private volatile boolean verbose;

    private StandInServer(File dataDir) {
        this.dataDir = dataDir;
        this.fileServers = new FileServers(this, dataDir);
        Backend.addRoutes(this);
        BackupService.addRoutes(this);
    }

    /**
     * Starts every listener with its files in a new temporary folder.
     */
    public static StandInServer start() throws IOException {
        return start(null);
    }

    /**
     * Starts every listener. dataDir (made if missing) holds the FTP documents (ftp/) and the SFTP
     * uploads (sftp/); null means a new temporary folder. Documents already there are served as
     * they are; missing ones are written. Fails if a port is taken.
     */
    public static StandInServer start(File dataDir) throws IOException {
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("stand-in").toFile();
        }
        dataDir.mkdirs();
        StandInServer server = new StandInServer(dataDir);
        try {
            server.startListeners();
        } catch (IOException | RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void startListeners() throws IOException {
        catalogue = Backend.loadCatalogue();
        SSLContext sslContext = sslContext();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-http");
            thread.setDaemon(true);
            return thread;
        });
        for (int port : new int[]{PORT_MICROSERVICES, PORT_ORDERS, PORT_SHARE, PORT_BACKUP}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, port), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server.setExecutor(executor);
            server.createContext("/", exchange -> handle(exchange, port));
            server.start();
            httpsServers.add(server);
        }
        fileServers.start();
    }

    /**
     * Stops every listener. The stored data stays readable.
     */
    public void stop() {
        for (HttpsServer server : httpsServers) {
            server.stop(0);
        }
        httpsServers.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
        fileServers.stop();
    }

    private static SSLContext sslContext() throws IOException {
        File file = new File(System.getProperty("standin.keystore", "stubs/server/stand-in.p12"));
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Key store " + file + " unusable", e);
        }
    }

    void route(int port, String path, String envelopeKey, Endpoint endpoint) {
        routes.computeIfAbsent(port, p -> new HashMap<>()).put(path, new Route(envelopeKey, endpoint));
    }

    private void handle(HttpExchange exchange, int port) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = read(exchange.getRequestBody());
            if (port == PORT_MICROSERVICES && "GET".equals(method) && path.endsWith("/.well-known/jwks.json")) {
                send(exchange, port, path, null, "", cognito.jwks());
                return;
            }
            if (port == PORT_MICROSERVICES && "POST".equals(method) && path.startsWith("/cognito/")) {
                send(exchange, port, path, null, body, cognito.handle(path.substring("/cognito/".length()), body));
                return;
            }
            Route route = routes.getOrDefault(port, Map.of()).get(path);
            if (route == null || !"POST".equals(method)) {
                send(exchange, port, path, null, body, status(route == null ? 404 : 405));
                return;
            }
            String plain = body;
            if (route.key != null) {
                plain = openEnvelope(body, route.key);
                if (plain == null) {
                    send(exchange, port, path, null, body, status(422));
                    return;
                }
            }
            Reply reply;
            try {
                reply = route.endpoint.handle(plain);
            } catch (Exception e) {
                if (verbose) {
                    System.out.println("stand-in: " + path + " refused: " + e);
                }
                reply = status(422);
            }
            send(exchange, port, path, route.key, plain, reply);
        } finally {
            exchange.close();
        }
    }

    /**
     * The decrypted content of {"key": "<encrypted>"}, or null when the body is not that envelope
     * or doesn't decrypt.
     */
    private static String openEnvelope(String body, String key) {
        try {
            JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
            if (envelope.size() != 1 || !envelope.has(key) || !envelope.get(key).isJsonPrimitive()) {
                return null;
            }
            String plain = NetworkCommunicationUtils.decryptOtaRequest(envelope.get(key).getAsString());
            return plain.isEmpty() ? null : plain;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void send(HttpExchange exchange, int port, String path, String key, String plain, Reply reply)
            throws IOException {
        requests.add(new Received(port, path, key, plain, reply.status));
        if (verbose) {
            System.out.println("stand-in: " + reply.status + " " + port + path);
        }
        byte[] bytes = (reply.encrypted ? NetworkCommunicationUtils.encryptOtaRequest(reply.body) : reply.body)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.encrypted ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    // Java API for tests

    public File dataDir() {
        return dataDir;
    }

    /** The folder the FTP documents are served from (DOCUMENTS_FTP_FOLDER_ELEMENT). */
    public File ftpDocumentsDir() {
        return fileServers.documentsDir();
    }

    /** The SFTP remote folder the app's uploads land in. */
    public File sftpUploadDir() {
        return fileServers.uploadDir();
    }

    /** Prints one line per request on System.out. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Adds a confirmed user whose profile (and sign-in attributes email, given_name,
     * family_name, custom:country, phone_number) is empty but for email = username. password null
     * makes the backend answer 401 until the app sends the password with /up.
     */
    public User addUser(String username, String password) {
        User user = new User(username);
        user.password = password;
        user.confirmed = true;
        user.attributes.put("email", username);
        user.copyProfileFromAttributes();
        users.put(username, user);
        return user;
    }

    /**
     * Makes the sign-in service's clock run millis ahead of this machine's (negative: behind), as
     * when the phone's clock is wrong: the ID tokens it issues are then not valid yet, or expired.
     */
    public void setSignInClockOffset(long millis) {
        cognito.clockOffsetMillis = millis;
    }

    /** The user of that name, or null. */
    public User user(String username) {
        return username == null ? null : users.get(username);
    }

    /** The user whose profile email (or sign-in email, or username) is email, or null. */
    public User userByEmail(String email) {
        for (User user : users.values()) {
            if (email.equalsIgnoreCase(user.email) || email.equalsIgnoreCase(user.attributes.get("email"))
                    || email.equals(user.username)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose backup uuid is uuid, or null. */
    public User userByUuid(String uuid) {
        for (User user : users.values()) {
            if (user.uuid.equals(uuid)) {
                return user;
            }
        }
        return null;
    }

    /** Every backed-up record, deleted ones too. */
    public List<BackupRecord> backups() {
        return new ArrayList<>(backups);
    }

    /** The records of one backup uuid, deleted ones too. */
    public List<BackupRecord> backups(String ownerUuid) {
        List<BackupRecord> list = new ArrayList<>();
        for (BackupRecord record : backups) {
            if (record.ownerUuid.equals(ownerUuid)) {
                list.add(record);
            }
        }
        return list;
    }

    /** The record with that token, or null. */
    public BackupRecord backup(long token) {
        for (BackupRecord record : backups) {
            if (record.token == token) {
                return record;
            }
        }
        return null;
    }

    /**
     * Puts a record on the backup service as if another device had uploaded it (recordJson is the
     * record as the app serializes it, username already replaced by the uuid).
     */
    public BackupRecord addBackup(String ownerUuid, String sessionIdentifier, String recordJson) {
        String data = BackupRecord.encode(recordJson);
        BackupRecord record = new BackupRecord(nextRecordToken.getAndIncrement(), ownerUuid, "WINE",
                sessionIdentifier, "", "client", data);
        backups.add(record);
        return record;
    }

    /** Orders received with /o (decrypted requests). */
    public List<JsonObject> orders() {
        return new ArrayList<>(orders);
    }

    /** Feedback received with /fb. */
    public List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Assistance requests received with /ra. */
    public List<JsonObject> assistanceRequests() {
        return new ArrayList<>(assistanceRequests);
    }

    /** Invitations to the share platform received with /r. */
    public List<JsonObject> invitations() {
        return new ArrayList<>(invitations);
    }

    /** Requests to delete all of a user's data received with /dd. */
    public List<JsonObject> deleteRequests() {
        return new ArrayList<>(deleteRequests);
    }

    /** Notification uuid to outcome (e.g. "OPENED"), from /unot. */
    public Map<String, String> openedNotifications() {
        return new HashMap<>(openedNotifications);
    }

    /** Diagnostics and error reports received. */
    public List<Report> reports() {
        return new ArrayList<>(reports);
    }

    /** Every request received, oldest first. */
    public List<Received> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests received on one path (any port). */
    public List<Received> requests(String path) {
        List<Received> list = new ArrayList<>();
        for (Received received : requests) {
            if (received.path.equals(path)) {
                list.add(received);
            }
        }
        return list;
    }

    /** The next that many download pages (/gb on the backup service) carry a wrong md5. */
    public void sendWrongMd5(int pages) {
        wrongMd5Pages = pages;
    }

    /** The flag /lfp answers: "1" asks the app for the LEDs fingerprint test, "0" not. */
    public void setLedsFingerprintTest(String flag) {
        ledsFingerprintTest = flag;
    }

    /**
     * Runs the server alone until the process is killed. Argument: the data folder (default: a
     * new temporary folder).
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? new File(args[0]) : null);
        server.setVerbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stand-in: listening on " + HOST + ": HTTPS " + PORT_MICROSERVICES + ", " + PORT_ORDERS
                + ", " + PORT_SHARE + ", " + PORT_BACKUP + "; probe " + PORT_PROBE + "; FTP " + PORT_FTP
                + "; SFTP " + PORT_SFTP + "; data in " + server.dataDir());
        Thread.currentThread().join();
    }
}
