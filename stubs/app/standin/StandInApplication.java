// Stand-in for the device's surroundings under Robolectric: the application Robolectric makes for
// each test (robolectric.properties). It brings the stand-in servers up before any test code runs,
// so every HTTP client the module builds, whenever its class is first touched, trusts them.
package standin;

import android.app.Application;

import standin.server.StandInServer;

public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StandInServer.ensureStarted();
    }
}
