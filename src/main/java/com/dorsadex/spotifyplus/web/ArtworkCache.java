package com.dorsadex.spotifyplus.web;

import android.content.Context;
import android.graphics.Color;
import android.util.LruCache;

import com.dorsadex.spotifyplus.References;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory and disk cache for album artwork images.
 *
 * {@link #get(String)} serves artwork from memory or disk without network
 * access. {@link #prefetch(String)} downloads artwork on a background
 * thread to warm the cache.
 *
 * Background prefetch uses its own executor, separate from the priority
 * prefetch executor that also extracts vibrant colors.
 *
 * Disk cache stores images in the app cache directory so they survive
 * app restarts.
 */
public final class ArtworkCache {

    private static final int MAX_MEMORY_CACHE_BYTES = 24 * 1024 * 1024;

    /**
     * The cache limit is counted in bytes, through sizeOf, rather than in entries. Each image
     * counts its encoded length against the 24 MiB limit.
     */
    private static final LruCache<String, byte[]> memoryCache = new LruCache<String, byte[]>(MAX_MEMORY_CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value != null ? value.length : 0;
        }
    };

    /**
     * This acts as a concurrent set of URLs whose download task is queued or running. The values
     * are only ever TRUE.
     */
    private static final java.util.Map<String, Boolean> inflight = new ConcurrentHashMap<>();

    private static final ExecutorService priorityPrefetchExecutor = Executors.newFixedThreadPool(2);
    private static final ExecutorService backgroundPrefetchExecutor = Executors.newFixedThreadPool(2);

    // ── Vibrant color cache (extracted during art prefetch) ──

    /** Last next/prev artwork URLs seen in the player state */
    private static volatile String lastNextArtworkUrl = "";
    /**
     * Both fields start as "" and are only replaced with non-empty URLs, so the getters never
     * return null.
     */
    private static volatile String lastPrevArtworkUrl = "";

    /** Cache of dominant vibrant colors keyed by artwork URL, as {R, G, B} */
    private static final LruCache<String, int[]> vibrantColorCache = new LruCache<>(256);

    // ── Memory cache access ──

    public static byte[] get(String url) {
        // The method never goes to the network. Null, an empty URL, a miss or any read error gives
        // null.
        if (url == null || url.isEmpty()) return null;

        byte[] data = memoryCache.get(url);
        if (data != null) return data;

        File diskFile = getDiskFile(url);
        if (diskFile != null && diskFile.exists() && diskFile.length() > 0) {
            try (java.io.FileInputStream fis = new java.io.FileInputStream(diskFile)) {
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream((int) diskFile.length());
                byte[] buf = new byte[8192];
                int len;
                while ((len = fis.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                data = bos.toByteArray();
                // A disk hit is promoted into memory, so the next lookup skips file I/O.
                memoryCache.put(url, data);
                return data;
            } catch (Throwable ignored) {}
        }

        return null;
    }

    public static void put(String url, byte[] data) {
        // Empty payloads are never cached, so a zero-length body cannot hide a later retry.
        if (url == null || url.isEmpty() || data == null || data.length == 0) return;
        memoryCache.put(url, data);
        saveToDiskAsync(url, data);
    }

    public static String getDataUri(String url) {
        byte[] data = get(url);
        if (data == null || data.length == 0) return null;
        // The MIME type is always JPEG, whatever format the bytes are in.
        return "data:image/jpeg;base64," + android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Return a cached dominant vibrant RGB for an artwork URL, extracting it
     * from memory-cached artwork bytes if needed. Returns null if unavailable.
     */
    public static int[] getVibrantRgb(String artworkUrl) {
        if (artworkUrl == null || artworkUrl.isEmpty()) return null;
        int[] rgb = vibrantColorCache.get(artworkUrl);
        if (rgb != null) return rgb;
        byte[] data = memoryCache.get(artworkUrl);
        if (data != null) {
            rgb = extractVibrantRgb(data);
            if (rgb != null) {
                vibrantColorCache.put(artworkUrl, rgb);
                return rgb;
            }
        }
        return null;
    }

    /**
     * Extract the dominant vibrant RGB from downscaled artwork pixels.
     * Returns null if the image can't be decoded or has no useful color.
     * The result is a 3-element int array {R, G, B}.
     */
    public static int[] extractVibrantRgb(byte[] data) {
        if (data == null || data.length == 0) return null;
        try {
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            // A factor of 16 shrinks each side 16×, so a 640×640 image becomes 40×40, which is
            // 1600 pixels to scan.
            opts.inSampleSize = 16; // heavy downscale — we only need dominant color
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bmp == null) return null;

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            // The bitmap is recycled as soon as its pixels have been copied. Only the int array is
            // used after this point.
            bmp.recycle();

            // Build 3D histogram: 8 bins per channel = 512 total bins.
            // Binning by raw R, G, B instead of hue keeps near-white and
            // near-black pixels in separate bins.
            int[] counts = new int[512];
            long[] sumR = new long[512], sumG = new long[512], sumB = new long[512];

            for (int px : pixels) {
                int alpha = (px >>> 24) & 0xFF;
                // Pixels that are more than half transparent are left out, so transparent margins
                // do not add black or white bins.
                if (alpha < 128) continue;
                int r = (px >> 16) & 0xFF;
                int g = (px >> 8) & 0xFF;
                int b = px & 0xFF;
                // The top 3 bits of each channel form a 9-bit index, r:g:b. For example,
                // (200,100,30) gives 6<<6 | 3<<3 | 0 = 408, always within 0..511.
                int bin = ((r >> 5) << 6) | ((g >> 5) << 3) | (b >> 5);
                counts[bin]++;
                sumR[bin] += r; sumG[bin] += g; sumB[bin] += b;
            }

            // Pick the bin with the highest colorfulness × population.
            // Colorfulness uses HSV saturation, and luminance penalizes
            // near-white and near-black bins.
            int bestBin = -1;
            double bestScore = -1;
            float[] hsv = new float[3];
            // Fallback: the most-populated qualifying bin (used if no
            // "vibrant" bin is found, e.g. all-white or all-black art).
            int fallbackBin = -1;
            int fallbackCount = -1;

            for (int bin = 0; bin < 512; bin++) {
                if (counts[bin] == 0) continue;
                int avgR = (int) (sumR[bin] / counts[bin]);
                int avgG = (int) (sumG[bin] / counts[bin]);
                int avgB = (int) (sumB[bin] / counts[bin]);
                int packedRgb = (0xFF << 24) | (avgR << 16) | (avgG << 8) | avgB;
                Color.colorToHSV(packedRgb, hsv);

                float sat = hsv[1];
                float lum = hsv[2];

                // Track the most-populated non-extreme bin as fallback.
                if (lum > 0.08f && lum < 0.96f && counts[bin] > fallbackCount) {
                    fallbackCount = counts[bin]; fallbackBin = bin;
                }

                // Vibrant bins: reject very dark/light, reward saturation,
                // penalize distance from mid-luminance.
                if (lum <= 0.12f || lum >= 0.94f) continue;
                if (sat <= 0.15f) continue;

                // Score = sqrt(population) × colorfulness.
                // The sqrt dampens dominance by large background populations
                // so small accent areas compete. Saturation dominates the
                // colorfulness factor.
                double sqrtCount = Math.sqrt(counts[bin]);
                // lumBonus peaks at 1.0 when the value is 0.52 and drops linearly to about 0.58 at
                // the band edges. Saturation, weighted by 2.5 and ranging from 0.15 to 1,
                // contributes more. For example, 100 pixels with sat 0.8 and value 0.5 score 10 ×
                // (2.0 + 0.98) = 29.8.
                double lumBonus = 1.0 - Math.abs(lum - 0.52);
                double colorfulness = sat * 2.5 + lumBonus;
                double score = sqrtCount * colorfulness;
                if (score > bestScore) {
                    bestScore = score;
                    bestBin = bin;
                }
            }

            // If no vibrant bin was found, use the most-populated mid-lum bin
            // (e.g. album art that's entirely white/black).
            if (bestBin < 0) bestBin = fallbackBin;
            // This returns null when every counted bin lies outside the fallback band, or when no
            // pixel passed the alpha filter.
            if (bestBin < 0 || counts[bestBin] <= 0) return null;

            return new int[]{
                    (int) (sumR[bestBin] / counts[bestBin]),
                    (int) (sumG[bestBin] / counts[bestBin]),
                    (int) (sumB[bestBin] / counts[bestBin])
            };
        } catch (Throwable t) {
            return null;
        }
    }

    // ── WebResourceResponse generation ──

    /**
     * Build a WebResourceResponse for a cached artwork URL.
     * Returns null if not cached (calling prefetch automatically).
     */
    public static android.webkit.WebResourceResponse getInterceptResponse(String url) {
        byte[] data = get(url);
        if (data == null || data.length == 0) {
            // Not cached — prefetch in background and let the original request proceed
            prefetch(url, false);
            return null;
        }

        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
        headers.put("Access-Control-Allow-Headers", "*");
        // The one-year immutable lifetime assumes that the bytes at a given artwork URL never
        // change.
        headers.put("Cache-Control", "public, max-age=31536000, immutable");

        return new android.webkit.WebResourceResponse(
                "image/jpeg", "UTF-8", 200, "OK", headers,
                new java.io.ByteArrayInputStream(data)
        );
    }

    // ── Background prefetching ──

    /**
     * Prefetch an artwork URL in the background with priority.
     * Extracts vibrant colors immediately after download.
     */
    public static void prefetch(String url) {
        prefetch(url, true);
    }

    /**
     * Prefetch an artwork URL in the background.
     *
     * @param priority  If true, runs on the priority executor and
     *                  extracts vibrant colors.
     *                  If false, runs on a separate background executor
     *                  and skips URLs already in memory.
     */
    public static void prefetch(String url, boolean priority) {
        // Data URIs carry their own bytes, so they are never fetched or cached.
        if (url == null || url.isEmpty() || url.startsWith("data:")) return;
        if (priority) {
            // A priority request goes on if the bytes are cached but the color is not, so that the
            // task can extract the color from the cached bytes without downloading them again.
            if (memoryCache.get(url) != null && vibrantColorCache.get(url) != null) return;
        } else {
            if (memoryCache.get(url) != null) return;
        }

        // Only one task per URL is queued at a time. The entry is removed in the finally block of
        // the task, so a failed download can be retried on a later call. A duplicate call made
        // while a task is running returns without doing anything, even if it asks for priority.
        if (inflight.putIfAbsent(url, Boolean.TRUE) != null) return;

        ExecutorService exec = priority ? priorityPrefetchExecutor : backgroundPrefetchExecutor;
        exec.execute(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                // This re-checks memory and disk on the worker thread, because the image may have
                // arrived between scheduling and running, or it may exist only on disk. The disk
                // read here is kept off the caller's thread.
                byte[] existing = get(url);
                if (existing != null && existing.length > 0) {
                    if (priority) maybeExtractVibrantColor(url, existing);
                    return;
                }
                conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)");

                // Any status other than 200, including 304, stores nothing. The task ends quietly
                // and can be retried later.
                if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                    try (java.io.InputStream is = conn.getInputStream();
                         java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream()) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            bos.write(buf, 0, len);
                        }
                        byte[] data = bos.toByteArray();
                        if (data.length > 0) {
                            put(url, data);
                            if (priority) maybeExtractVibrantColor(url, data);
                        }
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                if (conn != null) conn.disconnect();
                inflight.remove(url);
            }
        });
    }

    /**
     * Extract vibrant color from the artwork data and cache it.
     */
    private static void maybeExtractVibrantColor(String url, byte[] data) {
        // This avoids notifying the overlay twice when both priority paths reach the same URL.
        if (vibrantColorCache.get(url) != null) return; // already extracted
        int[] rgb = extractVibrantRgb(data);
        if (rgb != null) {
            vibrantColorCache.put(url, rgb);
            // Notify the overlay right away with the new color.
            WebNowPlayingOverlay.onArtworkColorExtracted(url, rgb[0], rgb[1], rgb[2]);
        }
    }

    /**
     * Prefetch artwork for the Spotify player state's next and previous tracks.
     */
    public static void prefetchPlayerState(Object playerState) {
        if (playerState == null) return;
        try {
            // Try to get nextTracks list
            Object nextTracksObj = null;
            try {
                // The method accessor is tried first and the field is used as a fallback. Each
                // failure is ignored, so a missing member just means there is nothing to prefetch.
                nextTracksObj = XposedHelpers.callMethod(playerState, "nextTracks");
            } catch (Throwable ignored) {}
            if (nextTracksObj == null) {
                try {
                    nextTracksObj = XposedHelpers.getObjectField(playerState, "nextTracks");
                } catch (Throwable ignored) {}
            }

            Object nextTrack = null;
            if (nextTracksObj instanceof List) {
                List<?> list = (List<?>) nextTracksObj;
                // Only the closest track in each direction is prefetched. Prefetches use priority,
                // so the color is ready before the track changes.
                if (!list.isEmpty()) nextTrack = list.get(0);
            } else if (nextTracksObj instanceof Object[]) {
                Object[] arr = (Object[]) nextTracksObj;
                if (arr.length > 0) nextTrack = arr[0];
            }
            if (nextTrack != null) {
                String url = extractImageUrl(nextTrack);
                if (url != null && !url.isEmpty()) {
                    // The URL is recorded before the download starts, so a getter can return a URL
                    // whose image and color are not cached yet.
                    lastNextArtworkUrl = url;
                    prefetch(url);
                }
            }

            // Try to get prevTracks list
            Object prevTracksObj = null;
            try {
                prevTracksObj = XposedHelpers.callMethod(playerState, "prevTracks");
            } catch (Throwable ignored) {}
            if (prevTracksObj == null) {
                try {
                    prevTracksObj = XposedHelpers.getObjectField(playerState, "prevTracks");
                } catch (Throwable ignored) {}
            }

            Object prevTrack = null;
            if (prevTracksObj instanceof List) {
                List<?> list = (List<?>) prevTracksObj;
                if (!list.isEmpty()) prevTrack = list.get(0);
            } else if (prevTracksObj instanceof Object[]) {
                Object[] arr = (Object[]) prevTracksObj;
                if (arr.length > 0) prevTrack = arr[0];
            }
            if (prevTrack != null) {
                String url = extractImageUrl(prevTrack);
                if (url != null && !url.isEmpty()) {
                    lastPrevArtworkUrl = url;
                    prefetch(url);
                }
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][ArtworkCache] prefetchPlayerState error: " + t);
        }
    }

    /**
     * Get the pending next artwork URL (set during prefetchPlayerState).
     */
    public static String getNextArtworkUrl() {
        return lastNextArtworkUrl != null ? lastNextArtworkUrl : "";
    }

    /**
     * Get the pending previous artwork URL (set during prefetchPlayerState).
     */
    public static String getPrevArtworkUrl() {
        return lastPrevArtworkUrl != null ? lastPrevArtworkUrl : "";
    }

    /**
     * Extract the image URL from a Spotify Track object's metadata.
     */
    @SuppressWarnings("unchecked")
    private static String extractImageUrl(Object trackOrObj) {
        if (trackOrObj == null) return null;
        Map<String, String> meta = null;
        try {
            meta = (Map<String, String>) XposedHelpers.callMethod(trackOrObj, "metadata");
        } catch (Throwable ignored) {
            try {
                meta = (Map<String, String>) XposedHelpers.getObjectField(trackOrObj, "metadata");
            } catch (Throwable ignored2) {}
        }
        if (meta == null) return null;
        try {
            // The keys are tried in order: large, default, xlarge, small. The first non-empty
            // value wins.
            String url = meta.get("image_large_url");
            if (url == null || url.isEmpty()) url = meta.get("image_url");
            if (url == null || url.isEmpty()) url = meta.get("image_xlarge_url");
            if (url == null || url.isEmpty()) url = meta.get("image_small_url");
            if (url == null || url.isEmpty()) return null;
            // Resolve IDs like "spotify:image:..." to full https:// URLs for fetching.
            if (url.startsWith("spotify:image:")) {
                url = url.substring("spotify:image:".length());
            } else if (url.contains(":") && !url.startsWith("http")) {
                // For other colon-separated IDs, the last segment is kept. For example, "a:b:abc"
                // becomes "abc".
                String[] parts = url.split(":");
                url = parts[parts.length - 1];
            }
            if (!url.startsWith("http")) {
                // Bare IDs are appended to the public image base URL. Values starting with "http"
                // are passed through unchanged.
                url = "https://i.scdn.co/image/" + url;
            }
            return url;
        } catch (Throwable ignored) {}
        return null;
    }

    // ── Disk cache ──

    private static File getDiskFile(String url) {
        try {
            Context ctx = References.currentActivity;
            // This prefers the current activity and falls back to the context that References
            // provides. With neither available, disk caching is skipped.
            if (ctx == null) ctx = References.getSafeContext();
            if (ctx == null) return null;
            File cacheDir = new File(ctx.getCacheDir(), "spotifyplus_artwork");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The file name is derived from String.hashCode, so two URLs with the same 32-bit hash
            // share one file and get() can return the other URL's bytes. The name changes if the
            // hashing changes, and earlier files are then orphaned.
            String name = "art_" + Integer.toHexString(url.hashCode());
            return new File(cacheDir, name + ".jpg");
        } catch (Throwable ignored) {}
        return null;
    }

    private static void saveToDiskAsync(String url, byte[] data) {
        // Disk writes share the two background prefetch threads, so a burst of puts can delay
        // background downloads, and the reverse.
        backgroundPrefetchExecutor.execute(() -> {
            File file = getDiskFile(url);
            if (file == null) return;
            // The write goes to a sibling ".tmp" file that is renamed into place, so get() never
            // reads a half-written file. A failed write or rename deletes the temp file and leaves
            // any previous file untouched.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
                fos.flush();
            } catch (Throwable ignored) {
                tmp.delete();
                return;
            }
            if (!tmp.renameTo(file)) tmp.delete();
        });
    }

}
