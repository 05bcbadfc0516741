/*
 * Stand-in for React Native's defaults package (see ../ReactNative.kt): the new-architecture entry
 * point keeps the release level that React Native loads with.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Unset until the app sets it; load() reads it. */
  @JvmStatic
  var releaseLevel: ReleaseLevel? = null

  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  @JvmStatic
  var fabricEnabled = false
    private set

  fun load() {
    loadedReleaseLevel = checkNotNull(releaseLevel)
    fabricEnabled = true
  }
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
