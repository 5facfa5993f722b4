/*
 * Waits 450 ms, then saves the page and clamped fraction only if the same chapter and title are
 * still active; cancelling during the wait drops the save.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import kotlinx.coroutines.delay

internal suspend fun autosaveReaderProgress(
    app: MangaAppController,
    chapter: MangaChapter?,
    title: MangaTitle?,
    position: Pair<Int, Float>
) {
    val (currentPage, fraction) = position
    delay(450L)
    if (app.activeChapter?.id == chapter?.id && app.activeTitle?.id == title?.id) {
        app.autosaveProgress(currentPage, fraction.coerceIn(0f, 1f))
    }
}
