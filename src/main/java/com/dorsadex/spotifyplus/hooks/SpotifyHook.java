package com.dorsadex.spotifyplus.hooks;

import org.luckypray.dexkit.DexKitBridge;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** Base of every hook: the entry hands it the load parameters and the DexKit bridge, then runs it. */
public abstract class SpotifyHook {
    protected XC_LoadPackage.LoadPackageParam lpparm;
    protected DexKitBridge bridge;

    protected abstract void hook() throws Exception;

    /** Sets the fields and runs {@link #hook()}; a failure is logged so one hook cannot stop the others. */
    public final boolean init(XC_LoadPackage.LoadPackageParam lpparm, DexKitBridge bridge) {
        // Set before hook() because hook callbacks read these fields later, long after init
        // returns.
        this.lpparm = lpparm;
        this.bridge = bridge;
        try {
            hook();
            XposedBridge.log("SpotifyPlus: installed " + getClass().getSimpleName());
            return true;
        } catch (Throwable t) {
            XposedBridge.log("SpotifyPlus: " + getClass().getSimpleName() + " failed: " + t);
            return false;
        }
    }
}
