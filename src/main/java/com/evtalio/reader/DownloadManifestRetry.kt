/*
 * Reruns a manifest load only after transient network failures. A failure counts as transient when
 * it is a SourceException of kind "network", has no status code, is not for an image, and the
 * device still reports validated internet. At most MAX_RETRIES retries follow the first attempt.
 * Each retry is announced through onRetry before its wait, and cancellation is checked before
 * every attempt and again after every wait.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal object DownloadManifestRetry {
    const val MAX_RETRIES: Int = 2
    private val backoffMillis = listOf(2_000L, 5_000L)

    suspend fun <T> load(
        hasValidatedInternet: () -> Boolean,
        onRetry: suspend (attempt: Int, maxAttempts: Int, delayMillis: Long) -> Unit = { _, _, _ -> },
        waitBeforeRetry: suspend (Long) -> Unit = { delay(it) },
        loadManifest: suspend () -> T,
    ): T {
        var retries = 0
        while (true) {
            coroutineContext.ensureActive()
            try {
                return loadManifest()
            } catch (error: SourceException) {
                if (
                    error.failureKind != "network" ||
                    error.statusCode != null ||
                    error.isImage ||
                    retries >= MAX_RETRIES ||
                    !hasValidatedInternet()
                ) {
                    throw error
                }

                // backoffMillis holds one entry per retry, so this index stays in range while
                // retries < MAX_RETRIES: the first retry waits 2000 ms and the second 5000 ms.
                val delayMillis = backoffMillis[retries]
                val nextAttempt = retries + 1
                onRetry(nextAttempt, MAX_RETRIES, delayMillis)
                waitBeforeRetry(delayMillis)
                coroutineContext.ensureActive()
                // Connectivity may drop during the wait; if it does, the original error is
                // rethrown instead of spending another attempt.
                if (!hasValidatedInternet()) throw error
                retries = nextAttempt
            }
        }
    }
}
