package com.evtalio.reader

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtalio.reader.source.SourceEngine
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MangaAppController(
    internal val context: Context,
    internal val store: LocalStore,
    internal val readerProgressWriter: ReaderProgressWriter<ReaderProgressWrite>,
    internal val engine: SourceEngine,
    private val downloadPreferences: DownloadPreferences,
    internal val personalClient: PersonalLibraryClient
) {
    private var currentManifest: JSONObject? = null

    companion object {
        /**
         * Kept in the companion so every controller sees the same per-account removal state.
         */
        internal val deletingDownloadOwners: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    }

    fun downloadAllChapters(requested: MangaTitle) {
        val manga = store.activeSourceTitle(accountId, requested)?.manga ?: requested
        if (manga.source == "Bundled sample") {
            notice = "The bundled sample is no longer available to download."
            return
        }
        if (!SourceCatalog.nativeAllowed(manga.url)) {
            notice = SourceCatalog.forUrl(manga.url)?.reason
                ?: "Downloads are not enabled for this source."
            return
        }
        if (manga.url.startsWith("evtalio-local:")) {
            notice = "This imported archive is already on this device."
            return
        }
        // The account is captured now so later steps can tell whether it has changed.
        val expectedOwner = accountId
        runDownloadPreparation(expectedOwner) {
            if (!DownloadPreferencePolicy.networkAllowed(downloadPreferences.read(), downloadPreferences.validatedWifi())) {
                throw IllegalArgumentException("Downloads are set to Wi-Fi only. Connect to validated Wi-Fi or change Download preferences.")
            }
            val fullTitle = try {
                if (manga.url.startsWith("evtalio-personal:")) {
                    personalClient.loadTitle(expectedOwner, manga.url)
                } else {
                    val detail = engine.loadTitle(manga.url)
                    val chapters = objects(detail.optJSONArray("chapters") ?: JSONArray())
                        .map(MangaChapter::fromJson).distinctBy(MangaChapter::id)
                    // An empty refreshed list counts as a failed refresh, so the saved list is
                    // used instead.
                    if (chapters.isEmpty()) null else manga.copy(
                        coverUrl = detail.optString("coverUrl").ifBlank { manga.coverUrl },
                        chapters = chapters
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so the catch-all below does not turn a cancelled job into the
                // saved-list fallback.
                throw error
            } catch (error: Exception) {
                // Keep the saved chapter list as a fallback when the source cannot refresh.
                if (manga.chapters.isEmpty()) throw error
                // Null means "use the saved chapters"; this only happens when a saved list exists,
                // otherwise the error above propagates.
                null
            }
            // The account can change while the title loads; stop here so the result is never
            // written into another account's store.
            if (expectedOwner != accountId) return@runDownloadPreparation
            val usedFallback = fullTitle == null
            val source = fullTitle ?: manga
            // Chapters without a number sort last (as Double.MAX_VALUE), ties go by title, and
            // locked chapters are never queued.
            val chapters = source.chapters.filter { !it.locked }
                .sortedWith(compareBy<MangaChapter>({ it.number ?: Double.MAX_VALUE }, MangaChapter::title))
                .distinctBy(MangaChapter::id)
            if (chapters.isEmpty()) {
                notice = "Open this title in Browse and detect its chapter list first."
                return@runDownloadPreparation
            }
            // An existing library entry is merged with the fresh catalog; otherwise a new entry is
            // created from the fetched title.
            val enriched = store.entry(expectedOwner, source.id)?.let { entry ->
                LibraryReleasePolicy.withCatalog(entry, source.chapters, System.currentTimeMillis())
                    .let { it.copy(manga = source.copy(chapters = it.manga.chapters)) }
            } ?: LibraryEntry(source)
            store.put(expectedOwner, enriched)
            if (activeTitle?.id == source.id) activeTitle = enriched.manga
            val batch = withContext(Dispatchers.IO) { createBatch(expectedOwner, source, chapters) }
            // Checked again because the account can change while the batch is built on the IO
            // dispatcher.
            if (expectedOwner != accountId) return@runDownloadPreparation
            if (batch == null) {
                notice = "All available chapters are already saved or queued."
                return@runDownloadPreparation
            }
            DownloadService.startBatch(context, expectedOwner, batch.id)
            scheduleSync()
            notice = "${batch.total} chapters queued in groups of 10, with up to 2 active downloads." +
                if (usedFallback) " Using the saved chapter list because the source could not refresh." else ""
        }
    }

    fun pauseDownloadBatch(id: String) {
        val owner = accountId
        runBusy { withContext(Dispatchers.IO) { pauseBatch(owner, id) }; notice = "Batch paused. Completed chapters remain available offline." }
    }

    fun resumeDownloadBatch(id: String) {
        // Resuming during removal could re-download files that are being deleted.
        if (accountId in deletingDownloadOwners) { notice = "Wait for download removal to finish."; return }
        DownloadService.resumeBatch(context, accountId, id)
        notice = "Download batch resumed."
    }

    fun cancelDownload(id: String) {
        DownloadService.cancel(accountId, id)
        store.download(accountId, id)?.let {
            store.putDownload(accountId, it.copy(
                state = "paused",
                errorMessage = "Paused. Retry to resume."
            ))
        }
    }

    fun openDownload(record: DownloadRecord) {
        readerProgressWriter.invalidate()
        val manga = store.entry(accountId, record.mangaId)?.manga
            ?: store.recentlyRemoved(accountId).firstOrNull { it.entry.manga.id == record.mangaId }?.entry?.manga
            ?: MangaTitle(
                id = record.mangaId,
                title = MangaTitleText.cleanJoinedAlternate(record.mangaTitle),
                url = record.chapter.url.substringBefore("/chapter/"),
                source = URI(record.chapter.url).host.orEmpty(),
                chapters = listOf(record.chapter)
            )
        val readerChapter = MHubCatalogAliasPolicy.resolved(record.chapter, manga)
        // Read offline only when every saved page file still exists; otherwise the chapter is
        // downloaded again.
        if (record.state == "complete" && record.localPages.isNotEmpty() && record.localPages.all { File(it).isFile }) {
            backwardLandingChapterId = null
            activeTitle = manga
            activeChapter = readerChapter
            val progress = store.entry(accountId, manga.id)
            val savedChapter = progress?.manga?.chapters?.firstOrNull { it.id == progress.resumeChapterId }
                ?: progress?.resumeChapterUrl?.takeIf(String::isNotBlank)?.let { url ->
                    MangaChapter(progress.resumeChapterId, progress.resumeChapterTitle, url)
                }
            // Progress applies when it points at the resolved chapter, the record's own chapter,
            // or an alias of either.
            val resumesThisChapter = progress?.resumeChapterId == readerChapter.id ||
                progress?.resumeChapterId == record.chapter.id ||
                savedChapter?.let { MHubCatalogAliasPolicy.matches(it, readerChapter, manga) } == true
            val resume = progress?.takeIf { resumesThisChapter }
            // Clamped to the saved pages, e.g. page 30 of a 20-page download opens page 19;
            // localPages is non-empty here.
            readerPage = resume?.page?.coerceIn(0, record.localPages.lastIndex) ?: 0
            readerOffset = resume?.offset ?: 0f
            // Local pages have no manifest, so a previous one must not leak into this reader
            // session.
            currentManifest = null
            readerPages = record.localPages
            readerOpen = true
            loadPrefs(manga.id)
            saveProgress(readerPage, readerOffset)
            hydrateReaderCatalog(manga)
        } else {
            if (record.mangaId == "sample-pepper-carrot") {
                notice = "The bundled sample is no longer included."
                return
            }
            downloadChapter(manga, readerChapter)
        }
    }

}
