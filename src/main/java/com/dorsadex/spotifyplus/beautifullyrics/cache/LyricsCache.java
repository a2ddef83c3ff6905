package com.dorsadex.spotifyplus.beautifullyrics.cache;

import com.dorsadex.spotifyplus.beautifullyrics.provider.UnifiedLyricsProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory lyrics JSON per bare track id, filled by the prefetcher for the tracks around the
 * current one. The least recently used entries go first; all access is synchronized.
 */
public final class LyricsCache {
    private static final int MAX_ENTRIES = 64;

    private static final Map<String, String> CACHE = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private LyricsCache() {}

    /** Cached lyrics JSON for a track URI or bare id, or null. */
    public static synchronized String get(String trackId) {
        String id = normalizeTrackId(trackId);
        return id == null ? null : CACHE.get(id);
    }

    /** Stores the lyrics unless they rate no tier or below those already cached for the track. */
    public static synchronized void put(String trackId, String json) {
        String id = normalizeTrackId(trackId);
        if (id == null) return;
        int tier = UnifiedLyricsProvider.getLyricsTier(json);
        if (tier == UnifiedLyricsProvider.TIER_NONE) return;
        String cached = CACHE.get(id);
        if (cached != null && UnifiedLyricsProvider.getLyricsTier(cached) > tier) return;
        CACHE.put(id, json);
    }

    /**
     * The bare id of a track: "spotify:track:&lt;id&gt;" and "&lt;id&gt;" both give "&lt;id&gt;". Null for
     * null, blank, other URI kinds (episodes, local files) or ids that are not alphanumeric.
     */
    public static String normalizeTrackId(String uri) {
        if (uri == null) return null;
        String id = uri.trim();
        if (id.startsWith("spotify:track:")) id = id.substring("spotify:track:".length());
        return id.matches("[A-Za-z0-9]+") ? id : null;
    }
}
