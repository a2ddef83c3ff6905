package com.dorsadex.spotifyplus.web;

import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.arg;
import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.bridge;
import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.idle;
import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.LruCache;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorsadex.spotifyplus.MainHook;
import com.dorsadex.spotifyplus.References;
import com.spotify.music.MainActivity;
import com.spotify.music.player.Player;
import com.spotify.nowplaying.musicinstallation.NowPlayingActivity;
import com.spotify.player.model.ContextTrack;
import com.spotify.player.model.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.BooleanSupplier;

import de.robv.android.xposed.XposedLoader;
import standin.server.ImageCdnStandIn;
import standin.server.StandInServer;

/**
 * Covers artwork caching, the dominant colour pushed to the page, and the music-video cover on the
 * web now-playing view.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtworkAndVideoCoverTest {
    static final String CDN = "https://i.scdn.co/image/";
    private static final Random RANDOM = new Random();
    private ActivityController<NowPlayingActivity> np;
    private Player player;

    @Before
    public void reset() throws InterruptedException {
        // The caches are static: each test starts cold, once earlier downloads are done.
        await(((Map<?, ?>) ReflectionHelpers.getStaticField(ArtworkCache.class, "inflight"))::isEmpty);
        clear("memoryCache");
        clear("vibrantColorCache");
        References.currentActivity = null;
        // The cache's disk files are expected under this application's cache dir (see diskFile).
        References.appContext = RuntimeEnvironment.getApplication();
        StandInServer.ensureStarted();
    }

    static void clear(String cache) {
        ((LruCache<?, ?>) ReflectionHelpers.getStaticField(ArtworkCache.class, cache)).evictAll();
    }

    @After
    public void stop() {
        // np is null in tests that never open the now-playing screen.
        if (np != null) np.pause().stop().destroy();
        idle(0);
    }

    /** From the entry: the app's main screen, its player playing, then its now-playing screen. */
    WebNowPlayingView open() throws Throwable {
        Player.reset();
        WebNowPlayingOverlay.sTemporarilyShowOriginal = false;
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        player = Player.get(Robolectric.buildActivity(MainActivity.class).setup().get());
        player.play();
        np = WebNowPlayingTest.openNowPlaying();
        return WebNowPlayingOverlay.getActiveView();
    }

    /**
     * Waits up to 400 × 10 ms of real time, running main-looper work between tries. It fails if
     * the condition never holds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The page's request for a URL, as the WebView hands it to the view's client. */
    static WebResourceResponse request(WebView web, String url) {
        // A plain GET with no headers, as a subresource request from the page.
        return web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static byte[] bytes(WebResourceResponse r) throws Exception {
        assertEquals("image/jpeg", r.getMimeType());
        assertEquals(200, r.getStatusCode());
        try (InputStream in = r.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static File diskFile(String url) {
        // The file is named by the URL's hash in hex. For a negative hash, toHexString gives all 8
        // digits of the two's complement.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(),
                "spotifyplus_artwork/art_" + Integer.toHexString(url.hashCode()) + ".jpg");
    }

    static String newImageId() {
        StringBuilder id = new StringBuilder();
        while (id.length() < 40) id.append(Integer.toHexString(RANDOM.nextInt(16)));
        return id.toString();
    }

    /** The JPEG's colour comes back within a few steps per channel. */
    static void assertNearColor(int rgb, int r, int g, int b) {
        String msg = String.format("#%06x vs %d,%d,%d", rgb, r, g, b);
        // The tolerance is 6 per channel because JPEG encoding shifts colours slightly.
        assertTrue(msg, Math.abs((rgb >> 16 & 0xFF) - r) <= 6 && Math.abs((rgb >> 8 & 0xFF) - g) <= 6
                && Math.abs((rgb & 0xFF) - b) <= 6);
    }

    static View cover(WebNowPlayingView view) {
        for (int i = 0; i < view.getChildCount(); i++)
            if (Integer.valueOf(0x53505656).equals(view.getChildAt(i).getTag())) return view.getChildAt(i);
        return null;
    }

    /** Moves the clock poll by poll (280 ms) until the page was last told {@code expected}. */
    static void pollUntilCover(WebNowPlayingView view, String expected, int maxPolls) {
        // The page may not have been told anything yet, so the value is read only once it has been
        // pushed. This waits at most maxPolls × 280 ms.
        for (int i = 0; i < maxPolls && !expected.equals(view.pushed("setVideoCover") == null ? null
                : arg(view, "setVideoCover")); i++) idle(280);
        assertEquals(expected, arg(view, "setVideoCover"));
    }

    @Test
    public void artworkColourAndVideoCoverFollowTheTracks() throws Throwable {
        String id0 = Player.playlist().get(0).imageId, id1 = Player.playlist().get(1).imageId;
        String id2 = Player.playlist().get(2).imageId, url2 = CDN + id2;
        // Each of the next two covers is expected to be downloaded exactly once more than before.
        int served1 = ImageCdnStandIn.served(id1) + 1, served2 = ImageCdnStandIn.served(id2) + 1;
        WebNowPlayingView view = open();
        WebView web = view.getWebView();
        ArrayList<View> found = new ArrayList<>();
        np.get().getWindow().getDecorView().findViewsWithText(found, "Playback controls", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View playback = found.get(0);
        // The covers ahead are fetched and stored while track 0 plays.
        Map<?, ?> inflight = ReflectionHelpers.getStaticField(ArtworkCache.class, "inflight");
        await(() -> ImageCdnStandIn.served(id1) == served1 && ImageCdnStandIn.served(id2) == served2 && inflight.isEmpty()
                && diskFile(CDN + id1).isFile() && diskFile(url2).isFile());
        // With memory cleared, track 2's cover can only come from disk.
        clear("memoryCache");
        clear("vibrantColorCache");

        // Track 2 while its cover is only on disk: the colour reaches the page once it is read.
        String before = view.pushed("updateDominantColor");
        player.skipTo(2);
        idle(0);
        assertEquals(url2, track(view).getString("artworkUrl"));
        await(() -> !Objects.equals(before, view.pushed("updateDominantColor")));
        String[] pushed = arg(view, "updateDominantColor").split(",");
        int r = Integer.parseInt(pushed[0]), g = Integer.parseInt(pushed[1]), b = Integer.parseInt(pushed[2]);
        assertNearColor(ImageCdnStandIn.colorOf(id2), r, g, b);
        byte[] image = bytes(request(web, url2)); // the page's request, from memory
        // The colour pushed is exactly what extraction gives for the served bytes. Only the
        // reference JPEG colour gets the tolerance.
        assertArrayEquals(new int[]{r, g, b}, ArtworkCache.extractVibrantRgb(image));
        clear("memoryCache");
        assertArrayEquals(image, bytes(request(web, url2))); // from disk
        // The memory and disk hits above did not download again.
        assertEquals(served2, ImageCdnStandIn.served(id2));
        String dataUri = bridge(view).getArtworkDataUri(url2);
        assertTrue(dataUri.startsWith("data:image/jpeg;base64,"));
        byte[] thumb = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // The thumbnail is 96 px wide. Its centre pixel, (48, 48), carries the extracted colour.
        assertEquals(96, bmp.getWidth());
        assertNearColor(bmp.getPixel(48, 48) & 0xFFFFFF, r, g, b);

        // The music video: next and previous covers named, the video laid on the card.
        player.skipTo(1);
        idle(0);
        assertEquals(url2, track(view).getString("nextArtworkUrl"));
        assertEquals(CDN + id0, track(view).getString("prevArtworkUrl"));
        assertEquals(served1, ImageCdnStandIn.served(id1));
        pollUntilCover(view, "true,\"music_video\"", 6);
        assertEquals(View.GONE, playback.getVisibility());
        for (int i = 0; i < 4 && !String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("getCoverRect"); i++)
            idle(280);
        // The reply to getCoverRect is taken as is: left and top become margins, w and h the size.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"l\":16,\"t\":72,\"w\":288,\"h\":160}");
        idle(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cover(view).getLayoutParams();
        assertEquals(View.VISIBLE, cover(view).getVisibility());
        assertArrayEquals(new int[]{16, 72, 288, 160}, new int[]{lp.leftMargin, lp.topMargin, lp.width, lp.height});

        // A track without video, then the video again and the panel closed: the cover goes.
        player.next();
        // 300 ms is more than one 280 ms poll, enough for the no-video state to reach the page.
        idle(300);
        assertEquals("false,\"\"", arg(view, "setVideoCover"));
        assertEquals(View.VISIBLE, playback.getVisibility());
        player.skipTo(1);
        pollUntilCover(view, "true,\"music_video\"", 6);
        bridge(view).minimize();
        idle(400);
        assertEquals("false,\"\"", arg(view, "setVideoCover"));
        assertEquals(View.GONE, cover(view).getVisibility());
    }

    @Test
    public void cacheGoesMemoryThenDiskThenNetworkAndKeepsOnlyGoodAnswers() throws Exception {
        String id = newImageId(), url = CDN + id, bad = CDN + "not-an-image-id";
        Map<?, ?> inflight = ReflectionHelpers.getStaticField(ArtworkCache.class, "inflight");
        // get() only looks in memory and on disk and returns null on a miss.
        assertNull(ArtworkCache.get(url)); // never the network
        // On a miss the interceptor returns null, so the WebView fetches the image itself while a
        // download starts.
        assertNull(ArtworkCache.getInterceptResponse(url)); // a miss: the request goes on, a download starts
        await(() -> inflight.isEmpty() && diskFile(url).isFile());
        WebResourceResponse hit = ArtworkCache.getInterceptResponse(url);
        assertEquals("*", hit.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("public, max-age=31536000, immutable", hit.getResponseHeaders().get("Cache-Control"));
        byte[] image = bytes(hit);
        clear("memoryCache");
        ArtworkCache.prefetch(url); // on disk: read from there, not fetched again
        await(inflight::isEmpty);
        // With the file gone, get() can only answer from memory, which the prefetch's disk read
        // filled.
        assertTrue(diskFile(url).delete());
        assertArrayEquals(image, ArtworkCache.get(url)); // the disk hit went to memory
        // One download in all: the disk read did not go to the network.
        assertEquals(1, ImageCdnStandIn.served(id));

        // A failed answer is neither kept in memory nor written to disk.
        ArtworkCache.prefetch(bad); // a 404 is not kept
        await(inflight::isEmpty);
        assertNull(ArtworkCache.get(bad));
        assertFalse(diskFile(bad).exists());
    }

    /**
     * A 256 px PNG of equal horizontal bands in the given ARGB colours, repeating every 16 rows:
     * decoded at a sample size of 16, Robolectric's (legacy) decoder keeps the top-left 16 px.
     */
    static byte[] bands(int... argb) {
        int[] px = new int[256 * 256];
        // i / 256 is the pixel row, and % 16 its place in the 16-row block. With 8 colours, rows
        // 0–1 get colour 0 and rows 14–15 colour 7. With 2 colours, each gets 8 rows.
        for (int i = 0; i < px.length; i++) px[i] = argb[i / 256 % 16 * argb.length / 16];
        Bitmap bmp = Bitmap.createBitmap(px, 256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void dominantColourWeighsSaturationAgainstArea() {
        int white = 0xFFFAFAFA, black = 0xFF050505, grey = 0xFF808080;
        int muted = 0xFF6E7896, vivid = 0xFF963C0F, faintVivid = 0x40963C0F;
        // A vivid band beats a larger muted one, and loses to a much larger one; white never counts.
        assertArrayEquals(new int[]{150, 60, 15},
                ArtworkCache.extractVibrantRgb(bands(white, white, white, white, muted, muted, muted, vivid)));
        assertArrayEquals(new int[]{110, 120, 150},
                ArtworkCache.extractVibrantRgb(bands(muted, muted, muted, muted, muted, muted, muted, vivid)));
        // No colourful band: the largest mid-light one; none at all: no colour.
        assertArrayEquals(new int[]{128, 128, 128}, ArtworkCache.extractVibrantRgb(bands(white, white, white, grey)));
        assertNull(ArtworkCache.extractVibrantRgb(bands(white, black)));
        // Mostly transparent pixels are left out.
        assertArrayEquals(new int[]{128, 128, 128}, ArtworkCache.extractVibrantRgb(bands(faintVivid, faintVivid, faintVivid, grey)));
    }

    static ContextTrack withImage(String... keyValues) {
        Map<String, String> md = new java.util.HashMap<>();
        // The arguments are key/value pairs. An odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) md.put(keyValues[i], keyValues[i + 1]);
        return new ContextTrack("spotify:track:" + newImageId(), md);
    }

    @Test
    public void imageIdsBecomeCdnUrlsAndTheCoversAheadAreFetched() throws Exception {
        String a = newImageId(), b = newImageId(), c = newImageId(), d = newImageId(), e = newImageId();
        Map<?, ?> inflight = ReflectionHelpers.getStaticField(ArtworkCache.class, "inflight");
        // The first list gives the next cover and the second the previous one. The id is the last
        // colon-separated part, so "x:y:" + b becomes CDN + b.
        ArtworkCache.prefetchPlayerState(new PlayerState(null,
                List.of(withImage("image_url", "spotify:image:" + a)), List.of(withImage("image_small_url", "x:y:" + b))));
        assertEquals(CDN + a, ArtworkCache.getNextArtworkUrl());
        assertEquals(CDN + b, ArtworkCache.getPrevArtworkUrl());
        // The large image first; a bare id and a URL.
        ArtworkCache.prefetchPlayerState(new PlayerState(null,
                List.of(withImage("image_url", "spotify:image:" + d, "image_large_url", c)),
                List.of(withImage("image_xlarge_url", CDN + e, "image_small_url", d))));
        assertEquals(CDN + c, ArtworkCache.getNextArtworkUrl());
        assertEquals(CDN + e, ArtworkCache.getPrevArtworkUrl());
        // a, b, c and e are each fetched once. d is named only where a larger image wins, so it is
        // never fetched.
        await(() -> inflight.isEmpty() && ImageCdnStandIn.served(a) + ImageCdnStandIn.served(b)
                + ImageCdnStandIn.served(c) + ImageCdnStandIn.served(e) == 4);
        assertEquals(0, ImageCdnStandIn.served(d));
    }

    @Test
    public void coverHoldsThroughTwoPollsWithoutVideoAndReturnsWithIt() throws Throwable {
        WebNowPlayingView view = open();
        player.skipTo(1);
        idle(0);
        ArrayList<View> found = new ArrayList<>();
        np.get().getWindow().getDecorView().findViewsWithText(found, "Switch to audio", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The button shows only after the first poll of the new track.
        found.get(0).setVisibility(View.GONE);
        idle(280);
        found.get(0).setVisibility(View.VISIBLE);
        pollUntilCover(view, "true,\"music_video\"", 6);
        found.get(0).performClick(); // the app plays the audio only: its video goes
        idle(280);
        idle(280);
        // Two polls without video keep the cover. It goes on the third.
        assertEquals("true,\"music_video\"", arg(view, "setVideoCover"));
        idle(280);
        assertEquals("false,\"\"", arg(view, "setVideoCover"));
        found.get(0).performClick();
        // After switching back, the video cover returns within three polls.
        pollUntilCover(view, "true,\"music_video\"", 3);
    }
}
