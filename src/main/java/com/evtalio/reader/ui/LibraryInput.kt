package com.evtalio.reader.ui

import com.evtalio.reader.LibraryEntry

// Equality is by list identity, not by content.
internal class LibraryInput(val entries: List<LibraryEntry>?) {
    override fun equals(other: Any?) =
        other is LibraryInput && entries === other.entries
    /**
     * Identity hash matches equals: a new list with equal content hashes differently.
     */
    override fun hashCode() = System.identityHashCode(entries)
}
