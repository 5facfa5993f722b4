/*
 * Rewrites the stored entry through ChapterReadPolicy.markAll, stamping it with the current time.
 */
package com.evtalio.reader

internal class MarkAllChaptersUpdate(
    private val controller: MangaAppController,
    private val owner: String,
    private val mangaId: String,
    private val status: String
) {
    operator fun invoke() = controller.store.updateEntry(owner, mangaId) { current ->
        ChapterReadPolicy.markAll(current, status, System.currentTimeMillis())
    }
}
