/*
 * Tears down the browser when its Compose effect is disposed. It hides the fullscreen view first,
 * then stops, blanks, detaches and destroys the WebView.
 */
package com.evtalio.reader.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class WebViewDisposal(
    private val fullscreenState: MutableState<AnimeWebsiteFullscreen?>,
    browserState: MutableState<WebView?>,
) : DisposableEffectResult {
    private var webView: WebView? by browserState

    override fun dispose() {
        hideFullscreen(fullscreenState)
        webView?.apply {
            stopLoading()
            onPause()
            loadUrl("about:blank")
            webChromeClient = null
            removeAllViews()
            destroy()
        }
        // Clearing the state means a later dispose finds no WebView and skips the teardown.
        webView = null
    }
}
