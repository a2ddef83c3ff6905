// Part of the music app stand-in: its device picker, opened by the now-playing screen's "Devices"
// control as a small screen of its own, so it stays up after that screen has finished.
package com.spotify.nowplaying.musicinstallation;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.spotify.music.HostActivity;

public class DevicePickerActivity extends HostActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView devices = new ListView(this);
        devices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"This phone"}));
        devices.setOnItemClickListener((list, row, position, id) -> finish());
        setContentView(devices);
    }
}
