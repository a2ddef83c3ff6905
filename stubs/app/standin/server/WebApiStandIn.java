// Stand-in for the web API (api.spotify.com) and its spclient (spclient.wg.spotify.com), the
// paths the module calls: a server that commands the account's playback. It checks the bearer
// token against the one the app signed in with, keeps the player state in memory (shuffle, repeat,
// the playing context and queue, the account's devices) from a small catalogue, changes it on each command and answers
// with it. It plays nothing: the app's player follows each change on the main looper, as the
// real app does after a server command.
package standin.server;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.spotify.music.auth.AuthSession;
import com.spotify.music.player.Player;
import com.spotify.music.player.RouteService;
import com.spotify.music.player.Track;
import com.sun.net.httpserver.HttpExchange;

import org.robolectric.RuntimeEnvironment;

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
    /** The account's Connect devices by id, and the one playing. */
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static String activeDevice;
    public static final String PHONE_ID = "3b8f0a6c1d4e7f2a5b8c1d4e7f0a3b6c9d2e5f81";
    public static final String TV_ID = "9e2d5c8b1a4f7e0d3c6b9a2f5e8d1c4b7a0f3e6d";
    public static final String COMPUTER_ID = "1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b";

    private static final class Device {
        final String id, name, type;
        int volume;

        Device(String id, String name, String type, int volume) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.volume = volume;
        }
    }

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
        devices.clear();
        for (Device d : Arrays.asList(new Device(PHONE_ID, "This phone", "Smartphone", 65),
                new Device(RouteService.KITCHEN_CONNECT_ID, "Kitchen speaker", "Speaker", 40),
                new Device(TV_ID, "Living Room TV", "TV", 20),
                new Device(COMPUTER_ID, "Office computer", "Computer", 55))) {
            devices.put(d.id, d);
        }
        activeDevice = PHONE_ID;
    }

    public static synchronized String activeDevice() { return activeDevice; }
    public static synchronized int volume(String deviceId) { return devices.get(deviceId).volume; }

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
            // The real endpoint also takes a device_id parameter. This stub ignores it and changes
            // the one shared state.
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
            case "GET /v1/me/player/devices":
                JsonArray listed = new JsonArray();
                for (Device d : devices.values()) listed.add(deviceJson(d));
                JsonObject all = new JsonObject();
                all.add("devices", listed);
                StandInServer.send(ex, 200, JSON, all.toString());
                return;
            // Unlike the real endpoint, this state has no item, progress_ms or is_playing. It
            // carries only the device, shuffle, repeat and context.
            case "GET /v1/me/player":
                if (activeDevice == null) {
                    StandInServer.send(ex, 204, null, null);
                    return;
                }
                JsonObject state = new JsonObject();
                state.add("device", deviceJson(devices.get(activeDevice)));
                state.addProperty("shuffle_state", shuffle);
                state.addProperty("repeat_state", repeat);
                JsonObject ctx = new JsonObject();
                ctx.addProperty("uri", contextUri);
                if (contextUri != null) state.add("context", ctx);
                StandInServer.send(ex, 200, JSON, state.toString());
                return;
            // Only the first id in device_ids is read. The real request's optional play field is
            // ignored, so this never starts or stops playback.
            case "PUT /v1/me/player":
                String target;
                try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                    target = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("device_ids").get(0).getAsString();
                } catch (RuntimeException e) {
                    error(ex, 400, "Malformed json");
                    return;
                }
                transfer(ex, target, 204);
                return;
            case "PUT /v1/me/player/volume":
                Device d = devices.get(q.getOrDefault("device_id", activeDevice));
                int percent;
                try { percent = Integer.parseInt(q.get("volume_percent")); } catch (NumberFormatException e) { percent = -1; }
                if (d == null) error(ex, 404, "Device not found");
                else if (percent < 0 || percent > 100) error(ex, 400, "Invalid volume");
                else {
                    d.volume = percent;
                    // This phone is the app's device: the app sets its music volume.
                    if (d.id.equals(PHONE_ID)) follow(p -> {
                        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(d.volume / 100f * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                    });
                    StandInServer.send(ex, 204, null, null);
                }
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
                follow(p -> p.addToQueue(CATALOGUE.get(uri)));
                StandInServer.send(ex, 204, null, null);
                return;
            case "GET /v1/recommendations":
                JsonArray tracks = new JsonArray();
                // The real API reads seed_tracks as a comma-separated list and allows at most 100
                // tracks. Here the whole value is one id, so several seeds find nothing, and the
                // limit has no upper bound.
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
            // The real endpoint's limit defaults to 100 and it honours offset. Here a page holds
            // 20 by default, always starts at the first track, and has no next or offset fields.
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
        // The real endpoint also takes offset, position_ms and device_id. Here they are ignored,
        // and the app always loads from the first track.
        follow(p -> {
            p.load(context, tracks, 0);
            p.play();
        });
        StandInServer.send(ex, 204, null, null);
    }

    /** Playback moves to the device: it becomes the active one; an unknown id is refused. */
    private static void transfer(HttpExchange ex, String id, int okCode) throws IOException {
        if (!devices.containsKey(id)) {
            error(ex, 404, "Device not found");
            return;
        }
        activeDevice = id;
        StandInServer.send(ex, okCode, JSON, okCode == 204 ? null : "{}");
    }

    private static JsonObject deviceJson(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("is_active", d.id.equals(activeDevice));
        o.addProperty("name", d.name);
        o.addProperty("type", d.type);
        o.addProperty("volume_percent", d.volume);
        o.addProperty("supports_volume", true);
        return o;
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
        if (path.equals("/connect-state/v1/devices") && ex.getRequestMethod().equals("GET")) {
            // spclient's own names; the volume on 0..65535.
            JsonObject map = new JsonObject();
            for (Device d : devices.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("device_id", d.id);
                o.addProperty("device_name", d.name);
                o.addProperty("device_type", d.type.toUpperCase(java.util.Locale.ROOT));
                o.addProperty("volume", Math.round(d.volume * 655.35f));
                o.addProperty("is_active", d.id.equals(activeDevice));
                o.addProperty("supportsVolume", true);
                map.add(d.id, o);
            }
            JsonObject body = new JsonObject();
            body.add("devices", map);
            StandInServer.send(ex, 200, JSON, body.toString());
            return;
        }
        if (path.equals("/connect-state/v1/player/command") && ex.getRequestMethod().equals("POST")) {
            JsonObject command;
            try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                command = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("command");
            } catch (RuntimeException e) {
                error(ex, 400, "Malformed json");
                return;
            }
            if (command == null || !"transfer".equals(command.get("endpoint").getAsString())) error(ex, 400, "Unknown command");
            else transfer(ex, command.get("to").getAsString(), 200);
            return;
        }
        error(ex, 404, "Service not found");
    }
}
