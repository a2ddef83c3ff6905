package com.dorsadex.spotifyplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.spotify.music.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedLoader;

@RunWith(RobolectricTestRunner.class)
public class MainHookTest {
    @Before
    public void reset() {
        // References fields are static and outlive each test in the JVM, so they are cleared to
        // see what the hooks themselves write.
        References.currentActivity = null;
        References.appContext = null;
        References.lpparam = null;
        References.bridge = null;
        References.accessToken = null;
    }

    @Test
    public void entryHooksTheAppAndTracksItsActivities() throws Throwable {
        // The module is loaded the way the framework would load it for the target package.
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        assertNotNull(References.lpparam);
        assertNotNull(References.bridge);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(c.get(), References.currentActivity);
        assertNotNull(References.appContext);
        // Setting up the activity is enough for the hooks to capture the access token.
        assertEquals("stand-in-access-token", References.accessToken);
        c.pause().stop().destroy();
        // Once the activity is destroyed, the current activity is cleared.
        assertNull(References.currentActivity);
    }

    @Test
    public void anotherPackageIsLeftAlone() throws Throwable {
        // For any other package no hook is installed and nothing is recorded, even after an
        // activity starts.
        XposedLoader.load("com.example.other", MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        assertNull(References.lpparam);
        assertFalse(XposedBridge.isHooked(Activity.class.getDeclaredMethod("onResume")));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(References.currentActivity);
        assertTrue(References.accessToken == null);
    }
}
