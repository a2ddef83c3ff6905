/*
 * Draws liquid-glass lenses behind the unselected filter chips of the home screen's chip row.
 * watch locates the row's container, and a pre-draw listener then calls apply before every frame.
 * apply strips backgrounds from the row and its ancestors, then slips a Wrap around the container
 * with a ChipGlassHost layered beneath it. It reads pill bounds from the semantics tree of a view
 * exposing getSemanticsOwner, which Bridge reaches reflectively by method and field shape and
 * caches in one static shared by all containers. ChipGlassHost then places one reusable lens per
 * pill; everything after watch runs in posted or view-tree callbacks.
 */
package com.dorsadex.spotifyplus.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Places liquid glass lenses behind the unselected Spotify Home filter chips.
 */
public final class HomeFilterChipGlass {

    /**
     * Containers that already have a pre-draw listener; weak keys let a discarded container be
     * collected, and removal on detach lets a later watch register again.
     */
    private static final WeakHashMap<View, Boolean> WATCHING = new WeakHashMap<>();
    // Cached semantics-owning view per chip container; rediscovered once it is no longer attached.
    private static final WeakHashMap<View, View> SEMANTICS = new WeakHashMap<>();
    /**
     * Reflective binding to the semantics tree, built from the first semantics view seen and
     * reused for every container afterwards; its bounds getter is bound lazily on first success.
     */
    private static Bridge bridge;
    /**
     * Log-once flags: each of these keeps a diagnostic from repeating on every frame, since apply
     * runs before each draw.
     */
    private static boolean loggedChrome;
    private static boolean loggedError;
    private static boolean loggedEmpty;
    private static boolean logged;

    private HomeFilterChipGlass() {
    }

    /**
     * Posting defers the search until the decor has been attached and laid out; if the container
     * is still absent, a global layout listener retries on each layout and removes itself after
     * the first hit.
     */
    public static void watch(View decor) {
        if (decor == null) return;
        decor.post(() -> {
            View container = findContainer(decor);
            if (container != null) {
                watchContainer(container);
                return;
            }
            final ViewTreeObserver observer = decor.getViewTreeObserver();
            // A dead observer cannot take listeners, so the container is never found through this
            // decor in that case.
            if (!observer.isAlive()) return;
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View found = findContainer(decor);
                    if (found == null) return;
                    // The observer is fetched again because the one captured earlier may have been
                    // replaced since it was registered.
                    ViewTreeObserver vto = decor.getViewTreeObserver();
                    if (vto.isAlive()) vto.removeOnGlobalLayoutListener(this);
                    watchContainer(found);
                }
            });
        });
    }

    private static void watchContainer(View container) {
        // A container already being watched only needs a fresh pass, not a second pre-draw
        // listener.
        if (WATCHING.containsKey(container)) {
            apply(container);
            return;
        }
        WATCHING.put(container, Boolean.TRUE);
        ViewTreeObserver observer = container.getViewTreeObserver();
        if (observer.isAlive()) {
            // Runs apply before every frame, so the lenses follow scrolling and chip changes.
            // Returning true lets the frame draw. A container taken out of the window (the home
            // screen rebuilt) is let go; a later watch takes it up again.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (!container.isAttachedToWindow()) {
                        if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                        WATCHING.remove(container);
                        return true;
                    }
                    apply(container);
                    return true;
                }
            });
        }
        // First pass runs immediately so lenses appear without waiting for the next pre-draw.
        apply(container);
    }

    /**
     * Order matters: chrome is stripped before lenses are placed, the host must exist before sync,
     * and sync runs even when collection fails, so stale lenses are hidden by an empty list.
     */
    private static void apply(View container) {
        clearChipChrome(container);
        ChipGlassHost host = ensureHost(container);
        if (host == null) return;
        ArrayList<Rect> chips = new ArrayList<>();
        // Diagnostic text is only gathered until either the success or the empty log has fired;
        // afterwards null detail skips all string work.
        StringBuilder detail = (logged || loggedEmpty) ? null : new StringBuilder();
        try {
            View semanticsView = semanticsView(container);
            if (semanticsView != null) {
                collectFromSemantics(semanticsView, chips, detail);
            } else if (detail != null && container.getWidth() > 0) {
                detail.append("no-compose");
            }
        } catch (Throwable err) {
            if (!loggedError) {
                loggedError = true;
                XposedBridge.log("[SpotifyPro] Chip layout bounds failed: " + err);
            }
        }
        int glassed = host.sync(container, chips);
        if (glassed > 0 && !logged) {
            logged = true;
            XposedBridge.log("[SpotifyPro] Liquid glass on " + glassed + " unselected Home filter chips " + detail);
        } else if (glassed == 0 && !loggedEmpty && detail != null && sawLaidOutNodes(detail)) {
            loggedEmpty = true;
            XposedBridge.log("[SpotifyPro] Home filter chip row has no pill bounds yet " + detail);
        }
    }

    /** Strips backgrounds, tints, foregrounds and elevation from the chip row and its ancestors up to the app bar. */
    private static void clearChipChrome(View container) {
        // Collects the class names of stripped views only until the first report, then stays null.
        StringBuilder stripped = loggedChrome ? null : new StringBuilder();
        if (container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) container;
            // Direct children of the row are stripped first, then the walk climbs from the
            // container itself.
            for (int i = 0; i < group.getChildCount(); i++) {
                stripSurface(group.getChildAt(i), stripped);
            }
        }
        View node = container;
        // Climbs at most eight levels; the app_bar view is stripped and then ends the walk, while
        // android.R.id.content ends it before being stripped.
        for (int depth = 0; depth < 8 && node != null; depth++) {
            // The module's own host and wrap sit in this chain after ensureHost and must keep
            // their surfaces.
            if (!(node instanceof ChipGlassHost) && !(node instanceof ChipGlassHost.Wrap)) {
                stripSurface(node, stripped);
            }
            if ("app_bar".equals(entryName(node))) {
                break;
            }
            ViewParent parent = node.getParent();
            node = parent instanceof View ? (View) parent : null;
            if (node != null && node.getId() == android.R.id.content) {
                break;
            }
        }
        if (stripped != null) {
            loggedChrome = true;
            XposedBridge.log("[SpotifyPro] Chip container surface "
                    + (stripped.length() == 0 ? "already clear" : stripped));
        }
    }

    /**
     * Returns an empty string for views without an id or whose id does not resolve to a resource
     * name.
     */
    private static String entryName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || id == 0) {
            return "";
        }
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Skips views with no background, tint, foreground or elevation; otherwise records and clears
     * each surface, detaching an existing glass drawable first so it stops tracking its view.
     */
    private static void stripSurface(View v, StringBuilder out) {
        if (v == null || v instanceof ChipGlassHost || v instanceof ChipGlassHost.Wrap) return;
        Drawable bg = v.getBackground();
        boolean tint = v.getBackgroundTintList() != null;
        boolean fg = v.getForeground() != null;
        boolean shadow = v.getElevation() != 0f;
        if (bg == null && !tint && !fg && !shadow) return;

        if (out != null) {
            out.append(' ').append(v.getClass().getSimpleName());
            if (bg != null) out.append(':').append(bg.getClass().getSimpleName());
        }
        if (bg instanceof LiquidGlassDrawable) {
            ((LiquidGlassDrawable) bg).detach();
        }
        if (bg != null || tint) {
            v.setBackgroundTintList(null);
            // Replaces the background with a transparent colour rather than null, after the tint
            // has been dropped so it cannot recolour it.
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        if (fg) v.setForeground(null);
        if (shadow) v.setElevation(0f);
        // The state-list animator is removed so pressed or focused states cannot animate elevation
        // back in.
        v.setStateListAnimator(null);
    }

    /**
     * Replaces the container in its parent with a Wrap holding the host first and the container
     * second, so lenses draw beneath the chips; later calls find the Wrap as parent and return its
     * host. Returns null when the container has no ViewGroup parent.
     */
    private static ChipGlassHost ensureHost(View container) {
        ViewGroup parent = container.getParent() instanceof ViewGroup
                ? (ViewGroup) container.getParent() : null;
        if (parent == null) return null;
        if (parent instanceof ChipGlassHost.Wrap) {
            return ((ChipGlassHost.Wrap) parent).host;
        }
        // Index and layout params are taken before removal so the Wrap occupies exactly the
        // container's old slot and size.
        int index = parent.indexOfChild(container);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        ChipGlassHost.Wrap wrap = new ChipGlassHost.Wrap(container.getContext());
        ChipGlassHost host = new ChipGlassHost(container.getContext());
        wrap.host = host;
        wrap.setClipChildren(true);
        // A view can have only one parent, so the container must leave its parent before the Wrap
        // can adopt it.
        parent.removeView(container);
        wrap.addView(host, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        wrap.addView(container, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        parent.addView(wrap, index, params);
        return host;
    }

    private static View semanticsView(View container) {
        // The cached semantics view is trusted only while attached; otherwise the subtree is
        // searched again and the cache refreshed.
        View cached = SEMANTICS.get(container);
        if (cached != null && cached.isAttachedToWindow()) return cached;
        View fresh = findSemanticsView(container);
        if (fresh != null) {
            SEMANTICS.put(container, fresh);
        }
        return fresh;
    }

    /**
     * Depth-first search returning the first view whose class hierarchy declares
     * getSemanticsOwner; the container itself is checked first.
     */
    private static View findSemanticsView(View root) {
        if (root == null) return null;
        if (findMethod(root.getClass(), "getSemanticsOwner") != null) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSemanticsView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectFromSemantics(View composeView, List<Rect> out, StringBuilder detail)
            throws Exception {
        // The bridge is bound once and shared; if binding fails it stays null and binding is
        // retried on the next frame.
        if (bridge == null) {
            bridge = Bridge.bind(composeView);
        }
        if (bridge == null) {
            if (detail != null) detail.append("no-semantics");
            return;
        }
        Object owner = bridge.owner.invoke(composeView);
        if (owner == null) {
            if (detail != null) detail.append("no-owner");
            return;
        }
        Object root = bridge.root.invoke(owner);
        if (root == null) {
            if (detail != null) detail.append("no-root");
            return;
        }
        // Bounds are bound once against the root node; failure leaves bounds null, so the next
        // frame tries again.
        if (bridge.bounds == null && !bridge.bindBounds(composeView, root)) {
            if (detail != null && composeView.getWidth() > 0) {
                detail.append("no-bounds");
            }
            return;
        }
        int[] screenAt = new int[2];
        composeView.getLocationOnScreen(screenAt);
        int ox = 0;
        int oy = 0;
        // Converts node bounds to screen pixels. With the view at screen (0,300) and window
        // (0,240): root-relative bounds shift by (0,300), window bounds by (0,60), and screen
        // bounds stay as they are.
        if (bridge.space == Bridge.SPACE_ROOT) {
            ox = screenAt[0];
            oy = screenAt[1];
        } else if (bridge.space == Bridge.SPACE_WINDOW) {
            int[] windowAt = new int[2];
            composeView.getLocationInWindow(windowAt);
            ox = screenAt[0] - windowAt[0];
            oy = screenAt[1] - windowAt[1];
        }
        // Density converts pixels to dp for the pill checks and the diagnostic sizes.
        float density = composeView.getResources().getDisplayMetrics().density;
        int[] count = new int[1];
        walk(root, composeView, ox, oy, density, out, detail, count, 0);
        if (detail != null) {
            detail.append(" nodes=").append(count[0]).append(" space=").append(bridge.space);
        }
    }

    /**
     * Heuristic on the diagnostic text: missing bounds or semantics on a laid-out view, or a walk
     * that counted at least one node, all count as laid out.
     */
    private static boolean sawLaidOutNodes(StringBuilder detail) {
        String text = detail.toString();
        return text.contains("no-bounds") || text.contains("no-compose")
                || (text.contains("nodes=") && !text.contains("nodes=0"));
    }

    /**
     * Depth-first walk over semantics nodes, at most eight levels below the root and about eighty
     * nodes in total across the shared counter; each sized, unselected node that passes isPill is
     * offered to addPill in screen coordinates.
     */
    private static void walk(
            Object node,
            View composeView,
            int offsetX,
            int offsetY,
            float density,
            List<Rect> out,
            StringBuilder detail,
            int[] count,
            int depth) throws Exception {
        if (node == null || depth > 8 || count[0] > 80) return;
        count[0]++;
        Rect rect = bridge.read(bridge.bounds.invoke(node));
        // Selection is read even for unsized nodes, since the diagnostic and the pill filter both
        // use it.
        boolean selected = bridge.selected(node);
        if (rect != null && rect.width() > 0 && rect.height() > 0) {
            Rect screenRect = new Rect(rect);
            screenRect.offset(offsetX, offsetY);
            // Only the first six visited nodes are described, in dp, to keep the one-time log
            // short.
            if (detail != null && count[0] <= 6) {
                detail.append(" [")
                        .append(Math.round(screenRect.width() / density)).append('x')
                        .append(Math.round(screenRect.height() / density))
                        .append(selected ? " sel" : "").append(']');
            }
            if (!selected && isPill(screenRect, composeView, density)) {
                addPill(out, screenRect);
            }
        }
        // The child getter found by shape takes two boolean arguments; both are passed as true.
        Object kids = bridge.children.invoke(node, true, true);
        if (!(kids instanceof List)) return;
        for (Object kid : (List<?>) kids) {
            // Children of another class are skipped because the bound methods only accept
            // nodeClass instances.
            if (kid != null && bridge.nodeClass.isInstance(kid)) {
                walk(kid, composeView, offsetX, offsetY, density, out, detail, count, depth + 1);
            }
        }
    }

    /**
     * A pill is 24 to 64 dp tall, at least 0.8 times as wide as it is tall, at most 92% of the
     * view's width, and extends past the top-left screen edge. At density 3, a 108 by 300 px rect
     * is 36 dp tall and 300 is at least 86.4, so it passes.
     */
    private static boolean isPill(Rect rect, View composeView, float density) {
        int height = rect.height();
        int width = rect.width();
        if (height < 24f * density || height > 64f * density) return false;
        if (width < height * 0.8f || width > composeView.getWidth() * 0.92f) return false;
        return rect.bottom > 0 && rect.right > 0;
    }

    /**
     * Merges near-duplicate rects: within 4 px on left, top and width it is dropped; inside an
     * existing rect at least as wide it is dropped; enclosing a narrower existing rect it replaces
     * it. New rects are capped at twelve.
     */
    private static void addPill(List<Rect> out, Rect rect) {
        for (int i = 0; i < out.size(); i++) {
            Rect existing = out.get(i);
            if (Math.abs(existing.left - rect.left) < 4
                    && Math.abs(existing.top - rect.top) < 4
                    && Math.abs(existing.width() - rect.width()) < 4) {
                return;
            }
            if (existing.contains(rect) && existing.width() >= rect.width()) {
                return;
            }
            if (rect.contains(existing) && rect.width() > existing.width()) {
                out.set(i, rect);
                return;
            }
        }
        if (out.size() < 12) out.add(rect);
    }

    /**
     * Searches the class, then each superclass up to Object, for a declared method of that name
     * and parameter list, making the first match accessible.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... params) {
        while (clazz != null && clazz != Object.class) {
            try {
                Method found = clazz.getDeclaredMethod(name, params);
                found.setAccessible(true);
                return found;
            } catch (NoSuchMethodException ignored) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Looks the id up in the view's own package first; if that fails, a tree walk matches the
     * resource entry name, which also finds ids declared under another package.
     */
    private static View findContainer(View decor) {
        int id = decor.getResources().getIdentifier(
                "filter_chips_container", "id", decor.getContext().getPackageName());
        if (id != 0) {
            View found = decor.findViewById(id);
            if (found != null) return found;
        }
        return findContainerByName(decor);
    }

    /**
     * Depth-first search returning the first view, root included, whose id entry name matches.
     */
    private static View findContainerByName(View root) {
        if (nameIsChipContainer(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findContainerByName(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean nameIsChipContainer(View view) {
        int id = view.getId();
        if (id == View.NO_ID || id == 0) return false;
        try {
            return "filter_chips_container".equals(view.getResources().getResourceEntryName(id));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Overlay that fills the Wrap beneath the container; lenses holds reused lens views in
     * creation order, and screen is a reused buffer for the container's location.
     */
    private static final class ChipGlassHost extends FrameLayout {
        private final List<View> lenses = new ArrayList<>();
        private final int[] screen = new int[2];

        /**
         * Transparent frame around host and container; host is kept here so ensureHost can find it
         * again through the container's parent.
         */
        static final class Wrap extends FrameLayout {
            ChipGlassHost host;

            Wrap(Context ctx) {
                super(ctx);
                setClickable(false);
                setFocusable(false);
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }

        ChipGlassHost(Context ctx) {
            super(ctx);
            setClickable(false);
            setFocusable(false);
            // Hides the host and all its lenses from accessibility so the decoration adds nothing
            // to the chips' announced content.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        /**
         * Lens positions are taken relative to the container's screen position. This works because
         * host and container both fill the same Wrap. For a pill at screen x=300 and a view at
         * x=40, leftMargin is 260. Spare lenses are kept but set to GONE, so they can be reused.
         */
        int sync(View container, List<Rect> rects) {
            container.getLocationOnScreen(screen);
            int used = rects.size();
            // Lenses are only ever added, never removed, so the list grows to the largest pill
            // count seen.
            while (lenses.size() < used) {
                View lens = new View(getContext());
                lens.setClickable(false);
                lens.setFocusable(false);
                lens.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LayoutParams params = new LayoutParams(0, 0);
                // Top-left gravity anchors leftMargin and topMargin to the host's top-left corner.
                params.gravity = Gravity.TOP | Gravity.LEFT;
                addView(lens, params);
                lenses.add(lens);
            }

            for (int i = 0; i < lenses.size(); i++) {
                View lens = lenses.get(i);
                if (i >= used) {
                    lens.setVisibility(GONE);
                    continue;
                }
                Rect rect = rects.get(i);
                int left = rect.left - screen[0];
                int top = rect.top - screen[1];
                LayoutParams params = (LayoutParams) lens.getLayoutParams();
                boolean resized = params.width != rect.width() || params.height != rect.height();
                // Layout params are reassigned only when the lens was hidden, moved or resized,
                // since sync runs before every frame and each setLayoutParams requests a new
                // layout.
                if (lens.getVisibility() != VISIBLE || resized
                        || params.leftMargin != left || params.topMargin != top) {
                    params.width = rect.width();
                    params.height = rect.height();
                    params.leftMargin = left;
                    params.topMargin = top;
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    lens.setLayoutParams(params);
                    lens.setVisibility(VISIBLE);
                }
                // An unchanged lens keeps its glass drawable; only resized lenses or lenses
                // without one get a new drawable.
                if (!resized && lens.getBackground() instanceof LiquidGlassDrawable) {
                    continue;
                }
                Drawable previous = lens.getBackground();
                if (previous instanceof LiquidGlassDrawable) {
                    ((LiquidGlassDrawable) previous).detach();
                }
                float density = getResources().getDisplayMetrics().density;
                // The radius is half the height in dp, giving a fully rounded pill: 108 px tall at
                // density 3 gives 18 dp.
                float radius = rect.height() > 0 ? rect.height() / 2f / density : 18f;
                lens.setBackground(new LiquidGlassDrawable(lens, radius, true));
            }
            return used;
        }
    }

    /**
     * Reflective access to the semantics tree. Apart from getSemanticsOwner, methods and fields
     * are chosen by signature and by the values they return, not by name.
     */
    private static final class Bridge {
        static final int SPACE_ROOT = 0;
        static final int SPACE_WINDOW = 1;
        static final int SPACE_SCREEN = 2;

        private final Method owner;
        private final Method root;
        private final Method children;
        private final Class<?> nodeClass;
        private Method bounds;
        private Field[] rectFloats;
        private Field configField;
        private Field mapField;
        private Field keyField;
        private Field valueField;
        /**
         * Coordinate space of the bound bounds getter, one of the three constants above;
         * collectFromSemantics uses it to pick the screen offset.
         */
        int space;

        private Bridge(Method owner, Method root, Method children, Class<?> nodeClass) {
            this.owner = owner;
            this.root = root;
            this.children = children;
            this.nodeClass = nodeClass;
        }

        /**
         * The root getter is the first no-arg, non-primitive method on the owner whose return type
         * has a children method; nodeClass is taken from the root's runtime class. Any missing
         * link returns null.
         */
        static Bridge bind(View composeView) throws Exception {
            Method getOwner = findMethod(composeView.getClass(), "getSemanticsOwner");
            if (getOwner == null) return null;
            Object semanticsOwner = getOwner.invoke(composeView);
            if (semanticsOwner == null) return null;
            Method getRoot = null;
            for (Method method : declared(semanticsOwner.getClass())) {
                if (method.getParameterCount() == 0
                        && !method.getReturnType().isPrimitive()
                        && method.getReturnType() != void.class
                        && childrenMethod(method.getReturnType()) != null) {
                    getRoot = method;
                    break;
                }
            }
            if (getRoot == null) return null;
            getRoot.setAccessible(true);

            Object root = getRoot.invoke(semanticsOwner);
            if (root == null) return null;
            Method getChildren = childrenMethod(root.getClass());
            if (getChildren == null) return null;
            getChildren.setAccessible(true);
            return new Bridge(getOwner, getRoot, getChildren, root.getClass());
        }

        /**
         * Tries each no-arg method of nodeClass returning a type with exactly four float fields,
         * invoked on the root node. Results under half the view's width or height are dropped. The
         * remaining top-left corner is then compared with the origin, the window position and the
         * screen position.
         */
        boolean bindBounds(View composeView, Object rootNode) throws Exception {
            int[] screen = new int[2];
            int[] window = new int[2];
            composeView.getLocationOnScreen(screen);
            composeView.getLocationInWindow(window);
            Method best = null;
            Field[] bestFields = null;
            int bestSpace = SPACE_ROOT;
            boolean bestAbsolute = false;
            int bestSizeDiff = Integer.MAX_VALUE;

            for (Method method : declared(nodeClass)) {
                if (method.getParameterCount() != 0 || method.getReturnType().isPrimitive()) {
                    continue;
                }
                Field[] fields = floatFields(method.getReturnType());
                if (fields == null) continue;
                Object value;
                try {
                    method.setAccessible(true);
                    value = method.invoke(rootNode);
                } catch (Throwable ignored) {
                    continue;
                }
                Rect rect = read(value, fields);
                if (rect == null) continue;
                if (rect.width() < composeView.getWidth() * 0.5f) continue;
                if (rect.height() < composeView.getHeight() * 0.5f) continue;

                int sizeDiff = Math.abs(rect.width() - composeView.getWidth())
                        + Math.abs(rect.height() - composeView.getHeight());
                int rootScore = Math.abs(rect.left) + Math.abs(rect.top);
                int windowScore = Math.abs(rect.left - window[0]) + Math.abs(rect.top - window[1]);
                int screenScore = Math.abs(rect.left - screen[0]) + Math.abs(rect.top - screen[1]);
                int score;
                int candidateSpace;
                // Picks the closest of the three origins, ties going to window, then screen. With
                // the view at window (0,240) and screen (0,300), a rect at (0,240) scores 0
                // window, 60 screen, 240 root, so window wins.
                if (windowScore <= rootScore && windowScore <= screenScore) {
                    score = windowScore;
                    candidateSpace = SPACE_WINDOW;
                } else if (screenScore <= rootScore) {
                    score = screenScore;
                    candidateSpace = SPACE_SCREEN;
                } else {
                    score = rootScore;
                    candidateSpace = SPACE_ROOT;
                }
                // A corner more than 30 px away from every expected origin is not taken as the
                // node's bounds.
                if (score > 30) continue;

                // Prefer a rectangle aligned to the window or screen over a root-relative one;
                // among equally aligned candidates keep the one closest in size to the view.
                boolean absolute = candidateSpace != SPACE_ROOT;
                if (best != null) {
                    if (!absolute && bestAbsolute) continue;
                    if (absolute == bestAbsolute && sizeDiff >= bestSizeDiff) continue;
                }
                best = method;
                bestFields = fields;
                bestSpace = candidateSpace;
                bestAbsolute = absolute;
                bestSizeDiff = sizeDiff;
            }

            if (best == null) return false;
            this.bounds = best;
            this.rectFloats = bestFields;
            this.space = bestSpace;
            return true;
        }

        Rect read(Object rectHolder) throws Exception {
            return read(rectHolder, rectFloats);
        }

        /**
         * Scans the node's config map for a key whose string form ends in Selected paired with
         * Boolean.TRUE. Unbound fields or any reflective failure give false, so every pill is
         * treated as unselected.
         */
        boolean selected(Object node) {
            try {
                if (keyField == null) {
                    // Binding is retried on every node until it succeeds, since a node without a
                    // suitable config does not prove others lack one.
                    bindConfig(node);
                }
                if (keyField == null || configField == null) return false;
                Object config = configField.get(node);
                if (config == null) return false;
                Object map = mapField.get(config);
                if (map == null) return false;
                Object[] keys = (Object[]) keyField.get(map);
                Object[] values = (Object[]) valueField.get(map);
                if (keys == null || values == null) return false;
                int limit = Math.min(keys.length, values.length);
                for (int i = 0; i < limit; i++) {
                    Object key = keys[i];
                    if (key == null) continue;
                    String name = String.valueOf(key);
                    if (name.endsWith("Selected") && Boolean.TRUE.equals(values[i])) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
                // Unknown node layouts fall back to bounds-only rendering.
            }
            return false;
        }

        /**
         * Finds the first non-static object field whose value holds a map-like object with at
         * least two Object[] fields, one of the first two containing an element whose string
         * contains AccessibilityKey. That field chain and the key/value arrays are stored.
         */
        private void bindConfig(Object node) throws Exception {
            Class<?> type = node.getClass();
            while (type != null && type != Object.class) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object config = field.get(node);
                    if (config == null) continue;
                    for (Field mapCandidate : objectFields(config.getClass())) {
                        Object map = mapCandidate.get(config);
                        if (map == null) continue;
                        Field[] arrays = arrayFields(map.getClass());
                        if (arrays.length < 2) continue;
                        int keySlot = keySlot((Object[]) arrays[0].get(map), (Object[]) arrays[1].get(map));
                        if (keySlot < 0) continue;
                        configField = field;
                        mapField = mapCandidate;
                        keyField = arrays[keySlot];
                        valueField = arrays[keySlot == 0 ? 1 : 0];
                        return;
                    }
                }
                type = type.getSuperclass();
            }
        }

        /**
         * Rounds the four floats, taken in the order floatFields sorted them, to whole pixels; a
         * null holder or unbound fields give null.
         */
        private static Rect read(Object rectHolder, Field[] fields) throws Exception {
            if (rectHolder == null || fields == null) return null;
            float left = fields[0].getFloat(rectHolder);
            float top = fields[1].getFloat(rectHolder);
            float right = fields[2].getFloat(rectHolder);
            float bottom = fields[3].getFloat(rectHolder);
            return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        }

        /**
         * The children getter is recognised as any method, inherited ones included, taking two
         * boolean parameters and returning a List.
         */
        private static Method childrenMethod(Class<?> type) {
            for (Method method : declared(type)) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 2
                        && params[0] == boolean.class
                        && params[1] == boolean.class
                        && List.class.isAssignableFrom(method.getReturnType())) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Accepts a type only if it directly declares exactly four non-static float fields; they
         * are sorted by name so the order is stable across runs.
         */
        private static Field[] floatFields(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType() != float.class) {
                    continue;
                }
                fields.add(field);
            }
            if (fields.size() != 4) return null;
            fields.sort(Comparator.comparing(Field::getName));
            for (Field field : fields) {
                field.setAccessible(true);
            }
            return fields.toArray(new Field[0]);
        }

        /**
         * The first array wins when both look like key arrays; -1 means neither holds an
         * accessibility key.
         */
        private static int keySlot(Object[] first, Object[] second) {
            if (isKeyArray(first)) return 0;
            if (isKeyArray(second)) return 1;
            return -1;
        }

        private static boolean isKeyArray(Object[] values) {
            if (values == null) return false;
            for (Object value : values) {
                if (value != null && String.valueOf(value).contains("AccessibilityKey")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Gathers non-static reference fields, excluding arrays, from the class and all its
         * superclasses.
         */
        private static Field[] objectFields(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            while (type != null && type != Object.class) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                            && !field.getType().isArray()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                type = type.getSuperclass();
            }
            return fields.toArray(new Field[0]);
        }

        /**
         * Matches only fields declared exactly as Object[], so typed arrays such as String[] are
         * not picked up.
         */
        private static Field[] arrayFields(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            while (type != null && type != Object.class) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && field.getType() == Object[].class) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                type = type.getSuperclass();
            }
            return fields.toArray(new Field[0]);
        }

        /**
         * Subclass methods come before inherited ones, so first-match searches favour the most
         * specific class; Object's own methods are left out.
         */
        private static List<Method> declared(Class<?> type) {
            List<Method> methods = new ArrayList<>();
            while (type != null && type != Object.class) {
                methods.addAll(Arrays.asList(type.getDeclaredMethods()));
                type = type.getSuperclass();
            }
            return methods;
        }
    }
}
