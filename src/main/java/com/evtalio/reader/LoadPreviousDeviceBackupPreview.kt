/*
 * Packs the local "device" library and its recently removed entries into a backup, previews
 * restoring it into the owner's library, and stages it marked as coming from the previous device.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MangaAppController.loadPreviousDeviceBackupPreview(owner: String) {
    val backup = withContext(Dispatchers.IO) {
        // Encoding and then decoding gives the same backup type that a file restore stages in
        // pendingBackup.
        val encoded = LibraryBackupCodec.encode(
            store.entries("device"),
            store.recentlyRemoved("device"),
        )
        LibraryBackupCodec.decode(encoded)
    }
    val preview = withContext(Dispatchers.IO) {
        LibraryMaintenancePolicy.backup(store.entries(owner), backup)
    }
    // A preview built for an owner who is no longer the active account is dropped.
    if (owner != accountId) return
    pendingBackup = backup
    pendingBackupOwner = owner
    backupFromPreviousDevice = true
    backupRestorePreview = preview
}
