/*
 * Bundles the restore flag, refresh anchor, initial restore job, controls visibility and
 * interaction tick into a no-argument function object. Each invoke passes these state holders to
 * revealControls, which reads their current values.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class RevealControlsAction(
    private val restored: MutableState<Boolean>,
    private val refreshAnchor: MutableState<ReaderRefreshAnchor?>,
    private val initialRestoreJob: MutableState<Job?>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        revealControls(restored, refreshAnchor, initialRestoreJob, controlsVisible, interactionTick)
    }
}
