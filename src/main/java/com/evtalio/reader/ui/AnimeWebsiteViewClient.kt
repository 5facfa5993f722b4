/*
 * Filters every resource load and navigation in the WebView, and mirrors the page's state into
 * Compose state. Each decision comes from AnimeAdFilterPolicy with the value of filterEnabled read
 * at that moment. The value sits in an AtomicBoolean because shouldInterceptRequest runs off the
 * main thread. Page start and finish update the opened URL, the progress and the back/forward
 * flags, but only for URLs that AnimeSourceCatalogPolicy.browserUrl accepts. SSL errors and
 * main-frame errors reset progress to 0 and post a message.
 */
package com.evtalio.reader.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.evtalio.reader.AnimeAdFilterPolicy
import com.evtalio.reader.AnimeSourceCatalogPolicy
import com.evtalio.reader.AnimeWebsiteRequestDecision
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean

internal class AnimeWebsiteViewClient(
    private val filterEnabled: AtomicBoolean,
    currentState: State<() -> Boolean>,
    messageState: MutableState<String>,
    openedUrlState: MutableState<String>,
    progressState: MutableIntState,
    private val canBackState: MutableState<Boolean>,
    private val canForwardState: MutableState<Boolean>,
) : WebViewClient() {
    private val isCurrent: () -> Boolean by currentState
    private var message: String by messageState
    private var openedUrl: String by openedUrlState
    private var progress: Int by progressState

    // Blocked requests get an empty response instead of reaching the network.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return when (
            AnimeAdFilterPolicy.decision(
                request.url.toString(),
                filterEnabled.get(),
            )
        ) {
            // Returning null lets WebView load the resource normally.
            AnimeWebsiteRequestDecision.ALLOW -> null
            // Unsafe requests get a 403 with an empty body. The no-store header keeps this stub
            // out of the cache.
            AnimeWebsiteRequestDecision.BLOCK_UNSAFE -> WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Blocked",
                mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(ByteArray(0)),
            )
            // Ad requests get a 204, so the page sees a successful but empty reply.
            AnimeWebsiteRequestDecision.BLOCK_AD -> WebResourceResponse(
                "text/plain",
                "UTF-8",
                204,
                "No Content",
                mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
    }

    @Deprecated("Legacy WebView navigation")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // This older entry point blocks navigation the same way as the newer overload below, but
        // it never posts a message.
        return !isCurrent() || AnimeAdFilterPolicy.decision(url, filterEnabled.get()) != AnimeWebsiteRequestDecision.ALLOW
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // A WebView that is no longer current cannot navigate anywhere.
        if (!isCurrent()) return true
        val decision = AnimeAdFilterPolicy.decision(request.url.toString(), filterEnabled.get())
        // Only main-frame navigations post a message, so blocked subframe navigations fail
        // silently.
        if (request.isForMainFrame) {
            when (decision) {
                AnimeWebsiteRequestDecision.BLOCK_UNSAFE -> {
                    message = "This address cannot open here. Only secure website pages are supported."
                }
                AnimeWebsiteRequestDecision.BLOCK_AD -> {
                    message = "An advertising destination was blocked."
                }
                AnimeWebsiteRequestDecision.ALLOW -> Unit
            }
        }
        // Returning true cancels the navigation, so only ALLOW lets it go ahead.
        return decision != AnimeWebsiteRequestDecision.ALLOW
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // A URL that browserUrl maps to null leaves the opened URL, the progress and the history
        // flags untouched.
        if (AnimeSourceCatalogPolicy.browserUrl(url) == null) return
        openedUrl = url
        // Starting at 1 keeps a load in progress apart from the 0 that the error handlers set.
        progress = 1
        history(canBackState, canForwardState, view)
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (AnimeSourceCatalogPolicy.browserUrl(url) == null) return
        progress = 100
        openedUrl = url
        history(canBackState, canForwardState, view)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelling refuses the certificate, so the load stops instead of going ahead over an
        // unverified connection.
        handler.cancel()
        message = "The website's secure connection could not be verified."
        progress = 0
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource failures are ignored. Only a failed main page changes the message and the
        // progress.
        if (request.isForMainFrame) {
            message = "The website could not load. Check your connection or reload."
            progress = 0
        }
    }
}

/**
 * Copies the WebView's current back/forward availability into the two flags. Page start and finish
 * call it so the flags follow history changes.
 */
private fun history(canBack: MutableState<Boolean>, canForward: MutableState<Boolean>, view: WebView) {
    canBack.value = view.canGoBack()
    canForward.value = view.canGoForward()
}
