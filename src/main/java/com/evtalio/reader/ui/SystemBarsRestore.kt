/*
 * Puts the system bars back to a saved behavior and visibility when the effect is disposed.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class SystemBarsRestore(
    private val controller: WindowInsetsControllerCompat,
    private val behavior: Int,
    private val visible: Int,
    private val hidden: Int
) : DisposableEffectResult {
    override fun dispose() {
        controller.systemBarsBehavior = behavior
        // A zero mask names no bar types, so that show or hide call is skipped.
        if (visible != 0) controller.show(visible)
        if (hidden != 0) controller.hide(hidden)
    }
}
