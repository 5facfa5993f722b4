/*
 * Runs one release check for an endpoint and records its progress in the store, fetching through
 * the injected fetch function. An attempt is recorded before the fetch. After the fetch the store
 * hears failed, succeeded or cancelled, and cancelled is passed the attempt token. isCurrent is
 * rechecked after the fetch, so results from a session that is no longer current are recorded as
 * cancelled.
 */
package com.evtalio.reader

import java.util.concurrent.CancellationException

/**
 * now and fetch default to the wall clock and AppReleaseClient.check, and can be replaced, for
 * example in tests.
 */
class AppReleaseChecker(
    private val store: AppReleaseStore,
    private val installedBuild: Int,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val fetch: suspend (String) -> AppReleaseInfo? = AppReleaseClient::check
) {
    suspend fun check(
        endpoint: String,
        force: Boolean = false,
        isCurrent: () -> Boolean
    ): AppReleaseCheckResult {
        // An unusable endpoint or a stale session returns before any store call.
        if (AppReleasePolicy.endpoint(endpoint) == null || !isCurrent()) {
            return AppReleaseCheckResult(attempted = false)
        }
        val time = now()
        // force bypasses the schedule that shouldCheck derives from the stored state.
        if (!force && !AppReleasePolicy.shouldCheck(store.read(endpoint), time)) {
            return AppReleaseCheckResult(attempted = false)
        }
        // The token identifies this attempt when reporting cancellation.
        val attempt = store.attempted(endpoint, time)
        val release = try {
            fetch(endpoint)
        } catch (cancelled: CancellationException) {
            store.cancelled(endpoint, attempt)
            throw cancelled
        } catch (_: Exception) {
            // A failure only counts against the endpoint if the session is still the current one.
            if (isCurrent()) store.failed(endpoint) else store.cancelled(endpoint, attempt)
            return AppReleaseCheckResult(attempted = true, failed = true)
        }
        try {
            // The session may have changed while the fetch was suspended.
            if (!isCurrent()) {
                store.cancelled(endpoint, attempt)
                return AppReleaseCheckResult(attempted = false)
            }
            // A fresh now() stamps the time the fetch finished; release may be null.
            store.succeeded(endpoint, release, now(), installedBuild)
        } catch (cancelled: CancellationException) {
            store.cancelled(endpoint, attempt)
            throw cancelled
        } catch (_: Exception) {
            if (isCurrent()) store.failed(endpoint) else store.cancelled(endpoint, attempt)
            return AppReleaseCheckResult(attempted = true, failed = true)
        }
        return AppReleaseCheckResult(attempted = true, release = release)
    }
}
