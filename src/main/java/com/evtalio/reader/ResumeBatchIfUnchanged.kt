/*
 * Resumes a batch's records under its gate only if its version counter still equals the caller's
 * epoch.
 */
package com.evtalio.reader

import kotlinx.coroutines.sync.withLock

internal suspend fun DownloadService.resumeBatchIfUnchanged(account: String, id: String, epoch: Long) {
    val gate = DownloadService.batchGate(account, id); gate.withLock { if (DownloadService.version(account, id).get() == epoch) store.resumeBatchRecords(account, id) }
}
