/*
 * Puts the host stand-ins in place at every Robolectric start of the app (each test, the start
 * command and the example): as on a device, the app's uid owns the files it creates (here, the uid
 * the JVM runs as), and the app's keystore begins empty.
 */
package land.orna.mobile.host

import com.sun.security.auth.module.UnixSystem
import java.security.Security
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowProcess

class AppHostPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowProcess.setUid(UnixSystem().uid.toInt())
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }
}
