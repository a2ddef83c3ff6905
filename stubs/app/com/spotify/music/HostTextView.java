// Part of the music app stand-in: the app's text view. Its setText(CharSequence, BufferType), which
// every other setText reaches, and its onAttachedToWindow run through the Xposed stand-in's
// dispatch, as the framework's patched TextView methods would.
package com.spotify.music;

import android.content.Context;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Only these views reach TextView hooks; under Xposed every TextView would.
 */
public class HostTextView extends TextView {
    private static final Method SET_TEXT = Hooked.method(TextView.class, "setText", CharSequence.class, BufferType.class);
    private static final Method ON_ATTACHED = Hooked.method(TextView.class, "onAttachedToWindow");

    public HostTextView(Context context, CharSequence text) {
        super(context);
        setText(text);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        Hooked.call(SET_TEXT, this, new Object[]{text, type}, a -> {
            super.setText((CharSequence) a[0], (BufferType) a[1]);
            return null;
        });
    }

    @Override
    protected void onAttachedToWindow() {
        Hooked.call(ON_ATTACHED, this, new Object[0], a -> {
            super.onAttachedToWindow();
            return null;
        });
    }
}
