package com.evtalio.reader

import android.content.Context
import android.net.ConnectivityManager
import com.evtalio.reader.source.SourceEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MangaAppController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val store: LocalStore,
    private val readerProgressWriter: ReaderProgressWriter<ReaderProgressWrite>,
    private val engine: SourceEngine
) {
    private var currentManifest: JSONObject? = null
    private var pendingRead: Boolean = false
    private var readerCatalogJob: Job? = null

    fun openChapter(requested: MangaTitle, requestedChapter: MangaChapter) {
        val durable = store.activeSourceTitle(accountId, requested)
        var manga = durable?.manga ?: requested
        var chapter = manga.chapters.firstOrNull { it.id == requestedChapter.id } ?: requestedChapter
        chapter = MHubCatalogAliasPolicy.resolved(
            chapter.copy(locked = chapter.locked || requestedChapter.locked),
            manga
        )
        pendingRead = false
        if (chapter.locked) {
            setNotice("This chapter is locked by its source. Open an accessible chapter.")
            return
        }
        if (manga.source == "Bundled sample") {
            val ready = readyDownload(accountId, manga, chapter) ?: run {
                setNotice("The bundled sample is no longer included.")
                return
            }
            openDownload(ready)
            return
        }
        if (!SourceCatalog.nativeAllowed(manga.url)) {
            val site = SourceCatalog.forUrl(manga.url)
            setNotice(site?.reason ?: "Open this source in its website reader.")
            requestBrowser(manga.url)
            return
        }
        readerProgressWriter.invalidate()
        setBackwardLandingChapterId(null)
        activeTitle = manga
        activeChapter = chapter
        setReaderPages(emptyList())
        readerOpen = true

        val previous = store.entry(accountId, manga.id)
        // The saved resume chapter, from the stored catalog or rebuilt from its saved URL.
        val previousChapter = previous?.let { entry ->
            entry.manga?.chapters?.firstOrNull { it.id == entry.resumeChapterId }
                ?: entry.resumeChapterUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    MangaChapter(entry.resumeChapterId, entry.resumeChapterTitle, url)
                }
        }
        val sameChapter = previous?.resumeChapterId == chapter.id ||
            (previousChapter != null && MHubCatalogAliasPolicy.matches(previousChapter, chapter, manga))
        readerPage = if (sameChapter) previous?.page ?: 0 else 0
        readerOffset = if (sameChapter) previous?.offset ?: 0f else 0f
        loadPrefs(manga.id)
        leaveSourceReaderFallback()

        readyDownload(accountId, manga, chapter)?.let { ready ->
            currentManifest = null
            setReaderPages(ready.localPages)
            saveProgress(readerPage, readerOffset)
            hydrateReaderCatalog(manga)
            return
        }

        if (manga.url.startsWith("evtalio-local:")) {
            readerOpen = false
            setNotice("These local pages are missing. Import the original CBZ/ZIP file again.")
            return
        }
        if (manga.url.startsWith("evtalio-personal:")) {
            readerOpen = false
            queueDownload(manga, chapter, ready = null)
            setNotice("Saving this chapter from your personal server. Open it in Downloads when complete.")
            return
        }

        val expectedAccount = accountId
        val expectedServer = apiBase
        runBusy {
            try {
                val parsed = engine.loadChapter(chapter.url)
                if (isCurrentChapter(expectedAccount, expectedServer, manga, chapter)) {
                    openParsed(manga, chapter, parsed)
                }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                if (!isCurrentChapter(expectedAccount, expectedServer, manga, chapter)) return@runBusy
                if (openSourceReader(manga, chapter, failure, offerFirst = true)) return@runBusy
                readerOpen = false
                pendingRead = true
                requestBrowser(chapter.url)
                setLastLoadFailure(loadProblem(manga, chapter, failure))
                setNotice("Open the chapter in Browse, then Detect/Read. ${failure.message.orEmpty()}")
            }
        }
    }

    private fun isCurrentChapter(
        expectedAccount: String,
        expectedServer: String,
        manga: MangaTitle,
        chapter: MangaChapter
    ): Boolean = expectedAccount == accountId &&
        expectedServer == apiBase &&
        activeTitle?.id == manga.id &&
        activeChapter?.id == chapter.id &&
        readerOpen

    private fun openParsed(
        manga: MangaTitle,
        chapter: MangaChapter,
        j: JSONObject,
        startAtLastPage: Boolean = false
    ) {
        if (chapter.locked || j.optBoolean("locked")) {
            setNotice("This chapter requires source access.")
            return
        }
        val pages = strings(j.optJSONArray("imageUrls") ?: JSONArray())
        if (pages.isEmpty()) {
            setNotice("No readable chapter pages found.")
            return
        }
        readerProgressWriter.invalidate()
        val previous = store.entry(accountId, manga.id)
        val releaseChapters = objects(j.optJSONArray("chapters") ?: JSONArray())
            .map { MangaChapter.fromJson(it) }
            .distinctBy { it.id }
        val releaseAuthoritative = j.optBoolean("catalogComplete") && releaseChapters.isNotEmpty()
        val latestCover = j.optString("coverUrl")
        val updatedAt = System.currentTimeMillis()
        val mergedRelease = if (releaseAuthoritative && previous != null) {
            store.mergeReleaseCatalog(
                accountId,
                manga.id,
                manga.url,
                releaseChapters,
                latestCover,
                updatedAt,
                true,
                j.optString("seriesStatus")
            )
        } else {
            null
        }
        val mergedTitle = mergedRelease?.manga
        // Without a merged catalog, keep the known chapters, else the release list, else the library copy.
        val chapters = if (releaseAuthoritative) {
            releaseChapters
        } else {
            manga.chapters.ifEmpty {
                releaseChapters.ifEmpty {
                    previous?.manga?.chapters.orEmpty()
                }
            }
        }
        val displayTitle = mergedTitle ?: manga.copy(chapters = chapters)
        val currentChapter = previous?.manga?.chapters?.firstOrNull { it.id == chapter.id }
            ?: chapter
        val resolvedChapter = MHubCatalogAliasPolicy.resolved(
            currentChapter.copy(locked = currentChapter.locked || chapter.locked),
            displayTitle
        )
        if (resolvedChapter.locked) {
            setNotice("This chapter requires source access.")
            return
        }
        val sourceManifest = JSONObject(j.toString())
            .put("chapterUrl", resolvedChapter.url)
            .put("url", resolvedChapter.url)
        setBackwardLandingChapterId(resolvedChapter.id.takeIf { startAtLastPage })
        activeTitle = displayTitle
        activeChapter = resolvedChapter
        currentManifest = sourceManifest
        val resumeEntry = mergedRelease ?: previous
        val resumePlace = resumeEntry?.let { ReaderResumePlace.from(it) }
        val sameChapter = resumePlace != null && (resumePlace.chapterId == resolvedChapter.id ||
            resumePlace.chapterUrl.trimEnd(*charArrayOf('/')) == resolvedChapter.url.trimEnd(*charArrayOf('/')) ||
            (resumePlace.chapterUrl.isNotEmpty() &&
                MHubCatalogAliasPolicy.matches(
                    MangaChapter(
                        resumePlace.chapterId,
                        resumePlace.chapterTitle,
                        resumePlace.chapterUrl
                    ),
                    resolvedChapter,
                    displayTitle
                )))
        readerPage = when {
            startAtLastPage -> pages.lastIndex
            sameChapter -> resumeEntry?.page?.coerceIn(0, pages.lastIndex) ?: 0
            else -> 0
        }
        readerOffset = when {
            startAtLastPage -> 1f
            sameChapter -> resumeEntry?.offset ?: 0f
            else -> 0f
        }
        setReaderPages(pages)
        readerOpen = true
        loadPrefs(manga.id)
        if (previous == null) {
            store.updateEntry(accountId, manga.id, LibraryEntry(displayTitle)) { it }
        }
        saveProgress(readerPage, readerOffset)
        hydrateReaderCatalog(displayTitle, release = releaseAuthoritative)
    }

    private fun hydrateReaderCatalog(
        manga: MangaTitle,
        release: Boolean = false
    ) {
        val siteId = SourceCatalog.forUrl(manga.url)?.id
        if (siteId == "mangahub") {
            if (release || context.getSystemService(ConnectivityManager::class.java).activeNetwork == null) return
        } else if (manga.chapters.size >= 3 || siteId !in setOf("flame", "vortex", "asmotoon")) return
        val owner = accountId
        readerCatalogJob?.cancel()
        readerCatalogJob = scope.launch {
            if (accountId != owner ||
                activeTitle?.id != manga.id
            ) return@launch
            val result = runCatching {
                engine.loadCatalog(manga.url)
            }.getOrNull() ?: return@launch
            if (accountId != owner ||
                activeTitle?.id != manga.id
            ) return@launch
            val existing = store.entry(owner, manga.id) ?: return@launch
            if (!sameSource(existing.manga.url, manga.url)) return@launch
            if (existing.manga.chapters.size < 3 &&
                result.chapters.isEmpty() &&
                result.libraryStatus == null
            ) return@launch
            val title = store.mergeCatalog(
                accountId = owner,
                titleId = manga.id,
                remote = result.chapters,
                latestCover = result.coverUrl,
                latestStatus = existing.manga.status,
                complete = !result.catalogPartial,
                libraryStatus = result.libraryStatus
            )?.manga ?: return@launch
            if (accountId == owner &&
                activeTitle?.id == manga.id
            ) activeTitle = title
        }
    }

}
