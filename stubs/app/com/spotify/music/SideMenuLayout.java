// Part of the music app stand-in: the main screen's side drawer, standing in for the app's
// obfuscated drawer layout, which the module finds by the strings its code uses. It holds the main
// content and a side pane (account header, the plan row with the plan badge beside "Your Premium",
// menu items), and paints the header's plan pill itself on its Canvas. dispatchDraw, drawChild and
// the Canvas calls run through the Xposed stand-in's dispatch.
package com.spotify.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class SideMenuLayout extends FrameLayout {
    private static final Method DISPATCH_DRAW = Hooked.method(SideMenuLayout.class, "dispatchDraw", Canvas.class);
    private static final Method DRAW_CHILD = Hooked.method(SideMenuLayout.class, "drawChild", Canvas.class, View.class, long.class);
    private static final Class<?>[] ROUND_RECT = {float.class, float.class, float.class, float.class, float.class, float.class, Paint.class};
    private static final Class<?>[] TEXT = {String.class, float.class, float.class, Paint.class};

    public final HostTextView planBadge;
    private final LinearLayout pane;
    private final View pillSlot;
    private final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String plan;
    private boolean open;

    /** Moves the activity's content into the drawer's main area, above a recently played track row. */
    public static SideMenuLayout install(Activity activity, String plan) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        while (content.getChildCount() > 0) {
            View home = content.getChildAt(0);
            content.removeViewAt(0);
            main.addView(home, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        main.addView(new TrackRowView(activity, "Family", "David Guetta"));
        SideMenuLayout drawer = new SideMenuLayout(activity, main);
        content.addView(drawer);
        drawer.showPlan(plan);
        return drawer;
    }

    public SideMenuLayout(Context context, View mainContent) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        // As in a drawer layout, the content has no layout gravity and the side pane has one.
        addView(mainContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

        pane = new LinearLayout(context);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setBackgroundColor(0xFF121212);
        pane.setVisibility(GONE);
        LinearLayout header = new LinearLayout(context);
        header.addView(new HostTextView(context, "Alex"));
        pillSlot = new View(context);
        header.addView(pillSlot, new LinearLayout.LayoutParams((int) (120 * dp), (int) (28 * dp)));
        pane.addView(header);
        pane.addView(new HostTextView(context, "View profile"));
        LinearLayout planRow = new LinearLayout(context);
        planRow.addView(new HostTextView(context, "Your Premium"));
        planBadge = new HostTextView(context, null);
        planBadge.setSingleLine(true);
        planRow.addView(planBadge);
        pane.addView(planRow);
        for (String item : new String[]{"What's new", "Listening stats", "Settings and privacy"}) {
            pane.addView(new HostTextView(context, item));
        }
        addView(pane, new LayoutParams((int) (280 * dp), LayoutParams.MATCH_PARENT, Gravity.START));

        pillPaint.setColor(0xFF3E3E3E);
        pillTextPaint.setColor(0xFFB3B3B3);
        pillTextPaint.setTextSize(12 * dp);
    }

    /** The account's plan, shown by the badge and the header's pill. */
    public void showPlan(String plan) {
        this.plan = plan;
        planBadge.setText(plan);
        invalidate();
    }

    public void openDrawer(int gravity) {
        // In a right-to-left layout START resolves to RIGHT and throws here although the pane is
        // START; DrawerLayout would open it.
        if (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) != Gravity.LEFT) {
            // DrawerLayout's message names the gravity, as in LEFT; this one prints the raw
            // number.
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        open = true;
        pane.setVisibility(VISIBLE);
    }

    /** Described as the app's own (compiled Kotlin) state class is. */
    @Override
    public String toString() {
        return "SideMenuLayout(mainLayoutConfig=" + getWidth() + "x" + getHeight() + ", drawerState=" + (open ? "open" : "closed") + ")";
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Hooked.call(DISPATCH_DRAW, this, new Object[]{canvas}, a -> {
            super.dispatchDraw((Canvas) a[0]);
            if (open && plan != null) drawPlanPill((Canvas) a[0]);
            return null;
        });
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return (Boolean) Hooked.call(DRAW_CHILD, this, new Object[]{canvas, child, drawingTime},
                a -> super.drawChild((Canvas) a[0], (View) a[1], (Long) a[2]));
    }

    private void drawPlanPill(Canvas canvas) {
        Rect r = new Rect(0, 0, pillSlot.getWidth(), pillSlot.getHeight());
        offsetDescendantRectToMyCoords(pillSlot, r);
        float radius = r.height() / 2f;
        canvasCall(canvas, "drawRoundRect", ROUND_RECT, (float) r.left, (float) r.top, (float) r.right, (float) r.bottom, radius, radius, pillPaint);
        float x = r.left + (r.width() - pillTextPaint.measureText(plan)) / 2f;
        float y = r.exactCenterY() - (pillTextPaint.ascent() + pillTextPaint.descent()) / 2f;
        canvasCall(canvas, "drawText", TEXT, plan, x, y, pillTextPaint);
    }

    /** A Canvas call through the dispatch, under the method that implements it for this canvas's class. */
    private static void canvasCall(Canvas canvas, String name, Class<?>[] types, Object... args) {
        for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Hooked.call(c.getDeclaredMethod(name, types), canvas, args, null);
                return;
            } catch (NoSuchMethodException ignored) {
            }
        }
    }
}
