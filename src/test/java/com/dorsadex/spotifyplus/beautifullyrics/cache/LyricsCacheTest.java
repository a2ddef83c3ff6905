package com.dorsadex.spotifyplus.beautifullyrics.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LyricsCacheTest {
    private static final String LINE = "{\"Type\":\"Line\",\"Content\":[{\"Text\":\"a\",\"StartTime\":1,\"EndTime\":2}]}";
    private static final String OTHER_LINE = "{\"Type\":\"Line\",\"Content\":[{\"Text\":\"b\",\"StartTime\":1,\"EndTime\":2}]}";
    private static final String STATIC = "{\"Type\":\"Static\",\"Lines\":[{\"Text\":\"a\"}]}";

    @Test
    public void trackIdsAreBareIdsOrNull() {
        assertEquals("4uLU6hMCjMI75M1A2tKUQC", LyricsCache.normalizeTrackId("spotify:track:4uLU6hMCjMI75M1A2tKUQC"));
        assertEquals("4uLU6hMCjMI75M1A2tKUQC", LyricsCache.normalizeTrackId(" 4uLU6hMCjMI75M1A2tKUQC "));
        assertNull(LyricsCache.normalizeTrackId(null));
        assertNull(LyricsCache.normalizeTrackId("  "));
        // A track URI with an empty id, an episode and a local file all give null, since only
        // track ids count.
        assertNull(LyricsCache.normalizeTrackId("spotify:track:"));
        assertNull(LyricsCache.normalizeTrackId("spotify:episode:4uLU6hMCjMI75M1A2tKUQC"));
        assertNull(LyricsCache.normalizeTrackId("spotify:local:Artist:Album:Title:200"));
    }

    @Test
    public void aUriAndItsIdShareAnEntryThatNeverGoesDown() {
        String uri = "spotify:track:5CacheRule00000000000A";
        LyricsCache.put(uri, LINE);
        assertEquals(LINE, LyricsCache.get("5CacheRule00000000000A"));
        // Lower-tier lyrics, whether static or an empty line list, never replace cached line
        // lyrics. This holds whether the put uses the URI or the bare id.
        LyricsCache.put("5CacheRule00000000000A", STATIC);
        LyricsCache.put(uri, "{\"Type\":\"Line\",\"Content\":[]}");
        assertEquals(LINE, LyricsCache.get(uri));
        // Lyrics of the same tier do replace the entry.
        LyricsCache.put(uri, OTHER_LINE);
        assertEquals(OTHER_LINE, LyricsCache.get(uri));
        // An episode URI with the same id finds nothing.
        assertNull(LyricsCache.get("spotify:episode:5CacheRule00000000000A"));
    }
}
