/*
 * Enqueues the given chapters as one store batch for the owner; DownloadNextUnread calls it on the
 * IO dispatcher.
 */
package com.evtalio.reader

internal class DownloadNextUnreadBatch(
    private val controller: MangaAppController,
    private val owner: String,
    private val manga: MangaTitle,
    private val chapters: List<MangaChapter>,
) {
    operator fun invoke() = controller.store.enqueueBatch(
        account = owner,
        manga = manga,
        chapters = chapters,
    )
}
