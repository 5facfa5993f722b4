package com.evtalio.reader

import android.content.Context
import androidx.compose.runtime.Stable
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Stable
class MangaAppController internal constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: LocalStore,
    private val backendApi: BackendApi,
    private val liveCatalog: LiveCatalog
) {
    private val readerProgressWriter = ReaderProgressWriter(store, scope) { request ->
        readerProgressContextMatches(request)
    }
    private var readerCatalogJob: Job? = null
    private var browserDocument = 0L

    private fun acceptDownloadRecovery(chapterUrl: String, manifest: JSONObject) {
        val request = downloadRecovery?.takeIf { current ->
            !current.mangaHub && recoveryIsCurrent(current)
        } ?: return
        if (
            pageKey(request.chapterUrl) != pageKey(chapterUrl) ||
            manifest.optBoolean("locked") ||
            (manifest.optJSONArray("imageUrls")?.length() ?: 0) == 0
        ) return
        runBusy {
            saveDownloadRecovery(request, manifest, chapterUrl, browserDocument)
        }
    }
    private fun pageKey(url: String): String = runCatching {
        val uri = URI(url)
        "${uri.scheme}://${uri.host}${uri.path.trimEnd('/')}"
    }.getOrDefault(url.substringBefore('#').trimEnd('/'))
    private suspend fun saveDownloadRecovery(
        request: DownloadRecoveryRequest,
        manifest: JSONObject,
        chapterUrl: String,
        documentVersionAtOfferedOpen: Long
    ) {
        val owner = request.owner
        val source = request.record
        val repairedRecord = withContext(Dispatchers.IO) {
            if (!recoveryIsCurrent(request, documentVersionAtOfferedOpen)) return@withContext false
            val repairedManifest = JSONObject(manifest.toString()).apply {
                put("chapterUrl", chapterUrl)
                put("url", chapterUrl)
            }
            DownloadService.withDownloadStopped(owner, source.id) {
                val record = DownloadService.freshIncompleteConflicts(owner, source)
                    .firstOrNull { it.id == source.id }
                    ?: return@withDownloadStopped false
                val container = DownloadContainerCodec.decode(record.containerId).getOrNull()
                    ?: return@withDownloadStopped false
                val collision = DownloadContainerCollisionPolicy.collision(
                    AppPaths.downloadsDir(context),
                    owner,
                    container,
                    record.id
                ) ?: return@withDownloadStopped false
                val baselineStats = DownloadService.baselineStats(collision.existing)
                val chapterId = MHubCatalogAliasPolicy.chapterId(
                    record.chapter.id,
                    record.chapter.url,
                    repairedManifest
                ) ?: return@withDownloadStopped false
                val digest = DownloadContentFingerprint(collision.existing, baselineStats)
                    .digest(chapterId)
                    ?: return@withDownloadStopped false
                val repairedChapter = record.chapter.copy(
                    id = chapterId,
                    url = MHubCatalogAliasPolicy.preferredUrl(
                        MHubCatalogAliasPolicy.urls(record.chapter.url, repairedManifest)
                    ) ?: record.chapter.url
                )
                val repairEntry = store.entryForExactDownload(owner, record) ?: return@withDownloadStopped false
                val repairedEntry = repairEntry.copy(
                    manga = repairEntry.manga.copy(
                        chapters = DownloadCatalogMerge.merge(repairEntry.manga.chapters, listOf(repairedChapter))
                    )
                )
                val fundOutcome = publishRecoveredDownload(
                    store = store,
                    owner = owner,
                    repairedEntry = repairedEntry,
                    repairedChapter = repairedChapter,
                    baselineStats = baselineStats,
                    contentDigest = digest
                ) {
                    check(recoveryIsCurrent(request, documentVersionAtOfferedOpen))
                    val downloaded = DownloadService.downloadRecoveredChapter(
                        owner,
                        record,
                        repairedChapter,
                        repairedManifest,
                        baselineStats,
                        digest,
                        PrivateStorageQuota(context, AppPaths.downloadsDir(context)),
                        request::device
                    )
                    val downloadedCollision = DownloadContainerCollisionPolicy.collision(
                        AppPaths.downloadsDir(context),
                        owner,
                        downloaded.containerId,
                        downloaded.id
                    ) ?: error("repair did not create one container proof")
                    validateDownloadCataloged(downloadedCollision, downloaded)
                    FundValidation.requireValid(FundPrincipalVerifier.compute(store, owner), "repair")
                    verifyFundEscrow()
                }
                check(fundOutcome != null) { "fresh recovery changed before publication" }
                if (fundOutcome !is LocalFundOutcome.Completed) {
                    DownloadService.removeRecoveredContainerIfGenerationMatches(
                        owner,
                        repairedManifest,
                        record,
                        digest
                    )
                    store.forgetDownloadContainer(owner, record.id, record.containerId)
                    return@withDownloadStopped false
                }
                val oldContainer = if (record.containerId == container) "" else record.containerId
                check(store.removeDownload(owner, record.id))
                DownloadService.removeStashedContainer(owner, oldContainer)
                true
            }
        }
        // Skip the notice if the recovery request is no longer current.
        if (!recoveryIsCurrent(request, documentVersionAtOfferedOpen)) return
        if (repairedRecord) {
            downloadRecovery = null
            setNotice(
                if (source.batchId.isNotBlank()) {
                    "Chapter verified. Return to Downloads and tap Resume series."
                } else {
                    "Chapter verified. Return to Downloads and tap Retry download."
                }
            )
        } else {
            setNotice("This download changed while the chapter was open. Return to Downloads to check its status.")
        }
    }

    fun closeReader() {
        offeredSourceReader = null
        readerProgressWriter.invalidate()
        readerCatalogJob?.cancel()
        readerOpen = false
        saveProgress(readerPage, readerOffset)
    }

    fun saveProgress(page: Int, offset: Float) {
        readerProgressWriter.invalidate()
        if (readerPages.isEmpty()) return
        val title = activeTitle ?: return
        val chapter = activeChapter ?: return
        val updated = store.updateEntry(accountId, title.id, LibraryEntry(manga = title), false, true) { entry ->
            val cachedManga = entry.manga.copy(
                chapters = entry.manga.chapters.ifEmpty { title.chapters }
            )
            ReadingHistoryPolicy.recordRead(
                entry.copy(manga = cachedManga),
                chapter,
                page.coerceIn(0, readerPages.lastIndex),
                offset,
                System.currentTimeMillis()
            )
        } ?: return
        if (activeTitle != updated.manga) activeTitle = updated.manga
        readerPage = updated.page
        readerOffset = updated.offset
        scheduleSync()
    }

    /** Queues a progress checkpoint for the open chapter without scheduling a sync. */
    fun autosaveProgress(page: Int, offset: Float) {
        if (!readerOpen || readerPages.isEmpty()) return
        val title = activeTitle ?: return
        val chapter = activeChapter ?: return
        val safePage = page.coerceIn(0, readerPages.lastIndex)
        val safeOffset = offset.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        val checkpoint = ReaderProgressWrite(
            owner = accountId,
            endpoint = apiBase,
            manga = title,
            chapter = chapter,
            page = safePage,
            offset = safeOffset,
            updatedAt = System.currentTimeMillis()
        )
        if (readerProgressWriter.submit(checkpoint)) {
            readerPage = safePage
            readerOffset = safeOffset
        }
    }

    /** Whether [request] still matches the open reader's account, endpoint, title and chapter. */
    private fun readerProgressContextMatches(request: ReaderProgressWrite): Boolean =
        readerOpen &&
            accountId == request.owner &&
            apiBase == request.endpoint &&
            activeTitle?.id == request.manga.id &&
            activeTitle?.url == request.manga.url &&
            activeChapter?.id == request.chapter.id &&
            activeChapter?.url == request.chapter.url

    fun togglePageBookmark(page: Int) {
        val title = activeTitle ?: return
        val chapter = activeChapter ?: return
        val marker = "${chapter.id}:$page"
        val updated = store.updateEntry(accountId, title.id) { entry ->
            val marks = if (marker in entry.pageBookmarks) entry.pageBookmarks - marker
            else entry.pageBookmarks + marker
            entry.copy(pageBookmarks = marks, updatedAt = System.currentTimeMillis())
        } ?: return
        setNotice(if (marker in updated.pageBookmarks) "Page bookmarked." else "Page bookmark removed.")
        scheduleSync()
    }

    fun openBookmark(marker: String) {
        val title = activeTitle ?: return
        val entry = store.entry(accountId, title.id) ?: return
        val parts = marker.removePrefix("saved:").split(":")
        val chapterId = parts.getOrNull(0) ?: return
        val page = parts.getOrNull(1)?.toIntOrNull() ?: return
        val progress = if (marker.startsWith("saved:")) {
            parts.getOrNull(2)?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
        } else 0f
        val chapter = title.chapters.firstOrNull { it.id == chapterId }
            ?: activeChapter?.takeIf { it.id == chapterId }
            ?: entry.resumeChapterUrl.takeIf { entry.resumeChapterId == chapterId && it.isNotBlank() }
                ?.let { url -> MangaChapter(chapterId, entry.resumeChapterTitle, url) }
            ?: store.downloads(accountId).firstOrNull {
                it.mangaId == title.id && it.chapter.id == chapterId
            }?.chapter
        val refreshedChapter = chapter?.let { MHubCatalogAliasPolicy.resolved(it, title) }
            ?: run {
                setNotice("Open this title in Browse to refresh its chapter list, then try this bookmark again.")
                return
            }
        store.updateEntry(accountId, title.id) {
            it.copy(
                resumeChapterId = refreshedChapter.id,
                resumeChapterUrl = refreshedChapter.url,
                resumeChapterTitle = refreshedChapter.title,
                page = page.coerceAtLeast(0),
                offset = progress,
                updatedAt = System.currentTimeMillis()
            )
        }
        openChapter(title, refreshedChapter)
        scheduleSync()
    }

    fun setStatus(id: String, status: String) {
        store.updateEntry(accountId, id) {
            it.copy(status = status, updatedAt = System.currentTimeMillis())
        } ?: return
        scheduleSync()
    }

    companion object
}
