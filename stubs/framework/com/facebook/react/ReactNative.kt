/*
 * Stand-in for React Native's Android framework (com.facebook.react): the real one needs native
 * libraries and a JavaScript engine that this host lacks. It holds only the members the app calls,
 * joined the way the framework joins them; no JavaScript runs, so the host records the surfaces it
 * starts and the intents handed on to it, and takes no back press.
 */
package com.facebook.react

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(val context: Context, val packages: List<ReactPackage>) {
  /** The main component of every surface started, in order. */
  val startedComponents = mutableListOf<String>()
  var lastIntent: Intent? = null
    private set

  fun start(componentName: String) {
    startedComponents += componentName
  }

  fun onNewIntent(intent: Intent) {
    lastIntent = intent
  }

  /** With no JavaScript side to take it, a back press is left to the activity. */
  fun onBackPressed(): Boolean = false
}

/** The autolinked package list; no native module is linked here. */
class PackageList(val application: Application) {
  val packages: MutableList<ReactPackage> = mutableListOf()
}

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = DefaultNewArchitectureEntryPoint.load()
}

open class ReactActivityDelegate(
  protected val activity: ReactActivity,
  val mainComponentName: String?,
) {
  protected val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start(checkNotNull(mainComponentName))
  }

  open fun onNewIntent(intent: Intent): Boolean {
    reactHost.onNewIntent(intent)
    return true
  }

  open fun onBackPressed(): Boolean = reactHost.onBackPressed()
}
