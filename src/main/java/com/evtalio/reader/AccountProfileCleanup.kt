/*
 * Erases one owner's local data on the IO dispatcher and returns true only if every step
 * succeeded. File work runs first as one unit: stop the owner's downloads, clear the download and
 * cover caches, then delete the owner's sample directory. The stores, the connector status cache
 * and preferences are then cleared in separate steps, so one failure does not skip the rest.
 */
package com.evtalio.reader

import android.content.Context
import com.evtalio.reader.source.DownloadEngine
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AccountProfileCleanup {
  suspend fun clear(context: Context, owner: String, endpoint: String): Boolean =
    withContext(Dispatchers.IO) {
      // Not inside runCatching, so a blank owner or "device" throws to the caller before anything
      // is removed.
      require(owner.isNotBlank() && owner != "device")
      // The first failing step here skips the remaining file steps.
      val fileResult = runCatching {
        LocalStore(context).use { store ->
          val batches = store.batches(owner).map { it.id }
          val downloads = store.downloads(owner).map { it.id }
          DownloadService.stopDownloads(owner, batches, downloads)
        }
        DownloadEngine(context).clearOwner(owner)
        check(OfflineMangaCovers(context).clearOwner(owner))
        val root = File(context.noBackupFilesDir, "sample")
        // canonicalFile resolves "..", so an owner like "../x" fails the parent check below.
        val target = File(root, owner).canonicalFile
        // Only delete a direct child of the sample directory.
        check(target.parentFile == root.canonicalFile)
        check(target.deleteRecursively())
      }
      val results = listOf(
        runCatching { LocalStore(context).use { it.clearAccount(owner) } },
        runCatching { SupportReportStore(context).use { it.clearOwner(owner) } },
        runCatching { PersonalServerStore(context).clearOwner(owner) },
        runCatching { ReleaseAlertLedger(context).use { it.clearOwner(owner) } },
        runCatching {
          ConnectorStatusCache(AndroidConnectorStatusStorage(context)).clear(ConnectorStatusScope(owner, endpoint))
        },
        runCatching {
          val preferences = context.getSharedPreferences("evtalio-settings", Context.MODE_PRIVATE)
          val edit = preferences.edit()
          // Only keys prefixed "reader.<owner>." are removed; other settings stay.
          preferences.all.keys
            .filter { it.startsWith("reader.$owner.") }
            .forEach(edit::remove)
          // commit writes synchronously and returns false on failure, which check turns into a
          // failed result.
          check(edit.commit())
        }
      )
      fileResult.isSuccess && results.all { it.isSuccess }
    }
}
