package com.dorsadex.spotifyplus.beautifullyrics.provider;

import com.dorsadex.spotifyplus.hooks.NowPlayingLyricsGradientHook;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.robv.android.xposed.XposedBridge;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Musixmatch client on the desktop app's API with the user's token: the macro call matches the
 * track by title, artist and duration and brings its LRC subtitles and plain lyrics; word timing
 * (richsync) is asked for separately when the matched track has it.
 */
public final class MusixmatchClient {
    private static final String BASE_URL = "https://apic-desktop.musixmatch.com/ws/1.1/";
    private static final String APP_ID = "web-desktop-app-v1.0";

    private MusixmatchClient() {}

    /** Syllable JSON from richsync, else Line JSON from subtitles, else Static JSON; null without a token or a match. */
    public static String fetchLyricsJson(OkHttpClient client, String title, String artist, int durationSec) {
        String token = NowPlayingLyricsGradientHook.getMusixmatchToken();
        if (token == null || token.isBlank() || title == null || title.isBlank()) return null;
        try {
            StringBuilder url = new StringBuilder(BASE_URL + "macro.subtitles.get?format=json&namespace=lyrics_richsynched&subtitle_format=lrc")
                    .append("&app_id=").append(APP_ID)
                    .append("&usertoken=").append(enc(token.trim()))
                    .append("&q_track=").append(enc(title.trim()));
            if (artist != null && !artist.isBlank()) url.append("&q_artist=").append(enc(artist.trim()));
            if (durationSec > 0) url.append("&q_duration=").append(durationSec);
            JsonObject calls = path(get(client, url.toString()), "message", "body", "macro_calls");
            JsonObject track = path(calls, "matcher.track.get", "message", "body", "track");
            if (track == null) return null;

            if (track.has("has_richsync") && track.get("has_richsync").getAsInt() == 1 && track.has("track_id")) {
                JsonObject richsync = path(get(client, BASE_URL + "track.richsync.get?format=json&app_id=" + APP_ID
                        + "&usertoken=" + enc(token.trim()) + "&track_id=" + track.get("track_id").getAsLong()),
                        "message", "body", "richsync");
                if (richsync != null && richsync.has("richsync_body")) {
                    JsonElement lines = JsonParser.parseString(richsync.get("richsync_body").getAsString());
                    String json = lines.isJsonArray() ? richsyncToSyllableJson(lines.getAsJsonArray(), "Musixmatch") : null;
                    if (json != null) return json;
                }
            }

            JsonObject subtitles = path(calls, "track.subtitles.get", "message", "body");
            if (subtitles != null && subtitles.has("subtitle_list") && subtitles.get("subtitle_list").isJsonArray()) {
                for (JsonElement item : subtitles.getAsJsonArray("subtitle_list")) {
                    JsonObject subtitle = path(item, "subtitle");
                    if (subtitle == null || !subtitle.has("subtitle_body")) continue;
                    String json = LrcLibClient.parseLrcToLineJson(subtitle.get("subtitle_body").getAsString(), "Musixmatch");
                    if (json != null) return json;
                }
            }

            JsonObject lyrics = path(calls, "track.lyrics.get", "message", "body", "lyrics");
            if (lyrics != null && lyrics.has("lyrics_body")) {
                String plain = lyrics.get("lyrics_body").getAsString();
                if (!plain.isBlank()) return LrcLibClient.parsePlainToStaticJson(plain, "Musixmatch");
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][Musixmatch] Error fetching lyrics: " + t.getMessage());
        }
        return null;
    }

    /**
     * Richsync lines {"ts","te","l":[{"c","o"}]} (o = offset from ts, spaces as their own entries)
     * to Syllable JSON. A syllable ends where the next entry starts (the line's end for the last);
     * it is part of a word when the next entry is not a space. Null when no line has syllables.
     */
    static String richsyncToSyllableJson(JsonArray lines, String source) {
        JsonArray content = new JsonArray();
        for (JsonElement el : lines) {
            if (!el.isJsonObject() || !el.getAsJsonObject().has("l")) continue;
            JsonObject line = el.getAsJsonObject();
            double ts = line.get("ts").getAsDouble();
            double te = line.get("te").getAsDouble();
            JsonArray parts = line.getAsJsonArray("l");
            JsonArray syllables = new JsonArray();
            for (int i = 0; i < parts.size(); i++) {
                JsonObject part = parts.get(i).getAsJsonObject();
                String text = part.get("c").getAsString();
                if (text.isBlank()) continue;
                JsonObject next = i + 1 < parts.size() ? parts.get(i + 1).getAsJsonObject() : null;
                JsonObject syl = new JsonObject();
                syl.addProperty("Text", text);
                syl.addProperty("IsPartOfWord", next != null && !next.get("c").getAsString().isBlank());
                syl.addProperty("StartTime", ts + part.get("o").getAsDouble());
                syl.addProperty("EndTime", next != null ? ts + next.get("o").getAsDouble() : te);
                syllables.add(syl);
            }
            if (syllables.size() == 0) continue;
            JsonObject lead = new JsonObject();
            lead.addProperty("StartTime", ts);
            lead.addProperty("EndTime", te);
            lead.add("Syllables", syllables);
            JsonObject vocal = new JsonObject();
            vocal.addProperty("Type", "Vocal");
            vocal.addProperty("OppositeAligned", false);
            vocal.add("Lead", lead);
            content.add(vocal);
        }
        if (content.size() == 0) return null;
        JsonObject root = new JsonObject();
        root.addProperty("Type", "Syllable");
        root.addProperty("Source", source);
        root.add("Content", content);
        return root.toString();
    }

    /** The body of a 2xx answer parsed as JSON, else null. */
    static JsonElement get(OkHttpClient client, String url) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return JsonParser.parseString(response.body().string());
        }
    }

    /** Follows object members; null where one is missing or not an object (the API sends [] for an empty body). */
    static JsonObject path(JsonElement el, String... names) {
        for (String name : names) {
            if (el == null || !el.isJsonObject()) return null;
            el = el.getAsJsonObject().get(name);
        }
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
