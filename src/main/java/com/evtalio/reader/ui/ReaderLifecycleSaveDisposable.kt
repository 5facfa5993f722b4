/*
 * Disposal hook that does a final save through whichever callback the State holds at that moment,
 * then detaches the lifecycle observer.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ReaderLifecycleSaveDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
    private val latestSave: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        latestSave.value.invoke()
        // A null lifecycle skips only this removal; the save above still runs.
        lifecycle?.removeObserver(observer)
    }
}
