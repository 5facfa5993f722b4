package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeHeavenEpisode
import com.evtalio.reader.AnimeHeavenOperation
import com.evtalio.reader.AnimeHeavenPolicy
import com.evtalio.reader.AnimeHeavenStream
import com.evtalio.reader.AnimeHeavenTitle
import com.evtalio.reader.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/*
 * Resolves an episode of the open title on the server and hands the stream to the player,
 * as long as the request is still current when the answer arrives.
 */
private fun play(
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    episodeIdentityId: androidx.compose.runtime.MutableState<String>,
    sessionSnapshot: AccountSessionSnapshot,
    sessionCurrent: State<() -> Boolean>,
    foreground: androidx.compose.runtime.MutableState<Boolean>,
    requestGeneration: androidx.compose.runtime.MutableLongState,
    requestScope: CoroutineScope,
    controlError: androidx.compose.runtime.MutableState<String?>,
    requestJob: androidx.compose.runtime.MutableState<Job?>,
    episode: AnimeHeavenEpisode
) {
    val detail = title.readTitle() ?: return
    // Only one request runs at a time, and nothing starts while a stream is already open.
    if (busy.readBusy() || stream.readStream() != null) return
    // The episode must belong to the open title; an id from another title is ignored.
    if (detail.episodes.none { item -> item.id == episode.id }) return
    episodeIdentityId.writeText(episode.id)
    request(
        requestScope, busy, sessionCurrent, foreground, requestGeneration, controlError,
        sessionSnapshot, episodeIdentityId, requestJob, AnimeHeavenOperation.PLAY
    ) { generation ->
        val response = ApiClient().call(
            sessionSnapshot.endpoint,
            "/anime/animeheaven/titles/${detail.item.id}/episodes/${episode.id}/resolve",
            "POST",
            null,
            sessionSnapshot.token,
            98304,
            true
        )
        // The response is cast without a check, so anything other than a JSONObject throws here.
        val resolved = AnimeHeavenPolicy.stream(
            response as JSONObject, sessionSnapshot.user.id,
            detail.item.id, episode.id
        )
        // The answer is dropped if the session changed, the screen left the foreground, or a newer
        // request was started while this one ran.
        if (!sessionSnapshot.isEligible(sessionCurrent, foreground, requestGeneration, generation)) return@request
        // The user may have closed or switched the title during the call, so the result is applied
        // only if the same title is still open.
        if (title.readTitle()?.item?.id == detail.item.id) {
            title.writeTitle(
                title.readTitle()?.copy(
                    library = resolved.library ?: title.readTitle()?.library
                )
            )
            stream.writeStream(resolved)
        }
    }
}

private fun closePlayer(
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    sessionSnapshot: AccountSessionSnapshot,
    requestScope: CoroutineScope,
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    foreground: androidx.compose.runtime.MutableState<Boolean>,
    sessionCurrent: State<() -> Boolean>,
    refreshGeneration: androidx.compose.runtime.MutableLongState,
    historyReport: AnimeContinueRequest?,
    loadError: androidx.compose.runtime.MutableState<String?>,
    reloadToken: androidx.compose.runtime.MutableLongState
) {
    // The stream is cleared before the refresh, so the refresh runs with no player open.
    stream.writeStream(null)
    refreshLibrary(
        sessionSnapshot,
        requestScope,
        title,
        loading,
        refreshing,
        foreground,
        stream,
        sessionCurrent,
        refreshGeneration,
        historyReport,
        loadError,
        reloadToken
    )
}

private fun back(
    historyReport: AnimeContinueRequest?,
    onBack: () -> Unit,
    requestGeneration: androidx.compose.runtime.MutableLongState,
    requestJob: androidx.compose.runtime.MutableState<Job?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    controlError: androidx.compose.runtime.MutableState<String?>,
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    reloadToken: androidx.compose.runtime.MutableLongState
) {
    // Pending work is cancelled first so a late answer cannot write into the state that is reset
    // next.
    cancel(requestGeneration, requestJob, busy, controlError, stream)
    // With a title open and no history report, back returns to the list and stays on this screen;
    // otherwise it leaves the screen.
    if (title.readTitle() != null && historyReport == null) {
        title.writeTitle(null)
        loadError.writeText(null)
        reloadToken.writeGeneration(0)
    } else onBack()
}

// Stops running requests when the screen is paused and reloads the library when it resumes.
private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle?,
    foreground: androidx.compose.runtime.MutableState<Boolean>,
    requestGeneration: androidx.compose.runtime.MutableLongState,
    requestJob: androidx.compose.runtime.MutableState<Job?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    controlError: androidx.compose.runtime.MutableState<String?>,
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    sessionSnapshot: AccountSessionSnapshot,
    requestScope: CoroutineScope,
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    sessionCurrent: State<() -> Boolean>,
    refreshGeneration: androidx.compose.runtime.MutableLongState,
    historyReport: AnimeContinueRequest?,
    loadError: androidx.compose.runtime.MutableState<String?>,
    reloadToken: androidx.compose.runtime.MutableLongState
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                // Foreground is set to false before cancelling, so any request finishing in
                // between fails its eligibility check.
                foreground.writeForeground(false)
                cancel(requestGeneration, requestJob, busy, controlError, stream)
            }
            Lifecycle.Event.ON_RESUME -> {
                foreground.writeForeground(true)
                refreshLibrary(
                    sessionSnapshot,
                    requestScope,
                    title,
                    loading,
                    refreshing,
                    foreground,
                    stream,
                    sessionCurrent,
                    refreshGeneration,
                    historyReport,
                    loadError,
                    reloadToken
                )
            }
            else -> Unit
        }
    }
    lifecycle?.addObserver(observer)
    // The observer is removed and the running job is cancelled when the effect leaves composition,
    // so neither outlives the screen.
    return onDispose {
        lifecycle?.removeObserver(observer)
        requestJob.value?.cancel()
    }
}

private fun nextEpisode(
    episode: AnimeHeavenEpisode?,
    stream: androidx.compose.runtime.MutableState<AnimeHeavenStream?>,
    title: androidx.compose.runtime.MutableState<AnimeHeavenTitle?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    episodeIdentityId: androidx.compose.runtime.MutableState<String>,
    sessionSnapshot: AccountSessionSnapshot,
    sessionCurrent: State<() -> Boolean>,
    foreground: androidx.compose.runtime.MutableState<Boolean>,
    requestGeneration: androidx.compose.runtime.MutableLongState,
    requestScope: CoroutineScope,
    controlError: androidx.compose.runtime.MutableState<String?>,
    requestJob: androidx.compose.runtime.MutableState<Job?>
) {
    // The stream is cleared first because play returns early while a stream is set, so without
    // this the next episode would never start.
    stream.writeStream(null)
    episode?.let {
        play(
            title, busy, stream, episodeIdentityId, sessionSnapshot,
            sessionCurrent, foreground, requestGeneration, requestScope,
            controlError, requestJob, it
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
