package com.evtalio.reader.ui

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.SourceCatalog

/** Toolbar of the browser screen: back, address, reload, go, forward and manga detection controls. */
@Composable
private fun BrowserScreenToolbar(
    addressState: MutableState<String>,
    manager: FocusManager,
    canGoBackState: MutableState<Boolean>,
    webViewState: MutableState<SourceReaderWebView?>,
    detectedUrlState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    showDetectButton: Boolean,
    controller: MangaAppController,
    sourceId: String,
    canGoForwardState: MutableState<Boolean>,
    sourceTitle: String,
    sourceHost: String,
    sourceUrlState: MutableState<String>,
) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // This button is disabled while the view has no back history, and a tap before the
            // WebView exists does nothing.
            TextButton(
                onClick = { browserScreenWebView(webViewState)?.goBack() },
                modifier = Modifier.width(36.dp).semantics { contentDescription = "Back in website" },
                enabled = browserScreenCanGoBack(canGoBackState),
                contentPadding = PaddingValues(2.dp)
            ) { Text("\u2039") }
            // The keyboard Go action and the Go button both call the same navigate function.
            OutlinedTextField(
                value = browserScreenAddress(addressState),
                onValueChange = { setBrowserScreenAddress(addressState, it) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                shape = RoundedCornerShape(26.dp),
                textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { browserScreenNavigate(manager, addressState, detectedUrlState, webViewState) }),
                trailingIcon = {
                    TextButton(
                        onClick = {
                            val view = browserScreenWebView(webViewState)
                            if (browserScreenLoading(loadingState)) view?.stopLoading() else view?.reload()
                        },
                        modifier = Modifier.width(42.dp).semantics {
                            // The label and the content description read the same loading state,
                            // so the button switches between stop and reload as one.
                            contentDescription = if (browserScreenLoading(loadingState)) "Stop loading" else "Reload website"
                        },
                        contentPadding = PaddingValues(2.dp)
                    ) {
                        Text(if (browserScreenLoading(loadingState)) "\u00d7" else "\u21bb", fontSize = 25.sp)
                    }
                }
            )
            TextButton(
                onClick = { browserScreenNavigate(manager, addressState, detectedUrlState, webViewState) },
                contentPadding = PaddingValues(4.dp)
            ) { Text("Go") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            TextButton(
                onClick = { browserScreenWebView(webViewState)?.goForward() },
                enabled = browserScreenCanGoForward(canGoForwardState),
                contentPadding = PaddingValues(4.dp)
            ) { Text("\u203a") }
            Text(
                "Website browser", Modifier.weight(1f), color = muted, overflow = TextOverflow.Ellipsis,
                maxLines = 1, fontSize = 10.sp
            )
            // When showDetectButton is set, the add button is enabled only if nothing is loading,
            // no URL has been detected yet and the controller is not busy. Otherwise the detect
            // controls appear only for sources that SourceCatalog.nativeAllowed accepts.
            if (showDetectButton) {
                // Clearing focus first closes the keyboard before detection starts, and both
                // buttons pass true for the same final flag.
                TextButton(
                    onClick = {
                        manager.clearFocus()
                        browserScreenDetect(controller, sourceId, sourceTitle, sourceHost, loadingState, detectedUrlState, sourceUrlState, addressState, browserScreenWebView(webViewState), true)
                    },
                    enabled = !browserScreenLoading(loadingState) &&
                            browserScreenDetectedUrl(detectedUrlState).isBlank() && !controller.busy,
                    contentPadding = PaddingValues(5.dp)
                ) { Text("Add manga to app") }
            } else if (SourceCatalog.nativeAllowed(browserScreenSourceUrl(sourceUrlState))) {
                IconButton(
                    onClick = { controller.showNotice("Open a manga title or public chapter, then tap Detect manga.") },
                    modifier = Modifier.size(36.dp).semantics { contentDescription = "Manga detection help" }
                ) { Icon(imageVector = Icons.Rounded.Info, contentDescription = null) }
                // Unlike the add button, this one checks only the loading state, so it stays
                // usable after a URL has been detected or while the controller is busy.
                TextButton(
                    onClick = {
                        manager.clearFocus()
                        browserScreenDetect(controller, sourceId, sourceTitle, sourceHost, loadingState, detectedUrlState, sourceUrlState, addressState, browserScreenWebView(webViewState), true)
                    },
                    enabled = !browserScreenLoading(loadingState),
                    contentPadding = PaddingValues(5.dp)
                ) { Text("Detect") }
            }
        }
    }
}

/**
 * The suppression is needed because JavaScript is switched on below.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createBrowserWebView(
    controller: MangaAppController,
    progressState: MutableIntState,
    canGoBackState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    detectedUrlState: MutableState<String>,
    sourceUrlState: MutableState<String>,
    addressState: MutableState<String>,
    canGoForwardState: MutableState<Boolean>,
    pageStepState: MutableIntState,
    sourceId: String,
    sourceTitle: String,
    sourceHost: String,
    webViewState: MutableState<SourceReaderWebView?>,
    context: Context,
): SourceReaderWebView = SourceReaderWebView(context).apply {
    // The dark background shows until the first page paints.
    setBackgroundColor(android.graphics.Color.rgb(17, 19, 18))
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    // Every request reports this fixed mobile browser string instead of the WebView default.
    settings.userAgentString = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36"
    // File and content URIs are blocked, and pages cannot open new windows on their own.
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.javaScriptCanOpenWindowsAutomatically = false
    settings.setSupportMultipleWindows(false)
    // An https page may not load http subresources.
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    settings.safeBrowsingEnabled = true
    CookieManager.getInstance().setAcceptCookie(true)
    // Cookies are kept for the page's own site only, and third-party cookies are refused for this
    // view.
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
    webChromeClient = BrowserScreenChromeClient(progressState)
    webViewClient = BrowserScreenWebClient(
        this,
        controller,
        canGoBackState,
        loadingState,
        detectedUrlState,
        sourceUrlState,
        addressState,
        canGoForwardState,
        pageStepState,
        sourceId,
        sourceTitle,
        sourceHost
    )
    // This publishes the view so the toolbar's back, forward, reload and detect actions can reach
    // it. Until then they see null and their ?. calls do nothing.
    webViewState.value = this
    // When the controller already holds a browserNavigationUrl, no initial page is loaded here.
    // Otherwise browserUrl is opened, and a blank value falls back to the fixed start page.
    if (controller.browserNavigationUrl == null) {
        loadUrl(controller.browserUrl.ifBlank { "https://asurascans.com/" })
    }
}
