package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evtalio.reader.AccountSessionSnapshot
import com.evtalio.reader.AdditionalAnimeClient
import com.evtalio.reader.AdditionalAnimeStream
import com.evtalio.reader.AdditionalAnimeTitle
import com.evtalio.reader.AnimeContinueRequest
import com.evtalio.reader.AnimeHeavenEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Resolves a stream only for an episode of the open title, and only while nothing else is busy or playing.
private fun playEpisode(
    titleState: MutableState<AdditionalAnimeTitle?>, busyState: MutableState<Boolean>,
    streamState: MutableState<AdditionalAnimeStream?>,
    selectedState: MutableState<String?>,
    client: AdditionalAnimeClient, snapshot: AccountSessionSnapshot, providerId: String,
    currentState: State<() -> Boolean>,
    foregroundState: MutableState<Boolean>,
    generationState: MutableLongState,
    scope: CoroutineScope, messageState: MutableState<String?>,
    jobState: MutableState<Job?>, episode: AnimeHeavenEpisode
) {
    val titleModel = titleState.value ?: return
    // Does nothing while a request is busy, a stream is already open, or the episode is not in the
    // open title's list.
    if (busyState.value || streamState.value != null || titleModel.episodes.none { it.id == episode.id }) return
    selectedState.value = episode.id
    request(snapshot, scope, busyState, currentState, foregroundState, generationState, messageState, selectedState, jobState, "Play") { generation ->
        val resolved = client.resolve(snapshot, providerId, titleModel.item.id, episode.id)
        // A late result is dropped unless this request's generation is still eligible and the same
        // title is still open.
        if (isEligible(snapshot, currentState, foregroundState, generationState, generation) && titleState.value?.item?.id == titleModel.item.id) {
            // Only the library is taken from the resolved stream. The other title fields are kept.
            titleState.value = titleState.value?.copy(library = resolved.library)
            streamState.value = resolved
        }
    }
}

private fun closePlayer(
    streamState: MutableState<AdditionalAnimeStream?>, snapshot: AccountSessionSnapshot,
    scope: CoroutineScope, titleState: MutableState<AdditionalAnimeTitle?>, busyState: MutableState<Boolean>,
    foregroundState: MutableState<Boolean>, refreshingState: MutableState<Boolean>,
    currentState: State<() -> Boolean>,
    generationState: MutableLongState, providerId: String,
    resumeProgress: AnimeContinueRequest?, messageState: MutableState<String?>, libraryToken: MutableLongState
) {
    // Cleared before refreshLibrary, which receives the same stream state.
    streamState.value = null
    refreshLibrary(snapshot, scope, titleState, busyState, foregroundState, streamState, refreshingState, currentState, generationState, providerId, resumeProgress, messageState, libraryToken)
}

private fun goBack(
    resumeProgress: AnimeContinueRequest?, onBack: () -> Unit,
    generationState: MutableLongState, jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>, messageState: MutableState<String?>,
    streamState: MutableState<AdditionalAnimeStream?>, titleState: MutableState<AdditionalAnimeTitle?>,
    selectedState: MutableState<String?>, libraryToken: MutableLongState
) {
    // Playback is cancelled on both paths.
    cancelPlayback(generationState, jobState, busyState, messageState, streamState)
    // With a title open and no resume request, back closes the title in place. Otherwise it leaves
    // through onBack.
    if (titleState.value != null && resumeProgress == null) {
        titleState.value = null
        selectedState.value = null
        libraryToken.value = 0L
    }
    else onBack()
}

private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle?, foregroundState: MutableState<Boolean>,
    generationState: MutableLongState, jobState: MutableState<Job?>,
    busyState: MutableState<Boolean>, messageState: MutableState<String?>,
    streamState: MutableState<AdditionalAnimeStream?>, refreshState: State<() -> Unit>
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // Set before the refresh runs, so the refresh sees the foreground flag as true.
                foregroundState.value = true
                // Reads the state at event time, so the latest refresh lambda runs, not the one
                // from when the observer was added.
                refreshState.value()
            }
            Lifecycle.Event.ON_PAUSE -> {
                // Cleared before cancelling, so foreground checks fail for any result still in
                // flight.
                foregroundState.value = false
                cancelPlayback(generationState, jobState, busyState, messageState, streamState)
            }
            else -> Unit
        }
    }
    lifecycle?.addObserver(observer)
    return onDispose {
        lifecycle?.removeObserver(observer)
        // The pending job is cancelled when the effect leaves composition.
        jobState.value?.cancel()
    }
}

private fun nextEpisode(
    routeTarget: AnimeHeavenEpisode?, streamState: MutableState<AdditionalAnimeStream?>,
    titleState: MutableState<AdditionalAnimeTitle?>, busyState: MutableState<Boolean>,
    selectedState: MutableState<String?>, client: AdditionalAnimeClient,
    snapshot: AccountSessionSnapshot, providerId: String, currentState: State<() -> Boolean>,
    foregroundState: MutableState<Boolean>, generationState: MutableLongState,
    scope: CoroutineScope, messageState: MutableState<String?>, jobState: MutableState<Job?>
) {
    // Cleared first because playEpisode does nothing while a stream is set. With a null
    // routeTarget this only closes the player.
    streamState.value = null
    routeTarget?.let { playEpisode(titleState, busyState, streamState, selectedState, client, snapshot, providerId, currentState, foregroundState, generationState, scope, messageState, jobState, it) }
}

// True while the screen is current, the session snapshot is current and the app is in the foreground.
private fun isCurrentAndForeground(snapshot: AccountSessionSnapshot, currentState: State<() -> Boolean>, foregroundState: MutableState<Boolean>) = currentState.value() && snapshot.isCurrent() && foregroundState.value
