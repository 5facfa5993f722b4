/*
 * A Compose effect result that calls close on the stored fullscreen request when the effect is
 * disposed.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.DisposableEffectResult

internal class FullscreenDisposal(
    private val request: AnimeWebsiteFullscreen,
) : DisposableEffectResult {
    override fun dispose() {
        request.close()
    }
}
