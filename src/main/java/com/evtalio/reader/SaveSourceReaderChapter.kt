/*
 * Saves a chapter as the library reading position for a reader fallback and reports the outcome
 * through notice. Account and endpoint are checked inside the update and again after it, since
 * either can change while the IO work runs.
 */
package com.evtalio.reader

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MangaAppController.saveReaderChapter(fallback: SourceReaderFallback, chapter: SourceReaderFallback.Chapter) {
    try {
        var saved = false
        var changed = false
        // The update lambda sets saved and changed, which are read once withContext returns.
        withContext(Dispatchers.IO) {
            store.updateEntry(fallback.owner, fallback.mangaId) { entry ->
                if (fallback.owner != accountId || fallback.endpoint != apiBase) return@updateEntry entry
                val updated = fallback.savePosition(entry, chapter, System.currentTimeMillis()) ?: return@updateEntry entry
                saved = true
                changed = updated != entry
                updated
            }
        }
        if (fallback.owner != accountId || fallback.endpoint != apiBase) return
        // Sync is scheduled only when the entry really differs, even if another fallback is now
        // shown.
        if (changed) scheduleSync()
        if (sourceReaderFallback != fallback) return
        notice = if (changed) {
            "${fallback.chapterTitle(chapter)} saved as your library position."
        } else if (saved) {
            "This chapter is already saved as your library position."
        } else {
            "Could not save this chapter position. Check that this title is still in your library."
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is never reported as a save failure.
        throw error
    } catch (error: Exception) {
        if (sourceReaderFallback == fallback && fallback.owner == accountId && fallback.endpoint == apiBase) {
            notice = "Could not save this chapter position. Try again."
        }
    }
}
