package com.evtalio.reader.source

import com.evtalio.reader.PublicationMetadata
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * The generic reading of a title or chapter page into the detection JSON (the same shape
 * source-detector.js returns in the browser): kind, url, titleUrl, title, source, coverUrl,
 * seriesStatus, chapters[], chapterUrl, chapterTitle, chapterNumber, locked, imageUrls[],
 * catalogComplete. Failures throw IllegalArgumentException or JSONException.
 */
object SourceParser {
    private const val MAX_HTML = 8 * 1024 * 1024
    private const val MAX_JSON = 2 * 1024 * 1024
    private const val MAX_URL = 4_096
    private const val MAX_PAGES = 500
    private const val MAX_CHAPTERS = 15_000

    /** Reader containers whose images are a chapter's pages; other images (logos, covers) are ignored. */
    private const val READER = ".reading-content, .read-container, #readerarea, .reader-area, .chapter-content, " +
        "#chapter-reader, .container-chapter-reader, [data-reader]"
    private val chapterLabel = Regex("""\s*[-–—|:]?\s*\b(?:chapter|ch\.)\s*\d.*$""", RegexOption.IGNORE_CASE)

    /**
     * [value] resolved against [base] as an absolute https address without user info or
     * fragment (the default port dropped), or null.
     */
    fun safeUrl(value: String, base: String): String? = runCatching {
        val raw = value.trim().replace(" ", "%20")
        if (raw.isEmpty() || raw.length > MAX_URL || raw.any { it.isISOControl() }) return null
        val uri = URI(base.trim().replace(" ", "%20")).resolve(URI(raw)).normalize()
        val host = uri.host
        if (!uri.scheme.equals("https", ignoreCase = true) || host.isNullOrBlank() || uri.rawUserInfo != null) return null
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        val path = uri.rawPath.orEmpty().ifEmpty { "/" }
        if (path.split('/').any { it == ".." }) return null
        "https://${host.lowercase(Locale.ROOT)}$port$path${uri.rawQuery?.let { "?$it" }.orEmpty()}"
            .takeIf { it.length <= MAX_URL }?.let { URI(it).toASCIIString() }
    }.getOrNull()

    fun parse(html: String, pageUrl: String): JSONObject {
        require(html.length <= MAX_HTML) { "The page exceeds the size limit." }
        val page = requireNotNull(safeUrl(pageUrl, pageUrl)) { "Use a valid HTTPS page address." }
        val doc = Jsoup.parse(html, page)
        val route = SourceRoutePolicy.resolve(URI(page), doc)
        val titleUrl = safeUrl(route.titleUrl, page) ?: page
        val chapters = chapters(doc, page, URI(titleUrl))
        val kind = when {
            route.chapter -> "chapter"
            chapters.isNotEmpty() -> "title"
            else -> "unknown"
        }
        val heading = (doc.selectFirst("h1")?.text()
            ?: doc.selectFirst("meta[property=og:title]")?.attr("content")
            ?: doc.title()).clean()
        val seriesTitle = if (route.chapter) {
            doc.select("a[href]").firstOrNull { sameAddress(it.attr("href"), page, titleUrl) && it.text().isNotBlank() }?.text()?.clean()
                ?: chapterLabel.replace(heading, "").clean()
        } else heading
        val current = chapters.firstOrNull { it.getString("url").trimEnd('/') == page.trimEnd('/') }
        val locked = route.chapter && doc.select("[data-locked=true]").any { it.closest("a, option") == null }
        val images = if (route.chapter && !locked) pages(doc, page) else emptyList()
        val cover = if (route.chapter) "" else (doc.selectFirst("meta[property=og:image]")?.attr("content")
            ?: doc.selectFirst(".summary_image img, .thumb img, [itemprop=image]")?.imageSource())
            ?.let { safeUrl(it, page) }.orEmpty()
        val number = route.number ?: current?.optDouble("number")?.takeIf { it.isFinite() }
        return JSONObject()
            .put("kind", kind)
            .put("url", page)
            .put("titleUrl", titleUrl)
            .put("title", seriesTitle.take(500))
            .put("source", URI(page).host.removePrefix("www."))
            .put("coverUrl", cover)
            .put("seriesStatus", PublicationMetadata.series(doc) ?: "")
            .put("chapters", JSONArray(chapters))
            .put("chapterUrl", if (route.chapter) page else "")
            .put("chapterTitle", if (route.chapter) current?.getString("title") ?: number?.let { "Chapter ${label(it)}" } ?: heading.take(500) else "")
            .put("chapterNumber", number)
            .put("locked", locked)
            .put("imageUrls", JSONArray(images))
            .put("catalogComplete", kind == "title")
            .put("detectorVersion", 2)
            .apply {
                when {
                    locked -> put("error", "This chapter is locked by the source. Open an accessible chapter.")
                    route.chapter && images.isEmpty() -> put("error", "No chapter pages were detected. Open this chapter in Browse, wait for it to load, then tap Detect.")
                }
            }
    }

    /** A same-site JSON page list the chapter page names with data-image-list, or null. */
    fun imageListEndpoint(html: String, pageUrl: String): String? {
        if (html.length > MAX_HTML) return null
        val page = safeUrl(pageUrl, pageUrl) ?: return null
        val raw = Jsoup.parse(html, page).selectFirst("[data-image-list]")?.attr("data-image-list") ?: return null
        return safeUrl(raw, page)?.takeIf { URI(it).host == URI(page).host }
    }

    /** [parse] with its pages taken from the image list: an array, or {images|pages: [...]}, of addresses or {url}. */
    fun parseWithImageList(html: String, pageUrl: String, imageList: String): JSONObject {
        require(imageList.length <= MAX_JSON) { "The page list exceeds the size limit." }
        val parsed = parse(html, pageUrl)
        val rows = when (val value = JSONTokener(imageList).nextValue()) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("images") ?: value.getJSONArray("pages")
            else -> throw IllegalArgumentException("The source page list is invalid.")
        }
        require(rows.length() in 1..MAX_PAGES) { "A chapter must contain 1–500 readable pages." }
        val page = parsed.getString("url")
        val urls = (0 until rows.length()).map { index ->
            val row = rows.get(index)
            requireNotNull(safeUrl((row as? JSONObject)?.optString("url") ?: row.toString(), page)) { "A source page address is unsupported." }
        }
        require(urls.distinct().size == urls.size) { "The source returned duplicate chapter pages." }
        parsed.remove("error")
        return parsed.put("imageUrls", JSONArray(urls))
    }

    /**
     * A manifest loaded again after an image was refused replaces [current] only when it is the
     * same readable chapter with the same number of pages.
     */
    fun acceptRefreshedManifest(current: JSONObject, refreshed: JSONObject): Boolean {
        fun chapterOf(manifest: JSONObject) = manifest.optString("chapterUrl").ifBlank { manifest.optString("url") }.let { safeUrl(it, it) }
        val chapter = chapterOf(current) ?: return false
        val pages = refreshed.optJSONArray("imageUrls") ?: return false
        if (chapterOf(refreshed) != chapter || refreshed.optBoolean("locked") || refreshed.optString("kind", "chapter") != "chapter") return false
        if (pages.length() != current.optJSONArray("imageUrls")?.length() || pages.length() !in 1..MAX_PAGES) return false
        val urls = (0 until pages.length()).map { safeUrl(pages.optString(it), chapter) ?: return false }
        return urls.distinct().size == urls.size
    }

    private fun chapters(doc: Document, page: String, title: URI): List<JSONObject> {
        val rows = linkedMapOf<String, JSONObject>()
        for (node in doc.select("a[href], option[value]")) {
            val url = safeUrl(if (node.tagName() == "option") node.attr("value") else node.attr("href"), page) ?: continue
            val link = URI(url)
            if (link.rawQuery != null || !SourceRoutePolicy.belongsToTitle(link, title, node)) continue
            val text = node.text().clean()
            val number = SourceRoutePolicy.linkedNumber(link) ?: SourceRoutePolicy.visibleNumber(text)
            val previous = rows[url]
            // Buttons such as "Read first" link to a chapter too; the row that names a number wins.
            if (previous != null && (previous.getString("title").any(Char::isDigit) || text.none(Char::isDigit))) continue
            rows[url] = JSONObject()
                .put("id", url)
                .put("url", url)
                .put("title", text.ifBlank { number?.let { "Chapter ${label(it)}" } ?: "Chapter" }.take(200))
                .put("number", number)
                .put("locked", node.attr("data-locked") == "true" || node.selectFirst("[data-locked=true]") != null)
                .put("releasedOn", PublicationMetadata.chapterDate(node))
            if (rows.size > MAX_CHAPTERS) throw IllegalArgumentException("This source chapter list exceeds the safety limit.")
        }
        return rows.values.sortedWith(compareBy(nullsLast()) { it.optDouble("number").takeIf(Double::isFinite) })
    }

    private fun pages(doc: Document, page: String): List<String> {
        val urls = doc.select(READER).flatMap { it.select("img") }
            .mapNotNull { image -> image.imageSource()?.let { safeUrl(it, page) } }
            .distinct()
        require(urls.size <= MAX_PAGES) { "This chapter exceeds the 500-page safety limit." }
        return urls
    }

    private fun Element.imageSource(): String? =
        listOf("data-src", "data-lazy-src", "data-original", "src").map { attr(it).trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("data:") }

    private fun sameAddress(href: String, page: String, target: String) = safeUrl(href, page)?.trimEnd('/') == target.trimEnd('/')

    private fun String.clean() = replace(Regex("\\s+"), " ").trim()

    private fun label(number: Double) = number.toString().removeSuffix(".0")
}
