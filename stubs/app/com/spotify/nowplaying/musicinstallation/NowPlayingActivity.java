// Part of the music app stand-in: its now-playing screen, under the class name the module compares.
// Shows the player's track and its native controls (each labelled by its content description):
// previous, play/pause, next, seek bar, shuffle, repeat, like, share, devices (its own picker
// screen) and close; for a music video, its video (a TextureView fed by the player's decoder
// surface) and "Switch to audio".
package com.spotify.nowplaying.musicinstallation;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.spotify.music.HostActivity;
import com.spotify.music.player.Player;
import com.spotify.music.player.Track;

public class NowPlayingActivity extends HostActivity {
    private Player player;
    private TextView title;
    private SeekBar seekBar;
    private Button playPause, shuffle, repeat, like, switchMode;
    private TextureView video;
    private boolean audioOnly;
    private final Runnable refresh = this::refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = Player.get(this);
        setMediaController(player.session().getController());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        root.addView(title);
        video = new TextureView(this);
        video.setContentDescription("Music video");
        video.setSurfaceTexture(new SurfaceTexture(0));
        root.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(180 * getResources().getDisplayMetrics().density)));
        switchMode = button(root, "Switch to audio", v -> { audioOnly = !audioOnly; refresh(); });
        seekBar = new SeekBar(this);
        seekBar.setContentDescription("Seek");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { player.seekTo(s.getProgress()); }
        });
        root.addView(seekBar);
        LinearLayout controls = new LinearLayout(this);
        controls.setContentDescription("Playback controls");
        root.addView(controls);
        button(controls, "Previous", v -> player.prev());
        playPause = button(controls, "Play or pause", v -> { if (player.isPlaying()) player.pause(); else player.play(); });
        button(controls, "Next", v -> player.next());
        shuffle = button(controls, "Shuffle", v -> player.setShuffle(!player.isShuffle()));
        repeat = button(controls, "Repeat", v -> player.setRepeat((player.getRepeat() + 1) % 3));
        like = button(controls, "Like", v -> player.setSaved(!player.isSaved()));
        button(controls, "Share", v -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, player.current().uri), "Share")));
        button(controls, "Devices", v -> startActivity(new Intent(this, DevicePickerActivity.class)));
        button(root, "Close", v -> finish());
        setContentView(root);
        player.addListener(refresh);
        refresh();
    }

    @Override
    protected void onDestroy() {
        player.removeListener(refresh);
        super.onDestroy();
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setContentDescription(label);
        b.setOnClickListener(onClick);
        parent.addView(b);
        return b;
    }

    private void refresh() {
        Track t = player.current();
        title.setText(t.title + " · " + t.artist);
        seekBar.setMax((int) t.durationMs);
        seekBar.setProgress((int) player.position());
        playPause.setText(player.isPlaying() ? "Pause" : "Play");
        shuffle.setText(player.isShuffle() ? "Shuffle on" : "Shuffle off");
        repeat.setText(new String[]{"Repeat off", "Repeat all", "Repeat one"}[player.getRepeat()]);
        like.setText(player.isSaved() ? "Liked" : "Like");
        video.setVisibility(t.video && !audioOnly ? View.VISIBLE : View.GONE);
        switchMode.setVisibility(t.video ? View.VISIBLE : View.GONE);
        switchMode.setText(audioOnly ? "Switch to video" : "Switch to audio");
        switchMode.setContentDescription(switchMode.getText());
    }
}
