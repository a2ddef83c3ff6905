// Part of the music app stand-in: the player state the app publishes on each change of track:
// the current track and those before and after it.
package com.spotify.player.model;

import java.util.List;

public final class PlayerState {
    public final ContextTrack track;
    public final List<ContextTrack> nextTracks;
    public final List<ContextTrack> prevTracks;

    public PlayerState(ContextTrack track, List<ContextTrack> nextTracks, List<ContextTrack> prevTracks) {
        this.track = track;
        this.nextTracks = nextTracks;
        this.prevTracks = prevTracks;
    }
}
