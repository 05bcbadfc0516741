/* Stand-in for Expo's splash screen manager (see ../Expo.kt): it keeps the activity it was registered on. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
