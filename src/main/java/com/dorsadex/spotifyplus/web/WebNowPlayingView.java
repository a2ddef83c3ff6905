package com.dorsadex.spotifyplus.web;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class WebNowPlayingView extends FrameLayout {
    private WebView webView;

    public WebNowPlayingView(Activity activity) {
        super(activity);
    }

    // TODO(issue 6)
    public void ensureLaidOut(int w, int h) {}
    public boolean isFrameComposited() { return false; }
    public void requestPresentedFrame() {}
    public void setAcceptsInput(boolean accepts) {}
    public void prepareForSlide() {}
    public void setOverlayVisible(boolean visible) {}
    public void destroyWebView() {}
    public void evaluate(String js) {}
    public void updateTrack(JSONObject track) {}
    public void updateProgress(double posSec, double durSec) {}
    public void updatePlayState(boolean playing) {}
    public void updateLyrics(String json) {}
    public void updateQueue(String json) {}
    public void updateShuffle(boolean on) {}
    public void updateRepeat(int mode) {}
    public void updateSaved(boolean saved) {}
    public void updateDevice(String name) {}
    public void updateArtwork(String url) {}
    public void updateDominantColor(int r, int g, int b) {}
    public void updateLyricDelay(int ms) {}
    public void updateDotMatrix(boolean on) {}
    public void updateNewLyricsAnimation(boolean on) {}
    public void updateLiquidGlassInterface(boolean on) {}
    public void updateFastV2(boolean on) {}
    public String getCurrentTrackUri() { return null; }
    public WebView getWebView() { return webView; }
    public void onPageReady() {}
    public void requestCoverRect(ValueCallback<String> callback) {}
    public void setVideoCover(boolean on, String kind) {}
}
