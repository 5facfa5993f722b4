/*
 * Loads without holding a permit, then acquires one to run open; the permit stays held after
 * success and is released only if cancellation or open throws.
 */
package com.evtalio.reader.ui

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore

suspend fun <T, R> loadBeforeReaderPermit(
    permits: Semaphore,
    load: suspend () -> T,
    open: suspend (T) -> R
) = load().also { currentCoroutineContext().ensureActive() }.let { loaded ->
    permits.acquire()
    try {
        currentCoroutineContext().ensureActive()
        open(loaded)
    } catch (throwable: Throwable) {
        permits.release()
        throw throwable
    }
}
