/*
 * Fetches a title's details within 15 seconds and parses its chapters. It merges them into the
 * store only if that title is still open for the same account, then updates the reader's active
 * title.
 */
package com.evtalio.reader

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeout

import org.json.JSONArray

internal suspend fun hydrateReaderCatalogJob(owner: String, controller: MangaAppController, manga: MangaTitle) {
    try {
        val detail = withTimeout(15000L) { controller.engine.loadTitle(manga.url) }
        val chapters = (detail.optJSONArray("chapters") ?: JSONArray()).objects()
            .map(MangaChapter::fromJson)
        // An empty chapter list, a changed account or a closed or different title discards the
        // fetched detail.
        if (chapters.isNotEmpty() && owner == controller.accountId && controller.readerOpen && controller.activeTitle?.id == manga.id) {
            val entry = controller.store.mergeReleaseCatalog(owner, manga.id, manga.url, chapters, detail.optString("coverUrl"), System.currentTimeMillis(), detail.optBoolean("catalogComplete", true), detail.optString("seriesStatus"))
                ?: return
            controller.activeTitle = entry.manga
        }
    } catch (error: CancellationException) {
        // withTimeout's TimeoutCancellationException is also rethrown here. Other errors are
        // silently ignored.
        throw error
    } catch (_: Exception) {
    }

}
