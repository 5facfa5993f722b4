package com.evtalio.reader.ui

import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeCatalogPolicy
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenFailurePolicy
import com.evtalio.reader.AnimeHeavenItem
import com.evtalio.reader.AnimeHeavenOperation
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryChanges
import com.evtalio.reader.AnimeLibraryClient
import com.evtalio.reader.AnimeLibraryEntry
import com.evtalio.reader.AnimeLibraryPolicy
import com.evtalio.reader.AnimeProgressReporter
import com.evtalio.reader.ApiClient
import com.evtalio.reader.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns every piece of screen state and wires it to the helper functions. With an initialRequest
 * the screen opens that title directly and back leaves the screen; without one it starts with a
 * search and back first returns from a title to the results.
 */
@Composable
internal fun AnimeHeavenScreen(
    session: AccountSessionSnapshot,
    stillCurrent: () -> Boolean,
    initialRequest: AnimeContinueRequest? = null,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Wrapping the predicate in updated state lets coroutines started once, such as the 500 ms
    // watchdog and every request, call the lambda from the latest recomposition instead of the one
    // captured at first composition.
    val current = rememberUpdatedState(stillCurrent)
    val scope = rememberCoroutineScope()
    // The query and the autoplay choice use rememberSaveable, so they survive activity recreation;
    // every other holder here starts fresh, which means a recreated screen reloads its catalog or
    // title.
    val query = rememberSaveable { mutableStateOf("") }
    val catalog = remember { mutableStateOf<AnimeHeavenCatalog?>(null) }
    val title = remember { mutableStateOf<AnimeHeavenTitle?>(null) }
    val resolved = remember { mutableStateOf<AnimeHeavenStream?>(null) }
    // True while a request launched through request is running; request refuses to start while it
    // is set, so at most one search, title load or stream resolve runs at a time.
    val loading = remember { mutableStateOf(false) }
    // Id of the episode play is resolving, or null; request's finally block or cancel resets it.
    val resolving = remember { mutableStateOf<String?>(null) }
    val feedback = remember { mutableStateOf("") }
    // Bumped by request and by cancel. Each request records the value it produced and drops its
    // result once the counter has moved; for example a search started at 3 is ignored if back
    // raised the counter to 4 while the call was waiting.
    val generation = remember { mutableLongStateOf(0L) }
    // Coroutine of the request in flight, kept so cancel can stop it.
    val job = remember { mutableStateOf<Job?>(null) }
    // Follows the host lifecycle: set false on ON_STOP and true on ON_START. It starts true, so
    // the screen works even when no lifecycle owner is found.
    val foreground = remember { mutableStateOf(true) }
    // True while a save or organize call is in flight; it blocks a second library write and also
    // makes refreshLibrary return at once.
    val saving = remember { mutableStateOf(false) }
    val autoPlay = rememberSaveable { mutableStateOf(false) }
    val reportingProblem = remember { mutableStateOf(false) }
    // Bumped by save when the call starts and again when it ends, so a refreshLibrary that
    // recorded an older value drops its answer instead of overwriting a fresher bookmark result.
    val saveGeneration = remember { mutableLongStateOf(0L) }
    // Guards against overlapping library refreshes; refreshLibrary sets it before launching and
    // resets it in its finally block.
    val refreshingLibrary = remember { mutableStateOf(false) }
    // Seeded from the continue request so the Continue Watching card can point at the requested
    // episode and position as soon as the title loads.
    val resumeEpisodeId = remember { mutableStateOf(initialRequest?.episodeId) }
    val resumePositionMs = remember { mutableLongStateOf(initialRequest?.positionMs ?: 0L) }

    // Back closes the player first; otherwise it leaves the screen.
    BackHandler {
        // A non-null stream means the player dialog is on screen, so back closes only the player.
        if (resolved.value != null) {
            closePlayer(
                resolved, session, scope, title, refreshingLibrary, saving, foreground,
                current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
            )
        } else {
            back(
                initialRequest, onClose, generation, job, loading, resolving, resolved,
                title, resumeEpisodeId, resumePositionMs,
            )
        }
    }

    // Walk at most 20 wrapped contexts to find the hosting lifecycle.
    val lifecycle = remember(context) {
        // The sequence starts with the context itself and ends at the first context that is not a
        // ContextWrapper. If no LifecycleOwner turns up within 20 steps, lifecycle is null and no
        // observer is attached.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
            ?.lifecycle
    }
    // Keyed on the lifecycle, so a different host removes the old observer and registers a new
    // one.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Foreground is set before the refresh because refreshLibrary returns immediately
                // while foreground is false.
                Lifecycle.Event.ON_START -> {
                    foreground.value = true
                    refreshLibrary(
                        session, scope, title, refreshingLibrary, saving, foreground, resolved,
                        current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
                    )
                }
                // Stopping cancels the request in flight and clears the stream, which removes the
                // player dialog; after a return the user sees the title again, not the player.
                Lifecycle.Event.ON_STOP -> {
                    foreground.value = false
                    cancel(generation, job, loading, resolving, resolved)
                }
                else -> Unit
            }
        }
        // A LifecycleRegistry replays events up to its current state to a newly added observer, so
        // a host that is already started delivers ON_START right away.
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Keyed on Unit, so this runs once per entry into composition and keeps polling until it
    // returns.
    LaunchedEffect(Unit) {
        // The catalog is still empty here, so openTitle is told not to require the id to appear in
        // the search results.
        if (initialRequest != null) {
            openTitle(
                catalog, session, initialRequest, current, foreground, generation, title,
                resumeEpisodeId, resumePositionMs, feedback, scope, loading, resolving, job,
                initialRequest.titleId, false,
            )
        } else {
            // Starts with the current query, which is empty on first entry and the restored text
            // after recreation.
            search(
                query, session, current, foreground, generation, catalog, title, scope,
                loading, feedback, resolving, job,
            )
        }
        // Leave once the caller or the session is no longer current.
        while (true) {
            delay(500)
            if (!current.value() || !session.isCurrent()) {
                // Cancelling before onClose orphans any pending request, so a late answer cannot
                // write into state after the screen has been left.
                cancel(generation, job, loading, resolving, resolved)
                onClose()
                return@LaunchedEffect
            }
        }
    }
    // Every 60 seconds a refresh is attempted; refreshLibrary returns at once unless a title is
    // open, nothing is saving or refreshing, the screen is in the foreground and no player is
    // showing.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            refreshLibrary(
                session, scope, title, refreshingLibrary, saving, foreground, resolved,
                current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
            )
        }
    }
    // Keyed on the session, so a new session restarts collection; each confirmed library change
    // attempts a refresh of the open title.
    LaunchedEffect(session) {
        AnimeLibraryChanges.confirmed.collect {
            refreshLibrary(
                session, scope, title, refreshingLibrary, saving, foreground, resolved,
                current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
            )
        }
    }

    // Arguments up to resumePositionMs are positional and must follow the parameter order of
    // AnimeHeavenCatalogContent.
    AnimeHeavenCatalogContent(
        query.value,
        catalog.value,
        title.value,
        loading.value,
        resolving.value,
        feedback.value,
        { query.value = AnimeHeavenPolicy.editQuery(it) },
        {
            search(
                query, session, current, foreground, generation, catalog, title, scope,
                loading, feedback, resolving, job,
            )
        },
        {
            // Titles chosen from the list keep the default check that the id is part of the loaded
            // catalog.
            openTitle(
                catalog, session, initialRequest, current, foreground, generation, title,
                resumeEpisodeId, resumePositionMs, feedback, scope, loading, resolving, job,
                it.id,
            )
        },
        {
            play(
                title, loading, resolved, resolving, session, current, foreground, generation,
                scope, feedback, job, it,
            )
        },
        {
            back(
                initialRequest, onClose, generation, job, loading, resolving, resolved,
                title, resumeEpisodeId, resumePositionMs,
            )
        },
        saving.value,
        { save(session, scope, title, saving, current, saveGeneration, feedback) },
        resumeEpisodeId.value,
        resumePositionMs.longValue,
        onShelf = {
            organize(session, scope, title, saving, current, feedback, shelf = it)
        },
        onWatched = { episode, watched ->
            organize(session, scope, title, saving, current, feedback, episode = episode, watched = watched)
        },
        onReport = { reportingProblem.value = true },
    )

    // When no title is open the dialog gets the fallback name "Anime source" and an empty source
    // URL.
    if (reportingProblem.value) {
        AnimeProblemDialog(
            session,
            title.value?.item?.title ?: "Anime source",
            title.value?.item?.sourceUrl ?: "",
            feedback.value,
            { reportingProblem.value = false },
        )
    }

    // The player dialog exists only while a resolved stream is set; clearing the stream anywhere
    // closes it.
    resolved.value?.let { stream ->
        val next = AnimeExperiencePolicy.next(title.value?.episodes.orEmpty(), stream.episodeId)
        // Keyed on the progress token, so the reporter survives recompositions of the same stream
        // and a new one is created for a stream with a different token.
        val reporter = remember(stream.progressToken) { AnimeProgressReporter(session, stream) }
        AnimeHeavenPlayerDialog(
            stream,
            { foreground.value && current.value() && session.isCurrent() },
            {
                // The stream is cleared first because play returns early while a stream is set.
                // The same episode is then resolved again, but only if the open title still lists
                // it.
                resolved.value = null
                title.value?.episodes
                    ?.firstOrNull { it.id == stream.episodeId }
                    ?.let {
                        play(
                            title, loading, resolved, resolving, session, current, foreground,
                            generation, scope, feedback, job, it,
                        )
                    }
            },
            stream.resumePositionMs,
            { positionMs, durationMs, finished -> reporter.record(positionMs, durationMs, finished) },
            next?.label,
            {
                // The next episode is derived from the full episode list of the open title and the
                // episode currently playing.
                nextEpisode(
                    next, resolved, title, loading, resolving, session, current, foreground,
                    generation, scope, feedback, job,
                )
            },
            autoPlay.value,
            { autoPlay.value = it },
            {
                // Closing goes through closePlayer so the library entry is refreshed once the
                // player is gone.
                closePlayer(
                    resolved, session, scope, title, refreshingLibrary, saving, foreground,
                    current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
                )
            },
        )
    }
}

/**
 * Thin read and write helpers over single state holders, used by request, cancel, eligible and
 * search to reach their state.
 */
private fun query(state: MutableState<String>): String = state.value
private fun catalog(state: MutableState<AnimeHeavenCatalog?>): AnimeHeavenCatalog? = state.value
private fun title(state: MutableState<AnimeHeavenTitle?>): AnimeHeavenTitle? = state.value
private fun stream(state: MutableState<AnimeHeavenStream?>): AnimeHeavenStream? = state.value
private fun loading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun resolving(state: MutableState<String?>): String? = state.value
private fun feedback(state: MutableState<String?>): String? = state.value
private fun currentGeneration(state: MutableLongState): Long = state.longValue
internal fun currentJob(state: MutableState<Job?>): Job? = state.value
private fun foreground(state: MutableState<Boolean>): Boolean = state.value
private fun setForeground(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun detailOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setDetailOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun autoPlay(state: MutableState<Boolean>): Boolean = state.value
private fun setAutoPlay(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun menuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun sequence(state: MutableLongState): Long = state.longValue
internal fun bookmarked(state: MutableState<Boolean>): Boolean = state.value
private fun setBookmarked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pendingUrl(state: MutableState<String?>): String? = state.value
private fun revision(state: MutableLongState): Long = state.longValue
private fun setGeneration(state: MutableLongState, value: Long) { state.longValue = value }
private fun setJob(state: MutableState<Job?>, value: Job?) { state.value = value }
private fun setResolving(state: MutableState<String?>, value: String?) { state.value = value }
private fun setStream(state: MutableState<AnimeHeavenStream?>, value: AnimeHeavenStream?) { state.value = value }
private fun setFeedback(state: MutableState<String>, value: String) { state.value = value }
private fun setTitle(state: MutableState<AnimeHeavenTitle?>, value: AnimeHeavenTitle?) { state.value = value }
/**
 * The JVM name is needed because this function and the setCatalog extension on
 * MutableState<AnimeHeavenCatalog> would otherwise compile to static methods with the same name
 * and parameter types.
 */
@JvmName("setCatalogState")
private fun setCatalog(state: MutableState<AnimeHeavenCatalog?>, value: AnimeHeavenCatalog?) { state.value = value }
/**
 * A result may be applied only when all four hold: the caller predicate, the session, the
 * foreground flag, and a generation that still equals the one the request recorded.
 */
private fun eligible(snapshot: AccountSessionSnapshot, currentState: State<() -> Boolean>, foregroundState: MutableState<Boolean>, generationState: MutableLongState, expected: Long): Boolean = currentPredicate(currentState)() && snapshot.isCurrent() && foreground(foregroundState) && currentGeneration(generationState) == expected
/**
 * Orphans and stops the current request. The generation is bumped first, so the cancelled
 * coroutine's finally block sees a mismatch and leaves the state alone; the stream is also
 * cleared, which closes the player.
 */
private fun cancel(
    generationState: MutableLongState,
    jobState: MutableState<Job?>,
    loadingState: MutableState<Boolean>,
    resolvingState: MutableState<String?>,
    streamState: MutableState<AnimeHeavenStream?>,
) {
    setGeneration(generationState, currentGeneration(generationState) + 1L)
    currentJob(jobState)?.cancel()
    setJob(jobState, null)
    setLoading(loadingState, false)
    setResolving(resolvingState, null)
    setStream(streamState, null)
}
/**
 * Common launcher for search, title and stream requests; block receives the recorded generation
 * and must check eligible before writing any state.
 */
private fun request(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    foregroundState: MutableState<Boolean>,
    generationState: MutableLongState,
    feedbackState: MutableState<String>,
    snapshot: AccountSessionSnapshot,
    resolvingState: MutableState<String?>,
    jobState: MutableState<Job?>,
    operation: AnimeHeavenOperation,
    block: suspend (Long) -> Unit,
) {
    // Preconditions: no request running, the caller predicate true and the screen in the
    // foreground; otherwise the call does nothing.
    if (loading(loadingState) || !currentPredicate(currentState)() || !foreground(foregroundState)) return
    // Bumping before recording makes the new value unique to this request, e.g. 5 becomes 6 and 6
    // is the expected value.
    setGeneration(generationState, currentGeneration(generationState) + 1L)
    val expected = currentGeneration(generationState)
    setLoading(loadingState, true)
    // Old feedback is cleared at the start, so an earlier error does not linger next to a new
    // request.
    setFeedback(feedbackState, "")
    val launched = scope.launch {
        try {
            block(expected)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // An error is reported only while the request is still eligible. The HTTP status and
            // the provider's "code" field come from ApiException, and argument, state and JSON
            // exceptions are flagged as an invalid response.
            if (eligible(snapshot, currentState, foregroundState, generationState, expected)) {
                setFeedback(
                    feedbackState,
                    AnimeHeavenFailurePolicy.message(
                        operation,
                        status = (error as? ApiException)?.code,
                        providerCode = (error as? ApiException)?.response?.optString("code"),
                        invalidResponse = error is IllegalArgumentException || error is IllegalStateException || error is JSONException,
                    ),
                )
            }
        } finally {
            // Only the request that still owns the generation resets the shared flags; without
            // this check a stale request finishing late would clear the loading flag and job of a
            // newer one.
            if (currentGeneration(generationState) == expected) {
                setLoading(loadingState, false)
                setResolving(resolvingState, null)
                setJob(jobState, null)
            }
        }
    }
    // The job is recorded after launch returns, so cancel can find it.
    setJob(jobState, launched)
}
private fun search(
    queryState: MutableState<String>,
    snapshot: AccountSessionSnapshot,
    currentState: State<() -> Boolean>,
    foregroundState: MutableState<Boolean>,
    generationState: MutableLongState,
    catalogState: MutableState<AnimeHeavenCatalog?>,
    titleState: MutableState<AnimeHeavenTitle?>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    feedbackState: MutableState<String>,
    resolvingState: MutableState<String?>,
    jobState: MutableState<Job?>,
) {
    // The query is normalized by AnimeCatalogPolicy and then cut to at most 100 characters before
    // being URL-encoded into the path.
    val value = AnimeCatalogPolicy.query(query(queryState)).take(100)
    request(scope, loadingState, currentState, foregroundState, generationState, feedbackState, snapshot, resolvingState, jobState, AnimeHeavenOperation.SEARCH) { expected ->
        val response: JSONObject = ApiClient().call(snapshot.endpoint, "/anime/animeheaven/search?q=${Uri.encode(value)}", token = snapshot.token, maxResponseBytes = AnimeHeavenPolicy.MAX_METADATA_BYTES)
        // The response is parsed against the signed-in user's id.
        val parsed = AnimeHeavenPolicy.catalog(response, snapshot.user.id)
        // The results replace the catalog only if the request is still eligible, and the open
        // title is cleared so the list is shown.
        if (eligible(snapshot, currentState, foregroundState, generationState, expected)) {
            setCatalog(catalogState, parsed)
            setTitle(titleState, null)
        }
    }
}

// Reloads the saved library entry of the selected title when the screen is idle.
private fun refreshLibrary(
    snapshot: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AnimeHeavenTitle?>,
    refreshingState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    foregroundState: MutableState<Boolean>,
    streamState: MutableState<AnimeHeavenStream?>,
    currentState: State<() -> Boolean>,
    saveGenerationState: MutableLongState,
    initialContinueRequest: AnimeContinueRequest?,
    resumeEpisodeIdState: MutableState<String?>,
    resumePositionState: MutableLongState,
) {
    // These delegates read their state at every access, including inside the coroutine below, so
    // each check sees live values.
    val current by currentState
    var selectedTitle by titleState
    var refreshingLibrary by refreshingState
    val saving by savingState
    val foreground by foregroundState
    val selectedStream by streamState
    val saveGeneration by saveGenerationState
    var resumeEpisodeId by resumeEpisodeIdState
    var resumePositionMs by resumePositionState
    // The title is captured once so the request and the later same-title check both use this
    // title's id.
    val title = selectedTitle
    // Refreshes only for an open title when idle, in the foreground, with no player showing, and
    // while the caller and the session are current.
    if (
        title == null ||
        refreshingLibrary ||
        saving ||
        !foreground ||
        selectedStream != null ||
        !current() ||
        !snapshot.isCurrent()
    ) return
    // Set before launching and reset in finally on every outcome, so a failed refresh does not
    // block later ones.
    refreshingLibrary = true
    // Records the save generation; any save that starts or ends before the answer arrives changes
    // it and voids this refresh.
    val ticket = saveGeneration
    scope.launch {
        try {
            // A null answer means the account has no library entry for this title.
            val refreshed = AnimeLibraryClient().state(snapshot, title.item.id, "animeheaven")
            // The answer is applied only if nothing has changed meanwhile: still current, in the
            // foreground, no save has moved the ticket, and the same title is open.
            if (current() && snapshot.isCurrent() && foreground && saveGeneration == ticket && selectedTitle?.item?.id == title.item.id) {
                val local = selectedTitle?.library
                // A stale server answer never replaces a newer local entry: local revision 7
                // against refreshed 6 is ignored, while 7 against 7, a null answer or no local
                // entry are applied.
                if (refreshed == null || local == null || refreshed.revision >= local.revision) {
                    selectedTitle = selectedTitle?.copy(library = refreshed)
                    // A continue request owns the resume point until the library holds a newer
                    // entry than the one already loaded.
                    if (initialContinueRequest == null || (refreshed != null && (local == null || refreshed.revision > local.revision))) {
                        // For example, with a continue request and local revision 5, a refreshed
                        // revision 5 leaves the resume point as it is, while revision 6 moves it
                        // to the library's last episode and position.
                        resumeEpisodeId = refreshed?.lastEpisodeId
                        resumePositionMs = refreshed?.positionMs ?: 0L
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed refresh keeps the current library entry.
        } finally {
            // Runs on every outcome, including cancellation, so the refresh guard is never left
            // set.
            refreshingLibrary = false
        }
    }
}

/**
 * Loads a title's details and episodes. validateCatalogItem is false only for the continue
 * request, whose title need not appear in any search results.
 */
private fun openTitle(
    catalogState: MutableState<AnimeHeavenCatalog?>,
    snapshot: AccountSessionSnapshot,
    initialContinueRequest: AnimeContinueRequest?,
    current: State<() -> Boolean>,
    foreground: MutableState<Boolean>,
    generation: MutableLongState,
    titleState: MutableState<AnimeHeavenTitle?>,
    resumeEpisodeIdState: MutableState<String?>,
    resumePositionState: MutableLongState,
    feedback: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    resolving: MutableState<String?>,
    job: MutableState<Job?>,
    id: String,
    validateCatalogItem: Boolean = true,
) {
    val catalog by catalogState
    var selectedTitle by titleState
    var resumeEpisodeId by resumeEpisodeIdState
    var resumePositionMs by resumePositionState
    var commandFeedback by feedback
    // An id that AnimeHeavenPolicy.titleId rejects is ignored without feedback.
    if (AnimeHeavenPolicy.titleId(id) == null) return
    if (validateCatalogItem) {
        // With validation on, nothing happens until a catalog is loaded and contains this id.
        val items = catalog?.items ?: return
        if (items.none { it.id == id }) return
    }
    // Goes through request, so it is refused while another request runs and its result is dropped
    // if the generation moves.
    request(scope, loading, current, foreground, generation, feedback, snapshot, resolving, job, AnimeHeavenOperation.EPISODES) { ticket ->
        val title = AnimeHeavenPolicy.title(
            ApiClient().call(
                snapshot.endpoint,
                "/anime/animeheaven/titles/$id",
                token = snapshot.token,
                maxResponseBytes = AnimeHeavenPolicy.MAX_METADATA_BYTES,
            ),
            snapshot.user.id,
            id,
        )
        // The title replaces the open one only while the request is still eligible.
        if (eligible(snapshot, current, foreground, generation, ticket)) {
            selectedTitle = title
            // The continue request's resume point is kept only for the title it names and only
            // while it still holds an episode; opening any other title takes the resume point from
            // that title's library entry, or clears it.
            if (initialContinueRequest?.titleId != id || resumeEpisodeId == null) {
                resumeEpisodeId = title.library?.lastEpisodeId
                resumePositionMs = title.library?.positionMs ?: 0L
            }
            // A resume episode that the loaded list does not contain is dropped. The message
            // survives because request cleared feedback before this block ran.
            if (resumeEpisodeId != null && title.episodes.none { it.id == resumeEpisodeId }) {
                commandFeedback = "Your saved episode is no longer listed. Choose an available episode."
                resumeEpisodeId = null
                resumePositionMs = 0L
            }
        }
    }
}

// Toggles the bookmark of the selected title. The save generation is bumped when the
// request starts and again when it ends, whatever the outcome.
private fun save(
    session: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AnimeHeavenTitle?>,
    savingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    saveGenerationState: MutableLongState,
    feedbackState: MutableState<String>,
) {
    // Toggles the bookmark of the open title; refused while another library write runs or when the
    // caller or session is no longer current.
    val selected = titleState.value
    if (selected == null || savingState.value || !currentState.value() || !session.isCurrent()) return
    // With no library entry, or one that is not bookmarked, the request bookmarks; only an entry
    // already bookmarked is unbookmarked.
    val desired = selected.library?.bookmarked != true
    savingState.value = true
    // Bumping at the start voids any library refresh already in flight.
    saveGenerationState.longValue = saveGenerationState.longValue + 1L
    scope.launch {
        try {
            val entry = AnimeLibraryClient().bookmark(session, selected.item.id, desired)
            // Unlike request, this result does not depend on the foreground flag; it is applied
            // whenever the caller and session are still current.
            if (currentState.value() && session.isCurrent()) {
                // Only apply the result if the same title is still shown.
                if (titleState.value?.item?.id == selected.item.id) {
                    // The returned entry replaces the whole library entry of the open title.
                    titleState.value = titleState.value?.copy(library = entry)
                    feedbackState.value = if (desired) {
                        "Title saved to Anime library."
                    } else {
                        "Title removed from saved anime. Watch history is kept."
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are reported only while the caller and session are current, with the status
            // and provider code taken from ApiException.
            if (currentState.value() && session.isCurrent()) {
                feedbackState.value = AnimeHeavenFailurePolicy.message(
                    AnimeHeavenOperation.SAVE,
                    (e as? ApiException)?.code,
                    (e as? ApiException)?.response?.optString("code"),
                )
            }
        } finally {
            // The second bump in finally voids any refresh that started while the bookmark call
            // was running.
            savingState.value = false
            saveGenerationState.longValue = saveGenerationState.longValue + 1L
        }
    }
}

// Updates shelf, last episode or watched flag of a title that is already in the library.
private fun organize(
    session: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AnimeHeavenTitle?>,
    savingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    feedbackState: MutableState<String>,
    shelf: String? = null,
    episode: AnimeHeavenEpisode? = null,
    watched: Boolean? = null,
) {
    // Works only on a title that already has a library entry; the entry is sent as the base of the
    // change.
    val selected = titleState.value ?: return
    val entry = selected.library
    // Shares the saving flag with save, so a shelf change and a bookmark call cannot run together.
    if (entry == null || savingState.value || !currentState.value() || !session.isCurrent()) return
    savingState.value = true
    scope.launch {
        try {
            // Each caller sets only the arguments it changes: the shelf menu passes a shelf, the
            // watched toggles pass an episode and a flag, and the rest stay null.
            val updated = AnimeLibraryClient().organize(session, entry, shelf, episode?.id, watched)
            if (currentState.value() && session.isCurrent()) {
                // Only apply the result if the same title is still shown.
                if (titleState.value?.item?.id == selected.item.id) {
                    // The updated entry replaces the library entry only if the same title is still
                    // open.
                    titleState.value = titleState.value?.copy(library = updated)
                    feedbackState.value = "Saved to your account. Continue position kept."
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (currentState.value() && session.isCurrent()) {
                // Every failure gets the same message here, regardless of status.
                feedbackState.value = "Could not save this change. Refresh the title and try again."
            }
        } finally {
            // Reset on every outcome, so the controls come back after a failure or cancellation.
            savingState.value = false
        }
    }
}

/**
 * Draws two modes chosen by whether a title is open: the search field with result cards, or the
 * title header with save, shelf, filter and grouped episodes. Only the episode filter, sort and
 * season expansion live here; everything else arrives as values and callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimeHeavenCatalogContent(
    query: String,
    catalog: AnimeHeavenCatalog?,
    title: AnimeHeavenTitle?,
    loading: Boolean,
    resolving: String?,
    feedback: String,
    onQuery: (String) -> Unit,
    onSearch: () -> Unit,
    onTitle: (AnimeHeavenItem) -> Unit,
    onPlay: (AnimeHeavenEpisode) -> Unit,
    onBack: () -> Unit,
    saving: Boolean = false,
    onSave: () -> Unit = {},
    resumeEpisodeId: String? = null,
    resumePositionMs: Long = 0L,
    providerLabel: String = "AnimeHeaven",
    onShelf: (String) -> Unit = {},
    onWatched: (AnimeHeavenEpisode, Boolean) -> Unit = { _, _ -> },
    onReport: () -> Unit = {},
) {
    val keyboard = LocalFocusManager.current
    // Keyed on the title id, so opening another title resets the episode filter text and sort.
    var episodeQuery by rememberSaveable(title?.item?.id) { mutableStateOf("") }
    var episodeSort by rememberSaveable(title?.item?.id) { mutableStateOf("all") }
    // Expansion state is plain remember, so it is lost on recreation and reset whenever another
    // title opens.
    val expandedSeasons = remember(title?.item?.id) { mutableStateMapOf<String, Boolean>() }
    // Recomputed when the title, filter text or sort changes. Episodes are filtered by label and
    // watched status and then grouped by season; groupBy keeps seasons in order of first
    // appearance and episodes in list order.
    val episodes = remember(title, episodeQuery, episodeSort) {
        val source = title?.episodes.orEmpty().asSequence()
            .filter { AnimeExperiencePolicy.matches(it.label, episodeQuery) }
            .filter {
                // Any sort value other than "all" and "watched" keeps only episodes that are not
                // watched.
                when (episodeSort) {
                    "all" -> true
                    "watched" -> it.id in (title?.library?.watchedEpisodeIds.orEmpty())
                    else -> it.id !in (title?.library?.watchedEpisodeIds.orEmpty())
                }
            }
            .toList()
        source.groupBy { AnimeExperiencePolicy.season(it.label) }
    }
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 0.dp)) {
                    // The label tells where back leads: out to the sources, or from a title back
                    // to the results.
                    Text(if (title == null) "‹ Sources" else "‹ Results", fontSize = 12.sp)
                }
                Text(
                    providerLabel,
                    Modifier.weight(1f).padding(start = 12.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (title == null) {
                // Pressing the keyboard's search action clears focus first, which hides the
                // keyboard, and then searches.
                OutlinedTextField(
                    query,
                    onQuery,
                    Modifier.fillMaxWidth(),
                    label = { Text("Search $providerLabel", fontSize = 13.sp) },
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard.clearFocus()
                        onSearch()
                    }),
                    singleLine = true,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Titles and episodes inside EvtaLio",
                        Modifier.weight(1f),
                        color = Muted,
                        fontSize = 11.sp,
                    )
                    // Disabled while loading; request would refuse the search anyway.
                    Button(onClick = { keyboard.clearFocus(); onSearch() }, enabled = !loading) { Text("Search") }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        title.item.title,
                        Modifier.weight(1f),
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 25.sp,
                    )
                    // The label shows the write in progress, then the bookmark state of the
                    // library entry.
                    OutlinedButton(onClick = onSave, enabled = !saving) {
                        Text(
                            if (saving) "Saving…" else if (title.library?.bookmarked == true) "Saved ✓" else "Save",
                            fontSize = 12.sp,
                        )
                    }
                }
                Text(
                    "${title.episodes.size} episodes · $providerLabel · Streaming only",
                    color = Muted,
                    fontSize = 11.sp,
                )
                // The shelf menu appears only for titles that have a library entry, matching
                // organize's requirement.
                title.library?.let { entry ->
                    AnimeShelfMenu(entry.shelf, !saving, onShelf)
                }
                // Filter text is capped at 100 characters as it is typed.
                OutlinedTextField(
                    episodeQuery,
                    { episodeQuery = it.take(100) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Filter episodes") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    listOf("all" to "All", "unwatched" to "Unwatched", "watched" to "Watched").forEach { (value, label) ->
                        FilterChip(episodeSort == value, { episodeSort = value }, label = { Text(label, fontSize = 11.sp) })
                    }
                }
            }
            // The report button appears only while there is a message to report.
            if (feedback.isNotBlank()) {
                Text(feedback, color = Orange, fontSize = 12.sp, lineHeight = 18.sp)
                TextButton(onClick = onReport) { Text("Report") }
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Orange)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (val current = title) {
                // Item ids must be unique within the catalog because LazyColumn rejects duplicate
                // keys.
                null -> items(catalog?.items.orEmpty(), key = { it.id }) { item ->
                    AnimeTitleCard(item) { onTitle(item) }
                }
                else -> if (current.episodes.isEmpty()) items(1) {
                    EmptyPanel("No episodes were found for this title.")
                } else {
                    // The continue card searches the full episode list, not the filtered one, so
                    // it still shows when the filter or sort hides that episode.
                    val continueEpisode = resumeEpisodeId?.let { target -> current.episodes.firstOrNull { it.id == target } }
                    continueEpisode?.let { episode ->
                        item {
                            AnimeExperienceCard(
                                "Continue Watching",
                                "${AnimeExperiencePolicy.season(episode.label)} · ${AnimeLibraryPolicy.clock(resumePositionMs)}",
                                "Resume Episode",
                            ) {
                                onPlay(episode)
                            }
                        }
                    }
                    episodes.forEach { (season, seasonEpisodes) ->
                        item(key = "season-$season") {
                            // A season missing from the map counts as expanded. The toggle stores
                            // true only when the value is false, so the first tap on an untouched
                            // season stores false and collapses it.
                            AnimeSeasonHeader(season, seasonEpisodes.size, expandedSeasons[season] != false) {
                                expandedSeasons[season] = expandedSeasons[season] == false
                            }
                        }
                        // The batch history card stays visible even when its season is collapsed.
                        item(key = "season-$season-batch") {
                            AnimeBatchHistoryCard(seasonEpisodes, current.library?.watchedEpisodeIds.orEmpty(), onWatched)
                        }
                        if (expandedSeasons[season] != false) {
                            items(seasonEpisodes, key = { it.id }) { episode ->
                                AnimeEpisodeCard(
                                    episode,
                                    loading,
                                    onPlay,
                                    onWatchedChanged = onWatched,
                                    inLibrary = current.library != null,
                                    watched = episode.id in current.library?.watchedEpisodeIds.orEmpty(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Small state helpers and the wrappers that pass parameters through to the screen
// and the catalog content.
internal fun currentPredicate(state: State<() -> Boolean>): () -> Boolean = state.value

internal fun MutableState<String>.setQueryText(value: String) {
    this.value = value
}

internal fun MutableState<AnimeHeavenCatalog>.setCatalog(value: AnimeHeavenCatalog) {
    this.value = value
}

internal fun MutableState<AnimeHeavenTitle?>.setSelectedTitle(value: AnimeHeavenTitle?) {
    this.value = value
}

internal fun MutableState<AnimeHeavenStream?>.setSelectedStream(value: AnimeHeavenStream?) {
    this.value = value
}

internal fun MutableState<String>.setStatusText(value: String) {
    this.value = value
}

internal fun MutableState<String?>.setErrorText(value: String?) {
    this.value = value
}

internal fun MutableLongState.setElapsedMillis(value: Long) {
    longValue = value
}

internal fun MutableState<Job?>.setActiveJob(value: Job?) {
    this.value = value
}

internal fun MutableLongState.setStartMillis(value: Long) {
    longValue = value
}

internal fun MutableState<String>.setMessageText(value: String) {
    this.value = value
}

internal fun MutableLongState.setPositionMillis(value: Long) {
    longValue = value
}

internal fun MutableState<String>.setSearchText(value: String) {
    this.value = value
}

internal fun MutableState<String>.setFilterText(value: String) {
    this.value = value
}

/**
 * Forwards every argument unchanged, in the same positional order, to AnimeHeavenCatalogContent;
 * here the catalog and resume episode id are non-null.
 */
@Composable
private fun renderCatalogContent(
    query: String,
    catalog: AnimeHeavenCatalog,
    title: AnimeHeavenTitle?,
    loading: Boolean,
    resolving: String?,
    feedback: String,
    onQuery: (String) -> Unit,
    onSearch: () -> Unit,
    onTitle: (AnimeHeavenItem) -> Unit,
    onPlay: (AnimeHeavenEpisode) -> Unit,
    onBack: () -> Unit,
    saving: Boolean,
    onSave: () -> Unit,
    resumeEpisodeId: String,
    resumePositionMs: Long,
    providerLabel: String,
    onShelf: (String) -> Unit,
    onWatched: (AnimeHeavenEpisode, Boolean) -> Unit,
    onReport: () -> Unit,
) {
    AnimeHeavenCatalogContent(
        query,
        catalog,
        title,
        loading,
        resolving,
        feedback,
        onQuery,
        onSearch,
        onTitle,
        onPlay,
        onBack,
        saving,
        onSave,
        resumeEpisodeId,
        resumePositionMs,
        providerLabel,
        onShelf,
        onWatched,
        onReport,
    )
}

/**
 * Forwards its arguments unchanged to AnimeHeavenScreen.
 */
@Composable
private fun renderScreen(
    session: AccountSessionSnapshot,
    stillCurrent: () -> Boolean,
    initialRequest: AnimeContinueRequest?,
    onClose: () -> Unit,
) {
    AnimeHeavenScreen(
        session,
        stillCurrent,
        initialRequest,
        onClose,
    )
}

/*
 * Resolves an episode of the open title on the server and hands the stream to the player,
 * as long as the request is still current when the answer arrives.
 */
private fun play(
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    resolving: androidx.compose.runtime.MutableState<String?>,
    sessionSnapshot: AccountSessionSnapshot,
    sessionCurrent: State<() -> Boolean>,
    foreground: androidx.compose.runtime.MutableState<Boolean>,
    requestGeneration: androidx.compose.runtime.MutableLongState,
    requestScope: CoroutineScope,
    feedback: androidx.compose.runtime.MutableState<String>,
    requestJob: androidx.compose.runtime.MutableState<Job?>,
    episode: AnimeHeavenEpisode
) {
    // Plays only within an open title, when no request is running and no player is showing, and
    // only episodes that the title lists.
    val detail = title.readTitle() ?: return
    if (busy.readBusy() || stream.readStream() != null) return
    if (detail.episodes.none { item -> item.id == episode.id }) return
    // The episode is marked as resolving before the request; request's finally block or cancel
    // resets the mark.
    resolving.writeText(episode.id)
    request(
        requestScope, busy, sessionCurrent, foreground, requestGeneration, feedback,
        sessionSnapshot, resolving, requestJob, AnimeHeavenOperation.PLAY
    ) { generation ->
        val response = ApiClient().call(
            sessionSnapshot.endpoint,
            "/anime/animeheaven/titles/${detail.item.id}/episodes/${episode.id}/resolve",
            "POST",
            null,
            sessionSnapshot.token,
            AnimeHeavenPolicy.MAX_STREAM_BYTES,
            true
        )
        // The stream is parsed against the signed-in user, the title id and the episode id that
        // were requested.
        val resolved = AnimeHeavenPolicy.stream(
            response, sessionSnapshot.user.id,
            detail.item.id, episode.id
        )
        // A stale or no longer eligible result is discarded before anything is written.
        if (!eligible(sessionSnapshot, sessionCurrent, foreground, requestGeneration, generation)) return@request
        // The stream is applied only if the same title is still open; a library entry in the
        // answer replaces the local one, otherwise the local entry stays.
        if (title.readTitle()?.item?.id == detail.item.id) {
            title.writeTitle(
                title.readTitle()?.copy(
                    library = resolved.library ?: title.readTitle()?.library
                )
            )
            // Setting the stream opens the player dialog.
            stream.writeStream(resolved)
        }
    }
}

/**
 * The stream is cleared first because refreshLibrary returns immediately while a stream is set.
 */
private fun closePlayer(
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    sessionSnapshot: AccountSessionSnapshot,
    requestScope: CoroutineScope,
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    foreground: androidx.compose.runtime.MutableState<Boolean>,
    sessionCurrent: State<() -> Boolean>,
    saveGeneration: androidx.compose.runtime.MutableLongState,
    initialRequest: AnimeContinueRequest?,
    resumeEpisodeId: androidx.compose.runtime.MutableState<String?>,
    resumePosition: androidx.compose.runtime.MutableLongState
) {
    stream.writeStream(null)
    refreshLibrary(
        sessionSnapshot,
        requestScope,
        title,
        refreshing,
        saving,
        foreground,
        stream,
        sessionCurrent,
        saveGeneration,
        initialRequest,
        resumeEpisodeId,
        resumePosition
    )
}

private fun back(
    initialRequest: AnimeContinueRequest?,
    onBack: () -> Unit,
    requestGeneration: androidx.compose.runtime.MutableLongState,
    requestJob: androidx.compose.runtime.MutableState<Job?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    resolving: androidx.compose.runtime.MutableState<String?>,
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    resumeEpisodeId: androidx.compose.runtime.MutableState<String?>,
    resumePosition: androidx.compose.runtime.MutableLongState
) {
    // Cancelling first, in both branches, keeps a pending result from landing after back.
    cancel(requestGeneration, requestJob, busy, resolving, stream)
    // With a title open and no initial request, back returns to the list and stays on this screen;
    // otherwise it leaves the screen.
    if (title.readTitle() != null && initialRequest == null) {
        // Clearing the title shows the search results again, and the resume point is reset for the
        // next title.
        title.writeTitle(null)
        resumeEpisodeId.writeText(null)
        resumePosition.writeGeneration(0)
    } else onBack()
}

// Stops running requests when the screen is paused and reloads the library when it resumes.
private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle?,
    foreground: androidx.compose.runtime.MutableState<Boolean>,
    requestGeneration: androidx.compose.runtime.MutableLongState,
    requestJob: androidx.compose.runtime.MutableState<Job?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    resolving: androidx.compose.runtime.MutableState<String?>,
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    sessionSnapshot: AccountSessionSnapshot,
    requestScope: CoroutineScope,
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    sessionCurrent: State<() -> Boolean>,
    saveGeneration: androidx.compose.runtime.MutableLongState,
    initialRequest: AnimeContinueRequest?,
    resumeEpisodeId: androidx.compose.runtime.MutableState<String?>,
    resumePosition: androidx.compose.runtime.MutableLongState
): DisposableEffectResult {
    // Reacts to pause and resume rather than stop and start: a pause clears foreground and cancels
    // the request and stream, and a resume sets foreground before refreshing.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                foreground.writeForeground(false)
                cancel(requestGeneration, requestJob, busy, resolving, stream)
            }
            Lifecycle.Event.ON_RESUME -> {
                foreground.writeForeground(true)
                refreshLibrary(
                    sessionSnapshot,
                    requestScope,
                    title,
                    refreshing,
                    saving,
                    foreground,
                    stream,
                    sessionCurrent,
                    saveGeneration,
                    initialRequest,
                    resumeEpisodeId,
                    resumePosition
                )
            }
            else -> Unit
        }
    }
    lifecycle?.addObserver(observer)
    // Disposal removes the observer and also stops the request job still recorded.
    return onDispose {
        lifecycle?.removeObserver(observer)
        requestJob.value?.cancel()
    }
}

/**
 * Clears the stream before play, because play refuses while a stream is set; with no next episode
 * this only closes the player.
 */
private fun nextEpisode(
    episode: AnimeHeavenEpisode?,
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    resolving: androidx.compose.runtime.MutableState<String?>,
    sessionSnapshot: AccountSessionSnapshot,
    sessionCurrent: State<() -> Boolean>,
    foreground: androidx.compose.runtime.MutableState<Boolean>,
    requestGeneration: androidx.compose.runtime.MutableLongState,
    requestScope: CoroutineScope,
    feedback: androidx.compose.runtime.MutableState<String>,
    requestJob: androidx.compose.runtime.MutableState<Job?>
) {
    stream.writeStream(null)
    episode?.let {
        play(
            title, busy, stream, resolving, sessionSnapshot,
            sessionCurrent, foreground, requestGeneration, requestScope,
            feedback, requestJob, it
        )
    }
}

// The player may keep going only while the session is current and the screen is in the foreground.
private fun playerActive(
    sessionSnapshot: AccountSessionSnapshot,
    sessionCurrent: State<() -> Boolean>,
    foreground: androidx.compose.runtime.MutableState<Boolean>
): Boolean = sessionCurrent.readCurrent()()
    && sessionSnapshot.isCurrent()
    && foreground.readForeground()

private fun MutableState<AnimeHeavenTitle?>.readTitle(): AnimeHeavenTitle? = value
private fun MutableState<AnimeHeavenTitle?>.writeTitle(title: AnimeHeavenTitle?) { value = title }
private fun MutableState<AnimeHeavenStream?>.readStream(): AnimeHeavenStream? = value
private fun MutableState<AnimeHeavenStream?>.writeStream(stream: AnimeHeavenStream?) { value = stream }
private fun MutableState<Boolean>.readBusy(): Boolean = value
private fun MutableState<Boolean>.readForeground(): Boolean = value
private fun MutableState<Boolean>.writeForeground(foreground: Boolean) { value = foreground }
private fun MutableState<String?>.writeText(text: String?) { value = text }
private fun MutableLongState.writeGeneration(generation: Long) { longValue = generation }
private fun State<() -> Boolean>.readCurrent(): () -> Boolean = value

private fun episodeQuery(state: MutableState<String>): String = state.value

private fun selection(state: MutableState<String>): String = state.value

/**
 * Writes the chosen option into the selection state through setSelection.
 */
private fun selectOption(option: String, state: MutableState<String>) {
	setSelection(state, option)
}

private fun setSelection(state: MutableState<String>, value: String) { state.value = value }
