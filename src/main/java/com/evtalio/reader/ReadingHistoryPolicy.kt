/*
 * Derives reading-history state from LibraryEntry records: it filters and orders recently read
 * entries, builds a short chapter label, and stamps resume positions on top of ChapterReadPolicy's
 * chapter bookkeeping. Every update keeps lastReadAt from going backwards by taking the larger of
 * the old and new times, with negative times treated as 0.
 */
package com.evtalio.reader

import java.math.BigDecimal
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object ReadingHistoryPolicy {
    /**
     * Captures the number after a chapter or episode keyword, so "Ch. 12.5" gives 12.5, and the
     * lookahead rejects numbers followed by a digit or a dot, so "ch 12.5.1" yields nothing.
     */
    private val numberedChapter = Regex(
        """(?:^|\b)(?:chapter|chap\.?|ch\.?|episode|ep\.?)\s*(\d+(?:\.\d+)?)(?![\d.])""",
        RegexOption.IGNORE_CASE,
    )
    private val bareNumber = Regex("(\\d+(?:\\.\\d+)?)")

    fun lastReadTime(entry: LibraryEntry): Long = entry.lastReadAt.coerceAtLeast(0L)

    /**
     * Entries never read are dropped, the newest come first, and equal times are ordered by manga
     * id so the order is stable.
     */
    fun recent(entries: List<LibraryEntry>): List<LibraryEntry> =
        entries.filter { lastReadTime(it) > 0L }
            .sortedWith(compareByDescending<LibraryEntry> { lastReadTime(it) }.thenBy { it.manga.id })

    fun chapterLabel(entry: LibraryEntry): String {
        // An entry that was never read gets an empty label.
        if (lastReadTime(entry) == 0L) return ""
        val chapter = entry.manga.chapters.firstOrNull { candidate ->
            (entry.resumeChapterId.isNotBlank() && candidate.id == entry.resumeChapterId) ||
                (entry.resumeChapterUrl.isNotBlank() && candidate.url == entry.resumeChapterUrl)
        }
        val rawTitle = entry.resumeChapterTitle.trim().ifBlank { chapter?.title.orEmpty().trim() }
        val url = entry.resumeChapterUrl.ifBlank {
            chapter?.url.orEmpty().ifBlank { entry.resumeChapterId }
        }
        val visibleNumber = MHubCatalogAliasPolicy.visibleNumber(
            MangaChapter(entry.resumeChapterId, rawTitle, url),
            entry.manga,
        )
        val titleNumber = numberedChapter.find(rawTitle)?.groupValues?.get(1)
            ?: bareNumber.matchEntire(rawTitle)?.groupValues?.get(1)
        // The alias policy's number wins, then a number in the title text, then the chapter's
        // stored number if it is finite and non-negative.
        val number = visibleNumber?.let { BigDecimal.valueOf(it) }
            ?: titleNumber?.let { BigDecimal(it) }
            ?: chapter?.number
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?.let { BigDecimal.valueOf(it) }
        // stripTrailingZeros with toPlainString turns 12.0 into "12" and avoids exponent forms
        // such as "1E+1".
        if (number != null) return number.stripTrailingZeros().toPlainString()
        val unavailable = setOf("", "", "", "")
        // With no number, the trimmed title is the label unless it is blank or its lowercase form
        // is in the excluded set.
        return rawTitle.takeIf {
            it.isNotBlank() && it.lowercase(Locale.ROOT) !in unavailable
        }.orEmpty()
    }

    fun recordRead(
        entry: LibraryEntry,
        chapter: MangaChapter,
        page: Int,
        offset: Float,
        readAt: Long,
    ): LibraryEntry {
        // ChapterReadPolicy updates the chapter bookkeeping first, and the resume fields are then
        // overwritten on its result.
        val localPosition = ChapterReadPolicy.recordPosition(entry, chapter, readAt)
        return localPosition.copy(
            resumeChapterId = chapter.id,
            resumeChapterUrl = chapter.url,
            resumeChapterTitle = chapter.title,
            page = page.coerceAtLeast(0),
            offset = offset.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f,
            updatedAt = readAt,
            lastReadAt = maxOf(lastReadTime(entry), readAt.coerceAtLeast(0L)),
        )
    }

    fun completeRead(entry: LibraryEntry, chapter: MangaChapter, readAt: Long): LibraryEntry {
        // Unlike recordRead, this leaves the resume chapter, page and offset as recordPosition
        // returns them and raises only lastReadAt.
        val localPosition = ChapterReadPolicy.recordPosition(entry, chapter, readAt, true)
        return localPosition.copy(
            lastReadAt = maxOf(lastReadTime(entry), readAt.coerceAtLeast(0L)),
        )
    }

    fun preserveReadTime(incoming: LibraryEntry, prior: LibraryEntry?): LibraryEntry {
        // A null prior contributes 0, so incoming's time wins, while an incoming 500 against a
        // prior 800 keeps 800.
        val mergedPosition = ChapterReadPolicy.merge(incoming, prior)
        return mergedPosition.copy(
            lastReadAt = maxOf(
                lastReadTime(incoming),
                prior?.let(::lastReadTime) ?: 0L,
            ),
        )
    }
}
