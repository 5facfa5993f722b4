package com.evtalio.reader.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

private class AnimeWebsiteFullscreen(
    val view: View,
    private val callback: WebChromeClient.CustomViewCallback,
) {
    private var closed = false

    fun close() {
        // Runs once. A repeated call would notify the WebChromeClient callback twice.
        if (closed) return
        closed = true
        (view.parent as? ViewGroup)?.removeView(view)
        callback.onCustomViewHidden()
    }
}
