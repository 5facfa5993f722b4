// Stand-in for the manga websites the app reads (not the app's code): a small website that serves title pages,
// chapter pages and page images in the shapes the source package reads, under the real host names through
// HostTunnel: the generic markup (asurascans.com: /comics/<slug>, /comics/<slug>/chapter/<n>), the public JSON
// endpoint (atsu.moe: window.mangaPage, /api/manga/allChapters, /api/read/chapter, images on cdn.atsu.moe) and the
// WordPress chapter list (gdscans.com: Madara title page and site script, POST /manga/<slug>/ajax/chapters/<page>)
// and MangaHub's API (mangahub.io title pages and script-reader chapter pages, POST api.mghcdn.com/graphql: manga,
// chaptersByManga, chapter, open to the site's own pages across origins; images on imgx.mghcdn.com). Page images
// are small PNG/JPEG pictures drawn here. MangaFire's reader is not served.
package com.evtalio.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class Website : StubServer() {
    enum class Shape(val host: String) { Generic("asurascans.com"), PublicJson("atsu.moe"), WordPress("gdscans.com"), MangaHub("mangahub.io") }

    /** A title of [chapters] chapters (numbered 1..n) with [pages] images each. */
    inner class Title(val slug: String, val name: String, val shape: Shape, val chapters: Int, val pages: Int) {
        val url: String = when (shape) {
            Shape.Generic -> "https://${shape.host}/comics/$slug"
            Shape.PublicJson, Shape.MangaHub -> "https://${shape.host}/manga/$slug"
            Shape.WordPress -> "https://${shape.host}/manga/$slug/"
        }
        fun chapterUrl(number: Int): String = when (shape) {
            Shape.Generic -> "$url/chapter/$number"
            Shape.PublicJson -> "https://${shape.host}/read/$slug/c$number"
            Shape.WordPress -> "${url}chapter-$number/"
            Shape.MangaHub -> "https://${shape.host}/chapter/$slug/chapter-$number"
        }
        fun imageUrl(number: Int, page: Int): String = when (shape) {
            Shape.PublicJson -> "https://cdn.atsu.moe/static/$slug/c$number/$page.png"
            Shape.MangaHub -> "https://imgx.mghcdn.com/$slug/$number/$page.png"
            else -> "https://${shape.host}/media/$slug/$number/$page.${if (page % 2 == 0) "png" else "jpg"}"
        }
    }

    private val served = ConcurrentHashMap<String, (StubRequest) -> StubResponse>()
    private val refused = ConcurrentHashMap<String, Int>()
    private val damaged = ConcurrentHashMap.newKeySet<String>()
    private val mangaHub = ConcurrentHashMap<String, Title>()

    init {
        route("GET", "/**") { serve(it) }
        route("POST", "/**") { serve(it) }
        route("OPTIONS", "/**") { serve(it) }
    }

    /** Starts the site and sends the app's HTTPS for the hosts of stubs/hosts.txt to it. */
    fun open(): Website = apply { start(); HostTunnel.install(port) }

    fun addTitle(slug: String, chapters: Int, shape: Shape = Shape.Generic, pages: Int = 3, name: String = slug.split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }): Title {
        val title = Title(slug, name, shape, chapters, pages)
        when (shape) {
            Shape.Generic -> generic(title)
            Shape.PublicJson -> publicJson(title)
            Shape.WordPress -> wordPress(title)
            Shape.MangaHub -> mangaHub(title)
        }
        for (number in 1..chapters) for (page in 0 until pages) {
            val url = title.imageUrl(number, page)
            served["GET $url"] = { bytes(image(number, page, url.substringAfterLast('.')), if (url.endsWith("jpg")) "image/jpeg" else "image/png") }
        }
        return title
    }

    /** [url] (a page, a JSON answer or an image) answers with [status] from now on. */
    fun refuse(url: String, status: Int = 403) { refused[url] = status }

    /** [url] answers normally again after [refuse]. */
    fun allow(url: String) { refused -= url }

    /** [url] answers in a changed format from now on: a page without its reader or chapter list, or a web page in place of an image. */
    fun damage(url: String) { damaged += url }

    private fun serve(request: StubRequest): StubResponse {
        val url = "https://${request.host}${request.exchange.requestURI.rawPath}${request.exchange.requestURI.rawQuery?.let { "?$it" }.orEmpty()}"
        refused[url]?.let { return text("<html><body><h1>Access denied</h1></body></html>", status = it) }
        if (url in damaged) return text("<html><head><title>Reader</title></head><body><div id=\"app\" data-layout=\"v2\"></div></body></html>")
        return served["${request.method} $url"]?.invoke(request) ?: error(404, "Not found")
    }

    private fun page(title: String, body: String, head: String = "") =
        text("<!doctype html><html><head><title>$title</title>$head</head><body>$body</body></html>")

    private fun generic(title: Title) {
        val links = (title.chapters downTo 1).joinToString("") {
            "<li><a href=\"/comics/${title.slug}/chapter/$it\">Chapter $it</a><span class=\"chapter-release-date\">2025-01-${"%02d".format(it % 28 + 1)}</span></li>"
        }
        served["GET ${title.url}"] = {
            page(title.name, "<h1>${title.name}</h1><div><b>Status</b><span>Ongoing</span></div><a href=\"${title.chapterUrl(1)}\">Read First</a><ul class=\"chapters\">$links</ul>",
                "<meta property=\"og:image\" content=\"/media/${title.slug}/cover.png\">")
        }
        served["GET https://${title.shape.host}/media/${title.slug}/cover.png"] = { bytes(image(0, 0, "png"), "image/png") }
        for (number in 1..title.chapters) served["GET ${title.chapterUrl(number)}"] = {
            val images = (0 until title.pages).joinToString("") { "<img src=\"${title.imageUrl(number, it)}\">" }
            val neighbours = listOf(number - 1, number + 1).filter { it in 1..title.chapters }
                .joinToString("") { "<a href=\"${title.chapterUrl(it)}\">Chapter $it</a>" }
            page("${title.name} Chapter $number", "<div class=\"breadcrumb\"><a href=\"${title.url}\">${title.name}</a></div>" +
                "<h1>${title.name} Chapter $number</h1><div class=\"reading-content\">$images</div><nav>$neighbours</nav>")
        }
    }

    private fun publicJson(title: Title) {
        val origin = "https://${title.shape.host}"
        val mangaPage = JSONObject().put("mangaPage", JSONObject().put("id", title.slug).put("title", title.name)
            .put("poster", JSONObject().put("image", "posters/${title.slug}.png")).put("scanlators", JSONArray()))
        // The title page as the site draws it from that data: the chapter list and the poster (on cdn.atsu.moe/static/posters).
        val links = (title.chapters downTo 1).joinToString("") { "<li><a href=\"/read/${title.slug}/c$it\">Chapter $it</a></li>" }
        served["GET ${title.url}"] = {
            page(title.name, "<h1>${title.name}</h1><ul>$links</ul><script>window.mangaPage = $mangaPage;</script>",
                "<meta property=\"og:image\" content=\"https://cdn.atsu.moe/static/posters/${title.slug}.png\">")
        }
        served["GET https://cdn.atsu.moe/static/posters/${title.slug}.png"] = { bytes(image(0, 0, "png"), "image/png") }
        served["GET $origin/api/manga/allChapters?mangaId=${title.slug}"] = {
            json(body = JSONObject().put("chapters", JSONArray((title.chapters downTo 1).map {
                JSONObject().put("id", "c$it").put("number", it).put("title", "Chapter $it").put("scanlationMangaId", "")
            })))
        }
        for (number in 1..title.chapters) {
            served["GET ${title.chapterUrl(number)}"] = {
                page("${title.name} Chapter $number", "<h1>${title.name} Chapter $number</h1><a href=\"${title.url}\">${title.name}</a><div id=\"reader\"></div>")
            }
            served["GET $origin/api/read/chapter?mangaId=${title.slug}&chapterId=c$number"] = {
                json(body = JSONObject().put("readChapter", JSONObject().put("id", "c$number").put("number", number)
                    .put("title", "Chapter $number").put("scanlationMangaId", "")
                    .put("pages", JSONArray((0 until title.pages).map { JSONObject().put("number", it).put("image", "/static/${title.slug}/c$number/$it.png") }))))
            }
        }
    }

    private fun wordPress(title: Title) {
        val id = (title.slug.hashCode().toLong() and 0xffffff).toString()
        val perPage = 10
        val listPages = (title.chapters + perPage - 1) / perPage
        served["GET ${title.url}"] = {
            page(title.name, "<h1>${title.name}</h1><div id=\"manga-chapters-holder\" data-id=\"$id\"></div>" +
                "<script>var manga = {\"manga_id\":\"$id\",\"base_url\":\"${title.url}\"};</script>",
                "<meta property=\"og:image\" content=\"/media/${title.slug}/cover.png\"><script src=\"/wp-content/plugins/madara-core/assets/js/script.js\"></script>")
        }
        // WordPress sends the address without its trailing slash on to the title page.
        served["GET ${title.url.trimEnd('/')}"] = { StubResponse(301, ByteArray(0), headers = mapOf("Location" to title.url)) }
        served["GET https://${title.shape.host}/media/${title.slug}/cover.png"] = { bytes(image(0, 0, "png"), "image/png") }
        served["GET https://${title.shape.host}/wp-content/plugins/madara-core/assets/js/script.js"] = { text(madaraScript, "text/javascript") }
        for (listPage in 1..listPages) served["POST ${title.url}ajax/chapters/$listPage"] = {
            val first = title.chapters - (listPage - 1) * perPage
            val rows = (first downTo maxOf(1, first - perPage + 1)).joinToString("") {
                "<li class=\"wp-manga-chapter\"><a href=\"${title.chapterUrl(it)}\">Chapter $it</a></li>"
            }
            val pagination = (1..listPages).joinToString("") { "<span data-page=\"$it\">$it</span>" }
            text("<div class=\"listing-chapters_wrap\"><ul>$rows</ul><div class=\"pagination\">$pagination</div></div>")
        }
        for (number in 1..title.chapters) served["GET ${title.chapterUrl(number)}"] = {
            val images = (0 until title.pages).joinToString("") { "<div class=\"page-break\"><img data-src=\"${title.imageUrl(number, it)}\" src=\"data:image/gif;base64,R0lGOD\"></div>" }
            page("${title.name} Chapter $number", "<h1>${title.name} Chapter $number</h1><a href=\"${title.url}\">${title.name}</a><div class=\"reading-content\">$images</div>")
        }
    }

    /** The site script of the title page: once the page is read, it fills the chapter holder from every page of the chapter list. */
    private val madaraScript = """
        document.addEventListener('DOMContentLoaded', function () {
          var holder = document.getElementById('manga-chapters-holder');
          var html = '';
          for (var page = 1, pages = 1; holder && page <= pages; page++) {
            var request = new XMLHttpRequest();
            request.open('POST', manga.base_url + 'ajax/chapters/' + page, false);
            request.send();
            html += request.responseText;
            pages = Math.max(pages, (request.responseText.match(/data-page=/g) || []).length);
          }
          if (holder) holder.innerHTML = html;
        });
    """.trimIndent()

    private fun mangaHub(title: Title) {
        mangaHub[title.slug] = title
        served["GET ${title.url}"] = { page(title.name, "<h1>${title.name}</h1><div id=\"app\"></div>") }
        // Its chapter pages are a script reader that asks the API for the pages (see mangahub-observer.js).
        for (number in 1..title.chapters) served["GET ${title.chapterUrl(number)}"] = { page("${title.name} Chapter $number", "<div id=\"app\"></div>") }
        // The API lets the site's own pages (the reader script in a WebView) ask it across origins.
        val cors = mapOf("Access-Control-Allow-Origin" to "https://mangahub.io", "Access-Control-Allow-Methods" to "POST",
            "Access-Control-Allow-Headers" to "content-type, x-mhub-access")
        served["OPTIONS https://api.mghcdn.com/graphql"] = { StubResponse(204, ByteArray(0), headers = cors) }
        served["POST https://api.mghcdn.com/graphql"] = { mangaHubApi(it).let { answer -> StubResponse(answer.status, answer.body, answer.type, cors) } }
    }

    /** MangaHub's API answers its own site only (Origin), as GraphQL {data: …}. */
    private fun mangaHubApi(request: StubRequest): StubResponse {
        if (request.header("Origin") != "https://mangahub.io") return error(403, "Forbidden")
        val query = request.json.optString("query")
        fun titleBy(predicate: (Title) -> Boolean) = mangaHub.values.firstOrNull(predicate)
        fun manga(title: Title) = JSONObject().put("id", mangaHubId(title)).put("title", title.name).put("slug", title.slug)
            .put("status", "ongoing").put("image", "${title.slug}/cover.png")
        val data = JSONObject()
        Regex("manga\\(x:m01,slug:\"([a-z0-9-]+)\"\\)").find(query)?.let { match ->
            data.put("manga", titleBy { it.slug == match.groupValues[1] }?.let(::manga) ?: JSONObject.NULL)
        }
        Regex("chaptersByManga\\(mangaID:(\\d+)\\)").find(query)?.let { match ->
            val title = titleBy { mangaHubId(it).toString() == match.groupValues[1] }
            data.put("chaptersByManga", JSONArray(((title?.chapters ?: 0) downTo 1).map {
                JSONObject().put("id", it).put("number", it).put("title", "").put("slug", "chapter-$it").put("date", "2025-01-01 00:00:00")
            }))
        }
        Regex("chapter\\(x:m01,slug:\"([a-z0-9-]+)\",number:(\\d+)\\)").find(query)?.let { match ->
            val title = titleBy { it.slug == match.groupValues[1] }
            val number = match.groupValues[2].toInt()
            data.put("chapter", if (title == null || number !in 1..title.chapters) JSONObject.NULL else JSONObject()
                .put("id", number).put("number", number).put("title", "").put("mangaID", mangaHubId(title)).put("slug", "chapter-$number")
                .put("pages", JSONObject().put("p", "${title.slug}/$number/").put("i", JSONArray((0 until title.pages).map { "$it.png" })).toString())
                .put("manga", manga(title)))
        }
        return json(body = JSONObject().put("data", data))
    }

    private fun mangaHubId(title: Title) = (title.slug.hashCode() and 0xfffff) + 1

    /** A small picture, a different colour for each chapter and page. */
    private fun image(chapter: Int, page: Int, format: String): ByteArray {
        val picture = BufferedImage(24, 36, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply {
            color = Color((chapter * 53) % 256, (page * 97) % 256, 160)
            fillRect(0, 0, 24, 36)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(picture, if (format == "jpg") "jpeg" else "png", it) }.toByteArray()
    }
}
