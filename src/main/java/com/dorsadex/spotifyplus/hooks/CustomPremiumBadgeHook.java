/*
 * Swaps the text of the host app's plan badge for a user-chosen label and repaints it in a chosen
 * color or two-color gradient, along three paths. TextView hooks catch setText and attach, then
 * swap the text of views judged to be badges and give them a pill background. A reflective walk
 * over drawer model objects rewrites badge strings and color fields, and Canvas hooks recolor
 * rounded shapes and badge text while a drawer draws or when the paint already carries a matching
 * color. Settings are read once into volatile static caches, and a change listener keeps them
 * current and re-applies everything. Originals of every changed text, color, background and field
 * are kept, so disabling or clearing the label restores them.
 */
package com.dorsadex.spotifyplus.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.dorsadex.spotifyplus.References;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.result.ClassData;

/**
 * Hook to customize the premium badge text and colors.
 * This handles both the TextView setText method and Canvas drawing calls (used in side drawers).
 */
public class CustomPremiumBadgeHook extends SpotifyHook {

    /**
     * Keys in the "SpotifyPlus" preferences file, read by ensurePrefs and its listener.
     */
    public static final String PREFERENCE_ENABLED = "custom_premium_badge_enabled";
    public static final String PREFERENCE_TEXT = "custom_premium_badge_text";
    public static final String PREFERENCE_COLOR = "custom_premium_badge_color";
    public static final String PREFERENCE_COLOR_END = "custom_premium_badge_color_end";
    public static final String PREFERENCE_GRADIENT = "custom_premium_badge_gradient";
    /**
     * Used when the color keys are absent and as the initial cache values before preferences load.
     */
    public static final int DEFAULT_COLOR = 0xFF1ED760;
    public static final int DEFAULT_COLOR_END = 0xFF00B0FF;

    private final Context context;
    /**
     * SharedPreferences keeps registered listeners only weakly, so this static field is what keeps
     * the listener alive.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener sPrefListener;

    /**
     * Lowercase, decoration-free texts that isPlanBadgeCandidate accepts as plan names. Entries
     * must be lowercase because lookups use the normalized, lowercased input.
     */
    private static final Set<String> KNOWN_BADGE_PLANS = new HashSet<>(Arrays.asList(
        "individual", "free", "family", "duo", "student", "mini", "basic",
        "premium individual", "premium family", "premium duo", "premium student", "premium mini", "premium basic",
        "spotify free", "familiar", "dúo", "estudiantes", "gratis", "personnel", "famille", "étudiants", "gratuit", "kostenlos"
    ));

    /**
     * These maps are weak on the view, so entries go away with collected views. originalBadgeTexts
     * doubles as the set of views treated as badges: the setText after-hook and
     * refreshTrackedBadges act on whatever it holds. The wrappers are synchronized, so iterating
     * one needs its lock held.
     */
    private static final Map<TextView, String> originalBadgeTexts = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<TextView, ColorStateList> originalTextColors = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<TextView, Drawable> originalBackgrounds = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<TextView, ColorStateList> originalBackgroundTints = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ViewGroup, Drawable> originalParentBackgrounds = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ViewGroup, ColorStateList> originalParentTints = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Filled in hook() by the class search and the AndroidX lookup. isDescendantOfDrawer tests
     * ancestors against it, and each class gets the drawing-flag hooks.
     */
    private static final Set<Class<?>> sDrawerClasses = Collections.synchronizedSet(new HashSet<>());

    /**
     * Keyed by the model object, held weakly and matched by identity, plus field name. Values hold
     * the field's original content as a string: the text itself, a hex color, or a decimal int or
     * long, which the restore paths parse back.
     */
    private static final Map<FieldKey, String> sOriginalDataBadgeMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Same keying as the text map, for color fields: hex text for String fields, a signed decimal
     * for Integer fields, a decimal long for Long fields.
     */
    private static final Map<FieldKey, String> sOriginalDataColorMap = Collections.synchronizedMap(new HashMap<>());

    /** One field of one model object. A key whose object was collected matches no other object. */
    private static final class FieldKey extends WeakReference<Object> {
        private final String name;
        private final int hash;

        FieldKey(Object obj, String name) {
            super(obj);
            this.name = name;
            // Computed once from the identity hash, so the hash stays stable after the referent is
            // collected, which HashMap needs in order to find and remove the entry later.
            this.hash = System.identityHashCode(obj) * 31 + name.hashCode();
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof FieldKey)) return false;
            Object referent = get();
            // Identity comparison of live referents. A key whose referent is gone equals only
            // itself, so lookups can no longer reach it and only the removeIf sweep in
            // updateDrawerDataBadge clears it.
            return referent != null && referent == ((FieldKey) o).get() && name.equals(((FieldKey) o).name);
        }
    }

    /**
     * The last array given to updateDrawerDataBadge, held weakly so the preference listener and
     * scanAndReplaceBadge can re-apply to it without keeping it alive.
     */
    private static volatile WeakReference<Object[]> sLastDrawerItems = null;
    /**
     * Per-thread flag that is true while a drawer layout draws its drawer children. The Canvas
     * hooks then accept shapes of any color up to 350 px wide.
     */
    private static final ThreadLocal<Boolean> sInDrawerDrawing = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Entry names are cached by id across all resources. Failed lookups are cached as "" as well.
     */
    private static final ConcurrentHashMap<Integer, String> sResEntryNameCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Field[]> sClassFieldsCache = new ConcurrentHashMap<>();

    /**
     * Written by ensurePrefs and the listener and read by draw hooks on any thread without locks.
     * volatile makes each write visible, but the fields are not updated together as a group.
     */
    private static volatile boolean sCachedEnabled = false;
    private static volatile String sCachedText = "";
    private static volatile int sCachedColor = DEFAULT_COLOR;
    private static volatile int sCachedColorEnd = DEFAULT_COLOR_END;
    private static volatile boolean sCachedGradient = false;
    /**
     * Set only after the listener is registered. With no context available, or when reading
     * throws, it stays false, so every later accessor call tries again.
     */
    private static volatile boolean sPrefsInitialized = false;

    public CustomPremiumBadgeHook(Context context) {
        this.context = context;
        ensurePrefs(context);
    }

    /**
     * Loads all five settings in one go. It uses the given context, or the current activity when
     * that is null, and returns with nothing loaded when both are null.
     */
    private static void ensurePrefs(Context context) {
        if (sPrefsInitialized) return;
        Context ctx = context != null ? context : References.currentActivity;
        if (ctx == null) return;
        try {
            SharedPreferences p = ctx.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
            sCachedEnabled = p.getBoolean(PREFERENCE_ENABLED, false);
            String rawText = p.getString(PREFERENCE_TEXT, "");
            // A trimmed label such as "  Gold " becomes "Gold". An empty label means the app's own
            // text is kept while colors still apply.
            sCachedText = rawText != null ? rawText.trim() : "";
            sCachedColor = p.getInt(PREFERENCE_COLOR, DEFAULT_COLOR);
            sCachedColorEnd = p.getInt(PREFERENCE_COLOR_END, DEFAULT_COLOR_END);
            sCachedGradient = p.getBoolean(PREFERENCE_GRADIENT, false);

            // Updates only the cache for the changed key. Then, for any key, including ones this
            // class does not use, it rewrites the last drawer models, refreshes tracked text views
            // and invalidates the window, so the Canvas hooks repaint with the new values.
            sPrefListener = (sharedPrefs, key) -> {
                if (PREFERENCE_ENABLED.equals(key)) {
                    sCachedEnabled = sharedPrefs.getBoolean(PREFERENCE_ENABLED, false);
                } else if (PREFERENCE_TEXT.equals(key)) {
                    String rt = sharedPrefs.getString(PREFERENCE_TEXT, "");
                    sCachedText = rt != null ? rt.trim() : "";
                } else if (PREFERENCE_COLOR.equals(key)) {
                    sCachedColor = sharedPrefs.getInt(PREFERENCE_COLOR, DEFAULT_COLOR);
                } else if (PREFERENCE_COLOR_END.equals(key)) {
                    sCachedColorEnd = sharedPrefs.getInt(PREFERENCE_COLOR_END, DEFAULT_COLOR_END);
                } else if (PREFERENCE_GRADIENT.equals(key)) {
                    sCachedGradient = sharedPrefs.getBoolean(PREFERENCE_GRADIENT, false);
                }

                Activity act = References.currentActivity;
                if (sLastDrawerItems != null) {
                    Object[] items = sLastDrawerItems.get();
                    if (items != null) updateDrawerDataBadge(items, act);
                }
                refreshTrackedBadges(act);
                // The decor view is invalidated through runOnUiThread, so the redraw request runs
                // on the UI thread. Without an activity no redraw is requested.
                if (act != null) act.runOnUiThread(() -> {
                    try {
                        View decor = act.getWindow().getDecorView();
                        if (decor != null) decor.invalidate();
                    } catch (Throwable ignored) {
                    }
                });
            };
            p.registerOnSharedPreferenceChangeListener(sPrefListener);
            sPrefsInitialized = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the lowercase resource entry name of the view's id. It returns "" for NO_ID, for
     * non-positive ids and for ids whose lookup throws.
     */
    private static String getCachedEntryName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || id <= 0) return "";
        return sResEntryNameCache.computeIfAbsent(id, resId -> {
            try {
                return view.getResources().getResourceEntryName(resId).toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {
                return "";
            }
        });
    }

    /**
     * Each accessor calls ensurePrefs first, so static callers get loaded values even before a
     * hook instance exists. If loading is impossible they return the defaults.
     */
    public static boolean isEnabled(Context context) {
        ensurePrefs(context);
        return sCachedEnabled;
    }

    public static String getCustomText(Context context) {
        ensurePrefs(context);
        return sCachedText;
    }

    public static int getCustomColor(Context context) {
        ensurePrefs(context);
        return sCachedColor;
    }

    public static boolean isGradientEnabled(Context context) {
        ensurePrefs(context);
        return sCachedGradient;
    }

    public static int getCustomColorEnd(Context context) {
        ensurePrefs(context);
        return sCachedColorEnd;
    }

    /**
     * Accepts exactly 6 or 8 hex digits after trimming and dropping one leading '#'. "#1A2b3C" and
     * "FF1A2B3C" pass; "#12345" and "1A2B3G" fail.
     */
    public static boolean isColorString(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() != 6 && t.length() != 8) return false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) return false;
        }
        return true;
    }

    /**
     * Lowercases the text, drops '#', and drops the first two characters of an 8-character value
     * before comparing with three fixed RGB values. "#FF1ED760" becomes "ff1ed760", then "1ed760",
     * and matches.
     */
    public static boolean isSpotifyColorString(String text) {
        if (text == null) return false;
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() == 8) t = t.substring(2);
        return t.equals("1ed760") || t.equals("1db954") || t.equals("1aa34a");
    }

    /**
     * Strips leading and trailing runs of bullets, middle dots, hyphens and whitespace, so "•
     * premium family •" becomes "premium family". Inner characters are left alone.
     */
    private static final Pattern TRIM_DECOR_PATTERN = Pattern.compile("^[•·\\-\\s]+|[•·\\-\\s]+$");

    /**
     * Rejects null, empty and texts over 30 characters. It then turns non-breaking spaces into
     * spaces, trims, lowercases and strips decoration. "your premium", anything containing
     * "settings" and color strings are rejected. The text is accepted if it is a known plan or
     * equals the custom label ignoring case, so text already replaced with the label keeps
     * counting as a badge. With a null context only the known-plan list can match.
     */
    public static boolean isPlanBadgeCandidate(String text, Context context) {
        if (text == null || text.isEmpty() || text.length() > 30) {
            return false;
        }
        String normalized = text.replace("\u00A0", " ").trim().toLowerCase(Locale.ROOT);
        String trimmed = TRIM_DECOR_PATTERN.matcher(normalized).replaceAll("");

        if (trimmed.equals("your premium") || trimmed.contains("settings")) return false;
        if (isColorString(trimmed)) return false;

        if (KNOWN_BADGE_PLANS.contains(trimmed)) {
            return true;
        }

        if (context != null) {
            String custom = getCustomText(context).toLowerCase(Locale.ROOT);
            if (!custom.isEmpty() && trimmed.equals(custom)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the current activity as the context. When that is null, the custom label is not
     * matched.
     */
    public static boolean isPlanBadgeCandidate(String text) {
        return isPlanBadgeCandidate(text, References.currentActivity);
    }

    /**
     * The first test is on the class name of the activity that NowPlayingViewHook.activity returns
     * for the view's context. Then up to 12 ancestors are checked for commercial words in their
     * resource entry names or class names, or for pricing phrases in the direct TextView children
     * of ViewGroup ancestors. Any single hit returns true.
     */
    public static boolean isPurchaseOrUpsellView(View v) {
        if (v == null) return false;

        Activity activity = NowPlayingViewHook.activity(v.getContext());
        if (activity != null) {
            String activityName = activity.getClass().getName().toLowerCase(Locale.ROOT);
            if (activityName.contains("upsell") || activityName.contains("purchase") ||
                activityName.contains("offer") || activityName.contains("checkout") ||
                activityName.contains("premiumdestination") || activityName.contains("planoverview") ||
                activityName.contains("subscription") || activityName.contains("store")) {
                return true;
            }
        }

        ViewParent parent = v.getParent();
        int depth = 0;
        while (parent != null && depth < 12) {
            if (parent instanceof View) {
                View pv = (View) parent;
                String resName = getCachedEntryName(pv);
                if (!resName.isEmpty() && (resName.contains("upsell") || resName.contains("offer") ||
                    resName.contains("checkout") || resName.contains("purchase") ||
                    resName.contains("plan_card") || resName.contains("pricing") ||
                    resName.contains("product_list") || resName.contains("billing") ||
                    resName.contains("compare") || resName.contains("payment") ||
                    resName.contains("plan_selection") || resName.contains("plan_overview"))) {
                    return true;
                }

                String className = pv.getClass().getName().toLowerCase(Locale.ROOT);
                if (className.contains("upsell") || className.contains("purchase") ||
                    className.contains("offer") || className.contains("checkout") ||
                    className.contains("payment") || className.contains("billing") ||
                    (pv instanceof ViewGroup && hasCommercialIndicators((ViewGroup) pv))) {
                    return true;
                }
            }
            parent = parent.getParent();
            depth++;
        }
        return false;
    }

    /**
     * Only direct TextView children are read; deeper descendants are not. Matching is on lowercase
     * substrings, so "/mo" also matches "/month".
     */
    private static boolean hasCommercialIndicators(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof TextView) {
                CharSequence txt = ((TextView) child).getText();
                if (txt != null) {
                    String low = txt.toString().toLowerCase(Locale.ROOT);
                    if (low.contains("/month") || low.contains("/mo") || low.contains("free for") ||
                        low.contains("get premium") || low.contains("try 1 month") || low.contains("billed monthly") ||
                        low.contains("terms apply") || low.contains("1 month free") || low.contains("cancel anytime") ||
                        low.contains("subscribe")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exclusions run first: purchase screens, bottom navigation and media rows. Then size: over 30
     * characters, or more than one line. getLineCount is 0 before layout, so views not laid out
     * yet pass the size test. After that, any one of three placement tests makes the view a badge,
     * and with none it is not.
     */
    public static boolean isPlanBadgeView(TextView tv) {
        if (tv == null) return false;
        if (isPurchaseOrUpsellView(tv)) return false;
        if (isBottomNavItem(tv)) return false;
        if (isTrackOrMediaRow(tv)) return false;
        
        if (tv.length() > 30 || tv.getLineCount() > 1) return false;

        if (isDescendantOfDrawer(tv)) return true;
        if (isInRowWithYourPremium(tv)) return true;
        if (isInsideProfileOrAccountHeader(tv)) return true;

        return false;
    }

    /**
     * Checks every TextView child of each of up to 4 ancestors, so a label several levels away in
     * the same header still counts. The phrases are in four languages and are matched as lowercase
     * substrings.
     */
    private static boolean isInRowWithYourPremium(TextView tv) {
        ViewParent parent = tv.getParent();
        int depth = 0;
        while (parent != null && depth < 4) {
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View sibling = vg.getChildAt(i);
                    if (sibling != tv && sibling instanceof TextView) {
                        CharSequence txt = ((TextView) sibling).getText();
                        if (txt != null) {
                            String t = txt.toString().toLowerCase(Locale.ROOT).trim();
                            if (t.contains("your premium") || t.contains("tu plan") || t.contains("votre forfait") || t.contains("dein abo")) {
                                return true;
                            }
                        }
                    }
                }
            }
            parent = parent.getParent();
            depth++;
        }
        return false;
    }

    /**
     * True when one of the first 5 ancestors has a profile, user or account header entry name.
     */
    private static boolean isInsideProfileOrAccountHeader(TextView tv) {
        ViewParent parent = tv.getParent();
        int depth = 0;
        while (parent != null && depth < 5) {
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                String resName = getCachedEntryName(vg);
                if (resName.contains("profile_header") || resName.contains("user_header") || resName.contains("account_header")) {
                    return true;
                }
            }
            parent = parent.getParent();
            depth++;
        }
        return false;
    }

    /**
     * No depth cap: it walks to the root. Class names are checked on every ViewParent, including
     * non-View ones, while resource names are checked only on View parents.
     */
    private static boolean isBottomNavItem(View v) {
        ViewParent parent = v.getParent();
        while (parent != null) {
            String name = parent.getClass().getName().toLowerCase(Locale.ROOT);
            if (name.contains("bottomnavigation") || name.contains("navigationbar") || name.contains("navigationview")) {
                return true;
            }
            if (parent instanceof View) {
                String resName = getCachedEntryName((View) parent);
                if (resName.contains("bottom_nav") || resName.contains("navigation_bar")) {
                    return true;
                }
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Any ancestor whose lowercase class name contains one of these fragments excludes the view,
     * at any depth.
     */
    private static boolean isTrackOrMediaRow(View v) {
        ViewParent parent = v.getParent();
        while (parent != null) {
            String name = parent.getClass().getName().toLowerCase(Locale.ROOT);
            if (name.contains("track") || name.contains("mediarow") || name.contains("entityrow") || name.contains("carousel") || name.contains("playback_controls")) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    static boolean isDescendantOfDrawer(View v) {
        View child = v;
        ViewParent parent = v.getParent();
        int depth = 0;
        // Checks up to 15 ancestors. Each one is tested, in order, against known drawer classes,
        // name patterns, resource names and drawer menu labels. A drawer layout also holds the
        // main screen, so a view reached through its content child is not in the drawer.
        while (parent != null && depth < 15) {
            for (Class<?> dc : sDrawerClasses) {
                // child is the ancestor one level below parent, so isDrawerContent tells whether
                // the path enters the drawer layout through its main-screen slot or through a
                // drawer slot.
                if (dc != null && dc.isInstance(parent)) return !isDrawerContent(child);
            }
            String cn = parent.getClass().getName().toLowerCase(Locale.ROOT);
            if (cn.contains("drawer") || cn.contains("sidebar") || cn.contains("navigationdrawer")) return !isDrawerContent(child);
            
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                String resName = getCachedEntryName(vg);
                if (resName.contains("drawer") || resName.contains("side_bar") || resName.contains("sidedrawer")) return !isDrawerContent(child);
                // A ViewGroup holding drawer menu labels marks the view as in a drawer outright,
                // without the content-slot check.
                if (hasDrawerAnchorChildren(vg)) return true;
                child = vg;
            }
            parent = parent.getParent();
            depth++;
        }
        return false;
    }

    /** A drawer layout's content child is the one without a layout gravity; its drawers have one. */
    private static boolean isDrawerContent(View child) {
        try {
            // Reads a public int field named gravity from the layout params by reflection, so any
            // params class that has it works. Params without the field throw and count as not
            // content. NO_GRAVITY is 0.
            return child.getLayoutParams().getClass().getField("gravity").getInt(child.getLayoutParams()) == Gravity.NO_GRAVITY;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only direct TextView children are checked for drawer menu labels, as lowercase substrings.
     */
    private static boolean hasDrawerAnchorChildren(ViewGroup vg) {
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vg.getChildAt(i);
            if (child instanceof TextView) {
                CharSequence txt = ((TextView) child).getText();
                if (txt != null) {
                    String t = txt.toString().toLowerCase(Locale.ROOT);
                    if (t.contains("spotify pro settings") || t.contains("spotify plus settings") ||
                        t.contains("settings and privacy") || t.contains("listening stats") ||
                        t.contains("view profile") || t.contains("add account") || t.contains("your updates")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Remembers the array for later re-application. The text is null when the feature is disabled
     * or the label is empty, and the color is null when disabled. A null value makes the walk
     * restore backed-up fields instead of writing.
     */
    public static void updateDrawerDataBadge(Object[] items, Context context) {
        if (items == null || items.length == 0) return;
        sLastDrawerItems = new WeakReference<>(items);
        Context ctx = context != null ? context : References.currentActivity;
        boolean enabled = isEnabled(ctx);
        String customText = getCustomText(ctx);
        int customColor = getCustomColor(ctx);
        // Backups of collected models are dropped, as the drawer rebuilds its models.
        sOriginalDataBadgeMap.keySet().removeIf(k -> k.get() == null);
        sOriginalDataColorMap.keySet().removeIf(k -> k.get() == null);

        for (Object item : items) {
            if (item == null) continue;
            String textToUse = (enabled && !customText.isEmpty()) ? customText : null;
            Integer colorToUse = enabled ? customColor : null;
            // Each item gets a fresh visited map and a depth budget of 5, so an object shared by
            // two items is visited once for each item.
            updateBadgeInObjectGraph(item, textToUse, colorToUse, 5, new IdentityHashMap<>());
        }
    }

    /**
     * Non-static fields are made accessible once, at first lookup for each class. Static fields
     * are left as they are and skipped by the walk.
     */
    private static Field[] getDeclaredFieldsCached(Class<?> cls) {
        return sClassFieldsCache.computeIfAbsent(cls, c -> {
            Field[] f = c.getDeclaredFields();
            for (Field field : f) {
                if (!Modifier.isStatic(field.getModifiers())) field.setAccessible(true);
            }
            return f;
        });
    }

    /**
     * Walks the fields of obj's class and every superclass below Object. Depth counts levels: a
     * top item at 5 reaches objects four references away. The visited identity map stops cycles
     * and repeat visits within one item. Strings, boxed Integers, enums and android.view and
     * android.graphics objects are not walked into.
     */
    private static void updateBadgeInObjectGraph(Object obj, String newText, Integer newColor, int depth, IdentityHashMap<Object, Boolean> visited) {
        if (obj == null || depth == 0) return;
        if (visited.put(obj, Boolean.TRUE) != null) return;
        Class<?> cls = obj.getClass();
        String clsName = cls.getName();
        if (cls.isPrimitive() || cls.isEnum() || clsName.startsWith("java.lang.String") || clsName.startsWith("java.lang.Integer") || clsName.startsWith("android.view.") || clsName.startsWith("android.graphics.")) return;

        // Drops alpha and formats six uppercase hex digits: 0xFF00B0FF becomes "#00B0FF", and
        // 0x80FF0000 becomes "#FF0000".
        String newColorHex = newColor != null ? String.format("#%06X", 0xFFFFFF & newColor) : null;

        Class<?> current = cls;
        while (current != null && current != Object.class) {
            for (Field f : getDeclaredFieldsCached(current)) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    String fName = f.getName();
                    String fNameLower = fName.toLowerCase(Locale.ROOT);
                    boolean isColorName = fNameLower.contains("color");
                    // These exact field names are treated as plan colors whatever their value.
                    boolean isTargetPlanColor = fName.equals("planColor_") || fName.equals("premiumPlanColor_") ||
                                                fName.equals("planColor") || fName.equals("premiumPlanColor");

                    // The same object gives an equal key on every pass, so an already-replaced
                    // field is still found through containsKey and can be restored.
                    FieldKey fieldKey = new FieldKey(obj, fName);
                    Object value = f.get(obj);

                    if (value instanceof String) {
                        String s = (String) value;
                        // A string counts as badge text if it looks like a plan name or if this
                        // field was replaced before. That second case lets a custom label that
                        // matches nothing still be restored. The text test wins over the color
                        // test.
                        boolean isBadgeText = isPlanBadgeCandidate(s) || sOriginalDataBadgeMap.containsKey(fieldKey);
                        boolean isBadgeColor = (isTargetPlanColor || isSpotifyColorString(s)) || ((isColorName && isColorString(s)) || sOriginalDataColorMap.containsKey(fieldKey));

                        if (isBadgeText) {
                            // Detection is reported for every badge string found, including
                            // strings that are already the custom label.
                            PremiumDetector.onPlanBadgeDetected(References.appContext != null ? References.appContext : References.currentActivity, s);
                            if (newText != null && !newText.isEmpty()) {
                                // The backup is written only on the first replacement, so repeated
                                // passes keep the app's original. Restoring leaves the backup in
                                // the map for the next enable.
                                if (!sOriginalDataBadgeMap.containsKey(fieldKey)) sOriginalDataBadgeMap.put(fieldKey, s);
                                f.set(obj, newText);
                            } else {
                                String backup = sOriginalDataBadgeMap.get(fieldKey);
                                if (backup != null) f.set(obj, backup);
                            }
                        } else if (isBadgeColor) {
                            if (newColorHex != null) {
                                if (!sOriginalDataColorMap.containsKey(fieldKey)) sOriginalDataColorMap.put(fieldKey, s);
                                f.set(obj, newColorHex);
                            } else {
                                String backup = sOriginalDataColorMap.get(fieldKey);
                                if (backup != null) f.set(obj, backup);
                            }
                        }
                    } else if (value instanceof Integer) {
                        int color = (Integer) value;
                        // An int qualifies by one of four rules: a known preset value, a target
                        // field name, a color-named field holding any nonzero value, or an earlier
                        // replacement. The backup is stored as signed decimal, so 0xFF1ED760 is
                        // stored as "-14756000", which parseInt reads back.
                        if (isSpotifyColorInt(color) || isTargetPlanColor || (isColorName && (color != 0)) || sOriginalDataColorMap.containsKey(fieldKey)) {
                            if (newColor != null) {
                                if (!sOriginalDataColorMap.containsKey(fieldKey)) sOriginalDataColorMap.put(fieldKey, String.valueOf(color));
                                f.set(obj, newColor);
                            } else {
                                String backup = sOriginalDataColorMap.get(fieldKey);
                                if (backup != null) f.set(obj, Integer.parseInt(backup));
                            }
                        }
                    } else if (value instanceof Long) {
                        // Packed color: ARGB in the upper 32 bits, lower 32 bits kept as-is
                        long longValue = (Long) value;
                        // The upper 32 bits are taken as the color. For 0xFF1ED760_00000005 the
                        // color is 0xFF1ED760. With new color 0xFF00B0FF the field becomes
                        // 0xFF00B0FF_00000005, keeping the low half.
                        int color = (int) (longValue >> 32);
                        if (isSpotifyColorInt(color) || isTargetPlanColor || (isColorName && (color != 0)) || sOriginalDataColorMap.containsKey(fieldKey)) {
                            if (newColor != null) {
                                if (!sOriginalDataColorMap.containsKey(fieldKey)) sOriginalDataColorMap.put(fieldKey, String.valueOf(longValue));
                                long lowBits = longValue & 0xFFFFFFFFL;
                                long newColorLong = ((newColor & 0xFFFFFFFFL) << 32) | lowBits;
                                f.set(obj, newColorLong);
                            } else {
                                String backup = sOriginalDataColorMap.get(fieldKey);
                                if (backup != null) f.set(obj, Long.parseLong(backup));
                            }
                        }
                    } else if (value instanceof Object[]) {
                        // Each element of an object array is walked one level deeper. Primitive
                        // arrays are not Object[] and are skipped.
                        for (Object item : (Object[]) value) {
                            if (item != null) updateBadgeInObjectGraph(item, newText, newColor, depth - 1, visited);
                        }
                    } else if (value != null && !value.getClass().isPrimitive() && !value.getClass().isEnum() && !value.getClass().getName().startsWith("java.")) {
                        updateBadgeInObjectGraph(value, newText, newColor, depth - 1, visited);
                    }
                } catch (Throwable ignored) {}
            }
            current = current.getSuperclass();
        }
    }

    /**
     * Without a context it uses a fixed factor of 2.5: 10dp gives 25px. Otherwise it rounds dp
     * times density: 10dp at density 2.75 gives 27.5, rounded to 28.
     */
    private static int dpToPx(Context context, int dp) {
        if (context == null) return (int) (dp * 2.5f);
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Weighted brightness from 0 to 1, with alpha ignored. The default start color has R 30, G
     * 215, B 96, giving 146.1/255 ≈ 0.573. The default end color has R 0, G 176, B 255, giving ≈
     * 0.519.
     */
    private static double calculateLuminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }

    /**
     * Compares only the RGB part, so any alpha of a preset matches.
     */
    public static boolean isSpotifyColorInt(int color) {
        int rgb = color & 0xFFFFFF;
        return rgb == 0x1ED760 || rgb == 0x1DB954 || rgb == 0x1AA34A;
    }

    /**
     * When disabled it restores instead. Otherwise the text color is black if the brightness is
     * above 0.55, else white. With defaults and gradient on, (0.573 + 0.519) / 2 = 0.546, so the
     * text is white; with gradient off, 0.573 gives black. Backups are taken only once per view,
     * so repeated calls keep the first original.
     */
    public static void applyBadgeColor(TextView tv, Context ctx) {
        if (tv == null) return;
        try {
            Context c = ctx != null ? ctx : tv.getContext();
            if (c == null) c = References.currentActivity;
            if (!isEnabled(c)) {
                restoreOriginalColors(tv);
                return;
            }

            int customColor = getCustomColor(c);
            boolean useGradient = isGradientEnabled(c);
            int colorEnd = getCustomColorEnd(c);
            double lumStart = calculateLuminance(customColor);
            double lumAvg = useGradient ? (lumStart + calculateLuminance(colorEnd)) / 2.0 : lumStart;
            int textColor = lumAvg > 0.55 ? 0xFF000000 : 0xFFFFFFFF;

            // The backup is taken before the first change, so restoreOriginalColors gets the app's
            // styling and not a previous pill.
            if (!originalTextColors.containsKey(tv)) originalTextColors.put(tv, tv.getTextColors());
            tv.setTextColor(textColor);
            if (!originalBackgrounds.containsKey(tv)) originalBackgrounds.put(tv, tv.getBackground());

            // A 100dp radius gives a fully rounded pill for any view up to 200dp tall.
            int radiusPx = dpToPx(c, 100);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadius(radiusPx);
            if (useGradient) {
                gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                gd.setColors(new int[]{customColor, colorEnd});
            } else {
                gd.setColor(customColor);
            }

            // Only left and top padding are read. Each is raised to at least 10dp or 3dp, and the
            // result is used on both sides of its axis.
            int pH = Math.max(tv.getPaddingLeft(), dpToPx(c, 10));
            int pV = Math.max(tv.getPaddingTop(), dpToPx(c, 3));
            tv.setBackground(gd);
            tv.setPadding(pH, pV, pH, pV);

            ViewParent parent = tv.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup p = (ViewGroup) parent;
                // A parent holding only the badge has its background cleared, after a backup, so
                // only the pill shows.
                if (p.getChildCount() == 1) {
                    if (!originalParentBackgrounds.containsKey(p)) originalParentBackgrounds.put(p, p.getBackground());
                    p.setBackground(null);
                }
            }
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][CustomPremiumBadge] applyBadgeColor error: " + t);
        }
    }

    /**
     * Each backup is removed as it is applied, so it is used once, and the next styling takes a
     * fresh backup. The background is restored even when the backup is null, which leaves no
     * background. The parent is handled only if the view is still under it.
     */
    public static void restoreOriginalColors(TextView tv) {
        if (tv == null) return;
        try {
            ColorStateList cs = originalTextColors.remove(tv);
            if (cs != null) tv.setTextColor(cs);
            if (originalBackgrounds.containsKey(tv)) tv.setBackground(originalBackgrounds.remove(tv));
            if (originalBackgroundTints.containsKey(tv)) tv.setBackgroundTintList(originalBackgroundTints.remove(tv));
            if (tv.getParent() instanceof ViewGroup) {
                ViewGroup p = (ViewGroup) tv.getParent();
                if (originalParentBackgrounds.containsKey(p)) p.setBackground(originalParentBackgrounds.remove(p));
                if (originalParentTints.containsKey(p)) p.setBackgroundTintList(originalParentTints.remove(p));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Holds the map's lock while iterating, as synchronized maps need. Enabled with a label sets
     * the label. Enabled with an empty label puts back the recorded text. Both then restyle.
     * Disabled puts back the recorded text and colors. The setText calls pass through the setText
     * hook, which keeps the recorded text when the new text equals the label.
     */
    public static void refreshTrackedBadges(Context context) {
        Context ctx = context != null ? context : References.currentActivity;
        if (ctx == null) return;
        boolean enabled = isEnabled(ctx);
        String customText = getCustomText(ctx);
        synchronized (originalBadgeTexts) {
            for (Map.Entry<TextView, String> entry : originalBadgeTexts.entrySet()) {
                TextView tracked = entry.getKey();
                String orig = entry.getValue();
                if (tracked != null) {
                    if (enabled) {
                        if (!customText.isEmpty() && !customText.equals(tracked.getText().toString())) tracked.setText(customText);
                        else if (customText.isEmpty() && orig != null && !orig.isEmpty() && !orig.equals(tracked.getText().toString())) tracked.setText(orig);
                        applyBadgeColor(tracked, ctx);
                    } else {
                        if (orig != null && !orig.isEmpty() && !orig.equals(tracked.getText().toString())) tracked.setText(orig);
                        restoreOriginalColors(tracked);
                    }
                }
            }
        }
    }

    /**
     * Falls back from the given context to the root's context and then to the current activity.
     * Tracked views are refreshed first, then the last drawer models are rewritten, a redraw is
     * posted, and only then is the tree scanned for new badges.
     */
    public static void scanAndReplaceBadge(View root, Context context) {
        Context ctx = context != null ? context : (root != null ? root.getContext() : References.currentActivity);
        if (ctx == null) ctx = References.currentActivity;
        refreshTrackedBadges(ctx);
        if (sLastDrawerItems != null) {
            Object[] items = sLastDrawerItems.get();
            if (items != null) updateDrawerDataBadge(items, ctx);
        }
        if (root != null) root.post(() -> { try { root.invalidate(); } catch (Throwable ignored) {} });
        if (root == null || ctx == null) return;
        scanViewTreeForBadges(root, ctx);
    }

    /**
     * Visits every descendant. A TextView is handled only if both its text and its placement pass.
     * The first text seen is recorded as the original. When disabled and nothing was replaced, the
     * recorded text equals the current text, so setText is not called.
     */
    private static void scanViewTreeForBadges(View root, Context ctx) {
        if (root == null) return;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence curText = tv.getText();
            if (curText != null && curText.length() > 0 && curText.length() <= 30) {
                String s = curText.toString();
                if (isPlanBadgeCandidate(s, ctx) && isPlanBadgeView(tv)) {
                    if (!originalBadgeTexts.containsKey(tv)) originalBadgeTexts.put(tv, s);
                    boolean enabled = isEnabled(ctx);
                    String customText = getCustomText(ctx);
                    if (enabled) {
                        if (!customText.isEmpty() && !customText.equals(tv.getText().toString())) tv.setText(customText);
                        applyBadgeColor(tv, ctx);
                    } else {
                        String orig = originalBadgeTexts.get(tv);
                        if (orig != null && !orig.equals(tv.getText().toString())) tv.setText(orig);
                        restoreOriginalColors(tv);
                    }
                }
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) scanViewTreeForBadges(vg.getChildAt(i), ctx);
        }
    }

    /**
     * Installs the text hooks, collects drawer classes, adds drawing-flag hooks to those classes
     * and to ComposeView, and then hooks the draw calls of each Canvas class. Each lookup and hook
     * has its own catch, so a failed one skips just that piece. An outer catch logs any other
     * failure.
     */
    @Override
    protected void hook() throws Exception {
        try {
            // TextView.setText(CharSequence, BufferType)
            XposedHelpers.findAndHookMethod(TextView.class, "setText", CharSequence.class, TextView.BufferType.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // The text is a candidate only if the first argument is a CharSequence of 1 to
                    // 30 characters.
                    if (param.args == null || param.args.length == 0 || !(param.args[0] instanceof CharSequence)) return;
                    CharSequence cs = (CharSequence) param.args[0];
                    if (cs.length() == 0 || cs.length() > 30) return;
                    String text = cs.toString();
                    TextView tv = (TextView) param.thisObject;
                    Context context = tv.getContext();

                    // The plan is reported even when the feature is disabled, before the enabled
                    // check returns.
                    if (isPlanBadgeCandidate(text, context)) {
                        PremiumDetector.onPlanBadgeDetected(context, text);
                    }

                    if (!isEnabled(context)) return;
                    if (!isPlanBadgeCandidate(text, context)) return;

                    String customText = getCustomText(context);

                    if (isPlanBadgeView(tv)) {
                        // The app's own text is recorded each time (the module's own custom text
                        // never is), so restore shows the latest plan name. afterHookedMethod uses
                        // that record to restyle the view.
                        if (!text.equals(customText) || !originalBadgeTexts.containsKey(tv)) originalBadgeTexts.put(tv, text);
                        // Replacing the argument makes the original setText show the label. With
                        // an empty label the app's text stays, but the view is still recorded, so
                        // the after-hook styles it.
                        if (!customText.isEmpty()) param.args[0] = customText;
                    }
                }

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    TextView tv = (TextView) param.thisObject;
                    // Styling depends on whether the view is recorded, not on the text just set.
                    // Once recorded, a view is restyled on every later setText while enabled.
                    if (originalBadgeTexts.containsKey(tv)) {
                        Context context = tv.getContext();
                        if (!isEnabled(context)) return;
                        applyBadgeColor(tv, context);
                    }
                }
            });

            // TextView.onAttachedToWindow (dynamic detection)
            XposedBridge.hookAllMethods(TextView.class, "onAttachedToWindow", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Catches badges whose text was set before this hook saw it, such as views
                    // inflated with text already in place. The rules match the setText hook.
                    TextView tv = (TextView) param.thisObject;
                    Context context = tv.getContext();
                    CharSequence text = tv.getText();
                    if (text == null || text.length() == 0 || text.length() > 30) return;
                    String s = text.toString();

                    if (isPlanBadgeCandidate(s, context)) {
                        PremiumDetector.onPlanBadgeDetected(context, s);
                    }

                    if (!isEnabled(context)) return;
                    if (!isPlanBadgeCandidate(s, context)) return;

                    String customText = getCustomText(context);

                    if (isPlanBadgeView(tv)) {
                        if (!s.equals(customText) || !originalBadgeTexts.containsKey(tv)) originalBadgeTexts.put(tv, s);
                        // This setText call goes through the setText hook as well, which keeps the
                        // recorded original because the new text equals the label.
                        if (!customText.isEmpty()) tv.setText(customText);
                        applyBadgeColor(tv, context);
                    }
                }
            });

            // Find the app's drawer layout classes
            try {
                // A DexKit search for app classes whose code uses all three strings. Each hit is
                // loaded through the app's class loader, and hits that fail to load are skipped.
                List<ClassData> drawers = bridge.findClass(
                    FindClass.create().matcher(ClassMatcher.create().usingStrings(
                        "mainLayoutConfig", "drawerState", "No drawer view found with gravity "
                    ))
                );
                for (ClassData cd : drawers) {
                    try {
                        sDrawerClasses.add(cd.getInstance(lpparm.classLoader));
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            // Also add standard DrawerLayout class
            try {
                // Adds the AndroidX drawer layout when the app's class loader has it.
                Class<?> dl = XposedHelpers.findClassIfExists("androidx.drawerlayout.widget.DrawerLayout", lpparm.classLoader);
                if (dl != null) sDrawerClasses.add(dl);
            } catch (Throwable ignored) {}

            for (Class<?> dc : sDrawerClasses) {
                try {
                    // The flag is set true for the whole dispatchDraw and set to false afterwards,
                    // not restored to an earlier value.
                    XposedBridge.hookAllMethods(dc, "dispatchDraw", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            sInDrawerDrawing.set(Boolean.TRUE);
                        }
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            sInDrawerDrawing.set(Boolean.FALSE);
                        }
                    });
                    // The main screen is drawn by the same pass, so the flag is off while the
                    // drawer layout draws its content child.
                    XposedBridge.hookAllMethods(dc, "drawChild", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            // args[1] is the child being drawn. For the main-screen child the flag
                            // is turned off and the call is marked, so the after-hook turns it
                            // back on for the drawer children drawn later.
                            if (!isDrawerContent((View) param.args[1])) return;
                            sInDrawerDrawing.set(Boolean.FALSE);
                            param.setObjectExtra("sp_drawer_content", Boolean.TRUE);
                        }
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            if (param.getObjectExtra("sp_drawer_content") != null) sInDrawerDrawing.set(Boolean.TRUE);
                        }
                    });
                } catch (Throwable ignored) {}
            }

            // Recording canvas subclasses are hooked besides Canvas. Each is looked up in the app
            // loader first, then with a null loader, and the contains check stops a class from
            // being added twice.
            List<Class<?>> canvasClasses = new ArrayList<>();
            canvasClasses.add(Canvas.class);
            try {
                Class<?> brc = XposedHelpers.findClassIfExists("android.graphics.BaseRecordingCanvas", lpparm.classLoader);
                if (brc == null) {
                    brc = XposedHelpers.findClassIfExists("android.graphics.BaseRecordingCanvas", null);
                }
                if (brc != null && !canvasClasses.contains(brc)) canvasClasses.add(brc);
            } catch (Throwable ignored) {}
            try {
                Class<?> rc = XposedHelpers.findClassIfExists("android.graphics.RecordingCanvas", lpparm.classLoader);
                if (rc == null) {
                    rc = XposedHelpers.findClassIfExists("android.graphics.RecordingCanvas", null);
                }
                if (rc != null && !canvasClasses.contains(rc)) canvasClasses.add(rc);
            } catch (Throwable ignored) {}

            try {
                // A ComposeView sets the flag only when it is itself a drawer or inside one. The
                // extra makes sure only the call that set the flag clears it.
                Class<?> cv = XposedHelpers.findClassIfExists("androidx.compose.ui.platform.ComposeView", lpparm.classLoader);
                if (cv != null) {
                    XposedBridge.hookAllMethods(cv, "dispatchDraw", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            View v = (View) param.thisObject;
                            if (getCachedEntryName(v).contains("drawer") || isDescendantOfDrawer(v)) {
                                sInDrawerDrawing.set(Boolean.TRUE);
                                param.setObjectExtra("sp_drawer_flag", Boolean.TRUE);
                            }
                        }
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            if (param.getObjectExtra("sp_drawer_flag") != null) {
                                sInDrawerDrawing.set(Boolean.FALSE);
                            }
                        }
                    });
                }
            } catch (Throwable ignored) {}

            for (Class<?> canvasCls : canvasClasses) {
                try {
                    XposedHelpers.findAndHookMethod(canvasCls, "drawRoundRect",
                        float.class, float.class, float.class, float.class, float.class, float.class, Paint.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                // Until preferences load, this tries the current activity each
                                // time. Afterwards it is a single volatile read.
                                ensurePrefs(null);
                                if (!sCachedEnabled) return;
                                Paint paint = (Paint) param.args[6];
                                if (paint == null) return;

                                float left = (Float) param.args[0];
                                float top = (Float) param.args[1];
                                float right = (Float) param.args[2];
                                float bottom = (Float) param.args[3];
                                float width = right - left;
                                float height = bottom - top;

                                // Only pill-sized shapes are touched: 25 to 500 px wide and 18 to
                                // 160 px tall. A 200x60 badge passes, while a 600 px banner or a
                                // 10 px dot is skipped.
                                if (width < 25f || width > 500f || height < 18f || height > 160f) return;

                                int currentColor = paint.getColor();
                                boolean isSpotifyPreset = (currentColor & 0xFFFFFF) == 0x1ED760 || (currentColor & 0xFFFFFF) == 0x1DB954 || (currentColor & 0xFFFFFF) == 0x1AA34A;
                                // The paint's RGB must equal the custom start or end color, so
                                // repaints of already-recolored shapes match, or one of the preset
                                // values. A custom color of exactly 0 is ignored in this
                                // comparison.
                                boolean matchColor = (sCachedColor != 0 && (currentColor & 0xFFFFFF) == (sCachedColor & 0xFFFFFF)) ||
                                                      (sCachedColorEnd != 0 && (currentColor & 0xFFFFFF) == (sCachedColorEnd & 0xFFFFFF)) ||
                                                      isSpotifyPreset;

                                // Outside a color match, only shapes drawn during a drawer pass
                                // and at most 350 px wide are recolored.
                                if (!matchColor && !(Boolean.TRUE.equals(sInDrawerDrawing.get()) && width <= 350f)) return;

                                // The original shader and color are saved for this call, so the
                                // after-hook returns the shared Paint to its earlier state before
                                // later draws use it.
                                param.setObjectExtra("sp_orig_shader", paint.getShader());
                                param.setObjectExtra("sp_orig_color", currentColor);

                                if (sCachedGradient) {
                                    // A horizontal gradient along the shape's top edge, from start
                                    // color at left to end color at right. It is clamped outside
                                    // that span.
                                    Shader shader = new LinearGradient(left, top, right, top, sCachedColor, sCachedColorEnd, Shader.TileMode.CLAMP);
                                    paint.setShader(shader);
                                } else {
                                    // The shader is cleared because a set shader would be painted
                                    // instead of the plain color.
                                    paint.setShader(null);
                                    paint.setColor(sCachedColor);
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                Paint paint = (Paint) param.args[6];
                                if (paint == null) return;
                                if (param.getObjectExtra("sp_orig_color") != null) {
                                    paint.setColor((Integer) param.getObjectExtra("sp_orig_color"));
                                    paint.setShader((Shader) param.getObjectExtra("sp_orig_shader"));
                                }
                            }
                        });
                } catch (Throwable ignored) {}

                try {
                    // Same rules as the coordinate overload, with the size and gradient span taken
                    // from the RectF.
                    XposedHelpers.findAndHookMethod(canvasCls, "drawRoundRect",
                        RectF.class, float.class, float.class, Paint.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                ensurePrefs(null);
                                if (!sCachedEnabled) return;
                                RectF rect = (RectF) param.args[0];
                                if (rect == null) return;
                                Paint paint = (Paint) param.args[3];
                                if (paint == null) return;

                                float width = rect.width();
                                float height = rect.height();
                                if (width < 25f || width > 500f || height < 18f || height > 160f) return;

                                int currentColor = paint.getColor();
                                boolean isSpotifyPreset = (currentColor & 0xFFFFFF) == 0x1ED760 || (currentColor & 0xFFFFFF) == 0x1DB954 || (currentColor & 0xFFFFFF) == 0x1AA34A;
                                boolean matchColor = (sCachedColor != 0 && (currentColor & 0xFFFFFF) == (sCachedColor & 0xFFFFFF)) ||
                                                      (sCachedColorEnd != 0 && (currentColor & 0xFFFFFF) == (sCachedColorEnd & 0xFFFFFF)) ||
                                                      isSpotifyPreset;

                                if (!matchColor && !(Boolean.TRUE.equals(sInDrawerDrawing.get()) && width <= 350f)) return;

                                param.setObjectExtra("sp_orig_shader", paint.getShader());
                                param.setObjectExtra("sp_orig_color", currentColor);

                                if (sCachedGradient) {
                                    Shader shader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, sCachedColor, sCachedColorEnd, Shader.TileMode.CLAMP);
                                    paint.setShader(shader);
                                } else {
                                    paint.setShader(null);
                                    paint.setColor(sCachedColor);
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                Paint paint = (Paint) param.args[3];
                                if (paint == null) return;
                                if (param.getObjectExtra("sp_orig_color") != null) {
                                    paint.setColor((Integer) param.getObjectExtra("sp_orig_color"));
                                    paint.setShader((Shader) param.getObjectExtra("sp_orig_shader"));
                                }
                            }
                        });
                } catch (Throwable ignored) {}

                try {
                    XposedHelpers.findAndHookMethod(canvasCls, "drawPath", Path.class, Paint.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                ensurePrefs(null);
                                if (!sCachedEnabled) return;
                                Paint paint = (Paint) param.args[1];
                                if (paint == null) return;
                                Path path = (Path) param.args[0];
                                if (path == null) return;

                                RectF bounds = new RectF();
                                // Exact bounds of the path: a pill path from (10,20) to (210,80)
                                // gives width 200 and height 60, which passes the size window.
                                path.computeBounds(bounds, true);
                                float width = bounds.width();
                                float height = bounds.height();

                                if (width < 25f || width > 500f || height < 18f || height > 160f) return;

                                int currentColor = paint.getColor();
                                boolean isSpotifyPreset = (currentColor & 0xFFFFFF) == 0x1ED760 || (currentColor & 0xFFFFFF) == 0x1DB954 || (currentColor & 0xFFFFFF) == 0x1AA34A;
                                boolean matchColor = (sCachedColor != 0 && (currentColor & 0xFFFFFF) == (sCachedColor & 0xFFFFFF)) ||
                                                      (sCachedColorEnd != 0 && (currentColor & 0xFFFFFF) == (sCachedColorEnd & 0xFFFFFF)) ||
                                                      isSpotifyPreset;

                                if (!matchColor && !(Boolean.TRUE.equals(sInDrawerDrawing.get()) && width <= 350f)) return;

                                param.setObjectExtra("sp_orig_shader", paint.getShader());
                                param.setObjectExtra("sp_orig_color", currentColor);

                                if (sCachedGradient) {
                                    Shader shader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.top, sCachedColor, sCachedColorEnd, Shader.TileMode.CLAMP);
                                    paint.setShader(shader);
                                } else {
                                    paint.setShader(null);
                                    paint.setColor(sCachedColor);
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                Paint paint = (Paint) param.args[1];
                                if (paint == null) return;
                                if (param.getObjectExtra("sp_orig_color") != null) {
                                    paint.setColor((Integer) param.getObjectExtra("sp_orig_color"));
                                    paint.setShader((Shader) param.getObjectExtra("sp_orig_shader"));
                                }
                            }
                        });
                } catch (Throwable ignored) {}

                // Hook drawTextRun(CharSequence...)
                try {
                    // Arguments are text, start, end, context start, context end, x, y, RTL flag
                    // and paint. Only the paint color changes, using the same 0.55 brightness rule
                    // as applyBadgeColor, so text on a recolored pill stays readable.
                    XposedHelpers.findAndHookMethod(canvasCls, "drawTextRun",
                        CharSequence.class, int.class, int.class, int.class, int.class, float.class, float.class, boolean.class, Paint.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                ensurePrefs(null);
                                if (!sCachedEnabled) return;
                                CharSequence text = (CharSequence) param.args[0];
                                if (text == null) return;
                                int start = (Integer) param.args[1];
                                int end = (Integer) param.args[2];
                                // The run is start to end; an empty run, or one longer than 30
                                // characters, is skipped.
                                if (end <= start || end - start > 30) return;

                                String runText = text.subSequence(start, end).toString().trim();
                                // A match is the custom label ignoring case or a plan name. The
                                // plan check here has no explicit context and so uses the current
                                // activity.
                                boolean isMatch = (!sCachedText.isEmpty() && runText.equalsIgnoreCase(sCachedText)) || isPlanBadgeCandidate(runText);

                                if (isMatch) {
                                    Paint paint = (Paint) param.args[8];
                                    if (paint == null) return;
                                    param.setObjectExtra("sp_orig_text_color", paint.getColor());
                                    double lumStart = calculateLuminance(sCachedColor);
                                    double lumAvg = sCachedGradient ? (lumStart + calculateLuminance(sCachedColorEnd)) / 2.0 : lumStart;
                                    paint.setColor(lumAvg > 0.55 ? 0xFF000000 : 0xFFFFFFFF);
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                Paint paint = (Paint) param.args[8];
                                if (paint == null) return;
                                if (param.getObjectExtra("sp_orig_text_color") != null) {
                                    paint.setColor((Integer) param.getObjectExtra("sp_orig_text_color"));
                                }
                            }
                        });
                } catch (Throwable ignored) {}

                // Hook drawTextRun(char[]...)
                try {
                    XposedHelpers.findAndHookMethod(canvasCls, "drawTextRun",
                        char[].class, int.class, int.class, int.class, int.class, float.class, float.class, boolean.class, Paint.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                ensurePrefs(null);
                                if (!sCachedEnabled) return;
                                char[] text = (char[]) param.args[0];
                                if (text == null) return;
                                int index = (Integer) param.args[1];
                                int count = (Integer) param.args[2];
                                // Here the run is index and count. Runs that would read past the
                                // array end are skipped before the String is built.
                                if (count <= 0 || count > 30 || index + count > text.length) return;

                                String runText = new String(text, index, count).trim();
                                boolean isMatch = (!sCachedText.isEmpty() && runText.equalsIgnoreCase(sCachedText)) || isPlanBadgeCandidate(runText);

                                if (isMatch) {
                                    Paint paint = (Paint) param.args[8];
                                    if (paint == null) return;
                                    param.setObjectExtra("sp_orig_text_color", paint.getColor());
                                    double lumStart = calculateLuminance(sCachedColor);
                                    double lumAvg = sCachedGradient ? (lumStart + calculateLuminance(sCachedColorEnd)) / 2.0 : lumStart;
                                    paint.setColor(lumAvg > 0.55 ? 0xFF000000 : 0xFFFFFFFF);
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                Paint paint = (Paint) param.args[8];
                                if (paint == null) return;
                                if (param.getObjectExtra("sp_orig_text_color") != null) {
                                    paint.setColor((Integer) param.getObjectExtra("sp_orig_text_color"));
                                }
                            }
                        });
                } catch (Throwable ignored) {}

                // Hook drawText(String...)
                try {
                    // Same color rule for plain string drawing. The whole string is the run,
                    // trimmed before matching.
                    XposedHelpers.findAndHookMethod(canvasCls, "drawText",
                        String.class, float.class, float.class, Paint.class,
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                ensurePrefs(null);
                                if (!sCachedEnabled) return;
                                String text = (String) param.args[0];
                                if (text == null || text.isEmpty() || text.length() > 30) return;
                                String runText = text.trim();
                                boolean isMatch = (!sCachedText.isEmpty() && runText.equalsIgnoreCase(sCachedText)) || isPlanBadgeCandidate(runText);

                                if (isMatch) {
                                    Paint paint = (Paint) param.args[3];
                                    if (paint == null) return;
                                    param.setObjectExtra("sp_orig_text_color", paint.getColor());
                                    double lumStart = calculateLuminance(sCachedColor);
                                    double lumAvg = sCachedGradient ? (lumStart + calculateLuminance(sCachedColorEnd)) / 2.0 : lumStart;
                                    paint.setColor(lumAvg > 0.55 ? 0xFF000000 : 0xFFFFFFFF);
                                }
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                Paint paint = (Paint) param.args[3];
                                if (paint == null) return;
                                if (param.getObjectExtra("sp_orig_text_color") != null) {
                                    paint.setColor((Integer) param.getObjectExtra("sp_orig_text_color"));
                                }
                            }
                        });
                } catch (Throwable ignored) {}
            }

            // Logged after every hook attempt. Individual failures above are swallowed, so this
            // line does not mean each hook took.
            XposedBridge.log("[SpotifyPro][CustomPremiumBadge] Hook installed successfully");
        } catch (Throwable t) {
            XposedBridge.log("[SpotifyPro][CustomPremiumBadge] Failed to install hook: " + t);
        }
    }
}
