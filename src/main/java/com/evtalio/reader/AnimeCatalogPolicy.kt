/*
 * Checks an anime catalog JSON response and bookmark acknowledgements before they become app
 * models, and normalizes text for queries and search. parse checks the whole payload first: its
 * size, its schema markers and its owner. It then checks each item against the reviewed ids and
 * runs every URL through its kind-specific check. All of those checks share the https filter for
 * scheme, host, port and path shape. parse rejects bad input by throwing, while the URL and
 * bookmark checks return null or false instead.
 */
package com.evtalio.reader

import java.net.URI
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

object AnimeCatalogPolicy {
    /**
     * 96 * 1024 = 98,304 bytes, compared against the UTF-8 size of the re-serialized payload
     * rather than the raw response bytes.
     */
    const val MAX_PAYLOAD_BYTES = 96 * 1024
    /**
     * parse accepts only these ids, and no catalog may list more items than this set holds.
     */
    val reviewedIds = setOf(
        "katsudo-shashin-1907",
        "",
        "namakura-gatana-1917",
    )

    /**
     * Control and format characters become spaces and runs of whitespace collapse. Overlong input
     * is cut to 120 characters instead of being rejected as in text.
     */
    fun query(value: String): String = value
        .replace(Regex("[\\p{Cc}\\p{Cf}]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(120)

    /**
     * Accents are stripped through NFD decomposition and punctuation becomes spaces, so
     * "Namakura-Gatana!" becomes "namakura gatana".
     */
    fun searchText(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

    fun sourceUrl(value: String): String? {
        val uri = https(value, setOf("commons.wikimedia.org")) ?: return null
        val path = uri.path.orEmpty()
        // "/wiki/File:" is 11 characters, so the length test demands a file name after the prefix.
        // On success the input string is returned unchanged.
        return value.takeIf { path.startsWith("/wiki/File:") && uri.path.length > 11 }
    }

    fun licenseUrl(value: String): String? {
        // A Commons file page is accepted as a license link before the Creative Commons paths are
        // tried.
        sourceUrl(value)?.let { return it }
        val uri = https(value, setOf("creativecommons.org")) ?: return null
        // The trailing slash is trimmed so "/licenses/by/3.0/" matches the set entry.
        val path = uri.path.orEmpty().trimEnd('/')
        return value.takeIf {
            path in setOf(
                "/licenses/by/3.0",
                "/publicdomain/mark/1.0",
                "/publicdomain/zero/1.0",
            )
        }
    }

    fun thumbnailUrl(value: String): String? {
        val uri = https(value, setOf("upload.wikimedia.org", "thumb.wikimedia.org")) ?: return null
        val path = uri.path.orEmpty()
        return value.takeIf {
            path.startsWith("/wikipedia/commons/") &&
                listOf(".jpg", ".jpeg", ".png", ".webp", ".avif").any(uri.path.lowercase(Locale.ROOT)::endsWith)
        }
    }

    fun streamUrl(value: String, mime: String): String? {
        val uri = https(value, setOf("upload.wikimedia.org")) ?: return null
        // The declared mime must equal "video/webm" exactly, while the extension check ignores
        // case.
        return value.takeIf { mime == "video/webm" && uri.path.orEmpty().startsWith("/wikipedia/commons/") && uri.path.lowercase(Locale.ROOT).endsWith(".webm") }
    }

    fun parse(payload: JSONObject, expectedOwner: String): AnimeCatalog {
        // An oversized payload is rejected before any field is read.
        if (payload.toString().toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) {
            throw IllegalArgumentException("The anime response is too large.")
        }
        require(payload.optInt("schemaVersion") == 1 &&
            payload.optString("scope") == "free_anime_classics" &&
            payload.optBoolean("streamingOnly")) {
            "The anime response is not a supported streaming catalog."
        }
        // A blank owner or the literal "device" never matches, even when the payload carries the
        // same value.
        require(expectedOwner.isNotBlank() && expectedOwner != "device" && payload.optString("ownerId") == expectedOwner) {
            "The anime response belongs to a different account."
        }
        val items = checkNotNull(payload.optJSONArray("items")) { "The anime catalog has no title list." }
        require(items.length() <= reviewedIds.size) { "The anime catalog contains unreviewed titles." }
        val seen = mutableSetOf<String>()
        val titles = ArrayList<AnimeClassic>(items.length())
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val id = item.optString("id")
            // seen.add returns false for an id that was already read, so duplicates fail here.
            require(id in reviewedIds && seen.add(id)) { "The anime catalog contains an unreviewed or duplicate title." }
            val rights = item.getJSONObject("rights")
            val stream = item.getJSONObject("stream")
            val sourceUrl = checkNotNull(sourceUrl(item.optString("sourceUrl"))) { "The anime source URL is not approved." }
            val licenseUrl = checkNotNull(licenseUrl(rights.optString("licenseUrl"))) { "The anime rights URL is not approved." }
            val mime = stream.optString("mime")
            val streamUrl = checkNotNull(streamUrl(stream.optString("url"), mime)) { "The anime stream URL is not approved." }
            require(item.optString("kind") in setOf("short_film", "historical_fragment"))
            // optInt yields 0 for a missing year, which falls outside 1900..1930 and fails.
            require(item.optInt("year") in 1900..1930)
            val duration = item.optDouble("durationSeconds")
            // optDouble yields NaN when the field is missing, so isFinite rejects it. 7_200
            // seconds is two hours.
            require(duration.isFinite() && duration > 0 && duration <= 7_200)
            // getBoolean also accepts the strings "true" and "false", so this type test requires a
            // real JSON boolean.
            require(item.opt("bookmarked") is Boolean) { "The anime watchlist state is invalid." }
            // A thumbnail that is missing, null or unapproved becomes null without failing the
            // parse.
            titles += AnimeClassic(
                id = id,
                title = text(item, "title", 180),
                originalTitle = text(item, "originalTitle", 180, allowEmpty = true),
                year = item.optInt("year"),
                kind = item.optString("kind"),
                creator = text(item, "creator", 240),
                description = text(item, "description", 2_400),
                sourceUrl = sourceUrl,
                thumbnailUrl = item.optString("thumbnailUrl").takeIf { !item.isNull("thumbnailUrl") }?.let(::thumbnailUrl),
                durationSeconds = duration,
                rights = AnimeRights(
                    label = text(rights, "label", 240),
                    licenseUrl = licenseUrl,
                    attribution = text(rights, "attribution", 5_000),
                ),
                streamUrl = streamUrl,
                streamMime = mime,
                bookmarked = item.getBoolean("bookmarked"),
            )
        }
        return AnimeCatalog(expectedOwner, text(payload, "catalogNote", 2_000, allowEmpty = true), titles)
    }

    /**
     * Confirms that the server echoed this owner, id and requested state. The Boolean type test
     * comes before getBoolean for the same reason as in parse.
     */
    fun acknowledgeBookmark(payload: JSONObject, owner: String, id: String, saved: Boolean): Boolean =
        owner.isNotBlank() &&
            owner != "device" &&
            id in reviewedIds &&
            payload.optString("ownerId") == owner &&
            payload.optString("id") == id &&
            payload.opt("bookmarked") is Boolean &&
            payload.getBoolean("bookmarked") == saved

    private fun text(item: JSONObject, key: String, maximum: Int, allowEmpty: Boolean = false): String {
        val value = if (item.isNull(key)) "" else item.optString(key)
        // The length limit applies to the raw value before cleaning, and a null value counts as
        // empty.
        require(value.length <= maximum) { "The anime metadata is too large." }
        val cleaned = value.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ").replace(Regex("\\s+"), " ").trim()
        if (!allowEmpty) require(cleaned.isNotBlank()) { "The anime metadata is incomplete." }
        return cleaned
    }

    /**
     * A malformed URI throws inside runCatching and ends as null.
     */
    private fun https(value: String, hosts: Set<String>): URI? = runCatching {
        if (value.isEmpty() || value.length > 2_048) return null
        val uri = URI(value)
        // A port of -1 means no explicit port was given, so only that and 443 pass.
        if (uri.scheme != "https" || uri.host?.lowercase(Locale.ROOT) !in hosts || uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null || uri.port !in setOf(-1, 443)) return null
        // Paths with "." or ".." segments are rejected, so prefix checks cannot be escaped.
        if (uri.path.split('/').any { it == "." || it == ".." }) return null
        uri
    }.getOrNull()
}
