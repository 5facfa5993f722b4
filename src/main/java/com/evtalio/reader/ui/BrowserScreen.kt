/*
 * Renders the in-app browser screen and connects one WebView to the MangaAppController.
 * BrowserScreen keeps the address, current URL, loading, progress, history and error values as
 * Compose state, hands them to createBrowserWebView, whose chrome and web view clients write back
 * into them, and reads them to draw either the address toolbar or the source reader toolbar, the
 * status rows and the detected-page panel. Detection works by injecting asset scripts through
 * detect, whose asynchronous callbacks reach the controller only while the page URL is unchanged.
 * A pending browserNavigationUrl is loaded once the view exists and then acknowledged, and the
 * view is destroyed when the screen leaves composition.
 */
package com.evtalio.reader.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ViewCompact
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evtalio.reader.DetectedPage
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.LocalStore
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.SourceCatalog
import com.evtalio.reader.SourceReaderFallback
import com.evtalio.reader.source.MangaFireMetadata
import com.evtalio.reader.stableId

/**
 * Runs injected scripts against the shown page and hands their raw results to the controller. The
 * toolbar passes mangaHubScript as verifyScript, mangaFireScript as browserScript and
 * sourceDetectorScript as detectScript. Every evaluation is asynchronous, so each callback
 * compares view.url with the URL captured at the start before using its result.
 */
internal fun detect(
    controller: MangaAppController,
    verifyScript: String?,
    browserScript: String,
    detectScript: String,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    currentUrlState: MutableState<String>,
    addressState: MutableState<String>,
    view: WebView?,
    verify: Boolean = false
) {
    // Before the factory has built the web view, webViewState is still null and there is nothing
    // to run.
    if (view == null) return
    val currentUrl = view.url.orEmpty()
    // While MangaHub download recovery is open, only an explicit verification request runs.
    if (controller.mangaHubDownloadRecoveryOpen) {
        // Verification needs an explicit request, no page loading, no message showing and a
        // view still attached.
        if (!verify || loading.value || message.value.isNotBlank() || view.parent == null) return
        // The controller returns a handler for the raw verification result, or null when the
        // current URL is not the chapter it is waiting for.
        val expected = controller.mangaHubDownloadVerification(currentUrl)
        if (expected == null || verifyScript == null) {
            controller.showNotice("Open the MangaHub chapter selected in Downloads before verifying it.")
            return
        }
        // The callback runs later, so it re-checks the URL, attachment, loading and message state to
        // drop results from a page that has changed or started loading again.
        view.evaluateJavascript(verifyScript) { raw ->
            if (view.url != currentUrl || view.parent == null || loading.value || message.value.isNotBlank()) return@evaluateJavascript
            // A null script result is passed on as the text "null", so the handler always receives
            // a string.
            expected(raw ?: "null")
        }
        // Recovery mode never falls through to normal detection, even when verify is false.
        return
    }
    // Only web pages are detected; a URL with any other scheme, or an empty one while nothing is
    // loaded, returns here without touching state.
    if (!currentUrl.startsWith("https://") && !currentUrl.startsWith("http://")) return
    // Pages that require the source reader are not detected here.
    if (controller.requiresSourceReader(currentUrl)) return
    // Both the address field and the current URL are set to the page actually shown, so redirects
    // show up before any detection result arrives.
    currentUrlState.value = currentUrl
    addressState.value = currentUrl
    // Pages with a chapter endpoint try the dedicated browser script first; whatever it cannot
    // parse falls back to the general detector.
    if (MangaFireMetadata.chapterEndpoint(currentUrl) != null) {
        view.evaluateJavascript(browserScript) { raw ->
            // Ignore results that arrive after the page has navigated elsewhere.
            if (view.url != currentUrl) return@evaluateJavascript
            // A parse exception is caught and treated like a missing result, which leads to the
            // fallback detector rather than an error.
            val metadata = runCatching { MangaFireMetadata.parseBrowserResult(raw, currentUrl) }.getOrNull()
            if (metadata != null) {
                // The parsed metadata is passed in its string form, the same kind of value
                // acceptDetection gets from the general detector.
                controller.acceptDetection(metadata.toString(), currentUrl)
                return@evaluateJavascript
            }
            // The fallback only starts after the first script has answered, and its result is
            // dropped as well if the page has moved on meanwhile.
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
    addressState: MutableState<String>,
    message: MutableState<String>,
    webViewState: MutableState<SourceReaderWebView?>
) {
    val value = addressState.value.trim()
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
    // With no web view yet the load is skipped, though focus has already been cleared.
    webViewState.value?.loadUrl(normalized)
}

/**
 * Back handling in priority order: an open menu closes first, then the fallback action runs, and
 * only when neither applies does the web view step back in its history; with no view nothing
 * happens.
 */
private fun handleBack(
    fallback: SourceReaderFallback?,
    fallbackAction: () -> Unit,
    menuOpen: MutableState<Boolean>,
    webViewState: MutableState<SourceReaderWebView?>
) {
    when {
        menuOpen.value -> menuOpen.value = false
        fallback != null -> fallbackAction()
        else -> webViewState.value?.goBack()
    }
}

// Card content for one detected page: its title and subtitle, and the
// library and read buttons. `currentUrlState` holds the browser's current URL.
@Composable
private fun DetectedManga(
    page: DetectedPage,
    mangaHubReader: Boolean,
    currentUrlState: MutableState<String>,
    entry: LibraryEntry?,
    controller: MangaAppController,
    readerFailed: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // A page without a title shows an empty first line instead of failing.
                Text(page.title?.title.orEmpty(), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    if (page.kind == "chapter") {
                        // A chapter on a source whose latest check is "Access blocked" shows the
                        // access message before any other case. Otherwise, for example, a chapter
                        // titled "Ch 5" with 12 image URLs reads "Ch 5 · 12 pages detected", and
                        // one with no images reads the load prompt unless mangaHubReader is set.
                        val blocked = SourceCatalog.forUrl(currentUrlState.value)?.latestCheck == "Access blocked"
                        if (blocked) "Source access is required"
                        else if (mangaHubReader && page.imageUrls.isEmpty()) "${page.chapter?.title ?: "Chapter"} · MangaHub"
                        else if (page.imageUrls.isEmpty()) "Load the full chapter in EvtaLio"
                        else "${page.chapter?.title ?: "Chapter"} · ${page.imageUrls.size} pages detected"
                    } else {
                        "${page.title?.chapters?.size ?: 0} chapters · Open in EvtaLio"
                    },
                    color = muted,
                    fontSize = 10.sp,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The same button opens the saved title or adds the detected one, chosen by whether a
            // library entry was found.
            OutlinedButton(
                onClick = { openOrAddDetected(entry, controller, page) },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
            ) { Text(if (entry != null) "In library" else "+ Add to library", fontSize = 12.sp) }
            // The first matching case wins: a failed built-in reader on a chapter page offers a
            // retry, other chapter pages read the chapter, a title with a non-blank resume chapter
            // id or resume URL continues, and anything else starts from the first chapter.
            val label = when {
                readerFailed && mangaHubReader && page.kind == "chapter" -> "Retry built-in reader"
                page.kind == "chapter" -> "Read chapter"
                entry?.resumeChapterId?.isNotBlank() == true -> "Continue reading"
                entry?.resumeChapterUrl?.isNotBlank() == true -> "Continue reading"
                else -> "Read first"
            }
            // Chapter pages open the detected chapter and title pages start reading the title. The
            // button is disabled while the controller is busy or when the detected chapter is
            // marked locked; a missing chapter or locked flag counts as unlocked.
            Button(
                onClick = {
                    if (page.kind == "chapter") controller.openDetectedChapter()
                    else controller.readDetected()
                },
                modifier = Modifier.weight(1f),
                enabled = page.chapter?.locked != true && !controller.busy,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
            ) { Text(label, fontSize = 12.sp) }
        }
    }
}

// Opens the saved title when the detected page is already in the library, otherwise adds it.
private fun openOrAddDetected(entry: LibraryEntry?, controller: MangaAppController, page: DetectedPage) {
    // An existing entry with no detected title does nothing at all.
    if (entry != null) {
        page.title?.let(controller::openSavedBrowserTitle)
    } else {
        controller.addDetected()
    }
}

/**
 * Toolbar drawn while the source reader is active. The overflow menu's open state lives here, and
 * each item closes the menu before calling its callback. Reload, save and report are disabled
 * while loading, save also when no save callback is given, while fullscreen and the
 * website-controls toggle stay usable during loading.
 */
@Composable
private fun SourceReaderToolbar(
    title: String,
    chapter: String?,
    loading: Boolean,
    onBackToLibrary: () -> Unit,
    onReload: () -> Unit,
    onSaveChapter: (() -> Unit)?,
    onReport: () -> Unit,
    onFullscreen: () -> Unit,
    websiteChromeHidden: Boolean,
    onToggleWebsiteChrome: () -> Unit
) {
    val readerMenuExpanded = remember { mutableStateOf(false) }
    Surface(color = ink) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(onClick = onBackToLibrary) {
                Text("Library", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge)
            }
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleSmall)
                // The chapter line appears only when a chapter title is known.
                chapter?.let { Text(it, color = readerMuted, style = MaterialTheme.typography.bodySmall) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (loading) {
                    // The spinner follows the loading flag passed in, so it stops as soon as the
                    // caller clears it.
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                }
                Box {
                    IconButton(onClick = { readerMenuExpanded.value = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Reader options", tint = MaterialTheme.colorScheme.onPrimary)
                    }
                    DropdownMenu(
                        expanded = readerMenuExpanded.value,
                        onDismissRequest = { readerMenuExpanded.value = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text("Reload chapter") },
                            leadingIcon = { Icon(Icons.Filled.Refresh, contentDescription = null) },
                            enabled = !loading,
                            onClick = {
                                readerMenuExpanded.value = false
                                onReload()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Save chapter") },
                            leadingIcon = { Icon(Icons.Filled.FileDownload, contentDescription = null) },
                            enabled = !loading && onSaveChapter != null,
                            onClick = {
                                readerMenuExpanded.value = false
                                onSaveChapter?.invoke()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Report issue") },
                            leadingIcon = { Icon(Icons.Filled.BugReport, contentDescription = null) },
                            enabled = !loading,
                            onClick = {
                                readerMenuExpanded.value = false
                                onReport()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("Toggle fullscreen") },
                            leadingIcon = { Icon(Icons.Filled.Fullscreen, contentDescription = null) },
                            onClick = {
                                readerMenuExpanded.value = false
                                onFullscreen()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text(if (websiteChromeHidden) "Show website controls" else "Hide website controls") },
                            leadingIcon = { Icon(Icons.Filled.ViewCompact, contentDescription = null) },
                            onClick = {
                                readerMenuExpanded.value = false
                                onToggleWebsiteChrome()
                            }
                        )
                    }
                }
            }
        }
    }
}

// Entries of the toolbar's overflow menu; each closes the menu before running its action.
@Composable
private fun SourceReaderToolbarMenuContent(
    mangaHidden: Boolean,
    onToggleMangaHeaderFooter: () -> Unit,
    onResetReaderUi: () -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    // Like the toolbar above, the label names the opposite of the current mangaHidden state, so it
    // always reads as the next action.
    DropdownMenuItem(
        text = { Text(if (mangaHidden) "Show MangaHub header and footer" else "Hide MangaHub header and footer") },
        onClick = {
            menuExpanded.value = false
            onToggleMangaHeaderFooter()
        },
    )
    DropdownMenuItem(
        text = { Text("Reset MangaHub reader UI") },
        onClick = {
            menuExpanded.value = false
            onResetReaderUi()
        },
    )
}

/**
 * These setter extensions only assign value or intValue; they add no checks or side effects.
 */
private fun MutableState<String>.setStringStateFirst(value: String) { this.value = value }

private fun MutableState<String>.setStringStateSecond(value: String) { this.value = value }

private fun MutableState<SourceReaderWebView?>.setWebViewState(value: SourceReaderWebView?) {
    this.value = value
}

private fun MutableIntState.setIntStateFirst(value: Int) { intValue = value }

private fun MutableState<String>.setStringStateThird(value: String) { this.value = value }

private fun MutableIntState.setIntStateSecond(value: Int) { intValue = value }

private fun State<Long>.readLongState(): Long = value

/**
 * The toolbar reads its state through these accessors; reads made during composition, such as
 * enabled flags and labels, recompose it when the value changes, while reads inside click handlers
 * just return the current value.
 */
private fun browserScreenWebView(state: MutableState<SourceReaderWebView?>): SourceReaderWebView? = state.value

private fun browserScreenCanGoBack(state: MutableState<Boolean>): Boolean = state.value

private fun browserScreenCanGoForward(state: MutableState<Boolean>): Boolean = state.value

private fun browserScreenLoading(state: MutableState<Boolean>): Boolean = state.value

private fun browserScreenAddress(state: MutableState<String>): String = state.value

private fun setBrowserScreenAddress(state: MutableState<String>, value: String) { state.value = value }

private fun browserScreenError(state: MutableState<String>): String = state.value

private fun browserScreenCurrentUrl(state: MutableState<String>): String = state.value

/**
 * Browser screen: the address bar or the source reader toolbar, status rows, the page web view
 * and the detected-page panel. Loads the injected page scripts from the app assets.
 */
@Composable
fun BrowserScreen(app: MangaAppController, onBackToLibrary: () -> Unit) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Keyboard visibility comes from the IME inset; while it is above zero the detected panel is
    // hidden.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // rememberSaveable keeps the typed address across configuration changes; it starts from the
    // controller's browserUrl, or the built-in default address when that is blank.
    val address = rememberSaveable { mutableStateOf(app.browserUrl.ifBlank { "https://asurascans.com/" }) }
    // A pending navigation URL takes priority over the address as the starting current URL.
    val currentUrl = remember {
        mutableStateOf(app.browserNavigationUrl ?: address.value)
    }
    val webViewState = remember { mutableStateOf<SourceReaderWebView?>(null) }
    val loading = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    val canGoBack = remember { mutableStateOf(false) }
    val canGoForward = remember { mutableStateOf(false) }
    val browserError = remember { mutableStateOf("") }
    // Passed to the web view client as pageLoadState; because it keys the reading-position effect,
    // every change to it reruns that effect.
    val pageLoads = remember { mutableIntStateOf(0) }

    val navigationUrl = app.browserNavigationUrl
    // The pending navigation URL is preferred, so the screen can switch mode before the web view
    // has loaded that URL.
    val visibleUrl = navigationUrl ?: currentUrl.value
    // Source reader mode needs both a fallback from the controller and a visible URL that requires
    // it; otherwise sourceReader is null and the normal browser toolbar is drawn.
    val sourceReader = app.sourceReaderFallback?.takeIf { app.requiresSourceReader(visibleUrl) }
    // Keyed on sourceReader, so a different fallback resets the toolbar to shown and website
    // controls to hidden.
    val readerToolbarHidden = remember(sourceReader) { mutableStateOf(false) }
    val hideWebsiteChrome = remember(sourceReader) { mutableStateOf(true) }
    val mangaHubRecovery = app.mangaHubDownloadRecoveryOpen
    // The open-reader row is offered only outside recovery mode and outside the source reader, and
    // only where the controller can open that reader for the visible URL.
    val mangaHubReader = !mangaHubRecovery && sourceReader == null && app.canOpenMangaHubReader(visibleUrl)
    // The detector and observer scripts are read from assets once and kept for the life of the
    // screen.
    val sourceDetectorScript = remember { context.assets.open("source-detector.js").bufferedReader().use { it.readText() } }
    val mangaFireScript = remember { context.assets.open("mangafire-observer.js").bufferedReader().use { it.readText() } }
    // The verification script exists only in recovery mode; outside it the value is null, which
    // detect would treat as a missing verification script.
    val mangaHubScript = if (mangaHubRecovery) {
        remember { context.assets.open("mangahub-observer.js").bufferedReader().use { it.readText() } }
    } else {
        null
    }

    // System back is only intercepted when there is something to handle; otherwise the default
    // back behaviour applies.
    val captureSystemBack = sourceReader != null || canGoBack.value
    BackHandler(enabled = captureSystemBack) {
        // In source reader mode back always returns to the library; otherwise a hidden reader
        // toolbar is restored before the web view history is used.
        if (sourceReader != null) {
            onBackToLibrary()
        } else if (readerToolbarHidden.value) {
            readerToolbarHidden.value = false
        } else if (webViewState.value?.canGoBack() == true) {
            webViewState.value?.goBack()
        } else {
            readerToolbarHidden.value = false
        }
    }

    // Restarts whenever the pending URL or the view changes, so a URL requested before the view
    // exists is loaded as soon as the factory fills webViewState. When the source reader needs the
    // URL and the view already shows it, ignoring a trailing slash (".../ch-3/" against
    // ".../ch-3"), the state adopts the loaded form and no reload happens. The navigation is
    // acknowledged in both branches.
    LaunchedEffect(app.browserNavigationUrl, webViewState.value) {
        val url = app.browserNavigationUrl ?: return@LaunchedEffect
        val view = webViewState.value ?: return@LaunchedEffect
        val loadedUrl = view.url
        if (app.requiresSourceReader(url) && loadedUrl != null && loadedUrl.trimEnd('/') == url.trimEnd('/')) {
            address.value = loadedUrl
            currentUrl.value = loadedUrl
        } else {
            address.value = url
            currentUrl.value = url
            view.loadUrl(url)
        }
        app.acknowledgeBrowserNavigation()
    }
    // Reruns whenever the reader, visible URL, view, load counter, loading flag, error or chrome
    // setting changes, so the reading position is closed or reopened to match the latest state.
    LaunchedEffect(sourceReader, visibleUrl, webViewState.value, pageLoads.intValue, loading.value, browserError.value, hideWebsiteChrome.value) {
        val reader = sourceReader
        val webView = webViewState.value
        if (webView == null) {
            return@LaunchedEffect
        }
        // The reader maps the visible URL to a chapter; null means the URL is not a chapter it
        // knows.
        val visibleChapter = reader?.chapter(reader.owner, reader.endpoint, visibleUrl)
        if (loading.value || browserError.value.isNotBlank() || reader == null || visibleChapter == null) {
            webView.closePosition()
            return@LaunchedEffect
        }
        // Only keep a reading position while the web view shows the chapter the reader expects.
        if (visibleChapter != SourceReaderFallback.chapterAt(webView.url ?: "")) {
            webView.closePosition()
            return@LaunchedEffect
        }
        // The id joins owner, endpoint and chapter URL with newlines, so the same chapter URL
        // under another owner or endpoint gets a different position id.
        val positionChapterId = stableId("${reader.owner}\n${reader.endpoint}\n${visibleChapter.url}")
        // Any open position is closed before the layout call, and one is reopened only afterwards,
        // using the scroll offset that call returns.
        webView.closePosition()
        val recoveryScrollY = webView.setMangaHubLayout(hideWebsiteChrome.value)
        // The web view URL is read again after setMangaHubLayout, and the position opens only if
        // it still matches the expected chapter.
        if (visibleChapter == SourceReaderFallback.chapterAt(webView.url ?: "")) {
            webView.openPosition(positionChapterId, recoveryScrollY)
        }
    }
    // On leaving composition the last URL is handed to the controller before the view is
    // destroyed, and the state is cleared so later effects and callbacks find no view.
    DisposableEffect(Unit) {
        onDispose {
            webViewState.value?.url?.let { app.updateBrowserAddress(it) }
            webViewState.value?.destroy()
            webViewState.value = null
        }
    }

    // Collecting the store's change flow makes savedEntry recompute whenever the library changes.
    val libraryChanges = LocalStore.changes.collectAsState()
    val detected = if (sourceReader == null) {
        app.detected?.takeIf { it.url.trimEnd('/') == currentUrl.value.trimEnd('/') }
    } else {
        null
    }
    val lastFailure = sourceReader == null &&
        app.lastLoadFailure?.url?.substringBefore('?')?.trimEnd('/') ==
        currentUrl.value.substringBefore('?').trimEnd('/')
    // Recomputed when the library owner, the library contents or the detected title changes; a
    // null title is passed straight to the controller.
    val savedEntry = remember(app.libraryOwner, libraryChanges.value, detected?.title) { app.savedBrowserTitle(detected?.title) }

    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        if (sourceReader != null) {
            if (!readerToolbarHidden.value) {
                SourceReaderToolbar(
                    sourceReader.title,
                    app.sourceReaderChapterTitle(visibleUrl) ?: sourceReader.chapterTitle,
                    loading.value,
                    onBackToLibrary,
                    remember { {
                        // Reload doubles as stop: while loading it stops the view and clears the
                        // loading flag here instead of waiting for the client.
                        if (loading.value) {
                            webViewState.value?.stopLoading()
                            loading.value = false
                        } else {
                            webViewState.value?.reload()
                        }
                    } },
                    if (app.canSaveSourceReaderChapter(visibleUrl)) remember(app, visibleUrl) { { app.saveSourceReaderChapter(visibleUrl) } } else null,
                    remember(app, visibleUrl) { { app.reportSourceReaderProblem(visibleUrl) } },
                    remember(readerToolbarHidden) { { readerToolbarHidden.value = true } },
                    hideWebsiteChrome.value,
                    remember(hideWebsiteChrome) { { hideWebsiteChrome.value = !hideWebsiteChrome.value } }
                )
            }
        } else {
            Surface(color = ink) {
                BrowserScreenToolbar(
                    address,
                    focusManager,
                    canGoBack,
                    webViewState,
                    browserError,
                    loading,
                    mangaHubRecovery,
                    app,
                    mangaHubScript,
                    canGoForward,
                    mangaFireScript,
                    sourceDetectorScript,
                    currentUrl
                )
            }
        }
        // The migration shortcut appears only while a migration is in progress and the detected
        // title has at least one chapter.
        detected?.title?.chapters?.takeIf { it.isNotEmpty() && app.migrationOriginal != null }?.let {
            TextButton(onClick = remember(app) { { app.useDetectedMigrationTarget() } }) {
                Text("Use Detected Site")
            }
        }
        // Sources not allowed for native reading show the catalog's reason; with no catalog entry
        // the text is empty.
        if (sourceReader == null && !SourceCatalog.nativeAllowed(currentUrl.value)) {
            Text(SourceCatalog.forUrl(currentUrl.value)?.reason.orEmpty(), modifier = Modifier.padding(10.dp), color = muted, fontSize = 11.sp)
        }
        if (loading.value) {
            // The lambda reads progress when the indicator draws; 45 gives 0.45, and values
            // outside 0 to 100 are clamped to the ends.
            val fraction = remember {
                { (progress.intValue / 100f).coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(progress = fraction, modifier = Modifier.fillMaxWidth(), color = orange)
        }
        if (browserError.value.isNotBlank()) {
            Text(browserError.value, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        // The open-reader button takes the row's left side when available, otherwise the failure
        // text does; the report button is added whenever the last load failed here.
        if (mangaHubReader || lastFailure) {
            Surface(color = panel) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (mangaHubReader) {
                        TextButton(
                            onClick = remember(app, visibleUrl) { { app.openMangaHubReader(visibleUrl) } },
                            contentPadding = PaddingValues(horizontal = 4.dp)
                        ) {
                            Text("Open MangaHub Reader")
                        }
                        Spacer(Modifier.weight(1f))
                    } else {
                        Text("Chapter could not load in the reader.", modifier = Modifier.weight(1f), color = muted, fontSize = 11.sp)
                    }
                    if (lastFailure) {
                        TextButton(onClick = remember(app) { { app.reportLastLoadProblem() } }) {
                            Text("Report Problem")
                        }
                    }
                }
            }
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The factory builds the web view and wires every state holder into its clients; the
            // created view stores itself in webViewState.
            val factory = remember(address, app, mangaHubScript) {
                { viewContext: Context ->
                    createBrowserWebView(
                        app,
                        progress,
                        loading,
                        address,
                        currentUrl,
                        browserError,
                        canGoBack,
                        canGoForward,
                        pageLoads,
                        mangaHubScript,
                        mangaFireScript,
                        sourceDetectorScript,
                        webViewState,
                        viewContext
                    )
                }
            }
            AndroidView(factory = factory, modifier = Modifier.fillMaxSize())
            // With the reader toolbar hidden, this button over the page is the only on-screen way
            // back to it apart from system back.
            if (readerToolbarHidden.value) {
                FilledTonalIconButton(
                    onClick = remember(readerToolbarHidden) { { readerToolbarHidden.value = false } },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = panel, contentColor = orange)
                ) {
                    Icon(Icons.Default.MoreVert, "Show reader toolbar")
                }
            }
        }
        // The detected panel needs a title, a kind of "title" or "chapter" and a hidden keyboard;
        // lastFailure is passed as readerFailed, which turns the chapter button into a retry.
        if (!keyboardVisible && detected?.title != null && listOf("title", "chapter").contains(detected.kind)) {
            Surface(color = panel, shadowElevation = 10.dp) {
                DetectedManga(detected, mangaHubReader, currentUrl, savedEntry, app, lastFailure)
            }
        }
    }
}

/** Toolbar of the browser screen: back, address, reload, go, forward and manga detection controls. */
@Composable
private fun BrowserScreenToolbar(
    addressState: MutableState<String>,
    manager: FocusManager,
    canGoBackState: MutableState<Boolean>,
    webViewState: MutableState<SourceReaderWebView?>,
    browserErrorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    mangaHubRecovery: Boolean,
    controller: MangaAppController,
    mangaHubScript: String?,
    canGoForwardState: MutableState<Boolean>,
    mangaFireScript: String,
    sourceDetectorScript: String,
    currentUrlState: MutableState<String>,
) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Enabled from the history state that the web view client keeps up to date.
            TextButton(
                onClick = { browserScreenWebView(webViewState)?.goBack() },
                modifier = Modifier.width(36.dp).semantics { contentDescription = "Back in website" },
                enabled = browserScreenCanGoBack(canGoBackState),
                contentPadding = PaddingValues(2.dp)
            ) { Text("\u2039") }
            // Typing only changes addressState; nothing loads until Go from the keyboard or the Go
            // button, both of which go through navigate.
            OutlinedTextField(
                value = browserScreenAddress(addressState),
                onValueChange = { setBrowserScreenAddress(addressState, it) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                shape = RoundedCornerShape(26.dp),
                textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { navigate(manager, addressState, browserErrorState, webViewState) }),
                trailingIcon = {
                    TextButton(
                        onClick = {
                            val view = browserScreenWebView(webViewState)
                            if (browserScreenLoading(loadingState)) view?.stopLoading() else view?.reload()
                        },
                        modifier = Modifier.width(42.dp).semantics {
                            // The description, like the symbol below, follows the loading state,
                            // so one button both stops and reloads.
                            contentDescription = if (browserScreenLoading(loadingState)) "Stop loading" else "Reload website"
                        },
                        contentPadding = PaddingValues(2.dp)
                    ) {
                        Text(if (browserScreenLoading(loadingState)) "\u00d7" else "\u21bb", fontSize = 25.sp)
                    }
                }
            )
            TextButton(
                onClick = { navigate(manager, addressState, browserErrorState, webViewState) },
                contentPadding = PaddingValues(4.dp)
            ) { Text("Go") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Enabled from the forward-history state that the web view client keeps up to date.
            TextButton(
                onClick = { browserScreenWebView(webViewState)?.goForward() },
                enabled = browserScreenCanGoForward(canGoForwardState),
                contentPadding = PaddingValues(4.dp)
            ) { Text("\u203a") }
            Text(
                "Website browser", Modifier.weight(1f), color = muted, overflow = TextOverflow.Ellipsis,
                maxLines = 1, fontSize = 10.sp
            )
            // When mangaHubRecovery is set, the verify button is enabled only if nothing is loading,
            // no error is showing and the controller is not busy. Otherwise the detect
            // controls appear only for sources that SourceCatalog.nativeAllowed accepts.
            if (mangaHubRecovery) {
                // Passing true as verify is what lets detect run its verification branch in
                // recovery mode.
                TextButton(
                    onClick = {
                        manager.clearFocus()
                        detect(controller, mangaHubScript, mangaFireScript, sourceDetectorScript, loadingState, browserErrorState, currentUrlState, addressState, browserScreenWebView(webViewState), true)
                    },
                    enabled = !browserScreenLoading(loadingState) &&
                            browserScreenError(browserErrorState).isBlank() && !controller.busy,
                    contentPadding = PaddingValues(5.dp)
                ) { Text("Verify chapter") }
            } else if (SourceCatalog.nativeAllowed(browserScreenCurrentUrl(currentUrlState))) {
                // The help button only posts a notice and does not touch the page.
                IconButton(
                    onClick = { controller.showNotice("Open a manga title or public chapter, then tap Detect manga.") },
                    modifier = Modifier.size(36.dp).semantics { contentDescription = "Manga detection help" }
                ) { Icon(imageVector = Icons.Rounded.Info, contentDescription = null) }
                // Unlike the verify button, this one checks only the loading state, so it stays
                // usable while an error is showing or the controller is busy.
                TextButton(
                    onClick = {
                        manager.clearFocus()
                        detect(controller, mangaHubScript, mangaFireScript, sourceDetectorScript, loadingState, browserErrorState, currentUrlState, addressState, browserScreenWebView(webViewState), true)
                    },
                    enabled = !browserScreenLoading(loadingState),
                    contentPadding = PaddingValues(5.dp)
                ) { Text("Detect") }
            }
        }
    }
}

/**
 * Builds the web view used by the browser screen. JavaScript and DOM storage are on so injected
 * scripts and sites can run; a fixed mobile user agent is sent; file and content access,
 * script-opened windows and multiple windows are off, mixed content is never allowed and safe
 * browsing is on. Cookies are accepted through the process-wide CookieManager, while third-party
 * cookies are refused for this view.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createBrowserWebView(
    controller: MangaAppController,
    progressState: MutableIntState,
    loadingState: MutableState<Boolean>,
    addressState: MutableState<String>,
    currentUrlState: MutableState<String>,
    browserErrorState: MutableState<String>,
    canGoBackState: MutableState<Boolean>,
    canGoForwardState: MutableState<Boolean>,
    pageLoadState: MutableIntState,
    mangaHubScript: String?,
    mangaFireScript: String,
    sourceDetectorScript: String,
    webViewState: MutableState<SourceReaderWebView?>,
    context: Context,
): SourceReaderWebView = SourceReaderWebView(context).apply {
    setBackgroundColor(android.graphics.Color.rgb(17, 19, 18))
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.userAgentString = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36"
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.javaScriptCanOpenWindowsAutomatically = false
    settings.setSupportMultipleWindows(false)
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    settings.safeBrowsingEnabled = true
    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
    // Progress arrives through the chrome client; loading, address, URL, error, history and
    // load-count updates go through the web view client, which receives the same state holders as
    // this screen.
    webChromeClient = BrowserChromeClient(progressState)
    webViewClient = BrowserWebViewClient(
        this,
        controller,
        loadingState,
        addressState,
        currentUrlState,
        browserErrorState,
        canGoBackState,
        canGoForwardState,
        pageLoadState,
        mangaHubScript,
        mangaFireScript,
        sourceDetectorScript
    )
    // Publishing the view here starts the effects keyed on webViewState, including the
    // pending-navigation load.
    webViewState.value = this
    // The initial load is skipped when a navigation is pending, since the navigation effect loads
    // that URL once the view is published; otherwise the saved browserUrl or the default address
    // is opened.
    if (controller.browserNavigationUrl == null) {
        loadUrl(controller.browserUrl.ifBlank { "https://asurascans.com/" })
    }
}

// Top bar of the chapter reader: back, title and source line, reload or stop,
// an optional save action, a details action and an options menu.
@Composable
internal fun SourceReaderToolbar(
    onBack: () -> Unit,
    onReload: () -> Unit,
    isLoading: Boolean,
    onSave: (() -> Unit)?,
    onDetails: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onCopyChapterLink: () -> Unit,
    showAdvanced: Boolean,
    title: String,
    sourceName: String,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.semantics { contentDescription = "Back to library" },
        ) {
            Text(text = "←", color = textPrimary, fontSize = 24.sp)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "$sourceName · MangaHub reader",
                color = muted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The caller decides whether this tap stops or reloads; isLoading only selects the label
        // and symbol.
        IconButton(
            onClick = onReload,
            modifier = Modifier.semantics {
                contentDescription = if (isLoading) "Stop loading" else "Reload chapter"
            },
        ) {
            Text(text = if (isLoading) "×" else "↻", color = orange, fontSize = 23.sp)
        }
        // The save button exists only when a save callback is supplied.
        if (onSave != null) {
            IconButton(
                onClick = onSave,
                modifier = Modifier.semantics { contentDescription = "Save chapter position" },
            ) {
                Text(text = "saved", color = muted, fontSize = 10.sp)
            }
        }
        IconButton(onClick = onDetails) {
            Text(text = "Details", color = textPrimary, fontSize = 10.sp)
        }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { menuExpanded = true },
                modifier = Modifier.semantics { contentDescription = "Chapter reader options" },
            ) {
                Text("⋮", color = textPrimary, fontSize = 24.sp)
            }
            // The menu's open state is local to this toolbar and is cleared before each item's
            // callback runs.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                DropdownMenuItem(
                    text = { Text("Open in browser") },
                    onClick = {
                        menuExpanded = false
                        onOpenInBrowser()
                    },
                )
                // Without showAdvanced, onCopyChapterLink can never be called from here.
                if (showAdvanced) {
                    DropdownMenuItem(
                        text = { Text("Copy chapter link") },
                        onClick = {
                            menuExpanded = false
                            onCopyChapterLink()
                        },
                    )
                }
            }
        }
    }
}
