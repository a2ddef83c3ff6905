// Part of the music app stand-in: the home screen's filter chip row, a Compose-like host view
// that draws its chips itself and describes them through getSemanticsOwner() (Semantics).
package com.spotify.music.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FilterChipRow extends View {
    /** One chip: its label, its bounds in this view's pixels, whether it is the selected filter. */
    public static final class Chip {
        public final String label;
        public final Rect bounds = new Rect();
        public boolean selected;

        public Chip(String label) {
            this.label = label;
        }
    }

    public final List<Chip> chips = new ArrayList<>();
    private final Semantics.Owner owner = new Semantics.Owner(this);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] window = new int[2];

    /** Lays the chips out in a row: 32dp tall, 7dp wide a letter, 8dp apart, from 12dp in, the first one selected. */
    public FilterChipRow(Context context, String... labels) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        text.setTextSize(14 * dp);
        int x = Math.round(12 * dp);
        for (String label : labels) {
            Chip chip = new Chip(label);
            int width = Math.round((20 + 7 * label.length()) * dp);
            chip.bounds.set(x, Math.round(12 * dp), x + width, Math.round(44 * dp));
            chips.add(chip);
            x += width + Math.round(8 * dp);
        }
        select(0);
    }

    public void select(int index) {
        for (int i = 0; i < chips.size(); i++) chips.get(i).selected = i == index;
        // Compose lays the row out again on a change of state, then draws it.
        requestLayout();
        invalidate();
    }

    public Semantics.Owner getSemanticsOwner() {
        return owner;
    }

    Semantics.Node semanticsTree() {
        getLocationInWindow(window);
        Semantics.Node root = new Semantics.Node(0, 0, getWidth(), getHeight(), window[0], window[1]);
        float dp = getResources().getDisplayMetrics().density;
        for (Chip chip : chips) {
            Rect b = chip.bounds;
            Semantics.Node node = new Semantics.Node(b.left, b.top, b.right, b.bottom, window[0], window[1]);
            node.config.set(Semantics.SELECTED, chip.selected);
            node.config.set(Semantics.TEXT, chip.label);
            // The label inside the chip: its own node, one 16dp line, too small to be a pill.
            Semantics.Node label = new Semantics.Node(b.left + 10 * dp, b.exactCenterY() - 8 * dp,
                    b.right - 10 * dp, b.exactCenterY() + 8 * dp, window[0], window[1]);
            label.config.set(Semantics.TEXT, chip.label);
            node.children.add(label);
            root.children.add(node);
        }
        return root;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        for (Chip chip : chips) {
            Rect b = chip.bounds;
            // The selected chip is filled; the others are outlined, for glass to show through.
            fill.setStyle(chip.selected ? Paint.Style.FILL : Paint.Style.STROKE);
            fill.setStrokeWidth(dp);
            fill.setColor(chip.selected ? 0xFF1ED760 : 0x66FFFFFF);
            canvas.drawRoundRect(b.left, b.top, b.right, b.bottom, b.height() / 2f, b.height() / 2f, fill);
            text.setColor(chip.selected ? 0xFF000000 : 0xFFFFFFFF);
            canvas.drawText(chip.label, b.left + 10 * dp, b.bottom - 11 * dp, text);
        }
    }
}
