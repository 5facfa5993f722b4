/*
 * Guards download writes with a storage budget. The commit method holds a mutex while it rechecks
 * the limit against fresh settings and the device byte count, then runs the write under the same
 * lock. The imageBytes method sums image files under a root, including temporary and backup
 * copies.
 */
package com.evtalio.reader

import java.io.File

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadStorageBudget(
    private val settings: () -> DownloadSettings,
    private val bytesOnDevice: () -> Long,
) {
    private val gate = Mutex()

    /** Serializes every download byte commit and checks the budget immediately before committing. */
    suspend fun <T> commit(additionalBytes: Long, write: suspend () -> T): T = gate.withLock {
        require(additionalBytes >= 0) { "The download/import size is invalid." }
        // Checks cancellation after the lock is acquired, so a caller cancelled while waiting
        // never writes.
        currentCoroutineContext().ensureActive()
        if (!DownloadPreferencePolicy.canWrite(settings(), bytesOnDevice(), additionalBytes)) {
            throw DownloadStorageLimitException()
        }
        write()
    }

    companion object {
        fun imageBytes(root: File): Long = if (!root.isDirectory) 0 else root.walkTopDown()
            .filter { file -> file.isFile && (file.name.endsWith(".img") || file.name.endsWith(".img.new") || file.name.endsWith(".img.bak")) }
            .fold(0L) { total, file ->
                val length = file.length().coerceAtLeast(0)
                // Saturates at Long.MAX_VALUE instead of overflowing.
                if (Long.MAX_VALUE - total < length) Long.MAX_VALUE else total + length
            }
    }
}
