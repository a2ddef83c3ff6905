package com.dorsadex.spotifyplus.web;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorsadex.spotifyplus.theme.LiquidGlassDrawable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Glass behind the panel page's glass elements: one LiquidGlassDrawable lens per rectangle the page
 * reports, in a layer behind the WebView.
 */
public final class InterfaceLiquidGlass {
    private static final String LAYER_TAG = "SpotifyPlusInterfaceGlass";

    private InterfaceLiquidGlass() {}

    /**
     * json: an array of {l, t, w, h} (optional r, the corner radius) in CSS px, as the page's
     * getBoundingClientRect gives them; scaled by the WebView's scale like the cover rect. Lenses are
     * reused in order: a move only changes margins, a new size or radius gets a new drawable, spare
     * lenses are released. An empty array (or null) removes them all; unreadable JSON changes nothing.
     */
    public static void setRects(WebNowPlayingView view, String json) {
        if (view == null) return;
        JSONArray rects;
        try {
            // Null or blank JSON counts as an empty array and removes every lens.
            rects = new JSONArray(json == null || json.trim().isEmpty() ? "[]" : json);
        } catch (Throwable t) {
            return;
        }
        WebView web = view.getWebView();
        float s = web != null ? web.getScale() : 0f;
        // With no WebView or a zero scale, CSS px are used as view px.
        if (s <= 0) s = 1f;
        float density = view.getResources().getDisplayMetrics().density;
        FrameLayout layer = view.findViewWithTag(LAYER_TAG);
        // Nothing to show and no layer yet, so none is created.
        if (layer == null && rects.length() == 0) return;
        if (layer == null) {
            layer = new FrameLayout(view.getContext());
            layer.setTag(LAYER_TAG);
            layer.setClickable(false);
            layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Index 0: behind the WebView and everything else in the panel.
            view.addView(layer, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        int used = 0;
        for (int i = 0; i < rects.length(); i++) {
            JSONObject r = rects.optJSONObject(i);
            if (r == null) continue;
            // A missing key reads as NaN, and Math.round(NaN) is 0, so a rect without w or h is
            // skipped. E.g. l=10 at scale 2.75 gives 28 px.
            int l = (int) Math.round(r.optDouble("l") * s);
            int t = (int) Math.round(r.optDouble("t") * s);
            int w = (int) Math.round(r.optDouble("w") * s);
            int h = (int) Math.round(r.optDouble("h") * s);
            // Under 2 px the element is not laid out yet.
            if (w < 2 || h < 2) continue;
            // CSS px times scale over density gives dp, e.g. r=12 at scale 2.75 and density 2.75
            // is 12 dp.
            float radiusDp = r.has("r") ? (float) (r.optDouble("r") * s / density) : 16f;
            View lens = used < layer.getChildCount() ? layer.getChildAt(used) : null;
            if (lens == null) {
                lens = new View(view.getContext());
                lens.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                layer.addView(lens, new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT));
            }
            used++;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lens.getLayoutParams();
            // The tag holds the lens's radius. A new lens has no tag, so it always gets a drawable
            // on first use.
            boolean resized = lp.width != w || lp.height != h || !Float.valueOf(radiusDp).equals(lens.getTag());
            // Layout params are set only on a change, which avoids a relayout per report.
            if (resized || lp.leftMargin != l || lp.topMargin != t) {
                lp.width = w;
                lp.height = h;
                lp.leftMargin = l;
                lp.topMargin = t;
                lens.setLayoutParams(lp);
            }
            if (resized) {
                // A new drawable on the same view detaches the old one itself.
                lens.setTag(radiusDp);
                lens.setBackground(new LiquidGlassDrawable(lens, radiusDp));
            }
        }
        while (layer.getChildCount() > used) {
            View spare = layer.getChildAt(used);
            // Spare lenses release their drawable before leaving the layer.
            LiquidGlassDrawable.release(spare);
            layer.removeView(spare);
        }
        // Full-panel backgrounds would hide the glass while it shows.
        if (used > 0) {
            LiquidGlassDrawable.liftOccluders(view);
        } else {
            LiquidGlassDrawable.restoreOccluders(view);
        }
    }
}
