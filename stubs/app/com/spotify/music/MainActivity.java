// Part of the music app stand-in: its main screen.
package com.spotify.music;

import android.os.Bundle;

import com.spotify.music.auth.AuthSession;
import com.spotify.music.home.HomeScreen;

public class MainActivity extends HostActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthSession.signIn();
        LinkActivity.declare(this);
        setContentView(new HomeScreen(this));
        SideMenuLayout.install(this, "Premium Family");
    }
}
