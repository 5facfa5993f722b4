/*
 * Watches a WebView while it loads a chapter and stores problems in shared references instead of
 * throwing. Each navigation is classified against the chapter's expected location. Unexpected
 * pages, main-frame connection and HTTP errors, certificate errors and renderer crashes all write
 * a SourceException into failure. documentVersion counts page starts, and documentLoaded becomes
 * true only after the expected page finishes.
 */
package com.evtalio.reader.source

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

private class ObserveChapterWebViewClient(
    private val chapterUrl: String,
    private val documentLoaded: Ref.BooleanRef,
    private val failure: Ref.ObjectRef<SourceException?>,
    private val loader: MangaHubBrowserLoader,
    private val documentVersion: Ref.IntRef,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations go ahead only over https; returning true cancels any other scheme.
        if (!request.isForMainFrame) return request.url.scheme != "https"
        val destination = request.url.toString()
        val location = MangaHubBrowserLoader.location(chapterUrl, destination)
        if (location == MangaHubBrowserLoader.Location.Expected) return false
        // An unexpected destination counts as a failure only before the expected page has
        // finished, or when it is a redirect. In all other cases it is just blocked.
        if (location.isUnexpectedPage() && (
                !documentLoaded.element || request.isRedirect
            )
        ) {
            failure.element = locationFailure(loader, chapterUrl, location)
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Each page start clears the loaded flag, so a finish from an earlier document is not
        // taken as the current one.
        documentVersion.element++
        documentLoaded.element = false
        val location = MangaHubBrowserLoader.location(chapterUrl, url)
        if (location.isUnexpectedPage()) {
            failure.element = locationFailure(loader, chapterUrl, location)
            view.stopLoading()
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        val location = MangaHubBrowserLoader.location(chapterUrl, url)
        when {
            location == MangaHubBrowserLoader.Location.Expected ->
                documentLoaded.element = true
            // Comparing with view.url keeps a finish event for a page that is no longer current
            // from recording a failure.
            view.url == url && location.isUnexpectedPage() ->
                failure.element = locationFailure(loader, chapterUrl, location)
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) {
            failure.element = loader.unavailable(
                chapterUrl,
                "MangaHub could not connect. Check your connection or reload its source reader.",
            )
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        if (request.isForMainFrame) {
            // fromHttp is used only for its message. The stored failure is rebuilt through the
            // loader and carries the status code.
            val classified = SourceException.fromHttp(
                status = response.statusCode,
                url = request.url.toString(),
                chapterUrl = chapterUrl,
            )
            failure.element = loader.unavailable(
                chapterUrl,
                classified.message.orEmpty(),
                statusCode = response.statusCode,
            )
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // Cancelling refuses the certificate, so the load does not go on.
        handler.cancel()
        failure.element = loader.unavailable(
            chapterUrl,
            "MangaHub's secure connection could not be verified.",
        )
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        failure.element = loader.unavailable(
            chapterUrl,
            "MangaHub's source reader stopped. Reload the chapter to try again.",
        )
        // Returning true tells the WebView that the app has handled the renderer loss, so the app
        // process is not killed.
        return true
    }
}
