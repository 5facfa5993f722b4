/*
 * Turns MangaFire chapter metadata into one normalized chapter JSON object, after checking the
 * page address it belongs to. `route` checks the page URL's host, port and native permission, then
 * splits its path into a title key and an optional chapter id. The endpoint builders and both
 * parsers start from that route. `parseBrowserResult` unwraps a browser-observed envelope and
 * passes it to `parseChapter`. `parseChapter` cross-checks ids, title hid and links against the
 * route before it collects page images and neighbouring chapters. Checks written with `require`
 * throw IllegalArgumentException with a message meant for the user.
 */
package com.evtalio.reader.source

import com.evtalio.reader.SourceCatalog
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Parses native chapter data for a MangaFire page. */
object MangaFireMetadata {
    private const val MAX_JSON = 2 * 1024 * 1024
    /**
     * The key starts with a letter or digit and is at most 220 characters long. A trailing slash
     * is optional.
     */
    private val titleRoute = Regex("^/title/([A-Za-z0-9][A-Za-z0-9-]{0,219})/?$")
    /**
     * Matches both /title/key/123 and /title/key/chapter/123. A 19-digit id above Long.MAX_VALUE
     * fails `toLongOrNull`, so `route` returns null.
     */
    private val chapterRoute = Regex(
        "^/title/([A-Za-z0-9][A-Za-z0-9-]{0,219})/(?:chapter/)?([0-9]{1,19})/?$",
    )

    /**
     * A null `chapterId` marks a title page.
     */
    private data class Route(val uri: URI, val key: String, val chapterId: Long?) {
        // The scheme is always https, and the raw authority keeps an explicit port such as :443.
        val origin: String get() = "https://${uri.rawAuthority}"
        val titleUrl: String get() = "$origin/title/$key"
        // For example, key "abc12-some-name" gives hid "abc12". A key with no hyphen is its own
        // hid.
        val hid: String get() = key.substringBefore('-')
    }

    /**
     * `runCatching` turns any exception into null, such as a URI with no host failing at the
     * `lowercase` call.
     */
    private fun route(pageUrl: String): Route? = runCatching {
        val safe = SourceParser.safeUrl(pageUrl, pageUrl) ?: return@runCatching null
        val uri = URI(safe)
        if (uri.host.lowercase(Locale.ROOT).removePrefix("www.") != "mangafire.to" ||
            uri.port !in setOf(-1, 443) || !SourceCatalog.nativeAllowed(pageUrl)
        ) return@runCatching null
        // The chapter pattern is tried first. A matching path with id 0, such as /title/abc/0,
        // makes the whole route null instead of falling back to a title route.
        chapterRoute.matchEntire(uri.path)?.let {
            Route(uri, it.groupValues[1], it.groupValues[2].toLongOrNull()?.takeIf { id -> id > 0L } ?: return@runCatching null)
        } ?: titleRoute.matchEntire(uri.path)?.let { Route(uri, it.groupValues[1], null) }
    }.getOrNull()

    /** Returns the verified native chapter endpoint for [pageUrl], or null. */
    fun chapterEndpoint(pageUrl: String): String? =
        route(pageUrl)?.let { route -> route.chapterId?.let { "${route.origin}/api/chapters/$it" } }

    /** Returns the verified native title endpoint for [pageUrl], or null. */
    fun titleEndpoint(pageUrl: String): String? =
        route(pageUrl)?.let { "${it.origin}/api/titles/${it.hid}" }

    /** Parses a chapter metadata envelope observed in the browser. */
    fun parseBrowserResult(raw: String, pageUrl: String): JSONObject? {
        require(raw.length <= MAX_JSON * 3) { "Browser metadata exceeds the size limit." }
        // Accept the envelope either as a JSON-encoded string or as an object.
        val root = when (val value = JSONTokener(raw).nextValue()) {
            is String -> {
                require(value.length <= MAX_JSON)
                JSONObject(value)
            }
            is JSONObject -> value
            else -> return null
        }
        // The re-serialized object is measured in UTF-8 bytes, so multibyte text counts for more
        // than its character length.
        require(root.toString().toByteArray(Charsets.UTF_8).size <= MAX_JSON) {
            "Browser metadata exceeds the size limit."
        }
        // Only presence is checked here. A missing `data` object returns null instead of throwing.
        root.optJSONObject("data") ?: return null
        require(root.optJSONObject("observation")?.optString("reason") == "chapter_metadata_observed") {
            "The source reader has not delivered this chapter."
        }
        // The root already has the API's shape, with `data` at its top level. `parseChapter`
        // therefore reapplies the size limit and every identity check.
        val chapter = parseChapter(root.toString(), pageUrl)
        // `parseChapter` returns locked or imageless chapters without throwing, so only this check
        // refuses them on the browser path.
        require(!chapter.optBoolean("locked") && (chapter.optJSONArray("imageUrls")?.length() ?: 0) > 0) {
            "The source has not made this chapter accessible."
        }
        return chapter.put("pagesComplete", true).put("browserObserved", true)
    }

    /**
     * Validates an API response against the page route and builds the chapter object. The page URL
     * must be a chapter route, not a title route.
     */
    fun parseChapter(responseJson: String, pageUrl: String): JSONObject {
        require(responseJson.length <= MAX_JSON) { "Source metadata exceeds the size limit." }
        val current = route(pageUrl) ?: throw IllegalArgumentException("Use a supported HTTPS MangaFire chapter address.")
        val currentId = current.chapterId ?: throw IllegalArgumentException("Open a MangaFire chapter first.")
        val response = JSONObject(responseJson)
        // A missing `success` key is accepted. If the key is present, it must be true.
        require(!response.has("success") || response.optBoolean("success")) { "The source did not make this chapter available." }
        require(response.optString("status") != "error") { "The source did not make this chapter available." }
        val data = response.optJSONObject("data") ?: throw IllegalArgumentException("The source chapter metadata is missing.")
        require(positiveId(data.opt("id")) == currentId) { "The source returned a different chapter." }

        val title = data.optJSONObject("title") ?: throw IllegalArgumentException("The source title metadata is missing.")
        val seriesTitle = title.optString("name").trim().take(500)
        require(seriesTitle.isNotBlank()) { "The source title is missing." }
        // The hid is compared only when the response includes one.
        if (title.has("hid")) require(title.optString("hid") == current.hid) { "The source returned a different title." }
        if (title.optString("url").isNotBlank()) {
            // The title link is resolved against pageUrl. It must be a title route, not a chapter
            // route, with the same host, port and hid.
            val linkedTitle = SourceParser.safeUrl(title.getString("url"), pageUrl)?.let(::route)
            require(linkedTitle != null && linkedTitle.chapterId == null &&
                sameOrigin(current, linkedTitle) && linkedTitle.hid == current.hid
            ) {
                "The source returned a different title address."
            }
        }

        val currentNumber = chapterNumber(data) ?: throw IllegalArgumentException("The source chapter number is missing or invalid.")
        // A lock flag on the response, `data` or `title` marks the whole chapter locked.
        val locked = listOf(response, data, title).any { it.gated() }
        val pages = data.optJSONArray("pages") ?: JSONArray()
        // The 500-page limit applies even to locked chapters, whose pages are never read.
        require(pages.length() <= 500) { "This chapter exceeds the 500-page safety limit." }
        val imageUrls = linkedSetOf<String>()
        if (!locked) {
            require(pages.length() > 0) { "The source did not make any chapter pages available." }
            for (index in 0 until pages.length()) {
                val page = pages.optJSONObject(index) ?: throw IllegalArgumentException("A source chapter page is invalid.")
                val imageUrl = SourceParser.safeUrl(page.optString("url"), pageUrl)
                    ?: throw IllegalArgumentException("A source page address is unsupported.")
                // The linked set keeps page order, and `add` returns false on a repeated URL.
                require(imageUrls.add(imageUrl)) { "The source returned duplicate chapter pages." }
            }
        }

        val currentUrl = SourceParser.safeUrl(pageUrl, pageUrl)!!
        // Number 12.0 with name "Finale" gives "Chapter 12 — Finale". Number 12.5 with no name
        // gives "Chapter 12.5".
        val currentTitle = "Chapter ${currentNumber.label()}" +
            data.optString("name").trim().takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
        // The current chapter is inserted first, so `putIfAbsent` never replaces it with a
        // neighbour that has the same URL.
        val chapters = linkedMapOf(
            currentUrl to chapter(currentUrl, currentNumber, currentTitle.take(500), locked),
        )
        // A neighbour that fails any check is skipped silently.
        listOf("prev", "next").forEach { key ->
            val adjacent = data.optJSONObject(key) ?: return@forEach
            val number = chapterNumber(adjacent) ?: return@forEach
            val href = SourceParser.safeUrl(adjacent.optString("url"), pageUrl) ?: return@forEach
            val adjacentRoute = route(href) ?: return@forEach
            // The neighbour's id is compared only when the neighbour carries an id.
            if (adjacentRoute.chapterId != null && adjacentRoute.hid == current.hid &&
                sameOrigin(current, adjacentRoute) &&
                (!adjacent.has("id") || positiveId(adjacent.opt("id")) == adjacentRoute.chapterId)
            ) chapters.putIfAbsent(href, chapter(href, number, "Chapter ${number.label()}", adjacent.gated()))
        }
        // `chapters` is sorted by ascending number. `coverUrl` stays empty and `catalogComplete`
        // is false.
        return JSONObject()
            .put("kind", "chapter")
            .put("url", currentUrl)
            .put("chapterUrl", currentUrl)
            .put("title", seriesTitle)
            .put("titleUrl", current.titleUrl)
            .put("coverUrl", "")
            .put("source", current.uri.host.removePrefix("www."))
            .put("chapterNumber", currentNumber)
            .put("chapterTitle", currentTitle.take(500))
            .put("locked", locked)
            .put("imageUrls", JSONArray(imageUrls.toList()))
            .put("chapters", JSONArray(chapters.values.sortedBy { it.getDouble("number") }))
            .put("catalogComplete", false).put("detectorVersion", 2)
            .apply {
                // Locked chapters keep their metadata and gain a user-facing error message.
                if (locked) put("error", "This chapter is locked by the source. Open an accessible chapter.")
            }
    }

    /**
     * A JSON number 12.0 stringifies as "12.0" and fails the digit pattern. Both 12 and "12" give
     * 12.
     */
    private fun positiveId(value: Any?): Long? =
        value?.toString()?.takeIf { it.matches(Regex("[0-9]{1,19}")) }?.toLongOrNull()?.takeIf { it > 0L }

    /**
     * A missing number defaults to NaN, and NaN fails `isFinite`. Negative values are rejected as
     * well.
     */
    private fun chapterNumber(value: JSONObject): Double? =
        value.optDouble("number", Double.NaN).takeIf { it.isFinite() && it >= 0.0 }

    /**
     * 3.0 becomes "3", while 3.5 stays "3.5".
     */
    private fun Double.label(): String =
        toString().removeSuffix(".0")

    /**
     * Hosts are compared without case, and a missing port (-1) counts as 443.
     */
    private fun sameOrigin(first: Route, second: Route): Boolean =
        first.uri.host.equals(second.uri.host, true) &&
            (first.uri.port.takeIf { it >= 0 } ?: 443) == (second.uri.port.takeIf { it >= 0 } ?: 443)

    /**
     * A flag counts if it is true or a positive integer. The `coins` default of NaN is not above
     * zero, so a missing `coins` key does not lock.
     */
    private fun JSONObject.gated(): Boolean =
        listOf(
            "locked", "isLocked", "is_locked", "requiresLogin", "requires_login", "accessDenied",
            "access_denied", "premium", "isPremium", "is_premium", "paid",
        ).any { optBoolean(it) || optInt(it) > 0 } || optDouble("coins") > 0.0

    /**
     * The URL doubles as the entry id.
     */
    private fun chapter(url: String, number: Double, title: String, locked: Boolean) = JSONObject()
        .put("id", url).put("url", url).put("number", number).put("title", title).put("locked", locked)
}
