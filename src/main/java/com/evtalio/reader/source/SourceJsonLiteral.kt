/*
 * Extracts a JSON object embedded in page HTML by finding a marker, scanning to the matching
 * closing bracket and parsing that span with org.json; every failure gives null.
 */
package com.evtalio.reader.source

import org.json.JSONObject

object SourceJsonLiteral {
    // Finds the object literal right after the marker by bracket matching, ignoring brackets inside strings.
    fun objectAfter(html: String, marker: String): JSONObject? {
        val markerIndex = html.indexOf(marker)
        if (markerIndex < 0) return null
        var start = markerIndex + marker.length
        while (start < html.length && html[start].isWhitespace()) start++
        if (start >= html.length || html[start] != '{') return null

        var depth = 0
        var inString = false
        var escaped = false
        var index = start
        // The scan stops at about 2,000,000 characters past the opening brace and returns null, so
        // an unterminated literal cannot be scanned without limit.
        while (index < html.length && index - start <= 2_000_000) {
            val character = html[index]
            if (inString) {
                when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
            } else {
                when (character) {
                    '"' -> inString = true
                    '{', '[' -> if (++depth > 64) return null
                    '}', ']' -> {
                        depth--
                        if (depth == 0) return runCatching { JSONObject(html.substring(start, index + 1)) }.getOrNull()
                        if (depth < 0) return null
                    }
                }
            }
            index++
        }
        return null
    }
}
