/*
 * Unwraps a manifest sent as a JSON string and parses it as chapter metadata. It returns null if
 * the input is too large, not a string or fails to parse.
 */
package com.evtalio.reader

import com.evtalio.reader.source.MangaHubMetadata

import kotlin.text.Charsets

import org.json.JSONObject
import org.json.JSONTokener

internal fun mangaHubManifest(raw: String, request: DownloadRecoveryRequest): JSONObject? {
    // Manifests larger than 2 MiB are ignored.
    if (raw.length > 2097152) {
        return null
    }
    // Multi-byte UTF-8 text can pass the char-count check, so the encoded size is checked too.
    if (raw.toByteArray(Charsets.UTF_8).size > 2097152) {
        return null
    }
    return runCatching { (JSONTokener(raw).nextValue() as? String)?.let { MangaHubMetadata.parseBrowserChapter(it, request.chapterUrl) }
 }.getOrNull()
}
