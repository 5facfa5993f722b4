/*
 * Ends a lifecycle observation when a Compose effect leaves composition, and cancels the held job.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlinx.coroutines.Job

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
    private val job: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
        // The job is read at disposal time, so the current job is cancelled; a null job is
        // skipped.
        job.value?.cancel()
    }
}
