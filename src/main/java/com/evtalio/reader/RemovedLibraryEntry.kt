/*
 * Pairs a removed library entry with the time it was removed.
 */
package com.evtalio.reader

data class RemovedLibraryEntry(val entry: LibraryEntry, val removedAt: Long)
