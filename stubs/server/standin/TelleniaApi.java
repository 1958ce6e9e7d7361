// Stand-in for the TelleNia app server (ServerRequest's base URL, property tellenia.api, prefix /api/).
// Accounts are found or made from a network sign-in (its token checked with Networks), API
// tokens are issued, and check-ins with photos, profiles, auto check-in places, track points and invites are kept in
// memory, seeded from data/tellenia.json. Every path but sign-up, login and profile photos needs a valid `token` (403).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TelleniaApi {
    static final int PAGE = 20;
    static final double NEARBY_VENUE = 500;
    private static final Pattern BY_ID = Pattern.compile("(checkin|place|user)/([^/]+)/(info|photo)\\.json");

    private final Networks networks;
    /** {id, firstname, lastname, friends: [ids], networks: {ref: {auth_data, remote_userid}}, data: {key: value}}. */
    public final List<JsonObject> users = new ArrayList<>();
    /** {id, userid | network + network_id, checkin_network, type, placeid, idnetwork, name, latitude, longitude, comment, time, share}. */
    public final List<JsonObject> checkins = new ArrayList<>();
    /** {userid, placeid, name, enabled "1"/"0"}. */
    public final List<JsonObject> autocheckins = new ArrayList<>();
    /** {userid, latitude, longitude, time}. */
    public final List<JsonObject> tracks = new ArrayList<>();
    /** {userid, ref, remote_userid, remote_username}. */
    public final List<JsonObject> invites = new ArrayList<>();
    /** The indoor-map venues listed to the map: {micelloid, name, type, latitude, longitude}. */
    public final JsonArray venues;
    /** API token -> user id. */
    public final Map<String, Long> tokens = new LinkedHashMap<>();
    /** Pictures by "checkin/{id}" and "user/{id}". */
    public final Map<String, byte[]> photos = new LinkedHashMap<>();
    private long nextId = 100;

    public TelleniaApi(StandInServer server, Networks networks) throws IOException {
        this.networks = networks;
        JsonObject seed = JsonParser.parseString(StandInServer.data("tellenia.json")).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            JsonObject links = new JsonObject();
            for (Map.Entry<String, JsonElement> link : user.getAsJsonObject().getAsJsonObject("networks").entrySet()) {
                JsonObject auth = new JsonObject();
                auth.addProperty("accessToken", networks.issue(link.getKey(), link.getValue().getAsLong()));
                links.add(link.getKey(), link(auth, link.getValue().getAsLong()));
            }
            user.getAsJsonObject().add("networks", links);
            users.add(seeded(user, "user/"));
        }
        for (JsonElement checkin : seed.getAsJsonArray("checkins")) checkins.add(seeded(checkin, "checkin/"));
        for (JsonElement track : seed.getAsJsonArray("tracks")) tracks.add(seeded(track, null));
        for (JsonElement place : seed.getAsJsonArray("autocheckins")) autocheckins.add(place.getAsJsonObject());
        venues = seed.getAsJsonArray("venues");
        server.context("/api/", this::handle);
        server.keep(this);
    }

    /** A seeded row: "ago" seconds become "time", a "photo" colour becomes a picture. */
    private JsonObject seeded(JsonElement element, String photoKey) throws IOException {
        JsonObject row = element.getAsJsonObject();
        if (row.has("ago")) row.addProperty("time", now() - row.remove("ago").getAsLong());
        if (row.has("photo")) photos.put(photoKey + row.get("id").getAsString(), picture(Color.decode(row.remove("photo").getAsString())));
        return row;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** An answer other than 200, with {"error": code}. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StandInServer.params(ex);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/api/";
        try {
            JsonElement answer = route(ex, ex.getRequestMethod() + " " + Networks.path(ex), p, base);
            if (answer != null) StandInServer.json(ex, 200, answer.toString());
        } catch (Refusal refusal) {
            StandInServer.json(ex, refusal.status, "{\"error\":\"" + refusal.getMessage() + "\"}");
        }
    }

    private JsonElement route(HttpExchange ex, String call, Map<String, String> p, String base) throws IOException {
        if (call.equals("POST user/signup.json") || call.equals("POST user/login.json")) return signup(call.endsWith("login.json"), p, base);
        Matcher byId = BY_ID.matcher(call.substring(call.indexOf(' ') + 1));
        if (call.startsWith("GET user/") && byId.matches() && byId.group(3).equals("photo")) {
            photo(ex, "user/" + byId.group(2), "full");
            return null;
        }
        Long id = tokens.get(p.get("token"));
        JsonObject me = id == null ? null : user(id);
        if (me == null) throw new Refusal(403, "invalid_token");
        if (call.startsWith("GET ") && byId.matches()) {
            String what = byId.group(1) + "/" + byId.group(3);
            if (what.equals("checkin/photo")) {
                photo(ex, "checkin/" + byId.group(2), p.getOrDefault("size", "full"));
                return null;
            }
            if (what.equals("checkin/info")) return out(checkin(byId.group(2)), base);
            if (what.equals("place/info")) return place(byId.group(2), base);
        }
        switch (call) {
            case "POST user/logout.json":
                tokens.remove(p.get("token"));
                return new JsonObject();
            case "PUT user/network.json":
                return linkNetwork(me, p);
            case "DELETE user/network.json":
                me.getAsJsonObject("networks").remove(p.get("ref"));
                return new JsonObject();
            case "PUT checkin.json":
                return checkin(me, p);
            case "GET checkin.json":
                return map(me, p, base);
            case "GET network_checkins.json":
                return latest(me, p.get("ref"), null, 0, base);
            case "GET user/profile.json":
                return profilePage(me, p, base);
            case "POST user/profile.json":
                return saveProfile(me, p, base);
            case "POST user/account_delete.json":
                deleteAccount(me);
                return new JsonObject();
            case "POST user/data.json":
                me.getAsJsonObject("data").addProperty(p.get("key"), p.get("value"));
                return new JsonObject();
            case "GET user/autocheckins.json":
                JsonArray places = new JsonArray();
                for (JsonObject place : autocheckins) {
                    if (place.get("userid").getAsLong() == id) places.add(without(place, "userid"));
                }
                return places;
            case "POST user/autocheckin.json":
                for (JsonObject place : autocheckins) {
                    if (place.get("userid").getAsLong() == id && place.get("placeid").getAsString().equals(p.get("placeid"))) {
                        place.addProperty("enabled", "1".equals(p.get("enabled")) ? "1" : "0");
                        return new JsonObject();
                    }
                }
                throw new Refusal(404, "unknown_place");
            case "GET user/invite_network_friends.json":
                return inviteList(me, p.get("ref"));
            case "POST user/invite_network_friend.json":
                JsonObject invite = new JsonObject();
                invite.addProperty("userid", id);
                for (String key : new String[] {"ref", "remote_userid", "remote_username"}) invite.addProperty(key, p.get(key));
                invites.add(invite);
                return new JsonPrimitive(true);
            case "GET user/track.json":
                return track(ex, p);
            default:
                throw new Refusal(404, "not_found");
        }
    }

    // ---- accounts

    public JsonObject user(long id) {
        for (JsonObject user : users) {
            if (user.get("id").getAsLong() == id) return user;
        }
        return null;
    }

    /** The user whose account on a network has that id. */
    public JsonObject linked(String ref, long remoteUserid) {
        for (JsonObject user : users) {
            JsonObject link = user.getAsJsonObject("networks").getAsJsonObject(ref);
            if (link != null && link.get("remote_userid").getAsLong() == remoteUserid) return user;
        }
        return null;
    }

    static JsonObject link(JsonObject authData, long remoteUserid) {
        JsonObject link = new JsonObject();
        link.add("auth_data", authData);
        link.addProperty("remote_userid", remoteUserid);
        return link;
    }

    /** The network account behind ref + auth_data (its token checked), else 401. */
    private JsonObject networkAccount(Map<String, String> p) {
        JsonObject account = null;
        try {
            account = networks.account(p.get("ref"), JsonParser.parseString(p.get("auth_data")).getAsJsonObject());
        } catch (RuntimeException e) {
            // not JSON: refused below
        }
        if (account == null) throw new Refusal(401, "invalid_auth");
        return account;
    }

    /** Sign-up: finds or makes the user of a network account; login only finds. Answers token, profile, networks. */
    private JsonObject signup(boolean loginOnly, Map<String, String> p, String base) {
        JsonObject account = networkAccount(p);
        String ref = p.get("ref");
        long remote = account.get("id").getAsLong();
        JsonObject user = linked(ref, remote);
        if (user == null && loginOnly) throw new Refusal(401, "incorrect_login");
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", nextId++);
            user.addProperty("firstname", account.get("firstname").getAsString());
            user.addProperty("lastname", account.get("lastname").getAsString());
            user.add("networks", new JsonObject());
            user.add("data", new JsonObject());
            // friends: the users linked to this account's friends on the network, both ways
            JsonArray friends = new JsonArray();
            for (JsonObject friend : networks.friends(ref, remote)) {
                JsonObject other = linked(ref, friend.get("id").getAsLong());
                if (other != null) {
                    friends.add(other.get("id"));
                    other.getAsJsonArray("friends").add(user.get("id"));
                }
            }
            user.add("friends", friends);
            users.add(user);
        }
        user.getAsJsonObject("networks").add(ref, link(JsonParser.parseString(p.get("auth_data")).getAsJsonObject(), remote));
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsLong());
        JsonArray links = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : user.getAsJsonObject("networks").entrySet()) {
            JsonObject link = entry.getValue().getAsJsonObject().deepCopy();
            link.addProperty("ref", entry.getKey());
            links.add(link);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.add("profile", profile(user, base));
        answer.add("networks", links);
        return answer;
    }

    /** Links a network account to the user; 409 when another user has it. */
    private JsonObject linkNetwork(JsonObject me, Map<String, String> p) {
        JsonObject account = networkAccount(p);
        JsonObject other = linked(p.get("ref"), account.get("id").getAsLong());
        if (other != null && other != me) throw new Refusal(409, "already_linked");
        me.getAsJsonObject("networks").add(p.get("ref"), link(JsonParser.parseString(p.get("auth_data")).getAsJsonObject(), account.get("id").getAsLong()));
        return new JsonObject();
    }

    private void deleteAccount(JsonObject me) {
        long id = me.get("id").getAsLong();
        users.remove(me);
        tokens.values().removeIf(owner -> owner == id);
        checkins.removeIf(row -> row.has("userid") && row.get("userid").getAsLong() == id);
        autocheckins.removeIf(row -> row.get("userid").getAsLong() == id);
        tracks.removeIf(row -> row.get("userid").getAsLong() == id);
        for (JsonObject user : users) user.getAsJsonArray("friends").remove(new JsonPrimitive(id));
    }

    /** {profile_photo_url (null without a photo), firstname, lastname}. */
    JsonObject profile(JsonObject user, String base) {
        JsonObject profile = new JsonObject();
        String photo = "user/" + user.get("id").getAsString();
        profile.add("profile_photo_url", photos.containsKey(photo) ? new JsonPrimitive(base + photo + "/photo.json") : JsonNull.INSTANCE);
        profile.add("firstname", user.get("firstname"));
        profile.add("lastname", user.get("lastname"));
        return profile;
    }

    private JsonObject saveProfile(JsonObject me, Map<String, String> p, String base) {
        me.addProperty("firstname", p.getOrDefault("firstname", ""));
        me.addProperty("lastname", p.getOrDefault("lastname", ""));
        if (p.containsKey("photo")) photos.put("user/" + me.get("id").getAsString(), Base64.getMimeDecoder().decode(p.get("photo")));
        JsonObject profile = profile(me, base);
        if (profile.get("profile_photo_url").isJsonNull()) profile.addProperty("profile_photo_url", "");
        return profile;
    }

    // ---- check-ins

    private JsonObject checkin(JsonObject me, Map<String, String> p) {
        if (p.get("latitude") == null || p.get("longitude") == null) throw new Refusal(400, "no_location");
        JsonObject row = new JsonObject();
        row.addProperty("id", nextId++);
        row.add("userid", me.get("id"));
        row.addProperty("type", Integer.parseInt(p.getOrDefault("type", "0")));
        // a place only with a check-in at one (a shout-out has none)
        for (String key : p.containsKey("placeid") ? new String[] {"placeid", "idnetwork", "name"} : new String[0]) {
            if (p.containsKey(key)) row.addProperty(key, p.get(key));
        }
        row.addProperty("latitude", Double.parseDouble(p.get("latitude")));
        row.addProperty("longitude", Double.parseDouble(p.get("longitude")));
        row.addProperty("comment", p.getOrDefault("comment", ""));
        row.addProperty("share", p.getOrDefault("share", ""));
        row.addProperty("time", now());
        checkins.add(row);
        if (p.containsKey("photo")) photos.put("checkin/" + row.get("id").getAsString(), Base64.getMimeDecoder().decode(p.get("photo")));
        // a place checked in at joins the user's places for auto check-in (off until enabled)
        if (p.containsKey("placeid") && autocheckins.stream().noneMatch(place -> place.get("userid").equals(me.get("id"))
                && place.get("placeid").getAsString().equals(p.get("placeid")))) {
            JsonObject place = new JsonObject();
            place.add("userid", me.get("id"));
            place.addProperty("placeid", p.get("placeid"));
            place.addProperty("name", p.getOrDefault("name", ""));
            place.addProperty("enabled", "0");
            autocheckins.add(place);
        }
        JsonObject answer = new JsonObject();
        answer.add("id", row.get("id"));
        return answer;
    }

    public JsonObject checkin(String id) {
        for (JsonObject row : checkins) {
            if (row.get("id").getAsString().equals(id)) return row;
        }
        throw new Refusal(404, "unknown_checkin");
    }

    /** Who made a check-in: "network:network_id" or "local:userid". */
    static String author(JsonObject row) {
        return row.has("userid") ? "local:" + row.get("userid").getAsString() : row.get("network").getAsString() + ":" + row.get("network_id").getAsString();
    }

    /** A friend's check-in: a user in my friends, or my friend's on a network I linked. */
    private boolean visible(JsonObject me, JsonObject row) {
        if (row.has("userid")) return me.getAsJsonArray("friends").contains(row.get("userid"));
        JsonObject link = me.getAsJsonObject("networks").getAsJsonObject(row.get("network").getAsString());
        if (link == null) return false;
        for (JsonObject friend : networks.friends(row.get("network").getAsString(), link.get("remote_userid").getAsLong())) {
            if (friend.get("id").getAsString().equals(row.get("network_id").getAsString())) return true;
        }
        return false;
    }

    static String checkinNetwork(JsonObject row) {
        return row.has("checkin_network") ? row.get("checkin_network").getAsString() : null;
    }

    /** Friends' latest check-in each (from the network ref only, or all but Facebook's), in the bounds, not older than since. */
    private JsonArray latest(JsonObject me, String ref, Map<String, String> bounds, long since, String base) {
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject row : checkins) {
            String network = checkinNetwork(row);
            boolean source = ref == null ? !"facebook".equals(network) : ref.equals(network);
            if (source && visible(me, row) && inside(row, bounds)) {
                JsonObject before = latest.get(author(row));
                if (before == null || before.get("time").getAsLong() <= row.get("time").getAsLong()) latest.put(author(row), row);
            }
        }
        JsonArray answer = new JsonArray();
        for (JsonObject row : latest.values()) {
            if (row.get("time").getAsLong() >= since) answer.add(out(row, base));
        }
        return answer;
    }

    static boolean inside(JsonObject row, Map<String, String> bounds) {
        if (bounds == null || !bounds.containsKey("maxlat")) return true;
        double lat = row.get("latitude").getAsDouble(), lng = row.get("longitude").getAsDouble();
        return lat <= Double.parseDouble(bounds.get("maxlat")) && lat >= Double.parseDouble(bounds.get("minlat"))
                && lng <= Double.parseDouble(bounds.get("maxlon")) && lng >= Double.parseDouble(bounds.get("minlon"));
    }

    /** GET checkin.json: friends' check-ins, venue pins, the venue the user is at, and a track point when tracking. */
    private JsonObject map(JsonObject me, Map<String, String> p, String base) {
        boolean located = p.containsKey("lat") && p.containsKey("lng");
        if ("1".equals(p.get("tracking_enabled")) && located) {
            JsonObject point = new JsonObject();
            point.add("userid", me.get("id"));
            point.addProperty("latitude", Double.parseDouble(p.get("lat")));
            point.addProperty("longitude", Double.parseDouble(p.get("lng")));
            point.addProperty("time", now());
            tracks.add(point);
        }
        JsonObject answer = new JsonObject();
        answer.add("checkins", latest(me, null, p, Long.parseLong(p.getOrDefault("since", "0")), base));
        if ("1".equals(p.get("load_bradeto"))) answer.add("bradeto", venues);
        for (JsonElement venue : venues) {
            JsonObject v = venue.getAsJsonObject();
            if (located && Networks.distance(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")),
                    v.get("latitude").getAsDouble(), v.get("longitude").getAsDouble()) <= NEARBY_VENUE) {
                JsonObject nearby = new JsonObject();
                nearby.add("micelloid", v.get("micelloid"));
                nearby.add("name", v.get("name"));
                answer.add("nearby_bradeto", nearby);
            }
        }
        return answer;
    }

    /** A check-in as the app reads it: with "photos" when it has one and the author's "user": {"profile"}. */
    JsonObject out(JsonObject row, String base) {
        JsonObject checkin = without(row, "share");
        if (photos.containsKey("checkin/" + row.get("id").getAsString())) checkin.addProperty("photos", 1);
        JsonObject user = new JsonObject();
        user.add("profile", authorProfile(row, base));
        checkin.add("user", user);
        return checkin;
    }

    private JsonObject authorProfile(JsonObject row, String base) {
        if (row.has("userid")) return profile(user(row.get("userid").getAsLong()), base);
        return networkProfile(row.get("network").getAsString(), row.get("network_id").getAsLong(), base);
    }

    /** A network account's profile: its snapp user's, if linked, else the network's name. Null if unknown. */
    private JsonObject networkProfile(String ref, long id, String base) {
        JsonObject user = linked(ref, id);
        if (user != null) return profile(user, base);
        JsonObject account = networks.account(ref, id);
        if (account == null) return null;
        JsonObject profile = new JsonObject();
        profile.add("profile_photo_url", JsonNull.INSTANCE);
        profile.add("firstname", account.get("firstname"));
        profile.add("lastname", account.get("lastname"));
        return profile;
    }

    static JsonObject without(JsonObject row, String key) {
        JsonObject copy = row.deepCopy();
        copy.remove(key);
        return copy;
    }

    static int type(JsonObject row) {
        return row.has("type") ? row.get("type").getAsInt() : 0;
    }

    private List<JsonObject> newestFirst(java.util.function.Predicate<JsonObject> which) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : checkins) {
            if (which.test(row)) rows.add(row);
        }
        rows.sort(Comparator.comparingLong((JsonObject row) -> row.get("time").getAsLong()).reversed());
        return rows;
    }

    /** GET place/{id}/info.json: totals and the latest check-ins there. */
    private JsonObject place(String placeid, String base) {
        List<JsonObject> rows = newestFirst(row -> row.has("placeid") && row.get("placeid").getAsString().equals(placeid));
        Set<String> people = new HashSet<>();
        JsonArray recent = new JsonArray();
        for (JsonObject row : rows) {
            people.add(author(row));
            if (recent.size() < PAGE) recent.add(out(row, base));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total_people", people.size());
        answer.addProperty("total_checkins", rows.size());
        answer.add("recent_checkins", recent);
        return answer;
    }

    /** GET user/profile.json: a user (userid), a network account (network_userid + network) or me; a page of one type. */
    private JsonObject profilePage(JsonObject me, Map<String, String> p, String base) {
        JsonObject answer = new JsonObject();
        JsonObject profile;
        String author;
        if (p.containsKey("network_userid")) {
            profile = networkProfile(p.get("network"), Long.parseLong(p.get("network_userid")), base);
            if (profile == null) throw new Refusal(404, "unknown_user");
            profile.addProperty("networkid", p.get("network_userid"));
            answer.addProperty("network", p.get("network"));
            author = p.get("network") + ":" + p.get("network_userid");
        } else {
            JsonObject user = p.containsKey("userid") ? user(Long.parseLong(p.get("userid"))) : me;
            if (user == null) throw new Refusal(404, "unknown_user");
            profile = profile(user, base);
            profile.add("userid", user.get("id"));
            author = "local:" + user.get("id").getAsString();
        }
        int type = Integer.parseInt(p.getOrDefault("type", "0")), offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        List<JsonObject> rows = newestFirst(row -> author(row).equals(author) && type(row) == type);
        JsonArray recent = new JsonArray();
        for (JsonObject row : rows.subList(Math.min(offset, rows.size()), Math.min(offset + PAGE, rows.size()))) {
            recent.add(without(out(row, base), "user"));
        }
        answer.add("profile", profile);
        answer.addProperty("total_checkins", newestFirst(row -> author(row).equals(author) && type(row) == 0).size());
        answer.add("recent_checkins", recent);
        return answer;
    }

    /** GET user/invite_network_friends.json: my friends on a linked network who have no snapp account. */
    private JsonArray inviteList(JsonObject me, String ref) {
        JsonArray friends = new JsonArray();
        JsonObject link = me.getAsJsonObject("networks").getAsJsonObject(ref);
        if (link == null) return friends;
        for (JsonObject account : networks.friends(ref, link.get("remote_userid").getAsLong())) {
            if (linked(ref, account.get("id").getAsLong()) != null) continue;
            JsonObject friend = new JsonObject();
            friend.addProperty("id", account.get("id").getAsString());
            friend.addProperty("name", account.get("firstname").getAsString() + " " + account.get("lastname").getAsString());
            for (String key : new String[] {"username", "email", "phone"}) {
                if (account.has(key)) friend.add(key, account.get(key));
            }
            friends.add(friend);
        }
        return friends;
    }

    /** GET user/track.json: all points newest first; 304 when none is newer than since; 404 for an unknown user. */
    private JsonArray track(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject user = null;
        if (p.containsKey("userid")) user = user(Long.parseLong(p.get("userid")));
        else if (p.containsKey("networkid")) user = linked(p.get("network"), Long.parseLong(p.get("networkid")));
        if (user == null) throw new Refusal(404, "unknown_user");
        JsonArray points = new JsonArray();
        if (!"1".equals(user.getAsJsonObject("data").has("enable_tracking") ? user.getAsJsonObject("data").get("enable_tracking").getAsString() : null)) {
            return points;
        }
        long since = Long.parseLong(p.getOrDefault("since", "-1")), newest = -1;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject point : tracks) {
            if (point.get("userid").equals(user.get("id"))) rows.add(point);
        }
        rows.sort(Comparator.comparingLong((JsonObject point) -> point.get("time").getAsLong()).reversed());
        for (JsonObject point : rows) {
            points.add(without(point, "userid"));
            newest = Math.max(newest, point.get("time").getAsLong());
        }
        if (p.containsKey("since") && newest <= since) {
            StandInServer.send(ex, 304, null, null);
            return null;
        }
        return points;
    }

    // ---- pictures

    /** A generated picture: one solid colour. */
    static byte[] picture(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 160, 120);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Image bytes at the asked size (thumbnail 100 px wide, network 320 px, full as stored). */
    private void photo(HttpExchange ex, String key, String size) throws IOException {
        byte[] bytes = photos.get(key);
        if (bytes == null) throw new Refusal(404, "no_photo");
        int width = size.equals("thumbnail") ? 100 : size.equals("network") ? 320 : Integer.MAX_VALUE;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image != null && image.getWidth() > width) {
            BufferedImage scaled = new BufferedImage(width, Math.max(1, image.getHeight() * width / image.getWidth()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            g.dispose();
            bytes = png(scaled);
        }
        StandInServer.send(ex, 200, image == null ? "application/octet-stream" : "image/png", bytes);
    }
}
