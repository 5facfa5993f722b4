/*
 * Turns saveAndGoHome into a no-argument callback object carrying the controller, home navigation
 * lambda and latest-save state.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.State
import com.evtalio.reader.MangaAppController

internal class ReaderSaveAndGoHome(
    private val app: MangaAppController,
    private val onGoHome: () -> Unit,
    private val latestSave: State<() -> Unit>
) : () -> Unit {
    override fun invoke() = saveAndGoHome(app, onGoHome, latestSave)
}
