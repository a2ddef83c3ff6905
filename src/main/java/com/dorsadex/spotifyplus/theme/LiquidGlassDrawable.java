/*
 * Paints a view's background as a glass panel. A pre-draw listener records everything painted
 * behind the host, plus a margin around it, into a RenderNode. That node carries a blur effect,
 * and on Android 13 and later the blur is chained with a refraction runtime shader; draw() then
 * paints the node clipped to a rounded rectangle, or a frosted gradient fill when there is no
 * recording. Recording walks from the content view down to the host, drawing each ancestor's
 * background and the siblings that lie below the host's branch, and pastes in frames grabbed from
 * TextureView or SurfaceView video. A static map keeps one drawable per view: attaching registers
 * the observers, and detaching or detach() removes them and frees the recording.
 */
package com.dorsadex.spotifyplus.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import de.robv.android.xposed.XposedBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Liquid glass background.
 *
 * Records the content painted behind the target view, runs it through a
 * refraction runtime shader and a soft blur, and draws the result as the view
 * background. Without a recording it falls back to a plain frosted fill.
 */
public class LiquidGlassDrawable extends Drawable {

    /**
     * AGSL program run over the recorded content. Each pixel is moved into host-local coordinates
     * by subtracting margin, and its signed distance to a rounded box of the given size and radius
     * is computed; pixels more than one pixel outside return transparent. Inside, depth rises from
     * 0 at the edge to 1 at refractionHeight inward, and curve = (1 - depth)^2. At the edge curve
     * is 1, so samples shift inward by the full refractionAmount; from refractionHeight inward
     * there is no shift. Red and blue are sampled offset in opposite directions by dispersion,
     * then tinted, darkened when bright, rimmed, and faded inward when hollow is 1.
     */
    private static final String GLASS_SHADER =
            "uniform shader content;\n" +
            "uniform float2 size;\n" +
            "uniform float2 margin;\n" +
            "uniform float radius;\n" +
            "uniform float refractionHeight;\n" +
            "uniform float refractionAmount;\n" +
            "uniform float dispersion;\n" +
            "uniform float hollow;\n" +
            "\n" +
            "float sdRoundBox(float2 p, float2 b, float r) {\n" +
            "    float2 q = abs(p) - b + float2(r, r);\n" +
            "    return min(max(q.x, q.y), 0.0) + length(max(q, float2(0.0))) - r;\n" +
            "}\n" +
            "\n" +
            "float2 outwardGrad(float2 p, float2 b, float r) {\n" +
            "    float2 q = abs(p) - b + float2(r, r);\n" +
            "    float2 g;\n" +
            "    if (q.x > 0.0 || q.y > 0.0) {\n" +
            "        float2 outside = max(q, float2(0.0));\n" +
            "        g = outside / max(length(outside), 0.001);\n" +
            "    } else if (q.x > q.y) {\n" +
            "        g = float2(1.0, 0.0);\n" +
            "    } else {\n" +
            "        g = float2(0.0, 1.0);\n" +
            "    }\n" +
            "    return float2(p.x < 0.0 ? -g.x : g.x, p.y < 0.0 ? -g.y : g.y);\n" +
            "}\n" +
            "\n" +
            "half4 main(float2 coord) {\n" +
            "    float2 local = coord - margin;\n" +
            "    float2 halfSize = size * 0.5;\n" +
            "    float2 p = local - halfSize;\n" +
            "    float sd = sdRoundBox(p, halfSize, radius);\n" +
            "    if (sd > 1.0) {\n" +
            "        return half4(0.0, 0.0, 0.0, 0.0);\n" +
            "    }\n" +
            "\n" +
            "    float depth = clamp(-sd / max(refractionHeight, 1.0), 0.0, 1.0);\n" +
            "    float curve = (1.0 - depth) * (1.0 - depth);\n" +
            "    float2 grad = outwardGrad(p, halfSize, min(radius, min(halfSize.x, halfSize.y)));\n" +
            "    float2 shift = grad * (-refractionAmount * curve);\n" +
            "    float2 split = grad * (dispersion * curve);\n" +
            "    float2 center = coord + shift;\n" +
            "\n" +
            "    half4 red = content.eval(center + split);\n" +
            "    half4 mid = content.eval(center);\n" +
            "    half4 blue = content.eval(center - split);\n" +
            "    half4 glass = half4(red.r, mid.g, blue.b, mid.a);\n" +
            "    if (glass.a < 0.04) {\n" +
            "        glass = half4(0.09, 0.10, 0.12, 1.0);\n" +
            "    }\n" +
            "\n" +
            "    half luma = dot(glass.rgb, half3(0.2126, 0.7152, 0.0722));\n" +
            "    half3 frost = mix(half3(0.16, 0.17, 0.19), half3(0.94, 0.95, 0.96), smoothstep(0.28, 0.82, luma));\n" +
            "    glass.rgb = mix(glass.rgb, frost, 0.10);\n" +
            "    half lightScrim = smoothstep(0.55, 0.95, luma) * 0.38;\n" +
            "    glass.rgb = mix(glass.rgb, half3(0.07, 0.08, 0.10), lightScrim);\n" +
            "    float rim = smoothstep(1.8, 0.0, abs(sd));\n" +
            "    float highlight = rim * 0.22 + curve * 0.04;\n" +
            "    glass.rgb = glass.rgb + half3(highlight, highlight, highlight);\n" +
            "    glass.rgb = glass.rgb * (1.0 - curve * 0.05);\n" +
            "    float body = sd > 0.0 ? clamp(1.0 - sd, 0.0, 1.0) : 1.0;\n" +
            "    float edge = smoothstep(28.0, 0.0, -sd);\n" +
            "    glass.a = body * mix(1.0, edge, hollow);\n" +
            "    return glass;\n" +
            "}\n";

    /**
     * Held weakly so the drawable does not keep the host alive; every use checks get() for null.
     */
    private final WeakReference<View> targetRef;
    /**
     * Corner radius in dp, multiplied by the current density for the clip, the outline and the
     * shader radius uniform.
     */
    private final float cornerRadiusDp;
    /**
     * When true, the shader fades alpha to zero within 28 px inward of the edge and draw() erases
     * an inner rounded rect, leaving a ring; the plain frost and the blur scrim are then not
     * drawn.
     */
    private final boolean hollow;
    private final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fallbackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fallbackSheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blurScrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * DST_OUT with an opaque colour erases whatever lies under it within the enclosing saveLayer,
     * cutting the hollow centre.
     */
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF boundsF = new RectF();
    private final Path clipPath = new Path();
    /**
     * Holds a borrowed background drawable's own bounds while drawBackground temporarily resizes
     * it, so they can be put back afterwards.
     */
    private final Rect savedBackgroundBounds = new Rect();
    /**
     * Reused buffers for getLocationInWindow. childWindow is overwritten by nested calls, so
     * drawPlaced copies its values into locals before paintVideos runs.
     */
    private final int[] hostWindow = new int[2];
    private final int[] childWindow = new int[2];
    /**
     * Views from the content view or root down to the host, index 0 topmost; rebuilt on every
     * capture.
     */
    private final ArrayList<View> backdropPath = new ArrayList<>();

    /**
     * Null below API 33 or when the shader failed to compile; applyEffect then uses the blur alone
     * and draw() adds the dim scrim.
     */
    private RuntimeShader runtimeShader;
    /**
     * Created on the first capture and reused; releaseRecording discards it and sets it to null.
     */
    private RenderNode renderNode;
    /**
     * Cached blur; it is kept until releaseRecording clears it.
     */
    private RenderEffect blurEffect;
    private Shader fallbackSheen;
    private Shader strokeSheen;

    private boolean shaderFailed;
    private boolean loggedFailure;
    private boolean effectApplied;
    private boolean observersRegistered;
    /**
     * True while capture() records; the pre-draw listener returns early on it, so drawing views
     * into the recording cannot start a nested capture.
     */
    private boolean capturing;
    /**
     * Set just before the listener invalidates the host after a capture, so the following pre-draw
     * can recognise its own repaint and skip recapturing.
     */
    private boolean selfInvalidated;
    /**
     * True when the latest recording contains a video frame; it keeps contentDirty set after each
     * capture so video keeps refreshing.
     */
    private boolean videoBackdropLive;
    /**
     * Capture rectangle in window coordinates: host bounds grown by the margin on all sides.
     * intersectsCapture tests views against it.
     */
    private int captureLeft;
    private int captureTop;
    private int captureRight;
    private int captureBottom;
    /**
     * Cache keys for the stroke gradient; -1 and MIN_VALUE force a build on the first draw.
     */
    private int sheenWidth = -1;
    private int sheenHeight = -1;
    private int sheenTop = Integer.MIN_VALUE;
    private int fallbackSheenTop = Integer.MIN_VALUE;
    private int fallbackSheenBottom = Integer.MIN_VALUE;
    /**
     * Geometry the current render effect was built for; -1 means none has been applied.
     */
    private int effectWidth = -1;
    private int effectHeight = -1;
    private int effectMargin = -1;
    private float effectDensity = -1f;
    /**
     * Host origin and size at the last successful capture, compared by locationChanged to detect
     * movement.
     */
    private int lastOriginX = Integer.MIN_VALUE;
    private int lastOriginY = Integer.MIN_VALUE;
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Forces the next pre-draw to recapture even on the listener's own repaint. It is set by
     * scrolling, by registration, by a finished pixel copy and by a throttled video frame.
     */
    private boolean contentDirty = true;
    /**
     * Uptime of the last capture while video was live, used for the 32 ms throttle.
     */
    private long lastVideoCapture;
    /**
     * Per-surface state with weak keys: a reusable frame bitmap, whether a PixelCopy is in flight,
     * and whether the bitmap has received at least one successful copy.
     */
    private final WeakHashMap<View, Bitmap> videoFrames = new WeakHashMap<>();
    private final WeakHashMap<View, Boolean> videoCopying = new WeakHashMap<>();
    private final WeakHashMap<View, Boolean> videoReady = new WeakHashMap<>();
    /**
     * PixelCopy callbacks are posted here, so they update the maps and flags on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The observer the listeners were added to; a view can later report a different observer, so
     * unregistering prefers this one while it is alive.
     */
    private ViewTreeObserver registeredObserver;

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override public boolean onPreDraw() {
            View host = targetRef.get();
            if (host == null || capturing) return true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
            // Consumes the flag, so only the pre-draw right after the listener's own invalidate is
            // treated as its repaint.
            boolean ourRepaint = selfInvalidated;
            selfInvalidated = false;
            boolean moved = locationChanged(host);
            // Breaks the capture, invalidate, pre-draw loop: the repaint triggered by a capture
            // does not capture again unless content changed or the host moved.
            if (ourRepaint && !contentDirty && !moved) return true;
            // With video live and the host still, captures run at most once per 32 ms. Example: a
            // pre-draw 20 ms after the last capture marks the content dirty and returns, leaving
            // the next frame to record.
            if (videoBackdropLive && !moved) {
                long now = SystemClock.uptimeMillis();
                if (now - lastVideoCapture < 32L) {
                    contentDirty = true;
                    return true;
                }
                lastVideoCapture = now;
            }
            // On a failed capture the host is not invalidated, so the previous recording, if any,
            // stays on screen.
            if (!capture(host)) return true;
            // After a capture the content stays dirty only when video was painted, so still
            // backdrops are not re-recorded on every repaint.
            contentDirty = videoBackdropLive;
            selfInvalidated = true;
            host.invalidate();
            return true;
        }
    };

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override public void onScrollChanged() {
            // Scrolling changes what lies behind the host even when the host keeps its window
            // position, so the next pre-draw must recapture.
            contentDirty = true;
        }
    };

    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) {
            // Each attach adds the observers again, since detaching removed them from the old view
            // tree.
            registerObservers(v);
        }

        @Override public void onViewDetachedFromWindow(View v) {
            unregisterObservers(v);
            // The recording and video frames are dropped while detached; registration sets
            // contentDirty, so the next pre-draw after reattaching records afresh.
            releaseRecording();
        }
    };

    public LiquidGlassDrawable(View target) {
        // Defaults to a 16 dp corner radius.
        this(target, 16f);
    }

    public LiquidGlassDrawable(View target, float cornerRadiusDp) {
        this(target, cornerRadiusDp, false);
    }

    /**
     * Configures the paints, compiles the shader where supported, and installs the drawable as the
     * single active one for the target.
     */
    public LiquidGlassDrawable(View target, float cornerRadiusDp, boolean hollow) {
        this.targetRef = new WeakReference<>(target);
        this.cornerRadiusDp = cornerRadiusDp;
        this.hollow = hollow;

        fallbackFillPaint.setStyle(Paint.Style.FILL);
        fallbackFillPaint.setColor(0xE614161C);
        blurScrimPaint.setStyle(Paint.Style.FILL);
        blurScrimPaint.setColor(0x6614161C);
        strokePaint.setStyle(Paint.Style.STROKE);
        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(0xFF000000);
        holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // RuntimeShader needs API 33. Any compile failure is caught, and the drawable keeps
        // working with the blur alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                runtimeShader = new RuntimeShader(GLASS_SHADER);
                shaderPaint.setShader(runtimeShader);
            } catch (Throwable t) {
                shaderFailed = true;
                runtimeShader = null;
                logOnce("Shader compile failed: " + t);
            }
        }

        if (target != null) {
            // Only one drawable is tracked per view; a previous one is detached so its listeners
            // and recording stop alongside the new one.
            LiquidGlassDrawable old = ACTIVE.put(target, this);
            if (old != null && old != this) old.detach();
            target.addOnAttachStateChangeListener(attachListener);
            // The attach callback does not fire for an attachment that already happened, so the
            // observers are registered here.
            if (target.isAttachedToWindow()) registerObservers(target);
        }
    }

    /** Release all state and live observers for a still-active drawable. */
    public void detach() {
        // A collected host still releases the recording, though its listeners cannot be removed
        // from it.
        View host = targetRef.get();
        if (host != null) {
            // The map entry is removed only when it still points to this drawable, so a newer
            // drawable for the same host stays registered.
            if (ACTIVE.get(host) == this) ACTIVE.remove(host);
            host.removeOnAttachStateChangeListener(attachListener);
            unregisterObservers(host);
        }
        releaseRecording();
    }

    /**
     * Removes the backgrounds of children that cover most of the host so they
     * do not hide the glass; restoreOccluders puts them back.
     */
    public static void liftOccluders(View host) {
        if (!(host instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) host;
        int hw = host.getWidth();
        int hh = host.getHeight();
        if (hw <= 0 || hh <= 0) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A child must span at least 85% of both host dimensions. Example: a 1000x200 host
            // lifts only children at least 850 wide and 170 tall.
            if (child == null || child.getWidth() < hw * 0.85f || child.getHeight() < hh * 0.85f) continue;
            Drawable bg = child.getBackground();
            // For a child already lifted, the first saved background is kept; any background set
            // since is cleared without replacing the saved one.
            if (HIDDEN_CHILD_BACKGROUNDS.containsKey(child)) {
                if (bg != null) child.setBackground(null);
                continue;
            }
            if (bg != null) {
                HIDDEN_CHILD_BACKGROUNDS.put(child, bg);
                child.setBackground(null);
            }
        }
    }

    /** Complete lifecycle teardown for a host that owned a drawable. */
    public static void release(View host) {
        if (host == null) return;
        // Removing from the map first keeps detach() from finding it again; if nothing was mapped,
        // a glass background still on the view is detached.
        LiquidGlassDrawable active = ACTIVE.remove(host);
        if (active != null) {
            active.detach();
        } else if (host.getBackground() instanceof LiquidGlassDrawable) {
            ((LiquidGlassDrawable) host.getBackground()).detach();
        }
    }

    /** Restore child backgrounds hidden by liftOccluders. */
    public static void restoreOccluders(View host) {
        if (!(host instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) host;
        // Only current children are checked; a child removed from the group keeps its saved entry
        // until the weak key is collected.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Drawable original = HIDDEN_CHILD_BACKGROUNDS.remove(child);
            if (original != null) child.setBackground(original);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Empty bounds draw nothing, the edge stroke included.
        if (b.isEmpty()) return;

        View host = targetRef.get();
        float density = density(host);
        float radius = cornerRadiusDp * density;
        boundsF.set(b);

        // Everything up to restoreToCount is clipped to the rounded bounds, so the recording's
        // margin and corners stay hidden.
        int checkpoint = canvas.save();
        clipPath.rewind();
        clipPath.addRoundRect(boundsF.left, boundsF.top, boundsF.right, boundsF.bottom,
                radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        // The recording is used only on a hardware canvas on API 31+ with a recorded display list;
        // otherwise a non-hollow drawable falls back to the plain frost.
        if (canvas.isHardwareAccelerated()
                && renderNode != null
                && renderNode.hasDisplayList()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int margin = effectMargin;
            // A separate layer makes the DST_OUT hole erase only the glass just drawn, not the
            // content below the view.
            int layer = hollow ? canvas.saveLayer(boundsF.left, boundsF.top,
                    boundsF.right, boundsF.bottom, null) : 0;
            canvas.save();
            // The node was recorded with the host's origin at (margin, margin). Example: with
            // margin 30 and bounds left 0, the node is drawn at x = -30, so its pixel 30 lands on
            // x = 0.
            canvas.translate(b.left - margin, b.top - margin);
            canvas.drawRenderNode(renderNode);
            canvas.restore();
            if (hollow) {
                // The hole is inset 6 dp. Example: at density 3 the inset is 18 px, and a 48 px
                // radius becomes 30 px, clamped at 0.
                float inset = 6f * density;
                float innerRadius = Math.max(0f, radius - inset);
                canvas.drawRoundRect(boundsF.left + inset, boundsF.top + inset,
                        boundsF.right - inset, boundsF.bottom - inset,
                        innerRadius, innerRadius, holePaint);
                canvas.restoreToCount(layer);
            }

            // Without the refraction shader, a dim scrim over the blurred
            // backdrop keeps the content on top readable.
            if (runtimeShader == null && !hollow) {
                canvas.drawRoundRect(boundsF.left, boundsF.top, boundsF.right,
                        boundsF.bottom, radius, radius, blurScrimPaint);
            }
        } else if (!hollow) {
            drawPlainFrost(canvas, b, radius);
        }
        canvas.restoreToCount(checkpoint);
        // The stroke is drawn after the clip and any layer are restored, so the hole cannot erase
        // it.
        drawEdgeStroke(canvas, b, density, radius);
    }

    /**
     * Draws the translucent fill, then a white vertical sheen running from bounds top to bottom,
     * whose gradient is rebuilt only when the top or bottom changes.
     */
    private void drawPlainFrost(Canvas canvas, Rect b, float radius) {
        canvas.drawRoundRect(boundsF.left, boundsF.top, boundsF.right, boundsF.bottom,
                radius, radius, fallbackFillPaint);
        // The fill keeps its own top and bottom: drawEdgeStroke also runs on frames that draw the
        // recording, so its cache keys can be newer than this gradient.
        if (fallbackSheen == null || fallbackSheenTop != b.top || fallbackSheenBottom != b.bottom) {
            fallbackSheenTop = b.top;
            fallbackSheenBottom = b.bottom;
            fallbackSheen = new LinearGradient(0, b.top, 0, b.bottom,
                    new int[]{0x38FFFFFF, 0x14FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP);
            fallbackSheenPaint.setShader(fallbackSheen);
        }
        canvas.drawRoundRect(boundsF.left, boundsF.top, boundsF.right, boundsF.bottom,
                radius, radius, fallbackSheenPaint);
    }

    private void drawEdgeStroke(Canvas canvas, Rect b, float density, float radius) {
        // Stroke width is one dp in pixels, but never under 1 px.
        float stroke = Math.max(1f, density);
        strokePaint.setStrokeWidth(stroke);
        // The gradient spans the bounds vertically, so it is rebuilt when the width, height or top
        // changes.
        if (strokeSheen == null || sheenWidth != b.width()
                || sheenHeight != b.height() || sheenTop != b.top) {
            sheenWidth = b.width();
            sheenHeight = b.height();
            sheenTop = b.top;
            strokeSheen = new LinearGradient(0, b.top, 0, b.bottom,
                    new int[]{0x66FFFFFF, 0x22FFFFFF, 0x14FFFFFF, 0x28FFFFFF},
                    new float[]{0f, 0.38f, 0.72f, 1f}, Shader.TileMode.CLAMP);
            strokePaint.setShader(strokeSheen);
        }
        // Insetting by half the stroke keeps the whole line inside the bounds. Example: at density
        // 3 the stroke is 3 px, the inset 1.5 px, and a 48 px radius becomes 46.5.
        float inset = stroke * 0.5f;
        float inner = Math.max(0f, radius - inset);
        canvas.drawRoundRect(b.left + inset, b.top + inset, b.right - inset,
                b.bottom - inset, inner, inner, strokePaint);
    }

    /**
     * Computes the origin and size exactly as capture() does, using the bounds when they are
     * non-empty and the view size otherwise, and compares them with the last captured values
     * without updating them.
     */
    private boolean locationChanged(View host) {
        host.getLocationInWindow(hostWindow);
        Rect b = getBounds();
        int currentWidth = b.width() > 0 ? b.width() : host.getWidth();
        int currentHeight = b.height() > 0 ? b.height() : host.getHeight();
        int currentLeft = hostWindow[0] + (b.width() > 0 ? b.left : 0);
        int currentTop = hostWindow[1] + (b.height() > 0 ? b.top : 0);
        return currentLeft != lastOriginX || currentTop != lastOriginY
                || currentWidth != lastWidth || currentHeight != lastHeight;
    }

    private boolean capture(View host) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        // Views that are not shown, including those with a hidden ancestor, are not recorded.
        if (!host.isShown()) return false;

        Rect b = getBounds();
        int w = b.width() > 0 ? b.width() : host.getWidth();
        int h = b.height() > 0 ? b.height() : host.getHeight();
        // A size of 1 px or less on either side records nothing.
        if (w <= 1 || h <= 1) return false;

        float density = density(host);
        int margin = marginPx(density);
        int recordWidth = w + margin * 2;
        int recordHeight = h + margin * 2;
        // Recordings over 4096 px on either side are refused.
        if (recordWidth <= 0 || recordHeight <= 0 || recordWidth > 4096 || recordHeight > 4096) return false;

        host.getLocationInWindow(hostWindow);
        int originX = hostWindow[0] + (b.width() > 0 ? b.left : 0);
        int originY = hostWindow[1] + (b.height() > 0 ? b.top : 0);
        // The capture rectangle must be set before drawBackdrop, which culls views with it.
        captureLeft = originX - margin;
        captureTop = originY - margin;
        captureRight = originX + w + margin;
        captureBottom = originY + h + margin;
        capturing = true;
        // Cleared before drawing; paintVideos sets it again whenever a video frame lands in this
        // recording.
        videoBackdropLive = false;
        try {
            if (renderNode == null) renderNode = new RenderNode("SpotifyProLiquidGlass");
            renderNode.setPosition(0, 0, recordWidth, recordHeight);
            Canvas canvas = renderNode.beginRecording(recordWidth, recordHeight);
            try {
                canvas.save();
                // Maps window coordinates into the node, so the host origin sits at (margin,
                // margin). Example: originX 100 and margin 30 put window x 70 at node x 0.
                canvas.translate(margin - originX, margin - originY);
                drawBackdrop(host, canvas);
                canvas.restore();
            } finally {
                // endRecording runs in finally, so a throwing view draw cannot leave the node
                // stuck in recording.
                renderNode.endRecording();
            }
            // Runs after every recording, but applyEffect rebuilds the effect only when the
            // geometry changed.
            applyEffect(w, h, margin, density);
            lastOriginX = originX;
            lastOriginY = originY;
            lastWidth = w;
            lastHeight = h;
            // The stored origin and size let locationChanged skip recaptures; the result reports
            // whether the node holds a display list.
            return renderNode.hasDisplayList();
        } catch (Throwable t) {
            logOnce("Backdrop capture failed: " + t);
            return false;
        } finally {
            capturing = false;
        }
    }

    /**
     * Records the geometry before the early return, so the keys always describe the latest
     * capture, and rebuilds the effect chain only on the first call after a release or when size,
     * margin or density changed.
     */
    private void applyEffect(int width, int height, int margin, float density) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || renderNode == null) return;
        boolean geometryChanged = !effectApplied || effectWidth != width || effectHeight != height
                || effectMargin != margin || effectDensity != density;
        effectWidth = width;
        effectHeight = height;
        effectMargin = margin;
        effectDensity = density;
        if (!geometryChanged) return;

        // Blur radius is 4 dp, at least 1 px; the effect is built only when none is cached.
        float softBlurRadius = Math.max(1f, 4f * density);
        if (blurEffect == null) {
            blurEffect = RenderEffect.createBlurEffect(softBlurRadius, softBlurRadius, Shader.TileMode.CLAMP);
        }
        RenderEffect out = blurEffect;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && runtimeShader != null && !shaderFailed) {
            // Uniforms are in pixels. Example at density 2.5: radius 16 dp gives 40,
            // refractionHeight 35, refractionAmount 25, dispersion max(0.8, 1.0) = 1.0.
            runtimeShader.setFloatUniform("hollow", hollow ? 1f : 0f);
            runtimeShader.setFloatUniform("size", width, height);
            runtimeShader.setFloatUniform("margin", margin, margin);
            runtimeShader.setFloatUniform("radius", cornerRadiusDp * density);
            runtimeShader.setFloatUniform("refractionHeight", 14f * density);
            runtimeShader.setFloatUniform("refractionAmount", 10f * density);
            runtimeShader.setFloatUniform("dispersion", Math.max(0.8f, density * 0.4f));
            RenderEffect refraction = RenderEffect.createRuntimeShaderEffect(runtimeShader, "content");
            // The blur is the inner effect and runs first; the refraction shader then samples the
            // blurred content through its content uniform.
            out = RenderEffect.createChainEffect(refraction, blurEffect);
        }
        renderNode.setRenderEffect(out);
        effectApplied = true;
    }

    /**
     * For each ancestor and child pair along the path, draws the ancestor's background, then those
     * of its other children that paint below the path child. The host itself and siblings whose
     * class name contains WebNowPlaying are skipped. The host's own content is never drawn, and
     * nothing is drawn when the path has under two views.
     */
    private void drawBackdrop(View host, Canvas canvas) {
        buildPath(host);
        int n = backdropPath.size();
        if (n < 2) return;
        for (int i = 0; i < n - 1; i++) {
            View ancestor = backdropPath.get(i);
            View child = backdropPath.get(i + 1);
            drawBackground(ancestor, canvas);
            if (!(ancestor instanceof ViewGroup)) continue;

            ViewGroup group = (ViewGroup) ancestor;
            int childIndex = group.indexOfChild(child);
            float childZ = child.getZ();
            for (int j = 0, count = group.getChildCount(); j < count; j++) {
                if (j == childIndex) continue;
                View sibling = group.getChildAt(j);
                if (sibling == null || sibling == host) continue;
                // Earlier siblings are always drawn; a later sibling is drawn only when its Z is
                // lower than the path child's, since otherwise it paints above it.
                if (j > childIndex && sibling.getZ() >= childZ) continue;
                if (sibling.getClass().getName().contains("WebNowPlaying")) continue;
                drawPlaced(sibling, canvas);
            }
        }
    }

    /**
     * Walks parents from the host up to the content view or root, at most 32 views, then reverses
     * the list so drawing starts at the top.
     */
    private void buildPath(View host) {
        backdropPath.clear();
        View root = host.getRootView();
        View content = root != null ? root.findViewById(android.R.id.content) : null;
        View cursor = host;
        int guard = 0;
        while (cursor != null && guard++ < 32) {
            backdropPath.add(cursor);
            // Stopping at the content view leaves out the window decor above it.
            if (cursor == content || cursor == root) break;
            ViewParent parent = cursor.getParent();
            cursor = parent instanceof View ? (View) parent : null;
        }
        Collections.reverse(backdropPath);
    }

    /**
     * Draws a view's background at its window position, sized to the view; views with no size or
     * lying outside the capture rectangle are skipped.
     */
    private void drawBackground(View child, Canvas canvas) {
        Drawable background = child.getBackground();
        if (background == null || child.getWidth() <= 0 || child.getHeight() <= 0) return;
        child.getLocationInWindow(childWindow);
        if (!intersectsCapture(childWindow[0], childWindow[1], child.getWidth(), child.getHeight())) return;

        int checkpoint = canvas.save();
        canvas.translate(childWindow[0], childWindow[1]);
        // The background drawable belongs to the view, so its bounds are restored in finally even
        // if drawing throws.
        savedBackgroundBounds.set(background.getBounds());
        background.setBounds(0, 0, child.getWidth(), child.getHeight());
        try {
            background.draw(canvas);
        } finally {
            background.setBounds(savedBackgroundBounds);
            canvas.restoreToCount(checkpoint);
        }
    }

    private void drawPlaced(View child, Canvas canvas) {
        // Invisible views and views with alpha of 0.01 or less are skipped.
        if (child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0.01f) return;
        int width = child.getWidth();
        int height = child.getHeight();
        if (width <= 0 || height <= 0) return;
        child.getLocationInWindow(childWindow);
        if (!intersectsCapture(childWindow[0], childWindow[1], width, height)) return;

        int checkpoint = canvas.save();
        canvas.translate(childWindow[0], childWindow[1]);
        // Copied before paintVideos, whose getLocationInWindow calls overwrite childWindow.
        int originX = childWindow[0];
        int originY = childWindow[1];
        try {
            // Video surfaces inside the child are painted on top from grabbed frames.
            child.draw(canvas);
            // Runs after child.draw, so grabbed video frames cover the areas the surfaces occupy.
            paintVideos(child, canvas, originX, originY);
        } finally {
            canvas.restoreToCount(checkpoint);
        }
    }

    /** Whether a view subtree contains a playback surface. */
    public static boolean containsPlaybackVideo(View view) {
        return findPlaybackSurface(view) != null;
    }

    /** Return the first native playback surface in a subtree, if any. */
    public static View findPlaybackSurface(View view) {
        // A depth-first search in child order that skips GONE subtrees and returns the first
        // match.
        if (view == null || view.getVisibility() == View.GONE) return null;
        if ((view instanceof TextureView || view instanceof SurfaceView) && isPlaybackSurface(view)) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View match = findPlaybackSurface(group.getChildAt(i));
            if (match != null) return match;
        }
        return null;
    }

    public static boolean isPlaybackSurface(View view) {
        return isPlaybackSurface(view, false);
    }

    /** Detect playback surfaces without matching Canvas or Storyline rectangles. */
    public static boolean isPlaybackSurface(View view, boolean allowSmallFullBleed) {
        // Checks run in order: surface type, visible size of at least 2 px, not inside web
        // content, at least 96 dp on each side, not named like canvas artwork, then a video name
        // in the view or its nearby ancestors. Example at density 3: each side must be at least
        // 288 px, and the untagged full-bleed case needs 480 px.
        if (!(view instanceof TextureView) && !(view instanceof SurfaceView)) return false;
        if (view.getVisibility() == View.GONE || view.getWidth() < 2 || view.getHeight() < 2) return false;
        if (insideWebContent(view)) return false;

        // Density defaults to 2 when the view has no resources.
        float density = view.getResources() == null
                ? 2f : view.getResources().getDisplayMetrics().density;
        if (view.getWidth() < Math.round(96f * density)
                || view.getHeight() < Math.round(96f * density)) return false;
        if (isCanvasSurface(view)) return false;
        if (videoInAncestors(view)) return true;
        // Untagged large surfaces only count when the caller allows it.
        boolean fullBleed = view.getWidth() >= Math.round(160f * density)
                && view.getHeight() >= Math.round(160f * density);
        return allowSmallFullBleed && fullBleed;
    }

    /** Whether the view sits inside web content. */
    private static boolean insideWebContent(View view) {
        View cursor = view;
        // Checks the view and up to 15 ancestors for a web class name.
        for (int depth = 0; depth < 16 && cursor != null; depth++, cursor = parentOf(cursor)) {
            String identity = cursor.getClass().getName();
            if (identity.contains("WebView") || identity.contains("WebNowPlaying")) return true;
        }
        return false;
    }

    /** Whether the view or one of its two nearest ancestors is named like canvas artwork rather than video. */
    private static boolean isCanvasSurface(View view) {
        // A video name on the view itself overrides any canvas naming around it.
        if (isVideoNamed(view)) return false;
        if (canvasName(identity(view))) return true;
        View parent = parentOf(view);
        if (parent != null && canvasName(identity(parent)) && !isVideoNamed(parent)) return true;
        // parentOf returns null for a null view, so a missing parent also ends the grandparent
        // check.
        View grandparent = parentOf(parent);
        return grandparent != null && canvasName(identity(grandparent)) && !isVideoNamed(grandparent);
    }

    private static boolean videoInAncestors(View view) {
        View cursor = view;
        // Checks the view and up to five ancestors.
        for (int i = 0; i < 6 && cursor != null; i++, cursor = parentOf(cursor)) {
            if (isVideoNamed(cursor)) return true;
        }
        return false;
    }

    private static boolean isVideoNamed(View view) {
        if (view == null) return false;
        // identity() lowercases its text, so all these substrings are lowercase.
        String id = identity(view);
        return id.contains("video") || id.contains("playerview") || id.contains("videoview")
                || id.contains("exoplayer") || id.contains("musicvideo") || id.contains("videoplayer");
    }

    private static boolean canvasName(String id) {
        return id.contains("canvas") || id.contains("storyline") || id.contains("visualizer") || id.contains("ambient");
    }

    private static View parentOf(View view) {
        return view != null && view.getParent() instanceof View ? (View) view.getParent() : null;
    }

    /**
     * Builds one lowercase string from the class name, the resource entry name when the id
     * resolves, and the content description, separated by spaces. Resource lookups that throw are
     * ignored, so the name is simply left out.
     */
    private static String identity(View view) {
        StringBuilder identity = new StringBuilder();
        identity.append(view.getClass().getName().toLowerCase(Locale.ROOT)).append(' ');
        int resId = view.getId();
        if (resId != View.NO_ID && resId != 0) {
            try {
                identity.append(view.getResources().getResourceEntryName(resId)
                        .toLowerCase(Locale.ROOT)).append(' ');
            } catch (Throwable ignored) {
            }
        }
        CharSequence description = view.getContentDescription();
        if (description != null) identity.append(description.toString().toLowerCase(Locale.ROOT));
        return identity.toString();
    }

    /**
     * Recurses through visible views. Each surface's frame is drawn at its window offset minus the
     * placed child's origin, because the canvas is already translated to that origin.
     */
    private void paintVideos(View view, Canvas canvas, int originX, int originY) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextureView || view instanceof SurfaceView) {
            Bitmap frame = videoFrame(view);
            if (frame != null) {
                view.getLocationInWindow(childWindow);
                canvas.drawBitmap(frame, childWindow[0] - originX, childWindow[1] - originY, null);
                // Any frame painted marks the recording as live video, which keeps the pre-draw
                // listener recapturing.
                videoBackdropLive = true;
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) paintVideos(group.getChildAt(i), canvas, originX, originY);
        }
    }

    /** Current frame of a video surface; SurfaceView frames arrive asynchronously through PixelCopy. */
    private Bitmap videoFrame(View video) {
        // Keeps one bitmap per surface and reallocates it when the size changes or it was
        // recycled; a new bitmap clears the ready flag. A surface 1 px or smaller on a side
        // returns whatever bitmap is cached without reading new pixels.
        int width = video.getWidth();
        int height = video.getHeight();
        if (width <= 1 || height <= 1) return videoFrames.get(video);
        Bitmap frame = videoFrames.get(video);
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height || frame.isRecycled()) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            videoFrames.put(video, frame);
            videoReady.remove(video);
        }
        // A TextureView is read synchronously into the reused bitmap; an unavailable texture or a
        // failed read returns no frame.
        if (video instanceof TextureView) {
            TextureView texture = (TextureView) video;
            if (!texture.isAvailable()) return null;
            try {
                texture.getBitmap(frame);
                return frame;
            } catch (Throwable t) {
                return null;
            }
        }
        if (video instanceof SurfaceView) {
            requestSurfaceCopy((SurfaceView) video, frame);
            // A SurfaceView copy finishes later, so the bitmap is returned only after at least one
            // copy into it succeeded.
            return Boolean.TRUE.equals(videoReady.get(video)) ? frame : null;
        }
        return null;
    }

    private void requestSurfaceCopy(SurfaceView video, Bitmap frame) {
        // At most one copy is in flight per surface; a missing or invalid surface is not
        // requested.
        if (Boolean.TRUE.equals(videoCopying.get(video))) return;
        if (video.getHolder().getSurface() == null || !video.getHolder().getSurface().isValid()) return;
        videoCopying.put(video, Boolean.TRUE);
        try {
            // On success the surface is marked ready, video is marked live and the content dirty,
            // and the host is invalidated on the next animation frame, so the following pre-draw
            // records the new frame. A failed copy only clears the in-flight flag.
            PixelCopy.request(video, frame, result -> {
                videoCopying.put(video, Boolean.FALSE);
                if (result == PixelCopy.SUCCESS) {
                    videoReady.put(video, Boolean.TRUE);
                    videoBackdropLive = true;
                    contentDirty = true;
                    View host = targetRef.get();
                    if (host != null) host.postInvalidateOnAnimation();
                }
            }, mainHandler);
        } catch (Throwable t) {
            // A request that throws clears the in-flight flag, so a later draw can try again.
            videoCopying.put(video, Boolean.FALSE);
        }
    }

    private boolean intersectsCapture(int left, int top, int width, int height) {
        // Strict overlap test: views that only touch an edge are excluded. Example: with
        // captureRight 500, a view starting at x = 500 is skipped.
        return left < captureRight && top < captureBottom
                && left + width > captureLeft && top + height > captureTop;
    }

    private void registerObservers(View host) {
        // Registers once; below API 31 nothing is recorded, so no listeners are added, and a dead
        // observer is skipped.
        if (observersRegistered || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        ViewTreeObserver observer = host.getViewTreeObserver();
        if (!observer.isAlive()) return;
        observer.addOnPreDrawListener(preDrawListener);
        observer.addOnScrollChangedListener(scrollListener);
        registeredObserver = observer;
        observersRegistered = true;
        // Marks the content dirty so the first pre-draw after registering records a backdrop.
        contentDirty = true;
    }

    private void unregisterObservers(View host) {
        if (!observersRegistered) return;
        // Prefers the observer used for registration while it is alive, falling back to the host's
        // current one.
        ViewTreeObserver observer = registeredObserver != null && registeredObserver.isAlive()
                ? registeredObserver : host.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(preDrawListener);
            observer.removeOnScrollChangedListener(scrollListener);
        }
        registeredObserver = null;
        observersRegistered = false;
        // Cleared so the first pre-draw after re-registering is not mistaken for the listener's
        // own repaint.
        selfInvalidated = false;
    }

    /**
     * Drops the node, the cached blur, all video state and the effect keys, so the next capture
     * rebuilds everything; the compiled shader and the last captured position are kept.
     */
    private void releaseRecording() {
        if (renderNode != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) renderNode.discardDisplayList();
            renderNode = null;
        }
        blurEffect = null;
        videoFrames.clear();
        videoCopying.clear();
        videoReady.clear();
        videoBackdropLive = false;
        effectApplied = false;
        effectWidth = effectHeight = effectMargin = -1;
    }

    /**
     * Margin in pixels equals 3 blur radii plus 10 dp. Example at density 2.625: blur 10.5, so 21
     * + 26.25 + 10.5 = 57.75, rounded up to 58.
     */
    private int marginPx(float density) {
        // Room around the host for the blur spread and the refraction shift.
        float blur = 4f * density;
        return (int) Math.ceil(2f * blur + density * 10f + blur);
    }

    private float density(View host) {
        // Falls back to a density of 2 when the host was collected or has no resources.
        return host != null && host.getResources() != null
                ? host.getResources().getDisplayMetrics().density : 2f;
    }

    private void logOnce(String message) {
        // Logs only the first failure over the drawable's lifetime, whether it came from the
        // shader compile or a capture.
        if (loggedFailure) return;
        loggedFailure = true;
        XposedBridge.log("[SpotifyPro][LiquidGlass] " + message);
    }

    /**
     * Uses the same rounded shape as the clip; empty bounds leave the outline unchanged.
     */
    @Override public void getOutline(Outline outline) {
        Rect b = getBounds();
        if (b.isEmpty()) return;
        View host = targetRef.get();
        outline.setRoundRect(b, cornerRadiusDp * density(host));
        outline.setAlpha(1f);
    }

    /**
     * Applied to every paint except holePaint, which keeps erasing fully at any alpha.
     */
    @Override public void setAlpha(int alpha) {
        shaderPaint.setAlpha(alpha);
        fallbackFillPaint.setAlpha(alpha);
        fallbackSheenPaint.setAlpha(alpha);
        blurScrimPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * Only the shader and fallback fill paints receive the filter.
     */
    @Override public void setColorFilter(ColorFilter colorFilter) {
        shaderPaint.setColorFilter(colorFilter);
        fallbackFillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Always reported as translucent, since the glass, rim and corners let content show through.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /** No-op; the glass is drawn from the recorded backdrop. */
    public void setAmbientColor(int color) {}

    /**
     * Does nothing; the parameter is ignored.
     */
    public void updateAmbientFromArtwork(View hostHint) {}

    /**
     * Backgrounds removed by liftOccluders, keyed weakly by child; each drawable is held until
     * restoreOccluders removes it or the child is collected.
     */
    private static final WeakHashMap<View, Drawable> HIDDEN_CHILD_BACKGROUNDS = new WeakHashMap<>();
    /**
     * The drawable currently installed for each host view, keyed weakly so hosts can be collected.
     */
    private static final WeakHashMap<View, LiquidGlassDrawable> ACTIVE = new WeakHashMap<>();
}
