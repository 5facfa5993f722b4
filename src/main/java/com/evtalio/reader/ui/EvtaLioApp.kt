/*
 * Builds the app's Compose shell: a theme and cover-loading environment around either the
 * registration gate or the signed-in screens, then a tabbed scaffold with Home, Library and the
 * dialogs they open. SignedInApp owns the current destination as a saved string and picks one
 * screen per composition: the reader first, then the source browser, then the tab. Home and
 * Library read one shared LibraryDisplaySnapshot and report long-pressed entries upward through a
 * callback, so a single options dialog serves both. Source shortcuts on Home and the All sources
 * sheet share one saved order, and Home reloads it whenever the sheet closes. Most actions go to
 * MangaAppController, whose fields also drive which dialogs appear.
 */
package com.evtalio.reader.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalio.reader.AppSetupPreferences
import com.evtalio.reader.AppSetupStatus
import com.evtalio.reader.LibraryCardDisplay
import com.evtalio.reader.LibraryDisplaySnapshot
import com.evtalio.reader.LibraryEntry
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaSourceOrder
import com.evtalio.reader.MangaSourceOrderPreferences
import com.evtalio.reader.MangaTitle
import com.evtalio.reader.R
import com.evtalio.reader.ReaderResumePlace
import com.evtalio.reader.SourceCatalog
import com.evtalio.reader.SourceSite
import com.evtalio.reader.ui.ComposableSingletonsEvtaLioAppKt as S
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * The order here is the navigation bar order, and each label doubles as a destination value
 * compared in SignedInApp and TabIcon, so renaming a tab means changing those string comparisons
 * too.
 */
private val tabs = listOf("Home", "Library", "Anime", "Downloads", "Account")

@Composable
fun EvtaLioApp(app: MangaAppController) {
    // The cover environment is provided above both the registration gate and the signed-in app, so
    // every MangaImage below reads the same owner, API base, connectivity and fallback pages.
    EvtaLioTheme {
        // A complete download's first saved page stands in for a cover that cannot load.
        val downloadedPages = remember(app.downloads) { downloadCoverPages(app.downloads) }
        // Rebuilt on every recomposition from current controller fields; only the download-derived
        // page map is cached, and it recomputes only when app.downloads changes identity.
        val covers = MangaCoverEnvironment(app.libraryOwner, app.apiBase, app.hasInternet, downloadedPages)
        CompositionLocalProvider(LocalMangaCoverEnvironment provides covers) {
            Surface(Modifier.fillMaxSize(), color = ink) {
                // With no account nothing but the registration gate is composed, so none of the
                // signed-in effects, such as library refresh loops or setup prompts, run before
                // sign-in.
                if (app.account == null) RegistrationGate(app) else SignedInApp(app)
            }
        }
    }
}

@Composable
private fun SignedInApp(app: MangaAppController) {
    val context = LocalContext.current
    // Offline starts open Downloads.
    val destination = rememberSaveable { mutableStateOf(if (app.hasInternet) "Home" else "Downloads") }
    val snackbar = remember { SnackbarHostState() }
    var optionsEntry by remember { mutableStateOf<LibraryEntry?>(null) }
    // Restarts whenever the browser target or source reader visibility changes, handing the
    // destination state over so navigation can switch screens from outside the bar.
    LaunchedEffect(app.browserNavigationUrl, app.sourceReaderVisible) { browseIfNavigated(app, destination) }
    LaunchedEffect(app.notice) { showNoticeSnackbar(app, snackbar) }
    // One snapshot is shared by Home and Library so both show the same sorted and filtered cards.
    val display = rememberLibraryDisplay(app.library, app.libraryOwner)
    // Update handling is held back while a chapter is open so it does not interrupt reading.
    AppUpdateCoordinator(app, eligible = !app.readerOpen)
    // Back returns to Home from any other tab; it is disabled on Home so the system can handle
    // back, in the reader whose own handling applies, and on Browse, which is not a tab and has
    // its own exit callback below.
    BackHandler(enabled = !app.readerOpen && destination.value != "Home" && destination.value != "Browse") {
        destination.value = "Home"
    }

    // Setup checklist: shown once automatically after sign-in, or from Account → App setup.
    val setupPreferences = remember { AppSetupPreferences(context) }
    // Read from preferences once per composition lifetime; later changes go through this state
    // rather than re-reading the file.
    val setupSeen = remember { mutableStateOf(setupPreferences.seen) }
    val automaticSetup = rememberSaveable { mutableStateOf(false) }
    val notificationsAllowed = rememberNotificationAccess()
    val setupStatus = AppSetupStatus(notificationsAllowed, app.releaseAlertSettings.autoRefresh, app.releaseAlertSettings.enabled)
    // The automatic setup checklist may only appear when nothing else claims the screen: no open
    // reader, no options dialog from a long press or notification, and no pending resume choice.
    // For example, a long press sets optionsEntry, so setupSafe turns false until that dialog is
    // dismissed.
    val setupSafe = !app.readerOpen && optionsEntry == null && app.notificationLibraryEntry == null && app.readerResumeChoice == null
    // Keyed on the account, status, safety flag and request flag so the prompt is re-evaluated
    // whenever any of them changes, including after switching accounts.
    LaunchedEffect(app.account?.id, setupStatus, setupSafe, app.notificationSetupWanted) {
        applySetupPrompt(setupStatus, setupPreferences, setupSafe, app, setupSeen, automaticSetup)
    }

    val sourceReader = app.sourceReaderVisible
    Scaffold(
        containerColor = ink,
        snackbarHost = { NoticeSnackbarHost(snackbar) },
        bottomBar = {
            if (!app.readerOpen && !sourceReader) {
                NavigationBar(containerColor = panel) {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = destination.value == tab,
                            onClick = { destination.value = tab },
                            icon = { TabIcon(tab) },
                            label = { Text(tab, fontSize = 11.sp) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order sets priority: an open reader covers everything, then the source reader
            // or Browse destination, then the selected tab, and anything unmatched, including
            // Home, falls through to HomeScreen.
            when {
                app.readerOpen -> ReaderTab(app) { destination.value = "Home" }
                sourceReader || destination.value == "Browse" -> BrowserScreen(app) {
                    // Leaving the browser lands on Library rather than Home, after the
                    // controller's fallback for closing the source reader.
                    app.leaveSourceReaderFallback()
                    destination.value = "Library"
                }
                destination.value == "Library" -> LibraryScreen(app, display) { optionsEntry = it }
                destination.value == "Anime" -> AnimeTab(app)
                destination.value == "Downloads" -> DownloadsTab(app)
                destination.value == "Account" -> AccountTab(app)
                else -> HomeScreen(app, display, onOpenLibrary = { destination.value = "Library" }) { optionsEntry = it }
            }
        }
    }

    (optionsEntry ?: app.notificationLibraryEntry)?.let { entry ->
        EntryDialog(app, entry) {
            optionsEntry = null
            app.dismissNotificationLibraryEntry()
        }
    }
    // Shown whenever the controller holds a resume choice; each row resolves it by picking the
    // device or the account position.
    app.readerResumeChoice?.let { choice ->
        AlertDialog(
            onDismissRequest = remember(app) { DismissReaderResumeChoiceAction(app) },
            confirmButton = {
                TextButton(remember(app) { DismissReaderResumeChoiceSecondaryAction(app) }, content = S.resumeChoiceCancelLabel)
            },
            title = S.resumeChoiceTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ResumeChoiceRow("This phone", choice.device) { app.chooseReaderResume(useDevice = true) }
                    ResumeChoiceRow("EvtaLio account", choice.account) { app.chooseReaderResume(useDevice = false) }
                }
            },
        )
    }
    if (app.migrationVisible) SourceMigrationDialog(app)
    // Either the automatic prompt or an explicit request from Account opens the checklist; closing
    // resets both so it stays closed until one is raised again.
    if (automaticSetup.value || app.setupChecklistRequested) {
        AppSetupDialog(app) {
            automaticSetup.value = false
            app.closeSetupChecklist()
        }
    }
    SupportDialogs(app)
}

@Composable
private fun TabIcon(tab: String) {
    val modifier = Modifier.size(22.dp)
    // Account and any other unknown label fall to the else branch, so a new tab added to tabs
    // shows the account icon until given its own case.
    when (tab) {
        "Home" -> Icon(Icons.Default.Home, null, modifier)
        "Library" -> Icon(painterResource(R.drawable.ic_library_grid), null, modifier)
        "Anime" -> Icon(painterResource(R.drawable.ic_anime_play), null, modifier)
        "Downloads" -> Icon(Icons.Default.Download, null, modifier)
        else -> Icon(painterResource(R.drawable.ic_account_outline), null, modifier)
    }
}

// Tab screens that other parts of the app supply; each is swapped in here by one line.
@Composable
private fun ReaderTab(app: MangaAppController, onGoHome: () -> Unit) {
    ReaderScreen(app, onGoHome)
}

@Composable
private fun AnimeTab(app: MangaAppController) {
    AnimeScreen(app)
}

@Composable
private fun DownloadsTab(app: MangaAppController) {
    DownloadsScreen(app)
}

@Composable
private fun AccountTab(app: MangaAppController) {
    AccountScreen(app)
}

@Composable
private fun ResumeChoiceRow(label: String, place: ReaderResumePlace, onClick: () -> Unit) {
    HeroCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(label, fontWeight = FontWeight.Bold, color = cream)
        // A blank chapter title shows the generic word Chapter instead of an empty line.
        Text(place.chapterTitle.ifBlank { "Chapter" }, color = muted, fontSize = 13.sp)
        // The stored page is zero-based and the offset is a fraction of the page height, so page 4
        // with offset 0.456 reads "Page 5 · 45% down the page"; toInt truncates rather than
        // rounds.
        Text("Page ${place.page + 1} · ${(place.offset * 100).toInt()}% down the page", color = muted, fontSize = 12.sp)
    }
}

/** A rounded panel-coloured card holding a padded column. */
@Composable
fun HeroCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = panel),
    ) {
        // Every HeroCard child gets 12dp padding and 4dp gaps, so callers pass bare Text lines
        // without their own spacing.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

// ---------------------------------------------------------------------------------------------
// Home

/** An address or bare domain opens as a website; anything else becomes a web search. */
internal fun homeSearchUrl(text: String): String {
    // Trimming first means a pasted address with surrounding spaces still counts as an address,
    // since the space test runs on the trimmed value.
    val value = text.trim()
    return when {
        value.startsWith("https://") || value.startsWith("http://") -> value
        ' ' !in value && '.' in value -> "https://$value"
        else -> "https://duckduckgo.com/?q=" + URLEncoder.encode(value, "UTF-8")
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeScreen(
    app: MangaAppController,
    display: LibraryDisplaySnapshot,
    onOpenLibrary: () -> Unit,
    onEntryOptions: (LibraryEntry) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by rememberSaveable { mutableStateOf("") }
    var sourcesOpen by rememberSaveable { mutableStateOf(false) }
    var recentOpen by rememberSaveable { mutableStateOf(false) }
    var aboutOpen by remember { mutableStateOf(false) }
    // A plain remember, not saveable, so a rotation mid-refresh does not leave the indicator stuck
    // on.
    val manualRefreshing = remember { mutableStateOf(false) }
    val orderPreferences = remember { MangaSourceOrderPreferences(context) }
    // A counter bumped when the sources sheet closes; it is a key to the two remembers below,
    // forcing both personal sites and the saved order to be re-read.
    var orderVersion by remember { mutableStateOf(0) }
    // Also keyed on the library owner so switching accounts drops the previous account's personal
    // shortcuts.
    val personal = remember(app.libraryOwner, orderVersion) { app.cachedPersonalSites() }
    val sources = remember(personal, orderVersion) { orderPreferences.read(SourceCatalog.entries + personal) }
    // Captured once per display snapshot so the "ago" labels stay fixed between snapshots instead
    // of shifting on each recomposition.
    val now = remember(display) { System.currentTimeMillis() }
    // The swipe handler below is installed with pointerInput(Unit) and never restarts, so it reads
    // the callback through this updated state to always call the current one.
    val openLibrary = rememberUpdatedState(onOpenLibrary)

    // The full recent list replaces the whole Home screen, and the early return also skips the
    // sources sheet and about dialog until the list is closed.
    if (recentOpen) {
        RecentReadingList(app, display.recent, now) { recentOpen = false }
        return
    }
    // A blank query does nothing here, matching the disabled Go button, so the keyboard Go action
    // cannot open an empty search.
    val go = { if (query.isNotBlank()) app.requestBrowser(homeSearchUrl(query)) }
    PullToRefreshBox(
        isRefreshing = manualRefreshing.value,
        onRefresh = {
            manualRefreshing.value = true
            app.requestHomeLibraryRefresh()
            scope.launch { clearManualRefreshAfterDelay(manualRefreshing) }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Home previews only the first five recent titles; the header opens the full list.
        val recent = display.recent.take(5)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(key = "brand") {
                // Tapping the brand opens the about dialog.
                BrandLockup(Modifier.padding(start = 18.dp, top = 14.dp).clickable { aboutOpen = true }, tagline = "Browse. Bookmark. Read.")
            }
            item(key = "search") {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                    placeholder = S.homeSearchPlaceholder,
                    leadingIcon = S.homeSearchIcon,
                    trailingIcon = { TextButton(onClick = go, enabled = query.isNotBlank(), content = S.homeSearchGoLabel) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { go() }),
                    shape = RoundedCornerShape(16.dp),
                )
            }
            item(key = "update") { HomeAppUpdateBanner(app, Modifier.padding(horizontal = 14.dp)) }
            item(key = "sources") {
                SectionHeader("Sources") { sourcesOpen = true }
                // Only the first eight shortcuts in the saved order appear, matching the homeCount
                // of 8 the order editor is given.
                SourceShortcuts(sources.take(8)) { app.requestBrowser(it.url) }
            }
            item(key = "library") {
                SectionHeader("My library", onOpenLibrary)
                val cards = display.home.take(8)
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp)
                        .pointerInput(Unit, homeScreenSwipeHandler(openLibrary)),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The empty hint shows alongside an otherwise empty column, so the swipe area
                    // stays in place with no cards.
                    if (cards.isEmpty()) {
                        Text("Titles you add from a source appear here.", color = muted, fontSize = 13.sp)
                    }
                    // Rows of four keep a fixed grid, e.g. six cards make one row of four and one
                    // of two.
                    cards.chunked(4).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { card -> LibraryCard(app, card, Modifier.weight(1f), onEntryOptions) }
                            // Filler spacers take the missing slots so a short last row keeps the
                            // same card width; with two cards, two spacers are added and each card
                            // stays a quarter wide.
                            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
            item(key = "recent-header") { SectionHeader("Recently read") { recentOpen = true } }
            if (recent.isEmpty()) {
                // Empty and non-empty cases use different keys, so the list never holds both.
                item(key = "recent-empty", content = S.recentEmptyText)
            } else {
                items(
                    recent.size,
                    key = HomeScreenKeyLookup({ "recent:" + (it as LibraryCardDisplay).entry.manga.id }, recent),
                    contentType = HomeScreenContentTypeLookup({ "recent" }, recent),
                ) { index -> HomeScreenItemContent(recent, now, app, index) }
            }
            item(key = "end") { Spacer(Modifier.height(18.dp)) }
        }
    }
    if (sourcesOpen) {
        // Closing the sheet bumps orderVersion, which makes Home re-read personal sites and the
        // saved order, picking up any additions, removals or reordering done in the sheet.
        AllSourcesSheet(app, orderPreferences, personal) {
            sourcesOpen = false
            orderVersion++
        }
    }
    if (aboutOpen) AboutDialog { aboutOpen = false }
}

@Composable
private fun SectionHeader(title: String, onViewAll: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = cream, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        TextButton(onClick = onViewAll, content = S.viewAllLabel)
    }
}

@Composable
private fun SourceShortcuts(sites: List<SourceSite>, onOpen: (SourceSite) -> Unit) {
    Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sites.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { site ->
                    Column(
                        Modifier.weight(1f).clickable { onOpen(site) }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.size(46.dp).background(Color(site.color), RoundedCornerShape(14.dp)),
                            contentAlignment = Alignment.Center,
                        ) { Text(site.letter, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp) }
                        Text(site.shortLabel, color = muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** A cover card: tap opens the title, holding it opens Library options; NEW opens the new chapter. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LibraryCard(
    app: MangaAppController,
    card: LibraryCardDisplay,
    modifier: Modifier,
    onOptions: (LibraryEntry) -> Unit,
    showMenu: Boolean = false,
) {
    val manga = card.entry.manga
    // Tap opens the title and a long press hands the entry to the options callback, which Home and
    // Library both route to the single dialog in SignedInApp.
    Column(modifier.combinedClickable(onLongClick = { onOptions(card.entry) }, onClick = { app.openEntry(manga.id) })) {
        Box {
            // A width-filled cover at aspect 0.7, so its height follows the card's share of the
            // row.
            MangaImage(manga.coverUrl, manga.url, Modifier.fillMaxWidth().aspectRatio(0.7f), manga.title, mangaId = manga.id)
            // The badge sits in the Box over the cover's top-left corner.
            if (card.newChapter != null) {
                Text(
                    "NEW", Modifier.padding(4.dp).background(orange, RoundedCornerShape(6.dp)).padding(horizontal = 5.dp),
                    color = ink, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                manga.title, Modifier.weight(1f), color = cream, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                fontWeight = if (card.newChapter != null) FontWeight.Bold else FontWeight.Normal,
            )
            // Only the Library grid passes showMenu; Home cards rely on the long press alone.
            if (showMenu) {
                Text("⋮", Modifier.clickable { onOptions(card.entry) }.padding(horizontal = 6.dp), color = muted, fontSize = 18.sp)
            }
        }
        if (card.newChapter != null) {
            // This inner clickable takes taps within the label, so tapping it opens the new
            // chapter while taps elsewhere on the card open the title.
            Text(
                card.chapterLabel, Modifier.clickable { app.openNewChapter(manga.id) }, color = orange,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Text(card.resumeLabel, color = muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One Recently read row: cover, title, saved chapter, source and how long ago. */
@Composable
internal fun RecentReadingRow(card: LibraryCardDisplay, nowMillis: Long, onClick: () -> Unit) {
    val manga = card.entry.manga
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same 0.7 cover ratio as the grid cards, shrunk to a 46dp thumbnail.
        MangaImage(manga.coverUrl, manga.url, Modifier.width(46.dp).aspectRatio(0.7f), manga.title, RoundedCornerShape(8.dp), mangaId = manga.id)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(manga.title, color = cream, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(card.resumeLabel, color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Combines the title's source with a relative time worked out by readAgo against the
            // caller's fixed clock.
            Text("${manga.source} · ${readAgo(card.lastReadAt, nowMillis)}", color = muted, fontSize = 11.sp, maxLines = 1)
        }
    }
}

private fun readAgo(at: Long, now: Long): String {
    // Whole minutes, truncated; a last-read time in the future gives a negative difference, which
    // is clamped to zero and reads "just now".
    val minutes = ((now - at) / 60_000L).coerceAtLeast(0L)
    // Each unit truncates: 59 minutes is "59 min ago", 90 is "1 h ago", 1439 is "23 h ago" and
    // 3000 is "2 d ago".
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 60 * 24 -> "${minutes / 60} h ago"
        else -> "${minutes / (60 * 24)} d ago"
    }
}

@Composable
private fun RecentReadingList(app: MangaAppController, recent: List<LibraryCardDisplay>, now: Long, onBack: () -> Unit) {
    // Back here closes the list and returns to Home instead of leaving the Home destination.
    BackHandler(onBack = onBack)
    // The row content is rebuilt only when the list, clock or controller changes, rather than on
    // every recomposition.
    val rows = remember(recent, now, app) { RecentReadingItemContent(recent, now, app) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = S.backChevronLabel)
            Text("Recently read", color = cream, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // With no titles the empty text shows and the items call below adds zero rows.
            if (recent.isEmpty()) item(content = S.recentEmptyText)
            items(recent.size, key = { recent[it].entry.manga.id }, contentType = RecentReadingContentType({ "recent" }, recent), itemContent = rows.content)
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Sources → View All

/** Saves (address) or removes (remove, a shortcut id) a personal website shortcut, then clears the field. */
internal fun allSourcesSheetChange(
    changeSource: suspend (String, String) -> Unit,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    targetUrl: MutableState<String>,
    error: MutableState<String>,
    address: String?,
    remove: String?,
) {
    // Both flags change before the coroutine starts, so the Save button disables and an earlier
    // error disappears in the same frame as the tap.
    saving.value = true
    error.value = ""
    scope.launch {
        try {
            // Absent arguments travel as empty strings; the sheet's change function turns blanks
            // back into null before calling the controller.
            changeSource(address.orEmpty(), remove.orEmpty())
            // The field is cleared only after a successful save; removals and failures leave what
            // was typed in place.
            if (address != null) targetUrl.value = ""
        } catch (e: CancellationException) {
            // Cancellation, such as when the sheet leaves composition and its scope is cancelled,
            // is rethrown so it is not reported as a save error.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "The source could not be saved."
        } finally {
            // Runs on success, failure and cancellation, so the Save button always re-enables.
            saving.value = false
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AllSourcesSheet(
    app: MangaAppController,
    orderPreferences: MangaSourceOrderPreferences,
    cachedPersonal: List<SourceSite>,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    val targetUrl = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Starts from the cached list for an immediate first frame, then the effect below replaces it
    // with the account's current list.
    var personal by remember { mutableStateOf(cachedPersonal) }
    var reorderIds by remember { mutableStateOf<List<String>?>(null) }
    // A failed fetch is ignored and the cached list stays on screen.
    LaunchedEffect(app.libraryOwner) { runCatching { app.accountSites() }.onSuccess { personal = it } }
    val catalog = SourceCatalog.entries + personal
    // Re-read when personal sites change or reorder mode ends, so a saved order shows as soon as
    // Done sets reorderIds back to null.
    val sites = remember(personal, reorderIds) { orderPreferences.read(catalog) }
    val change: suspend (String, String) -> Unit = { address, remove ->
        personal = app.accountSites(address.ifBlank { null }, remove.ifBlank { null })
    }
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = panel) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("All sources", Modifier.weight(1f), color = cream, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // Copied into a local val because the delegated state property cannot be
                // smart-cast after the null check.
                val ids = reorderIds
                if (ids == null) {
                    // Reorder mode starts from a snapshot of the current displayed order; the
                    // editor then works only on this id list.
                    TextButton(onClick = { reorderIds = sites.map { it.id } }, content = S.reorderLabel)
                    TextButton(onClick = onClose, content = S.closeSourcesLabel)
                } else {
                    TextButton(onClick = { reorderIds = null }, content = S.cancelReorderLabel)
                    TextButton(onClick = {
                        orderPreferences.save(MangaSourceOrder.resolve(ids, catalog))
                        reorderIds = null
                    }, content = S.doneReorderLabel)
                }
            }
            val ids = reorderIds
            if (ids != null) {
                Box(Modifier.fillMaxWidth().height(520.dp)) {
                    SourceOrderEditor(ids, homeCount = 8, catalog = catalog) { reorderIds = it }
                }
                // In reorder mode the editor is the only content; the address field and site list
                // are skipped until reordering ends.
                return@Column
            }
            OutlinedTextField(
                value = targetUrl.value,
                onValueChange = { targetUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = S.websiteAddressLabel,
                placeholder = S.websiteAddressPlaceholder,
                singleLine = true,
            )
            Row {
                TextButton(
                    onClick = { app.requestBrowser(homeSearchUrl(targetUrl.value)); onClose() },
                    enabled = targetUrl.value.isNotBlank(),
                    content = S.openWebsiteLabel,
                )
                TextButton(
                    onClick = { allSourcesSheetChange(change, scope, saving, targetUrl, error, targetUrl.value.trim(), null) },
                    enabled = targetUrl.value.isNotBlank() && !saving.value,
                    content = S.saveSourceLabel,
                )
            }
            if (error.value.isNotBlank()) Text(error.value, color = orange, fontSize = 12.sp)
            val personalRow = remember(personal, change, scope) { AllSourcesSheetItem(personal, change, scope, targetUrl, saving, error) }
            // A fixed height gives the lazy list bounded room inside the sheet's column.
            LazyColumn(Modifier.fillMaxWidth().height(420.dp)) {
                // Tapping any site opens it in the browser and closes the sheet.
                items(sites, key = { it.id }) { site ->
                    Row(
                        Modifier.fillMaxWidth().clickable { app.requestBrowser(site.url); onClose() }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(30.dp).background(Color(site.color), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                            Text(site.letter, color = Color.White, fontWeight = FontWeight.Bold)
                        }
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(site.name, color = cream)
                            Text(site.statusLabel, color = muted, fontSize = 11.sp)
                        }
                    }
                }
                if (personal.isNotEmpty()) {
                    // Personal sites are part of the catalog passed to read, so their ids can also
                    // appear in the list above; the "personal:" key prefix keeps keys unique in
                    // this LazyColumn.
                    item(key = "personal-divider", content = S.personalSourcesDivider)
                    items(
                        personal.size,
                        key = { "personal:" + personal[it].id },
                        contentType = AllSourcesSheetContentTypeLookup({ "personal" }, personal),
                    ) { index -> personalRow(this, index) }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Library

private val shelves = listOf("All", "Reading", "Paused", "Plan", "Completed")
/**
 * The first entry is the default, and the selected label itself is passed to display.library
 * together with the shelf.
 */
private val sorts = listOf("Latest updates", "Recently read", "Title A–Z")

@Composable
private fun LibraryScreen(app: MangaAppController, display: LibraryDisplaySnapshot, onEntryOptions: (LibraryEntry) -> Unit) {
    var shelf by rememberSaveable { mutableStateOf("All") }
    var sort by rememberSaveable { mutableStateOf(sorts.first()) }
    var sortMenu by remember { mutableStateOf(false) }
    // Checks for new chapters on opening and periodically while the Library is shown.
    LaunchedEffect(app.libraryOwner) {
        while (true) {
            app.refreshLibraryUpdates()
            delay(MangaAppController.LIBRARY_CHECK_INTERVAL_MS)
        }
    }
    // Recomputed on each recomposition from the shared snapshot with the current shelf and sort.
    val cards = display.library(shelf, sort)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Library", Modifier.weight(1f), color = cream, fontWeight = FontWeight.Bold, fontSize = 22.sp)
            Box {
                TextButton(onClick = { sortMenu = true }) { Text(sort, fontSize = 12.sp) }
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    sorts.forEach { option ->
                        DropdownMenuItem(text = { Text(option) }, onClick = { sort = option; sortMenu = false })
                    }
                }
            }
        }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            shelves.forEach { option ->
                FilterChip(selected = shelf == option, onClick = { shelf = option }, label = { Text(option, fontSize = 12.sp) })
            }
        }
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A manual check passes force = true, unlike the periodic loop, and is disabled while
            // any check is running.
            TextButton(onClick = { app.refreshLibraryUpdates(force = true) }, enabled = !app.checkingLibraryUpdates) {
                Text("Check for new chapters")
            }
            if (app.checkingLibraryUpdates) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        }
        if (display.updating) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (cards.isEmpty()) {
            Text(
                if (shelf == "All") "Your library is empty. Add titles from a source on Home." else "No titles on this shelf.",
                Modifier.padding(18.dp), color = muted, fontSize = 13.sp,
            )
        }
        LazyVerticalGrid(
            GridCells.Adaptive(104.dp),
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(cards, key = { it.entry.manga.id }) { card -> LibraryCard(app, card, Modifier, onEntryOptions, showMenu = true) }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// Dialogs

/** Library options → Download all: the count, the saved share and an estimate before starting. */
@Composable
internal fun BulkDownloadDialog(controller: MangaAppController, manga: MangaTitle, onDismiss: () -> Unit) {
    // Locked chapters are excluded, so they count neither as available nor toward the remaining
    // total.
    val available = manga.chapters.filter { !it.locked }
    // Only fully completed downloads of this title count as saved; queued or partial ones do not
    // reduce the remaining count.
    val saved = controller.downloads.count { it.mangaId == manga.id && it.state == "complete" }
    // Clamped so more saved downloads than available chapters gives zero rather than a negative
    // count; e.g. 30 available and 12 saved leaves 18.
    val remaining = (available.size - saved).coerceAtLeast(0)
    // Re-estimated when the title or remaining count changes; a failed estimate leaves null, which
    // selects the fallback message.
    val estimate by produceState<Long?>(null, manga.id, remaining) {
        value = runCatching { controller.downloadStorageEstimate(manga.id, remaining) }.getOrNull()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { controller.downloadAllChapters(manga); onDismiss() },
                enabled = remaining > 0,
                content = S.startBulkDownloadLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.cancelBulkDownloadLabel) },
        title = S.bulkDownloadTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${available.size} available chapters · $saved saved on this device.")
                Text(
                    estimate?.let { "About ${it / (1024 * 1024)} MiB more for $remaining chapters." }
                        ?: "There is not enough saved data for an estimate yet.",
                    color = muted, fontSize = 13.sp,
                )
                Text("Chapters download in groups of 10, at most 2 at a time.", color = muted, fontSize = 12.sp)
            }
        },
    )
}

@Composable
private fun AboutDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = S.closeAboutLabel) },
        title = S.aboutTitle,
        text = S.aboutText,
    )
}
