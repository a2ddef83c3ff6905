package com.dorsadex.spotifyplus.beautifullyrics.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

/** Songs and what each service knows of them: stubs/app/standin/server/lyrics.json. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedLyricsProviderTest {
    private static final String LANTERNS = "spotify:track:5PaperLanterns0000000A";

    @Before
    public void servers() {
        StandInServer.ensureStarted();
    }

    @After
    public void reset() {
        UnifiedLyricsProvider.setSyllDbEnabled(true);
        UnifiedLyricsProvider.setDisabledSyllDbTracks(null);
    }

    @Test
    public void bestLyricsComeFromTheStandIns() throws Exception {
        // Only the RMM revival service has it syllable-synced (LRCLIB as LRC).
        String json = UnifiedLyricsProvider.fetchBestLyrics(null, LANTERNS, "Paper Lanterns", "Mira Holt", "Lights", 201, null);
        assertEquals(UnifiedLyricsProvider.TIER_SYLLABLE, UnifiedLyricsProvider.getLyricsTier(json));
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("RmmRevival", root.get("Source").getAsString());
        JsonObject first = root.getAsJsonArray("Content").get(0).getAsJsonObject().getAsJsonObject("Lead")
                .getAsJsonArray("Syllables").get(0).getAsJsonObject();
        assertEquals("Pa", first.get("Text").getAsString());
        assertTrue(first.get("IsPartOfWord").getAsBoolean());
        assertEquals(12.4, first.get("EndTime").getAsDouble(), 1e-9);

        Progress p = progressive(LANTERNS, "Paper Lanterns", "Mira Holt", 201, null);
        assertEquals("RmmRevival:4", p.last());
        assertEquals(1, p.candidates.stream().filter(c -> c.startsWith("RmmRevival")).count());
        assertEquals(1, p.completions.get());
        assertEquals(4, p.bestTier);

        String line = UnifiedLyricsProvider.fetchBestLyrics(null, "spotify:track:5NorthboundStatic0000B", "Northbound Static", "The Quiet Hours", null, 187, null);
        assertEquals(UnifiedLyricsProvider.TIER_LINE, UnifiedLyricsProvider.getLyricsTier(line));
        assertEquals("LrcLib", JsonParser.parseString(line).getAsJsonObject().get("Source").getAsString());
        String plain = UnifiedLyricsProvider.fetchBestLyrics(null, "spotify:track:5LettersNeverSent0000C", "Letters Never Sent", "Ada Brook", null, 174, null);
        assertEquals(UnifiedLyricsProvider.TIER_STATIC, UnifiedLyricsProvider.getLyricsTier(plain));

        assertNull(UnifiedLyricsProvider.fetchBestLyrics(null, "spotify:track:5NobodyKnowsThis00000Z", "Unheard Song", "Nobody", null, 150, null));
        p = progressive("spotify:track:5NobodyKnowsThis00000Z", "Unheard Song", "Nobody", 150, null);
        assertTrue(p.candidates.isEmpty());
        assertEquals(1, p.completions.get());
        assertEquals(0, p.bestTier);
    }

    private static final class Progress {
        final List<String> candidates = new ArrayList<>();
        final AtomicInteger completions = new AtomicInteger();
        volatile int bestTier = -1;

        String last() {
            return candidates.get(candidates.size() - 1);
        }
    }

    private static Progress progressive(String trackId, String title, String artist, int durSec, String spicyKey) throws Exception {
        Progress p = new Progress();
        CountDownLatch done = new CountDownLatch(1);
        UnifiedLyricsProvider.fetchBestLyricsProgressive(null, trackId, title, artist, null, durSec, spicyKey,
                new UnifiedLyricsProvider.ProgressiveCallback() {
                    @Override
                    public void onLyricsCandidate(String json, int tier, String providerName) {
                        synchronized (p.candidates) {
                            p.candidates.add(providerName + ":" + tier);
                        }
                    }

                    @Override
                    public void onFetchComplete(int bestTier) {
                        p.bestTier = bestTier;
                        p.completions.incrementAndGet();
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return p;
    }
}
