package com.dorsadex.spotifyplus.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dorsadex.spotifyplus.MainHook;
import com.spotify.music.MainActivity;
import com.spotify.music.R;
import com.spotify.music.home.FilterChipRow;
import com.spotify.music.home.HomeScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import de.robv.android.xposed.XposedLoader;

/**
 * Checks that the home screen puts a LiquidGlassDrawable lens behind each unselected filter chip,
 * and that the lenses track the chips as they change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFilterChipGlassTest {

    private ActivityController<MainActivity> app;
    private MainActivity main;
    private View container;
    private FilterChipRow row;

    @Before
    public void start() throws Throwable {
        // Lenses out of step re-record each other's frames without end (LiquidGlassDrawable's
        // pre-draw), so frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        // The hook is loaded before the activity is built, so the home screen is already hooked
        // when it is first created.
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        // The choreographer is paused, so the first layout and lens pass happen only when frames
        // are run here.
        frames();
        container = main.findViewById(R.id.filter_chips_container);
        // The HomeScreen sits three parents above the chips container.
        row = ((HomeScreen) container.getParent().getParent().getParent()).chipRow;
    }

    @Test
    public void homeScreenGetsLensesBehindTheUnselectedChips() {
        // Chip 0 starts selected, so the lenses cover chips 1 to 3 in order. After selecting chip
        // 2 they cover 0, 1 and 3.
        assertEquals(chipRects(row, 1, 2, 3), lensRects(container));
        for (View lens : lenses(container)) assertTrue(lens.getBackground() instanceof LiquidGlassDrawable);
        // The row, the container and the app bar are made transparent with no elevation, so
        // nothing is drawn over the glass.
        for (View v : new View[]{row, container, main.findViewById(R.id.app_bar)}) {
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) v.getBackground()).getColor());
            assertEquals(0f, v.getElevation(), 0f);
        }

        row.select(2);
        frame();
        assertEquals(chipRects(row, 0, 1, 3), lensRects(container));
    }

    @Test
    public void pillsAreUnselectedChipSizedNodesWithoutDuplicatesAtMostTwelve() {
        // A row 100 px tall leaves room for the second line of chips at top 50 with heights up to
        // 40.
        row.getLayoutParams().height = 100;
        row.requestLayout();
        row.chips.clear();
        chip(10, 10, 60, 32, false);   // a pill
        chip(12, 12, 60, 32, false);   // within 4 px of it: a duplicate
        chip(80, 10, 60, 20, false);   // under 24dp tall
        chip(80, 10, 60, 70, false);   // over 64dp tall
        chip(150, 10, 30, 40, false);  // narrower than 0.8 of its height
        chip(0, 10, 300, 40, false);   // wider than 92% of the row
        chip(-70, 10, 60, 32, false);  // scrolled out to the left
        chip(150, 50, 60, 32, true);   // selected
        chip(220, 10, 40, 30, false);  // a pill ...
        chip(216, 8, 60, 36, false);   // ... replaced by a wider one enclosing it
        chip(220, 50, 80, 40, false);  // a pill ...
        chip(230, 54, 50, 30, false);  // ... and a smaller one inside it, dropped
        frame();
        // Only chip 0, the enclosing chip 9 and the larger chip 10 survive, in chip order.
        assertEquals(chipRects(row, 0, 9, 10), lensRects(container));

        row.chips.clear();
        // There are 15 chips of 24x24 on two lines, 8 per line: x = i % 8 * 40 gives 0..280, and y
        // is 10 or 50. A height of exactly 24 still counts, and only the first 12 get lenses.
        for (int i = 0; i < 15; i++) chip(i % 8 * 40, 10 + i / 8 * 40, 24, 24, false);
        frame();
        assertEquals(chipRects(row, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), lensRects(container));
    }

    @Test
    public void lensesFollowMovedChipsAndGetNewGlassWhenResized() {
        List<View> lenses = lenses(container);
        Drawable[] glass = {lenses.get(0).getBackground(), lenses.get(1).getBackground(), lenses.get(2).getBackground()};
        // Chip 3 is also widened by 12 px. Moved chips keep their lens views and drawables, while
        // the resized one gets a new drawable.
        for (FilterChipRow.Chip c : row.chips) c.bounds.offset(-6, 0);
        row.chips.get(3).bounds.right += 12;
        frame();
        assertEquals(lenses, lenses(container));
        assertEquals(chipRects(row, 1, 2, 3), lensRects(container));
        assertSame(glass[0], lenses.get(0).getBackground());
        assertSame(glass[1], lenses.get(1).getBackground());
        assertNotSame(glass[2], lenses.get(2).getBackground());
        assertTrue(lenses.get(2).getBackground() instanceof LiquidGlassDrawable);

        row.chips.remove(3);
        frame();
        assertEquals(chipRects(row, 1, 2), lensRects(container));
        // A lens no longer needed is hidden as GONE and kept, so lenses() skips it.
        assertEquals(View.GONE, lenses.get(2).getVisibility());
    }

    @Test
    public void aRebuiltHomeScreenIsWatchedOnResumeAndTheOldOneLetGo() {
        // The HomeScreen is swapped for a new one at the same index. Pause and resume must pick up
        // the new one.
        HomeScreen old = (HomeScreen) container.getParent().getParent().getParent();
        ViewGroup feed = (ViewGroup) old.getParent();
        int at = feed.indexOfChild(old);
        feed.removeViewAt(at);
        HomeScreen rebuilt = new HomeScreen(main);
        feed.addView(rebuilt, at, old.getLayoutParams());
        app.pause().resume();
        row = rebuilt.chipRow;
        frame();
        assertEquals(chipRects(row, 1, 2, 3), lensRects(main.findViewById(R.id.filter_chips_container)));

        // The old row is no longer overridden, so a background set on it stays as set.
        old.chipRow.setBackgroundColor(0xFF2A2A2A);
        frame();
        assertEquals(0xFF2A2A2A, ((ColorDrawable) old.chipRow.getBackground()).getColor());
    }

    /**
     * Bounds are in row coordinates. chipRects adds the row's screen position.
     */
    private void chip(int left, int top, int width, int height, boolean selected) {
        FilterChipRow.Chip c = new FilterChipRow.Chip("x");
        c.bounds.set(left, top, left + width, top + height);
        c.selected = selected;
        row.chips.add(c);
    }

    private void frame() {
        // Requesting layout makes the chip changes get read on the next frames.
        row.requestLayout();
        frames();
    }

    private static void frames() {
        // Four frame delays are enough for layout plus the lens update while the choreographer is
        // paused.
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    private static List<Rect> chipRects(FilterChipRow row, int... indexes) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        List<Rect> out = new ArrayList<>();
        for (int i : indexes) {
            Rect r = new Rect(row.chips.get(i).bounds);
            r.offset(at[0], at[1]);
            out.add(r);
        }
        return out;
    }

    private static List<View> lenses(View container) {
        // The lenses live in the first child of the container's parent. Only visible ones are
        // counted, in child order.
        ViewGroup host = (ViewGroup) ((ViewGroup) container.getParent()).getChildAt(0);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i).getVisibility() == View.VISIBLE) out.add(host.getChildAt(i));
        }
        return out;
    }

    private static List<Rect> lensRects(View container) {
        List<Rect> out = new ArrayList<>();
        int[] at = new int[2];
        for (View lens : lenses(container)) {
            lens.getLocationOnScreen(at);
            out.add(new Rect(at[0], at[1], at[0] + lens.getWidth(), at[1] + lens.getHeight()));
        }
        return out;
    }
}
