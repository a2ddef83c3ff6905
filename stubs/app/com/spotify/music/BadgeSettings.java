// Stands in for the module's badge settings page, which its sources lack: it writes the badge
// preferences into the "SpotifyPlus" file while the app's screen is up, as that page would; the
// module's preference listener does the rest.
package com.spotify.music;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsadex.spotifyplus.hooks.CustomPremiumBadgeHook;

public final class BadgeSettings {
    private BadgeSettings() {
    }

    public static void save(Context context, boolean enabled, String text, int color, int colorEnd, boolean gradient) {
        prefs(context).edit()
                .putBoolean(CustomPremiumBadgeHook.PREFERENCE_ENABLED, enabled)
                .putString(CustomPremiumBadgeHook.PREFERENCE_TEXT, text)
                .putInt(CustomPremiumBadgeHook.PREFERENCE_COLOR, color)
                .putInt(CustomPremiumBadgeHook.PREFERENCE_COLOR_END, colorEnd)
                .putBoolean(CustomPremiumBadgeHook.PREFERENCE_GRADIENT, gradient)
                .apply();
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(CustomPremiumBadgeHook.PREFERENCE_ENABLED, enabled).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
    }
}
