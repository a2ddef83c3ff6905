package com.dorsadex.spotifyplus.hooks;

public class NowPlayingLyricsGradientHook {
    public static volatile NowPlayingLyricsGradientHook instance;

    // TODO(issue 7)
    public void refreshLyricsCurrentTrack() {}
    public static String getSpicyLyricsKey() { return null; }
    public static void setSpicyLyricsKey(String key) {}
    public static String getMusixmatchToken() { return null; }
    public static void setMusixmatchToken(String token) {}
    public static boolean isSyllDbEnabled() { return true; }
    public static void setSyllDbEnabled(boolean enabled) {}
    public static boolean isSyllDbHiddenForTrack(String trackUri) { return false; }
    public static void setSyllDbHiddenForTrack(String trackUri, boolean hidden) {}
}
