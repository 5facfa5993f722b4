/*
 * Decides whether an image fetch must use HTTP/1.1. That holds only when a manhuaplus.com chapter
 * page loads an image from wordpress.com or one of its subdomains, with both URLs on https.
 */
package com.evtalio.reader.source

import java.net.URI

object SourceImageTransportPolicy {
    fun requiresHttp1(targetUrl: String, chapterUrl: String, isImage: Boolean): Boolean {
        if (!isImage) return false
        val chapterHost = httpsHost(chapterUrl) ?: return false
        if (chapterHost != "manhuaplus.com" && chapterHost != "www.manhuaplus.com") return false
        val targetHost = httpsHost(targetUrl) ?: return false
        return targetHost == "wordpress.com" || targetHost.endsWith(".wordpress.com")
    }

    private fun httpsHost(value: String): String? = runCatching {
        val uri = URI(value)
        // Non-https URLs, URLs with user info and unparsable URLs all yield null, which makes
        // requiresHttp1 return false.
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) return null
        uri.host?.takeIf { it.isNotBlank() }?.lowercase()
    }.getOrNull()
}
