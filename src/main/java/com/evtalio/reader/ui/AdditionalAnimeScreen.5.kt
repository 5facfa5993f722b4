package com.evtalio.reader.ui

import android.os.SystemClock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evtalio.reader.AnimePlaybackPosition

private fun readPlayerShown(state: MutableState<Boolean>): Boolean = state.value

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

private fun readSeeking(state: MutableState<Boolean>): Boolean = state.value

private fun writeSeeking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLastSent(state: MutableState<Pair<Long, Long>?>): Pair<Long, Long>? = state.value

private fun readStamp(state: MutableLongState): Long = state.longValue

// Sends the saved playback position to the report callback. Unforced reports need the
// seeking flag, skip repeats, and are limited to one per 10 seconds unless throttle is set.
private fun report(
    hostState: MutableState<AnimeVideoHost?>,
    seekingState: MutableState<Boolean>,
    savedPositionState: MutableState<Pair<Long, Long>?>,
    lastReportStamp: MutableLongState,
    lastReportedPositionState: MutableState<Pair<Long, Long>?>,
    onReportState: State<(Long, Long, Boolean) -> Unit>,
    force: Boolean = false,
    throttle: Boolean = false,
) {
        // A released host counts as absent, so its video is never read.
        val host = readHost(hostState)?.takeUnless { it.released }
        // Reading from the video may throw; any failure leaves now null so the last saved position
        // is used instead.
        val now = host?.video?.runCatching { AnimePlaybackPosition.sample(currentPosition, duration, force) }?.getOrNull()
        // The saved position is only overwritten while the seeking flag is set or the report is
        // forced.
        if (now != null && (readSeeking(seekingState) || force)) {
            writeSavedPosition(savedPositionState, now)
        }
        // With no saved position nothing is reported, even when forced.
        val position = readSavedPosition(savedPositionState) ?: return
        if (!readSeeking(seekingState) && !force) return
        // Example: last report at 5000 ms, now 12000 ms gives 7000 < 10000, so an unthrottled
        // report is skipped.
        if (!throttle && !force && SystemClock.elapsedRealtime() - readStamp(lastReportStamp) < 10_000L) return
        if (position == readLastSent(lastReportedPositionState) && !force) return
        // Recorded before the callback runs, so a report made from inside the callback sees this
        // position as already sent.
        writeLastSent(lastReportedPositionState, position)
        writeStamp(lastReportStamp, SystemClock.elapsedRealtime())
        readOnReport(onReportState)(position.first, position.second, force)
}

private fun leave(
    hostState: MutableState<AnimeVideoHost?>,
    seekingState: MutableState<Boolean>,
    savedPositionState: MutableState<Pair<Long, Long>?>,
    lastReportStamp: MutableLongState,
    lastReportedPositionState: MutableState<Pair<Long, Long>?>,
    onReportState: State<(Long, Long, Boolean) -> Unit>,
    playerShownState: MutableState<Boolean>,
    onCloseState: State<() -> Unit>,
) {
    // Reports before hiding the player and calling the close callback.
    report(hostState, seekingState, savedPositionState, lastReportStamp, lastReportedPositionState, onReportState, throttle = true)
    writePlayerShown(playerShownState, false)
    readOnClose(onCloseState)()
}

private fun reload(
    hostState: MutableState<AnimeVideoHost?>,
    seekingState: MutableState<Boolean>,
    savedPositionState: MutableState<Pair<Long, Long>?>,
    lastReportStamp: MutableLongState,
    lastReportedPositionState: MutableState<Pair<Long, Long>?>,
    onReportState: State<(Long, Long, Boolean) -> Unit>,
    playerShownState: MutableState<Boolean>,
    onReloadState: State<() -> Unit>,
) {
    report(hostState, seekingState, savedPositionState, lastReportStamp, lastReportedPositionState, onReportState, throttle = true)
    writePlayerShown(playerShownState, false)
    readOnReload(onReloadState)()
}

// Closes the player when the host lifecycle pauses or stops.
private fun DisposableEffectScope.observePlayerLifecycle(
    lifecycle: Lifecycle?,
    hostState: MutableState<AnimeVideoHost?>,
    seekingState: MutableState<Boolean>,
    savedPositionState: MutableState<Pair<Long, Long>?>,
    lastReportStamp: MutableLongState,
    lastReportedPositionState: MutableState<Pair<Long, Long>?>,
    onReportState: State<(Long, Long, Boolean) -> Unit>,
    playerShownState: MutableState<Boolean>,
    onCloseState: State<() -> Unit>,
): DisposableEffectResult {
    val bridge = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
            // Both pause and stop call leave; the second report is dropped by the repeat check if
            // the position is unchanged.
            leave(hostState, seekingState, savedPositionState, lastReportStamp, lastReportedPositionState, onReportState, playerShownState, onCloseState)
        }
    }
    // With a null lifecycle no observer is added, but disposal still reports and hides the player.
    lifecycle?.addObserver(bridge)
    return onDispose {
        lifecycle?.removeObserver(bridge)
        // Runs on every disposal, even without a pause or stop event.
        report(hostState, seekingState, savedPositionState, lastReportStamp, lastReportedPositionState, onReportState, throttle = true)
        writePlayerShown(playerShownState, false)
    }
}
