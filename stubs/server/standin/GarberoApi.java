// Stand-in for the garbero beta-testing service: POST device/identify (the testers of an application key),
// device/login (checks key, mode, library, timestamp and tester credentials; answers a session key, the bootstrap
// with an update record when a newer build exists, and the configuration), device/messages (stores the messages of a
// session; answers upload URLs for its issues) and the multipart attachment upload. Applications and testers come
// from data/garbero.json; sessions, messages and uploaded files are kept in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GarberoApi {
    private static final Set<String> MODES = Set.of("QA_MODE", "SILENT_MODE", "MARKET_MODE");
    private static final String ANONYMOUS = "anonymous@users.example";

    private final Map<String, JsonObject> applications = new ConcurrentHashMap<>();
    private final List<JsonObject> testers = new CopyOnWriteArrayList<>();
    /** Session key -> the login it came from (application_key, email, application_version). */
    public final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** Every message received, with the key of its session added as "session_key". */
    public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    /** Issue id -> uploaded attachments (form field name -> file content). */
    public final Map<String, Map<String, byte[]>> uploads = new ConcurrentHashMap<>();

    public GarberoApi(StandInServer server) throws IOException {
        JsonObject seed = JsonParser.parseString(StandInServer.data("garbero.json")).getAsJsonObject();
        for (JsonElement app : seed.getAsJsonArray("applications")) {
            applications.put(app.getAsJsonObject().get("key").getAsString(), app.getAsJsonObject());
        }
        for (JsonElement tester : seed.getAsJsonArray("testers")) testers.add(tester.getAsJsonObject());
        server.context("/garbero/device/identify", ex -> StandInServer.json(ex, 200, identify(request(ex)).toString()));
        server.context("/garbero/device/login", ex -> StandInServer.json(ex, 200, login(request(ex)).toString()));
        server.context("/garbero/device/messages", ex -> StandInServer.json(ex, 200, messages(ex, request(ex)).toString()));
        server.context("/garbero/upload/", this::upload);
        server.keep(this);
    }

    private static JsonObject request(HttpExchange ex) throws IOException {
        try {
            JsonElement body = JsonParser.parseString(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
            return body.isJsonObject() ? body.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private JsonObject identify(JsonObject req) {
        if (req == null) return status("BAD_REQUEST");
        if (!applications.containsKey(String.valueOf(text(req, "application_key")))) return status("BAD_APPLICATION");
        JsonArray users = new JsonArray();
        for (JsonObject t : testers) {
            if (t.get("application").getAsString().equals(text(req, "application_key"))) {
                JsonObject user = new JsonObject();
                user.addProperty("email", t.get("email").getAsString());
                user.addProperty("name", t.get("name").getAsString());
                users.add(user);
            }
        }
        JsonObject reply = status("OK");
        reply.add("users", users);
        return reply;
    }

    private JsonObject login(JsonObject req) {
        if (req == null) return status("BAD_REQUEST");
        JsonObject app = applications.get(String.valueOf(text(req, "application_key")));
        if (app == null) return status("BAD_APPLICATION");
        if (!app.get("active").getAsBoolean()) return status("APPLICATION_INACTIVE");
        if (!req.has("library_version") || !req.get("library_version").isJsonObject()) return status("BAD_LIBRARY");
        if (!MODES.contains(text(req, "mode"))) return status("BAD_MODE");
        if (!req.has("timestamp") || !req.get("timestamp").isJsonPrimitive() || !req.getAsJsonPrimitive("timestamp").isNumber()) {
            return status("BAD_TIMESTAMP");
        }
        if (!req.has("application_version") || !req.get("application_version").isJsonObject()) return status("BAD_REQUEST");
        String email = text(req, "email");
        if (!(ANONYMOUS.equals(email) ? app.get("anonymous").getAsBoolean() : knownTester(app, email, text(req, "password")))) {
            return status("BAD_CREDENTIALS");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, req);
        JsonObject reply = status("OK");
        reply.addProperty("session_key", key);
        JsonObject bootstrap = new JsonObject();
        bootstrap.addProperty("permissions", app.get("permissions").getAsString());
        JsonObject latest = app.getAsJsonObject("latest");
        if (latest.get("number").getAsInt() > req.getAsJsonObject("application_version").get("number").getAsInt()) {
            JsonObject update = new JsonObject();
            update.add("current_version", latest);
            update.add("link", app.get("link"));
            update.add("changelog", app.get("changelog"));
            bootstrap.add("update", update);
        }
        reply.add("bootstrap", bootstrap);
        reply.add("configuration", app.get("configuration"));
        return reply;
    }

    /** A tester of the application; no password is a quick login, which identify offered for this application. */
    private boolean knownTester(JsonObject app, String email, String password) {
        for (JsonObject t : testers) {
            if (t.get("application").equals(app.get("key")) && t.get("email").getAsString().equals(email)) {
                return password == null || password.isEmpty() || t.get("password").getAsString().equals(password);
            }
        }
        return false;
    }

    private JsonObject messages(HttpExchange ex, JsonObject req) {
        if (req == null || !req.has("messages") || !req.get("messages").isJsonArray()) return status("BAD_REQUEST");
        String key = text(req, "session_key");
        if (key == null || !sessions.containsKey(key)) return status("BAD_SESSION");
        JsonObject uploadUrls = new JsonObject();
        for (JsonElement m : req.getAsJsonArray("messages")) {
            JsonObject message = m.getAsJsonObject();
            message.addProperty("session_key", key);
            messages.add(message);
            String issue = text(message, "issue_id");
            if ("ISSUE".equals(text(message, "group")) && issue != null) {
                uploadUrls.addProperty(issue, "http://" + ex.getRequestHeaders().getFirst("Host") + "/garbero/upload/" + key + "/" + issue);
            }
        }
        JsonObject reply = status("OK");
        if (uploadUrls.size() > 0) reply.add("upload_urls", uploadUrls);
        return reply;
    }

    /** POST /garbero/upload/{session}/{issue}, multipart/form-data: each file part is stored under its field name. */
    private void upload(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
        if (path.length != 5 || !sessions.containsKey(path[3]) || !boundary.find()) {
            StandInServer.send(ex, 404, "text/plain", "unknown upload".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = StandInServer.body(ex);
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> files = uploads.computeIfAbsent(path[4], k -> new ConcurrentHashMap<>());
        // the body starts with the first delimiter: prefix a line break so that every part starts after one
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0 && !(all[at + delimiter.length] == '-' && all[at + delimiter.length + 1] == '-')) {
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length);
            int next = indexOf(all, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(all, at, headersEnd - at, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) files.put(name.group(1), Arrays.copyOfRange(all, headersEnd + 4, next));
            at = next;
        }
        StandInServer.send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
