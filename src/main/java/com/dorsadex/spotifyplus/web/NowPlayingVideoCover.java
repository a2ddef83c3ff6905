/*
 * Lays a music-video cover over the web now-playing card. start posts a main-thread tick that
 * calls place about every 280 ms. place looks for a "switch to audio" control in the window's view
 * tree, then for the largest playback surface. It copies a frame of that surface into a black host
 * FrameLayout inside the panel and asks the panel for the card's rect. applyRect sizes and rounds
 * the host, then presentSurface scales and moves a SurfaceView onto it, saving its prior state so
 * restoreLive can undo it. A track change, three polls without a video, or stop undoes the
 * transform, hides the host and publishes the off state.
 */
package com.dorsadex.spotifyplus.web;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsadex.spotifyplus.hooks.NowPlayingViewHook;
import com.dorsadex.spotifyplus.theme.LiquidGlassDrawable;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Music-video cover for the web now-playing card. The live video SurfaceView
 * is scaled and translated onto the card's rect (reported by the WebView),
 * and a host view behind it shows a copied frame of the video (TextureView
 * bitmap or PixelCopy of the SurfaceView).
 */
public final class NowPlayingVideoCover {

    private static final int HOST_TAG = 0x53505656; // tag of the cover host; also the key of its re-present flag

    private NowPlayingVideoCover() {}

    /**
     * Ticks, retries and PixelCopy results all run on the main looper, so the static state below
     * is only touched from that thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * running gates the tick and also the posted applyRect and presentSurface callbacks, which
     * return early once stop has cleared it.
     */
    private static boolean running;
    private static WebNowPlayingView tickArg;

    /**
     * host is built lazily by hostFor; frameBitmap is reused while the video's size stays the
     * same; adopted is set only by adopt.
     */
    private static FrameLayout host;
    private static ImageView frameView;
    private static Bitmap frameBitmap;
    private static View adopted;

    /**
     * shownUri is the last track URI seen by place; shownKind is "" whenever the cover is off.
     */
    private static String shownUri = "";
    private static String shownKind = "";

    public static boolean isActive() { return shownKind != null && !shownKind.isEmpty(); }

    /**
     * Removing pending ticks before posting keeps repeated start calls from running two poll loops
     * at once.
     */
    public static void start(WebNowPlayingView panel) {
        if (panel == null) return;
        running = true;
        MAIN.removeCallbacks(tick);
        tickArg = panel;
        MAIN.post(tick);
    }

    public static void stop() {
        // running is cleared first so queued rect and present callbacks become no-ops before the
        // surface is restored and the host hidden.
        running = false;
        MAIN.removeCallbacks(tick);
        restore();
        shownUri = "";
        pendingVideo = null;
        chromeUri = null;
        restoreLive();
        if (frameView != null) frameView.setImageDrawable(null);
        if (host != null) host.setVisibility(View.GONE);
        publish(false, "");
    }

    /**
     * Consecutive polls with no usable video; at three (about 0.84 s at 280 ms per poll) the cover
     * is torn down, so brief gaps are tolerated.
     */
    private static int missingPolls;

    // ~3.5 Hz poll while the panel is attached; retries every 400 ms otherwise.
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            WebNowPlayingView p = tickArg;
            if (p == null || !p.isAttachedToWindow()) { MAIN.postDelayed(this, 400); return; }
            // A failing poll is logged and the loop keeps going.
            try { place(p); } catch (Throwable t) { XposedBridge.log("[SpotifyPro][VideoCover] " + t); }
            if (running) MAIN.postDelayed(this, 280);
        }
    };

    private static void place(WebNowPlayingView panel) {
        String uri = WebNowPlayingOverlay.getLastTrackUri();
        // A new track URI resets all per-track state; a null URI leaves the previous track's state
        // in place.
        if (uri != null && !uri.equals(shownUri)) {
            shownUri = uri;
            missingPolls = 0;
            pendingVideo = null;
            chromeUri = null;
            restoreLive();
            if (host != null) host.setVisibility(View.GONE);
            if (frameView != null) frameView.setImageDrawable(null);
            publish(false, "");
        }
        // Episodes and shows never get a cover, although the reset above has already run for them.
        if (isEpisode(uri)) return;

        View root = panel.getRootView();
        // The surface search runs only once the music-video control is found, using the strict
        // surface test.
        View video = videoChrome(root, uri) ? largestPlayback(root, true) : null;
        if (video == null) {
            if (++missingPolls >= 3) {
                pendingVideo = null;
                restoreLive();
                if (host != null) host.setVisibility(View.GONE);
                publish(false, "");
            }
            return;
        }
        missingPolls = 0;
        // The retry budget of presentSurface restarts only when a different surface is found.
        if (pendingVideo != video) presentAttempts = 0;
        pendingVideo = video;
        FrameLayout h = hostFor(panel);
        // Runs on every poll, so the frame behind the live video keeps being refreshed.
        boolean copied = copyFrame(video);
        // A SurfaceView is shown live once its surface is valid; any other
        // view needs a copied frame before the cover is shown.
        if (video instanceof SurfaceView) {
            if (((SurfaceView) video).getHolder().getSurface() == null
                    || !((SurfaceView) video).getHolder().getSurface().isValid()) return;
        } else if (!copied) return;
        h.setVisibility(View.VISIBLE);
        // The rect arrives asynchronously through the callback, while publish reports the cover as
        // shown right away.
        panel.requestCoverRect(s -> applyRect(panel, h, s));
        publish(true, "music_video");
    }

    private static void applyRect(WebNowPlayingView panel, FrameLayout h, String json) {
        if (!running || json == null || json.length() < 2) return;
        try {
            // the rect may arrive JSON-encoded as a quoted string; unwrap it first
            String raw = json.startsWith("\"")
                    ? new JSONObject("{q:" + json + "}").getString("q") : json;
            JSONObject r = new JSONObject(raw);
            // WebView content coordinates scaled to panel pixels
            float s = panel.getWebView() != null ? panel.getWebView().getScale() : 0f;
            // A WebView scale of 0 or less, or no WebView at all, falls back to 1.
            if (s <= 0) s = 1f;
            // A missing key gives NaN and Math.round(NaN) is 0, so a rect without w or h is
            // rejected below; with scale 2.625, l = 100 becomes 263 px.
            int l = (int) Math.round(r.optDouble("l") * s);
            int t = (int) Math.round(r.optDouble("t") * s);
            int w = (int) Math.round(r.optDouble("w") * s);
            int hgt = (int) Math.round(r.optDouble("h") * s);
            if (w < 2 || hgt < 2) return;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, hgt);
            lp.leftMargin = l;
            lp.topMargin = t;
            h.setLayoutParams(lp);
            // clip the cover to the card's rounded corners
            final float rad = 24f * h.getResources().getDisplayMetrics().density;
            h.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad);
                }
            });
            h.setClipToOutline(true);
            // align the live video surface once the host has its new layout
            View video = pendingVideo;
            // Posting waits for the host to be laid out with the new params, so presentSurface
            // reads its real size and position.
            if (video instanceof SurfaceView)
                h.post(() -> presentSurface(video, h));
        } catch (Throwable ignored) {}
    }

    // ---- the cover host (a FrameLayout child of the panel) -----------------

    private static FrameLayout hostFor(WebNowPlayingView panel) {
        // The host is reused while it is still a child of this panel; otherwise it is detached and
        // a fresh host and frameView are built.
        if (host != null && host.getParent() == panel) return host;
        if (host != null && host.getParent() instanceof ViewGroup)
            ((ViewGroup) host.getParent()).removeView(host);
        host = new FrameLayout(panel.getContext());
        host.setTag(HOST_TAG);
        host.setClickable(false);
        host.setBackgroundColor(0xFF000000); // opaque black behind the video
        frameView = new ImageView(panel.getContext());
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        host.addView(frameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The host starts at 0x0 until applyRect gives it the card's size and margins.
        panel.addView(host, new FrameLayout.LayoutParams(0, 0));
        panel.setClipChildren(false);
        return host;
    }

    // ---- frame mirror ------------------------------------------------------

    private static boolean copyInFlight;

    // Returns true when a usable copy of the video is in place right now
    // (TextureView bitmap synchronously, SurfaceView once an earlier pixel copy has landed).
    private static boolean copyFrame(View video) {
        int w = video.getWidth(), h = video.getHeight();
        // For a surface with no size yet, only an earlier copied frame counts.
        if (w <= 1 || h <= 1) return frameView != null && frameView.getDrawable() != null;
        // The bitmap is reallocated only when the video's size changes.
        if (frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h)
            frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (video instanceof TextureView) {
            TextureView tv = (TextureView) video;
            if (!tv.isAvailable()) return false;
            try { tv.getBitmap(frameBitmap); } catch (Throwable t) { return false; }
            if (frameView != null) { frameView.setImageBitmap(frameBitmap); frameView.invalidate(); }
            return true;
        } else if (video instanceof SurfaceView && !copyInFlight) {
            SurfaceView sv = (SurfaceView) video;
            if (sv.getHolder().getSurface() == null || !sv.getHolder().getSurface().isValid()) return false;
            copyInFlight = true;
            try {
                PixelCopy.request(sv, frameBitmap, r -> {
                    copyInFlight = false;
                    // A failed copy leaves the previous frame in place.
                    if (r == PixelCopy.SUCCESS && frameView != null) {
                        frameView.setImageBitmap(frameBitmap);
                        frameView.invalidate();
                    }
                }, MAIN);
            } catch (Throwable t) {
                copyInFlight = false;
            }
        }
        return frameView != null && frameView.getDrawable() != null;
    }

    private static boolean isEpisode(String uri) {
        // Matches any URI containing ":episode" or ":show".
        return uri != null && (uri.contains(":episode") || uri.contains(":show"));
    }

    private static String chromeUri;
    private static boolean chromeCached;

    // Music video = "Switch to audio" is offered. Cached per track once found.
    private static boolean videoChrome(View root, String uri) {
        String u = uri != null ? uri : "";
        // Cached by track URI, with null treated as the same key as "". The button may be laid
        // out after the first poll of a track, so the view tree is walked again until it is found.
        if (u.equals(chromeUri) && chromeCached) return true;
        chromeUri = u;
        // Only a positive result short-circuits later polls; a negative result makes the tree be
        // walked again on the next poll.
        return chromeCached = hasSwitchToAudio(root);
    }

    private static boolean hasSwitchToAudio(View v) {
        // Skips the host and any view that is not VISIBLE, including INVISIBLE ones.
        if (v == null || v == host || v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && mentionsSwitchToAudio(((TextView) v).getText())) return true;
        if (mentionsSwitchToAudio(v.getContentDescription())) return true;
        int viewId = v.getId();
        // getResourceEntryName throws for ids without a resource entry; that is caught and the
        // walk continues.
        if (viewId != View.NO_ID && viewId != 0) {
            try {
                String entry = v.getResources().getResourceEntryName(viewId).toLowerCase(Locale.ROOT);
                if (entry.contains("switch_to_audio") || entry.contains("switchtoaudio")
                        || entry.contains("music_video") || entry.contains("musicvideo")) return true;
            } catch (Throwable ignored) {}
        }
        // Views whose class name contains "Compose" are also searched through their accessibility
        // nodes; the root node is recycled in the finally block.
        if (v.getClass().getName().contains("Compose")
                && v.getAccessibilityNodeProvider() != null) {
            AccessibilityNodeInfo root = null;
            try {
                root = v.getAccessibilityNodeProvider().createAccessibilityNodeInfo(
                        AccessibilityNodeProvider.HOST_VIEW_ID);
                if (nodeMentionsSwitchToAudio(root, 0)) return true;
            } catch (Throwable ignored) {
            } finally {
                if (root != null) root.recycle();
            }
        }
        if (v instanceof ViewGroup && v != host) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                if (hasSwitchToAudio(g.getChildAt(i))) return true;
        }
        return false;
    }

    private static boolean nodeMentionsSwitchToAudio(AccessibilityNodeInfo node, int depth) {
        // The walk is bounded to depth 6 and 24 children per node, and each child node is recycled
        // after use.
        if (node == null || depth > 6) return false;
        if (mentionsSwitchToAudio(node.getText())
                || mentionsSwitchToAudio(node.getContentDescription())) return true;
        int n = Math.min(node.getChildCount(), 24);
        for (int i = 0; i < n; i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            try {
                if (nodeMentionsSwitchToAudio(child, depth + 1)) return true;
            } finally {
                child.recycle();
            }
        }
        return false;
    }

    private static boolean mentionsSwitchToAudio(CharSequence text) {
        if (text == null) return false;
        String raw = text.toString().toLowerCase(Locale.ROOT);
        // Case-insensitive; "Switch to audio" matches, but text that also contains "switch to
        // video" does not.
        return raw.contains("switch to audio") && !raw.contains("switch to video");
    }

    // Video currently being presented, and the re-present attempts for it.
    private static View pendingVideo;
    private static int presentAttempts;

    // The largest visible playback surface under the given view, skipping the host.
    private static View largestPlayback(View v, boolean strict) {
        // Depth-first; a descendant replaces the current best only when its area is strictly
        // larger, so ties keep the earlier or outer view; only GONE views are skipped here.
        View best = null;
        if (v == null || v == host || v.getVisibility() == View.GONE) return best;
        if (acceptsSurface(v, strict)) best = v;
        if (!(v instanceof ViewGroup)) return best;
        ViewGroup g = (ViewGroup) v;
        // Areas are computed as long so large width times height products cannot overflow int.
        long bestArea = best == null ? 0 : (long) best.getWidth() * best.getHeight();
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = largestPlayback(g.getChildAt(i), strict);
            if (c == null) continue;
            long a = (long) c.getWidth() * c.getHeight();
            if (a > bestArea) { best = c; bestArea = a; }
        }
        return best;
    }

    private static boolean acceptsSurface(View v, boolean strict) {
        return LiquidGlassDrawable.isPlaybackSurface(v, strict);
    }

    // ---- live video: transform the SurfaceView onto the card's rect --------

    private static final class LiveSaved {
        View video;
        float tx, ty, sx, sy, px, py, tz;
        boolean mediaOverlay;
        final ArrayList<ViewGroup> clipped = new ArrayList<>();
        /**
         * Holds one entry per clipped ancestor, in the same order and at the same index.
         */
        final ArrayList<boolean[]> clipFlags = new ArrayList<>(); // clipChildren, clipToPadding
    }
    private static LiveSaved liveSaved;

    private static void presentSurface(View video, FrameLayout host) {
        // Stale posts for a stopped cover or a different surface are ignored.
        if (!running || video != pendingVideo || !(video instanceof SurfaceView)) return;
        int hw = host.getWidth(), hh = host.getHeight();
        if (hw < 2 || hh < 2) {
            // After seven postponed attempts for this surface, further calls return; the tag keeps
            // at most one retry post outstanding.
            if (presentAttempts++ > 6) return; // give up after a few attempts
            // host not laid out yet: retry once on the next post
            if (host.getTag(HOST_TAG) == null) {
                host.setTag(HOST_TAG, Boolean.TRUE);
                host.post(() -> { host.setTag(HOST_TAG, null); presentSurface(video, host); });
            }
            return;
        }
        // The snapshot is taken only on the first present of this surface, so later calls never
        // overwrite the originals with transformed values.
        if (liveSaved == null || liveSaved.video != video) {
            restoreLive();
            LiveSaved s = new LiveSaved();
            s.video = video;
            s.tx = video.getTranslationX(); s.ty = video.getTranslationY();
            s.sx = video.getScaleX(); s.sy = video.getScaleY();
            s.px = video.getPivotX(); s.py = video.getPivotY();
            s.tz = video.getTranslationZ();
            try {
                ((SurfaceView) video).setZOrderMediaOverlay(true);
                // Recorded only if the call did not throw, so restoreLive reverses it only when it
                // was actually set.
                s.mediaOverlay = true;
            } catch (Throwable ignored) {}
            View c = video;
            // Up to 14 ancestors have clipChildren and clipToPadding turned off so the moved and
            // scaled surface is not cut off by them.
            for (int i = 0; i < 14 && c.getParent() instanceof ViewGroup; i++) {
                ViewGroup p = (ViewGroup) c.getParent();
                if (p.getClipChildren() || p.getClipToPadding()) {
                    s.clipped.add(p);
                    s.clipFlags.add(new boolean[]{p.getClipChildren(), p.getClipToPadding()});
                    p.setClipChildren(false);
                    p.setClipToPadding(false);
                }
                c = p;
            }
            liveSaved = s;
        }
        // scale from the top-left corner and shift the video onto the host's window position
        int[] loc = new int[2], vloc = new int[2];
        host.getLocationInWindow(loc);
        video.getLocationInWindow(vloc);
        // Pivot 0 keeps the top-left corner fixed; for example a 1080x608 video on a 300x300 host
        // gets scales of about 0.278 and 0.493.
        video.setPivotX(0);
        video.setPivotY(0);
        video.setScaleX((float) hw / video.getWidth());
        video.setScaleY((float) hh / video.getHeight());
        // Window locations already include the current translation, so adding the difference is
        // repeatable: once aligned, later calls add zero.
        video.setTranslationX(video.getTranslationX() + (loc[0] - vloc[0]));
        video.setTranslationY(video.getTranslationY() + (loc[1] - vloc[1]));
        // A 64 dp elevation draws the surface above its siblings.
        video.setTranslationZ(64f * host.getResources().getDisplayMetrics().density);
    }

    private static void restoreLive() {
        LiveSaved s = liveSaved;
        // liveSaved is cleared before restoring, so a second call does nothing.
        liveSaved = null;
        if (s == null || s.video == null) return;
        View v = s.video;
        v.setTranslationX(s.tx);
        v.setTranslationY(s.ty);
        v.setScaleX(s.sx);
        v.setScaleY(s.sy);
        v.setPivotX(s.px);
        v.setPivotY(s.py);
        v.setTranslationZ(s.tz);
        if (s.mediaOverlay && v instanceof SurfaceView) {
            try { ((SurfaceView) v).setZOrderMediaOverlay(false); } catch (Throwable ignored) {}
        }
        for (int i = 0; i < s.clipped.size(); i++) {
            s.clipped.get(i).setClipChildren(s.clipFlags.get(i)[0]);
            s.clipped.get(i).setClipToPadding(s.clipFlags.get(i)[1]);
        }
    }

    private static View largestVideo(View v) { return v == null ? null : largestVideo(v, null, 0); }

    /**
     * Counts only TextureView or SurfaceView children of at least 72 dp on each side, does not
     * descend into them, and replaces the best only on a strictly larger area.
     */
    private static View largestVideo(View v, View best, long bestArea) {
        if (v == null || v == host) return best;
        if (v.getVisibility() == View.GONE) return best;
        if (v instanceof TextureView || v instanceof SurfaceView) {
            // only surfaces at least 72dp on each side count
            long a = (long) v.getWidth() * v.getHeight();
            int minSide = Math.round(72f * v.getResources().getDisplayMetrics().density);
            return (v.getWidth() < minSide || v.getHeight() < minSide)
                    ? best : (a > bestArea ? v : best);
        }
        if (!(v instanceof ViewGroup)) return best;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c == host) continue;
            // The current best's area is recomputed for each child, so the comparison always uses
            // the latest winner.
            best = largestVideo(c, best, best == null ? 0 : (long) best.getWidth() * best.getHeight());
        }
        return best;
    }

    // ---- adopt the View into the card --------------------------------------

    private static ViewGroup savedParent;
    private static int savedIndex = -1;
    private static ViewGroup.LayoutParams savedParams;

    private static void adopt(View video, FrameLayout h) {
        // Any earlier adoption is undone first, so only one view is ever held in the host at a
        // time.
        restore();
        ViewGroup p = (video.getParent() instanceof ViewGroup)
                ? (ViewGroup) video.getParent() : null;
        savedParent = p;
        savedIndex = p == null ? -1 : p.indexOfChild(video);
        // Parent, index and layout params are saved so restore can put the view back where it came
        // from.
        savedParams = video.getLayoutParams();
        // move it out of its parent into the host
        if (p != null) p.removeView(video);
        video.setVisibility(View.VISIBLE);
        video.setAlpha(1f);
        h.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adopted = video;
    }

    private static void restore() {
        View v = adopted;
        adopted = null;
        if (v == null) return;
        // The view is detached from wherever it is now, even if it has no saved parent to return
        // to.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        ViewGroup p = savedParent;
        savedParent = null;
        if (p == null) return; // no original parent to return it to
        int idx = savedIndex;
        // The saved index is clamped to the current child count; for example index 5 in a parent
        // that now has 3 children inserts at 3.
        idx = idx < 0 ? p.getChildCount() : Math.min(idx, p.getChildCount());
        try { p.addView(v, idx, savedParams); }
        catch (Throwable t) { try { p.addView(v); } catch (Throwable ignored) {} }
        savedParams = null;
        savedIndex = -1;
    }

    private static void publish(boolean on, String kind) {
        // Acts only when the state changes; an off state always uses kind "", so repeated off
        // calls do nothing.
        if (!on) kind = "";
        if (kind.equals(shownKind)) return;
        shownKind = kind;
        if (tickArg != null) tickArg.setVideoCover(on, kind);
        // let the video controls follow the cover state
        NowPlayingViewHook.refreshVideoControls();
    }
}
