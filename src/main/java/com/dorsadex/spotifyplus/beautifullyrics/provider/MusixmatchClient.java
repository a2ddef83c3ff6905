package com.dorsadex.spotifyplus.beautifullyrics.provider;

import okhttp3.OkHttpClient;

public final class MusixmatchClient {
    private MusixmatchClient() {}

    public static String fetchLyricsJson(OkHttpClient client, String title, String artist, int durationSec) {
        return null; // TODO(issue 5)
    }
}
