/*
 * Loads one series from a personal server and returns its title with chapters attached. Any type
 * other than Komga takes the Kavita path: one call for series metadata, one for volumes. Komga
 * books are fetched in sorted pages of 500 until totalPages is reached.
 */
package com.evtalio.reader

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

suspend fun PersonalLibraryClient.loadTitleFor(
    serverConfig: PersonalServerConfig,
    remoteId: String,
): MangaTitle {
    val config = serverConfig.validated()
    PersonalLibraryProtocol.validId(remoteId)
    if (config.type != "Komga") {
        val series = json(config, "api/Series/$remoteId") as? JSONObject
            ?: error("Kavita returned invalid series metadata.")
        val title = PersonalLibraryProtocol.kavitaTitle(config, series)
        val volumes = json(
            config, "api/Series/volumes", mapOf("seriesId" to remoteId)
        ) as? JSONArray ?: error("Kavita returned invalid volume metadata.")
        val chapters = PersonalLibraryProtocol.kavitaChapters(config, volumes)
        require(chapters.size <= PersonalLibraryClient.MAX_CHAPTERS) { "This series exceeds the 15,000 chapter limit." }
        return title.copy(chapters = chapters)
    }
    val series = json(config, "api/v1/series/$remoteId") as? JSONObject
        ?: error("Komga returned invalid series metadata.")
    val title = PersonalLibraryProtocol.komgaTitle(config, series)
    val chapters = mutableListOf<MangaChapter>()
    var page = 0
    do {
        coroutineContext.ensureActive()
        val response = json(config, "api/v1/series/$remoteId/books", mapOf(
            "page" to page.toString(),
            "size" to "500",
            "sort" to "metadata.numberSort,asc",
        )) as? JSONObject ?: error("Komga returned invalid book metadata.")
        val books = response.optJSONArray("content") ?: JSONArray()
        val entries = books.objects()
        // The cap is checked before appending, so the list never exceeds MAX_CHAPTERS; with 14,800
        // collected, a page of 500 fails here.
        require(chapters.size + entries.size <= PersonalLibraryClient.MAX_CHAPTERS) {
            "This series exceeds the 15,000 chapter limit."
        }
        chapters += entries.map { PersonalLibraryProtocol.komgaChapter(config, it) }
        page += 1
        // page was already incremented, so with totalPages 3 the loop ends after page index 2; a
        // missing totalPages stops after one page.
        val hasMore = response.optInt("totalPages", 1) > page
        // An empty page before the last reported page is an error, not skipped.
        require(!hasMore || entries.isNotEmpty()) {
            "Komga returned an incomplete paginated book list."
        }
    } while (hasMore)
    // Chapters with duplicate ids keep their first occurrence.
    return title.copy(chapters = chapters.distinctBy { it.id })
}
