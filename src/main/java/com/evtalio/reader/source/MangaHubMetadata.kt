package com.evtalio.reader.source

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * MangaHub's public GraphQL API: the requests its pages make (the manga catalog, a chapter, a
 * manga's chapter list) and the reading of their answers, and of the same chapter answer when
 * mangahub-observer.js reports it from the website reader. Answers that do not fit throw
 * IllegalArgumentException or JSONException.
 */
object MangaHubMetadata {
    private const val ENDPOINT = "https://api.mghcdn.com/graphql"
    private const val ORIGIN = "https://mangahub.io"
    private const val IMAGES = "https://imgx.mghcdn.com/"
    private const val COVERS = "https://thumb.mghcdn.com/"
    private const val ACCESS_COOKIE = "mhub_access"
    private const val MAX_JSON = 2 * 1024 * 1024
    private const val MAX_PAGES = 500
    private const val MAX_CHAPTERS = 15_000
    private val titlePath = Regex("^/manga/([a-z0-9][a-z0-9-]{0,199})/?$")
    private val chapterPath = Regex("^/chapter/([a-z0-9][a-z0-9-]{0,199})/chapter-(\\d{1,12}(?:\\.\\d{1,6})?)/?$")
    private val accessValue = Regex("[A-Za-z0-9._~+/=-]{1,1024}")

    /** One JSON POST to the API; the x-mhub-access value comes from the cookie stored for [cookieOrigin]. */
    data class RequestSpec(val endpoint: String, val referer: String, val body: String, val cookieOrigin: String = ORIGIN)

    fun titleRequest(html: String, pageUrl: String): RequestSpec? {
        val slug = page(pageUrl)?.let { titlePath.matchEntire(it.rawPath) }?.groupValues?.get(1) ?: return null
        require(html.length <= SourceEngine.MAX_HTML_BYTES) { "The title page exceeds the size limit." }
        return query(pageUrl, "{manga(x:m01,slug:\"$slug\"){id,title,slug,status,image,author,latestChapter}}")
    }

    fun chapterRequest(html: String, pageUrl: String): RequestSpec? {
        val match = page(pageUrl)?.let { chapterPath.matchEntire(it.rawPath) } ?: return null
        require(html.length <= SourceEngine.MAX_HTML_BYTES) { "The chapter page exceeds the size limit." }
        return query(
            pageUrl,
            "{chapter(x:m01,slug:\"${match.groupValues[1]}\",number:${match.groupValues[2]}){id,title,mangaID,number,slug,date,pages,manga{id,title,slug,image,status}}}",
        )
    }

    fun chapterListRequest(html: String, pageUrl: String, mangaId: Int): RequestSpec? {
        if (slug(pageUrl) == null) return null
        require(mangaId > 0) { "The source manga id is invalid." }
        return query(pageUrl, "{chaptersByManga(mangaID:$mangaId){id,number,title,slug,date}}")
    }

    fun titleMangaId(catalog: String, pageUrl: String): Int {
        val manga = data(catalog).getJSONObject("manga")
        require(manga.optString("slug") == slug(pageUrl)) { "The source returned a different title." }
        return id(manga.opt("id"))
    }

    fun mangaId(chapter: String): Int = id(data(chapter).getJSONObject("chapter").opt("mangaID"))

    fun parseTitle(html: String, pageUrl: String, catalog: String, chapters: String): JSONObject {
        val slug = requireNotNull(page(pageUrl)?.let { titlePath.matchEntire(it.rawPath) }?.groupValues?.get(1)) { "Open a MangaHub title first." }
        val manga = data(catalog).getJSONObject("manga")
        require(manga.optString("slug") == slug) { "The source returned a different title." }
        val rows = data(chapters).getJSONArray("chaptersByManga")
        require(rows.length() in 1..MAX_CHAPTERS) { "The source did not deliver chapters for this title." }
        return title(manga, slug).put("catalogComplete", true).put("chapters", chapterRows(slug, rows))
    }

    fun parseChapter(html: String, pageUrl: String, chapter: String, chapterList: String?): JSONObject {
        val url = requireNotNull(page(pageUrl)?.toASCIIString()) { "Use a supported HTTPS MangaHub chapter address." }
        val match = requireNotNull(chapterPath.matchEntire(URI(url).rawPath)) { "Open a MangaHub chapter first." }
        val slug = match.groupValues[1]
        val number = match.groupValues[2].toDouble()
        val current = data(chapter).getJSONObject("chapter")
        require(current.optDouble("number", Double.NaN) == number) { "The source returned a different chapter." }
        val manga = current.getJSONObject("manga")
        require(manga.optString("slug") == slug) { "The source returned a different title." }
        val images = images(current.opt("pages"))
        val listed = chapterList?.let { chapterRows(slug, data(it).getJSONArray("chaptersByManga")) }
        val chapterUrl = chapterUrl(slug, number)
        return title(manga, slug)
            .put("kind", "chapter")
            .put("url", chapterUrl)
            .put("chapterUrl", chapterUrl)
            .put("chapterNumber", number)
            .put("chapterTitle", label(number, current.optString("title")))
            .put("imageUrls", JSONArray(images))
            .put("chapters", listed ?: JSONArray().put(row(chapterUrl, number, label(number, current.optString("title")), current.optString("date"))))
            .put("catalogComplete", listed != null)
            .put("coverUrl", cover(manga.optString("image")))
    }

    /**
     * The envelope mangahub-observer.js returns from the website reader: {observation: {reason},
     * data: <the API's chapter answer>}. Only a delivered, readable chapter passes.
     */
    fun parseBrowserChapter(raw: String, chapterUrl: String): JSONObject {
        require(raw.length <= MAX_JSON) { "Browser metadata exceeds the size limit." }
        val envelope = JSONObject(raw)
        require(envelope.optJSONObject("observation")?.optString("reason") == "chapter_metadata_observed") {
            "The source reader has not delivered this chapter."
        }
        val chapter = parseChapter("", chapterUrl, JSONObject().put("data", envelope.getJSONObject("data")).toString(), null)
        require(chapter.getJSONArray("imageUrls").length() > 0) { "The source has not made this chapter accessible." }
        return chapter.put("pagesComplete", true).put("browserObserved", true)
    }

    /** The access token MangaHub issued in its cookie, or null when none is stored. */
    fun issuedAccessCookie(cookie: String?): String? = cookie.orEmpty().split(';')
        .map { it.trim() }
        .firstOrNull { it.substringBefore('=') == ACCESS_COOKIE }
        ?.substringAfter('=')
        ?.takeIf { accessValue.matches(it) }

    /** MangaHub's headers and cookie value may go only to its API endpoint. */
    fun maySendAccessHeader(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.host == "api.mghcdn.com" && uri.port in setOf(-1, 443) &&
            uri.rawUserInfo == null && uri.rawPath == "/graphql" && uri.rawQuery == null && uri.rawFragment == null
    }.getOrDefault(false)

    private fun page(pageUrl: String): URI? = SourceParser.safeUrl(pageUrl, pageUrl)?.let(::URI)
        ?.takeIf { it.host.lowercase(Locale.ROOT).removePrefix("www.") == "mangahub.io" && it.port == -1 }

    private fun slug(pageUrl: String): String? = page(pageUrl)?.rawPath?.let { path ->
        (titlePath.matchEntire(path) ?: chapterPath.matchEntire(path))?.groupValues?.get(1)
    }

    private fun query(pageUrl: String, query: String) =
        RequestSpec(ENDPOINT, requireNotNull(page(pageUrl)).toASCIIString(), JSONObject().put("query", query).toString())

    private fun data(json: String): JSONObject {
        require(json.length <= MAX_JSON) { "Source metadata exceeds the size limit." }
        val response = JSONObject(json)
        require((response.optJSONArray("errors")?.length() ?: 0) == 0) { "The source did not make this data available." }
        return response.getJSONObject("data")
    }

    private fun id(value: Any?): Int = value?.toString()?.toIntOrNull()?.takeIf { it > 0 }
        ?: throw IllegalArgumentException("The source manga id is invalid.")

    private fun title(manga: JSONObject, slug: String): JSONObject {
        val name = manga.optString("title").trim().take(500)
        require(name.isNotBlank()) { "The source title is missing." }
        val titleUrl = "$ORIGIN/manga/$slug"
        return JSONObject()
            .put("kind", "title")
            .put("title", name)
            .put("url", titleUrl)
            .put("titleUrl", titleUrl)
            .put("source", "mangahub.io")
            .put("coverUrl", cover(manga.optString("image")))
            .put("seriesStatus", manga.optString("status"))
            .put("locked", false)
            .put("imageUrls", JSONArray())
            .put("chapterTitle", "")
            .put("chapterUrl", "")
            .put("detectorVersion", 2)
    }

    private fun chapterRows(slug: String, rows: JSONArray): JSONArray {
        require(rows.length() <= MAX_CHAPTERS) { "This source chapter list exceeds the safety limit." }
        val chapters = linkedMapOf<String, JSONObject>()
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val number = row.optDouble("number", Double.NaN)
            require(number.isFinite() && number >= 0.0) { "The source chapter number is invalid." }
            val url = chapterUrl(slug, number)
            chapters.putIfAbsent(url, row(url, number, label(number, row.optString("title")), row.optString("date")))
        }
        return JSONArray(chapters.values.sortedBy { it.getDouble("number") })
    }

    private fun row(url: String, number: Double, title: String, date: String) = JSONObject()
        .put("id", url).put("url", url).put("number", number).put("title", title).put("locked", false)
        .put("releasedOn", date.take(10).takeIf { it.isNotBlank() })

    /** The API's pages value: JSON text {"p": folder, "i": [file, …]} under the image host. */
    private fun images(value: Any?): List<String> {
        val pages = when (value) {
            is JSONObject -> value
            is String -> JSONObject(value)
            else -> throw IllegalArgumentException("The source chapter pages are missing.")
        }
        val folder = pages.optString("p")
        val files = pages.getJSONArray("i")
        require(files.length() <= MAX_PAGES) { "This chapter exceeds the 500-page safety limit." }
        val urls = (0 until files.length()).map { index ->
            val url = SourceParser.safeUrl(folder + files.getString(index), IMAGES)
            requireNotNull(url?.takeIf { it.startsWith(IMAGES) }) { "A source page address is unsupported." }
        }
        require(urls.distinct().size == urls.size) { "The source returned duplicate chapter pages." }
        return urls
    }

    private fun cover(image: String): String =
        image.takeIf { it.isNotBlank() }?.let { SourceParser.safeUrl(it, COVERS) }.orEmpty()

    private fun chapterUrl(slug: String, number: Double) = "$ORIGIN/chapter/$slug/chapter-${number.toBigDecimal().stripTrailingZeros().toPlainString()}"

    private fun label(number: Double, title: String): String {
        val visible = number.toBigDecimal().stripTrailingZeros().toPlainString()
        return if (title.isBlank()) "#$visible" else "#$visible - ${title.trim().take(200)}"
    }
}
