/*
 * When shouldMark is set, waits 200 ms and marks the current chapter read only if the captured
 * chapter and title ids still match the active ones.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.MangaAppController
import com.evtalio.reader.MangaChapter
import com.evtalio.reader.MangaTitle
import kotlinx.coroutines.delay

internal suspend fun markChapterReadIfCurrent(
    shouldMark: Boolean,
    app: MangaAppController,
    chapter: MangaChapter?,
    title: MangaTitle?
) {
    if (!shouldMark) return
    delay(200L)
    if (app.activeChapter?.id == chapter?.id && app.activeTitle?.id == title?.id) {
        app.markCurrentChapterRead()
    }
}
