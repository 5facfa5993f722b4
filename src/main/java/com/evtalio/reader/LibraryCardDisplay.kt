/*
 * Immutable per-title library card holding its entry, chapter picks, display labels, unread count
 * and last-read time.
 */
package com.evtalio.reader

internal data class LibraryCardDisplay(
    val entry: LibraryEntry,
    val newChapter: MangaChapter?,
    val availableChapter: MangaChapter?,
    val chapterLabel: String,
    val resumeLabel: String,
    val unreadCount: Int,
    val lastReadAt: Long
)
