/*
 * Connects the now-playing web page to native playback, device, queue, lyrics and preference
 * features of the host app. JavaScript calls land on the @JavascriptInterface methods. Most of
 * them post work to mainHandler and then try, in turn, the media session controller, hooks into
 * the native now-playing view, media key events and HTTP calls to the player Web API. Toggles and
 * play/pause update the overlay UI first and later compare it with the state the player reports. A
 * sequence counter per control stops older, stale checks from acting. Results go back to the page
 * as script strings passed to view.evaluate, and a weak static reference lets other code reach the
 * live bridge.
 */
package com.dorsadex.spotifyplus.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.dorsadex.spotifyplus.References;
import com.dorsadex.spotifyplus.beautifullyrics.translation.LyricsRomanizer;
import com.dorsadex.spotifyplus.hooks.NowPlayingHeartHook;
import com.dorsadex.spotifyplus.hooks.NowPlayingLyricsGradientHook;
import com.dorsadex.spotifyplus.hooks.NowPlayingViewHook;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JavaScript bridge exposed to the WebView JavaScript.
 * <p>
 * All methods are called on a non-main thread by Android, so we post
 * controller actions to the main looper handler when needed.
 */
public class WebNowPlayingBridge {

    /**
     * Shared across the process; resolveUsableController reads activeSession and both reads and
     * writes activeMediaController, so they are volatile for cross-thread visibility.
     */
    public static volatile MediaSession activeSession;
    public static volatile MediaSession.Callback activeSessionCallback;
    public static volatile MediaController activeMediaController;

    /**
     * Used only by executePlayerPut; the 5 s connect and read limits bound how long a shuffle or
     * repeat API tier can stall the single control thread.
     */
    private static final OkHttpClient SHARED_HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .build();

    /**
     * Delay before escalating to the next tier of a shuffle or repeat change: after a local
     * controller call, and after a successful API PUT before re-checking native state.
     */
    private static final long CONTROL_TIER_TIMEOUT_MS = 280L;
    /**
     * Lower bound for the final verification delay in dispatchTieredToggle, so the rollback check
     * never runs sooner than 450 ms after the last tier.
     */
    private static final long CONTROL_FINAL_VERIFY_MS = 450L;

    /**
     * One daemon thread runs every control PUT in submission order, so blocking HTTP stays off the
     * main thread and the thread never keeps the process alive.
     */
    private static final java.util.concurrent.ExecutorService CONTROL_API_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "SpotifyPlus-ControlApi");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Each counter is incremented on every new request of its kind; delayed checks capture the
     * value and drop out once a newer request has bumped it.
     */
    private static final java.util.concurrent.atomic.AtomicInteger sPlaySeq   = new java.util.concurrent.atomic.AtomicInteger(0);
    private static final java.util.concurrent.atomic.AtomicInteger sShuffleSeq = new java.util.concurrent.atomic.AtomicInteger(0);
    private static final java.util.concurrent.atomic.AtomicInteger sRepeatSeq  = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Access-ordered LinkedHashMap whose removeEldestEntry keeps at most 16 entries, which gives a
     * least-recently-used cache; the synchronized wrapper is needed because even get reorders an
     * access-ordered map.
     */
    private static final Map<String, String> sFastV2ArtworkDataUriCache =
            Collections.synchronizedMap(new LinkedHashMap<String, String>(20, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 16;
                }
            });

    /**
     * Weak so that holding the bridge statically does not keep the view and context alive after
     * the page is gone.
     */
    public static volatile java.lang.ref.WeakReference<WebNowPlayingBridge> sInstance;

    /**
     * Returns null both when no bridge was registered and when the registered one has been garbage
     * collected.
     */
    public static WebNowPlayingBridge getInstance() {
        java.lang.ref.WeakReference<WebNowPlayingBridge> ref = sInstance;
        return ref != null ? ref.get() : null;
    }

    /**
     * Stops the live bridge's ConnectDevices helper before dropping the reference, so static
     * callers can tear down device work without holding the bridge.
     */
    public static void clearInstance() {
        WebNowPlayingBridge bridge = getInstance();
        if (bridge != null) bridge.connectDevices.stop();
        sInstance = null;
    }

    /**
     * Lets code without a bridge reference ask for a device refresh; it does nothing when no live
     * bridge exists.
     */
    public static void refreshConnectDevicesStatic() {
        WebNowPlayingBridge b = getInstance();
        if (b != null) b.refreshConnectDevices();
    }

    private final Context context;
    private final WebNowPlayingView view;
    /**
     * All UI and controller work that must run on the main thread is posted here, as are the
     * delayed verification steps.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConnectDevices connectDevices;

    /**
     * Registers this object as the static instance and starts the device helper at once, so each
     * new bridge replaces the previous registration.
     */
    public WebNowPlayingBridge(Context context, WebNowPlayingView view) {
        this.context = context;
        this.view = view;
        this.connectDevices = new ConnectDevices(context, mainHandler, this);
        sInstance = new java.lang.ref.WeakReference<>(this);
        connectDevices.start();
    }

    // -------------------------------------------------------------------------
    // Playback
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public void playPause() {
        // Chooses the new state from the overlay's current playing flag rather than asking the
        // controller, so rapid taps alternate from what the UI last showed.
        setPlayState(!WebNowPlayingOverlay.isPlaying());
    }

    /**
     * Updates the overlay and view at once, then dispatches through the session controller when it
     * advertises play or pause, otherwise through the native view hook, and last through a media
     * key. Every path ends by scheduling a reconcile for this request.
     */
    @JavascriptInterface
    public void setPlayState(boolean play) {
        // Taken on the calling thread before posting, so the order of sequence numbers follows the
        // order of JavaScript calls.
        final int seq = sPlaySeq.incrementAndGet();
        mainHandler.post(() -> {
            try {
                // Held for 900 ms, shorter than the 1050 ms reconcile delay, so the reconcile
                // check runs after the cooldown has ended.
                WebNowPlayingOverlay.setUserPlayActionCooldown(play, 900L);
                WebNowPlayingOverlay.onPlayStateChanged(play, true);
                view.updatePlayState(play);
                // PLAY_PAUSE is ORed in so a controller that only advertises the combined toggle
                // still passes canDispatchTransport; for example, actions equal to
                // ACTION_PLAY_PAUSE alone let both play and pause through.
                long action = play ? PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                        : PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE;
                MediaController controller = getController();
                if (canDispatchTransport(controller, action)) {
                    try {
                        if (play) controller.getTransportControls().play();
                        else controller.getTransportControls().pause();
                        schedulePlayStateReconcile(seq, play);
                        return;
                    } catch (Throwable t) {
                        XposedBridge.log("[SpotifyPro][WebBridge] direct setPlayState error: " + t);
                    }
                }
                // The media key is sent only when the native hook reports that it could not press
                // the button itself.
                if (!NowPlayingViewHook.triggerPlayPause())
                    sendMediaKey(play ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE);
                schedulePlayStateReconcile(seq, play);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] setPlayState error: " + t);
            }
        });
    }

    /**
     * After 1050 ms, if this is still the latest play request and the controller reports a settled
     * state, the overlay is corrected to the real playing state. Buffering and connecting count as
     * unsettled and leave the UI alone.
     */
    private void schedulePlayStateReconcile(int seq, boolean expectedPlaying) {
        mainHandler.postDelayed(() -> {
            if (seq != sPlaySeq.get()) return;
            MediaController c = getController();
            if (!isControllerUsable(c)) return;
            PlaybackState state = c.getPlaybackState();
            if (state == null) return;
            int s = state.getState();
            if (s == PlaybackState.STATE_BUFFERING || s == PlaybackState.STATE_CONNECTING) return;
            boolean actual = (s == PlaybackState.STATE_PLAYING);
            if (actual != expectedPlaying)
                WebNowPlayingOverlay.onPlayStateChanged(actual);
        }, 1050L);
    }

    @JavascriptInterface
    public void play() {
        setPlayState(true);
    }

    @JavascriptInterface
    public void pause() {
        setPlayState(false);
    }

    /**
     * The direct controller skip runs on the calling thread; only the hook and media-key fallback
     * is posted to the main thread.
     */
    @JavascriptInterface
    public void next() {
        MediaController controller = getController();
        if (canDispatchTransport(controller, PlaybackState.ACTION_SKIP_TO_NEXT)) {
            try {
                controller.getTransportControls().skipToNext();
                return;
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] direct next error: " + t);
            }
        }
        mainHandler.post(() -> {
            try {
                if (NowPlayingViewHook.triggerNext()) return;
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] next error: " + t);
            }
        });
    }

    @JavascriptInterface
    public void swipePrev() {
        prev(true);
    }

    @JavascriptInterface
    public void prev() {
        prev(false);
    }

    /** A swipe past 2.5s sends a second previous when the track has not changed yet. */
    @JavascriptInterface
    public void prev(boolean swipe) {
        try {
            long positionMs = WebNowPlayingOverlay.getLastPositionMs();
            String trackBefore = WebNowPlayingOverlay.getLastTrackUri();
            // Example: a swipe at position 4000 ms sets doubleIntent, while a button press or a
            // swipe at 2000 ms sends a single previous.
            final boolean doubleIntent = swipe && positionMs > 2500L;
            executeSinglePrev();
            if (doubleIntent) {
                mainHandler.postDelayed(() -> {
                    try {
                        String trackAfter = WebNowPlayingOverlay.getLastTrackUri();
                        // An empty starting URI gives no way to detect a track change, so the
                        // second previous is sent anyway; otherwise it is sent only if the track
                        // URI is unchanged 130 ms later.
                        if (trackBefore.isEmpty() || trackBefore.equals(trackAfter)) {
                            executeSinglePrev();
                        }
                    } catch (Throwable t) {
                        XposedBridge.log("[SpotifyPro][WebBridge] second prev error: " + t);
                    }
                }, 130L);
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebBridge] prev error: " + t);
        }
    }

    /**
     * Same tiering as next(): a controller skip when the session advertises
     * ACTION_SKIP_TO_PREVIOUS, else the native hook, else a media key.
     */
    private void executeSinglePrev() {
        MediaController controller = getController();
        if (canDispatchTransport(controller, PlaybackState.ACTION_SKIP_TO_PREVIOUS)) {
            try {
                controller.getTransportControls().skipToPrevious();
                return;
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] direct prev error: " + t);
            }
        }
        mainHandler.post(() -> {
            try {
                if (NowPlayingViewHook.triggerPrev()) return;
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] fallback prev error: " + t);
            }
        });
    }

    /**
     * The page sends seconds as a double; the position is converted to milliseconds and the
     * overlay is told before the controller or native seek runs.
     */
    @JavascriptInterface
    public void seekTo(double seconds) {
        mainHandler.post(() -> {
            try {
                // Example: 12.3456 s becomes 12345.6 ms and rounds to 12346.
                long positionMs = Math.round(seconds * 1000);
                WebNowPlayingOverlay.onSeek(positionMs);
                MediaController controller = getController();
                if (canDispatchTransport(controller, PlaybackState.ACTION_SEEK_TO)) {
                    controller.getTransportControls().seekTo(positionMs);
                    return;
                }
                NowPlayingViewHook.performSeek(positionMs);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] seekTo error: " + t);
            }
        });
    }

    /**
     * Blocking call, so it must run off the main thread; it returns true only for a 2xx response
     * and false when no access token exists or the request throws. The response is closed by
     * try-with-resources.
     */
    private boolean executePlayerPut(String url) {
        try {
            String accessToken = References.accessToken;
            if (accessToken == null || accessToken.isBlank()) return false;
            // These player endpoints take their parameters in the query string, so the PUT carries
            // an empty body.
            RequestBody body = RequestBody.create(null, new byte[0]);
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .put(body)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("App-Platform", "Android");
            // The client token header is optional and is added only when a non-blank value is
            // known.
            if (References.clientToken != null && !References.clientToken.isBlank())
                builder.header("Client-Token", References.clientToken);
            try (Response response = SHARED_HTTP_CLIENT.newCall(builder.build()).execute()) {
                XposedBridge.log("[SpotifyPro][WebBridge] PUT " + url + " -> " + response.code());
                return response.isSuccessful();
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebBridge] PUT " + url + " error: " + t);
            return false;
        }
    }

    /**
     * Confirms a shuffle or repeat change in tiers. If nothing native has matched the UI after
     * apiDelay, it PUTs to the Web API; if native then still disagrees, it presses the native
     * button; if native still does not match at the final check, it rolls the optimistic UI back.
     * Each step first returns when a newer request changed tracker or when native already matches.
     */
    private void dispatchTieredToggle(
            java.util.concurrent.atomic.AtomicInteger tracker,
            final int seq,
            final long startedAt,
            boolean localApplied,
            final String apiUrl,
            final BooleanSupplier nativeMatchesUi,
            final BooleanSupplier nativeDivergedFromUi,
            final Runnable applyNativeControl,
            final Runnable rollbackOptimisticUi) {
        // With a local controller call in flight, the controller gets 280 ms to take effect before
        // the API is tried; without one, the API tier starts immediately.
        long apiDelay = localApplied ? CONTROL_TIER_TIMEOUT_MS : 0L;
        mainHandler.postDelayed(() -> {
            if (seq != tracker.get()) return;
            if (nativeMatchesUi.getAsBoolean()) return;
            // The PUT blocks, so it runs on the control executor and the result comes back to the
            // main thread through the following postDelayed.
            CONTROL_API_EXECUTOR.execute(() -> {
                final boolean apiOk = executePlayerPut(apiUrl);
                mainHandler.postDelayed(() -> {
                    if (seq != tracker.get()) return;
                    if (nativeMatchesUi.getAsBoolean()) return;
                    // The native toggle is pressed only when native state still differs from the
                    // UI value; nativeMatchesUi may be false merely because no native update has
                    // been observed since startedAt.
                    if (nativeDivergedFromUi.getAsBoolean()) {
                        try { applyNativeControl.run(); } catch (Throwable ignored) {}
                    }
                    // Aims for about 950 ms after the request started, with a minimum of 450 ms.
                    // Example: local call, 200 ms PUT and success put the check at about 760 ms,
                    // so remaining = max(450, 190) = 450; a failed PUT at about 50 ms gives
                    // max(450, 900) = 900.
                    long remaining = Math.max(CONTROL_FINAL_VERIFY_MS,
                            950L - (SystemClock.elapsedRealtime() - startedAt));
                    mainHandler.postDelayed(() -> {
                        if (seq != tracker.get()) return;
                        // Runs only when this is still the latest request and native has not
                        // confirmed the requested value.
                        if (!nativeMatchesUi.getAsBoolean())
                            rollbackOptimisticUi.run();
                    }, remaining);
                }, apiOk ? CONTROL_TIER_TIMEOUT_MS : 0L);
            });
        }, apiDelay);
    }

    /**
     * Inverts the overlay's last shuffle value; the overloads that take a boolean set it outright.
     */
    @JavascriptInterface
    public void toggleShuffle() {
        setShuffleInternal(!WebNowPlayingOverlay.sLastShuffle);
    }

    @JavascriptInterface
    public void toggleShuffle(boolean enabled) {
        setShuffleInternal(enabled);
    }

    @JavascriptInterface
    public void setShuffle(boolean enabled) {
        setShuffleInternal(enabled);
    }

    /**
     * Updates the overlay first, then tries the controller's shuffle mode by reflection, then
     * hands the API URL, checks, native toggle and rollback to dispatchTieredToggle.
     */
    private void setShuffleInternal(boolean state) {
        final int seq = sShuffleSeq.incrementAndGet();
        final long startedAt = SystemClock.elapsedRealtime();
        WebNowPlayingOverlay.onOptimisticShuffleChanged(state);
        boolean localApplied = false;
        try {
            MediaController controller = getController();
            if (isControllerUsable(controller)) {
                // Called by reflection with 1 for on and 0 for off; any failure, including a
                // missing method, leaves localApplied false so the API tier runs without delay.
                XposedHelpers.callMethod(controller.getTransportControls(), "setShuffleMode", state ? 1 : 0);
                localApplied = true;
            }
        } catch (Throwable ignored) {}
        // Matching requires a native shuffle observation at or after startedAt, so an old value
        // that happens to equal the target does not count as confirmation.
        dispatchTieredToggle(sShuffleSeq, seq, startedAt, localApplied,
                "https://api.spotify.com/v1/me/player/shuffle?state=" + state,
                () -> WebNowPlayingOverlay.getNativeShuffleObservedAt() >= startedAt
                        && WebNowPlayingOverlay.getLastNativeShuffle() == state,
                () -> WebNowPlayingOverlay.getLastNativeShuffle() != state,
                NowPlayingViewHook::toggleShuffle,
                WebNowPlayingOverlay::revertShuffleToNative);
    }

    /**
     * Cycles 0 → 1 → 2 → 0; the mapping below shows 0 as off, 1 as repeat context and 2 as repeat
     * track.
     */
    @JavascriptInterface
    public void toggleRepeat() {
        setRepeatInternal((WebNowPlayingOverlay.sLastRepeat + 1) % 3);
    }

    @JavascriptInterface
    public void toggleRepeat(int state) {
        setRepeatInternal(state);
    }

    @JavascriptInterface
    public void setRepeat(int state) {
        setRepeatInternal(state);
    }

    /**
     * Same tiered flow as shuffle, but the UI value uses its own numbering, which is translated
     * both for the session controller and for the API query.
     */
    private void setRepeatInternal(int state) {
        boolean localApplied = false;
        // Any value outside 0..2 falls back to 0, so setRepeat(5) turns repeat off.
        if (state < 0 || state > 2) state = 0;
        final int seq = sRepeatSeq.incrementAndGet();
        final long startedAt = SystemClock.elapsedRealtime();
        WebNowPlayingOverlay.onOptimisticRepeatChanged(state);
        try {
            MediaController controller = getController();
            if (isControllerUsable(controller)) {
                // Session repeat modes: 0 none, 1 one, 2 all
                int controllerState = (state == 2) ? 1 :
                        (state == 1) ? 2 : 0;
                XposedHelpers.callMethod(controller.getTransportControls(), "setRepeatMode", controllerState);
                localApplied = true;
            }
        } catch (Throwable ignored) {}
        // UI 2 becomes "track", UI 1 becomes "context" and anything else becomes "off", consistent
        // with the controller mapping above where UI 2 maps to session mode 1.
        String spotifyState = state == 2 ? "track" : (state == 1 ? "context" : "off");
        // The lambdas need an effectively final copy, since state may have been reassigned by the
        // range check.
        final int uiState = state;
        dispatchTieredToggle(sRepeatSeq, seq, startedAt, localApplied,
                "https://api.spotify.com/v1/me/player/repeat?state=" + spotifyState,
                () -> WebNowPlayingOverlay.getNativeRepeatObservedAt() >= startedAt
                        && WebNowPlayingOverlay.getLastNativeRepeat() == uiState,
                () -> WebNowPlayingOverlay.getLastNativeRepeat() != uiState,
                NowPlayingViewHook::toggleRepeat,
                WebNowPlayingOverlay::revertRepeatToNative);
    }

    // -------------------------------------------------------------------------
    // Now Playing native triggers
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public void toggleAddToCollection() {
        // Presses the native add/save control through the heart hook on the main thread;
        // toggleHeart and toggleSave route here.
        mainHandler.post(() -> {
            try {
                NowPlayingHeartHook.performAddClick(context);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] toggleAddToCollection error: " + t);
            }
        });
    }

    @JavascriptInterface
    public void openShareMenu() {
        // Delegates to the native view hook; errors are logged, not reported to the page.
        mainHandler.post(() -> {
            try {
                NowPlayingViewHook.openShareMenu();
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] openShareMenu error: " + t);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Device selector
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public void openDeviceSelector() {
        mainHandler.post(() -> {
            try {
                // Main UI device picker; full native Connect sheet via openNativeDeviceSelector().
                view.evaluate("if(window.toggleDeviceSheet) window.toggleDeviceSheet(true);");
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] openDeviceSelector error: " + t);
            }
        });
    }

    @JavascriptInterface
    public void openNativeDeviceSelector() {
        // Opens the native picker before dismissing the overlay.
        mainHandler.post(() -> {
            try {
                NowPlayingViewHook.openDeviceSelector();
                WebNowPlayingOverlay.dismiss();
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] openNativeDeviceSelector error: " + t);
            }
        });
    }

    /**
     * Classifies a device into one of five icon groups by lowercased substring tests on type and
     * name, checked in a fixed order where the first match wins. For example, a name containing
     * "samsung" returns "tv" before the "galaxy" phone test is reached.
     */
    static String mapSpotifyDeviceType(String typeRaw, String nameRaw) {
        String name = nameRaw != null ? nameRaw.toLowerCase(Locale.ROOT) : "";
        String type = typeRaw != null ? typeRaw.toLowerCase(Locale.ROOT) : "";
        // Console is tested first, so a name containing "switch" gives "console" whatever the type
        // says.
        if (type.contains("gameconsole") || type.contains("game_console") || type.contains("console")
                || name.contains("xbox") || name.contains("playstation") || name.contains("ps4")
                || name.contains("ps5") || name.contains("nintendo") || name.contains("switch")) {
            return "console";
        }
        // "lg " keeps its trailing space, so it matches only when more text follows those letters.
        if (type.contains("tv") || type.contains("castvideo") || type.contains("cast_video")
                || type.contains("stb") || name.contains("tv") || name.contains("shield")
                || name.contains("fire") || name.contains("chromecast") || name.contains("roku")
                || name.contains("bravia") || name.contains("webos") || name.contains("samsung")
                || name.contains("lg ")) {
            return "tv";
        }
        if (type.contains("computer") || name.contains("pc") || name.contains("desktop")
                || name.contains("mac") || name.contains("laptop") || name.contains("computer")
                || name.contains("windows") || name.contains("linux")) {
            return "computer";
        }
        if (type.contains("smartphone") || type.contains("tablet") || name.contains("phone")
                || name.contains("galaxy") || name.contains("pixel") || name.contains("iphone")
                || name.contains("ipad")) {
            return "phone";
        }
        if (type.contains("speaker") || type.contains("castaudio") || type.contains("cast_audio")
                || type.contains("audiodongle") || type.contains("avr") || name.contains("speaker")
                || name.contains("echo") || name.contains("home") || name.contains("sonos")
                || name.contains("nest") || name.contains("bose") || name.contains("jbl")) {
            return "speaker";
        }
        // Anything not matched above is also treated as a speaker, the same result as the explicit
        // speaker branch.
        return "speaker";
    }

    /**
     * Returns the helper's current snapshot string as it stands and "[]" if producing it throws,
     * so the page always gets a string.
     */
    @JavascriptInterface
    public String getAvailableDevices() {
        try {
            return connectDevices.getSnapshot();
        } catch (Throwable t) {
            return "[]";
        }
    }

    @JavascriptInterface
    public void refreshConnectDevices() {
        connectDevices.refresh();
    }

    @JavascriptInterface
    public void transferPlayback(String deviceId) {
        // The device ID goes into the connect-ID slot; the route ID and the name are empty.
        connectDevices.select("", deviceId, "");
    }

    @JavascriptInterface
    public void selectPlaybackDevice(String routeId, String connectId, String name) {
        // The route ID, connect ID and name are passed through unchanged; the helper decides how
        // to use each.
        connectDevices.select(routeId, connectId, name);
    }

    @JavascriptInterface
    public void setPlaybackVolume(String routeId, String connectId, int percent) {
        // The percent is passed through unchanged; clamping, if any, happens in ConnectDevices.
        connectDevices.setVolume(routeId, connectId, percent);
    }

    @JavascriptInterface
    public void setConnectDeviceVolume(String connectId, int percent) {
        // The empty route ID makes the helper address the device only by its connect ID.
        setPlaybackVolume("", connectId, percent);
    }

    /**
     * Posts to the main thread and passes the list to the page callback as a quoted JavaScript
     * string, so the page receives text it must parse; null becomes "[]".
     */
    void deliverDeviceList(final String json) {
        mainHandler.post(() -> {
            if (view == null) return;
            String safe = json != null ? json : "[]";
            // Quoting escapes quotes and backslashes, so a device name cannot break out of the
            // generated script.
            String quoted = org.json.JSONObject.quote(safe);
            view.evaluate("if(window.onConnectDevicesReceived) window.onConnectDevicesReceived(" + quoted + ");");
        });
    }

    void deliverActiveDevice(final String deviceId) {
        // A blank ID is ignored; otherwise the trimmed ID is handed to the overlay.
        if (deviceId == null || deviceId.trim().isEmpty()) return;
        WebNowPlayingOverlay.onDeviceChanged(deviceId.trim());
    }

    /**
     * Calls the page's transfer-result callback with a literal boolean and two quoted strings;
     * null ID or error kind becomes "".
     */
    void deliverTransferResult(final boolean ok, final String deviceId, final String errorKind) {
        mainHandler.post(() -> {
            if (view == null) return;
            String js = "if(window.onDeviceTransferResult) window.onDeviceTransferResult("
                    + (ok ? "true" : "false") + ","
                    + org.json.JSONObject.quote(deviceId != null ? deviceId : "") + ","
                    + org.json.JSONObject.quote(errorKind != null ? errorKind : "") + ");";
            view.evaluate(js);
        });
    }

    // -------------------------------------------------------------------------
    // Preferences
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public void setPreference(String key, String value) {
        // Stores a string under "web_pref_" plus the key in the "SpotifyPlus" preferences through
        // References.getSafeContext; it does nothing when that context is null.
        try {
            Context ctx = References.getSafeContext();
            if (ctx == null) return;
            ctx.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE)
                    .edit()
                    .putString("web_pref_" + key, value)
                    .apply();
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebBridge] setPreference error: " + t);
        }
    }

    @JavascriptInterface
    public String getPreference(String key, String defaultValue) {
        try {
            // Returns defaultValue when no context exists, the key is unset, or reading throws,
            // for example when the stored value is not a string.
            Context ctx = References.getSafeContext();
            if (ctx == null) return defaultValue;
            return ctx.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE)
                    .getString("web_pref_" + key, defaultValue);
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebBridge] getPreference error: " + t);
            return defaultValue;
        }
    }

    // -------------------------------------------------------------------------
    // Provider Assets / API Keys
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public String getSpicyLyricsKey() {
        // The hook's in-memory key wins; the persisted preference is used only when that is null
        // or empty, and null is never returned.
        String key = NowPlayingLyricsGradientHook.getSpicyLyricsKey();
        if (key == null || key.isEmpty()) key = getPreference("spicy_lyrics_key", "");
        return key != null ? key : "";
    }

    @JavascriptInterface
    public void setSpicyLyricsKey(String key) {
        // Written to both the hook and the preference so it survives restarts; null is stored as
        // "".
        NowPlayingLyricsGradientHook.setSpicyLyricsKey(key);
        setPreference("spicy_lyrics_key", key != null ? key : "");
    }

    @JavascriptInterface
    public String getMusixmatchToken() {
        // Same lookup order as the lyrics key: hook value first, then the stored preference, and
        // never null.
        String token = NowPlayingLyricsGradientHook.getMusixmatchToken();
        if (token == null || token.isEmpty()) token = getPreference("musixmatch_token", "");
        return token != null ? token : "";
    }

    @JavascriptInterface
    public void setMusixmatchToken(String token) {
        NowPlayingLyricsGradientHook.setMusixmatchToken(token);
        setPreference("musixmatch_token", token != null ? token : "");
    }

    @JavascriptInterface
    public boolean isSyllDbEnabled() {
        return NowPlayingLyricsGradientHook.isSyllDbEnabled();
    }

    @JavascriptInterface
    public void setSyllDbEnabled(boolean enabled) {
        NowPlayingLyricsGradientHook.setSyllDbEnabled(enabled);
    }

    /**
     * The syllable-database flag and per-track hiding are held entirely by the lyrics hook; these
     * methods only forward to it.
     */
    @JavascriptInterface
    public boolean isSyllDbHiddenForTrack(String trackUri) {
        return NowPlayingLyricsGradientHook.isSyllDbHiddenForTrack(trackUri);
    }

    @JavascriptInterface
    public void setSyllDbHiddenForTrack(String trackUri, boolean hidden) {
        NowPlayingLyricsGradientHook.setSyllDbHiddenForTrack(trackUri, hidden);
    }

    @JavascriptInterface
    public void refreshLyrics() {
        mainHandler.post(() -> {
            try {
                // The hook instance may not exist yet, in which case the call does nothing.
                NowPlayingLyricsGradientHook hook = NowPlayingLyricsGradientHook.instance;
                if (hook != null) hook.refreshLyricsCurrentTrack();
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] refreshLyrics error: " + t);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Queue management
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public void openQueue() {
        mainHandler.post(() -> {
            try {
                // Opens the page's own queue sheet; nothing native is involved.
                view.evaluate("if(window.toggleQueueSheet) window.toggleQueueSheet(true);");
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] openQueue error: " + t);
            }
        });
    }

    @JavascriptInterface
    public void playQueueTrack(String uri, int displayIndex) {
        mainHandler.post(() -> {
            try {
                // The overlay resolves the entry by URI and display index and is given next as the
                // action it may use; a false return means nothing was dispatched.
                if (WebNowPlayingOverlay.skipToQueueIndex(uri, displayIndex, this::next)) return;
                XposedBridge.log("[SpotifyPro][WebBridge] playQueueTrack unable to resolve/dispatch index=" + displayIndex + " uri=" + uri);
                // When resolution fails, index 0 is handled as a plain skip to next; other indices
                // are only logged.
                if (displayIndex == 0) next();
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] playQueueTrack error: " + t);
            }
        });
    }

    /**
     * Dismisses the overlay first and waits 140 ms before launching the view intent, so the launch
     * happens after the dismissal has begun.
     */
    @JavascriptInterface
    public void openUri(String uri) {
        mainHandler.post(() -> {
            try {
                if (uri == null || uri.trim().isEmpty()) return;
                final String finalUri = uri.trim();
                WebNowPlayingOverlay.dismissAndCollapse();
                mainHandler.postDelayed(() -> {
                    try {
                        Activity currentActivity = References.currentActivity;
                        // Prefers the current activity; with only the bridge context,
                        // FLAG_ACTIVITY_NEW_TASK is added below because Android requires it for
                        // starting an activity from a non-activity context.
                        Context launchContext = currentActivity != null ?
                                currentActivity : context;
                        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(finalUri));
                        // Restricting the intent to the host package keeps other apps from
                        // resolving the URI.
                        i.setPackage(context.getPackageName());
                        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target
                        // activity instead of stacking a new one.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (currentActivity == null) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        launchContext.startActivity(i);
                    } catch (Throwable t) {
                        XposedBridge.log("[SpotifyPro][WebBridge] openUri delayed error: " + t);
                    }
                }, 140);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] openUri error: " + t);
            }
        });
    }

    /**
     * Tries the first settings URI and, if starting it throws, the second; if that also throws,
     * the outer catch logs it.
     */
    @JavascriptInterface
    public void openQualitySettings() {
        mainHandler.post(() -> {
            try {
                final Activity currentActivity = References.currentActivity;
                Context launchCtx = currentActivity !=
                        null ? currentActivity : context;
                java.util.function.Consumer<Context> open = ctx -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            android.net.Uri.parse("spotify:lossless:settings-sheet:quality"));
                    intent.setPackage(context.getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (currentActivity ==
                            null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ctx.startActivity(intent);
                    } catch (Throwable t) {
                        Intent fb = new Intent(Intent.ACTION_VIEW,
                                android.net.Uri.parse("spotify:settings:quality"));
                        fb.setPackage(context.getPackageName());
                        fb.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (currentActivity ==
                                null) fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(fb);
                    }
                };
                open.accept(launchCtx);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] openQualitySettings error: " + t);
            }
        });
    }

    @JavascriptInterface
    public void triggerDj() {
        mainHandler.post(() -> {
            try {
                // openUri posts again and then waits 140 ms, so this fixed playlist opens after
                // two main-thread hops.
                openUri("spotify:playlist:37i9dQZF1EYkqdzj48dyYq");
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] triggerDj error: " + t);
            }
        });
    }

    private static String extractTrackId(String uri) {
        if (uri == null || uri.trim().isEmpty()) return null;
        String cleanUri = uri.trim();
        if (cleanUri.contains("?")) cleanUri = cleanUri.substring(0, cleanUri.indexOf('?'));
        if (cleanUri.contains("#"))  cleanUri = cleanUri.substring(0, cleanUri.indexOf('#'));
        if (cleanUri.startsWith("spotify:track:")) {
            return cleanUri.substring("spotify:track:".length());
        } else if (cleanUri.contains("/track/")) {
            return cleanUri.substring(cleanUri.indexOf("/track/") + "/track/".length());
        } else if (cleanUri.startsWith("spotify:")) {
            String[] parts = cleanUri.split(":");
            return parts[parts.length - 1];
        }
        return cleanUri;
    }

    @JavascriptInterface
    public void goToRadio() {
        goToRadio(null);
    }

    /**
     * Opens a track station for the given URI, or for the overlay's last track when none is
     * passed, using the same dismiss-then-launch pattern as openUri.
     */
    @JavascriptInterface
    public void goToRadio(String uri) {
        mainHandler.post(() -> {
            try {
                // Returns quietly when no URI is available either way, or when no ID can be
                // extracted.
                String targetUri = (uri != null && !uri.trim().isEmpty()) ? uri.trim() : WebNowPlayingOverlay.getLastTrackUri();
                if (targetUri == null || targetUri.isEmpty()) return;
                final String trackId = extractTrackId(targetUri);
                if (trackId == null || trackId.isEmpty()) return;
                WebNowPlayingOverlay.dismissAndCollapse();
                mainHandler.postDelayed(() -> {
                    try {
                        Activity currentActivity = References.currentActivity;
                        Context launchContext = currentActivity !=
                                null ? currentActivity : context;
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                android.net.Uri.parse("spotify:station:track:" + trackId));
                        i.setPackage(context.getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (currentActivity == null) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        launchContext.startActivity(i);
                    } catch (Throwable t) {
                        XposedBridge.log("[SpotifyPro][WebBridge] goToRadio delayed error: " + t);
                    }
                }, 140);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] goToRadio error: " + t);
            }
        });
    }

    @JavascriptInterface
    public void startRadio() {
        startRadio(null);
    }

    /**
     * Resolves a seed track, then on a new thread: asks for a generated playlist, starts it (or a
     * station) through the Web API, and if that did not work tries the session controller. With no
     * controller, it plays or queues individual tracks.
     */
    @JavascriptInterface
    public void startRadio(String uri) {
        String targetUri = (uri != null && !uri.trim().isEmpty()) ? uri.trim() : WebNowPlayingOverlay.getLastTrackUri();
        if (targetUri == null || targetUri.isEmpty()) return;
        String trackId = extractTrackId(targetUri);
        if (trackId == null || trackId.isEmpty()) return;
        // The seed is rebuilt in canonical form so a link or URL input gives the same request and
        // the same exclusion test later.
        final String trackUri = "spotify:track:" + trackId;

        // Station URI is used when no generated playlist is found.
        final String stationUri = "spotify:station:track:" + trackId;

        new Thread(() -> {
            String accessToken = References.accessToken;
            // A separate client with 6 s limits per call; the thread can make several sequential
            // calls, so the total can be much longer.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
                    .build();
            String playlistUri = null;
            boolean webApiPlayed = false;

            // Without an access token both Web API steps are skipped and only the controller path
            // can start playback.
            if (accessToken != null && !accessToken.isEmpty()) {
                // Step 1: ask spclient for a generated radio playlist for this seed.
                try {
                    Request.Builder builder = new Request.Builder()
                            .url("https://spclient.wg.spotify.com/inspiredby-mix/v2/seed_to_playlist/" + trackUri + "?response-format=json")
                            .get()
                            .header("Authorization", "Bearer " + accessToken)
                            .header("Accept", "application/json")
                            .header("App-Platform", "Android");
                    if (References.clientToken != null && !References.clientToken.isBlank()) {
                        builder.header("Client-Token", References.clientToken);
                    }
                    try (Response resp = client.newCall(builder.build()).execute()) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            String bodyStr = resp.body().string();
                            org.json.JSONObject json = new org.json.JSONObject(bodyStr);
                            org.json.JSONArray mediaItems = json.optJSONArray("mediaItems");
                            // The structured answer is the uri of the first entry in mediaItems.
                            if (mediaItems != null && mediaItems.length() > 0) {
                                org.json.JSONObject first = mediaItems.optJSONObject(0);
                                if (first != null) playlistUri = first.optString("uri", null);
                            }
                            if (playlistUri == null || playlistUri.isEmpty()) {
                                // When no structured URI was found, the raw body is scanned for
                                // the first playlist URI and cut at the first character that is
                                // not a letter or digit; for example,
                                // "...spotify:playlist:AbC12\"}" gives "spotify:playlist:AbC12".
                                if (bodyStr.contains("spotify:playlist:")) {
                                    int startIdx = bodyStr.indexOf("spotify:playlist:");
                                    int endIdx = startIdx + "spotify:playlist:".length();
                                    while (endIdx < bodyStr.length() && Character.isLetterOrDigit(bodyStr.charAt(endIdx))) endIdx++;
                                    playlistUri = bodyStr.substring(startIdx, endIdx);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][WebBridge] startRadio seed_to_playlist error: " + t);
                }

                // Step 2: start the playlist (or station) as the playback context.
                String contextUri = (playlistUri != null && !playlistUri.isEmpty())
                        ? playlistUri : stationUri;
                try {
                    org.json.JSONObject body = new org.json.JSONObject();
                    body.put("context_uri", contextUri);
                    okhttp3.RequestBody reqBody = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"), body.toString());
                    Request.Builder builder = new Request.Builder()
                            .url("https://api.spotify.com/v1/me/player/play")
                            .put(reqBody)
                            .header("Authorization", "Bearer " + accessToken)
                            .header("App-Platform", "Android");
                    if (References.clientToken != null && !References.clientToken.isBlank()) {
                        builder.header("Client-Token", References.clientToken);
                    }
                    try (Response resp = client.newCall(builder.build()).execute()) {
                        // A 204 is already a success under isSuccessful, so either test gives the
                        // same result.
                        webApiPlayed = resp.isSuccessful() || resp.code() == 204;
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][WebBridge] startRadio Web API play error: " + t);
                }
            }

            // Same choice as the context URI, recomputed outside the token block so the controller
            // path also has it when no token exists.
            final String resolvedPlaylistUri = (playlistUri != null && !playlistUri.isEmpty())
                    ? playlistUri : stationUri;
            final boolean webApiDispatched = webApiPlayed;

            // Native: play through the media controller unless the Web API already started playback.
            mainHandler.post(() -> {
                try {
                    // Returns without acting when there is no controller or the Web API already
                    // started playback; otherwise playFromUri is tried before playFromMediaId.
                    MediaController controller = getController();
                    if (controller == null || webApiDispatched) return;
                    // The media ID form is tried only when the URI form fails, so playback starts once.
                    try {
                        controller.getTransportControls().playFromUri(android.net.Uri.parse(resolvedPlaylistUri), new android.os.Bundle());
                        return;
                    } catch (Throwable ignored) {}
                    try {
                        controller.getTransportControls().playFromMediaId(resolvedPlaylistUri, new android.os.Bundle());
                    } catch (Throwable ignored) {}
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][WebBridge] startRadio controller error: " + t);
                }
            });

            // Web API fallback, when neither the Web API nor a controller started the radio: play
            // the tracks as a list, or queue them if that fails.
            if (!webApiPlayed && getController() == null && accessToken != null && !accessToken.isEmpty()) {
                // Entered only when nothing played and no controller was found on this thread; the
                // track list comes from the generated playlist and otherwise from recommendations.
                try {
                    java.util.List<String> playUris = new java.util.ArrayList<>();

                    // Reads up to 25 playlist entries; a station URI fails the prefix test and
                    // goes straight to recommendations.
                    if (playlistUri != null && playlistUri.startsWith("spotify:playlist:")) {
                        String playlistId = playlistUri.substring("spotify:playlist:".length());
                        Request.Builder builder = new Request.Builder()
                                .url("https://api.spotify.com/v1/playlists/" + playlistId + "/tracks?limit=25")
                                .get()
                                .header("Authorization", "Bearer " + accessToken)
                                .header("App-Platform", "Android");
                        if (References.clientToken != null && !References.clientToken.isBlank()) {
                            builder.header("Client-Token", References.clientToken);
                        }
                        try (Response resp = client.newCall(builder.build()).execute()) {
                            if (resp.isSuccessful() && resp.body() != null) {
                                org.json.JSONObject json = new org.json.JSONObject(resp.body().string());
                                org.json.JSONArray items = json.optJSONArray("items");
                                if (items != null) {
                                    for (int i = 0; i < items.length(); i++) {
                                        org.json.JSONObject item = items.optJSONObject(i);
                                        org.json.JSONObject track = item != null ? item.optJSONObject("track") : null;
                                        String itemUri = track != null ? track.optString("uri", "") : "";
                                        // The seed track is left out, so only the other tracks are
                                        // played or queued.
                                        if (itemUri.startsWith("spotify:track:") && !itemUri.equals(trackUri)) {
                                            playUris.add(itemUri);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Used only when the playlist step produced no tracks, for example because the
                    // playlist was empty or the request failed.
                    if (playUris.isEmpty()) {
                        Request.Builder builder = new Request.Builder()
                                .url("https://api.spotify.com/v1/recommendations?seed_tracks=" + trackId + "&limit=25")
                                .get()
                                .header("Authorization", "Bearer " + accessToken)
                                .header("App-Platform", "Android");
                        if (References.clientToken != null && !References.clientToken.isBlank()) {
                            builder.header("Client-Token", References.clientToken);
                        }
                        try (Response resp = client.newCall(builder.build()).execute()) {
                            if (resp.isSuccessful() && resp.body() != null) {
                                org.json.JSONObject json = new org.json.JSONObject(resp.body().string());
                                org.json.JSONArray tracks = json.optJSONArray("tracks");
                                if (tracks != null) {
                                    for (int i = 0; i < tracks.length(); i++) {
                                        org.json.JSONObject track = tracks.optJSONObject(i);
                                        String itemUri = track != null ? track.optString("uri", "") : "";
                                        if (itemUri.startsWith("spotify:track:")) playUris.add(itemUri);
                                    }
                                }
                            }
                        }
                    }

                    // Starts all collected URIs as an ad hoc list; if that PUT fails, at most the
                    // first 10 are queued one by one.
                    if (!playUris.isEmpty()) {
                        org.json.JSONObject body = new org.json.JSONObject();
                        org.json.JSONArray urisArr = new org.json.JSONArray();
                        for (String u : playUris) urisArr.put(u);
                        body.put("uris", urisArr);
                        okhttp3.RequestBody reqBody = RequestBody.create(
                                MediaType.parse("application/json; charset=utf-8"), body.toString());
                        Request.Builder builder = new Request.Builder()
                                .url("https://api.spotify.com/v1/me/player/play")
                                .put(reqBody)
                                .header("Authorization", "Bearer " + accessToken)
                                .header("App-Platform", "Android");
                        if (References.clientToken != null && !References.clientToken.isBlank()) {
                            builder.header("Client-Token", References.clientToken);
                        }
                        boolean played;
                        try (Response resp = client.newCall(builder.build()).execute()) {
                            played = resp.isSuccessful() || resp.code() == 204;
                        }
                        if (!played) {
                            int queueCount = Math.min(10, playUris.size());
                            for (int i = 0; i < queueCount; i++) {
                                String queueUri = playUris.get(i);
                                Request.Builder queueBuilder = new Request.Builder()
                                        .url("https://api.spotify.com/v1/me/player/queue?uri=" + android.net.Uri.encode(queueUri))
                                        .post(okhttp3.RequestBody.create(null, new byte[0]))
                                        .header("Authorization", "Bearer " + accessToken)
                                        .header("App-Platform", "Android");
                                if (References.clientToken != null && !References.clientToken.isBlank()) {
                                    queueBuilder.header("Client-Token", References.clientToken);
                                }
                                try {
                                    // Queue responses are closed at once, and each failure is
                                    // ignored so the rest still get queued.
                                    Response r = client.newCall(queueBuilder.build()).execute();
                                    if (r != null) r.close();
                                } catch (Throwable ignored) {}
                            }
                            // Skips forward on the main thread so playback moves into the queued
                            // tracks.
                            mainHandler.post(this::next);
                        }
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][WebBridge] startRadio fallback queue error: " + t);
                }
            }
        }).start();
    }

    /**
     * Saves the delay in the "SpotifyPlus" preferences and pushes it to the overlay right away.
     */
    @JavascriptInterface
    public void setLyricDelay(int delayMs) {
        mainHandler.post(() -> {
            try {
                SharedPreferences prefs = context.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
                prefs.edit().putInt("lyrics_delay_ms", delayMs).apply();
                WebNowPlayingOverlay.updateLyricDelay(delayMs);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] setLyricDelay error: " + t);
            }
        });
    }

    /**
     * Reads the value setLyricDelay stores; -200 ms is used both when unset and when reading
     * fails.
     */
    @JavascriptInterface
    public int getLyricDelay() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
            return prefs.getInt("lyrics_delay_ms", -200);
        } catch (Throwable t) {
            return -200;
        }
    }

    /**
     * Removal is handled by the overlay; the log line records the URI and display index.
     */
    @JavascriptInterface
    public void removeQueueTrack(String uri, int displayIndex) {
        mainHandler.post(() -> {
            try {
                XposedBridge.log("[SpotifyPro][WebBridge] removeQueueTrack: " + uri + " at index " + displayIndex);
                WebNowPlayingOverlay.removeTrackFromQueue(uri, displayIndex);
            } catch (Throwable t) {
                // Silent
            }
        });
    }

    /**
     * Both indices go to the overlay unchanged.
     */
    @JavascriptInterface
    public void reorderQueue(int from, int to) {
        mainHandler.post(() -> {
            try {
                XposedBridge.log("[SpotifyPro][WebBridge] reorderQueue: " + from + " -> " + to);
                WebNowPlayingOverlay.reorderTrackInQueue(from, to);
            } catch (Throwable t) {
                // Silent
            }
        });
    }

    /**
     * Updates the overlay's queue, then also asks the session to queue the same URI through the
     * "queue" custom action.
     */
    @JavascriptInterface
    public void duplicateQueueTrack(String uri, int displayIndex) {
        mainHandler.post(() -> {
            try {
                XposedBridge.log("[SpotifyPro][WebBridge] duplicateQueueTrack: " + uri + " at index " + displayIndex);
                WebNowPlayingOverlay.duplicateTrackInQueue(uri, displayIndex);
                MediaController controller = getController();
                // The custom action is sent only when a controller exists and the URI is
                // non-empty; errors from it are ignored.
                if (controller != null && uri != null && !uri.isEmpty()) {
                    Bundle cmd = new Bundle();
                    cmd.putString("uri", uri);
                    try {
                        controller.getTransportControls().sendCustomAction("queue", cmd);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] duplicateQueueTrack error: " + t);
            }
        });
    }

    /**
     * Returns the music stream volume as a fraction; 7 of 15 gives about 0.467. It returns 1.0
     * when the maximum is 0, the AudioManager is missing, or the call throws.
     */
    @JavascriptInterface
    public float getVolume() {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                return max > 0 ? (float) current / max : 1.0f;
            }
        } catch (Throwable ignored) {}
        return 1.0f;
    }

    /**
     * Maps a fraction onto the music stream's steps, rounds, and clamps to 0..max; with max 15,
     * 0.5 gives round(7.5) = 8 and 1.3 gives 15. Flag 0 shows no system volume UI.
     */
    @JavascriptInterface
    public void setVolume(float volume) {
        mainHandler.post(() -> {
            try {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, Math.round(volume * max))), 0);
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * toggleHeart and toggleSave are aliases of toggleAddToCollection.
     */
    @JavascriptInterface
    public void toggleHeart() {
        toggleAddToCollection();
    }

    @JavascriptInterface
    public void toggleSave() {
        toggleAddToCollection();
    }

    /**
     * Posted because dismissing touches views; close() is an alias.
     */
    @JavascriptInterface
    public void minimize() {
        mainHandler.post(() -> {
            try {
                WebNowPlayingOverlay.dismissAndCollapse();
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] minimize error: " + t);
            }
        });
    }

    @JavascriptInterface
    public void close() {
        minimize();
    }

    // -------------------------------------------------------------------------
    // Misc
    // -------------------------------------------------------------------------

    @JavascriptInterface
    public void openOriginalNowPlaying() {
        // Asks the overlay to show the native player; errors are only logged.
        mainHandler.post(() -> {
            try {
                WebNowPlayingOverlay.showOriginalPlayer();
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] openOriginalNowPlaying error: " + t);
            }
        });
    }

    /**
     * Builds a web link from the view's current track URI, falling back to the site root for
     * non-track URIs. It opens a share chooser and, if that throws, copies the link to the
     * clipboard with a toast.
     */
    @JavascriptInterface
    public void copyShareLink() {
        mainHandler.post(() -> {
            String spotifyUrl;
            try {
                String uri = view.getCurrentTrackUri();
                String trackId = null;
                // Only the "spotify:track:" form yields a track link; null or other URIs give the
                // bare root link.
                if (uri != null && uri.startsWith("spotify:track:")) {
                    trackId = uri.substring("spotify:track:".length());
                    spotifyUrl = "https://open.spotify.com/track/" + trackId;
                } else {
                    spotifyUrl = "https://open.spotify.com";
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] copyShareLink error: " + t);
                return;
            }

            // Request focus before opening the share sheet
            try {
                // Focus errors are ignored so they never block the share step.
                view.requestFocus();
                if (view.getWebView() != null) {
                    view.getWebView().requestFocus();
                }
            } catch (Throwable ignored) {}

            // Open the system share sheet
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, spotifyUrl);
                // NEW_TASK is set on both intents because the bridge context may not be an
                // activity.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Intent chooser = Intent.createChooser(shareIntent, "Share Track");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(chooser);
            } catch (Throwable t) {
                // Fallback: copy to clipboard if sharing intent fails
                try {
                    // Reached only when starting the chooser threw; the toast is shown even when
                    // no clipboard service was found.
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Spotify Track Link", spotifyUrl);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                    android.widget.Toast.makeText(context, "Track link copied to clipboard", android.widget.Toast.LENGTH_SHORT).show();
                } catch (Throwable t2) {
                    XposedBridge.log("[SpotifyPro][WebBridge] copyShareLink error: " + t2);
                }
            }
        });
    }

    /**
     * Despite its name this returns nothing: the page calls it to tell the view it has loaded, and
     * the callback runs on the main thread.
     */
    @JavascriptInterface
    public void isReady() {
        mainHandler.post(() -> {
            try {
                view.onPageReady();
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebBridge] isReady error: " + t);
            }
        });
    }

    /**
     * These setters and getters forward straight to the overlay or view hook without posting to
     * the main thread.
     */
    @JavascriptInterface
    public void setKeepScreenAwake(boolean awake) {
        WebNowPlayingOverlay.setKeepScreenAwake(awake);
    }

    @JavascriptInterface
    public boolean isKeepScreenAwake() {
        return WebNowPlayingOverlay.isKeepScreenAwake();
    }

    @JavascriptInterface
    public void setKeepControlsVisible(boolean visible) {
        WebNowPlayingOverlay.setKeepControlsVisible(visible);
    }

    @JavascriptInterface
    public boolean isKeepControlsVisible() {
        return WebNowPlayingOverlay.isKeepControlsVisible();
    }

    @JavascriptInterface
    public boolean isDotMatrixEnabled() {
        return NowPlayingViewHook.isDotMatrixEnabled();
    }

    @JavascriptInterface
    public boolean isNewLyricsAnimationEnabled() {
        return NowPlayingViewHook.isNewLyricsAnimationEnabled();
    }

    @JavascriptInterface
    public boolean isLiquidGlassInterfaceEnabled() {
        return NowPlayingViewHook.isLiquidGlassInterfaceEnabled();
    }

    @JavascriptInterface
    public boolean isFastV2Enabled() {
        return NowPlayingViewHook.isFastV2Enabled();
    }

    /**
     * Persisted before the hook is updated; a failed write is ignored and the hook still changes
     * for this session.
     */
    @JavascriptInterface
    public void setFastV2Enabled(boolean enabled) {
        try {
            context.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("fast_v2_enabled", enabled)
                    .apply();
        } catch (Throwable ignored) {}
        NowPlayingViewHook.setFastV2Enabled(enabled);
    }

    @JavascriptInterface
    public void reportInterfaceGlass(String json) {
        // The JSON is handed to InterfaceLiquidGlass on the main thread together with the view.
        mainHandler.post(() -> InterfaceLiquidGlass.setRects(view, json));
    }

    @JavascriptInterface
    public boolean isLandscapeModeEnabled() {
        return WebNowPlayingOverlay.isLandscapeModeEnabled();
    }

    @JavascriptInterface
    public void setLandscapeModeEnabled(boolean enabled) {
        WebNowPlayingOverlay.setLandscapeModeEnabled(enabled);
    }

    @JavascriptInterface
    public boolean isJamModeEnabled() {
        return WebNowPlayingOverlay.isJamModeEnabled();
    }

    @JavascriptInterface
    public void setJamModeEnabled(boolean enabled) {
        WebNowPlayingOverlay.setJamModeEnabled(enabled);
    }

    @JavascriptInterface
    public boolean isHideStatusBarEnabled() {
        return WebNowPlayingOverlay.isHideStatusBarEnabled();
    }

    @JavascriptInterface
    public void setHideStatusBarEnabled(boolean enabled) {
        WebNowPlayingOverlay.setHideStatusBarEnabled(enabled);
    }

    @JavascriptInterface
    public void log(String message) {
        // Page log lines are dropped entirely while fast V2 is enabled.
        if (NowPlayingViewHook.isFastV2Enabled()) return;
        XposedBridge.log("[SpotifyPro][WebJS] " + message);
    }

    /**
     * Usable means a controller with a playback state that is neither NONE nor ERROR; a missing
     * state or any exception counts as unusable.
     */
    private static boolean isControllerUsable(MediaController controller) {
        if (controller == null) return false;
        try {
            PlaybackState state = controller.getPlaybackState();
            return state != null
                    && state.getState() != PlaybackState.STATE_NONE
                    && state.getState() != PlaybackState.STATE_ERROR;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Requires a usable controller whose advertised actions include at least one bit of
     * requiredAction. Example: with actions PLAY|PAUSE and requiredAction SKIP_TO_NEXT the result
     * is false and callers fall back to hooks or keys.
     */
    private static boolean canDispatchTransport(MediaController controller, long requiredAction) {
        if (!isControllerUsable(controller)) return false;
        try {
            PlaybackState state = controller.getPlaybackState();
            if (state == null) return false;
            long actions = state.getActions();
            // Zero reported actions is treated as allowing any action.
            return actions == 0L || (actions & requiredAction) != 0L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Order: a usable activity controller, then a usable one from activeSession, then the cached
     * one if still usable. After that the activity controller is returned even if unusable, and
     * last the cached value, which may be null. Each pick other than the final cache result is
     * stored in activeMediaController.
     */
    public static MediaController resolveUsableController() {
        MediaController fromActivity = null;
        Activity activity = References.currentActivity;
        if (activity != null) {
            try {
                fromActivity = activity.getMediaController();
            } catch (Throwable ignored) {
            }
        }
        if (isControllerUsable(fromActivity)) {
            activeMediaController = fromActivity;
            return fromActivity;
        }

        if (activeSession != null) {
            try {
                MediaController fromSession = activeSession.getController();
                if (isControllerUsable(fromSession)) {
                    activeMediaController = fromSession;
                    return fromSession;
                }
            } catch (Throwable ignored) {
            }
        }

        MediaController cached = activeMediaController;
        if (isControllerUsable(cached)) {
            return cached;
        }
        // Preferring a non-null but unusable activity controller here means callers can still send
        // media buttons to it.
        if (fromActivity != null) {
            activeMediaController = fromActivity;
            return fromActivity;
        }
        return cached;
    }

    /**
     * Instance shorthand used throughout the bridge, so every action re-resolves instead of
     * holding a controller.
     */
    private MediaController getController() {
        return resolveUsableController();
    }

    /**
     * Sends a down event followed by an up event as one press. Any non-null controller is used
     * even when unusable; AudioManager is used only when no controller exists at all.
     */
    private void sendMediaKey(int keyCode) {
        try {
            // Prefer the session controller; fall back to AudioManager.
            MediaController controller = getController();
            if (controller != null) {
                controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                return;
            }
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebBridge] sendMediaKey error: " + t);
        }
    }

    /**
     * Returns the input unchanged when romanization throws, so the page always gets some text.
     */
    @JavascriptInterface
    public String romanizeText(String text) {
        try {
            return LyricsRomanizer.romanize(text);
        } catch (Throwable t) {
            return text;
        }
    }

    /**
     * Returns a small JPEG data URI for artwork already in ArtworkCache, or "" when the URL is
     * empty, is already a data URI, is not cached yet, or cannot be decoded. The page can call
     * again after the prefetch finishes.
     */
    @JavascriptInterface
    public String getArtworkDataUri(String actualImageUrl) {
        try {
            if (actualImageUrl == null || actualImageUrl.isEmpty()
                    || actualImageUrl.startsWith("data:")) return "";
            // The mode is read once, so a lookup and the store at the end follow the same setting
            // even if it changes mid-call.
            boolean fastV2 = NowPlayingViewHook.isFastV2Enabled();
            if (fastV2) {
                String cached = sFastV2ArtworkDataUriCache.get(actualImageUrl);
                if (cached != null && !cached.isEmpty()) return cached;
            }
            byte[] bytes = ArtworkCache.get(actualImageUrl);
            // A miss starts a prefetch and returns "" at once instead of waiting on the network.
            if (bytes == null || bytes.length == 0) {
                ArtworkCache.prefetch(actualImageUrl);
                return "";
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decoding at 1/4 width and height cuts memory 16-fold before scaling; 640×640 art
            // decodes to 160×160.
            opts.inSampleSize = 4;
            android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (bitmap == null) return "";
            // Forced to 96×96 whatever the aspect ratio; the decoded bitmap is recycled only when
            // a new one was created.
            android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, 96, 96, true);
            if (scaled != bitmap) bitmap.recycle();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
            scaled.recycle();
            // NO_WRAP keeps the Base64 output free of line breaks, as a single-line data URI
            // needs.
            String encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            String dataUri = "data:image/jpeg;base64," + encoded;
            // Only fast V2 mode stores results; otherwise each call decodes and encodes again.
            if (fastV2) sFastV2ArtworkDataUriCache.put(actualImageUrl, dataUri);
            return dataUri;
        } catch (Throwable t) {
            return "";
        }
    }
}
