/*
 * Reconciles MangaHub chapter records whose visible "#N" label, URL route and stored number
 * disagree, mapping stray aliases onto a single canonical chapter. Each check starts by parsing an
 * HTTPS mangahub.io URL, either the title's manga page, which yields its slug, or a chapter page
 * under that same slug, which yields the route number. A chapter counts as canonical only when its
 * route and stored number match and any label agrees with them. Resolving a chapter returns its
 * unique canonical match, its own copy or a newly built URL. Remapping a library entry builds one
 * lookup from old ids to canonical chapters and rewrites its resume point, bookmarks and chapter
 * states through it.
 */
package com.evtalio.reader

import com.evtalio.reader.source.MangaHubBrowserLoader
import java.math.BigDecimal
import java.net.URI
import java.util.Locale

object MHubCatalogAliasPolicy {
    // Labels where the chapter number was fused with a date, e.g. "#12 - Chapter 1203-05-2021".
    private val datedLabel = Regex(
        "^\\s*#\\s*(\\d{1,6})\\s*[-–—]\\s*Chapter\\s+" +
            "\\1(0[1-9]|1[0-2])-(?:0[1-9]|[12]\\d|3[01])-(?:19|20)\\d{2}\\s*$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The number must be followed by whitespace, the end, '-', ':' or an em dash, so "#12a" yields
     * no label.
     */
    private val visible =
        Regex("^\\s*#\\s*(\\d{1,12}(?:\\.\\d{1,6})?)(?=\\s|$|[-:—])")
    /**
     * Unlike the other patterns this one is case-sensitive, so an uppercase slug falls through to
     * returning the chapter unchanged.
     */
    private val downloadTitleRoute =
        Regex("^/chapter/([a-z0-9][a-z0-9-]{0,199})/chapter-\\d{1,12}(?:\\.\\d{1,6})?/?$")

    private fun slug(title: MangaTitle): String? = runCatching {
        val uri = URI(title.url)
        if (uri.scheme != "https" ||
            uri.host?.lowercase(Locale.ROOT)?.removePrefix("www.") != "mangahub.io" ||
            (uri.port != -1 && uri.port != 443) || uri.rawUserInfo != null
        ) return null
        Regex("^/manga/([a-z0-9][a-z0-9-]{0,199})/?$", RegexOption.IGNORE_CASE)
            .matchEntire(uri.path)?.groupValues?.get(1)
    }.getOrNull()

    /**
     * The path must carry this title's own slug and no query or fragment: for title /manga/foo,
     * /chapter/foo/chapter-12.5 gives 12.5, while /chapter/bar/chapter-12.5 gives null.
     */
    private fun route(chapter: MangaChapter, title: MangaTitle): Double? = runCatching {
        val titleSlug = slug(title) ?: return null
        val uri = URI(chapter.url)
        if (uri.scheme != "https" ||
            uri.host?.lowercase(Locale.ROOT)?.removePrefix("www.") != "mangahub.io" ||
            (uri.port != -1 && uri.port != 443) || uri.rawUserInfo != null ||
            uri.rawQuery != null || uri.rawFragment != null
        ) return null
        val number = Regex(
            "^/chapter/${Regex.escape(titleSlug)}/chapter-(\\d{1,12}(?:\\.\\d{1,6})?)/?$",
            RegexOption.IGNORE_CASE,
        ).matchEntire(uri.path)?.groupValues?.get(1)?.toDoubleOrNull()
        number?.takeIf { it.isFinite() && it >= 0.0 }
    }.getOrNull()

    private fun label(chapter: MangaChapter): Double? =
        visible.find(chapter.title)?.groupValues?.get(1)?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 }

    private fun canonical(chapter: MangaChapter, title: MangaTitle): Boolean {
        val number = route(chapter, title) ?: return false
        // A missing label passes because null != false, but a differing one fails: route 12,
        // number 12 and title "#13" is not canonical.
        return chapter.number == number && label(chapter)?.let { it == number } != false
    }

    internal fun visibleNumber(chapter: MangaChapter, title: MangaTitle): Double? =
        label(chapter)?.takeIf { route(chapter, title) != null }

    internal fun oldDateNumber(chapter: MangaChapter, title: MangaTitle): Double? {
        val match = datedLabel.matchEntire(chapter.title) ?: return null
        val number = match.groupValues[1]
        // Route chapter-12 with "#12 - Chapter 1203-05-2021" returns 1203.0 ("12" + "03").
        if (route(chapter, title) != number.toDouble()) return null
        return (number + match.groupValues[2]).toDouble()
    }

    internal fun downloadRequest(record: DownloadRecord, savedTitle: MangaTitle?): MangaChapter {
        val chapter = record.chapter
        // When no load URL comes back, the record's chapter is returned untouched.
        val url = MangaHubBrowserLoader.chapterUrlForLoad(chapter.url) ?: return chapter
        val stable = chapter.copy(url = url)
        // Without a saved title, a minimal one is rebuilt from the slug in the chapter path so
        // route() can still validate it.
        val title = savedTitle ?: run {
            val path = URI(url).rawPath
            val slug = downloadTitleRoute.matchEntire(path)?.groupValues?.get(1) ?: return chapter
            MangaTitle(
                id = record.mangaId,
                title = record.mangaTitle,
                url = "https://mangahub.io/manga/$slug",
                source = "MangaHub",
            )
        }
        return resolved(stable, title)
    }

    fun matches(old: MangaChapter, target: MangaChapter, title: MangaTitle): Boolean =
        route(old, title) != null && canonical(target, title) &&
            (old.id == target.id || old.url == target.url ||
                label(old)?.let { it == target.number } == true)

    fun resolved(chapter: MangaChapter, title: MangaTitle): MangaChapter {
        val routeNumber = route(chapter, title) ?: return chapter
        // The route number stands in for the label only when the chapter has no stored number;
        // otherwise an unlabelled chapter is left alone.
        val label = label(chapter)
            ?: routeNumber.takeIf { chapter.number == null } ?: return chapter
        val matches = title.chapters.filter { canonical(it, title) && it.number == label }
            .distinctBy { it.id }
        // Two distinct canonical chapters with that number are ambiguous, so nothing is changed.
        if (matches.size > 1) return chapter
        matches.singleOrNull()?.let { target ->
            return target.copy(locked = chapter.locked || target.locked)
        }
        if (routeNumber == label) return chapter.copy(number = label)
        // 12.50 becomes "12.5" and 12.0 becomes "12", so the built URL and title never carry
        // trailing zeros.
        val number = BigDecimal.valueOf(label).stripTrailingZeros().toPlainString()
        val url = "https://mangahub.io/chapter/${slug(title)}/chapter-$number"
        return MangaChapter(stableId(url), "Chapter $number", url, label, chapter.locked)
    }

    fun remap(
        entry: LibraryEntry,
        chapters: List<MangaChapter>,
        previous: List<MangaChapter> = emptyList(),
    ): LibraryEntry {
        // Fresh chapters are required because, without them, no target could be found.
        if (slug(entry.manga) == null || chapters.isEmpty()) return entry
        val byNumber = chapters.filter { canonical(it, entry.manga) }.groupBy { it.number }
        // The resume point is added as a chapter so it is mapped even when it is absent from both
        // lists.
        val candidates = entry.manga.chapters + previous +
            listOfNotNull(entry.resumeChapterUrl.takeIf { it.isNotBlank() }?.let { url ->
                MangaChapter(
                    entry.resumeChapterId.ifBlank { stableId(url) },
                    entry.resumeChapterTitle, url,
                )
            })
        val chapterMap = candidates.flatMap { chapter ->
            if (route(chapter, entry.manga) == null) return@flatMap emptyList()
            val target = label(chapter)?.let(byNumber::get)?.distinctBy { it.id }
                ?.singleOrNull()?.takeIf { matches(chapter, it, entry.manga) }
                ?: return@flatMap emptyList()
            // Each candidate is keyed both by its id and by the id derived from its URL, so either
            // form resolves.
            listOf(chapter.id to target, stableId(chapter.url) to target)
        }.groupBy({ it.first }, { it.second }).mapNotNull { (id, targets) ->
            targets.distinctBy { it.id }.singleOrNull()?.let { id to it }
        }.toMap()
        if (chapterMap.isEmpty()) return entry
        val resume = chapterMap[entry.resumeChapterId]
            ?: entry.resumeChapterUrl.takeIf { it.isNotBlank() }?.let { chapterMap[stableId(it)] }
        // Bookmarks look like "[saved:]<chapterId>:<rest>"; only the chapter id is replaced.
        fun mapped(raw: String): String? {
            // "saved:abc:3" with abc mapped to xyz becomes "saved:xyz:3"; a string with no id
            // before ':' stays as it is.
            val prefix = "saved:".takeIf(raw::startsWith).orEmpty()
            val remaining = raw.removePrefix(prefix)
            val separator = remaining.indexOf(':')
            if (separator <= 0) return null
            val target = chapterMap[remaining.substring(0, separator)] ?: return null
            return prefix + target.id + remaining.substring(separator)
        }
        // distinct() merges bookmarks that now point at the same chapter and page.
        return entry.copy(
            resumeChapterId = resume?.id ?: entry.resumeChapterId,
            resumeChapterUrl = resume?.url ?: entry.resumeChapterUrl,
            resumeChapterTitle = resume?.title ?: entry.resumeChapterTitle,
            pageBookmarks = entry.pageBookmarks.map { mapped(it) ?: it }.distinct(),
            chapterStates = entry.chapterStates.map { state ->
                chapterMap[state.chapterId]?.let {
                    state.copy(chapterId = it.id, number = it.number)
                } ?: state
            },
        )
    }
}
