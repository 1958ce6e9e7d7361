// Stand-in for the pelleren feedback and crash-report service: POST init/, feedback/ and crash_report/, each with one
// form field "message" (JSON; a re-sent stored crash may be plain text). It checks the secret key against the keys in
// data/pelleren-keys.txt, stores what arrives and answers {"success":true} or {"error_message":...}.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PellerenApi {
    private final Set<String> keys = new HashSet<>();
    /** What arrived and was accepted: init and feedback messages, and crash reports (JSON or plain text). */
    public final List<JsonObject> inits = new CopyOnWriteArrayList<>();
    public final List<JsonObject> feedbacks = new CopyOnWriteArrayList<>();
    public final List<String> crashes = new CopyOnWriteArrayList<>();

    public PellerenApi(StandInServer server) throws IOException {
        for (String line : StandInServer.data("pelleren-keys.txt").split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) keys.add(line.trim());
        }
        server.context("/pelleren/init/", ex -> handle(ex, "init"));
        server.context("/pelleren/feedback/", ex -> handle(ex, "feedback"));
        server.context("/pelleren/crash_report/", ex -> handle(ex, "crash"));
        server.keep(this);
    }

    /** The part registered on that server. */
    public static PellerenApi of(StandInServer server) {
        return server.part(PellerenApi.class);
    }

    private void handle(HttpExchange ex, String type) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, "POST only");
            return;
        }
        String message = StandInServer.params(ex).getOrDefault("message", "").trim();
        if (message.isEmpty()) {
            answer(ex, "missing message");
            return;
        }
        JsonObject json = null;
        try {
            JsonElement parsed = JsonParser.parseString(message);
            if (parsed.isJsonObject()) json = parsed.getAsJsonObject();
        } catch (RuntimeException notJson) {
            // plain text: only a re-sent stored crash comes that way
        }
        if (json == null) {
            if (type.equals("crash")) {
                crashes.add(message);
                answer(ex, null);
            } else {
                answer(ex, "message is not JSON");
            }
            return;
        }
        String key = json.has("secret_key") ? json.get("secret_key").getAsString() : "";
        if (!keys.contains(key)) {
            answer(ex, "unknown secret key");
        } else if (!json.has(type)) {
            answer(ex, "missing " + type);
        } else if (type.equals("feedback") && text(json.getAsJsonObject("feedback"), "text").isEmpty()) {
            answer(ex, "missing feedback text");
        } else {
            if (type.equals("init")) inits.add(json);
            else if (type.equals("feedback")) feedbacks.add(json);
            else crashes.add(message);
            answer(ex, null);
        }
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString().trim() : "";
    }

    private static void answer(HttpExchange ex, String error) throws IOException {
        JsonObject reply = new JsonObject();
        if (error == null) reply.addProperty("success", true);
        else reply.addProperty("error_message", error);
        StandInServer.json(ex, 200, reply.toString());
    }
}
