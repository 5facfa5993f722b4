/*
 * A Compose disposal handle that releases the given video host when its effect is disposed, such
 * as on leaving composition.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult

private class AnimeVideoHostDisposable(
    private val host: AnimeVideoHost,
) : DisposableEffectResult {
    override fun dispose() {
        host.release()
    }
}
