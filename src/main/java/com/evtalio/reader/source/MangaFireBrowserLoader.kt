/*
 * Fetches one MangaFire chapter's metadata by opening the chapter address in an off-screen WebView
 * and repeatedly running an observer script until that script reports metadata. loadChapter
 * validates the address and reads the script from assets. It then runs observeChapter under a
 * shared mutex and a timeout. observeChapter builds the WebView on the main thread, lets
 * WebViewClient callbacks record failures in a local variable, and polls every 800 ms.
 * evaluateObserver turns the script's callback into a suspending result, and the companion's
 * address parsing decides whether two addresses name the same title and chapter.
 */
package com.evtalio.reader.source

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evtalio.reader.SourceCatalog
import java.net.URI
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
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
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Loads one chapter in a hidden WebView, runs the bundled observer script, and returns the
 * verified chapter metadata. All failures surface as SourceException with failure kind "browser_required".
 */
internal class MangaFireBrowserLoader(context: Context) {
    /**
     * Only the application context is stored, so passing an Activity does not tie its lifetime to
     * the loader; it is used for the asset read and for building each WebView.
     */
    private val applicationContext = context.applicationContext

    suspend fun loadChapter(chapterUrl: String): JSONObject {
        // Because || short-circuits, SourceCatalog.nativeAllowed is consulted only after the
        // address has parsed as a chapter address, and both checks run before any asset read or
        // WebView work.
        if (!supports(chapterUrl) || !SourceCatalog.nativeAllowed(chapterUrl)) {
            throw unavailable(chapterUrl, "Use a supported HTTPS MangaFire chapter address.")
        }
        // The script is reread on every call, off the main thread; an exception from the asset
        // read is not converted into a SourceException.
        val observer = withContext(Dispatchers.IO) {
            applicationContext.assets.open("mangafire-observer.js")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }
        // loaderGate lives in the companion, so only one observation runs at a time across all
        // instances; the timeout is inside the lock, so time spent waiting for the lock does not
        // count against it.
        loaderGate.withLock {
            return try {
                withTimeout(LOAD_TIMEOUT_MS) {
                    observeChapter(chapterUrl, observer)
                }
            } catch (_: TimeoutCancellationException) {
                // A timeout is itself a CancellationException, so this check separates a real
                // cancellation of the caller, which is rethrown, from the timeout, which becomes a
                // user-facing failure.
                currentCoroutineContext().ensureActive()
                throw unavailable(
                    chapterUrl,
                    "MangaFire's reader did not make this chapter available in time. Open it in Browse, wait for its normal reader, then retry.",
                )
            }
        }
    }

    /**
     * Runs on the main thread because WebView must be created and driven there. The plain local
     * flags below are shared between the WebViewClient callbacks and the poll loop, and both run
     * on that thread.
     */
    private suspend fun observeChapter(
        chapterUrl: String,
        observer: String,
    ): JSONObject = withContext(Dispatchers.Main.immediate) {
        // Set only by onPageFinished for the requested chapter and cleared on every page start, so
        // the script runs only after the current navigation has finished on that chapter.
        var documentLoaded = false
        // Callbacks cannot throw into the coroutine, so they store the latest failure here and the
        // poll loop throws it on its next check.
        var failure: SourceException? = null
        // Set during teardown; evaluateObserver reads it through a lambda so a script callback
        // arriving after destroy is ignored.
        var disposed = false
        // Kept nullable so the finally block can tell whether construction got far enough to need
        // cleanup.
        var webView: WebView? = null
        try {
            val view = WebView(applicationContext)
            webView = view
            with(view.settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                userAgentString =
                    "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36"
                // With file access, content access and extra windows turned off and mixed content
                // refused, an HTTPS page cannot pull in plain HTTP subresources or open new
                // windows.
                allowFileAccess = false
                allowContentAccess = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                safeBrowsingEnabled = true
                mediaPlaybackRequiresUserGesture = true
            }
            // CookieManager is process-wide, so accepting cookies here applies app-wide, while
            // third-party cookies are refused only for this view.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
            view.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    // Returning true cancels a navigation, so an HTTPS subframe load proceeds and
                    // any other subframe scheme is blocked.
                    if (!request.isForMainFrame) return request.url.scheme != "https"
                    // Main-frame navigations proceed only when they resolve to the same title key
                    // and chapter id. For example, adding or dropping the chapter/ segment or a
                    // trailing slash is allowed, but a different id is cancelled and recorded.
                    val sameChapter = sameChapter(chapterUrl, request.url.toString())
                    if (!sameChapter) {
                        failure = unavailable(
                            chapterUrl,
                            "MangaFire redirected away from this chapter. Open its normal reader in Browse before retrying.",
                        )
                    }
                    return !sameChapter
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    // Cleared first so a page that starts but never finishes cannot leave an
                    // earlier finish flag standing.
                    documentLoaded = false
                    if (!sameChapter(chapterUrl, url)) {
                        failure = unavailable(
                            chapterUrl,
                            "MangaFire opened a different page. Open this chapter in Browse before retrying.",
                        )
                        // Stopping the load keeps the foreign page from running further; the
                        // recorded failure ends the poll loop.
                        view.stopLoading()
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // A finish on any other address leaves the flag false, so the loop never
                    // evaluates the script there.
                    documentLoaded = sameChapter(chapterUrl, url)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Failed subresources such as images or scripts are ignored; only a failure of
                    // the main document aborts.
                    if (request.isForMainFrame) {
                        failure = unavailable(
                            chapterUrl,
                            "MangaFire's reader could not connect. Check your connection or open the chapter in Browse.",
                        )
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse,
                ) {
                    if (request.isForMainFrame) {
                        failure = unavailable(
                            chapterUrl,
                            when (errorResponse.statusCode) {
                                // 401 and 403 get the sign-in or browser-check message; every
                                // other HTTP error status on the main document gets the generic
                                // one.
                                401, 403 ->
                                    "MangaFire refused normal reader access. Open the chapter in Browse and complete any normal sign-in or browser check."
                                else ->
                                    "MangaFire's reader returned an error. Open the chapter in Browse before retrying."
                            },
                        )
                    }
                }

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    error: SslError,
                ) {
                    // Cancelling refuses the certificate, so the page never loads over an
                    // unverified connection.
                    handler.cancel()
                    failure = unavailable(
                        chapterUrl,
                        "MangaFire's secure connection could not be verified. Try again later.",
                    )
                }

                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean {
                    failure = unavailable(
                        chapterUrl,
                        "MangaFire's reader stopped. Open it in Browse and try again.",
                    )
                    // Returning true reports the crash as handled so the app process is not
                    // killed; the stored failure ends the loop, and finally destroys the view.
                    return true
                }
            }
            view.loadUrl(chapterUrl)
            // Poll until the page has finished loading and the observer reports chapter metadata.
            var observedResult: JSONObject? = null
            // Each pass checks cancellation, then stored failures, then the current address, then
            // runs the script if the page is loaded. Only a parsed metadata observation ends the
            // loop, so a page that keeps giving a non-terminal reason polls until the 35 s
            // timeout, about 43 passes.
            while (observedResult == null) {
                currentCoroutineContext().ensureActive()
                failure?.let { throw it }
                // An empty address or about:blank is treated as not yet navigated rather than as a
                // different page.
                val currentUrl = view.url.orEmpty()
                if (
                    currentUrl.isNotEmpty() &&
                    currentUrl != "about:blank" &&
                    !sameChapter(chapterUrl, currentUrl)
                ) {
                    throw unavailable(
                        chapterUrl,
                        "MangaFire opened a different chapter. Open the requested chapter in Browse before retrying.",
                    )
                }
                if (documentLoaded && sameChapter(chapterUrl, currentUrl)) {
                    // The lambda reads disposed when the callback fires, not when it is created,
                    // so a teardown during the wait is seen.
                    val observed = evaluateObserver(view, observer, chapterUrl) { disposed }
                    failure?.let { throw it }
                    // Checked again because a navigation can happen while the script is running.
                    if (!sameChapter(chapterUrl, view.url.orEmpty())) {
                        throw unavailable(
                            chapterUrl,
                            "MangaFire changed pages while loading. Open the requested chapter in Browse before retrying.",
                        )
                    }
                    // A missing observation or reason becomes an empty string, which is neither
                    // terminal nor success, so polling continues.
                    val reason = observed
                        ?.optJSONObject("observation")
                        ?.optString("reason")
                        .orEmpty()
                    if (reason in TERMINAL_REASONS) {
                        throw unavailable(
                            chapterUrl,
                            when (reason) {
                                "source_access_restricted" ->
                                    "This chapter is restricted by MangaFire. Open an accessible chapter in Browse."
                                else ->
                                    "MangaFire's delivered chapter data is incomplete or changed. Open the chapter in Browse and retry."
                            },
                            reason,
                        )
                    }
                    // Success needs both a data object and this exact reason; the whole observed
                    // object is serialized and handed to MangaFireMetadata.parseChapter on the IO
                    // dispatcher.
                    if (
                        observed?.optJSONObject("data") != null &&
                        reason == "chapter_metadata_observed"
                    ) {
                        observedResult = withContext(Dispatchers.IO) {
                            try {
                                MangaFireMetadata.parseChapter(observed.toString(), chapterUrl)
                            } catch (_: IllegalArgumentException) {
                                throw unavailable(
                                    chapterUrl,
                                    "MangaFire's chapter data could not be verified. Open this chapter in Browse and retry.",
                                )
                            } catch (_: JSONException) {
                                throw unavailable(
                                    chapterUrl,
                                    "MangaFire's chapter data could not be verified. Open this chapter in Browse and retry.",
                                )
                            }
                        }
                    }
                }
                // Delays only while no result exists, so a success leaves without waiting.
                if (observedResult == null) delay(POLL_INTERVAL_MS)
            }
            // observedResult is assigned inside a lambda, so Kotlin cannot smart-cast it after the
            // loop; after the loop ends it is non-null, so this check never fails.
            val result = checkNotNull(observedResult)
            // Callbacks may have fired during the IO switch, so failures and the address are
            // checked once more.
            failure?.let { throw it }
            if (!sameChapter(chapterUrl, view.url.orEmpty())) {
                throw unavailable(
                    chapterUrl,
                    "MangaFire changed pages while loading. Open this chapter in Browse and retry.",
                )
            }
            // optBoolean reads a missing key as false, and a missing imageUrls array counts as
            // zero pages, so only an unlocked result with at least one image address gets through.
            if (result.optBoolean("locked")) {
                throw unavailable(
                    chapterUrl,
                    "MangaFire did not make this chapter's pages available. Open an accessible chapter in Browse.",
                )
            }
            if ((result.optJSONArray("imageUrls")?.length() ?: 0) < 1) {
                throw unavailable(
                    chapterUrl,
                    "MangaFire did not make this chapter's pages available. Open an accessible chapter in Browse.",
                )
            }
            // put changes and returns the same object, so the parsed result is returned with both
            // flags added.
            result.put("pagesComplete", true).put("browserObserved", true)
        } catch (exception: SourceException) {
            // SourceException and cancellation, including the timeout, pass through unchanged; any
            // other exception, such as WebView construction failing, becomes one generic failure.
            throw exception
        } catch (exception: kotlinx.coroutines.CancellationException) {
            throw exception
        } catch (_: Exception) {
            throw unavailable(
                chapterUrl,
                "MangaFire's reader could not be opened. Try the chapter in Browse.",
            )
        } finally {
            // NonCancellable lets cleanup finish after cancellation or timeout, and the main
            // dispatcher is required for WebView calls; runCatching isolates each step so one
            // failing call cannot skip destroy.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                // Set before teardown so any script callback still pending is dropped.
                disposed = true
                webView?.let { view ->
                    runCatching { view.stopLoading() }
                    runCatching { view.webChromeClient = null }
                    // Swapping in a plain client detaches the callbacks above, so late events
                    // cannot write to failure or documentLoaded.
                    runCatching { view.webViewClient = WebViewClient() }
                    runCatching { (view.parent as? ViewGroup)?.removeView(view) }
                    runCatching { view.destroy() }
                }
                webView = null
            }
        }
    }

    /**
     * Suspends until the script's ValueCallback fires. It returns null when the script gives null
     * or undefined. Otherwise the script's value must be a JSON string whose text is itself a JSON
     * object, so a script that returns an object directly is rejected.
     */
    private suspend fun evaluateObserver(
        view: WebView,
        script: String,
        chapterUrl: String,
        isDisposed: () -> Boolean,
    ): JSONObject? = suspendCancellableCoroutine { continuation ->
        if (!continuation.isActive || isDisposed()) return@suspendCancellableCoroutine
        try {
            view.evaluateJavascript(
                script,
                ValueCallback { result ->
                    if (!continuation.isActive || isDisposed()) return@ValueCallback
                    try {
                        // evaluateJavascript reports an undefined or null script value as the text
                        // null; this is treated as no observation yet and polling continues.
                        if (result == null || result == "null") {
                            continuation.resume(null)
                            return@ValueCallback
                        }
                        // The length test catches most oversize results before making a UTF-8
                        // copy. The byte test catches multibyte text, for example 1.5 million
                        // three-byte characters pass the length test but are 4.5 MB.
                        if (
                            result.length > MAX_RESULT_BYTES ||
                            result.toByteArray(Charsets.UTF_8).size > MAX_RESULT_BYTES
                        ) {
                            throw unavailable(
                                chapterUrl,
                                "MangaFire's chapter metadata exceeds the size limit.",
                            )
                        }
                        // The script result arrives as a JSON-encoded string holding the metadata object.
                        val encoded = JSONTokener(result).nextValue() as? String
                            ?: throw unavailable(
                                chapterUrl,
                                "MangaFire's reader returned unsupported metadata.",
                            )
                        // Decoding removes escapes, so the inner text is measured again against
                        // the same 2 MiB limit.
                        if (
                            encoded.length > MAX_RESULT_BYTES ||
                            encoded.toByteArray(Charsets.UTF_8).size > MAX_RESULT_BYTES
                        ) {
                            throw unavailable(
                                chapterUrl,
                                "MangaFire's chapter metadata exceeds the size limit.",
                            )
                        }
                        // JSONObject throws JSONException for text that is not an object, and the
                        // generic catch below converts it.
                        continuation.resume(JSONObject(encoded))
                    } catch (exception: SourceException) {
                        // The continuation is resumed only while it is still waiting, so a late or
                        // repeated callback does nothing.
                        if (continuation.isActive) continuation.resumeWithException(exception)
                    } catch (_: Exception) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                unavailable(
                                    chapterUrl,
                                    "MangaFire's reader returned unsupported metadata. Open this chapter in Browse and retry.",
                                ),
                            )
                        }
                    }
                },
            )
        } catch (_: Exception) {
            // A throw from evaluateJavascript itself is converted here, so the poll loop sees only
            // SourceException.
            if (continuation.isActive) {
                continuation.resumeWithException(
                    unavailable(
                        chapterUrl,
                        "MangaFire's reader could not be observed. Open this chapter in Browse and retry.",
                    ),
                )
            }
        }
    }

    /**
     * Every failure carries failure kind "browser_required". An observer reason, when given, is kept as
     * the cause for diagnostics.
     */
    private fun unavailable(
        chapterUrl: String,
        message: String,
        reason: String? = null,
    ) = SourceException(
        message = message,
        cause = reason?.let { IllegalArgumentException("MangaFire observation: $it") },
        requestUrl = SourceException.diagnosticUrl(chapterUrl),
        failureKind = "browser_required",
    )

    companion object {
        // Bounds one whole observation, covering page load and every poll.
        private const val LOAD_TIMEOUT_MS = 35_000L
        private const val POLL_INTERVAL_MS = 800L
        // 2 MiB, checked against both character count and UTF-8 byte count, before and after
        // decoding.
        private const val MAX_RESULT_BYTES = 2 * 1024 * 1024
        // Shared by every loader instance, so concurrent loadChapter calls queue instead of
        // running WebViews in parallel.
        internal val loaderGate = Mutex()
        // Accepts /title/key/digits with an optional chapter/ segment and trailing slash. The key
        // starts with a letter or digit and is at most 220 characters; the id has at most 19
        // digits. For example, /title/abc-1/chapter/42 and /title/abc-1/42/ both give key abc-1
        // and id 42.
        private val chapterPath = Regex(
            """^/title/([A-Za-z0-9][A-Za-z0-9-]{0,219})/(?:chapter/)?([0-9]{1,19})/?$""",
        )
        // Observer reasons that end the attempt at once instead of waiting for another poll.
        private val TERMINAL_REASONS = setOf(
            "unsupported_origin",
            "not_a_chapter",
            "invalid_chapter_id",
            "reader_identity_mismatch",
            "title_identity_mismatch",
            "source_access_restricted",
            "chapter_pages_incomplete",
            "chapter_pages_invalid",
            "metadata_too_large",
            "observation_failed",
        )

        // Two addresses name the same chapter when both fields match; data class equality does the
        // comparison.
        private data class ChapterIdentity(
            val titleKey: String,
            val chapterId: Long,
        )

        // Any exception from URI parsing yields null, and since runCatching is inline, each return
        // null leaves identity directly.
        private fun identity(value: String): ChapterIdentity? = runCatching {
            val uri = URI(value)
            // Only https on exactly mangafire.to, with the default port or 443, no user info and
            // no fragment qualifies; the query is not examined, so it never affects identity.
            if (
                uri.scheme != "https" ||
                uri.host != "mangafire.to" ||
                uri.port !in setOf(-1, 443) ||
                uri.rawUserInfo != null ||
                uri.rawFragment != null
            ) {
                return null
            }
            val match = chapterPath.matchEntire(uri.path) ?: return null
            // A 19-digit value above Long.MAX_VALUE, such as 9999999999999999999, gives null here
            // instead of throwing.
            val chapterId = match.groupValues[2].toLongOrNull() ?: return null
            // Chapter ids must be positive and below 2^53.
            if (
                chapterId < 1L ||
                chapterId >= 9_007_199_254_740_992L
            ) {
                return null
            }
            ChapterIdentity(match.groupValues[1], chapterId)
        }.getOrNull()

        internal fun supports(value: String): Boolean = identity(value) != null

        // Returns false whenever expected is not a valid chapter address, even if actual is
        // identical text; an invalid actual gives null, which never equals a valid identity.
        internal fun sameChapter(expected: String, actual: String): Boolean {
            val expectedIdentity = identity(expected) ?: return false
            return expectedIdentity == identity(actual)
        }
    }
}
