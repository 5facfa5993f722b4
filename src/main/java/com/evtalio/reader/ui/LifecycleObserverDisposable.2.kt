/*
 * A DisposableEffect result that removes the given observer from the lifecycle when the effect is
 * disposed. If the lifecycle is null, dispose does nothing.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
