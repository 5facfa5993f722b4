/*
 * Queues all the given eligible chapters of one title as a single download batch in the
 * controller's store for the owner.
 */
package com.evtalio.reader

internal class DownloadAllChaptersBatch(
    private val controller: MangaAppController,
    private val owner: String,
    private val resolved: MangaTitle,
    private val eligible: List<MangaChapter>,
) {
    /**
     * Null when the store queues nothing.
     */
    operator fun invoke(): DownloadBatch? =
        controller.store.enqueueBatch(owner, resolved, eligible)
}
