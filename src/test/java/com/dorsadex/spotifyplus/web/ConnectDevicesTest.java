package com.dorsadex.spotifyplus.web;

import static com.dorsadex.spotifyplus.web.WebApiControlsTest.await;
import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.arg;
import static com.dorsadex.spotifyplus.web.WebNowPlayingTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.dorsadex.spotifyplus.MainHook;
import com.dorsadex.spotifyplus.References;
import com.spotify.music.MainActivity;
import com.spotify.music.player.Player;
import com.spotify.music.player.RouteService;
import com.spotify.nowplaying.musicinstallation.DevicePickerActivity;
import com.spotify.nowplaying.musicinstallation.NowPlayingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import de.robv.android.xposed.XposedLoader;
import standin.server.WebApiStandIn;

/**
 * Starts with a track playing, the panel open and its Connect device list loaded (six rows), and
 * records every script sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectDevicesTest.RecordingWebView.class)
public class ConnectDevicesTest {
    private static final String KITCHEN = RouteService.KITCHEN_CONNECT_ID;
    private static final String UNKNOWN = "0f0f0f0f-not-a-device";

    /** Keeps every script the module sends the page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * A copy-on-write list, so it can be read by index while another thread adds scripts.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<NowPlayingActivity> np;
    private WebNowPlayingBridge bridge;

    @Before
    public void start() throws Throwable {
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        Player.reset();
        References.currentActivity = null;
        WebNowPlayingOverlay.sTemporarilyShowOriginal = false;
        WebApiStandIn.reset();
        Player.get(Robolectric.buildActivity(MainActivity.class).setup().get()).play();
        np = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        idle(0);
        bridge = WebNowPlayingTest.bridge(WebNowPlayingOverlay.getActiveView());
        bridge.isReady();
        idle(1000); // cloud fetches are at least 800 ms apart, the first counted from boot
        // Cleared so that devices() reads only the list this refresh delivers.
        RecordingWebView.scripts.clear();
        bridge.refreshConnectDevices();
        await(() -> devices().length() == 6);
        // Lets the 800 ms spacing pass, so a test's own cloud fetch is not held back by this one.
        idle(1000);
    }

    @After
    public void stop() {
        if (np != null) np.pause().stop().destroy();
        idle(0);
    }

    /** The arguments of the latest call of a page function, null if none yet. */
    static String lastCall(String fn) {
        for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--) {
            String js = RecordingWebView.scripts.get(i);
            int at = js.indexOf("window." + fn + "(");
            // Skips "window." (7 characters), the name and "(". For fn "f" the arguments start at
            // at + 9 and end before the script's last ')'.
            if (at >= 0) return js.substring(at + fn.length() + 8, js.lastIndexOf(')'));
        }
        return null;
    }

    static JSONArray devices() {
        try {
            String quoted = lastCall("onConnectDevicesReceived");
            // The page gets the list as one quoted JSON string. nextValue unquotes it and the cast
            // fails on any other argument. No call yet gives an empty list.
            return new JSONArray(quoted == null ? "[]" : (String) new JSONTokener(quoted).nextValue());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject row(String name) {
        JSONArray rows = devices();
        // Returns the first row with that name, or null if none.
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("name").equals(name)) return rows.optJSONObject(i);
        return null;
    }

    /** The latest transfer result the page got: ok, device, error. */
    static JSONArray transferResult() {
        String args = lastCall("onDeviceTransferResult");
        try {
            // The call's comma-separated arguments become one array, read by index.
            return args == null ? null : new JSONArray("[" + args + "]");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thePanelListsTransfersAndSetsVolume() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        JSONArray rows = devices();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).getString("name") + (rows.getJSONObject(i).getBoolean("isActive") ? "*" : ""));
        }
        assertEquals("[Bedroom speaker, Built-in Speaker, Kitchen speaker, Living Room TV, Office computer, This phone*]", names.toString());
        JSONObject kitchen = row("Kitchen speaker"), phone = row("This phone");

        bridge.transferPlayback(WebApiStandIn.TV_ID);
        await(() -> transferResult() != null);
        assertTrue(transferResult().getBoolean(0));
        assertEquals(WebApiStandIn.TV_ID, WebApiStandIn.activeDevice());
        await(() -> "\"Living Room TV\"".equals(arg(WebNowPlayingOverlay.getActiveView(), "updateDevice")));
        idle(6000);

        // Cleared so that transferResult() shows the next transfer's failure and not the TV's
        // earlier success.
        RecordingWebView.scripts.clear();
        bridge.transferPlayback(UNKNOWN);
        await(() -> transferResult() != null);
        assertFalse(transferResult().getBoolean(0));
        assertEquals("Couldn't connect to that device", transferResult().getString(2));
        assertEquals(WebApiStandIn.TV_ID, WebApiStandIn.activeDevice());

        bridge.setPlaybackVolume(kitchen.getString("routeId"), kitchen.getString("connectId"), 30);
        await(() -> WebApiStandIn.volume(KITCHEN) == 30);
        bridge.setPlaybackVolume(phone.getString("routeId"), phone.getString("connectId"), 30);
        await(() -> WebApiStandIn.volume(WebApiStandIn.PHONE_ID) == 30);
        idle(0);
        AudioManager am = np.get().getSystemService(AudioManager.class);
        // The phone row's 30 % also sets the local music stream, rounded. With a maximum of 15
        // that is round(4.5) = 5.
        assertEquals(Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.3f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theAppsDeviceListStaysOpenAfterThePanelFinishesTheNowPlayingScreen() {
        bridge.openNativeDeviceSelector();
        idle(100);
        // Opening the app's picker finishes the now-playing screen first.
        assertTrue(np.get().isFinishing());
        Intent opened = shadowOf(np.get()).getNextStartedActivity();
        // The started intent must resolve to an activity the app declares.
        assertNotNull(np.get().getPackageManager().resolveActivity(opened, 0));
        DevicePickerActivity picker = Robolectric.buildActivity(DevicePickerActivity.class, opened).setup().get();
        // The finished screen is torn down only after the picker is up, so its teardown is what
        // could close the picker.
        np.pause().stop().destroy();
        np = null;
        assertFalse(picker.isFinishing());
        assertEquals("Connect to a device", picker.getTitle().toString());
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("This phone", list.getAdapter().getItem(0));
    }

    @Test
    public void routesAndDevicesMergeIntoOneRowEachWithOneActive() throws Exception {
        // Bound by the Connect id in the route's extras, and by name; each listed by the web API and spclient.
        assertEquals(KITCHEN, row("Kitchen speaker").getString("connectId"));
        assertFalse(row("Kitchen speaker").getString("routeId").isEmpty());
        assertEquals(WebApiStandIn.TV_ID, row("Living Room TV").getString("connectId"));
        assertEquals("", row("Bedroom speaker").getString("connectId"));
        assertEquals("", row("Office computer").getString("routeId"));
        assertEquals(55, row("Office computer").getInt("volumePercent"));
        // The selected built-in route is not active while a Connect device plays.
        assertFalse(row("Built-in Speaker").getBoolean("isActive"));
        assertTrue(row("This phone").getBoolean("isActive"));
    }

    @Test
    public void aTransferNobodyAnswersTimesOutAndALateResultOfAnOlderOneIsIgnored() throws Exception {
        bridge.selectPlaybackDevice(row("Bedroom speaker").getString("routeId"), "", "Bedroom speaker");
        // A route with no Connect id gets no answer. No result by 4 s and a failure by 4.6 s puts
        // the timeout between the two.
        idle(4000);
        assertNull(transferResult());
        idle(600);
        assertFalse(transferResult().getBoolean(0));
        assertEquals("Couldn't connect to Bedroom speaker", transferResult().getString(2));

        // To the speaker (its answer comes late), to the phone (already playing: done at once),
        // then to an unknown id: only the last one's own answer counts.
        RecordingWebView.scripts.clear();
        bridge.transferPlayback(KITCHEN);
        bridge.transferPlayback(WebApiStandIn.PHONE_ID);
        bridge.transferPlayback(UNKNOWN);
        await(() -> transferResult() != null && !transferResult().optBoolean(0)
                && KITCHEN.equals(WebApiStandIn.activeDevice()));
        // Gives any late result time to arrive. The page must still hold the last transfer's
        // failure, not the kitchen speaker's success.
        Thread.sleep(300);
        idle(100);
        assertFalse(transferResult().getBoolean(0));
    }
}
