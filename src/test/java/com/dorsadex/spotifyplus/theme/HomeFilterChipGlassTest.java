package com.dorsadex.spotifyplus.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dorsadex.spotifyplus.MainHook;
import com.spotify.music.MainActivity;
import com.spotify.music.R;
import com.spotify.music.home.FilterChipRow;
import com.spotify.music.home.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.robv.android.xposed.XposedLoader;

@RunWith(RobolectricTestRunner.class)
public class HomeFilterChipGlassTest {

    @Test
    public void homeScreenGetsLensesBehindTheUnselectedChips() throws Throwable {
        XposedLoader.load(MainHook.TARGET_PACKAGE, MainActivity.class.getClassLoader(), XposedLoader.codeRoot(MainActivity.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View container = main.findViewById(R.id.filter_chips_container);
        FilterChipRow row = ((HomeScreen) container.getParent().getParent().getParent()).chipRow;
        assertEquals(chipRects(row, 1, 2, 3), lensRects(container));
        for (View lens : lenses(container)) assertTrue(lens.getBackground() instanceof LiquidGlassDrawable);
        for (View v : new View[]{row, container, main.findViewById(R.id.app_bar)}) {
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) v.getBackground()).getColor());
            assertEquals(0f, v.getElevation(), 0f);
        }

        row.select(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chipRects(row, 0, 1, 3), lensRects(container));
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
