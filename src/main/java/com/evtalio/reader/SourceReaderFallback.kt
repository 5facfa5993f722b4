/*
 * Holds what is needed to read a MangaHub chapter in the website reader when the normal source
 * path cannot serve it, bound to one owner, endpoint and series. Instances come from confirmed,
 * which needs a SourceException flagged sourceReaderRequired whose chapter URL parses to the same
 * chapter, or from manual. chapterAt is the single URL parser used to compare chapters, and
 * savePosition moves a library entry's resume point within the same series.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceException
import java.net.URI

data class SourceReaderFallback private constructor(
    val owner: String,
    val endpoint: String,
    val mangaId: String,
    val title: String,
    val chapterTitle: String,
    private val initial: Chapter,
    val diagnostic: SupportReportContext,
    val confirmedRequired: Boolean,
) {
    val url: String get() = initial.url
    /**
     * Navigation only stays within the initial series: a chapter with a different slug, owner or
     * endpoint gives null.
     */
    fun chapter(owner: String, endpoint: String, url: String): Chapter? {
        if (this.owner != owner || this.endpoint != endpoint) return null
        val next = chapterAt(url) ?: return null
        return next.takeIf { it.series == initial.series }
    }
    fun chapterTitle(chapter: Chapter): String =
        if (chapter.url == initial.url) chapterTitle else chapter.label
    /**
     * A blank mangaId, as manual leaves it without a matching known title, never matches.
     */
    fun matchesTitle(manga: MangaTitle): Boolean =
        mangaId.isNotBlank() && manga.id == mangaId && initial.matchesTitleUrl(manga.url)

    // Returns the entry unchanged when it already resumes at this chapter, null when the chapter
    // belongs to another title or is locked, otherwise a copy resuming at the chapter.
    fun savePosition(
        entry: LibraryEntry,
        chapter: Chapter,
        now: Long,
    ): LibraryEntry? {
        if (!matchesTitle(entry.manga) || chapter.series != initial.series) return null
        // Comparing parsed chapters makes variants such as a trailing slash or an uppercase host
        // count as the same chapter.
        val matches = entry.manga.chapters.filter { chapterAt(it.url) == chapter }
        if (matches.any(MangaChapter::locked)) return null
        // Several matches sharing one id use it; differing ids or none fall back to stableId and
        // chapterTitle.
        val exactChapter = matches.distinctBy(MangaChapter::id).singleOrNull()
        // The resume chapter is found by id, else rebuilt from the stored URL when that URL is not
        // blank.
        val resume = entry.manga.chapters.firstOrNull { it.id == entry.resumeChapterId }
            ?: entry.resumeChapterUrl.takeIf(String::isNotBlank)
                ?.let { url -> MangaChapter(entry.resumeChapterId, entry.resumeChapterTitle, url) }
        // If the stored resume chapter, passed through MHubCatalogAliasPolicy.resolved, already
        // parses to this chapter, the entry is returned as is and keeps its page and offset.
        if (resume?.let { MHubCatalogAliasPolicy.resolved(it, entry.manga) }?.url?.let(::chapterAt) == chapter) return entry
        return entry.copy(
            resumeChapterId = exactChapter?.id ?: stableId(chapter.url),
            resumeChapterUrl = chapter.url,
            resumeChapterTitle = exactChapter?.title ?: chapterTitle(chapter),
            page = 0,
            offset = 0f,
            updatedAt = now,
        )
    }

    companion object {
        fun confirmed(
            owner: String,
            endpoint: String,
            manga: MangaTitle,
            chapter: MangaChapter,
            failure: Throwable,
            diagnostic: SupportReportContext,
        ): SourceReaderFallback? {
            val source = failure as? SourceException
            if (source?.sourceReaderRequired != true) return null
            // The failed chapter and the exception's chapterUrl must parse to the same chapter, or
            // no fallback is made.
            val parsed = chapterAt(chapter.url)
                ?.takeIf { chapterAt(source.chapterUrl.orEmpty()) == it }
                ?: return null
            // A blank title or the bare word "Chapter" is replaced by the parsed label, such as
            // "Chapter 12.5".
            val title = chapter.title.takeUnless {
                it.isBlank() || it.equals("Chapter", ignoreCase = true)
            } ?: parsed.label
            return SourceReaderFallback(
                owner,
                endpoint,
                manga.id,
                manga.title,
                title,
                parsed,
                diagnostic,
                confirmedRequired = true,
            )
        }

        fun manual(
            owner: String,
            endpoint: String,
            chapter: Chapter,
            knownTitle: MangaTitle?,
        ): SourceReaderFallback {
            // Title details are kept only when the known title's path is /manga/ plus this
            // chapter's slug; otherwise the name is "MangaHub".
            val known = knownTitle?.takeIf { chapter.matchesTitleUrl(it.url) }
            val title = known?.title ?: "MangaHub"
            return SourceReaderFallback(
                owner,
                endpoint,
                known?.id.orEmpty(),
                title,
                chapter.label,
                chapter,
                SupportReportContext(title, "MangaHub", chapter.label, chapter.url),
                confirmedRequired = false,
            )
        }

        // Path of a chapter page: series slug and chapter number (optionally fractional).
        private val route =
            Regex("""^/chapter/([a-z0-9][a-z0-9-]{0,199})/chapter-(\d{1,12}(?:\.\d{1,6})?)/?$""")
        private fun String.sourceUri(): URI? {
            // Overlong strings are rejected before parsing, and malformed URIs give null instead
            // of throwing.
            if (length > 4_096) return null
            val uri = runCatching { URI(this) }.getOrNull() ?: return null
            return uri.takeIf {
                it.scheme.equals("https", ignoreCase = true) &&
                    it.host.equals("mangahub.io", ignoreCase = true) &&
                    it.port in setOf(-1, 443) &&
                    it.rawUserInfo == null
            }
        }
        fun chapterAt(url: String): Chapter? {
            val uri = url.sourceUri() ?: return null
            val path = uri.rawPath ?: return null
            val match = route.matchEntire(path) ?: return null
            return Chapter(match.groupValues[1], match.groupValues[2])
        }
    }

    data class Chapter(val series: String, val number: String) {
        /**
         * This rebuilds the canonical form without a trailing slash, so it can differ from the URL
         * that was parsed.
         */
        val url get() = "https://mangahub.io/chapter/$series/chapter-$number"
        val label get() = "Chapter $number"
        fun matchesTitleUrl(url: String): Boolean =
            url.sourceUri()?.rawPath?.trimEnd('/') == "/manga/$series"
    }
}
