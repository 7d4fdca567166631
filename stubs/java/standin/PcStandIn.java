/*
 * Stand-in for the user's PC backup program. That program is a host that commands the phone and
 * is not rebuilt here: this plain replacement serves the endpoints the app calls, over HTTPS on
 * 127.0.0.1 with its own self-signed certificate, stores uploads for real (checking sizes and
 * SHA-256) and answers the account as unpaid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PcStandIn {
    /** One request the app made: its path, its JSON body (empty for chunks) and its bearer token. */
    public static final class Call {
        public final String path;
        public final JSONObject body;
        public final String token;

        Call(String path, JSONObject body, String token) {
            this.path = path;
            this.body = body;
            this.token = token;
        }
    }

    /** An upload between /file/begin and /file/commit. */
    static final class Upload {
        final String path;
        final long size;
        final String sha256;
        final File part;

        Upload(String path, long size, String sha256, File part) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
            this.part = part;
        }
    }

    public final String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
    public final String fingerprint;
    public final List<Call> calls = new ArrayList<>();
    /** The folder backups go to; null until the PC has one (destination_ready false). */
    public volatile File backupFolder;
    private final Map<String, Semaphore> gates = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final File work;
    private final Map<String, Upload> uploads = new HashMap<>();
    private String token;
    private String phoneSecret;
    private String owner;
    private JSONObject command = new JSONObject();
    private int commandCount;
    private int committed;
    private int accountStatus;
    private JSONObject accountAnswer;

    public PcStandIn(File backupFolder) throws Exception {
        this.backupFolder = backupFolder;
        work = Files.createTempDirectory("pc-stand-in").toFile();
        File keystore = new File(work, "pc.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "pc", "-dname", "CN=PC stand-in", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "stand-in").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            store.load(input, "stand-in".toCharArray());
        }
        fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate("pc").getEncoded()));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The text of the pairing QR code. */
    public String pairingText() {
        return "mybackup://pair?v=2&host=127.0.0.1&port=" + server.getAddress().getPort() + "&code=" + code
                + "&fp=" + fingerprint;
    }

    /** Queues a command for the phone; the newest one is what /control reports until the next /pair. */
    public synchronized void command(String action, JSONObject extra) throws Exception {
        command = new JSONObject(extra == null ? "{}" : extra.toString())
                .put("id", "c" + ++commandCount).put("action", action);
    }

    /** Sets another answer for /account/status, with its HTTP status. For a test's own call only. */
    public synchronized void setAccount(int status, JSONObject answer) {
        accountStatus = status;
        accountAnswer = answer;
    }

    /** Holds requests to path, as a slow PC would, until release(path). */
    public void hold(String path) {
        gates.put(path, new Semaphore(0));
    }

    public void release(String path) {
        gates.remove(path).release(Integer.MAX_VALUE / 2);
    }

    /** Keeps the first length bytes of source as a partial upload of path, as an interrupted run leaves it. */
    public synchronized void holdPartial(String path, File source, int length) throws Exception {
        Upload upload = new Upload(path, source.length(), sha256(source), new File(work, randomHex() + ".part"));
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(upload.part)) {
            output.write(input.readNBytes(length));
        }
        uploads.put(randomHex(), upload);
    }

    public synchronized List<Call> calls(String path) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) if (call.path.equals(path)) found.add(call);
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            JSONObject json = path.equals("/file/chunk") || body.length == 0
                    ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            Semaphore gate = gates.get(path);
            synchronized (this) {
                calls.add(new Call(path, json, bearer));
            }
            if (gate != null) gate.acquire();
            synchronized (this) {
                if (path.equals("/pair")) {
                    answer(exchange, pair(json));
                } else if (token == null || !token.equals(bearer)) {
                    answer(exchange, 401, new JSONObject().put("error", "unauthorized"));
                } else if (path.equals("/file/chunk")) {
                    answer(exchange, chunk(exchange.getRequestURI().getQuery(), body));
                } else {
                    answer(exchange, route(path, json));
                }
            }
        } catch (Exception exception) {
            answer(exchange, 500, new JSONObject(Map.of("error", String.valueOf(exception))));
        }
    }

    private Object[] pair(JSONObject json) throws Exception {
        if (!code.equals(json.optString("code"))) {
            return new Object[]{403, new JSONObject().put("error", "연결 코드가 맞지 않습니다.")};
        }
        String secret = json.optString("phone_secret");
        if (phoneSecret != null && !phoneSecret.equals(secret)) {
            return new Object[]{409, new JSONObject().put("status", "different_phone")};
        }
        phoneSecret = secret;
        token = randomHex();
        command = new JSONObject();
        return new Object[]{200, new JSONObject().put("token", token)};
    }

    private Object[] route(String path, JSONObject json) throws Exception {
        JSONObject ok = new JSONObject();
        switch (path) {
            case "/control": {
                JSONObject control = new JSONObject(command.toString()).put("destination_ready", backupFolder != null);
                if (owner != null) control.put("selection", new JSONObject().put("owner", owner));
                return new Object[]{200, control};
            }
            case "/account/status":
                return accountAnswer != null ? new Object[]{accountStatus, accountAnswer}
                        : new Object[]{200, unpaidAccount(json.optLong("installed_at"))};
            case "/selection":
                owner = json.optBoolean("release") ? null : json.optString("owner");
                return new Object[]{200, ok};
            case "/disconnect":
                token = null;
                return new Object[]{200, ok};
            case "/file/plan":
                committed = 0;
                return new Object[]{200, ok};
            case "/file/begin":
                return begin(json);
            case "/file/commit":
                return commit(json.optString("id"));
            case "/file/finish":
                return new Object[]{200, new JSONObject().put("files", committed)
                        .put("snapshot", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))};
            default:
                return new Object[]{200, ok};
        }
    }

    /** Never subscribed: a 7-day trial from installed_at, then expired. */
    static JSONObject unpaidAccount(long installedAt) throws Exception {
        long trialEnd = installedAt + 7 * 86400L;
        boolean active = System.currentTimeMillis() / 1000L < trialEnd;
        JSONObject account = new JSONObject().put("phase", active ? "active" : "expired")
                .put("can_backup", active).put("account_linked", true).put("phone_linked", true);
        return active ? account.put("trial_expires", trialEnd) : account;
    }

    private Object[] begin(JSONObject json) throws Exception {
        String path = json.getString("path");
        String sha256 = json.getString("sha256");
        File target = new File(backupFolder, path);
        if (target.isFile() && sha256.equals(sha256(target))) {
            return new Object[]{200, new JSONObject().put("complete", true)};
        }
        String id = null;
        for (Map.Entry<String, Upload> entry : uploads.entrySet()) {
            if (entry.getValue().path.equals(path) && entry.getValue().sha256.equals(sha256)) id = entry.getKey();
        }
        if (id == null) {
            id = randomHex();
            uploads.put(id, new Upload(path, json.getLong("size"), sha256, new File(work, id + ".part")));
        }
        return new Object[]{200, new JSONObject().put("complete", false).put("id", id)
                .put("offset", uploads.get(id).part.length())};
    }

    private Object[] chunk(String query, byte[] body) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) parameters.put(pair.split("=")[0], pair.split("=")[1]);
        Upload upload = uploads.get(parameters.get("id"));
        if (upload == null) return new Object[]{400, new JSONObject().put("error", "unknown_upload")};
        if (Long.parseLong(parameters.get("offset")) != upload.part.length()) {
            return new Object[]{400, new JSONObject().put("error", "wrong_offset")};
        }
        try (OutputStream output = new FileOutputStream(upload.part, true)) {
            output.write(body);
        }
        return new Object[]{200, new JSONObject().put("offset", upload.part.length())};
    }

    private Object[] commit(String id) throws Exception {
        Upload upload = uploads.get(id);
        if (upload == null) return new Object[]{400, new JSONObject().put("error", "unknown_upload")};
        if (upload.part.length() != upload.size || !upload.sha256.equals(sha256(upload.part))) {
            return new Object[]{400, new JSONObject().put("error", "size_or_hash_mismatch")};
        }
        File target = new File(backupFolder, upload.path);
        target.getParentFile().mkdirs();
        Files.move(upload.part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        uploads.remove(id);
        committed++;
        return new Object[]{200, new JSONObject()};
    }

    private static void answer(HttpExchange exchange, Object[] answer) throws IOException {
        answer(exchange, (Integer) answer[0], (JSONObject) answer[1]);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }
}
