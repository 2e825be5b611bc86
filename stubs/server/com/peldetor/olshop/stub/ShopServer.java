// Stand-in for the shop's server, which can't be had here. The app posts forms to
// protocolHost + host name (store.example, shop.example, market.example, shop-server.example) + path;
// with protocolHost set to http://127.0.0.1:<port>/ the host name arrives as the first path segment,
// and this one server answers for all of them. State lives in memory (ShopState), seeded from seed.json.
package com.peldetor.olshop.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP plumbing and routing: every API call is a POST answered with HTTP 200 and a JSON object,
 * application errors included (any other status makes the app switch between http and https).
 * GET serves the privacy policy text and the images the server hands out.
 */
public class ShopServer {

    /** One API call: the parsed request in, the JSON reply out. */
    interface Handler {
        JSONObject handle(Request request) throws JSONException;
    }

    /** A file part of a multipart form. */
    static class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /** A parsed POST: form fields, uploaded files, the session's user and the server's own base URL. */
    static class Request {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        /** http://host:port as the client addressed this server, for absolute image URLs. */
        final String base;
        /** The logged-in user of the session cookie, or null. */
        JSONObject user;
        private final ShopState state;
        private String session;
        private String setCookie;

        Request(ShopState state, String base, String session) {
            this.state = state;
            this.base = base;
            this.session = session;
            this.user = session == null ? null : state.userByUxid(state.sessions.get(session));
        }

        /** The parameter's value, or "" when the app did not send it. */
        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** A number the app sent as text ("2", "1.0"); 0 when missing or not a number. */
        double number(String name) {
            try {
                return Double.parseDouble(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The record as the app reads it, image paths made absolute. */
        JSONObject out(JSONObject record) throws JSONException {
            return ShopState.out(record, base);
        }

        /** Starts a new session for the user; its cookie has Path=/ so it reaches every host name. */
        void login(JSONObject user) throws JSONException {
            session = UUID.randomUUID().toString();
            state.sessions.put(session, user.getString("usr_uxid"));
            setCookie = COOKIE + "=" + session + "; Path=/";
            this.user = user;
        }

        void logout() {
            if (session != null) {
                state.sessions.remove(session);
            }
            setCookie = COOKIE + "=; Path=/; Max-Age=0";
            user = null;
        }
    }

    private static final String COOKIE = "OLSSESSID";
    /** First path segments of the server's own routes; any other first segment is a host name. */
    private static final Set<String> ROOTS = new HashSet<>(Arrays.asList("olsapk", "location", "image", "olshop_privacy_policy.txt"));
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private final ShopState state;
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;

    private ShopServer(int port) throws IOException {
        state = new ShopState();
        new AccountApi(state).register(routes);
        new ProductApi(state).register(routes);
        new OrderApi(state).register(routes);
        new ChatApi(state).register(routes);
        new LocationApi(state).register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server with freshly seeded state on the loopback address; port 0 picks a free port. */
    public static ShopServer start(int port) throws IOException {
        return new ShopServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's data, for tests that check the effects of the app's calls. */
    public ShopState state() {
        return state;
    }

    /** Runs until killed: java ... com.peldetor.olshop.stub.ShopServer [port], default 8080. */
    public static void main(String[] args) throws IOException {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop server on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port() + "/");
    }

    /** Builds a reply from key/value pairs. */
    static JSONObject reply(Object... keyValues) throws JSONException {
        JSONObject reply = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            reply.put((String) keyValues[i], keyValues[i + 1]);
        }
        return reply;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            List<String> segments = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getPath().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
            if (!segments.isEmpty() && !ROOTS.contains(segments.get(0))) {
                segments.remove(0);
            }
            String route = String.join("/", segments);
            byte[] input = readAll(exchange.getRequestBody());
            synchronized (state) {
                if (exchange.getRequestMethod().equals("GET") && route.equals("olshop_privacy_policy.txt")) {
                    type = "text/plain; charset=utf-8";
                    body = state.privacyPolicy.getBytes(StandardCharsets.UTF_8);
                } else if (exchange.getRequestMethod().equals("GET") && state.images.containsKey("/" + route)) {
                    body = state.images.get("/" + route);
                    type = imageType(body);
                } else if (exchange.getRequestMethod().equals("POST") && routes.containsKey(route)) {
                    Request request = new Request(state, "http://" + host(exchange), cookie(exchange));
                    parseBody(request, exchange.getRequestHeaders().getFirst("Content-Type"), input);
                    body = routes.get(route).handle(request).toString().getBytes(StandardCharsets.UTF_8);
                    if (request.setCookie != null) {
                        exchange.getResponseHeaders().add("Set-Cookie", request.setCookie);
                    }
                } else {
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
        }
        return host;
    }

    /** The session id from the Cookie header, or null. */
    private static String cookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    /** Reads an application/x-www-form-urlencoded or multipart/form-data body (UTF-8). */
    private static void parseBody(Request request, String contentType, byte[] body) throws IOException {
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.toLowerCase().indexOf("boundary=") + 9).replace("\"", "").trim();
            parseMultipart(request, boundary, body);
            return;
        }
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            request.params.put(name, value);
        }
    }

    /**
     * Splits the body at "CRLF--boundary" (the first delimiter has no CRLF before it, so one is put
     * in front); each part has its headers, an empty line, then its data. Parts with a filename are
     * files, the others text fields.
     */
    private static void parseMultipart(Request request, String boundary, byte[] body) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) {
                break;
            }
            int headerEnd = indexOf(data, blankLine, start);
            int next = headerEnd < 0 ? -1 : indexOf(data, delimiter, headerEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] part = Arrays.copyOfRange(data, headerEnd + 4, next);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (name.find()) {
                if (filename.find()) {
                    request.files.put(name.group(1), new Upload(filename.group(1), part));
                } else {
                    request.params.put(name.group(1), new String(part, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The image's type from its first bytes (chat images come as JPEG data in a .png name). */
    private static String imageType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
