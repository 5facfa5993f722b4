/*
 * Orders library entries by updatedAt, from newest to oldest.
 */
package com.evtalio.reader

import kotlin.comparisons.compareValues

class LocalStoreEntriesComparator : Comparator<LibraryEntry> {
    override fun compare(left: LibraryEntry, right: LibraryEntry): Int = compareValues(right.updatedAt, left.updatedAt)
}
