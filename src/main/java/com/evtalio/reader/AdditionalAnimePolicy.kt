/*
 * Validates JSON rows for several extra anime sources before the app turns them into catalog,
 * title and stream models, and turns request errors into short user messages. The public builders
 * `catalog`, `title` and `stream` all run `envelope` first to check the shared header, then check
 * each field with `text`, `item` and the id and URL checks. Any rule that fails throws through
 * `require` or `error`. The plain id and URL checks return null instead. `streamUrl` also accepts
 * only fixed hosts and path shapes for each provider.
 */
package com.evtalio.reader

import java.net.URI
import java.net.URLDecoder
import kotlin.math.abs
import org.json.JSONObject

object AdditionalAnimePolicy {
    /**
     * Keyed by the same provider id that every other check switches on; `envelope` rejects any
     * provider missing here, and `linkedMapOf` keeps the listed order.
     */
    val providers = linkedMapOf(
        "animeparadise" to AdditionalAnimeProvider("animeparadise", "AnimeParadise", "https://www.animeparadise.moe/"),
        "anizone" to AdditionalAnimeProvider("anizone", "AniZone", "https://anizone.to/"),
        "anistream" to AdditionalAnimeProvider("anistream", "Anistream", "https://anistream.one/"),
        "kurono" to AdditionalAnimeProvider("kurono", "Kurono", "https://kurono.nl/"),
    )

    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    const val MAX_BYTES = 524_288
    /**
     * 384 KiB, checked against the UTF-8 byte size of each subtitle track, not its character
     * count.
     */
    const val MAX_SUBTITLE_BYTES = 384 * 1_024

    /**
     * Returns the value unchanged when it fits the provider's id shape, otherwise null; unknown
     * providers always give null. For example "one-piece" passes for animeparadise but
     * "one--piece" and "One-Piece" do not.
     */
    fun titleId(provider: String, value: String): String? =
        value.takeIf {
            when (provider) {
                "anizone" -> it.matches(Regex("[a-z0-9]{8}"))
                "animeparadise" -> it.matches(Regex("[a-z0-9]+(?:-[a-z0-9]+)*"))
                "anistream", "kurono" -> it.length in 2..128 && it.matches(Regex("[A-Za-z0-9_-]+"))
                else -> false
            }
        }

    /**
     * Numeric episode ids are capped at 5000 by value as well as at four digits.
     */
    fun episodeId(provider: String, value: String): String? =
        value.takeIf {
            when (provider) {
                "animeparadise" -> it.matches(uuid)
                "anizone", "anistream" -> it.matches(Regex("[0-9]{1,4}")) && it.toInt() <= 5_000
                "kurono" -> {
                    // The first group is greedy, so the number is taken from the last hyphen:
                    // "abc-def-12" gives 12, while "abc-12345" does not match at all because only
                    // five digits follow its one hyphen.
                    val match = Regex("([A-Za-z0-9_-]+)-([0-9]{1,4})").matchEntire(it)
                    match != null && match.groupValues[2].toInt() <= 5_000
                }
                else -> false
            }
        }

    /**
     * The title id is checked first, so a bad id gives null whatever the URL is; three providers
     * then need the exact canonical URL built from that id.
     */
    fun sourceUrl(provider: String, id: String, value: String): String? =
        titleId(provider, id)?.let {
            value.takeIf { url ->
                when (provider) {
                    "anizone" -> url == "https://anizone.to/anime/$id"
                    "anistream" -> url == "https://anistream.one/anime/$id"
                    "kurono" -> url == "https://kurono.nl/series/$id"
                    "animeparadise" -> url.length <= 240 && url.matches(
                        Regex("""https://www\.animeparadise\.moe/anime/[a-z0-9]+(?:-[a-z0-9]+)*""")
                    )
                    else -> false
                }
            }
        }

    /**
     * Because runCatching is inline, each `return null` leaves `streamUrl` itself, and any
     * exception from URI parsing or proxy checks also ends as null.
     */
    fun streamUrl(provider: String, value: String): String? = runCatching {
        if (value.length !in 1..4_096 || value.any { it.isISOControl() || it == '\\' }) return null
        // Rejects percent-encoded control bytes (%00 to %1F and %7F) that the raw-character check
        // above cannot see.
        if (Regex("%(?:[01][0-9a-f]|7f)", RegexOption.IGNORE_CASE).containsMatchIn(value)) {
            return null
        }
        val url = URI(value)
        val host = url.host ?: return null
        // Requiring the raw authority to equal the host rules out explicit ports, user info and
        // other authority forms, so the host checks below see the real target.
        if (url.scheme != "https" || url.rawAuthority != host || url.port != -1 ||
            url.rawUserInfo != null || url.rawFragment != null
        ) return null
        when (provider) {
            "anizone" -> {
                if (host != "seiryuu.vid-cdn.xyz" || url.rawQuery != null) return null
                if (!url.rawPath.matches(Regex("""/$uuid/master\.m3u8"""))) return null
            }
            "anistream" -> {
                // This provider accepts either no query or an empty one, while the provider above
                // needs the query to be absent.
                if (host !in setOf("st2.dpopdrop89.store", "hlsxst2.echovideo.to", "st2.roburnt10.store") ||
                    url.rawQuery !in setOf(null, "") ||
                    !url.rawPath.matches(Regex("""/$uuid/master\.m3u8"""))
                ) return null
            }
            "kurono" -> {
                if (host != "kurono.nl" || url.rawPath != "/api/anime-stream") return null
                // A missing or malformed query, or one with a repeated key, ends the check with
                // null.
                val query = decodedQuery(url.rawQuery ?: return null) ?: return null
                // Exactly these four keys must be present, with no extras.
                if (query.keys != setOf("proxy", "ref", "titleId", "episodeId")) return null
                if (!listOf("titleId", "episodeId").all { query.getValue(it).matches(Regex("[A-Za-z0-9_-]+")) }) return null
                // The proxy value is already percent-decoded, so it is parsed as a URL of its own;
                // each of the two allowed proxy hosts must come with its matching `ref` value.
                val proxy = URI(query.getValue("proxy"))
                val allowedProxy =
                    (query["ref"] == "https://megaplay.buzz/" &&
                        proxy.host == "megap.shiora.top" &&
                        proxy.rawPath.matches(Regex("""/[a-f0-9]{32}/[a-f0-9]{32}/master\.m3u8"""))) ||
                    (query["ref"] == "https://anizone.to/" &&
                        proxy.host == "seiryuu.vid-cdn.xyz" &&
                        proxy.rawPath.matches(Regex("""/$uuid/master\.m3u8""")))
                if (proxy.scheme != "https" || proxy.rawAuthority != proxy.host ||
                    proxy.rawQuery != null || proxy.rawFragment != null || !allowedProxy
                ) return null
            }
            "animeparadise" -> {
                // The path and query must match exactly, so the id must be the only query
                // parameter.
                if (host != "stream.animeparadise.moe" || url.rawPath != "/master.m3u8") return null
                val query = url.rawQuery ?: return null
                if (!query.matches(Regex("id=$uuid"))) return null
            }
            else -> return null
        }
        return value
    }.getOrNull()

    /**
     * Splits on '&' and decodes both sides of each pair; a part with no '=' (an empty query
     * included), a repeated key, a bad escape or a decoded control character or backslash makes
     * the whole result null.
     */
    private fun decodedQuery(raw: String): Map<String, String>? = runCatching {
        val result = linkedMapOf<String, String>()
        raw.split('&').forEach { item ->
            val pair = item.split('=', limit = 2)
            if (pair.size != 2) return null
            val key = URLDecoder.decode(pair[0], "UTF-8")
            val value = URLDecoder.decode(pair[1], "UTF-8")
            if (result.containsKey(key) || value.any { it.isISOControl() || it == '\\' }) return null
            result[key] = value
        }
        result
    }.getOrNull()

    private fun text(row: JSONObject, key: String, max: Int, blankOk: Boolean = false): String {
        // With blankOk, a JSON null becomes ""; any other non-string value fails the require
        // below.
        val value = (if (blankOk && row.isNull(key)) "" else row.opt(key)) as? String
        // The length limit applies to the raw text, before it is cleaned.
        require(value != null && value.length <= max)
        val clean = value.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        require(blankOk || clean.isNotBlank())
        return clean
    }

    /**
     * Checks only the shared header; it returns nothing and throws on the first broken rule.
     */
    private fun envelope(row: JSONObject, owner: String, provider: String, scope: String) {
        val metadata = providers[provider] ?: error("Unsupported anime source.")
        // The size limit uses the row's serialized UTF-8 form, so nested items and subtitles count
        // toward it.
        val sourceBytes = row.toString().toByteArray(Charsets.UTF_8)
        require(sourceBytes.size <= MAX_BYTES)
        // The literal "device" is refused as an owner, and the row must name the same owner,
        // schema version 1 and the scope the caller expects.
        require(owner.isNotBlank() && owner != "device" && row.opt("ownerId") == owner &&
            row.opt("schemaVersion") == 1 && row.opt("scope") == scope
        )
        require(row.opt("providerId") == provider && row.opt("provider") == metadata.name &&
            row.opt("streamingOnly") == true
        )
    }

    /**
     * Title rows carry a description only when asked; otherwise it is left as "" and never read.
     */
    private fun item(row: JSONObject, provider: String, includeDescription: Boolean = false): AnimeHeavenItem {
        val id = titleId(provider, row.optString("id")) ?: error("Invalid anime title identifier.")
        val url = sourceUrl(provider, id, row.optString("sourceUrl")) ?: error("Invalid anime title source.")
        return AnimeHeavenItem(
            id = id,
            title = text(row, "title", 240),
            sourceUrl = url,
            description = if (includeDescription) text(row, "description", 6_000, true) else "",
        )
    }

    fun catalog(row: JSONObject, owner: String, provider: String): AdditionalAnimeCatalog {
        envelope(row, owner, provider, "additional_anime_catalog")
        val array = row.getJSONArray("items")
        // At most 60 items, and the id check below rejects duplicates.
        require(array.length() <= 60)
        val items = List(array.length()) { item(array.getJSONObject(it), provider) }
        require(items.map { it.id }.distinct().size == items.size)
        return AdditionalAnimeCatalog(owner, provider, text(row, "query", 100, true), items)
    }

    fun title(row: JSONObject, owner: String, provider: String, expectedTitleId: String): AdditionalAnimeTitle {
        envelope(row, owner, provider, "additional_anime_title")
        val itemValue = item(row.getJSONObject("item"), provider, includeDescription = true)
        // Guards against a response for a different title than the one requested.
        require(itemValue.id == expectedTitleId)
        val array = row.getJSONArray("episodes")
        require(array.length() <= 5_000)
        val episodes = List(array.length()) { index ->
            val episode = array.getJSONObject(index)
            val id = episodeId(provider, episode.optString("id")) ?: error("Invalid anime episode identifier.")
            val number = if (episode.isNull("number")) null else {
                val value = episode.opt("number")
                // The abs check fails for NaN and infinity, so only finite numbers from 0 to
                // 100000 get through.
                require(value is Number && abs(value.toDouble()) <= Double.MAX_VALUE &&
                    value.toDouble() >= 0 && value.toDouble() <= 100_000
                )
                value.toDouble()
            }
            AnimeHeavenEpisode(id, text(episode, "label", 160), number)
        }
        require(episodes.map { it.id }.distinct().size == episodes.size)
        // The library entry is optional here but required in `stream`.
        val library = if (row.isNull("library")) null else AnimeLibraryPolicy.entry(
            row.getJSONObject("library"), expectedTitleId, provider
        )
        return AdditionalAnimeTitle(owner, provider, itemValue, episodes, library)
    }

    fun stream(
        row: JSONObject,
        owner: String,
        provider: String,
        titleId: String,
        episode: String,
        accountEndpoint: String? = null,
    ): AdditionalAnimeStream {
        envelope(row, owner, provider, "additional_anime_stream")
        // The ids the caller asked for must be valid and must match the row, so a stream resolved
        // for another episode is rejected.
        require(this.titleId(provider, titleId) != null && episodeId(provider, episode) != null &&
            row.opt("titleId") == titleId && row.opt("episodeId") == episode)
        val source = sourceUrl(provider, titleId, row.optString("sourceUrl"))
            ?: error("Invalid resolved anime source.")
        val stream = row.getJSONObject("stream")
        require(stream.opt("mime") == "application/vnd.apple.mpegurl")
        val url = streamUrl(provider, stream.optString("url")) ?: error("Unsupported anime stream address.")
        val resolvedAt = AnimeLibraryPolicy.integer(row.opt("resolvedAt"))
        require(resolvedAt > 0)
        val library = AnimeLibraryPolicy.entry(row.getJSONObject("library"), titleId, provider)
        val token = row.opt("progressToken")
        require(token is String && token.matches(Regex("^[A-Za-z0-9_-]{80,8192}$")))
        val expires = AnimeLibraryPolicy.integer(row.opt("progressExpiresAt"))
        // The progress expiry must come after `resolvedAt` and be no more than 7_230_000 later.
        require(expires > resolvedAt && expires - resolvedAt <= 7_230_000L)
        val resume = AnimeLibraryPolicy.integer(row.opt("resumePositionMs"), AnimeLibraryPolicy.MAX_POSITION_MS)
        // A missing mode counts as softsub, so an anistream row without the field fails, since
        // that provider must say hardsub.
        val mode = if (row.has("subtitleMode")) row.opt("subtitleMode") else "softsub"
        val expectedMode = if (provider == "anistream") "hardsub" else "softsub"
        require(mode is String && mode == expectedMode)
        val subtitleArray = row.getJSONArray("subtitles")
        // Hardsub streams must carry no subtitle tracks; softsub streams must carry exactly one.
        require(subtitleArray.length() == if (mode == "hardsub") 0 else 1)
        val subtitles = List(subtitleArray.length()) { index ->
            val subtitle = subtitleArray.getJSONObject(index)
            require(subtitle.opt("language") == "en" && subtitle.opt("mime") == "text/vtt")
            val vtt = subtitle.opt("vtt")
            require(vtt is String && vtt.toByteArray(Charsets.UTF_8).size <= MAX_SUBTITLE_BYTES)
            AdditionalAnimeSubtitle(
                id = text(subtitle, "id", 80),
                label = text(subtitle, "label", 80),
                language = "en",
                // Normalizing only validates the track; the original text is stored.
                vtt = vtt.also { AdditionalAnimeSubtitlePolicy.normalizedVtt(it) }
            )
        }
        require(subtitles.map { it.id }.distinct().size == subtitles.size)
        val nativePlayback = if (row.has("nativePlayback")) {
            // Native playback is allowed only for anistream and kurono, and only when the caller
            // gives an account endpoint for the descriptor to check against.
            require((provider == "anistream" || provider == "kurono") && accountEndpoint != null)
            AnimeNativePlaybackPolicy.descriptor(row.getJSONObject("nativePlayback"), accountEndpoint)
        } else null
        return AdditionalAnimeStream(
            ownerId = owner, providerId = provider, titleId = titleId, episodeId = episode,
            title = text(row, "title", 240), episodeLabel = text(row, "episodeLabel", 160),
            sourceUrl = source, resolvedAt = resolvedAt, url = url,
            mime = "application/vnd.apple.mpegurl", subtitles = subtitles, library = library,
            progressToken = token, progressExpiresAt = expires, resumePositionMs = resume,
            subtitleMode = mode, nativePlayback = nativePlayback
        )
    }

    /**
     * Builds "operation: message (details)". For example, a 429 during "Load" gives "Load:
     * Requests are temporarily limited. Wait before retrying. (HTTP 429)".
     */
    fun failure(operation: String, error: Exception): String {
        val response = (error as? ApiException)?.response
        val status = (error as? ApiException)?.code
        // A server code is shown only when it matches the known prefixes, so other response text
        // never reaches the message.
        val code = response?.optString("code")
            ?.takeIf { it.matches(Regex("""(?:additional_anime|anime_connector)_[a-z_]{1,48}""")) }
        val technical = listOfNotNull(
            status?.takeIf { it in 100..599 }?.let { "HTTP $it" },
            code
        ).joinToString("")
        val fallback = when {
            status == 401 -> "Sign in again to use your account."
            status == 403 -> "The source or account refused access. Try again later."
            status == 429 -> "Requests are temporarily limited. Wait before retrying."
            status == 404 -> "This title or episode is unavailable. Refresh its episode list."
            // A 502 gets its own message only for these two codes; any other 502 falls to the
            // generic message.
            status == 502 && code == "anime_connector_metadata" ->
                "The source returned unexpected episode details. Refresh the episode list and try again later."
            status == 502 && code == "anime_connector_timeout" ->
                "The source took too long to prepare this episode. Try again later."
            else -> "Could not complete the source request. Check your connection and try again."
        }
        // The parenthesized suffix appears only when there is a valid status or code to show.
        val suffix = technical.takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty()
        return "$operation: $fallback$suffix"
    }
}
