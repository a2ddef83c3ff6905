package com.dorsadex.spotifyplus.beautifullyrics.cache;

public final class LyricsCache {
    private LyricsCache() {}

    // TODO(issue 5)
    public static String get(String trackId) { return null; }
    public static void put(String trackId, String json) {}
    public static String normalizeTrackId(String uri) { return null; }
}
