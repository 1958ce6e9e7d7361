// Stand-in for the services behind the sign-in stand-in clients and the route host: Facebook graph (/facebook/:
// me, search?type=place, an object by id), Foursquare v2 (/foursquare/: users/self, venues/search, venues/{id}),
// Twitter (/twitter/: account/verify_credentials), Friendswhere (/friendswhere/: login and signup with e-mail and
// password), the token issuing of the sign-in dialogs (oauth/token on each network) and the directions host
// (/directions/: a KML LineString from saddr to daddr). Accounts and places come from data/networks.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Networks {
    /** Per network ("facebook", "foursquare", "twitter", "friendswhere"): {"accounts": [...], "places": [...]}. */
    public final Map<String, JsonObject> networks = new ConcurrentHashMap<>();
    /** Issued access tokens: token -> {network, account id}. */
    public final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** The account that the next sign-in dialog of a network completes as (what a user would type in). */
    public final Map<String, Long> signingIn = new ConcurrentHashMap<>();

    public Networks(StandInServer server) throws IOException {
        JsonObject seed = JsonParser.parseString(StandInServer.data("networks.json")).getAsJsonObject();
        for (String ref : seed.keySet()) {
            JsonObject network = seed.getAsJsonObject(ref);
            if (!network.has("places")) network.add("places", new JsonArray());
            networks.put(ref, network);
            signingIn.put(ref, network.getAsJsonArray("accounts").get(0).getAsJsonObject().get("id").getAsLong());
        }
        server.context("/facebook/", ex -> facebook(ex, path(ex), StandInServer.params(ex)));
        server.context("/foursquare/", ex -> foursquare(ex, path(ex).replaceFirst("^v2/", ""), StandInServer.params(ex)));
        server.context("/twitter/", ex -> twitter(ex, path(ex).replaceFirst("^1\\.1/", ""), StandInServer.params(ex)));
        server.context("/friendswhere/", ex -> friendswhere(ex, path(ex), StandInServer.params(ex)));
        server.context("/directions/", ex -> directions(ex, StandInServer.params(ex)));
        server.keep(this);
    }

    /** The path below the part's prefix. */
    static String path(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(ex.getHttpContext().getPath().length());
    }

    public JsonObject account(String ref, long id) {
        JsonObject network = ref == null ? null : networks.get(ref);
        if (network == null) return null;
        for (JsonElement account : network.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("id").getAsLong() == id) return account.getAsJsonObject();
        }
        return null;
    }

    /** The account an access token was issued for on that network, or null. */
    public JsonObject account(String ref, String token) {
        String[] owner = token == null ? null : tokens.get(token);
        return owner == null || !owner[0].equals(ref) ? null : account(ref, Long.parseLong(owner[1]));
    }

    /** The account behind the auth_data that the app stores for a network ({"accessToken": ...}). */
    public JsonObject account(String ref, JsonObject authData) {
        JsonElement token = authData.get("accessToken");
        return token == null || !token.isJsonPrimitive() ? null : account(ref, token.getAsString());
    }

    public List<JsonObject> friends(String ref, long id) {
        List<JsonObject> friends = new ArrayList<>();
        JsonObject account = account(ref, id);
        if (account != null) {
            for (JsonElement friend : account.getAsJsonArray("friends")) friends.add(account(ref, friend.getAsLong()));
        }
        return friends;
    }

    public String issue(String ref, long id) {
        String token = ref + "-" + UUID.randomUUID();
        tokens.put(token, new String[] {ref, Long.toString(id)});
        return token;
    }

    /** The token of a request: access_token / oauth_token parameter or an Authorization header. */
    static String token(HttpExchange ex, Map<String, String> params) {
        if (params.containsKey("access_token")) return params.get("access_token");
        if (params.containsKey("oauth_token")) return params.get("oauth_token");
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) return null;
        java.util.regex.Matcher quoted = java.util.regex.Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(header);
        return quoted.find() ? quoted.group(1) : header.replaceFirst("^Bearer ", "");
    }

    /** The sign-in dialog's token: for the given account, else for the one set in signingIn. */
    private boolean oauth(HttpExchange ex, String ref, String path, Map<String, String> params) throws IOException {
        // Any account on the network gets a token here without an authorization code, client id or
        // secret, and the account is picked by a parameter or by signingIn; the real OAuth token
        // endpoints of these networks only hand out a token in exchange for a valid grant.
        if (!path.equals("oauth/token") && !path.equals("oauth2/token")) return false;
        long id = params.containsKey("account") ? Long.parseLong(params.get("account")) : signingIn.get(ref);
        if (account(ref, id) == null) {
            StandInServer.json(ex, 404, "{\"error\":\"unknown_account\"}");
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", issue(ref, id));
            answer.addProperty("user_id", id);
            StandInServer.json(ex, 200, answer.toString());
        }
        return true;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Places of a network around "lat,lng" (nearest first, within radius metres if > 0), by text, at most limit. */
    List<JsonObject> search(String ref, String center, String query, int radius, int limit) {
        String[] ll = center.split(",");
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : networks.get(ref).getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject().deepCopy();
            place.addProperty("distance", Math.round(distance(lat, lng,
                    place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble())));
            boolean text = query == null || place.get("name").getAsString().toLowerCase().contains(query.toLowerCase());
            if (text && (radius <= 0 || place.get("distance").getAsLong() <= radius)) found.add(place);
        }
        found.sort(Comparator.comparingLong(place -> place.get("distance").getAsLong()));
        return found.subList(0, Math.min(found.size(), limit > 0 ? limit : 30));
    }

    JsonObject place(String ref, String id) {
        for (JsonElement place : networks.get(ref).getAsJsonArray("places")) {
            if (place.getAsJsonObject().get("id").getAsString().equals(id)) return place.getAsJsonObject();
        }
        return null;
    }

    static int number(Map<String, String> params, String key) {
        return params.containsKey(key) ? Integer.parseInt(params.get(key)) : 0;
    }

    // ---- Facebook graph

    private void facebook(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        if (oauth(ex, "facebook", path, params)) return;
        JsonObject me = account("facebook", token(ex, params));
        if (me == null) {
            // The error is a bare string here, unlike the Graph API, which answers errors as an
            // object with message, type and code fields.
            StandInServer.json(ex, 400, "{\"error\":\"unknown_token\"}");
        } else if (path.equals("me")) {
            // The answer always carries first_name and last_name and ignores any fields parameter,
            // while the Graph API gives only id and name for /me unless fields asks for more.
            StandInServer.json(ex, 200, facebookUser(me).toString());
        } else if (path.equals("search") && "place".equals(params.get("type")) && params.containsKey("center")) {
            JsonArray data = new JsonArray();
            for (JsonObject place : search("facebook", params.get("center"), params.get("q"), number(params, "distance"), number(params, "limit"))) {
                data.add(facebookPlace(place));
            }
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            StandInServer.json(ex, 200, answer.toString());
        } else if (place("facebook", path) != null) {
            StandInServer.json(ex, 200, facebookPlace(place("facebook", path)).toString());
        } else if (path.matches("\\d+") && account("facebook", Long.parseLong(path)) != null) {
            StandInServer.json(ex, 200, facebookUser(account("facebook", Long.parseLong(path))).toString());
        } else {
            StandInServer.json(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    static JsonObject facebookUser(JsonObject account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.get("id").getAsString());
        user.addProperty("name", account.get("firstname").getAsString() + " " + account.get("lastname").getAsString());
        user.addProperty("first_name", account.get("firstname").getAsString());
        user.addProperty("last_name", account.get("lastname").getAsString());
        return user;
    }

    static JsonObject facebookPlace(JsonObject place) {
        JsonObject location = new JsonObject();
        location.addProperty("street", place.get("street").getAsString());
        location.addProperty("city", place.get("city").getAsString());
        location.add("latitude", place.get("latitude"));
        location.add("longitude", place.get("longitude"));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", place.get("id").getAsString());
        answer.addProperty("name", place.get("name").getAsString());
        answer.add("location", location);
        return answer;
    }

    // ---- Foursquare v2: every answer in the {"meta": {"code"}, "response": {...}} envelope

    private void foursquare(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        if (oauth(ex, "foursquare", path, params)) return;
        JsonObject response = new JsonObject();
        int status = 200;
        String error = null;
        if (path.equals("users/self")) {
            JsonObject me = account("foursquare", token(ex, params));
            if (me == null) {
                status = 401;
                error = "invalid_auth";
            } else {
                JsonObject user = new JsonObject();
                user.addProperty("id", me.get("id").getAsString());
                user.addProperty("firstName", me.get("firstname").getAsString());
                user.addProperty("lastName", me.get("lastname").getAsString());
                response.add("user", user);
            }
        } else if (path.equals("venues/search")) {
            if (!params.containsKey("ll")) {
                status = 400;
                error = "param_error";
            } else {
                JsonArray venues = new JsonArray();
                for (JsonObject place : search("foursquare", params.get("ll"), params.get("query"), number(params, "radius"), number(params, "limit"))) {
                    venues.add(venue(place));
                }
                response.add("venues", venues);
            }
        } else if (path.startsWith("venues/") && place("foursquare", path.substring(7)) != null) {
            response.add("venue", venue(place("foursquare", path.substring(7))));
        } else {
            status = 404;
            error = "endpoint_error";
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("code", status);
        if (error != null) meta.addProperty("errorType", error);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("response", response);
        StandInServer.json(ex, status, answer.toString());
    }

    static JsonObject venue(JsonObject place) {
        JsonObject location = new JsonObject();
        location.addProperty("address", place.get("street").getAsString());
        location.addProperty("city", place.get("city").getAsString());
        location.add("lat", place.get("latitude"));
        location.add("lng", place.get("longitude"));
        if (place.has("distance")) location.add("distance", place.get("distance"));
        JsonObject venue = new JsonObject();
        venue.addProperty("id", place.get("id").getAsString());
        venue.addProperty("name", place.get("name").getAsString());
        venue.add("location", location);
        return venue;
    }

    // ---- Twitter

    private void twitter(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        if (oauth(ex, "twitter", path, params)) return;
        // The token is taken from a parameter or the header with no OAuth 1.0a signature check,
        // unlike Twitter, which refuses unsigned requests to verify_credentials.
        JsonObject me = account("twitter", token(ex, params));
        if (!path.replaceFirst("\\.json$", "").equals("account/verify_credentials")) {
            StandInServer.json(ex, 404, "{\"error\":\"not_found\"}");
        } else if (me == null) {
            // A bare error string, where Twitter answers with an errors array of objects holding a
            // code and a message.
            StandInServer.json(ex, 401, "{\"error\":\"unknown_token\"}");
        } else {
            // Only four user fields are sent, where Twitter's user object carries many more, such
            // as follower counts and profile data.
            JsonObject user = new JsonObject();
            user.add("id", me.get("id"));
            user.addProperty("id_str", me.get("id").getAsString());
            user.addProperty("name", me.get("firstname").getAsString() + " " + me.get("lastname").getAsString());
            user.add("screen_name", me.get("username"));
            StandInServer.json(ex, 200, user.toString());
        }
    }

    // ---- Friendswhere: login and signup answer {"token", "user"}; a wrong password is refused with 401

    private void friendswhere(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        JsonArray accounts = networks.get("friendswhere").getAsJsonArray("accounts");
        String email = params.getOrDefault("email", "").trim();
        JsonObject account = null;
        for (JsonElement element : accounts) {
            if (element.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) account = element.getAsJsonObject();
        }
        if (path.equals("login")) {
            if (account == null || !account.get("password").getAsString().equals(params.get("password"))) {
                StandInServer.json(ex, 401, "{\"error\":\"incorrect_login\"}");
                return;
            }
        } else if (path.equals("signup")) {
            if (email.isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                StandInServer.json(ex, 400, "{\"error\":\"missing_fields\"}");
                return;
            }
            if (account != null) {
                StandInServer.json(ex, 409, "{\"error\":\"email_taken\"}");
                return;
            }
            account = new JsonObject();
            account.addProperty("id", 4100 + accounts.size());
            for (String key : new String[] {"email", "password", "phone", "firstname", "lastname"}) {
                account.addProperty(key, params.getOrDefault(key, "").trim());
            }
            account.add("friends", new JsonArray());
            accounts.add(account);
        } else {
            StandInServer.json(ex, 404, "{\"error\":\"not_found\"}");
            return;
        }
        JsonObject user = account.deepCopy();
        user.remove("password");
        user.remove("friends");
        JsonObject answer = new JsonObject();
        answer.addProperty("token", issue("friendswhere", account.get("id").getAsLong()));
        answer.add("user", user);
        StandInServer.json(ex, 200, answer.toString());
    }

    // ---- Directions: output=kml, a LineString of lng,lat,0 tuples from saddr to daddr

    private void directions(HttpExchange ex, Map<String, String> params) throws IOException {
        if (!"kml".equals(params.get("output")) || params.get("saddr") == null || params.get("daddr") == null) {
            StandInServer.send(ex, 400, "text/plain", "saddr, daddr and output=kml are needed".getBytes());
            return;
        }
        String[] from = params.get("saddr").split(","), to = params.get("daddr").split(",");
        double lat1 = Double.parseDouble(from[0]), lng1 = Double.parseDouble(from[1]);
        double lat2 = Double.parseDouble(to[0]), lng2 = Double.parseDouble(to[1]);
        StringBuilder coordinates = new StringBuilder();
        int steps = 8;
        for (int i = 0; i <= steps; i++) {
            // along the latitude first, then the longitude, as a street route would turn once
            double f = Math.min(1, 2.0 * i / steps), g = Math.max(0, 2.0 * i / steps - 1);
            coordinates.append(i == 0 ? "" : " ").append(lng1 + (lng2 - lng1) * g).append(',').append(lat1 + (lat2 - lat1) * f).append(",0");
        }
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml><Document>"
                + "<Placemark><name>Route</name><LineString><coordinates>" + coordinates + "</coordinates></LineString></Placemark>"
                + "</Document></kml>";
        StandInServer.send(ex, 200, "application/vnd.google-earth.kml+xml", kml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
