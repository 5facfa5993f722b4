/*
 * Hands a chapter's pages and start page to the session preload, reporting each page's refresh
 * generation, or zero when none is recorded.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

private suspend fun preloadChapterPages(
    session: ReaderImageSession,
    pages: List<String>,
    startPage: Int,
    refreshGenerations: SnapshotStateMap<Int, Int>,
) {
    session.preloadChapter(pages, startPage) { pageIndex -> refreshGenerations[pageIndex] ?: 0 }
}
