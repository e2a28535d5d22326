/*
 * Stand-in for the store's check server. Answers POST /api/v2/check from registry.json,
 * catalog.json and counters.json in its work directory and serves files/ and icons/ over HTTPS
 * on 127.0.0.1. Missing files/<package>.apk are built with aapt from dataDir/apps/<package>.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Seeds the work directory from the data directory only where files are absent, makes a key pair
 * and a trust store with keytool when either store is missing, builds any missing catalog apk it
 * can, and then starts serving. A check passes only when fp is the SHA-256 of "n|e" and sig
 * verifies over "check|vin|app|fp|counter". A counter not above the one stored for fp gives device
 * "clash". A new device is written to registry.json as "pending" under the first 8 characters of
 * fp. Only an "approved" device of a known car gets its catalog's apps, with absolute URLs, size
 * and sha256.
 */
public final class CheckServer {
    private static final String PW = "changeit";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private final Path data, work;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private CheckServer(Path data, Path work, HttpsServer server) {
        this.data = data;
        this.work = work;
        this.server = server;
    }

    public static CheckServer start(Path dataDir, Path workDir, int port) throws Exception {
        Files.createDirectories(workDir);
        if (!Files.exists(workDir.resolve("registry.json"))) Files.copy(dataDir.resolve("registry.json"), workDir.resolve("registry.json"));
        if (!Files.exists(workDir.resolve("catalog.json"))) {
            for (String d : new String[]{"icons", "files"}) copyTree(dataDir.resolve(d), workDir.resolve(d));
            Files.copy(dataDir.resolve("catalog.json"), workDir.resolve("catalog.json"));
        }
        Files.createDirectories(workDir.resolve("files"));
        if (!Files.exists(workDir.resolve("server.p12")) || !Files.exists(trustStore(workDir))) makeKeys(workDir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(workDir.resolve("server.p12"))) {
            ks.load(in, PW.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer hs = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CheckServer cs = new CheckServer(dataDir, workDir, hs);
        for (Object list : map(Json.parse(Files.readString(workDir.resolve("catalog.json")))).values())
            for (Object entry : (List<?>) list) if (map(entry).get("apk") instanceof String s) cs.served(s);
        hs.createContext("/api/v2/check", cs.wrap(cs::check));
        hs.createContext("/", cs.wrap(cs::file));
        hs.setExecutor(cs.pool);
        hs.start();
        return cs;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String checkUrl() {
        return "https://localhost:" + port() + "/api/v2/check";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static Path trustStore(Path workDir) {
        return workDir.resolve("truststore.p12").toAbsolutePath();
    }

    public static void main(String[] args) throws Exception {
        Path work = Path.of(args.length > 1 ? args[1] : "target/check-server");
        CheckServer s = start(Path.of(args.length > 0 ? args[0] : "stubs/server"), work, args.length > 2 ? Integer.parseInt(args[2]) : 8443);
        System.out.println("check URL: " + s.checkUrl());
        System.out.println("trust store: " + trustStore(work) + " (PKCS12, password " + PW + ")");
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else if (!Files.exists(t)) Files.copy(p, t);
            }
        }
    }

    private static void makeKeys(Path work) throws Exception {
        Files.deleteIfExists(work.resolve("server.p12"));
        Files.deleteIfExists(trustStore(work));
        String home = System.getProperty("java.home"), kt = Path.of(home, "bin", "keytool").toString();
        run(work, kt, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-ext", "bc:c",
                "-storetype", "PKCS12", "-storepass", PW, "-keystore", "server.p12");
        run(work, kt, "-exportcert", "-alias", "server", "-storetype", "PKCS12", "-storepass", PW, "-keystore", "server.p12", "-rfc", "-file", "server.crt");
        run(work, kt, "-importkeystore", "-noprompt", "-srckeystore", Path.of(home, "lib", "security", "cacerts").toString(),
                "-srcstorepass", PW, "-destkeystore", "truststore.p12", "-deststoretype", "PKCS12", "-deststorepass", PW);
        run(work, kt, "-importcert", "-noprompt", "-alias", "check-server", "-file", "server.crt",
                "-storetype", "PKCS12", "-storepass", PW, "-keystore", "truststore.p12");
    }

    private static void run(Path dir, String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
    }

    /** The file under work for a files/ or icons/ path, building a missing files/<package>.apk; null if none. */
    private synchronized Path served(String rel) throws IOException, InterruptedException {
        if (!rel.matches("(files|icons)/[\\w-][\\w.-]*")) return null;
        Path p = work.resolve(rel);
        Path manifest = data.resolve("apps").resolve(rel.substring(6).replaceFirst("\\.apk$", "")).resolve("AndroidManifest.xml");
        if (!Files.exists(p) && rel.startsWith("files/") && rel.endsWith(".apk") && Files.isRegularFile(manifest)) {
            Path tmp = Files.createTempFile(p.getParent(), ".build", ".apk");
            try {
                run(work, "aapt", "package", "-f", "-M", manifest.toAbsolutePath().toString(), "-I", FRAMEWORK, "-F", tmp.toAbsolutePath().toString());
                Files.move(tmp, p, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(tmp);
            }
        }
        return Files.isRegularFile(p) ? p : null;
    }

    private interface Handler {
        void handle(HttpExchange x) throws Exception;
    }

    private static final class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private HttpHandler wrap(Handler h) {
        return x -> {
            try {
                h.handle(x);
            } catch (Status s) {
                x.sendResponseHeaders(s.code, -1);
            } catch (Exception e) {
                e.printStackTrace();
                x.sendResponseHeaders(500, -1);
            } finally {
                x.close();
            }
        };
    }

    private static void send(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    private void file(HttpExchange x) throws Exception {
        if (!x.getRequestMethod().equals("GET")) throw new Status(405);
        Path p = served(x.getRequestURI().getPath().substring(1));
        if (p == null) throw new Status(404);
        byte[] body;
        try {
            body = Files.readAllBytes(p);
        } catch (NoSuchFileException e) {
            throw new Status(404);
        }
        send(x, p.toString().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive", body);
    }

    private void check(HttpExchange x) throws Exception {
        if (!x.getRequestURI().getPath().equals("/api/v2/check")) throw new Status(404);
        if (!x.getRequestMethod().equals("POST")) throw new Status(405);
        String vin, app, fp, n;
        long e, counter;
        byte[] sig;
        try {
            Map<String, Object> req = map(Json.parse(new String(x.getRequestBody().readAllBytes(), UTF_8)));
            Map<String, Object> dev = map(req.get("device"));
            vin = (String) req.get("vin");
            app = (String) req.get("app");
            fp = (String) dev.get("fp");
            n = (String) dev.get("n");
            e = (Long) dev.get("e");
            counter = (Long) dev.get("counter");
            sig = Base64.getDecoder().decode((String) dev.get("sig"));
            if (vin.length() != 17 || app.isEmpty() || e < 1 || !fp.matches("[0-9a-f]{64}") || !n.matches("[1-9a-f][0-9a-f]*")) throw new Status(400);
        } catch (RuntimeException ex) {
            throw new Status(400);
        }
        if (!fp.equals(sha256(n + "|" + e))) throw new Status(403);
        boolean ok;
        try {
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(n, 16), BigInteger.valueOf(e))));
            v.update(("check|" + vin + "|" + app + "|" + fp + "|" + counter).getBytes(UTF_8));
            ok = v.verify(sig);
        } catch (GeneralSecurityException ex) {
            ok = false;
        }
        if (!ok) throw new Status(403);
        String host = x.getRequestHeaders().getFirst("Host");
        byte[] body = Json.print(answer(vin, fp, counter, host == null ? "localhost:" + port() : host), -1).getBytes(UTF_8);
        send(x, "application/json; charset=utf-8", body);
    }

    private synchronized Map<String, Object> answer(String vin, String fp, long counter, String host) throws Exception {
        Path cp = work.resolve("counters.json"), rp = work.resolve("registry.json");
        Map<String, Object> counters = Files.exists(cp) ? map(Json.parse(Files.readString(cp))) : new LinkedHashMap<>();
        boolean clash = counters.get(fp) instanceof Number last && counter <= last.longValue();
        if (!clash) {
            counters.put(fp, counter);
            Files.writeString(cp, Json.print(counters, 0) + "\n");
        }
        Map<String, Object> reg = map(Json.parse(Files.readString(rp)));
        Map<String, Object> car = map(map(reg.get("cars")).get(vin));
        String device = clash ? "clash" : "none";
        List<Object> apps = new ArrayList<>();
        if (car != null && !clash) {
            Map<String, Object> devices = map(car.computeIfAbsent("devices", k -> new LinkedHashMap<String, Object>()));
            String code = fp.substring(0, 8);
            if (!devices.containsKey(code)) {
                devices.put(code, "pending");
                Files.writeString(rp, Json.print(reg, 0) + "\n");
            }
            device = String.valueOf(devices.get(code));
        }
        if (car != null && device.equals("approved")) {
            Object list = map(Json.parse(Files.readString(work.resolve("catalog.json")))).get(String.valueOf(car.get("catalog")));
            for (Object o : list instanceof List<?> l ? l : List.of()) {
                Map<String, Object> a = map(o);
                Path apk = a.get("apk") instanceof String s ? served(s) : null;
                if (apk != null) {
                    byte[] b = Files.readAllBytes(apk);
                    a.putIfAbsent("size", (long) b.length);
                    a.putIfAbsent("sha256", sha256(b));
                }
                for (String k : new String[]{"apk", "icon"}) if (a.get(k) instanceof String s) a.put(k, "https://" + host + "/" + s);
                apps.add(a);
            }
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("registered", car != null && device.equals("approved"));
        res.put("car", car != null);
        res.put("device", device);
        res.put("apps", apps);
        return res;
    }

    private static String sha256(Object data) throws GeneralSecurityException {
        byte[] b = data instanceof String s ? s.getBytes(UTF_8) : (byte[]) data;
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err();
            return v;
        }

        private IllegalArgumentException err() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        private void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private boolean eat(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) return false;
            i++;
            return true;
        }

        private Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = str();
                    if (!eat(':')) throw err();
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw err();
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw err();
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return str();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : w.equals("true");
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (t.isEmpty()) throw err();
            return t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        }

        private String str() {
            if (s.charAt(i++) != '"') throw err();
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                c = s.charAt(i++);
                int k = "\"\\/bfnrt".indexOf(c);
                if (k >= 0) b.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (c == 'u') b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
                else throw err();
            }
            return b.toString();
        }

        /** depth < 0 prints compactly, otherwise indented by two spaces per level. */
        static String print(Object v, int depth) {
            StringBuilder b = new StringBuilder();
            write(v, b, depth);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b, int d) {
            if (v instanceof Map<?, ?> || v instanceof List<?>) {
                boolean isMap = v instanceof Map<?, ?>, any = false;
                Iterator<?> it = isMap ? ((Map<?, ?>) v).entrySet().iterator() : ((List<?>) v).iterator();
                b.append(isMap ? '{' : '[');
                while (it.hasNext()) {
                    Object o = it.next();
                    if (any) b.append(',');
                    any = true;
                    if (d >= 0) b.append('\n').append("  ".repeat(d + 1));
                    if (isMap) {
                        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                        write(String.valueOf(e.getKey()), b, d);
                        b.append(d >= 0 ? ": " : ":");
                        o = e.getValue();
                    }
                    write(o, b, d < 0 ? d : d + 1);
                }
                if (any && d >= 0) b.append('\n').append("  ".repeat(d));
                b.append(isMap ? '}' : ']');
            } else if (v instanceof String s) {
                b.append('"');
                for (char c : s.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v);
            }
        }
    }
}
