/*
 * Copies WebView chrome events into Compose state: page progress, a message for the user, and at
 * most one fullscreen custom view. Requests to open a window never create one, and every
 * permission request is denied. A custom view is kept only while isCurrent holds and no fullscreen
 * is stored.
 */
package com.evtalio.reader.ui

import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class AnimeWebsiteChromeClient(
    progressState: MutableIntState,
    messageState: MutableState<String>,
    currentState: State<() -> Boolean>,
    private val fullscreenState: MutableState<AnimeWebsiteFullscreen?>,
) : WebChromeClient() {
    private var progress: Int by progressState
    private var message: String by messageState
    private val isCurrent: () -> Boolean by currentState
    private var fullscreen: AnimeWebsiteFullscreen? by fullscreenState

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progress = newProgress
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean {
        if (isUserGesture) {
            message = "This website requested another window. Continue with its player in this page."
        }
        // Returning false tells WebView that no window was created, so the page stays in this
        // view. The message is set only for user gestures.
        return false
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (view == null || callback == null) return
        // A rejected view is reported as hidden at once, so the page does not wait for a
        // fullscreen that never appears.
        if (!isCurrent() || fullscreen != null) {
            callback.onCustomViewHidden()
            return
        }
        fullscreen = AnimeWebsiteFullscreen(view = view, callback = callback)
    }

    override fun onHideCustomView() {
        hideFullscreen(fullscreenState)
    }
}
