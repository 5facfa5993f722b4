/*
 * Writes saved reading progress into the in-memory library when the request is still current and
 * its context matches. It then refreshes the account sync status and schedules a sync.
 */
package com.evtalio.reader

internal fun MangaAppController.applyReaderProgress(
    current: () -> Boolean,
    request: ReaderProgressWrite,
    saved: LibraryEntry,
) {
    if (!current() || !readerProgressContextMatches(request)) return
    val existing = library.firstOrNull { it.manga.id == request.manga.id }
    val presented = request.present(existing, saved)
    // The reference check skips the rebuild when present() hands back the existing entry;
    // otherwise the matching item is swapped and the list is re-sorted newest first.
    if (presented != null && presented !== existing) {
        library = library
            .map { item -> if (item.manga.id == request.manga.id) presented else item }
            .sortedByDescending { item -> item.updatedAt }
    }
    refreshAccountSyncStatus()
    scheduleSync(false)
}
