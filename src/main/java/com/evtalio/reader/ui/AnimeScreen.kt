/*
 * Decides on each composition what the Anime tab shows: an open browse request replaces everything
 * with a provider screen; otherwise the three tabs are drawn with the details, player and
 * reconnect dialogs above them. Loading and bookmarking run in the composition's coroutine scope
 * and use the session snapshot that load stores. Most state is keyed on the account id and service
 * address captured at composition. Fetched sources and classics, and bookmark results, are applied
 * only after current confirms that both values and the snapshot still match.
 */
package com.evtalio.reader.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AnimeAccountScope
import com.evtalio.reader.AnimeCatalog
import com.evtalio.reader.AnimeCatalogPolicy
import com.evtalio.reader.AnimeClassic
import com.evtalio.reader.AnimeDirectoryProblem
import com.evtalio.reader.AnimeSourceCatalog
import com.evtalio.reader.AnimeSourceCatalogPolicy
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.ApiClient
import com.evtalio.reader.MangaAppController
import com.evtalio.reader.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Anime tab: Sources (the account's reviewed source directory; a source opens its own screen),
 * My Anime (the account's watchlist and history) and Free classics (reviewed public-domain films
 * with details, credits and the player). Every screen it opens closes when the account, the
 * service address or the phone's stored session changes.
 */
@Composable
fun AnimeScreen(app: MangaAppController) {
    // With no signed-in account, nothing is drawn. owner and endpoint are the values that current
    // later compares against.
    val account = app.account ?: return
    val owner = account.id
    val endpoint = app.apiBase
    val scope = rememberCoroutineScope()
    val uris = LocalUriHandler.current
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // These holders reset when owner or endpoint changes. problem, saving and reconnecting use
    // plain remember and keep their values across such a change.
    val session = remember(owner, endpoint) { mutableStateOf<AccountSessionSnapshot?>(null) }
    val sources = remember(owner, endpoint) { mutableStateOf<AnimeSourceCatalog?>(null) }
    val classics = remember(owner, endpoint) { mutableStateOf<AnimeCatalog?>(null) }
    val loading = remember(owner, endpoint) { mutableStateOf(false) }
    val problem = remember { mutableStateOf<AnimeDirectoryProblem?>(null) }
    val saving = remember { mutableStateOf<String?>(null) }
    var browse by remember(owner, endpoint) { mutableStateOf<AnimeSourceBrowseRequest?>(null) }
    var playing by remember(owner, endpoint) { mutableStateOf<AnimePlayRequest?>(null) }
    var details by remember(owner, endpoint) { mutableStateOf<AnimeClassic?>(null) }
    var reconnecting by remember { mutableStateOf(false) }
    // Returns true only when the account id and the service address still equal owner and endpoint
    // and the snapshot reports itself current. All three are checked when it is called, not when
    // it is defined.
    fun current(snapshot: AccountSessionSnapshot) = app.account?.id == owner && app.apiBase == endpoint && snapshot.isCurrent()

    // Loads the source directory and the classics catalog with this phone's session. No session
    // stored for the account asks for a reconnect, like an expired one.
    fun load() {
        // Only one load runs at a time: a call while loading is true returns at once. The finally
        // below clears the flag on success, failure, early return or cancellation.
        if (loading.value) return
        loading.value = true
        scope.launch {
            try {
                val snapshot = app.animeSession(owner, endpoint)
                // A missing session becomes the sign-in problem; return@launch still runs the
                // finally.
                if (snapshot == null) {
                    problem.value = AnimeDirectoryProblem.SIGN_IN
                    return@launch
                }
                // The snapshot is stored before the fetches, so bookmarking, browsing and playing
                // can use it even if a fetch below fails.
                session.value = snapshot
                val expected = AnimeAccountScope(owner, endpoint)
                // The two requests run one after the other, each with its own payload cap. If
                // either throws, neither result is stored and the catch records the problem.
                val directory = animeSourceCatalogResult(ApiClient().call(endpoint, "/anime/sources", token = snapshot.token, maxResponseBytes = AnimeSourceCatalogPolicy.MAX_PAYLOAD_BYTES), expected)
                val catalog = animeCatalogResult(ApiClient().call(endpoint, "/anime/classics", token = snapshot.token, maxResponseBytes = AnimeCatalogPolicy.MAX_PAYLOAD_BYTES), expected)
                // An answer that arrives after the account, the address or the session has changed
                // is discarded.
                if (current(snapshot)) {
                    sources.value = directory
                    classics.value = catalog
                    problem.value = null
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown ahead of the general catch, which would otherwise turn
                // it into a directory problem.
                throw error
            } catch (error: Exception) {
                problem.value = AnimeDirectoryProblem.from(error)
            } finally {
                loading.value = false
            }
        }
    }

    // Saves a classic to the Classics watchlist or removes it; the catalog changes once the
    // service acknowledges it.
    fun bookmark(item: AnimeClassic) {
        // Bookmarking needs the snapshot that load stores. saving holds the id of the one bookmark
        // in flight, so a tap on any classic is ignored until that request ends.
        val snapshot = session.value ?: return
        if (saving.value != null) return
        saving.value = item.id
        scope.launch {
            try {
                // The request asks for the opposite of the current state: for an unsaved item it
                // sends bookmarked true. The id is URI-encoded into the path.
                val reply = ApiClient().call(endpoint, "/anime/classics/${Uri.encode(item.id)}/bookmark", "PUT", JSONObject().put("bookmarked", !item.bookmarked), snapshot.token)
                // check throws IllegalStateException when the reply does not acknowledge this
                // owner, id and state. The general catch then reports it as a problem and the
                // catalog stays unchanged.
                check(AnimeCatalogPolicy.acknowledgeBookmark(reply, owner, item.id, !item.bookmarked))
                // The local catalog is updated from the acknowledged state instead of being
                // reloaded.
                if (current(snapshot)) classics.value = classics.value?.bookmark(item.id, !item.bookmarked)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                problem.value = AnimeDirectoryProblem.from(error)
            } finally {
                saving.value = null
            }
        }
    }

    // The effect runs once per owner and endpoint pair. A new pair also brings fresh loading and
    // session holders, so the guard in load does not block it.
    LaunchedEffect(owner, endpoint) { load() }

    browse?.let { request ->
        val source = request.source
        // A continue request's provider id takes precedence over the source's id.
        val provider = request.initialRequest?.providerId ?: source?.id
        val close = { browse = null }
        when {
            // The cases are checked in order: a source without the native player always opens the
            // browser screen, then the animeheaven provider, then any listed additional provider.
            // Each screen closes by clearing browse.
            source != null && !source.nativePlayer -> AnimeSourceBrowserScreen(source, { current(request.session) }, close)
            provider == "animeheaven" -> AnimeHeavenScreen(request.session, { current(request.session) }, request.initialRequest, close)
            provider != null && provider in AdditionalAnimePolicy.providers ->
                AdditionalAnimeScreen(provider, request.session, { current(request.session) }, request.initialRequest, close)
            else -> browse = null
        }
        // The return leaves out the tabs and every dialog while a browse request is open.
        return
    }

    Column(Modifier.fillMaxSize()) {
        // The tab index is saveable and has no key, so it survives recreation and account changes.
        TabRow(tab) {
            Tab(tab == 0, { tab = 0 }, text = { Text("Sources", fontSize = 13.sp) })
            Tab(tab == 1, { tab = 1 }, text = { Text("My Anime", fontSize = 13.sp) })
            Tab(tab == 2, { tab = 2 }, text = { Text("Free classics", fontSize = 13.sp) })
        }
        when (tab) {
            // The reconnect action is offered only when the problem allows it. A source tap does
            // nothing until load has stored a session.
            0 -> AnimeSourcesContent(
                sources.value,
                loading.value,
                problem.value?.message.orEmpty(),
                ::load,
                { source -> session.value?.let { browse = AnimeSourceBrowseRequest(source, it) } },
                if (problem.value?.canReconnect == true) ({ reconnecting = true }) else null,
            )
            // The library hands back a continue request, which opens with no source, so the
            // provider is taken from the request.
            1 -> AnimeLibraryScreen(owner, ::current) { request, snapshot -> browse = AnimeSourceBrowseRequest(null, snapshot, request) }
            else -> AnimeClassicsContent(classics.value, loading.value, saving.value, problem.value?.message.orEmpty(), ::load, { details = it }, ::bookmark) { item ->
                session.value?.let { playing = AnimePlayRequest(item, it) }
            }
        }
    }

    // Play from the details dialog closes it before opening the player, so on that path the two
    // dialogs never show together.
    details?.let { item ->
        AnimeClassicDetails(item, { uris.openUri(it) }, { details = null }) {
            details = null
            session.value?.let { playing = AnimePlayRequest(item, it) }
        }
    }
    // The player dialog checks current through the request's own snapshot, and dismissal clears
    // playing.
    playing?.let { request ->
        AnimePlayerDialog(
            request.item,
            { current(request.session) },
            { uris.openUri(request.item.rights.licenseUrl) },
            { uris.openUri(request.item.sourceUrl) },
            { playing = null },
        )
    }
    if (reconnecting) {
        // The third callback closes the dialog, clears the problem and loads again; the last one
        // only closes the dialog.
        AnimeReconnectDialog(
            account.email,
            { password -> app.reconnectAccount(owner, endpoint, password) },
            {
                reconnecting = false
                problem.value = null
                load()
            },
            { reconnecting = false },
        )
    }
}

/**
 * The search text and the saved-only filter live here and are saveable across recreation. The
 * visible list is recomputed only when catalog, query or the filter changes, and a null catalog
 * yields no items.
 */
@Composable
private fun AnimeClassicsContent(
    catalog: AnimeCatalog?,
    loading: Boolean,
    saving: String?,
    feedback: String,
    onRefresh: () -> Unit,
    onDetails: (AnimeClassic) -> Unit,
    onBookmark: (AnimeClassic) -> Unit,
    onPlay: (AnimeClassic) -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    var savedOnly by rememberSaveable { mutableStateOf(false) }
    val items = remember(catalog, query, savedOnly) { catalog?.search(query, savedOnly).orEmpty() }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Free classics", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                TextButton(onRefresh, enabled = !loading) { Text("Refresh", fontSize = 12.sp) }
            }
            // Every edit passes through AnimeCatalogPolicy.query before it is stored, so the field
            // shows what that function returns.
            OutlinedTextField(
                query,
                { query = AnimeCatalogPolicy.query(it) },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Search anime classics", fontSize = 13.sp) },
                shape = RoundedCornerShape(14.dp),
                trailingIcon = { if (query.isNotBlank()) TextButton({ query = "" }) { Text("Clear", fontSize = 11.sp) } },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!savedOnly, { savedOnly = false }, { Text("Discover", fontSize = 12.sp) })
                FilterChip(savedOnly, { savedOnly = true }, { Text("Classics watchlist", fontSize = 12.sp) })
            }
            if (feedback.isNotBlank()) Text(feedback, color = orange, fontSize = 12.sp, lineHeight = 18.sp)
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = orange)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Text(
                    "Streaming only · No video downloads. Bookmarks save a title, not a movie file or playback position.",
                    Modifier.padding(bottom = 8.dp),
                    color = muted,
                    fontSize = 11.sp,
                    lineHeight = 18.sp,
                )
                if (catalog != null && catalog.note.isNotBlank()) Text(catalog.note, color = muted, fontSize = 11.sp)
            }
            // The empty messages wait for a catalog; while it is null, the list shows only the
            // notice.
            if (items.isEmpty() && catalog != null) item {
                Text(if (savedOnly) "No saved classics yet." else "No matching classics.", fontSize = 16.sp)
            }
            // Each row is keyed by the classic's id. AnimeCatalogItemContent returns a row
            // function, which is called with this item scope and the index.
            items(items.size, key = { items[it].id }) { index ->
                AnimeCatalogItemContent(items, loading, saving, onDetails, onBookmark, onPlay)(this, index)
            }
        }
    }
}

/**
 * Draws a fixed play icon on a rounded ink-coloured box; no image of the title is loaded.
 */
@Composable
internal fun AnimeThumbnail(modifier: Modifier = Modifier) {
    Box(modifier.background(ink, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        Icon(painterResource(R.drawable.ic_anime_play), null, Modifier.size(35.dp), tint = green)
    }
}

/**
 * busy disables only the save button, so Details and Play stay enabled. The save label checks
 * saving first, then the bookmark state: Saving…, Saved or Save.
 */
@Composable
internal fun AnimeClassicCard(
    classic: AnimeClassic,
    busy: Boolean,
    saving: Boolean,
    onDetails: () -> Unit,
    onBookmark: () -> Unit,
    onPlay: () -> Unit,
) {
    Surface(shape = RoundedCornerShape(14.dp), color = panel) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AnimeThumbnail(Modifier.size(96.dp, 72.dp))
                Column(Modifier.weight(1f)) {
                    Text(classic.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("${classic.year} · ${classic.kindLabel} · ${classic.durationLabel}", color = muted, fontSize = 11.sp)
                    Text(classic.creator, color = muted, fontSize = 11.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onDetails) { Text("Details & credits", fontSize = 12.sp) }
                OutlinedButton(onBookmark, enabled = !busy) {
                    Text(if (saving) "Saving…" else if (classic.bookmarked) "Saved" else "Save", fontSize = 12.sp)
                }
                Button(onPlay) { Text("Play", fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Both links go through open with the classic's own addresses, and Play leaves it to the caller
 * whether to close the dialog.
 */
@Composable
private fun AnimeClassicDetails(item: AnimeClassic, open: (String) -> Unit, onDismiss: () -> Unit, onPlay: () -> Unit) {
    Dialog(onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = panel) {
            LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Text(item.title, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                    Text("${item.originalTitle} · ${item.year} · ${item.kindLabel} · ${item.durationLabel}", color = muted, fontSize = 12.sp)
                }
                item { Text(item.description, fontSize = 13.sp, lineHeight = 20.sp) }
                item { Text("Creator & rights", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
                item {
                    Text(item.creator, fontSize = 13.sp)
                    Text("${item.rights.label} · ${item.rights.attribution}", color = muted, fontSize = 12.sp)
                }
                item {
                    Row {
                        TextButton({ open(item.sourceUrl) }) { Text("Original source", fontSize = 12.sp) }
                        TextButton({ open(item.rights.licenseUrl) }) { Text("Rights & license", fontSize = 12.sp) }
                    }
                }
                item {
                    Text(
                        "The source supplies the stream. EvtaLio does not save video files for offline playback or track your playback position.",
                        color = muted,
                        fontSize = 12.sp,
                        lineHeight = 19.sp,
                    )
                }
                item { Button(onPlay) { Text("Play", fontSize = 12.sp) } }
            }
        }
    }
}
