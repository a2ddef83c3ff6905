package com.dorsadex.spotifyplus.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dorsadex.spotifyplus.References;
import com.dorsadex.spotifyplus.SpotifyTrack;
import com.dorsadex.spotifyplus.beautifullyrics.provider.LyricsPrefetcher;
import com.dorsadex.spotifyplus.web.ArtworkCache;
import com.dorsadex.spotifyplus.web.NowPlayingVideoCover;
import com.dorsadex.spotifyplus.web.WebNowPlayingBridge;
import com.dorsadex.spotifyplus.web.WebNowPlayingOverlay;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Lays the web panel over the app's now-playing screen and feeds it: shows it when that screen
 * opens, prewarms it on the main screen, tears it down with the activity, passes the app's
 * MediaSession, shuffle, repeat and queue on to the overlay, and presses the app's own controls
 * for the bridge's fallbacks.
 */
public class NowPlayingViewHook extends SpotifyHook {
    static final String NOW_PLAYING_ACTIVITY = "com.spotify.nowplaying.musicinstallation.NowPlayingActivity";
    static final String MAIN_ACTIVITY = "com.spotify.music.MainActivity";
    static final String PLAYER_CLASS = "com.spotify.music.player.Player";
    static final String QUEUE_REPOSITORY = "com.spotify.music.player.QueueRepository";
    static final String SET_QUEUE_COMMAND = "com.spotify.player.model.command.SetQueueCommand";
    static final String PREFS = "SpotifyPlus";
    static final String PREF_DOT_MATRIX = "dot_matrix_enabled";
    static final String PREF_NEW_LYRICS_ANIMATION = "new_lyrics_animation_enabled";
    static final String PREF_LIQUID_GLASS_INTERFACE = "liquid_glass_interface_enabled";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak so a destroyed screen is never kept alive by this field. Volatile so a read from
     * another thread sees the latest screen.
     */
    private static volatile WeakReference<Activity> sNowPlaying = new WeakReference<>(null);

    /** The Activity behind a context, unwrapping ContextWrappers; null when there is none. */
    public static Activity activity(Context context) {
        while (context != null) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper that returns itself as its base would otherwise loop forever.
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    @Override
    protected void hook() throws Exception {
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // This runs for every activity in the process. Only exact class names match, so
                // subclasses of either screen are ignored.
                Activity a = (Activity) param.thisObject;
                String name = a.getClass().getName();
                if (NOW_PLAYING_ACTIVITY.equals(name)) {
                    // Recorded before the early return, so the native controls stay reachable
                    // while the original screen is shown.
                    sNowPlaying = new WeakReference<>(a);
                    if (WebNowPlayingOverlay.sTemporarilyShowOriginal) return;
                    WebNowPlayingOverlay.show(a);
                    // Queued after show()'s own post, so the view exists by then.
                    MAIN.post(NowPlayingViewHook::pushSettings);
                } else if (MAIN_ACTIVITY.equals(name)) {
                    WebNowPlayingOverlay.prewarm(a);
                }
            }
        });
        XposedHelpers.findAndHookMethod(Activity.class, "onDestroy", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                Activity a = (Activity) param.thisObject;
                // Cleared only when it is this activity. A newer now-playing screen that resumed
                // before the old one is destroyed keeps its entry.
                if (sNowPlaying.get() == a) sNowPlaying.clear();
                WebNowPlayingOverlay.onActivityDestroyed(a);
            }
        });
        XposedHelpers.findAndHookMethod(MediaSession.class, "setCallback", MediaSession.Callback.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Whichever session last set a callback becomes the bridge's session; the last one
                // wins.
                WebNowPlayingBridge.activeSession = (MediaSession) param.thisObject;
                WebNowPlayingBridge.activeSessionCallback = (MediaSession.Callback) param.args[0];
            }
        });
        XposedHelpers.findAndHookMethod(MediaSession.class, "setMetadata", MediaMetadata.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // Publishing metadata also claims the session, so the bridge follows the session
                // that last published a track.
                WebNowPlayingBridge.activeSession = (MediaSession) param.thisObject;
                WebNowPlayingOverlay.onMediaMetadataChanged((MediaMetadata) param.args[0]);
                // This needs lpparm and bridge, which init sets before hook() runs. A null track
                // skips only the track update; the metadata update has already gone out.
                SpotifyTrack track = References.getCurrentTrack(lpparm, bridge);
                if (track != null) WebNowPlayingOverlay.onSpotifyTrack(track);
            }
        });
        XposedHelpers.findAndHookMethod(MediaSession.class, "setPlaybackState", PlaybackState.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                WebNowPlayingOverlay.onPlaybackStateChanged((PlaybackState) param.args[0]);
            }
        });
        Class<?> player = XposedHelpers.findClassIfExists(PLAYER_CLASS, lpparm.classLoader);
        // Thrown after the activity and MediaSession hooks are installed. Those hooks stay in
        // place, and init reports this hook as failed.
        if (player == null) throw new ClassNotFoundException(PLAYER_CLASS);
        // Every overload is hooked, and args[0] is cast to Boolean, so each overload must take the
        // flag first.
        XposedBridge.hookAllMethods(player, "setShuffle", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                WebNowPlayingOverlay.onShuffleChanged((Boolean) param.args[0]);
            }
        });
        XposedBridge.hookAllMethods(player, "setRepeat", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // The app's modes (off, playlist, track) are the panel's codes 0, 1, 2.
                WebNowPlayingOverlay.onRepeatChanged((Integer) param.args[0]);
            }
        });
        // The app's player state: queue, artwork and lyrics prefetch follow the tracks around.
        XposedBridge.hookAllMethods(player, "onPlayerState", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Object state = param.args[0];
                WebNowPlayingOverlay.updateQueueFromPlayerState(state);
                ArtworkCache.prefetchPlayerState(state);
                LyricsPrefetcher.updateSurroundingTracks(state);
            }
        });
        // The app's queue: the command the panel edits it with, the repository that takes it, and
        // each queue the app sets or publishes.
        Class<?> command = XposedHelpers.findClassIfExists(SET_QUEUE_COMMAND, lpparm.classLoader);
        // Optional, unlike the repository: when the class is missing, only this setup is skipped.
        if (command != null) WebNowPlayingOverlay.initQueueCommandClass(command, lpparm.classLoader);
        Class<?> queue = XposedHelpers.findClassIfExists(QUEUE_REPOSITORY, lpparm.classLoader);
        // The Player hooks above are already installed when this throws, and they stay.
        if (queue == null) throw new ClassNotFoundException(QUEUE_REPOSITORY);
        XposedBridge.hookAllMethods(queue, "setQueue", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Runs before the app's setQueue acts. The receiver and Method are kept so the
                // overlay can dispatch through the same call.
                WebNowPlayingOverlay.registerQueueDispatcher(param.thisObject, (Method) param.method);
                WebNowPlayingOverlay.updateQueueFromSetQueueCommand(param.args[0]);
            }
        });
        XposedBridge.hookAllMethods(queue, "onPlayerQueue", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                WebNowPlayingOverlay.registerQueueRepository(param.thisObject);
                WebNowPlayingOverlay.updateQueueFromPlayerQueue(param.args[0]);
            }
        });
    }

    // ---- the app's own now-playing controls -------------------------------------------------

    /** The app's now-playing screen while it is alive, else null. */
    static Activity nowPlaying() {
        Activity a = sNowPlaying.get();
        if (a == null && References.currentActivity != null
                && NOW_PLAYING_ACTIVITY.equals(References.currentActivity.getClass().getName())) {
            // Falls back to the current activity when no resume of the screen has been recorded.
            a = References.currentActivity;
        }
        // A finishing or destroyed screen counts as absent, so a press never lands on a screen on
        // its way out.
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    /** The native view whose content description is {@code label}, on the now-playing screen. */
    static View control(String label) {
        Activity a = nowPlaying();
        return a == null ? null : find(a.getWindow().getDecorView(), label);
    }

    private static View find(View v, String label) {
        // Exact, case-sensitive match. The first match in depth-first order wins, so a later view
        // with the same label is never reached.
        if (v.getContentDescription() != null && label.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the native control; false when the now-playing screen or the control is not there. */
    static boolean press(String label) {
        View v = control(label);
        // A disabled control counts as not pressed. performClick also returns false when the view
        // has no click listener.
        return v != null && v.isEnabled() && v.performClick();
    }

    public static void collapseNowPlaying() {
        // The app's own Close button goes first. Finishing the activity is only the fallback.
        if (press("Close")) return;
        Activity a = nowPlaying();
        if (a != null) a.finish();
    }

    public static boolean triggerPlayPause() { return press("Play or pause"); }
    public static boolean triggerNext() { return press("Next"); }
    public static boolean triggerPrev() { return press("Previous"); }
    public static boolean toggleShuffle() { return press("Shuffle"); }
    public static boolean toggleRepeat() { return press("Repeat"); }
    public static void openShareMenu() { press("Share"); }
    public static void openDeviceSelector() { press("Devices"); }

    /** Drags the native seek bar to the position, as a user's touch would. */
    public static boolean performSeek(long positionMs) {
        View v = control("Seek");
        if (!(v instanceof SeekBar)) return false;
        SeekBar bar = (SeekBar) v;
        SeekBar.OnSeekBarChangeListener l =
                (SeekBar.OnSeekBarChangeListener) XposedHelpers.getObjectField(bar, "mOnSeekBarChangeListener");
        // Start and stop tracking bracket the change as a drag would. setProgress from code
        // reports fromUser as false.
        if (l != null) l.onStartTrackingTouch(bar);
        // Progress is taken to be milliseconds. Values above Integer.MAX_VALUE (about 24.8 days)
        // are clamped, and setProgress clamps to the bar's own range.
        bar.setProgress((int) Math.min(Integer.MAX_VALUE, positionMs));
        if (l != null) l.onStopTrackingTouch(bar);
        return true;
    }

    // ---- settings ("SpotifyPlus" preferences) -----------------------------------------------

    private static volatile boolean sKeepControls;

    private static SharedPreferences prefs() {
        Context ctx = References.getSafeContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean pref(String key) {
        SharedPreferences sp = prefs();
        // A missing key and a missing context both read as off.
        return sp != null && sp.getBoolean(key, false);
    }

    public static boolean isDotMatrixEnabled() { return pref(PREF_DOT_MATRIX); }
    public static boolean isNewLyricsAnimationEnabled() { return pref(PREF_NEW_LYRICS_ANIMATION); }
    public static boolean isLiquidGlassInterfaceEnabled() { return pref(PREF_LIQUID_GLASS_INTERFACE); }
    /**
     * This key is not among the constants, and the settings page never writes it.
     */
    public static boolean isFastV2Enabled() { return pref("fast_v2_enabled"); }

    /** The bridge already stored the value; the panel takes it now. */
    public static void setFastV2Enabled(boolean enabled) {
        WebNowPlayingOverlay.updateFastV2(enabled);
    }

    /** Sends the panel's settings to the page. */
    static void pushSettings() {
        WebNowPlayingOverlay.updateDotMatrix(isDotMatrixEnabled());
        WebNowPlayingOverlay.updateNewLyricsAnimation(isNewLyricsAnimationEnabled());
        WebNowPlayingOverlay.updateLiquidGlassInterface(isLiquidGlassInterfaceEnabled());
        WebNowPlayingOverlay.updateFastV2(isFastV2Enabled());
        // Reapplies keep-controls too, so the native controls match the panel after every show.
        notifyKeepControlsChanged(WebNowPlayingOverlay.isKeepControlsVisible());
    }

    /** Keep-controls-visible: the native controls stay shown even under a video cover. */
    public static void notifyKeepControlsChanged(boolean on) {
        sKeepControls = on;
        refreshVideoControls();
    }

    /** The native playback controls hide while the panel shows a music video, unless kept visible. */
    public static void refreshVideoControls() {
        Runnable r = () -> {
            View controls = control("Playback controls");
            if (controls == null) return;
            // Hidden only while a video cover is active and keep-controls is off.
            boolean show = sKeepControls || !NowPlayingVideoCover.isActive();
            controls.setVisibility(show ? View.VISIBLE : View.GONE);
        };
        // Views are touched only on the main thread: inline when already there, posted otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}
