/*
 * Wraps saveAndGoHome as a no-argument function object holding the controller, home callback and
 * save callback state.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.State
import com.evtalio.reader.MangaAppController

private class SaveAndGoHomeAction(
    private val app: MangaAppController,
    private val onGoHome: () -> Unit,
    private val latestSaveState: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        saveAndGoHome(app, onGoHome, latestSaveState)
    }
}
