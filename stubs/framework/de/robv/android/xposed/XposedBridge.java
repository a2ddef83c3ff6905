// Stand-in for the Xposed framework's XposedBridge. The JVM cannot patch methods, so hooks are
// kept in a table, and the music app stand-in calls each hookable method through invokeHooked:
// before-hooks (which may change args or set a result), the original, then after-hooks.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    /** The original body of a hooked method, called with the (possibly changed) arguments. */
    public interface Original {
        Object call(Object[] args) throws Throwable;
    }

    private XposedBridge() {
    }

    /**
     * Xposed writes to the Android log; this stub prints to standard output instead.
     */
    public static void log(String text) {
        System.out.println("[Xposed] " + text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        // Xposed keeps callbacks ordered by priority and ignores a callback hooked twice; this
        // list keeps insertion order and runs a repeated callback twice.
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Hooks every method of that name that the class itself declares. */
    public static void hookAllMethods(Class<?> cls, String name, XC_MethodHook callback) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) hookMethod(m, callback);
        }
    }

    public static boolean isHooked(Member method) {
        List<XC_MethodHook> hooks = HOOKS.get(method);
        return hooks != null && !hooks.isEmpty();
    }

    /** Forgets every hook (a new process). */
    public static void unhookAll() {
        HOOKS.clear();
    }

    /** Runs a hooked method as the framework would; with a null original the method itself is invoked. */
    public static Object invokeHooked(Member method, Object thisObject, Object[] args, Original original) throws Throwable {
        List<XC_MethodHook> hooks = HOOKS.get(method);
        if (hooks == null || hooks.isEmpty()) return callOriginal(method, thisObject, args, original);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> ran = new ArrayList<>();
        for (XC_MethodHook hook : hooks) {
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable t) {
                log("before-hook of " + method.getName() + " threw: " + t);
                param.reset();
                continue;
            }
            ran.add(0, hook);
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                param.setResult(callOriginal(method, thisObject, param.args, original));
            } catch (Throwable t) {
                param.setThrowable(t);
            }
        }
        for (XC_MethodHook hook : ran) {
            Object result = param.getResult();
            Throwable thrown = param.getThrowable();
            try {
                hook.afterHookedMethod(param);
            } catch (Throwable t) {
                log("after-hook of " + method.getName() + " threw: " + t);
                if (thrown != null) param.setThrowable(thrown);
                else param.setResult(result);
            }
        }
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }

    private static Object callOriginal(Member method, Object thisObject, Object[] args, Original original) throws Throwable {
        if (original != null) return original.call(args);
        Method m = (Method) method;
        m.setAccessible(true);
        try {
            return m.invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
