/*
 * Holds one parsed release alert: owner, manga id, chapter and observation time.
 */
package com.evtalio.reader

data class PushRelease(
    val owner: String,
    val mangaId: String,
    val chapter: MangaChapter,
    val observedAt: Long
)
