package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlinx.coroutines.Job

/** Stops observing the lifecycle and cancels the running job when the screen leaves composition. */
class AdditionalAnimeScreenJobDisposer(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
    private val job: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer goes first, so no lifecycle callback reaches it once the job is cancelled.
        // A null job is skipped.
        lifecycle?.removeObserver(observer)
        job.value?.cancel()
    }
}
