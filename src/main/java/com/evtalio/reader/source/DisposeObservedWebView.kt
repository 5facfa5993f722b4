/*
 * Tears down an observed WebView on the main thread, even when the calling coroutine is cancelled.
 * It flags the session disposed, detaches the clients, removes the view from its parent, destroys
 * it and clears the shared reference.
 */
package com.evtalio.reader.source

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun disposeObservedWebView(
    disposed: Ref.BooleanRef,
    webView: Ref.ObjectRef<WebView?>,
) {
    withContext(NonCancellable + Dispatchers.Main.immediate) {
        disposed.element = true
        val view = webView.element
        if (view != null) {
            // Each step is wrapped on its own so that one throwing call does not skip the rest of
            // the cleanup.
            runCatching { view.stopLoading() }
            runCatching { view.webChromeClient = null }
            runCatching {
                view.webViewClient = WebViewClient()
            }
            runCatching { (view.parent as? ViewGroup)?.removeView(view) }
            runCatching { view.destroy() }
        }
        webView.element = null
    }
}
