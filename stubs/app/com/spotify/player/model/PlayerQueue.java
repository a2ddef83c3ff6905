// Part of the music app stand-in: the queue the app publishes on each change: its revision, the
// current track, what plays next (queued tracks first, then the rest of the context) and what
// played before.
package com.spotify.player.model;

import java.util.List;

public final class PlayerQueue {
    private final String revision;
    public final ContextTrack track;
    public final List<ContextTrack> nextTracks;
    public final List<ContextTrack> prevTracks;

    public PlayerQueue(String revision, ContextTrack track, List<ContextTrack> nextTracks, List<ContextTrack> prevTracks) {
        this.revision = revision;
        this.track = track;
        this.nextTracks = nextTracks;
        this.prevTracks = prevTracks;
    }

    public String revision() { return revision; }
}
