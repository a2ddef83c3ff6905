// Part of the music app stand-in: its main screen.
package com.spotify.music;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.spotify.music.auth.AuthSession;

public class MainActivity extends HostActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthSession.signIn();
        LinkActivity.declare(this);
        setContentView(new FrameLayout(this));
        SideMenuLayout.install(this, "Premium Family");
    }
}
