/*
 * Loads one stored title from the personal client on the IO dispatcher, then adds it to the
 * controller.
 */
package com.evtalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addPersonalTitleBlock(controller: MangaAppController, owner: String, manga: MangaTitle) {
    val stored = withContext(Dispatchers.IO) { controller.personalClient.loadTitle(owner, manga.url) }
    // The add is skipped if the controller's account id no longer equals the owner the load was
    // made for.
    if (owner == controller.accountId) controller.addTitle(stored)
}
