/*
 * Loads one MangaHub chapter by opening it in an off-screen WebView, running an observer script
 * from assets in the page, and polling until that script reports chapter metadata or a failure.
 * loadChapter rebuilds and checks the address, reads the script, then runs observeChapter under a
 * process-wide mutex and a 35-second timeout. Inside observeChapter, the WebViewClient callbacks
 * and the polling loop share local flags on the main thread: callbacks record failures, page
 * completion and a navigation counter, and the loop reads them between suspensions. The
 * companion's location classifier turns any URL into a Location, which both sides use to decide
 * whether to wait, retry or fail.
 */
package com.evtalio.reader.source

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evtalio.reader.SourceCatalog
import java.math.BigDecimal
import java.net.URI
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal class MangaHubBrowserLoader(context: Context) {
    private val applicationContext = context.applicationContext

    @Throws(SourceException::class)
    suspend fun loadChapter(chapterUrl: String): JSONObject {
        val requested = chapterUrlForLoad(chapterUrl)
        // A rejected address throws IllegalArgumentException here, before any asset read or lock
        // wait, rather than a SourceException.
        require(requested != null && SourceCatalog.nativeAllowed(requested)) { "Use a public MangaHub chapter address." }
        val observer = withContext(Dispatchers.IO) {
            applicationContext.assets.open("mangahub-observer.js")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
        // loaderGate lives in the companion, so loads across all instances run one at a time; the
        // timeout starts only after the lock is held, so queue time is not counted against it.
        return loaderGate.withLock {
            try {
                withTimeout(LOAD_TIMEOUT_MS) { observeChapter(requested, observer) }
            } catch (timeout: TimeoutCancellationException) {
                // If the caller's own job was cancelled, this rethrows that cancellation; only a
                // genuine timeout is turned into an unavailable error.
                currentCoroutineContext().ensureActive()
                throw unavailable(chapterUrl, "MangaHub did not deliver this chapter in time. Try reloading its source reader.")
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private suspend fun observeChapter(
        chapterUrl: String,
        observer: String,
    ): JSONObject = withContext(Dispatchers.Main.immediate) {
        // The last branch lists non-failure states only to keep the when exhaustive; they share
        // the generic message.
        fun locationFailure(actual: Location): SourceException {
            val message = when (actual) {
                Location.SeriesOverview ->
                    "MangaHub redirected this chapter to the series page."
                Location.DifferentChapter ->
                    "MangaHub opened a different chapter."
                Location.BrowserError ->
                    "MangaHub could not open this chapter in the browser. Try opening it in Browse."
                Location.Pending,
                Location.OtherPage,
                Location.Expected,
                ->
                    "MangaHub opened a page outside the requested chapter. Try the chapter in Browse."
            }
            return unavailable(chapterUrl, message)
        }

        // These locals are written by the client callbacks and read by the loop; both run on the
        // main thread, so they need no locking. navigationGeneration rises on each finished page,
        // letting the loop detect a navigation that happened while it was suspended.
        var view: WebView? = null
        var disposed = false
        var pageComplete = false
        var pageFailure: SourceException? = null
        var navigationGeneration = 0

        // True while the loaded page is still the requested chapter from the same navigation.
        fun currentDocument(web: WebView, generation: Int): Boolean =
            pageComplete && generation == navigationGeneration &&
                location(chapterUrl, web.url.orEmpty()) == Location.Expected

        try {
            // The view is stored before configuration so the finally block can destroy it even if
            // a settings call throws.
            val web = WebView(applicationContext).also { view = it }
            with(web.settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                userAgentString = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36"
                // Images are neither loaded nor fetched; the loop needs only the image URLs the
                // observer reports.
                loadsImagesAutomatically = false
                blockNetworkImage = true
                allowFileAccess = false
                allowContentAccess = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                safeBrowsingEnabled = true
                mediaPlaybackRequiresUserGesture = true
            }
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(web, false)
            }
            val metrics = applicationContext.resources.displayMetrics
            // A detached WebView gets an explicit size here; coerceAtLeast keeps it at least 1x1
            // if the display metrics report zero.
            web.layout(0, 0, metrics.widthPixels.coerceAtLeast(1), metrics.heightPixels.coerceAtLeast(1))
            web.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    // Once any failure is recorded, every further navigation is cancelled.
                    if (pageFailure != null) return true
                    // Sub-frame navigations are blocked only when their scheme is not https.
                    if (!request.isForMainFrame) return request.url.scheme != "https"
                    // A main-frame navigation must keep the same chapter identity, so chapter-5.0
                    // is allowed for chapter-5; anything else records its failure and is
                    // cancelled.
                    val allowed =
                        request.isForMainFrame && location(chapterUrl, request.url.toString()) == Location.Expected
                    if (!allowed) {
                        pageFailure = locationFailure(
                            location(chapterUrl, request.url.toString()),
                        )
                    }
                    return !allowed
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    val actual = url.orEmpty()
                    // The counter advances for every finished page, including blank and error
                    // pages.
                    navigationGeneration++
                    when (location(chapterUrl, actual)) {
                        Location.Expected ->
                            pageComplete = pageFailure == null
                        // The elvis keeps the first recorded failure rather than overwriting it.
                        Location.DifferentChapter,
                        Location.SeriesOverview,
                        Location.OtherPage,
                        -> pageFailure = pageFailure ?: locationFailure(
                            location(chapterUrl, actual),
                        )
                        // Pending and browser-error pages are left to the loop, which gives error
                        // pages a grace interval.
                        Location.Pending,
                        Location.BrowserError,
                        -> Unit
                    }
                }

                // Returning true tells the WebView the crash was handled; the loop throws the
                // recorded failure on its next check.
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    pageFailure = unavailable(chapterUrl, "MangaHub's reader stopped before it delivered this chapter.")
                    return true
                }
            }
            web.loadUrl(chapterUrl)

            while (true) {
                currentCoroutineContext().ensureActive()
                pageFailure?.let { throw it }
                val currentLocation = location(chapterUrl, web.url.orEmpty())
                if (currentLocation == Location.BrowserError) {
                    // A browser error page gets one poll interval to recover before it fails the load.
                    delay(POLL_INTERVAL_MS)
                    pageFailure?.let { throw it }
                    if (location(chapterUrl, web.url.orEmpty()) == Location.BrowserError) {
                        throw locationFailure(currentLocation)
                    }
                    continue
                }
                // Unexpected pages only fail the load after a page has finished, so transient URLs
                // during loading are ignored.
                if (pageComplete && currentLocation.isUnexpectedPage) {
                    throw locationFailure(currentLocation)
                }
                if (pageComplete && currentLocation == Location.Expected) {
                    // Captured before evaluateObserver suspends, so currentDocument can reject a
                    // result that belongs to an earlier navigation.
                    val generation = navigationGeneration
                    val observed = evaluateObserver(web, observer, chapterUrl) { disposed }
                    pageFailure?.let { throw it }
                    // A stale result restarts the loop at once, skipping the poll delay.
                    if (!currentDocument(web, generation)) continue
                    val observation = observed?.optJSONObject("observation")
                    // A null result or missing reason gives "", which is neither terminal nor
                    // observed, so the loop simply polls again.
                    val reason = observation?.optString("reason").orEmpty()
                    // Terminal reasons fail immediately and the reason travels as the exception's
                    // cause.
                    if (reason in terminalReasons) {
                        throw unavailable(
                            chapterUrl,
                            if (reason == "source_access_restricted") {
                                "This MangaHub chapter requires additional source access."
                            } else {
                                "MangaHub's delivered chapter data could not be verified."
                            },
                            reason,
                        )
                    }
                    if (reason == "chapter_metadata_observed") {
                        // Normalization runs off the main thread; the page may navigate meanwhile,
                        // so failure and document checks repeat afterwards.
                        val normalized = withContext(Dispatchers.IO) {
                            normalizeObservedChapter(observed, chapterUrl, this@MangaHubBrowserLoader)
                        }
                        pageFailure?.let { throw it }
                        if (!currentDocument(web, generation)) continue
                        if (normalized.optBoolean("locked")) {
                            throw unavailable(
                                chapterUrl,
                                "MangaHub did not deliver readable pages for this chapter.",
                            )
                        }
                        // A missing imageUrls array counts as zero, so at least one page URL is
                        // required.
                        if ((normalized.optJSONArray("imageUrls")?.length() ?: 0) < 1) {
                            throw unavailable(
                                chapterUrl,
                                "MangaHub did not deliver readable pages for this chapter.",
                            )
                        }
                        return@withContext normalized.put("pagesComplete", true).put("browserObserved", true)
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
            @Suppress("UNREACHABLE_CODE")
            error("unreachable") // the loop returns or throws above
        } catch (cancelled: CancellationException) {
            // Cancellation and SourceException pass through unchanged; any other exception, such
            // as WebView construction failing, becomes a generic unavailable error.
            throw cancelled
        } catch (failure: SourceException) {
            throw failure
        } catch (error: Exception) {
            throw unavailable(chapterUrl, "MangaHub's source reader could not be opened.")
        } finally {
            // NonCancellable lets cleanup run even when the load was cancelled, and the main
            // dispatcher keeps destroy on the WebView's thread; disposed is set first so a pending
            // observer callback can see it.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                disposed = true
                view?.destroy()
            }
        }
    }

    /**
     * The continuation is handed to EvaluateObserverCallback together with the disposal check and
     * this loader; nothing is evaluated if the coroutine is already inactive or the view disposed.
     */
    private suspend fun evaluateObserver(
        view: WebView,
        observer: String,
        chapterUrl: String,
        isDisposed: () -> Boolean,
    ): JSONObject? = suspendCancellableCoroutine { continuation ->
        if (continuation.isActive && !isDisposed()) {
            try {
                // The observer returns its envelope as JSON text, which arrives as a JSON string.
                view.evaluateJavascript(observer, EvaluateObserverCallback(continuation, isDisposed, this, chapterUrl))
            } catch (e: Exception) {
                // The isActive check avoids resuming a continuation that was already cancelled.
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        unavailable(chapterUrl, "MangaHub's reader could not be observed.")
                    )
                }
            }
        }
    }

    /**
     * Every failure this loader reports goes through here, tagged browser_required with
     * sourceReaderRequired set; a reason becomes an IllegalArgumentException cause.
     */
    internal fun unavailable(
        chapterUrl: String,
        safeMessage: String,
        reason: String? = null,
        httpStatus: Int? = null,
    ) = SourceException(
        safeMessage,
        reason?.let { IllegalArgumentException("MangaHub observation: $it") },
        statusCode = httpStatus,
        requestUrl = SourceException.diagnosticUrl(chapterUrl),
        chapterUrl = chapterUrl,
        failureKind = "browser_required",
        sourceReaderRequired = true,
    )

    /**
     * isUnexpectedPage is true for exactly three values, the ones the loop fails on once a page
     * has completed.
     */
    enum class Location(val isUnexpectedPage: Boolean = false) {
        Pending,
        Expected,
        DifferentChapter(isUnexpectedPage = true),
        SeriesOverview(isUnexpectedPage = true),
        OtherPage(isUnexpectedPage = true),
        BrowserError,
    }

    companion object {
        private val loaderGate = Mutex()
        private const val LOAD_TIMEOUT_MS = 35_000L
        private const val POLL_INTERVAL_MS = 700L
        private const val MAX_RESULT_BYTES = 2 * 1024 * 1024
        /**
         * Slug is lowercase letters, digits and hyphens, 1 to 200 characters starting with a
         * letter or digit; the number has up to 12 digits with up to 6 decimals; a trailing slash
         * is optional. "/chapter/some-title/chapter-12.5/" gives slug some-title and number 12.5.
         */
        private val chapterPath = Regex("^/chapter/([a-z0-9][a-z0-9-]{0,199})/chapter-(\\d{1,12}(?:\\.\\d{1,6})?)/?$")
        private val terminalReasons = setOf(
            "unsupported_origin",
            "not_a_chapter",
            "reader_identity_mismatch",
            "title_identity_mismatch",
            "source_access_restricted",
            "chapter_pages_invalid",
            "metadata_too_large",
            "observation_failed",
        )

        internal fun supports(value: String) = value.publicPage()?.identity() != null

        internal fun chapterUrlForLoad(value: String): String? {
            if (!supports(value)) return null
            return "https://mangahub.io${URI(value).rawPath}"
        }

        /**
         * Both addresses must be public chapter URLs; chapter-5 and chapter-5.00 compare equal
         * because identities use stripped BigDecimals.
         */
        internal fun sameChapter(expected: String, actual: String): Boolean {
            val identity = expected.publicPage()?.identity() ?: return false
            return actual.publicPage()?.identity() == identity
        }

        /**
         * Checks run in order: blank or about:blank means still loading, a chrome-error scheme
         * means a browser error page, then the URL is compared with the expected chapter identity.
         */
        internal fun location(expected: String, actual: String): Location {
            if (actual.isBlank()) return Location.Pending
            if (actual.substringBefore('#').equals("about:blank", ignoreCase = true)) {
                return Location.Pending
            }
            if (actual.substringBefore(':').equals("chrome-error", ignoreCase = true)) {
                return Location.BrowserError
            }
            val current = actual.publicPage() ?: return Location.OtherPage
            val expectedChapter = expected.publicPage()?.identity()
            val currentChapter = current.identity()
            return when {
                currentChapter != null && currentChapter == expectedChapter -> Location.Expected
                currentChapter != null -> Location.DifferentChapter
                // A non-chapter page counts as the series overview only when its path is /manga/
                // followed by the expected slug, trailing slashes ignored.
                expectedChapter != null &&
                    current.rawPath.trimEnd('/') == "/manga/${expectedChapter.slug}" ->
                    Location.SeriesOverview
                else -> Location.OtherPage
            }
        }

        /**
         * Unparsable strings, other schemes, any other host (including subdomains), non-default
         * ports and embedded user info all give null.
         */
        private fun String.publicPage(): URI? = runCatching { URI(this) }
            .getOrNull()
            ?.takeIf {
                it.scheme == "https" &&
                    it.host == "mangahub.io" &&
                    (it.port == -1 || it.port == 443) &&
                    it.rawUserInfo == null
            }

        /**
         * BigDecimal equality depends on scale, so stripping trailing zeros makes 5, 5.0 and 5.000
         * the same identity.
         */
        private fun URI.identity(): ChapterIdentity? {
            val match = chapterPath.matchEntire(rawPath) ?: return null
            return ChapterIdentity(
                match.groupValues[1],
                BigDecimal(match.groupValues[2]).stripTrailingZeros(),
            )
        }

        /**
         * Data-class equality on slug and number is what location and sameChapter compare.
         */
        private data class ChapterIdentity(
            val slug: String,
            val number: BigDecimal,
        )
    }
}
