package com.dorsadex.spotifyplus.hooks;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorsadex.spotifyplus.MainHook;
import com.dorsadex.spotifyplus.References;
import com.spotify.music.Hooked;
import com.spotify.music.MainActivity;
import com.spotify.music.SideMenuLayout;
import com.spotify.music.TrackRowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedLoader;

@RunWith(RobolectricTestRunner.class)
public class CustomPremiumBadgeHookTest {
    private static final int RED = 0xFFFF3B30, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF, GREY = 0xFF3E3E3E;

    private Context app;

    /** The hook's caches and badge records last the whole JVM: each test starts from none. */
    @Before
    public void reset() throws Exception {
        References.currentActivity = null;
        References.appContext = null;
        // Every static Map is emptied and sPrefsInitialized reset by reflection, so a new static
        // map is cleared without changing this test. Other static fields keep their values.
        for (Field f : CustomPremiumBadgeHook.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
            if (f.getName().equals("sPrefsInitialized")) f.set(null, false);
        }
        app = RuntimeEnvironment.getApplication();
        // With the choreographer paused, frames advance only through idle(), one frame delay at a
        // time.
        ShadowChoreographer.setPaused(true);
    }

    /** Frames come at the display's pace, as on a device: the home chips' lenses redraw on each. */
    private static void idle() {
        for (int i = 0; i < 4; i++) shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    private static MainActivity start() throws Throwable {
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static TextView labelBeside(TextView badge) {
        // The plan label is taken to be the first child of the badge's parent row.
        return (TextView) ((ViewGroup) badge.getParent()).getChildAt(0);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends TextView> T labelled(View v, Class<T> type, String label) {
        // Fields are matched by hint and other text views by their text.
        if (type.isInstance(v) && label.contentEquals(v instanceof EditText ? ((EditText) v).getHint() : ((TextView) v).getText())) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = labelled(((ViewGroup) v).getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * As a user: opens the side menu, taps the module's entry, sets each labelled switch (a
     * Boolean) or field (a String) and saves. Returns the page.
     */
    public static Dialog useSettingsPage(Activity a, Object... labelsAndValues) {
        SideMenuLayout drawer = find(a.getWindow().getDecorView(), SideMenuLayout.class);
        drawer.openDrawer(Gravity.START);
        idle();
        assertTrue(labelled(drawer, TextView.class, "Badge and panel settings").performClick());
        Dialog page = ShadowDialog.getLatestDialog();
        View form = page.getWindow().getDecorView();
        // Arguments come in label and value pairs: a Boolean sets a Switch, anything else is set
        // as an EditText's text.
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            String label = (String) labelsAndValues[i];
            if (labelsAndValues[i + 1] instanceof Boolean) labelled(form, Switch.class, label).setChecked((Boolean) labelsAndValues[i + 1]);
            else labelled(form, EditText.class, label).setText((String) labelsAndValues[i + 1]);
        }
        labelled(form, Button.class, "Save").performClick();
        // Frames are run after saving so that redraws caused by the save are done before any
        // assertion.
        idle();
        return page;
    }

    @Test
    public void settingsPageFromTheSideMenuStylesTheBadgeAndThePaintedPill() throws Throwable {
        MainActivity a = start();
        SideMenuLayout drawer = find(a.getWindow().getDecorView(), SideMenuLayout.class);
        TextView badge = drawer.planBadge;
        TextView track = find(a.getWindow().getDecorView(), TrackRowView.class).title;
        SharedPreferences prefs = a.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
        // The label's colour is what the badge must return to once the custom badge is off.
        int plainColor = labelBeside(badge).getCurrentTextColor();
        assertEquals("Premium Family", badge.getText().toString());
        // The main screen, which the drawer layout also holds: a plan-like label and a grey card.
        ViewGroup main = (ViewGroup) drawer.getChildAt(0);
        TextView label = new TextView(a);
        label.setText("Premium Family");
        // The same plan text and a grey card on the main screen must stay untouched by the hook.
        main.addView(label);
        main.addView(new Card(a), new LinearLayout.LayoutParams(200, 60));
        idle();

        Dialog page = useSettingsPage(a, "Custom plan badge", true, "Badge text", "VIP", "Colour, such as #FF3B30", "#FF3B30");
        // A valid save closes the page.
        assertFalse(page.isShowing());
        ViewGroup menu = (ViewGroup) labelled(drawer, TextView.class, "Settings and privacy").getParent();
        // The module's entry is appended last in the menu that holds "Settings and privacy".
        assertEquals("Badge and panel settings", ((TextView) menu.getChildAt(menu.getChildCount() - 1)).getText().toString());
        assertEquals("VIP", badge.getText().toString());
        assertEquals(WHITE, badge.getCurrentTextColor());
        GradientDrawable pill = (GradientDrawable) badge.getBackground();
        assertEquals(RED, pill.getColor().getDefaultColor());
        // A radius of at least half the height rounds the ends into a pill.
        assertTrue(pill.getCornerRadius() >= badge.getHeight() / 2f);
        // A track row whose title is a plan word is left alone.
        assertEquals("Family", track.getText().toString());
        assertNull(track.getBackground());
        assertEquals("Premium Family", label.getText().toString());
        assertNull(label.getBackground());
        assertTrue(prefs.getBoolean(PremiumDetector.PREFERENCE_PAID, false));

        // The drawer paints its grey header pill itself: drawn red with readable text while it
        // draws. The main screen's card keeps its grey.
        List<Object[]> drawn = new ArrayList<>();
        XC_MethodHook seen = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Paint is the last argument of both hooked signatures.
                Paint p = (Paint) param.args[param.args.length - 1];
                drawn.add(new Object[]{param.args[0], p.getColor(), p.getShader()});
            }
        };
        XposedBridge.hookMethod(Canvas.class.getDeclaredMethod("drawRoundRect", float.class, float.class, float.class, float.class, float.class, float.class, Paint.class), seen);
        XposedBridge.hookMethod(Canvas.class.getDeclaredMethod("drawText", String.class, float.class, float.class, Paint.class), seen);
        drawer.draw(new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888)));
        // Exactly three draws, in order: the card in grey, the pill in red, then the plan text in
        // white.
        assertEquals(3, drawn.size());
        assertEquals(GREY, drawn.get(0)[1]);
        assertEquals(RED, drawn.get(1)[1]);
        assertEquals("Premium Family", drawn.get(2)[0]);
        assertEquals(WHITE, drawn.get(2)[1]);

        useSettingsPage(a, "Gradient", true, "End colour", "#0000FF");
        pill = (GradientDrawable) badge.getBackground();
        assertArrayEquals(new int[]{RED, BLUE}, pill.getColors());
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, pill.getOrientation());
        drawn.clear();
        drawer.draw(new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888)));
        // With a gradient, the pill is drawn through a LinearGradient shader.
        assertTrue(drawn.get(1)[2] instanceof LinearGradient);

        // A colour that is not hex is refused, and nothing on the page is saved.
        page = useSettingsPage(a, "Custom plan badge", false, "Colour, such as #FF3B30", "red");
        // A colour that is not hex keeps the page open. Even the switch turned off is not saved,
        // so the badge still reads "VIP".
        assertTrue(page.isShowing());
        assertNotNull(labelled(page.getWindow().getDecorView(), TextView.class, "Not saved: colours are hex, such as #FF3B30"));
        assertEquals(RED, prefs.getInt(CustomPremiumBadgeHook.PREFERENCE_COLOR, 0));
        assertEquals("VIP", badge.getText().toString());
        page.dismiss();

        useSettingsPage(a, "Custom plan badge", false);
        // Turning the badge off restores the app's text and text colour and removes the
        // background.
        assertEquals("Premium Family", badge.getText().toString());
        assertEquals(plainColor, badge.getCurrentTextColor());
        assertNull(badge.getBackground());

        // The app showing "Free" sets the paid flag to false.
        drawer.showPlan("Free");
        assertFalse(prefs.getBoolean(PremiumDetector.PREFERENCE_PAID, true));
    }

    @Test
    public void restoreOnDisableShowsTheAppsLatestPlanNameAfterCustomTextAndReattach() throws Throwable {
        MainActivity a = start();
        SideMenuLayout drawer = find(a.getWindow().getDecorView(), SideMenuLayout.class);
        TextView badge = drawer.planBadge;
        int plainColor = labelBeside(badge).getCurrentTextColor();

        // Empty custom text: the app's plan name stays, the colours apply.
        useSettingsPage(a, "Custom plan badge", true, "Colour, such as #FF3B30", "#FF3B30");
        // Empty custom text keeps the app's plan name but still applies the colours.
        assertEquals("Premium Family", badge.getText().toString());
        assertEquals(RED, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());

        // The module's own setText(custom), then the view detached and attached again.
        useSettingsPage(a, "Badge text", "VIP");
        assertEquals("VIP", badge.getText().toString());
        ViewGroup row = (ViewGroup) badge.getParent();
        row.removeView(badge);
        row.addView(badge);
        idle();
        // Detaching the badge and attaching it again keeps the custom text.
        assertEquals("VIP", badge.getText().toString());

        // The app changes the plan while the custom text shows.
        drawer.showPlan("Premium Duo");
        // A plan change while custom text shows is kept hidden, and it is the text shown once the
        // badge is turned off.
        assertEquals("VIP", badge.getText().toString());

        useSettingsPage(a, "Custom plan badge", false);
        assertEquals("Premium Duo", badge.getText().toString());
        assertEquals(plainColor, badge.getCurrentTextColor());
        assertNull(badge.getBackground());
    }

    @Test
    public void candidateTextRules() {
        // Decorations around a plan name are allowed, and a plan name in another language counts.
        // Trailing padding of 17 spaces makes the text too long.
        assertTrue(CustomPremiumBadgeHook.isPlanBadgeCandidate("• Premium Family -", null));
        assertTrue(CustomPremiumBadgeHook.isPlanBadgeCandidate("Gratuit", null));
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeCandidate("Premium Family" + " ".repeat(17), null));
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeCandidate("Hello", null));
        // An empty custom text never makes an empty (decoration only) text a badge.
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeCandidate("•", app));

        // The custom text is recognised again, but never where it would hit the header, a
        // settings row or a colour string.
        for (String custom : new String[]{"VIP", "Your Premium", "Badge settings", "#FF0000"}) {
            app.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE).edit()
                    .putString(CustomPremiumBadgeHook.PREFERENCE_TEXT, custom).commit();
            // Case and surrounding spaces are ignored. Of these custom texts only "VIP" is
            // recognised, because the others would match the header, a settings row or a colour
            // string.
            assertEquals(custom, custom.equals("VIP"), CustomPremiumBadgeHook.isPlanBadgeCandidate(" " + custom.toLowerCase() + " ", app));
        }
    }

    /** A rounded card of the app's main screen, painted through the Canvas dispatch. */
    static class Card extends View {
        private final Paint paint = new Paint();

        Card(Context c) {
            super(c);
            paint.setColor(GREY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The card draws through Hooked.call, so hooks on Canvas.drawRoundRect see it as the
            // app's own drawing.
            Hooked.call(Hooked.method(Canvas.class, "drawRoundRect", float.class, float.class, float.class, float.class, float.class, float.class, Paint.class),
                    canvas, new Object[]{0f, 0f, 200f, 60f, 30f, 30f, paint}, null);
        }
    }

    /** A bottom bar of the app, by its class name. */
    static class BottomNavigationBar extends LinearLayout {
        BottomNavigationBar(Context c) {
            super(c);
        }
    }

    /** A screen selling plans, by its class name. */
    public static class PlanUpsellActivity extends Activity {
    }

    private static TextView inPlanRow(ViewGroup row, String plan) {
        Context c = row.getContext();
        TextView label = new TextView(c);
        label.setText("Your Premium");
        row.addView(label);
        TextView badge = new TextView(c);
        badge.setText(plan);
        row.addView(badge);
        return badge;
    }

    @Test
    public void viewRulesExcludeSalesScreensBarsAndRows() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The badge needs its plan label beside it. With a long tail, or alone in its row, it is
        // not a badge.
        assertTrue(CustomPremiumBadgeHook.isPlanBadgeView(inPlanRow(new LinearLayout(a), "Premium Family")));
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeView(inPlanRow(new LinearLayout(a), "Premium Family with a long tail")));
        LinearLayout lone = new LinearLayout(a);
        TextView plain = new TextView(a);
        plain.setText("Premium Family");
        lone.addView(plain);
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeView(plain));

        LinearLayout bar = new BottomNavigationBar(a);
        LinearLayout inBar = new LinearLayout(a);
        bar.addView(inBar);
        // Rows inside a bottom bar, a track row, an offer showing a price, or a plan-selling
        // activity are never badges, even when reached through a ContextWrapper.
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeView(inPlanRow(inBar, "Premium Family")));

        TrackRowView track = new TrackRowView(a, "Family", "David Guetta");
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeView(inPlanRow(track, "Premium Family")));

        LinearLayout offer = new LinearLayout(a);
        TextView price = new TextView(a);
        price.setText("€10.99/month");
        offer.addView(price);
        LinearLayout planRow = new LinearLayout(a);
        offer.addView(planRow);
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeView(inPlanRow(planRow, "Premium Family")));

        Activity upsell = Robolectric.buildActivity(PlanUpsellActivity.class).setup().get();
        assertFalse(CustomPremiumBadgeHook.isPlanBadgeView(inPlanRow(new LinearLayout(new ContextWrapper(upsell)), "Premium Family")));
    }

    @Test
    public void detectorTellsPaidFromFreeAndIgnoresTheRest() {
        SharedPreferences prefs = app.getSharedPreferences("SpotifyPlus", Context.MODE_PRIVATE);
        // A null context or text that is not a plan records nothing.
        PremiumDetector.onPlanBadgeDetected(null, "Free");
        PremiumDetector.onPlanBadgeDetected(app, "Hello");
        assertFalse(prefs.contains(PremiumDetector.PREFERENCE_PAID));

        PremiumDetector.onPlanBadgeDetected(app, "Premium Family");
        assertTrue(prefs.getBoolean(PremiumDetector.PREFERENCE_PAID, false));
        // A decorated free-plan name in another language sets the flag to false.
        PremiumDetector.onPlanBadgeDetected(app, "• Kostenlos •");
        assertFalse(prefs.getBoolean(PremiumDetector.PREFERENCE_PAID, true));

        // The user's own badge text, even when it reads like a plan, says nothing.
        prefs.edit().putString(CustomPremiumBadgeHook.PREFERENCE_TEXT, "Family").commit();
        // The custom text leaves the flag as it was, false from the line above.
        PremiumDetector.onPlanBadgeDetected(app, "Family");
        assertFalse(prefs.getBoolean(PremiumDetector.PREFERENCE_PAID, true));

        // A value of the wrong type stored under the paid key; the call only has to return without
        // throwing.
        prefs.edit().putString(PremiumDetector.PREFERENCE_PAID, "yes").commit();
        PremiumDetector.onPlanBadgeDetected(app, "Duo");
    }
}
