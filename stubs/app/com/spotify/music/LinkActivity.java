// Part of the music app stand-in: the screen that opens the app's own links (ACTION_VIEW with a
// spotify: URI, as its manifest declares). It shows the page the link names: a radio, playlist,
// artist, album or track page, or the audio quality settings.
package com.spotify.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class LinkActivity extends HostActivity {
    private TextView page;

    /** The manifest's entry: this activity takes ACTION_VIEW of spotify: URIs. */
    public static void declare(Context context) {
        // Links resolve here only after this runs, unlike an installed app, whose manifest filter
        // holds from install.
        ComponentName cn = new ComponentName(context.getPackageName(), LinkActivity.class.getName());
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("spotify");
        try {
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new TextView(this);
        setContentView(page);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    /** The page's heading, then the URI it shows. */
    public CharSequence page() { return page.getText(); }

    private void open(Intent intent) {
        Uri uri = intent.getData();
        String s = uri == null ? "" : uri.toString();
        String heading = s.equals("spotify:settings:quality") || s.equals("spotify:lossless:settings-sheet:quality") ? "Audio quality"
                : s.startsWith("spotify:station:") ? "Radio"
                : s.startsWith("spotify:playlist:") ? "Playlist"
                : s.startsWith("spotify:artist:") ? "Artist"
                : s.startsWith("spotify:album:") ? "Album"
                : s.startsWith("spotify:track:") ? "Track" : "Page not found";
        page.setText(heading + "\n" + s);
    }
}
