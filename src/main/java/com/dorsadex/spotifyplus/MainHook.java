package com.dorsadex.spotifyplus;

import android.app.Activity;
import android.os.Bundle;

import com.dorsadex.spotifyplus.hooks.CustomPremiumBadgeHook;
import com.dorsadex.spotifyplus.hooks.NowPlayingHeartHook;
import com.dorsadex.spotifyplus.hooks.NowPlayingLyricsGradientHook;
import com.dorsadex.spotifyplus.hooks.NowPlayingViewHook;
import com.dorsadex.spotifyplus.hooks.SettingsPageHook;
import com.dorsadex.spotifyplus.theme.HomeFilterChipGlass;

import org.luckypray.dexkit.DexKitBridge;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** The module's entry, named in assets/xposed_init: acts only inside the music app's process. */
public class MainHook implements IXposedHookLoadPackage {
    public static final String TARGET_PACKAGE = "com.spotify.music";
    static final String MAIN_ACTIVITY = "com.spotify.music.MainActivity";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        if (!TARGET_PACKAGE.equals(lpparam.packageName)) return;
        XposedBridge.log("SpotifyPlus: loaded into " + lpparam.packageName);
        References.lpparam = lpparam;
        try {
            References.bridge = DexKitBridge.create(lpparam.appInfo.sourceDir);
        } catch (Throwable t) {
            XposedBridge.log("SpotifyPlus: DexKit unavailable: " + t);
        }
        hookActivityLifecycle();
        hookHomeChipGlass();
        hookTokens(lpparam.classLoader);
        // No context exists yet at load time: the hook reads its preferences once the lifecycle hooks set one.
        new CustomPremiumBadgeHook(References.getSafeContext()).init(lpparam, References.bridge);
        new NowPlayingViewHook().init(lpparam, References.bridge);
        new NowPlayingHeartHook().init(lpparam, References.bridge);
        new NowPlayingLyricsGradientHook().init(lpparam, References.bridge);
        new SettingsPageHook().init(lpparam, References.bridge);
    }

    /** The tokens the app signs its web API calls with, taken as its session receives them. */
    private static void hookTokens(ClassLoader cl) {
        Class<?> auth = XposedHelpers.findClassIfExists("com.spotify.music.auth.AuthSession", cl);
        if (auth == null) return;
        XposedBridge.hookAllMethods(auth, "onTokens", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                References.accessToken = (String) param.args[0];
                References.clientToken = (String) param.args[1];
            }
        });
        XposedBridge.log("SpotifyPlus: installed token hook");
    }

    /** Glass behind the home screen's filter chips: watches the main activity's window each time it resumes. */
    private static void hookHomeChipGlass() {
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Activity a = (Activity) param.thisObject;
                if (MAIN_ACTIVITY.equals(a.getClass().getName())) HomeFilterChipGlass.watch(a.getWindow().getDecorView());
            }
        });
        XposedBridge.log("SpotifyPlus: installed home chip glass hook");
    }

    private static void hookActivityLifecycle() {
        XC_MethodHook current = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Activity a = (Activity) param.thisObject;
                References.currentActivity = a;
                References.appContext = a.getApplicationContext();
            }
        };
        XposedHelpers.findAndHookMethod(Activity.class, "onCreate", Bundle.class, current);
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", current);
        XposedHelpers.findAndHookMethod(Activity.class, "onDestroy", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (References.currentActivity == param.thisObject) References.currentActivity = null;
            }
        });
        XposedBridge.log("SpotifyPlus: installed activity lifecycle hooks");
    }
}
