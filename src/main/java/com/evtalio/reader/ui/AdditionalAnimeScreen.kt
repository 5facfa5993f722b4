/*
 * Runs a Compose screen for one additional anime provider: it searches the provider catalog, opens
 * a title's episode list, resolves an episode into a stream and plays it in a dialog that reports
 * watch progress. All state lives in remembered Compose state objects that the composable passes
 * into top-level helpers. Network work goes through request, which bumps a generation counter and
 * gives its coroutine a ticket; eligible applies a result only while that ticket is still the
 * latest and the screen, session and foreground checks still pass. Library state refreshes on
 * start, every 60 seconds, on confirmed library changes and after the player closes. The player
 * dialog polls the video every 250 ms and sends progress reports, limiting unforced ones to one
 * per 10 seconds.
 */
package com.evtalio.reader.ui

import android.content.ContextWrapper
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimeCatalog
import com.evtalio.reader.AdditionalAnimeClient
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AdditionalAnimeProgressReporter
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeSubtitlePolicy
import com.evtalio.reader.AdditionalAnimeTitle
import com.evtalio.reader.AnimeCaptionPolicy
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryChanges
import com.evtalio.reader.AnimeLibraryClient
import com.evtalio.reader.AnimeNativePlaybackPolicy
import com.evtalio.reader.AnimePlaybackPosition
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns every piece of screen state and wires it into the helper functions below. The screen opens
 * either straight into a continue request's title or into a catalog search. While a stream is set
 * it draws the player dialog over the catalog content. If the screen or the session stops being
 * current, it closes itself within about half a second.
 */
@Composable
internal fun AdditionalAnimeScreen(
    providerId: String,
    session: AccountSessionSnapshot,
    stillCurrent: () -> Boolean,
    initialRequest: AnimeContinueRequest? = null,
    onClose: () -> Unit
) {
    // An unknown provider id returns before any state, back handler or effect is set up, so
    // nothing is drawn and nothing runs.
    val source = AdditionalAnimePolicy.providers[providerId] ?: return
    val context = LocalContext.current
    val stillCurrentState = rememberUpdatedState(stillCurrent)
    val scope = rememberCoroutineScope()
    // Created once per composition and not keyed on providerId, so every provider shares the same
    // client instance.
    val api = remember { AdditionalAnimeClient() }
    // Saveable and keyed on providerId: the query survives recreation but starts empty again when
    // the provider changes.
    val query = rememberSaveable(providerId) { mutableStateOf("") }
    // Catalog, open title and stream reset to null when providerId changes, so no results from the
    // previous provider are shown.
    val result = remember(providerId) { mutableStateOf<AdditionalAnimeCatalog?>(null) }
    val selected = remember(providerId) { mutableStateOf<AdditionalAnimeTitle?>(null) }
    val stream = remember(providerId) { mutableStateOf<AdditionalAnimeStream?>(null) }
    // Busy latch shared by search, openTitle and play through request. While it is true, request
    // rejects any new call.
    val loading = remember { mutableStateOf(false) }
    // Id of the episode being resolved. play sets it, and request's finally block or cancel clears
    // it.
    val busyEpisode = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf("") }
    // Request generation. request and cancel each add one, so a coroutine holding an older ticket
    // fails eligible and leaves the shared state alone.
    val generation = remember { mutableLongStateOf(0L) }
    // Handle of the running request coroutine, kept so cancel can stop it.
    val activeJob = remember { mutableStateOf<Job?>(null) }
    // Starts true and is updated by the lifecycle observer. If no lifecycle is found, it stays
    // true.
    val isForeground = remember { mutableStateOf(true) }
    // Set while save or organize is writing to the library. It blocks further saves and every
    // library refresh.
    val saving = remember { mutableStateOf(false) }
    // Survives recreation so the player dialog keeps its autoplay choice.
    val autoplay = rememberSaveable { mutableStateOf(false) }
    // Controls whether the problem-report dialog is shown.
    val problemOpen = remember { mutableStateOf(false) }
    // Save generation. save adds one before it launches and one more when it finishes, so a
    // refresh that captured an earlier value drops its result.
    val saveGeneration = remember { mutableLongStateOf(0L) }
    // Keeps library refreshes to one at a time.
    val refreshInFlight = remember { mutableStateOf(false) }
    // Resume point seeded from the continue request. openTitle and refreshLibrary may replace it
    // later.
    val resumeEpisodeId = remember { mutableStateOf(initialRequest?.episodeId) }
    // Resume position in milliseconds. It is 0 when there is no continue request.
    val resumeMs = remember { mutableLongStateOf(initialRequest?.positionMs ?: 0L) }
    // Back action: with a stream showing it only closes the player, otherwise it steps back one
    // level through back.
    val closeLibrary = {
        if (stream.value != null) {
            closePlayer(
                stream, session, scope, selected, refreshInFlight, saving, isForeground,
                stillCurrentState, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
            )
        } else {
            back(
                initialRequest, onClose, generation, activeJob, loading, busyEpisode, stream,
                selected, resumeEpisodeId, resumeMs
            )
        }
    }
    // Back presses go to closeLibrary, so a press closes the player before it leaves the title or
    // the screen.
    BackHandler(onBack = closeLibrary)
    // Walk the context wrappers to find the hosting lifecycle.
    val lifecycle = remember(context) {
        // Follows baseContext links at most 20 steps and takes the first LifecycleOwner. If none
        // is found, the lifecycle is null and no observer is registered.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()?.lifecycle
    }
    // Refresh bound to the current state objects. latestRefresh lets the long-lived observer
    // always call the newest lambda.
    val refreshAction = {
        refreshLibrary(
            session, scope, selected, refreshInFlight, saving, stream, isForeground,
            stillCurrentState, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
        )
    }
    val latestRefresh = rememberUpdatedState(refreshAction)
    // Keyed on lifecycle, so the observer is registered again only if the hosting lifecycle
    // changes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Foreground is set first because refreshLibrary returns early while isForeground
                // is false.
                Lifecycle.Event.ON_START -> {
                    isForeground.value = true
                    latestRefresh.value()
                }
                // Going to the background invalidates any running request and clears the stream,
                // which also closes the player dialog.
                Lifecycle.Event.ON_STOP -> {
                    isForeground.value = false
                    cancel(generation, activeJob, loading, busyEpisode, stream)
                }
                else -> Unit
            }
        }
        // With a null lifecycle the screen never sees start or stop events, so it counts as
        // foreground for its whole life.
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
        }
    }
    // Runs once per provider. A continue request for this provider opens its title directly, with
    // catalog validation off because no catalog has loaded yet. Otherwise it searches with the
    // current query, which is empty on first entry.
    LaunchedEffect(providerId) {
        if (initialRequest != null && initialRequest.providerId == providerId) {
            openTitle(
                providerId, result, api, session, initialRequest, stillCurrentState, isForeground,
                generation, selected, resumeEpisodeId, resumeMs, message, scope, loading, busyEpisode,
                activeJob, initialRequest.titleId, false
            )
        } else {
            search(
                api, session, providerId, query, stillCurrentState, isForeground, generation, result,
                selected, scope, loading, message, busyEpisode, activeJob
            )
        }
        // Watchdog that runs for the rest of the effect: every 500 ms it checks that the screen
        // and the session are still current.
        while (true) {
            delay(500)
            // Once either check fails, the running request is cancelled, the player is dropped and
            // onClose is called a single time before the loop ends.
            if (!stillCurrentState.value() || !session.isCurrent()) {
                cancel(generation, activeJob, loading, busyEpisode, stream)
                onClose()
                return@LaunchedEffect
            }
        }
    }
    // Periodic refresh every 60 seconds. refreshLibrary does nothing while no title is open, while
    // a stream plays, during a save or in the background.
    LaunchedEffect(providerId) {
        while (true) {
            delay(60_000)
            refreshLibrary(
                session, scope, selected, refreshInFlight, saving, stream, isForeground,
                stillCurrentState, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
            )
        }
    }
    // Keyed on session. Each confirmed library change triggers a refresh under the same guards as
    // the timer.
    LaunchedEffect(session) {
        AnimeLibraryChanges.confirmed.collect {
            refreshLibrary(
                session, scope, selected, refreshInFlight, saving, stream, isForeground,
                stillCurrentState, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
            )
        }
    }
    // Reuses the AnimeHeaven catalog UI by copying the additional-provider catalog and title into
    // AnimeHeaven models. Arguments are positional, so their order must match that composable's
    // parameter list.
    AnimeHeavenCatalogContent(
        query.value,
        result.value?.let { AnimeHeavenCatalog(it.ownerId, it.query, it.items) },
        selected.value?.let { AnimeHeavenTitle(it.ownerId, it.item, it.episodes, it.library) },
        loading.value,
        busyEpisode.value,
        message.value,
        { query.value = AnimeHeavenPolicy.editQuery(it) },
        {
            // Search button: searches with whatever the query holds now. It is rejected while
            // another request is busy.
            search(
                api, session, providerId, query, stillCurrentState, isForeground, generation, result,
                selected, scope, loading, message, busyEpisode, activeJob
            )
        },
        {
            // Opening from the list keeps catalog validation on, so only ids in the loaded catalog
            // open.
            openTitle(
                providerId, result, api, session, initialRequest, stillCurrentState, isForeground,
                generation, selected, resumeEpisodeId, resumeMs, message, scope, loading, busyEpisode,
                activeJob, it.id
            )
        },
        {
            // Episode tap: resolves a stream for that episode, which opens the player when it
            // succeeds.
            play(
                selected, loading, stream, busyEpisode, api, session, providerId, stillCurrentState,
                isForeground, generation, scope, message, activeJob, it
            )
        },
        {
            // In-content back button, with the same title-or-screen step as the system back press.
            back(
                initialRequest, onClose, generation, activeJob, loading, busyEpisode, stream,
                selected, resumeEpisodeId, resumeMs
            )
        },
        saving.value,
        { save(session, scope, selected, saving, stillCurrentState, saveGeneration, providerId, message) },
        resumeEpisodeId.value,
        resumeMs.longValue,
        source.name,
        { organize(session, scope, selected, saving, stillCurrentState, message, it) },
        { episode, watched ->
            organize(
                session, scope, selected, saving, stillCurrentState, message,
                progress = episode, completed = watched
            )
        },
        { problemOpen.value = true }
    )
    // The problem dialog shows the open title's name and source URL. With no title open it falls
    // back to "Anime source" and an empty URL, and it passes the current feedback message.
    if (problemOpen.value) {
        AnimeProblemDialog(
            session,
            selected.value?.item?.title ?: "Anime source",
            selected.value?.item?.sourceUrl.orEmpty(),
            message.value
        ) {
            // Dismissing only hides the dialog. The feedback message stays.
            problemOpen.value = false
        }
    }
    // The player exists only while a stream is set, so setting stream to null anywhere closes it.
    stream.value?.let { playable ->
        val next = AnimeExperiencePolicy.next(selected.value?.episodes.orEmpty(), playable.episodeId)
        // One progress reporter per progress token. A new stream with a new token starts a fresh
        // reporter, while recompositions reuse the current one.
        val progress = remember(playable.progressToken) {
            AdditionalAnimeProgressReporter(session, playable)
        }
        // The stillCurrent lambda passed here makes the dialog close itself once the app goes to
        // the background, the screen stops being current or the session changes.
        AdditionalAnimePlayerDialog(
            playable,
            { isForeground.value && stillCurrentState.value() && session.isCurrent() },
            {
                // Retry clears the stream first, since play does nothing while a stream is set. It
                // then resolves the same episode again, if that episode is still in the open
                // title's list.
                stream.value = null
                selected.value?.episodes?.firstOrNull { it.id == playable.episodeId }?.let {
                    play(
                        selected, loading, stream, busyEpisode, api, session, providerId, stillCurrentState,
                        isForeground, generation, scope, message, activeJob, it
                    )
                }
            },
            { position, duration, ended -> progress.record(position, duration, ended) },
            {
                // Closing the player also triggers a library refresh so the title shows the
                // progress just recorded.
                closePlayer(
                    stream, session, scope, selected, refreshInFlight, saving, isForeground,
                    stillCurrentState, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
                )
            },
            session,
            next?.label,
            {
                // next is null on the last episode; nextEpisode then only closes the player.
                nextEpisode(
                    next, stream, selected, loading, busyEpisode, api, session, providerId,
                    stillCurrentState, isForeground, generation, scope, message, activeJob
                )
            },
            autoplay.value,
            { autoplay.value = it },
        )
    }
}

/**
 * Loads a title's episode list through request and stores it as the open title. It also decides
 * which resume point to show. With validateCatalogItem left true, only ids found in the loaded
 * catalog open.
 */
private fun openTitle(
    providerId: String,
    catalogState: MutableState<AdditionalAnimeCatalog?>,
    client: AdditionalAnimeClient,
    session: AccountSessionSnapshot,
    initialRequest: AnimeContinueRequest?,
    active: State<() -> Boolean>,
    foreground: MutableState<Boolean>,
    generation: MutableLongState,
    titleState: MutableState<AdditionalAnimeTitle?>,
    resumeEpisodeIdState: MutableState<String?>,
    resumePositionState: MutableLongState,
    feedbackState: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    resolving: MutableState<String?>,
    job: MutableState<Job?>,
    id: String,
    validateCatalogItem: Boolean = true,
) {
    val catalog by catalogState
    var title by titleState
    var resumeEpisodeId by resumeEpisodeIdState
    var resumePositionMs by resumePositionState
    var feedback by feedbackState
    // Ids that the policy does not accept for this provider are ignored without any feedback.
    if (AdditionalAnimePolicy.titleId(providerId, id) == null) return
    // Only open titles that are still listed in the loaded catalog.
    if (validateCatalogItem && catalog?.items?.any { it.id == id } != true) return
    // The operation name "Episode list" goes into the failure message when the load throws.
    request(session, scope, loading, active, foreground, generation, feedbackState, resolving, job, "Episode list") {
        val loadedTitle = client.title(session, providerId, id)
        // Checked after the network call, because the screen may have gone to the background or
        // started a newer request while the call was suspended.
        if (!eligible(session, active, foreground, generation, it)) return@request
        title = loadedTitle
        // The continue request's resume point is kept only when this is its title and a resume
        // episode is still set. Otherwise the library's last episode is used. Example: a request
        // for title A keeps its episode when A opens, while opening title B takes B's library
        // entry, or no resume point at all if B has none.
        if (initialRequest?.titleId != id || resumeEpisodeId == null) {
            resumeEpisodeId = loadedTitle.library?.lastEpisodeId
            resumePositionMs = loadedTitle.library?.positionMs ?: 0L
        }
        // A resume episode missing from the loaded list is dropped, and the user is told to pick
        // another one.
        if (resumeEpisodeId != null && loadedTitle.episodes.none { it.id == resumeEpisodeId }) {
            resumeEpisodeId = null; resumePositionMs = 0L
            feedback = "Your saved episode is no longer listed. Choose an available episode."
        }
    }
}

/**
 * Fetches the open title's library entry in the background and puts it on the title when it is not
 * older than the one already shown. It may also move the resume point. Callers include start, the
 * 60 second timer, library change events and closePlayer.
 */
private fun refreshLibrary(
    session: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AdditionalAnimeTitle?>,
    refreshingState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    streamState: MutableState<AdditionalAnimeStream?>,
    foregroundState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    saveGenerationState: MutableLongState,
    providerId: String,
    initialRequest: AnimeContinueRequest?,
    resumeEpisodeIdState: MutableState<String?>,
    resumePositionState: MutableLongState,
) {
    var title by titleState
    var refreshing by refreshingState
    val saving by savingState
    val stream by streamState
    val foreground by foregroundState
    val current by currentState
    val saveGeneration by saveGenerationState
    var resumeEpisodeId by resumeEpisodeIdState
    var resumePositionMs by resumePositionState
    // Nothing to refresh while no title is open.
    val activeTitle = title ?: return
    // One refresh at a time, and never while saving or playing, in the background or on a
    // stale session.
    if (refreshing || saving || stream != null || !foreground || !current() || !session.isCurrent()) return
    // Set synchronously before the launch, so a second call in the same frame is rejected by the
    // guard above.
    refreshing = true
    // Captured so a save that begins while this fetch is in flight makes the result be discarded.
    val refreshGeneration = saveGeneration
    scope.launch {
        try {
            // The result may be null, which the update below treats as the title having no library
            // entry.
            val freshState = AnimeLibraryClient().state(
                session,
                activeTitle.item.id,
                providerId
            )
            // Checked again after the suspend: the screen, session and foreground must still hold,
            // no save may have started and the same title must still be open.
            if (
                current() && session.isCurrent() && foreground && saveGeneration == refreshGeneration && title?.item?.id == activeTitle.item.id
            ) {
                // The revision shown before the fetch, read again here because a save or play may
                // have replaced it meanwhile.
                val shownLibrary = title?.library
                // Ignore library state older than the one already shown.
                if (freshState == null || shownLibrary == null || freshState.revision >= shownLibrary.revision) {
                    // An equal revision is still applied, and a null result clears the shown
                    // library entry.
                    title = title?.copy(library = freshState)
                    // A continue request owns the resume point until the library holds a newer
                    // entry than the one already shown.
                    if (initialRequest == null || (freshState != null && (shownLibrary == null || freshState.revision > shownLibrary.revision))) {
                        // Example: shown revision 3 with a continue request. A fetch of revision 3
                        // updates the title but keeps the requested resume point, while revision 4
                        // replaces it with the library's last episode and position.
                        resumeEpisodeId = freshState?.lastEpisodeId; resumePositionMs = freshState?.positionMs ?: 0L
                    }
                }
            }
        } catch (exception: Exception) {
            // Cancellation is passed on. Any other failure is ignored, so the shown state stays as
            // it was.
            if (exception is CancellationException) throw exception
        } finally {
            // Runs on success, failure and cancellation, so a failed refresh never blocks later
            // ones.
            refreshing = false
        }
    }
}

// Save and organize actions: they write a change to the anime library, then update the selected
// title and the feedback text only while the screen and the account session are still current.
private fun save(
    snapshot: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AdditionalAnimeTitle?>,
    savingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    generationState: MutableLongState,
    providerId: String,
    feedbackState: MutableState<String>,
) {
    // No open title means there is nothing to bookmark.
    val title = titleState.value ?: return
    // Rejected while another save or organize runs, or once the screen or the session is no longer
    // current.
    if (savingState.value || !currentState.value() || !snapshot.isCurrent()) return
    // Toggles the bookmark. A title without a library entry counts as not bookmarked, so the first
    // save bookmarks it.
    val bookmarked = !(title.library?.bookmarked ?: false)
    savingState.value = true
    // Bumped before the launch so a refresh already in flight fails its generation check. Example:
    // a refresh captured 4, the save moves the value to 5 and later to 6, and the refresh result
    // is dropped.
    val mutationGeneration = generationState.longValue + 1L
    generationState.longValue = mutationGeneration
    scope.launch {
        try {
            // A new library client for each call. The returned entry replaces the title's library
            // entry when it is applied.
            val library = AnimeLibraryClient().bookmark(snapshot, title.item.id, bookmarked, providerId)
            // Applied only if the same title is still open. Unlike request results, this does not
            // check the foreground state.
            if (currentState.value() && snapshot.isCurrent() && titleState.value?.item?.id == title.item.id) {
                titleState.value = titleState.value?.copy(library = library)
                // The message depends on the direction of the toggle. Removing a bookmark states
                // that watch history is kept.
                feedbackState.value = if (bookmarked) "Title saved to Anime library." else "Title removed from saved anime. Watch history is kept."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The failure text comes from the policy and is shown only while the screen and the
            // session are still current.
            if (currentState.value() && snapshot.isCurrent()) feedbackState.value = AdditionalAnimePolicy.failure("Save title", error)
        } finally {
            savingState.value = false
            // The second bump also invalidates any refresh that captured the value taken mid-save.
            generationState.longValue += 1L
        }
    }
}

/**
 * Changes library fields of the open title: a status, a progress episode or a completed flag.
 * Callers pass only the fields they change.
 */
private fun organize(
    snapshot: AccountSessionSnapshot,
    scope: CoroutineScope,
    titleState: MutableState<AdditionalAnimeTitle?>,
    savingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    feedbackState: MutableState<String>,
    status: String? = null,
    progress: AnimeHeavenEpisode? = null,
    completed: Boolean? = null,
) {
    val title = titleState.value ?: return
    // Organizing needs an existing library entry. Titles without one are ignored.
    val current = title.library ?: return
    // Shares the saving latch with save, so only one library write runs at a time.
    if (savingState.value || !currentState.value() || !snapshot.isCurrent()) return
    savingState.value = true
    scope.launch {
        try {
            // The current entry is sent along with the changes. Parameters that the caller left
            // out are passed as null.
            val library = AnimeLibraryClient().organize(
                snapshot,
                current,
                status,
                progress?.id,
                completed,
            )
            // The new entry is applied only while the same title is still open.
            if (currentState.value() && snapshot.isCurrent() && titleState.value?.item?.id == title.item.id) {
                titleState.value = titleState.value?.copy(library = library)
                feedbackState.value = "Saved to your account. Continue position kept."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (currentState.value() && snapshot.isCurrent()) {
                // A fixed message rather than the policy's failure text. Unlike save, organize
                // leaves the save generation untouched.
                feedbackState.value = "Could not save this change. Refresh the title and try again."
            }
        } finally {
            // Cleared in finally so a failed or cancelled write releases the latch.
            savingState.value = false
        }
    }
}

/**
 * Shows one resolved stream and reports playback progress through onProgress. Before any state is
 * created, it checks the provider, the stream URL, the subtitle mode and native-playback
 * authorization, and it draws nothing if any check fails.
 */
@Composable
internal fun AdditionalAnimePlayerDialog(
    stream: AdditionalAnimeStream,
    stillCurrent: () -> Boolean,
    onRetry: () -> Unit,
    onProgress: (Long, Long, Boolean) -> Unit = { _, _, _ -> },
    onDismiss: () -> Unit,
    accountSession: AccountSessionSnapshot? = null,
    nextLabel: String? = null,
    onNext: () -> Unit = {},
    autoplay: Boolean = false,
    onAutoplay: (Boolean) -> Unit = {},
) {
    // A stream from an unknown provider draws nothing.
    val provider = AdditionalAnimePolicy.providers[stream.providerId] ?: return
    // The stream URL must pass the provider's URL policy. Its value is not used beyond this check.
    AdditionalAnimePolicy.streamUrl(stream.providerId, stream.url) ?: return
    // Burned-in subtitles are assumed only for the "anistream" provider in "hardsub" mode with no
    // subtitle tracks attached.
    val hardsub = stream.providerId == "anistream" &&
        stream.subtitleMode == "hardsub" &&
        stream.subtitles.isEmpty()
    // English subtitle track, normalized to WebVTT.
    val vtt = remember(stream) {
        // The first English track is chosen and normalized. No English track gives null.
        stream.subtitles.firstOrNull { it.language == "en" }
            ?.let { AdditionalAnimeSubtitlePolicy.normalizedVtt(it.vtt) }
    }
    // Playback needs burned-in subtitles or a "softsub" stream with an English track. For example,
    // a softsub stream without English subtitles is not shown at all.
    if (!hardsub && (stream.subtitleMode != "softsub" || vtt == null)) return
    // Parsed once for each VTT text. The cue list is empty for burned-in streams.
    val cues = remember(vtt) {
        vtt?.let(AnimeCaptionPolicy::parse).orEmpty()
    }
    // A native playback URL, when present, replaces the stream's own URL.
    val native = stream.nativePlayback
    val playbackUrl = native?.url ?: stream.url
    // Native playback is only allowed for the owner's current session.
    val headers = when {
        // Streams without native playback need no extra request headers.
        native == null -> emptyMap()
        // Native playback is refused unless the session belongs to the stream's owner and is still
        // current.
        accountSession == null || accountSession.user.id != stream.ownerId || !accountSession.isCurrent() -> return
        else -> AnimeNativePlaybackPolicy.authorization(
            playbackUrl, accountSession.endpoint, accountSession.token,
        ) ?: return
    }
    // Latest-callback holders, so the long-running effects below always call the newest lambdas
    // passed by the caller.
    val stillCurrentState = rememberUpdatedState(stillCurrent)
    val dismiss = rememberUpdatedState(onDismiss)
    val retry = rememberUpdatedState(onRetry)
    val progress = rememberUpdatedState(onProgress)
    val context = LocalContext.current
    // Passed to leave and reload, which set it to false when the player is closed or reloaded.
    val active = remember(stream) { mutableStateOf(true) }
    val buffering = remember(stream) { mutableStateOf(true) }
    val saving = remember(stream) { mutableStateOf(false) }
    // Set by the surface through onHost and reset for each stream. It is read by the polling loop
    // and by report.
    val playerRef = remember(stream) { mutableStateOf<AnimeVideoHost?>(null) }
    // Last (position, duration) sample kept for reporting. It is replaced only while the played
    // flag is set or a report is forced.
    val lastSample = remember(stream) { mutableStateOf<Pair<Long, Long>?>(null) }
    // Becomes true at the first observed playback past position 0. Unforced reports wait for it.
    val played = remember(stream) { mutableStateOf(false) }
    // Last pair sent, used to skip unforced repeats of the same position.
    val lastSent = remember(stream) { mutableStateOf<Pair<Long, Long>?>(null) }
    // elapsedRealtime of the last report. Starting at 0 means the first unforced report is held
    // back only if the device booted less than 10 seconds ago.
    val lastSentAt = remember(stream) { mutableLongStateOf(0L) }
    // Walks the context wrappers to find the hosting lifecycle.
    val lifecycle = remember(context) {
        // Same bounded walk of wrapper contexts as in the screen, taking at most 20 steps.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
            ?.lifecycle
    }
    // Stopping the host saves the position and dismisses the player, instead of leaving it paused
    // in the background.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                leave(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, dismiss)
            }
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
        }
    }
    // Closes the player once this stream is no longer the current one.
    LaunchedEffect(stream) {
        // Checks every 200 ms, starting after the first delay. Once stillCurrent fails, the player
        // leaves one time and the loop ends.
        delay(200L)
        while (true) {
            if (!stillCurrentState.value()) {
                leave(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, dismiss)
                return@LaunchedEffect
            }
            delay(200L)
        }
    }
    // Polls the video view and reports watch progress.
    LaunchedEffect(stream, playerRef.value) {
        // Restarts whenever a new host arrives, which also resets wasPlaying to false.
        delay(250L)
        var wasPlaying = false
        while (true) {
            // Released hosts are treated as absent, so no video is read from them.
            val player = playerRef.value?.takeUnless { it.released }
            val videoView = player?.video
            if (videoView != null) {
                // Calls on the video view are wrapped, so a throwing view reads as not playing at
                // position 0.
                val isPlaying = runCatching { videoView.isPlaying }.getOrDefault(false)
                if (isPlaying) {
                    val position = runCatching { videoView.currentPosition }.getOrDefault(0)
                    // Position 0 is ignored, so a stream that has not really started is not marked
                    // as played.
                    if (position > 0 && stillCurrentState.value()) {
                        // The first real playback forces a report so the start is recorded at
                        // once. Later samples go through the 10 second limit.
                        val firstPlay = !played.value
                        played.value = true
                        report(playerRef, played, lastSample, lastSentAt, lastSent, progress, force = firstPlay)
                    }
                } else if (wasPlaying) {
                    // A change from playing to not playing, such as a pause, a stall or the end,
                    // forces a report of the last position.
                    report(playerRef, played, lastSample, lastSentAt, lastSent, progress, force = true)
                }
                wasPlaying = isPlaying
            }
            delay(250L)
        }
    }
    // The frame's close and retry both go through leave and reload, so the position is reported
    // before the dialog goes away.
    AnimeEpisodePlayerFrame(
        title = stream.title,
        episodeLabel = stream.episodeLabel,
        onClose = { leave(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, dismiss) },
        onRetry = { reload(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, retry) },
        providerLabel = provider.name,
    ) {
        // Native-playback headers and the parsed cues go to the surface. Its next button sends a
        // report with throttle set before moving to the next episode, and its finished callback
        // forces a completed report.
        AdditionalAnimePlayerSurface(
            url = playbackUrl,
            title = stream.title,
            headers = headers,
            cues = cues,
            hardSubtitle = hardsub,
            hostProvider = { playerRef.value },
            ready = saving.value,
            buffering = buffering.value,
            showRedirectHint = false,
            onRetry = { reload(playerRef, played, lastSample, lastSentAt, lastSent, progress, active, retry) },
            resumeMs = stream.resumePositionMs,
            nextLabel = nextLabel,
            onNext = {
                report(playerRef, played, lastSample, lastSentAt, lastSent, progress, throttle = true)
                onNext()
            },
            autoplay = autoplay,
            onAutoplayChange = onAutoplay,
            onHost = { playerRef.value = it },
            accountEndpoint = accountSession?.endpoint,
            onFinished = { report(playerRef, played, lastSample, lastSentAt, lastSent, progress, force = true, completed = true) },
        )
    }
}

private fun readPlayerShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Sets the player-shown flag. leave, reload and the lifecycle disposer use it when the player goes
 * away.
 */
fun writePlayerShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun writePlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHost(state: MutableState<AnimeVideoHost?>): AnimeVideoHost? = state.value

private fun readSavedPosition(state: MutableState<Pair<Long, Long>?>): Pair<Long, Long>? = state.value

private fun readPlayed(state: MutableState<Boolean>): Boolean = state.value

private fun writePlayed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLastSent(state: MutableState<Pair<Long, Long>?>): Pair<Long, Long>? = state.value

private fun readStamp(state: MutableLongState): Long = state.longValue

private fun writeSavedPosition(state: MutableState<Pair<Long, Long>?>, value: Pair<Long, Long>?) {
    state.value = value
}

private fun writeLastSent(state: MutableState<Pair<Long, Long>?>, value: Pair<Long, Long>?) {
    state.value = value
}

private fun writeStamp(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Returns the newest progress callback held by the updated-state wrapper.
 */
private fun readOnReport(state: State<(Long, Long, Boolean) -> Unit>): (Long, Long, Boolean) -> Unit = state.value

private fun readOnClose(state: State<() -> Unit>): () -> Unit = state.value

private fun readOnReload(state: State<() -> Unit>): () -> Unit = state.value

// Sends the saved playback position to the report callback. Unforced reports need the
// played flag, skip repeats, and are limited to one per 10 seconds unless throttle is set.
// Only completed (the stream's end) reports the full duration as ended.
private fun report(
    hostState: MutableState<AnimeVideoHost?>,
    playedState: MutableState<Boolean>,
    savedPositionState: MutableState<Pair<Long, Long>?>,
    lastReportStamp: MutableLongState,
    lastReportedPositionState: MutableState<Pair<Long, Long>?>,
    onReportState: State<(Long, Long, Boolean) -> Unit>,
    force: Boolean = false,
    throttle: Boolean = false,
    completed: Boolean = false,
) {
        // A released host yields no fresh sample, so the last saved position is used.
        val host = readHost(hostState)?.takeUnless { it.released }
        // Reads position and duration through AnimePlaybackPosition.sample. If reading the video
        // throws, the sample is null.
        val now = host?.video?.runCatching { AnimePlaybackPosition.sample(currentPosition.toLong(), duration.toLong(), completed) }?.getOrNull()
        // The saved position is only overwritten while the played flag is set or the report is
        // forced.
        if (now != null && (readPlayed(playedState) || force)) {
            writeSavedPosition(savedPositionState, now)
        }
        // If nothing has been sampled yet, there is nothing to report.
        val position = readSavedPosition(savedPositionState) ?: return
        // Unforced reports wait until playback has really started.
        if (!readPlayed(playedState) && !force) return
        // Example: the last report was at 100000 ms and now is 105000 ms. An unforced, unthrottled
        // report is dropped, but with throttle set it goes through if the position changed.
        if (!throttle && !force && SystemClock.elapsedRealtime() - readStamp(lastReportStamp) < 10_000L) return
        // Repeats of the exact same pair are skipped unless the report is forced.
        if (position == readLastSent(lastReportedPositionState) && !force) return
        // The pair and the time are stored before the callback runs, so a callback that triggers
        // another report sees them as sent.
        writeLastSent(lastReportedPositionState, position)
        writeStamp(lastReportStamp, SystemClock.elapsedRealtime())
        readOnReport(onReportState)(position.first, position.second, completed)
}

/**
 * Reports the position with throttle set, marks the player hidden, then calls the latest dismiss
 * callback. The report comes first so it still reads the host before dismissal removes the dialog.
 */
private fun leave(
    hostState: MutableState<AnimeVideoHost?>,
    playedState: MutableState<Boolean>,
    savedPositionState: MutableState<Pair<Long, Long>?>,
    lastReportStamp: MutableLongState,
    lastReportedPositionState: MutableState<Pair<Long, Long>?>,
    onReportState: State<(Long, Long, Boolean) -> Unit>,
    playerShownState: MutableState<Boolean>,
    onCloseState: State<() -> Unit>,
) {
    report(hostState, playedState, savedPositionState, lastReportStamp, lastReportedPositionState, onReportState, throttle = true)
    writePlayerShown(playerShownState, false)
    readOnClose(onCloseState)()
}

/**
 * Same order as leave, but ends with the retry callback. On the screen, retry clears the stream
 * and resolves the same episode again.
 */
private fun reload(
    hostState: MutableState<AnimeVideoHost?>,
    playedState: MutableState<Boolean>,
    savedPositionState: MutableState<Pair<Long, Long>?>,
    lastReportStamp: MutableLongState,
    lastReportedPositionState: MutableState<Pair<Long, Long>?>,
    onReportState: State<(Long, Long, Boolean) -> Unit>,
    playerShownState: MutableState<Boolean>,
    onReloadState: State<() -> Unit>,
) {
    report(hostState, playedState, savedPositionState, lastReportStamp, lastReportedPositionState, onReportState, throttle = true)
    writePlayerShown(playerShownState, false)
    readOnReload(onReloadState)()
}

// Closes the player when the host lifecycle pauses or stops.
private fun DisposableEffectScope.observePlayerLifecycle(
    lifecycle: Lifecycle?,
    hostState: MutableState<AnimeVideoHost?>,
    playedState: MutableState<Boolean>,
    savedPositionState: MutableState<Pair<Long, Long>?>,
    lastReportStamp: MutableLongState,
    lastReportedPositionState: MutableState<Pair<Long, Long>?>,
    onReportState: State<(Long, Long, Boolean) -> Unit>,
    playerShownState: MutableState<Boolean>,
    onCloseState: State<() -> Unit>,
): DisposableEffectResult {
    // Pause and stop both close the player through leave.
    val bridge = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
            leave(hostState, playedState, savedPositionState, lastReportStamp, lastReportedPositionState, onReportState, playerShownState, onCloseState)
        }
    }
    lifecycle?.addObserver(bridge)
    // Disposal also reports with throttle set and marks the player hidden, but it does not call
    // the close callback.
    return onDispose {
        lifecycle?.removeObserver(bridge)
        report(hostState, playedState, savedPositionState, lastReportStamp, lastReportedPositionState, onReportState, throttle = true)
        writePlayerShown(playerShownState, false)
    }
}

// Small helpers that set or read Compose state.

private fun readBooleanAction1(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

private fun setStringState6(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setCatalogState(state: MutableState<AdditionalAnimeCatalog>, value: AdditionalAnimeCatalog) {
    state.value = value
}

private fun setTitleState(state: MutableState<AdditionalAnimeTitle>, value: AdditionalAnimeTitle) {
    state.value = value
}

private fun setStreamState(state: MutableState<AdditionalAnimeStream?>, value: AdditionalAnimeStream?) {
    state.value = value
}

private fun setStringState21(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStringState24(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setLongState27(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setJobState30(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun setLongState46(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setStringState52(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setLongState55(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readUnitAction64(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun readBooleanAction128(state: State<() -> Boolean>): () -> Boolean {
    return state.value
}

private fun readUnitAction129(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun readUnitAction130(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun readSeekAction131(state: State<(Long?, Long?, Boolean) -> Unit>): (Long?, Long?, Boolean) -> Unit {
    return state.value
}

private fun setHostState143(state: MutableState<AnimeVideoHost>, value: AnimeVideoHost) {
    state.value = value
}

private fun setPairState146(state: MutableState<Pair<Long, Long>>, value: Pair<Long, Long>) {
    state.value = value
}

private fun setPairState152(state: MutableState<Pair<Long, Long>>, value: Pair<Long, Long>) {
    state.value = value
}

private fun setLongState155(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setDialogFlag137(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDialogFlag149(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// A result for the given ticket may only be applied while the screen is current, in the
// foreground and no newer request has been started.
private fun eligible(
    snapshot: AccountSessionSnapshot,
    active: State<out () -> Boolean>,
    foreground: MutableState<Boolean>,
    generation: MutableLongState,
    value: Long,
): Boolean = active.value() && snapshot.isCurrent() && foreground.value && generation.longValue == value


// Invalidates the running request and clears its transient state.
private fun cancel(generation: MutableLongState, job: MutableState<Job?>, loading: MutableState<Boolean>, resolving: MutableState<String?>, activeStream: MutableState<AdditionalAnimeStream?>) {
    generation.longValue += 1L
    // Raising the generation first makes the cancelled coroutine's finally skip its cleanup, so
    // this function resets the flags itself.
    job.value?.cancel()
    job.value = null
    loading.value = false
    resolving.value = null
    // Clearing the stream closes any open player dialog.
    activeStream.value = null
}


/**
 * Common path for catalog, title and play requests. It claims the loading latch, issues a new
 * ticket, clears feedback and launches the block with that ticket. Failures become feedback, and
 * only the latest ticket may release the latch.
 */
private fun request(
    snapshot: AccountSessionSnapshot,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    active: State<out () -> Boolean>,
    foreground: MutableState<Boolean>,
    generation: MutableLongState,
    feedback: MutableState<String>,
    resolving: MutableState<String?>,
    job: MutableState<Job?>,
    operation: String,
    block: suspend (Long) -> Unit,
) {
    // Claim the busy latch synchronously before launching work to reject overlapping requests.
    if (loading.value || !active.value() || !snapshot.isCurrent() || !foreground.value) return
    generation.longValue += 1L
    // The block receives this ticket and must pass it to eligible before it writes any state.
    val ticket = generation.longValue
    loading.value = true
    // Feedback left from an earlier action is cleared when a new request starts.
    feedback.value = ""
    job.value = scope.launch {
        try {
            block(ticket)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            // Failure text is shown only for the latest request, and only while the screen, the
            // session and the foreground still hold.
            if (eligible(snapshot, active, foreground, generation, ticket)) {
                feedback.value = AdditionalAnimePolicy.failure(operation, throwable)
            }
        } finally {
            // Example: ticket 3 is running and cancel raises the generation to 4. Ticket 3's
            // finally then leaves everything alone, because cancel already reset it and a newer
            // request may own the latch.
            if (generation.longValue == ticket) {
                loading.value = false
                resolving.value = null
                job.value = null
            }
        }
    }
}


/**
 * Searches the provider catalog with the query current when the request runs.
 */
private fun search(
    client: AdditionalAnimeClient,
    snapshot: AccountSessionSnapshot,
    providerId: String,
    query: MutableState<String>,
    active: State<out () -> Boolean>,
    foreground: MutableState<Boolean>,
    generation: MutableLongState,
    catalog: MutableState<AdditionalAnimeCatalog?>,
    inspected: MutableState<AdditionalAnimeTitle?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    feedback: MutableState<String>,
    resolving: MutableState<String?>,
    job: MutableState<Job?>,
) = request(snapshot, scope, loading, active, foreground, generation, feedback, resolving, job, "Search") { ticket ->
    val result = client.catalog(snapshot, providerId, query.value)
    // A stale result is dropped. A new one replaces the catalog and closes any open title so the
    // results are shown.
    if (eligible(snapshot, active, foreground, generation, ticket)) {
        catalog.value = result
        inspected.value = null
    }
}

// Resolves a stream only for an episode of the open title, and only while nothing else is busy or playing.
private fun play(
    titleState: MutableState<AdditionalAnimeTitle?>, busyState: MutableState<Boolean>,
    streamState: MutableState<AdditionalAnimeStream?>,
    resolvingState: MutableState<String?>,
    client: AdditionalAnimeClient, snapshot: AccountSessionSnapshot, providerId: String,
    currentState: State<() -> Boolean>,
    foregroundState: MutableState<Boolean>,
    generationState: MutableLongState,
    scope: CoroutineScope, messageState: MutableState<String>,
    jobState: MutableState<Job?>, episode: AnimeHeavenEpisode
) {
    // Playing needs an open title.
    val titleModel = titleState.value ?: return
    // Rejected while a request is busy, while a stream is already playing, or for an episode that
    // the open title no longer lists.
    if (busyState.value || streamState.value != null || titleModel.episodes.none { it.id == episode.id }) return
    // Set before the request so the UI can mark the episode as busy. request's finally or cancel
    // clears it.
    resolvingState.value = episode.id
    // The screen's loading flag acts as the busy latch, so a resolve can't overlap a search or a
    // title load.
    request(snapshot, scope, busyState, currentState, foregroundState, generationState, messageState, resolvingState, jobState, "Play") { generation ->
        val resolved = client.resolve(snapshot, providerId, titleModel.item.id, episode.id)
        // Applied only if the ticket is still current and the same title is open. The stream then
        // carries its own library entry.
        if (eligible(snapshot, currentState, foregroundState, generationState, generation) && titleState.value?.item?.id == titleModel.item.id) {
            titleState.value = titleState.value?.copy(library = resolved.library)
            // Setting the stream opens the player dialog on the screen.
            streamState.value = resolved
        }
    }
}

/**
 * Closes the player and refreshes the title's library. The stream is cleared first because
 * refreshLibrary returns early while a stream is set.
 */
private fun closePlayer(
    streamState: MutableState<AdditionalAnimeStream?>, snapshot: AccountSessionSnapshot,
    scope: CoroutineScope, titleState: MutableState<AdditionalAnimeTitle?>, refreshingState: MutableState<Boolean>,
    savingState: MutableState<Boolean>, foregroundState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    saveGenerationState: MutableLongState, providerId: String,
    initialRequest: AnimeContinueRequest?, resumeEpisodeIdState: MutableState<String?>, resumePositionState: MutableLongState
) {
    streamState.value = null
    refreshLibrary(snapshot, scope, titleState, refreshingState, savingState, streamState, foregroundState, currentState, saveGenerationState, providerId, initialRequest, resumeEpisodeIdState, resumePositionState)
}

/**
 * Steps back one level: from an open title to the catalog, or from the catalog out of the screen.
 */
private fun back(
    initialRequest: AnimeContinueRequest?, onBack: () -> Unit,
    generationState: MutableLongState, jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>, resolvingState: MutableState<String?>,
    streamState: MutableState<AdditionalAnimeStream?>, titleState: MutableState<AdditionalAnimeTitle?>,
    resumeEpisodeIdState: MutableState<String?>, resumePositionState: MutableLongState
) {
    // Any running request is invalidated and any playing stream is dropped before the view
    // changes.
    cancel(generationState, jobState, busyState, resolvingState, streamState)
    // Without a continue request, back returns to the catalog and clears the resume point. A
    // screen opened from a continue request has no catalog to return to, so back closes it.
    if (titleState.value != null && initialRequest == null) {
        titleState.value = null
        resumeEpisodeIdState.value = null
        resumePositionState.value = 0L
    }
    else onBack()
}

/**
 * Observer that tracks foreground on resume and pause rather than start and stop. Pausing cancels
 * the running request, and disposal cancels it too.
 */
private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle?, foregroundState: MutableState<Boolean>,
    generationState: MutableLongState, jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>, resolvingState: MutableState<String?>,
    streamState: MutableState<AdditionalAnimeStream?>, refreshState: State<() -> Unit>
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                foregroundState.value = true
                // Foreground is set before the refresh runs, since refreshLibrary checks it.
                refreshState.value()
            }
            Lifecycle.Event.ON_PAUSE -> {
                foregroundState.value = false
                cancel(generationState, jobState, busyState, resolvingState, streamState)
            }
            else -> Unit
        }
    }
    lifecycle?.addObserver(observer)
    return onDispose {
        lifecycle?.removeObserver(observer)
        // Disposal cancels the job but does not clear the other request state.
        jobState.value?.cancel()
    }
}

private fun nextEpisode(
    episode: AnimeHeavenEpisode?, streamState: MutableState<AdditionalAnimeStream?>,
    titleState: MutableState<AdditionalAnimeTitle?>, busyState: MutableState<Boolean>,
    resolvingState: MutableState<String?>, client: AdditionalAnimeClient,
    snapshot: AccountSessionSnapshot, providerId: String, currentState: State<() -> Boolean>,
    foregroundState: MutableState<Boolean>, generationState: MutableLongState,
    scope: CoroutineScope, messageState: MutableState<String>, jobState: MutableState<Job?>
) {
    // Cleared first because play does nothing while a stream is set. With a null
    // episode this only closes the player.
    streamState.value = null
    // Playing the next episode goes through the same busy and title checks as a tap. A rejected
    // play leaves the player closed.
    episode?.let { play(titleState, busyState, streamState, resolvingState, client, snapshot, providerId, currentState, foregroundState, generationState, scope, messageState, jobState, it) }
}

// True while the screen is current, the session snapshot is current and the app is in the foreground.
private fun isCurrentAndForeground(snapshot: AccountSessionSnapshot, currentState: State<() -> Boolean>, foregroundState: MutableState<Boolean>) = currentState.value() && snapshot.isCurrent() && foregroundState.value

/**
 * Button content that shows the label "Retry episode" inside a row.
 */
internal val retryEpisodeButtonText: @Composable RowScope.() -> Unit = {
    Text("Retry episode")
}
