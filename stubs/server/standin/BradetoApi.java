// Stand-in for the indoor-map (bradeto) data server under /bradeto: sessions (POST v4/resources/msession/json, a token for
// any non-empty "key" header, 401 without), community map, drawing entities, level geometry, theme (and the marker images
// it names, drawn as plain shapes), community/geometry/entity detail, search, route (POST) and drawing directory, built
// from the venue in data/bradeto-venue.json. GET answers carry an ETag; a matching If-None-Match gets 304 with that ETag.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BradetoApi {
    private static final String PREFIX = "/bradeto";
    private static final String RESOURCES = PREFIX + "/v4/resources/";

    private final StandInServer server;
    private final JsonObject venue;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Each answered request as "METHOD type status", e.g. "GET communitymap 304". */
    public final List<String> answers = new CopyOnWriteArrayList<>();

    public BradetoApi(StandInServer server) throws IOException {
        this.server = server;
        venue = JsonParser.parseString(StandInServer.data("bradeto-venue.json")).getAsJsonObject();
        server.context(PREFIX + "/", this::handle);
        server.keep(this);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(PREFIX + "/img/")) {
            image(ex, path.substring(PREFIX.length() + 5).replace(".png", ""));
            return;
        }
        if (!path.startsWith(RESOURCES)) {
            StandInServer.send(ex, 404, null, null);
            return;
        }
        // {type}/json/{key}/{value}/...
        String[] parts = path.substring(RESOURCES.length()).split("/");
        String type = parts[0];
        Map<String, String> seg = new HashMap<>();
        for (int i = 2; i + 1 < parts.length; i += 2) seg.put(parts[i], parts[i + 1]);
        if (type.equals("msession")) {
            String key = ex.getRequestHeaders().getFirst("key");
            // Any non-empty key header gets a new token here, whatever its value, and a token,
            // once issued, is never dropped. A real session endpoint checks the key it is given.
            if (key == null || key.isEmpty()) {
                answer(ex, type, 401, null);
            } else {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer(ex, type, 200, "{\"token\":\"" + token + "\"}");
            }
            return;
        }
        if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("token")))) {
            answer(ex, type, 401, null);
            return;
        }
        JsonObject community = venue.getAsJsonObject("community");
        if (!community.get("id").getAsString().equals(seg.get("cid")) && !type.equals("theme")) {
            answer(ex, type, 404, null);
            return;
        }
        String lang = seg.getOrDefault("lang", "en");
        JsonObject body = switch (type) {
            case "communitymap" -> communityMap(lang);
            case "drawingentities" -> entities(seg.get("did"), lang);
            case "levelgeometry" -> levelGeometry(seg.get("lid"), lang);
            case "theme" -> theme(seg.get("family"), seg.get("maptype"));
            case "communitydetail" -> detail(1, community.get("id").getAsInt(), community.get("dtl"), lang);
            case "geometrydetail" -> detail(4, Integer.parseInt(seg.get("gid")),
                    venue.getAsJsonObject("geometryDetail").get(seg.get("gid")), lang);
            case "entitydetail" -> entityDetail(seg.get("eid"), lang);
            case "search" -> list(StandInServer.params(ex).getOrDefault("query", ""), null, lang);
            case "directory" -> list("", seg.get("did"), lang);
            case "route" -> route(JsonParser.parseString(new String(StandInServer.body(ex), StandardCharsets.UTF_8))
                    .getAsJsonObject(), lang);
            default -> null;
        };
        answer(ex, type, body == null ? 404 : 200, body == null ? null : body.toString());
    }

    private void answer(HttpExchange ex, String type, int status, String json) throws IOException {
        String method = ex.getRequestMethod();
        if (status == 200 && method.equals("GET")) {
            String etag = "\"" + Integer.toHexString(json.hashCode()) + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            List<String> sent = ex.getRequestHeaders().get("If-None-Match");
            if (sent != null && sent.contains(etag)) {
                status = 304;
                json = null;
            }
        }
        answers.add(method + " " + type + " " + status);
        StandInServer.send(ex, status, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject communityMap(String lang) {
        JsonObject c = venue.getAsJsonObject("community").deepCopy();
        c.remove("ev");
        c.remove("dtl");
        c.addProperty("l", lang);
        return c;
    }

    private JsonObject drawing(String did) {
        for (JsonElement d : venue.getAsJsonObject("community").getAsJsonArray("d")) {
            if (d.getAsJsonObject().get("id").getAsString().equals(did)) return d.getAsJsonObject();
        }
        return null;
    }

    private JsonObject versioned(String idKey, int id, int version, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty(idKey, id);
        o.addProperty("v", version);
        o.addProperty("l", lang);
        o.addProperty("cid", venue.getAsJsonObject("community").get("id").getAsInt());
        return o;
    }

    private JsonObject entities(String did, String lang) {
        JsonArray list = venue.getAsJsonObject("entities").getAsJsonArray(did);
        if (list == null) return null;
        JsonArray e = new JsonArray();
        for (JsonElement entity : list) {
            JsonObject copy = entity.getAsJsonObject().deepCopy();
            copy.remove("dtl");
            e.add(copy);
        }
        JsonObject o = versioned("id", Integer.parseInt(did), venue.getAsJsonObject("community").get("ev").getAsInt(), lang);
        o.add("e", e);
        return o;
    }

    private JsonObject levelGeometry(String lid, String lang) {
        JsonArray g = venue.getAsJsonObject("geometry").getAsJsonArray(lid);
        if (g == null) return null;
        JsonObject o = versioned("id", Integer.parseInt(lid), venue.getAsJsonObject("community").get("v").getAsInt(), lang);
        o.add("g", g);
        return o;
    }

    private JsonObject theme(String family, String mapType) {
        JsonObject theme = venue.getAsJsonObject("theme");
        if (!theme.get("f").getAsString().equals(family) || !theme.get("mt").getAsString().equalsIgnoreCase(mapType)) {
            return null;
        }
        return JsonParser.parseString(theme.toString().replace("{base}", server.base() + PREFIX)).getAsJsonObject();
    }

    private JsonObject detail(int objectType, int id, JsonElement dtl, String lang) {
        if (dtl == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("t", objectType);
        o.addProperty("v", venue.getAsJsonObject("community").get("ev").getAsInt());
        o.addProperty("l", lang);
        o.add("dtl", dtl);
        return o;
    }

    private JsonObject entityDetail(String eid, String lang) {
        for (Map.Entry<String, JsonElement> did : venue.getAsJsonObject("entities").entrySet()) {
            for (JsonElement e : did.getValue().getAsJsonArray()) {
                JsonObject entity = e.getAsJsonObject();
                if (entity.get("id").getAsString().equals(eid)) {
                    return detail(5, entity.get("id").getAsInt(), entity.get("dtl"), lang);
                }
            }
        }
        return null;
    }

    /** The geometry an entity address [3, [[k, v]...]] names, as {gid, lid}, by the geometry's "ap|ak~av" key. */
    private int[] addressed(JsonObject entity) {
        for (JsonElement ia : entity.getAsJsonArray("ia")) {
            StringBuilder key = new StringBuilder();
            for (JsonElement pair : ia.getAsJsonArray().get(1).getAsJsonArray()) {
                if (!pair.isJsonArray()) continue;
                if (key.length() > 0) key.append('|');
                key.append(pair.getAsJsonArray().get(0).getAsString()).append('~').append(pair.getAsJsonArray().get(1).getAsString());
            }
            for (Map.Entry<String, JsonElement> level : venue.getAsJsonObject("geometry").entrySet()) {
                for (JsonElement g : level.getValue().getAsJsonArray()) {
                    JsonObject geom = g.getAsJsonObject();
                    if (!geom.has("ak")) continue;
                    String own = geom.get("ak").getAsString() + "~" + geom.get("av").getAsString();
                    if (geom.has("ap")) own = geom.get("ap").getAsString() + "|" + own;
                    if (own.equals(key.toString())) {
                        return new int[] {geom.get("id").getAsInt(), Integer.parseInt(level.getKey())};
                    }
                }
            }
        }
        return null;
    }

    private String levelName(int lid) {
        for (JsonElement d : venue.getAsJsonObject("community").getAsJsonArray("d")) {
            for (JsonElement l : d.getAsJsonObject().getAsJsonArray("lvl")) {
                if (l.getAsJsonObject().get("id").getAsInt() == lid) return l.getAsJsonObject().get("nm").getAsString();
            }
        }
        return null;
    }

    /** Search (query over entity names, any drawing) or directory (every entity of one drawing) entries. */
    private JsonObject list(String query, String did, String lang) {
        if (did != null && drawing(did) == null) return null;
        JsonObject community = venue.getAsJsonObject("community");
        JsonArray entries = new JsonArray();
        for (Map.Entry<String, JsonElement> drawing : venue.getAsJsonObject("entities").entrySet()) {
            if (did != null && !drawing.getKey().equals(did)) continue;
            for (JsonElement e : drawing.getValue().getAsJsonArray()) {
                JsonObject entity = e.getAsJsonObject();
                String name = entity.get("nm").getAsString();
                int[] at = addressed(entity);
                if (at == null || !name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("lid", at[1]);
                entry.addProperty("txt", name);
                entry.addProperty("stxt", levelName(at[1]));
                entry.add("gr", JsonParser.parseString("[2,[" + at[0] + "," + at[1] + "]]"));
                entry.addProperty("eid", entity.get("id").getAsInt());
                entries.add(entry);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", did != null ? Integer.parseInt(did) : community.get("id").getAsInt());
        o.addProperty("ev", community.get("ev").getAsInt());
        o.addProperty("mv", community.get("v").getAsInt());
        o.addProperty("l", lang);
        if (did != null) o.addProperty("cid", community.get("id").getAsInt());
        o.add("e", entries);
        return o;
    }

    // ---- route: along the hall of each level, changing level at the connector that links the two levels

    private JsonObject geometry(int gid, int lid) {
        for (Map.Entry<String, JsonElement> level : venue.getAsJsonObject("geometry").entrySet()) {
            if (lid != 0 && Integer.parseInt(level.getKey()) != lid) continue;
            for (JsonElement g : level.getValue().getAsJsonArray()) {
                JsonObject geom = g.getAsJsonObject();
                if (geom.get("id").getAsInt() == gid) {
                    geom = geom.deepCopy();
                    geom.addProperty("lid", Integer.parseInt(level.getKey()));
                    return geom;
                }
            }
        }
        return null;
    }

    /** A route point as {x, y, lid}; lat/lon through the drawing's transform ("t": lon = a x + c y + lon0, lat = b x + d y + lat0). */
    private double[] point(JsonObject p) {
        String t = p.get("t").getAsString();
        if (t.equals("gid")) {
            JsonObject g = geometry(p.get("gid").getAsInt(), p.has("lid") ? p.get("lid").getAsInt() : 0);
            if (g != null && g.has("mx")) return new double[] {g.get("mx").getAsDouble(), g.get("my").getAsDouble(), g.get("lid").getAsInt()};
            return p.has("alt") ? point(p.getAsJsonObject("alt")) : null;
        }
        if (t.equals("mc")) return new double[] {p.get("mx").getAsDouble(), p.get("my").getAsDouble(), p.get("lid").getAsInt()};
        JsonObject drawing = venue.getAsJsonObject("community").getAsJsonArray("d").get(0).getAsJsonObject();
        JsonArray m = drawing.getAsJsonArray("t");
        double a = m.get(0).getAsDouble(), b = m.get(1).getAsDouble(), c = m.get(2).getAsDouble(), d = m.get(3).getAsDouble();
        double lon = p.get("lon").getAsDouble() - m.get(4).getAsDouble(), lat = p.get("lat").getAsDouble() - m.get(5).getAsDouble();
        double det = a * d - b * c;
        double x = (d * lon - c * lat) / det, y = (a * lat - b * lon) / det;
        int lid = 0;
        for (JsonElement l : drawing.getAsJsonArray("lvl")) {
            JsonObject level = l.getAsJsonObject();
            boolean match = t.equals("lll") ? level.get("id").getAsInt() == p.get("lid").getAsInt()
                    : level.get("z").getAsInt() == p.get("zl").getAsInt();
            if (match) lid = level.get("id").getAsInt();
        }
        return lid == 0 ? null : new double[] {x, y, lid};
    }

    /** The centre line (y) of the level's hall, and the connector on that level that links to toLid. */
    private double hallY(int lid) {
        String hall = venue.getAsJsonObject("route").get("hall").getAsString();
        for (JsonElement g : venue.getAsJsonObject("geometry").getAsJsonArray(String.valueOf(lid))) {
            JsonObject geom = g.getAsJsonObject();
            if (!geom.get("t").getAsString().equals(hall)) continue;
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (JsonElement cmd : geom.getAsJsonArray("shp")) {
                JsonArray a = cmd.getAsJsonArray();
                if (a.size() >= 3) {
                    min = Math.min(min, a.get(a.size() - 1).getAsDouble());
                    max = Math.max(max, a.get(a.size() - 1).getAsDouble());
                }
            }
            return (min + max) / 2;
        }
        return 0;
    }

    private double[] connector(int lid, int toLid) {
        String connector = venue.getAsJsonObject("route").get("connector").getAsString();
        for (JsonElement g : venue.getAsJsonObject("geometry").getAsJsonArray(String.valueOf(lid))) {
            JsonObject geom = g.getAsJsonObject();
            if (!geom.get("t").getAsString().equals(connector) || !geom.has("lnk")) continue;
            for (JsonElement link : geom.getAsJsonArray("lnk")) {
                if (link.getAsJsonObject().get("lid").getAsInt() == toLid) {
                    return new double[] {geom.get("mx").getAsDouble(), geom.get("my").getAsDouble(), lid};
                }
            }
        }
        return null;
    }

    private JsonObject leg(double[] from, double[] to) {
        double y = hallY((int) from[2]);
        JsonObject g = new JsonObject();
        String style = venue.getAsJsonObject("route").get("style").getAsString();
        g.addProperty("t", style);
        g.addProperty("gt", 1);
        g.addProperty("lid", (int) from[2]);
        g.addProperty("z", 50);
        g.add("shp", JsonParser.parseString(String.format(Locale.ROOT, "[[0,%.1f,%.1f],[1,%.1f,%.1f],[1,%.1f,%.1f],[1,%.1f,%.1f]]",
                from[0], from[1], from[0], y, to[0], y, to[0], to[1])));
        return g;
    }

    private JsonObject marker(double[] p, String image) {
        return JsonParser.parseString(String.format(Locale.ROOT, "{\"pr\":[0,[%.1f,%.1f,%d]],\"in\":\"%s\"}",
                p[0], p[1], (int) p[2], image)).getAsJsonObject();
    }

    /**
     * The route here is drawn, not searched for. Each leg is a fixed four-point path: from the
     * start straight to the centre line of the level's hall, along that line, then straight to the
     * end. A change of level always goes through the connectors that link the two levels. If
     * either end or either connector can't be found, the answer is null, which is sent as a 404.
     */
    private JsonObject route(JsonObject request, String lang) {
        if (!"route".equals(request.get("type").getAsString())) return null;
        double[] start = point(request.getAsJsonArray("start").get(0).getAsJsonObject());
        double[] end = point(request.getAsJsonArray("end").get(0).getAsJsonObject());
        if (start == null || end == null) return null;
        JsonArray legs = new JsonArray();
        if (start[2] == end[2]) {
            legs.add(leg(start, end));
        } else {
            double[] up = connector((int) start[2], (int) end[2]);
            double[] down = connector((int) end[2], (int) start[2]);
            if (up == null || down == null) return null;
            legs.add(leg(start, up));
            legs.add(leg(down, end));
        }
        JsonObject layer = new JsonObject();
        layer.addProperty("t", "Route");
        layer.add("g", legs);
        JsonArray markers = new JsonArray();
        markers.add(marker(start, "RouteStart"));
        markers.add(marker(end, "RouteEnd"));
        layer.add("m", markers);
        JsonObject o = new JsonObject();
        o.addProperty("id", venue.getAsJsonObject("community").get("id").getAsInt());
        o.addProperty("v", venue.getAsJsonObject("community").get("v").getAsInt());
        o.addProperty("l", lang);
        o.add("a", layer);
        return o;
    }

    /** A marker image named by the theme: one solid shape in the colour the data gives. */
    private void image(HttpExchange ex, String name) throws IOException {
        JsonArray spec = venue.getAsJsonObject("images").getAsJsonArray(name);
        if (spec == null) {
            answers.add("GET img 404");
            StandInServer.send(ex, 404, null, null);
            return;
        }
        int w = spec.get(0).getAsInt(), h = spec.get(1).getAsInt();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(spec.get(2).getAsString()));
        g.fillOval(0, 0, w, Math.min(w, h));
        g.fillPolygon(new int[] {w / 4, w - w / 4, w / 2}, new int[] {w / 2, w / 2, h}, 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        answers.add("GET img 200");
        StandInServer.send(ex, 200, "image/png", png.toByteArray());
    }
}
