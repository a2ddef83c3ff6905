package com.dorsadex.spotifyplus.hooks;

import android.content.Context;

public class NowPlayingHeartHook {
    public static boolean performAddClick(Context context) {
        return false; // TODO(issue 6)
    }
}
