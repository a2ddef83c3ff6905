// Part of the music app stand-in: a track row of the main screen, its title over its artist.
package com.spotify.music;

import android.content.Context;
import android.widget.LinearLayout;

public class TrackRowView extends LinearLayout {
    public final HostTextView title;

    public TrackRowView(Context context, String trackTitle, String artist) {
        super(context);
        setOrientation(VERTICAL);
        title = new HostTextView(context, trackTitle);
        addView(title);
        addView(new HostTextView(context, artist));
    }
}
