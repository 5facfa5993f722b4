/*
 * Turns relay playlist paths into absolute HTTPS URLs and decides when an Authorization header may
 * go with a request. descriptor checks a two-field JSON response and resolves its url through
 * absoluteUrl against an endpoint whose path must be exactly /v1. requestHeaders passes on a
 * bearer header only when the target URL is the same string absoluteUrl rebuilds from that URL's
 * own path and query. Any exception inside runCatching gives null.
 */
package com.evtalio.reader

import org.json.JSONObject
import java.net.URI

internal object AnimeNativePlaybackPolicy {
    /**
     * The MIME type of an HLS playlist.
     */
    const val MIME = "application/vnd.apple.mpegurl"
    private const val PATH = "/v1/anime/connectors/playback.m3u8"
    private val relative = Regex(
        "${Regex.escape(PATH)}\\?ticket=[A-Za-z0-9_-]{80,7000}"
    )
    /**
     * Accepts a bearer token of 20 to 4096 URL- and base64-safe characters with up to two trailing
     * equals signs.
     */
    private val bearer = Regex("Bearer [A-Za-z0-9._~+/-]{20,4096}={0,2}")

    /**
     * raw must be exactly the relay path plus a ticket of 80 to 7000 characters. The endpoint is
     * checked for whitespace, control characters and backslashes before URI parsing.
     */
    fun absoluteUrl(raw: String, endpoint: String): String? = runCatching {
        if (!relative.matches(raw) ||
            endpoint.any { it.isWhitespace() || it.isISOControl() || it == '\\' }
        ) return null
        val endpoint = URI(endpoint)
        if (endpoint.scheme != "https") return null
        val host = endpoint.host ?: return null
        if (host.isBlank() || host != host.lowercase() ||
            endpoint.rawUserInfo != null ||
            endpoint.rawQuery != null ||
            endpoint.rawFragment != null ||
            endpoint.rawPath != "/v1"
        ) return null
        // -1 means no explicit port.
        if (endpoint.port !in -1..65535 || endpoint.port == 0) return null
        // raw begins with "/", so resolving replaces the "/v1" path and keeps the endpoint's
        // scheme and authority.
        val resolved = endpoint.resolve(raw)
        if (resolved.scheme != endpoint.scheme ||
            resolved.rawAuthority != endpoint.rawAuthority ||
            resolved.rawPath != PATH ||
            resolved.rawFragment != null
        ) return null
        resolved.toASCIIString()
    }.getOrNull()

    fun descriptor(
        row: JSONObject,
        endpoint: String,
    ): AdditionalAnimeNativePlayback {
        // The response must contain exactly the keys url and mime, with no extras.
        require(row.keys().asSequence().toSet() == setOf("url", "mime"))
        require(row.opt("mime") == MIME)
        val raw = row.opt("url") as? String ?: throw IllegalArgumentException(
            "Failed requirement."
        )
        return AdditionalAnimeNativePlayback(
            absoluteUrl(raw, endpoint) ?: error("The episode relay address is invalid."),
            MIME,
        )
    }

    /**
     * Returns null when the token does not fit the bearer pattern or the URL is not this
     * endpoint's relay address.
     */
    fun authorization(
        url: String,
        endpoint: String,
        token: String,
    ): Map<String, String>? = requestHeaders(
        url,
        endpoint,
        mapOf("Authorization" to "Bearer $token"),
    )

    fun requestHeaders(
        url: String,
        endpoint: String?,
        provided: Map<String, String>,
    ): Map<String, String>? = runCatching {
        // An empty header map is returned without checking the URL.
        if (provided.isEmpty()) return emptyMap()
        if (endpoint == null ||
            provided.keys != setOf("Authorization") ||
            provided.getValue("Authorization").matches(bearer).not()
        ) return null
        val target = URI(url)
        val path = target.rawPath
        val query = target.rawQuery ?: return null
        // Headers are only passed on when the URL is exactly the relay address for this endpoint.
        if (absoluteUrl("$path?$query", endpoint) != url) return null
        provided.toMap()
    }.getOrNull()
}
