/*
 * Decides when to poll for a release and which server URLs are acceptable. Timing uses a six-hour
 * interval, which shortens to a backoff after failures. The URL rules accept only plain https
 * addresses with no user info, query or fragment.
 */
package com.evtalio.reader

import java.net.URI
import java.util.Locale

object AppReleasePolicy {
    const val CHECK_INTERVAL_MS = 6L * 3_600_000L
    const val FAILURE_RETRY_MS = 30L * 60_000L

    /**
     * A zero or negative lastAttempt forces a check, and so does a clock that has moved backwards.
     */
    fun shouldCheck(lastAttempt: Long, now: Long): Boolean = lastAttempt <= 0 || now < lastAttempt || now - lastAttempt >= CHECK_INTERVAL_MS

    fun shouldCheck(state: AppReleaseState, now: Long): Boolean {
        // An attempt newer than the last success counts as a failure, so the backoff interval
        // applies even when failures is 0.
        val interval = if (state.failures > 0 || state.lastAttempt > state.lastSuccess) retryInterval(state.failures) else CHECK_INTERVAL_MS
        return state.lastAttempt <= 0 || now < state.lastAttempt || now - state.lastAttempt >= interval
    }

    /**
     * Failures are clamped to 1..5 and double from 30 minutes: 1 gives 30, 3 gives 120, and 5
     * gives 480, which is capped to 360 minutes.
     */
    fun retryInterval(failures: Int): Long = (FAILURE_RETRY_MS shl (failures.coerceIn(1, 5) - 1)).coerceAtMost(CHECK_INTERVAL_MS)

    fun isNewer(releaseBuild: Int, installedBuild: Int): Boolean = releaseBuild > installedBuild && releaseBuild in 1..10_000_000

    fun endpoint(base: String): String? = runCatching {
        val value = base.trim().trimEnd('/')
        val uri = URI(value)
        require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        val path = uri.path.orEmpty()
        // rawPath must equal the decoded path, so percent-encoded paths are refused.
        require(uri.rawPath == path && path.startsWith('/') && path.endsWith("/v1") && uri.normalize() == uri && path.split('/').none { it == "." || it == ".." })
        URI("https", null, uri.host.lowercase(Locale.ROOT), uri.port, uri.path, null, null).toASCIIString()
    }.getOrNull()

    fun validInstallUrl(base: String, target: String): Boolean = runCatching {
        val b = URI(base)
        val t = URI(target)
        b.scheme == "https" && t.scheme == "https" && b.host != null && b.rawUserInfo == null && b.rawQuery == null && b.rawFragment == null && t.host.equals(b.host, true) && (if (t.port == -1) 443 else t.port) == (if (b.port == -1) 443 else b.port) && t.rawUserInfo == null && t.rawQuery == null && t.rawFragment == null && t.rawPath == "/android"
    }.getOrDefault(false)
}
