package com.dorsadex.spotifyplus.beautifullyrics.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;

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
        // All providers in these tests answer from StandInServer, started here before each test.
        StandInServer.ensureStarted();
    }

    @After
    public void reset() {
        // These switches are static, so they are restored to keep one test's settings out of the
        // next.
        UnifiedLyricsProvider.setSyllDbEnabled(true);
        UnifiedLyricsProvider.setDisabledSyllDbTracks(null);
    }

    @Test
    public void bestLyricsComeFromTheStandIns() throws Exception {
        // Syllable-synced at the RMM revival service (and Musixmatch, not asked without a user token),
        // LRC at LRCLIB.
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
        // Progressive candidates are recorded as "provider:tier". The last one carries the best
        // tier found.
        assertEquals("RmmRevival:4", p.last());
        // Each provider is reported at most once.
        assertEquals(1, p.candidates.stream().filter(c -> c.startsWith("RmmRevival")).count());
        // onFetchComplete comes exactly once per fetch.
        assertEquals(1, p.completions.get());
        assertEquals(UnifiedLyricsProvider.TIER_SYLLABLE, p.bestTier);

        String line = UnifiedLyricsProvider.fetchBestLyrics(null, "spotify:track:5NorthboundStatic0000B", "Northbound Static", "The Quiet Hours", null, 187, null);
        assertEquals(UnifiedLyricsProvider.TIER_LINE, UnifiedLyricsProvider.getLyricsTier(line));
        assertEquals("LrcLib", JsonParser.parseString(line).getAsJsonObject().get("Source").getAsString());
        String plain = UnifiedLyricsProvider.fetchBestLyrics(null, "spotify:track:5LettersNeverSent0000C", "Letters Never Sent", "Ada Brook", null, 174, null);
        assertEquals(UnifiedLyricsProvider.TIER_STATIC, UnifiedLyricsProvider.getLyricsTier(plain));

        // A song no provider knows gives null in the cascade. In the progressive fetch it gives no
        // candidate and a single completion with TIER_NONE.
        assertNull(UnifiedLyricsProvider.fetchBestLyrics(null, "spotify:track:5NobodyKnowsThis00000Z", "Unheard Song", "Nobody", null, 150, null));
        p = progressive("spotify:track:5NobodyKnowsThis00000Z", "Unheard Song", "Nobody", 150, null);
        assertTrue(p.candidates.isEmpty());
        assertEquals(1, p.completions.get());
        assertEquals(UnifiedLyricsProvider.TIER_NONE, p.bestTier);
    }

    @Test
    public void syllDbIsSwitchedAndRefusesAnotherSong() throws Exception {
        String id = "spotify:track:5SaltAndCedar00000000D";
        assertEquals("SyllDB", source(fetch(id, "Salt and Cedar", "Juniper Lane", 184, null)));
        // The service answers a search 5 s off (its data says 180 s); the answer is refused.
        assertNull(fetch(id, "Salt and Cedar", "Juniper Lane", 185, null));

        // Switched off globally, SyllDB gives nothing and reports no candidate.
        UnifiedLyricsProvider.setSyllDbEnabled(false);
        assertNull(fetch(id, "Salt and Cedar", "Juniper Lane", 180, null));
        Progress p = progressive(id, "Salt and Cedar", "Juniper Lane", 180, null);
        assertTrue(p.candidates.isEmpty());
        assertEquals(1, p.completions.get());
        UnifiedLyricsProvider.setSyllDbEnabled(true);
        // Hidden by bare id, the URI is hidden too; shown again by URI.
        UnifiedLyricsProvider.setSyllDbDisabledForTrack("5SaltAndCedar00000000D", true);
        assertNull(fetch(id, "Salt and Cedar", "Juniper Lane", 180, null));
        UnifiedLyricsProvider.setSyllDbDisabledForTrack(id, false);
        assertEquals("SyllDB", source(fetch(id, "Salt and Cedar", "Juniper Lane", 180, null)));

        JsonObject db = JsonParser.parseString("{\"DurationSec\":200,\"TrackTitle\":\"Yesterday - Remastered 2009\",\"ArtistName\":\"The Beatles\"}").getAsJsonObject();
        // Duration rule: against 200 s, 196 matches and 195 does not.
        assertTrue(UnifiedLyricsProvider.isSongMatch(db, "Yesterday", "The Beatles", 196));
        assertFalse(UnifiedLyricsProvider.isSongMatch(db, "Yesterday", "The Beatles", 195));
        // A duration of 0 skips the duration check. Title and artist then match on looser forms,
        // such as an added suffix or an extra name.
        assertTrue(UnifiedLyricsProvider.isSongMatch(db, "Yesterday (Live)", "Beatles & Friends", 0));
        assertTrue(UnifiedLyricsProvider.isSongMatch(db, "Yesterdays Gone", "The Beatles", 0));
        // A different title or a different artist never matches.
        assertFalse(UnifiedLyricsProvider.isSongMatch(db, "Tomorrow", "The Beatles", 200));
        assertFalse(UnifiedLyricsProvider.isSongMatch(db, "Yesterday", "Someone Else", 200));
    }

    @Test
    public void spicyIsAskedOnlyWithAKey() throws Exception {
        String id = "spotify:track:5EchoChamberWaltz0000E";
        // SpicyLyrics is not asked with no key or a blank one.
        assertNull(fetch(id, "Echo Chamber Waltz", "Felix Orr", 222, null));
        assertNull(fetch(id, "Echo Chamber Waltz", "Felix Orr", 222, "  "));
        assertEquals("SpicyLyrics", source(fetch(id, "Echo Chamber Waltz", "Felix Orr", 222, "key")));
        assertEquals("SpicyLyrics:4", progressive(id, "Echo Chamber Waltz", "Felix Orr", 222, "key").last());
    }

    @Test
    public void higherTierWinsThenHigherRank() throws Exception {
        // Syllable-synced at the worker (rank 5), RMM (3) and SyllDB (2): the worker's, asked first
        // in the cascade, and the last one reported in parallel.
        String harbor = "spotify:track:5HarborOfGlass0000000F";
        // All three have the same tier: the cascade keeps the first asked, and the parallel fetch
        // reports the best-ranked last.
        assertEquals("NimbusLyrics", source(fetch(harbor, "Harbor of Glass", "Wren Marsh", 240, null)));
        assertEquals("NimbusLyrics:4", progressive(harbor, "Harbor of Glass", "Wren Marsh", 240, null).last());
        // Plain at the worker, line-synced at RMM, SyllDB and LRCLIB: RMM's lines.
        String machines = "spotify:track:5QuietMachines0000000G";
        // Line-synced beats plain text. Among the line-synced providers, the higher rank wins.
        assertEquals("RmmRevival", source(fetch(machines, "Quiet Machines", "Orbit Fern", 199, null)));
        Progress p = progressive(machines, "Quiet Machines", "Orbit Fern", 199, null);
        assertEquals("RmmRevival:2", p.last());
        assertEquals(UnifiedLyricsProvider.TIER_LINE, p.bestTier);
    }

    @Test
    public void tierRatings() {
        String syllables = "{\"Syllables\":[{\"Text\":\"a\"}]}";
        // Syllable tier needs syllables in a lead, or in a background when the lead is empty. A
        // "Body" wrapper is accepted.
        assertEquals(UnifiedLyricsProvider.TIER_SYLLABLE, UnifiedLyricsProvider.getLyricsTier("{\"Type\":\"syllable\",\"Content\":[{\"Lead\":" + syllables + "}]}"));
        assertEquals(UnifiedLyricsProvider.TIER_SYLLABLE, UnifiedLyricsProvider.getLyricsTier("{\"Body\":{\"Type\":\"Syllable\",\"Content\":[{\"Lead\":{\"Syllables\":[]},\"Background\":[" + syllables + "]}]}}"));
        assertEquals(UnifiedLyricsProvider.TIER_WORD, UnifiedLyricsProvider.getLyricsTier("{\"Type\":\"Word\",\"Content\":[{\"Lead\":{\"Syllables\":[{\"Text\":\"a\",\"IsPartOfWord\":true}]}}]}"));
        // A syllable type whose content has no syllables is rated as lines only.
        assertEquals(UnifiedLyricsProvider.TIER_LINE, UnifiedLyricsProvider.getLyricsTier("{\"Type\":\"Syllable\",\"Content\":[{\"Text\":\"a\"}]}"));
        assertEquals(UnifiedLyricsProvider.TIER_LINE, UnifiedLyricsProvider.getLyricsTier("{\"Type\":\"Line\",\"Content\":[{\"Text\":\"a\"}]}"));
        assertEquals(UnifiedLyricsProvider.TIER_STATIC, UnifiedLyricsProvider.getLyricsTier("{\"Type\":\"Static\",\"Lines\":[{\"Text\":\"a\"}]}"));
        // Empty content, an unknown type, a non-object and null all rate TIER_NONE.
        assertEquals(UnifiedLyricsProvider.TIER_NONE, UnifiedLyricsProvider.getLyricsTier("{\"Type\":\"Line\",\"Content\":[]}"));
        assertEquals(UnifiedLyricsProvider.TIER_NONE, UnifiedLyricsProvider.getLyricsTier("{\"Type\":\"Karaoke\",\"Lines\":[{\"Text\":\"a\"}]}"));
        assertEquals(UnifiedLyricsProvider.TIER_NONE, UnifiedLyricsProvider.getLyricsTier("[1]"));
        assertEquals(UnifiedLyricsProvider.TIER_NONE, UnifiedLyricsProvider.getLyricsTier(null));
    }

    @Test
    public void lrcLibSearchKeepsResultsWithinEightSeconds() {
        // The stand-in's /api/get allows 2 s like the real one, so these go to the search (187 s).
        OkHttpClient client = new OkHttpClient();
        // Against 187 s, results 8 s off either way (195, 179) are kept. A " - Remastered" title
        // still finds the song.
        assertEquals(UnifiedLyricsProvider.TIER_LINE, UnifiedLyricsProvider.getLyricsTier(LrcLibClient.fetchLyricsJson(client, "Northbound Static", "The Quiet Hours", null, 195)));
        assertEquals(UnifiedLyricsProvider.TIER_LINE, UnifiedLyricsProvider.getLyricsTier(LrcLibClient.fetchLyricsJson(client, "Northbound Static - Remastered", "The Quiet Hours", null, 179)));
        // Results 9 s off (196, 178) are dropped.
        assertNull(LrcLibClient.fetchLyricsJson(client, "Northbound Static", "The Quiet Hours", null, 196));
        assertNull(LrcLibClient.fetchLyricsJson(client, "Northbound Static", "The Quiet Hours", null, 178));
    }

    private static String fetch(String trackId, String title, String artist, int durSec, String spicyKey) {
        return UnifiedLyricsProvider.fetchBestLyrics(null, trackId, title, artist, null, durSec, spicyKey);
    }

    private static String source(String json) {
        return json == null ? null : JsonParser.parseString(json).getAsJsonObject().get("Source").getAsString();
    }

    private static final class Progress {
        final List<String> candidates = new ArrayList<>();
        final AtomicInteger completions = new AtomicInteger();
        /**
         * The value stays -1 until onFetchComplete sets it.
         */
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
                        // Candidates may be reported from several threads at once.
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
        // The test fails if completion does not arrive within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return p;
    }
}
