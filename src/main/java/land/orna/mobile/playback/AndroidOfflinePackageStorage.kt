package land.orna.mobile.playback

import android.content.Context
import android.system.Os

import java.io.File

fun createAndroidOfflinePackageStorage(context: Context): OfflinePackageStorage = try {
  val base = context.applicationContext.noBackupFilesDir.absoluteFile
  // Android creates noBackupFilesDir with mode 0771, and the platform takes only an owner-only base.
  Os.chmod(base.path, 0b111_000_000)
  OfflineRegistryStorage.acquire(
    File(base, "orna-offline-v1").canonicalPath,
    AndroidOfflinePlatform(base, File(base, "orna-offline-v1")),
  )
} catch (e: Exception) {
  // Any failure, including canonicalizing the path, becomes this one exception, and the cause is
  // not kept.
  throw IllegalStateException("Offline storage unavailable")
}
