// Stand-in for the Xposed framework's module loading: reads the module's assets/xposed_init,
// creates each entry class named there and calls handleLoadPackage for one app process.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import android.content.pm.ApplicationInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class XposedLoader {
    private XposedLoader() {
    }

    /** Loads the module for the app whose package, class loader and code (folder or jar) are given. */
    public static XC_LoadPackage.LoadPackageParam load(String packageName, ClassLoader appLoader, String appSourceDir) throws Throwable {
        XposedBridge.unhookAll();
        // The network the app process sees: the server stand-ins, up before any client is built.
        standin.server.StandInServer.ensureStarted();
        // The system's media routes the app process sees.
        com.spotify.music.player.RouteService.install(org.robolectric.RuntimeEnvironment.getApplication());
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = packageName;
        lpparam.classLoader = appLoader;
        lpparam.appInfo = new ApplicationInfo();
        lpparam.appInfo.packageName = packageName;
        lpparam.appInfo.sourceDir = appSourceDir;
        String init = new String(Files.readAllBytes(Paths.get("src/main/assets/xposed_init")), StandardCharsets.UTF_8);
        for (String line : init.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Xposed also takes zygote and resource hooks from xposed_init; here every entry must
            // be a load-package hook, or the cast throws.
            Object entry = Class.forName(line, true, XposedLoader.class.getClassLoader()).getDeclaredConstructor().newInstance();
            ((IXposedHookLoadPackage) entry).handleLoadPackage(lpparam);
        }
        return lpparam;
    }

    /** The folder or jar a class was loaded from, as an app's source path. */
    public static String codeRoot(Class<?> cls) throws Exception {
        String resource = cls.getName().replace('.', '/') + ".class";
        String url = cls.getClassLoader().getResource(resource).toString();
        if (url.startsWith("jar:file:")) return Paths.get(new java.net.URI(url.substring(4, url.indexOf("!/")))).toString();
        return Paths.get(new java.net.URI(url)).toString().replace(resource.replace('/', java.io.File.separatorChar), "");
    }
}
