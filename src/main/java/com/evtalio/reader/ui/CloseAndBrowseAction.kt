/*
 * Runs the current save callback, closes the reader, then asks the controller for a browser at the
 * chapter URL; a null chapter skips that last step.
 */
package com.evtalio.reader.ui

import androidx.compose.runtime.State

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter

internal class CloseAndBrowseAction(
    private val app: MangaAppController,
    private val chapter: MangaChapter?,
    private val latestSave: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        latestSave.value()
        app.closeReader()
        chapter?.let { app.requestBrowser(it.url) }
    }
}
