/*
 * Builds the Expo React host lazily from the autolinked package list. At startup it silences
 * media3 logging, sets the new-architecture release level and loads React Native before the Expo
 * lifecycle dispatcher gets onCreate. Configuration changes go to the same dispatcher.
 */
package land.orna.mobile.beta

import android.app.Application
import android.content.res.Configuration

import androidx.media3.common.util.Log

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Int.MAX_VALUE is above every media3 log level, so no media3 Log output is printed.
    Log.setLogLevel(Int.MAX_VALUE)
    // "STABLE" names an enum constant, and the catch falls back to that same value if valueOf
    // rejects the name.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
