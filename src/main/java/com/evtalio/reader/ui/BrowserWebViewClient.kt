/*
 * Drives the browser screen's Compose state from WebView navigation callbacks, sharing one set of
 * states across all handlers. A page start clears the error, marks loading and reports the URL to
 * the controller. Finish, history and error callbacks then update those same states. After a
 * finished page that the controller does not send to the source reader, delayed detect calls run
 * with the observer and detector strings; chapter endpoints get extra retries. Callbacks whose URL
 * no longer matches the view's current URL are ignored.
 */
package com.evtalio.reader.ui

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.source.MangaFireMetadata

internal class BrowserWebViewClient(
    private val readerView: SourceReaderWebView,
    private val app: MangaAppController,
    private val loadingState: MutableState<Boolean>,
    private val addressState: MutableState<String>,
    private val currentUrlState: MutableState<String>,
    private val browserErrorState: MutableState<String>,
    private val canBackState: MutableState<Boolean>,
    private val canForwardState: MutableState<Boolean>,
    private val pageLoadState: MutableIntState,
    private val mangaHubObserver: String?,
    private val mangaFireObserver: String,
    private val detector: String,
) : WebViewClient() {
    // Only http(s) navigations stay inside the WebView; other schemes are blocked.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme.orEmpty()
        return scheme != "https" && scheme != "http"
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        readerView.closePosition()
        loadingState.value = true
        addressState.value = url
        currentUrlState.value = url
        browserErrorState.value = ""
        canBackState.value = view.canGoBack()
        canForwardState.value = view.canGoForward()
        app.onBrowserPageChanged(url, true)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Skips a finish for a URL the view has already left, so a superseded load cannot clear
        // loading or bump the counter.
        if (view.url != url) return
        // The counter rises on every accepted finish, so observers can react to each completed
        // load even when the URL repeats.
        pageLoadState.intValue += 1
        loadingState.value = false
        addressState.value = url
        currentUrlState.value = url
        canBackState.value = view.canGoBack()
        canForwardState.value = view.canGoForward()
        app.onBrowserPageChanged(url)
        // Writes the session's cookies to persistent storage after each finished page.
        CookieManager.getInstance().flush()
        // Source reader pages and an open MangaHub download recovery skip detection entirely.
        if (app.requiresSourceReader(url) || app.mangaHubDownloadRecoveryOpen) return
        // Chapter pages load lazily, so detection is retried a few times.
        val delays = if (MangaFireMetadata.chapterEndpoint(url) != null) {
            listOf(700L, 2_500L, 7_500L)
        } else {
            listOf(700L)
        }
        delays.forEach { delay ->
            view.postDelayed(
                {
                    // The callback may fire after navigation or teardown, so it runs only if the
                    // view still shows this URL and is still attached.
                    if (view.url == url && view.parent != null) {
                        detect(app, mangaHubObserver, mangaFireObserver, detector, loadingState, browserErrorState, currentUrlState, addressState, view)
                    }
                },
                delay,
            )
        }
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        // Ignores history updates for a URL the view is no longer showing.
        if (view.url != url) return
        addressState.value = url
        currentUrlState.value = url
        canBackState.value = view.canGoBack()
        canForwardState.value = view.canGoForward()
        app.onBrowserPageChanged(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource failures are ignored; only a main-frame failure ends loading and shows the
        // message.
        if (!request.isForMainFrame) return
        loadingState.value = false
        browserErrorState.value = "Website unavailable. Check your connection or try reloading."
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        if (!request.isForMainFrame) return
        // HTTP errors are surfaced only on source reader pages or during download recovery;
        // elsewhere they are ignored.
        if (app.requiresSourceReader(request.url.toString()) || app.mangaHubDownloadRecoveryOpen) {
            loadingState.value = false
            browserErrorState.value = "MangaHub returned an error (HTTP ${response.statusCode}). Try reloading or report the problem."
        }
    }
}
