package com.evtalio.reader

import android.app.NotificationManager
import com.evtalio.reader.source.DownloadEngine
import com.evtalio.reader.source.MangaHubBrowserLoader
import com.evtalio.reader.source.SourceException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.net.URI

/**
 * Downloads one chapter for an account in a single suspend call. previous is a job to wait for
 * first, downloadKey names this task in the service's job tables, and batchId ties it to a queue
 * that can be paused as a whole.
 */
internal class ChapterDownloadTask(
    private val previous: Job?,
    private val account: String,
    private val id: String,
    private val downloadKey: String,
    private val allowPausedBatch: Boolean,
    private val batchId: String,
    private val service: DownloadService
) {
    /**
     * Returns false when the task is skipped before any download work (blocked, paused batch,
     * missing record, wrong state). Returns true once a download was attempted, whether it
     * completed or failed. Cancellation is rethrown rather than returned.
     */
    suspend fun run(scope: CoroutineScope): Boolean {
        // Waiting on the earlier job keeps tasks in order, and the active check right after stops
        // a task that was cancelled while it waited.
        previous?.join()
        currentCoroutineContext().ensureActive()
        // The transfer permit is taken before the per-chapter lock, so the permits cap concurrent
        // downloads while the lock keeps two tasks for the same account and id from overlapping.
        return DownloadService.transfers.withPermit {
            DownloadService.gate(account, id).withLock {
                // Checked again because cancellation may have arrived while waiting for the permit
                // or the lock.
                currentCoroutineContext().ensureActive()
                // Blocked accounts or download keys end the task with false without touching the
                // stored record.
                if (account in DownloadService.blockedAccounts || downloadKey in DownloadService.blockedDownloads) return@withLock false
                // Unless the caller allows paused batches, a chapter whose batch is paused is
                // skipped, so the remaining chapters of a paused queue stay untouched.
                if (!allowPausedBatch && batchId.isNotBlank() &&
                    DownloadService.key(account, batchId) in DownloadService.pausedBatches
                ) return@withLock false
                var record = service.store.download(account, id) ?: return@withLock false
                // On resume, paused or failed records are turned back into queued so the state
                // check below accepts them; a failed record with an error message becomes queued
                // with an empty error.
                if (allowPausedBatch && record.state in setOf("paused", "failed")) {
                    record = record.copy(state = "queued", error = "")
                }
                // Only queued or downloading records go on, so running the task again for a
                // complete chapter returns false.
                if (record.state != "queued" && record.state != "downloading") return@withLock false
                // Failure details from the last attempt are cleared, while progress and total are
                // kept, so notifications show the earlier counts until the manifest is loaded.
                var current = record.copy(
                    state = "downloading",
                    error = "",
                    httpStatus = 0,
                    failureStage = "",
                    failureHost = "",
                    failedAt = 0L
                )
                // True while the record's error holds a message written by the manifest retry callback.
                var retrying = false
                // The downloading state is stored before any network work, which lets both catch
                // blocks find the record and overwrite it.
                service.store.putDownload(account, current)
                try {
                    val settings = service.preferences.read()
                    // Both policy checks throw failure kinds that the generic catch maps to a
                    // paused state with stage "preferences" instead of failed.
                    if (!DownloadPreferencePolicy.networkAllowed(settings, service.preferences.validatedWifi())) {
                        throw SourceException(
                            "Wi-Fi-only downloads are enabled. Connect to validated Wi-Fi, then resume.",
                            failureKind = "download_policy"
                        )
                    }
                    if (!SourceCatalog.nativeAllowed(record.chapter.url)) {
                        // If forUrl finds no site, or the site has no reason, the generic message
                        // is used.
                        val site = SourceCatalog.forUrl(record.chapter.url)
                        throw SourceException(
                            site?.reason ?: "Open this source in its official reader.",
                            failureKind = "source_policy"
                        )
                    }

                    val url = record.chapter.url
                    val personal = url.startsWith("evtalio-personal://")
                    val mangaHub = MangaHubBrowserLoader.supports(record.chapter.url)
                    // MangaHub chapters are resolved through the alias policy with the stored
                    // manga entry, which may be null; other sources request the record's chapter
                    // as is.
                    val chapter = if (mangaHub) {
                        MHubCatalogAliasPolicy.downloadRequest(
                            record,
                            service.store.entry(account, record.mangaId)?.manga
                        )
                    } else {
                        record.chapter
                    }
                    if (chapter.locked) {
                        throw SourceException("This chapter is locked by its source.")
                    }
                    // A stored manifest is reused only if it has pages and, for MangaHub, still points at this chapter.
                    val manifest = service.store.manifest(account, id)?.takeIf { stored ->
                        (stored.optJSONArray("imageUrls")?.length() ?: 0) > 0 &&
                            (!mangaHub || MangaHubBrowserLoader.sameChapter(
                                chapter.url,
                                stored.optString("chapterUrl").ifBlank { stored.optString("url") }
                            ))
                    } ?: DownloadManifestRetry.load(
                        { service.hasValidatedInternet() },
                        { attempt, attempts, delayMillis ->
                            val reason = "Retrying connection ($attempt/$attempts) in ${delayMillis / 1_000L} seconds."
                            // Marks that the record's error now holds the retry countdown, so a
                            // cancellation during the wait can tell it apart from a real error.
                            retrying = true
                            current = current.copy(error = reason)
                            service.store.putDownload(account, current)
                            // Every update uses notification id 70, so each one replaces the
                            // previous notification instead of adding another.
                            service.getSystemService(NotificationManager::class.java)!!.notify(
                                70,
                                service.notification(
                                    "${record.mangaTitle} • ${record.chapter.title} • $reason",
                                    current.progress,
                                    current.total
                                )
                            )
                        }
                    ) {
                        // Runs only when no stored manifest passed the check above; the record is
                        // passed to the loader wrapped in a mutable reference.
                        ChapterManifestLoader(personal, service, account, Ref.ObjectRef<DownloadRecord>().also { it.element = record }, chapter).load()
                    }
                    // From here the error no longer holds the retry message, so a later
                    // cancellation keeps whatever error is stored.
                    retrying = false
                    // The page count becomes the total, e.g. 24 imageUrls give 0/24 pages; a
                    // manifest without imageUrls gives a total of 0.
                    current = current.copy(total = manifest.optJSONArray("imageUrls")?.length() ?: 0, error = "")
                    // Storing the manifest with the record lets a later attempt reuse it through
                    // the check above.
                    service.store.putDownload(account, current, manifest)
                    service.getSystemService(NotificationManager::class.java)!!.notify(
                        70,
                        service.notification(
                            "${record.mangaTitle} • ${record.chapter.title} • ${current.progress}/${current.total} pages",
                            current.progress,
                            current.total
                        )
                    )
                    // Personal-server images are fetched through the server only if the manifest belongs to this chapter's server.
                    val serverId = manifest.optString("personalServerId").takeIf {
                        // For non-personal chapters serverId is always null.
                        personal && it.isNotBlank() &&
                            it == PersonalServerPolicy.reference(record.chapter.url, "chapter").first
                    }
                    // With a server id, each image is fetched through ChapterImageFetcher for that
                    // server; otherwise DownloadEngine gets no custom fetcher.
                    val fetcher: (suspend (String, String) -> ByteArray?)? = if (serverId != null) {
                        { imageUrl, referer -> ChapterImageFetcher(service, account, serverId).fetch(imageUrl, referer) }
                    } else {
                        null
                    }
                    // The callback persists and notifies each reported page count; result is the
                    // list of saved pages, whose size becomes the final progress and total.
                    val result = DownloadEngine(service).download(
                        account,
                        record.mangaId,
                        record.chapter.id,
                        manifest,
                        fetcher
                    ) { p, t ->
                        current = current.copy(progress = p, total = t)
                        service.store.putDownload(account, current)
                        service.getSystemService(NotificationManager::class.java)!!.notify(
                            70,
                            service.notification("${record.mangaTitle} • ${record.chapter.title} • $p/$t pages", p, t)
                        )
                    }
                    // A cancellation that lands as the engine finishes still goes to the pause
                    // path instead of marking the chapter complete.
                    currentCoroutineContext().ensureActive()
                    val saved = DownloadEngine(service).readManifest(account, record.mangaId, record.chapter.id)
                    // The completed manifest keeps the URL fields, the page list and any server
                    // id, with locked forced to false. A blank chapterUrl or url falls back to the
                    // record's chapter URL. If the engine stored no manifest, completed is null.
                    val completed = saved?.let { stored ->
                        JSONObject()
                            .put("chapterUrl", stored.optString("chapterUrl").ifBlank { record.chapter.url })
                            .put("url", stored.optString("url").ifBlank { record.chapter.url })
                            .put("titleUrl", stored.optString("titleUrl"))
                            .put("locked", false)
                            .put("imageUrls", stored.optJSONArray("imageUrls"))
                            .also { json ->
                                stored.optString("personalServerId").takeIf { it.isNotBlank() }?.let {
                                    json.put("personalServerId", it)
                                }
                            }
                    }
                    // Completion clears every failure field again and sets progress and total to
                    // the saved page count, e.g. 18 saved pages give 18/18.
                    service.store.putDownload(
                        account,
                        current.copy(
                            state = "complete",
                            progress = result.size,
                            total = result.size,
                            localPages = result,
                            error = "",
                            httpStatus = 0,
                            failureStage = "",
                            failureHost = "",
                            failedAt = 0L
                        ),
                        completed
                    )
                } catch (cancelled: CancellationException) {
                    // A record deleted in the meantime, or already set back to queued, is left
                    // alone, so cancelling does not overwrite a chapter that was re-queued.
                    service.store.download(account, id)?.takeUnless { it.state == "queued" }?.let { saved ->
                        val error = saved.error.takeUnless { retrying && it == current.error }
                        service.store.putDownload(
                            account,
                            current.copy(
                                state = "paused",
                                error = (error ?: "").ifBlank { "Paused. Retry to continue saved pages." }
                            )
                        )
                    }
                    // Rethrown so the coroutine stays cancelled; because this catch comes first,
                    // the generic Exception catch below never sees a cancellation.
                    throw cancelled
                } catch (failure: Exception) {
                    val msg = failure.message ?: "Download failed. Retry when connected."
                    val sourceFailure = failure as? SourceException
                    val statusCode = sourceFailure?.statusCode
                    // The host comes from the failing request URL when the exception carries one,
                    // else from the chapter URL; a URL that can't be parsed, or one without a
                    // host, gives an empty host.
                    val reqHost = runCatching {
                        URI(sourceFailure?.requestUrl ?: record.chapter.url).host ?: ""
                    }.getOrDefault("")
                    // Wi-Fi and source policy failures mark the record paused rather than failed.
                    val paused = sourceFailure?.failureKind in setOf("download_policy", "source_policy")
                    val stage = when {
                        paused -> "preferences"
                        sourceFailure != null && sourceFailure.isImage -> "image"
                        else -> "chapter"
                    }
                    // Access and page-list failures drop the stored manifest so the next attempt fetches a fresh one.
                    val resetManifest = statusCode in setOf(401, 403) ||
                        sourceFailure?.failureKind in setOf("browser_required", "manifest_changed")
                    // The record is written only if it still exists, so a chapter removed during
                    // the download is not recreated. When resetManifest is set, an empty
                    // JSONObject is passed in place of the stored manifest.
                    if (service.store.download(account, id) != null) {
                        service.store.putDownload(
                            account,
                            current.copy(
                                state = if (paused) "paused" else "failed",
                                error = msg,
                                httpStatus = statusCode ?: 0,
                                failureStage = stage,
                                failureHost = reqHost,
                                failedAt = System.currentTimeMillis()
                            ),
                            if (resetManifest) JSONObject() else null
                        )
                    }
                    // For a batched chapter, some failures pause the whole queue: personal-server
                    // chapters, policy pauses, HTTP 401, 403, 408 or 429, any 5xx, browser or
                    // manifest-change failures, and messages DownloadBatchPolicy flags. For
                    // example, a 503 pauses the queue, while a 404 does so only if its message is
                    // flagged.
                    if (batchId.isNotBlank()) {
                        val personal = record.chapter.url.startsWith("evtalio-personal://")
                        if (personal || paused ||
                            statusCode in setOf(401, 403, 408, 429) ||
                            (statusCode != null && statusCode >= 500) ||
                            sourceFailure?.failureKind in setOf("browser_required", "manifest_changed") ||
                            DownloadBatchPolicy.shouldPauseQueue(msg)
                        ) {
                            // With the batch key in pausedBatches, later tasks of this batch
                            // return false at the paused-batch check unless they allow paused
                            // batches.
                            DownloadService.pausedBatches.add(DownloadService.key(account, batchId))
                            service.store.pauseBatchRecords(
                                account,
                                batchId,
                                "Queue paused at ${record.chapter.title}: $msg"
                            )
                            // Other jobs of the same batch are cancelled and go through the
                            // cancellation path above; this task's own key is excluded so it does
                            // not cancel itself.
                            DownloadService.jobs.entries
                                .filter {
                                    it.key != downloadKey &&
                                        DownloadService.jobBatches[it.key] == DownloadService.key(account, batchId)
                                }
                                .forEach { it.value.cancel() }
                        }
                    }
                }
                // Reached after a completed or failed attempt; a cancellation never gets here
                // because it is rethrown.
                true
            }
        }
    }
}
