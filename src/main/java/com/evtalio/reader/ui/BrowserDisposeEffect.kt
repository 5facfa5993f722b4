/*
 * Tears down the browser when its Compose effect is disposed, first clearing the controller's
 * current page.
 */
package com.evtalio.reader.ui

import android.webkit.WebViewClient

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.evtalio.reader.MangaAppController

internal class BrowserDisposeEffect(
    private val app: MangaAppController,
    private val webViewState: MutableState<SourceReaderWebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        app.onBrowserPageChanged(null)
        webViewState.value?.apply {
            closePosition()
            webChromeClient = null
            // A plain client replaces the reader's client, so later navigation callbacks no longer
            // write to Compose state.
            webViewClient = WebViewClient()
            stopLoading()
            destroy()
        }
    }
}
