// Part of the music app stand-in: the command that replaces the player's queue as a whole (what
// plays next and what played before), made by its static factory and handed to the queue
// repository.
package com.spotify.player.model.command;

import com.spotify.player.model.ContextTrack;

import java.util.ArrayList;
import java.util.List;

public final class SetQueueCommand {
    private final String revision;
    public final List<ContextTrack> nextTracks;
    public final List<ContextTrack> prevTracks;

    private SetQueueCommand(String revision, List<ContextTrack> nextTracks, List<ContextTrack> prevTracks) {
        this.revision = revision;
        this.nextTracks = nextTracks;
        this.prevTracks = prevTracks;
    }

    public static SetQueueCommand create(String revision, List<ContextTrack> nextTracks, List<ContextTrack> prevTracks) {
        return new SetQueueCommand(revision, new ArrayList<>(nextTracks), new ArrayList<>(prevTracks));
    }

    public String revision() { return revision; }
}
