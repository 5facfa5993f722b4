/*
 * Disposal hook that clears the shared page-generation flag, marks the initial restore as
 * cancelled by the user, and cancels any restore job still stored, so holders of these shared
 * objects see the shutdown.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean

private class ReaderPageGenerationDisposable(
    private val pageGenerationActive: AtomicBoolean,
    private val initialRestoreCancelledByUser: MutableState<Boolean>,
    private val initialRestoreJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        pageGenerationActive.set(false)
        initialRestoreCancelledByUser.value = true
        initialRestoreJob.value?.cancel()
    }
}
