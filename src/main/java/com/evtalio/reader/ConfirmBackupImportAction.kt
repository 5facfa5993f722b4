/*
 * Merges a backup into the owner's stored library on the IO dispatcher, then updates controller
 * state.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MangaAppController.confirmBackupImportAction(owner: String, backup: LibraryBackup) {
    val imported = withContext(Dispatchers.IO) { store.importBackup(owner, backup) }
    // The account may have changed during the import, so a stale result leaves the UI untouched.
    if (owner == accountId) {
        cancelBackupImport()
        refresh()
        scheduleSync()
        notice = "$imported titles merged. Existing downloads are kept. Local archives must be imported separately on a new phone."
    }
}
