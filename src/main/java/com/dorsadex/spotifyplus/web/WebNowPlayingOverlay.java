/*
 * Keeps one WebView now-playing view per activity on the window's decor view, parked behind the
 * content, and slides it up only after the view reports a composited frame; dismiss slides it down
 * and parks it again for reuse. Hook callbacks store playback, track, lyrics, shuffle, repeat,
 * saved and device state in shared static fields, forward each to any live view, and
 * syncCurrentTrack replays them after a reveal. Position comes from resolveLivePositionMs, native
 * player first with a MediaController fallback. Native queue snapshots are debounced on one
 * background thread into JSON; user edits change both queue lists, briefly lock out snapshots, and
 * dispatch a reflected queue command.
 */
package com.dorsadex.spotifyplus.web;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.dorsadex.spotifyplus.References;
import com.dorsadex.spotifyplus.SpotifyTrack;
import com.dorsadex.spotifyplus.hooks.NowPlayingViewHook;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the Full Web Now Playing overlay lifecycle.
 * 
 * This singleton coordinates:
 * - WebView overlay creation/destruction
 * - Activity attachment (FrameLayout overlay)
 * - Data pushed from Xposed hooks to the web UI
 */
public class WebNowPlayingOverlay {

    /**
     * The single overlay view shared by every method. ensureOverlay replaces it when it belongs to
     * another activity, and onActivityDestroyed nulls it. Each push method checks it for null, so
     * updates that arrive with no view only change the cached fields, which syncCurrentTrack later
     * replays.
     */
    private static volatile WebNowPlayingView currentOverlayView = null;
    /**
     * Held weakly so a finished activity can be collected; when it has been cleared, most callers
     * fall back to References.currentActivity.
     */
    private static volatile WeakReference<android.app.Activity> attachedActivity = new WeakReference<>(null);
    /**
     * All view, window and animation work is posted here, and the position ticker, composite
     * retries and calibration pushes run on it, so they share the main thread with the UI.
     */
    private static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /** True from reveal until dismiss(). */
    private static volatile boolean isVisible = false;

    /** True while show() is parked waiting for the first composited frame. */
    private static volatile boolean pendingReveal = false;
    /**
     * Counts frame re-posts in scheduleLayoutAndComposite while the decor view still has zero
     * size. It is reset only once a real size is seen; once it has passed 30, later zero-size
     * calls return at once instead of re-posting.
     */
    private static int sLayoutWaits = 0;
    /**
     * Attempts made by sCompositeRetry since the current view was created; at 24 the wait ends,
     * and only ensureOverlay resets it, when it builds a fresh view.
     */
    private static int sCompositeRetries = 0;
    /**
     * True while dismiss runs its slide-down animation. While it is set, ensureOverlay does not
     * park the view, the fast path in show is skipped, and finishReveal does nothing.
     */
    private static volatile boolean sAnimatingOut = false;
    /**
     * Elevation given to a revealed view. parkBehind uses -1 instead, and several checks read
     * translationZ >= 0 as meaning the view is in front.
     */
    private static final float Z_FRONT = 24f;
    /**
     * Ensures at most one sCompositeRetry is pending; armCompositeWait sets it and the retry
     * clears it before anything else.
     */
    private static volatile boolean sCompositeWaitArmed = false;

    // Current track state for the data push
    private static volatile long currentDurationMs = 180000L;
    /**
     * Last known position, paired with the elapsedRealtime value stored next to it; without a live
     * source the position is extrapolated from these two while playing.
     */
    private static volatile long lastPositionMs = 0;
    private static volatile long lastPositionTimestamp = 0;
    /**
     * Play state last accepted after the cooldown rules in onPlaybackStateChanged and
     * onPlayStateChanged; it is also used as the fallback for transient session states.
     */
    private static volatile boolean isPlaying = false;
    private static volatile boolean isSaved = false;
    /**
     * Loaded from either of two preference keys and written back to both by persistSettings.
     */
    private static volatile boolean sKeepScreenAwake = false;
    private static volatile boolean sKeepControlsVisible = false;
    private static volatile boolean sLandscapeModeEnabled = false;
    /**
     * Never read from storage: loadPreferencesIfNeeded forces it to false and deletes the stored
     * key, so it only lasts for the process.
     */
    private static volatile boolean sJamModeEnabled = false;
    /**
     * Default is true, so the status bar is hidden while the overlay is visible unless the
     * preference says otherwise.
     */
    private static volatile boolean sHideStatusBar = true;
    /** Static flag: was overlay showing before a configuration-change activity recreation? */
    public static volatile boolean sWasShowingBeforeConfigChange = false;

    /**
     * Whether lyrics-related preferences have been loaded from SharedPreferences.
     */
    private static volatile boolean sPrefsLoaded = false;

    // Cached lyrics data
    private static volatile String lastLyricsJson = null;
    /**
     * Track the cached lyrics belong to. Null means unknown, which syncCurrentTrack treats as a
     * match when it replays lyrics.
     */
    private static volatile String lastLyricsTrackUri = null;
    /**
     * Last track payload sent with updateTrack. Later shuffle, repeat, saved, artwork and colour
     * pushes patch it in place, so a replay in syncCurrentTrack shows current values.
     */
    private static volatile JSONObject lastTrackJson = null;
    /**
     * Last queue payload built by the queue code; syncCurrentTrack replays it to a newly revealed
     * view.
     */
    private static volatile String sLastQueueJson = null;

    // Cached player state
    public static volatile boolean sLastShuffle = false;
    /**
     * Repeat mode as an int passed through unchanged to the view and the JSON payloads.
     */
    public static volatile int sLastRepeat = 0;
    /**
     * The native shuffle and repeat values, with elapsedRealtime stamps, are written only by
     * onShuffleChanged and onRepeatChanged, so the optimistic sLastShuffle and sLastRepeat can be
     * reverted to them.
     */
    public static volatile boolean sLastNativeShuffle = false;
    public static volatile long sNativeShuffleObservedAt = 0;
    public static volatile int sLastNativeRepeat = 0;
    public static volatile long sNativeRepeatObservedAt = 0;
    /**
     * Only non-empty names are stored, so the last real device name survives empty updates.
     */
    public static volatile String sLastDeviceName = null;

    // Back button handling
    private static OnBackPressedCallback sBackCallback = null;

    // Cooldown after user actions
    private static volatile long sUserActionCooldownUntil = 0;
    /**
     * Play state the user asked for. While the cooldown runs, incoming states that differ from it
     * are held back.
     */
    private static volatile boolean sExpectedPlayState = false;
    /**
     * elapsedRealtime deadline set by optimistic queue edits. Until it passes, native queue
     * snapshots are deferred or dropped so they cannot overwrite the edit before the native player
     * applies it.
     */
    private static volatile long sQueueReorderLockUntil = 0;
    /**
     * Read by dismiss: while true the wrapper activity is not finished, so its own screen stays
     * up.
     */
    public static volatile boolean sTemporarilyShowOriginal = false;
    /**
     * When the last track switch was seen; resolveLivePositionMs distrusts large native positions
     * for 1800 ms after it.
     */
    private static volatile long sTrackSwitchedAtElapsedMs = 0L;
    /**
     * Bumped on each track switch; a calibration runnable from an older batch sees a different
     * value and exits without pushing.
     */
    private static volatile long sCalibrationGeneration = 0;

    /**
     * Each entry is one calibration push, delayed from the switch itself, not cumulative, so the
     * last push lands about 1.1 s after the switch.
     */
    private static final long[] TRACK_CALIBRATION_DELAYS_MS = new long[] {
            60L, 150L, 320L, 650L, 1100L
    };

    /** Pushes the live position to the WebView every 350 ms while visible. */
    private static final Runnable sPositionTicker = new Runnable() {
        @Override public void run() {
            // Returning here without re-posting ends the loop; startPositionTicker starts it
            // again.
            if (!isVisible || currentOverlayView == null) return;
            try {
                long posMs = resolveLivePositionMs();
                if (posMs >= 0) {
                    currentOverlayView.updateProgress(posMs / 1000.0, currentDurationMs / 1000.0);
                } else {
                    // No live source gave a position, so this falls back to extrapolating from the
                    // cached position.
                    syncPlaybackPosition();
                }
            } catch (Throwable ignored) {}
            // Re-posted after the try block, so a push that throws does not stop the ticker.
            mainHandler.postDelayed(this, 350);
        }
    };

    // Last track identity pushed to the WebView
    private static volatile String sLastDispatchedTrackUri = "";
    private static volatile String sLastDispatchedArtworkUrl = "";
    private static volatile String sLastDispatchedQualityTier = "";

    // -----------------------------------------------------------------------
    // INTERNAL HELPERS
    // -----------------------------------------------------------------------

    /**
     * Load lyrics-related preferences from SharedPreferences if not yet loaded.
     * Called lazily from ensureOverlay() where a Context is available.
     */
    public static void loadPreferencesIfNeeded(Context ctx) {
        // Runs once per process. A null context defers loading to a later call.
        if (sPrefsLoaded || ctx == null) return;
        try {
            android.content.SharedPreferences sp =
                ctx.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
            // Jam mode is session-only; drop any persisted value.
            sJamModeEnabled = false;
            sp.edit().remove("lyrics_jam_mode").apply();
            sHideStatusBar = sp.getBoolean("lyrics_hide_status_bar", true);
            // Either key being true turns keep-awake on.
            sKeepScreenAwake = sp.getBoolean("lyrics_keep_awake", false)
                            || sp.getBoolean("lyrics_keep_screen_awake", false);
            sKeepControlsVisible = sp.getBoolean("lyrics_keep_controls_visible", false);
            // Set only after every read succeeds, so an exception leaves it false and the next
            // ensureOverlay tries again.
            sPrefsLoaded = true;
        } catch (Throwable ignored) {}
    }

    /**
     * Get the currently attached activity (may be stale; caller should check isFinishing).
     */
    public static android.app.Activity getAttachedActivity() { return attachedActivity.get(); }

    /**
     * Landscape mode shares the jam-mode flag, so both getters and both setters act on the same
     * value.
     */
    public static boolean isLandscapeModeEnabled() { return sJamModeEnabled; }
    public static void setLandscapeModeEnabled(boolean enabled) { setJamModeEnabled(enabled); }
    public static boolean isJamModeEnabled() { return sJamModeEnabled; }

    /**
     * Not persisted, in line with the session-only rule in loadPreferencesIfNeeded; it re-runs
     * applyStatusBar so the window matches current state.
     */
    public static void setJamModeEnabled(boolean enabled) {
        sJamModeEnabled = enabled;
        applyStatusBar();
    }

    public static boolean isHideStatusBarEnabled() {
        return sHideStatusBar;
    }

    /**
     * Stores the choice first, then applies it to the window right away.
     */
    public static void setHideStatusBarEnabled(boolean enabled) {
        sHideStatusBar = enabled;
        persistSettings();
        applyStatusBar();
    }

    /**
     * Finds a context in order: attached activity, current activity, the overlay view's context,
     * then a fallback context. With none the write is skipped. Keep-awake goes to both keys so
     * either read path sees it, and the jam key is removed again.
     */
    private static void persistSettings() {
        try {
            Context ctx = attachedActivity.get();
            if (ctx == null) ctx = References.currentActivity;
            if (ctx == null && currentOverlayView != null) ctx = currentOverlayView.getContext();
            if (ctx == null) ctx = References.getSafeContext();
            if (ctx != null) {
                ctx.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE)
                    .edit()
                    .remove("lyrics_jam_mode")
                    .putBoolean("lyrics_hide_status_bar", sHideStatusBar)
                    .putBoolean("lyrics_keep_awake", sKeepScreenAwake)
                    .putBoolean("lyrics_keep_screen_awake", sKeepScreenAwake)
                    .putBoolean("lyrics_keep_controls_visible", sKeepControlsVisible)
                    .apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the attached activity when it is still referenced, otherwise the current one.
     */
    public static void applyStatusBar() {
        android.app.Activity a = attachedActivity.get();
        applyStatusBar(a != null ? a : References.currentActivity);
    }

    /**
     * Returns early for an unusable activity, then does the window work on the main thread,
     * checking again there because the activity can finish between post and run.
     */
    public static void applyStatusBar(final android.app.Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        mainHandler.post(() -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                android.view.Window w = activity.getWindow();
                if (w == null) return;

                // The bar is hidden only while the overlay is visible and the preference is on, so
                // a call after dismiss has cleared isVisible shows it again.
                boolean hide = isVisible && sHideStatusBar;
                if (hide) {
                    // Three layers are set: the legacy window flag, the insets controller on API
                    // 30+, and the legacy system UI bits, so the bar hides on old and new releases
                    // alike.
                    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        android.view.WindowInsetsController c = w.getInsetsController();
                        if (c != null) {
                            c.hide(android.view.WindowInsets.Type.statusBars());
                            // A swipe shows the bar briefly without leaving the hidden state.
                            c.setSystemBarsBehavior(
                                android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }
                    }
                    // Legacy system UI flags
                    View dv = w.getDecorView();
                    if (dv != null) {
                        dv.setSystemUiVisibility(dv.getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                } else {
                    // Undoes the same three layers: clears the window flag, shows the bar through
                    // the insets controller, and clears the fullscreen UI bit.
                    w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        android.view.WindowInsetsController c = w.getInsetsController();
                        if (c != null) c.show(android.view.WindowInsets.Type.statusBars());
                    }
                    View dv = w.getDecorView();
                    if (dv != null) {
                        dv.setSystemUiVisibility(dv.getSystemUiVisibility()
                            & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebOverlay] applyStatusBar error: " + t);
            }
        });
    }

    /**
     * Sets a deadline from elapsedRealtime; for example ms = 1500 at 10000 gives 11500. Until then
     * contradicting native play states are held back, and a matching one ends the cooldown early.
     */
    public static void setUserActionCooldown(long ms) {
        sUserActionCooldownUntil = android.os.SystemClock.elapsedRealtime() + ms;
    }

    /**
     * Stores the optimistic play state as well as the deadline, so native echoes can be judged
     * against it.
     */
    public static void setUserPlayActionCooldown(boolean optimisticPlaying, long ms) {
        sExpectedPlayState = optimisticPlaying;
        sUserActionCooldownUntil = android.os.SystemClock.elapsedRealtime() + ms;
    }

    /**
     * Persists first, then on the main thread applies the flag to the view and window only while
     * the overlay is visible; turning it off, or calling while hidden, clears the window flag.
     */
    public static void setKeepScreenAwake(boolean on) {
        sKeepScreenAwake = on;
        persistSettings();
        mainHandler.post(() -> {
            try {
                if (currentOverlayView != null) currentOverlayView.setKeepScreenOn(on && isVisible);
                android.app.Activity a = attachedActivity.get();
                if (a == null) a = References.currentActivity;
                if (a != null && !a.isFinishing() && !a.isDestroyed()) {
                    if (on && isVisible) a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Throwable ignored) {}
        });
    }

    public static boolean isKeepControlsVisible() { return sKeepControlsVisible; }

    /**
     * Persisted like the other preferences, then passed on to NowPlayingViewHook; a failure there
     * is ignored.
     */
    public static void setKeepControlsVisible(boolean on) {
        sKeepControlsVisible = on;
        persistSettings();
        // Mirror to NowPlayingViewHook so the native controls visibility takes effect immediately.
        try { com.dorsadex.spotifyplus.hooks.NowPlayingViewHook.notifyKeepControlsChanged(on); }
        catch (Throwable ignored) {}
    }

    /**
     * Cleanup overlay state when the Activity is destroyed (e.g., orientation change).
     */
    public static void onActivityDestroyed(android.app.Activity activity) {
        // Posted to the main thread. The view is torn down only if its context is this activity,
        // so destroying an older activity after a newer one has taken the view leaves it alone.
        // The reveal and composite flags are reset so the next ensureOverlay starts clean.
        if (activity == null) return;
        mainHandler.post(() -> {
            try {
                if (currentOverlayView != null && currentOverlayView.getContext() == activity) {
                    if (currentOverlayView.getParent() instanceof android.view.ViewGroup) {
                        ((android.view.ViewGroup) currentOverlayView.getParent()).removeView(currentOverlayView);
                    }
                    currentOverlayView.destroyWebView();
                    currentOverlayView = null;
                    isVisible = false;
                    pendingReveal = false;
                    sAnimatingOut = false;
                    sCompositeWaitArmed = false;
                    // A pending composite retry would otherwise run against the cleared view.
                    mainHandler.removeCallbacks(sCompositeRetry);
                }
                // Cleared only when it still points at this activity, so a newer attachment is
                // kept.
                if (attachedActivity.get() == activity) {
                    attachedActivity.clear();
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Called when playback position jumps (seek/gesture-adjust). This bypasses the normal
     * ticker so the lyric sync clock can update immediately.
     */
    public static void onSeek(long positionMs) {
        // Resets the extrapolation base to the seek target, so the ticker's fallback counts from
        // here.
        lastPositionMs = positionMs;
        lastPositionTimestamp = android.os.SystemClock.elapsedRealtime();
        if (currentOverlayView != null) {
            currentOverlayView.updateProgress(positionMs / 1000.0, currentDurationMs / 1000.0);
        }
    }

    /**
     * Temporarily dismiss our overlay and show the original player.
     * Sets sTemporarilyShowOriginal for 10 s.
     */
    public static void showOriginalPlayer() {
        // Set before dismiss runs, because dismiss reads it when deciding whether to finish the
        // wrapper activity.
        sTemporarilyShowOriginal = true;
        dismiss();
        // Clear the flag after 10 s
        mainHandler.postDelayed(() -> sTemporarilyShowOriginal = false, 10000);
    }

    /**
     * Read the MediaController playback position, extrapolated while playing.
     * Returns -1 if unavailable.
     */
    private static long extractMediaControllerPositionMs() {
        // Uses the controller chosen by WebNowPlayingBridge; a missing controller or state, a
        // negative position or any thrown error gives -1.
        try {
            android.media.session.MediaController mc = WebNowPlayingBridge.resolveUsableController();
            if (mc == null) return -1;
            android.media.session.PlaybackState ps = mc.getPlaybackState();
            if (ps == null) return -1;
            long pos = ps.getPosition();
            if (pos < 0) return -1;
            // MediaController uses ELAPSED_REALTIME — add elapsed since last position update.
            // Only extrapolate if the gap is reasonable (< 30s).
            if (ps.getState() == android.media.session.PlaybackState.STATE_PLAYING) {
                long updateTime = ps.getLastPositionUpdateTime();
                if (updateTime > 0) {
                    long elapsedSinceUpdate = android.os.SystemClock.elapsedRealtime() - updateTime;
                    if (elapsedSinceUpdate > 0 && elapsedSinceUpdate < 30_000) {
                        float speed = ps.getPlaybackSpeed();
                        // A speed of zero or below is treated as normal speed.
                        if (speed <= 0) speed = 1.0f;
                        pos += (long)(elapsedSinceUpdate * speed);
                    }
                }
            }
            // Final defensive clamp — never return a value beyond the duration we know.
            if (currentDurationMs > 0 && pos > currentDurationMs) pos = currentDurationMs;
            return Math.max(0, pos);
        } catch (Throwable ignored) { return -1; }
    }

    /**
     * Prefer the native playback position unless it looks stale or bogus,
     * otherwise fall back to the MediaController position. Returns -1 if neither is usable.
     */
    private static long resolveLivePositionMs() {
        // Both sources are read every time. A native position is rejected if more than 1500 ms
        // past duration, if it is still reporting a track switched less than 1800 ms ago, or if it
        // is 0 while the controller is past 4 s. Example: switched 500 ms ago, native 200000 ms,
        // controller 1200 ms, so the controller's 1200 is used. Whatever value is returned also
        // becomes lastPositionMs, so each caller refreshes the extrapolation base.
        long nowMs = android.os.SystemClock.elapsedRealtime();
        long mediaControllerMs = extractMediaControllerPositionMs();
        long playbackMs;
        try {
            if (References.lpparam != null) {
                // A negative value or a thrown error counts as no native position.
                playbackMs = References.getCurrentPlaybackPosition(References.bridge, References.lpparam);
            } else {
                playbackMs = -1L;
            }
        } catch (Throwable ignored) {
            playbackMs = -1L;
        }

        if (playbackMs >= 0) {
            boolean recentTrackSwitch = sTrackSwitchedAtElapsedMs > 0L
                    && nowMs - sTrackSwitchedAtElapsedMs < 1800L;
            boolean beyondDuration = currentDurationMs > 0 && playbackMs > currentDurationMs + 1500L;
            boolean mediaControllerTrackStart = mediaControllerMs >= 0 && mediaControllerMs < 5000L;
            // Native position still reports the previous track right after a switch.
            boolean stalePlaybackPosition = recentTrackSwitch
                    && playbackMs > 15000L
                    && (mediaControllerTrackStart || lastPositionMs < 5000L);
            boolean zeroWhileAdvanced = mediaControllerMs > 4000L && playbackMs == 0L;
            if (!beyondDuration && !stalePlaybackPosition && !zeroWhileAdvanced) {
                // Only the 1500 ms tolerance is allowed past duration; for duration 180000, native
                // 181000 is accepted and clamped to 180000, while 182000 is rejected.
                if (currentDurationMs > 0 && playbackMs > currentDurationMs) playbackMs = currentDurationMs;
                lastPositionMs = playbackMs;
                lastPositionTimestamp = nowMs;
                return playbackMs;
            }
        }
        if (mediaControllerMs >= 0) {
            lastPositionMs = mediaControllerMs;
            lastPositionTimestamp = nowMs;
            return mediaControllerMs;
        }
        return -1L;
    }

    /**
     * Stamps the switch time that resolveLivePositionMs uses for its stale check, then posts one
     * push for each delay. A newer switch bumps the generation, so the remaining runnables from
     * this batch do nothing; each also skips while hidden or without a view.
     */
    private static void scheduleTrackStartCalibration() {
        sTrackSwitchedAtElapsedMs = android.os.SystemClock.elapsedRealtime();
        final long generation = ++sCalibrationGeneration;
        for (long delay : TRACK_CALIBRATION_DELAYS_MS) {
            mainHandler.postDelayed(() -> {
                if (generation != sCalibrationGeneration || !isVisible || currentOverlayView == null) return;
                try {
                    long calibratedMs = resolveLivePositionMs();
                    if (calibratedMs >= 0) {
                        currentOverlayView.updateProgress(calibratedMs / 1000.0, currentDurationMs / 1000.0);
                    }
                } catch (Throwable ignored) {}
            }, delay);
        }
    }

    /**
     * Start 350ms position ticker to keep lyrics synced while playing.
     */
    public static void startPositionTicker() {
        // Removing first prevents two ticker loops from running at once when this is called
        // repeatedly.
        mainHandler.removeCallbacks(sPositionTicker);
        mainHandler.post(sPositionTicker);
    }

    /**
     * Stop the position ticker.
     */
    public static void stopPositionTicker() {
        mainHandler.removeCallbacks(sPositionTicker);
    }

    /**
     * Immediately resync the WebView clock from the best native playback-position source.
     */
    public static void syncPlaybackPosition() {
        // Prefers a live source. Otherwise extrapolates from the cache: for example lastPositionMs
        // 30000 stored 1200 ms ago while playing gives 31200. Gaps of 30 s or more are ignored,
        // and the result is clamped to duration.
        if (!isVisible || currentOverlayView == null) return;

        long calibratedMs = resolveLivePositionMs();
        if (calibratedMs >= 0) {
            currentOverlayView.updateProgress(calibratedMs / 1000.0, currentDurationMs / 1000.0);
            return;
        }

        long now = android.os.SystemClock.elapsedRealtime();
        long posMs = Math.max(0, lastPositionMs);
        if (isPlaying && lastPositionTimestamp > 0) {
            long delta = now - lastPositionTimestamp;
            if (delta > 0 && delta < 30_000) posMs += delta;
        }
        if (currentDurationMs > 0 && posMs > currentDurationMs) posMs = currentDurationMs;
        currentOverlayView.updateProgress(posMs / 1000.0, currentDurationMs / 1000.0);
    }

    /**
     * Pre-warm the WebView so it's ready to show instantly when the user
     * taps expand. Creates the overlay and attaches it, but it
     * stays in the "parked behind content" state.
     */
    public static void prewarm(android.app.Activity activity) {
        // A null activity falls back to the current one. The work is posted so it runs on the main
        // thread after the caller returns.
        if (activity == null) activity = References.currentActivity;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        final android.app.Activity a = activity;
        mainHandler.post(() -> {
            try {
                if (a.isFinishing() || a.isDestroyed()) return;
                ensureOverlay(a);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] prewarm error: " + t);
            }
        });
    }

    /** Create the overlay view (parked behind content) if it doesn't exist or belongs to a different activity. */
    private static void ensureOverlay(android.app.Activity activity) {
        // Runs on the main thread. It replaces a view owned by another activity, builds one if
        // none exists, adds it to the decor view, records the activity, parks it if it is idle,
        // and starts the layout and composite wait.
        loadPreferencesIfNeeded(activity);
        android.view.ViewGroup root = (android.view.ViewGroup) activity.getWindow().getDecorView();
        if (root == null) return;
        // A WebView tied to another activity's context is destroyed rather than moved.
        if (currentOverlayView != null && currentOverlayView.getContext() != activity) {
            if (currentOverlayView.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) currentOverlayView.getParent()).removeView(currentOverlayView);
            }
            currentOverlayView.destroyWebView();
            currentOverlayView = null;
        }
        if (currentOverlayView == null) {
            currentOverlayView = new WebNowPlayingView(activity);
            currentOverlayView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Fresh view shouldn't look visible from a previous overlay session.
            isVisible = false;
            pendingReveal = false;
            sAnimatingOut = false;
            sCompositeRetries = 0;
            sCompositeWaitArmed = false;
            mainHandler.removeCallbacks(sCompositeRetry);
        }
        // Attach (no-op if already a child of this root).
        if (currentOverlayView.getParent() != root) {
            if (currentOverlayView.getParent() != null) {
                ((android.view.ViewGroup) currentOverlayView.getParent()).removeView(currentOverlayView);
            }
            root.addView(currentOverlayView);
        }
        attachedActivity = new WeakReference<>(activity);
        // Park it in a hidden state unless we're already showing/animating in.
        if (!isVisible && !pendingReveal && !sAnimatingOut) {
            parkBehind();
        }

        // Post a layout pass so measure/layout are definitely finished before
        // we ask for the first presented frame. Retry a few frames if first
        // layout didn't happen synchronously.
        scheduleLayoutAndComposite(activity);
    }

    /**
     * A decor view with zero size has not been laid out, so this re-posts itself each frame until
     * it has a size, up to the sLayoutWaits limit. Then it lays the view out at that size and, if
     * nothing has been composited yet, asks for a frame and arms the retry loop.
     */
    private static void scheduleLayoutAndComposite(final android.app.Activity activity) {
        if (currentOverlayView == null || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        android.view.ViewGroup root = (android.view.ViewGroup) activity.getWindow().getDecorView();
        if (root == null) return;
        int w = root.getWidth(), h = root.getHeight();
        if (w <= 0 || h <= 0) {
            // Layout hasn't run yet. Retry on the next posted frame.
            if (sLayoutWaits++ > 30) return; // ~up to 30 frames, give up
            root.post(() -> scheduleLayoutAndComposite(activity));
            return;
        }
        sLayoutWaits = 0;
        // Sizes the WebView explicitly so it can paint a frame before it is ever on top.
        currentOverlayView.ensureLaidOut(w, h);
        if (!currentOverlayView.isFrameComposited()) {
            currentOverlayView.requestPresentedFrame();
            armCompositeWait();
        }
    }

    /**
     * Parks the view fully laid out and opaque but at elevation -1, so sibling content draws over
     * it and it takes no input. translationY is 0, which reveal reads as not parked below, so the
     * next reveal starts from the bottom of the screen.
     */
    private static void parkBehind() {
        if (currentOverlayView == null) return;
        currentOverlayView.setVisibility(View.VISIBLE);
        currentOverlayView.setAlpha(1f);
        currentOverlayView.setAcceptsInput(false);
        currentOverlayView.prepareForSlide();
        currentOverlayView.setTranslationZ(-1f);
        currentOverlayView.setTranslationY(0f);
    }

    /**
     * Show the overlay. Creates it if needed, waits for the WebView to paint
     * before revealing.
     *
     * @param activity The current foreground Activity.
     */
    public static void show(android.app.Activity activity) {
        // A null activity falls back to the current one; the rest runs posted on the main thread.
        if (activity == null) activity = References.currentActivity;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        final android.app.Activity a = activity;
        mainHandler.post(() -> {
            try {
                android.view.ViewGroup root = (android.view.ViewGroup) a.getWindow().getDecorView();
                if (root == null) return;

                // Fast path: already front and visible — idempotent no-op.
                if (currentOverlayView != null
                        && currentOverlayView.getContext() == a
                        && currentOverlayView.getParent() == root
                        && isVisible && !sAnimatingOut
                        && currentOverlayView.getVisibility() == View.VISIBLE
                        && currentOverlayView.getAlpha() >= 0.99f
                        && currentOverlayView.getTranslationZ() >= 0f) {
                    // Brings it to front and restores its elevation only once the slide-in has
                    // finished; while still sliding it is left as is.
                    if (currentOverlayView.getTranslationY() <= 1f) {
                        currentOverlayView.bringToFront();
                        currentOverlayView.setTranslationZ(Z_FRONT);
                    }
                    return;
                }

                // Makes sure the view exists and is attached to this activity's decor view; null
                // afterwards means no reveal.
                ensureOverlay(a);
                if (currentOverlayView == null) return;
                // Ensure layout has run, then wait until WebView has actually drawn.
                pendingReveal = true;
                if (currentOverlayView.isFrameComposited()) {
                    reveal(a);
                } else {
                    currentOverlayView.requestPresentedFrame();
                    armCompositeWait();
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] show error: " + t);
            }
        });
    }

    // Re-check the composite state after a short render window; give up after 24 retries.
    private static void armCompositeWait() {
        // Re-entry, a missing view, or a frame already composited mean no retry is needed;
        // otherwise one check runs 80 ms later.
        if (sCompositeWaitArmed) return;
        if (currentOverlayView == null) return;
        if (currentOverlayView.isFrameComposited()) return;
        sCompositeWaitArmed = true;
        mainHandler.postDelayed(sCompositeRetry, 80);
    }
    private static final Runnable sCompositeRetry = new Runnable() {
        @Override public void run() {
            // Cleared first so armCompositeWait at the end of this run can schedule the next
            // check.
            sCompositeWaitArmed = false;
            if (currentOverlayView == null) return;
            android.app.Activity attached = attachedActivity.get();
            android.app.Activity a = attached != null ? attached : References.currentActivity;
            if (a == null || a.isFinishing() || a.isDestroyed()) return;
            if (currentOverlayView.isFrameComposited()) {
                // A composited frame reveals only if show asked for it; prewarm alone never
                // reveals.
                if (pendingReveal) reveal(a);
                return;
            }
            // 24 retries about 80 ms apart give roughly 2 s. Each retry lays the view out again at
            // the current root size and requests another frame.
            if (sCompositeRetries++ < 24) {
                android.view.ViewGroup root = (android.view.ViewGroup) a.getWindow().getDecorView();
                if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
                    currentOverlayView.ensureLaidOut(root.getWidth(), root.getHeight());
                }
                currentOverlayView.requestPresentedFrame();
                armCompositeWait();
            } else if (pendingReveal) {
                // Clearing pendingReveal stops a late onContentPainted from revealing; the view
                // stays parked.
                pendingReveal = false;
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] first composite timed out; staying hidden");
            }
        }
    };

    /** Called by WebNowPlayingView after WebView draws a presented frame. */
    public static void onContentPainted() {
        // Can be called off the main thread; it checks that a reveal is pending and a frame is
        // really composited, then reveals on the main thread.
        if (!pendingReveal || currentOverlayView == null) return;
        if (!currentOverlayView.isFrameComposited()) return;
        android.app.Activity attached = attachedActivity.get();
        final android.app.Activity a = attached != null ? attached : References.currentActivity;
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        if (Looper.myLooper() == Looper.getMainLooper()) reveal(a);
        else mainHandler.post(() -> reveal(a));
    }

    /**
     * Needs a pending reveal, a composited frame, a live activity, and the view attached to that
     * activity's decor view. It cancels the retry loop, sets the visibility flags, slides the view
     * up from below, starts the video cover, and registers the back callback.
     */
    private static void reveal(android.app.Activity a) {
        if (!pendingReveal || currentOverlayView == null || a == null) return;
        if (!currentOverlayView.isFrameComposited()) return;
        if (a.isFinishing() || a.isDestroyed()) return;
        android.view.ViewGroup root = (android.view.ViewGroup) a.getWindow().getDecorView();
        if (root == null || currentOverlayView.getParent() != root) return;

        mainHandler.removeCallbacks(sCompositeRetry);
        sCompositeWaitArmed = false;
        pendingReveal = false;
        isVisible = true;
        sAnimatingOut = false;

        // Uses the display height when the root has not been measured.
        int screenHeight = root.getHeight() > 0 ? root.getHeight()
                : a.getResources().getDisplayMetrics().heightPixels;
        // A view already in front and still offset downward keeps that offset, so the slide
        // continues from there instead of jumping to the screen bottom.
        boolean alreadyParkedBelow = currentOverlayView.getTranslationZ() >= 0f
                && currentOverlayView.getTranslationY() > 1f;

        // Cancelling stops any running slide; a cancelled ViewPropertyAnimator does not run its
        // end action, so a pending park from dismiss is skipped.
        currentOverlayView.animate().withEndAction(null).cancel();
        currentOverlayView.setVisibility(View.VISIBLE);
        currentOverlayView.setAlpha(1f);
        if (!alreadyParkedBelow) {
            currentOverlayView.setTranslationY(screenHeight);
        }
        currentOverlayView.setTranslationZ(Z_FRONT);
        currentOverlayView.setAcceptsInput(true);
        // A 320 ms ease-out slide to the resting position; finishReveal runs only if it completes.
        currentOverlayView.animate()
                .translationY(0f)
                .setDuration(320)
                .setInterpolator(new android.view.animation.PathInterpolator(0.2f, 0.9f, 0.2f, 1f))
                .withEndAction(() -> WebNowPlayingOverlay.finishReveal(a))
                .start();

        isVisible = true;
        com.dorsadex.spotifyplus.web.NowPlayingVideoCover.start(currentOverlayView);

        // Back button: route to JS via handleBack() so the web UI decides
        // whether to step back through sub-views or close.
        if (a instanceof ComponentActivity) {
            try {
                ComponentActivity ca = (ComponentActivity) a;
                // An earlier callback is removed first so only one stays registered. The new one
                // is tied to the activity's lifecycle and routes back presses to handleBack.
                if (sBackCallback != null) {
                    try { sBackCallback.remove(); } catch (Throwable ignored) {}
                    sBackCallback = null;
                }
                sBackCallback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        handleBack();
                    }
                };
                ca.getOnBackPressedDispatcher().addCallback(ca, sBackCallback);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] back callback registration error: " + t);
            }
        }
    }

    /**
     * Exits if dismiss ran during the slide or the activity is gone. Otherwise it applies status
     * bar and keep-awake, focuses the view, starts the ticker, replays the cached state, then
     * pushes a position, so the position follows the track payload.
     */
    private static void finishReveal(android.app.Activity a) {
        if (!isVisible || sAnimatingOut || currentOverlayView == null) return;
        if (a == null || a.isFinishing() || a.isDestroyed()) return;

        applyStatusBar(a);
        currentOverlayView.requestFocus();
        currentOverlayView.setOverlayVisible(true);
        currentOverlayView.setKeepScreenOn(sKeepScreenAwake);
        if (sKeepScreenAwake) {
            try {
                a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable ignored) {}
        }

        startPositionTicker();
        syncCurrentTrack(a);
        syncPlaybackPosition();
        com.dorsadex.spotifyplus.web.WebNowPlayingBridge.refreshConnectDevicesStatic();
    }
    /**
     * Called from back button callback. Dispatches handleBack() to JS for
     * multi-level exit. Disables the back callback if the overlay isn't visible.
     */
    public static void handleBack() {
        // Posted to the main thread. While hidden it disables its own callback, so back presses go
        // to the activity. While visible the page's handleBack is called if defined, otherwise its
        // closePlayer.
        mainHandler.post(() -> {
            try {
                if (!isVisible || currentOverlayView == null) {
                    // Overlay not visible — disable back callback so app
                    // handles back normally.
                    if (sBackCallback != null) sBackCallback.setEnabled(false);
                    return;
                }
                // Let the web UI handle back; fall back to closePlayer().
                String js = "if(window.handleBack) { window.handleBack(); } "
                          + "else if(window.closePlayer) { window.closePlayer(); }";
                currentOverlayView.evaluate(js);
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] handleBack error: " + t);
            }
        });
    }

    /**
     * Evaluate JavaScript in the WebView.
     * @param js JavaScript code string
     */
    public static void evaluate(String js) {
        // Posted so callers on any thread evaluate on the main thread; with no view the script is
        // dropped.
        mainHandler.post(() -> {
            try {
                if (currentOverlayView != null) {
                    currentOverlayView.evaluate(js);
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] evaluate error: " + t);
            }
        });
    }

    /**
     * Dismiss the overlay and collapse the slide-up player.
     */
    public static void dismissAndCollapse() {
        // Make sure the collapse has an activity to work with
        if (References.currentActivity == null && attachedActivity != null && attachedActivity.get() != null) {
            // collapseNowPlaying is given an activity to work with when only the attached one is
            // known.
            References.currentActivity = attachedActivity.get();
        }
        // Step 1: Dismiss our WebView overlay
        dismiss();
        // Step 2: Collapse the original slide-up player view
        NowPlayingViewHook.collapseNowPlaying();
    }

    /**
     * Dismiss the overlay. Hides the WebView, stops the position ticker.
     * The view stays attached (parked behind content) for reuse; destruction
     * is deferred to onActivityDestroyed, which clears currentOverlayView.
     */
    public static void dismiss() {
        // Does nothing when neither visible nor waiting to reveal, so repeated calls are harmless.
        if (!isVisible && !pendingReveal) return; // not visible; no-op
        // Only a view that was revealed and is in front gets the slide-down; one still waiting to
        // reveal is simply re-parked.
        boolean wasVisibleWithView = isVisible && currentOverlayView != null
                && currentOverlayView.getTranslationZ() >= 0f;
        // Flip logical visibility immediately so isVisible() is synchronously
        // false after dismiss() returns.
        isVisible = false;
        pendingReveal = false;
        NowPlayingVideoCover.stop();
        sAnimatingOut = wasVisibleWithView;
        mainHandler.removeCallbacks(sCompositeRetry);
        // The UI part runs inline on the main thread, otherwise posted. It removes the back
        // callback, clears the bridge instance, stops the ticker, removes input and either
        // re-parks or slides the view down.
        Runnable r = () -> {
            try {
                // Disable back callback
                if (sBackCallback != null) {
                    try { sBackCallback.remove(); } catch (Throwable ignored) {}
                    sBackCallback = null;
                }
                WebNowPlayingBridge.clearInstance();
                stopPositionTicker();

                if (currentOverlayView == null) {
                    sAnimatingOut = false;
                    return;
                }
                currentOverlayView.setOverlayVisible(false);
                currentOverlayView.setAcceptsInput(false);
                if (!wasVisibleWithView) {
                    // Did not slide in yet — skip the animation, just stay
                    // parked behind content so the original view shows.
                    sAnimatingOut = false;
                    parkBehind();
                } else {
                    android.view.ViewGroup parent =
                        (android.view.ViewGroup) currentOverlayView.getParent();
                    // Falls back to 2000 px when the parent has not been measured, so the view
                    // still leaves the screen.
                    int screenHeight = (parent != null && parent.getHeight() > 0)
                        ? parent.getHeight() : 2000;
                    currentOverlayView.animate().withEndAction(null).cancel();
                    // A 240 ms accelerating slide off the bottom; its end action parks the view.
                    currentOverlayView.animate()
                            .translationY(screenHeight)
                            .setDuration(240)
                            .setInterpolator(new android.view.animation.PathInterpolator(0.4f, 0.0f, 1f, 1f))
                            .withEndAction(() -> {
                                sAnimatingOut = false;
                                // If show ran during the slide, isVisible or pendingReveal is set
                                // again and the view is not parked.
                                if (currentOverlayView != null && !isVisible && !pendingReveal) {
                                    parkBehind();
                                }
                                android.app.Activity a2 = attachedActivity.get();
                                // The status bar comes back only after the slide ends, so it does
                                // not appear while the overlay still covers the screen.
                                if (a2 != null && !a2.isFinishing()) applyStatusBar(a2);
                            })
                            .start();
                }

                android.app.Activity a = attachedActivity.get();
                if (currentOverlayView != null) currentOverlayView.setKeepScreenOn(false);
                if (a != null && !a.isFinishing()) {
                    // With no slide-down there is no end action, so the bar is restored here.
                    if (!wasVisibleWithView) applyStatusBar(a);
                    try { a.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
                    catch (Throwable ignored) {}
                    // For NowPlayingActivity wrappers, finish the activity.
                    // Otherwise the WebView persists in decorView so reopening is instant.
                    String cls = a.getClass().getName();
                    // This activity class is finished on dismiss, unless its original screen was
                    // asked for; others keep the parked WebView for fast reopen.
                    if (!sTemporarilyShowOriginal && "com.spotify.nowplaying.musicinstallation.NowPlayingActivity".equals(cls)) {
                        // Finishing closes a wrapper activity that exists only to host this view;
                        // other activities keep the parked view.
                        a.finish();
                    }
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] dismiss error: " + t);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }
    public static boolean isVisible() { return isVisible; }

    /** Visually showing on screen AND interactive (not parked, not dismissed). */
    public static boolean isShowing() {
        // translationY under 100 px counts as on screen, so a view parked below or still sliding
        // far off reports false even when isVisible is set.
        return isVisible && currentOverlayView != null
                && currentOverlayView.getVisibility() == View.VISIBLE
                && currentOverlayView.getTranslationY() < 100f;
    }
    /**
     * Get the active WebNowPlayingView (may be null).
     */
    public static WebNowPlayingView getActiveView() { return currentOverlayView; }

    // -----------------------------------------------------------------------
    // DATA PUSH — Called from Xposed hooks to push state to WebView
    // -----------------------------------------------------------------------

    /**
     * Called when the media session playback state changes.
     */
    public static void onPlaybackStateChanged(android.media.session.PlaybackState state) {
        // PLAYING maps to playing; PAUSED, STOPPED and NONE to not playing; any other state keeps
        // the previous value and, per the check below, gives no usable position.
        if (state == null) return;
        int playState = state.getState();
        boolean incomingPlaying;
        if (playState == android.media.session.PlaybackState.STATE_PLAYING) {
            incomingPlaying = true;
        } else if (playState == android.media.session.PlaybackState.STATE_PAUSED
                || playState == android.media.session.PlaybackState.STATE_STOPPED
                || playState == android.media.session.PlaybackState.STATE_NONE) {
            incomingPlaying = false;
        } else {
            incomingPlaying = isPlaying;
        }
        // Only PLAYING, PAUSED, STOPPED and NONE report a usable position; other
        // (transient) states keep the last known position and play state.
        boolean canUsePlaybackPosition = playState == android.media.session.PlaybackState.STATE_PLAYING
                || playState == android.media.session.PlaybackState.STATE_PAUSED
                || playState == android.media.session.PlaybackState.STATE_STOPPED
                || playState == android.media.session.PlaybackState.STATE_NONE;

        long nowMs = android.os.SystemClock.elapsedRealtime();
        long playbackPositionMs = state.getPosition();
        // Extrapolates like extractMediaControllerPositionMs: while playing, elapsed time since
        // the state's update times speed is added for gaps under 30 s, then clamped to duration.
        if (canUsePlaybackPosition && playbackPositionMs >= 0) {
            if (playState == android.media.session.PlaybackState.STATE_PLAYING) {
                long updateTime = state.getLastPositionUpdateTime();
                if (updateTime > 0) {
                    long elapsedSinceUpdate = nowMs - updateTime;
                    // Only extrapolate with sensible gaps (< 30s).
                    if (elapsedSinceUpdate > 0 && elapsedSinceUpdate < 30_000) {
                        float speed = state.getPlaybackSpeed();
                        if (speed <= 0) speed = 1.0f;
                        playbackPositionMs += (long)(elapsedSinceUpdate * speed);
                    }
                }
            }
            if (currentDurationMs > 0 && playbackPositionMs > currentDurationMs) {
                playbackPositionMs = currentDurationMs;
            }
            lastPositionMs = playbackPositionMs;
            lastPositionTimestamp = nowMs;
        }

        // During a user-action cooldown, hold the play state and progress pushes until
        // the reported state matches the user's expected state.
        if (nowMs < sUserActionCooldownUntil) {
            boolean stateMatchesExpected = canUsePlaybackPosition && (incomingPlaying == sExpectedPlayState);
            if (stateMatchesExpected) {
                // State has caught up to what the user asked for — we can accept updates again.
                sUserActionCooldownUntil = 0;
            } else {
                // Keep the locked play state.
                incomingPlaying = isPlaying;
            }
        }
        isPlaying = incomingPlaying;
        if (currentOverlayView != null) {
            currentOverlayView.updatePlayState(isPlaying);
            // Progress is pushed only outside the cooldown. It prefers resolveLivePositionMs and
            // otherwise uses the position this state just gave.
            if (canUsePlaybackPosition && nowMs >= sUserActionCooldownUntil) {
                long posMs = resolveLivePositionMs();
                if (posMs >= 0) {
                    currentOverlayView.updateProgress(posMs / 1000.0, currentDurationMs / 1000.0);
                } else if (playbackPositionMs >= 0) {
                    currentOverlayView.updateProgress(playbackPositionMs / 1000.0, currentDurationMs / 1000.0);
                }
            }
        }
    }

    /**
     * Called when the media session metadata changes.
     * Handles ALL track info: cover, title, artist, duration.
     */
    public static void onMediaMetadataChanged(android.media.MediaMetadata metadata) {
        // Only a track change is pushed from here: metadata for the track already dispatched
        // returns early, and onSpotifyTrack supplies the richer payload. A new track resets the
        // lyrics and position state, and the built payload is cached and sent to the view.
        if (metadata == null) return;
        try {
            String trackUri = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
            // Once a track has been dispatched, a different id that is not a playable track,
            // episode or local URI is swapped for the dispatched one, and the same-track check
            // below then returns.
            if (trackUri != null && !trackUri.isEmpty()
                    && sLastDispatchedTrackUri != null && !sLastDispatchedTrackUri.isEmpty()
                    && !sameTrack(trackUri, sLastDispatchedTrackUri)
                    && !isPlayableMediaId(trackUri)) {
                // Non-playable session ids should not create a new WebView track
                // identity. Keep the canonical track stable.
                trackUri = sLastDispatchedTrackUri;
            }
            long dur = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            // Duration is taken before the early returns, so it updates even for metadata that is
            // otherwise ignored.
            if (dur > 0) currentDurationMs = dur;

            // An empty id after a track has been dispatched is ignored; with nothing dispatched
            // yet, the payload still goes out with an empty uri.
            if (trackUri == null || trackUri.isEmpty()) {
                if (sLastDispatchedTrackUri != null && !sLastDispatchedTrackUri.isEmpty()) {
                    return;
                }
            }

            if (trackUri != null && !trackUri.isEmpty()
                    && sameTrack(trackUri, sLastDispatchedTrackUri)) {
                return;
            }
            // Identity state is reset only when the id also differs from the last payload, so a
            // payload already carrying this track does not clear its lyrics.
            if (trackUri != null && !trackUri.isEmpty() && (lastTrackJson == null
                    || !sameTrack(trackUri, lastTrackJson.optString("uri")))) {
                sLastDispatchedTrackUri = trackUri;
                sLastDispatchedArtworkUrl = "";
                sLastDispatchedQualityTier = "";
                lastLyricsJson = null;
                lastLyricsTrackUri = null;
                lastLyricsProvider = "";
                lastLyricsTier = "";
                scheduleTrackStartCalibration();
                long calibratedMs = resolveLivePositionMs();
                // The calibrated position is used only if it is within the first 5 s; for example
                // 200000 ms still reported from the old track becomes 0.
                lastPositionMs = (calibratedMs >= 0 && calibratedMs <= 5000) ? calibratedMs : 0;
                lastPositionTimestamp = android.os.SystemClock.elapsedRealtime();
                // An empty lyrics array clears the previous track's lines until new lyrics arrive.
                if (currentOverlayView != null) currentOverlayView.updateLyrics("[]");
            }

            CharSequence titleCs = metadata.getText(MediaMetadata.METADATA_KEY_TITLE);
            CharSequence artistCs = metadata.getText(MediaMetadata.METADATA_KEY_ARTIST);
            CharSequence albumCs = metadata.getText(MediaMetadata.METADATA_KEY_ALBUM);

            String title = titleCs != null ? titleCs.toString() : "";
            String artist = artistCs != null ? artistCs.toString() : "";
            String album = albumCs != null ? albumCs.toString() : "";

            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("artist", artist);
            json.put("album", album);
            json.put("uri", trackUri != null ? trackUri : "");
            json.put("durationSec", currentDurationMs / 1000.0);
            json.put("positionSec", Math.max(0, lastPositionMs) / 1000.0);
            json.put("isPlaying", isPlaying);
            json.put("isShuffle", sLastShuffle);
            json.put("repeatMode", sLastRepeat);
            json.put("isSaved", isSaved);

            // Try to get cover art URL from metadata
            String artworkUrl = metadata.getString(MediaMetadata.METADATA_KEY_ART_URI);
            // Art URI first, then album art URI; neither means no artworkUrl key.
            if (TextUtils.isEmpty(artworkUrl)) {
                artworkUrl = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
            }
            if (!TextUtils.isEmpty(artworkUrl)) {
                json.put("artworkUrl", artworkUrl);
                // The colour is added only when the artwork cache already has one for this URL.
                int[] rgb = ArtworkCache.getVibrantRgb(artworkUrl);
                if (rgb != null) {
                    json.put("dominantRgb", rgb[0] + "," + rgb[1] + "," + rgb[2]);
                    json.put("dominantHex", String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]));
                }
            }

            // Fields only the rich payload provides are carried over from the last payload, but
            // only for the exact same uri string.
            if (lastTrackJson != null && trackUri != null && !trackUri.isEmpty()
                    && trackUri.equals(lastTrackJson.optString("uri"))) {
                if (!json.has("artistUri") && lastTrackJson.has("artistUri"))
                    json.put("artistUri", lastTrackJson.optString("artistUri"));
                if (!json.has("albumUri") && lastTrackJson.has("albumUri"))
                    json.put("albumUri", lastTrackJson.optString("albumUri"));
                if (!json.has("contextUri") && lastTrackJson.has("contextUri"))
                    json.put("contextUri", lastTrackJson.optString("contextUri"));
                if (!json.has("color") && lastTrackJson.has("color"))
                    json.put("color", lastTrackJson.optString("color"));
                if (!json.has("dominantRgb") && lastTrackJson.has("dominantRgb"))
                    json.put("dominantRgb", lastTrackJson.optString("dominantRgb"));
                if (!json.has("dominantHex") && lastTrackJson.has("dominantHex"))
                    json.put("dominantHex", lastTrackJson.optString("dominantHex"));
                if (!json.has("qualityTier") && lastTrackJson.has("qualityTier"))
                    json.put("qualityTier", lastTrackJson.optString("qualityTier"));
                if (!json.has("qualityLabel") && lastTrackJson.has("qualityLabel"))
                    json.put("qualityLabel", lastTrackJson.optString("qualityLabel"));
                if (!json.has("isDelimiter") && lastTrackJson.has("isDelimiter"))
                    json.put("isDelimiter", lastTrackJson.optBoolean("isDelimiter"));
                if (!json.has("isDj") && lastTrackJson.has("isDj"))
                    json.put("isDj", lastTrackJson.optBoolean("isDj"));
            }

            // Without a carried-over value, a DJ or spoken item is detected from the artist or
            // title names or a delimiter or interstitial uri.
            if (!json.has("isDelimiter")) {
                boolean isDjMetadata = (artist != null && (artist.equalsIgnoreCase("DJ")
                        || artist.equalsIgnoreCase("DJ X") || artist.equalsIgnoreCase("Spotify DJ")))
                        || (title != null && (title.equalsIgnoreCase("DJ")
                        || title.equalsIgnoreCase("DJ X")))
                        || (trackUri != null && (trackUri.contains(":delimiter:")
                        || trackUri.contains(":interstitial:")));
                json.put("isDelimiter", isDjMetadata);
            }

            // The DJ session flag extends the delimiter test with a fixed id string matched in the
            // track uri or the context uri; the context falls back to the last payload's for the
            // same uri.
            if (!json.has("isDj")) {
                String ctx = json.optString("contextUri", "");
                if (TextUtils.isEmpty(ctx) && lastTrackJson != null && trackUri != null
                        && !trackUri.isEmpty()
                        && trackUri.equals(lastTrackJson.optString("uri"))) {
                    ctx = lastTrackJson.optString("contextUri", "");
                }
                boolean isDjContext = json.optBoolean("isDelimiter", false)
                        || (artist != null && (artist.equalsIgnoreCase("DJ")
                        || artist.equalsIgnoreCase("DJ X") || artist.equalsIgnoreCase("Spotify DJ")))
                        || (title != null && (title.equalsIgnoreCase("DJ")
                        || title.equalsIgnoreCase("DJ X")))
                        || (trackUri != null && (trackUri.contains(":delimiter:")
                        || trackUri.contains(":interstitial:")
                        || trackUri.contains("37i9dQZF1EYkqdzj48dyYq")))
                        || (!TextUtils.isEmpty(ctx) && ctx.contains("37i9dQZF1EYkqdzj48dyYq"));
                json.put("isDj", isDjContext);
            }

            // Becomes the dispatched artwork, which onArtworkColorExtracted uses to accept colours
            // for this image.
            if (!TextUtils.isEmpty(artworkUrl)) {
                sLastDispatchedArtworkUrl = artworkUrl;
                ArtworkCache.prefetch(artworkUrl);
            }

            cacheTrackMetadata(trackUri, json);

            lastTrackJson = json;
            if (currentOverlayView != null) {
                currentOverlayView.updateTrack(json);
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] onMediaMetadataChanged error: " + t);
        }
    }

    /**
     * Bridges rich track data (lossless, color, contextUri, artistUri, artworkUrl) from Spotify.
     */
    public static void onSpotifyTrack(SpotifyTrack track) {
        // Returns early only when uri, artwork and quality tier all match what was dispatched;
        // duration and saved state are applied before that check. A new track also resets lyrics
        // and position and starts calibration.
        if (track == null) return;
        try {
            String artworkUrl = "";
            // Normalises the image id: "spotify:image:abc" becomes "abc", "a:b:abc" becomes "abc",
            // an http URL is kept, and any bare id is prefixed with the image host's base URL.
            if (track.imageId != null && !track.imageId.isEmpty()) {
                String id = track.imageId;
                if (id.startsWith("spotify:image:")) id = id.substring("spotify:image:".length());
                else if (id.contains(":") && !id.startsWith("http")) {
                    String[] parts = id.split(":");
                    id = parts[parts.length - 1];
                }
                artworkUrl = id.startsWith("http") ? id : "https://i.scdn.co/image/" + id;
            }
            String trackUri = track.uri != null ? track.uri : "";
            // A missing tier counts as VERY_HIGH, which also decides the label below.
            String qualityTier = track.qualityTier != null ? track.qualityTier : "VERY_HIGH";
            boolean sameTrack = sameTrack(trackUri, sLastDispatchedTrackUri);
            boolean sameVisualTrack = sameTrack
                    && artworkUrl.equals(sLastDispatchedArtworkUrl)
                    && qualityTier.equals(sLastDispatchedQualityTier);
            if (track.duration > 0) currentDurationMs = track.duration;
            if (track.saved != isSaved) {
                // Called only on a change, so it updates cache and view without a redundant push.
                onSavedChanged(track.saved);
            }

            if (sameVisualTrack) {
                return;
            }
            sLastDispatchedTrackUri = trackUri;
            sLastDispatchedArtworkUrl = artworkUrl;
            sLastDispatchedQualityTier = qualityTier;
            if (!sameTrack) {
                lastLyricsJson = null;
                lastLyricsTrackUri = null;
                lastLyricsProvider = "";
                lastLyricsTier = "";
                scheduleTrackStartCalibration();
                long calibratedMs = resolveLivePositionMs();
                long reportedMs = Math.max(0, track.position);
                // The calibrated position wins if the reported one is 0 or within 2500 ms of it.
                // Example: calibrated 1200, reported 900 gives 1200; calibrated 95000 from the old
                // track, reported 300 gives 300.
                lastPositionMs = calibratedMs >= 0 && (reportedMs == 0 || Math.abs(calibratedMs - reportedMs) < 2500)
                        ? calibratedMs
                        : reportedMs;
                lastPositionTimestamp = android.os.SystemClock.elapsedRealtime();
            }

            JSONObject json = new JSONObject();
            json.put("title", track.title != null ? track.title : "");
            json.put("artist", track.artist != null ? track.artist : "");
            json.put("album", track.album != null ? track.album : "");
            json.put("artistUri", track.artistUri != null ? track.artistUri : "");
            json.put("albumUri", track.albumUri != null ? track.albumUri : "");
            json.put("contextUri", track.contextUri != null ? track.contextUri : "");
            // Mirrors the delimiter test in onMediaMetadataChanged, with the track's own delimiter
            // flag added.
            boolean isDjItem = track.isDelimiter
                    || (track.artist != null && (track.artist.equalsIgnoreCase("DJ")
                        || track.artist.equalsIgnoreCase("DJ X") || track.artist.equalsIgnoreCase("Spotify DJ")))
                    || (track.title != null && (track.title.equalsIgnoreCase("DJ")
                        || track.title.equalsIgnoreCase("DJ X")))
                    || (track.uri != null && (track.uri.contains(":delimiter:")
                        || track.uri.contains(":interstitial:")));
            json.put("isDelimiter", isDjItem);
            json.put("isDj", isDjItem
                    || (track.uri != null && track.uri.contains("37i9dQZF1EYkqdzj48dyYq"))
                    || (track.contextUri != null && track.contextUri.contains("37i9dQZF1EYkqdzj48dyYq")));
            json.put("uri", trackUri);
            if (!artworkUrl.isEmpty()) {
                json.put("artworkUrl", artworkUrl);
                ArtworkCache.prefetch(artworkUrl);
            }
            // If the artwork cache has no next image, the first upcoming queue item's artwork is
            // used; either one is prefetched.
            String nextArtworkUrl = ArtworkCache.getNextArtworkUrl();
            if (TextUtils.isEmpty(nextArtworkUrl)) {
                synchronized (sFullUpcomingTracks) {
                    if (!sFullUpcomingTracks.isEmpty()) {
                        nextArtworkUrl = sFullUpcomingTracks.get(0).optString("artworkUrl", "");
                    }
                }
            }
            if (!TextUtils.isEmpty(nextArtworkUrl)) ArtworkCache.prefetch(nextArtworkUrl);
            json.put("nextArtworkUrl", nextArtworkUrl != null ? nextArtworkUrl : "");
            json.put("prevArtworkUrl", ArtworkCache.getPrevArtworkUrl());
            if (track.audioFormat != null && !track.audioFormat.isEmpty()) {
                json.put("audioFormat", track.audioFormat);
            }

            // For the same track the live position is read again; for a new one the value set
            // above is used. With no live source, the track's reported position becomes the new
            // base.
            long positionMs = sameTrack ? resolveLivePositionMs() : lastPositionMs;
            if (positionMs < 0) {
                positionMs = Math.max(0, track.position);
                lastPositionMs = positionMs;
                lastPositionTimestamp = android.os.SystemClock.elapsedRealtime();
            }
            isSaved = track.saved;

            json.put("durationSec", currentDurationMs / 1000.0);
            json.put("positionSec", Math.max(0, positionMs) / 1000.0);
            json.put("isPlaying", isPlaying);
            json.put("isShuffle", sLastShuffle);
            json.put("repeatMode", sLastRepeat);
            json.put("isSaved", track.saved);
            json.put("isLiked", track.saved);
            
            json.put("isLossless", track.isLossless);
            json.put("bitDepth", track.bitDepth);
            json.put("qualityTier", qualityTier);
            
            // An explicit label wins; otherwise the tier maps to a display name, with unknown
            // tiers shown as "Very High".
            String label = track.qualityLabel != null ? track.qualityLabel : 
                           qualityTier.equals("LOSSLESS") ? "LOSSLESS" : 
                           qualityTier.equals("HIGH") ? "High" : 
                           qualityTier.equals("NORMAL") ? "Normal" : 
                           qualityTier.equals("LOW") ? "Low" : "Very High";
            json.put("qualityLabel", label);

            json.put("color", track.color != null ? track.color : "");
            // The artwork cache colour wins. Otherwise track.color is parsed: "#..." by
            // parseColor, 6 or 8 hex digits by parseColor with a "#" added, falling back to hex
            // parsing, anything else as a decimal int. Example "336699" gives 51,102,153 and
            // "#336699". A parse failure leaves out both keys.
            int[] rgb = ArtworkCache.getVibrantRgb(artworkUrl);
            if (rgb != null) {
                json.put("dominantRgb", rgb[0] + "," + rgb[1] + "," + rgb[2]);
                json.put("dominantHex", String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2]));
            } else if (track.color != null && !track.color.isEmpty()) {
                try {
                    String hex = track.color.trim();
                    int parsed;
                    if (hex.startsWith("#")) {
                        parsed = android.graphics.Color.parseColor(hex);
                    } else if (hex.length() == 6 || hex.length() == 8) {
                        try { parsed = android.graphics.Color.parseColor("#" + hex); }
                        catch (Throwable t2) { parsed = (int) Long.parseLong(hex, 16); }
                    } else {
                        parsed = (int) Long.parseLong(hex);
                    }
                    // Drop alpha; keep the RGB channels.
                    int r = (parsed >> 16) & 0xFF, g = (parsed >> 8) & 0xFF, b = parsed & 0xFF;
                    json.put("dominantRgb", r + "," + g + "," + b);
                    json.put("dominantHex", String.format("#%02x%02x%02x", r, g, b));
                } catch (Throwable ignore) {}
            }

            cacheTrackMetadata(trackUri, json);
            lastTrackJson = json;
            if (currentOverlayView != null) {
                currentOverlayView.updateTrack(json);
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] onSpotifyTrack error: " + t);
        }
    }

    /**
     * Called with a fresh playback position and duration.
     */
    public static void onPlaybackProgress(long positionMs, long durationMs) {
        // Zero or negative durations keep the previous one. The position is clamped to
        // 0..duration: -50 becomes 0, and 190000 with duration 180000 becomes 180000.
        if (durationMs > 0) currentDurationMs = durationMs;
        long clamped = Math.max(0, positionMs);
        if (currentDurationMs > 0 && clamped > currentDurationMs) {
            clamped = currentDurationMs;
        }
        lastPositionMs = clamped;
        lastPositionTimestamp = android.os.SystemClock.elapsedRealtime();
        if (currentOverlayView != null) {
            currentOverlayView.updateProgress(clamped / 1000.0, currentDurationMs / 1000.0);
        }
    }

    /**
     * Called when the native play state changes.
     * @param playing true if playing, false if paused
     */
    public static void onPlayStateChanged(boolean playing) {
        onPlayStateChanged(playing, false);
    }

    /**
     * @param playing the play state
     * @param isOptimistic if true, this is our own optimistic update — set the expected state
     *                     so native echoes can confirm/deny it
     */
    public static void onPlayStateChanged(boolean playing, boolean isOptimistic) {
        // Optimistic calls record the expected state and apply it at once. Native calls during the
        // cooldown are dropped while they contradict it; a matching one ends the cooldown.
        if (isOptimistic) {
            sExpectedPlayState = playing;
        } else if (android.os.SystemClock.elapsedRealtime() < sUserActionCooldownUntil) {
            if (playing != sExpectedPlayState) {
                // Native state still contradicts the expected one — ignore it
                return;
            }
            // State caught up to what we expect — we can accept updates again
            sUserActionCooldownUntil = 0;
        }
        isPlaying = playing;
        if (currentOverlayView != null) {
            currentOverlayView.updatePlayState(playing);
        }
    }

    /**
     * Records the native value with a timestamp, then makes it current in the cache, the last
     * payload and the view.
     */
    public static void onShuffleChanged(boolean shuffleOn) {
        sLastNativeShuffle = shuffleOn;
        sNativeShuffleObservedAt = android.os.SystemClock.elapsedRealtime();
        sLastShuffle = shuffleOn;
        try { if (lastTrackJson != null) lastTrackJson.put("isShuffle", shuffleOn); } catch (Throwable ignored) {}
        if (currentOverlayView != null) currentOverlayView.updateShuffle(shuffleOn);
    }

    /**
     * Changes only the shown value, keeping the native record, so revertShuffleToNative can undo
     * it.
     */
    public static void onOptimisticShuffleChanged(boolean shuffleOn) {
        sLastShuffle = shuffleOn;
        try { if (lastTrackJson != null) lastTrackJson.put("isShuffle", shuffleOn); } catch (Throwable ignored) {}
        if (currentOverlayView != null) currentOverlayView.updateShuffle(shuffleOn);
    }

    /**
     * Restores the last native value everywhere the optimistic one was written.
     */
    public static void revertShuffleToNative() {
        sLastShuffle = sLastNativeShuffle;
        try { if (lastTrackJson != null) lastTrackJson.put("isShuffle", sLastNativeShuffle); } catch (Throwable ignored) {}
        if (currentOverlayView != null) currentOverlayView.updateShuffle(sLastNativeShuffle);
    }

    /**
     * Same split as shuffle: native record and timestamp first, then the shown value.
     */
    public static void onRepeatChanged(int repeatMode) {
        sLastNativeRepeat = repeatMode;
        sNativeRepeatObservedAt = android.os.SystemClock.elapsedRealtime();
        sLastRepeat = repeatMode;
        try { if (lastTrackJson != null) lastTrackJson.put("repeatMode", repeatMode); } catch (Throwable ignored) {}
        if (currentOverlayView != null) currentOverlayView.updateRepeat(repeatMode);
    }

    /**
     * Like onOptimisticShuffleChanged, this leaves the native record alone.
     */
    public static void onOptimisticRepeatChanged(int repeatMode) {
        sLastRepeat = repeatMode;
        try { if (lastTrackJson != null) lastTrackJson.put("repeatMode", repeatMode); } catch (Throwable ignored) {}
        if (currentOverlayView != null) currentOverlayView.updateRepeat(repeatMode);
    }

    public static void revertRepeatToNative() {
        sLastRepeat = sLastNativeRepeat;
        try { if (lastTrackJson != null) lastTrackJson.put("repeatMode", sLastNativeRepeat); } catch (Throwable ignored) {}
        if (currentOverlayView != null) currentOverlayView.updateRepeat(sLastNativeRepeat);
    }

    /**
     * Both isSaved and isLiked are patched so payload readers using either key stay consistent.
     */
    public static void onSavedChanged(boolean saved) {
        isSaved = saved;
        try { if (lastTrackJson != null) { lastTrackJson.put("isSaved", saved); lastTrackJson.put("isLiked", saved); } } catch (Throwable ignored) {}
        if (currentOverlayView != null) currentOverlayView.updateSaved(saved);
    }

    public static void onDeviceChanged(String deviceName) {
        if (!TextUtils.isEmpty(deviceName)) {
            sLastDeviceName = deviceName;
            if (currentOverlayView != null) currentOverlayView.updateDevice(deviceName);
        }
    }

    /**
     * Refreshes the cover art in the WebView UI without waiting for the next metadata broadcast.
     */
    public static void updateArtworkUrl(String newArtworkUrl) {
        // Patches the last payload and the view; sLastDispatchedArtworkUrl is left as is, so
        // onArtworkColorExtracted matches this URL through lastTrackJson.
        if (TextUtils.isEmpty(newArtworkUrl)) return;
        try {
            if (lastTrackJson != null) {
                lastTrackJson.put("artworkUrl", newArtworkUrl);
            }
        } catch (Throwable ignored) {}
        if (currentOverlayView != null) {
            currentOverlayView.updateArtwork(newArtworkUrl);
        }
    }

    /**
     * Returns the current track URI being tracked by the overlay.
     */
    public static String getLastTrackUri() {
        // Reads the last track payload, so it returns "" before any payload has been built.
        return (lastTrackJson != null && lastTrackJson.has("uri"))
            ? lastTrackJson.optString("uri") : "";
    }

    public static boolean isPlaying() { return isPlaying; }
    public static String getLastQueueJson() { return sLastQueueJson; }

    /**
     * Cache lyrics JSON and deliver it to the WebView.
     */
    public static void onLyricsLoaded(String lyricsJson) { onLyricsLoaded(null, lyricsJson); }

    /**
     * A null or empty uri keeps the previous lyrics owner. Null lyrics are cached but not pushed.
     */
    public static void onLyricsLoaded(String trackUri, String lyricsJson) {
        if (trackUri != null && !trackUri.isEmpty()) lastLyricsTrackUri = trackUri;
        lastLyricsJson = lyricsJson;
        if (currentOverlayView != null && lyricsJson != null) {
            currentOverlayView.updateLyrics(lyricsJson);
        }
    }

    /**
     * Matches equal strings, or equal keys from trackKey. Example: "spotify:track:abc?si=1" and
     * "spotify:track:abc" both give "abc", so they match. An empty key never matches, and null
     * never matches.
     */
    static boolean sameTrack(String a, String b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        String ka = trackKey(a), kb = trackKey(b);
        return !ka.isEmpty() && ka.equals(kb);
    }

    /**
     * Only track, episode and local ids count as playable; other session ids are not allowed to
     * replace the dispatched track.
     */
    private static boolean isPlayableMediaId(String id) {
        return id != null && (id.startsWith("spotify:track:")
                || id.startsWith("spotify:episode:")
                || id.startsWith("spotify:local:"));
    }

    /**
     * Returns the id after "spotify:track:" up to the first ?, /, :, & or #; "spotify:track:abc:x"
     * gives "abc". A string without that prefix comes back trimmed and whole.
     */
    private static String trackKey(String raw) {
        if (raw == null) return "";
        String uri = raw.trim();
        String marker = "spotify:track:";
        int i = uri.indexOf(marker);
        if (i < 0) return uri;
        String tail = uri.substring(i + marker.length());
        int end = tail.length();
        for (int j = 0; j < tail.length(); j++) {
            char ch = tail.charAt(j);
            if (ch == '?' || ch == '/' || ch == ':' || ch == '&' || ch == '#') { end = j; break; }
        }
        return tail.substring(0, end);
    }

    /**
     * Cleared on each track change and replayed by syncCurrentTrack along with the cached lyrics.
     */
    private static volatile String lastLyricsProvider = "";
    private static volatile String lastLyricsTier = "";

    /**
     * JSONObject.quote turns the values into escaped string literals, so the script stays valid
     * whatever they contain.
     */
    public static void onLyricsSource(String provider, String tier) {
        lastLyricsProvider = provider == null ? "" : provider;
        lastLyricsTier = tier == null ? "" : tier;
        if (currentOverlayView == null) return;
        String js = "if(window.onLyricsSource)window.onLyricsSource("
                + JSONObject.quote(lastLyricsProvider) + "," + JSONObject.quote(lastLyricsTier) + ");";
        currentOverlayView.evaluate(js);
    }

    /**
     * Cached track metadata, keyed by Spotify URI, used to fill gaps in later payloads
     * (album/albumUri/artworkUrl/duration etc.).
     */
    private static final class TrackMetadataSnapshot {
        final String title;
        final String artist;
        final String album;
        final String artistUri;
        final String albumUri;
        final String contextUri;
        final String artworkUrl;
        final long durationMs;

        TrackMetadataSnapshot(String title, String artist, String album,
                              String artistUri, String albumUri, String contextUri,
                              String artworkUrl, long durationMs) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.artistUri = artistUri;
            this.albumUri = albumUri;
            this.contextUri = contextUri;
            this.artworkUrl = artworkUrl;
            this.durationMs = durationMs;
        }
    }

    /** LRU cache of recent track metadata, keyed by uri. Bounded to avoid unbounded memory growth. */
    private static final int MAX_TRACK_METADATA_CACHE = 2000;
    /**
     * Access order is on, so each get marks an entry as recent, and removeEldestEntry drops the
     * least recently used once there are more than 2000. Because get also reorders, every access
     * holds the map's lock.
     */
    private static final java.util.Map<String, TrackMetadataSnapshot> sTrackMetadataCache =
        new java.util.LinkedHashMap<String, TrackMetadataSnapshot>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<String, TrackMetadataSnapshot> eldest) {
                return size() > MAX_TRACK_METADATA_CACHE;
            }
        };

    /**
     * Empty counts like null, and the result is never null.
     */
    private static String firstNonEmpty(String a, String b) {
        if (!TextUtils.isEmpty(a)) return a;
        return b != null ? b : "";
    }

    /**
     * Converts the payload's seconds back to milliseconds; 213.457 s gives 213457 ms.
     */
    private static void cacheTrackMetadata(String uri, JSONObject json) {
        if (TextUtils.isEmpty(uri) || json == null) return;
        cacheTrackMetadataFields(
            uri,
            json.optString("title", ""),
            json.optString("artist", ""),
            json.optString("album", ""),
            json.optString("artistUri", ""),
            json.optString("albumUri", ""),
            json.optString("contextUri", ""),
            json.optString("artworkUrl", ""),
            Math.round(json.optDouble("durationSec", 0) * 1000)
        );
    }

    private static void cacheTrackMetadataFields(String uri, String title, String artist,
                                                 String album, String artistUri, String albumUri,
                                                 String contextUri, String artworkUrl, long durationMs) {
        // Entries with no title, artist, artwork or duration are not stored, so an empty
        // placeholder cannot add a useless entry.
        if (TextUtils.isEmpty(uri)) return;
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist) && TextUtils.isEmpty(artworkUrl) && durationMs <= 0) {
            return;
        }
        synchronized (sTrackMetadataCache) {
            TrackMetadataSnapshot existing = sTrackMetadataCache.get(uri);
            // Merging keeps earlier values that a later payload leaves empty; for example queue
            // metadata without an album keeps one seen earlier.
            if (existing != null) {
                // Merge: prefer incoming non-empty values, fall back to cached ones.
                TrackMetadataSnapshot merged = new TrackMetadataSnapshot(
                    firstNonEmpty(title, existing.title),
                    firstNonEmpty(artist, existing.artist),
                    firstNonEmpty(album, existing.album),
                    firstNonEmpty(artistUri, existing.artistUri),
                    firstNonEmpty(albumUri, existing.albumUri),
                    firstNonEmpty(contextUri, existing.contextUri),
                    firstNonEmpty(artworkUrl, existing.artworkUrl),
                    durationMs > 0 ? durationMs : existing.durationMs
                );
                sTrackMetadataCache.put(uri, merged);
            } else {
                TrackMetadataSnapshot snap = new TrackMetadataSnapshot(
                    title != null ? title : "",
                    artist != null ? artist : "",
                    album != null ? album : "",
                    artistUri != null ? artistUri : "",
                    albumUri != null ? albumUri : "",
                    contextUri != null ? contextUri : "",
                    artworkUrl != null ? artworkUrl : "",
                    Math.max(0, durationMs)
                );
                sTrackMetadataCache.put(uri, snap);
            }
        }
    }

    /** Fill any empty fields on a per-item JSONObject from the metadata cache. Never overwrites non-empty. */
    private static void enrichTrackJsonFromCache(JSONObject obj) {
        if (obj == null) return;
        String uri = obj.optString("uri", "");
        if (TextUtils.isEmpty(uri)) return;
        TrackMetadataSnapshot c;
        synchronized (sTrackMetadataCache) {
            c = sTrackMetadataCache.get(uri);
        }
        if (c == null) return;
        try {
            if (TextUtils.isEmpty(obj.optString("title", "")) && !TextUtils.isEmpty(c.title))
                obj.put("title", c.title);
            if (TextUtils.isEmpty(obj.optString("artist", "")) && !TextUtils.isEmpty(c.artist))
                obj.put("artist", c.artist);
            if (TextUtils.isEmpty(obj.optString("album", "")) && !TextUtils.isEmpty(c.album))
                obj.put("album", c.album);
            if (TextUtils.isEmpty(obj.optString("artistUri", "")) && !TextUtils.isEmpty(c.artistUri))
                obj.put("artistUri", c.artistUri);
            if (TextUtils.isEmpty(obj.optString("albumUri", "")) && !TextUtils.isEmpty(c.albumUri))
                obj.put("albumUri", c.albumUri);
            if (TextUtils.isEmpty(obj.optString("contextUri", "")) && !TextUtils.isEmpty(c.contextUri))
                obj.put("contextUri", c.contextUri);
            if (TextUtils.isEmpty(obj.optString("artworkUrl", "")) && !TextUtils.isEmpty(c.artworkUrl))
                obj.put("artworkUrl", c.artworkUrl);
            if (obj.optLong("durationMs", 0) <= 0 && c.durationMs > 0) {
                obj.put("durationMs", c.durationMs);
                obj.put("durationSec", c.durationMs / 1000.0);
            }
        } catch (Throwable ignored) {}
    }

    public static String getLastDeviceName() { return sLastDeviceName; }
    public static boolean getLastNativeShuffle() { return sLastNativeShuffle; }
    /**
     * These timestamps show when the native shuffle and repeat values were last seen.
     */
    public static long getNativeShuffleObservedAt() { return sNativeShuffleObservedAt; }
    public static int getLastNativeRepeat() { return sLastNativeRepeat; }
    public static long getNativeRepeatObservedAt() { return sNativeRepeatObservedAt; }

    // -----------------------------------------------------------------------
    // Native Queue Mutation Support via SetQueueCommand
    // -----------------------------------------------------------------------

    // Upcoming queue as JSON for the web UI, and the matching native track objects
    private static final List<JSONObject> sFullUpcomingTracks = new ArrayList<>();
    private static final List<Object> sNativeNextTracks = new ArrayList<>();
    private static final List<Object> sNativePrevTracks = new ArrayList<>();
    /**
     * Revision of the last native snapshot; passed back with every queue command the dispatcher
     * builds.
     */
    private static volatile String sQueueRevision = "";
    /**
     * Current item of the last player queue or player state; sent as "current" in the queue
     * payload.
     */
    private static volatile JSONObject sCurrentQueueTrack = null;
    
    /**
     * The repository object and its one-argument method that accepts a queue command; found by
     * reflection or registered by a hook.
     */
    private static volatile Object sQueueRepository = null;
    private static volatile Method sQueueDispatchMethod = null;
    private static volatile Method sSetQueueFactory = null;
    private static volatile Class<?> sSetQueueCommandClass = null;
    private static volatile ClassLoader sClassLoader = null;

    // Executor for coalescing rapid queue events
    private static final ScheduledExecutorService QUEUE_SERIALIZER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SpotifyPlus-JsonSerializer");
        t.setDaemon(true);
        return t;
    });
    /**
     * Guards the pending snapshot fields, the scheduled task, and the last-seen references.
     */
    private static final Object sQueueDebounceLock = new Object();
    /**
     * Weak so a seen queue object is not kept alive; getting the same object again is ignored.
     */
    private static WeakReference<Object> sLastPlayerQueueRef = new WeakReference<>(null);
    private static WeakReference<Object> sLastSetQueueCommandRef = new WeakReference<>(null);
    /**
     * Snapshots within 65 ms of each other collapse into one flush.
     */
    private static final long QUEUE_DEBOUNCE_MS = 65L;
    /**
     * The newest unapplied snapshot and whether it is a queue command rather than a player queue;
     * null means nothing pending.
     */
    private static Object sPendingNativeQueueSource = null;
    private static boolean sPendingQueueIsCommand = false;
    private static ScheduledFuture<?> sPendingQueueTask = null;
    
    /**
     * Initialize the SetQueueCommand factory method via reflection.
     * @param commandClass This is SetQueueCommand.class
     * @param classLoader ClassLoader for creating proxies
     */
    public static void initQueueCommandClass(Class<?> commandClass, ClassLoader classLoader) {
        // The factory must be static, return the command class, and take (String, List, List). The
        // first match is kept; without one, dispatching is unavailable.
        if (commandClass == null) return;
        sSetQueueCommandClass = commandClass;
        sClassLoader = classLoader;

        try {
            for (Method m : commandClass.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                if (m.getReturnType() != commandClass) continue;
                Class<?>[] p = m.getParameterTypes();
                if (Arrays.equals(p, new Class<?>[]{String.class, java.util.List.class, java.util.List.class})) {
                    m.setAccessible(true);
                    sSetQueueFactory = m;
                    XposedBridge.log("[SpotifyPro] Found SetQueueCommand factory: " + m);
                    break;
                }
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro] Error finding SetQueueCommand factory: " + t);
        }

        // Also re-resolve the dispatcher if we have a candidate
        if (sQueueRepository != null && sQueueDispatchMethod == null) {
            java.lang.reflect.Method method = findSingleArgumentMethod(sQueueRepository.getClass(), commandClass);
            if (method != null) {
                method.setAccessible(true);
                sQueueDispatchMethod = method;
                XposedBridge.log("[SpotifyPro] Registered queue dispatch method in initQueueCommandClass: " + method + " on " + sQueueRepository.getClass().getName());
            }
        }
    }

    // =========================================================================
    // QUEUE DISPATCHER REGISTRATION
    // =========================================================================

    /**
     * Register the QueueRepository object that receives SetQueueCommand.
     */
    public static void registerQueueRepository(Object queueRepository) {
        // The command class is looked up lazily if still unknown, using the stored loader, then
        // the hooked package's, then the repository's own.
        if (queueRepository == null) return;
        sQueueRepository = queueRepository;

        // Attempt to lazy-load SetQueueCommand reflection if missing
        if (sSetQueueCommandClass == null) {
            ClassLoader cl = sClassLoader;
            if (cl == null) {
                if (References.lpparam != null) cl = References.lpparam.classLoader;
                else cl = queueRepository.getClass().getClassLoader();
            }
            if (cl != null) {
                try {
                    Class<?> cmd = XposedHelpers.findClassIfExists("com.spotify.player.model.command.SetQueueCommand", cl);
                    if (cmd != null) initQueueCommandClass(cmd, cl);
                } catch (Throwable ignored) {}
            }
        }

        // Now register the single-argument dispatch method!
        if (sSetQueueCommandClass != null && sQueueDispatchMethod == null) {
            java.lang.reflect.Method method = findSingleArgumentMethod(queueRepository.getClass(), sSetQueueCommandClass);
            if (method != null) {
                method.setAccessible(true);
                sQueueDispatchMethod = method;
                XposedBridge.log("[SpotifyPro] Registered queue dispatch method: " + method + " on " + queueRepository.getClass().getName());
            }
        }
    }

    /**
     * Lets a hook supply the method directly; a null owner keeps the previous repository.
     */
    public static void registerQueueDispatcher(Object owner, Method method) {
        if (owner != null) sQueueRepository = owner;
        if (method != null) {
            method.setAccessible(true);
            sQueueDispatchMethod = method;
            XposedBridge.log("[SpotifyPro] Registered queue dispatcher directly: " + method + " on " + (owner != null ? owner.getClass().getName() : "null"));
        }
    }

    /**
     * Tries the registered repository and method, then resolves the method on that repository,
     * then searches four levels of the current activity's fields for an object with a matching
     * method. A found object is registered for later calls.
     */
    public static Object getQueueRepository() {
        if (sQueueRepository != null && sQueueDispatchMethod != null) return sQueueRepository;

        if (sQueueRepository != null && sSetQueueCommandClass != null) {
            java.lang.reflect.Method method = findSingleArgumentMethod(sQueueRepository.getClass(), sSetQueueCommandClass);
            if (method != null) {
                method.setAccessible(true);
                sQueueDispatchMethod = method;
                return sQueueRepository;
            }
        }

        // Fallback deep reflection on currentActivity
        Activity activity = References.currentActivity;
        if (activity != null && sSetQueueCommandClass != null) {
            try {
                Object found = findQueueRepository(activity, sSetQueueCommandClass, 4, new IdentityHashMap<>());
                if (found != null) {
                    registerQueueRepository(found);
                    return found;
                }
            } catch (Throwable ignored) {}
        }

        return sQueueRepository;
    }

    /**
     * A depth-first walk over non-static, non-primitive fields, superclasses included. The visited
     * map uses identity, so cycles and shared objects are seen once. The owner itself is tested
     * before the depth and package checks, so objects at depth 0 or from framework packages can
     * still match; only their fields are not walked.
     */
    private static Object findQueueRepository(Object owner, Class<?> commandClass, int depth, IdentityHashMap<Object, Boolean> visited) {
        if (owner == null || depth < 0 || visited.put(owner, Boolean.TRUE) != null) return null;
        if (findSingleArgumentMethod(owner.getClass(), commandClass) != null) return owner;
        if (depth == 0) return null;

        String cn = owner.getClass().getName();
        if (cn.startsWith("java.") || cn.startsWith("android.") || cn.startsWith("io.reactivex.")) return null;

        for (Class<?> cls = owner.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object found = findQueueRepository(f.get(owner), commandClass, depth - 1, visited);
                    if (found != null) return found;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns the first instance method, searching from the subclass upward, whose single
     * parameter is the command class or a subtype; it is made accessible before return.
     */
    private static java.lang.reflect.Method findSingleArgumentMethod(Class<?> type, Class<?> commandClass) {
        for (Class<?> cls = type; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) || p.length != 1) continue;
                if (commandClass.isAssignableFrom(p[0])) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    // =========================================================================
    // NATIVE QUEUE DISPATCHER
    // =========================================================================

    public static boolean dispatchNativeQueueChange() {
        return dispatchNativeQueueChange(null);
    }

    /**
     * Dispatch the current native queue state to the queue repository.
     * @param onDispatchDone optional callback on main thread after the RX stream completes
     * @return true if the dispatch was issued
     */
    public static boolean dispatchNativeQueueChange(final Runnable onDispatchDone) {
        // Lazily loads the factory if needed, snapshots the prev and next native lists, builds a
        // command with the stored revision, and invokes the dispatch method. Returns false if any
        // piece is missing or a step throws.
        try {
            if (sSetQueueFactory == null) {
                // Try lazy initialization if it failed earlier
                ClassLoader cl = sClassLoader;
                if (cl == null) {
                    if (References.lpparam != null) cl = References.lpparam.classLoader;
                }
                
                if (cl != null) {
                    Class<?> cmd = XposedHelpers.findClassIfExists("com.spotify.player.model.command.SetQueueCommand", cl);
                    if (cmd != null) {
                        initQueueCommandClass(cmd, cl);
                    }
                }
            }

            if (sSetQueueFactory == null) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] Cannot dispatch queue: SetQueueCommand factory unavailable");
                return false;
            }

            Object repo = getQueueRepository();
            Method dispatchMethod = sQueueDispatchMethod;
            if (repo == null || dispatchMethod == null) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] Cannot dispatch queue: repo or method null (repo=" + repo + ", method=" + dispatchMethod + ")");
                return false;
            }

            // Copies are taken under each list's lock, so later edits cannot change the lists the
            // command holds.
            java.util.List<Object> nextSnap;
            synchronized (sNativeNextTracks) {
                nextSnap = new ArrayList<>(sNativeNextTracks);
            }
            java.util.List<Object> prevSnap;
            synchronized (sNativePrevTracks) {
                prevSnap = new ArrayList<>(sNativePrevTracks);
            }

            String revision = sQueueRevision != null ? sQueueRevision : "";

            // factory(String revision, List next, List prev)
            Object command = sSetQueueFactory.invoke(null, revision, nextSnap, prevSnap);
            if (command == null) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] SetQueueCommand factory returned null");
                return false;
            }

            // A returned object is subscribed so the command executes and onDispatchDone can wait
            // for it; with none, the callback is posted directly.
            Object result = dispatchMethod.invoke(repo, command);
            if (result != null) {
                subscribeWithRxConsumers(result, onDispatchDone);
            } else if (onDispatchDone != null) {
                mainHandler.post(onDispatchDone);
            }

            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] Successfully dispatched SetQueueCommand ("
                    + nextSnap.size() + " tracks)");
            return true;
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] dispatchNativeQueueChange error: " + t);
            return false;
        }
    }

    /**
     * Subscribe to the Rx stream returned by the queue dispatcher.
     *
     * A 140 ms main-thread deadline runs the callback if completion isn't observed.
     * Typed RxJava3 subscribe(Action, Consumer) or subscribe(Consumer, Consumer) is preferred;
     * a plain subscribe() is the fallback. Errors cancel the callback.
     */
    private static void subscribeWithRxConsumers(Object result, final Runnable onDone) {
        // onDone runs at most once: the compare-and-set allows only the first caller. A 140 ms
        // main-thread timeout runs it if completion is not seen. An error marks it done and
        // cancels the timeout, so onDone never runs. With no onDone there is no timeout.
        if (result == null) return;

        final AtomicBoolean completed = new AtomicBoolean(false);
        final Runnable[] timeoutRef = new Runnable[1];
        final Runnable complete = () -> {
            if (onDone == null) return;
            if (completed.compareAndSet(false, true)) {
                Runnable pending = timeoutRef[0];
                if (pending != null) mainHandler.removeCallbacks(pending);
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    onDone.run();
                } else {
                    mainHandler.post(onDone);
                }
            }
        };
        if (onDone != null) {
            // The timeout is the same completion runnable, so removeCallbacks on it cancels the
            // pending timeout.
            timeoutRef[0] = complete;
            mainHandler.postDelayed(complete, 140);
        }

        try {
            ClassLoader cl = sClassLoader;
            if (cl == null) {
                if (References.lpparam != null) cl = References.lpparam.classLoader;
                else cl = result.getClass().getClassLoader();
            }

            Class<?> consumerCls = XposedHelpers.findClassIfExists("io.reactivex.rxjava3.functions.Consumer", cl);
            Class<?> actionCls = XposedHelpers.findClassIfExists("io.reactivex.rxjava3.functions.Action", cl);
            if (consumerCls != null) {
                // Proxies implement the library's functional interfaces. toString, hashCode and
                // equals are answered here, because they reach the handler too.
                final Object onSuccess = java.lang.reflect.Proxy.newProxyInstance(cl,
                        new Class<?>[] { consumerCls },
                        (p, m, a) -> {
                            switch (m.getName()) {
                                case "accept":
                                    complete.run();
                                    return null;
                                case "toString": return "SpotifyPlusRxConsumer";
                                case "hashCode": return System.identityHashCode(p);
                                case "equals": return p == (a != null && a.length > 0 ? a[0] : null);
                            }
                            return null;
                        });
                final Object onError = java.lang.reflect.Proxy.newProxyInstance(cl,
                        new Class<?>[] { consumerCls },
                        (p, m, a) -> {
                            switch (m.getName()) {
                                case "accept":
                                    completed.set(true);
                                    Runnable pending = timeoutRef[0];
                                    if (pending != null) mainHandler.removeCallbacks(pending);
                                    if (a != null && a.length > 0 && a[0] != null) {
                                        XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] Queue dispatch error: " + a[0]);
                                    }
                                    return null;
                                case "toString": return "SpotifyPlusRxErrorConsumer";
                                case "hashCode": return System.identityHashCode(p);
                                case "equals": return p == (a != null && a.length > 0 ? a[0] : null);
                            }
                            return null;
                        });
                if (actionCls != null) {
                    Method actionSubscribe = null;
                    try {
                        // subscribe(Action, Consumer) is found on completion-style types;
                        // completion arrives through run.
                        actionSubscribe = result.getClass().getMethod("subscribe", actionCls, consumerCls);
                    } catch (NoSuchMethodException ignored) {}
                    if (actionSubscribe != null) {
                        Object onComplete = java.lang.reflect.Proxy.newProxyInstance(cl,
                            new Class<?>[] { actionCls },
                            (p, m, a) -> {
                                switch (m.getName()) {
                                    case "run":
                                        complete.run();
                                        return null;
                                    case "toString": return "SpotifyPlusRxAction";
                                    case "hashCode": return System.identityHashCode(p);
                                    case "equals": return p == (a != null && a.length > 0 ? a[0] : null);
                                }
                                return null;
                            });
                        actionSubscribe.invoke(result, onComplete, onError);
                        return;
                    }
                }

                Method consumerSubscribe = null;
                try {
                    // subscribe(Consumer, Consumer) covers result-style types; completion arrives
                    // through accept.
                    consumerSubscribe = result.getClass().getMethod("subscribe", consumerCls, consumerCls);
                } catch (NoSuchMethodException ignored) {}
                if (consumerSubscribe != null) {
                    consumerSubscribe.invoke(result, onSuccess, onError);
                    return;
                }
            }

            // Plain subscribe still executes the command; completion is then only signalled by the
            // 140 ms timeout.
            XposedHelpers.callMethod(result, "subscribe");
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] subscribeWithRxConsumers error: " + t);
            // After a failure partway through, a plain subscribe is tried, so the command still
            // runs.
            try {
                XposedHelpers.callMethod(result, "subscribe");
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Update the lyric delay setting in the web view.
     */
    public static void updateLyricDelay(int delayMs) {
        // These setters only forward to a live view; nothing is cached here, so a view created
        // later does not get these values from this class.
        if (currentOverlayView != null) currentOverlayView.updateLyricDelay(delayMs);
    }

    /**
     * Update the dotMatrix setting in the web view.
     */
    public static void updateDotMatrix(boolean enabled) {
        if (currentOverlayView != null) currentOverlayView.updateDotMatrix(enabled);
    }

    public static void updateNewLyricsAnimation(boolean enabled) {
        if (currentOverlayView != null) currentOverlayView.updateNewLyricsAnimation(enabled);
    }

    public static void updateLiquidGlassInterface(boolean enabled) {
        if (currentOverlayView != null) currentOverlayView.updateLiquidGlassInterface(enabled);
    }

    public static void updateFastV2(boolean enabled) {
        if (currentOverlayView != null) currentOverlayView.updateFastV2(enabled);
    }

    /**
     * Get the last known live position. If currently playing, adds elapsed
     * wall-clock time since the last position update so the clock stays smooth.
     */
    public static long getLastPositionMs() {
        // Same rules as syncPlaybackPosition: live source first, otherwise the cached position
        // plus play time under 30 s, clamped to duration.
        long livePositionMs = resolveLivePositionMs();
        if (livePositionMs >= 0) return livePositionMs;

        long now = android.os.SystemClock.elapsedRealtime();
        long posMs = Math.max(0, lastPositionMs);
        if (isPlaying && lastPositionTimestamp > 0) {
            long delta = now - lastPositionTimestamp;
            if (delta > 0 && delta < 30_000) posMs += delta;
        }
        if (currentDurationMs > 0 && posMs > currentDurationMs) posMs = currentDurationMs;
        return posMs;
    }

    public static boolean isKeepScreenAwake() {
        return sKeepScreenAwake;
    }

    /**
     * True when the last payload marks the item as DJ or delimiter.
     */
    public static boolean isCurrentDjSession() {
        return lastTrackJson != null && (
                lastTrackJson.optBoolean("isDj", false)
                        || lastTrackJson.optBoolean("isDelimiter", false)
        );
    }

    // =========================================================================
    // QUEUE SNAPSHOT COALESCING
    // =========================================================================

    private static void scheduleCoalescedQueueFlushLocked() {
        // Callers hold sQueueDebounceLock. Cancelling the previous task restarts the debounce, so
        // a burst flushes once, 65 ms after its last event. During the lock the delay is the time
        // left plus 20 ms, at least 65; 500 ms left gives 520 ms.
        if (sPendingQueueTask != null) sPendingQueueTask.cancel(false);
        long now = android.os.SystemClock.elapsedRealtime();
        long delay = now < sQueueReorderLockUntil
                ? Math.max(QUEUE_DEBOUNCE_MS, sQueueReorderLockUntil - now + 20)
                : QUEUE_DEBOUNCE_MS;
        sPendingQueueTask = QUEUE_SERIALIZER.schedule(
                WebNowPlayingOverlay::flushPendingNativeQueue,
                delay,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Drops the pending snapshot, which was taken before the edit and would undo it.
     */
    private static void cancelPendingNativeQueueForOptimisticEdit() {
        synchronized (sQueueDebounceLock) {
            sPendingNativeQueueSource = null;
            sPendingQueueIsCommand = false;
            if (sPendingQueueTask != null) {
                sPendingQueueTask.cancel(false);
                sPendingQueueTask = null;
            }
        }
    }

    /**
     * Runs on the queue thread. If the lock is still active with a snapshot pending, it
     * reschedules for 20 ms after the lock ends. Otherwise it takes and clears the pending source
     * under the lock and applies it outside, so new snapshots can be queued meanwhile.
     */
    private static void flushPendingNativeQueue() {
        final Object source;
        final boolean isCommand;
        synchronized (sQueueDebounceLock) {
            long now = android.os.SystemClock.elapsedRealtime();
            if (now < sQueueReorderLockUntil && sPendingNativeQueueSource != null) {
                long delay = sQueueReorderLockUntil - now + 20;
                sPendingQueueTask = QUEUE_SERIALIZER.schedule(
                        WebNowPlayingOverlay::flushPendingNativeQueue,
                        delay,
                        TimeUnit.MILLISECONDS);
                return;
            }
            source = sPendingNativeQueueSource;
            isCommand = sPendingQueueIsCommand;
            sPendingNativeQueueSource = null;
            sPendingQueueTask = null;
        }
        if (source == null) return;
        applyNativeQueueSnapshot(source, isCommand);
    }

    /**
     * Tries the named method, then a field of that name; arrays are wrapped as lists and any other
     * value gives null.
     */
    private static java.util.List<?> extractTrackListFieldOrMethod(Object obj, String name) {
        Object val = null;
        try {
            val = XposedHelpers.callMethod(obj, name);
        } catch (Throwable ignored) {}
        if (val == null) {
            try {
                val = XposedHelpers.getObjectField(obj, name);
            } catch (Throwable ignored) {}
        }
        if (val instanceof java.util.List) return (java.util.List<?>) val;
        if (val instanceof Object[]) return Arrays.asList((Object[]) val);
        return null;
    }

    /**
     * During the lock, the snapshot is held as pending only if none is already waiting, and the
     * flush is rescheduled. Otherwise it updates the revision, prev tracks and, for a player
     * queue, the current item, then rebuilds the upcoming lists and pushes the payload.
     */
    private static void applyNativeQueueSnapshot(Object source, boolean sourceIsSetQueueCommand) {
        try {
            if (android.os.SystemClock.elapsedRealtime() < sQueueReorderLockUntil) {
                synchronized (sQueueDebounceLock) {
                    if (sPendingNativeQueueSource == null) {
                        sPendingNativeQueueSource = source;
                        sPendingQueueIsCommand = sourceIsSetQueueCommand;
                    }
                    scheduleCoalescedQueueFlushLocked();
                }
                return;
            }

            try {
                Object rev = XposedHelpers.callMethod(source, "revision");
                if (rev != null) sQueueRevision = rev.toString();
            } catch (Throwable ignored) {}

            java.util.List<?> prevTracks = extractTrackListFieldOrMethod(source, "prevTracks");
            if (prevTracks != null) {
                synchronized (sNativePrevTracks) {
                    sNativePrevTracks.clear();
                    sNativePrevTracks.addAll(prevTracks);
                }
            }

            // Only a player queue has a current item; a queue command leaves the stored one
            // unchanged.
            if (!sourceIsSetQueueCommand) {
                Object current = null;
                try { current = XposedHelpers.callMethod(source, "track"); } catch (Throwable ignored) {}
                if (current == null) {
                    try { current = XposedHelpers.getObjectField(source, "track"); } catch (Throwable ignored) {}
                }
                if (current != null) {
                    JSONObject curJson = serializeTrack(current);
                    if (curJson != null) sCurrentQueueTrack = curJson;
                }
            }

            java.util.List<?> nextTracks = extractTrackListFieldOrMethod(source, "nextTracks");
            // A command without next tracks updates only revision and prev tracks, leaving the
            // upcoming list as it was.
            if (sourceIsSetQueueCommand && nextTracks == null) {
                return;
            }

            String payload;
            synchronized (sFullUpcomingTracks) {
                // Checked again under the list lock, because an optimistic edit may have started
                // while this snapshot was being read.
                if (android.os.SystemClock.elapsedRealtime() < sQueueReorderLockUntil) return;
                applyNativeQueueListLocked(nextTracks);
                payload = buildQueuePayloadJsonLocked();
                sLastQueueJson = payload;
            }

            if (currentOverlayView != null) {
                currentOverlayView.updateQueue(payload);
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] applyNativeQueueSnapshot error: " + t);
        }
    }

    /**
     * Callers hold sFullUpcomingTracks. Nulls are dropped from both lists, so entries stay
     * aligned. An item that fails to serialize gets a blank placeholder, keeping positions
     * matched. A null list empties both. The first two artworks are prefetched.
     */
    private static void applyNativeQueueListLocked(java.util.List<?> nextTracks) {
        synchronized (sNativeNextTracks) {
            sNativeNextTracks.clear();
            if (nextTracks != null) {
                for (Object t : nextTracks) if (t != null) sNativeNextTracks.add(t);
            }
        }
        sFullUpcomingTracks.clear();
        if (nextTracks == null) return;

        for (Object t : nextTracks) {
            if (t == null) continue;
            JSONObject json = serializeTrack(t);
            if (json == null) {
                json = new JSONObject();
                try { json.put("uri", ""); json.put("title", ""); } catch (Throwable ignored) {}
            }
            try { json.put("nativeIndex", sFullUpcomingTracks.size()); } catch (Throwable ignored) {}
            sFullUpcomingTracks.add(json);
        }

        if (!sFullUpcomingTracks.isEmpty()) {
            String firstArtworkUrl = sFullUpcomingTracks.get(0).optString("artworkUrl", "");
            if (!firstArtworkUrl.isEmpty()) ArtworkCache.prefetch(firstArtworkUrl);
            if (sFullUpcomingTracks.size() > 1) {
                String secondArtworkUrl = sFullUpcomingTracks.get(1).optString("artworkUrl", "");
                if (!secondArtworkUrl.isEmpty()) ArtworkCache.prefetch(secondArtworkUrl);
            }
        }
    }

    /**
     * nativeIndex is rewritten to each item's current position, since edits shift items. Each item
     * is filled from the metadata cache, then split by isQueued into "queued" and "nextUp"; both
     * keep their index into the full list, which the UI sends back for edits.
     */
    private static String buildQueuePayloadJsonLocked() throws JSONException {
        JSONObject root = new JSONObject();
        if (sCurrentQueueTrack != null) {
            enrichTrackJsonFromCache(sCurrentQueueTrack);
            root.put("current", sCurrentQueueTrack);
        }

        JSONArray queued = new JSONArray();
        JSONArray nextUp = new JSONArray();
        for (int i = 0; i < sFullUpcomingTracks.size(); i++) {
            JSONObject item = sFullUpcomingTracks.get(i);
            item.put("nativeIndex", i);
            enrichTrackJsonFromCache(item);
            if (item.optBoolean("isQueued", false)) queued.put(item);
            else nextUp.put(item);
        }
        root.put("queued", queued);
        root.put("nextUp", nextUp);
        root.put("totalCount", sFullUpcomingTracks.size());
        root.put("revision", sQueueRevision != null ? sQueueRevision : "");
        return root.toString();
    }

    /**
     * The hint wins if it is in range and its uri matches, or if no uri was given. Otherwise the
     * matching uri nearest the hint is chosen: with the uri at 2 and 7 and hint 5, 7 wins. A
     * negative hint picks the first match; no match gives -1.
     */
    private static int findUpcomingIndexLocked(String uri, int hint) {
        int count = sFullUpcomingTracks.size();
        boolean hasUri = uri != null && !uri.isEmpty();
        if (hint >= 0 && hint < count
                && (!hasUri || uri.equals(sFullUpcomingTracks.get(hint).optString("uri")))) {
            return hint;
        }
        if (!hasUri) return hint >= 0 && hint < count ? hint : -1;
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            if (!uri.equals(sFullUpcomingTracks.get(i).optString("uri"))) continue;
            int distance = hint >= 0 ? Math.abs(i - hint) : i;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Callers hold sFullUpcomingTracks, and this also takes sQueueDebounceLock. It starts the
     * snapshot lockout, drops any pending snapshot, and stores the rebuilt payload.
     */
    private static String commitOptimisticQueueLocked(long lockMs) throws JSONException {
        sQueueReorderLockUntil = android.os.SystemClock.elapsedRealtime() + lockMs;
        cancelPendingNativeQueueForOptimisticEdit();
        String payload = buildQueuePayloadJsonLocked();
        sLastQueueJson = payload;
        return payload;
    }

    /**
     * Tries to load the factory, then requires factory, repository and dispatch method all to be
     * present.
     */
    private static boolean hasQueueDispatcher() {
        if (sSetQueueFactory == null) {
            ClassLoader cl = sClassLoader;
            if (cl == null && References.lpparam != null) cl = References.lpparam.classLoader;
            if (cl != null) {
                Class<?> cmd = XposedHelpers.findClassIfExists("com.spotify.player.model.command.SetQueueCommand", cl);
                if (cmd != null) initQueueCommandClass(cmd, cl);
            }
        }
        return sSetQueueFactory != null && getQueueRepository() != null && sQueueDispatchMethod != null;
    }

    /**
     * Queue a native PlayerQueue snapshot for coalesced application.
     */
    public static void updateQueueFromPlayerQueue(final Object playerQueue) {
        // The same object as last time is ignored. A new one replaces any pending snapshot and
        // restarts the debounce, so the latest wins.
        if (playerQueue == null) return;
        synchronized (sQueueDebounceLock) {
            if (playerQueue == sLastPlayerQueueRef.get()) return;
            sLastPlayerQueueRef = new WeakReference<>(playerQueue);
            sPendingNativeQueueSource = playerQueue;
            sPendingQueueIsCommand = false;
            scheduleCoalescedQueueFlushLocked();
        }
    }

    /**
     * Queue a native SetQueueCommand for coalesced application.
     */
    public static void updateQueueFromSetQueueCommand(final Object setQueueCommand) {
        // Same rules as updateQueueFromPlayerQueue, marked as a command so no current item is read
        // from it.
        if (setQueueCommand == null) return;
        synchronized (sQueueDebounceLock) {
            if (setQueueCommand == sLastSetQueueCommandRef.get()) return;
            sLastSetQueueCommandRef = new WeakReference<>(setQueueCommand);
            sPendingNativeQueueSource = setQueueCommand;
            sPendingQueueIsCommand = true;
            scheduleCoalescedQueueFlushLocked();
        }
    }

    /**
     * Deep-copies the matched item through its JSON text, marks the copy queued, and puts it at
     * the head; the native list gets the same native object at its head. A 2 s lockout covers the
     * dispatch, and both the dispatch and the UI update run on the main thread.
     */
    public static void duplicateTrackInQueue(String uri, int nativeIndex) {
        try {
            synchronized (sFullUpcomingTracks) {
                int idx = findUpcomingIndexLocked(uri, nativeIndex);
                if (idx < 0) return;

                JSONObject srcJson = sFullUpcomingTracks.get(idx);
                JSONObject duplicateJson = new JSONObject(srcJson.toString());
                duplicateJson.put("isQueued", true);
                sFullUpcomingTracks.add(0, duplicateJson);

                synchronized (sNativeNextTracks) {
                    if (idx < sNativeNextTracks.size()) sNativeNextTracks.add(0, sNativeNextTracks.get(idx));
                }

                final String queueJson = commitOptimisticQueueLocked(2000);
                mainHandler.post(() -> {
                    dispatchNativeQueueChange();
                    if (currentOverlayView != null) currentOverlayView.updateQueue(queueJson);
                });
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] duplicateTrackInQueue error: " + t);
        }
    }

    /**
     * Indices are positions in the full upcoming list. Moving 1 to 3 in [A,B,C,D] gives [A,C,D,B].
     * The native list is moved only when both indices fit it.
     */
    public static void reorderTrackInQueue(int fromIndex, int toIndex) {
        try {
            synchronized (sFullUpcomingTracks) {
                if (fromIndex < 0 || fromIndex >= sFullUpcomingTracks.size() || toIndex < 0 || toIndex >= sFullUpcomingTracks.size() || fromIndex == toIndex) return;

                JSONObject moveJson = sFullUpcomingTracks.remove(fromIndex);
                sFullUpcomingTracks.add(toIndex, moveJson);

                synchronized (sNativeNextTracks) {
                    if (fromIndex < sNativeNextTracks.size() && toIndex <= sNativeNextTracks.size()) {
                        Object removed = sNativeNextTracks.remove(fromIndex);
                        sNativeNextTracks.add(Math.min(toIndex, sNativeNextTracks.size()), removed);
                    }
                }

                final String queueJson = commitOptimisticQueueLocked(2000);
                mainHandler.post(() -> {
                    dispatchNativeQueueChange();
                    if (currentOverlayView != null) currentOverlayView.updateQueue(queueJson);
                });
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] reorderTrackInQueue error: " + t);
        }
    }

    /**
     * Removes the matched item from both lists, then dispatches with a shorter 800 ms lockout.
     */
    public static void removeTrackFromQueue(String uri, int nativeIndex) {
        try {
            synchronized (sFullUpcomingTracks) {
                int idx = findUpcomingIndexLocked(uri, nativeIndex);
                if (idx < 0) return;

                sFullUpcomingTracks.remove(idx);
                synchronized (sNativeNextTracks) {
                    if (idx < sNativeNextTracks.size()) sNativeNextTracks.remove(idx);
                }

                final String queueJson = commitOptimisticQueueLocked(800);
                mainHandler.post(() -> {
                    dispatchNativeQueueChange();
                    if (currentOverlayView != null) currentOverlayView.updateQueue(queueJson);
                });
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] removeTrackFromQueue error: " + t);
        }
    }

    /**
     * Index 0 is already next, so only onDone runs. A later index drops every item before it from
     * both lists, so the target becomes next: index 3 in [A,B,C,D,E] leaves [D,E]. It returns
     * false without changes if there is no dispatcher or the index is past the native list. onDone
     * waits for the dispatch to finish or its 140 ms timeout.
     */
    public static boolean skipToQueueIndex(String uri, int nativeIndex, final Runnable onDone) {
        try {
            String queueJson = null;
            int idx;
            synchronized (sFullUpcomingTracks) {
                idx = findUpcomingIndexLocked(uri, nativeIndex);
                if (idx < 0) return false;
                if (idx > 0) {
                    if (!hasQueueDispatcher()) return false;
                    synchronized (sNativeNextTracks) {
                        // Both lists stay as they are when the target is past the native list.
                        if (idx > sNativeNextTracks.size()) return false;
                        sFullUpcomingTracks.subList(0, idx).clear();
                        sNativeNextTracks.subList(0, idx).clear();
                    }
                    queueJson = commitOptimisticQueueLocked(1500);
                }
            }

            if (idx == 0) {
                if (onDone != null) {
                    if (Looper.myLooper() == Looper.getMainLooper()) onDone.run();
                    else mainHandler.post(onDone);
                }
                return true;
            }

            final String finalQueueJson = queueJson;
            mainHandler.post(() -> {
                if (!dispatchNativeQueueChange(onDone) && onDone != null) {
                    XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] skipToQueueIndex dispatch failed cleanly");
                }
                if (currentOverlayView != null && finalQueueJson != null) {
                    currentOverlayView.updateQueue(finalQueueJson);
                }
            });
            return true;
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] skipToQueueIndex error: " + t);
            return false;
        }
    }

    /**
     * Posted to the main thread. The colour is applied only if the URL matches the dispatched
     * artwork or the last payload's, so a colour computed for an older image is dropped.
     */
    public static void onArtworkColorExtracted(String artworkUrl, int red, int green, int blue) {
        if (artworkUrl == null || artworkUrl.isEmpty()) return;
        mainHandler.post(() -> {
            try {
                String currentArtwork = sLastDispatchedArtworkUrl;
                if (currentArtwork == null || currentArtwork.isEmpty()) {
                    if (lastTrackJson != null) {
                        currentArtwork = lastTrackJson.optString("artworkUrl", "");
                    }
                }
                
                if (!artworkUrl.equals(currentArtwork)) {
                    if (lastTrackJson == null || !artworkUrl.equals(lastTrackJson.optString("artworkUrl", ""))) {
                        return;
                    }
                }

                if (lastTrackJson != null) {
                    lastTrackJson.put("dominantRgb", red + "," + green + "," + blue);
                    lastTrackJson.put("dominantHex", String.format("#%02x%02x%02x", red, green, blue));
                }

                if (currentOverlayView != null) {
                    currentOverlayView.updateDominantColor(red, green, blue);
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * A lighter update from player state, run on the queue thread. It is skipped during the
     * lockout or while a queue snapshot is pending. It updates the current item, and when that
     * item is the head of the upcoming list, removes the head from both lists, since playback
     * moved on.
     */
    public static void updateQueueFromPlayerState(Object playerState) {
        if (playerState == null) return;
        if (android.os.SystemClock.elapsedRealtime() < sQueueReorderLockUntil) return;
        QUEUE_SERIALIZER.execute(() -> {
            try {
                if (android.os.SystemClock.elapsedRealtime() < sQueueReorderLockUntil) return;
                synchronized (sQueueDebounceLock) {
                    if (sPendingNativeQueueSource != null) return;
                }

                Object currentTrackObj = null;
                try { currentTrackObj = XposedHelpers.callMethod(playerState, "track"); } catch (Throwable ignored) {}
                if (currentTrackObj == null) {
                    try { currentTrackObj = XposedHelpers.getObjectField(playerState, "track"); } catch (Throwable ignored) {}
                }

                String heardCurrentUri = "";
                if (currentTrackObj != null) {
                    JSONObject newCurJson = serializeTrack(currentTrackObj);
                    if (newCurJson != null) {
                        sCurrentQueueTrack = newCurJson;
                        heardCurrentUri = newCurJson.optString("uri", "");
                    }
                } else if (sCurrentQueueTrack != null) {
                    heardCurrentUri = sCurrentQueueTrack.optString("uri", "");
                }

                java.util.List<?> nextTracksList = extractTrackListFieldOrMethod(playerState, "nextTracks");

                String payload;
                synchronized (sFullUpcomingTracks) {
                    if (android.os.SystemClock.elapsedRealtime() < sQueueReorderLockUntil) return;

                    if (!sFullUpcomingTracks.isEmpty() && !heardCurrentUri.isEmpty() && heardCurrentUri.equals(sFullUpcomingTracks.get(0).optString("uri"))) {
                        sFullUpcomingTracks.remove(0);
                        synchronized (sNativeNextTracks) {
                            if (!sNativeNextTracks.isEmpty()) sNativeNextTracks.remove(0);
                        }
                    }

                    // Only an empty upcoming list is rebuilt from player state; otherwise order
                    // comes from queue snapshots alone.
                    if (sFullUpcomingTracks.isEmpty()) {
                        if (nextTracksList != null) applyNativeQueueListLocked(nextTracksList);
                    } else if (nextTracksList != null) {
                        boolean missing = false;
                        for (JSONObject existing : sFullUpcomingTracks) {
                            if (TextUtils.isEmpty(existing.optString("title", ""))) {
                                missing = true;
                                break;
                            }
                        }
                        // Items missing a title trigger serialization of the incoming tracks,
                        // which fills the metadata cache; the payload build then fills the titles
                        // from it.
                        if (missing) {
                            // Serializing fills the metadata cache; the payload build below enriches from it.
                            for (Object t : nextTracksList) {
                                serializeTrack(t);
                            }
                        }
                    }
                    payload = buildQueuePayloadJsonLocked();
                    sLastQueueJson = payload;
                }

                if (currentOverlayView != null) {
                    currentOverlayView.updateQueue(payload);
                }
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] updateQueueFromPlayerState error: " + t);
            }
        });
    }

    // =========================================================================
    // TRACK SERIALIZER & SYNC
    // =========================================================================

    @SuppressWarnings("unchecked")
    public static JSONObject serializeTrack(Object queueTrack) {
        // Reads uri and metadata by method, then field. Each field tries several key names in
        // order. Duration is parsed from milliseconds text, and image keys are tried large,
        // xlarge, plain, then small and normalised as in onSpotifyTrack. Raw values are cached
        // first, then empty fields are filled from earlier cached data. Any unexpected error gives
        // null.
        if (queueTrack == null) return null;
        try {
            JSONObject json = new JSONObject();
            String uri = null;
            try { uri = (String) XposedHelpers.callMethod(queueTrack, "uri"); } catch (Throwable ignored) {}
            if (uri == null) {
                try { uri = (String) XposedHelpers.getObjectField(queueTrack, "uri"); } catch (Throwable ignored) {}
            }
            json.put("uri", uri != null ? uri : "");
            json.put("title", "");
            json.put("artist", "");
            json.put("album", "");
            json.put("artistUri", "");
            json.put("albumUri", "");
            json.put("contextUri", "");

            Map<String, String> metadata;
            try {
                metadata = (Map<String, String>) XposedHelpers.callMethod(queueTrack, "metadata");
            } catch (Throwable ignored) {
                try {
                    metadata = (Map<String, String>) XposedHelpers.getObjectField(queueTrack, "metadata");
                } catch (Throwable ignored2) {
                    metadata = null;
                }
            }

            boolean isDelimiter = uri != null && (uri.contains(":delimiter:") || uri.contains(":interstitial:"));
            if (metadata != null) {
                String s = metadata.get("title");
                if (TextUtils.isEmpty(s)) s = metadata.get("name");
                if (TextUtils.isEmpty(s)) s = metadata.get("track_title");
                json.put("title", s != null ? s : "");

                s = metadata.get("artist_name");
                if (TextUtils.isEmpty(s)) s = metadata.get("artist");
                if (TextUtils.isEmpty(s)) s = metadata.get("artists");
                json.put("artist", s != null ? s : "");

                s = metadata.get("album_title");
                if (TextUtils.isEmpty(s)) s = metadata.get("album");
                json.put("album", s != null ? s : "");

                s = metadata.get("artist_uri");
                if (TextUtils.isEmpty(s)) s = metadata.get("artist_url");
                json.put("artistUri", s != null ? s : "");

                s = metadata.get("album_uri");
                if (TextUtils.isEmpty(s)) s = metadata.get("album_url");
                json.put("albumUri", s != null ? s : "");

                s = metadata.get("context_uri");
                if (TextUtils.isEmpty(s)) s = metadata.get("entity_uri");
                json.put("contextUri", s != null ? s : "");

                // Besides the uri markers, metadata flags for delimiter, DJ spoken word, or a "dj"
                // delimiter type mark the item.
                isDelimiter = isDelimiter
                    || "true".equalsIgnoreCase(metadata.get("is_delimiter"))
                    || "true".equalsIgnoreCase(metadata.get("is_dj_spoken_word"))
                    || "dj".equalsIgnoreCase(metadata.get("delimiter_type"));

                String durStr = metadata.get("duration");
                if (TextUtils.isEmpty(durStr)) durStr = metadata.get("duration_ms");
                if (durStr != null && !durStr.isEmpty()) {
                    try {
                        long durMs = Long.parseLong(durStr);
                        json.put("durationMs", durMs);
                        json.put("durationSec", durMs / 1000.0);
                    } catch (Throwable ignored) {}
                }

                json.put("isQueued", "true".equalsIgnoreCase(metadata.get("is_queued")));

                String trackImgUrl = metadata.get("image_large_url");
                if (TextUtils.isEmpty(trackImgUrl)) trackImgUrl = metadata.get("image_xlarge_url");
                if (TextUtils.isEmpty(trackImgUrl)) trackImgUrl = metadata.get("image_url");
                if (TextUtils.isEmpty(trackImgUrl)) trackImgUrl = metadata.get("image_small_url");
                if (trackImgUrl != null && !trackImgUrl.isEmpty()) {
                    String id = trackImgUrl;
                    if (id.startsWith("spotify:image:")) id = id.substring("spotify:image:".length());
                    else if (id.contains(":") && !id.startsWith("http")) {
                        String[] parts = id.split(":");
                        id = parts[parts.length - 1];
                    }
                    json.put("artworkUrl", id.startsWith("http") ? id : "https://i.scdn.co/image/" + id);
                }
            }
            json.put("isDelimiter", isDelimiter);
            cacheTrackMetadata(uri, json);
            enrichTrackJsonFromCache(json);
            return json;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sync current Now Playing state from the Activity into the WebView.
     * Called when the overlay transitions to front to ensure immediate data.
     */
    private static void syncCurrentTrack(android.app.Activity activity) {
        // Replays state in order: session playback state and metadata, then rich track data, then
        // the cached payload, lyrics, lyrics source, queue and control states. Lyrics are sent
        // only if they belong to the current track or their owner is unknown. Errors are logged
        // and stop the remaining pushes.
        try {
            // Re-push current state to the WebView
            MediaController mc = activity.getMediaController();
            if (mc != null) {
                // Stores this controller on the bridge, so its later position reads use it.
                WebNowPlayingBridge.activeMediaController = mc;
                android.media.session.PlaybackState ps = mc.getPlaybackState();
                if (ps != null) onPlaybackStateChanged(ps);
                android.media.MediaMetadata meta = mc.getMetadata();
                if (meta != null) onMediaMetadataChanged(meta);
            }
            // Also pull rich track data from the app
            if (References.lpparam != null) {
                SpotifyTrack track = References.getCurrentTrack(References.lpparam, References.bridge);
                if (track != null) onSpotifyTrack(track);
            }
            // Push cached lyrics and queue if available
            if (lastTrackJson != null && currentOverlayView != null) {
                currentOverlayView.updateTrack(lastTrackJson);
            }
            if (lastLyricsJson != null && currentOverlayView != null
                    && (lastLyricsTrackUri == null
                        || lastTrackJson == null
                        || sameTrack(lastLyricsTrackUri, lastTrackJson.optString("uri")))) {
                currentOverlayView.updateLyrics(lastLyricsJson);
                // Replay the lyrics source onto the overlay.
                onLyricsSource(lastLyricsProvider, lastLyricsTier);
            }
            if (sLastQueueJson != null && currentOverlayView != null) {
                currentOverlayView.updateQueue(sLastQueueJson);
            }
            if (currentOverlayView != null) {
                currentOverlayView.updatePlayState(isPlaying);
                currentOverlayView.updateShuffle(sLastShuffle);
                currentOverlayView.updateRepeat(sLastRepeat);
                currentOverlayView.updateSaved(isSaved);
                if (sLastDeviceName != null && !sLastDeviceName.isEmpty()) {
                    currentOverlayView.updateDevice(sLastDeviceName);
                }
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebNowPlayingOverlay] syncCurrentTrack error: " + t);
        }
    }

    /**
     * True once a payload with a non-empty artwork URL has been built.
     */
    public static boolean hasTrackArtworkUrl() {
        return lastTrackJson != null && !TextUtils.isEmpty(lastTrackJson.optString("artworkUrl"));
    }

    public static void applyOrientation() {
    }

    public static void applyOrientation(Activity activity) {
    }
}
