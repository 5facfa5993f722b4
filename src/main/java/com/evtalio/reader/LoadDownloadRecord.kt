/*
 * Fetches the download record for an owner and id from store.
 */
package com.evtalio.reader

internal suspend fun MangaAppController.loadDownloadRecord(
    owner: String,
    id: String,
): DownloadRecord? = store.download(owner, id)
