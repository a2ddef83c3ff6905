// Stand-in for the web API (api.spotify.com) and its spclient (spclient.wg.spotify.com), the
// paths the module calls: a server that commands the account's playback. It checks the bearer
// token against the one the app signed in with, keeps the player state in memory (shuffle, repeat,
// the playing context and queue) from a small catalogue, changes it on each command and answers
// with it. It plays nothing: the app's player follows each change on the main looper, as the
// real app does after a server command.
package standin.server;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.spotify.music.auth.AuthSession;
import com.spotify.music.player.Player;
import com.spotify.music.player.Track;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebApiStandIn {
    private static final String JSON = "application/json";
    private static final String PLAYLIST = "spotify:playlist:";
    private static final String STATION = "spotify:station:track:";

    /** Every track the server knows: the app's playlist and a few more. */
    private static final Map<String, Track> CATALOGUE = new LinkedHashMap<>();
    /** Playlist id → its tracks; the "inspired by" mixes are playlists too. */
    private static final Map<String, List<String>> PLAYLISTS = new LinkedHashMap<>();
    /** Seed track → the id of its "inspired by" mix, for the tracks that have one. */
    private static final Map<String, String> MIXES = new LinkedHashMap<>();

    private static boolean shuffle;
    private static String repeat;
    private static String contextUri;
    private static final List<String> queue = new ArrayList<>();

    private WebApiStandIn() {
    }

    static void register() {
        for (Track t : Player.playlist()) CATALOGUE.put(t.uri, t);
        for (Track t : Arrays.asList(
                new Track("spotify:track:1nQzBZ2hRGm5oVd8hLcXpE", "Paper Lanterns", "Amber Lane", "Roads",
                        "spotify:artist:3StandInArtist00000000", "spotify:album:3StandInAlbum000000000", 201_000,
                        "ab67616d0000b273a1b2c3d4e5f6071829304a5b"),
                new Track("spotify:track:5Tt9pVq2XkC3rJb7mNw4Ld", "Night Bus", "Mono Circuit", "Low Fidelity",
                        "spotify:artist:2StandInArtist00000000", "spotify:album:2StandInAlbum000000000", 176_000,
                        "ab67616d0000b273b2c3d4e5f60718293a4b5c6d"),
                new Track("spotify:track:2Wf8kLr6YhN1sQe4vBc9Tx", "Test Card Blues", "The Placeholders", "Test Pattern",
                        "spotify:artist:1StandInArtist00000000", "spotify:album:1StandInAlbum000000000", 233_000,
                        "ab67616d0000b273c3d4e5f60718293a4b5c6d7e"))) {
            CATALOGUE.put(t.uri, t);
        }
        List<String> app = new ArrayList<>();
        for (Track t : Player.playlist()) app.add(t.uri);
        PLAYLISTS.put(Player.CONTEXT_URI.substring(PLAYLIST.length()), app);
        // The first two tracks of the app's playlist have a mix: the seed, then its radio.
        for (String seed : app.subList(0, 2)) {
            String id = "37i9dQZF1E4InspiredBy" + seed.substring(seed.length() - 4);
            MIXES.put(seed, id);
            List<String> mix = new ArrayList<>();
            mix.add(seed);
            mix.addAll(radio(seed));
            PLAYLISTS.put(id, mix);
        }
        reset();
        StandInServer.register("api.spotify.com", WebApiStandIn::webApi);
        StandInServer.register("spclient.wg.spotify.com", WebApiStandIn::spclient);
    }

    /** Back to the state the app starts in: its playlist, shuffle and repeat off. */
    public static synchronized void reset() {
        shuffle = false;
        repeat = "off";
        contextUri = Player.CONTEXT_URI;
        queue.clear();
    }

    public static synchronized boolean shuffle() { return shuffle; }
    public static synchronized String repeat() { return repeat; }
    public static synchronized String contextUri() { return contextUri; }

    /** The other catalogue tracks, starting after the seed: its radio and recommendations. */
    private static List<String> radio(String seed) {
        List<String> all = new ArrayList<>(CATALOGUE.keySet());
        int at = all.indexOf(seed);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < all.size(); i++) out.add(all.get((at + i) % all.size()));
        return out;
    }

    private static boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = AuthSession.accessToken;
        return token != null && auth != null && auth.equals("Bearer " + token);
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("status", code);
        e.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", e);
        StandInServer.send(ex, code, JSON, body.toString());
    }

    /** Runs on the main looper with the app's player, if the app has one. */
    private static void follow(java.util.function.Consumer<Player> change) {
        Player p = Player.peek();
        if (p != null) new Handler(Looper.getMainLooper()).post(() -> change.accept(p));
    }

    private static synchronized void webApi(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            error(ex, 401, "Invalid access token");
            return;
        }
        Map<String, String> q = StandInServer.query(ex);
        String path = ex.getRequestURI().getPath();
        switch (ex.getRequestMethod() + " " + path) {
            case "PUT /v1/me/player/shuffle":
                if (!"true".equals(q.get("state")) && !"false".equals(q.get("state"))) {
                    error(ex, 400, "Illegal state");
                    return;
                }
                shuffle = Boolean.parseBoolean(q.get("state"));
                boolean on = shuffle;
                follow(p -> p.setShuffle(on));
                StandInServer.send(ex, 204, null, null);
                return;
            case "PUT /v1/me/player/repeat":
                int mode = Arrays.asList("off", "context", "track").indexOf(q.get("state"));
                if (mode < 0) {
                    error(ex, 400, "Illegal state");
                    return;
                }
                repeat = q.get("state");
                follow(p -> p.setRepeat(mode));
                StandInServer.send(ex, 204, null, null);
                return;
            case "PUT /v1/me/player/play":
                play(ex);
                return;
            case "POST /v1/me/player/queue":
                String uri = q.get("uri");
                if (!CATALOGUE.containsKey(uri)) {
                    error(ex, 404, "Track not found");
                    return;
                }
                queue.add(uri);
                int ahead = queue.size();
                follow(p -> {
                    List<Track> list = new ArrayList<>(p.tracks());
                    list.add(Math.min(list.size(), p.index() + ahead), CATALOGUE.get(uri));
                    p.load(p.contextUri(), list, p.index());
                });
                StandInServer.send(ex, 204, null, null);
                return;
            case "GET /v1/recommendations":
                JsonArray tracks = new JsonArray();
                String seed = "spotify:track:" + q.get("seed_tracks");
                if (CATALOGUE.containsKey(seed)) for (String t : limit(radio(seed), q)) tracks.add(trackJson(t));
                JsonObject rec = new JsonObject();
                rec.add("tracks", tracks);
                StandInServer.send(ex, 200, JSON, rec.toString());
                return;
            default:
                break;
        }
        if (ex.getRequestMethod().equals("GET") && path.matches("/v1/playlists/[^/]+/tracks")) {
            List<String> list = PLAYLISTS.get(path.split("/")[3]);
            if (list == null) {
                error(ex, 404, "Not found.");
                return;
            }
            JsonArray items = new JsonArray();
            for (String t : limit(list, q)) {
                JsonObject item = new JsonObject();
                item.add("track", trackJson(t));
                items.add(item);
            }
            JsonObject page = new JsonObject();
            page.add("items", items);
            page.addProperty("total", list.size());
            StandInServer.send(ex, 200, JSON, page.toString());
            return;
        }
        error(ex, 404, "Service not found");
    }

    /** {"context_uri": a playlist or a track's station} or {"uris": [tracks]}: the app plays it from the start. */
    private static void play(HttpExchange ex) throws IOException {
        JsonObject body;
        try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(in).getAsJsonObject();
        } catch (RuntimeException e) {
            error(ex, 400, "Malformed json");
            return;
        }
        String context = body.has("context_uri") ? body.get("context_uri").getAsString() : null;
        List<String> uris = new ArrayList<>();
        if (context == null && body.has("uris")) {
            for (JsonElement u : body.getAsJsonArray("uris")) uris.add(u.getAsString());
        } else if (context != null && context.startsWith(PLAYLIST) && PLAYLISTS.containsKey(context.substring(PLAYLIST.length()))) {
            uris.addAll(PLAYLISTS.get(context.substring(PLAYLIST.length())));
        } else if (context != null && context.startsWith(STATION) && CATALOGUE.containsKey("spotify:track:" + context.substring(STATION.length()))) {
            uris.add("spotify:track:" + context.substring(STATION.length()));
            uris.addAll(radio(uris.get(0)));
        }
        List<Track> tracks = new ArrayList<>();
        for (String u : uris) if (CATALOGUE.containsKey(u)) tracks.add(CATALOGUE.get(u));
        if (tracks.isEmpty() || tracks.size() != uris.size()) {
            error(ex, context == null ? 400 : 404, context == null ? "Invalid track uri" : "Context not found");
            return;
        }
        contextUri = context;
        queue.clear();
        follow(p -> {
            p.load(context, tracks, 0);
            p.play();
        });
        StandInServer.send(ex, 204, null, null);
    }

    private static List<String> limit(List<String> list, Map<String, String> q) {
        int limit = 20;
        try { limit = Integer.parseInt(q.getOrDefault("limit", "20")); } catch (NumberFormatException ignored) { }
        return list.subList(0, Math.min(list.size(), Math.max(0, limit)));
    }

    private static JsonObject trackJson(String uri) {
        Track t = CATALOGUE.get(uri);
        JsonObject o = new JsonObject();
        o.addProperty("uri", t.uri);
        o.addProperty("id", t.uri.substring("spotify:track:".length()));
        o.addProperty("name", t.title);
        o.addProperty("duration_ms", t.durationMs);
        return o;
    }

    private static synchronized void spclient(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            error(ex, 401, "Invalid access token");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String prefix = "/inspiredby-mix/v2/seed_to_playlist/";
        if (ex.getRequestMethod().equals("GET") && path.startsWith(prefix)) {
            String mix = MIXES.get(path.substring(prefix.length()));
            if (mix == null) {
                error(ex, 404, "No mix for this seed");
                return;
            }
            JsonObject item = new JsonObject();
            item.addProperty("uri", PLAYLIST + mix);
            JsonArray items = new JsonArray();
            items.add(item);
            JsonObject body = new JsonObject();
            body.add("mediaItems", items);
            StandInServer.send(ex, 200, JSON, body.toString());
            return;
        }
        error(ex, 404, "Service not found");
    }
}
