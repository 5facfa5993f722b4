/*
 * Loads a saved title page in an off-screen WebView and keeps running a caller-supplied script in
 * it until the script reports a title with at least one chapter, then returns that JSON object.
 * load runs one load at a time behind a shared lock and limits each run to 35 seconds. loadLocked
 * builds the WebView on the main thread, and its client callbacks record failures in a local
 * variable that the polling loop rethrows on its next pass. evaluate turns evaluateJavascript into
 * a suspend call and parses the script's string result as JSON. Errors reach the caller as
 * SourceException values built by unavailable, and the WebView is torn down in a finally block.
 */
package com.evtalio.reader.source

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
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

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject
import org.json.JSONTokener

/**
 * sameTitle decides whether a URL still belongs to the expected title, and every navigation, page
 * start, page finish and poll check goes through it.
 */
internal class PublicTitleBrowserLoader(
    context: Context,
    private val sourceName: String,
    private val sameTitle: (expected: String, actual: String) -> Boolean,
) {
    /**
     * Only the application context is kept, so the WebView created later is not tied to the
     * caller's context.
     */
    private val app = context.applicationContext

    suspend fun load(titleUrl: String, script: String): JSONObject {
        // Holds the most recent diagnostic the script reported, starting with
        // "document_not_observed", and is attached to the timeout error so it shows how far the
        // page got.
        val diagnostic = AtomicReference(
            JSONObject().put("reason", "document_not_observed"),
        )
        // Only one load runs at a time across every loader sharing this gate, and time spent
        // waiting for the lock does not count against the timeout.
        MangaFireBrowserLoader.loaderGate.withLock {
            return try {
                withTimeout(BROWSER_LOAD_TIMEOUT_MS) {
                    loadLocked(titleUrl = titleUrl, script = script, diagnostic = diagnostic::set)
                }
            } catch (timeout: TimeoutCancellationException) {
                // If the caller's own coroutine was cancelled, this rethrows that cancellation
                // instead of turning it into a source error, so only the local timeout becomes
                // "could not be checked".
                currentCoroutineContext().ensureActive()
                throw unavailable(
                    titleUrl,
                    "$sourceName's title list could not be checked. Open the title in Browse and retry later.",
                    diagnostic.get(),
                )
            }
        }
    }

    /**
     * Runs on the main thread because WebView must be created and driven there, and since the
     * callbacks also run there, failure and documentCommitted can be shared without locking.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private suspend fun loadLocked(
        titleUrl: String,
        script: String,
        diagnostic: (JSONObject) -> Unit,
    ): JSONObject = withContext(Dispatchers.Main.immediate) {
        var webView: WebView? = null
        var failure: SourceException? = null
        var documentCommitted = false
        try {
            webView = WebView(app)
            webView.apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.userAgentString = BROWSER_USER_AGENT
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.setSupportMultipleWindows(false)
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.safeBrowsingEnabled = true
                settings.blockNetworkImage = true
                settings.loadsImagesAutomatically = false
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        // Subframe navigations are blocked unless they use https, because
                        // returning true cancels a load; main-frame navigations must stay on the
                        // same title.
                        if (!request.isForMainFrame) return request.url.scheme != "https"
                        val target = request.url.toString()
                        if (!sameTitle(titleUrl, target)) {
                            failure = unavailable(
                                titleUrl,
                                "$sourceName redirected away from this saved title.",
                            )
                            // Cancels the navigation, and the stored failure is thrown on the
                            // loop's next pass.
                            return true
                        }
                        return false
                    }

                    override fun onPageStarted(
                        view: WebView,
                        url: String,
                        favicon: Bitmap?,
                    ) {
                        // Cleared at each page start so the loop waits for the new document to
                        // finish before running the script again.
                        documentCommitted = false
                        if (!sameTitle(titleUrl, url)) {
                            failure = unavailable(
                                titleUrl,
                                "$sourceName opened a different title page.",
                            )
                            view.stopLoading()
                        }
                    }

                    override fun onPageFinished(view: WebView, url: String) {
                        // Marks the document as ready only when the finished URL still matches the
                        // title.
                        documentCommitted = sameTitle(titleUrl, url)
                    }

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        // Errors on subresources such as scripts or frames are ignored, and only a
                        // main-document failure ends the load.
                        if (request.isForMainFrame) {
                            failure = unavailable(
                                titleUrl,
                                "$sourceName's title could not connect.",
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
                                titleUrl,
                                "$sourceName refused this title-list check.",
                            )
                        }
                    }

                    override fun onReceivedSslError(
                        view: WebView,
                        handler: SslErrorHandler,
                        error: SslError,
                    ) {
                        // Refuses the certificate for any resource, which aborts that request, and
                        // fails the whole load.
                        handler.cancel()
                        failure = unavailable(
                            titleUrl,
                            "$sourceName's secure connection could not be verified.",
                        )
                    }

                    override fun onRenderProcessGone(
                        view: WebView,
                        detail: RenderProcessGoneDetail,
                    ): Boolean {
                        failure = unavailable(
                            titleUrl,
                            "$sourceName's title reader stopped.",
                        )
                        // Returning true reports the crash as handled, so the app process is not
                        // ended; the dead view is destroyed in finally.
                        return true
                    }
                }
                // Only starts navigation, and progress arrives through the callbacks above.
                loadUrl(titleUrl)
            }
            // Polls until the page reports a chapter list; the caller's timeout bounds the wait.
            var title: JSONObject? = null
            while (true) {
                currentCoroutineContext().ensureActive()
                failure?.let { throw it }
                // During a redirect or reload, documentCommitted is false, so the loop waits 800
                // ms without evaluating.
                if (!documentCommitted || !sameTitle(titleUrl, webView.url.orEmpty())) {
                    delay(800L)
                    continue
                }
                val raw = evaluate(webView, script, titleUrl)
                // Accepts a diagnostic under either key, and the newest one replaces the earlier
                // one.
                val releaseDiagnostic = raw?.optJSONObject("diagnostic")
                    ?: raw?.optJSONObject("releaseDiagnostic")
                if (releaseDiagnostic != null) diagnostic(releaseDiagnostic)
                // Callbacks can fire while evaluate is suspended, so failures and URL changes are
                // checked again after it returns.
                failure?.let { throw it }
                if (!sameTitle(titleUrl, webView.url.orEmpty())) {
                    throw unavailable(
                        titleUrl,
                        "$sourceName changed title pages while checking.",
                    )
                }
                // A result such as {"kind":"title","chapters":[]} keeps polling, while one with a
                // single chapter ends the loop; a null result also keeps polling.
                if (
                    raw?.optString("kind") == "title" &&
                    (raw.optJSONArray("chapters")?.length() ?: 0) > 0
                ) {
                    title = raw
                    break
                }
                delay(800L)
            }
            // The loop exits normally only after title is set, so this check passes.
            checkNotNull(title)
        } catch (failure: SourceException) {
            throw failure
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            throw unavailable(titleUrl, "$sourceName's title list could not be checked.")
        } finally {
            // NonCancellable lets cleanup finish after a timeout, and the main dispatcher is
            // needed for WebView calls; swapping in a plain client stops late callbacks from
            // writing to this call's state.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                webView?.let { view ->
                    runCatching { view.stopLoading() }
                    runCatching { view.webViewClient = WebViewClient() }
                    runCatching { view.destroy() }
                }
            }
        }
    }

    /**
     * evaluateJavascript hands back the script's value JSON-encoded, and the script is expected to
     * return a JSON text as a string, so the result is decoded twice: once into a string, then
     * into an object.
     */
    private suspend fun evaluate(view: WebView, script: String, url: String): JSONObject? =
        suspendCancellableCoroutine { continuation ->
            try {
                view.evaluateJavascript(script, ValueCallback { result ->
                    if (!continuation.isActive) return@ValueCallback
                    try {
                        if (result == null || result == "null") {
                            continuation.resume(null)
                            return@ValueCallback
                        }
                        // Checks the raw length before tokenizing to limit parsing work, then
                        // checks the decoded string's UTF-8 byte size against the same 2 MiB
                        // limit.
                        require(result.length <= BROWSER_SCRIPT_RESULT_MAX_CHARS)
                        // A result that is not a JSON string, such as an object returned directly,
                        // is rejected as unverifiable.
                        val encoded = JSONTokener(result).nextValue() as? String
                            ?: throw IllegalArgumentException()
                        require(
                            encoded.toByteArray(Charsets.UTF_8).size <=
                                BROWSER_SCRIPT_RESULT_MAX_CHARS,
                        )
                        continuation.resume(JSONObject(encoded))
                    } catch (e: Exception) {
                        continuation.resumeWithException(
                            unavailable(
                                url,
                                "$sourceName's title metadata could not be verified.",
                            ),
                        )
                    }
                })
            } catch (e: Exception) {
                // evaluateJavascript can throw, for example on a destroyed view, and the isActive
                // check avoids resuming twice.
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        unavailable(
                            url,
                            "$sourceName's title reader could not be observed.",
                        ),
                    )
                }
            }
        }

    /**
     * Every error is marked "browser_required", and a diagnostic travels as the text of an
     * IllegalStateException cause.
     */
    private fun unavailable(
        url: String,
        message: String,
        diagnostic: JSONObject? = null,
    ): SourceException =
        SourceException(
            message = message,
            cause = diagnostic?.let { IllegalStateException(it.toString()) },
            requestUrl = SourceException.diagnosticUrl(url),
            failureKind = "browser_required",
        )
}

/**
 * 35,000 ms, or 35 seconds, per load, including WebView setup and polling.
 */
private const val BROWSER_LOAD_TIMEOUT_MS = 35_000L
/**
 * 2 * 1024 * 1024 = 2,097,152, used both as a character limit and as a UTF-8 byte limit.
 */
private const val BROWSER_SCRIPT_RESULT_MAX_CHARS = 2 * 1024 * 1024
/**
 * A fixed mobile browser user-agent string, sent with every request the page makes.
 */
private const val BROWSER_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36"
