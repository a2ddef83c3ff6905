package com.dorsadex.spotifyplus.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The panel: a FrameLayout holding the WebView that shows the page shipped in the module's
 * resources (folder {@code page/} beside this class). Pushes reach the page as calls of its
 * JS functions of the same name; until the page reports ready the latest of each is kept.
 */
public class WebNowPlayingView extends FrameLayout {
    /** Name of the bridge object on the page. */
    public static final String JS_NAME = "Android";
    /**
     * Files under this prefix are served from the module's own resources by
     * shouldInterceptRequest. The name is whatever follows the trailing slash, so
     * "…/nowplaying/app.js" reads page/app.js.
     */
    static final String BASE_URL = "https://appassets.androidplatform.net/nowplaying/";

    /**
     * WebView calls must run on the main thread, and pushes may come from other threads, so every
     * WebView call goes through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WebNowPlayingBridge bridge;
    private WebView webView;
    /** The latest script of each update function, replayed when the page becomes ready. */
    private final Map<String, String> latest = new LinkedHashMap<>();
    /** Other scripts asked for before the page was ready. */
    private final List<String> queued = new ArrayList<>();
    private volatile boolean pageReady;
    private volatile boolean frameComposited;
    /**
     * The panel takes touches until setAcceptsInput(false) is called.
     */
    private volatile boolean acceptsInput = true;
    private volatile String currentTrackUri;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebNowPlayingView(Activity activity) {
        super(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The panel keeps the page's dark base; the WebView's own is clear, so the liquid-glass
        // lenses behind it show wherever the page is transparent.
        setBackgroundColor(0xFF121212);
        webView.setBackgroundColor(0x00000000);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // A new document has no JS state yet: pushes wait for its isReady().
                pageReady = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation the page starts is cancelled, so the WebView stays on the
                // document loaded below.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith(BASE_URL)) {
                    // Only flat names are served. A name holding "/" gets null, which leaves the
                    // request to the WebView's own loading.
                    String name = url.substring(BASE_URL.length());
                    byte[] data = name.contains("/") ? null : readPage(name);
                    if (data == null) return null;
                    // Type by extension: ".css" and ".js" get their own types, and any other file
                    // is sent as HTML.
                    String mime = name.endsWith(".css") ? "text/css"
                            : name.endsWith(".js") ? "application/javascript" : "text/html";
                    return new WebResourceResponse(mime, "UTF-8", new java.io.ByteArrayInputStream(data));
                }
                // Any other URL is answered by ArtworkCache.
                return ArtworkCache.getInterceptResponse(url);
            }
        });
        addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The interface is registered before the page loads, so the page's first script already
        // sees the bridge under JS_NAME.
        bridge = new WebNowPlayingBridge(activity, this);
        webView.addJavascriptInterface(bridge, JS_NAME);
        byte[] html = readPage("index.html");
        // A missing index.html loads an empty document, which never calls isReady(), so pushes
        // stay held.
        webView.loadDataWithBaseURL(BASE_URL, html != null ? new String(html, StandardCharsets.UTF_8) : "",
                "text/html", "UTF-8", null);
    }

    /** A file of the page folder, read through the module's own class loader; null if absent. */
    static byte[] readPage(String name) {
        // The path is relative to this class's package, so "page/x" is looked up beside the class.
        try (InputStream in = WebNowPlayingView.class.getResourceAsStream("page/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            // Any read failure is treated like an absent file.
            return null;
        }
    }

    private void onMain(Runnable r) {
        // Work is always posted, even from the main thread, so it runs in call order. A failure is
        // logged instead of reaching the looper.
        main.post(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                XposedBridge.log("[SpotifyPro][WebView] " + t);
            }
        });
    }

    /** Calls the page's function {@code fn} with the given JS argument list, now or once the page is ready. */
    private void push(String fn, String args) {
        // The guard makes a push to a function the page lacks do nothing. For example,
        // updateShuffle(true) gives "window.updateShuffle&&window.updateShuffle(true);".
        String js = "window." + fn + "&&window." + fn + "(" + args + ");";
        synchronized (latest) {
            // A later push for the same function replaces the earlier one but keeps its place in
            // replay order.
            latest.put(fn, js);
        }
        onMain(() -> {
            // A push made before the page is ready runs later, when onPageReady replays latest.
            if (pageReady && webView != null) webView.evaluateJavascript(js, null);
        });
    }

    /** The latest script pushed for a page function (what the page shows once ready); null if none. */
    String pushed(String fn) {
        synchronized (latest) {
            return latest.get(fn);
        }
    }

    public void ensureLaidOut(int w, int h) {
        // A zero or negative size is ignored. Nothing is redone when the size already matches and
        // no layout is pending.
        if (w <= 0 || h <= 0) return;
        if (getWidth() == w && getHeight() == h && !isLayoutRequested()) return;
        measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        layout(0, 0, w, h);
    }

    public boolean isFrameComposited() { return frameComposited; }

    /**
     * The page calls isReady() from its second animation frame after the first render, so a
     * ready page has presented a frame; until then a redraw is asked for.
     */
    public void requestPresentedFrame() {
        onMain(() -> {
            if (webView == null) return;
            if (pageReady) markPresented();
            else webView.invalidate();
        });
    }

    private void markPresented() {
        // frameComposited is never cleared here, so the overlay hears of painted content at most
        // once per view.
        if (frameComposited) return;
        frameComposited = true;
        WebNowPlayingOverlay.onContentPainted();
    }

    public void setAcceptsInput(boolean accepts) {
        acceptsInput = accepts;
        setFocusable(accepts);
        if (webView != null) {
            webView.setFocusable(accepts);
            webView.setFocusableInTouchMode(accepts);
        }
        // With input off, the WebView's content is also hidden from accessibility services.
        setImportantForAccessibility(accepts ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false drops the whole gesture, so the WebView never sees it.
        return acceptsInput && super.dispatchTouchEvent(ev);
    }

    public void prepareForSlide() {
        animate().cancel();
        clearFocus();
    }

    /** Tells the page it is shown or hidden; shown, it publishes the bridge again (dismiss() clears it). */
    public void setOverlayVisible(boolean visible) {
        // This publishes a weak reference only, so the bridge does not keep this view alive.
        if (visible) WebNowPlayingBridge.sInstance = new java.lang.ref.WeakReference<>(bridge);
        push("setOverlayVisible", String.valueOf(visible));
    }

    public void destroyWebView() {
        // The shared instance is cleared only if it is this view's bridge, so another panel's
        // bridge stays published.
        if (WebNowPlayingBridge.getInstance() == bridge) WebNowPlayingBridge.clearInstance();
        WebView w = webView;
        // webView is nulled first so that already posted work, which checks for null, does nothing
        // afterwards.
        webView = null;
        pageReady = false;
        if (w == null) return;
        // Teardown order: the bridge is taken off, loading is stopped and the view is detached
        // before destroy().
        w.removeJavascriptInterface(JS_NAME);
        w.stopLoading();
        removeView(w);
        w.destroy();
    }

    public void evaluate(String js) {
        onMain(() -> {
            if (webView == null) return;
            if (pageReady) webView.evaluateJavascript(js, null);
            else queued.add(js);
        });
    }

    public void updateTrack(JSONObject track) {
        // A track without "uri" sets the current URI to null.
        currentTrackUri = track.optString("uri", null);
        push("updateTrack", track.toString());
    }

    /**
     * For example, 12.5 and 200.0 become the arguments "12.5,200.0".
     */
    public void updateProgress(double posSec, double durSec) { push("updateProgress", posSec + "," + durSec); }
    public void updatePlayState(boolean playing) { push("updatePlayState", String.valueOf(playing)); }
    /**
     * quote() turns the JSON text into a JS string literal, so the page gets a string here.
     * updateTrack, by contrast, passes an object literal.
     */
    public void updateLyrics(String json) { push("updateLyrics", JSONObject.quote(json)); }
    public void updateQueue(String json) { push("updateQueue", JSONObject.quote(json)); }
    public void updateShuffle(boolean on) { push("updateShuffle", String.valueOf(on)); }
    public void updateRepeat(int mode) { push("updateRepeat", String.valueOf(mode)); }
    public void updateSaved(boolean saved) { push("updateSaved", String.valueOf(saved)); }
    public void updateDevice(String name) { push("updateDevice", JSONObject.quote(name)); }
    public void updateArtwork(String url) { push("updateArtwork", JSONObject.quote(url)); }
    /**
     * For example, 18, 52 and 86 give "updateDominantColor(18,52,86)".
     */
    public void updateDominantColor(int r, int g, int b) { push("updateDominantColor", r + "," + g + "," + b); }
    public void updateLyricDelay(int ms) { push("updateLyricDelay", String.valueOf(ms)); }
    public void updateDotMatrix(boolean on) { push("updateDotMatrix", String.valueOf(on)); }
    public void updateNewLyricsAnimation(boolean on) { push("updateNewLyricsAnimation", String.valueOf(on)); }
    public void updateLiquidGlassInterface(boolean on) { push("updateLiquidGlassInterface", String.valueOf(on)); }
    public void updateFastV2(boolean on) { push("updateFastV2", String.valueOf(on)); }

    public String getCurrentTrackUri() { return currentTrackUri; }
    public WebView getWebView() { return webView; }

    /** The page called isReady(): replay the latest of each push, then the queued scripts. */
    public void onPageReady() {
        // This is set before the null check, so a destroyed view still records readiness but
        // replays nothing.
        pageReady = true;
        if (webView == null) return;
        List<String> scripts;
        synchronized (latest) {
            // The scripts are copied under the lock and evaluated outside it, so pushes from other
            // threads are not blocked by the WebView.
            scripts = new ArrayList<>(latest.values());
        }
        // Queued scripts run after the replayed state, so they see the page already up to date.
        scripts.addAll(queued);
        queued.clear();
        for (String js : scripts) webView.evaluateJavascript(js, null);
        markPresented();
    }

    /** The artwork card's rect in CSS px, as {l,t,w,h}, from the page's getCoverRect(). */
    public void requestCoverRect(ValueCallback<String> callback) {
        onMain(() -> {
            // The callback gets the result JSON-encoded, which is "null" when the page has no
            // getCoverRect.
            if (webView != null) webView.evaluateJavascript("window.getCoverRect?getCoverRect():null", callback);
        });
    }

    public void setVideoCover(boolean on, String kind) {
        // A null kind is sent as an empty string, for example "true,\"\"".
        push("setVideoCover", on + "," + JSONObject.quote(kind != null ? kind : ""));
    }
}
