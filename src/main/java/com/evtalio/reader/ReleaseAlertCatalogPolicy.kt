package com.evtalio.reader

import java.net.URI

internal object ReleaseAlertCatalogPolicy {
    // Accepts only plain https URLs with a host and no user info or fragment.
    private fun https(value: String): URI? = runCatching {
        URI(value).takeIf { it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null && it.fragment == null }
    }.getOrNull()

    /**
     * Needs the same source plus equal normalized paths, with trailing slashes dropped, so "/a/"
     * and "/a" match. Queries are never compared.
     */
    fun sameTitle(first: String, second: String): Boolean {
        if (!sameSource(first, second)) return false
        val left = https(first) ?: return false
        val right = https(second) ?: return false
        return left.normalize().path.trimEnd('/') == right.normalize().path.trimEnd('/')
    }

    fun sameSource(first: String, second: String): Boolean {
        val left = https(first) ?: return false
        val right = https(second) ?: return false
        // A URI with no port reports -1, so an omitted port and an explicit 443 count as the same.
        val leftPort = left.port.takeIf { it >= 0 } ?: 443
        val rightPort = right.port.takeIf { it >= 0 } ?: 443
        if (leftPort != rightPort) return false
        val leftHost = left.host.lowercase().removePrefix("www.")
        val rightHost = right.host.lowercase().removePrefix("www.")
        if (leftHost == rightHost) return true

        // Different hosts count as one source only when both URLs resolve to the same catalog site
        // id on the default port.
        val site = SourceCatalog.forUrl(first) ?: return false
        return leftPort == 443 && SourceCatalog.forUrl(second)?.id == site.id
    }
}
