package com.dorsadex.spotifyplus;

import android.app.Activity;
import android.content.Context;

import org.luckypray.dexkit.DexKitBridge;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Process-wide state the hooks share: the host's foreground activity, its application context,
 * the load parameters, the DexKit bridge and the tokens the host signs its requests with.
 */
public final class References {
    public static volatile Activity currentActivity;
    public static volatile Context appContext;
    public static volatile XC_LoadPackage.LoadPackageParam lpparam;
    public static volatile DexKitBridge bridge;
    public static volatile String accessToken;
    public static volatile String clientToken;

    private References() {}

    /** The host player's position in ms; negative when unknown. */
    public static long getCurrentPlaybackPosition(DexKitBridge bridge, XC_LoadPackage.LoadPackageParam lpparam) throws Exception {
        Object player = hostPlayer(lpparam);
        return player == null ? -1 : (Long) XposedHelpers.callMethod(player, "position");
    }

    /** The host's current track, or null. */
    public static SpotifyTrack getCurrentTrack(XC_LoadPackage.LoadPackageParam lpparam, DexKitBridge bridge) {
        try {
            Object player = hostPlayer(lpparam);
            if (player == null) return null;
            Object t = XposedHelpers.callMethod(player, "current");
            SpotifyTrack track = new SpotifyTrack();
            track.uri = (String) XposedHelpers.getObjectField(t, "uri");
            track.title = (String) XposedHelpers.getObjectField(t, "title");
            track.artist = (String) XposedHelpers.getObjectField(t, "artist");
            track.album = (String) XposedHelpers.getObjectField(t, "album");
            track.artistUri = (String) XposedHelpers.getObjectField(t, "artistUri");
            track.albumUri = (String) XposedHelpers.getObjectField(t, "albumUri");
            track.imageId = "spotify:image:" + XposedHelpers.getObjectField(t, "imageId");
            track.duration = (Long) XposedHelpers.getObjectField(t, "durationMs");
            track.contextUri = (String) XposedHelpers.callMethod(player, "contextUri");
            track.position = (Long) XposedHelpers.callMethod(player, "position");
            track.saved = (Boolean) XposedHelpers.callMethod(player, "isSaved");
            return track;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The host's player object, or null before the app made one. */
    private static Object hostPlayer(XC_LoadPackage.LoadPackageParam lpparam) throws Exception {
        Class<?> cls = XposedHelpers.findClassIfExists("com.spotify.music.player.Player", lpparam.classLoader);
        return cls == null ? null : cls.getMethod("peek").invoke(null);
    }

    /** Any live context: the application's, else the current activity; null when neither is known. */
    public static Context getSafeContext() {
        Context ctx = appContext;
        return ctx != null ? ctx : currentActivity;
    }
}
