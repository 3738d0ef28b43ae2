// Stand-in for the app's servers (daily-service, quote-api and api hosts), for tests and local runs.
// A single-file Java program: java stubs/QuoteServer.java PORT [DATA_DIR]
// It keeps what the app sends under DATA_DIR (default: a temporary folder) and never grants Plus.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QuoteServer {
    /** The folder of this file's data files; run from the project root. */
    static final Path STUBS = Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath();
    static Path data;
    static final Map<String, String> days = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        data = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("quoteofday-stub");
        Files.createDirectories(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", QuoteServer::handle);
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + ", data in " + data);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String device = ex.getRequestHeaders().getFirst("X-Device-Id");
            byte[] body = ex.getRequestBody().readAllBytes();
            System.out.println(method + " " + ex.getRequestURI() + " device=" + device);
            if (path.equals("/v1/android/register") && method.equals("POST")) {
                if (device == null || device.isBlank()) { send(ex, 400, "{\"error\":{\"code\":\"missing_device\"}}"); return; }
                Files.writeString(data.resolve("devices.txt"), device + "\n", StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                send(ex, 200, "{\"ok\":true}");
            } else if (path.equals("/v1/day")) {
                String key = device + "/" + today();
                if (method.equals("GET")) {
                    String pack = days.get(key);
                    if (pack == null) send(ex, 404, "{\"error\":{\"code\":\"not_ready\"}}"); else send(ex, 200, pack);
                } else {
                    String pack = days.computeIfAbsent(key, k -> makePack(today()));
                    send(ex, 200, pack);
                }
            } else if (path.equals("/v1/plus/status") && method.equals("GET")) {
                // The paid tier is never granted here.
                send(ex, 200, "{\"is_plus\":false,\"plus_expires_at\":null}");
            } else if (path.equals("/v1/plus/redeem") && method.equals("POST")) {
                // Every code is refused.
                send(ex, 400, "{\"error\":{\"code\":\"invalid_code\"}}");
            } else if (path.equals("/v1/signals") && method.equals("POST")) {
                String json = new String(body, StandardCharsets.UTF_8).trim();
                if (!json.startsWith("{") || !json.endsWith("}")) { send(ex, 400, "{\"error\":{\"code\":\"bad_json\"}}"); return; }
                Files.createDirectories(data.resolve("signals"));
                Files.writeString(data.resolve("signals").resolve(safe(device) + ".json"), json);
                send(ex, 200, "{\"ok\":true}");
            } else if (path.equals("/v1/diagnostics/upload") && method.equals("POST")) {
                upload(ex, body);
            } else if (path.equals("/v1/app/latest") && method.equals("GET")) {
                send(ex, 200, Files.readString(STUBS.resolve("app-latest.json")));
            } else {
                send(ex, 404, "{\"error\":{\"code\":\"not_found\"}}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":{\"code\":\"server\"}}");
        }
    }

    static LocalDate today() { return LocalDate.now(ZoneId.of("Asia/Shanghai")); }

    /** The day's pack: a quote picked from stubs/quotes.tsv by the date, with its yi and ji. */
    static String makePack(LocalDate date) {
        try {
            List<String> rows = Files.readAllLines(STUBS.resolve("quotes.tsv"), StandardCharsets.UTF_8)
                .stream().filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
            String[] q = rows.get((int) Math.floorMod(date.toEpochDay(), (long) rows.size())).split("\t");
            return "{\"date\":\"" + date + "\",\"tier\":\"free\",\"quote\":{\"text\":" + str(q[0])
                + ",\"author\":" + str(q[1]) + ",\"work\":" + str(q[2]) + "},\"moods\":{},\"yi\":" + str(q[3])
                + ",\"ji\":" + str(q[4]) + "}";
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Reads the multipart body, keeps the zip of the part named "file", answers its name and size. */
    static void upload(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) { send(ex, 400, "{\"ok\":false}"); return; }
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "--" + type.substring(b + 9);
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.contains("name=\"file\"")) continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]+)\"").matcher(part);
            if (!m.find()) continue;
            String content = part.substring(headerEnd + 4, part.length() - 2); // less the CRLF before the delimiter
            byte[] zip = content.getBytes(StandardCharsets.ISO_8859_1);
            Files.createDirectories(data.resolve("diagnostics"));
            String name = safe(m.group(1));
            Files.write(data.resolve("diagnostics").resolve(name), zip);
            send(ex, 200, "{\"ok\":true,\"filename\":" + str(name) + ",\"size_bytes\":" + zip.length + "}");
            return;
        }
        send(ex, 400, "{\"ok\":false}");
    }

    static String safe(String name) { return name == null ? "unknown" : name.replaceAll("[^A-Za-z0-9._-]", "_"); }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
