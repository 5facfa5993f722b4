/*
 * Click handler that asks the controller to restore one removed entry, identified by its manga's
 * id.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.RemovedLibraryEntry

internal class RemovedLibraryRestoreAction(
    private val app: MangaAppController,
    private val removed: RemovedLibraryEntry
) : () -> Unit {
    override fun invoke() {
        app.restoreRemoved(removed.entry.manga.id)
    }
}
