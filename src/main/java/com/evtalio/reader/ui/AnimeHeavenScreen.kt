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
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeExperiencePolicy
import com.evtalio.reader.AnimeHeavenCatalog
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.AnimeLibraryChanges
import com.evtalio.reader.AnimeProgressReporter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@Composable
fun AnimeHeavenScreen(
    session: AccountSessionSnapshot,
    stillCurrent: () -> Boolean,
    initialRequest: AnimeContinueRequest? = null,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Long-running effects read this holder, so they always call the latest stillCurrent lambda
    // rather than the one from the first composition.
    val current = rememberUpdatedState(stillCurrent)
    val scope = rememberCoroutineScope()
    // Only the query and the autoplay choice are saveable; every other field restarts empty after
    // the state is recreated.
    val query = rememberSaveable { mutableStateOf("") }
    val catalog = remember { mutableStateOf<AnimeHeavenCatalog?>(null) }
    val title = remember { mutableStateOf<AnimeHeavenTitle?>(null) }
    val resolved = remember { mutableStateOf<AnimeHeavenStream?>(null) }
    val loading = remember { mutableStateOf(false) }
    val resolving = remember { mutableStateOf<String?>(null) }
    val feedback = remember { mutableStateOf("") }
    val generation = remember { mutableLongStateOf(0L) }
    val job = remember { mutableStateOf<Job?>(null) }
    val foreground = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val autoPlay = rememberSaveable { mutableStateOf(false) }
    val reportingProblem = remember { mutableStateOf(false) }
    val saveGeneration = remember { mutableLongStateOf(0L) }
    val refreshingLibrary = remember { mutableStateOf(false) }
    val resumeEpisodeId = remember { mutableStateOf(initialRequest?.episodeId) }
    // Seeded once from initialRequest; with no request there is no resume episode and the position
    // starts at 0.
    val resumePositionMs = remember { mutableLongStateOf(initialRequest?.positionMs ?: 0L) }

    // Back closes the player first; otherwise it leaves the screen.
    BackHandler {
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
        // The chain ends at the first context that is not a ContextWrapper, and take(20) bounds
        // the walk; with no owner found, lifecycle is null and foreground stays true.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .take(20)
            .filterIsInstance<LifecycleOwner>()
            .firstOrNull()
            ?.lifecycle
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    foreground.value = true
                    refreshLibrary(
                        session, scope, title, refreshingLibrary, saving, foreground, resolved,
                        current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
                    )
                }
                Lifecycle.Event.ON_STOP -> {
                    // The player's keep-playing check reads foreground, so stopping the host also
                    // stops playback being treated as active.
                    foreground.value = false
                    cancel(generation, job, loading, resolving, resolved)
                }
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        // Keyed on lifecycle, so a new owner gets a fresh observer and the old one is removed
        // here.
        onDispose { lifecycle?.removeObserver(observer) }
    }

    LaunchedEffect(Unit) {
        // A continue request opens its title directly instead of running the saved query.
        if (initialRequest != null) {
            openTitle(
                catalog, session, initialRequest, current, foreground, generation, title,
                resumeEpisodeId, resumePositionMs, feedback, scope, loading, resolving, job,
                initialRequest.titleId, false,
            )
        } else {
            search(
                query, session, current, foreground, generation, catalog, title, scope,
                loading, feedback, resolving, job,
            )
        }
        // Leave once the caller or the session is no longer current.
        while (true) {
            // Polls every 500 ms, so the screen closes within about half a second after either
            // check fails.
            delay(500)
            if (!current.value() || !session.isCurrent()) {
                cancel(generation, job, loading, resolving, resolved)
                onClose()
                return@LaunchedEffect
            }
        }
    }
    // Keyed on Unit, so the 60-second library refresh runs for as long as the screen stays
    // composed.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            refreshLibrary(
                session, scope, title, refreshingLibrary, saving, foreground, resolved,
                current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
            )
        }
    }
    // Keyed on session, so a new session restarts collection of confirmed library changes.
    LaunchedEffect(session) {
        AnimeLibraryChanges.confirmed.collect {
            refreshLibrary(
                session, scope, title, refreshingLibrary, saving, foreground, resolved,
                current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
            )
        }
    }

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
        onOrganize = {
            organize(session, scope, title, saving, current, feedback, status = it)
        },
        onEpisodeWatched = { episode, watched ->
            organize(session, scope, title, saving, current, feedback, episode = episode, watched = watched)
        },
        onReportProblem = { reportingProblem.value = true },
    )

    if (reportingProblem.value) {
        // With no title open, the report falls back to a generic name and an empty source URL.
        AnimeProblemDialog(
            session,
            title.value?.item?.title ?: "Anime source",
            title.value?.item?.sourceUrl ?: "",
            feedback.value,
            { reportingProblem.value = false },
        )
    }

    resolved.value?.let { stream ->
        val next = AnimeExperiencePolicy.next(title.value?.episodes.orEmpty(), stream.episodeId)
        // A new progressToken creates a new reporter; the same token keeps one reporter across
        // recompositions.
        val reporter = remember(stream.progressToken) { AnimeProgressReporter(session, stream) }
        AnimeHeavenPlayerDialog(
            stream,
            { foreground.value && current.value() && session.isCurrent() },
            {
                // The dialog is composed only while resolved is non-null, so clearing it first
                // closes the player before the same episode is played again.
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
                // next is null when the policy finds no following episode; nextEpisode still
                // receives it as is.
                nextEpisode(
                    next, resolved, title, loading, resolving, session, current, foreground,
                    generation, scope, feedback, job,
                )
            },
            autoPlay.value,
            { autoPlay.value = it },
            {
                closePlayer(
                    resolved, session, scope, title, refreshingLibrary, saving, foreground,
                    current, saveGeneration, initialRequest, resumeEpisodeId, resumePositionMs,
                )
            },
        )
    }
}
