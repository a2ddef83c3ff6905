package com.dorsadex.spotifyplus;

import android.app.Activity;
import android.content.Context;

import org.luckypray.dexkit.DexKitBridge;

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
    public static long getCurrentPlaybackPosition(DexKitBridge bridge, XC_LoadPackage.LoadPackageParam lpparam) {
        return -1; // TODO(issue 6)
    }

    /** The host's current track, or null. */
    public static SpotifyTrack getTrackTitle(XC_LoadPackage.LoadPackageParam lpparam, DexKitBridge bridge) {
        return null; // TODO(issue 6)
    }

    /** Any live context: the application's, else the current activity; null when neither is known. */
    public static Context getSafeContext() {
        Context ctx = appContext;
        return ctx != null ? ctx : currentActivity;
    }
}
