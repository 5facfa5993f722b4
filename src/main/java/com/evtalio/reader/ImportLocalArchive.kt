/*
 * Copies an archive into local storage on the IO dispatcher and records it in LocalStore. If the
 * account is unchanged, it then refreshes, schedules a sync and shows a notice.
 */
package com.evtalio.reader

import android.net.Uri
import android.provider.OpenableColumns

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * NonCancellable keeps the copy and its store record from being interrupted once started.
 */
internal suspend fun importLocalArchive(owner: String, controller: MangaAppController, uri: Uri) { val title = withContext(NonCancellable + Dispatchers.IO) {
        val name = controller.context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }.orEmpty()
        val archives = LocalArchiveManager(controller.context)
        archives.importArchive(uri, owner, name).also { imported ->
            LocalStore(controller.context).use { it.putImportedArchive(owner, imported) }
        }
    }
    // If the account changed meanwhile, the archive stays recorded for its owner but the UI is not
    // touched.
    if (owner == controller.accountId) {
        controller.refresh(); controller.scheduleSync()
        controller.setNotice("${title.manga.title} imported for offline reading.")
    }

}
