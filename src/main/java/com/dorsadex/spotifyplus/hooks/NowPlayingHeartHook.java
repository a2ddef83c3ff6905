package com.dorsadex.spotifyplus.hooks;

import android.content.Context;

import com.dorsadex.spotifyplus.web.WebNowPlayingOverlay;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

/** The like control: the panel's heart presses the app's own, and the app's saved state comes back to the panel. */
public class NowPlayingHeartHook extends SpotifyHook {

    @Override
    protected void hook() throws Exception {
        Class<?> player = XposedHelpers.findClassIfExists(NowPlayingViewHook.PLAYER_CLASS, lpparm.classLoader);
        if (player == null) throw new ClassNotFoundException(NowPlayingViewHook.PLAYER_CLASS);
        XposedBridge.hookAllMethods(player, "setSaved", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                WebNowPlayingOverlay.onSavedChanged((Boolean) param.args[0]);
            }
        });
    }

    /** Presses the app's like control on its now-playing screen; false when it is not there. */
    public static boolean performAddClick(Context context) {
        return NowPlayingViewHook.press("Like");
    }
}
