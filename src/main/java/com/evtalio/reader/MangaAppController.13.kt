package com.evtalio.reader

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtalio.reader.source.MangaHubBrowserLoader
import com.evtalio.reader.source.SourceEngine
import com.evtalio.reader.source.SourceException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class MangaAppController internal constructor(private val context: Context, private val engine: SourceEngine) {
    /**
     * SupervisorJob keeps one failed chapter load from cancelling the other launched jobs.
     * Main.immediate keeps reader state reads and writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val store = LocalStore(context)

    private var currentManifest: JSONObject? = null

    private var pendingRead = false

    fun advanceToNextChapter(completed: Boolean) {
        if (!canAdvanceChapter) return
        val manga = activeTitle ?: return
        val source = activeChapter ?: return
        val next = nextReaderChapter() ?: return
        // Account and endpoint are captured before loading, so a result that arrives after either
        // changes is dropped.
        val owner = accountId
        val endpoint = apiBase
        if (next.locked) {
            setNotice("${next.title} is locked by its source. Your current reading position is saved.")
            return
        }
        // The current position is saved before anything switches chapters, so every early return
        // below still keeps it.
        saveProgress(readerPage, readerOffset)
        if (completed) markCurrentChapterRead()
        val downloaded = readyDownload(owner, manga, next)
        if (downloaded != null) {
            openDownload(downloaded)
            // Saved again so the stored position points into the newly opened chapter.
            saveProgress(readerPage, readerOffset)
            return
        }
        // Personal-server chapters are queued for download instead of loaded through the engine;
        // the reader stays on the current chapter.
        if (manga.url.startsWith("evtalio-personal:")) {
            queueDownload(manga, next, null)
            setNotice("Saving ${next.title} from your personal server. Your current chapter is kept.")
            return
        }
        // A null active network counts as offline. Downloaded and personal chapters were handled
        // above, so they never reach this check.
        val offline = context.getSystemService(ConnectivityManager::class.java).activeNetwork == null
        if (offline) {
            setNotice("${next.title} is not downloaded on this device. Reconnect to read it or save it offline first.")
            return
        }
        scope.launch {
            setBusy(true)
            try {
                val parsed = engine.loadChapter(next.url)
                // Only apply the result if the reader still shows the same chapter for the same account.
                if (
                    owner == accountId &&
                    endpoint == apiBase &&
                    readerOpen &&
                    activeChapter?.id == source.id &&
                    activeTitle?.id == manga.id
                ) {
                    openParsed(manga, next, parsed)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it stops the coroutine instead of showing a
                // load-failure notice.
                throw error
            } catch (error: Exception) {
                // openSourceReader is the last operand, so it only runs while the reader still
                // shows the same chapter, title and account.
                if (
                    owner == accountId &&
                    endpoint == apiBase &&
                    readerOpen &&
                    activeChapter?.id == source.id &&
                    activeTitle?.id == manga.id &&
                    !openSourceReader(manga, next, error)
                ) {
                    // Auth failures (401, 403) and browser_required close the reader and hand the
                    // chapter URL to the browser; pendingRead marks that a read is still wanted.
                    if (
                        error is SourceException &&
                        (error.statusCode in setOf(401, 403) || error.failureKind == "browser_required")
                    ) {
                        setReaderOpen(false)
                        pendingRead = true
                        requestBrowser(next.url)
                        setNotice(
                            "Open the next chapter normally in Browse. Complete any source check; " +
                                "EvtaLio will detect its readable pages.",
                        )
                    } else setNotice(
                        "Could not open ${next.title}. Your current chapter is kept. ${error.message.orEmpty()}",
                    )
                }
            } finally {
                setBusy(false)
            }
        }
    }

    fun advanceToPreviousChapter() {
        if (!canRetreatChapter) return
        val manga = activeTitle ?: return
        val current = activeChapter ?: return
        val previous = previousReaderChapter() ?: return
        val owner = accountId
        val endpoint = apiBase
        if (previous.locked) {
            setNotice("${previous.title} is locked by its source. Your current reading position is saved.")
            return
        }
        saveProgress(readerPage, readerOffset)
        val downloaded = readyDownload(owner, manga, previous)
        if (downloaded != null) {
            // Going backward lands on the last page with the offset at 1, the end of the previous
            // chapter.
            setBackwardLandingChapterId(previous.id)
            // The stored entry's manga is preferred over the in-memory title when one exists.
            val bookmark = store.entry(owner, manga.id)?.manga ?: manga
            setActiveTitle(bookmark)
            setActiveChapter(previous)
            // Downloaded pages have no manifest, so a stale one must not carry over.
            currentManifest = null
            setReaderPage(downloaded.localPages.lastIndex)
            setReaderOffset(1f)
            setReaderPages(downloaded.localPages)
            setReaderOpen(true)
            loadPrefs(manga.id)
            saveProgress(readerPage, readerOffset)
            return
        }
        if (manga.url.startsWith("evtalio-local:")) {
            setNotice("The local pages for ${previous.title} are missing. Import the original archive again. Your current chapter is kept.")
            return
        }
        if (manga.url.startsWith("evtalio-personal:")) {
            queueDownload(manga, previous, null)
            setNotice("Saving ${previous.title} from your personal server. Your current chapter is kept.")
            return
        }
        val offline = context.getSystemService(ConnectivityManager::class.java).activeNetwork == null
        if (offline) {
            setNotice("${previous.title} is not downloaded on this device. Reconnect to read it or save it offline first. Your current chapter is kept.")
            return
        }
        scope.launch {
            setBusy(true)
            try {
                val parsed = engine.loadChapter(previous.url)
                if (
                    owner == accountId &&
                    endpoint == apiBase &&
                    readerOpen &&
                    activeChapter?.id == current.id &&
                    activeTitle?.id == manga.id
                ) {
                    openParsed(manga, previous, parsed, true)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (
                    owner == accountId &&
                    endpoint == apiBase &&
                    readerOpen &&
                    activeChapter?.id == current.id &&
                    activeTitle?.id == manga.id &&
                    !openSourceReader(manga, previous, error)
                ) {
                    // Unlike moving forward, a failure here records the load problem and never
                    // hands off to the browser.
                    setLastLoadFailure(loadProblem(manga, previous, error))
                    setNotice(
                        "Could not open ${previous.title}. Your current chapter is kept. ${error.message.orEmpty()}",
                    )
                }
            } finally {
                setBusy(false)
            }
        }
    }

    fun openDownloadSource(record: DownloadRecord) {
        // Ignored while another busy operation runs.
        if (busy) return
        val owner = accountId
        val endpoint = apiBase
        runBusy { loadDownloadSource(owner, this, endpoint, record) }
    }

    private var browserDocument: Long = 0L

    // A recovery request is stale once the account, endpoint or browser document has changed.
    private fun recoveryIsCurrent(request: DownloadRecoveryRequest, document: Long? = null): Boolean =
        downloadRecovery === request &&
            request.owner == accountId &&
            request.endpoint == apiBase &&
            request.owner !in deletingDownloadOwners &&
            request.owner !in removingAccounts &&
            (document == null || browserDocument == document)

    /**
     * True only while a MangaHub recovery request is still current.
     */
    internal val mangaHubDownloadRecoveryOpen: Boolean
        get() {
            val request = downloadRecovery ?: return false
            return request.mangaHub && recoveryIsCurrent(request)
        }

    /**
     * Returns null unless both the given URL and the observed browser page are the requested
     * chapter.
     */
    internal fun mangaHubDownloadVerification(url: String): ((String) -> Unit)? {
        val request = downloadRecovery ?: return null
        if (!request.mangaHub || !recoveryIsCurrent(request)) return null
        val document = browserDocument
        if (
            !MangaHubBrowserLoader.sameChapter(request.chapterUrl, url) ||
            !MangaHubBrowserLoader.sameChapter(request.chapterUrl, observedBrowserPage.orEmpty())
        ) {
            return null
        }
        return { rawPages: String ->
            if (!busy && recoveryIsCurrent(request, document)) {
                runBusy { verifyMangaHubDownload(request, document, rawPages = rawPages) }
            }
        }
    }

    companion object {
        /**
         * Shared by every controller instance. Snapshot maps let Compose observe additions and
         * removals.
         */
        internal val deletingDownloadOwners: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
        internal val removingAccounts: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    }
}
