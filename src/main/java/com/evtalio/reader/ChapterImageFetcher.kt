/*
 * Fetches chapter image bytes via a PersonalLibraryClient for the fixed account and server id.
 */
package com.evtalio.reader

internal class ChapterImageFetcher(
    private val service: DownloadService,
    private val account: String,
    private val serverId: String,
) {
    suspend fun fetch(url: String, referer: String?): ByteArray = PersonalLibraryClient(service).fetchImage(account, serverId, url)
}
