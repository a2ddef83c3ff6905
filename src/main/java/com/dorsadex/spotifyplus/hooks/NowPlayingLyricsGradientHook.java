package com.dorsadex.spotifyplus.hooks;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import com.dorsadex.spotifyplus.References;
import com.dorsadex.spotifyplus.beautifullyrics.cache.LyricsCache;
import com.dorsadex.spotifyplus.beautifullyrics.provider.LyricsPrefetcher;
import com.dorsadex.spotifyplus.beautifullyrics.provider.UnifiedLyricsProvider;
import com.dorsadex.spotifyplus.web.WebNowPlayingOverlay;
import com.google.gson.JsonObject;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.HashSet;
import java.util.Set;

/**
 * The panel's lyrics: on each new current track of the app's session, the cached lyrics, else the
 * progressive fetch of every lyrics service, each better answer handed to the panel with its
 * source and tier. Tells the prefetcher of the change and, once the current track's lyrics are
 * in, that it has settled. Keeps the Spicy key, the Musixmatch token and the SyllDB settings.
 */
public class NowPlayingLyricsGradientHook extends SpotifyHook {
    public static volatile NowPlayingLyricsGradientHook instance;

    static final String PREFS = "SpotifyPlus";
    /** The keys the bridge's page preferences already use for the key and the token. */
    static final String PREF_SPICY_KEY = "web_pref_spicy_lyrics_key";
    static final String PREF_MUSIXMATCH_TOKEN = "web_pref_musixmatch_token";
    static final String PREF_SYLLDB_ENABLED = "sylldb_enabled";
    /** Bare track ids. */
    static final String PREF_SYLLDB_HIDDEN = "sylldb_hidden_tracks";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile String sSpicyKey;
    private static volatile String sMusixmatchToken;
    private static boolean sPrefsLoaded;

    /** The current track as the session last named it; the generation counts track changes and fetches. */
    private static volatile String sUri, sTitle, sArtist, sAlbum;
    private static volatile int sDurationSec;
    private static volatile int sGeneration;
    /** What the panel shows for the current track (main thread). */
    private static String sShownProvider = "";
    private static int sShownTier, sShownRank;

    @Override
    protected void hook() throws Exception {
        synchronized (NowPlayingLyricsGradientHook.class) {
            sPrefsLoaded = false;
            sSpicyKey = null;
            sMusixmatchToken = null;
        }
        sUri = null;
        sGeneration++;
        loadPrefs();
        XposedHelpers.findAndHookMethod(MediaSession.class, "setMetadata", MediaMetadata.class, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                onMetadata((MediaMetadata) param.args[0]);
            }
        });
        instance = this;
    }

    private static void onMetadata(MediaMetadata md) {
        String uri = md == null ? null : md.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        if (uri == null || uri.isEmpty() || uri.equals(sUri)) return;
        sUri = uri;
        sTitle = md.getString(MediaMetadata.METADATA_KEY_TITLE);
        sArtist = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
        sAlbum = md.getString(MediaMetadata.METADATA_KEY_ALBUM);
        sDurationSec = (int) (md.getLong(MediaMetadata.METADATA_KEY_DURATION) / 1000);
        // The panel blanks its lyrics on the change.
        sShownProvider = "";
        sShownTier = sShownRank = 0;
        LyricsPrefetcher.onCurrentTrackChanged(uri);
        fetch(false);
    }

    /** Fetches the current track's lyrics again from the services, past the cache. */
    public void refreshLyricsCurrentTrack() {
        fetch(true);
    }

    /**
     * Cached lyrics (unless SyllDB's while SyllDB is off for the track) go to the panel at once;
     * otherwise, or on a refresh, the services are asked and an answer replaces what the panel
     * shows only when better: a higher tier, or the same tier from a higher-ranked provider. On a
     * refresh SyllDB's answer counts for nothing once SyllDB is off for the track. Everything
     * reaches the panel on the main thread, after the panel's own handling of the track change,
     * and only while the track and the fetch are still the latest.
     */
    private static void fetch(boolean refresh) {
        final String uri = sUri;
        if (uri == null) return;
        final int gen = ++sGeneration;
        final String trackId = LyricsCache.normalizeTrackId(uri);
        String cached = refresh ? null : LyricsCache.get(uri);
        if (cached != null && !allowed(source(cached), uri)) cached = null;
        if (refresh && !allowed(sShownProvider, uri)) sShownTier = sShownRank = 0;
        if (cached != null) {
            final String json = cached;
            MAIN.post(() -> {
                if (gen != sGeneration) return;
                show(uri, json, source(json), UnifiedLyricsProvider.getLyricsTier(json));
                LyricsPrefetcher.onCurrentTrackSettled(uri);
            });
            return;
        }
        UnifiedLyricsProvider.fetchBestLyricsProgressive(null, trackId, sTitle, sArtist, sAlbum, sDurationSec,
                getSpicyLyricsKey(), new UnifiedLyricsProvider.ProgressiveCallback() {
                    @Override
                    public void onLyricsCandidate(String json, int tier, String provider) {
                        MAIN.post(() -> {
                            if (gen != sGeneration) return;
                            LyricsCache.put(uri, json);
                            if (tier > sShownTier || tier == sShownTier && rank(provider) > sShownRank) {
                                show(uri, json, provider, tier);
                            }
                        });
                    }

                    @Override
                    public void onFetchComplete(int bestTier) {
                        MAIN.post(() -> {
                            if (gen != sGeneration) return;
                            // None found: the panel says so rather than keep what it showed before.
                            if (sShownTier == UnifiedLyricsProvider.TIER_NONE) show(uri, "[]", "", UnifiedLyricsProvider.TIER_NONE);
                            LyricsPrefetcher.onCurrentTrackSettled(uri);
                        });
                    }
                });
    }

    private static boolean allowed(String provider, String uri) {
        return !"SyllDB".equals(provider) || UnifiedLyricsProvider.isSyllDbAllowedForTrack(uri);
    }

    /** The provider ranks UnifiedLyricsProvider breaks equal tiers with. */
    private static int rank(String provider) {
        switch (String.valueOf(provider)) {
            case "SpicyLyrics": case "NimbusLyrics": return 5;
            case "Musixmatch": case "RmmRevival": return 3;
            case "SyllDB": return 2;
            case "LrcLib": return 1;
            default: return 0;
        }
    }

    private static void show(String uri, String json, String provider, int tier) {
        sShownProvider = provider;
        sShownTier = tier;
        sShownRank = rank(provider);
        WebNowPlayingOverlay.onLyricsLoaded(uri, json);
        WebNowPlayingOverlay.onLyricsSource(provider, tierLabel(tier));
    }

    private static String tierLabel(int tier) {
        switch (tier) {
            case UnifiedLyricsProvider.TIER_SYLLABLE: return "Syllable";
            case UnifiedLyricsProvider.TIER_WORD: return "Word";
            case UnifiedLyricsProvider.TIER_LINE: return "Line";
            case UnifiedLyricsProvider.TIER_STATIC: return "Static";
            default: return "";
        }
    }

    /** The provider a lyrics JSON names as its source, or "". */
    private static String source(String json) {
        JsonObject o = UnifiedLyricsProvider.getCachedOrParseJsonObject(json);
        return o != null && o.has("Source") && o.get("Source").isJsonPrimitive() ? o.get("Source").getAsString() : "";
    }

    // ---- settings ("SpotifyPlus" preferences) -----------------------------------------------

    private static SharedPreferences prefs() {
        Context ctx = References.getSafeContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the settings once a context exists (none does at load time) and hands SyllDB's to the provider. */
    private static synchronized SharedPreferences loadPrefs() {
        SharedPreferences sp = prefs();
        if (sp == null || sPrefsLoaded) return sp;
        sPrefsLoaded = true;
        sSpicyKey = sp.getString(PREF_SPICY_KEY, null);
        sMusixmatchToken = sp.getString(PREF_MUSIXMATCH_TOKEN, null);
        UnifiedLyricsProvider.setSyllDbEnabled(sp.getBoolean(PREF_SYLLDB_ENABLED, true));
        UnifiedLyricsProvider.setDisabledSyllDbTracks(sp.getStringSet(PREF_SYLLDB_HIDDEN, null));
        return sp;
    }

    public static String getSpicyLyricsKey() {
        loadPrefs();
        return sSpicyKey;
    }

    /** In memory: the bridge, its only caller, stores the key under the same preference. */
    public static void setSpicyLyricsKey(String key) {
        loadPrefs();
        sSpicyKey = key;
    }

    public static String getMusixmatchToken() {
        loadPrefs();
        return sMusixmatchToken;
    }

    /** In memory: the bridge, its only caller, stores the token under the same preference. */
    public static void setMusixmatchToken(String token) {
        loadPrefs();
        sMusixmatchToken = token;
    }

    public static boolean isSyllDbEnabled() {
        loadPrefs();
        return UnifiedLyricsProvider.isSyllDbEnabled();
    }

    public static void setSyllDbEnabled(boolean enabled) {
        SharedPreferences sp = loadPrefs();
        UnifiedLyricsProvider.setSyllDbEnabled(enabled);
        if (sp != null) sp.edit().putBoolean(PREF_SYLLDB_ENABLED, enabled).apply();
    }

    public static boolean isSyllDbHiddenForTrack(String trackUri) {
        loadPrefs();
        return UnifiedLyricsProvider.isSyllDbDisabledForTrack(trackUri);
    }

    public static synchronized void setSyllDbHiddenForTrack(String trackUri, boolean hidden) {
        SharedPreferences sp = loadPrefs();
        UnifiedLyricsProvider.setSyllDbDisabledForTrack(trackUri, hidden);
        String id = LyricsCache.normalizeTrackId(trackUri);
        if (sp == null || id == null) return;
        Set<String> ids = new HashSet<>(sp.getStringSet(PREF_SYLLDB_HIDDEN, new HashSet<>()));
        if (hidden) ids.add(id);
        else ids.remove(id);
        sp.edit().putStringSet(PREF_SYLLDB_HIDDEN, ids).apply();
    }
}
