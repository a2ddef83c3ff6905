// Stand-in for the lyrics services the module asks: Spicy Lyrics, the cloud lyrics worker, SyllDB,
// LRCLIB, Musixmatch's desktop API and the RMM revival service. Each answers in its own format from
// the songs in lyrics.json, searched by id or by title, artist and duration; 404 when none matches.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LyricsStandIn {
    /** Every request the services got: host, path and query, and the Authorization header if sent. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    static final String DATA_FILE = "stubs/app/standin/server/lyrics.json";
    /** How far a searched duration may be off, in seconds; LRCLIB's /api/get allows 2. */
    private static final int SEARCH_TOLERANCE = 10;
    private static final int LRCLIB_GET_TOLERANCE = 2;
    private static final String JSON = "application/json";

    private static List<JsonObject> songs;

    private LyricsStandIn() {
    }

    static void register() throws IOException {
        songs = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE))) {
            for (JsonElement song : JsonParser.parseReader(reader).getAsJsonArray()) songs.add(song.getAsJsonObject());
        }
        serve("api.spicylyrics.org", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                StandInServer.send(ex, 401, JSON, "{\"error\":\"missing key\"}");
            } else {
                byId(ex, "/v1/lyrics/", "spicy", "SpicyLyrics");
            }
        });
        serve("lyrics-worker.example", ex -> byId(ex, "/api/lyrics/", "worker", "NimbusLyrics"));
        serve("lyricsdb.example", LyricsStandIn::syllDb);
        serve("lrclib.net", LyricsStandIn::lrcLib);
        serve("apic-desktop.musixmatch.com", LyricsStandIn::musixmatch);
        serve("rmm-revival.example", LyricsStandIn::rmm);
    }

    private static void serve(String host, HttpHandler handler) {
        StandInServer.register(host, ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            REQUESTS.add(host + ex.getRequestURI() + (auth == null ? "" : " " + auth));
            handler.handle(ex);
        });
    }

    // ---- Services ----

    private static void byId(HttpExchange ex, String prefix, String service, String source) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject song = path.startsWith(prefix) ? songWithId(path.substring(prefix.length()), service) : null;
        if (song == null) StandInServer.send(ex, 404, JSON, "{\"error\":\"not found\"}");
        else StandInServer.send(ex, 200, JSON, sharedJson(song, level(song, service), source).toString());
    }

    /** /api/lyrics/<id> and /api/lyrics/search?title=&artist=&duration=, with the song's details. */
    private static void syllDb(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject song;
        if (path.equals("/api/lyrics/search")) {
            Map<String, String> q = StandInServer.query(ex);
            song = search("sylldb", q.get("title"), q.get("artist"), intOf(q.get("duration")), SEARCH_TOLERANCE);
        } else {
            song = path.startsWith("/api/lyrics/") ? songWithId(path.substring("/api/lyrics/".length()), "sylldb") : null;
        }
        if (song == null) {
            StandInServer.send(ex, 404, JSON, "{\"error\":\"not found\"}");
            return;
        }
        JsonObject json = sharedJson(song, level(song, "sylldb"), "SyllDB");
        json.addProperty("DurationSec", song.get("duration").getAsInt());
        json.addProperty("TrackTitle", song.get("title").getAsString());
        json.addProperty("ArtistName", song.get("artist").getAsString());
        StandInServer.send(ex, 200, JSON, json.toString());
    }

    /** /api/get?track_name=&artist_name=&duration= (one record) and /api/search?q= (matching records). */
    private static void lrcLib(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/get")) {
            JsonObject song = search("lrclib", q.get("track_name"), q.get("artist_name"), intOf(q.get("duration")), LRCLIB_GET_TOLERANCE);
            if (song == null) {
                StandInServer.send(ex, 404, JSON, "{\"code\":404,\"name\":\"TrackNotFound\",\"message\":\"Failed to find specified track\"}");
            } else {
                StandInServer.send(ex, 200, JSON, lrcLibRecord(song).toString());
            }
        } else if (path.equals("/api/search")) {
            JsonArray found = new JsonArray();
            List<String> words = new ArrayList<>();
            for (String w : String.valueOf(q.get("q")).split("\\s+")) if (!norm(w).isEmpty()) words.add(norm(w));
            for (JsonObject song : songs) {
                if (level(song, "lrclib") == null || words.isEmpty()) continue;
                String text = norm(song.get("title").getAsString() + song.get("artist").getAsString());
                if (words.stream().allMatch(text::contains)) found.add(lrcLibRecord(song));
            }
            StandInServer.send(ex, 200, JSON, found.toString());
        } else {
            StandInServer.send(ex, 404, JSON, "{\"code\":404}");
        }
    }

    private static JsonObject lrcLibRecord(JsonObject song) {
        JsonObject r = new JsonObject();
        // Unlike LRCLIB's records, these carry no albumName, and instrumental is always false.
        r.addProperty("id", songs.indexOf(song) + 1);
        r.addProperty("trackName", song.get("title").getAsString());
        r.addProperty("artistName", song.get("artist").getAsString());
        r.addProperty("duration", song.get("duration").getAsDouble());
        r.addProperty("instrumental", false);
        r.addProperty("plainLyrics", plain(song));
        if ("plain".equals(level(song, "lrclib"))) r.add("syncedLyrics", JsonNull.INSTANCE);
        else r.addProperty("syncedLyrics", lrc(song));
        return r;
    }

    /**
     * macro.subtitles.get (matcher, LRC subtitles and plain lyrics of the best match) and
     * track.richsync.get; both need a usertoken. Like the real API, errors are HTTP 200 with the
     * status in message.header and an empty body.
     */
    private static void musixmatch(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String path = ex.getRequestURI().getPath();
        String token = q.get("usertoken");
        if (token == null || token.isBlank()) {
            StandInServer.send(ex, 200, JSON, mxm(401, new JsonArray()).toString());
        } else if (path.equals("/ws/1.1/macro.subtitles.get")) {
            JsonObject song = search("musixmatch", q.get("q_track"), q.get("q_artist"), intOf(q.get("q_duration")), SEARCH_TOLERANCE);
            JsonObject calls = new JsonObject();
            if (song == null) {
                calls.add("matcher.track.get", mxm(404, new JsonArray()));
            } else {
                String level = level(song, "musixmatch");
                JsonObject track = new JsonObject();
                track.addProperty("track_id", songs.indexOf(song) + 1);
                track.addProperty("track_name", song.get("title").getAsString());
                track.addProperty("artist_name", song.get("artist").getAsString());
                track.addProperty("track_length", song.get("duration").getAsInt());
                track.addProperty("instrumental", 0);
                track.addProperty("has_lyrics", 1);
                track.addProperty("has_subtitles", "plain".equals(level) ? 0 : 1);
                track.addProperty("has_richsync", "syllable".equals(level) ? 1 : 0);
                calls.add("matcher.track.get", mxm(200, wrap("track", track)));
                if ("plain".equals(level)) {
                    calls.add("track.subtitles.get", mxm(404, new JsonArray()));
                } else {
                    JsonObject subtitle = new JsonObject();
                    subtitle.addProperty("subtitle_body", lrc(song));
                    subtitle.addProperty("subtitle_length", song.get("duration").getAsInt());
                    JsonArray list = new JsonArray();
                    list.add(wrap("subtitle", subtitle));
                    calls.add("track.subtitles.get", mxm(200, wrap("subtitle_list", list)));
                }
                JsonObject lyrics = new JsonObject();
                lyrics.addProperty("lyrics_body", plain(song));
                calls.add("track.lyrics.get", mxm(200, wrap("lyrics", lyrics)));
            }
            StandInServer.send(ex, 200, JSON, mxm(200, wrap("macro_calls", calls)).toString());
        } else if (path.equals("/ws/1.1/track.richsync.get")) {
            int index = intOf(q.get("track_id")) - 1;
            JsonObject song = index >= 0 && index < songs.size() ? songs.get(index) : null;
            if (song == null || !"syllable".equals(level(song, "musixmatch"))) {
                StandInServer.send(ex, 200, JSON, mxm(404, new JsonArray()).toString());
            } else {
                JsonObject richsync = new JsonObject();
                richsync.addProperty("richsync_body", richsync(song).toString());
                StandInServer.send(ex, 200, JSON, mxm(200, wrap("richsync", richsync)).toString());
            }
        } else {
            StandInServer.send(ex, 404, JSON, mxm(404, new JsonArray()).toString());
        }
    }

    /** /api/lyrics?title=&artist=&duration= → the best match's richsync, LRC and plain text, as far as it has them. */
    private static void rmm(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        JsonObject song = ex.getRequestURI().getPath().equals("/api/lyrics")
                ? search("rmm", q.get("title"), q.get("artist"), intOf(q.get("duration")), SEARCH_TOLERANCE) : null;
        if (song == null) {
            StandInServer.send(ex, 404, JSON, "{\"error\":\"not found\"}");
            return;
        }
        String level = level(song, "rmm");
        JsonObject r = new JsonObject();
        r.addProperty("trackName", song.get("title").getAsString());
        r.addProperty("artistName", song.get("artist").getAsString());
        r.addProperty("duration", song.get("duration").getAsInt());
        if ("syllable".equals(level)) r.add("richsync", richsync(song));
        if (!"plain".equals(level)) r.addProperty("syncedLyrics", lrc(song));
        r.addProperty("plainLyrics", plain(song));
        StandInServer.send(ex, 200, JSON, r.toString());
    }

    // ---- Lookup ----

    /** What the service knows of the song: "syllable", "line", "plain", or null. */
    private static String level(JsonObject song, String service) {
        JsonObject at = song.getAsJsonObject("at");
        if (!at.has(service)) return null;
        String level = at.get(service).getAsString();
        // A song without syllable (or line) timing can only be given as finely as its data goes.
        JsonObject first = song.getAsJsonArray("lines").get(0).getAsJsonObject();
        if ("syllable".equals(level) && !first.has("syl")) level = "line";
        if ("line".equals(level) && !first.has("start")) level = "plain";
        return level;
    }

    private static JsonObject songWithId(String id, String service) {
        String bare = id.replace("spotify:track:", "");
        for (JsonObject song : songs) {
            if (song.get("id").getAsString().equals(bare) && level(song, service) != null) return song;
        }
        return null;
    }

    /** The first song the service knows whose title equals, artist overlaps (if given) and duration is within tolerance (if given). */
    private static JsonObject search(String service, String title, String artist, int durationSec, int tolerance) {
        if (title == null || norm(title).isEmpty()) return null;
        for (JsonObject song : songs) {
            if (level(song, service) == null || !norm(song.get("title").getAsString()).equals(norm(title))) continue;
            String a = norm(song.get("artist").getAsString());
            if (artist != null && !norm(artist).isEmpty() && !a.contains(norm(artist)) && !norm(artist).contains(a)) continue;
            if (durationSec > 0 && Math.abs(song.get("duration").getAsInt() - durationSec) > tolerance) continue;
            return song;
        }
        return null;
    }

    // ---- Formats ----

    /** The shared lyrics JSON (Syllable, Line or Static) at the given level. */
    private static JsonObject sharedJson(JsonObject song, String level, String source) {
        JsonObject root = new JsonObject();
        JsonArray content = new JsonArray();
        if ("plain".equals(level)) {
            root.addProperty("Type", "Static");
            for (JsonElement el : song.getAsJsonArray("lines")) {
                JsonObject line = new JsonObject();
                line.addProperty("Text", text(el.getAsJsonObject()));
                content.add(line);
            }
            root.add("Lines", content);
        } else {
            root.addProperty("Type", "syllable".equals(level) ? "Syllable" : "Line");
            for (JsonElement el : song.getAsJsonArray("lines")) {
                JsonObject line = el.getAsJsonObject();
                JsonObject vocal = new JsonObject();
                vocal.addProperty("Type", "Vocal");
                vocal.addProperty("OppositeAligned", false);
                if ("syllable".equals(level)) {
                    JsonArray syl = line.getAsJsonArray("syl");
                    JsonArray syllables = new JsonArray();
                    for (int i = 0; i < syl.size(); i++) {
                        JsonArray s = syl.get(i).getAsJsonArray();
                        boolean lastOne = i + 1 == syl.size();
                        JsonObject out = new JsonObject();
                        out.addProperty("Text", s.get(0).getAsString().trim());
                        out.addProperty("IsPartOfWord", !lastOne && !syl.get(i + 1).getAsJsonArray().get(0).getAsString().startsWith(" "));
                        out.addProperty("StartTime", s.get(1).getAsDouble());
                        out.addProperty("EndTime", lastOne ? line.get("end").getAsDouble() : syl.get(i + 1).getAsJsonArray().get(1).getAsDouble());
                        syllables.add(out);
                    }
                    JsonObject lead = new JsonObject();
                    lead.add("Syllables", syllables);
                    lead.add("StartTime", line.get("start"));
                    lead.add("EndTime", line.get("end"));
                    vocal.add("Lead", lead);
                } else {
                    vocal.addProperty("Text", text(line));
                    vocal.add("StartTime", line.get("start"));
                    vocal.add("EndTime", line.get("end"));
                }
                content.add(vocal);
            }
            root.add("Content", content);
        }
        root.addProperty("Source", source);
        return root;
    }

    /** Musixmatch's richsync lines: {"ts","te","l":[{"c","o"}],"x"}, a space between words as its own entry. */
    private static JsonArray richsync(JsonObject song) {
        JsonArray out = new JsonArray();
        for (JsonElement el : song.getAsJsonArray("lines")) {
            JsonObject line = el.getAsJsonObject();
            double ts = line.get("start").getAsDouble();
            JsonArray parts = new JsonArray();
            for (JsonElement s : line.getAsJsonArray("syl")) {
                String c = s.getAsJsonArray().get(0).getAsString();
                double o = s.getAsJsonArray().get(1).getAsDouble() - ts;
                if (c.startsWith(" ")) parts.add(part(" ", o));
                parts.add(part(c.trim(), o));
            }
            JsonObject r = new JsonObject();
            r.addProperty("ts", ts);
            r.add("te", line.get("end"));
            r.add("l", parts);
            r.addProperty("x", text(line));
            out.add(r);
        }
        return out;
    }

    private static JsonObject part(String c, double o) {
        JsonObject p = new JsonObject();
        p.addProperty("c", c);
        p.addProperty("o", Math.round(o * 1000) / 1000.0);
        return p;
    }

    private static String lrc(JsonObject song) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement el : song.getAsJsonArray("lines")) {
            JsonObject line = el.getAsJsonObject();
            double t = line.get("start").getAsDouble();
            sb.append(String.format(Locale.ROOT, "[%02d:%05.2f] ", (int) t / 60, t % 60)).append(text(line)).append('\n');
        }
        return sb.toString();
    }

    private static String plain(JsonObject song) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement el : song.getAsJsonArray("lines")) sb.append(text(el.getAsJsonObject())).append('\n');
        return sb.toString();
    }

    private static String text(JsonObject line) {
        if (line.has("text")) return line.get("text").getAsString();
        StringBuilder sb = new StringBuilder();
        for (JsonElement s : line.getAsJsonArray("syl")) sb.append(s.getAsJsonArray().get(0).getAsString());
        return sb.toString().trim();
    }

    private static JsonObject mxm(int status, JsonElement body) {
        JsonObject header = new JsonObject();
        header.addProperty("status_code", status);
        JsonObject message = new JsonObject();
        message.add("header", header);
        message.add("body", body);
        return wrap("message", message);
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static int intOf(String s) {
        try {
            return s == null ? 0 : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
