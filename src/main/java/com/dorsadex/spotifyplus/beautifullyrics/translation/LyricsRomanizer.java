package com.dorsadex.spotifyplus.beautifullyrics.translation;

public final class LyricsRomanizer {
    private LyricsRomanizer() {}

    public static String romanize(String text) {
        return text; // TODO(issue 7)
    }
}
