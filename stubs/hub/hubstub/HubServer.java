/*
 * Stand-in for the hub (https://www.hubnumerique.fr/hub/v2) that the app signs in with and syncs
 * to. The real server can't be reached here, so this small HTTP server, bound to 127.0.0.1 on a
 * free port, answers the calls the app makes (AuthProvider, UserProvider, ChildProvider,
 * DataProvider) in the shapes the app reads, from what it has been sent:
 *
 *   POST   /oauth/redirect-uri          201, Location: /oauth/authorize/{id} (keeps the state sent)
 *   GET    /oauth/authorize/{id}        302 to <redirect_uri>#access_token=..&state=..&expires_in=3600
 *   DELETE /oauth/logout                204 for a token it issued (the token is dropped)
 *   GET    /identity                    {"email","firstname","lastname"} of the one account
 *   GET    /objects                     {"results":[object, ...]}
 *   POST   /objects                     201, or 409 when the serialNumber exists
 *   DELETE /objects/boxNumber/{b}/serialNumber/{s}      204, or 404
 *   POST   /data                        a row as the models' toJson write it: each {code, value}
 *                                      of its "value" array is kept by object, code and eventDate;
 *                                      201, or 404 for an unknown object
 *   GET    /data/boxNumber/{b}/serialNumber/{s}/code/{c}[?startDate=&endDate=]
 *   GET    /data/boxNumber/{b}/serialNumber/{s}/code/{c}/last
 *                                      {"results":[{"eventDate","value"}, ...]} by date; for
 *                                      "temperature" the value is the text {"temperature","color"}
 *
 * Every call but the two oauth/redirect ones needs "Authorization: Bearer <token it issued>",
 * else 401.
 */
package hubstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole hub in memory for one fixed account: pending sign-in pages, issued tokens,
 * objects and data rows live in maps under this object's lock, so nothing outlasts stop or reset.
 * Every request, though run on a thread pool, is handled one at a time.
 */
public class HubServer {

    public static final String EMAIL = "camille.martin@example.org";
    public static final String FIRSTNAME = "Camille";
    public static final String LASTNAME = "Martin";

    private final HttpServer server;

    /** Pending login requests: page id -> {state, redirect_uri}. */
    private final Map<String, String[]> logins = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JSONObject> objects = new LinkedHashMap<>();
    /** serialNumber -> code -> eventDate -> value */
    private final Map<String, Map<String, TreeMap<String, Object>>> data = new HashMap<>();
    private final List<JSONObject> posted = new ArrayList<>();

    private HubServer(HttpServer server) {
        this.server = server;
    }

    public static HubServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final HubServer hub = new HubServer(httpServer);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hub.handle(exchange);
            }
        });
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
        return hub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // What tests set up and look at

    /** Forgets every login, token, object and datum. */
    public synchronized void reset() {
        logins.clear();
        tokens.clear();
        objects.clear();
        data.clear();
        posted.clear();
    }

    /** An object (a child) on the account, as POST /objects stores it. */
    public synchronized void addObject(String serialNumber) throws JSONException {
        objects.put(serialNumber, new JSONObject().put("boxNumber", "child").put("serialNumber", serialNumber)
                .put("provider", "e-TakesCare").put("model", "Tucky").put("name", "Tucky"));
    }

    public synchronized boolean hasObject(String serialNumber) {
        return objects.containsKey(serialNumber);
    }

    /** Keeps a row as POST /data does, without counting it as posted. */
    public synchronized void addData(JSONObject row) throws JSONException {
        store(row);
    }

    /** The rows received by POST /data, in order. */
    public synchronized List<JSONObject> postedData() {
        return new ArrayList<>(posted);
    }

    public synchronized boolean isTokenValid(String token) {
        return tokens.contains(token);
    }

    public synchronized void revokeTokens() {
        tokens.clear();
    }

    // HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/");

            if (method.equals("POST") && path.equals("/oauth/redirect-uri")) {
                JSONObject request = new JSONObject(body(exchange));
                String id = UUID.randomUUID().toString();
                logins.put(id, new String[]{request.getString("state"), request.getString("redirect_uri")});
                exchange.getResponseHeaders().set("Location", baseUrl() + "/oauth/authorize/" + id);
                reply(exchange, 201, null);
                return;
            }
            if (method.equals("GET") && parts.length == 3 && path.startsWith("/oauth/authorize/")) {
                String[] login = logins.remove(parts[2]);
                if (login == null) {
                    reply(exchange, 404, null);
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                // Tokens issued here never expire, whatever expires_in tells the app; one is
                // dropped only by DELETE /oauth/logout, revokeTokens or reset.
                exchange.getResponseHeaders().set("Location", login[1] + "#access_token=" + token
                        + "&state=" + login[0] + "&expires_in=3600");
                reply(exchange, 302, null);
                return;
            }

            String token = bearer(exchange);
            if (token == null || !tokens.contains(token)) {
                reply(exchange, 401, new JSONObject().put("error", "invalid_token"));
                return;
            }

            if (method.equals("DELETE") && path.equals("/oauth/logout")) {
                tokens.remove(token);
                reply(exchange, 204, null);
            }
            else if (method.equals("GET") && path.equals("/identity")) {
                // Every valid token gets this same identity, since this server keeps a single
                // account.
                reply(exchange, 200, new JSONObject().put("email", EMAIL).put("firstname", FIRSTNAME).put("lastname", LASTNAME));
            }
            else if (method.equals("GET") && path.equals("/objects")) {
                reply(exchange, 200, new JSONObject().put("results", new JSONArray(objects.values())));
            }
            else if (method.equals("POST") && path.equals("/objects")) {
                JSONObject object = new JSONObject(body(exchange));
                String serialNumber = object.getString("serialNumber");
                if (objects.containsKey(serialNumber)) {
                    reply(exchange, 409, null);
                }
                else {
                    objects.put(serialNumber, object);
                    reply(exchange, 201, object);
                }
            }
            else if (method.equals("DELETE") && parts.length == 5 && parts[0].equals("objects")) {
                reply(exchange, objects.remove(parts[4]) != null ? 204 : 404, null);
            }
            else if (method.equals("POST") && path.equals("/data")) {
                JSONObject row = new JSONObject(body(exchange));
                if (!objects.containsKey(row.getString("serialNumber"))) {
                    reply(exchange, 404, null);
                    return;
                }
                posted.add(row);
                store(row);
                reply(exchange, 201, null);
            }
            else if (method.equals("GET") && parts.length >= 7 && parts[0].equals("data") && parts[5].equals("code")) {
                if (!objects.containsKey(parts[4])) {
                    reply(exchange, 404, null);
                    return;
                }
                boolean last = parts.length == 8 && parts[7].equals("last");
                reply(exchange, 200, new JSONObject().put("results", read(parts[4], parts[6], last, query(exchange))));
            }
            else {
                reply(exchange, 404, null);
            }
        }
        catch (JSONException e) {
            reply(exchange, 400, null);
        }
    }

    private void store(JSONObject row) throws JSONException {
        String serialNumber = row.getString("serialNumber");
        String eventDate = row.getString("eventDate");
        JSONArray values = new JSONArray(row.getString("value"));
        Map<String, TreeMap<String, Object>> codes = data.get(serialNumber);
        if (codes == null) {
            codes = new HashMap<>();
            data.put(serialNumber, codes);
        }
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            TreeMap<String, Object> byDate = codes.get(value.getString("code"));
            if (byDate == null) {
                byDate = new TreeMap<>();
                codes.put(value.getString("code"), byDate);
            }
            byDate.put(eventDate, value.get("value"));
        }
    }

    private JSONArray read(String serialNumber, String code, boolean last, Map<String, String> query) throws JSONException {
        JSONArray results = new JSONArray();
        Map<String, TreeMap<String, Object>> codes = data.get(serialNumber);
        TreeMap<String, Object> byDate = codes == null ? null : codes.get(code);
        if (byDate == null || byDate.isEmpty()) {
            return results;
        }
        // eventDate is the fixed-width UTC form yyyy-MM-ddTHH:mm:ssZ, so text order is date order.
        Map<String, Object> selected = byDate;
        if (last) {
            selected = byDate.tailMap(byDate.lastKey(), true);
        }
        else if (query.containsKey("startDate") && query.containsKey("endDate")) {
            selected = byDate.subMap(query.get("startDate"), true, query.get("endDate"), true);
        }
        for (Map.Entry<String, Object> entry : selected.entrySet()) {
            Object value = entry.getValue();
            if (code.equals("temperature")) {
                Map<String, Object> color = codes.get("color");
                value = new JSONObject().put("temperature", value)
                        .put("color", color == null ? null : color.get(entry.getKey())).toString();
            }
            results.put(new JSONObject().put("eventDate", entry.getKey()).put("value", value));
        }
        return results;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length());
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
        }
        else {
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }
}
