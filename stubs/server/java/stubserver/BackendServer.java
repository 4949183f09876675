// Stand-in for the app's backend server, which can't be had: a small HTTP server on 127.0.0.1
// speaking the app's protocol (multipart form posts to /mobile/mobileapp.php and
// /mobile/mobiletoken.php, plain-text replies) and serving placeholder images under /images/.
//
// Run:   java -cp <classes> stubserver.BackendServer [port] [data file]
//        port: first argument, else env STUB_PORT, else 8765 (0 = any free port)
//        data file: second argument, else stubs/server/data.txt (relative to the working directory)
// Tests: BackendServer server = BackendServer.start(0, Path.of("stubs/server/data.txt")); ... server.stop();
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"");
    private static final Pattern IMAGE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]*\\.png");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Commands commands;
    private final Path imagesDir;

    private BackendServer(int port, Path dataFile) throws IOException {
        store = Store.load(dataFile);
        Path sibling = dataFile.toAbsolutePath().getParent().resolve("images");
        imagesDir = Files.isDirectory(sibling) ? sibling : Path.of("stubs/server/images");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        commands = new Commands(store, baseUrl());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/mobile/mobileapp.php", ex -> handleForm(ex, commands::run));
        http.createContext("/mobile/mobiletoken.php", ex -> handleForm(ex, commands::pushToken));
        http.createContext("/images/", this::handleImage);
        http.createContext("/", ex -> send(ex, 404, "text/plain; charset=utf-8", "0|Not found".getBytes(StandardCharsets.UTF_8)));
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port), seeded from dataFile. */
    public static BackendServer start(int port, Path dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The latest SMS code sent for this number and verify_type (LOGIN, REGPLUS, CARD or ""), or null. */
    public String latestCode(String username, String verifyType) {
        synchronized (store) {
            Store.Code c = store.codes.get(username + "/" + verifyType);
            return c == null ? null : c.code;
        }
    }

    /** The text of the last SMS sent to this number (verification code, new PIN, token), or null. */
    public String lastSms(String number) {
        synchronized (store) {
            return store.lastSms.get(number);
        }
    }

    public static void main(String[] args) throws IOException {
        String env = System.getenv("STUB_PORT");
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : env != null && !env.isBlank() ? Integer.parseInt(env.strip()) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data.txt");
        BackendServer server = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in backend listening on " + server.baseUrl() + " (data " + data + ")");
    }

    // ---------------------------------------------------------------- HTTP handling

    private void handleForm(HttpExchange ex, Function<Map<String, String>, String> handler) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain; charset=utf-8", "0|Use POST".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String reply = handler.apply(parseForm(ex.getRequestHeaders().getFirst("Content-Type"), body));
            send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "0|Server error".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleImage(HttpExchange ex) throws IOException {
        try (ex) {
            String name = ex.getRequestURI().getPath().substring("/images/".length());
            Path file = imagesDir.resolve(name);
            if (!IMAGE_NAME.matcher(name).matches() || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "image/png", Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Text fields of a multipart/form-data body (file parts are skipped), or of a urlencoded body. */
    static Map<String, String> parseForm(String contentType, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (contentType == null) return fields;
        Matcher bm = BOUNDARY.matcher(contentType);
        if (contentType.toLowerCase().startsWith("multipart/form-data") && bm.find()) {
            // ISO-8859-1 maps bytes 1:1 to chars, so the split is byte-exact; values are then decoded as UTF-8.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + (bm.group(1) != null ? bm.group(1) : bm.group(2));
            int pos = text.indexOf(delimiter);
            while (pos >= 0) {
                int start = pos + delimiter.length();
                if (text.startsWith("--", start)) break; // closing delimiter
                int next = text.indexOf("\r\n" + delimiter, start);
                if (next < 0) break;
                String part = text.substring(start, next);
                if (part.startsWith("\r\n")) part = part.substring(2);
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd >= 0) {
                    String headers = part.substring(0, headerEnd);
                    Matcher nm = PART_NAME.matcher(headers);
                    if (nm.find() && !headers.toLowerCase().contains("filename=")) {
                        String value = part.substring(headerEnd + 4);
                        fields.put(latin1ToUtf8(nm.group(1)), latin1ToUtf8(value));
                    }
                }
                pos = next + 2;
            }
        } else if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String latin1ToUtf8(String s) {
        return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
