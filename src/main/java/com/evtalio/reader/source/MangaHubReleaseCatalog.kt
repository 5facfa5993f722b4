/*
 * Recognises MangaHub title-page URLs and loads their release catalog by passing a bundled script
 * to PublicTitleBrowserLoader; load expects a URL that supports accepts.
 */
package com.evtalio.reader.source

import android.content.Context
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MangaHubReleaseCatalog {
    /**
     * The slug starts with a lowercase letter or digit, followed by up to 199 more of those or
     * hyphens, with at most one trailing slash.
     */
    private val route = Regex("^/manga/[a-z0-9][a-z0-9-]{0,199}/?$")

    // Title path without trailing slashes, or null unless the URL is a plain https MangaHub title page.
    private fun path(url: String): String? = runCatching {
        val parsed = URI(url)
        val value = parsed.rawPath.trimEnd('/')
        value.takeIf { parsed.scheme == "https" && parsed.host == "mangahub.io" && parsed.port in setOf(-1, 443) && parsed.rawUserInfo == null && parsed.rawFragment == null && route.matches(parsed.rawPath) }
    }.getOrNull()

    fun supports(url: String) = path(url) != null

    suspend fun load(context: Context, titleUrl: String): JSONObject {
        // Throws IllegalArgumentException for unsupported URLs.
        val target = requireNotNull(path(titleUrl))
        val script = withContext(Dispatchers.IO) { context.assets.open("mangahub-release-catalog.js").bufferedReader().use { it.readText() } }
        // The predicate compares trimmed paths, so ".../manga/abc/" and ".../manga/abc" count as
        // the same title.
        return PublicTitleBrowserLoader(context, "MangaHub") { _, actual -> path(actual) == target }.load(titleUrl, script)
    }
}
