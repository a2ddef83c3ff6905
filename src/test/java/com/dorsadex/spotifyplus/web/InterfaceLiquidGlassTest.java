package com.dorsadex.spotifyplus.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dorsadex.spotifyplus.theme.LiquidGlassDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics, so the lens drawables and the WebView background are really drawn and read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterfaceLiquidGlassTest {

    @Test
    public void reportedRectsBecomeLensesBehindThePageMovedResizedAndDropped() {
        // Frames only as the clock moves on: lenses re-record each other's frames without end.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebNowPlayingView panel = new WebNowPlayingView(activity);
        activity.setContentView(panel);
        WebNowPlayingBridge bridge = new WebNowPlayingBridge(activity, panel);

        // Each rect is l, t, w, h: {10, 20, 100, 40} becomes Rect(10, 20, 110, 60).
        report(bridge, "[{\"l\":10,\"t\":20,\"w\":100,\"h\":40},{\"l\":10,\"t\":80,\"w\":200,\"h\":60,\"r\":30}]");
        // The lens layer is the panel's first child, under the page.
        ViewGroup layer = (ViewGroup) panel.getChildAt(0);
        assertEquals(List.of(new Rect(10, 20, 110, 60), new Rect(10, 80, 210, 140)), rects(layer));
        View first = layer.getChildAt(0);
        Drawable glass = first.getBackground();
        Drawable wideGlass = layer.getChildAt(1).getBackground();
        assertTrue(glass instanceof LiquidGlassDrawable);
        assertTrue(wideGlass instanceof LiquidGlassDrawable);
        // Nothing opaque lies between the lenses and the page: the WebView's base is clear.
        assertEquals(Color.TRANSPARENT, shadowOf(panel.getWebView()).getBackgroundColor());

        report(bridge, "[{\"l\":30,\"t\":20,\"w\":100,\"h\":40},{\"l\":10,\"t\":80,\"w\":220,\"h\":60,\"r\":30}]");
        assertEquals(List.of(new Rect(30, 20, 130, 60), new Rect(10, 80, 230, 140)), rects(layer));
        // A moved lens keeps its view and drawable. A resized one gets a new drawable.
        assertSame(first, layer.getChildAt(0));
        assertSame(glass, first.getBackground());
        assertNotSame(wideGlass, layer.getChildAt(1).getBackground());

        report(bridge, "[{\"l\":30,\"t\":20,\"w\":100,\"h\":40}]");
        assertEquals(List.of(new Rect(30, 20, 130, 60)), rects(layer));
        // An empty list removes every lens.
        report(bridge, "[]");
        assertEquals(0, layer.getChildCount());
    }

    private static void report(WebNowPlayingBridge bridge, String json) {
        bridge.reportInterfaceGlass(json);
        // Three frame delays, so the report's posted work and the layout after it have run before
        // the rects are read.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    private static List<Rect> rects(ViewGroup layer) {
        List<Rect> out = new ArrayList<>();
        for (int i = 0; i < layer.getChildCount(); i++) {
            View lens = layer.getChildAt(i);
            out.add(new Rect(lens.getLeft(), lens.getTop(), lens.getRight(), lens.getBottom()));
        }
        return out;
    }
}
