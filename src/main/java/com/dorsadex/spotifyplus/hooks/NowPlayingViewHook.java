package com.dorsadex.spotifyplus.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class NowPlayingViewHook {

    /** The Activity behind a context, unwrapping ContextWrappers; null when there is none. */
    public static Activity activity(Context context) {
        while (context != null) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    // TODO(issue 6): the members below
    public static void collapseNowPlaying() {}
    public static void notifyKeepControlsChanged(boolean on) {}
    public static void refreshVideoControls() {}
    public static boolean triggerPlayPause() { return false; }
    public static boolean triggerNext() { return false; }
    public static boolean triggerPrev() { return false; }
    public static boolean performSeek(long positionMs) { return false; }
    public static boolean toggleShuffle() { return false; }
    public static boolean toggleRepeat() { return false; }
    public static void openShareMenu() {}
    public static void openDeviceSelector() {}
    public static boolean isDotMatrixEnabled() { return false; }
    public static boolean isNewLyricsAnimationEnabled() { return false; }
    public static boolean isLiquidGlassInterfaceEnabled() { return false; }
    public static boolean isFastV2Enabled() { return false; }
    public static void setFastV2Enabled(boolean enabled) {}
}
