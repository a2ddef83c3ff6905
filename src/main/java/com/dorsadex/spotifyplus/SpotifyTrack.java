package com.dorsadex.spotifyplus;

/** The host's current track with the rich fields the panel shows (see WebNowPlayingOverlay.onSpotifyTrack). */
public class SpotifyTrack {
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String artistUri;
    public String albumUri;
    public String contextUri;
    /** {@code spotify:image:<id>}, {@code x:y:<id>} or an http URL. */
    public String imageId;
    /** LOSSLESS, VERY_HIGH, HIGH, NORMAL or LOW; null means VERY_HIGH. */
    public String qualityTier;
    public String qualityLabel;
    public String audioFormat;
    /** Hex with or without '#', 6 or 8 characters, or decimal. */
    public String color;
    public long duration;
    public long position;
    public boolean saved;
    public boolean isDelimiter;
    public boolean isLossless;
    public int bitDepth;
}
