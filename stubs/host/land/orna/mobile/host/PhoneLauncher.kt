/*
 * Stand-in for the phone's launcher, run by the start command under Robolectric. It does only the
 * host's part: Robolectric creates the manifest's application, the launcher starts the manifest's
 * MAIN/LAUNCHER activity with the first link as the launch intent's data, delivers the second link
 * (the first again when none is given) as a new intent, then presses back, and prints what the app
 * did at each step. RobolectricMain runs it for the start command.
 */
package land.orna.mobile.host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhoneLauncher {
    @Test
    fun start() {
        val links = System.getProperty(RobolectricMain.LINKS).split('\n').filter(String::isNotBlank)
        val application = RuntimeEnvironment.getApplication()
        val launch = checkNotNull(application.packageManager.getLaunchIntentForPackage(application.packageName))
        links.firstOrNull()?.let { launch.data = Uri.parse(it) }
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(activityClass, launch).setup()
        val activity = controller.get()
        val host = (application as ReactApplication).reactHost
        println("application: ${application.javaClass.name}, activity: ${activityClass.name}")
        println("launch link: ${links.firstOrNull() ?: "none"} -> kept: ${activity.intent.data ?: "none"}")
        println("component started: ${host.startedComponents.joinToString()}")
        val second = links.getOrNull(1) ?: links.firstOrNull()
        controller.newIntent(Intent(Intent.ACTION_VIEW, second?.let(Uri::parse)))
        println("new intent link: ${second ?: "none"} -> kept: ${activity.intent.data ?: "none"}, handed to React Native: ${host.lastIntent?.data ?: "none"}")
        activity.onBackPressed()
        println("back: ${if (activity.isFinishing) "activity finishing" else "activity kept"}")
    }
}
