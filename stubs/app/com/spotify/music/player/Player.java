// Part of the music app stand-in: its player. A short playlist that plays on the main looper's
// clock (the position moves as time passes, the next track starts at the end), published through a
// real MediaSession whose setters run through the Xposed stand-in's dispatch, as do the shuffle,
// repeat and saved setters. It plays from the app's queue (QueueRepository): queued tracks first,
// then the rest of the playlist.
package com.spotify.music.player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.spotify.music.Hooked;
import com.spotify.player.model.ContextTrack;
import com.spotify.player.model.PlayerState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Player {
    private static final Method SET_METADATA = Hooked.method(MediaSession.class, "setMetadata", MediaMetadata.class);
    private static final Method SET_PLAYBACK_STATE = Hooked.method(MediaSession.class, "setPlaybackState", PlaybackState.class);
    private static final Method SET_CALLBACK = Hooked.method(MediaSession.class, "setCallback", MediaSession.Callback.class);
    private static final Method SET_SHUFFLE = Hooked.method(Player.class, "setShuffle", boolean.class);
    private static final Method SET_REPEAT = Hooked.method(Player.class, "setRepeat", int.class);
    private static final Method SET_SAVED = Hooked.method(Player.class, "setSaved", boolean.class);
    private static final Method ON_PLAYER_STATE = Hooked.method(Player.class, "onPlayerState", PlayerState.class);
    public static final long ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO;
    public static final String CONTEXT_URI = "spotify:playlist:0StandInMix0000000000";
    /** Repeat modes: off, the whole playlist, the current track. */
    public static final int REPEAT_OFF = 0, REPEAT_CONTEXT = 1, REPEAT_TRACK = 2;

    private static Player instance;

    private final List<Track> tracks;
    private final MediaSession session;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> saved = new HashSet<>();
    private final Runnable endOfTrack = this::onTrackEnd;
    private int index;
    private boolean playing;
    private long basePositionMs;
    private long baseAt;
    private boolean shuffle;
    private int repeat;
    private String contextUri = CONTEXT_URI;
    private PlayerState playerState;
    private final QueueRepository queue = new QueueRepository(this::onQueueChanged);
    /** Tracks by uri: the playlist's and those added to the queue. */
    private final Map<String, Track> known = new HashMap<>();
    /** The queued track playing, or null while the playlist's track at index plays. */
    private Track queued;

    private Player(Context context, List<Track> tracks) {
        this.tracks = new ArrayList<>(tracks);
        session = new MediaSession(context.getApplicationContext(), "music-app");
        MediaSession.Callback callback = new MediaSession.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(); }
            @Override public void onSkipToPrevious() { prev(); }
            @Override public void onSeekTo(long pos) { seekTo(pos); }
            @Override public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent e = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
                if (e == null || e.getAction() != KeyEvent.ACTION_DOWN) return e != null;
                switch (e.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY: play(); return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: pause(); return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: if (playing) pause(); else play(); return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT: next(); return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: prev(); return true;
                    default: return false;
                }
            }
        };
        SessionLink.link(session, callback);
        Hooked.call(SET_CALLBACK, session, new Object[]{callback}, a -> {
            session.setCallback((MediaSession.Callback) a[0]);
            return null;
        });
        session.setActive(true);
        for (Track t : this.tracks) known.put(t.uri, t);
        restartQueue();
        publishTrack();
    }

    /** The app's player, made on first use with the stand-in playlist. */
    public static synchronized Player get(Context context) {
        if (instance == null) instance = new Player(context, playlist());
        return instance;
    }

    /** The player if the app made one, else null. */
    public static synchronized Player peek() {
        return instance;
    }

    /** Forgets the player (a new process). */
    public static synchronized void reset() {
        if (instance != null) {
            instance.main.removeCallbacks(instance.endOfTrack);
            instance.session.release();
        }
        instance = null;
    }

    public static List<Track> playlist() {
        return Arrays.asList(
                new Track("spotify:track:4uLU6hMCjMI75M1A2tKUQC", "Morning Signal", "The Placeholders", "Test Pattern",
                        "spotify:artist:1StandInArtist00000000", "spotify:album:1StandInAlbum000000000", 212_000,
                        "ab67616d0000b2731a2b3c4d5e6f708192a3b4c5"),
                new Track("spotify:track:7GhIk7Il098yCjg4BQjzvb", "Second Hand Static", "Mono Circuit", "Low Fidelity",
                        "spotify:artist:2StandInArtist00000000", "spotify:album:2StandInAlbum000000000", 187_000,
                        "ab67616d0000b273d4e5f60718293a4b5c6d7e8f", true),
                new Track("spotify:track:0VjIjW4GlUZAMYd2vXMi3b", "Long Way Round", "Amber Lane", "Roads",
                        "spotify:artist:3StandInArtist00000000", "spotify:album:3StandInAlbum000000000", 245_000,
                        "ab67616d0000b27390a1b2c3d4e5f60718293a4b"));
    }

    public MediaSession session() { return session; }
    public List<Track> tracks() { return Collections.unmodifiableList(tracks); }
    public int index() { return index; }
    public Track current() { return queued != null ? queued : tracks.get(index); }
    public boolean isPlaying() { return playing; }
    public boolean isShuffle() { return shuffle; }
    public int getRepeat() { return repeat; }
    public boolean isSaved() { return saved.contains(current().uri); }
    public String contextUri() { return contextUri; }

    /** The position in ms, moving with the clock while playing. */
    public long position() {
        long pos = basePositionMs + (playing ? SystemClock.elapsedRealtime() - baseAt : 0);
        return Math.min(pos, current().durationMs);
    }

    /** Runs on each change of track, play state, position, shuffle, repeat or saved (main thread). */
    public void addListener(Runnable listener) { listeners.add(listener); }
    public void removeListener(Runnable listener) { listeners.remove(listener); }

    public void play() {
        if (playing) return;
        rebase(position());
        playing = true;
        publishState();
    }

    public void pause() {
        if (!playing) return;
        rebase(position());
        playing = false;
        publishState();
    }

    /** Plays what the queue holds next; when nothing is left, the playlist from its start. */
    public void next() {
        ContextTrack t = queue.poll(contextTrack(current()));
        if (t == null) {
            skipTo(0);
            return;
        }
        int i = QueueRepository.isQueued(t) ? -1 : tracks.indexOf(known.get(t.uri));
        if (i >= 0) index = i;
        queued = i >= 0 ? null : known.get(t.uri);
        rebase(0);
        publishTrack();
    }

    /** The app's "Add to queue". */
    public void addToQueue(Track t) {
        known.putIfAbsent(t.uri, t);
        queue.add(contextTrack(t));
    }

    /** Restarts the track when more than 3 s in, else goes to the previous one. */
    public void prev() {
        if (position() > 3000) seekTo(0);
        else skipTo(queued != null ? index : (index + tracks.size() - 1) % tracks.size());
    }

    public void seekTo(long positionMs) {
        rebase(Math.max(0, Math.min(positionMs, current().durationMs)));
        publishState();
    }

    public void skipTo(int i) {
        index = i;
        queued = null;
        restartQueue();
        rebase(0);
        publishTrack();
    }

    public void setShuffle(boolean on) {
        Hooked.call(SET_SHUFFLE, this, new Object[]{on}, a -> {
            shuffle = (Boolean) a[0];
            changed();
            return null;
        });
    }

    public void setRepeat(int mode) {
        Hooked.call(SET_REPEAT, this, new Object[]{mode}, a -> {
            repeat = (Integer) a[0];
            changed();
            return null;
        });
    }

    /** Likes or unlikes the current track. */
    public void setSaved(boolean on) {
        Hooked.call(SET_SAVED, this, new Object[]{on}, a -> {
            if ((Boolean) a[0]) saved.add(current().uri);
            else saved.remove(current().uri);
            changed();
            return null;
        });
    }

    /** A server command changed what plays: the context's tracks, from the one at {@code from}. */
    public void load(String context, List<Track> list, int from) {
        long pos = list.get(from).uri.equals(current().uri) ? position() : 0;
        contextUri = context;
        tracks.clear();
        tracks.addAll(list);
        for (Track t : list) known.putIfAbsent(t.uri, t);
        index = from;
        queued = null;
        restartQueue();
        rebase(pos);
        publishTrack();
    }

    private void onTrackEnd() {
        if (repeat == REPEAT_TRACK) seekTo(0);
        else if (queue.hasNext() || repeat == REPEAT_CONTEXT) next();
        else { pause(); skipTo(0); }
    }

    private void rebase(long positionMs) {
        basePositionMs = positionMs;
        baseAt = SystemClock.elapsedRealtime();
    }

    private void publishTrack() {
        Track t = current();
        // The queue and player state lead; the session's metadata follows them.
        publishQueue();
        MediaMetadata md = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, t.uri)
                .putString(MediaMetadata.METADATA_KEY_TITLE, t.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, t.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, t.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, t.durationMs)
                .putString(MediaMetadata.METADATA_KEY_ART_URI, "https://i.scdn.co/image/" + t.imageId)
                .build();
        Hooked.call(SET_METADATA, session, new Object[]{md}, a -> {
            session.setMetadata((MediaMetadata) a[0]);
            SessionLink.publish(session, (MediaMetadata) a[0]);
            return null;
        });
        publishState();
    }

    /** The queue and the player state around the current track go to the app's observers. */
    private void publishQueue() {
        ContextTrack t = contextTrack(current());
        queue.publish(t);
        Hooked.call(ON_PLAYER_STATE, this, new Object[]{new PlayerState(t, queue.next(), queue.prev())}, null);
    }

    /** A command changed the queue. */
    private void onQueueChanged() {
        publishQueue();
        changed();
    }

    /** The queue starts over from the playlist's track at index. */
    private void restartQueue() {
        List<ContextTrack> next = new ArrayList<>();
        List<ContextTrack> prev = new ArrayList<>();
        for (int i = index + 1; i < tracks.size(); i++) next.add(contextTrack(tracks.get(i)));
        for (int i = index - 1; i >= 0; i--) prev.add(contextTrack(tracks.get(i)));
        queue.restart(next, prev);
    }

    /** The app's observers of its player state get each new state here. */
    void onPlayerState(PlayerState state) {
        playerState = state;
    }

    public PlayerState playerState() { return playerState; }

    private ContextTrack contextTrack(Track t) {
        Map<String, String> md = new HashMap<>();
        md.put("title", t.title);
        md.put("artist_name", t.artist);
        md.put("album_title", t.album);
        md.put("artist_uri", t.artistUri);
        md.put("album_uri", t.albumUri);
        md.put("context_uri", contextUri);
        md.put("duration", String.valueOf(t.durationMs));
        md.put("image_url", "spotify:image:" + t.imageId);
        return new ContextTrack(t.uri, md);
    }

    private void publishState() {
        PlaybackState state = new PlaybackState.Builder()
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        basePositionMs, 1f, baseAt)
                .setActions(ACTIONS)
                .build();
        Hooked.call(SET_PLAYBACK_STATE, session, new Object[]{state}, a -> {
            session.setPlaybackState((PlaybackState) a[0]);
            SessionLink.publish(session, (PlaybackState) a[0]);
            return null;
        });
        main.removeCallbacks(endOfTrack);
        if (playing) main.postDelayed(endOfTrack, current().durationMs - position());
        changed();
    }

    private void changed() {
        for (Runnable r : listeners) r.run();
    }
}
