/*
 * Runs one download queue for an account group by group. It waits for the previous job, then drops
 * out if its epoch no longer matches the live version or the account is blocked. It can resume
 * paused records, then walks the groups from the stored nextBatch index, advancing only once every
 * chapter in a group has settled. Runs share state through DownloadService's companion maps and
 * sets, and record writes happen under the batch's gate lock after the paused set is checked
 * again.
 */
package com.evtalio.reader

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class BatchJob(
    private val previous: Job?,
    private val account: String,
    private val id: String,
    private val epoch: Long,
    private val resume: Boolean,
    private val batchKey: String,
    private val downloadService: DownloadService,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Joining first orders this run after the previous job; ensureActive then stops a run that
        // was cancelled while it waited.
        previous?.join()
        currentCoroutineContext().ensureActive()
        if (DownloadService.version(account, id).get() != epoch || account in DownloadService.blockedAccounts) return
        if (resume) {
            // Before records are resumed, every job whose key maps to this batch key is cancelled
            // and awaited.
            DownloadService.jobs.filter { DownloadService.jobBatches[it.key] == batchKey }.values.forEach { it.cancelAndJoin() }
            DownloadService.batchGate(account, id).withLock {
                // The version is checked again inside the lock, because it can change while the
                // jobs above are being cancelled.
                if (DownloadService.version(account, id).get() == epoch) {
                    downloadService.store.resumeBatchRecords(account, id)
                        ?.downloadIds
                        ?.forEach { DownloadService.blockedDownloads.remove(DownloadService.key(account, it)) }
                    DownloadService.pausedBatches.remove(batchKey)
                }
            }
        }
        // A pause still in place ends the run here, before any chapter is unblocked.
        if (batchKey in DownloadService.pausedBatches) return
        if (!resume) {
            downloadService.store.batch(account, id)?.downloadIds?.forEach { downloadId ->
                DownloadService.blockedDownloads.remove(DownloadService.key(account, downloadId))
            }
        }
        try {
            runBatches(scope)
        } catch (exception: CancellationException) {
            // NonCancellable lets the lock acquisition and store write finish in an already
            // cancelled coroutine; rethrowing keeps the cancellation propagating.
            withContext(NonCancellable) { cleanUpBatch(account, id, downloadService) }
            throw exception
        }
    }

    private suspend fun runBatches(scope: CoroutineScope) {
        while (scope.isActive && account !in DownloadService.blockedAccounts && batchKey !in DownloadService.pausedBatches) {
            // The batch is read again on each pass, so the nextBatch written at the end of one
            // pass selects the next group.
            val batch = downloadService.store.batch(account, id) ?: break
            if (batch.state == "paused") break
            val groups = DownloadBatchPolicy.groups(batch.downloadIds)
            // With 3 groups, nextBatch 3 means every group has run: the batch becomes "attention"
            // if any download failed, otherwise "complete".
            if (batch.nextBatch >= groups.size) {
                val failures = downloadService.store.downloadsForIds(account, batch.downloadIds).count { it.state == "failed" }
                DownloadService.batchGate(account, id).withLock {
                    if (batchKey !in DownloadService.pausedBatches && account !in DownloadService.blockedAccounts) {
                        downloadService.store.putBatch(account, batch.copy(state = if (failures > 0) "attention" else "complete", error = if (failures > 0) "$failures chapters need retry. Resume to retry them." else ""))
                    }
                }
                break
            }
            val group = groups[batch.nextBatch]
            DownloadService.batchGate(account, id).withLock {
                if (batchKey !in DownloadService.pausedBatches) {
                    downloadService.store.batch(account, id)?.let { downloadService.store.putBatch(account, it.copy(state = "running", error = "")) }
                }
            }
            val statuses = downloadService.store.downloadsForIds(account, group).associate { record -> record.id to record.state }
            // Queued chapters are started, and chapters that already have jobs are joined as well;
            // distinct drops a job that appears in both lists.
            val jobs = (DownloadBatchPolicy.queued(group, statuses).mapNotNull { downloadService.startChapter(account, it, id) } +
                group.mapNotNull { DownloadService.jobs[DownloadService.key(account, it)] }).distinct()
            jobs.joinAll()
            currentCoroutineContext().ensureActive()
            // A return here skips the settled check, so a pause or block leaves the batch record
            // as the other writer set it.
            if (batchKey in DownloadService.pausedBatches || account in DownloadService.blockedAccounts) return
            val settled = downloadService.store.downloadsForIds(account, group).associate { record -> record.id to record.state }
            // Because nextBatch is not advanced for an unsettled group, a resume runs this group
            // again.
            if (!DownloadBatchPolicy.isSettled(group, settled)) {
                DownloadService.pausedBatches += batchKey
                DownloadService.batchGate(account, id).withLock {
                    downloadService.store.pauseBatchRecords(account, id, "A chapter is paused. Resume this queue to continue the current batch.")
                }
                break
            }
            DownloadService.batchGate(account, id).withLock {
                if (batchKey !in DownloadService.pausedBatches) {
                    // The new value is the nextBatch read at the top of this pass plus one.
                    downloadService.store.batch(account, id)?.let { downloadService.store.putBatch(account, it.copy(nextBatch = batch.nextBatch + 1)) }
                }
            }
        }
    }
}

/**
 * A cancelled loop leaves no batch marked running: its unfinished chapters are paused so the queue
 * can be resumed.
 */
private suspend fun cleanUpBatch(account: String, id: String, downloadService: DownloadService) {
    DownloadService.batchGate(account, id).withLock {
        // Only a batch still marked running is paused; other states are left as they are.
        downloadService.store.batch(account, id)?.takeIf { it.state == "running" }?.let {
            downloadService.store.pauseBatchRecords(account, id, "Paused. Resume this queue when ready.")
        }
    }
}
