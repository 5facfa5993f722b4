/*
 * Fetches the endpoint's /app-release document and turns its android entry into an AppReleaseInfo.
 * Every check failure throws IllegalArgumentException from require, and check passes that on to
 * its caller. A missing android key is an error, but an explicit null means no release is offered.
 */
package com.evtalio.reader

import org.json.JSONArray
import org.json.JSONObject

object AppReleaseClient {
    suspend fun check(endpoint: String): AppReleaseInfo? {
        // Responses are capped at 32000 bytes and 12 seconds.
        val response = ApiClient().call(
            base = endpoint,
            path = "/app-release",
            maxResponseBytes = 32000,
            callTimeoutSeconds = 12
        )
        return parseResponse(endpoint, response)
    }

    internal fun parseResponse(endpoint: String, response: JSONObject): AppReleaseInfo? {
        require(response.has("android")) {
            "The update response is missing Android release metadata."
        }
        val release = response.get("android")
        if (release == JSONObject.NULL) return null
        require(release is JSONObject) {
            "The Android release metadata has an invalid format."
        }
        return parse(endpoint, release)
    }

    internal fun parse(endpoint: String, release: JSONObject): AppReleaseInfo {
        val version = release.get("version") as? String
        require(version != null)
        // Only integral JSON numbers are accepted for build and size.
        val buildValue = release.get("build")
        // org.json gives Integer or Long for integral numbers, so 12.5 is rejected.
        require(buildValue is Int || buildValue is Long)
        val build = (buildValue as Number).toLong()
        // The upper bound keeps build.toInt() below lossless.
        require(build in 1L..10_000_000L)
        val bytesValue = release.get("bytes")
        require(bytesValue is Int || bytesValue is Long)
        val bytes = (bytesValue as Number).toLong()
        val sha256 = release.get("sha256") as? String
        require(sha256 != null)
        val installUrl = release.get("installUrl") as? String
        require(installUrl != null)
        require(Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}").matches(version))
        // Size is 1 byte to 512 MiB (536870912), and the hash must be 64 lowercase hex characters.
        require(bytes in 1L..536_870_912L && Regex("[0-9a-f]{64}").matches(sha256))
        require(AppReleasePolicy.validInstallUrl(endpoint, installUrl)) {
            "The app update address is not part of your account service."
        }
        // An absent or null notes field yields an empty list.
        val notes: JSONArray? = if (!release.has("notes") || release.isNull("notes")) {
            null
        } else {
            release.getJSONArray("notes")
        }
        require(notes == null || notes.length() <= 12)
        return AppReleaseInfo(
            version = version,
            build = build.toInt(),
            bytes = bytes,
            sha256 = sha256,
            installUrl = installUrl,
            notes = List(notes?.length() ?: 0) { index ->
                val note = notes!!.get(index) as? String
                // One non-string or over-300-character note rejects the whole release.
                require(note != null && note.length <= 300)
                note
            }
        )
    }
}
