// Part of the music app stand-in: its queue repository. It holds what plays next (the tracks the
// user queued, marked is_queued, then the rest of the context) and what played before, takes a
// whole new queue as a SetQueueCommand (applied when the returned RxJava Completable is
// subscribed), and publishes each new queue, with a new revision, through the Xposed stand-in's
// dispatch.
package com.spotify.music.player;

import com.spotify.music.Hooked;
import com.spotify.player.model.ContextTrack;
import com.spotify.player.model.PlayerQueue;
import com.spotify.player.model.command.SetQueueCommand;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Completable;

public final class QueueRepository {
    private static final Method SET_QUEUE = Hooked.method(QueueRepository.class, "setQueue", SetQueueCommand.class);
    private static final Method ON_PLAYER_QUEUE = Hooked.method(QueueRepository.class, "onPlayerQueue", PlayerQueue.class);

    private final Runnable onChange;
    private final List<ContextTrack> next = new ArrayList<>();
    private final List<ContextTrack> prev = new ArrayList<>();
    private int revision;
    private PlayerQueue playerQueue;

    /** {@code onChange} runs after a command changed the queue (main thread). */
    QueueRepository(Runnable onChange) {
        this.onChange = onChange;
    }

    static boolean isQueued(ContextTrack t) {
        return "true".equals(t.metadata.get("is_queued"));
    }

    static ContextTrack asQueued(ContextTrack t) {
        Map<String, String> md = new HashMap<>(t.metadata);
        md.put("is_queued", "true");
        return new ContextTrack(t.uri, md);
    }

    /**
     * Replaces the queue when the result is subscribed. The queued tracks stay one block in front
     * of the context: an entry placed before a queued one joins the queue.
     */
    public Completable setQueue(SetQueueCommand command) {
        return (Completable) Hooked.call(SET_QUEUE, this, new Object[]{command}, a -> Completable.fromAction(() -> {
            SetQueueCommand c = (SetQueueCommand) a[0];
            int last = -1;
            for (int i = 0; i < c.nextTracks.size(); i++) if (isQueued(c.nextTracks.get(i))) last = i;
            next.clear();
            for (int i = 0; i < c.nextTracks.size(); i++) {
                ContextTrack t = c.nextTracks.get(i);
                next.add(i < last && !isQueued(t) ? asQueued(t) : t);
            }
            prev.clear();
            prev.addAll(c.prevTracks);
            revision++;
            onChange.run();
        }));
    }

    /** The app's "Add to queue": after the tracks queued before it, ahead of the context. */
    void add(ContextTrack track) {
        List<ContextTrack> list = new ArrayList<>(next);
        int at = 0;
        while (at < list.size() && isQueued(list.get(at))) at++;
        list.add(at, asQueued(track));
        setQueue(SetQueueCommand.create(String.valueOf(revision), list, prev)).subscribe();
    }

    /** Starts the context over: the queued tracks, then {@code rest}; {@code before} played before. */
    void restart(List<ContextTrack> rest, List<ContextTrack> before) {
        next.removeIf(t -> !isQueued(t));
        next.addAll(rest);
        prev.clear();
        prev.addAll(before);
        revision++;
    }

    /** Takes what plays next, null when nothing is left; {@code playing} goes to the played tracks. */
    ContextTrack poll(ContextTrack playing) {
        if (next.isEmpty()) return null;
        prev.add(0, playing);
        revision++;
        return next.remove(0);
    }

    boolean hasNext() { return !next.isEmpty(); }
    List<ContextTrack> next() { return new ArrayList<>(next); }
    List<ContextTrack> prev() { return new ArrayList<>(prev); }

    /** Publishes the queue around the playing track to the app's observers. */
    void publish(ContextTrack playing) {
        Hooked.call(ON_PLAYER_QUEUE, this, new Object[]{new PlayerQueue(String.valueOf(revision), playing, next(), prev())}, null);
    }

    /** The app's observers of its queue get each new queue here. */
    void onPlayerQueue(PlayerQueue queue) {
        playerQueue = queue;
    }

    public PlayerQueue playerQueue() { return playerQueue; }
}
