package com.evtalio.reader.ui

import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimeCatalog
import com.evtalio.reader.AdditionalAnimeClient
import com.evtalio.reader.AdditionalAnimePolicy
import com.evtalio.reader.AdditionalAnimeProgressReporter
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeTitle
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryChanges
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@Composable
fun AdditionalAnimeScreen(
    providerId: String,
    session: AccountSessionSnapshot,
    stillCurrent: () -> Boolean,
    initialRequest: AnimeContinueRequest? = null,
    onClose: () -> Unit
) {
    // An unknown provider id renders nothing.
    val source = AdditionalAnimePolicy.providers[providerId] ?: return
    val context = LocalContext.current
    // Long-running effects and the player's play check read stillCurrent through this holder so
    // they always call the newest lambda the caller passed.
    val currentForeground = rememberUpdatedState(stillCurrent)
    val scope = rememberCoroutineScope()
    val api = remember { AdditionalAnimeClient() }
    // The query survives recreation but resets when the provider changes.
    val query = rememberSaveable(providerId) { mutableStateOf("") }
    val result = remember(providerId) { mutableStateOf<AdditionalAnimeCatalog?>(null) }
    val selected = remember(providerId) { mutableStateOf<AdditionalAnimeTitle?>(null) }
    val stream = remember(providerId) { mutableStateOf<AdditionalAnimeStream?>(null) }
    val loading = remember { mutableStateOf(false) }
    val busyEpisode = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf("") }
    val generation = remember { mutableLongStateOf(0L) }
    val activeJob = remember { mutableStateOf<Job?>(null) }
    val isForeground = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    // Survives recreation so the player dialog can restore its play or pause state.
    val playing = rememberSaveable { mutableStateOf(false) }
    val problemOpen = remember { mutableStateOf(false) }
    val saveGeneration = remember { mutableLongStateOf(0L) }
    val refreshInFlight = remember { mutableStateOf(false) }
    val resumeEpisodeId = remember { mutableStateOf(initialRequest?.episodeId) }
    val resumeMs = remember { mutableLongStateOf(initialRequest?.positionMs ?: 0L) }
    // Back closes an open player first; only with no stream does it leave the library or title
    // view.
    val closeLibrary = {
        if (stream.value != null) {
            closePlayer(
                stream, session, scope, selected, refreshInFlight, saving, isForeground,
                currentForeground, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
            )
        } else {
            back(
                initialRequest, onClose, generation, activeJob, loading, busyEpisode, stream,
                selected, resumeEpisodeId, resumeMs
            )
        }
    }
    BackHandler(onBack = closeLibrary)
    // Walk the context wrappers to find the hosting lifecycle.
    val lifecycle = remember(context) {
        // The walk follows ContextWrapper base contexts up to 20 levels and takes the first
        // LifecycleOwner found; if none is found the lifecycle is null and no start/stop observer
        // is registered.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()?.lifecycle
    }
    val refreshAction = {
        refreshLibrary(
            session, scope, selected, refreshInFlight, saving, stream, isForeground,
            currentForeground, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
        )
    }
    // The observer is registered once per lifecycle, so it reads refreshAction through this holder
    // instead of capturing the first lambda.
    val latestRefresh = rememberUpdatedState(refreshAction)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    isForeground.value = true
                    latestRefresh.value()
                }
                // Stopping the host cancels in-flight work, and ON_START then refreshes the
                // library.
                Lifecycle.Event.ON_STOP -> {
                    isForeground.value = false
                    cancel(generation, activeJob, loading, busyEpisode, stream)
                }
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
        }
    }
    LaunchedEffect(providerId) {
        // A continue request resumes its title only when it targets this provider; otherwise the
        // screen opens with a search for the saved query.
        if (initialRequest != null && initialRequest.providerId == providerId) {
            openTitle(
                providerId, result, api, session, initialRequest, currentForeground, isForeground,
                generation, selected, resumeEpisodeId, resumeMs, message, scope, loading, busyEpisode,
                activeJob, initialRequest.titleId, false
            )
        } else {
            search(
                api, session, providerId, query, currentForeground, isForeground, generation, result,
                selected, scope, loading, message, busyEpisode, activeJob
            )
        }
        while (true) {
            delay(500)
            // Polled every 500 ms. Once the host is no longer current or the session is no longer
            // current, in-flight work is cancelled before onClose, and the loop ends so onClose is
            // called only once.
            if (!currentForeground.value() || !session.isCurrent()) {
                cancel(generation, activeJob, loading, busyEpisode, stream)
                onClose()
                return@LaunchedEffect
            }
        }
    }
    LaunchedEffect(providerId) {
        while (true) {
            // Refreshes the library once a minute while this provider is shown.
            delay(60_000)
            refreshLibrary(
                session, scope, selected, refreshInFlight, saving, stream, isForeground,
                currentForeground, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
            )
        }
    }
    // Keyed by session, so a replaced session restarts the collection of confirmed library
    // changes.
    LaunchedEffect(session) {
        AnimeLibraryChanges.confirmed.collect {
            refreshLibrary(
                session, scope, selected, refreshInFlight, saving, stream, isForeground,
                currentForeground, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
            )
        }
    }
    AnimeHeavenCatalogContent(
        query.value,
        result.value?.let { AnimeHeavenCatalog(it.ownerId, it.query, it.items) },
        selected.value?.let { AnimeHeavenTitle(it.ownerId, it.item, it.episodes, it.library) },
        loading.value,
        busyEpisode.value,
        message.value,
        { query.value = AnimeHeavenPolicy.editQuery(it) },
        {
            search(
                api, session, providerId, query, currentForeground, isForeground, generation, result,
                selected, scope, loading, message, busyEpisode, activeJob
            )
        },
        {
            openTitle(
                providerId, result, api, session, initialRequest, currentForeground, isForeground,
                generation, selected, resumeEpisodeId, resumeMs, message, scope, loading, busyEpisode,
                activeJob, it.id
            )
        },
        {
            play(
                selected, loading, stream, busyEpisode, api, session, providerId, currentForeground,
                isForeground, generation, scope, message, activeJob, it
            )
        },
        {
            back(
                initialRequest, onClose, generation, activeJob, loading, busyEpisode, stream,
                selected, resumeEpisodeId, resumeMs
            )
        },
        saving.value,
        { save(session, scope, selected, saving, currentForeground, saveGeneration, providerId, message) },
        resumeEpisodeId.value,
        resumeMs.longValue,
        source.name,
        { organize(session, scope, selected, saving, currentForeground, message, it) },
        { episode, watched ->
            organize(
                session, scope, selected, saving, currentForeground, message,
                episode = episode, watched = watched
            )
        },
        { problemOpen.value = true }
    )
    if (problemOpen.value) {
        AnimeProblemDialog(
            session,
            selected.value?.item?.title ?: "Anime source",
            selected.value?.item?.sourceUrl.orEmpty(),
            message.value
        ) {
            problemOpen.value = false
        }
    }
    stream.value?.let { playable ->
        val next = AnimeExperiencePolicy.next(selected.value?.episodes.orEmpty(), playable.episodeId)
        // Keyed by progressToken, so each new stream gets its own reporter, while recompositions
        // of the same stream keep the existing one.
        val progress = remember(playable.progressToken) {
            AdditionalAnimeProgressReporter(session, playable)
        }
        AdditionalAnimePlayerDialog(
            playable,
            { isForeground.value && currentForeground.value() && session.isCurrent() },
            {
                // Retry clears the current stream and replays the same episode; if that episode is
                // no longer in the selected title's list, nothing plays.
                stream.value = null
                selected.value?.episodes?.firstOrNull { it.id == playable.episodeId }?.let {
                    play(
                        selected, loading, stream, busyEpisode, api, session, providerId, currentForeground,
                        isForeground, generation, scope, message, activeJob, it
                    )
                }
            },
            { position, duration, ended -> progress.record(position, duration, ended) },
            {
                closePlayer(
                    stream, session, scope, selected, refreshInFlight, saving, isForeground,
                    currentForeground, saveGeneration, providerId, initialRequest, resumeEpisodeId, resumeMs
                )
            },
            session,
            next?.label,
            {
                nextEpisode(
                    next, stream, selected, loading, busyEpisode, api, session, providerId,
                    currentForeground, isForeground, generation, scope, message, activeJob
                )
            },
            playing.value,
            { playing.value = it },
        )
    }
}
