/*
 * Recognizes title pages on two hosts that use the Madara plugin, builds their AJAX chapter-list
 * URL, and merges the fetched chapter-list responses back into the title page for parsing.
 * endpoint checks the host, the path, a numeric manga id, a plugin script tag, and an inline manga
 * object that agrees with the page. parseTitle calls endpoint first as a gate. advertisedPages
 * reads a response's pagination so the caller knows how many pages to fetch. Length, page and
 * chapter limits bound every input.
 */
package com.evtalio.reader.source

import java.net.URI
import org.json.JSONObject
import org.jsoup.Jsoup

object WordPressTitleMetadata {
    private const val MAX_CHAPTERS = 15000
    /**
     * Caps the character length of any single page, and also of the title page plus all responses
     * combined in parseTitle.
     */
    private const val MAX_HTML = 8_388_608
    /**
     * Both endpoint's page argument and every advertised page number must lie in 1..250.
     */
    const val MAX_RESPONSE_PAGES = 250

    private val pluginScript = Regex(
        """\b(?:var|let|const)\s+manga\s*=\s*"""
    )
    private val pluginScriptPath = "/wp-content/plugins/madara-core/assets/js/script.js"

    // Builds the chapter-list AJAX URL for a supported Madara title page, or null if unsupported.
    fun endpoint(
        html: String,
        titleUrl: String,
        page: Int = 1,
    ): String? {
        if (
            html.length > MAX_HTML ||
            page !in 1..MAX_RESPONSE_PAGES
        ) return null
        val safeTitle = SourceParser.safeUrl(titleUrl, titleUrl) ?: return null
        val url = runCatching { URI(safeTitle) }.getOrNull() ?: return null
        val host = url.host.removePrefix("www.")
        if (host !in setOf("mangasushi.org", "gdscans.com")) return null
        if (!Regex("""^/manga/[^/]+/?$""").matches(url.path)) return null

        val document = Jsoup.parse(html, titleUrl)
        val mangaId = document.selectFirst("#manga-chapters-holder[data-id]")
            ?.attr("data-id")
            ?.takeIf { Regex("[0-9]{1,20}").matches(it) }
            ?: return null
        val confirmedPlugin = document.select("script[src]").any { script ->
            val source = SourceParser.safeUrl(script.attr("src"), titleUrl)
                ?.let(::URI) ?: return@any false
            source.host == url.host && source.path == pluginScriptPath
        }
        if (!confirmedPlugin) return null

        val metadata = document.select("script:not([src])").firstNotNullOfOrNull { script ->
            val data = script.data()
            val match = pluginScript.find(data) ?: return@firstNotNullOfOrNull null
            SourceJsonLiteral.objectAfter(data.substring(match.range.last + 1), "")
        } ?: return null
        // Compared as strings, so "0123" does not match "123".
        if (metadata.optString("manga_id") != mangaId) return null

        val source = metadata.optString("base_url")
            .let { SourceParser.safeUrl(it, titleUrl) }
            ?.let(::URI) ?: return null
        // base_url must share the title URL's scheme, authority and path (ignoring trailing
        // slashes) and carry no query, so the built URL stays on the title page itself.
        if (
            source.scheme != url.scheme ||
            source.rawAuthority != url.rawAuthority ||
            source.path.trimEnd('/') != url.path.trimEnd('/') ||
            source.rawQuery != null
        ) return null
        // Only gdscans.com is paged; for mangasushi.org any page but 1 yields null. For example,
        // gdscans page 3 gives ".../manga/x/ajax/chapters/3".
        val pageSuffix = if (host == "gdscans.com") page.toString() else {
            if (page != 1) return null
            ""
        }
        return "${source.scheme}://${source.rawAuthority}${source.path.trimEnd('/')}" +
            "/ajax/chapters/$pageSuffix"
    }

    fun advertisedPages(responseHtml: String): List<Int> {
        require(responseHtml.length <= MAX_HTML) {
            "The source chapter list exceeds the safety limit."
        }
        val pages = Jsoup.parse(responseHtml)
            .select(".listing-chapters_wrap .pagination [data-page]")
            .map { element ->
                element.attr("data-page").toIntOrNull()
                    ?.takeIf { page -> page in 1..MAX_RESPONSE_PAGES }
                    ?: throw IllegalArgumentException("The source chapter-list pagination exceeds the safety limit.")
            }
        // Returns 1 through the highest page found. Pages 2 and 5 give [1, 2, 3, 4, 5], and no
        // pagination gives [1]; a non-numeric or out-of-range value throws instead.
        return (1..(pages.maxOrNull() ?: 1)).toList()
    }

    fun parseTitle(
        html: String,
        titleUrl: String,
        responses: List<String>,
    ): JSONObject {
        // The URL itself is discarded; only the acceptance check for page 1 matters here.
        endpoint(html, titleUrl) ?: throw IllegalArgumentException(
            "This title does not advertise a supported chapter list."
        )
        require(
            responses.isNotEmpty() &&
                responses.size <= MAX_RESPONSE_PAGES
        ) { "The source chapter list is incomplete." }
        // Sums as Long so that many large responses cannot overflow Int.
        require(
            html.length.toLong() +
                responses.sumOf { page -> page.length.toLong() } <=
                MAX_HTML.toLong()
        ) { "The combined chapter list exceeds the safety limit." }
        // For example, three responses where one advertises page 5 are rejected.
        require(
            responses.size >=
                responses.maxOf { page -> advertisedPages(page).size }
        ) { "The source chapter list has more pages. Load the complete list before continuing." }
        val combined = Jsoup.parse(html, titleUrl)
        // Replaces the holder's contents with the responses so SourceParser finds the chapters in
        // place.
        combined.selectFirst("#manga-chapters-holder")?.html(
            responses.joinToString(separator = "\n")
        ) ?: error("The chapter list container is missing.")
        // The parse must yield a title with 1 to 15000 chapters.
        return SourceParser.parse(combined.outerHtml(), titleUrl).also { title ->
            val chapters = title.optJSONArray("chapters")?.length() ?: 0
            require(
                title.optString("kind") == "title" &&
                    chapters in 1..MAX_CHAPTERS
            ) { "The source did not deliver chapters for this title." }
        }
    }
}
