// Stands in for the app's backend server (install telemetry, OTA updates, private resource delivery), serving a data folder.
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

@SuppressWarnings("unchecked")
public class BackendStub {
    static Path data;
    static final Map<String, Object> installs = new ConcurrentHashMap<>();
    static final Map<String, Object> acks = new ConcurrentHashMap<>();
    static final Map<String, String> MIME = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String[] m = ("jpg image/jpeg jpeg image/jpeg png image/png webp image/webp gif image/gif pdf application/pdf mp4 video/mp4"
                + " mov video/quicktime webm video/webm mp3 audio/mpeg m4a audio/mp4 ogg audio/ogg wav audio/wav html text/html"
                + " json application/json apk application/vnd.android.package-archive").split(" ");
        for (int i = 0; i < m.length; i += 2) MIME.put(m[i], m[i + 1]);
        data = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            try {
                if (!handle(ex)) {
                    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> 404");
                    ex.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                System.out.println("error " + ex.getRequestURI() + ": " + e);
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("backend stub on port " + args[0] + ", data " + data);
    }

    /** Answers one request; false when nothing matches (the caller answers 404). */
    static boolean handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (method.equals("POST")) {
            Map<String, Object> body = (Map<String, Object>) new Json(new String(ex.getRequestBody().readAllBytes(), UTF_8)).value();
            if (path.equals("/api/v1/analytics/install")) {
                installs.put(String.valueOf(body.get("install_id")), body);
                System.out.println("install " + body.get("install_id") + " keys=" + String.join(",", new TreeSet<>(body.keySet())));
            } else if (path.equals("/api/v1/app-update/events")) {
                System.out.println("event " + body.get("update_id") + " status=" + body.get("status") + " error_code=" + body.get("error_code")
                        + " progress=" + body.get("download_progress") + " detail=" + body.get("detail"));
            } else if (path.matches("/api/v1/private-resources/assignments/[^/]+/ack")) {
                String id = path.split("/")[5];
                acks.put(id, body);
                System.out.println("ack " + id + " uri=" + body.get("media_store_uri") + " size=" + body.get("file_size") + " sha256=" + body.get("sha256"));
            } else return false;
            reply(ex, 200, obj("ok", true));
        } else if (!method.equals("GET")) {
            return false;
        } else if (path.equals("/api/v1/app-update/latest")) {
            latest(ex, query);
        } else if (path.equals("/api/v1/private-resources/assignments") || path.equals("/api/v2/private-resources/pending")) {
            List<Map<String, Object>> pending = assignments(ex).stream().filter(a -> !acks.containsKey(a.get("id"))).toList();
            System.out.println("pending " + path + " install_uuid=" + query.get("install_uuid") + " -> " + pending.size());
            reply(ex, 200, obj("assignments", pending));
        } else if (path.startsWith("/api/v2/private-resources/assignments/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            Map<String, Object> item = assignments(ex).stream().filter(a -> a.get("id").equals(id)).findFirst().orElse(null);
            if (item == null) return false;
            System.out.println("assignment " + id + " -> 200");
            reply(ex, 200, item);
        } else {
            Path file = data.resolve(path.substring(1)).normalize();
            if (!file.startsWith(data) || !Files.isRegularFile(file)) return false;
            System.out.println("GET " + path + " -> 200 " + Files.size(file) + " bytes");
            ex.getResponseHeaders().set("Content-Type", MIME.getOrDefault(ext(file.getFileName().toString()), "application/octet-stream"));
            ex.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, ex.getResponseBody());
        }
        return true;
    }

    static void latest(HttpExchange ex, Map<String, String> query) throws Exception {
        Path json = data.resolve("release/release.json");
        File[] apks = data.resolve("release").toFile().listFiles((d, n) -> n.endsWith(".apk"));
        Path apk = apks == null || apks.length == 0 ? null : apks[0].toPath();
        long build = Long.parseLong(query.getOrDefault("build", "0"));
        Map<String, Object> rel = apk == null || !Files.isRegularFile(json) ? null
                : (Map<String, Object>) new Json(Files.readString(json)).value();
        Map<String, Object> out = rel == null || ((Number) rel.get("version_code")).longValue() <= build ? null : obj(
                "update_id", rel.get("update_id"), "version_code", rel.get("version_code"), "version_name", rel.get("version_name"),
                "download_url", "/release/" + apk.getFileName(),
                "sha256", rel.containsKey("sha256") ? rel.get("sha256") : sha256(apk),
                "apk_size", rel.containsKey("apk_size") ? rel.get("apk_size") : Files.size(apk),
                "mandatory", rel.get("mandatory"), "release_notes", rel.get("release_notes"));
        System.out.println("latest build=" + build + " version=" + query.get("version") + " -> "
                + (out == null ? "204" : "200 " + out.get("update_id") + " version_code=" + out.get("version_code")));
        reply(ex, out == null ? 204 : 200, out);
    }

    static List<Map<String, Object>> assignments(HttpExchange ex) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        File[] files = data.resolve("private").toFile().listFiles(File::isFile);
        if (files == null) return items;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName(), ext = ext(name), id = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
            String mime = MIME.getOrDefault(ext, "application/octet-stream");
            String type = ext.equals("pdf") ? "pdf" : mime.matches("(image|video|audio)/.*") ? mime.substring(0, mime.indexOf('/')) : "document";
            items.add(obj("id", id, "resource_id", "res-" + id, "title", id, "sent_filename", name, "resource_type", type,
                    "mime_type", mime, "download_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/private/"
                            + URLEncoder.encode(name, UTF_8).replace("+", "%20"), "delivery_sha256", sha256(f.toPath())));
        }
        return items;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String ext(String name) {
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
    }

    static String sha256(Path f) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return q;
    }

    static void reply(HttpExchange ex, int status, Object json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] b = toJson(json).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    static String toJson(Object v) {
        if (v instanceof Map) return ((Map<?, ?>) v).entrySet().stream()
                .map(e -> toJson(String.valueOf(e.getKey())) + ":" + toJson(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (v instanceof List) return ((List<?>) v).stream().map(BackendStub::toJson).collect(Collectors.joining(",", "[", "]"));
        if (!(v instanceof String)) return String.valueOf(v);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) v).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Minimal JSON reader: objects become maps, arrays lists, numbers Long or Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i++);
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                if (next() != (c == '{' ? '}' : ']')) for (i--; ; ) {
                    if (c == '[') l.add(value());
                    else m.put((String) value(), next() == ':' ? value() : null);
                    if (next() != ',') break;
                }
                return c == '{' ? m : l;
            }
            StringBuilder b = new StringBuilder();
            if (c == '"') {
                for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                    if (ch != '\\') b.append(ch);
                    else if ((ch = s.charAt(i++)) == 'u') b.append((char) Integer.parseInt(s.substring(i, i += 4), 16));
                    else b.append("bfnrt".indexOf(ch) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(ch)) : ch);
                }
                return b.toString();
            }
            for (i--; i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0; ) b.append(s.charAt(i++));
            String t = b.toString();
            return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t)
                    : t.matches("-?\\d{1,18}") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }
    }
}
