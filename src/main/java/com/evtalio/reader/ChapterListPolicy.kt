/*
 * Works out chapter numbers from titles, URL routes and stored values, then uses them to filter,
 * label and sort chapter lists. number() is the shared core: forTitle, label and ordered all call
 * it, and it calls publicNumber to read numbers from URL paths. The object holds no state beyond
 * precompiled regexes.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceRoutePolicy

import java.math.BigDecimal
import java.net.URI
import java.util.Locale

object ChapterListPolicy {
    /**
     * Captures a number at the start of a title, allowing spaces and an optional '#', so " #12.5
     * End" gives "12.5".
     */
    private val leadingNumber = Regex("""^\s*#?\s*(\d+(?:\.\d+)?)""")
    private val special = Regex("""\b(prologue|epilogue|special|extra|bonus|oneshot|one-shot)\b""", RegexOption.IGNORE_CASE)
    /**
     * Matches a segment such as chapter-12-5, whose two groups are joined as 12.5.
     */
    private val manhuaFractionRoute = Regex("""(?:^|/)chapter-(\d+)-(\d+)(?:/|$)""", RegexOption.IGNORE_CASE)
    private val mangaHubChapterRoute = Regex(
        """^/chapter/[a-z0-9][a-z0-9-]{0,199}/chapter-(\d+(?:\.\d+)?)/?$""",
        RegexOption.IGNORE_CASE,
    )
    private val mangaHubTitleRoute = Regex("""^/manga/([a-z0-9][a-z0-9-]{0,199})/?$""", RegexOption.IGNORE_CASE)

    /**
     * Reads a number from the URL path by host: a whole-fraction route for the two listed hosts,
     * only a full chapter route for the mangaHub host, otherwise SourceRoutePolicy.linkedNumber.
     * Any parse failure gives null.
     */
    private fun publicNumber(url: String): Double? = runCatching {
        val parsed = URI(url)
        val host = parsed.host?.lowercase(Locale.ROOT)?.removePrefix("www.")
        val manhua = if (host in setOf("manhuaplus.com", "manhuaplus.top")) {
            manhuaFractionRoute.find(parsed.path)?.let { match ->
                val whole = match.groupValues[1]
                val fraction = match.groupValues[2]
                "$whole.$fraction".toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }
            }
        } else null
        // This host never falls back to linkedNumber, so a path that does not match gives null.
        if (host == "mangahub.io") {
            mangaHubChapterRoute.matchEntire(parsed.path)?.groupValues?.get(1)?.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it >= 0 }
        } else {
            manhua ?: SourceRoutePolicy.linkedNumber(parsed)
        }
    }.getOrNull()

    private fun mangaHub(url: String): Boolean = runCatching {
        URI(url).host?.lowercase(Locale.ROOT)?.removePrefix("www.") == "mangahub.io"
    }.getOrDefault(false)

    fun forTitle(title: MangaTitle): List<MangaChapter> {
        // The list comes back unchanged for an unparseable URL, another host or a non-title path.
        val parsed = runCatching { URI(title.url) }.getOrNull() ?: return title.chapters
        if (!mangaHub(title.url)) return title.chapters
        val pathSlug = mangaHubTitleRoute.matchEntire(parsed.path)?.groupValues?.get(1)
            ?: return title.chapters
        // The slug is escaped so only chapters under this title's own path pass, e.g. slug
        // "one-piece" admits /chapter/one-piece/chapter-3/.
        val route = Regex(
            "^/chapter/${Regex.escape(pathSlug)}/chapter-\\d+(?:\\.\\d+)?/?$",
            RegexOption.IGNORE_CASE,
        )
        return title.chapters
            .filter { chapter ->
                runCatching {
                    val destination = URI(chapter.url)
                    mangaHub(chapter.url) &&
                        destination.scheme == "https" &&
                        destination.rawUserInfo == null &&
                        route.matches(destination.path)
                }.getOrDefault(false)
            }
            .groupBy { number(it) }
            .flatMap { it.value.filter { chapter -> publicNumber(chapter.url) == number(chapter) }.ifEmpty { it.value }.distinctBy(::number) }
    }

    /**
     * On the mangaHub host the title's leading number comes first. After that the order is URL
     * route, stored number, visibleNumber, then the leading title number. Numeric candidates must
     * be finite and non-negative.
     */
    fun number(chapter: MangaChapter): Double? =
        (if (mangaHub(chapter.url)) {
            leadingNumber.find(chapter.title)?.groupValues?.get(1)?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }
        } else {
            null
        })
            ?: publicNumber(chapter.url)
            ?: chapter.number?.takeIf { it.isFinite() && it >= 0 }
            ?: SourceRoutePolicy.visibleNumber(chapter.title)
            ?: leadingNumber.find(chapter.title)?.groupValues?.get(1)?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0 }

    fun label(chapter: MangaChapter): String {
        val parsed = number(chapter)
        // 12.0 prints "12", and 100.0 prints "100" rather than "1E+2".
        if (parsed != null) return BigDecimal.valueOf(parsed).stripTrailingZeros().toPlainString()
        // With no number, the first special keyword is capitalised ("ONE-SHOT" becomes
        // "One-shot"); otherwise the label is "Unnumbered".
        return special.find(chapter.title)?.value
            ?.lowercase(Locale.ROOT)
            ?.replaceFirstChar { it.uppercase(Locale.ROOT) }
            ?: "Unnumbered"
    }

    /**
     * The first occurrence of each id is kept. Numbered chapters come before unnumbered ones,
     * newest first by default. Ties keep input order.
     */
    fun ordered(chapters: List<MangaChapter>, latestFirst: Boolean = true): List<MangaChapter> {
        return chapters
            .distinctBy { it.id }
            .mapIndexed { index, chapter -> ListedChapter(chapter, index, number(chapter)) }
            .sortedWith { first, second ->
                when {
                    first.number == null && second.number != null -> 1
                    first.number != null && second.number == null -> -1
                    first.number != null && second.number != null -> {
                        val direction = if (latestFirst) second.number.compareTo(first.number) else first.number.compareTo(second.number)
                        if (direction != 0) direction else first.index.compareTo(second.index)
                    }
                    else -> first.index.compareTo(second.index)
                }
            }
            .map { it.chapter }
    }

    /**
     * Holds each chapter's input position for stable ties, and computes number() once per chapter.
     */
    private data class ListedChapter(val chapter: MangaChapter, val index: Int, val number: Double?)
}
