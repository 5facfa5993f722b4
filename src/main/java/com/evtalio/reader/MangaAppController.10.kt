package com.evtalio.reader

import android.content.Context
import com.evtalio.reader.source.SourceException
import com.evtalio.reader.source.SourceParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MangaAppController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val readerProgressWriter: ReaderProgressWriter<ReaderProgressWrite>,
) {
    private var token: String? = null
    private var browserDocument = 0L
    private var pendingRead = false
    private var readerCatalogJob: Job? = null

    fun submitSupport(category: String, message: String, details: SupportReportContext) {
        // The owner is fixed at submit time, so the report belongs to this account even if sign-in
        // changes.
        val owner = account ?: run {
            supportError = "Sign in from Account to submit this report."
            return
        }
        val endpoint = apiBase
        scope.launch {
            supportSending = true
            try {
                withContext(Dispatchers.IO) {
                    sendSupportReport(context, owner, endpoint, category, message, details)
                }
                // Skip the follow-up work when the account changed while the report was being saved.
                if (account?.id == owner.id) {
                    supportCompose = null
                    supportError = null
                    refreshSupportReports()
                    supportHistoryVisible = true
                    AccountSyncScheduler.request(context)
                    flushSupportReports()
                }
            } catch (cancelled: CancellationException) {
                // Rethrow cancellation so the coroutine stops instead of showing the cancellation
                // as a report error.
                throw cancelled
            } catch (error: Exception) {
                supportError = error.message ?: "Could not save the report. Try again."
            } finally {
                supportSending = false
            }
        }
    }

    fun retrySupportReports() {
        scope.launch {
            supportSending = true
            try {
                flushSupportReports()
            } finally {
                supportSending = false
            }
        }
    }

    private suspend fun flushSupportReports() {
        val owner = account ?: return
        val ownerToken = token
        val endpoint = apiBase
        // Keep sending only while the same account, token and endpoint are still active.
        SupportReportClient(context).flush(endpoint, owner, ownerToken) {
            // This check is rerun during the flush. Switching account, token or endpoint stops
            // sending under the old credentials.
            account?.id == owner.id && token == ownerToken && apiBase == endpoint
        }
        if (account?.id == owner.id) refreshSupportReports()
    }

    fun requestBrowser(url: String) {
        val safeUrl = SourceParser.safeUrl(url, url) ?: run {
            notice = "Enter a valid HTTPS website address."
            return
        }
        leaveSourceReaderFallback()
        downloadRecovery = null
        // Every request counts as a new document, even for the current URL.
        browserDocument += 1
        lastLoadFailure = null
        browserUrl = safeUrl
        browserNavigationUrl = safeUrl
        observedBrowserPage = null
        detected = null
    }

    fun acknowledgeBrowserNavigation() { browserNavigationUrl = null }

    fun onBrowserPageChanged(url: String?, newDocument: Boolean = false) {
        val safeUrl = url?.let { SourceParser.safeUrl(it, it) }
        // A new document is counted on an explicit flag, on a change of the safe URL, or when the
        // URL is null. An unsafe URL maps to null, so a change between unsafe URLs is not counted.
        if (newDocument || observedBrowserPage != safeUrl || url == null) browserDocument += 1
        observedBrowserPage = safeUrl
        if (url == null) downloadRecovery = null
    }

    fun canOpenMangaHubReader(url: String): Boolean = observedMangaHubChapter(url) != null && !requiresSourceReader(url)

    fun openMangaHubReader(url: String) {
        val chapter = observedMangaHubChapter(url) ?: return
        if (requiresSourceReader(url)) return
        val title = library
            .filter { chapter.matchesTitleUrl(it.manga.url) }
            .singleOrNull()
            ?.manga
            ?: detected?.takeIf { SourceReaderFallback.chapterAt(it.url) == chapter }?.title
        val fallback = SourceReaderFallback.manual(accountId, apiBase, chapter, title)
        pendingRead = false
        lastLoadFailure = null
        browserNavigationUrl = null
        // This throws if no page has been observed.
        browserUrl = observedBrowserPage ?: error("Required value was null.")
        sourceReaderFallback = fallback
        notice = null
    }

    private fun observedMangaHubChapter(url: String): SourceReaderFallback.Chapter? {
        val chapter = SourceReaderFallback.chapterAt(url) ?: return null
        // A chapter counts only when the page the browser has actually reported shows the same
        // chapter.
        return chapter.takeIf { SourceReaderFallback.chapterAt(observedBrowserPage.orEmpty()) == it }
    }

    fun requiresSourceReader(url: String): Boolean = sourceReaderChapter(url) != null

    internal val sourceReaderVisible: Boolean
        get() = requiresSourceReader(browserNavigationUrl ?: observedBrowserPage ?: browserUrl)

    fun sourceReaderChapterTitle(url: String): String? {
        val (fallback, chapter) = sourceReaderChapter(url) ?: return null
        return fallback.chapterTitle(chapter)
    }

    fun leaveSourceReaderFallback() {
        sourceReaderFallback = null
        offeredSourceReader = null
    }

    private fun sourceReaderChapter(url: String): Pair<SourceReaderFallback, SourceReaderFallback.Chapter>? {
        val fallback = sourceReaderFallback ?: return null
        val chapter = fallback.chapter(accountId, apiBase, url) ?: return null
        return fallback to chapter
    }

    private fun openSourceReader(
        manga: MangaTitle,
        chapter: MangaChapter,
        failure: Throwable,
        offerFirst: Boolean = false,
    ): Boolean {
        // Only failures that flag the source reader are handled here. Returning false leaves other
        // failures to the caller.
        if (failure !is SourceException || !failure.sourceReaderRequired) return false
        val context = loadProblem(manga, chapter, failure).copy(message = null)
        val fallback = SourceReaderFallback.confirmed(
            accountId,
            apiBase,
            manga,
            chapter,
            failure,
            context,
        ) ?: return false
        // With offerFirst the fallback waits for acceptOfferedSourceReader instead of replacing
        // the reader now.
        if (offerFirst) offeredSourceReader = fallback else showSourceReader(fallback, fallback.url)
        return true
    }

    fun acceptOfferedSourceReader() {
        val offered = offeredSourceReader ?: return
        // Ignore a stale offer when the reader has closed or the account, endpoint or title no
        // longer matches.
        if (!readerOpen || offered.owner != accountId || offered.endpoint != apiBase || offered.mangaId != activeTitle?.id) return
        // Chapters are compared by parsed identity, not raw URL. A missing active chapter compares
        // as an empty URL.
        if (SourceReaderFallback.chapterAt(offered.url) != SourceReaderFallback.chapterAt(activeChapter?.url.orEmpty())) return
        showSourceReader(offered, offered.url)
    }

    private fun showSourceReader(fallback: SourceReaderFallback, chapterUrl: String) {
        readerProgressWriter.invalidate()
        readerCatalogJob?.cancel()
        readerOpen = false
        pendingRead = false
        requestBrowser(chapterUrl)
        // Assign the fallback after requestBrowser, because requestBrowser calls
        // leaveSourceReaderFallback, which clears it.
        sourceReaderFallback = fallback
        notice = null
    }

    fun reportSourceReaderProblem(url: String) {
        val (fallback, chapter) = sourceReaderChapter(url) ?: return
        supportCategory = "manga_load"
        supportError = null
        supportCompose = fallback.diagnostic.copy(
            chapterTitle = fallback.chapterTitle(chapter),
            url = chapter.url,
        ).sanitized()
    }

    fun canSaveSourceReaderChapter(url: String): Boolean {
        val (fallback, _) = sourceReaderChapter(url) ?: return false
        return library.any { fallback.matchesTitle(it.manga) }
    }

    fun saveSourceReaderChapter(url: String) {
        val (fallback, chapter) = sourceReaderChapter(url) ?: return
        scope.launch { saveReaderChapter(fallback, chapter) }
    }

}
