/*
 * Converts the observed metadata into a verified chapter object on the default dispatcher, and
 * turns verification and JSON failures into source errors.
 */
package com.evtalio.reader.source

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal suspend fun normalizeObservedChapter(
    observed: JSONObject?,
    chapterUrl: String,
    loader: MangaHubBrowserLoader,
): JSONObject = withContext(Dispatchers.Default) {
    try {
        // When there is no observation, requireNotNull throws IllegalArgumentException, so that
        // case is reported the same way as pages that fail verification.
        MangaHubMetadata.parseBrowserChapter(requireNotNull(observed).toString(), chapterUrl)
    } catch (e: IllegalArgumentException) {
        throw loader.unavailable(
            chapterUrl,
            "MangaHub's delivered chapter pages could not be verified.",
        )
    } catch (e: JSONException) {
        throw loader.unavailable(
            chapterUrl,
            "MangaHub's delivered chapter data was incomplete.",
        )
    }
}
