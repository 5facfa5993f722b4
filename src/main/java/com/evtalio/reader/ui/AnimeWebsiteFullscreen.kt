/*
 * Holds a custom view shown by a WebChromeClient together with its hide callback. close detaches
 * the view and signals the callback at most once, and hideFullscreen also clears the holding
 * state.
 */
package com.evtalio.reader.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import androidx.compose.runtime.MutableState

internal class AnimeWebsiteFullscreen(
    val view: View,
    private val callback: WebChromeClient.CustomViewCallback,
) {
    private var closed = false

    fun close() {
        if (closed) return
        closed = true
        (view.parent as? ViewGroup)?.removeView(view)
        callback.onCustomViewHidden()
    }
}

internal fun hideFullscreen(state: MutableState<AnimeWebsiteFullscreen?>) {
    state.value?.close()
    state.value = null
}
