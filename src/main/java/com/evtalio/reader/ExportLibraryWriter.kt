/*
 * Encodes the owner's library entries and recently removed titles into a backup, then writes it as
 * UTF-8 to the chosen document, replacing its contents.
 */
package com.evtalio.reader

import android.net.Uri

import kotlin.text.Charsets

internal fun exportLibraryWriter(controller: MangaAppController, owner: String, uri: Uri) { val backup = LibraryBackupCodec.encode(controller.store.entries(owner), controller.store.recentlyRemoved(owner))
    // Checked after encoding, so a switch of account aborts before anything is written.
    if (owner != controller.accountId) throw IllegalArgumentException("Library changed during export.")
    controller.context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(backup.toByteArray(Charsets.UTF_8)) }
        ?: throw IllegalStateException("Could not open the backup file.")
}
