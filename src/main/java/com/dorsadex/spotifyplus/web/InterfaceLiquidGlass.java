package com.dorsadex.spotifyplus.web;

public final class InterfaceLiquidGlass {
    private InterfaceLiquidGlass() {}

    public static void setRects(WebNowPlayingView view, String json) {
        // TODO(issue 12)
    }
}
