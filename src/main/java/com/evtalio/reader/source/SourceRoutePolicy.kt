/*
 * Classifies a reader page URL as a chapter page or a title page, derives the title page address
 * and, where possible, a chapter number, and decides whether a link found on a page is a chapter
 * of a given title. resolve tries per-host path shapes in a fixed order and falls back to the
 * generic numeric pattern. Some hosts have chapter paths that carry no number, so the number comes
 * from the page's h1 or document title through visibleNumber. belongsToTitle mirrors those host
 * shapes for links, and linkedNumber pulls numbers from link paths, returning null for hosts whose
 * chapter paths lack them.
 */
package com.evtalio.reader.source

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

object SourceRoutePolicy {
    /**
     * chapter is true for a chapter page; number stays null when no finite, non-negative value was
     * found.
     */
    data class Route(val chapter: Boolean, val titleUrl: String, val number: Double? = null)

    // Generic fallback: a title path followed by /chapter/N or /chapter-N
    private val numeric = Regex("^(.*?)(?:/chapter/|/chapter-)([\\d.]+)(?:/|$)", RegexOption.IGNORE_CASE)
    /**
     * Matches "Chapter 7", "ch.12.5" or "Ch 3". The leading \b stops matches inside words such as
     * "march 3".
     */
    private val visibleChapter = Regex("""\b(?:chapter|ch\.?)\s*(\d+(?:\.\d+)?)""", RegexOption.IGNORE_CASE)
    private fun host(uri: URI) = uri.host.removePrefix("www.").lowercase(Locale.ROOT)
    /**
     * Rejects NaN, infinities and negatives. Strings like "1.2.3", which numeric's [\d.]+ can
     * capture, fail to parse and give null.
     */
    private fun number(value: String?) = value?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
    fun visibleNumber(value: String) = visibleChapter.find(value)?.groupValues?.get(1)?.let(::number)
    fun linkedNumber(link: URI): Double? = when {
        host(link) == "mangahub.io" -> Regex("""^/chapter/[a-z0-9][a-z0-9-]{0,199}/chapter-(\d+(?:\.\d+)?)/?$""", RegexOption.IGNORE_CASE)
            .matchEntire(link.path)?.groupValues?.get(1)?.let(::number)
        // These hosts are listed because their chapter link paths carry no usable number.
        host(link) in setOf("genztoons.org", "flamecomics.com", "flamecomics.xyz", "atsu.moe", "mangafire.to") -> null
        else -> Regex("""(?:/chapter[-/]|-chapter-)(\d+(?:\.\d+)?)(?:/|$)""", RegexOption.IGNORE_CASE)
            .find(link.path)?.groupValues?.get(1)?.let(::number)
    }
    /**
     * Resolves against the page, so a root-relative path keeps the page's scheme and host;
     * non-ASCII characters come out percent-encoded.
     */
    private fun absolute(path: String, page: URI) = page.resolve(path).toASCIIString()

    @Throws(URISyntaxException::class)
    private fun titleLink(doc: Document, page: URI, prefix: String): String? = doc.select("h1 a[href],.breadcrumb a[href],.breadcrumbs a[href],.c-breadcrumb a[href],a[rel=up]")
        .firstNotNullOfOrNull { SourceParser.safeUrl(it.attr("href"), page.toString())?.let { href -> val link = URI(href); href.takeIf { link.host == page.host && link.path.matches(Regex("^/$prefix")) } } }

    @Throws(URISyntaxException::class)
    fun resolve(page: URI, doc: Document): Route {
        val host = host(page)
        val path = page.path
        if (host in setOf("mangasushi.org", "gdscans.com", "mangack.com") && Regex("^/manga/[^/]+/?$").matches(path)) return Route(false, absolute("${path.trimEnd('/')}/", page))
        if (host in setOf("madarascans.net", "madarascans.com", "genztoons.org") && Regex("^/series/[^/]+/?$").matches(path)) return Route(false, absolute("${path.trimEnd('/')}/", page))
        // A second path segment marks a chapter. That segment is not read as a number, so the
        // number comes from the h1 first, then the document title.
        if (host in setOf("flamecomics.com", "flamecomics.xyz")) Regex("^/series/([^/]+)(?:/([A-Za-z0-9_-]+))?/?$").matchEntire(path)?.let { match ->
            val chapter = match.groupValues[2].isNotBlank()
            return Route(chapter, absolute("/series/${match.groupValues[1]}", page),
                if (chapter) visibleNumber(doc.selectFirst("h1")?.text().orEmpty()) ?: visibleNumber(doc.title()) else null)
        }
        if (host in setOf("madarascans.net", "madarascans.com")) {
            Regex("""^/(.+)-chapter-(\d+(?:\.\d+)?)/?$""").matchEntire(path)?.let { match ->
                val title = titleLink(doc, page, "series")?.trimEnd('/')?.plus("/")
                    ?: absolute("/series/${match.groupValues[1]}/", page)
                return Route(true, title, number(match.groupValues[2]))
            }
        }
        if (host == "asmotoon.com") {
            Regex("""^/(.+)-chapter-(\d+(?:\.\d+)?)/?$""").matchEntire(path)?.let { match ->
                return Route(true, absolute("/${match.groupValues[1]}", page), number(match.groupValues[2]))
            }
            // Reached only after the chapter shape failed, so a single-segment slug without
            // "-chapter-N" is taken as a title page.
            if (Regex("^/[^/]+/?$").matches(path)) return Route(false, absolute(path.trimEnd('/'), page))
        }
        // An optional volume segment is skipped: "/manga/foo/volume-2/chapter-10" gives title
        // "/manga/foo/" and number 10.
        if (host == "gdscans.com") Regex("^/manga/([^/]+)(?:/volume-[^/]+)?/chapter-(\\d+(?:\\.\\d+)?)/?$").matchEntire(path)?.let { match ->
            return Route(true, absolute("/manga/${match.groupValues[1]}/", page), number(match.groupValues[2]))
        }
        if (host == "genztoons.org") {
            if (Regex("^/chapter/[^/]+/?$").matches(path)) {
                // There is no path-based fallback here, so titleUrl is the empty string when no
                // breadcrumb link is found.
                val title = titleLink(doc, page, "series")?.trimEnd('/')?.plus("/").orEmpty()
                val chapter = visibleNumber(doc.selectFirst("h1")?.text().orEmpty()) ?: visibleNumber(doc.title())
                return Route(true, title, chapter)
            }
        }
        if (host == "mangasushi.org") Regex("^/manga/([^/]+)/chapter-(\\d+(?:\\.\\d+)?)/?$").matchEntire(path)?.let { match ->
            return Route(true, absolute("/manga/${match.groupValues[1]}/", page), number(match.groupValues[2]))
        }
        if (host == "mangack.com") Regex("^/chapter/(.+)-chapter-(\\d+(?:\\.\\d+)?)/?$").matchEntire(path)?.let { match ->
            val title = titleLink(doc, page, "manga")?.trimEnd('/')?.plus("/")
                ?: absolute("/manga/${match.groupValues[1]}/", page)
            return Route(true, title, number(match.groupValues[2]))
        }
        if (host == "atsu.moe") {
            if (Regex("^/manga/[^/]+/?$").matches(path)) return Route(false, absolute(path.trimEnd('/'), page))
            // The segments after /read/ are not parsed for a number; the first segment names the
            // title under /manga/.
            Regex("^/read/([^/]+)/([^/]+)/?$").matchEntire(path)?.let { match ->
                return Route(true, absolute("/manga/${match.groupValues[1]}", page),
                    visibleNumber(doc.selectFirst("h1")?.text().orEmpty()) ?: visibleNumber(doc.title()))
            }
        }
        if (host == "mangafire.to") Regex("^/title/([^/]+)(?:/(?:chapter/)?([^/]+))?/?$").matchEntire(path)?.let { match ->
            val chapter = match.groupValues[2].isNotBlank()
            return Route(chapter, absolute("/title/${match.groupValues[1]}", page),
                if (chapter) visibleNumber(doc.selectFirst("h1")?.text().orEmpty()) ?: visibleNumber(doc.title()) else null)
        }
        if (host == "mangahub.io") {
            Regex("^/chapter/([^/]+)/chapter-(\\d+(?:\\.\\d+)?)/?$").matchEntire(path)?.let { match ->
                return Route(true, absolute("/manga/${match.groupValues[1]}", page), number(match.groupValues[2]))
            }
            if (Regex("^/manga/[^/]+/?$").matches(path)) return Route(false, absolute(path.trimEnd('/'), page))
        }
        if (host == "vortexscans.org") {
            numeric.find(path)?.let { match ->
                return Route(true, absolute(match.groupValues[1].trimEnd('/'), page), number(match.groupValues[2]))
            }
            if (Regex("^/series/[^/]+/?$").matches(path)) return Route(false, absolute(path.trimEnd('/'), page))
        }
        // Paths under /read/ or /reader/, or containing "/chapter-" or "/chapter/" without a
        // number, still count as chapters with a null number. Without a numeric match, the page
        // itself is the title.
        val match = numeric.find(path)
        val chapter = match != null || Regex("""/(?:read|reader)/|/chapter[-/]""", RegexOption.IGNORE_CASE).containsMatchIn(path)
        val title = match?.let { SourceParser.safeUrl(it.groupValues[1], page.toString()) } ?: page.toString()
        return Route(chapter, title, match?.let { number(it.groupValues[2]) })
    }

    fun belongsToTitle(link: URI, title: URI, node: Element): Boolean {
        if (link.host != title.host) return false
        val host = host(title)
        val titlePath = title.path.trimEnd('/')
        if (titlePath.isEmpty()) return false
        if (host in setOf("flamecomics.com", "flamecomics.xyz")) return Regex(Regex.escape(titlePath)).matches(link.path)
        if (host in setOf("madarascans.net", "madarascans.com") && titlePath.startsWith("/series/"))
            // Only the last title segment is compared: title "/series/foo" accepts
            // "/foo-chapter-3/".
            return Regex("/${Regex.escape(titlePath.substringAfterLast('/'))}-chapter-\\d+(?:\\.\\d+)?/?$").matches(link.path)
        if (host == "asmotoon.com") return Regex("${Regex.escape(titlePath)}-chapter-\\d+(?:\\.\\d+)?/?$").matches(link.path)
        if (host == "gdscans.com") return Regex("${Regex.escape(titlePath)}(?:/volume-[^/]+)?/chapter-\\d+(?:\\.\\d+)?/?$")
            .matches(link.path)
        if (host == "mangack.com" && titlePath.startsWith("/manga/"))
            // Title "/manga/foo" accepts "/chapter/foo-chapter-4".
            return Regex("/chapter/${Regex.escape(titlePath.substringAfterLast('/'))}-chapter-\\d+(?:\\.\\d+)?/?$").matches(link.path)
        if (host == "mangahub.io" && titlePath.startsWith("/manga/"))
            return Regex("/chapter/${Regex.escape(titlePath.substringAfterLast('/'))}/chapter-\\d+(?:\\.\\d+)?/?$").matches(link.path)
        if (host == "atsu.moe" && titlePath.startsWith("/manga/"))
            return Regex("/read/${Regex.escape(titlePath.substringAfterLast('/'))}")
                .matches(link.path)
        if (host == "mangafire.to" && titlePath.startsWith("/title/"))
            // Any single segment under the title counts, with or without a "chapter/" step.
            return Regex("${Regex.escape(titlePath)}/(?:chapter/)?[^/]+/?$").matches(link.path)
        if (host == "genztoons.org" && titlePath.startsWith("/series/")) {
            // The link shape names no title, so membership is inferred from where the link element
            // sits in the page.
            if (!Regex("^/chapter/[^/]+/?$").matches(link.path)) return false
            // Chapter links only count inside a select option or a chapter list container
            if (node.tagName() == "option") return true
            // Ancestor ids and class names are compared in lowercase. "chapters_panel_scroll" is
            // accepted only as an id, and "eplister" only as a class.
            return node.parents().any {
                it.id().lowercase() in setOf("chapters", "chapter-list", "chapters-list", "chapterlist", "chapters_panel_scroll") ||
                    it.classNames().any { name -> name.lowercase() in setOf("chapters", "chapter-list", "chapters-list", "eplister", "chapterlist") }
            }
        }
        val match = numeric.find(link.path) ?: return false
        // Example: title "/comic/foo/" trims to "/comic/foo", and link "/comic/foo/chapter-3"
        // yields the same prefix, so it belongs.
        return match.groupValues[1].trimEnd('/') == titlePath
    }
}
