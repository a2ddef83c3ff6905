/*
 * Looks up lyrics on the LRCLIB web API for a title, artist, album and duration and turns the
 * answer into a JSON document with a Type, a Source and either timed Content lines or untimed
 * Lines. fetchLyricsJson first asks the exact-match endpoint and converts its single object
 * through convertLrcLibResponse. If that yields nothing, it runs a free-text search and filters
 * each hit with isTitleMatch, isArtistMatch and a duration window. Both paths end in
 * parseLrcToLineJson for timed LRC text or parsePlainToStaticJson for plain text, and these
 * converters are public so other sources can reuse them with their own Source label. The class
 * holds no mutable state, and the caller supplies the HTTP client.
 */
package com.dorsadex.spotifyplus.beautifullyrics.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.robv.android.xposed.XposedBridge;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Thin LRClib client that converts LRC to the lyrics JSON format.
 *
 * API: GET https://lrclib.net/api/get?track_name=&artist_name=&album_name=&duration=
 *      GET https://lrclib.net/api/search?q=
 */
public final class LrcLibClient {

    private static final String BASE_URL = "https://lrclib.net/api";

    // [mm:ss.xx] or [mm:ss.xxx]  — also handles [m:ss.xx] variants
    private static final Pattern LRC_LINE_PATTERN =
            Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]\\s*+(?!\\[)(.*)");

    private LrcLibClient() {}

    /**
     * Fetches LRClib lyrics for the given track metadata and converts to lyrics JSON.
     *
     * @param client      shared OkHttpClient
     * @param title       track title
     * @param artist      primary artist name
     * @param album       album name
     * @param durationSec track duration in seconds (0 if unknown)
     * @return JSON string in lyrics format, or null if nothing found
     */
    public static String fetchLyricsJson(OkHttpClient client, String title, String artist,
            String album, int durationSec) {
        // A missing or blank title ends the lookup at once with null, before any request is made,
        // since both endpoints are keyed on the title.
        if (title == null || title.isBlank()) return null;
        // One try block covers both requests, so any exception thrown during the first request is
        // logged below and the method returns null without running the search.
        try {
            // 1. Try exact match with duration - /get
            StringBuilder getUrl = new StringBuilder(BASE_URL + "/get?track_name=");
            // The title is cleaned of suffixes such as ' - Remastered' or '(feat. ...)' before
            // encoding, while artist and album are sent as given.
            getUrl.append(URLEncoder.encode(cleanTrackTitle(title), StandardCharsets.UTF_8));
            if (artist != null && !artist.isBlank()) {
                getUrl.append("&artist_name=").append(URLEncoder.encode(artist, StandardCharsets.UTF_8));
            }
            if (album != null && !album.isBlank()) {
                getUrl.append("&album_name=").append(URLEncoder.encode(album, StandardCharsets.UTF_8));
            }
            // A zero or negative duration means unknown, and the parameter is left out rather than
            // sent.
            if (durationSec > 0) {
                getUrl.append("&duration=").append(durationSec);
            }

            Request request = new Request.Builder()
                    .url(getUrl.toString())
                    .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                    .build();
            // The response is closed by try-with-resources; a non-success status, a missing body
            // or a body that converts to null all fall through to the search step.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String body = response.body().string();
                    String converted = convertLrcLibResponse(body);
                    if (converted != null) return converted;
                }
            }

            // 2. Fallback: search
            String searchQuery = (artist != null && !artist.isBlank())
                    ? cleanTrackTitle(title) + " " + artist
                    : cleanTrackTitle(title);
            // The search query is the cleaned title plus the artist when one is known, for example
            // 'Song Alpha' for title 'Song (feat. Beta)' and artist 'Alpha'.
            Request searchRequest = new Request.Builder()
                    .url(BASE_URL + "/search?q=" + URLEncoder.encode(searchQuery, StandardCharsets.UTF_8))
                    .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                    .build();
            try (Response searchResponse = client.newCall(searchRequest).execute()) {
                if (searchResponse.isSuccessful() && searchResponse.body() != null) {
                    String body = searchResponse.body().string();
                    // The search endpoint is expected to answer with an array; any other JSON
                    // shape skips the filtering, and the method returns null.
                    com.google.gson.JsonElement el = JsonParser.parseString(body);
                    if (el.isJsonArray()) {
                        // Return the first result matching track, artist and duration with synced lyrics,
                        // otherwise the first matching plain lyrics
                        String bestPlain = null;
                        // Hits are checked in the order the server returns them. The first hit
                        // that passes all filters and has usable synced lyrics wins at once, while
                        // the first passing hit with plain lyrics is only kept as a fallback.
                        for (com.google.gson.JsonElement item : el.getAsJsonArray()) {
                            if (!item.isJsonObject()) continue;
                            com.google.gson.JsonObject obj = item.getAsJsonObject();

                            // 1. Verify title match
                            String trackName = null;
                            if (obj.has("trackName") && !obj.get("trackName").isJsonNull()) {
                                trackName = obj.get("trackName").getAsString();
                            } else if (obj.has("name") && !obj.get("name").isJsonNull()) {
                                trackName = obj.get("name").getAsString();
                            }

                            // A hit with neither a trackName nor a name field is not rejected by
                            // the title check; it still has to pass the artist and duration
                            // checks.
                            if (trackName != null && !isTitleMatch(title, trackName)) {
                                continue;
                            }

                            // 2. Verify artist match
                            String objArtist = "";
                            if (obj.has("artistName") && !obj.get("artistName").isJsonNull()) {
                                objArtist = obj.get("artistName").getAsString();
                            }
                            // When an artist was requested, a hit lacking artistName keeps the
                            // empty string, which isArtistMatch rejects.
                            if (artist != null && !artist.isBlank()) {
                                if (!isArtistMatch(artist, objArtist)) {
                                    continue;
                                }
                            }

                            // 3. Verify duration match within ±8 seconds
                            if (durationSec > 0 && obj.has("duration") && !obj.get("duration").isJsonNull()) {
                                // The duration may be fractional, so it is read as a double and
                                // truncated. For a requested 220 s, a hit of 215.7 s becomes 215
                                // and passes (5 ≤ 8), while 229 s is 9 away and is skipped. A zero
                                // duration on either side is not checked.
                                int itemSeconds = (int) obj.get("duration").getAsDouble();
                                if (itemSeconds > 0 && Math.abs(itemSeconds - durationSec) > 8) {
                                    continue;
                                }
                            }

                            boolean hasSynced = obj.has("syncedLyrics") && !obj.get("syncedLyrics").isJsonNull();
                            if (hasSynced) {
                                String s = obj.get("syncedLyrics").getAsString();
                                if (s != null && !s.isBlank()) {
                                    // If the synced text has no usable timestamp lines, the
                                    // converter returns null and the loop goes on to the plain
                                    // lyrics of the same hit.
                                    String syncedJson = parseLrcToLineJson(s);
                                    if (syncedJson != null) {
                                        return syncedJson;
                                    }
                                }
                            }

                            // bestPlain is set only once, so a later hit's plain text never
                            // replaces an earlier one, yet a later hit's synced lyrics still take
                            // priority over it.
                            if (bestPlain == null && obj.has("plainLyrics") && !obj.get("plainLyrics").isJsonNull()) {
                                String p = obj.get("plainLyrics").getAsString();
                                if (p != null && !p.isBlank()) {
                                    bestPlain = parsePlainToStaticJson(p);
                                }
                            }
                        }
                        // This is reached only after every hit has been checked without any of
                        // them giving synced lyrics.
                        if (bestPlain != null) return bestPlain;
                    }
                }
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][LrcLib] Error fetching lyrics: " + t.getMessage());
        }
        return null;
    }

    /**
     * Verifies that a search result artist matches the requested artist using
     * normalized comparison and multi-artist tokenization.
     */
    public static boolean isArtistMatch(String requested, String returned) {
        // With no requested artist there is nothing to check, so any result passes; a requested
        // artist against a blank result fails.
        if (requested == null || requested.isBlank()) return true;
        if (returned == null || returned.isBlank()) return false;

        // Lowercasing and then dropping everything outside a-z and 0-9 makes 'Alpha-Beta' and
        // 'alpha beta' both 'alphabeta'. It also removes every accented or non-Latin letter.
        String normReq = requested.toLowerCase().replaceAll("[^a-z0-9]", "");
        String normRet = returned.toLowerCase().replaceAll("[^a-z0-9]", "");

        // If either side normalizes to empty, for example a name written only in non-Latin script,
        // the names cannot be compared and the match is accepted.
        if (normReq.isEmpty() || normRet.isEmpty()) return true;

        // 1. Exact or contains match
        if (normReq.equals(normRet) || normReq.contains(normRet) || normRet.contains(normReq)) {
            return true;
        }

        // 2. Primary token match (split by commas, ampersands, feat, ft)
        String primaryReq = requested.split("(?i)[,&]|\\bfeat\\.?\\b|\\bft\\.?\\b")[0].toLowerCase().replaceAll("[^a-z0-9]", "");
        // Only the first credit before a comma, ampersand, 'feat' or 'ft' is kept on each side.
        // Requested 'Alpha, Beta' and returned 'Alpha & Gamma' fail the whole-name test
        // ('alphabeta' against 'alphagamma'), but both reduce to 'alpha' here and match.
        String primaryRet = returned.split("(?i)[,&]|\\bfeat\\.?\\b|\\bft\\.?\\b")[0].toLowerCase().replaceAll("[^a-z0-9]", "");

        // An empty first credit, such as in a name starting with '&', fails here, whereas an empty
        // whole name passes the check above.
        if (primaryReq.isEmpty() || primaryRet.isEmpty()) {
            return false;
        }

        return primaryReq.equals(primaryRet) || primaryReq.contains(primaryRet) || primaryRet.contains(primaryReq);
    }

    /**
     * Strips common suffixes such as remastered/live tags and feats, then compares titles.
     */
    public static boolean isTitleMatch(String requested, String returned) {
        // Unlike the artist check, a null on either side is a mismatch.
        if (requested == null || returned == null) return false;
        // Both titles go through cleanTrackTitle before normalizing, so 'Song (feat. Beta)' and
        // 'Song - Remastered' both become 'song' and compare equal.
        String normReq = cleanTrackTitle(requested).toLowerCase().replaceAll("[^a-z0-9]", "");
        String normRet = cleanTrackTitle(returned).toLowerCase().replaceAll("[^a-z0-9]", "");
        if (normReq.isEmpty() || normRet.isEmpty()) return false;
        if (normReq.equals(normRet)) return true;

        // A prefix match is allowed only when the requested title has at least four characters
        // after normalizing. 'love' matches 'lovesong', but 'hi' does not match 'hiya' even though
        // it is a prefix.
        if (normReq.length() >= 4) {
            if (normRet.startsWith(normReq) || normReq.startsWith(normRet)) {
                return true;
            }
        }
        return false;
    }

    private static String cleanTrackTitle(String title) {
        if (title == null) return "";
        // A dash followed by one of the listed tags drops that tag and everything after it,
        // case-insensitively, so 'Song - Live at the Hall' becomes 'Song'.
        String res = title.replaceAll("(?i)\\s*-\\s*(Remastered|Bonus Track|Live|Mono|Radio Edit).*", "");
        // Next, each parenthesised group starting with 'feat.', 'with', 'remastered' or 'live' is
        // removed up to its first closing bracket, so 'Song (with Beta) (Live)' becomes 'Song'.
        res = res.replaceAll("(?i)\\s*\\((feat\\.|with|remastered|live).*?\\)", "");
        return res.trim();
    }

    // ---- LRC Conversion ----

    private static String convertLrcLibResponse(String body) {
        try {
            // A body that is not a JSON object makes getAsJsonObject throw; the catch below logs
            // it and returns null, which sends the caller on to the search.
            com.google.gson.JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            if (obj == null) return null;
            // Synced lyrics take priority. If they are present but yield no timed lines, null is
            // returned, and plainLyrics from the same response is not consulted.
            if (obj.has("syncedLyrics") && !obj.get("syncedLyrics").isJsonNull()) {
                String lrc = obj.get("syncedLyrics").getAsString();
                if (lrc != null && !lrc.isBlank()) return parseLrcToLineJson(lrc);
            }
            if (obj.has("plainLyrics") && !obj.get("plainLyrics").isJsonNull()) {
                String plain = obj.get("plainLyrics").getAsString();
                if (plain != null && !plain.isBlank()) return parsePlainToStaticJson(plain);
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][LrcLib] Failed to parse LrcLib response: " + t.getMessage());
        }
        return null;
    }

    /**
     * Converts LRC text to a Line-type lyrics JSON.
     * Each line's EndTime is set to the next line's StartTime (or +4s for the last line).
     */
    public static String parseLrcToLineJson(String lrc) {
        return parseLrcToLineJson(lrc, "LrcLib");
    }

    /**
     * Converts LRC text to a Line-type lyrics JSON with a custom source.
     */
    public static String parseLrcToLineJson(String lrc, String source) {
        // lrc must not be null, because split is called on it directly; LF and CRLF line endings
        // are both accepted.
        String[] lines = lrc.split("\r?\n");
        List<ParsedLine> parsed = new ArrayList<>();

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;

            // The whole trimmed line must be one [minutes:seconds] tag followed by text. Tags such
            // as '[ar:Name]' fail because the minutes are not digits. A line with a second tag
            // right after the first, such as '[00:12.00][00:30.00]text', is skipped.
            Matcher m = LRC_LINE_PATTERN.matcher(line);
            if (!m.matches()) continue;

            try {
                int minutes = Integer.parseInt(m.group(1));
                double seconds = Double.parseDouble(m.group(2));
                // For '[01:02.50] Hello', minutes is 1 and seconds is 2.50, so the line starts at
                // 62.5 s.
                double startTime = minutes * 60.0 + seconds;
                String text = m.group(3).trim();
                // Lines without text are skipped
                if (!text.isEmpty()) {
                    parsed.add(new ParsedLine(startTime, text));
                }
            } catch (NumberFormatException ignored) {}
        }

        // A text with no timed, non-empty lines yields null, which the callers treat as having no
        // synced lyrics.
        if (parsed.isEmpty()) return null;

        // Set end times based on next line's start time
        for (int i = 0; i < parsed.size(); i++) {
            // Lines keep file order and are not sorted, so each end time is the start of the next
            // line as written. For starts 10.0, 10.0 and 14.0, the ends become 12.5 (the equal
            // start is bumped by 2.5 s), 14.0 and 18.0 for the last line.
            ParsedLine current = parsed.get(i);
            if (i + 1 < parsed.size()) {
                current.endTime = parsed.get(i + 1).startTime;
                // Prevent tiny or zero-duration lines if they share same start times
                if (current.endTime <= current.startTime) {
                    current.endTime = current.startTime + 2.5;
                }
            } else {
                current.endTime = current.startTime + 4.0;
            }
        }

        JsonObject root = new JsonObject();
        root.addProperty("Type", "Line");
        // A null source falls back to 'LrcLib'.
        root.addProperty("Source", source != null ? source : "LrcLib");

        JsonArray contentArray = new JsonArray();
        for (ParsedLine pl : parsed) {
            JsonObject lineObj = new JsonObject();
            // Every line is marked as a vocal line that is not opposite-aligned, and times are
            // written in seconds as doubles.
            lineObj.addProperty("Type", "Vocal");
            lineObj.addProperty("OppositeAligned", false);
            lineObj.addProperty("Text", pl.text);
            lineObj.addProperty("StartTime", pl.startTime);
            lineObj.addProperty("EndTime", pl.endTime);
            contentArray.add(lineObj);
        }
        root.add("Content", contentArray);

        return new com.google.gson.Gson().toJson(root);
    }

    /**
     * Converts plain (unsynced) lyrics text to a Static-type lyrics JSON.
     */
    public static String parsePlainToStaticJson(String plain) {
        return parsePlainToStaticJson(plain, "LrcLib");
    }

    /**
     * Converts plain (unsynced) lyrics text to a Static-type lyrics JSON with custom source.
     */
    public static String parsePlainToStaticJson(String plain, String source) {
        // Blank lines, including stanza breaks, are dropped, so only text lines remain; an
        // all-blank input still returns a document with an empty Lines array.
        String[] lines = plain.split("\r?\n");

        JsonObject root = new JsonObject();
        root.addProperty("Type", "Static");
        root.addProperty("Source", source != null ? source : "LrcLib");

        JsonArray linesArr = new JsonArray();
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty()) {
                JsonObject lineObj = new JsonObject();
                lineObj.addProperty("Text", line);
                linesArr.add(lineObj);
            }
        }

        root.add("Lines", linesArr);
        return new com.google.gson.Gson().toJson(root);
    }

    /**
     * This is a mutable holder for one timed line: startTime and text come from parsing, and
     * endTime is filled in afterwards from the following line.
     */
    private static class ParsedLine {
        final double startTime;
        final String text;
        double endTime;

        ParsedLine(double startTime, String text) {
            this.startTime = startTime;
            this.text = text;
        }
    }
}
