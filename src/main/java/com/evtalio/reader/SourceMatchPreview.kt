package com.evtalio.reader

/**
 * What a source change would keep: chapters whose number matches one target chapter, the rest,
 * and the page bookmarks carried over or dropped.
 */
data class SourceMatchPreview(
    val matchedChapters: Int,
    val unmatchedChapters: Int,
    val keptBookmarks: Int,
    val droppedBookmarks: Int,
)
