/*
 * Hosts the React Native "main" component through Expo's delegate wrapper. Each launch or new
 * intent has its data URI passed through OrnaIncomingUriGuard before React sees it, so a rejected
 * URI reaches React as an intent with no data.
 */
package land.orna.mobile.beta

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // A non-null bundle means the activity is being recreated, so the old launch URI is dropped
    // rather than handled again.
    if (savedInstanceState != null) {
      intent.data = null
    }
    intent.data = OrnaIncomingUriGuard.sanitize(intent.dataString)
    SplashScreenManager.registerOnActivity(this)
    // Null is passed, so the framework restores no saved view state and only the sanitized intent
    // carries over.
    super.onCreate(null)
  }

  override fun onNewIntent(intent: Intent) {
    intent.data = OrnaIncomingUriGuard.sanitize(intent.dataString)
    // setIntent makes getIntent return the sanitized intent before super.onNewIntent hands it to
    // React.
    setIntent(intent)
    super.onNewIntent(intent)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled
      ) {}
    )

  /**
   * On Android 11 and below, root activities are moved to the background
   * instead of being finished.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
