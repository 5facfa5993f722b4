/*
 * Groups one owner's library entries into current items and history.
 */
package com.evtalio.reader

data class AnimeLibrary(
    val ownerId: String,
    val items: List<AnimeLibraryEntry>,
    val history: List<AnimeLibraryEntry>
)
