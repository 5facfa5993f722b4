/*
 * Turns a public manga page's HTML and address into the JSON endpoint that lists its chapters or
 * pages, then checks and reshapes that endpoint's response into a title or chapter JSONObject.
 * Only atsu.moe and asmotoon.com are handled; any other host yields no endpoint. The caller gets a
 * URL from titleEndpoint or chapterEndpoint, fetches it, and passes the same HTML, page URL and
 * response text to parseTitle or parseChapter. The parse methods call the endpoint method again
 * and then require that the response's IDs match the page address, so the three inputs must come
 * from the same page. The size limits and ID patterns below are shared by every path.
 */
package com.evtalio.reader.source

import java.net.URI
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

object SourcePublicMetadata {
    /**
     * Compared against String.length, so this caps characters, not bytes; it bounds both raw JSON
     * responses and asmotoon's rows_html.
     */
    private const val MAX_JSON = 2_097_152
    private const val MAX_CHAPTERS = 15_000
    /**
     * Always applied with matches, so the whole value must fit: 1 to 80 letters, digits,
     * underscores or hyphens.
     */
    private val id = Regex("[A-Za-z0-9_-]{1,80}")
    /**
     * Must start with a letter or digit, and is at most 200 characters long in total.
     */
    private val slug = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,199}")

    /**
     * Yields null when SourceParser.safeUrl rejects the address or java.net.URI cannot parse the
     * result.
     */
    private fun page(value: String): URI? =
        SourceParser.safeUrl(value, value)?.let { runCatching { URI(it) }.getOrNull() }

    private fun host(value: URI) = value.host.lowercase(Locale.ROOT).removePrefix("www.")

    private fun query(
        origin: URI,
        path: String,
        values: List<Pair<String, String>>,
    ): String =
        "${origin.scheme}://${origin.rawAuthority}$path?" +
            values.joinToString("&") { (name, value) ->
                "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }

    private fun json(value: String): JSONObject {
        // Checked before parsing, so oversized text fails with IllegalArgumentException rather
        // than being parsed.
        require(value.length <= MAX_JSON) { "Source metadata exceeds the size limit." }
        return JSONObject(value)
    }

    fun titleEndpoint(
        html: String,
        pageUrl: String,
    ): String? {
        require(html.length <= SourceEngine.MAX_HTML_BYTES)
        val pageUri = page(pageUrl) ?: return null
        return when (host(pageUri)) {
            "atsu.moe" -> {
                // The path must be exactly /manga/<id>, with an optional trailing slash;
                // "/manga/abc/" yields "abc".
                val mangaId =
                    Regex("""^/manga/([A-Za-z0-9_-]{1,80})/?$""")
                        .matchEntire(pageUri.path)
                        ?.groupValues
                        ?.get(1) ?: return null
                // The ID in the page's embedded object must equal the ID in the address. HTML of a
                // different title yields null instead of another title's endpoint.
                atsuPage(html)
                    ?.optJSONObject("mangaPage")
                    ?.optString("id")
                    ?.takeIf { it == mangaId }
                    ?.let {
                        query(
                            pageUri,
                            "/api/manga/allChapters",
                            listOf("mangaId" to mangaId),
                        )
                    }
            }

            "asmotoon.com" -> {
                val document = Jsoup.parse(html, pageUrl)
                val container =
                    document.selectFirst(
                        "#chapters-list[data-series-uid][data-series-slug]",
                    ) ?: return null
                val uid = container.attr("data-series-uid")
                val seriesSlug = container.attr("data-series-slug")
                // The trimmed path must equal the slug exactly: "/my-series/" passes for slug
                // "my-series", but "/my-series/ch-1" does not.
                if (!id.matches(uid) ||
                    !slug.matches(seriesSlug) ||
                    pageUri.path.trim('/') != seriesSlug
                ) {
                    return null
                }
                query(
                    pageUri,
                    "/",
                    listOf(
                        "_chapters_html" to "1",
                        "series_uid" to uid,
                        "series_slug" to seriesSlug,
                    ),
                )
            }

            else -> {
                null
            }
        }
    }

    /**
     * The HTML argument is not read. The endpoint comes from the path /read/<mangaId>/<chapterId>
     * alone.
     */
    fun chapterEndpoint(
        html: String,
        pageUrl: String,
    ): String? {
        val pageUri = page(pageUrl) ?: return null
        if (host(pageUri) != "atsu.moe") return null
        val match =
            Regex("""^/read/([A-Za-z0-9_-]{1,80})/([A-Za-z0-9_-]{1,80})/?$""")
                .matchEntire(pageUri.path) ?: return null
        return query(
            pageUri,
            "/api/read/chapter",
            listOf(
                "mangaId" to match.groupValues[1],
                "chapterId" to match.groupValues[2],
            ),
        )
    }

    /**
     * Uses the first inline script whose text mentions window.mangaPage. Returns null for
     * oversized HTML, when no such script exists, or when no assignment follows.
     */
    fun atsuPage(html: String): JSONObject? {
        if (html.length > SourceEngine.MAX_HTML_BYTES) return null
        val body =
            Jsoup
                .parse(html)
                .select("script:not([src])")
                .firstOrNull { it.data().contains("window.mangaPage") }
                ?.data() ?: return null
        val match = Regex("""window\.mangaPage\s*=\s*""").find(body) ?: return null
        // match.range.last + 1 is the index just past the "=" and any following whitespace, so the
        // text handed on starts at the object literal.
        return SourceJsonLiteral.objectAfter(body.substring(match.range.last + 1), "")
    }

    /**
     * A missing key yields "", which fails the ID pattern, so a missing or malformed group ID
     * gives null. Oversized or malformed JSON throws instead.
     */
    fun chapterScanlationId(responseJson: String): String? =
        json(responseJson)
            .optJSONObject("readChapter")
            ?.optString("scanlationMangaId")
            ?.takeIf { id.matches(it) }

    fun parseTitle(
        html: String,
        pageUrl: String,
        responseJson: String,
        preferredScanlationId: String? = null,
    ): JSONObject {
        val pageUri = requireNotNull(page(pageUrl)) { "Use a supported HTTPS source address." }
        // The endpoint is not used here. The call only reapplies its host, path and embedded-ID
        // checks and throws when they fail.
        titleEndpoint(html, pageUrl)
            ?: throw IllegalArgumentException("This page does not advertise a supported chapter list.")

        if (host(pageUri) == "asmotoon.com") {
            val response = json(responseJson)
            require(response.optBoolean("success")) { "The source did not make its chapter list available." }
            // A default of -1 makes a missing chapter_count fail the range check.
            val count = response.optInt("chapter_count", -1)
            require(count in 0..MAX_CHAPTERS) { "This source chapter list exceeds the safety limit." }
            val rows = response.optString("rows_html")
            require(rows.length <= MAX_JSON)
            val document = Jsoup.parse(html, pageUrl)
            val list =
                checkNotNull(document.selectFirst("#chapters-list")) {
                    "The chapter list container is missing."
                }
            // Replaces the container's content with the returned rows. The link count must then
            // match the advertised count exactly.
            list.html(rows)
            val links = list.select("a.chapter-row[href]")
            require(links.size == count) { "The source returned an incomplete chapter list." }
            links.forEach {
                // Both "1" and "true" mark a row as locked; the row gets a child span carrying
                // data-locked='true' before the document is reparsed.
                if (it.attr("data-ch-locked") in setOf("1", "true")) {
                    it.append("<span data-locked='true'></span>")
                }
            }
            val parsed = SourceParser.parse(document.outerHtml(), pageUrl)
            // The reparsed document must produce exactly count chapters, so rows that SourceParser
            // drops cause a failure.
            require(parsed.optJSONArray("chapters")?.length() == count) {
                "The source returned a chapter list for a different title."
            }
            parsed.put("catalogComplete", true)
            return parsed
        }

        require(host(pageUri) == "atsu.moe")
        val page = atsuPage(html) ?: error("The public title metadata is missing.")
        val title = checkNotNull(page.optJSONObject("mangaPage")) { "The public title metadata is missing." }
        // "/manga/abc/" trims to "manga/abc" and becomes "abc".
        val expectedSlug = pageUri.path.trim('/').substringAfter("manga/")
        require(title.optString("id") == expectedSlug)
        val chapters = json(responseJson).getJSONArray("chapters")
        require(chapters.length() <= MAX_CHAPTERS) {
            "This source chapter list exceeds the safety limit."
        }

        val groups = title.optJSONArray("scanlators") ?: JSONArray()
        // Only scanlator entries with a non-blank id count as valid groups.
        val validGroups = (0 until groups.length()).mapNotNull {
            groups.optJSONObject(it)?.optString("id")?.takeIf { value -> value.isNotBlank() }
        }
        // Preference order: the caller's ID, then the title's sourcePreference, then the first
        // valid group; each must be a valid group. With no groups this is null, and no chapters
        // are filtered out.
        val groupFilter =
            preferredScanlationId?.takeIf { it in validGroups }
                ?: title.optString("sourcePreference").takeIf { it in validGroups }
                ?: validGroups.firstOrNull()

        val chapterRows = mutableListOf<JSONObject>()
        val seen = linkedSetOf<String>()
        // Every chapter's ID is checked for format and uniqueness, including chapters that the
        // group filter then skips. The number check applies only to kept chapters.
        for (index in 0 until chapters.length()) {
            val chapter = chapters.optJSONObject(index)
                ?: throw IllegalArgumentException("The source chapter metadata is invalid.")
            val chapterId = chapter.optString("id")
            require(id.matches(chapterId) && seen.add(chapterId)) {
                "The source chapter list contains invalid or duplicate chapter IDs."
            }
            val chapterGroup = chapter.optString("scanlationMangaId")
            if (groupFilter != null && chapterGroup != groupFilter) continue
            val number = chapter.optDouble("number", Double.NaN)
            require(number.isFinite() && number >= 0.0) { "The source chapter number is invalid." }
            // The chapter URL is rebuilt from checked parts, so it matches the path pattern that
            // chapterEndpoint accepts.
            val url = "https://${pageUri.rawAuthority}/read/$expectedSlug/$chapterId"
            // A blank title falls back to the Kotlin Double text, e.g. number 12 gives "Chapter
            // 12.0".
            chapterRows +=
                JSONObject()
                    .put("id", url)
                    .put("url", url)
                    .put("number", number)
                    .put(
                        "title",
                        chapter.optString("title").ifBlank { "Chapter $number" }.take(500),
                    ).put("locked", chapter.locked())
                    .put("scanlationId", chapterGroup)
        }

        val titleUrl = "https://${pageUri.rawAuthority}/manga/$expectedSlug"
        val titleName = title.optString("title").trim().take(500)
        require(titleName.isNotBlank()) { "The selected source has no chapter list." }
        // An empty result is allowed only when the response itself had no chapters. Chapters that
        // all belong to other groups are an error.
        require(
            chapters.length() == 0 || chapterRows.isNotEmpty(),
        ) {
            "The selected source has no chapter list."
        }
        // sortedBy is stable, so chapters with equal numbers keep their response order.
        return JSONObject()
            .put("kind", "title")
            .put("title", titleName)
            .put("url", titleUrl)
            .put("titleUrl", titleUrl)
            .put("source", host(pageUri))
            .put("coverUrl", atsuImage(title.optJSONObject("poster")?.optString("image").orEmpty()) ?: "")
            .put("locked", false)
            .put("chapters", JSONArray(chapterRows.sortedBy { it.getDouble("number") }))
            .put("imageUrls", JSONArray())
            .put("chapterTitle", "")
            .put("chapterUrl", "")
            .put("detectorVersion", 2)
            .put("scanlationId", groupFilter ?: "")
            .put("catalogComplete", true)
    }

    @Throws(JSONException::class)
    fun parseChapter(
        html: String,
        pageUrl: String,
        responseJson: String,
        titleMetadata: JSONObject? = null,
    ): JSONObject {
        val pageUri = requireNotNull(page(pageUrl)) { "Use a supported HTTPS source address." }
        chapterEndpoint(html, pageUrl)
            ?: throw IllegalArgumentException("This source does not advertise a supported chapter endpoint.")
        // "/read/m1/c9" splits into ["read", "m1", "c9"]. chapterEndpoint has already matched that
        // shape, so indices 1 and 2 exist.
        val identity = pageUri.path.trim('/').split('/')
        val chapter = json(responseJson).getJSONObject("readChapter")
        require(chapter.optString("id") == identity[2]) {
            "The source returned a different chapter."
        }
        val titleUrl = "https://${pageUri.rawAuthority}/manga/${identity[1]}"
        // A trailing slash on the stored titleUrl is ignored when matching it to this chapter's
        // title.
        titleMetadata?.let {
            require(
                it.optString("titleUrl").trimEnd('/') == titleUrl,
            ) {
                "The title metadata does not match this chapter."
            }
        }
        val pages = chapter.optJSONArray("pages") ?: JSONArray()
        require(pages.length() <= 500) {
            "This chapter exceeds the 500-page safety limit."
        }
        val locked = chapter.locked()
        val images = mutableListOf<String>()
        // Locked chapters keep an empty image list and skip the page checks.
        if (!locked) {
            require(pages.length() > 0) {
                "The source did not make any chapter pages available."
            }
            for (position in 0 until pages.length()) {
                val page = pages.optJSONObject(position)
                    ?: throw IllegalArgumentException("A chapter page is invalid.")
                // Pages must be numbered from 0 in listed order: the entry at position 2 needs
                // number 2. A gap or swap fails.
                require(page.optInt("number", -1) == position) {
                    "The source returned missing or reordered chapter pages."
                }
                val image =
                    atsuImage(page.optString("image"))
                        ?: throw IllegalArgumentException("A source page address is unsupported.")
                // Each image is compared with all previously accepted images.
                require(images.none { it == image }) {
                    "The source returned duplicate chapter pages."
                }
                images += image
            }
        }
        val number = chapter.optDouble("number", Double.NaN)
        require(number.isFinite() && number >= 0.0)
        // The generic parse supplies the base object; the keys below overwrite its values.
        val generic = SourceParser.parse(html, pageUrl)
        generic
            .put("kind", "chapter")
            .put("url", pageUrl)
            .put("chapterUrl", pageUrl)
            .put("titleUrl", titleUrl)
            .put("chapterNumber", number)
            .put("chapterTitle", chapter.optString("title").ifBlank { "Chapter $number" }.take(500))
            .put("locked", locked)
            .put("imageUrls", JSONArray(images))
            .put("detectorVersion", 2)
        // getString throws JSONException when the supplied title metadata has no title.
        titleMetadata?.let {
            generic
                .put("title", it.getString("title"))
                .put("coverUrl", it.optString("coverUrl"))
                .put("chapters", it.optJSONArray("chapters") ?: JSONArray())
                .put("catalogComplete", it.optBoolean("catalogComplete"))
        }
        // The error key is set for locked chapters and removed otherwise, so a value left by the
        // generic parse does not remain on an unlocked chapter.
        if (locked) {
            generic.put(
                "error",
                "This chapter is locked by the source. Open an accessible chapter.",
            )
        } else {
            generic.remove("error")
        }
        return generic
    }

    /**
     * Premium counts as locked unless isLocked is present and false: {isPremium:true} is locked,
     * {isPremium:true, isLocked:false} is not.
     */
    private fun JSONObject.locked() =
        optBoolean("locked") || optBoolean("isLocked") ||
            (
                optBoolean("isPremium") &&
                    (!has("isLocked") || optBoolean("isLocked"))
            )

    private fun atsuImage(rawValue: String): String? {
        val raw =
            rawValue.takeIf { it.isNotBlank() && it.length <= 4_096 }
                ?: return null
        val candidate =
            when {
                raw.startsWith("https://cdn.atsu.moe/static/") -> {
                    raw
                }

                // Rejects protocol-relative addresses, anything with a colon (schemes, ports) and
                // absolute paths outside /static/.
                raw.startsWith("//") ||
                    raw.contains(":") ||
                    (raw.startsWith("/") && !raw.startsWith("/static/")) -> {
                    return null
                }

                else -> {
                    "https://cdn.atsu.moe/static/${raw.removePrefix("/static/")}"
                }
            }
        val safe = SourceParser.safeUrl(candidate, candidate) ?: return null
        val uri = URI(safe)
        // After SourceParser.safeUrl, the parsed URI must still be on the CDN host, on the default
        // or 443 port, under /static/, and without "." or ".." path segments.
        return safe.takeIf {
            uri.host == "cdn.atsu.moe" &&
                (uri.port == -1 || uri.port == 443) &&
                uri.path.startsWith("/static/") &&
                !uri.path.contains("/../") &&
                !uri.path.endsWith("/..") &&
                !uri.path.contains("/./")
        }
    }
}
