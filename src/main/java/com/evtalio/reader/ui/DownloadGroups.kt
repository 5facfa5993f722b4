/*
 * Builds per-manga download groups and formats chapter labels and errors. groupMangaDownloads
 * merges downloads, batches and library entries by manga id, and sortDownloadChapters orders a
 * group's chapters by number. downloadChapterError uses downloadChapterLabel to rewrite the
 * chapter name in pause messages.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.ChapterListPolicy
import com.evtalio.reader.DownloadBatch
import com.evtalio.reader.DownloadRecord
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitleText

import java.net.URI

internal fun groupMangaDownloads(
    downloads: List<DownloadRecord>,
    batches: List<DownloadBatch>,
    library: List<LibraryEntry>
): List<MangaDownloadGroup> {
    val libraryById = library.associateBy { entry -> entry.manga.id }
    val downloadsByManga = downloads.groupBy { download -> download.mangaId }
    val batchesByManga = batches.groupBy { batch -> batch.mangaId }
    // Ids come from every download and every batch not in state "complete", so a manga with only
    // complete batches and no downloads gets no group.
    val mangaIds = (downloads.map { it.mangaId } +
        batches.filterNot { it.state == "complete" }.map { it.mangaId }).distinct()
    return mangaIds.map { mangaId ->
        val saved = libraryById[mangaId]?.manga
        // A missing number sorts as Double.MAX_VALUE, so unnumbered chapters come last, with ties
        // broken by queue order and then title.
        val chapters = downloadsByManga[mangaId].orEmpty().sortedWith(
            compareBy<DownloadRecord> { it.chapter.number ?: Double.MAX_VALUE }
                .thenBy { it.queueOrder }
                .thenBy { it.chapter.title }
        )
        val groupBatches = batchesByManga[mangaId].orEmpty()
        // The library URL wins, then the first sorted chapter's URL, or empty when there are no
        // chapters.
        val url = saved?.url ?: chapters.firstOrNull()?.chapter?.url.orEmpty()
        // Blank titles are skipped as the fallback moves from library, to records, to batches.
        val title = saved?.title?.trim()?.takeIf(String::isNotBlank)
            ?: chapters.firstNotNullOfOrNull { record -> record.mangaTitle.trim().takeIf(String::isNotBlank) }
            ?: groupBatches.firstNotNullOfOrNull { batch -> batch.mangaTitle.trim().takeIf(String::isNotBlank) }
            ?: "Untitled manga"
        val cleanTitle = MangaTitleText.cleanJoinedAlternate(title)
        // An unparsable URL, or one with no host, gives an empty source instead of throwing.
        val source = saved?.source
            ?: runCatching { URI(url).host.orEmpty() }.getOrDefault("")
        val coverUrl = saved?.coverUrl ?: ""
        MangaDownloadGroup(
            id = mangaId,
            title = cleanTitle,
            source = source,
            url = url,
            cover = coverUrl,
            chapters = chapters,
            batches = groupBatches
        )
    }
}

internal fun sortDownloadChapters(
    chapters: List<DownloadRecord>,
    latestFirst: Boolean
): List<DownloadRecord> {
    // latestFirst reverses only the numeric order, so numbers 1, 3 and none sort as 3, 1, none.
    val comparator = if (latestFirst) reverseOrder<Double>() else naturalOrder<Double>()
    return chapters.map { chapter -> chapter to ChapterListPolicy.number(chapter.chapter) }
        .sortedWith(
            // Chapters without a number always go last, whatever the direction.
            compareBy<Pair<DownloadRecord, Double?>, Double?>(nullsLast(comparator)) { (_, number) -> number }
        )
        .map { (record, _) -> record }
}

internal fun downloadChapterLabel(chapter: MangaChapter): String {
    val compact = ChapterListPolicy.label(chapter)
    // Otherwise the chapter's trimmed title is preferred, unless it is empty or just "Chapter" in
    // any case.
    if (compact.startsWith("Ch.")) return compact
    val original = chapter.title.trim()
    return original.takeIf { it.isNotEmpty() && !original.equals("Chapter", ignoreCase = true) }
        ?: compact
}

internal fun downloadChapterError(error: String, chapter: MangaChapter): String {
    val prefix = "Queue paused at ${chapter.title}: "
    // The message is rewritten only if it starts with the exact prefix built from the raw title.
    // For example, "Queue paused at X: timeout" becomes "Queue paused at <label>. timeout".
    return if (error.startsWith(prefix)) {
        "Queue paused at ${downloadChapterLabel(chapter)}. " + error.removePrefix(prefix)
    } else {
        error
    }
}
