/*
 * Stand-in for the site's API server: a small working replacement, in memory, for runs and tests.
 * It answers the app's API under /0.6/ on a loopback address, always with HTTP 200 and a JSON
 * object holding "response" (Endpoints), keeps sessions in a PHPSESSID cookie, and serves the
 * photos members uploaded from its own address: public ones to anyone, "private_pic" ones only to
 * the members allowed to see them (Store). Start it with main (port in args[0], 0 or none for a
 * free port), or from a test with start(port).
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** One request: its query, form and multipart values, its files, and the member whose session it carries. */
    static class Req {
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        Store.Member me;

        void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        String get(String key) {
            List<String> values = params.get(key);
            return values == null ? null : values.get(0);
        }

        List<String> all(String key) {
            List<String> values = params.get(key);
            return values == null ? Collections.<String>emptyList() : values;
        }

        int number(String key, int otherwise) {
            int n = Store.number(get(key));
            return n < 0 ? otherwise : n;
        }

        Map<String, String> fields() {
            Map<String, String> fields = new HashMap<>();
            for (String key : params.keySet()) fields.put(key, get(key));
            return fields;
        }
    }

    private final Store store = new Store();
    private final Map<String, Store.Member> sessions = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final Endpoints endpoints;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        endpoints = new Endpoints(store, baseUrl());
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /**
     * Creates a member through join.php's rules and returns its username. The birthday is
     * "year-month-day"; a refusal throws IllegalArgumentException with the reason join.php gives.
     */
    public String createMember(String email, String password, String firstname, int gender, int wantsGender,
                               String birthday, String countryCode, String postalCode, String city) {
        Req r = request("email", email, "pwd", password, "firstname", firstname, "gender", "" + gender,
                "wants_gender", "" + wantsGender, "birthday", birthday, "ISOcountry", countryCode,
                "postalcode", postalCode, "city", city);
        synchronized (store) {
            try {
                return store.join(r.fields()).username;
            } catch (Store.Refused e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * Calls an endpoint (e.g. "flash.php") as the member "username" would, with parameters given as
     * name, value, name, value..., and a photo for upload.php or emails_send.php (or null); returns
     * the JSON answer.
     */
    public String act(String username, String endpoint, byte[] photo, String... params) {
        Req r = request(params);
        if (photo != null) {
            r.files.put("files", photo);
            r.files.put("fichier", photo);
        }
        synchronized (store) {
            r.me = store.find(username);
            return gson.toJson(endpoints.handle(endpoint, r));
        }
    }

    // A request with parameters given as name, value, name, value...
    private static Req request(String... params) {
        Req r = new Req();
        for (int i = 0; i + 1 < params.length; i += 2) r.add(params[i], params[i + 1]);
        return r;
    }

    /** The push registration id (gcmid) the member's app sent last, or null. */
    public String gcmidOf(String username) {
        synchronized (store) {
            return store.find(username).gcmid;
        }
    }

    /** What the site's moderators do: the member's requests answer "suspended" from now on. */
    public void suspend(String username) {
        synchronized (store) {
            store.find(username).suspended = true;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r);
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) parseMultipart(body, type, r);
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), r);
            List<String> tokens = sessionTokens(ex.getRequestHeaders().get("Cookie"));
            String path = ex.getRequestURI().getPath();
            synchronized (store) {
                // A request may carry a stale saved session beside the live one: any live one counts.
                for (String token : tokens) {
                    if (r.me == null) r.me = sessions.get(token);
                }
                if (path.startsWith("/img/") || path.startsWith("/private_pic/")) {
                    Store.Photo p = store.photos.get(Store.number(path.replaceAll("^/[a-z_]+/([0-9]+)_[^/]*$", "$1")));
                    if (p == null || p.servedPrivately() != path.startsWith("/private_pic/")) {
                        sendText(ex, 404, "Not found");
                    } else if (p.servedPrivately() && !store.maySee(r.me, p)) {
                        sendText(ex, 403, "Forbidden");
                    } else {
                        send(ex, 200, p.data.length > 0 && p.data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", p.data);
                    }
                    return;
                }
                if (path.equals("/0.6/disconnect.php")) {
                    sessions.keySet().removeAll(tokens);
                    ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=deleted; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
                    sendJson(ex, Endpoints.obj("response", "visitor"));
                    return;
                }
                // upload.php's answer is not read by the app, only its status.
                if (path.equals("/0.6/upload.php") && r.me == null) {
                    sendText(ex, 403, "Forbidden");
                    return;
                }
                Map<String, Object> answer = path.startsWith("/0.6/") ? endpoints.handle(path.substring(5), r) : null;
                if (answer == null) {
                    sendText(ex, 404, "Not found");
                    return;
                }
                // A member let in by login.php or join.php gets a new session.
                boolean letIn = path.equals("/0.6/login.php") || path.equals("/0.6/join.php");
                if (letIn && answer.get("response").equals("member")) {
                    byte[] bytes = new byte[13];
                    random.nextBytes(bytes);
                    StringBuilder token = new StringBuilder();
                    for (byte b : bytes) token.append(String.format("%02x", b));
                    sessions.put(token.toString(), r.me);
                    ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + token + "; Path=/");
                }
                sendJson(ex, answer);
            }
        } finally {
            ex.close();
        }
    }

    private void sendJson(HttpExchange ex, Map<String, Object> answer) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static List<String> sessionTokens(List<String> cookieHeaders) {
        List<String> tokens = new ArrayList<>();
        if (cookieHeaders == null) return tokens;
        for (String header : cookieHeaders) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("PHPSESSID")) tokens.add(pair[1].replace("\"", ""));
            }
        }
        return tokens;
    }

    private static void parseForm(String encoded, Req r) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    // Parts with a file name are files; the others are values (one layer of JSON quotes removed).
    private static void parseMultipart(byte[] body, String type, Req r) {
        String boundary = type.replaceAll("^.*boundary=\"?([^\";]+)\"?.*$", "$1");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(data, delimiter, start);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                r.files.put(name, content);
            } else {
                String value = new String(content, StandardCharsets.UTF_8);
                if (headers.toLowerCase().contains("application/json") && value.length() > 1 && value.startsWith("\"")
                        && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
                r.add(name, value);
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
