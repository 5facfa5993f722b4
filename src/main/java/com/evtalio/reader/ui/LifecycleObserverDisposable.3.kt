/*
 * A Compose disposal handle that detaches a lifecycle event observer from its lifecycle when the
 * effect is disposed.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null lifecycle, disposal does nothing. The cast only selects the removeObserver
        // overload that takes a LifecycleObserver.
        lifecycle?.removeObserver(observer as LifecycleObserver)
    }
}
