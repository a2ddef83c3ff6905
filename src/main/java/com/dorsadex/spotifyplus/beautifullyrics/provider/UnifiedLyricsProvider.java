/*
 * Picks the most precisely timed lyrics for a track from several remote sources and returns them
 * either as one synchronous answer or as a stream of improving results. getLyricsTier grades each
 * response into a tier, from static text up to syllable timing, and LyricsCandidate breaks ties
 * between equal tiers by a fixed provider rank. fetchBestLyrics queries the sources one after
 * another and stops early on syllable timing. fetchBestLyricsProgressive runs them on a shared
 * thread pool, forwards each strictly better result to a callback and signals completion once
 * every launched task has finished. Parsed JSON goes into a small shared cache so matching and
 * grading do not reparse the same response, and a global switch plus a per-track block list decide
 * whether SyllDB is queried at all.
 */
package com.dorsadex.spotifyplus.beautifullyrics.provider;

import de.robv.android.xposed.XposedBridge;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public final class UnifiedLyricsProvider {

    // --- Tier Constants ---
    public static final int TIER_NONE     = 0;
    /**
     * Tiers are compared numerically throughout this class, so a larger value must mean finer
     * timing; TIER_NONE at 0 marks a response that cannot be used, and it is rejected before any
     * candidate is built.
     */
    public static final int TIER_STATIC   = 1;
    public static final int TIER_LINE     = 2;
    public static final int TIER_WORD     = 3;
    public static final int TIER_SYLLABLE = 4;

    // --- Provider Rank Priorities ---
    private static final int RANK_LRCLIB     = 1;
    /**
     * Rank only matters between candidates of equal tier, where the higher rank wins; equal ranks
     * keep whichever result was accepted first.
     */
    private static final int RANK_SYLLDB   = 2;
    private static final int RANK_MUSIXMATCH = 3;
    /**
     * Shares rank 3 with Musixmatch, so at the same tier neither of these two can displace the
     * other.
     */
    private static final int RANK_RMM        = 3;
    /**
     * NimbusLyrics and SpicyLyrics share the top rank 5, so at equal tier the one accepted first
     * stays.
     */
    private static final int RANK_DEVON      = 5;
    private static final int RANK_SPICY      = 5;

    /**
     * Lookups by track append the normalized track id directly. The title search URL is built from
     * this same string by swapping the "/api/lyrics/" segment for a search path, so that segment
     * must stay in the base.
     */
    public static final String SYLLDB_BASE = "https://lyricsdb.example/api/lyrics/";
    /**
     * Volatile so a toggle made on one thread is seen by the pool threads that read it through
     * isSyllDbAllowedForTrack; starts enabled.
     */
    private static volatile boolean sSyllDbEnabled = true;
    /**
     * Holds track ids only in normalized form, so lookups must go through normalizeTrackId. The
     * wrapper synchronizes single add, remove and contains calls, but multi-step updates need an
     * explicit lock on the set itself.
     */
    private static final Set<String> sDisabledSyllDbTracks = Collections.synchronizedSet(new HashSet<>());

    /** Configure global default toggle state for SyllDB lyrics. */
    public static void setSyllDbEnabled(boolean enabled) { sSyllDbEnabled = enabled; }

    /** Whether global SyllDB lyrics toggle is enabled. */
    public static boolean isSyllDbEnabled() { return sSyllDbEnabled; }

    /**
     * Turns null into an empty string and removes every "spotify:track:" occurrence before
     * trimming, so "spotify:track:abc " and "abc" both become "abc" and hit the same block-list
     * entry; callers treat the empty result as no id.
     */
    private static String normalizeTrackId(String trackId) {
        if (trackId == null) return "";
        return trackId.replace("spotify:track:", "").trim();
    }

    /** Replaces the per-track SyllDB blacklist. */
    public static void setDisabledSyllDbTracks(Set<String> trackIds) {
        // Locking the set's own monitor, which the synchronized wrapper also uses, makes the clear
        // and the refill one step, so a concurrent contains cannot see a half-built list.
        synchronized (sDisabledSyllDbTracks) {
            sDisabledSyllDbTracks.clear();
            // A null argument leaves the list empty, which unblocks every track.
            if (trackIds == null) return;
            for (String value : trackIds) {
                String normalized = normalizeTrackId(value);
                // Blank or prefix-only ids normalize to empty and are dropped, so the empty string
                // never enters the set.
                if (!normalized.isEmpty()) {
                    sDisabledSyllDbTracks.add(normalized);
                }
            }
        }
    }

    /** Add/remove a single track in the SyllDB blacklist. */
    public static void setSyllDbDisabledForTrack(String trackId, boolean disabled) {
        String normalized = normalizeTrackId(trackId);
        // Null or blank ids change nothing.
        if (normalized.isEmpty()) return;
        if (disabled) {
            sDisabledSyllDbTracks.add(normalized);
        } else {
            sDisabledSyllDbTracks.remove(normalized);
        }
    }

    /** Whether current track is explicitly disabled in SyllDB blacklist. */
    public static boolean isSyllDbDisabledForTrack(String trackId) {
        String normalized = normalizeTrackId(trackId);
        // An id that normalizes to empty is never reported as blocked.
        return !normalized.isEmpty() && sDisabledSyllDbTracks.contains(normalized);
    }

    /** Final gate used by lookup cascade. */
    public static boolean isSyllDbAllowedForTrack(String trackId) {
        // Both the global switch and the block list must allow the track. A null track id is never
        // blocked, so it is allowed exactly when the global switch is on.
        return sSyllDbEnabled && !isSyllDbDisabledForTrack(trackId);
    }


    /**
     * Unlike the SyllDB path, requests built from these two bases append the track id exactly as
     * passed in, without normalizing it.
     */
    private static final String SPICY_LYRICS_BASE = "https://api.spicylyrics.org/v1/lyrics/";
    private static final String DEVON_WORKER_BASE = "https://lyrics-worker.example/api/lyrics/";

    /**
     * Unbounded pool that creates threads on demand and reuses idle ones; each progressive fetch
     * submits up to six tasks to it, one per source.
     */
    private static final ExecutorService PARALLEL_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Both fetch methods hand this one client to every source they query. It limits each call to 4
     * seconds to connect and 5 seconds per read, so a stalled source fails instead of holding a
     * pool thread or the caller.
     */
    private static final okhttp3.OkHttpClient SHARED_CLIENT = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(4, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .build();

    /**
     * Callback interface for progressive enhancement.
     * Called on background threads whenever a provider delivers lyrics that improve the current best tier.
     */
    public interface ProgressiveCallback {
        /**
         * Called whenever a provider finds lyrics that beat the current best tier.
         * @param json the lyrics JSON string
         * @param tier  the tier of this result (1–4)
         * @param providerName e.g. "NimbusLyrics", "SpicyLyrics", "SyllDB", "LrcLib", "RmmRevival", "Musixmatch"
         */
        void onLyricsCandidate(String json, int tier, String providerName);

        /**
         * Called once every source has finished reporting.
         */
        default void onFetchComplete(int bestTier) {}
    }

    /**
     * No instances; all state and entry points are static and shared across callers.
     */
    private UnifiedLyricsProvider() {}

    /** Internal result holder comparing tier quality and origin priority. */
    private static class LyricsCandidate {
        /**
         * Raw response text exactly as the source returned it; this, not a reparsed form, is what
         * callers and callbacks receive.
         */
        final String json;
        /**
         * Value from getLyricsTier, always above TIER_NONE because both fetch paths only build
         * candidates for graded responses.
         */
        final int tier;
        /**
         * One of the RANK_ constants, consulted only when tiers are equal.
         */
        final int providerRank;
        /**
         * Label passed to the progressive callback and written to the log.
         */
        final String providerName;

        LyricsCandidate(String json, int tier, int providerRank, String providerName) {
            this.json = json;
            this.tier = tier;
            this.providerRank = providerRank;
            this.providerName = providerName;
        }

        /**
         * Tier decides first and rank second, both strictly, so a tie on both returns false and
         * the earlier best stays. For example, a SyllDB Word result (3, rank 2) loses to a
         * Musixmatch Word result (3, rank 3), and a later RmmRevival Word result at the same rank
         * does not replace it. A null other means nothing is held yet, so any candidate wins.
         */
        boolean isBetterThan(LyricsCandidate other) {
            if (other == null) return true;
            if (this.tier != other.tier) return this.tier > other.tier;
            return this.providerRank > other.providerRank;
        }
    }

    // --- Normalization Helper Methods ---

    private static final java.util.Map<String, com.google.gson.JsonObject> PARSED_JSON_CACHE = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, com.google.gson.JsonObject>(16, 0.75f, true) {
        // With access order enabled by the third constructor argument and eviction once the size
        // passes 16, the map keeps the 16 most recently read or written entries, keyed by the full
        // JSON text. Reads reorder an access-ordered map, which is why even get goes through the
        // synchronized wrapper.
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, com.google.gson.JsonObject> eldest) {
            return size() > 16;
        }
    });

    /**
     * Returns the top-level object of the text, or its "Body" object when one exists, so wrapped
     * and bare responses are seen in the same shape. Every caller asking for the same string gets
     * the same cached instance back, and because fetchSyllDbLyrics parses a body here, the later
     * getLyricsTier call on that body is a cache hit.
     */
    public static com.google.gson.JsonObject getCachedOrParseJsonObject(String json) {
        // Null or whitespace-only text yields null without touching the cache.
        if (json == null || json.isBlank()) return null;
        com.google.gson.JsonObject cached = PARSED_JSON_CACHE.get(json);
        if (cached != null) return cached;
        try {
            com.google.gson.JsonElement elem = com.google.gson.JsonParser.parseString(json);
            // Arrays and primitives at the top level give null and are not cached, so each later
            // call with the same text parses it again.
            if (!elem.isJsonObject()) return null;
            com.google.gson.JsonObject obj = elem.getAsJsonObject();
            // Only an object-valued Body is unwrapped; a Body holding an array or string leaves
            // the outer object in place.
            if (obj.has("Body") && obj.get("Body").isJsonObject()) {
                obj = obj.getAsJsonObject("Body");
            }
            PARSED_JSON_CACHE.put(json, obj);
            return obj;
        } catch (Throwable t) {
            // Malformed text also yields null and is not cached.
            return null;
        }
    }
    /**
     * Reports whether the parsed response carries any of several flags, in capitalized or
     * snake-case form: a true IsAlignmenter or AiSynced, an is_alignmenter of true or the number
     * 1, or a Source equal to "Alignmenter" ignoring case. Flags are read from the Body object
     * when the response is wrapped.
     */
    public static boolean isAlignmenterLyrics(String json) {
        if (json == null || json.isBlank()) return false;
        com.google.gson.JsonObject root = getCachedOrParseJsonObject(json);
        if (root == null) return false;
        
        // The first flag found true returns at once. A field that cannot be read as the expected
        // type throws, the remaining flags are skipped, and the method falls through to false.
        try {
            if (root.has("IsAlignmenter") && root.get("IsAlignmenter").getAsBoolean()) return true;
            if (root.has("is_alignmenter")) {
                com.google.gson.JsonElement elem = root.get("is_alignmenter");
                if (elem.isJsonPrimitive()) {
                    if (elem.getAsJsonPrimitive().isBoolean() && elem.getAsBoolean()) return true;
                    // A numeric is_alignmenter counts only when its integer value is 1.
                    if (elem.getAsJsonPrimitive().isNumber() && elem.getAsInt() == 1) return true;
                }
            }
            if (root.has("AiSynced") && root.get("AiSynced").getAsBoolean()) return true;
            if (root.has("ai_synced") && root.get("ai_synced").getAsBoolean()) return true;
            
            if (root.has("Source") && "Alignmenter".equalsIgnoreCase(root.get("Source").getAsString())) return true;
            if (root.has("source") && "Alignmenter".equalsIgnoreCase(root.get("source").getAsString())) return true;
        } catch (Throwable t) {}
        
        return false;
    }

    /**
     * Reduces a title to a comparison key. It cuts a dash suffix such as " - Remastered 2011"
     * through the end of the string, drops parenthesized or bracketed
     * feat./with/remastered/live/deluxe/official notes, then lowercases and keeps only a-z and
     * 0-9. For example, "Song (feat. Guest) - Live" becomes "song"; a title written only in
     * non-Latin letters becomes empty, which isSongMatch treats as nothing to compare.
     */
    public static String normalizeSongTitle(String title) {
        if (title == null) return "";
        // Case-insensitive; everything after the matched keyword is removed too, not only the
        // keyword.
        String t = title.replaceAll("(?i)\\s*-\\s*(Remastered|Bonus Track|Live|Mono|Radio Edit|Deluxe|Anniversary).*", "");
        t = t.replaceAll("(?i)\\s*\\((feat\\.|with|remastered|live|deluxe|official).*?\\)", "");
        t = t.replaceAll("(?i)\\s*\\[(feat\\.|with|remastered|live|deluxe|official).*?\\]", "");
        // The ROOT locale keeps lowercasing independent of the device language before the ASCII
        // filter runs.
        return t.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Keeps only the first credited artist by splitting on a comma, ampersand, slash, " feat "/"
     * feat. " or " with ", then applies the same lowercase ASCII filter as titles; "Artist A &
     * Artist B" becomes "artista".
     */
    public static String normalizeArtistName(String artist) {
        if (artist == null) return "";
        String[] parts = artist.split("(?i)(?:,|&|/|\\sfeat\\.?\\s|\\swith\\s)");
        // The length check covers input made only of separators, which split returns as an empty
        // array; the raw string is then filtered instead and ends up empty.
        if (parts.length > 0 && parts[0] != null) {
            artist = parts[0];
        }
        return artist.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Accepts a response unless a field it carries contradicts the request: a duration more than 4
     * seconds apart, a title that neither equals nor prefixes the other, or an artist that neither
     * equals nor contains the other. A missing field, blank request value, non-positive duration
     * or key that normalizes to empty skips that check, so an empty object matches. Any read error
     * rejects the response.
     */
    public static boolean isSongMatch(com.google.gson.JsonObject json, String title, String artist, int durationSec) {
        if (json == null) return false;
        try {
            if (durationSec > 0 && json.has("DurationSec")) {
                int responseDuration = json.get("DurationSec").getAsInt();
                if (responseDuration > 0) {
                    // The tolerance is inclusive: a stored 200 s against a requested 204 s passes,
                    // but 205 s fails.
                    int diff = Math.abs(responseDuration - durationSec);
                    if (diff > 4) {
                        XposedBridge.log("[SpotifyPro][UnifiedLyrics] Cloud DB song mismatch: duration diff > 4s (db=" + responseDuration + ", req=" + durationSec + ")");
                        return false;
                    }
                }
            }

            if (title != null && !title.isBlank() && json.has("TrackTitle")) {
                String responseTitleRaw = json.get("TrackTitle").getAsString();
                String requestTitleNorm = normalizeSongTitle(title);
                String responseTitleNorm = normalizeSongTitle(responseTitleRaw);
                if (!responseTitleNorm.isEmpty() && !requestTitleNorm.isEmpty()) {
                    if (!responseTitleNorm.equals(requestTitleNorm)) {
                        // Prefix overlap is allowed only when both keys have at least 4
                        // characters, so "love" matches "lovesong" but "up" does not match
                        // "upside".
                        boolean overlap = responseTitleNorm.length() >= 4 && requestTitleNorm.length() >= 4 &&
                                (responseTitleNorm.startsWith(requestTitleNorm) || requestTitleNorm.startsWith(responseTitleNorm));
                        if (!overlap) {
                            XposedBridge.log("[SpotifyPro][UnifiedLyrics] Cloud DB song mismatch: title mismatch (db='" + responseTitleRaw + "', req='" + title + "')");
                            return false;
                        }
                    }
                }
            }

            if (artist != null && !artist.isBlank() && json.has("ArtistName")) {
                String responseArtistRaw = json.get("ArtistName").getAsString();
                String requestArtistNorm = normalizeArtistName(artist);
                String responseArtistNorm = normalizeArtistName(responseArtistRaw);
                if (!responseArtistNorm.isEmpty() && !requestArtistNorm.isEmpty()) {
                    // Substring containment works either way, so "artist" and "artistband" match;
                    // unlike titles there is no minimum length.
                    if (!responseArtistNorm.equals(requestArtistNorm) && !responseArtistNorm.contains(requestArtistNorm) && !requestArtistNorm.contains(responseArtistNorm)) {
                        XposedBridge.log("[SpotifyPro][UnifiedLyrics] Cloud DB song mismatch: artist mismatch (db='" + responseArtistRaw + "', req='" + artist + "')");
                        return false;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            // Read errors, such as a DurationSec that is not a number, end here as a mismatch.
            return false;
        }
    }

    // --- SyllDB Helper ---

    public static String fetchSyllDbLyrics(okhttp3.OkHttpClient client, String trackId, String title, String artist, int durSec) {
        // Returns null at once when SyllDB is switched off globally or for this track. Otherwise
        // it tries a direct lookup by id and, if that gives no match, a search by title, artist
        // and duration. A response is returned only when it parses to an object and passes
        // isSongMatch against the request.
        if (!isSyllDbAllowedForTrack(trackId)) return null;
        if (trackId != null && !trackId.isBlank()) {
            try {
                // Strips the URI prefix so the path carries the bare id; the id goes into the path
                // without URL encoding.
                String tid = trackId.replace("spotify:track:", "").trim();
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url(SYLLDB_BASE + tid)
                        .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                        .build();
                // try-with-resources closes the response, releasing the connection even when the
                // body is rejected.
                try (okhttp3.Response resp = client.newCall(req).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        String body = resp.body().string();
                        com.google.gson.JsonObject json = getCachedOrParseJsonObject(body);
                        // A rejected or unparsable body falls through to the title search instead
                        // of being returned.
                        if (json != null && isSongMatch(json, title, artist, durSec)) {
                            return body;
                        }
                    }
                }
            } catch (Throwable t) {
                // Network and parse errors are logged and also fall through to the search.
                XposedBridge.log("[SpotifyPro][UnifiedLyrics] SyllDB trackId lookup error: " + t.getMessage());
            }
        }

        // The search needs a non-blank title; with only a track id, a failed lookup ends in null.
        if (title != null && !title.isBlank()) {
            try {
                // Swapping the path segment turns the lookup base into the search endpoint.
                // URLEncoder form-encodes the trimmed values, so spaces become '+'.
                StringBuilder url = new StringBuilder(SYLLDB_BASE.replace("/api/lyrics/", "/api/lyrics/search?title="))
                        .append(java.net.URLEncoder.encode(title.trim(), "UTF-8"));
                if (artist != null && !artist.isBlank()) {
                    url.append("&artist=").append(java.net.URLEncoder.encode(artist.trim(), "UTF-8"));
                }
                // Zero or negative durations are left out of the query rather than sent.
                if (durSec > 0) {
                    url.append("&duration=").append(durSec);
                }
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url(url.toString())
                        .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                        .build();
                try (okhttp3.Response resp = client.newCall(req).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        String body = resp.body().string();
                        com.google.gson.JsonObject json = getCachedOrParseJsonObject(body);
                        if (json != null && isSongMatch(json, title, artist, durSec)) {
                            return body;
                        }
                    }
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][UnifiedLyrics] SyllDB search error: " + t.getMessage());
            }
        }
        // Reached when neither step produced a matching body.
        return null;
    }

    // --- Asynchronous Progressive fetch ---

    public static void fetchBestLyricsProgressive(final okhttp3.OkHttpClient client,
                                                   final String trackId,
                                                   final String title,
                                                   final String artist,
                                                   final String album,
                                                   final int durSec,
                                                   final String spicyToken,
                                                   final ProgressiveCallback callback) {
        // Returns without any callback, not even onFetchComplete, when there is neither a track id
        // nor a title, so a caller waiting on completion gets no signal in that case. Otherwise
        // the method returns right after submitting its tasks, and all results arrive on pool
        // threads.
        if (trackId == null && (title == null || title.isBlank())) return;

        // Every task below sends through the shared client with its fixed timeouts.
        final okhttp3.OkHttpClient sharedClient = SHARED_CLIENT;

        // Best tier and rank delivered so far. Tasks read them without a lock to skip work, while
        // updates happen only inside deliverCandidate under the lock.
        final AtomicInteger currentBestTier = new AtomicInteger(TIER_NONE);
        final AtomicInteger currentBestRank = new AtomicInteger(0);

        // Forwards a candidate only if it beats the best delivered so far, using the same
        // tier-then-rank rule as isBetterThan. The lock on currentBestTier makes the compare and
        // both sets one step. Because the callback runs inside that lock, callbacks for one fetch
        // never overlap, and a slow callback delays other tasks' deliveries.
        final BiConsumer<LyricsCandidate, String> deliverCandidate = (candidate, providerFlag) -> {
            if (candidate == null || candidate.tier <= TIER_NONE) return;
            synchronized (currentBestTier) {
                int curTier = currentBestTier.get();
                int curRank = currentBestRank.get();
                if (candidate.tier > curTier ||
                    (candidate.tier == curTier && candidate.providerRank > curRank)) {
                    currentBestTier.set(candidate.tier);
                    currentBestRank.set(candidate.providerRank);
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] Progressive winner: " + candidate.providerName + " (" + getTierName(candidate.tier) + ")");
                    if (callback != null) {
                        // Callback exceptions are logged and swallowed so one failing callback
                        // does not stop other tasks or disturb the completion count.
                        try {
                            callback.onLyricsCandidate(candidate.json, candidate.tier, candidate.providerName);
                        } catch (Throwable t) {
                            XposedBridge.log("[SpotifyPro][UnifiedLyrics] Progressive callback error: " + t);
                        }
                    }
                }
            }
        };

        // --- Count the active tasks ---
        int taskCount = 0;
        // These conditions must mirror the launch conditions below one for one. Every launched
        // task decrements tasksRemaining exactly once in its finally block, so a counted task that
        // is not launched would keep onFetchComplete from firing, and a launched task that is not
        // counted would fire it early.
        if (trackId != null) taskCount++;                       // Cloud worker
        if (spicyToken != null && !spicyToken.trim().isEmpty() && trackId != null) taskCount++; // Spicy
        // A title alone launches three tasks: LrcLib, RmmRevival and Musixmatch.
        if (title != null && !title.isBlank()) taskCount += 3;  // LrcLib + RMM + Musixmatch
        // SyllDB counts once if it is allowed and there is an id or a title; for example, an id, a
        // title and a token with SyllDB allowed give 1 + 1 + 3 + 1 = 6 tasks.
        if (isSyllDbAllowedForTrack(trackId) && (trackId != null || (title != null && !title.isBlank()))) {
            taskCount++;
        }

        if (taskCount == 0) {
            if (callback != null) callback.onFetchComplete(TIER_NONE);
            return;
        }

        final AtomicInteger tasksRemaining = new AtomicInteger(taskCount);

        // Runs on whichever pool thread finishes last. Only the decrement that reaches zero
        // reports the final tier, outside the delivery lock, and it comes after every task's
        // deliveries because each task decrements only in its finally block.
        Runnable taskCompleted = () -> {
            if (tasksRemaining.decrementAndGet() == 0) {
                if (callback != null) {
                    try {
                        callback.onFetchComplete(currentBestTier.get());
                    } catch (Throwable t) {
                        XposedBridge.log("[SpotifyPro][UnifiedLyrics] onFetchComplete error: " + t);
                    }
                }
            }
        };

        // --- Launch all active tasks in parallel ---

        if (trackId != null) {
            PARALLEL_EXECUTOR.execute(() -> {
                try {
                    // Each task checks the best so far before its request and returns early when
                    // nothing it could send would be delivered; the finally block still counts the
                    // task as finished. For this source, that means a syllable result already held
                    // at rank 5.
                    if (currentBestTier.get() > TIER_SYLLABLE || (currentBestTier.get() == TIER_SYLLABLE && currentBestRank.get() >= RANK_DEVON)) return;
                    okhttp3.Request req = new okhttp3.Request.Builder()
                            .url(DEVON_WORKER_BASE + trackId)
                            .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                            .build();
                    try (okhttp3.Response resp = sharedClient.newCall(req).execute()) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            String body = resp.body().string();
                            int tier = getLyricsTier(body);
                            // Responses graded as TIER_NONE, including non-object or malformed
                            // text, are dropped without building a candidate.
                            if (tier > TIER_NONE) {
                                deliverCandidate.accept(new LyricsCandidate(body, tier, RANK_DEVON, "NimbusLyrics"), "Nimbus");
                            }
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] NimbusLyrics error: " + t.getMessage());
                } finally {
                    // Runs on success, early return and exception alike, keeping the completion
                    // count exact.
                    taskCompleted.run();
                }
            });
        }

        // Launched only with a non-blank token and an id; the token is trimmed before it goes into
        // the bearer header.
        if (spicyToken != null && !spicyToken.trim().isEmpty() && trackId != null) {
            PARALLEL_EXECUTOR.execute(() -> {
                try {
                    // Same rank as the previous task, so whichever of the two delivers a syllable
                    // result first wins, and the other is skipped or not delivered.
                    if (currentBestTier.get() > TIER_SYLLABLE || (currentBestTier.get() == TIER_SYLLABLE && currentBestRank.get() >= RANK_SPICY)) return;
                    okhttp3.Request req = new okhttp3.Request.Builder()
                            .url(SPICY_LYRICS_BASE + trackId)
                            .header("Authorization", "Bearer " + spicyToken.trim())
                            .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                            .build();
                    try (okhttp3.Response resp = sharedClient.newCall(req).execute()) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            String body = resp.body().string();
                            int tier = getLyricsTier(body);
                            if (tier > TIER_NONE) {
                                deliverCandidate.accept(new LyricsCandidate(body, tier, RANK_SPICY, "SpicyLyrics"), "Spicy");
                            }
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] SpicyLyrics error: " + t.getMessage());
                } finally {
                    taskCompleted.run();
                }
            });
        }

        if (title != null && !title.isBlank()) {
            PARALLEL_EXECUTOR.execute(() -> {
                try {
                    // LrcLib has the lowest rank, so it stops once any line-synced or better
                    // result has been delivered; it is delivered only when it grades strictly
                    // higher than the current best.
                    if (currentBestTier.get() >= TIER_LINE) return;
                    String body = com.dorsadex.spotifyplus.beautifullyrics.provider.LrcLibClient.fetchLyricsJson(sharedClient, title, artist, album, durSec);
                    if (body != null) {
                        int tier = getLyricsTier(body);
                        if (tier > TIER_NONE) {
                            deliverCandidate.accept(new LyricsCandidate(body, tier, RANK_LRCLIB, "LrcLib"), "LrcLib");
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] LrcLib error: " + t.getMessage());
                } finally {
                    taskCompleted.run();
                }
            });
        }

        if (title != null && !title.isBlank()) {
            PARALLEL_EXECUTOR.execute(() -> {
                try {
                    // Sends the request only while no syllable result at rank 3 or above has been
                    // delivered.
                    if (currentBestTier.get() <= TIER_SYLLABLE && !(currentBestTier.get() == TIER_SYLLABLE && currentBestRank.get() >= RANK_RMM)) {
                        String body = com.dorsadex.spotifyplus.beautifullyrics.provider.RmmRevivalClient.fetchLyricsJson(sharedClient, title, artist, durSec);
                        if (body != null) {
                            int tier = getLyricsTier(body);
                            if (tier > TIER_NONE) {
                                deliverCandidate.accept(new LyricsCandidate(body, tier, RANK_RMM, "RmmRevival"), "RmmRevival");
                            }
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] RmmRevival error: " + t.getMessage());
                } finally {
                    taskCompleted.run();
                }
            });

            PARALLEL_EXECUTOR.execute(() -> {
                try {
                    // Same gate as RmmRevival, because both share rank 3.
                    if (currentBestTier.get() <= TIER_SYLLABLE && !(currentBestTier.get() == TIER_SYLLABLE && currentBestRank.get() >= RANK_MUSIXMATCH)) {
                        String body = com.dorsadex.spotifyplus.beautifullyrics.provider.MusixmatchClient.fetchLyricsJson(sharedClient, title, artist, durSec);
                        if (body != null) {
                            int tier = getLyricsTier(body);
                            if (tier > TIER_NONE) {
                                deliverCandidate.accept(new LyricsCandidate(body, tier, RANK_MUSIXMATCH, "Musixmatch"), "Musixmatch");
                            }
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] Musixmatch error: " + t.getMessage());
                } finally {
                    taskCompleted.run();
                }
            });
        }

        if (isSyllDbAllowedForTrack(trackId) && (trackId != null || (title != null && !title.isBlank()))) {
            PARALLEL_EXECUTOR.execute(() -> {
                try {
                    // Skips only when a syllable result at rank 2 or above is held, which is any
                    // syllable result except one from LrcLib.
                    if (currentBestTier.get() > TIER_SYLLABLE ||
                        (currentBestTier.get() == TIER_SYLLABLE && currentBestRank.get() >= RANK_SYLLDB)) return;
                    // fetchSyllDbLyrics checks the SyllDB switch again, so a switch turned off
                    // after launch returns null here and the task simply completes.
                    String body = fetchSyllDbLyrics(sharedClient, trackId, title, artist, durSec);
                    if (body != null) {
                        int tier = getLyricsTier(body);
                        if (tier > TIER_NONE) {
                            deliverCandidate.accept(new LyricsCandidate(body, tier, RANK_SYLLDB, "SyllDB"), "SyllDB");
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] SyllDB progressive error: " + t.getMessage());
                } finally {
                    taskCompleted.run();
                }
            });
        }
    }

    // --- Synchronous cascade fetch ---

    public static String fetchBestLyrics(okhttp3.OkHttpClient client, String trackId, String title, String artist, String album, int durSec, String spicyToken) {
        // Queries sources one at a time on the calling thread, so it blocks the caller for as long
        // as the requests take. The order is SpicyLyrics, cloud worker, RmmRevival, Musixmatch,
        // LrcLib, then SyllDB, and syllable timing from any of the first four ends the cascade at
        // once. Returns null when there is neither id nor title, or when no source produced a
        // gradable response.
        if (trackId == null && (title == null || title.isBlank())) return null;

        okhttp3.OkHttpClient sharedClient = SHARED_CLIENT;
        // Best seen so far; later sources replace it only through isBetterThan, so with equal tier
        // and rank the earlier source in this order is kept.
        LyricsCandidate globalBest = null;

        // 1. SpicyLyrics Attempt (using local device token)
        if (spicyToken != null && !spicyToken.trim().isEmpty() && trackId != null) {
            try {
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url(SPICY_LYRICS_BASE + trackId)
                        .header("Authorization", "Bearer " + spicyToken.trim())
                        .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                        .build();

                try (okhttp3.Response resp = sharedClient.newCall(req).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        String body = resp.body().string();
                        int tier = getLyricsTier(body);
                        if (tier > TIER_NONE) {
                            LyricsCandidate cand = new LyricsCandidate(body, tier, RANK_SPICY, "SpicyLyrics");
                            // globalBest is still null at this point, so any graded Spicy result
                            // becomes the best.
                            if (globalBest == null || cand.isBetterThan(globalBest)) {
                                globalBest = cand;
                                XposedBridge.log("[SpotifyPro][UnifiedLyrics] SpicyLyrics new best: " + getTierName(tier));
                            }
                            // Syllable is the highest tier, so nothing later can beat it;
                            // returning here skips every other request.
                            if (tier == TIER_SYLLABLE) return globalBest.json;
                        }
                    }
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][UnifiedLyrics] SpicyLyrics error: " + t.getMessage());
            }
        }

        // 2. Cloud Worker Attempt
        if (trackId != null && (globalBest == null || globalBest.tier < TIER_SYLLABLE)) {
            // Runs only while no syllable result is held; at equal tier its rank 5 ties Spicy's,
            // so a Spicy result of the same tier stays.
            try {
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url(DEVON_WORKER_BASE + trackId)
                        .header("User-Agent", "SpotifyPro/0.9.144 (Android)")
                        .build();

                try (okhttp3.Response resp = sharedClient.newCall(req).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        String body = resp.body().string();
                        int tier = getLyricsTier(body);
                        if (tier > TIER_NONE) {
                            LyricsCandidate cand = new LyricsCandidate(body, tier, RANK_DEVON, "NimbusLyrics");
                            if (globalBest == null || cand.isBetterThan(globalBest)) {
                                globalBest = cand;
                                XposedBridge.log("[SpotifyPro][UnifiedLyrics] NimbusLyrics new best: " + getTierName(tier));
                            }
                            if (tier == TIER_SYLLABLE) return globalBest.json;
                        }
                    }
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][UnifiedLyrics] NimbusLyrics worker error: " + t.getMessage());
            }
        }

        // 3. RMM Revival Attempt
        if (title != null && !title.isBlank()) {
            // RmmRevival and Musixmatch run only without a syllable result; at rank 3 they cannot
            // replace an equal-tier result from the two rank 5 sources.
            if (globalBest == null || globalBest.tier < TIER_SYLLABLE) {
                try {
                    String body = com.dorsadex.spotifyplus.beautifullyrics.provider.RmmRevivalClient.fetchLyricsJson(sharedClient, title, artist, durSec);
                    if (body != null) {
                        int tier = getLyricsTier(body);
                        if (tier > TIER_NONE) {
                            LyricsCandidate cand = new LyricsCandidate(body, tier, RANK_RMM, "RmmRevival");
                            if (globalBest == null || cand.isBetterThan(globalBest)) {
                                globalBest = cand;
                                XposedBridge.log("[SpotifyPro][UnifiedLyrics] RmmRevival new best: " + getTierName(tier));
                            }
                            if (tier == TIER_SYLLABLE) {
                                XposedBridge.log("[SpotifyPro][UnifiedLyrics] RmmRevival winning with Syllable sync");
                                return globalBest.json;
                            }
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] RmmRevival error: " + t.getMessage());
                }
            }

            // 4. Musixmatch Attempt
            if (globalBest == null || globalBest.tier < TIER_SYLLABLE) {
                // Same rank as RmmRevival, so it replaces an RmmRevival result only with a
                // strictly higher tier: RmmRevival Line (2) gives way to Musixmatch Word (3), but
                // not to Musixmatch Line.
                try {
                    String body = com.dorsadex.spotifyplus.beautifullyrics.provider.MusixmatchClient.fetchLyricsJson(sharedClient, title, artist, durSec);
                    if (body != null) {
                        int tier = getLyricsTier(body);
                        if (tier > TIER_NONE) {
                            LyricsCandidate cand = new LyricsCandidate(body, tier, RANK_MUSIXMATCH, "Musixmatch");
                            if (globalBest == null || cand.isBetterThan(globalBest)) {
                                globalBest = cand;
                                XposedBridge.log("[SpotifyPro][UnifiedLyrics] Musixmatch new best: " + getTierName(tier));
                            }
                            if (tier == TIER_SYLLABLE) {
                                XposedBridge.log("[SpotifyPro][UnifiedLyrics] Musixmatch winning with Syllable sync");
                                return globalBest.json;
                            }
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] Musixmatch error: " + t.getMessage());
                }
            }

            // 5. LRCLIB Fallback (Synced lines fallback)
            if (globalBest == null || globalBest.tier < TIER_LINE) {
                // LrcLib is asked only when the result so far is static or missing; it does not
                // end the cascade even on syllable timing, which then blocks the SyllDB step
                // through its tier check.
                try {
                    String body = com.dorsadex.spotifyplus.beautifullyrics.provider.LrcLibClient.fetchLyricsJson(sharedClient, title, artist, album, durSec);
                    if (body != null) {
                        int tier = getLyricsTier(body);
                        if (tier > TIER_NONE) {
                            LyricsCandidate cand = new LyricsCandidate(body, tier, RANK_LRCLIB, "LrcLib");
                            if (globalBest == null || cand.isBetterThan(globalBest)) {
                                globalBest = cand;
                                XposedBridge.log("[SpotifyPro][UnifiedLyrics] LrcLib new best: " + getTierName(tier));
                            }
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][UnifiedLyrics] LrcLib error: " + t.getMessage());
                }
            }
        }

        // 6. SyllDB Attempt
        if (isSyllDbAllowedForTrack(trackId) && (trackId != null || (title != null && !title.isBlank())) && (globalBest == null || globalBest.tier < TIER_SYLLABLE)) {
            // SyllDB runs last and only while no syllable result is held. At rank 2 it wins an
            // equal tier only over LrcLib, so a SyllDB Word result does not replace a Word result
            // from any earlier source except LrcLib.
            try {
                String body = fetchSyllDbLyrics(sharedClient, trackId, title, artist, durSec);
                if (body != null) {
                    int tier = getLyricsTier(body);
                    if (tier > TIER_NONE) {
                        LyricsCandidate cand = new LyricsCandidate(body, tier, RANK_SYLLDB, "SyllDB");
                        if (globalBest == null || cand.isBetterThan(globalBest)) {
                            globalBest = cand;
                            XposedBridge.log("[SpotifyPro][UnifiedLyrics] SyllDB new best: " + getTierName(tier));
                        }
                    }
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][UnifiedLyrics] SyllDB error: " + t.getMessage());
            }
        }

        // The best is returned even when it is only static text.
        if (globalBest != null) {
            XposedBridge.log("[SpotifyPro][UnifiedLyrics] Cascade winner: " + globalBest.providerName + " (" + getTierName(globalBest.tier) + ")");
            return globalBest.json;
        }

        return null;
    }

    // --- Static Tier Evaluation ---

    public static int getLyricsTier(String json) {
        // Grades a response by its Type field, compared ignoring case. Syllable or Word content
        // with at least one non-empty Syllables array under a line's Lead or Background gives
        // TIER_SYLLABLE for Syllable and TIER_WORD for Word; the same types with non-empty Content
        // but no syllables give TIER_LINE. Line with non-empty Content gives TIER_LINE, Static
        // with non-empty Lines gives TIER_STATIC, and anything else, including unparsable text or
        // a missing Type, gives TIER_NONE.
        com.google.gson.JsonObject root = getCachedOrParseJsonObject(json);
        if (root == null) {
            return TIER_NONE;
        }

        try {
            // Check standard Beautiful Lyrics wrapper
            if (root.has("Type") && root.get("Type").isJsonPrimitive()) {
                String type = root.get("Type").getAsString();
                if ("Syllable".equalsIgnoreCase(type) || "Word".equalsIgnoreCase(type)) {
                    boolean isWordWrapper = "Word".equalsIgnoreCase(type);
                    if (root.has("Content") && root.get("Content").isJsonArray()) {
                        com.google.gson.JsonArray content = root.getAsJsonArray("Content");
                        boolean hasSyllablePrecision = false;
                        boolean hasWordPrecision = false;

                        // Scanning stops at the first IsPartOfWord that is true, since
                        // hasSyllablePrecision is already set by then; otherwise every line is
                        // visited.
                        for (int i = 0; i < content.size(); i++) {
                            if (content.get(i).isJsonObject()) {
                                com.google.gson.JsonObject line = content.get(i).getAsJsonObject();
                                
                                // Scan Lead vocal syllables
                                if (line.has("Lead") && line.get("Lead").isJsonObject()) {
                                    com.google.gson.JsonObject lead = line.getAsJsonObject("Lead");
                                    if (lead.has("Syllables") && lead.get("Syllables").isJsonArray()) {
                                        com.google.gson.JsonArray syllables = lead.getAsJsonArray("Syllables");
                                        // An empty Syllables array does not count, but a single
                                        // element of any kind sets syllable precision, even
                                        // without timing fields.
                                        if (syllables.size() > 0) {
                                            hasSyllablePrecision = true;
                                            for (int j = 0; j < syllables.size(); j++) {
                                                if (syllables.get(j).isJsonObject()) {
                                                    com.google.gson.JsonObject syl = syllables.get(j).getAsJsonObject();
                                                    if (syl.has("IsPartOfWord") && syl.get("IsPartOfWord").isJsonPrimitive() &&
                                                        syl.get("IsPartOfWord").getAsBoolean()) {
                                                        hasWordPrecision = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                
                                // Scan Background vocal syllables
                                if (!hasWordPrecision && line.has("Background") && line.get("Background").isJsonArray()) {
                                    // Background is an array of objects, each with its own
                                    // Syllables. It is scanned only while no word flag has been
                                    // found, and a non-empty one sets syllable precision even when
                                    // Lead is missing.
                                    com.google.gson.JsonArray bgs = line.getAsJsonArray("Background");
                                    for (int b = 0; b < bgs.size(); b++) {
                                        if (bgs.get(b).isJsonObject()) {
                                            com.google.gson.JsonObject bg = bgs.get(b).getAsJsonObject();
                                            if (bg.has("Syllables") && bg.get("Syllables").isJsonArray()) {
                                                com.google.gson.JsonArray syllables = bg.getAsJsonArray("Syllables");
                                                if (syllables.size() > 0) {
                                                    hasSyllablePrecision = true;
                                                    for (int s = 0; s < syllables.size(); s++) {
                                                        if (syllables.get(s).isJsonObject()) {
                                                            com.google.gson.JsonObject syl = syllables.get(s).getAsJsonObject();
                                                            if (syl.has("IsPartOfWord") && syl.get("IsPartOfWord").isJsonPrimitive() &&
                                                                syl.get("IsPartOfWord").getAsBoolean()) {
                                                                hasWordPrecision = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Carries the inner break outward so the remaining
                                        // background entries are skipped.
                                        if (hasWordPrecision) break;
                                    }
                                }
                            }
                            if (hasWordPrecision) break;
                        }

                        // For example, Type Word with Content holding one line whose Lead has
                        // Syllables [{}] grades as TIER_WORD, and the same content with Type
                        // Syllable grades as TIER_SYLLABLE.
                        if (hasSyllablePrecision) {
                            if ("Syllable".equalsIgnoreCase(type)) {
                                return TIER_SYLLABLE;
                            }
                            if (!isWordWrapper && hasWordPrecision) {
                                return TIER_SYLLABLE;
                            }
                            return TIER_WORD;
                        } else {
                            // Syllable or Word content without any syllables still counts as
                            // line-synced when it has at least one entry, even if the entries are
                            // not objects.
                            if (content.size() > 0) {
                                return TIER_LINE;
                            }
                        }
                    }
                    // An empty or missing Content array grades as nothing.
                    return TIER_NONE;
                } else if ("Line".equalsIgnoreCase(type)) {
                    if (root.has("Content") && root.get("Content").isJsonArray()) {
                        if (root.getAsJsonArray("Content").size() > 0) {
                            return TIER_LINE;
                        }
                    }
                    return TIER_NONE;
                } else if ("Static".equalsIgnoreCase(type)) {
                    // Static responses keep their text under Lines rather than Content.
                    if (root.has("Lines") && root.get("Lines").isJsonArray()) {
                        if (root.getAsJsonArray("Lines").size() > 0) {
                            return TIER_STATIC;
                        }
                    }
                    return TIER_NONE;
                }
            }
        } catch (Throwable t) {
            // Silently ignore parsed anomalies and return NONE
        }

        // Also reached for unknown Type values and for a root without a Type.
        return TIER_NONE;
    }

    /**
     * Labels count the opposite way from the constants: TIER_SYLLABLE (4) is shown as Tier 1 and
     * TIER_STATIC (1) as Tier 4, while 0 and any unknown value give Tier 0. Within this class the
     * labels only appear in log lines.
     */
    public static String getTierName(int tier) {
        switch (tier) {
            case TIER_SYLLABLE: return "Tier 1: Syllable-synced";
            case TIER_WORD: return "Tier 2: Word-synced";
            case TIER_LINE: return "Tier 3: Line-synced";
            case TIER_STATIC: return "Tier 4: Static";
            default: return "Tier 0: None";
        }
    }
}
