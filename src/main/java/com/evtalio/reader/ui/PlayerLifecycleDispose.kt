/*
 * Runs cleanup for the player's disposable effect. It sends one last forced player-state report
 * built from the shared Compose states. It then stops the playback attempts and detaches the
 * lifecycle observer, in that order. The states passed in belong to the caller, and this class
 * only reads or updates them through reportPlayerState.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

import com.evtalio.reader.AnimeHeavenPlaybackAttempts

private class PlayerLifecycleDispose(
    private val attempts: AnimeHeavenPlaybackAttempts,
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
    private val hostState: MutableState<ExoPlayer?>,
    private val sampledHostState: MutableState<ExoPlayer?>,
    private val hasPlayedState: MutableState<Boolean?>,
    private val lastSampleState: MutableState<Pair<Long, Long>?>,
    private val lastSentAtState: MutableLongState,
    private val lastSentState: MutableState<Triple<String?, Long?, Long?>?>,
    private val progressState: State<Pair<Long?, Long?>?>
) : DisposableEffectResult {
    override fun dispose() {
        // The report runs first, while the states still hold the last host player and progress.
        // force = true marks it as the final, forced report.
        reportPlayerState(
            hostState,
            sampledHostState,
            hasPlayedState,
            lastSampleState,
            lastSentAtState,
            lastSentState,
            progressState,
            force = true
        )
        // attempts is stopped only after the final report has been issued.
        attempts.stop()
        // The observer is only removed when a lifecycle was supplied.
        if (lifecycle != null) {
            lifecycle.removeObserver(observer)
        }
    }
}
