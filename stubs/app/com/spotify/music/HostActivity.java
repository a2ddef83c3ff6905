// Part of the music app stand-in: the base of its activities, whose lifecycle calls into
// android.app.Activity run through the Xposed stand-in's dispatch.
package com.spotify.music;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.lang.reflect.Method;

public class HostActivity extends ComponentActivity {
    private static final Method ON_CREATE = Hooked.method(Activity.class, "onCreate", Bundle.class);
    private static final Method ON_RESUME = Hooked.method(Activity.class, "onResume");
    private static final Method ON_DESTROY = Hooked.method(Activity.class, "onDestroy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Hooked.call(ON_CREATE, this, new Object[]{savedInstanceState}, a -> {
            super.onCreate((Bundle) a[0]);
            return null;
        });
    }

    @Override
    protected void onResume() {
        Hooked.call(ON_RESUME, this, new Object[0], a -> {
            super.onResume();
            return null;
        });
    }

    @Override
    protected void onDestroy() {
        Hooked.call(ON_DESTROY, this, new Object[0], a -> {
            super.onDestroy();
            return null;
        });
    }
}
