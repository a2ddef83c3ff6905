// Part of the music app stand-in: its home screen, an app bar holding the filter chip row
// (ids app_bar and filter_chips_container from the stand-in's resources) over the feed.
package com.spotify.music.home;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.spotify.music.R;

public class HomeScreen extends LinearLayout {
    public final FilterChipRow chipRow;

    public HomeScreen(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF121212);
        float dp = getResources().getDisplayMetrics().density;
        FrameLayout appBar = new FrameLayout(context);
        appBar.setId(R.id.app_bar);
        appBar.setBackgroundColor(0xFF1F1F1F);
        appBar.setElevation(4 * dp);
        FrameLayout chipsContainer = new FrameLayout(context);
        chipsContainer.setId(R.id.filter_chips_container);
        chipsContainer.setBackgroundColor(0xFF242424);
        chipRow = new FilterChipRow(context, "All", "Music", "Podcasts", "Audiobooks");
        chipRow.setBackgroundColor(0xFF2A2A2A);
        chipsContainer.addView(chipRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(56 * dp)));
        appBar.addView(chipsContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(appBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The feed below: plain shelves of art.
        for (int color : new int[]{0xFF3D5AFE, 0xFFE91E63, 0xFF00BFA5}) {
            FrameLayout shelf = new FrameLayout(context);
            shelf.setBackgroundColor(color);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(120 * dp));
            lp.topMargin = Math.round(12 * dp);
            addView(shelf, lp);
        }
    }
}
