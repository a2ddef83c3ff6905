// Part of the music app stand-in: stands in for the system's media session service, which
// Robolectric lacks. It links a MediaSession to its MediaController: the controller's transport
// calls and media keys reach the session's callback on the main looper, and the state the session
// publishes is what the controller reports.
package com.spotify.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

final class SessionLink {
    private SessionLink() {
    }

    static void link(MediaSession session, MediaSession.Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Class<?> binderType = Class.forName("android.media.session.ISessionController");
            Object binder = Proxy.newProxyInstance(binderType.getClassLoader(), new Class<?>[]{binderType}, (p, m, a) -> {
                Runnable r = null;
                switch (m.getName()) {
                    case "play": r = callback::onPlay; break;
                    case "pause": r = callback::onPause; break;
                    case "next": r = callback::onSkipToNext; break;
                    case "previous": r = callback::onSkipToPrevious; break;
                    case "seekTo": r = () -> callback.onSeekTo((Long) a[1]); break;
                    case "playFromUri": r = () -> callback.onPlayFromUri((Uri) a[1], (Bundle) a[2]); break;
                    case "playFromMediaId": r = () -> callback.onPlayFromMediaId((String) a[1], (Bundle) a[2]); break;
                    case "sendCustomAction": r = () -> callback.onCustomAction((String) a[1], (Bundle) a[2]); break;
                    case "sendMediaButton":
                        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]);
                        main.post(() -> callback.onMediaButtonEvent(key));
                        return true;
                    // Other calls, such as stop, fastForward or rewind, reach no callback here,
                    // unlike a real session, and get false, zero or null back.
                    default:
                        break;
                }
                if (r != null) main.post(r);
                Class<?> t = m.getReturnType();
                if (t == boolean.class) return false;
                if (t == long.class) return 0L;
                if (t == int.class) return 0;
                return null;
            });
            Field f = MediaController.class.getDeclaredField("mSessionBinder");
            f.setAccessible(true);
            f.set(session.getController(), binder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void publish(MediaSession session, PlaybackState state) {
        shadowOf(session.getController()).setPlaybackState(state);
    }

    static void publish(MediaSession session, MediaMetadata metadata) {
        shadowOf(session.getController()).setMetadata(metadata);
    }
}
