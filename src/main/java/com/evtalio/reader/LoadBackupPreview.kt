/*
 * Reads a backup from a Uri and previews restoring it over the owner's stored entries, both on the
 * IO dispatcher.
 */
package com.evtalio.reader

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MangaAppController.loadBackupPreview(
    owner: String,
    uri: Uri,
) {
    val backup = withContext(Dispatchers.IO) { LibraryBackupReader(this@loadBackupPreview, uri)() }
    val preview = withContext(Dispatchers.IO) {
        LibraryMaintenancePolicy.backup(store.entries(owner), backup)
    }
    // The active account may change while the IO work runs; a result for another owner is dropped
    // instead of staged.
    if (owner != accountId) return
    pendingBackup = backup
    pendingBackupOwner = owner
    backupRestorePreview = preview
}
