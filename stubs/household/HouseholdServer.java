// Stand-in for the household server, which can't be had here: WidgetApi's API on
// app.household.example and the web app's link page on app.homefolk.example. It holds one
// household in memory, loaded from a JSON file (stubs/household/sample.json for the README's start),
// and answers from that state for today's date. It serves HTTPS on 127.0.0.1:443 with the test
// certificate that the build makes (the JVM's trust store); the JVM's hosts file (stubs/hosts)
// sends both names there.
package household;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HouseholdServer {
    /** The app's link that the manifest routes to LinkReturnActivity. */
    static final String LINK_RETURN = "mirevex://relier?code=";

    private static HttpsServer server;
    private static volatile HouseholdServer current;

    private final JSONObject home;
    private final Map<String, String> challenges = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId;

    private HouseholdServer(JSONObject home) throws JSONException {
        this.home = home;
        for (String list : new String[] {"shopping.items", "tasks", "carnet"}) {
            JSONArray items = section(list);
            for (int i = 0; i < items.length(); i++) {
                items.getJSONObject(i).put("id", String.valueOf(++nextId));
            }
        }
    }

    /** Serves the household of the given file, in place of any household served before. */
    public static synchronized void start(Path household) throws Exception {
        current = new HouseholdServer(new JSONObject(Files.readString(household)));
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            HouseholdServer home = current;
            try {
                synchronized (home) {
                    home.handle(exchange);
                }
            } catch (Refused r) {
                reply(exchange, r.status, error(r.getMessage()));
            } catch (Exception e) {
                reply(exchange, 500, error(String.valueOf(e)));
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/widget/relier")) {
            // The web app's page, for a user who is signed in: a one-time code bound to the
            // challenge goes back to the app.
            String challenge = query(exchange, "challenge");
            if (challenge == null || challenge.isEmpty()) {
                reply(exchange, 400, error("Défi manquant."));
                return;
            }
            String code = secret();
            challenges.put(code, challenge);
            exchange.getResponseHeaders().set("Location", LINK_RETURN + code);
            reply(exchange, 302, new JSONObject());
            return;
        }
        if (!path.startsWith("/api/widget")) {
            reply(exchange, 404, error("Page introuvable."));
            return;
        }
        JSONObject body = method.equals("POST") ? new JSONObject(new String(
                exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        if (path.equals("/api/widget/link") && body != null) {
            reply(exchange, 200, link(body));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            reply(exchange, 401, error("Non relié."));
        } else if (path.equals("/api/widget") && body == null) {
            reply(exchange, 200, snapshot(LocalDate.now()));
        } else if (path.equals("/api/widget/shopping") && body != null) {
            reply(exchange, 200, addItem(body.optString("name").trim()));
        } else if (path.equals("/api/widget/check") && body != null) {
            reply(exchange, 200, check(body.optString("kind"), body.optString("id")));
        } else {
            reply(exchange, 404, error("Page introuvable."));
        }
    }

    private JSONObject link(JSONObject body) throws Exception {
        String challenge = challenges.get(body.optString("code"));
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII));
        if (challenge == null || !challenge.equals(
                Base64.getUrlEncoder().withoutPadding().encodeToString(digest))) {
            throw new Refused(400, "Ce lien n'est plus valable.");
        }
        challenges.remove(body.optString("code"));
        String token = secret();
        tokens.add(token);
        return new JSONObject().put("token", token);
    }

    private JSONObject addItem(String name) throws Exception {
        if (name.isEmpty()) throw new Refused(422, "Donnez un nom à l'article.");
        for (JSONObject item : list("shopping.items")) {
            if (!item.optBoolean("checked") && item.optString("name").equalsIgnoreCase(name)) {
                throw new Refused(409, "« " + name + " » est déjà sur la liste.");
            }
        }
        JSONObject item = new JSONObject().put("id", String.valueOf(++nextId)).put("name", name);
        section("shopping.items").put(item);
        return item;
    }

    private JSONObject check(String kind, String id) throws Exception {
        for (JSONObject item : list(kind.equals("shopping") ? "shopping.items" : "tasks")) {
            if (kind.matches("task|shopping") && item.getString("id").equals(id)) {
                return item.put(kind.equals("task") ? "done" : "checked", true);
            }
        }
        throw new Refused(404, "Élément introuvable.");
    }

    /** What the widgets read, for the given day. */
    JSONObject snapshot(LocalDate today) throws JSONException {
        JSONObject shopping = home.getJSONObject("shopping");
        JSONArray toBuy = new JSONArray();
        for (JSONObject item : list("shopping.items")) {
            if (!item.optBoolean("checked")) toBuy.put(item);
        }
        JSONObject list = new JSONObject()
                .put("listId", shopping.get("id"))
                .put("listName", shopping.optString("name"))
                .put("remaining", toBuy.length())
                .put("items", toBuy);
        if (shopping.has("budget")) {
            list.put("budget", new JSONObject().put("text", shopping.getString("budget")));
        }

        JSONArray restock = new JSONArray();
        for (JSONObject item : list("stock")) {
            double quantity = item.optDouble("quantity", 0);
            if (quantity < item.optDouble("level", 0)) {
                restock.put(new JSONObject().put("name", item.getString("name"))
                        .put("quantity", quantity).put("unit", item.opt("unit"))
                        .put("empty", quantity <= 0));
            }
        }

        JSONArray open = new JSONArray();
        int overdue = 0;
        for (JSONObject task : list("tasks")) {
            if (task.optBoolean("done")) continue;
            LocalDate due = task.has("inDays") ? today.plusDays(task.getInt("inDays")) : null;
            boolean late = due != null && due.isBefore(today);
            if (late) overdue++;
            open.put(new JSONObject().put("id", task.getString("id"))
                    .put("title", task.getString("title")).put("overdue", late)
                    .put("dueDate", due == null ? JSONObject.NULL : due.toString())
                    .put("dueTime", task.opt("time") == null ? JSONObject.NULL : task.get("time")));
        }

        JSONArray agenda = new JSONArray();
        JSONArray soon = new JSONArray();
        for (int d = 0; d < 14; d++) {
            JSONArray items = new JSONArray();
            for (JSONObject event : list("agenda")) {
                if (event.getInt("inDays") != d) continue;
                Object time = event.opt("time") == null ? JSONObject.NULL : event.get("time");
                items.put(new JSONObject().put("time", time).put("title", event.getString("title")));
                if (d < 2) {
                    soon.put(new JSONObject().put("day", d == 0 ? "Aujourd'hui" : "Demain")
                            .put("time", time).put("title", event.getString("title")));
                }
            }
            if (items.length() > 0) {
                agenda.put(new JSONObject().put("date", today.plusDays(d).toString())
                        .put("items", items));
            }
        }

        JSONArray notes = new JSONArray();
        for (boolean pinned : new boolean[] {true, false}) {
            for (JSONObject page : list("carnet")) {
                if (page.optBoolean("pinned") != pinned) continue;
                notes.put(new JSONObject().put("id", page.getString("id"))
                        .put("title", page.getString("title")).put("pinned", pinned)
                        .put("preview", page.optString("text").split("\n")[0]));
            }
        }

        String dayLine = today.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH));
        dayLine = Character.toUpperCase(dayLine.charAt(0)) + dayLine.substring(1);
        Object dinner = null;
        for (JSONObject meal : list("dinners")) {
            if (meal.getInt("inDays") == 0) dinner = meal.getString("text");
        }
        return new JSONObject()
                .put("today", today.toString())
                .put("dayLine", dayLine)
                .put("shopping", list)
                .put("stock", new JSONObject().put("restockCount", restock.length())
                        .put("total", section("stock").length()).put("items", restock))
                .put("tasks", new JSONObject().put("count", open.length())
                        .put("overdue", overdue).put("items", open))
                .put("agenda", agenda)
                .put("carnet", new JSONObject().put("items", notes))
                .put("todayCard", new JSONObject().put("line", dayLine).put("events", soon)
                        .put("dinner", dinner == null ? JSONObject.NULL : dinner))
                .put("palette", home.opt("palette") == null ? JSONObject.NULL : home.get("palette"))
                .put("canScan", home.optBoolean("canScan"));
    }

    /** The array at a dotted path of the household, such as "shopping.items", made if missing. */
    private JSONArray section(String path) throws JSONException {
        String[] parts = path.split("\\.");
        JSONObject at = home;
        for (int i = 0; i < parts.length - 1; i++) at = at.getJSONObject(parts[i]);
        if (at.optJSONArray(parts[parts.length - 1]) == null) {
            at.put(parts[parts.length - 1], new JSONArray());
        }
        return at.getJSONArray(parts[parts.length - 1]);
    }

    private List<JSONObject> list(String path) throws JSONException {
        JSONArray array = section(path);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private String secret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static JSONObject error(String message) {
        return new JSONObject(Map.of("error", message));
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A refusal, answered with its status and {"error": message}. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
