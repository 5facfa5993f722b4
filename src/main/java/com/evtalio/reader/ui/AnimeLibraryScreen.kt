/*
 * Shows one account's saved and watched anime and keeps that list in step with the server.
 * AnimeLibraryScreen holds the loaded library, a loading flag, the key of the entry being changed,
 * feedback text and a revision counter. Most of that state is keyed to owner, so switching
 * accounts starts fresh, but feedback and foreground are not keyed and carry over. The screen
 * reloads on resume, once a minute while composed, and when AnimeLibraryChanges confirms a change
 * for this owner. After a save or shelf edit it patches its copy of the lists in place.
 * AnimeLibraryContent only filters the lists it is given by tab and shelf, and passes taps back
 * through its callbacks.
 */
package com.evtalio.reader.ui

import android.content.ContextWrapper
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.AnimeHeavenFailurePolicy
import com.evtalio.reader.AnimeHeavenOperation
import com.evtalio.reader.AnimeLibrary
import com.evtalio.reader.AnimeLibraryChanges
import com.evtalio.reader.AnimeLibraryClient
import com.evtalio.reader.AnimeLibraryEntry
import com.evtalio.reader.AnimeLibraryPolicy
import com.evtalio.reader.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Each server call captures a fresh session and checks it with stillCurrent before and after the
 * request, so a result that arrives after an account switch is dropped. While saving holds an
 * entry key, it acts as a single-operation lock: refresh, save and shelf all return early until it
 * is cleared.
 */
@Composable
internal fun AnimeLibraryScreen(
    owner: String,
    stillCurrent: (AccountSessionSnapshot) -> Boolean,
    onOpen: (AnimeContinueRequest, AccountSessionSnapshot) -> Unit,
) {
    val context = LocalContext.current
    // rememberUpdatedState lets the lifecycle observer and running coroutines call the latest
    // callbacks rather than those captured at first composition.
    val currentStillCurrent by rememberUpdatedState(stillCurrent)
    val currentOpen by rememberUpdatedState(onOpen)
    val scope = rememberCoroutineScope()
    val library = remember(owner) { mutableStateOf<AnimeLibrary?>(null) }
    val loading = remember(owner) { mutableStateOf(false) }
    val saving = remember(owner) { mutableStateOf<String?>(null) }
    val feedback = remember { mutableStateOf("") }
    val revision = remember(owner) { mutableLongStateOf(0L) }
    // Starts true so the first load can run before any ON_RESUME arrives. It stays true if no
    // lifecycle is found.
    val foreground = remember { mutableStateOf(true) }
    // Unwraps ContextWrapper layers until a LifecycleOwner such as an Activity is found, checking
    // at most 20 contexts. A null result leaves the screen without pause tracking.
    val lifecycle = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20).filterIsInstance<LifecycleOwner>().firstOrNull()?.lifecycle
    }
    // Returns null when no session is stored on the phone or it belongs to another account.
    suspend fun sessionForOwner(): AccountSessionSnapshot? = withContext(Dispatchers.IO) {
        AccountSessionSnapshot.capture(context, owner)
    }
    fun refresh() {
        // Calls from the timer, resume and the change stream can overlap. This guard collapses
        // them into one load, skips loading during a save or shelf edit, and skips it while
        // paused.
        if (loading.value || saving.value != null || !foreground.value) return
        loading.value = true
        // A save or shelf change bumps the revision, so an older load is not applied.
        val token = revision.longValue
        scope.launch {
            var session: AccountSessionSnapshot? = null
            try {
                // A missing session is raised as an error so the catch block shows a failure
                // message. Because session is still null there, that message is not filtered out.
                session = sessionForOwner() ?: throw IllegalStateException(
                    "Sign in again to load Anime library."
                )
                // Returning here still runs finally, so loading is cleared.
                if (!currentStillCurrent(session)) return@launch
                val loaded = AnimeLibraryClient().load(session)
                // Example: the load captures token 4, then the user taps Save, which moves the
                // revision to 5 and later 6. When the load returns, 6 is not 4, so the stale list
                // is discarded. Results that arrive while paused are also discarded.
                if (currentStillCurrent(session) && foreground.value && revision.longValue == token) {
                    library.value = loaded
                    feedback.value = ""
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Shows the error unless the account changed during the load.
                if (session == null || currentStillCurrent(session)) {
                    feedback.value = AnimeHeavenFailurePolicy.message(
                        AnimeHeavenOperation.LIBRARY,
                        (error as? ApiException)?.code,
                        (error as? ApiException)?.response?.optString("code"),
                    )
                }
            } finally { loading.value = false }
        }
    }
    // refresh is a local function that is recreated on every composition. The observer reads the
    // newest one through this state.
    val currentRefresh by rememberUpdatedState(::refresh)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // When an observer is added to an already resumed lifecycle, AndroidX replays the
                // events up to ON_RESUME. Registering therefore also calls refresh, and the
                // loading guard merges that call with the timer's.
                Lifecycle.Event.ON_RESUME -> { foreground.value = true; currentRefresh() }
                Lifecycle.Event.ON_PAUSE -> foreground.value = false
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    LaunchedEffect(owner) {
        // Restarts when owner changes. The first load runs at once. A tick that the guard skips
        // just waits another minute.
        while (true) { refresh(); delay(60_000) }
    }
    LaunchedEffect(owner) {
        // Only the owner half of each confirmed change is used.
        AnimeLibraryChanges.confirmed.collect { (changedOwner, _) ->
            if (changedOwner == owner) refresh()
        }
    }
    // If continuePosition is true, the policy builds a request that resumes the entry. Otherwise
    // the title opens with no position. With no session, the tap does nothing.
    AnimeLibraryContent(
        library = library.value, loading = loading.value, saving = saving.value,
        feedback = feedback.value, onRefresh = ::refresh,
        onOpen = { entry, continuePosition -> scope.launch {
            val session = sessionForOwner() ?: return@launch
            if (!currentStillCurrent(session)) return@launch
            currentOpen(
                if (continuePosition) AnimeLibraryPolicy.continueRequest(entry)
                else AnimeContinueRequest(entry.titleId, null, providerId = entry.providerId),
                session,
            )
        } },
        onSave = { entry ->
            if (saving.value != null) return@AnimeLibraryContent
            val desired = !entry.bookmarked
            saving.value = entry.key
            revision.longValue += 1
            scope.launch {
                // The lock and the revision bump happen synchronously before this coroutine
                // starts, so a double tap is ignored and any load already in flight is
                // invalidated. desired is fixed from the entry as it was at tap time.
                try {
                    val session = sessionForOwner() ?: return@launch
                    if (!currentStillCurrent(session)) return@launch
                    val updated = AnimeLibraryClient().bookmark(
                        session, entry.titleId, desired, entry.providerId,
                    )
                    if (!currentStillCurrent(session)) return@launch
                    // If no library has loaded yet, the server result is not merged here.
                    val latest = library.value ?: return@launch
                    // Example: items [A, B, C] and B comes back bookmarked, giving [B, A, C]. If B
                    // comes back unbookmarked, the result is [A, C]. The history row is replaced
                    // in place and kept.
                    val savedItems = latest.items
                        .filterNot { it.key == entry.key }
                        .let { if (updated.bookmarked) listOf(updated) + it else it }
                    val savedHistory = latest.history.map {
                        if (it.key == updated.key) updated else it
                    }
                    library.value = latest.copy(
                        items = savedItems,
                        history = savedHistory,
                    )
                    // The message follows the requested state, not the bookmarked flag the server
                    // returned.
                    feedback.value = if (desired) "Title saved to Anime library." else
                        "Title removed from saved anime. Watch history is kept."
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    feedback.value = AnimeHeavenFailurePolicy.message(
                        AnimeHeavenOperation.SAVE,
                        (error as? ApiException)?.code,
                        (error as? ApiException)?.response?.optString("code"),
                    )
                } finally {
                    // Runs on every exit, including the early returns, so the lock is always
                    // released and the revision moves again.
                    saving.value = null
                    revision.longValue += 1
                }
            }
        },
        onShelf = { entry, shelf ->
            if (saving.value != null) return@AnimeLibraryContent
            saving.value = entry.key
            revision.longValue += 1
            scope.launch {
                try {
                    val session = sessionForOwner() ?: return@launch
                    if (!currentStillCurrent(session)) return@launch
                    // The returned entry replaces the matching key in both lists without
                    // reordering. Unlike save, it is not added if it is absent.
                    val updated = AnimeLibraryClient().organize(session, entry, shelf)
                    if (!currentStillCurrent(session)) return@launch
                    // A library that has not loaded yet stays null.
                    library.value = library.value?.let { latest ->
                        latest.copy(
                            items = latest.items.map { if (it.key == updated.key) updated else it },
                            history = latest.history.map { if (it.key == updated.key) updated else it },
                        )
                    }
                    feedback.value = "Shelf saved to your account."
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Uses a fixed message instead of mapping the error the way save does.
                    feedback.value = "Could not save the shelf. Refresh My Anime and try again."
                } finally {
                    saving.value = null
                    revision.longValue += 1
                }
            }
        },
    )
}

/**
 * The tab and shelf choices survive recreation through rememberSaveable, independently of the
 * data. saving is passed to every card.
 */
@Composable
fun AnimeLibraryContent(
    library: AnimeLibrary?,
    loading: Boolean,
    saving: String?,
    feedback: String,
    onRefresh: () -> Unit,
    onOpen: (AnimeLibraryEntry, Boolean) -> Unit,
    onSave: (AnimeLibraryEntry) -> Unit,
    onShelf: (AnimeLibraryEntry, String) -> Unit = { _, _ -> },
) {
    var history by rememberSaveable { mutableStateOf(false) }
    var shelf by rememberSaveable { mutableStateOf("all") }
    // Example: with the Saved tab and shelf "all", every item is shown. With shelf "x", only
    // entries whose shelf equals "x" are shown. A null library gives an empty list.
    val rows = (if (history) library?.history else library?.items).orEmpty()
        .filter { shelf == "all" || it.shelf == shelf }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("My Anime", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // Only a load disables this button. A tap during a save is ignored by the refresh
                // guard instead.
                TextButton(onRefresh, enabled = !loading) { Text("Refresh") }
            }
            Text(
                "Saved titles and your last watched episode",
                color = muted, fontSize = 12.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!history, { history = false }, { Text("Saved") })
                FilterChip(history, { history = true }, { Text("Watched") })
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                FilterChip(shelf == "all", { shelf = "all" },
                    { Text("All", fontSize = 11.sp) })
                // "all" is a local value. The other chips come from the policy's value and label
                // pairs.
                for ((value, label) in AnimeExperiencePolicy.shelves) FilterChip(
                    shelf == value, { shelf = value }, { Text(label, fontSize = 11.sp) })
            }
            // A successful load clears this text.
            if (feedback.isNotBlank()) Text(feedback, color = orange, fontSize = 12.sp, lineHeight = 18.sp)
        }
        // The bar also shows during background reloads while rows are still visible.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = orange)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The same texts appear when a shelf filter hides every row.
            if (rows.isEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when {
                        // The loading text shows only before the first library arrives.
                        loading && library == null -> "Loading My Anime…"
                        history -> "No watched episodes yet."
                        else -> "Saved titles will appear in My Anime."
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    when {
                        history -> "Play an episode to keep its last watched place on your account."
                        else -> "Open Sources, choose an available source and title and tap Save. Saving a title does not start or download a video."
                    },
                    color = muted,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                }
            }
            // Keys keep each row's state when order changes, for example when a saved title moves
            // to the front. LazyColumn requires the keys to be unique within the filtered list.
            items(rows.size, key = { rows[it].key }) { index ->
                Surface(shape = RoundedCornerShape(14.dp), color = panel) {
                    AnimeLibraryEntryCard(rows[index], saving, onShelf, onSave, onOpen)()
                }
            }
            // The footer always comes last, even below the empty state.
            item { Text("Last watched episode is saved after a stream opens successfully. Refresh to synchronize with your account.", color = muted, fontSize = 11.sp) }
        }
    }
}
