// Stands in for the app's backend server (not served anywhere): HTTP on port 80 and HTTPS on port 443
// of this machine, reached through the host names of stubs/hosts, serving Backend's answers, pages and images.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Main {
    /** Where the admin function is kept, so every class loader of the JVM (Robolectric's sandboxes) finds the one server. */
    public static final String ADMIN = "backend.admin";
    static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[backend] serving http://*:80 and https://*:443 for the hosts in stubs/hosts; "
                + "SMS codes are printed here. Seeded user: 13800000001 / 123456");
    }

    /**
     * Starts the stand-in once per JVM and returns its admin function (command, arguments) -> text,
     * see Backend.admin. A port still held by another process is waited for, up to five minutes.
     */
    @SuppressWarnings("unchecked")
    public static synchronized BiFunction<String, String[], String> start() throws Exception {
        Object running = System.getProperties().get(ADMIN);
        if (running != null) return (BiFunction<String, String[], String>) running;
        Backend backend = new Backend(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"))),
                StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/keystore.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        long deadline = System.currentTimeMillis() + 300_000;
        HttpServer http = null;
        HttpsServer https = null;
        while (https == null) {
            try {
                if (http == null) http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw new BindException("ports 80/443 stay in use: " + e.getMessage());
                System.out.println("[backend] port 80 or 443 in use, waiting");
                Thread.sleep(2000);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", handler(backend, "http"));
        https.createContext("/", handler(backend, "https"));
        http.start();
        https.start();
        BiFunction<String, String[], String> admin = (command, args) -> {
            synchronized (backend) {
                try {
                    return backend.admin(command, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        System.getProperties().put(ADMIN, admin);
        return admin;
    }

    static HttpHandler handler(Backend backend, String scheme) {
        return exchange -> {
            try {
                serve(backend, scheme, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    static void serve(Backend backend, String scheme, HttpExchange exchange) throws Exception {
        Backend.Req q = request(exchange, scheme);
        String path = q.path;
        if (path.startsWith("/V2/")) {
            JSONObject answer;
            synchronized (backend) {
                answer = backend.api(q);
            }
            if (answer == null) send(exchange, 404, "application/json", "{\"code\":404,\"msg\":\"接口不存在\"}".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            String name = path.substring(5, path.length() - 4);
            send(exchange, 200, "image/png", name.startsWith("avatar") ? png(name, 120, 120) : png(name, 240, 160));
        } else if (path.startsWith("/uploads/") && UPLOADS.containsKey(path)) {
            send(exchange, 200, "image/jpeg", UPLOADS.get(path));
        } else if (path.startsWith("/video/") && path.endsWith(".mp4")) {
            synchronized (backend) {
                backend.watch(q, path.substring(7, path.length() - 4));
            }
            send(exchange, 200, "video/mp4", new byte[0]);
        } else {
            String[] page;
            synchronized (backend) {
                page = page(backend, q);
            }
            if (page == null) send(exchange, 404, "text/html; charset=utf-8", html("404", "页面不存在").getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, "text/html; charset=utf-8", html(page[0], page[1]).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The web pages the app opens: articles, course details, the agreement, share, invoice and invitation pages. */
    static String[] page(Backend backend, Backend.Req q) {
        String path = q.path;
        JSONObject fixed = backend.st.optJSONObject("pages").optJSONObject(path);
        if (fixed != null) return new String[] {fixed.optString("title"), fixed.optString("body")};
        if (path.matches("/article/\\d+\\.html")) {
            JSONObject a = backend.find("articles", "id", path.replaceAll("\\D", ""));
            return a == null ? null : new String[] {a.optString("title"), a.optString("time") + "\n" + a.optString("body")};
        }
        if (path.matches("/course/\\d+\\.html")) {
            JSONObject c = backend.find("courses", "kc_id", path.replaceAll("\\D", ""));
            if (c == null) return null;
            StringBuilder body = new StringBuilder(c.optString("desc"));
            for (JSONObject s : Backend.listOf(c.optJSONArray("subjects"))) {
                body.append("\n").append(s.optString("abbreviation")).append("：¥").append(Backend.money(s.optDouble("cou_money")));
            }
            return new String[] {c.optString("kc_name"), body.toString()};
        }
        if (path.matches("/register\\d+")) {
            JSONObject u = backend.find("users", "user_id", path.substring("/register".length()));
            return u == null ? null : new String[] {"注册", "您的好友" + u.optString("name") + "邀请您注册，下载App即可开始学习。"};
        }
        return null;
    }

    static String html(String title, String body) {
        String text = body.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    static Backend.Req request(HttpExchange exchange, String scheme) throws IOException {
        Backend.Req q = new Backend.Req();
        q.path = exchange.getRequestURI().getPath();
        q.base = scheme + "://" + exchange.getRequestHeaders().getFirst("Host");
        q.remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        fields(q, exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            fields(q, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            multipart(q, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
        return q;
    }

    static void fields(Backend.Req q, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** multipart/form-data: text parts become fields, parts with a filename become files. */
    static void multipart(Backend.Req q, byte[] body, String boundary) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = raw.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (raw.startsWith("--", start)) break;
            int next = raw.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = raw.substring(start + 2, next);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            String name = attribute(headers, "name"), filename = attribute(headers, "filename");
            if (name != null && filename != null) q.files.put(name, content);
            else if (name != null) q.params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            at = next + 2;
        }
    }

    static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    /** A placeholder image: a solid colour chosen by the name with one lighter square in the middle. */
    static byte[] png(String name, int width, int height) throws IOException {
        int[] palette = {0x3F51B5, 0x009688, 0xE91E63, 0xFF9800, 0x4CAF50, 0x9C27B0, 0x2196F3, 0x795548};
        int colour = palette[Math.floorMod(name.hashCode(), palette.length)];
        int light = ((colour >> 1) & 0x7F7F7F) + 0x808080;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        int side = Math.min(width, height) / 2;
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) {
                boolean inner = Math.abs(x - width / 2) < side / 2 && Math.abs(y - height / 2) < side / 2;
                int c = inner ? light : colour;
                rows.write(c >> 16);
                rows.write(c >> 8 & 0xFF);
                rows.write(c & 0xFF);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(packed)) {
            deflate.write(rows.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[] {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        out.write(new byte[] {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(head);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
