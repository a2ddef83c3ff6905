package com.dorsadex.spotifyplus.web;

import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.arg;
import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.bridge;
import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsadex.spotifyplus.MainHook;
import com.dorsadex.spotifyplus.References;
import com.dorsadex.spotifyplus.beautifullyrics.cache.LyricsCache;
import com.dorsadex.spotifyplus.beautifullyrics.provider.LyricsPrefetcher;
import com.dorsadex.spotifyplus.beautifullyrics.provider.UnifiedLyricsProvider;
import com.dorsadex.spotifyplus.hooks.NowPlayingLyricsGradientHook;
import com.spotify.music.MainActivity;
import com.spotify.music.player.Player;
import com.spotify.nowplaying.musicinstallation.NowPlayingActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import de.robv.android.xposed.XposedLoader;
import standin.server.LyricsStandIn;

/**
 * The panel's lyrics from the start, with the app stand-in's playlist: Morning Signal (Spicy and
 * SyllDB syllables, LRCLIB lines), Second Hand Static (Musixmatch syllables, LRCLIB lines), Long
 * Way Round (known to no service); see stubs/app/standin/server/lyrics.json.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricsPanelTest {
    static final String SIGNAL = "spotify:track:4uLU6hMCjMI75M1A2tKUQC";
    static final String STATIC = "spotify:track:7GhIk7Il098yCjg4BQjzvb";
    static final String ROUND = "spotify:track:0VjIjW4GlUZAMYd2vXMi3b";

    private ActivityController<NowPlayingActivity> np;
    private Player player;

    @Before
    public void start() throws Throwable {
        forgetLyrics();
        Player.reset();
        References.currentActivity = null;
        References.appContext = null;
        WebNowPlayingOverlay.sTemporarilyShowOriginal = false;
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        player = Player.get(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stop() {
        if (np != null) np.pause().stop().destroy();
        idle(0);
        NowPlayingLyricsGradientHook.setSpicyLyricsKey(null);
        NowPlayingLyricsGradientHook.setMusixmatchToken(null);
        NowPlayingLyricsGradientHook.setSyllDbEnabled(true);
        UnifiedLyricsProvider.setDisabledSyllDbTracks(null);
        References.appContext = null;
    }

    /** A process without lyrics: earlier fetches and prefetches done, cache and request log empty. */
    static void forgetLyrics() throws Exception {
        LyricsPrefetcher.onCurrentTrackChanged(null);
        quiet();
        WebNowPlayingOverlay.onLyricsSource("", "");
        // Holds LyricsCache.class, the lock a static synchronized method of it would take, while
        // the map is cleared.
        synchronized (LyricsCache.class) {
            ((Map<?, ?>) field(LyricsCache.class, "CACHE")).clear();
        }
        ((Collection<?>) field(LyricsPrefetcher.class, "sPrefetchedTrackIds")).clear();
        // Cleared last, so requests made while the state above was being cleared are not counted.
        LyricsStandIn.REQUESTS.clear();
    }

    /**
     * Runs what was posted and waits for the prefetches that it starts, until the services get no
     * more requests.
     */
    static void quiet() throws Exception {
        // n starts at -1, so there is always one pass. The loop stops once a 300 ms wait brings no
        // new request after posted work and queued prefetches have run.
        for (int n = -1; n != LyricsStandIn.REQUESTS.size(); Thread.sleep(300)) {
            n = LyricsStandIn.REQUESTS.size();
            idle(0);
            drainPrefetcher();
        }
        // One more run for work posted by the last answers.
        idle(0);
        drainPrefetcher();
    }

    static void drainPrefetcher() throws Exception {
        ((ExecutorService) field(LyricsPrefetcher.class, "PREFETCH_EXECUTOR")).submit(() -> {}).get();
    }

    static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // These are private static fields, so get takes null.
        f.setAccessible(true);
        return f.get(null);
    }

    static void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        // Runs the main looper before every check and gives up after 15 s of wall time.
        for (idle(0); !done.getAsBoolean(); idle(0)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** "provider:tier" as the panel was last told. */
    static String source() {
        try {
            return field(WebNowPlayingOverlay.class, "lastLyricsProvider") + ":" + field(WebNowPlayingOverlay.class, "lastLyricsTier");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The lyrics JSON last pushed to the page. */
    static String lyrics(WebNowPlayingView view) throws Exception {
        // The argument is a quoted JSON string. Wrapping and getString(0) unquote it.
        return new JSONArray("[" + arg(view, "updateLyrics") + "]").getString(0);
    }

    /** The services' requests from index {@code from} on that hold all the given strings. */
    static List<String> requests(int from, String... parts) {
        return requests(from, r -> java.util.Arrays.stream(parts).allMatch(r::contains));
    }

    static List<String> requests(int from, Predicate<String> p) {
        List<String> all = LyricsStandIn.REQUESTS;
        // A from index past the end throws.
        return all.subList(from, all.size()).stream().filter(p).collect(Collectors.toList());
    }

    /** Requests for a track: by its id or by its title. */
    static Predicate<String> about(String uri) {
        // Any track other than SIGNAL and STATIC counts as Long Way Round.
        String title = uri.equals(SIGNAL) ? "Morning" : uri.equals(STATIC) ? "Second" : "Long";
        // Drops the 14-character "spotify:track:" prefix to match the bare id.
        return r -> r.contains(uri.substring("spotify:track:".length())) || r.contains(title);
    }

    WebNowPlayingView open() {
        np = WebNowPlayingTest.openNowPlaying();
        return WebNowPlayingOverlay.getActiveView();
    }

    /** A new app process with the module loaded again; the lyrics provider's switches start at their defaults. */
    void restart() throws Throwable {
        // Resets the switches that live in memory. Hidden tracks come back from the shared
        // preferences.
        UnifiedLyricsProvider.setSyllDbEnabled(true);
        UnifiedLyricsProvider.setDisabledSyllDbTracks(null);
        WebNowPlayingOverlay.onLyricsSource("", "");
        Player.reset();
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        player = Player.get(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void panelShowsEachTracksBestLyricsAndTakesPrefetchedOnesFromTheCache() throws Exception {
        WebNowPlayingView view = open();
        WebNowPlayingBridge bridge = bridge(view);
        await("SyllDB's syllables", () -> source().equals("SyllDB:Syllable"));
        assertTrue(lyrics(view).contains("\"Source\":\"SyllDB\""));
        // Once the track's lyrics are in, the prefetcher fetches the next ones, and not before.
        await("the next track prefetched", () -> LyricsCache.get(STATIC) != null);
        drainPrefetcher();
        List<String> all = LyricsStandIn.REQUESTS;
        assertFalse(requests(0, about(STATIC)).isEmpty());
        // The first request about STATIC comes after the last one about SIGNAL.
        assertTrue(all.indexOf(requests(0, about(STATIC)).get(0)) > all.lastIndexOf(requests(0, about(SIGNAL)).get(requests(0, about(SIGNAL)).size() - 1)));

        int before = all.size();
        bridge.next();
        await("the cached lines", () -> source().equals("LrcLib:Line"));
        assertTrue(lyrics(view).contains("Tuned to nowhere"));
        drainPrefetcher();
        // No request at all after next(): STATIC was served from the cache.
        assertEquals(List.of(), requests(before));

        // With a Musixmatch token a refresh asks again and gets its syllables.
        bridge.setMusixmatchToken("mxm-token");
        bridge.refreshLyrics();
        await("Musixmatch's syllables", () -> source().equals("Musixmatch:Syllable"));
        assertTrue(requests(before, "usertoken=mxm-token").size() > 0);

        bridge.next();
        // Null while the field is missing, so the wait goes on instead of failing.
        await("no lyrics", () -> ROUND.equals(fieldOrNull("lastLyricsTrackUri")));
        assertEquals("[]", lyrics(view));
        assertEquals(":", source());

        bridge.setLyricDelay(250);
        idle(0);
        assertEquals("250", arg(view, "updateLyricDelay"));
        assertEquals(250, bridge.getLyricDelay());
        assertEquals("Privet, mir", bridge.romanizeText("Привет, мир"));
        assertEquals("kon'nichiha", bridge.romanizeText("こんにちは"));
        assertEquals("Hello café", bridge.romanizeText("Hello café"));
    }

    static Object fieldOrNull(String name) {
        try {
            return field(WebNowPlayingOverlay.class, name);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void aBetterAnswerReplacesTheShownOneNeverAWorseOrAStaleOne() throws Exception {
        WebNowPlayingView view = open();
        WebNowPlayingBridge bridge = bridge(view);
        await("SyllDB's syllables", () -> source().equals("SyllDB:Syllable"));
        // Same tier from a higher-ranked provider: Spicy, asked with the key.
        bridge.setSpicyLyricsKey("k");
        bridge.refreshLyrics();
        await("Spicy's syllables", () -> source().equals("SpicyLyrics:Syllable"));
        assertEquals(1, requests(0, "api.spicylyrics.org/v1/lyrics/4uLU6hMCjMI75M1A2tKUQC Bearer k").size());
        // Without the key a refresh finds only worse ones (SyllDB's, LRCLIB's): the panel keeps Spicy's.
        bridge.setSpicyLyricsKey("");
        int before = LyricsStandIn.REQUESTS.size();
        bridge.refreshLyrics();
        // The refresh has really started before quiet() waits it out.
        await("SyllDB asked again", () -> !requests(before, "lyricsdb.example").isEmpty());
        quiet();
        assertEquals("SpicyLyrics:Syllable", source());
        assertTrue(lyrics(view).contains("\"Source\":\"SpicyLyrics\""));

        // A track left while its lyrics are on the way: they never reach the panel.
        NowPlayingLyricsGradientHook.instance.refreshLyricsCurrentTrack();
        player.skipTo(2);
        await("no lyrics", () -> ROUND.equals(fieldOrNull("lastLyricsTrackUri")));
        quiet();
        assertEquals(":", source());
        assertEquals("[]", lyrics(view));
    }

    @Test
    public void syllDbSwitchesPersistAndKeepItsAnswerOut() throws Throwable {
        await("SyllDB's syllables", () -> source().equals("SyllDB:Syllable"));
        NowPlayingLyricsGradientHook.setSyllDbHiddenForTrack(SIGNAL, true);
        SharedPreferences sp = References.getSafeContext().getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
        // Stored by bare track id, not by URI.
        assertEquals(java.util.Set.of("4uLU6hMCjMI75M1A2tKUQC"), sp.getStringSet("sylldb_hidden_tracks", null));

        // After a restart the track is still hidden: its cached SyllDB answer is passed over and
        // SyllDB is not asked.
        int before = LyricsStandIn.REQUESTS.size();
        restart();
        assertTrue(NowPlayingLyricsGradientHook.isSyllDbHiddenForTrack("4uLU6hMCjMI75M1A2tKUQC"));
        await("LRCLIB's lines", () -> source().equals("LrcLib:Line"));
        quiet();
        // Requests to lyricsdb.example are SyllDB's. None may be about SIGNAL.
        assertEquals(List.of(), requests(before, about(SIGNAL).and(r -> r.startsWith("lyricsdb.example"))));

        NowPlayingLyricsGradientHook.setSyllDbHiddenForTrack("4uLU6hMCjMI75M1A2tKUQC", false);
        // Hidden by bare id and checked by URI, so both forms name the same track.
        assertFalse(NowPlayingLyricsGradientHook.isSyllDbHiddenForTrack(SIGNAL));
        assertEquals(java.util.Set.of(), sp.getStringSet("sylldb_hidden_tracks", null));
        NowPlayingLyricsGradientHook.setSyllDbEnabled(false);
        int beforeSyllDbOff = LyricsStandIn.REQUESTS.size();
        restart();
        assertFalse(NowPlayingLyricsGradientHook.isSyllDbEnabled());
        await("LRCLIB's lines", () -> source().equals("LrcLib:Line"));
        quiet();
        assertEquals(List.of(), requests(beforeSyllDbOff, r -> r.startsWith("lyricsdb.example")));
    }
}
