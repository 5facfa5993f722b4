/*
 * Builds a health report by inspecting each completed download of an owner, optionally only for
 * one manga.
 */
package com.evtalio.reader

internal suspend fun checkDownloadedChaptersResult(
    controller: MangaAppController,
    owner: String,
    mangaId: String?,
): DownloadHealthReport {
    val downloads = controller.store.downloads(owner).filter { record ->
        record.state == "complete" && (mangaId == null || record.mangaId == mangaId)
    }
    return DownloadHealthReport(owner, downloads.map { record -> controller.files.inspect(owner, record) })
}
