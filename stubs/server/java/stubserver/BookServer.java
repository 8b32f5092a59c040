/*
 * Stand-in for the app's HTTP server, which can't be had here: a small server on loopback that
 * answers the app's four calls from data/server-data.json (books, app versions) and keeps the
 * uploaded files in an upload folder. It also serves the covers and the uploaded files.
 * Run on its own: BookServer [port] (default 8072).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookServer {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private final Path dataDir;
    private final Path uploadDir;
    private final JsonObject data;
    private final HttpServer server;

    /**
     * Serves dataDir (server-data.json and covers/) and keeps uploads in uploadDir, on
     * 127.0.0.1:port (0: any free port).
     */
    public BookServer(Path dataDir, Path uploadDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
        Files.createDirectories(uploadDir);
        data = JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve("server-data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"message\":\"" + e + "\"}");
            }
        });
        server.start();
    }

    /** the base URL, with a trailing slash */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/jsp/wap/index/do/jsonAudioData.jsp":
                book(exchange, query(exchange.getRequestURI().getRawQuery()).get("id"));
                break;
            case "/user/do/getAppVersion.jsp":
                JsonElement version = data.getAsJsonObject("versions").get(query(body(exchange)).get("type"));
                send(exchange, version == null ? 404 : 200, version == null ? "{\"message\":\"no such app type\"}" : absolute(version.deepCopy()).toString());
                break;
            case "/component/upload2/isExistsMd5":
                isExistsMd5(exchange, multipart(exchange));
                break;
            case "/component/upload2/uploadByForm":
                uploadByForm(exchange, multipart(exchange));
                break;
            default:
                Path file = (path.startsWith("/upload/") ? uploadDir.resolve(path.substring(8)) : dataDir.resolve(path.substring(1))).normalize();
                if ((file.startsWith(uploadDir) || file.startsWith(dataDir.resolve("covers"))) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "{\"message\":\"not found\"}");
                }
        }
    }

    /** the book of that id, its cover and audio paths made full URLs; 404 for an unknown id */
    private void book(HttpExchange exchange, String id) throws IOException {
        JsonElement book = id == null ? null : data.getAsJsonObject("books").get(id);
        if (book == null) {
            send(exchange, 404, "{\"message\":\"no book " + id + "\"}");
            return;
        }
        JsonObject answer = book.deepCopy().getAsJsonObject();
        for (JsonElement chapter : answer.getAsJsonArray("audio")) {
            absolute(chapter.getAsJsonObject());
        }
        send(exchange, 200, answer.toString());
    }

    private void isExistsMd5(HttpExchange exchange, List<Part> parts) throws IOException {
        if (value(parts, "token") == null) {
            send(exchange, 403, "{\"message\":\"no token\"}");
            return;
        }
        JsonArray answer = new JsonArray();
        for (Part part : parts) {
            if (part.name.equals("fileMd5")) {
                String md5 = new String(part.content, StandardCharsets.UTF_8);
                String stored = stored(md5);
                JsonObject item = new JsonObject();
                item.addProperty("fileMd5", md5);
                item.addProperty("isExists", String.valueOf(stored != null));
                item.addProperty("relativePath", stored == null ? "" : "upload/" + stored);
                answer.add(item);
            }
        }
        send(exchange, 200, answer.toString());
    }

    /** stores each file part as upload/<md5>.<extension>, within fileSingleSizeLimit bytes */
    private void uploadByForm(HttpExchange exchange, List<Part> parts) throws IOException {
        String limit = value(parts, "fileSingleSizeLimit");
        if (value(parts, "token") == null) {
            send(exchange, 403, "{\"message\":\"no token\"}");
            return;
        }
        JsonArray answer = new JsonArray();
        for (Part part : parts) {
            if (part.filename == null) {
                continue;
            }
            if (limit != null && part.content.length > Long.parseLong(limit)) {
                send(exchange, 413, "{\"message\":\"file too large\"}");
                return;
            }
            String md5 = md5(part.content);
            int dot = part.filename.lastIndexOf('.');
            String name = md5 + (dot >= 0 ? part.filename.substring(dot) : "");
            Files.write(uploadDir.resolve(name), part.content);
            JsonObject item = new JsonObject();
            item.addProperty("fileMd5", md5);
            item.addProperty("relativePath", "upload/" + name);
            item.addProperty("originalName", part.filename);
            answer.add(item);
        }
        send(exchange, 200, answer.toString());
    }

    private String stored(String md5) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.list(uploadDir)) {
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.equals(md5) || n.startsWith(md5 + "."))
                    .findFirst().orElse(null);
        }
    }

    /** relative cov, voi and url values become full URLs of this server */
    private JsonObject absolute(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        for (String key : new String[]{"cov", "voi", "url"}) {
            if (object.has(key) && !object.get(key).getAsString().startsWith("http")) {
                object.addProperty(key, url() + object.get(key).getAsString());
            }
        }
        return object;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static final class Part {
        final String name;
        final String filename;
        final byte[] content;

        Part(String name, String filename, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.content = content;
        }
    }

    private static String value(List<Part> parts, String name) {
        for (Part part : parts) {
            if (part.name.equals(name)) {
                return new String(part.content, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** the parts of a multipart/form-data body */
    private static List<Part> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        List<Part> parts = new ArrayList<>();
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            parts.add(new Part(name.find() ? name.group(1) : "", filename.find() ? filename.group(1) : null,
                    Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] content) throws IOException {
        exchange.sendResponseHeaders(code, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    public static void main(String[] args) throws IOException {
        Path here = Paths.get("stubs/server/data");
        BookServer server = new BookServer(here, Paths.get("target/uploads"), args.length > 0 ? Integer.parseInt(args[0]) : 8072);
        System.out.println("Book server on " + server.url() + " (data " + here.toAbsolutePath() + ")");
    }
}
