// Stand-in for the Xposed framework's XC_LoadPackage: only the parameter object handed to
// IXposedHookLoadPackage.handleLoadPackage.
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
        public ApplicationInfo appInfo;
    }
}
