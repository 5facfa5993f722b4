/*
 * Bundles library entries and removed entries with an export time defaulting to zero.
 */
package com.evtalio.reader

data class LibraryBackup(
    val entries: List<LibraryEntry>,
    val removed: List<RemovedLibraryEntry> = emptyList(),
    val exportedAt: Long = 0,
)
