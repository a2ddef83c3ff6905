// Stand-in for the Xposed framework's IXposedHookLoadPackage: the interface the framework calls
// for each app process it loads a module into.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
