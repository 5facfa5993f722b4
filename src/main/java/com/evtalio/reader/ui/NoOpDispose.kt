/*
 * Effect result whose dispose does nothing when the effect is removed.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDispose : DisposableEffectResult {
    override fun dispose() {
    }
}
