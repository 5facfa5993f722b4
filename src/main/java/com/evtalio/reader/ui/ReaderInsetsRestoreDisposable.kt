/*
 * Disposal hook that shows the system bars again and, when a previous behavior was captured,
 * restores it; a null controller makes disposal do nothing.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class ReaderInsetsRestoreDisposable(
    private val controller: WindowInsetsControllerCompat?,
    private val previousBehavior: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
        previousBehavior?.let { previousBehavior -> controller?.systemBarsBehavior = previousBehavior }
    }
}
