/*
 * Shows a provider's anime website inside an embedded WebView, with a toolbar for navigation,
 * reload and an ad-filtering switch. Compose state holders are created here and handed to the
 * chrome client and view client, which write progress, status text, the shown URL, back/forward
 * flags and fullscreen content back; the toolbar and dialog recompose from those writes. The
 * stillCurrent callback is checked before every navigation and polled every 500 ms, closing the
 * screen once it turns false. A lifecycle observer pauses, resumes or blanks the WebView, and
 * leaving composition closes fullscreen and destroys the view.
 */
package com.evtalio.reader.ui

import android.content.ContextWrapper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AnimeSource
import com.evtalio.reader.AnimeSourceCatalogPolicy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

@Suppress("DEPRECATION")
@Composable
fun AnimeSourceBrowserScreen(
    source: AnimeSource,
    stillCurrent: () -> Boolean,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // The State object itself is passed to both clients, so the polling loop and clients created
    // once keep calling the newest stillCurrent lambda.
    val currentState = rememberUpdatedState(stillCurrent)
    val current by currentState
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Keyed on source.id so a different source starts from its own URL; the ad-filter state below
    // likewise resets to enabled.
    val currentUrl = remember(source.id) { mutableStateOf(source.url) }
    val canGoBack = remember { mutableStateOf(false) }
    val canGoForward = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    val status = remember { mutableStateOf("") }
    val fullscreen = remember { mutableStateOf<AnimeWebsiteFullscreen?>(null) }
    val adFiltering = remember(source.id) { mutableStateOf(true) }
    val adFilteringEnabled = remember(source.id) { AtomicBoolean(true) }

    // Closing the presented object first and then clearing the state removes the fullscreen Dialog
    // on the next recomposition.
    fun hideFullscreen() {
        fullscreen.value?.close()
        fullscreen.value = null
    }

    // Back is resolved in priority order: leave fullscreen, then step back in WebView history, and
    // only then close the screen.
    BackHandler {
        when {
            fullscreen.value != null -> hideFullscreen()
            canGoBack.value -> webView.value?.goBack()
            else -> onClose()
        }
    }

    // Reloads the current page when the catalog still accepts it, otherwise returns to the last known URL.
    fun reloadSource() {
        if (current()) {
            status.value = ""
            // Before the factory has built the WebView there is nothing to reload, so the call
            // does nothing.
            val view = webView.value ?: return
            // A page the policy accepts is reloaded in place; otherwise, for example after ON_STOP
            // left about:blank, currentUrl.value is loaded, which starts as source.url and is
            // shared with the view client.
            if (AnimeSourceCatalogPolicy.browserUrl(view.url ?: "") != null) {
                view.reload()
                return
            }
            view.loadUrl(currentUrl.value)
        }
    }

    // Restarted per source; break ends the loop so onClose is called only once per loop.
    LaunchedEffect(source.id) {
        while (true) {
            delay(500)
            if (!current()) {
                onClose()
                break
            }
        }
    }

    // Walks the ContextWrapper chain to find the hosting lifecycle.
    val lifecycle = remember(context) {
        // take(20) bounds the wrapper walk; with no LifecycleOwner found, lifecycle is null and no
        // observer is added.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
            ?.lifecycle
    }
    // Read here so the effect below re-keys once the factory publishes the WebView; on the first
    // composition it is still null.
    val view = webView.value
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Fullscreen is closed before pausing so the custom view is not left in the dialog
                // while the app is paused.
                Lifecycle.Event.ON_PAUSE -> {
                    hideFullscreen()
                    view?.onPause()
                }
                Lifecycle.Event.ON_RESUME -> view?.onResume()
                // Stopping and blanking the page halts playback and loading in the background; the
                // message points the user to Reload, which restores currentUrl.
                Lifecycle.Event.ON_STOP -> {
                    view?.apply {
                        stopLoading()
                        loadUrl("about:blank")
                    }
                    status.value = "Website paused while EvtaLio was in the background. Reload to continue."
                }
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
        }
    }
    // Keyed on Unit, so this runs only when the screen leaves composition; fullscreen is torn down
    // before the WebView is destroyed.
    DisposableEffect(Unit) {
        onDispose {
            hideFullscreen()
            webView.value?.destroy()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Surface(color = Ink) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onClose, contentPadding = PaddingValues(horizontal = 5.dp)) {
                        Text("Done", color = Orange)
                    }
                    Text(
                        source.name,
                        Modifier.weight(1f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // sizeIn keeps at least a 42 dp touch target.
                    TextButton(
                        onClick = { reloadSource() },
                        Modifier
                            .sizeIn(minWidth = 42.dp, minHeight = 42.dp)
                            .semantics { contentDescription = "Reload anime website" }
                    ) { Text("Reload", color = Orange) }
                }
                Text(
                    currentUrl.value,
                    color = Muted,
                    fontSize = 11.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Enabled flags come from the view client's canBackState and canForwardState;
                    // the click still rechecks current().
                    TextButton(
                        onClick = { if (current()) webView.value?.goBack() },
                        enabled = canGoBack.value,
                        contentPadding = PaddingValues(horizontal = 5.dp)
                    ) { Text("Back") }
                    TextButton(
                        onClick = { if (current()) webView.value?.goForward() },
                        enabled = canGoForward.value,
                        contentPadding = PaddingValues(horizontal = 5.dp)
                    ) { Text("Forward") }
                    Text(
                        "Provider website · ${source.adsLabel}",
                        Modifier.weight(1f),
                        color = Muted,
                        fontSize = 10.sp,
                        maxLines = 2
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Ad filtering", fontSize = 12.sp)
                        Text(
                            "Limited filtering · Some ads may remain",
                            color = Muted,
                            fontSize = 10.sp
                        )
                    }
                    // The Compose state drives the switch, while the AtomicBoolean is the same
                    // instance held by the view client, so it sees the change without being
                    // recreated; reloadSource then fetches the page again under the new setting.
                    Switch(
                        checked = adFiltering.value,
                        onCheckedChange = { enabled ->
                            adFiltering.value = enabled
                            adFilteringEnabled.set(enabled)
                            reloadSource()
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "Toggle ad filtering"
                        }
                    )
                }
            }
        }
        // Shown only mid-load: 0 and 100 hide the bar, while 45 is drawn as 45 / 100f = 0.45.
        if (progress.intValue in 1..99) {
            LinearProgressIndicator(
                progress = { progress.intValue / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = Orange
            )
        }
        // The banner appears only for non-blank text; Dismiss clears it until a client or
        // lifecycle event writes a new message.
        if (status.value.isNotBlank()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    status.value,
                    Modifier.weight(1f),
                    color = Orange,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
                TextButton(onClick = { status.value = "" }, contentPadding = PaddingValues(4.dp)) {
                    Text("Dismiss")
                }
            }
        }
        // The factory runs once per composition of this AndroidView, so the WebView and both
        // clients are built a single time.
        AndroidView(
            modifier = Modifier.fillMaxWidth().weight(1f),
            factory = { ctx ->
                WebView(ctx).also { view ->
                    view.setBackgroundColor(android.graphics.Color.rgb(17, 19, 18))
                    // JavaScript and DOM storage are on; file and content access, mixed content
                    // and geolocation are off, and media waits for a user gesture.
                    view.settings.apply {
                        setJavaScriptEnabled(true)
                        domStorageEnabled = true
                        setAllowFileAccess(false)
                        setAllowContentAccess(false)
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        safeBrowsingEnabled = true
                        mediaPlaybackRequiresUserGesture = true
                        javaScriptCanOpenWindowsAutomatically = false
                        // With multiple-window support on and automatic window opening off,
                        // window-open requests are routed to the chrome client's onCreateWindow
                        // instead of navigating this view.
                        setSupportMultipleWindows(true)
                        setGeolocationEnabled(false)
                    }
                    // Third-party cookies are refused for this WebView only.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
                    // Every download request is turned into a status message; nothing is
                    // downloaded.
                    view.setDownloadListener { _, _, _, _, _ ->
                        status.value = "Video downloads are not available. Use the provider's online player."
                    }
                    view.webChromeClient = AnimeWebsiteChromeClient(
                        progressState = progress,
                        messageState = status,
                        currentState = currentState,
                        fullscreenState = fullscreen
                    )
                    view.webViewClient = AnimeWebsiteViewClient(
                        filterEnabled = adFilteringEnabled,
                        currentState = currentState,
                        messageState = status,
                        openedUrlState = currentUrl,
                        progressState = progress,
                        canBackState = canGoBack,
                        canForwardState = canGoForward
                    )
                    // Publishing the view triggers recomposition, which re-keys the lifecycle
                    // effect with the real WebView.
                    webView.value = view
                    if (current()) {
                        // Nothing loads when the screen is no longer current or the policy returns
                        // null for this source, leaving the dark background.
                        AnimeSourceCatalogPolicy.sourceUrl(source.id, source.url)?.let(view::loadUrl)
                    }
                }
            }
        )
        // The dialog exists only while fullscreen content is set; both dismissal and the Exit
        // button go through hideFullscreen.
        fullscreen.value?.let { presented ->
            Dialog(
                onDismissRequest = ::hideFullscreen,
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
            ) {
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            FrameLayout(ctx).apply {
                                (presented.view.parent as? ViewGroup)?.removeView(presented.view)
                                addView(
                                    presented.view,
                                    FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT
                                    )
                                )
                            }
                        }
                    )
                    TextButton(
                        onClick = ::hideFullscreen,
                        Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp)
                    ) { Text("Exit full screen", color = Orange) }
                }
                // On dispose the view is detached from this FrameLayout so it can be attached
                // elsewhere later.
                DisposableEffect(presented) {
                    onDispose { (presented.view.parent as? ViewGroup)?.removeView(presented.view) }
                }
            }
        }
    }
}
