package be.mirevex.app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client HTTP des widgets, sur HttpURLConnection.
 *
 * Stockage : SharedPreferences privées ({@value PREFS}) — jeton de liaison,
 * verifier PKCE en attente et dernier snapshot reçu avec son horodatage.
 */
public final class WidgetApi {

    public static final String BASE = "https://app.household.example";

    private static final String PREFS = "mirevex-widgets";
    private static final String TOKEN = "token";
    private static final String VERIFIER = "verifier";
    private static final String DATA = "data";
    private static final String DATA_AT = "dataAt";

    /** Aucun jeton enregistré, ou le serveur a répondu 401. */
    public static final class Unlinked extends IOException {
        Unlinked() { super("unlinked"); }
    }

    private WidgetApi() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLinked(Context context) {
        return prefs(context).getString(TOKEN, null) != null;
    }

    /** Dernier snapshot connu, ou null (jamais reçu ou illisible). */
    public static JSONObject cached(Context context) {
        String raw = prefs(context).getString(DATA, null);
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /** Horodatage (epoch ms) du dernier snapshot ; 0 si jamais reçu. */
    public static long cachedAt(Context context) {
        return prefs(context).getLong(DATA_AT, 0);
    }

    // -------------------------------------------------------------------------
    // Liaison PKCE
    // -------------------------------------------------------------------------

    /** Génère le verifier (retenu) et renvoie le challenge à envoyer à l'app. */
    public static String newChallenge(Context context) throws Exception {
        // 32 random bytes encode to a 43-character base64url verifier, with no padding and no line
        // breaks.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String verifier = base64Url(random);
        // Saved before the challenge is returned because link() reads it back later. A new call
        // overwrites it, so only the latest challenge can still be linked.
        prefs(context).edit().putString(VERIFIER, verifier).apply();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The challenge is base64url(SHA-256(ASCII verifier)). The 32-byte digest also gives 43
        // characters.
        return base64Url(sha.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Échange le code (+ verifier retenu) contre un jeton. Le verifier s'efface
     * au succès.
     *
     * @throws IOException si aucun verifier n'est retenu ou si l'échange est refusé
     */
    public static void link(Context context, String code) throws Exception {
        String verifier = prefs(context).getString(VERIFIER, null);
        if (verifier == null) throw new IOException("no verifier");
        JSONObject body = new JSONObject()
                .put("code", code)
                .put("verifier", verifier)
                .put("device", deviceName());
        // Sent without a token. A 401 here still comes back as Unlinked.
        JSONObject res = request("POST", "/api/widget/link", null, body);
        // Token and verifier removal are written in one edit. A second link() with no new
        // challenge then fails with "no verifier".
        prefs(context).edit()
                .putString(TOKEN, res.getString("token"))
                .remove(VERIFIER)
                .apply();
    }

    // -------------------------------------------------------------------------
    // Snapshot + actions
    // -------------------------------------------------------------------------

    /**
     * Récupère le snapshot et le met en cache.
     *
     * @throws Unlinked si aucun jeton n'est enregistré ou si le serveur répond 401
     *                  (jeton et cache effacés)
     * @throws IOException pour toute autre erreur réseau
     */
    public static JSONObject fetch(Context context) throws Exception {
        String token = prefs(context).getString(TOKEN, null);
        if (token == null) throw new Unlinked();
        try {
            JSONObject data = request("GET", "/api/widget", token, null);
            // Snapshot and timestamp go into one edit, so cachedAt() matches the stored data.
            prefs(context).edit()
                    .putString(DATA, data.toString())
                    .putLong(DATA_AT, System.currentTimeMillis())
                    .apply();
            return data;
        } catch (Unlinked e) {
            // On 401 the token and cache are both dropped, so isLinked() turns false and cached()
            // returns null. Any other error keeps both.
            prefs(context).edit().remove(TOKEN).remove(DATA).apply();
            throw e;
        }
    }

    /**
     * Ajoute une ligne aux courses. Renvoie null au succès, sinon le message
     * d'erreur du serveur.
     * @throws Unlinked si aucun jeton n'est enregistré ou si le serveur répond 401
     */
    public static String addShoppingItem(Context context, String name) throws Exception {
        String token = prefs(context).getString(TOKEN, null);
        if (token == null) throw new Unlinked();
        JSONObject body = new JSONObject().put("name", name);
        try {
            // The response body is ignored. Unlinked propagates, and unlike fetch() the token is
            // kept.
            request("POST", "/api/widget/shopping", token, body);
            return null;
        } catch (Refused e) {
            return e.getMessage();
        }
    }

    /**
     * Coche une tâche ou un article. Un refus du serveur est ignoré.
     * @throws Unlinked si aucun jeton n'est enregistré ou si le serveur répond 401
     */
    public static void check(Context context, String kind, String id) throws Exception {
        String token = prefs(context).getString(TOKEN, null);
        if (token == null) throw new Unlinked();
        JSONObject body = new JSONObject().put("kind", kind).put("id", id);
        try {
            request("POST", "/api/widget/check", token, body);
        } catch (Refused ignored) {
            // Refus du serveur : rien à rejouer.
        }
    }

    /**
     * Retire l'élément du snapshot en cache et décrémente le compteur de sa
     * section, pour que le redessin ne le montre plus en attendant la réponse
     * réseau. Renvoie le snapshot (ou null s'il n'y en a pas).
     */
    public static JSONObject removeFromCache(Context context, String kind, String id) {
        JSONObject data = cached(context);
        // No snapshot gives null, which is passed on as is to the redraw.
        if (data == null) return null;
        try {
            // Any kind other than "shopping" targets the "tasks" section.
            JSONObject target = data.optJSONObject("shopping".equals(kind) ? "shopping" : "tasks");
            JSONArray items = target != null ? target.optJSONArray("items") : null;
            if (items == null) return data;
            JSONArray kept = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Drops every entry with a matching id, along with any entry that isn't an object.
                // An item without an id reads as "" and is kept.
                boolean match = item != null && id.equals(item.optString("id"));
                removed |= match;
                if (item == null || match) continue;
                kept.put(item);
            }
            target.put("items", kept);
            String countField = "shopping".equals(kind) ? "remaining" : "count";
            // When an item went, the count goes down by one and never below 0. For example,
            // remaining 3 becomes 2, and 0 stays 0. An id already gone leaves it as it is.
            if (removed) target.put(countField, Math.max(0, target.optInt(countField) - 1));
            prefs(context).edit().putString(DATA, data.toString()).apply();
        } catch (Exception ignored) {
        }
        return data;
    }

    // -------------------------------------------------------------------------
    // Transport
    // -------------------------------------------------------------------------

    /** Erreur serveur structurée (4xx/5xx hors 401). */
    static final class Refused extends IOException {
        Refused(String msg) { super(msg); }
    }

    private static JSONObject request(String method, String path, String token, JSONObject body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        try {
            c.setRequestMethod(method);
            // Connect waits at most 10 s and reading at most 15 s, so a worker call can't hang
            // indefinitely.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // 401 is checked before any body is read, so it never turns into Refused.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) throw new Unlinked();
            // The error stream can be null. read() then yields "{}", and the message falls back to
            // "Erreur <status>". A body that isn't JSON throws JSONException rather than Refused.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            JSONObject json = new JSONObject(read(in));
            if (status >= 400) {
                throw new Refused(json.optString("error", "Erreur " + status));
            }
            return json;
        } finally {
            // Runs on every path, including thrown errors.
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "{}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String deviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // If the model already starts with the manufacturer, the prefix isn't repeated. For
        // example, "Maker" with "Maker Z1" gives "Maker Z1". An empty manufacturer always matches,
        // so the model is used alone.
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase())
                ? model : (manufacturer + " " + model).trim();
        // Empty names fall back to a fixed label. Longer names are cut to 60 characters.
        return name.isEmpty() ? "Téléphone Android" : name.substring(0, Math.min(60, name.length()));
    }
}
