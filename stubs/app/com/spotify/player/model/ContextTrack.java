// Part of the music app stand-in: a track of the playing context as its player state holds it,
// with the metadata map the app keeps (title, artist_name, album_title, duration, image_url, …).
package com.spotify.player.model;

import java.util.Map;

public final class ContextTrack {
    public final String uri;
    public final Map<String, String> metadata;

    public ContextTrack(String uri, Map<String, String> metadata) {
        this.uri = uri;
        this.metadata = metadata;
    }
}
