package com.dorsadex.spotifyplus.hooks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.util.Locale;

/**
 * The module's settings page, in the app's process because the hooks read the app's own
 * preferences file: one entry added to the app's side menu, beside its settings row, opens it over
 * the current screen. It writes the custom plan badge and the panel's display switches.
 */
public class SettingsPageHook extends SpotifyHook {
    private static final String ENTRY_TEXT = "Badge and panel settings";

    @Override
    protected void hook() throws Exception {
        XposedBridge.hookAllMethods(TextView.class, "onAttachedToWindow", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                TextView row = (TextView) param.thisObject;
                CharSequence text = row.getText();
                // Every TextView in the process passes here, so the cheap text checks come before
                // the drawer check. The entry's own text contains "settings", so it is excluded.
                if (text == null || ENTRY_TEXT.contentEquals(text)
                        || !text.toString().toLowerCase(Locale.ROOT).contains("settings")
                        || !CustomPremiumBadgeHook.isDescendantOfDrawer(row)) return;
                // Posted: the menu is still being attached child by child.
                row.post(() -> addEntry(row));
            }
        });
    }

    /** The side menu's entry, after its settings row and styled like it; added once per menu. */
    private static void addEntry(TextView settingsRow) {
        if (!(settingsRow.getParent() instanceof ViewGroup)) return;
        ViewGroup menu = (ViewGroup) settingsRow.getParent();
        // The tag makes the addition idempotent when the menu re-attaches its rows.
        if (menu.findViewWithTag(ENTRY_TEXT) != null) return;
        TextView entry = new TextView(settingsRow.getContext());
        entry.setTag(ENTRY_TEXT);
        entry.setText(ENTRY_TEXT);
        entry.setTextColor(settingsRow.getTextColors());
        entry.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingsRow.getTextSize());
        entry.setPadding(settingsRow.getPaddingLeft(), settingsRow.getPaddingTop(), settingsRow.getPaddingRight(), settingsRow.getPaddingBottom());
        entry.setOnClickListener(v -> {
            // The view's context may be a wrapper around the activity.
            Activity a = NowPlayingViewHook.activity(v.getContext());
            if (a != null) open(a);
        });
        menu.addView(entry, menu.indexOfChild(settingsRow) + 1);
    }

    /** Opens the page over the activity, showing the stored values. */
    private static void open(Activity activity) {
        // The same "SpotifyPlus" file that NowPlayingViewHook and PremiumDetector read.
        SharedPreferences p = activity.getSharedPreferences(NowPlayingViewHook.PREFS, Context.MODE_PRIVATE);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 44 px at density 2.75.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        Switch badge = toggle(form, "Custom plan badge", p.getBoolean(CustomPremiumBadgeHook.PREFERENCE_ENABLED, false));
        EditText text = field(form, "Badge text", p.getString(CustomPremiumBadgeHook.PREFERENCE_TEXT, ""));
        EditText color = field(form, "Colour, such as #FF3B30",
                hex(p.getInt(CustomPremiumBadgeHook.PREFERENCE_COLOR, CustomPremiumBadgeHook.DEFAULT_COLOR)));
        Switch gradient = toggle(form, "Gradient", p.getBoolean(CustomPremiumBadgeHook.PREFERENCE_GRADIENT, false));
        EditText colorEnd = field(form, "End colour",
                hex(p.getInt(CustomPremiumBadgeHook.PREFERENCE_COLOR_END, CustomPremiumBadgeHook.DEFAULT_COLOR_END)));
        Switch dotMatrix = toggle(form, "Dot matrix", p.getBoolean(NowPlayingViewHook.PREF_DOT_MATRIX, false));
        Switch lyricsAnimation = toggle(form, "New lyrics animation", p.getBoolean(NowPlayingViewHook.PREF_NEW_LYRICS_ANIMATION, false));
        Switch glass = toggle(form, "Liquid glass interface", p.getBoolean(NowPlayingViewHook.PREF_LIQUID_GLASS_INTERFACE, false));
        TextView status = new TextView(activity);
        form.addView(status);
        Button save = new Button(activity);
        save.setText("Save");
        form.addView(save);

        Dialog dialog = new Dialog(activity);
        dialog.setTitle(ENTRY_TEXT);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        dialog.setContentView(scroll);
        save.setOnClickListener(v -> {
            String start = color.getText().toString(), end = colorEnd.getText().toString();
            // Both colours are checked before anything is written, so a bad colour saves nothing
            // and leaves the dialog open.
            if (!CustomPremiumBadgeHook.isColorString(start) || !CustomPremiumBadgeHook.isColorString(end)) {
                status.setText("Not saved: colours are hex, such as #FF3B30");
                return;
            }
            // One editor, so all values change together. apply() updates the in-memory values at
            // once, so the rescan below already sees them.
            p.edit()
                    .putBoolean(CustomPremiumBadgeHook.PREFERENCE_ENABLED, badge.isChecked())
                    .putString(CustomPremiumBadgeHook.PREFERENCE_TEXT, text.getText().toString().trim())
                    .putInt(CustomPremiumBadgeHook.PREFERENCE_COLOR, parseColor(start))
                    .putBoolean(CustomPremiumBadgeHook.PREFERENCE_GRADIENT, gradient.isChecked())
                    .putInt(CustomPremiumBadgeHook.PREFERENCE_COLOR_END, parseColor(end))
                    .putBoolean(NowPlayingViewHook.PREF_DOT_MATRIX, dotMatrix.isChecked())
                    .putBoolean(NowPlayingViewHook.PREF_NEW_LYRICS_ANIMATION, lyricsAnimation.isChecked())
                    .putBoolean(NowPlayingViewHook.PREF_LIQUID_GLASS_INTERFACE, glass.isChecked())
                    .apply();
            CustomPremiumBadgeHook.scanAndReplaceBadge(activity.getWindow().getDecorView(), activity);
            dialog.dismiss();
        });
        dialog.show();
    }

    private static Switch toggle(LinearLayout form, String label, boolean on) {
        Switch s = new Switch(form.getContext());
        s.setText(label);
        s.setChecked(on);
        form.addView(s);
        return s;
    }

    private static EditText field(LinearLayout form, String label, String value) {
        TextView title = new TextView(form.getContext());
        title.setText(label);
        form.addView(title);
        EditText e = new EditText(form.getContext());
        e.setSingleLine(true);
        e.setHint(label);
        e.setText(value);
        form.addView(e);
        return e;
    }

    /** #RRGGBB for an opaque colour, else #AARRGGBB. */
    private static String hex(int color) {
        // E.g. 0xFFFF3B30 gives "#FF3B30" and 0x80FF3B30 gives "#80FF3B30".
        return Color.alpha(color) == 0xFF ? String.format("#%06X", color & 0xFFFFFF) : String.format("#%08X", color);
    }

    /** A colour that isColorString accepts: 6 or 8 hex digits, with or without '#'. */
    private static int parseColor(String text) {
        String t = text.trim();
        // Color.parseColor throws on anything but #RRGGBB or #AARRGGBB, so this relies on
        // isColorString having passed. E.g. "ff3b30" becomes "#ff3b30".
        return Color.parseColor(t.startsWith("#") ? t : "#" + t);
    }
}
