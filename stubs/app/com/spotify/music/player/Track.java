// Part of the music app stand-in: one playable track of its player, with the metadata the app keeps.
package com.spotify.music.player;

public final class Track {
    public final String uri;
    public final String title;
    public final String artist;
    public final String album;
    public final String artistUri;
    public final String albumUri;
    public final long durationMs;
    /** Bare image id; the image CDN serves it at https://i.scdn.co/image/<id>. */
    public final String imageId;
    /** A music video: the now-playing screen shows its video and offers "Switch to audio". */
    public final boolean video;

    public Track(String uri, String title, String artist, String album, String artistUri, String albumUri,
                 long durationMs, String imageId) {
        this(uri, title, artist, album, artistUri, albumUri, durationMs, imageId, false);
    }

    public Track(String uri, String title, String artist, String album, String artistUri, String albumUri,
                 long durationMs, String imageId, boolean video) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artistUri = artistUri;
        this.albumUri = albumUri;
        this.durationMs = durationMs;
        this.imageId = imageId;
        this.video = video;
    }
}
