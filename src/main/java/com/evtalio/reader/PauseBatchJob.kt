/*
 * Pauses one batch while holding the mutex that batchGate returns for that account and id, so the
 * read and the write cannot interleave with other code that locks the same gate.
 */
package com.evtalio.reader

import kotlinx.coroutines.sync.withLock

internal suspend fun DownloadService.pauseBatchJob(account: String, id: String) {
    val gate = DownloadService.batchGate(account, id)
    gate.withLock {
        val batch = store.batch(account, id) ?: return@withLock
        // A missing batch returns early, and states other than running or queued stay unchanged.
        if (batch.state != "running" && batch.state != "queued") return@withLock
        store.putBatch(account, batch.copy(state = "paused", error = "Paused. Resume this queue when ready."))
    }
}
