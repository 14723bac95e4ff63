/*
 * Each request body is read whole as UTF-8, split on '&' and URL-decoded into an ordered field
 * map. A pair without '=' or a bad escape sets the problem at once; otherwise shapeProblem checks
 * method, content type, action, required fields, then the hex and count patterns in that order,
 * and reports only the first failure. The Request is stored before the reply is written, so
 * requests() and requests(action), which filter a copied snapshot, already show it by the time the
 * app has its answer.
 */
package standin.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Stand-in for the licence server (the app's real endpoints are lost): HTTP on 127.0.0.1, one
 * endpoint for every action. It parses each form-encoded POST the app sends, checks its shape
 * (a known action, the fields that action carries, a 10-hex device code, numeric deltas) and keeps
 * it for the tests to read. It never grants anything: a well-formed request gets HTTP 200 with
 * {"ok":false,"error":...}, the reply shape the app reads (no he1_token, tokens, counters or
 * app_update); a malformed one gets HTTP 400. Point the app at it with the system property
 * zallevex.licence.urls=url().
 */
public final class LicenceServer implements AutoCloseable {

    /** One request as the app sent it; problem is null when its shape is right. */
    public static final class Request {
        public final String method;
        public final String contentType;
        public final Map<String, String> fields;
        public final String problem;

        Request(String method, String contentType, Map<String, String> fields, String problem) {
            this.method = method;
            this.contentType = contentType;
            this.fields = fields;
            this.problem = problem;
        }

        public String action() {
            return fields.get("action");
        }
    }

    private static final Map<String, String[]> FIELDS = new LinkedHashMap<>();

    static {
        FIELDS.put("activate", new String[] {"card_code", "device_code"});
        FIELDS.put("restore", new String[] {"device_code"});
        FIELDS.put("heartbeat", new String[] {"device_code"});
        FIELDS.put("check_update", new String[] {"device_code"});
        FIELDS.put("bind_inviter", new String[] {"device_code", "inviter_code"});
        FIELDS.put("referral_status", new String[] {"device_code"});
        FIELDS.put("sync_he1", new String[] {"device_code", "he1_token"});
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The requests received so far, in order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests received so far with the given action. */
    public List<Request> requests(String action) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests()) {
            if (action.equals(r.action())) {
                out.add(r);
            }
        }
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new LinkedHashMap<>();
        String problem = null;
        try {
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    problem = "field without '=': " + pair;
                    break;
                }
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IllegalArgumentException e) {
            problem = "not form-encoded: " + e.getMessage();
        }
        if (problem == null) {
            problem = shapeProblem(exchange.getRequestMethod(), contentType, fields);
        }
        requests.add(new Request(exchange.getRequestMethod(), contentType, fields, problem));
        JSONObject reply = new JSONObject();
        try {
            reply.put("ok", false);
            reply.put("error", problem != null ? "bad request: " + problem : refusal(fields.get("action")));
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(problem != null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String shapeProblem(String method, String contentType, Map<String, String> fields) {
        if (!"POST".equals(method)) {
            return "method " + method;
        }
        if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
            return "content type " + contentType;
        }
        String[] required = FIELDS.get(fields.get("action"));
        if (required == null) {
            return "unknown action " + fields.get("action");
        }
        for (String name : required) {
            String value = fields.get(name);
            if (value == null || value.trim().isEmpty()) {
                return "missing " + name;
            }
        }
        if (!fields.get("device_code").matches("[0-9A-F]{10}")) {
            return "device_code not 10 hex: " + fields.get("device_code");
        }
        if (fields.containsKey("inviter_code") && !fields.get("inviter_code").matches("[0-9A-F]{10}")) {
            return "inviter_code not 10 hex: " + fields.get("inviter_code");
        }
        for (String delta : new String[] {"printed_delta", "real_printed_delta"}) {
            if (fields.containsKey(delta) && !fields.get(delta).matches("\\d+")) {
                return delta + " not a count: " + fields.get(delta);
            }
        }
        return null;
    }

    private static String refusal(String action) {
        switch (action) {
            case "activate":
                return "卡密无效或已被使用（stand-in licence server: refuses every card）";
            case "bind_inviter":
                return "邀请码绑定未通过（stand-in licence server）";
            default:
                return "stand-in licence server: nothing on record for this device";
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
