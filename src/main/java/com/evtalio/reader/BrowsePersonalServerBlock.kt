/*
 * Fetches one page of titles from a personal server on the IO dispatcher and publishes it to the
 * controller's browse state.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun browsePersonalServerBlock(controller: MangaAppController, owner: String, page: Int, id: String, config: PersonalServerConfig) {
    val titles =
        withContext(Dispatchers.IO) {
            controller.personalClient.listTitles(
                config,
                page.coerceAtLeast(0),
            )
        }
    // Results are dropped if the controller's account changed during the fetch.
    if (owner == controller.accountId) {
        controller.personalTitles = titles
        controller.personalPage = page.coerceAtLeast(0)
        // A full page means more may follow; a shorter page ends paging.
        controller.personalHasMore = titles.size >= PersonalLibraryClient.PAGE_SIZE
        controller.selectedPersonalServer = id
    }
}
