package com.dorsadex.spotifyplus.beautifullyrics.provider;

import com.google.gson.JsonObject;

import de.robv.android.xposed.XposedBridge;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

/**
 * Client of the RMM revival service, which has no published API: it asks a placeholder host,
 * GET /api/lyrics?title=&artist=&duration=, which answers the best match as
 * {"trackName","artistName","duration","richsync":[richsync lines],"syncedLyrics":LRC,"plainLyrics"}
 * (absent or null parts allowed) or 404.
 */
public final class RmmRevivalClient {
    private static final String BASE_URL = "https://rmm-revival.example/api/lyrics";

    private RmmRevivalClient() {}

    /** Syllable JSON from richsync, else Line JSON from the LRC, else Static JSON; null when nothing matches. */
    public static String fetchLyricsJson(OkHttpClient client, String title, String artist, int durationSec) {
        if (title == null || title.isBlank()) return null;
        try {
            StringBuilder url = new StringBuilder(BASE_URL + "?title=")
                    .append(URLEncoder.encode(title.trim(), StandardCharsets.UTF_8));
            if (artist != null && !artist.isBlank()) {
                url.append("&artist=").append(URLEncoder.encode(artist.trim(), StandardCharsets.UTF_8));
            }
            if (durationSec > 0) url.append("&duration=").append(durationSec);
            JsonObject song = MusixmatchClient.path(MusixmatchClient.get(client, url.toString()));
            if (song == null) return null;
            String json = null;
            if (song.has("richsync") && song.get("richsync").isJsonArray()) {
                json = MusixmatchClient.richsyncToSyllableJson(song.getAsJsonArray("richsync"), "RmmRevival");
            }
            if (json == null && song.has("syncedLyrics") && !song.get("syncedLyrics").isJsonNull()) {
                json = LrcLibClient.parseLrcToLineJson(song.get("syncedLyrics").getAsString(), "RmmRevival");
            }
            if (json == null && song.has("plainLyrics") && !song.get("plainLyrics").isJsonNull()) {
                String plain = song.get("plainLyrics").getAsString();
                if (!plain.isBlank()) json = LrcLibClient.parsePlainToStaticJson(plain, "RmmRevival");
            }
            return json;
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][RmmRevival] Error fetching lyrics: " + t.getMessage());
        }
        return null;
    }
}
