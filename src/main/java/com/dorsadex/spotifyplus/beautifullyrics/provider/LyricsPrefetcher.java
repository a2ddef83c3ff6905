/*
 * Fetches lyrics ahead of time for the tracks queued around the one playing, so they are already
 * in LyricsCache when reached. Player hooks report changes and settles through
 * onCurrentTrackChanged and onCurrentTrackSettled, and they pass the player state to
 * updateSurroundingTracks. That method reads up to three next and three previous tracks by
 * reflection into TrackInfo records. Each track change bumps a generation counter under sLock, and
 * a prefetch is queued only once the current track is settled. The worker drops out as soon as the
 * generation moves on or the track becomes unsettled, and it handles one batch at a time on a
 * single background thread with a pause between tracks.
 */
package com.dorsadex.spotifyplus.beautifullyrics.provider;

import com.dorsadex.spotifyplus.beautifullyrics.cache.LyricsCache;
import com.dorsadex.spotifyplus.hooks.NowPlayingLyricsGradientHook;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class LyricsPrefetcher {

    /**
     * This dedicated client for background fetches uses a 4 s connect timeout and a 5 s read
     * timeout per request.
     */
    private static final OkHttpClient PREFETCH_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    /**
     * A single worker thread runs queued batches strictly one after another. It is a low-priority
     * daemon, so it yields to other work and does not keep the process alive.
     */
    private static final ExecutorService PREFETCH_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SpotifyPlus-LyricsPrefetcher");
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        return t;
    });

    /**
     * sLock guards the current-track fields and the pending lists together. The three volatile
     * fields are also read without the lock by the worker, so it can check quickly whether its
     * batch is stale.
     */
    private static final Object sLock = new Object();
    private static volatile boolean sCurrentTrackSettled = false;
    private static volatile String sCurrentTrackUri = null;
    /**
     * The generation is incremented on every track change; a batch captures the value when it is
     * scheduled and stops once the value no longer matches.
     */
    private static volatile int sCurrentGeneration = 0;

    /**
     * These lists are replaced as whole new lists, never modified in place, and are read only
     * under sLock.
     */
    private static List<TrackInfo> sPendingNextTracks = Collections.emptyList();
    private static List<TrackInfo> sPendingPrevTracks = Collections.emptyList();

    /**
     * This concurrent set holds ids already attempted. An id is added after a fetch call returns,
     * even one that found nothing, and later batches then skip it.
     */
    private static final Set<String> sPrefetchedTrackIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private LyricsPrefetcher() {}

    public static void onCurrentTrackChanged(String uri) {
        // A change marks the track unsettled and bumps the generation, which makes any running
        // batch stop at its next check.
        synchronized (sLock) {
            sCurrentTrackSettled = false;
            sCurrentTrackUri = uri;
            sCurrentGeneration++;
        }
    }

    public static void onCurrentTrackSettled(String trackId) {
        int generation;
        // A settle for a different value than the one last stored is ignored, and so is a repeat
        // settle for the same value. A null trackId passes both checks and clears the stored
        // value.
        synchronized (sLock) {
            // Ignore mismatched trackId if we already have a pending current track update
            if (sCurrentTrackUri != null && trackId != null && !sCurrentTrackUri.equals(trackId)) {
                return;
            }
            // Ignore redundant settled calls for the exact same track
            if (sCurrentTrackSettled && sCurrentTrackUri != null && sCurrentTrackUri.equals(trackId)) {
                return;
            }
            
            sCurrentTrackSettled = true;
            sCurrentTrackUri = trackId;
            // The generation is read but not bumped, so a settle keeps any batch already queued
            // for the same generation valid.
            generation = sCurrentGeneration;
        }
        // Scheduling happens outside the lock, and the worker rechecks the generation itself.
        schedulePrefetch(generation);
    }

    public static void updateSurroundingTracks(Object playerState) {
        if (playerState == null) return;
        try {
            Object trackObj = null;
            try {
                // Each player-state member is read by calling the method of that name first and
                // then the field; any failure is swallowed and leaves the value null.
                trackObj = XposedHelpers.callMethod(playerState, "track");
            } catch (Throwable ignored) {}
            if (trackObj == null) {
                try {
                    trackObj = XposedHelpers.getObjectField(playerState, "track");
                } catch (Throwable ignored) {}
            }
            
            TrackInfo currentInfo = extractTrackInfo(trackObj);
            // A reported current track that differs from the stored one counts as a track change,
            // just as in onCurrentTrackChanged.
            if (currentInfo != null && currentInfo.uri != null) {
                synchronized (sLock) {
                    if (sCurrentTrackUri == null || !currentInfo.uri.equals(sCurrentTrackUri)) {
                        sCurrentTrackSettled = false;
                        sCurrentTrackUri = currentInfo.uri;
                        sCurrentGeneration++;
                    }
                }
            }

            List<TrackInfo> nextTracks = new ArrayList<>();
            Object nextTracksList = null;
            try {
                nextTracksList = XposedHelpers.callMethod(playerState, "nextTracks");
            } catch (Throwable ignored) {}
            if (nextTracksList == null) {
                try {
                    nextTracksList = XposedHelpers.getObjectField(playerState, "nextTracks");
                } catch (Throwable ignored) {}
            }

            // The queue may come back as a List or an array, and any other type leaves the list
            // empty. Only the first three entries that extractTrackInfo accepts are kept, so
            // rejected entries such as delimiters do not count toward the three.
            if (nextTracksList instanceof List) {
                for (Object obj : (List<?>) nextTracksList) {
                    TrackInfo info = extractTrackInfo(obj);
                    if (info != null) {
                        nextTracks.add(info);
                        if (nextTracks.size() >= 3) break;
                    }
                }
            } else if (nextTracksList instanceof Object[]) {
                for (Object obj : (Object[]) nextTracksList) {
                    TrackInfo info = extractTrackInfo(obj);
                    if (info != null) {
                        nextTracks.add(info);
                        if (nextTracks.size() >= 3) break;
                    }
                }
            }

            List<TrackInfo> prevTracks = new ArrayList<>();
            Object prevTracksList = null;
            try {
                prevTracksList = XposedHelpers.callMethod(playerState, "prevTracks");
            } catch (Throwable ignored) {}
            if (prevTracksList == null) {
                try {
                    prevTracksList = XposedHelpers.getObjectField(playerState, "prevTracks");
                } catch (Throwable ignored) {}
            }

            // Previous tracks are gathered the same way, up to three of them.
            if (prevTracksList instanceof List) {
                for (Object obj : (List<?>) prevTracksList) {
                    TrackInfo info = extractTrackInfo(obj);
                    if (info != null) {
                        prevTracks.add(info);
                        if (prevTracks.size() >= 3) break;
                    }
                }
            } else if (prevTracksList instanceof Object[]) {
                for (Object obj : (Object[]) prevTracksList) {
                    TrackInfo info = extractTrackInfo(obj);
                    if (info != null) {
                        prevTracks.add(info);
                        if (prevTracks.size() >= 3) break;
                    }
                }
            }

            boolean settled;
            int generation;
            // The new lists are stored, and the settled flag and generation are read, in the same
            // locked step, so a batch scheduled here sees lists that match the generation it
            // carries.
            synchronized (sLock) {
                sPendingNextTracks = nextTracks;
                sPendingPrevTracks = prevTracks;
                settled = sCurrentTrackSettled;
                generation = sCurrentGeneration;
            }

            // While the track is unsettled, the lists are only stored; onCurrentTrackSettled
            // schedules the prefetch later, and that batch reads them then.
            if (settled) {
                schedulePrefetch(generation);
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][LyricsPrefetcher] updateSurroundingTracks error: " + t);
        }
    }

    private static void schedulePrefetch(int generation) {
        PREFETCH_EXECUTOR.execute(() -> {
            // Stale tasks still queued after a track change exit here without doing any work.
            if (generation != sCurrentGeneration || !sCurrentTrackSettled) {
                return;
            }

            List<TrackInfo> tracksToPrefetch = new ArrayList<>();
            synchronized (sLock) {
                // Next and previous lists are interleaved by position, so the closest tracks on
                // both sides come first: next [N1, N2, N3] and previous [P1] give N1, P1, N2, N3.
                int maxLen = Math.max(sPendingNextTracks.size(), sPendingPrevTracks.size());
                for (int i = 0; i < maxLen; i++) {
                    if (i < sPendingNextTracks.size()) {
                        tracksToPrefetch.add(sPendingNextTracks.get(i));
                    }
                    if (i < sPendingPrevTracks.size()) {
                        tracksToPrefetch.add(sPendingPrevTracks.get(i));
                    }
                }
            }

            if (tracksToPrefetch.isEmpty()) {
                return;
            }

            // The key is read once per batch and passed to every fetch below.
            String spicyKey = NowPlayingLyricsGradientHook.getSpicyLyricsKey();

            for (TrackInfo track : tracksToPrefetch) {
                if (generation != sCurrentGeneration || !sCurrentTrackSettled) {
                    XposedBridge.log("[SpotifyPro][LyricsPrefetcher] Prefetch halted: current track changed or unsettled");
                    return;
                }

                String trackId = track.trackId;
                if (trackId == null) continue;

                // A track already cached at TIER_SYLLABLE is skipped; any other cached tier is
                // remembered so the fetched result can be compared against it.
                String cached = LyricsCache.get(trackId);
                int cachedTier = UnifiedLyricsProvider.TIER_NONE;
                if (cached != null && !cached.isBlank()) {
                    cachedTier = UnifiedLyricsProvider.getLyricsTier(cached);
                    if (cachedTier == UnifiedLyricsProvider.TIER_SYLLABLE) {
                        // Highest tier already cached
                        continue;
                    }
                }

                // Ids tried earlier are skipped even when that attempt found nothing.
                if (sPrefetchedTrackIds.contains(trackId)) {
                    continue;
                }

                try {
                    XposedBridge.log("[SpotifyPro][LyricsPrefetcher] Prefetching lyrics for: " + track.title + " (" + trackId + ")");
                    
                    // Fetch the best available lyrics
                    String fetched = UnifiedLyricsProvider.fetchBestLyrics(
                            PREFETCH_CLIENT,
                            trackId,
                            track.title,
                            track.artist,
                            track.album,
                            track.durationSec,
                            spicyKey);

                    // The id is recorded before the result is checked, so an empty fetch is not
                    // retried by later batches. An exception thrown by fetchBestLyrics skips this
                    // line, so such a track can be tried again.
                    sPrefetchedTrackIds.add(trackId);

                    if (fetched != null && !fetched.isBlank()) {
                        int fetchedTier = UnifiedLyricsProvider.getLyricsTier(fetched);
                        // The cache entry is written only when the new result's tier is not lower
                        // than the cached one, so an equal tier also replaces the entry.
                        if (fetchedTier >= cachedTier) {
                            LyricsCache.put(trackId, fetched);
                            XposedBridge.log("[SpotifyPro][LyricsPrefetcher] Cached prefetched lyrics for " + track.title + " (" + UnifiedLyricsProvider.getTierName(fetchedTier) + ")");
                        }
                    } else {
                        XposedBridge.log("[SpotifyPro][LyricsPrefetcher] No lyrics found to prefetch for " + track.title);
                    }
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][LyricsPrefetcher] Error prefetching for " + track.title + ": " + t);
                }

                // Throttle: wait 250ms between track prefetches
                if (generation != sCurrentGeneration || !sCurrentTrackSettled) {
                    return;
                }
                // The staleness check runs before the pause, so a changed track stops the batch
                // without waiting; an interrupt during the 250 ms pause also ends the batch.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    public static TrackInfo extractTrackInfo(Object trackObj) {
        // Null is returned for every rejection or error, so callers treat null as an entry to
        // skip.
        if (trackObj == null) return null;
        try {
            String uri = null;
            try {
                // The uri is taken from a uri() method or, failing that, a uri field. A value that
                // is not a String makes the cast throw, which is caught and treated as missing.
                uri = (String) XposedHelpers.callMethod(trackObj, "uri");
            } catch (Throwable ignored) {}
            if (uri == null) {
                try {
                    uri = (String) XposedHelpers.getObjectField(trackObj, "uri");
                } catch (Throwable ignored) {}
            }
            if (uri == null || uri.isEmpty()) return null;

            // The normalized id, not the raw uri, is the key used for the cache and for the
            // prefetched set.
            String trackId = LyricsCache.normalizeTrackId(uri);
            if (trackId == null) return null;

            @SuppressWarnings("unchecked")
            Map<String, String> metadata;
            try {
                // Metadata is read the same way; without metadata, no TrackInfo is built and null
                // is returned.
                metadata = (Map<String, String>) XposedHelpers.callMethod(trackObj, "metadata");
            } catch (Throwable t) {
                try {
                    metadata = (Map<String, String>) XposedHelpers.getObjectField(trackObj, "metadata");
                } catch (Throwable ignored) {
                    metadata = null;
                }
            }

            // Queue entries flagged as delimiters or DJ speech, or whose uri contains a delimiter
            // or interstitial marker, are rejected.
            if (metadata != null) {
                // Reject tracks with delimiter/DJ flags
                if ("true".equalsIgnoreCase(metadata.get("is_delimiter")) ||
                    "true".equalsIgnoreCase(metadata.get("is_dj_spoken_word")) ||
                    "dj".equalsIgnoreCase(metadata.get("delimiter_type")) ||
                    uri.contains(":delimiter:") ||
                    uri.contains(":interstitial:")) {
                    return null;
                }

                String title = metadata.get("title");
                String artist = metadata.get("artist_name");
                // Artist and album each fall back to a second key when the first is missing or
                // empty.
                if (artist == null || artist.isEmpty()) {
                    artist = metadata.get("artist");
                }
                String album = metadata.get("album_title");
                if (album == null || album.isEmpty()) {
                    album = metadata.get("album");
                }
                String durationMsStr = metadata.get("duration");
                int durationSec = 0;
                // duration holds milliseconds as an integer string, so '215300' gives 215 s; a
                // non-numeric value leaves 0.
                if (durationMsStr != null) {
                    try {
                        durationSec = (int) (Long.parseLong(durationMsStr) / 1000);
                    } catch (Throwable ignored) {}
                }

                if (title == null || title.trim().isEmpty()) return null;
                // Ids shorter than ten characters or containing 'placeholder' are rejected.
                if (trackId.length() < 10 || trackId.contains("placeholder")) return null;

                // The title is trimmed and known to be non-empty here, while artist and album
                // default to empty strings.
                return new TrackInfo(uri, trackId, title.trim(), artist != null ? artist.trim() : "",
                        album != null ? album.trim() : "", durationSec);
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][LyricsPrefetcher] extractTrackInfo error: " + t);
        }
        return null;
    }

    /**
     * TrackInfo is an immutable snapshot of one queued track's identity and metadata, used by a
     * prefetch batch.
     */
    public static class TrackInfo {
        public final String uri;
        public final String trackId;
        public final String title;
        public final String artist;
        public final String album;
        public final int durationSec;

        public TrackInfo(String uri, String trackId, String title, String artist, String album, int durationSec) {
            this.uri = uri;
            this.trackId = trackId;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.durationSec = durationSec;
        }
    }
}
