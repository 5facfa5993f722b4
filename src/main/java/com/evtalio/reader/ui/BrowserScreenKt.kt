package com.evtalio.reader.ui

import android.content.Context
import androidx.activity.compose.BackHandler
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.evtalio.reader.LocalStore
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.SourceCatalog
import com.evtalio.reader.SourceReaderFallback
import com.evtalio.reader.stableId

/**
 * Browser screen: the address bar or the source reader toolbar, status rows, the page web view
 * and the detected-page panel. Loads the injected page scripts from the app assets.
 */
@Composable
fun BrowserScreen(app: MangaAppController, onBackToLibrary: () -> Unit) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val address = rememberSaveable { mutableStateOf(app.browserUrl.ifBlank { "https://asurascans.com/" }) }
    val currentUrl = remember {
        mutableStateOf(app.browserNavigationUrl ?: address.value)
    }
    val webViewState = remember { mutableStateOf<SourceReaderWebView?>(null) }
    val loading = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    val canGoBack = remember { mutableStateOf(false) }
    val pageReady = remember { mutableStateOf(false) }
    val browserError = remember { mutableStateOf("") }
    val pageIndex = remember { mutableIntStateOf(0) }

    val navigationUrl = app.browserNavigationUrl
    val visibleUrl = navigationUrl ?: currentUrl.value
    val sourceReader = app.sourceReaderFallback?.takeIf { app.requiresSourceReader(visibleUrl) }
    val readerToolbarHidden = remember(sourceReader) { mutableStateOf(false) }
    val hideWebsiteChrome = remember(sourceReader) { mutableStateOf(true) }
    val mangaHubRecovery = app.mangaHubDownloadRecoveryOpen
    val mangaHubReader = !mangaHubRecovery && sourceReader == null && app.canOpenMangaHubReader(visibleUrl)
    val sourceDetectorScript = remember { context.assets.open("source-detector.js").bufferedReader().use { it.readText() } }
    val mangaFireScript = remember { context.assets.open("mangafire-observer.js").bufferedReader().use { it.readText() } }
    val mangaHubScript = if (mangaHubRecovery) {
        remember { context.assets.open("mangahub-observer.js").bufferedReader().use { it.readText() } }
    } else {
        null
    }

    val captureSystemBack = sourceReader != null || canGoBack.value
    BackHandler(enabled = captureSystemBack) {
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

    LaunchedEffect(app.browserNavigationUrl, webViewState.value) {
        val url = app.browserNavigationUrl ?: return@LaunchedEffect
        val view = webViewState.value ?: return@LaunchedEffect
        val loadedUrl = view.url
        if (app.requiresSourceReader(url) && loadedUrl != null && loadedUrl.trimEnd(*charArrayOf('/')) == url.trimEnd(*charArrayOf('/'))) {
            address.value = loadedUrl
            currentUrl.value = loadedUrl
        } else {
            address.value = url
            currentUrl.value = url
            view.loadUrl(url)
        }
        app.acknowledgeBrowserNavigation()
    }
    LaunchedEffect(sourceReader, visibleUrl, webViewState.value, pageIndex.intValue, loading.value, browserError.value, hideWebsiteChrome.value) {
        val reader = sourceReader
        val visible = visibleUrl
        val webView = webViewState.value
        if (webView == null) {
            return@LaunchedEffect
        }
        val visibleChapter = reader?.chapter(reader.owner, reader.endpoint, visible)
        if (loading.value || browserError.value.isNotBlank() || reader == null || visibleChapter == null) {
            webView.closePosition()
            return@LaunchedEffect
        }
        // Only keep a reading position while the web view shows the chapter the reader expects.
        if (visibleChapter != SourceReaderFallback.chapterAt(webView.url ?: "")) {
            webView.closePosition()
            return@LaunchedEffect
        }
        val positionChapterId = stableId("${reader.owner}\n${reader.endpoint}\n${visibleChapter.url}")
        webView.closePosition()
        val recoveryScrollY = webView.setMangaHubLayout(hideWebsiteChrome.value)
        if (visibleChapter == SourceReaderFallback.chapterAt(webView.url ?: "")) {
            webView.openPosition(positionChapterId, recoveryScrollY)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            webViewState.value?.url?.let { app.updateBrowserAddress(it) }
            webViewState.value?.destroy()
            webViewState.value = null
        }
    }

    val libraryChanges = LocalStore.changes.collectAsState()
    val detected = if (sourceReader == null) {
        app.detected?.takeIf { it.url.trimEnd(*charArrayOf('/')) == currentUrl.value.trimEnd(*charArrayOf('/')) }
    } else {
        null
    }
    val lastFailure = sourceReader == null &&
        app.lastLoadFailure?.url?.substringBefore('?')?.trimEnd(*charArrayOf('/')) ==
        currentUrl.value.substringBefore('?').trimEnd(*charArrayOf('/'))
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
                readerContent(
                    address,
                    focusManager,
                    canGoBack,
                    webViewState,
                    browserError,
                    loading,
                    mangaHubRecovery,
                    app,
                    mangaHubScript,
                    pageReady,
                    mangaFireScript,
                    sourceDetectorScript,
                    currentUrl
                )
            }
        }
        detected?.title?.chapters?.takeIf { it.isNotEmpty() && app.migrationOriginal != null }?.let {
            TextButton(onClick = remember(app) { { app.useDetectedMigrationTarget() } }) {
                Text("Use Detected Site")
            }
        }
        if (sourceReader == null && !SourceCatalog.nativeAllowed(currentUrl.value)) {
            Text(SourceCatalog.forUrl(currentUrl.value)?.reason.orEmpty(), modifier = Modifier.padding(10.dp), color = muted, fontSize = 11.sp)
        }
        if (loading.value) {
            val fraction = remember {
                { (progress.intValue / 100f).coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(progress = fraction, modifier = Modifier.fillMaxWidth(), color = orange)
        }
        if (browserError.value.isNotBlank()) {
            Text(browserError.value, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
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
            val factory = remember(address, app, mangaHubScript) {
                { viewContext: Context ->
                    createReaderWebView(
                        app,
                        progress,
                        loading,
                        address,
                        currentUrl,
                        browserError,
                        canGoBack,
                        pageReady,
                        pageIndex,
                        mangaHubScript,
                        mangaFireScript,
                        sourceDetectorScript,
                        webViewState,
                        viewContext
                    )
                }
            }
            AndroidView(factory = factory, modifier = Modifier.fillMaxSize())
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
        if (!keyboardVisible && detected?.title != null && listOf("title", "chapter").contains(detected.kind)) {
            Surface(color = panel, shadowElevation = 10.dp) {
                detectedPageContent(detected, mangaHubReader, currentUrl, savedEntry, app, lastFailure)
            }
        }
    }
}
