// Part of the music app stand-in: calls a hookable method through the Xposed stand-in's dispatch,
// as the real framework's patched method would run its hooks.
package com.spotify.music;

import java.lang.reflect.Method;

import de.robv.android.xposed.XposedBridge;

public final class Hooked {
    private Hooked() {
    }

    public static Method method(Class<?> cls, String name, Class<?>... types) {
        try {
            return cls.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object call(Method method, Object thisObject, Object[] args, XposedBridge.Original original) {
        try {
            return XposedBridge.invokeHooked(method, thisObject, args, original);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            // Checked throwables arrive wrapped here; Xposed rethrows them unchanged.
            throw new RuntimeException(t);
        }
    }
}
