// Stand-in for the Xposed framework's XposedHelpers: the reflection helpers the module calls,
// done with plain Java reflection; hooks go into XposedBridge's table.
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    /** A null loader means the boot class loader, as in the framework. */
    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            // Here a null loader falls back to XposedBridge's own loader, unlike Xposed, which
            // uses the boot class loader.
            return Class.forName(className, false, classLoader != null ? classLoader : XposedBridge.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Hooks the method the class itself declares with exactly these parameter types; the callback comes last. */
    public static void findAndHookMethod(Class<?> cls, String name, Object... typesAndCallback) {
        if (typesAndCallback.length == 0 || !(typesAndCallback[typesAndCallback.length - 1] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) types[i] = (Class<?>) typesAndCallback[i];
        try {
            XposedBridge.hookMethod(cls.getDeclaredMethod(name, types), (XC_MethodHook) typesAndCallback[types.length]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(cls.getName() + "#" + name + Arrays.toString(types));
        }
    }

    public static Object callMethod(Object obj, String name, Object... args) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || !accepts(m.getParameterTypes(), args)) continue;
                m.setAccessible(true);
                try {
                    return m.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // Xposed wraps the thrown exception in its InvocationTargetError; this stub
                    // rethrows runtime exceptions and errors as they are.
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + name);
    }

    public static Object getObjectField(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + "#" + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> p) {
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == boolean.class) return Boolean.class;
        if (p == float.class) return Float.class;
        if (p == double.class) return Double.class;
        if (p == byte.class) return Byte.class;
        if (p == short.class) return Short.class;
        return Character.class;
    }
}
