/*
 * Keeps a JSON list of playback devices for the web bridge host by merging MediaRouter2 routes
 * with Spotify Connect devices fetched over HTTP, and moves playback to a chosen one. Router work,
 * publishing and all pending-transfer state run on the main handler thread; HTTP calls run on
 * short-lived background threads that post their results back to it. The cloud list, route map and
 * published snapshot are shared between those threads under one lock. A transfer starts a router
 * transfer and a Web API transfer in parallel, tags them with a generation number, and finishes on
 * the first success, on every attempted path failing, or on a 4.5 second timeout. start and
 * refresh both set up the router on demand, and refresh also re-fetches cloud devices at most
 * every 800 ms.
 */
package com.dorsadex.spotifyplus.web;

import android.content.Context;
import android.media.MediaRoute2Info;
import android.media.MediaRouter2;
import android.media.RouteDiscoveryPreference;
import android.media.RouteListingPreference;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.dorsadex.spotifyplus.References;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// device picker for the web bridge. merges media router routes with spotify connect devices from the web api and spclient, and transfers playback through both
final class ConnectDevices {

    /**
     * The spclient command URL is the fallback transfer target when the Web API transfer does not
     * return 2xx, and the spclient devices URL is read after the Web API device list in every
     * fetch.
     */
    private static final String SP_COMMAND = "https://spclient.wg.spotify.com/connect-state/v1/player/command";
    private static final String SP_DEVICES = "https://spclient.wg.spotify.com/connect-state/v1/devices";
    private static final String WEB_DEVICES = "https://api.spotify.com/v1/me/player/devices";
    /**
     * WEB_PLAYER serves two roles: GET returns the active device that is appended to each fetch,
     * and PUT transfers playback.
     */
    private static final String WEB_PLAYER = "https://api.spotify.com/v1/me/player";
    private final Context context;
    private final Handler mainHandler;
    private final WebNowPlayingBridge host;
    /**
     * Shared by every request; with 6 s connect and read limits a slow request can outlive the 4.5
     * s transfer timeout, and its late result is then dropped by the generation check.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build();

    // router route holders, keyed by route id
    private final Object lock = new Object();
    /**
     * Replaced wholesale on each publish under lock; selectOnMain and setVolume read it on the
     * main thread, where publish also runs, so they see the last published route set.
     */
    private final Map<String, MediaRoute2Info> routesById = new LinkedHashMap<>();
    // spotify connect devices (cloud)
    private JSONArray cloudDevices = new JSONArray();
    /**
     * Last JSON handed to the host; publishJson compares against it to skip identical lists, and
     * getSnapshot returns it, so it reads "[]" until the first publish.
     */
    private String snapshot = "[]";
    /**
     * Uptime of the last cloud fetch started by refresh, used for its 800 ms throttle.
     */
    private long lastHttpAt;
    /**
     * Name last reported through deliverActiveDevice; publishJson re-reports only when the active
     * row's name differs, and holdActive pins the active flag to it.
     */
    private String lastActiveName = "";
    /**
     * Incremented per fetch; a fetch thread whose number is no longer current discards its
     * results, so only the newest fetch overwrites cloudDevices.
     */
    private final AtomicInteger fetchGen = new AtomicInteger();
    /**
     * Uptime until which holdActive overrides isActive; set to 6 s after a successful transfer.
     */
    private long holdActiveUntil;
    private MediaRouter2 router;
    private MediaRouter2.RouteCallback routeCallback;
    private MediaRouter2.TransferCallback transferCallback;
    /**
     * Held as Object and cast to MediaRouter2.ScanToken only behind the API 34 check; non-null
     * means a scan is already requested.
     */
    private Object scanToken;
    /**
     * True only after callbacks are registered; stop clears it so the next ensureRouter registers
     * again.
     */
    private boolean routerReady;
    // route/cloud id of the transfer in flight
    private String pendingRouteId = "";
    private String pendingConnectId = "";
    private String pendingName = "";
    /**
     * Generation of the transfer in flight, or 0 when none; every callback, web result and timeout
     * compares its own generation against it and does nothing on mismatch.
     */
    private int pendingGen;
    // last generation handed out; never reset, unlike pendingGen
    private int lastGen;
    /**
     * Set when the router path failed or was never available; together with pendingWebDone and
     * pendingWebOk it decides whether a single failure ends the transfer.
     */
    private boolean pendingRouteFailed;
    private boolean pendingWebDone;
    private boolean pendingWebOk;
    /**
     * Posted with a 4.5 s delay per transfer and removed on success, on failure, or when a
     * selection turns out to be already active.
     */
    private Runnable transferTimeout;

    ConnectDevices(Context context, Handler mainHandler, WebNowPlayingBridge host) {
        this.context = context;
        this.mainHandler = mainHandler;
        this.host = host;
    }

    /**
     * Posts router setup to the main handler, the thread all router callbacks are delivered on.
     */
    void start() {
        mainHandler.post(this::ensureRouter);
    }

    /**
     * Setting pendingGen to 0 makes any in-flight transfer callback, web result or timeout a no-op
     * without reporting a result. The router instance is kept; only its callbacks and the scan are
     * released.
     */
    void stop() {
        mainHandler.post(() -> {
            pendingGen = 0;
            MediaRouter2 local = router;
            if (local == null) return;
            try { if (routeCallback != null) local.unregisterRouteCallback(routeCallback); } catch (Throwable ignored) { }
            try { if (transferCallback != null) local.unregisterTransferCallback(transferCallback); } catch (Throwable ignored) { }
            cancelScan();
            routerReady = false;
        });
    }

    /**
     * Throttle example: calls at uptime 1000, 1500 and 1900 ms fetch at 1000 and 1900 only, while
     * the 1500 call still republishes from cached data. lastHttpAt is read and written on the
     * caller's thread.
     */
    void refresh() {
        mainHandler.post(() -> { ensureRouter(); publish(); });
        long now = SystemClock.uptimeMillis();
        if (now - lastHttpAt >= 800) { lastHttpAt = now; fetchCloud(fetchGen.incrementAndGet()); }
    }

    // instant, no JS: return whatever the router has right now
    String getSnapshot() {
        // Locked read so callers on other threads see the latest value written by publishJson.
        synchronized (lock) { return snapshot; }
    }

    // routeId may be empty for a cloud spotify connect row
    void select(String routeId, String connectId, String name) {
        // Arguments are normalised on the caller's thread: clean maps placeholder strings to empty
        // and a null name becomes empty, so selectOnMain never sees null.
        String r = clean(routeId), c = clean(connectId), n = name == null ? "" : name.trim();
        mainHandler.post(() -> selectOnMain(r, c, n));
    }

    void setVolume(String routeId, String connectId, int percent) {
        // Clamps to 0–100, e.g. 150 becomes 100 and -5 becomes 0, before both the route and the
        // cloud path use it.
        final int v = Math.max(0, Math.min(100, percent));
        final String r = clean(routeId), c = clean(connectId);
        mainHandler.post(() -> {
            ensureRouter();
            MediaRoute2Info info = routesById.get(r);
            // Only routes known from the last publish and reporting variable volume are adjusted;
            // others are skipped without a log.
            if (info != null && router != null && info.getVolumeHandling() == MediaRoute2Info.PLAYBACK_VOLUME_VARIABLE) {
                try {
                    int max = Math.max(1, info.getVolumeMax());
                    // Scales the percentage to the route's range: 50% on a route with max 15 gives
                    // Math.round(7.5f) = 8. max is forced to at least 1, so a route reporting 0
                    // still receives a value.
                    router.setRouteVolume(info, Math.round(v / 100f * max));
                } catch (Throwable t) {
                    XposedBridge.log("[SpotifyPro][WebBridge] route volume error: " + t);
                }
            }
        });
        // Cloud volume runs independently of the route branch, so a row carrying both ids sets
        // both.
        if (isConnectId(c)) new Thread(() -> putWebVolume(c, v), "SpotifyPro-Connect").start();
    }

    private void ensureRouter() {
        // MediaRouter2 needs API 30 (R); below that the router stays null and publish lists only
        // cloud devices.
        if (routerReady || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            router = MediaRouter2.getInstance(context);
            routeCallback = new MediaRouter2.RouteCallback() {
                @Override public void onRoutesAdded(List<MediaRoute2Info> r) { publish(); }
                @Override public void onRoutesRemoved(List<MediaRoute2Info> r) { publish(); }
                @Override public void onRoutesChanged(List<MediaRoute2Info> r) { publish(); }
                @Override public void onRoutesUpdated(List<MediaRoute2Info> r) { publish(); }
            };
            transferCallback = new MediaRouter2.TransferCallback() {
                @Override public void onTransfer(MediaRouter2.RoutingController oldC, MediaRouter2.RoutingController newC) {
                    // Succeeds as soon as the new controller selects the pending route id;
                    // transfers to other routes are ignored.
                    if (pendingGen == 0 || pendingRouteId.isEmpty() || newC == null) return;
                    for (MediaRoute2Info route : newC.getSelectedRoutes()) {
                        if (pendingRouteId.equals(route.getId())) { succeed(pendingGen); return; }
                    }
                }
                @Override public void onTransferFailure(MediaRoute2Info r) {
                    // A router failure alone does not end the transfer: it fails here only once
                    // the web path has finished unsuccessfully, otherwise onWebTransfer or the
                    // timeout decides.
                    if (pendingGen == 0 || r == null || !pendingRouteId.equals(r.getId())) return;
                    pendingRouteFailed = true;
                    if (pendingWebDone && !pendingWebOk) fail(pendingGen, "Couldn't connect to " + displayName());
                }
            };
            // discover live audio and remote playback routes
            RouteDiscoveryPreference pref = new RouteDiscoveryPreference.Builder(
                    Arrays.asList(MediaRoute2Info.FEATURE_LIVE_AUDIO, MediaRoute2Info.FEATURE_REMOTE_AUDIO_PLAYBACK, MediaRoute2Info.FEATURE_REMOTE_PLAYBACK), true).build();
            // Callbacks run through the main handler, the same thread as selectOnMain, so pending
            // fields are read and written without locking.
            Executor exec = mainHandler::post;
            router.registerRouteCallback(exec, routeCallback, pref);
            router.registerTransferCallback(exec, transferCallback);
            // Scan and registration happen before routerReady is set, so an exception anywhere
            // leaves it false and the next call retries the whole setup.
            requestScan();
            routerReady = true;
            publish();
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebBridge] media router unavailable: " + t);
        }
    }

    private void requestScan() {
        // Active scanning exists from API 34; a held token prevents a second request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || router == null || scanToken != null) return;
        try { scanToken = router.requestScan(new MediaRouter2.ScanRequest.Builder().build()); }
        catch (Throwable t) { XposedBridge.log("[SpotifyPro][WebBridge] device scan not allowed: " + t); }
    }

    private void cancelScan() {
        // The instanceof test also covers a null token, so a second call returns early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || router == null || !(scanToken instanceof MediaRouter2.ScanToken)) return;
        try { router.cancelScanRequest((MediaRouter2.ScanToken) scanToken); } catch (Throwable ignored) { }
        scanToken = null;
    }

    private void publish() {
        // Without a router the list is built from cloud devices alone, still passing through the
        // hold and the change check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || router == null) {
            JSONArray only = cloudOnlyJson();
            holdActive(only);
            publishJson(only);
            return;
        }
        try {
            LinkedHashMap<String, MediaRoute2Info> byId = new LinkedHashMap<>();
            for (MediaRoute2Info r : router.getRoutes()) {
                if (r != null && r.getId() != null) byId.put(r.getId(), r);
            }
            // Replaced in one locked step so the map always holds one complete route set.
            synchronized (lock) { routesById.clear(); routesById.putAll(byId); }

            // mark selected and transferable routes
            java.util.Set<String> selectedIds = new java.util.HashSet<>();
            java.util.Set<String> transferIds = new java.util.HashSet<>();
            // Collects ids from every live controller plus the system controller; a route can land
            // in both sets.
            for (MediaRouter2.RoutingController c : router.getControllers()) {
                if (c == null || c.isReleased()) continue;
                collectIds(selectedIds, c.getSelectedRoutes());
                collectIds(transferIds, c.getTransferableRoutes());
            }
            MediaRouter2.RoutingController sys = router.getSystemController();
            if (sys != null) { collectIds(selectedIds, sys.getSelectedRoutes()); collectIds(transferIds, sys.getTransferableRoutes()); }

            // order the system device list first, then fill remaining routes
            List<String> ordered = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            // On API 34+ the route listing preference fixes the head of the order; items whose
            // selection behaviour is NONE are skipped in this step but can still be added by the
            // later passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    RouteListingPreference pref = router.getRouteListingPreference();
                    if (pref != null) {
                        for (RouteListingPreference.Item item : pref.getItems()) {
                            if (item == null || item.getRouteId() == null) continue;
                            if (item.getSelectionBehavior() == RouteListingPreference.Item.SELECTION_BEHAVIOR_NONE) continue;
                            addRoute(ordered, seen, item.getRouteId());
                        }
                    }
                } catch (Throwable ignored) { }
            }
            // Order example: listing items [B], selected {A}, transferable {B, C} and another
            // included route D give B, A, C, D, with seen dropping the repeated B. Selected and
            // transferable ids come from HashSets, so their order among themselves is unspecified.
            for (String id : selectedIds) addRoute(ordered, seen, id);
            for (String id : transferIds) addRoute(ordered, seen, id);
            for (String id : byId.keySet()) {
                MediaRoute2Info r = byId.get(id);
                if (r == null) continue;
                // Routes already in seen are not re-added; includeRoute only decides for those not
                // yet listed.
                if (includeRoute(r, selectedIds, transferIds)) addRoute(ordered, seen, id);
            }

            JSONArray cloud;
            synchronized (lock) { cloud = cloudDevices; }
            // an active cloud device decides which row is highlighted
            String activeCloud = activeCloudId(cloud);
            JSONArray out = new JSONArray();
            HashSet<String> usedNames = new HashSet<>();
            HashSet<String> usedCloud = new HashSet<>();
            for (String routeId : ordered) {
                MediaRoute2Info r = byId.get(routeId);
                if (r == null) continue;
                JSONObject row = routeRow(r, selectedIds.contains(routeId), cloud, usedCloud);
                if (row == null) continue;
                // Non-connect rows whose name is already used (case-insensitive) are dropped, so
                // two local routes with the same name yield one row; connect rows are always kept
                // and do not claim their name.
                if (!row.optBoolean("isConnect", false) && !usedNames.add(row.optString("name", "").toLowerCase(Locale.ROOT))) continue;
                // When any cloud device is active, only the row matched to it stays active,
                // overriding the selected flag from routeRow.
                if (activeCloud != null) row.put("isActive", activeCloud.equals(row.optString("connectId", "")));
                out.put(row);
            }
            // Cloud devices not claimed by a route row through usedCloud are appended after all
            // route rows as cloud-only rows.
            for (int i = 0; i < cloud.length(); i++) {
                JSONObject cd = cloud.optJSONObject(i);
                if (cd == null) continue;
                String cid = cd.optString("id", "");
                if (cid.isEmpty() || usedCloud.contains(cid)) continue;
                String name = cd.optString("name", "").trim();
                if (name.isEmpty()) continue;
                JSONObject row = new JSONObject();
                row.put("name", name);
                row.put("type", WebNowPlayingBridge.mapSpotifyDeviceType(cd.optString("type", "Speaker"), name));
                row.put("rawType", cd.optString("type", "Spotify Connect"));
                row.put("id", cid);
                row.put("connectId", cid);
                row.put("routeId", "");
                row.put("isActive", activeCloud != null && activeCloud.equals(cid));
                row.put("isConnect", true);
                // Volume support defaults to true when the device omits supports_volume;
                // volumePercent is set only for a non-negative value.
                row.put("supportsVolume", cd.optBoolean("supports_volume", true));
                int vp = cd.optInt("volume_percent", -1);
                if (vp >= 0) row.put("volumePercent", vp);
                out.put(row);
            }
            // The hold runs last, so during its window it overrides the cloud-based active flags
            // set above.
            holdActive(out);
            publishJson(out);
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebBridge] device list error: " + t);
            // Any exception while building the merged list falls back to the cloud-only list,
            // discarding router rows for this publish.
            JSONArray fallback = cloudOnlyJson();
            holdActive(fallback);
            publishJson(fallback);
        }
    }

    private void addRoute(List<String> out, java.util.Set<String> seen, String id) {
        // Skips null, empty and already seen ids, so each id keeps its first position.
        if (id != null && !id.isEmpty() && seen.add(id)) out.add(id);
    }

    private void collectIds(java.util.Set<String> out, List<MediaRoute2Info> routes) {
        if (routes == null) return;
        for (MediaRoute2Info r : routes) if (r != null && r.getId() != null) out.add(r.getId());
    }

    // keep spotify, active, selected, and remote/audio routes
    private boolean includeRoute(MediaRoute2Info r, java.util.Set<String> selected, java.util.Set<String> transferable) {
        // Selected and transferable routes, and routes whose client package contains "spotify",
        // are kept before the suitability test, so they are listed even when marked unsuitable.
        String id = r.getId();
        if (selected.contains(id) || transferable.contains(id)) return true;
        String client = r.getClientPackageName();
        if (client != null && client.contains("spotify")) return true;
        // On API 34+, a route not suitable for transfer is excluded unless it is selected,
        // transferable or owned by a spotify package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && r.getSuitabilityStatus() == MediaRoute2Info.SUITABILITY_STATUS_NOT_SUITABLE_FOR_TRANSFER) return false;
        // On API 34+, known speaker, headset, remote, HDMI, dock and group types are kept; other
        // types fall through to the feature test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int t = r.getType();
            if (t == MediaRoute2Info.TYPE_REMOTE_SPEAKER || t == MediaRoute2Info.TYPE_REMOTE_TV
                    || t == MediaRoute2Info.TYPE_REMOTE_AUDIO_VIDEO_RECEIVER || t == MediaRoute2Info.TYPE_REMOTE_COMPUTER
                    || t == MediaRoute2Info.TYPE_REMOTE_GAME_CONSOLE || t == MediaRoute2Info.TYPE_REMOTE_SMARTPHONE
                    || t == MediaRoute2Info.TYPE_REMOTE_TABLET || t == MediaRoute2Info.TYPE_REMOTE_CAR
                    || t == MediaRoute2Info.TYPE_REMOTE_SMARTWATCH || t == MediaRoute2Info.TYPE_REMOTE_TABLET_DOCKED
                    || t == MediaRoute2Info.TYPE_BLUETOOTH_A2DP || t == MediaRoute2Info.TYPE_BLE_HEADSET
                    || t == MediaRoute2Info.TYPE_BUILTIN_SPEAKER || t == MediaRoute2Info.TYPE_WIRED_HEADPHONES
                    || t == MediaRoute2Info.TYPE_WIRED_HEADSET || t == MediaRoute2Info.TYPE_USB_HEADSET
                    || t == MediaRoute2Info.TYPE_HEARING_AID || t == MediaRoute2Info.TYPE_HDMI
                    || t == MediaRoute2Info.TYPE_HDMI_ARC || t == MediaRoute2Info.TYPE_HDMI_EARC
                    || t == MediaRoute2Info.TYPE_DOCK || t == MediaRoute2Info.TYPE_GROUP) return true;
        }
        // Fallback and pre-34 rule: keep routes advertising any of the three discovery features; a
        // null feature list excludes the route.
        List<String> f = r.getFeatures();
        if (f == null) return false;
        return f.contains(MediaRoute2Info.FEATURE_LIVE_AUDIO) || f.contains(MediaRoute2Info.FEATURE_REMOTE_AUDIO_PLAYBACK)
                || f.contains(MediaRoute2Info.FEATURE_REMOTE_PLAYBACK);
    }

    private JSONObject routeRow(MediaRoute2Info r, boolean selected, JSONArray cloud, HashSet<String> usedCloud) throws Exception {
        // Unnamed routes yield null and are left out of the list.
        String name = r.getName() == null ? "" : r.getName().toString().trim();
        if (name.isEmpty()) return null;
        String type = routeType(r);
        // Before API 34 the guess comes from the name-based type; on 34+ it is replaced by a
        // route-type test, plus non-system routes whose client package contains "spotify".
        boolean spotifyRoute = ("speaker".equals(type) || "tv".equals(type) || "computer".equals(type) || "console".equals(type));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int t = r.getType();
            spotifyRoute = t == MediaRoute2Info.TYPE_REMOTE_SPEAKER || t == MediaRoute2Info.TYPE_REMOTE_TV
                    || t == MediaRoute2Info.TYPE_REMOTE_AUDIO_VIDEO_RECEIVER || t == MediaRoute2Info.TYPE_REMOTE_COMPUTER
                    || t == MediaRoute2Info.TYPE_REMOTE_GAME_CONSOLE || t == MediaRoute2Info.TYPE_REMOTE_SMARTPHONE
                    || t == MediaRoute2Info.TYPE_REMOTE_TABLET || t == MediaRoute2Info.TYPE_REMOTE_CAR
                    || t == MediaRoute2Info.TYPE_REMOTE_SMARTWATCH || t == MediaRoute2Info.TYPE_REMOTE_TABLET_DOCKED
                    || t == MediaRoute2Info.TYPE_GROUP;
            String client = r.getClientPackageName();
            if (client != null && client.contains("spotify") && !r.isSystemRoute()) spotifyRoute = true;
        }

        String known = connectIdFromRoute(r);
        // exact id wins, then name on spotify-capable routes only
        JSONObject cd = matchCloud(cloud, name, known, spotifyRoute || "phone".equals(type));
        // A match with a non-empty id claims that cloud device so publish won't add it again,
        // becomes the row's connectId and marks the row as a connect row.
        if (cd != null) {
            String cid = cd.optString("id", "");
            if (!cid.isEmpty()) {
                usedCloud.add(cid);
                known = cid;
                spotifyRoute = true;
            }
        }
        JSONObject row = new JSONObject();
        row.put("name", name);
        row.put("type", type);
        row.put("id", r.getId());
        row.put("routeId", r.getId());
        row.put("connectId", known);
        // a selected local route only counts as active while no cloud device is
        row.put("isActive", selected && connectIdFromActiveCloud() == null);
        // A row counts as connect when the route looked connect-capable or when it ends up with a
        // valid connect id.
        row.put("isConnect", spotifyRoute || isConnectId(known));
        row.put("supportsVolume", r.getVolumeHandling() == MediaRoute2Info.PLAYBACK_VOLUME_VARIABLE || isConnectId(known));
        int max = r.getVolumeMax();
        // Route volume wins when the route has a range: volume 7 of max 15 gives
        // Math.round(46.67f) = 47. Otherwise a matched cloud device's volume_percent is used, else
        // the field is omitted.
        if (max > 0) row.put("volumePercent", Math.round(r.getVolume() * 100f / max));
        else if (cd != null && cd.has("volume_percent")) row.put("volumePercent", cd.optInt("volume_percent"));
        return row;
    }

    // phone with the same name, or the only phone spotify lists
    private String lonePhoneConnectId(String routeName) {
        // Reads the current cloud list itself rather than an array passed in by publish.
        JSONArray cloud;
        synchronized (lock) { cloud = cloudDevices; }
        String nameKey = routeName == null ? "" : routeName.trim().toLowerCase(Locale.ROOT);
        String found = "";
        int matches = 0;
        for (int i = 0; i < cloud.length(); i++) {
            JSONObject cd = cloud.optJSONObject(i);
            if (cd == null) continue;
            String ct = cd.optString("type", "").toLowerCase(Locale.ROOT);
            String cn = cd.optString("name", "").trim().toLowerCase(Locale.ROOT);
            // Phone-like means the type contains smartphone or tablet, or equals phone,
            // case-insensitively; entries without a valid connect id are ignored.
            boolean phone = ct.contains("smartphone") || ct.contains("tablet") || ct.equals("phone");
            if (!phone) continue;
            String cid = cd.optString("id", "");
            if (!isConnectId(cid)) continue;
            // A same-name phone is returned at once; otherwise the count decides: exactly one
            // phone-like device returns its id, while zero or several return empty.
            if (!nameKey.isEmpty() && nameKey.equals(cn)) return cid;
            matches++;
            found = cid;
        }
        return matches == 1 ? found : "";
    }

    private String connectIdFromActiveCloud() {
        // Returns null when no cloud device is marked active.
        synchronized (lock) { return activeCloudId(cloudDevices); }
    }

    private String routeType(MediaRoute2Info r) {
        // On API 34+ a fixed set of route types maps directly; any other type, or an older API,
        // falls through to name and feature keywords.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int t = r.getType();
            if (t == MediaRoute2Info.TYPE_BUILTIN_SPEAKER) return "phone";
            if (t == MediaRoute2Info.TYPE_WIRED_HEADSET || t == MediaRoute2Info.TYPE_WIRED_HEADPHONES) return "headphones";
            if (t == MediaRoute2Info.TYPE_BLUETOOTH_A2DP || t == MediaRoute2Info.TYPE_BLE_HEADSET) return "bluetooth";
            if (t == MediaRoute2Info.TYPE_REMOTE_TV) return "tv";
            if (t == MediaRoute2Info.TYPE_REMOTE_TABLET || t == MediaRoute2Info.TYPE_REMOTE_SMARTPHONE) return "phone";
            if (t == MediaRoute2Info.TYPE_USB_HEADSET) return "headphones";
            if (t == MediaRoute2Info.TYPE_HEARING_AID) return "bluetooth";
            if (t == MediaRoute2Info.TYPE_REMOTE_COMPUTER) return "computer";
            if (t == MediaRoute2Info.TYPE_REMOTE_GAME_CONSOLE) return "console";
        }
        String features = String.valueOf(r.getFeatures()).toLowerCase(Locale.ROOT);
        String name = String.valueOf(r.getName()).toLowerCase(Locale.ROOT);
        // Keyword order decides ties: a name with both "headphone" and "bluetooth" becomes
        // headphones, and anything unmatched becomes speaker.
        if (name.contains("headphone") || name.contains("headset") || name.contains("earbud")) return "headphones";
        if (name.contains("bluetooth") || features.contains("bluetooth")) return "bluetooth";
        if (name.contains("tv") || name.contains("chromecast")) return "tv";
        if (name.contains("phone") || name.contains("pixel")) return "phone";
        return "speaker";
    }

    // reads the route id, then string extras
    private String connectIdFromRoute(MediaRoute2Info r) {
        // The route id is taken first when it already has connect-id form; otherwise the first
        // string extra in the Bundle's key iteration order that passes isConnectId wins, and empty
        // means none.
        if (isConnectId(r.getId())) return r.getId();
        Bundle extras = r.getExtras();
        if (extras == null) return "";
        for (String key : extras.keySet()) {
            Object v = extras.get(key);
            if (v instanceof String) {
                String s = (String) v;
                if (isConnectId(s)) return s;
            }
        }
        return "";
    }

    private JSONObject matchCloud(JSONArray cloud, String name, String known, boolean allowByName) {
        String nameKey = name.toLowerCase(Locale.ROOT).trim();
        JSONObject nameMatch = null;
        for (int i = 0; i < cloud.length(); i++) {
            JSONObject cd = cloud.optJSONObject(i);
            if (cd == null) continue;
            String cid = cd.optString("id", "");
            // An exact id match returns immediately even after a name match; among name matches
            // the last one in the list is kept. An empty known id disables id matching.
            if (!known.isEmpty() && known.equals(cid)) return cd;
            if (allowByName) {
                String cn = cd.optString("name", "").trim().toLowerCase(Locale.ROOT);
                if (!nameKey.isEmpty() && nameKey.equals(cn)) nameMatch = cd;
            }
        }
        return nameMatch;
    }

    /**
     * Builds rows straight from cloudDevices with the same fields as publish's cloud-only rows;
     * entries missing a name or id are skipped, and a JSON error returns the rows built so far.
     */
    private JSONArray cloudOnlyJson() {
        JSONArray out = new JSONArray();
        JSONArray cloud;
        synchronized (lock) { cloud = cloudDevices; }
        String activeCloud = activeCloudId(cloud);
        try {
            for (int i = 0; i < cloud.length(); i++) {
                JSONObject cd = cloud.optJSONObject(i);
                if (cd == null) continue;
                String name = cd.optString("name", "").trim();
                String id = cd.optString("id", "");
                if (name.isEmpty() || id.isEmpty()) continue;
                JSONObject row = new JSONObject();
                row.put("name", name);
                row.put("type", WebNowPlayingBridge.mapSpotifyDeviceType(cd.optString("type", "Speaker"), name));
                row.put("id", id);
                row.put("connectId", id);
                row.put("routeId", "");
                row.put("isActive", id.equals(activeCloud));
                row.put("isConnect", true);
                row.put("supportsVolume", cd.optBoolean("supports_volume", true));
                if (cd.has("volume_percent")) row.put("volumePercent", cd.optInt("volume_percent"));
                out.put(row);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    // brief active-device hold during polling
    private void holdActive(JSONArray out) {
        // Applies only while a name is remembered and before holdActiveUntil; in that window every
        // row whose name equals lastActiveName (ignoring case) becomes active and all others
        // inactive, whatever the router or cloud reported.
        if (out == null || lastActiveName.isEmpty() || SystemClock.uptimeMillis() >= holdActiveUntil) return;
        try {
            for (int i = 0; i < out.length(); i++) {
                JSONObject row = out.optJSONObject(i);
                if (row == null) continue;
                row.put("isActive", lastActiveName.equalsIgnoreCase(row.optString("name", "")));
            }
        } catch (Throwable ignored) { }
    }

    private void publishJson(JSONArray out) {
        String json = out == null ? "[]" : out.toString();
        String old;
        synchronized (lock) { old = snapshot; snapshot = json; }
        // Identical JSON stops here, so the host is called only when the list text changes; the
        // snapshot is stored before the check either way.
        if (json.equals(old)) return;
        StringBuilder names = new StringBuilder();
        String active = "";
        for (int i = 0; i < out.length(); i++) {
            JSONObject row = out.optJSONObject(i);
            if (row == null) continue;
            if (names.length() > 0) names.append(", ");
            names.append(row.optString("name"));
            // The first active row's name is taken as the active device.
            if (row.optBoolean("isActive") && active.isEmpty()) active = row.optString("name", "");
        }
        XposedBridge.log("[SpotifyPro][WebBridge] devices (" + out.length() + "): " + names);
        host.deliverDeviceList(json);
        // Active-device changes are held back while a transfer is pending (pendingName set), so a
        // publish mid-transfer does not announce a device before the transfer result.
        if (!active.isEmpty() && !active.equals(lastActiveName) && pendingName.isEmpty()) {
            lastActiveName = active;
            host.deliverActiveDevice(active);
        }
    }

    /**
     * The three requests run in sequence on one thread; only the Web API device status is logged.
     * A newer fetchGen drops the whole result before it touches cloudDevices.
     */
    private void fetchCloud(int gen) {
        new Thread(() -> {
            JSONArray collected = new JSONArray();
            int status = readDevices(WEB_DEVICES, collected);
            readDevices(SP_DEVICES, collected);
            readActivePlayer(collected); // /me/player includes the active cloud device
            if (gen != fetchGen.get()) return;
            // Deduplicated before being shared; publish then runs on the main thread to merge it
            // with routes.
            synchronized (lock) { cloudDevices = dedupeCloud(collected); }
            XposedBridge.log("[SpotifyPro][WebBridge] cloud devices HTTP " + status + " count " + collected.length());
            mainHandler.post(this::publish);
        }, "SpotifyPro-Connect").start();
    }

    private int readDevices(String url, JSONArray out) {
        String token = References.accessToken;
        // Returns -1 without a token, -2 on any exception, otherwise the HTTP status; the body is
        // parsed only for a successful response with a body.
        if (token == null || token.isEmpty()) return -1;
        Request.Builder builder = new Request.Builder().url(url).get()
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .header("App-Platform", "Android");
        // The Client-Token header is added only when a non-blank one is available; every request
        // here follows the same rule.
        if (References.clientToken != null && !References.clientToken.isBlank()) {
            builder.header("Client-Token", References.clientToken);
        }
        try (Response resp = http.newCall(builder.build()).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) return resp.code();
            absorbDevices(new JSONObject(resp.body().string()), out);
            return resp.code();
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][WebBridge] device fetch failed for " + url + ": " + t);
            return -2;
        }
    }

    /**
     * Adds the /me/player device object as-is, without normalizeCloud, so later steps see it only
     * through its own id, name, type and is_active keys. An empty body or any error adds nothing.
     */
    private void readActivePlayer(JSONArray out) {
        String token = References.accessToken;
        if (token == null || token.isEmpty()) return;
        Request.Builder builder = new Request.Builder().url(WEB_PLAYER).get()
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .header("App-Platform", "Android");
        if (References.clientToken != null && !References.clientToken.isBlank()) {
            builder.header("Client-Token", References.clientToken);
        }
        try (Response resp = http.newCall(builder.build()).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) return;
            String body = resp.body().string();
            if (body == null || body.isEmpty()) return;
            JSONObject device = new JSONObject(body).optJSONObject("device");
            if (device != null) out.put(device);
        } catch (Throwable ignored) { }
    }

    /**
     * Accepts devices either as an array or as an object whose values are device objects; anything
     * else adds nothing. Each entry is normalized before it is appended.
     */
    private void absorbDevices(JSONObject json, JSONArray out) {
        Object devices = json.opt("devices");
        if (devices instanceof JSONArray) {
            JSONArray a = (JSONArray) devices;
            for (int i = 0; i < a.length(); i++) {
                JSONObject device = a.optJSONObject(i);
                if (device != null) out.put(normalizeCloud(device));
            }
        } else if (devices instanceof JSONObject) {
            JSONObject map = (JSONObject) devices;
            JSONArray keys = map.names();
            if (keys == null) return;
            for (int i = 0; i < keys.length(); i++) {
                JSONObject device = map.optJSONObject(keys.optString(i));
                if (device != null) out.put(normalizeCloud(device));
            }
        }
    }

    private JSONObject normalizeCloud(JSONObject cd) {
        JSONObject out = new JSONObject();
        try {
            // Each field falls back to an alternate key: id to device_id, name to device_name,
            // type to device_type (default Speaker), supports_volume to supportsVolume (default
            // true).
            String id = cd.optString("id", cd.optString("device_id", ""));
            String name = cd.optString("name", cd.optString("device_name", ""));
            String type = cd.optString("type", cd.optString("device_type", "Speaker"));
            out.put("id", id);
            out.put("name", name);
            out.put("type", type);
            out.put("is_active", cd.optBoolean("is_active", false));
            out.put("supports_volume", cd.optBoolean("supports_volume", cd.optBoolean("supportsVolume", true)));
            if (cd.has("volume_percent")) out.put("volume_percent", cd.optInt("volume_percent"));
            else if (cd.has("volume")) {
                int vol = cd.optInt("volume", -1);
                // A volume over 100 is rescaled by dividing by 655.35, e.g. 32768 gives 50; values
                // 0–100 pass unchanged and negatives are dropped.
                if (vol >= 0) out.put("volume_percent", vol > 100 ? Math.round(vol / 655.35f) : vol);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * Keeps the first entry per id and drops entries without id or name. A later duplicate only
     * promotes is_active: if the Web API list has device X inactive and /me/player reports X
     * active, the kept entry becomes active.
     */
    private JSONArray dedupeCloud(JSONArray in) {
        JSONArray out = new JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < in.length(); i++) {
            JSONObject cd = in.optJSONObject(i);
            if (cd == null) continue;
            String cid = cd.optString("id", "");
            String name = cd.optString("name", "").trim();
            if (cid.isEmpty() || name.isEmpty()) continue;
            if (!seen.add(cid)) {
                for (int j = 0; j < out.length(); j++) {
                    JSONObject existing = out.optJSONObject(j);
                    if (existing != null && cid.equals(existing.optString("id")) && cd.optBoolean("is_active")) {
                        try { existing.put("is_active", true); } catch (Throwable ignored) { }
                    }
                }
                continue;
            }
            out.put(cd);
        }
        return out;
    }

    private String activeCloudId(JSONArray cloud) {
        if (cloud == null) return null;
        for (int i = 0; i < cloud.length(); i++) {
            JSONObject cd = cloud.optJSONObject(i);
            // The first active entry wins; an active entry without an id returns null, the same as
            // no active device.
            if (cd != null && cd.optBoolean("is_active", false)) return cd.optString("id", null);
        }
        return null;
    }

    // priority: already active, then router transfer alongside Web API transfer
    private void selectOnMain(String routeId, String connectId, String name) {
        ensureRouter();
        // A connect id that is actually a known route id is treated as the route id instead.
        if (routeId.isEmpty() && routesById.containsKey(connectId)) { routeId = connectId; connectId = ""; }
        MediaRoute2Info info = routesById.get(routeId);
        // Falls back to the first route whose trimmed name equals the given name, ignoring case,
        // and adopts its id.
        if (info == null && !name.isEmpty()) {
            for (MediaRoute2Info r : routesById.values()) {
                if (r.getName() != null && name.equalsIgnoreCase(r.getName().toString().trim())) { info = r; routeId = r.getId(); break; }
            }
        }
        // raw route may hide the spotify id behind a generic name
        if (connectId.isEmpty() && info != null) connectId = connectIdFromRoute(info);
        // lone phone in spotify means it is the connect target
        if (!isConnectId(connectId) && info != null && "phone".equals(routeType(info))) {
            String lonePhone = lonePhoneConnectId(info.getName() == null ? "" : info.getName().toString());
            if (isConnectId(lonePhone)) connectId = lonePhone;
        }
        // Example: choosing a locally selected route while cloud device X is active gives
        // routeActive true but noOtherCloudActive false, so a real transfer is started.
        boolean routeActive = info != null && isRouteSelected(info.getId());
        String activeCloud = connectIdFromActiveCloud();
        boolean cloudActive = isConnectId(connectId) && connectId.equals(activeCloud);
        // no other cloud device holds playback
        boolean noOtherCloudActive = activeCloud == null || isConnectId(connectId) && connectId.equals(activeCloud);
        if ((routeActive || cloudActive) && noOtherCloudActive) {
            // Already active: clears any pending transfer without reporting it and answers success
            // at once, filling the name from the route if none was given.
            pendingGen = 0;
            if (transferTimeout != null) mainHandler.removeCallbacks(transferTimeout);
            if (name.isEmpty() && info != null && info.getName() != null) name = info.getName().toString();
            host.deliverTransferResult(true, name, "");
            host.deliverActiveDevice(name);
            return;
        }
        // Neither a known route nor a valid connect id leaves nothing to transfer to.
        if (info == null && !isConnectId(connectId)) {
            host.deliverTransferResult(false, name, "That device is not available right now");
            return;
        }
        // lastGen only grows, so a callback from an earlier transfer always carries a smaller
        // number than the new pendingGen.
        int gen = pendingGen = ++lastGen;
        pendingRouteId = routeId; pendingConnectId = connectId;
        pendingName = name.isEmpty() && info != null && info.getName() != null ? info.getName().toString() : name;
        // A path that will not be attempted is pre-marked as failed or done, so the outcome
        // depends only on the paths actually tried.
        pendingRouteFailed = info == null; pendingWebDone = !isConnectId(connectId); pendingWebOk = false;
        if (transferTimeout != null) mainHandler.removeCallbacks(transferTimeout);

        boolean sentRoute = false;
        if (info != null && router != null) {
            // A throw from transferTo marks the route path failed, but the web path may still
            // succeed.
            try { router.transferTo(info); sentRoute = true; }
            catch (Throwable t) { pendingRouteFailed = true; XposedBridge.log("[SpotifyPro][WebBridge] transferTo failed: " + t); }
        }
        if (isConnectId(connectId)) {
            // play is read on the main thread before the background thread starts.
            final String targetId = connectId; final boolean play = isPlaying();
            new Thread(() -> {
                int code = transferWeb(targetId, play);
                // Any non-2xx result, including -1 and -2, retries through the spclient command;
                // its code is what onWebTransfer receives.
                if (code < 200 || code >= 300) code = transferSpclient(targetId);
                final int finalCode = code;
                mainHandler.post(() -> onWebTransfer(gen, finalCode));
            }, "SpotifyPro-Connect").start();
        }
        // No route transfer was sent and there is no connect id, so the transfer fails at once
        // without scheduling a timeout.
        if (!sentRoute && !isConnectId(connectId)) { fail(gen, "Couldn't connect to " + displayName()); return; }
        // check the outcome after a timeout in case no callback arrives
        transferTimeout = () -> onTransferTimeout(gen);
        mainHandler.postDelayed(transferTimeout, 4500);
    }

    /**
     * Scans the selected routes of each controller returned by getControllers.
     */
    private boolean isRouteSelected(String routeId) {
        MediaRouter2 localRouter = router;
        if (localRouter == null || routeId == null) return false;
        for (MediaRouter2.RoutingController controller : localRouter.getControllers()) {
            if (controller == null) continue;
            for (MediaRoute2Info route : controller.getSelectedRoutes()) {
                if (routeId.equals(route.getId())) return true;
            }
        }
        return false;
    }

    private boolean isPlaying() {
        // Defaults to true when there is no controller, no playback state or any error, so the
        // transfer asks to keep playing unless a non-playing state is known.
        try { return WebNowPlayingBridge.activeMediaController == null
                || WebNowPlayingBridge.activeMediaController.getPlaybackState() == null
                || WebNowPlayingBridge.activeMediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING; }
        catch (Throwable t) { return true; }
    }

    private void onWebTransfer(int gen, int code) {
        // Results from an earlier or cancelled transfer are ignored.
        if (gen != pendingGen) return;
        pendingWebDone = true; pendingWebOk = code >= 200 && code < 300;
        XposedBridge.log("[SpotifyPro][WebBridge] transferPlayback HTTP " + code);
        if (pendingWebOk) { succeed(gen); return; }
        // A web failure ends the transfer only if the route path already failed or was never
        // tried; otherwise the route callback or the timeout decides. -1 means no access token was
        // available.
        if (pendingRouteFailed || pendingRouteId.isEmpty()) fail(gen, code == -1 ? "Spotify isn't signed in yet" : "Couldn't connect to " + displayName());
    }

    private void onTransferTimeout(int gen) {
        if (gen != pendingGen) return;
        // Republishes first so the snapshot reflects current router state; the cloud check uses
        // whatever cloud list was last fetched.
        publish();
        if (!pendingRouteId.isEmpty() && isRouteSelected(pendingRouteId)) succeed(gen);
        else if (isConnectId(pendingConnectId) && pendingConnectId.equals(connectIdFromActiveCloud())) succeed(gen);
        else fail(gen, "Couldn't connect to " + displayName());
    }

    /**
     * Only the current generation completes; it cancels the timeout, reports success, pins the
     * active name for 6 s through holdActive and refreshes so the list and cloud state catch up.
     */
    private void succeed(int gen) {
        if (gen != pendingGen) return;
        pendingGen = 0;
        if (transferTimeout != null) mainHandler.removeCallbacks(transferTimeout);
        String name = pendingName;
        clearPending();
        host.deliverTransferResult(true, name, "");
        if (!name.isEmpty()) {
            lastActiveName = name;
            holdActiveUntil = SystemClock.uptimeMillis() + 6000;
            host.deliverActiveDevice(name);
        }
        refresh();
    }

    /**
     * Same generation gate and cleanup as succeed, without updating the active name or refreshing.
     */
    private void fail(int gen, String message) {
        if (gen != pendingGen) return;
        pendingGen = 0;
        if (transferTimeout != null) mainHandler.removeCallbacks(transferTimeout);
        String name = pendingName; clearPending();
        host.deliverTransferResult(false, name, message);
    }

    /**
     * Leaves pendingGen alone; callers reset it first.
     */
    private void clearPending() {
        pendingRouteId = ""; pendingConnectId = ""; pendingName = "";
        pendingRouteFailed = false; pendingWebDone = false; pendingWebOk = false;
    }

    private String displayName() { return pendingName.isEmpty() ? "that device" : pendingName; }

    /**
     * PUT to /me/player with {"device_ids":[id],"play":play}; returns the status, -1 without a
     * token, -2 on error.
     */
    private int transferWeb(String connectId, boolean play) {
        String token = References.accessToken;
        if (token == null || token.isEmpty()) return -1;
        try {
            JSONObject body = new JSONObject();
            JSONArray ids = new JSONArray(); ids.put(connectId); body.put("device_ids", ids); body.put("play", play);
            RequestBody rb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            Request.Builder builder = new Request.Builder().url(WEB_PLAYER).put(rb)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json").header("App-Platform", "Android");
            if (References.clientToken != null && !References.clientToken.isBlank()) builder.header("Client-Token", References.clientToken);
            try (Response r = http.newCall(builder.build()).execute()) {
                return r.code();
            }
        } catch (Throwable t) { XposedBridge.log("[SpotifyPro][WebBridge] transferPlayback error: " + t); return -2; }
    }

    private int transferSpclient(String connectId) {
        String token = References.accessToken;
        if (token == null || token.isEmpty()) return -1;
        try {
            // Body is {"command":{"endpoint":"transfer","from":"","to":id}} posted to the
            // connect-state command endpoint; -1 without a token, -2 on any error, which is not
            // logged.
            JSONObject payload = new JSONObject(); payload.put("endpoint", "transfer"); payload.put("from", ""); payload.put("to", connectId);
            JSONObject body = new JSONObject(); body.put("command", payload);
            RequestBody rb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            Request.Builder builder = new Request.Builder().url(SP_COMMAND).post(rb)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json").header("App-Platform", "Android");
            if (References.clientToken != null && !References.clientToken.isBlank()) builder.header("Client-Token", References.clientToken);
            try (Response r = http.newCall(builder.build()).execute()) {
                return r.code();
            }
        } catch (Throwable t) { return -2; }
    }

    private void putWebVolume(String connectId, int percent) {
        String token = References.accessToken;
        if (token == null || token.isEmpty()) return;
        try {
            // Percent arrives already clamped by setVolume; the device id is URL-encoded into the
            // query, and an empty body is sent with the PUT.
            String url = "https://api.spotify.com/v1/me/player/volume?volume_percent=" + percent + "&device_id=" + Uri.encode(connectId);
            RequestBody rb = RequestBody.create(null, new byte[0]);
            Request.Builder builder = new Request.Builder().url(url).put(rb)
                    .header("Authorization", "Bearer " + token).header("App-Platform", "Android");
            if (References.clientToken != null && !References.clientToken.isBlank()) builder.header("Client-Token", References.clientToken);
            try (Response r = http.newCall(builder.build()).execute()) {
                XposedBridge.log("[SpotifyPro][WebBridge] setConnectDeviceVolume HTTP " + r.code());
            }
        } catch (Throwable t) { XposedBridge.log("[SpotifyPro][WebBridge] setConnectDeviceVolume error: " + t); }
    }

    private static String clean(String v) {
        if (v == null) return "";
        v = v.trim();
        // The literal strings "undefined", "null" and "active_connect" are treated as absent, the
        // same as null.
        return v.equals("undefined") || v.equals("null") || v.equals("active_connect") ? "" : v;
    }

    static boolean isConnectId(String id) {
        if (id == null) return false;
        id = id.trim();
        // Accepts 8–128 characters of letters, digits, '_' or '-' after trimming, and rejects
        // all-digit ids: "a1b2c3d4" passes, while "12345678" and "abc" fail.
        if (id.length() < 8 || id.length() > 128) return false;
        boolean digitsOnly = true;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '-')) return false;
            if (c < '0' || c > '9') digitsOnly = false;
        }
        return !digitsOnly;
    }
}
