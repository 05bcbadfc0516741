/*
 * Checks under Robolectric how MainApplication and MainActivity start up. The application silences
 * Media3 logging, sets React Native's release level before loading, and passes itself and its
 * configuration changes to Expo. The activity starts the "main" component through Expo's delegate
 * wrapper, filters launch and new-intent links through OrnaIncomingUriGuard, and handles Back
 * differently on each side of Android 11. Each activity comes from launch, which builds it with an
 * ACTION_VIEW intent carrying the link, or no data when the link is null, and runs setup, from a
 * saved state when one is given. The app's reactHost records started components and the last
 * intent, and the tests read these back.
 */
package land.orna.mobile.beta

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.media3.common.util.Log
import com.facebook.react.PackageList
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainAppTest {
  /**
   * Read on each use, so it always casts whatever application Robolectric currently holds.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * A null savedState gives a fresh start; a Bundle makes setup behave as a restore from saved
   * state.
   */
  private fun launch(link: String?, savedState: Bundle? = null) =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse)))
      .let { if (savedState == null) it.setup() else it.setup(savedState) }

  @Test
  fun startSilencesMedia3SetsReleaseLevelBeforeLoadingAndTellsExpo() {
    // A threshold of Int.MAX_VALUE means no Media3 log call is at or above the level, so all of
    // them are dropped.
    assertEquals(Int.MAX_VALUE, Log.getLogLevel())
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    assertEquals(PackageList(app).packages, app.reactHost.packages)
    assertSame(app.applicationContext, app.reactHost.context)
    // load() takes the level that is set when React Native loads.
    DefaultNewArchitectureEntryPoint.releaseLevel = null
    // Running onCreate again after clearing the level proves that this start, and no earlier one,
    // sets STABLE before loading.
    app.onCreate()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.loadedReleaseLevel)
  }

  @Test
  fun mainScreenStartsMainThroughExpoWrapperAndRestoredActivityStartsFresh() {
    val activity = launch("orna://open/1").get()
    assertSame(activity, SplashScreenManager.registeredActivity)
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(delegate.delegate is DefaultReactActivityDelegate)
    assertEquals(listOf("main"), app.reactHost.startedComponents)

    // A restored activity keeps no link data even though its intent carried one, yet it still
    // starts "main" again, so the host has two starts.
    val restored = launch("orna://open/1", Bundle()).get()
    assertNull(restored.intent.data)
    assertEquals(listOf("main", "main"), app.reactHost.startedComponents)
  }

  @Test
  fun launchLinkIsKeptOnlyWhenValid() {
    // An escape that decodes to complete UTF-8 is kept as given; "%C3" alone is a cut-off UTF-8
    // sequence, so the whole link is dropped.
    assertEquals(Uri.parse("orna://open/caf%C3%A9"), launch("orna://open/caf%C3%A9").get().intent.data)
    assertNull(launch("orna://open/%C3").get().intent.data)
  }

  @Test
  fun newIntentLinkIsCheckedBeforeSetIntent() {
    val controller = launch(null)
    // The host must receive the very intent the activity holds; an invalid link still arrives, but
    // with its data removed before setIntent.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("orna://next/%C3%A9")))
    assertEquals(Uri.parse("orna://next/%C3%A9"), controller.get().intent.data)
    assertSame(controller.get().intent, app.reactHost.lastIntent)
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("orna://next/%ZZ")))
    assertNull(controller.get().intent.data)
    assertNull(app.reactHost.lastIntent!!.data)
  }

  @Test
  fun backMovesRootTaskBackUpToAndroid11AndRunsDefaultAbove() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // R is API 30 (Android 11). The real level is put back in finally so later tests see it even
      // if an assertion fails.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val root = launch(null).get()
      // On R, Back on the task root moves the task back without finishing, while a non-root
      // activity finishes.
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)
      val child = launch(null).get()
      shadowOf(child).setIsTaskRoot(false)
      child.onBackPressed()
      assertTrue(child.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    val root = launch(null).get()
    // Above R, the same root activity finishes instead.
    root.onBackPressed()
    assertFalse(shadowOf(root).isTaskMovedToBack)
    assertTrue(root.isFinishing)
  }

  @Test
  fun configurationChangeReachesExpo() {
    val configuration = Configuration(app.resources.configuration)
    app.onConfigurationChanged(configuration)
    // assertSame shows Expo receives this exact object, not a copy.
    assertSame(configuration, ApplicationLifecycleDispatcher.configuration)
  }

  @Test
  fun guardRules() {
    val kept = listOf("orna://a/%C3%A9", "orna://a/%41b%20c", "orna://" + "a".repeat(2041), "orna://plain")
    kept.forEach { assertEquals(it, Uri.parse(it), OrnaIncomingUriGuard.sanitize(it)) }
    // The dropped cases are null, too long, a short escape, a bare "%", a non-hex digit, a cut-off
    // UTF-8 sequence, one broken by a plain byte, and a byte that cannot start UTF-8.
    val dropped = listOf(null, "orna://" + "a".repeat(2042), "orna://a/%4", "orna://a/%", "orna://a/%G1", "orna://a/%C3", "orna://a/%C3x%A9", "orna://a/%FF")
    dropped.forEach { assertNull(it, OrnaIncomingUriGuard.sanitize(it)) }
  }
}
