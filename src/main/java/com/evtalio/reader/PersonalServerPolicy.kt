/*
 * Decides which addresses the personal-library code may use. normalizeBase reduces an HTTPS base
 * to one canonical form. authorizeUrl normalizes a stored base again and accepts a request URL
 * only under that base's /api/ path on the same host and port. The two reference functions build
 * and parse evtalio-personal item addresses.
 */
package com.evtalio.reader

import java.net.URI

object PersonalServerPolicy {
    fun normalizeBase(value: String): String {
        val uri = runCatching { URI(value.trim()) }.getOrNull()
        require(uri != null && uri.scheme == "https" && !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
            (uri.port == -1 || uri.port in 1..65535)) {
            "Use an HTTPS server address without credentials or query parameters."
        }
        // Keep the server-defined base path, but refuse ambiguous or parent
        // directory constructions so the allowed API prefix has one meaning.
        val path = uri.rawPath.orEmpty()
        // Each segment may hold only unreserved characters, so percent-encoding fails; '.' and
        // '..' need the separate check because the regex admits them.
        require(path.matches(Regex("(?:/[A-Za-z0-9._~-]+)*/?")) && path.split('/').none { it == ".." || it == "." }) {
            "Use a plain server base path without encoded or parent-directory segments."
        }
        val normalized = URI("https", null, uri.host.lowercase(), uri.port, path.trimEnd('/'), null, null)
        return normalized.toASCIIString().trimEnd('/')
    }

    /**
     * Any parse or normalization failure, including a failed require in normalizeBase, gives false
     * instead of an exception.
     */
    fun authorizeUrl(base: String, target: String) = runCatching {
        val server = URI(normalizeBase(base)); val request = URI(target)
        val path = request.rawPath
        // A query parameter named like any of these, ignoring case, gets the request refused.
        val sensitiveKeys = setOf("apikey", "api_key", "token", "password", "key")
        request.scheme == "https" && request.host.equals(server.host, ignoreCase = true) &&
            port(server) == port(request) && request.userInfo == null && request.fragment == null &&
            path.startsWith(server.rawPath.trimEnd('/') + "/api/") && '%' !in path &&
            '\\' !in path && path.split('/').none { it == ".." || it == "." } &&
            (request.rawQuery ?: "").split('&').none { it.substringBefore('=').lowercase() in sensitiveKeys }
    }.getOrDefault(false)

    // An absent port means the HTTPS default.
    private fun port(uri: URI) = if (uri.port == -1) 443 else uri.port

    // The opaque address of a server item: evtalio-personal://<serverId>/<kind>/<id>.
    fun reference(serverId: String, id: String, kind: String): String = "evtalio-personal://$serverId/$kind/$id"

    fun reference(url: String, expected: String): Pair<String, String> {
        val uri = runCatching { URI(url) }.getOrNull()
        require(uri != null && uri.scheme == "evtalio-personal" && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null && uri.port == -1) {
            "The personal-library address is invalid."
        }
        val serverId = uri.rawAuthority.orEmpty()
        val parts = uri.path.orEmpty().trim('/').split('/')
        require(serverId.matches(Regex("[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) && parts.size == 2 &&
            parts[0] == expected && parts[1].matches(Regex("[A-Za-z0-9_-]{1,128}"))) {
            "The personal-library item is invalid."
        }
        return serverId to parts[1]
    }
}
