package com.dorsadex.spotifyplus.hooks;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Learns the user's plan from the plan badges the badge hook sees: a free plan name means a free
 * account, any other known plan name a paid one. The result is kept in the "SpotifyPlus"
 * preferences under {@link #PREFERENCE_PAID}.
 */
public final class PremiumDetector {
    public static final String PREFERENCE_PAID = "detected_plan_paid";

    /** The free names among CustomPremiumBadgeHook's known plans; every other known plan is paid. */
    private static final Set<String> FREE_PLANS = new HashSet<>(Arrays.asList(
        "free", "spotify free", "gratis", "gratuit", "kostenlos"
    ));
    /**
     * Strips bullets, middle dots, hyphens and whitespace at both ends, e.g. "• premium -" becomes
     * "premium".
     */
    private static final Pattern TRIM_DECOR_PATTERN = Pattern.compile("^[•·\\-\\s]+|[•·\\-\\s]+$");

    private PremiumDetector() {}

    /**
     * Called from setText, attach and model hooks, so it must stay cheap and never throw. Text that
     * is no known plan name, or is the user's own badge text, says nothing about the plan.
     */
    public static void onPlanBadgeDetected(Context ctx, String planText) {
        if (ctx == null || planText == null) return;
        try {
            // With no context the check skips the custom text, so only known plan names pass.
            if (!CustomPremiumBadgeHook.isPlanBadgeCandidate(planText, null)) return;
            // The no-break space is replaced first, because String.trim removes only characters up
            // to U+0020.
            String plan = TRIM_DECOR_PATTERN.matcher(planText.replace("\u00A0", " ").trim().toLowerCase(Locale.ROOT)).replaceAll("");
            // The user's own badge text would otherwise be learned as a paid plan.
            if (plan.equals(CustomPremiumBadgeHook.getCustomText(ctx).toLowerCase(Locale.ROOT))) return;
            boolean paid = !FREE_PLANS.contains(plan);
            SharedPreferences p = ctx.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
            // Written only on a change: every badge setText lands here.
            if (p.contains(PREFERENCE_PAID) && p.getBoolean(PREFERENCE_PAID, false) == paid) return;
            p.edit().putBoolean(PREFERENCE_PAID, paid).apply();
        } catch (Throwable ignored) {
        }
    }
}
