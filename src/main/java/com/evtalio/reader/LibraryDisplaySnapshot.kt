/*
 * Holds the pre-sorted card lists for a projection. `updating` marks a copy shown while a refresh
 * runs.
 */
package com.evtalio.reader

internal class LibraryDisplaySnapshot(
    val home: List<LibraryCardDisplay> = emptyList(),
    val recent: List<LibraryCardDisplay> = emptyList(),
    val alphabetical: List<LibraryCardDisplay> = emptyList(),
    val recentlyRead: List<LibraryCardDisplay> = emptyList(),
    val updating: Boolean = false
) {
    fun whileUpdating() = LibraryDisplaySnapshot(home, recent, alphabetical, recentlyRead, true)

    /**
     * Unknown sort names fall back to the home order. Any shelf other than "All" must match
     * `entry.status` exactly.
     */
    fun library(shelf: String, sort: String): List<LibraryCardDisplay> {
        val base = when (sort) {
            "Recently read" -> recentlyRead
            "Title A–Z" -> alphabetical
            else -> home
        }
        return if (shelf == "All") base else base.filter { it.entry.status == shelf }
    }
}
