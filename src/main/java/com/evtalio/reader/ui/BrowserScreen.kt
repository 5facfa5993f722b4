package com.evtalio.reader.ui

import android.net.Uri
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.SourceReaderFallback
import com.evtalio.reader.source.MangaFireMetadata

private fun detect(
    controller: MangaAppController,
    verifyScript: String?,
    browserScript: String,
    detectScript: String,
    verifying: MutableState<Boolean>,
    message: MutableState<String>,
    urlState: MutableState<String>,
    lastUrlState: MutableState<String>,
    view: WebView?,
    verify: Boolean = false
) {
    if (view == null) return
    val currentUrl = view.url.orEmpty()
    // While MangaHub download recovery is open, only an explicit verification request runs.
    if (controller.mangaHubDownloadRecoveryOpen) {
        // Verification needs an explicit request, no check in progress, no message showing and a
        // view still attached.
        if (!verify || verifying.value || message.value.isNotBlank() || view.parent == null) return
        val expected = controller.mangaHubDownloadVerification(currentUrl)
        if (expected == null || verifyScript == null) {
            controller.showNotice("Open the MangaHub chapter selected in Downloads before verifying it.")
            return
        }
        // The callback runs later, so it re-checks the URL, attachment and verification state to
        // drop results from a page that has changed or a check already under way.
        view.evaluateJavascript(verifyScript) { raw ->
            if (view.url != currentUrl || view.parent == null || verifying.value || message.value.isNotBlank()) return@evaluateJavascript
            // A null script result is passed on as the string "null".
            expected(raw ?: "null")
        }
        return
    }
    // Only web pages are detected; other schemes such as about: are skipped.
    if (!currentUrl.startsWith("https://") && !currentUrl.startsWith("http://")) return
    // Pages that require the source reader are not detected here.
    if (controller.requiresSourceReader(currentUrl)) return
    urlState.value = currentUrl
    lastUrlState.value = currentUrl
    if (MangaFireMetadata.chapterEndpoint(currentUrl) != null) {
        view.evaluateJavascript(browserScript) { raw ->
            // Ignore results that arrive after the page has navigated elsewhere.
            if (view.url != currentUrl) return@evaluateJavascript
            // A parse failure counts as no metadata, so the generic detect script runs instead.
            val metadata = runCatching { MangaFireMetadata.parseBrowserResult(raw, currentUrl) }.getOrNull()
            if (metadata != null) {
                controller.acceptDetection(metadata.toString(), currentUrl)
                return@evaluateJavascript
            }
            view.evaluateJavascript(detectScript) { fallback ->
                if (view.url == currentUrl) controller.acceptDetection(fallback, currentUrl)
            }
        }
    } else {
        view.evaluateJavascript(detectScript) { raw ->
            if (view.url == currentUrl && !controller.requiresSourceReader(currentUrl)) {
                controller.acceptDetection(raw, currentUrl)
            }
        }
    }
}

private fun navigate(
    manager: FocusManager,
    urlState: MutableState<String>,
    message: MutableState<String>,
    webViewState: MutableState<SourceReaderWebView?>
) {
    val value = urlState.value.trim()
    if (value.isEmpty()) return
    val normalized = when {
        value.startsWith("https://") || value.startsWith("http://") -> value
        else -> "https://$value"
    }
    if (Uri.parse(normalized).host.isNullOrBlank()) {
        message.value = "Enter a website address."
        return
    }
    manager.clearFocus()
    webViewState.value?.loadUrl(normalized)
}

private fun handleBack(
    fallback: SourceReaderFallback?,
    fallbackAction: () -> Unit,
    menuOpen: MutableState<Boolean>,
    webViewState: MutableState<SourceReaderWebView?>
) {
    // Back closes the menu first, then uses the fallback, and only then goes back in page history.
    when {
        menuOpen.value -> menuOpen.value = false
        fallback != null -> fallbackAction()
        else -> webViewState.value?.goBack()
    }
}
