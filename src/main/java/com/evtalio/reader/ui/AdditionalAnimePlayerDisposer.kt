/*
 * Serves as the dispose step of a Compose DisposableEffect for the player dialog. It runs one
 * playback report with force set, then sets the active flag to false, then unregisters the
 * lifecycle observer. The state holders are only passed through to the reporting call.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Sends a last forced progress report, deactivates the player and stops
 * observing the lifecycle when the player dialog leaves composition.
 */
class AdditionalAnimePlayerDisposer(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
    private val host: MutableState<*>,
    private val played: MutableState<*>,
    private val lastSample: MutableState<*>,
    private val lastSentAt: MutableLongState,
    private val lastSent: MutableState<*>,
    private val progress: State<*>,
    private val active: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        reportAdditionalAnimePlayback(
            host,
            played,
            lastSample,
            lastSentAt,
            lastSent,
            progress,
            force = true,
        )
        active.value = false
        // A null lifecycle means there is no observer to remove.
        lifecycle?.removeObserver(observer)
    }
}
