/*
 * One chapter alert, matched in the ledger by owner, mangaId, chapterId and observedAt; attempted
 * defaults to false.
 */
package com.evtalio.reader

data class ReleaseAlertEvent(
    val owner: String,
    val mangaId: String,
    val sourceUrl: String,
    val mangaTitle: String,
    val number: Double,
    val chapterId: String,
    val chapterUrl: String,
    val observedAt: Long,
    val attempted: Boolean = false,
)
