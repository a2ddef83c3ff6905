package com.dorsadex.spotifyplus;

import com.spotify.music.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.robv.android.xposed.XposedLoader;

/**
 * The start: does the Xposed framework's part (reads xposed_init, creates the entry, hands it the
 * music app stand-in's package and class loader), then starts the app stand-in's main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Throwable {
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("main screen up: " + main.getClass().getName()
                + ", References.currentActivity is it: " + (References.currentActivity == main));
    }
}
