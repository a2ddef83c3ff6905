package com.dorsadex.spotifyplus.hooks;

import android.content.Context;

public final class PremiumDetector {
    private PremiumDetector() {}

    public static void onPlanBadgeDetected(Context ctx, String planText) {
        // TODO(issue 4)
    }
}
