/*
 * Checks AnimeHeaven JSON responses for a catalog, a title page and an episode stream, and turns
 * them into app models. Each public parser first calls envelope to check size, owner, schema,
 * scope and provider. It then reads fields through item and text, which reject wrong types,
 * overlong strings and empty required values. Identifiers and URLs must match narrow patterns, and
 * library entries and integers are checked by AnimeLibraryPolicy. A failed check throws from
 * require, error or a strict JSONObject getter.
 */
package com.evtalio.reader

import java.net.URI
import java.util.Locale
import kotlin.math.absoluteValue
import org.json.JSONObject

internal object AnimeHeavenPolicy {
    /**
     * Limits on the re-serialized JSON size measured in envelope: 524,288 bytes for catalog and
     * title, 98,304 for stream.
     */
    const val MAX_METADATA_BYTES = 512 * 1024
    const val MAX_STREAM_BYTES = 96 * 1024
    private val titleIds = Regex("^[A-Za-z0-9]{2,16}$")
    private val episodeIds = Regex("^[a-f0-9]{32}$")
    private val streamHosts = Regex("^[a-z]{2}\\.animeheaven\\.me$")
    /**
     * Two 32-hex tokens joined by '&', optionally followed by "&error" or "&error2".
     */
    private val streamQuery = Regex("^[a-fA-F0-9]{32}&[a-fA-F0-9]{32}(?:&error2?)?$")

    /**
     * Returns the input unchanged when it matches, otherwise null, so callers reject with ?: .
     */
    fun titleId(value: String) = value.takeIf(titleIds::matches)
    fun episodeId(value: String) = value.takeIf(episodeIds::matches)

    /**
     * Replaces control and format characters with spaces, then cuts the text to 100 characters
     * without trimming.
     */
    fun editQuery(value: String): String =
        value.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ").take(100)

    fun sourceUrl(id: String, value: String): String? =
        value.takeIf { titleId(id) != null && it == "https://animeheaven.me/anime.php?$id" }

    /**
     * Any exception thrown while parsing the URI is caught by runCatching and becomes null.
     */
    fun streamUrl(value: String, episodeId: String): String? = runCatching {
        // Rejecting '%' and '\\' keeps escapes out of the string, so the raw path and raw query
        // can be compared directly with literals.
        if (this.episodeId(episodeId) == null || value.length !in 1..512 || value.any {
                it.isISOControl() || it == '%' || it == '\\'
            }) return@runCatching null
        val uri = URI(value)
        val host = uri.host ?: return@runCatching null
        // A rawAuthority equal to host rules out an explicit port or user info in the authority.
        if (uri.scheme != "https" || !host.matches(streamHosts) ||
            uri.rawAuthority != host || uri.port != -1 ||
            uri.rawUserInfo != null || uri.rawFragment != null ||
            uri.rawPath != "/video.mp4"
        ) return@runCatching null
        val rawQuery = uri.rawQuery ?: return@runCatching null
        if (!rawQuery.matches(streamQuery)) return@runCatching null
        // The query allows uppercase hex but episode ids are lowercase, so "ABC…" is lowercased
        // before comparing; the original value is returned unchanged.
        val firstToken = rawQuery.substringBefore('&').lowercase(Locale.ROOT)
        if (firstToken != episodeId) null else value
    }.getOrNull()

    private fun text(j: JSONObject, key: String, max: Int, optional: Boolean = false): String {
        // isNull is true for a missing key as well as JSON null, so an absent optional field
        // becomes "". A missing required field gives null and fails the check.
        val raw = if (optional && j.isNull(key)) "" else j.opt(key)
        // The length limit applies to the raw text, before whitespace is collapsed.
        require(raw is String && raw.length <= max) { "The anime details are invalid." }
        val sanitized = raw.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ")
        // For example, " a\t\nb " becomes "a b".
        val value = sanitized.replace(Regex("\\s+"), " ").trim()
        require(optional || value.isNotEmpty()) { "The anime details are incomplete." }
        return value
    }

    private fun envelope(j: JSONObject, owner: String, scope: String, max: Int) {
        require(j.toString().toByteArray(Charsets.UTF_8).size <= max) {
            "The anime response is too large."
        }
        // Owner "device" or a blank owner is refused, and ownerId must match exactly.
        require(owner.isNotBlank() && owner != "device" && j.optString("ownerId") == owner) {
            "The anime response belongs to another account."
        }
        // streamingOnly must be the JSON boolean true; the string "true" fails.
        require(j.optInt("schemaVersion") == 1 && j.optString("scope") == scope &&
            j.opt("streamingOnly") == true &&
            j.optString("provider") == "AnimeHeaven"
        ) { "The anime response is unsupported." }
    }

    /**
     * Only title pages parse the description; catalog rows get "".
     */
    private fun item(row: JSONObject, includeDescription: Boolean = false): AnimeHeavenItem {
        val id = titleId(row.optString("id")) ?: error("The anime title identifier is invalid.")
        val url = sourceUrl(id, row.optString("sourceUrl")) ?: error("The anime title source is invalid.")
        return AnimeHeavenItem(
            id = id,
            title = text(row, "title", 240),
            sourceUrl = url,
            description = if (includeDescription) text(row, "description", 6_000, optional = true) else ""
        )
    }

    fun catalog(j: JSONObject, owner: String): AnimeHeavenCatalog {
        envelope(j, owner, "animeheaven_catalog", MAX_METADATA_BYTES)
        val queryText = text(j, "query", 100, optional = true)
        val rows = j.getJSONArray("items")
        // A catalog holds at most 60 rows, and duplicate ids are rejected below.
        require(rows.length() <= 60)
        val items = List(rows.length()) { item(rows.getJSONObject(it)) }
        require(items.map(AnimeHeavenItem::id).distinct().size == items.size)
        return AnimeHeavenCatalog(owner, queryText, items)
    }

    fun title(j: JSONObject, owner: String, expectedTitleId: String): AnimeHeavenTitle {
        envelope(j, owner, "animeheaven_title", MAX_METADATA_BYTES)
        val selected = item(j.getJSONObject("item"), includeDescription = true)
        // The nested item must describe the title that was requested.
        require(selected.id == expectedTitleId)
        val rows = j.getJSONArray("episodes")
        require(rows.length() <= 5_000)
        val episodes = List(rows.length()) {
            val row = rows.getJSONObject(it)
            val id = episodeId(row.optString("id")) ?: error("The episode identifier is invalid.")
            // The number is null when the key is missing or JSON null.
            val number = if (row.isNull("number")) {
                null
            } else {
                val value = row.opt("number")
                // The absolute-value bound rejects infinities and NaN, and the range keeps values
                // between 0 and 100,000.
                require(value is Number &&
                    value.toDouble().absoluteValue <= Double.MAX_VALUE &&
                    value.toDouble() in 0.0..100_000.0
                )
                value.toDouble()
            }
            AnimeHeavenEpisode(id, text(row, "label", 160), number)
        }
        require(episodes.map(AnimeHeavenEpisode::id).distinct().size == episodes.size)
        val library = if (j.isNull("library")) {
            null
        } else {
            AnimeLibraryPolicy.entry(j.getJSONObject("library"), expectedTitleId, "animeheaven")
        }
        return AnimeHeavenTitle(owner, selected, episodes, library)
    }

    fun stream(j: JSONObject, owner: String, titleId: String, episodeId: String): AnimeHeavenStream {
        envelope(j, owner, "animeheaven_stream", MAX_STREAM_BYTES)
        // Both arguments must be well formed, and the ids echoed in the response must equal them
        // exactly.
        require(this.titleId(titleId) != null && this.episodeId(episodeId) != null &&
            j.optString("titleId") == titleId &&
            j.optString("episodeId") == episodeId
        )
        val url = sourceUrl(titleId, j.optString("sourceUrl")) ?: error("The resolved source is invalid.")
        val resolvedAt = j.opt("resolvedAt")
        // resolvedAt must be a positive whole number. For example, 1.5 gives toLong 1 and 1.0 !=
        // 1.5, so it is rejected.
        require(resolvedAt is Number && resolvedAt.toLong() > 0L &&
            resolvedAt.toDouble() == resolvedAt.toLong().toDouble()
        )
        val stream = j.getJSONObject("stream")
        require(stream.optString("mime") == "video/mp4")
        val streamUrl = streamUrl(stream.optString("url"), episodeId)
            ?: error("The source did not provide an approved episode stream.")
        val primary = AnimeHeavenMedia(streamUrl, "video/mp4")
        // Without a "streams" array, the primary stream is the only media.
        val media = if (!j.has("streams")) {
            listOf(primary)
        } else {
            val rows = j.getJSONArray("streams")
            require(rows.length() in 1..8)
            List(rows.length()) {
                val row = rows.getJSONObject(it)
                require(row.optString("mime") == "video/mp4")
                val next = this.streamUrl(row.optString("url"), episodeId)
                    ?: error("The source provided an unsupported backup stream.")
                AnimeHeavenMedia(next, "video/mp4")
            }.also {
                // The backup list must start with the primary. distinctBy keeps the first
                // occurrence, so the primary stays first after duplicates are removed.
                require(it.first() == primary) { "The primary episode stream does not match the backup list." }
            }.distinctBy(AnimeHeavenMedia::url)
        }
        val library = if (j.isNull("library")) {
            null
        } else {
            AnimeLibraryPolicy.entry(j.getJSONObject("library"), titleId, "animeheaven")
        }
        val progressKeys = listOf("progressToken", "progressExpiresAt", "resumePositionMs")
        // Any one of the three keys requires all of them to be present and valid.
        val hasProgress = progressKeys.any(j::has)
        val token = if (hasProgress) {
            j.opt("progressToken").let {
                // The token is 80 to 8,192 URL-safe base64 characters.
                require(it is String && it.matches(Regex("^[A-Za-z0-9_-]{80,8192}$")))
                it
            }
        } else {
            null
        }
        val expiresAt = if (hasProgress) {
            AnimeLibraryPolicy.integer(j.opt("progressExpiresAt"))
        } else {
            null
        }
        // The resume position defaults to 0 when no progress fields are sent.
        val resumePosition = if (hasProgress) {
            AnimeLibraryPolicy.integer(
                j.opt("resumePositionMs"),
                maximum = AnimeLibraryPolicy.MAX_POSITION_MS
            )
        } else {
            0L
        }
        if (hasProgress) {
            // Progress data needs a library entry and must expire shortly after resolution.
            val expiry = checkNotNull(expiresAt)
            // For example, with resolvedAt 1,000 the expiry may be 1,001 through 7,231,000.
            require(expiry > resolvedAt.toLong() &&
                library != null &&
                expiry - resolvedAt.toLong() <= 7_230_000L
            )
        }
        // The title and episode label are read last, so any earlier failed check throws before
        // they are parsed.
        return AnimeHeavenStream(
            ownerId = owner,
            titleId = titleId,
            episodeId = episodeId,
            title = text(j, "title", 240),
            episodeLabel = text(j, "episodeLabel", 160),
            sourceUrl = url,
            resolvedAt = resolvedAt.toLong(),
            url = streamUrl,
            mime = "video/mp4",
            streams = media,
            library = library,
            progressToken = token,
            progressExpiresAt = expiresAt,
            resumePositionMs = resumePosition
        )
    }
}
