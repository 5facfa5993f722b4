/*
 * Copies the WebView's loading progress, as the chrome client reports it, into a Compose int
 * state.
 */
package com.evtalio.reader.ui

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState

internal class BrowserChromeClient(private val progressState: MutableIntState) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressState.intValue = newProgress
    }
}
